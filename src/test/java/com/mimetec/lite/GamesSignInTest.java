package com.mimetec.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.mimetec.lite.database.DatabaseDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Signing in and out of the games service from the chooser's menu, and a solo win's score and
 * achievements. The signed-in account is the stand-in's "gms.account" property.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesSignInTest {
	private static final String ACCOUNT = "gms.account";

	@After
	public void noAccount() {
		System.clearProperty(ACCOUNT);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GoogleApiClient.ROUND_TRIP_MILLIS));
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A moderate solo game, one capture from the win, played to its end. */
	private static SoloGameActivity winSolo(String profile) {
		StringBuilder map = new StringBuilder();
		for (int i = 0; i < 64; i++) {
			map.append(i == 4 * 8 + 3 ? "1#1:" : i == 3 * 8 + 4 ? "2#1:" : "0#0:");
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SoloGameActivity.class)
				.putExtra("profile", profile).putExtra("player1", 1).putExtra("player2", 2).putExtra("level", 2)
				.putExtra("map", map.toString()).putExtra("mapsize", 8);
		SoloGameActivity solo = Robolectric.buildActivity(SoloGameActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		solo.mapGridView.performItemClick(solo.mapGridView.getChildAt(4 * 8 + 3), 4 * 8 + 3, 0);
		solo.mapGridView.performItemClick(solo.mapGridView.getChildAt(2 * 8 + 5), 2 * 8 + 5, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		return solo;
	}

	@Test
	public void chooserSignsInAndOutKeepsAutoSignInAndOpensAchievementsAndLeaderboard() throws Exception {
		// Auto sign-in is on at first: the start signs carol in.
		System.setProperty(ACCOUNT, "carol");
		ChoiceGameActivity choice = Robolectric.buildActivity(ChoiceGameActivity.class).setup().get();
		idle();
		ShadowActivity shadow = shadowOf(choice);
		assertEquals("Signed in", toast());
		assertEquals("carol", choice.playerName);
		assertEquals("Sign out", choice.menu.findItem(R.id.action_connect).getTitle());
		DatabaseDAO db = new DatabaseDAO(choice);
		db.open();
		assertNotNull(db.getProfile("carol"));
		db.close();

		shadow.clickMenuItem(R.id.action_achievements);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadow.getNextStartedActivityForResult().intent.getAction());
		shadow.clickMenuItem(R.id.action_leaderboard);
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadow.getNextStartedActivityForResult().intent.getAction());

		// Sign out: back to the default profile; achievements and leaderboard need a connection.
		shadow.clickMenuItem(R.id.action_connect);
		assertEquals("Signed out", toast());
		assertEquals("default", choice.playerName);
		assertEquals("Sign in", choice.menu.findItem(R.id.action_connect).getTitle());
		for (int item : new int[] {R.id.action_achievements, R.id.action_leaderboard}) {
			shadow.clickMenuItem(item);
			assertEquals("Not connected", toast());
		}
		assertNull(shadow.getNextStartedActivityForResult());

		// The device forgot carol: a solo win now reaches no account.
		winSolo("default");
		Thread.sleep(300);
		assertFalse(Games.Leaderboards.scores.keySet().toString().contains("carol/"));
		assertFalse(Games.Achievements.steps.keySet().toString().contains("carol/"));

		// Sign in again from the menu, through the sign-in screen.
		shadow.clickMenuItem(R.id.action_connect);
		idle();
		Intent chooseAccount = shadow.getNextStartedActivityForResult().intent;
		System.setProperty(ACCOUNT, "carol");
		shadow.receiveResult(chooseAccount, Activity.RESULT_OK, null);
		idle();
		assertEquals("carol", choice.playerName);

		// With no account, sign-in goes to the sign-in screen and, left there, fails with its message.
		shadow.clickMenuItem(R.id.action_connect);
		System.clearProperty(ACCOUNT);
		shadow.clickMenuItem(R.id.action_connect);
		idle();
		Intent signIn = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ConnectionResult.ACTION_SIGN_IN, signIn.getAction());
		shadow.receiveResult(signIn, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("Sign in failed", toast());
		assertEquals("default", choice.playerName);

		// The auto sign-in toggle is stored, its icon follows, and the next start heeds it.
		shadow.clickMenuItem(R.id.action_auto_sign_in);
		assertEquals(R.drawable.ic_off, shadowOf(choice.menu.findItem(R.id.action_auto_sign_in).getIcon()).getCreatedFromResId());
		ChoiceGameActivity next = Robolectric.buildActivity(ChoiceGameActivity.class).setup().get();
		idle();
		assertNull(shadowOf(next).getNextStartedActivityForResult());
		assertEquals(R.drawable.ic_off, shadowOf(next.menu.findItem(R.id.action_auto_sign_in).getIcon()).getCreatedFromResId());
		shadowOf(next).clickMenuItem(R.id.action_auto_sign_in);
		assertEquals(R.drawable.ic_on, shadowOf(next.menu.findItem(R.id.action_auto_sign_in).getIcon()).getCreatedFromResId());
		db.open();
		assertTrue(db.isAutoSignIn());
		db.close();
	}

	@Test
	public void soloWinSubmitsTheScoreAndTheAchievementsOfTheLevel() throws Exception {
		System.setProperty(ACCOUNT, "dora");
		// dora signed in (her profile made) and launched a moderate game, one capture from winning.
		DatabaseDAO db = new DatabaseDAO(RuntimeEnvironment.getApplication());
		db.open();
		db.addProfile("dora");
		db.close();
		SoloGameActivity solo = winSolo("dora");

		String key = "dora/" + solo.getString(R.string.achievement_defeat_moderate_ia_100_times);
		// The win's thread submits them; its last step, seen under the service's lock, shows all.
		for (int wait = 0; wait < 500; wait++) {
			synchronized (Games.Achievements) {
				if (Games.Achievements.steps.containsKey(key)) {
					break;
				}
			}
			Thread.sleep(10);
		}
		assertEquals(Long.valueOf(2), Games.Leaderboards.scores.get("dora/" + solo.getString(R.string.leaderboard_ranking)));
		assertEquals(Integer.valueOf(1), Games.Achievements.steps.get("dora/" + solo.getString(R.string.achievement_defeat_moderate_ia)));
		assertEquals(Integer.valueOf(1), Games.Achievements.steps.get("dora/" + solo.getString(R.string.achievement_defeat_moderate_ia_10_times)));
		assertEquals(Integer.valueOf(1), Games.Achievements.steps.get(key));
		assertFalse(Games.Achievements.steps.containsKey("dora/" + solo.getString(R.string.achievement_defeat_easy_ia)));
	}
}
