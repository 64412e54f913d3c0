/*
 * Stand-in for the WLION lobby server, which can't be had here: a small HTTP server on localhost
 * (the JDK's), answering from its own data file (stubs/lobby.json) at the paths the app asks:
 *   GET lobby/?isMobile=true            the lobby URL and the list of close URLs
 *   GET lobby/version?app=..&version=.. the update setting: required when the asked version is
 *                                       older than the newest one in the data
 *   GET lobby/download                  the bytes of the data's apkFile
 * Run it by hand from the project folder: see the README.
 */
package stubs

import com.ralvorix.WLION.Config.LobbyEnums.ServerParam
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

import org.json.JSONObject

class LobbyServerStub(val port: Int = 18080, val data: JSONObject = JSONObject(File("stubs/lobby.json").readText())) {
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        server.createContext("/lobby/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            when (exchange.requestURI.path) {
                "/lobby/" -> reply(exchange, 200, lobby().toString().toByteArray())
                "/lobby/version" -> reply(exchange, 200, setting(query["version"] ?: "").toString().toByteArray())
                "/lobby/download" -> reply(exchange, 200, File(data.getString("apkFile")).readBytes())
                else -> reply(exchange, 404, "Not found".toByteArray())
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun lobby(): JSONObject {
        val answer = JSONObject()
        answer.put(ServerParam.LOBBY_URL, data.opt("lobbyURL"))
        answer.put(ServerParam.LOBBY_CLOSE_URLS, data.optJSONArray("closeURLs"))
        return answer
    }

    private fun setting(asked: String): JSONObject {
        val newest = data.getString("newestVersion")
        val setting = JSONObject()
        setting.put(ServerParam.LOBBY_UPDATE_REQUIRE, isOlder(asked, newest))
        setting.put(ServerParam.LOBBY_UPDATE_LOCATION, "http://localhost:$port/lobby/download")
        setting.put(ServerParam.LOBBY_UPDATE_VERSION, newest)
        return JSONObject().put(ServerParam.LOBBY_SETTING, setting)
    }

    /** Compares dotted version numbers part by part; a missing part counts as 0. */
    private fun isOlder(asked: String, newest: String): Boolean {
        val a = asked.split(".").map { it.toIntOrNull() ?: 0 }
        val b = newest.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff < 0
        }
        return false
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

fun main() {
    LobbyServerStub().start()
    println("Lobby server stand-in on http://localhost:18080/")
}
