package com.ralvorix.WLION.webview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.opengl.GLES20
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.ralvorix.WLION.Config.LOBGameConfig
import com.ralvorix.WLION.Config.LobbyEnums
import com.ralvorix.WLION.MainActivity
import com.ralvorix.WLION.R
import com.ralvorix.WLION.server.LocalServer
import com.ralvorix.WLION.util.DeviceInfo
import com.ralvorix.WLION.util.HttpRequest
import com.ralvorix.WLION.util.Logger
import com.ralvorix.WLION.util.systems.PathUtil
import com.ralvorix.WLION.util.systems.PlayerPref

import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 * Use the [MainWebviewFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MainWebviewFragment : Fragment() {
    var mainView: View? = null
    var wvPage: WebView? = null
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var closeURLs = listOf<String>()
    var urlHome: String = ""
    var backURL = ""
    var isAllowSwipeRefresh = true
    /** Whether the page now shown may use the bridge; set when a page starts. */
    @Volatile var isTrustedPage = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        Logger.d("MainView", "On Create View with url " + urlHome)
        mainView = inflater.inflate(R.layout.fragment_main_webview, container, false)
        wvPage = mainView!!.findViewById<WebView>(R.id.wvMainPage)
        swipeRefreshLayout = mainView!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        try {
            swipeRefreshLayout?.setColorSchemeColors(ContextCompat.getColor(context!!, R.color.colorSwipeDown))
        } catch (ignore: Exception) {

        }
        swipeRefreshLayout?.setOnRefreshListener {
            wvPage?.reload()
        }
        wvPage?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                //check whether WebView is scrolled to top
                swipeRefreshLayout?.isEnabled = !(wvPage?.canScrollVertically(-1) ?: false || !isAllowSwipeRefresh)
            }
            false
        }

        wvPage?.loadUrl(urlHome)
        wvPage?.isFocusable = true
        wvPage?.setBackgroundColor(Color.TRANSPARENT)
        val webSetting = wvPage?.settings
        webSetting?.cacheMode = WebSettings.LOAD_DEFAULT
        webSetting?.setAppCacheEnabled(true)
        webSetting?.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSetting?.useWideViewPort = true
        webSetting?.setRenderPriority(WebSettings.RenderPriority.HIGH)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wvPage, true)
        }
        WebView.setWebContentsDebuggingEnabled(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wvPage?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            wvPage?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        webSetting?.loadWithOverviewMode = true
        webSetting?.builtInZoomControls = false
        webSetting?.setSupportZoom(true)
        webSetting?.javaScriptEnabled = true
        webSetting?.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        wvPage?.isVerticalScrollBarEnabled = false
        wvPage?.isHorizontalScrollBarEnabled = false
        wvPage?.webViewClient = P4FWebViewClient(swipeRefreshLayout!!, parentWv = this)
        val msgHandler = WebMessageHandler()
        wvPage?.addJavascriptInterface(msgHandler, LobbyEnums.WebBridge.BRIDGE_NAME)
        Logger.d("MainView", "Response HTTP Reponse send do login")
        return mainView
    }

    /** The pages that may use the bridge: those of the lobby's own origin and of the local game server. */
    fun IsTrustedURL(url: String?) = Origin(url)?.let { it in listOf(Origin(urlHome), Origin(LocalServer.instance.GetServerLink())) } ?: false

    private fun Origin(url: String?) = Uri.parse(url ?: "").takeIf { it.host != null }?.let { "${it.scheme}://${it.host}:${it.port}".toLowerCase() }

    fun onBackKeyPress() {
        Log.e("backkey", "can go back: ${wvPage?.canGoBack()}")
        if (wvPage != null && wvPage!!.canGoBack()) {
            if (backURL.isNotEmpty())
                wvPage!!.loadUrl(backURL)
            else
                wvPage!!.loadUrl(urlHome)
            wvPage!!.clearHistory()
        } else {
            System.exit(0)
        }
    }

    inner class P4FWebViewClient(swipeRefreshLayout: SwipeRefreshLayout, parentWv: MainWebviewFragment) : WebViewClient() {
        val mainWebviewFragment: MainWebviewFragment = parentWv
        val srl: SwipeRefreshLayout = swipeRefreshLayout
        override fun onPageFinished(view: WebView, url: String) {
            Logger.d("P4FWebViewClient", "On page finished loaded $url")
            srl.isRefreshing = false
            super.onPageFinished(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) =
                shouldOverrideUrlLoading(view, request?.url?.toString())

        /** Android before 7 calls only this form. */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (mainWebviewFragment.backURL.isNotEmpty() && url != null) {
                if (mainWebviewFragment.closeURLs.any { it.equals(url, true) }) {
                    view!!.loadUrl(mainWebviewFragment.backURL)
                    mainWebviewFragment.backURL = ""
                    return true
                }
            }
            return false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            mainWebviewFragment.isTrustedPage = mainWebviewFragment.IsTrustedURL(url)
            if ((mainWebviewFragment.backURL == url) or (mainWebviewFragment.urlHome == url)) {
                mainWebviewFragment.backURL = ""
                mainWebviewFragment.wvPage?.clearHistory()
            }
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            Logger.e("P4FWebViewClient", "onReceivedError: $error request: $request")
        }
    }


    inner class WebMessageHandler {

        var listRequest: MutableMap<Int, Any> = mutableMapOf()

        /** Runs [call] for a trusted page only; any other page gets a SecurityException. */
        private fun <T> Trusted(call: () -> T): T =
                if (isTrustedPage) call() else throw SecurityException("The bridge answers only the lobby and the local game server")

        /**
         * Save all preference values
         */
        @JavascriptInterface
        fun SavePref() = Trusted { PlayerPref.SavePref() }

        /**
         * Get an Int value with the specified key
         * @return the value with specified key if exist else returns the defaultValue param
         */
        @JavascriptInterface
        fun GetPrefInt(key: String, defaultValue: Int) = Trusted { PlayerPref.GetPrefInt(key, defaultValue) }

        /**
         * Get a Float value with the specified key
         * @return the value with specified key if exist else returns the defaultValue param
         */
        @JavascriptInterface
        fun GetPrefFloat(key: String, defaultValue: Float) = Trusted { PlayerPref.GetPrefFloat(key, defaultValue) }

        /**
         * Get a String value with the specified key
         * @return the string with specified key if exist else returns the defaultValue param
         */
        @JavascriptInterface
        fun GetPrefString(key: String, defaultValue: String) = Trusted { PlayerPref.GetPrefString(key, defaultValue) }

        /**
         * Get a Boolean value with the specified key
         * @return the value with specified key if exist else returns the defaultValue param
         */
        @JavascriptInterface
        fun GetPrefBoolean(key: String, defaultValue: Boolean) = Trusted { PlayerPref.GetPrefBoolean(key, defaultValue) }

        /**
         * Set an Int value to the storage with specified key
         * @param key: the key used for value
         * @param value: the Int value to be stored
         */
        @JavascriptInterface
        fun SetPrefInt(key: String, value: Int) = Trusted { PlayerPref.SetPrefInt(key, value) }

        /**
         * Set a Float value to the storage with specified key
         * @param key: the key used for value
         * @param value: the Float value to be stored
         */
        @JavascriptInterface
        fun SetPrefFoat(key: String, value: Float) = Trusted { PlayerPref.SetPrefFloat(key, value) }

        /**
         * Set a String value to the storage with specified key
         * @param key: the key used for value
         * @param value: the String value to be stored
         */
        @JavascriptInterface
        fun SetPrefString(key: String, value: String) = Trusted { PlayerPref.SetPrefString(key, value) }

        /**
         * Set a Boolean value to the storage with specified key
         * @param key: the key used for value
         * @param value: the Boolean value to be stored
         */
        @JavascriptInterface
        fun SetPrefBoolean(key: String, value: Boolean) = Trusted { PlayerPref.SetPrefBoolean(key, value) }

        /*Send Request to external API server
        * param url: URL will be sent
        * param method: GET or POST
        * param jsonHeaders: array of json header params , which will be parsed
        * {
        *    "key1": "value1",
               "key2": "value2",
        * }
        * param jsonBody: content will be sent to server when using POST method
        * param callback: function callback for server response
        * */

        @JavascriptInterface
        fun RequestToAPI(url: String, method: String, jsonHeaders: String, jsonBody: String, callback: String): Any {
            val newIndex = Trusted { if (listRequest.size == 0) 0 else listRequest.keys.last() + 1 }
            if (method == "POST") {
                listRequest[newIndex] = HttpRequest.PostRequest(url, jsonHeaders, jsonBody) { response ->
                    val stringToWeb = MakeFunctionCall(callback, HttpRequest.ParseResponseForJavaScript(response))
                    Logger.e("Webview Bridge", "Post Reponse HTTP $stringToWeb")
                    activity?.runOnUiThread {
                        try {
                            wvPage?.evaluateJavascript(stringToWeb, null)
                        } catch (ignored: Exception) {
                        }
                    }
                }
            } else {
                listRequest[newIndex] = HttpRequest.GetRequest(url, jsonHeaders) { response ->
                    val stringToWeb = MakeFunctionCall(callback, HttpRequest.ParseResponseForJavaScript(response))
                    Logger.e("Webview Bridge", "Get Reponse HTTP $stringToWeb")
                    activity?.runOnUiThread {
                        try {
                            wvPage?.evaluateJavascript(stringToWeb, null)
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }
            return listRequest.keys.last()
        }

        @JavascriptInterface
        fun CancelRequest(id: Int) {
            val myAsyncTask = listRequest[id] as AsyncTask<String, String, String>
            myAsyncTask.cancel(true)
        }

        @JavascriptInterface
        fun AllowSwipeRefresh(isAllow: Boolean) {
            isAllowSwipeRefresh = isAllow
            MainActivity.RunUIThread {
                swipeRefreshLayout?.isEnabled = isAllow && (!(wvPage?.canScrollVertically(-1) ?: true))
            }
        }

        /**
         * Load the game URL and remember the URL to return to
         */
        @JavascriptInterface
        fun PlayGame(url: String, back: String) {
            Logger.d("PlayGame", "$url\n$back")
            backURL = back
            MainActivity.RunUIThread {
                wvPage?.loadUrl(url)
            }
        }

        @JavascriptInterface
        fun PlayUnityGame(gameData: String, gameSettings: String, callback: String) {
            Logger.e("WebviewBridge", "unity LoadGame Info: $gameData\n$gameSettings")
        }

        @JavascriptInterface
        fun PerSistenDataPath(): String {
            return PathUtil.persistentDataPath
        }

        @JavascriptInterface
        fun GetDeviceInfo(): String {
            val json = Trusted { JSONObject() }
            json.put("DeviceModel", Build.MODEL)
            json.put("OperatingSystem", DeviceInfo.GetOperatingSystem())

            val mapGraphicInfo = DeviceInfo.GetGraphicInformation()

            json.put("GraphicsDeviceName", mapGraphicInfo[GLES20.GL_RENDERER])
            json.put("GraphicsDeviceType", mapGraphicInfo[GLES20.GL_VERSION])
            json.put("GraphicsDeviceVendor", mapGraphicInfo[GLES20.GL_VENDOR])
            val version = mapGraphicInfo[GLES20.GL_VERSION]!!
            val shaderlevel = when {
                version.contains("4.1") -> 46
                version.contains("3.1") -> 45
                version.contains("4.0") -> 40
                version.contains("3.0") -> 35
                version.contains("2.5") -> 25
                version.contains("2.0") -> 20
                else -> 50
            };
            json.put("GraphicsShaderLevel", shaderlevel)

            json.put("ProcessorType", DeviceInfo.GetProcessorType())
            json.put("ProcessorCount", DeviceInfo.GetProcessorCount())
            json.put("SystemMemorySize", DeviceInfo.GetSystemMemorySize())
            json.put("DeviceName", DeviceInfo.GetDeviceName())
            json.put("DeviceID", DeviceInfo.GetDeviceID(mainView!!.context))
            json.put("MACAdress", DeviceInfo.GetMACAddress())
            return json.toString()
        }

        @JavascriptInterface
        fun GetAppVersion(): String {
            return LOBGameConfig.version
        }

        @JavascriptInterface
        fun SendEmail(email: String) {
            val intent = Intent(Intent.ACTION_SENDTO,
                    Uri.parse(email))
            try {
                startActivity(Intent.createChooser(intent, "Send mail..."))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(activity!!, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            }
        }

        fun MakeFunctionCall(callback: String, string: String) = "${LobbyEnums.WebBridge.WEB_FUNCTION_CALLBACK}('$callback','$string')"

        @JavascriptInterface
        fun CloseApp() {
            System.exit(0)
        }

        @JavascriptInterface
        fun GetPlatform() = "Android"


    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param lobbyURL url of the lobby webview
         *
         * @return A new instance of fragment MainWebviewFragment.
         */
        @JvmStatic
        fun newInstance(lobbyURL: String, closeList: List<String>) = MainWebviewFragment().apply {
            this.urlHome = lobbyURL
            this.closeURLs = closeList
            Logger.d("P4FWebViewClient", "Create new instant with url $urlHome")
        }


    }
}
