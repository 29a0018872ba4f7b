package org.telrirex.windbroadcasting.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.List;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.SohApplication;
import org.telrirex.windbroadcasting.component.ContentPosition;
import org.telrirex.windbroadcasting.component.NativeAdEvents;
import org.telrirex.windbroadcasting.component.NotificationController;
import org.telrirex.windbroadcasting.component.Playback;
import org.telrirex.windbroadcasting.util.BackgroundScheduler;
import org.telrirex.windbroadcasting.util.LogUtil;

/**
 * Media browser service that plays ContentPosition items through Playback and publishes their
 * state and metadata on a media session. Playback reports back through the NativeAdEventListener
 * methods below.
 */
public class AudioService extends MediaBrowserServiceCompat implements
    NativeAdEvents.NativeAdEventListener {

  /**
   * currentItem stays null until a play-from-media-id request arrives with a valid id. Plain play
   * requests are ignored while it is null.
   */
  private ContentPosition currentItem;
  /**
   * nextItem and previousItem are recomputed together with currentItem. A null neighbour makes the
   * matching skip fail, which stops playback with "Cannot skip".
   */
  private ContentPosition nextItem;
  private ContentPosition previousItem;
  private Realm realm;
  private NotificationController notificationController;
  private Playback playback;

  /**
   * Transport controls of the media session
   */
  private class MediaSessionCallback extends MediaSessionCompat.Callback {

    @Override
    public void onCommand(String command, Bundle extras, ResultReceiver cb) {

      if ("command_example".equalsIgnoreCase(command)) {

      }
    }

    // play the given media id
    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {

      // An invalid id leaves currentItem unchanged, so the following call replays whatever item
      // was current before, or plays nothing while no item was ever selected.
      selectMediaId(mediaId);
      if (currentItem != null) {
        playCurrentItem();
      }
    }

    // skip to the next item
    @Override
    public void onSkipToNext() {

      // A skip past either end stops playback and reports an error state; it does not keep the
      // current item playing.
      if (!skipToNextIfPossible()) {
        stopWithError("Cannot skip");
      }
    }

    // skip to the previous item
    @Override
    public void onSkipToPrevious() {

      if (!skipToPreviousIfPossible()) {
        stopWithError("Cannot skip");
      }
    }

    // play
    @Override
    public void onPlay() {

      if (currentItem != null) {
        playCurrentItem();
      }
    }

    // pause
    @Override
    public void onPause() {

      pauseIfPlaying();
    }

    // stop
    @Override
    public void onStop() {

      stopWithError(null);
    }

    // seek, then play if not playing
    @Override
    public void onSeekTo(long pos) {
      // The seek happens first, then playback resumes through the play handler. A seek while
      // paused therefore also starts playback, but only when currentItem is set.
      playback.seekTo(pos);
      if (!playback.isPlaying()) {
        onPlay();
      }
    }
  }

  /**
   * A simple handler that stops the service if playback is not active (playing)
   */
  private static class ServiceStopHandler extends Handler {

    /**
     * Held weakly so a pending delayed stop message does not keep a destroyed service alive.
     */
    private final WeakReference<AudioService> service;

    private ServiceStopHandler(AudioService service) {
      this.service = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
      AudioService service = this.service.get();
      if (service != null) {
        // The service will be stopped if playback is inactive
        if (!service.playback.isPlaying()) {
          // The check runs when the message is delivered, so playback resumed during the delay
          // keeps the service running.
          service.stopSelf();
        }
      }
    }
  }

  private MediaSessionCompat mediaSession;
  private final ServiceStopHandler stopHandler = new ServiceStopHandler(this);

  private void selectMediaId(String mediaId) {

    ContentPosition newItem = new ContentPosition(mediaId);
    if (newItem.isValid()) {
      currentItem = newItem;
      refreshAdjacentItems();
    }
  }

  private boolean moveToNextItem() {
    boolean res = false;
    if (nextItem != null) {
      currentItem = nextItem;
      refreshAdjacentItems();
      res = true;
    }
    return res;
  }

  /**
   * Periodic reports are cancelled first, so a later 1 s tick with a null error cannot overwrite
   * the error state published below. A null error publishes the Playback state unchanged; a
   * non-null one forces STATE_ERROR with that message.
   */
  private void stopWithError(String error) {

    stopPeriodicPlaystateReport();
    playback.stop(true);

    // This arms the 30 s stop check, so the service ends unless playback resumes.
    scheduleServiceStop();
    updatePlaybackState(error);
  }

  private boolean moveToPreviousItem() {
    boolean res = false;
    if (previousItem != null) {
      currentItem = previousItem;
      refreshAdjacentItems();
      res = true;
    }
    return res;
  }

  /**
   * Metadata is refreshed whenever the current item changes, so the session never keeps showing
   * the previous title.
   */
  private void refreshAdjacentItems() {
    nextItem = currentItem.next(realm);
    previousItem = currentItem.previous(realm);
    updateMetadata();
  }

  private void updatePlaybackState(String error) {

    LogUtil.debug("AudioService", "playback state=" + playback.getState());
    // Stays PLAYBACK_POSITION_UNKNOWN when Playback cannot report a position.
    long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
    if (playback != null && playback.isPositionAvailable()) {
      position = playback.getCurrentPosition();
    }

    PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
        .setActions(availableActions());

    int state = playback.getState();

    // If there is an error message, send it to the playback state:
    if (error != null) {
      // Error states are really only supposed to be used for errors that cause playback to
      // stop unexpectedly and persist until the user takes action to fix it.
      stateBuilder.setErrorMessage(error);
      // The error replaces whatever state Playback reported.
      state = PlaybackStateCompat.STATE_ERROR;
    }

    //noinspection ResourceType
    stateBuilder.setState(state, position, 1.0f, SystemClock.elapsedRealtime());

    // The state carries speed 1.0 and an elapsedRealtime stamp, so controllers can extrapolate the
    // position between the 1 s periodic reports.
    mediaSession.setPlaybackState(stateBuilder.build());
  }

  private void playCurrentItem() {
    // The service is started and any pending stop is cancelled before play is issued, so the
    // service outlives client unbinding.
    startPlaybackService();
    playback.play(currentItem.getAudioUrl(realm));
    // The item is marked played only after play has been requested.
    currentItem.open(realm);
  }

  /**
   * Handle a request to pause playback
   */
  private void pauseIfPlaying() {
    if (playback.isPlaying()) {
      playback.pause();
      // After a pause the service lingers 30 s; the stop handler ends it if nothing is playing by
      // then.
      scheduleServiceStop();
    }
  }

  /**
   * Helper method for starting playback service if it wasn't started yet.
   */
  private void startPlaybackService() {
    mediaSession.setActive(true);
    // clean any scheduled stop
    stopHandler.removeCallbacksAndMessages(null);
    startService(new Intent(getApplicationContext(), AudioService.class));
  }

  /**
   * Helper method for scheduling the service stop after a given delay
   */
  private void scheduleServiceStop() {
    mediaSession.setActive(false);
    stopHandler.removeCallbacksAndMessages(null);
    // 30 * 1000 ms = 30 s.
    stopHandler.sendEmptyMessageDelayed(0, 30 * 1000);
    stopForeground(true);
  }

  private void startPeriodicPlaystateReport() {
    LogUtil.debug("AudioService", "startPeriodicPlaystateReport: ");
    // The first report comes after 500 ms, then one every 1000 ms. A repeat call while reports are
    // running is discarded by the scheduler's duplicate check, so only one report loop exists.
    BackgroundScheduler.runOnMain("PLAYSTATE_PERIODIC_REPORT", 500, 1000,
        new Runnable() {
          @Override
          public void run() {
            updatePlaybackState(null);
          }
        });
  }

  private void stopPeriodicPlaystateReport() {
    LogUtil.debug("AudioService", "stopPeriodicPlaystateReport: ");
    // Cancelling when no report is scheduled does nothing.
    BackgroundScheduler.cancelOnMain("PLAYSTATE_PERIODIC_REPORT");
  }

  private void initMediaSession() {

    ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(),
        MediaButtonReceiver.class);

    mediaSession = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);
    mediaSession.setCallback(new MediaSessionCallback());
    mediaSession.setFlags(
        MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

    // Explicit intent for the media button receiver
    Intent mediaButtonIntent =
        new Intent(Intent.ACTION_MEDIA_BUTTON);
    mediaButtonIntent.setClass(this, MediaButtonReceiver.class);

    PendingIntent mbrIntent = PendingIntent.getBroadcast(this,
        0 /* requestCode */, mediaButtonIntent, 0 /* flags */);

    mediaSession.setMediaButtonReceiver(mbrIntent);

    setSessionToken(mediaSession.getSessionToken());
  }

  @Override
  public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid,
      Bundle rootHints) {

    // Only this app's own package gets a root. Any other caller gets null, which refuses the
    // browser connection.
    if (TextUtils.equals(clientPackageName, getPackageName())) {
      return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);
    }
    return null;
  }

  private void updateMetadata() {

    MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();

    // All three artwork keys use the launcher icon, and each one decodes a fresh bitmap on every
    // metadata update.
    metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

    metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
    metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

    metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentItem.getTitle(realm));
    metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentItem.getSubtitle(realm));

    // The duration is read from Playback at call time. onPlaybackStateChanged refreshes the
    // metadata again on STATE_PLAYING, so the value is updated once the new item plays.
    metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playback.getDuration());

    metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, currentItem.getImageUrl(realm));

    mediaSession.setMetadata(metaBuilder.build());
  }

  private long availableActions() {
    // The skip actions are always advertised, even without a neighbour; such a skip then stops
    // with an error.
    long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
        | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
        | PlaybackStateCompat.ACTION_PLAY_PAUSE;

    if (playback.isPlaying()) {
      actions |= PlaybackStateCompat.ACTION_PAUSE;
    } else {
      actions |= PlaybackStateCompat.ACTION_PLAY;
    }

    actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

    actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;

    return actions;
  }

  @Override
  public void onLoadChildren(String parentId,
      MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {

    // Browsing not allowed
    result.sendResult(null);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // This shared realm is passed to every ContentPosition lookup.
    realm = SohApplication.getInstance().getItemRealm();

    initMediaSession();

    try {
      notificationController = new NotificationController(this);
    } catch (RemoteException e) {
      // If the notification controller cannot be created, service creation is aborted.
      throw new IllegalStateException("Could not create a MediaNotificationManager", e);
    }

    playback = new Playback(this);
    // onPlaybackStateChanged, onError and onComplete below receive the Playback callbacks.
    playback.setCallback(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    stopWithError(null);
    notificationController.stopNotification();
    // stopWithError above posted a delayed stop message; removing it here keeps it from firing
    // after destroy.
    stopHandler.removeCallbacksAndMessages(null);
    mediaSession.release();
  }

  @Override
  public int onStartCommand(Intent startIntent, int flags, int startId) {

    if (startIntent != null) {
      String action = startIntent.getAction();
      String command = startIntent.getStringExtra("CMD_NAME");
      // For the custom action only CMD_PAUSE is handled; other commands are ignored.
      if ("org.telrirex.windbroadcasting.ACTION_CMD".equals(action)) {
        if ("CMD_PAUSE".equals(command)) {
          pauseIfPlaying();
        }
      } else {
        // Try to handle the intent as a media button event wrapped by MediaButtonReceiver
        MediaButtonReceiver.handleIntent(mediaSession, startIntent);
      }
    }
    // Reset the delay handler to enqueue a message to stop the service if
    // nothing is playing.
    stopHandler.removeCallbacksAndMessages(null);
    // Every start arms the 30 s stop check, including the null intent of a sticky restart.
    stopHandler.sendEmptyMessageDelayed(0, 30 * 1000);
    // After being killed, the service is recreated and receives a null intent, which the null
    // check above handles.
    return START_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    // Service is being killed, so make sure we release our resources
    stopSelf();
  }

  @Override
  public void onPlaybackStateChanged(int state) {

    // state is compared with PlaybackStateCompat state values, and the session state is republished
    // on every change.
    updatePlaybackState(null);

    switch (state) {
      case PlaybackStateCompat.STATE_PLAYING:
        updateMetadata();
        startPeriodicPlaystateReport();
        break;
    }

    // Pass on the info to the notification
    if (state == PlaybackStateCompat.STATE_PLAYING ||
        state == PlaybackStateCompat.STATE_PAUSED) {
      // The notification is started only for playing and paused; other states leave it as it is.
      notificationController.startNotification();
    }
  }

  @Override
  public void onError(String message) {
    // The string received here is published as the error message, so the session goes to
    // STATE_ERROR.
    updatePlaybackState(message);
  }

  @Override
  public void onComplete() {

    // When an item completes, playback moves on to the next one. At the end of the list it stops
    // without an error.
    boolean moved = skipToNextIfPossible();

        if (!moved) {
          stopWithError(null);
        }
  }

  private boolean skipToNextIfPossible() {
    boolean res = false;
    if (moveToNextItem()) {
      playCurrentItem();
      res = true;
    }
    return res;
  }

  private boolean skipToPreviousIfPossible() {
    boolean res = false;
    if (moveToPreviousItem()) {
      playCurrentItem();
      res = true;
    }
    return res;
  }

}
