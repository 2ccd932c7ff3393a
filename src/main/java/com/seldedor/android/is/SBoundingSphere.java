/*
 * Holds a sphere as a center point and a radius.
 */
package com.seldedor.android.is;

public class SBoundingSphere {
	public CVector3 vCenter = new CVector3();
	public float fRadius;
}
