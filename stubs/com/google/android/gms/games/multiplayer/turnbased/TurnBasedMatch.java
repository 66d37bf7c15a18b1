/*
 * Stand-in for Google Play Games: a turn-based match as seen by one account.
 * (Skeleton: the online issue gives it its working behaviour.)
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

	public String getMatchId() {
		throw new UnsupportedOperationException();
	}

	public int getStatus() {
		throw new UnsupportedOperationException();
	}

	public int getTurnStatus() {
		throw new UnsupportedOperationException();
	}

	public byte[] getData() {
		throw new UnsupportedOperationException();
	}

	public String getParticipantId(String playerId) {
		throw new UnsupportedOperationException();
	}

	public ArrayList<String> getParticipantIds() {
		throw new UnsupportedOperationException();
	}

	public int getAvailableAutoMatchSlots() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
