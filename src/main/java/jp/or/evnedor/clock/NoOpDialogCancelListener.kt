/*
 * Cancel listener that does nothing, given to the design list dialog.
 */
package jp.or.evnedor.clock

import android.content.DialogInterface

class NoOpDialogCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(p0: DialogInterface?) {
        // no-op
    }
}
