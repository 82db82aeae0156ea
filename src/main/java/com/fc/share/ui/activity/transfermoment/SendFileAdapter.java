/*
 * Binds one child row of the sending task list, where each row stands for a category list of
 * sub-task items and shows their count, a category icon, a combined size, and either a progress
 * bar with a cancel button or a finished state. getView reuses or inflates the row and stores the
 * task ids and positions in a SendFileViewHolder. It then registers that holder's Handler with
 * FileSocketServer for every sub-task and calls bindTaskState to draw the current snapshot. Later
 * progress arrives as messages on the holder's Handler, which updates the matching item, redraws
 * the row through updateItem and asks the activity to refresh its task list. Progress is kept on a
 * scale of 0 to 1000.
 */
package com.fc.share.ui.activity.transfermoment;

import android.graphics.Bitmap;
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
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.data.thumbnail.ImageLoadError;
import com.fc.share.data.thumbnail.ImageLoadListener;
import com.fc.share.data.thumbnail.ImageLoader;
import com.fc.share.data.thumbnail.ImageRequest;
import com.fc.share.transfer.socket.FileSocketServer;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.ui.model.ProgressMessage;
import com.fc.share.util.FileUtils;
import com.fc.share.util.Logger;

import java.util.List;

public class SendFileAdapter {

    private TransferDoorActivity activity;
    private TransferDoorListAdapter adapter;

    /**
     * The list adapter supplies child data and category types. The activity receives sub-task
     * status updates, cancel signals and refresh requests.
     */
    public SendFileAdapter(TransferDoorListAdapter adapter,TransferDoorActivity activity) {
        this.activity = activity;
        this.adapter=adapter;
    }

    /**
     * The child at groupPosition/childPosition must be a ModelCategoryList whose first item has at
     * least one file, because that file's url picks the icon. A reused view brings back its holder
     * through the view tag, so every holder field set below overwrites what the previous row left.
     */
    public View getView(ModelTask task, int groupPosition, int childPosition, boolean isLastChild,

                        View convertView, ViewGroup parent) {
        SendFileViewHolder viewHolder;


        if (convertView == null) {

            viewHolder = new SendFileViewHolder();
            convertView = View.inflate(activity.getApplicationContext(),
                    R.layout.view_sendfile_item, null);
            viewHolder.root = (LinearLayout) convertView.findViewById(R.id.root);

            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.topDivider = (ImageView) convertView.findViewById(R.id.topDivider);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.sizeText = (TextView) convertView.findViewById(R.id.size);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            viewHolder.errorText = (TextView) convertView.findViewById(R.id.error);
            viewHolder.cancelButton = (Button) convertView.findViewById(R.id.cancel);
            viewHolder.operateButton = (Button) convertView.findViewById(R.id.operate);
            // A max of 1000 matches the per-mille values computed in bindTaskState and updateItem.
            viewHolder.progressBar.setMax(1000);
            viewHolder.progressBar.setProgress(0);
            convertView.setTag(viewHolder);
        } else {
            Logger.debug("tag","view!=null");
            viewHolder = (SendFileViewHolder) convertView.getTag();
        }
        viewHolder.taskId="";
        viewHolder.targetId="";
        viewHolder.groupPosition = groupPosition;
        viewHolder.childPosition = childPosition;
        // A group with a single file type gets no top divider and one background. Otherwise the
        // last child and the other children get different backgrounds, and padding is cleared.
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


        // totalSize is the denominator for every progress calculation this row makes, here and in
        // the holder.
        viewHolder.totalSize = viewHolder.items.getTypeTaskSize();

        viewHolder.sizeText.setText(FileUtils.formatFileSize(viewHolder.totalSize));



        List<ModelCategoryItem> dotaskList=viewHolder.items.dataList;

        // Every sub-task in the category registers the same holder Handler under the task,
        // sub-task and target ids, so updates for any item in the row arrive in one place.
        for(ModelCategoryItem categoryItem:dotaskList){

            FileSocketServer.getInstance().registerSubTaskHandler(viewHolder.taskId,categoryItem.subTaskId,viewHolder.targetId,viewHolder.handler);
        }

        // The name field shows the number of items in the category, not a file name.
        viewHolder.nameText.setText(viewHolder.items.dataList.size() + "");

        // An empty dataList or fileList throws here.
        String path=viewHolder.items.dataList.get(0).fileList.get(0).url;

        int viewType=adapter.getCategoryType(groupPosition,childPosition);
        setFileIcon(viewHolder.icon, viewType, path);

        bindTaskState(task,viewHolder);
        return convertView;
    }

