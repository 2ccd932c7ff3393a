package com.seldedor.android.is;

import java.util.ArrayList;

/**
 * Keyframe track of scalar values, kept sorted by time so Value and Update can bisect. m_bAngular
 * is stored but never read here.
 */
public class CInterpolator {
	public class SAnimationKey{
		public float fTime;
		public float fValue;
	}
	public CInterpolator ()
	{
		m_bAngular= false;
		m_Keys = new ArrayList<SAnimationKey>( );
	}
	public CInterpolator ( boolean bAngular )
	{
		m_bAngular = bAngular;
		m_Keys = new ArrayList<SAnimationKey>( );
	}
	public void SetAngular ( boolean bAngular )
	{
		m_bAngular = bAngular;
	}
	/**
	 * Samples the track at fTime. Returns 0 with no keys and clamps to the first or last key
	 * outside the keyed range. Between keys it interpolates linearly, e.g. keys (0,10) and (4,30)
	 * at time 1 give 10 + 20*0.25 = 15.
	 */
	public float Value ( float fTime )
	{
		int dwStart, dwEnd;
		int dwNum;
		SAnimationKey pKey1;
		SAnimationKey pKey2;
		float fFraction;

		dwNum = m_Keys.size( );
		if ( dwNum == 0 )
		{
			return 0;
		}
		else if ( dwNum == 1 )
		{
			//if there is only one key, return that value
			return m_Keys.get( 0 )	.fValue;
		}
		else if ( fTime < m_Keys.get( 0 ).fTime )
		{
			//if time is below the first one return the first one
			return m_Keys.get( 0 ).fValue;
		}
		else if ( fTime >= m_Keys.get( dwNum - 1 ).fTime )
		{
			//if time is after or equal the last one return the last one
			return m_Keys.get( dwNum - 1 ).fValue ;
		}

		//now do bisection search
		dwStart = 0;
		dwEnd = dwNum - 1;
		// The loop keeps key[dwStart].fTime < fTime < key[dwEnd].fTime and stops when the two
		// indices are adjacent. An exact time match returns that key's value directly.
		while ( dwStart != dwEnd - 1 )
		{
			int dwPos = ( ( dwEnd - dwStart ) / 2 ) + dwStart;
			if ( m_Keys.get( dwPos ).fTime < fTime )
				dwStart = dwPos;
			else if ( m_Keys.get( dwPos ).fTime > fTime )
				dwEnd = dwPos;
			else
				return m_Keys.get( dwPos ).fValue;

		}

		pKey1 = m_Keys.get( dwStart );
		pKey2 = m_Keys.get( dwEnd );

		// With duplicate key times this divides by zero.
		fFraction = ( fTime - pKey1.fTime ) / ( pKey2.fTime - pKey1.fTime );

		//return  interpolated value
		return pKey1.fValue + ( pKey2.fValue - pKey1.fValue ) * fFraction;

	}
	/**
	 * Same lookup as Value, but writes the result into m_pfValue[m_iIndex]. It does nothing until
	 * SetInternalVal has supplied an array, and also does nothing with no keys, leaving the old
	 * value in place.
	 */
	public void Update ( float fTime )
	{
		if (m_pfValue == null)
			return;
		int dwStart, dwEnd;
		int dwNum;
		SAnimationKey pKey1;
		SAnimationKey pKey2;
		float fFraction;

		dwNum = m_Keys.size( );
		if ( dwNum == 0 )
		{
			return ;
		}
		else if ( dwNum == 1 )
		{
			//if there is only one key, use that value
			m_pfValue[ m_iIndex ] = m_Keys.get( 0 ).fValue;
			return;
		}
		else if ( fTime < m_Keys.get( 0 ).fTime )
		{
			//if time is below the first one use the first one
			m_pfValue[ m_iIndex ] = m_Keys.get( 0 ).fValue;
			return;
		}
		else if ( fTime >= m_Keys.get( dwNum - 1 ).fTime )
		{
			//if time is after or equal the last one use the last one
			m_pfValue[ m_iIndex ] = m_Keys.get( dwNum - 1 ).fValue;
			return;
		}

		//now do bisection search
		dwStart = 0;
		dwEnd = dwNum - 1;
		while ( dwStart != dwEnd - 1 )
		{
			int dwPos = ( ( dwEnd - dwStart ) / 2 ) + dwStart;
			if ( m_Keys.get( dwPos ).fTime < fTime )
				dwStart = dwPos;
			else if ( m_Keys.get( dwPos ).fTime > fTime )
				dwEnd = dwPos;
			else
			{
				m_pfValue[ m_iIndex ] = m_Keys.get( dwPos ).fValue;
				return;
			}

		}
		
		pKey1 = m_Keys.get( dwStart );
		pKey2 = m_Keys.get( dwEnd );

		fFraction = ( fTime - pKey1.fTime ) / ( pKey2.fTime - pKey1.fTime );

		//store interpolated value
		m_pfValue[ m_iIndex ] = pKey1.fValue + ( pKey2.fValue - pKey1.fValue ) * fFraction;

	}
	/**
	 * Inserts after every key whose time is <= fTime, so a key with an equal time goes after the
	 * existing ones and the list stays sorted.
	 */
	public void AddKey ( float fTime, float fValue )
	{
		SAnimationKey key = new SAnimationKey( );
		int i;
		int dwNum;

		dwNum = m_Keys.size( );

		//this inserts the keys sortet after the time so a
		//key at time 10.0 will be after a key at time 3.0
		for ( i = 0; i < dwNum; i++ )
		{
			if ( fTime < m_Keys.get( i ).fTime )
				break;
		}

		//add the values to the vector
		key.fTime = fTime;
		key.fValue = fValue;

		m_Keys.add( i, key);
	}
	/**
	 * Removes only the first key whose time lies strictly within fEpsilon of fTime. With fEpsilon
	 * <= 0 nothing can match.
	 */
	public boolean RemoveKey ( float fTime, float fEpsilon )
	{
		int dwNum;
		dwNum = m_Keys.size( );
		//look for a key matching the time by using a epsilion for time check
		for ( int i = 0; i < dwNum; i++ )
		{
			SAnimationKey key =  m_Keys.get( i );
			if ( ( fTime < ( key.fTime + fEpsilon ) ) && ( fTime > ( key.fTime - fEpsilon ) ) )
			{
				//if found then remove that key from the vector
				m_Keys.remove(i );
				return true;
			}
		}
		return false;
	}
	public void ClearKeys ( )
	{
		//clears all the keys
		m_Keys.clear( );
	}
	/**
	 * Returns 0 with fewer than two keys, since a single key spans no time.
	 */
	public float GetTotalTime ( )
	{
		int dwNum = m_Keys.size( );
		if ( dwNum < 2 )
			return 0;
		//calculate the time spanned by this interpolator

		return m_Keys.get( dwNum - 1 ).fTime - m_Keys.get( 0 ).fTime;

	}
	public float GetStartTime ( )
	{
		if ( m_Keys.size( ) < 1 )
			return 0;
		//get the start time of this interpolator
		return m_Keys.get( 0 ).fTime;

	}
	public float GetEndTime ( )
	{
		int dwNum = m_Keys.size( );
		if ( dwNum < 1 )
			return 0;
		//get the end time of hte interpolator

		return m_Keys.get( dwNum - 1 ).fTime;
	}
	public int GetNumOfKeys ( )
	{
		//get the number of keys
		return m_Keys.size( );
	}
	/**
	 * Binds the output slot for Update. The array is held by reference, not copied.
	 */
	public void SetInternalVal( float[] pfVal, int offset)
	{
		m_pfValue = pfVal;
		m_iIndex = offset;

	}
	protected boolean m_bAngular;
	protected float[] m_pfValue;
	protected int m_iIndex;
	protected ArrayList<SAnimationKey> m_Keys;

}
