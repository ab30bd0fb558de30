/*
 * Fetches remote settings in a fixed chain and reports whether the last link succeeded.
 * loadSettings blocks the calling thread with runBlocking for each GET. The service JSON comes
 * first, then the config JSON only if the service body arrived, then the terms document only if
 * the config body arrived, with its URL taken from AppConfig.defaultSettings. The notification
 * JSON is fetched in every case, apart from the chain. Each body that arrives is parsed by a new
 * ConfigLoaderActivity with SplashActivity.instance passed in, so that instance must be set before
 * the call.
 */
package app.clock

import android.util.Log
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import com.github.kittinunf.fuel.httpGet
import app.clock.AppConfig.INSTANCE as AppConfig
import com.github.kittinunf.result.Result
import jp.or.evnedor.clock.R
import jp.or.evnedor.clock.SplashActivity
import kotlinx.coroutines.runBlocking
import java.util.HashMap

/**
 * Holds no state, so each call to loadSettings sends every request again.
 */
class TermInfoLoader {

    // 設定ファイルを読み込みパース
    // false=読み込み失敗
    // true=読み込み・パース成功
    fun loadSettings(): Boolean {
        // 設定ファイルロード
        val tag = "GetSettingFileHTTP"
        val mutable = HashMap<String, String>()

        // service.jsonのvalueを取得、パース
        val serviceJson = runBlocking {
            // 設定ファイルURL取得
            val fileUrl =
                SplashActivity.instance!!.resources.getString(R.string.json_service_url)
            // GET送信
            val (request, response, getRequest) = fileUrl.httpGet().awaitStringResponseResult()
            // A non-null result here means only that the body arrived: the outcome of
            // parseServiceJson is not checked, so a body that fails to parse still lets the config
            // request run.
            when (getRequest) {
                is Result.Success -> {
                    val value = getRequest.value
                    Log.d(tag, value)
                    ConfigLoaderActivity().parseServiceJson(
                        SplashActivity.instance!!,
                        value
                    )
                    value
                }
                is Result.Failure -> {
                    val err = getRequest.error
                    Log.e(
                        tag,
                        "GET service.json , An error of type ${err.exception} happened: ${err.message}"
                    )
                    // A null here skips both the config and the terms requests, so loadSettings
                    // returns false.
                    null
                }
            }
        }

        // 設定jsonのvalueを取得、パース
        val resultConfigJson = if (serviceJson != null) {
            // Runs only when the service body arrived; otherwise resultConfigJson is null and the
            // terms step is skipped as well.
            runBlocking {
                // 設定ファイルURL取得
                val fileUrl =
                    SplashActivity.instance!!.resources.getString(R.string.json_config_url)
                // GET送信
                val (request, response, getRequest) = fileUrl.httpGet().awaitStringResponseResult()
                when (getRequest) {
                    is Result.Success -> {
                        val value = getRequest.value
                        Log.d(tag, value)
                        // As with the service step, this parse result is ignored, and only the
                        // presence of the body gates the terms request.
                        ConfigLoaderActivity().parseConfigJson(
                            SplashActivity.instance!!,
                            value
                        )
                        value
                    }
                    is Result.Failure -> {
                        val err = getRequest.error
                        Log.e(
                            tag,
                            "An error of type ${err.exception} happened: ${err.message}"
                        )
                        null
                    }
                }
            }
        } else {
            null
        }

        //  利用規約URLを取得
        val resultTermXml = if (resultConfigJson != null) {
            runBlocking {
                val required_app = AppConfig.defaultSettings?.get("required_app")
                required_app?.let { Log.d("hashtest", it) }

                // terms_url is read from AppConfig.defaultSettings rather than from the config
                // response. If the key is missing, this step gives null as a failed request does.
                val termsUrl = AppConfig.defaultSettings?.get("terms_url")
                Log.d(tag, "termURL" + termsUrl)
                // GET送信
                val (request, response, getRequest) = (termsUrl ?: return@runBlocking null).httpGet().awaitStringResponseResult()
                when (getRequest) {
                    is Result.Success -> {
                        val value = getRequest.value
                        Log.d(tag, "config.xml" + "GET: $value")
                        value
                    }
                    is Result.Failure -> {
                        val err = getRequest.error
                        Log.e(
                            tag,
                            "An error of type ${err.exception} happened: ${err.message}"
                        )
                        null
                    }
                }
            }
        } else {
            // Example: if the service GET succeeds and the config GET fails, three requests are
            // sent in all (service, config, notification), and the method returns false.
            null
        }

        // This is fetched whatever the earlier steps returned. Its body or failure never enters
        // the return value; a failure is only logged.
        val notificationJson = runBlocking {
            // 設定ファイルURL取得
            val fileUrl =
                SplashActivity.instance!!.resources.getString(R.string.json_notification_url)
            // GET送信
            val (request, response, getRequest) = fileUrl.httpGet().awaitStringResponseResult()
            when (getRequest) {
                is Result.Success -> {
                    val value = getRequest.value
                    Log.d(tag, value)
                    ConfigLoaderActivity().parseNotificationJson(
                        SplashActivity.instance!!,
                        value
                    )
                    value
                }
                is Result.Failure -> {
                    val err = getRequest.error
                    Log.e(
                        tag,
                        "An error of type ${err.exception} happened: ${err.message}"
                    )
                    null
                }
            }
        }

        val ret: Boolean
        if (resultTermXml != null) {
            // True requires all three chained requests to succeed and parseConfigXml to accept the
            // terms body.
            ret = ConfigLoaderActivity().parseConfigXml(
                SplashActivity.instance!!,
                resultTermXml
            )
        } else {
            // Reached when the service, config or terms request failed, or when terms_url was
            // absent.
            Log.e("GetSettingFileHTTP", "設定ファイルhttp取得失敗")
            ret = false
        }
        return ret
    }
}
