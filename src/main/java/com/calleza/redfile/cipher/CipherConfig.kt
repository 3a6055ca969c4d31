package com.calleza.redfile.cipher

/**
 * 红信文档的固定参数：文件标识、版本号及头部加密所用的密钥和向量
 */
object CipherConfig {
    // 文件前8字节的红信文档标识
    val fileSuffix: ByteArray = "REDFILE\u0001".toByteArray(Charsets.US_ASCII)

    // 文档版本号（2字节）
    val magic: ByteArray = byteArrayOf(0x00, 0x01)

    // 头部加密密钥，AES256为32字节
    val key: ByteArray = "RedFile-Header-Key-AES256-v0001!".toByteArray(Charsets.US_ASCII)

    // 头部加密的初始化向量（16字节）
    val iv: ByteArray = "RedFileHeaderIV1".toByteArray(Charsets.US_ASCII)
}
