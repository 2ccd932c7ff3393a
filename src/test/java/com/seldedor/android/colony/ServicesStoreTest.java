package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store through the game's own pages: prices shown, purchases refused, nothing granted. */
@RunWith(RobolectricTestRunner.class)
public class ServicesStoreTest
{
	@Test
	public void showsPricesAndGrantsNothing() throws Exception
	{
		Device d = new Device(null);
		// An owned purchase of the game's own (payload, SKU, token): only its signature is unverified.
		String json = new JSONObject().put("productId", CBilling.BUY_GEM1).put("purchaseToken", "t1")
				.put("developerPayload", "colony_purchase").toString();
		d.store.addPurchase(json, "c2lnbmF0dXJl");
		d.boot();
		d.waitSeconds(4);
		int gems = G.g_Profile.iGems, gold = G.g_Profile.iInitialGold;

		// "+" gems opens the store with a price for each item.
		d.tapButton(502); d.waitSeconds(1);
		assertEquals(4096, UI.g_iCurPage);
		for(String price : new String[] {CBilling.gem1Price, CBilling.gem2Price, CBilling.gem3Price, CBilling.gem4Price,
				CBilling.coin1Price, CBilling.coin2Price, CBilling.coin3Price})
			assertNotNull(price);

		// Each buy button asks the store, which starts no purchase.
		for(int id = 301; id <= 307; ++id) d.tapButton(id);
		assertNull(shadowOf(d.activity).getLastIntentSenderRequest());

		// The owned purchase, whether confirmed or returned by a buy flow, fails its signature.
		assertEquals(1, CBilling.ConfirmPurchase());
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		d.activity.onActivityResult(CBilling.iGem1RequestCode, Activity.RESULT_OK, data);
		d.waitSeconds(1);
		assertEquals(gems, G.g_Profile.iGems);
		assertEquals(gold, G.g_Profile.iInitialGold);
		assertEquals(1, d.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
	}
}
