/*
 * Gallery adapter that repeats the Map.MAP_ICON backgrounds across 1200 positions, so the strip
 * can be scrolled a long way in either direction. Only the icon whose index equals selBackground
 * gets the primaryDark backdrop and is clickable.
 */
package com.mimetec.lite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.mimetec.lite.core.Map;

public class MapBackgroundAdapter extends BaseAdapter {
	private Context context;
	private int selBackground;

	public MapBackgroundAdapter(Context c, int selBackground) {
		context = c;
		this.selBackground = selBackground;
	}

	@Override
	public int getCount() {
		// Fixed length; each position wraps onto MAP_ICON through the modulo in getView.
		return 1200;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public int getColor(int position) {
		// Returns the position unchanged, without reducing it modulo MAP_ICON.length.
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// With 5 icons, position 12 gives index 2. A negative position would leave a negative
		// remainder in Java (-3 % 5 is -3), which the next line lifts to 2.
		int i = pos % Map.MAP_ICON.length;
		if (i < 0)
			i += Map.MAP_ICON.length;
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setAdjustViewBounds(true);
			Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
					Gallery.LayoutParams.WRAP_CONTENT,
					Gallery.LayoutParams.FILL_PARENT);
			imageView.setLayoutParams(layoutParams);
		} else {
			imageView = (ImageView) convertView;
			// A recycled view may still carry the selected background's highlight.
			imageView.setBackgroundResource(0);
			imageView.setClickable(false);
		}
		imageView.setImageResource(Map.MAP_ICON[i]);
		// Only the selected background gets the highlight.
		if (i == selBackground) {
			imageView.setBackgroundColor(context.getResources().getColor(
					R.color.primaryDark));
			imageView.setClickable(true);
		}
		return imageView;
	}
}
