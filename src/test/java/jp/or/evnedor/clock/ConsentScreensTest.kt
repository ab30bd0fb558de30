/*
 * Tests the terms-of-use and privacy-notice screens. Each screen loads a URL taken from the shared
 * settings into a WebView and records agreement in preferences. The helpers fill the settings
 * before start because the screens read them when created. WebView callbacks are driven by hand
 * through the shadow's clients, using a proxied request and a fixed error. The tests cover
 * agreement on first launch, view-only use from the settings list, the bundled error page, and Up
 * and Back handling.
 */
package jp.or.evnedor.clock

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowWebView
import java.lang.reflect.Proxy

class ConsentScreensTest : AppTest() {
    private val errorPage = "file:///android_asset/network_error.html"

    /**
     * The versions 2 and 1 seeded here are the ones the agree test expects to be stored as "2.1".
     */
    private fun terms(firstLaunch: Boolean): TermsOfUseActivity {
        settings["teams_page_url"] = "http://localhost:8931/terms.html"
        settings["term_major_version"] = "2"
        settings["term_minor_version"] = "1"
        return start(TermsOfUseActivity::class.java, Intent().putExtra("isFirstLaunch", firstLaunch))
    }

    /**
     * The versions 3 and 4 seeded here reappear as "3.4" in preferences after Start.
     */
    private fun notice(intent: Intent): AboutPrivacyActivity {
        settings["notice_url"] = "http://localhost:8931/notice.html"
        settings["notice_major_version"] = "3"
        settings["notice_minor_version"] = "4"
        return start(AboutPrivacyActivity::class.java, intent)
    }

    private fun loaded(webView: WebView) = shadowOf(webView).lastLoadedUrl

