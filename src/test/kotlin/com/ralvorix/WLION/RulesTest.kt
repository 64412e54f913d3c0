package com.ralvorix.WLION

import com.ralvorix.WLION.util.DeviceInfo
import com.ralvorix.WLION.util.systems.FileUtil

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun hexOfADigestKeepsItsLeadingZeros() {
        val digest = ByteArray(16).also { it[0] = 0x0a; it[15] = 0x01 }
        assertEquals("0a000000000000000000000000000001", DeviceInfo.convertByteToHex(digest))
        assertEquals("0".repeat(32), DeviceInfo.convertByteToHex(ByteArray(16)))
    }

    @Test
    fun extractionRefusesAnEntryOutsideTheTargetFolder() {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            for (name in listOf("game/index.html", "../outside.html")) {
                out.putNextEntry(ZipEntry(name))
                out.write("<html></html>".toByteArray())
                out.closeEntry()
            }
        }
        val root = Files.createTempDirectory("extract").toFile()
        val target = File(root, "server").apply { mkdirs() }
        File(target, "game").mkdirs()

        FileUtil.ExtractTo(ByteArrayInputStream(zip.toByteArray()), target.toString())

        assertTrue(File(target, "game/index.html").exists())
        assertFalse(File(root, "outside.html").exists())
    }
}
