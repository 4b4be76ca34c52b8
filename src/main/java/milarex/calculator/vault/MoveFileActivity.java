/*
 * Lists the vault's folders as one flat list and moves the given items into the folder tapped.
 * onCreate reads the paths to move and seeds the list with the vault root. It then walks the tree
 * depth first through addFolders, which fills the two parallel lists the adapter shows.
 * onItemClick looks up the tapped row's folder in paths, renames each item into it, and returns
 * RESULT_OK.
 */
package milarex.calculator.vault;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import adapters.DirListAdapter;

/**
 * Lists the vault's folders; the items given ("filePaths", or one "filePath") are moved into the
 * folder tapped.
 */
public class MoveFileActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Kept index-aligned: row i shows names[i] and moves the items into paths[i], so both lists
	 * must always grow together.
	 */
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> paths = new ArrayList<String>();
	ArrayList<String> filePaths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filePaths = getIntent().getStringArrayListExtra("filePaths");
		// A null list means the caller sent a single "filePath"; it is wrapped so the rest of the
		// code always works on a list.
		if (filePaths == null) {
			filePaths = new ArrayList<String>();
			filePaths.add(getIntent().getStringExtra("filePath"));
		}
		File root = new File(getFilesDir(), "locker1762");
		names.add("Vault");
		paths.add(root.getAbsolutePath());
		addFolders(root);
		ListView list = new ListView(this);
		list.setAdapter(new DirListAdapter(names, paths, this));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	/**
	 * Every folder below dir, except the moved folders themselves, so a folder is never moved into
	 * itself.
	 */
	private void addFolders(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a missing or unreadable folder, for example before the vault
		// root exists; the list then holds only the root row.
		if (files == null)
			return;
		for (File file : files) {
			// Skipping a moved folder also skips everything under it, because the recursion stops
			// there. Paths are compared as absolute strings, so callers must pass absolute paths
			// for the match to hold.
			if (file.isDirectory() && !filePaths.contains(file.getAbsolutePath())) {
				names.add(file.getName());
				paths.add(file.getAbsolutePath());
				addFolders(file);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		for (String path : filePaths) {
			File file = new File(path);
			// Example: moving /v/a/pic.jpg to the row /v/b gives /v/b/pic.jpg. Tapping the item's
			// own folder gives the item's own path, which exists, so nothing moves.
			File dest = new File(paths.get(position), file.getName());
			if (!dest.exists())
				file.renameTo(dest);
		}
		setResult(RESULT_OK);
		finish();
	}
}
