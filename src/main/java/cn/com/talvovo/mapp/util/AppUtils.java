/*
 * Static helpers used across the app, sharing no state beyond a main-thread Handler and the last
 * toast. They cover toasts from any thread, regex checks on phone numbers, usernames, email and
 * digit strings, date and weight formatting, and bitmap copying, decoding and view capture. There
 * is also file and path handling, MIME lookup by extension, Universal Image Loader option presets,
 * and device and version queries. Each method stands alone and may be called in any order.
 */
package cn.com.talvovo.mapp.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.com.talvovo.mapp.R;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

	/**
	 * Bound to the main looper when the class loads, so posts from any thread run on the UI
	 * thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Written only inside showToast's posted runnable, so it holds the toast most recently shown
	 * that way; toasts from showToastAsync are not tracked.
	 */
	private static Toast lastToast;

	/**
	 * 可在任意线程调用，在主线程中显示Toast
	 */
	public static void showToast(final String message, final Context context) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The application context is used so a posted toast does not hold on to the
				// caller's activity.
				lastToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
				lastToast.show();
			}
		});
	}

	/**
	 * Cancels only that most recent toast; if called before a pending post has run, the new toast
	 * still appears afterwards.
	 */
	public static void cancelToast() {
		if (lastToast != null) {
			lastToast.cancel();
		}
	}

	public static boolean isMobilePhone(String mobile) {
		// Matches the whole string: 11 characters, starting with 1. A null argument throws from
		// matcher().
		Pattern p = Pattern.compile("^[1][3,4,5,7,8][0-9]{9}$"); // 验证手机号
		Matcher m = p.matcher(mobile);
		return m.matches();
	}

	public static boolean isValidUsername(String username) {
		Pattern p = Pattern.compile("^[\u4e00-\u9fa50-9a-zA-Z_!@#$&*+=.|]+$");
		Matcher m = p.matcher(username);
		return m.matches();
	}

	public static String maskPhoneNumber(String phone) {
		if (phone.length() == 11) {
			// An 11-character number keeps its first three and last four characters, so
			// "13812345678" becomes "138****5678". Any other length comes back unchanged.
			String front = phone.substring(0, 3);
			String back = phone.substring(7);
			return front + "****" + back;
		} else {
			return phone;
		}
	}

	public static boolean isEmail(String email) {
		// The local part allows letters, digits, _, - and dot. The domain is dotted labels or a
		// bracketed start of an IP, ending in 2 to 4 letters or 1 to 3 digits, so a final label of
		// five or more letters fails.
		String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(str);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network counts as not connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Only the active network's type is compared; unlike isNetworkConnected, isConnected() is
		// not asked.
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isNumeric(final String str) {
		if (str == null || "".equals(str.trim()))
			return false;
		// Digits with an optional single trailing X, as in "12345X". A null or blank string is
		// rejected before matching.
		Pattern pattern = Pattern.compile("^\\d+(X|x)?$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(str);
		if (!matcher.matches()) {
			return false;
		}
		return true;
	}

	public static boolean isAlphanumeric(final String str) {
		if (str == null || "".equals(str.trim()))
			return false;
		// CASE_INSENSITIVE lets A-Z cover lower case too, so "ab12" matches and "ab-12" does not;
		// blank input is rejected first.
		Pattern pattern = Pattern.compile("^[0-9A-Z]+$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(str);
		if (!matcher.matches()) {
			return false;
		}
		return true;
	}

	public static Bitmap decodeBitmapFromUri(Context ctx, Uri uri) {
		Bitmap bmp = null;
		// Returns null when the URI cannot be opened or its content does not decode.
		try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
			bmp = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	public static String formatDateDayMonth(String datestr) {
		String dateresult = "";
		// A new formatter per call means no SimpleDateFormat instance is shared between threads.
		// Parsing and formatting use the same default time zone, so day and month come out as
		// written.
		SimpleDateFormat srcformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date tmpdate;
		try {
			// The input must look like "yyyy-MM-dd HH:mm:ss". A string that does not parse is
			// returned unchanged rather than throwing.
			tmpdate = srcformat.parse(datestr);
			dateresult = new SimpleDateFormat("dd/MM").format(tmpdate);
		} catch (ParseException e) {
			dateresult = datestr;
		}
		return dateresult;
	}

	public static String formatTime(String datestr) {
		String dateresult = "";
		SimpleDateFormat srcformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date tmpdate;
		try {
			// Same source format as formatDateDayMonth, keeping only hour and minute. Unparseable
			// input comes back unchanged.
			tmpdate = srcformat.parse(datestr);
			dateresult = new SimpleDateFormat("HH:mm").format(tmpdate);
		} catch (ParseException e) {
			dateresult = datestr;
		}
		return dateresult;
	}

	public static String formatWeight(String weight) {
		String result = "--";
		// A value with no trailing zero, such as "12.5", passes through unchanged as "12.5g".
		if (weight != null && !"--".equals(weight)) {
			// Trims one trailing zero. If another zero is then last, two more characters go, which
			// drops the decimal point too. So "12.50" gives "12.5g" and "12.00" gives "12g". Null
			// or "--" gives "--".
			if (weight.lastIndexOf("0") == weight.length() - 1) {
				weight = weight.substring(0, weight.length() - 1);
				if (weight.lastIndexOf("0") == weight.length() - 1) {
					weight = weight.substring(0, weight.length() - 2);
				}
			}
			result = weight + "g";
		}
		return result;
	}

	/**
	 * returns true if the string is null, 0-length or only whitespace.
	 * 
	 * 
	 * @param str
	 *            the string to be examined
	 * @return true if str is null, zero length or blank
	 */
	public static boolean isBlank(String str) {
		return str == null || str.length() == 0 || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		// The exact inverse of isBlank, since trim() turns a whitespace-only string into an empty
		// one.
		return str != null && !"".equals(str.trim());
	}

	/**
	 * copy a bitmap to RGB_565 format.
	 * 
	 */
	public static Bitmap copyToRgb565(Bitmap bmp) {
		Bitmap bitmap = null;
		if (bmp != null) {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			// RGB_565 has no alpha channel and uses two bytes per pixel, so transparent areas lose
			// their transparency in the copy. Null input returns null.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

			if (bitmap != null) {
				Canvas canvas = new Canvas(bitmap);
				Rect src = new Rect(0, 0, w, h);
				Rect dest = new Rect(0, 0, w, h);
				// Drawing into the fresh RGB_565 bitmap converts the pixel format; src and dest
				// are the same size, so nothing is scaled.
				canvas.drawBitmap(bmp, src, dest, null);
			}
		}
		return bitmap;
	}

	public static void deleteRecursively(File file) {
		if (file != null) {
			// Only files are deleted. Directories, including the given one, are emptied but left
			// in place.
			if (file.isDirectory()) {
				for (File child : file.listFiles())
					deleteRecursively(child);
			} else {
				// A failed delete is ignored and the file is left in place without notice.
				file.delete();
			}
		}
	}

	public static Bitmap captureView(View view) {
		// buildDrawingCache(true) renders the view into the cache bitmap that
		// getDrawingCache(true) returns, or null when the view cannot be drawn, for example at
		// zero size; copyToRgb565 then returns null too.
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache(true);
		// copy a bitmap.
		Bitmap cache = view.getDrawingCache(true);
		// The copy has to be made before the cache is recycled below, since recycling frees the
		// cache bitmap's pixels.
		Bitmap bitmap = copyToRgb565(cache);
		// destroy the drawing cache.
		if (cache != null && !cache.isRecycled()) {
			cache.recycle();
		}
		view.setDrawingCacheEnabled(false);
		return bitmap;
	}

	public static DisplayImageOptions createDefaultImageOptions() {
		// Caches in memory and on disk and shows default_error when a load fails, with no
		// placeholder while loading.
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.showImageOnFail(R.mipmap.default_error).build();
	}

	public static DisplayImageOptions createPlainImageOptions(int default_image) {
		// No caching at all, with the given drawable shown while the image loads.
		return new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).showImageOnLoading(default_image).build();
	}

	public static DisplayImageOptions createImageOptions(int defaultid) {
		// Same caching as the default options, with the given drawable shown while loading and no
		// failure image.
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(defaultid).build();
	}

	public static String getMimeType(File f) {

		String name = f.getName();
		// With no dot, lastIndexOf gives -1, so the whole lowercased name is taken as the
		// extension.
		String extendname = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
		String type = "*";
		if (extendname.equals("m4a") || extendname.equals("mp3") || extendname.equals("mid")
				|| extendname.equals("xmf") || extendname.equals("ogg") || extendname.equals("wav")) {
			type = "audio";
		} else if (extendname.equals("3gp") || extendname.equals("mp4")) {
			type = "video";
		} else if (extendname.equals("jpg") || extendname.equals("gif") || extendname.equals("png")
				|| extendname.equals("jpeg") || extendname.equals("bmp")) {
			type = "image";
		} else if (extendname.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else if (extendname.equalsIgnoreCase("doc")) {
			type = "application/msword";
		} else if (extendname.equalsIgnoreCase("docx")) {
			type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (extendname.equalsIgnoreCase("xls")) {
			type = "application/vnd.ms-excel";
		} else if (extendname.equalsIgnoreCase("xlsx")) {
			type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else if (extendname.equalsIgnoreCase("txt")) {
			type = "text/plain";
		} else if (extendname.equalsIgnoreCase("pdf")) {
			type = "application/pdf";
		} else if (extendname.equalsIgnoreCase("ppt")) {
			type = "application/vnd.ms-powerpoint";
		} else if (extendname.equalsIgnoreCase("pptx")) {
			type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		}

		// Only the family names lack a slash; full types such as the apk and office ones already
		// contain one and are returned as they are.
		if (!extendname.equals("apk") && type.lastIndexOf("/") == -1) {
			type += "/*";
		}
		return type;
	}

	/**
	 * Evaluated once, when the class loads.
	 */
	private static String geventDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Gevent/";

	public static File saveBase64ToFile(String picBase64) {
		String filename = System.currentTimeMillis() + "";
		// The file is named after the current time in milliseconds, so two calls in the same
		// millisecond write the same path. FileOutputStream does not create missing directories,
		// so the Gevent directory must already exist.
		String path = geventDir + filename;
		File f = new File(path);
		try {
			byte[] bytBase64 = Base64.decode(picBase64.getBytes(), Base64.DEFAULT);
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(bytBase64);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The File is returned even when decoding or writing failed, so callers must check that it
		// exists.
		return f;
	}

	/**
	 * path1和Path2合在一起
	 *
	 * @param path1 相对路径名
	 * @param path2 相对路径名
	 * @return path1和path2合在一起的相对路径
	 */
	public static String joinPath(String path1, String path2) {
		if (Strings.isNullOrEmpty(path2))
			return path1;
		if (Strings.isNullOrEmpty(path1))
			return path2;
		// Exactly one slash ends up between the parts: ("a/", "/b") and ("a", "b") both give
		// "a/b". Only one leading slash is removed from path2.
		if (path2.startsWith("/")) {
			if (!path1.endsWith("/")) {
				return path1 + path2;
			} else {
				return path1 + path2.substring(1);
			}
		} else {
			if (!path1.endsWith("/")) {
				return path1 + "/" + path2;
			} else {
				return path1 + path2;
			}
		}
	}

	/**
	 * 在后台线程中（带有自己的Looper）显示Toast
	 */
	public static void showToastAsync(final String message, final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Toast needs a Looper on the calling thread. loop() then blocks and keeps this
				// thread alive so the toast can be shown and hidden.
				Looper.prepare();
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				Looper.loop();
			}
		}).start();
	}

	public static Bitmap decodeBase64Bitmap(String picBase64) {
		Bitmap bt = null;
		try {
			byte[] bytBase64 = Base64.decode(picBase64, Base64.DEFAULT);
			// Invalid Base64 is caught, and decodeByteArray returns null for bytes that are not an
			// image, so both cases give null.
			bt = BitmapFactory.decodeByteArray(bytBase64, 0, bytBase64.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bt;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		int screenHeight = 0;

		// Display.getSize only exists from API 13, so older devices use the deprecated getHeight.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
			screenHeight = display.getHeight();
		else {
			Point point = new Point();
			// getSize reports the size available to apps, which can leave out system bars such as
			// the navigation bar.
			display.getSize(point);
			screenHeight = point.y;
		}
		return screenHeight;
	}

	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			// Stays "" when the package cannot be found.
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return versionName;
	}

	/**
	 * Eight fixed colors parsed once when the class loads; the array is public and mutable, so a
	 * change made by one caller is seen by all.
	 */
	public static int[] chartColors = new int[]{Color.parseColor("#5c5c5c"),
			Color.parseColor("#90ed7d"), Color.parseColor("#7cb5ec"),
			Color.parseColor("#f7a35c"), Color.parseColor("#f26c8c"),
			Color.parseColor("#6fccc8"), Color.parseColor("#52453b"),
			Color.parseColor("#71c6ea")};

}
