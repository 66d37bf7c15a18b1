/*
 * Spinner adapter for board sizes. Each row, in both the closed and the drop-down view, is
 * inflated from array_map in the asset font and reads "N x N" for Map.MAP_SIZE[position].
 */
package com.mimetec.lite;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mimetec.lite.core.Map;

public class MapSizeArrayAdapter extends ArrayAdapter<String> {
	private final Context context;

	public MapSizeArrayAdapter(Context context, int textViewResourceId,
			String[] values) {
		super(context, textViewResourceId, values);
		this.context = context;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row and typeface are created on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.array_map, parent, false);
		TextView mapTextView = (TextView) rowView
				.findViewById(R.id.mapTextView);
		Typeface font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font));
		mapTextView.setTypeface(font);

		// The label comes from Map.MAP_SIZE, not from the values array, whose length only sets the
		// row count. For example, a size of 8 reads "8 x 8".
		mapTextView.setText(Map.MAP_SIZE[position] + " x "
				+ Map.MAP_SIZE[position]);

		return rowView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.array_map, parent, false);
		TextView mapTextView = (TextView) rowView
				.findViewById(R.id.mapTextView);
		Typeface font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font));
		mapTextView.setTypeface(font);

		mapTextView.setText(Map.MAP_SIZE[position] + " x "
				+ Map.MAP_SIZE[position]);

		return rowView;
	}

}
