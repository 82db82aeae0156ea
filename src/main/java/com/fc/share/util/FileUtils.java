/*
 * Static helpers used across the app: unit and text formatting, hashing, the built-in or file head
 * picture, the folder layout under the storage root, the private box's password folder, recursive
 * file deletion and sizing, thumbnail decoding through BitmapUtil, opening files and apps through
 * intents, and a few system queries. Every folder path is built fresh from getRootPath on each
 * call, so a change to the "rootPath" pref moves all later paths at once. Several helpers take
 * their context from PrefsHelper.getContext() and return null, false or nothing when it has none.
 * saveBoxInfo and readSavedPassword treat the name of the one box folder holding box.info as the
 * saved password hash.
 */
package com.fc.share.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import com.fc.share.data.AppConfig;
import com.fc.share.data.AppData;
import com.fc.share.ui.bean.FileInfo;
import com.fc.share.ui.model.StorageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * File, folder, picture and app helpers.
 * <p>
 * Folders live under the storage root (pref "rootPath", default {@code <sd>/FeiNiao}):
 * {@code apk/} received and own apks, {@code .cache/} downloaded files and thumbnails with
 * {@code .cache/data} and {@code .cache/file} (head pictures), and {@code .box/} the private box,
 * which holds one folder named by the password hash with the box info in it.
 */
public class FileUtils {
    /** Port of the web page served over the hotspot (WebService). */
    public static final int WEB_PORT = 8888;
    /**
     * Marks built-in head names; any non-empty head without this prefix is taken as a picture file
     * name.
     */
    private static final String HEAD_PREFIX = "head_";
    /**
     * The file inside a box folder that marks it as the saved password's folder; readSavedPassword
     * looks only for its presence.
     */
    private static final String BOX_INFO = "box.info";
    /**
     * Time of the last isFastDoubleClick call, shared by every caller in the process. It starts at
     * 0, so the first call is never fast.
     */
    private static long lastClickTime;

    // ---- sizes and text ----

