/*
 * When the chime finishes, releases the player held in MainActivity's companion rather than the
 * argument. It then clears both the player and playerPrepared, so startAlarmAudio can create a new
 * player at the next alarm.
 */
package jp.or.evnedor.clock

import android.media.MediaPlayer
import android.util.Log

object ReleaseOnCompletionListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        Log.d("clocklog", "alarmReceiver_alarmStop")
        if (MainActivity.getPlayer() != null) {
            MainActivity.getPlayer()!!.reset()
            MainActivity.getPlayer()!!.release()
            MainActivity.setPlayer(null)
            MainActivity.playerPrepared = false
        }
    }
}
