/*
 * Sets up a two-device game over Bluetooth RFCOMM, with this device either hosting or joining. A
 * host starts a server socket on a worker thread and sends "TESTOK:color:mapsize" to the first
 * client that connects. It then reads one "COLOR:n" reply, and the user's OK or cancel sends
 * "PREOK" or "PRENOK" and, on OK, starts the host game activity. A joining device runs discovery
 * to fill visibleDevices through two broadcast receivers, connects to the tapped device and waits
 * for a valid TESTOK. It then shows a color dialog, sends COLOR and waits for PREOK before
 * starting the client game activity. Sockets, streams, colors, map size and address live in fields
 * that both the UI thread and the worker threads read and write.
 */
package com.mimetec.lite;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mimetec.lite.core.Map;
import com.mimetec.lite.core.Pawn;
import com.mimetec.lite.database.DatabaseDAO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * One fragment holds both roles: host* fields belong to the hosting path and client* fields to the
 * joining path, and nothing here stops both from being used at once.
 */
public class BTFragment extends Fragment {
	private ChoiceGameActivity main;
	private Gallery playerHostColorChooser;
	private Gallery playerClientColorChooser;
	private ImageView createGameImageView;
	private ImageView searchGameImageView;
	private Spinner mapSpinner;
	private ListView devicesListView;
	private ProgressBar searchDevicesProgressBar;
	private BluetoothAdapter btAdapter;
	private BluetoothServerSocket hostServerSocket;
	private BluetoothSocket hostSocket;
	private InputStream hostInputStream;
	private OutputStream hostOutputStream;
	private ImageView playerHostFlag;
	private ImageView playerClientFlag;
	private BluetoothSocket clientSocket;
	private InputStream clientInputStream;
	private OutputStream clientOutputStream;
	private TextView noDevicesFoundTextView;
	/**
	 * Host starts with color 1 and the client with 2; host and client opponent defaults mirror
	 * them until the handshake replaces them with the other side's choice.
	 */
	private int playerHostColor = 1;
	private int playerHostOpponentColor = 2;
	private int playerClientColor = 2;
	private int playerClientOpponentColor = 1;
	/**
	 * Stays empty until the handshake records the peer's Bluetooth address, which is then passed
	 * to the game activity as "ip".
	 */
	private String ip = "";
	/**
	 * Overwritten by the map size the host sends in TESTOK, so the default is only a placeholder
	 * before that message is accepted.
	 */
	private int clientMapSize = 10;
	/**
	 * Request code passed with the enable-Bluetooth request from both the create and search
	 * buttons.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private ArrayList<BluetoothDevice> visibleDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Size of the buffer used for each read; every read is parsed as one whole colon-separated
	 * message.
	 */
	private static final int msgSize = 65536;
	
