/*
 * Forwards every received FCM message, wrapped in a PushMessage, to the default EventBus;
 * subscribers there handle it, and nothing here inspects the payload.
 */
package org.telrirex.windbroadcasting.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.telrirex.windbroadcasting.message.PushMessage;

public class SohFirebaseMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {

    EventBus.getDefault().post(new PushMessage(remoteMessage));
  }

}
