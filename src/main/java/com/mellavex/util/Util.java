/*
 * Holds the BI module's static helpers: MD5 and random ids, time stamps and paths, screen figures,
 * total memory, network and foreground checks, rounded-corner bitmaps, and toasts and dialogs.
 * Every toast and dialog goes through runOnMainThread, so each one runs in place on the main
 * thread and is posted to the main looper from any other thread. The one progress dialog is kept
 * in AppConst.progressDlg, which is shared with the rest of the module. Show and hide calls made
 * from one thread are posted to the same main-thread queue and run in the order they were called.
 */
package com.mellavex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.mellavex.esenface.main.service.NetworkStateService;

/**
 * Helpers of the BI module: ids, times, device figures, network state, and toasts and dialogs.
 * The toasts and dialogs are also called from the report page's JavaScript bridge, which does
 * not run on the main thread, so they are always shown from the main thread.
 */
public class Util {

	/**
	 * Read only by getmem_TOLAL, which expects the Linux meminfo layout of one "Name: value kB"
	 * line per figure.
	 */
	private static final String MEMINFO_PATH = "/proc/meminfo";

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes of str (32 characters). Used in folder and table
	 * names.
	 */
	public static String getMD5Str(String str) {
		// A null str throws NullPointerException from getBytes; it is not caught here.
		try {
			// Every Java platform must support MD5 and UTF-8, so the two catches below should
			// never run; they are rethrown unchecked so callers need no try.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The mask drops sign extension: byte 0xAB is -85, and -85 >> 4 is 0xFFFFFFFA, so
				// masking leaves 0xA and gives 'a'; the low nibble gives 'b'.
				sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
				// Both nibbles are always written, so a byte 0x05 gives "05" and the result is
				// always 32 characters.
				sb.append(Character.forDigit(b & 0x0F, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new random id (a UUID), used for temporary file names and request ids.
	 */
	public static String getRandomStr() {
		// The result is 36 characters: 32 hex digits with four hyphens.
		return UUID.randomUUID().toString();
	}

	/**
	 * The current time as "yyyyMMddHHmmssSSS": safe in file names and sorts as text in time
	 * order.
	 */
	public static String getCurrentTimeStr() {
		// A new formatter is made on each call because SimpleDateFormat is not safe to share
		// between threads. It uses the default time zone, and the 17 digits have no separators.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/**
	 * path with File.separator appended when it does not end with one.
	 */
	public static String ensureEndWidthFileSeparator(String path) {
		// On Android File.separator is "/", so "a/b" becomes "a/b/" and "a/b/" is returned
		// unchanged. A null path throws NullPointerException.
		if (path.endsWith(File.separator)) {
			return path;
		}
		return path + File.separator;
	}

	/**
	 * Screen width in pixels.
	 */
	public static int getDeviceWidth(Context context) {
		// Follows the current orientation, so width and height swap when the screen turns.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Screen height in pixels.
	 */
	public static int getDeviceHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Screen density (pixels per dp).
	 */
	public static float getScale(Context context) {
		// For example, 2.0 on a screen with 320 dpi.
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Converts pixels to dp, rounded.
	 */
	public static int px2dip(int px, Context context) {
		// Adding 0.5 before the int cast, which truncates, rounds to the nearest whole number for
		// non-negative px. With 101 px at density 2.0: 50.5 + 0.5 = 51.0 gives 51. With 100 px at
		// 3.0: 33.33 + 0.5 gives 33.
		return (int) (px / getScale(context) + 0.5f);
	}

	/**
	 * Total memory in kB, the MemTotal line of /proc/meminfo. 0 when it cannot be read.
	 */
	public static long getmem_TOLAL() {
		BufferedReader reader = null;
		try {
			// Any failure, such as a missing file or a line that does not parse, lands in the
			// catch below and the method returns 0.
			reader = new BufferedReader(new FileReader(MEMINFO_PATH));
			String line;
			while ((line = reader.readLine()) != null) {
				// Reading stops at the first MemTotal line. The finally block still closes the
				// reader when the method returns from inside the loop.
				if (line.startsWith("MemTotal:")) {
					// "MemTotal:        3912348 kB"
					String[] parts = line.trim().split("\\s+");
					// The split of "MemTotal: 3912348 kB" gives ["MemTotal:", "3912348", "kB"], so
					// the number is parts[1]. The unit is not checked.
					return Long.parseLong(parts[1]);
				}
			}
		} catch (Exception e) {
			LogUtil.d("esenbi", e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the file has no MemTotal line or a read or parse failed.
		return 0;
	}

	/**
	 * True when a network connection is up or coming up.
	 */
	public static boolean isNetworkConnected(Context context) {
		return NetworkStateService.isNetworkConnected(context);
	}

	/**
	 * True when no process of this app is in the foreground.
	 */
	public static boolean isRunningBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// When the system gives no process list, the app is counted as being in the background.
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return true;
		}
		String packageName = context.getPackageName();
		for (RunningAppProcessInfo process : processes) {
			// Only foreground processes are looked at. pkgList can name several packages when
			// packages share a process, so every package in it is compared.
			if (process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					|| process.pkgList == null) {
				continue;
			}
			for (String pkg : process.pkgList) {
				if (packageName.equals(pkg)) {
					return false;
				}
			}
		}
		// No foreground process lists this package.
		return true;
	}

	/**
	 * Shows a short toast with msg. Called from any thread, it is always shown on the main thread.
	 */
	public static void showToast(final Context context, final String msg) {
		runOnMainThread(new Runnable() {
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showNoNeworkToast(Context context) {
		// The text comes from AppConst, so every place that reports a missing network shows the
		// same words.
		showToast(context, AppConst.NO_NETWORK_STR);
	}

	/**
	 * Shows the progress dialog (AppConst.progressDlg) with msg, replacing one already shown.
	 */
	public static void showProcessDlg(final Context context, final String msg) {
		runOnMainThread(new Runnable() {
			public void run() {
				// Dismissing first keeps at most one progress dialog on screen, referenced by
				// AppConst.progressDlg.
				dismissProcessDlg();
				// The dialog is indeterminate and can be cancelled. After the user cancels it,
				// progressDlg stays set but is no longer showing, which is why dismissProcessDlg
				// checks isShowing.
				AppConst.progressDlg = ProgressDialog.show(context, null, msg, true, true);
			}
		});
	}

	/**
	 * This is posted like showProcessDlg, so a hide called after a show on the same thread runs
	 * after that show.
	 */
	public static void hideProcessDlg() {
		runOnMainThread(new Runnable() {
			public void run() {
				dismissProcessDlg();
			}
		});
	}

	/**
	 * Runs only on the main thread, through the callers above. It is harmless when no dialog
	 * exists.
	 */
	private static void dismissProcessDlg() {
		if (AppConst.progressDlg != null && AppConst.progressDlg.isShowing()) {
			AppConst.progressDlg.dismiss();
		}
		// Cleared even when the dialog was already gone, so the static field stops holding the
		// dialog and its context.
		AppConst.progressDlg = null;
	}

	/**
	 * A message box with an OK button.
	 */
	public static void showAlertDlg(final Context context, final String title, final String msg) {
		runOnMainThread(new Runnable() {
			public void run() {
				// A null listener on the OK button means the button only closes the dialog.
				new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
						.setPositiveButton(AppConst.OKBTN_CAP, null).show();
			}
		});
	}

	/**
	 * A question with an OK button, which runs okListener, and a cancel button, which only
	 * closes the dialog.
	 */
	public static void showConfirmDialog(final Context context, final String title,
			final String msg, final String okCaption, final String cancelCaption,
			final DialogInterface.OnClickListener okListener) {
		runOnMainThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
						.setPositiveButton(okCaption, okListener)
						.setNegativeButton(cancelCaption, null).show();
			}
		});
	}

	/**
	 * Says that there is no network and offers to open the system network settings.
	 */
	public static void showConnectNetDialog(final Context context) {
		runOnMainThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context).setMessage(AppConst.MSG_NO_NETWORK)
						.setPositiveButton("设置", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Opens the system's wireless settings page.
								Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
								// Starting an activity from a context that is not an Activity
								// needs FLAG_ACTIVITY_NEW_TASK; without it startActivity can
								// throw.
								if (!(context instanceof android.app.Activity)) {
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								context.startActivity(intent);
							}
						})
						.setNegativeButton(AppConst.CANCELBTN_CAP, null).show();
			}
		});
	}

	/**
	 * A copy of bitmap with its corners rounded by a radius of roundDp dp.
	 */
	public static Bitmap toRoundCorner(Context context, Bitmap bitmap, int roundDp) {
		// ARGB_8888 keeps an alpha channel, so the cut-off corners can stay transparent. The input
		// bitmap is never changed.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// For example, 8 dp at density 2.0 gives a radius of 16 px.
		float radius = roundDp * getScale(context);
		// Clears the new bitmap to fully transparent, so only the round rectangle drawn next has
		// alpha.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// The order matters: the mask is drawn first, then SRC_IN keeps bitmap pixels only where
		// the mask has alpha. Drawing the bitmap first would leave the corners square.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	private static void runOnMainThread(Runnable r) {
		// On the main thread the work runs at once, before the method returns. From any other
		// thread it is queued and runs later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
