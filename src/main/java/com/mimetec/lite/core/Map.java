package com.mimetec.lite.core;

import com.mimetec.lite.R;

import java.util.ArrayList;

/**
 * Holds a square board of pawns; empty squares hold a color-0 pawn or null, and the string format
 * is "color#rank:" per cell, row by row.
 */
public class Map {

	public static final int[] MAP_SIZE = {10,8,6};
	public static final int[] MAP_ICON = {R.drawable.ic_map};
	private int mapSize;
	private Pawn grid [][];
	public Player player1, player2;
	
	/**
	 * Construit la carte
	 * @param pl1
	 * @param pl2
	 * @param mapSize
	 */
	public Map(Player pl1, Player pl2, int mapSize) {
		
		this.mapSize = mapSize;
		// Builds a mapSize by mapSize array; every cell starts null until readMap or addPawn fills
		// it.
		this.grid = new Pawn[mapSize][mapSize];
		player1 = pl1;
		player2 = pl2;
	}
	
	/**
	 * Ajoute un pion
	 * @param posX
	 * @param posY
	 * @param pawn
	 */
	public void addPawn (int posX, int posY, Pawn pawn){
		grid[posX][posY] = pawn;
	}
	
	/**
	 * Déplace le pion 
	 * @param move
	 */
	public void movePawn(ArrayList<int[]> move){	
		// The first entry of move is the start square and the last is the landing square; entries
		// between are squares passed over.
		int fromX = move.get(0)[0];
		int fromY = move.get(0)[1];
		int trgtX = move.get(move.size()-1)[0];
		int trgtY = move.get(move.size()-1)[1];
		
		Pawn pawnToMove = grid[fromX][fromY];
		// Any square on the path holding a pawn of another nonzero color is emptied, so a
		// multi-jump removes every captured pawn in one call.
		for(int[] pos: move){
			Pawn target = getPawn(pos[0],pos[1]);
			if(target.getColor() != pawnToMove.getColor() && target.getColor() != 0){
				killPawn(pos[0], pos[1]);
			}
		}	
		// The start square is cleared before the pawn is placed, so a move ending where it began
		// still leaves the pawn on the board.
		grid[fromX][fromY] = new Pawn(0,0);
		grid[trgtX][trgtY] = pawnToMove;
		
		//check if we should update the pawns.
		if(pawnToMove.getColor() == player1.getColor() && trgtX == 0)
			pawnToMove.updateToQueen();
		else if (pawnToMove.getColor() == player2.getColor() && trgtX == mapSize-1)
			pawnToMove.updateToQueen();
	}

	/**
	 * Tue le pion
	 * @param posX
	 * @param posY
	 */
	public void killPawn(int posX, int posY){
		grid[posX][posY] = new Pawn(0,0);
	}
	
	/**
	 * Ecrit la carte sur un string
	 * @return
	 */
	public String writeMap (){
		
		String s ="";
		for(int i = 0; i < mapSize ; i++ ){
			for(int j = 0; j <mapSize; j++){
				// Null cells are written as "null" so readMap can keep the cell count aligned.
				if(grid[i][j] != null)
					s = s + grid[i][j].getColor() + "#" + grid[i][j].getRank() + ":";
				else
					s = s + "null" + ":";
			}
		}
		return s;
	}
	
	/**
	 * Retourne la carte
	 * @return
	 */
	public String writeReverseMap (){
		
		String s ="";
		for(int i = 0 ; i < mapSize ; i++){
			for(int j = 0; j <mapSize; j++){
				if(grid[i][j] != null)
					s =  grid[i][j].getColor() + "#" + grid[i][j].getRank() + ":" + s;
				else
					s =  "null" + ":" +s;
			}
		}
		return s;
	}
	
	/**
	 * Lit la carte
	 * @param s
	 */
	public void readMap (String s){

		// Anything after the first "=" is ignored; the rest must hold at least mapSize*mapSize
		// cells or indexing fails.
		String[] tab = s.split("=")[0].split(":");
		for(int i = 0; i < mapSize; i++){
			for(int j = 0; j < mapSize; j++){
				// A "null" cell leaves the existing grid entry as it was rather than clearing it.
				if(tab[mapSize*i+j].equals("null"))
					;
				else{
					int color = Integer.parseInt(tab[mapSize*i+j].split("#")[0]);
					int rank = Integer.parseInt(tab[mapSize*i+j].split("#")[1]);
					Pawn p = new Pawn(color, rank);
					addPawn(i,j,p);
				}
			}
		}	
	}

	/**
	 * Retourne la grille
	 * @return
	 */
	public Pawn[][] getGrid (){
		return grid;
	}
	
	/**
	 * Retourne le pion à la position donnée
	 * @param posX
	 * @param posY
	 * @return
	 */
	public Pawn getPawn(int posX, int posY){
		return grid[posX][posY];
	}
	
	/**
	 * Retourne la size de la carte
	 * @return
	 */
	public int getSize(){
		return mapSize;
	}
	
	/**
	 * Construit une map sous format de string
	 * @param size
	 * @param player1
	 * @param player2
	 * @return
	 */
	public static String getBasicMap(int size, int player1, int player2){
		
		String s = "";
		// Player 2 fills the first size/2-1 rows on odd squares; for size 8 that is rows 0 to 2,
		// 12 pawns.
		for(int x = 0; x < size/2-1; x++){
			for(int y = 0 ; y<size; y++){
				if((x+y)%2==0)
					s = s + "0" + "#" + "0" + ":";
				else
					s = s + player2 + "#" + Pawn.RANK_NORMAL + ":";
			}
		}
		// The two middle rows are always empty; for size 8 these are rows 3 and 4.
		for(int x = size/2-1; x < size/2+1; x++){
			for(int y = 0 ; y < size; y++){
				s = s + "0" + "#" + "0" + ":";
			}
		}
		// Player 1 fills the last size/2-1 rows on odd squares, mirroring player 2.
		for(int x = size/2+1; x < size; x++){
			for(int y = 0 ; y < size; y++){
				if((x+y)%2 == 0)
					s = s + "0" + "#" + "0" + ":";
				else
					s = s + player1 + "#" + Pawn.RANK_NORMAL + ":";
			}
		}
		return s;
	}
		
	/**
	 * Retourne le nombre de pion par couleur
	 * @param color
	 * @return
	 */
	public int getAmountOfPieces(int color){
		
		int amount = 0;
		
		for(int i = 0; i < mapSize; i++){
			for(int j = 0; j<mapSize; j++){
				Pawn p = getPawn(i, j);
				// Every cell must be non-null here, since getColor is called on each one.
				if(p.getColor() == color)
					amount++;
			}
		}
		return amount;
	}
	
	/**
	 * Retourne une copie de Map
	 * @return
	 */
	@Override
	public Map clone(){
		
		// Copies by writing and reading back the string, so the clone gets new Pawn objects but
		// shares the same Player objects.
		Map clone = new Map(player1, player2, mapSize);
		clone.readMap(writeMap());
		return clone;
	}
}
