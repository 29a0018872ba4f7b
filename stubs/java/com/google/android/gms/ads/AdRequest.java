// Stand-in for Google Mobile Ads' AdRequest and its Builder, written from the app's callers.
// ERROR_CODE_NO_FILL is the answer every load of the ad stand-ins gives.
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
