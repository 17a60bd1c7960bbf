// Stand-in for the Yandex smart-home cloud API (api.iot.yandex.net/v1.0), which commands real devices, for tests
// and local runs: it keeps the home of home.json in memory, serves it on GET user/info, applies POST devices/actions
// and POST scenarios/{id}/actions to it, and answers 401 to a request without a bearer token.
package com.ralnenia.smarthomepanel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Serves one home: point nova.yandex.api.url at [start]'s URL. */
class SmartHomeStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val home = JSONObject(javaClass.getResourceAsStream("home.json")!!.bufferedReader().use { it.readText() })

    init {
        server.createContext("/v1.0/") { exchange -> exchange.use { synchronized(home) { handle(it) } } }
    }

    /** Starts serving and returns the base URL (the value for nova.yandex.api.url). */
    fun start(): String { server.start(); return "http://127.0.0.1:${server.address.port}/v1.0/" }

    override fun close() = server.stop(0)

    /** The live home: what requests have made of home.json; a test may change it between requests. */
    fun state(): JSONObject = home

    private fun handle(exchange: HttpExchange) {
        val authorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        // Any non-blank bearer token is let through here, whereas the real cloud API refuses a
        // token it did not issue or that has expired.
        if (!authorization.startsWith("Bearer ") || authorization.removePrefix("Bearer ").isBlank()) return send(exchange, 401, error("Unauthorized"))
        val path = exchange.requestURI.rawPath.removePrefix("/v1.0/")
        val post = exchange.requestMethod == "POST"
        val body = if (post) JSONObject(exchange.requestBody.bufferedReader().use { it.readText() }.ifBlank { "{}" }) else null
        when {
            !post && path == "user/info" -> send(exchange, 200, JSONObject(home.toString()).put("status", "ok").put("request_id", UUID.randomUUID().toString()))
            post && path == "devices/actions" -> send(exchange, 200, ok().put("devices", apply(body!!.optJSONArray("devices") ?: JSONArray())))
            post && path.startsWith("scenarios/") && path.endsWith("/actions") -> {
                val id = URLDecoder.decode(path.removePrefix("scenarios/").removeSuffix("/actions"), "UTF-8")
                val scenario = objects(home, "scenarios").firstOrNull { it.optString("id") == id }
                when {
                    scenario == null -> send(exchange, 404, error("Scenario not found"))
                    !scenario.optBoolean("is_active") -> send(exchange, 400, error("Scenario is not active"))
                    else -> { apply(scenario.optJSONArray("actions") ?: JSONArray()); send(exchange, 200, ok()) }
                }
            }
            else -> send(exchange, 404, error("Not found"))
        }
    }

    /** Sets each requested capability state of each device and answers the result of each action. */
    private fun apply(requested: JSONArray): JSONArray = JSONArray().apply {
        objects(requested).forEach { request ->
            val device = objects(home, "devices").firstOrNull { it.optString("id") == request.optString("id") }
            val results = JSONArray()
            objects(request, "actions").forEach { action ->
                val type = action.optString("type")
                val instance = action.optJSONObject("state")?.optString("instance").orEmpty()
                val capability = device?.let { objects(it, "capabilities") }?.firstOrNull {
                    it.optString("type") == type && it.optJSONObject("parameters")?.optString("instance").orEmpty().let { own -> own.isEmpty() || own == instance }
                }
                val result = when {
                    device == null -> failure("DEVICE_NOT_FOUND")
                    device.optString("state") == "offline" -> failure("DEVICE_UNREACHABLE")
                    capability == null -> failure("INVALID_ACTION")
                    else -> {
                        // Unlike the real API, no device is commanded: the action only overwrites
                        // the capability in the in-memory copy of home.json, so DONE says nothing
                        // about any device.
                        capability.put("state", JSONObject().put("instance", instance).put("value", action.getJSONObject("state").get("value")))
                        capability.put("last_updated", System.currentTimeMillis() / 1000.0)
                        JSONObject().put("status", "DONE")
                    }
                }
                results.put(JSONObject().put("type", type).put("state", JSONObject().put("instance", instance).put("action_result", result)))
            }
            put(JSONObject().put("id", request.optString("id")).put("capabilities", results))
        }
    }

    private fun objects(json: JSONObject, key: String) = objects(json.optJSONArray(key) ?: JSONArray())
    private fun objects(array: JSONArray) = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    private fun failure(code: String) = JSONObject().put("status", "ERROR").put("error_code", code)
    private fun ok() = JSONObject().put("status", "ok").put("request_id", UUID.randomUUID().toString())
    private fun error(message: String) = JSONObject().put("status", "error").put("message", message).put("request_id", UUID.randomUUID().toString())

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
