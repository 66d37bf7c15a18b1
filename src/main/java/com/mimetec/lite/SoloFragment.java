/*
 * Screen for setting up a game against the computer: the user picks both colors, the computer
 * level and the map size, then starts a new game or restores the saved solo game. Both buttons
 * build a SoloGameActivity intent with the same extras: profile, two colors, level, map, map size
 * and four rule values read from the database. They start it with request code 2 through the host
 * activity. The two gallery listeners share playerColor and computerColor and rebuild both
 * adapters, because each adapter takes the other side's color too.
 */
package com.mimetec.lite;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mimetec.lite.core.IA;
import com.mimetec.lite.core.Map;
import com.mimetec.lite.core.Pawn;
import com.mimetec.lite.core.Save;
import com.mimetec.lite.database.DatabaseDAO;

public class SoloFragment extends Fragment {
	private ChoiceGameActivity main;

	private ImageView playerFlag, computerFlag;
	private ImageView launchButton, restoreButton;

	private Gallery playerColorChooser, computerColorChooser;
	private Spinner computerSpinner;
	private Spinner mapSpinner;

	/**
	 * Colors are 1-based indexes into Pawn.PAWN_COLOR; by default the player gets color 1 and the
	 * computer color 2.
	 */
	private int playerColor = 1, computerColor = 2;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the solo game layout
		View v = inflater.inflate(R.layout.fragment_solo, container, false);
		// The host must be a ChoiceGameActivity, whose playerName and startActivityForResult the
		// button listeners use.
		main = (ChoiceGameActivity) getActivity();
		
		// Texts configuration
		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
		TextView txt = (TextView) v.findViewById(R.id.textView1);
		txt.setTypeface(font);
		TextView txt1 = (TextView) v.findViewById(R.id.playerTextView);
		txt1.setTypeface(font);
		TextView txt2 = (TextView) v.findViewById(R.id.computerTextView);
		txt2.setTypeface(font);
		TextView txt3 = (TextView) v.findViewById(R.id.mapTextView);
		txt3.setTypeface(font);
		TextView txt4 = (TextView) v.findViewById(R.id.textView2);
		txt4.setTypeface(font);
		
		// We set the queen depending on the player's color
		playerFlag = (ImageView) v.findViewById(R.id.playerFlag);
		playerFlag.setImageResource(Pawn.getQueen(playerColor));
		
		// We set the color chooser for the player
		playerColorChooser = (Gallery) v.findViewById(R.id.playerColorChooser);
		playerColorChooser.setAdapter(new ColorAdapter(main, playerColor, computerColor));
		// The position is 50 full color cycles plus the color's 0-based index. The listeners read
		// it back as position % length + 1. With 4 colors and playerColor 1, this gives 200, and
		// 200 % 4 + 1 = 1.
		playerColorChooser.setSelection(50 * Pawn.PAWN_COLOR.length + playerColor - 1);
		playerColorChooser.setOnItemClickListener(playerColorItemListener);

		// We set the skill chooser
		computerSpinner = (Spinner) v.findViewById(R.id.computerSpinner);
		// The array only sets the row count, one per IA.IA_LEVEL entry; every element is null.
		computerSpinner.setAdapter(new IAArrayAdapter(main, R.layout.array_ia, new String[IA.IA_LEVEL.length]));
		
		// We set the queen depending on the computer's color
		computerFlag = (ImageView) v.findViewById(R.id.computerFlag);
		computerFlag.setImageResource(Pawn.getQueen(computerColor));

		// We set the color chooser for the computer
		computerColorChooser = (Gallery) v.findViewById(R.id.computerColorChooser);
		computerColorChooser.setAdapter(new ColorAdapter(main, computerColor, playerColor));
		computerColorChooser.setSelection(50 * Pawn.PAWN_COLOR.length + computerColor - 1);
		computerColorChooser.setOnItemClickListener(computerColorItemListener);

		// We set the map size chooser
		mapSpinner = (Spinner) v.findViewById(R.id.mapSpinner);
		mapSpinner.setAdapter(new MapSizeArrayAdapter(main, R.layout.array_map, new String[Map.MAP_SIZE.length]));
		// Preselects the second entry of Map.MAP_SIZE.
		mapSpinner.setSelection(1);

		launchButton = (ImageView) v.findViewById(R.id.launchSoloGameImageView);
		launchButton.setOnClickListener(launchGameListener);
		restoreButton = (ImageView) v.findViewById(R.id.restoreSoloGameImageView);
		restoreButton.setOnClickListener(restoreGameListener);

