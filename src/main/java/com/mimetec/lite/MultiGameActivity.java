/*
 * Two players take turns on one device, built on GameActivity. nextTurn receives the side about to
 * play; if that side has no valid move, the other side wins, and otherwise the board is redrawn
 * for it. The game is saved before each of player 1's turns. finish is routed through a quit
 * dialog, and closeGame performs the real finish.
 */
package com.mimetec.lite;

import android.os.Bundle;
import android.os.CountDownTimer;

import com.mimetec.lite.core.Pawn;
import com.mimetec.lite.core.Player;
import com.mimetec.lite.database.DatabaseDAO;

public class MultiGameActivity extends GameActivity {
	private MultiGameActivity main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		main = this;
		currentPlayer = player1;

		player2ImageView.setImageResource(Pawn.getQueen(currentPlayer
				.getColor()));
		player2TextView.setText(getResources().getString(
				R.string.text_player_turn));

		drawMap(player1);
		
		
		if (highlightMoves) {
			// Highlighting for the first turn runs once after 500 ms; onTick does nothing because
			// the interval equals the whole duration.
			CountDownTimer highlightTimer = new CountDownTimer(500, 500) {
				@Override
				public void onTick(long millisUntilFinished) {}

				@Override
				public void onFinish() {
					highlightMovablePieces();
				}
			};
			highlightTimer.start();
		}
	}

	@Override
	public void finish() {
		// Because Back ends in finish by default, leaving by any route asks through the quit
		// dialog first.
		showQuitGameDialog();
	}

	@Override
	public void closeGame() {
		super.finish();
	}

	@Override
	protected void nextTurn(Player player, int fromX, int fromY, int toX, int toY) {
		if (player.equals(player2)) {
			makeMapUnclickable();
			// A side with no valid move when its turn comes has lost, so the game ends in the
			// other player's favour.
			if (getAllValidMoves(map, player).size() == 0) {
				System.out.println("P2 lost");
				endGame(player1, fromX, fromY, toX, toY);
			}

			else {
				System.out.println("P2 playing");
				player2ImageView.setImageResource(Pawn.getQueen(player2.getColor()));
				drawMap(player2);
				
				if (highlightMoves) {
					highlightMovablePieces();
				}
			}
		} else {
			if (getAllValidMoves(map, player).size() == 0) {
				System.out.println("P1 lost");
				endGame(player2, fromX, fromY, toX, toY);
			}

			else {
				System.out.println("P1 playing");
				// Saving happens only before player 1's turns, so a restored game always resumes
				// with player 1 to move.
				saveGame();
				
				player2ImageView.setImageResource(Pawn.getQueen(player1.getColor()));
				drawMap(player1);
				
				if (highlightMoves) {
					highlightMovablePieces();
				}
			}
		}
	}

	@Override
	protected void endGame(Player player, int fromX, int fromY, int toX, int toY) {
		makeMapUnclickable();
		
		// The winner's queen and the win text replace the turn indicator, and the board stays
		// unclickable.
		player2ImageView.setImageResource(Pawn.getQueen(player.getColor()));
		player2TextView.setText(getResources().getString(
				R.string.text_player_wins));
	}
	
	@Override
	protected void saveGame() {
		// add save to database
		DatabaseDAO db = new DatabaseDAO(this);
		db.open();
		// The previous multi save for this profile is deleted before the new one is added, so a
		// restore finds the latest position.
		db.deleteSave("multi", playerName);
		db.addSave("multi", playerName, mapSize, player1.getColor(),
				player2.getColor(), 0, map.writeMap());
		db.close();
	}
}
