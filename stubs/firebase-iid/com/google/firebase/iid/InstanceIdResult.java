// Stand-in for Firebase Instance ID 20.x (not served): a device service. The token is made here, once
// per install, in the format of an FCM token; no server hands it out.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