		return v;
	}

	public AdapterView.OnItemClickListener playerColorItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Turns any gallery position into a color from 1 to the color count; with 4 colors,
			// position 201 gives 201 % 4 + 1 = 2.
			playerColor = position % Pawn.PAWN_COLOR.length + 1;
			playerFlag.setImageResource(Pawn.getQueen(playerColor));		

			// Both adapters are replaced because each one is built with both colors. The
			// setSelection calls that follow put both galleries back on their current colors.
			playerColorChooser.setAdapter(new ColorAdapter(main, playerColor, computerColor));
			computerColorChooser.setAdapter(new ColorAdapter(main, computerColor, playerColor));
			
			playerColorChooser.setSelection(50 * Pawn.PAWN_COLOR.length + playerColor - 1);
			computerColorChooser.setSelection(50 * Pawn.PAWN_COLOR.length + computerColor - 1);
		}
	};

	/**
	 * Mirror of playerColorItemListener for the computer's color, ending with the same rebuild of
	 * both galleries.
	 */
	public AdapterView.OnItemClickListener computerColorItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			computerColor = position % Pawn.PAWN_COLOR.length + 1;
			computerFlag.setImageResource(Pawn.getQueen(computerColor));

			playerColorChooser.setAdapter(new ColorAdapter(main, playerColor, computerColor));
			computerColorChooser.setAdapter(new ColorAdapter(main, computerColor, playerColor));
			
			playerColorChooser.setSelection(50 * Pawn.PAWN_COLOR.length + playerColor - 1);
			computerColorChooser.setSelection(50 * Pawn.PAWN_COLOR.length + computerColor - 1);
		}
	};

	private View.OnClickListener launchGameListener = new View.OnClickListener() {
		public void onClick(View v) {
			System.out.println(Map.getBasicMap(Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()], playerColor, computerColor));
			Intent intent = new Intent(main, SoloGameActivity.class);
			intent.putExtra("profile", main.playerName);
			intent.putExtra("player1", playerColor);
			intent.putExtra("player2", computerColor);
			// Spinner positions start at 0 and the level extra starts at 1, so the first entry
			// sends level 1.
			intent.putExtra("level", computerSpinner.getSelectedItemPosition() + 1);
			// The starting board is encoded by Map.getBasicMap from the selected size and both
			// colors; the same size is also sent as "mapsize".
			intent.putExtra("map", Map.getBasicMap(Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()], playerColor, computerColor));
			intent.putExtra("mapsize", Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()]);
			
			// Launching counts as a game played: the profile's counter is increased and stored
			// before the activity starts. The four rule values are read on the same connection,
			// which is closed first.
			DatabaseDAO db = new DatabaseDAO(main);
			db.open();
			Profile p = db.getProfile(main.playerName);
			p.setGamePlayedNumber(p.getGamePlayedNumber() + 1);
			db.updateProfile(p);
			intent.putExtra("capture", db.getValue("capture"));
			intent.putExtra("king", db.getValue("king"));
			intent.putExtra("backwards", db.getValue("backwards"));
			intent.putExtra("highlight", db.getValue("highlight"));
			db.close();
			
			main.startActivityForResult(intent, 2);
		}
	};

	private View.OnClickListener restoreGameListener = new View.OnClickListener() {
		public void onClick(View v) {
			Save s;
			DatabaseDAO db = new DatabaseDAO(main);
			db.open();
			
			// Without a player name, the save stored under Profile.DEFAULT is looked up.
			if(main.playerName != null) {
				s = db.getSave("solo", main.playerName);
			}
			else {
				s = db.getSave("solo", Profile.DEFAULT);
			}

			// A restored game takes its profile, colors, level, map and size from the save, but
			// its rule values from the current database settings.
			if (s != null) {
				Intent intent = new Intent(main, SoloGameActivity.class);
				intent.putExtra("profile", s.getProfile());
				intent.putExtra("player1", s.getColor());
				intent.putExtra("player2", s.getIaColor());
				intent.putExtra("level", s.getIaLevel());
				intent.putExtra("map", s.getMap());
				intent.putExtra("mapsize", s.getMapSize());
				
				intent.putExtra("capture", db.getValue("capture"));
				intent.putExtra("king", db.getValue("king"));
				intent.putExtra("backwards", db.getValue("backwards"));
				intent.putExtra("highlight", db.getValue("highlight"));
				db.close();
				
 				main.startActivityForResult(intent, 2);
			} else {
				// The database is closed on this branch too, since the other branch closes it only
				// when a save exists.
				db.close();
				Toast.makeText(main, main.getResources().getString(R.string.text_no_saved_game), Toast.LENGTH_SHORT).show();
			}
		}
	};
}
