/*
 * Serves one file download on an accepted socket. run reads a single JSON request whose body holds
 * the resume data, looks up the sub-task's expected size, then streams the local file from the
 * requested position until end of file or cancellation. Every state change, and at most one
 * progress update per 100 ms slot, goes through notifyState. notifyState writes the state into
 * TransferStateManager and posts a ProgressMessage to the sub-task Handler registered in
 * FileSocketServer. cancel and cancelIfConnected may be called from other threads; they act
 * through the volatile flag that the copy loop checks between chunks.
 */
package com.fc.share.transfer.socket;

import android.os.Handler;
import android.os.Message;

import com.fc.share.task.manager.TransferStateManager;
import com.fc.share.transfer.util.JsonConverter;
import com.fc.share.transfer.util.ShareRandomAccessFile;
import com.fc.share.data.AppConfig;
import com.fc.share.data.TransferDataStore;
import com.fc.share.data.model.ModelResumeDownloadData;
import com.fc.share.ui.model.ProgressMessage;
import com.fc.share.util.FileUtils;
import com.fc.share.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 文件发送方线程类，用于发送单个文件
 */
public class FileSendTask implements Runnable {


	/**
	 * Shared by the request read and the file copy, so the request must fit in one read of at most
	 * 4096 bytes. It is set to null in finally, so a task instance runs once.
	 */
	private byte[] buffer = new byte[4096];
	private Socket socket;
	private long startTime;
	/**
	 * Volatile because cancel runs on a caller thread while run polls it. Once set, it also makes
	 * notifyState publish nothing further.
	 */
	private volatile boolean cancelled;
	/**
	 * Counts only bytes written on this connection, while sentSize starts at the receiver's
	 * receivedSize. Example: resuming at 3000 of 10000 bytes ends with bytesWritten 7000 and
	 * sentSize 10000.
	 */
	private long bytesWritten;
	//已发送的字节数
	private long sentSize;
	//当前状态（1:发送中 2:完成 3:取消 4:失败）
	private int state;
	//接收到的断点数据
	private ModelResumeDownloadData resumeData;

