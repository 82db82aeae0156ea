/*
 * Compares the task's key with the key the executor currently holds for the view. If a newer load
 * or a cache hit on the same view replaced or removed that entry, the bitmap is reported through
 * onLoadCancelled. On success the entry is removed before onLoadComplete, so it cannot match
 * again.
 */
package com.fc.share.data.thumbnail;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Delivers a loaded bitmap on the handler's thread: to the target if it still wants this key,
 * otherwise as a cancel.
 */
public class LoadResult implements Runnable {
   private final Bitmap bitmap;
   private final ImageTask task;
   private final LoadExecutor executor;

   public LoadResult(Bitmap bitmap, ImageTask task, LoadExecutor executor) {
      this.bitmap = bitmap;
      this.task = task;
      this.executor = executor;
   }

   @Override
   public void run() {
      View view = task.target.getView();
      if (!task.target.isCancelled() && task.key.equals(executor.keyOf(task.target))) {
         executor.removeKey(task.target);
         task.listener.onLoadComplete(task.request, view, bitmap);
      } else {
         task.listener.onLoadCancelled(task.request, view);
      }
   }
}
