package com.ralvorix.WLION.Config

object LOBGameConfig {
    val version: String = "1.0.0"

    /** Lobby server base URL, ending with "/": the lobby server stand-in (stubs/) on this machine. */
    var connectionURL: String = "http://localhost:18080/"

    val publisher: String = "ralvorix"

    /** Placeholder: there is no Rollbar account for this build. */
    val rollbar_Access_Token: String = "ROLLBAR_ACCESS_TOKEN"

    /** Version of the bundled default local server content (a whole number as text). */
    val liveGameVersionLocal: String = "1"
}
