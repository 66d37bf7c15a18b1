/*
 * Setup screen for a two-player game, hosted by ChoiceGameActivity. Two galleries pick each
 * player's pawn color, a spinner picks the board size, and two buttons either start a fresh
 * MultiGameActivity or resume the saved one. Picking a color in either gallery rebuilds both
 * galleries from the current pair of colors. Both launch paths read the capture, king, backwards
 * and highlight settings from the database and pass them as intent extras with the profile,
 * colors, map and map size.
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

import com.mimetec.lite.core.Map;
import com.mimetec.lite.core.Pawn;
import com.mimetec.lite.core.Save;
import com.mimetec.lite.database.DatabaseDAO;

public class MultiFragment extends Fragment {
	// UI
	private Gallery player1ColorChooser;
	private ImageView player1Flag;
	private Gallery player2ColorChooser;
	private ImageView player2Flag;

	private Spinner mapSpinner;

	private ImageView launchButton;
	private ImageView restoreButton;

	// Data
	private ChoiceGameActivity main;
	/**
	 * Player colors stay in the range 1 to Pawn.PAWN_COLOR.length, because the listeners compute
	 * position % length + 1.
	 */
	private int player1Color = 1;
	private int player2Color = 2;

	// Listeners
	public AdapterView.OnItemClickListener player1ColorItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Gallery positions wrap over the colors: with 6 colors, position 303 gives 303 % 6 +
			// 1 = 4.
			player1Color = position % Pawn.PAWN_COLOR.length + 1;
			player1Flag.setImageResource(Pawn.getQueen(player1Color));
			// Both adapters are rebuilt because each ColorAdapter takes both colors. A change on
			// one side therefore alters what the other gallery is built with.
			player1ColorChooser.setAdapter(new ColorAdapter(main, player1Color,
					player2Color));
			player2ColorChooser.setAdapter(new ColorAdapter(main, player2Color,
					player1Color));
			// Each gallery is then positioned at length * 50 + color - 1, which maps back to its
			// chosen color through the same modulo; with 6 colors and color 4 that is 303.
			player1ColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50
					+ player1Color - 1);
			player2ColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50
					+ player2Color - 1);
		}
	};

	public AdapterView.OnItemClickListener player2ColorItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Mirrors the player 1 listener with the roles swapped, followed by the same rebuild
			// and repositioning of both galleries.
			player2Color = position % Pawn.PAWN_COLOR.length + 1;
			player2Flag.setImageResource(Pawn.getQueen(player2Color));
			player2ColorChooser.setAdapter(new ColorAdapter(main, player2Color,
					player1Color));
			player1ColorChooser.setAdapter(new ColorAdapter(main, player1Color,
					player2Color));
			player1ColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50
					+ player1Color - 1);
			player2ColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50
					+ player2Color - 1);
		}
	};

	private View.OnClickListener launchGameListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Create database
			DatabaseDAO db = new DatabaseDAO(main);
			// The database stays open while the settings are read and is closed before the game
			// activity starts.
			db.open();
			// Launch game activity
			Intent intent = new Intent(main, MultiGameActivity.class);
			intent.putExtra("profile", main.playerName);
			intent.putExtra("player1", player1Color);
			intent.putExtra("player2", player2Color);
			// The spinner index selects the size from Map.MAP_SIZE, and the map extra is what
			// Map.getBasicMap returns for that size and the two chosen colors.
			intent.putExtra("map", Map.getBasicMap(
					Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()],
					player1Color, player2Color));
			intent.putExtra("mapsize",
					Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()]);
			intent.putExtra("capture", db.getValue("capture"));
			intent.putExtra("king", db.getValue("king"));
			intent.putExtra("backwards", db.getValue("backwards"));
			intent.putExtra("highlight", db.getValue("highlight"));
			db.close();
			startActivity(intent);
		}
	};

	private View.OnClickListener restoreGameListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Create database
			DatabaseDAO db = new DatabaseDAO(main);
			db.open();
			// Get the saved map
			Save s;
			// Saves are looked up by the mode "multi" and the profile name, with "default" used
			// when there is no profile.
			if (main.playerName != null)
				s = db.getSave("multi", main.playerName);
			else
				s = db.getSave("multi", "default");

			// A null save means nothing is stored under that key, and a toast reports it; the
			// database is closed on both branches.
			if (s != null) {
				Intent intent = new Intent(main, MultiGameActivity.class);
				intent.putExtra("profile", s.getProfile());
				intent.putExtra("player1", s.getColor());
				intent.putExtra("player2", s.getIaColor());
				intent.putExtra("map", s.getMap());
				intent.putExtra("mapsize", s.getMapSize());
				intent.putExtra("capture", db.getValue("capture"));
				intent.putExtra("king", db.getValue("king"));
				intent.putExtra("backwards", db.getValue("backwards"));
				intent.putExtra("highlight", db.getValue("highlight"));
				db.close();
				startActivity(intent);
			} else {
				db.close();
				Toast.makeText(main, "No game found !", Toast.LENGTH_SHORT).show();
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_multi, container, false);
		// Every listener uses main, so it is set here before any listener can fire.
		main = (ChoiceGameActivity) getActivity();

		// Text font
		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources()
				.getString(R.string.font));

		TextView txt = (TextView) v.findViewById(R.id.textView1);
		txt.setTypeface(font);

		TextView txt1 = (TextView) v.findViewById(R.id.player1TextView);
		txt1.setTypeface(font);

		TextView txt2 = (TextView) v.findViewById(R.id.player2TextView);
		txt2.setTypeface(font);

		TextView txt3 = (TextView) v.findViewById(R.id.mapTextView);
		txt3.setTypeface(font);

		TextView txt4 = (TextView) v.findViewById(R.id.textView2);
		txt4.setTypeface(font);

		player1Flag = (ImageView) v.findViewById(R.id.player1Flag);
		player1Flag.setImageResource(Pawn.getQueen(player1Color));

		player1ColorChooser = (Gallery) v.findViewById(R.id.player1ColorChooser);
		player1ColorChooser.setAdapter(new ColorAdapter(main, player1Color,
				player2Color));
		// Starts each gallery on its initial color using the same length * 50 + color - 1 position
		// as the listeners.
		player1ColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50
				+ player1Color - 1);
		player1ColorChooser.setOnItemClickListener(player1ColorItemListener);

		player2Flag = (ImageView) v.findViewById(R.id.player2Flag);
		player2Flag.setImageResource(Pawn.getQueen(player2Color));

		player2ColorChooser = (Gallery) v.findViewById(R.id.player2ColorChooser);
		player2ColorChooser.setAdapter(new ColorAdapter(main, player2Color,
				player1Color));
		player2ColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50
				+ player2Color - 1);
		player2ColorChooser.setOnItemClickListener(player2ColorItemListener);

		mapSpinner = (Spinner) v.findViewById(R.id.mapSpinner);
		// The values array holds only nulls: its length sets how many sizes are offered, and
		// MapSizeArrayAdapter draws the labels from Map.MAP_SIZE.
		mapSpinner.setAdapter(new MapSizeArrayAdapter(main, R.layout.array_map,
				new String[Map.MAP_SIZE.length]));
		// Index 1 makes the second entry of Map.MAP_SIZE the default board size.
		mapSpinner.setSelection(1);

		launchButton = (ImageView) v.findViewById(R.id.launchMultiGameImageView);
		launchButton.setOnClickListener(launchGameListener);

		restoreButton = (ImageView) v
				.findViewById(R.id.restoreMultiGameImageView);
		restoreButton.setOnClickListener(restoreGameListener);

		return v;
	}
}
