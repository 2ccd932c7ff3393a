// Stand-in for the Google Play store's in-app billing service: a store that takes no payment.
// It supports "inapp" billing, lists every requested SKU with a price ($0.99, $1.99, ... in the order asked), refuses every
// purchase (ITEM_UNAVAILABLE, so no buy intent is ever given), and owns nothing.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public final class StandInBillingService extends IInAppBillingService.Stub {
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	private static final int RESPONSE_ITEM_UNAVAILABLE = 4;
	private static final int RESPONSE_ITEM_NOT_OWNED = 8;
	private static final String TYPE_INAPP = "inapp";

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return TYPE_INAPP.equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus != null) {
			for (String sku : skus) {
				try {
					// Each detail holds only productId and price; the store's also carries type,
					// title, description and price in micros.
					details.add(new JSONObject().put("productId", sku).put("price", "$" + details.size() + ".99").toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESPONSE_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESPONSE_ITEM_UNAVAILABLE);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESPONSE_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESPONSE_ITEM_NOT_OWNED;
	}
}
