/*
 * Keeps named transform builders, each tied to a target matrix, plus the animation sets that drive
 * them, and poses those matrices from one or more animation tracks. With one track it evaluates
 * the set and builds the matrices directly. With several it evaluates each set in turn, saves each
 * result into a per-builder mix slot and restores the base values, then writes the weighted sum of
 * the slots and builds the matrices. After every build, m_matData is restored from m_BackupData,
 * so callers cannot rely on it keeping animated values. Only builders with m_bUpdate set are
 * posed.
 */
package com.seldedor.android.is;

import java.util.ArrayList;

public class CAnimationMixer {
	/**
	 * pFrameMat and pTB.pTargetMatrix refer to the same matrix object passed to RegisterMatrix.
	 */
	protected class SFrameMatHolder{
		CTransformBuilder pTB;
		CMatrix pFrameMat;
	};

	// When set, scale is reset and blended along with rotation and translation.
	public boolean bFadeScale;
	protected ArrayList<SFrameMatHolder> m_FrameMats;
	protected ArrayList<CAnimationSet> m_AnimSets;

	public CAnimationMixer(){
		bFadeScale = true;
		m_FrameMats = new ArrayList<SFrameMatHolder>();

		m_AnimSets = new ArrayList<CAnimationSet>();
	}

	/**
	 * Shifts fR1 by one full turn when it is more than PI away from fR0, so a weighted average of
	 * the two goes the short way round. With PI as π: fR0 3.0 and fR1 -3.0 differ by 6.0, so fR1
	 * becomes about 3.28.
	 */
	public static float GetRotateValue(float fR0, float fR1){
		if(fR0 - fR1 > ISConstants.PI){
			fR1 += ISConstants._2PI;
		} else if(fR1 - fR0 > ISConstants.PI){
			fR1 -= ISConstants._2PI;
		}

		return fR1;
	}


	public void Cleanup(){
		m_FrameMats.clear();
		m_AnimSets.clear();
	}

	public void ClearAnimSets(){
		m_AnimSets.clear();
	}

	/**
	 * Names are matched ignoring case; a name already registered is rejected with false and
	 * nothing changes.
	 */
	public boolean RegisterMatrix(String name, CMatrix pMat, SFrameMatData pJD, boolean bJoint){
		int dwNum = m_FrameMats.size();
		for(int i = 0; i < dwNum; i++){
			if((m_FrameMats.get(i).pTB.name).equalsIgnoreCase(name)){
				return false;
			}
		}

		SFrameMatHolder jmh = new SFrameMatHolder();

		jmh.pTB = new CTransformBuilder();
		jmh.pTB.name = name;
		jmh.pTB.SetMatrixData(pJD, bJoint);
		jmh.pTB.pTargetMatrix = pMat;
		jmh.pFrameMat = pMat;
		m_FrameMats.add(jmh);
		return true;
	}

	public boolean UnregisterMatrix(String name){
		int  dwNum = m_FrameMats.size();
		for(int i = 0; i < dwNum; i++){
			if((m_FrameMats.get(i).pTB.name).equalsIgnoreCase(name)){
				m_FrameMats.remove(i);
				return true;
			}
		}
		return false;
	}

	public int RegisterAnimationSet(CAnimationSet pAS){
		m_AnimSets.add(pAS);
		// Only builders registered so far are assigned to the new set.
		MatchAnimSetAndMatrices(pAS);
		return m_AnimSets.size()-1;
	}

	public boolean UnregisterAnimationSet(int index){
		boolean bSuccess = false;

		// Removing shifts later sets down one place, so indices that RegisterAnimationSet returned
		// earlier no longer match.
		if(index >= 0 && index < m_AnimSets.size()){
			m_AnimSets.remove(index);
			bSuccess = true;
		}

		return bSuccess;
	}

	public CAnimationSet GetAnimationSet(int index){
		return m_AnimSets.get(index);
	}

	public void MatchAnimSetAndMatrices(CAnimationSet pAnimSet){
		int dwNum = m_FrameMats.size();
		for(int i = 0; i < dwNum; i++){
			pAnimSet.AssignTransformBuilder((m_FrameMats.get(i).pTB.name), (m_FrameMats.get(i).pTB));
		}
	}

	SFrameMatData GetMatrixData(String name){
		int dwNum = m_FrameMats.size();
		for(int i = 0; i < dwNum; i++){
			if((m_FrameMats.get(i).pTB.name).equalsIgnoreCase(name)){
				return m_FrameMats.get(i).pTB.m_matData;
			}
		}
		return null;
	}

	CMatrix GetMatrix(String name){
		int dwNum = m_FrameMats.size();
		for(int i = 0; i < dwNum; i++){
			if((m_FrameMats.get(i).pTB.name).equalsIgnoreCase(name)){
				return m_FrameMats.get(i).pFrameMat;
			}
		}
		return null;
	}

