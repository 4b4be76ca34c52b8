/*
 * Does the same job as MyAppLockService's poll, driven by accessibility events instead. Each
 * window-state change names the package in front, and a change of package runs needsLock against
 * the shared lockedApps set. The lock screen it opens is marked with the fromAccess extra.
 */
package dorvevo.applock;

import android.accessibilityservice.AccessibilityService;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashSet;

/**
 * The accessibility route to the app lock: each window change names the app in front, and a locked
 * one brings up AppLockActivity (fromAccess).
 */
public class WindowChangeDetectingService extends AccessibilityService {

	/** The locked apps that need the PIN now, one set with MyAppLockService's. */
	public static HashSet<String> lockedApps = MyAppLockService.lockedApps;
	/** The locked app that the lock screen is up for. */
	public static String currentPackage;

	SharedPreferences prefs;
	String lastPackage;

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Every stored locked app needs the PIN again after the service connects.
		lockedApps.addAll(MyAppLockService.lockedSet(prefs));
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Other event types and events without a package are ignored.
		if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null)
			return;
		String packageName = event.getPackageName().toString();
		if (packageName.equals(lastPackage))
			return;
		boolean lock = MyAppLockService.needsLock(lastPackage, packageName, MyAppLockService.lockedSet(prefs), lockedApps);
		// Updated only after needsLock has seen the app that is leaving.
		lastPackage = packageName;
		if (lock) {
			currentPackage = packageName;
			MyAppLockService.startLock(this, "fromAccess");
		}
	}

	@Override
	public void onInterrupt() {
	}
}
