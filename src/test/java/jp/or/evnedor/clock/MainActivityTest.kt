/*
 * Tests the clock screen: hand angles, the design picker, the settings list, the hourly signal
 * toggle and alarm, the signal's message and sound, the notice dialog and exit. Time-dependent
 * steps use at(), which shifts the default time zone so the local clock reads a chosen minute and
 * second while the hour stays the same. Alarms and playback run on Robolectric's shadow
 * AlarmManager and MediaPlayer. The shared player is static, so tests release it themselves.
 */
package jp.or.evnedor.clock

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

class MainActivityTest : AppTest() {

    @Before
    fun allowAlarms() {
        // Exact alarms are allowed for scheduling. Every media file reports a duration of 3000 ms
        // and no preparation delay, so the player is prepared at once.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    private fun open(intent: Intent? = null) = start(MainActivity::class.java, intent)

    private fun alarms(main: MainActivity) = shadowOf(main.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /** Runs block with the default time zone set so that the local time now reads mm:ss. */
    private fun at(minute: Int, second: Int, block: () -> Unit) {
        val saved = TimeZone.getDefault()
        val now = Calendar.getInstance()
        // This is the milliseconds from now to the target mm:ss, plus 300 ms. Example: at
        // 10:00.250 with target 59:54, (3594 − 600) × 1000 − 250 + 300 = 2994050, so the clock
        // reads 59:54.300.
        val offset = ((minute * 60 + second) - (now[Calendar.MINUTE] * 60 + now[Calendar.SECOND])) * 1000 - now[Calendar.MILLISECOND] + 300
        // The zone is fixed with no daylight rule and starts from the zone's current full offset,
        // so only the shift above changes the local time.
        TimeZone.setDefault(SimpleTimeZone(saved.getOffset(now.timeInMillis) + offset, "test"))
        try {
            block()
        } finally {
            // The zone is restored even when the block fails, so later tests see real time.
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun handsFollowTheTimeAndTheStoredDesignIsApplied() {
        prefs.putInt("pref_designId", 1)
        val main = open()
        // The ticking timer posts from its own thread, so the test waits for a post and then runs
        // it on the main looper.
        Thread.sleep(400)
        idle(300)
        val now = Calendar.getInstance()
        val minute = main.findViewById<ImageView>(R.id.minhand).rotation
        // Each minute turns the hand 6°, and the previous minute is also accepted in case the tick
        // read the time just before it changed. At minute 0, the previous value is 59 × 6 = 354°.
        assertTrue("$minute", minute == now[Calendar.MINUTE] * 6f || minute == (now[Calendar.MINUTE] + 59) % 60 * 6f)
        // The hour hand moves 30° per hour plus 0.5° per minute. At 3:20 the minute hand is at
        // 120° and the hour hand at 90 + 10 = 100°.
        assertEquals(now[Calendar.HOUR] * 30 + minute / 12, main.findViewById<ImageView>(R.id.hourhand).rotation, 0.6f)
        // The stored design id 1 has a colour background, so a ColorDrawable replaces the image.
        assertEquals(0xFF283593.toInt(), (main.mainBack.background as ColorDrawable).color)
    }

    @Test
    fun longPressListsTheDesignsAndStoresTheOnePicked() {
        val main = open()
        // With no stored design, the portrait image background is shown.
        assertEquals(R.drawable.design_back_day_port, shadowOf(main.mainBack.background).createdFromResId)
        main.findViewById<View>(R.id.view_background).performLongClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("ひる", "よる"), (0 until list.count).map { list.adapter.getItem(it) })
        // Picking the second entry stores its id, 1, and switches both the background and the
        // clock drawable at once.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals(1, prefs.getInt("pref_designId", 0))
        assertEquals(0xFF283593.toInt(), (main.mainBack.background as ColorDrawable).color)
        assertEquals(R.drawable.design_clock_night, shadowOf(main.findViewById<ImageView>(R.id.clock).drawable).createdFromResId)
    }

    @Test
    fun settingsListOpensEachScreenAndShowsTheVersion() {
        val main = open()
        main.startSettingListDialog(main.mainBack)
        // The settings dialog's content holds exactly one ListView.
        val list = views(main.settingListDialog.window!!.decorView).filterIsInstance<ListView>().single()
        // The sixth entry is the version label; the click on it below opens nothing.
        assertEquals("バージョン:1.0.0", list.adapter.getItem(5))
        listOf(TutorialActivity::class.java, TermsOfUseActivity::class.java, AboutPrivacyActivity::class.java,
            TrackingSettingActivity::class.java, OSLisenceActivity::class.java).forEachIndexed { position, screen ->
            list.performItemClick(null, position, position.toLong())
            assertScreen(screen, started(main))
        }
        list.performItemClick(null, 5, 5)
        assertNull(started(main))
    }

    @Test
    fun toggleStoresTheSignalAndSchedulesOrCancelsIt() {
        val main = open()
        val toggle = main.findViewById<ToggleButton>(R.id.buttonOclockAlarm)
        // The signal is on when the preference has never been set.
        assertTrue(toggle.isChecked)
        toggle.performClick()
        assertFalse(prefs.getBoolean("pref_alarmIsOn", true))
        // Turning the signal off cancels the pending alarm.
        assertNull(alarms(main).nextScheduledAlarm)

        toggle.performClick()
        assertTrue(prefs.getBoolean("pref_alarmIsOn", false))
        val trigger = Calendar.getInstance().apply { timeInMillis = alarms(main).nextScheduledAlarm!!.triggerAtTime }
        // The signal is set for 59:54 of the current hour.
        assertEquals(listOf(59, 54), listOf(trigger[Calendar.MINUTE], trigger[Calendar.SECOND]))

        // Switched on after this hour's signal has passed, it is set for the next hour.
        at(59, 57) {
            toggle.performClick()
            toggle.performClick()
            val next = alarms(main).nextScheduledAlarm!!.triggerAtTime
            // At 59:57.300, the next 59:54 is about 3596.7 s away; the 1 s tolerance covers at()'s
            // extra 300 ms.
            assertEquals(3597_000.0, (next - System.currentTimeMillis()).toDouble(), 1000.0)
        }
    }

    @Test
    fun timeSignalPlaysAndFillsTheBoardOnlyAt5954() {
        val main = open()
        // No tick runs while the signal is handled, so none reads 59:55 before the clock is set there.
        main.stopTicking()
        at(59, 54) {
            // The broadcast is sent directly, and idle(0) runs only what is already due.
            main.sendBroadcast(Intent("oclock_alarm_start_signal"))
            idle(0)
            val next = Calendar.getInstance().apply { add(Calendar.HOUR, 1) }
            // The board names the coming hour in 12-hour form. At 11:59:54 the next hour is 12:00,
            // Calendar.HOUR reads 0 and the prefix is "ごご0時".
            val prefix = (if (next[Calendar.AM_PM] == Calendar.AM) "ごぜん" else "ごご") + next[Calendar.HOUR] + "時"
            val board = main.findViewById<TextView>(R.id.domoMessage).text.toString()
            assertTrue(board, board == prefix + "だよ" || board == prefix + "になったよ")
            // The chime starts on the tick that reads 59:55: wait for the timer to post a tick,
            // then run it with the clock at 59:55.
            main.startTicking()
            Thread.sleep(300)
            at(59, 55) { idle(0) }
            assertTrue(MainActivity.getPlayer()!!.isPlaying)
            // A playback error releases the player and clears its prepared state for the next hour.
            shadowOf(MainActivity.getPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
            assertNull(MainActivity.getPlayer())
            assertFalse(MainActivity.playerPrepared)
        }
        // The player is static, so it is released here so that later tests start without one.
        MainActivity.releasePlayer()

        // An alarm fired at 30:00 is not at 59:54, so the board stays empty and nothing plays, but
        // the next alarm is still scheduled.
        at(30, 0) {
            main.findViewById<TextView>(R.id.domoMessage).text = ""
            alarms(main).fireAlarm(alarms(main).peekNextScheduledAlarm()!!)
            idle(0)
            assertEquals("", main.findViewById<TextView>(R.id.domoMessage).text.toString())
            assertNull(MainActivity.getPlayer())
            assertNotNull(alarms(main).nextScheduledAlarm)
        }
    }

    @Test
    fun newerNoticeIsShownOnceAndClosingStoresIt() {
        // The notice id 2 is newer than the stored 1, which is why the dialog opens on start.
        settings["notificationId"] = "2"
        settings["notificationMessage"] = "おしらせです"
        prefs.putInt("noticedMessageId", 1)
        val main = open()
        assertTrue(main.notificationDialog.isShowing)
        assertTrue(texts(main.notificationDialog).contains("おしらせです"))
        // The signal delivered while the notice is open is set again on Close.
        at(59, 54) {
            alarms(main).fireAlarm(alarms(main).peekNextScheduledAlarm()!!)
            idle(0)
        }
        // After the signal fired while the dialog was open, no alarm is pending until Close.
        assertNull(alarms(main).peekNextScheduledAlarm())
        // Closing stores the shown id and schedules the signal again.
        clickPositive(main.notificationDialog)
        assertEquals(2, prefs.getInt("noticedMessageId", 0))
        assertNotNull(alarms(main).peekNextScheduledAlarm())

        // The stored id now equals the notice id, so a new clock screen shows no dialog.
        ShadowDialog.reset()
        open()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun backAndFinishAppIntentFinish() {
        val main = open()
        main.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(main.isFinishing)
        // Starting with the Finish_App extra makes the clock finish at once.
        assertTrue(open(Intent().putExtra("Finish_App", true)).isFinishing)
    }
}
