// Stand-in for Firebase Cloud Messaging 20.x (not served): no push is delivered from a server.
// The service hands a message to onMessageReceived when it is started with a
// "com.google.firebase.MESSAGING_EVENT" (or "com.google.android.c2dm.intent.RECEIVE") intent whose
// extras are the message, so a test can deliver one as the platform would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * This stub never calls it, unlike the library, which calls it whenever a new token is issued.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.google.firebase.MESSAGING_EVENT".equals(action) || "com.google.android.c2dm.intent.RECEIVE".equals(action))
                onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
