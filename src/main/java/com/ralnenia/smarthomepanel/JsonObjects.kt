package com.ralnenia.smarthomepanel

import org.json.JSONObject

/** The objects of the JSON array field [key] of [json]; empty when the field is missing. */
fun objects(json: JSONObject, key: String): List<JSONObject> =
    json.optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()

@JvmName("objectsOf")
fun JSONObject.objects(key: String): List<JSONObject> = objects(this, key)
