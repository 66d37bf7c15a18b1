/*
 * Grid adapter for a blank mapSize by mapSize board. Each cell is an invisible but clickable
 * ic_empty image.
 */
package com.mimetec.lite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class MapEmptyAdapter extends BaseAdapter {
	private Context context;
	private int mapSize;

	public MapEmptyAdapter(Context c, int mapSize) {
		context = c;
		this.mapSize = mapSize;
	}

	@Override
	public int getCount() {
		return mapSize * mapSize;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			imageView = (ImageView) convertView;
		}
		// Every property is set on each call, so a recycled view comes out the same as a new one.
		imageView.setClickable(true);
		imageView.setVisibility(View.INVISIBLE);
		imageView.setImageResource(R.drawable.ic_empty);
		imageView.setPadding(0, 0, 0, 0);
		imageView.setAdjustViewBounds(true);
		return imageView;
	}
}
