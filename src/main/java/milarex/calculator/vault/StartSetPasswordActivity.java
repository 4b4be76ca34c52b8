/*
 * Collects a PIN and a recovery answer and stores them in the default shared preferences. onClick
 * validates in a fixed order, shows a toast for the first failure only, and on success saves and
 * hands off to onPinSaved. isAnswerAccepted and onPinSaved are the hooks a subclass overrides to
 * check the answer and to choose where to go next.
 */
package milarex.calculator.vault;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import dorvevo.applock.ToastUtils;

/**
 * First run: the 4-digit PIN, typed twice, and the recovery answer. The PIN opens the vault
 * (mpass) and the app lock (password), and goes back to the calculator as "pass".
 */
public class StartSetPasswordActivity extends Activity implements View.OnClickListener {

	EditText pinText, confirmText, answerText;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pinText = (EditText) findViewById(R.id.etPin);
		confirmText = (EditText) findViewById(R.id.etConfirm);
		answerText = (EditText) findViewById(R.id.etAnswer);
		findViewById(R.id.btnSave).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String pin = pinText.getText().toString();
		// Only the answer is trimmed; the PIN is taken as typed, so a stray space makes it fail
		// the digit check.
		String answer = answerText.getText().toString().trim();
		if (answer.length() == 0) {
			ToastUtils.showToast(this, "Enter the recovery answer");
		} else if (!isAnswerAccepted(answer)) {
			ToastUtils.showToast(this, "Wrong answer");
		} else if (!pin.matches("\\d{4}")) {
			ToastUtils.showToast(this, "The PIN must have 4 digits");
		} else if (!pin.equals(confirmText.getText().toString())) {
			ToastUtils.showToast(this, "The PINs do not match");
		} else {
			// One commit writes all three values. On a reset, the typed answer replaces the stored
			// one, so its letter case can change.
			prefs.edit().putString("mpass", pin).putString("password", pin).putString("answer", answer).commit();
			onPinSaved(pin);
		}
	}

	/**
	 * On first run, any non-blank answer is accepted, since there is nothing yet to compare it
	 * with.
	 */
	protected boolean isAnswerAccepted(String answer) {
		return true;
	}

	/**
	 * The caller that started this screen for a result reads the new PIN from the returned intent.
	 */
	protected void onPinSaved(String pin) {
		setResult(RESULT_OK, new Intent().putExtra("pass", pin));
		finish();
	}
}
