/*
 * Shows the privacy policy string resource in a padded, scrolling text view built in code, with no
 * layout file.
 */
package milarex.calculator.vault;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class PrivacyPolicyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// The padding is in raw pixels, not dp, so it looks thinner on denser screens.
		text.setPadding(48, 48, 48, 48);
		text.setText(R.string.privacy_policy);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
