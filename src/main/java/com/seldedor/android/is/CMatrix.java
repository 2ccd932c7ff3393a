/*
 * Builds and combines 4x4 float transforms for 3D rendering: identity, translation, scaling, axis
 * and Euler rotations, orthographic and perspective projections, look-at views and planar shadow
 * projection. Each setter writes all sixteen elements of the array m, so one instance holds one
 * transform at a time. Products are formed with Multiply into another instance. The setters and
 * MultiplyV3 read m[0..3] as the row giving X and m[12..15] as the row giving w, with translation
 * in m[3], m[7] and m[11]. Inversion, transposition and products go through android.opengl.Matrix.
 */
package com.seldedor.android.is;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

import android.opengl.Matrix;

public class CMatrix 
{
	/**
	 * Starts as all zeros, not identity, so a new matrix must be set by Identity or another setter
	 * before use.
	 */
	public float[] m = new float[16];
	
	/**
	 * Declaration order matches the integers 0 to 5 accepted by IntToRotationOrder.
	 */
	public enum ERotationOrder
	{
		RO_XYZ,
		RO_XZY,
		RO_YXZ,
		RO_YZX,
		RO_ZXY,
		RO_ZYX
	};
	
	public CMatrix()
	{
	}
	
	/**
	 * Copies the values into this instance's own array, so later changes to mat do not reach the
	 * copy.
	 */
	public CMatrix(CMatrix mat)
	{
	    for (int i = 0; i < 16; i++)
	    {
	        m[i] = mat.m[i];
	    }
	}
	
	/**
	 * Same element copy as the copy constructor, reusing the existing array.
	 */
	public void SetTo(CMatrix mat)
	{
	    for (int i = 0; i < 16; i++)
	    {
	        m[i] = mat.m[i];
	    }
	}
	
	public void Identity()
	{
	    m[0] = 1.0f; m[4] = 0.0f; m[8] = 0.0f; m[12] = 0.0f;
	    m[1] = 0.0f; m[5] = 1.0f; m[9] = 0.0f; m[13] = 0.0f;
	    m[2] = 0.0f; m[6] = 0.0f; m[10] = 1.0f; m[14] = 0.0f;
	    m[3] = 0.0f; m[7] = 0.0f; m[11] = 0.0f; m[15] = 1.0f;
	}
	
	/**
	 * Writes the inverse into pInverseM and returns false when this matrix is singular, for
	 * example after a zero scale factor.
	 */
	public boolean Inverse(CMatrix pInverseM)
	{
	    return Matrix.invertM(pInverseM.m, 0, m, 0);
	}
	
	/**
	 * The result goes to a temporary first, so m is replaced only when inversion succeeds and a
	 * singular matrix is left unchanged.
	 */
	public boolean ToInverse()
	{
	    float[] mtmp = new float[16];
	    boolean bRet = Matrix.invertM(mtmp, 0, m, 0);
	    if (bRet == true)
	    {
	        for (int i = 0; i < 16; i++)
	        {
	            m[i] = mtmp[i];
	        }
	        return bRet;
	    }
	    return bRet;
	}
	
	public void Transpose(CMatrix pT) 
	{
	    Matrix.transposeM(pT.m, 0, m, 0);
	}
	
	public void ToTranspose()
	{
	    // Transposing through a temporary keeps the source array from being written while it is
	    // still being read.
	    float[] mtmp = new float[16];
	    Matrix.transposeM(mtmp, 0, m, 0);
	    for (int i = 0; i < 16; i++)
	    {
	        m[i] = mtmp[i];
	    }
	}
	
	/**
	 * Example: after Translation(2, 3, 4), MultiplyV3 on (1, 1, 1) with fW = 1 gives (3, 4, 5),
	 * while fW = 0 leaves it unmoved, as for a direction.
	 */
	public void Translation(float x, float y, float z)
	{
	    m[0] = 1.0f; m[4] = 0.0f; m[8] = 0.0f; m[12] = 0.0f;
	    m[1] = 0.0f; m[5] = 1.0f; m[9] = 0.0f; m[13] = 0.0f;
	    m[2] = 0.0f; m[6] = 0.0f; m[10] = 1.0f; m[14] = 0.0f;
	    m[3] = x; m[7] = y; m[11] = z; m[15] = 1.0f;
	}
	
	/**
	 * A zero factor collapses that axis, so ToInverse then returns false.
	 */
	public void Scaling(float x, float y, float z)
	{
	    m[0] = x; m[4] = 0.0f; m[8] = 0.0f; m[12] = 0.0f;
	    m[1] = 0.0f; m[5] = y; m[9] = 0.0f; m[13] = 0.0f;
	    m[2] = 0.0f; m[6] = 0.0f; m[10] = z; m[14] = 0.0f;
	    m[3] = 0.0f; m[7] = 0.0f; m[11] = 0.0f; m[15] = 1.0f;
	}
	
