package com.vallaria.messenger.nativeapp

import stubs.server.StubServer

/** The stand-in server, started once on a free port on first use; ApiClient.BASE_URL points at it. */
object StandInServer {
    val server: StubServer by lazy {
        StubServer().also { System.setProperty("yoyo.baseUrl", "http://127.0.0.1:${it.start(0)}") }
    }
}
