// Stand-in for Firebase Remote Config, written from the app's callers. setDefaults reads the
// <defaultsMap><entry><key/><value/></entry></defaultsMap> XML resource; a key found there has
// source DEFAULT, any other key STATIC (with "", false, 0 as values). There is no remote server:
// fetch completes successfully and activateFetched has nothing to activate. The resources come from
// the application context kept by the FirebaseAnalytics stand-in.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaults(int xmlRes) {
        try {
            XmlResourceParser parser = FirebaseAnalytics.appContext.getResources().getXml(xmlRes);
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("key")) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("value")) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry")) {
                    defaults.put(key, value);
                    key = null;
                    value = null;
                }
            }
            parser.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("bad remote config defaults resource " + xmlRes, e);
        }
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<>(null);
    }

    public boolean activateFetched() {
        return false;
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(defaults.containsKey(key) ? VALUE_SOURCE_DEFAULT : VALUE_SOURCE_STATIC);
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public long getLong(String key) {
        return defaults.containsKey(key) ? Long.parseLong(getString(key)) : 0;
    }

    public double getDouble(String key) {
        return defaults.containsKey(key) ? Double.parseDouble(getString(key)) : 0;
    }
}
