package com.elnotra.screentime

import android.content.Context
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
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
        val end = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < end) { "stand-in did not start" }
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

    fun pointAppAtIt(context: Context) {
        context.getSharedPreferences("elnotra_store", Context.MODE_PRIVATE).edit().putString("api_base_url", baseUrl).commit()
    }

    override fun close() {
        process.destroy()
    }
}

/** Lets background threads finish while the paused main looper runs what they post. */
fun waitUntil(step: Duration = Duration.ofMillis(100), condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(step)
    }
}
