/*
 * Decrypts a file produced by FileEncryptSource as an RxJava source. On subscribe it skips the
 * header, reads the rest in 4096-byte chunks, decrypts each chunk with its own AES-CBC cipher,
 * writes the plain bytes to decryptPath and emits progress as it goes. Chunks before the last are
 * decrypted without padding; the last is tried with PKCS5 padding and then without. Any exception
 * ends the stream through onError.
 */
package com.calleza.redfile.util

import com.calleza.redfile.bean.EncDecProgressBean
import com.calleza.redfile.crypto.aes.IvGenerator
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class FileDecryptSource(
    private val encryptPath: String,
    private val decryptPath: String,
    private val headerLength: Int,
    private val key: ByteArray
) : FlowableOnSubscribe<EncDecProgressBean> {
    override fun subscribe(emitter: FlowableEmitter<EncDecProgressBean>) {
        var inputStream: BufferedInputStream? = null
        var outStream: BufferedOutputStream? = null
        try {
            val encFile = File(encryptPath)
            if (!encFile.exists()) {
                // A missing input file is reported as a NullPointerException, which the catch
                // below passes to onError.
                throw NullPointerException("Decrypt file is empty")
            }
            // Any existing output file is deleted and created again empty before writing starts.
            var decFile = File(decryptPath)
            if (decFile.exists()) {
                decFile.delete()
            }
            decFile.createNewFile()

            inputStream = BufferedInputStream(FileInputStream(encFile))
            outStream = BufferedOutputStream(FileOutputStream(decFile))

            inputStream.skip(headerLength.toLong())

            // The chunk count is the payload rounded up to whole 4096-byte chunks. Example: a
            // 10000-byte file with a 32-byte header leaves 9968 bytes, which is 2 chunks with 1776
            // left over, so total is 3.
            val total =
                if ((encFile.length() - headerLength) % 4096L == 0L) (encFile.length() - headerLength) / 4096L else (encFile.length() - headerLength) / 4096L + 1

            val buffer = ByteArray(4096)
            var index = 0L
            var readLen = 0
            while (index < total) {
                if (index < total - 1) {
                    readLen = inputStream.read(buffer)
                    val cipher = Cipher.getInstance("AES/CBC/NoPadding")
                    // Each chunk gets a new cipher set up with IvGenerator.generate(), so the
                    // output is correct only if that call yields, for each chunk, the IV used when
                    // it was encrypted.
                    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(IvGenerator.generate()))
                    var decBytes = cipher.doFinal(buffer)
                    // Only readLen bytes of the decrypted buffer are written.
                    outStream.write(decBytes, 0, readLen)
                } else {
                    readLen = inputStream.read(buffer)
                    var decBytes: ByteArray
                    // 最后一块先按填充方式解密，失败时再按无填充方式解密
                    try {
                        // The encryptor pads the last chunk only when it is shorter than 4096
                        // bytes. An unpadded full last chunk therefore normally fails the padding
                        // check and is then decrypted again without padding.
                        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(IvGenerator.generate()))
                        decBytes = cipher.doFinal(buffer, 0, readLen)
                    } catch (e: Exception) {
                        try {
                            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
                            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(IvGenerator.generate()))
                            decBytes = cipher.doFinal(buffer, 0, readLen)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            throw e
                        }
                    }

                    outStream.write(decBytes, 0, decBytes.size)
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
        } catch (e: Exception) {
            emitter.onError(e)
        } finally {
            inputStream?.close()
            outStream?.close()
        }

    }
}