	/**
	 * Angle is in radians; under MultiplyV3, (0, 1, 0) rotated by pi/2 becomes (0, 0, 1).
	 */
	public void RotationX(float fAngle)
	{
		float fc = (float)cos(fAngle);
		float fs = (float)sin(fAngle);

	    m[0] = 1.0f; m[4] = 0.0f; m[8] = 0.0f; m[12] = 0.0f;
	    m[1] = 0.0f; m[5] = fc; m[9] = fs; m[13] = 0.0f;
	    m[2] = 0.0f; m[6] = -fs; m[10] = fc; m[14] = 0.0f;
	    m[3] = 0.0f; m[7] = 0.0f; m[11] = 0.0f; m[15] = 1.0f;
	}
	
	/**
	 * Under MultiplyV3, (0, 0, 1) rotated by pi/2 becomes (1, 0, 0).
	 */
	public void RotationY(float fAngle)
	{
		float fc = (float)cos(fAngle);
		float fs = (float)sin(fAngle);
		
	    m[0] = fc; m[4] = 0.0f; m[8] = -fs; m[12] = 0.0f;
	    m[1] = 0.0f; m[5] = 1.0f; m[9] = 0.0f; m[13] = 0.0f;
	    m[2] = fs; m[6] = 0.0f; m[10] = fc; m[14] = 0.0f;
	    m[3] = 0.0f; m[7] = 0.0f; m[11] = 0.0f; m[15] = 1.0f;
	}
	
	/**
	 * Under MultiplyV3, (1, 0, 0) rotated by pi/2 becomes (0, 1, 0).
	 */
	public void RotationZ(float fAngle)
	{
		float fc = (float)cos(fAngle);
		float fs = (float)sin(fAngle);
		
	    m[0] = fc; m[4] = fs; m[8] = 0.0f; m[12] = 0.0f;
	    m[1] = -fs; m[5] = fc; m[9] = 0.0f; m[13] = 0.0f;
	    m[2] = 0.0f; m[6] = 0.0f; m[10] = 1.0f; m[14] = 0.0f;
	    m[3] = 0.0f; m[7] = 0.0f; m[11] = 0.0f; m[15] = 1.0f;
	}
	
	/**
	 * Angles are in radians; each case writes all sixteen elements from the three axis rotations
	 * in its order, with zero translation. Check: with y = z = 0, RO_XYZ reduces exactly to the
	 * RotationX matrix. A null rOrder throws NullPointerException at the switch.
	 */
	public void Rotation(float x, float y, float z, ERotationOrder rOrder)
	{
		float cx = (float)cos(x);
		float cy = (float)cos(y);
		float cz = (float)cos(z);
		float sx = (float)sin(x);
		float sy = (float)sin(y);
		float sz = (float)sin(z);
		
		switch (rOrder)
		{
			case RO_XYZ:
		    m[0] = cy*cz;  m[4] = cy*sz;  m[8] = -sy; m[12] = 0.0f;
		    m[1] = sx*sy*cz - cx*sz;  m[5] = sx*sy*sz + cx*cz;  m[9] = sx*cy; m[13] = 0.0f;
		    m[2] = cx*sy*cz + sx*sz;  m[6] = cx*sy*sz - sx*cz;  m[10] = cx*cy; m[14] = 0.0f;
		    m[3] = 0.0f; m[7] = 0.0f; m[11] = 0.0f; m[15] = 1.0f;
				break;
			case RO_XZY:
			m[0] = cy*cz;  m[4] = sz;  m[8] = -cz*sy; m[12] = 0.0f;
			m[1] = sx*sy - cx*sz*cy;  m[5] = cx*cz;  m[9] = cx*sz*sy + sx*cy; m[13] = 0.0f;
			m[2] = sx*sz*cy + cx*sy;  m[6] = -sx*cz;  m[10] = cx*cy - sx*sz*sy; m[14] = 0.0f;
			m[3] = 0.0f; m[7] = 0.0f; m[11] = 0.0f; m[15] = 1.0f;
				break;
			case RO_YXZ:
			m[0] = cy*cz - sy*sx*sz;  m[4] = cy*sz + sy*sx*cz;  m[8] = -cx*sy; m[12] = 0.0f;
			m[1] = -cx*sz;  m[5] = cx*cz;  m[9] = sx; m[13] = 0.0f;
			m[2] = sy*cz + cy*sx*sz;  m[6] = sy*sz - cy*sx*cz;  m[10] = cx*cy; m[14] = 0.0f;
			m[3] = 0.0f; m[7] = 0.0f; m[11] = 0.0f; m[15] = 1.0f;
				break;
			case RO_YZX:
			m[0] = cy*cz;  m[4] = cy*sz*cx + sy*sx;  m[8] = cy*sz*sx - sy*cx; m[12] = 0.0f;
			m[1] = -sz;  m[5] = cx*cz;  m[9] = cz*sx; m[13] = 0.0f;
			m[2] = sy*cz;  m[6] = sy*sz*cx - cy*sx;  m[10] = sy*sz*sx + cy*cx; m[14] = 0.0f;
			m[3] = 0.0f; m[7] = 0.0f; m[11] = 0.0f; m[15] = 1.0f;
				break;
			case RO_ZXY:
			m[0] = cy*cz + sz*sx*sy;  m[4] = sz*cx;  m[8] = sz*sx*cy - cz*sy; m[12] = 0.0f;
			m[1] = cz*sx*sy - sz*cy;  m[5] = cx*cz;  m[9] = sz*sy + cz*sx*cy; m[13] = 0.0f;
			m[2] = cx*sy;  m[6] = -sx;  m[10] = cx*cy; m[14] = 0.0f;
			m[3] = 0.0f; m[7] = 0.0f; m[11] = 0.0f; m[15] = 1.0f;
				break;
			case RO_ZYX:
			m[0] = cz*cy;  m[4] = sz*cx + cz*sy*sx;  m[8] = sz*sx - cz*sy*cx; m[12] = 0.0f;
			m[1] = -sz*cy;  m[5] = cx*cz - sz*sy*sx;  m[9] = cz*sx + sz*sy*cx; m[13] = 0.0f;
			m[2] = sy;  m[6] = -cy*sx;  m[10] = cx*cy; m[14] = 0.0f;
			m[3] = 0.0f; m[7] = 0.0f; m[11] = 0.0f; m[15] = 1.0f;
				break;
		}
	}
	
