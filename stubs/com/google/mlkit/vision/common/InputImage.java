// Stands in for ML Kit's InputImage (com.google.mlkit.vision.common): the picture handed to the
// text recognizer, which the stand-in recognizer does not read.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private InputImage() {
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage();
    }
}
