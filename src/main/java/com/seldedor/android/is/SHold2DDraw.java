/*
 * Holds one drawable 2D quad with its position, size, material and flags, builds its world matrix
 * from a scale and a translation, and switches it between live and dead states.
 */
package com.seldedor.android.is;

import com.seldedor.android.colony.CSP;

public class SHold2DDraw {
public CMatrix mWorld = new CMatrix();
public CVector3 vPosition = new CVector3();
public float fWidth;
public float fHeight;
public float fBaseW;
public float fBaseH;
public float fTheta;
public boolean bVisible;
public boolean bLive = true;
public CMaterial pMaterial;
public int dwAttribute1;
public int dwAttribute2;
public C2DDraw p2DDraw;
public boolean bReleaseMaterial = false;
public boolean bDestroyNext = true;
public int iNext = -1;

public float fWaveSpeed = 0.4f;

/**
 * These scratch matrices are static, so every instance shares them while building its transform.
 */
static private CMatrix mTranslate = new CMatrix();
static private CMatrix mScale = new CMatrix();

	
public void BuildTransform()
{
//setup the matrix the right way

	mTranslate.Translation(vPosition.X, vPosition.Y, vPosition.Z);
	mScale.Scaling(fWidth, fHeight, 1.0f);

	mScale.Multiply(mTranslate, mWorld);

}

public void SetLive(float fnW, float fnH) 
{
	bLive = true;
	fBaseW = fnW;
	// The current size starts at a tenth of the base size, so a base width of 200 gives 20.
	fWidth = (fnW * 0.1f);
	fBaseH = fnH;
	fHeight = fnH * 0.1f;

}
public void SetDead() 
{
	CSP.PlaySound(CSP.ESoundID.SID_BUTTON_DEAD);
	bLive = false;
	// The base size becomes a tenth of the current size, made positive below, so a width of -30
	// gives -3 and then 3.
	fBaseW = fWidth * 0.1f;
	fBaseH = fHeight * 0.1f;

	if(fBaseW < 0)
		fBaseW = -fBaseW;

	if(fBaseH < 0)
		fBaseH = -fBaseH;

}

}