	/**
	 * Uses the axis-angle formula with pvAxis exactly as given, without normalizing, so the axis
	 * must be unit length for a pure rotation. With axis (0, 0, 1) the result equals
	 * RotationZ(fAngle).
	 */
	public void RotationAxis(CVector3 pvAxis, float fAngle)
	{
		float fc = (float)cos(fAngle);
		float fs = (float)sin(fAngle);
		
	m[0] = (1.0f-fc)*pvAxis.X * pvAxis.X + fc;
	m[1] = (1.0f-fc)*pvAxis.X * pvAxis.Y - pvAxis.Z*fs;
	m[2] = (1.0f-fc)*pvAxis.X * pvAxis.Z + pvAxis.Y*fs;
	m[3] = 0.0f;
	
	m[4] = (1.0f-fc)*pvAxis.X * pvAxis.Y + pvAxis.Z*fs;
	m[5] = (1.0f-fc)*pvAxis.Y * pvAxis.Y + fc;
	m[6] = (1.0f-fc)*pvAxis.Y * pvAxis.Z - pvAxis.X*fs;
	m[7] = 0.0f;
	
	m[8] = (1.0f-fc)*pvAxis.X * pvAxis.Z - pvAxis.Y*fs;
	m[9] = (1.0f-fc)*pvAxis.Y * pvAxis.Z + pvAxis.X*fs;
	m[10] = (1.0f-fc)*pvAxis.Z * pvAxis.Z + fc;
	m[11] = 0.0f;
	
	m[12] = 0.0f;
	m[13] = 0.0f;
	m[14] = 0.0f;
	m[15] = 1.0f;
	}

	/**
	 * Maps x = fWidth/2 to 1, and maps depth (z - fZNear) / (fZFar - fZNear) so that fZNear goes
	 * to 0 and fZFar to 1, with w kept at 1.
	 */
	public void OrthogonalLH(float fWidth, float fHeight, float fZNear, float fZFar) 
	{
	    m[0] = 2.0f / fWidth; m[4] = 0.0f; m[8] = 0.0f; m[12] = 0.0f;
	    m[1] = 0.0f ; m[5] = 2.0f / fHeight; m[9] = 0.0f; m[13] = 0.0f;
	    m[2] = 0.0f; m[6] = 0.0f; m[10] = 1.0f / (fZFar - fZNear); m[14] = 0.0f;
	    m[3] = 0.0f; m[7] = 0.0f; m[11] = fZNear / (fZNear - fZFar); m[15] = 1.0f;
	}

