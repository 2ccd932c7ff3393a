/*
 * Holds a world matrix, a center and two RGBA colours for one drawn element. SetNoronColor fills
 * the start or end colour from a palette index, and SetColor blends the two and uploads the result
 * with glUniform4f.
 */
package com.seldedor.android.colony;

import android.opengl.GLES20;

import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CVector3;

public class SNoron
{
	public CMatrix mWorld = new CMatrix();
	public CVector3 vCenter = new CVector3();
	
	/**
	 * Blend weight for SetColor: 0 gives startColor and 1 gives endColor; it is not clamped, so
	 * values outside 0..1 extrapolate.
	 */
	public float fActivationRatio = 0.0f;
	
	public float startColor[] = new float[] {0.0f, 0.0f, 0.0f, 0.0f };
	public float endColor  []= new float[] {0.0f, 0.0f, 0.0f, 0.0f };

	/**
	 * Indices 1 to 8 pick fixed RGB values with alpha 0.8; any other index returns early and
	 * leaves both arrays unchanged.
	 */
	public void SetNoronColor(int iColor, boolean bStart)
	{
		float r, g, b;
		switch (iColor)
		{
		case 1:
			r = 0.0f; g = 1.0f; b = 0.0f;
			break;
		case 2:
			r = 1.0f; g = 0.0f; b = 0.0f;
			break;
		case 3:
			r = 1.0f; g = 0.0f; b = 1.0f;
			break;
		case 4:
			r = 1.0f; g = 0.5f; b = 0.0f;
			break;
		case 5:
			r = 1.0f; g = 0.33f; b = 0.65f;
			break;
		case 6:
			r = 1.0f; g = 0.78f; b = 0.32f;
			break;
		case 7:
			r = 0.85f; g = 0.61f; b = 0.39f;
			break;
		case 8:
			r = 0.85f; g = 0.18f; b = 0.56f;
			break;
		default:
			return;
		}
		if (bStart == true)
		{
			startColor[0] = r;
			startColor[1] = g;
			startColor[2] = b;
			startColor[3] = 0.8f;
		}
		else
		{
			endColor[0] = r;
			endColor[1] = g;
			endColor[2] = b;
			endColor[3] = 0.8f;
		}
		
	}

	public void SetColor()
	{
		float r, g, b, a;
		// Linear blend per channel: with ratio 0.25, start 0.0 and end 1.0, the channel becomes
		// 0.25.
		r = fActivationRatio * endColor[0] + (1 - fActivationRatio) * startColor[0];
		g = fActivationRatio * endColor[1] + (1 - fActivationRatio) * startColor[1];
		b = fActivationRatio * endColor[2] + (1 - fActivationRatio) * startColor[2];
		a = fActivationRatio * endColor[3] + (1 - fActivationRatio) * startColor[3];
		
		GLES20.glUniform4f(G.g_hNoLightColorPos, r, g, b, a);		//Blend of start and end color
	}

}
