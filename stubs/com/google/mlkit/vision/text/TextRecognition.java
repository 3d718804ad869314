// Stands in for ML Kit's com.google.mlkit.vision.text.TextRecognition. It has no recognition
// engine yet (the PIN scan, issue 9, brings one): every process() call fails.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> Tasks.forException(new UnsupportedOperationException("no text recognition engine"));
    }
}
