/*
 * Holds a push notification's fields as one object, built from a Firebase RemoteMessage, from a
 * Bundle of extras, or from a JSON object. Only the RemoteMessage constructor can mark the message
 * as received in the foreground, and only when it carries a notification payload. getMessageType
 * sorts messages by path.
 */
package org.telrirex.windbroadcasting.message;

import android.os.Bundle;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.LogUtil;

public final class PushMessage {
    public enum MessageType {
        MSG_TYPE_SIMPLE,
        MSG_TYPE_NORMAL;
    }

    private enum AppState {
        APP_STATE_WHEN_MSG_RECEIVED_FOREGROUND,
        APP_STATE_WHEN_MSG_RECEIVED_BACKGROUND_OR_KILLED;
    }

    private String title;
    private String body;
    private int id;
    private String name;
    private JSONObject item;
    private JSONObject unit;
    private String path;
    private Bundle extras;
    /**
     * Every message counts as background unless a notification payload is seen.
     */
    private AppState appState = AppState.APP_STATE_WHEN_MSG_RECEIVED_BACKGROUND_OR_KILLED;

    public PushMessage(com.google.firebase.messaging.RemoteMessage remoteMessage) {
        com.google.firebase.messaging.RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> remoteData = remoteMessage.getData();

        if (notification != null) {
            title = notification.getTitle();
            body = notification.getBody();
            appState = AppState.APP_STATE_WHEN_MSG_RECEIVED_FOREGROUND;
        }

        // Data
        if (remoteData.size() > 0) {
            LogUtil.debug("ContentValues", "Message data payload: " + remoteMessage.getData());
            // A missing or non-numeric "id" throws NumberFormatException out of this constructor.
            this.id = Integer.parseInt(remoteData.get("id"));
            this.name = remoteData.get("name");
            this.path = remoteData.get("path");
        }

        // Invalid JSON here is logged and leaves item or unit null, unlike the Bundle constructor,
        // which throws.
        if (remoteData.get("item") != null) {
            try {
                item = new JSONObject(remoteData.get("item"));
            } catch (JSONException ex) {
                LogUtil.warning("ContentValues", LogUtil.LogModule.LM_PUSH, AppHelper.stackTraceToString(ex));
            }
        }

        if (remoteData.get("unit") != null) {
            try {
                unit = new JSONObject(remoteData.get("unit"));
            } catch (JSONException ex) {
                LogUtil.warning("ContentValues", LogUtil.LogModule.LM_PUSH, AppHelper.stackTraceToString(ex));
            }
        }
    }

    public PushMessage(Bundle extras) throws JSONException {
        // All six keys must be present and "sig" must equal the fixed literal; otherwise
        // InvalidParameterException is thrown before any field is set.
        String[] requiredKeys = new String[] {"title", "body", "id", "name", "path", "sig"};
        if (!extras.keySet().containsAll(Arrays.asList(requiredKeys))
            || !TextUtils.equals(extras.getString("sig"), "SOHPN")) {
            throw new InvalidParameterException();
        }

        this.extras = extras;
        this.title = extras.getString("title");
        this.body = extras.getString("body");
        this.id = Integer.parseInt(extras.getString("id"));
        this.name = extras.getString("name");
        this.path = extras.getString("path");

        if (extras.getString("item") != null) {
            this.item = new JSONObject(extras.getString("item"));
        }

        if (extras.getString("unit") != null) {
            this.unit = new JSONObject(extras.getString("unit"));
        }
    }

    /**
     * Only path and item are set here, so title, body and name stay null and id is 0.
     */
    public PushMessage(JSONObject data) throws JSONException {
        path = data.getString("path");
        if (!data.isNull("info")) {
            item = new JSONObject(data.getString("info"));
        }
        appState = AppState.APP_STATE_WHEN_MSG_RECEIVED_BACKGROUND_OR_KILLED;
    }

    public String getTitle() {
        // An empty title is reported as null, the same as a missing one.
        if (title != null && title.length() > 0) {
            return title;
        }
        return null;
    }

    public String getBody() {
        return body;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public JSONObject getItem() {
        return item;
    }

    public JSONObject getUnit() {
        return unit;
    }

    public boolean isForeground() {
        return appState == AppState.APP_STATE_WHEN_MSG_RECEIVED_FOREGROUND;
    }

    public MessageType getMessageType() {
        // Only an exact "simple-push-notification" path gives SIMPLE; any other path, including
        // null, gives NORMAL.
        return TextUtils.equals(path, "simple-push-notification") ?
                MessageType.MSG_TYPE_SIMPLE : MessageType.MSG_TYPE_NORMAL;
    }
}
