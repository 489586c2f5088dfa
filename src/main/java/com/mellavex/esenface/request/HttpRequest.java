/*
 * Prepares an HTTP POST connection and streams a local file through it as the raw request body.
 * getHttpConn sets the session cookie, timeouts and device headers but sends nothing. doUploadFile
 * then opens the connection's output stream, which connects, and copies the file into it. The
 * connection returned by the first method is the one passed into the second.
 */
package com.mellavex.esenface.request;

import com.mellavex.esenface.log.DeviceInfo;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.FileUtil;
import com.mellavex.esenface.util.util.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
	
	/**
	 * Returns null if the URL cannot be parsed, or a partly configured connection if a later call
	 * throws; either failure is only logged.
	 */
	public static HttpURLConnection getHttpConn(String httpUrl) {
		URL uploadUrl;
		HttpURLConnection httpConn = null;
		// Used for both the connect and the read timeout: 60000 ms, one minute each.
		final int TIME_OUT = 60000;
		try {
			uploadUrl = new URL(httpUrl);
			httpConn = (HttpURLConnection) uploadUrl.openConnection();

			// 会话保持
			httpConn.setRequestProperty("Cookie", "JSESSIONID=" + Constants.sessionId);

			httpConn.setReadTimeout(TIME_OUT);
			httpConn.setConnectTimeout(TIME_OUT);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Charset", "utf-8");
			httpConn.setRequestProperty("connection", "keep-alive");
			httpConn.setRequestProperty("Content-Type", "application/octet-stream");
		
			httpConn.setRequestProperty("uuid", DeviceInfo.getInstance().getUuid());
			httpConn.setRequestProperty("brand", DeviceInfo.getInstance().getDeviceBrand());
			httpConn.setRequestProperty("deviceVersion", DeviceInfo.getInstance().getDeviceModel());
			httpConn.setRequestProperty("os", DeviceInfo.getInstance().getOsVersion());
			httpConn.setRequestProperty("resolution", DeviceInfo.getInstance().getScreenResolution());

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}
		return httpConn;
	}

	/**
	 * Returns true only when the file exists and all of it was written without an exception. The
	 * server's response is never read. A null connection fails through the caught exception.
	 */
	public static boolean doUploadFile(HttpURLConnection httpConn, String filePath) {
		boolean isSuccess = true;
		// 文件存在
		if (FileUtil.fileExists(filePath)) {
			try {
				DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());
				try {
					StringBuffer sb = new StringBuffer();
					// The StringBuffer is empty, so this writes zero bytes and the body is the
					// file contents alone.
					dos.write(sb.toString().getBytes());
					// 读文件
					InputStream is = new FileInputStream(new File(filePath));
					byte[] bytes = new byte[1024];
					int len = 0;
					try {
						while ((len = is.read(bytes)) != -1) {
							dos.write(bytes, 0, len);
						}
						dos.flush();
					} finally {
						//关闭输入流
						is.close();
					}
				} finally {
					//关闭输出流
					dos.close();
				}
			} catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
				LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
			}
		}
		else {
			isSuccess = false;
		}
		
		return isSuccess;
	}

}
