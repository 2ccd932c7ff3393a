package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.seldedor.android.is.ISGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A device without the store app: no billing, and "+" tells so instead of opening the store. */
@RunWith(RobolectricTestRunner.class)
public class ServicesNoStoreTest
{
	@Test
	public void plusTellsThePricesAreMissing() throws Exception
	{
		Device d = new Device(null);
		// With no store there is nothing to bind, so billing setup never finishes.
		d.store = null;
		d.boot();
		d.waitSeconds(4);
		assertFalse(CBilling.SetupDone());
		d.tapButton(502); d.waitSeconds(1);
		// The error shows over the main page (16), not the store page.
		assertEquals(16, UI.g_iCurPage);
		assertEquals(ISGlobal.context.getString(R.string.msg_err_getprice), UI.g_Messages[0].sMessage);
	}
}
