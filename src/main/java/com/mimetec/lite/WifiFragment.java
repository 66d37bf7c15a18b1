/*
 * Sets up a two-device game over UDP on the local Wi-Fi network, with one device as host and one
 * as client. On the host side, the create button opens a waiting dialog and starts waitClient.
 * That thread listens on port 8011, answers TEST probes, and accepts a COLOR message; confirming
 * then sends PREOK and starts WifiHostGameActivity. On the client side, the search button runs
 * Discover, which broadcasts TEST and gathers TESTOK replies into connectedDevices. Tapping a host
 * sends COLOR, and waitHost then waits on port 8012 for PREOK or PRENOK. The socket fields are
 * shared between background threads and click handlers, which close them to end a blocking
 * receive.
 */
package com.mimetec.lite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class WifiFragment extends Fragment {

	private ChoiceGameActivity main;
	/**
	 * Colors run from 1 to Pawn.PAWN_COLOR.length, as isValidColor checks. The host side starts as
	 * 1 against 2 and the client side as 2 against 1. The opponent values are overwritten by what
	 * the other device reports.
	 */
	private int playerHostColor = 1;
	private int playerHostOpponentColor = 2;
	private int playerClientColor = 2;
	private int playerClientOpponentColor = 1;
	private Gallery playerHostColorChooser;
	private Gallery playerClientColorChooser;
	private ImageView createGameImageView;
	private Spinner mapSpinner;
	private ImageView searchGameImageView;
	private ProgressBar searchDevicesProgressBar;
	private TextView noDevicesFoundTextView;
	private ListView devicesListView;
	private ImageView playerHostFlag;
	/**
	 * Each socket is created on a background thread but may be closed from a click handler, since
	 * closing it is how a blocked receive is ended. Both Discover and waitHost reassign
	 * clientUdpSocket and bind it to the same client port.
	 */
	private DatagramSocket hostUdpSocket, clientUdpSocket;
	/**
	 * A 65536-byte buffer is large enough for any UDP payload. Received text is decoded only up to
	 * the packet's actual length.
	 */
	private static final int msgSize = 65536;
	/**
	 * Receive timeout for discovery, in milliseconds. It is set again before every receive, so a
	 * search ends only after this long passes with no reply at all.
	 */
	private static final int timeout = 12000;
	private static final int hostUdpPort = 8011;
	private static final int clientUdpPort = 8012;
	/**
	 * The client's address as text. It is set on the UI thread when a valid COLOR message arrives
	 * and then passed to the host game.
	 */
	private String ip = "";
	/**
	 * Hosts found by the latest search, filled in Discover's background step. The list click
	 * handler uses its position as a direct index into this list.
	 */
	private ArrayList<Device> connectedDevices = new ArrayList<Device>();
	private ImageView playerClientFlag;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_wifi, container,
				false);

		// The cast assumes the fragment is hosted only by ChoiceGameActivity.
		main = (ChoiceGameActivity) getActivity();

		// Set font
		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));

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

		// Initialize the create mode
		playerHostFlag = (ImageView) v.findViewById(R.id.playerFlag);
		playerHostFlag.setImageResource(Pawn.getQueen(playerHostColor));

		playerHostColorChooser = (Gallery) v.findViewById(R.id.playerColorChooser);
		playerHostColorChooser.setAdapter(new ColorAdapter(main, playerHostColor, 0));
		// The selection index is a multiple of PAWN_COLOR.length plus the color minus one. The
		// listeners' position % PAWN_COLOR.length + 1 therefore maps it back to the same color;
		// for color 1 the remainder is 0, giving 0 + 1 = 1.
		playerHostColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + playerHostColor - 1);
		playerHostColorChooser.setOnItemClickListener(playerHostColorItemListener);

		createGameImageView = (ImageView) v.findViewById(R.id.createGameImageView);
		createGameImageView.setOnClickListener(createGameListener);

		// Initialize the join mode
		searchGameImageView = (ImageView) v.findViewById(R.id.searchGameImageView);
		searchGameImageView.setOnClickListener(searchGameListener);

		mapSpinner = (Spinner) v.findViewById(R.id.mapSpinner);
		// The spinner's position is later used directly as an index into Map.MAP_SIZE, so the
		// adapter gets one entry per map size. Selection 1 preselects the second size.
		mapSpinner.setAdapter(new MapSizeArrayAdapter(main, R.layout.array_map, new String[Map.MAP_SIZE.length]));
		mapSpinner.setSelection(1);

		devicesListView = (ListView) v.findViewById(R.id.devicesListView);
		devicesListView.setOnItemClickListener(connectDeviceListener);

		searchDevicesProgressBar = (ProgressBar) v.findViewById(R.id.searchDevicesProgressBar);
		noDevicesFoundTextView = (TextView) v.findViewById(R.id.noDevicesFoundTextView);

		return v;
	}
	
	/**
	 * Host entry point. It shows a dialog that cannot be cancelled, displaying the host's queen,
	 * then starts waitClient. That thread fills in the opponent and rewires the buttons once a
	 * client picks its color.
	 */
	private void showWaitingClientDialog() {
		

        final Dialog dialog = new Dialog(main);
        LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout = inflater.inflate(R.layout.dialog_wait_opponent, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialoglayout);
        dialog.setCancelable(false);
        dialog.show();
        
        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.waitOpponentProgressBar);
		pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), android.graphics.PorterDuff.Mode.MULTIPLY);
		
		// Set font
		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));

		TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);

		TextView txt1 = (TextView) dialog.findViewById(R.id.textView1);
		txt1.setTypeface(font);
		
        ImageView playerColorImageView = (ImageView) dialog.findViewById(R.id.colorHostImageView);
        playerColorImageView.setImageResource(Pawn.getQueen(playerHostColor));
        
        ImageView cancelDialogButton = (ImageView)dialog.findViewById(R.id.cancelWaitOpponentDialogButton);
		cancelDialogButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Until a client sends COLOR, this button is the only way out. Closing the socket
		    	// makes waitClient's receive throw, which ends that thread without any message.
		    	hostUdpSocket.close();
		        dialog.dismiss();
		    }
		});

		waitClient(dialog);

	}
	
	/**
	 * Runs the host's listen loop off the UI thread, because receive blocks. Any exception,
	 * including the one from a closed socket, ends the thread silently.
	 */
	private void waitClient(final Dialog dial) {

		Thread p = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					
					hostUdpSocket = new DatagramSocket(null);
					// Address reuse must be set before binding, which is why the socket is first
					// created unbound with a null address.
					hostUdpSocket.setReuseAddress(true);
					hostUdpSocket.bind(new InetSocketAddress(hostUdpPort));
					while (true) {

						byte[] buffer = new byte[msgSize];
						DatagramPacket packetReceived = new DatagramPacket(buffer, buffer.length);
						hostUdpSocket.receive(packetReceived);
						String receive = new String(packetReceived.getData(), 0, packetReceived.getLength());
						final InetAddress clientIp = packetReceived.getAddress();
						// Messages are colon-separated fields with the command first. A packet
						// with no colon yields a one-element array.
						final String msg[] = receive.split(":");
						// A discovery probe: reply to the sender's client port with this host's
						// color, the selected map size and the map background, index 0 of
						// Map.MAP_ICON (the only one), giving "TESTOK:color:size:background".
						if (msg[0].equals("TEST")) {
							sendMessage("TESTOK:" + playerHostColor + ":" + Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()] + ":0", hostUdpSocket, clientIp, clientUdpPort);
						} else if (msg[0].equals("COLOR")) {
							// A missing color field (array index error) or a non-numeric one
							// (number format error) throws during parsing. The packet is then
							// skipped and the host keeps listening.
							final int receivedColor;
							try {
								receivedColor = Integer.parseInt(msg[1]);
							} catch (RuntimeException e) {
								continue;
							}
							if (!isValidColor(receivedColor)) {
								continue;
							}
							// Views and shared fields are changed on the UI thread. The loop
							// breaks right after posting this, so from then on the socket is only
							// used to send PREOK or PRENOK.
							main.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ImageView opponentColor = (ImageView) dial.findViewById(R.id.colorOpponentImageView);
									playerHostOpponentColor = receivedColor;
									ip = clientIp.getHostAddress();
									opponentColor.setImageResource(Pawn.getQueen(playerHostOpponentColor));
									((ProgressBar) dial.findViewById(R.id.waitOpponentProgressBar)).setVisibility(View.GONE);
									opponentColor.setVisibility(View.VISIBLE);
									ImageView okDialogButton = (ImageView) dial.findViewById(R.id.okWaitOpponentDialogButton);
									okDialogButton.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// The send runs on its own thread because Android does
											// not allow network I/O on the main thread. The
											// activity is started without waiting for the send to
											// finish.
											Thread p = new Thread(new Runnable() {
												@Override
												public void run() {
													sendMessage("PREOK", hostUdpSocket, clientIp, clientUdpPort);
													hostUdpSocket.close();
												}
											});
											p.start();
											dial.dismiss();
											DatabaseDAO db = new DatabaseDAO(main);
											db.open();
											Intent intent = new Intent(main, WifiHostGameActivity.class);
											intent.putExtra("player1", playerHostColor);
											intent.putExtra("player2", playerHostOpponentColor);
											intent.putExtra("ip", ip);
											// The map and mapsize extras both read the spinner at
											// click time, so they always agree. The board is built
											// from that size and both players' colors.
											intent.putExtra("map", Map.getBasicMap(Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()], playerHostColor, playerHostOpponentColor));
											intent.putExtra("mapsize", Map.MAP_SIZE[mapSpinner.getSelectedItemPosition()]);
											intent.putExtra("highlight", db.getValue("highlight"));
											db.close();
											startActivity(intent);
										}
									});
									ImageView cancelDialogButton = (ImageView) dial.findViewById(R.id.cancelWaitOpponentDialogButton);
									cancelDialogButton.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											Thread p = new Thread(new Runnable() {
												@Override
												public void run() {
													// Telling the client PRENOK lets its waitHost loop
													// close its own dialog and socket.
													sendMessage("PRENOK", hostUdpSocket, clientIp, clientUdpPort);
													hostUdpSocket.close();
												}
											});
											p.start();
											dial.dismiss();
										}
									});
								}
							});
							break;
						}
					}
				} catch (Exception e) {
				}
			}

		});
		p.start();

	}
	
	/**
	 * Client step after tapping a found host. The opponent color is fixed to the host's reported
	 * color, and the client defaults to the other of 1 and 2. For example, host 1 gives client 2,
	 * and host 3 gives client 1.
	 */
	private void showChooseColorDialog(final Device host) {
		
        final Dialog dialog = new Dialog(main);
        LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout = inflater.inflate(R.layout.dialog_choose_color, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialoglayout);
        dialog.setCancelable(false);
        dialog.show();
        
		// Set font
		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));

		TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);

		TextView txt1 = (TextView) dialog.findViewById(R.id.playerTextView);
		txt1.setTypeface(font);

		playerClientOpponentColor = host.getColor();
		if(playerClientOpponentColor == 1) {
			playerClientColor = 2;
		} else {
			playerClientColor = 1;
		}
		
		playerClientFlag = (ImageView) dialog.findViewById(R.id.playerFlag);
		playerClientFlag.setImageResource(Pawn.getQueen(playerClientColor));

		playerClientColorChooser = (Gallery) dialog.findViewById(R.id.playerColorChooser);
		playerClientColorChooser.setAdapter(new ColorAdapter(main, playerClientColor, playerClientOpponentColor));
		// Same selection arithmetic as the host chooser, here starting from the client's default
		// color.
		playerClientColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + playerClientColor - 1);
		playerClientColorChooser.setOnItemClickListener(playerClientColorItemListener);

        ImageView cancelDialogButton = (ImageView)dialog.findViewById(R.id.cancelQuitGameDialogButton);
		cancelDialogButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        dialog.dismiss();
		    }
		});
		
        ImageView okDialogButton = (ImageView)dialog.findViewById(R.id.okQuitGameDialogButton);
		okDialogButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	dialog.dismiss();
		        // COLOR is sent from a background thread. showWaitingHostDialog then starts
		        // waitHost on the client port to hear the host's PREOK or PRENOK.
		        Thread p = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							InetAddress hostIp = InetAddress.getByName(host.getIp());
							// A socket of this thread's own: waitHost sets clientUdpSocket at the
							// same time, and closing that one here would end the wait.
							DatagramSocket colorUdpSocket = new DatagramSocket(null);
							colorUdpSocket.setReuseAddress(true);
							colorUdpSocket.bind(new InetSocketAddress(clientUdpPort));
							sendMessage("COLOR:" + playerClientColor, colorUdpSocket, hostIp, hostUdpPort);
							colorUdpSocket.close();
						} catch (Exception e) {
						}
					}
				});
		        p.start();
		        showWaitingHostDialog(host);
		    }
		});
	}
	
	/**
	 * Shows the client's waiting dialog. Only waitHost's answer or this dialog's cancel button
	 * closes it.
	 */
	private void showWaitingHostDialog(final Device host) {
		
		final Dialog dialog = new Dialog(main);
		LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialoglayout = inflater.inflate(R.layout.dialog_wait_host, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialoglayout);
		dialog.setCancelable(false);
		dialog.show();
		
		// Set font
		Typeface font = Typeface.createFromAsset(main.getAssets(), getResources().getString(R.string.font));
		
		TextView txt = (TextView)dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);
        
        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.waitHostProgressBar);
		pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), android.graphics.PorterDuff.Mode.MULTIPLY);
		
		ImageView cancelDialogButton = (ImageView)dialog.findViewById(R.id.cancelWaitHostDialogButton);
		cancelDialogButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Closing the socket makes the blocked receive in waitHost throw, which stops
		    	// that thread and frees the port.
		    	clientUdpSocket.close();
		        dialog.dismiss();
		    }
		});
		
		waitHost(dialog, host);
        
	}
	
	/**
	 * Listens on the client port for the host's answer. PREOK starts the client game and PRENOK
	 * only closes the dialog; in both cases the socket is closed first so the port is released.
	 */
	private void waitHost(final Dialog dial, final Device host) {
		
        Thread p = new Thread(new Runnable() {

			@Override
			public void run() {
				
				try {
					clientUdpSocket = new DatagramSocket(null);
					clientUdpSocket.setReuseAddress(true);
					clientUdpSocket.bind(new InetSocketAddress(clientUdpPort));
					while (true) {
						
						byte[] buffer = new byte[msgSize];
				        DatagramPacket packetReceived = new DatagramPacket(buffer, buffer.length);
				        clientUdpSocket.receive(packetReceived);
				        // Only PREOK, PRENOK or the cancel button end the wait; any other packet is read
				        // and dropped.
				        String receive =  new String(packetReceived.getData(), 0, packetReceived.getLength());
				        InetAddress hostIp = packetReceived.getAddress();
				        String[] msg = receive.split(":");
				        if(msg[0].equals("PREOK")) {
				        	clientUdpSocket.close();
				        	dial.dismiss();
							DatabaseDAO db = new DatabaseDAO(main);
							db.open();
							Intent intent = new Intent(main, WifiClientGameActivity.class);
							intent.putExtra("player1", playerClientColor);
							intent.putExtra("player2", playerClientOpponentColor);
							// The host's address is taken from the sender of the PREOK packet, not
							// from the Device record.
							intent.putExtra("ip", hostIp.getHostAddress());
							// The board and mapsize both take the size from the host's reply.
							intent.putExtra("map", Map.getBasicMap(host.getMapSize(), playerClientColor, playerClientOpponentColor));
							intent.putExtra("mapsize", host.getMapSize());
							// Only the client passes a map background, taken from the last field
							// of the host's TESTOK reply.
							intent.putExtra("mapbackground", host.getMapBackground());
							intent.putExtra("highlight", db.getValue("highlight"));
							db.close();
							startActivity(intent);
				        	break;
				        } else if(msg[0].equals("PRENOK")) {
				        	clientUdpSocket.close();
				        	dial.dismiss();
				        	break;
				        }
				        
					}
				} catch(Exception e) {
				}
			}
			
		});
        p.start();
        
	}

	private OnClickListener createGameListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showWaitingClientDialog();
		}
	};

	private OnClickListener searchGameListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each tap starts a new search. Discover clears the previous results before it runs.
			new Discover().execute();
		}
	};

	public OnItemClickListener playerHostColorItemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Gallery positions repeat the colors, so the remainder picks the color and +1 shifts
			// it into the 1-based range. The adapter and selection are then rebuilt around the new
			// choice.
			playerHostColor = (position % Pawn.PAWN_COLOR.length) + 1;
			playerHostFlag.setImageResource(Pawn.getQueen(playerHostColor));
			playerHostColorChooser
					.setAdapter(new ColorAdapter(main, playerHostColor, -1));
			playerHostColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50
					+ playerHostColor - 1);
		}

	};
	
	public OnItemClickListener playerClientColorItemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Same mapping as the host chooser, except the rebuilt adapter is also given the
			// host's color.
			playerClientColor = (position % Pawn.PAWN_COLOR.length) + 1;
			playerClientFlag.setImageResource(Pawn.getQueen(playerClientColor));
			playerClientColorChooser.setAdapter(new ColorAdapter(main,playerClientColor, playerClientOpponentColor));
			playerClientColorChooser.setSelection(Pawn.PAWN_COLOR.length * 50 + playerClientColor - 1);
		}

	};

	/**
	 * Accepts exactly the range the choosers produce, 1 to PAWN_COLOR.length. It checks colors
	 * received over the network before they reach the UI or the device list.
	 */
	private static boolean isValidColor(int color) {
		return color >= 1 && color <= Pawn.PAWN_COLOR.length;
	}

	/**
	 * Encodes the text as UTF-8 and sends it as one datagram. Every failure is swallowed, so
	 * callers are never told that a message was lost.
	 */
	private void sendMessage(String msg, DatagramSocket socket, InetAddress ip, int port) {
		try {
			byte[] byteMessage = msg.getBytes("UTF-8");
			DatagramPacket packetToSend = new DatagramPacket(byteMessage, byteMessage.length, ip, port);
			socket.send(packetToSend);
		} catch(Exception e) {}
	}

	/**
	 * Client discovery. onPreExecute resets the UI and the list on the main thread, doInBackground
	 * broadcasts TEST and collects replies, and onPostExecute shows the results on the main
	 * thread.
	 */
	private class Discover extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			devicesListView.setVisibility(View.GONE);
			noDevicesFoundTextView.setVisibility(View.GONE);
			searchDevicesProgressBar.setVisibility(View.VISIBLE);
			searchDevicesProgressBar.getIndeterminateDrawable().setColorFilter(
					getResources().getColor(R.color.primary),
					android.graphics.PorterDuff.Mode.MULTIPLY);
			connectedDevices.clear();

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				clientUdpSocket = new DatagramSocket(null);
				clientUdpSocket.setReuseAddress(true);
				clientUdpSocket.bind(new InetSocketAddress(clientUdpPort));
				connectedDevices.clear();
				sendDiscoveryMessage();
				// The start time is taken after the broadcast, so each ping is the delay from
				// sending TEST to reading that host's reply.
				long startTimer = System.currentTimeMillis();
				try {
					// Collect replies until the receive times out
					while (true) {
						
						byte[] buffer = new byte[msgSize];
				        DatagramPacket packetReceived = new DatagramPacket(buffer, buffer.length);
				        clientUdpSocket.setSoTimeout(timeout);
				        clientUdpSocket.receive(packetReceived);
				        String receive =  new String(packetReceived.getData(), 0, packetReceived.getLength());
				        String[] msg = receive.split(":");
				        if(msg[0].equals("TESTOK")) {
				        	long ping = System.currentTimeMillis() - startTimer;
				        	Device dev;
				        	try {
				        		// Reply fields are color, map size and map background, in that
				        		// order. A missing or non-numeric field skips the packet, and a
				        		// host whose color is out of range is dropped.
				        		dev = new Device(packetReceived.getAddress().getHostName(), packetReceived.getAddress().getHostAddress(), Integer.parseInt(msg[1]), ping, Integer.parseInt(msg[2]), Integer.parseInt(msg[3]));
				        	} catch (RuntimeException e) {
				        		continue;
				        	}
				        	if (isValidColor(dev.getColor())) {
				        		connectedDevices.add(dev);
				        	}
				        }
				    }
				} catch(IOException e) {
					clientUdpSocket.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			searchDevicesProgressBar.setVisibility(View.GONE);
			// With no hosts, the list is emptied and the message is shown. Otherwise the adapter
			// is built over connectedDevices, so list positions line up with the click handler's
			// index.
			if (connectedDevices.size() == 0) {
				devicesListView.setAdapter(null);
				noDevicesFoundTextView.setVisibility(View.VISIBLE);
			} else {
				devicesListView.setAdapter(new DeviceArrayAdapter(main,
						new String[connectedDevices.size()], connectedDevices));
				devicesListView
						.setOnItemClickListener(connectDeviceListener);
				devicesListView.setVisibility(View.VISIBLE);
			}

		}

	}
	
	private OnItemClickListener connectDeviceListener = new OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
			try {
				// An out-of-range position is caught here and the tap is ignored.
				Device clicked = connectedDevices.get(pos);
				showChooseColorDialog(clicked);
			} catch(Exception e) {}
			
		}
	}; 
	
	/**
	 * Broadcasts one TEST message to the host port across the subnet. setBroadcast is required
	 * before the OS will send to a broadcast address. Failures are swallowed, so discovery then
	 * simply times out with no hosts.
	 */
	private void sendDiscoveryMessage() {
		try {
			InetAddress broadcastAddress = getBroadcastAddress();
		    if(!broadcastAddress.equals(null)) {
		    	String msg = "TEST";
				byte[] byteMessage = msg.getBytes();
				DatagramPacket packetToSend = new DatagramPacket(byteMessage, byteMessage.length, broadcastAddress, hostUdpPort);
				clientUdpSocket.setBroadcast(true);
				clientUdpSocket.send(packetToSend);
		    }
		} catch(Exception e) {}
	}
	
	private InetAddress getBroadcastAddress() {
		
	    WifiManager wifiManager = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
	    DhcpInfo dhcp = wifiManager.getDhcpInfo();
	    
	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    byte[] quads = new byte[4];
	    
	    // The loop writes the int's lowest byte first. This matches DhcpInfo, which packs the
	    // first octet into the low byte.
	    for (int k = 0; k < 4; k++)
	    	quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
	    
	    InetAddress address = null;
		try {
			// getByAddress throws only for an array of illegal length, and this array always holds
			// four bytes.
			address = InetAddress.getByAddress(quads);
		} catch (UnknownHostException e) {}
	    return address;
	    
	}

}
