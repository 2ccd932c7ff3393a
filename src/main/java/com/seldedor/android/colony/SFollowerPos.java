/*
 * Holds a preferred and an alternate position with an owner and two flags. SetTo fills this
 * object's own vectors through their SetTo instead of taking the other object's references.
 */
package com.seldedor.android.colony;

import com.seldedor.android.is.CVector3;

public class SFollowerPos
{
	public CVector3 vPreferedPos = new CVector3(), vAlternatePos= new CVector3(); 
	public CCharAI pOwner = null;

	public boolean bUpdate = false;
	public boolean bMissAlert = false;

	public void SetTo(SFollowerPos pFP)
	{
		vPreferedPos.SetTo(pFP.vPreferedPos);
		vAlternatePos.SetTo(pFP.vAlternatePos);

		pOwner = pFP.pOwner;
		bUpdate = pFP.bUpdate;
		bMissAlert = pFP.bMissAlert;
	}
}
