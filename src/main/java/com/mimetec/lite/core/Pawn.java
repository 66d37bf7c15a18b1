/*
 * Represents what sits on one board square as a color and a rank, where color 0 means an empty
 * square. The image to draw is picked once, in the constructor. updateToQueen changes the rank and
 * the image together. toString writes the same color#rank pair that Map uses in its board text
 * format.
 */
package com.mimetec.lite.core;

import com.mimetec.lite.R;

public class Pawn {

	public static final int RANK_NORMAL = 1;
	public static final int RANK_QUEEN = 2;
		
	/**
	 * Indexed by color minus one, so BLUE (1) gives ic_blue and CYAN (6) gives ic_cyan; the order
	 * must match the color constants below.
	 */
	public static final int[] PAWN_COLOR = {
		R.drawable.ic_blue
		,R.drawable.ic_red
		,R.drawable.ic_green
		,R.drawable.ic_yellow
		,R.drawable.ic_purple
		,R.drawable.ic_cyan
	};
	
	public final static int BLUE = 1; 
	public final static int RED = 2;
	public final static int GREEN = 3;
	public final static int YELLOW = 4;
	public final static int PURPLE = 5;
	public final static int CYAN = 6;

	private int color;
	private int rank;
	private int drawable;
	
	public Pawn(int color, int rank){
		this.color = color;
		this.rank = rank;
		// Color 0 is checked first so an empty square never indexes PAWN_COLOR; a nonzero color
		// outside 1 to 6 would throw ArrayIndexOutOfBoundsException on the normal-rank branch.
		if(this.color == 0){
			this.drawable = R.drawable.ic_empty;
		}
		else if(this.rank == RANK_QUEEN)
			this.drawable = getQueen(this.color);
		else
			this.drawable = PAWN_COLOR[this.color-1];
	}
	
	/**
	 * Retourne la couleur du pion
	 * @return
	 */
	public int getColor(){
		return color;
	}
	
	/**
	 * retourne le rang du pion
	 * @return
	 */
	public int getRank(){
		return rank;
	}
	
	/**
	 * Donne l'image de dessin
	 * @return
	 */
	public int getDrawable(){
		return drawable;
	}
	
	public String toString(){
		return color + "#" + rank;
	}

	public void updateToQueen (){
		rank = RANK_QUEEN;
		drawable = getQueen(color);
	}
	
	
	/**
	 * Returns 0 for a color with no queen image, because res keeps its initial value when no case
	 * matches.
	 */
	public static int getQueen(int color) {
		int res = 0;
		switch (color) {
		case BLUE:
			res = R.drawable.ic_blue_queen;
			break;
		case RED:
			res = R.drawable.ic_red_queen;
			break;
		case GREEN:
			res = R.drawable.ic_green_queen;
			break;
		case YELLOW:
			res = R.drawable.ic_yellow_queen;
			break;
		case PURPLE:
			res = R.drawable.ic_purple_queen;
			break;
		case CYAN:
			res = R.drawable.ic_cyan_queen;
			break;
		}
		return res;
	}
	
	public boolean isQueen (){
		return rank == RANK_QUEEN;
	}
}
