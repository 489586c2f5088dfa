/*
 * Holds one row of a portal's report table (report id, parameter hash, parameter string and
 * content) as written and read by ReportDbOperate.
 */
package com.mellavex.report;

/**
 * 用于存储model表中content，params，paramhash
 * 
 * 
 */
public class ReportContents {

  private String rptContent;
  private String params;
  /**
   * Together with rptId forms the table's primary key.
   */
  private String paramHash;
  private String rptId;

  public String getRptId() {
    return rptId;
  }

  public void setRptId(String rptId) {
    this.rptId = rptId;
  }

  public String getParamHash() {
    return paramHash;
  }

  public void setParamHash(String paramHash) {
    this.paramHash = paramHash;
  }

  public String getParams() {
    return params;
  }

  public void setParams(String params) {
    this.params = params;
  }

  public String getRptContent() {
    return rptContent;
  }

  public void setRptContent(String rptContent) {
    this.rptContent = rptContent;
  }

}
