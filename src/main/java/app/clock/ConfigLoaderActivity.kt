/*
 * Reads configuration from JSON and XML text and from raw resources, and copies selected values as
 * strings into AppConfig.defaultSettings under fixed keys. Each JSON method builds a Gson
 * JsonObject tree and pulls named fields from it. On any RuntimeException it logs, then opens
 * MainActivity from the splash activity and finishes the splash. The XML path runs parseTermsXml,
 * which walks pull-parser events and hands each known start tag to a reader helper; parseConfigXml
 * then stores the four values and reports success. When defaultSettings is null, the safe-call
 * puts write nothing and raise no error.
 */
package app.clock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.io.StringWriter
import java.lang.reflect.Type

import app.clock.AppConfig.INSTANCE as AppConfig
import jp.or.evnedor.clock.MainActivity
import jp.or.evnedor.clock.SplashActivity

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class ConfigLoaderActivity : Activity() {

    /**
     * Each field stays null when its tag does not appear in the XML passed to parseTermsXml.
     */
    data class DataTerm(
        val TermModifiedTime: String?,
        val TermandroidUrl: String?,
        val TermMajorVersion: Int?,
        val TermMinorVersion: Int?
    )


    /**
     * The parser must stand on a TermModifiedTime start tag in the empty namespace. readText
     * leaves it on the matching end tag, which the second require checks. Child elements or other
     * content inside the element make one of these steps throw XmlPullParserException.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readTermModifiedTime(parser: XmlPullParser): String {
        parser.require(XmlPullParser.START_TAG, "", "TermModifiedTime")
        val title = readText(parser)
        parser.require(XmlPullParser.END_TAG, "", "TermModifiedTime")
        Log.d("readTermModifiedTime", "TermModifiedTime:" + title)
        return title
    }

    /**
     * The text must be a whole number: "3" gives 3, while "3.1" or an empty element makes toInt
     * throw NumberFormatException.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readTermMajorVersion(parser: XmlPullParser): Int {
        parser.require(XmlPullParser.START_TAG, "", "TermMajorVersion")
        val title = readText(parser)
        parser.require(XmlPullParser.END_TAG, "", "TermMajorVersion")
        Log.d("readTermMajorVersion", "TermMajorVersion:" + title)
        return title.toInt()
    }

    /**
     * This follows the same rules as readTermMajorVersion, including the exception on text that is
     * not a whole number.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readTermMinorVersion(parser: XmlPullParser): Int {
        parser.require(XmlPullParser.START_TAG, "", "TermMinorVersion")
        val title = readText(parser)
        parser.require(XmlPullParser.END_TAG, "", "TermMinorVersion")
        Log.d("readTermMajorVersion", "TermMinorVersion:" + title)
        return title.toInt()
    }

    /**
     * The text is returned unchanged; an empty element gives an empty string.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readTermUrl(parser: XmlPullParser): String {
        parser.require(XmlPullParser.START_TAG, "", "TermandroidUrl")
        val title = readText(parser)
        parser.require(XmlPullParser.END_TAG, "", "TermandroidUrl")
        Log.d("readTermandroidUrl", "TermandroidUrl:" + title)
        return title
    }

    // Returns the element's text, or an empty string when it has none.
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readText(parser: XmlPullParser): String {
        var result = ""
        // next() moves past the start tag. For <TermMajorVersion/> it returns END_TAG straight
        // away, so the caller's END_TAG require still passes. When the element has text, nextTag()
        // moves on to the closing tag and throws if anything other than whitespace lies in
        // between.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.text
            parser.nextTag()
        }
        return result
    }

    /**
     * Returns whatever was read before an error, possibly an empty string, because read failures
     * are only logged. The stream is closed in finally on both paths.
     */
    fun readRawResource(resources : Resources, id: Int): String {
        val inputStream  = resources.openRawResource(id)

        val writer = StringWriter()

        try {
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))

            // readLine drops line terminators, so the lines are joined with nothing between them.
            // For example, "{", "\"a\":1" and "}" become {"a":1}. JSON still parses, but any line
            // break inside a string value is lost.
            var line = reader.readLine()
            while (line != null) {
                writer.write(line)
                line = reader.readLine()
            }
        } catch (ex: java.lang.Exception) {
            Log.e(
                "JSONResourceReader",
                "Unhandled exception while using JSONResourceReader", ex
            )
        } finally {
            try {
                inputStream.close()
            } catch (e: java.lang.Exception) {
                Log.e(
                    "JSONResourceReader",
                    "Unhandled exception while using JSONResourceReader", e
                )
            }
        }

        return writer.toString()
    }

    /**
     * The type must describe the whole list, for example one built with a Gson TypeToken for
     * ArrayList of the element class. Gson builds the elements from that type without checking
     * them against the caller's T.
     */
    fun <T>loadJsonArrayList(context: Context, resourceId: Int, type: Type) :
            ArrayList<T> {
        val res = context.resources
        val jsonString = readRawResource(res, resourceId)
        val gson = GsonBuilder().create()
        Log.d("JsonToArrayList", jsonString)
        return gson.fromJson(jsonString, type)
    }

    fun parseConfigJson(
        context: Context,
        configJson: String
    ) {
        val gson = Gson()
        try {
            // The expected shape is
            // {"version":{"android":{"required_os":…,"latest":…,"required":…}},"terms":{"version":…}}.
            // The value at terms.version is the one stored as terms_url.
            val result = gson.fromJson(configJson, JsonObject::class.java)
            // A missing key, a key that is not an object, an empty input (for which Gson returns
            // null) and text that is not JSON all throw, and each leads to the fallback below.
            val version = (result.get("version") as JsonObject).get("android") as JsonObject
            // asString also accepts numbers: a JSON value of 26 is stored as "26".
            val requiredOS = version.get("required_os").asString
            val appLatest = version.get("latest").asString
            val appRequiredVer = version.get("required").asString
            val termsURL = (result.get("terms") as JsonObject).get("version").asString
            Log.d("parseConfigJson",
                "requiredOS:" + requiredOS +
                " appLatest:" + appLatest +
                " appRequiredVer:" + appRequiredVer +
                " termsURL:" + termsURL)
            // All four keys are written only after every field has been read, so a throw above
            // leaves defaultSettings untouched.
            with(AppConfig) {
                defaultSettings?.put("required_os", requiredOS)
                defaultSettings?.put("latest_app", appLatest)
                defaultSettings?.put("required_app", appRequiredVer)
                defaultSettings?.put("terms_url", termsURL)
            }
        } catch (e: RuntimeException) {
            Log.e("LoadSettingJson", "$e, config.json:" + configJson)
            // On the fallback path MainActivity is opened and the splash finishes, so the splash
            // does not go on to its later steps.
            val intent =
                Intent(SplashActivity.getActivity(), MainActivity::class.java)
            SplashActivity.getActivity()?.startActivity(intent)
            SplashActivity.getActivity()?.finish()
        }
    }

    /**
     * Returns true once all four values are stored, and false when parsing throws, as it does for
     * a null or malformed text and a version that is not a whole number.
     */
    fun parseConfigXml(context: Context, configXml: String): Boolean {
        // Each value is stored with toString(), so a tag missing from the XML is saved as the text
        // "null" rather than being left out.
        var config: DataTerm
        try {
            config = parseTermsXml(configXml)
            with(AppConfig) {
                defaultSettings?.put("teams_page_url", config.TermandroidUrl.toString())
                defaultSettings?.put("term_modified_time", config.TermModifiedTime.toString())
                defaultSettings?.put("term_major_version", config.TermMajorVersion.toString())
                defaultSettings?.put("term_minor_version", config.TermMinorVersion.toString())
            }
            // The !! throws NullPointerException when defaultSettings is null. That exception is
            // caught below, so the method returns false even though the puts were skipped.
            Log.d("parseConfigXml", "${AppConfig.defaultSettings!!.get("teams_page_url")}, ${AppConfig.defaultSettings!!.get("term_modified_time")}, ${AppConfig.defaultSettings!!.get("term_major_version")}, ${AppConfig.defaultSettings!!.get("term_minor_version")}")
            return true
        } catch (e: Exception) {
            Log.e("parseConfigXml", "$e, config.xml:" + configXml)
        }
        return false
    }


    /**
     * The expected shape is {"notification":{"id":…,"message":…}}. A missing part or an invalid
     * text leads to the same fallback as in parseConfigJson.
     */
    fun parseNotificationJson(context: Context, notificationJson: String) {
        val gson = Gson()
        try {
            val result = gson.fromJson(notificationJson, JsonObject::class.java)
            val notification= result.get("notification") as JsonObject
            val id = notification.get("id").asString
            val message = notification.get("message").asString
            Log.d("parseNotificationJson","ID:" + id + " Message:" + message)
            with(AppConfig) {
                defaultSettings?.put("notificationId", id)
                defaultSettings?.put("notificationMessage", message)
            }
        } catch (e: RuntimeException){
            Log.e("LoadNotificationJson", "$e, notification.json:" + notificationJson)
            val intent =
                Intent(SplashActivity.getActivity(), MainActivity::class.java)
            SplashActivity.getActivity()?.startActivity(intent)
            SplashActivity.getActivity()?.finish()
        }
    }

    /**
     * The expected shape is
     * {"service_status":n,"statuses":[{"status":n,"title":…,"message":…},…]}. Because
     * service_status is stored before the loop, a later throw still leaves it written, and the
     * fallback then runs as well.
     */
    fun parseServiceJson(context: Context, serviceJson: String) {
        val gson = Gson()
        try{
            val serviceJsonObj = gson.fromJson(serviceJson,JsonObject::class.java)
            val result = serviceJsonObj.get("service_status")
            // asInt also parses numeric strings: "1" gives 1. Text that is not a number throws and
            // leads to the fallback.
            val serviceStatus = result.asInt
            val statuses = serviceJsonObj.get("statuses")
            val statusArray = statuses.asJsonArray
            with(AppConfig) {
                defaultSettings?.put("service_status", serviceStatus.toString())
            }
            // For an empty array the range is 0..-1, so no title or message keys are written. For
            // example, with service_status 0 and entries with status 0 and status equal to
            // appUpdateStatus, the first entry fills service_title and service_message and the
            // second fills the Appupdate_ keys.
            for (i in 0..statusArray.size() - 1) {
                val statusElement = statusArray.get(i)
                val statusObj = statusElement.asJsonObject
                Log.d("parseServiceJson",statusObj.get("status").asString)
                // The branches are exclusive: an entry whose status equals service_status never
                // sets the update keys, even when it also equals appUpdateStatus or osUpdateStatus.
                // With several matching entries, the last one wins.
                if (statusObj.get("status").asInt == serviceStatus) {
                    val serviceTitle = statusObj.get("title").asString
                    val serviceMessage = statusObj.get("message").asString
                    with(AppConfig) {
                        defaultSettings?.put("service_title", serviceTitle)
                        defaultSettings?.put("service_message", serviceMessage)
                    }
                    Log.d("parseServiceJson", "${serviceTitle}${serviceMessage}")
                }
                else if (statusObj.get("status").asInt == AppConfig.appUpdateStatus) {
                    val appUpdateTitle = statusObj.get("title").asString
                    val appUpdateMessage = statusObj.get("message").asString
                    with(AppConfig) {
                        defaultSettings?.put("Appupdate_title", appUpdateTitle)
                        defaultSettings?.put("Appupdate_message", appUpdateMessage)
                    }
                    Log.d("parseServiceJson", "App\u30a2\u30c3\u30d7\u30c7\u30fc\u30c8:${appUpdateTitle}${appUpdateMessage}")
                }
                else if (statusObj.get("status").asInt == AppConfig.osUpdateStatus) {
                    val osUpdateTitle = statusObj.get("title").asString
                    val osUpdateMessage = statusObj.get("message").asString
                    with(AppConfig) {
                        defaultSettings?.put("OSupdate_title", osUpdateTitle)
                        defaultSettings?.put("OSupdate_message", osUpdateMessage)
                    }
                    Log.d("parseServiceJson", "OS\u30a2\u30c3\u30d7\u30c7\u30fc\u30c8:${osUpdateTitle}${osUpdateMessage}")
                }
            }
        }catch (e: RuntimeException){
            Log.e("parseServiceJson", "$e,service.json:" + serviceJson)
            val intent =
                Intent(SplashActivity.getActivity(), MainActivity::class.java)
            SplashActivity.getActivity()?.startActivity(intent)
            SplashActivity.getActivity()?.finish()
        }
    }

    /**
     * A null xmlString makes StringReader throw NullPointerException. Tags are matched by name at
     * any depth, unknown tags are stepped over, and a repeated tag keeps its last value.
     */
    fun parseTermsXml(xmlString: String?): DataTerm {
        Log.d("XmlPullParser","start" + xmlString)
        var termModifiedTime: String? = null
        var termUrl: String? = null
        var termMajorVersion: Int? = null
        var termMinorVersion: Int? = null
        val factory = XmlPullParserFactory.newInstance()
        val parser =  factory.newPullParser()
        parser.setInput(StringReader(xmlString))
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        "TermModifiedTime" -> termModifiedTime = readTermModifiedTime(parser)
                        "TermandroidUrl" -> termUrl = readTermUrl(parser)
                        "TermMajorVersion" -> termMajorVersion = readTermMajorVersion(parser)
                        "TermMinorVersion" -> termMinorVersion = readTermMinorVersion(parser)
                    }
                }
            }
            // After a reader helper returns, the parser stands on that element's end tag. This
            // next() call therefore moves on to the following event, not back into the element.
            eventType = parser.next()
        }
        // Values for tags that never appeared remain null here and are left for the caller to
        // handle.
        return DataTerm(
            termModifiedTime,
            termUrl,
            termMajorVersion,
            termMinorVersion
        )
    }
}
