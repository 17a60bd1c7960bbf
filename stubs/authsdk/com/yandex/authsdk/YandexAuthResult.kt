// Part of the stand-in for the Yandex sign-in SDK (see YandexAuthSdk.kt).
package com.yandex.authsdk

/** An OAuth token; [expiresIn] is its lifetime in seconds. */
class YandexAuthToken(val value: String, val expiresIn: Long)

sealed class YandexAuthResult {
    class Success(val token: YandexAuthToken) : YandexAuthResult()
    class Failure(val exception: Exception) : YandexAuthResult()
    object Cancelled : YandexAuthResult()
}
