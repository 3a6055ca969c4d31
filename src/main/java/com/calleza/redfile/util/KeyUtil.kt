/*
 * Makes 32-byte keys for AES-256. deriveKey keeps the first 32 hex characters of the input's
 * SHA-256 digest, and generateRandomKey picks 32 lowercase letters and digits. buildAccountKeyMap
 * wraps one key per account through GMIotApi.
 */
package com.calleza.redfile.util

import com.calleza.developer.cpk.GMIotApi
import common.android.util.codec.HexCoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

/**
 * 密钥工具类
 *
 */
object KeyUtil {

    /**
     * 生成密钥
     */
    fun deriveKey(skey: ByteArray): ByteArray {
        // 因为要用AES256加密，所以key为32位
        val derive = ByteArray(32)
        // 进行一次Sha256做为key
        val sha256 = sha256(skey)

        // 转为十六进制字符串
        val hexKey = HexCoder.encodeHexString(sha256)

        // 从头部开始截取32位作为Key
        val tmpKey = hexKey.toByteArray()
        // The 32-byte digest encodes to 64 hex characters. Only the first 32 characters, which
        // stand for the first 16 digest bytes, are kept as ASCII bytes.
        System.arraycopy(tmpKey, 0, derive, 0, 32)

        return derive
    }

    fun sha256(data: ByteArray): ByteArray {
        try {
            //获得SHA256摘要对象
            val digester = MessageDigest.getInstance("SHA-256")
            //使用指定的byte数组更新摘要
            digester.update(data)
            //完成摘要计算
            return digester.digest()
        } catch (e: NoSuchAlgorithmException) {
            //找不到指定的算法
            throw RuntimeException(e.message)
        }
    }

    fun generateRandomKey(): ByteArray {
        // 因为要用AES256加密，所以key为32位
        val result = ByteArray(32)
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()

        for (i in 0..31) {
            // Each byte is one of 36 ASCII characters, chosen by SecureRandom.
            result[i] = chars[random.nextInt(chars.length)].toByte()
        }

        return result
    }

    fun buildAccountKeyMap(
        key: ByteArray,
        pubMatrixData: ByteArray,
        accounts: ArrayList<String>
    ): java.util.HashMap<String, String> {
        val accountIdKeyMap = HashMap<String, String>()

        // If an account name appears twice, only the result for its last occurrence stays in the
        // map.
        accounts.forEach {
            val accountKeyData = GMIotApi.getInstance().encryptKeyForAccount(pubMatrixData, it, key)
            accountIdKeyMap[it] = accountKeyData
        }

        return accountIdKeyMap
    }
}
