// Stands in for ML Kit's TextRecognizer (com.google.mlkit.vision.text): reads the text of an image.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer extends java.io.Closeable {
    Task<Text> process(InputImage image);

    /** Releases the recognizer; the stand-in holds nothing to release. */
    @Override
    default void close() {
    }
}
