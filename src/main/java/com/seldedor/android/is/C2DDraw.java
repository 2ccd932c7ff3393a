/*
 * Holds a vertex buffer of interleaved position and texture coordinates and draws it with
 * glDrawArrays through a material. Create then SetData, or ToUnitSquare, fills the buffer, and
 * SetupProjectionMat fills the orthographic projection. DrawMe publishes world, projection and
 * buffer in ISGlobal.programState, then places the draw call between pMaterial.Set and
 * pMaterial.End.
 */
package com.seldedor.android.is;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class C2DDraw
{
	public CMatrix pmWorld;
	public CMaterial pMaterial;

	protected FloatBuffer m_pVB;	
	protected int m_iNumVertices;
	protected int m_PrimitiveType;
	protected int m_iID;
	protected CMatrix m_mProjection;

	public C2DDraw()
	{
		m_PrimitiveType = GLES20.GL_TRIANGLES;
		m_iNumVertices = 0;
		m_pVB = null;

		m_mProjection = new CMatrix();
	}

	/**
	 * Bytes per vertex: three position floats plus two texture floats, at 4 bytes each, gives 20.
	 */
	public int SizeOfDataRow(){
		return ((3 + 2) * 4);
	}

	public int Create(int iNumVertices, int primType)
	{
		// Allocate a buffer large enough to hold all the mesh data
		m_pVB = ByteBuffer.allocateDirect(SizeOfDataRow() * iNumVertices).order(ByteOrder.nativeOrder()).asFloatBuffer();		

		m_iNumVertices = iNumVertices;
		m_PrimitiveType = primType;

		return 1;
	}

	/**
	 * data must fit the buffer Create allocated, at 5 floats per vertex, so 4 vertices take at
	 * most 20 floats; a count of 0 returns -1 without copying.
	 */
	public int SetData(float[] data)
	{
		if(m_iNumVertices == 0)
			return -1;

		//Copy the data.
		m_pVB.position(0);
		m_pVB.put(data);
		return 1;
	}

	public int ToUnitSquare()
	{
		m_PrimitiveType = GLES20.GL_TRIANGLE_STRIP;
		m_iNumVertices = 4;

		// Allocate a buffer large enough to hold all the mesh data
		m_pVB = ByteBuffer.allocateDirect(m_iNumVertices * SizeOfDataRow()).order(ByteOrder.nativeOrder()).asFloatBuffer();

		// Form the vertices
		float nv_square[] = {
				//x,  y, z, image.x, image.y,
				-0.5f, 0.5f, 1.0f, 0.0f, 0.0f,
				0.5f, 0.5f, 1.0f, 1.0f, 0.0f,
				-0.5f, -0.5f, 1.0f, 0.0f, 1.0f,
				0.5f, -0.5f, 1.0f, 1.0f, 1.0f
		};			

		m_pVB.put(nv_square);
		// Rewinds after the put so the buffer is read from the first vertex; the 4-vertex strip
		// forms the two triangles of a square 1 unit wide centred on the origin.
		m_pVB.position(0);

		return 1;		
	}
	
	public void SetupProjectionMat(float fWidth, float fHeight)
	{
		m_mProjection.OrthogonalLH(fWidth, fHeight, 0, 100);
	}

	/**
	 * pmWorld and pMaterial are public and never assigned in this class, so both must be set
	 * before the first call.
	 */
	public void DrawMe()
	{
		ISGlobal.programState.mWorld = pmWorld;
		ISGlobal.programState.mProjection = m_mProjection;
		ISGlobal.programState.mVxP.SetTo(m_mProjection);

		ISGlobal.programState.vertexBuffer = m_pVB;
		pMaterial.Set();

		GLES20.glDrawArrays(m_PrimitiveType, 0, m_iNumVertices);

		pMaterial.End();
	}
}
