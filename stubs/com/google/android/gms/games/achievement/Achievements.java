// Stand-in for Google Play Games' Achievements: unlock() records the achievement id in this
// process; unlockedIds() lets a test or a start program read them.
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Achievements {
	/**
	 * Per process: lost on restart, shared by all clients.
	 */
	private static final Set<String> unlocked = Collections.synchronizedSet(new LinkedHashSet<>());

	public void unlock(GoogleApiClient client, String id) {
		if (client.isConnected()) {
			unlocked.add(id);
		}
	}

	/** Stand-in only: the ids unlocked so far, in unlock order. */
	public Set<String> unlockedIds() {
		synchronized (unlocked) {
			return Collections.unmodifiableSet(new LinkedHashSet<>(unlocked));
		}
	}
}
