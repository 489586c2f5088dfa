package org.apkplug.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apkplug.Bundle.installCallback;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Stand-in for apkplug's FrameworkInstance (the plug-in framework, not available here): a small
 * registry of installed plug-in APKs, which is also the system BundleContext. Each plug-in has a
 * symbolic name (the APK's package name), a name (its label), a version, a location ("file://"
 * + the APK) and a state. The registry is kept in files/apkplug/bundles.txt, because the app
 * keeps an app's installed state in ta_application across restarts and asks the framework for
 * the installed version then (AppUtil.getPluginVersion, isAvilible).
 * install answers with the codes AppUtil lists: 0 no symbolic name, 1 a newer version is
 * installed, 2 no version, 3 the same version is installed, 5 updated, 7 installed.
 */
public class FrameworkInstance implements BundleContext {
	private static final int NO_SYMBOLIC_NAME = 0;
	private static final int NEWER_INSTALLED = 1;
	private static final int NO_VERSION = 2;
	private static final int SAME_VERSION = 3;
	private static final int UPDATED = 5;
	private static final int INSTALLED = 7;
	private static final String APK_SUFFIX = ".apk";
	private static final String FILE_NAME_VERSION = "_phone_android_";

	private final Context context;
	private final File dir;
	private final List<PluginBundle> bundles = new ArrayList<PluginBundle>();

	FrameworkInstance(Context context) {
		this.context = context;
		this.dir = new File(context.getFilesDir(), "apkplug");
		load();
	}

	public Context getContext() {
		return context;
	}

	/** The folder where plug-ins copied from the assets are kept. */
	public File getDir() {
		return dir;
	}

	public BundleContext getSystemBundleContext() {
		return this;
	}

	@Override
	public synchronized Bundle[] getBundles() {
		return bundles.toArray(new Bundle[bundles.size()]);
	}

	/**
	 * Installs or updates the plug-in in apk and calls callback with the result code. The package
	 * name, label and version come from the APK (PackageManager.getPackageArchiveInfo); a given
	 * version takes the place of the APK's. When the APK cannot be read, the file name
	 * "<name>_phone_android_<version>.apk" (as AppListHelper names downloads) gives name and
	 * version.
	 */
	public void install(File apk, String version, boolean start, installCallback callback) throws BundleException {
		if (!apk.isFile()) {
			throw new BundleException("no plug-in file: " + apk);
		}
		String path = apk.getAbsolutePath();
		String symbolicName;
		String name;
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(path, 0);
		if (info != null) {
			symbolicName = info.packageName;
			name = info.packageName;
			if (info.applicationInfo != null) {
				info.applicationInfo.sourceDir = path;
				info.applicationInfo.publicSourceDir = path;
				name = String.valueOf(info.applicationInfo.loadLabel(pm));
			}
			if (version == null) {
				version = info.versionName;
			}
		} else {
			String base = apk.getName();
			if (base.toLowerCase().endsWith(APK_SUFFIX)) {
				base = base.substring(0, base.length() - APK_SUFFIX.length());
			}
			int i = base.indexOf(FILE_NAME_VERSION);
			name = i < 0 ? base : base.substring(0, i);
			symbolicName = name;
			if (version == null && i >= 0) {
				version = base.substring(i + FILE_NAME_VERSION.length());
			}
		}
		int status;
		PluginBundle bundle;
		synchronized (this) {
			bundle = find(symbolicName);
			if (symbolicName == null || symbolicName.length() == 0) {
				status = NO_SYMBOLIC_NAME;
			} else if (version == null || version.length() == 0) {
				status = NO_VERSION;
			} else if (bundle != null && compareVersions(version, bundle.version) < 0) {
				status = NEWER_INSTALLED;
			} else if (bundle != null && compareVersions(version, bundle.version) == 0) {
				status = SAME_VERSION;
			} else {
				status = bundle == null ? INSTALLED : UPDATED;
				if (bundle == null) {
					bundle = new PluginBundle();
					bundle.symbolicName = symbolicName;
					bundle.state = Bundle.INSTALLED;
					bundles.add(bundle);
				}
				bundle.name = name;
				bundle.version = version;
				bundle.location = "file://" + path;
				if (start) {
					bundle.state = Bundle.ACTIVE;
				}
				save();
			}
		}
		if (callback != null) {
			callback.callback(status, bundle);
		}
	}

	private synchronized void uninstall(PluginBundle bundle) throws BundleException {
		if (!bundles.remove(bundle)) {
			throw new BundleException("not installed: " + bundle.symbolicName);
		}
		bundle.state = Bundle.UNINSTALLED;
		save();
	}

	private PluginBundle find(String symbolicName) {
		for (PluginBundle b : bundles) {
			if (b.symbolicName.equalsIgnoreCase(symbolicName)) {
				return b;
			}
		}
		return null;
	}

	/** Compares dotted versions part by part, numerically where both parts are numbers. */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i].trim() : "0";
			String y = i < pb.length ? pb[i].trim() : "0";
			int c;
			try {
				c = Long.valueOf(x).compareTo(Long.valueOf(y));
			} catch (NumberFormatException e) {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/** One line per plug-in: symbolic name, name, version, location, state, separated by tabs. */
	private void load() {
		File file = new File(dir, "bundles.txt");
		if (!file.isFile()) {
			return;
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					String[] f = line.split("\t", -1);
					if (f.length == 5) {
						PluginBundle b = new PluginBundle();
						b.symbolicName = f[0];
						b.name = f[1];
						b.version = f[2];
						b.location = f[3];
						b.state = Integer.parseInt(f[4]);
						bundles.add(b);
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void save() {
		try {
			dir.mkdirs();
			Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, "bundles.txt")), "UTF-8");
			try {
				for (PluginBundle b : bundles) {
					out.write(b.symbolicName + "\t" + b.name + "\t" + b.version + "\t" + b.location + "\t" + b.state + "\n");
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private class PluginBundle implements Bundle {
		String symbolicName;
		String name;
		String version;
		String location;
		int state;

		@Override
		public String getSymbolicName() {
			return symbolicName;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getVersion() {
			return version;
		}

		@Override
		public String getLocation() {
			return location;
		}

		@Override
		public int getState() {
			return state;
		}

		@Override
		public void uninstall() throws BundleException {
			FrameworkInstance.this.uninstall(this);
		}
	}
}
