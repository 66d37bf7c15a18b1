/*
 * Computer player for a draughts-style board: play picks a search depth from the level, runs an
 * alpha-beta minimax that scores boards by piece ranks, and turns the chosen start and end squares
 * back into a full path. Each search node and the final path come from getAllValidMoves, which
 * gathers every piece's paths through getAllValidMovesFromPoint, getValidMoves, move and capture,
 * then filters them by the mandatory-capture rule. A move is a list of {x, y} squares: the origin
 * first, then each stepped square, or for a capture the jumped square followed by the landing
 * square. The rule flags set in the constructor and the opponent reference decide which directions
 * each piece may use during generation.
 */
package com.mimetec.lite.core;

import com.mimetec.lite.ChoiceGameActivity;
import com.mimetec.lite.R;
import com.mimetec.lite.SoloGameActivity;

import java.util.ArrayList;

public class IA extends Player {

	public static final int [] IA_LEVEL = {R.string.text_easy,R.string.text_moderate,R.string.text_hard};
	/**
	 * Bounds every square produced by getAllValidMoves, move and capture; the constructor
	 * overwrites the default, while evaluateState scans map.getSize() instead.
	 */
	public int mapSize = 10;
	public static final int EASY = 1, MODERATE = 2, HARD = 3;
	/**
	 * EASY, MODERATE and HARD select depth 1, 2 or 4 in play; any other value reaches the default
	 * case and play returns an empty move.
	 */
	private int level = 1;
	private long startTimer = 0;
	/**
	 * Loops run dir from NORTH_WEST to SOUTH_WEST, so these values must stay consecutive. North
	 * lowers x and south raises it; west lowers y and east raises it.
	 */
	public final static int NORTH_WEST = 1, NORTH_EAST = 2, SOUTH_EAST = 3, SOUTH_WEST = 4;
	/**
	 * Serves as the other side in minimax and as the side test in move and capture: a player equal
	 * to opponent moves its men north, any other player moves them south.
	 */
	private Player opponent;
	
	// Rules
	protected boolean captureBack = true;
	/**
	 * getAllValidMoves tests captureMandatoryMax first; when both are false, no filter is applied
	 * and captures are optional.
	 */
	protected boolean captureMandatoryMax = true, captureMandatoryAny = true;
	protected boolean kingFlying = true, kingFlyingStop = true;
	
	/**
	 * backwardCapture must be exactly 1 to allow backward captures; each capture and king flag is
	 * true only when its argument equals the matching ChoiceGameActivity constant.
	 */
	public IA(int color, int mapSize, int level, Player opponent, int backwardCapture, int captureRule, int kingRule) {
		super(color,mapSize);
		this.mapSize = mapSize;
		this.level = level;
		this.opponent = opponent;
		
		// Set rules
		captureBack = (backwardCapture == 1);
		captureMandatoryMax = (captureRule == ChoiceGameActivity.PARAM_CAPTURE_MANDATORY_MAX);
		captureMandatoryAny = (captureRule == ChoiceGameActivity.PARAM_CAPTURE_MANDATORY_ANY);
		kingFlying = (kingRule == ChoiceGameActivity.PARAM_KING_LONG_MOVE);
		kingFlyingStop = (kingRule == ChoiceGameActivity.PARAM_KING_LONG_MOVE_STOP);
	}
	
	@Override
	public boolean isIA() {
		return true;
	}

	// Min-Max algorithm with alpha-beta pruning
	@Override
	public ArrayList<int[]> play(Map map,SoloGameActivity main) {
		System.out.println("IA plays...");
		
		ArrayList<int[]> move = new ArrayList<int[]>();
		
		switch(level) {
			case EASY:
				move = playEasy(main, map);
				break;
			case MODERATE:
				move = playModerate(main, map);
				break;
			case HARD:
				move = playHard(main, map);
				break;
			default: break;
		}
		
		return move;
	}
	
