package org.osgi.framework;

/**
 * Stand-in for the OSGi Bundle in the form the apkplug plug-in framework ships it (its own
 * org.osgi classes, not org.osgi.core): a plug-in APK installed in the framework. getName() is
 * the APK's label and getVersion() its version as a String. getSymbolicName() is the APK's
 * package name, which AppUtil compares. getLocation() (the file) and getState() tell what the
 * registry keeps.
 */
public interface Bundle {
	int UNINSTALLED = 1;
	int INSTALLED = 2;
	int ACTIVE = 32;

	String getSymbolicName();

	String getName();

	String getVersion();

	String getLocation();

	int getState();

	void uninstall() throws BundleException;
}
