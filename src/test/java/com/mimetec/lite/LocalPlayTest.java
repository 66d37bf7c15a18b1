/*
 * Drives the chooser under Robolectric as a user would. Helpers build the chooser, click one of
 * its buttons, build the game activity from the intent that click recorded, then tap or touch
 * board squares while moving the main looper clock forward. Tests cover solo and two-player play,
 * saving and restoring, settings, stats, store links, help and the quit dialog. Results are read
 * back through a DatabaseDAO opened and closed around each check. Each test may set the
 * "gms.account" system property, and it is cleared after each test.
 */
package com.mimetec.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.mimetec.lite.core.Map;
import com.mimetec.lite.core.Save;
import com.mimetec.lite.database.DatabaseDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Local play from the chooser, as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayTest {

	/**
	 * System properties outlive the test instance, so clearing the account here keeps a sign-in
	 * set by one test from carrying into the next.
	 */
	@After
	public void signOut() {
		System.clearProperty("gms.account");
	}

	private static ChoiceGameActivity chooser() {
		ChoiceGameActivity choice = Robolectric.setupActivity(ChoiceGameActivity.class);
		// Moves the looper clock by one ROUND_TRIP_MILLIS, so work the chooser posted with up to
		// that delay has run before the test acts.
		idle(GoogleApiClient.ROUND_TRIP_MILLIS);
		return choice;
	}

	private static void idle(long ms) {
		// Robolectric's main looper is paused. idleFor moves its clock forward and runs everything
		// that falls due in that span, so delayed animations and turn handoffs fire without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Idles the main looper while the IA's AsyncTask thinks on its own thread. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Allows at most 3000 rounds, which is 300 s of looper time and about 15 s of real sleep.
		// The sleep gives the background thread wall-clock time, and the idle delivers whatever it
		// posted back to the main thread. The assert fails the test if done never turns true.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			idle(100);
			Thread.sleep(5);
		}
		assertTrue(done.getAsBoolean());
	}

	private static <T extends GameActivity> T start(ChoiceGameActivity choice, int button, Class<T> type) {
		choice.findViewById(button).performClick();
		// Robolectric only records the intent that the click started; the game is built from that
		// intent and taken through setup. The 600 ms idle then lets its delayed start-up work run
		// before the first tap.
		T game = Robolectric.buildActivity(type, shadowOf(choice).getNextStartedActivity()).setup().get();
		idle(600);
		return game;
	}

	private static void tap(GameActivity g, int x, int y) {
		// Squares are laid out row by row with mapSize columns. On a 6-wide board, (4, 1) is child
		// 25. performItemClick calls the grid's item listener directly, skipping touch handling.
		int pos = x * g.mapSize + y;
		g.mapGridView.performItemClick(g.mapGridView.getChildAt(pos), pos, 0);
	}

	/** A finger's touch on the square, as the grid hands it to that square's view. */
	private static void touch(GameActivity g, int x, int y) {
		View v = g.mapGridView.getChildAt(x * g.mapSize + y);
		// Unlike tap, this goes through dispatchTouchEvent at the square's centre, so the grid's
		// own touch handling sees a down and an up sharing one timestamp.
		float cx = v.getLeft() + v.getWidth() / 2f, cy = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		g.mapGridView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
		g.mapGridView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx, cy, 0));
		idle(300);
	}

	private static void pick(AdapterView<?> gallery, int position) {
		// Only visible positions have child views, so the adapter position is shifted by the first
		// visible one. With position 300 first visible, position 302 is child 2.
		View child = gallery.getChildAt(position - gallery.getFirstVisiblePosition());
		gallery.performItemClick(child, position, 0);
	}

	private static int drawn(View v) {
		// Gives the resource id the square's drawable was created from, so a square's look can be
		// compared with an R.drawable id.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	private static DatabaseDAO db() {
		DatabaseDAO db = new DatabaseDAO(RuntimeEnvironment.getApplication());
		db.open();
		return db;
	}

	/**
	 * Each character becomes one four-character cell token: '.' gives "0#0:", 'b' gives "1#1:",
	 * 'Q' gives "1#2:" and any other character, here 'r', gives "2#1:". Six rows of six characters
	 * give 36 tokens, read row by row.
	 */
	private static String board(String... rows) {
		StringBuilder s = new StringBuilder();
		for (String r : rows)
			for (char c : r.toCharArray())
				s.append(c == '.' ? "0#0:" : c == 'b' ? "1#1:" : c == 'Q' ? "1#2:" : "2#1:");
		return s.toString();
	}

	@Test
	public void soloGameFromTheChooserPlaysATurnAgainstTheComputerAndSaves() throws Exception {
		ChoiceGameActivity choice = chooser();
		// The asserts after the start expect gallery positions 302 and 303 to give colours 3 and
		// 4, and spinner selection 2 to give level 3 and board size 6.
		pick((AdapterView<?>) choice.findViewById(R.id.playerColorChooser), 302);
		pick((AdapterView<?>) choice.findViewById(R.id.computerColorChooser), 303);
		((Spinner) choice.findViewById(R.id.computerSpinner)).setSelection(2);
		((Spinner) choice.findViewById(R.id.mapSpinner)).setSelection(2);
		SoloGameActivity g = start(choice, R.id.launchSoloGameImageView, SoloGameActivity.class);
		assertEquals(6, g.mapSize);
		assertEquals(3, g.player1.getColor());
		assertEquals(4, g.player2.getColor());
		assertEquals(3, g.player2.getLevel());
		assertEquals(R.drawable.black_highligh_blue, drawn(g.boardGridView.getChildAt(4 * 6 + 1)));

		// The copy taken before the move lets the test replay the player's move itself. The
		// computer may answer with any legal reply, so every reply is then tried against the live
		// board.
		Map expected = g.map.clone();
		tap(g, 4, 1);
		// Selecting the man at (4, 1) marks (3, 2) as a destination with the green drawable.
		assertEquals(R.drawable.black_highligh_green, drawn(g.boardGridView.getChildAt(3 * 6 + 2)));
		tap(g, 3, 2);
		// A touch on another own man during the move's half second selects nothing.
		touch(g, 4, 3);
		assertNull(g.selectedPawn);
		// getMoveTrace builds the path from (4, 1) to (3, 2) out of the current movePossibilities,
		// and that path is applied to the copy.
		expected.movePawn(g.getMoveTrace(g.movePossibilities, 4, 1, 3, 2));
		// 1600 ms covers the move's display. until then waits while the computer thinks off the
		// main thread, until the turn is back with player1.
		idle(1600);
		until(() -> g.currentPlayer == g.player1);

		boolean legal = false;
		// legal ends true when at least one of player2's valid moves on the copy writes the same
		// map string as the live board.
		for (ArrayList<int[]> move : g.getAllValidMoves(expected, g.player2)) {
			Map m = expected.clone();
			m.movePawn(move);
			legal |= m.writeMap().equals(g.map.writeMap());
		}
		assertTrue(legal);
		DatabaseDAO db = db();
		// The solo save under "default" already holds the board after the computer's reply, and
		// one game is counted as played.
		assertEquals(g.map.writeMap(), db.getSave("solo", "default").getMap());
		assertEquals(1, db.getProfile("default").getGamePlayedNumber());
		db.close();
	}

	@Test
	public void soloRestoreBringsBackTheSavedGameWhichEndsInAWin() throws Exception {
		ChoiceGameActivity choice = chooser();
		choice.findViewById(R.id.restoreSoloGameImageView).performClick();
		// With no save stored, restore only shows a toast and starts nothing.
		assertEquals("No saved game", ShadowToast.getTextOfLatestToast());

		// The replacements change every "1#" token to "5#" and "2#1" to "6#1". Each '#' follows a
		// token's first character, so no match spans two tokens. The asserts below read 6 as the
		// size, 5 as the player colour and 3 as the level.
		String saved = board("......", "..r...", "......", "..r...", ".b....", "Q.....").replace("1#", "5#").replace("2#1", "6#1");
		DatabaseDAO db = db();
		db.addSave("solo", "default", 6, 5, 6, 3, saved);
		db.close();
		SoloGameActivity g = start(choice, R.id.restoreSoloGameImageView, SoloGameActivity.class);
		assertEquals(saved, g.map.writeMap());
		assertEquals(5, g.player1.getColor());
		assertEquals(3, g.player2.getLevel());
		// The 'Q' in row 5, column 0 is drawn as a queen.
		assertEquals(R.drawable.ic_purple_queen, drawn(g.mapGridView.getChildAt(5 * 6)));

		// A double jump to the far row takes the computer's last two men and crowns the man.
		tap(g, 4, 1);
		// The path runs from (4, 1) over (3, 2) to (2, 3), then over (1, 2) to (0, 1). The test
		// taps only the start and the final square.
		tap(g, 0, 1);
		idle(1600);
		assertEquals(0, g.map.getAmountOfPieces(6));
		assertTrue(g.map.getPawn(0, 1).isQueen());
		assertEquals("wins !", g.player2TextView.getText().toString());
		db = db();
		Profile p = db.getProfile("default");
		assertEquals(1, p.getGameWinNumber());
		assertEquals(3, p.getExp());
		// Once the game has ended, the solo save is gone.
		assertNull(db.getSave("solo", "default"));
		db.close();
	}

	@Test
	public void soloLossCountsALostGame() throws Exception {
		ChoiceGameActivity choice = chooser();
		DatabaseDAO db = db();
		// The player's man 'b' sits at (4, 5) and the computer's 'r' at (2, 3). Moving to (3, 4)
		// puts the man where (2, 3) can jump it to (4, 5), leaving colour 1 with no pieces.
		db.addSave("solo", "default", 6, 1, 2, 1, board("......", "......", "...r..", "......", ".....b", "......"));
		db.close();
		SoloGameActivity g = start(choice, R.id.restoreSoloGameImageView, SoloGameActivity.class);
		tap(g, 4, 5);
		tap(g, 3, 4);
		idle(1600);
		// The computer's capture runs on its own thread, so the test waits for both the empty side
		// and the result text.
		until(() -> g.map.getAmountOfPieces(1) == 0 && "wins !".equals(g.player2TextView.getText().toString()));
		db = db();
		assertEquals(1, db.getProfile("default").getGameLostNumber());
		assertEquals(0, db.getProfile("default").getExp());
		db.close();
	}

	@Test
	public void twoPlayersAlternateSaveOnPlayerOnesTurnAndRestore() {
		ChoiceGameActivity choice = chooser();
		choice.findViewById(R.id.restoreMultiGameImageView).performClick();
		// The two-player restore has its own empty-save message.
		assertEquals("No game found !", ShadowToast.getTextOfLatestToast());

		MultiGameActivity g = start(choice, R.id.launchMultiGameImageView, MultiGameActivity.class);
		// Player1 moves (5, 0) to (4, 1), then player2 moves (2, 3) to (3, 4). Each move needs
		// 1600 ms before the turn passes.
		tap(g, 5, 0);
		tap(g, 4, 1);
		idle(1600);
		assertEquals(g.player2, g.currentPlayer);
		tap(g, 2, 3);
		tap(g, 3, 4);
		idle(1600);
		assertEquals(g.player1, g.currentPlayer);
		assertEquals(1, g.map.getPawn(4, 1).getColor());
		assertEquals(2, g.map.getPawn(3, 4).getColor());
		DatabaseDAO db = db();
		Save s = db.getSave("multi", "default");
		db.close();
		// By the time the turn is back with player1, the "multi" save holds the live board.
		assertEquals(g.map.writeMap(), s.getMap());

		MultiGameActivity restored = start(choice, R.id.restoreMultiGameImageView, MultiGameActivity.class);
		// A second game started from restore rebuilds the same board from that save.
		assertEquals(s.getMap(), restored.map.writeMap());
	}

	@Test
	public void settingsShowStoreOnConfirmDiscardOnCancelAndRuleTheNextGames() {
		ChoiceGameActivity choice = chooser();
		// Round 0 cancels, so round 1 shows the defaults again: capture 0, king 0 and both boxes
		// checked. Round 1 confirms capture 1, king 2 and both boxes cleared, which round 2 shows.
		// Round 2's clicks check the boxes again, but it cancels, so the stored values stay 1, 2,
		// 0, 0.
		for (int round = 0; round < 3; round++) {
			shadowOf(choice).clickMenuItem(R.id.action_settings);
			Dialog d = ShadowDialog.getLatestDialog();
			LinearLayout capture = (LinearLayout) d.findViewById(R.id.captureRadioButtonLayout);
			LinearLayout king = (LinearLayout) d.findViewById(R.id.kingRadioButtonLayout);
			String shown = "";
			// Each group adds "c" or "k" with the index of its checked button, then each checkbox
			// adds 1 or 0.
			for (int i = 0; i < 3; i++)
				shown += (((RadioButton) capture.getChildAt(i)).isChecked() ? "c" + i : "")
						+ (((RadioButton) king.getChildAt(i)).isChecked() ? "k" + i : "");
			for (int id : new int[] {R.id.backwardsCheckBox, R.id.highlightCheckBox})
				shown += ((CheckBox) d.findViewById(id)).isChecked() ? 1 : 0;
			// Cancel, then confirm, then the stored choice shows.
			assertEquals(round < 2 ? "c0k011" : "c1k200", shown);
			capture.getChildAt(1).performClick();
			king.getChildAt(2).performClick();
			d.findViewById(R.id.backwardsCheckBox).performClick();
			d.findViewById(R.id.highlightCheckBox).performClick();
			d.findViewById(round == 1 ? R.id.confirmButton : R.id.cancelButton).performClick();
			assertFalse(d.isShowing());
		}
		DatabaseDAO db = db();
		assertEquals(1, db.getValue(ChoiceGameActivity.PARAM_CAPTURE));
		assertEquals(2, db.getValue(ChoiceGameActivity.PARAM_KING));
		assertEquals(0, db.getValue(ChoiceGameActivity.PARAM_BACKWARDS));
		assertEquals(0, db.getValue(ChoiceGameActivity.PARAM_HIGHLIGHT));
		db.close();

		GameActivity solo = start(choice, R.id.launchSoloGameImageView, SoloGameActivity.class);
		GameActivity multi = start(choice, R.id.launchMultiGameImageView, MultiGameActivity.class);
		// Both game types read the stored settings. Capture 1 turns on only captureMandatoryMax,
		// king 2 sets neither king flag, and the zeros clear captureBack and highlightMoves.
		for (GameActivity g : new GameActivity[] {solo, multi}) {
			assertTrue(g.captureMandatoryMax);
			assertFalse(g.captureMandatoryAny || g.kingFlying || g.kingFlyingStop || g.captureBack || g.highlightMoves);
		}
	}

	@Test
	public void statsShowTheSignedInProfile() {
		DatabaseDAO db = db();
		db.addProfile("Alice");
		db.updateProfile(new Profile("Alice", 250, 0, 4, 3, 1));
		db.close();
		// Alice is the account: auto sign-in signs her in on start.
		System.setProperty("gms.account", "Alice");
		ChoiceGameActivity choice = chooser();
		shadowOf(choice).clickMenuItem(R.id.action_stats);
		Dialog d = ShadowDialog.getLatestDialog();
		String shown = "";
		// Texts are joined with a trailing space in the order name, rank, played, won, lost. The
		// profile was stored with 4 played, 3 won and 1 lost.
		for (int id : new int[] {R.id.statsDialogTextView, R.id.playerRank, R.id.gamePlayed, R.id.gameWon, R.id.gameLost})
			shown += ((TextView) d.findViewById(id)).getText() + " ";
		assertEquals("Alice 3 4 3 1 ", shown);
	}

	@Test
	public void storeLinksOpenTheMarketOrElseTheWebPage() {
		ChoiceGameActivity choice = chooser();
		// With checkActivities on, starting an intent that no activity resolves throws instead of
		// being recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		int[] items = {R.id.action_pixel_arctic_survivor, R.id.action_computer_control, R.id.action_turris, R.id.action_rate};
		String[] ids = {"?id=com.footgame.worldcup2018", "?id=com.oggy.go.game", "", "?id=com.mimetec.lite"};
		// The first pass registers only an https viewer, so every market link falls back to its
		// web page. The second pass adds a market viewer, so the market URLs open. Item 2 opens
		// the same developer page in both passes.
		for (String scheme : new String[] {"https", "market"}) {
			ComponentName app = new ComponentName(scheme, scheme + ".Main");
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme(scheme);
			shadowOf(choice.getPackageManager()).addActivityIfNotPresent(app);
			shadowOf(choice.getPackageManager()).addIntentFilterForActivity(app, filter);
			for (int i = 0; i < items.length; i++) {
				shadowOf(choice).clickMenuItem(items[i]);
				String url = shadowOf(choice).getNextStartedActivity().getDataString();
				if (i == 2)
					assertEquals("https://play.google.com/store/apps/developer?id=Example%20Studio", url);
				else
					assertEquals(scheme.equals("market") ? "market://details" + ids[i]
							: "https://play.google.com/store/apps/details" + ids[i], url);
			}
		}
	}

	@Test
	public void helpOpensFromTheMenuAndUpClosesIt() throws Exception {
		ChoiceGameActivity choice = chooser();
		shadowOf(choice).clickMenuItem(R.id.action_help);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(choice).getNextStartedActivity())
				.setup().get();
		shadowOf(help).clickMenuItem(android.R.id.home);
		// The home item finishes HelpActivity.
		assertTrue(help.isFinishing());
		// A platform whose action bar has no title view by that name, as under the Material theme.
		ActivityInfo info = help.getPackageManager().getActivityInfo(help.getComponentName(), 0);
		info.theme = android.R.style.Theme_Material_Light;
		shadowOf(help.getPackageManager()).addOrUpdateActivity(info);
		// An activity built after the update takes the changed theme; its setup must finish with
		// the action bar shown.
		assertTrue(Robolectric.buildActivity(HelpActivity.class).setup().get().getActionBar().isShowing());
	}

	@Test
	public void recycledViewsTakeTheLookOfTheirNewColourOrSquare() {
		ChoiceGameActivity choice = chooser();
		AdapterView<?> player = (AdapterView<?>) choice.findViewById(R.id.playerColorChooser);
		AdapterView<?> computer = (AdapterView<?>) choice.findViewById(R.id.computerColorChooser);
		// The view made for the computer's selected colour is passed back as the convertView for
		// the player's colour. A reused view must come back fully opaque.
		View faded = player.getAdapter().getView(computer.getSelectedItemPosition(), null, player);
		assertEquals(255, ((ImageView) player.getAdapter().getView(player.getSelectedItemPosition(), faded, player)).getImageAlpha());
		SoloGameActivity g = start(choice, R.id.launchSoloGameImageView, SoloGameActivity.class);
		// Row 0, column 0 is a hidden empty square; column 1 holds a man.
		View empty = g.mapGridView.getAdapter().getView(0, null, g.mapGridView);
		// The same check on the board: the empty square's view, reused for a square holding a man,
		// must be visible and opaque.
		ImageView man = (ImageView) g.mapGridView.getAdapter().getView(1, empty, g.mapGridView);
		assertEquals(View.VISIBLE, man.getVisibility());
		assertEquals(255, man.getImageAlpha());
	}

	@Test
	public void quitDialogCancelStaysAndOkClosesTheGame() {
		SoloGameActivity g = start(chooser(), R.id.launchSoloGameImageView, SoloGameActivity.class);
		// The back key: Android 15 answers it for an activity above the chooser with this call.
		g.finishAfterTransition();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.cancelQuitGameDialogButton).performClick();
		// Cancel closes only the dialog; the game keeps running.
		assertFalse(d.isShowing() || g.isFinishing());
		g.findViewById(R.id.backImageView).performClick();
		d = ShadowDialog.getLatestDialog();
		// The back image opens the same quit dialog, and OK there finishes the game.
		d.findViewById(R.id.okQuitGameDialogButton).performClick();
		assertTrue(g.isFinishing());
	}
}
