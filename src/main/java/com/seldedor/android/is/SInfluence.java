package com.seldedor.android.is;

/*******************************************************************************
  Influence of a joint: a joint pointer and two matrices.
 ***********************************************************************/
public class SInfluence {
    /**
     * Shared with the joint, not a copy.
     */
    public CMatrix pJoint; // Joint matrix
    public CMatrix mJointOffset = new CMatrix(); // The offset
                                 // transformation
                                 // for this bone/joint
    public CMatrix mMatrix = new CMatrix(); // The transformation
                                 // that the bone has
                                 // undergone after the
                                 // animation was applied
    public String name; // name of the joint/bone which
                                 // this structure represents
    
}
