/*
 * Shows an analog clock whose hands follow the system time, and plays an hourly chime with a
 * drop-in board animation timed around minute 59, second 54. A Timer task posts to the main thread
 * four times a second; each post rotates the hands that changed and checks whether a prepared
 * chime should start. scheduleAlarm sets an exact AlarmManager broadcast, and AlarmReceiver,
 * registered at runtime, accepts it only inside a three-second window before starting the sound
 * and animation; the animation's end listener then schedules the next hour. The companion object
 * holds the activity instance, the shared MediaPlayer and its prepared flag, which the completion
 * and error listeners clear through getPlayer and setPlayer. onCreate must run first because it
 * sets the instance and prefs. onResume wires the views, design, timer and receiver, and onPause,
 * onStop and onDestroy stop ticking, release an idle player and cancel an unfinished animation.
 */
package jp.or.evnedor.clock

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.BounceInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.adobe.marketing.mobile.MobileCore
import app.clock.AnalyticsTracker
import app.clock.AppConfig.INSTANCE as AppConfig
import app.clock.DesignRepository
import app.clock.DomoRepository
import app.clock.LifeCycleHandler
import app.clock.PreferenceStore
import java.util.Calendar
import java.util.Date
import java.util.Random
import java.util.Timer
import java.util.TimerTask

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Set in onCreate and never cleared here; getActivity, getWindowTop and the dialogs built
         * with instance!! all need onCreate to have run.
         */
        private var instance: MainActivity? = null
        /**
         * Non-null from creation until releasePlayer or the completion or error listener clears
         * it. startAlarmAudio treats a non-null value as a chime already under way and builds no
         * second player.
         */
        private var alarmPlayer: MediaPlayer? = null
        /**
         * Set by the prepared listener and reset wherever the player is released; checkMediaStart
         * starts nothing while it is false.
         */
        internal var playerPrepared = false
        /**
         * Period of ClockHandTask. At 250 ms the time is checked four times a second, so a new
         * second shows at most about a quarter second late.
         */
        private var tickPeriodMs: Int = 250
        /**
         * With alarmSecond, this gives a chime target of minute 59, second 54. AlarmReceiver
         * accepts deliveries at seconds 53 to 55 of that minute.
         */
        private var alarmMinute: Int = 59
        private var alarmSecond: Int = 54
        /**
         * Second at which checkMediaStart starts a prepared player, one second after the alarm
         * target.
         */
        private var startSecond: Int = 55
        /**
         * Delay before the drop-in when the chime sounds. A delivery at 59:54 plus 5000 ms plus
         * the 1000 ms animDurationMs lands near the full hour.
         */
        private var animDelayShortMs = 5000
        /**
         * Used instead of animDelayShortMs when the ringer mode is not normal and only the
         * animation runs.
         */
        private var silentDelayMs: Int = 6000
        /**
         * Pause between the end of the drop-in and the start of the exit phase.
         */
        private var secondAnimDelayMs: Int = 5000
        /**
         * Applies to the drop-in phase only.
         */
        private var animDurationMs: Int = 1000
        /**
         * Multiplier on the board's height for its hidden Y. At -2.0, a board 300 px tall sits at
         * -600, fully above its parent's top.
         */
        private var scaleFactor = -2.0f

        fun getActivity(): MainActivity? {
            return instance
        }

        /**
         * Returns the top of the window's visible display frame in pixels, which updateScreenSize
         * subtracts from the height. It dereferences instance, so it needs onCreate to have run.
         */
        fun getWindowTop(): Int {
            val rect = Rect()
            val window = getActivity()!!.window
            window.decorView.getWindowVisibleDisplayFrame(rect)
            return rect.top
        }

        fun getPlayer(): MediaPlayer? {
            return alarmPlayer
        }

        fun setPlayer(mediaPlayer: MediaPlayer?) {
            alarmPlayer = mediaPlayer
        }

        /**
         * Does nothing when no player exists. Otherwise it releases the player and resets both the
         * reference and playerPrepared, so the next alarm can create a new one.
         */
        fun releasePlayer() {
            if (getPlayer() != null) {
                Log.d("releaseMediaPlayer", "Mediaplayerが存在→リリースする")
                getPlayer()!!.release()
                setPlayer(null)
                playerPrepared = false
            }
        }

        /**
         * Releases only when LifeCycleHandler reports the app neither in the foreground nor
         * visible, so a chime playing on screen is left running.
         */
        fun releaseIfIdle() {
            if (!LifeCycleHandler.isInForeground() && !LifeCycleHandler.isVisible()) {
                Log.d("MainActivity", "releaseMediaPlayer")
                releasePlayer()
            }
        }
    }

    /**
     * Releases the player whenever LifeCycleHandler reports the app out of the foreground; unlike
     * releaseIfIdle, it does not look at visibility.
     */
    class MediaReleaseTask : Runnable {
        override fun run() {
            Log.d("judgeReleaseMediaPlayer", "バックグラウンド判定:" + LifeCycleHandler.isInForeground())
            if (!LifeCycleHandler.isInForeground()) {
                releasePlayer()
            }
        }
    }

    /**
     * Created during construction on the main thread, so it posts to that thread's looper, where
     * ClockHandTask may touch views.
     */
    val handler = Handler()
    private val sdkVersion = Build.VERSION.SDK_INT
    /**
     * Set in onCreate; every later use dereferences it with !!.
     */
    private var prefs: PreferenceStore? = null
    /**
     * Filled by updateScreenSize. The height is the longer side in portrait and the shorter in
     * landscape, minus the window top, and the animation targets are computed from it.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    private lateinit var secHand: ImageView
    private lateinit var minHand: ImageView
    private lateinit var hourHand: ImageView
    /**
     * Last hour (0 to 11), minute and second shown. ClockHandTask compares the calendar with these
     * and animates only the hands whose value changed.
     */
    private var hourValue = 0f
    private var minuteValue = 0f
    private var secondValue = 0
    /**
     * Holds the squared slop from computeTapSlop, set in onCreate.
     */
    private var tapSlop = 1
    /**
     * Recomputed by the global layout listener registered in onResume. The X value includes
     * clockLayout's left offset, and the Y value uses clockView's top alone.
     */
    private var clockCenterY = 0
    private var clockCenterX = 0
    /**
     * True when the last tick read AM_PM as AM.
     */
    private var isMorning = true
    lateinit var mainBack: FrameLayout
    /**
     * Id of the current design from prefs key pref_designId, default 0.
     */
    private var designId = 0
    private lateinit var backgroundView: View
    private lateinit var clockView: ImageView
    private lateinit var clockLayout: RelativeLayout
    private lateinit var domoImage: ImageView
    private lateinit var domoBoard: FrameLayout
    private lateinit var clockBack: ImageView
    private var designListDialog: AlertDialog? = null
    lateinit var settingListDialog: AlertDialog
    lateinit var notificationDialog: AlertDialog
    private lateinit var domoMessageView: TextView
    private lateinit var domoImageLayout: LinearLayout
    /**
     * The running or last chime animation; endDomoAnimation cancels it only while it is started.
     */
    private var animatorSet: AnimatorSet? = null
    private lateinit var domoLogo: ImageView
    /**
     * Built in onResume for alarmAction and reused by toggleOclockAlarmPref when the receiver is
     * registered again.
     */
    private var alarmFilter: IntentFilter? = null
    /**
     * Keeps checkNotification to one call per activity instance, though onResume runs many times.
     */
    private var notificationChecked = false

    /**
     * A cancelled Timer cannot schedule again, so startTicking always builds a new Timer and a new
     * task.
     */
    private var tickTimer: Timer? = null
    private var tickTask: TimerTask? = null

    /**
     * Runs on the Timer thread every tickPeriodMs. Each run starts a short thread that only posts
     * the real work to handler, so the calendar read, hand rotation and chime start check all run
     * on the main thread.
     */
    inner class ClockHandTask : TimerTask() {
        @SuppressLint("ObjectAnimatorBinding")
        override fun run() {
            val runnable = Runnable {
                handler.post(Runnable {
                    val nowTime = Calendar.getInstance()
                    val handMoved = mutableMapOf("sec" to false, "min" to false, "hour" to false)
                    // Each unit is compared with its cached value, and a difference marks that
                    // hand for animation and updates the cache. The cache starts at 0, so the
                    // first tick animates every hand whose current value is not zero.
                    if (secondValue != nowTime[Calendar.SECOND]) {
                        handMoved["sec"] = true
                        secondValue = nowTime[Calendar.SECOND]
                    }
                    if (minuteValue != nowTime[Calendar.MINUTE].toFloat()) {
                        handMoved["min"] = true
                        minuteValue = nowTime[Calendar.MINUTE].toFloat()
                    }
                    // Calendar.HOUR runs 0 to 11 in both halves of the day, which fits the
                    // 30-degree step below. AM_PM is read separately for isMorning.
                    if (hourValue != nowTime[Calendar.HOUR].toFloat()) {
                        handMoved["hour"] = true
                        hourValue = nowTime[Calendar.HOUR].toFloat()
                    }
                    val amPm = nowTime[Calendar.AM_PM]
                    // Runs on every tick, so it can be called up to four times within second 55.
                    // checkMediaStart's isPlaying test keeps the later calls from starting the
                    // player again.
                    checkMediaStart(secondValue)

                    // The hour hand moves half a degree per minute. At 3:30 it gets 3 × 30 + 30 /
                    // 2 = 105 degrees, the minute hand gets 30 × 6 = 180, and second 15 gives 90.
                    val hourDegree = hourValue * 30 + minuteValue / 2
                    val minuteDegree = minuteValue * 6
                    val secondDegree = secondValue * 6

                    if (handMoved["sec"]!!) {
                        rotateHand(secHand, secondDegree.toFloat())
                    }
                    if (handMoved["min"]!!) {
                        Log.d("animation", "分針 移動します")
                        rotateHand(minHand, minuteDegree)
                    }
                    if (handMoved["hour"]!!) {
                        Log.d("animation", "時針 移動します")
                        rotateHand(hourHand, hourDegree)
                    } else {
                        // Without an hour change, the hour hand is set directly on each tick, so
                        // it follows the minute's half-degree steps without animation.
                        hourHand.rotation = hourDegree
                    }
                    isMorning = amPm == Calendar.AM
                })
            }
            // A new thread per tick, which ends as soon as it has posted.
            Thread(runnable).start()
        }

        /**
         * Plays a 180 ms wobble: 1.2 degrees past the target, 0.6 short of it, then on it. The
         * first keyframe is an absolute angle, so the hand jumps next to the target instead of
         * sweeping from its old angle. Going from 354 to 0 at the minute therefore does not turn
         * backwards.
         */
        private fun rotateHand(hand: ImageView, degree: Float) {
            val animator = ObjectAnimator.ofFloat(hand, View.ROTATION, degree + 1.2f, degree - .6f, degree)
            animator.duration = 180
            animator.start()
        }
    }

    /**
     * Cancels any earlier timer and task first, so repeated onResume calls leave only one timer
     * running. The new task runs at once and then every tickPeriodMs.
     */
    fun startTicking() {
        tickTimer?.cancel()
        tickTimer = null
        tickTask?.cancel()
        tickTask = null

        tickTimer = Timer()
        tickTask = ClockHandTask()
        tickTimer!!.schedule(tickTask, Date(), tickPeriodMs.toLong())
    }

    /**
     * Cancels without clearing the references. startTicking cancels them again, which has no
     * further effect, and then replaces them.
     */
    fun stopTicking() {
        if (tickTimer != null) {
            tickTimer!!.cancel()
        }
        if (tickTask != null) {
            tickTask!!.cancel()
        }
    }

    /**
     * Only minute and second change, so the target is 59:54 of the current hour. Called after the
     * hour turns, it targets the new hour; called after the receiver's window (59:53 to 59:55), it
     * targets the next one.
     */
    fun scheduleAlarm() {
        // Uses the same action and request code 0 as cancelAlarm, so both build matching
        // PendingIntents. A new setExact replaces the earlier alarm, and cancel finds it.
        val intent = Intent(alarmAction)
        val pending =
            PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val alarmTime = Calendar.getInstance()
        // With alarmSecond 54, the hour moves ahead from 59:56 on. At 14:59:56 the target becomes
        // 15:59:54, while at 14:10:00 it stays 14:59:54.
        if (alarmTime[Calendar.MINUTE] == alarmMinute && alarmTime[Calendar.SECOND] >= alarmSecond + 2) {
            alarmTime.add(Calendar.HOUR_OF_DAY, 1)
        }
        alarmTime[Calendar.MINUTE] = alarmMinute
        alarmTime[Calendar.SECOND] = alarmSecond
        val alarmManager = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From Android 12, exact alarms need the user's permission. Without it, no alarm is set on
        // this call and a dialog offers the system settings screen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP, alarmTime.timeInMillis, pending
                )
            } else {
                AlertDialog.Builder(this).setTitle("SAMPLE CLOCK")
                    .setMessage("このアプリをお使いいただくには「アラームとリマインダー」へのアクセスを許可してください")
                    .setPositiveButton(
                        "本体設定へ進む"
                    ) { dialog: DialogInterface?, which: Int ->
                        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                        startActivity(intent)
                    }.show()
            }
        } else {
            // Before Android 12, the alarm may also fire while the device is idle.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, alarmTime.timeInMillis, pending
            )
        }
        Log.d("Mainactivity", "時報登録完了")
    }

    /**
     * AlarmReceiver reads this to decide whether the chime plays. It is loaded from pref_alarmIsOn
     * in onResume, switched by the toggle and held false while a notice dialog is open.
     */
    private var alarmOn: Boolean? = true

    private val alarmReceiver = AlarmReceiver()
    /**
     * Shared by the IntentFilter and the PendingIntent, so the scheduled broadcast reaches
     * alarmReceiver.
     */
    private val alarmAction = "oclock_alarm_start_signal"

    /**
     * Registered at runtime in onResume and toggleOclockAlarmPref, and unregistered in cancelAlarm
     * and on the back key.
     */
    inner class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val nowTime = Calendar.getInstance()
            Log.d(
                "clock",
                "intent:" + intent.action.toString() + "nowSec:" + nowTime[Calendar.SECOND]
            )
            val nowSecond = nowTime[Calendar.SECOND]
            // With alarmSecond 54, the window is seconds 53 to 55 of minute 59: a delivery at
            // 14:59:55 plays, while one at 14:59:52 is rescheduled. Inside the window nothing is
            // rescheduled here, because startAlarmAnimation's end listener calls scheduleAlarm.
            if (intent.action == alarmAction && nowSecond > alarmSecond - 2 && nowSecond < alarmSecond + 2 && nowTime[Calendar.MINUTE] == alarmMinute) {
                if (alarmOn!!) {
                    Log.d("clock", "時報ON")
                    startAlarmAudio(context)
                    showRandomDomo()
                } else {
                    Log.d("clock", "時報OFF")
                }
            } else {
                // Any other delivery, whether early, late or with another action, only sets the
                // next alarm.
                scheduleAlarm()
            }
        }
    }

    /**
     * Acts only when no player exists and LifeCycleHandler reports the app both in the foreground
     * and visible. In every other case neither sound nor animation starts.
     */
    private fun startAlarmAudio(context: Context) {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        Log.d(
            "oclockAlarmAction",
            "visible,foreground:" + LifeCycleHandler.isVisible() + LifeCycleHandler.isInForeground()
        )
        if (alarmPlayer != null) {
            Log.d("clock", "mediaplayer生成済み 再生しない")
        } else if (LifeCycleHandler.isInForeground() && LifeCycleHandler.isVisible()) {
            // Ringer modes other than normal get the animation alone, with silentDelayMs in place
            // of animDelayShortMs.
            if (am.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                Log.d("clock", "マナーモード 時報再生しません...")
                releaseIfIdle()
                startAlarmAnimation(silentDelayMs)
            } else {
                startAlarmAnimation(animDelayShortMs)
                // The player is created after the animation starts. Playback is started either in
                // the prepared listener below, when MainActivity is reported not resumed, or by
                // checkMediaStart at startSecond.
                alarmPlayer = MediaPlayer.create(context, R.raw.jihou)
                alarmPlayer!!.setOnErrorListener(ReleaseOnErrorListener)
                alarmPlayer!!.setOnPreparedListener {
                    Log.d("clockLog", "mediaplayer onPreparedListener")
                    playerPrepared = true
                    if (!LifeCycleHandler.isMainActivityResumed()) {
                        startMediaPlayback()
                    }
                }
                // The completion and error listeners release the shared player and clear it, which
                // lets the next alarm create a new one.
                alarmPlayer!!.setOnCompletionListener(ReleaseOnCompletionListener)
            }
        } else {
            Log.d(
                "clock",
                "アプリがバックグラウンドです　再生しない" + LifeCycleHandler.isVisible() + LifeCycleHandler.isInForeground()
            )
        }
    }

    /**
     * Runs two phases in sequence. After startDelay, the board and the layout holding domoImage
     * bounce into view over animDurationMs; after secondAnimDelayMs, the board leaves upward and
     * the layout downward. Orientation is locked for the run because every target is computed now
     * from screenHeight; the end listener unlocks it and sets the next alarm.
     */
    private fun startAlarmAnimation(startDelay: Int) {
        Log.d("oclockAlarmAnimation", "アニメーション開始")
        lockOrientation()
        animatorSet = AnimatorSet()
        val animSet1 = AnimatorSet()
        val bottomResourceDimension =
            resources.getDimension(R.dimen.oclock_alarm_domo_anim_margin_bottom)
        val bottomDimension =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomResourceDimension, resources.displayMetrics)
        val extraDrop: Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 29f, resources.displayMetrics
        )//固定値
        // Puts the layout's bottom bottomDimension above the screen bottom, then lowers it by
        // extraDrop. With screenHeight 1857, layout height 400, bottomDimension 100 and extraDrop
        // 87, Y is 1857 - 400 - 100 + 87 = 1444.
        val clockMoveHeight = screenHeight - domoImageLayout.height - bottomDimension + extraDrop
        val clockUpAnim = ObjectAnimator.ofFloat(domoImageLayout, View.Y, clockMoveHeight)
        val interpolator = BounceInterpolator()
        clockUpAnim.interpolator = interpolator
        // The board's landing Y comes from a dimension resource chosen by orientation.
        val boardTop: Float = if (isPortrait()) {
            resources.getDimension(R.dimen.oclock_alarm_board_animation_portrait_Y)
        } else {
            resources.getDimension(R.dimen.oclock_alarm_board_animation_landscape_Y)
        }
        val boardUpAnim = ObjectAnimator.ofFloat(domoBoard, View.Y, boardTop)
        boardUpAnim.interpolator = interpolator
        Log.d("oclockAnimation", "ボード出現y:" + boardTop.toInt())
        Log.d("oclockAnimation", "どーもくん出現y:" + clockMoveHeight.toInt())
        Log.d(
            "oclockAnimation",
            "どーもくんframe height:" + domoImageLayout.height
        )
        Log.d("oclockAnimation", "底マージン:" + bottomDimension.toInt())
        animSet1.playTogether(boardUpAnim, clockUpAnim)
        // Only the first phase gets animDurationMs. The second phase sets no duration, so its
        // animators use ObjectAnimator's default of 300 ms.
        animSet1.duration = animDurationMs.toLong()
        animSet1.startDelay = startDelay.toLong()
        val animSet2 = AnimatorSet()
        // Half the layout's height past the bottom edge; with 1857 and 400 that is 2057.
        val clockMoveHeight2 = screenHeight + domoImageLayout.height / 2.0f
        val clockUpAnim2 = ObjectAnimator.ofFloat(domoImageLayout, View.Y, clockMoveHeight2)
        // The board leaves to scaleFactor times its height, the same position moveOutOfDisplay
        // uses.
        val boardUpAnim2 = ObjectAnimator.ofFloat(domoBoard, View.Y, scaleFactor * domoBoard.height.toFloat())
        Log.d(
            "oclockAnimation",
            "どーもくん消えるy:" + clockMoveHeight2
        )
        animSet2.playTogether(boardUpAnim2, clockUpAnim2)
        animSet2.startDelay = secondAnimDelayMs.toLong()
        // before() starts the exit phase only after the drop-in phase ends.
        animatorSet!!.play(animSet1).before(animSet2)
        animatorSet!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator) {}
            // AnimatorSet.cancel also sends onAnimationEnd, so a run interrupted by
            // endDomoAnimation still unlocks orientation and sets the next alarm.
            override fun onAnimationEnd(p0: Animator) {
                Log.d("onAnimationEnd", "アニメーションが終わりました")
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                scheduleAlarm()
            }
            override fun onAnimationCancel(p0: Animator) {}
            override fun onAnimationRepeat(p0: Animator) {}
        })
        animatorSet!!.start()
    }

    /**
     * Picks one entry of DomoRepository's list at random and loads its image and logo by drawable
     * name. The list must not be empty, since nextInt(0) throws.
     */
    private fun showRandomDomo() {
        val rep = DomoRepository()
        val domoList = rep.loadDomos()
        val select = Random()
        val domoNumber = select.nextInt(domoList!!.count())
        val randomImgId =
            resources.getIdentifier(domoList[domoNumber].src, "drawable", packageName)
        Log.d("domoImage", domoList[domoNumber].src)
        domoImage.setImageResource(randomImgId)
        val logoImgId = resources.getIdentifier(
            domoList[domoNumber].logoSrc,
            "drawable",
            packageName
        )
        domoLogo.setImageResource(logoImgId)
        val nowHour = Calendar.getInstance()
        // The message names the coming hour. At 14:59:54 the copy reads 15:59:54, which is PM with
        // HOUR 3; at 23:59:54 it becomes AM with HOUR 0.
        nowHour.add(Calendar.HOUR, 1)
        val ampm = if (nowHour[Calendar.AM_PM] == Calendar.AM) {
            "ごぜん"
        } else {
            "ごご"
        }
        var domoMessage: String =
            ampm + nowHour[Calendar.HOUR].toString() + "時"
        domoMessage += domoList[domoNumber].jihoMessage
        domoMessageView.text = domoMessage
    }

    /**
     * Requires a non-null player.
     */
    private fun startMediaPlayback() {
        Log.d("clocklog", "setOnPreparedListener 時報再生開始" + Calendar.getInstance().get(Calendar.SECOND) + "秒")
        alarmPlayer!!.start()
    }

    /**
     * Starts only when a player exists, the second equals startSecond, the player is prepared and
     * it is not already playing.
     */
    private fun checkMediaStart(second: Int) {
        if (alarmPlayer != null) {
            if (second == startSecond) {
                if (!alarmPlayer!!.isPlaying && playerPrepared) {
                    Log.d("judgeStartMediaPlayer", "判定OK 再生します")
                    startMediaPlayback()
                }
            }
        }
    }

    /**
     * Rebuilds the PendingIntent that scheduleAlarm uses, so AlarmManager.cancel matches it, then
     * unregisters the receiver; unregisterReceiver throws IllegalArgumentException if the receiver
     * is not registered. requestCode is only logged.
     */
    fun cancelAlarm(context: Context, requestCode: String) {
        val intent = Intent(alarmAction)
        val pi =
            PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val alarmManager: AlarmManager = context.getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pi)
        unregisterReceiver(alarmReceiver)
        Log.d("clock", "時報登録削除 requestCode:$requestCode")
    }

    /**
     * design must be non-null. For backgroundMode png, the orientation picks a portrait or
     * landscape drawable; any other mode parses colorBack with Color.parseColor, which throws on a
     * string it does not accept. The pedestal and clock face images are then set by drawable name.
     */
    fun applyDesign(design: DataDesign?, isPortraitOrientation: Boolean?) {
        Log.d("clock", "changeBackground" + design!!.id.toString())
        if (design.backgroundMode == "png") {
            var backImgId: Int
            if (isPortraitOrientation!!) {
                backImgId = resources.getIdentifier(
                    design.srcBackPortrait, "drawable", packageName
                )
            } else {
                backImgId = resources.getIdentifier(
                    design.srcBackLandscape, "drawable", packageName
                )
            }
            mainBack.setBackgroundResource(backImgId)
        } else {
            mainBack.setBackgroundColor(Color.parseColor(design.colorBack))
        }
        val pedestalImgId = resources.getIdentifier(
            design.srcPedestal,
            "drawable",
            packageName
        )
        clockBack.setImageResource(pedestalImgId)
        val clockImgId = resources.getIdentifier(
            design.srcClock,
            "drawable",
            packageName
        )
        clockView.setImageResource(clockImgId)
    }

    /**
     * Rows 0 to 4 open the screen matched in the when below. The version row at position 5 has no
     * branch, so tapping it does nothing.
     */
    fun startSettingListDialog(view: View) {
        Log.d("clock", "設定ダイアログ表示")
        val titleList: MutableList<String> = ArrayList<String>()
        titleList.add(getResources().getString(R.string.usage))
        titleList.add(getResources().getString(R.string.terms_of_use))
        titleList.add(getResources().getString(R.string.about_privacy))
        titleList.add(getResources().getString(R.string.opt_out))
        titleList.add(getResources().getString(R.string.os_license))

        val version = SplashActivity.getVersionName(this)
        titleList.add("バージョン:$version")
        val adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, titleList)
