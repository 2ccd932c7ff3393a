package com.seldedor.android.is;

public class SParticle {
/**
 * Starts as opaque white with no rotation and no texture.
 */
public SParticle()
{
	Color[0] = Color[1] = Color[2] = Color[3] = 1.0f;

	fRotationSpeed = fRotation = 0.0f;
	iTexIndex = -1;
	pTexture = null;
}

	public CVector3 vPosition = new CVector3();
	public CVector3 vVelocity = new CVector3(0, 0, 0);
	public CVector3 vSize = new CVector3(1, 1, 1);
	public float fLifeSpan; // lifetime of the particle
	public float fAge; // Age of the particle, determines how long ago it was emitted
	public float fDistToCamera;
	/**
	 * Time of the particle system, in its own time units.
	 */
	public float fPSGlobalTime;

	public float[] Color = new float[4]; // Color of the particle
	public float fRotationSpeed; // The speed at which the particle is rotating
	public float fRotation; // The current rotation of the particle
	public int iTexIndex; // texture index, -1 if unused
	public CTexture pTexture;


	public int iAttribute; // Random attribute repository filled and used by the particle-
	                // creation/manipulation routines only. For example to set a boolean
	                // to indicate something

	public float fMass; // Mass of the particle

}
