/*
 * Runs the launch screen: on each resume it loads remote settings and a notice version on a
 * background thread, then on the main thread chooses the next screen or a blocking dialog. The
 * choice follows a fixed order: terms consent, privacy-notice consent, stored term and notice
 * major versions against the settings, then OS level, app version and service status. Only when
 * every check passes does it open MainActivity. Screens are reached by storing an Intent in
 * nextIntent and posting MainStarter half a second later. Dialogs are reached by storing their
 * title and message in fields and posting a dialog runnable that reads them when it runs;
 * cancelling a dialog calls onResume directly, so loading and checks repeat.
 */
package jp.or.evnedor.clock

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Window
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus

import app.clock.AppConfig.INSTANCE as AppConfig
import app.clock.LifeCycleHandler
import app.clock.NoticeVersionFetcher
import app.clock.PreferenceStore
import app.clock.TermInfoLoader

import kotlinx.coroutines.runBlocking

class SplashActivity : AppCompatActivity() {
    /**
     * Filled by navigateToNextScreen just before a dialog runnable is posted, and read by that
     * runnable about 500 ms later, so both must be set before the post.
     */
    private var dialogTitle: String? = null
    private var dialogMessage: String? = null
    /**
     * Holds the most recently built dialog; each dialog runnable overwrites it when it runs.
     */
    private var dialog: AlertDialog? = null

    // 画面
    private var nextIntent: Intent? = null

    /**
     * Created in onCreate; navigateToNextScreen dereferences it with !!, so that method must not
     * run before onCreate.
     */
    private var settings: PreferenceStore? = null

