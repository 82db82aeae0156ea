/*
 * Runs one transfer session in either direction and lists its tasks and status texts as groups of
 * an ExpandableListView. Receiving opens a hotspot named by myId, starts the radar and listens on
 * a TaskChannel; an incoming "task" message is saved, handed to TransferTaskManager and shown.
 * Sending builds a ModelTask from the extras, starts the file and thumbnail servers, scans for
 * hotspots named the same way, joins the chosen one and sends the task over a connected
 * TaskChannel. Row renderers report back through updateSubTaskStatus and sendTaskStatus. The two
 * sides exchange "status" and "subStatus" messages, and onDestroy closes the channel and stops the
 * servers.
 */
package com.fc.share.ui.activity.transfermoment;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fc.share.ap.ApListener;
import com.fc.share.ap.ApManager;
import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.fc.share.data.TransferDataStore;
import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.core.transfer.TransferStateManager;
import com.fc.share.transfer.socket.FileSocketServer;
import com.fc.share.transfer.socket.TaskChannel;
import com.fc.share.transfer.socket.ThumbnailSocketServer;
import com.fc.share.transfer.socket.client.TaskCallback;
import com.fc.share.transfer.socket.client.TransferTaskManager;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.ui.adapter.DialogCallback;
import com.fc.share.ui.adapter.DialogController;
import com.fc.share.ui.item.ListItem;
import com.fc.share.ui.item.TextItem;
import com.fc.share.ui.model.FriendItem;
import com.fc.share.ui.view.ActionHandler;
import com.fc.share.ui.view.ViewRadar;
import com.fc.share.ui.view.ViewTitle;
import com.fc.share.util.ActivityNavigator;
import com.fc.share.util.FileUtils;
import com.fc.share.util.PermissionUtils;
import com.fc.share.util.PrefsHelper;
import com.feiniaokc.fc.R;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 传输界面。extra type 9: 接收(打开热点，雷达等待发送方交来任务，再逐个下载);
 * 否则发送 extra files 中的文件(选择好友，交出任务，由 :2727 和 :2828 提供文件和缩略图)。
 */
public class TransferDoorActivity extends BaseActivity implements ActionHandler, TaskChannel.Listener {

    private View waitLayout;
    private ViewRadar radar;
    private ExpandableListView listView;
    private TransferDoorListAdapter adapter;
    /**
     * Every task shown in the list; findTask and updateSubTaskStatus look up tasks only here.
     */
    private final List<ModelTask> tasks = new ArrayList<>();
    //已告诉对方的子任务结果
    private final Set<String> reported = new HashSet<>();
    /**
     * On the receiving side this is the listening channel; on the sending side it is the connected
     * one. onClosed reacts only to this instance.
     */
    private TaskChannel channel;
    /**
     * Set only by startSend, so stopServers stops the servers just when this activity started
     * them, and only once.
     */
    private boolean serversStarted;
    private ModelTask sendTask;
    private DialogController friendsDialog;
    /**
     * Stays empty until the peer's nickname is known from the chosen friend or from an incoming
     * task message.
     */
    private String peerName = "";
    private final ApListener apListener = new ApListener() {
        @Override
        public void onApResult(int code, String ssid, String pwd) {
            // Any nonzero code adds a failure line; success adds nothing.
            if (code != 0) {
                addText(getString(R.string.transfer_connect_failed));
            }
        }
    };

