// Stand-in for Firebase Remote Config 19.x (not served): no server is fetched from. A fetch brings the
// values that a test's own call to FirebaseRemoteConfig.Stub.setValues published, as the console would;
// with none published it succeeds with nothing new, so only static values are served.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    long asLong();

    double asDouble();

    String asString();

    boolean asBoolean();
}
