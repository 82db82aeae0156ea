/*
 * Parameters of one thumbnail load, held in primary fields and in alternative names. normalise
 * folds the alternatives into the primary fields, and the first non-zero or non-empty value wins.
 */
package com.fc.share.data.thumbnail;

import android.text.TextUtils;

/**
 * What to load. ThumbnailLoader reads fileType, sourceType, width, height, filePath, thumbPath,
 * uri, host, notReq and localOnly, and the cache key is built from key. Callers also set the same
 * values under other names; normalise() copies those onto the fields above once, at load time.
 * fileType: 2 apk icon, 4 audio art, 5 video frame, anything else an image.
 * sourceType: 1 local only, 2 download uri over HTTP, 3 ask the peer at host.
 */
public class ImageRequest {
   public int fileType;
   public int sourceType;
   public int width;
   public int height;
   public String filePath;
   public String thumbPath;
   public String uri;
   public String host;
   public boolean notReq;
   public boolean localOnly;
   public String key;

   public int requestType;
   public int loadType;
   public int kind;
   public int type;
   public int mode;
   public int category;
   public int defaultWidth;
   public int defaultHeight;
   public String path;
   public String cacheKey;
   public String url;
   public String cachePath;
   public boolean fromBox;
   public boolean useCache;
   public Object placeholder;

   /**
    * The order of each first() call is its precedence. E.g. filePath and path empty, url "a", uri
    * null gives filePath "a" and then uri "a". key falls back to filePath when key and cacheKey
    * are empty.
    */
   void normalise() {
      if (mode != 0) {
         // The gallery sets mode as the file type and type as the source (type 1, mode 3).
         fileType = mode;
         // The line below keeps type only when it is non-zero; otherwise loadType, requestType or
         // kind fill in.
         sourceType = type;
      } else {
         fileType = first(fileType, type, category);
      }
      sourceType = first(sourceType, loadType, requestType, kind);
      width = first(width, defaultWidth);
      height = first(height, defaultHeight);
      filePath = first(filePath, path, url, uri);
      uri = first(uri, url, filePath);
      thumbPath = first(thumbPath, cachePath);
      key = first(key, cacheKey, filePath);
   }

   /**
    * Zero means unset: returns the first non-zero value, or 0 when all are zero.
    */
   private static int first(int... values) {
      for (int v : values) {
         if (v != 0) {
            return v;
         }
      }
      return 0;
   }

   /**
    * Empty strings count as unset like null; returns null when none is set.
    */
   private static String first(String... values) {
      for (String v : values) {
         if (!TextUtils.isEmpty(v)) {
            return v;
         }
      }
      return null;
   }
}
