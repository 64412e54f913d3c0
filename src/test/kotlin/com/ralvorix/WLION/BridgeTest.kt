/*
 * Exercises the page bridge against a running lobby. Preferences set through it survive a reload
 * only after SavePref or once the activity stops, and missing keys give their defaults. Only pages
 * from the lobby or the local server may call it. It must also report device and app info, and it
 * opens an email chooser, or shows a toast when no email client exists.
 */
package com.ralvorix.WLION

import android.content.Intent
import android.provider.Settings

import com.ralvorix.WLION.Config.LOBGameConfig
import com.ralvorix.WLION.server.LocalServer
import com.ralvorix.WLION.util.systems.PlayerPref

import java.math.BigInteger
import java.security.MessageDigest

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BridgeTest : AppTest() {
    @Test
    fun savedPreferencesAreReadBackOnTheNextStart() {
        val activity = startLobbyApp()
        val bridge = bridge(activity)
        bridge.SetPrefInt("coins", 120)
        bridge.SetPrefFoat("volume", 0.75f)
        bridge.SetPrefString("name", "lion")
        bridge.SetPrefBoolean("sound", true)
        bridge.SavePref()
        // Set after SavePref, so it must be lost when the preferences are read again.
        bridge.SetPrefInt("unsaved", 1)

        // Reloads the preferences from the file, as the next start would.
        PlayerPref.Initialize(activity)

        assertEquals(120, bridge.GetPrefInt("coins", 0))
        assertEquals(0.75f, bridge.GetPrefFloat("volume", 0f))
        assertEquals("lion", bridge.GetPrefString("name", ""))
        assertEquals(true, bridge.GetPrefBoolean("sound", false))
        // The default 5 comes back, which shows the unsaved key was dropped on reload.
        assertEquals(5, bridge.GetPrefInt("unsaved", 5))
    }

    @Test
    fun preferencesAreSavedWhenTheAppStops() {
        val activity = startLobbyApp()
        bridge(activity).SetPrefString("level", "7")
        // Pausing and stopping the activity must save without an explicit SavePref.
        controller.pause().stop()

        PlayerPref.Initialize(activity)
        assertEquals("7", PlayerPref.GetPrefString("level"))
    }

    @Test
    fun missingPreferencesGiveTheirDefaultAndFloatsAreKeptAsText() {
        val activity = startLobbyApp()
        val bridge = bridge(activity)

        assertEquals(2.5f, bridge.GetPrefFloat("missing", 2.5f))
        // Returns 2.5 rather than this call's own default 0, so the default given by the earlier
        // call is expected to stick to the key.
        assertEquals(2.5f, bridge.GetPrefFloat("missing", 0f))
        assertEquals("fallback", bridge.GetPrefString("missingText", "fallback"))
        bridge.SetPrefFoat("speed", 1.25f)
        assertEquals("1.25", PlayerPref.GetPrefString("speed"))
    }

    @Test
    fun onlyTheLobbyAndTheLocalGameServerMayUseTheBridge() {
        val activity = startLobbyApp()
        // An outside origin: each of the three calls below must throw SecurityException.
        val game = bridge(activity, "http://games.example/play")

        assertThrows(SecurityException::class.java) { game.SetPrefString("name", "other") }
        assertThrows(SecurityException::class.java) { game.GetDeviceInfo() }
        assertThrows(SecurityException::class.java) { game.RequestToAPI("http://localhost:18080/lobby/", "GET", "{}", "{}", "onGet") }
        // A page served by the local server is let through; the key was never set there, so the
        // default comes back.
        assertEquals("lion", bridge(activity, "${LocalServer.instance.GetServerLink()}/index.html").GetPrefString("name", "lion"))
    }

    @Test
    fun deviceInfoAndAppInfo() {
        val activity = startLobbyApp()
        // Fixes ANDROID_ID so the expected DeviceID can be computed as the MD5 of that ID in 32
        // lowercase hex digits.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val bridge = bridge(activity)

        val info = JSONObject(bridge.GetDeviceInfo())
        assertEquals("WLION stand-in", info.getString("GraphicsDeviceVendor"))
        assertEquals("WLION stand-in renderer", info.getString("GraphicsDeviceName"))
        assertEquals(35, info.getInt("GraphicsShaderLevel"))
        // padStart puts back leading zeros that BigInteger.toString(16) drops, matching
        // fixed-width hex.
        val md5 = BigInteger(1, MessageDigest.getInstance("MD5").digest("a1b2c3d4".toByteArray())).toString(16).padStart(32, '0')
        assertEquals(md5, info.getString("DeviceID"))
        assertEquals(Runtime.getRuntime().availableProcessors(), info.getInt("ProcessorCount"))
        // Only the length is checked: six two-digit hex pairs and five separators make 17
        // characters.
        assertEquals(17, info.getString("MACAdress").length)
        assertEquals(LOBGameConfig.version, bridge.GetAppVersion())
        assertEquals("Android", bridge.GetPlatform())
        assertEquals(activity.getExternalFilesDir("").toString(), bridge.PerSistenDataPath())
    }

    @Test
    fun sendEmailOpensAChooserOrSaysThereIsNoEmailClient() {
        val activity = startLobbyApp()

        bridge(activity).SendEmail("mailto:support@lobby.example")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@lobby.example", mail.dataString)

        // With activity checking on, nothing resolves the intent, so SendEmail is expected to show
        // the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        bridge(activity).SendEmail("mailto:support@lobby.example")
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast())
    }
}
