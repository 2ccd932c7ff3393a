// Stand-in for Google Mobile Ads' AdRequest: the request an interstitial is loaded with.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final class Builder {
		/**
		 * Device id ignored, unlike the real builder.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}

	private AdRequest() {
	}
}
