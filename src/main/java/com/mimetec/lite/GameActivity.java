/*
 * Runs a draughts-style game screen: it reads rule options and the starting board from the
 * launching intent and shows two grids that share one index per square, board colours in one and
 * pieces in the other. A tap on one of the current player's pieces selects it, and
 * getAllValidMoves lists its legal paths. A tap on a highlighted empty square then picks the
 * longest matching path, which makeMove animates before the Map is updated and switchPlayer hands
 * the turn to the subclass through nextTurn. A path is a list of {row, column} pairs running from
 * the origin to the landing square, with jumped squares in between. Selection fields and
 * movePossibilities are shared by the touch listener, the timers and the move search, so a
 * selection must come before a destination tap.
 */
package com.mimetec.lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimetec.lite.core.Map;
import com.mimetec.lite.core.Pawn;
import com.mimetec.lite.core.Player;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public abstract class GameActivity extends Activity {
	protected GridView boardGridView;
	protected GridView mapGridView;
	
	private ImageView player1ScoreImageView;
	private TextView player1ScoreTextView;
	
	private ImageView player2ScoreImageView;
	private TextView player2ScoreTextView;
	
	/**
	 * Alpha given to captured pieces while they fade. Each tick subtracts 127.5 and the compound
	 * assignment truncates to int, so 255 becomes 127 and then 0 (127 - 127.5 = -0.5, truncated to
	 * 0). onFinish puts it back to 255 for the next capture.
	 */
	private int deadAlpha = 255;
	
	protected LinearLayout player2Action;
	protected TextView player2TextView;
	protected ImageView player2ImageView;
	private ImageView backImageView;
	/**
	 * Set by a tap on an own piece and cleared when a destination is tapped; null means nothing is
	 * selected.
	 */
	protected Pawn selectedPawn;
	/**
	 * Row and column of the selection. They outlive the clearing of selectedPawn because the
	 * delayed getMoveTrace and switchPlayer calls still read them.
	 */
	protected int selectedPawnGridPosX;
	protected int selectedPawnGridPosY;
	
	/**
	 * The four directions are looped over as the range NORTH_WEST..SOUTH_WEST, so they must stay
	 * contiguous. NORTH lowers the row, SOUTH raises it, WEST lowers the column and EAST raises
	 * it.
	 */
	public static final int NORTH_WEST = 1;
	public static final int NORTH_EAST = 2;
	public static final int SOUTH_EAST = 3;
	public static final int SOUTH_WEST = 4;
	
	/**
	 * Rule flags. These defaults are replaced in onCreate by values taken from the intent extras.
	 */
	protected boolean captureBack = true;
	protected boolean captureMandatoryMax = true;
	protected boolean captureMandatoryAny = true;
	protected boolean kingFlying = true;
	protected boolean kingFlyingStop = true;
	protected boolean highlightMoves = true;
	
	/**
	 * Side length of the square board. Grid position p is row p / mapSize and column p % mapSize,
	 * so on an 8 board position 19 is row 2, column 3.
	 */
	protected int mapSize;

	protected Map map;
	protected Player player1;
	protected Player player2;
	
	protected Player currentPlayer;
	/** the name of profile */
	protected String playerName;
	
	public ArrayList<int[]> move;
	/**
	 * Legal paths of the currently selected piece. showingMovingPossibilities fills it, and a
	 * destination tap searches it through getMoveTrace.
	 */
	public ArrayList<ArrayList<int[]>> movePossibilities;
	
	/**
	 * Only taps that reach the grid arrive here. Cells marked clickable consume their touches, so
	 * cleaningMovingPossibilities and showingMovingPossibilities decide which squares can be
	 * tapped. Taps on opposing pieces fall through both branches, and any exception is reported
	 * through Util.showError.
	 */
	protected AdapterView.OnItemClickListener mapTouchListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			final int X = position / mapSize;
			final int Y = position % mapSize;
			
			try {
				Pawn touchedPawn = map.getPawn(X, Y);
				
				// Colour 0 marks an empty square. A destination tap only does something while a
				// piece is selected.
				if(touchedPawn.getColor() == 0) {
					//click event here
					if(selectedPawn != null) {
						cleaningMovingPossibilities();		
						ImageView fromIv = (ImageView) mapGridView.getChildAt(selectedPawnGridPosX * mapSize + selectedPawnGridPosY);
						ImageView toIv = (ImageView) mapGridView.getChildAt(mapSize * X + Y);
						
						// Shows the piece on its landing square at once. makeMove redraws the same
						// two cells when the timer fires.
						fromIv.setAlpha(50);
						toIv.setAlpha(255);
						
						fromIv.setImageResource(R.drawable.ic_empty);
						toIv.setImageResource(selectedPawn.getDrawable());
						
						selectedPawn = null;
						// Waits 500 ms and then runs the longest stored path between the selected
						// square and the tapped one.
						CountDownTimer waitingTimer = new CountDownTimer(500, 500) {
							@Override public void onTick(long millisUntilFinished) {}
							
							@Override public void onFinish() {
								makeMove(getMoveTrace(movePossibilities, selectedPawnGridPosX, selectedPawnGridPosY, X, Y));
							}
						};
						
						// Every cell now consumes touches, so no second tap can start while the
						// move is pending.
						makeMapUnclickable();
						waitingTimer.start();
						
					}

				}else if(touchedPawn.getColor() == currentPlayer.getColor()){
					//click event here
					if(selectedPawn != null) {
						// Switching to another own piece first clears the old highlights and
						// restores the previous piece's alpha. The new selection is then drawn
						// after them.
						cleaningMovingPossibilities();
						if(highlightMoves) {
							highlightMovablePieces();
						}
						((ImageView) mapGridView.getChildAt(selectedPawnGridPosX * map.getSize() + selectedPawnGridPosY)).setAlpha(255);
					}
						selectedPawn = touchedPawn;
						selectedPawnGridPosX = X;
						selectedPawnGridPosY = Y;
						((ImageView) view).setAlpha(200);
						showingMovingPossibilities();
				}
				
				
			}catch(Exception e) {
				Util.showError(GameActivity.this, e.toString());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_game);
		
		// Banner ad
		AdView mAdView = (AdView) findViewById(R.id.googleAdView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);		
		
		Intent intent = getIntent();
		
		// Each rule flag is decided by comparing one int extra with a constant. With the "capture"
		// default (not mandatory), both capture flags end up false.
		captureBack = intent.getIntExtra("backwards", 1)==1;
		captureMandatoryMax = intent.getIntExtra("capture", ChoiceGameActivity.PARAM_CAPTURE_NOT_MANDATORY)==ChoiceGameActivity.PARAM_CAPTURE_MANDATORY_MAX;
		captureMandatoryAny = intent.getIntExtra("capture", ChoiceGameActivity.PARAM_CAPTURE_NOT_MANDATORY)==ChoiceGameActivity.PARAM_CAPTURE_MANDATORY_ANY;
		// kingFlying and kingFlyingStop come from the same "king" extra; its default selects plain
		// long moves.
		kingFlying = intent.getIntExtra("king", ChoiceGameActivity.PARAM_KING_LONG_MOVE)==ChoiceGameActivity.PARAM_KING_LONG_MOVE;
		kingFlyingStop = intent.getIntExtra("king", ChoiceGameActivity.PARAM_KING_LONG_MOVE)==ChoiceGameActivity.PARAM_KING_LONG_MOVE_STOP;
		highlightMoves = intent.getIntExtra("highlight", 1)==1;
		playerName = intent.getStringExtra("profile");
		mapSize = intent.getIntExtra("mapsize", 8);
		// Colours default to 1 and 2. They index PAWN_COLOR as colour - 1, so they are 1-based.
		player1 = new Player(intent.getIntExtra("player1", 1), mapSize);
		player2 = new Player(intent.getIntExtra("player2", 2), mapSize);
		map = new Map(player1, player2, mapSize);
		// The board layout is read from the "map" extra before the score views count the pieces.
		map.readMap(intent.getStringExtra("map"));
		
		boardGridView = (GridView) findViewById(R.id.boardGridView);
		// Both grids get mapSize columns, so the same child index refers to the same square in the
		// board grid and in the piece grid.
		boardGridView.setNumColumns(mapSize);
		boardGridView.setAdapter(new BoardAdapter(GameActivity.this, mapSize));
		
		mapGridView = (GridView) findViewById(R.id.mapGridView);
		mapGridView.setNumColumns(mapSize);
		
		player2Action = (LinearLayout) findViewById(R.id.player2Action);
		player2ImageView = (ImageView) findViewById(R.id.player2ActionImageView);
		player2ImageView.setImageResource(Pawn.getQueen(player2.getColor()));
		player2TextView = (TextView) findViewById(R.id.player2ActionTextView);
		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		player2TextView.setTypeface(font);

		player1ScoreImageView = (ImageView) findViewById(R.id.player1ScoreImageView);
		player1ScoreImageView.setImageResource(Pawn.PAWN_COLOR[player1.getColor()-1]);
		player1ScoreTextView = (TextView) findViewById(R.id.player1ScoreTextView);
		player1ScoreTextView.setTypeface(font);
		player1ScoreTextView.setText(""+map.getAmountOfPieces(player1.getColor()));
		
		player2ScoreImageView = (ImageView) findViewById(R.id.player2ScoreImageView);
		player2ScoreImageView.setImageResource(Pawn.PAWN_COLOR[player2.getColor()-1]);
		player2ScoreTextView = (TextView) findViewById(R.id.player2ScoreTextView);
		player2ScoreTextView.setTypeface(font);
		player2ScoreTextView.setText(""+map.getAmountOfPieces(player2.getColor()));
		
		backImageView = (ImageView) findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showQuitGameDialog();
			}
		});
	}

	/**
	 * Rebuilds the piece grid from the Map, seen as the given player, then reattaches the touch
	 * listener and refreshes both piece counts.
	 */
	protected void drawMap(Player player) {
		mapGridView.setAdapter(new MapAdapter(GameActivity.this, map, player.getColor()));
		mapGridView.setOnItemClickListener(mapTouchListener);
		
		player1ScoreTextView.setText(""+map.getAmountOfPieces(player1.getColor()));
		player2ScoreTextView.setText(""+map.getAmountOfPieces(player2.getColor()));
	}
	
