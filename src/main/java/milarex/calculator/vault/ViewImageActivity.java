/*
 * Shows one picture full screen on a black background, scaled to fit. It takes the selected item
 * from the vault's static list and lets Glide load it into an ImageView built in code.
 */
package milarex.calculator.vault;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows the picture the vault opened (MainActivity.items at MainActivity.selectedPosition) full
 * screen.
 */
public class ViewImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle(getIntent().getStringExtra("name"));
		ImageView image = new ImageView(this);
		image.setBackgroundColor(Color.BLACK);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(image);
		// The intent carries only the title, so the static list and index must still hold the
		// opened item when this runs.
		FileItem item = MainActivity.items.get(MainActivity.selectedPosition);
		// Glide ties the load to this activity's lifecycle and shows error_image when the path
		// cannot be decoded.
		Glide.with(this).load(item.path).error(R.drawable.error_image).into(image);
	}
}
