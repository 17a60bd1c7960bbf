/*
 * Sends authenticated JSON requests to the smart-home REST API on the IO dispatcher. request
 * appends path to baseUrl and picks GET or POST by whether a body is given. Any answer outside 2xx
 * becomes a YandexApiException carrying the code and a user message chosen for that code.
 */
package com.ralnenia.smarthomepanel

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The Yandex smart-home REST API for user applications. */
object YandexHomeApi {
    /**
     * This is a getter, so the property is read on every request; the tests set it to point at
     * SmartHomeStub.
     */
    private val baseUrl get() = System.getProperty("nova.yandex.api.url") ?: "https://api.iot.yandex.net/v1.0/"

    /**
     * GET of [path] without [body], POST of [body] otherwise; answers the reply's JSON. A failure
     * answer throws [YandexApiException] with its HTTP code and a message for the user.
     */
    suspend fun request(token: String, path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000; conn.readTimeout = 15_000
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Accept", "application/json")
            // Only a body makes the request POST, and doOutput must be set before the output
            // stream is opened.
            if (body != null) {
                conn.requestMethod = "POST"; conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // responseCode sends the request and waits for the status, so failures are mapped
            // before any body is read.
            val code = conn.responseCode
            if (code !in 200..299) throw YandexApiException(code, when (code) {
                401 -> "Доступ к Яндексу больше не действует. Войдите в аккаунт снова."
                403 -> "Яндекс не разрешил это действие. Проверьте доступы приложения в Яндекс ID."
                404 -> "Устройство или сценарий не найдены в Яндексе. Обновите данные."
                429 -> "Слишком много запросов к Яндексу. Повторите через минуту."
                else -> "Яндекс не выполнил запрос (код $code). Повторите позже."
            })
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // Disconnect runs after success, a failure answer or an exception alike.
            conn.disconnect()
        }
    }
}