	public void Update(SAnimationTrack[] pTracks, int dwNumTracks){
		// A single track is evaluated directly and its weight is ignored; zero tracks, or more
		// than MAX_NUM_ANIM_BLEND, do nothing.
		if(dwNumTracks == 1){
			pTracks[0].pAnimSet.UpdateF(pTracks[0].fTime);
			UpdateMatrices();
		} else if(dwNumTracks <= ISConstants.MAX_NUM_ANIM_BLEND && dwNumTracks != 0){

			int dwNumTrackF = 0;
			int dwCtrF = 0;
			float[] FactorsF = new float[ISConstants.MAX_NUM_ANIM_BLEND];
			float fSumWeightF = 0.f;
			float fSumWeightV = 0.f;
			float fDiv = 0.f;

			// Weights are normalised by their sum. Weights 16 and 24 sum to 40, whose reciprocal
			// 0.025 gives factors 0.4 and 0.6. A sum within EPSILON of zero is left as it is and
			// used as the multiplier.
			for(int i = 0; i < dwNumTracks; i++){
				fSumWeightF += pTracks[i].fWeight;
				dwNumTrackF++;
			}

			// Take the reciprocal only when the sum is not close to zero
			if(fSumWeightF > ISConstants.EPSILON || fSumWeightF < -ISConstants.EPSILON)
				fSumWeightF = 1.0f / fSumWeightF;
			if(fSumWeightV > ISConstants.EPSILON || fSumWeightV < -ISConstants.EPSILON)
				fSumWeightV = 1.0f / fSumWeightV;

			for(int i = 0; i < dwNumTracks; i++){
				pTracks[i].pAnimSet.UpdateF(pTracks[i].fTime);
				// SaveResult stores the evaluated values in slot dwCtrF, and ResetMatrices then
				// restores the base values so the next set starts from the same pose.
				SaveResult(dwCtrF);

				fDiv = fSumWeightF;

				FactorsF[dwCtrF] = pTracks[i].fWeight * fDiv;

				ResetMatrices();
				dwCtrF++;
			}
			BlendMatrices(dwNumTrackF, FactorsF);
		}
	}

	public void Update(CAnimationSet pAnimSet, float fTime){
		pAnimSet.UpdateF(fTime);
		UpdateMatrices();
	}

	/**
	 * GoToInitialPos runs on every builder regardless of m_bUpdate, but UpdateMatrices builds only
	 * those with m_bUpdate set.
	 */
	public void GoToBindPos(){
		int dwNum = m_FrameMats.size();
		for(int i = 0; i < dwNum; i++){
			m_FrameMats.get(i).pTB.GoToInitialPos();
		}

		UpdateMatrices();
	}

	/**
	 * Copies rotation and translation, and scale only when bFadeScale is set; with bFadeScale off,
	 * vScale is not restored here.
	 */
	public void ResetMatrices(){
		int  dwNum = m_FrameMats.size();
		for(int i = 0; i < dwNum; i++){
			SFrameMatHolder pFMH = m_FrameMats.get(i);

			if(pFMH.pTB.m_bUpdate){
				for(int j = 0; j < 3; j++){
					pFMH.pTB.m_matData.vRotation[j] = pFMH.pTB.m_BackupData.vRotation[j];
					pFMH.pTB.m_matData.vTranslation[j] = pFMH.pTB.m_BackupData.vTranslation[j];

					if(bFadeScale)
						pFMH.pTB.m_matData.vScale[j] = pFMH.pTB.m_BackupData.vScale[j];
				}
			}
		}
	}

	protected void UpdateMatrices(){
		int dwNum = m_FrameMats.size();
		for(int i = 0; i < dwNum; i++){
			SFrameMatHolder pFMH = m_FrameMats.get(i);

			if(pFMH.pTB.m_bUpdate){
				pFMH.pTB.UpdateMatrix();

				for(int j = 0; j < 3; j++){
					pFMH.pTB.m_matData.vRotation[j] = pFMH.pTB.m_BackupData.vRotation[j];
					pFMH.pTB.m_matData.vTranslation[j] = pFMH.pTB.m_BackupData.vTranslation[j];

					if(bFadeScale)
						pFMH.pTB.m_matData.vScale[j] = pFMH.pTB.m_BackupData.vScale[j];
				}
			}
		}
	}

