/*
 * Tests the vault screen over the hidden folder locker1762. It covers browsing and back
 * navigation, view style and sort order, edit-mode and per-item actions (delete, restore, move,
 * rename, share), first-run prompts, and the checks that close the vault once it leaves the
 * screen. setUp writes Trip/beach.jpg and note.txt, clears the static paths and turns the hint
 * off. MainActivity.items is static, so names() reads whatever list the vault screen last loaded.
 * The static helpers are reused by VaultScreensTest.
 */
package milarex.calculator.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;

import dorvevo.applock.AppUtils;
import milarex.core.data.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app;
    SharedPreferences prefs;
    File vault;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask bodies inline, so file operations have finished before assertions look at
        // the disk.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Keeps the hint dialog from opening in every test; only the prompts test turns it back
        // on.
        prefs.edit().putBoolean("showHinttNew", false).commit();
        // Static paths survive from one activity instance to the next, so they are cleared to make
        // the vault start at its root.
        AppConstants.currentPath = null;
        AppConstants.exportPath = null;
        vault = new File(app.getFilesDir(), "locker1762");
        FileUtils.writeStringToFile(new File(vault, "Trip/beach.jpg"), "jpeg", "UTF-8");
        FileUtils.writeStringToFile(new File(vault, "note.txt"), "hello", "UTF-8");
    }

    static void idle(long millis) {
        // Runs every main-looper task that falls due within the given time on the paused looper's
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for Glide to put a decoded picture into the view, and returns that picture. */
    public static Bitmap shownPicture(ImageView view) throws InterruptedException {
        // Glide decodes on its own threads, so each round sleeps in real time and then idles the
        // looper to let the result be posted. After 40 rounds the cast below fails the test if no
        // picture has arrived.
        for (int i = 0; i < 40 && !(view.getDrawable() instanceof GlideBitmapDrawable); i++) {
            Thread.sleep(50);
            idle(50);
        }
        return ((GlideBitmapDrawable) view.getDrawable()).getBitmap();
    }

    static ArrayList<String> names() {
        ArrayList<String> names = new ArrayList<String>();
        // Reads the static list the vault last loaded, not the adapter.
        for (FileItem item : MainActivity.items)
            names.add(item.name);
        return names;
    }

    @Test
    public void browsesFoldersAndKeepsStyleAndSort() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity vaultScreen = controller.get();
        idle(100);
        ListView list = (ListView) vaultScreen.findViewById(R.id.listView1);
        // By default folders come first, so Trip is listed before note.txt.
        assertEquals("[Trip, note.txt]", names().toString());
        assertEquals(2, list.getAdapter().getCount());
        // The ad area is hidden.
        assertEquals(View.GONE, vaultScreen.findViewById(R.id.rl_ad).getVisibility());

        // Tapping a folder loads its contents into the same static list.
        shadowOf(list).performItemClick(0);
        idle(100);
        assertEquals("[beach.jpg]", names().toString());
        vaultScreen.onBackPressed();
        // Back from a subfolder shows the root listing again; the longer idle lets any delayed
        // reload on the looper run.
        idle(1000);
        assertEquals("[Trip, note.txt]", names().toString());

        // grid_style switches to grid view and stores isGrid.
        vaultScreen.findViewById(R.id.grid_style).performClick();
        assertTrue(prefs.getBoolean("isGrid", false));
        // Choosing files-first in the sort popup reorders the list at once and stores foldersFirst
        // as false.
        vaultScreen.findViewById(R.id.rlSort).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.radioFiles).performClick();
        assertEquals("[note.txt, Trip]", names().toString());
        assertFalse(prefs.getBoolean("foldersFirst", true));

        // At the root, the first back press only shows a toast.
        vaultScreen.onBackPressed();
        assertEquals("back twice to exit", ShadowToast.getTextOfLatestToast());
        // The second back press returns to the calculator and finishes the vault.
        vaultScreen.onBackPressed();
        assertEquals(CalculatorActivity.class.getName(), shadowOf(vaultScreen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(vaultScreen.isFinishing());
    }

    MainActivity startVault() {
        MainActivity vaultScreen = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        return vaultScreen;
    }

    static ListView list(MainActivity vaultScreen) {
        ListView list = (ListView) vaultScreen.findViewById(R.id.listView1);
        // Makes the ListView create its row views, so getChildAt returns real rows.
        shadowOf(list).populateItems();
        return list;
    }

    static void longPress(MainActivity vaultScreen, int position) {
        ListView list = list(vaultScreen);
        // Calls the long-click listener directly, which puts the vault into edit mode with that
        // row selected.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idles after every click so that posted work and dialogs settle.
        idle(100);
    }

    @Test
    public void editModeDeletesRestoresAndMovesSelection() {
        MainActivity vaultScreen = startVault();
        // Deletes the selected note.txt after confirmation, removing both the file and its list
        // entry.
        longPress(vaultScreen, 1);
        click(vaultScreen.getWindow().getDecorView(), R.id.rlDelete);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.rlConfirm);
        assertFalse(new File(vault, "note.txt").exists());
        assertEquals("[Trip]", names().toString());

        // Restores the selected Trip folder to the first target in the directory list.
        longPress(vaultScreen, 0);
        click(vaultScreen.getWindow().getDecorView(), R.id.rlRestore);
        ListView dirs = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs);
        shadowOf(dirs).performItemClick(0);
        idle(100);
        // The first target is expected to be Calculator on external storage, and the folder leaves
        // the vault.
        File restored = new File(Environment.getExternalStorageDirectory(), "Calculator/Trip/beach.jpg");
        assertTrue(restored.exists());
        assertFalse(new File(vault, "Trip").exists());
        assertEquals("[]", names().toString());

        // Recreates Trip and builds a new vault screen, because the list is now empty.
        new File(vault, "Trip").mkdirs();
        vaultScreen = startVault();
        longPress(vaultScreen, 0);
        click(vaultScreen.getWindow().getDecorView(), R.id.rlMove);
        // Move starts MoveFileActivity for result, with the absolute paths of the selection in
        // filePaths.
        Intent move = shadowOf(vaultScreen).getNextStartedActivityForResult().intent;
        assertEquals(MoveFileActivity.class.getName(), move.getComponent().getClassName());
        assertEquals("[" + new File(vault, "Trip").getAbsolutePath() + "]", move.getStringArrayListExtra("filePaths").toString());
    }

    static View openItemMenu(MainActivity vaultScreen, int position) {
        // Each row's iv_popup opens its own popup menu; its content view is returned so an action
        // can be clicked.
        list(vaultScreen).getChildAt(position).findViewById(R.id.iv_popup).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void itemMenuRenamesSharesDeletesAndRestores() throws Exception {
        MainActivity vaultScreen = startVault();
        click(openItemMenu(vaultScreen, 1), R.id.item_rename);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText name = (EditText) dialog.findViewById(R.id.editText1);
        // The rename field shows the name without its extension.
        assertEquals("note", name.getText().toString());
        // An empty name is refused with a toast.
        name.setText("");
        click(dialog, R.id.rlRename);
        assertEquals("Enter Some name first.", ShadowToast.getTextOfLatestToast());
        // The extension is added back before the existing-name check: the folder Trip does not
        // block the name Trip, but the file Trip.txt does.
        name.setText("Trip");
        new File(vault, "Trip.txt").createNewFile();
        click(dialog, R.id.rlRename);
        assertEquals("Name already exists. try another name", ShadowToast.getTextOfLatestToast());
        new File(vault, "Trip.txt").delete();
        // diary becomes diary.txt, and the entry at index 1 is updated in place.
        name.setText("diary");
        click(dialog, R.id.rlRename);
        assertTrue(new File(vault, "diary.txt").exists());
        assertEquals("diary.txt", MainActivity.items.get(1).name);

        // Sets the length to 201 MiB without writing that many bytes, so the file exceeds the
        // share size limit.
        try (RandomAccessFile big = new RandomAccessFile(new File(vault, "big.txt"), "rw")) {
            big.setLength(201L * 1024 * 1024);
        }
        // Added to the static list by hand and the adapter notified, because the vault does not
        // rescan the folder.
        MainActivity.items.add(new FileItem(new File(vault, "big.txt").getAbsolutePath(), true, "big.txt", false, AppConstants.TYPE_TEXT));
        ((BaseAdapter) list(vaultScreen).getAdapter()).notifyDataSetChanged();
        // Share asks for confirmation in an AlertDialog, and the positive button confirms it.
        click(openItemMenu(vaultScreen, 2), R.id.item_share);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // For the oversize file, a dialog shows the limit message instead of sharing.
        assertEquals("Size Limit!!!!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
        // Removing the extra entry keeps the list indexes matching the files on disk.
        MainActivity.items.remove(2);

        click(openItemMenu(vaultScreen, 1), R.id.item_share);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Sharing copies the file under Android/data/<package>/.noMedia and starts a chooser for
        // an ACTION_SEND intent of type text/plain.
        File copy = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/.noMedia/diary.txt");
        assertTrue(copy.exists());
        Intent chooser = shadowOf(vaultScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sharing also schedules an alarm whose PendingIntent starts ClearCacheService.
        Intent clear = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ClearCacheService.class.getName(), clear.getComponent().getClassName());
        // Running that service by hand deletes the shared copy.
        Robolectric.buildService(ClearCacheService.class, clear).create().startCommand(0, 1);
        assertFalse(copy.exists());

        // Restoring a single item moves diary.txt into the first target, Calculator, and out of
        // the vault.
        click(openItemMenu(vaultScreen, 1), R.id.item_restore);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs)).performItemClick(0);
        idle(100);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Calculator/diary.txt").exists());
        assertFalse(new File(vault, "diary.txt").exists());

        // Deleting Trip from its item menu removes the folder even though it still holds
        // beach.jpg.
        click(openItemMenu(vaultScreen, 0), R.id.item_delete);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.rlConfirm);
        assertFalse(new File(vault, "Trip").exists());
        assertEquals("[]", names().toString());
    }

    @Test
    public void renameTakesANameWithoutDotAndKeepsWhatItCannotRename() throws Exception {
        // README has no dot, so the dialog shows the whole name and the new name gets no extension
        // added.
        FileUtils.writeStringToFile(new File(vault, "README"), "read me", "UTF-8");
        new File(vault, "Empty").mkdirs();
        MainActivity vaultScreen = startVault();
        click(openItemMenu(vaultScreen, names().indexOf("README")), R.id.item_rename);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The rename field holds the full name, README.
        assertEquals("README", ((EditText) dialog.findViewById(R.id.editText1)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editText1)).setText("NOTES");
        click(dialog, R.id.rlRename);
        assertTrue(new File(vault, "NOTES").exists());
        assertTrue(names().contains("NOTES"));

        click(openItemMenu(vaultScreen, names().indexOf("Empty")), R.id.item_rename);
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("a/b");
        // The test expects a name containing a slash to fail with a toast, and both the folder and
        // its list entry stay.
        click(dialog, R.id.rlRename);
        assertEquals("Rename failed. try another name", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(vault, "Empty").isDirectory());
        assertTrue(names().contains("Empty"));
    }

    @Test
    public void renamedFolderWhoseNameIsInItsPathStillOpens() throws Exception {
        // The inner folder 2023 has a name that also occurs in its parent Trips 2023. Only the
        // last path segment may change, so the rename has to give Trips 2023/Summer and not Trips
        // Summer/2023.
        FileUtils.writeStringToFile(new File(vault, "Trips 2023/2023/sea.jpg"), "jpeg", "UTF-8");
        MainActivity vaultScreen = startVault();
        shadowOf(list(vaultScreen)).performItemClick(names().indexOf("Trips 2023"));
        idle(100);
        click(openItemMenu(vaultScreen, 0), R.id.item_rename);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("Summer");
        click(dialog, R.id.rlRename);
        // The file now sits under the renamed inner folder.
        assertTrue(new File(vault, "Trips 2023/Summer/sea.jpg").exists());
        // Opening the renamed folder lists sea.jpg, so the stored path was updated along with the
        // name.
        shadowOf(list(vaultScreen)).performItemClick(0);
        idle(100);
        assertEquals("[sea.jpg]", names().toString());
    }

    @Test
    public void promptsShowAndRecordTheirPrefs() {
        // Turns the hint back on and sets rateCount to 5, the value at which this test expects the
        // rating prompt.
        prefs.edit().putBoolean("showHinttNew", true).putInt("rateCount", 5).commit();
        MainActivity vaultScreen = startVault();
        // The hint appears only after a delay, and showing it clears showHinttNew.
        idle(1500);
        assertEquals("Hint", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(prefs.getBoolean("showHinttNew", true));

        // rlInfo shows the How to use dialog, after which addCount reads 1.
        click(vaultScreen.getWindow().getDecorView(), R.id.rlInfo);
        assertEquals("How to use", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, prefs.getInt("addCount", 0));

        // A successful import result brings up the Rate us dialog.
        click(vaultScreen.getWindow().getDecorView(), R.id.add_btn);
        Intent importFiles = shadowOf(vaultScreen).getNextStartedActivityForResult().intent;
        shadowOf(vaultScreen).receiveResult(importFiles, Activity.RESULT_OK, null);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate us", shadowOf(rate).getTitle().toString());
        // The negative button sets neverRate, and rateCount moves from 5 to 6.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(prefs.getBoolean("neverRate", false));
        assertEquals(6, prefs.getInt("rateCount", 0));
    }

    /** Stops the vault and waits out the check it runs a second after onStop. */
    boolean finishesOnStop(String foreground) throws Exception {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Adds a foreground event stamped now, so it is the latest event any foreground check will
        // find.
        if (foreground != null)
            shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(foreground)
                    .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        // Pauses and then stops the activity, following the lifecycle order.
        controller.pause().stop();
        // The wait is real time, not looper time; two seconds covers the one-second delay with
        // room to spare.
        Thread.sleep(2000);
        return controller.get().isFinishing();
    }

    @Test
    public void vaultClosesOnCallOtherAppOrScreenOffAndActsFaceDown() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Clears the static lastForeground through reflection, so a value left by an earlier run
        // cannot steer the checks.
        ReflectionHelpers.setStaticField(AppUtils.class, "lastForeground", null);
        // With the screen off, the vault finishes and the calculator is started.
        shadowOf(power).setIsInteractive(false);
        assertTrue(finishesOnStop(null));
        assertEquals(CalculatorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(power).setIsInteractive(true);
        // With the screen on and this app in front, the vault stays open.
        assertFalse(finishesOnStop(app.getPackageName()));
        // When another app is in front, the vault finishes.
        assertTrue(finishesOnStop("com.other.app"));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call closes the vault even when this app is in front.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(finishesOnStop(app.getPackageName()));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // With the call idle and the screen off again, the vault finishes and the calculator is
        // started.
        shadowOf(power).setIsInteractive(false);
        assertTrue(finishesOnStop(app.getPackageName()));
        assertEquals(CalculatorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // faceDown needs an accelerometer, and selectedPos 2 together with URL_Name makes the
        // action open that URL.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        prefs.edit().putBoolean("faceDown", true).putInt("selectedPos", 2).putString("URL_Name", "https://example.com").commit();
        MainActivity vaultScreen = startVault();
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A positive z reading of 9.8 means the device is face up, so nothing is started.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
        assertEquals(null, shadowOf(vaultScreen).getNextStartedActivity());
        // A negative z reading means face down, which opens the stored URL.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, -9.8f }).build());
        assertEquals("https://example.com", shadowOf(vaultScreen).getNextStartedActivity().getDataString());
    }
}
