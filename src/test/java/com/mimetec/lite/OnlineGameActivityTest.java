package com.mimetec.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.mimetec.lite.core.Map;
import com.mimetec.lite.database.DatabaseDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Online turn-based matches between two accounts through the games service stand-in, and the
 * rules they rest on. The signed-in account is the stand-in's "gms.account" property, read when a
 * connection is made.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameActivityTest {
	private static final String ACCOUNT = "gms.account";

	@After
	public void noAccount() {
		System.clearProperty(ACCOUNT);
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The chooser on its online tab; with no account its start leaves the sign-in screen open. */
	private static ChoiceGameActivity chooser() {
		ChoiceGameActivity choice = Robolectric.buildActivity(ChoiceGameActivity.class).setup().get();
		choice.getActionBar().getTabAt(2).select();
		idleFor(GoogleApiClient.ROUND_TRIP_MILLIS);
		return choice;
	}

	/** The user signs in with the account on the sign-in screen that the chooser opened. */
	private static void signIn(ChoiceGameActivity choice, String account) {
		System.setProperty(ACCOUNT, account);
		shadowOf(choice).receiveResult(shadowOf(choice).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		idleFor(GoogleApiClient.ROUND_TRIP_MILLIS);
		System.clearProperty(ACCOUNT);
	}

	private static View button(ChoiceGameActivity choice, int id) {
		ViewPager pager = (ViewPager) choice.findViewById(R.id.pager);
		return choice.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":2").getView().findViewById(id);
	}

	/** Taps an online button and starts the game it asks for, which connects with the account. */
	private static OnlineGameActivity online(ChoiceGameActivity choice, int id, String account) {
		button(choice, id).performClick();
		System.setProperty(ACCOUNT, account);
		OnlineGameActivity game = Robolectric.buildActivity(OnlineGameActivity.class, shadowOf(choice).getNextStartedActivity()).setup().get();
		idleFor(GoogleApiClient.ROUND_TRIP_MILLIS);
		System.clearProperty(ACCOUNT);
		return game;
	}

	/** A new match: the opponent picker answers with the invited player. */
	private static OnlineGameActivity newMatch(ChoiceGameActivity choice, String account, String invited) {
		OnlineGameActivity game = online(choice, R.id.button2, account);
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList(invited))));
		idleFor(GoogleApiClient.ROUND_TRIP_MILLIS);
		return game;
	}

	/** Resumes from the inbox, which lists the one match still in play. */
	private static OnlineGameActivity resume(ChoiceGameActivity choice, String account) {
		OnlineGameActivity game = online(choice, R.id.button1, account);
		Intent inbox = shadowOf(game).getNextStartedActivityForResult().intent;
		ArrayList<TurnBasedMatch> matches = inbox.getParcelableArrayListExtra(TurnBasedMultiplayer.EXTRA_MATCHES);
		assertEquals(1, matches.size());
		shadowOf(game).receiveResult(inbox, Activity.RESULT_OK, new Intent().putExtra("turn_based_match", matches.get(0)));
		return game;
	}

	/**
	 * One of the mover's legal moves: the winner takes the most pieces, the loser offers the
	 * longest capture.
	 */
	private static ArrayList<int[]> pick(OnlineGameActivity game, boolean win) {
		ArrayList<int[]> best = null;
		int bestScore = Integer.MIN_VALUE;
		for (ArrayList<int[]> move : game.getAllValidMoves(game.map, game.player1)) {
			Map next = game.map.clone();
			next.movePawn(move);
			ArrayList<ArrayList<int[]>> replies = game.getAllValidMoves(next, game.player2);
			int score = win ? 100 * move.size() - replies.size() : 0;
			for (ArrayList<int[]> reply : replies) {
				score = win ? score : Math.max(score, reply.size());
			}
			if (score > bestScore) {
				bestScore = score;
				best = move;
			}
		}
		return best;
	}

	/** Taps the move's piece and its last square, then lets both sides play it out. */
	private static void move(OnlineGameActivity game, ArrayList<int[]> move) {
		int from = move.get(0)[0] * 8 + move.get(0)[1];
		int to = move.get(move.size() - 1)[0] * 8 + move.get(move.size() - 1)[1];
		game.mapGridView.performItemClick(game.mapGridView.getChildAt(from), from, 0);
		game.mapGridView.performItemClick(game.mapGridView.getChildAt(to), to, 0);
		idleFor(3600);
	}

	/** Alice has made the first move; bob replays it, then they alternate until alice wins. */
	private static void playToEnd(OnlineGameActivity alice, OnlineGameActivity bob) {
		idleFor(2100);
		OnlineGameActivity mover = bob, other = alice;
		for (int ply = 0; !bob.isFinishing(); ply++) {
			assertTrue(ply < 60);
			assertSame(mover.player1, mover.currentPlayer);
			assertNotSame(other.player1, other.currentPlayer);
			move(mover, pick(mover, mover == alice));
			assertEquals(alice.map.writeMap(), bob.map.writeReverseMap());
			other = mover;
			mover = mover == alice ? bob : alice;
		}
		assertTrue(alice.isFinishing());
	}

	@Test
	public void twoAccountsPlayAQuickAndAnInvitedMatchToTheEndAndQuittingInTurnLeaves() {
		ChoiceGameActivity alice = chooser(), bob = chooser();
		for (int id : new int[] {R.id.button1, R.id.button2, R.id.button3}) {
			button(alice, id).performClick();
			assertEquals("Not connected", toast());
		}
		signIn(alice, "alice");
		signIn(bob, "bob");

		// Quick match: alice's opens with a free slot and her first move; bob's joins it.
		OnlineGameActivity a = online(alice, R.id.button3, "alice");
		move(a, pick(a, true));
		playToEnd(a, online(bob, R.id.button3, "bob"));

		// New match inviting bob, who resumes it from his inbox (the finished match is not listed).
		a = newMatch(alice, "alice", "bob");
		move(a, pick(a, true));
		playToEnd(a, resume(bob, "bob"));

		DatabaseDAO db = new DatabaseDAO(a);
		db.open();
		assertEquals(6, db.getProfile("alice").getOnlineScore());
		assertEquals(2, db.getProfile("bob").getOnlineScore());
		db.close();

		// Bob quits during his turn: he leaves the match.
		a = newMatch(alice, "alice", "bob");
		move(a, pick(a, true));
		OnlineGameActivity b = resume(bob, "bob");
		idleFor(2100);
		b.findViewById(R.id.backImageView).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okQuitGameDialogButton).performClick();
		idleFor(GoogleApiClient.ROUND_TRIP_MILLIS);
		assertEquals("You've left this match.", toast());
		assertTrue(b.isFinishing());
	}

	/** The game comes back from the screen it started: it restarts, then gets that screen's answer. */
	private static Intent back(ActivityController<OnlineGameActivity> game, Intent started) {
		game.pause().stop().restart();
		shadowOf(game.get()).receiveResult(started, Activity.RESULT_OK, null);
		game.resume();
		idleFor(GoogleApiClient.ROUND_TRIP_MILLIS);
		return shadowOf(game.get()).getNextStartedActivityForResult().intent;
	}

	@Test
	public void eachReturnToTheGameOpensOneSignInOrPickerAndCancelBeforeAMatchIsNothing() {
		ChoiceGameActivity choice = chooser();
		signIn(choice, "frank");
		button(choice, R.id.button2).performClick();
		ActivityController<OnlineGameActivity> game = Robolectric.buildActivity(OnlineGameActivity.class, shadowOf(choice).getNextStartedActivityForResult().intent).setup();
		// The device has no account yet: the game's start opens the sign-in screen.
		idleFor(GoogleApiClient.ROUND_TRIP_MILLIS);
		Intent signIn = shadowOf(game.get()).getNextStartedActivityForResult().intent;

		// Back from the sign-in screen with no account: the restart and the answer both reconnect
		// and fail, and the sign-in screen opens once more.
		assertEquals(signIn.getAction(), back(game, signIn).getAction());
		assertNull(shadowOf(game.get()).getNextStartedActivityForResult());

		// Back signed in: both reconnects succeed, the picker opens once, and again no more after
		// the game has been in the background.
		System.setProperty(ACCOUNT, "frank");
		assertEquals("com.google.android.gms.games.SELECT_OPPONENTS", back(game, signIn).getAction());
		game.pause().stop().restart().resume();
		idleFor(GoogleApiClient.ROUND_TRIP_MILLIS);
		assertNull(shadowOf(game.get()).getNextStartedActivityForResult());

		// A cancel before any match exists does nothing.
		game.get().onCancelClicked(null);
	}

	/** A match as dave sees it, his turn, its data the boards of turn 2 and the given move. */
	private static Intent match(int status, int slots, String move, String... players) {
		OnlineGameState state = new OnlineGameState();
		state.turn = 2;
		state.blueMap = Map.getBasicMap(8, 1, 2);
		state.redMap = Map.getBasicMap(8, 2, 1);
		state.move = move;
		return new Intent().putExtra("turn_based_match", new TurnBasedMatch("rules", status,
				new ArrayList<String>(Arrays.asList(players)), "p_dave", slots, state.persist(), "dave"));
	}

	@Test
	public void inboxMatchesEndingRejectedMovesAndTheNextParticipant() {
		ChoiceGameActivity choice = chooser();
		signIn(choice, "dave");
		OnlineGameActivity game = online(choice, R.id.button1, "dave");
		int inbox = shadowOf(game).getNextStartedActivityForResult().requestCode;

		// Canceled, expired and complete matches are only reported (an expired one cannot come
		// from the stand-in, which has no clock).
		int[] statuses = {TurnBasedMatch.MATCH_STATUS_CANCELED, TurnBasedMatch.MATCH_STATUS_EXPIRED, TurnBasedMatch.MATCH_STATUS_COMPLETE};
		String[] said = {"This game was canceled!", "This game is expired.  So sad!",
				"This game is over; someone finished it, and so did you!  There is nothing to be done."};
		for (int i = 0; i < 3; i++) {
			game.onActivityResult(inbox, Activity.RESULT_OK, match(statuses[i], 0, "5:0:4:1", "erin", "dave"));
			idleFor(GoogleApiClient.ROUND_TRIP_MILLIS);
			assertEquals(said[i], toast());
		}
		assertTrue(game.mapGridView.getAdapter() instanceof MapEmptyAdapter);

		// A move with other than four parts, not numbers, or off the board is rejected.
		for (String move : new String[] {"5:0:4", "a:0:4:1", "5:0:4:8"}) {
			game.onActivityResult(inbox, Activity.RESULT_OK, match(TurnBasedMatch.MATCH_STATUS_ACTIVE, 0, move, "erin", "dave"));
			idleFor(GoogleApiClient.ROUND_TRIP_MILLIS);
			assertEquals("Invalid move received", toast());
		}

		// The turn goes to the next participant, back to the first after the last one, or to the
		// free auto-match slot (null) while there is one.
		assertEquals("p_erin", game.getNextParticipantId());
		game.onActivityResult(inbox, Activity.RESULT_OK, match(TurnBasedMatch.MATCH_STATUS_ACTIVE, 0, "", "dave", "erin"));
		assertEquals("p_erin", game.getNextParticipantId());
		game.onActivityResult(inbox, Activity.RESULT_OK, match(TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING, 1, "", "dave"));
		assertNull(game.getNextParticipantId());
	}

	@Test
	public void gameStateKeepsItsDefaultsForMissingKeys() {
		Charset utf8 = Charset.forName("UTF-8");
		OnlineGameState state = OnlineGameState.unpersist("{\"turn\":3,\"redMap\":\"r\"}".getBytes(utf8));
		assertEquals("", state.move);
		assertNull(state.blueMap);
		assertEquals("r", state.redMap);
		assertEquals(3, state.turn);

		state.move = "5:0:4:1";
		state.redMap = null;
		state = OnlineGameState.unpersist(state.persist());
		assertEquals("5:0:4:1", state.move);
		assertNull(state.redMap);
		assertEquals(3, state.turn);

		for (byte[] nothing : new byte[][] {null, "not json".getBytes(utf8)}) {
			state = OnlineGameState.unpersist(nothing);
			assertEquals("", state.move);
			assertNull(state.blueMap);
			assertEquals(0, state.turn);
		}
	}
}
