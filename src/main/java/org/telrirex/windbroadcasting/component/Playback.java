package org.telrirex.windbroadcasting.component;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays one URL at a time with a MediaPlayer. It reports to its listener through the
 * NativeAdEventListener methods: onPlaybackStateChanged(state) for every PlaybackStateCompat state
 * change, onError(message) for an error and onComplete() when the item has played to its end.
 */
public class Playback implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private NativeAdEvents.NativeAdEventListener callback;
    private MediaPlayer mediaPlayer;
    private String currentUrl;
    private boolean prepared;
    private int state = PlaybackStateCompat.STATE_NONE;

    /**
     * The service is passed as the player's context; the plain MediaPlayer used here needs none.
     */
    public Playback(Context context) {
    }

    public void setCallback(NativeAdEvents.NativeAdEventListener callback) {
        this.callback = callback;
    }

    /**
     * The same URL resumes the current player where it stopped; any other URL starts a new one,
     * prepared asynchronously, in STATE_BUFFERING.
     */
    public void play(String url) {
        if (mediaPlayer != null && TextUtils.equals(url, currentUrl)) {
            if (state == PlaybackStateCompat.STATE_PAUSED) {
                if (prepared) {
                    mediaPlayer.start();
                    setState(PlaybackStateCompat.STATE_PLAYING);
                } else {
                    setState(PlaybackStateCompat.STATE_BUFFERING);
                }
            }
            return;
        }
        releasePlayer();
        currentUrl = url;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            state = PlaybackStateCompat.STATE_ERROR;
            if (callback != null) {
                callback.onError("Cannot play " + url + ": " + e.getMessage());
            }
        }
    }

    /**
     * A pause while still buffering keeps the player from starting once it is prepared.
     */
    public void pause() {
        if (isPlaying()) {
            if (prepared) {
                mediaPlayer.pause();
            }
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    /**
     * Releases the player; the listener hears STATE_STOPPED only when notifyListener is true.
     */
    public void stop(boolean notifyListener) {
        releasePlayer();
        state = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListener && callback != null) {
            callback.onPlaybackStateChanged(state);
        }
    }

    /**
     * Ignored until the player is prepared.
     */
    public void seekTo(long position) {
        if (prepared) {
            mediaPlayer.seekTo((int) position);
        }
    }

    /**
     * Buffering counts as playing, since the player starts by itself once prepared.
     */
    public boolean isPlaying() {
        return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING;
    }

    public int getState() {
        return state;
    }

    public boolean isPositionAvailable() {
        return prepared;
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * 0 until the player is prepared; a live stream may report 0 or less.
     */
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == PlaybackStateCompat.STATE_BUFFERING) {
            mediaPlayer.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    /**
     * The finished player is released first, so whatever the listener plays next starts afresh.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer();
        state = PlaybackStateCompat.STATE_STOPPED;
        if (callback != null) {
            callback.onComplete();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        state = PlaybackStateCompat.STATE_ERROR;
        if (callback != null) {
            callback.onError("MediaPlayer error " + what + " (" + extra + ")");
        }
        return true;
    }

    private void setState(int state) {
        this.state = state;
        if (callback != null) {
            callback.onPlaybackStateChanged(state);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }
}
