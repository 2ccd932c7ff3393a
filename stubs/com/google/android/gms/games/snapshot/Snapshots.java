// Stand-in for Google Play Games' Snapshots: saved games kept as files "snapshot_<name>" in the
// app's files dir. open() reads the file (a missing one is STATUS_SNAPSHOT_NOT_FOUND unless
// create is true, which gives an empty snapshot); commitAndClose() writes the snapshot's bytes,
// discardAndClose() leaves the file as it was.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class Snapshots {
	public static final class OpenSnapshotResult {
		private final Status status;
		private final Snapshot snapshot;

		public OpenSnapshotResult(Status status, Snapshot snapshot) {
			this.status = status;
			this.snapshot = snapshot;
		}

		public Status getStatus() {
			return status;
		}

		/** Null unless the status is STATUS_OK. */
		public Snapshot getSnapshot() {
			return snapshot;
		}
	}

	/**
	 * Never reports a conflict, unlike Play Games, where open can return STATUS_SNAPSHOT_CONFLICT
	 * with two versions to resolve.
	 */
	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create) {
		if (!client.isConnected()) {
			return failed(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
		}
		File file = new File(client.getContext().getFilesDir(), "snapshot_" + name);
		if (!file.exists()) {
			if (!create) {
				return failed(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND);
			}
			return done(new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_OK), new Snapshot(file, new byte[0])));
		}
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			return done(new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_OK), new Snapshot(file, bytes)));
		} catch (IOException e) {
			return failed(GamesStatusCodes.STATUS_INTERNAL_ERROR);
		}
	}

	/**
	 * The metadata change is ignored, though Play Games applies it.
	 */
	public PendingResult<Status> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
		if (!client.isConnected()) {
			return done(new Status(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED));
		}
		try {
			Files.write(snapshot.getFile().toPath(), snapshot.getSnapshotContents().readFully());
			return done(new Status(GamesStatusCodes.STATUS_OK));
		} catch (IOException e) {
			return done(new Status(GamesStatusCodes.STATUS_INTERNAL_ERROR));
		}
	}

	/** The snapshot's bytes were held in memory only, so its file stays as it was. */
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
	}

	private static PendingResult<OpenSnapshotResult> failed(int statusCode) {
		return done(new OpenSnapshotResult(new Status(statusCode), null));
	}

	private static <R> PendingResult<R> done(R result) {
		return new PendingResult<>(result);
	}
}
