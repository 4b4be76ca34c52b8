/*
 * Feeds a list view from two parallel lists: row i shows names[i] on the first text line and
 * paths[i] on the second, and the row's item is the path. The constructor keeps the caller's lists
 * themselves, so their later changes show once notifyDataSetChanged is called.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists folders by name, with the path under each name.
 */
public class DirListAdapter extends BaseAdapter {

	/**
	 * Parallel to paths; its size is the row count, so paths needs at least as many entries.
	 */
	ArrayList<String> names;
	ArrayList<String> paths;
	LayoutInflater inflater;

	public DirListAdapter(ArrayList<String> names, ArrayList<String> paths, Context context) {
		this.names = names;
		this.paths = paths;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only its two texts are set again.
		if (convertView == null)
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(names.get(position));
		((TextView) convertView.findViewById(android.R.id.text2)).setText(paths.get(position));
		return convertView;
	}
}
