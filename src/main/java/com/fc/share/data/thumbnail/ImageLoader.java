/*
 * Singleton entry point for thumbnail loads. load normalises the request, swaps a MediaStore id
 * path for the file path, then checks the shared memory cache under a key built from key, width
 * and height. A hit is delivered at once and drops any pending key for the view. On a miss, load
 * records the view's wanted key in the LoadExecutor and fires onLoadStarted. It then queues a
 * ThumbnailLoader with the task, the per-key lock and the main-looper handler.
 */
package com.fc.share.data.thumbnail;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.fc.share.FcShareApp;

/**
 * Loads thumbnails into views: memory cache first, else a ThumbnailLoader on the pool, whose
 * result comes back on the main thread.
 */
public class ImageLoader {
   private static ImageLoader instance;
   private final LoadExecutor executor = new LoadExecutor();
   /**
    * Bound to the main looper and handed to every ThumbnailLoader.
    */
   private final Handler handler = new Handler(Looper.getMainLooper());

   public static synchronized ImageLoader getInstance() {
      if (instance == null) {
         instance = new ImageLoader();
      }
      return instance;
   }

   public void load(ImageRequest request, View view, ImageLoadListener listener) {
      // A null listener becomes an empty one, so the calls below need no null checks.
      if (listener == null) {
         listener = new ImageLoadListener() {
         };
      }
      // Must run first, because the lookup and the cache key read the normalised fields. key is
      // already fixed from the id path here, so the cache key stays the id even after
      // resolveMediaId replaces filePath.
      request.normalise();
      resolveMediaId(request);
      String key = ImageCacheManager.thumbnailKey(request.key, request.width, request.height);
      LoadTarget target = new LoadTarget(view);
      Bitmap cached = ImageCacheManager.getInstance().get(key);
      if (cached != null && !cached.isRecycled()) {
         // A load still running for this view must not overwrite the cached picture.
         executor.removeKey(target);
         listener.onLoadComplete(request, view, cached);
         return;
      }
      listener.onLoadStarted(request, view);
      // Recorded before queuing. If the same view starts a newer load, this key is overwritten and
      // LoadResult later reports the older result as cancelled.
      executor.setKey(target, key);
      ImageTask task = new ImageTask(key, target, listener, request, executor.lockFor(key));
      executor.execute(new ThumbnailLoader(executor, task, handler));
   }

   /**
    * The chooser passes MediaStore ids as paths. An all-digit path of a picture (3), audio (4) or
    * video (5) is looked up in its MediaStore table and replaced by the file's path.
    */
   private static void resolveMediaId(ImageRequest request) {
      if (TextUtils.isEmpty(request.filePath) || !TextUtils.isDigitsOnly(request.filePath)) {
         return;
      }
      Uri table;
      if (request.fileType == 5) {
         table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      } else if (request.fileType == 4) {
         table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      } else if (request.fileType == 3) {
         table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      } else {
         return;
      }
      Context context = FcShareApp.getInstance().getApplicationContext();
      Cursor cursor = null;
      try {
         cursor = context.getContentResolver().query(ContentUris.withAppendedId(table, Long.parseLong(request.filePath)),
               new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
         if (cursor != null && cursor.moveToFirst()) {
            request.filePath = cursor.getString(0);
            request.uri = request.filePath;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
}
