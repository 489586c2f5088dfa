package org.apkplug.Bundle;

import org.osgi.framework.BundleContext;

/**
 * Stand-in for apkplug's OSGIServiceAgent (the plug-in framework, not available here): looks up
 * a framework service by type. The stand-in framework offers one service, BundleControl; any
 * other type gives null.
 */
public class OSGIServiceAgent<T> {
	private final Class<T> type;

	public OSGIServiceAgent(BundleContext context, Class<T> type) {
		this.type = type;
	}

	public T getService() {
		if (type == BundleControl.class) {
			return type.cast(new BundleControl());
		}
		return null;
	}
}
