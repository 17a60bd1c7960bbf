/*
 * Exception that carries an HTTP status code along with its message.
 */
package com.ralnenia.smarthomepanel

class YandexApiException(val httpCode: Int, message: String) : Exception(message)
