/*
 * Installs a process-wide uncaught-exception handler that reports each crash to Rollbar, then
 * hands it to the handler that was installed before.
 */
package com.ralvorix.WLION.MainLobby

import android.content.Context

import com.ralvorix.WLION.Config.LOBGameConfig
import com.rollbar.android.Rollbar

class CrashHandler(val context: Context) {
    val rollbar: Rollbar
    val defaultUEH: Thread.UncaughtExceptionHandler

    init {
        rollbar = Rollbar.init(context, LOBGameConfig.rollbar_Access_Token, "Android")
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                rollbar.error(e)
            } catch (e1: Exception) {

            }
            // Passing the crash on keeps the platform's usual crash handling, and catching
            // reporting exceptions ensures this call still happens.
            defaultUEH.uncaughtException(t, e)
        }
    }
}
