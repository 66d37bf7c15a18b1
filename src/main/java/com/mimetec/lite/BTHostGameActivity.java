/*
 * Hosts a two-player checkers game over a Bluetooth RFCOMM connection. The local side is player1
 * and moves first. onCreate draws the board and starts, once Bluetooth is on, a background thread
 * that waits for one incoming connection, closing the game if that wait ends without a socket.
 * After each local move, nextTurn hands control to waitOpponent. Once connected, it sends the move
 * as "fromX:fromY:toX:toY" text, blocks for the reply, mirrors its coordinates and replays it on
 * the UI thread. The socket and stream fields are filled by waitConnection and released by
 * hostDisconnect through closeGame.
 */
package com.mimetec.lite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.mimetec.lite.core.Pawn;
import com.mimetec.lite.core.Player;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class BTHostGameActivity extends GameActivity {
	
	private BluetoothAdapter btAdapter;
	/**
	 * Kept only so that hostDisconnect can close it; it is never reused for a second accept.
	 */
	private BluetoothServerSocket hostServerSocket;
	private BluetoothSocket hostSocket;
	private InputStream hostInputStream;
	private OutputStream hostOutputStream;
	/**
	 * Waits for the opponent; waitOpponent joins it so the first move is sent once it is connected.
	 */
	private Thread listenThread;
	/**
	 * Activity reference for the anonymous Runnables, where this would mean the Runnable itself.
	 */
	private BTHostGameActivity main;
    
    // Service UUID for the RFCOMM connection
    private static final UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    // Used for read buffer
    private static final int msgSize = 65536;
    
	/**
	 * The board and highlighting are set up before any connection exists, so the host can start
	 * its first move while the listening thread is still waiting.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        main = this;
        
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
        	// Device does not support Bluetooth
        	Toast.makeText(this, "Bluetooth unavailable !", Toast.LENGTH_SHORT).show();
        }
        else {
            // Enabling Bluetooth is only requested; the listening thread below then starts from
            // onActivityResult, once the user has answered.
            if (!btAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 2);
            }
        }
        
        // Player 1 always starts
		currentPlayer = player1;
		
		// Set the color images depending on the players' colors        
        player2ImageView.setImageResource(Pawn.getQueen(player1.getColor()));
        // The same player2 views show whose turn it is, so here they show player1's queen with the
        // turn text.
        player2TextView.setText(getResources().getString(R.string.text_player_turn));
    	
        // Draw the map
		drawMap(player1);
		
		// Highlight the movable pieces if the option is set
    	if (highlightMoves) {
			// Fires once, after 500 ms (interval equals duration), so highlighting runs after the
			// freshly drawn map.
			CountDownTimer highlightTimer = new CountDownTimer(500, 500) {

				public void onTick(long millisUntilFinished) {}
				public void onFinish() {
					highlightMovablePieces();
				}
			};
			highlightTimer.start();
    	}
    	
    	// Wait connection in another thread
    	listenThread = new Thread(new Runnable() {
    		@Override
    		public void run() {
    			// accept() blocks, so this must stay off the UI thread.
    			boolean connected = waitConnection();
    			if (!connected) {
    				closeGame();
    			}
    		}
    	});
    	if (btAdapter == null || btAdapter.isEnabled()) {
    		listenThread.start();
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If Bluetooth stays off, listening fails and the game closes.
		if (requestCode == 2) {
			listenThread.start();
		}
	}
	
	/**
	 * Returns true only when the server socket, the accepted socket and both streams were all
	 * obtained; any exception leaves the fields partly set and yields false.
	 */
	private boolean waitConnection() {
		boolean ret = false;
		try {
			hostServerSocket = btAdapter.listenUsingInsecureRfcommWithServiceRecord("test", applicationUUID);
			hostSocket = hostServerSocket.accept();
			hostInputStream = hostSocket.getInputStream();
			hostOutputStream = hostSocket.getOutputStream();
			ret = true;
		}
		catch(Exception e) {}
		return ret;
	}
	
	/**
	 * All four objects are closed in one try block, so the first close that throws skips the rest.
	 */
	private void hostDisconnect() {
		try {
			hostServerSocket.close();
			hostSocket.close();
			hostInputStream.close();
			hostOutputStream.close();
		}
		catch(Exception e) {}
	}
	
	/**
	 * Takes the host's last move, sends it, then waits for the single opponent reply on a worker
	 * thread while the map cannot be clicked.
	 */
	private void waitOpponent(final int fromX, final int fromY, final int toX, final int toY) {
		makeMapUnclickable();
		
		// Change the player information
		player2ImageView.setImageResource(Pawn.getQueen(player2.getColor()));
		player2TextView.setText(getResources().getString(R.string.text_playing));
		
		Thread thread = new Thread(new Runnable() {
			
    		public void run() {
    			try {
    				// A first move made before the opponent connected waits for the connection
    				listenThread.join();
    				// Send our move to the opponent
        			String msg = fromX + ":" + fromY + ":" + toX + ":" + toY;
        			// If sending fails the thread ends, so no reply is awaited and the map stays
        			// unclickable.
        			hostOutputStream.write(msg.getBytes());
    			}
    			catch(Exception e) {
    				return;
    			}
    			
    			// Wait his move
    			while (true) {
    				try {
    					byte [] buffer = new byte[msgSize];
    					// One read is treated as one whole message.
    					int len = hostInputStream.read(buffer, 0, buffer.length);
    					if (len < 0) {
    						// The opponent closed the connection
    						return;
    					}
            			
            			// Extract the move (the opponent's board is mirrored)
            			String tmp = new String(buffer, 0, len);
            			String [] tab = tmp.split(":");
            			// Each coordinate is mirrored because each side sees its own pieces at the
            			// bottom; with a mapSize of 8, a received 2 becomes 8 - 1 - 2 = 5.
            			final int fromX = mapSize - 1 - Integer.parseInt(tab[0]);
            			final int fromY = mapSize - 1 - Integer.parseInt(tab[1]);
            			final int toX = mapSize - 1 - Integer.parseInt(tab[2]);
            			final int toY = mapSize - 1 - Integer.parseInt(tab[3]);
            			// Off-board coordinates are dropped and the loop reads again; parse errors
            			// also loop again through the generic catch below.
            			if (!isOnBoard(fromX) || !isOnBoard(fromY) || !isOnBoard(toX) || !isOnBoard(toY)) {
            				continue;
            			}
            			
            			// makeMove touches views, so the move is applied on the UI thread, checked
            			// against player2's current valid moves.
            			main.runOnUiThread(new Runnable() {
                			
                			public void run() {
                				// Make the move
                				ArrayList<ArrayList<int []>> opponentValidMoves = getAllValidMoves(map, player2);
                				makeMove(getMoveTrace(opponentValidMoves, fromX, fromY, toX, toY));
                			}
        				});
            			return;
    				}
    				catch(IOException e) {
    					return;
    				}
    				catch(Exception e) {}
    			}
    		}
    	});
    	thread.start();
	}
	
	private boolean isOnBoard(int coordinate) {
		return coordinate >= 0 && coordinate < mapSize;
	}
	
	/**
	 * Back navigation and other finish() calls go through the quit dialog; closeGame performs the
	 * real finish.
	 */
	@Override
	public void finish() {
		showQuitGameDialog();
	}
	
	@Override
	public void closeGame() {
		hostDisconnect();
		super.finish();
	}
	
	@Override
	protected void nextTurn(Player player, int fromX, int fromY, int toX, int toY) {
		// When player2 is next, the host either wins because player2 has no move or sends its move
		// and waits.
		if (player.equals(player2)) {
			makeMapUnclickable();
			
			// Check if the opponent has a valid move
			if (getAllValidMoves(map, player).size() == 0) {
				endGame(player1, fromX, fromY, toX, toY);
			}
			else {
    			waitOpponent(fromX, fromY, toX, toY);
			}
		}
		else {
			// Check if we have a valid move
			if (getAllValidMoves(map, player).size() == 0) {
				System.out.println("I lost");
				endGame(player2, fromX, fromY, toX, toY);
			}
			else {
				System.out.println("P1 playing");
				// Change the player information
				player2ImageView.setImageResource(Pawn.getQueen(player1.getColor()));
				player2TextView.setText(getResources().getString(R.string.text_player_turn));
				
				// Redraw the map
				drawMap(player1);
			}
		}
	}
	
	/**
	 * Announces the winner and sends the final move so the other side can replay it; no reply is
	 * read afterwards.
	 */
	@Override
	protected void endGame(Player player, final int fromX, final int fromY, final int toX, final int toY) {
		makeMapUnclickable();
		
		// Change the player information
		player2ImageView.setImageResource(Pawn.getQueen(player.getColor()));
		player2TextView.setText(getResources().getString(R.string.text_player_wins));
		
		Thread thread = new Thread(new Runnable() {
			
    		public void run() {
    			try {
    				// Send the last move to the opponent
        			String msg = fromX + ":" + fromY + ":" + toX + ":" + toY;
        			hostOutputStream.write(msg.getBytes());
    			}
    			catch(Exception e) {
    				e.printStackTrace();
    			}
    		}
    	});
    	thread.start();
	}
	
	
	/**
	 * Left empty, so a Bluetooth game is never saved.
	 */
	@Override
	protected void saveGame() {
		// Unsupported in BT mode
	}

}
