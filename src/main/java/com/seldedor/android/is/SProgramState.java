package com.seldedor.android.is;

import java.nio.FloatBuffer;

public class SProgramState {

    //Current matrix set
    public CMatrix mWorld;
	public CMatrix mView;
	public CMatrix mProjection;
	public CMatrix mVxP =  new CMatrix();
	
	public int currentProgram = -1;
	
	//pLights
	public CLight[] pLights;
	public int iNumLights;
	
	//pBlend matrices
	public CMatrix[] pBlendMats;
	public int iNumBlendMatrices;
	
	//camera
	public CCamera pCamera;
	
	//current pTextures
	public int[] pTextures = new int[ISConstants.MAX_TEXTURE_STAGE];

	//default pMaterial
	public CMaterial pMaterial;
	
	//vertex, transform and world
	public CMatrix mTransformation =  new CMatrix(); //model-world(-animation) transformations
	
	public FloatBuffer vertexBuffer;
		
	//current render stats
	public SRenderStates renderStates = new SRenderStates();
	
	/**
	 * Forgets the bound program so the next use binds it again. Other cached state is kept.
	 */
	public void Reset()
	{
		currentProgram = -1;

	}

}
