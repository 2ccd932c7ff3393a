package com.seldedor.android.is;

/**
 * Light description; only the fields that apply to the chosen type are meaningful.
 */
public class CLight {

	/*
	 *list of supported light types
	 */
	public static enum ELightType
	{
		LT_POINT,
		LT_SPOT,
		LT_DIRECTIONAL,
	};
	/*
	 *light structure defining all the light parameters
	 */
	public float[] Diffuse ;
	public float[] Specular ;
	public float[] Ambient ;
	public CVector3 vPosition ;
	public CVector3 vDirection ;
	public float fRange; //valid when point light
	public float fAttenuation0;
	public float fAttenuation1;
	public float fAttenuation2;
	public float fTheta;       //valid when spotlight
	public float fPhi;         //valid when spotlight
	public float fFalloff;     //valid when spotlight
	public ELightType	type;
	public CLight() 
	{
		Diffuse = new float[ 4 ];
		Specular = new float[ 4 ];
		Ambient = new float[ 4 ];
		vPosition = new CVector3( );
		vDirection = new CVector3( );
	}
	/**
	 * Sets up a directional light. Slot 0 of Diffuse and Ambient is set to 1 and r, g, b go into
	 * slots 1 to 3. The other Ambient slots and Specular keep their earlier values.
	 */
	public void Directional( float x, float y, float z, float r, float g, float b )
	{
		type = ELightType.LT_DIRECTIONAL;
		Ambient[ 0 ] = 1.0f;
		Diffuse[ 0 ] = 1.0f;
		Diffuse[ 1 ] = r;
		Diffuse[ 2 ] = g;
		Diffuse[ 3 ] = b;
		vDirection.X = x;
		vDirection.Y = y;
		vDirection.Z = z;
	};
};
