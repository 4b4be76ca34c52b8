/*
 * Shows the wallpapers found under assets/bg in a three-column grid. A tap writes the chosen one,
 * scaled to the screen, as files/lock_bg.jpg. The inner adapter reads the same wallpapers array
 * that onCreate fills, so grid positions index it directly; RESULT_OK is set only when the file
 * was written.
 */
package dorvevo.applock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The lock screen wallpapers of assets/bg; the one tapped is saved as files/lock_bg.jpg.
 */
public class BackGroundsActivity extends Activity implements AdapterView.OnItemClickListener {

	String[] wallpapers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A missing or unreadable folder leaves an empty grid instead of failing.
			wallpapers = getAssets().list("bg");
		} catch (IOException e) {
			wallpapers = new String[0];
		}
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		grid.setAdapter(new WallpaperAdapter());
		grid.setOnItemClickListener(this);
		setContentView(grid);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Loaded at the full screen pixel size, so the saved image matches the screen.
		Bitmap wallpaper = AppUtils.loadWallpaper(this, "bg/" + wallpapers[position], metrics.widthPixels, metrics.heightPixels);
		try {
			FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "lock_bg.jpg"));
			// JPEG at quality 90, overwriting any earlier choice.
			wallpaper.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK);
		} catch (IOException e) {
			ToastUtils.showToast(this, "Could not save the background");
		}
		// The screen closes after a tap whether or not the save worked.
		finish();
	}

	class WallpaperAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return wallpapers.length;
		}

		@Override
		public Object getItem(int position) {
			return wallpapers[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view on every call, with no recycling, so each cell decodes its asset again.
			ImageView image = new ImageView(BackGroundsActivity.this);
			int height = (int) AppUtils.dpToPx(200, BackGroundsActivity.this);
			image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
			// Thumbnails are decoded half as wide as tall; for example, 200 dp at density 2 gives
			// 200x400 px.
			image.setImageBitmap(AppUtils.loadWallpaper(BackGroundsActivity.this, "bg/" + wallpapers[position], height / 2, height));
			return image;
		}
	}
}
