// Stand-in for the app's server (the real one can't be had). It speaks the protocol that the app's
// own clients use (shared/inventory/server-protocol.md): Socket.IO v4 on /socket.io/ (websocket),
// HTTP JSON under /api/ and uploaded files under /uploads/, all on one loopback port, with every
// piece of state kept in memory. The app reaches it through the system property yoyo.baseUrl.
package stubs.server

import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.EngineIoServerOptions
import io.socket.engineio.server.JettyWebSocketHandler
import io.socket.socketio.server.SocketIoServer
import io.socket.socketio.server.SocketIoSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter

/**
 * Starts on a loopback port: `val port = StubServer().start(0)` picks a free one, then the app is
 * pointed at `http://127.0.0.1:$port` through `-Dyoyo.baseUrl`. Outbound E2EE (the feature flag
 * e2ee_outbound) is off unless `yoyo.stub.e2eeOutbound=true` or [setE2eeOutbound] turns it on;
 * `yoyo.stub.iceServers` may list ICE server URLs, comma-separated.
 */
class StubServer @JvmOverloads constructor(
    e2eeOutbound: Boolean = System.getProperty("yoyo.stub.e2eeOutbound").toBoolean(),
    iceServers: List<String> = System.getProperty("yoyo.stub.iceServers").orEmpty()
        .split(',').map { it.trim() }.filter { it.isNotEmpty() },
) {
    internal val store = Store(e2eeOutbound, iceServers)
    private var jetty: Server? = null
    private var engine: EngineIoServer? = null

    /** Starts the server on 127.0.0.1:[port] (0 = a free port) and returns the port it listens on. */
    @Synchronized
    fun start(port: Int): Int {
        check(jetty == null) { "already started" }
        val engine = EngineIoServer(EngineIoServerOptions.newFromDefault().setCorsHandlingDisabled(true))
        val events = SocketEvents(store)
        SocketIoServer(engine).namespace("/").on("connection") { args ->
            val socket = args[0] as SocketIoSocket
            val conn = Conn(socket)
            synchronized(store) { store.conns[socket.id] = conn }
            socket.registerAllEventListener { name, data -> events.handle(conn, name, data) }
            socket.on("disconnect") { events.disconnected(conn) }
        }
        val context = ServletContextHandler()
        context.contextPath = "/"
        val polling = ServletHolder(object : HttpServlet() {
            override fun service(req: HttpServletRequest, resp: HttpServletResponse) = engine.handleRequest(req, resp)
        })
        polling.isAsyncSupported = true
        context.addServlet(polling, "/socket.io/*")
        context.addServlet(ServletHolder(HttpApi(store)), "/")
        NativeWebSocketServletContainerInitializer.configure(context) { _, websockets ->
            // E2EE envelopes and album metadata can be large; Jetty's default text frame limit is 64 KiB.
            websockets.policy.maxTextMessageSize = 16 * 1024 * 1024
            websockets.addMapping("/socket.io/*") { _, _ -> JettyWebSocketHandler(engine) }
        }
        WebSocketUpgradeFilter.configure(context)
        val server = Server(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        server.handler = context
        server.start()
        this.jetty = server
        this.engine = engine
        return (server.connectors[0] as ServerConnector).localPort
    }

    @Synchronized
    fun stop() {
        jetty?.stop()
        engine?.shutdown()
        jetty = null
        engine = null
    }

    /** Changes the e2ee_outbound feature flag and pushes it to every connected client. */
    fun setE2eeOutbound(enabled: Boolean) = synchronized(store) {
        store.e2eeOutbound = enabled
        val flags = obj("e2ee_outbound" to enabled)
        store.conns.values.filter { it.userId > 0 }.forEach {
            it.send("feature_flags_updated", obj("e2ee_outbound" to enabled, "flags" to flags))
        }
    }

    companion object {
        /** Runs the server alone: `StubServer [port] [e2ee]`, port 0 or none for a free one. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(e2eeOutbound = args.getOrNull(1) == "e2ee" || System.getProperty("yoyo.stub.e2eeOutbound").toBoolean())
            val port = server.start(args.getOrNull(0)?.toInt() ?: 0)
            println("Stand-in server listening on http://127.0.0.1:$port (use -Dyoyo.baseUrl=http://127.0.0.1:$port)")
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            Thread.currentThread().join()
        }
    }
}
