/*
 * Stand-in for Google Play Games' turn-based multiplayer service, a game server that is not
 * rebuilt here: the matches are kept in memory in the app's process. Each call changes a match at
 * once and hands its result, the match as the caller's account sees it, to the callback later on
 * the main thread; each change also reaches the registered listeners of the match's other
 * participants, on the main thread, with the match as their accounts see it.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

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

	/** The extra of the inbox intent that lists the account's matches, as it sees them. */
	public static final String EXTRA_MATCHES = "matches";

	private final ArrayList<TurnBasedMatch> matches = new ArrayList<TurnBasedMatch>();
	private final LinkedHashMap<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> listeners =
			new LinkedHashMap<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener>();

	public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
		listeners.put(client, listener);
	}

	/**
	 * The opponent picker; its result carries the chosen "players" and the auto-match extras.
	 */
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
		return new Intent("com.google.android.gms.games.SELECT_OPPONENTS");
	}

	/**
	 * The inbox, listing the account's matches still in play; its result carries the chosen one
	 * under "turn_based_match".
	 */
	public Intent getInboxIntent(GoogleApiClient client) {
		ArrayList<TurnBasedMatch> mine = new ArrayList<TurnBasedMatch>();
		for (TurnBasedMatch match : matches) {
			if (match.playerIds.contains(client.getAccount()) && (match.status == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING
					|| match.status == TurnBasedMatch.MATCH_STATUS_ACTIVE)) {
				mine.add(match.seenBy(client.getAccount()));
			}
		}
		return new Intent("com.google.android.gms.games.SHOW_INBOX").putParcelableArrayListExtra(EXTRA_MATCHES, mine);
	}

	/**
	 * Invited players join at once. An auto-match request without invitees joins another
	 * account's match that has a free slot, taking the turn if it waits for that slot; else a
	 * new match opens with its slots, the turn going to its creator.
	 */
	public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
		String account = client.getAccount();
		int slots = config.autoMatchCriteria == null ? 0 : config.autoMatchCriteria.getInt(RoomConfig.MAX_AUTOMATCH_PLAYERS);
		TurnBasedMatch match = null;
		if (slots > 0 && config.invitedPlayers.isEmpty()) {
			for (TurnBasedMatch open : matches) {
				if (open.status == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING && !open.playerIds.contains(account)) {
					match = open;
					break;
				}
			}
		}
		if (match != null) {
			match.playerIds.add(account);
			if (--match.availableAutoMatchSlots == 0) {
				match.status = TurnBasedMatch.MATCH_STATUS_ACTIVE;
			}
		} else {
			ArrayList<String> playerIds = new ArrayList<String>();
			playerIds.add(account);
			playerIds.addAll(config.invitedPlayers);
			match = new TurnBasedMatch("match_" + (matches.size() + 1),
					slots > 0 ? TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING : TurnBasedMatch.MATCH_STATUS_ACTIVE,
					playerIds, null, slots, null, null);
			matches.add(match);
		}
		if (match.pendingParticipantId == null) {
			match.pendingParticipantId = match.getParticipantId(account);
		}
		return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(changed(match, account), match.seenBy(account)));
	}

	/**
	 * Stores the data and hands the turn to the given participant; null hands it to the free
	 * auto-match slot.
	 */
	public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] data, String pendingParticipantId) {
		TurnBasedMatch match = find(matchId);
		match.data = data;
		match.pendingParticipantId = pendingParticipantId;
		return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(changed(match, client.getAccount()), match.seenBy(client.getAccount())));
	}

	public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId) {
		TurnBasedMatch match = find(matchId);
		match.status = TurnBasedMatch.MATCH_STATUS_COMPLETE;
		return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(changed(match, client.getAccount()), match.seenBy(client.getAccount())));
	}

	public PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId) {
		TurnBasedMatch match = find(matchId);
		match.status = TurnBasedMatch.MATCH_STATUS_CANCELED;
		return new PendingResult<CancelMatchResult>(new CancelMatchResult(changed(match, client.getAccount()), match.seenBy(client.getAccount())));
	}

	/**
	 * Takes the caller out of the match and hands the turn to the given participant (null: the
	 * free auto-match slot).
	 */
	public PendingResult<LeaveMatchResult> leaveMatchDuringTurn(GoogleApiClient client, String matchId, String pendingParticipantId) {
		TurnBasedMatch match = find(matchId);
		match.playerIds.remove(client.getAccount());
		match.pendingParticipantId = pendingParticipantId;
		return new PendingResult<LeaveMatchResult>(new LeaveMatchResult(changed(match, client.getAccount()), match.seenBy(client.getAccount())));
	}

	private TurnBasedMatch find(String matchId) {
		for (TurnBasedMatch match : matches) {
			if (match.matchId.equals(matchId)) {
				return match;
			}
		}
		return null;
	}

	/**
	 * Tells the registered listeners of the match's other participants (their clients connected)
	 * of the change, later on the main thread, with the match as each of them sees it now.
	 */
	private Status changed(TurnBasedMatch match, String account) {
		Handler handler = new Handler(Looper.getMainLooper());
		for (Map.Entry<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> entry : listeners.entrySet()) {
			final String other = entry.getKey().getAccount();
			if (other != null && !other.equals(account) && match.playerIds.contains(other)) {
				final TurnBasedMatch seen = match.seenBy(other);
				final OnTurnBasedMatchUpdateReceivedListener listener = entry.getValue();
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onTurnBasedMatchReceived(seen);
					}
				});
			}
		}
		return new Status(GamesStatusCodes.STATUS_OK);
	}
}