    /**
     * Category type 1 resolves the file's own type from its path and re-enters with a mapped type
     * (3→2, 5→3, 6→5, 4→4), shows the contact icon for 10, or falls back to a resolver icon. Types
     * 2 to 5 set a placeholder icon and background, then start an asynchronous thumbnail load.
     * Type 6 sets a fixed icon. Any other value leaves the view unchanged. For example, a path
     * resolved as 5 re-enters as 3 and loads a thumbnail with a default size of 100.
     */
    public void setFileIcon(ImageView v, int fileType, String longName){
        switch (fileType){
            case 1:
                int localType= FileTypeResolver.getFileType(longName);
                if(localType==3){
                    setFileIcon(v,2,longName);
                }else if(localType==5){
                    setFileIcon(v,3,longName);
                }else if(localType==6){
                    setFileIcon(v,5,longName);
                }else if(localType==4){
                    setFileIcon(v,4,longName);
                }else if(localType==10){
                    // shares the contact icon
                    applyIcon(v,ImageView.ScaleType.CENTER,com.jalrazo.aaa.a.R.id.right_side,R.drawable.bg_shape_file_contact);
                }else{
                    // The background is cleared so no placeholder from a reused view shows behind
                    // the resolver icon.
                    v.setScaleType(ImageView.ScaleType.FIT_XY);
                    v.setBackgroundResource(0);
                    v.setImageResource(FileTypeResolver.getFileIcon(localType,longName));
                }
                break;
            case 2:
                applyIcon(v,ImageView.ScaleType.CENTER,com.jalrazo.aaa.a.R.id.right,R.drawable.bg_shape_file_app);
                loadThumbnail(v,2,longName,0);
                break;
            case 3:
                applyIcon(v,ImageView.ScaleType.CENTER,com.jalrazo.aaa.a.R.id.text,R.drawable.bg_shape_file_picture);
                loadThumbnail(v,3,longName,100);
                break;
            case 5:
                applyIcon(v,ImageView.ScaleType.CENTER,com.jalrazo.aaa.a.R.id.time,com.jalrazo.aaa.a.R.id.confirm_tv);
                loadThumbnail(v,5,longName,0);
                break;
            case 4:
                applyIcon(v, ImageView.ScaleType.CENTER, com.jalrazo.aaa.a.R.id.tag_unhandled_key_event_manager, com.jalrazo.aaa.a.R.id.chronometer);
                loadThumbnail(v,4,longName,0);
                break;
            case 6:

                applyIcon(v,ImageView.ScaleType.CENTER,com.jalrazo.aaa.a.R.id.right_side,R.drawable.bg_shape_file_contact);
                break;
            default:

        }

    }

    private void applyIcon(ImageView v, ImageView.ScaleType scaleType, int iconresId, int backgroundId
    ) {
        v.setScaleType(scaleType);
        v.setImageResource(iconresId);
        v.setBackgroundResource(backgroundId);
    }

