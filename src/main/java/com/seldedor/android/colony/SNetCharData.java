/*
 * Plain data for one character: byte id and flags, short control, last attacker clan, position,
 * direction, hp and mana; flags and control start at zero.
 */
package com.seldedor.android.colony;

//////////////////////////////////////////////////////////////////
public class SNetCharData
{
    public byte     id;
	public byte		flags = 0;
    public short    control = 0;
    public byte     lastAttackerClan;
    public float    x;                 
    public float    y;                 
    public float    xDir;
    public float    hp;
    public float    mana;
}
