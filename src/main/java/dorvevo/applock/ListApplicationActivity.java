/*
 * Builds the list of what the app lock can guard: two fixed rows for Wi-Fi and Bluetooth, then one
 * row per package with a launcher activity, except this app. Three parallel lists (keys, labels,
 * icons) hold the rows, and AppListAdapter reads them by position. A tap flips the row's key in
 * locked, saves the whole set to the lockedApps pref, and mirrors the change into
 * MyAppLockService.lockedApps, so the running services react without a restart. Opening the screen
 * also starts MyAppLockService and sends the user to usage-access settings when that access is
 * missing.
 */
package dorvevo.applock;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import milarex.calculator.vault.R;

/**
 * What the app lock guards: Wi-Fi, Bluetooth and each launchable app. A tap locks or frees the
 * row; the choice is kept in lockedApps ("wifi", "bluetooth" and package names).
 */
public class ListApplicationActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * keys, labels and icons always grow together through addRow, so index i of each describes the
	 * same row.
	 */
	ArrayList<String> keys = new ArrayList<String>();
	ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
	ArrayList<Drawable> icons = new ArrayList<Drawable>();
	Set<String> locked;
	SharedPreferences prefs;
	AppListAdapter adapter = new AppListAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Copied into a new set, because the set getStringSet returns must not be changed in
		// place.
		locked = new HashSet<String>(prefs.getStringSet("lockedApps", new HashSet<String>()));
		addRow("wifi", "Wi-Fi", getResources().getDrawable(R.drawable.wifi));
		addRow("bluetooth", "Bluetooth", getResources().getDrawable(R.drawable.bluetooth));
		PackageManager pm = getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
			String packageName = info.activityInfo.packageName;
			// A package with several launcher activities gets only one row; the first activity
			// found gives its label and icon.
			if (!packageName.equals(getPackageName()) && !keys.contains(packageName))
				addRow(packageName, info.loadLabel(pm), info.loadIcon(pm));
		}
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);
		// Started on every visit; the service's onStartCommand restarts its watch loop rather than
		// adding a second one.
		startService(new Intent(this, MyAppLockService.class));
		// The service learns the app in front from usage events, which need usage access.
		AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
		if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName()) != AppOpsManager.MODE_ALLOWED) {
			ToastUtils.showToast(this, "Allow usage access, so that locked apps are noticed");
			startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
		}
	}

	private void addRow(String key, CharSequence label, Drawable icon) {
		keys.add(key);
		labels.add(label);
		icons.add(icon);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String key = keys.get(position);
		// True when the row was free and is now being locked.
		boolean lock = !locked.contains(key);
		if (lock)
			locked.add(key);
		else
			locked.remove(key);
		// A fresh copy is stored, and commit writes it before the next service tick reads the
		// pref.
		prefs.edit().putStringSet("lockedApps", new HashSet<String>(locked)).commit();
		// The services' one set of apps that need the PIN follows the choice at once.
		if (lock)
			MyAppLockService.lockedApps.add(key);
		else
			MyAppLockService.lockedApps.remove(key);
		// Redraws every checkbox from locked.
		adapter.notifyDataSetChanged();
	}

	class AppListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return keys.size();
		}

		@Override
		public Object getItem(int position) {
			return keys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row gets all three fields set again, so a reused checkbox never keeps
			// another app's state.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.app_row, parent, false);
			((ImageView) convertView.findViewById(R.id.ivIcon)).setImageDrawable(icons.get(position));
			((TextView) convertView.findViewById(R.id.tvName)).setText(labels.get(position));
			((CheckBox) convertView.findViewById(R.id.cbLock)).setChecked(locked.contains(keys.get(position)));
			return convertView;
		}
	}
}
