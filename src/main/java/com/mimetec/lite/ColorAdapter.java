/*
 * Feeds a gallery with pawn color images that repeat in a cycle, so the gallery looks endless.
 * getView wraps each position onto Pawn.PAWN_COLOR, then marks the entry equal to selColor with a
 * highlight background and the entry equal to unselColor as faded; both fields hold a one-based
 * color number minus one so they compare directly with the wrapped index.
 */
package com.mimetec.lite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.mimetec.lite.core.Pawn;

/**
 * Adapter for the pawn color gallery. The pawn color images repeat so the gallery
 * appears unlimited; the selected color is highlighted and the unselected one is dimmed.
 * @see BaseAdapter
 */
public class ColorAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Zero-based index of the selected color; the constructor receives a one-based color number.
	 */
	private int selColor;
	private int unselColor;
	
	public ColorAdapter(Context c, int selColor, int unselColor) {
		this.context = c;
		//selected color is the index
		this.selColor = selColor-1;
		//unselected color is the index
		this.unselColor = unselColor-1;
	}
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		//large count to simulate an infinite loop
		return 1200;
	}
	/**
	 * Return the color located in the position passed to the getView. 
	 * @param position	Position of the gallery
	 * @return	The color for the position
	 */
	public int getColor(int position){
		// Wraps the position like getView, then turns it into a one-based color number, undoing the
		// minus one applied in the constructor.
		return position%Pawn.PAWN_COLOR.length+1;
	}
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ImageView imageView; 
		// Wraps the position into the color array; the negative check keeps the index valid
		// because Java's remainder takes the sign of the dividend. Example: with five colors,
		// position 12 becomes 2.
		pos %= Pawn.PAWN_COLOR.length;
		if(pos < 0) pos += Pawn.PAWN_COLOR.length;
		// A new view is built only when no recycled one is offered.
		if(convertView==null){
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setAdjustViewBounds(true);
			Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
					Gallery.LayoutParams.WRAP_CONTENT, 
					Gallery.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(layoutParams);
		}
		else{
			imageView = (ImageView) convertView;
			// A recycled view may still carry another color's highlight, fading or clickable flag.
			imageView.setBackgroundResource(0);
			imageView.setAlpha(255);
			imageView.setClickable(false);
		}
		imageView.setImageResource(Pawn.PAWN_COLOR[pos]);
		// The selected color gets the dark primary background; the unselected one is drawn at
		// alpha 100 out of 255.
		if (pos==selColor){
			imageView.setBackgroundColor(context.getResources().getColor(R.color.primaryDark));
			imageView.setClickable(true);
		}
		if(pos==unselColor){
			imageView.setClickable(true);
			imageView.setAlpha(100);
		}
		imageView.setPadding(0, 0, 0, 0);
		imageView.setAdjustViewBounds(true);
		return imageView;
	}
}
