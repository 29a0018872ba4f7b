package org.telrirex.windbroadcasting.component;

/**
 * Holds only the listener contract below for native ad progress.
 */
public interface NativeAdEvents {

    /**
     * listener for native ad events
     * */
    interface NativeAdEventListener {
        void onAdIndex (int index);
        void onAdId(String adId);
        void onComplete ();
    }
}
