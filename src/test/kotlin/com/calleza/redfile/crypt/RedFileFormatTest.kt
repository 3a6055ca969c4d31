/*
 * Checks the .enc header round trip. RedFileEncoder.encodeFile builds header bytes, encFile
 * appends a payload to them, and RedFileReader.readHeader parses the file back into fields that
 * are compared one by one. A password header and a recipient key-map header are both covered.
 * Files that are altered, truncated, wrongly named or missing must give null from readHeader, and
 * the checked ones also give 0 from getEncType.
 */
package com.calleza.redfile.crypt

import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.cipher.CipherConfig
import com.calleza.redfile.util.format.EncryptionType
import com.calleza.redfile.util.format.RedFileEncoder
import com.calleza.redfile.util.format.RedFileReader
import lib.crypto.digest.coder.MD5Coder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The .enc header: what RedFileEncoder writes, RedFileReader reads back; anything else is refused. */
@RunWith(RobolectricTestRunner::class)
class RedFileFormatTest {

    /**
     * TemporaryFolder gives each test a fresh directory and removes it afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private fun fileInfo(name: String) = FileInfo().apply {
        this.name = name
        // The suffix starts at the first dot, so "年报 2023.pdf" gives ".pdf". A name without a dot
        // makes indexOf return -1, and substring then throws.
        suffix = name.substring(name.indexOf('.'))
    }

    /** Writes [header] followed by [payload] bytes into [name] and returns the file. */
    private fun encFile(name: String, header: ByteArray, payload: Int = 4096) =
            File(tmp.root, name).apply { writeBytes(header + ByteArray(payload) { it.toByte() }) }

    /**
     * Keeps the bytes before the first zero, so a zero-padded field like '.','p','d','f',0,0 reads
     * ".pdf". With no zero, the whole array is kept.
     */
    private fun cut(bytes: ByteArray) = bytes.copyOf(bytes.indexOf(0).let { if (it < 0) bytes.size else it })

    @Test
    fun passwordHeaderIsReadBack() {
        val header = RedFileEncoder().encodeFile(fileInfo("年报 2023.pdf"), EncryptionType.AES256,
                "s3cret", "my pet's name", true, null)
        val file = encFile("report.enc", header)
        val info = RedFileReader.readHeader(file)!!

        // The real name is compared whole, without cut, so it is stored at its exact length. The
        // type and tips fields below are padded.
        assertEquals("年报 2023.pdf", String(info.redfileRealName!!, Charsets.UTF_8))
        assertEquals(".pdf", String(cut(info.redfileFileType!!)))
        assertEquals("my pet's name", String(cut(info.redfileKeyTips!!), Charsets.UTF_8))
        // DecFileStep1 checks the typed password with the other MD5Coder: both must agree
        assertArrayEquals(MD5Coder.getMD5Code("s3cret").toByteArray(), info.redfileKeyHash)
        // Password and recipient headers carry different flag bytes. This layout is asserted here,
        // and the other one in the next test.
        assertArrayEquals(byteArrayOf(1, 0, 0, 0, 0, 0, 0, 0), info.redfileExtFlag)
        // The version field holds CipherConfig.magic.
        assertArrayEquals(CipherConfig.magic, info.redfileVersion)
        assertArrayEquals(EncryptionType.AES256.type, info.redfileEncType)
        assertEquals(0, info.redfileIdEnvMap.size)
        // The reported header length equals the encoder's output size, so the payload starts right
        // after the header.
        assertEquals(header.size, info.redfileHeaderLen)
        assertEquals(1, RedFileReader.getEncType(file))  // password file
    }

    @Test
    fun recipientHeaderCarriesItsKeyMap() {
        // Each recipient key maps to an opaque wrapped-key string, and the whole map must come
        // back equal.
        val map = hashMapOf("13800000001" to "wrapped-key-one", "13800000002" to "wrapped-key-two")
        val header = RedFileEncoder().encodeFile(fileInfo("RedFileArchive.zip"), EncryptionType.SM2,
                null, null, false, map)
        val file = encFile("RedFileArchive.enc", header)
        val info = RedFileReader.readHeader(file)!!

        assertEquals(map, info.redfileIdEnvMap)
        assertArrayEquals(byteArrayOf(0, 2, 0, 0, 0, 0, 0, 0), info.redfileExtFlag)
        // With no password, the 32-byte key-hash field is all zeros.
        assertArrayEquals(ByteArray(32), info.redfileKeyHash)
        assertArrayEquals(EncryptionType.SM2.type, info.redfileEncType)
        assertEquals(header.size, info.redfileHeaderLen)
        assertEquals(2, RedFileReader.getEncType(file))  // recipient file
    }

    @Test
    fun fileThatIsNotARedFileIsRefused() {
        val header = RedFileEncoder().encodeFile(fileInfo("a.txt"), EncryptionType.AES256, "pw", null, true, null)
        // Only the first byte is changed, so every other field stays valid.
        val wrongMarker = header.copyOf().also { it[0] = (it[0] + 1).toByte() }
        val wrongMagic = header.copyOf().also { it[16] = (it[16] + 1).toByte() }  // first byte of the encrypted head
        val refused = listOf(
                encFile("marker.enc", wrongMarker),
                encFile("magic.enc", wrongMagic),
                encFile("short.enc", header.copyOf(144), payload = 0),
                encFile("plain.txt", header),
                File(tmp.root, "missing.enc"))
        for (file in refused) {
            // The file name is the assertion message, so a failure shows which case slipped
            // through.
            assertNull(file.name, RedFileReader.readHeader(file))
        }
        // getEncType is asserted only for the marker, short and plain cases.
        assertEquals(0, RedFileReader.getEncType(refused[0]))
        assertEquals(0, RedFileReader.getEncType(refused[2]))
        assertEquals(0, RedFileReader.getEncType(refused[3]))
    }
}
