// Stand-in for Google Play services' PendingResult: this stand-in finishes every call at once, so
// await() just hands back the result.
package com.google.android.gms.common.api;

public final class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}
}
