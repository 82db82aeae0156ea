/*
 * Classifies a file by the lowercased text after its last dot. apk and vcf are checked first, then
 * the audio, image and video lists, and anything else, including a name without a dot, counts as a
 * document (2). getFileIcon picks a document icon the same way, using extension prefixes and exact
 * matches. Both rely on extension, which turns a null or dotless name into an empty extension that
 * matches nothing.
 */
package com.fc.share.ui.activity.choicefile;

import com.feiniaokc.fc.R;

import java.util.Locale;

/**
 * File kind by name: 1 folder (set by callers), 2 document, 3 apk, 4 audio, 5 image, 6 video,
 * 10 contacts (vcf); and the icon of a kind.
 */
public class FileTypeResolver {

    private static final String[] AUDIO = {"mp3", "wav", "aac", "m4a", "flac", "ogg", "wma", "amr", "ape", "mid"};
    private static final String[] IMAGE = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    private static final String[] VIDEO = {"mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "rm", "mpg", "mpeg", "ts", "m4v"};

    /**
     * Example: "Clip.MP4" gives "mp4", which is found in VIDEO, so 6; "notes" has no dot, so it
     * gives 2.
     */
    public static int getFileType(String name) {
        String ext = extension(name);
        if (ext.equals("apk")) {
            return 3;
        } else if (ext.equals("vcf")) {
            return 10;
        } else if (in(ext, AUDIO)) {
            return 4;
        } else if (in(ext, IMAGE)) {
            return 5;
        } else if (in(ext, VIDEO)) {
            return 6;
        }
        return 2;
    }

    /**
     * Type 1 is decided by the caller. For every other type only the name counts, so an apk or an
     * image falls to the "other" icon.
     */
    public static int getFileIcon(int type, String name) {
        if (type == 1) {
            return R.drawable.file_icon_folder;
        }
        String ext = extension(name);
        // Prefix tests cover variants: "doc" and "docx" both give the word icon, "xlsx" the excel
        // icon, and "pptx" the ppt icon.
        if (ext.startsWith("doc") || ext.equals("wps") || ext.equals("rtf")) {
            return R.drawable.file_icon_word;
        } else if (ext.startsWith("xls") || ext.equals("csv") || ext.equals("et")) {
            return R.drawable.file_icon_excel;
        } else if (ext.startsWith("ppt") || ext.equals("dps")) {
            return R.drawable.file_icon_ppt;
        } else if (ext.equals("pdf")) {
            return R.drawable.file_icon_pdf;
        } else if (ext.equals("txt") || ext.equals("log")) {
            return R.drawable.file_icon_txt;
        } else if (ext.equals("zip") || ext.equals("rar") || ext.equals("7z") || ext.equals("gz")) {
            return R.drawable.file_icon_zip;
        }
        return R.drawable.file_icon_other;
    }

    private static String extension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // A trailing dot yields nothing after it. Locale.US keeps the lowercasing independent of
        // the device language, so "JPG" always becomes "jpg".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static boolean in(String ext, String[] list) {
        for (String s : list) {
            if (s.equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
