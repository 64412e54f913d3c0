/*
 * Holds the app's shared constants: the parameter names used with the lobby server, the local
 * server's folder, port, preference keys and bundled archive name, and the names of the JavaScript
 * bridge and of the page's callback function.
 */
package com.ralvorix.WLION.Config

object LobbyEnums {
    /** Milliseconds before a failed lobby request shows its dialog. */
    const val DELAY_CALL_REQUEST: Long = 2000

    object ServerParam {
        const val LOBBY_URL = "lobbyURL"
        const val LOBBY_CLOSE_URLS = "closeURLs"
        const val LOBBY_SETTING = "setting"
        const val LOBBY_UPDATE_REQUIRE = "updateRequire"
        const val LOBBY_UPDATE_LOCATION = "updateLocation"
        const val LOBBY_UPDATE_VERSION = "updateVersion"
    }

    object LocalServer {
        const val SERVER_FOLDER = "LocalServer"
        const val SERVER_PORT = 18686
        const val SERVER_VERSION_CURRENT_KEY = "ServerVersionCurrent"
        const val SERVER_VERSION_PRE_KEY = "ServerVersionPre"
        const val SERVER_DEFAULT_NAME = "DefaultServer.zip"
    }

    object WebBridge {
        const val BRIDGE_NAME = "WLIONBridge"
        const val WEB_FUNCTION_CALLBACK = "OnNativeCallback"
    }
}
