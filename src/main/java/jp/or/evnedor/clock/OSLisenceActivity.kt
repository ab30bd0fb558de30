/*
 * Shows the bundled open-source license page in a WebView, with an Up button that finishes the
 * screen. onResume records a page view and passes privacy-status handling to OptInCallback, which
 * starts the MobileCore lifecycle only when opted in. onPause stops tracking, pauses the lifecycle
 * and schedules MainActivity.MediaReleaseTask after 300 ms.
 */
package jp.or.evnedor.clock

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import app.clock.AnalyticsTracker

import com.adobe.marketing.mobile.MobileCore

class OSLisenceActivity : AppCompatActivity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the terms-of-use layout, which must contain a WebView with id webview.
        setContentView(R.layout.activity_terms_of_use)

        // ActionBarにBackボタン表示
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        webView = findViewById<WebView>(R.id.webview)
        val query = "?aa_webview=clock"
        // No WebViewClient is set, so the WebView's default link handling applies.
        webView.loadUrl("file:///android_asset/lisence.html$query")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        AnalyticsTracker().stopTracking()
        MobileCore.lifecyclePause()
        Handler().postDelayed(MainActivity.MediaReleaseTask(), 300)
    }

    override fun onResume() {
        AnalyticsTracker().trackPage("licence", "オープンソースライセンス", "top", "licence")
        MobileCore.setApplication(this.getApplication())
        MobileCore.getPrivacyStatus(OptInCallback)
        super.onResume()
    }

    // クリック時の処理
    fun acceptUserPolicy(v: View) {
    }

    fun showTrackingSetting(v: View) {
    }
}
