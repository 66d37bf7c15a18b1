package com.mimetec.lite;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Helpers for the games sign-in flow.
 */
public class BaseGameUtils {

	/**
	 * Starts the result's resolution for the given request code and answers true; when there is
	 * none, or it cannot start, shows the given text and answers false.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
			ConnectionResult result, int requestCode, String fallbackErrorMessage) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				// The resolution could not start: fall through to the message.
			}
		}
		Util.showError(activity, fallbackErrorMessage);
		return false;
	}

	/**
	 * Shows the given text for a failed sign-in activity result.
	 */
	public static void showActivityResultError(Activity activity, int requestCode, int actResp,
			String errorDescription) {
		Util.showError(activity, errorDescription);
	}
}
