/*
 * Checks the local server content. The bundled archive must be extracted into the LocalServer
 * folder for version 1 and served over HTTP. A second Initialize with the same version must leave
 * the extracted files alone and delete the folder of the previous version.
 */
package com.ralvorix.WLION

import com.ralvorix.WLION.Config.LobbyEnums
import com.ralvorix.WLION.server.LocalServer
import com.ralvorix.WLION.util.systems.PathUtil
import com.ralvorix.WLION.util.systems.PlayerPref

import java.io.File
import java.net.URL
import java.util.zip.ZipInputStream

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class LocalServerTest : AppTest() {
    @Test
    fun bundledServerIsExtractedAndServedOverHttp() {
        val activity = startLobbyApp()

        // Reads the archive's first entry, which the test expects to equal index.html.
        val bundled = ZipInputStream(activity.assets.open(LobbyEnums.LocalServer.SERVER_DEFAULT_NAME)).use { it.nextEntry; it.readBytes() }
        val folder = File(PathUtil.persistentDataPath, "${LobbyEnums.LocalServer.SERVER_FOLDER}/1")
        assertArrayEquals(bundled, File(folder, "index.html").readBytes())
        assertArrayEquals(bundled, URL("${LocalServer.instance.GetServerLink()}/index.html").readBytes())
    }

    @Test
    fun sameVersionIsNotExtractedAgainAndThePreviousVersionIsRemoved() {
        val activity = startLobbyApp()
        val current = File(LocalServer.instance.GetServerFolderLink(), "index.html")
        // Marks the file so that a second extraction would be detected.
        current.writeText("changed since extraction")
        val previous = File(PathUtil.persistentDataPath, "${LobbyEnums.LocalServer.SERVER_FOLDER}/0")
        previous.mkdirs()
        // The previous-version key is 0, so Initialize is expected to delete folder 0.
        assertEquals(0, PlayerPref.GetPrefInt(LobbyEnums.LocalServer.SERVER_VERSION_PRE_KEY))

        LocalServer.instance.Initialize(activity)

        assertEquals("changed since extraction", current.readText())
        assertFalse(previous.exists())
    }
}
