/*
 * Shows the privacy notice in a WebView and lets the user either accept it or open the tracking
 * settings screen. onCreate reads the isFirstLaunch and noticeUpdated extras. If either is set,
 * both buttons are shown and the WebView gets a bottom margin; otherwise the buttons are hidden
 * and the action bar offers Up. onCreate also chooses the page: the bundled error page, or
 * notice_url when it is configured, with a query string added once MobileCore reports the privacy
 * status. onResume loads whatever url holds at that moment. Accepting stores the flag and the
 * notice versions, then goes to the tutorial on first launch or to MainActivity otherwise.
 */
package jp.or.evnedor.clock

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import app.clock.AnalyticsTracker
import app.clock.AppConfig.INSTANCE as AppConfig
import app.clock.PreferenceStore

import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus

class AboutPrivacyActivity : AppCompatActivity() {
    /**
     * Page loaded by onResume. onCreate replaces the empty default, and the privacy-status
     * callback may later extend it with a query string.
     */
    var url:String?=""
    lateinit var webView: WebView
    private var optOutButton: Button? = null
    private var startButton: Button? = null
    lateinit var prefs: PreferenceStore
    /**
     * Copied from the isFirstLaunch extra in onCreate. It decides where accepting leads, is
     * forwarded to the tracking settings screen, and stops onResume from starting the lifecycle.
     */
    var firstLaunch = false

    private val startClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // The flag is stored before lifecycleStart and before the next screen starts, so that
            // screen already sees acceptPrivacyNotice as true.
            prefs.putBoolean("acceptPrivacyNotice", true)
            MobileCore.lifecycleStart(null)

            // バージョンアップを保存
            val majorVersion = AppConfig.getDefaultSettings()["notice_major_version"]!!
            prefs.putString("noticeMajorVersion", majorVersion)
            val minorVersion = AppConfig.getDefaultSettings()["notice_minor_version"]!!
            prefs.putString("noticeMinorVersion", minorVersion)
            // The two versions are read back with X as the fallback, so the log shows what was
            // actually stored.
            Log.d("acceptPrivacyNotice", "ノーティスVer " + prefs.getString("noticeMajorVersion", "X")  + "." +  prefs.getString("noticeMinorVersion", "X") + "に了解")

