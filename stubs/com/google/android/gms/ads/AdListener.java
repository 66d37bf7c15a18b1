/*
 * Stand-in for Google Mobile Ads: the callbacks an ad reports, doing nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
