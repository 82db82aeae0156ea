/*
 * Loads one thumbnail bitmap for an ImageTask on a worker thread and reports the outcome to the
 * task's listener. run first waits while the executor's pause flag is set, then holds the task's
 * lock while it checks ImageCacheManager by key. On a miss it decodes from the thumbnail file,
 * then from the source file, and for remote sources fetches the thumbnail into thumbPath over HTTP
 * or a peer socket before decoding it. Between steps verifyState throws LoadAbortException when
 * the target was cancelled or now maps to another key. Every callback goes through postToHandler,
 * onto the handler if there is one and otherwise the executor.
 */
package com.fc.share.data.thumbnail;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.fc.share.FcShareApp;
import com.fc.share.data.model.ModelGetThumbnail;
import com.fc.share.data.thumbnail.ImageLoadError.ErrorType;
import com.fc.share.util.BitmapUtil;
import com.fc.share.util.BitmapUtil.ScaleType;
import com.fc.share.util.FileUtils;
import com.fc.share.util.Logger;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

final class ThumbnailLoader implements Runnable {
   private LoadExecutor executor;
   private ImageTask task;

   private Handler handler;
   /**
    * Copied from task.key at construction and compared against executor.keyOf(target) to detect
    * that the target has since been given a different request.
    */
   private String cacheKey;
   private LoadTarget target;
   private ImageLoadListener listener;
   private ImageRequest options;

   /**
    * Thrown by verifyState and throwIfInterrupted to unwind a stale load; the catch sites post
    * onLoadCancelled instead of a result.
    */
   class LoadAbortException extends Exception {
   }

   public ThumbnailLoader(LoadExecutor executor, ImageTask task, Handler handler) {
      this.executor = executor;
      this.task = task;
      this.handler = handler;
      this.cacheKey = task.key;
      this.target = task.target;
      this.listener = task.listener;
      this.options = task.request;
   }

