/*
 * An immutable pair of a failure kind and its cause; nothing here requires cause to be non-null.
 */
package com.fc.share.data.thumbnail;

/**
 * Why a thumbnail load failed, handed to ImageLoadListener.onLoadError.
 */
public class ImageLoadError {
   public enum ErrorType {IO_ERROR, DECODING_ERROR, NETWORK_DENIED, OUT_OF_MEMORY, UNKNOWN}

   public final ErrorType type;
   public final Throwable cause;

   public ImageLoadError(ErrorType type, Throwable cause) {
      this.type = type;
      this.cause = cause;
   }
}
