/*
 * Tests the tracking switch, the tutorial and the licence screen. The switch is compared with the
 * analytics SDK's privacy status in both directions, and the tutorial's back button behaves
 * differently on first launch than when opened from settings.
 */
package jp.or.evnedor.clock

import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class InformationScreensTest : AppTest() {

    /**
     * Each call starts a new TrackingSettingActivity, so the switch's initial state is read from
     * the SDK again.
     */
    private fun trackingSwitch() = start(TrackingSettingActivity::class.java).findViewById<Switch>(R.id.tracking_switch)

    @Test
    fun trackingSwitchShowsAndSetsThePrivacyStatus() {
        MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_OUT)
        val switch = trackingSwitch()
        assertFalse(switch.isChecked)
        // Setting isChecked in code fires the switch's change listener, which updates the privacy
        // status without a click.
        switch.isChecked = true
        assertEquals(MobilePrivacyStatus.OPT_IN, privacyStatus())
        assertTrue(trackingSwitch().isChecked)

        switch.isChecked = false
        assertEquals(MobilePrivacyStatus.OPT_OUT, privacyStatus())
        assertFalse(trackingSwitch().isChecked)
    }

    @Test
    fun tutorialShowsThePortraitImageAndLeadsToTheClockOnFirstLaunch() {
        val tutorial = start(TutorialActivity::class.java, Intent().putExtra("isFirstLaunch", true))
        val image = tutorial.findViewById<ImageView>(R.id.image_tutorial)
        assertEquals(R.drawable.tutorial_bg_1st_port, shadowOf(image.drawable).createdFromResId)
        // On first launch back leads on to the clock and closes the tutorial.
        tutorial.findViewById<Button>(R.id.button_back).performClick()
        assertScreen(MainActivity::class.java, started(tutorial))
        assertTrue(tutorial.isFinishing)

        // Without isFirstLaunch, back only closes the tutorial and starts nothing.
        val fromSettings = start(TutorialActivity::class.java)
        fromSettings.findViewById<Button>(R.id.button_back).performClick()
        assertNull(started(fromSettings))
        assertTrue(fromSettings.isFinishing)
    }

    @Test
    @Config(qualifiers = "land")
    fun tutorialShowsTheLandscapeImage() {
        val image = start(TutorialActivity::class.java).findViewById<ImageView>(R.id.image_tutorial)
        assertEquals(R.drawable.tutorial_bg_1st_land, shadowOf(image.drawable).createdFromResId)
    }

    @Test
    fun licenceScreenLoadsTheBundledLicences() {
        val screen = start(OSLisenceActivity::class.java)
        // The bundled licence page gets the same aa_webview query as the web pages.
        assertEquals("file:///android_asset/lisence.html?aa_webview=clock", shadowOf(screen.webView).lastLoadedUrl)
        // The asset is read directly to check that the licence text is packaged with the app.
        assertTrue(screen.assets.open("lisence.html").reader().readText().contains("Apache License"))
    }
}
