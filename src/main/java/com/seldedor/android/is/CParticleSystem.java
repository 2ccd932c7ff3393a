package com.seldedor.android.is;

import java.util.ArrayList;

/*
 * Represents a particle system.
 */
public class CParticleSystem 
{
	// System Attributes
	public static CMatrix mViewInverse;
	
	// Each particle system has unique ID
	public int 					iID;

	// List of particles
	public ArrayList<SParticle> particles = new ArrayList<SParticle>();
	
	// Base position of this particle system. Affects particles
	public CVector3				vBasePosition 	= new CVector3();	
	
	// Time alive. Used to spawn timed particles 
		public float fGlobalTime 	= 0f;
	
	// Set TRUE if you want to periodically sort particles 
		public boolean bSort 		= false;
	
	// Type of particle system
	public enum EParticleSystemType
	{
		// If no constraint, all informations are combined to get world transform. Camera is ignored. 
		PST_NO_CONSTRAINT,
		
		// "mLocal" is ignored. Position, size and rotation info are still used.
		// Automatically draws particles always face the camera.
		PST_CONSTRAINT_CAMERA
	}
	
	// Particle system type: e.g., PST_CONSTRAINT_CAMERA
		public EParticleSystemType type 	= EParticleSystemType.PST_CONSTRAINT_CAMERA;
	
		/**
		 * Free per-system value; nothing in this class reads it.
		 */
		public int dwAttribute2 	= 0;
	
		public int dwAttribute1 	= 0;

	// Particle material 
		public CMaterial pMaterial = null;
	
	// Texture stage in particle material
		public int dwTexIndex 	= 0;
		
	// Local transform
		public CMatrix mLocal = new CMatrix();
	
	// Removes all particles
	public void ClearAll()
	{
		particles.clear();
	}
	
	/**
	 * Starts with an identity local transform so PST_NO_CONSTRAINT particles are unchanged by
	 * mLocal until the caller sets it.
	 */
	public CParticleSystem()
	{
		mLocal.Identity();
		dwTexIndex 	= 0;
	}
	
	// Axis aligned plane
	protected static CSimpleDraw m_pPlane = null;
	
	/**
	 * Must run before any Draw, since Draw uses the shared plane and mViewInverse. Repeat calls do
	 * nothing once the plane exists.
	 */
	public static void Initialize()
	{
		if (m_pPlane == null) {
			m_pPlane = new CSimpleDraw();
			m_pPlane.ToUnitSquare();
			mViewInverse = new CMatrix();
		}
	}

	// Adds a particle at (x, y, z) with given life span, attribute and texture
	public 	SParticle		 Add(float x, float y, float z, float life, int attr, CTexture pTex)
	{
		// The particle keeps the system time at birth in fPSGlobalTime, so timed effects can
		// measure from that moment.
		SParticle pParticle = new SParticle();		
		pParticle.vPosition.Set(x, y, z);
		pParticle.fLifeSpan 	=  life;
		pParticle.fAge 			= 0;
		pParticle.fPSGlobalTime = fGlobalTime;
		pParticle.iAttribute 	= attr;
		pParticle.pTexture = pTex;
		
		particles.add(pParticle);
		return pParticle;
	}
	
	// Removes particle at index, dwIndex
	public void Remove(int dwIndex)
	{
		// Shifts later particles down one index, so callers looping by index while removing should
		// go from the end.
		particles.remove(dwIndex);
	}

	/**
	 * Reads the size once; adding or removing particles during this loop would skip items or run
	 * past the end.
	 */
	public void DrawMe()
	{
		int dwNum = particles.size();

		for (int i=0; i<dwNum; i++)
		{
			// Get particle
			SParticle pParticle = particles.get(i);

			// Draw it
			Draw(pParticle);
		}
	}
		