    //整个发送任务结束(what=11): arg1 2 完成 3 取消
    private final Handler taskHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 11) {
                // arg1 3 shows cancelled; any other value shows finished.
                addText(getString(msg.arg1 == 3 ? R.string.transfer_cancelled : R.string.transfer_finished));
            }
        }
    };

    @Override
    protected void initContent() {
        setContentView(R.layout.aty_transfer_door);
        waitLayout = findViewById(R.id.waitLayout);
        radar = (ViewRadar) findViewById(R.id.radar);
        listView = (ExpandableListView) findViewById(R.id.list);
        adapter = new TransferDoorListAdapter(this);
        listView.setAdapter(adapter);
        // Any type other than 9, including a missing extra (default 0), means sending.
        boolean receiving = getIntent().getIntExtra("type", 0) == 9;
        ((ViewTitle) findViewById(R.id.viewTitle)).initTitleRes(this,
                receiving ? R.string.transfer_title_receive : R.string.transfer_title_send);
        if (receiving) {
            startReceiveWait();
        } else {
            startSend(getIntent().getStringArrayListExtra("files"), getIntent().getStringArrayListExtra("names"));
        }
    }

    //接收: 打开热点(名称带着头像和昵称)，雷达扫描，等发送方连上
    private void startReceiveWait() {
        waitLayout.setVisibility(View.VISIBLE);
        radar.startScan();
        ((TextView) findViewById(R.id.waitText)).setText(getString(R.string.transfer_wait, AppConfig.userInfo.nick));
        // The hotspot needs fine location; without it the user is asked first, as WebFreeActivity does.
        PermissionUtils.openApWithLocation(this, this::openAp);
        // Listening starts right away without waiting for the permission answer. On IOException
        // only a text is added and channel stays null, so later status messages are not sent.
        try {
            channel = TaskChannel.listen(this);
        } catch (IOException e) {
            addText(getString(R.string.transfer_connect_failed));
        }
    }

    private void openAp() {
        // The hotspot SSID is myId, which is the form showFriends looks for on the sender; the
        // password comes from the "apPwd" preference, empty by default.
        ApManager.getInstance().openAp(myId(), PrefsHelper.getInstance().getString("apPwd", ""), apListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location permission answer opens the hotspot if granted, or adds the failure text if
        // refused.
        PermissionUtils.onLocationResult(requestCode, grantResults, this::openAp,
                () -> addText(getString(R.string.transfer_connect_failed)));
    }

    //发送: 建任务，启动文件和缩略图服务，选择好友
    private void startSend(List<String> paths, List<String> names) {
        // A null path list gives a task with no files; names may stay null, and buildTask then
        // falls back to file names.
        sendTask = buildTask(paths == null ? new ArrayList<String>() : paths, names);
        FileSocketServer.getInstance().start();
        ThumbnailSocketServer.getInstance().start();
        serversStarted = true;
        showFriends();
    }

    //每个文件一个子任务，按类型分类; 文件名取 names(没有时取路径中的名字)，同一任务中重名的加 (n)
    private ModelTask buildTask(List<String> paths, List<String> names) {
        Set<String> used = new HashSet<>();
        ModelTask task = new ModelTask();
        // The task id is the current time in milliseconds.
        task.taskId = String.valueOf(System.currentTimeMillis());
        task.type = 10;
        task.data = new ModelTask.TaskData();
        task.data.data = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            File f = new File(paths.get(i));
            int type = categoryOf(FileTypeResolver.getFileType(f.getName()));
            ModelCategoryList cl = null;
            // Category types are unique within the task, so this search finds at most one list for
            // the type.
            for (ModelCategoryList l : task.data.data) {
                if (l.type == type) {
                    cl = l;
                }
            }
            if (cl == null) {
                cl = new ModelCategoryList();
                cl.type = type;
                cl.dataList = new ArrayList<>();
                task.data.data.add(cl);
            }
            ModeFileInfor file = new ModeFileInfor();
            // When given, names must line up with paths by index.
            String name = names == null ? f.getName() : names.get(i);
            file.name = name;
            // 接收方按名字保存，存储不分大小写
            for (int n = 1; !used.add(file.name.toLowerCase(Locale.US)); n++) {
                // With two files named "a.jpg", the first is added as is. The second fails the add
                // and becomes numberedName("a.jpg", 1); n keeps growing until the lower-cased name
                // is unused.
                file.name = FileUtils.numberedName(name, n);
            }
            file.url = f.getPath();
            file.size = f.length();
            ModelCategoryItem item = new ModelCategoryItem();
            // Sub-task ids are the 1-based positions in paths ("1", "2", ...), unique across all
            // categories of the task.
            item.subTaskId = String.valueOf(i + 1);
            item.fileList = new ArrayList<>();
            item.fileList.add(file);
            cl.dataList.add(item);
        }
        for (ModelCategoryList cl : task.data.data) {
            // Runs only after every item is added, so each list's sub-task count covers all of its
            // files.
            cl.setSubTaskSize();
        }
        return task;
    }

    //文件类型(3 apk, 4 音频, 5 图片, 6 视频, 10 vcf)到分类(2 应用, 4 音乐, 3 图片, 5 视频, 6 联系人, 1 文档)
    private static int categoryOf(int fileType) {
        // For example, file type 5 lands in category 3; any type not listed goes to category 1.
        switch (fileType) {
            case 3:
                return 2;
            case 4:
                return 4;
            case 5:
                return 3;
            case 6:
                return 5;
            case 10:
                return 6;
            default:
                return 1;
        }
    }

    //附近的好友: 热点名 "K"+头像+"-"+编码的昵称
    private void showFriends() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // startScan only requests a scan; the results read next are whatever the system already
        // has.
        wifi.startScan();
        final List<FriendItem> friends = new ArrayList<>();
        for (ScanResult result : wifi.getScanResults()) {
            String ssid = result.SSID;
            int dash = ssid == null ? -1 : ssid.indexOf('-');
            // dash > 1 needs at least one character between "K" and the first dash; "K7-Tom" gives
            // head "7" and nickname "Tom".
            if (dash > 1 && ssid.startsWith("K")) {
                FriendItem friend = new FriendItem();
                friend.name = ssid;
                friend.head = ssid.substring(1, dash);
                try {
                    // The nickname part is URL-decoded as UTF-8; if decoding throws, the raw text
                    // is kept.
                    friend.nickname = URLDecoder.decode(ssid.substring(dash + 1), "UTF-8");
                } catch (Exception e) {
                    friend.nickname = ssid.substring(dash + 1);
                }
                friends.add(friend);
            }
        }
        // With no matching hotspot, only a text is added and no dialog opens, so nothing is sent.
        if (friends.isEmpty()) {
            addText(getString(R.string.transfer_no_friend));
            return;
        }
        friendsDialog = new DialogController(this);
        friendsDialog.createDialog(10, new DialogCallback() {
            @Override
            public void onConfirm() {
                // The first listed friend whose SSID is selected gets the task; if none is
                // selected, the dialog stays open.
                List<String> names = friendsDialog.getSelectedItems();
                for (FriendItem friend : friends) {
                    if (names.contains(friend.name)) {
                        friendsDialog.dismiss();
                        sendTo(friend);
                        return;
                    }
                }
            }

            @Override
            public void onCancel() {
                // Cancelling the friend dialog closes the whole activity.
                onBack();
            }
        });
        friendsDialog.showFileList(friends);
        friendsDialog.show();
    }

    //加入好友的热点，把任务交给它
    private void sendTo(FriendItem friend) {
        peerName = friend.nickname;
        // targetId must be set before the task is added, saved and registered below, because those
        // calls are keyed by it.
        sendTask.targetId = friend.name;
        joinWifi(friend.name);
        com.fc.share.task.manager.TransferStateManager.getInstance().addTask(sendTask);
        TransferDataStore.getInstance().saveTask(sendTask);
        // taskHandler receives the whole-task end message (what 11) for this task and target.
        FileSocketServer.getInstance().registerHandler(sendTask.taskId, sendTask.targetId, taskHandler);
        addTask(sendTask, 2);
        // The channel connects right after the join request; joinWifi does not wait for the
        // network to come up.
        channel = TaskChannel.connect(this, this);
        try {
            JSONObject task = new JSONObject(new Gson().toJson(sendTask));
            // The copy sent to the peer names this device as target and carries type 9, so the
            // receiver stores it as a received task; the local sendTask keeps the friend as
            // target.
            task.put("targetId", myId());
            task.put("type", 9);
            channel.send(new JSONObject().put("cmd", "task").put("receiverId", friend.name)
                    .put("nick", AppConfig.userInfo.nick).put("task", task));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID in double quotes; key management NONE describes an
        // open network.
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int id = wifi.addNetwork(config);
        // addNetwork returns -1 on failure, and then no network is enabled.
        if (id != -1) {
            wifi.enableNetwork(id, true);
        }
    }

    //本机的 id，与热点名相同
    private static String myId() {
        // The same "K" + head + "-" + encoded nickname form that showFriends parses, and the SSID
        // the hotspot opens with.
        return "K" + AppConfig.userInfo.headName + "-" + FileUtils.encode(AppConfig.userInfo.nick);
    }

    @Override
    public void onMessage(TaskChannel channel, JSONObject message) {
        String cmd = message.optString("cmd");
        if ("task".equals(cmd)) {
            // The receiver takes the sender's address from the channel, and that is where the
            // image renderers fetch thumbnails.
            ModelTask task = new Gson().fromJson(message.optJSONObject("task").toString(), ModelTask.class);
            task.serverIp = channel.getPeerIp();
            peerName = message.optString("nick");
            // Once a task arrives the wait screen is hidden for good; later task messages add more
            // groups.
            radar.stopScan();
            waitLayout.setVisibility(View.GONE);
            // chooseSaveNames runs before the task is saved and started, so both work on the same
            // task object after it.
            TaskCallback.chooseSaveNames(task);
            TransferDataStore.getInstance().saveTask(task);
            TransferTaskManager.getInstance().startTask(task, message.optString("receiverId"));
            addTask(task, 3);
            return;
        }
        // All other commands must name a task already in the list; unknown ids are ignored.
        ModelTask task = findTask(message.optString("taskId"));
        if (task == null) {
            return;
        }
        // Only status "6" (cancel) is acted on here; other status values are ignored.
        if ("status".equals(cmd) && "6".equals(message.optString("status"))) {
            TransferStateManager.getInstance().cancelTask(task.taskId, task.targetId, 6);
            addText(getString(R.string.transfer_peer_cancelled));
        } else if ("subStatus".equals(cmd)) {
            //对方的结果用于本方还没结束的子任务
            ModelCategoryItem item = findItem(task, message.optString("subTaskId"));
            // The peer's result is applied only while the local item is at 0 or 1, so a result
            // already reached here is never overwritten.
            if (item != null && (item.getStatus() == 0 || item.getStatus() == 1)) {
                item.setStatus(message.optInt("status"));
                refreshTaskList();
            }
        }
    }

    @Override
    public void onClosed(TaskChannel channel) {
        // Closing of any channel other than the current one is ignored.
        if (channel == this.channel) {
            addText(getString(R.string.transfer_closed));
            stopServers();
        }
    }

    //把任务状态告诉对方，status "6": 取消
    public void sendTaskStatus(String taskId, String status, String extra, String targetId) {
        // With no channel the peer is not told, but the cancel text is still shown for status "6".
        if (channel != null) {
            try {
                channel.send(new JSONObject().put("cmd", "status").put("taskId", taskId)
                        .put("status", status).put("extra", extra));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if ("6".equals(status)) {
            addText(getString(R.string.transfer_cancelled));
        }
    }

    //记下子任务的状态和进度，结束时告诉对方
    public void updateSubTaskStatus(String taskKey, String subTaskId, int status, int categoryType, long progress) {
        for (ModelTask task : tasks) {
            // The key is taskId + targetId, as built in PhotoItemRenderer.onProgress.
            if ((task.taskId + task.targetId).equals(taskKey)) {
                ModelCategoryItem item = findItem(task, subTaskId);
                // An unknown sub-task ends the search without changing anything.
                if (item == null) {
                    return;
                }
                item.setStatus(status);
                item.setProgress(progress);
                // Only statuses 2 and above are sent. For key "100K7-Tom", sub-task "3" and status
                // 2, the entry is "100K7-Tom32"; a repeated message with the same status fails the
                // add and sends nothing.
                if (status >= 2 && channel != null && reported.add(taskKey + subTaskId + status)) {
                    try {
                        channel.send(new JSONObject().put("cmd", "subStatus").put("taskId", task.taskId)
                                .put("subTaskId", subTaskId).put("status", status));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Task keys are unique in the list, so the search stops after the first match.
                return;
            }
        }
    }

    public void refreshTaskList() {
        adapter.notifyDataSetChanged();
    }

    public String getPeerName() {
        return peerName;
    }

    private void addTask(ModelTask task, int listType) {
        tasks.add(task);
        // List type 2 is used for sending tasks, 3 for received ones and 4 for text lines; each
        // addition becomes a new group at the end.
        adapter.addItem(new ListItem(listType, task));
        // The new group is always the last, so expanding the last index opens it.
        listView.expandGroup(adapter.getGroupCount() - 1);
    }

    private void addText(String text) {
        adapter.addItem(new ListItem(4, new TextItem(text)));
        listView.expandGroup(adapter.getGroupCount() - 1);
    }

    private ModelTask findTask(String taskId) {
        for (ModelTask task : tasks) {
            if (task.taskId.equals(taskId)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Sub-task ids are unique within a task, so the first match is the only one.
     */
    private static ModelCategoryItem findItem(ModelTask task, String subTaskId) {
        for (ModelCategoryList cl : task.data.data) {
            for (ModelCategoryItem item : cl.dataList) {
                if (item.subTaskId.equals(subTaskId)) {
                    return item;
                }
            }
        }
        return null;
    }

    private void stopServers() {
        if (serversStarted) {
            // The flag is cleared first, so a second call from onClosed or onDestroy does nothing.
            serversStarted = false;
            FileSocketServer.getInstance().stop();
            ThumbnailSocketServer.getInstance().stop();
        }
    }

    @Override
    public void onBack() {
        ActivityNavigator.finishActivity(this);
    }

    //会话结束: 关掉连接和服务
    @Override
    protected void onDestroy() {
        // Runs in both directions; on the receiving side stopServers does nothing because
        // serversStarted is never set.
        if (channel != null) {
            channel.close();
        }
        stopServers();
        radar.stopScan();
        ApManager.getInstance().removeListener(apListener);
        super.onDestroy();
    }
}
