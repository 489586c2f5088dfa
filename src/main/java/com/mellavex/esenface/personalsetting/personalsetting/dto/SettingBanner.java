/*
 * Mutable holder for one settings row, filled through its setters after the no-argument
 * constructor.
 */
package com.mellavex.esenface.personalsetting.personalsetting.dto;

/**
 * One row of the personal settings list: icon, caption and tip.
 */
public class SettingBanner{
	private int icon;
	private String caption;
	private String tip;

	public SettingBanner() {
		super();
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}
}
