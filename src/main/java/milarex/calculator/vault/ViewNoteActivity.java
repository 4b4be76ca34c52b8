/*
 * Loads a text file as UTF-8 into an editor and writes the edited text back when Save is pressed.
 * The file field links the two steps. Save does not close the screen, so the note can be saved
 * several times.
 */
package milarex.calculator.vault;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import dorvevo.applock.ToastUtils;

/**
 * Shows a note ("filePath") for editing; Save writes it back and tells the vault to reload.
 */
public class ViewNoteActivity extends Activity {

	File file;
	EditText noteText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		// The "filePath" extra must be present, since constructing a File from a null string
		// throws NullPointerException.
		file = new File(getIntent().getStringExtra("filePath"));
		setTitle(file.getName());
		noteText = (EditText) findViewById(R.id.etNote);
		try {
			noteText.setText(FileUtils.readFileToString(file, "UTF-8"));
		} catch (IOException e) {
			ToastUtils.showToast(this, "Could not read " + file.getName());
		}
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Replaces the whole file with the editor's text in UTF-8, creating it if it
					// is missing.
					FileUtils.writeStringToFile(file, noteText.getText().toString(), "UTF-8");
					// Set only after a write succeeds, and left set if a later save fails, so the
					// caller reloads whenever at least one save went through.
					setResult(RESULT_OK);
					ToastUtils.showToast(ViewNoteActivity.this, "Saved");
				} catch (IOException e) {
					ToastUtils.showToast(ViewNoteActivity.this, "Could not save " + file.getName());
				}
			}
		});
	}
}
