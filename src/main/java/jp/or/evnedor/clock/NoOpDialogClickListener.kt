/*
 * Click listener that does nothing, used by the design dialog's Close button.
 */
package jp.or.evnedor.clock

import android.content.DialogInterface

class NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        // no-op
    }
}
