/*
 * Binds a list of FileItem records to list or grid rows and runs each row's popup menu for share,
 * rename, move, delete and restore. The static layoutRes picks the row layout. getView inflates or
 * reuses a row, caches its child views in a ViewHolder and picks the icon loader by item type. It
 * stores the position as a view tag so the touch and toggle listeners can flip the checked flag on
 * the shared items list. Those checked flags are the only selection state, read back by
 * getSelectedItems and getSelectedPaths. Delete and restore are handed to MainActivity by
 * position, so the host activity must be a MainActivity. Sharing copies the file on a background
 * task, schedules ClearCacheService and then opens the system share chooser.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import adapters.DirListAdapter;
import milarex.core.data.AppConstants;
import milarex.calculator.vault.ClearCacheService;
import milarex.calculator.vault.FileItem;
import milarex.calculator.vault.MainActivity;
import milarex.calculator.vault.MoveFileActivity;
import milarex.calculator.vault.R;
import dorvevo.applock.AppUtils;
import dorvevo.applock.ToastUtils;

/**
 * Rows are indexed by position into the items list the caller passed in, which is kept by
 * reference, so the caller's own changes to that list show after notifyDataSetChanged.
 */
@SuppressLint("NewApi")
public class GalleryAdapter extends BaseAdapter
{
	/**
	 * Static, so it is shared by every adapter instance, and each constructor replaces it with the
	 * newest activity's inflater.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * The screen size is read once when the adapter is created and is only used to scale the icon
	 * sizes.
	 */
	int width = AppConstants.screenWidth;
	int height = AppConstants.screenHeight;
	ArrayList<FileItem> items;
	Activity activity;
	ArrayList<String> selectedPaths = new ArrayList<String>();
	/**
	 * Static. While false, getView inflates a fresh row even when a recycled view is passed in,
	 * then sets it true. Clearing it therefore forces the next bound row to be rebuilt from the
	 * current layoutRes.
	 */
	public static boolean tagged = false;
	boolean gridMode;
	/**
	 * Read by the constructor to set gridMode and by getView as the row layout to inflate, so a
	 * change takes effect only for adapters created afterwards.
	 */
	public static int layoutRes = R.layout.raw_item_list;
	RelativeLayout.LayoutParams listIconParams;
	RelativeLayout.LayoutParams gridIconParams;
	RelativeLayout.LayoutParams menuParams;
	boolean hideMenuButton;
	/**
	 * Applied to each row's toggle and root layout. The popup menu button is shown only while this
	 * is GONE.
	 */
	int itemVisibility = View.GONE;

