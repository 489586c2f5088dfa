/*
 * Background download of one URL to a file path, reporting to a Handler. Progress messages use the
 * percentage as what, which cannot collide with the negative completion and failure codes.
 * interuptThread sets a volatile flag that the copy loop checks after each read.
 */
package com.mellavex.esenface.personalsetting.util;

import android.os.Handler;
import android.os.Message;

import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件到指定路径。进度以 what=百分比(0..100)、arg1=文件总字节数 发给 handler；
 * 完成发 what=-2，失败发 what=-1。被 interuptThread 中止时不再发消息。
 */
public class DownloadFileThread extends Thread {

	private static final int DOWNLOAD_FAIL = -1;
	private static final int DOWNLOAD_COMPLETE = -2;

	private Handler handler;
	private String downloadUrl;
	private String destPath;
	/**
	 * Volatile so that a write from the calling thread is seen by the download loop.
	 */
	private volatile boolean stop = false;

	public DownloadFileThread(Handler handler, String downloadUrl, String destPath) {
		this.handler = handler;
		this.downloadUrl = downloadUrl;
		this.destPath = destPath;
	}

	/**
	 * 中止下载
	 */
	public void interuptThread() {
		stop = true;
		// Also interrupts the thread, but the loop itself exits only through the stop flag.
		interrupt();
	}

	@Override
	public void run() {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		boolean success = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
			// 50-second limits on connecting and on each read; if either expires, the exception
			// path reports failure.
			connection.setConnectTimeout(50000);
			connection.setReadTimeout(50000);
			// Any status other than 200 leaves success false, so DOWNLOAD_FAIL is sent.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				int totalSize = connection.getContentLength();
				File destFile = new File(destPath);
				// Missing parent directories are created first; a file path with no parent skips
				// this step.
				if (destFile.getParentFile() != null) {
					destFile.getParentFile().mkdirs();
				}
				inputStream = connection.getInputStream();
				outputStream = new FileOutputStream(destFile);
				byte[] buffer = new byte[4096];
				long readBytes = 0;
				int lastPercent = -1;
				int read;
				while ((read = inputStream.read(buffer)) > 0) {
					// Checked after a read and before writing it, so a stopped download returns
					// without a final message, although finally still closes both streams.
					if (stop) {
						return;
					}
					outputStream.write(buffer, 0, read);
					readBytes += read;
					// Percent is sent only when it changes; an unknown length (-1) gives no progress.
					if (totalSize > 0) {
						// readBytes is a long, so readBytes * 100 does not overflow; with 10000
						// total bytes, reads of 4096 and 8192 give 40 and 81, and the last read
						// gives 100.
						int percent = (int) (readBytes * 100 / totalSize);
						if (percent != lastPercent) {
							lastPercent = percent;
							Message msg = handler.obtainMessage(percent);
							msg.arg1 = totalSize;
							handler.sendMessage(msg);
						}
					}
				}
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Skipped when stopped, so an interrupted download that ends in an exception is not
		// reported as failed.
		if (!stop) {
			handler.sendEmptyMessage(success ? DOWNLOAD_COMPLETE : DOWNLOAD_FAIL);
		}
	}
}
