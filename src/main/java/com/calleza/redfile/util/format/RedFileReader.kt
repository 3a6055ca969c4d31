/*
 * Reads protected files back. readHeader checks the path, size and 8-byte marker, then decrypts
 * the 16-byte header to get the version, encryption type and body length. It then decrypts the
 * body and slices it at the offsets RedFileEncoder writes, filling a RedFileInfo or returning null
 * at the first failed check. getEncType runs the same path and marker checks but reads only the
 * clear byte after the marker. readAsset loads an asset behind a 256-byte blank lead-in.
 */
package com.calleza.redfile.util.format

import android.content.Context
import com.calleza.redfile.bean.RedFileInfo
import com.calleza.redfile.cipher.CipherConfig
import com.calleza.redfile.util.AesUtil
import com.calleza.redfile.util.ByteUtils
import core.base.util.io.StreamUtil
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * @description : 保护文件的解密
 */
object RedFileReader {
    /**
     * 读取Assets内容，存于缓冲区（缓冲区前256字节留空）
     */
    fun readAsset(context: Context, filename: String): ByteArray? {
        var ins: InputStream? = null
        try {
            // The buffer is sized from available() and filled with readBytes, and its first 256
            // bytes stay zero. An IOException yields null after the stream is closed in finally.
            ins = context.getAssets().open(filename)
            // get length
            val length: Int = ins.available()

            // create buffer
            val buffer = ByteArray(length + 256)

            // read the file content behind the reserved head
            val fileContent: ByteArray = ins.readBytes()
            System.arraycopy(fileContent, 0, buffer, 256, fileContent.size)
            return buffer
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            StreamUtil.close(ins)
        }
        return null
    }

