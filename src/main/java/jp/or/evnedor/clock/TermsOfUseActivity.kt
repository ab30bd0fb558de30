/*
 * Shows the terms page in a WebView and records the user's agreement. onCreate reads the launch
 * extras to decide whether the agree button shows, sets up the WebView and picks the page URL,
 * which a privacy status callback may extend with query parameters; onResume then loads whatever
 * currentUrl holds. Pressing the button stores the accepted flag and the configured term versions
 * in pref, opens AboutPrivacyActivity and ends this screen. Links and new windows leave the
 * WebView for an external app. Back keys first step through the WebView history before they close
 * the screen or send MainActivity the finish extra.
 */
package jp.or.evnedor.clock

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus

import app.clock.AnalyticsTracker
import app.clock.AppConfig.INSTANCE as AppConfig
import app.clock.PreferenceStore

/**
 * 利用規約を表示し、同意を受け付ける画面
 */
class TermsOfUseActivity : AppCompatActivity() {
    /**
     * Set in onCreate and used by onKeyUp, onOptionsItemSelected and onResume, so those depend on
     * onCreate having run first.
     */
    lateinit var webView: WebView

    /**
     * Holds the acceptance flags and term versions. It is created in onCreate after the WebView
     * setup, and the back handlers read it to choose between closing this screen and ending the
     * app.
     */
    lateinit var pref: PreferenceStore

    /**
     * True only when the starting intent carried isFirstLaunch. It decides where acceptance leads
     * and whether onResume starts the SDK lifecycle.
     */
    var firstLaunch = false
        private set

    private lateinit var nextButton: Button
    /**
     * The page that onResume loads. It starts empty, onCreate sets it to the bundled error page,
     * and it is replaced by the configured URL when there is one; a null value skips loading.
     */
    var currentUrl: String? = ""

