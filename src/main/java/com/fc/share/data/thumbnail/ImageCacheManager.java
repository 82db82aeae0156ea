/*
 * A process-wide LRU of bitmaps measured in bytes. Callers build keys with thumbnailKey, so one
 * source cached at different sizes gets separate entries.
 */
package com.fc.share.data.thumbnail;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded thumbnails, an eighth of the heap, keyed by thumbnailKey.
 */
public class ImageCacheManager {
   private static ImageCacheManager instance;
   private final LruCache<String, Bitmap> cache;

   private ImageCacheManager() {
      // For example, a 256 MB heap gives a 32 MB budget; the min keeps the value within int range.
      int size = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
      cache = new LruCache<String, Bitmap>(size) {
         @Override
         protected int sizeOf(String key, Bitmap value) {
            // Entries are weighed in bytes to match the byte budget, so a bitmap larger than the
            // whole budget is evicted as soon as it is added.
            return value.getByteCount();
         }
      };
   }

   public static synchronized ImageCacheManager getInstance() {
      if (instance == null) {
         instance = new ImageCacheManager();
      }
      return instance;
   }

   public static String thumbnailKey(String key, int width, int height) {
      return key + "_" + width + "x" + height;
   }

   public Bitmap get(String key) {
      // A null key returns null instead of reaching LruCache.get, which throws on a null key.
      return key == null ? null : cache.get(key);
   }

   public void put(Bitmap bitmap, String key) {
      // LruCache.put throws NullPointerException on a null key or bitmap.
      cache.put(key, bitmap);
   }
}