	public GalleryAdapter(Activity activity, ArrayList<FileItem> items, boolean hideMenuButton)
	{
		this.hideMenuButton = hideMenuButton;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		this.items = items;
		if (GalleryAdapter.layoutRes == R.layout.raw_item_grid)
		{
			gridMode = true;
		}
		else
		{
			gridMode = false;
		}
		// Icon sizes scale from a 720-pixel reference on the shorter screen side and are written
		// back into AppConstants for other code to read. Portrait with width 1080 gives list
		// 1080*100/720 = 150 and grid 1080*134/720 = 201. Landscape with height 1080 gives grid
		// 1080*114/720 = 171. Multiplying before dividing keeps the integer result from losing
		// precision.
		if (isLandscape(activity.getResources().getConfiguration().orientation))
		{
			AppConstants.listIconSize = height * 100 / 720;
			AppConstants.gridIconSize = height * 114 / 720;
		}
		else
		{
			AppConstants.listIconSize = width * 100 / 720;
			AppConstants.gridIconSize = width * 134 / 720;
		}
		listIconParams = new RelativeLayout.LayoutParams(AppConstants.listIconSize, AppConstants.listIconSize);
		gridIconParams = new RelativeLayout.LayoutParams(AppConstants.gridIconSize, AppConstants.gridIconSize);
		menuParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Icons are centred in their parent only in portrait. In landscape they keep the default
		// top-left placement.
		if (!isLandscape(activity.getResources().getConfiguration().orientation))
		{
			listIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			gridIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			listIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
	}

	/**
	 * Asks before sharing. The positive button starts the size check and copy in
	 * ShareClickListener, and the negative button only closes the dialog.
	 */
	private void showShareConfirm(FileItem item)
	{
		AlertDialog.Builder builder;
		// The Material light alert theme exists only from Lollipop on. Older platforms get the
		// default dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		}
		else
		{
			builder = new AlertDialog.Builder(activity);
		}
		builder.setTitle("Confirm");
		// The message names the type as Video or Picture. Every other type, folders included, is
		// called a text file.
		builder.setMessage("Share " + (item.type == AppConstants.TYPE_VIDEO ? "Video" : item.type == AppConstants.TYPE_IMAGE ? "Picture" : "Text File") + " outside locker? Locker will close during share.");
		builder.setPositiveButton("SHARE", new ShareClickListener(item));
		builder.setNegativeButton("CANCEL", new CancelClickListener());

		AlertDialog confirmDialog = builder.create();
		confirmDialog.show();
	}

	/**
	 * Only ORIENTATION_LANDSCAPE yields true. Portrait, undefined and any other value yield false.
	 */
	private boolean isLandscape(int orientation)
	{
		boolean isLandscape = false;
		switch (orientation)
		{
			case Configuration.ORIENTATION_LANDSCAPE:
				isLandscape = true;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				isLandscape = false;
				break;

			default:
				break;
		}
		return isLandscape;
	}

	/**
	 * Only resets the flags. It does not call notifyDataSetChanged, so toggles already on screen
	 * keep their state until the next redraw.
	 */
	public void clearSelection()
	{
		for (FileItem item : items)
		{
			item.checked = false;
		}
	}

	/**
	 * Does not refresh the list. The value is applied as each row is next bound in getView.
	 */
	public void setItemVisibility(int visibility)
	{
		this.itemVisibility = visibility;
	}

	// Copies the file into a hidden folder and shares the copy from there
	public void shareFile(String filePath)
	{
		// The copy goes under the app's folder in external storage, inside a subfolder whose name
		// starts with a dot. Its parent folders are created on first use.
		File noMediaDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + activity.getPackageName() + "/" + ".noMedia");
		if (!noMediaDir.exists())
		{
			noMediaDir.mkdirs();
		}
		// The copy keeps the source file name, so a later share of a file with the same name
		// reuses this path.
		File noMediaFile = new File(noMediaDir.getAbsolutePath() + "/" + new File(filePath).getName());
		// The copy runs off the UI thread. AsyncTask.execute must be called from the UI thread.
		new CopyFileTask(filePath, noMediaFile.getAbsolutePath()).execute();
	}

