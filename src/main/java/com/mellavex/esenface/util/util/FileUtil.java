/*
 * Handles the platform's files under external storage and moves attachments over HTTP. Instance
 * methods work relative to SDPATH, which each new FileUtil reads once from the storage state and
 * rootDir, so rootDir must be set before an instance is created. Static methods either delegate
 * plain file work to com.mellavex.file.FileUtil or call the server at Constants.serverUrl with the
 * session cookie from Constants.sessionId. Failures are logged through LogUtil and, except in
 * getAttachment, swallowed.
 */
package com.mellavex.esenface.util.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.constants.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipFile;

/**
 * 移动平台的文件操作：SD卡上应用根目录下的文件、附件的下载与上传、打开本地文件。
 */
public class FileUtil {

	/**
	 * Folder of the platform under the external storage root. EsenApplication sets it to the
	 * phone or the pad name.
	 */
	public static String rootDir = "com.mellavex.esenface";
	/**
	 * Folder of the BI module under the external storage root.
	 */
	public static String biRootDir = "com.mellavex.bi";

	/** 上传论坛图片的地址（相对服务器地址） */
	private static final String UPLOAD_BBS_ATTACH = "esmain/mobileplatform.do?act=uploadbbsattach";
	/** 上传消息图片的地址（相对服务器地址） */
	private static final String UPLOAD_MSG_ATTACH = "esmain/mobileplatform.do?act=uploadattach";

	/**
	 * Prefix of the multipart boundary; postFile appends the current time so each upload gets its
	 * own boundary.
	 */
	private static final String BOUNDARY_PREFIX = "----EsenfaceBoundary";
	/**
	 * Multipart header and delimiter lines end with CRLF, not with a bare LF.
	 */
	private static final String LINE_END = "\r\n";

	/**
	 * Read once in the constructor. Empty when external storage is not mounted.
	 */
	private String SDPATH;

	public FileUtil() {
		// With storage unmounted, SDPATH is empty and the paths built from it are relative ones.
		SDPATH = getStoragePath(rootDir);
	}

