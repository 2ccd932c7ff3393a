/*
 * Holds depth, cull and blend settings and applies them to GLES20, keeping the last applied values
 * in ISGlobal.programState.renderStates so that only changed states reach GL; InitDevice sets the
 * startup defaults.
 */
package com.seldedor.android.is;

import android.opengl.GLES20;

public class SRenderStates {
	public boolean bZEnable = true;
	public int iCullMode = GLES20.GL_BACK;
	public boolean bBlendEnable = false;
	public int iSrcBlend;
	public int iDestBlend;
	public	void Set(){

      // Each state is compared with the cached copy first, so the cache has to match the real GL
      // state or a needed change is skipped.
      if(ISGlobal.programState.renderStates.bZEnable != bZEnable){
    	  if(bZEnable)
    		  GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    	  else
    		  GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    	  
    	  ISGlobal.programState.renderStates.bZEnable = bZEnable;
      }
			

		if(ISGlobal.programState.renderStates.bBlendEnable != bBlendEnable){
			if(bBlendEnable){
				GLES20.glEnable(GLES20.GL_BLEND);
				// Blend factors are sent only when blending switches from off to on.
				GLES20.glBlendFunc(iSrcBlend, iDestBlend);
			}
			else
				GLES20.glDisable(GLES20.GL_BLEND);

			ISGlobal.programState.renderStates.bBlendEnable = bBlendEnable;
		}

		if(ISGlobal.programState.renderStates.iCullMode != iCullMode){
			GLES20.glCullFace(iCullMode);
			ISGlobal.programState.renderStates.iCullMode = iCullMode;
		}
	
	}


	public static void InitDevice()
	{
		//Default states
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		// A fragment passes only when its depth is less than the stored depth.
		GLES20.glDepthFunc(GLES20.GL_LESS);
		
		
		//Default blend
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

}
