package com.fc.share.data.thumbnail;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Callbacks of one load. The pipeline calls onLoadStarted, onLoadComplete, onLoadError and
 * onLoadCancelled; each of them hands on to the other names callers override, so a caller
 * overrides whichever name of an event it likes.
 */
public abstract class ImageLoadListener {

   public void onLoadStarted(ImageRequest request, View view) {
      onLoadStart(request, view);
      onLoadingStarted(request, view);
   }

   public void onLoadStart(ImageRequest request, View view) {
   }

   public void onLoadingStarted(ImageRequest request, View view) {
   }

   public void onLoadComplete(ImageRequest request, View view, Bitmap bitmap) {
      onLoadSuccess(request, view, bitmap);
      onLoadingComplete(request, view, bitmap);
   }

   public void onLoadSuccess(ImageRequest request, View view, Bitmap bitmap) {
   }

   public void onLoadingComplete(ImageRequest request, View view, Bitmap bitmap) {
   }

   public void onLoadError(ImageRequest request, View view, ImageLoadError error) {
      onLoadFailed(request, view, error);
      onLoadingFailed(request, view, error);
   }

   public void onLoadFailed(ImageRequest request, View view, ImageLoadError error) {
   }

   public void onLoadingFailed(ImageRequest request, View view, ImageLoadError error) {
   }

   /** Called by the loader when a load is dropped on the way: a cancel. */
   public void onLoadFailed(ImageRequest request, View view) {
      onLoadCancelled(request, view);
   }

   public void onLoadCancelled(ImageRequest request, View view) {
      onLoadCancel(request, view);
      onLoadingCancelled(request, view);
   }

   public void onLoadCancel(ImageRequest request, View view) {
   }

   public void onLoadingCancelled(ImageRequest request, View view) {
   }
}
