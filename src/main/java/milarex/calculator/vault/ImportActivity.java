/*
 * A file browser over external storage that moves chosen files into AppConstants.currentPath.
 * openFolder fills items and refreshes the GalleryAdapter. Tapping a file toggles its checked and
 * highlighted flags, tapping a folder opens it, and back climbs up until root. The hide button
 * moves every selected file and finishes with RESULT_OK; the new-folder dialog creates a folder in
 * the same target and also finishes. GalleryAdapter.layoutRes is static and shared, so it is
 * swapped for the list layout on create and put back on destroy.
 */
package milarex.calculator.vault;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import app.gallery.GalleryAdapter;
import dorvevo.applock.ToastUtils;
import milarex.core.data.AppConstants;

/**
 * Browses the device's storage; the files tapped are hidden in the open vault folder. Also makes a
 * new folder there.
 */
public class ImportActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	ArrayList<FileItem> items = new ArrayList<FileItem>();
	GalleryAdapter adapter;
	File root, current;
	/**
	 * The GalleryAdapter layout in use before this screen, restored in onDestroy.
	 */
	int previousLayout;
	TextView pathText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import);
		pathText = (TextView) findViewById(R.id.tvPath);
		previousLayout = GalleryAdapter.layoutRes;
		// Set before the adapter is made, so its rows use the list layout.
		GalleryAdapter.layoutRes = R.layout.raw_item_list;
		adapter = new GalleryAdapter(this, items, true);
		ListView list = (ListView) findViewById(R.id.lvFiles);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		findViewById(R.id.btnHide).setOnClickListener(this);
		findViewById(R.id.btnNewFolder).setOnClickListener(this);
		root = Environment.getExternalStorageDirectory();
		openFolder(root);
	}

	void openFolder(File dir) {
		current = dir;
		items.clear();
		// listFiles gives null for an unreadable folder, which then shows empty.
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName();
				// Names starting with a dot are skipped.
				if (name.startsWith("."))
					continue;
				// Type by name: folders first, then .txt, then the listed video endings; every
				// other file counts as an image, such as notes.pdf. Matching is case-sensitive, so
				// clip.MP4 is treated as an image.
				int type = file.isDirectory() ? AppConstants.TYPE_FOLDER
						: name.endsWith(".txt") ? AppConstants.TYPE_TEXT
						: name.matches(".*\\.(mp4|3gp|avi|wmv|mkv)") ? AppConstants.TYPE_VIDEO : AppConstants.TYPE_IMAGE;
				items.add(new FileItem(file.getAbsolutePath(), file.isFile(), name, false, type));
			}
		}
		pathText.setText(dir.getAbsolutePath());
		GalleryAdapter.tagged = false;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileItem item = items.get(position);
		if (item.isFile) {
			item.setChecked(!item.isChecked());
			// highlighted always follows checked, so a row's look matches its selection.
			item.highlighted = item.isChecked();
			adapter.notifyDataSetChanged();
		} else {
			openFolder(new File(item.path));
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves only at root; anywhere deeper, it opens the parent folder instead.
		if (current.equals(root))
			super.onBackPressed();
		else
			openFolder(current.getParentFile());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnNewFolder) {
			showNewFolderDialog();
			return;
		}
		ArrayList<FileItem> selected = adapter.getSelectedItems();
		if (selected.isEmpty()) {
			ToastUtils.showToast(this, "Select files to hide");
			return;
		}
		for (FileItem item : selected) {
			try {
				// Each file keeps its own name. If a file of that name is already in the target,
				// moveFile throws. Any failure shows a toast for that file and the loop goes on
				// with the rest; RESULT_OK is still set.
				FileUtils.moveFile(new File(item.path), new File(AppConstants.currentPath, item.name));
			} catch (IOException e) {
				ToastUtils.showToast(this, "Could not hide " + item.name);
			}
		}
		setResult(RESULT_OK);
		finish();
	}

	void showNewFolderDialog() {
		final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
		View view = getLayoutInflater().inflate(R.layout.custom_dialog, null);
		view.findViewById(R.id.rlRename).setVisibility(View.GONE);
		view.findViewById(R.id.rlCreate).setVisibility(View.VISIBLE);
		final EditText editText = (EditText) view.findViewById(R.id.editText1);
		view.findViewById(R.id.rlCreate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editText.getText().toString().trim();
				// The folder goes into the open vault folder, not the folder being browsed.
				File folder = new File(AppConstants.currentPath, name);
				// Blank or spaces-only names are refused, and so is any name already in use by a
				// file or folder.
				if (name.length() == 0) {
					ToastUtils.showToast(ImportActivity.this, "Enter Some name first.");
				} else if (folder.exists()) {
					ToastUtils.showToast(ImportActivity.this, "Name already exists. try another name");
				} else {
					// mkdirs also creates any missing parents.
					folder.mkdirs();
					dialog.dismiss();
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		view.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		// Put back so other GalleryAdapter users get their own layout again.
		GalleryAdapter.layoutRes = previousLayout;
		GalleryAdapter.tagged = false;
		super.onDestroy();
	}
}
