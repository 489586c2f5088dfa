/*
 * Decides where camera photos for posts and messages are saved and what they are called.
 * getImgName builds a name from the current time and checks it against PHOTO_FILE, and
 * getImgAbusolutePath joins a name onto that same folder.
 */
package com.mellavex.esenface.util.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 发帖、发消息时拍照图片的存放位置与命名。
 */
public class PostImgsUtil {

	/**
	 * 拍照图片的目录：the "camera" folder in the application root on external storage.
	 */
	public static String PHOTO_FILE = Environment.getExternalStorageDirectory() + File.separator
			+ FileUtil.rootDir + File.separator + "camera";

	/**
	 * 以拍照时间命名图片，如 IMG_20240101120000.jpg。
	 * 
	 * @return 图片名；该名字的文件已存在（同一秒内再次拍照）时返回""，调用方稍后再取
	 */
	public static String getImgName() {
		String name = "IMG_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
		if (new File(PHOTO_FILE, name).exists()) {
			return "";
		}
		return name;
	}

	/**
	 * 图片在拍照目录中的绝对路径。
	 */
	public static String getImgAbusolutePath(String name) {
		// The name is joined as given: the "" that getImgName can return yields the folder path
		// followed by a separator.
		return PHOTO_FILE + File.separator + name;
	}
}
