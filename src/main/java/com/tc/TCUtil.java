/*
 * Static helpers used across the app. They cover file and folder work on java.io.File, stream
 * copying, unzipping an asset off the main thread, haversine distance, bitmap loading and
 * downscaling, dp conversion, and network, location-provider and SDK-level checks. The stream
 * helpers share copy: inputStream2File takes ownership of and closes the stream it gets, while
 * copy leaves closing to its caller. The unzip result reaches its listener through AsyncTask on
 * the main thread.
 */
package com.tc;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers of the framework: files, unzip, geometry, bitmaps, network and views.
 */
public class TCUtil {
	/** Longest side, in pixels, of a picture sent over the network. */
	private static final int NET_PIC_MAX_SIDE = 1024;

	/**
	 * Returns only whether the top path itself was deleted. Failures on children are not reported,
	 * but any child left behind makes the final delete fail.
	 */
	public static boolean deleteDir(String path) {
		return deleteRecursively(new File(path));
	}

	private static boolean deleteRecursively(File file) {
		// listFiles is null for plain files and unreadable paths, so a plain file is just deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return file.delete();
	}

	public static boolean isDirExist(String path) {
		return new File(path).isDirectory();
	}

	public static boolean isFileExist(String path) {
		return new File(path).isFile();
	}

	public static boolean deleteFile(String path) {
		// A null path returns false instead of throwing.
		return path != null && new File(path).delete();
	}

	public static boolean renameFile(String from, String to) {
		return new File(from).renameTo(new File(to));
	}

	/** Name of the first file in dir whose name starts with prefix, or null. */
	public static String getFileNameStartWithPrefixExist(String dir, String prefix) {
		// File.list gives no defined order, so with several matches any one may be returned; null
		// means dir is missing or not a directory.
		String[] names = new File(dir).list();
		if (names != null) {
			for (String name : names) {
				if (name.startsWith(prefix)) {
					return name;
				}
			}
		}
		return null;
	}

	/** Writes the stream to path (making its folder) and closes it. */
	public static boolean inputStream2File(InputStream inputStream, String path) {
		if (inputStream == null) {
			return false;
		}
		File file = new File(path);
		// getParentFile is null for a bare file name, so path must contain a folder part.
		file.getParentFile().mkdirs();
		// Both streams are closed by try-with-resources, also when the copy fails; a partly
		// written file stays on disk then.
		try (InputStream in = inputStream; OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Copies the rest of in into out; closes neither. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	/** Closes the stream, ignoring a failure to close. */
	public static void close(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	/** Unzips the asset into dir in the background; the listener gets (ok, dir) on the main thread. */
	public static void unzipAssertZip2sdcard(final AssetManager assetManager, final String assetName, final String dir,
			final TCStatusListener listener) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try (ZipInputStream zip = new ZipInputStream(assetManager.open(assetName))) {
					// The trailing separator makes sibling folders fail the prefix test. Example:
					// dir /a/b gives root "/a/b/", and entry "../b2/x" resolves to /a/b2/x, which
					// does not start with it.
					String root = new File(dir).getCanonicalPath() + File.separator;
					ZipEntry entry;
					while ((entry = zip.getNextEntry()) != null) {
						File file = new File(dir, entry.getName());
						// Any entry that resolves outside dir fails the whole unzip; files already
						// written stay on disk.
						if (!file.getCanonicalPath().startsWith(root)) {
							return false;
						}
						if (entry.isDirectory()) {
							file.mkdirs();
						} else {
							file.getParentFile().mkdirs();
							try (OutputStream out = new FileOutputStream(file)) {
								// copy stops at the end of the current entry, and the zip stream
								// must stay open for the next one, so only out is closed here.
								copy(zip, out);
							}
						}
					}
					return true;
				} catch (IOException e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean isSuccess) {
				// Runs on the main thread; listener must be non-null.
				listener.onTCStatus(isSuccess, dir);
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	/** Great-circle distance in metres (haversine). */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		// a is the haversine of the central angle. With 6371000 m as the Earth's mean radius,
		// points one degree of latitude apart come out at about 111195 m.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The file's bitmap scaled to width x height (0, 0: its own size), or null. */
	public static Bitmap getBitmap(String path, int width, int height) {
		if (!isFileExist(path)) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			InputStream in = new FileInputStream(path);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A non-positive width or height skips scaling and returns the bitmap at its own size;
		// scaling does not keep the aspect ratio.
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static int dp2px(Context context, double dp) {
		// Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5
		// is 5.0, cast to 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
	}

	public static boolean isNetAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** An enabled location provider (GPS first), or null. */
	public static String getBestProvider(LocationManager locationManager) {
		// GPS wins whenever both providers are enabled; null means neither is, and callers must
		// handle it.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return LocationManager.GPS_PROVIDER;
		}
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return LocationManager.NETWORK_PROVIDER;
		}
		return null;
	}

	/** Measures a view not yet laid out, so getMeasuredWidth/Height can be read. */
	public static void measureView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Positive layout sizes are measured exactly. MATCH_PARENT and WRAP_CONTENT, which are
		// negative constants, or missing params measure unbounded, so the view takes its natural
		// size.
		int width = params != null && params.width > 0 ? View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = params != null && params.height > 0 ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(width, height);
	}

	public static boolean isKitkatOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/** Scales the picture file down to NET_PIC_MAX_SIDE and rewrites it as JPEG, in place. */
	public static boolean compressPic2NetSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The bounds-only decode allocates no pixels. Non-positive sizes mean the file is missing
		// or not a decodable image.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return false;
		}
		int width = options.outWidth;
		int height = options.outHeight;
		// The scale never exceeds 1, so small pictures are only re-encoded and not enlarged: for
		// 4000x3000, 1024 / 4000 = 0.256.
		float scale = Math.min(1f, (float) NET_PIC_MAX_SIDE / Math.max(width, height));
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Finds the largest power-of-two sample that keeps the longer side at or above
		// NET_PIC_MAX_SIDE, which saves memory while the final step stays a downscale. For 4000:
		// 4000 / 2 = 2000 is at least 1024, but 4000 / 4 = 1000 is not, so inSampleSize stays 2.
		while (Math.max(width, height) / (options.inSampleSize * 2) >= NET_PIC_MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return false;
		}
		// The target comes from the original dimensions, not the sampled bitmap's, so 4000x3000
		// becomes 1024x768; Math.max keeps each side at least 1 px.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
				Math.max(1, Math.round(height * scale)), true);
		// The source was fully decoded above, so it can be overwritten in place here.
		try (OutputStream out = new FileOutputStream(path)) {
			return scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			return false;
		}
	}
}
