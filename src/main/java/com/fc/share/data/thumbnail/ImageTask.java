/*
 * Immutable bundle for one queued load, built by ImageLoader.load and carried by ThumbnailLoader
 * and LoadResult. The lock comes from LoadExecutor.lockFor, so every task for the same cache key
 * shares one lock instance.
 */
package com.fc.share.data.thumbnail;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One load: its cache key, target, listener and request, and the lock shared by loads of the key.
 */
public class ImageTask {
   public final String key;
   public final LoadTarget target;
   public final ImageLoadListener listener;
   public final ImageRequest request;
   public final ReentrantLock lock;

   public ImageTask(String key, LoadTarget target, ImageLoadListener listener, ImageRequest request, ReentrantLock lock) {
      this.key = key;
      this.target = target;
      this.listener = listener;
      this.request = request;
      this.lock = lock;
   }
}
