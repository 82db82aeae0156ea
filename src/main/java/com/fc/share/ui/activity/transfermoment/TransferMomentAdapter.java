/*
 * Binds one child row of a transfer list whose progress comes from a TaskCallback held by
 * TransferTaskManager. The row shows the category's item count and combined size, plus either
 * progress with a cancel button, an error display, or an open button for finished items. getView
 * reads the category list, looks up the callback for the task and target, and if one exists
 * registers the holder's Handler for every sub-task, then calls bindTaskState. Progress messages
 * on that Handler update the activity's record and redraw the row through updateItem. When items
 * finished with status 2, the open button copies them into AppConfig.contactImportList and starts
 * ContactsImportActivity.
 */
package com.fc.share.ui.activity.transfermoment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.feiniaokc.fc.R;
import com.fc.share.core.transfer.TransferStateManager;
import com.fc.share.transfer.socket.client.TaskCallback;
import com.fc.share.transfer.socket.client.TransferTaskManager;
import com.fc.share.data.AppConfig;
import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.ui.event.TransferProgressEvent;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TransferMomentAdapter {

    private TransferDoorActivity activity;
    private TransferDoorListAdapter adapter;

    public TransferMomentAdapter(TransferDoorListAdapter adapter,TransferDoorActivity activity) {
        this.activity = activity;
        this.adapter=adapter;
    }

    /**
     * The child must be a ModelCategoryList whose first item has a file, as in the sender row. A
     * reused view brings back its holder through the tag, and every holder field is reassigned
     * below.
     */
    public View getView(ModelTask task, int groupPosition, int childPosition, boolean isLastChild,

                        View convertView, ViewGroup parent) {
        TransferViewHolder viewHolder;


        if (convertView == null) {

            viewHolder = new TransferViewHolder();
            convertView = View.inflate(activity.getApplicationContext(),
                    R.layout.view_sendfile_item, null);
            viewHolder.root = (LinearLayout) convertView.findViewById(R.id.root);
            viewHolder.topDivider = (ImageView) convertView.findViewById(R.id.topDivider);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.sizeText = (TextView) convertView.findViewById(R.id.size);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            viewHolder.errorText = (TextView) convertView.findViewById(R.id.error);
            viewHolder.cancelButton = (Button) convertView.findViewById(R.id.cancel);
            viewHolder.operateButton = (Button) convertView.findViewById(R.id.operate);
            viewHolder.progressBar.setMax(1000);
            viewHolder.progressBar.setProgress(0);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TransferViewHolder) convertView.getTag();
        }
        viewHolder.taskId="";
        viewHolder.targetId="";
        viewHolder.groupPosition = groupPosition;
        viewHolder.childPosition = childPosition;
        if (adapter.getGroupFileTypeCount(groupPosition) == 1) {
            viewHolder.topDivider.setVisibility(View.INVISIBLE);
            viewHolder.root.setBackgroundResource(com.jalrazo.aaa.a.R.id.tt_middle_page_layout);
        } else {
            viewHolder.topDivider.setVisibility(View.VISIBLE);
            if (isLastChild) {
                viewHolder.root.setBackgroundResource(com.jalrazo.aaa.a.R.id.tt_native_video_container);
            } else {
                viewHolder.root.setBackgroundResource(com.jalrazo.aaa.a.R.id.tt_native_video_frame);
            }

            viewHolder.root.setPadding(0, 0, 0, 0);

        }

        viewHolder.items = (ModelCategoryList) adapter.getChild(groupPosition, childPosition);
        viewHolder.taskId=task.taskId;
        viewHolder.targetId=task.targetId;


        // setSubTaskSize is called on the list before getTypeTaskSize reads the total used for all
        // progress math in this row.
        viewHolder.items.setSubTaskSize();
        viewHolder.totalSize = viewHolder.items.getTypeTaskSize();

        // With no callback for this task and target, no Handler is registered. The row then shows
        // only the snapshot from bindTaskState until it is bound again.
        final TaskCallback callback= TransferTaskManager.getInstance().getTaskCallback(viewHolder.taskId, viewHolder.targetId);

        if(callback!=null){
            List<ModelCategoryItem> dotaskList=viewHolder.items.dataList;

            for(ModelCategoryItem categoryItem:dotaskList){
                callback.registerSubTaskHandler(viewHolder.taskId,categoryItem.subTaskId,viewHolder.targetId,viewHolder.handler);
            }
        }
        viewHolder.sizeText.setText(FileUtils.formatFileSize(viewHolder.totalSize));
        viewHolder.fileType = adapter.getCategoryType(groupPosition,childPosition);
        Logger.debug("tag","fileType=="+viewHolder.fileType);
        viewHolder.nameText.setText(viewHolder.items.dataList.size() + "");


        // Only the first file of the first item is passed. An empty dataList or fileList throws
        // here.
        setFileIcon(viewHolder.icon, viewHolder.fileType, viewHolder.items.dataList.get(0).fileList.get(0).url,task.serverIp,viewHolder.items.dataList.get(0).fileList.get(0));

        bindTaskState(task,viewHolder);
        return convertView;
    }

    /**
     * Only category type 6 changes the ImageView. Any other type leaves its image, scale type and
     * background as they were.
     */
    private void setFileIcon(ImageView v, int fileType, String longName,String serverIp,ModeFileInfor fileInfor) {
        String newLongName = FileUtils.getRootPath()+ "/"+ FileUtils.getFileName(longName);
        if (fileType == 6) {
            applyIcon(v, ImageView.ScaleType.CENTER, com.jalrazo.aaa.a.R.id.right_side, R.drawable.bg_shape_file_contact);
        }
    }

    private void applyIcon(ImageView v, ImageView.ScaleType scaleType, int iconresId, int backgroundId) {
        v.setScaleType(scaleType);
        v.setImageResource(iconresId);
        v.setBackgroundResource(backgroundId);
    }

    /**
     * Draws the row's snapshot. When every item is past statuses 0 and 1, the status-2 items
     * decide the layout: with none, the first item's status picks an error display; with some, an
     * open button hands exactly those items to the import screen. Otherwise progress and cancel
     * are shown.
     */
    private void bindTaskState(final ModelTask task, final TransferViewHolder holder) {


        if (holder.isAllDone()) {
            final List<ModelCategoryItem> doneItems = holder.getDoneItems();
            if(doneItems.size()<=0){
                // The first item's status stands for the whole category. A status other than 3 or
                // 4 returns without touching the views.
                ModelCategoryItem categoryItem=holder.items.dataList.get(0);
                int status= categoryItem.getStatus();

                if(status==3){
                    holder.sizeText.setText(FileUtils.formatFileSize(holder.totalSize));
                    holder.errorText.setVisibility(View.VISIBLE);
                    holder.errorText.setText("");
                    holder.cancelButton.setVisibility(View.INVISIBLE);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.operateButton.setVisibility(View.INVISIBLE);
                }else if(status==4){
                    holder.sizeText.setText(FileUtils.formatFileSize(holder.totalSize));
                    holder.errorText.setVisibility(View.VISIBLE);
                    holder.errorText.setText("");
                    holder.cancelButton.setVisibility(View.INVISIBLE);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.operateButton.setVisibility(View.INVISIBLE);
                }

                return;
            }
            holder.sizeText.setText(FileUtils.formatFileSize(holder.totalSize));
            holder.errorText.setVisibility(View.INVISIBLE);
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.operateButton.setVisibility(View.VISIBLE);
            holder.operateButton.setText(R.string.operate_open);
            holder.operateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The shared list is cleared and refilled at click time with the items
                    // captured at bind time, so it holds only this row's status-2 items when the
                    // activity starts.
                    AppConfig.contactImportList.clear();
                    AppConfig.contactImportList.addAll(doneItems);

                    Bundle bundle = new Bundle();
                    bundle.putInt("from", 0);
                    ActivityNavigator.startActivity(activity,ContactsImportActivity.class, bundle);

                }
            });

        } else {
            // The per-mille rule matches the sender row. Example: totalSize 4000, one finished
            // item of 1000 and one status-1 item at 1000 give 2000, so progress is 500. The long
            // multiplication avoids int overflow, and the cap keeps both bar and text within the
            // total.
            long success = holder.sumSizeExcluding("-1");
            holder.progressBar.setVisibility(View.VISIBLE);
            int progress = holder.totalSize > 0 ? (int) (1000L * success / holder.totalSize) : 0;
            if(progress>1000){
                progress=1000;
                success=holder.totalSize;
            }
            holder.progressBar.setProgress(progress);
            holder.sizeText.setText(FileUtils.formatFileSize(success) + "/" + FileUtils.formatFileSize(holder.totalSize));
            holder.operateButton.setVisibility(View.INVISIBLE);
            holder.errorText.setVisibility(View.INVISIBLE);
            holder.cancelButton.setVisibility(View.VISIBLE);
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rapid repeat clicks are dropped. Otherwise the activity is sent status "6"
                    // and TransferStateManager cancels the task with the same code.
                    if (FileUtils.isFastDoubleClick()) {

                        return;
                    }
                    activity.sendTaskStatus(task.taskId, "6", "", task.targetId);
                    TransferStateManager.getInstance().cancelTask(task.taskId,task.targetId,6);
                }
            });

        }
    }

    /**
     * Per-row state rebound by getView: view references, the category list, ids, positions and
     * file type, plus the Handler registered with the task callback.
     */
    class TransferViewHolder {
        public ModelCategoryList items;
        public TextView nameText;
        public TextView sizeText;
        public ImageView icon;
        public Button cancelButton;
        public Button operateButton;
        public ProgressBar progressBar;
        public TextView errorText;
        public LinearLayout root;
        public ImageView topDivider;

        public int groupPosition;
        public int childPosition;
        public int fileType;
        public long totalSize;
        public String taskId;
        public String targetId;


        /**
         * Collects items with status 2, in list order. An empty result means none reached that
         * status.
         */
        private List<ModelCategoryItem> getDoneItems() {
            List<ModelCategoryItem> doneItems = new ArrayList<ModelCategoryItem>();

            for (ModelCategoryItem item : items.dataList) {
                if (item.getStatus() == 2) {
                    doneItems.add(item);
                }
            }

            return doneItems;
        }



        /**
         * Sums bytes done: status 1 adds stored progress, status 0 adds nothing, and any other
         * status adds the full size. The item with the given sub-task id is skipped so the caller
         * can add a fresher value.
         */
        public long sumSizeExcluding(String subTaskId) {
            long total = 0;
            for (ModelCategoryItem item : items.dataList) {
                if (item.subTaskId.equals(subTaskId)) {
                    continue;
                }
                if (item.getStatus() == 1) {
                    total += item.getProgress();
                } else if (item.getStatus() == 0) {
                    continue;
                } else {
                    total += item.getTotalSize();
                }
            }
            return total;
        }

        /**
         * True when no item has status 0 or 1. An empty list counts as done.
         */
        public boolean isAllDone() {
            for (ModelCategoryItem item : items.dataList) {
                int status = item.getStatus();
                if (status == 0 || status == 1) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Acts only on what 12 carrying a TransferProgressEvent. Its concatenated task, sub-task
         * and target ids must equal this holder's current ids for an item, so events for a task
         * this row no longer shows are ignored. The activity records the status before the row is
         * redrawn.
         */
        public Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==12){
                    TransferProgressEvent progressEvent= (TransferProgressEvent) msg.obj;
                    String taskSubId=progressEvent.taskId+progressEvent.subTaskId+progressEvent.targetId;
                    for(ModelCategoryItem categoryItem:items.dataList){
                        if(taskSubId.equals(taskId+categoryItem.subTaskId+targetId)){

                            activity.updateSubTaskStatus(progressEvent.taskId+progressEvent.targetId,progressEvent.subTaskId,progressEvent.status,adapter.findCategoryType(groupPosition,childPosition),progressEvent.progress);
                            updateItem(categoryItem,progressEvent.subTaskId,progressEvent.status,progressEvent.progress);
                        }
                    }

                }
            }
        };

        /**
         * Status 1 updates the bar. Any other status redraws only once isAllDone holds, showing
         * the open button if any item has status 2, and otherwise an error display for an incoming
         * status of 3 or 4.
         */
        public void updateItem(ModelCategoryItem item, String subId, int status, long progress) {
            if (status ==1) {
                progressBar.setVisibility(View.VISIBLE);
                // This item is excluded so its old progress is replaced rather than added. Its
                // stored progress is updated only after the sum.
                long success = sumSizeExcluding(item.subTaskId) + progress;
                int progressResult = totalSize > 0 ? (int) (1000L * success / totalSize) : 0;
                if(progressResult>1000){
                    progressResult=1000;
                    success=totalSize;
                }
                progressBar.setProgress(progressResult);
                item.setProgress(progress);
                sizeText.setText(FileUtils.formatFileSize(success) + "/" + FileUtils.formatFileSize(totalSize));
            } else if (isAllDone()) {
                // The list is captured here and read later by the click listener, so it reflects
                // the statuses at this update.
                final List<ModelCategoryItem> doneItems = getDoneItems();
                if (doneItems.size() > 0) {
                    sizeText.setText(FileUtils.formatFileSize(totalSize));
                    errorText.setVisibility(View.INVISIBLE);
                    cancelButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    operateButton.setVisibility(View.VISIBLE);
                    operateButton.setText(R.string.operate_open);
                    operateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppConfig.contactImportList.clear();
                            AppConfig.contactImportList.addAll(doneItems);
                            Bundle bundle = new Bundle();
                            bundle.putInt("from", 0);
                            ActivityNavigator.startActivity(activity,ContactsImportActivity.class, bundle);

                        }
                    });
                } else {
                    if (status == 3) {
                        sizeText.setText(FileUtils.formatFileSize(totalSize));
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText("");
                        cancelButton.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        operateButton.setVisibility(View.INVISIBLE);
                    } else if (status == 4) {
                        sizeText.setText(FileUtils.formatFileSize(totalSize));
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText("");
                        cancelButton.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        operateButton.setVisibility(View.INVISIBLE);
                    }
                }

            }


        }
    }


}
