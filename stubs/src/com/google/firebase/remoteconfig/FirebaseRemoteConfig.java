// Stand-in for Firebase Remote Config (not served here). Defaults come from the app's XML
// defaults; its "server" holds no values unless a caller places one with setServerValue. A fetch
// completes later on the main looper, and activateFetched makes what it brought active.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private static final Map<String, String> server = new HashMap<>();

    private final Application app = application();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        // One instance per running application, as the real one keeps one per app.
        if (instance == null || instance.app != application()) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The server side of the config, as a publisher would set it; null removes the key. */
    public static synchronized void setServerValue(String key, String value) {
        if (value == null) {
            server.remove(key);
        } else {
            server.put(key, value);
        }
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public void setDefaults(int xmlResourceId) {
        XmlResourceParser parser = app.getResources().getXml(xmlResourceId);
        try {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad remote config defaults", e);
        } finally {
            parser.close();
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        final Task<Void> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseRemoteConfig.class) {
                    fetched.clear();
                    fetched.putAll(server);
                }
                task.complete(true);
            }
        });
        return task;
    }

    public boolean activateFetched() {
        active.putAll(fetched);
        return !fetched.isEmpty();
    }

    public String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
