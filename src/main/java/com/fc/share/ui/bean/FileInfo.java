/*
 * Adds a modification time, a file type code and a folder flag to FileItem.
 */
package com.fc.share.ui.bean;

/**
 * A file or folder in a listing.
 */
public class FileInfo extends FileItem {
    public long lastModified;
    public int fileType;
    public boolean isDirectory;
}
