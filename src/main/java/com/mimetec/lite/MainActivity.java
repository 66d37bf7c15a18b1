/*
 * Launch screen that loads an interstitial ad and shows it as soon as it arrives. It then opens
 * ChoiceGameActivity when the ad is closed or fails to load, and finishes itself so Back does not
 * return here.
 */
package com.mimetec.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity {
	// Google ads
	private InterstitialAd googleAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// Create an interstitial ad.
		googleAd = new InterstitialAd(this);
		// Set the ad unit ID.
		googleAd.setAdUnitId(getResources().getString(R.string.ads_launcher));
		// Request the ad.
		requestInterstitial();
		googleAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				Intent intent = new Intent(MainActivity.this,
						ChoiceGameActivity.class);
				startActivity(intent);
				finish();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// Showing the ad here leads to onAdClosed once the user dismisses it, which moves
				// on to the game choice screen.
				googleAd.show();
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				Intent intent = new Intent(MainActivity.this,
						ChoiceGameActivity.class);
				startActivity(intent);
				finish();
			}
		});

	}

	/**
	 * Builds a default request and starts loading into googleAd; the outcome arrives through the
	 * listener set in onCreate.
	 */
	private void requestInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		googleAd.loadAd(adRequest);
	}
}
