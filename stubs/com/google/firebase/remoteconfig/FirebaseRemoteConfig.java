// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), written from the app's calls.
// Defaults come from an XML resource (<defaultsMap><entry><key/><value/></entry>...), fetch copies
// the values this process's "server" holds (empty unless a test publishes one) when the last
// fetch is older than the minimum fetch interval, and activate makes the fetched values current.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("1|true|t|yes|y|on", Pattern.CASE_INSENSITIVE);
    private static final Map<String, String> server = new HashMap<>();
    private static FirebaseRemoteConfig instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> defaults = new HashMap<>(), active = new HashMap<>(), fetched;
    private long fetchTime = -1;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Test hook: the server holds value under key from now on; the next real fetch gets it. */
    public static synchronized void publish(String key, String value) { server.put(key, value); }

    /** Test hook: empties the server and drops the instance with its fetched and active values. */
    public static synchronized void reset() {
        server.clear();
        instance = null;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> map = new HashMap<>();
        try (XmlResourceParser p = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = p.getName();
                } else if (e == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = p.getText().trim();
                } else if (e == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = p.getText().trim();
                } else if (e == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(p.getName()) && key != null) map.put(key, value == null ? "" : value);
                    if ("entry".equals(p.getName())) key = value = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        defaults = map;
        return Tasks.forResult(null);
    }

    public FirebaseRemoteConfigInfo getInfo() {
        long time = fetchTime;
        return () -> time;
    }

    public Task<Void> fetch() {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        main.post(() -> {
            long now = System.currentTimeMillis();
            if (fetchTime < 0 || now - fetchTime >= settings.getMinimumFetchIntervalInSeconds() * 1000) {
                synchronized (FirebaseRemoteConfig.class) {
                    fetched = new HashMap<>(server);
                }
                fetchTime = now;
            }
            result.setResult(null);
        });
        return result.getTask();
    }

    /** Completes with true when fetched values were made current, false when there were none new. */
    public Task<Boolean> activate() {
        boolean any = fetched != null;
        if (any) {
            active = fetched;
            fetched = null;
        }
        return Tasks.forResult(any);
    }

    public String getString(String key) {
        String v = active.get(key);
        if (v == null) v = defaults.get(key);
        return v == null ? "" : v;
    }

    public boolean getBoolean(String key) { return TRUE.matcher(getString(key)).matches(); }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
