/*
 * Plain data holder filled from media store cursors; the fields are public or behind trivial
 * accessors, nothing is validated, and any of them may be null.
 */
package com.veltetor.videoplayer.hdvideoplayer.model;

/**
 * One video of the media store, or one folder of them (FoldersFrag keeps a video's path and its
 * album there).
 */
public class VideoItem {
    public String path;
    public String dataPath;
    // Milliseconds, kept as the text the media store gives.
    public String duration;
    private String name;
    private String album;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }
}
