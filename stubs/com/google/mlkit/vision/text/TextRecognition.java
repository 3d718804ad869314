// Stands in for ML Kit's TextRecognition (com.google.mlkit.vision.text): its recognizer reads
// nothing from the picture; it answers with the text last given to setText (no blocks if none).
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.Collections;

public final class TextRecognition {
    private static Text text = new Text(Collections.emptyList());

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> Tasks.forResult(text);
    }

    /** Sets the text every recognizer answers with; only tests call it. */
    public static void setText(Text recognized) {
        text = recognized;
    }
}
