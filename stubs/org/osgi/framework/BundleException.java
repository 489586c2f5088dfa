package org.osgi.framework;

/**
 * Stand-in for the OSGi BundleException of the apkplug plug-in framework: a plug-in could not be
 * installed or uninstalled.
 */
public class BundleException extends Exception {
	private static final long serialVersionUID = 1L;

	public BundleException(String msg) {
		super(msg);
	}
}
