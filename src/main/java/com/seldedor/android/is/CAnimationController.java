/*
 * Advances the playback time of a list of animation tracks each frame and hands them to a
 * CAnimationMixer for blending, or sends the mixer to the bind pose when disabled. FadeToAnimSet
 * cross-fades: track 0 switches to the new set while a track holding its old state is appended
 * last. Update then shifts weight from that last track to track 0 over the fade period before
 * removing it. A mixer must be set before Update is called.
 */
package com.seldedor.android.is;

import java.util.ArrayList;

public class CAnimationController{
	/**
	 * Scale of the fade weights; the mixer divides each weight by the sum, so with only the two
	 * fading tracks their factors add up to 1.
	 */
	private static float WEIGHT_FOR_FADING = 0.4f * 100;
	public boolean bEnable;
	protected ArrayList<SAnimationTrack> m_Tracks;
	protected CAnimationMixer m_pAnimMixer;
	protected SAnimationTrack[] m_pTmpTracks;
	protected float m_fFadePeriod;
	protected float m_fFadeAge;
	protected boolean m_bFading;

	public CAnimationController(){
		m_pAnimMixer = null;
		bEnable = true;
		m_bFading = false;

		m_Tracks = new ArrayList<SAnimationTrack>();
		m_pTmpTracks = new SAnimationTrack[ISConstants.MAX_NUM_ANIM_BLEND];
	}

	public CAnimationController(CAnimationMixer pAnimMixer){
		m_pAnimMixer = pAnimMixer;
		bEnable = true;
		m_bFading = false;

		m_Tracks = new ArrayList<SAnimationTrack>();
		m_pTmpTracks = new SAnimationTrack[ISConstants.MAX_NUM_ANIM_BLEND];
	}

	public void SetAnimMixer(CAnimationMixer pAnimMixer)
	{
		m_pAnimMixer = pAnimMixer;
	}

	public boolean IsFading(){
		return m_bFading;
	}

	public void ResetTracks(){
		m_Tracks.clear();

		bEnable = true;
		m_bFading = false;
	}

	public void AddTrack(CAnimationSet pAnimSet){
		SAnimationTrack at = new SAnimationTrack();
		at.bReverse = false;
		at.fSpeed = 1.0f;
		at.fTime = pAnimSet.GetMinTime();
		at.pAnimSet = pAnimSet;
		at.bHasStopPos = false;
		at.fWeight = 1.0f;
		at.fMinTime = pAnimSet.GetMinTime();
		at.fMaxTime = pAnimSet.GetMaxTime();

		// While fading, the old-state track must stay last so Update finds it at size-1, so new
		// tracks go just before it.
		if(m_bFading)
			m_Tracks.add(m_Tracks.size() - 1, at);
		else
			m_Tracks.add(at);
	}

	public void RemoveTrack(int dwIndex){
		m_Tracks.remove(dwIndex);
	}

	public void SetAnimSetForTrack(int dwIndex, CAnimationSet pAnimSet){
		SAnimationTrack track = m_Tracks.get(dwIndex);
		track.pAnimSet = pAnimSet;			
		track.fMinTime = pAnimSet.GetMinTime();
		track.fMaxTime = pAnimSet.GetMaxTime();
	}

	public void FadeToAnimSet(CAnimationSet pAnimSet, float fPeriod)
	{
		// Needs at least one track; a call during a fade, or with the set already on track 0, does
		// nothing.
		SAnimationTrack track = m_Tracks.get(0);

		if(track.pAnimSet != pAnimSet && !m_bFading){
			SAnimationTrack at = new SAnimationTrack();
			at.pAnimSet = pAnimSet;
			m_Tracks.add(at);
			int dwLastIndex = m_Tracks.size()-1;

			SAnimationTrack track2 = m_Tracks.get(dwLastIndex);
			// track2 is set from track 0 before track 0 is reset, so the last track holds the old
			// animation state for the fade-out.
			track2.SetTo(track);

			track.pAnimSet = pAnimSet;
			track.fMinTime = pAnimSet.GetMinTime();
			track.fMaxTime = pAnimSet.GetMaxTime();
			track.fTime = track.fMinTime;
			track.bReverse = false;
			track.fSpeed = 1.0f;
			track.bHasStopPos = false;
			track.fWeight = 1.0f;

			m_fFadePeriod = fPeriod;
			m_fFadeAge = 0.0f;
			m_bFading = true;
		}			
	}