/**
 * Marks every map cell clickable so the cells consume touches and the grid's item clicks stop
 */
	protected void makeMapUnclickable() {
		for(int i = 0; i < mapGridView.getChildCount(); i++) {
			mapGridView.getChildAt(i).setClickable(true);
		}
	}

	/**
	 * Toggles the turn. nextTurn then receives the player now to move, along with the origin and
	 * landing square of the move just made.
	 */
	protected void switchPlayer(int fromX, int fromY, int toX, int toY) {
		if(currentPlayer.equals(player1)) {
			currentPlayer = player2;
		}else {
			currentPlayer = player1;
		}
		
		nextTurn(currentPlayer, fromX, fromY, toX, toY);
	}
	
	/**
	 * Of all paths that start at the origin and end at the destination, keeps the longest. For
	 * example, a single jump (3 squares) and a double jump to the same square (5 squares) yield
	 * the double jump. Ties keep the first found, and no match yields an empty list.
	 */
	protected ArrayList<int[]> getMoveTrace(ArrayList<ArrayList<int[]>> validMoves, int fromX, int fromY, int toX, int toY){
		ArrayList<int[]> res = new ArrayList<int[]>();
		for(ArrayList<int[]> move : validMoves) {
			if(move.get(0)[0] == fromX && move.get(0)[1] == fromY && move.get(move.size() - 1)[0] == toX && move.get(move.size() - 1)[1] == toY) {
				if(move.size() > res.size()) {
					res = move;
				}
			}
		}
		
		
		return res;
	}
	
	/**
	 * The logic of raging and eliminating defending pieces is here
	 * @param move
	 */
	public void makeMove(final ArrayList<int[]> move) {
		// The views change first; the Map is only updated once the fade has finished.
		makeMapUnclickable();
		int fromX = move.get(0)[0];
		int fromY = move.get(0)[1];
		final int trgtX = move.get(move.size() - 1)[0];
		final int trgtY = move.get(move.size() - 1)[1];
		Pawn pawnAtt = map.getPawn(fromX, fromY);
		
		ImageView att = (ImageView) mapGridView.getChildAt(map.getSize() * fromX + fromY);
		ImageView trgt = (ImageView) mapGridView.getChildAt(map.getSize() * trgtX + trgtY);

		//SWAPPING PLACES
		att.setImageResource(R.drawable.ic_empty);
		att.setAlpha(50);
		trgt.setImageResource(pawnAtt.getDrawable());
		trgt.setAlpha(255);

		//RAGING AND ELIMINATION
		final ArrayList<ImageView> defPawnIvList = new ArrayList<ImageView>();
		// Any square on the path whose piece is neither empty nor the attacker's colour is a
		// captured piece. This skips the origin and the empty squares landed on.
		for(int[] pawn : move) {
			Pawn def = map.getPawn(pawn[0], pawn[1]);
			if(def.getColor() != pawnAtt.getColor() && def.getColor() != 0) {
				ImageView iv = (ImageView) mapGridView.getChildAt(pawn[0]*map.getSize() + pawn[1]);
					defPawnIvList.add(iv);
			}

		}
		
		// Runs a one-second timer ticking every 500 ms: ticks fade the captured pieces, and the
		// finish applies the move and passes the turn.
		CountDownTimer moveTimer = new CountDownTimer(1000, 500) {
			/**Fades out the captured pieces*/
			@Override
			public void onTick(long millisUntilFinished) {
				System.out.println("TICK");
				deadAlpha -= 127.5f;
				for(ImageView iv : defPawnIvList) {
					iv.setAlpha(deadAlpha);
				}
				
			}
			
			@Override
			public void onFinish() {
				deadAlpha = 255;
				// During the fade the Map still holds the old position, which capture colour
				// checks elsewhere rely on.
				map.movePawn(move);
				switchPlayer(selectedPawnGridPosX, selectedPawnGridPosY, trgtX, trgtY);
			}
		};
		moveTimer.start();
	}
	

	/**
	 * Paints the board square under the origin of every legal path blue. An origin with several
	 * paths is simply painted again.
	 */
	protected void highlightMovablePieces() {
		ArrayList<ArrayList<int[]>> allValidMoves = getAllValidMoves(map, currentPlayer);
		for(ArrayList<int[]> move : allValidMoves) {
			((ImageView) boardGridView.getChildAt(mapSize * move.get(0)[0] + move.get(0)[1])).setImageResource(R.drawable.black_highligh_blue);
		}
	}
	
	protected void showingMovingPossibilities() {
		// Keeps only the legal paths that start at the selected square, and caches them for the
		// destination tap.
		ArrayList<ArrayList<int[]>> allValidMoves = getAllValidMoves(map, currentPlayer);
		ArrayList<ArrayList<int[]>> moveList = new ArrayList<ArrayList<int[]>>();
		
		for(ArrayList<int[]> move : allValidMoves) {
			if(move.get(0)[0] == selectedPawnGridPosX && move.get(0)[1] == selectedPawnGridPosY) {
				moveList.add(move);
			}
		}
		movePossibilities = moveList;
		
		int i = 0;
		for(ArrayList<int[]> move : moveList) {
			i++;
			System.out.println("MOVE " + i + " : ");
			String s = "";
			for(int[] square : move) {
				s += (square[0] + "," + square[1] + " => ");
			}
			System.out.println(s);
		}
	
		//showing moveing possibilities on map and board game
		if(moveList.size() != 0) {
			for(ArrayList<int[]> move : moveList) {
				int counter = 0;
				for(int[] pawn : move) {
					Pawn p = map.getPawn(pawn[0], pawn[1]);
					if(p.getColor() == 0) {
						ImageView iv = (ImageView) mapGridView.getChildAt(pawn[0]*mapSize + pawn[1]);
						iv.setAlpha(200);
						// The last square of a path is its landing square. It is made
						// non-clickable so that a tap on it reaches the grid listener, and it gets
						// a green board highlight.
						if(((counter == move.size() - 1))) {
							iv.setClickable(false);
							((ImageView) boardGridView.getChildAt(pawn[0]*mapSize + pawn[1])).setImageResource(R.drawable.black_highligh_green);
						}
					}
					counter++;
				}
			}
		}
	}

	/**
	 * Own pieces are left non-clickable so they stay selectable. Every other cell swallows taps,
	 * so afterwards only landing squares marked by showingMovingPossibilities can act as
	 * destinations.
	 */
	protected void cleaningMovingPossibilities() {
		//removing highlight 
		for(int i = 0; i < mapGridView.getChildCount(); i++) {
			ImageView iv = (ImageView) mapGridView.getChildAt(i);
			Pawn testedPawn = map.getPawn(i/mapSize, i%mapSize);
			if(testedPawn.getColor() == currentPlayer.getColor()) {
				iv.setClickable(false);
			}else {
				iv.setClickable(true);
			}
			
			//hide empty boxes
			if(testedPawn.getRank() == 0) {
				iv.setAlpha(0);
			}else {
				iv.setAlpha(255);
			}
		}
		
		for(int pos = 0; pos < boardGridView.getChildCount(); pos++) {
			ImageView bg = (ImageView) boardGridView.getChildAt(pos);
			// Repaints the checkerboard. A square is white when row + column is even; for example,
			// position 9 on an 8 board is row 1, column 1, sum 2, so white.
			if(((pos / mapSize) + (pos % mapSize)) % 2 == 0) {
				bg.setImageResource(R.drawable.white);
			}else {
				bg.setImageResource(R.drawable.black);
			}
		}
	}
	
	
	protected abstract void saveGame();
	
	protected abstract void closeGame();
	
	/**
	 * Called after every move with the player now to move and the squares the last move went from
	 * and to.
	 */
	protected abstract void nextTurn(Player player, int prevX, int prevY, int currX, int currY);
	
	protected abstract void endGame(Player player, int prevX, int prevY, int currX, int currY);
	
	/**
	 * The dialog cannot be cancelled, so only its two buttons close it. OK dismisses it and calls
	 * closeGame; cancel only dismisses it.
	 */
	protected void showQuitGameDialog() {
		final Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.dialog_quit_game, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		
		dialog.setCancelable(false);
		dialog.show();
		
		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
		TextView txt = (TextView) dialog.findViewById(R.id.quitGameDialogTextView);
		txt.setTypeface(font);
		
		ImageView quitGameDialogButton = (ImageView) dialog.findViewById(R.id.okQuitGameDialogButton);
		quitGameDialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				closeGame();
			}
		});
		
		ImageView cancelGameDialogButton= (ImageView) dialog.findViewById(R.id.cancelQuitGameDialogButton);
		cancelGameDialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}
	


	
