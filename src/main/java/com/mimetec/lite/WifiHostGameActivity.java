package com.mimetec.lite;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.mimetec.lite.core.Pawn;
import com.mimetec.lite.core.Player;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * Hosts a networked game over UDP. The local side is player1 and always moves first; each move is
 * exchanged as one datagram.
 */
public class WifiHostGameActivity extends GameActivity {

	private WifiHostGameActivity main;
	/**
	 * The host listens on this port and sends to the client port, so the two peers can run side by
	 * side on fixed ports.
	 */
	private static final int hostUdpPort = 8011;
	private static final int clientUdpPort = 8012;
	private DatagramSocket hostUdpSocket;
	private DatagramSocket clientUdpSocket;
	private static final int msgSize = 65536;
	private String ip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the background thread call runOnUiThread on this Activity.
		this.main = this; // Activity can be referenced in the thread
		Intent intent= getIntent();
		ip = intent.getStringExtra("ip");
		
		// Initialize the current player and player2 pawn with a queen
		
		currentPlayer = player1;
		player2ImageView.setImageResource(Pawn.getQueen(player1.getColor()));
		player2TextView.setText(getResources().getString(R.string.text_player_turn));
		drawMap(player1);
		
		// Highlight movable pieces
		if(highlightMoves) {
			// Fires once after 500 ms, giving the board time to be drawn before movable pieces are
			// highlighted.
			CountDownTimer highlightTimer = new CountDownTimer(500, 500) {
				public void onTick(long millisUntilFinished) {}
				public void onFinish() { highlightMovablePieces(); }
			};
			highlightTimer.start();
		}
	}

	/**
	 * Sends the local move, then blocks a background thread until the opponent's reply arrives and
	 * plays it on the UI thread.
	 */
	private void waitOpponent(int fromX, int fromY, int toX, int toY) {
		makeMapUnclickable();
		player2ImageView.setImageResource(Pawn.getQueen(player2.getColor()));
		player2TextView.setText(getResources().getString(R.string.text_playing));
		
		// This thread make udp connexion with computers
		final int fromX2 = fromX, fromY2 = fromY, toX2 = toX, toY2 = toY;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					
					 // Unbound socket with address reuse, so the same port can be bound again on
					 // every exchange after the previous socket is closed.
					 hostUdpSocket = new DatagramSocket(null);
					 hostUdpSocket.setReuseAddress(true);
					 hostUdpSocket.bind(new InetSocketAddress(hostUdpPort));

					 // Send move
					 String move = fromX2 + ":" + fromY2 + ":" + toX2 + ":" + toY2;
					 InetAddress opponentIp = InetAddress.getByName(ip);
					 sendMessage(move, hostUdpSocket, opponentIp, clientUdpPort);
					 // Wait an anwser with move
					 byte[] buffer= new byte[msgSize];
					 final DatagramPacket packetReceived = new DatagramPacket(buffer, buffer.length);
					 // Blocks until a datagram arrives; there is no timeout, so the thread waits
					 // as long as the peer is silent. Anything but a move from the opponent, e.g.
					 // another device's search probe, is dropped and the wait goes on.
					 String received;
					 do {
						 packetReceived.setLength(buffer.length);
						 hostUdpSocket.receive(packetReceived);
						 received = new String(packetReceived.getData(), 0, packetReceived.getLength());
					 } while (!packetReceived.getAddress().equals(opponentIp) || !received.matches("\\d+:\\d+:\\d+:\\d+"));
					 hostUdpSocket.close();
					 
					 String[] tab = received.split(":");
					 // The opponent sees the board rotated, so each coordinate is mirrored, e.g.
					 // mapSize 10 turns 2 into 7.
					 final int fromX1 = mapSize-1-Integer.parseInt(tab[0]);
					 final int fromY1 = mapSize-1-Integer.parseInt(tab[1]);
					 final int toX1 = mapSize-1-Integer.parseInt(tab[2]);
					 final int toY1 = mapSize-1-Integer.parseInt(tab[3]);
					// The board and views may only be touched on the UI thread.
					main.runOnUiThread(new Runnable() {
					     @Override
					     public void run() {

					    	 // Form the trace move
					    	 ArrayList<ArrayList<int[]>> opponentValidMoves = getAllValidMoves(map, player2);
					    	 makeMove(getMoveTrace(opponentValidMoves, fromX1, fromY1, toX1, toY1));
					     }
					 });
				} catch (Exception e1) { e1.printStackTrace(); }
			}
		});
		thread.start();
	}
	
	/**
	 * Message text is sent as UTF-8; send failures are ignored.
	 */
	private void sendMessage(String msg, DatagramSocket socket, InetAddress ip, int port) {
		 try {
		    	 byte [] byteMessage = msg.getBytes("UTF-8");
		    	 DatagramPacket packetToSend = new DatagramPacket(byteMessage, byteMessage.length, ip, port);
		         socket.send(packetToSend);
		} catch (Exception e) {}
		
	}

	@Override
	public void finish() {
		// The back action asks for confirmation instead of closing at once; closeGame performs the
		// real close.
		showQuitGameDialog();
	}
	
	@Override
	public void closeGame() {
		// Closing the socket makes a receive still waiting for the reply throw, which ends its thread.
		if (hostUdpSocket != null) hostUdpSocket.close();
		super.finish();
	}
	
	@Override
	protected void nextTurn(Player player, int fromX, int fromY, int toX, int toY) {
		// Player 2 finishes => wait opponent
		if(player.equals(player2)) {
			makeMapUnclickable();
			
			// If player2 can't play => player1 wins
			if(getAllValidMoves(map, player).size() == 0) endGame(player1, fromX, fromY, toX, toY);
			else waitOpponent(fromX, fromY, toX, toY);
		}
		
		// Player 1 finishes
		else {
			// If player1 can't play => end game
			if(getAllValidMoves(map, player).size() == 0) {
				System.out.println("I lost");
				endGame(player2, fromX, fromY, toX, toY);
			}
			// Player 1 continue to play
			else {
				System.out.println("P1 playing");
				player2ImageView.setImageResource(Pawn.getQueen(player1.getColor()));
				player2TextView.setText(getResources().getString(R.string.text_player_turn));
				drawMap(player1);
			}
		}
	}
	
	// Winner : player
	@Override
	protected void endGame(Player player, int fromX, int fromY, int toX, int toY) {
		// Sends the final move so the peer can also see the game end.
		makeMapUnclickable();
		player2ImageView.setImageResource(Pawn.getQueen(player.getColor()));
		player2TextView.setText(getResources().getString(R.string.text_player_wins));
		
		Thread thread = new Thread(new Runnable() { // This thread make udp connexion with computers
			public void run() {
				try {
					
					 hostUdpSocket = new DatagramSocket(null);
					 hostUdpSocket.setReuseAddress(true);
					 hostUdpSocket.bind(new InetSocketAddress(hostUdpPort));

					 // Send move
					 String move = fromX + ":" + fromY + ":" + toX + ":" + toY;
					 sendMessage(move, hostUdpSocket, InetAddress.getByName(ip), clientUdpPort);
					 hostUdpSocket.close();
				} 
				catch (Exception e) { e.printStackTrace(); }
			}
		});
		thread.start();
	}

	@Override
	protected void saveGame() {
		
	}
}
