/*
 * Encrypts the file at fileInfo.path into encFilePath as an RxJava source. It writes headerData
 * first, then reads the source in 4096-byte chunks, encrypts each chunk with its own AES-CBC
 * cipher, appends the result and emits progress beans. Chunks before the last are encrypted
 * without padding; the last uses PKCS5 padding unless it is a full 4096 bytes. Only IOException is
 * passed to onError here; other exceptions leave subscribe, and Flowable.create delivers them to
 * onError.
 */
package com.calleza.redfile.util

import com.calleza.redfile.bean.EncDecProgressBean
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.crypto.aes.IvGenerator
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class FileEncryptSource(
    private val fileInfo: FileInfo,
    private val encFilePath: String,
    private val headerData: ByteArray,
    private val key: ByteArray
) : FlowableOnSubscribe<EncDecProgressBean> {

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    override fun subscribe(emitter: FlowableEmitter<EncDecProgressBean>) {
        var inputStream: BufferedInputStream? = null
        var outStream: BufferedOutputStream? = null
        try {
            val decFile = File(fileInfo.path)
            if (!decFile.exists()) {
                // A missing source file is thrown as a NullPointerException. This is not an
                // IOException, so it escapes the catch below and reaches the subscriber through
                // Flowable.create.
                throw NullPointerException("Decrypt file is empty")
            }
            val encFile = File(encFilePath)
            if (encFile.exists()) {
                encFile.delete()
            }
            encFile.createNewFile()

            inputStream = BufferedInputStream(FileInputStream(decFile))
            outStream = BufferedOutputStream(FileOutputStream(encFile))

            // The header is written first and left unencrypted, so decryptFile must be given its
            // length in order to skip it.
            outStream.write(headerData, 0, headerData.size)

            // Example: a 9000-byte file is 2 full chunks with 808 bytes left over, so total is 3.
            // An empty file gives 0, and the output then holds only the header.
            val total =
                if (decFile.length() % 4096L == 0L) decFile.length() / 4096L else decFile.length() / 4096L + 1

            val buffer = ByteArray(4096)
            var index = 0L
            var readLen = 0
            while (index < total) {

                if (index < total - 1) {
                    readLen = inputStream.read(buffer)
                    val cipher = Cipher.getInstance("AES/CBC/NoPadding")
                    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(IvGenerator.generate()))
                    var encBytes = cipher.doFinal(buffer)
                    // Only readLen bytes of the 4096-byte cipher output are written.
                    outStream.write(encBytes, 0, readLen)
                } else {
                    readLen = inputStream.read(buffer)
                    // 最后一块不足4096字节时使用填充
                    val cipher = if (readLen == 4096) {
                        Cipher.getInstance("AES/CBC/NoPadding")
                    } else {
                        Cipher.getInstance("AES/CBC/PKCS5Padding")
                    }
                    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(IvGenerator.generate()))
                    val encBytes = cipher.doFinal(buffer, 0, readLen)

                    outStream.write(encBytes, 0, encBytes.size)
                }
                index++

                if (total > 100) {
                    if (index % 2 == 0L) {
                        emitter.onNext(EncDecProgressBean(total, index, index * 1f / total * 100))
                    }
                } else {
                    emitter.onNext(EncDecProgressBean(total, index, index * 1f / total * 100))
                }

            }

            // Closing the output flushes its buffer before onComplete. The second close in finally
            // has no further effect.
            inputStream.close()

            outStream.close()

            emitter.onComplete()
        } catch (e: IOException) {
            emitter.onError(e)
        } finally {
            inputStream?.close()
            outStream?.close()
        }

    }
}
