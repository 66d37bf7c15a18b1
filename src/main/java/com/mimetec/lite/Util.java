/*
 * Shows a toast from any thread by posting it to the activity's UI thread; showError differs only
 * in using the long duration.
 */
package com.mimetec.lite;

import android.app.Activity;
import android.widget.Toast;

public class Util {
	
	public static void showToast(final Activity main, final String message) {
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(main, message, Toast.LENGTH_SHORT).show();	
			}
		});
	}
	
	public static void showError(final Activity main, final String message) {
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(main, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
