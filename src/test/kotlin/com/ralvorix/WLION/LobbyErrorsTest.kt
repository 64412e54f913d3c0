/*
 * Checks the dialogs shown when the first lobby request fails. A reply without lobbyURL gives
 * [01], and Retry sends the request again. A non-JSON reply gives [02], and a 500 status or an
 * unreachable server gives [03]. No active network gives the no-connection dialog, and every error
 * dialog has the title Error.
 */
package com.ralvorix.WLION

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog

import com.ralvorix.WLION.Config.LOBGameConfig
import com.ralvorix.WLION.Config.LobbyEnums
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.ServerSocket

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LobbyErrorsTest : AppTest() {
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    @Test
    fun replyWithoutLobbyUrlShowsError01AndRetryAsksAgain() {
        startLobby { remove("lobbyURL") }
        val activity = expectErrorDialog("[01] Error Request")

        // Repairs the stub's reply before Retry, so the second request can succeed and the WebView
        // opens.
        lobby!!.data.put("lobbyURL", "http://localhost:18080/lobby/home")
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the lobby WebView after Retry") { activity.mainWebviewFragment?.wvPage != null }
    }

    @Test
    fun replyThatIsNoJsonShowsError02() {
        answerLobby(200, "no json here")
        expectErrorDialog("[02] Error Request")
    }

    @Test
    fun serverErrorShowsError03() {
        answerLobby(500, "{}")
        expectErrorDialog("[03] Can't connect to Server")
    }

    @Test
    fun unreachableServerShowsError03() {
        // A port taken and freed at once, so nothing answers there.
        val port = ServerSocket(0).use { it.localPort }
        LOBGameConfig.connectionURL = "http://localhost:$port/"
        expectErrorDialog("[03] Can't connect to Server")
    }

    @Test
    fun noNetworkShowsNoInternetConnection() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Null active network info stands for no connection; no lobby is started for this test.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        startApp()

        waitFor("the no network dialog") { dialogMessage() == "Please check network connection" }
        assertEquals("No Internet Connection", shadowOf(dialog()).title)
    }

    private fun answerLobby(status: Int, body: String) {
        server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(status, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        LOBGameConfig.connectionURL = "http://localhost:${server!!.address.port}/"
    }

    private fun expectErrorDialog(message: String): MainActivity {
        val started = System.currentTimeMillis()
        val activity = startApp()
        waitFor(message) { dialogMessage() == message }
        // The error dialog must not appear sooner than DELAY_CALL_REQUEST, 2000 ms, after the app
        // was started.
        assertTrue(System.currentTimeMillis() - started >= LobbyEnums.DELAY_CALL_REQUEST)
        assertEquals("Error", shadowOf(dialog()).title)
        return activity
    }
}
