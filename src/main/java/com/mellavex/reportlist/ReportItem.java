package com.mellavex.reportlist;

import java.io.Serializable;

/**
 * 报表目录或者报表项,对应服务器端返回报表目录或者报表列表中的一个文件夹或者报表项
 * 为每个成员变量提供了存取方法
 */
public class ReportItem implements Serializable{
	/**
	 * Changing this makes earlier serialized items fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**报表列表中一项的名称*/
	private String reportName;
	
	/**报表列表中一项的id*/
	private String reportId;
	
	/**报表列表中一项的对应服务器端报表左边的縮略图*/
	private String reportImage;
	
	/**
	 * Not stored by ReportListDbOperate, so items read back from the table always have 0 here.
	 */
	private int loadTime;

	/**
	 * 获取报表项名称
	 * @return 报表项名称
	 */
	public String getReportName() {
		return reportName;
	}

	/**
	 * 设置报表项的名称
	 * @param ReportName 
	 * 要设置的名称
	 */
	public void setReportName(String ReportName) {
		this.reportName = ReportName;
	}

	/**
	 * 获取报表id
	 * @return 报表项id
	 */
	public String getReportId() {
		return reportId;
	}

	/**
	 * 设置報表的id
	 * @param reportId 
	 * 要设置的id
	 */
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	/**
	 * 设置报表左边的縮略圖
	 * @param reportImage 要设置的图片路径
	 */	
	public void setReportImage(String reportImage) {
		this.reportImage = reportImage;
	}

	public String getReportImage() {
		return reportImage;
	}

	public int getLoadTime() {
		return loadTime;
	}

	public void setLoadTime(int loadTime) {
		this.loadTime = loadTime;
	}

}
