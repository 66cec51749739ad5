/*
 * Serves canned responses from a loopback HTTP server and pumps the main looper while tests wait.
 * reset() starts it on first use, clears routes and the request log, and points api.url at it;
 * each request is logged as path, space, body.
 */
package com.fenterio.sjgc

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A local HTTP server answering each path with the bytes set for it (404 when none, 500 for "500"). */
object TestServer {
    val routes = HashMap<String, Any>()
    val requests = ArrayList<String>()

    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            synchronized(requests) { requests += exchange.requestURI.path + " " + exchange.requestBody.reader().readText() }
            val body = routes[exchange.requestURI.path]
            val bytes = (body as? ByteArray) ?: body?.toString()?.toByteArray() ?: ByteArray(0)
            // Length -1 means no body, so a missing route gives a bare 404, while a route set to
            // "500" gives status 500 with the body "500".
            exchange.sendResponseHeaders(if (body == null) 404 else if (body == "500") 500 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        "http://127.0.0.1:${server.address.port}/"
    }

    /** Points the app at this server, with no routes. */
    fun reset() {
        routes.clear()
        requests.clear()
        System.setProperty("api.url", url)
    }
}

/** Runs the main looper while background work (network, Glide) goes on, until done() or the time is up. */
fun idleUntil(millis: Long = 10_000, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + millis
    do {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        // With the default done, this always waits the full time.
        if (done()) return
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
}
