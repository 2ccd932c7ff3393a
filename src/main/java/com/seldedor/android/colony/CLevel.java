/*
 * Builds and runs one level at a time from static state, and answers the game's questions about
 * it: objective text, rewards, victory and defeat. Init runs once and creates the scene graph.
 * Load then picks the resource ids, camera bounds, key count and AI settings for a level id, loads
 * the models, and reads the scene's nodes to place heroes, queens, guards and keys. Render and
 * RenderStartUI draw what Load loaded, and the key helpers read and update keyPoses and keyOwners
 * during play. Cleanup releases the level's textures and materials and must run before the next
 * Load.
 */
package com.seldedor.android.colony;

import android.opengl.GLES20;

import com.seldedor.android.is.C3DModel;
import com.seldedor.android.is.CAnimationController;
import com.seldedor.android.is.CAnimationMixer;
import com.seldedor.android.is.CAnimationSet;
import com.seldedor.android.is.CDataManager;
import com.seldedor.android.is.CDirectedGraph;
import com.seldedor.android.is.CMaterial;
import com.seldedor.android.is.CMath;
import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CTexture;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISConstants;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SDGNode;
import com.seldedor.android.is.SLoadModelOptions;

/**
 * All members are static, so only one level exists at a time, and every caller shares the same
 * fields.
 */
public class CLevel
{
	/**
	 * Created once in Init and refilled by each Load from the level's node file; HandleNodes walks
	 * its nodes to spawn characters.
	 */
	public static CDirectedGraph             g_SceneDG;
	/**
	 * Set by Load for each level id, from 0 to 4. It bounds every loop over keyPoses, keyOwners
	 * and norons.
	 */
	public static int						 g_iNumKeys;
	/**
	 * Holds one entry per key: the clan value passed to ActivateKey, or 0 while the key has no
	 * owner. Load leaves it null on levels without keys.
	 */
	public static int[]						 keyOwners;
	/**
	 * Holds one position per key, filled in node order by HandleNodes from nodes marked as key
	 * positions.
	 */
	public static CVector3[] 		         keyPoses;
	/**
	 * Load sets this to -1 and to 180 only for levels 33 and 45; Victory treats a value below zero
	 * as a win on those levels.
	 */
	public static float						 g_fDefenseTime;
	public static int                        g_iLevel;
	/**
	 * Load sets 70 as the default; CameraBounds overrides it for every level id it lists.
	 */
	public static float						 g_fMaxCamDist;

	/**
	 * CameraBounds sets these four limits for each level id, for example -35, 45, 95 and 25 for
	 * levels 11 and 23.
	 */
	public static float                      g_fLeftXCam;
	public static float                      g_fRightXCam;
	public static float                      g_fTopYCam;
	public static float                      g_fBottomYCam;

	/**
	 * Load fills these per level. pBG and pGoo01 are always loaded, but level id 1 loads no walls
	 * or obstacle meshes.
	 */
	public static C3DModel                   pBG;
	public static C3DModel                   pGoo01;
	public static C3DModel                   pWalls;
	public static C3DModel                   pHorObstacles;
	public static C3DModel                   pVerObstacles;
	public static C3DModel                   pCharClearObs;
	
	/**
	 * Indexed by opponent order: HandleNodes passes its running opponent count to CreateClan,
	 * which reads the entry at that index.
	 */
	public static SHardnessSettings[]		 hardnessParams;

	/**
	 * Created lazily by the first Load that needs norons, then reused by later loads, because Init
	 * is the only place that resets noron.
	 */
	public static CAnimationMixer            amxNoron;
	public static CAnimationSet              asNoron;
	public static C3DModel                   noron;
	public static C3DModel                   noronPlane;
	public static CAnimationController       acNoron;
	public static CMaterial                  matNoron;
	public static CMaterial                  matNoronPlane;
	/**
	 * One entry per key, allocated only when Load sets bLoadNoron; Render and GetNoron index it up
	 * to g_iNumKeys.
	 */
	public static SNoron[]                   norons;

	/**
	 * Drives the goo rotation in both render methods; Init and Cleanup reset it to 0.5.
	 */
	private static float                   m_fAngle;

	/**
	 * Identity transform for drawing the background and walls in place; Init sets it before any
	 * draw.
	 */
	public static CMatrix                  mI = new CMatrix();

	//========================================================
	public static void Init()
	{
		// Must run before Load, because Load and Cleanup use g_SceneDG without checking it for
		// null.
		mI.Identity();
		g_SceneDG = new CDirectedGraph();
		m_fAngle = 0.5f;
		noron = null; // init to null to know if asset was uploaded earlier and it should not be overwritten
	}
	
	//========================================================
	public static String LevelObjectiveStr(int iLevel)
	{
		String sName;
		// Maps a level id to its main objective text. Any id not listed, including 1 for the start
		// screen, gives null.
		switch(iLevel)
		{
		case 11:
		case 12:
			sName = ISGlobal.context.getString(R.string.objective_defeatall);
			break;
		case 13:
		case 21:
		case 22:
		case 51:
			sName = ISGlobal.context.getString(R.string.objective_capturequeen);
			break;
		case 31:
		case 32:
		case 35:		
		case 42:
		case 52:
		case 54:
			sName = ISGlobal.context.getString(R.string.objective_captureallqueen);
			break;
		case 23:
		case 24:
		case 34:
		case 44:
		case 53:
		case 55:
			sName = ISGlobal.context.getString(R.string.objective_infectall);
			break;
		case 41:
			sName = ISGlobal.context.getString(R.string.objective_capture2queen);
			break;
		case 33:
		case 45:
			sName = ISGlobal.context.getString(R.string.objective_defendqueen3m);
			break;
		case 43:
			sName = ISGlobal.context.getString(R.string.objective_infect3);
			break;
		default:
			sName = null;
		}
		return sName;		
	}
	//========================================================
	public static String MoreObjectiveStr(int iLevel)
	{
		String sName;
		// Gives a second objective line for levels that have one, and null for all others, so
		// callers can skip it.
		switch(iLevel)
		{
		case 13:
		case 22:
		case 33:
		case 42:
		case 45:
		case 51:
			sName = ISGlobal.context.getString(R.string.objective_defendqueen3m_other);
			break;
		case 23:
		case 24:
		case 34:
		case 43:
		case 44:
		case 53:
		case 55:
			sName = ISGlobal.context.getString(R.string.objective_infectall_other);
			break;
		default:
			sName = null;
		}
		return sName;		
	}
	//========================================================
	// return: 0 - DNA, 1 - Crown
	//========================================================
	public static void LevelWinReward(int iLevel, int[] out)  // out[0] = DNA, out[1] = Crown
	{
        // In a multiplayer game every level pays the same fixed DNA and no crowns, whatever the
        // level id.
        if(CMPGP.MPState > 0)
        {
            out[0] = CMPGP.MP_WIN_REWARD;
            out[1] = 0;
            return;
        }
		// Level ids encode chapter and episode as chapter*10+episode, so a profile at chapter 2,
		// episode 3 makes bNextLevel true only for level 23. This separates a first clear from a
		// replay.
		boolean bNextLevel = (iLevel == G.g_Profile.iChapter*10+G.g_Profile.iEpisode);
		switch(iLevel)
		{
		// Early levels pay nothing on a replay. From level 21 on, a replay still pays a smaller
		// amount, for example 5 DNA and 0 crowns for levels 21, 22 and 24. Ids not listed leave
		// out untouched.
		case 11:
			if(bNextLevel)
			{
				out[0] = out[1] = 20;
			}
			else out[0] = out[1] = 0;
			break;
		case 23:
			if(bNextLevel)
			{
				out[0] = out[1] = 20;
			}
			else out[0] = out[1] = 0;
			break;
		case 12:
			if(bNextLevel)
			{
				out[0] = out[1] = 30;
			}
			else out[0] = out[1] = 0;
			break;
		case 13:
			if(bNextLevel)
			{
				out[0] = out[1] = 40;
			}
			else out[0] = out[1] = 0;
			break;
		case 21:
		case 22:
			if(bNextLevel)
			{
				out[0] = out[1] = 50;
			}
			else
			{
				out[0] = 5;
				out[1] = 0;
			}
			break;
		case 24:
			if(bNextLevel)
			{
				out[0] = out[1] = 50;
			}
			else
			{
				out[0] = 5;
				out[1] = 0;
			}
			break;
		case 31:
			if(bNextLevel)
			{
				out[0] = out[1] = 60;
			}
			else
			{
				out[0] = 10;
				out[1] = 0;
			}
			break;
		case 32:
		case 33:
			if(bNextLevel)
			{
				out[0] = out[1] = 60;
			}
			else
			{
				out[0] = 20;
				out[1] = 10;
			}
			break;
		case 34:
			if(bNextLevel)
			{
				out[0] = out[1] = 70;
			}
			else
			{
				out[0] = 20;
				out[1] = 10;
			}
			break;
		case 35:
		case 41:
			if(bNextLevel)
			{
				out[0] = out[1] = 80;
			}
			else
			{
				out[0] = 30;
				out[1] = 10;
			}
			break;
		case 42:
		case 43:
		case 45:
			if(bNextLevel)
			{
				out[0] = out[1] = 90;
			}
			else
			{
				out[0] = 40;
				out[1] = 20;
			}
			break;
		case 44:
		case 51:
			if(bNextLevel)
			{
				out[0] = out[1] = 100;
			}
			else
			{
				out[0] = 40;
				out[1] = 30;
			}
			break;
		case 52:
		case 53:
		case 54:
			if(bNextLevel)
			{
				out[0] = out[1] = 120;
			}
			else
			{
				out[0] = 40;
				out[1] = 30;
			}
			break;
		case 55:
			// The last level uses the profile's FINISHED flag instead of bNextLevel, so it pays
			// 150 and 150 until that flag is set, and 50 and 30 after.
			if((G.g_Profile.iUserActions & SProfile.FINISHED) == 0)
			{
				out[0] = 150;
				out[1] = 150;
			}
			else
			{
				out[0] = 50;
				out[1] = 30;
			}
			break;
		}
	}
	//========================================================
	public static int Load(int iLevel)
	{
		// One-slot array that is refilled before each SetMaterials call on the level's models.
		CMaterial[] mat = new CMaterial[1];
		SLoadModelOptions options = new SLoadModelOptions();
		options.bLoadMaterials = false;
		options.bRegisterFrames = false;
		boolean bLoadNoron = false;
		// Each case below sets these resource ids. The shared loading code after the switch uses
		// them without checking, so every level id that reaches that code must set all of them.
		int iISBGModel = -1;
		int iISBGTex = -1;
		int iISWallsModel = -1;
		int iISWallsTex = -1;
		int iISGoo01 = -1;
		int iISGooTex01 = -1;
		int iISHorObs = -1;
		int iISVerObs = -1;
		int iISCharObs = -1;
		int iISNodes = -1;
		
		// Resets the per-level globals, so values left by a previous level cannot leak into this
		// one. Each case below then overrides only what it needs.
		G.iCurCameraShowPos = 0;
		g_fDefenseTime = -1;
		CTutorial.bEnable = false;
		G.g_bShowPoses = true;
		g_fMaxCamDist = 70;

		g_iLevel = iLevel;

		switch(iLevel)
		{
		
		//========================================================
		case 1: // sui_bg
		{
			// Level id 1 is the start screen. It loads only the background and goo used by
			// RenderStartUI and returns at once, so it never calls CameraBounds,
			// SetHardnessForLevels or HandleNodes. This is why Cleanup treats pWalls as optional.
			options.bLoadNormals = false;
			pBG = new C3DModel();
			pBG.Load(ISGlobal.GetInputStreamFromResource(R.raw.sui_bg), options);
			CTexture pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_bg13, "tex_bg");
			mat[0] = G.CreateMaterial(pTexture, G.prgNoLight);
			pBG.SetMaterials(mat);

			// goo
			pGoo01 = new C3DModel();
			pGoo01.Load(ISGlobal.GetInputStreamFromResource(R.raw.fluid04), options);
			pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_goo13, "tex_goo");
			mat[0] = G.CreateMaterial(pTexture, G.prgNoLight);
			pGoo01.SetMaterials(mat);
			return(1);
		}

