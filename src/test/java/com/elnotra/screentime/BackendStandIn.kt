package com.elnotra.screentime

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Starts stubs/backend/ParentBackendStandIn.java on a free loopback port, as the README does, and acts as the parent. */
class BackendStandIn : AutoCloseable {
    val port: Int = ServerSocket(0).use { it.localPort }
    val baseUrl = "http://127.0.0.1:$port"
    private val process: Process =
        ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/backend/ParentBackendStandIn.java", "$port")
            .redirectErrorStream(true)
            .redirectOutput(File("target/stand-in-$port.log"))
            .start()

    init {
        var tries = 0
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && tries++ < 600) { "stand-in did not start" }
            Thread.sleep(100)
        }
    }

    /** Parent side: POST with a body, GET without. */
    fun call(path: String, body: String? = null): JSONObject {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }

    fun pointAppAtIt(context: Context, url: String = baseUrl) {
        context.getSharedPreferences("elnotra_store", Context.MODE_PRIVATE).edit().putString("api_base_url", url).commit()
    }

    private val proxies = mutableListOf<HttpServer>()

    /** Test code only: a loopback proxy in front of the stand-in that reports the subscription as paid. */
    fun paidProxy(): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val conn = URL(baseUrl + ex.requestURI).openConnection() as HttpURLConnection
            conn.requestMethod = ex.requestMethod
            ex.requestHeaders.getFirst("Authorization")?.let { conn.setRequestProperty("Authorization", it) }
            val body = ex.requestBody.readBytes()
            if (body.isNotEmpty()) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            val text = (if (code < 400) conn.inputStream else conn.errorStream).bufferedReader().use { it.readText() }
                .replace("\"subscriptionActive\":false", "\"subscriptionActive\":true")
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        proxies.add(server)
        return "http://127.0.0.1:${server.address.port}"
    }

    override fun close() {
        proxies.forEach { it.stop(0) }
        process.destroy()
    }
}

/** Lets background threads finish (real time: up to 20 s) while the paused main looper runs what they post. */
fun waitUntil(step: Duration = Duration.ofMillis(500), condition: () -> Boolean) {
    var tries = 0
    while (!condition()) {
        check(tries++ < 400) { "condition not met in time" }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(step)
    }
}
