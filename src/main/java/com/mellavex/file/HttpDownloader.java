/*
 * Fetches and sends content over HTTP. download reads a GET response into a string. downFile posts
 * form parameters and streams the reply into a file below the app storage folder through FileUtil.
 * getHttpConn and doUploadFile prepare a POST connection and send a local file's raw bytes as the
 * body. downFile and getHttpConn send AppConst.jsessionId as the Cookie header. zipFileSize is
 * shared state: getInputStreamFromURL sets it from the response length and downFile then checks
 * the written file against it, so one instance should run one download at a time.
 */
package com.mellavex.file;

import com.mellavex.log.LogsUtil;
import com.mellavex.util.AppConst;
import com.mellavex.esenface.log.DeviceInfo;
import com.mellavex.util.DeviceInfoHelper;
import com.mellavex.util.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpDownloader {
	/**
	 * Byte count announced by the last successful response. It is negative when the server sends
	 * no length, which makes downFile skip the size check.
	 */
	public long zipFileSize;

	public HttpDownloader() {
	}

	/**
	 * 从url地址存储的资源读取内容，保存到一个字符串里面。主要是实现get方法返回内容保存到一个字符串里面。
	 * 
	 * @param urlStr
	 *            url地址字符串。
	 * @return 从url的资源读取到的一个字符串缓冲区。
	 */
	public String download(String urlStr) {
		StringBuffer sb = new StringBuffer();
		BufferedReader buffer = null;
		try {
			/* 创建一个新的URL对象 */
			URL url = new URL(urlStr);
			/* 打开一个HttpURLConnection连接 */
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String line = null;
			while ((line = buffer.readLine()) != null) {
				// readLine strips line terminators, so lines are joined with no separator: "a\nb"
				// becomes "ab".
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		} finally {
			try {
				if (buffer != null)
					buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
				LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
			}

		}
		// Text read before an error is still returned, and a failure before any read gives an
		// empty string.
		return sb.toString();
	}

	/**
	 * 把url的资源放到指定路径的SD卡上。
	 * 
	 * @param urlStr
	 *            url地址。
	 * @param path
	 *            路径目录
	 * @param fileName
	 *            文件名
	 * @return 0: 下载成功，-1：下载失败。
	 */
	public int downFile(String urlStr, String path, String fileName, List<NameValuePair> params) {
		int ret = -1;
		try {
			FileUtil fileUtils = new FileUtil();
			String str = Util.ensureEndWidthFileSeparator(path) + fileName;
			// A stale copy is removed first, so a failed download cannot leave an old file that
			// looks like a new one.
			if (fileUtils.isFileExist(str)) {
				fileUtils.removeFile(str);
			}
			// Returns null for any status other than 200 or on error, which leaves ret at -1. On
			// success it also updates zipFileSize before the write below.
			InputStream inputStream = getInputStreamFromURL(urlStr, params);
			if (inputStream != null) {
				File resultFile = null;
				try {
					resultFile = fileUtils.write2SDFromInput(path, fileName, inputStream, zipFileSize);
					// Success needs an exact length match: a Content-Length of 1000 with 900 bytes
					// written gives -1, while a negative (unknown) length accepts any file that
					// was created.
					if (resultFile != null && (zipFileSize < 0 || resultFile.length() == zipFileSize)) {
						ret = 0;
					}
				} finally {
					inputStream.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
		return ret;
	}

	private InputStream getInputStreamFromURL(String urlStr, List<NameValuePair> params) {
		// 将设备参数信息包含到登录参数列表中
		DeviceInfoHelper.setDeviceParams(params);
		InputStream in = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlStr);
			httpPost.setHeader("Cookie", AppConst.jsessionId);
			HttpParams p = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(p, 30000);
			HttpConnectionParams.setSoTimeout(p, 30000);
			// The form body is URL-encoded as UTF-8.
			UrlEncodedFormEntity entity2 = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httpPost.setEntity(entity2);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				// The length is recorded here so downFile can compare it with the written file.
				zipFileSize = entity.getContentLength();
				in = entity.getContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
		return in;
	}

	/**
	 * 获取HttpURLConnection链接。
	 * 
	 * @param serverUrl
	 *            ：url链接。
	 * @return HttpURLConnection：链接。
	 */
	public static HttpURLConnection getHttpConn(String serverUrl) {
		// 设置超时间为60秒
		int TIME_OUT = 60 * 1000;
		// 设置请求的Cookies
		HttpURLConnection conn = null;
		try {
			URL url = new URL(serverUrl);
			// openConnection does not connect yet, so all these settings apply when doUploadFile
			// first asks for the output stream.
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Cookie", AppConst.jsessionId);
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoInput(true);
			// Enables the request body that doUploadFile writes.
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("connection", "keep-alive");
			// The body doUploadFile sends is the file's raw bytes, not a multipart form.
			conn.setRequestProperty("Content-Type", "application/octet-stream");// 设置多种形态的HTTP正文信息
			conn.setRequestProperty("uuid", AppConst.uuid);
			conn.setRequestProperty("brand", DeviceInfo.getInstance().getDeviceBrand());
			conn.setRequestProperty("deviceVersion", DeviceInfo.getInstance().getDeviceModel());
			conn.setRequestProperty("os", DeviceInfo.getInstance().getOsVersion());
			conn.setRequestProperty("resolution", DeviceInfo.getInstance().getScreenResolution());
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
		// conn is null when the URL is malformed or cannot be opened. doUploadFile then fails on
		// getOutputStream, catches the error and returns false.
		return conn;
	}

	/**
	 * 执行文件上传操作。
	 * 
	 * @param conn
	 *            :HttpURLConnection链接。
	 * @param filePath
	 *            :要上传的文件路径。
	 * @return boolean：文件上传是否成功。
	 */
	public static boolean doUploadFile(HttpURLConnection conn, String filePath) {
		DataOutputStream dos = null;
		FileInputStream fis = null;
		// A missing path, or one naming a directory, returns false before the connection is
		// touched.
		if (!FileUtil.fileExists(filePath))
			return false;
		try {
			// Getting the output stream opens the connection. The response is never read here, so
			// true only means the bytes were written, not that the server accepted them.
			dos = new DataOutputStream(conn.getOutputStream());
			try {
				StringBuffer sb = new StringBuffer();
				dos.write(sb.toString().getBytes());
				File file = new File(filePath);
				fis = new FileInputStream(file);
				try {
					// The file is copied in 1 KB chunks, and each write uses only the len bytes
					// just read.
					byte[] buf = new byte[1024];
					while (true) {
						int len = fis.read(buf);
						if (len == -1) {// 读到文件末尾时结束
							break;
						}
						dos.write(buf, 0, len);
					}
					dos.flush();
				} finally {
					fis.close();
				}
			} finally {
				dos.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
		return false;
	}
}