	/**
	 * Both sides must use the same UUID: the host listens with it in waitConnection and the client
	 * connects with it in connect.
	 */
	private static final UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Inflates the layout, applies the asset font to the labels, and wires the host color chooser,
	 * the create and search buttons, the map spinner and the device list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bluetooth, container,false);
        main = (ChoiceGameActivity) getActivity();
        Typeface font = Typeface.createFromAsset(main.getAssets(),getResources().getString(R.string.font));
		TextView txt = (TextView) v.findViewById(R.id.textView1);
		txt.setTypeface(font);
        TextView txt1 = (TextView) v.findViewById(R.id.playerTextView);
		txt1.setTypeface(font);
        TextView txt2 = (TextView) v.findViewById(R.id.noDevicesFoundTextView);
		txt2.setTypeface(font);
        TextView txt3 = (TextView) v.findViewById(R.id.mapTextView);
		txt3.setTypeface(font);
        TextView txt4 = (TextView) v.findViewById(R.id.textView2);
		txt4.setTypeface(font);
		playerHostFlag = (ImageView) v.findViewById(R.id.playerFlag);
		playerHostFlag.setImageResource(Pawn.getQueen(playerHostColor));
		playerHostColorChooser = (Gallery) v.findViewById(R.id.playerColorChooser);
		playerHostColorChooser.setAdapter(new ColorAdapter(main, playerHostColor, 0));
		// The Gallery position maps back to a color through position % PAWN_COLOR.length + 1, the
		// same formula the click listener uses; with 4 colors and color 2, the position is 201 and
		// 201 % 4 + 1 gives 2 again.
		playerHostColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + playerHostColor - 1);
		playerHostColorChooser.setOnItemClickListener(this.playerHostColorItemListener);
		createGameImageView = (ImageView) v.findViewById(R.id.createGameImageView);
		createGameImageView.setOnClickListener(createGameListener);
		searchGameImageView = (ImageView) v.findViewById(R.id.searchGameImageView);
		searchGameImageView.setOnClickListener(searchGameListener);
		mapSpinner = (Spinner) v.findViewById(R.id.mapSpinner);
		mapSpinner.setAdapter(new MapSizeArrayAdapter(
			      main, 
			      R.layout.array_map, 
			      new String[Map.MAP_SIZE.length]));
		// Position 1 picks the second entry of Map.MAP_SIZE as the default map; the host later
		// reads the spinner again when it builds TESTOK and the game intent.
		mapSpinner.setSelection(1);
		devicesListView = (ListView) v.findViewById(R.id.devicesListView);
		devicesListView.setOnItemClickListener(connectDeviceListener);
		searchDevicesProgressBar = (ProgressBar) v.findViewById(R.id.searchDevicesProgressBar);
		noDevicesFoundTextView = (TextView) v.findViewById(R.id.noDevicesFoundTextView);
		return v;
	}
	
	/**
	 * Starts hosting only when an adapter exists and is enabled; otherwise it shows a toast or
	 * asks the system to turn Bluetooth on, and the user has to tap again.
	 */
	private View.OnClickListener createGameListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				Util.showToast(main, getResources().getString(R.string.text_bluetooth_unavailable));
			}
			else if (!btAdapter.isEnabled()) {
			    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
			else {
				showWaitingClientDialog();
			}
	    }
	};
	
	/**
	 * Same adapter checks as the create button, but an enabled adapter leads to device discovery
	 * instead of hosting.
	 */
	private View.OnClickListener searchGameListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				Util.showToast(main, getResources().getString(R.string.text_bluetooth_unavailable));
			}
			else if (!btAdapter.isEnabled()) {
			    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
			else {
				discover();
			}
	    }
	};
	
	/**
	 * Recomputes the host color from the tapped position, updates the queen preview, and resets
	 * the adapter and selection so the chosen color sits at the same middle position.
	 */
	public AdapterView.OnItemClickListener playerHostColorItemListener = new AdapterView.OnItemClickListener() {
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			playerHostColor = (position % Pawn.PAWN_COLOR.length) + 1;
			playerHostFlag.setImageResource(Pawn.getQueen(playerHostColor));
			playerHostColorChooser.setAdapter(new ColorAdapter(main, playerHostColor, -1));
			playerHostColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + playerHostColor - 1);
        }
    };
    
    /**
     * Client-side counterpart used in the color dialog; the host's color is passed to the adapter
     * so the client's list is built with the opponent's color in mind.
     */
    public AdapterView.OnItemClickListener playerClientColorItemListener = new AdapterView.OnItemClickListener() {
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			playerClientColor = (position % Pawn.PAWN_COLOR.length) + 1;
			playerClientFlag.setImageResource(Pawn.getQueen(playerClientColor));
			playerClientColorChooser.setAdapter(new ColorAdapter(main, playerClientColor, playerClientOpponentColor));
			playerClientColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + playerClientColor - 1);
        }
    };
	
    /**
     * Hides the old results, shows the tinted spinner, empties visibleDevices and starts
     * discovery; the two receivers registered here are unregistered only when the finished
     * broadcast arrives.
     */
    private void discover() {
    	devicesListView.setVisibility(View.GONE);
		noDevicesFoundTextView.setVisibility(View.GONE);
		searchDevicesProgressBar.setVisibility(View.VISIBLE);
		searchDevicesProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), android.graphics.PorterDuff.Mode.MULTIPLY);
    	visibleDevices.clear();
    	btAdapter.startDiscovery();
    	main.registerReceiver(btReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    	main.registerReceiver(endDiscoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}
    
    /**
     * Runs once per search: on the finished broadcast it releases both receivers, then shows
     * either the "none found" text or a list built from visibleDevices.
     */
    final BroadcastReceiver endDiscoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            	btAdapter.cancelDiscovery();
            	// The search is over, so both receivers are released until the next one.
            	main.unregisterReceiver(btReceiver);
            	main.unregisterReceiver(this);
            	searchDevicesProgressBar.setVisibility(View.GONE);
            	if(visibleDevices.size() == 0) {
            		devicesListView.setAdapter(null);
            		noDevicesFoundTextView.setVisibility(View.VISIBLE);
            	}
            	else {
            		// The String array only supplies a length equal to the device count; its
            		// elements are all null, and the device data comes from visibleDevices in the
            		// same order, which connectDeviceListener relies on when it indexes by
            		// position.
            		devicesListView.setAdapter(new BTDeviceArrayAdapter(main, new String[visibleDevices.size()], visibleDevices));
                	devicesListView.setOnItemClickListener(connectDeviceListener);
            		devicesListView.setVisibility(View.VISIBLE);
            	}
            }
        }
    };
    
    final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Quand un peripherique bluetooth est decouvert
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // Récupérer le peripherique gràce a l'objet Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                
                // Ajouter le peripherique a la liste des peripheriques visibles
                visibleDevices.add(device);
            }
        }
    };
    
    /**
     * Blocks on accept until a client connects or the server socket is closed; it must run off the
     * UI thread, and it returns true only when both streams were obtained.
     */
    private boolean waitConnection() {
    	boolean res = false;
    	try {
    		hostServerSocket = btAdapter.listenUsingInsecureRfcommWithServiceRecord("test", applicationUUID);
			// Closing hostServerSocket from the cancel button makes this accept throw IOException,
			// which turns into a false result here.
			hostSocket = hostServerSocket.accept();
			hostInputStream = hostSocket.getInputStream();
			hostOutputStream = hostSocket.getOutputStream();
			res = true;
			Util.showToast(main, "Connected to : " + hostSocket.getRemoteDevice().getName());
		} catch (IOException e) {
			Util.showToast(main, "Connection failed !");
		}
    	return res;
    }
    
    /**
     * Closes the server socket, the connected socket and both streams in that order; the first
     * close that throws, including on a null field before any client connected, silently ends the
     * sequence.
     */
    private void hostDisconnect() {
    	try {
			hostServerSocket.close();
			hostSocket.close();
			hostInputStream.close();
			hostOutputStream.close();
		} catch (Exception e) {
		}
    }
    
    /**
     * Shows a non-cancellable waiting dialog with the host's color and then hands that dialog to
     * waitClient, which updates it or dismisses it from the handshake.
     */
    private void showWaitingClientDialog() {
		final Dialog dialog = new Dialog(main);
		LayoutInflater inflater = (LayoutInflater) main.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_wait_opponent, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.setCancelable(false);
		dialog.show();
		Typeface font = Typeface.createFromAsset(main.getAssets(),getResources().getString(R.string.font));
		TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);
		TextView txt1 = (TextView) dialog.findViewById(R.id.textView1);
		txt1.setTypeface(font);
		ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.waitOpponentProgressBar);
		pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), android.graphics.PorterDuff.Mode.MULTIPLY);
		ImageView playerColorImageView = (ImageView) dialog.findViewById(R.id.colorHostImageView);
		playerColorImageView.setImageResource(Pawn.getQueen(playerHostColor));
		ImageView cancelDialogButton = (ImageView) dialog.findViewById(R.id.cancelWaitOpponentDialogButton);
		cancelDialogButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        dialog.dismiss();
		        // Closing the server socket ends the wait, so no later client is accepted.
		        hostDisconnect();
		    }
		});
		waitClient(dialog);
	}
	
    /**
     * Asks the system to make this device discoverable for 600 seconds, then runs accept and the
     * whole host handshake on a new thread so the UI stays responsive.
     */
    private void waitClient(final Dialog dial) {
    	Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
    	discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 600);
    	startActivity(discoverableIntent);
		Thread p = new Thread(new Runnable() {
	    	public void run() {
	    		boolean res = waitConnection();
	    		if(res) {
	    			try
	        		{
	    				// For example, host color 3 with a spinner entry of 12 gives
	    				// "TESTOK:3:12"; the client accepts it only if both numbers pass
	    				// isValidColor and isValidMapSize.
	    				String response = "TESTOK" + ":" + playerHostColor + ":" + Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()];
	    				hostOutputStream.write(response.getBytes());
	    				
	    			}
	    			catch(IOException e)
	    			{
	    				// If the first send fails, the sockets are closed and the whole wait starts
	    				// again, with a new discoverable request and a new server socket.
	    				hostDisconnect();
	    				waitClient(dial);
	    				return;
	    			}
	    			
	    			while(true) {
	    				try
			    		{
	    					byte buffer[] = new byte[msgSize];
			    			// A read may return fewer bytes than the buffer; length limits the
			    			// decoded string to what actually arrived.
			    			int length = hostInputStream.read(buffer,0,buffer.length);
			    			// Splitting "COLOR:2" on ":" gives ["COLOR", "2"]; readNumber returns
			    			// -1 when index 1 is missing or not a number, and isValidColor rejects
			    			// -1.
			    			final String[] msg = new String(buffer, 0, length).split(":");
			    			if(msg[0].equals("COLOR") && isValidColor(readNumber(msg, 1))) {
			    				// Dialog views may only be touched on the UI thread, so the
			    				// opponent's color and the OK and cancel handlers are installed
			    				// from here.
			    				main.runOnUiThread(new Runnable() {
	    			        		 public void run() {
	    			        			 final ImageView opponentColor = (ImageView) dial.findViewById(R.id.colorOpponentImageView);
    			        				 playerHostOpponentColor = Integer.parseInt(msg[1]);
    			        				 // The address is taken while the socket is still open;
    			        				 // hostDisconnect later closes it.
    			        				 ip = hostSocket.getRemoteDevice().getAddress();
    			        				 opponentColor.setImageResource(Pawn.getQueen(playerHostOpponentColor));
    			        				 ProgressBar pb = (ProgressBar) dial.findViewById(R.id.waitOpponentProgressBar);
    			        				 pb.setVisibility(View.GONE);
    			        				 opponentColor.setVisibility(View.VISIBLE);
    			        				 ImageView okDialogButton = (ImageView) dial.findViewById(R.id.okWaitOpponentDialogButton);
    			        				 okDialogButton.setOnClickListener(new View.OnClickListener() {
    			        				    public void onClick(View v) {
    			        				    	// The socket write runs on its own thread because
    			        				    	// onClick runs on the UI thread; hostDisconnect is
    			        				    	// called whether or not the write succeeds.
    			        				    	Thread p = new Thread(new Runnable() {
    			    			        	    	public void run() {
    			    			        	    		try
    			    			                		{
    			    			        	    			String response = "PREOK";
		    				    			    			hostOutputStream.write(response.getBytes());
    			    			        	    			hostDisconnect();
    			    			                		} 
    			    			                        catch(IOException e) {
    			    			                        	hostDisconnect();
    			    			                        }
    			        				    		}
    			        				    	});
    			        							p.start();
    			        				    	dial.dismiss();
    			        				    	// The "highlight" value is read from the database
    			        				    	// and passed on so the game activity gets the stored
    			        				    	// setting without opening the database itself.
    			        				    	DatabaseDAO db = new DatabaseDAO(main);
    			        				    	db.open();
    			        				    	Intent intent = new Intent(main, BTHostGameActivity.class);
    	    				    				intent.putExtra("player1", playerHostColor);
    	    				    				intent.putExtra("player2", playerHostOpponentColor);
    	    				    				// The host builds the map from its own spinner entry
    	    				    				// and both colors; the client builds its map from
    	    				    				// the same size it received in TESTOK.
    	    				    				intent.putExtra("map", Map.getBasicMap(Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()], playerHostColor, playerHostOpponentColor));
    	    				    				intent.putExtra("ip", ip);
    	    				    				intent.putExtra("mapsize", Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()]);
    	    				    				intent.putExtra("highlight", db.getValue("highlight"));
    	    				    				db.close();
    	    				    				startActivity(intent);
    			        				    }
    			        				});
    			        				ImageView cancelDialogButton = (ImageView) dial.findViewById(R.id.cancelWaitOpponentDialogButton);
    			        				// Replaces the earlier cancel handler now that a client is
    			        				// connected, so cancelling tells the client PRENOK before
    			        				// the sockets close.
    			        				cancelDialogButton.setOnClickListener(new View.OnClickListener() {
    			        				    public void onClick(View v) {
    			        				    	Thread p = new Thread(new Runnable() {
    			    			        	    	public void run() {
    			    			        	    		try
    			    			                		{
    			    			        	    			String response = "PRENOK";
		    				    			    			hostOutputStream.write(response.getBytes());
    			    			        	    			hostDisconnect();
    			    			                		} 
    			    			                        catch(IOException e) {
    			    			                        	hostDisconnect();
    			    			                        }
    			        				    		}
    			        				    	});
    			        							p.start();
    			        				    	dial.dismiss();
    			        				    }
    			        				});
    			        			 }
    				        	});
			    			}
			    			break;
			    		} 
    			        catch(IOException e) {
    			        	// The client left before its reply
    			        	break;
    			        }
	    			}
	    		}
	    		else {
	    			// After a failed accept, the sockets are closed and the wait ends.
	    			hostDisconnect();
	    			dial.dismiss();
	    		}
	    	}
		});
		p.start();
	}
	
	/**
	 * pos indexes visibleDevices directly, which matches only while the list still shows the
	 * results of the latest search.
	 */
	private AdapterView.OnItemClickListener connectDeviceListener = new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> arg0, View v, final int pos, long arg3) {
	    	final BluetoothDevice clicked = visibleDevices.get(pos);
	    	// The client thread keeps reading until a valid TESTOK arrives, then opens the color
	    	// dialog on the UI thread. When connect fails or the link drops, the thread ends
	    	// without opening it.
	    	Thread p = new Thread(new Runnable() {
	    		public void run() {
	    			boolean res = connect(clicked);
	    			if(res) {
	    				while(true) {
	    					try
				    		{
				    			byte buffer[] = new byte[msgSize];
				    			// At end of stream read returns -1 and the String constructor
				    			// throws; the catch of Exception below turns that into leaving the
				    			// loop.
				    			int length = clientInputStream.read(buffer,0,buffer.length);
				    			String[] msg = new String(buffer, 0, length).split(":");
				    			// Messages other than TESTOK, and TESTOK with an invalid color or
				    			// map size, are ignored and the loop reads again.
				    			if(msg[0].equals("TESTOK")) {
				    				int opponentColor = readNumber(msg, 1);
				    				int mapSize = readNumber(msg, 2);
				    				if(isValidColor(opponentColor) && isValidMapSize(mapSize)) {
				    					playerClientOpponentColor = opponentColor;
				    					clientMapSize = mapSize;
				    					// The color dialog opens only after playerClientOpponentColor
				    					// and clientMapSize have been set from the host.
				    					main.runOnUiThread(new Runnable() {
				    						public void run() {
				    							showChooseColorDialog(clicked);
				    						}
				    					});
				    					break;
				    				}
				    			}
				    		} 
	    			        catch(Exception e) {
	    			        	break;
	    			        }
		    			}
	    			}
	    		}
	    	});
	    	p.start();
	    }
    };
    
    /**
     * Opens an RFCOMM socket to the chosen host with the shared UUID; connect blocks, so it is
     * only called from the worker thread, and true means both streams are ready.
     */
    private boolean connect(BluetoothDevice host) {
    	boolean res = false;
    	try {
    		clientSocket = host.createInsecureRfcommSocketToServiceRecord(applicationUUID);
			clientSocket.connect();
			clientInputStream = clientSocket.getInputStream();
			clientOutputStream = clientSocket.getOutputStream();
			res = true;
			Util.showToast(main, "Connected to : " + host.getName());
		} catch (IOException e) {
			Util.showToast(main, "Connection failed !");
		}
    	return res;
    }
    
    /**
     * Returns the number at msg[index] after trimming spaces, or -1 when the field is absent or
     * not an integer; for "TESTOK:3" with index 2 the length check returns -1.
     */
    private static int readNumber(String[] msg, int index) {
    	if(msg.length <= index) {
    		return -1;
    	}
    	try {
    		return Integer.parseInt(msg[index].trim());
    	} catch (NumberFormatException e) {
    		return -1;
    	}
    }
    
    /**
     * Colors are numbered from 1 to PAWN_COLOR.length, matching the position % length + 1 mapping
     * used by both color listeners.
     */
    private static boolean isValidColor(int color) {
    	return color >= 1 && color <= Pawn.PAWN_COLOR.length;
    }
    
    /**
     * Accepts only sizes that appear in Map.MAP_SIZE, so a host cannot impose a size the client's
     * map builder was not given as an option.
     */
    private static boolean isValidMapSize(int size) {
    	for(int s : Map.MAP_SIZE) {
    		if(s == size) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Client-side close of the socket and both streams; any failure is printed and the remaining
     * closes are skipped.
     */
    private void disconnect() {
    	try {
			clientSocket.close();
			clientInputStream.close();
			clientOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Runs on the UI thread once TESTOK has set playerClientOpponentColor and clientMapSize, and
     * lets the user pick a color before replying.
     */
    private void showChooseColorDialog(final BluetoothDevice host) {
		final Dialog dialog = new Dialog(main);
		LayoutInflater inflater = (LayoutInflater) main.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_choose_color, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.setCancelable(false);
		dialog.show();
		Typeface font = Typeface.createFromAsset(main.getAssets(),getResources().getString(R.string.font));
		TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);
		TextView txt1 = (TextView) dialog.findViewById(R.id.playerTextView);
		txt1.setTypeface(font);
		// The default client color is 2 when the host took 1 and 1 otherwise, so the starting
		// choice never equals the host's color.
		if(playerClientOpponentColor == 1) {
			playerClientColor = 2;
		}
		else {
			playerClientColor = 1;
		}
		playerClientFlag = (ImageView) dialog.findViewById(R.id.playerFlag);
		playerClientFlag.setImageResource(Pawn.getQueen(playerClientColor));
		playerClientColorChooser = (Gallery) dialog.findViewById(R.id.playerColorChooser);
		playerClientColorChooser.setOnItemClickListener(this.playerClientColorItemListener);
		playerClientColorChooser.setAdapter(new ColorAdapter(main, playerClientColor, playerClientOpponentColor));
		playerClientColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + playerClientColor - 1);
		ImageView cancelDialogButton = (ImageView) dialog.findViewById(R.id.cancelQuitGameDialogButton);
		cancelDialogButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        dialog.dismiss();
		        disconnect();
		    }
		});
		ImageView okDialogButton = (ImageView) dialog.findViewById(R.id.okQuitGameDialogButton);
		okDialogButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// The COLOR reply is sent on a new thread, while the UI moves on at once to the
		    	// waiting dialog without waiting for the write.
		    	Thread p = new Thread(new Runnable() {
		    	    public void run() {
		    	    	try {
		    	    		// For example, a client that picked color 4 sends "COLOR:4", which the
		    	    		// host checks with readNumber and isValidColor.
		    	    		String response = "COLOR" + ":" + playerClientColor;
		    	    		clientOutputStream.write(response.getBytes());
		    			} catch (Exception e) {
		    				dialog.dismiss();
		    				disconnect();
		    			}
		    	    }
		    	});
				p.start();
		    	dialog.dismiss();
		    	showWaitingHostDialog();
		    }
		});
	}
    
    /**
     * Shows the non-cancellable dialog the client keeps open until waitHost sees PREOK, PRENOK or
     * a dropped link.
     */
    private void showWaitingHostDialog() {
		final Dialog dialog = new Dialog(main);
		LayoutInflater inflater = (LayoutInflater) main.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_wait_host, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.setCancelable(false);
		dialog.show();
		Typeface font = Typeface.createFromAsset(main.getAssets(),getResources().getString(R.string.font));
		TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);
		ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.waitHostProgressBar);
		pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), android.graphics.PorterDuff.Mode.MULTIPLY);
		waitHost(dialog);
	}
	
    /**
     * The client waits for PREOK or PRENOK. Any other message keeps the loop reading; a closed or
     * dropped link dismisses the dialog and disconnects.
     */
    private void waitHost(final Dialog dial) {
    	Thread p = new Thread(new Runnable() {
    		public void run() {
				while(true) {
					try
		    		{
		    			byte buffer[] = new byte[msgSize];
		    			int res = clientInputStream.read(buffer,0,buffer.length);
		    			final String[] msg = new String(buffer, 0, res).split(":");
		    			if(msg[0].equals("PREOK")) {
		    				// The host address is taken before disconnect closes the socket; after
		    				// that, only the address travels to the game activity in the intent.
		    				ip = clientSocket.getRemoteDevice().getAddress();
		    				DatabaseDAO db = new DatabaseDAO(main);
	    			    	db.open();
		    				Intent intent = new Intent(main, BTClientGameActivity.class);
		    				intent.putExtra("player1", playerClientColor);
		    				intent.putExtra("player2", playerClientOpponentColor);
		    				// The client's map uses the size received in TESTOK, with its own
		    				// color first and the host's second, the reverse of the host's order.
		    				intent.putExtra("map", Map.getBasicMap(clientMapSize, playerClientColor, playerClientOpponentColor));
		    				intent.putExtra("mapsize", clientMapSize);
		    				intent.putExtra("ip", ip);
		    				intent.putExtra("highlight", db.getValue("highlight"));
		    				db.close();
		    				dial.dismiss();
		    				disconnect();
		    				startActivity(intent);
		    				break;
		    			}
		    			else if(msg[0].equals("PRENOK")) {
		    				dial.dismiss();
		    				disconnect();
		    				break;
		    			}
		    		} 
			        catch(Exception e) {
			        	dial.dismiss();
			        	disconnect();
			        	break;
			        }
    			}
			}
    	});
		p.start();
	}
}