	// Search Min-Max with depth = 1
	private ArrayList<int[]> playEasy(SoloGameActivity main, Map map) {
		// A single ply: each IA move is scored by evaluateState right after it is played.
		int max_depth = 1;
		startTimer = System.currentTimeMillis();
		
		int [] bestMove;
		
		// The root call makes this the maximizing side with the widest window; slot 0 of the
		// result holds the score and slots 1 to 4 hold the endpoints used below.
		try {bestMove = minimax(map, max_depth, this, Integer.MIN_VALUE, Integer.MAX_VALUE);}
		
		// Not enough memory, take first move
		catch(OutOfMemoryError e) {ArrayList<int[]> move = getAllValidMoves(map, this).get(0);
								   // Fallback with score 0 and the first and last squares of the
								   // first valid path, so getMoveTrace can find that path again.
								   bestMove = new int[]{0,move.get(0)[0],move.get(0)[1],move.get(move.size()-1)[0],move.get(move.size()-1)[1]};}
		
		System.out.println("EASY : " + (System.currentTimeMillis()-startTimer));
		int fromX, fromY, toX, toY;
		fromX = bestMove[1];fromY = bestMove[2]; toX = bestMove[3]; toY = bestMove[4];
		// minimax keeps only endpoints, so the full square list is rebuilt from the valid moves
		// that share them.
		return getMoveTrace(map, fromX, fromY, toX, toY);
	}
	
	// Search Min-Max with depth = 2
	private ArrayList<int[]> playModerate(SoloGameActivity main, Map map) {
		int max_depth = 2;
		startTimer = System.currentTimeMillis();
		
		int [] bestMove;
		
		try {bestMove = minimax(map, max_depth, this, Integer.MIN_VALUE, Integer.MAX_VALUE);}
		
		// Not enough memory, take first move
		catch(OutOfMemoryError e) {ArrayList<int[]> move = getAllValidMoves(map, this).get(0);
								   bestMove = new int[]{0,move.get(0)[0],move.get(0)[1],move.get(move.size()-1)[0],move.get(move.size()-1)[1]};}
		
		System.out.println("MODERATE : " + (System.currentTimeMillis()-startTimer));
		int fromX, fromY, toX, toY;
		fromX = bestMove[1]; fromY = bestMove[2]; toX = bestMove[3]; toY = bestMove[4];
		return getMoveTrace(map, fromX, fromY, toX, toY);
	}
	
	// Search Min-Max with depth = 4
	private ArrayList<int[]> playHard(SoloGameActivity main, Map map) {
		// The IA's move, the reply, its next move and the second reply, with each leaf scored by
		// evaluateState.
		int max_depth = 4;
		startTimer = System.currentTimeMillis();
		
		int [] bestMove;
		
		try {bestMove = minimax(map, max_depth, this, Integer.MIN_VALUE, Integer.MAX_VALUE);}
		
		// Not enough memory, take first move
		catch(OutOfMemoryError e) {ArrayList<int[]> move = getAllValidMoves(map, this).get(0);
					   			   bestMove = new int[]{0,move.get(0)[0],move.get(0)[1],move.get(move.size()-1)[0],move.get(move.size()-1)[1]};}
		
		System.out.println("HARD : " + (System.currentTimeMillis()-startTimer));
		int fromX, fromY, toX, toY;
		fromX = bestMove[1]; fromY = bestMove[2]; toX = bestMove[3]; toY = bestMove[4];
		return getMoveTrace(map, fromX, fromY, toX, toY);
	}
	
	// Move trace that goes from fromX,fromY to toX,toY
	private ArrayList<int[]> getMoveTrace(Map map, int fromX, int fromY, int toX, int toY) {
		ArrayList<int[]> res = new ArrayList<int[]>();
		for(ArrayList<int[]> move : getAllValidMoves(map, this)) {
			if(move.get(0)[0] == fromX && move.get(0)[1] == fromY && move.get(move.size()-1)[0] == toX && move.get(move.size()-1)[1] == toY) {
				// Several paths can share the same ends, so the longest list wins, and the strict
				// test keeps the first one found among ties. If nothing matches, for example with
				// -1 endpoints, the empty list is returned.
				if(move.size() > res.size()) res = move;
			}
		}
		return res;
	}

