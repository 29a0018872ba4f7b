/*
 * Builds the player's media-style notification from the current playback state and metadata of the
 * service's media session, and posts it through startForeground. The pause and play PendingIntents
 * are built once in the constructor, while startNotification reads state and metadata afresh on
 * each call. It must therefore be called again after any change that the notification should show.
 * Because stopNotification removes the notification along with the foreground status, a later
 * startNotification posts it anew.
 */
package org.telrirex.windbroadcasting.component;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.service.AudioService;

/**
 * The player's media notification. It reads title, subtitle and state from the service's media
 * session and keeps the service in the foreground while it is shown.
 */
public class NotificationController {
    /**
     * Reusing one id makes each startNotification call replace the shown notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 412;
    private final AudioService service;
    private final MediaControllerCompat controller;
    private final PendingIntent pauseIntent;
    private final PendingIntent playIntent;

    /**
     * The service must have set its session token before this is called.
     */
    public NotificationController(AudioService service) throws RemoteException {
        this.service = service;
        // The controller is the only source of the state and metadata that startNotification
        // reads; this constructor is what throws the RemoteException.
        controller = new MediaControllerCompat(service, service.getSessionToken());
        // AudioService.onStartCommand handles this command itself, and passes media button
        // intents on to its session.
        Intent pause = new Intent(service, AudioService.class)
                .setAction("org.telrirex.windbroadcasting.ACTION_CMD").putExtra("CMD_NAME", "CMD_PAUSE");
        // Distinct request codes keep the two PendingIntents apart. FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing match, and FLAG_IMMUTABLE stops the sender from filling in the
        // intent.
        pauseIntent = PendingIntent.getService(service, 1, pause,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Play is sent as a KEYCODE_MEDIA_PLAY key-down event in a media-button intent addressed
        // to the service, rather than as a custom command like pause.
        Intent play = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(service, AudioService.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        playIntent = PendingIntent.getService(service, 2, play,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shows a pause action while playing and a play action otherwise.
     */
    public void startNotification() {
        PlaybackStateCompat state = controller.getPlaybackState();
        // A null state counts as not playing, so the play action is shown.
        boolean playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service,
                service.getString(R.string.player_notification_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", playing ? pauseIntent : playIntent)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(service.getSessionToken())
                        .setShowActionsInCompactView(0));
        MediaMetadataCompat metadata = controller.getMetadata();
        // With no metadata, the notification has neither a title nor text.
        if (metadata != null) {
            builder.setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                    .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        }
        // startForeground both posts the notification and keeps the service in the foreground; a
        // repeat call with the same id updates it.
        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    public void stopNotification() {
        // Passing true also removes the notification.
        service.stopForeground(true);
    }
}
