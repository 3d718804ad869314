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
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.otaliastudios.cameraview.CameraView;
import com.zallevex.chromecast.R;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanCodeActivityTest.CameraHardware.class)
public class ScanCodeActivityTest {

    /** The camera hardware: a full picture is delivered as a small JPEG. */
    @Implements(Camera.class)
    public static class CameraHardware extends ShadowCamera {
        @RealObject Camera camera;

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
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(0, 0, 0, 0, 0, 0, 640, 480, 0, 0, 0, 0));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Text.Line line(String text, int height) {
        return new Text.Line(text, new Rect(0, 0, 100, height));
    }

    private static ScanCodeActivity scan(boolean sixSymbols, Text text) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TextRecognition.setText(text);
        Intent intent = new Intent().putExtra("SIX_SYMBOLS_PIN_TYPE", sixSymbols);
        ScanCodeActivity activity = Robolectric.buildActivity(ScanCodeActivity.class, intent).setup().get();
        CameraView camera = activity.findViewById(R.id.camera);
        await(camera::isOpened);
        SurfaceView surface = activity.findViewById(com.otaliastudios.cameraview.R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 480, 640);
        }
        activity.findViewById(R.id.photo).performClick();
        await(activity::isFinishing);
        return activity;
    }

    @Test
    public void pictureReturnsTallestLineOfPinLength() throws Exception {
        Text text = new Text(Arrays.asList(
                new Text.TextBlock(Arrays.asList(line("Enter code", 40), line("x9 y8 z7", 20))),
                new Text.TextBlock(Arrays.asList(line("ab 12 cd", 30), line("123456789", 90)))));
        ShadowActivity shadow = shadowOf(scan(true, text));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("ab12cd", shadow.getResultIntent().getStringExtra("PIN_CODE"));
    }

    @Test
    public void textWithoutLineOfPinLengthReturnsNothing() throws Exception {
        Text text = new Text(Arrays.asList(new Text.TextBlock(Arrays.asList(line("12345", 50), line("abc", 50)))));
        ShadowActivity shadow = shadowOf(scan(false, text));
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertNull(shadow.getResultIntent());
    }

    @Test
    public void deniedPermissionClosesScreen() {
        ScanCodeActivity activity = Robolectric.buildActivity(ScanCodeActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
