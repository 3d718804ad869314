/*
 * Takes a photo with a camera view, runs ML Kit Latin text recognition on it and returns the
 * tallest recognised line of the expected length in a PIN_CODE extra with RESULT_OK, or finishes
 * with RESULT_CANCELED when no line matches. The expected length is six when the intent has no
 * extras or SIX_SYMBOLS_PIN_TYPE is true, and four otherwise, including when extras exist without
 * that flag. Camera permission is requested at creation. The camera opens once permission is
 * granted or on resume, closes on pause and is destroyed with the activity. A finish action is
 * registered with PendingActionHolder for the activity's lifetime and cleared in onDestroy.
 */
package com.zallevex.chromecast.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.chromecast.BaseActivity;
import com.zallevex.chromecast.R;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import app.connect.AnalyticsEvents;
import app.connect.PendingActionHolder;

import app.chromecast.support.ScreenMetrics;
import app.chromecast.support.AppActions;

public class ScanCodeActivity extends BaseActivity {
    private CameraView cameraView;
    private boolean sixDigitPin = true;
    /**
     * Its callback opens the camera or finishes the activity.
     */
    private final androidx.activity.result.ActivityResultLauncher<String> permissionLauncher =
            registerForResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    /**
     * extractPin returns an empty string rather than null when nothing matches, so the isEmpty
     * check is the one that cancels.
     */
    private void returnPin(Text visionText) {
        String pinCode = extractPin(visionText);
        if (pinCode == null || pinCode.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent output = new Intent();
        output.putExtra("PIN_CODE", pinCode);
        setResult(RESULT_OK, output);
        finish();
    }

    /**
     * A null bitmap still clears the image view and frees the recogniser. A failed recognition
     * never reaches returnPin, so the activity stays open.
     */
    private void showPhotoResult(ImageView imageView, TextRecognizer recognizer, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        if (bitmap == null) {
            recognizer.close();
            return;
        }
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        // Each photo has its own recognizer, closed once its result is in.
        recognizer.process(image)
                .addOnSuccessListener(this::returnPin)
                .addOnCompleteListener(task -> recognizer.close());
    }

    /**
     * A denied request finishes without setting a result, so the caller receives RESULT_CANCELED.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            cameraView.open();
        } else {
            finish();
        }
    }

    /**
     * The photo reaches onPictureTaken, which passes it to processFrame.
     */
    private void onPhotoClick(View view) {
        cameraView.takePicture();
    }

    public void requestCameraPermission() {
        if (AppActions.hasCameraPermission(this)) {
            if (!cameraView.isOpened()) {
                cameraView.open();
            }
        } else {
            // Stores a preference flag when the system says a rationale should be shown, then asks
            // for the permission anyway.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                getPrefs().putBoolean("CAMERA_PERMISSION_DENIED", true);
            }
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * In six-character mode, the lines "AB 12 CD" (40 px tall), "12345" and "123456" (60 px tall)
     * give "123456": "12345" has the wrong length, and the taller of the remaining two wins. Lines
     * of equal height keep the first one found.
     */
    public String extractPin(Text visionText) {
        // Pick the tallest line whose text has the expected PIN length
        Text.Line bestLine = null;
        for (Text.TextBlock block : visionText.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String strippedText = stripWhitespace(line.getText());
                int requiredSymbolCount = sixDigitPin ? 6 : 4;
                if (strippedText.length() != requiredSymbolCount) {
                    continue;
                }
                if (bestLine == null || bestLine.getBoundingBox().height() < line.getBoundingBox().height()) {
                    bestLine = line;
                }
            }
        }
        if (bestLine == null) {
            return "";
        }
        return stripWhitespace(bestLine.getText());
    }

    public void processFrame(com.otaliastudios.cameraview.PictureResult frame, ImageView imageView) {
        // A new recogniser for each capture; showPhotoResult closes it.
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        AnalyticsEvents.logScanPinCaptured(FirebaseAnalytics.getInstance(this));
        com.otaliastudios.cameraview.size.Size size = frame.getSize();
        // Decodes at the full captured size; the callback runs once the bitmap is ready.
        frame.toBitmap(size.getWidth(), size.getHeight(), bitmap -> showPhotoResult(imageView, recognizer, bitmap));
    }

    public String stripWhitespace(String text) {
        // Removes every whitespace run, including tabs and newlines, so "12 34 56" becomes
        // "123456".
        return text.replaceAll("\\s+", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate and before the layout is set.
        if (ScreenMetrics.isSw600dp(this)) {
            // Allow any orientation on large screens
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            // Always portrait for phone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code);
        cameraView = findViewById(R.id.camera);
        ImageView imageView = findViewById(R.id.photo);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            sixDigitPin = bundle.getBoolean("SIX_SYMBOLS_PIN_TYPE");
        }
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(com.otaliastudios.cameraview.PictureResult frame) {
                processFrame(frame, imageView);
            }
        });
        imageView.setOnClickListener(this::onPhotoClick);
        requestCameraPermission();
        // Whatever runs this pending action closes the scanner.
        PendingActionHolder.getInstance().setAction(() -> {
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
        PendingActionHolder.getInstance().clearAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera that onPause closed, but only when permission is already held, so
        // resuming never asks again.
        if (AppActions.hasCameraPermission(this) && !cameraView.isOpened()) {
            cameraView.open();
        }
    }
}
