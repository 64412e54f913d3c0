/*
 * Checks two behaviors of the main activity under Robolectric. The window is fullscreen only in
 * landscape, after each configuration change. With WebView history, the back key loads the back
 * URL given to PlayGame and clears history, or loads the lobby home page when that URL was empty.
 */
package com.ralvorix.WLION

import android.view.WindowManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ActivityTest : AppTest() {
    /**
     * Infix `and` binds tighter than `!=`, so this masks the flags first and then compares the
     * result with zero.
     */
    private fun MainActivity.isFullscreen() = window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0

    @Test
    fun landscapeIsFullscreenAndPortraitIsNot() {
        RuntimeEnvironment.setQualifiers("+land")
        val activity = startLobbyApp()
        assertTrue(activity.isFullscreen())

        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        assertFalse(activity.isFullscreen())

        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertTrue(activity.isFullscreen())
    }

    @Test
    fun backKeyWithHistoryLoadsTheBackUrlOrTheLobbyAndClearsHistory() {
        val activity = startLobbyApp()
        val page = shadowOf(activity.mainWebviewFragment!!.wvPage)
        // Gives the WebView history, the case in which the back key is expected to load a URL.
        page.setCanGoBack(true)

        bridge(activity).PlayGame("http://localhost:18080/game", "http://localhost:18080/lobby/games")
        activity.onBackPressed()
        assertEquals("http://localhost:18080/lobby/games", page.lastLoadedUrl)
        assertTrue(page.wasClearHistoryCalled())

        bridge(activity).PlayGame("http://localhost:18080/game", "")
        activity.onBackPressed()
        assertEquals("http://localhost:18080/lobby/home", page.lastLoadedUrl)
    }
}
