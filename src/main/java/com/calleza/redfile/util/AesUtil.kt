/*
 * Wraps javax.crypto AES in CBC mode for single byte arrays, and hands file work to
 * FileEncryptSource and FileDecryptSource as Flowables that emit progress beans. decrypt and
 * encrypt check their input and require a 32-byte key. They then choose PKCS5 padding or none and
 * run one doFinal. The file methods do no work until subscribed.
 */
package com.calleza.redfile.util

import com.calleza.redfile.bean.EncDecProgressBean
import com.calleza.redfile.bean.FileInfo
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.InvalidParameterException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 提供加密解密
 *
 */
object AesUtil {

    /**
     * 解密数据
     * @param encHeaderData 加密的头部数据
     * @param encKey   加密密钥
     * @param iv  初始化向量
     * @param usePadding 是否使用填充
     * @return 解密后的数据
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(
        encHeaderData: ByteArray?,
        encKey: ByteArray?,
        iv: ByteArray,
        usePadding: Boolean
    ): ByteArray {
        // A null or empty input is rejected before any cipher is built. The key must be exactly 32
        // bytes (AES-256); any other size raises InvalidKeyException.
        if (encHeaderData == null || encHeaderData.isEmpty()) throw InvalidParameterException("encHeaderData is empty!")
        if (encKey == null || encKey.size != 32) throw InvalidKeyException("encKey is not support!")

        // With NoPadding the input length must be a multiple of 16, or doFinal throws
        // IllegalBlockSizeException. With PKCS5Padding the padding is checked and stripped, and a
        // mismatch raises BadPaddingException.
        val algorithm =
            if (usePadding) "AES/CBC/PKCS5Padding" else "AES/CBC/NoPadding"
        val cipher = Cipher.getInstance(algorithm)
        val secretKey = SecretKeySpec(encKey, "AES")
        // The IV length is not checked here; cipher.init rejects an IV that is not 16 bytes with
        // InvalidAlgorithmParameterException.
        val ivSpec = IvParameterSpec(iv)

        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey,
            ivSpec
        )
        return cipher.doFinal(encHeaderData)
    }

    /**
     * 加密数据
     * @param clearData 需要加密的数据
     * @param encKey   加密密钥
     * @param iv  初始化向量
     * @param usePadding 是否使用填充
     *
     * @return 加密后的数据
     */
    fun encrypt(
        clearData: ByteArray?,
        encKey: ByteArray?,
        iv: ByteArray,
        usePadding: Boolean
    ): ByteArray {
        if (clearData == null || clearData.isEmpty()) throw InvalidParameterException("clearData is empty!")
        if (encKey == null || encKey.size != 32) throw InvalidKeyException("encKey is not support!")

        // With PKCS5Padding, 20 input bytes give 32 output bytes, and 16 input bytes also give 32
        // because a whole padding block is added. With NoPadding the output length equals the
        // input length.
        val algorithm =
            if (usePadding) "AES/CBC/PKCS5Padding" else "AES/CBC/NoPadding"
        val cipher = Cipher.getInstance(algorithm)
        val secretKey = SecretKeySpec(encKey, "AES")
        val ivSpec = IvParameterSpec(iv)

        cipher.init(
            Cipher.ENCRYPT_MODE,
            secretKey,
            ivSpec
        )
        return cipher.doFinal(clearData)
    }

    /**
     * 文件加密
     *
     * @param fileInfo 待加密的文件信息
     * @param encFilePath 加密后文件的路径
     * @param key 加密密钥
     * @param headerData 写在加密文件头部的数据
     *
     * @return 返回加密结果
     */
    fun encryptFile(
        fileInfo: FileInfo,
        encFilePath: String,
        key: ByteArray,
        headerData: ByteArray
    ): Flowable<EncDecProgressBean> {
        // BUFFER holds every progress event until the subscriber requests it, so a slow subscriber
        // loses no updates.
        return Flowable.create(
            FileEncryptSource(fileInfo, encFilePath, headerData, key),
            BackpressureStrategy.BUFFER
        )
    }

    /**
     * 文件解密
     *
     * @param encryptPath 待解密的文件路径
     * @param decryptPath 解密后文件的路径
     * @param key 加密密钥
     * @param headerLength 加密文件头部的长度
     *
     * @return 返回解密结果
     */
    fun decryptFile(
        encryptPath: String,
        decryptPath: String,
        key: ByteArray, headerLength: Int
    ): Flowable<EncDecProgressBean> {
        // The first headerLength bytes of the file are skipped unread. This matches the plain
        // headerData that encryptFile writes before the cipher text.
        return Flowable.create(
            FileDecryptSource(encryptPath, decryptPath, headerLength, key),
            BackpressureStrategy.BUFFER
        )
    }
}
