package com.ralvorix.WLION.util.systems

import android.content.Context

class PathUtil {
    var context: Context? = null

    /**
     * Must run before PlayerPref.Initialize, which builds its file path from persistantDataPath.
     */
    fun Initialize(contextAct: Context) {
        context = contextAct
        // Kept in the companion so callers can read the path without going through instance.
        persistantDataPath = context!!.getExternalFilesDir("").toString()
    }

    private object Holder {
        val INSTANCE =
            PathUtil()
    }

    companion object {
        val instance: PathUtil by lazy { Holder.INSTANCE }
        var persistantDataPath: String = ""
    }

    init {
        println("This ($this) is a singleton")
    }
}
