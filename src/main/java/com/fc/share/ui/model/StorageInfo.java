/*
 * FileUtils.getStorageList fills one of these per volume; writable is true only when the root is a
 * directory the process can write.
 */
package com.fc.share.ui.model;

/**
 * A storage volume: its root path, the name shown for it, and whether it is the primary one and
 * writable.
 */
public class StorageInfo {
    public String path;
    public String displayName;
    /** The name shown for the path; the same as displayName. */
    public String displayPath;
    public boolean writable;
    public boolean primary;
}
