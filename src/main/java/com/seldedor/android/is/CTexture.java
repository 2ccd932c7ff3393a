/*
 * Turns images into OpenGL ES 2.0 2D textures, with one GL texture name per animation level. The
 * images come from a caller's bitmap, an Android resource, or a layered stream whose image bytes
 * DecodeTexData transforms before decoding. The Create methods refuse to run while
 * m_iNumAnimLevels is above zero, so Cleanup or Invalidate must come first before loading again.
 * Set writes the current name into ISGlobal.programState.pTextures for one stage, stepping through
 * the levels via HandleAnimation when there are several. Bitmaps are kept for Recreate and
 * UpdateFromBitmap only when bHoldBitmap is true; otherwise SetTextureData recycles stored ones
 * right after upload.
 */
package com.seldedor.android.is;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CTexture
{
	/**
	 * Shared by every instance and changed in place: each loader sets inScaled to false, so
	 * decoded images keep their stored pixel size instead of being scaled for screen density.
	 */
	static protected BitmapFactory.Options m_options = new BitmapFactory.Options ();
	
	/**
	 * How many leading bytes of each stored image DecodeTexData transforms; shorter images are
	 * transformed over their whole length.
	 */
	static protected int NUM_BYTES_FOR_ENCODE = 100;

	public int			dwCurAnimIndex;			// should not be greater than m_iNumAnimLevels
	protected int		m_iNumAnimLevels;
	public boolean		bPlayAnimation;
	public boolean		bReverse;				// for animation;
	public boolean		bHoldBitmap;
	protected int[]		m_pTexture;
	protected float		m_fElapsedTime;
	public float		fInterval;
	/**
	 * Last ISGlobal.iNumRenderedFrames value seen, so time is added only once per rendered frame
	 * even if Set runs for several stages in that frame.
	 */
	protected int		m_iCurFrame;
	/**
	 * Decoded images, left in place after upload only while bHoldBitmap is true; Recreate and
	 * UpdateFromBitmap upload from them again.
	 */
	protected Bitmap[]	         m_bitmap;
	public String		fileName;

	protected boolean	m_bAnimate;

	public CTexture ()
	{
		dwCurAnimIndex = 0;
		m_iNumAnimLevels = 0;
		bPlayAnimation = true;
		bReverse = false;
		bHoldBitmap = false;
		m_pTexture = null;
		m_fElapsedTime = 0.0f;
		fInterval = 0.0410f;
		m_iCurFrame = 0;
		m_bitmap = null;
		fileName = null;	
	}

	/**
	 * RecycleBitmaps walks m_bitmap using m_iNumAnimLevels, so it must run before the count is
	 * reset to 0 below; afterwards every field is back at constructor defaults and a Create method
	 * can run again.
	 */
	public void Cleanup ()
	{
		if (m_iNumAnimLevels > 0)
        {
			GLES20.glDeleteTextures (m_iNumAnimLevels, m_pTexture, 0);
        }
		if (m_bitmap != null)
			RecycleBitmaps ();

		dwCurAnimIndex = 0;
		m_iNumAnimLevels = 0;
		bPlayAnimation = true;
		bReverse = false;
		bHoldBitmap = false;
		m_pTexture = null;
		m_fElapsedTime = 0.0f;
		fInterval = 0.0410f;
		m_iCurFrame = 0;
		fileName = null;
	}

	public void Invalidate ()
	{
		m_iNumAnimLevels = 0;
		m_pTexture = null;
	}

	/**
	 * Deletes the old name, generates a new one into m_pTexture[0] and re-uploads the held bitmap
	 * there; returns ISE_DATA_CREATION_FAILED if generation yields 0.
	 */
	public int UpdateFromBitmap ()
	{
		// In animated textures can not re-create from bitmap
		if (bHoldBitmap == false || m_iNumAnimLevels != 1)
			return ISConstants.ISE_INVALID_PARAMETER;

		GLES20.glDeleteTextures (m_iNumAnimLevels, m_pTexture, 0);

		GLES20.glGenTextures (1, m_pTexture, 0);
		if (m_pTexture[0] == 0)
            return ISConstants.ISE_DATA_CREATION_FAILED;
		SetTextureData (m_pTexture[0], m_bitmap[0]);
		return ISConstants.ISS_SUCCESS;
	}

	public Bitmap GetBitmap (int iLevel)
	{
		if (bHoldBitmap == true && iLevel < m_iNumAnimLevels)
			return m_bitmap[iLevel];
		return null;
	}
	
	/**
	 * Uploads a caller's bitmap as a single static texture. The bitmap is stored only when
	 * bHoldBitmap is true; otherwise this class keeps no reference to it. fInterval is zeroed
	 * since there is nothing to animate.
	 */
	public int CreateFromBitmap (Bitmap bitmap)
	{
		int iRet = ISConstants.ISS_SUCCESS;

		do
		{
			if (m_iNumAnimLevels > 0)
				return ISConstants.ISE_DATA_ALREADY_EXIST;

			m_pTexture = new int[1];
			GLES20.glGenTextures (1, m_pTexture, 0);
			if (m_pTexture[0] == 0)
			{
				iRet = ISConstants.ISE_DATA_CREATION_FAILED;
				break;
			}

			if (bHoldBitmap)
			{
				m_bitmap = new Bitmap[1];
				m_bitmap[0] = bitmap;
			}
			
			SetTextureData (m_pTexture[0], bitmap);

			fInterval = 0.000f;
			m_iNumAnimLevels = 1;
		}
		while (false);
		
		return iRet;			
	}

	public int CreateFromKnownFile (int resID)
	{
		int iRet = ISConstants.ISS_SUCCESS;
        do
        {
			if (m_iNumAnimLevels > 0)
			{
				iRet = ISConstants.ISE_DATA_ALREADY_EXIST;
				break;
			}
		
			m_pTexture = new int[1];
			GLES20.glGenTextures (1, m_pTexture, 0);
			if (m_pTexture[0] == 0)
			{
				iRet = ISConstants.ISE_DATA_CREATION_FAILED;
				break;
			}

			m_options.inScaled = false;

			m_bitmap = new Bitmap[1];
			m_bitmap[0] = BitmapFactory.decodeResource (ISGlobal.context.getResources(), resID, m_options);
			if (m_bitmap[0] == null)
			{
				GLES20.glDeleteTextures (1, m_pTexture, 0);
				m_pTexture = null;
				iRet = ISConstants.ISE_DATA_CREATION_FAILED;
				break;
			}

			// Set before SetTextureData so that, with bHoldBitmap false, RecycleBitmaps covers
			// index 0 and frees the decoded bitmap right after upload.
			fInterval = 0.000f;
			m_iNumAnimLevels = 1;

			SetTextureData (m_pTexture[0], m_bitmap[0]);
		}
		while (false);
		return iRet;
	}

	/**
	 * Reads a 15-byte ASCII tag plus one spare byte, then a 16-byte block with the version at
	 * offset 0 (above 1 is rejected), the frame interval at 8 and the layer count at 12. Then, for
	 * each layer, it reads a 4-byte size and that many encoded image bytes. Any IOException,
	 * including a stream that ends early, returns ISE_FILE_NOT_OPENED.
	 */
	public int CreateFromFile (InputStream is)		// handles multi-layer move
	{
		if (m_iNumAnimLevels > 0)
			return ISConstants.ISE_DATA_ALREADY_EXIST;

		String FILE_HEADER_TEX = new String ("IS Texture File");
		int		iRet = ISConstants.ISE_FILE_NOT_OPENED;
		int		iNumLayers;
		DataInputStream	istream = new DataInputStream (is);
		int		iSize;
		byte[]  pbLock = null;
		int		dwPartsSize = 20;
		Bitmap	bitmap;

		try
		{
			// 20 bytes covers both 16-byte header reads; layer reads replace the buffer when a
			// size exceeds dwPartsSize.
			pbLock = new byte[dwPartsSize];
			istream.readFully (pbLock, 0, FILE_HEADER_TEX.length ()+1);
			for (int m = 0; m < FILE_HEADER_TEX.length (); ++m)
			{
				if (pbLock[m] != FILE_HEADER_TEX.charAt (m))
				{
					istream.close();
					return ISConstants.ISE_INVALID_FILE;
				}
			}

			iSize = 16;
			istream.readFully (pbLock, 0, iSize);
			if (ISGlobal.OrderBytesi (pbLock,0) > 1)
			{
				iRet = ISConstants.ISE_INVALID_VERSION;
				istream.close ();
				return iRet;
			}
			fInterval = ISGlobal.OrderBytesf (pbLock, 8);
			iNumLayers = ISGlobal.OrderBytesi (pbLock, 12);
			// Set before the upload so RecycleBitmaps in SetTextureData walks every stored layer. Each
			// failure below sets it back to 0, so nothing is bound and the texture may load again.
			m_iNumAnimLevels = iNumLayers;

			m_options.inScaled = false;

			if (iNumLayers == 1)
			{
				m_pTexture = new int[1];
				GLES20.glGenTextures (1, m_pTexture, 0);
				if (m_pTexture[0] == 0)
				{
					m_iNumAnimLevels = 0;
					istream.close ();
					return ISConstants.ISE_DATA_CREATION_FAILED;
				}

				istream.readFully (pbLock, 0, 4);
				iSize = ISGlobal.OrderBytesi (pbLock, 0);
				pbLock = new byte[iSize];
				istream.readFully (pbLock, 0, iSize);
				istream.close();
				// The stream is closed first because this was its last read; DecodeTexData then
				// transforms the bytes in place before BitmapFactory sees them.
				DecodeTexData (pbLock, iSize);

				m_bitmap = new Bitmap[1];
				m_bitmap[0] = BitmapFactory.decodeByteArray (pbLock, 0, iSize, m_options);
				if (m_bitmap[0] == null)
				{
					GLES20.glDeleteTextures (1, m_pTexture, 0);
					m_pTexture = null;
					m_iNumAnimLevels = 0;
					return ISConstants.ISE_DATA_CREATION_FAILED;
				}

				SetTextureData (m_pTexture[0], m_bitmap[0]);
				return ISConstants.ISS_SUCCESS;
			}
			else
            {
				m_pTexture = new int[iNumLayers];

				GLES20.glGenTextures (iNumLayers, m_pTexture, 0);

				for (int i = 0; i < iNumLayers; ++i)
				{
                    if (m_pTexture[i] == 0)
					{
						GLES20.glDeleteTextures (iNumLayers, m_pTexture, 0);
						m_iNumAnimLevels = 0;
						istream.close ();
						return ISConstants.ISE_DATA_CREATION_FAILED;
					}
				}

				// Get textures
				if (bHoldBitmap)
                    m_bitmap = new Bitmap[iNumLayers];

                for (int i = 0; i < iNumLayers; ++i)
				{
					istream.readFully (pbLock, 0, 4);
					iSize = ISGlobal.OrderBytesi (pbLock, 0);
					// The buffer only grows, and decodeByteArray is given iSize, so bytes left
					// over from a larger earlier layer are ignored. Example: sizes 500 then 300
					// reuse the 500-byte buffer for the second layer.
					if (iSize > dwPartsSize)
					{
						dwPartsSize = iSize;
						pbLock = new byte[dwPartsSize];
					}
					istream.readFully (pbLock, 0, iSize);
					DecodeTexData (pbLock, iSize);
					bitmap = BitmapFactory.decodeByteArray (pbLock, 0, iSize, m_options);
					if (bitmap == null)
					{
						GLES20.glDeleteTextures (iNumLayers, m_pTexture, 0);
						istream.close ();
						m_pTexture = null;
						m_iNumAnimLevels = 0;
						return ISConstants.ISE_DATA_CREATION_FAILED;
					}
					if (bHoldBitmap)
                        m_bitmap[i] = bitmap;
                    SetTextureData (m_pTexture[i], bitmap);
                }

				istream.close ();
			}
		}
		catch (IOException e)
		{
			// Resetting the level count lets a later Create run; iRet still holds
			// ISE_FILE_NOT_OPENED at this point.
			m_iNumAnimLevels = 0;
			try { istream.close (); } catch (IOException e2) { }
			return iRet;
		}
		catch (Resources.NotFoundException e)
        {
			return iRet;
		}
		return ISConstants.ISS_SUCCESS;
    }

	/**
	 * Steps dwCurAnimIndex once the accumulated time exceeds fInterval, then writes that level's
	 * name into the stage slot. Example: fInterval 0.041 and fdTime 0.016 per frame give 0.016,
	 * 0.032, 0.048. The third frame steps, and elapsed resets to 0, dropping the 0.007 excess.
	 * Forward play wraps from levels-1 to 0, reverse from 0 to levels-1.
	 */
	protected void HandleAnimation (int iStage)
	{
		if (bPlayAnimation)
		{
			if (ISGlobal.iNumRenderedFrames != m_iCurFrame)
			{
				m_fElapsedTime += ISGlobal.fdTime;
				m_iCurFrame = ISGlobal.iNumRenderedFrames;
			}
			if (m_fElapsedTime > fInterval)
			{
				m_fElapsedTime = 0.0f;
				if (bReverse)
				{
					--dwCurAnimIndex;
					if (dwCurAnimIndex < 0)
						dwCurAnimIndex = m_iNumAnimLevels - 1;
				}
				else
                {
					++dwCurAnimIndex;
					if (dwCurAnimIndex == m_iNumAnimLevels)
						dwCurAnimIndex = 0;
				}
			}
		}
		ISGlobal.programState.pTextures[iStage] = m_pTexture[dwCurAnimIndex];
	}

	public int GetNumOfAnimLevels ()
	{
		return m_iNumAnimLevels;
	}

	/**
	 * Binds nothing when no texture is loaded, the single name when static, and otherwise defers
	 * to HandleAnimation.
	 */
	public void Set (int iStage)
	{
		if (m_iNumAnimLevels == 0)
			return;
		if (m_iNumAnimLevels == 1)
			ISGlobal.programState.pTextures[iStage] = m_pTexture[0];
        else
			HandleAnimation (iStage);
	}

	public boolean FileNameEqual (String fn)
	{
		if (fileName == null) return false;
		return fileName.equalsIgnoreCase (fn);
	}

	public int Recreate ()
	{
		if (m_iNumAnimLevels == 0)
			return ISConstants.ISE_NOT_INITIALIZED;
		
		if (!bHoldBitmap)
			return ISConstants.ISE_INVALID_PARAMETER;
		
		GLES20.glGenTextures (m_iNumAnimLevels,
				   				 m_pTexture, 0);
		for (int i = 0; i < m_iNumAnimLevels; ++i)
		{
			if (m_pTexture[i] == 0)
			{
				GLES20.glDeleteTextures (m_iNumAnimLevels, m_pTexture, 0);
				return ISConstants.ISE_DATA_CREATION_FAILED;
			}
		}
        for (int i = 0; i < m_iNumAnimLevels; ++i)
        {
			SetTextureData (m_pTexture[i], m_bitmap[i]);
		}
		return ISConstants.ISS_SUCCESS;
	}
	
	/**
	 * Subtracts i*i from each of the first min(iSize, NUM_BYTES_FOR_ENCODE) bytes in place,
	 * wrapping modulo 256 as byte arithmetic does. Example: byte 3 drops by 9, and byte 20 drops
	 * by 400, which wraps to 144.
	 */
	protected void DecodeTexData (byte[] data, int iSize)
	{
		int iNum = NUM_BYTES_FOR_ENCODE;
		if (iSize < iNum)
			iNum = iSize;
		for (int i = 0; i < iNum; ++i)
			data[i] -= (i * i);
	}

	/**
	 * Recycles the first m_iNumAnimLevels entries, so the level count must still be set when this
	 * runs.
	 */
	protected void RecycleBitmaps ()
	{
		if (m_bitmap != null)
        {
			for (int i = 0; i < m_iNumAnimLevels; ++i)
			{
                m_bitmap[i].recycle();
                m_bitmap[i] = null;
            }
			m_bitmap = null;
		}	
	}
	
	/**
	 * Uploads level 0 of the bitmap with linear filtering, which needs no mipmaps, and repeat
	 * wrapping; the final unbind keeps later GL texture calls from altering this texture.
	 */
	protected void SetTextureData (int tex, Bitmap bmp)
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);

		GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
	
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);

		if (!bHoldBitmap)
			RecycleBitmaps ();

		GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, 0);
	}
}
