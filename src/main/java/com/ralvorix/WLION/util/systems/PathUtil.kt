/*
 * Holds the app's external files directory path in a shared companion field, which Initialize
 * fills through the lazily created single instance.
 */
package com.ralvorix.WLION.util.systems

import android.content.Context

class PathUtil {
    var context: Context? = null

    /**
     * Must run before PlayerPref.Initialize, which builds its file path from persistentDataPath.
     */
    fun Initialize(contextAct: Context) {
        context = contextAct
        // The path goes into the companion field, so readers such as PlayerPref use
        // PathUtil.persistentDataPath directly; it stays an empty string until this runs.
        persistentDataPath = context!!.getExternalFilesDir("").toString()
    }

    private object Holder {
        val INSTANCE =
            PathUtil()
    }

    companion object {
        val instance: PathUtil by lazy { Holder.INSTANCE }
        var persistentDataPath: String = ""
    }

    init {
        println("This ($this) is a singleton")
    }
}
