/*
 * Plain holder for one portal's name and image file name; both stay null until their setters are
 * called.
 */
package com.mellavex.portallist;

/**
 * One portal of the BI portal list: its name and its image file name.
 */
public class PortalItem{
	private String portalName;
	private String imagname;

	public PortalItem() {
		super();
	}

	public String getPortalName() {
		return portalName;
	}

	public void setPortalName(String portalName) {
		this.portalName = portalName;
	}

	public String getImagname() {
		return imagname;
	}

	public void setImagname(String imagname) {
		this.imagname = imagname;
	}
}
