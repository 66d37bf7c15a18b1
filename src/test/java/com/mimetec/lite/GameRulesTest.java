/*
 * Builds small boards from text rows, creates game activities with the chosen rule extras, and
 * compares the moves GameActivity lists, or the IA picks, with expected paths. A move is written
 * as its squares joined by commas, each square as a row digit then a column digit, so 52,41 is a
 * step from row 5, column 2 to row 4, column 1. A capture path lists the taken piece's square
 * before the landing square. Colour 1 moves toward row 0 and colour 2 toward the last row.
 */
package com.mimetec.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mimetec.lite.core.IA;
import com.mimetec.lite.core.Map;
import com.mimetec.lite.core.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Move generation of GameActivity under each rule, and the IA that plays by the same rules. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

	/** b/B: player one's man/queen (colour 1, moving north); r/R: player two's (colour 2). */
	private static String board(String... rows) {
		StringBuilder s = new StringBuilder();
		for (String r : rows)
			for (char c : r.toCharArray())
				s.append(c == '.' ? "0#0:" : c == 'b' ? "1#1:" : c == 'B' ? "1#2:" : c == 'r' ? "2#1:" : "2#2:");
		return s.toString();
	}

	private static <T extends GameActivity> T game(Class<T> type, int capture, int king, int backwards, int level,
			String... rows) {
		// mapsize is taken from the row count, so the rows must form a square board.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("mapsize", rows.length)
				.putExtra("player1", 1).putExtra("player2", 2).putExtra("capture", capture).putExtra("king", king)
				.putExtra("backwards", backwards).putExtra("level", level).putExtra("map", board(rows));
		// Only create runs, so the moves are asked for before any later lifecycle step or looper
		// work.
		return Robolectric.buildActivity(type, intent).create().get();
	}

	private static MultiGameActivity game(int capture, int king, int backwards, String... rows) {
		return game(MultiGameActivity.class, capture, king, backwards, 1, rows);
	}

	private static String path(ArrayList<int[]> move) {
		String s = "";
		for (int[] square : move)
			s += (s.isEmpty() ? "" : ",") + square[0] + square[1];
		return s;
	}

	private static String moves(GameActivity g, Player player) {
		String s = "";
		for (ArrayList<int[]> move : g.getAllValidMoves(g.map, player))
			s += (s.isEmpty() ? "" : " ") + path(move);
		return s;
	}

	private static final String[] FORK = {"........", "........", "........", "..r.....", "........", "..r...r.",
			".b.....b", "........"};

	@Test
	public void menStepForwardOnly() {
		MultiGameActivity g = game(0, 0, 1, "........", "........", "...r....", "........", "........",
				"..b.....", "........", "........");
		assertEquals("52,41 52,43", moves(g, g.player1));
		assertEquals("23,34 23,32", moves(g, g.player2));
	}

	@Test
	public void forcedCaptureKeepsTheLongestOrAnyCaptureAndNoneKeepsAll() {
		// In FORK, the man on 61 can take 52 and then 32, or stop after the first jump, and the
		// one on 67 can take 56. Capture 0 keeps the plain step 61,50, capture 1 keeps only the
		// two-piece chain, and capture 2 keeps every capture but drops the step.
		GameActivity none = game(0, 0, 1, FORK), longest = game(1, 0, 1, FORK), any = game(2, 0, 1, FORK);
		assertEquals("61,50 61,52,43 61,52,43,32,21 67,56,45", moves(none, none.player1));
		assertEquals("61,52,43,32,21", moves(longest, longest.player1));
		assertEquals("61,52,43 61,52,43,32,21 67,56,45", moves(any, any.player1));
	}

	@Test
	public void flyingKingsSlideAndCaptureAfterASlideWhileAShortKingStepsOnce() {
		String[] rows = {"........", "........", "...r....", "........", ".r......", "........", "...B....", "........"};
		// After sliding to 52 the king takes 41 and lands on 30, and toward 27 it slides any
		// length. King rules 0 and 1 both give this, while rule 2 allows one step each way.
		String flying = "63,52 63,52,41,30 63,54 63,54,45 63,54,45,36 63,54,45,36,27 63,74 63,72";
		GameActivity king0 = game(0, 0, 1, rows), king1 = game(0, 1, 1, rows), king2 = game(0, 2, 1, rows);
		assertEquals(flying, moves(king0, king0.player1));
		assertEquals(flying, moves(king1, king1.player1));
		assertEquals("63,52 63,54 63,74 63,72", moves(king2, king2.player1));
	}

	@Test
	public void backwardCaptureOnlyWhenTheRuleAllowsIt() {
		String[] rows = {"........", "........", "........", "..b.....", "...r....", "........", "........", "........"};
		GameActivity on = game(0, 0, 1, rows), off = game(0, 0, 0, rows);
		// With backwards set to 1, the man on 32 may also jump back over 43 to 54, and the one on
		// 43 back over 32 to 21.
		assertEquals("32,21 32,23 32,43,54", moves(on, on.player1));
		assertEquals("43,32,21 43,54 43,52", moves(on, on.player2));
		assertEquals("32,21 32,23", moves(off, off.player1));
		assertEquals("43,54 43,52", moves(off, off.player2));
	}

	@Test
	public void multiJumpsFollowEveryBranchAndNeverJumpAPieceTwice() {
		GameActivity fork = game(0, 0, 1, "........", "........", "........", "....r.r.", "........", "....r...",
				"...b....", "........");
		// From 45 the chain branches to 23 and to 27, and the one-jump prefix 63,54,45 is listed
		// as well.
		assertEquals("63,52 63,54,45 63,54,45,34,23 63,54,45,36,27", moves(fork, fork.player1));

		// A ring of four men: the chain goes round once either way and stops.
		GameActivity ring = game(0, 0, 1, "........", "........", ".r.r....", "........", ".r.r....", "........",
				"...r....", "....b...");
		ArrayList<ArrayList<int[]>> all = ring.getAllValidMoves(ring.map, ring.player1);
		// Ten moves: the step 74,65, the first jump 74,63,52, and four longer prefixes going each
		// way round the ring, the longest taking five men.
		assertEquals(10, all.size());
		// getMoveTrace returns the listed move from the start square to the end square; an end
		// that no move reaches gives an empty path.
		assertEquals("74,63,52,41,30,21,12,23,34", path(ring.getMoveTrace(all, 7, 4, 3, 4)));
		assertEquals("", path(ring.getMoveTrace(all, 7, 4, 0, 0)));
	}

	@Test
	public void everyIaLevelPlaysALegalMove() {
		// After a first jump the computer (r) can take a ring of four men, or choose between a
		// short and a long branch.
		String[][] boards = {{"...r....", "....b...", "........", "....b.b.", "........", "....b.b.", "........",
				"........"}, {"...r....", "....b...", "........", "....b.b.", "........", "....b...", "........",
				"........"}};
		for (int i = 0; i < 18; i++) {
			// i runs through levels 1 to 3 fastest, then capture rules 0 to 2, and i / 9 picks the
			// board, so each board meets all nine pairs.
			int level = i % 3 + 1, capture = i / 3 % 3;
			SoloGameActivity g = game(SoloGameActivity.class, capture, 0, 1, level, boards[i / 9]);
			String played = path(g.player2.play(g.map, g));
			// Spaces around both sides make the check match a whole move, not a prefix of a longer
			// one.
			assertTrue(i + ": " + played, (" " + moves(g, g.player2) + " ").contains(" " + played + " "));
		}
	}

	@Test
	public void moderateIaForeseesThePlayersForwardCapture() {
		// Without backward capture, moving 21 to 32 lets the man on 43 take it.
		SoloGameActivity g = game(SoloGameActivity.class, 0, 0, 0, IA.MODERATE, "........", "........",
				".r.....r", "........", "...b....", "........", "........", "........");
		// Moving to 32 would let the man on 43 jump it into 21, so the moderate level plays 21 to
		// 30 instead.
		assertEquals("21,30", path(g.player2.play(g.map, g)));
	}

	@Test
	public void evaluateStateCountsRanksAndRewardsAnEmptySide() {
		SoloGameActivity g = game(SoloGameActivity.class, 0, 0, 1, 1, "r.....", ".R....", "......", "......",
				"...b..", "....b.");
		IA ia = (IA) g.player2;
		// The opening board, with two of the IA's pieces against two men, scores 1.
		assertEquals(1, ia.evaluateState(g.map));
		// A bare Map with the same players and size 6 lets readMap load boards without an
		// activity.
		Map map = new Map(g.player1, ia, 6);
		map.readMap(board("r.....", "......", "......", "......", "......", "......"));
		// A lone IA man against an empty side scores 101, and a lone player man scores -101.
		assertEquals(101, ia.evaluateState(map));
		map.readMap(board("......", "......", "......", "......", "......", ".b...."));
		assertEquals(-101, ia.evaluateState(map));
	}
}
