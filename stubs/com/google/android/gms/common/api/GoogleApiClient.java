/*
 * Stand-in for Google Play services' client. There is no sign-in service here: connect() signs in
 * the account named by the system property "gms.account" (unset or empty: no account) and reports
 * onConnected, or onConnectionFailed with a sign-in resolution, on the main thread after a round
 * trip of ROUND_TRIP_MILLIS.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class GoogleApiClient {
	public static final String ACCOUNT_PROPERTY = "gms.account";
	public static final long ROUND_TRIP_MILLIS = 100;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final ArrayList<ConnectionCallbacks> callbacks;
	private final ArrayList<OnConnectionFailedListener> failedListeners;
	private String account;
	private boolean connected;

	private GoogleApiClient(Builder builder) {
		callbacks = builder.callbacks;
		failedListeners = builder.failedListeners;
	}

	/**
	 * The signed-in account, or null.
	 */
	public String getAccount() {
		return connected ? account : null;
	}

	public boolean isConnected() {
		return connected;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				ConnectionResult result = blockingConnect();
				if (connected) {
					for (ConnectionCallbacks c : callbacks) {
						c.onConnected(null);
					}
				} else {
					for (OnConnectionFailedListener l : failedListeners) {
						l.onConnectionFailed(result);
					}
				}
			}
		}, ROUND_TRIP_MILLIS);
	}

	public ConnectionResult blockingConnect() {
		account = System.getProperty(ACCOUNT_PROPERTY, "");
		connected = account.length() > 0;
		return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED);
	}

	public void disconnect() {
		connected = false;
	}

	public static class Builder {
		private final ArrayList<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final ArrayList<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		/**
		 * The API and scope are ignored in this stub, unlike Play services, where the built client
		 * serves only the added APIs and asks for the added scopes.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(Object scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
