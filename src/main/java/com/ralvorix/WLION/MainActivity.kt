/*
 * Boots the game's single activity: it sets up storage, preferences and a local server, then asks
 * the lobby server for the current lobby address and shows it in a web view fragment. StartGame
 * starts a background coroutine that checks the network, sends the request, and either mounts
 * MainWebviewFragment on the UI thread or, after a delay, shows a Retry dialog that calls
 * StartGame again. The companion's static helpers reach the activity through Instance, which
 * onCreate sets, so until then they do nothing. Updates are installed through a PackageInstaller
 * session whose status comes back to this activity in onNewIntent.
 */
package com.ralvorix.WLION

import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import com.ralvorix.WLION.Config.LOBGameConfig
import com.ralvorix.WLION.Config.LobbyEnums
import com.ralvorix.WLION.MainLobby.CrashHandler
import com.ralvorix.WLION.MainLobby.VersionChecker
import com.ralvorix.WLION.server.LocalServer
import com.ralvorix.WLION.util.HttpRequest
import com.ralvorix.WLION.util.Logger
import com.ralvorix.WLION.util.systems.PathUtil
import com.ralvorix.WLION.util.systems.PlayerPref
import com.ralvorix.WLION.webview.MainWebviewFragment

import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    var crashHandler: CrashHandler? = null
    var mainWebviewFragment: MainWebviewFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        // These three helpers are set up before super.onCreate and before the layout exists.
        PathUtil.instance.Initialize(this)
        PlayerPref.Initialize(this)
        LocalServer.instance.Initialize(this)

        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK

        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        // Fullscreen is applied only when starting in landscape; later rotations are handled in
        // onConfigurationChanged.
        if (resources != null && resources!!.configuration != null)
            if (resources!!.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }

        setContentView(R.layout.activity_main)

        crashHandler = CrashHandler(this)

        val versionTextView = findViewById<TextView>(R.id.versionText)
        if (versionTextView != null) {
            versionTextView.text = LOBGameConfig.version
        }

        // From here on the companion helpers (HasNetwork, ShowDialogConfirm, RunUIThread,
        // InstallNewVersion) can reach this activity.
        Instance = this

        VersionChecker.Instance.CheckUpdate()

        StartGame()
    }


    /**
     * Receives the status intent that InstallNewVersion's PendingIntent sends back; statuses other
     * than pending user action are ignored.
     */
    override fun onNewIntent(intent: Intent) {
        val extras = intent.extras
        if (PACKAGE_INSTALLED_ACTION == intent.action) {
            val status = extras!!.getInt(PackageInstaller.EXTRA_STATUS)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The user has to confirm the install.
                val confirmIntent = extras.get(Intent.EXTRA_INTENT) as? Intent ?: return
                // Stops if the confirmation intent has no handler or would open a screen in this
                // same package.
                val target = confirmIntent.resolveActivity(packageManager) ?: return
                if (target.packageName == packageName) return
                // Clears the four URI grant flags so launching the confirmation screen does not
                // pass on URI read or write access.
                confirmIntent.flags = confirmIntent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
                startActivity(confirmIntent)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Orientations other than landscape and portrait leave the fullscreen flag as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this@MainActivity.window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this@MainActivity.window.apply {
                clearFlags((WindowManager.LayoutParams.FLAG_FULLSCREEN))
            }
        }
    }

    /**
     * Back presses go only to the lobby fragment; super is not called, so before the lobby loads,
     * back does nothing.
     */
    override fun onBackPressed() {
        if (this.mainWebviewFragment != null) {
            this.mainWebviewFragment?.onBackKeyPress()
        }
    }

    /**
     * The coroutine keeps the network request off the main thread; each retry path calls this
     * again, starting a new attempt.
     */
    fun StartGame() {
        GlobalScope.launch {
            FeedNewestURLAndLaunch()
        }
    }

    suspend fun FeedNewestURLAndLaunch() {
        if (HasNetwork()) {
            // No separator is added, so connectionURL has to end with one for the path to join
            // correctly.
            HttpRequest.GetRequest("${LOBGameConfig.connectionURL}lobby/?isMobile=true", "{}") { response ->
                if (response.isSuccessful) {
                    val httpResult = response.body()?.string() ?: ""
                    try {
                        val `object` = JSONObject(httpResult)

                        // A missing or JSON-null lobby URL falls to the [01] retry branch below.
                        if (`object`.has(LobbyEnums.ServerParam.LOBBY_URL) && `object`.isNull(LobbyEnums.ServerParam.LOBBY_URL) == false) {
                            val lobbyURL = `object`[LobbyEnums.ServerParam.LOBBY_URL].toString()
                            var listStringCloseUrl = ArrayList<String>()

                            if (`object`.has(LobbyEnums.ServerParam.LOBBY_CLOSE_URLS)) {
                                val jsonArr = `object`.getJSONArray(LobbyEnums.ServerParam.LOBBY_CLOSE_URLS)
                                // The range 1..length with index i-1 reads entries 0 to length-1;
                                // an empty array gives range 1..0, which runs no times, leaving
                                // the list empty.
                                for (i in 1..jsonArr.length()) {
                                    listStringCloseUrl.add(jsonArr[i - 1].toString())
                                }
                            } else
                                listStringCloseUrl.add("http://www.lobby.example/")


                            // Fragment work has to happen on the UI thread; an exception in this
                            // block is caught here and does not reach the [02] path.
                            runOnUiThread {
                                try {

                                    val lobbyView = MainWebviewFragment.newInstance(lobbyURL, listStringCloseUrl.toList())
                                    launchLobbyWebview(lobbyView, R.id.mainLayout, "mainView")

                                    // The start-up content is hidden only once the web view has
                                    // been added.
                                    val contentUILayout = findViewById<RelativeLayout>(R.id.contentUI)
                                    if (contentUILayout != null) {
                                        contentUILayout.visibility = View.GONE
                                    }
                                } catch (e: Exception) {

                                }
                            }

                        } else {
                            // Non-daemon timer that fires once after DELAY_CALL_REQUEST, shows the
                            // error dialog, then cancels itself so its thread can end.
                            val timer = Timer("Rerequest get URL", false)
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    ShowDialogConfirm("Error", "[01] Error Request", "Retry", ::StartGame)
                                    timer.cancel()
                                }
                            }, LobbyEnums.DELAY_CALL_REQUEST)
                        }

                    } catch (ex: Exception) {
                        // Reached when the body is not valid JSON or a lookup throws, for example
                        // when the close-URL field is not an array.
                        val timer = Timer("Rerequest get URL", false)
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                ShowDialogConfirm("Error", "[02] Error Request", "Retry", ::StartGame)
                                timer.cancel()
                            }
                        }, LobbyEnums.DELAY_CALL_REQUEST)
                    }

                } else {
                    // Non-successful HTTP status; same delayed Retry dialog, with code [03].
                    val timer = Timer("Rerequest get URL", false)
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            ShowDialogConfirm("Error", "[03] Can't connect to Server", "Retry", ::StartGame)
                            timer.cancel()
                        }
                    }, LobbyEnums.DELAY_CALL_REQUEST)
                }
            }
        } else {
            // With no network the dialog appears at once, with no delay.
            ShowDialogConfirm("No Internet Connection", "Please check network connection", "Retry", ::StartGame)
        }
    }

    override fun onSaveInstanceState(savedState: Bundle) {
        // Stores a fixed key and value in the bundle before the superclass saves its own state.
        savedState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")

        super.onSaveInstanceState(savedState)
    }

    /**
     * Takes any Fragment, but the cast below throws ClassCastException for anything other than
     * MainWebviewFragment.
     */
    fun launchLobbyWebview(fView: Fragment, layoutID: Int, key: String,
                           x: Int = 0, y: Int = 0, w: Int = MATCH_PARENT, h: Int = MATCH_PARENT) {
        Logger.d("Main Activity", "Start launching lobby webview")

        mainWebviewFragment = fView as MainWebviewFragment
        // Create and begin the transaction
        val mFragmentTransaction = this.supportFragmentManager.beginTransaction()
        // Add the fragment to the container
        mFragmentTransaction.add(layoutID, fView, key)
                .commitAllowingStateLoss()
    }

    override fun onStop() {
        super.onStop()
        // Preferences are written whenever the activity leaves the foreground.
        PlayerPref.SavePref()
    }

    companion object {

        /**
         * Static handle to the current activity, set in onCreate and used by every helper below.
         */
        var Instance: MainActivity? = null

        /**
         * Returns false when no activity is registered, and also when the active network is
         * missing or not connected.
         */
        fun HasNetwork(): Boolean {
            if (MainActivity.Instance != null) {
                val manager = MainActivity.Instance?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                val activeNetwork = manager.activeNetworkInfo

                return activeNetwork != null && activeNetwork.isConnected
            }
            return false
        }

        /**
         * The dialog cannot be cancelled, so its button is the only way out; with a null callback
         * it just closes.
         */
        fun ShowDialogConfirm(title: String, msg: String, confirmMsg: String, callback: (() -> Unit)? = null) {
            if (MainActivity.Instance != null)
                MainActivity.Instance?.runOnUiThread(Runnable {
                    try {
                        val context = Instance!!
                        val builder = AlertDialog.Builder(context)
                        builder.setMessage(msg)
                                .setCancelable(false)
                                .setPositiveButton(confirmMsg, DialogInterface.OnClickListener { dialog, id ->
                                    callback?.invoke()
                                })
                        val alert = builder.create()
                        alert.setTitle(title)
                        alert.show()
                    } catch (e: Exception) {

                    }
                })
        }

        /**
         * Action name shared by the install status PendingIntent and the check in onNewIntent.
         */
        val PACKAGE_INSTALLED_ACTION = "com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED"

        /**
         * Installs the given APK file.
         */
        fun InstallNewVersion(apkFile: File) {
            // From API 24 the install goes through a PackageInstaller session; on older versions
            // it falls back to an ACTION_VIEW intent on the file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                var session: PackageInstaller.Session? = null

                try {
                    val packageInstaller = Instance!!.packageManager.packageInstaller
                    val params = PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    val sessionId = packageInstaller.createSession(params)
                    session = packageInstaller.openSession(sessionId)

                    // The APK bytes must be fully written into the session before commit.
                    addApkToInstallSession(Uri.fromFile(apkFile), session)

                    // Create an install status receiver.
                    val context = Instance!!
                    val intent = Intent(context, Instance!!.javaClass)
                    intent.action = PACKAGE_INSTALLED_ACTION
                    // The result is delivered back to this activity class with
                    // PACKAGE_INSTALLED_ACTION, where onNewIntent handles it.
                    val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
                    val statusReceiver = pendingIntent.intentSender

                    // Commit the session (this actually installs it.)
                    session.commit(statusReceiver)
                    session.close()
                } catch (e: IOException) {
                    // On failure the session is abandoned, so no partial install stays open, and
                    // the error is rethrown; an IOException is wrapped in a RuntimeException.
                    session?.abandon()
                    throw RuntimeException("Couldn't install package", e)
                } catch (e: RuntimeException) {
                    session?.abandon()
                    throw e
                }

            } else {
                val uriPath = Uri.fromFile(apkFile)
                val installIntent = Intent(Intent.ACTION_VIEW)
                installIntent.setDataAndType(uriPath, "application/vnd.android.package-archive")
                installIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                if (MainActivity.Instance != null)
                    MainActivity.Instance?.startActivity(installIntent)
            }
        }

        /**
         * Copies the APK into the install session.
         */
        @Throws(IOException::class)
        private fun addApkToInstallSession(assetName: Uri, session: PackageInstaller.Session) {
            // Length -1 tells the session the size is unknown; both streams are closed by use,
            // even on error.
            session.openWrite("package", 0, -1).use { packageInSession ->
                Instance!!.contentResolver.openInputStream(assetName)!!.use { is_ ->

                    val buffer = ByteArray(16384)
                    // Copies in 16 KB chunks until read returns -1; a 40000-byte file takes writes
                    // of 16384, 16384 and 7232 bytes.
                    do {
                        val n = is_.read(buffer)
                        if (n < 0)
                            break
                        packageInSession.write(buffer, 0, n)
                    } while (true)
                }
            }
        }

        /**
         * Posts the callback to the UI thread, where any exception it throws is caught and
         * discarded; with no activity registered nothing runs.
         */
        fun RunUIThread(callback: (() -> Unit)?) {
            if (MainActivity.Instance != null) {
                MainActivity.Instance?.runOnUiThread(Runnable {
                    try {
                        callback?.invoke()
                    } catch (e: Exception) {

                    }
                })
            }
        }
    }

}
