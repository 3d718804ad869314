/*
 * Static helpers that UI code calls for one-off actions: converting dp to pixels, checking the
 * camera permission, reading a purchase's first product, opening other screens through intents
 * (privacy page, email composer, store listing, another installed app), sending power and
 * app-launch commands to a connected ChromecastDevice through its capability objects, and fading
 * views in and out. The class holds no state. Most methods stand alone: launchApp falls back to
 * openPlayStore when no launch intent exists, and setHorizontalPadding goes through dpToPx. Some
 * intent helpers return early on a null Context, while launchApp, openPlayStore and hideKeyboard
 * use it directly.
 */
package app.chromecast.support;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import capability.KeyControl;
import capability.Launcher;
import capability.PowerControl;
import app.connect.AnalyticsEvents;
import device.ChromecastDevice;
import listeners.ResponseListener;
import command.ServiceError;
import app.styleable.DeviceSelectionListener;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.chromecast.R;

public class AppActions {


    /**
     * Uses the system density rather than an activity's, and the cast truncates toward zero: 10 dp
     * at density 2.75 is 27.5, so 27 px.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * The padding argument is in dp; the same converted value goes to left and right, and top and
     * bottom are set to zero, replacing any vertical padding the layout had.
     */
    public static void setHorizontalPadding(ConstraintLayout parent, int padding) {
        parent.setPadding(dpToPx(padding), 0, dpToPx(padding), 0);
    }

    public static boolean hasCameraPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns null both for a null purchase and for one with no products; otherwise only the first
     * product id is returned and any others are ignored.
     */
    public static String getFirstSku(Purchase purchase) {
        if (purchase == null || purchase.getProducts().isEmpty()) {
            return null;
        }
        return purchase.getProducts().get(0);
    }

    public static void openPrivacyPolicy(Context context) {
        if (context == null) {
            return;
        }

        Uri uri = Uri.parse("https://app-maker.example/privacy/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    public static void setTruncatedText(TextView textView, int textResource, boolean truncate) {
        Context context = textView.getContext();
        String text = context.getString(textResource);
        // When truncate is set, text longer than 13 characters becomes its first 13 plus
        // "...", so 16 at most.
        int maxLength = 13;
        if (truncate) {
            if (maxLength < text.length()) {
                textView.setText(text.subSequence(0, maxLength) + "...");
            } else {
                textView.setText(text);
            }
        } else {
            // This branch sets the text by resource id rather than from the string read above, and
            // it is the only branch that requests a new layout pass.
            textView.setText(textResource);
            textView.requestLayout();
        }
    }

    public static void sendFeedbackEmail(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        // The recipient is the support address constant from DeviceSelectionListener; the subject
        // is the feedback_subject format string with a fixed version text filled in.
        intent.putExtra(Intent.EXTRA_EMAIL, DeviceSelectionListener.SUPPORT_EMAIL);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject, "1.3.7"));
        // The composer starts only when some activity resolves the intent, so on a device with no
        // email app the call does nothing.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void rateApp(Context context) {
        if (context == null) {
            return;
        }

