package com.seldedor.android.is;

/**************************************************************************
 Stores the blending weights, number of weights, and bone indices for a vertex.

***********************************************************************/
public class SVertexBlendData {
    public float[] fBlends = new float[ISConstants.MAX_BLENDWEIGHT_PER_VERTEX]; // The weights
    /**
     * Indices are stored as signed bytes, so values above 127 read back as negative.
     */
    public byte[] bMatIndices = new byte[ISConstants.MAX_BLENDWEIGHT_PER_VERTEX]; // which matrices to blend
    
    /**
     * Number of entries in fBlends and bMatIndices that are in use, from 0 to 4.
     */
    public int dwNumBlend = 0; // how many weights are used actually?
    
    public SVertexBlendData()
    {
        for(int i = 0; i < ISConstants.MAX_BLENDWEIGHT_PER_VERTEX; i++)
        {
            fBlends[i] = 0.0f;
            bMatIndices[i] = 0;
        }
    }

}
