/*
 * Lets a view serve as a hash map key without keeping it alive. hashCode is fixed at construction
 * from the identity hash, so it stays stable after the view is collected. equals returns false
 * once the held view is gone, even against itself.
 */
package com.fc.share.data.thumbnail;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The view a load is for, held weakly. Two targets are equal when they hold the same view.
 */
public class LoadTarget {
   private final WeakReference<View> viewRef;
   private final int viewHash;

   public LoadTarget(View view) {
      viewRef = new WeakReference<View>(view);
      viewHash = System.identityHashCode(view);
   }

   public View getView() {
      return viewRef.get();
   }

   /** True once the view is gone. */
   public boolean isCancelled() {
      return viewRef.get() == null;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof LoadTarget)) {
         return false;
      }
      View view = viewRef.get();
      return view != null && view == ((LoadTarget) o).viewRef.get();
   }

   @Override
   public int hashCode() {
      return viewHash;
   }
}
