/*
 * Polls every half second. Each tick reads the locked set from prefs, asks AppUtils which package
 * is in front and, when the front app changes, uses needsLock to decide whether the lock screen
 * must come up. The static lockedApps set is shared with ListApplicationActivity,
 * WindowChangeDetectingService and AppLockActivity, so a PIN entered by either route frees the app
 * for both until it leaves the front again. Wi-Fi and Bluetooth are handled by RadioGuard
 * subclasses, only while their keys are in the pref. onCreate only seeds lockedApps; polling
 * begins in onStartCommand.
 */
package dorvevo.applock;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches the app in front and the Wi-Fi and Bluetooth radios, and brings up AppLockActivity for
 * what is locked (the lockedApps pref).
 */
public class MyAppLockService extends Service {

	/** The locked apps that need the PIN now; AppLockActivity removes the one it unlocks. */
	public static HashSet<String> lockedApps = new HashSet<String>();
	/** The locked app that the lock screen is up for. */
	public static String currentPackage;
	/**
	 * Milliseconds between checks.
	 */
	static final long CHECK_INTERVAL = 500;

	SharedPreferences prefs;
	Handler handler = new Handler();
	String lastForeground;
	RadioGuard wifiGuard = new WifiGuard();
	RadioGuard btGuard = new BluetoothGuard();
	Runnable watcher = new Runnable() {
		@Override
		public void run() {
			check();
			// Reschedules itself after each check, so checks never overlap and stop only when the
			// callbacks are removed.
			handler.postDelayed(this, CHECK_INTERVAL);
		}
	};

	static Set<String> lockedSet(SharedPreferences prefs) {
		return prefs.getStringSet("lockedApps", new HashSet<String>());
	}

	/**
	 * Called when the app in front changes from previous to foreground. A locked app that leaves
	 * the front needs the PIN again; returns whether foreground needs it now.
	 */
	static boolean needsLock(String previous, String foreground, Set<String> locked, Set<String> needPin) {
		// Example: locked is {a}, a was in front and b comes up. a goes back into needPin, so
		// returning to a later asks for the PIN again; b is free unless it is already in needPin.
		if (locked.contains(previous))
			needPin.add(previous);
		return needPin.contains(foreground);
	}

	static void startLock(Context context, String extra) {
		Intent intent = new Intent(context, AppLockActivity.class);
		// A fresh lock screen each time, never a waiting one with an older request's extras.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (extra != null)
			intent.putExtra(extra, true);
		context.startActivity(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		lockedApps.addAll(lockedSet(prefs));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Removing first means a second start does not run two loops on the same handler.
		handler.removeCallbacks(watcher);
		handler.post(watcher);
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(watcher);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	void check() {
		// Read on each tick, so rows changed in ListApplicationActivity take effect by the next
		// check.
		Set<String> locked = lockedSet(prefs);
		String foreground = AppUtils.getForegroundPackage(this);
		// Only a change of front app counts, so staying in a locked app after the PIN raises no
		// new lock screen.
		if (foreground != null && !foreground.equals(lastForeground)) {
			// Runs before lastForeground moves on, because needsLock must see the app that is
			// leaving.
			boolean lock = needsLock(lastForeground, foreground, locked, lockedApps);
			lastForeground = foreground;
			if (lock) {
				currentPackage = foreground;
				startLock(this, null);
			}
		}
		// Each radio is watched only while its row is locked.
		if (locked.contains("wifi"))
			wifiGuard.check();
		if (locked.contains("bluetooth"))
			btGuard.check();
	}

	/**
	 * A locked radio that is turned on is turned off again and the lock screen comes up. Once the
	 * right PIN has turned it on (clearing disabledPref), it stays on until it has been off.
	 */
	abstract class RadioGuard {

		final String lockExtra, disabledPref;
		/**
		 * allowed means the radio was turned on with the PIN and may stay on until it goes off;
		 * pending means this guard turned it off and is waiting for the lock screen.
		 */
		boolean allowed, pending;

		RadioGuard(String lockExtra, String disabledPref) {
			this.lockExtra = lockExtra;
			this.disabledPref = disabledPref;
		}

		abstract boolean isOn();

		abstract void turnOff();

		void check() {
			if (!isOn()) {
				// Any moment off ends the permission, so the next switch-on needs the PIN again.
				allowed = false;
			} else if (!allowed) {
				// On again with disabledPref cleared counts as the PIN having been entered, so the
				// radio is accepted from now on. In every other case, including a plain switch-on,
				// it is turned off and the lock screen is asked for again.
				if (pending && !prefs.getBoolean(disabledPref, false)) {
					pending = false;
					allowed = true;
				} else {
					turnOff();
					// disabledPref stays true until something else clears it; while it is true,
					// every switch-on is undone.
					prefs.edit().putBoolean(disabledPref, true).commit();
					pending = true;
					startLock(MyAppLockService.this, lockExtra);
				}
			}
		}
	}

	class WifiGuard extends RadioGuard {

		WifiGuard() {
			super("wifiLock", "wifiDisabled");
		}

		WifiManager wifi() {
			return (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		}

		@Override
		boolean isOn() {
			return wifi().isWifiEnabled();
		}

		@Override
		void turnOff() {
			wifi().setWifiEnabled(false);
		}
	}

	class BluetoothGuard extends RadioGuard {

		BluetoothGuard() {
			super("btLock", "btDisabled");
		}

		@Override
		boolean isOn() {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return adapter != null && adapter.isEnabled();
		}

		@Override
		void turnOff() {
			BluetoothAdapter.getDefaultAdapter().disable();
		}
	}
}
