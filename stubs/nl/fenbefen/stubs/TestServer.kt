// Stand-in for the beta test server (a server that can't be had here): a small working replacement
// serving what TestData's header comment and its send use, over https on localhost, with a
// certificate it makes (keytool) in its folder as trust.p12; a run trusts it through
// -Djavax.net.ssl.trustStore=<folder>/trust.p12 -Djavax.net.ssl.trustStorePassword=fenbefen.
//   GET  /{id}          {ontvangen}, what it holds
//   PUT  /{id}?van=N    appends the body when N is what it holds, else 409 with {ontvangen}
//   POST /{id}/klaar    {sha256, grootte}: 200 when both match what it stored, else 422
// Every request needs the key header; a wrong key gets 403.
package nl.fenbefen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class TestServer(port: Int, private val key: String, val folder: File) {
    val keyStore = File(folder, "trust.p12")
    private val server: HttpsServer

    init {
        folder.mkdirs()
        if (!keyStore.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val done = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "365", "-storetype", "PKCS12",
                "-keystore", keyStore.path, "-storepass", PASSWORD).inheritIO().start().waitFor()
            check(done == 0) { "keytool failed" }
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(context(true))
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    val port: Int get() = server.address.port

    /** An SSL context that holds the server's key ([serving]) or trusts its certificate. */
    fun context(serving: Boolean): SSLContext {
        val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        return SSLContext.getInstance("TLS").apply {
            if (serving) init(KeyManagerFactory.getInstance("PKIX").apply { init(store, PASSWORD.toCharArray()) }.keyManagers, null, null)
            else init(null, TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
        }
    }

    fun stored(id: String) = File(folder, "$id.bin")

    fun stop() = server.stop(0)

    private fun handle(x: HttpExchange) {
        if (x.requestHeaders.getFirst("X-Fenbefen-Sleutel") != key) return answer(x, 403, JSONObject().put("error", "onbekende sleutel"))
        val parts = x.requestURI.path.trim('/').split('/')
        val file = stored(parts[0])
        val held = if (file.exists()) file.length() else 0L
        when {
            x.requestMethod == "GET" && parts.size == 1 -> answer(x, 200, JSONObject().put("ontvangen", held))
            x.requestMethod == "PUT" && parts.size == 1 -> {
                val from = x.requestURI.query?.substringAfter("van=")?.toLongOrNull()
                if (from != held) return answer(x, 409, JSONObject().put("ontvangen", held))
                val body = x.requestBody.readBytes()
                file.appendBytes(body)
                answer(x, 200, JSONObject().put("ontvangen", held + body.size))
            }
            x.requestMethod == "POST" && parts.size == 2 && parts[1] == "klaar" -> {
                val asked = JSONObject(x.requestBody.readBytes().decodeToString())
                val sha = MessageDigest.getInstance("SHA-256").digest(if (file.exists()) file.readBytes() else ByteArray(0))
                    .joinToString("") { "%02x".format(it) }
                if (asked.optLong("grootte") != held) answer(x, 422, JSONObject().put("error", "Grootte klopt niet: $held ontvangen."))
                else if (asked.optString("sha256") != sha) answer(x, 422, JSONObject().put("error", "SHA-256 klopt niet."))
                else answer(x, 200, JSONObject().put("ontvangen", held))
            }
            else -> answer(x, 404, JSONObject().put("error", "onbekend verzoek"))
        }
    }

    private fun answer(x: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(code, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    companion object { const val PASSWORD = "fenbefen" }
}

/** Starts the server: PORT KEY FOLDER. */
fun main(args: Array<String>) {
    val server = TestServer(args[0].toInt(), args[1], File(args[2]))
    println("https://localhost:${server.port}/ key ${args[1]}, trust store ${server.keyStore.absolutePath}")
}
