/*
 * Runs the app's main screen: a MainFragment sits in R.id.main_container, and content screens are
 * stacked on top of it with back-stack fragment transactions, while a custom title bar's title,
 * back button and play button follow that back stack. onStart connects a MediaBrowserCompat to
 * AudioService; once it connects, a media controller is attached and the activity registers with
 * EventBus, so push and confirm events only arrive after that. A push waits until the activity is
 * resumed. It then either shows a dialog or decodes an underscore-separated id path that selects a
 * tab, updates Realm records in one transaction, and opens sunit and item screens. On a start with
 * no push pending, shuffled checks for updates, location and Play services run.
 */
package org.telrirex.windbroadcasting.activity;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.SohApplication;
import org.telrirex.windbroadcasting.component.ContentPosition;
import org.telrirex.windbroadcasting.component.MediaBrowserProvider;
import org.telrirex.windbroadcasting.component.StateDrawableFactory;
import org.telrirex.windbroadcasting.database.Item;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.database.Station;
import org.telrirex.windbroadcasting.fragment.ArticleFragment;
import org.telrirex.windbroadcasting.fragment.AudioFragment;
import org.telrirex.windbroadcasting.fragment.ConfirmDialogFragment;
import org.telrirex.windbroadcasting.fragment.InteractionFragment;
import org.telrirex.windbroadcasting.fragment.MainFragment;
import org.telrirex.windbroadcasting.fragment.MessageDialog;
import org.telrirex.windbroadcasting.fragment.PushNotificationDialogFragment;
import org.telrirex.windbroadcasting.fragment.UnitFragment;
import org.telrirex.windbroadcasting.message.ConfirmEvent;
import org.telrirex.windbroadcasting.message.PushMessage;
import org.telrirex.windbroadcasting.service.AudioService;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.BackgroundScheduler;
import org.telrirex.windbroadcasting.util.LocationFetcher;
import org.telrirex.windbroadcasting.util.LogUtil;
import org.telrirex.windbroadcasting.util.RemoteConfigKeys;

public class MainActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener, MediaBrowserProvider {

    /**
     * Holds one title per screen level. Index 0 is the root title set by setTitleText, and every
     * screen added by showFragment or openSunit pushes one more. onBackStackChanged truncates it
     * to back-stack size plus one, so peek matches the screen on top.
     */
    private class TitleStack {
        private ArrayList<String> titles;

        public TitleStack() {
            this.titles = new ArrayList<>(4);
        }

        /**
         * Returns null when the stack is empty, which the title view then shows as its text.
         */
        public String peek() {
            return (titles.size() < 1) ? null : titles.get(titles.size() - 1);
        }

        /**
         * Removes entries from the top until at most remainSize are left. For example, with 5
         * titles and remainSize 3, indices 4 and 3 are removed; a remainSize at or above the
         * current size removes nothing.
         */
        public void truncate(int remainSize) {
            for (int i = titles.size() - 1; i >= remainSize; --i) {
                titles.remove(i);
            }
        }

        /**
         * Also drops the titles pushed for stacked screens, so afterwards peek returns this title
         * until new screens push their own.
         */
        public void replaceAll(String initialElement) {
            titles.clear();
            titles.add(initialElement);
        }

        public void push(String title) {
            titles.add(title);
        }
    }

    private ImageView backgroundImage;
    private Button leftButton;
    private Button rightButton;
    private TextView titleView;
    private MediaBrowserCompat mediaBrowser;
    private TitleStack titleStack;
    private Realm realm;
    private Realm logRealm;
    /**
     * True only between onResume and onPause; dispatchNotification keeps rescheduling itself while
     * this is false.
     */
    private boolean resumed;
    /**
     * Recorded when location is unavailable on Marshmallow or later; onRequestPermissionsResult
     * later uses it to choose which denial message to show.
     */
    private boolean showLocationRationale;
    /**
     * The dialog created by the last ConfirmEvent marked as new; later events without that mark
     * update and time this same dialog.
     */
    private MessageDialog autoDismissDialog;