//ListView本体
        val lv = ListView(instance)
        lv.adapter = adapter
        //選択
        lv.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                Log.d("clock", "設定リスト onClicked position:$position")
                when (position) {
                    0 -> startActivity(
                        Intent(
                            getActivity(),
                            TutorialActivity::class.java
                        )
                    )
                    1 -> startActivity(
                        Intent(
                            getActivity(),
                            TermsOfUseActivity::class.java
                        )
                    )
                    2 -> startActivity(
                        Intent(
                            getActivity(),
                            AboutPrivacyActivity::class.java
                        )
                    )
                    3 -> startActivity(
                        Intent(
                            getActivity(),
                            TrackingSettingActivity::class.java
                        )
                    )
                    4 -> startActivity(
                        Intent(
                            getActivity(),
                            OSLisenceActivity::class.java
                        )
                    )
                }
            }
        // Filled in the order left, top, right, bottom, the order setPadding takes.
        val paddings = intArrayOf(0, 0, 0, 0) //配列を宣言
        paddings[0] = getResources().getDimension(R.dimen.settingdialog_listview_paddingLeft).toInt()
        paddings[1] = getResources().getDimension(R.dimen.settingdialog_listview_paddingTop).toInt()
        paddings[2] = getResources().getDimension(R.dimen.settingdialog_listview_paddingRight).toInt()
        paddings[3] = getResources().getDimension(R.dimen.settingdialog_listview_paddingBottom).toInt()
        lv.setPadding(paddings[0], paddings[1], paddings[2], paddings[3])
        settingListDialog = AlertDialog.Builder(
            instance!!, R.style.AlertDialogTheme
        )
            .setTitle(R.string.about_this_app )
            .setPositiveButton(getResources().getString(R.string.close), null)
            .setView(lv).create()
        settingListDialog.show()
    }

    /**
     * Saves the new state before acting on it. Turning on registers the receiver and schedules the
     * alarm; turning off cancels the alarm, unregisters the receiver and releases any player.
     */
    fun toggleOclockAlarmPref(view: View) {
        val toggleButton = view as ToggleButton
        alarmOn = toggleButton.isChecked  //トグルボタンの状態を変数に格納
        prefs!!.putBoolean("pref_alarmIsOn", alarmOn!!)
        var analyticActionID = ""
        if (alarmOn!!) {
            registerReceiver(
                alarmReceiver, alarmFilter, RECEIVER_EXPORTED
            )
            scheduleAlarm()
            analyticActionID = "time_SignalOn"
        } else {
            cancelAlarm(this, "0")
            releasePlayer()
            analyticActionID = "time_SignalOff"
        }
        AnalyticsTracker().trackAction("top", "とけい画面（トップ）", "top", null , analyticActionID)
        Log.d("toggleOclockAlarmPref", "時報isON = $alarmOn")
    }

    /**
     * Rebuilds the screen on every resume. It looks up views, applies the saved design and wires
     * long taps, then starts ticking, registers the receiver and schedules the alarm. It also
     * restores the toggle, refreshes the board if a player exists, checks the notice once and
     * cancels any leftover animation.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onResume() {
        // MobileCore gets the application before the privacy query; PrivacyOptInCallback starts
        // lifecycle collection only on opt-in.
        MobileCore.setApplication(application)
        MobileCore.getPrivacyStatus(PrivacyOptInCallback)
        AnalyticsTracker().trackPage("top", "とけい画面（トップ）", "top", null)
        Log.d("className", MainActivity::class.java.simpleName)
        super.onResume()
        Log.d("clock", "Start onResume")
        mainBack = findViewById(R.id.main_back)
        backgroundView = findViewById(R.id.view_background)
        secHand = findViewById(R.id.sechand)
        minHand = findViewById(R.id.minhand)
        hourHand = findViewById(R.id.hourhand)
        clockView = findViewById(R.id.clock)
        clockLayout = findViewById(R.id.clockRrative)
        domoImage = findViewById(R.id.domo)
        domoMessageView = findViewById(R.id.domoMessage)
        domoBoard = findViewById(R.id.domo_board)
        clockBack = findViewById(R.id.clock_back)
        domoImageLayout = findViewById(R.id.domo_image)
        domoLogo = findViewById(R.id.domologo)
        designId = prefs!!.getInt("pref_designId", 0)
        applyDesign(DesignRepository().findDesignById(designId), isPortrait())
        //時計の中心計算
        clockView.getViewTreeObserver().addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
            clockCenterX = clockLayout.left + clockView.left +
                    clockView.width / 2
            Log.d("clock", "clockCenterx$clockCenterX")
            Log.d("clock", "clockGetLeft" + clockView.left)
            clockCenterY = clockView.top + clockView.height / 2
        })
        //背景LongClick
        backgroundView.setOnLongClickListener { v ->
            val resources = getResources()
            Log.d("clock", "背景click" + resources.getResourceName(v.id))
            // Read again on every long tap because a choice in the dialog saves a new id.
            designId = prefs!!.getInt("pref_designId", 0)
            val arrayDesignTitle: MutableList<String> =
                ArrayList<String>()
            var selectedDesign = 0

            //既定のデザインタイトル
            val loadedDesignList = DesignRepository().loadDesigns()!!
            // The row of the saved design becomes the preselected item; if no id matches, row 0
            // stays preselected.
            for (i in loadedDesignList.indices) {
                arrayDesignTitle.add(loadedDesignList[i].title)
                if (loadedDesignList[i].id == designId) {
                    selectedDesign = i
                }
            }
            val adapter = ArrayAdapter(
                getActivity()!!,
                R.layout.design_list_item_singlechoice,
                arrayDesignTitle
            )

            //タイトル
            val titleText = TextView(getActivity())
            titleText.text = getResources().getText(R.string.design_setting)
            titleText.setTextAppearance(R.style.TextAppearance_AppCompat_Title)
            // Gives 24 dp on the left and right and 20 dp on the top and bottom.
            val titlePaddingHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics
            ).toInt()
            val titlePaddingWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics
            ).toInt()
            titleText.setPadding(
                titlePaddingHeight, titlePaddingWidth, titlePaddingHeight, titlePaddingWidth
            )
            //デザイン一覧ダイアログ
            designListDialog = AlertDialog.Builder(getActivity()!!, R.style.AlertDialogTheme)
                .setSingleChoiceItems(
                    adapter, selectedDesign
                ) { dialog, which ->
                    Log.d("clock", "singleChoice$which")
                    // Each choice reloads the list, maps the row to its design, applies it at once
                    // and saves its id. A single-choice list does not dismiss the dialog, so more
                    // picks can follow.
                    val rep = DesignRepository()
                    val loadedDesignList = rep.loadDesigns()
                    val newDesign: DataDesign? = rep.findDesignById(loadedDesignList!![which].id)
                    val isPortrait = isPortrait()
                    applyDesign(newDesign, isPortrait)
                    //設定の保存
                    rep.saveDesignId(getActivity()!!, newDesign!!.id)
                }
                .setCustomTitle(titleText)
                .setPositiveButton(
                    getResources().getString(R.string.close),
                    NoOpDialogClickListener()
                )
                .setOnCancelListener(NoOpDialogCancelListener())
                .create()
            designListDialog!!.show()
            // Clearing FLAG_DIM_BEHIND after show leaves the clock behind at full brightness while
            // designs change.
            designListDialog!!.window!!.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Runs after show, once the dialog window exists to take the width.
            resizeDesignDialog()
            // Returning false reports the long tap as not consumed.
            false
        }

        //どーもくんLongClick
        domoImageLayout.setOnLongClickListener(DomoLongClickListener())

        //看板どーもくん LongClick
        domoBoard.setOnLongClickListener(BoardLongClickListener())

        startTicking()
        //時報ON OFF
        alarmFilter =
            IntentFilter(alarmAction)
        registerReceiver(
            alarmReceiver, alarmFilter, RECEIVER_EXPORTED
        )
        //時報セットアップ
        scheduleAlarm()
        //時報ON/OFFボタンのオン状態で復帰
        alarmOn = prefs!!.getBoolean("pref_alarmIsOn", true)
        // The alarm above is scheduled whatever the saved state, because AlarmReceiver checks
        // alarmOn on delivery. The toggle then shows the saved value, default on.
        val toggleTime =
            findViewById<ToggleButton>(R.id.buttonOclockAlarm)
        toggleTime.isChecked = alarmOn!!
        // A player that still exists means a chime is under way, so the board gets a fresh entry.
        if (alarmPlayer != null) {
            showRandomDomo()
        }
        if (!notificationChecked) {
            checkNotification()
        }
        endDomoAnimation()
    }

    /**
     * Acts only on a showing design dialog. The width is the orientation's ratio resource times
     * the display width, e.g. 0.8 × 1080 = 864 px.
     */
    private fun resizeDesignDialog() {
        if (designListDialog != null && designListDialog!!.isShowing){
            val widthRatio = TypedValue()
            if (!isPortrait()) {
                resources.getValue(
                    R.dimen.design_list_dialog_width_ratio_landscape,
                    widthRatio,
                    true
                )
            } else {

                resources.getValue(
                    R.dimen.design_list_dialog_width_ratio_portrait,
                    widthRatio,
                    true
                )
            }
            val designListDialogWidthRatio = widthRatio.float
            Log.d("designListDialog", "ダイアログ幅/画面幅 の比率:$designListDialogWidthRatio")
            val designListDialogWidth =
                (designListDialogWidthRatio * resources.displayMetrics.widthPixels).toInt()
            val lp = designListDialog!!.window!!.attributes
            lp.width = designListDialogWidth
            designListDialog!!.window!!.attributes = lp
        }
    }

    private fun isPortrait(): Boolean {
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("isOrientationPortrait", "縦画面")
            return true
        }
        Log.d("isOrientationPortrait", "横画面")
        return false
    }

    /**
     * Display size may be reported in either orientation, so the sides are assigned by the current
     * one: portrait makes the longer side the height, landscape the shorter. In portrait, 1920 ×
     * 1080 gives height 1920 and width 1080, and a window top of 63 then leaves 1857.
     */
    fun updateScreenSize() {
        val convertedStatusHeight = getWindowTop()
        val dis = this.windowManager.defaultDisplay
        val size = Point()
        dis.getSize(size)
        if (isPortrait()) {
            if (size.x > size.y) {
                screenHeight = size.x
                screenWidth = size.y
            } else {
                screenWidth = size.x
                screenHeight = size.y
            }
        } else {
            if (size.x < size.y) {
                screenHeight = size.x
                screenWidth = size.y
            } else {
                screenWidth = size.x
                screenHeight = size.y
            }
        }
        screenHeight -= convertedStatusHeight
        Log.d("clock", "画面幅:" + screenWidth + "画面高さ：" + screenHeight)
    }

    /**
     * Recomputes the size, reapplies the design for the new orientation and resizes an open design
     * dialog. It also cancels an unfinished chime animation, whose targets were based on the old
     * size.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateScreenSize()

        //設定の取得
        designId = prefs!!.getInt("pref_designId", 0)
        applyDesign(DesignRepository().findDesignById(designId), isPortrait())
        resizeDesignDialog()
        endDomoAnimation()    //表示途中のアニメーションは終了する
    }

    /**
     * Does nothing before onResume has set both views. Otherwise it puts the layout at 1.1 ×
     * screenHeight, e.g. 2042.7 for 1857, and the board at -2 × its height, e.g. -600 for 300.
     */
    private fun moveOutOfDisplay() {
        if (::domoImageLayout.isInitialized && ::domoBoard.isInitialized) {
            val clockTopY = domoImageLayout.top.toFloat()
            val boardTopY = domoBoard.top.toFloat()
            Log.d(
                "moveAnimPartsOutOfDisp",
                "どーもくんY位置：$clockTopY,時報ボードY位置：$boardTopY,画面縦サイズ:$screenHeight"
            )
            domoImageLayout.y = screenHeight * 1.1f//画面下部に下げる 安全措置
            Log.d("moveAnimPartsOutOfDisp", "どーもくん位置調整：" + screenHeight * 1.1f)
            domoBoard.y = scaleFactor * domoBoard.height
            Log.d(
                "moveAnimPartsOutOfDisp",
                "時報ボード位置調整：" + scaleFactor * domoBoard.height
            )
        }
    }

    /**
     * Refreshes screenWidth and screenHeight on every focus change; the chime animation reads
     * them.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Log.d("onWindowFocusChanged", "hasFocus:$hasFocus")
        updateScreenSize()
    }

    /**
     * stopTicking, releaseIfIdle and endDomoAnimation also run in onStop, and each does nothing
     * when its work is already done.
     */
    override fun onPause() {
        super.onPause()
        AnalyticsTracker().stopTracking()
        MobileCore.lifecyclePause()
        stopTicking()
        releaseIfIdle()
        endDomoAnimation()
        Log.d("clock", "onPause")
    }

    override fun onRestart() {
        super.onRestart()
        Log.d("clock", "onRestart")
    }


    override fun onStop() {
        super.onStop()
        stopTicking()
        releaseIfIdle()
        endDomoAnimation() //表示途中のアニメーションは終了する
        Log.d("clock", "onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        stopTicking()
        releaseIfIdle()
        Log.d("clock", "onDestroy")
    }

    /**
     * Marks the check as done first, then compares notificationId from AppConfig's default
     * settings with the stored noticedMessageId, which defaults to 0. A missing or non-numeric id,
     * or one not greater than the stored id, shows nothing; a new id of 5 over a stored 3 shows
     * the dialog.
     */
    fun checkNotification() {
        notificationChecked = true
        val settingHashMap = AppConfig.getDefaultSettings()!!
        val newNoticeID: Int? = settingHashMap["notificationId"]?.toIntOrNull()
        val oldNoticeID = prefs!!.getInt( "noticedMessageId", 0)
        Log.d("clock", "お知らせチェック・表示 new:" + newNoticeID + "/old:" + oldNoticeID)
        //全体が正常取得した場合
        if (newNoticeID != null) {
            //取得した値が前回値より大きかった場合ダイアログを表示する
            if (newNoticeID > oldNoticeID) {
                val oldAlarmOn = alarmOn
                // The alarm is off while the notice is open and restored on Close, which sets it
                // again in case it was delivered meanwhile.
                alarmOn = false   //時報ダイアログを表示する場合、時報OFF
                val message = settingHashMap["notificationMessage"]
                // Not cancelable, so only Close dismisses it. Close stores newNoticeID, and the
                // same notice is not shown again.
                notificationDialog =
                    AlertDialog.Builder(instance!!, R.style.AlertDialogTheme)
                        .setTitle(R.string.notification)
                        .setMessage(Html.fromHtml(message))
                        .setPositiveButton(
                            resources.getString(R.string.close),
                            DialogInterface.OnClickListener() { _: DialogInterface?, _: Int ->
                                prefs!!.putInt( "noticedMessageId", newNoticeID)
                                alarmOn = oldAlarmOn
                                scheduleAlarm()
                                Log.d(
                                    "clock",
                                    "prefのmessageID値を更新: " + prefs!!.getInt( "noticedMessageId", 0)
                                )
                            }).setCancelable(false)
                        .create()
                notificationDialog.show()
                // The dialog's message view exists only after show, so LinkMovementMethod is
                // attached here to make links in the HTML message tappable.
                val dialogTextView = notificationDialog.findViewById<TextView>(android.R.id.message)
                dialogTextView?.movementMethod = LinkMovementMethod.getInstance()
            } else {
                Log.d("clock", "お知らせが更新されていないため表示せず")
            }
        } else {
            Log.d("clock", "お知らせ取得不可のため表示せず")
        }
    }

    /**
     * Acts only on a started set. cancel fires onAnimationEnd, which unlocks orientation and
     * schedules the next alarm, but it leaves the views mid-move, so moveOutOfDisplay snaps them
     * off screen.
     */
    private fun endDomoAnimation() {    //アニメーションの途中の場合に終了させる
        if (animatorSet != null) {
            if (animatorSet!!.isStarted) {
                Log.d("endDomoAnimation", "アニメーションを終了します")
                animatorSet!!.cancel()
                moveOutOfDisplay() //アニメーションが未終了の場合に非表示にもっていく
            }
        }
    }

    /**
     * LOCKED keeps the current orientation until the animation's end listener sets FULL_USER.
     */
    private fun lockOrientation() {
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }

    /**
     * Releasing the back key is consumed: the receiver is unregistered and the activity finishes.
     * Other keys go to the default handling.
     */
    override fun	onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                unregisterReceiver(alarmReceiver)
            } catch (e: IllegalArgumentException) {
                // the receiver was already unregistered when the alarm was switched off
            }
            finish()
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Squares the scaled touch slop: a slop of 24 px gives 576.
     */
    fun computeTapSlop(): Int {
        val vc: ViewConfiguration = ViewConfiguration.get(this)
        val slop: Int = vc.scaledTouchSlop
        return slop * slop
    }

    /**
     * Sets instance and prefs, which the companion helpers and every later lifecycle method rely
     * on. With the Finish_App extra it finishes at once; calling finish() inside onCreate skips
     * onStart and onResume, so no timer or alarm is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("★ラベル", packageManager.getApplicationLabel(applicationInfo).toString())
        setContentView(R.layout.activity_main)
        tapSlop = computeTapSlop()
        Log.d("clock", "APIレベル：$sdkVersion")
        Log.d("clock", "tapSlop:$tapSlop")
        prefs = PreferenceStore(this)
        instance = this

        //終了Intentの受取
        if (intent.getBooleanExtra("Finish_App", false)) {
            Log.d("clock", "終了intent受信 終了します")
            try {
                unregisterReceiver(alarmReceiver)
            } catch (e: IllegalArgumentException) {
                // the receiver is only registered in onResume
            }
            finish()
        }
    }
}
