/*
 * Stand-in for Google Play Games: the status codes the app checks.
 */
package com.google.android.gms.games;

public class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_NETWORK_ERROR_OPERATION_DEFERRED = 5;
}