	/**
	 * Returns a new list in adapter order holding the same FileItem objects, or an empty list when
	 * nothing is checked.
	 */
	public ArrayList<FileItem> getSelectedItems()
	{
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		for (FileItem item : this.items)
		{
			if (item.isChecked())
			{
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * Sets the flag without redrawing. A position outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public void selectItem(int position)
	{
		items.get(position).setChecked(true);
	}

	/**
	 * Same filter as getSelectedItems, but it collects each item's path string.
	 */
	public ArrayList<String> getSelectedPaths()
	{
		ArrayList<String> selectedItems = new ArrayList<String>();
		for (FileItem item : items)
		{
			if (item.isChecked())
			{
				selectedItems.add(item.path);
			}
		}
		return selectedItems;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids are not stable when items are inserted or
		// removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A row is reused only if one is offered and tagged is true. Otherwise a new row and
		// holder are built and the listeners are attached once, at inflation.
		if (convertView == null || tagged == false)
		{
			convertView = inflater.inflate(layoutRes, null);
			holder = new ViewHolder();
			tagged = true;
			holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.ll_main);
			// The whole row toggles selection on touch. See ItemTouchListener.
			holder.rootLayout.setOnTouchListener(new ItemTouchListener());

			holder.nameView = (TextView) convertView.findViewById(R.id.textView1);
			holder.nameView.setTypeface(AppUtils.typeface);
			holder.checkBox = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
			holder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener());
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.checkBox.setVisibility(itemVisibility);
		holder.rootLayout.setVisibility(itemVisibility);

		// Long names are shortened to 12 characters in grid mode and 20 in list mode, then two
		// dots are added. "summer_vacation_beach.jpg" shows as "summer_vacation_beac.." in a list
		// and "summer_vacat.." in a grid.
		String itemName = items.get(position).name;
		if (gridMode)
		{
			if (itemName.length() > 12)
				itemName = itemName.substring(0, 12) + "..";
		}
		else
		{
			if (itemName.length() > 20)
				itemName = itemName.substring(0, 20) + "..";
		}

		holder.nameView.setText(itemName);
		// These three views are looked up again on every bind, and the holder fields are
		// overwritten each time.
		holder.iconView = (ImageView) convertView.findViewById(R.id.imageButton1);
		holder.maskView = (ImageView) convertView.findViewById(R.id.ivMask);
		holder.popupView = (ImageView) convertView.findViewById(R.id.iv_popup);
		// The menu button is shown only while item toggles are hidden. hideMenuButton then hides
		// it in every case.
		holder.popupView.setVisibility(itemVisibility == View.GONE ? View.VISIBLE : View.GONE);
		if (hideMenuButton)
		{
			holder.popupView.setVisibility(View.GONE);
		}
		else
		{
			// A new listener is attached on each bind so it carries the position this recycled row
			// now shows.
			holder.popupView.setOnClickListener(new ItemMenuClickListener(position));
		}
		// Highlighted items get a border on the icon's parent. The video branch below replaces
		// that background with a green border, so videos never show the highlight.
		if (items.get(position).highlighted)
		{
			((RelativeLayout) holder.iconView.getParent()).setBackgroundResource(R.drawable.borderxml);
		}
		else
		{
			((RelativeLayout) holder.iconView.getParent()).setBackgroundResource(0);
		}
		String path = items.get(position).path;
		int type = items.get(position).type;
		if (type == AppConstants.TYPE_VIDEO)
		{
			if (gridMode)
			{
				holder.iconView.setLayoutParams(gridIconParams);
			}
			else
			{
				holder.iconView.setLayoutParams(listIconParams);
			}
			// Videos get the play overlay image on top of a thumbnail that Glide loads from the
			// file path. error_video shows while loading or if no frame can be read.
			holder.maskView.setVisibility(View.VISIBLE);
			((RelativeLayout) holder.iconView.getParent()).setBackgroundResource(R.drawable.green_borderxml);
			holder.maskView.setImageResource(R.drawable.video_thumb);
			Glide.with(activity).load(path).centerCrop().crossFade().placeholder(R.drawable.error_video).error(R.drawable.error_video).into(holder.iconView);
		}
		else if (type == AppConstants.TYPE_FOLDER)
		{
			// Folders and text files use the wrap-content menuParams instead of the scaled icon
			// size and show a fixed grid or list drawable.
			holder.maskView.setVisibility(View.GONE);
			holder.iconView.setLayoutParams(menuParams);
			if (gridMode)
			{
				Glide.with(activity).load("").dontAnimate().placeholder(R.drawable.folder_icon_grid).into(holder.iconView);
			}
			else
			{
				Glide.with(activity).load("").dontAnimate().placeholder(R.drawable.folder_icon).into(holder.iconView);
			}
		}
		else if (type == AppConstants.TYPE_IMAGE)
		{
			holder.maskView.setVisibility(View.GONE);
			if (gridMode)
			{
				holder.iconView.setLayoutParams(gridIconParams);
			}
			else
			{
				holder.iconView.setLayoutParams(listIconParams);
			}
			// DiskCacheStrategy.NONE keeps Glide from writing these image thumbnails to its disk
			// cache.
			Glide.with(activity).load(path).placeholder(R.drawable.error_image).centerCrop().error(R.drawable.error_image).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.iconView);
		}
		else if (type == AppConstants.TYPE_TEXT)
		{
			holder.maskView.setVisibility(View.GONE);
			holder.iconView.setLayoutParams(menuParams);
			if (gridMode)
			{
				Glide.with(activity).load("").dontAnimate().placeholder(R.drawable.text_icon_grid).into(holder.iconView);
			}
			else
			{
				Glide.with(activity).load("").dontAnimate().placeholder(R.drawable.text_icon).into(holder.iconView);
			}
		}
		// Tags must be set before setChecked. setChecked fires CheckedChangeListener, which reads
		// the tag to know which item to update.
		holder.checkBox.setTag(position);
		holder.rootLayout.setTag(position);
		holder.checkBox.setChecked(items.get(position).checked);
		return convertView;
	}

	/**
	 * On ACTION_UP it inverts the item's checked flag and redraws the list. Returning true
	 * consumes every touch event, so the row gets no click or long-click handling of its own.
	 */
	class ItemTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				int position = (Integer) v.getTag();
				items.get(position).setChecked(!items.get(position).checked);
				notifyDataSetChanged();
			}
			return true;
		}
	}

	/**
	 * Holds the position the row showed when it was bound and opens the item menu anchored to the
	 * tapped button.
	 */
	class ItemMenuClickListener implements View.OnClickListener
	{
		private final int position;

		ItemMenuClickListener(int position)
		{
			this.position = position;
		}

		/**
		 * Share is offered only for files. Share, rename and move receive the FileItem itself,
		 * while delete and restore receive the position, because MainActivity resolves those by
		 * position.
		 */
		private void showPopupMenu(View anchor, int position)
		{
			final PopupWindow popup = new PopupWindow(activity);
			FileItem item = (FileItem) getItem(position);
			View layout = activity.getLayoutInflater().inflate(R.layout.pop_menu_item, null);
			if (item.isFile)
			{
				layout.findViewById(R.id.item_share).setOnClickListener(new ShareMenuListener(popup, item));
			}
			else
			{
				layout.findViewById(R.id.item_share).setVisibility(View.GONE);
			}

			layout.findViewById(R.id.item_rename).setOnClickListener(new RenameMenuListener(popup, item));
			layout.findViewById(R.id.item_move).setOnClickListener(new MoveMenuListener(popup, item));
			layout.findViewById(R.id.item_delete).setOnClickListener(new DeleteMenuListener(popup, position));
			layout.findViewById(R.id.item_restore).setOnClickListener(new RestoreMenuListener(popup, position));

			popup.setContentView(layout);
			// Set content width and height
			popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// The popup is given a background drawable, made outside-touchable and made focusable,
			// so that touching outside it or pressing back closes it.
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setOutsideTouchable(true);
			popup.setFocusable(true);
			// The width is fixed at 150dp converted to pixels, and the height wraps the menu
			// content.
			popup.setWidth((int) AppUtils.dpToPx(150.0F, activity));
			// Show anchored to button
			popup.showAsDropDown(anchor, 10, -100);
		}

		/**
		 * Closes the menu before opening the share confirmation so the two are never on screen
		 * together.
		 */
		class ShareMenuListener implements View.OnClickListener
		{
			private final PopupWindow popup;
			private final FileItem item;

			ShareMenuListener(PopupWindow popup, FileItem item)
			{
				this.popup = popup;
				this.item = item;
			}

			@Override
			public void onClick(View v)
			{
				popup.dismiss();
				showShareConfirm(item);
			}
		}

		class RenameMenuListener implements View.OnClickListener
		{
			private final PopupWindow popup;
			private final FileItem item;

			RenameMenuListener(PopupWindow popup, FileItem item)
			{
				this.popup = popup;
				this.item = item;
			}

			@Override
			public void onClick(View v)
			{
				// Builds the rename dialog from a shared layout. The rename row is shown and the
				// create row is hidden.
				popup.dismiss();
				final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.custom_dialog, null);
				TextView title = ((TextView) view.findViewById(R.id.textView1));
				title.setTypeface(AppUtils.typeface);
				title.setText("Rename");
				view.findViewById(R.id.rlRename).setVisibility(View.VISIBLE);
				view.findViewById(R.id.rlCreate).setVisibility(View.GONE);
				RelativeLayout cancelButton = (RelativeLayout) view.findViewById(R.id.rlCancel);
				EditText editText = (EditText) view.findViewById(R.id.editText1);
				if (item.isFile)
				{
					editText.setHint("Enter file name");
				}
				// For files, only the base name is offered for editing. The extension is added
				// back from the current file name when the rename is confirmed. A name without a
				// dot has no extension and is offered whole.
				String itemName = item.isFile && item.name.contains(".") ? item.name.substring(0, item.name.lastIndexOf(".")) : item.name;
				editText.setText(itemName);
				try
				{
					// Puts the cursor at the end of the prefilled name. Any exception from
					// setSelection is ignored.
					editText.setSelection(itemName.length());
				}
				catch (Exception e)
				{
				}
				editText.setTypeface(AppUtils.typeface);
				view.findViewById(R.id.rlRename).setOnClickListener(new RenameConfirmListener(item, editText, dialog));
				cancelButton.setOnClickListener(new RenameCancelListener(dialog));
				dialog.setContentView(view);
				dialog.show();
			}

			class RenameCancelListener implements View.OnClickListener
			{
				private final Dialog dialog;

				RenameCancelListener(Dialog dialog)
				{
					this.dialog = dialog;
				}

				@Override
				public void onClick(View arg0)
				{
					dialog.dismiss();
				}
			}

			class RenameConfirmListener implements View.OnClickListener
			{
				private final FileItem item;
				private final EditText editText;
				private final Dialog dialog;

				RenameConfirmListener(FileItem item, EditText editText, Dialog dialog)
				{
					this.item = item;
					this.editText = editText;
					this.dialog = dialog;
				}

				@Override
				public void onClick(View confirmButton)
				{
					// The confirm button is disabled while this runs. Each rejection path turns it
					// back on, and on success the dialog closes instead.
					confirmButton.setClickable(false);
					File f = new File(item.path);
					String fileName = f.getName();
					String name = editText.getText().toString();
					String extension = "";
					// An empty name is rejected. Folders and files without a dot get no extension.
					// For a file "a.jpg" renamed to "b", the target is "b.jpg" in the same parent folder.
					if (name.length() > 0)
					{
						// The extension is taken from the name on disk, not from the typed text,
						// so a typed dot does not replace it. Typing "b.png" for "a.jpg" gives
						// "b.png.jpg".
						if (!f.isDirectory() && fileName.contains("."))
						{
							extension = "." + fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
						}
						File newFile = new File(f.getParent() + "/" + name + extension);
						// A name that already exists in the folder is rejected before any rename
						// is tried. That stops renameTo from being asked to replace an existing
						// entry.
						if (newFile.exists())
						{
							ToastUtils.showToast(activity, "Name already exists. try another name");
							confirmButton.setClickable(true);
						}
						else if (!f.renameTo(newFile))
						{
							// renameTo only reports failure as false, so the toast cannot say why
							// it failed.
							ToastUtils.showToast(activity, "Rename failed. try another name");
							confirmButton.setClickable(true);
						}
						else
						{
							if (item.isFile)
							{
								// The item is updated in place so the redraw shows the new name,
								// and later actions use the new path, without reloading the list.
								item.name = name + extension;
								item.path = newFile.getPath();
								dialog.dismiss();
								notifyDataSetChanged();
							}
							else
							{
								f.delete();
								item.name = name + extension;
								item.path = newFile.getPath();
								dialog.dismiss();
								notifyDataSetChanged();
							}
						}

					}
					else
					{
						ToastUtils.showToast(activity, "Enter Some name first.");
						confirmButton.setClickable(true);
					}
				}
			}
		}

		class MoveMenuListener implements View.OnClickListener
		{
			private final PopupWindow popup;
			private final FileItem item;

			MoveMenuListener(PopupWindow popup, FileItem item)
			{
				this.popup = popup;
				this.item = item;
			}

			@Override
			public void onClick(View v)
			{
				popup.dismiss();
				Intent intent = new Intent(activity, MoveFileActivity.class);
				intent.putExtra("filePath", item.path);
				// MoveFileActivity gets the source path as the "filePath" extra. Its result
				// returns to the activity's onActivityResult with request code 9510.
				activity.startActivityForResult(intent, 9510);
			}
		}

		class DeleteMenuListener implements View.OnClickListener
		{
			private final PopupWindow popup;
			private final int position;

			DeleteMenuListener(PopupWindow popup, int position)
			{
				this.popup = popup;
				this.position = position;
			}

			@Override
			public void onClick(View v)
			{
				popup.dismiss();
				final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
				LayoutInflater inflater = activity.getLayoutInflater();
				View view = inflater.inflate(R.layout.delete_dialog, null);
				dialog.setContentView(view);
				// The position is the one bound when the menu opened. If the list changed since,
				// it may point at a different item.
				view.findViewById(R.id.rlConfirm).setOnClickListener(new ConfirmDeleteListener(position, dialog));
				view.findViewById(R.id.rlCancel).setOnClickListener(new CancelDeleteListener(dialog));
				dialog.show();
			}

			class CancelDeleteListener implements View.OnClickListener
			{
				private final Dialog dialog;

				CancelDeleteListener(Dialog dialog)
				{
					this.dialog = dialog;
				}

				@Override
				public void onClick(View arg0)
				{
					dialog.dismiss();
				}
			}

			class ConfirmDeleteListener implements View.OnClickListener
			{
				private final int position;
				private final Dialog dialog;

				ConfirmDeleteListener(int position, Dialog dialog)
				{
					this.position = position;
					this.dialog = dialog;
				}

				@Override
				public void onClick(View arg0)
				{
					((MainActivity) activity).deleteItem(position);
					// The dialog is dismissed only after deleteItem returns.
					dialog.dismiss();
				}
			}
		}

		class RestoreMenuListener implements View.OnClickListener
		{
			private final PopupWindow popup;
			private final int position;

			RestoreMenuListener(PopupWindow popup, int position)
			{
				this.popup = popup;
				this.position = position;
			}

			@Override
			public void onClick(View v)
			{
				popup.dismiss();

				// Restores default to a folder named after the app in primary external storage,
				// and this default is set only when no export path exists yet.
				if (AppConstants.exportPath == null)
					AppConstants.exportPath = Environment.getExternalStorageDirectory() + "/" + activity.getResources().getString(R.string.app_name);
				final ArrayList<String> names = new ArrayList<String>();
				final ArrayList<String> paths = new ArrayList<String>();
				// names and paths are filled in parallel, so a tapped row index in the chooser
				// picks the matching path.
				names.add("Calculator folder (internal memory)");
				paths.add(AppConstants.exportPath);
				// getExternalFilesDirs returns one directory per storage volume with the primary
				// volume first, so index 1 is a secondary volume such as a removable card.
				File externalDirs[] = ContextCompat.getExternalFilesDirs(activity, "Calculator");
				if (externalDirs != null && externalDirs.length > 1)
				{
					String filePath = new File(externalDirs[1], "").getAbsolutePath();
					// The app-specific part is cut out so the target sits at the volume root.
					// "<volume>/Android/data/<package>/files/Calculator" becomes
					// "<volume>/Calculator". If that pattern does not match, the path still holds
					// the package name and no card option is offered.
					filePath = filePath.replace("/Android/data/" + activity.getPackageName() + "/files", "");
					if (!filePath.contains(activity.getPackageName()))
					{
						names.add("Calculator folder (external sdcard)");
						paths.add(filePath);
					}
				}
				final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
				LayoutInflater inflater = activity.getLayoutInflater();
				View view = inflater.inflate(R.layout.dialog_restore_chooser, null);
				((TextView) view.findViewById(R.id.textView1)).setTypeface(AppUtils.typeface);
				ListView lvDirs = (ListView) view.findViewById(R.id.lvDirs);
				DirListAdapter adapter = new DirListAdapter(names, paths, activity);
				lvDirs.setAdapter(adapter);
				lvDirs.setOnItemClickListener(new RestoreDirItemClickListener(dialog, paths, position));
				dialog.setContentView(view);
				dialog.show();
			}

			class RestoreDirItemClickListener implements AdapterView.OnItemClickListener
			{
				private final Dialog dialog;
				private final ArrayList<String> paths;
				private final int position;

				RestoreDirItemClickListener(Dialog dialog, ArrayList<String> paths, int position)
				{
					this.dialog = dialog;
					this.paths = paths;
					this.position = position;
				}

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int row, long arg3)
				{
					dialog.dismiss();
					// The chosen folder is stored in AppConstants.exportPath and created if
					// missing before MainActivity.exportItem is called for this position.
					AppConstants.exportPath = paths.get(row);
					if (AppConstants.exportPath == null)
						AppConstants.exportPath = Environment.getExternalStorageDirectory() + "/" + activity.getResources().getString(R.string.app_name);
					File folder = new File(AppConstants.exportPath);
					if (!folder.exists())
						folder.mkdirs();
					((MainActivity) activity).exportItem(position);

				}
			}
		}

		@Override
		public void onClick(View v)
		{
			showPopupMenu(v, position);
		}
	}

	/**
	 * Fires both for user taps and for the setChecked call in getView, which writes back the value
	 * the item already holds.
	 */
	class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked)
		{
			int position = (Integer) v.getTag();
			items.get(position).setChecked(isChecked);
		}
	}

	class ShareClickListener implements DialogInterface.OnClickListener
	{
		private final FileItem item;

		ShareClickListener(FileItem item)
		{
			this.item = item;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();

			// Integer division truncates the size to whole megabytes, so a 200.9 MB file counts as
			// 200 and may be shared. A missing file has length 0, passes the check and then fails
			// in the copy.
			long size = new File(item.path).length() / (1024 * 1024);
			if (size > 200)
			{
				final Dialog sDialog = new Dialog(activity, R.style.CustomDialogTheme);
				LayoutInflater inflater = activity.getLayoutInflater();
				View view = inflater.inflate(R.layout.delete_dialog, null);
				sDialog.setContentView(view);
				((TextView) view.findViewById(R.id.textView1)).setText("Size Limit!!!!");
				((TextView) view.findViewById(R.id.tv_dialogText)).setText("sorry, you can not share more than 200 MB of file from locker at a time. \nyou tried to share " + size + " MB file");
				((TextView) view.findViewById(R.id.tvDelete)).setText("OK");
				view.findViewById(R.id.rlCancel).setVisibility(View.GONE);
				// With the cancel button hidden, this OK button is the only way to close the
				// size-limit notice.
				view.findViewById(R.id.rlConfirm).setOnClickListener(new ShareLimitDismissListener(sDialog));
				sDialog.show();
			}
			else
			{
				shareFile(item.path);
			}
		}

		class ShareLimitDismissListener implements View.OnClickListener
		{
			private final Dialog sDialog;

			ShareLimitDismissListener(Dialog sDialog)
			{
				this.sDialog = sDialog;
			}

			@Override
			public void onClick(View arg0)
			{
				sDialog.dismiss();
			}
		}
	}

	class CancelClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}
	}

	@SuppressLint("NewApi")
	class CopyFileTask extends AsyncTask<Void, Void, Void>
	{
		private final String sourcePath;
		private final String destPath;
		/**
		 * Set only after the copy finishes without an IOException. It stays false on failure, and
		 * onPostExecute checks it.
		 */
		ProgressDialog progressDialog;
		boolean copied;

		CopyFileTask(String sourcePath, String destPath)
		{
			this.sourcePath = sourcePath;
			this.destPath = destPath;
		}

		@Override
		protected void onPreExecute()
		{
			// The progress dialog cannot be cancelled, so the user waits until the copy ends.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("preparing...");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				FileUtils.copyFile(new File(sourcePath), new File(destPath));
				copied = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				// Clear the shared copy again after five minutes
				AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(activity, ClearCacheService.class);
				// A fixed request code with FLAG_UPDATE_CURRENT always yields the same
				// PendingIntent, so each share replaces the pending alarm. The five-minute timer
				// restarts from the latest share.
				PendingIntent pendingIntent = PendingIntent.getService(activity, 520, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				// 300000 ms is five minutes. The alarm is scheduled even when the copy failed.
				alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000, pendingIntent);
				progressDialog.dismiss();
				if (!copied)
				{
					ToastUtils.showToast(activity, "Share failed");
					return;
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(destPath).toLowerCase());
				share.setType(type != null ? type : "*/*");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(destPath)));
				activity.startActivity(Intent.createChooser(share, "Share image using"));
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Caches a row's child views in the row's tag so a reused row can skip its findViewById calls.
	 */
	private class ViewHolder
	{
		TextView nameView;
		ToggleButton checkBox;
		ImageView maskView;
		ImageView iconView;
		ImageView popupView;
		LinearLayout rootLayout;
	}
}
