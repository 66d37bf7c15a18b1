/*
 * Holds one match snapshot and converts it to and from UTF-8 JSON with the keys move, blueMap,
 * redMap and turn. persist writes every field and returns the bytes. unpersist parses them and
 * copies a key only when it is present, so absent keys keep the defaults of a new instance.
 */
package com.mimetec.lite;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineGameState {
	/**
	 * Starts as the empty string, so a state read from JSON without a "move" key still has a
	 * non-null move.
	 */
	public String move = "";
	public String blueMap;
	public String redMap;
	public int turn;
	
	public byte[] persist() {
		JSONObject retVal = new JSONObject();
		
		try {
			retVal.put("move", move);
			retVal.put("blueMap", blueMap);
			retVal.put("redMap", redMap);
			retVal.put("turn", turn);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If a put throws, the keys added before it are kept, so the bytes can hold a partial
		// object.
		String st = retVal.toString();
		System.out.println("==== PERSISTING\n" + st);
		return st.getBytes(Charset.forName("UTF-8"));
	}
	
	public static OnlineGameState unpersist(byte[] byteArray) {
		
		if (byteArray == null) {
			System.out.println("Empty array---possible bug.");
			return new OnlineGameState();
		}
		String st = null;
		try {
			st = new String(byteArray, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
		System.out.println("====UNPERSIST \n" + st);
		
		OnlineGameState retVal = new OnlineGameState();
		JSONObject obj;
		try {
			obj = new JSONObject(st);
			
			if (obj.has("move"))
				retVal.move = obj.getString("move");
			
			if (obj.has("blueMap"))
				retVal.blueMap = obj.getString("blueMap");
			if (obj.has("redMap"))
				retVal.redMap = obj.getString("redMap");
			if (obj.has("turn"))
				retVal.turn = obj.getInt("turn");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
}
