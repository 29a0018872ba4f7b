package org.telrirex.windbroadcasting.util;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.telrirex.windbroadcasting.fragment.MessageDialog;
import org.telrirex.windbroadcasting.util.LogUtil.LogModule;

/**
 * Client for the FCM endpoints. Every call except registration needs both the stored uid and
 * ctoken. If either is missing, the call returns quietly and sends nothing, so registerIfNeeded
 * must have completed first.
 */
public final class FcmServerClient {

    public static void checkIn() {
        final String path = AppHelper.buildServerPath("/mobile/checkin.php");
        final String uid = AppHelper.getFcmUid();
        final String ctoken = AppHelper.getFcmCtoken();
        if (uid == null || ctoken == null) {
            return;
        }
        AndroidNetworking.post(path).addBodyParameter("uid", uid).addBodyParameter("tse", ctoken)
                .addBodyParameter("ver", "419").addBodyParameter("device", AppHelper.getDeviceInfo())
                .addHeaders("Agent", "org.telrirex.android.SOH")
                .setPriority(Priority.HIGH).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.debug("FCM", response.toString());
                try {
                    // Each parsed reply carries a new ctoken that replaces the stored one, and the
                    // next request sends it as "tse". If the field is missing, the old ctoken
                    // stays.
                    AppHelper.setFcmCtoken(response.getString("ctoken"));
                    LogUtil.debug("FCM", LogModule.LM_FCM, "checkin done");
                } catch (JSONException ex) {
                    LogUtil.warning(
                            "FCM", LogModule.LM_FCM,
                            "checkin json fail:\n" + path + "\n" + uid + "\n" + ctoken + "\n"
                                    + response.toString() + "\n"
                                    + AppHelper.stackTraceToString(ex));
                }
            }

