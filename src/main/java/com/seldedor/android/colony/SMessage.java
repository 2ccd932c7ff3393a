/*
 * Holds one timed UI message: its type, red, green and blue parts, text, and current and total
 * time values.
 */
package com.seldedor.android.colony;

/////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class SMessage
{
	UI.EMessageType	type;
	public int		iR;
	public int		iG;
	public int		iB;
	public float	fTime;
	public float	fTotalTime;
	public String	sMessage;


	//-------------------------------------- 
    public SMessage()
	{
	}
}
