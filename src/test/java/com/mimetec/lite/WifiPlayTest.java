/*
 * Tests Wi-Fi play under Robolectric with real UDP sockets on loopback. A test socket plays the
 * other device, or two ChoiceGameActivity instances in one process play both sides. Each test
 * opens the Wi-Fi tab, clicks through the dialogs and scripts or reads packets: COLOR:n,
 * PREOK/PRENOK, TESTOK replies, and moves as four colon-separated coordinates. It then builds the
 * game activity from the intent that the choice activity started. The app's network threads run
 * for real, so every wait goes through until, which sleeps and idles the main looper. listening
 * reads thread stacks to make sure a socket is already blocked in receive before a packet is sent
 * to it.
 */
package com.mimetec.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mimetec.lite.core.Map;
import com.mimetec.lite.core.Pawn;
import com.mimetec.lite.core.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WifiPlayTest {

	/**
	 * Ports the app sends to and listens on: a test socket bound to one of them plays that side,
	 * and must be closed before the app needs that port itself.
	 */
	private static final int HOST_PORT = 8011, CLIENT_PORT = 8012;
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/**
	 * The joiner is a test socket on CLIENT_PORT. The host is refused once (cancel) and then
	 * accepted (OK) before its game starts.
	 */
	@Test
	public void hostShowsTheJoinersColourCancelSaysNoAndOkStartsTheGame() throws Exception {
		ChoiceGameActivity choice = Robolectric.setupActivity(ChoiceGameActivity.class);
		View wifi = wifiPage(choice);
		((Gallery) wifi.findViewById(R.id.playerColorChooser)).performItemClick(null, 6 * 50 + 3, 0);
		((Spinner) wifi.findViewById(R.id.mapSpinner)).setSelection(2);
		try (DatagramSocket joiner = socket(CLIENT_PORT)) {
			for (String answer : new String[] {"PRENOK", "PREOK"}) {
				wifi.findViewById(R.id.createGameImageView).performClick();
				Dialog dialog = ShadowDialog.getLatestDialog();
				ImageView opponent = (ImageView) dialog.findViewById(R.id.colorOpponentImageView);
				// COLOR:2 is sent again on every round until the dialog shows it, because a packet
				// sent before the host's thread listens would be lost; send returns true so it can
				// sit inside the condition.
				until(() -> send(joiner, "COLOR:2", new InetSocketAddress(LOOPBACK, HOST_PORT))
						&& opponent.getVisibility() == View.VISIBLE);
				assertEquals(Pawn.getQueen(2), res(opponent));
				dialog.findViewById(answer.equals("PREOK") ? R.id.okWaitOpponentDialogButton
						: R.id.cancelWaitOpponentDialogButton).performClick();
				// The host's answer reaches the socket bound to CLIENT_PORT; the 20 s socket
				// timeout fails the test if none comes.
				assertEquals(answer, text(receive(joiner)));
				assertFalse(dialog.isShowing());
			}
		}
		WifiHostGameActivity game = Robolectric.buildActivity(WifiHostGameActivity.class,
				started(choice, WifiHostGameActivity.class)).setup().get();
		// Size 6 and colour 4 come from the spinner and gallery choices made before the dialogs,
		// and colour 2 from the COLOR:2 packet.
		assertEquals(6, game.mapSize);
		assertEquals(4, game.player1.getColor());
		assertEquals(2, game.player2.getColor());
		assertEquals(game.getString(R.string.text_player_turn), game.player2TextView.getText().toString());

		// Another device's search probe while the host waits for the reply is not taken for the move.
		ArrayList<int[]> mine = game.getAllValidMoves(game.map, game.player1).get(0);
		tap(game, mine.get(0));
		tap(game, mine.get(mine.size() - 1));
		// Sending before the host's thread is in receive could lose both packets.
		listening("WifiHostGameActivity");
		ArrayList<int[]> reply = game.getAllValidMoves(game.map, game.player2).get(0);
		int[] from = reply.get(0), to = reply.get(reply.size() - 1);
		// The host sees the joiner's board turned half a turn, so a square (x, y) is sent as (n -
		// x, n - y); on 6 x 6, n = 5, so 1:4 goes out as 4:1.
		int n = game.mapSize - 1;
		try (DatagramSocket joiner = new DatagramSocket()) {
			SocketAddress host = new InetSocketAddress(LOOPBACK, HOST_PORT);
			// The TEST probe comes first, so the host must ignore it and still take the next
			// packet as the move.
			send(joiner, "TEST", host);
			send(joiner, (n - from[0]) + ":" + (n - from[1]) + ":" + (n - to[0]) + ":" + (n - to[1]), host);
		}
		until(() -> game.currentPlayer == game.player1);
		assertEquals(2, game.map.getPawn(to[0], to[1]).getColor());
	}

	/**
	 * Host and joiner run in one process. The joiner finds the host through discovery on loopback,
	 * and both apps then play a whole game against each other.
	 */
	@Test
	public void joinerFindsTheHostAndBothPlayToTheSameWinner() throws Exception {
		ChoiceGameActivity hostChoice = Robolectric.setupActivity(ChoiceGameActivity.class);
		ChoiceGameActivity joinChoice = Robolectric.setupActivity(ChoiceGameActivity.class);
		View host = wifiPage(hostChoice), join = joinerPage(joinChoice);
		// The host plays 6 x 6 while the joiner's own spinner stays on 8 x 8.
		((Spinner) host.findViewById(R.id.mapSpinner)).setSelection(2);
		host.findViewById(R.id.createGameImageView).performClick();
		Dialog hostDialog = ShadowDialog.getLatestDialog();
		// Waits until a WifiFragment nested class listens, so the joiner's search probe is not
		// lost.
		listening("WifiFragment$");

		join.findViewById(R.id.searchGameImageView).performClick();
		ListView list = found(join);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The host's spinner position 2 shows as 6 x 6. The host never touched its gallery, so its
		// row shows colour 1.
		assertEquals("6 x 6", ((TextView) row.findViewById(R.id.mapSizeTextView)).getText().toString());
		assertEquals(Pawn.getQueen(1), res((ImageView) row.findViewById(R.id.hostColorImageView)));
		assertEquals(R.drawable.ic_ping_green, res((ImageView) row.findViewById(R.id.devicePingImageView)));
		list.performItemClick(row, 0, 0);
		Dialog choose = ShadowDialog.getLatestDialog();
		((Gallery) choose.findViewById(R.id.playerColorChooser)).performItemClick(null, 6 * 50 + 2, 0);
		choose.findViewById(R.id.okQuitGameDialogButton).performClick();
		ImageView opponent = (ImageView) hostDialog.findViewById(R.id.colorOpponentImageView);
		until(() -> opponent.getVisibility() == View.VISIBLE);
		assertEquals(Pawn.getQueen(3), res(opponent));
		hostDialog.findViewById(R.id.okWaitOpponentDialogButton).performClick();

		GameActivity h = Robolectric.buildActivity(WifiHostGameActivity.class,
				started(hostChoice, WifiHostGameActivity.class)).setup().get();
		GameActivity c = clientGame(joinChoice);
		// The joiner takes the host's 6 x 6, not its own spinner's 8 x 8.
		assertEquals(6, c.mapSize);
		assertEquals(3, c.player1.getColor());

		// The joiner plays the move taking most pieces, the host the one letting the joiner take
		// most, so the joiner's last move ends the game on both sides.
		GameActivity mover = h, other = c;
		// The turn cap fails the test instead of looping on a game that never ends.
		for (int turn = 0; !ended(h) || !ended(c); turn++) {
			assertTrue(turn < 40);
			ArrayList<int[]> best = null;
			int top = -1;
			for (ArrayList<int[]> m : mover.getAllValidMoves(mover.map, mover.player1)) {
				// The joiner scores a move by its own captures. The host scores one by the
				// joiner's best capture on a clone of the board, so h.map stays untouched. Strict
				// > keeps the first of equal moves.
				int score = mover == c ? captures(c.map, m, c.player1) : 0;
				if (mover == h) {
					Map after = h.map.clone();
					after.movePawn(m);
					for (ArrayList<int[]> r : h.getAllValidMoves(after, h.player2)) {
						score = Math.max(score, captures(after, r, h.player2));
					}
				}
				if (score > top) {
					top = score;
					best = m;
				}
			}
			tap(mover, best.get(0));
			tap(mover, best.get(best.size() - 1));
			// A final copy, because the lambda cannot read other, which changes below.
			GameActivity waiting = other;
			// Each side's currentPlayer is its own player1 when it is that side's turn, so this
			// waits for the move to arrive on the other side.
			until(() -> ended(h) && ended(c) || waiting.currentPlayer == waiting.player1);
			other = mover;
			mover = waiting;
		}
		// Both boards must show colour 3's queen, the joiner's colour, in player2ImageView.
		assertEquals(Pawn.getQueen(3), res(h.player2ImageView));
		assertEquals(Pawn.getQueen(3), res(c.player2ImageView));

		// With no host left, a new search lists nothing.
		join.findViewById(R.id.searchGameImageView).performClick();
		found(join);
		assertEquals(View.VISIBLE, join.findViewById(R.id.noDevicesFoundTextView).getVisibility());
	}

	@Test
	public void badRepliesAndMovesAreDroppedAndTheJoinerHearsNo() throws Exception {
		ChoiceGameActivity joinChoice = Robolectric.setupActivity(ChoiceGameActivity.class);
		View join = joinerPage(joinChoice);
		try (DatagramSocket host = socket(HOST_PORT);
				DatagramSocket stranger = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
			join.findViewById(R.id.searchGameImageView).performClick();
			// The joiner's search probe gives its address, which every reply below goes to.
			SocketAddress joiner = receive(host).getSocketAddress();
			// Five replies of which the list keeps one, showing colour 2.
			for (String reply : new String[] {"TESTOK:2:6", "TESTOK:x:6:0", "TESTOK:0:6:0", "TESTOK:7:6:0", "TESTOK:2:6:0"}) {
				send(host, reply, joiner);
			}
			ListView list = found(join);
			assertEquals(1, list.getAdapter().getCount());
			assertEquals(Pawn.getQueen(2), res((ImageView) list.getAdapter().getView(0, null, list)
					.findViewById(R.id.hostColorImageView)));

			// A host that never answers: cancel ends the wait and frees the joiner's port.
			list.performItemClick(null, 0, 0);
			ShadowDialog.getLatestDialog().findViewById(R.id.okQuitGameDialogButton).performClick();
			Dialog unanswered = ShadowDialog.getLatestDialog();
			// The joiner never chose a colour, so it asks for colour 1.
			assertEquals("COLOR:1", text(receive(host)));
			listening("WifiFragment$");
			unanswered.findViewById(R.id.cancelWaitHostDialogButton).performClick();
			assertFalse(unanswered.isShowing());
			// Binding CLIENT_PORT without address reuse succeeds only once the joiner's socket is
			// closed; the test socket is closed again at once.
			until(() -> {
				try (DatagramSocket free = new DatagramSocket(CLIENT_PORT)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
			// After PRENOK the wait dialog closes too, so the host is picked again before PREOK is
			// sent; each answer is resent until its dialog closes.
			for (String answer : new String[] {"PRENOK", "PREOK"}) {
				list.performItemClick(null, 0, 0);
				ShadowDialog.getLatestDialog().findViewById(R.id.okQuitGameDialogButton).performClick();
				Dialog wait = ShadowDialog.getLatestDialog();
				assertEquals("COLOR:1", text(receive(host)));
				until(() -> send(host, answer, joiner) && !wait.isShowing());
			}
			GameActivity c = clientGame(joinChoice);
			// Only the last packet comes from the host and stays on the board: 4:1 -> 3:0, seen
			// mirrored as 1:4 -> 2:5.
			send(stranger, "4:3:3:4", joiner);
			send(host, "4:1:3:6", joiner);
			send(host, "4:1:3:0", joiner);
			until(() -> c.currentPlayer == c.player1);
			// (2, 5) is the landing square of 4:1 -> 3:0 as the joiner sees it.
			assertEquals(2, c.map.getPawn(2, 5).getColor());
			// The stranger's 4:3 is 1:2 mirrored, so its piece must still stand there.
			assertEquals(2, c.map.getPawn(1, 2).getColor());
		}
	}

	/**
	 * Tab 3 is the Wi-Fi page. Idling lets the pager attach the fragment, which
	 * FragmentPagerAdapter tags "android:switcher:<pager id>:<position>".
	 */
	private static View wifiPage(ChoiceGameActivity choice) {
		choice.getActionBar().getTabAt(3).select();
		shadowOf(Looper.getMainLooper()).idle();
		return choice.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView();
	}

	/** The joiner's Wi-Fi is on loopback with netmask 255.0.0.0, so discovery stays on this machine. */
	private static View joinerPage(ChoiceGameActivity choice) {
		DhcpInfo dhcp = new DhcpInfo();
		byte[] ip = LOOPBACK.getAddress();
		dhcp.ipAddress = (ip[0] & 0xFF) | (ip[1] & 0xFF) << 8 | (ip[2] & 0xFF) << 16 | (ip[3] & 0xFF) << 24;
		// In the same byte order, 0xFF keeps only the first octet, giving 255.0.0.0.
		dhcp.netmask = 0xFF;
		shadowOf((WifiManager) choice.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		return wifiPage(choice);
	}

	/** Waits for the search to end (12 s after the last reply). */
	private static ListView found(View wifi) throws InterruptedException {
		View bar = wifi.findViewById(R.id.searchDevicesProgressBar);
		until(() -> bar.getVisibility() == View.GONE);
		return (ListView) wifi.findViewById(R.id.devicesListView);
	}

	/** The joiner's game, once it waits on its port for the host's first move. */
	private GameActivity clientGame(ChoiceGameActivity joinChoice) throws InterruptedException {
		GameActivity game = Robolectric.buildActivity(WifiClientGameActivity.class,
				started(joinChoice, WifiClientGameActivity.class)).setup().get();
		// The host's first move must not be sent before the client listens.
		listening("WifiClientGameActivity.receiveMove");
		return game;
	}

	/** Waits until a thread of this frame waits for a packet. */
	private static void listening(String frame) throws InterruptedException {
		// Matches text anywhere in a printed stack, so any thread that has both the frame and a
		// receive call counts.
		until(() -> Thread.getAllStackTraces().values().stream().map(Arrays::toString)
				.anyMatch(s -> s.contains(frame) && s.contains("DatagramSocket.receive")));
	}

	/** Intents started so far and not yet taken: the app keeps one list for all its activities. */
	private final ArrayList<Intent> startedIntents = new ArrayList<Intent>();

	/** The next activity started of this class (the games sign-in or the other side's game may come between). */
	private Intent started(ChoiceGameActivity choice, Class<?> activity) throws InterruptedException {
		Intent[] next = new Intent[1];
		until(() -> {
			// getNextStartedActivity takes each intent off the queue. Intents for other classes
			// are kept in startedIntents for later calls.
			for (Intent i; (i = shadowOf(choice).getNextStartedActivity()) != null; ) {
				startedIntents.add(i);
			}
			for (Intent i : startedIntents) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
					// An array holds the result because the lambda cannot assign a local.
					startedIntents.remove(next[0] = i);
					return true;
				}
			}
			return false;
		});
		return next[0];
	}

	private static void tap(GameActivity game, int[] square) {
		// Row-major cell index: on 6 x 6, square (4, 1) is cell 4 * 6 + 1 = 25.
		int pos = square[0] * game.mapSize + square[1];
		game.mapGridView.performItemClick(game.mapGridView.getChildAt(pos), pos, 0);
	}

	/**
	 * Counts the path squares that hold a piece neither empty (0) nor the player's, so it must run
	 * on the board before the move.
	 */
	private static int captures(Map map, ArrayList<int[]> move, Player player) {
		int n = 0;
		for (int[] square : move) {
			int colour = map.getPawn(square[0], square[1]).getColor();
			if (colour != 0 && colour != player.getColor()) n++;
		}
		return n;
	}

	private static boolean ended(GameActivity game) {
		// A side counts as ended once player2TextView shows the winner text.
		return game.player2TextView.getText().toString().equals(game.getString(R.string.text_player_wins));
	}

	private static int res(ImageView view) {
		// The id the drawable was made from, compared with Pawn.getQueen ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Idles the main looper (timers included) with short real pauses until the condition holds. */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// Real deadline of 40 s, checked before each round.
		long deadline = System.currentTimeMillis() + 40000;
		do {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// The real sleep gives the app's threads time to run. Each idle advances looper time
			// by 250 ms, so the search's 12 s timer fires after 48 rounds, not 12 real seconds.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		} while (!condition.getAsBoolean());
	}

	private static DatagramSocket socket(int port) throws Exception {
		DatagramSocket socket = new DatagramSocket(null);
		// Reuse must be set before bind to take effect, letting the test rebind a port another
		// socket used just before.
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(port));
		// Receive fails after 20 s instead of hanging the test.
		socket.setSoTimeout(20000);
		return socket;
	}

	private static boolean send(DatagramSocket socket, String msg, SocketAddress to) {
		try {
			socket.send(new DatagramPacket(msg.getBytes("UTF-8"), msg.length(), to));
		} catch (Exception e) {
			// Wrapped so that lambdas passed to until need no throws clause.
			throw new AssertionError(e);
		}
		return true;
	}

	private static DatagramPacket receive(DatagramSocket socket) throws Exception {
		// Packets longer than 256 bytes are cut at 256.
		DatagramPacket packet = new DatagramPacket(new byte[256], 256);
		socket.receive(packet);
		return packet;
	}

	private static String text(DatagramPacket packet) {
		return new String(packet.getData(), 0, packet.getLength());
	}
}
