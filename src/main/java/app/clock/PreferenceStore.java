/*
 * Thin wrapper over one private SharedPreferences file that writes single int, string or boolean
 * values and reads them back with a default supplied by the caller.
 */
package app.clock;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {
    private final SharedPreferences prefs;

    public static final class Companion {

        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();
    private static final String TAG = PreferenceStore.class.getSimpleName();
    private static String prefName = "nhk_clock_app";

    public PreferenceStore(Context context) {
        // Every instance opens the same file named by prefName, so all
        // instances share one set of values.
        this.prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * apply() updates the in-memory values at once, so a following get on any instance sees the
     * new value, while the write to disk happens in the background and a failure there is not
     * reported.
     */
    public final void putInt(String key, int value) {
        SharedPreferences.Editor editorEdit = this.prefs.edit();
        editorEdit.putInt(key, value);
        editorEdit.apply();
    }

    public final void putString(String key, String value) {
        SharedPreferences.Editor editorEdit = this.prefs.edit();
        editorEdit.putString(key, value);
        editorEdit.apply();
    }

    public final void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editorEdit = this.prefs.edit();
        editorEdit.putBoolean(key, value);
        editorEdit.apply();
    }

    /**
     * Returns defaultValue when the key is absent; a key stored with a different type makes
     * SharedPreferences throw ClassCastException.
     */
    public final int getInt(String key, int defaultValue) {
        return this.prefs.getInt(key, defaultValue);
    }

    public final String getString(String key, String defaultValue) {
        return this.prefs.getString(key, defaultValue);
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        return this.prefs.getBoolean(key, defaultValue);
    }
}
