/*
 * Builds a protected file as one byte array in three layers. A fixed-layout plaintext holds the
 * suffix, key tip, key fingerprint, flags, file name and optional environment ID pairs, and is
 * AES-encrypted. The length of that ciphertext goes into a 16-byte header, which is encrypted on
 * its own. Both follow a 16-byte clear prefix carrying the file marker and an environment flag.
 * encodeFile only checks the configured version before handing off to buildFileBytes;
 * RedFileReader.readHeader parses the same layout back.
 */
package com.calleza.redfile.util.format

import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.cipher.CipherConfig
import com.calleza.redfile.util.AesUtil
import com.calleza.redfile.util.ByteUtils
import core.base.util.crypto.MD5Coder
import java.util.Arrays

/**
 * @description : 保护文件的加密
 */
class RedFileEncoder {
    /**
     * 构建文件缓冲区
     *
     * @param fileInfo    文件基础信息
     * @param encType     加密算法类型
     * @param symmKey     文件对称密钥
     * @param keyTips     密钥提示
     * @param hasFilePass 是否需口令验证
     * @param mapEnvId    环境ID列表
     */
    private fun buildFileBytes(
        fileInfo: FileInfo,
        encType: EncryptionType,
        symmKey: String?,
        keyTips: String?,
        hasFilePass: Boolean,
        mapEnvId: HashMap<String, String>?
    ): ByteArray { //长度进行统计
        // This first pass only sizes the plaintext. It counts 104 fixed bytes (16 suffix, 48 tip,
        // 32 fingerprint, 8 flags), plus 2 for the name length and the name itself, plus 1 + key +
        // 2 + value per environment entry. A 5-byte name with no map gives 111 bytes.
        var len: Int = 0 //基础字段统计总长度

        var fileName = fileInfo.name
        //文件真实名称Bytes
        val byteName: ByteArray = fileName.toByteArray(Charsets.UTF_8)
        len += 2
        len += byteName.size

        //环境ID列表长度
        mapEnvId?.let {
            for ((key, value) in mapEnvId) {
                len += 1
                len += key.toByteArray(Charsets.UTF_8).size
                len += 2 //Value对应的 Value长度
                len += value.toByteArray(Charsets.UTF_8).size
            }
        }

        //第2部分，查询剩余字段
        len += 16  //16 bytes    文件类型
        len += 48  //48 bytes    密钥提示
        len += 32  //32 bytes    密钥指纹信息
        len += 8  //8 bytes    预留扩展标志

        var plainTextlen = len //构建第2部分明文
        val dataArr = ByteArray(plainTextlen) //初始化为空
        Arrays.fill(dataArr, 0.toByte())

        // len is reused as the write offset, so the second pass must add exactly what the first
        // pass counted, in the same order.
        len = 0 //用于存放总长度

        //第1部分，文件后缀名称
        val fileSuffix = fileInfo.suffix
        val suffixArr: ByteArray = fileSuffix.toByteArray(Charsets.UTF_8)
        // The suffix's UTF-8 bytes go at offset 0 in the 16-byte slot; a shorter suffix leaves
        // zeros after it.
        System.arraycopy(suffixArr, 0, dataArr, len, suffixArr.size)
        len += 16 //bytes

        //第2部分：查询明文字段
        //字段4：密钥提示
        if (keyTips != null) {
            val tmp = keyTips.toByteArray(Charsets.UTF_8)
            // A tip longer than 48 UTF-8 bytes is cut at byte 48, which may split a multi-byte
            // character.
            System.arraycopy(tmp, 0, dataArr, len, minOf(tmp.size, 48))
        }
        len += 48

        //字段5： 密钥指纹信息
        if (symmKey != null) {
            val hashKey: String = MD5Coder.getMD5Code(symmKey)
            val tmp = hashKey.toByteArray(Charsets.UTF_8)
            // The digest string's bytes land at offset 64, in the 32-byte fingerprint slot.
            System.arraycopy(tmp, 0, dataArr, len, tmp.size)
        }
        len += 32

        //字段6：预留扩展标志
        val flag = ByteArray(8)
        Arrays.fill(flag, 0.toByte())
        flag[0] = if (hasFilePass) 0x01 else 0x00 // 1代表需要文件口令
        // Only the low 8 bits of the entry count are kept, so 300 entries store 44. The reader
        // uses this byte as the number of pairs to parse.
        flag[1] = if (mapEnvId != null) {
            (mapEnvId.size and 0xFF).toByte()
        } else 0x00 // 环境ID个数，没有环境ID为0

        flag[2] = 0x00
        flag[3] = 0x00
        System.arraycopy(flag, 0, dataArr, len, flag.size)
        len += 8

        //第2部分：查询变长字段
        //字段8：文件真实名称实际长度表示
        var lenTemp: ByteArray = ByteUtils.LengthCodec.encodeShort(byteName.size) // 文件实际名称的长度位
        // At offset 104 the name length goes into the 2 bytes the first pass reserved, followed by
        // the name.
        System.arraycopy(lenTemp, 0, dataArr, len, lenTemp.size)
        len += lenTemp.size

        //字段9：文件真实名称
        System.arraycopy(byteName, 0, dataArr, len, byteName.size)
        len += byteName.size

        //字段10：环境ID 列表
        //编码逻辑：按照Map的串行大小计算，为每个Key-value对应进行偏移操作
        //编码规则
        //Key的长度：1 byte
        //实际Key对应的长度范围
        //Value的长度：2 bytes
        //实际Value对应的长度范围

        mapEnvId?.let {
            for ((key, value) in it) {
                //Key长度：1 byte LV结构
                dataArr[len] = ByteUtils.LengthCodec.encodeByte(key.toByteArray(Charsets.UTF_8).size)
                len += 1

                //Key的实际长度
                val keyArr: ByteArray = key.toByteArray(Charsets.UTF_8)
                System.arraycopy(keyArr, 0, dataArr, len, keyArr.size)
                len += keyArr.size

                //Value的长度 2byte LV结构
                var valueArr: ByteArray = value.toByteArray(Charsets.UTF_8)
                lenTemp = ByteUtils.LengthCodec.encodeShort(valueArr.size)
                System.arraycopy(lenTemp, 0, dataArr, len, lenTemp.size)
                len += lenTemp.size

                //Value的实际长度
                System.arraycopy(valueArr, 0, dataArr, len, valueArr.size)
                len += valueArr.size
            }
        }

        //构建密文，用于后续合成文件准备
        val encodeArr: ByteArray = AesUtil.encrypt(
            dataArr,
            CipherConfig.key,
            CipherConfig.iv,
            true
        ) //加密数据部分

        //构建两个字段：版本号（2 字节）、加密类型(2 字节)
        //字段1：文件版本号
        val size = 16
        val plainHead = ByteArray(size) //初始化为空
        Arrays.fill(plainHead, 0.toByte())

        var curlen: Int = 0
        System.arraycopy(CipherConfig.magic, 0, plainHead, 0, 2)
        curlen += 2

        //字段2：加密类型
        System.arraycopy(encType.type, 0, plainHead, curlen, 2)
        curlen += 2

        //字段3：第2部分密文长度（4字节），其后8字节为预留字段
        System.arraycopy(ByteUtils.LengthCodec.encodeInt(encodeArr.size), 0, plainHead, curlen, 4)
        curlen += 4

        //加密数据部分
        val encodeHead: ByteArray =
            AesUtil.encrypt(
                plainHead,
                CipherConfig.key,
                CipherConfig.iv,
                false
            )


        // The reader takes exactly 16 bytes after the prefix as the encrypted header, so this
        // layout relies on encodeHead being 16 bytes long.
        val distLen = 16 + encodeHead.size + encodeArr.size

        //构架最终结果
        val distByteBuf = ByteArray(distLen)
        Arrays.fill(distByteBuf, 0.toByte())

        curlen = 0
        //第1部分，文件标识
        System.arraycopy(CipherConfig.fileSuffix, 0, distByteBuf, curlen, 8)
        curlen += 8

        //第2部分，是否有环境ID
        distByteBuf[curlen] = if (mapEnvId == null) 0x00.toByte() else 0x01.toByte()
        curlen += 8

        //第3部分：红信文件头部加密后内容
        System.arraycopy(encodeHead, 0, distByteBuf, curlen, encodeHead.size)
        curlen += encodeHead.size

        //第4部分：红信文件加密明文
        System.arraycopy(encodeArr, 0, distByteBuf, curlen, encodeArr.size)
        curlen += encodeArr.size

        return distByteBuf
    }


    /**
     * 具体加密文件
     *
     * @param fileInfo   加密目标文件（文件名称）
     * @param encType         加密算法类型
     * @param symmKey         文件对称密钥
     * @param keyTips         密钥提示
     * @param hasFilePass     是否需口令验证
     * @param mapEnvId        环境ID列表
     */
    fun encodeFile(
        fileInfo: FileInfo,
        encType: EncryptionType,
        symmKey: String?,
        keyTips: String?,
        hasFilePass: Boolean,
        mapEnvId: HashMap<String, String>?
    ): ByteArray {
        //文件版本号 [2 bytes]（Hex）
        if (CipherConfig.magic.contentEquals(byteArrayOf(0x00, 0x01)) == false) { //目前使用版本号固定
            // Any other configured version yields an empty array rather than an exception, so
            // callers must check for zero length.
            return ByteArray(0)
        }

        //最终结果，返回
        return buildFileBytes(
            fileInfo,
            encType,
            symmKey,
            keyTips,
            hasFilePass,
            mapEnvId
        )
    }
}
