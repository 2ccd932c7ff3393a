// Stand-in for the Google Play store's in-app billing service: a store that takes no payment.
// It supports "inapp" billing, lists every requested SKU with a price ($0.99, $1.99, ... in the order asked), refuses every
// purchase (ITEM_UNAVAILABLE, so no buy intent is ever given), and owns nothing, except purchases a
// test puts in with addPurchase(); consumePurchase() consumes those by purchaseToken.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public final class StandInBillingService extends IInAppBillingService.Stub {
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	private static final int RESPONSE_ITEM_UNAVAILABLE = 4;
	private static final int RESPONSE_ITEM_NOT_OWNED = 8;
	private static final String TYPE_INAPP = "inapp";

	private final ArrayList<String[]> purchases = new ArrayList<>(); // {purchaseJson, signature}

	/** Lets a test own a purchase, which getPurchases then lists until it is consumed. */
	public synchronized void addPurchase(String purchaseJson, String signature) {
		purchases.add(new String[] { purchaseJson, signature });
	}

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
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		if (TYPE_INAPP.equals(type)) {
			for (String[] p : purchases) {
				items.add(field(p[0], "productId"));
				data.add(p[0]);
				signatures.add(p[1]);
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESPONSE_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String[]> it = purchases.iterator(); it.hasNext();) {
			if (field(it.next()[0], "purchaseToken").equals(purchaseToken)) {
				it.remove();
				return RESPONSE_OK;
			}
		}
		return RESPONSE_ITEM_NOT_OWNED;
	}

	private static String field(String json, String name) {
		try {
			return new JSONObject(json).optString(name);
		} catch (JSONException e) {
			return "";
		}
	}
}