	/**
	 * Slot 0 seeds the sum and slots 1 to dwNumBlend-1 add to it, so pFactors needs dwNumBlend
	 * entries; factors 0.4 and 0.6 on translations 1 and 2 give 1.6.
	 */
	protected void BlendMatrices(int dwNumBlend, float[] pFactors){
		int dwNum = m_FrameMats.size();
		for(int i = 0; i < dwNum; i++){
			SFrameMatHolder pFMH = m_FrameMats.get(i);

			if(pFMH.pTB.m_bUpdate){
				pFMH.pTB.m_matData.vRotation[0] = pFMH.pTB.m_vMixRotate[0].X * pFactors[0];
				pFMH.pTB.m_matData.vRotation[1] = pFMH.pTB.m_vMixRotate[0].Y * pFactors[0];
				pFMH.pTB.m_matData.vRotation[2] = pFMH.pTB.m_vMixRotate[0].Z * pFactors[0];
				pFMH.pTB.m_matData.vTranslation[0] = pFMH.pTB.m_vMixTranslate[0].X * pFactors[0];
				pFMH.pTB.m_matData.vTranslation[1] = pFMH.pTB.m_vMixTranslate[0].Y * pFactors[0];
				pFMH.pTB.m_matData.vTranslation[2] = pFMH.pTB.m_vMixTranslate[0].Z * pFactors[0];

				if(bFadeScale){
					pFMH.pTB.m_matData.vScale[0] = pFMH.pTB.m_vMixScale[0].X * pFactors[0];
					pFMH.pTB.m_matData.vScale[1] = pFMH.pTB.m_vMixScale[0].Y * pFactors[0];
					pFMH.pTB.m_matData.vScale[2] = pFMH.pTB.m_vMixScale[0].Z * pFactors[0];
				}

				for(int j = 1; j < dwNumBlend; j++){
					pFMH.pTB.m_matData.vRotation[0] += pFMH.pTB.m_vMixRotate[j].X * pFactors[j];
					pFMH.pTB.m_matData.vRotation[1] += pFMH.pTB.m_vMixRotate[j].Y * pFactors[j];
					pFMH.pTB.m_matData.vRotation[2] += pFMH.pTB.m_vMixRotate[j].Z * pFactors[j];
					pFMH.pTB.m_matData.vTranslation[0] += pFMH.pTB.m_vMixTranslate[j].X * pFactors[j];
					pFMH.pTB.m_matData.vTranslation[1] += pFMH.pTB.m_vMixTranslate[j].Y * pFactors[j];
					pFMH.pTB.m_matData.vTranslation[2] += pFMH.pTB.m_vMixTranslate[j].Z * pFactors[j];

					if(bFadeScale){
						pFMH.pTB.m_matData.vScale[0] += pFMH.pTB.m_vMixScale[j].X * pFactors[j];
						pFMH.pTB.m_matData.vScale[1] += pFMH.pTB.m_vMixScale[j].Y * pFactors[j];
						pFMH.pTB.m_matData.vScale[2] += pFMH.pTB.m_vMixScale[j].Z * pFactors[j];
					}
				}

				pFMH.pTB.UpdateMatrix();

				for(int j = 0; j < 3; j++){
					pFMH.pTB.m_matData.vRotation[j] = pFMH.pTB.m_BackupData.vRotation[j];
					pFMH.pTB.m_matData.vTranslation[j] = pFMH.pTB.m_BackupData.vTranslation[j];

					if(bFadeScale)
						pFMH.pTB.m_matData.vScale[j] = pFMH.pTB.m_BackupData.vScale[j];
				}
			}
		}
	}

	/**
	 * Slot 0 keeps rotation as evaluated, while later slots are shifted per axis to within PI of
	 * slot 0 so the blend does not spin the long way. Slot 0 must therefore be saved before any
	 * other slot.
	 */
	protected void SaveResult(int dwIndex){
		int  dwNum = m_FrameMats.size();
		for(int i = 0; i < dwNum; i++){
			SFrameMatHolder pFMH = m_FrameMats.get(i);

			if(pFMH.pTB.m_bUpdate){
				pFMH.pTB.m_vMixTranslate[dwIndex].X = pFMH.pTB.m_matData.vTranslation[0];
				pFMH.pTB.m_vMixTranslate[dwIndex].Y = pFMH.pTB.m_matData.vTranslation[1];
				pFMH.pTB.m_vMixTranslate[dwIndex].Z = pFMH.pTB.m_matData.vTranslation[2];

				if(bFadeScale){
					pFMH.pTB.m_vMixScale[dwIndex].X = pFMH.pTB.m_matData.vScale[0];
					pFMH.pTB.m_vMixScale[dwIndex].Y = pFMH.pTB.m_matData.vScale[1];
					pFMH.pTB.m_vMixScale[dwIndex].Z = pFMH.pTB.m_matData.vScale[2];
				}

				if(dwIndex == 0){
					pFMH.pTB.m_vMixRotate[dwIndex].X = pFMH.pTB.m_matData.vRotation[0];
					pFMH.pTB.m_vMixRotate[dwIndex].Y = pFMH.pTB.m_matData.vRotation[1];
					pFMH.pTB.m_vMixRotate[dwIndex].Z = pFMH.pTB.m_matData.vRotation[2];
				} else{
					pFMH.pTB.m_vMixRotate[dwIndex].X = GetRotateValue(pFMH.pTB.m_vMixRotate[0].X, pFMH.pTB.m_matData.vRotation[0]);
					pFMH.pTB.m_vMixRotate[dwIndex].Y = GetRotateValue(pFMH.pTB.m_vMixRotate[0].Y, pFMH.pTB.m_matData.vRotation[1]);
					pFMH.pTB.m_vMixRotate[dwIndex].Z = GetRotateValue(pFMH.pTB.m_vMixRotate[0].Z, pFMH.pTB.m_matData.vRotation[2]);
				}
			}
		}
	}
}
