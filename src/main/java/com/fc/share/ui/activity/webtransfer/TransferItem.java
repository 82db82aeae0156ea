/*
 * Shared by the thread that writes the upload and the main thread that shows it.
 */
package com.fc.share.ui.activity.webtransfer;

/**
 * One file received from a browser: key identifies the upload, state 1 receiving, 2 done, 3 cancelled.
 */
public class TransferItem {
    public String key;
    public String name;
    public String path;
    public long size;
    public long transferred;
    /**
     * Volatile so that a state 3 written on another thread is seen at the receiving loop's next
     * check.
     */
    public volatile int state;
}
