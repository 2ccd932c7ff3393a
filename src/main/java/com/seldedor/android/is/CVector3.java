/*
 * A mutable three-float vector with dot, cross and length helpers that write into the receiver or
 * a given output.
 */
package com.seldedor.android.is;

public class CVector3
{
	public CVector3 ()
	{
	}
	public CVector3 (CVector3 v)
	{
		X = v.X;
		Y = v.Y;
		Z = v.Z;
	}
	public CVector3 (float x, float y, float z)
    {
		X = x;
		Y = y;
		Z = z;
	}
	
	public void SetTo (CVector3 v)
	{
		X = v.X;
		Y = v.Y;
		Z = v.Z;
	}
	/**
	 * Returns the length before scaling; a zero vector is left unchanged and returns 0.
	 */
	public float Normalize ()
	{
		float fLength;
		fLength = (float)Math.sqrt(X * X + Y * Y + Z * Z);
		if(fLength != 0.0f)
		{	
			X /= fLength;
			Y /= fLength;
			Z /= fLength;
		}
		return fLength;
	}
	public float Dot (CVector3 pV)
	{
		return X * pV.X + Y * pV.Y + Z * pV.Z;
	}
	public float DotXY (CVector3 pV)
	{
		return X * pV.X + Y * pV.Y;
	}
	public float DotXZ (CVector3 pV)
	{
		return X * pV.X + Z * pV.Z;
	}
	/**
	 * Writes this × pvIn into pvOut, e.g. (1,0,0)×(0,1,0) = (0,0,1). pvOut must not be this or
	 * pvIn, since X is overwritten before Y and Z read it.
	 */
	public void Cross (CVector3 pvIn, CVector3 pvOut)
	{
		pvOut.X = Y * pvIn.Z - Z * pvIn.Y;
		pvOut.Y = Z * pvIn.X - X * pvIn.Z;
		pvOut.Z = X * pvIn.Y - Y * pvIn.X;
	}
	public float Length ()
	{
		return (float)Math.sqrt(X * X + Y * Y + Z * Z);
	}
	public void Set (float x, float y, float z)
	{
		X = x;
		Y = y;
		Z = z;
	}

	public float  X;
	public float  Y;
	public float  Z;
}
