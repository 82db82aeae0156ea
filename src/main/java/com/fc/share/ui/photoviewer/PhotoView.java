/*
 * Sets the matrix scale type at construction, so the image matrix a PhotoViewAttacher sets decides
 * how the picture is drawn.
 */
package com.fc.share.ui.photoviewer;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView drawn through a matrix, so that a PhotoViewAttacher can fit, zoom and pan it.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }
}
