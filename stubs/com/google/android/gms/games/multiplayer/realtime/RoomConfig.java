/*
 * Stand-in for Google Play Games: auto-match criteria as the bundle TurnBasedMatchConfig takes.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

public class RoomConfig {
	public static final String MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
	public static final String MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
	public static final String EXCLUSIVE_BIT_MASK = "exclusive_bit_mask";

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt(MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
		criteria.putInt(MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
		criteria.putLong(EXCLUSIVE_BIT_MASK, exclusiveBitMask);
		return criteria;
	}
}
