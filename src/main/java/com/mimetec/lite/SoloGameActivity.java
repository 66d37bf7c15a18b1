/*
 * Runs a single-player game on top of GameActivity, with the human as player1 and an IA as
 * player2. nextTurn ends the game when the side to move has no valid move; otherwise it passes the
 * turn on. The computer's move is computed by an AsyncTask and applied with makeMove, and each
 * human turn saves the board first. At the end the profile is updated in the database; after a
 * win, the score and achievements go to Google Play Games from a background thread.
 */
package com.mimetec.lite;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.mimetec.lite.core.IA;
import com.mimetec.lite.core.Map;
import com.mimetec.lite.core.Pawn;
import com.mimetec.lite.core.Player;
import com.mimetec.lite.database.DatabaseDAO;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;

public class SoloGameActivity extends GameActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	// Request code to use when launching the resolution activity
	private static final int RC_SIGN_IN = 9001;

	/**
	 * It's the class' principal activity
	 */
	private SoloGameActivity main;
	
	
	// Client used to interact with Google APIs
	private GoogleApiClient mGoogleApiClient;

	// Are we currently resolving a connection failure?
	private boolean mResolvingConnectionFailure = false;

	// Has the user clicked the sign-in button?
	private boolean mSignInClicked = false;

	private boolean mAutoStartSignInflow;
	
	/**
	 * The callbacks reconnect or resolve failures only when this equals 1.
	 */
	private int isConnected = 0;

	private String profile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		main = this;
		
		// If building fails, the exception is printed and mGoogleApiClient stays null; the victory
		// thread checks for null before using it.
		try {
			// Create the Google API Client with access to Plus and Games
			mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
					.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Create the two players and the map
		Intent intent = getIntent();
		profile = intent.getStringExtra("profile");
		// mapSize is an inherited field. The color extras fall back to 1 for the player and 0 for
		// the computer when they are missing.
		player1 = new Player(intent.getIntExtra("player1", 1), mapSize);
		// The computer gets the chosen level, player1 and the backwards, capture and king rule
		// values, each with a fallback when the extra is missing.
		player2 = new IA(intent.getIntExtra("player2", 0), mapSize, intent.getIntExtra("level", IA.EASY), player1, 
				intent.getIntExtra("backwards", 1), intent.getIntExtra("capture", ChoiceGameActivity.PARAM_CAPTURE_NOT_MANDATORY), intent.getIntExtra("king", ChoiceGameActivity.PARAM_KING_LONG_MOVE));
		map = new Map(player1, player2, mapSize);
		
		
		// Inititialize content 
		map.readMap(intent.getStringExtra("map"));
		// The board is loaded from the encoded map string, whether freshly built or taken from a
		// save, and the human always moves first.
		currentPlayer = player1;		
		
		// Display current player
		player2ImageView.setImageResource(Pawn.getQueen(currentPlayer.getColor()));
		player2TextView.setText(getResources().getString(R.string.text_player_turn));
		
		// Draw map
		drawMap(player1);
		
		// Highlight movable pieces in 500ms
		if (highlightMoves) {
			// The interval equals the duration, so only onFinish does work: it calls
			// highlightMovablePieces once, 500 ms after the timer starts.
			CountDownTimer highlightTimer = new CountDownTimer(500, 500) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					highlightMovablePieces();
				}
			};
			highlightTimer.start();
		}
		
		System.out.println("PROFILE : " + profile);
		if (profile != null)
			mGoogleApiClient.connect();
	}

	/**
	 * Without a player name, only the default save is deleted and no statistics change. With a
	 * name, the save is removed and the win or loss count goes up. A win adds the computer's level
	 * to experience: level 2 on a profile with 150 exp gives 152.
	 */
	private void updateDatabase(Player winner) {
		DatabaseDAO db = new DatabaseDAO(this);
		db.open();
		if(playerName != null) {
			db.deleteSave("solo", playerName);
			Profile p = db.getProfile(playerName);
			if(winner.getColor() == player1.getColor()) {
				p.setGameWinNumber(p.getGameWinNumber() + 1);
				int exp = player2.getLevel();
				final int totalExp = p.getExp() + exp;
				p.setExp(totalExp);

				// The network calls run on a separate thread because blockingConnect must not run
				// on the UI thread. totalExp is final so the Runnable can capture it.
				Thread th = new Thread(new Runnable() {
					public void run() {
						System.out.println("VICTORY");
						if (mGoogleApiClient != null) {
							if (!mGoogleApiClient.isConnected()) {
								mGoogleApiClient.blockingConnect();
							}

							if (mGoogleApiClient.isConnected()) {
								// Submits the profile's new total experience, not just this win's
								// gain, as the leaderboard score.
								Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_ranking), totalExp);
								// Each known level unlocks one achievement and advances its 10-win
								// and 100-win counters by one. Any other level submits only the
								// score.
								switch (player2.getLevel()) {
								case IA.EASY:
									Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_defeat_easy_ia));
									Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_defeat_easy_ia_10_times), 1);
									Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_defeat_easy_ia_100_times), 1);
									break;
								case IA.MODERATE:
									Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_defeat_moderate_ia));
									Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_defeat_moderate_ia_10_times), 1);
									Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_defeat_moderate_ia_100_times), 1);
									break;
								case IA.HARD:
									Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_defeat_hard_ia));
									Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_defeat_hard_ia_10_times), 1);
									Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_defeat_hard_ia_100_times), 1);
									break;
								}
							}
						}
					}
				});

				th.start();
			}
			else {
				p.setGameLostNumber(p.getGameLostNumber() + 1);
				// Result code 1 is set only after a loss.
				setResult(1);
			}
			db.updateProfile(p);
		}
		else { 
			db.deleteSave("solo", Profile.DEFAULT);
		}
		db.close();
	}
	
	/**
	 * Finishing first shows the quit confirmation. closeGame does the real finish through
	 * super.finish, which skips this override.
	 */
	@Override
	public void finish() {
		showQuitGameDialog();
	}

	@Override
	public void closeGame(){
		super.finish();
	}

	@Override
	protected void nextTurn(Player player, int starti, int startj, int endi, int endj) {
		// player is the side whose turn begins; if it has no valid move, the other side is passed
		// to endGame as the winner.
		if (player.equals(player2)) {
			// The board stays unclickable while the computer is thinking, so the human cannot move
			// during its turn.
			makeMapUnclickable();

			// Checks if the IA has lost (no more valid move)
			if (getAllValidMoves(map, player).size() == 0) {
				System.out.println("IA lost");
				endGame(player1, starti, startj, endi, endj);
			} else {
				System.out.println("IA playing");
				iaPlaying iaAsync = new iaPlaying();
				// execute returns at once, so the "IA has played" line prints before the
				// computer's move is applied in onPostExecute.
				iaAsync.execute();
				System.out.println("IA has played");
			}
		} else {
			// Checks if the player has lost (no more valid move)
			if (getAllValidMoves(map, player).size() == 0) {
				System.out.println("I lost");
				endGame(player2, starti, startj, endi, endj);
			} else {
				System.out.println("P1 playing");
				
				// Displays current player value
				player2ImageView.setImageResource(Pawn.getQueen(player1.getColor()));
				player2TextView.setText(getResources().getString(R.string.text_player_turn));
				
				// Saves the map
				saveGame();
				
				// Draws a new map
				drawMap(player1);
				
				
				// Highlight movable pieces
				if (highlightMoves) {
					highlightMovablePieces();
				}
			}
		}
	}
	
	@Override
	protected void endGame(Player player, int starti, int startj, int endi, int endj) {
		// player is the winner; the board is locked before the result is recorded and shown.
		makeMapUnclickable();

		// Displays the winner
		updateDatabase(player);
		player2ImageView.setImageResource(Pawn.getQueen(player.getColor()));
		player2TextView.setText(getResources().getString(R.string.text_player_wins));
	}

	@Override
	protected void saveGame() {
		DatabaseDAO db = new DatabaseDAO(this);
		db.open();
		
		// Deleting first keeps at most one solo save for this name.
		db.deleteSave("solo", playerName);
		db.addSave("solo", playerName, mapSize, player1.getColor(), player2.getColor(), player2.getLevel(), map.writeMap());
		
		db.close();
	}

	/**
	 * doInBackground runs player2.play on a worker thread. onPreExecute and onPostExecute run on
	 * the UI thread, where the resulting list of int arrays is applied with makeMove.
	 */
	private class iaPlaying extends AsyncTask<Void, Void, ArrayList<int[]>> {
		@Override
		protected void onPreExecute() {
			player2ImageView.setImageResource(Pawn.getQueen(player2.getColor()));
			player2TextView.setText(getResources().getString(R.string.text_playing));
		}

		@Override
		protected ArrayList<int[]> doInBackground(Void... params) {
			return player2.play(map, main);
		}

		@Override
		protected void onPostExecute(ArrayList<int[]> move) {
			makeMove(move);
		}
	}
	
	
	////////////////////
	// Google Service //
	////////////////////

	/**
	 * The player connected on the service
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
	}

	/**
	 * The player disconnected from the service
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		if (isConnected == 1 && mGoogleApiClient != null)
			mGoogleApiClient.connect();
	}

	/**
	 * Resolving connection failure
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A failure that arrives while a resolution is flagged only clears the flag, so no second
		// resolution starts.
		if (mResolvingConnectionFailure) {
			// Already resolving
			mResolvingConnectionFailure = false;
		}

		else if (isConnected == 1) {
			// Attempt to resolve the connection failure using BaseGameUtils.
			if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, result, RC_SIGN_IN,
					getResources().getString(R.string.text_sign_in_failed))) {
				// If no resolution could be started, the flag is cleared so a later failure can
				// try again.
				mResolvingConnectionFailure = false;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// If there is an activity result to receive
		if (requestCode == RC_SIGN_IN) {
			// Resets booleans
			mSignInClicked = false;
			// Set to true so that a failure after this reconnect is absorbed without another
			// sign-in attempt.
			mResolvingConnectionFailure = true;

			// Attempt to reconnect
			mGoogleApiClient.connect();
		}
	}
}
