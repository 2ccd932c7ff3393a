/*
 * Keeps the eye, look-at and up vectors and the view and projection matrices of one camera. The
 * position is set directly or from angles and a distance, and the projection is set as perspective
 * or orthogonal by bRHCoordinate. SetCameraToDevice then builds the view matrix and publishes both
 * matrices and their product to ISGlobal.programState. Changes to the vectors only reach that
 * shared state when SetCameraToDevice runs again.
 */
package com.seldedor.android.is;

public class CCamera {

	public long dwAttribute1;
	public long dwAttribute2;
    
	public SCameraData data;
	
	public int iID;
	
	protected CVector3 m_vUp;
	protected CVector3 m_vEye;
	protected CVector3 m_vLookAt;
	public float fTime;
	
	protected float m_fTotalFadeTime;
	protected float m_fFadeTime;
	protected boolean m_bFadeLinear;
	
	public boolean bLoop;
	
	public boolean bEnableAnimate;
	public boolean bRHCoordinate;
	
	protected CMatrix m_mView;
	protected CMatrix m_mProjection;
	
	public CCamera() {
		dwAttribute1 = 0;
		dwAttribute2 = 0;
		
		m_vUp = new CVector3(0, 1, 0);
		
		m_vEye = new CVector3(0, 1, 0);
		
		m_vLookAt = new CVector3(0, 1, 1);
		
		m_mView = new CMatrix();
		m_mView.Identity();
		
		m_mProjection = new CMatrix();
		// The default projection uses its own literal values and ignores the FOV, near and far
		// stored in data.
		m_mProjection.PerspectiveFovLH(1.0f, 1.0f, 1.0f, 100.0f);
		
		bEnableAnimate = false;
		bRHCoordinate = false;
		
		data = new SCameraData();
		
		data.bCanBeSaved = true;
		
		data.vLookAtPos = new CVector3(0,0,0);
		data.fPhi = 0.0f;
		data.fTheta = 0.0f;
		data.fAlpha = 0.0f;
		data.fDist = 1.0f;
		
		data.fHeight = data.fWidth = 1.0f;
		
		data.fAspect = 1.0f;
		
		data.fFOV = ISConstants.PI_4;
		data.fNear = 1.0f;
		data.fFar = 1000.0f;
		
		fTime = 0.0f;
		m_fTotalFadeTime = 0.0f;
		m_fFadeTime = 0.0f;
		bLoop = false;
	}
	
	public void GetEyePoint(CVector3 pvOut)
	{
		pvOut.SetTo(m_vEye);
	}
	public void GetLookAtPoint(CVector3 pvOut) {
		pvOut.SetTo(m_vLookAt);
	}
	/**
	 * The difference is not normalized, so its length equals the eye-to-target distance.
	 */
	public void GetLookAtVector(CVector3 pvOut) {
		pvOut.X = (m_vLookAt.X - m_vEye.X);
		pvOut.Y = (m_vLookAt.Y - m_vEye.Y);
		pvOut.Z = (m_vLookAt.Z - m_vEye.Z);
	}
	public void GetUpVector(CVector3 pvOut) {
		pvOut.SetTo(m_vUp);
	}
	/**
	 * Returns the camera's own matrix object, so changes made through it change the camera.
	 */
	public CMatrix GetViewMatrix() {
		return m_mView;
	}
	
	public CMatrix GetProjectionMatrix() {
		return m_mProjection;
	}
	
	public void SetCamera(CVector3 pvEye, CVector3 pvLookAt, CVector3 pvUp)
	{
		m_vUp.SetTo(pvUp);
		m_vEye.SetTo(pvEye);
		m_vLookAt.SetTo(pvLookAt);
	}
	/**
	 * Places the eye on a sphere of radius |fDist| around pvLookat and tilts the up vector by
	 * fPhi. Example: theta 0, phi 0 and distance 5 around the origin give eye (0, 0, 5) and up (0,
	 * 1, 0).
	 */
	public void SetCamera(CVector3 pvLookat, float fTheta, float fPhi, float fDist)
	{
		if(fDist < 0)
			fDist = -fDist;
		
		// Get view matrix from the angles and the distance
		float ct = (float)Math.cos(fTheta), st = (float)Math.sin(fTheta);
		float cp = (float)Math.cos(fPhi),   sp = (float)Math.sin(fPhi);

		float r = fDist * cp;

		m_vEye.X = pvLookat.X + r*st;
		m_vEye.Y = pvLookat.Y - fDist*sp;
		m_vEye.Z = pvLookat.Z + r*ct;

		m_vUp.X = sp*st;
		m_vUp.Y = cp;
		m_vUp.Z = sp*ct;

		m_vLookAt.SetTo(pvLookat);
	}
	public void GetViewMulProjMatrix(CMatrix pM)
	{		
		m_mView.Multiply(m_mProjection, pM);
	}
	/**
	 * Set bRHCoordinate before calling this; changing it afterwards does not rebuild the
	 * projection.
	 */
	public void SetPerspectiveProjection(float fovY, float fAspect, float fZNear, float fZFar) {
		if(bRHCoordinate)
			m_mProjection.PerspectiveFovRH(fovY, fAspect, fZNear, fZFar);
		else
			m_mProjection.PerspectiveFovLH(fovY, fAspect, fZNear, fZFar);
	}
	public void SetOrthogonalProjection(float fWidth, float fHeight, float fZNear, float fZFar) {
		if(bRHCoordinate)
			m_mProjection.OrthogonalRH(fWidth, fHeight, fZNear, fZFar);
		else
			m_mProjection.OrthogonalLH(fWidth, fHeight, fZNear, fZFar);
	}
	public void SetCameraToDevice()
	{
		if(bRHCoordinate)
			m_mView.LookAtRH(m_vEye, m_vLookAt, m_vUp);
		else
			m_mView.LookAtLH(m_vEye, m_vLookAt, m_vUp);
		
		ISGlobal.programState.mProjection = m_mProjection;
		ISGlobal.programState.mView = m_mView;
		
		m_mView.Multiply(m_mProjection, ISGlobal.programState.mVxP);
	}

}
