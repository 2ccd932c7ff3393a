/*
 * Abstract base for drawable models: subclasses must draw with a matrix and report a bounding
 * sphere, while the material hooks do nothing and HasAlpha returns false.
 */
package com.seldedor.android.is;

public abstract class CBaseModel {

	public abstract void DrawMe(CMatrix pm);
    public abstract void GetBoundingSphere(SBoundingSphere pSph, CMatrix pm);
    public boolean HasAlpha()
    { return false; }
    
    public void SetMaterials(CMaterial[] ppMtls)
    {}
    public void GetMaterials(CMaterial[] ppMtls)
    {}
    public void ReplaceMaterial(CMaterial pMtlOld, CMaterial pMtlNew)
    {}
    public boolean UseMaterial(CMaterial pMtl)
    { return false; }
}