   /**
    * Parses the package archive at sourceDir and returns its icon as a bitmap, or null when the
    * archive can't be parsed, has no icon, or any step throws. sourceDir and publicSourceDir are
    * set on the ApplicationInfo so loadIcon resolves resources from that archive file.
    */
   public static Bitmap loadApkIcon(Context context, String sourceDir) {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageArchiveInfo(sourceDir, 1);
      if (packageInfo != null) {
         ApplicationInfo applicationInfo = packageInfo.applicationInfo;
         applicationInfo.sourceDir = sourceDir;
         applicationInfo.publicSourceDir = sourceDir;

         try {
            Drawable drawable = applicationInfo.loadIcon(packageManager);
            if (drawable != null) {
               // An AdaptiveIconDrawable has no backing bitmap, so on API 26+ it is drawn onto a
               // new ARGB_8888 bitmap of its intrinsic size; any other drawable is cast to
               // BitmapDrawable, and a failed cast lands in the catch and yields null.
               if (Build.VERSION.SDK_INT >= 26 && drawable instanceof AdaptiveIconDrawable) {
                  Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                  Canvas canvas = new Canvas(bitmap);
                  drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                  drawable.draw(canvas);
                  return bitmap;
               }

               return ((BitmapDrawable) drawable).getBitmap();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return null;
   }

   /**
    * Picks the decoder by options.fileType: 5 grabs a frame through extractVideoFrame, 4 takes the
    * embedded picture, 2 returns the archive icon unscaled, and any other value decodes the path
    * as an image file.
    */
   private Bitmap loadBitmapByType(String path) {
      Bitmap source;
      if (this.options.fileType == 5) {
         source = extractVideoFrame(path);
      } else if (this.options.fileType == 4) {
         source = extractEmbeddedArt(path);
      } else {
         if (this.options.fileType == 2) {
            return loadApkIcon(FcShareApp.getInstance().getApplicationContext(), path);
         }

         if (this.options.width > 0 && this.options.height > 0) {
            return loadScaledPicThumbnail(path, this.options.width, this.options.height);
         }

         return this.decodeScaledFile(path, this.options.width);
      }

      if (source == null) {
         return null;
      }

      // Only the frame and embedded-picture branches reach here. When both target sides are
      // positive the source goes through BitmapUtil.scaleBitmap with CROP, and the source is
      // recycled so only the scaled copy stays in memory.
      if (this.options.width > 0 && this.options.height > 0) {
         Bitmap scaled = BitmapUtil.scaleBitmap(source, this.options.width, this.options.height, ScaleType.CROP);
         source.recycle();
         return scaled;
      }

      return source;
   }

   /**
    * Two-pass decode: the first call only fills outWidth and outHeight, the second decodes pixels.
    * inSampleSize is integer division, e.g. outWidth 1000 and maxWidth 300 give 3. With maxWidth 0
    * or less, or an image no wider than maxWidth, it decodes at full size. Exceptions return null;
    * OutOfMemoryError is not an Exception and reaches the caller.
    */
   private Bitmap decodeScaledFile(String path, int maxWidth) {
      try {
         BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
         decodeOptions.inJustDecodeBounds = true;
         BitmapFactory.decodeFile(path, decodeOptions);

         if (decodeOptions.outWidth > maxWidth && maxWidth > 0) {
            decodeOptions.inSampleSize = decodeOptions.outWidth / maxWidth;
         }

         decodeOptions.inJustDecodeBounds = false;
         decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
         return BitmapFactory.decodeFile(path, decodeOptions);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Decodes near the requested size with BitmapUtil, then crop-scales to exactly width by height
    * and recycles the intermediate; returns null when the first decode fails.
    */
   private Bitmap loadScaledPicThumbnail(String path, int width, int height) {
      Logger.debug("tag", "getPicThumbnail() filePath==" + path);
      Bitmap decoded = BitmapUtil.decodeBitmap(path, width, height, ScaleType.CROP);
      Bitmap scaled = null;
      if (decoded != null) {
         scaled = BitmapUtil.scaleBitmap(decoded, width, height, ScaleType.CROP);
         decoded.recycle();
      }

      return scaled;
   }

   private void reportError(final ErrorType errorType, final Throwable cause) {
      // No error is posted when the thread was interrupted or the target is no longer waiting for
      // this key, so a reused view gets no error meant for its old request.
      if (!this.isThreadInterrupted() && !this.isInvalid()) {
         postToHandler(new Runnable() {
            @Override
            public void run() {
               ThumbnailLoader.this.listener.onLoadError(options, target.getView(), new ImageLoadError(errorType, cause));
            }
         }, this.handler, this.executor);
      }

   }

   /**
    * With no handler the runnable runs on the executor instead of a looper thread; run also uses
    * this path to deliver LoadResult.
    */
   static void postToHandler(Runnable runnable, Handler handler, LoadExecutor executor) {
      if (handler == null) {
         executor.execute(runnable);
      } else {
         handler.post(runnable);
      }

   }

   /**
    * Local-only variant of loadBitmap: tries thumbPath, then filePath, and never touches the
    * network. It returns whatever bitmap it has, possibly null, after any error has been reported.
    */
   private Bitmap loadFromLocal() throws LoadAbortException {
      Bitmap bitmap = null;
      Throwable error;
      ErrorType errorType;
      try {
         File thumbFile;
         if (!TextUtils.isEmpty(this.options.thumbPath)
               && (thumbFile = new File(this.options.thumbPath)).exists() && thumbFile.length() > 0L) {
            // Checked before each decode so work stops as soon as the target is cancelled or
            // rebound.
            this.verifyState();
            if (this.options.width > 0 && this.options.height > 0) {
               // Decoding happens only when FileUtils.checkFile returns true for the path; the
               // result of the second call after decoding is not used.
               if (FileUtils.checkFile(this.options.thumbPath)) {
                  bitmap = this.loadScaledPicThumbnail(this.options.thumbPath, this.options.width, this.options.height);
                  FileUtils.checkFile(this.options.thumbPath);
               }
            } else if (FileUtils.checkFile(this.options.thumbPath)) {
               bitmap = this.decodeScaledFile(this.options.thumbPath, this.options.width);
               FileUtils.checkFile(this.options.thumbPath);
            }

            if (bitmap != null) {
               Logger.debug("tag", "get pic from thumbFolderPath");
            }
         }

         // The source file is tried only when the thumbnail file was missing, empty, or failed to
         // decode.
         if (bitmap == null && !TextUtils.isEmpty(this.options.filePath)) {
            File file = new File(this.options.filePath);
            if (file.exists() && file.length() > 0L) {
               this.verifyState();
               if (FileUtils.checkFile(this.options.filePath)) {
                  bitmap = this.loadBitmapByType(this.options.filePath);
                  FileUtils.checkFile(this.options.filePath);
               }

               if (bitmap != null) {
                  Logger.debug("tag", "get pic from fileFolderPath");
               }
            }
         }

         return bitmap;
      } catch (IllegalStateException e) {
         // IllegalStateException is reported as NETWORK_DENIED with no cause attached.
         this.reportError(ErrorType.NETWORK_DENIED, null);
         return bitmap;
      } catch (LoadAbortException e) {
         this.notifyCancelled();
         throw e;
      } catch (OutOfMemoryError e) {
         error = e;
         errorType = ErrorType.OUT_OF_MEMORY;
      } catch (Throwable e) {
         error = e;
         errorType = ErrorType.UNKNOWN;
      }

      this.reportError(errorType, error);
      return bitmap;
   }

   /**
    * Returns the picture stored in the media file's metadata, or null when there is none or
    * setDataSource fails. The retriever is released in finally on every path.
    */
   private static Bitmap extractEmbeddedArt(String path) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      Bitmap bitmap = null;
      try {
         retriever.setDataSource(path);
         byte[] picture = retriever.getEmbeddedPicture();
         if (picture != null && picture.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            retriever.release();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return bitmap;
   }

   /**
    * getFrameAtTime with no argument lets the retriever choose a frame; null is returned on
    * failure, and errors from release are ignored.
    */
   private static Bitmap extractVideoFrame(String path) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      Bitmap frame = null;
      try {
         retriever.setDataSource(path);
         frame = retriever.getFrameAtTime();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            retriever.release();
         } catch (Exception e) {
         }
      }

      return frame;
   }

   /**
    * Cancellation is checked before the key, so a cancelled target aborts without calling
    * executor.keyOf.
    */
   private void verifyState() throws LoadAbortException {
      this.throwIfCancelled();
      this.throwIfKeyChanged();
   }

   private void throwIfCancelled() throws LoadAbortException {
      if (this.isCancelled()) {
         throw new LoadAbortException();
      }
   }

   private boolean isCancelled() {
      return this.target.isCancelled();
   }

   private void throwIfKeyChanged() throws LoadAbortException {
      if (this.isKeyChanged()) {
         throw new LoadAbortException();
      }
   }

   /**
    * A null key from the executor counts as changed, because equals returns false; cacheKey itself
    * must be non-null.
    */
   private boolean isKeyChanged() {
      String currentKey = this.executor.keyOf(this.target);
      return !this.cacheKey.equals(currentKey);
   }

   /**
    * Returns true when run should stop. If the executor is paused, it re-checks the flag under the
    * executor's lock and waits once. Any wake-up continues to the validity check, and an interrupt
    * during the wait returns true straight away.
    */
   private boolean awaitUnlock() {
      AtomicBoolean pauseFlag = this.executor.pauseFlag();
      if (pauseFlag.get()) {
         synchronized (this.executor.getLock()) {
            if (pauseFlag.get()) {
               try {
                  this.executor.getLock().wait();
               } catch (InterruptedException e) {
                  return true;
               }
            }
         }
      }

      return this.isInvalid();
   }

   /**
    * Always false, so run never stops at this check.
    */
   private boolean shouldSkip() {
      return false;
   }

   /**
    * Full load chain: thumbnail file, then source file, then for sourceType other than 1 a fetch
    * into thumbPath followed by decoding that file. IllegalStateException maps to NETWORK_DENIED,
    * IOException to IO_ERROR, OutOfMemoryError to OUT_OF_MEMORY and anything else to UNKNOWN; each
    * is reported and the current bitmap is returned.
    */
   private Bitmap loadBitmap() throws LoadAbortException {
      Bitmap bitmap = null;
      Throwable error = null;
      ErrorType errorType;

      try {
         if (!TextUtils.isEmpty(this.options.thumbPath)) {
            File thumbFile = new File(this.options.thumbPath);
            if (thumbFile.exists() && thumbFile.length() > 0L) {
               this.verifyState();
               if (this.options.width > 0 && this.options.height > 0) {
                  bitmap = this.loadScaledPicThumbnail(this.options.thumbPath, this.options.width, this.options.height);
               } else {
                  bitmap = this.decodeScaledFile(this.options.thumbPath, this.options.width);
               }
            }
         }

         if (bitmap == null && !TextUtils.isEmpty(this.options.filePath)) {
            File file = new File(this.options.filePath);
            if (file.exists() && file.length() > 0L) {
               this.verifyState();
               bitmap = this.loadBitmapByType(this.options.filePath);
            }
         }

         if (bitmap == null && this.options.sourceType != 1) {
            // 2: download over HTTP, 3: request from the peer device
            if (this.options.sourceType == 2) {
               this.downloadToFile();
            } else if (this.options.sourceType == 3) {
               // With notReq set, a peer-sourced image is never requested and the load ends with
               // null and no error callback.
               if (this.options.notReq) {
                  Logger.e("tag", "opt.notReq==true");
                  return null;
               }

               Logger.debug("tag", "req pic from friends uri==" + this.options.uri);
               this.fetchViaSocket();
            }

            // Both fetch paths write to thumbPath, so the result is decoded from that same file
            // whichever source was used.
            File thumbFile = new File(this.options.thumbPath);
            if (thumbFile.exists() && thumbFile.length() > 0L) {
               this.verifyState();
               if (this.options.width > 0 && this.options.height > 0) {
                  bitmap = this.loadScaledPicThumbnail(this.options.thumbPath, this.options.width, this.options.height);
               } else {
                  bitmap = this.decodeScaledFile(this.options.thumbPath, this.options.width);
               }
            }

            // A bitmap with a zero width or height counts as a failure.
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
               return bitmap;
            }

            // After DECODING_ERROR is reported, the method still returns the bitmap, which here is
            // null or has a zero-sized side.
            this.reportError(ErrorType.DECODING_ERROR, null);
         }

         return bitmap;
      } catch (IllegalStateException e) {
         errorType = ErrorType.NETWORK_DENIED;
      } catch (LoadAbortException e) {
         this.notifyCancelled();
         throw e;
      } catch (IOException e) {
         error = e;
         errorType = ErrorType.IO_ERROR;
      } catch (OutOfMemoryError e) {
         error = e;
         errorType = ErrorType.OUT_OF_MEMORY;
      } catch (Throwable e) {
         error = e;
         errorType = ErrorType.UNKNOWN;
      }

      this.reportError(errorType, error);
      return bitmap;
   }

   /**
    * Streams the response body into thumbPath in 2048-byte chunks. createNewFile does nothing if
    * the file exists, and FileOutputStream then truncates it. On IOException the file is deleted
    * and the exception rethrown, so loadBitmap reports IO_ERROR.
    */
   private void downloadToFile() throws IOException {
      try {
         File file = new File(this.options.thumbPath);
         HttpURLConnection connection = (HttpURLConnection) new URL(this.options.uri).openConnection();
         InputStream input = connection.getInputStream();
         file.createNewFile();
         OutputStream output = new FileOutputStream(file);
         byte[] buffer = new byte[2048];
         int read = 0;
         while (read != -1) {
            read = input.read(buffer);
            if (read != -1) {
               output.write(buffer, 0, read);
            }
         }

         connection.disconnect();
         output.flush();
         output.close();
         input.close();
      } catch (IOException e) {
         e.printStackTrace();
         // A broken download leaves no partial file for a later load to decode.
         new File(this.options.thumbPath).delete();
         throw e;
      }
   }

   // Sends the request as JSON to the peer and stores its reply in the thumbnail file.
   private void fetchViaSocket() throws IOException {
      Socket socket = null;
      BufferedOutputStream output = null;
      InputStream input = null;
      FileOutputStream fileOutput = null;
      try {
         File file = new File(this.options.thumbPath);
         // Connects to options.host on port 2828. Once the 8000 ms read timeout is set, a peer
         // that stops sending makes read throw SocketTimeoutException, an IOException that
         // loadBitmap reports as IO_ERROR.
         socket = new Socket(this.options.host, 2828);
         output = new BufferedOutputStream(socket.getOutputStream());
         input = socket.getInputStream();
         socket.setSoTimeout(8000);

         ModelGetThumbnail request = new ModelGetThumbnail();
         request.type = this.options.fileType;
         request.url = this.options.uri;
         // The request is a Gson-serialized ModelGetThumbnail holding fileType and uri, sent as
         // UTF-8 with no length prefix. The reply has no framing either and is read until the peer
         // closes the stream.
         byte[] bytes = (new Gson()).toJson(request).getBytes("utf-8");
         output.write(bytes, 0, bytes.length);
         output.flush();
         // The target file is opened only after the request is sent, so a failed connect or write
         // leaves any existing file at thumbPath untouched.
         fileOutput = new FileOutputStream(file);

         byte[] buffer = new byte[2048];
         while (true) {
            int read = input.read(buffer);
            if (read == -1) {
               break;
            }
            fileOutput.write(buffer, 0, read);
         }

         // An empty reply deletes the file, so the exists and length checks in loadBitmap skip
         // decoding and DECODING_ERROR is reported.
         if (FileUtils.getFileSize(file) == 0L && file.exists()) {
            file.delete();
         }
      } finally {
         // Each stream and the socket are closed in their own try, so a failing close doesn't stop
         // the others; an exception from the body still propagates after cleanup.
         if (input != null) {
            try {
               input.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         if (output != null) {
            try {
               output.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         if (fileOutput != null) {
            try {
               fileOutput.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         if (socket != null) {
            try {
               socket.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
   }

   private void notifyCancelled() {
      // Skipped when the thread was interrupted, and the check clears the interrupt flag.
      if (this.isThreadInterrupted()) {
         return;
      }
      postToHandler(new Runnable() {
         @Override
         public void run() {
            ThumbnailLoader.this.listener.onLoadCancelled(ThumbnailLoader.this.options, ThumbnailLoader.this.target.getView());
         }
      }, this.handler, this.executor);
   }

   private boolean isInvalid() {
      return this.isCancelled() || this.isKeyChanged();
   }

   private void throwIfInterrupted() throws LoadAbortException {
      if (this.isThreadInterrupted()) {
         throw new LoadAbortException();
      }
   }

   /**
    * Thread.interrupted() clears the interrupt flag, so each check consumes it. After
    * throwIfInterrupted() throws in run(), the following notifyCancelled() sees false and still
    * posts.
    */
   private boolean isThreadInterrupted() {
      return Thread.interrupted();
   }

   /**
    * Returns "" rather than null when thumbPath is null or empty.
    */
   public String getCachePath() {
      if (!TextUtils.isEmpty(this.options.thumbPath)) {
         return this.options.thumbPath;
      } else {
         return "";
      }
   }

   @Override
   public void run() {
      // A paused wait that was interrupted, or a target that is cancelled or rebound, ends the run
      // silently with no callback.
      if (this.awaitUnlock()) return;
      if (this.shouldSkip()) return;

      // The ImageTask's lock is held across the cache lookup, the load and the put, so two loaders
      // sharing one task can't both decode: the second finds the first one's bitmap in the cache.
      ReentrantLock lock = this.task.lock;
      lock.lock();
      Bitmap bitmap;
      try {
         this.verifyState();
         bitmap = ImageCacheManager.getInstance().get(this.cacheKey);
         // A recycled bitmap in the cache is treated as a miss and reloaded.
         if (bitmap == null || bitmap.isRecycled()) {
            if (this.options.localOnly) {
               bitmap = this.loadFromLocal();
            } else {
               bitmap = this.loadBitmap();
            }

            // A null result ends the run with no success callback; any error was already posted by
            // the load method, and finally still releases the lock.
            if (bitmap == null) return;

            this.verifyState();
            this.throwIfInterrupted();

            if (bitmap != null) {
               ImageCacheManager.getInstance().put(bitmap, this.cacheKey);
            }
         }

         // A cache hit goes through the same cancel, key and interrupt checks before delivery.
         this.verifyState();
         this.throwIfInterrupted();
      } catch (LoadAbortException e) {
         this.notifyCancelled();
         return;
      } finally {
         lock.unlock();
      }
      // Posted only after the lock is released; every abort path has already returned, so bitmap
      // holds the cached or freshly loaded image.
      ThumbnailLoader.postToHandler(new LoadResult(bitmap, this.task, this.executor), this.handler, this.executor);
   }
}
