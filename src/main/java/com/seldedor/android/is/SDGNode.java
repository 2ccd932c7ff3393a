package com.seldedor.android.is;

import java.util.ArrayList;

	// Graph node with connections to other nodes.
public class SDGNode {
	public CVector3 vPosition = new CVector3(0, 0, 0);
	public ArrayList<SDGNode> connections = new ArrayList<SDGNode>();
	/**
	 * Identifier of this node.
	 */
	public int iIdentifier;
	public int dwAttribute1 = 0;
	public int dwAttribute2 = 0;
	
}
