package com.seldedor.android.is;

public class SAnimationTrack {
	/************************************************************************/
	/* Variables                                      */
	/************************************************************************/
	public CAnimationSet pAnimSet;//A pointer to the AnimationSet this track is using
	/**
	 * Playback speed of the track.
	 */
	public float fSpeed;// The speed  at which this track will run at
	public boolean bReverse;// Is the animation track being reversed?
	public float fTime;
	public boolean bHasStopPos;
	public float fStopPos;// Where to stop the animation
	public float fWeight;// The influence of this track on the model
	// Max and min time will be the result of the animation keys in the set
	public float fMaxTime;
	public float fMinTime;
	
    /**
     * Shallow copy: the animation set is shared, not duplicated.
     */
    public void SetTo(SAnimationTrack pInfo)
    
    {
	
        this.pAnimSet = pInfo.pAnimSet;
        this.fSpeed = pInfo.fSpeed;
        this.bReverse = pInfo.bReverse;
        this.fTime = pInfo.fTime;
        this.bHasStopPos = pInfo.bHasStopPos;
        this.fStopPos = pInfo.fStopPos;
        this.fWeight = pInfo.fWeight;
        this.fMaxTime = pInfo.fMaxTime;
        this.fMinTime = pInfo.fMinTime;
    
}

}
