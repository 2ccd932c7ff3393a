package com.seldedor.android.is;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CSimpleDraw extends CBaseModel
{
    /**
     * A GLES20 primitive type, such as GL_TRIANGLE_STRIP, passed to glDrawArrays.
     */
    protected int m_PrimitiveType;
    protected int m_iNumVertices;

    // Bounding volume of this object
    private CVector3 m_vMinLimit = new CVector3();
    private CVector3 m_vMaxLimit = new CVector3();

    // Material used in this draw operation
    public CMaterial pMaterial = null;

    /**
     * Direct, native-order buffer as OpenGL needs; each row holds m_iRowFloatCount floats,
     * starting with x, y, z.
     */
    protected FloatBuffer m_pVB = null;

    public boolean bHasAlpha = false;

    // Number of floats per vertex row
    protected int m_iRowFloatCount = 5;

    /*
        // Set # of vertices to draw and create respective vertex buffer
        // returns 1
    */
    public int Create(int iNumVertices, int primType)
    {
        // Uses the current m_iRowFloatCount, so set the row size before calling; the buffer holds
        // no data until SetData.
        m_pVB = ByteBuffer.allocateDirect(SizeOfDataRow() * iNumVertices).order(ByteOrder.nativeOrder()).asFloatBuffer();

        m_iNumVertices  = iNumVertices;
        m_PrimitiveType = primType;
        return 1;
    }

    public int ToUnitSquare()
    {
        // A unit quad centred at the origin in the XY plane; each row is x, y, z, u, v, with v = 0
        // at the top edge.
        m_PrimitiveType = GLES20.GL_TRIANGLE_STRIP;
        m_iRowFloatCount = 5;
        m_iNumVertices = 4;

        m_pVB = ByteBuffer.allocateDirect(m_iNumVertices * SizeOfDataRow() ).order(ByteOrder.nativeOrder()).asFloatBuffer();

        float vertices[] =
                {
                -0.5f, 0.5f, 0.f,   0.f, 0.f,
                0.5f, 0.5f, 0.f,    1.0f, 0.0f,
                -0.5f,-0.5f, 0.f,   0.f, 1.0f,
                0.5f,-0.5f,  0.f,   1.0f, 1.0f
                };
        m_pVB.put(vertices);
        ((Buffer) m_pVB).position(0);

        return 1;
    }

    // Point list; each row holds the point index at offset 3
    public int ToPoints(int iNumPoints)
    {
        // Each row is x, y, z, index, four floats. For example, point 2 has its index at float
        // 4*2+3 = 11.
        m_PrimitiveType =  GLES20.GL_POINTS;
        m_iRowFloatCount = 4;
        m_iNumVertices = iNumPoints;

        float tmpArr[] =
                {
                0f, 0f, 0f, 0.f
                };

        m_pVB = ByteBuffer.allocateDirect(m_iNumVertices * SizeOfDataRow() ).order(ByteOrder.nativeOrder()).asFloatBuffer();

        int ro = 0;

        for (int i = 0; i < iNumPoints; i++){
          m_pVB.put(tmpArr, ro, m_iRowFloatCount);
          // The absolute put leaves the position alone, so the relative put above still advances
          // one row at a time.
          m_pVB.put((m_iRowFloatCount*i + 3), (float) i);
        }

        ((Buffer) m_pVB).position(0);

        return 1;
    }

    // Line list; each row holds the line index at offset 3 and the point index at offset 4
    public int ToLines(int iNumLines)
    {
        m_PrimitiveType = GLES20.GL_LINES;
        m_iRowFloatCount = 5;
        // Each line takes two vertices, so line i starts at float 2*5*i; line 1 starts at 10.
        m_iNumVertices = 2 * iNumLines;

        float tmpArr[] =
                {
                0f, 0f, 0f, 0.f, 0.f
                };

        m_pVB = ByteBuffer.allocateDirect(m_iNumVertices * SizeOfDataRow() ).order(ByteOrder.nativeOrder()).asFloatBuffer();
        int ro = 0;

        for (int i = 0; i < iNumLines; i++)
        {
            int dwOffsetIndex = 2*m_iRowFloatCount*i; //2 times larger than pnts because each line has 2 pnts

            m_pVB.put(tmpArr, ro, m_iRowFloatCount);
            // The first endpoint gets offset 4 = 0 from tmpArr, and the second endpoint gets 1.
            m_pVB.put((dwOffsetIndex + 3), (float) i); //+3 skips the position, current line

            m_pVB.put(tmpArr, ro, m_iRowFloatCount);
            m_pVB.put((dwOffsetIndex + 3 + m_iRowFloatCount), (float) i); //current line
            m_pVB.put((dwOffsetIndex + 4 + m_iRowFloatCount), 1.0f);      //current pnt
        }

        ((Buffer) m_pVB).position(0);

        // Reads 60 floats, which is six lines, or every line when there are fewer.
        float arr[] = new float[Math.min(60, m_pVB.limit())];
        m_pVB.get(arr, 0, arr.length);

        return 1;
    }

    public int SizeOfDataRow()
{
    // Bytes per row, using 4-byte floats.
    return 4*m_iRowFloatCount;
}

    // Draw using world transform given from user
    @Override
    public void DrawMe(CMatrix pMat)
    {
        // Only the matrix reference and the buffer are stored; pMaterial.Set() must consume them
        // before they change.
        ISGlobal.programState.mWorld = pMat;
        ISGlobal.programState.vertexBuffer = m_pVB;

        // Set material & transform
        pMaterial.Set();

        GLES20.glDrawArrays(m_PrimitiveType, 0, m_iNumVertices);

        pMaterial.End();
    }

    // Calculates bounding shpere wrt given transform
    @Override
    public void GetBoundingSphere(SBoundingSphere pBS, CMatrix pM)
    {
        // Only the two corners of the box are transformed, so under rotation the sphere follows
        // that diagonal, not the rotated box.
        pM.MultiplyV3(m_vMinLimit, ISGlobal.v1, 1.0f);
        pM.MultiplyV3(m_vMaxLimit, ISGlobal.v2, 1.0f);

        // Bsphere specs
        ISGlobal.v3.X = ISGlobal.v2.X - ISGlobal.v1.X;
        ISGlobal.v3.Y = ISGlobal.v2.Y - ISGlobal.v1.Y;
        ISGlobal.v3.Z = ISGlobal.v2.Z - ISGlobal.v1.Z;

        if (ISGlobal.v3.X<0) ISGlobal.v3.X = -ISGlobal.v3.X;
        if (ISGlobal.v3.Y<0) ISGlobal.v3.Y = -ISGlobal.v3.Y;
        if (ISGlobal.v3.Z<0) ISGlobal.v3.Z = -ISGlobal.v3.Z;

        // Radius is half the largest extent. For example, an extent of (2, 4, 1) gives a radius of
        // 2.
        if (ISGlobal.v3.X > ISGlobal.v3.Y) pBS.fRadius = ISGlobal.v3.X;
        else pBS.fRadius = ISGlobal.v3.Y;
        if (pBS.fRadius < ISGlobal.v3.Z) pBS.fRadius = ISGlobal.v3.Z;

        pBS.fRadius*=0.5f;

        pBS.vCenter.X = (ISGlobal.v2.X + ISGlobal.v1.X) * 0.5f;
        pBS.vCenter.Y = (ISGlobal.v2.Y + ISGlobal.v1.Y) * 0.5f;
        pBS.vCenter.Z = (ISGlobal.v2.Z + ISGlobal.v1.Z) * 0.5f;
    }

    // Scan all materials belonging to this shape,
    // if pMtl1 is found replace by pMtl2
    @Override
    public void ReplaceMaterial(CMaterial pMtl1, CMaterial pMtl2)
    {
        if (pMaterial == pMtl1)
        {
            pMaterial = pMtl2;
        }
    }

    // Is material used in any subset of this shape?
    @Override
    public boolean UseMaterial(CMaterial pMtl)
    {
        return (pMaterial == pMtl);
    }

    // Copies data into the vertex buffer
    // returns -1 if there are no vertices, else 1
    public int SetData(float[] data)
    {

        // Data longer than the buffer throws BufferOverflowException; shorter data leaves the rest
        // of the old contents in place.
        if (m_iNumVertices == 0) return -1;

        ((Buffer) m_pVB).position(0);
        m_pVB.put(data);

        return 1;
    }

    // Calculates axis aligned bounding box
    public int GetLimits(CVector3 pMin, CVector3 pMax)
    {
        if (m_pVB == null)
            return -1;

        ((Buffer) m_pVB).position(0);
        pMin.X = m_pVB.get();
        pMin.Y = m_pVB.get();
        pMin.Z = m_pVB.get();

        pMax.SetTo(pMin);

        // Reads position floats by absolute index per row; the three relative gets above moved the
        // buffer position to 3.
        for(int i = 1; i < m_iNumVertices; i++)
        {
            ISGlobal.v1.X = m_pVB.get(m_iRowFloatCount * i);
            ISGlobal.v1.Y = m_pVB.get(m_iRowFloatCount * i + 1);
            ISGlobal.v1.Z = m_pVB.get(m_iRowFloatCount * i + 2);

            if (ISGlobal.v1.X > pMax.X) pMax.X = ISGlobal.v1.X;
            if (ISGlobal.v1.X < pMin.X) pMin.X = ISGlobal.v1.X;

            if (ISGlobal.v1.Y > pMax.Y) pMax.Y = ISGlobal.v1.Y;
            if (ISGlobal.v1.Y < pMin.Y) pMin.Y = ISGlobal.v1.Y;

            if (ISGlobal.v1.Z > pMax.Z) pMax.Z = ISGlobal.v1.Z;
            if (ISGlobal.v1.Z < pMin.Z) pMin.Z = ISGlobal.v1.Z;
        }

        return 1;
    }

    // Updates limits of this object
    public void UpdateBSInfo()
    {
        // Must be called after the vertex data is set, or the bounding sphere uses zero limits.
        GetLimits(m_vMinLimit, m_vMaxLimit);
    }
};
