// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), written from the app's calls.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    /** When the last fetch from the server happened, or -1 if none did. */
    long getFetchTimeMillis();
}
