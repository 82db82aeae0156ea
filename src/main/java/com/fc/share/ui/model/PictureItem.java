/*
 * Plain mutable record; unlike ImageItem it carries a group name instead of a file name and size.
 */
package com.fc.share.ui.model;

/**
 * A picture in the chooser: its media store id, and the file it stands for.
 */
public class PictureItem {
    public long id;
    public boolean checked;
    public String groupName;
    public String path;
}
