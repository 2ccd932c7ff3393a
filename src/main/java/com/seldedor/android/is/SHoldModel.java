/*
 * Per-instance record for drawing a 3D model: world matrix, animation controller, materials,
 * lights, bounding sphere and render states.
 */
package com.seldedor.android.is;

public class SHoldModel {
public C3DModel pModel;
public int iID;
public CMatrix mWorld = new CMatrix();
public CAnimationController pAnimController;
public boolean bVisible;
public boolean bHasAlpha;
public float fDistToCam;
public int iNumMaterials;
/**
 * Not allocated here, unlike lights.
 */
public CMaterial[] materials;
public int dwNumLights;
/**
 * The array length is fixed at MAX_LIGHT_PER_MODEL when the object is created.
 */
public CLight[] lights = new CLight[ISConstants.MAX_LIGHT_PER_MODEL];
public SBoundingSphere BS = new SBoundingSphere();

public int dwAttribute1;
public int dwAttribute2;
public int dwAttribute3;

public SRenderStates renderStates = new SRenderStates();

public float fRange = 100.0f;

}
