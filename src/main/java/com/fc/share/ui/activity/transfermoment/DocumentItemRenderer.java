/*
 * Draws one row of up to four pictures for a task, using the category and row that the adapter
 * resolves for the child position. Each cell loads a square thumbnail, registers the holder's
 * handler for its item's subtask and opens the gallery on tap. Progress messages reach the
 * holder's main-thread handler, which redraws matching cells through bindCell and then calls the
 * onCellChanged hook. The protected methods are points where subclasses can change registration,
 * loading and cell drawing.
 */
package com.fc.share.ui.activity.transfermoment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.data.thumbnail.ImageLoadListener;
import com.fc.share.data.thumbnail.ImageLoader;
import com.fc.share.data.thumbnail.ImageRequest;
import com.fc.share.transfer.socket.FileSocketServer;
import com.feiniaokc.fc.R;

/**
 * 发送任务中的一行图片(每行 4 张)，点开进图库
 */
public class DocumentItemRenderer {

    /**
     * Index i in these arrays is the cell in column i.
     */
    private static final int[] PHOTO_IDS = {R.id.photo1, R.id.photo2, R.id.photo3, R.id.photo4};
    private static final int[] PROGRESS_IDS = {R.id.photoProgress1, R.id.photoProgress2, R.id.photoProgress3, R.id.photoProgress4};

    protected TransferDoorListAdapter adapter;
    protected TransferDoorActivity activity;

    public DocumentItemRenderer(TransferDoorListAdapter adapter, TransferDoorActivity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    public View getView(final ModelTask task, int groupPosition, int childPosition, boolean isLastChild,
                        View convertView, ViewGroup parent) {
        final GridHolder holder;
        // The holder is kept in the view's tag, so a reused row skips the lookups.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.view_transfer_photo_row, null);
            holder = new GridHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GridHolder) convertView.getTag();
        }
        ModelCategoryList cl = (ModelCategoryList) adapter.getChild(groupPosition, childPosition);
        // The row within the category selects four items, starting at row * 4.
        final int row = adapter.getRowInCategory(groupPosition, childPosition);
        holder.task = task;
        adapter.setItemPadding(task, holder.row, holder.container, groupPosition, childPosition, isLastChild);
        for (int col = 0; col < 4; col++) {
            // Example: row 2, column 1 gives index 9. With 9 items only column 0 (index 8) is
            // shown in that row.
            int index = row * 4 + col;
            View cell = (View) holder.photos[col].getParent();
            if (index >= cl.dataList.size()) {
                // Clearing the item leaves no stale item from a reused row in this column.
                holder.items[col] = null;
                // INVISIBLE keeps the cell's space, so the shown cells stay in their columns.
                cell.setVisibility(View.INVISIBLE);
                continue;
            }
            cell.setVisibility(View.VISIBLE);
            ModelCategoryItem item = cl.dataList.get(index);
            holder.items[col] = item;
            // The old picture is cleared first, so a reused row does not show it while the new one
            // loads.
            holder.photos[col].setImageBitmap(null);
            loadImage(task, item, holder.photos[col]);
            // Hands the holder's handler to FileSocketServer under this item's task, subtask and
            // target ids.
            register(task, item, holder.handler);
            // Final copies let the listener open the gallery at this row and column.
            final int column = col;
            holder.photos[col].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.openGallery(task, row, column);
                }
            });
            bindCell(holder, col);
        }
        return convertView;
    }

    protected void register(ModelTask task, ModelCategoryItem item, Handler handler) {
        FileSocketServer.getInstance().registerSubTaskHandler(task.taskId, item.subTaskId, task.targetId, handler);
    }

    protected void loadImage(ModelTask task, ModelCategoryItem item, ImageView view) {
        ImageRequest request = new ImageRequest();
        request.sourceType = 1;
        request.fileType = 3;
        request.path = item.fileList.get(0).url;
        display(request, view);
    }

    protected void display(ImageRequest request, final ImageView view) {
        // Requests a square a quarter of the screen width wide, matching four cells per row.
        request.width = view.getContext().getResources().getDisplayMetrics().widthPixels / 4;
        request.height = request.width;
        ImageLoader.getInstance().load(request, view, new ImageLoadListener() {
            @Override
            public void onLoadComplete(ImageRequest request, View v, Bitmap bitmap) {
                // A null bitmap leaves the cell blank, as cleared above.
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }

    //一张图片的进度: 传输中显示进度条
    protected void bindCell(GridHolder holder, int col) {
        ModelCategoryItem item = holder.items[col];
        long total = item.getTotalSize();
        // Status 2 counts as finished whatever the stored progress is.
        long done = item.getStatus() == 2 ? total : item.getProgress();
        // Scales to 0-1000 with done capped at total, e.g. 250 of 1000 bytes gives 250. A zero
        // total gives 1000 when the item is finished and 0 otherwise.
        holder.bars[col].setProgress(total > 0 ? (int) (1000L * Math.min(done, total) / total) : (item.getStatus() == 2 ? 1000 : 0));
        // The bar is shown only for status 0 or 1.
        holder.bars[col].setVisibility(item.getStatus() == 0 || item.getStatus() == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Row holder whose task and items are replaced on every bind, so the handler always reads the
     * row's current items.
     */
    class GridHolder {
        ModelTask task;
        ModelCategoryItem[] items = new ModelCategoryItem[4];
        ImageView[] photos = new ImageView[4];
        ProgressBar[] bars = new ProgressBar[4];
        RelativeLayout container;
        LinearLayout row;

        /**
         * Bound to the main looper, so cell updates run on the UI thread.
         */
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only message 12 is handled; every other message is ignored.
                if (msg.what != 12) {
                    return;
                }
                for (int col = 0; col < 4; col++) {
                    // Each column is checked, and a cell is redrawn only when onProgress returns
                    // true for its item.
                    if (PhotoItemRenderer.onProgress(activity, task, items[col], 3, msg.obj)) {
                        bindCell(GridHolder.this, col);
                        onCellChanged(GridHolder.this, col);
                    }
                }
            }
        };

        GridHolder(View v) {
            container = (RelativeLayout) v.findViewById(R.id.photoContainer);
            row = (LinearLayout) v.findViewById(R.id.photoRow);
            for (int i = 0; i < 4; i++) {
                photos[i] = (ImageView) v.findViewById(PHOTO_IDS[i]);
                bars[i] = (ProgressBar) v.findViewById(PROGRESS_IDS[i]);
            }
        }
    }

    /**
     * Empty hook that runs after a cell is redrawn from a progress message; subclasses can
     * override it.
     */
    protected void onCellChanged(GridHolder holder, int col) {
    }
}
