/*
 * Stand-in for the analytics SDK (com.adobe.marketing.mobile), which no registry here serves.
 * It sends nothing: it keeps the privacy status in memory (OPT_IN until set, as the SDK's default
 * configuration has it), answers getPrivacyStatus at once with it, and logs what it is asked to
 * track.
 */
package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;

import java.util.Map;

public final class MobileCore {
    private static final String TAG = "MobileCore";
    private static Application application;
    private static MobilePrivacyStatus privacyStatus = MobilePrivacyStatus.OPT_IN;

    private MobileCore() {
    }

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static void getPrivacyStatus(AdobeCallback<MobilePrivacyStatus> callback) {
        callback.call(privacyStatus);
    }

    public static void setPrivacyStatus(MobilePrivacyStatus status) {
        Log.d(TAG, "privacy status: " + status);
        privacyStatus = status;
    }

    public static void lifecycleStart(Map<String, String> contextData) {
        Log.d(TAG, "lifecycle start: " + contextData);
    }

    public static void lifecyclePause() {
        Log.d(TAG, "lifecycle pause");
    }

    public static void trackState(String state, Map<String, String> contextData) {
        Log.d(TAG, "state: " + state + " " + contextData);
    }

    public static void trackAction(String action, Map<String, String> contextData) {
        Log.d(TAG, "action: " + action + " " + contextData);
    }
}
