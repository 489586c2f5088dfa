/*
 * Reads report data and its parameter settings from files through FileUtil. Report text comes from
 * a file named by path, report id and optional hash. Parameter fields come from config.txt in the
 * same directory, parsed as JSON, with failures logged and turned into empty strings.
 */
package com.mellavex.report;

import android.content.Context;

import com.mellavex.file.FileUtil;
import com.mellavex.log.LogsUtil;
import com.mellavex.util.StrFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtil {

  /**
   * Arguments are not kept; every method is static.
   */
  public ReportUtil(Context context, String portalName) {

  }

  public static String getRptStrFromFile(String rptRelativePath, String rptJsonName) {
    return getRptStrFromFile(rptRelativePath, rptJsonName, null);
  }

  public static String getRptStrFromFile(String rptRelativePath, String rptId,
      String paramHash) {
    String fileName = rptRelativePath + rptId;
    // The hash is appended only when non-blank: path a/, id r1 and hash h9 read a/r1h9, while a
    // null or blank hash reads a/r1.
    if (paramHash != null && paramHash.trim().length() > 0) {
      fileName += paramHash;
    }

    FileUtil fu = new FileUtil();
    String str = fu.readFile(fileName);
    return str;
  }

  public static String getParamhash(String rptRelativePath) {
    String value = getStrFromParamJson(rptRelativePath, "paramhash");
    return value;
  }

  public static String getParamValuesStr(String rptRelativePath) {
    String value = getStrFromParamJson(rptRelativePath, "paramstr");
    return value;
  }

  public static String getParamValue(String rptRelativePath) {
    // Uses "{}" as the default when the values lookup yields null.
    return StrFunc.null2default(getStrFromParamJson(rptRelativePath,
        "values"), "{}");
  }

  /**
   * A missing key, unreadable file or bad JSON all give an empty string after logging.
   */
  private static String getStrFromParamJson(String rptRelativePath,
      String key) {
    JSONObject jsonObj = getParamFile2Json(rptRelativePath);

    if (jsonObj != null) {
      try {
        return jsonObj.getString(key);
      } catch (JSONException e) {
        e.printStackTrace();
        LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
      }
    }
    return "";
  }

  private static JSONObject getParamFile2Json(String rptRelativePath) {
    // The path is joined directly to config.txt, so it needs a trailing separator.
    String file = rptRelativePath + "config.txt";
    FileUtil fu = new FileUtil();
    JSONObject jsonObj = null;
    try {
      String str = fu.readFile(file);
      jsonObj = new JSONObject(str);
    } catch (Exception e) {
      e.printStackTrace();
      LogsUtil.addExceptionLog(e.getMessage(), LogsUtil.getStackTrace(e));
    }
    return jsonObj;
  }
}
