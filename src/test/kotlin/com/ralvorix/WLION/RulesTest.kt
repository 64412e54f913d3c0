/*
 * Tests two helpers without starting the app. DeviceInfo.convertByteToHex must write every byte as
 * two hex digits. FileUtil.ExtractTo must create parent folders, refuse entries that leave the
 * target folder, and return false on a truncated archive.
 */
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
        // The first byte 0x0a must give "0a", not "a", and each zero byte between must give "00".
        val digest = ByteArray(16).also { it[0] = 0x0a; it[15] = 0x01 }
        assertEquals("0a000000000000000000000000000001", DeviceInfo.convertByteToHex(digest))
        assertEquals("0".repeat(32), DeviceInfo.convertByteToHex(ByteArray(16)))
    }

    @Test
    fun extractionMakesParentFoldersAndTellsWhenItFails() {
        val root = Files.createTempDirectory("extract").toFile()
        val target = File(root, "server")
        val game = zip("game/img/index.html")

        assertTrue(FileUtil.ExtractTo(ByteArrayInputStream(game), target.toString()))
        assertEquals("<html></html>", File(target, "game/img/index.html").readText())
        // The good first entry is written before the bad one is refused, as the next two lines
        // check.
        assertFalse(FileUtil.ExtractTo(ByteArrayInputStream(zip("game/index.html", "../outside.html")), target.toString()))
        assertTrue(File(target, "game/index.html").exists())
        assertFalse(File(root, "outside.html").exists())
        // Keeping only the first 55 bytes cuts the archive short, so extraction must report
        // failure.
        assertFalse(FileUtil.ExtractTo(ByteArrayInputStream(game.copyOf(55)), target.toString()))
    }

    private fun zip(vararg names: String): ByteArray {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            for (name in names) {
                out.putNextEntry(ZipEntry(name))
                out.write("<html></html>".toByteArray())
                out.closeEntry()
            }
        }
        return zip.toByteArray()
    }
}
