/*
 * Checks Map's board text and moves with players of colours 1 and 2. One test reads, writes and
 * half-turn reverses the standard 8 x 8 board; the other makes a double jump and a crowning move
 * on a 6 x 6 board.
 */
package com.mimetec.lite.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;

public class MapTest {
	private final Player one = new Player(1, 6), two = new Player(2, 6);

	@Test
	public void basicMapIsWrittenReadAndReversed() {
		String basic = Map.getBasicMap(8, 1, 2);
		Map map = new Map(one, two, 8);
		String unread = map.writeMap();
		// Every cell of a fresh board writes as null, with the same separators as a full board.
		assertEquals(basic.replaceAll("\\d#\\d", "null"), unread);
		map.readMap(basic);
		assertEquals(12, map.getAmountOfPieces(1));
		assertEquals(12, map.getAmountOfPieces(2));
		assertEquals("0#0 2#1 1#1 0#0", map.getPawn(0, 0) + " " + map.getPawn(2, 1) + " " + map.getPawn(5, 0) + " "
				+ map.getPawn(4, 1));
		// "null" cells leave the board as it was, and text after "=" is not read.
		map.readMap(unread + "=0#0:");
		assertEquals(basic, map.writeMap());

		map.getPawn(7, 0).updateToQueen();
		Map reversed = new Map(one, two, 8);
		// Reversing turns the board half a turn: (x, y) lands on (7 - x, 7 - y).
		reversed.readMap(map.writeReverseMap());
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				assertEquals(map.getPawn(x, y).toString(), reversed.getPawn(7 - x, 7 - y).toString());
	}

	@Test
	public void movePawnRemovesTheJumpedPiecesAndCrownsOnTheFarRow() {
		Map map = new Map(one, two, 6);
		// Six rows of six cells: colour 1 at (4, 1), colour 2 at (1, 2), (3, 2) and (4, 3).
		map.readMap("0#0:0#0:0#0:0#0:0#0:0#0:" + "0#0:0#0:2#1:0#0:0#0:0#0:" + "0#0:0#0:0#0:0#0:0#0:0#0:"
				+ "0#0:0#0:2#1:0#0:0#0:0#0:" + "0#0:1#1:0#0:2#1:0#0:0#0:" + "0#0:0#0:0#0:0#0:0#0:0#0:");
		map.movePawn(path(4, 1, 3, 2, 2, 3, 1, 2, 0, 1));
		assertEquals("1#2", map.getPawn(0, 1).toString());
		assertEquals(0, map.getPawn(4, 1).getColor() + map.getPawn(3, 2).getColor() + map.getPawn(1, 2).getColor());
		// Of three colour 2 pieces, two were jumped and only (4, 3) is left.
		assertEquals(1, map.getAmountOfPieces(2));

		// The clone must stay as it was while map moves.
		Map before = map.clone();
		// Colour 2 reaching row 5 is crowned, as colour 1 was on row 0.
		map.movePawn(path(4, 3, 5, 4));
		assertTrue(map.getPawn(5, 4).isQueen());
		assertFalse(before.getPawn(4, 3).isQueen());
		assertEquals(0, before.getPawn(5, 4).getColor());
	}

	private static ArrayList<int[]> path(int... squares) {
		ArrayList<int[]> path = new ArrayList<int[]>();
		for (int i = 0; i < squares.length; i += 2)
			path.add(new int[] {squares[i], squares[i + 1]});
		return path;
	}
}
