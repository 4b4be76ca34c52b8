/*
 * Drives the intruder-photo path end to end through the lock screen, the picture, the log entry
 * and the vault's intruder list. The lock screen is set to act after two failed tries and is fed
 * wrong PINs until its front camera fires. The test then checks the saved photo, the log entry and
 * the isNew flag, and opens the vault to see that entry listed. Every step shares the default
 * preferences and the files directory, so the steps must run in the order written.
 */
package dorvevo.applock;

import static dorvevo.applock.AppLockTest.idle;
import static dorvevo.applock.AppLockTest.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.HashMap;

import milarex.calculator.vault.AppIntruderActivity;
import milarex.calculator.vault.IntruderLogger;
import milarex.calculator.vault.MainActivity;
import milarex.core.data.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class IntruderSelfieTest {

    @Test
    public void wrongPinsTakeLogAndShowIntruderPhoto() {
        // Runs AsyncTask work inline, so background saves have finished before the assertions read
        // files or preferences.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The stored PIN is 1234, so 5555 is wrong. With tryCount 2, the camera is expected only
        // after the second wrong PIN.
        prefs.edit().putString("password", "1234").putInt("tryCount", 2).commit();
        // Registers a front-facing camera at index 0; without it the shadow camera list has no
        // front camera to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Static state is set before the lock screen is built, so it is already in place when the
        // activity starts.
        MyAppLockService.currentPackage = "com.bank";

        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        typePin(lock, "5555");
        // After one wrong PIN and a second of looper time, no camera has been opened yet.
        idle(1000);
        assertTrue(lock.camera == null);
        typePin(lock, "5555");
        // Gives the delayed camera start time to run after the second wrong PIN.
        idle(1100);
        // The shadow camera never focuses on its own, so the autofocus callback is fired by hand
        // to let the picture be taken.
        shadowOf(lock.camera).invokeAutoFocusCallback(true, lock.camera);
        idle(100);

        // Exactly one photo is expected under selfieVault, and the first log entry must hold its
        // absolute path.
        File[] photos = new File(app.getFilesDir(), "selfieVault").listFiles();
        assertEquals(1, photos.length);
        HashMap<String, String> entry = new IntruderLogger(app).getIntrusions().get(0);
        assertEquals(photos[0].getAbsolutePath(), entry.get("path"));
        // isNew stays true until the intruder list has been shown.
        assertTrue(prefs.getBoolean("isNew", false));

        // Resets the static current folder so the vault opens at its root.
        AppConstants.currentPath = null;
        MainActivity vault = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // With isNew set, the vault lists IntruderSelfie first and starts AppIntruderActivity by
        // itself, without a tap.
        assertEquals("IntruderSelfie", MainActivity.items.get(0).name);
        Intent intruders = shadowOf(vault).getNextStartedActivity();
        assertEquals(AppIntruderActivity.class.getName(), intruders.getComponent().getClassName());
        AppIntruderActivity shown = Robolectric.buildActivity(AppIntruderActivity.class, intruders).setup().get();
        // The intruder list is the first child of the content root, and its first item must equal
        // the logged map.
        ListView list = (ListView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(entry, list.getAdapter().getItem(0));
        // Showing the list clears isNew.
        assertFalse(prefs.getBoolean("isNew", true));
    }
}
