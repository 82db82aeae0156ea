/*
 * Shows a list of incoming transfers as rows of a list widget, reading from the item list the
 * activity passes in; the adapter keeps that same list object, so changes made through addItem and
 * removeItem are seen by the activity and trigger a redraw. For each row, getView shows either a
 * progress bar with a cancel button while the item is in progress, or an operate button wired up
 * by the activity once it is finished. indexOfKey finds a row by its item's key.
 */
package com.fc.share.ui.activity.webtransfer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.res.R;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.util.FileUtils;

import java.util.List;

public class WebTransferRecvAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; getCount and getView read it without a null check, so it must
     * be non-null whenever the list is drawn.
     */
    private List<TransferItem> items;
    /**
     * Used both as the inflation context and as the callback that binds the operate button for
     * finished rows.
     */
    private WebTransferRecvActivity activity;

    public WebTransferRecvAdapter(WebTransferRecvActivity activity, List<TransferItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Linear scan comparing each item's key with equals; returns the first match or -1 when the
     * key is absent.
     */
    public int indexOfKey(String key) {
        int n = items.size();
        for (int i = 0; i < n; i++) {
            if (items.get(i).key.equals(key))
                return i;
        }
        return -1;
    }

    public void addItem(TransferItem item) {
        if (items != null) {
            items.add(item);
            notifyDataSetChanged();
        }
    }

    public void removeItem(TransferItem item) {
        if (items != null) {
            // The redraw is requested only when remove returns true, so removing an item that is
            // not in the list does nothing.
            if (items.remove(item)) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the item; callers index into the list
        // themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        public LinearLayout root;
        public ImageView icon;

        public TextView name;
        public TextView size;

        public Button cancel;
        public Button operate;

        public ProgressBar progress;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = null;
        // A new row is built and its views looked up once, then the holder is stored in the row's
        // tag so a recycled row skips the findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(activity, com.feiniaokc.fc.R.layout.aty_webtransfer_recv_item, null);
            holder.root = (LinearLayout) view.findViewById(com.feiniaokc.fc.R.id.root);
            holder.icon = (ImageView) view.findViewById(com.feiniaokc.fc.R.id.icon);
            holder.name = (TextView) view.findViewById(com.feiniaokc.fc.R.id.name);
            holder.size = (TextView) view.findViewById(com.feiniaokc.fc.R.id.size);
            holder.cancel = (Button) view.findViewById(com.feiniaokc.fc.R.id.cancel);
            holder.operate = (Button) view.findViewById(com.feiniaokc.fc.R.id.operate);
            holder.progress = (ProgressBar) view.findViewById(com.feiniaokc.fc.R.id.progress);

            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Every field is set on each call, because a recycled row still shows whatever the
        // previous item left in it.
        final TransferItem item = items.get(position);
        holder.name.setText(item.name);
        holder.size.setText(FileUtils.formatFileSize(item.size));

        setFileIcon(holder.icon, item.name);
        // state 2: transfer finished
        if (item.state == 2) {
            holder.progress.setVisibility(ProgressBar.INVISIBLE);
            holder.cancel.setVisibility(Button.INVISIBLE);
            holder.operate.setVisibility(Button.VISIBLE);
            // The path is kept on the button so it travels with the view when the row is recycled.
            holder.operate.setTag(item.path);
            activity.bindOperateButton(holder.icon, holder.operate, item.path);
        } else {
            holder.progress.setVisibility(ProgressBar.VISIBLE);
            // Progress is in thousandths: 250 of 1000 bytes gives 250. A zero-size item shows as
            // full (1000), which also avoids dividing by zero. Values above 1000, when transferred
            // exceeds size, are capped.
            int value = 1000;
            if (item.size > 0) {
                value = (int) (item.transferred * 1000 / item.size);
                if (value > 1000)
                    value = 1000;
            }
            holder.progress.setProgress(value);
            holder.operate.setVisibility(Button.INVISIBLE);
            holder.cancel.setVisibility(Button.VISIBLE);
            // A new listener is set on each bind so a recycled button acts on the current item
            // rather than the one it was first built for. It only changes the shared item object
            // and requests no redraw.
            holder.cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // state 3: cancelled by the user
                    item.state = 3;
                }
            });
        }

        return view;
    }

    private void setFileIcon(ImageView img, String fileName) {
        int type = FileTypeResolver.getFileType(fileName);

        // some file types get a centered icon on a colored background,
        // all others use the icon resolved for the file
        switch (type) {
            case 3:
                img.setScaleType(ImageView.ScaleType.CENTER);
                img.setImageResource(R.id.right);
                img.setBackgroundResource(com.feiniaokc.fc.R.drawable.bg_shape_file_app);
                break;
            case 10:
                img.setScaleType(ImageView.ScaleType.CENTER);
                img.setImageResource(R.id.right_side);
                img.setBackgroundResource(com.feiniaokc.fc.R.drawable.bg_shape_file_contact);
                break;
            case 4:
                img.setScaleType(ImageView.ScaleType.CENTER);
                img.setImageResource(R.id.tag_unhandled_key_event_manager);
                img.setBackgroundResource(R.id.chronometer);
                break;
            case 6:
                img.setScaleType(ImageView.ScaleType.CENTER);
                img.setImageResource(R.id.time);
                img.setBackgroundResource(R.id.confirm_tv);
                break;
            case 5:
                img.setScaleType(ImageView.ScaleType.CENTER);
                img.setImageResource(R.id.text);
                img.setBackgroundResource(com.feiniaokc.fc.R.drawable.bg_shape_file_picture1);
                break;
            default:
                // The default case resets both scale type and background, so a recycled icon does
                // not keep the centered look or colored background from one of the special types.
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                img.setImageResource(FileTypeResolver.getFileIcon(type, fileName));
                img.setBackgroundResource(0);
        }
    }
}
