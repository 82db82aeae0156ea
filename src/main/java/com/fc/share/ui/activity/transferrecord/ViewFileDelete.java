/*
 * Lists a folder's contents for the delete screen and keeps the selection over them. setData,
 * openItem and loadDirectory each empty the adapter and call setFileListData, which scans the
 * folder on a new thread and posts two lists back through the Handler. handleMessage drops results
 * from all but the latest scan, sorts folders and files apart, joins them folders first and gives
 * the result to FileDeleteAdapter. setActivity must run before any load, since it creates the
 * adapter and sets the activity used for showLoading and the other callbacks.
 */
package com.fc.share.ui.activity.transferrecord;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fc.share.ui.activity.RecvFileActivity;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.ui.bean.FileInfo;
import com.fc.share.util.FileUtils;
import com.feiniaokc.fc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewFileDelete extends LinearLayout implements Handler.Callback{
    private RecvFileActivity activity;
    private ViewFileDeleteTitle title;
    private ListView listView;
    private FileDeleteAdapter adapter;
    /**
     * After a load this is the same list object the adapter displays, so checked flags set here
     * show in the rows after notifyDataSetChanged.
     */
    private List<FileInfo> fileList;
    //辅助列表：文件夹和文件分别存储
    private List<FileInfo> pendingFiles;
    /**
     * Created in initViews with this view as its callback, on the thread that constructs the view;
     * the worker thread only posts to it.
     */
    private Handler handler;
    //第几次加载，只显示最后一次的结果
    private int loadCount;
    public ViewFileDelete(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(getContext(), R.layout.view_file_delete, this);
        initViews();
    }
    private void initViews(){
        title = (ViewFileDeleteTitle) findViewById(R.id.title);
        listView = (ListView) findViewById(R.id.list);
        handler = new Handler(this);
        pendingFiles = new ArrayList<>();
        fileList = new ArrayList<>();
    }
    /**
     * Lists the path on a worker thread into lists of its own, then posts them with message 1 so
     * that sorting and the adapter update run in handleMessage on the handler's thread.
     */
    private void setFileListData(final String path) {
        activity.showLoading();
        // Each call raises loadCount, and the worker carries its own number in arg1. Example: two
        // quick calls give loads 1 and 2, so the message for load 1 arrives when loadCount is 2
        // and is ignored.
        final int load = ++loadCount;
        new Thread() {
            @Override
            public void run() {
                File file = new File(path);
                File[] files = file.listFiles();
                // Fresh lists for each scan, so a late thread never writes into lists the UI is
                // showing.
                List<FileInfo> pendingFiles = new ArrayList<>();
                List<FileInfo> fileList = new ArrayList<>();
                // listFiles returns null for a path that is not a readable folder; that case and
                // an empty folder both post two empty lists.
                if (files != null && files.length > 0) {
                    for (File entry : files) {
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.name = entry.getName();
                        fileInfo.path = entry.getPath();
                        fileInfo.lastModified = entry.lastModified();
                        if (entry.isDirectory()) {
                            // 1：文件夹
                            fileInfo.type = 1;
                            fileInfo.isDirectory = true;
                            fileList.add(fileInfo);
                        } else {
                            com.fc.share.util.Logger.debug("tag", "name:" + fileInfo.name + ": " + fileInfo.lastModified);
                            fileInfo.type = FileTypeResolver.getFileType(fileInfo.name);
                            fileInfo.isDirectory = false;
                            fileInfo.size = FileUtils.getFileSize(entry);
                            pendingFiles.add(fileInfo);
                        }
                    }
                }
                Message message=new Message();
                message.what=1;
                message.arg1=load;
                message.obj=new Object[]{fileList, pendingFiles};
                handler.sendMessage(message);
            }
        }.start();
    }
    //全选
    public int selectAll() {
        // Marks every entry, folders included, and returns the total; e.g. 3 folders and 5 files
        // give 8.
        Iterator<FileInfo> iterator = fileList.iterator();
        int count = 0;
        while (iterator.hasNext()) {
            FileInfo fileInfo = iterator.next();
            fileInfo.checked = true;
            ++count;
        }
        adapter.notifyDataSetChanged();
        return count;
    }
    public void setActivity(RecvFileActivity activity) {
        this.activity = activity;
        adapter = new FileDeleteAdapter(activity, this);
        listView.setAdapter(adapter);
    }
    public void openItem(FileInfo file){
        title.addTitleItem(file.path, file.name);
        adapter.clear();
        setFileListData(file.path);
    }
    public void loadDirectory(String path, int index) {
        adapter.clear();
        setFileListData(path);
    }
    public void deselectAll() {
        Iterator<FileInfo> iterator = fileList.iterator();
        while (iterator.hasNext()) {
            FileInfo fileInfo = iterator.next();
            fileInfo.checked = false;
        }
        adapter.notifyDataSetChanged();
    }
    public void deleteSelected() {
        boolean hasfile = true;
        int length = fileList.size();
        // Walks from the end so that remove(i) only shifts entries already visited.
        for (int i = length - 1; i > -1; --i) {
            FileInfo file = fileList.get(i);
            if (file.checked) {
                activity.deleteFile(new File(file.path));
                fileList.remove(i);
            }
        }
        if (fileList.size() > 0) {
            hasfile = true;
        } else {
            hasfile = false;
        }
        activity.onFilesDeleted(hasfile);
    }
    public void clearSelection() {
        if (fileList.size() > 0) {
            Iterator<FileInfo> iterator = fileList.iterator();
            while (iterator.hasNext()) {
                FileInfo fileInfo = iterator.next();
                fileInfo.checked = false;
            }
        }
        adapter.notifyDataSetChanged();
    }
    public void navigateUp() {
        title.goBack();
    }
    public void exitFileDelete() {
        activity.exitFileDelete();
    }
    public int getFileNumber(){
        return fileList.size();
    }
    /*
    文件夹和文件分别排序，按先文件夹再文件的顺序显示
     */
    @Override
    public boolean handleMessage(Message message) {
        // a folder left while it was loading
        if(message.what==1&&message.arg1!=loadCount){
            return false;
        }
        // Stale results return before this, so only the newest scan hides the loading view.
        activity.hideLoading();
        if(message.what==1){
            // Index 0 holds the folders and index 1 the files, matching the array built in
            // setFileListData.
            fileList=(List<FileInfo>) ((Object[]) message.obj)[0];
            pendingFiles=(List<FileInfo>) ((Object[]) message.obj)[1];
            if(fileList.size()>0){
                FileUtils.sortFiles(fileList);
            }if(pendingFiles.size()>0){
                FileUtils.sortFiles(pendingFiles);
                // Files are appended after the sorted folders; each load brings lists of its own.
                fileList.addAll(pendingFiles);
                pendingFiles.clear();
            }
            // Only the empty case is reported to the activity here.
            if (fileList.size() == 0) {
                activity.setHasFiles(false);
            }
            adapter.setFiles(fileList);
        }
        return false;
    }
    public void setData(String path){
        title.init(this, path, FileUtils.getFileName(path));
        adapter.clear();
        setFileListData(path);
    }
}
