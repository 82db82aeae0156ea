/*
 * Binds a list of FileInfo entries into ListView rows for the transfer record screen, with no
 * selection: every row's check area is hidden. setFiles swaps in the list and refreshes the view.
 * getView reuses rows through a ViewHolder, sets a placeholder icon by file type and starts a
 * thumbnail request through ImageLoader. It also wires a click that either asks FileDataActivity
 * to open a folder or hands the file to a FileUtils opener. The thumbnail callback replaces the
 * placeholder only when a bitmap arrives.
 */
package com.fc.share.ui.activity.transferrecord;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feiniaokc.fc.R;
import com.fc.share.data.thumbnail.ImageLoadError;
import com.fc.share.data.thumbnail.ImageLoadListener;
import com.fc.share.data.thumbnail.ImageLoader;
import com.fc.share.data.thumbnail.ImageRequest;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.ui.bean.FileInfo;
import com.fc.share.util.FileUtils;

import java.util.List;

public class FileDataAdapter extends BaseAdapter {
    /**
     * Serves as the Context for inflating rows and for every FileUtils open or install call, and
     * receives openFolder when a folder row is tapped.
     */
    private FileDataActivity activity;
    /**
     * Null until setFiles runs; getCount treats null as an empty list, so the ListView asks for no
     * row before data arrives.
     */
    private List<FileInfo> files;
    public FileDataAdapter(FileDataActivity activity) {
        this.activity = activity;
    }
    /**
     * Sets the placeholder look for a typed file: scale type, icon and background shape. This is
     * what stays visible if loadThumbnail never delivers a bitmap.
     */
    public void setImageStyle(ImageView view, ImageView.ScaleType scaleType, int bg, int src) {
        view.setScaleType(scaleType);
        view.setImageResource(src);
        view.setBackgroundResource(bg);
    }
    /**
     * Builds one ImageRequest whose width and height are both r, using path as both uri and file
     * path, and lets the shared ImageLoader fill imageView asynchronously; app icons are requested
     * with r = 0.
     */
    public void loadThumbnail(final ImageView imageView, String path, int type, int r) {
        ImageRequest imageRequest = new ImageRequest();
        imageRequest.loadType = 1;
        imageRequest.fileType = type;
        imageRequest.uri = path;
        imageRequest.filePath = path;
        imageRequest.width = r;
        imageRequest.height = r;
        ImageLoader.getInstance().load(imageRequest, imageView, new ImageLoadListener() {
            @Override
            public void onLoadStarted(ImageRequest request, View view) {
            }

            @Override
            public void onLoadComplete(ImageRequest request, View view, Bitmap bitmap) {
                // A null bitmap is ignored, so the placeholder from setImageStyle remains; on
                // success the background shape is cleared and the image is cropped to fill the
                // view.
                if (bitmap != null) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmap);
                    imageView.setBackgroundResource(0);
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

    public void setFiles(List<FileInfo> data) {
        files = data;
        notifyDataSetChanged();
    }

    public int getCount() {
        return files != null ? files.size() : 0;
    }

    public Object getItem(int i) {
        return files.get(i);
    }

    public long getItemId(int i) {
        return (long) i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Only a null convertView is inflated; its child views are looked up once and kept in a
        // ViewHolder stored as the row's tag, and a reused view gets its holder back through
        // getTag.
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(activity, R.layout.view_page_file_list_item, null);
            holder.contentLayout = (RelativeLayout) view.findViewById(R.id.rl);
            holder.checkLayout = (RelativeLayout) view.findViewById(R.id.checkRL);
            holder.iconView = (ImageView) view.findViewById(R.id.icon);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.sizeView = (TextView) view.findViewById(R.id.size);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Set on every bind so that the check area of the shared row layout never shows in this
        // list.
        holder.checkLayout.setVisibility(View.INVISIBLE);
        final FileInfo info = files.get(i);

        holder.nameView.setText(info.name);
        holder.position = i;
        holder.iconView.setTag(null);
        if (info.isDirectory) {
            // Each branch resets scale type, image and background because a recycled row may still
            // carry an earlier row's cropped thumbnail. For the same reason the size text is
            // hidden here and made visible again for files.
            holder.sizeView.setVisibility(View.GONE);
            holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.iconView.setImageResource(com.sdk.lib.res.R.id.tt_appdownloader_download_size);
            holder.iconView.setBackgroundResource(0);
        } else {
            // 类型：5 图片，3 应用，6 视频，4 音频
            if (info.type == 5) {
                this.setImageStyle(holder.iconView, ImageView.ScaleType.CENTER, R.drawable.bg_shape_file_picture, com.sdk.lib.res.R.id.text);
                // The third argument is the file type code given to ImageLoader, separate from
                // info.type; the thumbnail is requested at 100 by 100.
                this.loadThumbnail(holder.iconView, info.path, 3, 100);
            } else if (info.type == 3) {
                this.setImageStyle(holder.iconView, ImageView.ScaleType.CENTER, R.drawable.bg_shape_file_app, com.sdk.lib.res.R.id.right);
                this.loadThumbnail(holder.iconView, info.path, 2, 0);
            } else if (info.type == 6) {
                this.setImageStyle(holder.iconView, ImageView.ScaleType.CENTER, com.sdk.lib.res.R.id.confirm_tv, com.sdk.lib.res.R.id.time);
                this.loadThumbnail(holder.iconView, info.path, 5, 100);
            } else if (info.type == 4) {
                this.setImageStyle(holder.iconView, ImageView.ScaleType.CENTER, com.sdk.lib.res.R.id.chronometer,
                        com.sdk.lib.res.R.id.tag_unhandled_key_event_manager);
                this.loadThumbnail(holder.iconView, info.path, 4, 100);
            } else {
                // Any other type gets a static icon chosen from its type and file name, with no
                // thumbnail request.
                holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.iconView.setBackgroundResource(0);
                holder.iconView.setImageResource(FileTypeResolver.getFileIcon(info.type, info.name));
            }
            holder.sizeView.setVisibility(View.VISIBLE);
            String size = FileUtils.formatFileSize(info.size);
            holder.sizeView.setText(size);
        }
        holder.contentLayout.setTag(holder);
        // A new listener is set on each bind and captures this row's info, so a recycled row never
        // opens the file it showed before.
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (info.isDirectory) {
                    activity.openFolder(info);
                } else {
                    if (info.type == 3) {
                        // 已安装的版本不低于安装包时直接打开，否则安装
                        String packageName = FileUtils.getApkPackageName(activity, info.path);
                        if (!TextUtils.isEmpty(packageName)) {
                            int installedVersion = FileUtils.getInstalledVersionCode(activity, packageName);
                            // Example: an APK with version code 10 while 12 is installed launches
                            // the installed app, while version 13 in the APK falls through to
                            // installApk; an empty package name also goes to install.
                            if (FileUtils.getApkVersionCode(activity, info.path) <= installedVersion) {
                                FileUtils.launchApp(activity, packageName);
                                return;
                            }
                        }
                        FileUtils.installApk(activity, info.path);
                    } else if (info.type == 4) {
                        FileUtils.openAudio(activity, info.path);
                    } else if (info.type == 6) {
                        FileUtils.openVideo(activity, info.path);
                    } else if (info.type == 5) {
                        FileUtils.openImage(activity, info.path);
                    } else {
                        FileUtils.openFile(activity, info.name, info.path);
                    }
                }
            }
        });
        return view;
    }

    class ViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public RelativeLayout contentLayout;
        public int position;
        public RelativeLayout checkLayout;
        public TextView sizeView;
    }
}
