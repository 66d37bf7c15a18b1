/*
 * Spinner adapter that builds every row, closed or dropped down, from the array_ia layout in the
 * app's asset font. The label for each row comes from the IA level table.
 */
package com.mimetec.lite;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mimetec.lite.core.IA;

public class IAArrayAdapter extends ArrayAdapter<String> {
	private final Context context;

	public IAArrayAdapter(Context context, int textViewResourceId,
			String[] values) {
		super(context, textViewResourceId, values);
		this.context = context;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so each row and its
		// typeface are created afresh.
		View rowView = inflater.inflate(R.layout.array_ia, parent, false);
		TextView iaTextView = (TextView) rowView
				.findViewById(R.id.iaTextView);
		Typeface font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font));
		iaTextView.setTypeface(font);
		// The label is the string resource at IA.IA_LEVEL[position], not the values array. The
		// values array only sets the row count, so it must not be longer than IA.IA_LEVEL.
		iaTextView.setText(context.getResources().getString(IA.IA_LEVEL[position]));
		
		return rowView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.array_ia, parent, false);
		TextView iaTextView = (TextView) rowView
				.findViewById(R.id.iaTextView);
		Typeface font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font));
		iaTextView.setTypeface(font);
		iaTextView.setText(context.getResources().getString(IA.IA_LEVEL[position]));
		
		return rowView;
	}
}
