/*
 * Answers one thumbnail request per socket. run reads a single JSON request into ModelGetThumbnail
 * with Gson and checks through TransferStateManager that the path belongs to a send task. It then
 * streams the whole file unchanged when fileType is 1, or writes the encoded bytes of a generated
 * bitmap. loadBitmap picks the bitmap by requested type, and pickThumbnail maps a detected file
 * type onto those same type codes. No length or header comes before the payload; closing the
 * socket in finally marks its end.
 */
package com.fc.share.transfer.socket;

import android.graphics.Bitmap;

import com.fc.share.FcShareApp;
import com.fc.share.data.AppConfig;
import com.fc.share.data.model.ModelGetThumbnail;
import com.fc.share.task.manager.TransferStateManager;
import com.fc.share.transfer.util.ShareRandomAccessFile;
import com.fc.share.ui.activity.choicefile.FileTypeResolver;
import com.fc.share.util.BitmapUtil;
import com.fc.share.util.FileUtils;
import com.fc.share.util.Logger;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;

public class ThumbnailSendTask implements Runnable {

	/**
	 * The request must arrive within one read of at most 4096 bytes.
	 */
	private byte[] buffer = new byte[4096];
	private Socket socket;
	private ModelGetThumbnail request;

	public ThumbnailSendTask(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		BufferedInputStream in = null;
		BufferedOutputStream out=null;
		ShareRandomAccessFile raf=null;
		DataOutputStream dataOut=null;
		try {
			in = new BufferedInputStream(socket.getInputStream());
			int readSize = in.read(buffer);
			// An empty or closed stream leaves request null, and run then returns without writing.
			if (readSize > 0) {
				String thumbData = new String(buffer, 0, readSize, "utf-8");
				Logger.i("FileSendRunnable","客户端请求缩略图 thumbData :"+thumbData);
				request=new Gson().fromJson(thumbData,ModelGetThumbnail.class);
			}
			//只给发送任务里的文件
			if(request==null||!TransferStateManager.getInstance().offersFile(request.url)){
				return;
			}
			// The file is copied from offset 0 to its end in 4096-byte chunks.
			if(request.fileType==1){
				//直接发送原文件
				out=new BufferedOutputStream(socket.getOutputStream());
				raf = new ShareRandomAccessFile(new File(request.url),"r");
				raf.seek(0);
				int r;
				while ((r = raf.read(buffer)) != -1) {
					out.write(buffer, 0, r);
				}
				out.flush();
			}else {
				dataOut = new DataOutputStream(socket.getOutputStream());
				byte[] jpgData = encodeThumbnail(request.type, request.url);
				// If no bitmap could be produced, nothing is written and the connection closes
				// with no data.
				if (jpgData != null&&jpgData.length>0) {
					dataOut.write(jpgData, 0, jpgData.length);
					dataOut.flush();
				}
			}
		} catch (IOException e) {
			if (request != null) {
				Logger.e("FileSendRunnable",request.url+" 传输失败");
			}
			e.printStackTrace();
		}finally {
			// Only one of dataOut and out is ever opened; each is closed here if it was, then the
			// socket is closed.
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
			if (dataOut != null) {
				try {
					dataOut.close();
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
				socket=null;
			}
		}
	}

	/**
	 * 得到缩略图的字节数据
	 */
	private byte[] encodeThumbnail(int type,String urlOrPath) {

		// Returns null when loadBitmap has no bitmap for this type or path.
		Bitmap bitmap=loadBitmap(type,urlOrPath);
		if(bitmap!=null){
			return FileUtils.bitmapToBytes(bitmap);
		}
		return null;
	}

	/**
	 * 按请求的类型读取缩略图
	 */
    private Bitmap loadBitmap(int type, String urlOrPath) {
		Bitmap bitmap;
		// Case 1 goes through pickThumbnail, which calls back here only with codes 2 to 5, never
		// 1, so the recursion is one level deep.
		switch (type) {
			case 1://按文件类型选择缩略图
				return pickThumbnail(urlOrPath);
			case 5://视频缩略图
				return FileUtils.getVideoThumbnail(FcShareApp.getInstance().getApplicationContext(),urlOrPath,0,0);
			case 3://图片缩略图
				// The side is a third of the screen width minus a 49 dp margin. If dp2px returns
				// 147 on a 1080-pixel screen, size is (1080-147)/3 = 311.
				int size=(AppConfig.screenWidth-FileUtils.dp2px(FcShareApp.getInstance().getApplicationContext(),49.0F))/3;
				return FileUtils.getImageThumbnail(urlOrPath,size,size);
			case 4://音频缩略图
				bitmap = FileUtils.getMusicThumbnail(urlOrPath, 150, 150);
				if(bitmap==null){
					return null;
				}
				// Loaded at 150x150 and then cropped to exactly 150x150. The source is recycled
				// once the scaled copy exists, since only the copy is returned.
				Bitmap newBitmap=BitmapUtil.scaleBitmap(bitmap,150,150, BitmapUtil.ScaleType.CROP);
				bitmap.recycle();
				return newBitmap;
			case 2://apk
				bitmap = FileUtils.getApkIcon(urlOrPath, 150, 150);
				if(bitmap==null){
					return null;
				}
				Bitmap apkBitmap=BitmapUtil.scaleBitmap(bitmap,150,150, BitmapUtil.ScaleType.CROP);
				bitmap.recycle();
				return apkBitmap;
			case 7:
				// Decodes a file from the cache directory whose name getCacheFileName derives from
				// the requested path.
				String path = FileUtils.getCacheDir() +"/"+ FileUtils.getCacheFileName(urlOrPath);
				return FileUtils.decodeBitmap(path,0,0);
			default:
				return null;
		}
	}

	/**
	 * 按文件类型得到缩略图
	 */
	private Bitmap pickThumbnail(String urlOrPath) {
		Bitmap bitmap = null;
		// Maps the detected type to a loadBitmap code: 3 to 2, 5 to 3, 4 to 4, and 6 to 5. Any
		// other detected type gets no thumbnail.
		int fileType = FileTypeResolver.getFileType(urlOrPath);
		switch (fileType) {
			case 3://apk
				bitmap= loadBitmap(2,urlOrPath);
				break;
			case 5://图片
				bitmap= loadBitmap(3,urlOrPath);
				break;
			case 4://音频
				bitmap= loadBitmap(4,urlOrPath);
				break;
			case 6://视频
				bitmap= loadBitmap(5,urlOrPath);
				break;
			default:
				return null;
		}
		return bitmap;
	}
}
