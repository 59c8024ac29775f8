package net.welvilin.dns

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Stand-in for the server directory (directory.example) and the problem report server
 * (reports.example), which can't be had here: one HTTPS server on 127.0.0.1:443. The names reach
 * it through stubs/hosts (-Djdk.net.hosts.file) and trust its certificate through stubs/server.p12
 * (-Djavax.net.ssl.trustStore).
 */
object StandInServer {
    /** The directory's nodes as JSON, from stubs/staticnodes.json unless a test hands others. */
    var nodes = File("stubs/staticnodes.json").readText()
    val reports = mutableListOf<JSONObject>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("stubs/server.p12").use { keys.load(it, "changeit".toCharArray()) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, "changeit".toCharArray())
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    /** Starts the server once; later calls do nothing. */
    fun start() = server

    private fun answer(exchange: HttpExchange) {
        val (code, body) = when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /api/staticnodes" -> 200 to "{\"status\": 200, \"staticnodes\": $nodes}"
            "POST /report/problem_dns.php" -> report(exchange.requestBody.readBytes())
            else -> 404 to "{\"status\": 404}"
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun report(body: ByteArray): Pair<Int, String> {
        val report = try {
            JSONObject(String(body)).takeIf { it.has("description") }
        } catch (_: Exception) {
            null
        } ?: return 400 to "{\"status\": 400}"
        val topic = synchronized(reports) {
            reports.add(report)
            reports.size
        }
        val md5 = MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02x".format(it) }
        return 200 to JSONObject()
            .put("status", 200)
            .put("forum_id", 7)
            .put("topic_id", topic)
            .put("report_id", SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + "-" + md5)
            .toString()
    }
}
