// Stand-in for Firebase Remote Config 19.x (not served): no server is fetched from. A fetch succeeds
// with nothing new, so only static values are served.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    long asLong();

    double asDouble();

    String asString();

    boolean asBoolean();
}
