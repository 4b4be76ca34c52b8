/*
 * Presents a working four-function calculator whose display doubles as a passcode field: when the
 * displayed text matches the stored password the vault's MainActivity opens, and when it matches
 * the reversed password the app-lock list opens. Digit handlers build inputText and mirror it to
 * the display. Each operator handler first resolves any pending operator through
 * onClickListenerEqual, then folds the displayed value into accumulator (add, subtract),
 * lastResult (multiply) or result (divide), copying the new value into the others so the next
 * operator continues from it. onCreate loads preferences, starts first-run password setup for a
 * result, and can start fingerprint authentication whose success also opens MainActivity; onPause
 * and onResume stop and restart that listening.
 */
package milarex.calculator.vault;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import milarex.core.data.AppConstants;
import milarex.material.widget.PaperButton;

import dorvevo.applock.AppUtils;
import dorvevo.applock.ListApplicationActivity;

public class CalculatorActivity extends Activity
{
    float operand;
    /**
     * Pending operation: '+', '-', '*' or '/', then '=' after an evaluation, which makes the next
     * digit start a fresh calculation, ' ' after reset, and the char default before any key is
     * pressed.
     */
    char operator;
    /**
     * Loaded from the "needEqual" preference; when true the live text watcher opens nothing, and
     * only the equals path compares the display to the passwords.
     */
    boolean needEqual;
    /**
     * Shows the pending expression, such as "5 +", above the display; equals and reset clear it.
     */
    TextView tempText;
    /**
     * Running total for addition and subtraction; zero is read by onClickListenerMinus as "nothing
     * accumulated yet".
     */
    Float accumulator=0f;
    /**
     * Running product for multiplication, starting at 1 so the first multiply yields the typed
     * number itself (1 * 4 = 4).
     */
    Float lastResult=1f;
    /**
     * Running quotient for division; the value 1 marks that no division has produced a result yet.
     */
    Float result=1f;
    /**
     * Characters typed since the last operator; empty means the display holds a result or "0", and
     * operator handlers then skip folding a new value in.
     */
    String inputText = "";
    String inputValue;
    /**
     * Zero until the first division, when the typed number becomes the dividend instead of being
     * divided into result.
     */
    int operationCount;
    String digit0Value, digit1Value, digit2Value, digit3Value, digit4Value, digit5Value, digit6Value, digit7Value,  digit8Value, digit9Value;
    EditText display;
    PaperButton digit0Button, digit1Button, digit2Button, digit3Button, digit4Button, digit5Button, digit6Button, digit7Button, digit8Button, digit9Button;
    PaperButton plusButton, minusButton, multiplyButton, divideButton, equalButton,resetButton;
    Button  deleteButton;
    Integer clickCount=0;
    PopupWindow popupWindow;
    /**
     * Identifies the password-setup activity's result in onActivityResult.
     */
    int requestCode=143;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    /**
     * Set only once fingerprint authentication has started in onCreate; onPause and onResume check
     * it before touching the listener.
     */
    FingerprintAuthHelper fingerprintHelper;
    /**
     * Stored passcode; reversedPassword holds its characters in reverse order, e.g. "1234" gives
     * "4321".
     */
    String password;
    String reversedPassword;
    SharedPreferences prefs;
    Editor editor;
    Vibrator vibrator;

