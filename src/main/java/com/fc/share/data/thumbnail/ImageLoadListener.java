/*
 * Lifecycle callbacks for one thumbnail load. Every method has an empty default body, so the
 * loader can call all of them on any listener.
 */
package com.fc.share.data.thumbnail;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Callbacks of one load: onLoadStarted, onLoadComplete, onLoadError and onLoadCancelled. A caller
 * overrides the events it needs.
 */
public abstract class ImageLoadListener {

   public void onLoadStarted(ImageRequest request, View view) {
   }

   /**
    * Gets the cached bitmap directly when the memory cache hits; otherwise it gets the loaded one
    * through LoadResult.
    */
   public void onLoadComplete(ImageRequest request, View view, Bitmap bitmap) {
   }

   public void onLoadError(ImageRequest request, View view, ImageLoadError error) {
   }

   /** Called by the loader when a load is dropped on the way: a cancel. */
   public void onLoadCancelled(ImageRequest request, View view) {
   }
}
