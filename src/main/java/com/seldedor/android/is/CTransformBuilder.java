/*
 * Holds one node's pose data and builds its local transform into a caller-supplied pTargetMatrix.
 * SetMatrixData must run first: it records the pose as the restore point for GoToInitialPos and
 * precomputes the orientation matrices that UpdateMatrix multiplies in. UpdateMatrix writes
 * nothing when pTargetMatrix is null, and it overwrites the shared ISGlobal scratch matrices mT,
 * mR, mS, mTmp and mWorld.
 */
package com.seldedor.android.is;

public class  CTransformBuilder
{
	protected CVector3[]		m_vMixTranslate = new CVector3[ISConstants.MAX_NUM_ANIM_BLEND];
	protected CVector3[]		m_vMixRotate = new CVector3[ISConstants.MAX_NUM_ANIM_BLEND];
	protected CVector3[]		m_vMixScale = new CVector3[ISConstants.MAX_NUM_ANIM_BLEND];
	protected SFrameMatData		m_matData;
	/**
	 * Copy taken by SetMatrixData and copied back into m_matData by GoToInitialPos.
	 */
	protected SFrameMatData		m_BackupData;
	/**
	 * In joint mode this is the rotation from vScaleOrient; otherwise it is the inverse of the
	 * vScaleOrient translation multiplied with the joint-orient rotation.
	 */
	protected CMatrix			m_mSxSO;
	protected CMatrix			m_mJointOrient;
	public String				name;
	public CMatrix				pTargetMatrix;
	protected boolean			m_bJoint;
	protected boolean			m_bUpdate;

	public CTransformBuilder ()
	{
		for (int i = 0; i < ISConstants.MAX_NUM_ANIM_BLEND; ++i)
		{
			m_vMixTranslate[i] = new CVector3 ();
			m_vMixRotate[i] = new CVector3 ();
			m_vMixScale[i] = new CVector3 ();
		}
		m_matData = new SFrameMatData ();
		m_BackupData = new SFrameMatData ();
		m_mSxSO = new CMatrix();
		m_mJointOrient = new CMatrix();
		name = null;
		pTargetMatrix = null;
		m_bJoint = true;
		m_bUpdate = false;
		m_matData.vTranslation[0] = m_matData.vTranslation[1] = m_matData.vTranslation[2] = 0.0f;
		m_matData.vScale[0] = m_matData.vScale[1] = m_matData.vScale[2] = 1.0f;
		m_matData.vRotation[0] = m_matData.vRotation[1] = m_matData.vRotation[2] = 0.0f;

		m_matData.vJointOrient.X = m_matData.vJointOrient.Y = m_matData.vJointOrient.Z = 0;
		m_matData.vScaleOrient.X = m_matData.vScaleOrient.Y = m_matData.vScaleOrient.Z = 0;
		m_matData.roRotation = CMatrix.ERotationOrder.RO_XYZ;
		m_matData.roJointOrient = CMatrix.ERotationOrder.RO_XYZ;
		m_matData.roScaleOrient = CMatrix.ERotationOrder.RO_XYZ;
	}

	// Composes scale, orientation, rotation and translation into pTargetMatrix
	public void UpdateMatrix ()
	{
		if (pTargetMatrix != null)
		{
			// Joint chain in Multiply call order: S, the scale-orient rotation, R, the
			// joint-orient rotation, then T, with each partial product held in a scratch matrix.
			if (m_bJoint)
			{
				ISGlobal.mT.Translation (m_matData.vTranslation[0]
                        , m_matData.vTranslation[1]
                        , m_matData.vTranslation[2]);
				ISGlobal.mR.Rotation (m_matData.vRotation[0]
                        , m_matData.vRotation[1]
                        , m_matData.vRotation[2]
                        , m_matData.roRotation);
				ISGlobal.mS.Scaling (m_matData.vScale[0]
                        , m_matData.vScale[1]
                        , m_matData.vScale[2]);
				ISGlobal.mS.Multiply (m_mSxSO, ISGlobal.mWorld);
				ISGlobal.mWorld.Multiply (ISGlobal.mR, ISGlobal.mTmp);
				ISGlobal.mTmp.Multiply (m_mJointOrient, ISGlobal.mS);
				ISGlobal.mS.Multiply (ISGlobal.mT, pTargetMatrix);
			}
			else
            {
				// Non-joint chain: S, then m_mSxSO, then R, then the vScaleOrient translation that
				// undoes the inverse inside m_mSxSO, then T.
				ISGlobal.mS.Scaling (m_matData.vScale[0]
						, m_matData.vScale[1]
						, m_matData.vScale[2]);
				ISGlobal.mR.Rotation (m_matData.vRotation[0]
						, m_matData.vRotation[1]
						, m_matData.vRotation[2]
						, m_matData.roRotation);
				ISGlobal.mTmp.Translation (m_matData.vScaleOrient.X
                        , m_matData.vScaleOrient.Y
                        , m_matData.vScaleOrient.Z);
				// T starts as identity with the translation written into elements 3, 7 and 11,
				// adding vRPTranslation to vTranslation; e.g. (1,0,0) plus (0,2,0) puts 1 at m[3]
				// and 2 at m[7].
				ISGlobal.mT.Identity ();
				ISGlobal.mT.m[3] = m_matData.vRPTranslation.X + m_matData.vTranslation[0];
				ISGlobal.mT.m[7] = m_matData.vRPTranslation.Y + m_matData.vTranslation[1];
				ISGlobal.mT.m[11] = m_matData.vRPTranslation.Z + m_matData.vTranslation[2];
				ISGlobal.mS.Multiply (m_mSxSO, ISGlobal.mWorld);
				ISGlobal.mWorld.Multiply (ISGlobal.mR, ISGlobal.mS);
				ISGlobal.mS.Multiply (ISGlobal.mTmp, ISGlobal.mWorld);
				ISGlobal.mWorld.Multiply (ISGlobal.mT, pTargetMatrix);
			}
		}
	}
	// restore to the first inserted matrix data
	public void GoToInitialPos ()
	{
		// Only the data is restored; UpdateMatrix must run again for pTargetMatrix to change.
		m_matData.SetTo(m_BackupData);
	}
	public void SetMatrixData (SFrameMatData pMD, boolean bJoint)
	{
		m_matData.SetTo(pMD);
		m_BackupData.SetTo(m_matData);
		m_bJoint = bJoint;
		if (m_bJoint)
		{
			m_mSxSO.Rotation (m_matData.vScaleOrient.X
                    , m_matData.vScaleOrient.Y
                    , m_matData.vScaleOrient.Z
					, m_matData.roScaleOrient);
			m_mJointOrient.Rotation (m_matData.vJointOrient.X
                    , m_matData.vJointOrient.Y
                    , m_matData.vJointOrient.Z
					, m_matData.roJointOrient);
		}
		else 
		{
			ISGlobal.mTmp.Translation (m_matData.vScaleOrient.X
                    , m_matData.vScaleOrient.Y
                    , m_matData.vScaleOrient.Z);
			m_mJointOrient.Rotation (m_matData.vJointOrient.X
                    , m_matData.vJointOrient.Y
                    , m_matData.vJointOrient.Z
					, m_matData.roJointOrient);
			ISGlobal.mTmp.ToInverse ();
			// ISGlobal.mTmp serves as scratch here, so its earlier contents are lost.
			ISGlobal.mTmp.Multiply (m_mJointOrient, m_mSxSO);
		}
	}
}
