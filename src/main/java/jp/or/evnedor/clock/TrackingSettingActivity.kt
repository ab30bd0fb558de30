/*
 * Lets the user turn analytics tracking on or off with a switch. onCreate asks the SDK for the
 * privacy status, and once its callback has run, the switch is set on the main thread to match
 * OPT_IN. The switch listener turns later changes into optIn or optOut calls. Pause and resume
 * handle the page view and the SDK lifecycle the same way as the terms screen.
 */
package jp.or.evnedor.clock

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.widget.CompoundButton
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity

import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus

import app.clock.AnalyticsTracker

import kotlin.jvm.internal.Ref

class TrackingSettingActivity : AppCompatActivity() {

    private lateinit var trackingSwitch: Switch
    /**
     * Read from the isFirstLaunch extra. On a first launch, onResume does not start the SDK
     * lifecycle.
     */
    var firstLaunch = false
        private set

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracking_setting)
        val toolBar = supportActionBar
        toolBar?.setDisplayHomeAsUpEnabled(true)
        toolBar?.setDisplayShowTitleEnabled(false)

        firstLaunch = intent.getBooleanExtra("isFirstLaunch", false)
        trackingSwitch = findViewById<Switch>(R.id.tracking_switch)
        //現在のトラッキング権限をトグルに反映
        val optStatus = Ref.BooleanRef()
        optStatus.element = true
        // プライバシー状態を取得してからスイッチに反映する
        MobileCore.getPrivacyStatus(PrivacyStatusCallback(optStatus, object : Runnable {
            override fun run() {
                // The listener is already set when this runs, so a change from unchecked calls
                // optIn or optOut with the status just read.
                trackingSwitch.isChecked = optStatus.element
                Log.d("TrackingSettingActivity", "optStatus:${optStatus.element}")
            }
        }))
        //スイッチの状態変化をリスン
        trackingSwitch.setOnCheckedChangeListener(TrackingSwitchListener)
    }

    //Toolbar戻るボタン（<-）で戻る
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up simply closes the screen, because each switch change has already been
                // applied.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    //Activityの状態推移に伴い必要な処理
    public override fun onPause() {
        super.onPause()
        AnalyticsTracker().stopTracking()
        MobileCore.lifecyclePause()
        // Runs the same delayed media release as the terms screen, 300 ms after pausing.
        Handler().postDelayed(
            MainActivity.MediaReleaseTask(),
            300
        )
    }

    public override fun onResume() {
        if (!intent.getBooleanExtra("stopSendAA", false))
            AnalyticsTracker().trackPage("tracking", "識別子を用いたアクセス解析について", "top", "tracking")
        MobileCore.setApplication(application)
        MobileCore.getPrivacyStatus(object : AdobeCallback<MobilePrivacyStatus> {
            override fun call(status: MobilePrivacyStatus) {
                if (!firstLaunch) { //初回起動以外で、オプトイン状態のとき
                    if (status == MobilePrivacyStatus.OPT_IN) {
                        MobileCore.lifecycleStart(null)
                    }
                }
            }
        })
        super.onResume()
    }

    /**
     * The SDK may answer on its own thread and late, so the switch is set from here, on the main
     * thread, once the status is known.
     */
    private class PrivacyStatusCallback(val optStatus: Ref.BooleanRef, val applyStatus: Runnable) : AdobeCallback<MobilePrivacyStatus> {
        override fun call(status: MobilePrivacyStatus) {
            Log.d("TrackingSettingActivity", "AA getPrivacyStatus=${status.toString()}")
            // Any status other than OPT_IN, including unknown, shows the switch as off.
            optStatus.element = status == MobilePrivacyStatus.OPT_IN
            Handler(Looper.getMainLooper()).post(applyStatus)
        }
    }

    /**
     * One stateless object serves as the listener, and each change creates a new AnalyticsTracker
     * to apply the choice.
     */
    private object TrackingSwitchListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            if (isChecked) {
                Log.d("acceptSwitch on checked", "トラッキングを許可")
                AnalyticsTracker().optIn()
            } else {
                Log.d("acceptSwitch on checked", "トラッキングを拒否")
                AnalyticsTracker().optOut()
            }
        }
    }
}
