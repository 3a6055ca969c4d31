/*
 * Two-byte codes written into the header's encryption-type field.
 */
package com.calleza.redfile.util.format

enum class EncryptionType(
    /**
     * 文件加密类型
     */
    val type: ByteArray
) {
    // 红信文件加密类型：AES256
    AES256(byteArrayOf(0x00, 0x01)),

    // 红信文件加密类型：SM2
    SM2(byteArrayOf(0x01, 0x01));

}
