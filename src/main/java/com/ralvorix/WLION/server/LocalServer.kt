/*
 * Keeps versioned copies of a local server's files under the persistent data path and runs a
 * RalvoRixLocalServer over the current version's folder. Initialize must be called first. It sets
 * the context and server folder and extracts the bundled default archive from assets when the
 * stored version is older than the config's local version. It then deletes the previous version's
 * folder and starts the server. Version numbers are stored in PlayerPref under a current key and a
 * previous key.
 */
package com.ralvorix.WLION.server

import android.content.Context

import com.ralvorix.WLION.Config.LOBGameConfig
import com.ralvorix.WLION.Config.LobbyEnums
import com.ralvorix.WLION.util.Logger
import com.ralvorix.WLION.util.systems.FileUtil
import com.ralvorix.WLION.util.systems.PathUtil
import com.ralvorix.WLION.util.systems.PlayerPref

import java.io.File

class LocalServer private constructor() {
    companion object {
        val instance: LocalServer by lazy { Holder.INSTANCE }
    }

    private object Holder {
        val INSTANCE = LocalServer()
    }

    var context: Context? = null
    var hostServer: RalvoRixLocalServer? = null
    var serverFolder: File? = null

    var isServerReady: Boolean = false

    init {
        println("This ($this) is a singleton")
    }

    /**
     * The order matters: the two folder steps dereference context and serverFolder, which are set
     * here, and extraction must update the version keys before the old folder is removed and the
     * server points at the current one.
     */
    public fun Initialize(contextAct: Context) {
        context = contextAct
        serverFolder = File(PathUtil.persistentDataPath, LobbyEnums.LocalServer.SERVER_FOLDER)
        ExtractDefaultServer()
        RemoveOldServer()
        InitServer()
    }

    fun InitServer() {
        var folderUrl = GetServerFolderLink()
        // Stopping the old server before replacing it stops two servers from holding the same port
        // after a second call.
        hostServer?.stop()
        hostServer = RalvoRixLocalServer(LobbyEnums.LocalServer.SERVER_PORT, folderUrl)
    }

    /**
     * With a stored current version of 7, this returns serverFolder/7, and the config's local
     * version is used when none is stored.
     */
    fun GetServerFolderLink(): String {
        return File(
            serverFolder,
            PlayerPref.GetPrefInt(
                LobbyEnums.LocalServer.SERVER_VERSION_CURRENT_KEY,
                LOBGameConfig.liveGameVersionLocal.toInt()
            ).toString()
        ).toString()
    }

    fun IsServerFolderReady(): Boolean {
        return isServerReady && hostServer != null
    }

    fun GetServerLink(): String {
        return "http://localhost:${LobbyEnums.LocalServer.SERVER_PORT}"
    }

    /**
     * Deletes the folder named by the previous-version key, which extraction fills with the
     * version that was current before it.
     */
    fun RemoveOldServer() {
        var filePre = File(
            serverFolder!!,
            PlayerPref.GetPrefInt(LobbyEnums.LocalServer.SERVER_VERSION_PRE_KEY).toString()
        )
        if (filePre.exists()) {
            filePre.deleteRecursively()
        }
    }


    fun ExtractDefaultServer() {
        // If the stored version is 3 and the config's is "5", 3 >= 5 is false, so the bundled
        // server is extracted.
        if (!IsDefaultServerReady()) {
            var defaultServerFolder = File(serverFolder!!, LOBGameConfig.liveGameVersionLocal)

            if (defaultServerFolder.exists()) {
                // Clears any leftovers so the extraction starts from an empty folder.
                defaultServerFolder.deleteRecursively()
            }

            defaultServerFolder.mkdirs()

            var inputStream = context!!.assets.open(LobbyEnums.LocalServer.SERVER_DEFAULT_NAME)
            // On extraction failure the version keys and isServerReady stay unchanged, so the next
            // start tries again.
            if (!FileUtil.ExtractTo(inputStream, defaultServerFolder.toString())) return

            // Moving the old current version into the previous slot lets RemoveOldServer delete
            // its folder.
            PlayerPref.SetPrefInt(
                LobbyEnums.LocalServer.SERVER_VERSION_PRE_KEY,
                PlayerPref.GetPrefInt(LobbyEnums.LocalServer.SERVER_VERSION_CURRENT_KEY)
            )

            PlayerPref.SetPrefInt(
                LobbyEnums.LocalServer.SERVER_VERSION_CURRENT_KEY,
                LOBGameConfig.liveGameVersionLocal.toInt()
            )

            Logger.d("Local Server", "Extract Local Default Done")
        } else {
            Logger.d("Local Server", "Local Default Dont Need Extract")
        }

        // Set both after a fresh extraction and when the stored version is already recent enough.
        isServerReady = true
    }

    fun IsDefaultServerReady(): Boolean {
        // With no stored version, 0 is used, so the first run always extracts.
        return PlayerPref.GetPrefInt(
            LobbyEnums.LocalServer.SERVER_VERSION_CURRENT_KEY,
            0
        ) >= LOBGameConfig.liveGameVersionLocal.toInt()
    }


    fun ExtractCloudServer(url: String) {

    }

}
