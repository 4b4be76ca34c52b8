/*
 * A SQLite helper over intruders.db, which has one table, intruders. logIntruder inserts a row of
 * photo path, time name and app label; getIntrusions reads every row back as a map for a
 * SimpleAdapter. Each method opens the database itself and closes the helper when done, so one
 * instance can serve several calls in turn.
 */
package milarex.calculator.vault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The intruder log: each intruder photo's path, its time name and the app it tried to open.
 */
public class IntruderLogger extends SQLiteOpenHelper {

	public IntruderLogger(Context context) {
		super(context, "intruders.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id grows with each insert, and getIntrusions sorts on it to put the newest first.
		db.execSQL("CREATE TABLE intruders (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, name TEXT, app TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void logIntruder(String path, String name, String appLabel) {
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("name", name);
		values.put("app", appLabel);
		getWritableDatabase().insert("intruders", null, values);
		// Closed after each insert, so no connection stays open between log entries.
		close();
	}

	/**
	 * Every entry, newest first, keyed by path, name and app.
	 */
	public ArrayList<HashMap<String, String>> getIntrusions() {
		ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
		// Sorted by _id descending, so the entry logged last comes first.
		Cursor cursor = getReadableDatabase().query("intruders", new String[] { "path", "name", "app" }, null, null, null, null, "_id DESC");
		while (cursor.moveToNext()) {
			HashMap<String, String> entry = new HashMap<String, String>();
			entry.put("path", cursor.getString(0));
			entry.put("name", cursor.getString(1));
			entry.put("app", cursor.getString(2));
			entries.add(entry);
		}
		cursor.close();
		close();
		return entries;
	}
}