	/**
	 * External storage root + dirName + separator, or "" when the storage is not mounted.
	 */
	private static String getStoragePath(String dirName) {
		String sdpath = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sdpath = Environment.getExternalStorageDirectory() + File.separator + dirName + File.separator;
		}
		return sdpath;
	}

	/**
	 * 获取应用根目录的路径，以分隔符结尾。
	 */
	public String getSDPATH() {
		return SDPATH;
	}

	/**
	 * 在应用根目录下创建目录。mkdir creates only the last level, so the root must exist.
	 */
	public File creatSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		// The mkdir result is ignored, so an existing directory is returned just as a new one
		// would be.
		dir.mkdir();
		return dir;
	}

	/**
	 * 创建应用根目录。
	 */
	public File creatRootDir() {
		File dir = new File(SDPATH);
		if (!dir.exists())
			dir.mkdir();
		return dir;
	}

	/**
	 * 删除应用根目录及其下所有文件。
	 */
	public void removeRootDir() {
		// With SDPATH empty, new File("") is neither a file nor a directory, so nothing is
		// deleted.
		RecursionDeleteFile(new File(SDPATH));
	}

	/**
	 * 删除BI根目录及其下所有文件。
	 */
	public void removeBIRootDir() {
		String path = getStoragePath(biRootDir);
		// Without mounted storage the path is empty, and nothing is deleted.
		if (path.length() > 0) {
			RecursionDeleteFile(new File(path));
		}
	}

	// 递归删除文件或目录
	private void RecursionDeleteFile(File file) {
		// Depth first: children are removed before their directory, because delete fails on a
		// directory that is not empty.
		if (file.isFile()) {
			file.delete();
			return;
		} else if (file.isDirectory()) {
			File[] childFile = file.listFiles();
			// listFiles returns null when the directory cannot be listed; the delete is then only
			// attempted.
			if (childFile == null || childFile.length == 0) {
				file.delete();
				return;
			}
			for (File f : childFile) {
				RecursionDeleteFile(f);
			}
			file.delete();
		}
	}

	/**
	 * 重命名目录dir下的文件。dir ends with a separator.
	 */
	public void renameFile(String dir, String oldName, String newName) {
		File oldFile = new File(dir + oldName);
		File newFile = new File(dir + newName);
		// renameTo reports failure through a returned false, not an exception, and that result is
		// dropped here.
		oldFile.renameTo(newFile);
	}

	/**
	 * 把文件srcPath拷贝到目录destDir下，文件名为fileName。目录不存在时创建。
	 */
	public void copyFile(String srcPath, String destDir, String fileName) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File dir = new File(destDir);
			if (!dir.exists()) {
				// mkdirs creates every missing level, unlike the single mkdir in creatSDDir.
				dir.mkdirs();
			}
			in = new FileInputStream(srcPath);
			out = new FileOutputStream(new File(dir, fileName));
			// Copies in 4 KB chunks, so a large file is never held in memory whole.
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 使用 年月日时分秒 作为文件名。
	 */
	public static String getFileNameByDate() {
		// The name has one-second precision, so two calls within the same second produce the same
		// name.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(new Date());
	}

	/**
	 * 将IputStream转化为String。The stream is read to its end but not closed.
	 */
	public static String inputStream2String(InputStream in) throws IOException {
		return com.mellavex.file.FileUtil.inputStream2String(in);
	}

	/**
	 * 写文件
	 */
	public static void writeStrToFile(String fn, String s) {
		com.mellavex.file.FileUtil.writeStrToFile(fn, s);
	}

	/**
	 * 写文件。Missing parent directories are created; failures are only printed.
	 */
	public static void writeStrToFile(String fn, String s, boolean append) {
		com.mellavex.file.FileUtil.writeStrToFile(fn, s, append);
	}

	/**
	 * 判断文件是否存在并且是普通文件。
	 */
	public static boolean fileExists(String fn) {
		return com.mellavex.file.FileUtil.fileExists(fn);
	}

	/**
	 * 删除破损的文件：an apk (a zip archive) that cannot be opened as one, for example a
	 * download that stopped halfway, is deleted.
	 */
	public static void deleteBrokenFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		ZipFile zip = null;
		try {
			// Opening the archive reads its central directory at the end of the file, so a
			// truncated download fails here and the file is deleted.
			zip = new ZipFile(file);
		} catch (IOException e) {
			file.delete();
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 用系统中能处理该类型的应用打开文件。The MIME type comes from the file extension.
	 */
	public static void openFile(Context context, File file) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets a context that is not an Activity start the viewer.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(file), getMIMEType(file.getName()));
			context.startActivity(intent);
		} catch (Exception e) {
			// No application handles the type.
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		}
	}

	private static String getMIMEType(String fileName) {
		String type = null;
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			// Lower-casing lets PHOTO.JPG map like photo.jpg, and Locale.ENGLISH avoids
			// locale-specific case rules.
			String ext = fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return type == null ? "*/*" : type;
	}

	/**
	 * 下载附件并保存到SD卡：flag "img" saves into imgDir, any other flag into fileDir, both under
	 * the application root. The file is named fileName, or id when there is no name.
	 * 
	 * @return 本地文件路径
	 * @throws Exception
	 *             when the server does not answer 200 or the file cannot be written.
	 */
	public static String getAttachment(String url, String id, String fileName, String flag,
			String imgDir, String fileDir) throws Exception {
		FileUtil fu = new FileUtil();
		// imgDir or fileDir is appended directly to SDPATH, which already ends with a separator;
		// new File(dir, name) later adds the separator before the name.
		String dirPath = fu.getSDPATH() + ("img".equals(flag) ? imgDir : fileDir);
		String name = Util.isNullOrEmpty(fileName) ? id : fileName;

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connecting may take up to 5 seconds; the read timeout is left at the connection default.
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		// 通过添加sessionid维持会话状态
		conn.setRequestProperty("Cookie", "JSESSIONID=" + Constants.sessionId);
		try {
			int code = conn.getResponseCode();
			// Checked before any directory or file is made, so a failed request leaves nothing on
			// disk.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("download failed, HTTP " + code + ": " + url);
			}
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, name);
			InputStream is = conn.getInputStream();
			// The nested finally blocks close the output, then the input, then disconnect, on
			// every path.
			try {
				OutputStream os = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[4 * 1024];
					int len;
					// A file with the same name is overwritten, since FileOutputStream truncates
					// it.
					while ((len = is.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
					os.flush();
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
			return file.getPath();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 上传论坛图片。
	 * 
	 * @return 服务器返回的JSON文本（attachmentId, filePath, uType, contentType），失败时返回null
	 */
	public static String uploadFile(String fileName, String filePath) {
		// The name sent to the server is given separately from the local path.
		return postFile(Constants.serverUrl + UPLOAD_BBS_ATTACH, fileName, filePath);
	}

	/**
	 * 上传消息图片。
	 * 
	 * @return 服务器返回的JSON文本（status, msg, attachmentId, contentType, fileName, fileSize），失败时返回null
	 */
	public static String uploadMsgFile(String filePath) {
		// The uploaded name is the local file's own name; for example, /sdcard/a/b.jpg is sent as
		// b.jpg.
		return postFile(Constants.serverUrl + UPLOAD_MSG_ATTACH, new File(filePath).getName(), filePath);
	}

	/**
	 * POSTs the file as multipart/form-data, in one part named "file", and returns the body of a
	 * 200 reply, or null.
	 */
	private static String postFile(String url, String fileName, String filePath) {
		String result = null;
		HttpURLConnection conn = null;
		try {
			// The time suffix makes the boundary differ between uploads; it must not occur inside
			// the file bytes.
			String boundary = BOUNDARY_PREFIX + System.currentTimeMillis();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cookie", "JSESSIONID=" + Constants.sessionId);
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			// Guessed from the name's extension, so b.png is sent as image/png; unknown types go
			// as application/octet-stream.
			String contentType = URLConnection.guessContentTypeFromName(fileName);
			if (contentType == null) {
				contentType = "application/octet-stream";
			}
			// The part header is the boundary line, a Content-Disposition naming the field "file"
			// and the file name, the Content-Type, then an empty line before the raw bytes.
			StringBuilder head = new StringBuilder();
			head.append("--").append(boundary).append(LINE_END);
			head.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
					.append("\"").append(LINE_END);
			head.append("Content-Type: ").append(contentType).append(LINE_END);
			head.append(LINE_END);
			// The closing delimiter is the boundary followed by two dashes, preceded by the CRLF
			// that ends the file data.
			String tail = LINE_END + "--" + boundary + "--" + LINE_END;

			// Opening the output stream connects, so every setRequestProperty call must come
			// before this line.
			OutputStream os = conn.getOutputStream();
			try {
				os.write(head.toString().getBytes("UTF-8"));
				InputStream is = new FileInputStream(filePath);
				try {
					byte[] buffer = new byte[4 * 1024];
					int len;
					while ((len = is.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
				} finally {
					is.close();
				}
				os.write(tail.getBytes("UTF-8"));
				os.flush();
			} finally {
				os.close();
			}

			// getResponseCode completes the request; any reply other than 200 leaves result null
			// without reading a body.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len;
					while ((len = in.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					// The whole reply is gathered in memory and decoded as UTF-8.
					result = bos.toString("UTF-8");
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}
}