	/**
	 * Same x and y scaling, but depth is read along negative z: z = -fZNear maps to 0 and z =
	 * -fZFar to 1.
	 */
	public void OrthogonalRH(float fWidth, float fHeight, float fZNear, float fZFar) 
	{
		m[0] = 2.0f / fWidth; m[4] = 0.0f; m[8] = 0.0f; m[12] = 0.0f;
	    m[1] = 0.0f ; m[5] = 2.0f / fHeight; m[9] = 0.0f; m[13] = 0.0f;
	    m[2] = 0.0f; m[6] = 0.0f; m[10] = 1.0f / (fZNear - fZFar); m[14] = 0.0f;
	    m[3] = 0.0f; m[7] = 0.0f; m[11] = fZNear / (fZNear - fZFar); m[15] = 1.0f;
	}
	 

	public void PerspectiveFovLH(float fovY ,float fAspect,float fZNear, float fZFar) 
	{
		// fHeight is the y scale from the vertical field of view, and fWidth divides it by the
		// aspect ratio; fovY = pi/2 and fAspect = 2 give fHeight = 1 and fWidth = 0.5.
		float fHeight = 1.0f / (float)tan(fovY / 2.0f);
		float fWidth = fHeight / fAspect;
		
		// m[x][y]
	m[0] = fWidth; m[4] = 0.0f; m[8] = 0.0f; m[12] = 0.0f;
	m[1] = 0.0f; m[5] = fHeight; m[9] = 0.0f; m[13] = 0.0f;
	// m[14] = 1 and m[15] = 0 make MultiplyV3's w equal z, so its divide does the perspective
	// division; z = fZNear then maps to depth 0 and z = fZFar to 1.
	m[2] = 0.0f; m[6] = 0.0f; m[10] = fZFar / (fZFar - fZNear); m[14] = 1.0f;
	m[3] = 0.0f; m[7] = 0.0f; m[11] = -fZNear*fZFar / (fZFar - fZNear); m[15] = 0.0f;
	}
	
	public void PerspectiveFovRH(float fovY ,float fAspect,float fZNear, float fZFar)
	{
		float fHeight = 1.0f / (float)tan(fovY / 2.0f);
		float fWidth = fHeight / fAspect;
		
	// m[x][y]
	m[0] = fWidth; m[4] = 0.0f; m[8] = 0.0f; m[12] = 0.0f;
	m[1] = 0.0f; m[5] = fHeight; m[9] = 0.0f; m[13] = 0.0f;
	// m[14] = -1 makes w equal -z, so visible points lie at negative z; z = -fZNear maps to depth
	// 0 and z = -fZFar to 1.
	m[2] = 0.0f; m[6] = 0.0f; m[10] = fZFar / (fZNear - fZFar); m[14] = -1.0f;
	m[3] = 0.0f; m[7] = 0.0f; m[11] = fZNear*fZFar / (fZNear - fZFar); m[15] = 0.0f;
	}
	
	public void LookAtLH(CVector3 pEye, CVector3 pAt, CVector3 pUp) 
	{
		CVector3 vX = new CVector3();
		CVector3 vY = new CVector3();
		CVector3 vZ = new CVector3();
		
		// The forward axis points from eye to target; vX is then built from pUp and vZ and
		// normalized, and vY from vZ and vX.
		vZ.X = pAt.X - pEye.X;
		vZ.Y = pAt.Y - pEye.Y;
		vZ.Z = pAt.Z - pEye.Z;
		
		vZ.Normalize();
		pUp.Cross(vZ, vX);
		vX.Normalize();
		
		vZ.Cross(vX, vY);
		
		m[0] = vX.X; m[4] = vY.X; m[8] = vZ.X; m[12] = 0.0f;
		m[1] = vX.Y; m[5] = vY.Y; m[9] = vZ.Y; m[13] = 0.0f;
		m[2] = vX.Z; m[6] = vY.Z; m[10] = vZ.Z; m[14] = 0.0f;
		// The fourth column holds each axis dotted with the eye and negated, so MultiplyV3 maps
		// the eye itself to the origin.
		m[3] = -vX.Dot(pEye); m[7] = -vY.Dot(pEye);
		m[11] = -vZ.Dot(pEye); m[15] = 1.0f;
	}

