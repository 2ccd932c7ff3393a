/*
 * Builds and holds one triangle mesh: an interleaved vertex buffer and a short index buffer, both
 * direct and in native order, with one row of floats per vertex sized from an FVF bitmask, plus
 * material subsets, optional skinning influences, cached bounds and a lazily built copy of
 * positions and faces used for ray picking. LoadMesh parses chunked binary data, triangulates
 * polygons and picks the FVF, then calls Create, SetPoints, SetNormals, SetTexCoord2D, the
 * skinning setters and GenerateSubsets in that order; every setter returns not-initialized until
 * Create has allocated the buffers. DrawMe publishes the world matrix, vertex buffer and, for
 * skinned meshes, blend matrices to ISGlobal.programState, then draws opaque subsets before alpha
 * ones. GetBoundingSphere reads limits and a far point that UpdateBSInfo caches, so UpdateBSInfo
 * must run first. The picking scratch values are static, so every instance shares them.
 */
package com.seldedor.android.is;

import android.opengl.GLES20;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class CMesh extends CBaseModel
{
	/**
	 * Cleanup sets this to true; LoadMesh sets it to true only when the accept-collision chunk
	 * holds a zero byte.
	 */
	public boolean bAcceptCD;
	/**
	 * Returned by HasAlpha and reset by Cleanup; drawing order instead follows each subset's own
	 * bHasAlpha.
	 */
	public boolean bHasAlpha;
	public String cName; // for loading

	//normal meshes member vars
	public FloatBuffer m_pVB;
	/**
	 * Holds three indices per face and is drawn as GL_UNSIGNED_SHORT, so indices are narrowed to
	 * 16 bits when copied in.
	 */
	protected ShortBuffer m_pIB;
	protected int m_dwNumVertices;
	protected int m_dwNumFaces;

	/**
	 * FVF bitmask passed to ISGlobal to find the row size and the byte offset of each vertex
	 * field.
	 */
	protected int m_dwFVF;
	protected int m_dwNumBytesPerVertex;
	/**
	 * Row stride in floats; positions take the first three floats of each row. With a 32-byte
	 * layout this is 8, and vertex 5 starts at float 40.
	 */
	protected int m_dwRowFloatCount;

	// skinned mesh members
	protected boolean m_bSkinned;
	protected int m_dwNumInfluences; // number of bones influencing the mesh
	protected int m_dwMaxWeightPerVertex; // maximum number of weight per vertex

	/**
	 * One entry per influence, created by ToSkinnedMesh with no name or joint.
	 */
	protected SInfluence[] m_pInfluences;
	/**
	 * Holds references to each influence's mMatrix rather than copies, so UpdateBlendMatrices
	 * refreshes this array in place.
	 */
	protected CMatrix[] m_ppBlendMatrices;

	// texture mapping
	protected boolean m_bHasTgBasisVectors;

	/**
	 * Each subset covers a contiguous run of faces in the index buffer that share one material.
	 */
	protected ArrayList<SMeshSubset> m_Subsets;

	/**
	 * Min and max corners of the box computed by UpdateBSInfo in the space of the matrix it was
	 * given; Cleanup zeroes them.
	 */
	private CVector3 m_vMinLimit;
	private CVector3 m_vMaxLimit;
	/**
	 * Vertex farthest from the box centre, also cached by UpdateBSInfo; Cleanup does not reset it.
	 */
	private CVector3 m_vFarPoint;

	/**
	 * Copy of the index buffer for picking, built by GenerateCDData on the first intersect call.
	 */
	protected short[] m_pCDFaces;
	protected CVector3[] m_pCDVertices;

	/**
	 * dwStartIndex and dwFaceCount count faces, so the first index is dwStartIndex * 3;
	 * GenerateSubsets sets bHasAlpha to false on every subset it creates.
	 */
	public class SMeshSubset
	{
		boolean bHasAlpha;
		int dwStartIndex;
		int dwFaceCount;
		CMaterial pMaterial;
	}

	/**
	 * The vectors and list must exist before Cleanup runs, since Cleanup calls Set on them and
	 * clears the list.
	 */
	public CMesh()
	{
		m_Subsets = new ArrayList<SMeshSubset>();

		m_vMinLimit = new CVector3();
		m_vMaxLimit = new CVector3();
		m_vFarPoint = new CVector3();

		Cleanup();
	}

	/**
	 * Returns the mesh to an empty, unskinned state; Create refuses to run while either buffer
	 * exists, so this must come first when rebuilding. cName and the far point are kept.
	 */
	public void Cleanup()
	{
		bAcceptCD = true;
		bHasAlpha = false;
		//normal meshes member vars
		m_pVB = null;
		m_pIB = null;
		m_dwNumVertices = 0;
		m_dwNumFaces = 0;

		m_dwFVF = 0;
		m_dwNumBytesPerVertex = 0;
		m_dwRowFloatCount = 0;

		// skinned mesh members
		m_dwNumInfluences = 0;
		m_dwMaxWeightPerVertex = 0;

		m_bSkinned = false;
		m_bHasTgBasisVectors = false;

		m_pInfluences = null;
		m_ppBlendMatrices = null;

		m_vMinLimit.Set(0.0f, 0.0f, 0.0f);
		m_vMaxLimit.Set(0.0f, 0.0f, 0.0f);

		m_pCDFaces = null;
		m_pCDVertices = null;

		m_Subsets.clear();
	}

	/**
	 * Sizes both buffers from the FVF. For example, 100 vertices at 32 bytes need 3200 bytes, and
	 * 50 faces need 50 * 3 * 2 = 300 bytes. Direct native-order buffers are what GLES20 reads
	 * client-side.
	 */
	public int Create( int dwNumVertices, int dwNumFaces, int dwFVF )
	{
		// Returns -1 rather than reallocating, so existing data is never silently dropped.
		if( m_pVB != null || m_pIB != null )
			return -1;

		m_dwNumBytesPerVertex = ISGlobal.GetNumBytesInFVF( dwFVF );
		m_dwRowFloatCount = m_dwNumBytesPerVertex / 4;
		m_dwNumVertices = dwNumVertices;
		m_dwNumFaces = dwNumFaces;

		m_pVB = ByteBuffer.allocateDirect( m_dwNumBytesPerVertex * dwNumVertices ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
		m_pIB = ByteBuffer.allocateDirect( dwNumFaces * 3 * 2 ).order( ByteOrder.nativeOrder() ).asShortBuffer();

		m_dwFVF = dwFVF;

		return ISConstants.ISS_SUCCESS;
	}

	/**
	 * Rejects a per-vertex weight count above MAX_BLENDWEIGHT_PER_VERTEX, then creates blank
	 * influences. Names must be set through SetInfluenceNames before SetInfluence or
	 * GetInfluenceByName, because both call methods on each entry's name.
	 */
	public int ToSkinnedMesh( int dwNumInfluences, int dwMaxWeightPerVertex )
	{
		if( dwMaxWeightPerVertex > ISConstants.MAX_BLENDWEIGHT_PER_VERTEX )
			return ISConstants.ISE_INVALID_PARAMETER;

		m_dwNumInfluences = dwNumInfluences;
		m_pInfluences = new SInfluence[m_dwNumInfluences];
		for( int i = 0; i < m_dwNumInfluences; ++i )
		{
			m_pInfluences[i] = new SInfluence();
			m_pInfluences[i].name = null;
			m_pInfluences[i].pJoint = null;
		}

		m_dwMaxWeightPerVertex = dwMaxWeightPerVertex;

		m_bSkinned = true;

		// Aliases each influence's mMatrix; this is the array DrawMe hands to programState.
		m_ppBlendMatrices = new CMatrix[m_dwNumInfluences];
		for( int i = 0; i < m_dwNumInfluences; ++i )
		{
			m_ppBlendMatrices[i] = m_pInfluences[i].mMatrix;
		}

		return ISConstants.ISS_SUCCESS;
	}

	/**
	 * Copies packed x,y,z triples into the start of each row and leaves the other fields
	 * untouched. pData needs at least 3 * vertex count floats; vertex 2 reads pData[6..8].
	 */
	public int SetPoints( float[] pData )
	{
		if( m_pVB == null )
			return ISConstants.ISE_NOT_INITIALIZED;
		for( int x = 0; x < m_dwNumVertices; x++ )
		{
			m_pVB.position( x * m_dwRowFloatCount );
			m_pVB.put( pData, ( x * 3 ), 3 );
		}
		return ISConstants.ISS_SUCCESS;
	}

	/**
	 * Returns a new heap buffer of packed positions, 12 bytes per vertex, rewound to 0 for
	 * reading. It moves m_pVB's position as a side effect.
	 */
	public FloatBuffer GetPoints()
	{
		if( m_pVB == null )
			return null;

		FloatBuffer pFB = ByteBuffer.allocate( m_dwNumVertices * 12 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
		float[] f = new float[3];
		for( int i = 0; i < m_dwNumVertices; ++i )
		{
			m_pVB.position( i * m_dwRowFloatCount );
			m_pVB.get( f, 0, 3 );
			pFB.put( f, 0, 3 );
		}
		pFB.position( 0 );
		return pFB;
	}

	/**
	 * Each pOut element must already be allocated, because only its fields are assigned.
	 */
	public int GetPoints( CVector3[] pOut )
	{
		if( m_pVB == null )
			return ISConstants.ISE_NOT_INITIALIZED;

		for( int i = 0; i < m_dwNumVertices; ++i )
		{
			m_pVB.position( i * m_dwRowFloatCount );
			pOut[i].X = m_pVB.get();
			pOut[i].Y = m_pVB.get();
			pOut[i].Z = m_pVB.get();
		}
		return ISConstants.ISS_SUCCESS;
	}

	/**
	 * Always copies exactly faces * 3 indices from the start of pData, overwriting the whole index
	 * buffer.
	 */
	public int SetFaces( short[] pData )
	{
		if( m_pIB == null )
			return ISConstants.ISE_NOT_INITIALIZED;

		m_pIB.position( 0 );
		m_pIB.put( pData, 0, m_dwNumFaces * 3 );

		return ISConstants.ISS_SUCCESS;
	}

	/**
	 * pOut needs room for faces * 3 shorts.
	 */
	public int GetFaces( short[] pOut )
	{
		if( m_pIB == null )
			return ISConstants.ISE_NOT_INITIALIZED;

		m_pIB.position( 0 );
		m_pIB.get( pOut, 0, m_dwNumFaces * 3 );

		return ISConstants.ISS_SUCCESS;
	}

	/**
	 * Writes each vertex's weights and then its matrix indices as floats, starting at the blend
	 * offset for the current max weight count. Any count other than 2 to 4 fails, so ToSkinnedMesh
	 * must run first. A vertex with more weights than allowed is insertion-sorted by descending
	 * weight, with indices carried along. The top N are kept and the dropped weight is spread
	 * evenly: with N = 2 and weights 0.5, 0.3, 0.2, the sum is 0.8, so each gains 0.1, giving 0.6
	 * and 0.4. The caller's arrays are changed in place.
	 */
	public int SetBlendWeights( SVertexBlendData[] pBWs )
	{
		if( m_pVB == null )
			return ISConstants.ISE_NOT_INITIALIZED;

		int iOffsetBW;
		switch( m_dwMaxWeightPerVertex )
		{
		case 2:
			iOffsetBW = ISGlobal.GetOffsetInFVF( m_dwFVF, ISConstants.FVF_B2 );
			break;

		case 3:
			iOffsetBW = ISGlobal.GetOffsetInFVF( m_dwFVF, ISConstants.FVF_B3 );
			break;

		case 4:
			iOffsetBW = ISGlobal.GetOffsetInFVF( m_dwFVF, ISConstants.FVF_B4 );
			break;

		default:
			return ISConstants.ISE_INVALID_DATA;
		}

		// Scratch used to widen the byte matrix indices to floats, since they are stored as float
		// attributes in the row.
		float[] fIndices = new float[m_dwMaxWeightPerVertex];
		iOffsetBW /= 4; // convert to offset in floats

		for( int x = 0; x < m_dwNumVertices; x++ )
		{
			if( pBWs[x].dwNumBlend > m_dwMaxWeightPerVertex )
			{
				// sort blend weights and indices based on weights
				float f;
				for( int y = 1; y < pBWs[x].dwNumBlend; y++ )
				{
					f = pBWs[x].fBlends[y];
					int iLoc = y;
					byte bIndex = pBWs[x].bMatIndices[y];
					while( iLoc != 0 && pBWs[x].fBlends[iLoc - 1] < f )
					{
						pBWs[x].fBlends[iLoc] = pBWs[x].fBlends[iLoc - 1];
						pBWs[x].bMatIndices[iLoc] = pBWs[x].bMatIndices[iLoc - 1];
						iLoc--;
					}
					pBWs[x].fBlends[iLoc] = f;
					pBWs[x].bMatIndices[iLoc] = bIndex;
				}

				// sum of all weights
				float fSum = 0.0f;
				for( int y = 0; y < m_dwMaxWeightPerVertex; y++ )
					fSum += pBWs[x].fBlends[y];

				// distribute lost weight
				f = ( 1.0f - fSum ) / m_dwMaxWeightPerVertex;
				for( int y = 0; y < m_dwMaxWeightPerVertex; y++ )
				{
					pBWs[x].fBlends[y] = pBWs[x].fBlends[y] + f;
				}
			}

			// set blend weights
			m_pVB.position( ( x * m_dwRowFloatCount ) + iOffsetBW );
			m_pVB.put( pBWs[x].fBlends, 0, m_dwMaxWeightPerVertex );

			// set matrix indices
			for( int y = 0; y < m_dwMaxWeightPerVertex; y++ )
				fIndices[y] = pBWs[x].bMatIndices[y];
			// Continues from where the weights ended, so the layout relies on the indices directly
			// following the weights in each row.
			m_pVB.put( fIndices, 0, m_dwMaxWeightPerVertex );

		}

		return ISConstants.ISS_SUCCESS;
	}

	/**
	 * Reverses SetBlendWeights: fBWs and fBIs each need vertex count * max weight floats. The
	 * second get continues from the position the first left, matching the weights-then-indices
	 * layout.
	 */
	public int GetBlendWeights( float[] fBWs, float[] fBIs )
	{
		if( m_pVB == null )
			return ISConstants.ISE_NOT_INITIALIZED;

		int iOffsetBW;
		switch( m_dwMaxWeightPerVertex )
		{
		case 2:
			iOffsetBW = ISGlobal.GetOffsetInFVF( m_dwFVF, ISConstants.FVF_B2 );
			break;

		case 3:
			iOffsetBW = ISGlobal.GetOffsetInFVF( m_dwFVF, ISConstants.FVF_B3 );
			break;

		case 4:
			iOffsetBW = ISGlobal.GetOffsetInFVF( m_dwFVF, ISConstants.FVF_B4 );
			break;

		default:
			return ISConstants.ISE_INVALID_DATA;
		}

		iOffsetBW /= 4; // convert to offset in floats

		for( int i = 0; i < m_dwNumVertices; ++i )
		{
			m_pVB.position( ( i * m_dwRowFloatCount ) + iOffsetBW );
			m_pVB.get( fBWs, i * m_dwMaxWeightPerVertex, m_dwMaxWeightPerVertex );
			m_pVB.get( fBIs, i * m_dwMaxWeightPerVertex, m_dwMaxWeightPerVertex );
		}

		return ISConstants.ISS_SUCCESS;
	}

	/**
	 * pNames needs at least as many entries as there are influences, and index i names influence
	 * i.
	 */
	public int SetInfluenceNames( String[] pNames )
	{
		if( m_pInfluences == null || !m_bSkinned )
			return ISConstants.ISE_NOT_INITIALIZED;

		for( int i = 0; i < m_dwNumInfluences; ++i )
			m_pInfluences[i].name = pNames[i];

		return ISConstants.ISS_SUCCESS;
	}

	/**
	 * Finds the first influence whose name matches ignoring case. It stores the caller's joint
	 * object itself, then combines its own joint offset with the incoming one through a temporary
	 * that is copied back. Returns data-not-found if no name matches.
	 */
	public int SetInfluence( SInfluence pInfl )
	{
		if( m_pInfluences == null || !m_bSkinned )
			return ISConstants.ISE_NOT_INITIALIZED;

		for( int i = 0; i < m_dwNumInfluences; ++i )
		{
			if( m_pInfluences[i].name.equalsIgnoreCase( pInfl.name ) )
			{
				CMatrix mTmp = new CMatrix();
				m_pInfluences[i].pJoint = pInfl.pJoint;
				m_pInfluences[i].mJointOffset.Multiply( pInfl.mJointOffset, mTmp );
				m_pInfluences[i].mJointOffset.SetTo( mTmp );

				return ISConstants.ISS_SUCCESS;
			}
		}
		return ISConstants.ISE_DATA_NOT_FOUND;
	}

	public SInfluence GetInfluence( int iIndex )
	{
		// Returns null when not skinned or when the index is past the last influence.
		return ( m_pInfluences == null || !m_bSkinned || iIndex > ( m_dwNumInfluences - 1 ) ) ? null : m_pInfluences[iIndex];
	}

	/**
	 * Unlike SetInfluence, this compares names case-sensitively.
	 */
	public SInfluence GetInfluenceByName( String name )
	{
		if( m_pInfluences == null || !m_bSkinned )
			return null;

		for( int i = 0; i < m_dwNumInfluences; ++i )
		{
			if( m_pInfluences[i].name.equals( name ) )
				return m_pInfluences[i];
		}

		return null;
	}

	/**
	 * Recomputes each influence's mMatrix from its joint offset and current joint, using the
	 * pJoint stored by SetInfluence. Because m_ppBlendMatrices aliases these matrices, the state
	 * set in DrawMe sees the new values.
	 */
	public void UpdateBlendMatrices()
	{
		for( int i = 0; i < m_dwNumInfluences; ++i )
			m_pInfluences[i].mJointOffset.Multiply( m_pInfluences[i].pJoint, m_pInfluences[i].mMatrix );
	}

	/**
	 * Same pattern as SetPoints, but writing at the FVF normal offset, converted from bytes to
	 * floats.
	 */
	public int SetNormals( float[] pData )
	{
		if( m_pVB == null )
			return ISConstants.ISE_NOT_INITIALIZED;

		int iOffset = ISGlobal.GetOffsetInFVF( m_dwFVF, ISConstants.FVF_NORMAL );
		iOffset /= 4; // convert to offset in floats

		for( int x = 0; x < m_dwNumVertices; x++ )
		{
			m_pVB.position( ( x * m_dwRowFloatCount ) + iOffset );
			m_pVB.put( pData, ( x * 3 ), 3 );
		}
		return ISConstants.ISS_SUCCESS;
	}

	/**
	 * Packs the normals into a new rewound heap buffer, 12 bytes per vertex.
	 */
	public FloatBuffer GetNormals()
	{
		if( m_pVB == null )
			return null;

		FloatBuffer pFB = ByteBuffer.allocate( m_dwNumVertices * 12 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();

		int iOffset = ISGlobal.GetOffsetInFVF( m_dwFVF, ISConstants.FVF_NORMAL );
		iOffset /= 4; // convert to offset in floats

		float[] f = new float[3];
		for( int i = 0; i < m_dwNumVertices; ++i )
		{
			m_pVB.position( ( i * m_dwRowFloatCount ) + iOffset );
			m_pVB.get( f, 0, 3 );
			pFB.put( f, 0, 3 );
		}
		pFB.position( 0 );
		return pFB;

	}

	/**
	 * Reads each normal, seeks back to the same row offset and writes the normalized result over
	 * it.
	 */
	public void NormalizeNormals()
	{
		if( m_pVB == null )
			return;

		int iOffset = ISGlobal.GetOffsetInFVF( m_dwFVF, ISConstants.FVF_NORMAL );
		CVector3 v = new CVector3();
		iOffset /= 4; // convert to offset in floats
		for( int x = 0; x < m_dwNumVertices; x++ )
		{
			m_pVB.position( x * m_dwRowFloatCount + iOffset );
			v.X = m_pVB.get();
			v.Y = m_pVB.get();
			v.Z = m_pVB.get();

			m_pVB.position( x * m_dwRowFloatCount + iOffset );
			v.Normalize();
			m_pVB.put( v.X );
			m_pVB.put( v.Y );
			m_pVB.put( v.Z );
		}
	}

	/**
	 * Negates each normal in place, using the same read, seek back and write steps as
	 * NormalizeNormals.
	 */
	public void ReverseNormals()
	{
		if( m_pVB == null )
			return;

		int iOffset = ISGlobal.GetOffsetInFVF( m_dwFVF, ISConstants.FVF_NORMAL );
		CVector3 v = new CVector3();
		iOffset /= 4; // convert to offset in floats
		for( int x = 0; x < m_dwNumVertices; x++ )
		{
			m_pVB.position( x * m_dwRowFloatCount + iOffset );
			v.X = m_pVB.get();
			v.Y = m_pVB.get();
			v.Z = m_pVB.get();

			m_pVB.position( x * m_dwRowFloatCount + iOffset );
			v.X = -v.X;
			v.Y = -v.Y;
			v.Z = -v.Z;
			m_pVB.put( v.X );
			m_pVB.put( v.Y );
			m_pVB.put( v.Z );
		}
	}

	// Stage = 0 or 1
	public int SetTexCoord2D( int dwStage, float[] fUs, float[] fVs )
	{
		// Any stage other than 0 uses the stage-1 offset. U and V go into two adjacent floats, so
		// vertex 3 gets fUs[3] followed by fVs[3].
		if( m_pVB == null )
			return ISConstants.ISE_NOT_INITIALIZED;

		int iOffset;
		if( dwStage == 0 )
			iOffset = ISGlobal.GetOffsetInFVF( m_dwFVF, ISConstants.FVF_TEX02D );
		else
			iOffset = ISGlobal.GetOffsetInFVF( m_dwFVF, ISConstants.FVF_TEX12D );

		iOffset /= 4; // convert to offset in floats

		for( int iVertex = 0; iVertex < m_dwNumVertices; iVertex++ )
		{
			m_pVB.position( ( iVertex * m_dwRowFloatCount ) + iOffset );
			m_pVB.put( fUs, iVertex, 1 );
			m_pVB.put( fVs, iVertex, 1 );
		}
		return ISConstants.ISS_SUCCESS;
	}

	/**
	 * Before triangulation, pFaceData lists each polygon as a vertex count followed by that many
	 * indices. Afterwards it holds plain triples, with one material index per triangle.
	 */
	public class SFaceData
	{
		public Integer[] pFaceData;
		public Integer[] pMaterialIndices;
		public int iNumFaces;

		public SFaceData()
		{
			pFaceData = null;
			pMaterialIndices = null;
			iNumFaces = 0;
		}
	}

	/**
	 * Splits each polygon into a fan around its first vertex, and every triangle inherits its
	 * polygon's material. For [4,10,11,12,13, 3,14,15,16] the output is (10,11,12), (10,12,13) and
	 * (14,15,16), so iNumFaces is 3. A polygon with fewer than 3 vertices makes the method return
	 * null.
	 */
	public SFaceData TriangulateFaces( SFaceData pInData )
	{
		ArrayList<Integer> faces = new ArrayList<Integer>();
		ArrayList<Integer> matIndices = new ArrayList<Integer>();

		int iCurPosFace = 0;
		int iCurPosMat = 0;
		for( int i = 0; i < pInData.iNumFaces; i++ )
		{
			int iNumFaceVertices = pInData.pFaceData[iCurPosFace];
			if( iNumFaceVertices > 3 )
			{
				// Now points at the polygon's first index, the fan's shared corner; iMiddle walks
				// the remaining edge pairs.
				iCurPosFace++;
				int iMiddle = iCurPosFace + 1;
				for( int j = 0; j < iNumFaceVertices - 2; j++ )
				{
					faces.add( pInData.pFaceData[iCurPosFace] );
					faces.add( pInData.pFaceData[iMiddle] );
					faces.add( pInData.pFaceData[iMiddle + 1] );
					matIndices.add( pInData.pMaterialIndices[iCurPosMat] );
					iMiddle++;
				}
				// Skips past all of this polygon's indices to the next count entry.
				iCurPosFace += iNumFaceVertices;
				iCurPosMat++;
			}
			else
			{
				if( iNumFaceVertices != 3 )
					return null;

				iCurPosFace++;
				faces.add( pInData.pFaceData[iCurPosFace] );
				faces.add( pInData.pFaceData[iCurPosFace + 1] );
				faces.add( pInData.pFaceData[iCurPosFace + 2] );
				matIndices.add( pInData.pMaterialIndices[iCurPosMat++] );
				iCurPosFace += 3;
			}
		}

		SFaceData data = new SFaceData();
		data.iNumFaces = faces.size() / 3;
		data.pFaceData = new Integer[faces.size()];
		data.pFaceData = faces.toArray( data.pFaceData );

		data.pMaterialIndices = new Integer[matIndices.size()];
		data.pMaterialIndices = matIndices.toArray( data.pMaterialIndices );

		return data;
	}

	/**
	 * With one subset, the faces keep their order and piIndices is ignored. Otherwise faces are
	 * regrouped by material so each subset is one contiguous range. For indices [1,0,1], subset 0
	 * holds face 1 (start 0, count 1) and subset 1 holds faces 0 and 2 (start 1, count 2). Subsets
	 * are appended to the existing list, and the result is written through SetFaces.
	 */
	public int GenerateSubsets( int iNumSubsets, Integer[] piFaces, Integer[] piIndices, CMaterial[] ppMtls )
	{
		if( m_pIB == null )
			return ISConstants.ISE_NOT_INITIALIZED;

		SMeshSubset ms = new SMeshSubset();
		int dwFaceIndex;

		short[] pwFaceCopy = new short[m_dwNumFaces * 3];
		if( iNumSubsets == 1 )
		{
			ms.pMaterial = ppMtls[0];
			ms.dwFaceCount = m_dwNumFaces;
			ms.dwStartIndex = 0;
			ms.bHasAlpha = false;

			m_Subsets.add( ms );

			for( int j = 0; j < m_dwNumFaces; j++ )
			{
				pwFaceCopy[j * 3] = piFaces[j * 3].shortValue();
				pwFaceCopy[j * 3 + 1] = piFaces[j * 3 + 1].shortValue();
				pwFaceCopy[j * 3 + 2] = piFaces[j * 3 + 2].shortValue();
			}
		}
		else
		{
			dwFaceIndex = 0;
			for( int i = 0; i < iNumSubsets; i++ )
			{
				// each subset needs its own entry
				ms = new SMeshSubset();
				ms.pMaterial = ppMtls[i];
				ms.bHasAlpha = false;
				ms.dwStartIndex = dwFaceIndex;
				// Scans every face once per subset. A face whose material index matches no subset
				// is not copied, and its slots stay zero at the end of the buffer.
				for( int j = 0; j < m_dwNumFaces; j++ )
				{
					if( piIndices[j] == i )
					{
						pwFaceCopy[dwFaceIndex * 3] = piFaces[j * 3].shortValue();
						pwFaceCopy[dwFaceIndex * 3 + 1] = piFaces[j * 3 + 1].shortValue();
						pwFaceCopy[dwFaceIndex * 3 + 2] = piFaces[j * 3 + 2].shortValue();
						dwFaceIndex++;
					}
				}
				ms.dwFaceCount = dwFaceIndex - ms.dwStartIndex;

				m_Subsets.add( ms );
			}
		}

		return SetFaces( pwFaceCopy );
	}

	public CMaterial GetMaterial( int dwIndex )
	{
		return m_Subsets.get( dwIndex ).pMaterial;
	}

	/**
	 * Writes each subset's material from iStartIndex onward and returns the next free slot, so
	 * calls can be chained across meshes. Starting at 3 with 2 subsets fills slots 3 and 4 and
	 * returns 5.
	 */
	public int GetMaterials( CMaterial[] ppMtls, int iStartIndex )
	{
		int dwNum = m_Subsets.size();
		for( int i = 0; i < dwNum; ++i )
		{
			ppMtls[iStartIndex] = m_Subsets.get( i ).pMaterial;
			iStartIndex++;
		}

		return iStartIndex;
	}

	public void SetMaterial( int dwIndex, CMaterial pMtl )
	{
		m_Subsets.get( dwIndex ).pMaterial = pMtl;
	}

	/**
	 * Mirror of GetMaterials: consumes one array entry per subset and returns the next unread
	 * index.
	 */
	public int SetMaterials( CMaterial[] ppMtls, int iStartIndex )
	{
		int dwNum = m_Subsets.size();
		for( int i = 0; i < dwNum; ++i )
		{
			m_Subsets.get( i ).pMaterial = ppMtls[iStartIndex];
			iStartIndex++;
		}

		return iStartIndex;
	}

	/**
	 * Matches by reference, not by name.
	 */
	@Override
	public void ReplaceMaterial( CMaterial pMtl1, CMaterial pMtl2 )
	{
		int dwNum = m_Subsets.size();
		for( int i = 0; i < dwNum; ++i )
			if( m_Subsets.get( i ).pMaterial == pMtl1 )
				m_Subsets.get( i ).pMaterial = pMtl2;
	}

	/**
	 * True when any subset uses this exact material object.
	 */
	@Override
	public boolean UseMaterial( CMaterial pMtl )
	{
		int dwNum = m_Subsets.size();
		for( int i = 0; i < dwNum; ++i )
			if( m_Subsets.get( i ).pMaterial == pMtl )
				return true;

		return false;
	}

	/**
	 * Sets the index buffer's position to the subset's first index, because glDrawElements reads
	 * client-side indices from the buffer's current position. The material is bound before the
	 * draw and ended after it.
	 */
	public void DrawSubset( int dwIndex )
	{
		SMeshSubset pMS = m_Subsets.get( dwIndex );
		pMS.pMaterial.Set();

		m_pIB.position( pMS.dwStartIndex * 3 );
		GLES20.glDrawElements( GLES20.GL_TRIANGLES, pMS.dwFaceCount * 3, GLES20.GL_UNSIGNED_SHORT, m_pIB );

		pMS.pMaterial.End();
	}

	/**
	 * Skinned meshes rebuild their blend matrices on every draw.
	 */
	@Override
	public void DrawMe( CMatrix pM )
	{
		ISGlobal.programState.mWorld = pM;
		ISGlobal.programState.vertexBuffer = m_pVB;

		int dwNum = m_Subsets.size();

		if( m_bSkinned )
		{
			UpdateBlendMatrices();

			ISGlobal.programState.iNumBlendMatrices = m_dwNumInfluences;
			ISGlobal.programState.pBlendMats = m_ppBlendMatrices;
		}
		int i;
		// Opaque subsets are drawn first, so the alpha subsets drawn in the second loop blend over
		// them.
		for( i = 0; i < dwNum; i++ )
		{
			if( !m_Subsets.get( i ).bHasAlpha )
			{
				DrawSubset( i );
			}
		}
		for( i = 0; i < dwNum; i++ )
		{
			if( m_Subsets.get( i ).bHasAlpha )
			{
				DrawSubset( i );
			}
		}
	}

	/**
	 * Transforms each position by pM as a point (w = 1) and keeps component-wise minima and
	 * maxima, seeded from vertex 0. It assumes the buffer exists and holds at least one vertex.
	 */
	void GetLimits( CMatrix pM, CVector3 pMin, CVector3 pMax )
	{
		CVector3 v = new CVector3();
		CVector3 v2 = new CVector3();

		m_pVB.position( 0 );
		v.X = m_pVB.get();
		v.Y = m_pVB.get();
		v.Z = m_pVB.get();
		pM.MultiplyV3( v, pMin, 1.0f );
		pMax.X = pMin.X;
		pMax.Y = pMin.Y;
		pMax.Z = pMin.Z;

		for( int i = 1; i < m_dwNumVertices; i++ )
		{
			m_pVB.position( i * m_dwRowFloatCount );
			v.X = m_pVB.get();
			v.Y = m_pVB.get();
			v.Z = m_pVB.get();

			pM.MultiplyV3( v, v2, 1.0f );

			if( v2.X > pMax.X ) pMax.X = v2.X;
			if( v2.X < pMin.X ) pMin.X = v2.X;

			if( v2.Y > pMax.Y ) pMax.Y = v2.Y;
			if( v2.Y < pMin.Y ) pMin.Y = v2.Y;

			if( v2.Z > pMax.Z ) pMax.Z = v2.Z;
			if( v2.Z < pMin.Z ) pMin.Z = v2.Z;
		}
	}

	/**
	 * Finds the transformed vertex farthest from pPoint. Only a strictly greater distance replaces
	 * the current one, so ties keep the earlier vertex.
	 */
	public void GetFarPoint( CMatrix pM, CVector3 pPoint, CVector3 pFarPt )
	{
		float fDist, fTmp, x, y, z;
		CVector3 v = new CVector3();
		CVector3 v2 = new CVector3();

		m_pVB.position( 0 );
		v.X = m_pVB.get();
		v.Y = m_pVB.get();
		v.Z = m_pVB.get();

		pM.MultiplyV3( v, pFarPt, 1.0f ); // first point as far point

		x = pFarPt.X - pPoint.X;
		y = pFarPt.Y - pPoint.Y;
		z = pFarPt.Z - pPoint.Z;
		fDist = (float) Math.sqrt( x * x + y * y + z * z );

		for( int i = 1; i < m_dwNumVertices; i++ ) // get distance from center
		{
			m_pVB.position( i * m_dwRowFloatCount );
			v.X = m_pVB.get();
			v.Y = m_pVB.get();
			v.Z = m_pVB.get();

			pM.MultiplyV3( v, v2, 1.0f );

			x = v2.X - pPoint.X;
			y = v2.Y - pPoint.Y;
			z = v2.Z - pPoint.Z;
			fTmp = (float) Math.sqrt( x * x + y * y + z * z );

			if( fTmp > fDist )
			{
				fDist = fTmp;
				pFarPt.X = v2.X;
				pFarPt.Y = v2.Y;
				pFarPt.Z = v2.Z;
			}
		}
	}

	/**
	 * Caches the box in pM space, then the vertex farthest from the box centre. GetBoundingSphere
	 * reads both later.
	 */
	public void UpdateBSInfo( CMatrix pM )
	{
		CVector3 v = new CVector3();

		GetLimits( pM, m_vMinLimit, m_vMaxLimit );

		v.X = ( m_vMinLimit.X + m_vMaxLimit.X ) * 0.5f;
		v.Y = ( m_vMinLimit.Y + m_vMaxLimit.Y ) * 0.5f;
		v.Z = ( m_vMinLimit.Z + m_vMaxLimit.Z ) * 0.5f;

		GetFarPoint( pM, v, m_vFarPoint );
	}

	/**
	 * Transforms the cached corners and far point by pM, centres the sphere between the corners
	 * and enlarges the radius by 5 percent. For corners (0,0,0) and (2,2,2) with a far point
	 * (2,2,2) and the identity matrix, the centre is (1,1,1) and the radius is about 1.732 * 1.05
	 * = 1.819.
	 */
	@Override
	public void GetBoundingSphere( SBoundingSphere pBS, CMatrix pM )
	{
		CVector3 vMin = new CVector3();
		CVector3 vMax = new CVector3();
		CVector3 vLimit = new CVector3();

		pM.MultiplyV3( m_vMinLimit, vMin, 1.0f );
		pM.MultiplyV3( m_vMaxLimit, vMax, 1.0f );

		vLimit.X = vMax.X - vMin.X;
		vLimit.Y = vMax.Y - vMin.Y;
		vLimit.Z = vMax.Z - vMin.Z;

		pBS.vCenter.X = ( vMax.X + vMin.X ) * 0.5f;
		pBS.vCenter.Y = ( vMax.Y + vMin.Y ) * 0.5f;
		pBS.vCenter.Z = ( vMax.Z + vMin.Z ) * 0.5f;

		pM.MultiplyV3( m_vFarPoint, vMax, 1.0f );
		vMin.X = vMax.X - pBS.vCenter.X;
		vMin.Y = vMax.Y - pBS.vCenter.Y;
		vMin.Z = vMax.Z - pBS.vCenter.Z;

		pBS.fRadius = (float) Math.sqrt( vMin.X * vMin.X + vMin.Y * vMin.Y + vMin.Z * vMin.Z ) * 1.05f;
	}

	@Override
	public boolean HasAlpha()
	{
		return bHasAlpha;
	}

	public boolean IsSkinned()
	{
		return m_bSkinned;
	}

	public int GetNumFaces()
	{
		return m_dwNumFaces;
	}

	public int GetNumVertices()
	{
		return m_dwNumVertices;
	}

	public int GetNumMaterials()
	{
		return m_Subsets.size();
	}

	/**
	 * Copies positions and indices out of the GL buffers for picking. Any result below 1 counts as
	 * failure and leaves the copies null, so the next intersect call tries again.
	 */
	protected int GenerateCDData()
	{
		int iResult = ISConstants.ISS_SUCCESS, iRet;

		m_pCDVertices = new CVector3[m_dwNumVertices];
		for( int i = 0; i < m_dwNumVertices; ++i )
			m_pCDVertices[i] = new CVector3();

		iRet = GetPoints( m_pCDVertices );
		if( iRet < 1 )
		{
			m_pCDVertices = null;
			iResult = iRet;
		}
		else
		{
			m_pCDFaces = new short[m_dwNumFaces * 3];
			iRet = GetFaces( m_pCDFaces );
			if( iRet < 1 )
			{
				m_pCDVertices = null;
				m_pCDFaces = null;
				iResult = iRet;
			}
		}
		return iResult;
	}

	// tmp vars to avoid creating it each time in NearestIntersect
	private static CMatrix m_mTmp = new CMatrix();
	/**
	 * These scratch values are static, so all meshes and both intersect methods share them; calls
	 * running at the same time would overwrite each other's values.
	 */
	private static CVector3 vRayPos = new CVector3();
	private static CVector3 vRayDir = new CVector3();
	private static CVector3 vP = new CVector3();
	private static CVector3 vE1 = new CVector3();
	private static CVector3 vE2 = new CVector3();
	private static CVector3 vS = new CVector3();

	/**
	 * Runs a Möller–Trumbore ray-triangle test on every face. The ray is first moved into mesh
	 * space through the inverse of pMat, with the origin as a point and the direction as a vector.
	 * The hit with the smallest absolute ray parameter wins, so hits behind the origin also count.
	 * pfDist[0] starts at -100000 and stays there when nothing is hit. pTri, if given, receives
	 * the winning corners, transformed by pMat when one is supplied.
	 */
	public boolean NearestIntersect( CVector3 pRayPos, CVector3 pRayDir, CMatrix pMat, float[] pfDist, CVector3[] pTri )
	{
		if( ( m_pCDVertices == null || m_pCDFaces == null ) )
		{
			if( GenerateCDData() < 1 )
				return false;
		}

		boolean bResult = false;
		pfDist[0] = -100000.0f;

		if( pMat == null )
		{
			vRayPos.SetTo( pRayPos );
			vRayDir.SetTo( pRayDir );
		}
		else
		{
			pMat.Inverse( m_mTmp );
			m_mTmp.MultiplyV3( pRayPos, vRayPos, 1.0f );
			m_mTmp.MultiplyV3( pRayDir, vRayDir, 0.0f );
		}

		CVector3 t0;
		float fDist, fA, fF, fU, fV;
		for( int i = 0; i < m_dwNumFaces; i++ )
		{
			t0 = m_pCDVertices[m_pCDFaces[i * 3]];
			vE1.X = m_pCDVertices[m_pCDFaces[i * 3 + 1]].X - t0.X;
			vE1.Y = m_pCDVertices[m_pCDFaces[i * 3 + 1]].Y - t0.Y;
			vE1.Z = m_pCDVertices[m_pCDFaces[i * 3 + 1]].Z - t0.Z;

			vE2.X = m_pCDVertices[m_pCDFaces[i * 3 + 2]].X - t0.X;
			vE2.Y = m_pCDVertices[m_pCDFaces[i * 3 + 2]].Y - t0.Y;
			vE2.Z = m_pCDVertices[m_pCDFaces[i * 3 + 2]].Z - t0.Z;

			vRayDir.Cross( vE2, vP );

			fA = vE1.Dot( vP );
			// A near-zero determinant means the ray lies parallel to the triangle's plane, and
			// dividing by it would blow up.
			if( fA > -0.0001f && fA < 0.0001f )
				continue; // the tri is parallel to the ray

			fF = 1.0f / fA;
			vS.X = vRayPos.X - t0.X;
			vS.Y = vRayPos.Y - t0.Y;
			vS.Z = vRayPos.Z - t0.Z;

			fU = fF * vS.Dot( vP );

			// u and v are barycentric coordinates; the point is inside only when u and v are
			// non-negative and u + v is at most 1.
			if( ( fU < 0.0f ) || ( fU > 1.0f ) )
				continue;

			vS.Cross( vE1, vP );
			fV = fF * vRayDir.Dot( vP );

			if( ( fV < 0.0f ) || ( fU + fV > 1.0f ) )
				continue;

			// Distance along the ray in units of the mesh-space direction's length, not
			// necessarily world units.
			fDist = fF * vE2.Dot( vP );

			if( Math.abs( fDist ) < Math.abs( pfDist[0] ) )
			{
				bResult = true;
				pfDist[0] = fDist;
				if( pTri != null )
					AssignTri( pTri, pMat, i * 3 );
			}
		}

		return bResult;
	}

	/**
	 * Same test as NearestIntersect, but it prefers the nearest hit in front of the origin and
	 * uses a hit behind the origin only while no front hit has been found. For hits at -2, 5 and
	 * 3, the value goes -2, then 5 because the stored value is negative, then 3.
	 */
	public boolean NearestIntersectPos( CVector3 pRayPos, CVector3 pRayDir, CMatrix pMat, float[] pfDist, CVector3[] pTri )
	{
		if( ( m_pCDVertices == null || m_pCDFaces == null ) )
		{
			if( GenerateCDData() < 1 )
				return false;
		}

		boolean bResult = false;
		pfDist[0] = -100000.0f;

		if( pMat == null )
		{
			vRayPos.SetTo( pRayPos );
			vRayDir.SetTo( pRayDir );
		}
		else
		{
			pMat.Inverse( m_mTmp );
			m_mTmp.MultiplyV3( pRayPos, vRayPos, 1.0f );
			m_mTmp.MultiplyV3( pRayDir, vRayDir, 0.0f );
		}

		CVector3 t0;
		float fDist, fA, fF, fU, fV;
		for( int i = 0; i < m_dwNumFaces; i++ )
		{
			t0 = m_pCDVertices[m_pCDFaces[i * 3]];
			vE1.X = m_pCDVertices[m_pCDFaces[i * 3 + 1]].X - t0.X;
			vE1.Y = m_pCDVertices[m_pCDFaces[i * 3 + 1]].Y - t0.Y;
			vE1.Z = m_pCDVertices[m_pCDFaces[i * 3 + 1]].Z - t0.Z;

			vE2.X = m_pCDVertices[m_pCDFaces[i * 3 + 2]].X - t0.X;
			vE2.Y = m_pCDVertices[m_pCDFaces[i * 3 + 2]].Y - t0.Y;
			vE2.Z = m_pCDVertices[m_pCDFaces[i * 3 + 2]].Z - t0.Z;

			vRayDir.Cross( vE2, vP );

			fA = vE1.Dot( vP );
			if( fA > -0.0001f && fA < 0.0001f )
				continue; // the tri is parallel to the ray

			fF = 1.0f / fA;
			vS.X = vRayPos.X - t0.X;
			vS.Y = vRayPos.Y - t0.Y;
			vS.Z = vRayPos.Z - t0.Z;

			fU = fF * vS.Dot( vP );

			if( ( fU < 0.0f ) || ( fU > 1.0f ) )
				continue;

			vS.Cross( vE1, vP );
			fV = fF * vRayDir.Dot( vP );

			if( ( fV < 0.0f ) || ( fU + fV > 1.0f ) )
				continue;

			fDist = fF * vE2.Dot( vP );

			if( fDist > 0.0f )
			{
				if( fDist < pfDist[0] || pfDist[0] < 0.0f )
				{
					pfDist[0] = fDist;
					bResult = true;
					if( pTri != null )
						AssignTri( pTri, pMat, i * 3 );
				}
			}
			else
			{
				// Reached only for hits at or behind the origin. It succeeds only while the stored
				// value is still negative and this hit is closer to zero.
				if( fDist > pfDist[0] )
				{
					pfDist[0] = fDist;
					bResult = true;
					if( pTri != null )
						AssignTri( pTri, pMat, i * 3 );
				}
			}
		}

		return bResult;
	}

	/**
	 * iFace is the offset of the face's first index (face * 3), and the three pTri elements must
	 * already exist.
	 */
	private void AssignTri( CVector3[] pTri, CMatrix pMat, int iFace )
	{
		if( pMat == null )
		{
			pTri[0].SetTo( m_pCDVertices[m_pCDFaces[iFace]] );
			pTri[1].SetTo( m_pCDVertices[m_pCDFaces[iFace + 1]] );
			pTri[2].SetTo( m_pCDVertices[m_pCDFaces[iFace + 2]] );
		}
		else
		{
			pMat.MultiplyV3( m_pCDVertices[m_pCDFaces[iFace]], pTri[0], 1.0f );
			pMat.MultiplyV3( m_pCDVertices[m_pCDFaces[iFace + 1]], pTri[1], 1.0f );
			pMat.MultiplyV3( m_pCDVertices[m_pCDFaces[iFace + 2]], pTri[2], 1.0f );
		}
	}

	/**
	 * Looks for the texture in the texture directory if one is given, otherwise next to the model
	 * file, otherwise uses the bare file name.
	 */
	private CTexture CreateTexture( String fn, String strTexDir, String strPath )
	{
		String strTexPath;

		if( strTexDir != null )
			strTexPath = strTexDir + "/" + fn;
		else
		{
			String pd = ISGlobal.GetParentDirectory( strPath );
			if( pd != null )
				strTexPath = pd + "/" + fn;
			else
				strTexPath = fn;
		}

		return CDataManager.CreateTextureFromFile( strTexPath );
	}

	/**
	 * Reads chunks laid out as id int, size int, payload, starting at iReadLoc with absolute gets.
	 * iTotalRead counts each chunk's full size against iChunkSize. On success it returns the read
	 * position after the chunks; it returns -2 when triangulation fails and other codes for the
	 * remaining failures.
	 */
	public int LoadMesh( ByteBuffer bb, int iReadLoc, int iChunkSize, SLoadModelOptions pModelOptions, double dVersion )
	{
		int iTotalRead = 0;
		int iNumMaterials = 0;
		int iNumVertices = 0;
		int iID, iNumUVs, iNumUVSets = 0, iNumStr, i, iCS, iNumVerticesPerInfluence, iMaxNumBlends = 0, iNumInfluences = 0, iVertex,
				iNumTexPerMat, iTexFileNameLength, iRet;
		// Scratch for name strings. A terminator is written at bStr[length], so lengths must stay
		// below 260.
		byte[] bStr = new byte[260];
		byte bTmp;

		float[] pfVertices = null, pfNormals = null;
		float[][] ppfUs = null, ppfVs = null;
		float fWeight;
		boolean bLoadTex;

		CMaterial ppMaterials[] = null;
		CTexture pTexture;
		String[] pInfluenceNames = null;
		String s, mName;

		SFaceData origFaceData = new SFaceData();
		SFaceData faceData = new SFaceData();

		SVertexBlendData pBlendData[] = null;
		int dwFVF;

		// begin loading mesh info
		while( iTotalRead < iChunkSize )
		{
			iID = bb.getInt( iReadLoc );
			iReadLoc += 4;

			iCS = bb.getInt( iReadLoc );
			iReadLoc += 4;

			// Eight header bytes plus the declared payload, so the loop stops at the chunk's end
			// even when a handler skips data.
			iTotalRead += 4 + 4 + iCS; // iID, iCS, payload

			switch( iID )
			{
			// Vertex count followed by packed x,y,z floats; the float view reads in bb's byte
			// order.
			case C3DModel.ID_MESHVERTICES: // points
				iNumVertices = bb.getInt( iReadLoc );
				iReadLoc += 4;

				pfVertices = new float[iNumVertices * 3];
				bb.position( iReadLoc );
				FloatBuffer fb = bb.asFloatBuffer();

				fb.get( pfVertices, 0, iNumVertices * 3 );

				iReadLoc += iNumVertices * 3 * 4;
				break;

			case C3DModel.ID_MESHFACES: // faces
				origFaceData.iNumFaces = bb.getInt( iReadLoc );
				iReadLoc += 4;

				// The remaining payload after the count, in ints, is the polygon list format of
				// SFaceData. A 36-byte chunk gives 8 ints.
				int j = ( iCS - 4 ) / 4;

				origFaceData.pFaceData = new Integer[j];
				for( i = 0; i < j; i++ )
				{
					origFaceData.pFaceData[i] = bb.getInt( iReadLoc );
					iReadLoc += 4;
				}
				break;

			case C3DModel.ID_MESHTEXCOORDINATES: // uvs
				iNumUVs = bb.getInt( iReadLoc );
				iReadLoc += 4;
				// Files newer than 1.1 store a UV set count; older ones always have one set.
				if( dVersion > 1.1 )
				{
					iNumUVSets = bb.getInt( iReadLoc );
					iReadLoc += 4;
				}
				else
					iNumUVSets = 1;

				// allocate uv arrays
				int[] dimsUs = new int[] { iNumUVSets, iNumUVs };
				// Creates a rectangular float[sets][count]; the file stores each set as u,v pairs.
				ppfUs = (float[][]) Array.newInstance( float.class, dimsUs );

				int[] dimsVs = new int[] { iNumUVSets, iNumUVs };
				ppfVs = (float[][]) Array.newInstance( float.class, dimsVs );

				for( i = 0; i < iNumUVSets; i++ )
				{
					for( j = 0; j < iNumUVs; j++ )
					{
						ppfUs[i][j] = bb.getFloat( iReadLoc );
						iReadLoc += 4;
						ppfVs[i][j] = bb.getFloat( iReadLoc );
						iReadLoc += 4;
					}
				}
				break;

			case C3DModel.ID_MESHNORMALS: // normals
				// Overwrites the vertex count as well, so the last vertices, normals or blend
				// chunk read decides the count passed to Create.
				iNumVertices = bb.getInt( iReadLoc );
				iReadLoc += 4;

				pfNormals = new float[iNumVertices * 3];
				bb.position( iReadLoc );
				fb = bb.asFloatBuffer();

				fb.get( pfNormals, 0, iNumVertices * 3 );

				iReadLoc += iNumVertices * 3 * 4;
				break;

			case C3DModel.ID_MESHMATERIALS: // materials
				// Also overwrites the face count, since the materials chunk repeats it before the
				// per-face material indices.
				origFaceData.iNumFaces = bb.getInt( iReadLoc );
				iReadLoc += 4;

				iNumMaterials = bb.getInt( iReadLoc );
				iReadLoc += 4;

				origFaceData.pMaterialIndices = new Integer[origFaceData.iNumFaces];
				for( j = 0; j < origFaceData.iNumFaces; j++ )
				{
					origFaceData.pMaterialIndices[j] = bb.getInt( iReadLoc );
					iReadLoc += 4;
				}

				if( iNumMaterials > 0 )
				{
					ppMaterials = new CMaterial[iNumMaterials];

					for( i = 0; i < iNumMaterials; i++ )
					{
						bLoadTex = true;

						iNumStr = bb.getInt( iReadLoc );
						iReadLoc += 4;

						bStr[iNumStr] = 0;
						bb.position( iReadLoc );
						bb.get( bStr, 0, iNumStr );
						iReadLoc += iNumStr;

						// check if we should load materials
						if( pModelOptions.bLoadMaterials )
						{
							// check if we already have this or an equivalent material
							mName = new String( bStr, 0, iNumStr );

							boolean bFound = false;

							int dwNumLoaded = C3DModel.LoadedMaterials.size();
							int w;
							for( w = 0; w < dwNumLoaded; w++ )
							{
								if( C3DModel.LoadedMaterials.get( w ).name.equalsIgnoreCase( mName ) )
								{
									ppMaterials[i] = C3DModel.LoadedMaterials.get( w );
									bLoadTex = false;
									bFound = true;
									break;
								}
							}

							if( !bFound )
							{
								if( pModelOptions.bShareSameNameMaterials )
								{
									// see if we have a material with the same name
									CMaterial pMaterial = CDataManager.GetMaterialByName( mName );
									if( pMaterial != null )
									{
										ppMaterials[i] = pMaterial;
										bLoadTex = false;
										bFound = true;
									}
								}
							}

							if( !bFound )
							{
								ppMaterials[i] = new CMaterial();
								ppMaterials[i].name = mName;
								C3DModel.LoadedMaterials.add( ppMaterials[i] );
								CDataManager.materials.add( ppMaterials[i] );
							}

							// store material colors
							if( bLoadTex )
							{
								ppMaterials[i].Diffuse[0] = bb.getFloat( iReadLoc );
								iReadLoc += 4;
								ppMaterials[i].Diffuse[1] = bb.getFloat( iReadLoc );
								iReadLoc += 4;
								ppMaterials[i].Diffuse[2] = bb.getFloat( iReadLoc );
								iReadLoc += 4;
								ppMaterials[i].Diffuse[3] = bb.getFloat( iReadLoc );
								iReadLoc += 4;

								ppMaterials[i].Ambient[0] = bb.getFloat( iReadLoc );
								iReadLoc += 4;
								ppMaterials[i].Ambient[1] = bb.getFloat( iReadLoc );
								iReadLoc += 4;
								ppMaterials[i].Ambient[2] = bb.getFloat( iReadLoc );
								iReadLoc += 4;
								ppMaterials[i].Ambient[3] = bb.getFloat( iReadLoc );
								iReadLoc += 4;

								ppMaterials[i].Specular[0] = bb.getFloat( iReadLoc );
								iReadLoc += 4;
								ppMaterials[i].Specular[1] = bb.getFloat( iReadLoc );
								iReadLoc += 4;
								ppMaterials[i].Specular[2] = bb.getFloat( iReadLoc );
								iReadLoc += 4;
								ppMaterials[i].Specular[3] = bb.getFloat( iReadLoc );
								iReadLoc += 4;

								ppMaterials[i].Power = bb.getFloat( iReadLoc );
								iReadLoc += 4;

								ppMaterials[i].Emissive[0] = bb.getFloat( iReadLoc );
								iReadLoc += 4;
								ppMaterials[i].Emissive[1] = bb.getFloat( iReadLoc );
								iReadLoc += 4;
								ppMaterials[i].Emissive[2] = bb.getFloat( iReadLoc );
								iReadLoc += 4;
								ppMaterials[i].Emissive[3] = bb.getFloat( iReadLoc );
								iReadLoc += 4;
							}
							else
							{
								// well skip the material's colors
								iReadLoc += 4 * 4 * 4 + 4;
							}
						}
						else
						{
							// well just use the default material
							ppMaterials[i] = CDataManager.GetDefaultMaterial();
							iReadLoc += 4 * 4 * 4 + 4;
						}

						// Texture names are always read to advance the cursor, but are loaded only
						// for a newly created material. Texture j goes into slot j.
						if( dVersion > 1.1 )
						{
							// get number of textures
							iNumTexPerMat = bb.getInt( iReadLoc );
							iReadLoc += 4;

							for( j = 0; j < iNumTexPerMat; j++ )
							{
								// load texture filename
								iTexFileNameLength = bb.getInt( iReadLoc );
								iReadLoc += 4;

								bStr[iTexFileNameLength] = 0;
								bb.position( iReadLoc );
								bb.get( bStr, 0, iTexFileNameLength );
								iReadLoc += iTexFileNameLength;

								// check if we should load texture
								if( pModelOptions.bLoadMaterials && bLoadTex )
								{
									s = ISGlobal.GetOnlyFileName( new String( bStr, 0, iTexFileNameLength ) );

									// load texture
									pTexture = CreateTexture( s, pModelOptions.pTextureDirectory, pModelOptions.pPath );

									if( pTexture != null )
										ppMaterials[i].AddTexture( j, pTexture ); // add it as a new texture
								}
							}
						}
					}
				}

				break;

			case C3DModel.ID_NAME: // name
				iNumStr = bb.getInt( iReadLoc );
				iReadLoc += 4;

				bStr[iNumStr] = 0;
				bb.position( iReadLoc );
				bb.get( bStr, 0, iNumStr );

				cName = new String( bStr, 0, iNumStr );
				iReadLoc += iNumStr;
				break;

			case C3DModel.ID_BLENDDATA: // blend weights
				// When frames are not registered, the whole payload is skipped using the chunk
				// size.
				if( pModelOptions.bRegisterFrames )
				{
					iNumVertices = bb.getInt( iReadLoc );
					iReadLoc += 4;

					iNumInfluences = bb.getInt( iReadLoc );
					iReadLoc += 4;

					iMaxNumBlends = bb.getInt( iReadLoc );
					iReadLoc += 4;

					// read weights
					pBlendData = new SVertexBlendData[iNumVertices];
					for( i = 0; i < iNumVertices; i++ )
						pBlendData[i] = new SVertexBlendData();

					// For each influence, two ignored ints, a name, then pairs of vertex index and
					// weight. Each pair is appended to that vertex's list, tagged with the
					// influence number i.
					pInfluenceNames = new String[iNumInfluences];
					for( i = 0; i < iNumInfluences; i++ )
					{
						// skip two unused values
						bb.getInt( iReadLoc );
						iReadLoc += 4;
						bb.getInt( iReadLoc );
						iReadLoc += 4;

						// get influence name
						iNumStr = bb.getInt( iReadLoc );
						iReadLoc += 4;

						bStr[iNumStr] = 0;
						bb.position( iReadLoc );
						bb.get( bStr, 0, iNumStr );

						pInfluenceNames[i] = new String( bStr, 0, iNumStr );
						iReadLoc += iNumStr;

						iNumVerticesPerInfluence = bb.getInt( iReadLoc );
						iReadLoc += 4;

						for( j = 0; j < iNumVerticesPerInfluence; j++ )
						{
							iVertex = bb.getInt( iReadLoc );
							iReadLoc += 4;

							fWeight = bb.getFloat( iReadLoc );
							iReadLoc += 4;

							pBlendData[iVertex].fBlends[pBlendData[iVertex].dwNumBlend] = fWeight;
							pBlendData[iVertex].bMatIndices[pBlendData[iVertex].dwNumBlend] = (byte) i;
							pBlendData[iVertex].dwNumBlend++;
						}
					}
				}
				else // skip this data
					iReadLoc += iCS;
				break;

			case C3DModel.ID_MESHACCEPTCD: // accept collision
				bTmp = bb.get( iReadLoc );
				iReadLoc += 1;
				// A zero byte enables collision; any other value disables it.
				bAcceptCD = ( bTmp == 0 );
				break;

			default:
				// skip any other chunk
				iReadLoc += iCS;
				break;
			}
		}
		// end loading mesh info

		// create mesh

		if( pfVertices != null && origFaceData.pFaceData != null && origFaceData.pMaterialIndices != null )
		{
			faceData = TriangulateFaces( origFaceData );
			if( faceData == null )
				return -2;

			// figure out which FVF we should use
			dwFVF = ISConstants.FVF_XYZ;

			if( pBlendData != null )
			{
				// A load option above 1 overrides the file's maximum weight count. The final value
				// must be 2 to 4, or loading fails.
				if( pModelOptions.dwMaxWeightPerVertex > 1 )
					iMaxNumBlends = pModelOptions.dwMaxWeightPerVertex;

				switch( iMaxNumBlends )
				{
				case 2:
					dwFVF |= ISConstants.FVF_B2;
					break;

				case 3:
					dwFVF |= ISConstants.FVF_B3;
					break;

				case 4:
					dwFVF |= ISConstants.FVF_B4;
					break;

				default:
					return ISConstants.ISE_INVALID_PARAMETER;
				}

				dwFVF |= ISConstants.FVF_BINDICES;
			}

			// One UV set selects FVF_TEX02D and two select FVF_TEX12D; any other count adds no
			// texture flag.
			switch( iNumUVSets )
			{
			case 1:
				dwFVF |= ISConstants.FVF_TEX02D;
				break;

			case 2:
				dwFVF |= ISConstants.FVF_TEX12D;
				break;
			}

			if( pfNormals != null && pModelOptions.bLoadNormals )
				dwFVF |= ISConstants.FVF_NORMAL;

			// create mesh
			iRet = Create( iNumVertices, faceData.iNumFaces, dwFVF );
			if( iRet < 1 )
				return iRet;

			// set points and faces
			iRet = SetPoints( pfVertices );
			if( iRet < 1 )
				return iRet;

			// set normals
			if( pfNormals != null && pModelOptions.bLoadNormals )
			{
				iRet = SetNormals( pfNormals );
				if( iRet < 1 )
					return iRet;
			}

			// set texture coords
			for( i = 0; i < iNumUVSets; i++ )
			{
				iRet = SetTexCoord2D( i, ppfUs[i], ppfVs[i] );
				if( iRet < 1 )
					return iRet;
			}

			// set blend weights
			if( pBlendData != null && pInfluenceNames != null )
			{
				// set skinned mesh info
				iRet = ToSkinnedMesh( iNumInfluences, iMaxNumBlends );
				if( iRet < 1 )
					return iRet;

				iRet = SetInfluenceNames( pInfluenceNames );
				if( iRet < 1 )
					return iRet;

				iRet = SetBlendWeights( pBlendData );
				if( iRet < 1 )
					return iRet;
			}

			// generate subsets
			iRet = GenerateSubsets( iNumMaterials, faceData.pFaceData, faceData.pMaterialIndices, ppMaterials );
		}
		else
			return ISConstants.ISE_DATA_NOT_FOUND;

		return iReadLoc;
	}
}
