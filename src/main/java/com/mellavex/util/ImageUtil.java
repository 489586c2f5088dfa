/*
 * Keeps a per-server directory of map images on external storage, with a properties index that
 * maps each id key to an image file name. handleMapImage imports the images listed in a downloaded
 * directory's index, moving each file into the image directory and appending its entry to the
 * shared index. getDituIdsFromSD returns the keys of that index joined by commas. Both paths are
 * relative to FileUtil's SD path and are fixed when the class is first initialized.
 */
package com.mellavex.util;

import com.mellavex.file.FileUtil;
import com.mellavex.log.LogsUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Set;

public class ImageUtil {
	
	/**
	 * Built from AppConst.serverId at class initialization; serverId "1" gives "1/mapimages/"
	 * where the separator is "/".
	 */
	public static final String IMAGE_ROOT=new StringBuilder().append(AppConst.serverId).append(File.separator).append("mapimages").append(File.separator).toString();
	public static final String IMAGE_CONF=new StringBuilder().append(IMAGE_ROOT).append("imagemaps.txt").toString();
	
	private static ImageUtil instance = null;
	
	public static ImageUtil getInstance(){
		if(instance == null){
			instance = new ImageUtil();
		}
		return instance;
	}
	
	public String getDituIdsFromSD(){
		FileUtil fu=new FileUtil();
		// If the index cannot be opened, the result is the empty string.
		InputStream in = fu.readFileStream(IMAGE_CONF);
		String dituids="";
		if(in != null){
			Properties  prop = new Properties();
	        try {
	        	prop.load(in);
	        } catch(Exception ex){
	        	LogUtil.d(AppConst.APP_EN_NAME,"读取地图图片配置出错！！！");
	        	LogsUtil.addExceptionLog(ex.getMessage(), LogsUtil.getStackTrace(ex));
	        }finally{
	        	try {
					in.close();
				} catch (IOException e) {
					LogUtil.d(AppConst.APP_EN_NAME,"读取地图图片配置出错！！！");
					LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
				}
	        }
	        Set<Object> set=prop.keySet();
	        // Keys come from a hash-based set, so their order need not follow the file; keys a and
	        // b may give "a,b" or "b,a".
	        Object[] keys = set.toArray();
	        StringBuilder sb=new StringBuilder();
	        for(int i=0;i<keys.length;i++){
	        	String key = (String) keys[i];
	        	sb.append(key);
	        	if(i != (keys.length-1)){
	        		sb.append(",");
	        	}
	        }
	        dituids = sb.toString();
		}
		return dituids;
	}
	
	public void handleMapImage(String destDir){
		FileUtil fu=new FileUtil();
		if(!fu.isFileExist(IMAGE_ROOT)){
			fu.creatSDDir(IMAGE_ROOT);
		}
		String conf=new StringBuilder().append(destDir).append("imagemaps.txt").toString();
		InputStream in = fu.readFileStream(conf);
		if(in != null){
			Properties  prop = new Properties();
			try {
				// Opened in append mode, so repeated imports add lines, and when the index is
				// loaded a repeated key takes its last value.
				FileWriter fw = new FileWriter(new File(new StringBuilder().append(fu.getSDPATH()).append(IMAGE_CONF).toString()), true);
				PrintWriter pw = new PrintWriter(fw);
				try {
					prop.load(in);
					Set<Object> set=prop.keySet();
					Object[] keys = set.toArray();
					for(int i=0;i<keys.length;i++){
			        	String key = (String) keys[i];
			        	String img=prop.getProperty(key);
			        	// Skips any entry whose file name would resolve outside either the image
			        	// directory or the download directory, such as one starting with "../".
			        	if(img == null || !isInsideDir(new StringBuilder().append(fu.getSDPATH()).append(IMAGE_ROOT).toString(), img)
			        			|| !isInsideDir(destDir, img)){
			        		LogUtil.d(AppConst.APP_EN_NAME,"处理地图图片出错！！！");
			        		continue;
			        	}
			        	InputStream imageIS = fu.readFileStream(new StringBuilder().append(destDir).append(img).toString());
			        	try{
			        		fu.write2SDFromInput(IMAGE_ROOT, img, imageIS, 0L);
			        	}finally{
			        		if(imageIS != null){
			        			imageIS.close();
			        		}
			        		// The source file is removed in finally even when the copy throws;
			        		// such an IOException reaches the outer catch and ends the loop, so
			        		// the remaining entries are left unprocessed.
			        		fu.removeFile(new StringBuilder().append(destDir).append(img).toString());
			        	}
			        	// Written only after a successful copy, so a failed copy leaves no index
			        	// line.
			        	pw.print(new StringBuilder(key).append(AppConst.SYMBOL_EQUAL).append(img).append(AppConst.SYMBOL_RETURN).toString());
			        	pw.flush();
			        }
				}finally{
	        		if(pw != null){
	        			pw.close();
	        		}
		        }
			} catch(IOException ex){
	        	LogUtil.d(AppConst.APP_EN_NAME,"处理地图图片出错！！！");
	        	LogsUtil.addExceptionLog(ex.getMessage(), LogsUtil.getStackTrace(ex));
	        }finally{
	        	try {
					in.close();
				} catch (IOException e) {
					LogUtil.d(AppConst.APP_EN_NAME,"处理地图图片出错！！！");
					LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
				}
	        }
		}
	}

	/**
	 * Resolves both paths canonically and requires the target to lie strictly below the base. With
	 * base /sd/m, the name ../x.jpg resolves to /sd/x.jpg and fails. The added separator makes
	 * /sd/mx.jpg fail the /sd/m/ prefix, and "." fails too. A null base means the current
	 * directory, and an IOException gives false.
	 */
	private static boolean isInsideDir(String base, String name){
		try {
			File dir = new File(base == null ? "" : base).getCanonicalFile();
			File target = new File(dir, name).getCanonicalFile();
			String dirPath = dir.getPath();
			if(!dirPath.endsWith(File.separator)){
				dirPath = dirPath + File.separator;
			}
			return target.getPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

}
