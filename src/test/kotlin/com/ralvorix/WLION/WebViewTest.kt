/*
 * Tests the lobby WebView. JavaScript is on, and the swipe gesture reloads the page. A close URL,
 * matched regardless of case, is intercepted only after PlayGame set a back URL; it then loads
 * that URL once and clears it. Starting the home page clears history. AllowSwipeRefresh switches
 * the gesture, and a touch does not switch it back. PlayUnityGame only writes its arguments to the
 * log.
 */
package com.ralvorix.WLION

import android.net.Uri
import android.support.v4.widget.SwipeRefreshLayout
import android.view.MotionEvent
import android.webkit.WebResourceRequest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

class WebViewTest : AppTest() {
    @Test
    fun lobbyLoadsWithJavaScriptAndTheSwipeGestureReloads() {
        val fragment = startLobbyApp().mainWebviewFragment!!
        val page = fragment.wvPage!!

        assertEquals("http://localhost:18080/lobby/home", shadowOf(page).lastLoadedUrl)
        assertTrue(page.settings.javaScriptEnabled)
        // Calls the refresh listener kept in SwipeRefreshLayout's private mListener field, as a
        // swipe would.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(fragment.swipeRefreshLayout, "mListener").onRefresh()
        assertEquals(1, shadowOf(page).reloadInvocations)
    }

    @Test
    fun closeUrlAfterAGameGoesBackOnceAndPageStartAtHomeClearsHistory() {
        val activity = startLobbyApp()
        val fragment = activity.mainWebviewFragment!!
        val page = fragment.wvPage!!
        val client = shadowOf(page).webViewClient

        // No game has started, so there is no back URL and the close URL is let through.
        assertFalse(client.shouldOverrideUrlLoading(page, request("http://localhost:18080/lobby/close")))
        bridge(activity).PlayGame("http://localhost:18080/game", "http://localhost:18080/lobby/games")
        assertEquals("http://localhost:18080/game", shadowOf(page).lastLoadedUrl)
        // Scheme and path case differ from the close list, and the URL still matches.
        assertTrue(client.shouldOverrideUrlLoading(page, request("HTTP://localhost:18080/lobby/CLOSE")))
        assertEquals("http://localhost:18080/lobby/games", shadowOf(page).lastLoadedUrl)
        // The back URL is cleared after use, so the next close URL is let through again.
        assertEquals("", fragment.backURL)
        assertFalse(client.shouldOverrideUrlLoading(page, request("http://localhost:18080/lobby/close")))
        bridge(activity).PlayGame("http://localhost:18080/game", "http://localhost:18080/lobby/games")
        // Uses the String overload, so both overloads must handle close URLs.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://localhost:18080/lobby/exit"))
        assertEquals("http://localhost:18080/lobby/games", shadowOf(page).lastLoadedUrl)

        assertFalse(shadowOf(page).wasClearHistoryCalled())
        client.onPageStarted(page, fragment.urlHome, null)
        assertTrue(shadowOf(page).wasClearHistoryCalled())
    }

    @Test
    fun allowSwipeRefreshSwitchesTheGestureAndPlayUnityGameOnlyLogs() {
        val activity = startLobbyApp()
        val fragment = activity.mainWebviewFragment!!

        bridge(activity).AllowSwipeRefresh(false)
        assertFalse(fragment.swipeRefreshLayout!!.isEnabled)
        // A touch-up on the page must not turn the gesture back on.
        fragment.wvPage!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertFalse(fragment.swipeRefreshLayout!!.isEnabled)
        bridge(activity).AllowSwipeRefresh(true)
        assertTrue(fragment.swipeRefreshLayout!!.isEnabled)

        bridge(activity).PlayUnityGame("{\"game\":7}", "{\"sound\":false}", "onUnity")
        // Both JSON arguments are expected in one log line, separated by a newline.
        assertTrue(ShadowLog.getLogsForTag("WebviewBridge").any { it.msg.contains("{\"game\":7}\n{\"sound\":false}") })
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }
}