	// Return moveFromX, moveFromY, moveToX, moveToY, and score in first
	private int[] minimax(Map map, int depth, Player player, int alpha, int beta) {
		// These stay -1 when no child improves the bound. Callers below the root read only slot 0,
		// and at the root alpha starts at Integer.MIN_VALUE, so any move scoring above it sets
		// them.
		int moveFromX = -1, moveFromY = -1, moveToX = -1, moveToY = -1;	
		
		ArrayList<ArrayList<int[]>> validMoves = getAllValidMoves(map, player);
		
		// If no pieces or reach the end (depth = 0) => evaluate piece number
		if(validMoves.isEmpty() || depth == 0) {
			int score = evaluateState(map);
			return new int[]{score, moveFromX, moveFromY,moveToX,moveToY};
		} else {
			for(ArrayList<int[]> move : validMoves) {
				// Each move is played on map.clone() rather than on map, which the loop reuses for
				// the next sibling.
				Map mcopy = map.clone();
				mcopy.movePawn(move);
				
				// Max step
				if(player.equals(this)) {
					// Example at the root: moves scoring 3 and then 5 raise alpha to 3 and then to
					// 5, and the endpoints of the second move are returned.
					int score = minimax(mcopy, depth-1, opponent, alpha, beta)[0]; 
					if(score > alpha) {
						alpha = score;
						moveFromX = move.get(0)[0]; moveFromY = move.get(0)[1];
						moveToX = move.get(move.size()-1)[0]; moveToY = move.get(move.size()-1)[1];
					}
				}
				// Min step
				else {
					// Example of a cut: called with alpha 5, a first reply scoring 4 lowers beta
					// to 4 and the check below breaks. The node returns 4, which the parent
					// ignores because 4 is not above 5.
					int score = minimax(mcopy, depth-1, this, alpha, beta)[0];
					if(score < beta) {
						beta = score;
						moveFromX = move.get(0)[0]; moveFromY = move.get(0)[1];
						moveToX = move.get(move.size()-1)[0]; moveToY = move.get(move.size()-1)[1];
					}
				}
				// Alpha-Beta pruning
				if(alpha >= beta) break;
			}
			return new int[]{player == this ? alpha : beta, moveFromX, moveFromY, moveToX, moveToY};
		}
	}


	// Evaluate game state (positive value => better for player, negative value => better for opponent)
	public int evaluateState(Map map) {
		// Color 0 marks an empty square. Every other color than this player's counts as opposing
		// and subtracts its rank.
		int score = 0, playerPawnNumber = 0, opponentPawnNumber = 0;
		for(int x = 0; x < map.getSize(); x++) {
			for(int y = 0; y < map.getSize(); y++) {
				Pawn p = map.getPawn(x, y);
				if(p.getColor() == getColor()) {score += p.getRank(); playerPawnNumber++;}
				else if(p.getColor() != 0) {score -= p.getRank(); opponentPawnNumber++;}
			}
		}
		// Terminating state
		if(opponentPawnNumber == 0) score += 100;
		// The 100 bonus lets a side left with no pieces outweigh material: own ranks summing to 4
		// with no opposing piece score 104.
		if(playerPawnNumber == 0) score -= 100;
		return score;
	}
	
	@Override
	public int getLevel() {
		return level;
	}
	
	// Level : EASY, MODERATE, HARD
	public void setLevel(int level) {
		this.level = level;
	}