public void finish() {
		
		super.finish();
	}

	//MOVE LOGIC
	
	protected ArrayList<ArrayList<int[]>> getAllValidMoves(Map map, Player player) {
		// Gathers every path for each square holding the player's colour, then filters them by the
		// capture rule. The maximum-capture rule is checked first, so it wins over the any-capture
		// rule.
		ArrayList<ArrayList<int[]>> validMoves = new ArrayList<ArrayList<int[]>>();

		for(int fromX = 0; fromX < mapSize; fromX++) {
			for(int fromY = 0; fromY < mapSize; fromY++) {
				Pawn att = map.getPawn(fromX, fromY);
				if(att.getColor() == player.getColor()) {
					ArrayList<ArrayList<int[]>> subValidMoves = getAllValidMovesFromPoint(map, player, fromX, fromY);
					for(ArrayList<int[]> move : subValidMoves) {
						
						validMoves.add(move);
					}
				}
			}
		}
			if(this.captureMandatoryMax) {
				validMoves = forceCaptureMax(validMoves, map, player);
			}else if(this.captureMandatoryAny){
				validMoves = forceCaptureAny(validMoves, map, player);
			}

		return validMoves;
	}
	
	/**
	 * Counts the opposing pieces on each path and keeps only the paths with the highest count; for
	 * example, counts 0,1,2,2 keep the two 2s. Because maxCapture starts at -1, the first path
	 * always sets the level. When nothing captures, every path is kept at count 0.
	 */
	protected ArrayList<ArrayList<int[]>> forceCaptureMax(ArrayList<ArrayList<int[]>> validMoves, Map map, Player player){
		ArrayList<ArrayList<int[]>> res = new ArrayList<ArrayList<int[]>>();
		int maxCapture = -1;
		for(ArrayList<int[]> move : validMoves) {
			int currentCapture = 0;
			for(int[] pos : move) {
				Pawn piece = map.getPawn(pos[0], pos[1]);
				if(piece.getColor() != 0 && piece.getColor() != player.getColor()) {
					currentCapture++;
				}
			}
			
			if(currentCapture == maxCapture) {
				res.add(move);
			}else if(currentCapture > maxCapture){
				maxCapture = currentCapture;
				res.clear();
				res.add(move);
			}
		}

		return res;
	}
	
	/**
	 * The first capturing path clears the list and raises the threshold to 0, so after it only
	 * capturing paths are added. For counts 0,0,1,0,2, the two early 0s are added and then
	 * cleared, leaving the paths with 1 and 2. When nothing captures, every path is kept.
	 */
	protected ArrayList<ArrayList<int[]>> forceCaptureAny(ArrayList<ArrayList<int[]>> validMoves, Map map, Player player){
		ArrayList<ArrayList<int[]>> res = new ArrayList<ArrayList<int[]>>();
		int maxCapture = -1;
		for(ArrayList<int[]> move : validMoves) {
			int currentCapture = 0;
			for(int[] pos : move) {
				Pawn piece = map.getPawn(pos[0], pos[1]);
				if(piece.getColor() != 0 && piece.getColor() != player.getColor()) {
					currentCapture++;
				}
			}
			if(maxCapture == -1 && currentCapture > 0) {
				res.clear();
				maxCapture = 0;
			}
			if(currentCapture > maxCapture) {
				res.add(move);
			}
		}

		return res;
	}	
	
	/**
	 * Gathers the paths of the piece at posX,posY in all four directions.
	 */
	protected ArrayList<ArrayList<int[]>> getAllValidMovesFromPoint(final Map map, final Player player, final int posX, final int posY) {
		ArrayList<ArrayList<int[]>> validMoves = new ArrayList<ArrayList<int[]>>();
		// Each direction starts from a fresh path holding only the origin.
		for(int dir = NORTH_WEST; dir <= SOUTH_WEST; dir++) {
			ArrayList<int[]> move = new ArrayList<int[]>();
			move.add(new int[]{posX, posY});
			ArrayList<ArrayList<int[]>> subValidMoves = getValidMoves(map, player, move, posX, posY, dir);
			for(ArrayList<int[]> subMove : subValidMoves) {
				validMoves.add(subMove);
			}
		}

		return validMoves;
	}
	
	/**
	 * Works from the end of the given path. It first slides one step at a time while move allows,
	 * recording each step as a separate path, and then tries one jump in the same direction. A
	 * jump is only tried by a queen under a flying rule, or when the path is not a single plain
	 * step (size 2).
	 */
	protected ArrayList<ArrayList<int[]>> getValidMoves(final Map map, final Player player, ArrayList<int[]> move, final int posX, final int posY, final int orientation){
		ArrayList<ArrayList<int[]>> validMoves = new ArrayList<ArrayList<int[]>>();
		
		int oriX = move.get(move.size() - 1)[0];
		int oriY = move.get(move.size() - 1)[1];
		
		while(true) {
			boolean res = move(map, player, move, oriX, oriY, orientation);
			if(!res) {
				break;
			}
			// The path keeps growing, so a clone freezes each step as a move of its own.
			validMoves.add((ArrayList<int[]>) move.clone());
		}

		final Pawn ori = map.getPawn(oriX, oriY);
		
		if((ori.isQueen() && (this.kingFlying || this.kingFlyingStop) || move.size() != 2) && capture(map, player, move, orientation)) {
			validMoves.add((ArrayList<int[]>) move.clone());
			// After a jump, the search continues from the landing square in all four directions,
			// each on its own copy of the path, into multi-jump chains. Every intermediate chain is
			// also kept as a move of its own.
			for(int dir = NORTH_WEST; dir <= SOUTH_WEST; dir++) {
				ArrayList<ArrayList<int[]>> subValidMoves = getValidMoves(map, player, (ArrayList<int[]>) move.clone(), move.get(move.size() - 1)[0], move.get(move.size() - 1)[1], dir);
				for(ArrayList<int[]> subMove : subValidMoves) {
					validMoves.add((ArrayList<int[]>) subMove.clone());
				}
			}
		}
		
		return validMoves;
	}
	
	/**
	 * Extends the path by one diagonal step into an empty, on-board square. Without a flying queen
	 * this only happens while the path holds just its origin. Non-queens of player1 step north and
	 * those of player2 step south, while queens may step either way. Returns false when no step is
	 * made.
	 */
	private boolean move(Map map, Player player, ArrayList<int[]> move, int oriX, int oriY, int orientation) {
		int posX = move.get(move.size() - 1)[0];
		int posY = move.get(move.size() - 1)[1];
		int tgtX;
		int tgtY;
		Pawn pos = map.getPawn(posX, posY);
		Pawn ori = map.getPawn(oriX, oriY);
		
		boolean res;
		if(move.size() != 1 && !(ori.isQueen() && (this.kingFlying || this.kingFlyingStop))) {
			res = false;
		}else{
			// Under the stop rule, a queen path whose current end holds an opposing piece goes no
			// further.
			if(ori.isQueen() && this.kingFlyingStop && pos.getColor() != 0 && pos.getColor() != ori.getColor()) {
				res = false;
			}else {

				if((player.equals(player1) || ori.isQueen()) && orientation == NORTH_WEST) {
					tgtX = posX - 1;
					tgtY = posY - 1;
					
				}else if((player.equals(player1) || ori.isQueen()) && orientation == NORTH_EAST) {
					tgtX = posX - 1;
					tgtY = posY + 1;
					
				}else if((player.equals(player2) || ori.isQueen()) && orientation == SOUTH_EAST) {
					tgtX = posX + 1;
					tgtY = posY + 1;
					
				}else if((player.equals(player2) || ori.isQueen()) && orientation == SOUTH_WEST) {
					tgtX = posX + 1;
					tgtY = posY - 1;
				}else {
					return false;
				}
				
				// Bounds check on the step's target square.
				if(tgtX > mapSize-1 || tgtX < 0 || tgtY > mapSize-1 || tgtY < 0) {
					res = false;
				}else {
					Pawn tgt = map.getPawn(tgtX, tgtY);
					if(tgt.getColor() == 0) {
						move.add(new int[]{tgtX, tgtY});
						res = true;
					}else {
						res = false;
					}						
				}
			}
		}

		return res;
	}
	
	/**
	 * Tries one jump from the path's end: the adjacent diagonal square must hold a piece whose
	 * colour differs from the origin's and is not empty, and the square beyond must be empty. On
	 * success both are appended, the captured square and then the landing square. For example, an
	 * end at (5,2) going NORTH_EAST jumps (4,3) and lands on (3,4).
	 */
	private boolean capture(Map map, Player player, ArrayList<int[]> move, int orientation) {
		int oriX = move.get(0)[0];
		int oriY = move.get(0)[1];
		int posX = move.get(move.size() - 1)[0];
		int posY = move.get(move.size() - 1)[1];
		int tgtX;
		int tgtY;
		int tgt2X;
		int tgt2Y;
		
		int prevX = -1;
		int prevY = -1;
		// When the path already holds more than its origin, prevX and prevY are the square just
		// before its end, which after a jump is the piece that was captured.
		if(move.size() > 2) {
			prevX = move.get(move.size() - 2)[0];
			prevY = move.get(move.size() - 2)[1];
		}
		
		boolean res;
		Pawn ori = map.getPawn(oriX, oriY);
		Pawn pos = map.getPawn(posX, posY);
		
		
		// Backward jumps are allowed for every piece when captureBack is set. Otherwise only
		// queens may jump against their side's forward direction.
		if((player.equals(player1) || captureBack || ori.isQueen()) && orientation == NORTH_WEST) {
			tgtX = posX - 1;
			tgtY = posY - 1;
			tgt2X = posX - 2;
			tgt2Y = posY - 2;
			
		}else if((player.equals(player1) || captureBack || ori.isQueen()) && orientation == NORTH_EAST) {
			tgtX = posX - 1;
			tgtY = posY + 1;
			tgt2X = posX - 2;
			tgt2Y = posY + 2;
			
		}else if((player.equals(player2) || captureBack || ori.isQueen()) && orientation == SOUTH_EAST) {
			tgtX = posX + 1;
			tgtY = posY + 1;
			tgt2X = posX + 2;
			tgt2Y = posY + 2;
			
		}else if((player.equals(player2) || captureBack || ori.isQueen()) && orientation == SOUTH_WEST) {
			tgtX = posX + 1;
			tgtY = posY - 1;
			tgt2X = posX + 2;
			tgt2Y = posY - 2;
		}else {
			return false;
		}
		
		// A piece already jumped on this path is not jumped again, else a ring of four opposing
		// pieces sends the chain round forever.
		for(int[] square : move) {
			if(square[0] == tgtX && square[1] == tgtY) {
				return false;
			}
		}
		
		// Only the landing square needs a bounds check, because the square jumped over lies
		// between it and the current square.
		if(tgt2X > mapSize-1 || tgt2X < 0 || tgt2Y > mapSize-1 || tgt2Y < 0) {
			res = false;
		}else if(tgtX == prevX && tgtY == prevY){
			res = false;
		}else{
			Pawn tgt = map.getPawn(tgtX, tgtY);
			Pawn tgt2 = map.getPawn(tgt2X, tgt2Y);
			// Colours are compared with the origin square, which the Map still holds, since it is
			// only updated after the move's animation.
			if(ori.getColor() != tgt.getColor() && tgt.getColor() != 0 && tgt2.getColor() == 0) {
				move.add(new int[]{tgtX, tgtY});
				move.add(new int[]{tgt2X, tgt2Y});
				res = true;
			}else {
				res = false;
			}						
		}

		return res;
	}
	

}
