/*
 * Holds a material's four-element colour arrays, specular power, two attribute words, a shader
 * program and a list of textures indexed by stage. Set binds each non-null texture to its stage
 * index, records this material in the global program state, and then calls the program's Set, so
 * glProgram must be assigned before Set is called.
 */
package com.seldedor.android.is;

import java.util.ArrayList;

public class CMaterial {

	public float[] Diffuse  ;
	public float[] Ambient  ;
	public float[] Specular  ;
	public float[] Emissive ;
	//valid when there is a specular component
	public float Power ;
	public String name ;
	public long dwAttribute1 ;
	public long dwAttribute2;
	public CGLProgram glProgram;

	protected ArrayList<CTexture> m_Textures;
	public CMaterial() 
	{
		Diffuse = new float[ 4 ];
		Ambient =new float[ 4 ];
		Specular =new float[ 4 ];
		Emissive =new float[ 4 ];
		name =null;
		dwAttribute1 = 0;
		dwAttribute2 = 0;
		Ambient[0] = 1.0f;
		Ambient[1] = 0.0f;
		Ambient[2] = 0.0f;
		Ambient[3] = 0.0f;
		Diffuse[0] = 1.0f;
		Diffuse[1] = 0.8f;
		Diffuse[2] = 0.8f;
		Diffuse[3] = 0.8f;
		Emissive[ 0 ] = 0.0f;
		Emissive[ 1 ] = 0.0f;
		Emissive[ 2 ] = 0.0f;
		Emissive[ 3 ] = 0.0f;
		Specular[ 0 ] = 0.0f;
		Specular[ 1 ] = 0.0f;
		Specular[ 2 ] = 0.0f;
		Specular[ 3 ] = 0.0f;
		Power = 10.0f;
		//create the texture vector
		m_Textures = new ArrayList<CTexture> ();
	}
	public int AddTexture( int iStage, CTexture pTex) 
	{
		//0 -> stage 0 etc.
		//returns -6 when the stage is past the end, 1 on success
		if ( iStage > m_Textures.size( ) )
			return ISConstants.ISE_INVALID_PARAMETER;
		// Inserts rather than replaces, so textures at iStage and above move up one stage; iStage
		// equal to the size appends.
		m_Textures.add( iStage, pTex );
		return ISConstants.ISS_SUCCESS;
	};

	public boolean RemoveTexture( int iStage)
	{
		if ( ( iStage < 0 ) || ( iStage >= m_Textures.size( ) ) )
			return false;
		m_Textures.remove( iStage );
		return true;
	};
	public CTexture GetTexture( int iStage)
	{
		if ( ( iStage < 0 ) || ( iStage >= m_Textures.size( ) ) )
			return null;
		return m_Textures.get( iStage );
	};
	public boolean SetTexture( int iStage, CTexture pTex) 
	{
		if ( ( iStage < 0 ) || ( iStage >= m_Textures.size( ) ) )
			return false;
		// Replaces an existing stage in place, so unlike AddTexture it never grows the list.
		m_Textures.set( iStage, pTex );

		return true;
	}
	public void Set()
	{
		CTexture pTexture;
		int num = m_Textures.size( );
		for ( int i = 0; i < num; i++ )
		{
			pTexture = m_Textures.get(i);
			// A null entry leaves its stage unbound but keeps its index, so later textures keep
			// their stage numbers.
			if ( pTexture != null )
			{
				pTexture.Set(i);
			}
		}
		ISGlobal.programState.pMaterial = this;
		glProgram.Set();
	}
	public void End()
	{
	}

};
