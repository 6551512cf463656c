/*
 * Static helpers for the rest of the app: platform-version and network checks, screen size, the
 * device's IPv4 address, cache directories, file copying, opening the login screen, and a
 * fast-scroll thumb swap done by reflection. The class has no fields, so its methods share no
 * state and may be called in any order.
 */
package com.avos.minute.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.widget.AbsListView;
import android.widget.ListView;

import com.avos.minute.LoginActivity;
import com.avos.minute.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

public class Utils {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasICSandwich() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static String getVerName(Context context) {
		try {
			// Returns versionName from the manifest, or an empty string if the package manager
			// cannot find the app's own package.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getScreenWidth(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	public static int getScreenHeight(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}

	public static boolean isNullOrEmptyList(List<?> list) {
		return list == null || list.isEmpty();
	}

	public static boolean networkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// With no active network the NetworkInfo is null, which counts as offline instead of
		// throwing.
		return info != null && info.isConnected();
	}

	public static boolean wifiAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Wi-Fi counts only when it is the active network and is connected; any other active
		// connection type reads false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The first non-loopback IPv4 address of this device, or null when it has none.
	 */
	public static String getClientIp() {
		try {
			for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
				for (Enumeration<InetAddress> ias = nis.nextElement().getInetAddresses(); ias.hasMoreElements();) {
					InetAddress ia = ias.nextElement();
					// Four address bytes select IPv4, so IPv6 and loopback addresses are skipped.
					// The first match in interface enumeration order wins.
					if (!ia.isLoopbackAddress() && ia.getAddress().length == 4) {
						return ia.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// Any failure while listing interfaces falls through to null, the same result as
			// having no address.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The app's cache directory on external storage when it is mounted, else the internal one,
	 * plus uniqueName.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		// getExternalCacheDir can be null even when storage reports mounted, so both are checked
		// before falling back to the internal cache.
		File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
		return new File(base, uniqueName);
	}

	public static String getDiskCachePath(Context context, String uniqueName) {
		return getDiskCacheDir(context, uniqueName).getPath();
	}

	public static void ensureDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			// mkdirs also creates missing parents; for example, a/b/c is built whole when only a
			// exists.
			dir.mkdirs();
		}
	}

	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		try {
			byte[] buffer = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read returns -1 at end of file; dst is created or
			// truncated when it is opened.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Opens the login screen for a user who is not signed in; it returns to the caller when done.
	 */
	public static void promoteLogin(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("com.avos.minute.activity_type", "internal_login");
		context.startActivity(intent);
	}

	/**
	 * Turns fast scrolling on and gives it the app's thumb (the platform keeps the thumb in a
	 * private field).
	 */
	public static void setFastScrollThumb(Context context, ListView listView) {
		// Enabling comes first so that the private scroller field holds an object whose thumb can
		// be replaced.
		listView.setFastScrollEnabled(true);
		try {
			// Reaches the list's private scroller object, then that object's thumb drawable field,
			// and sets the app's drawable there.
			Field f = AbsListView.class.getDeclaredField("mFastScroller");
			f.setAccessible(true);
			Object o = f.get(listView);
			f = f.getType().getDeclaredField("mThumbDrawable");
			f.setAccessible(true);
			Drawable myDrawable = context.getResources().getDrawable(R.drawable.wp_list_fast_thumb);
			f.set(o, myDrawable);
		} catch (Exception ex) {
			// If either field is missing, the exception is only printed; the list keeps the
			// default thumb, and fast scrolling stays on.
			ex.printStackTrace();
		}
	}
}
