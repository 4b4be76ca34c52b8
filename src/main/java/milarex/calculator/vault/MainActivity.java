/*
 * Lists the files and folders of a directory inside the app's private files area in a grid or a
 * list, and lets the user open, sort, select, delete, move and copy selected items out to external
 * storage. The shared static items list and the globals AppConstants.currentPath and
 * AppConstants.exportPath link the pieces: loadFiles fills items on a worker thread and builds a
 * fresh GalleryAdapter over it, the sort listener reorders it in place, and the delete, restore
 * and export tasks remove entries from it before refreshing the adapter on the UI thread. Clicks
 * on folders and back presses change currentPath and call loadFiles again. After onStop a timer
 * checks one second later whether a call is active, another app is in front or the screen is off,
 * and finishes the activity. An optional accelerometer listener reacts when the phone is laid face
 * down.
 */
package milarex.calculator.vault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import adapters.DirListAdapter;
import app.gallery.GalleryAdapter;
import milarex.core.data.AppConstants;
import milarex.custom.progressbar.NumberProgressBar;

import dorvevo.applock.AppUtils;
import dorvevo.applock.ListApplicationActivity;
import dorvevo.applock.ToastUtils;

/**
 * Serves as the click, item-click and long-click listener for its own views. onClick dispatches on
 * the view id, and item clicks index into the static items list.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{

	ImageButton addButton;
	RelativeLayout headerLayout,addButtonHeader,editHeader,adContainer;
	/**
	 * Set on the first face-down reading and stays true for the life of this instance, so the
	 * face-down action runs at most once.
	 */
	boolean faceDownTriggered;
	TextView emptyText;
	/**
	 * True when entering a folder, so showItems plays the change animation. False when going back
	 * up.
	 */
	boolean animateChange;
	/**
	 * Copy of the loaded items, rebuilt by loadItems and cleared before each reload.
	 */
	ArrayList<FileItem> allItems = new ArrayList<FileItem>();
	/**
	 * Set in onCreate to the newest instance and used as a Context for intents, animations and
	 * dialogs.
	 */
	public static MainActivity instance;
	SharedPreferences.Editor prefsEditor;
	GridView gridView;
	ListView listView;
	FrameLayout gridStyleButton,listStyleButton;
	boolean selectMode;
	View nightModeView;
	PowerManager powerManager;
	TelephonyManager telephony;
	boolean newFirst,foldersFirst;
	/**
	 * Index of the last file opened from the list, recorded in onItemClick.
	 */
	static int selectedPosition;
	/**
	 * Set true when going up a folder and false when entering one.
	 */
	boolean exitingFolder;
	boolean isGrid;
	ImageButton applockButton;
	SharedPreferences prefs;
	/**
	 * The list the adapter shows. loadItems replaces the reference, SortChangeListener reorders it
	 * in place, and the delete, restore and export tasks remove entries from it.
	 */
	public static ArrayList<FileItem> items = new ArrayList<FileItem>();
	GalleryAdapter adapter;
	/**
	 * Read from the "appUse" preference in onCreate and stored plus one in onDestroy. A value of
	 * 10 is one of the conditions that shows the hint.
	 */
	int appUseCount;
	/**
	 * Copied from the "selectedPos" preference. FaceDownSensorListener treats 0 as go to the home
	 * screen, 1 as launch the saved package and 2 as open the saved URL.
	 */
	public int faceDownAction;
	String targetUrl;
	/**
	 * Name of the root folder under getFilesDir(). Matching the current folder's name against it
	 * decides the applock button, back handling and whether the intruder folder is added.
	 */
	private String vaultFolderName = "locker1762";
	SensorManager sensorManager;
	Sensor sensor;
	AdView adView;
	private InterstitialAd interstitialAd;
	/**
	 * Registered in onCreate only when the "faceDown" preference is on. It is registered again in
	 * onResume and unregistered in onStop.
	 */
	private SensorEventListener faceDownListener = new FaceDownSensorListener();
	PopupWindow sortPopup;
	/**
	 * True for two seconds after the first back press at the root folder.
	 */
	boolean backPressedOnce;
	Timer stopCheckTimer;
	RadioGroup.OnCheckedChangeListener sortChangeListener =new SortChangeListener();


	/**
	 * Empties a directory depth first but leaves the directory itself in place, so callers delete
	 * it afterwards. Each subdirectory is emptied before its own delete, because File.delete
	 * removes only empty directories.
	 */
	private void deleteRecursive(File dir) {
		
		File[] files = dir.listFiles();

		for (File file : files) {
			if (file.isDirectory()) {
				deleteRecursive(file);
				file.delete();
			} else {
				file.delete();
			}
		}
	}
	/**
	 * Only turns the empty message on when the adapter has no rows. Hiding it is left to
	 * showItems.
	 */
	private void updateEmptyState(){
		if(adapter.getCount()<1){
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(getResources().getString(R.string.add_files_string));
		}
	}
	/**
	 * Exits on two presses within two seconds. The first press arms the flag, shows a toast and
	 * posts a reset after 2000 ms. A second press while armed opens CalculatorActivity, shows the
	 * interstitial if it is loaded and closes this screen. For example, presses at 0 ms and 1500
	 * ms exit, while presses at 0 ms and 2500 ms only arm the flag again.
	 */
	private void handleBackPress() {
		if (backPressedOnce) {
			Intent intent = new Intent(getApplicationContext(),CalculatorActivity.class);
			startActivity(intent);
			try
			{
				if(interstitialAd!=null && interstitialAd.isLoaded())
				{
					interstitialAd.show();	
				}
			}
			catch(Exception e)
			{
				
			}
			// Calls the superclass directly, because this class's onBackPressed would route back
			// into folder navigation.
			super.onBackPressed();
		} else {
			backPressedOnce = true;
			Toast.makeText(this, "back twice to exit", Toast.LENGTH_SHORT)
					.show();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					backPressedOnce = false;

				}
			}, 2000);
		}
	}
	
	
	/**
	 * Switches the screen into selection mode. It darkens the status bar on Lollipop and later,
	 * slides the add and applock buttons away, and swaps the normal header for the edit header.
	 * The normal header and the add-button bar are hidden only when their animation ends.
	 */
	private void enterEditMode(int position) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.toolbar_color_selected_dark));
		}
		editHeader.setVisibility(View.VISIBLE);
		Animation animScale = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.btn_scaledown_and_go);
		addButton.startAnimation(animScale);
		Animation animScale2 = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.btn_scaledown_and_go);
		if (applockButton.getVisibility() == View.VISIBLE) {
			applockButton.startAnimation(animScale2);
		}
		Animation animLogo = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.header_animation);
		animLogo.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				headerLayout.setVisibility(View.GONE);
				addButtonHeader.setVisibility(View.GONE);
			}
		});
		headerLayout.startAnimation(animLogo);
		editHeader.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.header_edit_animation));
		// Makes the per-row selection controls visible. A negative position enters selection mode
		// with nothing preselected.
		adapter.setItemVisibility(View.VISIBLE);
		if (position >= 0)
			adapter.selectItem(position);
		adapter.notifyDataSetChanged();
		selectMode = true;
	}

	
	/**
	 * Loads the current folder with a raw AsyncTask. onPreExecute runs on the UI thread to show a
	 * loading text and settle currentPath. doInBackground builds the list off the UI thread.
	 * onPostExecute creates a new adapter over the result and attaches it to whichever view
	 * matches isGrid.
	 */
	private void loadFiles() {
		new AsyncTask() {
			// Collects folders and files in two passes over the same listFiles result, reverses
			// each group when newFirst is set, then joins them in the order foldersFirst selects.
			// For example, folders [A,B] and files [x,y] with newFirst true and foldersFirst false
			// give [y,x,B,A].
			private ArrayList<FileItem> buildFileList(final String path) {
				ArrayList<FileItem> items = new ArrayList<FileItem>();

				ArrayList<FileItem> files = new ArrayList<FileItem>();
				ArrayList<FileItem> folders = new ArrayList<FileItem>();

				File[] filesList = new File(path).listFiles();
				for (File file : filesList) {
					if (file.isDirectory()) {
						String folderPath = file.getAbsolutePath();
						// The display name is the text after the last slash of the absolute path.
						folders.add(new FileItem(folderPath, false,
								folderPath.substring(
										folderPath.lastIndexOf("/") + 1,
										folderPath.length()), false,
								AppConstants.TYPE_FOLDER));
					}
				}
				if (newFirst && !folders.isEmpty())
					Collections.reverse(folders);

				for (File file : filesList) {
					if (!file.isDirectory()) {
						String filePath = file.getAbsolutePath();
						String name = file.getName();

						// A file that matches none of the name checks keeps the image type but
						// with preview off.
						boolean isPreviewEnabled = false;
						int fileType = AppConstants.TYPE_IMAGE;
						// Type is decided by substring anywhere in the file name, not by
						// extension, and checked in image, video, text order.
						if (name.contains("jpg") || name.contains("jpeg")
								|| name.contains("JPG")
								|| name.contains("JPEG")
								|| name.contains("PNG")
								|| name.contains("png")
								|| name.contains("gif")) {
							isPreviewEnabled = true;
							fileType = AppConstants.TYPE_IMAGE;
						} else if (name.contains("mp4")
								|| name.contains("3gp")
								|| name.contains("avi")
								|| name.contains("wmv")
								|| name.contains("mkv")) {
							isPreviewEnabled = true;
							fileType = AppConstants.TYPE_VIDEO;
						} else if (name.contains("txt")) {
							fileType = AppConstants.TYPE_TEXT;
							isPreviewEnabled = false;
						}
						files.add(new FileItem(filePath, true, name,
								isPreviewEnabled, fileType));
					}

				}

				if (newFirst && !files.isEmpty())
					Collections.reverse(files);

				if (foldersFirst) {
					items.addAll(folders);
					items.addAll(files);
				} else {
					items.addAll(files);
					items.addAll(folders);
				}

				return items;
			}

			// Runs on the worker thread. It replaces the static items reference, so the adapter
			// built afterwards in showItems uses the new list, and it copies the entries into
			// allItems.
			protected Void loadItems(Void... voids) {
				items = buildFileList(AppConstants.currentPath);

				allItems.clear();
				for (FileItem item : items) {
					allItems.add(item);
				}
				return null;
			}

			// Runs on the UI thread after loading. layoutRes is assigned before each new adapter
			// is built, so the grid and the list each get their own row layout. Both views receive
			// this activity as their click and long-click listener.
			protected void showItems(Void result) {
				if (isGrid) {

					GalleryAdapter.layoutRes = R.layout.raw_item_grid;

					adapter = new GalleryAdapter(MainActivity.this, items,
							false);
					gridView.setVisibility(View.VISIBLE);
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(MainActivity.this);
					gridView.setOnItemLongClickListener(MainActivity.this);

					if (animateChange) {
						gridView.startAnimation(AnimationUtils.loadAnimation(
								MainActivity.instance, R.anim.activitychange));
					}

				} else {

					GalleryAdapter.layoutRes = R.layout.raw_item_list;
					adapter = new GalleryAdapter(MainActivity.this, items,
							false);

					listView.setVisibility(View.VISIBLE);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(MainActivity.this);
					listView.setOnItemLongClickListener(MainActivity.this);

					if (animateChange) {
						listView.startAnimation(AnimationUtils.loadAnimation(
								MainActivity.instance, R.anim.activitychange));
					}

				}
				// The intruder photos show as a folder at the top of the vault root.
				String[] selfies = new File(getFilesDir(), "selfieVault").list();
				if (new File(AppConstants.currentPath).getName().equals(vaultFolderName) && selfies != null && selfies.length > 0)
					addIntruderSelfieFolder(getFilesDir() + "/selfieVault");
				// Checked after the intruder folder is added, so that folder alone is enough to
				// hide the empty message.
				if (items.size() > 0) {
					emptyText.setVisibility(View.GONE);
				} else {
					emptyText.setVisibility(View.VISIBLE);
					emptyText
							.setText(getResources().getString(R.string.add_files_string));
				}
				super.onPostExecute(result);
			}

			// The untyped AsyncTask overrides forward to the typed helpers above. The null result
			// is cast back to Void.
			@Override
			protected Object doInBackground(Object... params) {
				return loadItems();
			}

			@Override
			protected void onPostExecute(Object result) {
				showItems((Void) result);
			}

			@Override
			protected void onPreExecute() {
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText("Loading data...");
				emptyText.setTypeface(AppUtils.typeface);

				// A null or very short path, for example an empty string, falls back to the root
				// folder under getFilesDir().
				if (AppConstants.currentPath == null
						|| AppConstants.currentPath.length() < 5) {
					AppConstants.currentPath = getFilesDir()
							+ "/" + vaultFolderName;
				}
				// The applock button is shown only while the root folder is open.
				if (new File(AppConstants.currentPath).getName().equals(
						vaultFolderName))
					applockButton.setVisibility(View.VISIBLE);
				else
					applockButton.setVisibility(View.GONE);

				super.onPreExecute();
			}
		}.execute();

	}

	/**
	 * Reverses enterEditMode. It restores the status bar colour, hides the selection controls and
	 * clears the selection, then brings back the add and applock buttons and the normal header.
	 * The edit header is hidden only when its reverse animation ends.
	 */
	private void exitEditMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		}
		selectMode = false;
		adapter.setItemVisibility(View.GONE);
		adapter.clearSelection();
		adapter.notifyDataSetChanged();
		addButtonHeader.setVisibility(View.VISIBLE);
		addButton
				.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(),
						R.anim.btn_scaleup_and_come));
		if (applockButton.getVisibility() == View.VISIBLE) {
			applockButton
					.startAnimation(AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.btn_scaleup_and_come));
		}
		Animation animLogo = AnimationUtils
				.loadAnimation(getApplicationContext(),
						R.anim.rev_header_animation);
		animLogo.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				editHeader.setVisibility(View.GONE);

			}
		});
		editHeader.startAnimation(animLogo);
		headerLayout.setVisibility(View.VISIBLE);
		headerLayout
				.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(),
						R.anim.rev_header_edit_animation));
	}

	/**
	 * Builds a new popup on each open. The radio buttons are checked to match the current flags
	 * before the listener is attached, so presetting them does not trigger SortChangeListener.
	 */
	private void showSortPopup() {
		sortPopup = new PopupWindow(this);
		View container = getLayoutInflater().inflate(R.layout.sort_popup, null);
		RadioButton newFirstBtn = (RadioButton) container
				.findViewById(R.id.radioNew);
		RadioButton oldFirstBtn = (RadioButton) container
				.findViewById(R.id.radioOld);
		RadioButton foldersFirstBtn = (RadioButton) container
				.findViewById(R.id.radioFolders);
		RadioButton filesFirstBtn = (RadioButton) container
				.findViewById(R.id.radioFiles);

		if (newFirst)
			newFirstBtn.setChecked(true);
		else
			oldFirstBtn.setChecked(true);

		if (foldersFirst)
			foldersFirstBtn.setChecked(true);
		else
			filesFirstBtn.setChecked(true);

		RadioGroup radioGroup2 = (RadioGroup) container
				.findViewById(R.id.radioGroup2);
		RadioGroup radioGroup1 = (RadioGroup) container
				.findViewById(R.id.radioGroup1);

		radioGroup1.setOnCheckedChangeListener(sortChangeListener);
		radioGroup2.setOnCheckedChangeListener(sortChangeListener);

		sortPopup.setContentView(container);
		sortPopup.setHeight(LayoutParams.WRAP_CONTENT);
		// A background drawable is set together with outside-touchable and focusable, so a tap
		// outside the popup dismisses it.
		sortPopup.setBackgroundDrawable(new BitmapDrawable());
		sortPopup.setOutsideTouchable(true);
		sortPopup.setFocusable(true);
		sortPopup.setWidth((int) AppUtils.dpToPx(150, this));
		// Anchored under the sort button, 10 px to the right and 50 dp up.
		sortPopup.showAsDropDown(findViewById(R.id.rlSort), 10,
				-(int) AppUtils.dpToPx(50, this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Finishes this screen, opens the calculator, and plays a shrink and grow transition.
		case R.id.rlCalc:
			finish();
			startActivity(new Intent(instance,CalculatorActivity.class));
			overridePendingTransition(R.anim.shrink_to_middle, R.anim.grow_from_middle);
			break;
		case R.id.rlInfo:
			ColorHelper.showInfo(this,prefsEditor);
			break;
		case R.id.rlSort:
			showSortPopup();
			break;
		// Stores the grid choice and builds a new adapter over the same items list. It then swaps
		// which view is visible. The style toggle always shows the option that is not active.
		case R.id.grid_style:
			isGrid = true;
			prefsEditor.putBoolean("isGrid", isGrid);
			prefsEditor.commit();

			GalleryAdapter.layoutRes = R.layout.raw_item_grid;
			GalleryAdapter.tagged = false;
			listStyleButton.setVisibility(View.VISIBLE);
			gridStyleButton.setVisibility(View.GONE);
			adapter = new GalleryAdapter(this, items, false);
			gridView.setAdapter(adapter);
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			break;
		case R.id.list_style:
			isGrid = false;
			prefsEditor.putBoolean("isGrid", isGrid);
			prefsEditor.commit();
			GalleryAdapter.layoutRes = R.layout.raw_item_list;
			GalleryAdapter.tagged = false;
			listStyleButton.setVisibility(View.GONE);
			gridStyleButton.setVisibility(View.VISIBLE);
			adapter = new GalleryAdapter(this, items, false);
			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			break;
		case R.id.rlSetting:
			startActivity(new Intent(getApplicationContext(),SettingActivity.class));
			overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
			break;
		case R.id.rlCancel:
			exitEditMode();
			break;
		// Builds the list of restore destinations. The first is exportPath. A second is added when
		// there is a second external files directory: its app-specific part is stripped, for
		// example "<card>/Android/data/<package>/files/Calculator" becomes "<card>/Calculator". It
		// is kept only if the package name is no longer in it.
		case R.id.rlRestore:
			// With no destination chosen yet, the default is a folder named after the app at the
			// root of external storage.
			if(AppConstants.exportPath ==null)
				AppConstants.exportPath = android.os.Environment.getExternalStorageDirectory()+ "/" + getResources().getString(R.string.app_name);
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> paths = new ArrayList<String>();
			names.add("Calculator folder (internal memory)");
			paths.add(AppConstants.exportPath);
			File[] externalStorages = ContextCompat.getExternalFilesDirs(getApplicationContext(), "Calculator");
			if(externalStorages!=null){
			if(externalStorages.length>1){
				File externalStorage = new File(externalStorages[1], "");  
				String externalPath = externalStorage.getAbsolutePath().replace("/Android/data/"+getPackageName()+"/files", "");
				if(!externalPath.contains(getPackageName())){
					names.add("Calculator folder (external sdcard)");
					paths.add(externalPath);
				}
			}
			}
			// Picking a row goes to RestoreDirClickListener, which stores the chosen path in
			// exportPath and starts RestoreTask.
			final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
			View container = getLayoutInflater().inflate(
					R.layout.dialog_restore_chooser, null);
			((TextView) container.findViewById(R.id.textView1))
					.setTypeface(AppUtils.typeface);
			ListView listView = (ListView) container.findViewById(R.id.lvDirs);
			listView.setAdapter(new DirListAdapter(names, paths,
					getApplicationContext()));
			listView.setOnItemClickListener(new RestoreDirClickListener(dialog,
					paths));
			dialog.setContentView(container);
			dialog.show();
			break;
		// Passes the selected paths to MoveFileActivity. A successful return arrives in
		// onActivityResult under request code 9510.
		case R.id.rlMove:
			ArrayList<String> selectedItems = adapter.getSelectedPaths();
			if (selectedItems.size() > 0) {
				Intent intent = new Intent(getApplicationContext(), MoveFileActivity.class);
				intent.putExtra("filePaths", selectedItems);
				startActivityForResult(intent, 9510);
			} else
				showToast("Select atleast one item");
			break;
		// Opens a confirmation dialog. Its confirm button runs ConfirmDeleteListener. Its cancel
		// button is looked up inside the dialog's own view, so it is a different view from the
		// header's rlCancel handled above.
		case R.id.rlDelete:
			final Dialog dialogDel = new Dialog(this,R.style.CustomDialogTheme);
			View containerDel = getLayoutInflater().inflate(R.layout.delete_dialog, null);
			((TextView) containerDel.findViewById(R.id.textView1)).setTypeface(AppUtils.typeface);
			
			((TextView) containerDel.findViewById(R.id.tv_dialogText)).setTypeface(AppUtils.typeface);
			
			dialogDel.setContentView(containerDel);
			
			containerDel.findViewById(R.id.rlConfirm).setOnClickListener(new ConfirmDeleteListener(dialogDel));

			containerDel.findViewById(R.id.rlCancel).setOnClickListener(new DismissDialogListener(dialogDel));
			dialogDel.show();
			
			break;
			
		// Opens the import screen. A successful return arrives in onActivityResult under request
		// code 98794.
		case R.id.add_btn:
			Intent intent = new Intent(getApplicationContext(), ImportActivity.class);
			startActivityForResult(intent, 98794);
			break;
		case R.id.btn_applock:
			startActivity(new Intent(instance, ListApplicationActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Handles only RESULT_OK returns, and the request code picks what to refresh. Each branch
	 * clears both lists before loadFiles, so no stale rows remain while the reload runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 98794) {
				// After an import, the hint is shown while "addCount" is below 2.
				int addCount = prefs.getInt("addCount", 0);
				if (addCount < 2)
					showAddHint();
				int rateCount = prefs.getInt("rateCount", 0);
				boolean neverRate = prefs.getBoolean("neverRate", false);
				// The rate prompt appears when the stored count is 5 or 8 before this import's
				// increment. With a counter starting at 0, that is the sixth and ninth successful
				// imports.
				if((rateCount==5||prefs.getInt("rateCount", 0)==8)&&!neverRate){
					ColorHelper.showRatePrompt(instance,prefs);
				}
				prefsEditor.putInt("rateCount", rateCount+1);
				prefsEditor.commit();
				items.clear();
				allItems.clear();
				showToast("File Added");
				loadFiles();
			} else if (requestCode == 9510) {
				exitEditMode();
				items.clear();
				allItems.clear();
				showToast("File(s) Moved");
				loadFiles();
			} else if (requestCode == 423) {
				items.clear();
				allItems.clear();
				loadFiles();
			}
		}
	}

	/**
	 * Back first leaves selection mode. At the root folder it uses the double-press exit. In any
	 * other folder it moves currentPath up and reloads.
	 */
	@Override
	public void onBackPressed() {
		if (selectMode) {
			exitEditMode();
		} else {
			File currentDir = new File(AppConstants.currentPath);
			if (currentDir.getName().trim().equalsIgnoreCase(vaultFolderName)) {
				handleBackPress();
			} else {
				// go up one folder inside the vault; the intruder folder, kept outside it, goes back to its root
				AppConstants.currentPath = currentDir.getName().equals("selfieVault") ? getFilesDir() + "/" + vaultFolderName : currentDir.getParent();
				// Going up plays no enter animation. The exit animation below covers the change
				// instead.
				animateChange = false;
				exitingFolder = true;
				Animation exitAnim = AnimationUtils.loadAnimation(instance, R.anim.exit);
				exitAnim.setAnimationListener(new ExitAnimationListener());
				// With no rows there is nothing to animate, so the folder reloads at once.
				// Otherwise ExitAnimationListener reloads when the animation ends.
				if (items.size() <= 0)
					loadFiles();
				else if (isGrid)
					gridView.startAnimation(exitAnim);
				else
					listView.startAnimation(exitAnim);
			}
		}
	}

	/**
	 * The sort and view preferences and instance are set before loadFiles, because buildFileList
	 * reads newFirst and foldersFirst, and showItems reads isGrid and instance.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity exists. onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		isGrid = prefs.getBoolean("isGrid", false);
		newFirst = prefs.getBoolean("isNewFirst", false);
		foldersFirst = prefs.getBoolean("foldersFirst", true);

		prefsEditor = prefs.edit();
		instance = this;
		
		//Ads
		adContainer = (RelativeLayout) findViewById(R.id.rl_ad);
				
		// Both ad setups are inside try blocks, so an ad failure does not stop the rest of
		// onCreate. The banner container becomes visible only through BannerAdListener once an ad
		// loads.
		try
		{
			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			
			adView.loadAd(adRequest);
			adView.setAdListener(new BannerAdListener());
		}
		catch(Exception e){}
		
		try
		{
			interstitialAd = new InterstitialAd(getApplicationContext());
			interstitialAd.setAdUnitId(getResources().getString(R.string.full));
			AdRequest adRequest = new AdRequest.Builder().build();
			
			interstitialAd.loadAd(adRequest);
		}
		catch(Exception e){}
		
		nightModeView = findViewById(R.id.viewNightMode);
		AppUtils.applyNightMode(nightModeView);
		emptyText = (TextView) findViewById(R.id.textView2);
		emptyText.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.textView1))
				.setTypeface(AppUtils.typeface);
		((TextView) findViewById(R.id.textView3))
				.setTypeface(AppUtils.typeface);
		appUseCount = prefs.getInt("appUse", 0);

		// && binds tighter than ||, so the hint shows whenever "showHinttNew" is true. Otherwise
		// it shows only when "forgetHintNew" is false and appUseCount is exactly 10. For example,
		// with both flags false, a count of 10 shows it and a count of 9 does not.
		if (prefs.getBoolean("showHinttNew", true)
				|| !prefs.getBoolean("forgetHintNew", false)
				&& appUseCount == 10) {
			Handler handler = new Handler();
			handler.postDelayed(new ShowHintRunnable(), 1000);
		}
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		GalleryAdapter.tagged = false;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen size in pixels is stored in AppConstants for other screens to read.
		AppConstants.screenHeight = metrics.heightPixels;
		AppConstants.screenWidth = metrics.widthPixels;
		headerLayout = (RelativeLayout) findViewById(R.id.header);
		headerLayout.setBackgroundColor(getResources().getColor(
				R.color.toolbar_color_unselected));
		addButtonHeader = (RelativeLayout) findViewById(R.id.rl_addBtn);
		editHeader = (RelativeLayout) findViewById(R.id.header_edit);
		// Creates the root folder on first run, so loading has a directory to list.
		if (AppConstants.currentPath == null)
			AppConstants.currentPath = getFilesDir()
					+ "/" + vaultFolderName;
		File directory = new File(AppConstants.currentPath);
		if (!directory.exists())
			directory.mkdirs();
		addButton = (ImageButton) findViewById(R.id.add_btn);
		addButton.setOnClickListener(this);
		gridStyleButton = (FrameLayout) findViewById(R.id.grid_style);
		gridStyleButton.setOnClickListener(this);
		listStyleButton = (FrameLayout) findViewById(R.id.list_style);
		listStyleButton.setOnClickListener(this);
		findViewById(R.id.rlCalc).setOnClickListener(this);
		findViewById(R.id.rlSetting).setOnClickListener(this);
		findViewById(R.id.rlSort).setOnClickListener(this);
		findViewById(R.id.rlCancel).setOnClickListener(this);
		findViewById(R.id.rlRestore).setOnClickListener(this);
		findViewById(R.id.rlMove).setOnClickListener(this);
		findViewById(R.id.rlDelete).setOnClickListener(this);
		findViewById(R.id.rlInfo).setOnClickListener(this);
		applockButton = (ImageButton) findViewById(R.id.btn_applock);
		applockButton.setOnClickListener(this);
		// The list view's long-click listener is attached later, in showItems.
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		// The toggle shows the style that is not active.
		if (isGrid) {
			listStyleButton.setVisibility(View.VISIBLE);
			gridStyleButton.setVisibility(View.GONE);

		} else {
			gridStyleButton.setVisibility(View.VISIBLE);
			listStyleButton.setVisibility(View.GONE);
		}

		loadFiles();
		// When the "isNew" preference is set, AppIntruderActivity opens on top of this screen.
		if (prefs.getBoolean("isNew", false)) {
			Intent intent = new Intent(getApplicationContext(),AppIntruderActivity.class);
			startActivity(intent);
		}
		// The first accelerometer in the sensor list is used. If the device has none, get(0)
		// throws and the catch skips the feature.
		try {
			if (prefs.getBoolean("faceDown", false)) {
				faceDownAction = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER)
						.get(0);
				sensorManager.registerListener(faceDownListener, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Counts one use each time this activity is destroyed.
	 */
	@Override
	protected void onDestroy() {

		if (prefsEditor != null) {
			prefsEditor.putInt("appUse", appUseCount + 1);
			prefsEditor.commit();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * The position indexes the static items list. Files open a viewer chosen by type: notes open
	 * for a result with code 423, images are passed by name only, and videos by path. A folder
	 * becomes the new currentPath and is loaded with the enter animation. Any exception is
	 * swallowed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			FileItem item = items.get(position);
			if (item.isFile) {
				selectedPosition = position;
				if (item.type == AppConstants.TYPE_TEXT) {
					Intent intent = new Intent(getApplicationContext(),ViewNoteActivity.class);
					intent.putExtra("filePath", item.path);
					startActivityForResult(intent, 423);
				} else if (item.type == AppConstants.TYPE_IMAGE) {
					Intent intent = new Intent(getApplicationContext(), ViewImageActivity.class);
					intent.putExtra("name", item.name);
					startActivity(intent);
				}
				else if (item.type == AppConstants.TYPE_VIDEO) {
					
					Intent intent = new Intent(getApplicationContext(),VideoViewNEWActivity.class);
					intent.putExtra("videoPath", item.path);
					startActivity(intent);
				}
			} else {
				GalleryAdapter.tagged = false;
				items.clear();
				AppConstants.currentPath = item.path;
				exitingFolder = false;
				animateChange = true;
				loadFiles();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Returns true to consume the long press, so no ordinary click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		enterEditMode(position);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reapplies night mode, which may have changed in settings. The sensor listener is registered
	 * again only if it was set up in onCreate.
	 */
	@Override
	protected void onResume() {
		if (nightModeView != null)
			AppUtils.applyNightMode(nightModeView);
		if (prefs == null) {
			prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		}
		try {
			if (sensorManager != null)
				sensorManager.registerListener(faceDownListener, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {

		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Stops face-down detection while the screen is hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			if (sensorManager != null)
				sensorManager.unregisterListener(faceDownListener);
		} catch (Exception e) {

		}
		// The check waits one second after onStop and runs on the Timer thread. The timer of
		// the stop before, and its thread, end here.
		if (telephony != null) {
			if (stopCheckTimer != null)
				stopCheckTimer.cancel();
			stopCheckTimer = new Timer();
			stopCheckTimer.schedule(new AppCheckTask(), 1000);
		}
	}

	/**
	 * Runs on the Timer thread one second after onStop. It finishes the activity when a call is
	 * active or the foreground package is not this app. It also finishes when the screen is off
	 * and opens CalculatorActivity with CLEAR_TOP. For example, pressing home makes another
	 * package the foreground one, so the next check closes this screen.
	 */
	class AppCheckTask extends TimerTask {

		@Override
		public void run() {
			try {
				if (AppUtils.isInCall(telephony)) {
					finish();
				} else {

					String topPackage = AppUtils
							.getForegroundPackage(getApplicationContext());
					if (!topPackage.equals(getPackageName())) {
						finish();
					}
				}

				if (!AppUtils.isScreenOn(powerManager)) {
					finish();
					Intent launchIntent = new Intent(getApplicationContext(),
							CalculatorActivity.class);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(launchIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	// Deleting items

	class DeleteSelectedTask extends AsyncTask {

		/**
		 * Shows a horizontal bar whose maximum is the number of selected items. Its progress is
		 * the count deleted so far.
		 */
		ProgressDialog progressDialog;
		/**
		 * The selected items to delete. This field hides the outer static list, so the shown list
		 * is reached as MainActivity.items.
		 */
		ArrayList<FileItem> items;

		public DeleteSelectedTask(ArrayList<FileItem> items) {
			this.items = items;
		}

		/**
		 * For each entry it removes the contents and the entry itself, drops it from the shown
		 * list, and publishes the running count. For example, three selected items publish 1, 2
		 * and 3 against a maximum of 3.
		 */
		protected Void deleteAll(Void... voids) {
			int k = 0;

			for (FileItem item : items) {
				File file = new File(item.path);
				if (file.isDirectory()) {

					deleteRecursive(file);
					file.delete();

				} else {
					file.delete();

				}
				MainActivity.items.remove(item);

				publishProgress(new Integer[] { ++k });
			}

			return null;

		}

		/**
		 * Runs on the UI thread. It closes the dialog, leaves selection mode and refreshes the
		 * adapter over the already-shrunk list.
		 */
		protected void finishDelete(Void result) {
			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception e) {

			}

			exitEditMode();
			adapter.notifyDataSetChanged();
			updateEmptyState();
			super.onPostExecute(result);
		}

		protected void updateProgress(Integer... progress) {
			progressDialog.setProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishDelete((Void) result);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return deleteAll();
		}

		/**
		 * publishProgress received an Integer[] as its varargs array, so the cast of values back
		 * to Integer[] holds.
		 */
		@Override
		protected void onProgressUpdate(Object... values) {
			updateProgress((Integer[]) values);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setTitle("Please wait...");
			progressDialog
					.setMessage("It takes a while, depending on file size");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			// The maximum is set after show, using the selected count.
			progressDialog.setMax(items.size());
			super.onPreExecute();
		}
	}

	/**
	 * Deletes one item, started through deleteItem. This task declares no items field, so the
	 * unqualified items refers to the activity's static shown list.
	 */
	public class DeleteItemTask extends AsyncTask {

		ProgressDialog progressDialog;
		FileItem item;

		public DeleteItemTask(FileItem item) {
			this.item = item;
		}

		protected Void deleteInBackground(Void... voids) {

			File file = new File(item.path);
			if (file.isDirectory()) {

				deleteRecursive(file);
				file.delete();
				items.remove(item);

			} else {
				file.delete();
				items.remove(item);
			}

			return null;

		}

		/**
		 * Closes the dialog and refreshes the rows. Unlike DeleteSelectedTask, it does not change
		 * selection mode.
		 */
		protected void finishDelete(Void result) {
			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception e) {

			}
			adapter.notifyDataSetChanged();
			updateEmptyState();
			super.onPostExecute(result);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishDelete((Void) result);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return deleteInBackground();
		}

		@Override
		protected void onPreExecute() {
			// No progress is published, so the bar only shows that work is in progress.
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setTitle("Please wait...");
			progressDialog
					.setMessage("It takes a while, depending on file size");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * Looks up the item by its current index in the shown list before the task starts.
	 */
	public void deleteItem(int position) {
		new DeleteItemTask(items.get(position)).execute();
	}

	/**
	 * Shows the info dialog two seconds after an import.
	 */
	void showAddHint() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ColorHelper.showInfo(MainActivity.this,prefsEditor);
			}
		}, 2000);
	}

	/**
	 * Posted from onCreate one second after start when the hint conditions hold.
	 */
	class ShowHintRunnable implements Runnable {

		@Override
		public void run() {
			ColorHelper.showPrompt(instance,prefsEditor);
		}
	}

	/**
	 * The Handler binds to the calling thread's looper, so this must be called from the UI thread.
	 * The toast appears one second later, after the reload that usually follows the call.
	 */
	public void showToast(String message) {
		Handler handler = new Handler();
		handler.postDelayed(new ToastRunnable(message), 1000);
	}

	class ToastRunnable implements Runnable {
		private final String message;

		ToastRunnable(String message) {
			this.message = message;
		}

		@Override
		public void run() {
			Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
		}
	}

	public void exportItem(int position) {
		new ExportItemTask(items.get(position)).execute();
	}

	/**
	 * Adds a row for a folder outside the vault root. onBackPressed sends the "selfieVault" folder
	 * straight back to the root.
	 */
	public void addIntruderSelfieFolder(String path) {
		items.add(0, new FileItem(path, false, "IntruderSelfie", false, AppConstants.TYPE_FOLDER));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Drops one row and refreshes with a delayed toast.
	 */
	public void removeExportedItem(FileItem item) {
		items.remove(item);
		adapter.notifyDataSetChanged();
		showToast("File Exported");
	}

	public void removeDeletedItem(FileItem item) {
		items.remove(item);
		adapter.notifyDataSetChanged();
		showToast("File Deleted");
	}

	/**
	 * Moves the selected items out of the current folder into exportPath, keeping their relative
	 * paths. A custom dialog shows "current/total" and a per-file percentage bar.
	 */
	class RestoreTask extends AsyncTask {

		String mimeType;
		ProgressDialog progressDialog;
		int totalCount;
		TextView countText;
		/**
		 * Starts at 1 because it is shown to the user as the number of the item being processed.
		 */
		int currentIndex = 1;
		ArrayList<FileItem> items;
		NumberProgressBar progressBar;
		/**
		 * Highest percentage already shown for the current file. Resetting it to -1 lets the next
		 * 0 through, so the bar starts over.
		 */
		int lastProgress = -1;

		public RestoreTask(ArrayList<FileItem> items) {
			this.items = items;
		}

		/**
		 * Restores every file under the directory. Each subdirectory is emptied first and then
		 * deleted. The top directory is deleted by restoreAll.
		 */
		private void restoreDirectory(File dir) {

			File[] files = dir.listFiles();
			for (File file : files) {

				if (file.isDirectory()) {
					restoreDirectory(file);
					file.delete();
				} else {
					// Resets the bar before each file inside a directory.
					lastProgress = -1;
					publishProgress(new Integer[] { 0 });
					restoreFile(file);
				}

			}
		}

		private void restoreFile(File file) {

			String path = file.getAbsolutePath();
			String name = file.getName().toLowerCase();
			String extension = name.substring(name.lastIndexOf(".")+1, name.length());
			if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") || extension.equals("gif")) {
				mimeType = "image/*";
			} 
			else if (extension.equals("mp4") || extension.equals("3gp") || extension.equals("avi") || extension.equals("mkv") || extension.equals("wmv")) {
				mimeType = "video/*";
			} 
			else if (extension.equals("txt")) {
				mimeType = "";
			}
			else {
				mimeType = "";
			}

			// The destination is found by replacing the currentPath part of the path with
			// exportPath. For example, "<files>/<root>/a/b.jpg", with currentPath "<files>/<root>"
			// and exportPath "<sd>/App", becomes "<sd>/App/a/b.jpg".
			File destFile = new File(path.replace(AppConstants.currentPath, AppConstants.exportPath));
			File destDirectory = destFile.getParentFile();

			if (!destDirectory.exists())
				destDirectory.mkdirs();

			// Tries a plain rename first. If it returns false, which happens for example across
			// storage volumes, the file is copied in 1 KB chunks and the source is then deleted.
			if (!file.renameTo(destFile)) {
				InputStream inputStream = null;
				OutputStream outputStream = null;
				try {
					inputStream = new FileInputStream(file);
					outputStream = new FileOutputStream(destFile);

					byte data[] = new byte[1024];
					long total = 0;
					int count;
					int length = inputStream.available();
					while ((count = inputStream.read(data)) != -1) {

						total += count;
						// The percentage is bytes copied times 100 over the length available()
						// reported at the start. For example, 1024 of 4096 gives 25.
						publishProgress(new Integer[] { (int) ((total * 100) / length) });
						outputStream.write(data, 0, count);
					}
					outputStream.flush();

					outputStream.close();
					inputStream.close();
					// If plain delete fails, FileUtils.forceDelete is used, which throws when the
					// file still cannot be removed.
					if (!file.delete()) {
						FileUtils.forceDelete(file);
					}
					// Only image and video types, whose strings are longer than 2 characters, are
					// handed to the media scan.
					if (mimeType.length() > 2)
						AppUtils.scanMedia(getApplicationContext(), destFile, mimeType);

				} catch (Exception ex) {
					IOUtils.closeQuietly(inputStream);
					IOUtils.closeQuietly(outputStream);
					try {
						FileUtils.moveFile(file, destFile);
						if (mimeType.length() > 2)
							AppUtils.scanMedia(getApplicationContext(), destFile, mimeType);
					} catch (IOException e) {
						runOnUiThread(new ExportFailedRunnable());
					}
				}
			}
		}

		/**
		 * For each item, it posts the count text to the UI thread, moves a file, moves a
		 * directory's contents and deletes the directory, or deletes an empty directory. Each
		 * handled item is dropped from the shown list, and the bar is reset before the next one.
		 */
		protected Void restoreAll(Void... voids) {

			for (FileItem item : items) {
				File file = new File(item.path);
				runOnUiThread(new ProgressTextRunnable(file));
				if (!file.isDirectory()) {
					restoreFile(file);
					MainActivity.items.remove(item);
				} else if (file.list().length > 0) {
					restoreDirectory(file);
					file.delete();
					MainActivity.items.remove(item);
				} else {
					file.delete();
					MainActivity.items.remove(item);
				}
				lastProgress = -1;
				publishProgress(new Integer[] { 0 });
				currentIndex++;
			}

			return null;
		}

		/**
		 * Updates the "current/total" label on the UI thread and marks directories on a second
		 * line.
		 */
		class ProgressTextRunnable implements Runnable {
			private final File file;

			ProgressTextRunnable(File file) {
				this.file = file;
			}

			@Override
			public void run() {
				if (file.isDirectory())
					countText.setText(currentIndex + "/" + totalCount
							+ "\n" + "(directory)");
				else
					countText.setText(currentIndex + "/" + totalCount);
			}
		}

		class ExportFailedRunnable implements Runnable {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
								"Exception,File Export Failed..",
								Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Resets exportPath to the default folder, closes the dialog and refreshes. It then calls
		 * onBackPressed, which leaves selection mode when it is active.
		 */
		protected void finishRestore(Void result) {
			try {
				AppConstants.exportPath = android.os.Environment.getExternalStorageDirectory()+ "/"+ getResources().getString(R.string.app_name);
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception e) {

			}
			adapter.notifyDataSetChanged();
			updateEmptyState();
			onBackPressed();
			Toast.makeText(MainActivity.this, "Files are restored",Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}

		/**
		 * Only values above the last one shown are applied, so the bar moves forward within a
		 * file. For example, 0, 25, 25, 50 sets the bar three times.
		 */
		protected void updateProgress(Integer... progress) {
			if (progress[0] - lastProgress > 0) {
				progressBar.setProgress(progress[0]);
				lastProgress = progress[0];
			}
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishRestore((Void) result);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return restoreAll();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			updateProgress((Integer[]) values);
		}

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(MainActivity.this);
			View dialog = getLayoutInflater().inflate(R.layout.progress_dialog,null);
			progressDialog.show();
			progressDialog.setContentView(dialog);
			progressDialog.setCancelable(false);
			progressBar = (NumberProgressBar) dialog
					.findViewById(R.id.progressBar1);
			TextView tv = (TextView) dialog.findViewById(R.id.textView2);
			((TextView) dialog.findViewById(R.id.tvTitle)).setText("Unhiding..");
			countText = (TextView) dialog.findViewById(R.id.tvCount);
			// Counts top-level selected items, so a directory counts as one however many files it
			// holds.
			totalCount = items.size();
			countText.setText(currentIndex + "/" + totalCount);
			countText.setTypeface(AppUtils.typeface);
			tv.setTypeface(AppUtils.typeface);
			tv.startAnimation(AnimationUtils.loadAnimation(MainActivity.this,R.anim.textslidedown));
			super.onPreExecute();
		}
	}

	/**
	 * Moves one item, started through exportItem, to exportPath using the same path replacement as
	 * RestoreTask. Progress is passed as strings to a plain horizontal ProgressDialog.
	 */
	class ExportItemTask extends AsyncTask {

		String mimeType;
		ProgressDialog progressDialog;
		FileItem item;
		int fileCount;

		public ExportItemTask(FileItem item) {
			this.item = item;
			// Counting runs in the constructor, so it happens on the thread that creates the task.
			countFiles(new File(item.path));
		}

		/**
		 * Counts every entry at every depth, both files and directories. A folder holding one file
		 * and a subfolder with two files counts 4.
		 */
		private void countFiles(File dir) {

			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {

					fileCount++;
					File file = files[i];
					if (file.isDirectory()) {
						countFiles(file);
					}
				}
			}
		}

		/**
		 * Moves the files and removes each emptied subdirectory. The top directory is deleted by
		 * exportInBackground.
		 */
		private void moveDirectory(File dir) {

			File[] files = dir.listFiles();
			for (File file : files) {

				if (file.isDirectory()) {
					moveDirectory(file);
					file.delete();
				} else {
					moveFile(file);
				}

			}
		}

		/**
		 * Works the same way as RestoreTask.restoreFile. After the fallback move fails, it shows a
		 * toast and returns.
		 */
		private void moveFile(File file) {

			String path = file.getAbsolutePath();
			String name = file.getName().toLowerCase();
			String extension = name.substring(name.lastIndexOf(".")+1,name.length());
			if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") || extension.equals("gif")) {
				mimeType = "image/*";
			} 
			else if (extension.equals("mp4") || extension.equals("3gp")|| extension.equals("avi") || extension.equals("mkv")	|| extension.equals("wmv")) {
				mimeType = "video/*";

			} 
			else if (extension.equals("txt")) {
				mimeType = "";
			}
			else {
				mimeType = "";
			}

			File destFile = new File(path.replace(AppConstants.currentPath,AppConstants.exportPath));
			File destDirectory = destFile.getParentFile();

			if (!destDirectory.exists())
				destDirectory.mkdirs();

			if (!file.renameTo(destFile)) {
				InputStream inputStream = null;
				OutputStream outputStream = null;
				try {
					inputStream = new FileInputStream(file);
					
					outputStream = new FileOutputStream(destFile);

					byte data[] = new byte[1024];
					long total = 0;
					int count;
					int length = inputStream.available();
					while ((count = inputStream.read(data)) != -1) {
                           
						total += count;
						// The percentage is sent as a String, and updateProgress parses it back to
						// an int.
						publishProgress(new String[] { ""+ (int) ((total * 100) / length)});
						outputStream.write(data, 0, count);
					}
					outputStream.flush();

					outputStream.close();
					inputStream.close();
					if (!file.delete()) {
						FileUtils.forceDelete(file);
					}
					if (mimeType.length() > 2)
						AppUtils.scanMedia(getApplicationContext(),destFile, mimeType);

				} catch (Exception ex) {
					IOUtils.closeQuietly(inputStream);
					IOUtils.closeQuietly(outputStream);
					try {
						FileUtils.moveFile(file, destFile);
						if (mimeType.length() > 2)
							AppUtils.scanMedia(getApplicationContext(),destFile, mimeType);
					} catch (IOException e) {
						runOnUiThread(new FailedToastRunnable());
						return;
					}
				}
			}
		}

		class FailedToastRunnable implements Runnable {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
								"Exception,File Export failed..",
								Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * This task has no items field, so items here is the activity's static shown list. It
		 * returns where the item ended up, so finishExport can scan it.
		 */
		protected File exportInBackground(Void... voids) {
			File file = new File(item.path);

			if (!file.isDirectory()) {
				moveFile(file);
				items.remove(item);
			} else if (file.list().length > 0) {
				moveDirectory(file);
				file.delete();
				items.remove(item);
			} else {
				file.delete();
				items.remove(item);
			}
			return new File(file.getAbsolutePath().replace(AppConstants.currentPath, AppConstants.exportPath));
		}

		/**
		 * Resets exportPath and refreshes the rows. It scans the returned path with the media type
		 * of the last file moved.
		 */
		protected void finishExport(File result) {
			try {
				AppConstants.exportPath = android.os.Environment.getExternalStorageDirectory()+ "/"+ getResources().getString(R.string.app_name);
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception e) {

			}
			adapter.notifyDataSetChanged();
			updateEmptyState();
			AppUtils.scanMedia(getApplicationContext(), result, mimeType);
			Toast.makeText(MainActivity.this, "File restored", Toast.LENGTH_LONG)
					.show();
			super.onPostExecute(result);
		}

		protected void updateProgress(String... progress) {

			progressDialog.setProgress(Integer.parseInt(progress[0]));
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishExport((File) result);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return exportInBackground();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// publishProgress was given a String[], so the cast of values holds.
			updateProgress((String[]) values);
		}

		@Override
		protected void onPreExecute() {
			// Uses the Material light alert theme where it exists, from Lollipop on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				progressDialog = new ProgressDialog(MainActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				progressDialog = new ProgressDialog(MainActivity.this);
			}

			progressDialog.setCancelable(false);
			progressDialog.setTitle("Restoring ...");
			progressDialog
					.setMessage("please do not press home button or Lock the screen.");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();

			super.onPreExecute();
		}

	}

	/**
	 * Shared by both radio groups. Because buttons are preset to the current state, a change event
	 * means the choice flipped. The current rows are split into folders and files, keeping their
	 * order, and rejoined. Both groups are reversed only for a new/old change, so [A,B]+[x,y]
	 * becomes [B,A]+[y,x]. A folders/files change only swaps which group comes first. The choice
	 * is then saved and the popup closed.
	 */
	class SortChangeListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.radioNew:
				newFirst = true;
				break;
			case R.id.radioOld:
				newFirst = false;
				break;
			case R.id.radioFolders:
				foldersFirst = true;
				break;
			case R.id.radioFiles:
				foldersFirst = false;
				break;
			}
			ArrayList<FileItem> folders = new ArrayList<FileItem>();
			ArrayList<FileItem> files = new ArrayList<FileItem>();
			for (FileItem item : items) {
				if (item.isFile)
					files.add(item);
				else
					folders.add(item);
			}

			if (checkedId == R.id.radioNew || checkedId == R.id.radioOld) {
				if (!folders.isEmpty())
					Collections.reverse(folders);

				if (!files.isEmpty())
					Collections.reverse(files);
			}

			items.clear();
			if (foldersFirst) {
				items.addAll(folders);
				items.addAll(files);
			} else {
				items.addAll(files);
				items.addAll(folders);
			}

			if (isGrid)
				gridView.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.fade_in));
			else
				listView.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.fade_in));

			// Reordering happens in place on the same list the adapter holds, so a notify is
			// enough and no new adapter is needed.
			adapter.notifyDataSetChanged();

			prefsEditor.putBoolean("isNewFirst", newFirst);
			prefsEditor.putBoolean("foldersFirst", foldersFirst);
			prefsEditor.commit();

			sortPopup.dismiss();
		}
	}

	/**
	 * Reloads once the old rows have finished animating out.
	 */
	class ExitAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation anim) {
			loadFiles();
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
		}
	}

	/**
	 * Reads the selection before dismissing the dialog. An empty selection only shows a toast.
	 */
	class ConfirmDeleteListener implements View.OnClickListener {

		private final Dialog dialog;

		ConfirmDeleteListener(Dialog dialog) {
			this.dialog = dialog;

		}

		@Override
		public void onClick(View v) {
			ArrayList<FileItem> selectedItems = adapter.getSelectedItems();
			dialog.dismiss();

			if (selectedItems.size() < 1)
				ToastUtils.showToast(MainActivity.this,"No items selected to delete");
			else {
				new DeleteSelectedTask(selectedItems)
						.execute();
			}
		}
	}

	/**
	 * The clicked position indexes paths, which was built in the same order as the names shown in
	 * the dialog.
	 */
	class RestoreDirClickListener implements AdapterView.OnItemClickListener {

		private final Dialog dialog;
		private final ArrayList<String> paths;

		RestoreDirClickListener(Dialog dialog, ArrayList<String> paths) {

			this.dialog = dialog;
			this.paths = paths;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			dialog.dismiss();
			AppConstants.exportPath = paths.get(position);
			ArrayList<FileItem> selectedItems = adapter.getSelectedItems();
			if (selectedItems.size() < 1)
				ToastUtils.showToast(MainActivity.this,
						"No items selected to restore");
			else {
				if (AppConstants.exportPath == null) {
					AppConstants.exportPath = android.os.Environment
							.getExternalStorageDirectory()
							+ "/"
							+ getResources().getString(R.string.app_name);
				}
				// Creates the destination root before RestoreTask moves files into it.
				File dir = new File(AppConstants.exportPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				new RestoreTask(selectedItems).execute();
			}
		}
	}

	/**
	 * Reads the z axis of the accelerometer. Readings between 9 and 10 are ignored.
	 */
	class FaceDownSensorListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				float zAxis = event.values[2];
				// a z value near -9.8 means the phone lies face down
				if (zAxis > 9 && zAxis < 10) {
				} else if (zAxis > -10 && zAxis < -9 && !faceDownTriggered) {
					// Set before the action runs, so later readings in the same band do nothing.
					faceDownTriggered = true;
					if (faceDownAction == 1) {
						AppUtils.launchApp(getApplicationContext(),
								getPackageManager(),
								prefs.getString("Package_Name", null));
					}
					// For action 2, the "URL_Name" preference is opened with ACTION_VIEW.
					if (faceDownAction == 2) {
						targetUrl = prefs.getString("URL_Name", null);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(targetUrl)));
					}
					if (faceDownAction == 0) {
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						// NEW_TASK is set on the home intent.
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
					}
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Closes the delete dialog without acting.
	 */
	class DismissDialogListener implements View.OnClickListener {

		private final Dialog dialog;

		DismissDialogListener(Dialog dialog) {
			this.dialog = dialog;
		}

		public void onClick(View view) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Reveals the banner container only once an ad has loaded.
	 */
	class BannerAdListener extends AdListener
	{
		@Override
		public void onAdLoaded() {
			adContainer.setVisibility(View.VISIBLE);
			super.onAdLoaded();
		}
	}
}
