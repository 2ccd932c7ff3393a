/*
 * Bundles one character's AI, controller, byte id and animation flag.
 */
package com.seldedor.android.colony;

public class SHoldChar
{
	public CCharAI				ai;
	public CCharController		control;
	public byte					id;
	public boolean  			bAnimDependent = false;
}