    /**
     * Opens this app's store listing through the market scheme; if no activity can handle that
     * scheme, the catch starts a plain view intent on the store's web page instead.
     */
    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // These flags keep the store screen out of the activity history and open it as its own
        // document in a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getPackageName())));
        }
    }

    /**
     * Shares text built from the share_message string followed by the package name, letting the
     * user pick the target app from a chooser.
     */
    private void shareApp() {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");

        share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_message)+ getPackageName());

        startActivity(Intent.createChooser(share, "share via"));
    }


    /**
     * Both navigation helpers finish this activity after starting the target, so the calculator
     * leaves the back stack and is only seen again through a new onCreate.
     */
    private void openApplockList(){
        Intent listing = new Intent(this, ListApplicationActivity.class);
        startActivity(listing);
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
        finish();
    }

    private void openMainActivity(){

        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
        finish();
    }

    /**
     * Creates an AES key in the Android keystore under the alias "sample_key" for CBC mode with
     * PKCS7 padding, usable only after user authentication, so a cipher built on it can be
     * authorised by the fingerprint prompt. Each call generates the key again under the same
     * alias. Failures to obtain the generator or to generate the key are rethrown unchecked.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void initKeyStore() {
        // Android M Keystore and Keygenerator
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e1) {

            e1.printStackTrace();
        }
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            // The keystore must be loaded before use; the Android keystore takes no input stream,
            // hence null.
            keyStore.load(null);
            keyGenerator.init(new
                    // Specify the operation(s) this key can be used for
                    KeyGenParameterSpec.Builder("sample_key",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate to authorize use of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }


    /**
     * Builds an AES/CBC/PKCS7 cipher matching the key spec from initKeyStore and initialises it
     * for encryption with that key, so initKeyStore must run first. Any failure to read the key or
     * init the cipher shows a toast and returns false, which onCreate takes as the signal to skip
     * fingerprint authentication; an unavailable transformation is rethrown instead.
     */
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/" +
                            KeyProperties.BLOCK_MODE_CBC + "/" +
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("sample_key",
                    null);
            // Because the key requires user authentication, the cipher can only be used for
            // encryption once the fingerprint prompt has authorised the CryptoObject built from
            // it.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),"Faile to init cifer",Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    /**
     * Handles the return from StartSetPasswordActivity, started in onCreate on first run with
     * requestCode. On success it clears the first-run flag so setup is not requested again, takes
     * the new password from the "pass" extra and derives its reverse. Any other result code for
     * that request shows a toast and finishes the activity.
     */
    protected void onActivityResult(int reqcode, int rescode, Intent data) {

        if (reqcode == requestCode && rescode == Activity.RESULT_OK) {
            Editor edit = prefs.edit();
            edit.putBoolean("isFirstTime", false);
            edit.commit();
            password = data.getStringExtra("pass");
            reversedPassword = new StringBuffer(password).reverse().toString();
            Toast.makeText(this, "Enter or Calculate password to open Locker", Toast.LENGTH_LONG).show();

            // Re-applies the theme and refreshes every calculator button so they pick up the
            // colours set by ColorHelper without recreating the activity.
            ColorHelper.applyTheme(this);
            digit0Button.updateColor();
            digit1Button.updateColor();
            digit2Button.updateColor();
            digit3Button.updateColor();
            digit4Button.updateColor();
            digit5Button.updateColor();
            digit6Button.updateColor();
            digit7Button.updateColor();
            digit8Button.updateColor();
            digit9Button.updateColor();
            equalButton.updateColor();
            divideButton.updateColor();
            minusButton.updateColor();
            multiplyButton.updateColor();
            plusButton.updateColor();
            resetButton.updateColor();
        }else if (reqcode == requestCode && rescode != Activity.RESULT_OK) {
            Toast.makeText(this, "You have to set password to start Application", Toast.LENGTH_LONG).show();
            finish();
        }


    }
    /**
     * Pressing 0 with no input writes a literal "0" rather than the button tag; otherwise the tag
     * is appended like any other digit. As with all digit keys, a preceding '=' first resets the
     * calculator so a new number starts a fresh calculation instead of extending the shown result.
     */
    public void onClickListener0(View view) {
        if (operator == '=') onClickListenerReset(resetButton);
        if (inputText.isEmpty()) {
            inputText = "0";
            display.setText("0");
        } else {
            digit0Value = (String) digit0Button.getTag();
            inputText = new StringBuilder().append(inputText).append(digit0Value).toString();
            display.setText(inputText);
        }
    }

    public void onClickListener1(View view) {
        if (operator == '=') onClickListenerReset(resetButton);
        // The button's tag holds its digit; e.g. inputText "12" plus tag "3" becomes "123" on the
        // display.
        digit1Value = (String) digit1Button.getTag();
        inputText = new StringBuilder().append(inputText).append(digit1Value).toString();
        display.setText(inputText);
    }

    public void onClickListener2(View view) {
        if (operator == '=') onClickListenerReset(resetButton);
        if (operator == '=') onClickListenerEqual(equalButton);
        digit2Value = (String) digit2Button.getTag();
        inputText = new StringBuilder().append(inputText).append(digit2Value).toString();
        display.setText(inputText);
    }

    public void onClickListener3(View view) {
        if (operator == '=') onClickListenerReset(resetButton);
        digit3Value = (String) digit3Button.getTag();
        inputText = new StringBuilder().append(inputText).append(digit3Value).toString();
        display.setText(inputText);
    }

    public void onClickListener4(View view) {
        if (operator == '=') onClickListenerReset(resetButton);
        digit4Value = (String) digit4Button.getTag();
        inputText = new StringBuilder().append(inputText).append(digit4Value).toString();
        display.setText(inputText);
    }

    public void onClickListener5(View view) {
        if (operator == '=') onClickListenerReset(resetButton);
        digit5Value = (String) digit5Button.getTag();
        inputText = new StringBuilder().append(inputText).append(digit5Value).toString();
        display.setText(inputText);
    }

    public void onClickListener6(View view) {
        if (operator == '=') onClickListenerReset(resetButton);
        digit6Value = (String) digit6Button.getTag();
        inputText = new StringBuilder().append(inputText).append(digit6Value).toString();
        display.setText(inputText);
    }

    public void onClickListener7(View view) {
        if (operator == '=') onClickListenerReset(resetButton);
        digit7Value = (String) digit7Button.getTag();
        inputText = new StringBuilder().append(inputText).append(digit7Value).toString();
        display.setText(inputText);
    }

    public void onClickListener8(View view) {
        if (operator == '=') onClickListenerReset(resetButton);
        digit8Value = (String) digit8Button.getTag();
        inputText = new StringBuilder().append(inputText).append(digit8Value).toString();
        display.setText(inputText);
    }

    public void onClickListener9(View view) {
        if (operator == '=') onClickListenerReset(resetButton);
        digit9Value = (String) digit9Button.getTag();
        inputText = new StringBuilder().append(inputText).append(digit9Value).toString();
        display.setText(inputText);
    }

    /**
     * Resolves a pending +, - or * through the equals path so its result is on the display, then
     * parses the display as the operand. With new input and result still 1, the first division
     * takes the operand as the dividend: typing 8 then ÷ gives 8 / 1 = 8 and operationCount 1;
     * typing 2 then = calls this with a null view and gives 8 / 2 = 4. With no new input the
     * display value is kept unchanged.
     */
    public void onClickListenerDivide(View view) {
        if (operator == '+') {
            onClickListenerEqual(plusButton);

        } else if (operator == '-') {
            onClickListenerEqual(minusButton);

        } else if (operator == '*') {
            onClickListenerEqual(multiplyButton);

        }

        operator = '/';
        inputValue = display.getText().toString();
        try {
            // tempText is written before parsing so the operator is shown even if parsing fails;
            // it is rewritten after the arithmetic.
            tempText.setText(new StringBuilder().append(display.getText().toString()).append(" ").append(operator).toString());
            // A display that is not a number shows a toast and uses operand 0.
            operand = Float.parseFloat(inputValue);
        } catch (Exception e) {
            Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
            operand = 0;
        }
        // Both branches store the quotient into accumulator and lastResult too, so a following +
        // or × continues from it.
        if ((!inputText.isEmpty()) && (result == 1f)) {
            if (operationCount == 0) {
                result = operand / result;
                operationCount++;
            } else {
                result = result / operand;
            }
            accumulator = result;
            lastResult = result;
            // "#.####" shows at most four decimals with no trailing zeros, e.g. 2.5 shows as "2.5"
            // and 1/3 as "0.3333".
            DecimalFormat df = new DecimalFormat("#.####");
            display.setText(df.format(result));
            inputText = "";
        } else if ((!inputText.isEmpty()) && (result != 1f)) {
            try {
                result = result / operand;

            } catch (Exception e) {
                Toast.makeText(this, "cant divide by zero", Toast.LENGTH_LONG).show();


            }
            accumulator = result;
            lastResult = result;
            DecimalFormat df = new DecimalFormat("#.####");
            display.setText(df.format(result));
            inputText = "";
        } else {
            display.setText(inputValue);
            inputText = "";
        }
        tempText.setText(new StringBuilder().append(display.getText().toString()).append(" ").append(operator).toString());
        // Only a real button press clears the display to "0" for the next number; calls from the
        // equals path pass null and keep the result visible.
        if (view != null)
            display.setText("0");
    }

    /**
     * Evaluates by calling the pending operator's handler with a null view, which leaves the
     * result on the display, then compares the display to the passwords, so a password can be
     * typed or produced by a calculation: with password "12", pressing 5 + 7 = opens the vault.
     * Setting '=' makes the next digit reset. Reached with null from the equals long press, and
     * with a button from operator handlers resolving a pending operation.
     */
    public void onClickListenerEqual(View view) {
        if (operator == '+') onClickListenerPlus(null);
        else if (operator == '-') onClickListenerMinus(null);
        else if (operator == '*') onClickListenerMultiply(null);
        else if (operator == '/') onClickListenerDivide(null);

        // The password opens the vault, the reversed password opens the app lock list
        if (display.getText().toString().equals(password))
            openMainActivity();
        else if (display.getText().toString().equals(reversedPassword))
            openApplockList();

        // A fixed code on the display opens ResetActivity and closes the calculator.
        if (display.getText().toString().equals("11223344")) {
            startActivity(new Intent(getApplicationContext(), ResetActivity.class));
            finish();
        }

        operator='=';
        tempText.setText("");
    }

    /**
     * With nothing typed and nothing accumulated, minus starts a negative number by putting "-" in
     * inputText, so digits typed next append to it. Otherwise the typed number is subtracted from
     * accumulator, or becomes accumulator when that is still zero: typing 9 then − gives 9, and
     * typing 4 then = gives 9 - 4 = 5. Unlike plus, this parses inputText rather than the display.
     */
    public void onClickListenerMinus(View view) {
        if (operator == '+') {
            onClickListenerEqual(plusButton);
        } else if (operator == '*') {
            onClickListenerEqual(multiplyButton);
        } else if (operator == '/') {
            onClickListenerEqual(divideButton);
        }

        operator = '-';
        inputValue = display.getText().toString();
        try {
            operand = Float.parseFloat(inputValue);
        } catch (Exception e) {
            Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
            operand = 0;
        }
        if (inputText.isEmpty() && accumulator==0f) {
            inputText = new StringBuilder().append(inputText).append('-').toString();
        } else if (!inputText.isEmpty()) {
            if (accumulator == 0f) {
                try {
                    accumulator = Float.parseFloat(inputText) - accumulator;
                } catch (Exception e) {
                    Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
                    accumulator = 0f;
                }
                DecimalFormat df = new DecimalFormat("#.####");
                display.setText(df.format(accumulator));
                // lastResult and result follow the new total so a later × or ÷ continues from it.
                lastResult = accumulator;
                result = accumulator;
                inputText = "";
            } else {
                try {
                    accumulator = accumulator - Float.parseFloat(inputText);
                } catch (Exception e) {
                    Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
                    accumulator = 0f;
                }
                DecimalFormat df = new DecimalFormat("#.####");
                display.setText(df.format(accumulator));
                lastResult = accumulator;
                result = accumulator;
                inputText = "";
            }
        }
        tempText.setText(new StringBuilder().append(display.getText().toString()).append(" ").append(operator).toString());
        if (view != null)
            display.setText("0");
    }

    /**
     * Multiplies lastResult by the displayed number when new input exists; typing 4 then × gives 1
     * * 4 = 4, and typing 3 then = gives 12. After a resolved + or −, lastResult already holds
     * their total, so 5 + 3 × 2 = gives (5 + 3) * 2 = 16.
     */
    public void onClickListenerMultiply(View view) {
        if (operator == '/') {
            onClickListenerEqual(divideButton);

        } else if (operator == '+') {
            onClickListenerEqual(plusButton);

        } else if (operator == '-') {
            onClickListenerEqual(minusButton);

        }
        operator = '*';
        inputValue = display.getText().toString();
        try {
            operand = Float.parseFloat(inputValue);
        } catch (Exception e) {
            Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
            operand = 0;
        }


        // Without new input, lastResult is left unchanged and the display keeps the value it had.
        if (!inputText.isEmpty()) {
            lastResult = lastResult * operand;
            accumulator = lastResult;
            result = lastResult;
            DecimalFormat df = new DecimalFormat("#.####");
            display.setText(df.format(lastResult));
            inputText = "";
        } else {
            display.setText(inputValue);
            inputText = "";
        }
        tempText.setText(new StringBuilder().append(display.getText().toString()).append(" ").append(operator).toString());
        if (view != null)
            display.setText("0");
    }

    /**
     * Adds the displayed number to accumulator when new input exists, otherwise just re-shows
     * accumulator; both paths copy the total into lastResult and result. Typing 5 then + gives 0 +
     * 5 = 5, shows "5 +" above, and resets the display to "0" for the next number.
     */
    public void onClickListenerPlus(View view) {
        if (operator == '-') {
            onClickListenerEqual(minusButton);
        } else if (operator == '*') {
            onClickListenerEqual(multiplyButton);
        } else if (operator == '/') {
            onClickListenerEqual(divideButton);
        }
        operator = '+';
        if (!inputText.isEmpty()) {
            try {
                accumulator = accumulator + Float.parseFloat(display.getText().toString());
            } catch (Exception e) {
                Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
                accumulator = 0f;
            }

            DecimalFormat df = new DecimalFormat("#.####");
            display.setText(df.format(accumulator));
            lastResult = accumulator;
            result = accumulator;
            inputText = "";
        } else {
            DecimalFormat df = new DecimalFormat("#.####");
            display.setText(df.format(accumulator));
            lastResult = accumulator;
            result = accumulator;
            inputText = "";
        }
        tempText.setText(new StringBuilder().append(display.getText().toString()).append(" ").append(operator).toString());
        if (view != null)
            display.setText("0");
    }
    /**
     * Appends a decimal point to inputText only if it has none, e.g. "3" becomes "3." while "3.1"
     * stays as is; the display is rewritten either way.
     */
    public void onClickListenerPoint(View view) {
        boolean found = false;
        char test;

        if (inputText != null) {
            for (int i = 0; i < inputText.length(); i++) {
                test = inputText.charAt(i);
                if (test == '.') {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            if (inputText == null) {
                inputText = new StringBuilder().append(inputText).append("0.").toString();
            } else {
                inputText = new StringBuilder().append(inputText).append(".").toString();
            }
        }
        display.setText(inputText);
    }

    /**
     * Returns every piece of calculator state to its start: accumulator 0, lastResult and result
     * 1, the neutral values the operator handlers test for, then shows "0".
     */
    public void onClickListenerReset(View view) {
        inputText = "";
        clickCount = 0;
        tempText.setText("");

        accumulator = 0f;
        lastResult = 1f;
        result = 1f;
        operator = ' ';
        operationCount = 0;
        DecimalFormat df = new DecimalFormat("#.####");
        display.setText(df.format(accumulator));
    }

    /**
     * Removes the last typed character; with nothing typed it acts as a full reset, so deleting
     * after a result clears the whole calculation.
     */
    public void onClickListener_del(View view) {
        if (!inputText.isEmpty()) {
            StringBuilder sb = new StringBuilder(80);
            sb.append(inputText);
            sb.deleteCharAt(sb.length() - 1);
            inputText = sb.toString();
            display.setText(inputText);
        } else {
            onClickListenerReset(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();

        setContentView(R.layout.activity_calc);
        // The typeface is stored in AppUtils.typeface before the display applies it below.
        AppUtils.typeface = Typeface.createFromAsset(getAssets(), "tf.ttf");

        tempText = ((TextView)this.findViewById(R.id.tvTempText));

        // Sets the shared AppConstants paths: the locker directory inside the app's private files
        // directory, the current path starting there, and an external folder named after the app.
        AppConstants.lockerPath = getFilesDir() + "/locker1762";
        AppConstants.currentPath = AppConstants.lockerPath;
        AppConstants.externalPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);

        // Apply night mode if selected
        AppUtils.applyNightMode(getApplicationContext(), prefs.getBoolean("isNightMode",false));

        final RelativeLayout answerLayout = (RelativeLayout)findViewById(R.id.rlAnswer);
        // The calculator area takes the colour saved under "CalcColor" by the theme dialog,
        // falling back to the toolbar colour; tapping rlColor opens the menu holding that dialog.
        answerLayout.setBackgroundColor(prefs.getInt("CalcColor", getResources().getColor(R.color.toolbar_color)));
        (findViewById(R.id.rlColor)).setOnClickListener(new BackgroundColorClickListener(answerLayout));

        password = prefs.getString("mpass", "0000");
        reversedPassword = new StringBuffer(password).reverse().toString();

        // When the "password" preference does not have four characters, a wallpaper scaled to the
        // screen size is saved as lock_bg.jpg; the existence check keeps it from being rewritten
        // on every start.
        if (prefs.getString("password", "000").length() != 4) {
            File fWall = new File(getFilesDir() + "/lock_bg.jpg");
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            if (!fWall.exists()) {
                saveBackground(this, AppUtils.loadWallpaper(this, "bg/wallpaper1.png", displaymetrics.widthPixels, displaymetrics.heightPixels));
            }
        }

        // Used by the fingerprint callbacks to vibrate on a failed match.
        vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

        this.needEqual = prefs.getBoolean("needEqual", false);


        display = (EditText) findViewById(R.id.ans_edittext);
        display.setTypeface(AppUtils.typeface);
        digit0Button = (PaperButton) findViewById(R.id.char0);
        digit1Button = (PaperButton) findViewById(R.id.char1);
        digit2Button = (PaperButton) findViewById(R.id.char2);
        digit3Button = (PaperButton) findViewById(R.id.char3);
        digit4Button = (PaperButton) findViewById(R.id.char4);
        digit5Button = (PaperButton) findViewById(R.id.char5);
        digit6Button = (PaperButton) findViewById(R.id.char6);
        digit7Button = (PaperButton) findViewById(R.id.char7);
        digit8Button = (PaperButton) findViewById(R.id.char8);
        digit9Button = (PaperButton) findViewById(R.id.char9);
        plusButton = (PaperButton) findViewById(R.id.plus_btn);
        minusButton = (PaperButton) findViewById(R.id.minus_btn);
        multiplyButton = (PaperButton) findViewById(R.id.multiply_btn);
        divideButton = (PaperButton) findViewById(R.id.divide_btn);
        deleteButton = (Button) findViewById(R.id.del_btn);
        resetButton = (PaperButton) findViewById(R.id.reset_btn);
        equalButton = (PaperButton) findViewById(R.id.equal_btn);
        // A long press on equals evaluates through onClickListenerEqual with a null view.
        equalButton.setOnLongTouchListener(new EqualLongTouchListener());
        // Set initial display to zero
        DecimalFormat df = new DecimalFormat("#.####");
        display.setText(df.format(accumulator));
        // The watcher is attached after the initial "0" is set, so that text is never checked
        // against the passwords.
        display.addTextChangedListener(new PasswordTextWatcher());

        // On first run the password setup screen is started for a result handled in
        // onActivityResult.
        if (prefs.getBoolean("isFirstTime", true)) {
            Intent i = new Intent(getApplicationContext(), StartSetPasswordActivity.class);
            startActivityForResult(i, requestCode);
        }

        // If 'Use Fingerprint Authentication' is selected, start the FingerPrint authentication process
        if (prefs.getBoolean("isFinger",false)) {

            // Initialize Keyguard Manager and Fingerprint Manager
            keyguardManager =(KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            // Fingerprint unlock starts only if the hardware exists, the lock screen is secure
            // with at least one enrolled fingerprint, and the permission is granted; each failed
            // check shows a toast and leaves the calculator usable by passcode.
            fingerprintManager =(FingerprintManager)getSystemService(FINGERPRINT_SERVICE);

            // Check Hardware detected or not
            if(!fingerprintManager.isHardwareDetected() ){
                Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_LONG).show();
            } else if (!keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints()) {
                Toast.makeText(this, "Register at least one fingerprint in Settings", Toast.LENGTH_LONG).show();
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Fingerprint authentication permission not enabled", Toast.LENGTH_LONG).show();
            } else {
                // The key must exist before initCipher loads it; only if the cipher initialises is
                // authentication started, with FingerprintCallbackOnCreate opening the vault on
                // success.
                initKeyStore();
                // Set up the crypto object for later. The object will be authenticated by use
                // of the fingerprint.
                if (initCipher()) {
                    cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    fingerprintHelper = new FingerprintAuthHelper(this);
                    fingerprintHelper.authenticate(fingerprintManager, cryptoObject, new FingerprintCallbackOnCreate());

                    // Show hint on first time fingerprint is used
                    if (prefs.getBoolean("isFirstFinger",true)) {
                        // Clearing "isFirstFinger" makes the hint toast appear only once.
                        editor.putBoolean("isFirstFinger", false);
                        editor.commit();
                        Toast.makeText(getApplicationContext(), "Hint: you can also use fingerprint", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    /**
     * Stops fingerprint listening while the activity is not in front, but only when authentication
     * was started and the helper holds a cancellation signal.
     */
    @Override
    protected void onPause() {
        if (fingerprintHelper != null && fingerprintHelper.cancellationSignal != null) {
            fingerprintHelper.stopListening();
        }

        super.onPause();
    }

    /**
     * Under the same condition, restarts listening and authentication with a fresh
     * FingerprintCallbackOnResume.
     */
    @Override
    protected void onResume() {
        if (fingerprintHelper != null && fingerprintHelper.cancellationSignal != null) {
            fingerprintHelper.startListening();
            fingerprintHelper.authenticate(fingerprintManager, cryptoObject, new FingerprintCallbackOnResume());
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Hands the bitmap to SaveWallpaperTask so the file write runs off the main thread.
     */
    void saveBackground(Context c, Bitmap b){
        new SaveWallpaperTask(b).execute();
    }

    /**
     * Compresses the bitmap as a JPEG at quality 100 into lock_bg.jpg in the app's files directory
     * on the AsyncTask background thread; an IOException is printed and the task still returns
     * normally.
     */
    class SaveWallpaperTask extends AsyncTask<Void, Void,Void> {
        private final Bitmap bitmap;

        SaveWallpaperTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        protected Void compressBitmap(Void... p1) {
            try {

                FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return compressBitmap(params);
        }
    }

    /**
     * Shows a drop-down popup 20 pixels below the tapped view with four entries: calculator theme
     * colour, privacy policy, rate and share, each dismissing the popup after acting. Being
     * focusable and outside-touchable, the popup closes when the user taps elsewhere. The
     * background layout is passed through to the colour dialog so the chosen colour can be
     * animated onto it.
     */
    public void showMenu(Context c, View view,final RelativeLayout background) {
        popupWindow = new PopupWindow(this);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View customView = layoutInflater.inflate(R.layout.pop_window, null);
        popupWindow.setContentView(customView);
        LinearLayout themeItem = (LinearLayout)customView.findViewById(R.id.llbg);
        LinearLayout privacyPolicyItem = (LinearLayout)customView.findViewById(R.id.llprivacypolicy);
        LinearLayout rateItem = (LinearLayout)customView.findViewById(R.id.llrateus);
        LinearLayout shareItem = (LinearLayout)customView.findViewById(R.id.lltellyrfrd);
        themeItem.setOnClickListener(new OnClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                Dialog d = new Dialog(CalculatorActivity.this,R.style.Theme_Dialog_noActionBar);
                View view = getLayoutInflater().inflate(R.layout.grid_dialog_color, null);
                TextView tv = (TextView)view.findViewById(R.id.textView1);
                tv.setText("Calculator Theme");
                GridView gv = (GridView)view.findViewById(R.id.gvColorList);
                // Twenty fixed colours offered in the grid; the tapped position indexes this same
                // array in ColorItemClickListener.
                final int colors[] = new int[]{0xfff44336,0xff303f9f,0xff4caf50,0xffff9800,0xffff4081,0xff2196f3,0xff8bc34a,0xffff5722,
                        0xff03a9f4,0xffcddc39,0xff795548,0xff9c27b0,0xff00bcd4,0xffffeb3b,0xff9e9e9e,0xff212121,0xff009688,0xffffc107,
                        0xff607d8b,0xffffecb3};
                gv.setAdapter(new text.ColorGridAdapter(CalculatorActivity.this, colors));
                gv.setOnItemClickListener(new ColorItemClickListener(d, colors, background));
                d.setContentView(view);
                d.show();
                popupWindow.dismiss();
            }
        });
        privacyPolicyItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick (View v){
                startActivity(new Intent(getApplicationContext(), PrivacyPolicyActivity.class));
                popupWindow.dismiss();
            }

        });
        rateItem.setOnClickListener(new OnClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                rateApp();
                popupWindow.dismiss();
            }
        });

        shareItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                shareApp();
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(view, 0, 20);
    }


    /**
     * Success opens the vault just as a typed password does; a failed match only vibrates for 100
     * ms.
     */
    class FingerprintCallbackOnCreate implements FingerprintAuthHelper.FingerprintAuthCallback {

        @Override
        public void onAuthSuccess() {
            openMainActivity();
        }

        @Override
        public void onAuthFailure() {
            vibrator.vibrate(100);
        }
    }

    /**
     * Same behaviour as FingerprintCallbackOnCreate, used for the authentication restarted in
     * onResume.
     */
    class FingerprintCallbackOnResume implements FingerprintAuthHelper.FingerprintAuthCallback {

        @Override
        public void onAuthSuccess() {
            openMainActivity();
        }

        @Override
        public void onAuthFailure() {
            vibrator.vibrate(100);
        }
    }

    /**
     * Checks every display change, including results written by the operator handlers, against the
     * password and its reverse ignoring case, and opens the vault or lock list at once unless
     * needEqual requires pressing equals.
     */
    class PasswordTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence chars, int start, int before, int count) {}

        @Override
        public void onTextChanged(CharSequence chars, int start, int before, int count) {
            if (chars.toString().equalsIgnoreCase(password)) {
                if (!needEqual) {
                    openMainActivity();
                }
            } else if (chars.toString().equalsIgnoreCase(reversedPassword)) {
                if (!needEqual) {
                    openApplockList();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable e) {}

    }

    /**
     * Saves the tapped colour under "CalcColor" and in AppUtils.themeColor, then animates the
     * target's background from the previously saved colour to the new one over two seconds, with
     * ArgbEvaluator blending each colour channel. The old colour is read before the new one is
     * written; in the other order the animation would start from the new colour.
     */
    class ColorItemClickListener implements OnItemClickListener {

        private final Dialog dialog;
        private final int[] colors;
        private final RelativeLayout target;

        ColorItemClickListener(Dialog d, int[] colors, RelativeLayout target) {
            dialog = d;
            this.colors = colors;
            this.target = target;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
            int startColor = prefs.getInt("CalcColor", getResources().getColor(R.color.toolbar_color));
            dialog.dismiss();
            editor.putInt("CalcColor", colors[pos]);
            editor.commit();
            AppUtils.themeColor = colors[pos];
            ObjectAnimator objectAnimator = ObjectAnimator
                    .ofObject(target, "backgroundColor", new ArgbEvaluator(),
                            startColor, colors[pos]);
            objectAnimator.setDuration(2000);
            objectAnimator.start();
        }
    }

    /**
     * Opens the popup menu anchored to the tapped view, passing on the layout whose background the
     * theme dialog recolours.
     */
    class BackgroundColorClickListener implements OnClickListener {

        private final RelativeLayout layout;

        BackgroundColorClickListener(RelativeLayout ll) {
            layout = ll;
        }

        @Override
        public void onClick(View view) {
            showMenu(getApplicationContext(), view, layout);
        }
    }

    /**
     * Callback for a long touch; EqualLongTouchListener implements it, and onCreate registers that
     * on the equals button.
     */
    public interface LongTouchListener {

        void onLongTouch();
    }

    class EqualLongTouchListener implements LongTouchListener {

        @Override
        public void onLongTouch() {
            onClickListenerEqual(null);
        }
    }


}
