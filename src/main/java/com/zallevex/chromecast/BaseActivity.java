/*
 * Gives each activity an analytics instance, created in onCreate, and an AppPreferences made on
 * first use. getAnalytics and getFirebaseAnalytics return the same field, which stays null before
 * onCreate runs.
 */
package com.zallevex.chromecast;

import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of the app's activities: analytics and the preferences wrapper.
 */
public class BaseActivity extends AppCompatActivity {
    protected FirebaseAnalytics analytics;
    private AppPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return analytics;
    }

    public AppPreferences getPrefs() {
        // Built on the first call and then reused; it needs only a Context, so it works even
        // before onCreate.
        if (prefs == null) {
            prefs = new AppPreferences(this);
        }
        return prefs;
    }

    /**
     * Passes straight to registerForActivityResult, which must be called before the activity
     * reaches STARTED, for example in onCreate or a field initializer.
     */
    protected <I, O> ActivityResultLauncher<I> registerForResult(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        return registerForActivityResult(contract, callback);
    }
}
