// Stand-in for Google Play Games' SnapshotMetadataChange: the cover image and description given on
// commit. The file-backed snapshots here keep only their bytes, so the change is accepted and unused.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public final class SnapshotMetadataChange {
	public static final class Builder {
		/**
		 * Stores nothing, unlike Play Games.
		 */
		public Builder setCoverImage(Bitmap coverImage) {
			return this;
		}

		public Builder setDescription(String description) {
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange();
		}
	}

	private SnapshotMetadataChange() {
	}
}
