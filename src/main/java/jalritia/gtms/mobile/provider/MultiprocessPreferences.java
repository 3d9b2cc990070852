/*
 * Keeps string settings in one SharedPreferences file owned by this ContentProvider and serves
 * them through ContentResolver.call(). PreferenceReader.getString sends the key as the call
 * argument and the default under "value"; the provider's call() answers with the stored string or
 * that default. PreferenceWriter buffers puts in a map, and apply() sends them all as one Bundle,
 * which call() writes through a single editor. Each of the three static factories returns a new
 * reader built from the given context, and the content URI is rebuilt from the package name on
 * every call.
 */
package jalritia.gtms.mobile.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * 프로세스 간 공유 설정 저장소.
 * The values live in SharedPreferences of the provider's process; readers and writers in any
 * process of the app reach them through ContentResolver.call(), so a service or receiver in
 * another process sees what the screen wrote.
 */
public class MultiprocessPreferences extends ContentProvider {

    private static final String PREF_NAME = "multiprocess_preferences";
    private static final String METHOD_GET = "getString";
    private static final String METHOD_PUT = "put";
    /**
     * One Bundle key used both ways: it carries the default in the request and the answer in the
     * result.
     */
    private static final String EXTRA_VALUE = "value";

    public static PreferenceReader getInstance(Context context) {
        return new PreferenceReader(context);
    }

    public static PreferenceReader getReader(Context context) {
        return new PreferenceReader(context);
    }

    public static PreferenceReader getDefaultSharedPreferences(Context context) {
        return new PreferenceReader(context);
    }

    // authority = <package>.provider.MultiprocessPreferences (manifest의 android:authorities와 같아야 함)
    private static Uri contentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".provider.MultiprocessPreferences");
    }

    public static class PreferenceReader {
        private final Context context;

        PreferenceReader(Context context) {
            this.context = context;
        }

        public String getString(String key, String def) {
            Bundle extras = new Bundle();
            extras.putString(EXTRA_VALUE, def);
            // The key travels as the call's arg, not inside the extras.
            Bundle result = context.getContentResolver().call(contentUri(context), METHOD_GET, key, extras);
            // An absent key yields the default sent along, e.g. getString("k", "x") returns "x"
            // until "k" is written.
            return result.getString(EXTRA_VALUE);
        }

        public PreferenceWriter edit() {
            return new PreferenceWriter(context);
        }
    }

    /**
     * put() collects the values; apply() sends them in one call. A null value removes the key.
     */
    public static class PreferenceWriter {
        private final Context context;
        /**
         * A second put of the same key before apply replaces the first; the map's lack of order
         * does not matter, since all entries go through one editor.
         */
        private final Map<String, String> values = new HashMap<String, String>();

        PreferenceWriter(Context context) {
            this.context = context;
        }

        public void put(String key, String value) {
            values.put(key, value);
        }

        public void apply() {
            Bundle extras = new Bundle();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
            // arg is null here: every key in extras is itself a setting name.
            context.getContentResolver().call(contentUri(context), METHOD_PUT, null, extras);
            // Clearing lets the same writer collect a fresh batch after sending.
            values.clear();
        }
    }

    private SharedPreferences prefs() {
        // getContext() is the provider's own context, so the file belongs to the process the
        // provider runs in.
        return getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; the preferences are opened on each call.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        // Any other method name gets back an empty Bundle, with nothing read or written.
        if (METHOD_GET.equals(method)) {
            // The fallback is applied here, where the value is read, using the default the caller
            // sent.
            result.putString(EXTRA_VALUE, prefs().getString(arg, extras.getString(EXTRA_VALUE)));
        } else if (METHOD_PUT.equals(method)) {
            SharedPreferences.Editor editor = prefs().edit();
            for (String key : extras.keySet()) {
                // putString(key, null) removes the key
                editor.putString(key, extras.getString(key));
            }
            // apply() writes to disk in the background; later reads in this process see the new
            // values at once.
            editor.apply();
        }
        return result;
    }

    // 값은 call()로만 주고받는다.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
