/*
 * Pairs a position vector with a direction vector, both allocated on creation.
 */
package com.seldedor.android.colony;

import com.seldedor.android.is.CVector3;

public class STrackPos
{
	public CVector3 vPos = new CVector3();
	public CVector3 vDir = new CVector3();
}
