/*
 * Lays out the box under the storage root and moves files in and out of it. subDir creates each
 * folder on demand, and list builds BoxItems from a folder's *.fnkc files. moveIn and moveOut
 * combine copy, rename and delete so that the source is removed only once the target is complete.
 * Both do blocking file I/O, which the screens run on worker threads.
 */
package com.fc.share.ui.activity.box;

import com.fc.share.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The box's folders under the app's storage root: pictures, videos and a thumbnail cache, beside
 * the password folder FileUtils keeps there (so a new password keeps the files). Every file in
 * the box is kept as name + ".fnkc". The pages sort the lists themselves.
 */
public class BoxFiles {
    static final String EXT = ".fnkc";

    /** The box root (FileUtils.boxDir's parent); ClearData deletes it to empty the box. */
    public static String getBoxDir() {
        return FileUtils.getRootPath() + "/.box";
    }

    public static String getPicDir() {
        return subDir("pic");
    }

    public static String getVideoDir() {
        return subDir("video");
    }

    public static String getCacheDir() {
        return subDir("cache");
    }

    private static String subDir(String name) {
        File dir = new File(getBoxDir(), name);
        // mkdirs runs on every call, so callers always get an existing folder; its result is
        // ignored.
        dir.mkdirs();
        return dir.getPath();
    }

    public static List<BoxItem> getPicList() {
        return list(getPicDir());
    }

    public static List<BoxItem> getVideoList() {
        return list(getVideoDir());
    }

    private static List<BoxItem> list(String dir) {
        List<BoxItem> items = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which yields an empty
        // list.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                // Only regular files ending in ".fnkc" count, so half-copied ".temp" files and
                // subfolders are skipped.
                if (f.isFile() && f.getName().endsWith(EXT)) {
                    items.add(new BoxItem(f));
                }
            }
        }
        return items;
    }

    /**
     * Moves a file into a box folder: it is copied under a ".temp" name, renamed to ".fnkc" once
     * complete, and the original is deleted. Returns null if the copy fails.
     */
    static BoxItem moveIn(String srcPath, String dir) {
        File src = new File(srcPath);
        String name = src.getName();
        File target = new File(dir, name + EXT);
        // On a name clash the current millisecond count is prefixed, so "a.jpg" becomes
        // "<millis>_a.jpg.fnkc".
        if (target.exists()) {
            name = System.currentTimeMillis() + "_" + name;
            target = new File(dir, name + EXT);
        }
        File temp = new File(dir, name + ".temp");
        // Copying to the temp name keeps list from picking up a partial file. On any failure the
        // temp file is deleted and the source stays untouched.
        if (!copy(src, temp) || !temp.renameTo(target)) {
            temp.delete();
            return null;
        }
        // The source is removed only after the target exists under its final name.
        src.delete();
        return new BoxItem(target);
    }

    /** Moves a box file out to the given folder under its own name. Returns false if it fails. */
    static boolean moveOut(BoxItem item, String dir) {
        File out = new File(dir, item.name);
        if (out.exists()) {
            // Same clash rule as moveIn: the current millisecond count is prefixed.
            out = new File(dir, System.currentTimeMillis() + "_" + item.name);
        }
        out.getParentFile().mkdirs();
        File src = new File(item.path);
        // A rename is tried first. If it fails, for example across file systems, the file is
        // copied instead, and the box file is deleted only if the copy succeeded.
        if (!src.renameTo(out)) {
            if (!copy(src, out)) {
                out.delete();
                return false;
            }
            src.delete();
        }
        FileUtils.refreshFile(out.getPath());
        return true;
    }

    private static boolean copy(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            // read returns -1 at the end of the stream, so an empty source makes an empty copy and
            // still returns true.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            // try-with-resources closes both streams whatever happens; a partly written dst is
            // left for the caller to delete.
            return false;
        }
    }
}
