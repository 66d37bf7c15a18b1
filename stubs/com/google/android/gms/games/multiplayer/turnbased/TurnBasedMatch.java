/*
 * Stand-in for Google Play Games: a turn-based match as seen by one account. The service keeps one
 * of these per match (seen by no one) and hands out copies taken at the time of a change, each
 * seen by the account that gets it. A participant's id is "p_" and its player id (its account).
 * Invited players join at once, so no one is ever only invited; a match is complete, canceled or
 * expired for all its participants at once.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TurnBasedMatch implements Parcelable {
	public static final int MATCH_STATUS_AUTO_MATCHING = 0;
	public static final int MATCH_STATUS_ACTIVE = 1;
	public static final int MATCH_STATUS_COMPLETE = 2;
	public static final int MATCH_STATUS_EXPIRED = 3;
	public static final int MATCH_STATUS_CANCELED = 4;

	public static final int MATCH_TURN_STATUS_INVITED = 0;
	public static final int MATCH_TURN_STATUS_MY_TURN = 1;
	public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
	public static final int MATCH_TURN_STATUS_COMPLETE = 3;

	final String matchId;
	int status;
	/** The participants' player ids, in the order they joined. */
	final ArrayList<String> playerIds;
	/** The participant whose turn it is; null: the free auto-match slot's. */
	String pendingParticipantId;
	int availableAutoMatchSlots;
	byte[] data;
	/** The account this copy is seen by. */
	final String viewerId;

	public TurnBasedMatch(String matchId, int status, ArrayList<String> playerIds, String pendingParticipantId,
			int availableAutoMatchSlots, byte[] data, String viewerId) {
		this.matchId = matchId;
		this.status = status;
		this.playerIds = playerIds;
		this.pendingParticipantId = pendingParticipantId;
		this.availableAutoMatchSlots = availableAutoMatchSlots;
		this.data = data;
		this.viewerId = viewerId;
	}

	/**
	 * A copy of this match as it stands now, seen by the given account.
	 */
	TurnBasedMatch seenBy(String account) {
		return new TurnBasedMatch(matchId, status, new ArrayList<String>(playerIds), pendingParticipantId,
				availableAutoMatchSlots, data, account);
	}

	public String getMatchId() {
		return matchId;
	}

	public int getStatus() {
		return status;
	}

	public int getTurnStatus() {
		if (status != MATCH_STATUS_AUTO_MATCHING && status != MATCH_STATUS_ACTIVE) {
			return MATCH_TURN_STATUS_COMPLETE;
		}
		String me = getParticipantId(viewerId);
		return me != null && me.equals(pendingParticipantId) ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * The participant id of the given player in this match, or null when the player is not in it.
	 */
	public String getParticipantId(String playerId) {
		return playerIds.contains(playerId) ? "p_" + playerId : null;
	}

	public ArrayList<String> getParticipantIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (String playerId : playerIds) {
			ids.add(getParticipantId(playerId));
		}
		return ids;
	}

	public int getAvailableAutoMatchSlots() {
		return availableAutoMatchSlots;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(matchId);
		dest.writeInt(status);
		dest.writeStringList(playerIds);
		dest.writeString(pendingParticipantId);
		dest.writeInt(availableAutoMatchSlots);
		dest.writeByteArray(data);
		dest.writeString(viewerId);
	}

	public static final Parcelable.Creator<TurnBasedMatch> CREATOR = new Parcelable.Creator<TurnBasedMatch>() {
		@Override
		public TurnBasedMatch createFromParcel(Parcel in) {
			return new TurnBasedMatch(in.readString(), in.readInt(), in.createStringArrayList(), in.readString(),
					in.readInt(), in.createByteArray(), in.readString());
		}

		@Override
		public TurnBasedMatch[] newArray(int size) {
			return new TurnBasedMatch[size];
		}
	};
}
