/*
 * Reads the domo list from a raw JSON resource, using the current MainActivity as context and a
 * TypeToken to give the parser the element type.
 */
package app.clock;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.or.evnedor.clock.DataDomo;
import jp.or.evnedor.clock.MainActivity;
import jp.or.evnedor.clock.R;

import com.google.gson.reflect.TypeToken;

public final class DomoRepository {
    // Captures the generic list type for parsing the domo JSON
    private static final class DomoListType extends TypeToken<List<? extends DataDomo>> {
    }

    /**
     * Reads the resource again on every call; nothing is cached here.
     */
    public final ArrayList<DataDomo> loadDomos() {
        MainActivity activity = MainActivity.Companion.getActivity();
        Type type = new DomoListType().getType();
        ConfigLoaderActivity configLoaderActivity = new ConfigLoaderActivity();
        return configLoaderActivity.loadJsonArrayList(activity, R.raw.domo, type);
    }
}
