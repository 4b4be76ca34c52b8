/*
 * Robolectric tests that drive the app lock's real screens and services end to end. setUp clears
 * the statics the lock code shares across tests, stores PIN 1234, and installs a fake launchable
 * app com.bank. bringToFront and windowChange play the usage-stats and accessibility routes,
 * nextLock checks what either route started, and typePin presses digit keys. The tests cover
 * picking an app to lock, opening and unlocking the lock screen, wifi and bluetooth locks, the
 * usage-access prompt and fingerprint unlock.
 */
package dorvevo.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import milarex.calculator.vault.CalculatorActivityTest;
import milarex.calculator.vault.MainActivityTest;
import milarex.calculator.vault.R;
import milarex.calculator.vault.ResetActivity;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runs AsyncTasks inline, so background work in the screens finishes before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // typePin(lock, "1234") below unlocks because of this stored PIN.
        prefs.edit().putString("password", "1234").putBoolean("isSelfie", false).commit();
        // These statics outlive a single test in the same process; without clearing them, an
        // earlier test's locked apps and foreground package would leak in.
        MyAppLockService.lockedApps.clear();
        MyAppLockService.currentPackage = null;
        WindowChangeDetectingService.lockedApps.clear();
        AppUtils.lastForeground = null;
        // Installs com.bank labelled Bank and makes it answer the launcher query, so the app list
        // shows it and the lock screen can look up its label.
        PackageInfo bank = new PackageInfo();
        bank.packageName = "com.bank";
        bank.applicationInfo = new ApplicationInfo();
        bank.applicationInfo.packageName = "com.bank";
        bank.applicationInfo.nonLocalizedLabel = "Bank";
        shadowOf(app.getPackageManager()).installPackage(bank);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "com.bank";
        launcher.activityInfo.name = "com.bank.Main";
        launcher.activityInfo.applicationInfo = bank.applicationInfo;
        launcher.nonLocalizedLabel = "Bank";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock, running every posted task that falls due within
        // the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Records a foreground event stamped now, then lets 600 ms pass, which in these tests is long
     * enough for the lock service to act on it.
     */
    void bringToFront(String packageName) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        idle(600);
    }

    Intent nextLock() {
        // Returns null when nothing was started. Anything that was started must be the lock
        // screen, so a wrong activity fails here rather than later.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null)
            assertEquals(AppLockActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Keys are found by id name, so digit 7 presses the view with id r7; the layout must keep ids
     * r0 to r9.
     */
    static void typePin(AppLockActivity lock, String pin) {
        for (char digit : pin.toCharArray())
            lock.findViewById(lock.getResources().getIdentifier("r" + digit, "id", lock.getPackageName())).performClick();
    }

    @Test
    public void lockedAppBringsUpLockScreen() {
        ListApplicationActivity list = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
        ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // The two radio entries come before installed apps, which puts com.bank at row 2.
        assertEquals("[wifi, bluetooth, com.bank]", list.keys.toString());
        shadowOf(rows).performItemClick(2);
        assertEquals(new HashSet<String>(Arrays.asList("com.bank")), prefs.getStringSet("lockedApps", null));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MyAppLockService.class.getName(), service.getComponent().getClassName());

        Robolectric.buildService(MyAppLockService.class, service).create().startCommand(0, 1);
        // An app outside the locked set must not bring up the lock.
        bringToFront("com.other");
        assertNull(nextLock());
        bringToFront("com.bank");
        Intent lockIntent = nextLock();
        assertEquals("com.bank", MyAppLockService.currentPackage);
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, lockIntent).setup().get();
        idle(100);
        assertEquals("Bank", ((TextView) lock.findViewById(R.id.lock_textView1)).getText().toString());
    }

    @Test
    public void lockScreenPinPadCoverAndBackground() throws Exception {
        MyAppLockService.lockedApps.add("com.bank");
        MyAppLockService.currentPackage = "com.bank";
        // With isFakeCover on, a cover naming the app hides the lock screen. A touch that moves
        // 390 px sideways across button1 must hide the cover's panel.
        prefs.edit().putBoolean("isFakeCover", true).commit();
        ActivityController<AppLockActivity> screen = Robolectric.buildActivity(AppLockActivity.class).setup();
        AppLockActivity lock = screen.get();
        View cover = lock.findViewById(R.id.button1);
        assertEquals("Unfortunately, Bank has stopped", ((TextView) ((ViewGroup) cover.getParent()).findViewById(R.id.textView1)).getText().toString());
        long now = SystemClock.uptimeMillis();
        cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 400, 10, 0));
        assertEquals(View.GONE, ((View) cover.getParent()).getVisibility());

        View one = lock.findViewById(R.id.r1);
        // A pressed key dims to half alpha and returns to full only after its posted restore runs;
        // the touch-up also enters digit 1.
        one.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(0.5f, one.getAlpha(), 0);
        one.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);
        assertEquals(1f, one.getAlpha(), 0);
        // Each digit checks the next indicator toggle: after "1" and "2", the second is on and the
        // third still off.
        typePin(lock, "2");
        assertTrue(((ToggleButton) lock.findViewById(R.id.imageView2)).isChecked());
        assertFalse(((ToggleButton) lock.findViewById(R.id.imageView3)).isChecked());
        // "1255" is wrong: the phone vibrates for 300 ms, after a second the indicators clear, and
        // the screen stays open.
        typePin(lock, "55");
        assertEquals(300, shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        idle(1000);
        assertFalse(((ToggleButton) lock.findViewById(R.id.imageView1)).isChecked());
        assertFalse(lock.isFinishing());

        // The theme icon opens the background picker for a result. Choosing the second picture
        // writes lock_bg.jpg, and passing the result back makes the lock screen show it.
        lock.findViewById(R.id.rlThemeIcon).performClick();
        Intent choose = shadowOf(lock).getNextStartedActivityForResult().intent;
        BackGroundsActivity backgrounds = Robolectric.buildActivity(BackGroundsActivity.class, choose).setup().get();
        shadowOf((GridView) ((ViewGroup) backgrounds.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(1);
        assertTrue(new File(app.getFilesDir(), "lock_bg.jpg").exists());
        shadowOf(lock).receiveResult(choose, shadowOf(backgrounds).getResultCode(), null);
        assertNotNull(MainActivityTest.shownPicture((ImageView) lock.findViewById(R.id.imageView5)));

        // Clears earlier starts, so the next started activity is the one Forget opens.
        shadowOf(app).clearNextStartedActivities();
        lock.findViewById(R.id.rForget).performClick();
        Intent forget = shadowOf(lock).getNextStartedActivity();
        assertTrue(forget.getBooleanExtra("isFromReset", false));
        // Reset accepts the stored answer and saves 4321. Because it came from Forget, it finishes
        // without starting the calculator.
        prefs.edit().putString("answer", "blue").commit();
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, forget).setup().get();
        ((EditText) reset.findViewById(R.id.etAnswer)).setText("blue");
        ((EditText) reset.findViewById(R.id.etPin)).setText("4321");
        ((EditText) reset.findViewById(R.id.etConfirm)).setText("4321");
        reset.findViewById(R.id.btnSave).performClick();
        assertTrue(reset.isFinishing());
        assertNull(shadowOf(reset).getNextStartedActivity());

        // The lock screen goes through pause and resume, as if returning from the reset; then 4321
        // must unlock it and drop com.bank from the locked set.
        screen.pause().stop().restart().resume();
        typePin(lock, "4321");
        assertTrue(lock.isFinishing());
        assertFalse(MyAppLockService.lockedApps.contains("com.bank"));
    }

    static void windowChange(WindowChangeDetectingService service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    WindowChangeDetectingService accessibilityService() {
        // com.bank is stored as locked before the service is created and connected.
        prefs.edit().putStringSet("lockedApps", new HashSet<String>(Arrays.asList("com.bank"))).commit();
        WindowChangeDetectingService service = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        service.onServiceConnected();
        return service;
    }

    @Test
    public void accessibilityRouteLocksTheAppToo() {
        windowChange(accessibilityService(), "com.bank");
        // A lock started by the accessibility route carries the fromAccess extra.
        assertTrue(nextLock().getBooleanExtra("fromAccess", false));
        assertEquals("com.bank", WindowChangeDetectingService.currentPackage);
    }

    @Test
    public void bothLockRoutesFreeTheAppAfterOneRightPin() {
        WindowChangeDetectingService access = accessibilityService();
        Robolectric.buildService(MyAppLockService.class).create().startCommand(0, 1);
        bringToFront("com.bank");
        Intent lockIntent = nextLock();
        // The lock from the usage-stats route is started with FLAG_ACTIVITY_CLEAR_TASK set.
        assertTrue((lockIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, lockIntent).setup().get();
        // Both routes see the app itself come to the front. One right PIN must then stop both
        // routes from locking com.bank again.
        bringToFront(app.getPackageName());
        windowChange(access, app.getPackageName());
        typePin(lock, "1234");
        assertTrue(lock.isFinishing());
        bringToFront("com.bank");
        windowChange(access, "com.bank");
        assertNull(nextLock());
    }

    @Test
    public void lockListAsksForUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With usage access denied, opening the app list must send the user to the usage access
        // settings.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        Robolectric.buildActivity(ListApplicationActivity.class).setup();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void wifiLockTurnsRadioOffUntilRightPin() {
        // While wifi stays off, nothing is locked. Switching it on turns it straight back off,
        // records wifiDisabled, and opens a lock marked wifiLock.
        prefs.edit().putStringSet("lockedApps", new HashSet<String>(Arrays.asList("wifi"))).commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        Robolectric.buildService(MyAppLockService.class).create().startCommand(0, 1);
        idle(600);
        assertNull(nextLock());
        wifi.setWifiEnabled(true);
        idle(600);
        assertFalse(wifi.isWifiEnabled());
        assertTrue(prefs.getBoolean("wifiDisabled", false));
        Intent lockIntent = nextLock();
        assertTrue(lockIntent.getBooleanExtra("wifiLock", false));

        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, lockIntent).setup().get();
        // The right PIN turns wifi back on, and 1200 ms later it is still on with no new lock.
        typePin(lock, "1234");
        assertTrue(lock.isFinishing());
        assertTrue(wifi.isWifiEnabled());
        idle(1200);
        assertTrue(wifi.isWifiEnabled());
        assertNull(nextLock());

        // Switching wifi off and on again locks once more, so an unlock does not outlast the radio
        // going off.
        wifi.setWifiEnabled(false);
        idle(600);
        wifi.setWifiEnabled(true);
        idle(600);
        assertFalse(wifi.isWifiEnabled());
        assertTrue(nextLock().getBooleanExtra("wifiLock", false));
    }

    @Test
    public void bluetoothLockTurnsRadioOffUntilRightPin() {
        prefs.edit().putStringSet("lockedApps", new HashSet<String>(Arrays.asList("bluetooth"))).commit();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.disable();
        Robolectric.buildService(MyAppLockService.class).create().startCommand(0, 1);
        // Bluetooth follows the same pattern. After the right PIN, btDisabled is read with default
        // true, so the test passes only if the flag was stored as false.
        bluetooth.enable();
        idle(600);
        assertFalse(bluetooth.isEnabled());
        Intent lockIntent = nextLock();
        assertTrue(lockIntent.getBooleanExtra("btLock", false));
        typePin(Robolectric.buildActivity(AppLockActivity.class, lockIntent).setup().get(), "1234");
        assertTrue(bluetooth.isEnabled());
        assertFalse(prefs.getBoolean("btDisabled", true));
        idle(1200);
        assertNull(nextLock());
    }

    @Test
    public void fingerprintUnlocksLockScreen() {
        // With no fingerprint enrolled, the lock screen asks the user to register one.
        ShadowFingerprintManager fingerprints = CalculatorActivityTest.enrolFingerprint(app);
        MyAppLockService.lockedApps.add("com.bank");
        MyAppLockService.currentPackage = "com.bank";
        fingerprints.setHasEnrolledFingerprints(false);
        Robolectric.buildActivity(AppLockActivity.class).setup();
        assertEquals("Register at least one fingerprint in Settings", ShadowToast.getTextOfLatestToast());

        fingerprints.setHasEnrolledFingerprints(true);
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        // A successful scan unlocks the same way the right PIN does, removing com.bank from the
        // locked set.
        fingerprints.authenticationSucceeds();
        idle(1000);
        assertTrue(lock.isFinishing());
        assertFalse(MyAppLockService.lockedApps.contains("com.bank"));
    }
}
