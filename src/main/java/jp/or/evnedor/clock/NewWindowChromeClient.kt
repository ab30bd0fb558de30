package jp.or.evnedor.clock

import android.content.Intent
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView

class NewWindowChromeClient internal constructor() : WebChromeClient() {
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        Log.d("onCreateWindow", "webChromeClient onCreateWindow")
        // The URL is taken from the element last hit-tested, meaning the tapped link. It is not
        // taken from resultMsg. A window that script opens, or a hit element without a link, has
        // none, and nothing is opened.
        val hitTestResult = view!!.hitTestResult
        val url = hitTestResult.extra
        val context = view.context
        if (url != null) {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(browserIntent)
        }


        // The default WebChromeClient returns false here, so no new WebView is created and the
        // current page stays.
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }
}
