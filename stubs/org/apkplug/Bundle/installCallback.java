package org.apkplug.Bundle;

import org.osgi.framework.Bundle;

/**
 * Stand-in for apkplug's installCallback (the plug-in framework, not available here): told the
 * result of an install. status: 0 no symbolic name, 1 a newer version is installed, 2 no
 * version, 3 the same version is installed, 5 updated, 7 installed. bundle is the plug-in (null
 * for 0 and 2).
 */
public interface installCallback {

	void callback(int status, Bundle bundle);
}
