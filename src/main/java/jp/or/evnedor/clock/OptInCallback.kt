/*
 * Shared privacy-status callback: it starts the MobileCore lifecycle only on OPT_IN, and any other
 * status, including null, does nothing.
 */
package jp.or.evnedor.clock

import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus

internal object OptInCallback : AdobeCallback<MobilePrivacyStatus?> {
    override fun call(privacyStatus: MobilePrivacyStatus?) {
        if (privacyStatus == MobilePrivacyStatus.OPT_IN) {
            MobileCore.lifecycleStart(null)
        }
    }
}
