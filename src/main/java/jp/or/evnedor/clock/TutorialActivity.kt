/*
 * Shows a tutorial screen whose background image follows the device orientation, and closes it
 * from a back button or the hardware back key. When the activity is opened with the isFirstLaunch
 * extra set, closing it also starts MainActivity. onResume starts page tracking and asks the Adobe
 * SDK for the privacy status, which is handled by PrivacyCallback. onPause stops tracking, pauses
 * the lifecycle and schedules MainActivity.MediaReleaseTask after 300 ms.
 */
package jp.or.evnedor.clock

import app.clock.AnalyticsTracker
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.adobe.marketing.mobile.MobileCore

class TutorialActivity : AppCompatActivity() {
    private lateinit var backButton: Button
    /**
     * Read once in onCreate from the isFirstLaunch extra, and false when that extra is absent.
     */
    private var firstLaunch: Boolean = false
    private val backClickListener = View.OnClickListener { view -> finishTutorial() }
    /**
     * Looked up in onResume, and the orientation handlers rely on it having been set there first.
     */
    private var tutorialImage: ImageView? = null

    /**
     * Only a first launch opens MainActivity before finishing; otherwise the activity just
     * finishes.
     */
    fun finishTutorial() {
        if (this.firstLaunch) {
            Log.d("TutorialActivity", "BackMain")
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }

    /**
     * Picks the portrait drawable for portrait and the landscape one for every other orientation
     * value, including undefined.
     */
    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        Log.d("tutorialActivity", "回転")
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            tutorialImage!!.setImageResource(R.drawable.tutorial_bg_1st_port)
            Log.d("tutorialActivity", "縦")
            return
        }
        tutorialImage!!.setImageResource(R.drawable.tutorial_bg_1st_land)
        Log.d("tutorialActivity", "横")
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_tutorial)

        this.backButton = findViewById<Button>(R.id.button_back)
        this.backButton.setOnClickListener(this.backClickListener)

        this.firstLaunch = intent.getBooleanExtra("isFirstLaunch", false)
        if (this.firstLaunch) {
            Log.d("TutorialActivity", "初回起動")
        }
    }

    override fun onKeyUp(keyCode: Int, keyEvent: KeyEvent): Boolean {
        Log.d("TutorialActivity", "onKeyUp" + keyCode + keyEvent)
        // Acts only on a released back key during a first launch; any other key, or back outside a
        // first launch, gets the default handling.
        if (keyEvent.action != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK || !this.firstLaunch) {
            return super.onKeyUp(keyCode, keyEvent)
        }
        Log.d("TutorialActivity", "初回起動時のバックキー押下")
        finishTutorial()
        // Returning true consumes the event, so the default back handling does not also run.
        return true
    }

    override fun onPause() {
        super.onPause()
        Log.d("TutorialActivity", "onPause")

        //アナリティクスの設定を停止
        AnalyticsTracker().stopTracking()

        MobileCore.lifecyclePause()

        //MainActivity.MediaReleaseTaskタスクを呼ぶ。0.3秒後（300ミリ秒後）
        Handler().postDelayed(MainActivity.MediaReleaseTask(), 300)
    }

    override fun onResume() {
        //アナリティクス起動
        AnalyticsTracker().trackPage("tutorial", "チュートリアル", "top", "tutorial")

        MobileCore.setApplication(this.application)
        // The status is delivered to PrivacyCallback, which starts the lifecycle only on opt-in.
        MobileCore.getPrivacyStatus(PrivacyCallback)

        super.onResume()

        Log.d("TutorialActivity", "Start onResume")

        // Fetched again on every resume, and the orientation check matches onConfigurationChanged
        // so the image fits the current rotation.
        tutorialImage = findViewById<ImageView>(R.id.image_tutorial)
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            tutorialImage!!.setImageResource(R.drawable.tutorial_bg_1st_port)
        } else {
            tutorialImage!!.setImageResource(R.drawable.tutorial_bg_1st_land)
        }
    }

    fun showTrackingSetting(view: View) {
        //NOP
    }

    fun acceptUserPolicy(view: View) {
        //NOP
    }

}
