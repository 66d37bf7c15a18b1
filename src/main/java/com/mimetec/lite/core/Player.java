/*
 * Base player holding only a color: it reports no IA, level 0 and a null move from play, and the
 * map size argument is not stored.
 */
package com.mimetec.lite.core;

import com.mimetec.lite.SoloGameActivity;

import java.util.ArrayList;

public class Player {
	protected int color;
	
	public Player(int playerColor, int MapSize){
		this.color = playerColor;
	}
	
	public int getColor(){
		return color;
	}
	
	public String toString(){
		return "" + color;
	}
	
	public boolean isIA(){
		return false;
	}
	
	public int getLevel (){
		return 0;
	}

	public ArrayList<int[]> play (Map map, SoloGameActivity activity){
		return null;
	}
}
