package org.telrirex.windbroadcasting.component;

import android.support.v4.media.MediaBrowserCompat;

/**
 * Implemented by the activity that holds the connection to the audio service.
 */
public interface MediaBrowserProvider {
    MediaBrowserCompat getMediaBrowser();
}
