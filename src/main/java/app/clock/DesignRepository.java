/*
 * Loads the design list from a raw JSON resource once, when an instance is created, and looks
 * designs up by id in that list; the chosen id is saved to shared preferences.
 */
package app.clock;

import android.content.Context;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.or.evnedor.clock.DataDesign;
import jp.or.evnedor.clock.MainActivity;
import jp.or.evnedor.clock.R;

import com.google.gson.reflect.TypeToken;

public final class DesignRepository {
    /**
     * Filled during construction, so findDesignById searches the list as it was read then; later
     * calls to loadDesigns do not replace this field.
     */
    private ArrayList<DataDesign> designs = loadDesigns();

    // Captures the generic list type for parsing the design JSON
    public static final class DesignListType extends TypeToken<List<? extends DataDesign>> {

        DesignListType() {
        }
    }

    public final ArrayList<DataDesign> loadDesigns() {
        MainActivity activity = MainActivity.Companion.getActivity();
        Type type = new DesignListType().getType();
        ConfigLoaderActivity configLoaderActivity = new ConfigLoaderActivity();
        return configLoaderActivity.loadJsonArrayList(activity, R.raw.design, type);
    }

    /**
     * Linear search that returns the first design whose id matches, so with duplicate ids the
     * earliest entry wins; returns null when none matches.
     */
    public final DataDesign findDesignById(int designId) {
        int size = this.designs.size();
        for (int index = 0; index < size; index++) {
            if (this.designs.get(index).getId() == designId) {
                return this.designs.get(index);
            }
        }
        return null;
    }

    /**
     * Written through apply, so the id reaches disk in the background.
     */
    public final void saveDesignId(Context context, int designId) {
        new PreferenceStore(context).putInt("pref_designId", designId);
    }
}
