/*
 * Forwards debug, warning and error messages with their tag to Android's Log.
 */
package com.ralvorix.WLION.util

import android.util.Log

object Logger {
    fun d(tag: String, message: String) = Log.d(tag, message)

    fun w(tag: String, message: String) = Log.w(tag, message)

    fun e(tag: String, message: String) = Log.e(tag, message)
}
