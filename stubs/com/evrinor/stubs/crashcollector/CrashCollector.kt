// Stand-in for the crash-report collector, the outside server to which CommonAcraReporter posts its
// reports. It takes a POST to /report that carries the basic-auth credentials it was given (the
// settings acraLogin and acraPassword) and keeps each report as one JSON file in its folder.
package com.evrinor.stubs.crashcollector

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import localConfig.LocalConfig
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID

class CrashCollector(private val reportFolder: File, login: String, password: String) {
    private val expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString("$login:$password".encodeToByteArray())
    private var server: HttpServer? = null

    /**
     * Starts listening on port (0 for any free port) and returns the port.
     */
    fun start(port: Int): Int {
        reportFolder.mkdirs()
        val server = HttpServer.create(InetSocketAddress(port), 0)
        server.createContext("/report") { exchange -> exchange.use { handle(it) } }
        server.start()
        this.server = server
        return server.address.port
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val status = when {
            exchange.requestMethod != "POST" -> 405
            exchange.requestHeaders.getFirst("Authorization") != expectedAuthorization -> {
                exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"/\"")
                401
            }
            else -> {
                val report = runCatching { Json.parseToJsonElement(exchange.requestBody.readAllBytes().decodeToString()).jsonObject }.getOrNull()
                report?.let { File(reportFolder, "${UUID.randomUUID()}.json").writeText(it.toString()) }
                if (report != null) 200 else 400
            }
        }
        exchange.sendResponseHeaders(status, -1)
    }
}

/**
 * Arguments: the port (8090 when not given) and the report folder (./crash-reports when not given).
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8090
    val folder = File(args.getOrNull(1) ?: "crash-reports")
    CrashCollector(folder, LocalConfig.setting("acraLogin").orEmpty(), LocalConfig.setting("acraPassword").orEmpty()).start(port)
    println("Crash collector on port $port, reports in ${folder.absolutePath}")
}
