package com.mimetec.lite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The squares of a mapSize by mapSize board under the pieces, row by row: white where row plus
 * column is even, black elsewhere.
 */
public class BoardAdapter extends BaseAdapter {
	private Context context;
	private int mapSize;

	public BoardAdapter(Context c, int mapSize) {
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
		if (((pos / mapSize) + (pos % mapSize)) % 2 == 0) {
			imageView.setImageResource(R.drawable.white);
		} else {
			imageView.setImageResource(R.drawable.black);
		}
		imageView.setPadding(0, 0, 0, 0);
		imageView.setAdjustViewBounds(true);
		return imageView;
	}
}
