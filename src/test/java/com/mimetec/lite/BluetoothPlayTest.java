/*
 * Plays Bluetooth games end to end under Robolectric. BTFragment pages opened in
 * ChoiceGameActivity act as host and joiner, and the game activities they start then exchange
 * moves. The test takes the far side itself: it writes into the app's sockets through each
 * shadow's input feeder and reads what the app wrote from the socket's output sink. link can also
 * join two app sockets with a polling thread. Every wait goes through until, which advances the
 * main looper while background threads run. Every helper thread is kept in radio so tearDown can
 * interrupt it.
 */
package com.mimetec.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.mimetec.lite.core.Map;
import com.mimetec.lite.core.Pawn;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The test plays the radio: it lets joiners in (deviceConnected on the server socket the app listens on) and carries
 * bytes between the two sides' sockets, found in the app's own socket fields.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPlayTest {
	/**
	 * Address given to the default adapter; discovery offers the host under it, and the client
	 * game is handed it as its ip extra.
	 */
	private static final String HOST = "00:11:22:33:44:55";
	/**
	 * Helper threads from link and the tests; each loops or sleeps until tearDown interrupts it.
	 */
	private final List<Thread> radio = new ArrayList<>();
	private BluetoothAdapter adapter;
	/**
	 * Remote device passed to deviceConnected whenever a host server socket should accept a
	 * joiner.
	 */
	private BluetoothDevice joiner;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setAddress(HOST);
		joiner = adapter.getRemoteDevice("66:77:88:99:AA:BB");
	}

	@After
	public void tearDown() {
		// Interrupting ends link's copy loop and wakes host-side threads parked in sleep.
		for (Thread t : radio) t.interrupt();
	}

	@Test
	public void hostAsksForBluetoothThenHandshakesAndStartsItsGame() throws Exception {
		BTFragment host = open();
		view(host, R.id.createGameImageView).performClick();
		// With Bluetooth off, the first press only asks to enable it and opens no waiting dialog.
		next(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		assertNull(ShadowDialog.getLatestDialog());

		shadowOf(adapter).setEnabled(true);
		// Cancelling before anyone joins closes the server socket.
		view(host, R.id.createGameImageView).performClick();
		// Once enabled, the press asks for discoverability, and the server socket is set off the
		// main thread, hence the wait.
		next(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		until(() -> field(host, "hostServerSocket") != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelWaitOpponentDialogButton).performClick();
		// The shadow's private closed flag is read by reflection, because the socket object stays
		// in the field after cancel.
		assertEquals(true, field(shadowOf((BluetoothServerSocket) field(host, "hostServerSocket")), "closed"));

		BluetoothSocket s = accept(host);
		// The handshake is TESTOK:<host colour>:<map size>, matching the basic map of size 8 with
		// host colour 1 that the game receives below.
		assertEquals("TESTOK:1:8", read(s));
		send(s, "COLOR:3");
		Dialog wait = ShadowDialog.getLatestDialog();
		ImageView opponent = (ImageView) wait.findViewById(R.id.colorOpponentImageView);
		until(() -> opponent.getVisibility() == View.VISIBLE);
		assertEquals(Pawn.getQueen(3), shadowOf(opponent.getDrawable()).getCreatedFromResId());
		wait.findViewById(R.id.cancelWaitOpponentDialogButton).performClick();
		// Cancel answers PRENOK and then closes the link: a read of -1 on the sink means the app's
		// end of the stream is closed.
		assertEquals("PRENOK", read(s));
		assertEquals(-1, shadowOf(s).getOutputStreamSink().read());

		// A second accept makes a new server socket, so the refused joiner does not block the next
		// one.
		s = accept(host);
		assertEquals("TESTOK:1:8", read(s));
		send(s, "COLOR:3");
		Dialog again = ShadowDialog.getLatestDialog();
		until(() -> again.findViewById(R.id.colorOpponentImageView).getVisibility() == View.VISIBLE);
		again.findViewById(R.id.okWaitOpponentDialogButton).performClick();
		assertEquals("PREOK", read(s));
		// Accepting starts the host game with the joiner's colour 3 as player2 and the basic map
		// built from size 8, host colour 1 and joiner colour 3.
		Intent game = next(BTHostGameActivity.class.getName());
		assertEquals(3, game.getIntExtra("player2", 0));
		assertEquals(Map.getBasicMap(8, 1, 3), game.getStringExtra("map"));
		BTHostGameActivity g = Robolectric.buildActivity(BTHostGameActivity.class, game).setup().get();
		until(() -> field(g, "hostServerSocket") != null);
	}

	@Test
	public void joinerFindsHostAndBothPlayAWholeGame() throws Exception {
		shadowOf(adapter).setEnabled(true);
		// Two chooser activities share the one default adapter, so one page hosts and the other
		// joins in the same process. Spinner index 2 gives the 6 by 6 board that the turn loop
		// below expects (36 cells).
		BTFragment host = open(), join = open();
		((Spinner) view(host, R.id.mapSpinner)).setSelection(2);
		accept(host);
		Dialog wait = ShadowDialog.getLatestDialog();
		// Bytes from either fragment reach the other once the joiner's clientSocket is set by the
		// tap below.
		link(host, "hostSocket", join, "clientSocket");
		ListView list = discover(join, adapter.getRemoteDevice(HOST));
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		chooseColour();
		until(() -> wait.findViewById(R.id.colorOpponentImageView).getVisibility() == View.VISIBLE);
		wait.findViewById(R.id.okWaitOpponentDialogButton).performClick();
		// next keeps unmatched intents, so both games are found whatever order the two sides start
		// them in.
		Intent hostIntent = next(BTHostGameActivity.class.getName());
		Intent joinIntent = next(BTClientGameActivity.class.getName());

		BTHostGameActivity h = Robolectric.buildActivity(BTHostGameActivity.class, hostIntent).setup().get();
		BTClientGameActivity c = Robolectric.buildActivity(BTClientGameActivity.class, joinIntent).setup().get();
		until(() -> field(h, "hostServerSocket") != null);
		// The host game waits on a fresh server socket; deviceConnected supplies its connection
		// before the two game sockets are linked.
		shadowOf((BluetoothServerSocket) field(h, "hostServerSocket")).deviceConnected(joiner);
		link(h, "hostSocket", c, "clientSocket");
		GameActivity[] sides = {h, c};
		for (int turn = 0; !(won(h) && won(c)); turn++) {
			GameActivity g = sides[turn % 2];
			// A side plays only when its own player is to move and its grid has all 36 cells, or
			// the wait ends once both sides show the win text.
			until(() -> won(h) && won(c) || g.currentPlayer == g.player1 && g.mapGridView.getChildCount() == 36);
			if (!won(g)) play(g);
			// Caps the game at 200 turns so a stalled exchange fails instead of looping.
			assertTrue(turn < 200);
		}
		// Each side sees the board turned half round, so host square (x, y) is client square (5 -
		// x, 5 - y); for example, (0, 1) is (5, 4).
		for (int x = 0; x < 6; x++)
			for (int y = 0; y < 6; y++)
				assertEquals(h.map.getPawn(x, y).getColor(), c.map.getPawn(5 - x, 5 - y).getColor());
		assertEquals(shadowOf(h.player2ImageView.getDrawable()).getCreatedFromResId(),
				shadowOf(c.player2ImageView.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void handshakeAndMovesOffTheRulesAreRefused() throws Exception {
		shadowOf(adapter).setEnabled(true);
		BTFragment host = open(), join = open();
		discover(host);
		// A search with no device broadcast ends with the no-devices text shown.
		assertEquals(View.VISIBLE, view(host, R.id.noDevicesFoundTextView).getVisibility());
		// The host drops a colour off the palette.
		BluetoothSocket h = accept(host);
		read(h);
		send(h, "COLOR:7");
		// Colour 7 is refused; the pause and idle give the reader time to act before the preview
		// is checked.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.colorOpponentImageView).getVisibility());

		// The joiner reads past bad colours, sizes and numbers; 6 is the last colour.
		Thread hostSide = new Thread(() -> {
			try {
				while (field(join, "clientSocket") == null) Thread.sleep(5);
				// Traced one by one: colours 0 and 7 and x are refused, size 7 is refused, the
				// two-part message lacks a size, and only TESTOK:6:6 opens the colour dialog.
				for (String m : new String[] {"TESTOK:0:6", "TESTOK:7:6", "TESTOK:x:6", "TESTOK:6:7", "TESTOK:6", "TESTOK:6:6"})
					send((BluetoothSocket) field(join, "clientSocket"), m);
				// Parks the thread until tearDown interrupts it.
				Thread.sleep(Long.MAX_VALUE);
			} catch (Exception e) {}
		});
		radio.add(hostSide);
		hostSide.start();
		ListView list = discover(join, adapter.getRemoteDevice(HOST));
		list.performItemClick(list.getChildAt(0), 0, 0);
		chooseColour();
		BluetoothSocket s = (BluetoothSocket) field(join, "clientSocket");
		// The joiner's choice goes out as COLOR:1; PREOK then starts its game with the host's
		// colour 6 as player2 and size 6.
		assertEquals("COLOR:1", read(s));
		send(s, "PREOK");
		Intent game = next(BTClientGameActivity.class.getName());
		assertEquals(6, game.getIntExtra("player2", 0));
		assertEquals(6, game.getIntExtra("mapsize", 0));

		// Off-board coordinates are dropped; the host's move 4,1 -> 3,2 lands mirrored at 1,4 -> 2,3.
		BTClientGameActivity c = Robolectric.buildActivity(BTClientGameActivity.class, game).setup().get();
		until(() -> field(c, "clientSocket") != null);
		BluetoothSocket g = (BluetoothSocket) field(c, "clientSocket");
		// Moves arrive as fromX:fromY:toX:toY. Row 6 and column -1 lie off a 6 by 6 board, so only
		// the third message moves a piece.
		send(g, "6:1:3:2");
		send(g, "4:1:3:-1");
		send(g, "4:1:3:2");
		until(() -> c.currentPlayer == c.player1);
		// Mirrored by 5 - n: the host's move 4,1 to 3,2 becomes 1,4 to 2,3, so colour 6 stands on
		// (2, 3) and (1, 4) is empty.
		assertEquals(6, c.map.getPawn(2, 3).getColor());
		assertEquals(0, c.map.getPawn(1, 4).getColor());
	}

	@Test
	public void joinerTapOpensColoursOnlyAfterTheHandshakeAndEndsWhenTheLinkDrops() throws Exception {
		shadowOf(adapter).setEnabled(true);
		BTFragment join = open();
		ListView list = discover(join, adapter.getRemoteDevice(HOST));
		shadowOf(adapter).setEnabled(false);
		// With the adapter off the connection fails: the result is a toast and no colour dialog.
		list.performItemClick(list.getChildAt(0), 0, 0);
		until(() -> "Connection failed !".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());

		// The tap returns before the host answers (here 2 s later).
		shadowOf(adapter).setEnabled(true);
		// Set just before the host answers; it is still false after the tap, so the tap did not
		// wait for the handshake.
		boolean[] sent = {false};
		Thread hostSide = new Thread(() -> {
			try {
				while (field(join, "clientSocket") == null) Thread.sleep(5);
				Thread.sleep(2000);
				sent[0] = true;
				send((BluetoothSocket) field(join, "clientSocket"), "TESTOK:1:8");
			} catch (Exception e) {}
		});
		radio.add(hostSide);
		hostSide.start();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(sent[0]);
		chooseColour();
		Dialog wait = ShadowDialog.getLatestDialog();
		// The colour dialog's OK sends the joiner's choice, here COLOR:2.
		assertEquals("COLOR:2", read((BluetoothSocket) field(join, "clientSocket")));
		// The host drops the link while the joiner waits for its word; then before its handshake.
		shadowOf((BluetoothSocket) field(join, "clientSocket")).getInputStreamFeeder().close();
		// Closing the feeder ends the stream the app reads, and the joiner then drops its wait
		// dialog.
		until(() -> !wait.isShowing());
		// Threads alive now are excluded, so running only sees threads that the next tap starts.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		Object old = field(join, "clientSocket");
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The new tap makes a new socket object, detected by identity.
		until(() -> field(join, "clientSocket") != old);
		shadowOf((BluetoothSocket) field(join, "clientSocket")).getInputStreamFeeder().close();
		// Passes once no new thread runs code of BTFragment's nested or anonymous classes, that
		// is, once the reader has ended before any handshake.
		until(() -> !running(before, BTFragment.class));
	}

	@Test
	public void hostMoveMadeBeforeTheJoinerConnectsIsSentOnceItDoes() throws Exception {
		shadowOf(adapter).setEnabled(true);
		BTHostGameActivity h = Robolectric.buildActivity(BTHostGameActivity.class, new Intent().putExtra("map", Map.getBasicMap(8, 1, 2))).setup().get();
		until(() -> h.mapGridView.getChildCount() == 64);
		// The host moves before any joiner has connected.
		play(h);
		until(() -> field(h, "hostServerSocket") != null);
		BluetoothSocket s = shadowOf((BluetoothServerSocket) field(h, "hostServerSocket")).deviceConnected(joiner);
		// The held move is written out as four single digits joined by colons once the joiner
		// connects.
		assertTrue(read(s).matches("\\d:\\d:\\d:\\d"));
	}

	@Test
	public void joinerGameRetriesUntilBluetoothIsOnAndItsReaderEndsWhenTheLinkDrops() throws Exception {
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		Intent game = new Intent().putExtra("map", Map.getBasicMap(8, 1, 2)).putExtra("ip", HOST);
		BTClientGameActivity c = Robolectric.buildActivity(BTClientGameActivity.class, game).setup().get();
		// Bluetooth is off at first, so the client game asks to enable it; its socket only appears
		// after the adapter is turned on.
		next(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		shadowOf(adapter).setEnabled(true);
		until(() -> field(c, "clientSocket") != null);
		shadowOf((BluetoothSocket) field(c, "clientSocket")).getInputStreamFeeder().close();
		// Closing the stream must end the game's reader thread, found by its nested class name.
		until(() -> !running(before, BTClientGameActivity.class));
	}

	/** Whether a thread started after the snapshot still runs the class's code. */
	private static boolean running(Set<Thread> before, Class<?> c) {
		// Nested and anonymous classes are named Outer$..., so the prefix matches threads running
		// their code but not c's own methods.
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (!before.contains(t) && e.getClassName().startsWith(c.getName() + "$")) return true;
		return false;
	}

	/** Takes the joiner's colour dialog once the handshake has opened it. */
	private static void chooseColour() throws Exception {
		// The colour dialog is told apart by its okQuitGameDialogButton; an earlier dialog without
		// that button keeps the wait going.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.okQuitGameDialogButton) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.okQuitGameDialogButton).performClick();
	}

	private BTFragment open() {
		ChoiceGameActivity choice = Robolectric.buildActivity(ChoiceGameActivity.class).setup().get();
		// Tab 4 is the Bluetooth page; idle lets the pager attach its fragment.
		choice.getActionBar().getTabAt(4).select();
		shadowOf(Looper.getMainLooper()).idle();
		// FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>.
		return (BTFragment) choice.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":4");
	}

	private static View view(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	/** Presses create and lets the joiner in. */
	private BluetoothSocket accept(BTFragment host) throws Exception {
		// The old socket is remembered, so the wait below sees the new one even when an earlier
		// accept left one in the field.
		Object before = field(host, "hostServerSocket");
		view(host, R.id.createGameImageView).performClick();
		// The discoverable request must ask for 600 seconds.
		assertEquals(600, next(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		until(() -> field(host, "hostServerSocket") != before);
		// deviceConnected hands a socket to the app's pending accept and returns that same socket,
		// so the test reads and writes the object the app uses.
		return shadowOf((BluetoothServerSocket) field(host, "hostServerSocket")).deviceConnected(joiner);
	}

	/** The next started activity of that action or class; the games stand-in's sign-in requests are passed over. */
	/** Intents started so far and not yet taken: the app keeps one list for all its activities. */
	private final ArrayList<Intent> startedIntents = new ArrayList<Intent>();

	/** The next started intent of this action or class (the other side's game may come between). */
	private Intent next(String what) throws Exception {
		Intent[] next = new Intent[1];
		until(() -> {
			// Drains every started activity into the list first, since the shadow hands out each
			// one only once.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				startedIntents.add(i);
			}
			for (Intent i : startedIntents) {
				// Matches by action for system requests or by component class for the app's
				// activities; the earliest started match wins.
				if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) {
					startedIntents.remove(next[0] = i);
					return true;
				}
			}
			return false;
		});
		return next[0];
	}

	private static ListView discover(BTFragment f, BluetoothDevice... found) throws Exception {
		view(f, R.id.searchGameImageView).performClick();
		for (BluetoothDevice d : found)
			f.getActivity().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		f.getActivity().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) view(f, R.id.devicesListView);
		// Waits until the list shows exactly one row per broadcast device.
		until(() -> list.getChildCount() == found.length);
		return list;
	}

	/** Taps the piece and the end of the move that takes the most pieces. */
	private static void play(GameActivity g) throws Exception {
		// Picks the move whose squares hold the most opposing pieces, keeping the first on a tie
		// because the comparison is strict; at least one valid move must exist.
		ArrayList<int[]> best = null;
		int most = -1;
		for (ArrayList<int[]> m : g.getAllValidMoves(g.map, g.player1)) {
			int taken = 0;
			for (int[] sq : m) {
				int color = g.map.getPawn(sq[0], sq[1]).getColor();
				// A capture path lists each taken piece's square, so counting opposing colours
				// along a move counts its captures; 61,52,43 over a man on 52 counts 1.
				if (color != 0 && color != g.player1.getColor()) taken++;
			}
			if (taken > most) {
				most = taken;
				best = m;
			}
		}
		// Only the first and last squares are tapped; a start and an end select one move.
		for (int[] sq : new int[][] {best.get(0), best.get(best.size() - 1)}) {
			// Cells are row-major with sq[0] as the row; on a 6 by 6 board, square (2, 3) is cell
			// 15.
			int pos = sq[0] * g.mapSize + sq[1];
			g.mapGridView.performItemClick(g.mapGridView.getChildAt(pos), pos, 0);
		}
		// Advances 1.5 s of looper time so that work the move posts with delays runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		until(() -> g.currentPlayer != g.player1);
	}

	private static boolean won(GameActivity g) {
		// A side counts as finished once its player2 text reads the player-wins string.
		return g.getString(R.string.text_player_wins).contentEquals(g.player2TextView.getText());
	}

	/** Carries bytes both ways between two sockets, once the app has set both fields. */
	private void link(Object a, String fieldA, Object b, String fieldB) {
		Thread t = new Thread(() -> {
			try {
				while (field(a, fieldA) == null || field(b, fieldB) == null) Thread.sleep(5);
				// Each field is read once; a later reassignment of either one is not followed.
				BluetoothSocket x = (BluetoothSocket) field(a, fieldA), y = (BluetoothSocket) field(b, fieldB);
				while (true) {
					copy(x, y);
					copy(y, x);
					Thread.sleep(5);
				}
			} catch (InterruptedException e) {}
		});
		radio.add(t);
		t.start();
	}

	private static void copy(BluetoothSocket from, BluetoothSocket to) throws InterruptedException {
		// Sized to the bytes waiting now; when there are none, the read is skipped.
		byte[] b = new byte[available(shadowOf(from).getOutputStreamSink())];
		try {
			if (b.length > 0 && shadowOf(from).getOutputStreamSink().read(b) > 0) write(to, b);
		} catch (IOException e) {}
	}

	/** A pipe refuses bytes while its last reader thread has ended and the next has not yet begun: retry a while. */
	private static void write(BluetoothSocket s, byte[] b) throws InterruptedException {
		// Up to 400 tries 5 ms apart, about 2 s, after which the bytes are dropped without error.
		for (int i = 0; i < 400; i++, Thread.sleep(5)) {
			try {
				shadowOf(s).getInputStreamFeeder().write(b);
				shadowOf(s).getInputStreamFeeder().flush();
				return;
			} catch (IOException e) {}
		}
	}

	/** Writes one message to the app and waits until the app has taken it. */
	private static void send(BluetoothSocket s, String msg) throws Exception {
		write(s, msg.getBytes());
		// Waits up to 2000 × 5 ms = 10 s while the app has bytes unread, so each send reaches it
		// as its own message.
		for (int i = 0; i < 2000 && available(s.getInputStream()) > 0; i++) Thread.sleep(5);
	}

	private static String read(BluetoothSocket s) throws Exception {
		PipedInputStream sink = shadowOf(s).getOutputStreamSink();
		// Takes everything waiting as one message; two writes made before the read come back
		// joined.
		until(() -> available(sink) > 0);
		byte[] b = new byte[sink.available()];
		sink.read(b);
		return new String(b);
	}

	private static int available(InputStream in) {
		try {
			return in.available();
		} catch (IOException e) {
			// A closed or broken pipe counts as nothing available.
			return 0;
		}
	}

	private static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only in the object's own class, not its superclasses; a
			// missing field fails the test.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// Gives up after 20 s; each poll advances the main looper by 500 ms so posted work runs
		// while background threads progress.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}
}
