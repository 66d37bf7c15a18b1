/*
 * Plays a two-player turn-based match over Google Play Games. onCreate reads the mode extra,
 * builds the GoogleApiClient and takes a dim wake lock; onStart connects. On the first connection,
 * onConnected opens the opponent picker or the match inbox, or creates an automatch. Each match
 * result goes through a processResult overload: a match with no data is set up by startMatch, and
 * otherwise updateMatch unpacks the OnlineGameState, loads the board for this side and replays the
 * opponent's mirrored move. After a local move, nextTurn and onMoveDone store the board and move
 * in matchData and pass the turn with takeTurn. isDoingTurn records whether this device holds the
 * turn, so closeGame can leave the match.
 */
package com.mimetec.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.View;

import com.mimetec.lite.core.Map;
import com.mimetec.lite.core.Pawn;
import com.mimetec.lite.core.Player;
import com.mimetec.lite.database.DatabaseDAO;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;

public class OnlineGameActivity extends GameActivity implements GoogleApiClient.ConnectionCallbacks, 
																GoogleApiClient.OnConnectionFailedListener, 
																OnTurnBasedMatchUpdateReceivedListener {
		
	/**
	 * Mode values sent by OnlineFragment in the EXTRA_MODE extra. onConnected switches on them; a
	 * missing extra reads as 0 and takes the default branch.
	 */
	public static final int NEW_MATCH = 1;
	public static final int RESUME_MATCH = 2;
	public static final int QUICK_MATCH = 3;
	
    /**
     * Request codes that onActivityResult uses to tell the sign-in resolution, the opponent picker
     * and the match inbox apart.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_SELECT_PLAYERS = 10000;
    private static final int RC_LOOK_AT_MATCHES = 10001;
	
	public static final String EXTRA_MODE = "mode";
			
	/**
	 * True while a sign-in resolution started in onConnectionFailed is pending; onActivityResult
	 * clears it when RC_SIGN_IN returns.
	 */
	private boolean mResolvingConnectionFailure = false;
	private Activity main;
	private PowerManager pm;
	private PowerManager.WakeLock wl;
	
	// Google Play stuff
    private GoogleApiClient mGoogleApiClient;
	private int mode;
	/**
	 * Set once onConnected has started the mode's picker, inbox or quick match, so a reconnect
	 * does not start it again.
	 */
	private boolean modeStarted = false;
	/**
	 * True when the last known turn status gave this device the turn; closeGame leaves the match
	 * during turn only when it is set.
	 */
	private boolean isDoingTurn = false;
    /**
     * Null until startMatch or updateMatch stores a match. onLeaveGame, onFinishGame, onMoveDone
     * and getNextParticipantId read it without a check, so each needs a match loaded first.
     */
    private TurnBasedMatch match;
    /**
     * Shared game state sent with each turn. updateMatch and startMatch fill it, and onMoveDone
     * sets it to null after persisting, so onMoveDone needs a fresh load before it runs again.
     */
    private OnlineGameState matchData;
    /**
     * Set once the opponent's received move has been replayed, so a repeated updateMatch for the
     * same turn does not play it twice; nextTurn clears it.
     */
    private boolean ennemyMoveDone = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		main = this;

        // Get mode
		mode = getIntent().getIntExtra(EXTRA_MODE, 0);
		
		// Connect
        try {
	        // The Plus and Games APIs are added with their scopes, and this activity receives the
	        // connection callbacks. The client is connected in onStart, not here.
	        mGoogleApiClient = new GoogleApiClient.Builder(this)
	                .addConnectionCallbacks(this)
	                .addOnConnectionFailedListener(this)
	                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
	                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
	                .build();        
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		// Wake lock
	    pm = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
	    // Keeps the screen from going fully dark while waiting for the opponent; the lock is
	    // released in closeGame, or at destroy if it is still held.
	    wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "wl");
	    wl.acquire();
	    
	    // Init stuff
	    System.out.println(player2ImageView);
	    // Until a match is loaded, the opponent slot is blank and the grid uses an empty adapter.
	    player2ImageView.setImageResource(0);
	    player2TextView.setText("");
	    mapGridView.setAdapter(new MapEmptyAdapter(main, mapSize));  
	}
		
    @Override
    protected void onStart() {    	
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {    	
        super.onStop();
        // Pairs with connect in onStart. When the activity returns, onConnected runs again, but
        // the modeStarted flag keeps it from reopening the picker or inbox.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }       
    }

    @Override
    protected void onDestroy() {
        // closeGame may already have released the lock, and releasing a lock that is no longer
        // held throws, hence the isHeld check.
        if (wl.isHeld()) {
            wl.release();
        }
        super.onDestroy();
    }
    
	/**
	 * Three cases. If a resolution is already pending, the flag is cleared and nothing new starts.
	 * Otherwise BaseGameUtils tries to start one under RC_SIGN_IN: if it cannot, a sign-in failed
	 * toast is shown; if it can, the flag is set and the outcome returns through onActivityResult.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
        // Attempt to resolve the connection failure using BaseGameUtils.
		if (mResolvingConnectionFailure) {
			mResolvingConnectionFailure = false;
		} else if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, connectionResult,
				RC_SIGN_IN, getResources().getString(R.string.text_sign_in_failed))) {
			mResolvingConnectionFailure = false;
			Util.showToast(this, getResources().getString(R.string.text_sign_in_failed));
		} else {
			mResolvingConnectionFailure = true;
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
  
        // register listener so we are notified if we receive an invitation to play
        // while we are in the game
        Games.TurnBasedMultiplayer.registerMatchUpdateListener(mGoogleApiClient, this);
        
        // The update listener is registered on every connection, but the mode action below runs
        // only on the first.
        if (modeStarted) {
        	return;
        }
        modeStarted = true;
        switch (mode) {
        	
        	case NEW_MATCH:
        		Util.showToast(main, "New match !");
                // Asks for exactly one opponent (minimum and maximum both 1) with automatch
                // allowed; the choice returns to onActivityResult as RC_SELECT_PLAYERS.
                Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(mGoogleApiClient, 1, 1, true);
                startActivityForResult(intent, RC_SELECT_PLAYERS);
        		break;
        	
    		case RESUME_MATCH:
    			Util.showToast(main, "Resume match !");
    			// The chosen match returns to onActivityResult under RC_LOOK_AT_MATCHES.
    			intent = Games.TurnBasedMultiplayer.getInboxIntent(mGoogleApiClient);
                startActivityForResult(intent, RC_LOOK_AT_MATCHES);        		
    			break;
    			
    		case QUICK_MATCH:
        	Util.showToast(main, "Quick match !");
            // auto-match criteria to invite one random automatch opponent.  
            Bundle am = RoomConfig.createAutoMatchCriteria(1, 1, 0);
            
            // build the match config
            TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder()
                    .setAutoMatchCriteria(am).build();
            
            // create and start the match.
            ResultCallback<TurnBasedMultiplayer.InitiateMatchResult> cb = new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                @Override
                public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                    processResult(result);
                }
            };
            // The created match goes through processResult(InitiateMatchResult), which sets it up
            // if it has no data and loads it otherwise.
            Games.TurnBasedMultiplayer.createMatch(mGoogleApiClient, tbmc)
                    .setResultCallback(cb);
            break;
    			
			// Close
        	default:
        		// finish is overridden to show the quit dialog, so an unknown mode asks to quit
        		// rather than closing at once.
        		finish();
	        	break;	
        }
	}
	
	@Override
	public void onConnectionSuspended(int i) {
		mGoogleApiClient.connect();
	}
	
	// Interface events
    // Cancel the match if it exists.
    public void onCancelClicked(View view) {
        // match is null until a match has been created or loaded, so there is nothing to cancel
        // earlier.
        if (match == null) {
        	return;
        }
        Games.TurnBasedMultiplayer.cancelMatch(mGoogleApiClient, match.getMatchId()).setResultCallback(new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>() {
            @Override
            public void onResult(TurnBasedMultiplayer.CancelMatchResult result) {
                processResult(result);
            }
        });
        // The flag is cleared before the cancel result arrives; the success path in processResult
        // clears it again.
        isDoingTurn = false;        
    }

    // Leave the game during your turn. Note that there is no result checking.
    // ie. you *must* be during your turn, else an exception will be thrown.
    public void onLeaveGame() {     
        // The next id may be null while automatch slots are open, which hands the turn to
        // automatching. The call must be made during this device's turn.
        String nextParticipantId = getNextParticipantId();
        Games.TurnBasedMultiplayer.leaveMatchDuringTurn(mGoogleApiClient, match.getMatchId(),
                nextParticipantId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.LeaveMatchResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.LeaveMatchResult result) {
                        processResult(result);
                    }
                });
    }

    public void onFinishGame() {        
        // No new data is passed, so the match keeps what the last takeTurn stored.
        Games.TurnBasedMultiplayer.finishMatch(mGoogleApiClient, match.getMatchId()).setResultCallback(
                new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
                        processResult(result);
                    }
                });
        isDoingTurn = false;
    }

    public void onMoveDone(int fromX, int fromY, int toX, int toY) {
		
    	// If red move
    	if (matchData.turn % 2 == 0) {
    		matchData.redMap = map.writeMap();
    		
    		Util.showToast(main, "RED");
    		
    	} else {
    		matchData.blueMap = map.writeMap();
    		
    		Util.showToast(main, "BLUE");
    	}
    	
    	// The move is in this device's coordinates; the receiving updateMatch mirrors each value
    	// as mapSize - 1 - value.
    	matchData.move = fromX + ":" + fromY + ":" + toX + ":" + toY;
    	matchData.turn++;
    	
    	// Next player
    	currentPlayer = player2;
    	// This is the same call used wherever it is the opponent's turn: player2 is current, and
    	// the map is drawn for a new Player(0, mapSize).
    	drawMap(new Player(0, mapSize));
    	
        String nextParticipantId = getNextParticipantId();
        
        // Create the next turn
        Games.TurnBasedMultiplayer.takeTurn(mGoogleApiClient, match.getMatchId(),
                matchData.persist(), nextParticipantId).setResultCallback(
                        new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                            @Override
                            public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
                                processResult(result);
                            }
                        });
        // persist has already produced the data sent above, so the state is dropped here; the next
        // updateMatch reloads it from the match.
        matchData = null;
    }

    // Returns the participant id of the next player.
    public String getNextParticipantId() {
        // get participants and my ID:
        String playerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
        String myParticipantId = match.getParticipantId(playerId);

        ArrayList<String> participantIds = match.getParticipantIds();

        // Compute the index of the next participant.
        int desiredIndex = -1;

        for (int i = 0; i < participantIds.size(); i++) {
            if (participantIds.get(i).equals(myParticipantId)) {
                desiredIndex = i + 1;
            }
        }

        if (desiredIndex < participantIds.size()) {
            return participantIds.get(desiredIndex);
        }

        if (match.getAvailableAutoMatchSlots() <= 0) {
            // You've run out of automatch slots, so we start over.
            return participantIds.get(0);
        } else {
            // You have not yet fully automatched, so null will find a new person.
            return null;
        }
    }
	
	// Filter GoogleApiClient connect
	@Override
	public void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);		
		// RC_SIGN_IN ends the pending resolution: success reconnects, and any other response shows
		// an error dialog.
		if (request == RC_SIGN_IN) {
            mResolvingConnectionFailure = false;
            if (response == Activity.RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                // Bring up an error dialog to alert the user that sign-in failed.
                BaseGameUtils.showActivityResultError(this,
                    request, response, "zut");
            }
        } else if (request == RC_LOOK_AT_MATCHES) {        	
        	Util.showToast(main, "RESUME");
            // Backing out of the inbox closes the activity through closeGame, which releases the
            // wake lock.
            if (response != Activity.RESULT_OK) { // Canceled
                closeGame();
                return;
            }
            TurnBasedMatch match = (TurnBasedMatch)data.getParcelableExtra("turn_based_match");
            // updateMatch decides from the match's status and turn status what to show.
            if (match != null) {
                updateMatch(match);
            }
        } else if (request == RC_SELECT_PLAYERS) {
            // we got the result from the "select players" UI -- ready to create the match
            if (response != Activity.RESULT_OK) { // Canceled
                closeGame();
                return;
            }

            // get the invitee list
            ArrayList<String> invitees = data.getStringArrayListExtra("players");
            // get automatch criteria
            Bundle autoMatchCriteria;
            int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
            int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);

            // Automatch criteria are built only when the picker asked for automatch players; null
            // keeps the match to the invited players.
            if (minAutoMatchPlayers > 0) {
                autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                        minAutoMatchPlayers, maxAutoMatchPlayers, 0);
            } else {
                autoMatchCriteria = null;
            }

            TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder()
                    .addInvitedPlayers(invitees)
                    .setAutoMatchCriteria(autoMatchCriteria).build();

            // Start the match
            Games.TurnBasedMultiplayer.createMatch(mGoogleApiClient, tbmc).setResultCallback(
                    new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                        @Override
                        public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                            processResult(result);
                        }
                    });
        }
	}
		
    // startMatch() happens in response to the createTurnBasedMatch()
    // above. This is only called on success, so we should have a valid match.
    public void startMatch(TurnBasedMatch match) {
    	        
        this.match = match;
        matchData = new OnlineGameState();        
        Util.showToast(main, "Starting new match !");

        // The board starts from the same basic map OnlineFragment sends. player1 is current, but
        // the map stays unclickable until the turn comes back.
        map.readMap(Map.getBasicMap(8, 1, 2));
        currentPlayer = player1;
        makeMapUnclickable();
        
        // Blue starts
        matchData.turn = 1;
		// Blue's view is the board as written and red's is the reversed board, so each side later
		// reads a board oriented toward itself.
		matchData.blueMap = map.writeMap();
    	matchData.redMap = map.writeReverseMap();      
        
        String playerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
        String myParticipantId = match.getParticipantId(playerId);
        
        Util.showToast(main, "Match starts !");
        
        // The first turn is passed to this device's own participant id, which saves the initial
        // data. The returned result gives this device the turn, so processResult calls
        // updateMatch, which shows turn 1 for blue.
        Games.TurnBasedMultiplayer.takeTurn(mGoogleApiClient, match.getMatchId(), matchData.persist(), myParticipantId).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
            @Override
            public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
              processResult(result);
            }
        });
    }

    public void updateMatch(TurnBasedMatch match) {
    	        
        this.match = match;
        int status = match.getStatus();
        int turnStatus = match.getTurnStatus();

        // Canceled and expired matches stop here. An auto-matching match loads its board and
        // returns without reaching the turn switch. A complete match only shows a toast and falls
        // through, and any other status goes straight to the turn switch.
        switch (status) {
            case TurnBasedMatch.MATCH_STATUS_CANCELED:
            	Util.showToast(main, "This game was canceled!");
                return;
            case TurnBasedMatch.MATCH_STATUS_EXPIRED:
            	Util.showToast(main, "This game is expired.  So sad!");
                return;
            case TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING:
            	matchData = OnlineGameState.unpersist(match.getData());
            	Util.showToast(main, "Turn : " + matchData.turn);
            	// While an automatch opponent is still missing, turn 1 still lets this device make
            	// the first, blue move; later turns show the opponent as playing.
            	if (matchData.turn == 1) {
            		map.readMap(matchData.blueMap);
            		player2ImageView.setImageResource(Pawn.getQueen(player1.getColor()));
            		player2TextView.setText(getResources().getString(R.string.text_player_turn));
            		currentPlayer = player1;
            		drawMap(player1);
            	} else {
            		map.readMap(matchData.blueMap);
            		player2ImageView.setImageResource(Pawn.getQueen(player2.getColor()));
            		player2TextView.setText(getResources().getString(R.string.text_playing));
            		currentPlayer = player2;
            		drawMap(new Player(0, mapSize));
            	}
            	Util.showToast(main, "We're still waiting for an automatch partner.");
                return;
            case TurnBasedMatch.MATCH_STATUS_COMPLETE:
                if (turnStatus != TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE) {
                	Util.showToast(main, "This game is over; someone finished it!  You can only finish it now.");
                    break;
                } else {
            		Util.showToast(main, "This game is over; someone finished it, and so did you!  There is " +
            				"nothing to be done.");
                    break;
                }
        }

        // Check on turn status.
        switch (turnStatus) {
	        // Turn
            case TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN:	
	    	 	// Set first, so that closeGame would leave the match during this turn if the
	    	 	// player quits.
	    	 	isDoingTurn = true;
	    	 	matchData = OnlineGameState.unpersist(match.getData());
			 	Util.showToast(main, "Turn : " + matchData.turn);	               
	                            
	            // First move
	    	 	if (matchData.turn == 1) {	 		
	    	 		map.readMap(matchData.blueMap);
	                player2ImageView.setImageResource(Pawn.getQueen(player1.getColor()));
	                player2TextView.setText(getResources().getString(R.string.text_player_turn));
	                currentPlayer = player1;
                    drawMap(player1);
                    if (highlightMoves) {
                    	highlightMovablePieces();
                    }
	    	 	} else {
	    	 		// From turn 2 on, parity picks this side: even means this device is red
	    	 		// (colour 2) and loads redMap; odd means blue (colour 1) and loads blueMap.
	    	 		// The opponent's last move is then replayed onto that board.
	    	 		if (matchData.turn % 2 == 0) {
			 			player1 = new Player(2, mapSize);
			 			player2 = new Player(1, mapSize);
			 			map.readMap(matchData.redMap);
	    	 		} else {
			 			player1 = new Player(1, mapSize);
			 			player2 = new Player(2, mapSize);
			 			map.readMap(matchData.blueMap);
	    	 		}
		 			// The board crowns each colour on its own far row, as this side sees it.
		 			map.player1 = player1;
		 			map.player2 = player2;
		 			
		 			currentPlayer = player2;
		            drawMap(new Player(0, mapSize));
		            player2ImageView.setImageResource(Pawn.getQueen(player2.getColor()));
	                player2TextView.setText(getResources().getString(R.string.text_playing));
		 			
	                // Make opponent move, mirrored to this side of the board
		 			int[] tab = parseMove(matchData.move);
		 			// break leaves the turn switch, so a bad move string leaves the board
		 			// unclickable and nothing is replayed.
		 			if (tab == null) {
		 				makeMapUnclickable();
		 				Util.showToast(main, "Invalid move received");
		 				break;
		 			}
			        // Mirrors the sender's coordinates; with mapSize 8, the move 1:2:3:4 becomes
			        // 6:5:4:3. parseMove's range check keeps each result inside 0 to mapSize - 1.
			        final int fromX = mapSize -1 - tab[0];
			        final int fromY = mapSize -1 - tab[1];
			        final int toX = mapSize -1 - tab[2];
			        final int toY = mapSize -1 - tab[3];
			        
			        makeMapUnclickable();	

			        if (!ennemyMoveDone) {
			        	try {
				        	// Fires onFinish after one second, which gives a short pause before
				        	// the opponent's move is shown; ticks are ignored.
				        	CountDownTimer makeMoveTimer = new CountDownTimer(1000,500) {
				        		@Override
				        		public void onTick(long millisUntilFinished) {
				        		}
				        		
				        		@Override
				        		public void onFinish() {
				        			// The received coordinates are matched against player2's legal
				        			// moves on this board to recover the full move trace that
				        			// makeMove plays.
				        			ArrayList<ArrayList<int[]>> opponentValidMoves = getAllValidMoves(map, player2);
				        			ArrayList<int[]> opponentMove = getMoveTrace(opponentValidMoves, 
																			fromX, 
																			 fromY, 
																			 toX, 
																			 toY);
				        			makeMove(opponentMove);
				        			ennemyMoveDone = true;
				        		}
				        	};
				        	makeMoveTimer.start();
			        	} catch (Exception e) {
			        		Util.showToast(main, "Make move problem : " + e.toString());
			        	}
			        }

	    	 	}	 
	            break;
			// Free turn
	        case TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN:    
			 	// Parity here is the reverse of the MY_TURN case because the stored turn is the
			 	// one the opponent is about to play. After this device plays blue on turn 1, the
			 	// turn is 2, and the else branch reloads the blue board.
			 	matchData = OnlineGameState.unpersist(match.getData());
			 	
			 	Util.showToast(main, "Turn : " + matchData.turn);
			 	
			 	if (matchData.turn % 2 != 0) {
		 			player1 = new Player(2, mapSize);
		 			player2 = new Player(1, mapSize);
		 			map.readMap(matchData.redMap);
			 	} else {
		 			player1 = new Player(1, mapSize);
		 			player2 = new Player(2, mapSize);
		 			map.readMap(matchData.blueMap);
			 	}	
			 	
	 			currentPlayer = player2;
	            drawMap(new Player(0, mapSize));
	            player2ImageView.setImageResource(Pawn.getQueen(player2.getColor()));
                player2TextView.setText(getResources().getString(R.string.text_playing));
	            break;
	    
	        case TurnBasedMatch.MATCH_TURN_STATUS_INVITED:
	            Util.showToast(main, "Still waiting for invitations.\n\nBe patient!");
	            break;
        }

    }
	
    // Parses a "fromX:fromY:toX:toY" move; returns null if it is not a move on this board.
    private int[] parseMove(String move) {
        if (move == null) {
            return null;
        }
        String[] tab = move.split(":");
        if (tab.length != 4) {
            return null;
        }
        int[] coords = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                coords[i] = Integer.parseInt(tab[i]);
                // Each value must lie in 0 to mapSize - 1 so its mirror stays on the board. For
                // example, 1:2:3 has three parts and a1:2:3:4 fails to parse, and both return
                // null.
                if (coords[i] < 0 || coords[i] >= mapSize) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return coords;
    }

    private void processResult(TurnBasedMultiplayer.CancelMatchResult result) {
        // A cancel carries no match; checkStatusCode decides from the status code alone.
        if (!checkStatusCode(null, result.getStatus().getStatusCode())) {
            return;
        }

        isDoingTurn = false;

        Util.showToast(main, "This match is canceled.  All other players will have their game ended.");
    }

    private void processResult(TurnBasedMultiplayer.InitiateMatchResult result) {
        TurnBasedMatch match = result.getMatch();
        if (!checkStatusCode(match, result.getStatus().getStatusCode())) {
            return;
        }
        // Existing data means a turn has already been stored on this match, so it is loaded as it
        // stands; without data, this device sets up the first turn.
        if (match.getData() != null) {
            updateMatch(match);
            return;
        }
        else 
        startMatch(match);
    }

    private void processResult(TurnBasedMultiplayer.LeaveMatchResult result) {
        TurnBasedMatch match = result.getMatch();
        if (!checkStatusCode(match, result.getStatus().getStatusCode())) {
            return;
        }
        // Even after leaving, the flag follows the returned turn status.
        isDoingTurn = (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);
        Util.showToast(main, "You've left this match.");
    }
    
    public void processResult(TurnBasedMultiplayer.UpdateMatchResult result) {
        TurnBasedMatch match = result.getMatch();
        if (!checkStatusCode(match, result.getStatus().getStatusCode())) {
            return;
        }
        // The board is redrawn only when the turn comes back to this device, as after startMatch's
        // takeTurn to itself. After onMoveDone the turn goes to the opponent, and nothing more
        // happens here.
        isDoingTurn = (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);
        if (isDoingTurn) {
            updateMatch(match);
            return;
        }
    }

    private boolean checkStatusCode(TurnBasedMatch match, int statusCode) {
        switch (statusCode) {
            case GamesStatusCodes.STATUS_OK:
            case GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED:
                // Deferred is OK; the action is stored by Google Play Services and will
                // be dealt with later.
                return true;
            // Any other code shows a generic error toast and makes the caller drop the result.
            default:
            	Util.showToast(main, "Error !");
        }

        return false;
    }

        

	@Override
	protected void nextTurn(Player player, int fromX, int fromY, int toX, int toY) {
		
		Util.showToast(main, "Next turn!");
		// Cleared so that the next received turn's move will be replayed.
		ennemyMoveDone = false;
		// player is the one to move next. player2 means this device has just moved, so the move is
		// sent; player1 means the opponent's replayed move has been applied here.
		if (player.equals(player2)) {
								
			makeMapUnclickable();
			
			// End game ?
    		if (getAllValidMoves(map, player).size() == 0) {		
    			// If the opponent has no legal move left, player1 is the winner. The winning move
    			// is still sent, so the opponent replays it and reaches its own end.
    			onMoveDone(fromX, fromY, toX, toY);
    			endGame(player1, fromX, fromY, toX, toY);
    		} else {
				player2ImageView.setImageResource(Pawn.getQueen(player2.getColor()));
		        player2TextView.setText(getResources().getString(R.string.text_playing));
    			onMoveDone(fromX, fromY, toX, toY);
    		}
		} else {

    		// End game ?
    		if (getAllValidMoves(map, player).size() == 0) {		
    			endGame(player2, fromX, fromY, toX, toY);
    		} else {	
				player2ImageView.setImageResource(Pawn.getQueen(player1.getColor()));
	            player2TextView.setText(getResources().getString(R.string.text_player_turn));
	            // Only now is the board drawn for player1, which lets the local player move.
	            drawMap(player1);
                if (highlightMoves) {
                	highlightMovablePieces();
                }
    		}
		}	
	}

	@Override
	protected void endGame(Player player, int fromX, int fromY, int toX, int toY) {		
		Util.showToast(main, "End game dialog !");
		
		// Update xp
		DatabaseDAO db = new DatabaseDAO(this);
		db.open();
		Profile p = db.getProfile(playerName);		
		// A win for player1, this device's side, earns 3 online points, and a loss earns 1; the
		// profile is looked up by playerName.
		if (player1.equals(player)) {
			p.increaseOnlineScore(3);
		} else {		
			p.increaseOnlineScore(1);
		}
		db.updateProfile(p);
		db.close();
		
		makeMapUnclickable();
		player2ImageView.setImageResource(Pawn.getQueen(player.getColor()));
	    player2TextView.setText(getResources().getString(R.string.text_player_wins));

		// finishMatch is sent before closeGame, which releases the wake lock and, if the turn is
		// still held, leaves the match.
		onFinishGame();
		closeGame();
	}

	@Override
	protected void saveGame() {	
		// Nothing to do
	}

	@Override
	protected void closeGame() {
			
		// Released without an isHeld check; onDestroy checks before its own release, so the lock
		// is released once.
		wl.release();
		
		if (isDoingTurn) {
			onLeaveGame();
		}
		
		// super.finish is needed because this class's finish only shows the quit dialog.
		super.finish();
	}
	
	@Override
	public void finish() {
		showQuitGameDialog();
	}

	// Callback updates
    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch match) {
        Util.showToast(main, "match updated ! ");
        // Updates for other matches are ignored; only the loaded match is redrawn.
        if (this.match != null && this.match.getMatchId().equals(match.getMatchId())) {
            updateMatch(match);
        }
    }

    @Override
    public void onTurnBasedMatchRemoved(String matchId) {
    }
}