    /**
     * A dynamic proxy answers isForMainFrame with the given flag and returns null for every other
     * method of the interface.
     */
    private fun request(mainFrame: Boolean) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ -> if (method.name == "isForMainFrame") mainFrame else null } as WebResourceRequest

    /**
     * A fixed error object passed to onReceivedError in place of one from a real load.
     */
    private val refused = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
    }

    /** A part of the page fails, then a window is opened by script: the page and the button stay, and nothing opens. */
    private fun failPartsAndOpenAWindow(screen: Activity, webView: WebView, button: Int) {
        val page = loaded(webView)
        val client = shadowOf(webView).webViewClient
        // Errors for sub-resources, which are not the main frame, must neither replace the page
        // nor hide the button.
        client.onReceivedError(webView, request(mainFrame = false), refused)
        client.onReceivedHttpError(webView, request(mainFrame = false), WebResourceResponse("image/png", null, 404, "Not Found", null, null))
        // An UNKNOWN_TYPE hit test with no extra means the window request carries no link, so no
        // browser intent should follow.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        shadowOf(webView).webChromeClient.onCreateWindow(webView, false, false, null)
        assertEquals(page, loaded(webView))
        assertEquals(View.VISIBLE, screen.findViewById<Button>(button).visibility)
        assertNull(started(screen))
    }

    /** A key other than Back leaves the screen open; Back closes it while the terms are not agreed. */
    private fun assertOnlyBackCloses(screen: Activity) {
        // A volume key is sent first to show that only Back finishes the screen.
        screen.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        assertFalse(screen.isFinishing)
        screen.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(screen.isFinishing)
    }

    /**
     * The menu item with android.R.id.home stands in for the action bar's Up button.
     */
    private val home = RoboMenuItem(android.R.id.home)

    @Test
    fun termsAgreeStoresTheVersionsAndOpensTheNotice() {
        val screen = terms(firstLaunch = true)
        // The screen appends aa_webview=clock as a query to the settings URL.
        assertEquals("http://localhost:8931/terms.html?aa_webview=clock", loaded(screen.webView))
        failPartsAndOpenAWindow(screen, screen.webView, R.id.button_next)
        // Agreeing stores acceptUserPolicy and copies the seeded version strings into
        // termMajorVersion and termMinorVersion before opening the notice.
        screen.findViewById<Button>(R.id.button_next).performClick()
        assertTrue(prefs.getBoolean("acceptUserPolicy", false))
        assertEquals("2.1", prefs.getString("termMajorVersion", "") + "." + prefs.getString("termMinorVersion", ""))
        assertScreen(AboutPrivacyActivity::class.java, started(screen), "isFirstLaunch")
        assertTrue(screen.isFinishing)
    }

    @Test
    fun termsFromTheSettingsListAreViewOnly() {
        // Opting out first makes the screen append an extra oout parameter to the URL.
        MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_OUT)
        val screen = terms(firstLaunch = false)
        assertEquals("http://localhost:8931/terms.html?aa_webview=clock&oout=00001", loaded(screen.webView))
        // When opened without isFirstLaunch the agree button is hidden, not gone.
        assertEquals(View.INVISIBLE, screen.findViewById<Button>(R.id.button_next).visibility)
        // Up without consent tells the clock to end the app; with it, only this screen closes.
        screen.onOptionsItemSelected(home)
        // Without acceptUserPolicy, Up opens MainActivity with Finish_App instead of returning to
        // it.
        assertScreen(MainActivity::class.java, started(screen), "Finish_App")
        prefs.putBoolean("acceptUserPolicy", true)
        screen.onOptionsItemSelected(home)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun termsPageErrorShowsTheBundledPageWithoutAgree() {
        val screen = terms(firstLaunch = true)
        // Only a main-frame error swaps in the bundled asset page and hides the agree button.
        shadowOf(screen.webView).webViewClient.onReceivedError(screen.webView, request(mainFrame = true), refused)
        assertEquals(errorPage, loaded(screen.webView))
        assertEquals(View.INVISIBLE, screen.findViewById<Button>(R.id.button_next).visibility)
        assertOnlyBackCloses(screen)

        // With no URL in the settings, the bundled page is loaded directly at start.
        settings.clear()
        val noUrl = start(TermsOfUseActivity::class.java)
        assertEquals(errorPage, loaded(noUrl.webView))
    }

    @Test
    fun noticeStartStoresTheVersionsAndOpensTheTutorialOnFirstLaunch() {
        val screen = notice(Intent().putExtra("isFirstLaunch", true))
        assertEquals("http://localhost:8931/notice.html?aa_webview=clock", loaded(screen.webView))
        failPartsAndOpenAWindow(screen, screen.webView, R.id.button_opt_out)
        screen.findViewById<Button>(R.id.button_start).performClick()
        assertTrue(prefs.getBoolean("acceptPrivacyNotice", false))
        assertEquals("3.4", prefs.getString("noticeMajorVersion", "") + "." + prefs.getString("noticeMinorVersion", ""))
        assertScreen(TutorialActivity::class.java, started(screen), "isFirstLaunch")

        // A noticeUpdated start leads Start to MainActivity; assertScreen with no flags checks
        // only the target class.
        val updated = notice(Intent().putExtra("noticeUpdated", true))
        updated.findViewById<Button>(R.id.button_start).performClick()
        assertScreen(MainActivity::class.java, started(updated))
    }

    @Test
    fun noticeOptOutButtonOpensTheTrackingSetting() {
        val screen = notice(Intent().putExtra("isFirstLaunch", true))
        screen.findViewById<Button>(R.id.button_opt_out).performClick()
        // The opt-out button passes both isFirstLaunch and stopSendAA to the tracking screen.
        assertScreen(TrackingSettingActivity::class.java, started(screen), "isFirstLaunch", "stopSendAA")
    }

    @Test
    fun noticeViewOnlyUpAndBundledPage() {
        settings.clear()
        val screen = start(AboutPrivacyActivity::class.java)
        assertEquals(errorPage, loaded(screen.webView))
        assertEquals(View.INVISIBLE, screen.findViewById<Button>(R.id.button_start).visibility)
        // A second instance is used for the Back check because the first is still needed for the
        // Up checks.
        assertOnlyBackCloses(start(AboutPrivacyActivity::class.java))
        // Up finishes the screen only when both acceptUserPolicy and acceptPrivacyNotice are true;
        // with only the first set, it still asks MainActivity to end the app.
        prefs.putBoolean("acceptUserPolicy", true)
        screen.onOptionsItemSelected(home)
        assertScreen(MainActivity::class.java, started(screen), "Finish_App")
        prefs.putBoolean("acceptPrivacyNotice", true)
        screen.onOptionsItemSelected(home)
        assertTrue(screen.isFinishing)
    }
}