	// Get all valid moves for the player
	protected ArrayList<ArrayList<int[]>> getAllValidMoves(Map map, Player player) {
		ArrayList<ArrayList<int[]>> validMoves = new ArrayList<ArrayList<int[]>>();
		
		// Capture group => (x,y)
		// Capture sequence => (x1,y1) then (x2,y2) then ...
		
		// For every piece of player
		for(int fromX = 0; fromX < mapSize; fromX++) {
			for(int fromY = 0; fromY < mapSize; fromY++) {
				Pawn att = map.getPawn(fromX,fromY);
				
				// Only squares of player's color start a move, and the paths of all pieces are
				// gathered before the capture rule filters them.
				if(att.getColor() == player.getColor()) {
					ArrayList<ArrayList<int[]>> subValidMoves = getAllValidMovesFromPoint(map, player, fromX, fromY);
					for(ArrayList<int[]> move : subValidMoves) {
						validMoves.add(move);
					}
				}
			}
		}
		
		// Force capture (mandatory capture)
		if(captureMandatoryMax) validMoves = forceCaptureMax(validMoves, map, player);
		else if(captureMandatoryAny) validMoves = forceCaptureAny(validMoves, map, player);
		
		return validMoves;
	}
	
	// Force only the capture with the max number of capture
	protected ArrayList<ArrayList<int[]>> forceCaptureMax(ArrayList<ArrayList<int[]>> validMoves, Map map, Player player) {
		ArrayList<ArrayList<int[]>> res = new ArrayList<ArrayList<int[]>>();
		// Starting at -1 lets the first move start the result even without a capture, so when
		// nothing captures every move counts 0 and all are kept.
		int maxCapture = -1;
		
		for(ArrayList<int[]> move : validMoves) {
			int currentCapture = 0;
			for(int [] pos : move) {
				Pawn piece = map.getPawn(pos[0],pos[1]);
				// Steps and landings must be empty and the origin holds player's color, so only
				// jumped squares match; this counts the captures in the path.
				if(piece.getColor() != 0 && piece.getColor() != player.getColor()) currentCapture++;
			}
			
			// Example: counts 0, 1, 2, 2 give [m0], then [m1], then [m2], then [m2, m3].
			if(currentCapture == maxCapture) res.add(move);
			else if(currentCapture > maxCapture) {
				maxCapture = currentCapture;
				res.clear();
				res.add(move);
			}
		}
		
		return res;
	}
	
	// Force only capture (if any)
	protected ArrayList<ArrayList<int[]>> forceCaptureAny(ArrayList<ArrayList<int[]>> validMoves, Map map, Player player) {
		ArrayList<ArrayList<int[]>> res = new ArrayList<ArrayList<int[]>>();
		int maxCapture = -1;
		
		for(ArrayList<int[]> move : validMoves) {
			int currentCapture = 0;
			for(int [] pos : move) {
				Pawn piece = map.getPawn(pos[0],pos[1]);
				if(piece.getColor() != 0 && piece.getColor() != player.getColor()) currentCapture++;
			}
			
			// The first capturing move discards the non-capturing moves gathered so far and raises
			// the bar to 0, so only moves with a capture get in after it.
			if(maxCapture == -1 && currentCapture > 0) {res.clear(); maxCapture = 0;}
			
			// Example: counts 0, 0, 1, 0, 2 give [m0, m1], then [m2], m3 is skipped, then [m2,
			// m4].
			if(currentCapture > maxCapture) res.add(move);
		}
		
		return res;
	}
	
	// Get all valid moves from a specific position
	protected ArrayList<ArrayList<int[]>> getAllValidMovesFromPoint(Map map, Player player, int posX, int posY) {
		ArrayList<ArrayList<int[]>> validMoves = new ArrayList<ArrayList<int[]>>();
		
		// For the four orientation
		for(int dir = NORTH_WEST; dir <= SOUTH_WEST; dir++) {
			// Each direction gets its own list holding only the origin, because getValidMoves
			// extends the list it is given.
			ArrayList<int[]> move = new ArrayList<int[]>();
			move.add(new int[]{posX,posY});
			ArrayList<ArrayList<int[]>> subValidMoves = getValidMoves(map, player, move, posX, posY, dir);
			for(ArrayList<int[]> subMove : subValidMoves) {
				validMoves.add(subMove);
			}
		}
		
		return validMoves;
	}
	
