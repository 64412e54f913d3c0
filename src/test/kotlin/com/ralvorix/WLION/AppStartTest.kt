/*
 * Checks startup. The version label must show the configured version, and the preference file must
 * be written encrypted yet decrypt to a JSON object. An uncaught exception on a thread must be
 * reported to Rollbar and then handed to the handler that was installed before the app started.
 */
package com.ralvorix.WLION

import android.widget.TextView

import com.ralvorix.WLION.Config.LOBGameConfig
import com.ralvorix.WLION.util.systems.EncryptUtility

import java.io.File

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTest() {
    @Test
    fun startShowsVersionAndSetsUpEncryptedPrefs() {
        val activity = startLobbyApp()

        assertEquals(LOBGameConfig.version, activity.findViewById<TextView>(R.id.versionText)!!.text.toString())
        val prefFile = File(activity.getExternalFilesDir(""), "SharedPref/PrefData.dat")
        val stored = prefFile.readText()
        // Any JSON object text holds a brace, so its absence shows the file is not stored as plain
        // JSON.
        assertFalse(stored.contains("{"))
        JSONObject(EncryptUtility.Decrypt(stored))
    }

    @Test
    fun uncaughtExceptionGoesToRollbarAndThenToThePreviousHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        // Installed before the app starts, so the app is expected to pass exceptions on to this
        // recorder.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        try {
            startLobbyApp()
            val thread = Thread { throw IllegalStateException("crash for the handler") }
            thread.start()
            thread.join()

            waitFor("the Rollbar item") { rollbarItems.isNotEmpty() }
            assertTrue(rollbarItems[0].data.body.toString().contains("crash for the handler"))
            assertEquals("crash for the handler", handedOn.single().message)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
