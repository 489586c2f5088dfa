/*
 * Reads device facts for logging and requests: the OS release, the lower-cased model and brand, an
 * identifier built from the phone and settings ids, the Wi-Fi IPv4 address and the screen size.
 * setDeviceParams adds five such values as name-value pairs, taking most of them from the
 * DeviceInfo singleton rather than from this class.
 */
package com.mellavex.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.log.DeviceInfo;

import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 获取设备信息
 */
public class DeviceInfoHelper {

	/**
	 * 获取当前操作系统版本
	 * 
	 * @return
	 */
	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * 获取设备型号
	 * 
	 * @return
	 */
	public static String getDeviceModel() {
		return toLowerCase(android.os.Build.MODEL);
	}

	/**
	 * 获取uuid
	 * 
	 * @param context
	 * @return
	 */
	public static String getUuid(Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null id into the text "null", so the hashCode calls below
		// never receive null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(
				context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		// The most significant bits come from the settings id hash. The least significant bits
		// combine, with OR, the device id hash shifted into the upper 32 bits and the serial hash.
		// The same three inputs always give the same UUID string.
		UUID deviceUuid = new UUID(
				androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();

	}

	/**
	 * 获取设备ip
	 * 
	 * @return
	 */
	public static String getIp() {
		WifiManager wifiManager = (WifiManager) EsenApplication.getContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipInt = wifiInfo.getIpAddress();
		StringBuilder sb = new StringBuilder();
		sb.append(ipInt & 0xFF).append(".");
		sb.append((ipInt >> 8) & 0xFF).append(".");
		sb.append((ipInt >> 16) & 0xFF).append(".");
		sb.append((ipInt >> 24) & 0xFF);
		return sb.toString();
	}

	/**
	 * 获取设备品牌
	 * 
	 * @return
	 */
	public static String getDeviceBrand() {
		return toLowerCase(android.os.Build.BRAND);
	}

	/**
	 * 字符串转小写
	 * 
	 * @param str
	 * @return
	 */
	public static String toLowerCase(String str) {
		if (!StrFunc.isNull(str)) {
			return str.toLowerCase();
		} else {
			// Null or empty input, as StrFunc.isNull judges it, becomes the fixed text "unknown".
			return "unknown";
		}
	}

	/**
	 * 获取设备屏幕分辨率
	 * 
	 * @return 格式:width*height
	 */
	public static String getScreenResolution() {
		Context context = EsenApplication.getContext();
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// Gives the pixel width first, for example "1080*1920".
		return String.valueOf(screenWidth) + "*" + String.valueOf(screenHeight);
	}

	/**
	 * 设置设备参数(品牌,设备型号,系统版本号,uuid,分辨率)
	 * 
	 * @param params
	 *            要设置的参数
	 */
	public static void setDeviceParams(List<NameValuePair> params) {
		if (params != null) {
			// The uuid sent is AppConst.uuid, not the result of getUuid; a null list gets nothing
			// added.
			params.add(new BasicNameValuePair("uuid", AppConst.uuid));
			params.add(new BasicNameValuePair("brand", DeviceInfo.getInstance()
					.getDeviceBrand()));
			params.add(new BasicNameValuePair("deviceVersion", DeviceInfo
					.getInstance().getDeviceModel()));
			// No separator is inserted, so release 9 gives "android9".
			params.add(new BasicNameValuePair("os", "android"
					+ DeviceInfo.getInstance().getOsVersion()));
			params.add(new BasicNameValuePair("resolution", DeviceInfo
					.getInstance().getScreenResolution()));
		}
	}

}
