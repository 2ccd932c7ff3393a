package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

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
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		// Kept so the failed purchase below can be shown to grant neither.
		int gems = G.g_Profile.iGems, gold = G.g_Profile.iInitialGold;

		// "+" gems opens the store with a price for each item.
		d.tapButton(502); d.waitSeconds(1);
		// 4096 is the store page.
		assertEquals(4096, UI.g_iCurPage);
		for(String price : new String[] {CBilling.gem1Price, CBilling.gem2Price, CBilling.gem3Price, CBilling.gem4Price,
				CBilling.coin1Price, CBilling.coin2Price, CBilling.coin3Price})
			assertNotNull(price);

		// A buy button asks the store, which starts no purchase.
		d.tapButton(301);
		assertNull(shadowOf(d.activity).getLastIntentSenderRequest());

		// A purchase of the game's own (payload, SKU) returned by a buy flow fails its signature.
		String json = "{\"productId\":\"" + CBilling.BUY_GEM1 + "\",\"purchaseToken\":\"t1\",\"developerPayload\":\"colony_purchase\"}";
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		// This calls the result handler directly, as if a buy flow had returned OK. The signature
		// check still refuses it.
		d.activity.onActivityResult(CBilling.iGem1RequestCode, Activity.RESULT_OK, data);
		d.waitSeconds(1);
		assertEquals(gems, G.g_Profile.iGems);
		assertEquals(gold, G.g_Profile.iInitialGold);
	}

	@Test
	public void theDiscountOfferIsRefused() throws Exception
	{
		SProfile p = new SProfile();
		p.Init();
		p.iChapter = 2;
		Device d = new Device(Device.savedProfile(p)).boot();
		d.waitSeconds(4);
		// 93 reopens the discount offer, whose 95 buys and 96 closes.
		d.tapButton(93); d.waitSeconds(1);
		assertNotNull(Device.button(96));
		d.tapButton(95); d.waitSeconds(1);
		assertNull(shadowOf(d.activity).getLastIntentSenderRequest());
		assertEquals(p.iGems, G.g_Profile.iGems);
		assertEquals(p.iInitialGold, G.g_Profile.iInitialGold);
		// A refused purchase must leave the ads on as well as the gems and gold unchanged.
		assertTrue("no purchase turned the ads off", G.g_Profile.bShowAds);
	}
}
