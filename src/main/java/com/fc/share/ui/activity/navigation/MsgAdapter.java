/*
 * Shows a paged list of message items as list rows. setItems adds each later page to the list it
 * already holds, and reset empties that list. getView fills a reused row with an item's title, its
 * date and its content rendered from HTML. The page count and current page are only stored here,
 * for the caller that drives the paging.
 */
package com.fc.share.ui.activity.navigation;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fc.share.data.model.ModelMsgItemInfor;
import com.fc.share.util.FileUtils;
import com.feiniaokc.fc.R;

import java.util.List;

public class MsgAdapter extends BaseAdapter {
    private MsgActivity activity;
    private LayoutInflater inflater;  //填充器 把布局文件变成 对应的 View


    /**
     * Stays null until the first setItems call with a list; getCount treats null as zero rows.
     */
    private List<ModelMsgItemInfor> items;
    /**
     * Only the getters and setters and reset touch these two values; binding rows never reads
     * them.
     */
    private int pageCount, currentPage;

    public MsgAdapter(MsgActivity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * If a list is already held and a new one is given, the new items are appended, so 10 items
     * plus a page of 5 gives 15. The first list given is kept by reference, so later pages are
     * added into that same object. Passing null clears the held list and drops it.
     */
    public void setItems(List<ModelMsgItemInfor> items) {
        if (this.items != null && items != null) {
            this.items.addAll(items);
        } else {
            if (this.items != null) {
                this.items.clear();
            }
            this.items = items;
        }
        notifyDataSetChanged();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Empties the list and returns both page numbers to 0.
     */
    public void reset() {
        if (items != null) {
            items.clear();
        }
        pageCount = 0;
        currentPage = 0;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when there is nothing to show; otherwise position must be below getCount.
        if (items != null && items.size() > 0) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The row position is the only id, so ids move when items are appended or cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // 复用、调用优化
        if (convertView == null) {   //convertVIew 由系统提供的可复用的View模板,没有view时要手动创建
            holder = new ViewHolder();
            convertView = View.inflate(activity, R.layout.msg_item, null); //加载 msg_item 布局
            convertView.findViewById(R.id.msg_title).setId(R.id.title); // "title" also names a drawable, so the layout cannot give this id
            // This lookup uses the id assigned just above, so the renaming must stay before it.
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.contentView = (TextView) convertView.findViewById(R.id.content);

            // The holder stored here is what the else branch reads back when the row is reused.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reads the list directly, with no null check; the list view only asks for positions below
        // getCount, so the list is non-null here.
        ModelMsgItemInfor info = items.get(position);
        holder.titleView.setText(info.title);
        // Shows only the day, as year-month-day, from the item's time value.
        holder.dateView.setText(FileUtils.formatDate(info.time, "yyyy-MM-dd"));
        // Parses the content as HTML, so markup in a message shows as styled text, not as raw
        // tags.
        holder.contentView.setText(Html.fromHtml(info.content));

        return convertView;
    }

    class ViewHolder {
        TextView titleView;
        TextView dateView;
        TextView contentView;
    }
}