	// Check if the move is valid
	protected ArrayList<ArrayList<int[]>> getValidMoves(Map map, Player player, ArrayList<int[]> move, int posX, int posY, int orientation) {
		
		ArrayList<ArrayList<int[]>> validMoves = new ArrayList<ArrayList<int[]>>();
		// This is the origin on the first call, and the landing square of the latest capture in
		// recursive calls.
		int oriX = move.get(move.size()-1)[0];
		int oriY = move.get(move.size()-1)[1];
						
		// Empty displacement
		boolean res = false;
		do {
			// Each success appends one step, so a flying king records every stretch of empty
			// squares as its own move and ends at the furthest square reached. Other pieces step
			// at most once.
			res = move(map, player, move, oriX, oriY, orientation);
			if(res) validMoves.add((ArrayList<int[]>) move.clone());
		} while(res);			

		// Normal capture
		Pawn ori = map.getPawn(oriX, oriY);
		
		// This is the first capture and King Flying Capture is disable => skip capture
		if(ori.isQueen() && (kingFlying || kingFlyingStop) || move.size() != 2) {
			// A man whose single step succeeded (size 2) may not also capture in that direction; a
			// blocked step (size 1) or a continuation (size 3 or more) may. Example: a man at
			// (3,3) going SOUTH_EAST with (4,4) occupied keeps [(3,3)] and tries landing on (5,5).
			if(capture(map, player, move, orientation)) {
				validMoves.add((ArrayList<int[]>) move.clone());

				// Capture sequence (recursive call)
				for(int dir = NORTH_WEST; dir <= SOUTH_WEST; dir++) {
					// The recursion stops when no direction allows a further jump; capture rejects
					// squares already on the path, so no piece is taken twice.
					ArrayList<ArrayList<int[]>> subValidMoves = getValidMoves(map, player, (ArrayList<int[]>) move.clone(), move.get(move.size()-1)[0], move.get(move.size()-1)[1], dir);
					for(ArrayList<int[]> subMove : subValidMoves) {
						validMoves.add((ArrayList<int[]>) subMove.clone());
					}
				}
			}
		}
		
		
		return validMoves;
	}
	
	// Avance normal
	private boolean move(Map map, Player player, ArrayList<int[]> move, int oriX, int oriY, int orientation) {
		
		boolean valid = true;
		
		int posX = move.get(move.size()-1)[0];
		int posY = move.get(move.size()-1)[1];
		int tgtX = -1, tgtY = -1;
		Pawn pos = map.getPawn(posX, posY);
		Pawn ori = map.getPawn(oriX, oriY);
		
		// King flying capture is disable => skip empty displacement
		if(move.size() != 1 && (!ori.isQueen() || (!kingFlying && !kingFlyingStop))) return false;
		
		// Flying king with stop rule can't move on from an opponent piece
		if(ori.isQueen() && kingFlyingStop) {
			// Under the stop rule, no further step is made from a square holding a piece of
			// another color than the one at oriX, oriY.
			if(pos.getColor() != 0 && pos.getColor() != ori.getColor()) return false;
		}
		
		// Found target position (the opponent's men go north, the IA's men south)
		if((ori.isQueen() || player.equals(opponent)) && orientation == NORTH_WEST) {
			tgtX = posX - 1; tgtY = posY - 1;
		} else if((ori.isQueen() || player.equals(opponent)) && orientation == NORTH_EAST) {
			tgtX = posX - 1; tgtY = posY + 1;
		} else if((ori.isQueen() || !player.equals(opponent)) && orientation == SOUTH_EAST) {
			tgtX = posX + 1; tgtY = posY + 1;
		} else if((ori.isQueen() || !player.equals(opponent)) && orientation == SOUTH_WEST) {
			tgtX = posX + 1; tgtY = posY - 1;
		} else return false;
		
		// Verify out of map
		valid = valid && tgtX <= mapSize - 1 && tgtX >= 0 && tgtY <= mapSize - 1 && tgtY >= 0;
		if(!valid) return false;
		
		// Verify target case is empty
		Pawn tgt = map.getPawn(tgtX, tgtY);
		
		valid = valid && (tgt.getColor() == 0);
		// An occupied target ends the stepping loop, and the capture attempt then starts from the
		// last square reached.
		if(valid) move.add(new int[]{tgtX,tgtY});

		return valid;
	}
	
