/*
 * Process-wide static registries of materials and textures. Init inserts a material named
 * ISDefault at index 0, and GetDefaultMaterial returns whatever occupies that slot. The creators
 * that read a file or resource first look for a texture with the same base file name, and only a
 * successful load is added. ReleaseTexture cleans a texture up before dropping it, and
 * RecreateTextures asks every registered texture to rebuild itself.
 */
package com.seldedor.android.is;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.ArrayList;

public class CDataManager {

	public static ArrayList<CMaterial> materials = new ArrayList<CMaterial>();
	public static ArrayList<CTexture> textures = new ArrayList<CTexture>();
	
	public static void Init()
	{
		CMaterial material = new CMaterial();
		material.name = new String("ISDefault");
		materials.add(0, material);
	}
	
	/**
	 * Returns the first case-insensitive name match, or null when none matches.
	 */
	public static CMaterial GetMaterialByName(String name)
	{
		int num = materials.size();
		for(int i=0; i < num; i++)
		{
			CMaterial pMat = materials.get(i);
			if(pMat.name.equalsIgnoreCase(name))
			{
				return pMat;
			}
		}
		return null;
	}
	
	public static CMaterial GetDefaultMaterial()
	{
		if( materials.size() > 0 )
			return materials.get(0);
		else
			return null;
	}
	/**
	 * Matches by identity, not by name; removing the entry at index 0 makes the next material the
	 * default.
	 */
	public static boolean RemoveMaterial(CMaterial pMat)
	{
		int iNum = materials.size();

		for(int i=0; i < iNum; i++)
		{
			if(pMat == materials.get(i))
			{
				materials.remove(i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only base file names are compared, so two paths ending in the same file name share one
	 * texture. A load succeeds when CreateFromFile returns 1 or more; otherwise the new texture is
	 * dropped and null is returned.
	 */
	public static CTexture CreateTextureFromFile(String path)
	{
		CTexture pTex = null;
		int num = textures.size();
		String baseName = ISGlobal.GetOnlyFileName(path);
		
		for(int i=0; i<num; i++)
		{
			pTex = textures.get(i);
			if(pTex.FileNameEqual(baseName))
				return pTex;
		}
		
		pTex = new CTexture();
		pTex.bHoldBitmap = true;
		InputStream istream = ISGlobal.GetInputStreamFromFile(path);
		if(istream == null)
			return null;
		int iRet = pTex.CreateFromFile(istream);
		if(iRet >= 1)
		{
			textures.add(pTex);
			pTex.fileName = baseName;
		}
		else
		{
			pTex = null;
		}

		return pTex;
	}
	
	/**
	 * Follows the same lookup and success rule as CreateTextureFromFile, but reads the raw
	 * resource resID; path only supplies the name used for sharing.
	 */
	public static CTexture CreateTextureFromResource(int resID, String path)
	{
		CTexture pTex = null;
		int num = textures.size();
		String baseName = ISGlobal.GetOnlyFileName(path);
		
		for(int i=0; i<num; i++)
		{
			pTex = textures.get(i);
			if(pTex.FileNameEqual(baseName))
				return pTex;
		}
		
		pTex = new CTexture();
		pTex.bHoldBitmap = true;
		InputStream istream = ISGlobal.context.getResources().openRawResource(resID);
		if(istream == null)
			return null;
		int iRet = pTex.CreateFromFile(istream);
		if(iRet >= 1)
		{
			textures.add(pTex);
			pTex.fileName = baseName;
		}
		else
		{
			pTex = null;
		}

		return pTex;
	}
	
	/**
	 * Skips the name lookup, so each call registers a new texture and leaves its file name unset.
	 */
	public static CTexture CreateTextureFromBitmap( Bitmap bitmap )
	{
		CTexture pTex = new CTexture();
		pTex.bHoldBitmap = true;
		int iRet = pTex.CreateFromBitmap(bitmap);
		if( iRet < 1 )
			pTex = null;
		else
			textures.add(pTex);
		return pTex;
	}
	public static void RecreateTextures()
	{
		int num = textures.size();
		
		for(int i=0; i<num; i++)
		{
			CTexture pTex = textures.get(i);
			pTex.Recreate();
		}
	}

	/**
	 * Cleans up and removes the first texture whose base file name matches.
	 */
	public static boolean ReleaseTexture(String filename)
	{
		int num = textures.size();
		String baseName = ISGlobal.GetOnlyFileName(filename);
		
		for(int i=0; i<num; i++)
		{
			CTexture pTex = textures.get(i);
			if(pTex.FileNameEqual( baseName ))
			{
				pTex.Cleanup();
				textures.remove(i);
				return true;
			}
		}

		return false;
	}
	
	public static boolean ReleaseTexture(CTexture pTex)
	{
		int num = textures.size();
		
		for(int i=0; i<num; i++)
		{
			if(pTex == textures.get(i))
			{
				pTex.Cleanup();
				textures.remove(i);
				return true;
			}
		}

		return false;
	}
}