    /**
     * Builds the custom dialog title with instance as its Context, so onCreate must have set
     * instance first. Padding is given in dp, scaled by the display density and truncated by
     * toInt. At density 2.0, 24 dp gives 48 px on the sides and 20 dp gives 40 px at top and
     * bottom.
     */
    private fun buildTitleView(titleText: String?): TextView 
    {
        val title = TextView(instance)
        title.text = titleText
        title.setTextAppearance(R.style.TextAppearance_AppCompat_Title)
        val titleSidePadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 24f,
            resources.displayMetrics
        ).toInt()
        val titleTopBottomPadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 20f,
            resources.displayMetrics
        ).toInt()
        title.setPadding(
            titleSidePadding, titleTopBottomPadding, 
            titleSidePadding, titleTopBottomPadding)
        return title
    }
    
    
    // 画面遷移処理
    private fun navigateToNextScreen() 
    {
        // Runs on the main thread after the settings loaded successfully. The first matching case
        // wins: terms not accepted, privacy notice not accepted, term major version changed,
        // notice major version changed, then the OS, app and service gates. Each screen case posts
        // MainStarter after 500 ms, and each gate case posts its dialog after 500 ms.
        val appVersion: Long    // アプリのバージョン
        val jsonVersion: Long   // jsonのバージョン
        // The map is dereferenced with !! here and again whenever a dialog text is read, so a null
        // map throws before any branch is taken.
        val settingsHashMap :HashMap<String, String> = AppConfig.getDefaultSettings()!!
        val serviceStatus : Int        // (0：サービス中) (1：一時休止中) (2：サービス終了) 
        val requiredOS : Int
        val termMajorVersionHP: String? = settingsHashMap["term_major_version"] // 利用規約のメジャーバージョン
        val noticeMajorVersionHP: String? = settingsHashMap["notice_major_version"] // ノーティスのメジャーバージョン

        // バージョンの取得
        appVersion = parseVersionNumber(getVersionName(this))
        // Both versions are parsed before any consent check, so a missing or malformed
        // required_app throws even on a first launch. Example: installed "1.2.0" gives 1002000 and
        // required "1.3.0" gives 1003000, which later selects the update dialog.
        jsonVersion = parseVersionNumber(settingsHashMap.get("required_app")!!)

        if (settings!!.getBoolean("acceptUserPolicy", false)) {
            if (settings!!.getBoolean("acceptPrivacyNotice", false)) {

                // Any difference counts as a version update, including the empty default when
                // nothing was saved; only equal strings skip the terms screen.
                val majorVer = settings!!.getString("termMajorVersion", "")
                if (majorVer != termMajorVersionHP) {
                    // 利用規約メジャーバージョンアップ
                    nextIntent = Intent(this, TermsOfUseActivity::class.java).putExtra("isFirstLaunch", false).also {
                        it.putExtra("isVersionUpTerms", true)
                        // Every consent and update route sets stopSendAA to true; only the
                        // MainActivity routes leave it out.
                        it.putExtra("stopSendAA", true)
                    }
                    Log.d("SplashActivity","利用規約メジャーバージョンアップ 利用規約へ遷移")
                    // Handler() binds to the calling thread's Looper, which is the main one here
                    // because onResume calls this method inside runOnUiThread.
                    Handler().postDelayed(MainStarter(), 500)
                } else {
                    // 利用規約未更新
                    val majorVerNotice = settings!!.getString("noticeMajorVersion", "")
                    if (majorVerNotice != noticeMajorVersionHP) {
                        // ノーティスメジャーバージョンアップ
                        nextIntent =
                            Intent(this, AboutPrivacyActivity::class.java).putExtra("isFirstLaunch", false)
                                .also {
                                    it.putExtra("noticeUpdated", true)
                                    it.putExtra("stopSendAA", true)
                                }
                        Log.d(
                            "SplashActivity",
                            "ノーティスメジャーバージョンアップ ノーティス画面へ遷移"
                        )
                        Handler().postDelayed(MainStarter(), 500)
                    } else {
                        // 利用規約未更新・ノーティス未更新
                        if (AppConfig.getDefaultSettings() == null) {
                            // 取得エラー時
                            Log.d("SplashActivity", "config hashmap取得エラー")
                            // Unlike the other routes, this one starts MainActivity at once
                            // without MainStarter. When the app is not in the foreground and
                            // visible, it does nothing and the splash stays.
                            if (LifeCycleHandler.isInForeground() &&
                                LifeCycleHandler.isVisible()
                            ) {
                                nextIntent = Intent(instance, MainActivity::class.java)
                                startActivity(nextIntent)
                                finish()
                            }
                            return
                        } else {
                            // A missing key throws at !!, and a non-numeric value makes toInt
                            // throw NumberFormatException.
                            serviceStatus = settingsHashMap.get("service_status")!!.toInt()
                            requiredOS = settingsHashMap.get("required_os")!!.toInt()
                            Log.d("SplashActivity", "service.json service_status: " + serviceStatus)

                            // The three gates run in a fixed order and only the first failing one
                            // shows a dialog. Example: SDK 28 with required_os 29 shows the OS
                            // dialog even if the app is also out of date.
                            val handler = Handler()

                            // OSバージョン取得
                            val osVersion = android.os.Build.VERSION.SDK_INT

                            // OSバージョン チェック
                            if (osVersion < requiredOS) {
                                Log.d("SplashActivity", "OSアップデート誘導へ")
                                dialogTitle = AppConfig.getDefaultSettings()!!.get("OSupdate_title")
                                dialogMessage = AppConfig.getDefaultSettings()!!.get("OSupdate_message")
                                handler.postDelayed(OsUpdateDialog(), 500)//0.5秒後に実行
                            } else
                            // アプリバージョン チェック
                            if (appVersion < jsonVersion) {
                                Log.d("SplashActivity", "3アプリアップデート→" + 3)
                                // アップデートダイアログ 表示
                                dialogTitle = AppConfig.getDefaultSettings()!!.get("Appupdate_title")
                                dialogMessage = AppConfig.getDefaultSettings()!!.get("Appupdate_message")
                                Log.d(
                                    "SplashActivity",
                                    "3アプリアップデート→" + dialogMessage + dialogTitle
                                )
                                handler.postDelayed(AppUpdateDialog(), 500)//0.5秒後に実行
                            } else
                            // サービス状況 チェック
                                if (serviceStatus != 0) {
                                Log.d(
                                    "SplashActivity",
                                    "1一時休止or2サービス終了→" + serviceStatus
                                )
                                // Status 1 and status 2 share the same service_title and
                                // service_message texts; only 0 passes.
                                dialogTitle = AppConfig.getDefaultSettings()!!.get("service_title")
                                dialogMessage = AppConfig.getDefaultSettings()!!.get("service_message")
                                handler.postDelayed(ServiceStopDialog(), 500)
                            } else {
                                // 全チェック通過時 サービス中画面遷移にふりわけ

                                // サービス中
                                Log.d("SplashActivity", "サービス中 MainActivityへ遷移")
                                // サービス中 画面遷移
                                if (LifeCycleHandler.isInForeground() &&
                                    LifeCycleHandler.isVisible()
                                ) {
                                    // This is posted only when the app is in the foreground and
                                    // visible now. MainStarter checks the same condition again
                                    // when it runs; if either check fails, the splash stays until
                                    // the next resume.
                                    nextIntent = Intent(this, MainActivity::class.java)
                                    handler.postDelayed(MainStarter(), 500)//0.5秒後に実行
                                }
                            }
                        }
                    }
                }
            } else {
                // プライバシー・ノーティス未同意
                nextIntent = Intent(this, AboutPrivacyActivity::class.java).putExtra("isFirstLaunch", true).also {
                    it.putExtra("noticeUpdated", false)
                    it.putExtra("stopSendAA", true)
                }
                Log.d("SplashActivity","ノーティス未同意 ノーティス画面へ遷移")
                Handler().postDelayed(MainStarter(), 500)
            }
        } else {
            // 利用規約未同意
            nextIntent = Intent(this, TermsOfUseActivity::class.java).putExtra("isFirstLaunch", true).also {
                it.putExtra("isVersionUpTerms", false)
                it.putExtra("stopSendAA", true)
            }
            Log.d("SplashActivity","初回起動 利用規約へ遷移")
            Handler().postDelayed(MainStarter(), 500)
        }
    }


    /**
     * Used for both the installed versionName and required_app so the two compare as Longs.
     * getVersionName returns an empty string when the package lookup fails, and the parse below
     * then throws.
     */
    private fun parseVersionNumber(versionString: String): Long {
        // versionName
        // String.split()の引数は正規表現なので「.」は「\\.」とする
        Log.d("SplashActivity", "versionName:" + versionString)
        // Joins the dot-separated parts, each padded to three digits, into one integer after
        // dropping trailing empty parts, so "2.1.3" becomes 2001003 and "1.10.0" (1010000) stays
        // below "2.0.0" (2000000). An empty or non-numeric string makes toLong throw
        // NumberFormatException.
        val versionNum = TextUtils.join("",versionString.split("\\.".toRegex()).dropLastWhile{ it.isEmpty() }.map { it.padStart(3, '0') }).toLong()
        Log.d("SplashActivity", "versionNum:" + versionNum)
        return versionNum
    }

    // オプトイン済みの場合に送る
    internal inner class PrivacyOptInCallback(private val isOptIn: Boolean) :
        AdobeCallback<MobilePrivacyStatus> {
        /**
         * Starts Adobe lifecycle tracking only when the terms were accepted on this device and the
         * SDK reports OPT_IN; any other status starts nothing. isOptIn is captured when onResume
         * builds the callback, so later changes to the preference are not seen.
         */
        override fun call(mobilePrivacyStatus: MobilePrivacyStatus) {
            if (isOptIn && mobilePrivacyStatus == MobilePrivacyStatus.OPT_IN) {
                MobileCore.lifecycleStart(null)
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.splash)
        // Set before any title or dialog is built, since buildTitleView and the dialog runnables
        // take their Context from it.
        SplashActivity.instance = this
        settings = PreferenceStore( this)


        // PrivacyStatusの取得
        MobileCore.getPrivacyStatus(object : AdobeCallback<MobilePrivacyStatus> {
            override fun call(mobilePrivacyStatus: MobilePrivacyStatus) {
                Log.d("onCreate", "AA getPrivacyStatus=" + mobilePrivacyStatus.toString())
            }

        })
    }

    override fun onPause() {
        super.onPause()
        // Pairs with lifecycleStart in PrivacyOptInCallback and runs on every pause, whether or
        // not tracking was started.
        MobileCore.lifecyclePause()
        Log.d("SplashActivity", "onPause ")
    }

    override fun onResume() {
        super.onResume()
        // A fresh store is read here rather than the settings field; the same local is read again
        // on the main thread after loading ends.
        val settings = PreferenceStore(this)
        // 同意取得済みかどうか
        val isOptIn = settings.getBoolean("acceptUserPolicy", false)

        // ライフサイクルを登録
        MobileCore.setApplication(this.application)

        // オプトインの取得
        MobileCore.getPrivacyStatus(PrivacyOptInCallback(isOptIn))

        // The settings load on a thread of their own, so the main thread is not held while the
        // requests run. runBlocking holds that thread until loadSettings returns, and the result
        // then decides on the main thread which of the three branches below runs.
        Thread(Runnable {
            // The loader's ConfigLoaderActivity objects make a Handler, which needs a Looper.
            Looper.prepare()
            val successFlag = runBlocking {
                TermInfoLoader().loadSettings()
            }

            // お知らせページのバージョン取得(メジャーかマイナーかは関係なく取得)
            val fetcher = NoticeVersionFetcher()
            // The fetch runs on this background thread before the hop to the main thread, so the
            // next screen is chosen only after it returns; its result is not read here.
            val url = getString(R.string.notice_version_url)
            fetcher.fetch(url)

            runOnUiThread {
                // A parser's fallback has already opened MainActivity and finished the splash, or
                // Back has closed it while the settings loaded.
                if (isFinishing) return@runOnUiThread

                // Success always goes through the full check order. On failure, a user who has
                // already given both consents still reaches MainActivity, and only other users get
                // the network error dialog.
                if (successFlag) {
                    // 設定ファイル取得成功の場合画面遷移
                    Log.d("onResume","設定ファイル取得成功 画面遷移")
                    navigateToNextScreen()
                } else if (settings.getBoolean("acceptUserPolicy", false) &&
                    settings.getBoolean("acceptPrivacyNotice", false)) {
                    // 設定ファイル取得失敗の場合、許諾を取得しているとけい画面へ
                    Log.d("onResume","設定ファイル取得失敗 許諾が取れている為とけい画面へ")
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()

                } else {
                    // 設定ファイル取得失敗の場合
                    // スプラッシュにとどまる → 手動操作でアプリ終了 or ネットワークエラーダイアログ表示
                    Log.d("onResume", "設定ファイル取得失敗 アラートダイアログ表示")
                    // The dialog's button and its cancel both call onResume, which starts a new
                    // loading thread and retries from the beginning.
                    Handler().postDelayed(NetworkErrorDialog(), 500)
                }
            }
        }, "SplashSettingsLoader").start()
    }
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Shown when SDK_INT is below required_os. The button opens the device-info settings page, and
     * if no activity handles it, opens the main settings page instead; both use
     * FLAG_ACTIVITY_NEW_TASK because they are started from a dialog callback.
     */
    inner class OsUpdateDialog : Runnable //Android OSバージョン更新ダイアログ
    {
        override fun run() {
            val mDialogBuilder = AlertDialog.Builder(getActivity()!!
                , R.style.AlertDialogTheme
            )
                .setCustomTitle(buildTitleView(dialogTitle))
                .setMessage(dialogMessage).setPositiveButton(resources.getString(R.string.os_update_button),
                    DialogInterface.OnClickListener { _,
                                                 _ ->
                        val intent =
                            Intent(android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            val intent =
                                Intent(android.provider.Settings.ACTION_SETTINGS)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                    })
                .setOnCancelListener(DialogInterface.OnCancelListener {
                    // Calls onResume directly, so the settings load again and every check runs
                    // again; if the OS is still too old, this dialog returns.
                    this@SplashActivity.onResume()
                })
                .setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
                    var ret = false
                    // On key release, Back dismisses the dialog and closes the splash, ending the
                    // launch. Any other key, and Back on press, goes to the activity's onKeyDown,
                    // whose result tells the dialog whether the key was used.
                    when (event.action) {
                        KeyEvent.ACTION_UP -> when (keyCode) {
                            KeyEvent.KEYCODE_BACK -> {
                                dialog?.dismiss()
                                this@SplashActivity.finish()
                                ret = true
                            }
                        }
                    }
                    if (!ret) {
                        ret = this@SplashActivity.onKeyDown(keyCode, event)
                    }
                    ret
                })
            dialog = mDialogBuilder.create()
            dialog!!.show()
        }
    }

    /**
     * Has no button, so the only way out is cancelling, which reruns onResume. While
     * service_status stays non-zero, the same dialog appears again after each retry.
     */
    inner class ServiceStopDialog : Runnable //サービス休止or終了ダイアログ
    {
        override fun run() {
            val mDialogBuilder = AlertDialog.Builder(getActivity()!!
                , R.style.AlertDialogTheme
            )
                .setCustomTitle(buildTitleView(dialogTitle))
                .setMessage(dialogMessage)
                .setOnCancelListener(DialogInterface.OnCancelListener {
                    this@SplashActivity.onResume()
                })
            dialog = mDialogBuilder.create()
            dialog!!.show()
        }
    }

    inner class AppUpdateDialog : Runnable //アプリバージョン更新ダイアログ
    {
        override fun run() {
            // The button opens play_store_url with ACTION_VIEW. Cancelling reruns onResume, so
            // once the installed version reaches required_app the app-version gate passes.
            val mDialogBuilder = AlertDialog.Builder(getActivity()!!
                , R.style.AlertDialogTheme
            )
                .setCustomTitle(buildTitleView(dialogTitle))
                .setMessage(dialogMessage)
                .setOnCancelListener(DialogInterface.OnCancelListener {
                    this@SplashActivity.onResume()
                })
                .setPositiveButton(resources.getString(R.string.app_update_button),
                    DialogInterface.OnClickListener { _,
                                                 _ ->
                        val url = resources.getString(R.string.play_store_url)
                        val uri = Uri.parse(url)
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            uri
                        )
                        startActivity(intent)
                    })
            dialog = mDialogBuilder.create()
            dialog!!.show()
        }
    }

    /**
     * Runs 500 ms after being posted and reads nextIntent at that moment, so the latest assignment
     * wins. If the app has left the foreground or is hidden, nothing happens and the splash stays
     * until the next onResume runs the checks again.
     */
    internal inner class MainStarter : Runnable {
        override fun run() {
            // 次の画面へ遷移
            if (LifeCycleHandler.isInForeground() &&
                LifeCycleHandler.isVisible()
            ) {
                if (nextIntent != null) {
                    startActivity(nextIntent)
                    this@SplashActivity.finish()
                }
            }
        }

    }

    /**
     * Shown only when loading failed and consent is incomplete. Its texts come from resources
     * rather than from dialogTitle and dialogMessage. The button and cancel both retry through
     * onResume, while Back on release closes the splash.
     */
    inner class NetworkErrorDialog : Runnable //ネットワークエラーダイアログ
    {
        private val tag = "NWErrorDialogHandler"
        override fun run() {
            val mDialogBuilder = AlertDialog.Builder(getActivity()!!
                , R.style.AlertDialogTheme
            )
                .setCustomTitle(buildTitleView(resources.getText(R.string.splash_network_error_title).toString()))
                .setMessage(resources.getText(R.string.splash_network_error_message))
                .setPositiveButton(resources.getText(R.string.splash_network_error_positive_button),
                    DialogInterface.OnClickListener {
                            _,
                            _ ->
                        this@SplashActivity.onResume()
                    }
                )
                .setOnCancelListener(DialogInterface.OnCancelListener {
                    this@SplashActivity.onResume()
                })
                .setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
                    var ret = false
                    when (event.action) {
                        KeyEvent.ACTION_UP -> when (keyCode) {
                            KeyEvent.KEYCODE_BACK -> {
                                dialog?.dismiss()
                                this@SplashActivity.finish()
                                ret = true
                            }
                        }
                    }
                    if (!ret) {
                        ret = this@SplashActivity.onKeyDown(keyCode, event)
                    }
                    ret
                })
            dialog = mDialogBuilder.create()
            dialog!!.show()
        }
    }



    // インスタンスの取得
    companion object {
        // インスタンス
        var instance: SplashActivity? = null

        /** バージョンナンバーの取得  */
        fun getVersionName(context: Context): String {
            // Returns the installed versionName, or an empty string when getPackageInfo throws
            // NameNotFoundException.
            val pm = context.packageManager
            var name: String = ""
            try {
                val packageInfo =
                    pm.getPackageInfo(context.packageName, 0)
                name = packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return name
        }

        // アクティビティの取得
        fun getActivity() : SplashActivity? {
            // Every dialog runnable dereferences this with !!, so onCreate must have set instance
            // before any of them runs.
            return instance
        }
    }
}