            @Override
            public void onError(ANError error) {
                LogUtil.info(
                        "FCM", LogModule.LM_FCM,
                        "checkin fail:\n" + path + "\n" + uid + "\n" + ctoken + "\n"
                                + error.toString());
            }
        });
    }

    /**
     * The interaction id is sent as its decimal string. A progress message is shown before the
     * request, and each outcome replaces it with a message that stays for 2 seconds.
     */
    public static void submitInteraction(final int iid, String answers) {
        final String path = AppHelper.buildServerPath("/mobile/interaction-response-receiver.php");
        final String uid = AppHelper.getFcmUid();
        final String ctoken = AppHelper.getFcmCtoken();
        if (uid == null || ctoken == null) {
            return;
        }
        // This is posted only after the uid/ctoken check, so an unregistered device gets no
        // on-screen feedback at all.
        MessageDialog.postNew("提交中……", -1.0F, false);
        AndroidNetworking.post(path).addBodyParameter("uid", uid).addBodyParameter("tse", ctoken)
                .addBodyParameter("interaction", String.valueOf(iid)).addBodyParameter("answers", answers)
                .addHeaders("Agent", "org.telrirex.android.SOH")
                .setPriority(Priority.HIGH).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    AppHelper.setFcmCtoken(response.getString("ctoken"));
                    // A false "succeed" means the answers for this interaction were already
                    // received, not that the request failed.
                    if (response.getBoolean("succeed")) {
                        MessageDialog.postUpdate("提交成功:)", 2.0F, true);
                    }
                    else {
                        MessageDialog.postUpdate(
                                "已经收到过您提交的结果，不用重复提交:)",
                                2.0F, true);
                    }
                    LogUtil.debug(
                            "FCM", LogModule.LM_FCM, "interaction (" + iid + ") submitted");
                } catch (JSONException ex) {
                    MessageDialog.postUpdate(
                            "数据出错，建议您稍后再试试看:(", 2.0F, false);
                    LogUtil.warning(
                            "FCM", LogModule.LM_FCM,
                            "interaction (" + iid + ") json fail:\n" + path + "\n" + uid + "\n"
                                    + ctoken + "\n" + response.toString() + "\n"
                                    + AppHelper.stackTraceToString(ex));
                }
            }

            @Override
            public void onError(ANError error) {
                MessageDialog.postUpdate(
                        "提交失败，可能是网络问题，您可以稍后再试试:(", 2.0F, false);
                LogUtil.info(
                        "FCM", LogModule.LM_FCM,
                        "interaction (" + iid + ") submit fail:\n" + path + "\n" + uid + "\n"
                                + ctoken + "\n" + error.toString());
            }
        });
    }

    /**
     * Null coordinates or country are sent as empty strings. The callback runs only when the reply
     * parses and "succeed" is true, never on a network error.
     */
    public static void reportAddress(
            Double latitude, Double longitude, String isoCountryCode, final ReportCallback callback) {
        final String uid = AppHelper.getFcmUid();
        final String ctoken = AppHelper.getFcmCtoken();
        if (uid == null || ctoken == null) {
            return;
        }
        final String lat = (latitude == null) ? "" : Double.toString(latitude);
        final String lng = (longitude == null) ? "" : Double.toString(longitude);
        final String country = (isoCountryCode == null) ? "" : isoCountryCode;
        final String path = AppHelper.buildServerPath("/mobile/address.php");
        AndroidNetworking.post(path).addBodyParameter("uid", uid).addBodyParameter("tse", ctoken).addBodyParameter("latitude", lat).addBodyParameter("longitude", lng)
                .addBodyParameter("isoCountryCode", country).addHeaders("Agent", "org.telrirex.android.SOH")
                .setPriority(Priority.HIGH).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.debug("FCM", response.toString());
                // This stays false if either field is missing, so a partial reply never counts as
                // success.
                boolean succeeded = false;
                try {
                    AppHelper.setFcmCtoken(response.getString("ctoken"));
                    succeeded = response.getBoolean("succeed");
                    LogUtil.debug("FCM", LogModule.LM_FCM, "address reported");
                } catch (JSONException ex) {
                    LogUtil.warning(
                            "FCM", LogModule.LM_FCM,
                            "address report json fail:\n" + path + "\n" + uid + "\n" + ctoken + "\n"
                                    + lat + " / " + lng + " / " + country + "\n"
                                    + response.toString() + "\n"
                                    + AppHelper.stackTraceToString(ex));
                }
                if (succeeded && callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onError(ANError error) {
                LogUtil.info(
                        "FCM", LogModule.LM_FCM,
                        "address report fail:\n" + path + "\n" + uid + "\n" + ctoken + "\n"
                                + lat + " / " + lng + " / " + country + "\n"
                                + error.toString());
            }
        });
    }

    public interface ReportCallback {
        void onComplete();
    }

    /**
     * A null token is ignored. Registration runs only when the stored uid no longer matches this
     * token.
     */
    public static void registerIfNeeded(String iidToken) {
        if (iidToken == null) {
            return;
        }
        if (needsRegistration(iidToken)) {
            register(iidToken);
        }
    }

    /**
     * The uid is the MD5 of the token wrapped in sand on both sides. For example, sand "s" and
     * token "t" hash "sts". A new token therefore gives a new uid, which makes needsRegistration
     * fire.
     */
    private static String signToken(String iidToken, String sand) {
        return AppHelper.md5(sand + iidToken + sand);
    }

    /**
     * Returns true if uid, sand or ctoken is missing, or if the stored uid differs from the token
     * signed with the stored sand.
     */
    private static boolean needsRegistration(String iidToken) {
        boolean result = true;
        String uid = AppHelper.getFcmUid();
        String sand = AppHelper.getFcmUidSand();
        String ctoken = AppHelper.getFcmCtoken();
        if (uid != null && sand != null && ctoken != null) {
            if (uid.equals(signToken(iidToken, sand))) {
                result = false;
            }
        }
        if (result) {
            LogUtil.debug("FCM", LogModule.LM_FCM,
                    "(re)register needed:\nuid: " + AppHelper.nullToEmpty(uid)
                            + "\nsand: " + AppHelper.nullToEmpty(sand)
                            + "\nctoken: " + AppHelper.nullToEmpty(ctoken));
        }
        return result;
    }

    private static void register(final String iidToken) {
        final String path = AppHelper.buildServerPath("/mobile/register.php");
        // Clearing the ctoken first blocks check-in, interaction and address calls until
        // registration stores a new one. If registration fails, they stay blocked and the next
        // needsRegistration returns true.
        AppHelper.clearFcmCtoken();
        AndroidNetworking.post(path).addBodyParameter("iid_token", iidToken)
                .addBodyParameter("aes_key", AppConst.aesKey).addHeaders("Agent", "org.telrirex.android.SOH")
                .setPriority(Priority.HIGH).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.debug("FCM", response.toString());
                try {
                    // Both fields are read before anything is stored. A reply missing either one
                    // leaves the previous sand and uid in place and the ctoken cleared.
                    String sand = response.getString("sand");
                    String ctoken = response.getString("ctoken");
                    // Only the sand comes from the server. The uid is computed locally the same
                    // way needsRegistration recomputes it, so the two must stay in step.
                    String uid = signToken(iidToken, sand);
                    AppHelper.setFcmUidSand(sand);
                    AppHelper.setFcmUid(uid);
                    AppHelper.setFcmCtoken(ctoken);
                    LogUtil.debug("FCM", LogModule.LM_FCM,
                            "registered: " + uid);
                } catch (JSONException ex) {
                    LogUtil.warning(
                            "FCM", LogModule.LM_FCM,
                            "register json fail:\n" + path + "\n" + iidToken
                                    + "\n" + response.toString() + "\n"
                                    + AppHelper.stackTraceToString(ex));
                }
            }

            @Override
            public void onError(ANError error) {
                LogUtil.info(
                        "FCM", LogModule.LM_FCM,
                        "register fail:\n" + path + "\n" + iidToken + "\n"
                                + error.toString());
            }
        });
    }
}
