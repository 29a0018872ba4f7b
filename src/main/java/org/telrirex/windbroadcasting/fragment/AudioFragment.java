/*
 * Playback screen for a media session whose host activity must implement MediaBrowserProvider. The
 * mediaCallback is registered on the activity's MediaControllerCompat, either by onStart when the
 * browser is already connected or by an outside call to registerController, and removed in onStop.
 * Its metadata and state events drive updateMetadata and updatePlaybackState, which refresh the
 * texts, the circular seek bar and the buttons. The buttons send play, pause, stop and seek
 * through the transport controls, with the seek bar mapping progress 0–3600 onto the track
 * duration. A date label is refreshed every minute between onCreateView and onDestroyView.
 */
package org.telrirex.windbroadcasting.fragment;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;

import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.component.CircularSeekBar;
import org.telrirex.windbroadcasting.component.MediaBrowserProvider;
import org.telrirex.windbroadcasting.component.StateDrawableFactory;
import org.telrirex.windbroadcasting.util.AppConst;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.BackgroundScheduler;
import org.telrirex.windbroadcasting.util.LogUtil;

public class AudioFragment extends Fragment {
    private TextView progressView;
    private TextView hostsView;
    private TextView titleView;
    private TextView dateView;
    private Button playPauseButton;
    private Button stopButton;
    private Button msgButton;
    private StateListDrawable playIcon;
    private StateListDrawable pauseIcon;
    private StateListDrawable stopIcon;
    private StateListDrawable msgIcon;
    private ProgressBar indicator;
    private CircularSeekBar seekBar;
    /**
     * Last position the user dragged to, on the 0–3600 seek scale; it is read when the touch ends.
     */
    private int seekProgress;
    MediaBrowserProvider mediaBrowserProvider;
    /**
     * Track length in ms from the latest metadata; seeking is enabled only while this is positive.
     */
    private long durationMs;
    /**
     * False while the user drags the seek bar, so playback updates do not move the bar or
     * overwrite the time text under the finger.
     */
    private boolean progressEnabled;

    public static AudioFragment newInstance() {
        AudioFragment fragment = new AudioFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement MediaBrowserProvider; the field
        // is non-null from here until onDetach.
        mediaBrowserProvider = (MediaBrowserProvider) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressEnabled = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_audio, container, false);

