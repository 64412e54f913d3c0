package com.ralvorix.WLION.server

import fi.iki.elonen.SimpleWebServer

import java.io.File

/**
 * Serves the files of [folder] over HTTP on localhost at [port]; it starts serving when created.
 */
class RalvoRixLocalServer(port: Int, folder: String) : SimpleWebServer("localhost", port, File(folder), true) {
    init {
        start()
    }
}
