/*
 * Data holder for one bullet: its type, position and direction vectors, size, effect, time, age
 * and target controller, plus two shared speed constants.
 */
package com.seldedor.android.colony;

import com.seldedor.android.is.CVector3;

public class SBullet
{
	public static final float	BULLET_SPEED	= 30.f;
	public static final float	MAGIC_SPEED		= 25.f;
	
//-- type of bullet
	public int	iType;
	
//-- bullet position, direction etc
	public CVector3	vPos	= new CVector3();
	public CVector3	vDir	= new CVector3();

	public float	fSize;
	public float	fEffect;
	
	public float	fTime;
	public float	fAge;
	
	public CCharController	pTarget;
}
