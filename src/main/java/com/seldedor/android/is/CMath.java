package com.seldedor.android.is;

/**
 * The static scratch vectors are shared across calls, so these methods must not run concurrently.
 * RotationFromDir also uses the shared ISGlobal vectors.
 */
public class CMath {
	private static CVector3 vP = new CVector3();
	private static CVector3 vS = new CVector3();
	private static CVector3 vE1 = new CVector3();
	private static CVector3 vE2 = new CVector3();
	//helper functions
	public static float Distance(CVector3 pV1, CVector3 pV2)
	{
		float fDist;
		float x,y,z;
		
		x = pV1.X - pV2.X; 
		y = pV1.Y - pV2.Y;
		z = pV1.Z - pV2.Z;
		
		fDist = (float) Math.sqrt( x * x + y * y + z * z );
		
		return fDist;
	}
	/**
	 * Angle of v from the X axis in the XY plane, 0 to 2*pi. It assumes v has length 1 in that
	 * plane, since acos needs an X value in [-1, 1].
	 */
	public static float XAxisCornerXY(CVector3 v)
	{
		float fRet;
		fRet = (float) Math.acos( v.X );
		if ( v.Y < 0.0f )
			fRet = ISConstants._2PI - fRet;
		return fRet;
	}
	public static float XAxisCornerXZ(CVector3 v)
	{
		float fRet;
	
		fRet = (float) Math.acos(  v.X );
		if ( v.Z < 0.0f )
			fRet = ISConstants._2PI - fRet;
		return fRet;
	}
	/**
	 * Angle between two vectors assumed to be unit length. A dot product slightly outside [-1, 1]
	 * from rounding makes acos return NaN.
	 */
	public static float Corner2NVectorXZ(CVector3 pV1, CVector3 pV2)
	{
		return  (float) Math.acos( pV1.X * pV2.X + pV1.Z * pV2.Z ); 
	};
	public static float Corner2NVectorXY(CVector3 pV1, CVector3 pV2)
	{
		return  (float) Math.acos( pV1.X * pV2.X + pV1.Y * pV2.Y ); 
	};
	public static float Corner2NVector(CVector3 pV1, CVector3 pV2)
	{
		return (float) Math.acos( pV1.X * pV2.X + pV1.Y * pV2.Y + pV1.Z * pV2.Z ); 
	};
	/**
	 * Yaw comes from the XZ projection of pV measured against +Z, with the cross product's Y sign
	 * choosing its direction. Pitch is 90 degrees minus the angle to +Y. If pV is vertical, the XZ
	 * projection has zero length.
	 */
	public static void RotationFromDir(CVector3 pV, CMatrix pOut)
	{
		float fAX, fAY;

		ISGlobal.v2.Set(0,0, 1);

		ISGlobal.v3.X = pV.X; ISGlobal.v3.Y = 0; ISGlobal.v3.Z = pV.Z;
		ISGlobal.v3.Normalize();
		fAY = Corner2NVectorXZ( ISGlobal.v3, ISGlobal.v2);

		ISGlobal.v2.Cross( ISGlobal.v3, ISGlobal.v1);
		if ( ISGlobal.v1.Y < 0 )
			fAY = -fAY;

		ISGlobal.v2.Set( 0, 1, 0 );
		fAX = ISConstants.PI_2 - Corner2NVector( pV, ISGlobal.v2 );

		ISGlobal.v2.Set( -fAX, fAY, 0 );
		pOut.Rotation(ISGlobal.v2.X,
					ISGlobal.v2.Y, ISGlobal.v2.Z, CMatrix.ERotationOrder.RO_XYZ);
	};
	/**
	 * Builds a pick ray from pixel coordinates. x = width/2 maps to 0, and y is flipped so
	 * screen-down becomes view-down. Dividing by proj m[0] and m[5] undoes the projection scale at
	 * depth 1.
	 */
	public static void RayFromScreen(float width, float height, float x, float y, CMatrix pProj, CMatrix pView, CVector3 pRayPos, CVector3 pRayDir)
	{
		CVector3 v = new CVector3();
		CMatrix m = new CMatrix();
		
		v.X = ( ( ( 2.0f * x ) / width  - 1.0f ) ) / pProj.m[0];
		v.Y =-( ( ( 2.0f * y ) / height - 1.0f ) ) / pProj.m[5];
		v.Z =  1.0f;

		pView.Inverse(m);

		// Transform the screen space pick ray into 3D space
		 pRayDir.X  = v.X * m.m[0] + v.Y * m.m[1] + v.Z * m.m[2] ;
		 pRayDir.Y  = v.X * m.m[4] + v.Y * m.m[5] + v.Z * m.m[6] ;
		 pRayDir.Z  = v.X * m.m[8] + v.Y * m.m[9] + v.Z * m.m[10];
		 
		 // The ray origin is the translation of the inverted view, which is the camera position.
		 pRayPos.X = m.m[3];
		 pRayPos.Y = m.m[7]; 
		 pRayPos.Z = m.m[11];
		 
	};
	/**
	 * Möller-Trumbore test. It reports a hit for a line through the triangle, because the distance
	 * along the ray is never checked, so hits behind the origin also count.
	 */
	public static boolean RayIntersectTri(CVector3 pRayPos, CVector3 pRayDir, CVector3 pT0, CVector3 pT1, CVector3 pT2)
	{
		//    Find vectors for two edges sharing vert0
		 vE1.X = pT1.X - pT0.X;
		 vE1.Y = pT1.Y - pT0.Y;
		 vE1.Z = pT1.Z - pT0.Z;
		 
		 vE2.X = pT2.X - pT0.X;
		 vE2.Y = pT2.Y - pT0.Y;
		 vE2.Z = pT2.Z - pT0.Z;

	    //    Begin calculating determinant - also used to calculate U parameter
		 pRayDir.Cross(vE2, vP);

	    //    If determinant is near zero, ray lies in plane of triangle
	    float fA = vE1.Dot(vP);
	    // A near-zero determinant means the ray is parallel to the triangle's plane.
	    if ( fA > -ISConstants.EPSILON && fA < ISConstants.EPSILON ) return false;
	    float fF = 1.0f / fA;

	    //    First calculate distance from vert0 to ray origin
		 vS.X = pRayPos.X - pT0.X;
		 vS.Y = pRayPos.Y - pT0.Y;
		 vS.Z = pRayPos.Z - pT0.Z;
	    
	    //    If UV not within the parameters then no hit
	    float fU = fF * vS.Dot( vP );
	
	    if ( ( fU < 0 ) || ( fU > 1 ) )
	        return false;
	
	    //    Calculate Q vector for multiplying by the ray direction to get V
	    vS.Cross( vE1, vP );
	    float fV = fF * pRayDir.Dot( vP );
	    //    If UV not within the parameters then no hit
	    if ( ( fV < 0 ) || ( fV + fU > 1 ) )
	        return false;
	
	    return true;
	};
	/**
	 * Squared distance, so comparisons avoid a square root.
	 */
	public static float DistXZPow2(CVector3 pP1, CVector3 pP2)
	{
		float fx, fz;
		fx = pP2.X - pP1.X;
		fz = pP2.Z - pP1.Z;
		return fx * fx + fz * fz;
	};
	public static float DistXYPow2(CVector3 pP1, CVector3 pP2)
	{
		float fx, fy;
		fx = pP2.X - pP1.X;
		fy = pP2.Y - pP1.Y;
		return fx * fx + fy * fy;
	};

}
