/*
 * Tests the screens the vault starts: import, move, note, image and video viewing, and settings.
 * Each test begins with Trip/beach.jpg, note.txt and clip.mp4 in the vault and a MainActivity
 * already listing them. open() builds the screen that a click started, and returnResult() passes
 * that screen's result back so the vault reloads. The idle, names and shownPicture helpers come
 * from MainActivityTest.
 */
package milarex.calculator.vault;

import static milarex.calculator.vault.MainActivityTest.idle;
import static milarex.calculator.vault.MainActivityTest.names;
import static milarex.calculator.vault.MainActivityTest.shownPicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import milarex.core.data.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class VaultScreensTest {

    Application app;
    SharedPreferences prefs;
    File vault;
    MainActivity vaultScreen;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Turns the hint off and presets addCount before the vault screen is built.
        prefs.edit().putBoolean("showHinttNew", false).putInt("addCount", 2).commit();
        AppConstants.currentPath = null;
        vault = new File(app.getFilesDir(), "locker1762");
        FileUtils.writeStringToFile(new File(vault, "Trip/beach.jpg"), "jpeg", "UTF-8");
        FileUtils.writeStringToFile(new File(vault, "note.txt"), "hello", "UTF-8");
        FileUtils.writeStringToFile(new File(vault, "clip.mp4"), "video", "UTF-8");
        // The vault is built after the files are written, so its first listing includes all three.
        vaultScreen = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
    }

    /** Clicks a vault view and opens the screen it starts, as Android would. */
    <T extends Activity> ActivityController<T> open(int id, Class<T> screen) {
        // Checks which class was started before building it, so a wrong screen fails here rather
        // than deeper in the test.
        vaultScreen.findViewById(id).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Hands a screen's result back to the vault, for the request that started it. */
    void returnResult(Activity screen) {
        // Takes the recorded for-result request, so receiveResult uses the request code the vault
        // chose; the idle then lets the vault reload.
        Intent request = shadowOf(vaultScreen).getNextStartedActivityForResult().intent;
        shadowOf(vaultScreen).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(100);
    }

    @Test
    public void importHidesChosenFilesAndMakesFolders() throws Exception {
        File sdcard = Environment.getExternalStorageDirectory();
        FileUtils.writeStringToFile(new File(sdcard, "DCIM/cat.jpg"), "jpeg", "UTF-8");
        ImportActivity importer = open(R.id.add_btn, ImportActivity.class).get();
        ListView files = (ListView) importer.findViewById(R.id.lvFiles);
        shadowOf(files).performItemClick(0);
        shadowOf(files).performItemClick(0);
        // Hide moves cat.jpg off external storage and into the vault root.
        importer.findViewById(R.id.btnHide).performClick();
        assertFalse(new File(sdcard, "DCIM/cat.jpg").exists());
        assertTrue(new File(vault, "cat.jpg").exists());
        // Only after the result comes back does the vault list cat.jpg.
        returnResult(importer);
        assertTrue(names().contains("cat.jpg"));

        importer = open(R.id.add_btn, ImportActivity.class).get();
        // The new-folder dialog refuses the existing name Trip with a toast.
        importer.findViewById(R.id.btnNewFolder).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText name = (EditText) dialog.findViewById(R.id.editText1);
        name.setText("Trip");
        dialog.findViewById(R.id.rlCreate).performClick();
        assertEquals("Name already exists. try another name", ShadowToast.getTextOfLatestToast());
        name.setText("Album");
        // Album is created, and after the result it shows in the vault.
        dialog.findViewById(R.id.rlCreate).performClick();
        returnResult(importer);
        assertTrue(names().contains("Album"));
    }

    @Test
    public void moveTakesSelectionIntoAnotherFolder() {
        new File(vault, "Album").mkdirs();
        vaultScreen = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // Long-pressing note.txt selects it before Move is tapped.
        MainActivityTest.longPress(vaultScreen, names().indexOf("note.txt"));
        MoveFileActivity mover = open(R.id.rlMove, MoveFileActivity.class).get();
        // The mover's list is the first child of the content root.
        ListView list = (ListView) ((ViewGroup) mover.findViewById(android.R.id.content)).getChildAt(0);
        // The test finds the row whose text ends with /Album instead of assuming a position.
        int album = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().endsWith("/Album"))
                album = i;
        // Tapping the target folder moves the file straight away.
        shadowOf(list).performItemClick(album);
        assertTrue(new File(vault, "Album/note.txt").exists());
        returnResult(mover);
        // Once the result is back, note.txt is gone from the root listing.
        assertFalse(names().contains("note.txt"));
    }

    @Test
    public void tapOpensNoteImageAndVideo() throws Exception {
        ListView list = (ListView) vaultScreen.findViewById(R.id.listView1);
        // A note opens in ViewNoteActivity through startActivityForResult.
        shadowOf(list).performItemClick(names().indexOf("note.txt"));
        Intent note = shadowOf(vaultScreen).getNextStartedActivityForResult().intent;
        ViewNoteActivity editor = Robolectric.buildActivity(ViewNoteActivity.class, note).setup().get();
        EditText text = (EditText) editor.findViewById(R.id.etNote);
        assertEquals("hello", text.getText().toString());
        text.setText("hello again");
        // Save writes the edited text back to note.txt and sets RESULT_OK.
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals("hello again", FileUtils.readFileToString(new File(vault, "note.txt"), "UTF-8"));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // beach.jpg only holds text, so a real 160x90 PNG is written for Glide to decode.
        try (FileOutputStream out = new FileOutputStream(new File(vault, "Trip/shell.png"))) {
            Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // names() is read again after opening Trip, so the index belongs to the Trip listing.
        shadowOf(list).performItemClick(names().indexOf("Trip"));
        idle(100);
        shadowOf(list).performItemClick(names().indexOf("shell.png"));
        Intent image = shadowOf(vaultScreen).getNextStartedActivity();
        // The file name travels in the name extra and becomes the viewer's title.
        assertEquals("shell.png", image.getStringExtra("name"));
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, image).setup().get();
        assertEquals("shell.png", viewer.getTitle().toString());
        Bitmap picture = shownPicture((ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0));
        // Checks only the aspect ratio, which holds for any even scaling; an 80x45 picture gives
        // 160*45 = 90*80 = 7200.
        assertEquals(160 * picture.getHeight(), 90 * picture.getWidth());

        // Goes back to the root, where clip.mp4 is listed.
        vaultScreen.onBackPressed();
        idle(1000);
        shadowOf(list).performItemClick(names().indexOf("clip.mp4"));
        Intent video = shadowOf(vaultScreen).getNextStartedActivity();
        VideoViewNEWActivity player = Robolectric.buildActivity(VideoViewNEWActivity.class, video).setup().get();
        VideoView view = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // The VideoView gets the file's absolute path and is already playing.
        assertEquals(new File(vault, "clip.mp4").getAbsolutePath(), shadowOf(view).getVideoPath());
        assertTrue(view.isPlaying());
    }

    @Test
    public void settingsSetThePrefsTheAppReads() {
        ActivityController<SettingActivity> settings = open(R.id.rlSetting, SettingActivity.class);
        View panel = settings.get().findViewById(R.id.llSettings);
        // Switches are found by tags equal to their preference keys. The test expects isSelfie to
        // read false after one tap, so it starts on.
        panel.findViewWithTag("isNightMode").performClick();
        panel.findViewWithTag("isSelfie").performClick();
        // The URL option is stored as selectedPos 2, the value MainActivityTest uses for
        // face-down.
        settings.get().findViewById(R.id.rbUrl).performClick();
        ((EditText) settings.get().findViewById(R.id.etUrl)).setText("https://example.com");
        ((EditText) settings.get().findViewById(R.id.etTryCount)).setText("3");
        // Preferences are checked only after pause, which is when the settings are expected to be
        // saved.
        settings.pause();
        assertTrue(prefs.getBoolean("isNightMode", false));
        assertFalse(prefs.getBoolean("isSelfie", true));
        assertEquals(2, prefs.getInt("selectedPos", 0));
        assertEquals("https://example.com", prefs.getString("URL_Name", null));
        assertEquals(3, prefs.getInt("tryCount", 1));

        // Calls onResume directly so the vault reads isNightMode again and shows its overlay view.
        vaultScreen.onResume();
        assertEquals(View.VISIBLE, vaultScreen.findViewById(R.id.viewNightMode).getVisibility());
    }
}
