/*
 * Static helpers used across the app: night-overlay state, dp to pixel conversion, call and screen
 * checks, finding the app in front from usage events, launching a package, media scanning and
 * bitmap loading. nightMode and lastForeground are process-wide state. getForegroundPackage keeps
 * the last package it saw, so an hour with no events still returns it. loadWallpaper decodes a
 * whole asset and scales it, while calculateInSampleSize works on bounds already read into
 * BitmapFactory.Options.
 */
package dorvevo.applock;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers shared by the calculator, the vault and the app lock.
 */
public class AppUtils {

	public static Typeface typeface;
	/** The calculator keys' colour, CalcColor once chosen. */
	public static int themeColor = 0xff303f9f;
	/**
	 * Set only through applyNightMode(Context, boolean), which does not use its context.
	 */
	static boolean nightMode;
	/**
	 * Kept between calls: when the last hour has no MOVE_TO_FOREGROUND event, the previous answer
	 * is returned again.
	 */
	static String lastForeground;

	/**
	 * Records whether the dim night overlay is to be shown on the app's screens.
	 */
	public static void applyNightMode(Context context, boolean isNightMode) {
		nightMode = isNightMode;
	}

	/**
	 * Shows or hides the night overlay view, following the isNightMode setting.
	 */
	public static void applyNightMode(View overlay) {
		// Reads the pref first, so the shared nightMode flag matches it before the overlay is
		// shown or hidden.
		applyNightMode(overlay.getContext(), PreferenceManager.getDefaultSharedPreferences(overlay.getContext()).getBoolean("isNightMode", false));
		overlay.setVisibility(nightMode ? View.VISIBLE : View.GONE);
	}

	public static float dpToPx(float dp, Context context) {
		// For example, 200 dp at density 2.0 gives 400 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static boolean isInCall(TelephonyManager telephony) {
		// Ringing and off-hook both count as in a call; only idle does not.
		return telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	public static boolean isScreenOn(PowerManager powerManager) {
		return powerManager.isInteractive();
	}

	/**
	 * The package of the app in front, from the usage events of the last hour; this app's own
	 * package when none is known (usage access not granted).
	 */
	public static String getForegroundPackage(Context context) {
		UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		// The window runs from one hour back to one second past now.
		UsageEvents events = usage.queryEvents(now - 3600000, now + 1000);
		UsageEvents.Event event = new UsageEvents.Event();
		// Events come oldest first, so the last MOVE_TO_FOREGROUND seen wins; one Event object is
		// reused for every read.
		while (events != null && events.hasNextEvent()) {
			events.getNextEvent(event);
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
				lastForeground = event.getPackageName();
		}
		return lastForeground != null ? lastForeground : context.getPackageName();
	}

	public static void launchApp(Context context, PackageManager packageManager, String packageName) {
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static void scanMedia(Context context, File file, String mimeType) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { mimeType }, null);
	}

	/**
	 * The largest power of two that keeps the decoded picture at least reqWidth by reqHeight.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Doubles while both halved sides still reach the request. A 4000x3000 picture asked for
		// 1000x700 goes to 2 (2000x1500), then to 4 (1000x750), and stops there because 4000/8 =
		// 500 < 1000.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
			inSampleSize *= 2;
		return inSampleSize;
	}

	/**
	 * Loads a wallpaper from the assets, scaled to width by height.
	 */
	public static Bitmap loadWallpaper(Context context, String assetPath, int width, int height) {
		try {
			InputStream in = context.getAssets().open(assetPath);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// Scales to exactly width by height with filtering, whatever the source's aspect
			// ratio.
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		} catch (IOException e) {
			// Callers get null when the asset cannot be opened or read.
			return null;
		}
	}
}
