package org.telrirex.windbroadcasting.component;

/**
 * Holds only the listener contract below for the player's progress.
 */
public interface NativeAdEvents {

    /**
     * listener for the player's events
     * */
    interface NativeAdEventListener {
        void onPlaybackStateChanged (int state);
        void onError(String message);
        void onComplete ();
    }
}