    /**
     * The three request codes are distinct, so onActivityResult and onRequestPermissionsResult can
     * tell the settings screen, the permission prompt and the Play services dialog apart.
     */
    private final int locationSettingsRequestCode = 222;
    private final int locationPermissionRequestCode = 333;
    private final int playServicesRequestCode = 888;

    /**
     * Returns 0 without touching any screens when uiTabId is -1. Otherwise it clears the whole
     * back stack, lets MainFragment select the tab, and returns selectTab's value, which picks the
     * branch handleSunitPush takes.
     */
    private int resolveSection(int uiTabId, int subTabId) {
        int sectionKind = 0;
        if (uiTabId != -1) {
            FragmentManager fm = getSupportFragmentManager();
            // Popping synchronously and inclusively with a null name removes every entry before
            // the cast below. Screens that handleSunitPush opens next are then stacked directly on
            // the newly selected tab instead of on old content.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            MainFragment mainFragment = (MainFragment) fm.findFragmentById(R.id.main_container);
            sectionKind = mainFragment.selectTab(uiTabId, subTabId);
        }
        return sectionKind;
    }

    public static Intent getStartIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    /**
     * LENGTH_INDEFINITE keeps the bar up until its action is tapped or it is dismissed; it is
     * anchored to the activity's content view.
     */
    private void showActionSnackbar(int messageStringId, int actionStringId, View.OnClickListener action) {
        Snackbar.make(findViewById(android.R.id.content), getString(messageStringId),
                Snackbar.LENGTH_INDEFINITE).setAction(getString(actionStringId), action).show();
    }

    private void showTimedActionSnackbar(int messageStringId, int actionStringId, boolean isLong,
                                         View.OnClickListener action) {
        Snackbar.make(findViewById(android.R.id.content), getString(messageStringId),
                isLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT)
                .setAction(getString(actionStringId), action).show();
    }