	/**
	 * Takes ownership of the socket; run closes it on every path through finally.
	 */
	public FileSendTask(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		startTime=System.currentTimeMillis();
		android.os.Process.setThreadPriority(-19);
		BufferedInputStream in = null;
		BufferedOutputStream out=null;
		ShareRandomAccessFile raf=null;
		try {
			out=new BufferedOutputStream(socket.getOutputStream());
			in = new BufferedInputStream(socket.getInputStream());
			//文件信息
			int readSize = in.read(buffer);
			// Decodes the first chunk as UTF-8 and parses it as a JSON object that must contain a
			// body field; anything else throws into the catch below.
			String requestJson = new String(buffer, 0, readSize, "utf-8");
			Logger.e("FileSendRunnable","send file resumeData :"+requestJson);
			//解析接收到的文件信息
			JSONObject object = new JSONObject(requestJson);
			// A null result is meant as failure, but notifyState returns at once while resumeData
			// is null, so only the log and the cleanup in finally take effect.
			resumeData=JsonConverter.fromJson(object.getJSONObject("body"), ModelResumeDownloadData.class);
			if(resumeData==null){
				Logger.e("FileSendRunnable","发送文件，接收文件信息失败");
				notifyState(4, sentSize);
				return;
			}
			// Progress continues from what the receiver already holds, so reported sizes are
			// absolute within the file.
			sentSize=resumeData.receivedSize;
			TransferStateManager.getInstance().setSubTaskStartTime(resumeData.taskId,resumeData.receiverId,resumeData.subTaskId, System.currentTimeMillis());
			long fileSize = TransferStateManager.getInstance().getSubTaskSize(resumeData.taskId,resumeData.receiverId,resumeData.subTaskId);
			FileUtils.checkFile(resumeData.url);

            // Nothing is left to send. Equal sizes mean the receiver already has the whole file,
            // so the sub-task is marked finished (2) and persisted. A receiver claiming more than
            // the expected size is reported as failed (4).
            if(sentSize>=fileSize) {
                if (sentSize == fileSize) {
                    notifyState(2, sentSize);
                    //如果已经发送完成了，就将发送结果存到本地
                    TransferDataStore.getInstance().saveSubTaskResult(resumeData.taskId, resumeData.receiverId, resumeData.subTaskId, 2, "");
                } else {
                    notifyState(4, sentSize);
                }
                return;
            }
			//只发送这个子任务的文件
			if (!TransferStateManager.getInstance().offersFile(resumeData.taskId, resumeData.receiverId, resumeData.subTaskId, resumeData.url)) {
				notifyState(4, sentSize);
				return;
			}

			raf = new ShareRandomAccessFile(new File(resumeData.url), "r");

			// The read offset comes from position while progress counts from receivedSize.
			// Progress matches the bytes actually sent only when both fields carry the same value.
			raf.seek(resumeData.position);
			notifyState(1, sentSize);
			//读取字节数
			int read;
            //以100毫秒为单位的当前时间
            long tenths=System.currentTimeMillis()/100;
            // Throttles progress to one message per 100 ms slot. At 1234567 ms the slot is 12345,
            // and later chunks post nothing until the clock reaches 1234600.
            long lastTenths=tenths;
			while ((read = raf.read(buffer)) != -1) {
				//已取消了
				if(cancelled){
					// The flag is checked after a read but before the write, so the chunk just
					// read is dropped on cancel.
					break;
				}
				out.write(buffer, 0, read);
				bytesWritten +=read;
				sentSize += read;
                tenths=System.currentTimeMillis()/100;
                if(tenths!=lastTenths) {
                    lastTenths=tenths;
                    notifyState(1, sentSize);
                }
			}
			out.flush();

			// Picks the outcome. Cancel persists state 3. End of file before the expected size
			// leaves the state at sending (1) with no saved result. Reaching the size records the
			// speed, publishes 2 and persists it.
			if (cancelled) {
				//保存文件发送结果
				notifyState(3, sentSize);
				TransferDataStore.getInstance().saveSubTaskResult(resumeData.taskId, resumeData.receiverId, resumeData.subTaskId, 3, "");
			} else if(sentSize<fileSize){
                //没有停止，但是未发送完成
                notifyState(1, sentSize);
            } else if(sentSize>=fileSize){//没有停止，并且发送完成了
				//计算发送耗时和发送大小
				long subTaskStartTime = TransferStateManager.getInstance().getSubTaskStartTime(resumeData.taskId, resumeData.receiverId,resumeData.subTaskId);
				// Converts to seconds since the sub-task start and rounds to one decimal using
				// Locale.US, so the decimal point parses back; 12345 ms gives 12.3. sendSize is
				// handled the same way in megabytes: 5242880 bytes gives 5.0.
				float costTime=(System.currentTimeMillis()-subTaskStartTime)/1000f;
				costTime = Float.valueOf(String.format(Locale.US,"%.1f",costTime));
				float sendSize = sentSize/(1024f*1024f);
				sendSize = Float.valueOf(String.format(Locale.US,"%.1f",sendSize));
				FileUtils.recordTransferSpeed(costTime,sendSize);
				notifyState(2, sentSize);
				//如果已经发送完成了，就将发送结果存到本地
				TransferDataStore.getInstance().saveSubTaskResult(resumeData.taskId, resumeData.receiverId, resumeData.subTaskId, 2, "");
			}
		} catch (Exception e) {

			e.printStackTrace();
			notifyState(4, sentSize);
			if(resumeData!=null){
				Logger.e("FileSendRunnable",resumeData.url+" 传输失败");
			}else{
				Logger.e("FileSendRunnable","发送文件，接收文件信息失败");
			}

		} finally {
			// Closes the file input, the file and the output, then the socket. The socket is set
			// to null, so cancelIfConnected no longer treats this task as connected.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket = null;
			}
			buffer=null;
		}
		//记录发送速度
		if(bytesWritten>0) {
			// Locked on AppConfig.class because concurrent send tasks add to the same totals. The
			// time includes parsing the request, since it is measured from startTime.
			synchronized (AppConfig.class) {
				AppConfig.totalSendSize+=bytesWritten;
				AppConfig.totalSendTime+= (System.currentTimeMillis() - startTime);
			}
		}

	}


	/**
	 * 记录任务状态，并通知handler
	 */
	private void notifyState(int state, long sentSize) {
		// Every lookup below is keyed by ids from resumeData, so nothing happens before the
		// request is parsed.
		if (resumeData == null) {
			return;
		}
		//如果已经停止了，就不再刷新状态
        int taskState=TransferStateManager.getInstance().getSubTaskState(resumeData.taskId,resumeData.receiverId,resumeData.subTaskId);
        // Re-reads the stored state on every call. A state of 3 written elsewhere, such as by
        // FileSocketServer.cancelTask, sets the flag, so the copy loop stops at its next chunk.
        if (taskState == 3) {
			cancelled = true;
		}
		if(cancelled){
			Logger.debug("tag","sendMsg hasCancel");
			return;
		}
		// The stored state is written only when it changes, but a progress message is posted on
		// every call that gets this far.
		if (state != this.state) {
			this.state = state;
			TransferStateManager.getInstance().setSubTaskState(resumeData.taskId,resumeData.receiverId,resumeData.subTaskId,state);
		}
		// Terminal states (finished, failed, cancelled) also refresh the task's sending record in
		// TransferStateManager.
		if(state==2||state==4||state==3){

			//更新正在发送的任务信息
			TransferStateManager.getInstance().updateSendingTask(resumeData.taskId, resumeData.receiverId);

		}
		// The Handler is looked up on each call. When none is registered, the state is still
		// stored but no message goes out.
		Handler handler=FileSocketServer.getInstance().getSubTaskHandler(resumeData.taskId,resumeData.subTaskId,resumeData.receiverId);
		if (handler != null) {
			Message msg = new Message();
			msg.what = 12;
			ProgressMessage progressMsg=new ProgressMessage();
			progressMsg.taskInfo = TransferStateManager.getInstance().getTaskInfo(resumeData.taskId,resumeData.receiverId);
			progressMsg.state = state;
			progressMsg.transferredSize = sentSize;
			progressMsg.receiverId = resumeData.receiverId;
			progressMsg.taskId = resumeData.taskId;
			progressMsg.subTaskId=resumeData.subTaskId;
			msg.obj = progressMsg;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 得到唯一标识的key
	 */
	public String getKey() {
		// Empty until run has parsed the request, so FileSocketServer.cancelTask cannot match a
		// task still waiting for it. The ids are joined without a separator, the same way
		// FileSocketServer builds its keys.
		String key = "";
		if (resumeData != null) {
			key = resumeData.taskId+resumeData.subTaskId+resumeData.receiverId;
		}
		return key;
	}

	/**
	 * 取消任务
	 */
	public void cancel() {
		// Publishes the cancelled state only from states 0 or 1, and before setting the flag,
		// because notifyState ignores every call once cancelled is true. A finished or failed task
		// keeps its state.
		if(state==0||state==1){
			Logger.debug("tag","cancel send doing task");
			notifyState(3, sentSize);
		}
		cancelled = true;

	}

	/**
	 * 如果保持连接状态,取消任务
	 */
	public void cancelIfConnected() {
		// Sets only the flag and publishes nothing. After run's finally the socket is null, so a
		// finished task is left alone.
		if (socket != null&&!socket.isClosed()&&socket.isConnected()) {
			cancelled = true;
		}
	}
}