        ConstraintLayout progressContainer = rootView.findViewById(R.id.progressContainer);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) progressContainer.getLayoutParams();
        // The margin scales with screen height in integer math: a height of 1920 gives
        // 1920*320/1080 = 568 px.
        lp.bottomMargin = AppConst.SCREEN_HEIGHT * 320 / 1080;

        progressView = rootView.findViewById(R.id.progress);
        hostsView = rootView.findViewById(R.id.hosts);
        titleView = rootView.findViewById(R.id.title);
        dateView = rootView.findViewById(R.id.date);
        playPauseButton = rootView.findViewById(R.id.play_pause);
        stopButton = rootView.findViewById(R.id.stop);
        msgButton = rootView.findViewById(R.id.msg);
        indicator = rootView.findViewById(R.id.indicator);
        seekBar = rootView.findViewById(R.id.csbProgress);

        // Seeking stays off until updateMetadata sees a positive duration.
        setSeekEnabled(false);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
                if (controller != null) {
                    PlaybackStateCompat stateCompat = controller.getPlaybackState();
                    // A null state counts as STATE_NONE, so taps in that state and in any state
                    // other than paused, stopped or playing do nothing.
                    int state = stateCompat == null ? PlaybackStateCompat.STATE_NONE : stateCompat.getState();
                    if (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_STOPPED) {
                        controller.getTransportControls().play();
                    } else if (state == PlaybackStateCompat.STATE_PLAYING) {
                        controller.getTransportControls().pause();
                    }
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
                if (controller != null) {
                    controller.getTransportControls().stop();
                }
            }
        });

        playIcon = StateDrawableFactory.createStateDrawable(getContext(), R.drawable.btn_audio_play, R.color.colorAccent, 127);
        pauseIcon = StateDrawableFactory.createStateDrawable(getContext(), R.drawable.btn_audio_pause, R.color.colorAccent, 127);
        stopIcon = StateDrawableFactory.createStateDrawable(getContext(), R.drawable.btn_audio_stop, R.color.colorAccent, 127);
        msgIcon = StateDrawableFactory.createStateDrawable(getContext(), R.drawable.btn_audio_msg, R.color.colorAccent, 127);

        playPauseButton.setBackground(playIcon);
        stopButton.setBackground(stopIcon);
        msgButton.setBackground(msgIcon);
        // The message button is disabled and gets no click listener in this class.
        msgButton.setEnabled(false);

        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.Callback() {
            // Notification that the progress level has changed. Clients can use the fromUser parameter
            // to distinguish user-initiated changes from those that occurred programmatically.
            @Override
            public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser){
                    seekProgress = progress;
                    // Converts seek progress to a time. For example, progress 900 with durationMs
                    // 240000 gives 900/3600*240000 = 60000 ms for the preview text.
                    progressView.setText(AppHelper.formatDuration((int) (1.0 * progress / 3600.0 * durationMs)));
                }
            }

            // Notification that the user has started a touch gesture. Clients may want to use this
            // to disable advancing the seekbar.
            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                progressEnabled = false;

            }

            // Notification that the user has finished a touch gesture. Clients may want to use this
            // to re-enable advancing the seekbar.
            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
                if (controller != null && durationMs > 0) {
                    // The multiplication happens before the division to keep precision:
                    // 240000*900/3600 = 60000 ms. With no duration the seek is skipped, but
                    // progressEnabled is still reset so updates resume.
                    long pos = durationMs * seekProgress / 3600;
                    controller.getTransportControls().seekTo(pos);
                }
                progressEnabled = true;
            }
        });

        // Marquee scrolling is switched on after a 1 s delay; setSelected is what makes the
        // TextView marquee actually run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hostsView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                hostsView.setSelected(true);
                titleView.setSelected(true);
            }
        }, 1000);

        progressView.setShadowLayer(1, 1, 1, getActivity().getResources().getColor(R.color.shadow_time_passed));
        hostsView.setShadowLayer(1, 1, 1, getActivity().getResources().getColor(R.color.shadow_presenter));
        titleView.setShadowLayer(1, 1, 1, getActivity().getResources().getColor(R.color.shadow_title));

        // Runs under the tag "DATE_PERIODIC_UPDATER" with no initial delay and a 60000 ms period;
        // onDestroyView cancels the same tag.
        startDateUpdater();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        stopDateUpdater();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mediaBrowserProvider = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers only if the browser is already connected. Otherwise MainActivity registers it
        // once the browser connects.
        if (mediaBrowserProvider.getMediaBrowser().isConnected()) {
            registerController();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            // Removes the same callback instance that registerController added, so no updates
            // reach this fragment while it is stopped.
            controller.unregisterCallback(mediaCallback);
        }
    }

    private void updateMetadata(MediaMetadataCompat metadata) {
        if (metadata != null) {
            // A missing duration key reads as 0, which turns seeking off.
            durationMs = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            if (durationMs > 0) {
                setSeekEnabled(true);
            } else {
                setSeekEnabled(false);
            }
            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
            String subtitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
            // Text is replaced only when it differs, so repeated metadata callbacks leave
            // unchanged views alone.
            if (!TextUtils.equals(title, titleView.getText())){
                titleView.setText(title);
            }
            if (!TextUtils.equals(subtitle, hostsView.getText())) {
                hostsView.setText(subtitle);
            }
        }
    }

    private void updatePlaybackState(PlaybackStateCompat state) {
        if (state != null) {
            if (progressEnabled) {
                long currentPos = state.getPosition();
                progressView.setText(AppHelper.formatDuration(currentPos));
                // Maps position to the 0–3600 scale. For example, 120000 ms of 240000 gives 1800,
                // half the circle. When durationMs is 0 the range test fails and the result is 0,
                // so there is no division by zero.
                int progress = currentPos > 0 && currentPos <= durationMs ?
                        (int) (currentPos * 3600 / durationMs) : 0;
                seekBar.setProgress(progress);
            }
            int currentState = state.getState();
            LogUtil.debug("AudioFragment", "updateUiWithPlaybackState, current state: " + currentState);
            // Playing, paused and stopped show the play/pause button. Any other state, such as
            // buffering or connecting, hides it and shows the spinner instead.
            switch (currentState) {
                case PlaybackStateCompat.STATE_PLAYING:
                    playPauseButton.setBackground(pauseIcon);
                    playPauseButton.setVisibility(View.VISIBLE);
                    stopButton.setEnabled(true);
                    indicator.setVisibility(View.INVISIBLE);
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    playPauseButton.setBackground(playIcon);
                    playPauseButton.setVisibility(View.VISIBLE);
                    stopButton.setEnabled(true);
                    indicator.setVisibility(View.INVISIBLE);
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    playPauseButton.setBackground(playIcon);
                    playPauseButton.setVisibility(View.VISIBLE);
                    stopButton.setEnabled(false);
                    indicator.setVisibility(View.INVISIBLE);
                    // Seeking stays off after a stop until the next metadata with a positive
                    // duration turns it back on.
                    setSeekEnabled(false);
                    break;
                default:
                    playPauseButton.setVisibility(View.INVISIBLE);
                    stopButton.setEnabled(true);
                    indicator.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * A single final instance, so the callback registered and the callback unregistered are the
     * same object.
     */
    private final MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
            updatePlaybackState(playbackState);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {
            updateMetadata(mediaMetadata);
        }
    };

    private void setSeekEnabled(boolean enable) {
        seekBar.setIsTouchEnabled(enable);
    }

    public void registerController() {
        // getActivity is used only while the fragment is still attached.
        if (!isDetached()) {
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
            if (mediaController != null) {
                mediaController.registerCallback(mediaCallback);

                // The callback reports only later changes, so the current metadata and state are
                // pulled once right after registering. Metadata goes first so durationMs is set
                // before progress is computed.
                updateMetadata(mediaController.getMetadata());
                updatePlaybackState(mediaController.getPlaybackState());
            }
        }
    }

    private void startDateUpdater() {
        BackgroundScheduler.runOnMain("DATE_PERIODIC_UPDATER", 0, 60000, new Runnable() {
            @Override
            public void run() {
                updateDate();
            }
        });
    }

    private void stopDateUpdater() {
        BackgroundScheduler.cancelOnMain("DATE_PERIODIC_UPDATER");
    }

    private void updateDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. The date is shown as month/day/year without
        // zero padding.
        String date = (calendar.get(Calendar.MONTH) + 1) + "/" +
                calendar.get(Calendar.DAY_OF_MONTH) + "/" +
                calendar.get(Calendar.YEAR);
        dateView.setText(date);
    }
}
