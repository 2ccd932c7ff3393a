package com.seldedor.android.is;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ISGlobal {

    public static boolean SupportOGL20(Activity a)
    {
	    ActivityManager activityManager = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // OpenGL ES version is packed with the major version in the high 16 bits, so 0x20000 means
        // 2.0 or newer.
        return (configurationInfo.reqGlEsVersion >= 0x20000);
    }

	public static void Init(boolean bRecreate)
	{
		// On recreate (for example after the GL context is lost) the data manager is kept and only
		// device states are set again.
		if(!bRecreate)
			CDataManager.Init();
		SRenderStates.InitDevice();
		// Resets the frame clock so the first CalcDTime does not see the time spent loading.
		m_liBaseTime = android.os.SystemClock.elapsedRealtime();
	}
	
	public static void  SetViewport(int X, int Y, int iWidth, int iHeight){
		GLES20.glViewport(X, Y, iWidth, iHeight);
	}
	
	/**
	 * Returns null if the resource is missing or cannot be read. Every line, the last one
	 * included, ends with '\n'.
	 */
	public static String ReadTxtFileFromResource(int resourceId) {

	  String body = null;
	  StringBuilder sb = new StringBuilder();
 
	  InputStream inputStream = null;
		try {
		inputStream = context.getResources().openRawResource(resourceId);
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader); 
		String nextLine;


		while ((nextLine = bufferedReader.readLine()) != null) {
		      sb.append(nextLine);
		      sb.append('\n');
		}
	
		}catch (IOException e) { 
			return body;
	  }catch (Resources.NotFoundException nfe) { 
		  return body; 
	  }finally {
		  try { if(inputStream != null) inputStream.close(); } catch (IOException e) { }
	  }

	  body = sb.toString();
	  return body;
	}
	

	/**
	 * Size in bytes of one vertex for the given format flags. Only one of 0x2, 0x4 or 0x8 counts,
	 * tested in that order, and the 0x10 block (blend indices) has the same size as that blend-weight block. Example:
	 * 0x1|0x2|0x10|0x20 gives 12+8+8+12 = 40.
	 */
	public static int GetNumBytesInFVF(int FVF)
	{
		int iRet = 0;
		if((FVF & ISConstants.FVF_XYZ) > 0)
			iRet += 12; //x, y, z

		//get blend weights first
		if((FVF & ISConstants.FVF_B2) > 0)
		{
			iRet += 8;
			//blend indices follow
			if((FVF & ISConstants.FVF_BINDICES) > 0)
				iRet += 8;
		}

		else if((FVF & ISConstants.FVF_B3) > 0)
		{
			iRet += 12;
			//blend indices follow
			if((FVF & ISConstants.FVF_BINDICES) > 0)
				iRet += 12;
		}

		else if((FVF & ISConstants.FVF_B4) > 0)
		{
			iRet += 16;
			//blend indices follow
			if((FVF & ISConstants.FVF_BINDICES) > 0)
				iRet += 16;
		}

		if((FVF & ISConstants.FVF_NORMAL) > 0)
			iRet += 12;
		if((FVF & ISConstants.FVF_PSIZE) > 0)
			iRet += 4;
		if((FVF & ISConstants.FVF_COLOR) > 0)
			iRet += 16;
		if((FVF & ISConstants.FVF_TEX02D) > 0)
			iRet += 8;
		if((FVF & ISConstants.FVF_TEX12D) > 0)
			iRet += 8;

		return iRet;
	}
	
	/**
	 * Byte offset of one component inside a vertex, using the same layout order as
	 * GetNumBytesInFVF. The position is always counted as 12 bytes, even when 0x1 is not set in
	 * FVF.
	 */
	public static int GetOffsetInFVF(int FVF, int FVFComponent)
	{
		int iRet = 0; //start pos

		if(FVFComponent == ISConstants.FVF_XYZ)
			return iRet;

		iRet += 12; //skip position

		// The blend-weight blocks share one slot directly after the position.
		if(FVFComponent == ISConstants.FVF_B2 || FVFComponent == ISConstants.FVF_B3 || FVFComponent == ISConstants.FVF_B4)
			return iRet;

		if((FVF & ISConstants.FVF_B2) > 0)
			iRet += 8;

		else if((FVF & ISConstants.FVF_B3) > 0)
			iRet += 12;

		else if((FVF & ISConstants.FVF_B4) > 0)
			iRet += 16;

		if(FVFComponent == ISConstants.FVF_BINDICES) 
			return iRet;

		if((FVF & ISConstants.FVF_B2) > 0 && (FVF & ISConstants.FVF_BINDICES) > 0)
			iRet += 8;

		else if((FVF & ISConstants.FVF_B3) > 0 && (FVF & ISConstants.FVF_BINDICES) > 0)
			iRet += 12;

		else if((FVF & ISConstants.FVF_B4) > 0 && (FVF & ISConstants.FVF_BINDICES) > 0)
			iRet += 16;

		if(FVFComponent == ISConstants.FVF_NORMAL) 
			return iRet;
		if((FVF & ISConstants.FVF_NORMAL) > 0)
			iRet += 12;

		if(FVFComponent == ISConstants.FVF_PSIZE) 
			return iRet;
		if((FVF & ISConstants.FVF_PSIZE) > 0)
			iRet += 4;

		if(FVFComponent == ISConstants.FVF_COLOR) 
			return iRet;
		if((FVF & ISConstants.FVF_COLOR) > 0)
			iRet += 16;

		if(FVFComponent == ISConstants.FVF_TEX02D)
			return iRet;
		if((FVF & ISConstants.FVF_TEX02D) > 0)
			iRet += 8;

		return iRet;

	}
	
	/**
	 * The base time only moves forward when some time has passed, so a zero-length frame is added
	 * into the next one. The step is capped at fMaxFrameTime (0.05 s), so a long stall counts as
	 * one 20 fps frame.
	 */
	public static void CalcDTime()
	{
		long liNow = android.os.SystemClock.elapsedRealtime();
		long liT = liNow - m_liBaseTime;
		if(liT > 0)
			m_liBaseTime = liNow;
		fdTime = (float)liT / 1000f;

		if(fdTime > fMaxFrameTime)
			fdTime = fMaxFrameTime;

		fRealDTime = fdTime;

	}
	

	/**
	 * Scales the step by fTCoef (slow motion or fast forward). fRealDTime keeps the unscaled time.
	 * Both values are capped separately at fMaxFrameTime.
	 */
	public static void CalcDTime(float fTCoef)
	{
		long liT = android.os.SystemClock.elapsedRealtime() - m_liBaseTime;
		if(liT > 0)
			m_liBaseTime = android.os.SystemClock.elapsedRealtime();
		fRealDTime = fdTime = (float)liT / 1000f;
		fdTime *= fTCoef;

		if(fdTime > fMaxFrameTime)
			fdTime = fMaxFrameTime;

		if(fRealDTime > fMaxFrameTime)
			fRealDTime = fMaxFrameTime;
	}
	
	public static InputStream GetInputStreamFromResource(int resourceId){
		return context.getResources().openRawResource(resourceId);

	}
	

	/**
	 * Opens a file from the app assets. Returns null if it cannot be opened, and the caller must
	 * close the stream.
	 */
	public static InputStream GetInputStreamFromFile(String inputName){
		AssetManager am = context.getAssets();
		InputStream is = null;
		try {
			 is = am.open(inputName);
		} catch (IOException e) {
			return is;
		}
		return is;

	}
	
	/**
	 * Reads a little-endian int. Each mask drops the sign bits that come from the byte-to-int
	 * widening, for example byte 0xFF becomes 0x000000FF, not -1.
	 */
	public static int OrderBytesi(byte[] b, int iOffset)
	{
		int iRet, i1, i2, i3;
	
		
		iRet =  (int)b[iOffset + 0];
		i1 =  (int)b[iOffset + 1] << 8; 
		i2 =  (int)b[iOffset + 2] << 16; 
		i3 = (int)b[iOffset + 3] << 24;

		iRet &= 0x000000FF;
		i1 &= 0x0000FF00;
		i2 &= 0x00FF0000;
		i3 &= 0xFF000000;

		return (i3 | i2 | i1  | iRet);


	}
	
	
	/**
	 * Reads a float in the device's native byte order, which differs from OrderBytesi's fixed
	 * little-endian order. Needs 4 bytes from iOffset.
	 */
	public static float OrderBytesf(byte[] b, int iOffset)
	{
		ByteBuffer bb = ByteBuffer.wrap(b);
		bb.order(ByteOrder.nativeOrder());
		((Buffer) bb).position(iOffset);
		return bb.getFloat();
	}
	
	/**
	 * Backslash is checked before slash, so in a path holding both kinds only the last backslash
	 * is used.
	 */
	public static String GetOnlyFileName(String pName)
	{
		int iPos = pName.lastIndexOf('\\');
		if(iPos == -1)
			iPos = pName.lastIndexOf('/');

		if(iPos != -1 ) 
		 return pName.substring(iPos + 1);

		return pName;


	}
	
	/**
	 * Returns null for null input or a name with no separator. The trailing separator is not
	 * included.
	 */
	public static String GetParentDirectory(String pName) 
	{
		if(pName == null)
		 return null;

		int iPos = pName.lastIndexOf("\\");
		if(iPos == -1)
		iPos = pName.lastIndexOf("/");

		if(iPos == -1)
		 return null;

		return pName.substring(0, iPos);

	}
	
	public static float fRealDTime = 0.01f;
	public static float fdTime = 0.01f;
	/**
	 * Used as the upper limit of a frame step.
	 */
	public static float fMaxFrameTime = 1.0f / 20.0f;

	private static long m_liBaseTime;

	public static int iNumRenderedFrames = 0;
	//Globals
	public static Context context = null;
	public static SProgramState programState =  new SProgramState();

	//some statics
	public static CMatrix mT = new CMatrix(), mR = new CMatrix(), mS = new CMatrix(), mTmp =  new CMatrix(), mWorld =  new CMatrix();
	public static CVector3 v1 = new CVector3(), v2 = new CVector3(), v3 = new CVector3(), v4 = new CVector3();
	
}
