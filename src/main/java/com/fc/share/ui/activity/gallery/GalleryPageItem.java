/*
 * Forms one gallery page: once loadImage is called, it places a zoomable PhotoView in its
 * container and asks the shared ImageLoader for the image named at construction. In "box" mode
 * that name is turned into a file in the box picture folder with caching on; otherwise the name
 * itself serves as url and path. A tap on the image calls GalleryActivity.toggleBars to show or
 * hide the title bar and thumbnail strip.
 */
package com.fc.share.ui.activity.gallery;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.fc.share.data.thumbnail.ImageLoadError;
import com.fc.share.data.thumbnail.ImageLoadListener;
import com.fc.share.data.thumbnail.ImageLoader;
import com.fc.share.data.thumbnail.ImageRequest;
import com.fc.share.data.AppConfig;
import com.fc.share.ui.activity.box.BoxFiles;
import com.fc.share.ui.photoviewer.PhotoView;
import com.fc.share.ui.photoviewer.PhotoViewAttacher;
import com.fc.share.util.Logger;
import com.feiniaokc.fc.R;

public class GalleryPageItem extends RelativeLayout {

    private PhotoView photoView;
    private PhotoViewAttacher attacher;
    private RelativeLayout container;

    /**
     * In "box" mode this is a bare name; in other modes it is the full path or url of the image.
     */
    private String imageName;
    private GalleryActivity activity;

    private String from;

    public GalleryPageItem(GalleryActivity activity, String imageName, String from) {
        super(activity);
        this.imageName = imageName;
        this.from = from;
        this.activity = activity;

        View.inflate(activity, R.layout.view_gallery_pic_item, this);
        initViews();
    }

    private void initViews() {
        container = (RelativeLayout) findViewById(R.id.root);
    }

    public void loadImage() {
        Logger.debug("tag", "time1==" + System.currentTimeMillis());
        // The PhotoView and its attacher are built once per item and reused by later calls.
        // removeAllViews first clears whatever the inflated layout placed in the container.
        if (null == photoView) {
            container.removeAllViews();
            photoView = new PhotoView(getContext());
            container.addView(photoView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            attacher = new PhotoViewAttacher(photoView);
        }
        // Set again on each call, replacing the previous tap listener.
        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                Logger.debug("tag", "attacher onViewTap");
                activity.toggleBars();
            }
        });

        ImageRequest imageRequest = new ImageRequest();
        imageRequest.type = 1;
        imageRequest.mode = 3;

        if(!TextUtils.isEmpty(from) && from.equals("box")) {
            // Box images are read from BoxFiles.getPicDir() plus the name with ".fnkc" appended, e.g.
            // name "a" gives "<dir>/a.fnkc". The same string serves as url and path, and caching
            // is on.
            imageRequest.url = BoxFiles.getPicDir() + "/" + imageName + ".fnkc";
            imageRequest.useCache = true;
            imageRequest.path = imageRequest.url;
        }
        else {
            imageRequest.url = imageName;
            imageRequest.path = imageName;
        }
        imageRequest.placeholder = AppConfig.placeholder;
        Logger.debug("tag", "time2==" + System.currentTimeMillis());
        ImageLoader.getInstance().load(imageRequest, photoView, new ImageLoadListener() {
            @Override
            public void onLoadStarted(ImageRequest request, View view) {

            }

            @Override
            public void onLoadComplete(ImageRequest request, View view, Bitmap result) {
                Logger.debug("tag", "time3==" + System.currentTimeMillis());
                // The bitmap is applied only when it and both views exist; update then lets the
                // attacher rescale for the new image size. Errors and cancellations are ignored,
                // leaving the view as the loader left it.
                if (result != null && photoView != null && attacher != null) {
                    photoView.setImageBitmap(result);
                    attacher.update();
                }
            }

            @Override
            public void onLoadError(ImageRequest request, View view, ImageLoadError error) {
            }

            @Override
            public void onLoadCancelled(ImageRequest request, View view) {

            }
        });
    }
}
