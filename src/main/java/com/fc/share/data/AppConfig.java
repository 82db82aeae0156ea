/*
 * Static fields holding state shared across screens: flags, screen sizes, identity strings, device
 * and user info, server-loaded settings and transfer totals, plus small holder classes for server
 * data. Nothing here persists them; they last only as long as the process.
 */
package com.fc.share.data;

import com.fc.share.data.model.ModelClientInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state shared by the screens.
 */
public class AppConfig {
    /** Set by the launcher once the app has been started through it. */
    public static boolean appLaunched;
    public static boolean launchPending;
    public static boolean storageUnavailable;

    public static int screenWidth;
    public static int screenHeight;
    public static int contentHeight;
    public static int headIndex;

    public static String defaultNick;
    public static String clientId;
    public static String channel;
    public static String userId;
    public static String token;
    public static String apkPath;

    /** This device's info, built at start. */
    public static ModelClientInfo clientInfo;
    /** The signed-in user shown on the main screens: the same object as clientInfo. */
    public static ModelClientInfo userInfo;

    public static ServerInfo serverInfo;
    public static StatusInfo statusInfo;
    /** Share settings from the server, loaded by LoadDialog type 3. */
    public static Config config;

    /** Drawable id shown while an image loads (0 for none). */
    public static int placeholder;

    /** Box items handed between the box screens. */
    public static List selectedItems;
    public static List picManageItems;
    public static List videoManageItems;
    /** Received contact files waiting for import. */
    public static List contactImportList = new ArrayList();

    /** Bytes and milliseconds of sending since start. */
    public static long totalSendSize;
    /**
     * Both start at 0, so code that divides one by the other must allow for totalSendTime being 0.
     */
    public static long totalSendTime;

    public static class ServerInfo {
        public int unReadMessageNum;
        public Object updateInfo;
    }

    public static class StatusInfo {
        public int status;
    }

    public static class Config {
        public Share share;
    }

    public static class Share {
        public int IDShare;
        public String Title;
        public String Content;
        public String Icon;
        public String UrlQQHy;
        public String UrlQQZone;
        public String UrlWeixinHY;
        public String UrlWeixinPYQ;
    }
}
