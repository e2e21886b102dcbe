package com.evvalor.goomanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * Loads the app's drawables by name, keeps them cached, and shows the stub image for a name it
 * can't find.
 */
public class ImageLoader {
	private Context context;
	private HashMap<String, Drawable> cache = new HashMap<String, Drawable>();

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void displayImage(String name, ImageView imageView) {
		Drawable image = cache.get(name);
		if (image == null) {
			int id = context.getResources().getIdentifier(name, "drawable",
					context.getPackageName());
			image = context.getResources().getDrawable(id != 0 ? id : R.drawable.stub);
			cache.put(name, image);
		}
		imageView.setImageDrawable(image);
	}

	public void clearCache() {
		cache.clear();
	}
}