    private val acceptClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            //利用規約・ノーティス同意し、フラグをTrueに変える
            pref.putBoolean("acceptUserPolicy", true)
            // Both version keys must be present in the default settings. A missing key throws on
            // the reads below, after acceptUserPolicy has already been stored.
            val config = AppConfig.defaultSettings
            //規約バージョンも今用意しているバージョンに変更
            pref.putString("termMajorVersion", config["term_major_version"]!!)
            pref.putString("termMinorVersion", config["term_minor_version"]!!)
            Log.d(
                "acceptAndNext",
                "利用規約Ver ${pref.getString("termMajorVersion", "X")}.${pref.getString(
                    "termMinorVersion",
                    "X"
                )}に同意"
            )
            val nextIntent = Intent(this@TermsOfUseActivity, AboutPrivacyActivity::class.java)
            // On a first launch the notice screen is told so through the extra. Otherwise the
            // stored notice acceptance is cleared, so the notice must be agreed to again after the
            // new terms.
            if (firstLaunch) {
                //初回起動時はNoticeへ
                Log.d("acceptAndNext", "初回起動 ノーティス画面へ")
                nextIntent.putExtra("isFirstLaunch", true)
            } else {
                Log.d("acceptAndNext", "2回目以降の同意。ノーティス同意フラグをリセットしノーティス画面へ")
                pref.putBoolean("acceptPrivacyNotice", false)// リセット
            }
            // Passes stopSendAA, the same extra that onResume here reads to skip sending the page
            // view.
            nextIntent.putExtra("stopSendAA", true)
            startActivity(nextIntent)
            // Finishing removes this screen from the back stack, so going back from the next
            // screen does not return to the terms.
            finish()
        }
    }

    // 新しいウィンドウを開く要求は、リンク先を外部アプリで開く
    class PopupWindowChromeClient : WebChromeClient() {
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            message: Message?
        ): Boolean {
            Log.d("onCreateWindow", "webChromeClient onCreateWindow")
            // For a link that opens a new window, the hit test extra holds the link URL, which is
            // handed to an external app. A window that script opens has none, and nothing opens.
            val result = view!!.hitTestResult
            val data = result.extra
            val context = view.context
            if (data != null) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(browserIntent)
            }
            // The default handler declines the new window, so the WebView opens nothing itself;
            // only the external intent above shows the link.
            return super.onCreateWindow(view, isDialog, isUserGesture, message)
        }
    }

    /**
     * CLEAR_TOP drops any activities above an existing MainActivity, and Finish_App is passed for
     * MainActivity to act on.
     */
    fun openMainActivity(context: Context) {
        Log.d("UserPolicyActivity", "終了インテントをMainActivityに送る")

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        intent.putExtra("Finish_App", true)
        startActivity(intent)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_of_use)
        // The listener is attached before pref is created further down. A click can only arrive
        // after onCreate returns, and by then pref is set.
        nextButton = findViewById(R.id.button_next)
        nextButton.setOnClickListener(acceptClickListener)

        webView = findViewById(R.id.webview)
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                Log.e(
                    "onReceivedError",
                    "UserPolicyActivity webView loadERROR:${error.errorCode} : ${error.description}"
                )
                // When the page itself fails, the button is hidden so the user cannot agree while
                // the error page is shown. A failed image or other part of the page changes nothing.
                if (request.isForMainFrame) {
                    nextButton.visibility = View.INVISIBLE
                    webView.loadUrl("file:///android_asset/network_error.html")
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?

            ) {
                Log.e("http error: ", "UserPolicyActivity webView http ERROR:$errorResponse")
                // The page's own error response still shows, but agreeing stays impossible.
                if (request?.isForMainFrame == true) nextButton.visibility = View.INVISIBLE
                super.onReceivedHttpError(view, request, errorResponse)
            }

            /**
             * 空でないURLへの遷移は外部アプリで開く
             * @return trueを返すとwebViewで処理されない
             */
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Newer platform levels call this form. Both overrides send any nonempty URL out
                // of the app and return true, so the WebView does not navigate past the first
                // page. An empty URL returns false and the WebView loads it itself.
                Log.d("shouldOverrideUrlLoad", "webViewClient shouldOverrideUrlLoading Requires N")
                val url = request.url.toString()
                var action = false
                if (url != "") {
                    val browserIntent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    view.context.startActivity(browserIntent)
                    action = true
                }
                return action
            }

            // Older form that receives the URL as a string, handled the same way.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.d("shouldOverrideUrlLoad", "webViewClient shouldOverrideUrlLoading")
                var action = false
                if (url != "") {
                    val browserIntent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    view.context.startActivity(browserIntent)
                    action = true
                }
                return action
            }
        }
        // Together with setSupportMultipleWindows(true) below, this routes links that ask for a
        // new window to onCreateWindow.
        webView.webChromeClient = PopupWindowChromeClient()

        pref = PreferenceStore(this)
        // Both extras default to false, so a plain start shows the terms read-only, with only the
        // Up button to leave.
        firstLaunch = intent.getBooleanExtra("isFirstLaunch", false)
        val isVersionUp = intent.getBooleanExtra("isVersionUpTerms", false)

        Log.d("onCreate", "isFirst:$firstLaunch" + "isVesionUpTerms:$isVersionUp")

        //初回起動でも規約更新でもなければ同意ボタンを隠し、ツールバーの戻るボタンを使う
        if (!firstLaunch && !isVersionUp) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            nextButton.visibility = View.INVISIBLE
        } else { //初回起動時・規約更新時は利用規約同意ボタン表示
            Log.d("UserPolicyActivity", "利用規約同意要求画面")
            nextButton.visibility = View.VISIBLE
            // The cast requires the layout to give the WebView margin-capable params. The extra
            // bottom margin keeps the page clear of the visible button.
            val params = webView.layoutParams as ViewGroup.MarginLayoutParams
            // 利用規約に同意ボタンの分だけマージンを変える
            params.setMargins(
                params.leftMargin,
                params.topMargin,
                params.rightMargin,
                resources.getDimension(R.dimen.webview_marginBottom).toInt()
            )
            webView.layoutParams = params
        }
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = true//指でズームが使える
        webSettings.allowContentAccess = true
        webSettings.loadsImagesAutomatically = true
        webSettings.loadWithOverviewMode = true
        webSettings.setSupportZoom(false)
        webSettings.useWideViewPort = true
        webSettings.setSupportMultipleWindows(true)
        // The bundled or cached copy is preferred by default. A web URL below switches back to
        // LOAD_DEFAULT.
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        //設定に規約ページのURLがなければエラーページを表示する
        currentUrl = "file:///android_asset/network_error.html"
        val params = AppConfig.defaultSettings
        val url = params["teams_page_url"]
        // Example: a value beginning with http gets LOAD_DEFAULT, and after an OPT_IN answer it
        // ends in ?aa_webview=clock. A value beginning with neither http nor www keeps the
        // cache-first mode and gets no parameters.
        if (url != null) {
            currentUrl = url
            if (url.substring(0, 4) == "http" || url.substring(0, 3) == "www") { //Web上のページなら標準のキャッシュ設定にし、計測用パラメータを付ける
                webSettings.cacheMode = WebSettings.LOAD_DEFAULT
                // The callback rewrites currentUrl, and onResume loads whatever currentUrl holds
                // at the time it runs.
                MobileCore.getPrivacyStatus(object : AdobeCallback<MobilePrivacyStatus> {
                    override fun call(status: MobilePrivacyStatus) {
                        Log.d(
                            "TrackingSettingActivity",
                            "AA getPrivacyStatus=${status.toString()}"
                        )
                        currentUrl = if (status == MobilePrivacyStatus.OPT_IN) {
                            "${currentUrl}?aa_webview=clock"
                        } else {
                            "${currentUrl}?aa_webview=clock&oout=00001" // オプトアウト時
                        }
                    }
                })
            }
        }
    }

    // Android戻るボタンでwebView内を前のページに戻る
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // A back press inside the WebView history is consumed here. Only when no history is left
        // does the key fall through to the checks below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                Log.d("UserPolicyActivity", "webView内でback")
                webView.goBack()
                return true
            }
        }
        // Without acceptance the screen just closes. With acceptance, the default key handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && !pref.getBoolean(
                "acceptUserPolicy",
                false
            )
        ) { //利用規約に同意していなければ画面を閉じる
            finish()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    // Listen for the Up button. ツールバーのバック矢印ボタンで前のviewに戻る
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Unlike the hardware back key, Up without acceptance sends MainActivity the finish extra
        // instead of only closing this screen.
        return when (item.itemId) {
            android.R.id.home -> {
                // back arrow of toolbar
                if (webView.canGoBack()) {
                    Log.d("UserPolicyActiity", "webview back")
                    webView.goBack()
                } else {
                    if (!pref.getBoolean(
                            "acceptUserPolicy",
                            false
                        )
                    ) { //利用規約に同意せずに戻るボタン押したらMainActivityに終了を伝える
                        Log.d("UserPolicyActiity", "終了intent → main")
                        openMainActivity(this)
                    } else {
                        Log.d("UserPolicyActiity", "finish this Activity")
                        finish()
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Activityの状態推移に伴い必要な処理
    public override fun onPause() {
        super.onPause()
        // Tracking stops and the SDK lifecycle pauses on every pause. onResume restarts the
        // lifecycle only when this is not a first launch and the status is OPT_IN.
        AnalyticsTracker().stopTracking()
        MobileCore.lifecyclePause() // Adobe
        // Runs MainActivity's MediaReleaseTask 300 ms later on the looper of the calling thread.
        Handler().postDelayed(MainActivity.MediaReleaseTask(), 300)
    }

    public override fun onResume() {
        // The page view is skipped when this screen was started with stopSendAA.
        if (!intent.getBooleanExtra("stopSendAA", false))
            AnalyticsTracker().trackPage("userpolicy", "利用規約", "top", "userpolicy")
        // The application is handed to the SDK again before each status query.
        MobileCore.setApplication(application)
        MobileCore.getPrivacyStatus(object : AdobeCallback<MobilePrivacyStatus> {
            override fun call(status: MobilePrivacyStatus) {
                if (!firstLaunch) {
                    if (status == MobilePrivacyStatus.OPT_IN) {
                        MobileCore.lifecycleStart(null)
                    }
                }
            }
        })
        super.onResume()
        Log.d("onResume", "webViewStart URL:$currentUrl")
        val url = currentUrl
        if (url != null) {
            // The page is loaded on every resume, so returning from an external app shows the
            // starting page again.
            webView.loadUrl(url)
        }
    }

    // 空のConfigurationから作ったコンテキストでWebViewを生成する
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class LollipopFixedWebView : WebView {
        /**
         * createConfigurationContext with an empty Configuration gives the WebView a context whose
         * resources follow that configuration rather than the activity's. The default arguments
         * let Kotlin callers leave out the trailing parameters.
         */
        constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : super(context.createConfigurationContext(Configuration()), attrs, defStyleAttr, defStyleRes)

        /**
         * This two-argument form is the one layout inflation uses; it passes zero for both style
         * arguments.
         */
        constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)
    }
}