    /**
     * The request is keyed by path, so the same file maps to one cache entry. defaultres becomes
     * both default width and height, and only the picture case passes a non-zero value. Only a
     * non-null bitmap changes the view. Start, error and cancel leave the placeholder that
     * applyIcon set.
     */
    private void loadThumbnail(final ImageView imageView, int type, String path,int defaultres){

        ImageRequest imageRequest = new ImageRequest();
        imageRequest.requestType = 1;
        imageRequest.fileType = type;
        imageRequest.path = path;

        imageRequest.cacheKey = path;

        imageRequest.defaultWidth = defaultres;
        imageRequest.defaultHeight = defaultres;

        ImageLoader.getInstance().load(imageRequest, imageView, new ImageLoadListener() {
            @Override
            public void onLoadStarted(ImageRequest imageRequest, View view) {

            }

            @Override
            public void onLoadComplete(ImageRequest imageRequest, View v, Bitmap loadedImage) {

                if (loadedImage != null) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageBitmap(loadedImage);
                    imageView.setBackgroundResource(0);
                }

            }

            @Override
            public void onLoadError(ImageRequest imageRequest, View view, ImageLoadError failReason) {

            }

            @Override
            public void onLoadCancelled(ImageRequest imageRequest, View view) {

            }


        });
    }

    /**
     * Draws the row from the items' current statuses. When no item has status 0 or 1, the progress
     * bar and both buttons are hidden. Otherwise the bar shows the completed share and cancel is
     * offered.
     */
    private void bindTaskState(final ModelTask task, final SendFileViewHolder holder) {


        if (holder.isAllDone()) {
            holder.sizeText.setText(FileUtils.formatFileSize(holder.totalSize));
            holder.cancelButton.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.operateButton.setVisibility(View.INVISIBLE);
            // Only the last item's status decides the error text. A status other than 2, 3 or 4
            // leaves the text as the reused view had it.
            int statusValue=holder.items.dataList.get(holder.items.dataList.size()-1).getStatus();
            if (statusValue== 2) {
                holder.errorText.setVisibility(View.INVISIBLE);
            }else if(statusValue== 3){
                holder.errorText.setVisibility(View.VISIBLE);
                holder.errorText.setText("");
            }else if(statusValue==4){
                holder.errorText.setVisibility(View.VISIBLE);
                holder.errorText.setText("");
            }
        } else {
            // Passing "-1" skips only an item with that id, so this sums reported progress of
            // status-1 items and full sizes of items at status 2 and above. Example: totalSize
            // 2000, one finished item of 800 and one status-1 item at 300 gives 1100, so
            // 1000*1100/2000 = 550.
            long success = holder.sumSizeExcluding("-1");
            holder.progressBar.setVisibility(View.VISIBLE);
            // The long multiplication before dividing avoids int overflow. A zero total shows 0
            // instead of dividing by zero. The cap also clamps the shown size when reported
            // progress exceeds the total.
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
            // Clicks that isFastDoubleClick flags are dropped. Otherwise the activity is told
            // status "6" for the task, and TransferStateManager cancels it with the same code.
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
     * Per-row state: view references, the bound category list and ids, and a Handler through which
     * sub-task progress reaches this row. Because views are recycled, items and ids change
     * whenever getView rebinds the holder.
     */
    class SendFileViewHolder {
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

        public long totalSize;
        public String taskId;
        public String targetId;

        /**
         * Adds up bytes done: status 1 adds the item's stored progress, status 0 adds nothing, and
         * any other status adds the item's full size. The item with the given sub-task id is
         * skipped so the caller can add a newer value for it.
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
         * Acts only on what 12 carrying a ProgressMessage. The message's task, sub-task and
         * receiver ids are concatenated and compared with this holder's current task, each item's
         * sub-task and the target. A message for a task the row no longer shows finds no match and
         * is ignored. For a match, the activity records the new status before the row redraws.
         */
        public Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==12){
                    ProgressMessage progressMessage= (ProgressMessage) msg.obj;
                    String taskSubId=progressMessage.taskId+progressMessage.subTaskId+progressMessage.receiverId;
                    for(ModelCategoryItem categoryItem:items.dataList){
                        if(taskSubId.equals(taskId+categoryItem.subTaskId+targetId)){
                            activity.updateSubTaskStatus(progressMessage.taskId+progressMessage.receiverId,progressMessage.subTaskId,progressMessage.state,adapter.findCategoryType(groupPosition,childPosition),progressMessage.transferredSize);
                            updateItem(categoryItem,progressMessage.subTaskId,progressMessage.state,progressMessage.transferredSize);
                        }
                    }

                }
            }
        };

        /**
         * Status 1 recomputes the bar from the other items plus the new progress. Any other status
         * changes the views only once isAllDone holds. Example: totalSize 1000, other items
         * summing 400 and progress 250 give 650.
         */
        public void updateItem(ModelCategoryItem item, String subId, int status, long progress) {
            Logger.debug("tag","change send subId=="+subId+"status=="+status);
            if (status == 1) {
                progressBar.setVisibility(View.VISIBLE);
                // Excluding this item and adding the new value avoids counting its old progress.
                // The item's stored progress is updated only after the sum.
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

                sizeText.setText(FileUtils.formatFileSize(totalSize));
                cancelButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                operateButton.setVisibility(View.INVISIBLE);

                 // Here the incoming status, not the last item's, picks the error text.
                 if (status == 2) {
                    errorText.setVisibility(View.INVISIBLE);
                }  else if (status == 3) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("");

                } else if (status == 4) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("");

                }
            }
            // Called for every handled message, including status 1 updates.
            activity.refreshTaskList();

        }
    }


}
