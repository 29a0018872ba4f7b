/*
 * Reacts to a Firebase instance-ID token refresh by reading the new token and passing it to
 * FcmServerClient.registerIfNeeded, but only when AppHelper has both a context and an FCM uid;
 * otherwise it just logs that the refresh was skipped.
 */
package org.telrirex.windbroadcasting.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.FcmServerClient;
import org.telrirex.windbroadcasting.util.LogUtil;

public class SohFirebaseIIDService extends FirebaseInstanceIdService {

  @Override
  public void onTokenRefresh() {
    String token = FirebaseInstanceId.getInstance().getToken();
    if (AppHelper.getContext() != null &&
        AppHelper.getFcmUid() != null) {
      LogUtil.debug("SohFirebaseIIDService", LogUtil.LogModule.LM_FCM, "refreshed token");
      FcmServerClient.registerIfNeeded(token);
    } else {
      LogUtil.info("SohFirebaseIIDService", "refreshed token skipped");
    }
  }

}
