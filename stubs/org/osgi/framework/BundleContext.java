package org.osgi.framework;

/**
 * Stand-in for the OSGi BundleContext of the apkplug plug-in framework: the framework's view of
 * the installed plug-ins (see org.apkplug.app.FrameworkInstance, which is the system context).
 */
public interface BundleContext {

	Bundle[] getBundles();
}
