/*
 * Runs the joining side of a two-device checkers match over a Bluetooth RFCOMM socket. On creation
 * it checks the adapter, makes player2 the current player, draws the board and starts a worker
 * thread that connects to the address passed in the launching intent, then blocks until the
 * opponent's first move arrives. Moves travel as text "fromX:fromY:toX:toY"; incoming coordinates
 * are mirrored to the local orientation and replayed on the UI thread through getMoveTrace and
 * makeMove. The socket and its streams are set once by connect and then shared by every later
 * worker thread.
 */
package com.mimetec.lite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.mimetec.lite.core.Pawn;
import com.mimetec.lite.core.Player;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The code doesn't have any support for synchronization
 * So, if you're going to parallelize the code
 * put some synchronized syntax if you value your sanity
 */
public class BTClientGameActivity extends GameActivity 
{
	/**
	 * Service record UUID looked up on the host; both devices must use the same value for the
	 * connection to be found.
	 */
	private static final UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Each read fills one fresh buffer of this size, and whatever that single read returns is
	 * parsed as one complete move.
	 */
	private static final int msgSize = 65536;
	
	private BluetoothAdapter btAdapter;
	private BluetoothSocket clientSocket;
	private InputStream clientInputStream;
	private OutputStream clientOutputStream;
	
	/**
	 * Passed to getRemoteDevice as the host's Bluetooth address.
	 */
	private String ip;
	
	/**
	 * Lets the anonymous worker Runnables reach runOnUiThread on this activity.
	 */
	private BTClientGameActivity main;
	
	//Setup connection
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        main = this;
        
        ip = getIntent().getStringExtra("ip");
        
        //Get bt adapter
        btAdapter = BluetoothAdapter.getDefaultAdapter();
		// Setup still continues without an adapter; the worker thread's getRemoteDevice call then
		// throws, which is caught, and the thread ends without connecting.
		if (btAdapter == null)
		{
			Toast.makeText(this, "Bluetooth unavailable !", Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (!btAdapter.isEnabled())
			{
			    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    // The connection thread is started right after this request, without waiting for
			    // the user's answer.
			    startActivityForResult(enableBtIntent, 2);
			}
		}
		
		//Init local variables
		currentPlayer = player2;
		
		//Draw map and wait for first move
		drawMap(new Player(0, mapSize));
		// The joining side never moves first, so it starts by waiting for the host.
		waitFirstMove();
	}
	
	// Begins connection to host
	private boolean connect(BluetoothDevice host) 
	{
		// Stays false on any IOException from creating, connecting or opening the streams.
		boolean res = false;
		try 
		{
			clientSocket = host.createInsecureRfcommSocketToServiceRecord(applicationUUID);
			// Blocks until connected or failed, which is why connect only runs off the UI thread.
			clientSocket.connect();
			
			clientInputStream = clientSocket.getInputStream();
			clientOutputStream = clientSocket.getOutputStream();
			res = true;
		} 
		catch (IOException e)
		{
			// A socket that failed to connect is closed, so a retry leaves none open.
			try
			{
				clientSocket.close();
			}
			catch (Exception closeFailure) {}
		}
		
		return res;
	}
	
