// Stand-in for the Yandex Disk public-resources API (cloud-api.yandex.net) and its download links, for tests
// and local runs: it lists a local folder the way GET /v1/disk/public/resources does and serves its files.
package com.ralnenia.smarthomepanel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Lists [folder] as a public Disk folder: point nova.disk.api.url at [start]'s URL. */
class UpdateFolderStub(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/disk/public/resources") { exchange -> exchange.use { list(it) } }
        server.createContext("/download/") { exchange -> exchange.use { download(it) } }
    }

    /** Starts serving and returns the base URL (the value for nova.disk.api.url). */
    fun start(): String = baseUrl.also { server.start() }

    override fun close() = server.stop(0)

    private fun list(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val key = query["public_key"]
        // Any non-blank public_key lists the same folder, whereas the real Disk API answers not
        // found for a key that names no public resource.
        if (key.isNullOrBlank()) return send(exchange, 400, JSONObject().put("error", "FieldValidationError").put("description", "public_key is required"))
        val limit = query["limit"]?.toIntOrNull() ?: 20
        val offset = query["offset"]?.toIntOrNull() ?: 0
        // The path query parameter is ignored and only the top of the folder is listed, so
        // subfolders appear as entries but cannot be opened, unlike the real API.
        val files = folder.listFiles().orEmpty().sortedBy { it.name }
        val items = JSONArray()
        files.drop(offset).take(limit).forEach { file ->
            val item = JSONObject().put("name", file.name).put("path", "/${file.name}").put("public_key", key)
            if (file.isDirectory) {
                items.put(item.put("type", "dir"))
            } else {
                val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
                items.put(
                    item.put("type", "file").put("size", file.length()).put("sha256", sha)
                        .put("file", "$baseUrl/download/${URLEncoder.encode(file.name, "UTF-8")}")
                )
            }
        }
        val embedded = JSONObject().put("items", items).put("limit", limit).put("offset", offset).put("total", files.size)
            .put("path", "/").put("public_key", key)
        send(exchange, 200, JSONObject().put("name", folder.name).put("type", "dir").put("path", "/").put("public_key", key).put("_embedded", embedded))
    }

    private fun download(exchange: HttpExchange) {
        val file = File(folder, URLDecoder.decode(exchange.requestURI.rawPath.substringAfter("/download/"), "UTF-8"))
        if (!file.isFile || file.parentFile != folder) return send(exchange, 404, JSONObject().put("error", "DiskNotFoundError"))
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