	// Renders particle
	public void Draw(SParticle pParticle)
	{
		// Create world transform
		switch (type) {
			// Order is scale, then rotation about Z, then mLocal, then the particle translation;
			// the three Multiply calls chain through mTmp and mR to build mWorld.
			case PST_NO_CONSTRAINT:

                ISGlobal.mT.Translation(
						pParticle.vPosition.X,
						pParticle.vPosition.Y,
						pParticle.vPosition.Z);
                ISGlobal.mS.Scaling(
						pParticle.vSize.X,
						pParticle.vSize.Y,
                        1.0f);
                ISGlobal.mR.RotationZ(pParticle.fRotation);

                ISGlobal.mR.Multiply(ISGlobal.mS, ISGlobal.mTmp);
                ISGlobal.mTmp.Multiply(mLocal, ISGlobal.mR);
                ISGlobal.mR.Multiply(ISGlobal.mT, ISGlobal.mWorld);

				break;
				
			// Copies the inverse view so the quad keeps the camera's orientation and always faces
			// it; its translation is then overwritten by the particle position.
			case PST_CONSTRAINT_CAMERA:
				// Camera used in current scene
                ISGlobal.mT.SetTo(mViewInverse);

				// Rotation
				ISGlobal.mR.RotationZ(pParticle.fRotation);
				
				// Translation
                ISGlobal.mT.m[3] = pParticle.vPosition.X;
                // Elements 3, 7 and 11 hold the translation column in this matrix layout.
                ISGlobal.mT.m[7] = pParticle.vPosition.Y;
                ISGlobal.mT.m[11] = pParticle.vPosition.Z;
				
				// Scaling
				ISGlobal.mS.Scaling(pParticle.vSize.X, pParticle.vSize.Y, 1.0f);
				
				// World transform
                ISGlobal.mR.Multiply(ISGlobal.mS, ISGlobal.mTmp);
                // Scale and Z rotation are applied before the camera-facing orientation and
                // position.
                ISGlobal.mTmp.Multiply(ISGlobal.mT, ISGlobal.mWorld);

				break;
		}

		
		// Now, Draw it		
		// 1. Set material and texture 
		pMaterial.Emissive[0] = pParticle.Color[0];
		// The particle colour is written into the shared material's emissive term, so every
		// particle sharing pMaterial overwrites it on each draw.
		pMaterial.Emissive[1] = pParticle.Color[1];
		pMaterial.Emissive[2] = pParticle.Color[2];
		pMaterial.Emissive[3] = pParticle.Color[3];
				
		      // A negative iTexIndex leaves the texture's current animation frame as it was.
		      if (pParticle.iTexIndex >=0)
		 	      pParticle.pTexture.dwCurAnimIndex = pParticle.iTexIndex;
			
		     pMaterial.SetTexture(dwTexIndex, pParticle.pTexture);
		
		     // 2. Draw the plane
		     m_pPlane.pMaterial = pMaterial;
         // All particles share one static plane; its material is replaced on every call.
         m_pPlane.DrawMe(ISGlobal.mWorld);		 
	}

	// Same as above but world transform matrix comes from user
	public void Draw(SParticle pParticle, CMatrix m)
	{
		// Now, Draw it
		// 1. Set material and texture 
		pMaterial.Emissive[0] = pParticle.Color[0];
		pMaterial.Emissive[1] = pParticle.Color[1];
		pMaterial.Emissive[2] = pParticle.Color[2];
		pMaterial.Emissive[3] = pParticle.Color[3];
				
		      // A negative iTexIndex keeps the current animation frame.
		      if (pParticle.iTexIndex >=0)
		 	      pParticle.pTexture.dwCurAnimIndex = pParticle.iTexIndex;
			
		     pMaterial.SetTexture(dwTexIndex, pParticle.pTexture);
		
		     // 2. Draw the plane
		     m_pPlane.pMaterial = pMaterial;
         // The world matrix m is used as given; type and mLocal are ignored here.
         m_pPlane.DrawMe(m);		 
	}
	
	// Retruns particle whose attribute is equal to iAttribute
	public SParticle GetParticleByAtt(int iAttribute)
	{
		int dwNum = particles.size();

		for (int i=0; i<dwNum; i++)
		{
			// Get particle
			SParticle pParticle = particles.get(i);

			// Returns the first match in list order; duplicates after it are never found.
			if (pParticle.iAttribute == iAttribute) return pParticle;
		}
		return null;
	}
	
	// Number of particles.
	public int GetNumOfParticles()
	{
		return particles.size();
	}
}
