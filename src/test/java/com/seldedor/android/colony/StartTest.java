package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void bootsFrameAfterFrameToTheMainPage() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		assertEquals(Main.EProgramState.PS_START_UI, Main.PS);
		for(int id : new int[] {1, 2, 3}) assertNotNull("button " + id, Device.button(id));
	}
}
