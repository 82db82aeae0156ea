/*
 * A RandomAccessFile subclass with no behaviour of its own; the constructor only passes the file
 * and mode up.
 */
package com.fc.share.transfer.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class ShareRandomAccessFile extends RandomAccessFile {

    public ShareRandomAccessFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }
}
