package jp.or.evnedor.clock

import android.media.MediaPlayer
import android.util.Log

/**
 * Releases the shared player, not the argument, and clears playerPrepared, as the completion
 * listener does. Returning false lets the completion listener run, which then finds null.
 */
object ReleaseOnErrorListener : MediaPlayer.OnErrorListener {
    override fun onError(mediaPlayer: MediaPlayer?, what: Int, extra: Int): Boolean {
        MainActivity.getPlayer()!!.reset()
        MainActivity.getPlayer()!!.release()
        MainActivity.setPlayer(null)
        MainActivity.playerPrepared = false
        Log.e("clock", "MediaPlayerエラー what:$what" + " ,extra:$extra")
        return false
    }
}