    /**
     * 读取红信文档信息
     *
     * @param file
     */
    fun readHeader(file: File): RedFileInfo? {
        if (!file.exists()) {
            return null
        }
        //只处理普通文件
        if (file.isDirectory()) {
            return null
        }

        if (file.name.toLowerCase().endsWith(
                ".enc"
            ) == false
        ) {
            // 系统错误：非解密文件扩展名
            return null
        }

        // Files of 144 bytes or less are rejected before any read, so the 32 bytes of prefix and
        // header are there to read.
        if (file.length() <= 144) {
            //系统错误：无有效文件内容
            return null
        }

        //头部校验
        // 读取前输入流
        val streamIns = FileInputStream(file)
        // 前8字节加密标识
        val fileMarkBuf = ByteArray(8)
        streamIns.read(fileMarkBuf)

        if (CipherConfig.fileSuffix.contentEquals(fileMarkBuf) == false) {
            // 系统错误：非红信文档
            streamIns.close()
            return null
        }

        //跳过8个字节的环境ID标识及预留字段
        streamIns.skip(8L)

        val fileInfo = RedFileInfo()

        //解密头部的密文
        val headerLen = 16
        val readHeaderBuf = ByteArray(headerLen)

        // Bytes 16 to 31 are the encrypted header, decrypted with the same key, IV and false flag
        // the encoder used for it.
        streamIns.read(readHeaderBuf)

        val plainHead: ByteArray =
            AesUtil.decrypt(readHeaderBuf, CipherConfig.key, CipherConfig.iv, false)


        // 文档版本号
        val magicBuf = ByteArray(2)
        System.arraycopy(plainHead, 0, magicBuf, 0, magicBuf.size)
        if (magicBuf.contentEquals(CipherConfig.magic) == false) {
            // 系统错误：不支持的文档版本
            streamIns.close()
            return null
        }
        fileInfo.redfileVersion = magicBuf
        // 加密类型
        val encTypeBuf = ByteArray(2)
        System.arraycopy(plainHead, 2, encTypeBuf, 0, encTypeBuf.size)
        fileInfo.redfileEncType = encTypeBuf
        // 密文数据长度。
        val section2LenBuf = ByteArray(4)
        System.arraycopy(plainHead, 4, section2LenBuf, 0, section2LenBuf.size)
        fileInfo.redfileSection2Len = section2LenBuf

        // 预留字段部分
        val headerReservedBuf = ByteArray(8)
        System.arraycopy(plainHead, 8, headerReservedBuf, 0, headerReservedBuf.size)
        fileInfo.redfileSetction1Ext = headerReservedBuf

        // 获取信息部分长度
        val section2Len = ByteUtils.LengthCodec.decodeInt(section2LenBuf)
        // The body length must be positive and fit in the file after the 32 bytes of prefix and
        // header: a 200-byte file allows at most 168.
        if (section2Len <= 0 || section2Len.toLong() > file.length() - 32) {
            // 系统错误：密文长度无效
            streamIns.close()
            return null
        }

        val encbuf = ByteArray(section2Len)
        // 跳过文件头的前置16字节数据，继续读密文，读取第一和第二部分明文字段
        streamIns.read(encbuf)

        //获取密文对应的明文
        val keyFrom: ByteArray = CipherConfig.key
        val vectorFrom: ByteArray = CipherConfig.iv

        // The stream is closed before the body is parsed, so the null returns below need no close
        // of their own.
        streamIns.close()
        // The decrypted body is read at the encoder's fixed offsets: 0 (16-byte type), 16 (48-byte
        // tip), 64 (32-byte fingerprint) and 96 (8-byte flags).
        val plainbuf: ByteArray =
            AesUtil.decrypt(encbuf, keyFrom, vectorFrom, true)

        //第二部分，红信公开部分
        //字段3:文件类型
        val bbFileType = ByteArray(16)
        //16字节
        System.arraycopy(plainbuf, 0, bbFileType, 0, bbFileType.size)
        fileInfo.redfileFileType = bbFileType

        //字段4:密钥提示
        val bbKeyTips = ByteArray(48)
        //48字节
        System.arraycopy(plainbuf, 16, bbKeyTips, 0, bbKeyTips.size)
        fileInfo.redfileKeyTips = bbKeyTips

        //字段5:密钥的指纹信息
        val bbKeyHash = ByteArray(32)
        //32字节
        System.arraycopy(plainbuf, 64, bbKeyHash, 0, bbKeyHash.size)
        fileInfo.redfileKeyHash = bbKeyHash

        //字段6:预留扩展标识
        val bbExtFlag = ByteArray(8)
        //8字节，第1byte:文件口令标识，第2byte环境ID列表个数（0表示没有环境ID）
        System.arraycopy(plainbuf, 96, bbExtFlag, 0, bbExtFlag.size)
        fileInfo.redfileExtFlag = bbExtFlag
        //系统标识的长度
        var offsetCur = 96 + bbExtFlag.size

        //offsetCur目前是要跳过前面的基础信息
        //第3部分，红信文件名称
        //获取文件实际名称的长度
        var len = 2

        //数据部分
        val bbFileName = ByteArray(len)
        // From offset 104 the 2-byte name length is read. Both it and the name must fit in the
        // decrypted body, or the method returns null.
        if (offsetCur + len > plainbuf.size) {
            return null
        }
        System.arraycopy(plainbuf, offsetCur, bbFileName, 0, bbFileName.size)
        val realFileNameLen =
            ByteUtils.LengthCodec.decodeShort(bbFileName)
        if (realFileNameLen < 0 || realFileNameLen > plainbuf.size - offsetCur - len) {
            return null
        }

        //实际文件名称的长度
        val bbRealFileName = ByteArray(realFileNameLen) //实际长度
        System.arraycopy(
            plainbuf,
            offsetCur + len,
            bbRealFileName,
            0,
            bbRealFileName.size
        )
        fileInfo.redfileRealName = bbRealFileName
        offsetCur = offsetCur + len + bbRealFileName.size

        //第4部分，红信文件 环境ID列表
        //验证逻辑是否存在文件环境ID
        val envIdLen: Int =
            ByteUtils.LengthCodec.decodeByte(bbExtFlag[1])
        // The pair count comes from flag byte 1, so a count of 0 skips parsing. An entry running
        // past the body throws inside the try, which leaves redfileIdEnvMap unset while the rest
        // of fileInfo is still returned.
        if (envIdLen > 0) {
            try {
                val envIdMap: HashMap<String, String> =
                    HashMap(
                        envIdLen
                    )
                for (i in 1..envIdLen) {
                    //Key长度：1 byte
                    val lenRealKey = ByteUtils.LengthCodec.decodeByte(plainbuf[offsetCur])

                    offsetCur += 1

                    //ID实际Key内容
                    val bbEnvIdKey = ByteArray(lenRealKey)
                    System.arraycopy(plainbuf, offsetCur, bbEnvIdKey, 0, bbEnvIdKey.size)
                    offsetCur += bbEnvIdKey.size
                    val strEnvIdKey = String(
                        bbEnvIdKey, Charsets.UTF_8
                    ) //ID实际Key内容
                    //value的实际长度
                    val lenEnvIdValue = ByteArray(2)
                    System.arraycopy(plainbuf, offsetCur, lenEnvIdValue, 0, lenEnvIdValue.size)
                    //short类型大小
                    val lenRealValue =
                        ByteUtils.LengthCodec
                            .decodeShort(lenEnvIdValue)

                    // Each entry advances offsetCur by 1 + key length + 2 + value length,
                    // mirroring the encoder's length-value layout.
                    offsetCur += 2 //short类型大小

                    //ID实际value内容
                    val bbEnvIdValue = ByteArray(lenRealValue)
                    System.arraycopy(plainbuf, offsetCur, bbEnvIdValue, 0, bbEnvIdValue.size)
                    offsetCur += bbEnvIdValue.size
                    val strEnvIdValue = String(
                        bbEnvIdValue, Charsets.UTF_8
                    ) //ID实际value内容
                    // A repeated key keeps the last value read.
                    envIdMap[strEnvIdKey] = strEnvIdValue
                }
                //保存环境ID
                fileInfo.redfileIdEnvMap = envIdMap
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        //返回明文的解析内容
        fileInfo.redfileHeaderLen = 32 + section2Len
        return fileInfo
    }


    /**
     * 读取文件第9字节的标识：0-非enc文件或无法识别 1-标识为0 2-标识为1
     */
    fun getEncType(file: File): Int {

        if (!file.exists()) {
            return 0
        }
        //只处理普通文件
        if (file.isDirectory()) {
            return 0
        }

        if (file.getName().toLowerCase().endsWith(
                ".enc"
            ) == false
        ) {
            return 0
        }

        if (file.length() <= 144) {
            //系统错误：无有效文件内容

            return 0
        }
        //头部校验
        // 读取前输入流
        val streamIns = FileInputStream(file)
        // 前8字节加密标识
        val fileMarkBuf = ByteArray(8)
        streamIns.read(fileMarkBuf)

        if (CipherConfig.fileSuffix.contentEquals(fileMarkBuf) == false) {
            // 系统错误：非红信文档
            streamIns.close()
            return 0
        }
        // read() here returns byte 8 of the clear prefix, which RedFileEncoder sets to 1 when an
        // environment map was given and 0 otherwise.
        val encType = streamIns.read()

        streamIns.close()

        // Byte value 0 maps to 1, value 1 to 2, and anything else to 0, the same result as a
        // failed check.
        return if (encType == 0) 1 else if (encType == 1) 2 else 0
    }
}
