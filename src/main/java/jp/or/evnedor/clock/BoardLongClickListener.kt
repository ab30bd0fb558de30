/*
 * Consumes a long tap on the board view and only logs it.
 */
package jp.or.evnedor.clock

import android.util.Log
import android.view.View

class BoardLongClickListener : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        Log.d("clock", "看板ロングタップ")
        return true
    }
}
