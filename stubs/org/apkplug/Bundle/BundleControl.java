package org.apkplug.Bundle;

import java.io.File;

import org.apkplug.app.FrameworkInstance;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Stand-in for apkplug's BundleControl service (the plug-in framework, not available here),
 * got through OSGIServiceAgent: installs or updates a plug-in APK from a file location.
 */
public class BundleControl {

	BundleControl() {
	}

	/**
	 * @param location "file://" + the APK's path (a plain path also works)
	 * @param startLevel not used (the callers pass 1)
	 * @param start whether the plug-in is started (made ACTIVE) after install (the callers pass
	 *            false)
	 * @param unused1 not used (the callers pass false)
	 * @param unused2 not used (the callers pass false)
	 */
	public void install(BundleContext context, String location, installCallback callback, int startLevel,
			boolean start, boolean unused1, boolean unused2) throws BundleException {
		String path = location.startsWith("file://") ? location.substring("file://".length()) : location;
		((FrameworkInstance) context).install(new File(path), null, start, callback);
	}
}