	public void SetOrder(int dwIndex, boolean bReverse)
	{
		SAnimationTrack t = m_Tracks.get(dwIndex);
		t.bReverse = bReverse;
	}

	public void SetSpeed(int dwIndex, float fSpeed){
		SAnimationTrack t = m_Tracks.get(dwIndex);
		t.fSpeed = fSpeed;
	}

	public void SetStopPosition(int dwIndex, float fPosTime){
		SAnimationTrack t = m_Tracks.get(dwIndex);
		t.bHasStopPos = true;
		t.fStopPos = fPosTime;
	}

	public void DisableStopPosition(int dwIndex){
		SAnimationTrack t = m_Tracks.get(dwIndex);
		t.bHasStopPos = false;
	}

	public void SetTime(int dwIndex, float fTime){
		SAnimationTrack t = m_Tracks.get(dwIndex);
		t.fTime = fTime;
	}

	public void SetWeight(int dwIndex, float fWeight){
		SAnimationTrack t = m_Tracks.get(dwIndex);
		t.fWeight = fWeight;
	}

	public int GetNumTracks(){
		return m_Tracks.size();
	}

	public SAnimationTrack GetTrack(int dwIndex){
		return m_Tracks.get(dwIndex);
	}

	public void Update(float fdTime){
		if(bEnable){
			int dwNum = m_Tracks.size();

			if(m_bFading){
				// Fade age runs at track 0's speed. Example: period 0.5 and age 0.2 give fraction
				// 0.4, so track 0 gets weight 16 and the last track 24.
				m_fFadeAge += m_Tracks.get(0).fSpeed * fdTime;
				float fFraction;

				if(m_fFadeAge >= m_fFadePeriod){
					// Once the period has passed, the old-state track is dropped and dwNum shrinks
					// so the loop below skips it.
					RemoveTrack(dwNum-1);
					dwNum--;
					m_bFading = false;
				} else{
					fFraction = m_fFadeAge / m_fFadePeriod;
					SetWeight(0, WEIGHT_FOR_FADING * fFraction);
					SetWeight(dwNum-1, (1 - fFraction) * WEIGHT_FOR_FADING);
				}
			}

			for(int i = 0; i < dwNum; i++){
				SAnimationTrack pTrack = m_Tracks.get(i);

				if(pTrack.bReverse){
					pTrack.fTime -= pTrack.fSpeed * fdTime;

					if(pTrack.bHasStopPos)
						if(pTrack.fTime < pTrack.fStopPos)
							pTrack.fTime = pTrack.fStopPos;

					if(pTrack.fTime < pTrack.fMinTime)
						pTrack.fTime = pTrack.fMaxTime + (pTrack.fTime - pTrack.fMinTime);
				} else{
					pTrack.fTime += pTrack.fSpeed * fdTime;

					// The stop position clamps before the wrap check, so a stop inside the range
					// holds the track there instead of looping.
					if(pTrack.bHasStopPos)
						if(pTrack.fTime > pTrack.fStopPos)
							pTrack.fTime = pTrack.fStopPos;

					// Wraps past the end by the overshoot: with range 0 to 2, time 1.9 plus 0.3
					// becomes 0.2.
					if(pTrack.fTime > pTrack.fMaxTime)
						pTrack.fTime = pTrack.fMinTime + (pTrack.fTime - pTrack.fMaxTime);
				}
			}

			//Convert ArrayList<SAnimationTrack> m_Tracks -> m_pTmpTracks
			m_pTmpTracks = m_Tracks.toArray(m_pTmpTracks);

			// toArray reuses m_pTmpTracks when the list fits and returns a new array otherwise;
			// dwNum tells the mixer how many entries to read.
			m_pAnimMixer.Update(m_pTmpTracks, dwNum);
		} else
			m_pAnimMixer.GoToBindPos();
	}
}
