package com.seldedor.android.colony;

import com.seldedor.android.is.CMaterial;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;

public class UI {

	private static CCharController ccUIHero;
	private static CCharController ccUIQueen;

	public static int g_iCurPage;

	public static CMaterial matVideo;

	public static SHoldUIItem suiHeroLevel;
	public static SHoldUIItem suiQueen;
	public static SHoldUIItem suiQueenInfo;
	
	private static float m_fTimeForMood=0.0f;
	private static float m_fHeroOrient=0.0f;
	private static int m_iCurSkin;
	private static int m_iCurArmor;
	private static int m_iCurCrown;
	private static int m_iCurQSkin;
	
	
	public static enum EMessageType { 
		MSG_NOT_ENOUGH_GOLD, 
		MSG_QUEEN_UNDERATTACK, 
		MSG_QUEEN_CAPTURED,
		MSG_OPPOQUEEN_CAPTURED,
		MSG_KEY_ISBEING_INFECTED,
		MSG_KEY_INFECTED,
		MSG_WE_INFECTED_AKEY,
		
		MSG_ERROR 
	}

	// Returns 1 if the ray hits the hero, 2 if it hits the queen, 0 otherwise
	private static int SelectedMember(CVector3 vRayPos,CVector3 vRayDir)
	{
		int iRet=0;
		float fTmpDist[]=new float[1];
		
		// The same half-width, half-height scale is reused for both characters, so mS must not be
		// overwritten between the hero and queen tests.
		ISGlobal.mS.Scaling(0.5f, 0.5f, 1.0f);
		ISGlobal.mT.Translation(ccUIHero.vPosition.X,ccUIHero.vPosition.Y,ccUIHero.vPosition.Z);
		ISGlobal.mS.Multiply(ISGlobal.mT, ISGlobal.mTmp);
		ccUIHero.mLocal.Multiply(ISGlobal.mTmp,ISGlobal.mWorld);
		G.charCD.UpdateMatrices(ISGlobal.mWorld);
		if(G.charCD.NearestIntersectPos(vRayPos,vRayDir,fTmpDist,null,false))
		{
			iRet=1;
		}
		else
		{
			// The queen is only hit-tested once unlocked, meaning a chapter above 1 or, in chapter
			// 1, an episode above 2; the hero always takes priority when both are hit.
			if (G.g_Profile.iChapter > 1 || G.g_Profile.iEpisode > 2)//queen unlocked
			{
				ISGlobal.mT.Translation(ccUIQueen.vPosition.X,ccUIQueen.vPosition.Y,ccUIQueen.vPosition.Z);
				ISGlobal.mS.Multiply(ISGlobal.mT, ISGlobal.mTmp);
				ccUIQueen.mLocal.Multiply(ISGlobal.mTmp,ISGlobal.mWorld);
				G.charCD.UpdateMatrices(ISGlobal.mWorld);
				if(G.charCD.NearestIntersectPos(vRayPos,vRayDir,fTmpDist,null,false))
				{
					iRet=2;
				}
			}
		}	
		return iRet;
	}
	
