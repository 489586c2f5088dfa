/*
 * Collects device and app details from Android system services and build constants, and adds a
 * subset of them as request parameters. Each static lookup returns a display string with its own
 * fallback. DeviceInfo calls these lookups once to fill its snapshot, while setDeviceParams reads
 * from that snapshot instead of calling the lookups again. Several lookups go through the context
 * held by EsenApplication, so that context must be available before they run.
 */
package com.mellavex.esenface.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.mellavex.esenface.EsenApplication;
import com.mellavex.esenface.util.util.Util;

import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeviceInfoHelper
{
    public static String getOsVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceModel()
    {
        // Returns the model lower-cased, or "unknown" when the build value is null or empty.
        String deviceModel = toLowerCase(android.os.Build.MODEL);
        return deviceModel;
    }

    /**
     * Derives an identifier from the device id, the SIM serial and ANDROID_ID. String
     * concatenation turns a null from any of them into the text "null", so a missing value still
     * hashes. The ANDROID_ID hash forms the high 64 bits of the UUID. The device id hash, shifted
     * left 32 and OR'd with the serial hash, forms the low 64 bits. The same three inputs
     * therefore give the same UUID string.
     */
    public static String getUuid()
    {
        Context context = EsenApplication.getContext();
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = ""
                + android.provider.Settings.Secure.getString(
                        context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();

        return deviceId;
    }

    public static String getAppVersion()
    {
        Context context = EsenApplication.getContext();
        String versionname = "";
        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            versionname = packInfo.versionName;
            // A null or empty versionName is replaced by a fixed placeholder text. A thrown
            // exception is logged and replaced by a different placeholder, so the method never
            // returns null.
            if (versionname == null || versionname.length() <= 0)
            {
                versionname = "未知版本号";
            }
        }
        catch (Exception e)
        {
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
            versionname = "版本号获取异常！";
        }
        return versionname;
    }

    public static String getIp()
    {
        WifiManager wifiManager = (WifiManager) EsenApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        StringBuilder sb = new StringBuilder();
        sb.append(ipAddress & 0xFF).append(".");
        sb.append((ipAddress >> 8) & 0xFF).append(".");
        sb.append((ipAddress >> 16) & 0xFF).append(".");
        sb.append((ipAddress >> 24) & 0xFF);

        return sb.toString();
    }

    public static String getDeviceBrand()
    {
        String deviceBrand = toLowerCase(android.os.Build.BRAND);
        return deviceBrand;
    }

    public static String toLowerCase(String s)
    {
        // A null or empty input becomes "unknown"; any other input is lower-cased. Both the model
        // and brand lookups rely on this.
        if (!Util.isNullOrEmpty(s))
        {
            s = s.toLowerCase();
        }
        else
        {
            s = "unknown";
        }
        return s;
    }

    public static String getScreenResolution()
    {
        DisplayMetrics dm = new DisplayMetrics();
        dm = EsenApplication.getContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels; // 得到宽度
        int screenHeight = dm.heightPixels; // 得到高度
        // Formats the size as width*height in pixels, e.g. 1080 and 1920 give "1080*1920".
        String resolution = new StringBuilder(String.valueOf(screenWidth))
                .append("*").append(screenHeight).toString();
        return resolution;
    }

    /**
     * 传入设备参数(设备brand,型号,分辨率,os版本,uuid)
     * 
     * @param params
     */
    public static void setDeviceParams(List<NameValuePair> params)
    {
        // A null list is left alone. Otherwise five pairs are appended, each read from the cached
        // DeviceInfo snapshot.
        if (params != null)
        {
            params.add(new BasicNameValuePair("uuid", DeviceInfo.getInstance()
                    .getUuid()));
            params
                    .add(new BasicNameValuePair("brand", DeviceInfo
                            .getInstance().getDeviceBrand()));
            params.add(new BasicNameValuePair("deviceVersion", DeviceInfo
                    .getInstance().getDeviceModel()));
            // The os value joins "android" and the release with no separator, e.g. release "9"
            // gives "android9".
            params.add(new BasicNameValuePair("os", "android"
                    + DeviceInfo.getInstance().getOsVersion()));

            params.add(new BasicNameValuePair("resolution", DeviceInfo
                    .getInstance().getScreenResolution()));
        }
    }

}
