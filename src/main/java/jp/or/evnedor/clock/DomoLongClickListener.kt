/*
 * Consumes a long tap on the image layout and only logs it.
 */
package jp.or.evnedor.clock

import android.util.Log
import android.view.View

class DomoLongClickListener : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        Log.d("clock", "どーもくんロングタップ")
        return true
    }
}