	/**
	 * If connect never succeeded the fields are null, and the resulting exception is caught and
	 * printed.
	 */
	private void disconnect()
	{
		try
		{
			clientSocket.close();
			clientInputStream.close();
			clientOutputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void waitFirstMove()
	{
		makeMapUnclickable();
		
		player2ImageView.setImageResource(Pawn.getQueen(player2.getColor()));
		player2TextView.setText(getResources().getString(R.string.text_playing));
		
		//Setup connection and wait opponent for first move
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					BluetoothDevice host = btAdapter.getRemoteDevice(ip);
					boolean res = connect(host);
					// A failed connection retries by calling waitFirstMove again on the UI thread,
					// which starts a new thread after this one returns, with no limit on attempts
					// while the game is open.
					if (!res)
					{
						main.runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								if (!isFinishing())
									waitFirstMove();
							}
						});
						return;
					}
				}
				catch (Exception e)
				{
					return;
				}
				
				// Any failure while parsing, such as too few fields, a non-number or an
				// out-of-range coordinate, drops that read and reads again; a closed or dropped
				// link ends the thread.
				while (true)
				{
					try
					{
						byte []buffer = new byte[msgSize];
						int length = clientInputStream.read(buffer, 0, buffer.length);
						if (length < 0)
						{
							// The host closed the connection
							return;
						}
						String str = new String(buffer, 0, length);
						// For example "2:5:3:4" gives fields 2, 5, 3, 4, which on an 8-wide board
						// become 5, 2, 4, 3.
						String []tab = str.split(":");
						
						final int fromX = toLocalCoordinate(tab[0]);
						final int fromY = toLocalCoordinate(tab[1]);
						final int toX = toLocalCoordinate(tab[2]);
						final int toY = toLocalCoordinate(tab[3]);
						
						main.runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								// The received move is matched only against player2's legal moves,
								// and getMoveTrace picks the matching trace.
								ArrayList<ArrayList<int[]>> opponentValidMoves = getAllValidMoves(map, player2);
								makeMove(getMoveTrace(opponentValidMoves, fromX, fromY, toX, toY));
							}
						});
						// The thread ends after one move; the next read is started by
						// waitOpponent.
						break;
					}
					catch (IOException e)
					{
						// The socket was closed by disconnect or the link dropped
						return;
					}
					catch (Exception e)
					{
						continue;
					}
				}		
			}
		});
		thread.start();
	}
	
	/**
	 * Sends the local move, then waits for one reply using the same read and parse loop as
	 * waitFirstMove.
	 */
	private void waitOpponent(final int fromX, final int fromY, final int toX, final int toY)
	{
		makeMapUnclickable();
		
		player2ImageView.setImageResource(Pawn.getQueen(player2.getColor()));
		player2TextView.setText(getResources().getString(R.string.text_playing));
		
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					// Sent in this board's own orientation, with no conversion.
					String msg = fromX + ":" + fromY + ":" + toX + ":" + toY;
					clientOutputStream.write(msg.getBytes());
				}
				catch (Exception e)
				{
					// If the write fails the thread ends and no reply is awaited.
					return;
				}
				
				while (true)
				{
					try
					{
						byte []buffer = new byte[msgSize];
						int length = clientInputStream.read(buffer, 0, buffer.length);
						if (length < 0)
						{
							// The host closed the connection
							return;
						}
						String str = new String(buffer, 0, length);
						String []tab = str.split(":");
						
						final int oppFromX = toLocalCoordinate(tab[0]);
						final int oppFromY = toLocalCoordinate(tab[1]);
						final int oppToX = toLocalCoordinate(tab[2]);
						final int oppToY = toLocalCoordinate(tab[3]);
						
						main.runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								ArrayList<ArrayList<int[]>> opponentValidMoves = getAllValidMoves(map, player2);
								makeMove(getMoveTrace(opponentValidMoves, oppFromX, oppFromY, oppToX, oppToY));
							}
						});
						break;
					}
					catch (IOException e)
					{
						// The socket was closed by disconnect or the link dropped
						return;
					}
					catch (Exception e)
					{
						continue;
					}
				}		
			}
		});
		thread.start();
	}
	
	// Converts a coordinate received from the opponent to the local board orientation
	private int toLocalCoordinate(String value)
	{
		int index = Integer.parseInt(value);
		if (index < 0 || index >= mapSize)
			throw new IllegalArgumentException("Coordinate out of board: " + index);
		// Mirrors an index across the board: with mapSize 8, 0 becomes 7, 3 becomes 4 and 7
		// becomes 0.
		return mapSize-1 - index;
	}
	
	@Override
    public void finish()
	{
		// Back navigation only shows a confirmation dialog; closeGame does the real finish.
		showQuitGameDialog();
	}
	
	//Disconnect from opponent
	@Override
	public void closeGame()
	{
		// The socket is closed before the activity finishes.
		disconnect();
		super.finish();
	}
	
	//Continue game with other player
	@Override
	protected void nextTurn(Player player, int fromX, int fromY, int toX, int toY)
	{
		// Called with player2, the given move is forwarded to the host; with any other player, the
		// local player1 gets the turn unless no legal move is left.
		if (player.equals(player2))
		{
			makeMapUnclickable();
			
			// If player2 has no legal moves the local player wins, and endGame still sends this
			// last move so the host can replay it.
			if (getAllValidMoves(map, player).size() == 0)
				endGame(player1, fromX, fromY, toX, toY);
			else
				waitOpponent(fromX, fromY, toX, toY);
		}
		else
		{
			//Lose if player has no valid moves
			if (getAllValidMoves(map, player).size() == 0)
			{
				System.out.println("I lost");
				// The local player has no legal move, so player2 is shown as the winner.
				endGame(player2, fromX, fromY, toX, toY);
			}
			else
			{
				System.out.println("P1 playing");
				
				player2ImageView.setImageResource(Pawn.getQueen(player1.getColor()));
				player2TextView.setText(getResources().getString(R.string.text_player_turn));
				
				drawMap(player1);
			}
		}
	}

	@Override
	protected void endGame(final Player player, final int fromX, final int fromY, final int toX, final int toY) 
	{
		// Shows the winner and sends the final move on a background thread; no further reply is
		// read.
		makeMapUnclickable();
		
		player2ImageView.setImageResource(Pawn.getQueen(player.getColor()));
		player2TextView.setText(getResources().getString(R.string.text_player_wins));
		
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					String msg = fromX + ":" + fromY + ":" + toX + ":" + toY;
					clientOutputStream.write(msg.getBytes());
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Left empty, so a Bluetooth match is never saved.
	 */
	@Override
	protected void saveGame()
	{	
	}
}
