/*
 * Static helpers for MD5 hashing and DES encryption with a built-in key, duration and date
 * formatting, stream copying and reading, bitmap rounding, shadowing, scaling and cropping, email
 * pattern checks, age-based cache pruning, SIM state checks and current-time strings. Calls share
 * no state except the static shadow Paint, which createShadow rebuilds on each call.
 * getRoundedCornerBitmap and createShadow recycle the bitmap passed in, so callers must not use it
 * afterward. Most failures are swallowed and come back as null or empty results rather than
 * exceptions.
 */
package com.briletor.dt.service.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Util {
	/**
	 * Both encrypt and decrypt build their DES key from this string's default-charset bytes, so
	 * data only decrypts with the same string and charset.
	 */
	private static final String	KEY_STRING		= "CHANGEME";

	/**
	 * Read chunk size for copyStream, 4096 bytes.
	 */
	private static final int	IO_BUFFER_SIZE	= 1024 * 4;

	/**
	 * Returns null only when MD5 is unavailable; a null input throws instead.
	 */
	public static String hashString(String orgStr) {
		String hashword = null;

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			md5.update(orgStr.getBytes());

			// Signum 1 makes BigInteger treat the digest as unsigned, and %032x restores leading
			// zeros the number would drop, so a digest starting with byte 0x0a still yields a
			// 32-char string starting "0a".
			hashword = String.format("%032x", new BigInteger(1, md5.digest()));
		} catch (NoSuchAlgorithmException nsae) {

		}

		return hashword;
	}

	/**
	 * Integer division drops sub-second remainders, and hours are not wrapped at 24. For example,
	 * 3,725,000 ms gives secs 3725, so 1 h 2 min 5 s: padded "01:02:05", unpadded "1:2:05". 65,000
	 * ms gives padded "01:05", unpadded "1:05".
	 */
	public static String formatDurationFromMs(long durationToFormat, boolean isPaddingEnable) {
		long secs = durationToFormat / 1000;
		long hours = secs / 3600;
		long minutes = (secs % 3600) / 60;
		long seconds = secs % 60;
		StringBuilder sbText = new StringBuilder();

		if (isPaddingEnable) {
			if (hours > 0) {
				sbText.append(String.format("%02d:%02d:%02d", hours, minutes, seconds));
			} else {
				sbText.append(String.format("%02d:%02d", minutes, seconds));
			}
		} else {
			if (hours > 0) {
				sbText.append(String.format("%d:%d:%02d", hours, minutes, seconds));
			} else {
				sbText.append(String.format("%d:%02d", minutes, seconds));
			}
		}

		return sbText.toString();
	}

	/**
	 * Paints an opaque white rounded rectangle, then draws the source with SRC_IN so only pixels
	 * inside that shape keep source color, leaving transparent corners. The output uses ARGB_4444,
	 * lower color depth than the source may have.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();

		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;
		paint.setAntiAlias(true);
		// Starts the canvas fully transparent so the area outside the rounded mask stays clear.
		canvas.drawARGB(0, 0, 0, 0);

		paint.setColor(0xffffffff);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		bitmap.recycle();

		return output;
	}

	/**
	 * Returns a new bitmap 10 px wider and taller than the source, with the source at the origin
	 * and gradient bands along the bottom and right edges; e.g. 100x50 becomes 110x60. The input
	 * is not recycled.
	 */
	public static Bitmap shadowBitmap(Bitmap bitmap) {
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();

		int shadowHeight = 10;
		int shadowWidth = 10;

		Bitmap resultBitmap = Bitmap.createBitmap(srcWidth + shadowWidth, srcHeight + shadowHeight,
				Bitmap.Config.ARGB_8888);

		Paint paint = new Paint();

		// Gray-to-white gradient whose local matrix is rotated by -90 degrees before use; the same
		// shader is then shared by both band paints.
		LinearGradient shadowGradient = new LinearGradient(0, 0, srcWidth, shadowHeight,
				0xff888888, 0xffffffff, Shader.TileMode.CLAMP);

		Matrix shadowMatrix = new Matrix();
		shadowGradient.getLocalMatrix(shadowMatrix);
		shadowMatrix.preRotate(-90);
		shadowGradient.setLocalMatrix(shadowMatrix);
		paint.setShader(shadowGradient);
		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawRect(0, srcHeight, srcWidth, srcHeight + shadowHeight, paint);

		Paint rightPaint = new Paint();
		rightPaint.setShader(shadowGradient);
		canvas.drawRect(srcWidth, 0, srcWidth + shadowWidth, srcHeight + shadowHeight, rightPaint);

		return resultBitmap;
	}

	static final float SHADOW_RADIUS = 8.5f;
	static final double SHADOW_RATIO = 0.07;
	static final int SHADOW_COLOR = 0xEE000000;
	/**
	 * Shared across calls and rebuilt by every createShadow call, so its settings reflect the
	 * latest call.
	 */
	static Paint SHADOW_PAINT;

	/**
	 * The canvas grows by 7% of each dimension, truncated. A dark blurred shape is drawn at that
	 * offset and the source is drawn on top at the origin. E.g. 200x100 gives shadowX 14 and
	 * shadowY 7, a 214x107 target and the shadow rect (14,7)-(214,107). A non-zero roudedRadius
	 * rounds the shadow corners; zero draws a plain rectangle.
	 */
	public static Bitmap createShadow(Bitmap source, float roudedRadius) {
		SHADOW_PAINT = new Paint();
		// Blur radius 4.25 with zero offset, so the blur spreads evenly around the shadow shape.
		SHADOW_PAINT.setShadowLayer(SHADOW_RADIUS / 2, 0.0f, 0.0f, SHADOW_COLOR);
		SHADOW_PAINT.setAntiAlias(true);
		SHADOW_PAINT.setFilterBitmap(true);
		SHADOW_PAINT.setColor(Color.BLACK);
		SHADOW_PAINT.setStyle(Paint.Style.FILL);

		// The paint is rebuilt even when the source is null and nothing is drawn.
		if (source == null) {
			return null;
		}
		final float bitmapWidth = source.getWidth();
		final float bitmapHeight = source.getHeight();
		final Canvas canvas = new Canvas();

		final int shadowX = (int) (source.getWidth() * SHADOW_RATIO);
		final int shadowY = (int) (source.getHeight() * SHADOW_RATIO);
		final Bitmap target = Bitmap.createBitmap(source.getWidth() + shadowX, source.getHeight()
				+ shadowY, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(target);

		RectF destRect = new RectF(0, 0, bitmapWidth, bitmapHeight);
		RectF shardowRect = new RectF(shadowX, shadowY, bitmapWidth + shadowX, bitmapHeight + shadowY);
		if (roudedRadius != 0) {
			canvas.drawRoundRect(shardowRect, roudedRadius, roudedRadius, SHADOW_PAINT);
		} else {
			canvas.drawRect(shardowRect, SHADOW_PAINT);
		}
		// Drawn last so the source covers the shadow except for the offset strip; the null source
		// rect means the whole bitmap, placed at its own size.
		canvas.drawBitmap(source, null, destRect, null);

		source.recycle();

		return target;
	}

	/**
	 * Uses the default locale's FULL date style, the same style convertStringToDate parses, so the
	 * two round-trip except that time of day is lost.
	 */
	public static String convertDateToString(Date date) {
		DateFormat myDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		return myDateFormat.format(date);
	}

	/**
	 * Returns null when the text does not match the default locale's FULL date style, e.g. a
	 * string formatted under another locale.
	 */
	public static Date convertStringToDate(String dateInString) {
		DateFormat myDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		Date mydate = null;
		try {
			mydate = myDateFormat.parse(dateInString);
		} catch (ParseException e1) {
		}
		return mydate;
	}

	/**
	 * Copies until read returns -1 and writes only the count actually read. Neither stream is
	 * flushed or closed, and an IOException propagates to the caller.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		final byte[] bytes = new byte[IO_BUFFER_SIZE];
		while (true) {
			final int count = is.read(bytes);
			if (count == -1) {
				break;
			}
			os.write(bytes, 0, count);
		}
	}

	/**
	 * Uses the provider's default mode and padding for "DES". Null input returns null, and so does
	 * any failure, after its stack trace is printed.
	 */
	public static byte[] encrypt(byte[] raw) {
		try {
			byte[] input = null;
			if (raw != null) {
				Key key = new SecretKeySpec(KEY_STRING.getBytes(), "DES");
				Cipher cipher = Cipher.getInstance("DES");
				cipher.init(Cipher.ENCRYPT_MODE, key);
				input = cipher.doFinal(raw);
			}
			return input;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reverses encrypt and needs bytes produced with the same key string. Null input, or bytes
	 * that fail decryption or padding checks, return null.
	 */
	public static byte[] decrypt(byte[] encrypt) {
		try {
			byte[] input = null;
			if (encrypt != null) {
				Key key = new SecretKeySpec(KEY_STRING.getBytes(), "DES");
				Cipher cipher = Cipher.getInstance("DES");
				cipher.init(Cipher.DECRYPT_MODE, key);
				input = cipher.doFinal(encrypt);
			}
			return input;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decodes UTF-8 in 1024-char chunks and closes the stream in every path. A null stream and a
	 * read error both return "", so callers cannot tell empty content from failure.
	 */
	public static String convertStreamToString(InputStream is) {
		if (is != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} catch (IOException e) {
				return "";
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			return writer.toString();
		} else {
			return "";
		}
	}

	/**
	 * Takes height before width. Applies the smaller ratio to both axes so the aspect ratio is
	 * kept and the result fits inside the box; it can also upscale. E.g. 400x200 into 100x100
	 * gives ratios 0.25 and 0.5, so both become 0.25 and the result is 100x50. The input is kept.
	 */
	public static Bitmap resize_to_fit_in(Bitmap image, int sizeHeight, int sizeWidth) {
		int width = image.getWidth();
		int height = image.getHeight();

		float scaleWidth = ((float) sizeWidth) / width;
		float scaleHeight = ((float) sizeHeight) / height;

		if (scaleWidth > scaleHeight) {
			scaleWidth = scaleHeight;
		} else {
			scaleHeight = scaleWidth;
		}

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);

		return resizedBitmap;
	}

	/**
	 * Scales each axis independently, so the result is stretched to the requested size. E.g.
	 * 400x200 to 100x100 uses 0.25 and 0.5. The input is kept.
	 */
	public static Bitmap resizeBimap(Bitmap bitmap, int newWidth, int newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// create a Matrix
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return resizeBitmap;
	}

	/**
	 * Cross-multiplies to compare aspect ratios without float division, then scales so one side
	 * matches and the other is at least as large. The truncated integer still cannot fall below
	 * the target because the comparison is strict in one branch and non-strict in the other. The
	 * crop is taken from the top-left, not centered. E.g. 400x200 to 100x100: 20000 is not greater
	 * than 40000, so the image scales to 200x100 and the left 100x100 is kept.
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		Bitmap scaleBitmap;
		Bitmap cropedBitmap;
		if (bitmap.getHeight() * newWidth > bitmap.getWidth() * newHeight) {
			scaleBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, (bitmap.getHeight()
					* newWidth / bitmap.getWidth()), true);
		} else {
			scaleBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() * newHeight / bitmap
					.getHeight()), newHeight, true);
		}
		cropedBitmap = Bitmap.createBitmap(scaleBitmap, 0, 0, newWidth, newHeight);
		scaleBitmap.recycle();
		return cropedBitmap;
	}

	public static boolean isEmail(String email) {
		Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Works depth-first and counts every file or directory actually deleted. A directory is only
	 * removed if its recursion emptied it, because File.delete fails on non-empty directories. A
	 * null or non-directory argument returns 0. An exception stops the loop at that level only, is
	 * logged, and the count so far is returned.
	 */
	public static int clearCacheFolder(final File dir, final int numDays) {

		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				for (File child : dir.listFiles()) {

					// first delete subdirectories recursively
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, numDays);
					}

					// then delete the files and subdirectories in this dir
					// only empty directories can be deleted, so subdirs have
					// been done first
					if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				Log.e("Util", String.format("Failed to clean the cache, error %s", e.getMessage()));
			}
		}
		return deletedFiles;
	}

	/**
	 * Prunes the app's own cache directory and logs the number of entries deleted.
	 */
	public static void clearCache(final Context context, final int numDays) {
		Log.i("Util", String.format(
				"Starting cache prune, deleting files older than %d days", numDays));
		int numDeletedFiles = clearCacheFolder(context.getCacheDir(), numDays);
		Log.i("Util", String.format("Cache pruning completed, %d files deleted", numDeletedFiles));
	}

	/**
	 * Returns true only for SIM_STATE_READY. Every other state, including any not listed in the
	 * switch, returns false; the listed cases only log the raw state.
	 */
	public static boolean checkSimCardState(Context context) {
		boolean isSimState = false;
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();
		switch (simState) {
		case TelephonyManager.SIM_STATE_ABSENT:
			Log.d(Util.class.getName(), "Sim State = " + simState);
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			Log.d(Util.class.getName(), "Sim State = " + simState);
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			Log.d(Util.class.getName(), "Sim State = " + simState);
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			Log.d(Util.class.getName(), "Sim State = " + simState);
			break;
		case TelephonyManager.SIM_STATE_READY:
			Log.d(Util.class.getName(), "Sim State = " + simState);
			isSimState = true;
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			Log.d(Util.class.getName(), "Sim State = " + simState);
			break;
		}
		return isSimState;
	}

	/**
	 * Formats in the default locale and time zone with 24-hour time followed directly by the AM/PM
	 * marker, with no space between them.
	 */
	public static String getNowTime(Context context) {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("MMM dd,yyyy HH:mm:ssaa");
		return df.format(c.getTime());
	}

	/**
	 * Current epoch milliseconds as a decimal string.
	 */
	public static String getNowTimeMillis(Context context) {
		Calendar c = Calendar.getInstance();
		return c.getTimeInMillis() + "";
	}
}
