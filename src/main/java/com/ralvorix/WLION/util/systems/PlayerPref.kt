/*
 * Keeps player preferences in memory as one JSONObject, loaded by Initialize from a file under
 * PathUtil's directory and written back only by SavePref. Initialize must run before any getter,
 * setter or SavePref, since each dereferences PrefData or PrefFile with !!. Getters store the
 * default for a missing key, so that key reaches the file at the next SavePref. Setters change
 * memory only.
 */
package com.ralvorix.WLION.util.systems

import android.content.Context

import com.ralvorix.WLION.util.Logger

import java.io.File

import org.json.JSONObject

class PlayerPref {
    companion object {
        private var context: Context? = null

        fun Initialize(contextAct: Context) {
            context = contextAct
            // Reads PathUtil.persistentDataPath, so PathUtil.Initialize has to have run first.
            PrefFile = File(PathUtil.persistentDataPath, "SharedPref")
            Logger.d("Player Pref", "PlayerPref folder $PrefFile")
            // mkdirs creates the SharedPref folder, and PrefFile is then repointed to the data
            // file inside it.
            if (!PrefFile!!.exists()) {
                PrefFile!!.mkdirs()
            }
            PrefFile = File(PrefFile, "PrefData.dat")
            // On first run, the new file is seeded with the Encrypt form of "{}", so the read,
            // Decrypt and parse below have a valid empty object to load.
            if (!PrefFile!!.exists()) {
                PrefFile!!.createNewFile()
                FileUtil.WriteFile(PrefFile!!, EncryptUtility.Encrypt("{}"))
            }
            val content = FileUtil.ReadFile(PrefFile!!)
            val dataPref = EncryptUtility.Decrypt(content)
            Logger.d("Player Pref", "PlayerPref dataPref : $dataPref")
            // Replaces any earlier in-memory data, so changes not yet saved are lost if Initialize
            // runs again.
            PrefData = JSONObject(dataPref)
        }

        /**
         * Writes the whole object each time, so every change made since the last save lands in one
         * write.
         */
        fun SavePref() {
            val content = EncryptUtility.Encrypt(PrefData.toString())
            FileUtil.WriteFile(PrefFile!!, content)
        }

        /** GET */
        fun GetPrefInt(key: String, defaultValue: Int = 0): Int {
            // getInt also converts a stored number or numeric string, so a stored 3.9 returns 3.
            return if (PrefData!!.has(key)) {
                PrefData!!.getInt(key)
            } else {
                PrefData!!.put(key, defaultValue)
                defaultValue
            }
        }

        fun GetPrefFloat(key: String, defaultValue: Float = 0f): Float {
            return if (PrefData!!.has(key)) {
                // SetPrefFloat stores the text form, so the value is parsed from a string.
                java.lang.Float.parseFloat(PrefData!!.getString(key))
            } else {
                PrefData!!.put(key, defaultValue)
                defaultValue
            }
        }

        fun GetPrefString(key: String, defaultValue: String = ""): String {
            return if (PrefData!!.has(key)) {
                PrefData!!.getString(key)
            } else {
                PrefData!!.put(key, defaultValue)
                defaultValue
            }
        }

        fun GetPrefBoolean(key: String, defaultValue: Boolean = false): Boolean {
            return if (PrefData!!.has(key)) {
                PrefData!!.getBoolean(key)
            } else {
                PrefData!!.put(key, defaultValue)
                defaultValue
            }
        }

        /** SET */
        fun SetPrefInt(key: String, value: Int) {
            PrefData!!.put(key, value)
        }

        fun SetPrefFloat(key: String, value: Float) {
            // Stored as text, so 1.5f becomes "1.5", which GetPrefFloat parses back.
            PrefData!!.put(key, value.toString())
        }

        fun SetPrefString(key: String, value: String) {
            PrefData!!.put(key, value)
        }

        fun SetPrefBoolean(key: String, value: Boolean) {
            PrefData!!.put(key, value)
        }

        private var PrefData: JSONObject? = null
        private var PrefFile: File? = null
    }
}
