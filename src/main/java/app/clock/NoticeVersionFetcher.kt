/*
 * Downloads the notice version document over HTTP through Fuel's coroutine call and copies up to
 * three of its keys into the settings map shared through AppConfig. The call is wrapped in
 * runBlocking, so fetch returns only after the request has completed and the settings are updated.
 * Network and parse failures are logged, not thrown, and they leave the map as it was.
 */
package app.clock

import android.util.Log
import app.clock.AppConfig.INSTANCE as AppConfig
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import kotlinx.coroutines.runBlocking

/**
 * Fetches the notice version file, a JSON object such as
 * {"notice_url": "...", "notice_major_version": "1", "notice_minor_version": "0"}, and stores
 * those three keys in AppConfig.defaultSettings. runBlocking blocks until the request finishes.
 */
class NoticeVersionFetcher {

    /**
     * The caller's thread is held for the whole request, so callers should not run it on the main
     * thread. A failed request or an unparsable body leaves every notice key in the settings
     * untouched.
     */
    fun fetch(url: String) {
        val tag = "NoticeVersionFetcher"
        runBlocking {
            // GET送信
            val (request, response, getRequest) = url.httpGet().awaitStringResponseResult()
            // Fuel hands back either the body as a String or a FuelError. Both branches are
            // covered, so no exception escapes the coroutine.
            when (getRequest) {
                is Result.Success -> {
                    val value = getRequest.value
                    Log.d(tag, value)
                    try {
                        // Gson returns null for an empty body rather than throwing, which is why
                        // the lookups below go through json?.
                        val json = Gson().fromJson(value, JsonObject::class.java)
                        for (key in listOf("notice_url", "notice_major_version", "notice_minor_version")) {
                            // A key missing from the JSON is skipped, so any value already stored
                            // under it stays. A numeric value such as 1 is stored as the string
                            // "1".
                            json?.get(key)?.let { AppConfig.defaultSettings?.put(key, it.asString) }
                        }
                    } catch (e: JsonParseException) {
                        // The raw body is logged with the error so a malformed server file can be
                        // inspected.
                        Log.e(tag, "JsonParseException:" + e.message + ", notice version:" + value)
                    }
                }
                is Result.Failure -> {
                    val err = getRequest.error
                    Log.e(tag, "An error of type ${err.exception} happened: ${err.message}")
                }
            }
        }
    }
}