        // Opens the store listing through a market: URI with a fixed package id.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.castremote"));
        context.startActivity(browserIntent);
    }


    /**
     * Prefers PowerControl: it asks for the current power status asynchronously and sends the
     * opposite command. Without PowerControl but with KeyControl, it can only send power off; with
     * neither, nothing happens. Each command is logged as a remote-signal analytics event before
     * it is sent, and the null listener passed with each command means its result is never
     * observed.
     */
    public static void togglePower(Context context, ChromecastDevice device) {
        if (device == null) {
            return;
        }

        // Both capabilities are looked up first; the code treats a null result as "not supported"
        // and checks PowerControl first.
        PowerControl power = device.getCapability(PowerControl.class);
        KeyControl keyControl = device.getCapability(KeyControl.class);

        if (power != null) {
            power.powerStatus(new ResponseListener<PowerControl.PowerStatus>() {
                @Override
                public void onError(ServiceError error) {
                    // A failed status query is handled like an active device, so power off is
                    // sent.
                    AnalyticsEvents.logRemoteSignalSend(FirebaseAnalytics.getInstance(context), "PowerOff");
                    power.powerOff(null);
                }

                @Override
                public void onSuccess(PowerControl.PowerStatus powerStatus) {
                    // Any status other than ActivePowerStatus, including null, leads to power on.
                    if (PowerControl.PowerStatus.ActivePowerStatus == powerStatus) {
                        AnalyticsEvents.logRemoteSignalSend(FirebaseAnalytics.getInstance(context), "PowerOff");
                        power.powerOff(null);
                    } else {
                        AnalyticsEvents.logRemoteSignalSend(FirebaseAnalytics.getInstance(context), "PowerOn");
                        power.powerOn(null);
                    }
                }
            });
        } else if (keyControl != null) {
            AnalyticsEvents.logRemoteSignalSend(FirebaseAnalytics.getInstance(context), "PowerOff");
            keyControl.powerOff(null);
        }
    }

    public static boolean isGoogleTvConnected(ChromecastDevice chromecastDevice) {
        if (chromecastDevice == null) {
            return false;
        }

        // True whenever getServiceByName finds a service registered under this name.
        return chromecastDevice.getServiceByName("GoogleTVV2") != null;
    }

    public static void launchApp(Context context, String packageName) {
        Intent launchIntent = null;
        // Any exception from the package lookup is swallowed and treated like a missing app, so
        // the user is sent to the store listing instead.
        try {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Exception ignore) {
        }
        if (launchIntent == null) {
            AppActions.openPlayStore(context, packageName);
        } else {
            context.startActivity(launchIntent);
        }
    }

    public static void launchStreamingApp(ChromecastDevice chromecastDevice, DeviceSelectionListener.StreamingApp app) {
        if (chromecastDevice == null) {
            return;
        }

        Launcher launcher = chromecastDevice.getCapability(Launcher.class);
        if (launcher == null) {
            return;
        }

        // Only these three apps are handled; any other enum value does nothing, and a null app
        // throws NullPointerException at the switch.
        switch (app) {
            case APP_AMAZON:
                launcher.launchAmazonPrime(null, null);
                break;

            case APP_NETFLIX:
                launcher.launchNetflix(null, null);
                break;

            case APP_YOUTUBE:
                launcher.launchYouTube(null, null);
                break;
        }
    }

    public static void openPlayStore(Context context, String packageName) {
        // The store listing opens only if some activity resolves the intent, so without a store
        // app nothing happens.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void hideKeyboard(EditText editText) {
        Context context = editText.getContext();
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The EditText's window token ties the request to the window that holds the field; flag 0
        // adds no extra conditions to hiding.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Both branches set the starting alpha first, so each fade runs its full range over 200 ms
     * even if an earlier fade stopped part-way. Fading in clears the animator's listener, since
     * the animator keeps it across animate() calls and a leftover fade-out listener would hide the
     * view when the fade-in ends. Fading out sets GONE only once the animation ends, so the view
     * keeps its space while fading.
     */
    public static void fadeView(final View view, boolean isVisible) {
        if (isVisible) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1.0f).setDuration(200)
                    .setListener(null);
        } else {
            view.setAlpha(1f);
            view.animate().alpha(0.0f).setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Works like fadeView, but the caller sets the duration and the start delay in milliseconds.
     * Alpha and visibility change at once, so during the delay a view fading in is visible but
     * transparent, and a view fading out is snapped to fully opaque before it waits.
     */
    public static void fadeViewWithDelay(final View view, boolean isVisible, int duration, int delay) {
        if (isVisible) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().setStartDelay(delay)
                    .alpha(1.0f).setDuration(duration)
                    .setListener(null);
        } else {
            view.setAlpha(1f);
            view.animate().setStartDelay(delay)
                    .alpha(0.0f).setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(View.GONE);
                        }
                    });
        }
    }

}
