// Stand-in for the license server (LicenseApi's /api/v1/register, status and migrate-id), for tests and local
// runs: it always refuses. Every answer is "pending, not allowed" for the device id asked; nothing grants access.
package com.ralnenia.smarthomepanel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/** HTTPS on 127.0.0.1: point nova.license.url at [start]'s URL after [trustJvm]. */
class LicenseServerStub : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "https://127.0.0.1:${server.address.port}"

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "server.p12").inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        // The JDK's TLS engine fails when it is first used after Robolectric put Conscrypt first: the first
        // engine is made here, and with Conscrypt already first, Conscrypt serves.
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }.also { it.createSSLEngine() }
        server.httpsConfigurator = HttpsConfigurator(tls)
        listOf("register", "status", "migrate-id").forEach { server.createContext("/api/v1/$it") { exchange -> exchange.use(::refuse) } }
    }

    /** Starts serving and returns the base URL (the value for nova.license.url). */
    fun start(): String = baseUrl.also { server.start() }

    override fun close() = server.stop(0)

    private fun refuse(exchange: HttpExchange) {
        val body = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        val id = body?.optString("device_id").orEmpty()
        val (code, answer) = if (exchange.requestMethod != "POST" || id.isEmpty()) {
            400 to JSONObject().put("error", "device_id is required")
        } else {
            200 to JSONObject().put("device_id", id).put("status", "pending").put("allowed", false)
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PASSWORD = "nova-stub"
        private const val DIR_PROPERTY = "nova.license.stub.dir"

        /** Made once per JVM (the folder is kept in a system property, shared by every class loader). */
        private val dir: File by lazy {
            System.getProperty(DIR_PROPERTY)?.let(::File) ?: synchronized(System::class.java) { makeKeys() }
        }

        /** The trust store (PKCS12, password [PASSWORD]) that holds the stand-in's certificate. */
        val trustStore: File get() = File(dir, "trust.p12")

        /** Makes the JVM trust the stand-in: call before the JVM's first HTTPS connection. */
        fun trustJvm() {
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }

        private fun makeKeys(): File {
            System.getProperty(DIR_PROPERTY)?.let { return File(it) }
            val dir = Files.createTempDirectory("nova-license-stub").toFile()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val common = arrayOf("-storetype", "PKCS12", "-storepass", PASSWORD)
            keytool(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", "$dir/server.p12", "-keypass", PASSWORD, *common)
            keytool(keytool, "-exportcert", "-alias", "stub", "-keystore", "$dir/server.p12", "-file", "$dir/stub.cer", *common)
            keytool(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", "$dir/stub.cer", "-keystore", "$dir/trust.p12", *common)
            dir.deleteOnExit() // registered first, so it is deleted after its files
            dir.listFiles()?.forEach { it.deleteOnExit() }
            System.setProperty(DIR_PROPERTY, dir.path)
            return dir
        }

        private fun keytool(vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
        }
    }
}
