/*
 * Plain mutable record with the same fields as ImageItem; checked holds whether the row is picked.
 */
package com.fc.share.ui.model;

/**
 * A media item in the chooser: its media store id, and the file it stands for.
 */
public class VideoItem {
    public long id;
    public boolean checked;
    public String name;
    public String path;
    public long size;
}