		//========================================================
		//   TUTORIAL 1
		//========================================================
		case 11:
			// Tutorial 1 shows no camera tour, so iNumCameraShowPos is not set and
			// vCameraShowPoses is not allocated for it.
			G.g_bShowPoses = false;
			G.g_iGameMode = G.MODE_FIGHT;
			g_iNumKeys   = 0;
			iISBGModel   = R.raw.bg02;
			iISBGTex     = R.raw.tex_bg02;
			iISWallsModel = R.raw.walls01_1;
			iISWallsTex   = R.raw.tex_wall02;
			iISGoo01      = R.raw.fluid04;
			iISGooTex01   = R.raw.tex_goo02;
			iISHorObs     = R.raw.horobs01_1;
			iISVerObs     = R.raw.verobs01_1;
			iISCharObs    = R.raw.verobs01_1;
			iISNodes      = R.raw.dg_01_1;
			G.g_fCameraDist = 30.0f;
			CTutorial.LoadData();
			CTutorial.bEnable = true;
			CTutorial.SetState(CTutorial.EState.TS_MOVE_HERO);
			break;
		//========================================================
		//   TUTORIAL 2
		//========================================================
		case 12:
		case 13:
			G.g_iGameMode = G.MODE_FIGHT;
			g_iNumKeys   = 0;
			iISBGModel   = R.raw.bg02;
			iISBGTex     = R.raw.tex_bg16;
			iISWallsModel = R.raw.walls01_2;
			iISWallsTex   = R.raw.tex_wall16;
			iISGoo01      = R.raw.fluid04;
			iISGooTex01   = R.raw.tex_goo16;
			iISHorObs     = R.raw.horobs01_2;
			iISVerObs     = R.raw.verobs01_2;
			iISCharObs    = R.raw.charclearobs01_2;
			CTutorial.LoadData();
			CTutorial.bEnable = true;
			// Levels 12 and 13 share assets and differ only in node file and tutorial state. Only
			// 13 has an enemy colony, so only 13 gets a camera tour.
			if(iLevel == 12)
			{
				iISNodes = R.raw.dg_01_2;
				G.g_bShowPoses = false;
				CTutorial.SetState(CTutorial.EState.TS_QUEEN_GREETINGS);
			}
			else
			{
				iISNodes = R.raw.dg_01_3;
				// The tour count equals keys plus opponent queens plus one slot for the user's
				// queen. Here it is 0 + 1 + 1 = 2, and for level 24 it is 2 + 1 + 1 = 4.
				G.iNumCameraShowPos = 2;
				CTutorial.SetState(CTutorial.EState.TS_ENEMY_COLONY);
			}
			break;

		case 21:
		case 22:
		case 51:
			G.g_iGameMode = G.MODE_FIGHT;
			g_iNumKeys   = 0;
			G.iNumCameraShowPos = 2;
			iISBGModel   = R.raw.bg02;
			iISWallsModel= R.raw.walls02fight;
			iISGoo01     = R.raw.fluid04;
			// Level 51 reuses the world 2 map with a different texture set.
			if(g_iLevel == 51)
			{
				iISBGTex     = R.raw.tex_bg13;
				iISWallsTex  = R.raw.tex_wall13;
				iISGooTex01  = R.raw.tex_goo13;
			}
			else
			{
				iISBGTex     = R.raw.tex_bg01;
				iISWallsTex  = R.raw.tex_wall01;
				iISGooTex01  = R.raw.tex_goo01;
			}
			iISHorObs    = R.raw.horobs02fight;
			iISVerObs    = R.raw.verobs02fight;
			iISCharObs   = R.raw.charclearobs02fight;
			iISNodes     = R.raw.dg_02fight;
			break;
			
		//========================================================
		//   TUTORIAL 3
		//========================================================
		case 23:
			CTutorial.LoadData();
			CTutorial.bEnable = true;
			CTutorial.SetState(CTutorial.EState.TS_INFECT_TEXT1);
			G.g_iGameMode = G.MODE_ACTIVATE_KEYS;
			G.g_bShowPoses = false;
			// Tutorial 3 uses one key and sets bLoadNoron, so exactly one noron is created and
			// placed by HandleNodes.
			g_iNumKeys   = 1;
			iISBGModel   = R.raw.bg02;
			iISBGTex     = R.raw.tex_bg10;
			iISWallsModel = R.raw.walls02_3;
			iISWallsTex   = R.raw.tex_wall10;
			iISGoo01      = R.raw.fluid04;
			iISGooTex01   = R.raw.tex_goo10;
			bLoadNoron    = true;
			iISHorObs     = R.raw.horobs02_3;
			iISVerObs     = R.raw.verobs01_1;
			iISCharObs    = R.raw.verobs01_1;
			iISNodes      = R.raw.dg_02_3;
			G.g_fCameraDist = 35.0f;
			break;
			
