package com.seldedor.android.colony;

import static org.junit.Assert.*;

import com.seldedor.android.is.CDirectedGraph;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SDGNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmpGraphsTest
{
	@Test
	public void graphsLoad() throws Exception
	{
		ISGlobal.context = RuntimeEnvironment.getApplication();
		int[] ids = {R.raw.dg_01_1, R.raw.dg_01_2, R.raw.dg_01_3, R.raw.dg_02fight, R.raw.dg_02_3, R.raw.dg_02, R.raw.dg_03fight, R.raw.dg_03, R.raw.dg_04fight, R.raw.dg_04};
		String[] names = {"dg_01_1", "dg_01_2", "dg_01_3", "dg_02fight", "dg_02_3", "dg_02", "dg_03fight", "dg_03", "dg_04fight", "dg_04"};
		for(int f = 0; f < ids.length; f++)
		{
			CDirectedGraph g = new CDirectedGraph();
			assertEquals(names[f], 1, g.LoadFromSceneFile(ISGlobal.GetInputStreamFromResource(ids[f])));
			int n = g.GetNumOfNodes();
			int heroes = 0, queens = 0, keypos = 0, keys = 0, globs = 0, links = 0;
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < n; i++)
			{
				SDGNode d = g.GetNode(i);
				assertTrue(names[f] + " node " + d.iIdentifier + " has links", d.connections.size() > 0);
				assertTrue(d.connections.size() <= 10);
				assertFalse(d.connections.contains(d));
				for(SDGNode t : d.connections) { assertNotNull(t); assertTrue("back link", t.connections.contains(d)); }
				assertTrue(Float.isFinite(d.vPosition.X) && Float.isFinite(d.vPosition.Y) && d.vPosition.Z == 0);
				links += d.connections.size();
				if(d.dwAttribute1 != 0)
					sb.append(String.format(" [%#x %.0f,%.0f]", d.dwAttribute1, d.vPosition.X, d.vPosition.Y));
				if((d.dwAttribute1 & 1) > 0) heroes++;
				else if((d.dwAttribute1 & 2) > 0) queens++;
				else if((d.dwAttribute1 & 0xC0) > 0) globs++;
				else if((d.dwAttribute1 & 0x10) > 0) keypos++;
				if((d.dwAttribute1 & 0x20) > 0) keys++;
			}
			System.out.println("GRAPH " + names[f] + ": nodes " + n + " links " + links + " hero " + heroes + " queens " + queens + " globules " + globs + " keypos " + keypos + " keys " + keys + sb);
		}
	}
}
