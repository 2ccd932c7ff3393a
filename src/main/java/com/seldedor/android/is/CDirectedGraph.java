package com.seldedor.android.is;

import android.content.res.Resources;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class CDirectedGraph {
	protected ArrayList<SDGNode> m_Nodes;
	/**
	 * The header is 24 bytes: an int file tag at 0, four unused bytes, a double version at 8 and
	 * an int data size at 16.
	 */
	protected static final int SIZE_OF_FILE_HEADER = 24;
	protected double m_dVersion;

	protected static final int ID_ISSCENEFILE = 279707680;
	protected static final int ID_NODES = 279707681;

	// Constructor
	public CDirectedGraph() {
		m_Nodes = new ArrayList<>();
	}

	// Cleans up everything
	public void Cleanup() {
		// Cleanup the nodes
		m_Nodes.clear();
	}

	/**
	 * The new identifier is one above the highest existing one, or 0 for an empty graph, so with
	 * IDs 3 and 7 present it gets 8; freed IDs are never reused.
	 */
	public SDGNode AddNode(float x, float y, float z) {
		SDGNode pN = new SDGNode();
		int iID = 0;

		// find a free identifier
		int dwNum = m_Nodes.size();
		for (int i = 0; i < dwNum; i++) {
			SDGNode pNTmp = m_Nodes.get(i);
			if (iID <= pNTmp.iIdentifier) iID = pNTmp.iIdentifier + 1;
		}

		// Initialize the Node.
		pN.iIdentifier = iID;
		pN.vPosition.Set(x, y, z);

		// Finally, add the Node to the graph
		m_Nodes.add(pN);
		return pN;
	}

	/**
	 * Removes the node and every edge pointing to it, including duplicates, so no other node keeps
	 * a reference to it.
	 */
	public boolean RemoveNode(int dwIndex) {
		// out of bound check
		int dwNum = m_Nodes.size();
		if (dwIndex < 0 || dwIndex >= dwNum) return false;

		// remove the Node
		SDGNode pOutN = m_Nodes.get(dwIndex);
		m_Nodes.remove(dwIndex);

		dwNum = m_Nodes.size();
		// remove connections to this node
		for (int i = 0; i < dwNum; i++) {
			SDGNode pDGN = m_Nodes.get(i);

			int dwNumCon = pDGN.connections.size();
			// Walks backwards so that removing entry j does not shift entries that are still
			// unvisited.
			for (int j = dwNumCon - 1; j >= 0; j--) {
				if (pDGN.connections.get(j) == pOutN) {
					pDGN.connections.remove(j);
				}
			}
		}

		return true;
	}

	public boolean RemoveNodeByID(int iID) {
		int dwNum = m_Nodes.size();
		for (int i = 0; i < dwNum; i++) {
			SDGNode pDGN = m_Nodes.get(i);
			if (pDGN.iIdentifier == iID) {
				// remove the Node
				SDGNode pOutN = pDGN;
				m_Nodes.remove(i);

				dwNum = m_Nodes.size();
				// remove connections to this node
				for (i = 0; i < dwNum; i++) {
					pDGN = m_Nodes.get(i);

					int dwNumCon = pDGN.connections.size();
					for (int j = dwNumCon - 1; j >= 0; j--) {
						if (pDGN.connections.get(j) == pOutN) {
							pDGN.connections.remove(j);
						}
					}
				}

				return true;
			}
		}

		return false;
	}

	public SDGNode GetNode(int dwIndex) {
		return m_Nodes.get(dwIndex);
	}

	public SDGNode GetNodeByID(int iID) {
		int dwNum = m_Nodes.size();
		for (int i = 0; i < dwNum; i++) {
			SDGNode pDGN = m_Nodes.get(i);
			if (pDGN.iIdentifier == iID) return pDGN;
		}

		return null;
	}

	/**
	 * Only element [0] of each mask array is read. A node matches when it has all of the mask's
	 * bits set. When both masks are null, nothing is returned and the result is 0. ppOut must hold
	 * at least iNumElement entries.
	 */
	public int GetNodes(int pAtt1[], int pAtt2[], SDGNode ppOut[], int iNumElement) {
		if (iNumElement == 0) return 0;

		// go through all nodes and see how many results we get
		int dwNum = m_Nodes.size();
		int iRet = 0;
		if (pAtt1 != null && pAtt2 != null) {
			// check on all possibilities
			for (int i = 0; i < dwNum; i++) {
				SDGNode pNode = m_Nodes.get(i);
				if ((pNode.dwAttribute1 & pAtt1[0]) == pAtt1[0] && (pNode.dwAttribute2 & pAtt2[0]) == pAtt2[0]) {
					ppOut[iRet] = pNode;
					iRet++;

					if (iRet >= iNumElement) break;
				}
			}
		}
		else if (pAtt1 != null && pAtt2 == null) {
			// check only first caps, ignore second ones
			for (int i = 0; i < dwNum; i++) {
				SDGNode pNode = m_Nodes.get(i);
				if ((pNode.dwAttribute1 & pAtt1[0]) == pAtt1[0]) {
					ppOut[iRet] = pNode;
					iRet++;

					if (iRet >= iNumElement) break;
				}
			}
		}
		else if (pAtt1 == null && pAtt2 != null) {
			// check only second caps, ignore first ones
			for (int i = 0; i < dwNum; i++) {
				SDGNode pNode = m_Nodes.get(i);
				if ((pNode.dwAttribute2 & pAtt2[0]) == pAtt2[0]) {
					ppOut[iRet] = pNode;
					iRet++;

					if (iRet >= iNumElement) break;
				}
			}
		}

		return iRet;
	}

	/**
	 * Edges are compared by reference, so the same target can never be added twice to one node.
	 */
	public boolean AddDirection(SDGNode pFrom, SDGNode pTo) {
		// check if we already have this connection
		int dwNum = pFrom.connections.size();
		for (int i = 0; i < dwNum; i++) if (pFrom.connections.get(i) == pTo) return false;

		// we are safe. Add the path
		pFrom.connections.add(pTo);

		return true;
	}

	/**
	 * Removes only the first matching edge; AddDirection keeps edges unique, so at most one
	 * exists.
	 */
	public boolean RemoveDirection(SDGNode pFrom, SDGNode pTo) {
		int dwNum = pFrom.connections.size();
		for (int i = 0; i < dwNum; i++) {
			if (pFrom.connections.get(i) == pTo) {
				// Remove connection and return true
				pFrom.connections.remove(i);
				return true;
			}
		}

		return false;
	}

	public int GetNumOfNodes() {
		return m_Nodes.size();
	}

	/**
	 * Returns 1 on success, -3 for a wrong file tag, -14 for a version outside 1.9 to 2.23, and -2
	 * on an IOException. The existing graph is cleared first.
	 */
	public int LoadFromSceneFile(InputStream inputStream) {
		int iFileID;

		Cleanup();

		try {
			byte[] buffer = new byte[SIZE_OF_FILE_HEADER];
			new DataInputStream(inputStream).readFully(buffer, 0, SIZE_OF_FILE_HEADER);
			// All multi-byte values are read in the device's native byte order.
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder());
			int iOffset = 0;

			// Some basic file checks
			iFileID = byteBuffer.getInt(iOffset);
			if (iFileID != ID_ISSCENEFILE) {
				inputStream.close();
				return ISConstants.ISE_INVALID_FILE;
			}
			iOffset += 8;
			m_dVersion = byteBuffer.getDouble(iOffset);
			iOffset += 8;
			if (m_dVersion > 2.23 || m_dVersion < 1.9) {
				inputStream.close();
				return ISConstants.ISE_INVALID_VERSION;
			}

			int iDataSize = byteBuffer.getInt(iOffset);
			iOffset += 4;

			// Read in the scene file data, until every byte is in.
			byte[] pData = new byte[iDataSize];
			new DataInputStream(inputStream).readFully(pData, 0, iDataSize);
			inputStream.close();
			byteBuffer = ByteBuffer.wrap(pData).order(ByteOrder.nativeOrder());
			iOffset = 0;

			// These are here to store the ID's of connected nodes to be
			// resolved after all nodes are loaded as most will probably
			// be declared after the first connections in the file.
			ArrayList<Integer> connectionIDs = new ArrayList<>();

			while (iOffset < iDataSize) {
				int iID = byteBuffer.getInt(iOffset);
				iOffset += 4;
				int iChunkSize = byteBuffer.getInt(iOffset);
				iOffset += 4;

				// Switch all the different chunk types
				switch (iID) {
					case ID_NODES: {
						int dwNum = byteBuffer.getInt(iOffset);
						iOffset += 4;

						// add all the nodes
						for (int i = 0; i < dwNum; i++) {
							// Skip the leading node data, not needed here
							iOffset += 4 * 15;

							// Now create a graph node
							SDGNode pDGNode = AddNode(0, 0, 0);

							// Load the identifier
							pDGNode.iIdentifier = byteBuffer.getInt(iOffset);
							iOffset += 4;

							// Load the attributes
							pDGNode.dwAttribute1 = byteBuffer.getInt(iOffset);
							iOffset += 4;
							pDGNode.dwAttribute2 = byteBuffer.getInt(iOffset);
							iOffset += 4;

							// Load position
							pDGNode.vPosition.X = byteBuffer.getFloat(iOffset);
							iOffset += 4;
							pDGNode.vPosition.Y = byteBuffer.getFloat(iOffset);
							iOffset += 4;
							pDGNode.vPosition.Z = byteBuffer.getFloat(iOffset);
							iOffset += 4;

							// Skip the others, no need for them in this class
							iOffset += 4 * 12;

							// Skip the flagged optional block and the following byte
							byte bTmp = byteBuffer.get(iOffset);
							++iOffset;
							if (bTmp != 0) iOffset += 64;
							++iOffset;

							// Read in connections
							int dwNumConnections = byteBuffer.getInt(iOffset);
							iOffset += 4;

							for (int j = 0; j < dwNumConnections; j++) {
								int iToID = byteBuffer.getInt(iOffset);
								iOffset += 4;
								// Edges are stored as flat (from, to) ID pairs.
								connectionIDs.add(pDGNode.iIdentifier);
								connectionIDs.add(iToID);
							}
						}

						// resolve all the connections
						int dwNumConnections = connectionIDs.size() / 2;
						for (int i = 0; i < dwNumConnections; i++) {
	                        SDGNode pDGN = GetNodeByID(connectionIDs.get(i * 2));
	                        SDGNode pDGNTo = GetNodeByID(connectionIDs.get((i * 2) + 1));
	                        
	                        // Resolution happens only after the whole chunk has been read, because
	                        // a target node may be declared later in the file.
	                        AddDirection(pDGN, pDGNTo);
						}

						connectionIDs.clear();
						break;
					}

					default: {
						// Chunk types that are not recognised are skipped by their declared size.
						iOffset += iChunkSize;
						break;
					}
				}
			}

			return ISConstants.ISS_SUCCESS;
		} catch (IOException | Resources.NotFoundException e) {
		}

		return ISConstants.ISE_FILE_NOT_OPENED;
	}
};
