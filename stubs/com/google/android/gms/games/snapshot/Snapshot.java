// Stand-in for Google Play Games' Snapshot: an open saved game, backed by one file in the app's
// files dir.
package com.google.android.gms.games.snapshot;

import java.io.File;

public final class Snapshot {
	private final File file;
	private final SnapshotContents contents;

	public Snapshot(File file, byte[] bytes) {
		this.file = file;
		this.contents = new SnapshotContents(bytes);
	}

	public SnapshotContents getSnapshotContents() {
		return contents;
	}

	/** Stand-in only: the file the snapshot is kept in. */
	public File getFile() {
		return file;
	}
}
