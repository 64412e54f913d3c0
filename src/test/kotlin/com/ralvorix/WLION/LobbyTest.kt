/*
 * Covers what the app does with the lobby reply. It loads the lobby URL and keeps the close URL
 * list, or a default when the list is missing, and it hides the start content. It offers an update
 * when a newer version is announced; accepting downloads the APK and commits an install session. A
 * pending-user-action status starts the confirm intent only when it targets another package.
 */
package com.ralvorix.WLION

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.support.v7.app.AlertDialog
import android.view.View

import com.ralvorix.WLION.util.systems.PathUtil

import java.io.File

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class LobbyTest : AppTest() {
    @Test
    fun lobbyUrlAndCloseListFromTheServerOpenInTheWebView() {
        val activity = startLobbyApp()

        val fragment = activity.mainWebviewFragment!!
        assertEquals("http://localhost:18080/lobby/home", shadowOf(fragment.wvPage).lastLoadedUrl)
        assertEquals(listOf("http://localhost:18080/lobby/close", "http://localhost:18080/lobby/exit"), fragment.closeURLs)
        // The start content must be gone once the lobby WebView is up.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.contentUI)!!.visibility)
    }

    @Test
    fun replyWithoutCloseListUsesTheDefaultOne() {
        startLobby { remove("closeURLs") }
        val activity = startApp()

        waitFor("the lobby WebView") { activity.mainWebviewFragment?.wvPage != null }
        assertEquals(listOf("http://www.lobby.example/"), activity.mainWebviewFragment!!.closeURLs)
    }

    @Test
    fun newerVersionOnTheServerIsDownloadedAndInstalled() {
        // Announces 1.2.0, newer than LOBGameConfig.version 1.0.0.
        startLobby { put("newestVersion", "1.2.0") }
        val activity = startApp()

        waitFor("the update dialog") { dialogMessage() == "Please click confirm to update!" }
        assertEquals("New update available", shadowOf(dialog()).title)
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val installer = activity.packageManager.packageInstaller
        // Only a committed session has a status receiver to report to.
        waitFor("the committed install session") {
            // Polls until a session exists and marking it successful no longer throws, that is,
            // until the app has committed it.
            installer.allSessions.isNotEmpty() && runCatching { shadowOf(installer).setSessionSucceeds(installer.allSessions[0].sessionId) }.isSuccess
        }
        // The saved file must match the stub's update.apk byte for byte.
        val apk = File(PathUtil.persistentDataPath, "DownloadApk/ralvorix_1.2.0.apk")
        assertArrayEquals(File("stubs/update.apk").readBytes(), apk.readBytes())
        // The succeeded session delivers its status as a started activity intent with
        // PACKAGE_INSTALLED_ACTION.
        val status = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity.PACKAGE_INSTALLED_ACTION, status.action)
    }

    @Test
    fun sameVersionOnTheServerShowsNoUpdate() {
        startLobbyApp()

        // Waits for the log line, since no dialog is expected to appear that could be waited on.
        waitFor("the update check") { ShadowLog.getLogsForTag("Update").any { it.msg == "Don't have new version" } }
        assertNull(dialog())
    }

    @Test
    fun installWaitingForTheUserStartsTheConfirmIntentOfAnotherPackage() {
        val activity = startLobbyApp()
        val installerActivity = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        // Registers the installer activity so that its intent resolves in the package manager.
        shadowOf(activity.packageManager).addActivityIfNotPresent(installerActivity)

        // A confirm intent aimed at MainActivity itself must start nothing.
        controller.newIntent(installStatus(Intent().setComponent(ComponentName(activity, MainActivity::class.java))))
        assertNull(shadowOf(activity).nextStartedActivity)

        controller.newIntent(installStatus(Intent().setComponent(installerActivity)))
        assertEquals(installerActivity, shadowOf(activity).nextStartedActivity.component)
    }

    private fun installStatus(confirm: Intent) = Intent(MainActivity.PACKAGE_INSTALLED_ACTION)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm)
}