    public static int dp2px(Context context, float dp) {
        // Rounds to the nearest pixel by adding 0.5 before the int cast: 10dp at density 2.75
        // gives 27.5 + 0.5, which is 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 512 -> "512B", 1536 -> "1.50KB", and so on up to GB. */
    public static String formatFileSize(long size) {
        // Below 1024 the count is printed whole, with no decimals.
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024L * 1024) {
            // Locale.US keeps the decimal point a dot whatever the device language; 1536 / 1024 =
            // 1.5 prints as 1.50KB.
            return String.format(Locale.US, "%.2fKB", size / 1024f);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024f * 1024f));
        }
        // Everything from 1 GB up stays in GB, so 5 TB prints as 5120.00GB.
        return String.format(Locale.US, "%.2fGB", size / (1024f * 1024f * 1024f));
    }

    public static String formatDate(long time, String pattern) {
        // A formatter is made on each call, so callers on different threads never share one; month
        // and day names follow the device locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static String encode(String text) {
        try {
            // Null becomes the empty string, and spaces are form-encoded as '+'.
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset Java must support, so this fallback to the raw text isn't reached
            // in practice.
            return text;
        }
    }

    /** Hex SHA-256 of the text: the form in which box passwords and answers are kept. */
    public static String hashPassword(String text) {
        return digest("SHA-256", text == null ? "" : text);
    }

    private static String digest(String algorithm, String text) {
        try {
            // Hashes the UTF-8 bytes and prints each byte as two lowercase hex digits, so SHA-256
            // gives 64 characters and MD5 gives 32.
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure becomes an unchecked exception; with the standard algorithms and UTF-8,
            // none is expected.
            throw new IllegalStateException(e);
        }
    }

    // ---- screen and head ----

    public static void initScreenInfo(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Stores the metrics in AppConfig's static fields, which keep the values from the last
        // call.
        AppConfig.screenWidth = dm.widthPixels;
        AppConfig.screenHeight = dm.heightPixels;
    }

    /** Name of built-in head picture i (an index into AppData.headImages). */
    public static String getHeadName(int index) {
        // Index 3 gives "head_3"; getHeadIndex reverses this.
        return HEAD_PREFIX + index;
    }

    public static String getDefaultHead() {
        return getHeadName(0);
    }

    /** Index of a built-in head name; 0 for anything else. */
    public static int getHeadIndex(String head) {
        if (head != null && head.startsWith(HEAD_PREFIX)) {
            try {
                // Parses the digits after the prefix: "head_3" gives 3 when AppData.headImages has
                // at least 4 entries. "head_x", "head_-1" and an index past the array all fall
                // back to 0.
                int i = Integer.parseInt(head.substring(HEAD_PREFIX.length()));
                if (i >= 0 && i < AppData.headImages.length) {
                    return i;
                }
            } catch (NumberFormatException e) {
                // not a built-in name
            }
        }
        return 0;
    }

    /** True for a head that is a picture file rather than a built-in head. */
    public static boolean isHeadFile(String head) {
        // Null or empty is not a file, and any name starting with the prefix counts as built-in
        // even when its index is invalid.
        return !TextUtils.isEmpty(head) && !head.startsWith(HEAD_PREFIX);
    }

    public static String getHeadDir() {
        return getFileCacheDir();
    }

    /** Shows the head: its picture file if it decodes, else the built-in head. */
    public static void setHeadImage(String head, ImageView view) {
        if (isHeadFile(head)) {
            // Only the name part of head is used, so a full path and a bare name both resolve
            // inside the head folder; a size of 0 x 0 decodes the file at full size.
            Bitmap bitmap = decodeBitmap(getHeadDir() + "/" + getFileName(head), 0, 0);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                return;
            }
        }
        // A missing or undecodable file falls back to a built-in head, which is index 0 for a name
        // that isn't in the built-in form.
        view.setImageResource(AppData.headImages[getHeadIndex(head)]);
    }

    // ---- folders ----

    public static String getDefaultRootPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/FeiNiao";
    }

    public static String getRootPath() {
        String root = PrefsHelper.getInstance().getString("rootPath", "");
        // An empty or missing pref falls back to the default root.
        return TextUtils.isEmpty(root) ? getDefaultRootPath() : root;
    }

    public static String getApkDir() {
        return getRootPath() + "/apk";
    }

    public static String getCacheDir() {
        return getRootPath() + "/.cache";
    }

    public static String getDataCacheDir() {
        return getCacheDir() + "/data";
    }

    public static String getFileCacheDir() {
        return getCacheDir() + "/file";
    }

    /** Cache file name for a url or path. */
    public static String getCacheFileName(String url) {
        // MD5 hex of the url, always 32 lowercase characters whatever its length; null hashes the
        // same as the empty string.
        return digest("MD5", url == null ? "" : url);
    }

    /** Roots of the storage volumes, the primary one first. */
    public static String[] getSdPaths() {
        List<String> paths = new ArrayList<String>();
        // Index 0 is always the primary external storage root.
        paths.add(Environment.getExternalStorageDirectory().getPath());
        Context context = PrefsHelper.getContext();
        if (context != null) {
            // getExternalFilesDirs returns the app's own folder on each volume, with entry 0 on
            // primary storage, so the loop starts at 1. It skips the null entries given for
            // volumes that aren't available.
            File[] dirs = context.getExternalFilesDirs(null);
            for (int i = 1; dirs != null && i < dirs.length; i++) {
                if (dirs[i] == null) {
                    continue;
                }
                String p = dirs[i].getPath();
                // The volume root is the part before "/Android/data":
                // "/storage/ABCD-1234/Android/data/pkg/files" gives "/storage/ABCD-1234". A path
                // without that part is kept whole.
                int end = p.indexOf("/Android/data");
                String root = end > 0 ? p.substring(0, end) : p;
                // Duplicates are dropped, so each volume is listed once.
                if (!paths.contains(root)) {
                    paths.add(root);
                }
            }
        }
        return paths.toArray(new String[0]);
    }

    /**
     * One entry per storage volume (getSdPaths). The volume holding the first given path is the
     * primary one; without such a path, the first volume is.
     */
    public static List<StorageInfo> getStorageList(Context context, String... paths) {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        String[] roots = getSdPaths();
        // Only the first vararg is used as the hint, and paths may be null or empty.
        String hint = paths != null && paths.length > 0 ? paths[0] : null;
        int primary = 0;
        for (int i = 0; hint != null && i < roots.length; i++) {
            // Matches the root itself or anything under it; the trailing "/" keeps "/storage/sd"
            // from claiming "/storage/sd2/x".
            if (hint.equals(roots[i]) || hint.startsWith(roots[i] + "/")) {
                primary = i;
                break;
            }
        }
        for (int i = 0; i < roots.length; i++) {
            StorageInfo info = new StorageInfo();
            info.path = roots[i];
            info.primary = i == primary;
            // The primary volume gets the phone-storage label and the others get the SD label. The
            // SD label carries the list index only when there are more than two volumes, so three
            // roots with primary 0 give phone, SD1 and SD2.
            info.displayName = info.primary ? "手机存储" : "SD卡" + (roots.length > 2 ? String.valueOf(i) : "");
            info.displayPath = info.displayName;
            File dir = new File(roots[i]);
            // Writable needs an existing directory the process can write to, so a missing root
            // counts as not writable.
            info.writable = dir.isDirectory() && dir.canWrite();
            list.add(info);
        }
        return list;
    }

    // ---- box ----

    private static String getBoxRoot() {
        return getRootPath() + "/.box";
    }

    /** The box folder of a password: named by the password's hash. */
    public static String boxDir(String password) {
        // Any password gives a folder with a 64-character hex name under .box, and the same
        // password always gives the same folder.
        return getBoxRoot() + "/" + hashPassword(password);
    }

    /** Empties the folder, creating it if needed. */
    public static void clearDir(String dir) {
        File file = new File(dir);
        // listFiles is null when the folder is missing or can't be read, and then nothing is
        // deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // mkdirs runs last, so when the deletes and mkdirs succeed the result is an existing empty
        // folder, whether or not it existed before.
        file.mkdirs();
    }

    /**
     * Writes the box info (question and hashed answer) into the password's folder and drops the
     * info of any earlier password, so the folder names the one saved password.
     */
    public static void saveBoxInfo(String dir, String question, String answer) {
        File boxDir = new File(dir);
        // Scans the other folders under the box root. Each one that holds box info is deleted
        // whole, with all it holds; folders without box info stay.
        File[] siblings = boxDir.getParentFile() == null ? null : boxDir.getParentFile().listFiles();
        if (siblings != null) {
            for (File s : siblings) {
                if (!s.equals(boxDir) && new File(s, BOX_INFO).exists()) {
                    deleteFile(s);
                }
            }
        }
        // Created before writing, so the first save for a password also works.
        boxDir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(boxDir, BOX_INFO));
            try {
                // The box info is two lines: the question, a newline, then the answer as passed
                // in. A null part is written as empty.
                out.write(((question == null ? "" : question) + "\n" + (answer == null ? "" : answer)).getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A write failure is logged and not rethrown.
            Logger.e("FileUtils", "saveBoxInfo " + e);
        }
    }

    /** The saved box password's hash, or "" when no password is set. */
    public static String readSavedPassword() {
        File[] dirs = new File(getBoxRoot()).listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                if (d.isDirectory() && new File(d, BOX_INFO).exists()) {
                    // The folder name is the hash itself, so this returns a 64-character hex
                    // string, not the password. If more than one folder held box info, the
                    // listFiles order would decide which one is returned.
                    return d.getName();
                }
            }
        }
        return "";
    }

    // ---- files ----

    /** Deletes a file or a folder with all it holds. */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are deleted first because File.delete fails on a non-empty folder; for a plain
        // file, listFiles is null and only the file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // The delete result is ignored.
        file.delete();
    }

    public static void deletePath(String path) {
        if (path != null) {
            deleteFile(new File(path));
        }
    }

    /** Size of a file, or of all files in a folder. */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Recurses through subfolders and sums the file lengths. Folder entries themselves
                // add nothing, and a folder that can't be listed counts as 0.
                size += getFileSize(child);
            }
        }
        return size;
    }

    public static long getPathSize(String path) {
        return path == null ? 0 : getFileSize(new File(path));
    }

    /** True when the path names a readable file. */
    public static boolean checkFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // A folder fails isFile, so only a regular file that can be read passes.
        return file.isFile() && file.canRead();
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** The part after the last '/'. */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        // A path ending in '/' gives "", a name without '/' is returned as it is, and "a/b.txt"
        // gives "b.txt".
        return i >= 0 ? path.substring(i + 1) : path;
    }

    /** The name with (n) before its extension: "a.txt", 2 -> "a(2).txt"; "a", 2 -> "a(2)". */
    public static String numberedName(String name, int n) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot from counting as an extension: ".nomedia" with 2 gives
        // ".nomedia(2)". Only the last dot splits, so "a.tar.gz" gives "a.tar(2).gz".
        return dot > 0 ? name.substring(0, dot) + "(" + n + ")" + name.substring(dot) : name + "(" + n + ")";
    }

    /** Folders first, then by name, ignoring case. */
    public static void sortFiles(List<FileInfo> files) {
        Collections.sort(files, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                if (a.isDirectory != b.isDirectory) {
                    // Directories sort before files whatever their names, and a null name sorts as
                    // empty, so first within its group.
                    return a.isDirectory ? -1 : 1;
                }
                String an = a.name == null ? "" : a.name;
                String bn = b.name == null ? "" : b.name;
                return an.compareToIgnoreCase(bn);
            }
        });
    }

    /** Tells the media store about a new or changed file. */
    public static void refreshFile(String path) {
        Context context = PrefsHelper.getContext();
        if (context != null && path != null) {
            // Without a context or a path nothing happens; the scan runs asynchronously and its
            // result isn't awaited.
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    // ---- bitmaps ----

    /** Decodes a picture file at about width x height (0 for full size); null when it can't. */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        // Folders and missing files give null before any decoding starts.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        if (width <= 0 || height <= 0) {
            // A non-positive size decodes at full resolution.
            return BitmapFactory.decodeFile(path);
        }
        // FIT sampling keeps halving while either side would still meet its target, so the result
        // is about the size asked for, not exactly it.
        return BitmapUtil.decodeBitmap(path, width, height, BitmapUtil.ScaleType.FIT);
    }

    public static Bitmap getImageThumbnail(String path, int width, int height) {
        // Decodes with FIT sampling, then center-crops to exactly width x height. For 3200x1600
        // into 200x200, sampling by 16 gives 200x100; the crop then takes a centered 100x100
        // square and scales it up to 200x200.
        return BitmapUtil.scaleBitmap(decodeBitmap(path, width, height), width, height, BitmapUtil.ScaleType.CROP);
    }

    /** The album picture embedded in an audio file, or null. */
    public static Bitmap getMusicThumbnail(String path, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any failure, including an unreadable path, gives null.
            retriever.setDataSource(path);
            byte[] art = retriever.getEmbeddedPicture();
            if (art == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
            // The picture is cropped to exactly width x height, or returned at full size when
            // either is 0 or less.
            return BitmapUtil.scaleBitmap(bitmap, width, height, BitmapUtil.ScaleType.CROP);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // release runs on every path, the early null return included.
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }

    public static Bitmap getVideoThumbnail(Context context, String path, int width, int height) {
        try {
            // MINI_KIND asks the platform for a small frame; a null frame passes through
            // scaleBitmap and comes back as null.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            return BitmapUtil.scaleBitmap(bitmap, width, height, BitmapUtil.ScaleType.CROP);
        } catch (Exception e) {
            return null;
        }
    }

    /** The icon of an apk file, or null. */
    public static Bitmap getApkIcon(String path, int width, int height) {
        Context context = PrefsHelper.getContext();
        if (context == null || path == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        // loadIcon reads the app's resources through these paths, so both are pointed at the
        // archive itself before the icon is loaded.
        info.applicationInfo.sourceDir = path;
        info.applicationInfo.publicSourceDir = path;
        Drawable icon = info.applicationInfo.loadIcon(pm);
        return BitmapUtil.scaleBitmap(drawableToBitmap(icon), width, height, BitmapUtil.ScaleType.CROP);
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable's own bitmap is returned as it is, not copied.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1, so it is drawn at 1x1 instead of failing.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        return bitmapToBytes(bitmap, false);
    }

    /** PNG bytes of the bitmap; recycle frees it afterwards. */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect. The bytes are taken from the
        // stream, so recycling the bitmap first doesn't change them.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    // ---- apps and opening files ----

    public static String getApkPackageName(Context context, String path) {
        // Reads the archive without installing it, and gives null when the file can't be parsed as
        // an apk.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return info == null ? null : info.packageName;
    }

    public static int getApkVersionCode(Context context, String path) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        // Gives 0 when the archive can't be parsed.
        return info == null ? 0 : info.versionCode;
    }

    /** Version code of an installed package, -1 when it is not installed. */
    public static int getInstalledVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            // Any exception, not only a missing package, gives -1.
            return -1;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // A null or empty name is answered false without asking the package manager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Uri getFileUri(Intent intent, Context context, File file) {
        // Adds the read-grant flag to the given intent as a side effect, and returns a plain file
        // uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Uri.fromFile(file);
    }

    private static void view(Context context, String path, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets callers start the intent from a context that isn't an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(getFileUri(intent, context, new File(path)), type);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing handler app is caught and logged; other exceptions from startActivity
            // propagate.
            Logger.e("FileUtils", "no app for " + intent);
        }
    }

    public static void installApk(Context context, String path) {
        // The package-archive MIME type sends the file to the system installer.
        view(context, path, "application/vnd.android.package-archive");
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A null launch intent, for a package that isn't installed or has no launcher activity,
        // means nothing happens.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            start(context, intent);
        }
    }

    public static void openImage(Context context, String path) {
        view(context, path, "image/*");
    }

    public static void openAudio(Context context, String path) {
        view(context, path, "audio/*");
    }

    public static void openVideo(Context context, String path) {
        view(context, path, "video/*");
    }

    /** Opens a file with the app for its type, known from the name's extension. */
    public static void openFile(Context context, String name, String path) {
        // The extension comes from name when given, otherwise from path. Spaces become underscores
        // because getFileExtensionFromUrl gives up on them, so "my song.MP3" gives "mp3", which is
        // lowercased before the type lookup.
        String ext = MimeTypeMap.getFileExtensionFromUrl(getFileName(name == null ? path : name).replace(' ', '_'));
        String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        view(context, path, type == null ? "*/*" : type);
    }

    // ---- system ----

    public static void openNetworkSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(context, intent);
    }

    public static void openHotspotSettings(Context context) {
        Intent intent = new Intent();
        // Targets the system Settings tether screen by component. If that screen can't be started,
        // the wireless settings page opens instead.
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            openNetworkSettings(context);
        }
    }

    public static void showKeyboard(EditText editText) {
        // Focus is requested first because the input method is shown for the focused view;
        // SHOW_IMPLICIT is a soft request that the system may ignore.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static boolean isNightMode(Context context) {
        // Masks out the night bits of uiMode, so an undefined night mode counts as not night.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** True in airplane mode. */
    public static boolean isOfflineMode() {
        Context context = PrefsHelper.getContext();
        // Reads the global airplane-mode setting; without a context it reports false.
        return context != null
                && Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** True for a second click within half a second of the last. */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < 500;
        // Every call updates the time, even a fast one, so taps at 0, 400 and 800 ms return false,
        // true and then true.
        lastClickTime = now;
        return fast;
    }

    public static String readMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            Object value = data == null ? null : data.get(key);
            // Any meta-data value type is turned into text, so an integer 5 becomes "5"; a missing
            // key or missing meta-data gives null.
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Address of the web page served over the hotspot: this device's LAN address and WEB_PORT. */
    public static String getWebAddress() {
        // Falls back to loopback when no interface has a private IPv4 address.
        String host = "127.0.0.1";
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    // Keeps only non-loopback, site-local IPv4 addresses (10.x, 172.16-31.x and
                    // 192.168.x); when several match, the last one enumerated is used.
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && a.isSiteLocalAddress()) {
                        host = a.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // keep loopback
        }
        return "http://" + host + ":" + WEB_PORT;
    }

    /** Adds a finished send to the totals the main screen shows (seconds and MB). */
    public static synchronized void recordTransferSpeed(float seconds, float mb) {
        // synchronized makes the read-add-write of both totals one step within this process, so
        // two finished sends don't overwrite each other's addition. Sends of 10 s / 50 MB and 5 s
        // / 20 MB leave totals of 15 and 70.
        PrefsHelper prefs = PrefsHelper.getInstance();
        prefs.putFloat("transferAllTime", prefs.getFloat("transferAllTime", 0f) + seconds);
        prefs.putFloat("transferAllSize", prefs.getFloat("transferAllSize", 0f) + mb);
    }
}
