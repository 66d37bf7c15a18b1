/*
 * List adapter that builds each row from the array_score_details layout. It keeps the
 * pawn-to-amount map as two parallel lists, so one row position picks both a pawn and its amount.
 * Each getView call inflates a new row view instead of reusing convertView.
 */
package com.mimetec.lite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimetec.lite.core.Pawn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScoreDetailsArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<Pawn> pawnsList = new ArrayList<Pawn>();
	private final ArrayList<Integer> pawnsAmountList = new ArrayList<Integer>();
	private final int ia_level;

	public ScoreDetailsArrayAdapter(Context context, String[] values, HashMap<Pawn, Integer> pawnsMap, int level) {
		super(context, R.layout.array_score_details, values);
		this.context = context;
		this.ia_level = level;
		// Both lists are filled in the same loop, so index i in each list refers to the same map
		// entry. Their order follows the HashMap's iteration order, not the order of values.
		for(Map.Entry<Pawn, Integer> entry : pawnsMap.entrySet()) {
			pawnsList.add(entry.getKey());
			pawnsAmountList.add(entry.getValue());
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.array_score_details, parent, false);
		
		ImageView pawnImageView = (ImageView) rowView.findViewById(R.id.pawnImageView);
		TextView pawnTextView = (TextView) rowView.findViewById(R.id.pawnTextView);
		TextView pawnTextView2 = (TextView) rowView.findViewById(R.id.pawnTextView2);
		

		// position must be less than the map size, because the lists hold one element per map
		// entry.
		Pawn pawn = pawnsList.get(position);
		int pawnAmount = pawnsAmountList.get(position);

		return rowView;
	}
}
