// Stand-in for Google Play services' GoogleApiClient: connect() signs in one local player (its id
// is derived from the app's files dir) and reports it to the ConnectionCallbacks on the main thread.
// Connecting never fails, so OnConnectionFailedListeners are accepted but never called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		/**
		 * Scopes, APIs and the popup view are ignored here; no consent is asked.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder setViewForPopups(View view) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean connecting;
	private volatile String playerId;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.callbacks = List.copyOf(callbacks);
	}

	public void connect() {
		if (connecting || playerId != null) {
			return;
		}
		connecting = true;
		mainHandler.post(() -> {
			if (!connecting) {
				return; // disconnect() came first
			}
			// Depends only on the files dir path: each install is always the same player.
			playerId = "local-" + Integer.toHexString(context.getFilesDir().getAbsolutePath().hashCode());
			connecting = false;
			for (ConnectionCallbacks c : callbacks) {
				c.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connecting = false;
		playerId = null;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public boolean isConnected() {
		return playerId != null;
	}

	/** Stand-in only: the context the client was built from (Games keeps snapshots in its files dir). */
	public Context getContext() {
		return context;
	}

	/** Stand-in only: the signed-in player's id, or null when signed out. */
	public String getPlayerId() {
		return playerId;
	}
}
