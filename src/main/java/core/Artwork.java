/*
 * Describes an image by its type, width and height. The Bitmap passed to the constructor is not
 * stored, so only these three values can be read back.
 */
package core;

import android.graphics.Bitmap;

/** An image of the playing item. */
public class Artwork {
    public enum ArtworkType { Album_Art }

    private final ArtworkType type;
    private final int width;
    private final int height;

    public Artwork(Bitmap image, ArtworkType type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public ArtworkType getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
