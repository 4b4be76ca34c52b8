/*
 * Reuses the first-run PIN screen for a reset, changing only the title, the answer check and where
 * it goes after saving.
 */
package milarex.calculator.vault;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A forgotten PIN: the recovery answer given at first run, then a new PIN. Opened from the
 * calculator (11223344 =), it goes back to the calculator; opened from the lock screen's Forget
 * (isFromReset), it goes back to the lock screen.
 */
public class ResetActivity extends StartSetPasswordActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.tvTitle)).setText("Reset your PIN");
	}

	@Override
	protected boolean isAnswerAccepted(String answer) {
		// The comparison ignores case. If no answer was ever stored, the empty default never
		// matches, because the parent already rejects a blank answer.
		return answer.equalsIgnoreCase(prefs.getString("answer", ""));
	}

	@Override
	protected void onPinSaved(String pin) {
		// Without the extra, the screen was reached from the calculator, so it reopens the
		// calculator; with it, finishing alone is enough.
		if (!getIntent().getBooleanExtra("isFromReset", false))
			startActivity(new Intent(this, CalculatorActivity.class));
		finish();
	}
}
