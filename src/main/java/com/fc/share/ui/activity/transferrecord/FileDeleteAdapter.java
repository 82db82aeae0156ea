/*
 * Backs the list inside ViewFileDelete with the same file rows as the transfer list, plus an edit
 * mode read from RecvFileActivity.editMode on each bind. Outside edit mode, a tap opens a folder
 * through ViewFileDelete.openItem or opens the file with FileUtils. In edit mode, a tap toggles
 * FileInfo.checked and reports +1 or -1 to activity.updateSelectedCount. The rows come from the
 * very list object passed to setFiles, so checked flags set by ViewFileDelete show here after
 * notifyDataSetChanged, and clear empties that shared list.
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

import com.sdk.lib.res.R;
import com.fc.share.data.thumbnail.ImageLoadError;
import com.fc.share.data.thumbnail.ImageLoadListener;
import com.fc.share.data.thumbnail.ImageLoader;
import com.fc.share.data.thumbnail.ImageRequest;
import com.fc.share.ui.activity.RecvFileActivity;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.ui.bean.FileInfo;
import com.fc.share.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class FileDeleteAdapter extends BaseAdapter {
    /**
     * Supplies the Context for inflation and FileUtils calls; its editMode field decides on each
     * bind whether rows are checkable.
     */
    private RecvFileActivity activity;
    /**
     * Receives openItem when a folder row is tapped outside edit mode.
     */
    private ViewFileDelete fileDelete;
    private List<FileInfo> files;
    public FileDeleteAdapter(RecvFileActivity activity, ViewFileDelete fileDeleteView) {
        this.activity = activity;
        fileDelete = fileDeleteView;
        // Starts as an empty list rather than null, so clear works before the first setFiles.
        files = new ArrayList();
    }
    /**
     * view is the row's content layout, whose tag getView sets to the holder in edit mode. The
     * holder's position is the row index at its last bind, so the toggle hits the FileInfo on
     * screen. The flag and icon change in place without rebinding the list, and the selected count
     * moves by exactly one per tap.
     */
    private void onItemChecked(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        FileInfo fileInfo = files.get(holder.position);

        if (fileInfo.checked) {
            fileInfo.checked = false;
            holder.checkIcon.setImageResource(R.id.tt_splash_close_btn);
            activity.updateSelectedCount(-1);
        } else {
            fileInfo.checked = true;
            holder.checkIcon.setImageResource(R.id.tt_splash_icon_close);
            activity.updateSelectedCount(1);
        }
    }
    /**
     * Empties the list rather than replacing it. After setFiles this is the same object
     * ViewFileDelete holds as fileList, so that list is empty too until the next load replaces it.
     */
    public void clear() {
        if (files != null) {
            files.clear();
            notifyDataSetChanged();
        }
    }
    public void setImageStyle(ImageView view, ImageView.ScaleType scaleType, int bg, int src) {
        view.setScaleType(scaleType);
        view.setImageResource(src);
        view.setBackgroundResource(bg);
    }
    /**
     * Requests a square thumbnail of side r for the file path from the shared ImageLoader; only a
     * non-null bitmap replaces the placeholder, clearing the background and switching to
     * CENTER_CROP.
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
    /**
     * Keeps a reference to data, not a copy, which is what ties these rows to ViewFileDelete's
     * fileList.
     */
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
        // Only a null convertView is inflated; child views are looked up once and kept in a
        // ViewHolder stored as the row's tag.
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(activity, com.feiniaokc.fc.R.layout.view_page_file_list_item, null);
            holder.contentLayout = (RelativeLayout) view.findViewById(com.feiniaokc.fc.R.id.rl);
            holder.checkLayout = (RelativeLayout) view.findViewById(com.feiniaokc.fc.R.id.checkRL);
            holder.iconView = (ImageView) view.findViewById(com.feiniaokc.fc.R.id.icon);
            holder.iconCover = (ImageView) view.findViewById(com.feiniaokc.fc.R.id.iconCover);
            holder.checkIcon = (ImageView) view.findViewById(com.feiniaokc.fc.R.id.check);
            holder.nameView = (TextView) view.findViewById(com.feiniaokc.fc.R.id.name);
            holder.sizeView = (TextView) view.findViewById(com.feiniaokc.fc.R.id.size);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final FileInfo info = files.get(i);
        holder.nameView.setText(info.name);
        holder.position = i;
        // Hidden on each bind and shown again only for video and audio rows, since a recycled row
        // may come from one of those.
        holder.iconCover.setVisibility(View.GONE);
        if (info.isDirectory) {
            // Directory rows hide the size and reset scale and background, undoing what a recycled
            // file row left there.
            holder.sizeView.setVisibility(View.GONE);
            holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.iconView.setImageResource(R.id.tt_appdownloader_download_size);

            holder.iconView.setBackgroundResource(0);
        } else {
            // 类型：5 图片，3 应用，6 视频，4 音频
            if (info.type == 5) {
                this.setImageStyle(holder.iconView, ImageView.ScaleType.CENTER, com.feiniaokc.fc.R.drawable.bg_shape_file_picture, R.id.text);
                this.loadThumbnail(holder.iconView, info.path, 3, 100);
            } else if (info.type == 3) {
                this.setImageStyle(holder.iconView, ImageView.ScaleType.CENTER, com.feiniaokc.fc.R.drawable.bg_shape_file_app, R.id.right);
                // App icons are requested with size 0, unlike the 100 used for the other
                // thumbnails.
                this.loadThumbnail(holder.iconView, info.path, 2, 0);
            } else if (info.type == 6) {
                holder.iconCover.setVisibility(View.VISIBLE);
                this.setImageStyle(holder.iconView, ImageView.ScaleType.CENTER, R.id.confirm_tv, R.id.time);
                this.loadThumbnail(holder.iconView, info.path, 5, 100);
            } else if (info.type == 4) {
                holder.iconCover.setVisibility(View.VISIBLE);
                this.setImageStyle(holder.iconView, ImageView.ScaleType.CENTER, R.id.chronometer, R.id.tag_unhandled_key_event_manager);
                this.loadThumbnail(holder.iconView, info.path, 4, 100);
            } else {
                holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.iconView.setBackgroundResource(0);
                holder.iconView.setImageResource(FileTypeResolver.getFileIcon(info.type, info.name));
            }
            holder.sizeView.setVisibility(View.VISIBLE);
            String size = FileUtils.formatFileSize(info.size);
            holder.sizeView.setText(size);
        }
        // Read on every bind, so a mode change takes effect on the next notifyDataSetChanged. Both
        // branches replace the click listener, so a recycled row never keeps the other mode's
        // behaviour.
        if (activity.editMode) {
            holder.checkLayout.setVisibility(View.VISIBLE);
            if (info.checked) {
                holder.checkIcon.setImageResource(R.id.tt_splash_express_container);
            } else {
                holder.checkIcon.setImageResource(R.id.tt_splash_close_btn);
            }
            // onItemChecked finds the holder through this tag, and only the edit mode listener
            // reads it.
            holder.contentLayout.setTag(holder);
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onItemChecked(view);
                }
            });
        } else {
            holder.checkLayout.setVisibility(View.INVISIBLE);
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (info.isDirectory) {
                        fileDelete.openItem(info);
                    } else {
                        if (info.type == 3) {
                            // 已安装的版本不低于安装包时直接打开，否则安装
                            String packageName = FileUtils.getApkPackageName(activity, info.path);
                            if (!TextUtils.isEmpty(packageName)) {
                                int installedVersion = FileUtils.getInstalledVersionCode(activity, packageName);
                                // Launches the installed app when the APK's version code is not
                                // higher than the installed one, e.g. APK 10 against installed 12;
                                // APK 13, or an empty package name, leads to installApk.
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
        }
        return view;
    }
    class ViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public RelativeLayout contentLayout;
        public int position;
        public RelativeLayout checkLayout;
        public ImageView checkIcon;
        public TextView sizeView;
        public ImageView iconCover;
    }
}