		//========================================================
		case 24:
			G.g_iGameMode = G.MODE_ACTIVATE_KEYS;
			g_iNumKeys   = 2;
			G.iNumCameraShowPos = 4;
			iISBGModel   = R.raw.bg02;
			iISBGTex     = R.raw.tex_bg09;
			iISWallsModel= R.raw.walls02;
			iISWallsTex  = R.raw.tex_wall09;
			iISGoo01     = R.raw.fluid04;
			iISGooTex01  = R.raw.tex_goo09;
			bLoadNoron   = true;
			iISHorObs    = R.raw.horobs02;
			iISVerObs    = R.raw.verobs02;
			iISCharObs   = R.raw.charclearobs02;
			iISNodes     = R.raw.dg_02;
			break;
		//========================================================
		case 31:
		case 32:
		case 33:
		case 35:
		case 52:
			G.g_iGameMode = G.MODE_FIGHT;
			g_iNumKeys   = 0;
			// Level 33 is the timed defense level. It turns the camera tour off and starts the
			// 180-second timer that Victory checks; the other levels here tour 3 positions, 2
			// opponents plus the user queen.
			if(iLevel == 33)
			{
				G.g_bShowPoses = false;
				g_fDefenseTime = 180;  // 3 min
			}
			else G.iNumCameraShowPos = 3;
			iISBGModel   = R.raw.bg03;
			iISWallsModel= R.raw.walls03fight;
			// Only the textures differ between these levels; all of them use the same world 3
			// meshes and node file set after this chain.
			if(iLevel == 32)
			{
				iISBGTex     = R.raw.tex_bg04;
				iISWallsTex  = R.raw.tex_wall04;
				iISGooTex01  = R.raw.tex_goo04;
			}
			else 
			if(iLevel == 35)
			{
				iISBGTex     = R.raw.tex_bg13;
				iISWallsTex  = R.raw.tex_wall13;
				iISGooTex01  = R.raw.tex_goo13;
			}
			else
			if(iLevel == 52)
			{
				iISBGTex     = R.raw.tex_bg12;
				iISWallsTex  = R.raw.tex_wall12;
				iISGooTex01  = R.raw.tex_goo12;
			}
			else
			{
				iISBGTex     = R.raw.tex_bg03;
				iISWallsTex  = R.raw.tex_wall03;
				iISGooTex01  = R.raw.tex_goo03;
			}
			iISGoo01      = R.raw.fluid04;
			iISHorObs    = R.raw.horobs03fight;
			iISVerObs    = R.raw.verobs03;
			iISCharObs   = R.raw.charclearobs03;
			iISNodes     = R.raw.dg_03fight;
			break;
			
		//========================================================
		case 34:
		case 53:
			G.g_iGameMode = G.MODE_ACTIVATE_KEYS;
			g_iNumKeys   = 3;
			G.iNumCameraShowPos = 6;
			iISBGModel   = R.raw.bg03;
			iISBGTex     = R.raw.tex_bg05;
			iISWallsModel= R.raw.walls03;
			iISWallsTex  = R.raw.tex_wall05;
			iISGoo01     = R.raw.fluid04;
			iISGooTex01  = R.raw.tex_goo05;
			bLoadNoron   = true;
			iISHorObs    = R.raw.horobs03;
			iISVerObs    = R.raw.verobs03;
			iISCharObs   = R.raw.charclearobs03;
			iISNodes     = R.raw.dg_03;
			break;
		//========================================================
		case 41:
		case 42:
		case 45:
		case 54:
			G.g_iGameMode = G.MODE_FIGHT;
			g_iNumKeys   = 0;
			// Level 45 gets the same timed defense setup as 33 on the world 4 map.
			if(g_iLevel == 45)
			{
				G.g_bShowPoses = false;
				g_fDefenseTime = 180;  // 3 min
			}
			else G.iNumCameraShowPos = 4;
			iISBGModel   = R.raw.bg04;
			iISWallsModel= R.raw.walls04fight;
			iISGoo01     = R.raw.fluid04;
			// The inner if and else form one chain, so 42 gets the 09 textures, 54 gets the 16
			// textures, and 41 and 45 get the 08 textures.
			if(iLevel == 42)
			{
				iISBGTex     = R.raw.tex_bg09;
				iISWallsTex  = R.raw.tex_wall09;
				iISGooTex01  = R.raw.tex_goo09;
			}
			else
				if(iLevel == 54)
				{
					iISBGTex     = R.raw.tex_bg16;
					iISWallsTex  = R.raw.tex_wall16;
					iISGooTex01  = R.raw.tex_goo16;
				}
			else
			{
				iISBGTex     = R.raw.tex_bg08;
				iISWallsTex  = R.raw.tex_wall08;
				iISGooTex01  = R.raw.tex_goo08;
			}
			iISHorObs    = R.raw.horobs04fight;
			iISVerObs    = R.raw.verobs04fight;
			iISCharObs   = R.raw.charclearobs04;
			iISNodes     = R.raw.dg_04fight;
			break;
			
