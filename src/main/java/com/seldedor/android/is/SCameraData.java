/*
 * Plain holder of camera values: a look-at point, angles, distance and projection settings, with
 * no behavior.
 */
package com.seldedor.android.is;

public class SCameraData {
	/**
	 * Starts null, unlike the vector fields of other holders here.
	 */
	public CVector3 vLookAtPos;
	public float fAlpha;
	public float fTheta;
	public float fDist;
	public float fPhi;
	
	public float fAspect;
	public float fNear;
	public float fFar;
	  
	
	public float fFOV;
	public float fWidth;
	public float fHeight;
	public boolean bPerspective;
	
	public boolean bCanBeSaved;
	
}
