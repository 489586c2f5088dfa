/*
 * Holds one process-wide snapshot of device and app details, built lazily by getInstance from the
 * static lookups in DeviceInfoHelper and then served through plain getters. The values are read
 * once, on the first getInstance call, and afterwards only the setters change them.
 */
package com.mellavex.esenface.log;

/**
 * FileName: DeviceInfo.java
 */
public class DeviceInfo
{

    /**
     * The shared snapshot; it stays null until the first getInstance call creates and fills it.
     */
    private static DeviceInfo instance;

    // 安卓版本
    private String osVersion;

    // 设备型号
    private String deviceModel;

    // 手机厂商
    private String deviceBrand;

    // 设备唯一标识
    private String uuid;

    // app版本号
    private String appVersion;

    // 设备IP
    private String ip;

    // 设备分辨率
    private String screenResolution;

    /**
     * Builds and fills the snapshot only while instance is null, so every later call returns the
     * same object with the values read the first time. For example, an IP that changes after that
     * call is not picked up unless setIp is called.
     */
    public static DeviceInfo getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceInfo();
            instance.setOsVersion(DeviceInfoHelper.getOsVersion());
            instance.setDeviceModel(DeviceInfoHelper.getDeviceModel());
            instance.setDeviceBrand(DeviceInfoHelper.getDeviceBrand());
            instance.setUuid(DeviceInfoHelper.getUuid());
            instance.setAppVersion(DeviceInfoHelper.getAppVersion());
            instance.setIp(DeviceInfoHelper.getIp());
            instance.setScreenResolution(DeviceInfoHelper.getScreenResolution());
        }
        return instance;
    }

    public void setOsVersion(String osv)
    {
        this.osVersion = osv;
    }

    public void setDeviceModel(String dm)
    {
        this.deviceModel = dm;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public void setAppVersion(String av)
    {
        this.appVersion = av;
    }

    public void setDeviceBrand(String db)
    {
        this.deviceBrand = db;
    }

    public void setIp(String i)
    {
        this.ip = i;
    }

    public void setScreenResolution(String sr)
    {
        this.screenResolution = sr;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public String getDeviceModel()
    {
        return deviceModel;
    }

    public String getDeviceBrand()
    {
        return deviceBrand;
    }

    public String getUuid()
    {
        return uuid;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public String getIp()
    {
        return ip;
    }

    public String getScreenResolution()
    {
        return screenResolution;
    }

}
