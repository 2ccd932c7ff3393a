/*
 * Holds keyframe animation for a set of named entries, each with up to nine per-axis translate,
 * rotate and scale channels, and reads it from a binary chunked stream. Load parses the stream and
 * feeds keys through RegisterFrameAnimation and AddKeyF, which also track the overall key count
 * and time range. AssignTransformBuilder then hands an entry's existing channels the translation,
 * rotation and scale vectors of a CTransformBuilder, and UpdateF advances every entry that has a
 * builder to a given time. Key an entry's channels before assigning its builder, because
 * assignment only reaches channels that already exist.
 */
package com.seldedor.android.is;

import android.content.res.Resources;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class CAnimationSet {
	
	protected float m_fMaxTime;
	protected float m_fMinTime;
	/**
	 * Counts every key added through AddKeyF, over all entries and channels; zero means the time
	 * range has not been seeded yet.
	 */
	protected int m_iNumKeys;
	/**
	 * RegisterFrameAnimation returns indexes into this list and AddKeyF takes them, so removing an
	 * entry shifts the index of every later one.
	 */
	protected ArrayList<SFrameAnimation> m_FrameAnims;
	
	protected static final int ID_ISANIMATIONFILE = 279707664;
	protected static final int ID_FRAMEANIMATION = 279707665;
	protected static final int ID_FANIMATIONTYPE = 279707666;

	/**
	 * Header layout: int id at byte 0, double version at 8, int data size at 16 and int target
	 * type at 20; bytes 4 to 7 are not read.
	 */
	protected static final int SIZE_OF_FILE_HEADER = 24;
	
	public CAnimationSet() {
		m_fMaxTime = 0.0f;
		m_fMinTime = 0.0f;
		m_iNumKeys = 0;
		m_FrameAnims = new ArrayList<SFrameAnimation>();
	}
	
	/**
	 * Empties the entries and resets the key count and time range, so the next AddKeyF seeds min
	 * and max afresh.
	 */
	public void Cleanup()
	{
		m_FrameAnims.clear();
		m_fMaxTime = 0.0f;
		m_fMinTime = 0.0f;
		m_iNumKeys = 0;
		m_FrameAnims = new ArrayList<SFrameAnimation>();
	}
	
	public float GetMaxTime()
	{ return m_fMaxTime; }
	public float GetMinTime()
	{ return m_fMinTime; }
	public int GetNumKeys()
	{ return m_iNumKeys; }
	/**
	 * Returns the new entry's index, or the index of the entry whose name is already present
	 * (case-insensitive).
	 */
	public int RegisterFrameAnimation(String name)
	{
		int dwNum = m_FrameAnims.size();
		
		for(int i=0; i<dwNum; i++)
		{
			if(m_FrameAnims.get(i).name.equalsIgnoreCase(name))
				return i; // already registered!
		}
		
		SFrameAnimation jointAnim = new SFrameAnimation();
		
		
		jointAnim.name = name;
		jointAnim.pTB = null;
		jointAnim.pTz = null;
		jointAnim.pTy = null;
		jointAnim.pTx = null;
		jointAnim.pRz = null;
		jointAnim.pRy = null;
		jointAnim.pRx = null;
		jointAnim.pSz = null;
		jointAnim.pSy = null;
		jointAnim.pSx = null;
		
		m_FrameAnims.add(jointAnim);
		
		return m_FrameAnims.size() - 1;
	}
	/**
	 * Removes only the first case-insensitive match, and every later entry moves down one index.
	 */
	public boolean UnregisterFrameAnimation(String name)
	{
		int dwNum = m_FrameAnims.size();
		
		for(int i=0; i<dwNum; i++)
		{
			if(m_FrameAnims.get(i).name.equalsIgnoreCase(name))
			{
				m_FrameAnims.remove(i);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Finds the named entry, stores pTB in it and flags the builder for update. Each existing
	 * channel gets the builder's translation, rotation or scale vector through SetInternalVal,
	 * with component 0, 1 or 2 for x, y or z. Returns false and attaches nothing when no name
	 * matches.
	 */
	public boolean AssignTransformBuilder(String name, CTransformBuilder pTB)
	{
		int dwNum = m_FrameAnims.size();
		
		for(int i=0; i<dwNum; i++)
		{
			SFrameAnimation pFrameAnim = m_FrameAnims.get(i);
			
			if(pFrameAnim.name.equalsIgnoreCase(name))
			{
				pFrameAnim.pTB = pTB;
				pFrameAnim.pTB.m_bUpdate = true;
				
				if(pFrameAnim.pTx != null)
					pFrameAnim.pTx.SetInternalVal(pTB.m_matData.vTranslation, 0);
				if(pFrameAnim.pTy != null)
					pFrameAnim.pTy.SetInternalVal(pTB.m_matData.vTranslation, 1);
				if(pFrameAnim.pTz != null)
					pFrameAnim.pTz.SetInternalVal(pTB.m_matData.vTranslation, 2);
				
				if(pFrameAnim.pRx != null)
					pFrameAnim.pRx.SetInternalVal(pTB.m_matData.vRotation, 0);
				if(pFrameAnim.pRy != null)
					pFrameAnim.pRy.SetInternalVal(pTB.m_matData.vRotation, 1);
				if(pFrameAnim.pRz != null)
					pFrameAnim.pRz.SetInternalVal(pTB.m_matData.vRotation, 2);
				
				if(pFrameAnim.pSx != null)
					pFrameAnim.pSx.SetInternalVal(pTB.m_matData.vScale, 0);
				if(pFrameAnim.pSy != null)
					pFrameAnim.pSy.SetInternalVal(pTB.m_matData.vScale, 1);
				if(pFrameAnim.pSz != null)
					pFrameAnim.pSz.SetInternalVal(pTB.m_matData.vScale, 2);
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Creates the channel for keyType on the entry at index the first time it is needed, then adds
	 * the key; an index outside the list throws from ArrayList.get. Rotation channels are built
	 * with the true flag and the others with the default constructor. Point key types reach
	 * default and return before the key count and time range change.
	 */
	public void AddKeyF(int index, EKeyType keyType, float fTime, float fValue)
	{
		SFrameAnimation pFrameAnim = m_FrameAnims.get(index);
		
		switch(keyType)
		{
		case KT_ROTATE_X:
			if(pFrameAnim.pRx == null)
				pFrameAnim.pRx = new CInterpolator(true);
			pFrameAnim.pRx.AddKey(fTime, fValue);
			break;
		case KT_ROTATE_Y:
			if(pFrameAnim.pRy == null)
				pFrameAnim.pRy = new CInterpolator(true);
			pFrameAnim.pRy.AddKey(fTime, fValue);
			break;
		case KT_ROTATE_Z:
			if(pFrameAnim.pRz == null)
				pFrameAnim.pRz = new CInterpolator(true);
			pFrameAnim.pRz.AddKey(fTime, fValue);
			break;
		case KT_TRANSLATE_X:
			if(pFrameAnim.pTx == null)
				pFrameAnim.pTx = new CInterpolator();
			pFrameAnim.pTx.AddKey(fTime, fValue);
			break;
		case KT_TRANSLATE_Y:
			if(pFrameAnim.pTy == null)
				pFrameAnim.pTy = new CInterpolator();
			pFrameAnim.pTy.AddKey(fTime, fValue);
			break;
		case KT_TRANSLATE_Z:
			if(pFrameAnim.pTz == null)
				pFrameAnim.pTz = new CInterpolator();
			pFrameAnim.pTz.AddKey(fTime, fValue);
			break;
		case KT_SCALE_X:
			if(pFrameAnim.pSx == null)
				pFrameAnim.pSx = new CInterpolator();
			pFrameAnim.pSx.AddKey(fTime, fValue);
			break;
		case KT_SCALE_Y:
			if(pFrameAnim.pSy == null)
				pFrameAnim.pSy = new CInterpolator();
			pFrameAnim.pSy.AddKey(fTime, fValue);
			break;
		case KT_SCALE_Z:
			if(pFrameAnim.pSz == null)
				pFrameAnim.pSz = new CInterpolator();
			pFrameAnim.pSz.AddKey(fTime, fValue);
			break;
		default:
			return;
		}
		
		// The first key seeds both bounds. Example: keys at 2.0, 0.5 and 3.0 give min 0.5, max 3.0
		// and a GetTotalAnimTime of 2.5.
		if(m_iNumKeys == 0)
		{
			m_fMaxTime = fTime;
			m_fMinTime = fTime;
		}
			
		m_iNumKeys++;
		
		if(fTime < m_fMinTime)
			m_fMinTime = fTime;
		if(fTime > m_fMaxTime)
			m_fMaxTime = fTime;
	}

	/**
	 * Entries with no builder are skipped, so their channels are not updated; every other entry
	 * updates each of its non-null channels with the same time.
	 */
	public void UpdateF(float fTime)
	{
		int dwNum = m_FrameAnims.size();
		
		for(int i=0; i<dwNum; i++)
		{
			SFrameAnimation pFrameAnim = m_FrameAnims.get(i);
			
			if(pFrameAnim.pTB == null)
				continue;
			
			if(pFrameAnim.pTx != null)
				pFrameAnim.pTx.Update(fTime);
			if(pFrameAnim.pTy != null)
				pFrameAnim.pTy.Update(fTime);
			if(pFrameAnim.pTz != null)
				pFrameAnim.pTz.Update(fTime);
			
			if(pFrameAnim.pRx != null)
				pFrameAnim.pRx.Update(fTime);
			if(pFrameAnim.pRy != null)
				pFrameAnim.pRy.Update(fTime);
			if(pFrameAnim.pRz != null)
				pFrameAnim.pRz.Update(fTime);
			
			if(pFrameAnim.pSx != null)
				pFrameAnim.pSx.Update(fTime);
			if(pFrameAnim.pSy != null)
				pFrameAnim.pSy.Update(fTime);
			if(pFrameAnim.pSz != null)
				pFrameAnim.pSz.Update(fTime);
		}
	}
	public int GetNumFrameAnimations()
	{ return m_FrameAnims.size(); }
	public float GetTotalAnimTime()
	{ return m_fMaxTime - m_fMinTime; }
	/**
	 * Returns ISS_SUCCESS, an ISConstants error code for a bad id, version or target type, or -2
	 * for short or out-of-range sizes and I/O failures. Parsing writes straight into this set, so
	 * keys read before an error stay in it.
	 */
	public int Load(InputStream inputStream)
	{
		try {
			byte[] header = new byte[SIZE_OF_FILE_HEADER];
			// Read until the whole header is in; a shorter file gives -2.
			new DataInputStream(inputStream).readFully(header, 0, SIZE_OF_FILE_HEADER);
			
			// The header and the data block below are both read in the device's native byte order.
			ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.nativeOrder());
			
			int fileId = bb.getInt(0);
			if(fileId != ID_ISANIMATIONFILE)
			{
				inputStream.close();
				return ISConstants.ISE_INVALID_FILE;
			}
			
			double fVersion = bb.getDouble(8);
			
			// Any version above 1.1 is rejected; every lower version is parsed the same way.
			if(fVersion > 1.1)
			{
				inputStream.close();
				return ISConstants.ISE_INVALID_VERSION;
			}
			
			int iDataSize = bb.getInt(16);
			int targetType = bb.getInt(20);
			
			if(targetType != 1)
			{
				inputStream.close();
				return ISConstants.ISE_INVALID_DATA;
			}
			
			if(iDataSize < 0)
			{
				inputStream.close();
				return -2;
			}
			
			byte data[] = new byte[iDataSize];
		
			new DataInputStream(inputStream).readFully(data, 0, iDataSize);

			// The whole data block is now in memory, so the stream is closed before parsing starts
			// and the -2 returns in the loop do not close it.
			inputStream.close();
			
			bb = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());

			int iTotalDataRead = 0, iTotalFrameAnimationRead;
			int iID, iChunkSize, iSubChunkSize, iJointIndex = -1, iNum;
			byte[] bStr = new byte[40];
			String strName;

			// Each chunk is an 8-byte id and size header. Top-level chunks with unknown ids are
			// skipped by their size.
			while(iTotalDataRead < iDataSize)
			{
				if(iDataSize - iTotalDataRead < 8)
					return -2;
				iID = bb.getInt(iTotalDataRead); iTotalDataRead += 4;
				iChunkSize = bb.getInt(iTotalDataRead); iTotalDataRead += 4;
				
				switch(iID)
				{
				// A frame animation chunk holds an int name length and the name bytes, followed by
				// sub-chunks until the bytes counted reach the chunk size.
				case ID_FRAMEANIMATION:
					if(iDataSize - iTotalDataRead < 4)
						return -2;
					iNum = bb.getInt(iTotalDataRead); iTotalDataRead += 4;
					// The name must be shorter than 40 bytes, the size of bStr, and must fit in
					// the data that remains.
					if(iNum < 0 || iNum >= bStr.length || iNum > iDataSize - iTotalDataRead)
						return -2;
					bStr[iNum] = '\0'; 
					((Buffer) bb).position(iTotalDataRead);
					bb.get(bStr, 0, iNum);
					// The name bytes are decoded with the platform default charset.
					strName = new String(bStr, 0, iNum);
			
					iTotalDataRead += iNum;
					
					// A repeated name returns the earlier entry, so its keys are added to it.
					iJointIndex = RegisterFrameAnimation(strName);
					
					// The count for this chunk starts after the length field and the name; a
					// 3-byte name, for example, starts it at 7.
					iTotalFrameAnimationRead = 4 + iNum;
					
					while(iTotalFrameAnimationRead < iChunkSize)
					{
						if(iDataSize - iTotalDataRead < 8)
							return -2;
						iID = bb.getInt(iTotalDataRead); iTotalDataRead += 4;
						iSubChunkSize = bb.getInt(iTotalDataRead); iTotalDataRead += 4;
						iTotalFrameAnimationRead += 8;
						
						if(iSubChunkSize < 0 || iSubChunkSize > iDataSize - iTotalDataRead)
							return -2;
						
						switch(iID)
						{
						case ID_FANIMATIONTYPE:
							if(iDataSize - iTotalDataRead < 8)
								return -2;
							// The sub-chunk body is an int channel type, an int key count n, then
							// n float times followed by n float values.
							int animationType = bb.getInt(iTotalDataRead); iTotalDataRead += 4;
							
							EKeyType eKeyType = CAnimationSet.IntToKeyType(animationType);
							
							iNum = bb.getInt(iTotalDataRead);
							iTotalDataRead += 4;
							
							// Each key takes 8 bytes across the two arrays, so n may be at most
							// the remaining bytes divided by 8.
							if(iNum < 0 || iNum > (iDataSize - iTotalDataRead) / 8)
								return -2;
							
							for(int i=0; i < iNum; i++)
							{
								// Key i's time sits at offset 4*i and its value at 4*(n+i); with n
								// = 3 the times are at 0, 4 and 8 and the values at 12, 16 and 20.
								float fT = bb.getFloat((i * 4) + iTotalDataRead);
								float fV = bb.getFloat(((iNum + i) * 4) + iTotalDataRead);
								
								AddKeyF(iJointIndex, eKeyType, fT, fV);
							}
							
							// The data position moves past the 8*n bytes of keys, while the
							// chunk's own count below moves by the declared sub-chunk size.
							iTotalDataRead += (iNum * 2 * 4);
							break;
						default:
							iTotalDataRead += iSubChunkSize;
							break;
						}
						
						iTotalFrameAnimationRead += iSubChunkSize;
					}
					
					break;
				default:
					// A negative size would step backwards through the data, so it ends the load
					// with -2.
					if(iChunkSize < 0)
						return -2;
					iTotalDataRead += iChunkSize;
					break;
				}
			}
		} catch (IOException e) {
			try { inputStream.close(); } catch (IOException e2) { }
			return -2;
		} catch (Resources.NotFoundException e) {
			// A missing resource is reported as -2, the same as an I/O failure.
			return -2;
		}
		return ISConstants.ISS_SUCCESS;
	}

	/**
	 * Maps the file's channel numbers 0 to 11 onto the enum in declaration order; any other number
	 * falls back to KT_TRANSLATE_X.
	 */
	public static EKeyType IntToKeyType(int type) 
	{
		EKeyType eKeyType = EKeyType.KT_TRANSLATE_X; // default
		
		switch(type)
		{
		case 0:
			eKeyType = EKeyType.KT_TRANSLATE_X;
			break;
		case 1:
			eKeyType = EKeyType.KT_TRANSLATE_Y;
			break;
		case 2:
			eKeyType = EKeyType.KT_TRANSLATE_Z;
			break;
		case 3:
			eKeyType = EKeyType.KT_ROTATE_X;
			break;
		case 4:
			eKeyType = EKeyType.KT_ROTATE_Y;
			break;
		case 5:
			eKeyType = EKeyType.KT_ROTATE_Z;
			break;
		case 6:
			eKeyType = EKeyType.KT_SCALE_X;
			break;
		case 7:
			eKeyType = EKeyType.KT_SCALE_Y;
			break;
		case 8:
			eKeyType = EKeyType.KT_SCALE_Z;
			break;
		case 9:
			eKeyType = EKeyType.KT_POINT_X;
			break;
		case 10:
			eKeyType = EKeyType.KT_POINT_Y;
			break;
		case 11:
			eKeyType = EKeyType.KT_POINT_Z;
			break;
		
		}
		
		return eKeyType;
	}

	public enum EKeyType
	{
		KT_TRANSLATE_X,
		KT_TRANSLATE_Y,
		KT_TRANSLATE_Z,
		KT_ROTATE_X,
		KT_ROTATE_Y,
		KT_ROTATE_Z,
		KT_SCALE_X,
		KT_SCALE_Y,
		KT_SCALE_Z,
		KT_POINT_X,
		KT_POINT_Y,
		KT_POINT_Z
	};

	/**
	 * One named entry. Its builder and each of its nine channels stay null until assigned or first
	 * keyed, and every use checks for null.
	 */
	public class SFrameAnimation
	{
		String name;
		CTransformBuilder pTB;

		CInterpolator pTx, pTy, pTz;
		CInterpolator pRx, pRy, pRz;
		CInterpolator pSx, pSy, pSz;
	};

}
