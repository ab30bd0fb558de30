/*
 * Callback for the Adobe SDK privacy query that starts lifecycle collection only on opt-in.
 */
package jp.or.evnedor.clock

import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus

object PrivacyCallback : AdobeCallback<MobilePrivacyStatus> {
    override fun call(status : MobilePrivacyStatus?) {
        // Null, opt-out or unknown statuses start nothing.
        if (status === MobilePrivacyStatus.OPT_IN) {
            MobileCore.lifecycleStart(null)
        }
    }
}
