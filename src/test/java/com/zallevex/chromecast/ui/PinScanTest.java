package com.zallevex.chromecast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.otaliastudios.cameraview.CameraView;
import com.zallevex.chromecast.R;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import tv.googletv.GoogleTvStandIn;

/** The PIN prompt's scan button, ScanCodeActivity's camera and text recognition, the PIN back in the prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PinScanTest.CameraHardware.class)
public class PinScanTest {

    /** The camera hardware: a full picture arrives as a small JPEG. */
    @Implements(Camera.class)
    public static class CameraHardware extends ShadowCamera {
        /**
         * The Camera this shadow belongs to, handed back to the JPEG callback as the source
         * camera.
         */
        @RealObject Camera camera;

        /**
         * Only the JPEG callback is invoked, synchronously on the calling thread; the shutter, raw
         * and postview callbacks are ignored.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @Before
    public void setUp() {
        // Camera 0 gets default info and a low-quality 640x480 camcorder profile, so the camera
        // view has a camera to open in the test environment.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(0, 0, 0, 0, 0, 0, 640, 480, 0, 0, 0, 0));
    }

    /**
     * Arguments alternate between line text and line height; each line gets a 100-wide box of that
     * height, and an unpaired trailing argument is dropped by the integer division.
     */
    private static Text.TextBlock block(Object... textsAndHeights) {
        Text.Line[] lines = new Text.Line[textsAndHeights.length / 2];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = new Text.Line((String) textsAndHeights[2 * i], new Rect(0, 0, 100, (Integer) textsAndHeights[2 * i + 1]));
        }
        return new Text.TextBlock(Arrays.asList(lines));
    }

    /** Runs ScanCodeActivity with camera permission: opens the camera, takes a picture, returns its result. */
    private static ShadowActivity scan(Intent intent, Text.TextBlock... text) {
        // Granted before setup, so the activity opens the camera instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TextRecognition.setText(new Text(Arrays.asList(text)));
        ActivityController<ScanCodeActivity> controller = Robolectric.buildActivity(ScanCodeActivity.class, intent).setup();
        ScanCodeActivity activity = controller.get();
        CameraView camera = activity.findViewById(R.id.camera);
        // The fake surface holder does not create a surface itself, so each registered callback is
        // told of a 480 by 640 surface by hand once the camera is open.
        AppDriver.await("the camera", 5000, camera::isOpened);
        SurfaceView surface = activity.findViewById(com.otaliastudios.cameraview.R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 480, 640);
        }
        activity.findViewById(R.id.photo).performClick();
        AppDriver.await("the result", 5000, activity::isFinishing);
        // Tears the activity down so the camera is released before the next scan opens it again.
        controller.pause().stop().destroy();
        return shadowOf(activity);
    }

    @Test
    public void scanFromGoogleTvPromptFillsTallestSixCharacterLine() throws Exception {
        GoogleTvStandIn tv = new GoogleTvStandIn(pin -> { });
        tv.advertise();
        AppDriver app = new AppDriver();
        try {
            app.click(R.id.btn_device_list);
            AppDriver.await("the TV in the list", 15000, () -> app.pickerRow(GoogleTvStandIn.NAME) != null);
            app.pickerRow(GoogleTvStandIn.NAME).performClick();
            View picker = app.activity.getSupportFragmentManager().findFragmentByTag(DiscoverFragment.TAG).getView();
            AppDriver.await("the PIN prompt", 10000, () -> picker.findViewById(R.id.dialog_pin_view).getVisibility() == View.VISIBLE);
            EditText input = picker.findViewById(R.id.pin_input);
            // The preset "12" shows whether a scan replaces the field or leaves it alone.
            input.setText("12");

            // The mismatch runs first, so the field still reads "12" when the match is scanned.
            for (boolean match : new boolean[] {false, true}) {
                picker.findViewById(R.id.iv_scan_code).performClick();
                AppDriver.await("the scanner", 3000, () -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
                Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
                assertEquals(ScanCodeActivity.class.getName(), intent.getComponent().getClassName());
                assertTrue(intent.getBooleanExtra("SIX_SYMBOLS_PIN_TYPE", false));
                // In the match case, "x9 y8 z7" (height 20) and "ab 12 cd" (height 30) both have
                // six characters once spaces go; the taller one wins and arrives uppercased as
                // "AB12CD". The mismatch lines have 4, 5 and 7 characters, so the field keeps
                // "12".
                ShadowActivity result = match
                        ? scan(intent, block("Enter code", 40, "x9 y8 z7", 20), block("ab 12 cd", 30, "123456789", 90))
                        : scan(intent, block("abcd", 60, "12345", 50, "1234567", 40));
                // Delivers the scanner's result to the main activity as if the scanner had
                // returned to it.
                shadowOf(app.activity).receiveResult(intent, result.getResultCode(), result.getResultIntent());
                AppDriver.run(200);
                assertEquals(match ? "AB12CD" : "12", input.getText().toString());
            }
        } finally {
            app.finish();
            tv.close();
        }
    }

    @Test
    public void fourCharacterModeWithoutMatchReturnsNothing() {
        // Without the six-symbol flag, neither "ab12cd" (6 characters) nor "12345" (5) fits, so
        // the scanner cancels with no intent.
        ShadowActivity result = scan(new Intent().putExtra("SIX_SYMBOLS_PIN_TYPE", false), block("ab 12 cd", 50, "12345", 30));
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        assertNull(result.getResultIntent());
    }

    @Test
    public void deniedPermissionClosesScreen() {
        // Permission is not granted here, so setup leads to a camera permission request, answered
        // below with a denial.
        ScanCodeActivity activity = Robolectric.buildActivity(ScanCodeActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
