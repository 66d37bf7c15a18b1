/*
 * Grid adapter that draws the board as one ImageView per square, each showing its pawn's drawable.
 * Empty squares (color 0) are transparent and clickable, opponent pieces are clickable, and pieces
 * of the current player's color are not.
 */
package com.mimetec.lite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mimetec.lite.core.Map;
import com.mimetec.lite.core.Pawn;

public class MapAdapter extends BaseAdapter {
	private Context context;
	private Map map;
	private int color;

	public MapAdapter(Context c, Map map, int currentPlayerColor) {
		context = c;
		this.map = map;
		color = currentPlayerColor;
	}

	@Override
	public int getCount() {
		return map.getSize() * map.getSize();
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
		// Positions run row by row: with size 8, pos 19 is row 19 / 8 = 2, column 19 % 8 = 3.
		Pawn p = map.getPawn(pos / map.getSize(), pos % map.getSize());
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			imageView = (ImageView) convertView;
			// A recycled view may have been an empty square, faded out or hidden.
			imageView.setAlpha(255);
			imageView.setVisibility(View.VISIBLE);
		}

		if (p != null) {
			imageView.setImageResource(p.getDrawable());
			// Color 0 marks an empty square
			if (p.getColor() == 0) {
				imageView.setClickable(true);
				imageView.setAlpha(0);
				// Empty squares whose row plus column is even, such as (0,0) or (2,4), are also
				// made invisible; the odd ones stay visible but fully transparent.
				if (((pos / map.getSize()) + (pos % map.getSize())) % 2 == 0) {
					imageView.setVisibility(View.INVISIBLE);
				}
			} else if (p.getColor() == color) {
				imageView.setClickable(false);
			} else if (p.getColor() != color) {
				imageView.setClickable(true);
			}
		}
		imageView.setPadding(0, 0, 0, 0);
		imageView.setAdjustViewBounds(true);
		return imageView;
	}
}
