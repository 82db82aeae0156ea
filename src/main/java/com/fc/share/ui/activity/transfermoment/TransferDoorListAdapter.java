/*
 * Adapts the transfer screen's grouped list, where each group is a ListItem and each child is one
 * display row, to typed row views. List items of type 2 or 3 hold a ModelTask whose categories
 * (task.data.data) are flattened into rows: a title row per category when there is more than one,
 * then content rows. getChildType, findCategoryType, isLastItemPosition and the padding helpers
 * all repeat the same row arithmetic, so they must stay in step with each other and with
 * ModelTask.getUIChildrenCount. Content rows are handed to six renderer objects. The button and
 * gallery helpers are public, and each renderer gets this adapter when it is built.
 */
package com.fc.share.ui.activity.transfermoment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.ui.activity.gallery.GalleryActivity;
import com.fc.share.ui.item.ListItem;
import com.fc.share.ui.item.TextItem;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.ToastUtil;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表
 */
public class TransferDoorListAdapter extends BaseGroupAdapter {
    private TransferDoorActivity activity;
    /**
     * The same list instance is handed to the base class through setItems, so addItem only needs
     * to append and re-register it. Its index is the group position.
     */
    private List<ListItem> items;
    /**
     * Child types map to renderers as follows: 2 goes to sentPhotosRenderer, 3 to
     * sentFileRenderer, 4 to receivedPhotosRenderer, 5 to receivedFileRenderer, 6 to
     * sentContactsRenderer and 7 to receivedContactsRenderer.
     */
    private DocumentItemRenderer sentPhotosRenderer;
    private MusicItemRenderer receivedPhotosRenderer;
    private PhotoItemRenderer sentFileRenderer;
    private VideoItemRenderer receivedFileRenderer;
    private SendFileAdapter sentContactsRenderer;
    private TransferMomentAdapter receivedContactsRenderer;

    /**
     * Builds one renderer per content row type, giving each this adapter and the activity, and
     * starts with an empty group list.
     */
    public TransferDoorListAdapter(TransferDoorActivity activity) {
        super(activity);
        this.activity = activity;
        sentPhotosRenderer = new DocumentItemRenderer(this, activity);
        receivedPhotosRenderer = new MusicItemRenderer(this, activity);
        sentFileRenderer = new PhotoItemRenderer(this, activity);
        receivedFileRenderer = new VideoItemRenderer(this, activity);
        sentContactsRenderer = new SendFileAdapter(this, activity);
        receivedContactsRenderer = new TransferMomentAdapter(this, activity);
        items = new ArrayList<ListItem>();
        setItems(items);
    }

