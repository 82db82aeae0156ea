/*
 * Draws one file row of a sending task in the expandable transfer list and keeps it current.
 * getView reuses or inflates the row and finds the category list and row index through the
 * adapter. It fills in name and icon, registers the holder's main-thread handler for the sub-task,
 * then calls bind. Progress messages (what 12) on that handler go through onProgress, which writes
 * the new state into the activity's task model via updateSubTaskStatus; when the message matches
 * the row, bind runs again. Subclasses override register and bind to serve received rows.
 */
package com.fc.share.ui.activity.transfermoment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fc.share.core.transfer.TransferStateManager;
import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.transfer.socket.FileSocketServer;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.ui.event.TransferProgressEvent;
import com.fc.share.ui.model.ProgressMessage;
import com.fc.share.util.FileUtils;
import com.feiniaokc.fc.R;

/**
 * 发送任务中的一个文件(一行): 名称、大小、进度、取消
 */
public class PhotoItemRenderer {

    protected TransferDoorListAdapter adapter;
    protected TransferDoorActivity activity;

    public PhotoItemRenderer(TransferDoorListAdapter adapter, TransferDoorActivity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    public View getView(ModelTask task, int groupPosition, int childPosition, boolean isLastChild,
                        View convertView, ViewGroup parent) {
        RowHolder holder;
        // The RowHolder lives in the view's tag, so a recycled view keeps its holder, views and
        // handler, while task, item and categoryType are reassigned below.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.view_sendfile_item, null);
            holder = new RowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        // The child object is a whole category list; getRowInCategory picks which item of that
        // list this child row shows.
        ModelCategoryList cl = (ModelCategoryList) adapter.getChild(groupPosition, childPosition);
        int row = adapter.getRowInCategory(groupPosition, childPosition);
        holder.task = task;
        holder.categoryType = cl.type;
        holder.item = cl.dataList.get(row);
        adapter.setItemBackground(holder.root, groupPosition, childPosition, isLastChild);
        // The first row of a category hides its top divider.
        holder.topDivider.setVisibility(row == 0 ? View.INVISIBLE : View.VISIBLE);
        ModeFileInfor file = holder.item.fileList.get(0);
        holder.name.setText(file.name);
        holder.icon.setImageResource(FileTypeResolver.getFileIcon(FileTypeResolver.getFileType(file.name), file.url));
        // Registration runs on every getView, so the holder's handler is registered for whichever
        // sub-task the recycled row shows now.
        register(task, holder.item, holder.handler);
        bind(holder);
        return convertView;
    }

    protected void register(ModelTask task, ModelCategoryItem item, Handler handler) {
        FileSocketServer.getInstance().registerSubTaskHandler(task.taskId, item.subTaskId, task.targetId, handler);
    }

    //按子任务的状态显示进度、取消和出错
    protected void bind(RowHolder holder) {
        final ModelTask task = holder.task;
        ModelCategoryItem item = holder.item;
        int status = item.getStatus();
        long total = item.getTotalSize();
        // Status 2 counts as complete, so the bar is full even if the last reported progress was
        // lower.
        long done = status == 2 ? total : item.getProgress();
        // Progress is scaled to thousandths. For example, 250 done of 1000 total gives 250. done
        // is capped at total, so the value never goes above 1000. A zero total skips the division
        // and shows 1000 at status 2, otherwise 0.
        holder.progress.setProgress(total > 0 ? (int) (1000L * Math.min(done, total) / total) : (status == 2 ? 1000 : 0));
        // Only status 1 shows "done/total"; every other status shows the total size alone.
        holder.size.setText(status == 1 ? FileUtils.formatFileSize(done) + "/" + FileUtils.formatFileSize(total)
                : FileUtils.formatFileSize(total));
        holder.error.setVisibility(status == 3 || status == 4 ? View.VISIBLE : View.INVISIBLE);
        // The text is set for every status but is visible only for 3 and 4; status 3 reads
        // cancelled and any other status reads failed.
        holder.error.setText(status == 3 ? R.string.transfer_cancelled : R.string.transfer_failed);
        holder.operate.setVisibility(View.GONE);
        // Cancel is offered only while the sub-task is at status 0 or 1.
        holder.cancel.setVisibility(status == 0 || status == 1 ? View.VISIBLE : View.GONE);
        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap in quick succession is ignored, so the peer is not told twice.
                if (FileUtils.isFastDoubleClick()) {
                    return;
                }
                // The peer is told first with status "6", then the local task is cancelled with
                // code 6. Both calls act on the whole task and its target, not just this file.
                activity.sendTaskStatus(task.taskId, "6", "", task.targetId);
                TransferStateManager.getInstance().cancelTask(task.taskId, task.targetId, 6);
            }
        });
    }

    //what=12: 发送方是 ProgressMessage，接收方是 TransferProgressEvent
    static boolean onProgress(TransferDoorActivity activity, ModelTask task, ModelCategoryItem item, int categoryType, Object obj) {
        // Anything that is not a ProgressMessage is cast to TransferProgressEvent, so msg.obj must
        // be one of the two types.
        String subTaskId;
        int status;
        long progress;
        if (obj instanceof ProgressMessage) {
            ProgressMessage m = (ProgressMessage) obj;
            subTaskId = m.subTaskId;
            status = m.state;
            progress = m.transferredSize;
        } else {
            TransferProgressEvent e = (TransferProgressEvent) obj;
            subTaskId = e.subTaskId;
            status = e.status;
            progress = e.progress;
        }
        // Messages are checked against the row's current item, so after recycling, updates for a
        // sub-task the row no longer shows return false and do not trigger a redraw.
        if (item == null || !item.subTaskId.equals(subTaskId)) {
            return false;
        }
        // The task key is taskId + targetId, the same key updateSubTaskStatus compares against.
        activity.updateSubTaskStatus(task.taskId + task.targetId, subTaskId, status, categoryType, progress);
        return true;
    }

    /**
     * The holder is an inner class so its handler can call bind and reach the renderer's activity.
     */
    class RowHolder {
        ModelTask task;
        ModelCategoryItem item;
        int categoryType;
        LinearLayout root;
        ImageView topDivider;
        ImageView icon;
        TextView name;
        TextView size;
        ProgressBar progress;
        TextView error;
        Button cancel;
        Button operate;

        /**
         * The handler runs on the main looper, so bind always touches views on the UI thread,
         * whatever thread posts the message.
         */
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // bind runs only when onProgress accepted the message for this row's item.
                if (msg.what == 12 && onProgress(activity, task, item, categoryType, msg.obj)) {
                    bind(RowHolder.this);
                }
            }
        };

        RowHolder(View v) {
            root = (LinearLayout) v.findViewById(R.id.root);
            topDivider = (ImageView) v.findViewById(R.id.topDivider);
            icon = (ImageView) v.findViewById(R.id.icon);
            name = (TextView) v.findViewById(R.id.name);
            size = (TextView) v.findViewById(R.id.size);
            progress = (ProgressBar) v.findViewById(R.id.progress);
            error = (TextView) v.findViewById(R.id.error);
            cancel = (Button) v.findViewById(R.id.cancel);
            operate = (Button) v.findViewById(R.id.operate);
        }
    }
}
