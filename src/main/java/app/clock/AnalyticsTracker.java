/*
 * Sends screen views and user actions to the Adobe Mobile Core SDK (MobileCore) as key-value maps,
 * and switches the SDK's privacy status and lifecycle. trackPage and trackAction each ask the SDK
 * for the current privacy status. Only when the answer is OPT_IN do they start a lifecycle
 * session, build the map with buildPageParams or buildActionParams, and send it. Page maps read
 * and then replace the shared referer in RefererHolder, so the order in which page views are sent
 * decides each page's referer; action maps leave it alone. optIn and optOut change the status that
 * those checks see.
 */
package app.clock;

import android.app.Application;
import android.util.Log;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.MobilePrivacyStatus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class AnalyticsTracker {
    /**
     * Log tag for every message this class writes, except the timestamp lines in the two builders,
     * which use their own tag.
     */
    private final String tag = "AATracking";

    /**
     * state is the name passed to trackState and stateJP becomes the page title; layer3 may be
     * null, in which case the page path stops at layer2 (see buildPageParams).
     */
    public final void trackPage(final String state, final String stateJP, final String layer2, final String layer3) {
        Application application = MobileCore.getApplication();
        if (application != null) {
            MobileCore.setApplication(application);
        }
        // The map is built inside the callback, not before it, so any status other than OPT_IN
        // sends nothing and also leaves the referer in RefererHolder where it was.
        MobileCore.getPrivacyStatus(new AdobeCallback<MobilePrivacyStatus>() {
            @Override
            public final void call(MobilePrivacyStatus privacyStatus) {
                if (privacyStatus == MobilePrivacyStatus.OPT_IN) {
                    // Each tracked hit starts a lifecycle session; stopTracking pauses it again.
                    MobileCore.lifecycleStart(null);
                    HashMap<String, String> params = AnalyticsTracker.this.buildPageParams(state, stateJP, layer2, layer3);
                    MobileCore.trackState(state, params);
                    Log.d(AnalyticsTracker.this.tag, "画面遷移送信: " + params);
                }
            }
        });
    }

    /**
     * actionName is both the action name passed to trackAction and, prefixed with "[clock]", the
     * action id in the map; for example "snooze" becomes "[clock]snooze".
     */
    public final void trackAction(final String state, final String stateJP, final String layer2, final String layer3, final String actionName) {
        MobileCore.getPrivacyStatus(new AdobeCallback<MobilePrivacyStatus>() {
            @Override
            public final void call(MobilePrivacyStatus privacyStatus) {
                if (privacyStatus == MobilePrivacyStatus.OPT_IN) {
                    MobileCore.lifecycleStart(null);
                    HashMap<String, String> params = AnalyticsTracker.this.buildActionParams(state, stateJP, layer2, layer3, actionName);
                    params.put("pr_action_id", "[clock]" + actionName);
                    MobileCore.trackAction(actionName, params);
                    Log.d(AnalyticsTracker.this.tag, "アクション計測送信: " + params);
                }
            }
        });
    }

    /**
     * Pauses the lifecycle session that trackPage and trackAction start; it does not change the
     * privacy status, so the next opted-in hit starts a session again.
     */
    public final void stopTracking() {
        android.util.Log.d(this.tag, "Adobe計測 停止");
        MobileCore.lifecyclePause();
    }

    /**
     * After this the status checks in trackPage and trackAction no longer see OPT_IN, so both send
     * nothing until optIn is called.
     */
    public final void optOut() {
        android.util.Log.d(this.tag, "adobe AAOptOut");
        MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_OUT);
    }

    public final void optIn() {
        android.util.Log.d(this.tag, "adobe AAOptIn");
        MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_IN);
    }

    /**
     * Builds the page-view map. With layer2 "alarm" and layer3 "edit", the ev and pr layer3,
     * layer4 and page keys get "clock:alarm:edit" and the URL path ends in "alarm/edit". With
     * layer3 null they get "clock:alarm" and the path ends in "alarm".
     */
    public final HashMap<String, String> buildPageParams(String state, String stateJP, String layer2, String layer3) {
        Application application = MobileCore.getApplication();
        if (application != null) {
            MobileCore.setApplication(application);
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("ev_layer1", "clock");
        map.put("ev_layer2", "clock:" + layer2);
        String page = layer3 != null ? "clock:" + layer2 + ':' + layer3 : "clock:" + layer2;
        map.put("ev_layer3", page);
        map.put("ev_layer4", page);
        map.put("ev_page", page);
        // The time key uses English day and AM/PM names whatever the device locale, with a 12-hour
        // clock and no leading zero, for example "7:05 PM|Monday".
        Calendar calendar = Calendar.getInstance();
        android.util.Log.d("now date", new SimpleDateFormat("h:mm a|EEEE", Locale.ENGLISH).format(new Date()));
        map.put("ev_time_yohbi", new SimpleDateFormat("h:mm a|EEEE", Locale.ENGLISH).format(calendar.getTime()));
        map.put("ev_push_permit", "2");
        map.put("pr_page_title", stateJP);
        map.put("pr_layer1", "clock");
        map.put("pr_layer2", "clock:" + layer2);
        map.put("pr_layer3", page);
        map.put("pr_layer4", page);
        map.put("pr_page", page);
        // layer2 is reused as the URL path from here on, so the ':' separator used in the layer
        // keys above becomes '/' in the URL keys below.
        if (layer3 != null) {
            layer2 = layer2 + '/' + layer3;
        }
        map.put("pr_url_and_parm", "http://site.example/clock/" + layer2);
        map.put("pr_url", "http://site.example/clock/" + layer2);
        // Read before setReferer below, so this is the previous page's URL, or the holder's
        // initial value for the first page built.
        map.put("pr_referer", RefererHolder.getReferer());
        map.put("pr_domain_id", "site.example");
        map.put("pr_site", "site.example");
        map.put("pr_sdr_ver", "7.7.0");
        // The current page becomes the referer of the next one
        RefererHolder.setReferer("http://site.example/clock/" + layer2);
        return map;
    }

    /**
     * Builds the map for an action hit: the same layer, page and time keys as a page view, plus
     * the action flag and action id. It has no page title, URL or referer, stateJP does not appear
     * in it, and RefererHolder is not touched.
     */
    public final HashMap<String, String> buildActionParams(String state, String stateJP, String layer2, String layer3, String actionName) {
        Application application = MobileCore.getApplication();
        if (application != null) {
            MobileCore.setApplication(application);
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("ev_layer1", "clock");
        map.put("ev_layer2", "clock:" + layer2);
        String page = layer3 != null ? "clock:" + layer2 + ':' + layer3 : "clock:" + layer2;
        map.put("ev_layer3", page);
        map.put("ev_layer4", page);
        map.put("ev_page", page);
        Calendar calendar = Calendar.getInstance();
        android.util.Log.d("now date", new SimpleDateFormat("h:mm a|EEEE", Locale.ENGLISH).format(new Date()));
        map.put("ev_time_yohbi", new SimpleDateFormat("h:mm a|EEEE", Locale.ENGLISH).format(calendar.getTime()));
        map.put("ev_push_permit", "2");
        map.put("ce_action", "1");
        map.put("ev_action_id", "[clock]" + actionName);
        map.put("pr_domain_id", "site.example");
        map.put("pr_site", "site.example");
        map.put("pr_sdr_ver", "7.7.0");
        map.put("pr_action_id", "[clock]" + actionName);
        return map;
    }
}
