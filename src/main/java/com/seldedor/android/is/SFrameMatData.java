/*
 * Stores the transform parts of one frame (translation, scale and rotation with their rotation
 * orders, joint and scale orientation, parent scale and rotation pivot) and can copy them from
 * another instance.
 */
package com.seldedor.android.is;

public class SFrameMatData {

	public float[] vTranslation = new float[3];
	public float[] vScale = new float[3];
	public float[] vRotation = new float[3];
	public CMatrix.ERotationOrder roRotation, roJointOrient, roScaleOrient;
	public CVector3 vJointOrient = new CVector3();
	public CVector3 vScaleOrient = new CVector3();
	public CVector3 vParentScale = new CVector3(); // the scaling of the parent
	public CVector3 vRPTranslation = new CVector3(); // the rotation-pivots

	
    /**
     * Array elements are copied one by one, so this object keeps its own arrays rather than
     * sharing the source's; the vectors go through their own SetTo, and the three order values are
     * assigned directly.
     */
    public void SetTo(SFrameMatData pData)

    {
        int i;
        for(i = 0; i < 3; i++)
        {
            vTranslation[i] = pData.vTranslation[i];
            vScale[i] = pData.vScale[i];
            vRotation[i] = pData.vRotation[i];
        }

        vJointOrient.SetTo(pData.vJointOrient);
        vScaleOrient.SetTo(pData.vScaleOrient);
        vParentScale.SetTo(pData.vParentScale);
        vRPTranslation.SetTo(pData.vRPTranslation);

        roRotation = pData.roRotation;
        roJointOrient = pData.roJointOrient;
        roScaleOrient = pData.roScaleOrient;
    }

}