            if(firstLaunch){
                Log.d("acceptPrivacyNotice", "初回起動 チュートリアルへ")
                // チュートリアル画面へ
                val intent = Intent(this@AboutPrivacyActivity, TutorialActivity::class.java)
                intent.putExtra("isFirstLaunch", true)
                startActivity(intent)
                // On first launch this screen is finished, so Back from the tutorial does not
                // return to the notice.
                finish()
            }
            else{
                Log.d("acceptPrivacyNotice", "初回起動でない とけい画面へ")
                // とけい画面へ
                val intent = Intent(this@AboutPrivacyActivity, MainActivity::class.java)
                // Unlike the first-launch branch, finish is not called here.
                startActivity(intent)
            }
        }
    }

    /**
     * CLEAR_TOP removes the activities above an existing MainActivity in the task, including this
     * one. Finish_App is passed for MainActivity to read. The context only builds the Intent;
     * startActivity runs on this activity.
     */
    fun returnToMainActivity(context: Context) {
        Log.d("AboutPrivacyActivity", "終了インテントをMainActivityに送る")
        val intent = Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("Finish_App", true)
        startActivity(intent)
    }

    private val optOutClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            val intent = Intent(this@AboutPrivacyActivity, TrackingSettingActivity::class.java)
            // When stopSendAA is on this activity's own intent, onResume skips page tracking.
            intent.putExtra("stopSendAA", true)
            intent.putExtra("isFirstLaunch", firstLaunch)
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_privacy)

        optOutButton = findViewById<Button>(R.id.button_opt_out)
        // The !! calls require the layout to contain button_opt_out and button_start.
        optOutButton!!.setOnClickListener(optOutClickListener)
        startButton = findViewById<Button>(R.id.button_start)
        startButton!!.setOnClickListener(startClickListener)

        webView = findViewById<WebView>(R.id.webview2)
        webView.setWebViewClient(object : android.webkit.WebViewClient() {
            // A failure of the page itself replaces it with the bundled network_error.html.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                var errorText:String = "${error.errorCode} : ${error.description}"
                Log.e("onReceivedError", "AboutPrivacyActivity webView loadERROR:$errorText")
                val path:String = "file:///android_asset/network_error.html"
                // Failures of images, scripts or other subresources are only logged, and the
                // notice stays on screen.
                if (request.isForMainFrame) webView.loadUrl(path)
            }
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
                Log.e("http error: ", "AboutPrivacyActivity webView http ERROR:$response")
                // On an HTTP error for the page itself neither button is offered, so the notice
                // cannot be accepted or declined without being shown.
                if (request?.isForMainFrame == true) {
                    optOutButton!!.setVisibility(View.INVISIBLE)
                    startButton!!.setVisibility(View.INVISIBLE)
                }
                super.onReceivedHttpError(view, request, response)
            }
            //loadした後にwebClientがあるwebViewに別URLを表示してしまわないようにする
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                Log.d("shouldOverrideUrlLoad", "webViewClient shouldOverrideUrlLoading Requires N")
                var url:String = request.url.toString()
                // Returning true cancels navigation inside the WebView. Every non-empty link
                // therefore opens outside the app through ACTION_VIEW, and the notice stays in
                // place. NEW_TASK is set because the start uses view.context.
                if(url != ""){
                    var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    view.context.startActivity(intent)
                    return true
                }
                return false
            }
            //loadした後にwebClientがあるwebViewに別URLを表示してしまわないようにする
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.d("shouldOverrideUrlLoad", "webViewClient shouldOverrideUrlLoading")
                // Same rule for platforms that call the older string overload instead of the
                // request one.
                if(url != ""){
                    var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    view.context.startActivity(intent)
                    return true
                }
                return false
            }
        })
        // setSupportMultipleWindows is enabled below, so links that ask for a new window reach
        // NewWindowChromeClient, which opens the tapped link externally.
        webView.webChromeClient = NewWindowChromeClient()

        prefs = PreferenceStore(this)

        // Both extras default to false, so a launch without them takes the view-only path below.
        firstLaunch = intent.getBooleanExtra("isFirstLaunch", false)
        val updated = intent.getBooleanExtra("noticeUpdated", false)
        Log.d("onCreate", "isFirst:" + firstLaunch + "noticeUpdated:" + updated)

        if (updated) {
            Log.d("AboutPrivacyActivity", "ノーティス メジャーバージョンアップ")
        }
        if (firstLaunch) {
            Log.d("AboutPrivacyActivity", "利用規約未同意(初回起動)")
        }

        // View-only mode: with neither a first launch nor a notice update there is nothing to
        // accept.
        if (!firstLaunch && !updated) {
            // ActionBarにBackボタン表示
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            startButton!!.visibility = View.INVISIBLE
            optOutButton!!.visibility = View.INVISIBLE
        } else {
            // Acceptance mode: the buttons sit over the bottom of the screen, which is why the
            // margin follows.
            startButton!!.visibility = View.VISIBLE
            optOutButton!!.visibility = View.VISIBLE


            //下部のスタートボタンの分だけ marginBottom つけます。
            val params = webView.layoutParams as ViewGroup.MarginLayoutParams
            // R.dimen.webview_marginBottom の値にします
            params.setMargins(
                params.leftMargin,
                params.topMargin,
                params.rightMargin,
                resources.getDimension(R.dimen.webview_marginBottom).toInt()
            )
            // The changed margin only takes effect because the params are assigned back to the
            // view.
            webView.layoutParams = params
        }

        //webViewの設定
        val ws = webView.settings
        //javascriptを有効にする
        ws.javaScriptEnabled = true
        ws.builtInZoomControls = true
        ws.allowContentAccess = true
        ws.loadsImagesAutomatically = true
        ws.setLoadWithOverviewMode(true)
        ws.setSupportZoom(false)
        ws.useWideViewPort = true
        ws.setSupportMultipleWindows(true)
        //キャッシュがあればキャッシュから読み込む
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
        // Without a notice_url, this bundled page is shown and LOAD_CACHE_ELSE_NETWORK stays in
        // effect.
        url = "file:///android_asset/network_error.html"
        Log.d("aa", "file:///android_asset/network_error.html")
        if(AppConfig.getDefaultSettings()!!["notice_url"]!=null)
        {  val a_privacy_url = AppConfig.getDefaultSettings()?.get("notice_url")
            this.url = a_privacy_url
            Log.d("aa", a_privacy_url.toString())

            // The remote notice uses normal cache rules instead of preferring the cache.
            ws.setCacheMode(WebSettings.LOAD_DEFAULT)

            // The status arrives in a callback. The query is appended when the callback runs, and
            // onResume loads url as it is at that point.
            MobileCore.getPrivacyStatus(object :
                AdobeCallback<MobilePrivacyStatus>{
                override fun call(privacyStatus: MobilePrivacyStatus?) {
                    Log.d("TrackingSettingActivity", "AA getPrivacyStatus=" + privacyStatus.toString())
                    var oOut:String = ""
                    // For example, OPT_IN gives notice_url + ?aa_webview=clock. OPT_OUT, UNKNOWN
                    // or null give the longer query.
                    if(privacyStatus== MobilePrivacyStatus.OPT_IN){
                        oOut = "?aa_webview=clock"
                    }
                    else
                    {
                        oOut = "?aa_webview=clock&oout=00001"
                    }
                    url = url + oOut
                }
            })

        }
    }

    /**
     * Back first steps through the WebView history. Only when there is no history does it reach
     * the acceptUserPolicy check below.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack() ) {
                // 戻れる場合、戻る
                Log.d("AboutPrivacyActivity", "webView内でback")
                webView.goBack()
                return true
            }
        }

        // This checks "acceptUserPolicy", not the privacy notice flag. If it is false, Back
        // finishes the screen instead of using the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !prefs.getBoolean("acceptUserPolicy", false)) {
            finish()
            return true
        }

        // With acceptUserPolicy true, the default Back handling applies.
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Up also steps back through the WebView history first, but its exit rule is stricter than
     * Back's: it finishes only when both acceptUserPolicy and acceptPrivacyNotice are true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (webView.canGoBack()) {
                    Log.d("AboutPrivacyActivity", "webview back")
                    webView.goBack()
                } else if (prefs.getBoolean("acceptUserPolicy", false) && prefs.getBoolean("acceptPrivacyNotice", false)
                ) {
                    // 既に利用約款とプライバシーに同意済なら、画面を閉じる
                    Log.d("AboutPrivacyActivity", "finish this Activity")
                    finish()
                } else {
                    //どちらか一方、同意してないなら
                    Log.d("AboutPrivacyActivity", "終了intent → main")
                    returnToMainActivity(this)
                }
                // Up is consumed whichever branch ran.
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        AnalyticsTracker().stopTracking()
        MobileCore.lifecyclePause()
        // Handler() binds to the calling thread's looper, here the main thread, and
        // MainActivity.MediaReleaseTask runs 300 ms after the pause.
        Handler().postDelayed(MainActivity.MediaReleaseTask(), 300)
    }

    override fun onResume() {
        // A stopSendAA extra on this activity's intent suppresses the page-view call.
        val stopSendAA = intent.getBooleanExtra("stopSendAA", false)
        if(!stopSendAA){
            AnalyticsTracker().trackPage(
                "aboutPrivacy",
                "プライバシーについて",
                "top",
                "aboutPrivacy")
        }
        MobileCore.setApplication(this.getApplication())
        MobileCore.getPrivacyStatus(object :
            AdobeCallback<MobilePrivacyStatus>{
            override fun call(privacyStatus: MobilePrivacyStatus?) {
                // On first launch the lifecycle is not started here; the Start button's listener
                // starts it after acceptance.
                if(!firstLaunch){
                    if(privacyStatus== MobilePrivacyStatus.OPT_IN){
                        MobileCore.lifecycleStart(null)
                    }
                }
            }
        })

        super.onResume()
        Log.d("onResume", "webViewStart URL:" + url)
        // url is loaded on every resume, so coming back from another screen reloads the start
        // page.
        val startUrl = url
        if(startUrl != null) {
            webView.loadUrl(startUrl)
        }
    }
}
