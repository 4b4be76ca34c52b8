/*
 * Binds the settings screen's widgets to the default shared preferences. Check boxes and the radio
 * group save on every change, through the two onCheckedChanged overloads. The three text fields
 * are filled in onCreate and written back only in onPause, so typed text is kept when the screen
 * is left, not while typing.
 */
package milarex.calculator.vault;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

/**
 * The settings that the calculator, the vault and the lock screen read. Each check box carries its
 * pref key as its tag, and its default as its checked state.
 */
public class SettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

	SharedPreferences prefs;
	RadioGroup faceDownGroup;
	EditText tryCountText, packageText, urlText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		LinearLayout panel = (LinearLayout) findViewById(R.id.llSettings);
		// Only direct children of llSettings are scanned; a check box nested deeper gets neither
		// its saved value nor the listener.
		for (int i = 0; i < panel.getChildCount(); i++) {
			View child = panel.getChildAt(i);
			if (child instanceof CheckBox) {
				CheckBox box = (CheckBox) child;
				box.setChecked(prefs.getBoolean((String) box.getTag(), box.isChecked()));
				// The listener is attached after setChecked, so loading the saved value does not
				// write it straight back.
				box.setOnCheckedChangeListener(this);
			}
		}
		faceDownGroup = (RadioGroup) findViewById(R.id.rgFaceDown);
		// selectedPos is a child index, not a view id, so reordering the radio buttons in the
		// layout changes which option a saved value selects. As with the check boxes, the listener
		// comes after the initial check.
		faceDownGroup.check(faceDownGroup.getChildAt(prefs.getInt("selectedPos", 0)).getId());
		faceDownGroup.setOnCheckedChangeListener(this);
		tryCountText = (EditText) findViewById(R.id.etTryCount);
		tryCountText.setText("" + prefs.getInt("tryCount", 1));
		packageText = (EditText) findViewById(R.id.etPackage);
		packageText.setText(prefs.getString("Package_Name", ""));
		urlText = (EditText) findViewById(R.id.etUrl);
		urlText.setText(prefs.getString("URL_Name", ""));
	}

	@Override
	public void onCheckedChanged(CompoundButton box, boolean isChecked) {
		prefs.edit().putBoolean((String) box.getTag(), isChecked).commit();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Stores the checked button's position within the group, which is the same index onCreate
		// reads back.
		prefs.edit().putInt("selectedPos", group.indexOfChild(group.findViewById(checkedId))).commit();
	}

	@Override
	protected void onPause() {
		SharedPreferences.Editor editor = prefs.edit();
		try {
			// A blank, non-numeric or out-of-int-range entry throws, and the old tryCount stays. A
			// number below 1 is raised to 1, so 0 or -3 is stored as 1.
			editor.putInt("tryCount", Math.max(1, Integer.parseInt(tryCountText.getText().toString())));
		} catch (NumberFormatException e) {
		}
		// Saved trimmed, so spaces typed around the value are dropped before other screens read
		// it.
		editor.putString("Package_Name", packageText.getText().toString().trim());
		editor.putString("URL_Name", urlText.getText().toString().trim());
		// commit writes synchronously, so the new values are on disk before this screen finishes
		// pausing.
		editor.commit();
		super.onPause();
	}
}
