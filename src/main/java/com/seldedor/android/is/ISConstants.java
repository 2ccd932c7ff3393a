/*
 * Collects shared constants: result codes returned by loaders such as CTexture, flag bits for
 * vertex components, byte sizes, model limits and fractions of pi.
 */
package com.seldedor.android.is;

public final class ISConstants
{
	// Error codes
    public static final int ISE_FAILURE						= 0;
    /**
     * Failure codes are zero or negative and success codes positive; ISE_NOT_SUPPORTED at -15 sits
     * out of numeric order.
     */
    public static final int ISE_NOT_INITIALIZED             = -1;
    public static final int ISE_FILE_NOT_OPENED				= -2;
    public static final int ISE_INVALID_FILE				= -3;
    public static final int ISE_NOT_SUPPORTED               = -15;
    public static final int ISE_INVALID_CHUNK				= -4;
    public static final int ISE_DATA_NOT_FOUND				= -5;
    public static final int ISE_INVALID_PARAMETER			= -6;
    public static final int ISE_FILE_DAMAGED				= -7;
    public static final int ISE_DATA_CREATION_FAILED		= -8;
    public static final int ISE_DATA_ACCESS_FAILED			= -9;
    public static final int ISE_DATA_ALREADY_EXIST			= -10;
    public static final int ISE_INITIALIZATION_FAILED		= -11;
	public static final int ISE_NOT_ENOUGH_SPACE        	= -12;
    public static final int ISE_INVALID_DATA        		= -13;
    public static final int ISE_INVALID_VERSION             = -14;

	/**
	 * CTexture returns ISS_SUCCESS on every successful load and upload.
	 */
	public static final int ISS_SUCCESS						= 1;
	public static final int ISS_DATA_ALREADY_EXIST			= 2;
    public static final int ISS_SOME_ITEMS_NOT_LOADED		= 3;

	/**
	 * Each flag is a distinct single bit, so several can be ORed into one format value.
	 */
	public static final int FVF_XYZ						= 1;			// POSITION
	public static final int FVF_B2						= 2;			// Blend Weights // 1
	public static final int FVF_B3						= 4;			// Blend Weights // 2
	public static final int FVF_B4						= 8;			// Blend Weights // 3
	public static final int FVF_BINDICES				= 16;			// Blend Indices
	public static final int FVF_NORMAL                  = 32;           // NORMAL
	public static final int FVF_PSIZE					= 64;			// PSIZE
	public static final int FVF_COLOR					= 128;			// DIFFUSE, SPECULAR, COLORBYTE
	/**
	 * Shifted past the low eight flag bits: 1 << 8 is 256 and 2 << 8 is 512.
	 */
	public static final int FVF_TEX02D				      = 1 << 8;		// TexCoord0~3
	public static final int FVF_TEX12D                    = 2 << 8;     // TexCoord0~3

	/**
	 * Sizes in bytes: a vector3 is three 4-byte floats, giving 12, and an RGBA value is four
	 * floats, giving 16.
	 */
	public static final int SIZE_OF_BOOL						= 1;
	public static final int SIZE_OF_SHORT						= 2;
	public static final int SIZE_OF_DWORD						= 4;
	public static final int SIZE_OF_FLOAT						= 4;
	public static final int SIZE_OF_VECTOR3						= 12;
	public static final int SIZE_OF_RGBA						= 16;

	// model parts
    public static final int MAX_LIGHT_PER_MODEL                  = 5;
	public static final int MAX_BLEND_MATRICES                   = 128;
	public static final int MAX_BLENDWEIGHT_PER_VERTEX           = 4;
	public static final int MAX_TEXTURE_STAGE                    = 8;
	/**
	 * Sets the length of each blend-vector array in CTransformBuilder.
	 */
	public static final int MAX_NUM_ANIM_BLEND					  = 3;

	public static final float ACCEPT_LIGHT_COEFFICIENT			  = 0.8f;

	// number
	public static final float PI						= (float)3.141592;
	public static final float PI_2						= (float)1.570796;
	public static final float PI_3						= (float)1.047197;
	public static final float PI_4						= (float)0.785398;
	public static final float PI_6						= (float)0.523598;
	public static final float _2PI_3					= (float)2.094395;
	public static final float _3PI_2					= (float)4.712388;
	public static final float _3PI_4					= (float)2.356194;
	public static final float _5PI_6					= (float)2.617993;
	public static final float _2PI						= (float)6.283185;
	public static final float SQRT_2                    = (float)1.414213;
	public static final float SQRT_3                    = (float)1.732050;
	public static final float EPSILON					= 0.0001f;

};
