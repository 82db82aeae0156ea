/*
 * Snapshot of one box file's path, shown name, modification time and size, read once when the item
 * is built.
 */
package com.fc.share.ui.activity.box;

import java.io.File;

/**
 * One file held in the box. path is the stored *.fnkc file, name the file's own name without
 * ".fnkc" (the name GalleryActivity and the pages show), time its last change.
 */
public class BoxItem {
    public String path;
    public String name;
    public long time;
    public long size;

    public BoxItem(File file) {
        path = file.getPath();
        // Strips the trailing ".fnkc", so the file name must end with it; "a.jpg.fnkc" gives
        // "a.jpg".
        name = file.getName().substring(0, file.getName().length() - BoxFiles.EXT.length());
        // Read only at construction, so later changes to the file are not reflected.
        time = file.lastModified();
        size = file.length();
    }
}