	private static void RenderTeam()
	{
		int iMove=0;
		// The happy animation flag is sent only for the first 2 seconds this timer accumulates; it
		// is never reset here.
		m_fTimeForMood+=ISGlobal.fdTime;
		if(m_fTimeForMood<2.0f)
		{
			CSP.PlayHappy();
			iMove|=4096;
		}
		ccUIHero.prop.fSpeed=18.0f;
		// Once the queen is within 1.0 of her target the hero is turned and updated; before that
		// his orientation stays at zero.
		if(ccUIQueen.fPosDist<1.0f)
		{
			if(g_iCurPage!=128 && (G.g_Profile.iChapter > 1 || G.g_Profile.iEpisode > 2))
			{
				// Turns the hero at 2 radians per second toward the queen until it stops at -0.2,
				// e.g. 0.1 seconds of frames moves it by 0.2 and reaches the limit.
				m_fHeroOrient-=2.0f*ISGlobal.fdTime;
				if(m_fHeroOrient<-0.2f)
					m_fHeroOrient=-0.2f;
			}
			ccUIHero.Control(iMove|3);
			ccUIHero.fOrientation=m_fHeroOrient;
			ccUIHero.Update();
		}
		else
		{
			m_fHeroOrient=0.0f;
			ccUIHero.Control(iMove|3);
		}
		if (G.g_Profile.iChapter > 1 || G.g_Profile.iEpisode > 2)//queen unlocked
		{
			if(ccUIQueen.fPosDist<0.1f)
			{
				ccUIQueen.Control(iMove);
				ccUIQueen.fOrientation=0.1f;
				ccUIQueen.Update();
			}
			else
				ccUIQueen.Control(iMove|3);
		}
		ccUIHero.animController.Update(ISGlobal.fdTime);
		
		// Page 128 previews the skin and accessories being chosen instead of the saved profile
		// values.
		if(g_iCurPage==128)
			G.g_useMat[0]=G.MaterialForChar(m_iCurSkin);
		else
			G.g_useMat[0]=G.MaterialForChar(G.g_Profile.iHSkin);
		ccUIHero.pModel.SetMaterials(G.g_useMat);
		ccUIHero.pModel.DrawMe(ccUIHero.mWorld);
		
		if(g_iCurPage==128)
			G.RenderHeroAccessories(m_iCurCrown, m_iCurArmor);
		else
			G.RenderHeroAccessories(G.g_Profile.iHCrown, G.g_Profile.iHArmor);
		
		if (G.g_Profile.iChapter > 1 || G.g_Profile.iEpisode > 2)//queen unlocked
		{
			if(g_iCurPage!=128)
			{
				G.g_useMat[0]=suiHeroLevel.material;
				G.charUIItem.SetMaterials(G.g_useMat);
				ISGlobal.mT.Translation(ccUIHero.vPosition.X,ccUIHero.vPosition.Y-1.2f,ccUIHero.vPosition.Z);
				suiHeroLevel.mMat.Multiply(ISGlobal.mT, suiHeroLevel.mWorld);
				G.charUIItem.DrawMe(suiHeroLevel.mWorld);
			}

			ccUIQueen.animController.Update(ISGlobal.fdTime);
			// Page 256 previews the queen skin being chosen, and hides the queen labels.
			if(g_iCurPage==256)
				G.g_useMat[0]=G.MaterialForQueen(m_iCurQSkin);
			else
				G.g_useMat[0]=G.MaterialForQueen(G.g_Profile.iQSkin);
			ccUIQueen.pModel.SetMaterials(G.g_useMat);
			ccUIQueen.pModel.DrawMe(ccUIQueen.mWorld);
			
			if(g_iCurPage!=256)
			{
				if(suiQueen.bEnable)
				{
					G.g_useMat[0]=suiQueen.material;
					G.charUIItem.SetMaterials(G.g_useMat);
					ISGlobal.mT.Translation(ccUIQueen.vPosition.X,ccUIQueen.vPosition.Y-0.81f,ccUIQueen.vPosition.Z);
					suiQueen.mMat.Multiply(ISGlobal.mT, suiQueen.mWorld);
					G.charUIItem.DrawMe(suiQueen.mWorld);
				}
				
				G.g_useMat[0]=suiQueenInfo.material;
				G.charUIItem.SetMaterials(G.g_useMat);
				ISGlobal.mT.Translation(ccUIQueen.vPosition.X,ccUIQueen.vPosition.Y-0.27f,ccUIQueen.vPosition.Z);
				// The info label reuses the queen label's matrix mMat rather than its own.
				suiQueen.mMat.Multiply(ISGlobal.mT, suiQueenInfo.mWorld);
				G.charUIItem.DrawMe(suiQueenInfo.mWorld);
			}
		}
	}
	
	private static CMaterial DiscountBtnMaterial()
	{
		CBitmap bmp=new CBitmap();
		bmp.CreateFromResource(ISGlobal.context,R.raw.img_offbtn);
		// The bitmap is released once CreateButton has built the material from it.
		CMaterial mt=CreateButton(bmp, ISGlobal.context.getString(R.string.fiftypercent),43,128);
		bmp.Cleanup();
		return mt;
	}
	
	private static void VideoBtnMaterial()
	{
	    CBitmap bmp=new CBitmap();
		bmp.CreateFromResource(ISGlobal.context,R.raw.img_offbtn);
		matVideo=CreateButton(bmp, ISGlobal.context.getString(R.string.free),43,128);
		bmp.Cleanup();
	}
}
