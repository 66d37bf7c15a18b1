/*
 * Plain holder for one saved game row: game type, profile name, map size, player color, IA color
 * and level, and the board as text. DatabaseDAO.getSave builds it from the Save table columns in
 * that same order.
 */
package com.mimetec.lite.core;

public class Save {

	/**
	 * Values for type; together with profile they form the Save table's primary key, so each
	 * profile keeps at most one save per type.
	 */
	public final static String SOLO = "solo";
	public final static String MULTI = "multi";
	public final static String WIFI = "wifi";
	public final static String BT = "bt";

	private String type;
	private String profile;
	private int mapSize;
	private int color;
	private int iaColor;
	private int iaLevel;
	private String map;
	
	public Save (String type, String profile, int mapSize, int color, int iaColor, int iaLevel, String map){
		this.type = type;
		this.profile = profile;
		this.mapSize = mapSize;
		this.color = color;
		this.iaColor = iaColor;
		this.iaLevel = iaLevel;
		this.map = map;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public int getMapSize() {
		return mapSize;
	}

	public void setMapSize(int mapSize) {
		this.mapSize = mapSize;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getIaColor() {
		return iaColor;
	}

	public void setIaColor(int iaColor) {
		this.iaColor = iaColor;
	}

	public int getIaLevel() {
		return iaLevel;
	}

	public void setIaLevel(int iaLevel) {
		this.iaLevel = iaLevel;
	}

	public String getMap() {
		return map;
	}

	public void setMap(String map) {
		this.map = map;
	}
	
	
	
	
}
