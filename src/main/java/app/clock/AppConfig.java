/*
 * Holds app-wide settings as static state behind a single INSTANCE, exposing two status numbers
 * and a default-settings map through getters.
 */
package app.clock;

import java.util.HashMap;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class AppConfig {

    private static final int MAX_ALARMS = 20;
    private static final int MODE_DEFAULT = 1;
    private static final String ALARM_LIST_KEY = "pref_alarmList";
    private static final int MODE_ALT = 1;
    private static final int MODE_OTHER = 2;
    private static int appUpdateStatus = 3;
    private static int osUpdateStatus = 4;
    private static HashMap<String, String> defaultSettings;

    public static final AppConfig INSTANCE;

    static {
        INSTANCE = new AppConfig();
        defaultSettings = MapsKt.hashMapOf(TuplesKt.to("default", "default"));
    }

    private AppConfig() {
    }

    public final int getAppUpdateStatus() {
        return appUpdateStatus;
    }

    public final int getOsUpdateStatus() {
        return osUpdateStatus;
    }

    /**
     * Returns the shared map itself rather than a copy, so entries put into it are seen by every
     * later caller.
     */
    public final HashMap<String, String> getDefaultSettings() {
        return defaultSettings;
    }
}
