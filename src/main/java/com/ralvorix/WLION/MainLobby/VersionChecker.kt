/*
 * Asks the lobby server whether this app version must update and, if so, offers a confirm dialog
 * that downloads the new APK and hands it to the installer. CheckUpdate builds the version query
 * from config and reads the response's lobby setting object. It then passes the download location
 * and version to ShowDialogUpdate. Confirming runs DownloadAndInstall, which writes the bytes
 * under the persistent data path and calls MainActivity.InstallNewVersion. Both requests finish in
 * HttpRequest.GetRequest callbacks, and parse or download failures are logged rather than thrown.
 */
package com.ralvorix.WLION.MainLobby

import com.ralvorix.WLION.Config.LOBGameConfig
import com.ralvorix.WLION.Config.LobbyEnums
import com.ralvorix.WLION.MainActivity
import com.ralvorix.WLION.util.HttpRequest
import com.ralvorix.WLION.util.Logger
import com.ralvorix.WLION.util.systems.FileUtil
import com.ralvorix.WLION.util.systems.PathUtil

import java.io.File

import org.json.JSONObject

class VersionChecker {
    companion object {
        /**
         * Lazily created shared instance, built on first access through Holder.
         */
        val Instance: VersionChecker by lazy { Holder.INSTANCE }
    }

    private object Holder {
        val INSTANCE = VersionChecker()
    }

    val APK_FILE_FOLDER: String = "DownloadApk"

    fun CheckUpdate() {
        var url: String
        var updateVersion: String
        // Without network the check is skipped entirely, with nothing logged.
        if (MainActivity.HasNetwork()) {
            url = "${LOBGameConfig.connectionURL}" +
                    "lobby/version?app=${LOBGameConfig.publisher}&version=${LOBGameConfig.version}"
            HttpRequest.GetRequest(url, "{}") { response ->
                if (response.isSuccessful) {
                    var body = response.body()?.string()
                    // A missing body, malformed JSON or a non-string location or version throws
                    // here and ends in the catch below.
                    try {
                        var jsonObject = JSONObject(body)
                        if (!jsonObject.has(LobbyEnums.ServerParam.LOBBY_SETTING) || jsonObject.isNull(LobbyEnums.ServerParam.LOBBY_SETTING)) {
                            Logger.w("Update", "No Setting Update Json")
                            return@GetRequest
                        }

                        var jsonSub = jsonObject.getJSONObject(LobbyEnums.ServerParam.LOBBY_SETTING)
                        // Only a boolean true asks for an update, so a string "true" or a missing
                        // key returns early.
                        if (!jsonSub.has(LobbyEnums.ServerParam.LOBBY_UPDATE_REQUIRE) || jsonSub.get(LobbyEnums.ServerParam.LOBBY_UPDATE_REQUIRE) != true) {
                            Logger.w("Update", "Don't have new version")
                            return@GetRequest
                        }

                        if (jsonSub.has(LobbyEnums.ServerParam.LOBBY_UPDATE_LOCATION) && !jsonSub.isNull(LobbyEnums.ServerParam.LOBBY_UPDATE_LOCATION)) {
                            // When the server sends no version, "000" is used, which names the
                            // download file publisher_000.apk.
                            updateVersion =
                                    if (jsonSub.has(LobbyEnums.ServerParam.LOBBY_UPDATE_VERSION) && !jsonSub.isNull(LobbyEnums.ServerParam.LOBBY_UPDATE_VERSION))
                                        jsonSub.get(LobbyEnums.ServerParam.LOBBY_UPDATE_VERSION) as String
                                    else "000"

                            url = jsonSub.get(LobbyEnums.ServerParam.LOBBY_UPDATE_LOCATION) as String

                            ShowDialogUpdate(url, updateVersion)
                        } else {
                            Logger.w("Update", "No URL for download")
                        }
                    } catch (e: Exception) {
                        Logger.e("Update", "Failed parse json update")
                    }
                } else {
                    Logger.w("Update", "Cant check Update")
                }
            }
        }

    }

    /**
     * The download starts only when the user confirms the dialog.
     */
    fun ShowDialogUpdate(url: String, version: String = "000") {
        MainActivity.ShowDialogConfirm(
            "New update available",
            "Please click confirm to update!",
            "Update"
        ) { DownloadAndInstall(url, version) }
    }

    fun DownloadAndInstall(url: String, version: String = "000") {
        HttpRequest.GetRequest(url, "{}") { response ->
            if (response.isSuccessful) {
                try {
                    // A null body makes the !! below throw, which the catch logs as a failed
                    // install.
                    var byteArray = response.body()?.bytes()

                    var apkFolder = File(PathUtil.persistentDataPath, APK_FILE_FOLDER)
                    Logger.d("Version Checker", "Apk folder " + apkFolder.toString())
                    if (!apkFolder.exists()) {
                        apkFolder.mkdirs()
                    }

                    // The file name is publisher and version, so with version "12" the file is
                    // <publisher>_12.apk inside DownloadApk.
                    var apkFile = File(apkFolder, "${LOBGameConfig.publisher}_${version}.apk")

                    FileUtil.WriteFile(apkFile, byteArray!!)

                    MainActivity.InstallNewVersion(apkFile)
                } catch (ex: Exception) {
                    Logger.d("Update", "Failed install apk")
                }
            } else {
                Logger.w("Update", "Cant Download apk link")
            }
        }
    }

}
