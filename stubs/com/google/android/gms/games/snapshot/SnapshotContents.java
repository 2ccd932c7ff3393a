// Stand-in for Google Play Games' SnapshotContents: the bytes of an open snapshot, held in memory
// until Snapshots.commitAndClose writes them out.
package com.google.android.gms.games.snapshot;

public final class SnapshotContents {
	private byte[] bytes;

	public SnapshotContents(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public boolean writeBytes(byte[] content) {
		bytes = content.clone();
		return true;
	}

	public byte[] readFully() {
		return bytes.clone();
	}
}
