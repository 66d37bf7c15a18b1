/*
 * Stand-in for Google Play Games, a sign-in and game service that is not rebuilt here: players are
 * the signed-in accounts, achievements and leaderboard scores are kept in memory per account, and
 * their screens are intents that the activities start.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.util.HashMap;

public class Games {
	public static final Object API = "Games.API";
	public static final Object SCOPE_GAMES = "https://www.googleapis.com/auth/games";
	public static final Players Players = new Players();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final TurnBasedMultiplayer TurnBasedMultiplayer = new TurnBasedMultiplayer();

	/**
	 * Forgets the account chosen on the device, as Play services does: the next connect needs the
	 * sign-in screen again.
	 */
	public static void signOut(GoogleApiClient client) {
		System.clearProperty(GoogleApiClient.ACCOUNT_PROPERTY);
		client.disconnect();
	}

	public static class Players {
		public String getCurrentPlayerId(GoogleApiClient client) {
			return client.getAccount();
		}
	}

	public static class Achievements {
		/**
		 * Steps per account and achievement id; an unlock counts as one step.
		 */
		public final HashMap<String, Integer> steps = new HashMap<String, Integer>();

		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}

		public synchronized void unlock(GoogleApiClient client, String id) {
			if (!steps.containsKey(client.getAccount() + "/" + id)) {
				increment(client, id, 1);
			}
		}

		public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
			String key = client.getAccount() + "/" + id;
			Integer old = steps.get(key);
			steps.put(key, (old == null ? 0 : old) + numSteps);
		}
	}

	public static class Leaderboards {
		/**
		 * Best score per account and leaderboard id.
		 */
		public final HashMap<String, Long> scores = new HashMap<String, Long>();

		public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}

		public synchronized void submitScore(GoogleApiClient client, String id, long score) {
			String key = client.getAccount() + "/" + id;
			Long old = scores.get(key);
			scores.put(key, old == null ? score : Math.max(old, score));
		}
	}
}
