/*
 * Runs the launch screen: it sets up the notification channel, ads and deep-link handling, then
 * brings the local Realm data in line with the cache server before opening MainActivity. Progress
 * moves through EventBus SyncStatus events handled by onMessageEvent. An FBRC_FINISH status starts
 * initServices, which fetches a cache list, and that list decides whether the schema (tabs) and
 * the uinfo list (SUnits) are downloaded and saved in Realm transactions. Each branch posts its
 * own finish status, and proceedOrQuit runs once both have arrived, or at once if the cache list
 * request fails. Push payloads from a dynamic link or the intent extras are posted as sticky
 * events.
 */
package org.telrirex.windbroadcasting.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;

import io.realm.Realm;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.SohApplication;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.database.Tab;
import org.telrirex.windbroadcasting.fragment.MessageDialog;
import org.telrirex.windbroadcasting.message.PushMessage;
import org.telrirex.windbroadcasting.message.SyncStatus;
import org.telrirex.windbroadcasting.util.AppConst;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.FcmServerClient;
import org.telrirex.windbroadcasting.util.LogUtil;
import org.telrirex.windbroadcasting.util.RemoteConfigFetcher;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";

    /**
     * Item realm used by saveTabs, saveSUnits and isDbReady; it is set in onCreate and taken again
     * in initServices when the nuke check reopens the realms.
     */
    private Realm realm;

    /**
     * The schema and uinfo branches end independently and in either order; each flag records that
     * its branch posted its finish status, and whichever arrives second triggers proceedOrQuit.
     * The flags are never reset, so a repeated finish status would call proceedOrQuit again.
     */
    private boolean schemaFinished = false;
    private boolean uinfoFinished = false;

    /**
     * Downloads one schema file and replaces the stored tabs with its contents. Both callbacks
     * post SCHEMA_FINISH, including after a parse error, so the splash screen never waits on this
     * request forever.
     */
    private final void downloadSchema(final String schema) {
        final String requestString = AppHelper.buildCacheServerPath("/cache/schema/" + schema);
        AndroidNetworking
                .get(requestString)
                .setPriority(Priority.HIGH)
                .setOkHttpClient(AppConst.SYNC_CLIENT)
                .getResponseOnlyFromNetwork()
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        EventBus.getDefault().post(new SyncStatus(SyncStatus.SyncState.SCHEMA_FINISH));
                        LogUtil.warning(TAG,
                                LogUtil.LogModule.LM_SERVER,
                                schema + " download fail:\n" + requestString + "\n" + anError.toString());
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.debug(TAG, response.toString());

                        try {
                            // The version is checked again here, not just in the cache list, so a
                            // stale or mismatched file is not saved. Example: local version 3,
                            // response version 4, so saveTabs runs and the version becomes 4 if
                            // the save succeeds.
                            int serverSchemaVersion = response.getInt("version");
                            int localSchemaVersion = AppHelper.getSchemaVersion();
                            JSONArray tabs = response.getJSONArray("tabs");
                            if (serverSchemaVersion > localSchemaVersion) {
                                // The new version is stored only after a successful save, so a
                                // failed save leaves the old version in place and a later launch
                                // sees the server version as newer and retries.
                                if (saveTabs(tabs)) {
                                    AppHelper.setSchemaVersion(serverSchemaVersion);
                                    LogUtil.info(TAG,
                                            LogUtil.LogModule.LM_SERVER,
                                            schema + " updated to version " + serverSchemaVersion);
                                }
                                else {
                                    LogUtil.error(TAG,
                                            LogUtil.LogModule.LM_SERVER,
                                            "fail to update " + schema);
                                }

                            }
                            else {
                                LogUtil.info(TAG,
                                        LogUtil.LogModule.LM_SERVER,
                                        schema + " no need to update, current version " + localSchemaVersion);
                            }
                        }
                        catch (JSONException e) {
                            LogUtil.error(TAG,
                                    LogUtil.LogModule.LM_SERVER,
                                    schema + " rejected:\n" + response.toString() + "\n" + AppHelper.stackTraceToString(e));
                        }

                        EventBus.getDefault().post(new SyncStatus(SyncStatus.SyncState.SCHEMA_FINISH));
                    }
                });
    }

    /**
     * Replaces the stored tabs with the given definitions in a single Realm transaction: each
     * definition is updated or created, its id is kept, and every tab whose id was not kept is
     * deleted. An empty array still reaches deleteAllExceptThose, with an empty keep list.
     */
    private final boolean saveTabs(JSONArray tabDefinitions) {
        boolean result = true;
        realm.beginTransaction();
        try {
            List<Integer> keepTabIds = new ArrayList<>();
            for (int i = 0; i < tabDefinitions.length(); i++) {
                keepTabIds.add(Tab.updateOrCreateSingleTab(realm, tabDefinitions.getJSONObject(i)));
            }
            // Deletion runs only after every definition was processed, so a definition that throws
            // stops the loop before anything is removed.
            Tab.deleteAllExceptThose(realm, keepTabIds);
            realm.commitTransaction();
        }
        catch (Exception e) {
            LogUtil.error(TAG,
                    LogUtil.LogModule.LM_REALM,
                    "tab creation fail:\n" + tabDefinitions.toString() + "\n" + AppHelper.stackTraceToString(e));
            // Any exception, including a malformed JSON entry, discards all writes of this
            // transaction, so the earlier tabs remain as they were; the caller receives false.
            realm.cancelTransaction();
            result = false;
        }
        return result;
    }

    /**
     * Same pattern as saveTabs for SUnits, keyed by the sid that each updated or created SUnit
     * reports. All updates and the deletion of SUnits missing from the list commit together or are
     * all discarded.
     */
    private final boolean saveSUnits(JSONArray suDefinitions) {
        boolean result = true;
        realm.beginTransaction();
        try {
            List<Integer> keepSuIds = new ArrayList<>();
            for (int i = 0; i < suDefinitions.length(); i++) {
                SUnit sUnit = SUnit.updateOrCreateSingleSUnit(realm, suDefinitions.getJSONObject(i));
                keepSuIds.add(sUnit.getSid());
            }
            SUnit.deleteAllExceptThose(realm, keepSuIds);
            realm.commitTransaction();
        }
        catch (Exception e) {
            LogUtil.error(TAG,
                    LogUtil.LogModule.LM_REALM,
                    "sunit creation fail:\n" + suDefinitions.toString() + "\n" + AppHelper.stackTraceToString(e));
            realm.cancelTransaction();
            result = false;
        }
        return result;
    }

    /**
     * finish removes the splash screen so Back from MainActivity does not return to it.
     */
    private final void startMainActivity() {
        Intent intent = MainActivity.getStartIntent(getApplicationContext());
        startActivity(intent);
        finish();
    }

    /**
     * Second stage of startup, run when FBRC_FINISH arrives: it may nuke and reinitialise the
     * realms, checks in with the FCM server client, registers the current instance token when
     * needed, and then starts the cache list sync.
     */
    private final void initServices() {
        // onBeforeNuke closes the realms, which can invalidate the instance taken in onCreate. When the
        // check returns true, the realms are reopened and the field is read again before any save
        // touches it.
        if (AppHelper.nukeIfNeeded(new AppHelper.NukeCallback() {
            @Override
            public void onBeforeNuke() {
                SohApplication.getInstance().closeRealms();
            }
        })) {
            SohApplication.getInstance().initRealms();
            realm = SohApplication.getInstance().getItemRealm();
        }

        FcmServerClient.checkIn();
        FcmServerClient.registerIfNeeded(FirebaseInstanceId.getInstance().getToken());

        fetchCacheList();
    }

    /**
     * Fetches the cache list, which maps the schema file name to its server version and holds the
     * uinfo list hash under "uinfo-list". On a network error only CACHE_LIST_FAIL is posted, and
     * onMessageEvent sends that straight to proceedOrQuit without waiting for the two finish
     * flags.
     */
    private final void fetchCacheList() {
        final String requestString = AppHelper.buildCacheServerPath("/cache/schema/cache-list");
        AndroidNetworking
                .get(requestString)
                .setPriority(Priority.HIGH)
                .setOkHttpClient(AppConst.SYNC_CLIENT)
                .getResponseOnlyFromNetwork()
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        EventBus.getDefault().post(new SyncStatus(SyncStatus.SyncState.CACHE_LIST_FAIL));
                        LogUtil.warning(TAG,
                                LogUtil.LogModule.LM_SERVER,
                                "cache-list fail:\n" + requestString + "\n" + anError.toString());
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        String schemaFileName = AppHelper.getSchemaFileUrl();
                        LogUtil.info(TAG, LogUtil.LogModule.LM_SYS, "use: " + schemaFileName);
                        LogUtil.info(TAG, "cache-list <" + schemaFileName + "> " + response.toString());

                        boolean finishHere = false;
                        // The schema and uinfo checks sit in separate try blocks, so a missing or
                        // bad key for one still lets the other run. Example: with local version 5
                        // and a server entry of 5, SCHEMA_FINISH is posted here, while a differing
                        // uinfo hash still leads to fetchUinfoList.
                        try {
                            int serverVersion = response.getInt(schemaFileName);
                            if (serverVersion > AppHelper.getSchemaVersion()) {
                                downloadSchema(schemaFileName);
                            }
                            else {
                                // When no download starts, this method must post SCHEMA_FINISH
                                // itself, because downloadSchema, which would otherwise post it,
                                // is not called.
                                finishHere = true;
                            }
                        }
                        catch (JSONException e) {
                            LogUtil.error(TAG,
                                    LogUtil.LogModule.LM_SERVER,
                                    "json fail:\n" + response.toString() + "\n" + AppHelper.stackTraceToString(e));
                            finishHere = true;
                        }
                        if (finishHere) {
                            EventBus.getDefault().post(new SyncStatus(SyncStatus.SyncState.SCHEMA_FINISH));
                        }

                        // Reset so the uinfo branch decides on its own whether to post
                        // UINFO_LIST_FINISH.
                        finishHere = false;
                        try {
                            String serverListHash = response.getString("uinfo-list");
                            String localListHash = AppHelper.getUinfoListHash();
                            if (!serverListHash.equals(localListHash)) {
                                fetchUinfoList();
                            }
                            else {
                                finishHere = true;
                            }
                        }
                        catch (JSONException e) {
                            LogUtil.error(TAG,
                                    LogUtil.LogModule.LM_SERVER,
                                    "json fail:\n" + response.toString() + "\n" + AppHelper.stackTraceToString(e));
                            finishHere = true;
                        }
                        if (finishHere) {
                            EventBus.getDefault().post(new SyncStatus(SyncStatus.SyncState.UINFO_LIST_FINISH));
                        }
                    }
                });
    }

    /**
     * Downloads the uinfo list and replaces the stored SUnits when its hash differs from the local
     * one. Both callbacks post UINFO_LIST_FINISH whatever the outcome.
     */
    private final void fetchUinfoList() {
        final String requestString = AppHelper.buildCacheServerPath("/cache/schema/uinfo-list");
        AndroidNetworking
                .get(requestString)
                .setPriority(Priority.HIGH)
                .setOkHttpClient(AppConst.SYNC_CLIENT)
                .getResponseOnlyFromNetwork()
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        EventBus.getDefault().post(new SyncStatus(SyncStatus.SyncState.UINFO_LIST_FINISH));
                        LogUtil.warning(TAG,
                                LogUtil.LogModule.LM_SERVER,
                                "uinfo-list fail:\n" + requestString + "\n" + anError.toString());
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.debug(TAG, response.toString());

                        try {
                            String serverListHash = response.getString("list-hash");
                            String localListHash = AppHelper.getUinfoListHash();
                            JSONArray sunits = response.getJSONArray("list");
                            // The hash is compared again against the downloaded list and saved
                            // only when saveSUnits succeeds, so a failed save is retried on a
                            // later launch.
                            if (!serverListHash.equals(localListHash)) {
                                if (saveSUnits(sunits)) {
                                    AppHelper.setUinfoListHash(serverListHash);
                                    LogUtil.info(TAG,
                                            LogUtil.LogModule.LM_SERVER,
                                            "uinfo-list updated to version " + serverListHash);
                                }
                                else {
                                    LogUtil.error(TAG,
                                            LogUtil.LogModule.LM_SERVER,
                                            "uinfo-list update fail " + serverListHash);
                                }

                            }
                            else {
                                LogUtil.info(TAG,
                                        LogUtil.LogModule.LM_SERVER,
                                        "uinfo-list no need to update, current hash: " + localListHash);
                            }
                        }
                        catch (JSONException e) {
                            LogUtil.error(TAG,
                                    LogUtil.LogModule.LM_SERVER,
                                    "uinfo-list json fail:\n" + response.toString() + "\n" + AppHelper.stackTraceToString(e));
                        }

                        EventBus.getDefault().post(new SyncStatus(SyncStatus.SyncState.UINFO_LIST_FINISH));
                    }
                });
    }

    /**
     * Final step of the splash flow. MainActivity opens only when the stored tabs pass the
     * readiness check, which may rely on data from an earlier launch when the sync failed.
     * Otherwise a message dialog is shown with an auto-dismiss value of 4.0F, and its dismiss
     * callback closes the app.
     */
    private final void proceedOrQuit() {
        if (isDbReady()) {
            startMainActivity();
        }
        else {
            LogUtil.error(TAG,
                    LogUtil.LogModule.LM_REALM,
                    "db not ready, quit app");

            MessageDialog dialog = MessageDialog.newInstance("因网络问题，无法获取有效数据！app 无法工作，请稍后再试试咯……");
            dialog.show(getSupportFragmentManager(), "auto_dismiss_dialog");
            dialog.autoDismiss(4.0F, new MessageDialog.DismissCallback() {
                @Override
                public void onDismiss() {
                    // finishAffinity finishes this activity and those below it in the task with
                    // the same affinity, so the app leaves the screen instead of showing an empty
                    // MainActivity.
                    finishAffinity();
                }
            });
        }
    }

    private final boolean isDbReady() {
        return Tab.isAllTabsAvailableAndReady(realm);
    }

    // posts the launch intent's extras, if any, as a push message
    private void postIntentPayload() {
        if (getIntent().getExtras() != null) {
            try {
                // Sticky posting keeps the event in EventBus, so a subscriber that registers later
                // still receives it. Any exception from building the PushMessage is only logged,
                // so launch continues.
                EventBus.getDefault().postSticky(new PushMessage(getIntent().getExtras()));
            }
            catch (Exception e) {
                LogUtil.error(TAG,
                        AppHelper.stackTraceToString(e));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ((TextView)findViewById(R.id.version)).setText("Ver 4.19");

        // Registration comes before anything that posts SyncStatus, so the flow's events are not
        // missed; it is undone in onDestroy.
        EventBus.getDefault().register(this);

        // init notification channel for Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26 onwards. Recreating an existing channel id does not
            // add a second channel, so this can run on every launch.
            String channelId = getString(R.string.player_notification_channel_id);
            String channelName = getString(R.string.player_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        // init Admob
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // handle Firebase Dynamic Link
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Uri deepLink = null;
                        // A null result means the intent carried no dynamic link; in that case,
                        // and when the link itself is null, the intent extras are used instead.
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        if (deepLink != null) {
                            String payload = deepLink.getQueryParameter("item");
                            // A link without an "item" parameter posts nothing, and the intent
                            // extras are not read in that case either.
                            if (payload != null) {
                                try {
                                    String decoded = URLDecoder.decode(payload, "UTF-8");
                                    decoded = decoded.replace(" ", "+");  // URL decoding turns '+' into spaces
                                    // The payload is URL-encoded Base64 of a JSON object. After
                                    // decoding, the object is posted sticky as a PushMessage for
                                    // later subscribers. Decoding and JSON errors are caught and
                                    // logged below.
                                    decoded = AppHelper.base64Decode(decoded);
                                    JSONObject content = new JSONObject(decoded);
                                    EventBus.getDefault().postSticky(new PushMessage(content));

                                } catch (UnsupportedEncodingException | JSONException e) {
                                    LogUtil.error(TAG,
                                            LogUtil.LogModule.LM_DLINK,
                                            "parse dynamic link payload fail:\n" + payload + "\n" + AppHelper.stackTraceToString(e));
                                }
                            }
                        }
                        else {  // not a dynamic link, use the intent extras instead
                            postIntentPayload();
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        postIntentPayload();
                    }
                });

        // The field must be set before initServices, saveTabs or saveSUnits read it.
        realm = SohApplication.getInstance().getItemRealm();

        RemoteConfigFetcher.fetchRemoteConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from holding this destroyed activity and from delivering
        // later SyncStatus events to it.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onMessageEvent(SyncStatus syncStatus) {
        LogUtil.debug(TAG, syncStatus.getSyncState().toString());

        switch (syncStatus.getSyncState()) {
            case FBRC_FINISH:
                initServices();
                break;
            case CACHE_LIST_FAIL:
                proceedOrQuit();
                break;
            case SCHEMA_FINISH:
                schemaFinished = true;
                if (uinfoFinished) {
                    proceedOrQuit();
                }
                break;
            case UINFO_LIST_FINISH:
                uinfoFinished = true;
                if (schemaFinished) {
                    proceedOrQuit();
                }
                break;
        }
    }
}
