/*
 * Holds a plane as the coefficients of Ax+By+Cz+D=0 and builds it from a normal and a point, from
 * three points, or from a view-projection matrix; Value and DistanceToPoint then classify points
 * by sign, positive on the side (A,B,C) points to.
 */
package com.seldedor.android.is;

public class CPlane 
{
	public float A, B, C, D;
	
	public CPlane()
	{}
	
	public CPlane(float a, float b, float c, float d)
	{
		A=a; B=b; C=c; D=d;
	}
	
	// Assume "pvN" is normalized (magnitude =1)
	public void Construct(CVector3 pvN, CVector3 pPoint)
	{
		A = pvN.X;
		B = pvN.Y;
		C = pvN.Z;
		
		// Ax+By+Cz+D=0
		D = -A*pPoint.X -B*pPoint.Y -C*pPoint.Z;
	}
	
	/**
	 * The normal is the cross product (P2-P1)x(P3-P1), not normalized; e.g. P1=(0,0,0),
	 * P2=(1,0,0), P3=(0,1,0) gives A=0, B=0, C=1, D=0, so counterclockwise points face +Z.
	 */
	public void Construct(CVector3 pP1, CVector3 pP2, CVector3 pP3)
	{
		A = (pP2.Y-pP1.Y)*(pP3.Z-pP1.Z) - (pP2.Z-pP1.Z)*(pP3.Y-pP1.Y);
		B =-((pP2.X-pP1.X)*(pP3.Z-pP1.Z) - (pP2.Z-pP1.Z)*(pP3.X-pP1.X));
		C = (pP2.X-pP1.X)*(pP3.Y-pP1.Y) - (pP2.Y-pP1.Y)*(pP3.X-pP1.X);
		
		D = -pP1.X*A - pP1.Y*B -pP1.Z*C;
	}

	// Computes shortest distance between "pPoint" and this plane
	public float DistanceToPoint(CVector3 pPoint)	
	{
		float fValue  = A*pPoint.X + B*pPoint.Y + C*pPoint.Z + D;
		
		// Dividing by the normal's length gives a signed distance even when (A,B,C) is not unit; a
		// zero normal yields NaN or infinity.
		return fValue/(float)Math.sqrt(A*A + B*B + C*C);
	}
	
	// Returns value, x*a+y*b+c*z+d, for given point "pV"
	public float Value(CVector3 pV)
	{
		return (A*pV.X + B*pV.Y + C*pV.Z + D);
	}
	    
	// Retruns unit normal for given plane
	public void Normal(CVector3 pvN)
	{
		float f = (float)Math.sqrt(A*A + B*B + C*C);
		
		pvN.X 	= A/f;
		pvN.Y 	= B/f;
		pvN.Z 	= C/f;
	}
	
	// Ensures unit normal
	public void Normalize()
	{
		// D is scaled too, so the same points still satisfy the equation.
		float f = (float)Math.sqrt(A*A + B*B + C*C);
		
		A/=f;
		B/=f;
		C/=f;
		D/=f;
	}
	
	// Construct left plane of frustum using view-projection 
	// matrix
	public void FrustumL(CMatrix pVxP)
	{
		// Each frustum plane is the negated sum or difference of m[12..15] with one other group of
		// four elements, so it is not unit length until Normalize is called.
		A = -(pVxP.m[12] + pVxP.m[0]);
		B = -(pVxP.m[13] + pVxP.m[1]);
		C = -(pVxP.m[14] + pVxP.m[2]);
		D = -(pVxP.m[15] + pVxP.m[3]);
	}
	
	// Right
	public void FrustumR(CMatrix pVxP)
	{
		A = -(pVxP.m[12] - pVxP.m[0]);
		B = -(pVxP.m[13] - pVxP.m[1]);
		C = -(pVxP.m[14] - pVxP.m[2]);
		D = -(pVxP.m[15] - pVxP.m[3]);
	}

	// far
	public void FrustumF(CMatrix pVxP)
	{
		A = -(pVxP.m[12] - pVxP.m[8]);
		B = -(pVxP.m[13] - pVxP.m[9]);
		C = -(pVxP.m[14] - pVxP.m[10]);
		D = -(pVxP.m[15] - pVxP.m[11]);
	}

	// near
	public void FrustumN(CMatrix pVxP)
	{
		A = -(pVxP.m[12] + pVxP.m[8]);
		B = -(pVxP.m[13] + pVxP.m[9]);
		C = -(pVxP.m[14] + pVxP.m[10]);
		D = -(pVxP.m[15] + pVxP.m[11]);
	}	
	
	// Top
	public void FrustumT(CMatrix pVxP)
	{
		A = -(pVxP.m[12] - pVxP.m[4]);
		B = -(pVxP.m[13] - pVxP.m[5]);
		C = -(pVxP.m[14] - pVxP.m[6]);
		D = -(pVxP.m[15] - pVxP.m[7]);
	}
	
	// Bottom
	public void FrustumB(CMatrix pVxP)
	{
		A = -(pVxP.m[12] + pVxP.m[4]);
		B = -(pVxP.m[13] + pVxP.m[5]);
		C = -(pVxP.m[14] + pVxP.m[6]);
		D = -(pVxP.m[15] + pVxP.m[7]);
	}
	
}
