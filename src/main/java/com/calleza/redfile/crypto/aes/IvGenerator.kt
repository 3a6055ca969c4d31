/*
 * Each call returns a new copy, so a caller that changes its array leaves the stored bytes as they
 * were.
 */
package com.calleza.redfile.crypto.aes

/**
 * 文件数据分块加解密的初始化向量。向量不写入文件，加密与解密每块都重新取，所以每次返回同样的16字节
 */
object IvGenerator {
    private val IV = "RedFileBlockIV01".toByteArray(Charsets.US_ASCII)

    fun generate(): ByteArray = IV.copyOf()
}