		//========================================================
		case 43:
		case 44:
		case 55:
			G.g_iGameMode = G.MODE_ACTIVATE_KEYS;
			// Four keys with the camera tour off; 55 only swaps in the world 3 key-level textures.
			g_iNumKeys   = 4;
			G.g_bShowPoses = false;
			if(g_iLevel == 55)
			{
				iISBGTex     = R.raw.tex_bg05;
				iISGooTex01  = R.raw.tex_goo05;
				iISWallsTex  = R.raw.tex_wall05;
			}
			else
			{
				iISBGTex     = R.raw.tex_bg06;
				iISGooTex01  = R.raw.tex_goo06;
				iISWallsTex  = R.raw.tex_wall06;
			}
			iISBGModel   = R.raw.bg04;
			iISWallsModel= R.raw.walls04;
			iISGoo01     = R.raw.fluid04;
			bLoadNoron   = true;
			iISHorObs    = R.raw.horobs04;
			iISVerObs    = R.raw.verobs04;
			iISCharObs   = R.raw.charclearobs04;
			iISNodes     = R.raw.dg_04;
			break;
		
		}

		// Reads g_iLevel, which is set at the top of Load, and overrides the default
		// g_fMaxCamDist.
		CameraBounds();

		// The background and goo load without normals and use the unlit program; options is reused
		// for every model, so each load sets bLoadNormals first.
		options.bLoadNormals = false;
		pBG = new C3DModel();
		pBG.Load(ISGlobal.GetInputStreamFromResource(iISBGModel), options);
		CTexture pTexture = CDataManager.CreateTextureFromResource(iISBGTex, "tex_bg");
		mat[0] = G.CreateMaterial(pTexture, G.prgNoLight);
		pBG.SetMaterials(mat);

		pGoo01 = new C3DModel();
		pGoo01.Load(ISGlobal.GetInputStreamFromResource(iISGoo01), options);
		pTexture = CDataManager.CreateTextureFromResource(iISGooTex01, "tex_goo");
		mat[0] = G.CreateMaterial(pTexture, G.prgNoLight);
		pGoo01.SetMaterials(mat);

		// Only the walls load normals, and they use prgLevel with set ambient, diffuse and
		// specular values and power 50. Indices 1 to 3 of each color array are set.
		options.bLoadNormals = true;
		pWalls = new C3DModel();
		pWalls.Load(ISGlobal.GetInputStreamFromResource(iISWallsModel), options);
		pTexture = CDataManager.CreateTextureFromResource(iISWallsTex, "tex_obs");
		mat[0] = G.CreateMaterial(pTexture, G.prgLevel);
		mat[0].Ambient[1] = 0.25f;
		mat[0].Ambient[2] = 0.25f;
		mat[0].Ambient[3] = 0.25f;
		mat[0].Diffuse[1] = 0.7f;
		mat[0].Diffuse[2] = 0.7f;
		mat[0].Diffuse[3] = 0.7f;
		mat[0].Specular[1] = 0.5f;
		mat[0].Specular[2] = 0.5f;
		mat[0].Specular[3] = 0.5f;
		mat[0].Power    = 50;
		pWalls.SetMaterials(mat);
		
		// Obstacle meshes get no materials; IsPosValid uses pHorObstacles for hit tests, and they
		// are not drawn here.
		options.bLoadNormals = false;
		pHorObstacles = new C3DModel();
		pHorObstacles.Load(ISGlobal.GetInputStreamFromResource(iISHorObs), options);

		pVerObstacles = new C3DModel();
		pVerObstacles.Load(ISGlobal.GetInputStreamFromResource(iISVerObs), options);

		pCharClearObs = new C3DModel();
		pCharClearObs.Load(ISGlobal.GetInputStreamFromResource(iISCharObs), options);

		if(bLoadNoron)
		{
		    if(noron == null) // if objects were not initialized
		    {
				// create norons
				asNoron = new CAnimationSet();
				noron = new C3DModel();  
				amxNoron = new CAnimationMixer();
				// The animation set is loaded first. The model loads with bRegisterFrames and
				// amxNoron in options, so its frames are known to the mixer before the set is
				// registered and the controller gets its track.
				asNoron.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_noron));
				options.bLoadNormals = true;
				options.bRegisterFrames = true;
				options.dwMaxWeightPerVertex = 3;
				options.pAnimMixer = amxNoron;
				noron.Load(ISGlobal.GetInputStreamFromResource(R.raw.noron), options);
				amxNoron.RegisterAnimationSet(asNoron);
				acNoron = new CAnimationController(amxNoron);
				acNoron.AddTrack(asNoron);
		
				// G.g_useMat is a shared one-slot array, so it is reused for the noron and then
				// the plane material.
				matNoron = G.CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_noron, "tex_noron"));
				G.g_useMat[0] = matNoron;
				noron.SetMaterials(G.g_useMat);
		
				noronPlane = new C3DModel();
				options.bLoadNormals = false;
				options.bRegisterFrames = false;
				noronPlane.Load(ISGlobal.GetInputStreamFromResource(R.raw.noron_plane), options);
				pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_noron_light, "tex_noron_light");
				matNoronPlane = G.CreateMaterial(pTexture, G.prgNoLightColor);
				G.g_useMat[0] = matNoronPlane;
				noronPlane.SetMaterials(G.g_useMat);
			}
			
		    // Allocated on every noron level, even when the models are reused; HandleNodes fills
		    // each entry's centre and world matrix.
		    norons = new SNoron[g_iNumKeys];
		    for(int i = 0; i < g_iNumKeys; i++)
		    {
		    	norons[i] = new SNoron();
		    }
		}
		
		// Levels without keys get null arrays. The key helpers below index keyOwners[0] and would
		// fail on them, so they belong to the key levels.
		if(g_iNumKeys > 0)
		{
			keyPoses  = new CVector3[g_iNumKeys]; 
			keyOwners = new int[g_iNumKeys];
			for(int i = 0; i < g_iNumKeys; i++)
			{
				keyPoses[i] = new CVector3();
				keyOwners[i] = 0;
			}
		}
		else 
		{
			keyPoses  = null;
			keyOwners = null;
		}

		// ................. hardness initialization .............
		SetHardnessForLevels(iLevel);
		
		// ............... create scene ......................
		if(G.g_bShowPoses)
		{
			// Must exist before HandleNodes, which writes opponent, key and user-queen positions
			// into these slots.
			G.vCameraShowPoses = new CVector3[G.iNumCameraShowPos];
			for(int i = 0; i < G.iNumCameraShowPos; i++)
				G.vCameraShowPoses[i] = new CVector3();
		}
		// SetHardnessForLevels has already run, and the key and noron arrays are in place, so
		// HandleNodes can read hardnessParams and write keyPoses and norons as it meets nodes.
		g_SceneDG.LoadFromSceneFile(ISGlobal.GetInputStreamFromResource(iISNodes));
		HandleNodes();
		// HandleNodes has advanced iCurCameraShowPos while filling slots from 0. Setting it to -1
		// leaves the tour not started.
		G.iCurCameraShowPos = -1;
		if(G.g_bShowPoses)
		{
			// Clamps each tour point into the camera limits set by CameraBounds.
			for(int i = 0; i < G.iNumCameraShowPos; i++)
				G.ControlCameraBounds(G.vCameraShowPoses[i]);
		}

		// Runs after HandleNodes because it reads G.g_ClanAIs, which CreateClan fills. On 33 and
		// 45 all AI clans ally against the user; 43, 44, 53 and 54 ally all but one type.
		switch(iLevel)
		{
		case 33:
		case 45:
			AllyClanAIs();
			break;
		case 42:
			AllyClanAIs(CClanAI.EAIType.AIT_OFFENSIVE, CClanAI.EAIType.AIT_DEFENSIVE);
			break;
		case 43:
			AllyClanAIs(CClanAI.EAIType.AIT_LOGICAL_AGGRESSOR);
			break;
		case 44:
		case 53:
		case 54:
			AllyClanAIs(CClanAI.EAIType.AIT_OFFENSIVE_AGGRESSOR);
			break;
		case 52:
			AllyClanAIs(CClanAI.EAIType.AIT_OFFENSIVE, CClanAI.EAIType.AIT_LOGICAL);
			break;
		}
		return(1);
	}
	//========================================================
	public static void CameraBounds()
	{
		// Sets the camera's X and Y limits and its maximum distance for the current level. Ids not
		// listed keep earlier values, apart from g_fMaxCamDist, which Load has reset to 70.
		switch(g_iLevel)
		{
		case 11:  // tutorial 1
			g_fLeftXCam   = -35;
			g_fRightXCam  = 45;
			g_fTopYCam    = 95;
			g_fBottomYCam = 25;
			g_fMaxCamDist = 30;
			break;
		case 12:  // tutorial 2
		case 13:  
			g_fLeftXCam   = -52;
			g_fRightXCam  = 57;
			g_fTopYCam    = 110;
			g_fBottomYCam = 10;
			g_fMaxCamDist = 50;
			break;
		case 21: // world 2
		case 22:
		case 51:
			g_fLeftXCam   = -102;
			g_fRightXCam  = 82;
			g_fTopYCam    = 133;
			g_fBottomYCam = -5;
			g_fMaxCamDist = 55;
			break;
			
		case 23:  // tutorial 3
			g_fLeftXCam   = -35;
			g_fRightXCam  = 45;
			g_fTopYCam    = 95;
			g_fBottomYCam = 25;
			g_fMaxCamDist = 30;
			break;
		case 24: // world 2
			g_fLeftXCam   = -102;
			g_fRightXCam  = 92;
			g_fTopYCam    = 140;
			g_fBottomYCam = -15;
			g_fMaxCamDist = 55;
			break;
		case 31:  // world 3
		case 32: 
		case 33:
		case 34:
		case 35:
		case 52:
		case 53:
			g_fLeftXCam   = -100;
			g_fRightXCam  = 100;
			g_fTopYCam    = 167;
			g_fBottomYCam = -70;
			g_fMaxCamDist = 65;
			break;
		case 41:  // world 4
		case 42:
		case 43:
		case 44:
		case 45:
		case 54:
		case 55:
			g_fLeftXCam   = -80;
			g_fRightXCam  = 95;
			g_fTopYCam    = 175;
			g_fBottomYCam = -73;
			g_fMaxCamDist = 65;
			break;
		}
	}
	//========================================================
	public static void Cleanup()
	{
		// Releases the texture and material of each textured level model through G.g_useMat, then
		// drops the model references. The background and goo are released without a null check, so
		// Cleanup must follow a Load.
		m_fAngle = 0.5f;
		pBG.GetMaterials(G.g_useMat);
		CDataManager.ReleaseTexture(G.g_useMat[0].GetTexture(0));
		CDataManager.RemoveMaterial(G.g_useMat[0]);
		pBG = null;

		// Walls are absent after a start-screen load, which skips them.
		if(pWalls != null)
		{
			pWalls.GetMaterials(G.g_useMat);
			CDataManager.ReleaseTexture(G.g_useMat[0].GetTexture(0));
			CDataManager.RemoveMaterial(G.g_useMat[0]);
			pWalls = null;
		}

		pGoo01.GetMaterials(G.g_useMat);
		CDataManager.ReleaseTexture(G.g_useMat[0].GetTexture(0));
		CDataManager.RemoveMaterial(G.g_useMat[0]);
		pGoo01 = null;
		
		// The obstacle meshes carry no materials, so clearing the references is enough.
		pHorObstacles = null;
		pVerObstacles = null;
		pCharClearObs = null;
		
		// The scene graph is kept for the next Load; it is only emptied when it holds nodes.
		if(g_SceneDG.GetNumOfNodes() > 0) g_SceneDG.Cleanup();
	}

	//========================================================
	public static void SetHardnessForLevels(int iLevel)
	{
		//------------------------------------------------------------------
		switch(iLevel)
		{
		// Each case allocates one entry per opponent queen in the level's node file, because
		// CreateClan indexes this array by opponent order. Levels not listed keep the previous
		// array.
		case 13: // 1-3
			hardnessParams = new SHardnessSettings[1];
			//              iInd, eAIType, iQPower, iHLevel, iGold, iCrown, iArmor
			HardnessParam(0, CClanAI.EAIType.AIT_LOGICAL_DEFENDERS_FIRST, 1, 1, 70, SHeroProp.HERO_CROWN1, SHeroProp.HERO_NOARMOR);
			break;
		case 21: // 2-1
			hardnessParams = new SHardnessSettings[1];
			HardnessParam(0, CClanAI.EAIType.AIT_LOGICAL_DEFENDERS_FIRST, 2, 2, 130, SHeroProp.HERO_CROWN1, SHeroProp.HERO_ARMOR1);
			break;
		case 22:  // 2-2
		case 24:  // 2-4
			hardnessParams = new SHardnessSettings[1];
			HardnessParam(0, CClanAI.EAIType.AIT_LOGICAL, 3, 2, 180, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR1);
			break;
		case 31:  // 3-1
			hardnessParams = new SHardnessSettings[2];
			HardnessParam(0, CClanAI.EAIType.AIT_LOGICAL_DEFENDERS_FIRST, 3, 3, 350, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR1);
			// This opponent's AI type is chosen at random each time the level loads; the others
			// are fixed.
			HardnessParam(1, CClanAI.RandomAIType(), 3, 3, 400, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			break;
		case 32: // 3-2
			hardnessParams = new SHardnessSettings[2];
			HardnessParam(0, CClanAI.RandomAIType(), 4, 3, 500, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			HardnessParam(1, CClanAI.EAIType.AIT_LOGICAL, 4, 4, 600, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			break;
		case 33: // 3-3
			hardnessParams = new SHardnessSettings[2];
			HardnessParam(0, CClanAI.EAIType.AIT_LOGICAL, 5, 3, 700, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			HardnessParam(1, CClanAI.EAIType.AIT_LOGICAL_DEFENDERS_FIRST, 5, 3, 800, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			break;
		case 34: // 3-4
			hardnessParams = new SHardnessSettings[2];
			HardnessParam(0, CClanAI.EAIType.AIT_LOGICAL, 4, 4, 700, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			HardnessParam(1, CClanAI.RandomAIType(), 4, 4, 750, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			break;
		case 35: // 3-5
			hardnessParams = new SHardnessSettings[2];
			HardnessParam(0, CClanAI.EAIType.AIT_LOGICAL, 5, 4, 1500, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			HardnessParam(1, CClanAI.EAIType.AIT_OFFENSIVE, 5, 4, 900, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			break;
		case 41: // 4-1
			hardnessParams = new SHardnessSettings[3];
			HardnessParam(0, CClanAI.EAIType.AIT_LOGICAL, 6, 4, 1300, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			HardnessParam(1, CClanAI.EAIType.AIT_OFFENSIVE, 6, 4, 1600, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			HardnessParam(2, CClanAI.EAIType.AIT_DEFENSIVE, 6, 4, 1600, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR1);
			break;
		case 42: // 4-2
			hardnessParams = new SHardnessSettings[3];
			HardnessParam(0, CClanAI.EAIType.AIT_OFFENSIVE, 6, 5, 3500, SHeroProp.HERO_CROWN3, SHeroProp.HERO_ARMOR3);
			HardnessParam(1, CClanAI.EAIType.AIT_LOGICAL, 6, 4, 1000, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR3);
			HardnessParam(2, CClanAI.EAIType.AIT_DEFENSIVE, 6, 4, 2000, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			break;
		case 43: // 4-3
			hardnessParams = new SHardnessSettings[3];
			HardnessParam(0, CClanAI.EAIType.AIT_LOGICAL, 7, 5, 2000, SHeroProp.HERO_CROWN3, SHeroProp.HERO_ARMOR3);
			HardnessParam(1, CClanAI.EAIType.AIT_LOGICAL_DEFENDERS_FIRST, 7, 5, 1500, SHeroProp.HERO_CROWN3, SHeroProp.HERO_ARMOR3);
			HardnessParam(2, CClanAI.EAIType.AIT_LOGICAL_AGGRESSOR, 11, 4, 1500, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR3);
			break;
		case 44: // 4-4
			hardnessParams = new SHardnessSettings[3];
			HardnessParam(0, CClanAI.EAIType.AIT_LOGICAL, 7, 6, 2000, SHeroProp.HERO_CROWN3, SHeroProp.HERO_ARMOR3);
			HardnessParam(1, CClanAI.EAIType.AIT_DEFENSIVE, 7, 5, 1500, SHeroProp.HERO_CROWN4, SHeroProp.HERO_ARMOR3);
			HardnessParam(2, CClanAI.EAIType.AIT_OFFENSIVE_AGGRESSOR, 11, 5, 600, SHeroProp.HERO_CROWN3, SHeroProp.HERO_ARMOR3);
			break;
		case 45: // 4-5
			hardnessParams = new SHardnessSettings[3];
			HardnessParam(0, CClanAI.EAIType.AIT_DEFENSIVE, 7, 5, 3000, SHeroProp.HERO_CROWN3, SHeroProp.HERO_ARMOR2);
			HardnessParam(1, CClanAI.EAIType.AIT_OFFENSIVE, 7, 5, 800, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			HardnessParam(2, CClanAI.EAIType.AIT_LOGICAL, 7, 5, 1500, SHeroProp.HERO_CROWN2, SHeroProp.HERO_ARMOR2);
			break;
		case 51: // 5-1
			hardnessParams = new SHardnessSettings[1];
			HardnessParam(0, CClanAI.EAIType.AIT_DEFENSIVE, 8, 6, 5000, SHeroProp.HERO_CROWN3, SHeroProp.HERO_ARMOR3);
			break;
		case 52: // 5-2
			hardnessParams = new SHardnessSettings[2];
			HardnessParam(0, CClanAI.EAIType.AIT_LOGICAL, 8, 6, 3600, SHeroProp.HERO_CROWN4, SHeroProp.HERO_ARMOR3);
			HardnessParam(1, CClanAI.EAIType.AIT_OFFENSIVE, 8, 6, 3000, SHeroProp.HERO_CROWN3, SHeroProp.HERO_ARMOR4);
			break;
		case 53: // 5-3
			hardnessParams = new SHardnessSettings[2];
			HardnessParam(0, CClanAI.EAIType.AIT_LOGICAL, 8, 7, 5000, SHeroProp.HERO_CROWN3, SHeroProp.HERO_ARMOR2);
			HardnessParam(1, CClanAI.EAIType.AIT_OFFENSIVE_AGGRESSOR, 9, 6, 3500, SHeroProp.HERO_CROWN4, SHeroProp.HERO_ARMOR4);
			break;
		case 54: // 5-4
			hardnessParams = new SHardnessSettings[3];
			HardnessParam(0, CClanAI.EAIType.AIT_OFFENSIVE_AGGRESSOR, 8, 6, 4000, SHeroProp.HERO_CROWN3, SHeroProp.HERO_ARMOR4);
			HardnessParam(1, CClanAI.EAIType.AIT_LOGICAL, 9, 5, 2000, SHeroProp.HERO_CROWN4, SHeroProp.HERO_ARMOR4);
			HardnessParam(2, CClanAI.EAIType.AIT_LOGICAL_DEFENDERS_FIRST, 9, 7, 6000, SHeroProp.HERO_CROWN5, SHeroProp.HERO_ARMOR4);
			break;
		case 55: // 5-5
			hardnessParams = new SHardnessSettings[3];
			HardnessParam(0, CClanAI.EAIType.AIT_LOGICAL_DEFENDERS_FIRST, 10, 7, 5000, SHeroProp.HERO_CROWN4, SHeroProp.HERO_ARMOR5);
			HardnessParam(1, CClanAI.EAIType.AIT_LOGICAL, 7, 5, 1000, SHeroProp.HERO_CROWN5, SHeroProp.HERO_ARMOR4);
			HardnessParam(2, CClanAI.EAIType.AIT_OFFENSIVE_AGGRESSOR, 9, 8, 4000, SHeroProp.HERO_CROWN4, SHeroProp.HERO_ARMOR4);
			break;
		}
	}
	//========================================================
	public static void HandleNodes()
	{
		// Goes through the scene nodes in order and spawns a character for each marked node,
		// checking the attribute flags in this order: user hero, queen, patrolling soldier,
		// standing guard, key. A node matching an earlier flag is not checked for later ones.
		// Opponent queens are numbered in node order, and that number picks their hardnessParams
		// entry.
		SHoldChar pHC;
		int iKeyIndex = 0;
		int iNoronIndex = 0;
		int iClan;
		int iClanShift = 0;
		int iNumOpponents = 0;
		int iSkin = 0;
		int iQSkin = 0;
		int iOSkin, iOQSkin;
		
		SDGNode pNode;
		// iClanShift gives each queen its own clan bit, and iSkin and iQSkin give opponents hero
		// and queen skins as bit flags.
		int num = g_SceneDG.GetNumOfNodes();
		for(int i = 0; i < num; i++)
		{
			pNode = g_SceneDG.GetNode(i);
			if((pNode.dwAttribute1 & CCharAI.NA1_USERHERO_POS) > 0) // user hero
			{
				CreateUserHero(pNode, G.g_Profile.iHeroLevel);
			}
			else if((pNode.dwAttribute1 & CCharAI.NA1_QUEEN_POS) > 0) // queen
			{
				// In multiplayer, each queen node belongs to the next player profile, and the
				// single-player clan and skin bookkeeping below is skipped.
				if(CMPGP.MPState > 0)  // multiplayer game
				{
					CreateClanForMultiplayer(pNode, iNumOpponents);
					iNumOpponents++;
					continue;
				}
				
				// Queens get clans 1, 2, 4 and so on, in node order. When a clan equals
				// G.g_iUserClan, that queen is the user's and takes the profile's skins.
				iOSkin = 1 << iSkin;
				iOQSkin = 1 << iQSkin;
				iClan = 1 << iClanShift;
				iClanShift++;

				if(G.g_iUserClan == iClan) // this is a user
				{
					iOSkin = G.g_Profile.iHSkin;
					iOQSkin = G.g_Profile.iQSkin;
					CreateUserHero(pNode, G.g_Profile.iHeroLevel);
					// Moves the user hero 6 units along X so it does not start on top of its own
					// queen.
					G.g_pSelectedChar.control.vPosition.X += 6;
	
					pHC = G.CreateChar(pNode, iClan, CCharController.CAP_QUEEN, 0, iOQSkin, iOSkin);
					pHC.ai.ChangeState(CCharAI.EAIState.AI_QUEEN_STAND, null);
					pHC.control.iCaps = G.g_Profile.SetQueen(pHC.control.queenProp);
					pHC.control.ApplyZ();
					// The user's queen always takes the last tour slot, so the tour ends on the
					// player's own base.
					if(G.g_bShowPoses)
					{
						G.vCameraShowPoses[G.iNumCameraShowPos - 1].SetTo(pNode.vPosition);
					}
					continue;
				}
				else // create computer
				{
					// An opponent's skin bit is moved to the next bit when it equals the user's.
					// For example, with iSkin 0 and a profile skin of 1, the opponent gets 1 << 1
					// = 2.
					if(iOSkin == G.g_Profile.iHSkin)
					{
						iSkin++;
						iOSkin = 1 << iSkin;
					}
					if(iOQSkin == G.g_Profile.iQSkin)
					{
						iQSkin++;
						iOQSkin = 1 << iQSkin;
					}
					// iNumOpponents is the hardnessParams index. It counts only computer queens,
					// so the user's queen does not use up an entry.
					CreateClan(pNode, iNumOpponents, iClan, iOSkin, iOQSkin);
					if(G.g_bShowPoses)
					{
						G.vCameraShowPoses[G.iCurCameraShowPos].SetTo(pNode.vPosition);
						G.iCurCameraShowPos++;
					}
					iNumOpponents++;
				}
				// Both skin counters advance after every single-player queen, including after a
				// skip, so each opponent differs from the last.
				iSkin++;
				iQSkin++;
				continue;
			}
			else if((pNode.dwAttribute1 & CCharAI.NA1_GLOBULE) > 0) // soldier
			{
				// Patrolling soldiers and standing guards share the globule clan and caps; they
				// differ in the value passed to CreateChar and in their AI state.
				int flag = CCharController.CAP_GLOBULE | CCharController.CAP_HEALINTIME;
				pHC = G.CreateChar(pNode, CCharController.CLAN_GLOBULE, flag, 0, 50, 0);
				pHC.control.prop.Init(flag);
				pHC.control.CalcLocalMatrix();
				pHC.ai.ChangeState(CCharAI.EAIState.AI_PATROL, null);
				continue;
			}
			else if((pNode.dwAttribute1 & CCharAI.NA1_GLOBULE_STAND) > 0) // watchman
			{
				int flag = CCharController.CAP_GLOBULE | CCharController.CAP_HEALINTIME;
				pHC = G.CreateChar(pNode, CCharController.CLAN_GLOBULE, flag, 0, 100, 0);
				pHC.control.prop.Init(flag);
				pHC.control.CalcLocalMatrix();
				pHC.ai.ChangeState(CCharAI.EAIState.AI_HOLD_POST, null);
				continue;
			}
			else if((pNode.dwAttribute1 & CCharAI.NA1_KEY_POS) > 0) // key
			{
				// Key nodes fill keyPoses in node order. A level's node file must hold exactly
				// g_iNumKeys key nodes, or these indices go past the arrays.
				keyPoses[iKeyIndex].SetTo(pNode.vPosition);
				iKeyIndex++;
				if(G.g_bShowPoses)
				{
					G.vCameraShowPoses[G.iCurCameraShowPos].SetTo(pNode.vPosition);
					G.iCurCameraShowPos++;
				}

				int flag = CCharController.CAP_GLOBULE | CCharController.CAP_HEALINTIME;
				pHC = G.CreateChar(pNode, CCharController.CLAN_GLOBULE, flag, 0, 100, 0);
				pHC.control.prop.Init(flag);
				// The key guard is stronger on levels with more keys, for example 16 + 4*2 = 24
				// with four keys, and its hit points are recalculated from that strength.
				pHC.control.prop.fStrength = 16 + g_iNumKeys * 2;
				pHC.control.prop.CalcHitPoint();
				pHC.control.CalcLocalMatrix();
				pHC.ai.ChangeState(CCharAI.EAIState.AI_HOLD_POST, null);

				// create noron
				float fD = 3;
				// From here pNode is the key node nearest to this position, and the noron is
				// placed by it. That node's first connection must exist.
				pNode = CCharAI.GetNearestKey(pNode.vPosition);
				SDGNode pStart = pNode.connections.get(0);
				// Takes the XY direction from the key's first connected node to the key, and sets
				// it to unit length.
				ISGlobal.v2.Set(pNode.vPosition.X - pStart.vPosition.X, pNode.vPosition.Y - pStart.vPosition.Y, 0);
				ISGlobal.v2.Normalize();
				ISGlobal.mR.RotationX(ISConstants.PI_2);
				// The noron stands fD = 3 units past the key along that direction, at the key's
				// height, turned PI_2 about X.
				ISGlobal.mT.Translation(pNode.vPosition.X + ISGlobal.v2.X*fD, pNode.vPosition.Y + ISGlobal.v2.Y*fD, pNode.vPosition.Z);

				// The centre is the key's own position, which Render uses for the on-screen test;
				// mWorld is the combined rotation and translation.
				norons[iNoronIndex].vCenter.SetTo(pNode.vPosition);
				ISGlobal.mR.Multiply(ISGlobal.mT, norons[iNoronIndex].mWorld);
				iNoronIndex++;
			}
		}
	}
	//========================================================
	public static void AllyClanAIs()
	{
		// Allies every AI clan by OR-ing their clan bits, and raises each AI hero's
		// fAssessFightRatio by 0.7.
		CClanAI pCAI;
		int iClans = 0;

		int num = G.g_ClanAIs.size();
		for(int i = 0; i < num; i++)
		{
			pCAI = G.g_ClanAIs.get(i);
			iClans |= pCAI.iClan;
			pCAI.hero.control.heroProp.fAssessFightRatio += 0.7f; // make attackers braver
		}
		// With clans 2 and 4, for example, the alliance mask passed is 6.
		G.MakeAlliance(iClans);
	}
	//========================================================
	public static void AllyClanAIs(CClanAI.EAIType type1, CClanAI.EAIType type2) // two types of characters will be allied
	{
		// Only clans whose AI type matches one of the two types join the alliance; the others keep
		// fighting alone.
		CClanAI pCAI;
		int iClans = 0;

		int num = G.g_ClanAIs.size();
		for(int i = 0; i < num; i++)
		{
			pCAI = G.g_ClanAIs.get(i);
			if((pCAI.AIType == type1) || (pCAI.AIType == type2))
				iClans |= pCAI.iClan;
		}
		G.MakeAlliance(iClans);
	}
	//========================================================
	public static void AllyClanAIs(CClanAI.EAIType type) // the clan of the given type just attacks, all other clans are allied
	{
		// The clan of the given type is marked to just attack and is passed to MakeAlliance apart
		// from the OR of every other AI clan. If no clan has that type, iClan stays 0.
		CClanAI pCAI;
		int iClan = 0;
		int iClans = 0;

		int num = G.g_ClanAIs.size();
		for(int i = 0; i < num; i++)
		{
			pCAI = G.g_ClanAIs.get(i);
			// If several clans share the type, only the last one found is passed to MakeAlliance,
			// but every one of them gets bJustAttack.
			if(pCAI.AIType == type)
			{
				iClan = pCAI.iClan;
				pCAI.hero.control.heroProp.bJustAttack = true;
			}
			else
				iClans |= pCAI.iClan;
		}
		G.MakeAlliance(iClan, iClans);
	}

	//-----------------------------------------------------
	public static void RenderStartUI()
	{
		// Draws the start-screen background, then three goo layers at different spin rates with
		// blending on. The goo animation angle advances by frame time.
		pBG.DrawMe(mI);

		GLES20.glEnable(GLES20.GL_BLEND);

		// GOO
		m_fAngle += 0.05f*ISGlobal.fdTime;
		ISGlobal.mR.RotationZ(0.4f*m_fAngle);
		// The two lower layers sit 30 units along X at Z -0.1 and -0.05; the top layer is drawn
		// with the rotation only, at the origin.
		ISGlobal.mT.Translation(30.0f, 0.0f, -0.1f);
		ISGlobal.mR.Multiply(ISGlobal.mT, ISGlobal.mWorld);
		pGoo01.DrawMe(ISGlobal.mWorld);

		ISGlobal.mR.RotationZ(0.7f*m_fAngle);
		ISGlobal.mT.Translation(30.0f, 0.0f, -0.05f);
		ISGlobal.mR.Multiply(ISGlobal.mT, ISGlobal.mWorld);
		pGoo01.DrawMe(ISGlobal.mWorld);

		ISGlobal.mR.RotationZ(1.5f*m_fAngle);
		pGoo01.DrawMe(ISGlobal.mR);

		GLES20.glDisable(GLES20.GL_BLEND);
	}
	//-----------------------------------------------------
	public static void Render()
	{
		// Draws the background and walls, then the norons that pass the visibility test, then
		// three goo layers with blending. Needs a completed Load of a level with walls.
		pBG.DrawMe(mI);
		pWalls.DrawMe(mI);
		
		// draw norons
		boolean bAnimated = false;
		// Loops over g_iNumKeys, so this needs norons for every key; Load allocates them whenever
		// it allocates keys.
		for(int i = 0; i < g_iNumKeys; i++)
		{
			// Norons are animated and drawn only when their center lies within 7 of all four
			// screen-edge planes, so the animation advances, once a frame, only while at least one
			// is visible.
			if((G.l.Value(norons[i].vCenter)*G.dl < 7) &&
				 (G.r.Value(norons[i].vCenter)*G.dr < 7) &&
				 (G.b.Value(norons[i].vCenter)*G.db < 7) &&
				 (G.t.Value(norons[i].vCenter)*G.dt < 7))
			{  // it will be seen
				// bAnimated makes the shared controller advance at most once a frame, even when
				// several norons are drawn.
				if(!bAnimated) acNoron.Update(ISGlobal.fdTime);
				bAnimated = true;
				noron.DrawMe(norons[i].mWorld);
			
				// Each noron's light plane is drawn with the color program and its own colour,
				// with depth testing off so nothing hides it. Blending and depth testing are
				// restored afterwards for the next draws.
				G.prgNoLightColor.SetProgram();
				norons[i].SetColor();
				
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				GLES20.glEnable(GLES20.GL_BLEND);
				noronPlane.DrawMe(norons[i].mWorld);
				GLES20.glDisable(GLES20.GL_BLEND);
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			}
		}
		GLES20.glEnable(GLES20.GL_BLEND);

		// The goo layers stack at Z -0.1, -0.05 and 0 with spin factors 0.4, 0.7 and 1, so they
		// turn against each other.
		m_fAngle += 0.02f*ISGlobal.fdTime;
		// GOO
		ISGlobal.mR.RotationZ(0.4f*m_fAngle);
		ISGlobal.mT.Translation(0.0f, 0.0f, -0.1f);
		ISGlobal.mR.Multiply(ISGlobal.mT, ISGlobal.mWorld);
		pGoo01.DrawMe(ISGlobal.mWorld);

		ISGlobal.mR.RotationZ(0.7f*m_fAngle);
		ISGlobal.mT.Translation(0.0f, 0.0f, -0.05f);
		ISGlobal.mR.Multiply(ISGlobal.mT, ISGlobal.mWorld);
		pGoo01.DrawMe(ISGlobal.mWorld);

		ISGlobal.mR.RotationZ(m_fAngle);
		pGoo01.DrawMe(ISGlobal.mR);

		GLES20.glDisable(GLES20.GL_BLEND);
	}

	//-----------------------------------------------------
	public static boolean IsPosValid(CVector3 vPos)
	{
		// A position is valid when a ray sent along +Z from one unit below it hits no horizontal
		// obstacle. The result is the negation of the hit test.
		float fTmpDist[] = new float[1];
		CVector3 vDir = new CVector3(0,0,1);
		ISGlobal.v4.SetTo(vPos);
		ISGlobal.v4.Z -= 1;
		// Only the hit flag is used; fTmpDist receives the distance and is discarded.
		return(!pHorObstacles.NearestIntersectPos(ISGlobal.v4, vDir, fTmpDist, null, true));
	}

	//-----------------------------------------------------
	public static int GetNoron(CVector3 vRayPos, CVector3 vRayDir)
	{
		// Returns the index of the first noron whose light plane the ray hits, or -1. Indices are
		// checked in order, not by distance.
		float fTmpDist[] = new float[1];

		for(int i = 0; i < g_iNumKeys; i++)
		{
			// One plane model serves all norons, so its matrices are moved to each noron's world
			// transform before testing.
			noronPlane.UpdateMatrices(norons[i].mWorld);
			if(noronPlane.NearestIntersect(vRayPos, vRayDir, fTmpDist, null, false)) 
				return(i);
		}
		return(-1);  // no noron
	}
	
	//-----------------------------------------------------
	public static CVector3 GetNearestKeyPos(CVector3 vPos, int iClan)
	{
	  // Finds the nearest key, by squared XY distance, that the given clan does not own. Returns
	  // null when all keys share one owner, even if that owner is not this clan.
	  CVector3 vRet = null;
	  float fD;
	  float fDist = 0.0f;

	  // AllKeysActive reads keyOwners[0], so this needs a level with keys.
	  if(AllKeysActive()) return(null);

	  for(int i = 0; i < g_iNumKeys; i++)
	  {
		// Keys this clan owns are skipped. The first remaining key sets the starting distance, and
		// later keys replace it only when strictly closer.
		if(iClan == keyOwners[i]) continue;

		// Squared distances are enough for ordering and avoid a square root.
		fD = CMath.DistXYPow2(vPos, keyPoses[i]);

		if(vRet == null)
		{
		    fDist = fD;
		    vRet  = keyPoses[i];
		}
		else
		{
		    if(fD < fDist)
		    {
			  fDist = fD;
			  vRet  = keyPoses[i];
		    }
		}
	  }

	  return(vRet);
	}

	//-----------------------------------------------------
	public static int GetKeyOwnerIndex(CVector3 vPos)
	{
	  // Returns the index of the key nearest in squared XY distance. The 9000 start means a key
	  // farther than that squared distance never replaces index 0. For example, a single key at
	  // squared distance 9500 still gives 0.
	  float fD;
	  float fDist = 9000.0f;
	  int iRet = 0;

	  for(int i = 0; i < g_iNumKeys; i++)
	  {
		fD = CMath.DistXYPow2(vPos, keyPoses[i]);
		if(fD < fDist)
		{
		    fDist = fD;
		    iRet  = i;
		}
	  }
	  return(iRet);
	}
	
	//-----------------------------------------------------
	public static void ActivateKey(CVector3 vPos, int iClan)
	{
	  // Gives the nearest key, by squared XY distance, to the clan. Needs at least one key,
	  // because index starts at -1 and is written without a check. Ties keep the lower index.
	  float fD;
	  float fDist = 0.0f;

	  int index = -1;

	  for(int i = 0; i < g_iNumKeys; i++)
	  {
		fD = CMath.DistXYPow2(vPos, keyPoses[i]);

		if(index == -1)
		{
		    fDist = fD;
		    index = i;
		}
		else
		{
		    if(fD < fDist)
		    {
			  fDist = fD;
			  index = i;
		    }
		}
	  }
	  // Overwrites any earlier owner, so a key can change hands.
	  keyOwners[index] = iClan;
	}
	
	//-----------------------------------------------------
	public static int NumActivatedKeys(int iClan)
	{
	  // Counts the keys owned by this exact clan value; Victory compares it with g_iNumKeys.
	  int num = 0;
	  for(int i = 0; i < g_iNumKeys; i++)
	  {
		if(keyOwners[i] == iClan) num++;
	  }
	  return(num);
	}

	//-----------------------------------------------------
	public static boolean AllKeysActive()
	{
	  // True only when key 0 has an owner and every other key has that same owner. A single key
	  // that is owned is enough.
	  if(keyOwners[0] == 0) return(false);
	  for(int i = 1; i < g_iNumKeys; i++)
	  {
		if(keyOwners[i] != keyOwners[0])
		{
			return(false);
		}
	  }
	  return(true);
	}

    // =======================================================
    public static boolean Victory()
    {
        // Checks the current level's win rule; a multiplayer win short-circuits it. Level ids not
        // listed, and levels whose rule is not met, return false.
        if(CMPGP.g_bVictory) return(true);
        
        switch(g_iLevel)
        {
        case 11: // tutorial 1        
        case 12: // tutorial 2
            // All menace enemies must be disarmed!(or defeated)
            if(CTutorial.bEnable && !CTutorial.IsDone()) return(false);
            // Tutorials 1 and 2 need the tutorial finished first, and then win once NumEnemies
            // reports zero for the hero's no-attack flag.
            if(G.NumEnemies(G.g_pUserHero.ai.iNoAttackFlag) == 0) return(true);
            break;
        case 13:
            // User must capture an enemy Queen.
        case 21: // 2 world
        case 22:
        case 51:
            if(CTutorial.bEnable && !CTutorial.IsDone()) return(false);
            // The user's clan always holds its own queen, so more than one queen means at least
            // one enemy queen captured; 13 falls through into this rule.
            if(G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_QUEEN) > 1) return(true);
            break;
        case 23: // tutorial 3
        case 24:
        case 34:
        case 44:
        case 53:
        case 55:
            // Key levels need every key owned by the user's clan.
            if(NumActivatedKeys(G.g_iUserClan) == g_iNumKeys) return(true);
            break;
            
        case 31: // world 3
        case 32:
        case 35:
        case 41: // world 4
        case 52:
            // More than 2 queens means two captured, and more than 3 on 42 and 54 means three,
            // matching the 2 and 3 opponent queens on those maps.
            if(G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_QUEEN) > 2) return(true);
            break;

        case 33:
        case 45:
            // The timed defense is won once the timer started at 180 drops below zero.
            if(g_fDefenseTime < 0) return(true);
            break;

        case 42:
        case 54:
            if(G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_QUEEN) > 3) return(true);
            break;
            
        case 43: //   all keys but one must be infected to win this level.
            // With 4 keys, owning 3 is enough here.
            if(NumActivatedKeys(G.g_iUserClan) >= (g_iNumKeys-1)) return(true);
            break;
        }
        return(false);
    }

    // =======================================================
    public static int Defeat()
    {
        // Returns 0 when not lost, or a reason code that GetDefeatString turns into text: 1 hero
        // killed, 2 all keys infected, 3 queen captured, 4 multiplayer opponent won. The hero
        // check comes first, so it wins over the others.
        if(G.g_pUserHero == null) return(1);  // Hero killed
        if(CMPGP.g_bDefeat) return(4);        // opponent won
        switch(g_iLevel)
        {
        case 13:
            // User Queen must be protected.
        case 22:
        case 33:
        case 42:
        case 45:
        case 51:
            // On queen-defense levels the user loses as soon as the clan holds no queen; 13 falls
            // through into this rule.
            if(G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_QUEEN) == 0) return(3);   // user queen captured
            break;
        case 23: // tutorial 3
        case 24:
        case 34:
        case 43:
        case 44:
        case 53:
        case 55:
            // Lost when every key has one owner that is not the user's clan.
            if(AllKeysActive() && (keyOwners[0] != G.g_iUserClan)) return(2);  // all keys infected
            break;
        }
        
        return(0);
    }
    // =======================================================
    public static void GetDefeatString(int iReason, String[] pOut)
    {
        // Fills both lines of pOut for reason codes 1 to 4; other codes leave pOut unchanged. pOut
        // needs at least two slots.
        switch(iReason)
        {
        case 1:
            pOut[0] = ISGlobal.context.getString(R.string.msg_hero_killed1);
            pOut[1] = ISGlobal.context.getString(R.string.msg_hero_killed2);
            break;
        case 2:
            pOut[0] = ISGlobal.context.getString(R.string.msg_allkey_infected1);
            pOut[1] = ISGlobal.context.getString(R.string.msg_allkey_infected2);
            break;
        case 3:
            pOut[0] = ISGlobal.context.getString(R.string.msg_queen_captured1);
            pOut[1] = ISGlobal.context.getString(R.string.msg_queen_captured2);
            break;
        case 4:
            pOut[0] = ISGlobal.context.getString(R.string.msg_mp_opponent_won);
            // Reason 4 has a single message, so the second line is a single space.
            pOut[1] = " ";
            break;
        }
    }
    
    //=================================================
    private static void HardnessParam(int index, CClanAI.EAIType ait, int iQ, int iH, int iGold, int iCrown, int iArmor)
    {
        // Overwrites one slot of the array just allocated by SetHardnessForLevels; index must be
        // below that array's length.
        hardnessParams[index] = new SHardnessSettings();
        hardnessParams[index].AIType = ait;
        hardnessParams[index].iQueenPower = iQ;
        hardnessParams[index].iHeroLevel = iH;
        hardnessParams[index].iInitialGold = iGold;
        hardnessParams[index].iCrown = iCrown;
        hardnessParams[index].iArmor = iArmor;
    }
    
    //=================================================
    private static void CreateClan(SDGNode node, int iParams, int iClan, int iSkin, int iQSkin)
    {
        // Creates an AI clan with its starting gold and AI type, then its queen on the node, then
        // its hero 6 units along X. The hero's level, crown and queen power all come from
        // hardnessParams[iParams].
        CClanAI cai = new CClanAI(iClan, hardnessParams[iParams].iInitialGold);
        G.g_ClanAIs.add(cai);
        cai.Init(hardnessParams[iParams].AIType);

        cai.iHCrown = hardnessParams[iParams].iCrown;
        cai.iHArmor = hardnessParams[iParams].iArmor;

        SHoldChar pHQ;
        SHoldChar pHC;
        pHC = G.CreateChar(node, iClan, CCharController.CAP_QUEEN, 0, iQSkin, iSkin);
        pHC.ai.ChangeState(CCharAI.EAIState.AI_QUEEN_STAND, null);
        // The queen's caps come from the queen power set for this opponent.
        pHC.control.iCaps = pHC.control.queenProp.SetProps(hardnessParams[iParams].iQueenPower);
        pHC.control.ApplyZ();
    
        pHQ = pHC;
    
        // The hero is created with no node and then placed by hand; it gets the queen as its AI
        // state argument.
        pHC = G.CreateChar(null, iClan, CCharController.CAP_HERO, 0, 100, iSkin); 
        pHC.control.vPosition.SetTo(node.vPosition);
        pHC.control.vPosition.X += 6;
        pHC.ai.ChangeState(CCharAI.EAIState.AI_OPPOHERO_PREPARE, pHQ);
    
        // The hero's tracks, properties and abilities follow its hero level; its attack comes from
        // the crown value.
        pHC.control.heroProp.Init(pHC.control, SHeroProp.NumTracks(hardnessParams[iParams].iHeroLevel));
        pHC.control.prop.HeroProps(hardnessParams[iParams].iHeroLevel);
        pHC.control.prop.fAttack = SHeroProp.CrownAttack(hardnessParams[iParams].iCrown);
        pHC.control.heroProp.AssignAbility(hardnessParams[iParams].iHeroLevel);
    }
    
    //=================================================
    private static void CreateUserHero(SDGNode node, int iLevel)
    {
        // Creates the player's controllable hero on the node with the profile's skin, crown and
        // level, then copies its hero properties into the profile through SetHero.
        G.g_pSelectedChar = G.CreateChar(null, G.g_iUserClan, CCharController.CAP_HERO | CCharController.CAP_CONTROLABLE, 0, 100, G.g_Profile.iHSkin);
        G.g_pSelectedChar.control.vPosition.SetTo(node.vPosition);
        G.g_pSelectedChar.ai.ChangeState(CCharAI.EAIState.AI_USERHERO_STANDBY, null);
        G.g_pSelectedChar.control.heroProp.Init(G.g_pSelectedChar.control, SHeroProp.NumTracks(iLevel));
        G.g_pSelectedChar.control.prop.HeroProps(iLevel);
        G.g_pSelectedChar.control.prop.fAttack = SHeroProp.CrownAttack(G.g_Profile.iHCrown);
        
        G.g_Profile.SetHero(G.g_pSelectedChar.control.heroProp);

        // The same character becomes the user hero, the controlled character and the selected
        // character.
        G.g_pUserHero     = G.g_pControlChar = G.g_pSelectedChar;
    }

    //=================================================
    private static void CreateClanForMultiplayer(SDGNode node, int index)
    {
        SHoldChar pHC;
        // index is the count of queens met so far, so the N-th queen node goes to player profile
        // N. The profile's iChapter is used as the clan for both characters.
        SProfile p = CMPGP.g_PlayersProfiles[index];    // opponent profile
        
        // Every player's hero is created controllable; only the one whose clan equals
        // G.g_iUserClan is bound to the local globals below.
        pHC = G.CreateChar(null, p.iChapter, CCharController.CAP_HERO | CCharController.CAP_CONTROLABLE, 0, 100, p.iHSkin);
        pHC.control.vPosition.SetTo(node.vPosition);
        pHC.ai.ChangeState(CCharAI.EAIState.AI_USERHERO_STANDBY, null);
        
        pHC.control.heroProp.Init(pHC.control, SHeroProp.NumTracks(p.iHeroLevel));
        pHC.control.heroProp.mpProfile = p;
        pHC.control.prop.HeroProps(p.iHeroLevel);
        pHC.control.prop.fAttack = SHeroProp.CrownAttack(p.iHCrown);
        
        p.SetHero(pHC.control.heroProp);
        if(p.iChapter == G.g_iUserClan)
        {
            G.g_pControlChar  = pHC;
            G.g_pUserHero     = pHC;
            G.g_pSelectedChar = pHC;
        }

        // The shift comes after SetHero and the global binding; it moves the hero 6 units along X
        // off the queen.
        pHC.control.vPosition.X += 6;
        
        // The queen is created on the node with the profile's queen and hero skins, and its caps
        // come from the profile.
        pHC = G.CreateChar(node, p.iChapter, CCharController.CAP_QUEEN, 0, p.iQSkin, p.iHSkin);
        pHC.ai.ChangeState(CCharAI.EAIState.AI_QUEEN_STAND, null);
        pHC.control.iCaps = p.SetQueen(pHC.control.queenProp);
        pHC.control.ApplyZ();
      // Each player queen writes the same last tour slot, so the last queen in node order is the
      // one that stays there.
      if(G.g_bShowPoses)
      {
          G.vCameraShowPoses[G.iNumCameraShowPos - 1].SetTo(node.vPosition);
      }
    }
	//========================================================
}
