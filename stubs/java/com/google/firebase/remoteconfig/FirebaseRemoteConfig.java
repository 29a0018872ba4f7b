// Stand-in for Firebase Remote Config, written from the app's callers. setDefaults reads the
// <defaultsMap><entry><key/><value/></entry></defaultsMap> XML resource; a key found there has
// source DEFAULT, any other key STATIC (with "", false, 0 as values). The remote server's published
// values are played by the JVM's system properties "firebase.remoteconfig.<key>": fetch takes them,
// activateFetched makes them the active values (source REMOTE), kept in the app's SharedPreferences
// (file "firebase_remoteconfig") as the real SDK keeps them on the device. The resources and the
// preferences come from the application context kept by the FirebaseAnalytics stand-in.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    private static final int VALUE_SOURCE_REMOTE = 2;
    private static final String REMOTE = "firebase.remoteconfig.";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private volatile Map<String, String> fetched = new HashMap<>();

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
        Map<String, String> values = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(REMOTE)) {
                values.put(name.substring(REMOTE.length()), System.getProperty(name));
            }
        }
        fetched = values;
        return new Task<>(null);
    }

    /** The fetched values replace the active ones; true when there were fetched values. */
    public boolean activateFetched() {
        SharedPreferences.Editor editor = active().edit().clear();
        for (Map.Entry<String, String> entry : fetched.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
        return !fetched.isEmpty();
    }

    private SharedPreferences active() {
        return FirebaseAnalytics.appContext.getSharedPreferences("firebase_remoteconfig", Context.MODE_PRIVATE);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(active().contains(key) ? VALUE_SOURCE_REMOTE
                : defaults.containsKey(key) ? VALUE_SOURCE_DEFAULT : VALUE_SOURCE_STATIC);
    }

    public String getString(String key) {
        String value = active().getString(key, defaults.get(key));
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public long getLong(String key) {
        return getValue(key).getSource() != VALUE_SOURCE_STATIC ? Long.parseLong(getString(key)) : 0;
    }

    public double getDouble(String key) {
        return getValue(key).getSource() != VALUE_SOURCE_STATIC ? Double.parseDouble(getString(key)) : 0;
    }
}
