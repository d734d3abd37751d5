package com.vallaria.messenger.nativeapp

import stubs.server.StubServer

/**
 * The stand-in server, started once per Robolectric sandbox on a free port. Each use points
 * ApiClient.BASE_URL at it: test classes that run in a sandbox of their own (another LooperMode,
 * say) start a server of their own, and the JVM-wide property must follow the one in use.
 */
object StandInServer {
    private val started: Pair<StubServer, Int> by lazy { StubServer().let { it to it.start(0) } }

    val server: StubServer
        get() = started.first.also { System.setProperty("yoyo.baseUrl", "http://127.0.0.1:${started.second}") }
}
