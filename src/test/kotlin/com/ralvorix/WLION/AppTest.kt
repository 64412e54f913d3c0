/*
 * Base for the app's Robolectric tests. startLobbyApp starts LobbyServerStub, optionally altering
 * its reply data, then sets up MainActivity, routes Rollbar payloads into rollbarItems and waits
 * for the lobby WebView; waitFor, the dialog helpers and bridge serve the tests after that.
 * stopLobby undoes the shared static state a test may change: the stub, MainActivity.Instance and
 * the lobby address.
 */
package com.ralvorix.WLION

import android.app.Dialog
import android.os.Looper
import android.widget.TextView

import com.ralvorix.WLION.Config.LOBGameConfig
import com.ralvorix.WLION.Config.LobbyEnums
import com.ralvorix.WLION.webview.MainWebviewFragment

import com.rollbar.android.Rollbar
import com.rollbar.api.payload.Payload
import com.rollbar.notifier.config.ConfigBuilder
import com.rollbar.notifier.sender.Sender
import com.rollbar.notifier.sender.listener.SenderListener

import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

import stubs.LobbyServerStub

/** Starts the app as Robolectric hosts it, against the lobby server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    var lobby: LobbyServerStub? = null
    lateinit var controller: ActivityController<MainActivity>
    /**
     * Read once at construction so stopLobby can restore it after a test points the app at another
     * server.
     */
    private val lobbyAddress = LOBGameConfig.connectionURL

    /** What the app hands to Rollbar, kept here instead of sent: Rollbar's server can't be reached. */
    val rollbarItems = CopyOnWriteArrayList<Payload>()

    @After
    fun stopLobby() {
        lobby?.stop()
        // Cleared so the next test cannot reach this test's activity through the static field.
        MainActivity.Instance = null
        LOBGameConfig.connectionURL = lobbyAddress
    }

    fun startLobby(change: JSONObject.() -> Unit = {}) {
        lobby?.stop()
        // The change runs on the stub's data before start, for example removing a key to test a
        // missing value.
        lobby = LobbyServerStub().also { it.data.change() }.start()
    }

    fun startApp(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val recorder = object : Sender {
            override fun send(payload: Payload) { rollbarItems.add(payload) }
            override fun addListener(listener: SenderListener) {}
            override fun getListeners() = listOf<SenderListener>()
            override fun close(wait: Boolean) {}
            override fun close() {}
        }
        // Copies the existing Rollbar config and replaces only its sender with the recorder.
        Rollbar.instance().configure(ConfigBuilder.withConfig(Rollbar.instance().config()).sender(recorder).build())
        return activity
    }

    /** Starts the lobby stand-in and the app, and waits until the lobby WebView is up. */
    fun startLobbyApp(): MainActivity {
        startLobby()
        val activity = startApp()
        waitFor("the lobby WebView") { activity.mainWebviewFragment?.wvPage != null }
        return activity
    }

    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            // Runs queued main-looper tasks each round, so work posted to the main thread can
            // finish while the test thread polls.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Gives up after 15 seconds of polling every 20 ms, naming what was awaited.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun dialogMessage(): String? = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** The object that the page calls, as the WebView holds it, once [page] has started. */
    fun bridge(activity: MainActivity, page: String = "http://localhost:18080/lobby/page"): MainWebviewFragment.WebMessageHandler {
        val webView = activity.mainWebviewFragment!!.wvPage!!
        // Starting [page] by hand sets which page the bridge sees as calling; BridgeTest expects
        // calls from other origins to be refused.
        shadowOf(webView).webViewClient.onPageStarted(webView, page, null)
        return shadowOf(webView).getJavascriptInterface(LobbyEnums.WebBridge.BRIDGE_NAME) as MainWebviewFragment.WebMessageHandler
    }
}
