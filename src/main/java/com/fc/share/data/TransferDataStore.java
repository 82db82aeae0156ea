/*
 * A SQLite-backed singleton with two tables. One stores each task as Gson JSON, keyed by task and
 * target; the other stores subtask results, keyed by task, peer and subtask. getHistory rebuilds
 * the tasks newest first and fills each item's status from the result table. Every method locks
 * the instance, so saves, clear and the multi-query read never interleave in this process.
 */
package com.fc.share.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fc.share.FcShareApp;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 传输记录: 发送和接收的任务，以及每个子任务的结果
 */
public class TransferDataStore extends SQLiteOpenHelper {

    private static TransferDataStore instance;

    private TransferDataStore() {
        // The application context is taken from FcShareApp, so FcShareApp.getInstance() must
        // already return the app before the first getInstance here.
        super(FcShareApp.getInstance().getApplicationContext(), "transfer.db", null, 1);
    }

    public static synchronized TransferDataStore getInstance() {
        if (instance == null) {
            instance = new TransferDataStore();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite keys make a second save for the same key replace the row instead of adding
        // a duplicate.
        db.execSQL("CREATE TABLE task (task_id TEXT, target_id TEXT, json TEXT, time INTEGER, PRIMARY KEY (task_id, target_id))");
        db.execSQL("CREATE TABLE result (task_id TEXT, peer_id TEXT, sub_task_id TEXT, state INTEGER, msg TEXT, PRIMARY KEY (task_id, peer_id, sub_task_id))");
    }

    /**
     * No migration steps; raising the version number would leave the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //记下一个任务(发送方 targetId 是接收者，接收方是发送者)
    public synchronized void saveTask(ModelTask task) {
        ContentValues values = new ContentValues();
        values.put("task_id", task.taskId);
        values.put("target_id", task.targetId);
        values.put("json", new Gson().toJson(task));
        // The save time orders the history, so saving a task again moves it to the front because
        // the replaced row gets a new time.
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("task", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    //子任务的结果: 2 完成 3 取消 4 失败
    public synchronized void saveSubTaskResult(String taskId, String peerId, String subTaskId, int state, String msg) {
        ContentValues values = new ContentValues();
        values.put("task_id", taskId);
        values.put("peer_id", peerId);
        values.put("sub_task_id", subTaskId);
        values.put("state", state);
        values.put("msg", msg);
        // Saving again for the same task, peer and subtask overwrites both state and msg.
        getWritableDatabase().insertWithOnConflict("result", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    //所有记下的任务，新的在前，子任务带着保存的结果
    public synchronized List<ModelTask> getHistory() {
        List<ModelTask> tasks = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT json FROM task ORDER BY time DESC", null);
        while (cursor.moveToNext()) {
            tasks.add(new Gson().fromJson(cursor.getString(0), ModelTask.class));
        }
        cursor.close();
        for (ModelTask task : tasks) {
            for (ModelCategoryList cl : task.data.data) {
                for (ModelCategoryItem item : cl.dataList) {
                    // The lookup uses task.targetId as peer_id, so a result is found only when it
                    // was saved with the task's target id.
                    Cursor c = db.rawQuery("SELECT state FROM result WHERE task_id=? AND peer_id=? AND sub_task_id=?",
                            new String[]{task.taskId, task.targetId, item.subTaskId});
                    // With no saved result the status becomes 0, replacing the status that Gson
                    // restored from the JSON.
                    item.setStatus(c.moveToFirst() ? c.getInt(0) : 0);
                    c.close();
                }
            }
        }
        return tasks;
    }

    public synchronized void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("task", null, null);
        db.delete("result", null, null);
    }
}
