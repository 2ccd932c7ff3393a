/*
 * Tests two static checks of CBilling without booting a Device. One feeds a purchase JSON and a
 * signature to VerifySignature with no key available and expects a refusal. The other feeds the
 * response-code readers for a Bundle and for an Intent the key RESPONSE_CODE as absent, Integer,
 * Long and String.
 */
package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;

import com.seldedor.android.is.ISGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CBilling's rules: the purchase signature check and the store's response codes. */
@RunWith(RobolectricTestRunner.class)
public class ServicesBillingRulesTest
{
	@Test
	public void theAbsentKeyRefusesASignature()
	{
		// No Device is booted in this test, so the application context is put into ISGlobal by
		// hand before CBilling is called.
		ISGlobal.context = RuntimeEnvironment.getApplication();
		assertFalse(CBilling.VerifySignature("c2lnbmF0dXJl", "{\"productId\":\"mw_gem1000\",\"purchaseToken\":\"t1\"}"));
	}

	@Test
	public void responseCodesComeAsIntegerOrLongAndAbsentMeansOk()
	{
		Bundle b = new Bundle();
		// With no RESPONSE_CODE at all, both readers answer OK, even when the Intent carries an
		// unrelated extra.
		assertEquals(CBilling.BILLING_RESPONSE_OK, CBilling.GetResponseCodeFromBundle(b));
		assertEquals(CBilling.BILLING_RESPONSE_OK, CBilling.GetResponseCodeFromIntent(new Intent().putExtra("other", 1)));
		b.putInt("RESPONSE_CODE", CBilling.BILLING_RESPONSE_USER_CANCELED);
		assertEquals(CBilling.BILLING_RESPONSE_USER_CANCELED, CBilling.GetResponseCodeFromBundle(b));
		assertEquals(CBilling.BILLING_RESPONSE_USER_CANCELED, CBilling.GetResponseCodeFromIntent(new Intent().putExtras(b)));
		// putLong replaces the earlier int under the same key, so the readers must take a Long
		// too.
		b.putLong("RESPONSE_CODE", CBilling.BILLING_RESPONSE_ITEM_ALREADY_OWNED);
		assertEquals(CBilling.BILLING_RESPONSE_ITEM_ALREADY_OWNED, CBilling.GetResponseCodeFromBundle(b));
		assertEquals(CBilling.BILLING_RESPONSE_ITEM_ALREADY_OWNED, CBilling.GetResponseCodeFromIntent(new Intent().putExtras(b)));
		// A String is neither Integer nor Long, so both readers give -1 rather than parsing the
		// text.
		b.putString("RESPONSE_CODE", "0");
		assertEquals(-1, CBilling.GetResponseCodeFromBundle(b));
		assertEquals(-1, CBilling.GetResponseCodeFromIntent(new Intent().putExtras(b)));
	}
}
