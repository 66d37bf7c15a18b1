/*
 * Stand-in for Google Play Games' turn-based multiplayer service, a game server that is not
 * rebuilt here. (Skeleton: the online issue gives it its working behaviour.)
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class TurnBasedMultiplayer {

	public static class MatchResult {
		private final Status status;
		private final TurnBasedMatch match;

		public MatchResult(Status status, TurnBasedMatch match) {
			this.status = status;
			this.match = match;
		}

		public Status getStatus() {
			return status;
		}

		public TurnBasedMatch getMatch() {
			return match;
		}
	}

	public static class InitiateMatchResult extends MatchResult {
		public InitiateMatchResult(Status status, TurnBasedMatch match) {
			super(status, match);
		}
	}

	public static class UpdateMatchResult extends MatchResult {
		public UpdateMatchResult(Status status, TurnBasedMatch match) {
			super(status, match);
		}
	}

	public static class LeaveMatchResult extends MatchResult {
		public LeaveMatchResult(Status status, TurnBasedMatch match) {
			super(status, match);
		}
	}

	public static class CancelMatchResult extends MatchResult {
		public CancelMatchResult(Status status, TurnBasedMatch match) {
			super(status, match);
		}
	}

	public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
		throw new UnsupportedOperationException();
	}

	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
		throw new UnsupportedOperationException();
	}

	public Intent getInboxIntent(GoogleApiClient client) {
		throw new UnsupportedOperationException();
	}

	public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
		throw new UnsupportedOperationException();
	}

	public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] data, String pendingParticipantId) {
		throw new UnsupportedOperationException();
	}

	public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId) {
		throw new UnsupportedOperationException();
	}

	public PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId) {
		throw new UnsupportedOperationException();
	}

	public PendingResult<LeaveMatchResult> leaveMatchDuringTurn(GoogleApiClient client, String matchId, String pendingParticipantId) {
		throw new UnsupportedOperationException();
	}
}
