// Stand-in for Firebase Remote Config's value, written from the app's callers: only its source.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {

    private final int source;

    FirebaseRemoteConfigValue(int source) {
        this.source = source;
    }

    public int getSource() {
        return source;
    }
}
