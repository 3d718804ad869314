// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), written from the app's calls.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long interval) { minimumFetchIntervalInSeconds = interval; }

    public long getMinimumFetchIntervalInSeconds() { return minimumFetchIntervalInSeconds; }

    /**
     * No setters, unlike the library's Builder, so interval stays 43200.
     */
    public static final class Builder {
        private long interval = 12 * 60 * 60;

        public FirebaseRemoteConfigSettings build() { return new FirebaseRemoteConfigSettings(interval); }
    }
}
