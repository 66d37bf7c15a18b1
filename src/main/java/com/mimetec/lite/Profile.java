/*
 * Holds one player's statistics: name, experience, online score and the played, won and lost
 * counts, with rank derived from experience. Values are stored as given, with no range checks.
 * Callers read a profile, change counters through the setters and write it back.
 */
package com.mimetec.lite;

public class Profile {

	public static final String DEFAULT = "default";

	private String name;
	private int exp, onlineScore;
	private int gamePlayedNumber, gameWinNumber, gameLostNumber;

	public Profile(String name, int exp, int onlineScore, int gamePlayedNumber, int gameWinNumber, int gameLostNumber) {
		this.name = name;
		this.exp = exp;
		this.onlineScore = onlineScore;
		setGamePlayedNumber(gamePlayedNumber);
		setGameWinNumber(gameWinNumber);
		setGameLostNumber(gameLostNumber);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Rank rises by one for every 100 experience points, starting at 1. For example, exp 0 to 99
	 * gives 1, and exp 250 gives 250/100+1 = 3.
	 */
	public int getRank() {
		return (exp / 100) + 1;
	}

	public int getExp() {
		return exp;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public int getGamePlayedNumber() {
		return gamePlayedNumber;
	}

	public void setGamePlayedNumber(int gamePlayedNumber) {
		this.gamePlayedNumber = gamePlayedNumber;
	}

	public int getGameWinNumber() {
		return gameWinNumber;
	}

	public void setGameWinNumber(int gameWinNumber) {
		this.gameWinNumber = gameWinNumber;
	}

	public int getGameLostNumber() {
		return gameLostNumber;
	}

	public void setGameLostNumber(int gameLostNumber) {
		this.gameLostNumber = gameLostNumber;
	}

	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(getName()))
				.append(" - ")
				.append(getExp())
				.append(" - ")
				.append(getGamePlayedNumber())
				.append(" - ")
				.append(getGameWinNumber())
				.append(" - ")
				.append(getGameLostNumber())
				.toString();
	}
	
	public int getOnlineScore() {
		return onlineScore;
	}
	
	/**
	 * Adds the points to the running score; a negative value lowers it.
	 */
	public void increaseOnlineScore(int point) {
		this.onlineScore += point;
	}

}
