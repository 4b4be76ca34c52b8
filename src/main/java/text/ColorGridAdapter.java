/*
 * Adapter that shows an array of colour ints as swatches: each item is a plain View, as wide as
 * its cell and 56 dp high, with the colour as its background.
 */
package text;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * One square swatch per colour.
 */
public class ColorGridAdapter extends BaseAdapter {

	Context context;
	int[] colors;

	public ColorGridAdapter(Context context, int[] colors) {
		this.context = context;
		this.colors = colors;
	}

	@Override
	public int getCount() {
		return colors.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the colour boxed as an Integer, which callers must unbox.
		return colors[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay stable only while the array is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views already carry their layout params, so only new views are sized. Every
		// view is recoloured, since a recycled one still shows its old colour.
		if (convertView == null) {
			convertView = new View(context);
			// Converts 56 dp to pixels; on an xhdpi screen with density 2 this is 112 px.
			int size = (int) (56 * context.getResources().getDisplayMetrics().density);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
		}
		convertView.setBackgroundColor(colors[position]);
		return convertView;
	}
}
