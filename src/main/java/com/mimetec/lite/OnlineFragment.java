/*
 * Builds the online menu, whose three buttons each start OnlineGameActivity in a different mode
 * (resume, quick match or new match), but only while the host activity's Google API client is
 * connected; otherwise a "Not connected" toast is shown. Each click opens a DatabaseDAO just long
 * enough to read the "highlight" value. That value, the player's name and a basic map go into the
 * intent as extras. The host must be a ChoiceGameActivity, because onCreateView casts
 * getActivity() to it.
 */
package com.mimetec.lite;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mimetec.lite.core.Map;
import com.mimetec.lite.database.DatabaseDAO;

public class OnlineFragment extends Fragment {

	private ChoiceGameActivity main;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      	
        View v = inflater.inflate(R.layout.fragment_online, container, false);	
        // The cast requires the host to be a ChoiceGameActivity. The listeners below read its API
        // client and playerName through this field when clicked, not when the view is built.
        main = ((ChoiceGameActivity)getActivity());
        
        // Resume match
        final Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
        // The ids do not follow the mode order: button1 resumes, button3 quick-matches and button2
        // starts a new match.
        Button checkMatch = (Button)v.findViewById(R.id.button1);
        checkMatch.setTypeface(font);
        checkMatch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if (main.mGoogleApiClient.isConnected()) {
					DatabaseDAO db = new DatabaseDAO(main);
					db.open();
			        Intent gameIntent = new Intent(main, OnlineGameActivity.class);
			        gameIntent.putExtra(OnlineGameActivity.EXTRA_MODE, OnlineGameActivity.RESUME_MATCH);
			        gameIntent.putExtra("profile", main.playerName);
			        // All three buttons and OnlineGameActivity.startMatch pass the same
			        // getBasicMap arguments, so a change to the starting board must be made in
			        // each place.
			        gameIntent.putExtra("map", Map.getBasicMap(8, 1, 2));
			        gameIntent.putExtra("highlight", db.getValue("highlight"));
			        // The highlight value is already copied into the intent, so the database is
			        // closed before the activity starts.
			        db.close();
			        startActivity(gameIntent);
				} else {
					Util.showToast(main, "Not connected");
				}				
			}
		});
        
        // Quick match
        Button quickMatch = (Button)v.findViewById(R.id.button3);
        quickMatch.setTypeface(font);
        quickMatch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if (main.mGoogleApiClient.isConnected()) {
					DatabaseDAO db = new DatabaseDAO(main);
					db.open();
			        Intent gameIntent = new Intent(main, OnlineGameActivity.class);
			        gameIntent.putExtra(OnlineGameActivity.EXTRA_MODE, OnlineGameActivity.QUICK_MATCH);
			        gameIntent.putExtra("profile", main.playerName);
			        gameIntent.putExtra("map", Map.getBasicMap(8, 1, 2));
			        gameIntent.putExtra("highlight", db.getValue("highlight"));
			        db.close();
			        startActivity(gameIntent);
				} else {
					Util.showToast(main, "Not connected");
				}				
			}
		});
        
        // New match
        Button startMatch = (Button)v.findViewById(R.id.button2);
        startMatch.setTypeface(font);
        startMatch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if (main.mGoogleApiClient.isConnected()) {
					DatabaseDAO db = new DatabaseDAO(main);
					db.open();
			        Intent gameIntent = new Intent(main, OnlineGameActivity.class);
			        gameIntent.putExtra(OnlineGameActivity.EXTRA_MODE, OnlineGameActivity.NEW_MATCH);
			        gameIntent.putExtra("profile", main.playerName);
			        gameIntent.putExtra("map", Map.getBasicMap(8, 1, 2));
			        gameIntent.putExtra("highlight", db.getValue("highlight"));
			        db.close();
			        startActivity(gameIntent);
				} else {
					Util.showToast(main, "Not connected");
				}	
			}
		});

        return v;
	}
}
