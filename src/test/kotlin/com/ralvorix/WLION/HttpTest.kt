/*
 * Tests HTTP calls against an in-process HttpServer on a free port. RequestToAPI returns 0, 1 and
 * 2 for three calls in a row, then calls the page's callback through the JavaScript bridge with a
 * JSON reply whose Data is URL-encoded. GET sends the JSON headers, and POST also sends the JSON
 * fields form-encoded. A reply that arrives after the activity is destroyed is logged but reaches
 * no Rollbar report. CancelRequest cancels the stored task. HttpRequest_WLION's own GET and POST
 * send the headers and pass the JSON body on unchanged.
 */
package com.ralvorix.WLION

import android.os.AsyncTask

import com.ralvorix.WLION.Config.LobbyEnums
import com.ralvorix.WLION.util.HttpRequest_WLION
import com.sun.net.httpserver.Headers
import com.rollbar.api.payload.Payload
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class HttpTest : AppTest() {
    private lateinit var server: HttpServer
    /**
     * Written by the server thread and read by the test only after it has waited for the reply.
     */
    private var lastBody = ""
    private var lastHeaders = Headers()
    /**
     * Holds /slow open until the test counts it down, so that reply can arrive after the activity
     * is gone.
     */
    private val release = CountDownLatch(1)
    private val url get() = "http://localhost:${server.address.port}/api"

    /** A local API server that keeps the last request and answers a fixed text; /slow answers once released. */
    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port; url reads it back from the server address.
        server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/api") { exchange ->
            lastHeaders = exchange.requestHeaders
            lastBody = exchange.requestBody.readBytes().decodeToString()
            // The quote and braces make URL encoding visible in the callback's Data.
            val answer = "it's {ok}".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.createContext("/slow") { exchange -> release.await(); exchange.sendResponseHeaders(200, -1); exchange.close() }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun requestToApiAnswersThePageThroughItsCallback() {
        val activity = startLobbyApp()
        val page = shadowOf(activity.mainWebviewFragment!!.wvPage)

        assertEquals(0, bridge(activity).RequestToAPI(url, "GET", "{\"X-Lobby-Token\":\"t0\"}", "{}", "onGet"))
        val reply = awaitCallback(page::getLastEvaluatedJavascript, "onGet")
        assertTrue(reply.getBoolean("Status"))
        assertEquals("t0", lastHeaders.getFirst("X-Lobby-Token"))
        // URL-encoded form of the server's text: the quote becomes %27, the braces %7B and %7D,
        // the space +.
        assertEquals("it%27s+%7Bok%7D", reply.getString("Data"))
        assertEquals("200", JSONObject(URLDecoder.decode(reply.getString("ResponseHeader"), "UTF-8")).getString("status"))

        // POST takes an object of fields; the server must receive them form-encoded, with the
        // space as + and & as %26.
        assertEquals(1, bridge(activity).RequestToAPI(url, "POST", "{\"X-Lobby-Token\":\"t1\"}", "{\"a\":1,\"b\":\"x y&z\"}", "onPost"))
        assertTrue(awaitCallback(page::getLastEvaluatedJavascript, "onPost").getBoolean("Status"))
        assertEquals("a=1&b=x+y%26z", lastBody)
        assertEquals("t1", lastHeaders.getFirst("X-Lobby-Token"))

        // Takes a free port and closes it at once, leaving an address where nothing listens.
        val closed = "http://localhost:${ServerSocket(0).use { it.localPort }}/"
        assertEquals(2, bridge(activity).RequestToAPI(closed, "GET", "{}", "{}", "onFail"))
        assertFalse(awaitCallback(page::getLastEvaluatedJavascript, "onFail").getBoolean("Status"))
    }

    @Test
    fun replyAfterTheAppClosedIsDropped() {
        val activity = startLobbyApp()
        bridge(activity).RequestToAPI(url.replace("/api", "/slow"), "GET", "{}", "{}", "onSlow")
        // Destroys the activity while /slow is still blocked, then releases it so the reply comes
        // afterwards.
        controller.pause().stop().destroy()
        release.countDown()

        waitFor("the reply") { ShadowLog.getLogsForTag("Webview Bridge").any { it.msg.contains("onSlow") } }
        // Gives any late error report time to reach Rollbar before asserting that none did.
        Thread.sleep(300)
        assertEquals(listOf<Payload>(), rollbarItems)
    }

    @Test
    fun cancelRequestCancelsThatTask() {
        val activity = startLobbyApp()
        val bridge = bridge(activity)
        val id = bridge.RequestToAPI(url, "GET", "{}", "{}", "onGet") as Int

        bridge.CancelRequest(id)
        // listRequest keeps each task under the id RequestToAPI returned.
        assertTrue((bridge.listRequest[id] as AsyncTask<*, *, *>).isCancelled)
    }

    @Test
    fun jsonHeaderRequestsSendTheHeadersAndTheJsonBody() {
        var reply: String? = null
        HttpRequest_WLION.GetRequest(url, "{\"X-Lobby-Token\":\"t1\"}") { reply = HttpRequest_WLION.ParseResponseForJavaScript(it) }
        waitFor("the GET reply") { reply != null }
        assertEquals("t1", lastHeaders.getFirst("X-Lobby-Token"))
        assertTrue(JSONObject(reply!!).getBoolean("Status"))

        reply = null
        HttpRequest_WLION.PostRequest(url, "{\"X-Lobby-Token\":\"t2\"}", "{\"a\":1}") { reply = HttpRequest_WLION.ParseResponseForJavaScript(it) }
        waitFor("the POST reply") { reply != null }
        assertEquals("t2", lastHeaders.getFirst("X-Lobby-Token"))
        // Unlike RequestToAPI, PostRequest sends the JSON text itself as the body.
        assertEquals("{\"a\":1}", lastBody)
        assertEquals("it%27s+%7Bok%7D", JSONObject(reply!!).getString("Data"))

        val closed = "http://localhost:${ServerSocket(0).use { it.localPort }}/"
        reply = null
        HttpRequest_WLION.GetRequest(closed, "{}") { reply = HttpRequest_WLION.ParseResponseForJavaScript(it) }
        waitFor("the failed GET") { reply != null }
        assertFalse(JSONObject(reply!!).getBoolean("Status"))
        reply = null
        HttpRequest_WLION.PostRequest(closed, "{}", "{}") { reply = HttpRequest_WLION.ParseResponseForJavaScript(it) }
        waitFor("the failed POST") { reply != null }
        assertFalse(JSONObject(reply!!).getBoolean("Status"))
    }

    /** Waits for `<WEB_FUNCTION_CALLBACK>('<callback>','<json>')` and gives the json. */
    private fun awaitCallback(lastScript: () -> String?, callback: String): JSONObject {
        // Matching this prefix skips scripts for other callbacks that may still be the last one
        // evaluated.
        val start = "${LobbyEnums.WebBridge.WEB_FUNCTION_CALLBACK}('$callback','"
        waitFor("the $callback call") { lastScript()?.startsWith(start) == true }
        return JSONObject(lastScript()!!.removePrefix(start).removeSuffix("')"))
    }
}
