/*
 * Receives the privacy status that MainActivity.onResume requests from MobileCore. It starts
 * lifecycle collection only on OPT_IN; any other status does nothing.
 */
package jp.or.evnedor.clock

import android.util.Log
import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus

object PrivacyOptInCallback : AdobeCallback<MobilePrivacyStatus> {
    override fun call(status: MobilePrivacyStatus) {
        if (status == MobilePrivacyStatus.OPT_IN) {
            MobileCore.lifecycleStart(null)
            Log.d("privacystatus", status.toString())
        }
    }
}
