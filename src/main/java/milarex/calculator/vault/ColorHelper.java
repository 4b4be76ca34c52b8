/*
 * Static helpers for the vault's look and dialogs. applyTheme copies the saved colour into
 * AppUtils.themeColor, and the three dialogs record the user's choices in shared preferences.
 * showInfo and showPrompt write through an editor the caller passes in, while showInfo reads the
 * old count from the default preferences. That editor must belong to those same preferences for
 * addCount to go up.
 */
package milarex.calculator.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import dorvevo.applock.AppUtils;

/**
 * The calculator's theme colour and the vault's info, hint and rate dialogs.
 */
public class ColorHelper {

	/**
	 * Loads the chosen calculator colour (CalcColor) into AppUtils.themeColor.
	 */
	public static void applyTheme(Context context) {
		// Falls back to the toolbar colour when no CalcColor was saved.
		AppUtils.themeColor = PreferenceManager.getDefaultSharedPreferences(context).getInt("CalcColor",
				context.getResources().getColor(R.color.toolbar_color));
	}

	/**
	 * How the vault is used. Each showing counts in addCount.
	 */
	public static void showInfo(Activity activity, SharedPreferences.Editor editor) {
		// Writes the stored count plus one, so 2 becomes 3.
		editor.putInt("addCount", PreferenceManager.getDefaultSharedPreferences(activity).getInt("addCount", 0) + 1);
		editor.commit();
		new AlertDialog.Builder(activity).setTitle("How to use").setMessage(R.string.info_text)
				.setPositiveButton("OK", null).show();
	}

	/**
	 * The first-use hint: OK hides it (showHinttNew), "Don't show again" also stops its later
	 * reminder (forgetHintNew).
	 */
	public static void showPrompt(Activity activity, final SharedPreferences.Editor editor) {
		// Written when the dialog opens, so the hint counts as shown even if it is dismissed
		// without a button.
		editor.putBoolean("showHinttNew", false);
		editor.commit();
		new AlertDialog.Builder(activity).setTitle("Hint").setMessage(R.string.hint_text)
				.setPositiveButton("OK", null)
				.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener keeps the editor and commits through it again when the
						// button is pressed.
						editor.putBoolean("forgetHintNew", true);
						editor.commit();
					}
				}).show();
	}

	/**
	 * Asks for a rating. Rating now or "Never" sets neverRate, so it is not asked again.
	 */
	public static void showRatePrompt(final Activity activity, final SharedPreferences prefs) {
		// Later changes nothing, so the prompt can be shown again.
		new AlertDialog.Builder(activity).setTitle("Rate us").setMessage(R.string.rate_text)
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saved before leaving for the store, so the prompt stays off even if no
						// store app opens.
						prefs.edit().putBoolean("neverRate", true).commit();
						try {
							// A device with no app for market links throws
							// ActivityNotFoundException, which is ignored.
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
						}
					}
				})
				.setNeutralButton("Later", null)
				.setNegativeButton("Never", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("neverRate", true).commit();
					}
				}).show();
	}
}
