/*
 * Tests the calculator disguise screen. It covers arithmetic from key presses, the stored PIN
 * opening the vault, first-run PIN setup, recovery through a reset code, the colour menu entries
 * and fingerprint unlock. Each test writes the default preferences before building
 * CalculatorActivity, so the activity sees them when it starts. Helpers press buttons by resource
 * name and read started intents from Robolectric shadows; enrolFingerprint is public so other test
 * classes can use it.
 */
package milarex.calculator.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import dorvevo.applock.AppUtils;
import dorvevo.applock.ListApplicationActivity;
import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runs AsyncTask bodies inline on the test thread, so their effects are visible as soon as
        // a click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Presses calculator keys: digits, + - * / = . C (reset) and < (delete). */
    static void press(Activity calc, String keys) {
        // Each entry is an operator character followed directly by its button id name, and entries
        // are separated by spaces. Digits are not listed because they map to the ids char0 to
        // char9.
        String names = "+plus_btn -minus_btn *multiply_btn /divide_btn =equal_btn .point_btn Creset_btn <del_btn";
        for (char key : keys.toCharArray()) {
            int at = names.indexOf(key);
            // For an operator, the id name runs from just after the key to the next space, or to
            // the end for the last entry. For example, '+' is found at 0 and the next space is at
            // 9, giving plus_btn, while '<' has no later space and gives del_btn.
            String name = Character.isDigit(key) ? "char" + key : names.substring(at + 1, names.indexOf(' ', at) < 0 ? names.length() : names.indexOf(' ', at));
            // The id is resolved by name at run time, so the helper needs no R constant for each
            // button.
            calc.findViewById(calc.getResources().getIdentifier(name, "id", calc.getPackageName())).performClick();
        }
    }

    static String display(Activity calc) {
        return ((EditText) calc.findViewById(R.id.ans_edittext)).getText().toString();
    }

    CalculatorActivity startCalculator(String pin) {
        // isFirstTime false skips first-run setup. mpass and password get the same PIN, matching
        // how setup and reset store it.
        prefs.edit().putBoolean("isFirstTime", false).putString("mpass", pin).putString("password", pin).commit();
        return Robolectric.buildActivity(CalculatorActivity.class).setup().get();
    }

    Class<?> nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, so a test can assert that a PIN has not opened
        // anything yet.
        return next == null ? null : shadowOf(next).getIntentClass();
    }

    @Test
    public void keysCalculate() {
        CalculatorActivity calc = startCalculator("1234");
        // 12+30 shows 42, so a whole result is shown without a decimal point.
        press(calc, "12+30=");
        assertEquals("42", display(calc));
        // C clears the earlier result, and 7/2 shows 3.5.
        press(calc, "C7/2=");
        assertEquals("3.5", display(calc));
        // The result is 15, not -3, so operators apply left to right, as in (9-4)*3, rather than
        // by precedence.
        press(calc, "C9-4*3=");
        assertEquals("15", display(calc));
        press(calc, "C1.5+1.25=");
        assertEquals("2.75", display(calc));
        // The delete key drops the last digit, so 125 becomes 12.
        press(calc, "C125<");
        assertEquals("12", display(calc));
    }

    @Test
    public void firstRunSetsPinAndOpensVaultAndLockList() {
        ActivityController<CalculatorActivity> controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
        CalculatorActivity calc = controller.get();
        // With empty preferences, the first start asks for a PIN through startActivityForResult
        // and also writes a non-empty lock_bg.jpg.
        Intent setPin = shadowOf(calc).getNextStartedActivityForResult().intent;
        assertEquals(StartSetPasswordActivity.class.getName(), setPin.getComponent().getClassName());
        assertTrue(new File(app.getFilesDir(), "lock_bg.jpg").length() > 0);

        StartSetPasswordActivity set = Robolectric.buildActivity(StartSetPasswordActivity.class, setPin).setup().get();
        ((EditText) set.findViewById(R.id.etPin)).setText("1234");
        ((EditText) set.findViewById(R.id.etConfirm)).setText("1243");
        ((EditText) set.findViewById(R.id.etAnswer)).setText("blue");
        // When the confirm field differs, the setup screen stays open and shows a toast.
        set.findViewById(R.id.btnSave).performClick();
        assertFalse(set.isFinishing());
        assertEquals("The PINs do not match", ShadowToast.getTextOfLatestToast());
        ((EditText) set.findViewById(R.id.etConfirm)).setText("1234");
        // Once the two PINs match, saving finishes with RESULT_OK and stores the PIN under both
        // keys.
        set.findViewById(R.id.btnSave).performClick();
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertEquals("1234", prefs.getString("mpass", null));
        assertEquals("1234", prefs.getString("password", null));

        // Robolectric does not deliver results by itself, so the result is handed back by hand;
        // only after that is isFirstTime cleared.
        shadowOf(calc).receiveResult(setPin, Activity.RESULT_OK, shadowOf(set).getResultIntent());
        assertFalse(prefs.getBoolean("isFirstTime", true));
        // After setup, typing 4321 is expected to open the app-lock list rather than the vault.
        press(calc, "4321");
        assertEquals(ListApplicationActivity.class, nextStarted(calc));
    }

    @Test
    public void backingOutOfFirstRunClosesCalculator() {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        Intent setPin = shadowOf(calc).getNextStartedActivityForResult().intent;
        // Cancelling PIN setup leaves no PIN, and the calculator finishes.
        shadowOf(calc).receiveResult(setPin, Activity.RESULT_CANCELED, null);
        assertTrue(calc.isFinishing());
    }

    @Test
    public void pinOpensVaultOnlyAfterEqualWhenNeedEqual() {
        CalculatorActivity calc = startCalculator("2580");
        // Without needEqual, typing the PIN digits alone opens the vault.
        press(calc, "2580");
        assertEquals(MainActivity.class, nextStarted(calc));

        prefs.edit().putBoolean("needEqual", true).commit();
        calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        press(calc, "2580");
        // With needEqual on, the same digits open nothing until = is pressed.
        assertNull(nextStarted(calc));
        press(calc, "=");
        assertEquals(MainActivity.class, nextStarted(calc));
    }

    @Test
    public void resetCodeTakesRecoveryAnswerThenNewPin() {
        CalculatorActivity calc = startCalculator("1234");
        prefs.edit().putString("answer", "blue").commit();
        // With a recovery answer stored, this key sequence is expected to open ResetActivity.
        press(calc, "11223344=");
        Intent next = shadowOf(calc).getNextStartedActivity();
        assertEquals(ResetActivity.class.getName(), next.getComponent().getClassName());

        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, next).setup().get();
        ((EditText) reset.findViewById(R.id.etAnswer)).setText("green");
        ((EditText) reset.findViewById(R.id.etPin)).setText("5678");
        ((EditText) reset.findViewById(R.id.etConfirm)).setText("5678");
        reset.findViewById(R.id.btnSave).performClick();
        // A wrong answer shows a toast and leaves the stored PIN unchanged.
        assertEquals("Wrong answer", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", prefs.getString("mpass", null));

        ((EditText) reset.findViewById(R.id.etAnswer)).setText("Blue");
        // Blue is accepted against the stored blue, so the comparison ignores case. Both PIN keys
        // are then updated and the calculator is started again.
        reset.findViewById(R.id.btnSave).performClick();
        assertEquals("5678", prefs.getString("mpass", null));
        assertEquals("5678", prefs.getString("password", null));
        assertEquals(CalculatorActivity.class, nextStarted(reset));

        // A freshly built calculator accepts the new PIN.
        CalculatorActivity again = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        press(again, "5678");
        assertEquals(MainActivity.class, nextStarted(again));
    }

    @Test
    public void menuChangesColourAndOpensPolicyRateAndShare() {
        CalculatorActivity calc = startCalculator("1234");
        calc.findViewById(R.id.rlColor).performClick();
        // rlColor opens a popup menu, and its llbg entry opens the colour dialog.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.llbg).performClick();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gvColorList);
        // Lets the grid lay out its items before one is clicked.
        ShadowLooper.idleMainLooper();
        // Picking item 2 saves that colour in CalcColor and also in the static AppUtils.themeColor
        // that other screens read.
        shadowOf(grid).performItemClick(2);
        assertEquals(0xff4caf50, prefs.getInt("CalcColor", 0));
        assertEquals(0xff4caf50, AppUtils.themeColor);

        calc.findViewById(R.id.rlColor).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.llprivacypolicy).performClick();
        Intent policy = shadowOf(calc).getNextStartedActivity();
        PrivacyPolicyActivity shown = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        assertTrue(shown.getWindow().getDecorView().findViewById(android.R.id.content).isShown());

        calc.findViewById(R.id.rlColor).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.llrateus).performClick();
        // Rate us opens the market details link for this package.
        assertEquals("market://details?id=" + calc.getPackageName(), shadowOf(calc).getNextStartedActivity().getDataString());

        calc.findViewById(R.id.rlColor).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lltellyrfrd).performClick();
        // Share starts a chooser that wraps the real intent, whose text ends with the package
        // name.
        Intent share = shadowOf(calc).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(calc.getPackageName()));
    }

    /** A device with a secure lock screen, an enrolled fingerprint and its key store, with isFinger on. */
    public static ShadowFingerprintManager enrolFingerprint(Application app) {
        // Installs the test key store provider before any code asks for the Android key store.
        AndroidKeyStoreProvider.install();
        // A secure lock screen, the permission, detected hardware and an enrolled finger are all
        // set, since fingerprint use needs each of them.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        // isFinger turns fingerprint unlock on for the calculator.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFinger", true).commit();
        return fingerprints;
    }

    @Test
    public void fingerprintOpensVault() {
        ShadowFingerprintManager fingerprints = enrolFingerprint(app);
        // With no enrolled fingerprint, starting the calculator only shows a toast.
        fingerprints.setHasEnrolledFingerprints(false);
        startCalculator("1234");
        assertEquals("Register at least one fingerprint in Settings", ShadowToast.getTextOfLatestToast());

        fingerprints.setHasEnrolledFingerprints(true);
        CalculatorActivity calc = startCalculator("1234");
        // A failed read opens nothing.
        fingerprints.authenticationFails();
        assertNull(nextStarted(calc));
        // A successful read opens the vault without any PIN being typed.
        fingerprints.authenticationSucceeds();
        assertEquals(MainActivity.class, nextStarted(calc));
    }
}