	// Capture
	private boolean capture(Map map, Player player, ArrayList<int[]> move, int orientation) {
		
		boolean valid = true;
		
		// Color and king status come from the first square. The map is not changed during
		// generation, so the moving piece is still there.
		int oriX = move.get(0)[0];
		int oriY = move.get(0)[1];
		int posX = move.get(move.size()-1)[0];
		int posY = move.get(move.size()-1)[1];
		int prevX = -1;
		int prevY = -1;
		// Each capture appends the jumped square and then the landing square, so this is the
		// square jumped just before; it stays -1 on a first capture.
		if(move.size() > 2) {
			prevX = move.get(move.size()-2)[0];
			prevY = move.get(move.size()-2)[1];
		}
		int tgtX = -1, tgtY = -1, tgt2X = -1, tgt2Y = -1;
		Pawn ori = map.getPawn(oriX, oriY);
		Pawn pos = map.getPawn(posX, posY);
		
		// Found target position
		if((!captureBack && !ori.isQueen() && !player.equals(opponent)) || orientation != NORTH_WEST) {
			// Backward captures, north for the IA's men and south for the opponent's men, are
			// refused unless captureBack is set or the piece is a king.
			if((!captureBack && !ori.isQueen() && !player.equals(opponent)) || orientation != NORTH_EAST) {
				if((captureBack || ori.isQueen() || !player.equals(opponent)) && orientation == SOUTH_EAST) {
					tgtX = posX + 1; tgtY = posY + 1; tgt2X = posX + 2; tgt2Y = posY + 2;
				} else if((captureBack || ori.isQueen() || !player.equals(opponent)) && orientation == SOUTH_WEST) {
					tgtX = posX + 1; tgtY = posY - 1; tgt2X = posX + 2; tgt2Y = posY - 2;
				} else return false;
			} else {tgtX = posX - 1; tgtY = posY + 1; tgt2X = posX - 2; tgt2Y = posY + 2;}
		} else {tgtX = posX - 1; tgtY = posY - 1; tgt2X = posX - 2; tgt2Y = posY - 2;}
		
		// Verify out of map
		valid = valid && tgt2X <= mapSize - 1 && tgt2X >= 0 && tgt2Y <= mapSize - 1 && tgt2Y >= 0;
		// Testing the landing square is enough, because the jumped square lies between it and an
		// on-board square.
		if(!valid) return false;
		
		// Prevent from repassing in the previous position
		valid = valid && !(tgtX == prevX && tgtY == prevY);
		if(!valid) return false;
		// Nor over any piece already jumped on this path
		for(int [] square : move) if(square[0] == tgtX && square[1] == tgtY) return false;
		
		// Target possible pion exist and color is different AND target case is empty
		Pawn tgt = map.getPawn(tgtX, tgtY);
		Pawn tgt2 = map.getPawn(tgt2X, tgt2Y);
		
		valid = valid && ori.getColor() != tgt.getColor() && tgt.getColor() != 0 && tgt2.getColor() == 0;
		// Example: a mover at (3,3) capturing SOUTH_EAST, with an opposing piece on (4,4) and
		// (5,5) empty, appends (4,4) and then (5,5).
		if(valid) {move.add(new int[]{tgtX,tgtY});move.add(new int[]{tgt2X,tgt2Y});}
		
		return valid;
	}
	
}
