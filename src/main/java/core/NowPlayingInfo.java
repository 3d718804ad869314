/*
 * A mutable holder for the playing item's title, artist, album, duration and position, each with a
 * getter and a setter. The nested Builder sets none of these, so build() returns an object whose
 * strings are null and whose numbers are zero until the setters run.
 */
package core;

import java.util.List;

/** What the device is playing. */
public class NowPlayingInfo {
    private String title;
    private String artist;
    private String album;
    /**
     * No unit is fixed here; duration and position are stored exactly as given.
     */
    private long duration;
    private long position;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /** Nothing reads the artworks. */
    public void setArtworks(List<Artwork> artworks) {
    }

    public static class Builder {
        public NowPlayingInfo build() {
            return new NowPlayingInfo();
        }
    }
}
