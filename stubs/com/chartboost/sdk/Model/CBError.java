// Stand-in for Chartboost's CBError: why an ad impression could not be had.
package com.chartboost.sdk.Model;

public final class CBError {
	public enum CBImpressionError {
		NO_AD_FOUND
	}

	private CBError() {
	}
}
