/*
 * Wraps the platform Cipher with DESede in ECB mode and PKCS5 padding. The byte methods take the
 * key as a string. The message methods pair them with Base64 and the key in secretKey, so text
 * encrypted by encryptMessage comes back through decryptMessage.
 */
package com.calleza.redfile.util

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * @description : 加密工具
 */
object CryptoUtil {
    private var secretKey = "PLACEHOLDER_3DES_KEY_24B" //秘钥

    /**
     * 3DES算法,解密
     */
    fun decryptBytes(password: String, content: ByteArray): ByteArray? {
        val cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding")
        // The key is the UTF-8 bytes of password. init throws if that length does not suit DESede,
        // and doFinal throws when the padding fails to check out, as with another key.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(password.toByteArray(), "DESede"))
        return cipher.doFinal(content)
    }

    /**
     * 3DES算法,加密
     */
    fun encryptBytes(password: String, content: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(password.toByteArray(), "DESede"))
        return cipher.doFinal(content)
    }

    /**
     * 3DES算法,解密
     *
     * @param message Base64编码的字符串
     *
     * @throws Exception
     */
    fun decryptMessage(message: String): String {
        val decoded: ByteArray = Base64.decode(message, Base64.DEFAULT)
        return String(decryptBytes(secretKey, decoded)!!)
    }

    /**
     * 3DES算法,加密
     *
     * @param message 需要加密的字符串
     *
     * @throws Exception
     */
    fun encryptMessage(message: String): String {
        // Flag 0 is Base64.DEFAULT, so the output may hold line breaks, which decryptMessage's
        // DEFAULT decoding accepts.
        val encoded: ByteArray = Base64.encode(encryptBytes(secretKey, message.toByteArray()), 0)
        return String(encoded)
    }
}
