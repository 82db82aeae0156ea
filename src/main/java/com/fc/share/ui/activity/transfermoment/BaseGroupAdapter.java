/*
 * Expandable-list base in which each group is one ListItem. Task groups spread their categories
 * over child rows with title rows between categories, while other groups pass their data through
 * unchanged. locate maps a child position to a category and a row, and subclasses use getChild and
 * getRowInCategory to draw each row.
 */
package com.fc.share.ui.activity.transfermoment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.ui.item.ListItem;
import com.fc.share.util.FileUtils;
import com.feiniaokc.fc.R;

import java.util.List;

/**
 * 传输列表的分组: 每个任务一组，组头是任务的概要，子项由子类按行画出
 */
public abstract class BaseGroupAdapter extends BaseExpandableListAdapter {

    private TransferDoorActivity activity;
    /**
     * Null until setItems is called, which counts as zero groups.
     */
    private List<ListItem> groups;

    public BaseGroupAdapter(TransferDoorActivity activity) {
        this.activity = activity;
    }

    public void setItems(List<ListItem> items) {
        this.groups = items;
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    //任务: 第 childPosition 行所在的分类; 文字: 文字本身
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ListItem item = groups.get(groupPosition);
        // A group that is not a task returns its own data for every child.
        if (!(item.data instanceof ModelTask)) {
            return item.data;
        }
        return ((ModelTask) item.data).data.data.get(locate(groupPosition, childPosition)[0]);
    }

    //第 childPosition 行在分类中是第几行(标题行为 -1)
    public int getRowInCategory(int groupPosition, int childPosition) {
        return locate(groupPosition, childPosition)[1];
    }

    //{分类序号, 分类中的行}: 多个分类时每类先有一行标题，图片每行 4 张，联系人一行
    private int[] locate(int groupPosition, int childPosition) {
        List<ModelCategoryList> lists = ((ModelTask) groups.get(groupPosition).data).data.data;
        // With a single category there are no title rows, so the child position is already the
        // row.
        if (lists.size() == 1) {
            return new int[]{0, childPosition};
        }
        int start = 0;
        for (int i = 0; i < lists.size(); i++) {
            ModelCategoryList cl = lists.get(i);
            int size = cl.dataList.size();
            // A type 3 category with 9 items takes (9+3)/4 = 3 rows, type 6 always takes one row,
            // and any other type takes one row per item.
            int rows = cl.type == 3 ? (size + 3) / 4 : (cl.type == 6 ? 1 : size);
            // Example: a type 3 category with 9 items uses positions 0-3 (0 is its title), so a
            // second category starts at 4. Child 4 gives {1, -1}, its title, and child 5 gives {1,
            // 0}.
            if (childPosition <= start + rows) {
                return new int[]{i, childPosition - start - 1};
            }
            start += rows + 1;
        }
        // A position past every category falls back to the last category's title row.
        return new int[]{lists.size() - 1, -1};
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.view_transfer_group, null);
        }
        TextView title = (TextView) convertView.findViewById(R.id.groupTitle);
        TextView info = (TextView) convertView.findViewById(R.id.groupInfo);
        ListItem item = groups.get(groupPosition);
        if (item.data instanceof ModelTask) {
            ModelTask task = (ModelTask) item.data;
            // Counts the items and adds up their sizes over all categories of the task for the
            // summary line.
            int count = 0;
            long size = 0;
            for (ModelCategoryList cl : task.data.data) {
                for (ModelCategoryItem categoryItem : cl.dataList) {
                    count++;
                    size += categoryItem.getTotalSize();
                }
            }
            // Task type 9 uses the "from" wording and every other type the "send to" wording, both
            // with the activity's peer name.
            title.setText(activity.getString(task.type == 9 ? R.string.transfer_from : R.string.transfer_send_to,
                    activity.getPeerName()));
            info.setText(activity.getString(R.string.transfer_group_info, count, FileUtils.formatFileSize(size)));
        } else {
            // Cleared so a reused header shows no text from an earlier task.
            title.setText("");
            info.setText("");
        }
        return convertView;
    }
}