    private void showSnackbar(int messageStringId, boolean isLong) {
        Snackbar.make(findViewById(android.R.id.content), getString(messageStringId),
                isLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Dialogs and fragment transactions need a resumed activity. Until onResume sets resumed, each
     * attempt schedules another one, so the message is handled on the first run after resume; an
     * activity destroyed meanwhile stops trying.
     */
    private void dispatchNotification(final PushMessage message) {
        if (resumed) {
            // Simple messages show their title and body and are logged; foreground messages ask
            // first and open their path only on confirm; all others open the path at once.
            if (message.getMessageType() == PushMessage.MessageType.MSG_TYPE_SIMPLE) {
                showSimpleDialog(message);
                reportNotification(message);
            } else if (message.isForeground()) {
                showNormalDialog(message);
            } else {
                handleSunitPush(message);
            }
        } else {
            BackgroundScheduler.runOnMain("notification_scheduler", 300L, 0L, new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                dispatchNotification(message);
                            }
                        }
                    });
        }
    }

    /**
     * A null fragment adds nothing and pushes no title, which keeps the title stack and back stack
     * the same size. The show_content entry name is what onBackStackChanged checks to hide the
     * play button while an item or audio screen is on top.
     */
    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            titleStack.push("");
            getSupportFragmentManager().beginTransaction().
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            android.R.anim.slide_in_left, android.R.anim.slide_out_right).
                    add(R.id.main_container, fragment).
                    addToBackStack("org.telrirex.windbroadcasting.show_content").commit();
        }
    }

    private void reportNotification(PushMessage message) {
        // Logs only when the message has a non-zero id and a name; otherwise it does nothing.
        if (message.getId() != 0 && message.getName() != null) {
            AppHelper.logContent(AppHelper.ActivityType.ACT_NOTIFICATION,
                            message.getId(), message.getName(), 0,
                            "\u6d88\u606f\u63a8\u9001");
        }
    }

    /**
     * Hiding also disables the button, so the transparent button cannot still be tapped to open
     * the audio screen.
     */
    private void setRightButtonVisible(boolean visible) {
        if (visible) {
            rightButton.animate().alpha(1.0f).setDuration(500L);
            rightButton.setEnabled(true);
        } else {
            rightButton.animate().alpha(0.0f).setDuration(100L);
            rightButton.setEnabled(false);
        }
    }

    /**
     * Called after connect() in onStart succeeds. Attaching the controller to the activity is what
     * later MediaControllerCompat.getMediaController(this) calls rely on, including openItem's
     * playback call. Because EventBus registration comes last, a push can only reach openItem once
     * a controller exists. If RemoteException is thrown, neither the controller nor the
     * registration happens.
     */
    private MediaBrowserCompat.ConnectionCallback connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    super.onConnected();
                    try {
                        MediaControllerCompat mediaController =
                                new MediaControllerCompat(MainActivity.this, mediaBrowser.getSessionToken());
                        MediaControllerCompat.setMediaController(MainActivity.this, mediaController);
                        mediaController.registerCallback(controllerCallback);
                        updatePlaybackButtons();
                        // An audio screen that started before this connection registers now.
                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            if (fragment instanceof AudioFragment && fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                                ((AudioFragment) fragment).registerController();
                            }
                        }
                        EventBus.getDefault().register(MainActivity.this);
                    } catch (RemoteException e) {
                        /* Ignore the exception. */
                    }
                }
            };

    /**
     * Only hides the play button when playback stops or has no state; showing it again is left to
     * updatePlaybackButtons on connection and on back-stack changes.
     */
    private MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    if (state != null) {
                        int playbackState = state.getState();
                        if (playbackState == PlaybackStateCompat.STATE_STOPPED
                                || playbackState == PlaybackStateCompat.STATE_NONE) {
                            setRightButtonVisible(false);
                        }
                    }
                }
            };

    /**
     * Splits on underscores and parses each part, so "1_5_20_40" gives [1, 5, 20, 40]. Java's
     * split drops trailing empty parts, so "1_5_" gives [1, 5]. A leading or doubled underscore,
     * or any non-numeric part, throws NumberFormatException to the caller.
     */
    private Integer[] parseIds(String actionString) {
        List<Integer> ids = new ArrayList<>(8);
        String components[] = actionString.split("_");
        for (String component : components) {
            ids.add(Integer.parseInt(component));
        }
        return ids.toArray(new Integer[ids.size()]);
    }

    /**
     * Shows only the title and body, with no action on the path.
     */
    private void showSimpleDialog(final PushMessage message) {
        PushNotificationDialogFragment dialogFragment =
                PushNotificationDialogFragment.newInstance(message.getTitle(), message.getBody());
        dialogFragment.show(getSupportFragmentManager(), "pn_simple");
    }

    /**
     * Cancelling drops the message without logging; confirming logs it and opens its path through
     * handleSunitPush.
     */
    private void showNormalDialog(final PushMessage message) {
        ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(message.getTitle(),
                message.getBody(), new ConfirmDialogFragment.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        handleSunitPush(message);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        dialogFragment.show(getSupportFragmentManager(), "pn_normal");
    }

    /**
     * The path reads as ui tab, sub tab, then a chain of sunits ending with the item's sunit and
     * the item. For "1_5_20_31_40", uiTabId is 1, subTabId 5, sunitId 31 and itemId 40. With
     * exactly three ids, as in "1_5_40", sunitId is the sub tab id 5 and no intermediate sunit is
     * opened. An itemId of 0 means the path targets a sunit, not an item.
     */
    private void handleSunitPush(PushMessage message) {
        reportNotification(message);

        Integer[] components;
        try {
            components = parseIds(message.getPath());
        } catch (NumberFormatException e) {
            // An empty or non-numeric part opens nothing, as a path shorter than three ids does.
            components = new Integer[0];
        }

        // A path with fewer than three ids is only logged and opens nothing.
        if (components.length >= 3) {
            int uiTabId = components[0];
            int subTabId = components[1];
            int sunitId = components[components.length - 2];
            int itemId = components[components.length - 1];

            int sectionKind = resolveSection(uiTabId, subTabId);

            try {
                // All record changes below, and the openSunit and openItem calls that read them,
                // happen inside this one transaction. A JSONException cancels it, so partly
                // written records are rolled back.
                realm.beginTransaction();

                // sectionKind is 0 when uiTabId is -1, and otherwise whatever
                // MainFragment.selectTab returned for this tab.
                if (sectionKind == 0) {
                    // For an item, sunit 0 is emptied and refilled with just this item, placed
                    // ahead of any order getMinOrderValue reports, with version 0 and active. It
                    // is then opened through sunit 0. If sunit 0 is not stored, nothing is
                    // written, and the item opens only if the lookup below still finds it.
                    if (itemId != 0) {
                        JSONObject itemJson = message.getItem();
                        if (itemJson != null) {
                            // Sunit 0 holds the single item opened from a push.
                            final Item item = Item.findSingleItem(realm, itemJson, true);
                            final SUnit orphanItems = SUnit.findSingleSUnit(realm, 0, false);
                            if (orphanItems != null) {
                                SUnitItem.deleteAllItemsFromSUnit(realm, 0);
                                SUnitItem operatingSUnitItem = SUnitItem.
                                        findSingleSUnitItem(realm, orphanItems, item, true);
                                if (operatingSUnitItem != null) {
                                    operatingSUnitItem.setVersion(0);
                                    operatingSUnitItem.setOrder(orphanItems.getMinOrderValue(realm) - 1);
                                    operatingSUnitItem.setActive(true);
                                }
                            }
                        }

                        SUnitItem orphanSUnitItem = SUnitItem.findSingleSUnitItem(realm, 0, itemId);
                        if (orphanSUnitItem != null) {
                            openItem(orphanSUnitItem);
                        }
                    } else {
                        // The sub tab's sunit is created from the message JSON only when it is not
                        // stored yet, so an existing record is never overwritten. openSunit shows
                        // nothing if it is still missing.
                        JSONObject sunitJson = message.getUnit();
                        if (sunitJson != null) {
                            SUnit orphanSUnit = SUnit.findSingleSUnit(realm, subTabId, false);
                            if (orphanSUnit == null) {
                                SUnit.updateOrCreateSingleSUnit(realm, sunitJson);
                            }
                        }
                        openSunit(subTabId);
                    }
                } else if (sectionKind == 1) {
                    // In this section only the interaction sub tab is handled; any other subTabId
                    // opens nothing, even though the tab was already selected.
                    if (subTabId == RemoteConfigKeys.interactionSuid) {
                        SUnit interactionSUnit = SUnit.findSingleSUnit(realm,
                                RemoteConfigKeys.interactionSuid, false);
                        if (interactionSUnit != null) {
                            openSunit(RemoteConfigKeys.interactionSuid);
                            if (itemId != 0) {
                                JSONObject itemJson = message.getItem();
                                if (itemJson != null) {
                                    Item item = Item.findSingleItem(realm, itemJson, true);
                                    SUnitItem operatingSUnitItem = SUnitItem.
                                            findSingleSUnitItem(realm, interactionSUnit, item, true);
                                    if (operatingSUnitItem != null) {
                                        // Only an entry whose order is -1 gets version 0, a place
                                        // ahead of the other items and the active flag; entries
                                        // with any other order keep their values.
                                        if (operatingSUnitItem.getOrder() == -1) {
                                            operatingSUnitItem.setVersion(0);
                                            operatingSUnitItem.setOrder(
                                                    interactionSUnit.getMinOrderValue(realm) - 1);
                                            operatingSUnitItem.setActive(true);
                                        }
                                    }
                                }

                                SUnitItem interactionSUnitItem = SUnitItem.findSingleSUnitItem(realm,
                                        RemoteConfigKeys.interactionSuid, itemId);
                                if (interactionSUnitItem != null) {
                                    openItem(interactionSUnitItem);
                                }
                            }
                        }
                    }
                } else {
                    // Runs for every sectionKind other than 0 and 1.
                    if (itemId != 0) {
                        /*
                         * An item that does not belong to the target sunit is
                         * opened through sunit 0 instead.
                         */
                        int targetSunitId = 0;
                        JSONObject itemJson = message.getItem();
                        if (itemJson != null) {
                            Item item = Item.findSingleItem(realm, itemJson, true);
                            List<Integer> sunitIdList = item.getSidOfAllSUnitsBelongingTo();
                            if (!sunitIdList.contains(sunitId)) {
                                if (!sunitIdList.contains(0)) {
                                    final SUnit orphanItems = SUnit.findSingleSUnit(realm, 0, false);
                                    if (orphanItems != null) {
                                        SUnitItem.deleteAllItemsFromSUnit(realm, 0);
                                        SUnitItem operatingSUnitItem = SUnitItem.
                                                findSingleSUnitItem(realm, orphanItems, item, true);
                                        if (operatingSUnitItem != null) {
                                            operatingSUnitItem.setVersion(0);
                                            operatingSUnitItem.setOrder(orphanItems.getMinOrderValue(realm) - 1);
                                            operatingSUnitItem.setActive(true);
                                        }
                                    }
                                }
                            } else {
                                targetSunitId = sunitId;
                            }
                        } else {
                            targetSunitId = sunitId;
                        }
                        sunitId = targetSunitId;
                    } else {
                        // With no item, the path's last sunit is created from JSON if it is
                        // missing, and only the sunits on the path are opened.
                        JSONObject sunitJson = message.getUnit();
                        if (sunitJson != null) {
                            final SUnit orphanSUnit = SUnit.findSingleSUnit(realm, sunitId, false);
                            if (orphanSUnit == null) {
                                SUnit.updateOrCreateSingleSUnit(realm, sunitJson);
                            }
                        }
                    }

                    // Open every sunit on the path, from the third id up to the item's sunit.
                    for (int i = 2; i < components.length - 1; ++i) {
                        openSunit(components[i]);
                    }

                    if (itemId != 0) {
                        // sunitId may have been rewritten to 0 above, in which case the item is
                        // looked up in sunit 0.
                        SUnitItem sunitItem = SUnitItem.findSingleSUnitItem(realm, sunitId, itemId);
                        if (sunitItem != null) {
                            openItem(sunitItem);
                        }
                    }
                }

                // Commits only after every screen transaction has been requested.
                realm.commitTransaction();
            } catch (JSONException e) {
                realm.cancelTransaction();
                LogUtil.error("MainActivity", LogUtil.LogModule.LM_PUSH,
                        AppHelper.stackTraceToString(e));
            }
        }
    }

    /**
     * Replaces the action bar's title with a custom layout. The back button pops one entry and
     * leaves the title and button updates to onBackStackChanged. The play button opens the audio
     * screen through showFragment, so the button hides while that screen is on top.
     */
    private void setupTitleBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        View titleBar = getLayoutInflater().inflate(R.layout.title, null);
        actionBar.setCustomView(titleBar, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Clear the toolbar's content insets around the custom title view.
        ((Toolbar) (titleBar.getParent())).setContentInsetsAbsolute(0, 0);

        backgroundImage = titleBar.findViewById(R.id.bkgImage);
        titleView = titleBar.findViewById(R.id.title);
        leftButton = titleBar.findViewById(R.id.btn_left);
        rightButton = titleBar.findViewById(R.id.btn_right);

        StateListDrawable leftButtonStateDrawable = StateDrawableFactory.
                createStateDrawable(this, R.drawable.ic_arrow_back,
                        android.R.color.darker_gray, 127);
        leftButton.setBackground(leftButtonStateDrawable);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().popBackStack();
            }
        });

        StateListDrawable rightButtonStateDrawable = StateDrawableFactory.
                createStateDrawable(this, R.drawable.ic_play_circle_outline,
                        android.R.color.darker_gray, 127);
        rightButton.setBackground(rightButtonStateDrawable);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(AudioFragment.newInstance());
            }
        });
    }

    /**
     * Can only show the button: it does nothing before the controller is attached, without a
     * playback state, or when playback is stopped or has no state.
     */
    private void updatePlaybackButtons() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController != null) {
            PlaybackStateCompat stateCompat = mediaController.getPlaybackState();
            if (stateCompat != null) {
                int state = stateCompat.getState();
                if (state != PlaybackStateCompat.STATE_STOPPED
                        && state != PlaybackStateCompat.STATE_NONE) {
                    setRightButtonVisible(true);
                }
            }
        }
    }

    /**
     * Returns whatever fetchLocation returns; onCreate stops its check sequence when this is true.
     * When a location arrives, it is reported, and stations are re-sorted if the location changed
     * or sorting is not yet active.
     */
    private boolean checkLocationPermission() {
        return LocationFetcher.fetchLocation(new LocationFetcher.LocationCallback() {
            @Override
            public void onLocation(Double latitude, Double longitude) {
                LogUtil.debug("MainActivity",
                        "locationReport: " + latitude + " / " + longitude);
                boolean locationChanged = LocationFetcher.reportCoordinates(latitude, longitude);
                if (AppHelper.shouldUseStationOrder()) {
                    if (locationChanged || !Station.isAsoActivated(realm)) {
                        Station.asoSortStations(realm, true);
                    }
                }
            }

            @Override
            public void onUnavailable() {
                // From Marshmallow on, the runtime permission is requested directly, or after a
                // rationale snackbar when the system says one should be shown. Before that, only
                // the location settings can help: the first prompt stays until tapped and the tap
                // is remembered, while later prompts use a long timed snackbar.
                if (AppHelper.isMarshmallowOrLater()) {
                    showLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                            MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (showLocationRationale) {
                        showActionSnackbar(R.string.location_permission_request_rationale,
                                R.string.settings, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        requestLocationPermission();
                                    }
                                });
                    } else {
                        requestLocationPermission();
                    }
                } else {
                    if (!AppHelper.isLocationPermissionRequested()) {
                        showActionSnackbar(R.string.location_permission_request_rationale,
                                R.string.settings, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openLocationSettings();
                                        AppHelper.setLocationPermissionRequested(true);
                                    }
                                });
                    } else {
                        showTimedActionSnackbar(R.string.location_permission_request_rationale,
                                R.string.settings, true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openLocationSettings();
                                    }
                                });
                    }
                }
            }
        });
    }

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                locationPermissionRequestCode);
    }

    /**
     * On Marshmallow or later this opens this app's details page in a new task with no result
     * returned. Earlier versions open the location source settings for a result, which
     * onActivityResult handles under locationSettingsRequestCode.
     */
    private void openLocationSettings() {
        if (AppHelper.isMarshmallowOrLater()) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", "org.telrirex.android.SOH", null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, locationSettingsRequestCode);
        }
    }

    /**
     * Keeping count + 1 titles leaves the root title plus one per entry. For example, going back
     * from two entries to one drops the third title, so peek returns the title of the screen now
     * on top. At zero entries the title and back button fade out and the header image fades in.
     */
    @Override
    public void onBackStackChanged() {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        titleStack.truncate(backStackEntryCount + 1);
        getSupportActionBar();

        if (backStackEntryCount < 1) {
            titleView.animate().alpha(0.0f).setDuration(100L);
            leftButton.animate().alpha(0.0f).setDuration(100L);
            backgroundImage.animate().alpha(1.0f).setDuration(500L);
        } else {
            titleView.setText(titleStack.peek());
            backgroundImage.animate().alpha(0.0f).setDuration(100L);
            titleView.animate().alpha(1.0f).setDuration(500L);
            leftButton.animate().alpha(1.0f).setDuration(500L);
        }

        // The play button hides when the top entry is an item or audio screen added by
        // showFragment; for a sunit screen or the root it is shown again if playback is active.
        String prevEntryName = (backStackEntryCount < 1) ? null :
                getSupportFragmentManager().getBackStackEntryAt(backStackEntryCount - 1).getName();
        if ("org.telrirex.windbroadcasting.show_content".equals(prevEntryName)) {
            setRightButtonVisible(false);
        } else {
            updatePlaybackButtons();
        }
    }

    public void setTitleText(String title) {
        titleStack.replaceAll(title);
    }

    /**
     * Item types outside the cases below, and no type (null, as "null"), leave fragment null, so
     * nothing is shown and no title is pushed.
     */
    public void openItem(SUnitItem sunitItem) {
        // Audio and station items start playback through the attached media controller using an id
        // from ContentPosition.encode, so they need onConnected to have run. Posts open an article
        // and record the position in realm, and interactions open with the item's sid and link.
        Fragment fragment = null;

        switch (String.valueOf(sunitItem.getDeepestItemType())) {
            case "itemaudio":
            case "station":
                MediaControllerCompat.getMediaController(this).getTransportControls().
                        playFromMediaId(ContentPosition.encode(sunitItem.getId(), sunitItem.index), null);
                fragment = AudioFragment.newInstance();
                break;

            case "post":
                fragment = ArticleFragment.newInstance(sunitItem.getDeepestItemLink());
                new ContentPosition(sunitItem.getId(), sunitItem.index).open(realm);
                break;

            case "interaction":
                fragment = InteractionFragment.newInstance(sunitItem.getItem().getSid(),
                        sunitItem.getDeepestItemLink());
                break;

            default:
                break;
        }

        showFragment(fragment);
    }

    /**
     * An id with no stored sunit does nothing: no title is pushed and no screen is added. The
     * show_sunit entry name lets onBackStackChanged show the play button again while this screen
     * is on top.
     */
    public void openSunit(int sunitId) {
        SUnit sunit = SUnit.findSingleSUnit(realm, sunitId, false);
        if (sunit != null) {
            titleStack.push(sunit.getAdaptiveTitle());

            getSupportFragmentManager().beginTransaction().
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            android.R.anim.slide_in_left, android.R.anim.slide_out_right).
                    add(R.id.main_container, UnitFragment.newInstance(sunitId, Integer.MAX_VALUE)).
                    addToBackStack("org.telrirex.windbroadcasting.show_sunit").commit();
        }
    }

    @Override
    public MediaBrowserCompat getMediaBrowser() {
        return mediaBrowser;
    }

    /**
     * The OK action opens the same settings screen as the other location prompts.
     */
    public void showLocationRequiredMessage() {
        showTimedActionSnackbar(R.string.location_permission_required, R.string.ok,
                true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLocationSettings();
                    }
                });
    }

    /**
     * Returns true when Play services are not usable, and that stops onCreate's check sequence.
     * When the Play Store is installed, the library's resolution dialog is shown and its result
     * comes back in onActivityResult; otherwise only a snackbar is shown.
     */
    public boolean checkPlayServices() {
        boolean linkError = true;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (AppHelper.isPlayStoreInstalled()) {
                googleApiAvailability.showErrorDialogFragment(this, resultCode, playServicesRequestCode);
            } else {
                showSnackbar(R.string.google_play_service_missing, true);
            }
        } else {
            linkError = false;
        }

        return linkError;
    }

    /**
     * Handles only the Play services dialog and the pre-Marshmallow location settings screen. If
     * location is still unavailable after the settings screen, null coordinates are reported.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == playServicesRequestCode) {
            if (AppHelper.isGooglePlayAvailable()) {
                showSnackbar(R.string.google_play_service_update_succeed, true);
            } else {
                showSnackbar(R.string.google_play_service_update_fail, true);
            }
        } else if (requestCode == locationSettingsRequestCode) {
            if (LocationFetcher.isLocationAvailable()) {
                showSnackbar(R.string.location_permission_granted, true);
                LocationFetcher.retryFetch();
            } else {
                showTimedActionSnackbar(R.string.location_permission_denied_explanation, R.string.settings,
                        true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openLocationSettings();
                            }
                        });
                LocationFetcher.reportCoordinates(null, null);
            }
        }
    }

    /**
     * After the activity is recreated, the fragment manager restores the existing main fragment,
     * so a MainFragment is added only when the container is empty. The media browser is created
     * here but is only connected in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        LogUtil.debug("MainActivity", "onCreate: " + hashCode());

        realm = SohApplication.getInstance().getItemRealm();
        logRealm = SohApplication.getInstance().getLogRealm();

        resumed = false;
        titleStack = new TitleStack();

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.main_container);
        fm.addOnBackStackChangedListener(this);
        if (f == null) {
            MainFragment fragment = MainFragment.newInstance();
            fm.beginTransaction().add(R.id.main_container, fragment).commit();
        }

        setupTitleBar();

        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, AudioService.class),
                connectionCallback, null);

        // Skipped when a push is waiting, because that message is about to open its own screens.
        if (EventBus.getDefault().getStickyEvent(PushMessage.class) == null) {
            BackgroundScheduler.runOnMain("feature_checking", 2000L, 0L, new Runnable() {
                        @Override
                        public void run() {
                            // The three checks run in random order, and the first one that finds
                            // something stops the rest. For example, with the order [2, 0, 1], if
                            // checkPlayServices returns true, neither the update check nor the
                            // location check runs. The update check stops the sequence only when
                            // an update is available.
                            Integer[] testSequence = AppHelper.shuffledIntegers(new int[]{0, 1, 2});
                            for (int test : testSequence) {
                                if (test == 0 && AppHelper.isUpdateAvailable()) {
                                    showTimedActionSnackbar(R.string.update_available, R.string.ok,
                                            true, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    AppHelper.openStoreListing();
                                                }
                                            });
                                    break;
                                } else if ((test == 1 && checkLocationPermission())
                                        || (test == 2 && checkPlayServices())) {
                                    break;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Undoes the connection-time setup: EventBus registration, the controller callback and the
     * browser connection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
        }
        mediaBrowser.disconnect();
    }

    /**
     * An event not marked as new updates the current dialog; if no dialog has been created yet, it
     * is ignored. When shouldPopBackStack is set, dismissing the dialog pops one back-stack entry.
     */
    @Subscribe
    public void onMessageEvent(ConfirmEvent event) {
        if (event.isNewDialog()) {
            autoDismissDialog = MessageDialog.newInstance(event.getMessage());
            autoDismissDialog.show(getSupportFragmentManager(), "auto_dismiss_dialog");
        }
        if (autoDismissDialog != null) {
            autoDismissDialog.setMessage(event.getMessage());
            autoDismissDialog.autoDismiss(event.getDismissDelay(), !event.shouldPopBackStack() ? null
                    : new MessageDialog.DismissCallback() {
                @Override
                public void onDismiss() {
                    getSupportFragmentManager().popBackStack();
                }
            });
        }
    }

    /**
     * Sticky, so a push posted before registration, which only happens once the media browser
     * connects, is still delivered. The event is removed after dispatch, so it is handled once and
     * does not suppress the startup checks later.
     */
    @Subscribe(sticky = true)
    public void onMessageEvent(PushMessage message) {
        dispatchNotification(message);
        EventBus.getDefault().removeStickyEvent(PushMessage.class);
    }

    /**
     * From now on, incoming pushes wait for the next onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * A grant retries the location fetch. A denial shows the explanation if a rationale had been
     * shown, or the rationale otherwise, and reports null coordinates.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == locationPermissionRequestCode) {
            // An empty result array, as from an interrupted request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showSnackbar(R.string.location_permission_granted, true);
                LocationFetcher.retryFetch();
            } else {
                showTimedActionSnackbar(showLocationRationale ?
                                R.string.location_permission_denied_explanation :
                                R.string.location_permission_request_rationale,
                        R.string.settings, true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openLocationSettings();
                            }
                        });
                LocationFetcher.reportCoordinates(null, null);
            }
        }
    }

    /**
     * Setting resumed lets a waiting push run on its next scheduled attempt. Station ordering is
     * then applied, or restored to the server order when station ordering is off.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        if (AppHelper.shouldUseStationOrder()) {
            if (!Station.isAsoActivated(realm)) {
                Station.asoSortStations(realm, true);
            }
        } else {
            Station.restoreOrderOnServer(realm);
        }
    }

    /**
     * MediaBrowserCompat.connect throws IllegalStateException unless the browser is disconnected,
     * so an attempt still pending from an earlier start is dropped first.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!mediaBrowser.isConnected()) {
            mediaBrowser.disconnect();
            mediaBrowser.connect();
        }
    }
}
