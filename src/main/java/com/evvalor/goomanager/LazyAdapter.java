/*
 * Backs a list with two parallel arrays: captions give the row count and each item, and the icon
 * at the same index names the drawable that ImageLoader shows beside that caption. icons must be
 * at least as long as captions, or getView fails on the later rows.
 */
package com.evvalor.goomanager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List rows of an icon, named by its drawable, beside a caption.
 */
public class LazyAdapter extends BaseAdapter {
	private String[] icons;
	private String[] captions;
	private LayoutInflater inflater;
	public ImageLoader imageLoader;

	public LazyAdapter(Activity activity, String[] icons, String[] captions) {
		this.icons = icons;
		this.captions = captions;
		inflater = LayoutInflater.from(activity);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public int getCount() {
		return captions.length;
	}

	public Object getItem(int position) {
		return captions[position];
	}

	public long getItemId(int position) {
		// A row's id is simply its index.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// A recycled row already has the layout, so only its text and image are set again.
			row = inflater.inflate(R.layout.item, parent, false);
		}
		((TextView) row.findViewById(R.id.text)).setText(captions[position]);
		imageLoader.displayImage(icons[position], (ImageView) row.findViewById(R.id.image));
		return row;
	}
}
