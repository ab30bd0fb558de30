/*
 * Tests the app.clock helpers under the Robolectric app that AppTest provides. Before each test,
 * AppTest clears the shared settings map and opts the analytics SDK in. The analytics tests follow
 * the referer that RefererHolder carries from one page call to the next. The loader tests feed
 * JSON and XML text to ConfigLoaderActivity's parsers and then read what each parser wrote into
 * the settings map. The remaining tests cover typed preference reads and LifeCycleHandler's flags.
 */
package app.clock

import android.app.Activity
import com.adobe.marketing.mobile.MobilePrivacyStatus
import jp.or.evnedor.clock.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class PartsTest : AppTest() {
    private val tracker = AnalyticsTracker()
    /**
     * The activity is constructed directly and never started, so only its parsing methods are
     * used, with the application context passed in.
     */
    private val loader = ConfigLoaderActivity()
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun pageParametersAndTheRefererChain() {
        // RefererHolder keeps its value between calls and between tests, so each test that checks
        // it starts from empty.
        RefererHolder.setReferer("")
        val top = tracker.buildPageParams("top", "トップ", "top", null)
        assertEquals("clock:top", top["ev_page"])
        assertEquals("http://site.example/clock/top", top["pr_url"])
        assertEquals("", top["pr_referer"])
        // A fourth argument adds one path level: ev_page gains ":licence" and pr_url gains
        // "/licence". pr_referer is the page URL built by the previous call, "…/clock/top".
        val licence = tracker.buildPageParams("licence", "ライセンス", "top", "licence")
        assertEquals("clock:top:licence", licence["ev_page"])
        assertEquals("http://site.example/clock/top/licence", licence["pr_url"])
        assertEquals("http://site.example/clock/top", licence["pr_referer"])

        val action = tracker.buildActionParams("top", "トップ", "top", null, "time_SignalOn")
        assertEquals("[clock]time_SignalOn", action["ev_action_id"])
        // After the action call the referer still holds the licence page URL from the last page
        // build, so building action parameters does not move the chain.
        assertEquals("http://site.example/clock/top/licence", RefererHolder.getReferer())
    }

    @Test
    fun pagesAreTrackedOnlyWhenOptedIn() {
        RefererHolder.setReferer("")
        // While opted out, trackPage leaves the referer unchanged, which is how the test observes
        // that nothing was tracked.
        tracker.optOut()
        tracker.trackPage("top", "トップ", "top", null)
        assertEquals("", RefererHolder.getReferer())
        tracker.optIn()
        tracker.trackPage("top", "トップ", "top", null)
        assertEquals("http://site.example/clock/top", RefererHolder.getReferer())
        assertEquals(MobilePrivacyStatus.OPT_IN, privacyStatus())
    }

    @Test
    fun serviceJsonPicksTheStatusEntryAndTheUpdateTexts() {
        // service_status is the number 3, and it matches the entry whose status is the string "3".
        // The statuses therefore compare as text, and the stored value is "3".
        loader.parseServiceJson(context, """{"service_status": 3, "statuses": [
            {"status": "3", "title": "t3", "message": "m3"}, {"status": 4, "title": "t4", "message": "m4"}]}""")
        assertEquals("3", settings["service_status"])
        assertEquals("t3m3", settings["service_title"] + settings["service_message"])
        // The entry that matches service_status never fills the app-update texts.
        assertNull(settings["Appupdate_title"])
        // The status-4 entry is the one that fills the OS-update title and message.
        assertEquals("t4m4", settings["OSupdate_title"] + settings["OSupdate_message"])
    }

    @Test
    fun configAndNotificationJson() {
        // These expected values come from the config.json file that AppTest also serves over HTTP.
        loader.parseConfigJson(context, AppTest.stub("config.json"))
        assertEquals(listOf("21", "1.0.0", "1.0.0", "http://localhost:8931/terms.xml"),
            listOf("required_os", "latest_app", "required_app", "terms_url").map { settings[it] })
        // The numeric id 7 is stored as the string "7", so the two strings concatenate to "7msg".
        loader.parseNotificationJson(context, """{"notification": {"id": 7, "message": "msg"}}""")
        assertEquals("7msg", settings["notificationId"] + settings["notificationMessage"])
    }

    @Test
    fun termsXmlStoresItsValuesAndMissingOnesAsNull() {
        assertTrue(loader.parseConfigXml(context, AppTest.stub("terms.xml")))
        assertEquals("http://localhost:8931/terms.html", settings["teams_page_url"])
        assertEquals("1.0", settings["term_major_version"] + "." + settings["term_minor_version"])

        // An empty element gives "", an absent one gives null, and the major version is parsed to
        // the Int 2.
        val partial = loader.parseTermsXml("<Terms><TermandroidUrl/><TermMajorVersion>2</TermMajorVersion></Terms>")
        assertEquals(ConfigLoaderActivity.DataTerm(null, "", 2, null), partial)
        // A terms document with no children still counts as success; the missing version is stored
        // as the text "null".
        assertTrue(loader.parseConfigXml(context, "<Terms/>"))
        assertEquals("null", settings["term_major_version"])
        // Both a non-numeric version and malformed XML make parseConfigXml return false.
        assertFalse(loader.parseConfigXml(context, "<Terms><TermMajorVersion>x</TermMajorVersion></Terms>"))
        assertFalse(loader.parseConfigXml(context, "<Terms><TermMajorVersion>1</Terms>"))
    }

    @Test
    fun preferencesAreSharedAndTyped() {
        // The value written through one PreferenceStore instance is read through a new one, so the
        // instances share storage.
        PreferenceStore(context).putInt("n", 3)
        val store = PreferenceStore(context)
        assertEquals(3, store.getInt("n", 0))
        assertEquals("x", store.getString("absent", "x"))
        // Reading an int key as a boolean throws ClassCastException instead of returning the
        // default.
        assertTrue(runCatching { store.getBoolean("n", false) }.exceptionOrNull() is ClassCastException)
    }

    @Test
    fun lifeCycleHandlerTracksForegroundAndVisibility() {
        // setup() drives the activity through create, start and resume, and LifeCycleHandler's
        // static flags follow those callbacks.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(LifeCycleHandler.isInForeground())
        assertTrue(LifeCycleHandler.isVisible())
        // Pausing clears the foreground flag, but the activity counts as visible until it is
        // stopped.
        controller.pause()
        assertFalse(LifeCycleHandler.isInForeground())
        assertTrue(LifeCycleHandler.isVisible())
        controller.stop().destroy()
        assertFalse(LifeCycleHandler.isVisible())
        assertFalse(LifeCycleHandler.isMainActivityResumed())
    }
}
