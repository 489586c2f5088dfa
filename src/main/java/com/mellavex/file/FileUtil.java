/*
 * Resolves a folder for this app on mounted external storage and offers file operations relative
 * to it: creating, checking, deleting, reading, copying, writing streams and extracting zip
 * archives. Instance methods prepend SDPATH, which the constructor captures once from getSdPath,
 * so names passed to them are relative to that folder. The static helpers take full paths and do
 * not use SDPATH. Most methods catch their exceptions, print them, pass them to
 * LogsUtil.addExceptionLog and then return null, -1 or false rather than rethrowing.
 */
package com.mellavex.file;

import android.os.Environment;

import com.mellavex.log.LogsUtil;
import com.mellavex.util.LogUtil;
import com.mellavex.util.StrFunc;
import com.mellavex.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 本类提供了一些操作文件的接口。
 */

public class FileUtil {

	public static final String ROOT_DIR_NAME = "com.mellavex.bi";// 应用程序根目录名字

	/**
	 * Prefix for every instance-relative path. It ends with a separator when storage was mounted
	 * at construction and is empty otherwise, in which case names resolve against the process
	 * working directory.
	 */
	private String SDPATH;

	/**
	 * 获取SD卡的路径。
	 * 
	 * @return 返回SD卡的路径。
	 */
	public static String getSdPath() {
		// This empty default is returned when storage is not mounted.
		String sdpath = "";
		// 判断sd卡是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			// The result ends with a separator, so callers append names directly. For example,
			// root "/sdcard" and name "a.zip" give "/sdcard/com.mellavex.bi/a.zip".
			sdpath = Environment.getExternalStorageDirectory() + File.separator + ROOT_DIR_NAME + File.separator;
		}
		return sdpath;
	}
	
	public FileUtil() {
		// This is a snapshot, so mounting or unmounting storage later does not update it.
		SDPATH=getSdPath();
	}
	
	/**
	 * 获取SD卡的路径。
	 * 
	 * @return 返回SD卡的路径。
	 */
	public String getSDPATH() {
		return SDPATH;
	}
	
	/**
	 * 在SD卡上创建文件。
	 * 
	 * @param fileName
	 *            要创建的文件名。
	 * @return 返回创建的文件。
	 */
	public File creatSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// createNewFile returns false without error when the file already exists, so an existing
		// file is returned unchanged. A missing parent directory makes it throw IOException.
		file.createNewFile();
		return file;
	}

	/**
	 * 在SD上创建目录。
	 * 
	 * @param dirName
	 *            要创建的文件目录名。
	 * @return 返回创建的文件目录。
	 */
	public File creatSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		// mkdir creates only the last path component and its result is ignored, so the returned
		// File may not exist.
		dir.mkdir();
		return dir;
	}

	public File creatRootDir() {
		// Only the app folder itself is created, so the storage root above it must already exist.
		File dir = new File((SDPATH));
		if (!dir.exists())
			dir.mkdir();
		return dir;
	}

	/**
	 * 判断SD卡上的文件是否存在。
	 * 
	 * @param fileName
	 *            被检查的文件名字。
	 * @return 文件存在，返回true；否则，返回false
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * 判断文件是否为空，该文件必须存在。
	 * 
	 * @param fileName
	 *            被检查的文件名字。
	 * @return 文件为空，返回true；否则，返回false
	 */
	public boolean isEmptyFile(String fileName) {
		File file = new File(SDPATH + fileName);
		// File.length also returns 0 for a missing file, which is why the file must exist.
		return file.length() == 0;
	}
	/**
	 * 
	 * @param fileName
	 *            需要删除的文件名字。
	 * @return 删除返回true；否则，返回false
	 */
	public boolean removeFile(String fileName) {
		File file = new File(SDPATH + fileName);
		// delete fails on a non-empty directory, which removeDir handles instead.
		return file.delete();
	}

	public void removeDir(String dirName) {
		// A null dirName deletes the whole app root folder.
		String path = SDPATH;
		if (dirName != null)
			path += dirName;
		File dir = new File(path);
		RecursionDeleteFile(dir);
	}

	// 递归删除文件或目录
	private void RecursionDeleteFile(File file) {
		// Children are deleted before their directory, because a directory can only be deleted
		// once it is empty. Delete results are ignored, and a path that is neither a file nor a
		// directory, such as a missing one, is left alone.
		if (file.isFile()) {
			file.delete();
			return;
		}
		else if (file.isDirectory()) {
				File[] childFile = file.listFiles();
				// listFiles returns null on an I/O error, and that case is treated like an empty
				// directory.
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
	 * 将一个InputStream里面的数据写入到SD卡中。
	 * 
	 * @param path
	 *            路径目录
	 * @param fileName
	 *            文件名
	 * @param input
	 *            InputStream对象。
	 * @return 返回创建的文件；文件未能创建时返回null。
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input, long fileSize) {
		// 二进制文件
		File file = null;
		OutputStream output = null;
		try {
			// Creates only one directory level below SDPATH, so the parent of path must already
			// exist.
			creatSDDir(path);
			file = creatSDFile(Util.ensureEndWidthFileSeparator(path) + fileName);
			// FileOutputStream truncates a file that creatSDFile found already present, so old
			// content is replaced.
			output = new FileOutputStream(file);
			byte buffer[] = new byte[4 * 1024];
			double dWriteSize = 0;
			while (true) {
				// read may return fewer bytes than the 4 KB buffer holds, so only temp bytes are
				// written for each chunk.
				int temp = input.read(buffer);
				if (temp == -1) {
					break;
				}
				output.write(buffer, 0, temp);
				dWriteSize += temp;
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		} finally {
			try {
				if (output != null)
					output.close();
			} catch (Exception e) {
				e.printStackTrace();
				LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
			}
		}
		return file;
	}

	/**
	 * 读取一个文件到字符串里面。
	 * 
	 * @param fileRelativePath
	 *            文件包含路径的名字，如：fileName。
	 * @return 文件内容；文件不存在或读取失败时返回null。
	 */
	public String readFile(String fileRelativePath) {
		String result = null;
		FileInputStream in = null;
		String absFilePath = SDPATH + fileRelativePath;
		if (!isFileExist(fileRelativePath))
			return null;
		try {
			in = new FileInputStream(absFilePath);
			// available() sizes the buffer and one read is meant to fill it. The bytes are decoded
			// with the platform default charset.
			int length = in.available();
			byte[] b = new byte[length];
			in.read(b);
			result = new String(b);
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				e.printStackTrace();
				LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
			}
		}
		return result;
	}

	/**
	 * The caller owns the returned stream and must close it. The result is null when the file
	 * cannot be opened.
	 */
	public InputStream readFileStream(String fileRelativePath) {
		FileInputStream in = null;
		String absFilePath = SDPATH + fileRelativePath;
		try {
			in = new FileInputStream(absFilePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
		return in;
	}

	/**
	 * 把source路径下面的文件拷贝到destination路径下面。
	 * 
	 * @param srcPath
	 *            源文件路径
	 * @param destPath
	 *            目标文件路径
	 * @param srcFileName
	 *            源文件名
	 * @param destFileName
	 *            目标文件名
	 */
	public void copyFile(String srcPath, String destPath, String srcFileName, String destFileName) {
		// srcPath and srcFileName are joined directly, so srcPath must end with a separator. A
		// missing source gives a null stream, write2SDFromInput then fails on its first read and
		// logs it, and an empty destination file is left behind.
		InputStream in = readFileStream(srcPath + srcFileName);
		try {
			write2SDFromInput(destPath, destFileName, in, 0);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				LogsUtil.addExceptionLog(e1.getMessage(), LogsUtil.getStackTrace(e1));
			}
		}
	}

	/**
	 * 查询目录或文件是否存在，如果不存在则新建目录或文件。
	 * 
	 * @param file
	 * @param isdir
	 * @throws Exception
	 */
	private void ensureFileExists(File file, boolean isdir) throws Exception {
		// Also handles a path that exists as the wrong kind, such as a file where a directory is
		// wanted, by deleting it first. delete only succeeds on an empty directory; if it fails,
		// mkdirs or createNewFile fails and the exception names the path.
		if (!file.exists() || (file.isDirectory() != isdir)) {
			if (!file.exists() || ((file.isDirectory() != isdir))) {
				file.delete();
			}
			if (isdir) {
				if (!file.mkdirs())
					throw new Exception("目录创建不成功:" + file.getAbsolutePath());
			} else {
				File pfile = file.getParentFile();
				if (!pfile.exists() && !pfile.mkdirs())
					throw new Exception("文件创建不成功:" + file.getAbsolutePath());
				if (!file.createNewFile())
					throw new Exception("文件创建不成功:" + file.getAbsolutePath());
			}
		}
	}
	
	/**
	 * 解压zip文件到指定目录。
	 * 
	 * @param srcpath
	 *            需要解压的zip文件的包含SDCARD的相对路径。
	 * @param despath
	 *            解压到指定目录的包含SDCARD的相对路径。
	 * @throws Exception
	 */
	public int unzipFile(String srcpath, String despath) throws Exception {
		// ret stays -1 if no file entry gets written, for example when the archive is empty or
		// holds only directories and skipped entries. It becomes 0 after the first file entry is
		// written.
		int ret = -1;
		if (!isFileExist(srcpath))
			return -1;
		File zipSource = new File(SDPATH + srcpath);
		File destDir = new File(SDPATH + despath);
		String destPath = destDir.getAbsolutePath();
		ZipFile zipFile = null;
		// 读取压缩包中文件包含的信息
		try {
			zipFile = new ZipFile(zipSource);
			// The trailing separator makes the prefix check exact. Without it, destination
			// "/x/out" would also accept "/x/out2/f".
			String destCanonicalPath = destDir.getCanonicalPath() + File.separator;
			Enumeration emu = zipFile.entries();
			while (emu.hasMoreElements()) {
				ZipEntry entryIn = (ZipEntry) emu.nextElement();
				InputStream inFile = null;
				BufferedOutputStream out = null;
				FileOutputStream fout = null;
				try {
					byte data[] = new byte[8 * 1024];
					int count;
					String desfileName = destPath + File.separator + entryIn.getName();
					File outFile = new File(desfileName);
					// 跳过会解压到目标目录之外的条目
					if (!outFile.getCanonicalPath().startsWith(destCanonicalPath)) {
						continue;
					}
					if (entryIn.isDirectory()) {
						outFile.mkdirs();
						continue;
					} else {
						try {
							// This failure is only logged. The FileOutputStream below then tries
							// to create the file anyway, and its IOException leaves unzipFile
							// through both finally blocks.
							ensureFileExists(outFile, false);
						} catch (Exception e) {
							LogUtil.d("esenbi", e.getLocalizedMessage());
							LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
						}
					}
					//根据文件路径创建该文件的InputStream对象
					inFile = new BufferedInputStream(zipFile.getInputStream(entryIn));
					//根据输出路径创建该文件的OutputStream对象
					fout = new FileOutputStream(outFile);
					out = new BufferedOutputStream(fout, 8 * 1024);
					//将压缩文件里的内容直接输出到目标路径的文件中
					while ((count = inFile.read(data, 0, 8 * 1024)) != -1) {
						out.write(data, 0, count);
					}
					out.flush();
					ret = 0;
				} finally {
					// out wraps fout, so closing out also closes fout. The separate fout close
					// covers the case where out was never built.
					if(out!=null){
						try{
							out.close();
						}catch(Exception e){
							LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
						}
					}
					if (fout != null) {
						try {
							fout.close();
						} catch (Exception e) {
							e.printStackTrace();
							LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
						}
					}

					if (inFile != null) {
						try {
							inFile.close();
						} catch (Exception e) {
							e.printStackTrace();
							LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
						}
					}
				}

			}
		} finally {
			// The archive is released after all entries, including when an entry throws.
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
					e.printStackTrace();
					LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
				}
			}
		}
		return ret;
	}
	
	/**
	 * 将IputStream转化为String
	 * 
	 * @param in
	 * @return 返回字符串。
	 */
	public static String inputStream2String(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Reads to the end of the stream but does not close in, which stays the caller's job.
		// toString decodes with the platform default charset.
		for (int n; (n = in.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		return out.toString();
	}

	public static InputStream string2InputStream(String str) {
		InputStream in = null;
		try {
			// Input that StrFunc.isNull rejects yields null instead of an empty stream. Other text
			// is encoded with the platform default charset.
			if (!StrFunc.isNull(str)) {
				in = new ByteArrayInputStream(str.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
		}
		return in;
	}

	public static void inputStream2File(InputStream is, File file) {
		// A null stream leaves the file untouched. The input stream is not closed here.
		if (is != null) {
			try {
				// Existing content is overwritten, and the parent directory must already exist.
				OutputStream os = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8 * 1024];
					int bytesRead;
					while ((bytesRead = is.read(buffer, 0, 8 * 1024)) != -1) {
						os.write(buffer, 0, bytesRead);
					}
				} finally {
					os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
			}
		}
	}

	/**
	 * 写文件
	 * 
	 * @param fn
	 * @param s
	 * @param charset
	 *            字符集
	 */
	public static void str2file(String fn, String s, String charset) {
		// append is false, so the file is overwritten.
		writeStrToFile(fn, s, false, charset);
	}

	/**
	 * 写文件
	 * 
	 * @param fn
	 * @param s
	 */
	public static void writeStrToFile(String fn, String s) {
		writeStrToFile(fn, s, false);
	}

	/**
	 * 写文件
	 * 
	 * @param fn
	 *            写入文件
	 * @param s
	 *            写入内容
	 */
	public static void writeStrToFile(String fn, String s, boolean append) {
		writeStrToFile(fn, s, append, null);
	}

	/**
	 * 写文件
	 * 
	 * @param fn
	 *            写入文件
	 * @param s
	 *            写入内容
	 * @param append
	 *            是否追加到现有文件
	 */
	public static void writeStrToFile(String fn, String s, boolean append, String charset) {
		try {
			File f = new File(fn);
			// fn must contain a directory part. For a bare name fd is null, and the resulting
			// exception is caught and printed like any other.
			File fd = f.getParentFile();
			if (!fd.exists() || !fd.isDirectory()) {
				if (!fd.mkdirs()) {
					throw new RuntimeException("can't create dir :" + fd.getAbsolutePath());
				}
			}
			FileOutputStream fout = new FileOutputStream(fn, append);
			try {
				// With a null s the file is still created, or truncated when not appending, and
				// ends up empty or unchanged.
				if (s != null) {
					// A null charset means the platform default encoding.
					if (charset == null) {
						fout.write(s.getBytes());
					}
					else {
						fout.write(s.getBytes(charset));
					}
				}
			} finally {
				fout.close();
			}
		} catch (Exception ex) {
			// Errors are only printed, not logged through LogsUtil or rethrown, so callers cannot
			// tell whether the write succeeded.
			ex.printStackTrace();
		}
	}
	/**
	 * 判断文件是否存在并且是普通文件。
	 * 
	 * @param fn
	 *            文件路径。
	 */
	public static boolean fileExists(String fn) {
		boolean fileexists = true;
		File f = new File(fn);
		// A directory at fn also gives false.
		if ((!f.exists()) || !f.isFile()) {
			fileexists = false;
		}
		return fileexists;
	}
}
