/*
 * Encodes int lengths as one, two or four big-endian bytes and decodes them back, keeping only the
 * low bits that fit.
 */
package com.calleza.redfile.util

/**
 * 字节工具
 */
object ByteUtils {

    /**
     * 红信文档中的长度字段，按大端字节序（高位在前）编码
     */
    object LengthCodec {
        fun encodeByte(value: Int): Byte = (value and 0xFF).toByte()

        /**
         * Masking undoes sign extension, so the byte 0xFF decodes to 255, not -1.
         */
        fun decodeByte(value: Byte): Int = value.toInt() and 0xFF

        /**
         * Example: 300 encodes as 0x01, 0x2C and decodes as 256 + 44 = 300.
         */
        fun encodeShort(value: Int): ByteArray =
            byteArrayOf((value shr 8 and 0xFF).toByte(), (value and 0xFF).toByte())

        fun decodeShort(bytes: ByteArray): Int =
            (bytes[0].toInt() and 0xFF shl 8) or (bytes[1].toInt() and 0xFF)

        fun encodeInt(value: Int): ByteArray = byteArrayOf(
            (value shr 24 and 0xFF).toByte(),
            (value shr 16 and 0xFF).toByte(),
            (value shr 8 and 0xFF).toByte(),
            (value and 0xFF).toByte()
        )

        fun decodeInt(bytes: ByteArray): Int =
            (bytes[0].toInt() and 0xFF shl 24) or (bytes[1].toInt() and 0xFF shl 16) or
                (bytes[2].toInt() and 0xFF shl 8) or (bytes[3].toInt() and 0xFF)
    }
}