	public void LookAtRH(CVector3 pEye, CVector3 pAt, CVector3 pUp) 
	{
		CVector3 vX = new CVector3();
		CVector3 vY = new CVector3();
		CVector3 vZ = new CVector3();
		
	    // vZ points from the target back to the eye, so the viewed scene lands at negative z,
	    // matching PerspectiveFovRH and OrthogonalRH.
	    vZ.X = pEye.X - pAt.X;
	    vZ.Y = pEye.Y - pAt.Y;
	    vZ.Z = pEye.Z - pAt.Z;
	    
	    vZ.Normalize();
	    pUp.Cross(vZ, vX);
	    vX.Normalize();
	    
	    vZ.Cross(vX,vY);

	    m[0] = vX.X; m[4] = vY.X; m[8] = vZ.X; m[12] = 0.0f;
	    m[1] = vX.Y; m[5] = vY.Y; m[9] = vZ.Y; m[13] = 0.0f;
	    m[2] = vX.Z; m[6] = vY.Z; m[10] = vZ.Z; m[14] = 0.0f;
	    m[3] = -vX.Dot(pEye); m[7] = -vY.Dot(pEye);
	    m[11] = -vZ.Dot(pEye); m[15] = 1.0f;
	}

	/**
	 * Computes this times pIn into pOut; pOut must be a different instance from both, since
	 * multiplyMM leaves the result undefined when arrays overlap.
	 */
	public void Multiply(CMatrix pIn, CMatrix pOut) 
	{
	    Matrix.multiplyMM(pOut.m, 0, m, 0, pIn.m, 0);
	}
	
	public void MultiplyV3(CVector3 pIn, CVector3 pOut, float fW)
	{
	    // fW is the input's w: 1 applies translation, 0 treats pIn as a direction; the result is
	    // divided by the computed w unless w is exactly 0.
	    pOut.X = pIn.X * m[0] + pIn.Y * m[1] + pIn.Z * m[2] + m[3] * fW;
	    pOut.Y = pIn.X * m[4] + pIn.Y * m[5] + pIn.Z * m[6] + m[7] * fW;
	    pOut.Z = pIn.X * m[8] + pIn.Y * m[9] + pIn.Z * m[10] + m[11] * fW;
	    float w = pIn.X * m[12] + pIn.Y * m[13] + pIn.Z * m[14] + m[15] * fW;
	    if (w != 0.0f)
	    {
	        pOut.X /= w;
	        pOut.Y /= w;
	        pOut.Z /= w;
	    }
	}
	
	public void ShadowOnPlane(CVector3 pvLight, float w, CPlane pPlane)
	{
	    // 矩阵计算平面阴影
		CVector3 vNP = new CVector3();
	    // The plane is scaled by the length of (A, B, C), which must be non-zero; f is then the
	    // normalized plane dotted with the light, whose fourth coordinate is w.
	    float f = (float)sqrt(pPlane.A * pPlane.A + pPlane.B * pPlane.B + pPlane.C * pPlane.C);
	    vNP.X = pPlane.A / f; 
	    vNP.Y = pPlane.B / f;
	    vNP.Z = pPlane.C / f;
	    float fW = pPlane.D / f;
	    f = vNP.Dot(pvLight) + fW * w;
	    
	    // Row i equals f times identity row i minus light component i times the plane, so every
	    // output point lies on the plane. Example: plane y = 0 with light (0, 10, 0), w = 1 gives
	    // f = 10, and point (1, 5, 0) maps to (10, 0, 0, 5), which divides to (2, 0, 0).
	    m[0] = f - vNP.X * pvLight.X; m[4] = -vNP.X * pvLight.Y; m[8] = -vNP.X * pvLight.Z; m[12] = -vNP.X * w;
	    m[1] = -vNP.Y * pvLight.X; m[5] = f - vNP.Y * pvLight.Y; m[9] = -vNP.Y * pvLight.Z; m[13] = -vNP.Y * w;
	    m[2] = -vNP.Z * pvLight.X; m[6] = -vNP.Z * pvLight.Y; m[10] = f - vNP.Z * pvLight.Z; m[14] = -vNP.Z * w;
	    m[3] = -fW * pvLight.X; m[7] = -fW * pvLight.Y; m[11] = -fW * pvLight.Z; m[15] = f - fW * w;  
	}
	
	public static ERotationOrder IntToRotationOrder(int i)
	{
		// Any value outside 0 to 5 falls back to RO_XYZ.
		ERotationOrder ro = ERotationOrder.RO_XYZ;
		switch (i)
		{
		case 0:
			ro = ERotationOrder.RO_XYZ;
			break;
		case 1:
			ro = ERotationOrder.RO_XZY;
			break;
		case 2:
			ro = ERotationOrder.RO_YXZ;
			break;
		case 3:
			ro = ERotationOrder.RO_YZX;
			break;
		case 4:
			ro = ERotationOrder.RO_ZXY;
			break;
		case 5:
			ro = ERotationOrder.RO_ZYX;
			break;
		}
		return ro;
	}

}