    // 根据分类和任务类型确定子项视图类型
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Returns 0 for message groups, 1 for category title rows, and 2 to 7 for content rows.
        // The content type comes from the category type (3, 6 or other), shifted to a second set
        // of renderers when task.type is 9.
        int res = 0;
        ListItem listItem = items.get(groupPosition);
        // A list item of type 4 has exactly one child (see getChildrenCount), which is a plain
        // text message.
        if (listItem.type == 4) {
            return 0;
        }
        if (listItem.type == 2 || listItem.type == 3) {//文件传输
            ModelTask task = (ModelTask) listItem.data;
            if (task.data.data != null) {

                int size = task.data.data.size();
                // With several categories, each one takes a title row followed by its content
                // rows. For example, with 9 items of type 3 followed by 2 items of type 1, row 0
                // is a title, rows 1 to 3 hold the nine items four per row, row 4 is a title and
                // rows 5 and 6 hold the two items.
                if (size > 1) {
                    int position = 0;

                    for (int i = 0; i < size; i++) {
                        ModelCategoryList cl = task.data.data.get(i);
                        if (childPosition == position) {
                            return 1;
                        }
                        position++;

                        // 图片每行 4 张
                        position += cl.type == 3 ? (cl.dataList.size() % 4 == 0 ?
                                cl.dataList.size() / 4 : cl.dataList.size() /
                                4 + 1) : (cl.type == 6 ? 1 : cl.dataList.size());
                        // position now points just past this category's rows, so any smaller
                        // childPosition that was not the title is one of its content rows.
                        if (childPosition < position) {
                            if (cl.type == 3)
                                return task.type == 9 ? 4 : 2;
                            else if (cl.type == 6)
                                return task.type == 9 ? 7 : 6;
                            else
                                return task.type == 9 ? 5 : 3;
                        }
                    }
                } else {
                    // A single category gets no title row, so every child of the group uses that
                    // category's content type.
                    ModelCategoryList cl = task.data.data.get(0);
                    if (cl.type == 3)
                        return task.type == 9 ? 4 : 2;
                    else if (cl.type == 6)
                        return task.type == 9 ? 7 : 6;
                    else
                        return task.type == 9 ? 5 : 3;
                }
            }
        }
        // Reached when the task has no category data, or childPosition lies past the last computed
        // row. Type 0 then makes getChildView draw a message row.
        return res;
    }

    @Override
    public int getChildTypeCount() {
        // Must cover every value getChildType can return (0 to 7), so that recycled views are only
        // offered for rows of the same type.
        return 8;
    }


    // 根据类型创建不同的 Item 显示
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        // The view holder pattern below relies on this type being stable: a convertView passed in
        // for this type already carries the matching holder class in its tag.
        int type = getChildType(groupPosition, childPosition);

        if (type == 0) {
            MessageHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(activity.getApplicationContext(), R.layout.view_sendmsg, null);
                holder = new MessageHolder();
                holder.messageView = (TextView) convertView.findViewById(R.id.msg);
                convertView.setTag(holder);
            } else {
                holder = (MessageHolder) convertView.getTag();
            }

            // Message groups keep a TextItem in data, unlike file groups, which keep a ModelTask.
            TextItem item = (TextItem) items.get(groupPosition).data;
            holder.messageView.setText(item.text);

        } else if (type == 1) {
            TitleHolder holder = null;
            if (convertView == null) {
                holder = new TitleHolder();
                convertView = View.inflate(activity, R.layout.view_sendfile_item_title, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.type);
                holder.dividerView = (ImageView) convertView.findViewById(R.id.divider);
                holder.containerLayout = (LinearLayout) convertView.findViewById(R.integer.cancel_button_image_alpha);
                convertView.setTag(holder);
            } else {
                holder = (TitleHolder) convertView.getTag();
            }
            // Counts a title row for every category. For the two-category example, child 4 gives
            // target 4 and then 7, so the result is 1.
            int cateType = findCategoryType(groupPosition, childPosition);

            // A result of 0, meaning no category matched, leaves the recycled title text
            // unchanged.
            if (cateType > 0) {
                holder.titleView.setText(getTitleStringRes(cateType));
            }

            // Only the group's first row gets the top background. The divider shows there only
            // when the first category is type 3.
            if (childPosition == 0) {
                holder.containerLayout.setBackgroundResource(R.id.tt_native_video_img_cover);
                if (cateType == 3) {
                    holder.dividerView.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.dividerView.setVisibility(View.INVISIBLE);
                holder.containerLayout.setBackgroundResource(R.id.tt_native_video_frame);
                holder.containerLayout.setPadding(0, 0, 0, 0);
            }
        } else if (type == 2) {
            // Each renderer receives the group's task plus the positions and recycled view, and
            // returns the row view it built or reused.
            convertView = sentPhotosRenderer.getView((ModelTask) items.get(groupPosition).data, groupPosition,
                    childPosition, isLastChild, convertView, parent);
        } else if (type == 3) {
            convertView = sentFileRenderer.getView((ModelTask) items.get(groupPosition).data, groupPosition,
                    childPosition, isLastChild, convertView, parent);
        } else if (type == 4) {
            convertView = receivedPhotosRenderer.getView((ModelTask) items.get(groupPosition).data, groupPosition, childPosition,
                    isLastChild, convertView, parent);
        } else if (type == 5) {
            convertView = receivedFileRenderer.getView((ModelTask) items.get(groupPosition).data, groupPosition, childPosition,
                    isLastChild, convertView, parent);
        } else if (type == 6) {
            convertView = sentContactsRenderer.getView((ModelTask) items.get(groupPosition).data, groupPosition, childPosition,
                    isLastChild, convertView, parent);
        } else if (type == 7) {
            convertView = receivedContactsRenderer.getView((ModelTask) items.get(groupPosition).data, groupPosition, childPosition,
                    isLastChild, convertView, parent);
        }
        // For an unknown type this returns convertView unchanged, which may be null.
        return convertView;

    }


    @Override
    public int getChildrenCount(int groupPosition) {
        // File groups delegate to the task's own row count, which has to agree with the row
        // arithmetic used in getChildType.
        ListItem listItem = items.get(groupPosition);
        if (listItem.type == 2 || listItem.type == 3) {
            ModelTask task = (ModelTask) listItem.data;
            return task.getUIChildrenCount();
        } else if (listItem.type == 4) {//创建Item 时 childView 个数为 1
            return 1;
        }
        return 0;
    }


    // 分类标题文字资源
    public int getTitleStringRes(int type) {
        // Category types outside 1 to 6 give 0, meaning no string resource.
        int titleResId = 0;
        switch (type) {
            case 1:
                titleResId = R.string.tt_common_download_app_detail;
                break;
            case 2:
                titleResId = R.string.tt_comment_num_backup;
                break;
            case 3:
                titleResId = R.string.tt_confirm_download;
                break;
            case 4:
                titleResId = R.string.tt_common_download_app_privacy;
                break;
            case 5:
                titleResId = R.string.tt_confirm_download_have_app_name;
                break;
            case 6:
                titleResId = R.string.tt_comment_score;
                break;
            default:
                break;
        }

        return titleResId;
    }

    // 分组中的文件分类数
    public int getGroupFileTypeCount(int groupPosition) {
        // Assumes a file group. For a message group, data is not a ModelTask and the cast throws.
        ListItem listItem = items.get(groupPosition);
        ModelTask task = (ModelTask) listItem.data;
        return task.fileTypeCount();
    }

    // 只有一个分类时直接取该分类的类型
    public int getCategoryType(int groupPosition, int childPosition) {
        // With one category there is no title row to skip, so the first category's type applies to
        // every child directly.
        if (getGroupFileTypeCount(groupPosition) == 1) {
            ModelTask task = (ModelTask) items.get(groupPosition).data;
            return task.data.data.get(0).type;
        }
        return findCategoryType(groupPosition, childPosition);
    }

    // 根据ChildPosition 获取分类类型
    public int findCategoryType(int groupPosition, int childPosition) {
        // Same walk as in getChildType, but target is the exclusive end of each category, title
        // row included. Returns 0 when childPosition is past all categories.
        ListItem listItem = items.get(groupPosition);
        ModelTask task = (ModelTask) listItem.data;
        int size = task.data.data.size();
        int target = 0;
        for (int i = 0; i < size; i++) {
            ModelCategoryList cl = task.data.data.get(i);

            target += cl.type == 3 ? (cl.dataList.size() % 4 == 0 ?
                    cl.dataList.size() / 4 : cl.dataList.size() /
                    4 + 1) : (cl.type == 6 ? 1 : cl.dataList.size());
            target += 1;
            if (childPosition < target) {
                return cl.type;
            }
        }
        return 0;
    }

    // 设置子项背景
    public void setItemBackground(LinearLayout layout, int groupPosition, int childPosition, boolean lastOne) {
        // Chooses one of four backgrounds: a single-row group, the first row, the last row and
        // middle rows. This lets the rows of a group draw as one continuous card.
        int childCount = getChildrenCount(groupPosition);
        // With one category the first row is a content row and takes the top background. The two
        // early returns skip the padding reset at the end.
        if (getGroupFileTypeCount(groupPosition) == 1) {
            if (childCount == 1) {
                layout.setBackgroundResource(R.id.tt_middle_page_layout);
                return;
            }
            if (childPosition == 0) {
                layout.setBackgroundResource(R.id.tt_native_video_img_cover);
                return;
            }
            if (lastOne) {
                layout.setBackgroundResource(R.id.tt_native_video_container);
            } else {
                layout.setBackgroundResource(R.id.tt_native_video_frame);
            }
        } else if (!lastOne) {
            layout.setBackgroundResource(R.id.tt_native_video_frame);
        } else {
            layout.setBackgroundResource(R.id.tt_native_video_container);
        }
        // Clears any padding the background drawable may have introduced.
        layout.setPadding(0, 0, 0, 0);
    }


    // 设置子项背景与内边距
    public void setItemPadding(ModelTask task, LinearLayout layout, RelativeLayout containerLayout, int groupPosition, int childPosition, boolean lastOne) {
        // 8.5 dp converted to pixels. It is used as the inner inset of a card, applied only on the
        // sides that form the card's outer edge.
        int h = FileUtils.dp2px(activity, 8.5F);
        int childCount = getChildrenCount(groupPosition);
        int fileTypeCount = getGroupFileTypeCount(groupPosition);
        // Single category: a lone row is padded on all sides, the first row gets top padding and
        // the last row gets bottom padding. Middle rows keep only the side insets, so stacked rows
        // look like one block.
        if (fileTypeCount == 1) {
            if (childCount == 1) {
                containerLayout.setBackgroundResource(R.id.tt_middle_page_layout);
                layout.setPadding(h, h, h, h);
            } else {
                if (childPosition == 0) {
                    containerLayout.setBackgroundResource(R.id.tt_native_video_img_cover);
                    layout.setPadding(h, h, h, 0);
                } else {
                    if (lastOne) {
                        containerLayout.setBackgroundResource(R.id.tt_native_video_container);
                        containerLayout.setPadding(0, 0, 0, 0);
                        layout.setPadding(h, 0, h, h);
                    } else {
                        containerLayout.setBackgroundResource(R.id.tt_native_video_frame);
                        containerLayout.setPadding(0, 0, 0, 0);
                        layout.setPadding(h, 0, h, 0);
                    }
                }
            }
        } else {
            // Several categories: beyond the group's last row, the extra top or bottom padding
            // goes on the first content row after the first title and on the last row of each
            // category.
            if (childCount == 1) {
                containerLayout.setBackgroundResource(R.id.tt_native_video_frame);
                containerLayout.setPadding(0, 0, 0, 0);
                layout.setPadding(h, h, h, h);
            } else {
                if (lastOne) {
                    containerLayout.setBackgroundResource(R.id.tt_native_video_container);
                    containerLayout.setPadding(0, 0, 0, 0);
                    layout.setPadding(h, 0, h, h);
                } else {
                    containerLayout.setBackgroundResource(R.id.tt_native_video_frame);
                    containerLayout.setPadding(0, 0, 0, 0);
                    // Checked before isLastItemPosition, so a row matching both conditions gets
                    // top padding only.
                    if (hasHeaderRow(task, childPosition)) {
                        layout.setPadding(h, h, h, 0);
                    } else {
                        if (isLastItemPosition(task, childPosition)) {
                            layout.setPadding(h, 0, h, h);
                        } else {
                            layout.setPadding(h, 0, h, 0);
                        }
                    }
                }
            }
        }
    }

    public void addItem(ListItem item) {
        // Re-registers the list with the base adapter and refreshes every visible row.
        items.add(item);
        setItems(items);
        notifyDataSetChanged();
    }

    /**
     * Caches the title row's views in the inflated view's tag, so recycled title rows skip
     * findViewById.
     */
    class TitleHolder {
        public TextView titleView;
        public ImageView dividerView;
        public LinearLayout containerLayout;
    }

    // 第一个分类标题下的第一行
    public boolean hasHeaderRow(ModelTask task, int childPosition) {
        // The result depends only on childPosition: it is true exactly when childPosition is 1 and
        // the task has at least one category. The remainder and row values computed in the loop do
        // not affect it.
        boolean result = false;

        int size = task.data.data.size();
        for (int i = 0; i < size; i++) {
            if (childPosition == 1) {
                return true;
            }
            int categorySize = task.data.data.get(i).dataList.size();

            if (task.data.data.get(i).type == 3) {
                int remainder = categorySize % 4;
                int rowCount = categorySize / 4;
            } else {
                int categoryType = task.data.data.get(i).type;
            }
        }

        return result;
    }

    // 是否为某个分类的最后一行
    public boolean isLastItemPosition(ModelTask task, int childPosition) {
        // Returns true only when childPosition is the last row of some category, using the same
        // row counts as getChildType plus one title row each.
        boolean result = false;

        int size = task.data.data.size();
        // position is the first row (the title) of each category. For 9 photos first, rows 0 to 3
        // belong to them and row 3 is their last.
        for (int position = 0, i = 0; i < size; i++) {
            int categoryRowCount = task.data.data.get(i).dataList.size();
            if (task.data.data.get(i).type == 3) {
                categoryRowCount =
                        categoryRowCount % 4 == 0 ?
                                categoryRowCount / 4
                                : categoryRowCount / 4 + 1;
                categoryRowCount += 1;
            } else if (task.data.data.get(i).type == 6) {
                // A type 6 category always takes one content row, whatever its list size.
                categoryRowCount = 1 + 1;

            } else {
                categoryRowCount += 1;
            }
            if (childPosition == position + categoryRowCount - 1) {    // +1 是分类标题行
                return true;
            }
            position += categoryRowCount;
        }

        return result;
    }

    /**
     * categoryType 1 decides the action from the file's resolved type. Type 2 treats packageName
     * as a package name. Types 4 and 5 play media. Type 6, and type 1 files that are not handled
     * earlier, fall through to the generic open at the end. Any other type returns without setting
     * a listener.
     */
    public void updateOperateButton(int categoryType, Button b, String savePath, String packageName) {
        switch (categoryType) {
            case 1:
                // The resolved file type picks the action. Type 3 is handled as an APK whose
                // package name and version are read from the file itself.
                int mimeType = FileTypeResolver.getFileType(savePath);

                if (mimeType == 3) {
                    String apkPackageName = FileUtils.getApkPackageName(activity, savePath);
                    if (!TextUtils.isEmpty(apkPackageName)) {
                        int installedVersion = FileUtils.getInstalledVersionCode(activity, apkPackageName);
                        int apkVersion = FileUtils.getApkVersionCode(activity, savePath);
                        // The APK is offered as an update only when it is newer than the installed
                        // copy. An equal or older version launches the installed app instead.
                        if (apkVersion > installedVersion) {
                            b.setText(R.string.operate_update);
                        } else {
                            b.setText(R.string.operate_run);
                            setOperateClickListener(b, 2, savePath, apkPackageName);
                            return;
                        }
                    } else {
                        b.setText(R.string.operate_install);
                    }
                    // Shared by the update branch and the install branch: both install the file
                    // with click type 1.
                    setOperateClickListener(b, 1, savePath, apkPackageName);
                    return;
                }

                // Every other resolved type shows the open label. Types 4 and 6 get the audio and
                // video actions, and the rest fall through to the generic open.
                b.setText(R.string.operate_open);

                if (mimeType == 4) {
                    setOperateClickListener(b, 3, savePath, "");
                    return;
                } else if (mimeType == 6) {
                    setOperateClickListener(b, 4, savePath, "");
                    return;
                }

                break;

            case 2:
                // packageName falls back to the name read from the APK, so callers may pass an
                // empty value.
                if (TextUtils.isEmpty(packageName)) {
                    packageName = FileUtils.getApkPackageName(activity, savePath);
                }
                if (FileUtils.isAppInstalled(activity, packageName)) {
                    int installedVersion = FileUtils.getInstalledVersionCode(activity, packageName);
                    // Same rule as the APK branch of case 1: an installed version at least as new
                    // as the file means launch, and otherwise install it as an update.
                    if (FileUtils.getApkVersionCode(activity, savePath) <= installedVersion) {
                        b.setText(R.string.operate_run);
                        setOperateClickListener(b, 2, savePath, packageName);
                        return;
                    }
                    b.setText(R.string.operate_update);
                } else {
                    b.setText(R.string.operate_install);
                }
                setOperateClickListener(b, 1, savePath, packageName);
                return;
            case 4:
                b.setText(R.string.operate_play);
                setOperateClickListener(b, 3, savePath, "");
                return;
            case 5:
                b.setText(R.string.operate_play);
                setOperateClickListener(b, 4, savePath, "");
                return;
            // Breaks out of the switch only so that it shares the generic open listener set at the
            // end.
            case 6:
                b.setText(R.string.operate_open);
                break;
            default:
                return;
        }

        // Reached only from case 6 and from case 1 files that are not type 3, 4 or 6.
        setOperateClickListener(b, 5, savePath, "");
    }

    // 点击事件分各种类型
    private void setOperateClickListener(Button b, final int clickType, final String savePath, final String packageName) {
        // Replaces any earlier listener, so a recycled button only keeps the action of its latest
        // binding.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is checked at click time rather than bind time, so a file deleted after
                // the row was drawn shows a toast instead of opening.
                if (!new File(savePath).exists()) {
                    ToastUtil.getInstance().show("文件已删除", Toast.LENGTH_SHORT);
                    return;
                } else {
                    // Click types: 1 installs, 2 launches packageName as a package, 3 plays
                    // audio, 4 plays video, 5 opens the file.
                    switch (clickType) {
                        case 1:
                            FileUtils.installApk(activity, savePath);
                            break;
                        case 2:
                            FileUtils.launchApp(activity, packageName);
                            break;
                        case 3:
                            FileUtils.openAudio(activity, savePath);
                            break;
                        case 4:
                            FileUtils.openVideo(activity, savePath);
                            break;
                        case 5:
                            FileUtils.openFile(activity, savePath, savePath);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * 打开图库，定位到所选照片
     */
    public void openGallery(ModelTask task, int groupPosition,
                            int childPosition) {
        ArrayList<String> imageUris = new ArrayList<String>();
        int imageIndex = 0;

        // 图片每行 4 张
        int index = groupPosition * 4 + childPosition;

        // Only the first type 3 category is collected, because of the break at the end of the
        // loop. index is compared with i, an item's index in that category's list, so
        // groupPosition 1 with childPosition 2 selects item 6.
        for (ModelCategoryList categoryList : task.data.data) {
            if (categoryList.type != 3) {
                continue;
            }

            // Task type 10 reads each image from its url field, and every other task type reads it
            // from its save path. Either way only the first file of each item is used.
            List images = categoryList.dataList;
            int size = images.size();

            for (int i = 0; i < size; i++) {
                String url;
                if (task.type == 10) {
                    url = ((ModelCategoryItem) images.get(i)).fileList.get(0).url;
                } else {
                    url = ((ModelCategoryItem) images.get(i)).fileList.get(0).getSavePath();
                }
                // Skipped entries shift later images, so imageIndex is recorded as a position in
                // the filtered list. With item 3 missing, item 6 ends up at index 5.
                if (TextUtils.isEmpty(url) || !new File(url).exists()) {
                    continue;
                }
                imageUris.add(url);
                // If the selected item itself is skipped, imageIndex stays 0 and the gallery opens
                // at the first image.
                if (i == index) {
                    imageIndex = imageUris.size() - 1;
                }
            }
            break;
        }

        // The gallery receives the full filtered path list together with the starting index under
        // these two keys.
        Bundle bundle = new Bundle();
        bundle.putInt("image_index", imageIndex);
        bundle.putStringArrayList("image_urls", imageUris);
        ActivityNavigator.startActivity(activity, GalleryActivity.class, bundle);
    }

    /**
     * MessageHolder 消息提示
     */
    class MessageHolder {
        /**
         * Holds the single text view of a message row, reused when getChildView gets a recycled
         * type 0 view.
         */
        public TextView messageView;
    }

}
