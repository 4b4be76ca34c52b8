/*
 * Marks the intruder log as seen by setting isNew to false, then lists every IntruderLogger entry
 * through a SimpleAdapter.
 */
package milarex.calculator.vault;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

/**
 * The logged intrusions, newest first, with photo, time and app. Seeing them clears isNew.
 */
public class AppIntruderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Intruders");
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isNew", false).commit();
		ListView list = new ListView(this);
		// Each map's path goes to the photo view, name to the time text and app to the app text.
		// SimpleAdapter sets an ImageView from a string as a resource id or a URI.
		list.setAdapter(new SimpleAdapter(this, new IntruderLogger(this).getIntrusions(), R.layout.intruder_row,
				new String[] { "path", "name", "app" }, new int[] { R.id.ivPhoto, R.id.tvTime, R.id.tvApp }));
		setContentView(list);
	}
}
