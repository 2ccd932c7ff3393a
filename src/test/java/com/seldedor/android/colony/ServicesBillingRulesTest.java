package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.seldedor.android.is.ISGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/** CBilling's rules: the purchase signature check and the store's response codes. */
@RunWith(RobolectricTestRunner.class)
public class ServicesBillingRulesTest
{
	@Test
	public void theAbsentKeyRefusesEverySignature() throws Exception
	{
		ISGlobal.context = RuntimeEnvironment.getApplication();
		String json = "{\"productId\":\"mw_gem1000\",\"purchaseToken\":\"t1\",\"developerPayload\":\"colony_purchase\"}";
		// A well-formed SHA1withRSA signature, made with a key of the test's own.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(json.getBytes());
		assertFalse(CBilling.VerifySignature(Base64.encodeToString(s.sign(), Base64.DEFAULT), json));
		assertFalse(CBilling.VerifySignature("c2lnbmF0dXJl", json));
		assertFalse(CBilling.VerifySignature("", json));
	}

	@Test
	public void responseCodesComeAsIntegerOrLongAndAbsentMeansOk()
	{
		Bundle b = new Bundle();
		assertEquals(CBilling.BILLING_RESPONSE_OK, CBilling.GetResponseCodeFromBundle(b));
		assertEquals(CBilling.BILLING_RESPONSE_OK, CBilling.GetResponseCodeFromIntent(new Intent().putExtra("other", 1)));
		b.putInt("RESPONSE_CODE", CBilling.BILLING_RESPONSE_USER_CANCELED);
		assertEquals(CBilling.BILLING_RESPONSE_USER_CANCELED, CBilling.GetResponseCodeFromBundle(b));
		assertEquals(CBilling.BILLING_RESPONSE_USER_CANCELED, CBilling.GetResponseCodeFromIntent(new Intent().putExtras(b)));
		b.putLong("RESPONSE_CODE", CBilling.BILLING_RESPONSE_ITEM_ALREADY_OWNED);
		assertEquals(CBilling.BILLING_RESPONSE_ITEM_ALREADY_OWNED, CBilling.GetResponseCodeFromBundle(b));
		assertEquals(CBilling.BILLING_RESPONSE_ITEM_ALREADY_OWNED, CBilling.GetResponseCodeFromIntent(new Intent().putExtras(b)));
		b.putString("RESPONSE_CODE", "0");
		assertEquals(-1, CBilling.GetResponseCodeFromBundle(b));
		assertEquals(-1, CBilling.GetResponseCodeFromIntent(new Intent().putExtras(b)));
	}
}
