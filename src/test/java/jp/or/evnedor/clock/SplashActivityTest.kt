/*
 * Robolectric tests follow the launcher splash screen to the screen it opens or the dialog it
 * shows. Each test sets consent preferences and per-file settings overrides, and then opens the
 * activity from the manifest's launch intent. It waits for the background settings loader and runs
 * the work that loader posted to the main thread. It then checks the started intent or the latest
 * dialog. The inherited fields prefs, overrides and settings carry state across the steps of a
 * single test, so a later step sees what an earlier one wrote.
 */
package jp.or.evnedor.clock

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch

class SplashActivityTest : AppTest() {
    private lateinit var splash: SplashActivity

    /** Opens the launcher activity that the manifest names. */
    private fun open() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // This fails at once if the manifest's launcher is some other activity, so no test runs
        // against the wrong screen.
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        splash = start(SplashActivity::class.java, intent)
    }

    /** Waits for the splash's settings load, runs what it posts, and returns the screen it starts. */
    private fun loaded(): Intent? {
        // The loader thread is found by its name and joined for up to ten seconds. A thread that
        // has already ended returns at once, and if no thread matches, nothing waits. Joining must
        // come before idle(), or the result the loader posts may not be queued yet.
        Thread.getAllStackTraces().keys.filter { it.name == "SplashSettingsLoader" }.forEach { it.join(10000) }
        idle()
        return started(splash)
    }

    private fun launch(): Intent? {
        open()
        return loaded()
    }

    /**
     * The default major versions of "1" reach the clock in allGoodOpensTheClock, so passing "0"
     * makes one stored version fall behind.
     */
    private fun consent(termMajor: String = "1", noticeMajor: String = "1") {
        prefs.putBoolean("acceptUserPolicy", true)
        prefs.putBoolean("acceptPrivacyNotice", true)
        prefs.putString("termMajorVersion", termMajor)
        prefs.putString("noticeMajorVersion", noticeMajor)
    }

    /** The dialog the splash shows; its texts must hold each of the given ones. */
    private fun dialog(vararg expected: String): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The expected text is the failure message, so a failed check names the text that is
        // missing.
        expected.forEach { assertTrue(it, texts(dialog).contains(it)) }
        return dialog
    }

    @Test
    fun consentAndVersionRoutes() {
        // With no preferences stored, the splash treats the launch as a first launch. Each later
        // step overwrites preferences left by the one before it.
        assertScreen(TermsOfUseActivity::class.java, launch(), "isFirstLaunch")

        prefs.putBoolean("acceptUserPolicy", true)
        assertScreen(AboutPrivacyActivity::class.java, launch(), "isFirstLaunch")

        consent(termMajor = "0")
        assertScreen(TermsOfUseActivity::class.java, launch(), "isVersionUpTerms")

        consent(noticeMajor = "0")
        assertScreen(AboutPrivacyActivity::class.java, launch(), "noticeUpdated")
    }

    @Test
    fun allGoodOpensTheClock() {
        consent()
        assertScreen(MainActivity::class.java, launch())
        assertEquals("http://localhost:8931/terms.html", settings["teams_page_url"])
        assertEquals("http://localhost:8931/notice.html", settings["notice_url"])
        assertEquals("1", settings["notificationId"])
    }

    @Test
    fun updateDialogsLeadToSettingsAndStore() {
        consent()
        // A required OS of "99" is above the device's level. Nothing starts until the dialog's
        // positive button is pressed.
        overrides["config.json"] = stub("config.json").replace("\"required_os\": \"21\"", "\"required_os\": \"99\"")
        assertNull(launch())
        clickPositive(dialog("OSアップデートのお知らせ", "端末のOSをアップデートしてください。"))
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, started(splash)!!.action)

        // Requiring "1.0.1", one patch above the stub's "1.0.0", triggers the app-update dialog
        // instead. Its button opens the store URL.
        overrides["config.json"] = stub("config.json").replace("\"required\": \"1.0.0\"", "\"required\": \"1.0.1\"")
        assertNull(launch())
        clickPositive(dialog("アップデートのお知らせ", "新しいバージョンのアプリをご利用ください。"))
        val store = started(splash)!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse(splash.getString(R.string.play_store_url)), store.data)

        // A two-digit part counts as one part: 1.10.0 is below 2.0.0.
        shadowOf(splash.packageManager).getInternalMutablePackageInfo(splash.packageName).versionName = "1.10.0"
        overrides["config.json"] = stub("config.json").replace("\"required\": \"1.0.0\"", "\"required\": \"2.0.0\"")
        assertNull(launch())
        dialog("アップデートのお知らせ")
    }

    @Test
    fun serviceStatusShowsItsDialog() {
        consent()
        // A service_status of 2 stops the launch at the end-of-service dialog.
        overrides["service.json"] = stub("service.json").replace("\"service_status\": 0", "\"service_status\": 2")
        assertNull(launch())
        dialog("サービス終了", "このサービスは終了しました。")
    }

    @Test
    fun serverDown() {
        // A null override makes that file fail to load. With all four failing, the splash shows
        // the network-error dialog.
        listOf("service.json", "config.json", "notification.json", "notice_version.json").forEach { overrides[it] = null }
        assertNull(launch())
        val error = dialog(splash.getString(R.string.splash_network_error_title), splash.getString(R.string.splash_network_error_message))

        // The retry button loads the settings again.
        overrides.clear()
        clickPositive(error)
        assertScreen(TermsOfUseActivity::class.java, loaded(), "isFirstLaunch")

        consent()
        // A failing service.json alone still leads to the clock once consent is stored.
        overrides["service.json"] = null
        assertScreen(MainActivity::class.java, launch())
    }

    @Test
    fun malformedSettingsFileOpensTheClock() {
        val config = stub("config.json")
        // The cases are a missing required_os, a config cut off before "terms", unparsable JSON,
        // an unexpected extra field, and an empty notification list.
        val malformed = listOf(
            "service.json" to "{\"service_status\": 0}",
            "config.json" to config.replace("\"required_os\": \"21\",", ""),
            "config.json" to config.substringBefore(",\n  \"terms\"") + "\n}",
            "config.json" to "{",
            "service.json" to "{\"service_status\": 0, \"statuses\": 1}",
            "notification.json" to "{\"notification\": []}"
        )
        // The clock opens even without consent, so a malformed file skips the consent routes.
        listOf(false, true).forEach { consented ->
            if (consented) consent()
            malformed.forEach { (file, text) ->
                overrides.clear()
                // Clearing settings keeps values saved by an earlier case from leaking into the
                // next one.
                settings.clear()
                overrides[file] = text
                assertScreen(MainActivity::class.java, launch())
                assertTrue(splash.isFinishing)
                assertNull(started(splash))
            }
        }
    }

    @Test
    fun settingsLoadLeavesTheMainThreadFree() {
        // The one-count latch holds back the settings answer until it is counted down.
        hold = CountDownLatch(1)
        open()
        // The splash has resumed while the settings server has not answered yet.
        assertNull(started(splash))
        hold!!.countDown()
        assertScreen(TermsOfUseActivity::class.java, loaded(), "isFirstLaunch")
        assertFalse(timedOut)
    }
}
