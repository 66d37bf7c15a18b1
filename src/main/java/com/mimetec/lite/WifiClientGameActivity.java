/*
 * Runs the joining side of a two-device game over UDP, swapping moves with a host whose IP comes
 * from the intent's "ip" extra. Each exchange runs on a background thread. It opens a fresh socket
 * on the client port, optionally sends the local move as "fromX:fromY:toX:toY" and blocks until
 * the host answers with a move. That move is mirrored and replayed on the UI thread. nextTurn then
 * either passes the turn back to the network, ends the game or lets the local side play. The
 * single clientUdpSocket field is shared between these threads and closeGame.
 */
package com.mimetec.lite;

import android.os.Bundle;

import com.mimetec.lite.core.Pawn;
import com.mimetec.lite.core.Player;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class WifiClientGameActivity extends GameActivity {
	/**
	 * Matches the largest possible UDP datagram, so a received message is never cut short.
	 */
	private static final int msgSize = 65536;
	/**
	 * Both ports are fixed, so the host must listen on 8011 and reply to 8012.
	 */
	private static final int hostUdpPort = 8011;
	private static final int clientUdpPort = 8012;
	private static final int timeout = 5000;
	/**
	 * Replaced on every exchange and closed by closeGame, which ends whichever receive is still
	 * waiting.
	 */
	private DatagramSocket clientUdpSocket;
	private String ip;
	/**
	 * Gives the inner Runnables a handle for runOnUiThread.
	 */
	private WifiClientGameActivity main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = this;

		ip = getIntent().getStringExtra("ip");

		// The host moves first, so the client starts by waiting for a move.
		currentPlayer = player2;
		drawMap(new Player(0, mapSize));
		waitFirstMove();
	}

	private void waitFirstMove() {
		makeMapUnclickable();
		player2ImageView.setImageResource(Pawn.getQueen(player2.getColor()));
		player2TextView.setText(getResources().getString(R.string.text_playing));

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Reuse must be set before binding, hence the unbound constructor; it lets
					// each new socket rebind the same port right after the last one closed.
					clientUdpSocket = new DatagramSocket(null);
					clientUdpSocket.setReuseAddress(true);
					clientUdpSocket.bind(new InetSocketAddress(clientUdpPort));

					int[] move = receiveMove(clientUdpSocket);
					clientUdpSocket.close();

					// The opponent sees the board rotated, so mirror the coordinates
					final int fromX = mapSize - 1 - move[0];
					// Example with mapSize 8: a host x of 0 becomes 7 and 3 becomes 4.
					final int fromY = mapSize - 1 - move[1];
					final int toX = mapSize - 1 - move[2];
					final int toY = mapSize - 1 - move[3];

					main.runOnUiThread(new Runnable() {
						public void run() {
							// Valid moves are recomputed on the UI thread so getMoveTrace can find
							// the full trace whose ends match the received squares.
							ArrayList<ArrayList<int[]>> opponentValidMoves = getAllValidMoves(map, player2);
							makeMove(getMoveTrace(opponentValidMoves, fromX, fromY, toX, toY));
						}
					});
				} catch (Exception e) {
				}
			}
		});
		thread.start();
	}

	private void waitOpponent(final int fromX, final int fromY, final int toX, final int toY) {
		makeMapUnclickable();
		player2ImageView.setImageResource(Pawn.getQueen(player2.getColor()));
		player2TextView.setText(getResources().getString(R.string.text_playing));

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					clientUdpSocket = new DatagramSocket(null);
					clientUdpSocket.setReuseAddress(true);
					clientUdpSocket.bind(new InetSocketAddress(clientUdpPort));

					// The local move is sent before listening, so the host's reply arrives on this
					// same bound socket.
					sendMessage(fromX + ":" + fromY + ":" + toX + ":" + toY, clientUdpSocket, InetAddress.getByName(ip), hostUdpPort);

					int[] move = receiveMove(clientUdpSocket);
					clientUdpSocket.close();

					// The opponent sees the board rotated, so mirror the coordinates
					final int fromX1 = mapSize - 1 - move[0];
					final int fromY1 = mapSize - 1 - move[1];
					final int toX1 = mapSize - 1 - move[2];
					final int toY1 = mapSize - 1 - move[3];

					main.runOnUiThread(new Runnable() {
						public void run() {
							ArrayList<ArrayList<int[]>> opponentValidMoves = getAllValidMoves(map, player2);
							makeMove(getMoveTrace(opponentValidMoves, fromX1, fromY1, toX1, toY1));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Loops until a packet from the host holds four integers, each in 0..mapSize-1. For example
	 * "1:2:3" and, with mapSize 8, "0:0:8:8" are both skipped. It has no timeout, so it returns
	 * only on a valid move or throws once the socket is closed.
	 */
	private int[] receiveMove(DatagramSocket socket) throws IOException {
		InetAddress host = InetAddress.getByName(ip);
		byte[] buffer = new byte[msgSize];
		while (true) {
			DatagramPacket packetReceived = new DatagramPacket(buffer, buffer.length);
			socket.receive(packetReceived);
			if (!host.equals(packetReceived.getAddress())) {
				continue;
			}
			// Reading only getLength bytes ignores leftovers from a longer earlier packet in the
			// reused buffer.
			String strReceived = new String(packetReceived.getData(), 0, packetReceived.getLength());
			String[] tab = strReceived.split(":");
			if (tab.length != 4) {
				continue;
			}
			int[] move = new int[4];
			boolean valid = true;
			try {
				for (int i = 0; i < 4; i++) {
					move[i] = Integer.parseInt(tab[i]);
					if (move[i] < 0 || move[i] >= mapSize) {
						valid = false;
					}
				}
			} catch (NumberFormatException e) {
				valid = false;
			}
			if (valid) {
				return move;
			}
		}
	}

	private void sendMessage(String msg, DatagramSocket socket, InetAddress ip, int port) {
		try {
			byte[] byteMessage = msg.getBytes("UTF-8");
			DatagramPacket packetToSend = new DatagramPacket(byteMessage, byteMessage.length, ip, port);
			socket.send(packetToSend);
		} catch (Exception e) {
		}
	}

	@Override
	public void finish() {
		// The back action only opens the quit dialog; closeGame does the real finish.
		showQuitGameDialog();
	}

	@Override
	protected void saveGame() {
	}

	@Override
	public void closeGame() {
		// Closing the socket makes a receive still waiting for a move throw, which ends its thread.
		if (clientUdpSocket != null) {
			clientUdpSocket.close();
		}
		super.finish();
	}

	@Override
	protected void nextTurn(Player player, int fromX, int fromY, int toX, int toY) {
		// player is the side due to move next, so player2 here means the local move just finished.
		if (player.equals(player2)) {
			makeMapUnclickable();
			// If the opponent has no legal reply, the local player wins.
			if (getAllValidMoves(map, player).size() == 0) {
				endGame(player1, fromX, fromY, toX, toY);
			} else {
				waitOpponent(fromX, fromY, toX, toY);
			}
		} else {
			if (getAllValidMoves(map, player).size() == 0) {
				System.out.println("I lost");
				endGame(player2, fromX, fromY, toX, toY);
			} else {
				System.out.println("P1 playing");
				player2ImageView.setImageResource(Pawn.getQueen(player1.getColor()));
				player2TextView.setText(getResources().getString(R.string.text_player_turn));
				// Redraws the board so the local player can pick a move.
				drawMap(player1);
			}
		}
	}

	@Override
	protected void endGame(Player player, final int fromX, final int fromY, final int toX, final int toY) {
		makeMapUnclickable();
		player2ImageView.setImageResource(Pawn.getQueen(player.getColor()));
		player2TextView.setText(getResources().getString(R.string.text_player_wins));

		// Sends the final move so the host sees it too, then closes without waiting for a reply.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					clientUdpSocket = new DatagramSocket(null);
					clientUdpSocket.setReuseAddress(true);
					clientUdpSocket.bind(new InetSocketAddress(clientUdpPort));

					sendMessage(fromX + ":" + fromY + ":" + toX + ":" + toY, clientUdpSocket, InetAddress.getByName(ip), hostUdpPort);

					clientUdpSocket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
}
