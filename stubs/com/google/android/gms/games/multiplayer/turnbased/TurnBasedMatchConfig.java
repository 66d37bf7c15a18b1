/*
 * Stand-in for Google Play Games: who is invited to a new match and how many seats auto-match
 * fills.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Builder-collected invitees and auto-match criteria, exposed as public fields where the Play
 * Games class uses getters.
 */
public class TurnBasedMatchConfig {
	public final ArrayList<String> invitedPlayers;
	public final Bundle autoMatchCriteria;

	private TurnBasedMatchConfig(Builder builder) {
		invitedPlayers = builder.invitedPlayers;
		autoMatchCriteria = builder.autoMatchCriteria;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final ArrayList<String> invitedPlayers = new ArrayList<String>();
		private Bundle autoMatchCriteria;

		public Builder addInvitedPlayers(ArrayList<String> playerIds) {
			if (playerIds != null) {
				invitedPlayers.addAll(playerIds);
			}
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			autoMatchCriteria = criteria;
			return this;
		}

		public TurnBasedMatchConfig build() {
			return new TurnBasedMatchConfig(this);
		}
	}
}
