package com.seldedor.android.colony;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_DEPTH_BUFFER_BIT;
import static android.opengl.GLES20.GL_DEPTH_TEST;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glDepthMask;
import static android.opengl.GLES20.glDisable;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glUniform4f;
import static com.seldedor.android.is.ISGlobal.mR;
import static com.seldedor.android.is.ISGlobal.mS;
import static com.seldedor.android.is.ISGlobal.mT;
import static com.seldedor.android.is.ISGlobal.mTmp;
import static com.seldedor.android.is.ISGlobal.mWorld;
import static com.seldedor.android.is.ISGlobal.programState;
import static com.seldedor.android.is.ISGlobal.v1;
import static com.seldedor.android.is.ISGlobal.v2;

import com.seldedor.android.colony.CCharAI.EAIState;
import com.seldedor.android.colony.CSP.ESoundID;
import com.seldedor.android.colony.UI.EMessageType;
import com.seldedor.android.is.C3DModel;
import com.seldedor.android.is.CAnimationMixer;
import com.seldedor.android.is.CAnimationSet;
import com.seldedor.android.is.CCamera;
import com.seldedor.android.is.CDataManager;
import com.seldedor.android.is.CGLProgram;
import com.seldedor.android.is.CLight;
import com.seldedor.android.is.CMaterial;
import com.seldedor.android.is.CMath;
import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CPlane;
import com.seldedor.android.is.CShader;
import com.seldedor.android.is.CSimpleDraw;
import com.seldedor.android.is.CTexture;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SDGNode;
import com.seldedor.android.is.SHold2DDraw;
import com.seldedor.android.is.SLoadModelOptions;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class G 
{
    /**
     * Number of point-sprite slots in the shared draw sdBullets (built with ToPoints(MAX_POINTS)).
     * Every Render pass that uses it writes per-point uniforms at base location plus index for
     * indices below this count, so the point shader's u_vData and u_vColor arrays must hold at
     * least this many entries. Bullets, heal particles and gold icons are capped at this size by
     * dropping their oldest entry.
     */
    public static final int MAX_POINTS      = 50;
    
	public static final int CHAPTER1_EPISODES  = 3;
	public static final int CHAPTER2_EPISODES  = 4;
	public static final int CHAPTER3_EPISODES  = 5;
	public static final int CHAPTER4_EPISODES  = 5;
	public static final int CHAPTER5_EPISODES  = 5;
	/**
	 * Chapter after which the campaign stops advancing. In CheckResult, a victory at the last
	 * episode moves to the next chapter only while the profile chapter is below this value;
	 * otherwise it sets the FINISHED bit in iUserActions.
	 */
	public static final int FINAL_CHAPTER      = 5;
	public static final int CURRENT_VERSION    = 1;

	/**
	 * Dead zone for a one-finger drag, as a fraction of screen width or height. A per-frame move
	 * smaller than this is treated as zero, so at a width of 1080 px a move of 3 px or less
	 * (3/1080 is about 0.0028) does not pan the camera.
	 */
	public static float TOUCH_EPSILON   = 0.003f;

	public static final int MODE_FIGHT          = 1;
	public static final int MODE_ACTIVATE_KEYS  = 2;   
	   
    // Profile
    public static SProfile g_Profile;

    /**
     * Set once the first initialisation is done. InitPrograms reads it to decide between creating
     * new program objects and releasing and rebuilding the existing ones.
     */
    public static boolean g_bAppInited = false;
    // user clan
    public static int g_iUserClan = 1;
    /**
     * Current game mode, one of the MODE_ constants above; it starts in fight mode.
     */
    public static int g_iGameMode = MODE_FIGHT;

    /**
     * Screen size in pixels. ControlCamera divides drag distances by it, and UserInput passes it
     * to CMath.RayFromScreen.
     */
    public static float g_fWidth, g_fHeight;
	/**
	 * Current positions of up to two touch points. Index 0 drives panning and picking; indices 0
	 * and 1 together give the finger spread for pinch zoom.
	 */
	public static float[] g_fTouchX = new float[2], g_fTouchY = new float[2];
	/**
	 * Touch flags for this frame and the previous one. ControlCamera only uses a drag or pinch
	 * delta when the matching previous-frame flag shows that g_fPrevTouchX/Y hold a valid earlier
	 * position.
	 */
	public static boolean g_bTouched = false;
	public static boolean g_bPrevTouched = false;
	public static boolean g_bZoom = false;
	public static boolean g_bPrevZoom = false;
	/**
	 * Set while a drag scrolls the character UI. The drag then feeds UI.ControlCharUIScroll in
	 * Logic instead of panning the camera.
	 */
	public static boolean g_bCharUIScroll = false;
	
    /**
     * Touch positions from the previous frame. They are compared with g_fTouchX/Y to get drag
     * deltas and the change in pinch spread.
     */
    public static float[] g_fPrevTouchX = new float[2], g_fPrevTouchY = new float[2];
    
    /**
     * The only scene light. InitLight sets it up and installs it as programState's single light.
     */
    public static CLight g_dirLight = new CLight();

	/**
	 * Scale applied to every point-sprite size. ControlCamera recomputes it each frame so sprites
	 * shrink as the camera moves away.
	 */
	public static float g_fPointSizeRatio;
	
	// Camera settings
	public static final float g_fMinCamDist = 25.0f, g_fMaxCamDist = 70.0f;
	
	/**
	 * Set while the camera's look-at point glides on its own toward vTargetCameraPos.
	 * ControlCamera clears it on arrival, or when the user touches the screen outside a tour.
	 */
	public static boolean g_bMoveCamera = false;
	/**
	 * Set during an automatic tour of vCameraShowPoses. UserInput ignores all touches while it is
	 * set.
	 */
	public static boolean g_bShowPoses = false;
	
	/**
	 * Distance from the camera to its look-at point. Pinch zoom changes it within g_fMinCamDist
	 * (25) and CLevel.g_fMaxCamDist, and it also scales pan speed, glide speed, bound margins and
	 * point-sprite size.
	 */
	public static float g_fCameraDist = 40f;
	public static CCamera camera;
	/**
	 * vLookatPos is the point the camera looks at, moved by drags and glides and kept inside the
	 * level by ControlCameraBounds. vTargetCameraPos is the goal of a glide.
	 */
	public static CVector3 vLookatPos, vTargetCameraPos;
 
	// poses to show important places
	public static CVector3[] vCameraShowPoses;
	/**
	 * Index of the tour pose being shown, and the number of poses. ControlCamera increments the
	 * index before using it, so a tour must start with the index one below the first pose to show.
	 */
	public static int iCurCameraShowPos, iNumCameraShowPos;

	/**
	 * Fixed offset of every accessory from a body model's joint2 frame. LoadModels builds it, and
	 * RenderAccessory and RenderHeroAccessories multiply it by the frame's combined
	 * transformation.
	 */
	public static CMatrix mJointLocal = new CMatrix();
	
	// Shader input locations
	public static int g_hNoLightColorPos;
	/**
	 * Base uniform locations of the u_vData and u_vColor arrays in the point program. Point i is
	 * written at base plus i, which relies on GLSL array elements having consecutive locations.
	 */
	public static int g_hShaderPosData, g_hShaderColorData;
	/**
	 * One-slot array passed to SetMaterials. Every caller stores its material in slot 0 right
	 * before the call, so whatever was stored last time must not be relied on.
	 */
	public static CMaterial g_useMat[] = new CMaterial[1];
	
	// All characters
	public static ArrayList<SHoldChar> g_Chars = new ArrayList<SHoldChar>();
	// Hero list
	public static ArrayList<SHoldChar> g_Heroes = new ArrayList<SHoldChar>();
	// All clans
	public static ArrayList<CClanAI> g_ClanAIs = new ArrayList<CClanAI>();
	// Bullet and magic list
	public static ArrayList<SBullet> g_Bullets = new ArrayList<SBullet>();
	/**
	 * Moving magic projectiles. Unlike g_Bullets they are not capped; each leaves a trail of heal
	 * particles and is removed on arrival or after 2.5 s in RenderMagicPS.
	 */
	public static ArrayList<SBullet> g_Magics = new ArrayList<SBullet>();
	// Character data received from network
	public static ArrayList<SNetCharData> g_NetCharMsgs = new ArrayList<SNetCharData>();
	/**
	 * Fading track sprites. Each float[] is x, y, size and alpha, read and aged by RenderTracks,
	 * which removes an entry when its alpha drops below zero.
	 */
	public static ArrayList<float[]> g_Tracks = new ArrayList<float[]>();

	// Heal particle system
	public static ArrayList<float[]> g_HealPS = new ArrayList<float[]>();

	/**
	 * Gold icons rising over characters. Each float[] is x, y, z and alpha, filled by
	 * CreateGoldOverHead and aged by RenderGoldsOver.
	 */
	public static ArrayList<float[]> g_GoldsOver = new ArrayList<float[]>();
	// Selected characters per clan in multiplayer game
	public static ArrayList<int[]> g_Selecteds = new ArrayList<int[]>();
	// Gold
	public static int g_iGold;
	
	// Frustum related
	public static CPlane l = new CPlane(), r = new CPlane();
	/**
	 * Left, right, bottom and top frustum planes, rebuilt from the view-projection matrix at the
	 * start of each Render and used by RenderChars for culling.
	 */
	public static CPlane b = new CPlane(), t = new CPlane();
	/**
	 * Reciprocal lengths of the four plane normals. Multiplying a plane's Value by its factor
	 * gives a distance in world units that can be compared with a bounding-sphere radius.
	 */
	public static float dl, dr;
	public static float db, dt;
	
	// Models
	public static C3DModel mWarrior, mDefender, mShooter, mNormal, mGlobule, mQueen;
	
	// Parent frames
	public static C3DModel.SFrame g_WarriorParentFrame;
	/**
	 * Each body model's "joint2" frame. Accessories are placed from this frame's combined
	 * transformation; the frame belongs to the model shared by every character of that body type.
	 */
	public static C3DModel.SFrame g_DefenderParentFrame;
	public static C3DModel.SFrame g_ShooterParentFrame;
	public static C3DModel.SFrame g_NormalParentFrame;

	/**
	 * Five crown and five armour meshes. RenderHeroAccessories picks one of each by the hero's
	 * crown and armour values.
	 */
	public static C3DModel mCrown01, mCrown02, mCrown03, mCrown04, mCrown05;
	public static C3DModel mArmor01, mArmor02, mArmor03, mArmor04, mArmor05;
	/**
	 * The invulnerability sphere and the level-up plane. Both use prgNoLightColor, so their alpha
	 * comes from the u_Color uniform set just before drawing.
	 */
	public static C3DModel mInvulSphere, mLevelup;
	public static C3DModel mHealHat, mMagicianHat;
	public static C3DModel mBattery;

	/**
	 * Two materials for the single magician-hat mesh. RenderChars swaps one of them onto
	 * mMagicianHat according to the character's caps each time it draws the hat.
	 */
	public static CMaterial matFreezerHat, matBoosterHat;

    /**
     * UI meshes for the character panel. charCD is never drawn here; it serves as the hit volume
     * when picking characters, and charUITab and charUIButton are placed at UI matrices to
     * hit-test tabs and buttons.
     */
    public static C3DModel charCD, charUI, charUI2, charUI3, charUIItem, charUIUpgradeBar, charUIButton, charUITab;
    
    /**
     * HP and mana bar backgrounds and fills. Both fills share one white material tinted through
     * the u_Color uniform in DrawHPManaBar.
     */
    public static C3DModel charUIBGHP, charUIBGMana, charUIHP, charUIMana;

    /**
     * mCharSelection is the halo plane under characters the user can control. charUIBoost is drawn
     * under characters whose boost is enabled.
     */
    public static C3DModel mCharSelection, charUIBoost;
    
    /**
     * Halo materials swapped onto mCharSelection: matSelected for the controlled character,
     * matControlable for the other controllable ones.
     */
    public static CMaterial matSelected, matControlable;
    
    // Heal particle and gold over head materials
	public static CMaterial matHeal, matGoldOver;

	// Character and queen skins
	public static CMaterial matChar01, matChar02, matChar03, matChar04, matChar05, matChar06, matChar07;
	/**
	 * Seven skin materials each for ordinary characters and queens. MaterialForChar and
	 * MaterialForQueen map a single-bit skin value to one of them.
	 */
	public static CMaterial matQ01, matQ02, matQ03, matQ04, matQ05, matQ06, matQ07;

	// Animation sets
	public static CAnimationSet asWStand01, asWMove01, asWFight01, asWMagic01, asHappy01;
	public static CAnimationSet asDStand01, asDMove01, asDFight01, asDMagic01;
	public static CAnimationSet asSStand01, asSMove01, asSFight01, asSMagic01;
	public static CAnimationSet asNStand01, asNMove01, asNMagic01;
	public static CAnimationSet asGStand01, asGMove01, asGFight01;

    /**
     * Queen animation sets, all registered in amxQueen by LoadModels.
     */
    public static CAnimationSet asQueenStand01, asQueenFigure01, asQueenFigure02, asQueenFigure03;
    public static CAnimationSet asQueenSleep, asQueenFear, asQueenBore, asQueenMove, asQueenHappy;

	// Animation mixers
	public static CAnimationMixer amxWarrior, amxDefender, amxShooter, amxNormal, amxGlobule, amxQueen;
	
	// Programs
	public static CGLProgram prgChars, prgLevel, prgNoLight, prgPoint;
	/**
	 * Program for unlit meshes tinted by the u_Color uniform (location in g_hNoLightColorPos). It
	 * reuses prgNoLight's vertex shader with a different pixel shader.
	 */
	public static CGLProgram prgNoLightColor;

	// Particle systems - simple draws
	public static CSimpleDraw sdBullets;
	// Materials for particle simple draws
	public static CMaterial matTrack, matBullet;
	
	// Hero, controlled and selected characters
    public static SHoldChar g_pUserHero;
    /**
     * g_pControlChar receives move and attack orders from touches; g_pSelectedChar is the one
     * whose UI panel is open; g_pUserHero is the user's hero. RemoveChar and CleanupScene set each
     * of them to null.
     */
    public static SHoldChar g_pControlChar;
    public static SHoldChar g_pSelectedChar;

	/**
	 * Allows the one-time "collect warrior" message in CheckResult. ResetGlobalVariables sets it
	 * back to true for each new scene.
	 */
	private static boolean m_bCheckFreeFollowers = true;
	
	/**
	 * Uniform random integer in the closed range [iMin, iMax]. For example (2, 5) gives 2 +
	 * (int)(r * 4) with r in [0, 1), so 2 to 5. When iMax is not above iMin, iMin is returned.
	 */
	public static int RandomNumber(int iMin, int iMax)
	{
        if(iMax > iMin) return iMin + (int)(Math.random() * (iMax - iMin + 1));
        return iMin;
	}
    
    /**
     * Returns the lowest byte value from 1 upward that no character in g_Chars uses as its id,
     * scanning the whole list for each candidate. Values from 128 up are stored as negative bytes;
     * this stays consistent because ids are compared as bytes everywhere.
     */
    public static byte GetId()
    {
        boolean bRet;
        byte b = 0;
        int num, i, j;

        for(i=1; i<254; i++)
        {
            bRet = true;
            b = (byte)i;
            num = g_Chars.size();
            for(j=0; j<num; j++)
            {
                if(b == g_Chars.get(j).id)
                {
                    bRet = false;
                    break;
                }
            }
            if(bRet) return b;
        }
        return b;
    }
	
	// Create new materials
	public static CMaterial CreateMaterial(CTexture pTex, CGLProgram prg)
	{
		// Lit material for a given program, registered in CDataManager.materials. Only indices 1
		// to 3 of Diffuse (0.8) and Ambient (0.5) are set; index 0 keeps CMaterial's default.
		// LoadModels then adjusts most of these materials further.
		CMaterial pMaterial = new CMaterial();
		
		pMaterial.glProgram = prg;
		pMaterial.AddTexture(0, pTex);
		pMaterial.Diffuse[1] = pMaterial.Diffuse[2] = pMaterial.Diffuse[3] = 0.8f;
		pMaterial.Ambient[1] = pMaterial.Ambient[2] = pMaterial.Ambient[3] = 0.5f;
		CDataManager.materials.add(pMaterial);
		return pMaterial;
	}

	/**
	 * Skin material for characters: low diffuse (0.3), high ambient (0.7), specular 0.5 with power
	 * 30, bound to prgChars. InitPrograms must therefore have run before this is called.
	 */
	public static CMaterial CreateMaterialForChars(CTexture pTex)
	{
		CMaterial pMaterial = new CMaterial();
		
		pMaterial.glProgram = prgChars;
		pMaterial.AddTexture(0, pTex);
		pMaterial.Diffuse[1] = pMaterial.Diffuse[2] = pMaterial.Diffuse[3] = 0.3f;
		pMaterial.Ambient[1] = pMaterial.Ambient[2] = pMaterial.Ambient[3] = 0.7f;
        pMaterial.Specular[1] = pMaterial.Specular[2] = pMaterial.Specular[3] = 0.5f;
        pMaterial.Power = 30.0f;
		CDataManager.materials.add(pMaterial);
		return pMaterial;
	}

	/**
	 * Unlit material on prgNoLight with all four Emissive entries set to 1. Unlike the two
	 * creators above, the material is not added to CDataManager.materials.
	 */
	public static CMaterial CreateMaterial2D(CTexture pTex, boolean bAdd)
    {
        CMaterial pMaterial = new CMaterial();
        
        pMaterial.glProgram = prgNoLight;
        pMaterial.AddTexture(0, pTex);
        pMaterial.Emissive[3] = pMaterial.Emissive[2] = pMaterial.Emissive[1] = pMaterial.Emissive[0] = 1.0f;
        
        return pMaterial;
    }	
	
	/**
	 * Compiles and links the character, level, no-light, no-light-colour and point programs and
	 * binds their inputs. On the first call each program object is created; on later calls the
	 * same object is released and rebuilt in place, so materials that hold a reference to it stay
	 * valid. The character and level programs fall back to a no-specular vertex shader when the
	 * full one fails to compile or link. The method returns 1 whatever happens.
	 */
	public static int InitPrograms()
	{
		// bSuccess tracks only the full vertex shader's compilation and the program link; pixel
		// shader results are not checked.
		boolean bSuccess = true;
		// Character shader
		String ps_charS, vs_charS;

		vs_charS = ISGlobal.ReadTxtFileFromResource(R.raw.vs_char);
		ps_charS = ISGlobal.ReadTxtFileFromResource(R.raw.ps_char);

		CShader vs_char = new CShader();
		if(!vs_char.CreateVertexShader(vs_charS)) bSuccess = false;

		CShader ps_char = new CShader();
		ps_char.CreatePixelShader(ps_charS);

		// Create the object on first init; afterwards release its GL program but keep the Java
		// object.
		if(!g_bAppInited)
		    prgChars = new CGLProgram();
		else
		    prgChars.Release();
		// Linking is only attempted when the vertex shader compiled, so a compile failure goes
		// straight to the fallback below.
		if(bSuccess)
		    if(!prgChars.Create(vs_char, ps_char)) bSuccess = false;
		
		// Fallback: rebuild prgChars from the no-specular vertex shader and the same pixel shader.
		// The input bindings below then follow the reduced layout.
		if(!bSuccess)
		{
            String vs_char_nospec = ISGlobal.ReadTxtFileFromResource(R.raw.vs_char_nospec);
            CShader vs_charnospec = new CShader();
            vs_charnospec.CreateVertexShader(vs_char_nospec);
            prgChars.Release();
            prgChars.Create(vs_charnospec, ps_char);
		}
		
		prgChars.bUseMatrixForShaders = false;
		// Full skinned layout: 14 floats (56 bytes) per vertex, holding position 3, bone weights
		// 3, bone indices 3, normal 3 and texture coordinates 2, starting at float offsets 0, 3,
		// 6, 9 and 12. Three weights match the three-weight limit LoadModels sets for skinned
		// meshes.
		if(bSuccess)
		{
            prgChars.AddFixedInput("u_mVxP", CGLProgram.EFixedShaderInput.FSI_VIEWMULPROJ);
            prgChars.AddFixedInput("u_mBlendMatrices", CGLProgram.EFixedShaderInput.FSI_BLENDMATRICES);
            prgChars.PrepareForSkin(64);
            prgChars.AddFixedInput("u_vLightDir", CGLProgram.EFixedShaderInput.FSI_DIRECTIONALLIGHT_DIRECTION);
            prgChars.AddFixedInput("u_vDLDiffuseColor", CGLProgram.EFixedShaderInput.FSI_DIRECTIONALLIGHT_DIFFUSE);
            prgChars.AddFixedInput("u_vDLSpecularColor", CGLProgram.EFixedShaderInput.FSI_DIRECTIONALLIGHT_SPECULAR);
            prgChars.AddFixedInput("u_vDLAmbientColor", CGLProgram.EFixedShaderInput.FSI_DIRECTIONALLIGHT_AMBIENT);
            prgChars.AddFixedInput("u_vEye", CGLProgram.EFixedShaderInput.FSI_EYEPOINT);

            prgChars.AddAttributeInput("a_Position", 0, 3, 14 * 4);
            prgChars.AddAttributeInput("a_BWeights", 3, 3, 14 * 4);
            prgChars.AddAttributeInput("a_BIndices", 6, 3, 14 * 4);
            prgChars.AddAttributeInput("a_Normal", 9, 3, 14 * 4);
            prgChars.AddAttributeInput("a_TextureCoordinates", 12, 2, 14 * 4);
		}
		else
		{
            // The fallback path binds a single transformation matrix and no bone weights, indices
            // or specular inputs. It still reads position, normal and texture coordinates at the
            // same offsets of the 14-float vertex.
            prgChars.AddFixedInput("u_mTransformation", CGLProgram.EFixedShaderInput.FSI_TRANSFORMATION);
            prgChars.AddFixedInput("u_vLightDir", CGLProgram.EFixedShaderInput.FSI_DIRECTIONALLIGHT_DIRECTION);
            prgChars.AddFixedInput("u_vDLDiffuseColor", CGLProgram.EFixedShaderInput.FSI_DIRECTIONALLIGHT_DIFFUSE);
            prgChars.AddFixedInput("u_vDLAmbientColor", CGLProgram.EFixedShaderInput.FSI_DIRECTIONALLIGHT_AMBIENT);

            prgChars.AddAttributeInput("a_Position", 0, 3, 14 * 4);
            prgChars.AddAttributeInput("a_Normal", 9, 3, 14 * 4);
            prgChars.AddAttributeInput("a_TextureCoordinates", 12, 2, 14 * 4);
		}
		prgChars.AddTextureInput("u_TextureUnit", 0);

		// Reset the flag so the level program's fallback decision does not depend on the character
		// shader's result.
		bSuccess = true;
        
        // Level (background)'s shader
        String ps_levelS, vs_levelS;

    	vs_levelS = ISGlobal.ReadTxtFileFromResource(R.raw.vs_level);
		ps_levelS = ISGlobal.ReadTxtFileFromResource(R.raw.ps_level);

		CShader vs_level = new CShader();
		if(!vs_level.CreateVertexShader(vs_levelS)) bSuccess = false;

		CShader ps_level = new CShader();
		ps_level.CreatePixelShader(ps_levelS);

        // Same create-or-rebuild pattern as prgChars.
        if(!g_bAppInited)
            prgLevel = new CGLProgram();
        else
            prgLevel.Release();
        if(bSuccess)
            if(!prgLevel.Create(vs_level, ps_level)) bSuccess = false;
		
        if(!bSuccess)
		{
            String vs_level_nospec = ISGlobal.ReadTxtFileFromResource(R.raw.vs_level_nospec);
            CShader vs_levelnospec = new CShader();
            vs_levelnospec.CreateVertexShader(vs_level_nospec);
            prgLevel.Release();
            prgLevel.Create(vs_levelnospec, ps_level);
		}
		
        // Level vertices are 8 floats: position 3, normal 3, texture coordinates 2. The specular
        // colour and eye point are only bound when the full shader linked, because the fallback
        // vertex shader is loaded without them.
        prgLevel.AddFixedInput("u_mTransformation", CGLProgram.EFixedShaderInput.FSI_TRANSFORMATION);
        prgLevel.AddFixedInput("u_vLightDir", CGLProgram.EFixedShaderInput.FSI_DIRECTIONALLIGHT_DIRECTION);
        prgLevel.AddFixedInput("u_vDLDiffuseColor", CGLProgram.EFixedShaderInput.FSI_DIRECTIONALLIGHT_DIFFUSE);
        if(bSuccess) prgLevel.AddFixedInput("u_vDLSpecularColor", CGLProgram.EFixedShaderInput.FSI_DIRECTIONALLIGHT_SPECULAR);
        prgLevel.AddFixedInput("u_vDLAmbientColor", CGLProgram.EFixedShaderInput.FSI_DIRECTIONALLIGHT_AMBIENT);
        if(bSuccess) prgLevel.AddFixedInput("u_vEye", CGLProgram.EFixedShaderInput.FSI_EYEPOINT);
		
        prgLevel.AddAttributeInput("a_Position", 0, 3, 8 * 4);
        prgLevel.AddAttributeInput("a_Normal", 3, 3, 8 * 4);
        prgLevel.AddAttributeInput("a_TextureCoordinates", 6, 2, 8 * 4);
        
        prgLevel.AddTextureInput("u_TextureUnit", 0);

		String ps_useS, vs_useS;
        
        // The no-light vertex shader built here is shared: prgNoLight and prgNoLightColor both
        // link vs_use, each with its own pixel shader. Vertices are 5 floats: position 3, texture
        // coordinates 2.
        vs_useS = ISGlobal.ReadTxtFileFromResource(R.raw.vs_nolight);
        ps_useS = ISGlobal.ReadTxtFileFromResource(R.raw.ps_nolight);
		
		CShader vs_use = new CShader();
		vs_use.CreateVertexShader(vs_useS);

		CShader ps_use = new CShader();
		ps_use.CreatePixelShader(ps_useS);
		
        if(!g_bAppInited)
            prgNoLight = new CGLProgram();
        else
            prgNoLight.Release();
        prgNoLight.Create(vs_use, ps_use);

        prgNoLight.AddFixedInput("u_mTransformation", CGLProgram.EFixedShaderInput.FSI_TRANSFORMATION);
        prgNoLight.AddAttributeInput("a_Position", 0, 3, 5 * 4);
        prgNoLight.AddAttributeInput("a_TextureCoordinates", 3, 2, 5 * 4);
        prgNoLight.AddTextureInput("u_TextureUnit", 0);
        
        ps_useS = ISGlobal.ReadTxtFileFromResource(R.raw.ps_nolightcolor);

        CShader ps_us = new CShader();
        ps_us.CreatePixelShader(ps_useS);

        if(!g_bAppInited)
            prgNoLightColor = new CGLProgram();
        else
            prgNoLightColor.Release();

        // Built from the same vs_use as prgNoLight. Only the pixel shader differs, adding the
        // u_Color tint.
        prgNoLightColor.Create(vs_use, ps_us);

        prgNoLightColor.AddFixedInput("u_mTransformation", CGLProgram.EFixedShaderInput.FSI_TRANSFORMATION);
        prgNoLightColor.AddAttributeInput("a_Position", 0, 3, 5 * 4);
        prgNoLightColor.AddAttributeInput("a_TextureCoordinates", 3, 2, 5 * 4);
        // The location is read once after linking and kept for glUniform4f calls in RenderChars
        // and DrawHPManaBar, which set it after calling SetProgram.
        g_hNoLightColorPos = prgNoLightColor.GetInputLocation("u_Color");
        prgNoLightColor.AddTextureInput("u_TextureUnit", 0);

        // Point sprite shader
        vs_useS = ISGlobal.ReadTxtFileFromResource(R.raw.vs_point);
        // Point program: each vertex is 4 floats (position 3 plus a one-float a_Index), while
        // per-point position, size and colour are uploaded each frame as the u_vData and u_vColor
        // uniform arrays.
        ps_useS = ISGlobal.ReadTxtFileFromResource(R.raw.ps_point);

        vs_use = new CShader();
        vs_use.CreateVertexShader(vs_useS);

        ps_use = new CShader();
        ps_use.CreatePixelShader(ps_useS);

        if(!g_bAppInited)
            prgPoint = new CGLProgram();
        else
            prgPoint.Release();
        prgPoint.Create(vs_use, ps_use);
		
		prgPoint.AddFixedInput("u_mVxP", CGLProgram.EFixedShaderInput.FSI_VIEWMULPROJ);
        g_hShaderPosData = prgPoint.GetInputLocation("u_vData");
		g_hShaderColorData = prgPoint.GetInputLocation("u_vColor");
        
        prgPoint.AddAttributeInput("a_Position", 0, 3, 4 * 4);
        prgPoint.AddAttributeInput("a_Index", 3, 1, 4 * 4);

		prgPoint.AddTextureInput("u_TextureUnit", 0);
		
		// The result is 1 even when a shader failed and a fallback was used.
		return 1;
	}
	
	public static void InitLight()
	{
		// The light direction (0.2, -2, -4) has length sqrt(20.04), about 4.477, so after
		// Normalize it is about (0.045, -0.447, -0.894), pointing mostly down -Z and -Y.
		v1.Set(0.2f, -2.0f, -4.0f);
		v1.Normalize();
		g_dirLight.Directional(v1.X, v1.Y, v1.Z, 1.0f, 1.0f, 1.0f);
		g_dirLight.Ambient[1] = g_dirLight.Ambient[2] = g_dirLight.Ambient[3] = 1.0f;
		g_dirLight.Specular[1] = g_dirLight.Specular[2] = g_dirLight.Specular[3] = 1.0f;
		// programState's light list is replaced by a new one-element array holding g_dirLight.
		programState.iNumLights = 1;
		programState.pLights = new CLight[1];
		programState.pLights[0] = g_dirLight;
	}
	
	/**
	 * Creates the camera and look-at vectors and registers the camera in programState. vLookatPos
	 * is a new object here; ResetGlobalVariables later only changes its values.
	 */
	public static void InitCamera()
	{
		vLookatPos = new CVector3(0.0f, 0.1f, 0.0f);
		vTargetCameraPos = new CVector3();
		camera = new CCamera();
		// Initial angles -1.570796 (about -pi/2) and -0.7 at distance 40. ControlCamera calls
		// SetCamera each frame with both angles at 0, which replaces these angles.
		camera.SetCamera(vLookatPos, -1.570796f, -0.7f, g_fCameraDist);
		programState.pCamera = camera;
	}
	
	/**
	 * Loads all animation sets, skinned body models with their mixers, skin materials, accessories
	 * and UI meshes. It must run after InitPrograms because the materials made here take prgChars,
	 * prgLevel, prgNoLight and prgNoLightColor.
	 */
	public static void LoadModels()
	{
		// One options object is reused for every load and changed in stages: skinned bodies
		// register frames and use a mixer, accessories and UI do neither, and loads after the
		// battery also skip normals. Materials are never read from the model files; they are set
		// with SetMaterials.
		SLoadModelOptions options = new SLoadModelOptions();
		options.bLoadMaterials = false;
		options.bRegisterFrames = true;
		// At most three bone weights per vertex, matching the three-component a_BWeights and
		// a_BIndices in prgChars.
		options.dwMaxWeightPerVertex = 3;
		
		// Each body type gets its own CAnimationSet objects, even when loaded from the same
		// resource, so each mixer registers its own instances.
		asWStand01 = new CAnimationSet();
		asWStand01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_stand01));
		asWMove01 = new CAnimationSet();
		asWMove01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_move01));
		asWFight01 = new CAnimationSet();
		asWFight01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_fight01));
		asWMagic01 = new CAnimationSet();
		asWMagic01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_shoot));
		asHappy01 = new CAnimationSet();
		asHappy01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_hhappy01));
		
		asDStand01 = new CAnimationSet();
		asDStand01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_stand01));
		asDMove01 = new CAnimationSet();
		asDMove01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_move01));
		asDFight01 = new CAnimationSet();
		asDFight01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_fight01));
		asDMagic01 = new CAnimationSet();
		asDMagic01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_shoot));
		
		asSStand01 = new CAnimationSet();
		asSStand01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_stand01));
		asSMove01 = new CAnimationSet();
		asSMove01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_move01));
		asSFight01 = new CAnimationSet();
		asSFight01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_shoot));
		asSMagic01 = new CAnimationSet();
		asSMagic01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_shoot));

		asNStand01 = new CAnimationSet();
		asNStand01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_stand01));
		asNMove01 = new CAnimationSet();
		asNMove01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_move01));
		asNMagic01 = new CAnimationSet();
		asNMagic01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_shoot));
		
		// Globule animation
		asGStand01 = new CAnimationSet();
        asGStand01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_glob_stand));
        asGMove01 = new CAnimationSet();
        asGMove01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_glob_move));
        asGFight01 = new CAnimationSet();
        asGFight01.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_glob_fight));
		
		// Load warrior model
		mWarrior = new C3DModel();
		amxWarrior = new CAnimationMixer();
		// The mixer is handed over through options before Load, and the animation sets are
		// registered after the model is loaded.
		options.pAnimMixer = amxWarrior;
		mWarrior.Load(ISGlobal.GetInputStreamFromResource(R.raw.m_warrior), options);
		amxWarrior.RegisterAnimationSet(asWStand01);
		amxWarrior.RegisterAnimationSet(asWMove01);
		amxWarrior.RegisterAnimationSet(asWFight01);
		amxWarrior.RegisterAnimationSet(asWMagic01);
		amxWarrior.RegisterAnimationSet(asHappy01);
		// Frame used as the parent for accessories drawn on warriors and heroes.
		g_WarriorParentFrame = mWarrior.GetFrameByName("joint2");

	    // Load defender model
		mDefender = new C3DModel();
		amxDefender = new CAnimationMixer();
		options.pAnimMixer = amxDefender;
		mDefender.Load(ISGlobal.GetInputStreamFromResource(R.raw.m_defender), options);
		amxDefender.RegisterAnimationSet(asDStand01);
		amxDefender.RegisterAnimationSet(asDMove01);
		amxDefender.RegisterAnimationSet(asDFight01);
		amxDefender.RegisterAnimationSet(asDMagic01);
		g_DefenderParentFrame = mDefender.GetFrameByName("joint2");

		// Load shooter model
		mShooter = new C3DModel();
		amxShooter = new CAnimationMixer();
		options.pAnimMixer = amxShooter;
		mShooter.Load(ISGlobal.GetInputStreamFromResource(R.raw.m_shooter), options);
		amxShooter.RegisterAnimationSet(asSStand01);
		amxShooter.RegisterAnimationSet(asSMove01);
		amxShooter.RegisterAnimationSet(asSFight01);
		amxShooter.RegisterAnimationSet(asSMagic01);
		g_ShooterParentFrame = mShooter.GetFrameByName("joint2");

		// Load normal model
		mNormal = new C3DModel();
		amxNormal = new CAnimationMixer();
		options.pAnimMixer = amxNormal;
		mNormal.Load(ISGlobal.GetInputStreamFromResource(R.raw.m_normalchar), options);
		amxNormal.RegisterAnimationSet(asNStand01);
		amxNormal.RegisterAnimationSet(asNMove01);
		amxNormal.RegisterAnimationSet(asNMagic01);
		g_NormalParentFrame = mNormal.GetFrameByName("joint2");

	    // Load globule model
	    mGlobule = new C3DModel();
	    amxGlobule = new CAnimationMixer();
	    options.pAnimMixer = amxGlobule;
	    mGlobule.Load(ISGlobal.GetInputStreamFromResource(R.raw.m_globule), options);
	    // The globule alone gets its material at load time. RenderChars skips SetMaterials for
	    // CAP_GLOBULE characters, so this material stays in place.
	    CTexture pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_globule, "tex_globule");
	    g_useMat[0] = CreateMaterialForChars(pTexture);
	    mGlobule.SetMaterials(g_useMat);
	    amxGlobule.bFadeScale = false;
	    amxGlobule.RegisterAnimationSet(asGStand01);
        amxGlobule.RegisterAnimationSet(asGMove01);
        amxGlobule.RegisterAnimationSet(asGFight01);

        // Seven skins for non-queen bodies, chosen per character by MaterialForChar and applied
        // just before each body draw.
        matChar01 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_char01, "tex_char01"));
        matChar02 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_char02, "tex_char02"));
        matChar03 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_char03, "tex_char03"));
        matChar04 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_char04, "tex_char04"));
        matChar05 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_char05, "tex_char05"));
        matChar06 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_char06, "tex_char06"));
        matChar07 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_char07, "tex_char07"));
        
        // Queen's animation sets
        asQueenStand01 = new CAnimationSet();
        asQueenStand01.Load(ISGlobal.GetInputStreamFromResource(R.raw.queen_stand01));
        asQueenFigure01 = new CAnimationSet();
        asQueenFigure01.Load(ISGlobal.GetInputStreamFromResource(R.raw.queen_figure01));
        asQueenFigure02 = new CAnimationSet();
        asQueenFigure02.Load(ISGlobal.GetInputStreamFromResource(R.raw.queen_figure02));
        asQueenFigure03 = new CAnimationSet();
        asQueenFigure03.Load(ISGlobal.GetInputStreamFromResource(R.raw.queen_figure03));
        asQueenSleep = new CAnimationSet();
        asQueenSleep.Load(ISGlobal.GetInputStreamFromResource(R.raw.queen_sleep));
        asQueenFear = new CAnimationSet();
        asQueenFear.Load(ISGlobal.GetInputStreamFromResource(R.raw.queen_fear));
        asQueenBore = new CAnimationSet();
        asQueenBore.Load(ISGlobal.GetInputStreamFromResource(R.raw.queen_bore));
        asQueenMove = new CAnimationSet();
        asQueenMove.Load(ISGlobal.GetInputStreamFromResource(R.raw.queen_move));
        asQueenHappy = new CAnimationSet();
        asQueenHappy.Load(ISGlobal.GetInputStreamFromResource(R.raw.anim_qhappy01));

        // Queen model and materials
	    mQueen = new C3DModel();
        // The queen's mixer goes through options like the other bodies. Its nine animation sets
        // are registered after the skin materials are created.
        amxQueen = new CAnimationMixer();
        options.pAnimMixer = amxQueen;
        mQueen.Load(ISGlobal.GetInputStreamFromResource(R.raw.m_queen), options);

        // Seven queen skins. CreateChar passes its price argument to MaterialForQueen to choose
        // among them.
        matQ01 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_queen01, "tex_queen01"));
        matQ02 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_queen02, "tex_queen02"));
        matQ03 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_queen03, "tex_queen03"));
        matQ04 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_queen04, "tex_queen04"));
        matQ05 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_queen05, "tex_queen05"));
        matQ06 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_queen06, "tex_queen06"));
        matQ07 = CreateMaterialForChars(CDataManager.CreateTextureFromResource(R.raw.tex_queen07, "tex_queen07"));

        amxQueen.RegisterAnimationSet(asQueenStand01);
        amxQueen.RegisterAnimationSet(asQueenFigure01);
        amxQueen.RegisterAnimationSet(asQueenFigure02);
        amxQueen.RegisterAnimationSet(asQueenFigure03);
        amxQueen.RegisterAnimationSet(asQueenSleep);
        amxQueen.RegisterAnimationSet(asQueenFear);
        amxQueen.RegisterAnimationSet(asQueenBore);
        amxQueen.RegisterAnimationSet(asQueenMove);
        amxQueen.RegisterAnimationSet(asQueenHappy);

        // Joint's local matrix for accessories
		mT.Translation(-19.05f, -0.85f, 0.0f);
		// The rotation and translation above are combined into mJointLocal, the fixed accessory
		// offset that RenderAccessory and RenderHeroAccessories apply before a joint frame's
		// combined transformation.
		mR.Rotation(-1.53f, -1.570796f, 0.0f, CMatrix.ERotationOrder.RO_XYZ);
		mR.Multiply(mT, mJointLocal);
		
		// All accessories
		options.bRegisterFrames = false;
		// Accessories and UI meshes are loaded as static meshes: no frame registration and no
		// animation mixer.
		options.pAnimMixer = null;
		mCrown01 = new C3DModel();
		mCrown01.Load(ISGlobal.GetInputStreamFromResource(R.raw.crown01), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_crown01, "tex_crown01");
		// A new material object is put into g_useMat[0] for every accessory rather than editing
		// the previous one, so changes to one accessory's material do not affect the meshes set
		// before it.
		g_useMat[0] = CreateMaterial(pTexture, prgLevel);
		g_useMat[0].Ambient[1] = 0.5f;
		g_useMat[0].Ambient[2] = 0.5f;
		g_useMat[0].Ambient[3] = 0.5f;
		g_useMat[0].Specular[1] = 1.0f;
		g_useMat[0].Specular[2] = 1.0f;
		g_useMat[0].Specular[3] = 1.0f;
		g_useMat[0].Power = 30.0f;
		mCrown01.SetMaterials(g_useMat);
		
		mCrown02 = new C3DModel();
		mCrown02.Load(ISGlobal.GetInputStreamFromResource(R.raw.crown02), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_crown02, "tex_crown02");
		g_useMat[0] = CreateMaterial(pTexture, prgLevel);
		g_useMat[0].Ambient[1] = 0.5f;
		g_useMat[0].Ambient[2] = 0.5f;
		g_useMat[0].Ambient[3] = 0.5f;
		g_useMat[0].Specular[1] = 1.0f;
		g_useMat[0].Specular[2] = 1.0f;
		g_useMat[0].Specular[3] = 1.0f;
		g_useMat[0].Power = 30.0f;
		mCrown02.SetMaterials(g_useMat);
		
		mCrown03 = new C3DModel();
		mCrown03.Load(ISGlobal.GetInputStreamFromResource(R.raw.crown03), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_crown03, "tex_crown03");
		g_useMat[0] = CreateMaterial(pTexture, prgLevel);
		g_useMat[0].Ambient[1] = 0.5f;
		g_useMat[0].Ambient[2] = 0.5f;
		// Crowns 3 and 5 use lower values in index 3 of Ambient (0.25) and Specular (0.5) than the
		// other crowns.
		g_useMat[0].Ambient[3] = 0.25f;
		g_useMat[0].Specular[1] = 1.0f;
		g_useMat[0].Specular[2] = 1.0f;
		g_useMat[0].Specular[3] = 0.5f;
		g_useMat[0].Power = 30.0f;
		mCrown03.SetMaterials(g_useMat);

		mCrown04 = new C3DModel();
		mCrown04.Load(ISGlobal.GetInputStreamFromResource(R.raw.crown04), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_crown04, "tex_crown04");
		g_useMat[0] = CreateMaterial(pTexture, prgLevel);
		g_useMat[0].Ambient[1] = 0.5f;
		g_useMat[0].Ambient[2] = 0.5f;
		g_useMat[0].Ambient[3] = 0.5f;
		g_useMat[0].Specular[1] = 1.0f;
		g_useMat[0].Specular[2] = 1.0f;
		g_useMat[0].Specular[3] = 1.0f;
		g_useMat[0].Power = 30.0f;
		mCrown04.SetMaterials(g_useMat);

		mCrown05 = new C3DModel();
		mCrown05.Load(ISGlobal.GetInputStreamFromResource(R.raw.crown05), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_crown05, "tex_crown05");
		g_useMat[0] = CreateMaterial(pTexture, prgLevel);
		g_useMat[0].Ambient[1] = 0.5f;
		g_useMat[0].Ambient[2] = 0.5f;
		g_useMat[0].Ambient[3] = 0.25f;
		g_useMat[0].Specular[1] = 1.0f;
		g_useMat[0].Specular[2] = 1.0f;
		g_useMat[0].Specular[3] = 0.5f;
		g_useMat[0].Power = 30.0f;
		mCrown05.SetMaterials(g_useMat);

		mArmor01 = new C3DModel();
		mArmor01.Load(ISGlobal.GetInputStreamFromResource(R.raw.armor01), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_armor01, "tex_armor01");
		g_useMat[0] = CreateMaterial(pTexture, prgLevel);
		g_useMat[0].Ambient[1] = 0.7f;
		g_useMat[0].Ambient[2] = 0.7f;
		g_useMat[0].Ambient[3] = 0.7f;
		g_useMat[0].Specular[1] = 1.0f;
		g_useMat[0].Specular[2] = 1.0f;
		g_useMat[0].Specular[3] = 1.0f;
		g_useMat[0].Power = 30.0f;
		mArmor01.SetMaterials(g_useMat);
		
		mArmor02 = new C3DModel();
		mArmor02.Load(ISGlobal.GetInputStreamFromResource(R.raw.armor02), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_armor02, "tex_armor02");
		g_useMat[0] = CreateMaterial(pTexture, prgLevel);
		g_useMat[0].Ambient[1] = g_useMat[0].Ambient[2] = g_useMat[0].Ambient[3] = 0.5f;
		g_useMat[0].Specular[1] = 1.0f;
		g_useMat[0].Specular[2] = 1.0f;
		g_useMat[0].Specular[3] = 1.0f;
		g_useMat[0].Power = 30.0f;
		mArmor02.SetMaterials(g_useMat);
		
		mArmor03 = new C3DModel();
		mArmor03.Load(ISGlobal.GetInputStreamFromResource(R.raw.armor03), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_armor03, "tex_armor03");
		g_useMat[0] = CreateMaterial(pTexture, prgLevel);
		g_useMat[0].Ambient[1] = g_useMat[0].Ambient[2] = g_useMat[0].Ambient[3] = 0.5f;
		g_useMat[0].Specular[1] = 1.0f;
		g_useMat[0].Specular[2] = 1.0f;
		g_useMat[0].Specular[3] = 1.0f;
		g_useMat[0].Power = 30.0f;
		mArmor03.SetMaterials(g_useMat);

		mArmor04 = new C3DModel();
		mArmor04.Load(ISGlobal.GetInputStreamFromResource(R.raw.armor04), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_armor04, "tex_armor04");
		g_useMat[0] = CreateMaterial(pTexture, prgLevel);
		g_useMat[0].Ambient[1] = g_useMat[0].Ambient[2] = g_useMat[0].Ambient[3] = 0.5f;
		g_useMat[0].Specular[1] = 1.0f;
		g_useMat[0].Specular[2] = 1.0f;
		g_useMat[0].Specular[3] = 1.0f;
		g_useMat[0].Power = 30.0f;
		mArmor04.SetMaterials(g_useMat);

		mArmor05 = new C3DModel();
		mArmor05.Load(ISGlobal.GetInputStreamFromResource(R.raw.armor04), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_armor05, "tex_armor05");
		g_useMat[0] = CreateMaterial(pTexture, prgLevel);
		g_useMat[0].Ambient[1] = g_useMat[0].Ambient[2] = g_useMat[0].Ambient[3] = 0.5f;
		g_useMat[0].Specular[1] = 1.0f;
		g_useMat[0].Specular[2] = 1.0f;
		g_useMat[0].Specular[3] = 1.0f;
		g_useMat[0].Power = 30.0f;
		mArmor05.SetMaterials(g_useMat);

		mHealHat = new C3DModel();
		mHealHat.Load(ISGlobal.GetInputStreamFromResource(R.raw.healhat), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_healhat, "tex_healhat");
		g_useMat[0] = CreateMaterial(pTexture, prgLevel);
		g_useMat[0].Ambient[1] = g_useMat[0].Ambient[2] = g_useMat[0].Ambient[3] = 0.35f;
		g_useMat[0].Specular[1] = 1.0f;
		g_useMat[0].Specular[2] = 1.0f;
		g_useMat[0].Specular[3] = 1.0f;
		g_useMat[0].Power = 30.0f;
		mHealHat.SetMaterials(g_useMat);

		mMagicianHat = new C3DModel();
		mMagicianHat.Load(ISGlobal.GetInputStreamFromResource(R.raw.magician_hat), options);
        // The hat mesh gets no material here. The freezer and booster materials below are swapped
        // onto it in RenderChars.
        pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_freezer, "tex_freezer");
        matFreezerHat = CreateMaterial(pTexture, prgLevel);
        matFreezerHat.Ambient[1] = matFreezerHat.Ambient[2] = matFreezerHat.Ambient[3] = 0.35f;
        matFreezerHat.Specular[1] = 1.0f;
        matFreezerHat.Specular[2] = 1.0f;
        matFreezerHat.Specular[3] = 1.0f;
        matFreezerHat.Power = 30.0f;
        pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_booster, "tex_booster");
        matBoosterHat = CreateMaterial(pTexture, prgLevel);
        matBoosterHat.Ambient[1] = matBoosterHat.Ambient[2] = matBoosterHat.Ambient[3] = 0.35f;
        matBoosterHat.Specular[1] = 1.0f;
        matBoosterHat.Specular[2] = 1.0f;
        matBoosterHat.Specular[3] = 1.0f;
        matBoosterHat.Power = 30.0f;

		mBattery = new C3DModel();
		mBattery.Load(ISGlobal.GetInputStreamFromResource(R.raw.battery), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_battery, "tex_battery");
		g_useMat[0] = CreateMaterial(pTexture, prgLevel);
		g_useMat[0].Ambient[1] = g_useMat[0].Ambient[2] = g_useMat[0].Ambient[3] = 0.35f;
		g_useMat[0].Specular[1] = 1.0f;
		g_useMat[0].Specular[2] = 1.0f;
		g_useMat[0].Specular[3] = 1.0f;
		g_useMat[0].Power = 30.0f;
		mBattery.SetMaterials(g_useMat);

		// Every load from here on skips normals; the invulnerability sphere and level-up plane use
		// prgNoLightColor, which binds no normal attribute.
		options.bLoadNormals = false;
		mInvulSphere = new C3DModel();
		mInvulSphere.Load(ISGlobal.GetInputStreamFromResource(R.raw.invul_sphere), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_invul_sphere, "tex_invul_sphere");
		g_useMat[0] = CreateMaterial(pTexture, prgNoLightColor);
		mInvulSphere.SetMaterials(g_useMat);

		mLevelup = new C3DModel();
		mLevelup.Load(ISGlobal.GetInputStreamFromResource(R.raw.levelup_plane), options);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_levelup, "tex_levelup");
		g_useMat[0] = CreateMaterial(pTexture, prgNoLightColor);
		mLevelup.SetMaterials(g_useMat);

	    // Models for char info UI
	    charCD = new C3DModel();
	    // charCD is the picking volume for UserSelectedChar and is never rendered.
	    charCD.Load(ISGlobal.GetInputStreamFromResource(R.raw.charcd), options);
	    charUI = new C3DModel();
	    charUI.Load(ISGlobal.GetInputStreamFromResource(R.raw.charui), options);
	    charUI3 = new C3DModel();
	    charUI3.Load(ISGlobal.GetInputStreamFromResource(R.raw.charui3), options);
	    charUI2 = new C3DModel();
	    charUI2.Load(ISGlobal.GetInputStreamFromResource(R.raw.charui2), options);
	    charUIItem = new C3DModel();
	    charUIItem.Load(ISGlobal.GetInputStreamFromResource(R.raw.uicapitem), options);
	    charUIUpgradeBar = new C3DModel();
	    charUIUpgradeBar.Load(ISGlobal.GetInputStreamFromResource(R.raw.upgradebar), options);
	    pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_upgbar, "tex_upuigreen");
	    g_useMat[0] = CreateMaterial(pTexture, prgNoLight);
        charUIUpgradeBar.SetMaterials(g_useMat);
	    charUIButton = new C3DModel();
	    charUIButton.Load(ISGlobal.GetInputStreamFromResource(R.raw.charuibutton), options);
	    charUITab = new C3DModel();
	    charUITab.Load(ISGlobal.GetInputStreamFromResource(R.raw.charuitab), options);
	    mCharSelection = new C3DModel();
	    mCharSelection.Load(ISGlobal.GetInputStreamFromResource(R.raw.select_plane), options);
	    pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_selected, "tex_selected");
	    matSelected = CreateMaterial(pTexture, prgNoLight);
	    pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_controlable, "tex_controlable");
	    matControlable = CreateMaterial(pTexture, prgNoLight);

        // Both bar backgrounds share one material, set on each mesh through g_useMat.
        charUIBGHP = new C3DModel();
        charUIBGHP.Load(ISGlobal.GetInputStreamFromResource(R.raw.hpback), options);
        charUIBGMana = new C3DModel();
        charUIBGMana.Load(ISGlobal.GetInputStreamFromResource(R.raw.manaback), options);
        pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_hpback, "tex_hpback");
        g_useMat[0] = CreateMaterial(pTexture, prgNoLightColor);
        charUIBGHP.SetMaterials(g_useMat);
        charUIBGMana.SetMaterials(g_useMat);
        
        charUIHP = new C3DModel();
        charUIHP.Load(ISGlobal.GetInputStreamFromResource(R.raw.uihp), options);
        charUIMana = new C3DModel();
        charUIMana.Load(ISGlobal.GetInputStreamFromResource(R.raw.uimana), options);
        // HP and mana fills share a plain white texture; DrawHPManaBar tints them green, red or
        // blue through u_Color.
        pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_white, "tex_white");
        g_useMat[0] = CreateMaterial(pTexture, prgNoLightColor);
        charUIHP.SetMaterials(g_useMat);
        charUIMana.SetMaterials(g_useMat);
        
        charUIBoost = new C3DModel();
        charUIBoost.Load(ISGlobal.GetInputStreamFromResource(R.raw.boost_effect), options);
        pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_underboost, "tex_underboost");
        g_useMat[0] = CreateMaterial(pTexture, prgNoLight);
        charUIBoost.SetMaterials(g_useMat);
	}
	
	/**
	 * Creates the shared point draw and the four point-sprite materials on prgPoint. RenderTracks,
	 * RenderBullets, RenderMagicPS and RenderGoldsOver each put their material on sdBullets before
	 * drawing.
	 */
	public static void CreateSimpleDraws()
	{
		sdBullets = new CSimpleDraw();
		// The draw always covers MAX_POINTS points; unused slots are hidden by the render methods
		// through the uniforms they write.
		sdBullets.ToPoints(MAX_POINTS);
		
		CTexture pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_track, "tex_track");
		matTrack = CreateMaterial(pTexture, prgPoint);
		pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_bullet, "tex_bullet");
		matBullet = CreateMaterial(pTexture, prgPoint);

		// Heal particles and gold over head
        CTexture pTex = CDataManager.CreateTextureFromResource(R.raw.tex_heal01, "tex_heal01");
        matHeal = CreateMaterial(pTex, prgPoint);

        pTex = CDataManager.CreateTextureFromResource(R.raw.tex_goldoverhead, "tex_goldoverhead");
        matGoldOver = CreateMaterial(pTex, prgPoint);
	}
	
	/**
	 * Scene setup in dependency order: the light, then models and materials, then point draws,
	 * then the level. It does not call InitPrograms or InitCamera, which must be called
	 * separately, InitPrograms before this.
	 */
	public static void Init()
	{
		InitLight();
		LoadModels();
		CreateSimpleDraws();
		CLevel.Init();
		
        // The view writes straight into m_BinaryBuffer, so SendCharsData can copy the written
        // bytes from the array.
        binaryBufferView = ByteBuffer.wrap(m_BinaryBuffer);
	}
	
	/**
	 * Restores camera and per-scene flags for a new scene. CleanupScene calls it after clearing
	 * the lists.
	 */
	public static void ResetGlobalVariables()
	{
		vLookatPos.Set(0f, 0.1f, 0f);
		g_bMoveCamera = false;
		g_fCameraDist = 40f;
		// Selected cap
		UI.g_iLastSelectedLockedCap = 0;
		// A negative defense time; Logic keeps lowering it by fdTime each frame.
		CLevel.g_fDefenseTime = -1f;
		m_bCheckFreeFollowers = true;
	}
	
	
	/**
	 * Empties the level and every character, projectile, particle and network list, drops the
	 * three character pointers, closes the character UI and clears messages, then resets the
	 * globals.
	 */
	public static void CleanupScene()
	{
		CLevel.Cleanup();

		g_Chars.clear();
		g_Heroes.clear();
		g_ClanAIs.clear();
		g_Bullets.clear();
		g_Magics.clear();

		g_HealPS.clear();

		g_GoldsOver.clear();
		
        g_NetCharMsgs.clear();
        g_Selecteds.clear();
        g_Tracks.clear();
        // The pointers are cleared together with g_Chars so no pointer keeps a removed character.
        g_pControlChar = g_pSelectedChar = g_pUserHero = null;

         // Clean char UI too
        UI.DestroyCharsUI();
        // Panel mode 0 means no character panel is open.
        UI.g_iCharUIMode = 0;
        UI.DestroyUIs(2);
        UI.g_iNumMessages = 0;
        
        ResetGlobalVariables();
	}
	
	// Keep camera look-at position inside the level bounds
	public static void ControlCameraBounds(CVector3 v)
	{
		// Margins grow with camera distance so the visible area stays inside the level: at
		// distance 40 the X margin is 40 * fScreenCoefHP * 0.5, that is 20 times the coefficient.
		float fToleranceX = g_fCameraDist * Main.fScreenCoefHP * 0.5f;
		float fToleranceY = g_fCameraDist * Main.fScreenCoef * 0.5f;

		// X is clamped to [left + margin, right - margin], checking the right limit first.
		if(v.X > CLevel.g_fRightXCam - fToleranceX) v.X = CLevel.g_fRightXCam - fToleranceX;
		else if(v.X < CLevel.g_fLeftXCam + fToleranceX) v.X = CLevel.g_fLeftXCam + fToleranceX;
		// If the level is shorter than twice the Y margin, both limits conflict; the nested check
		// lets the bottom limit win.
		if(v.Y > CLevel.g_fTopYCam - fToleranceY) 
		{
			v.Y = CLevel.g_fTopYCam - fToleranceY;
			if(v.Y < CLevel.g_fBottomYCam + fToleranceY) v.Y = CLevel.g_fBottomYCam + fToleranceY;
		}
		else if(v.Y < CLevel.g_fBottomYCam + fToleranceY) v.Y = CLevel.g_fBottomYCam + fToleranceY;
	}
	
	// Move camera to its position with touching or automatically
	public static void ControlCamera()
	{
		// If we are showing significant places automatically
		if(g_bShowPoses && !g_bMoveCamera) 
		{
			// Move to the next point
			iCurCameraShowPos++;
			// ControlCamera handles one mode per frame, in priority order: tour step, glide, pinch
			// zoom, one-finger pan. In a tour, the next pose is taken only once the previous glide
			// has ended (g_bMoveCamera false). After the last pose the tour ends and 2D item 1001
			// is hidden.
			if(iCurCameraShowPos < iNumCameraShowPos)
			{
				vTargetCameraPos.SetTo(vCameraShowPoses[iCurCameraShowPos]);
				g_bMoveCamera = true;
			}
			else 
			{
				g_bShowPoses = false;
				UI.Get2D(1001).bVisible = false;
			}
		}
		else if(g_bMoveCamera)
		{
			// Glide speed is twice the camera distance per second, and it slows inside 10% of that
			// speed, which is 0.2 times the distance. At distance 40: speed 80 and slow zone 8, so
			// at 4 units away the speed is 80 * 4 / 8 = 40.
			float fSpeed = 2f * g_fCameraDist;
			float fLooseD = 0.1f * fSpeed;
			// Automatically moves camera to the given position
			v2.Set(vTargetCameraPos.X - vLookatPos.X, vTargetCameraPos.Y - vLookatPos.Y, 0f);
			// Normalize makes v2 a unit direction in XY and returns the distance to the target
			// before normalising.
			float fDist = v2.Normalize();
			
			// Loosing velocity until it touches to the given position
			if(fDist < fLooseD) 
			{
				fSpeed *= fDist / fLooseD;
				// The glide ends once the look-at point is within 0.2 units of the target.
				if(fDist < 0.2f) g_bMoveCamera = false;
			}
			vLookatPos.X += v2.X * fSpeed * ISGlobal.fdTime;
			vLookatPos.Y += v2.Y * fSpeed * ISGlobal.fdTime;
			// User's intervention
			if(!g_bShowPoses && g_bTouched) 
			{
				// A touch outside a tour cancels the glide so the user can take over.
				g_bMoveCamera = false;
			}
		}
		// Control zoom from touch action (2 fingers)
		else if(g_bZoom)
		{
			// If previous touch position has been saved
			if(g_bPrevZoom)
			{
				// Pinch zoom: the relative change in finger spread times 50 is taken off the
				// distance. With a spread going from 200 px to 220 px, f = 220/200 - 1 = 0.1, so
				// the distance drops by 5 (zoom in).
				float x, y, f, fSpeed;
				
				fSpeed = 50f;
				x = g_fPrevTouchX[0] - g_fPrevTouchX[1];
				y = g_fPrevTouchY[0] - g_fPrevTouchY[1];
				f = (float)Math.sqrt(x * x + y * y);
		        // If the previous spread is 1 px or less, the zoom step is 0, which avoids
		        // dividing by a near-zero spread.
		        if(f > 1f)
		        {
					x = g_fTouchX[0] - g_fTouchX[1];
					y = g_fTouchY[0] - g_fTouchY[1];
					f = (float)Math.sqrt(x * x + y * y) / f - 1f;
		        }
		        else f = 0f;

				g_fCameraDist -= f * fSpeed;
				// The lower limit is g_fMinCamDist; the upper limit is the level's
				// CLevel.g_fMaxCamDist.
				if(g_fCameraDist < g_fMinCamDist) g_fCameraDist = g_fMinCamDist;
				else if(g_fCameraDist > CLevel.g_fMaxCamDist) g_fCameraDist = CLevel.g_fMaxCamDist;
			}
		}
		// User touches the screen
		else if(g_bTouched && !g_bCharUIScroll)
		{
			// Pan speed grows with distance: 80 at distance 30 and 160 at 60. A drag of 54 px on a
			// 1080 px wide screen gives x = 0.05, which moves the look-at point 4 units at
			// distance 30.
			float fSpeed = 80f;
			fSpeed *= (g_fCameraDist / 30f);
			float x = 0f, y = 0f;
			
			// If previous touch position has been saved
			if(g_bPrevTouched)
			{
				// Deltas are fractions of the screen size. Without a saved previous touch both
				// stay 0, so the first frame of a touch never jumps.
				x = (g_fTouchX[0] - g_fPrevTouchX[0]) / g_fWidth;
				if(x < TOUCH_EPSILON && x > -TOUCH_EPSILON) x = 0f;
				y = (g_fTouchY[0] - g_fPrevTouchY[0]) / g_fHeight;
				if(y < TOUCH_EPSILON && y > -TOUCH_EPSILON) y = 0f;
			}
			vLookatPos.X += x * fSpeed;
			vLookatPos.Y += y * fSpeed;
		}

        // The bounds are applied after every mode, including glides toward a tour pose.
        ControlCameraBounds(vLookatPos);
        
        // Both angles are passed as 0 every frame, so the camera keeps one fixed orientation and
        // only position and distance change.
        camera.SetCamera(vLookatPos, 0f, 0f, g_fCameraDist);
		camera.SetCameraToDevice();
		
		// 0.015555555 is about 0.7/45, so the ratio falls linearly from 1 at distance 25 to 0.3 at
		// distance 70.
		g_fPointSizeRatio = 1f - 0.015555555f * (g_fCameraDist - g_fMinCamDist);
	}
	
	/**
	 * Timers accumulated from frame time: one for the once-per-second result check, one for the
	 * network send interval in ControlChars.
	 */
	private static float m_fCheckTime = 0f, m_fSendMsgTime = 0f;
	/**
	 * Checks win and loss at most once per accumulated second of frame time. On defeat it plays a
	 * sound, tells other players, fills and opens the defeat menu; on victory it grants rewards,
	 * may advance the campaign, saves the profile and opens the victory menu.
	 */
	public static void CheckResult()
	{
		m_fCheckTime += ISGlobal.fdTime;
		if(m_fCheckTime > 1f)
		{
			// Subtracting 1 instead of resetting keeps the leftover time, so the checks average
			// one per second.
			m_fCheckTime -= 1f;
			// In multiplayer the objective menu stays up over play for 4 s. A result must wait for
			// it: its OK (207, resume) lies over the victory's OK and would count the win again.
			if(CMPGP.MPState > 0 && UI.Get2D(207) != null) return;
			
			// Check for first warriors collection
			if(m_bCheckFreeFollowers && g_Profile.iChapter < 3 && IsUserWarriorFree())
			{
				// The flag is cleared before the message is added, so the warning appears only
				// once per scene.
				m_bCheckFreeFollowers = false;

				UI.AddMessage(EMessageType.MSG_ERROR, ISGlobal.context.getString(R.string.msg_collect_warrior), 6f);
			}
				
			// Defeat is tested before victory, so if both hold in the same check, defeat wins.
			CCharAI.CheckQueensForAttack();
			int iDefeat = CLevel.Defeat();
			if(iDefeat > 0)
			{
				CSP.PlaySound(ESoundID.SID_LOSE);
				if(CMPGP.MPState > 0)
				{
				    // Send to others
                    byte msg[] = new byte[1];
                    // The defeat message is a single byte holding the message type.
                    msg[0] = SNetworkMessage.NMSG_PLAYER_DEFEAT;
                    UI.g_GPServices.SendMessage(msg);
				}
				
				String str[] = new String[2];
				// GetDefeatString fills str[0] and str[1], which become the defeat menu's two
				// texts.
				CLevel.GetDefeatString(iDefeat, str);
				UI.UpdateDefeatMenu(str[0], str[1]);

				// Clean char UI
				UI.DestroyCharsUI();
				UI.g_iCharUIMode = 0;
				UI.CreateUI(203);
			}
			else if(CLevel.Victory())
			{
				CSP.PlaySound(ESoundID.SID_WIN);
				if(CMPGP.MPState > 0)
				{
                    // Send to others
                    byte msg[] = new byte[1];
                    msg[0] = SNetworkMessage.NMSG_PLAYER_VICTORY;
                    UI.g_GPServices.SendMessage(msg);
                    // Wins are only counted in multiplayer.
                    g_Profile.iNumWins++;
				}
				
				int iReward[] = new int[2];
				// iReward[0] is added to gems and iReward[1] to the profile's starting gold.
				CLevel.LevelWinReward(CLevel.g_iLevel, iReward);
				UI.UpdateVictoryMenu(iReward[0], iReward[1]);
				
				// Increase gem and gold
				g_Profile.iGems += iReward[0];
				g_Profile.iInitialGold += iReward[1];
				// Copy hero info to the hero profile
				if(g_pUserHero != null) g_Profile.GetHero(g_pUserHero.control);
				// Possibly increase the next level to play; a match win leaves it as it is
				if(CMPGP.MPState == 0 && g_Profile.iChapter * 10 + g_Profile.iEpisode <= CLevel.g_iLevel)
				{
					// Progress is coded as chapter * 10 + episode. At chapter 2, episode 3 the
					// code is 23, so winning any level numbered 23 or higher advances the profile;
					// replaying an earlier level does not. The last-episode test uses the chapter
					// selected in the UI.
					if(g_Profile.iEpisode == UI.GetMaxEpisode(UI.g_iSelectedChapter))
					{
						if(FINAL_CHAPTER > g_Profile.iChapter)
						{
							g_Profile.iChapter++;
							g_Profile.iEpisode = 1;
						}
						else g_Profile.iUserActions |= SProfile.FINISHED;
					}
					else g_Profile.iEpisode++;
					// Some achievements
					if(UI.g_GPServices != null)
					{
						// Achievements 4, 5 and 6 are unlocked from the chapter value after it has
						// advanced.
						if(g_Profile.iChapter > 1) UI.g_GPServices.UnlockAchievement(4);
						if(g_Profile.iChapter > 3) UI.g_GPServices.UnlockAchievement(5);
						if(g_Profile.iChapter > 4) UI.g_GPServices.UnlockAchievement(6);
					}
				}
				// The profile is saved after every victory, including multiplayer ones, because
				// rewards changed.
				g_Profile.Save();
				
				// Clean char UI
				UI.DestroyCharsUI();
				UI.g_iCharUIMode = 0;
				UI.CreateUI(201);
			}
		}
	}
	
	public static void Logic()
	{
        // Panel scrolling only runs while the selected character was inside the view on the last
        // render. A non-zero UI.g_iCharUIMode requires g_pSelectedChar to be set.
        if(UI.g_iCharUIMode > 0)
            if(g_pSelectedChar.control.bInView)
            {
                if(g_bCharUIScroll)
                    UI.ControlCharUIScroll(true);
                else
                    UI.ControlCharUIScroll(false);
            }
		
        // Control multiplayer
        if(CMPGP.MPState > 0)
        {
            // While a match is running, the objective menu (2D item 207) is removed after 4 s. The
            // timer is reset every 4 s whether or not the menu exists.
            CMPGP.ControlGP();
            UI.g_fTimeForObjectiveMenu += ISGlobal.fdTime;
            if(UI.g_fTimeForObjectiveMenu > 4f)
            {
                SHold2DDraw pH2D = UI.Get2D(207);
                if(pH2D != null) pH2D.SetDead();
                UI.g_fTimeForObjectiveMenu = 0f;
            }
        }
        
        // Decreases by frame time each frame; ResetGlobalVariables starts it at -1.
        CLevel.g_fDefenseTime -= ISGlobal.fdTime;
		
        UI.ControlMessages();
        UI.UpdateGUIs();
		// Clan AIs run before the camera and the characters, so character control sees this
		// frame's clan decisions.
		ControlClans();
		ControlCamera();
		if(CTutorial.bEnable) CTutorial.Control();
        ControlChars();
		
		CSP.ControlMusic();

		// The multiplayer update flag is cleared at the end of each Logic pass.
		CMPGP.g_bUpdated = false;
	}
	
	/**
	 * Frame drawing order: frustum planes, full clear, level, depth-only clear, characters and
	 * bullets, then blended sprites with depth writes off, tutorial and in-game UI.
	 */
	public static void Render()
	{
        // Calculate view-projection matrix
        camera.GetViewMulProjMatrix(programState.mVxP);
        // For frustum culling
        l.FrustumL(programState.mVxP);
        // Each factor turns the plane's Value into a distance in world units. For a normal (A, B,
        // C) = (0, 3, 4) the factor is 1/5.
        dl = 1f / (float)Math.sqrt(l.A * l.A + l.B * l.B + l.C * l.C);
        r.FrustumR(programState.mVxP);
        dr = 1f / (float)Math.sqrt(r.A * r.A + r.B * r.B + r.C * r.C);
        b.FrustumB(programState.mVxP);
        db = 1f / (float)Math.sqrt(b.A * b.A + b.B * b.B + b.C * b.C);
        t.FrustumT(programState.mVxP);
        dt = 1f / (float)Math.sqrt(t.A * t.A + t.B * t.B + t.C * t.C);
        
        // Clear color buffer and depth buffer
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
		
		// Render level
		CLevel.Render();

		// Clear depth buffer before rendering characters
		glClear(GL_DEPTH_BUFFER_BIT);
		// Characters are drawn after a depth clear, so level geometry never hides them.
		RenderChars();
		RenderBullets();

		// Tracks, gold icons and magic particles blend and do not write depth, so overlapping
		// translucent sprites do not cut each other out. Bullets are drawn before this, without
		// blending.
		glEnable(GL_BLEND);
		glDepthMask(false);
		
		RenderTracks();
		RenderGoldsOver();

        RenderMagicPS();
		
		// Depth writing is turned back on before the tutorial and UI.
		glDepthMask(true);

        if(CTutorial.bEnable) CTutorial.Render();
        UI.RenderInGameUIs();
		
		glDisable(GL_BLEND);
	}
	
	/**
	 * Adds a bullet at vPos heading along vDir, optionally homing on pTarget. When the list
	 * already holds MAX_POINTS bullets, the oldest is dropped so the list never outgrows the point
	 * draw.
	 */
	public static void CreateBullet(CVector3 vPos, CVector3 vDir, CCharController pTarget, float size)
	{
		SBullet b = new SBullet();
		
		b.vPos.SetTo(vPos);
        b.fSize = size;
		b.pTarget = pTarget;
		b.vDir.SetTo(vDir);
		b.fAge = 0f;
		if(g_Bullets.size() >= MAX_POINTS) g_Bullets.remove(0);
		g_Bullets.add(b);
	}
	
	/**
	 * Ages and draws tracks. Each frame alpha falls by 0.3 per second and size grows by 50 per
	 * second, so a track starting at alpha 1 lasts about 3.3 s.
	 */
	public static void RenderTracks()
	{
		float[] pB;
		int i, num, iNumTracks;
		
		iNumTracks = 0;
		num = g_Tracks.size();
		// The list is walked backwards so removing entry i does not shift entries still to be
		// visited.
		for(i=num-1; i>-1; i--)
		{
			pB = g_Tracks.get(i);
			pB[3] -= ISGlobal.fdTime * 0.3f;
			// Only surviving tracks grow.
			if(pB[3] < 0f) g_Tracks.remove(i);
			else pB[2] += 50f * ISGlobal.fdTime;
		}

		num = g_Tracks.size();
		if(num == 0) return;
		
		mWorld.Identity();
		sdBullets.pMaterial = matTrack;
		// The program must be active before its uniforms are written.
		sdBullets.pMaterial.glProgram.SetProgram();

		for(i=0; i<num; i++)
		{
			pB = g_Tracks.get(i);
			
			// Tracks are drawn at a fixed z of -1.5, with size scaled by the camera-dependent
			// ratio and alpha taken from the entry.
			glUniform4f(g_hShaderPosData + iNumTracks, pB[0], pB[1], -1.5f, pB[2] * g_fPointSizeRatio);
			glUniform4f(g_hShaderColorData + iNumTracks, 1f, 1f, 1f, pB[3]);

			iNumTracks++;
		}
		// Unused slots are moved to y = -500 with size 0, so the fixed-size point draw shows
		// nothing for them.
		for(i=iNumTracks; i<MAX_POINTS; i++)
			glUniform4f(g_hShaderPosData + i, 0f, -500f, 0f, 0f);
		sdBullets.DrawMe(mWorld);
	}
	
	/**
	 * Moves and draws bullets. Each lives at most 1.5 s, flies at 30 units per second, steers
	 * toward its target each frame, and is removed once within 1.2 units of it.
	 */
	public static void RenderBullets()
	{
		int num, i, iNumBullet;
		SBullet pB;
		
		iNumBullet = 0;
		num = g_Bullets.size();
		for(i=num-1; i>-1; i--)
		{
			pB = g_Bullets.get(i);
			pB.fAge += ISGlobal.fdTime;
			// Removal by age happens before movement, so an expired bullet is not moved or drawn.
			if(pB.fAge > 1.5f) g_Bullets.remove(i);
			else
			{
				if(pB.pTarget != null)
				{
					// Homing works in XY only: the direction is recomputed toward the target's
					// position with Z set to 0.
					pB.vDir.X = pB.pTarget.vPosition.X - pB.vPos.X;
					pB.vDir.Y = pB.pTarget.vPosition.Y - pB.vPos.Y;
					pB.vDir.Z = 0f;

					// Normalize returns the distance before normalising. A bullet 15 units away
					// reaches the 1.2-unit limit after about 0.46 s at 30 units per second.
					if(pB.vDir.Normalize() < 1.2f)
					{
						g_Bullets.remove(i);
						continue;
					}
				}
				// A bullet without a target keeps flying along its last direction.
				pB.vPos.X += pB.vDir.X * ISGlobal.fdTime * 30f;
				pB.vPos.Y += pB.vDir.Y * ISGlobal.fdTime * 30f;
			}
		}

		num = g_Bullets.size();
		if(num == 0) return;
		
		mWorld.Identity();
		sdBullets.pMaterial = matBullet;
		sdBullets.pMaterial.glProgram.SetProgram();

		for(i=0; i<num; i++)
		{
			pB = g_Bullets.get(i);
			
			glUniform4f(g_hShaderPosData + iNumBullet, pB.vPos.X, pB.vPos.Y, pB.vPos.Z, pB.fSize * g_fPointSizeRatio);
			glUniform4f(g_hShaderColorData + iNumBullet, 1f, 1f, 1f, 1f);

			iNumBullet++;
		}
		// Unused slots are hidden by moving them far below the scene with size 0.
		for(i=iNumBullet; i<MAX_POINTS; i++)
			glUniform4f(g_hShaderPosData + i, 0f, -500f, 0f, 0f);
		sdBullets.DrawMe(mWorld);
	}
	
	/**
	 * Adds a magic projectile of the given type at size 10 and plays its sound: type 1 heal sound,
	 * types 2 and 3 magic sound, other types no sound. Types 2 and 3 also set or clear the
	 * target's boost and freeze flags in RenderMagicPS.
	 */
	public static void CreateMagic(CVector3 vPos, CVector3 vDir, CCharController pTarget, int type)
    {
        SBullet b = new SBullet();
        
        b.vPos.SetTo(vPos);
        b.pTarget = pTarget;
        b.vDir.SetTo(vDir);
        b.fAge = 0f;
        b.fTime = 0f;
        b.fSize = 10f;
        b.iType = type;
        g_Magics.add(b);

        switch(type)
        {
            case 1:
                CSP.PlayChars(ESoundID.SID_HEAL, vPos);
                break;
            case 2:
                CSP.PlayChars(ESoundID.SID_MAGIC, vPos);
                break;
            case 3:
                CSP.PlayChars(ESoundID.SID_MAGIC, vPos);
                break;
        }
    }

    /**
     * Adds one trail particle: x, y, z, size, RGB by type, and alpha starting at 0.6. A type other
     * than 1, 2 or 3 leaves the colour at 0. The oldest particle is dropped at MAX_POINTS.
     */
    public static void CreateHealPS(CVector3 vPos, float fSize, int type)
    {
        float[] fData = new float[8];
        
        fData[0] = vPos.X;
        fData[1] = vPos.Y;
        fData[2] = vPos.Z;
        fData[3] = fSize;
        switch(type)
        {
            case 1:
                fData[4] = 0.53f;
                fData[5] = 0.8f;
                fData[6] = 1.0f;
                break;
            case 2:
                fData[4] = 1.0f;
                fData[5] = 0.2f;
                fData[6] = 0.0f;
                break;
            case 3:
                fData[4] = 1.0f;
                fData[5] = 1.0f;
                fData[6] = 1.0f;
                break;
        }
        fData[7] = 0.6f;
        
        if(g_HealPS.size() >= MAX_POINTS) g_HealPS.remove(0);
        g_HealPS.add(fData);
    }
    
    /**
     * Moves magic projectiles, spawns their trail particles, fades the particles and draws them.
     * Only the particles are drawn; the projectiles are not drawn themselves.
     */
    public static void RenderMagicPS()
    {
        SBullet pB;
        float[] pB2;
        int i, num, iNumParticles;
        
        // Magic simulation
        num = g_Magics.size();
        for(i=num-1; i>-1; i--)
        {
            pB = g_Magics.get(i);
            pB.fAge += ISGlobal.fdTime;
            // After 2.5 s a projectile that never arrived clears the target's bUnderBoost (type 2)
            // or bUnderFreeze (type 3) flag.
            if(pB.fAge > 2.5f) 
            {
                if(pB.pTarget != null)
                {
                    if(pB.iType == 2) pB.pTarget.prop.bUnderBoost = false;
                    else if(pB.iType == 3) pB.pTarget.prop.bUnderFreeze = false;
                }
                g_Magics.remove(i);
            }
            else
            {
                if(pB.pTarget != null)
                {
                    pB.vDir.X = pB.pTarget.vPosition.X - pB.vPos.X;
                    pB.vDir.Y = pB.pTarget.vPosition.Y - pB.vPos.Y;
                    pB.vDir.Z = 0f;
                    
                    // Normalize returns the distance to the target before normalising.
                    float fD = pB.vDir.Normalize();
                    // Within 0.8 units the projectile arrives: it enables boost (type 2) or freeze
                    // (type 3) on the target and is removed.
                    if(fD < 0.8f)
                    {
                        if(pB.iType == 2) pB.pTarget.prop.bBoostEnable = true;
                        else if(pB.iType == 3) pB.pTarget.prop.bFreezeEnable = true;
                        g_Magics.remove(i);
                        continue;
                    }
                    // Size grows as the projectile closes in, with a floor of 30. At 3 units away
                    // it is 150/3 = 50; at 10 units it would be 15, so it stays 30.
                    pB.fSize = 150f / fD;
                    if(pB.fSize < 30f) pB.fSize = 30f;
                }
                // Magic flies at 25 units per second, slower than bullets (30).
                pB.vPos.X += pB.vDir.X * ISGlobal.fdTime * 25f;
                pB.vPos.Y += pB.vDir.Y * ISGlobal.fdTime * 25f;
                
                pB.fTime += ISGlobal.fdTime;
                // One trail particle every 0.05 s, about 20 per second. Subtracting keeps the
                // leftover time so the spacing stays even.
                if(pB.fTime > 0.05f)
                {
                    pB.fTime -= 0.05f;
                    CreateHealPS(pB.vPos, pB.fSize, pB.iType);
                }
            }
        }

        // Fade out the magic particles
        num = g_HealPS.size();
        for(i=num-1; i>-1; i--)
        {
            pB2 = g_HealPS.get(i);
            
            // Particles fade at 1.2 per second from 0.6, so each lasts about 0.5 s before dropping
            // under 0.01 and being removed.
            pB2[7] -= ISGlobal.fdTime * 1.2f;
            if(pB2[7] < 0.01f) g_HealPS.remove(i);
        }
        
        num = g_HealPS.size();
        if(num == 0) return;

        iNumParticles = 0;
        mWorld.Identity();
        sdBullets.pMaterial = matHeal;
        sdBullets.pMaterial.glProgram.SetProgram();

        for(i=0; i<num; i++)
        {
            pB2 = g_HealPS.get(i);
            
            glUniform4f(g_hShaderPosData + iNumParticles, pB2[0], pB2[1], pB2[2], pB2[3] * g_fPointSizeRatio);
            glUniform4f(g_hShaderColorData + iNumParticles, pB2[4], pB2[5], pB2[6], pB2[7]);

            iNumParticles++;
        }
        for(i=iNumParticles; i<MAX_POINTS; i++)
            glUniform4f(g_hShaderColorData + i, 0f, -500f, 0f, 0f);
        sdBullets.DrawMe(mWorld);
    }
	
	/**
	 * Adds a gold icon 1.5 units above vPos at full alpha, dropping the oldest at MAX_POINTS.
	 */
	public static void CreateGoldOverHead(CVector3 vPos)
	{
		float[] fData = new float[4];
		
		fData[0] = vPos.X;
		fData[1] = vPos.Y + 1.5f;
		fData[2] = vPos.Z;
		fData[3] = 1.0f;
		if(g_GoldsOver.size() >= MAX_POINTS) g_GoldsOver.remove(0);
		g_GoldsOver.add(fData);
	}
	
	/**
	 * Moves, fades and draws gold icons. Alpha drops slowly (0.2 per second) from 1 to 0.8, taking
	 * about 1 s, then quickly (2 per second), taking about 0.4 s. Meanwhile the icon rises 4 units
	 * per second.
	 */
	public static void RenderGoldsOver()
	{
		float[] pB;
		int i, num, iNumGolds;
		
		iNumGolds = 0;
		num = g_GoldsOver.size();
    	for(i=num-1; i>-1; i--)
        {
		    pB = g_GoldsOver.get(i);
		    
		    if(pB[3] > 0.8f) pB[3] -= ISGlobal.fdTime * 0.2f;
		    else pB[3] -= ISGlobal.fdTime * 2.0f;
		    if(pB[3] < 0.01f) g_GoldsOver.remove(i);
		    else pB[1] += ISGlobal.fdTime * 4f;
        }

		num = g_GoldsOver.size();
		if(num == 0) return;

		mWorld.Identity();
		sdBullets.pMaterial = matGoldOver;
		sdBullets.pMaterial.glProgram.SetProgram();

		for(i=0; i<num; i++)
		{
			pB = g_GoldsOver.get(i);
			
			// Gold icons have a fixed base size of 70, scaled by the camera ratio.
			glUniform4f(g_hShaderPosData + iNumGolds, pB[0], pB[1], pB[2], 70f * g_fPointSizeRatio);
			glUniform4f(g_hShaderColorData + iNumGolds, 1f, 1f, 1f, pB[3]);

			iNumGolds++;
		}
		for(i=iNumGolds; i<MAX_POINTS; i++)
			glUniform4f(g_hShaderColorData + i, 0f, -500f, 0f, 0f);
		sdBullets.DrawMe(mWorld);
	}
	
	/**
	 * Maps a single-bit skin value (1, 2, 4 … 64) to one of the seven character skins. Any other
	 * value, including a combination of bits, returns null.
	 */
	public static CMaterial MaterialForChar(int skin)
	{
		CMaterial retM;
		
		retM = null;
		switch(skin)
		{
		    case 1:
		        retM = matChar01;
		        break;
		    case 2:
		        retM = matChar02;
		        break;
		    case 4:
		        retM = matChar03;
		        break;
		    case 8:
		        retM = matChar04;
		        break;
		    case 16:
		        retM = matChar05;
		        break;
		    case 32:
		        retM = matChar06;
		        break;
		    case 64:
		        retM = matChar07;
		        break;
		}
		return retM;
	}

    /**
     * Queen version of MaterialForChar, with the same bit values and the same null result for
     * other values.
     */
    public static CMaterial MaterialForQueen(int skin)
    {
        CMaterial retM;
        
        retM = null;
        switch(skin)
        {
            case 1:
                retM = matQ01;
                break;
            case 2:
                retM = matQ02;
                break;
            case 4:
                retM = matQ03;
                break;
            case 8:
                retM = matQ04;
                break;
            case 16:
                retM = matQ05;
                break;
            case 32:
                retM = matQ06;
                break;
            case 64:
                retM = matQ07;
                break;
        }
        return retM;
    }

	/**
	 * Builds a character: a free id, its controller and AI linked both ways, and a model and mixer
	 * chosen from its caps. It sets the material, start position and properties, computes the
	 * matrices, then adds the character to g_Heroes if it is a hero, to its clan AI's hero slot,
	 * queen list or char list, and finally to g_Chars.
	 */
	public static SHoldChar CreateChar(SDGNode pStartNode, int iClan, int iCaps, int intendedCaps, int price, int skin)
	{
        SHoldChar pHC = new SHoldChar();
        // Ids come from GetId, so they are unique among current characters.
        pHC.id = GetId();
        pHC.control = new CCharController(iCaps, intendedCaps, price);
        pHC.ai = new CCharAI(pStartNode, pHC.control, iClan);
        // The controller keeps a link back to its holder.
        pHC.control.pMyHC = pHC;
       
        // Queen
        if((iCaps & CCharController.CAP_QUEEN) > 0)
		{
			pHC.control.pModel = mQueen;
			// Queens are always marked with NOONE_ENEMY in the clan they claim to be.
			pHC.control.iPretendedClan |= CCharAI.NOONE_ENEMY;
			pHC.control.InitAnimation(amxQueen);
            pHC.control.queenProp.iChildSkin = skin;
            // Characters with this flag have their animation updated in RenderChars even while
            // off-screen; for others, animation only advances while they are visible.
            pHC.bAnimDependent = true;
            // For queens the price argument picks the queen skin, while skin is stored as the skin
            // of their children.
            pHC.control.pMaterial = MaterialForQueen(price);
		}
		else
		{
	        // The first matching cap picks the body, in this order: globule, long range, defender,
	        // warrior or hero, otherwise normal. A character with both CAP_LONGRANGE and
	        // CAP_DEFENDER therefore gets the shooter body.
	        if((iCaps & CCharController.CAP_GLOBULE) > 0)
            {
                pHC.control.pModel = mGlobule;
                pHC.control.InitAnimation(amxGlobule);
            }
		    else if((iCaps & CCharController.CAP_LONGRANGE) > 0)
			{
				pHC.control.pModel = mShooter;
				pHC.control.InitAnimation(amxShooter);
			}
			else if((iCaps & CCharController.CAP_DEFENDER) > 0)
			{
				pHC.control.pModel = mDefender;
				pHC.control.InitAnimation(amxDefender);
			}
			else if((iCaps & CCharController.CAP_WARRIOR) > 0 || (iCaps & CCharController.CAP_HERO) > 0)
			{
				pHC.control.pModel = mWarrior;
				pHC.control.InitAnimation(amxWarrior);
			}
			else 
			{
				pHC.control.pModel = mNormal;
				pHC.control.InitAnimation(amxNormal);
			}
            // Returns null for a skin that is not a single known bit.
            pHC.control.pMaterial = MaterialForChar(skin);
		}
		// With a null start node, the position stays at the controller's default.
		if(pStartNode != null) pHC.control.vPosition.SetTo(pStartNode.vPosition);
		pHC.control.prop.Init(iCaps);
		pHC.control.CalcLocalMatrix();
		pHC.control.CalcLocalModelMatrix();
		pHC.control.ApplyZ();
		
		// Hero
		if((iCaps & CCharController.CAP_HERO) > 0)
		{
			// Only heroes get their skin recorded in heroProp.
			g_Heroes.add(pHC);
		    pHC.control.heroProp.SetSkin(skin);
		}
    
		// A clan without an AI keeps its characters only in the global lists.
		CClanAI pCAI = GetClanAI(iClan);
		if(pCAI != null)
		{
			// Hero character
		    if((iCaps & CCharController.CAP_HERO) > 0)
		    {
				pCAI.hero = pHC;
				pHC.control.heroProp.pCAI = pCAI;
		    }
		    else if((iCaps & CCharController.CAP_QUEEN) > 0) 
		    {
				pCAI.queens.add(pHC);
		    }
		    else pCAI.chars.add(pHC);
		}
    
		// The character is added to g_Chars last, after all its links are set up.
		g_Chars.add(pHC);

        return pHC;
	}

    // User or AI asked to remove character with the given id
    public static void RemoveChar(byte id)
    {
        // Finds the first character with this id and removes it through RemoveChar(int). An
        // unknown id does nothing.
        int i, num;
        
        num = g_Chars.size();
        for(i=0; i<num; i++)
        {
            if(g_Chars.get(i).id == id)
            {
                RemoveChar(i);
                return;
            }
        }
    }
	
	// Remove character from the game 
	// Removes from clan ai
	public static void RemoveChar(int index)
	{
	    // Removes the character at the given index of g_Chars and clears references to it: other
	    // characters' attack and follow targets, hero intruder and follower slots, the hero list,
	    // its clan AI, projectile targets and the three global pointers.
	    SHoldChar pHC;
	    SHoldChar pHChar;
		int i, num;

		// The character is taken out of g_Chars first, so the loop below only visits the others.
		pHC = g_Chars.get(index);
        g_Chars.remove(index);
    
  		// For each remaining character, drop references to the removed one. A cleared attack
  		// target also resets the target distance to 1000.
  		num = g_Chars.size();
  		for(i=0; i<num; i++)
  		{
  		    pHChar = g_Chars.get(i);
  			// Remove from attack targets possibly
  			if(pHChar.control.pTargetAttack == pHC.control)
  			{
  				pHChar.control.pTargetAttack = null;
  				pHChar.control.fTargetDist = 1000f;
  			}
  			// Remove from follow target possibly
  			if(pHChar.ai.pCharToFollow == pHC)
  			{
  				pHChar.ai.pCharToFollow = null;
  				pHChar.ai.pFollowPos = null;
  			}
  			// Remove from hero follower pos too
  			if(pHChar.control.heroProp != null)
  			{
  			    if(pHChar.control.heroProp.pIntruder == pHC.control) pHChar.control.heroProp.pIntruder = null;
  			    // Called for every character that has heroProp, whether or not the removed one was
  			    // its follower.
  			    pHChar.control.heroProp.DisableFollowerPos(pHC.ai);
  			}
  		}
    
		// For a removed hero, any activation in progress is reset first, then the first matching
		// entry is removed from g_Heroes.
		if((pHC.control.iCaps & CCharController.CAP_HERO) > 0)
		{
			// First of all, turn off activation
			if(pHC.ai.IsActivating()) pHC.control.heroProp.pNoron.fActivationRatio = 0f;

			// Only one entry is removed, matching the single add in CreateChar.
			num = g_Heroes.size();
			for(i=0; i<num; i++)
    			if(g_Heroes.get(i) == pHC) 
    			{
    			    g_Heroes.remove(i);
    			    break;
    			}
		}
		// The clan AI drops it from its own lists.
		CClanAI pCAI = GetClanAI(pHC.control.iClan);
		// Projectiles aimed at the removed character lose their target. Bullets keep their last
		// direction, and expiring magic no longer clears flags on it.
		if(pCAI != null) pCAI.RemoveChar(pHC);
		
		// Remove from bullets
		for(i=g_Bullets.size()-1; i>-1; i--)
			if(g_Bullets.get(i).pTarget == pHC.control) g_Bullets.get(i).pTarget = null; 
        
		// Remove from magics
        for(i=g_Magics.size()-1; i>-1; i--)
            if(g_Magics.get(i).pTarget == pHC.control) g_Magics.get(i).pTarget = null;
        
		// Character to remove
		if(g_pSelectedChar == pHC)
		{
			// Removing the selected character also closes its panel.
			g_pSelectedChar = null;

            UI.DestroyCharsUI();
            UI.g_iCharUIMode = 0;
		}
		if(g_pControlChar == pHC) g_pControlChar = null;
		if(g_pUserHero == pHC)
		{
			// The user hero's state is copied into the profile before the pointer is cleared, so
			// progress survives its removal.
			g_Profile.GetHero(g_pUserHero.control);
			g_pUserHero = null;
		}
	}
	
	/**
	 * Clears attacks on the character without removing it: attack targets, hero intruder links and
	 * projectile targets. Follow links and follower slots are left as they are.
	 */
	public static void RemoveCharFromAttackers(SHoldChar pHC)
	{
	    SHoldChar pHChar;
		int i, num;
    
  		num = g_Chars.size();
  		for(i=0; i<num; i++)
  		{
  		    pHChar = g_Chars.get(i);
  			// Remove from attack targets possibly
  			if(pHChar.control.pTargetAttack == pHC.control)
  			{
  				pHChar.control.pTargetAttack = null;
  				pHChar.control.fTargetDist = 1000f;
  			}
  			// Remove from hero intruder too
  			if(pHChar.control.heroProp != null && pHChar.control.heroProp.pIntruder == pHC.control) pHChar.control.heroProp.pIntruder = null;
  		}
	
  		// Remove from bullets
  		for(i=g_Bullets.size()-1; i>-1; i--)
  			if(g_Bullets.get(i).pTarget == pHC.control) g_Bullets.get(i).pTarget = null; 
        
  		// Remove from magics
        for(i=g_Magics.size()-1; i>-1; i--)
            if(g_Magics.get(i).pTarget == pHC.control) g_Magics.get(i).pTarget = null;
	}

    /**
     * Linear search of g_Chars by id. Returns null when no character has it.
     */
    public static SHoldChar GetChar(byte id)
    {
        int i, num;
        SHoldChar pHC;
        
        num = g_Chars.size();
        for(i=0; i<num; i++)
        {
            pHC = g_Chars.get(i);
            if(pHC.id == id) return pHC;
        }
        return null;
    }
	
	// Get character with capability and clan id
	public static SHoldChar GetChar(int iCap, int iClan, int powerLevel)
	{
        // Returns the first character of clan iClan that matches iCap, in g_Chars order. A queen
        // matches only when iCap has CAP_QUEEN; any other character must have every bit of iCap.
        SHoldChar pHC;
		int i, num;
        
        num = g_Chars.size();
        for(i=0; i<num; i++)
        {
            pHC = g_Chars.get(i);
            if((pHC.control.iCaps & CCharController.CAP_QUEEN) > 0)
            {
                if((iCap & CCharController.CAP_QUEEN) > 0 && iClan == pHC.control.iClan) return pHC;
            }
            else if((pHC.control.iCaps & iCap) == iCap && iClan == pHC.control.iClan) 
            {
                // powerLevel of 0 or less accepts any level; a positive value only accepts
                // characters below it, so with 3, levels 1 and 2 match.
                if(powerLevel <= 0 || (powerLevel > 0 && pHC.control.prop.iPowerLevel < powerLevel)) return pHC;
            }
        }
        return null;
	}
	
	public static int GetNumOfChars(int clan, int caps)
	{
		int ret = 0;
		
  		int num = g_Chars.size();
  		for(int i=0; i<num; i++)
  		{
  		    SHoldChar pHC = g_Chars.get(i);
            // Counts clan members that have every bit of caps; caps 0 counts the whole clan.
            if((pHC.control.iCaps & caps) == caps && pHC.control.iClan == clan) ret++;
  		}
		return ret;
	}
	
	/**
	 * Clans are bit values here. Every character whose clan bit is in iClans adds all of iClans to
	 * its no-attack flags. With iClans = 6, clans 2 and 4 stop attacking each other.
	 */
	public static void MakeAlliance(int iClans)
	{
		int i, num = g_Chars.size();
		for(i=0; i<num; i++)
		{
		    SHoldChar pHC = g_Chars.get(i);
			// The mask covers the character's own clan bit as well.
			if((pHC.control.iClan & iClans) > 0) pHC.ai.iNoAttackFlag |= iClans;
		}
	}
	
	/**
	 * One-way pairing in both directions: clan iClan stops attacking the clans in iClans, and
	 * members of those clans stop attacking iClan. It does not make the clans in iClans allies of
	 * each other.
	 */
	public static void MakeAlliance(int iClan, int iClans)
	{
		int i, num = g_Chars.size();
		for(i=0; i<num; i++)
		{
		    SHoldChar pHC = g_Chars.get(i);
			// Exact clan match for the single clan, bit test for the mask.
			if(pHC.control.iClan == iClan) pHC.ai.iNoAttackFlag |= iClans;
			else if((pHC.control.iClan & iClans) > 0) pHC.ai.iNoAttackFlag |= iClan;
		}
	}
    
    /**
     * Draws an accessory mesh at the joint2 frame of the body that matches the caps, checking long
     * range, then warrior, then defender, otherwise normal. The frame belongs to the shared body
     * model, so RenderChars calls this right after drawing the character's body.
     */
    public static void RenderAccessory(C3DModel model, int iCaps)
    {
        if((iCaps & CCharController.CAP_LONGRANGE) > 0) 
        {
            // mWorld is shared scratch and is overwritten by each accessory draw.
            mJointLocal.Multiply(g_ShooterParentFrame.mCombinedTransformation, mWorld);
            model.DrawMe(mWorld);
        }
        else if((iCaps & CCharController.CAP_WARRIOR) > 0) 
        {
            mJointLocal.Multiply(g_WarriorParentFrame.mCombinedTransformation, mWorld);
            model.DrawMe(mWorld);
        }
        else if((iCaps & CCharController.CAP_DEFENDER) > 0) 
        {
            mJointLocal.Multiply(g_DefenderParentFrame.mCombinedTransformation, mWorld);
            model.DrawMe(mWorld);
        }
        else
        {
            mJointLocal.Multiply(g_NormalParentFrame.mCombinedTransformation, mWorld);
            model.DrawMe(mWorld);
        }
    }
    
    /**
     * Draws the hero's crown and armour on the warrior joint frame. Values that match no
     * HERO_CROWN or HERO_ARMOR constant draw nothing for that slot.
     */
    public static void RenderHeroAccessories(int iCrown, int iArmor)
    {
        // Warrior crown and armor
        mJointLocal.Multiply(g_WarriorParentFrame.mCombinedTransformation, mWorld);
        
        // Both switches use the same mWorld computed above.
        switch(iCrown)
        {
            case SHeroProp.HERO_CROWN1: mCrown01.DrawMe(mWorld);
            break;
            case SHeroProp.HERO_CROWN2: mCrown02.DrawMe(mWorld);
            break;
            case SHeroProp.HERO_CROWN3: mCrown03.DrawMe(mWorld);
            break;
            case SHeroProp.HERO_CROWN4: mCrown04.DrawMe(mWorld);
            break;
            case SHeroProp.HERO_CROWN5: mCrown05.DrawMe(mWorld);
            break;
        }

        switch(iArmor)
        {
            case SHeroProp.HERO_ARMOR1: mArmor01.DrawMe(mWorld);
            break;
            case SHeroProp.HERO_ARMOR2: mArmor02.DrawMe(mWorld);
            break;
            case SHeroProp.HERO_ARMOR3: mArmor03.DrawMe(mWorld);
            break;
            case SHeroProp.HERO_ARMOR4: mArmor04.DrawMe(mWorld);
            break;
            case SHeroProp.HERO_ARMOR5: mArmor05.DrawMe(mWorld);
            break;
        }
    }

	/**
	 * Updates animations and draws every character inside the four side planes. For each visible
	 * one: the halo for the user's controllable characters, the body, and, for non-queens,
	 * accessories, effects, bars and the boost plane. bInView is set here and read later by Logic
	 * and CharUIInput.
	 */
	public static void RenderChars()
	{
		int i, num;

  		num = g_Chars.size();
  		for(i=0; i<num; i++)
  		{
  		    SHoldChar pHC = g_Chars.get(i);
  			// Animation-dependent characters update before culling, so their animation keeps
  			// running off-screen.
  			if(pHC.bAnimDependent) pHC.control.animController.Update(ISGlobal.fdTime);
          
  			// Look if character is in the frustum
  			if(l.Value(pHC.control.BS.vCenter) * dl < pHC.control.BS.fRadius &&
  			   r.Value(pHC.control.BS.vCenter) * dr < pHC.control.BS.fRadius && 
  			   b.Value(pHC.control.BS.vCenter) * db < pHC.control.BS.fRadius &&
  			   t.Value(pHC.control.BS.vCenter) * dt  < pHC.control.BS.fRadius)
  			{
  				// A character is visible when, for each of the four side planes, its bounding
  				// sphere centre's scaled plane value is below the sphere radius. Near and far
  				// planes are not tested.
  				pHC.control.bInView = true;
  				// If caps can be controlled by user
  				if(pHC.control.iClan == g_iUserClan && (pHC.control.iCaps & CCharController.CAP_HAVEHALO) > 0) 
  				{
  	                // The halo sits 1 unit below the character in Z.
  	                mT.Translation(pHC.control.vPosition.X, pHC.control.vPosition.Y, pHC.control.vPosition.Z - 1.0f);
  					pHC.control.mLocal.Multiply(mT, mTmp);
  					if(g_pControlChar == pHC)
  					{
  					    g_useMat[0] = matSelected;
  					    mCharSelection.SetMaterials(g_useMat);
  					}
  					else
  					{
  	                    g_useMat[0] = matControlable;
  	                    mCharSelection.SetMaterials(g_useMat);
  					}
                    // The halo is drawn blended with depth testing off so it shows through; both
                    // states are restored right after.
                    glEnable(GL_BLEND);
                    glDisable(GL_DEPTH_TEST);
  					mCharSelection.DrawMe(mTmp);
  	                glEnable(GL_DEPTH_TEST);
                    glDisable(GL_BLEND);
  				}

  	            // Other characters only advance their animation while visible.
  	            if(!pHC.bAnimDependent && pHC.control.animController != null)
                    pHC.control.animController.Update(ISGlobal.fdTime);
        
				// Render character's main body
				if((pHC.control.iCaps & CCharController.CAP_GLOBULE) > 0)
				{
  	                // Globules keep the material set at load time.
  	                pHC.control.pModel.DrawMe(pHC.control.mWorld);
  	            }
				else
				{
  	                // Body models are shared between characters, so each draw first puts this
  	                // character's skin onto the model.
  	                g_useMat[0] = pHC.control.pMaterial;
  	                pHC.control.pModel.SetMaterials(g_useMat);
  	                pHC.control.pModel.DrawMe(pHC.control.mWorld);
				}

                // Queens get none of the extras below.
                if((pHC.control.iCaps & CCharController.CAP_QUEEN) == 0)
                {
                    // Render accessories
                    if((pHC.control.iCaps & CCharController.CAP_HERO) > 0)
                    {
                        // The user's hero wears the local profile's gear.
                        if(pHC.control.iClan == g_iUserClan) RenderHeroAccessories(g_Profile.iHCrown, g_Profile.iHArmor);
                        else 
                        {
                            // Enemy hero gear comes from the remote profile in multiplayer (also
                            // while a left match is still drawn) and from the clan AI otherwise.
                            if(pHC.control.heroProp.mpProfile != null) RenderHeroAccessories(pHC.control.heroProp.mpProfile.iHCrown, pHC.control.heroProp.mpProfile.iHArmor);
                            else RenderHeroAccessories(pHC.control.heroProp.pCAI.iHCrown, pHC.control.heroProp.pCAI.iHArmor);
                        }

                        // The sphere is drawn twice with the hero's alpha: once turning at +3 rad
                        // per second of invulnerability time, and once 4% larger turning at -3.3,
                        // so the two layers drift against each other.
                        if(pHC.control.heroProp.fInvulSphereAlpha > 0.05f) 
                        {
                            mT.Translation(pHC.control.vPosition.X, pHC.control.vPosition.Y, pHC.control.vPosition.Z);
                            mR.RotationY(pHC.control.heroProp.GetInvulnerabilityTime() * 3.0f);
                            mR.Multiply(mT, mTmp);
                            
                            glEnable(GL_BLEND);
                            prgNoLightColor.SetProgram();
                            glUniform4f(g_hNoLightColorPos, 1f, 1f, 1f, pHC.control.heroProp.fInvulSphereAlpha);
                            mInvulSphere.DrawMe(mTmp);
                            // Second layer: scale, then rotation, then translation. The scratch
                            // matrices are reused, and the result ends up in mS.
                            mR.RotationY(pHC.control.heroProp.GetInvulnerabilityTime() * -3.3f);
                            mS.Scaling(1.04f, 1.04f, 1.04f);
                            mS.Multiply(mR, mTmp);
                            mTmp.Multiply(mT, mS);
                            mInvulSphere.DrawMe(mS);
                            glDisable(GL_BLEND);
                        }
                        
                        // Level-up effect: once something sets fLevelupY above 0.2, the plane
                        // rises 2 units per second and fades in, holds, then fades out, and the
                        // effect ends when fLevelupY passes 3.
                        if(pHC.control.heroProp.fLevelupY > 0.2f) 
                        {
                            float fA;

                            pHC.control.heroProp.fLevelupY += 2.0f * ISGlobal.fdTime;
                            mT.Translation(pHC.control.vPosition.X, pHC.control.vPosition.Y + pHC.control.heroProp.fLevelupY, pHC.control.vPosition.Z);
                            // Alpha follows the height: y below 1 gives alpha y, 1 to 2 gives 1,
                            // above 2 gives 3 - y. At y = 2.5 alpha is 0.5.
                            if(pHC.control.heroProp.fLevelupY < 1f) fA = pHC.control.heroProp.fLevelupY;
                            else if(pHC.control.heroProp.fLevelupY > 2f) fA = 3f - pHC.control.heroProp.fLevelupY;
                            else fA = 1.0f;
                            
                            glEnable(GL_BLEND);
                            prgNoLightColor.SetProgram();
                            glUniform4f(g_hNoLightColorPos, 1f, 1f, 1f, fA);
                            mLevelup.DrawMe(mT);
                            glDisable(GL_BLEND);
                            
                            // Resetting to 0 keeps the effect off until something sets a value
                            // above 0.2 again.
                            if(pHC.control.heroProp.fLevelupY > 3f) pHC.control.heroProp.fLevelupY = 0f;
                        }
                    }
                    
                    // Hats and the battery are placed through RenderAccessory on the frame
                    // matching the character's body.
                    if((pHC.control.iCaps & CCharController.CAP_HEALER) > 0)
                        RenderAccessory(mHealHat, pHC.control.iCaps);
                    
                    // Freezer takes priority over booster when a character has both caps.
                    if((pHC.control.iCaps & CCharController.CAP_SLOWENEMY) > 0) 
                    {
                        g_useMat[0] = matFreezerHat;
                        mMagicianHat.SetMaterials(g_useMat);
                        RenderAccessory(mMagicianHat, pHC.control.iCaps);
                    }
                    else if((pHC.control.iCaps & CCharController.CAP_BOOSTER) > 0)
                    {
                        g_useMat[0] = matBoosterHat;
                        mMagicianHat.SetMaterials(g_useMat);
                        RenderAccessory(mMagicianHat, pHC.control.iCaps);
                    }
                    
                    if((pHC.control.iCaps & CCharController.CAP_GOLD) > 0) 
                        RenderAccessory(mBattery, pHC.control.iCaps);

                    // Bars are skipped once faded to 0.05 alpha or less.
                    if(pHC.control.fUIHPAlpha > 0.05f) DrawHPManaBar(pHC, true);
                    if(pHC.control.fUIManaAlpha > 0.05f) DrawHPManaBar(pHC, false);

                    // Boost plane under the character, drawn blended at its position and
                    // orientation.
                    if(pHC.control.prop.bBoostEnable)
                    {
                        mT.Translation(pHC.control.vPosition.X, pHC.control.vPosition.Y, pHC.control.vPosition.Z);
                        pHC.control.mLocal.Multiply(mT, mTmp);
                        glEnable(GL_BLEND);
                        charUIBoost.DrawMe(mTmp);
                        glDisable(GL_BLEND);
                    }
                }
  			}
  			else
            {
  				// Off-screen characters are marked here, which closes the panel scroll check in
  				// Logic.
  				pHC.control.bInView = false;
                
            }
  		}
	}

    /**
     * Counts characters other than the user hero that still count as enemies. An invulnerable hero
     * always counts; anyone else counts when its claimed clan shares no bit with iNoAttack.
     */
    public static int NumEnemies(int iNoAttack)
    {
        int ret = 0;
        
        int num = g_Chars.size();
        for(int i=0; i<num; i++)
        {
            SHoldChar pHC = g_Chars.get(i);
            // The user's own hero is never counted.
            if(pHC == g_pUserHero) continue;

            if((pHC.control.iCaps & CCharController.CAP_HERO) > 0 && pHC.control.heroProp.IsInvulnerable()) ret++;
            else if((pHC.control.iPretendedClan & iNoAttack) == 0) ret++;
        }
        return ret;
    }
            
    /**
     * Draws an HP or mana bar above a character: a fill scaled by the current fraction in X, and
     * an unscaled background, both tinted through u_Color and drawn blended with depth testing
     * off.
     */
    public static void DrawHPManaBar(SHoldChar pHC, boolean bHP)
    {
        float fScale = 1f;

        // The fraction of current to maximum, e.g. 30 of 120 HP gives a scale of 0.25.
        if(bHP) fScale = pHC.control.prop.fHitpoint / pHC.control.prop.fMaxHitpoint;
        else fScale = pHC.control.prop.fMana / pHC.control.prop.fMaxMana;
        mS.Scaling(fScale, 1f, 1f);
        
        // Move to center due to scaling
        mT.Translation(1.33f - fScale * 1.33f, 0f, 0f);
        // The shift 1.33 - 1.33 * scale moves the shrunken fill in X. At full value there is no
        // shift; at 0.25 it moves 0.9975.
        mS.Multiply(mT, mR);

        mT.Translation(pHC.control.vPosition.X, pHC.control.vPosition.Y, pHC.control.vPosition.Z);
        // mTmp places the bar at the character's position and orientation. The background uses it
        // directly, and the fill uses it after the scale and shift.
        pHC.control.mLocal.Multiply(mT, mTmp);

        glEnable(GL_BLEND);
        glDisable(GL_DEPTH_TEST);
        prgNoLightColor.SetProgram();
        if(bHP)
        {
            // The user's clan gets a green HP bar and other clans red; mana is always blue.
            if(pHC.control.iClan == g_iUserClan) glUniform4f(g_hNoLightColorPos, 0f, 1f, 0f, pHC.control.fUIHPAlpha);
            else glUniform4f(g_hNoLightColorPos, 1f, 0f, 0f, pHC.control.fUIHPAlpha);
        }
        else glUniform4f(g_hNoLightColorPos, 0f, 0f, 1f, pHC.control.fUIManaAlpha);

        // Fill matrix: scale and shift first, then the character placement.
        mR.Multiply(mTmp, mWorld);
        
        if(bHP)
        {
            charUIHP.DrawMe(mWorld);
            // The fill is drawn before its background while depth testing is off.
            charUIBGHP.DrawMe(mTmp);
        }
        else
        {
            charUIMana.DrawMe(mWorld);
            charUIBGMana.DrawMe(mTmp);
        }

        glEnable(GL_DEPTH_TEST);
        glDisable(GL_BLEND);
    }

	// If there is hero in the clan, add exp
	public static void CalcExpForHeroes(int iClan, SHoldChar pKilledChar)
	{
	    // Gives experience to every hero of the killer's clan within 18 units in XY (324 = 18
	    // squared) of the killed character, then recomputes each such hero's price.
	    SHoldChar pHC;
		int i, num;
		
		num = g_Heroes.size();
		for(i=0; i<num; i++)
		{
		    pHC = g_Heroes.get(i);
			if(pHC.control.iClan == iClan) 
			{
			    // Squared distances avoid a square root: 10 units gives 100, which is under 324
			    // and counts.
			    if(CMath.DistXYPow2(pHC.control.vPosition, pKilledChar.control.vPosition) < 324f)
			    {
					pHC.control.heroProp.CalcExperience(pHC, pKilledChar.control.prop.GetPower());
					// Calculate hero's price
				    pHC.control.CalcHeroPrice();
			    }
			}
		}
	}

	/**
	 * True when any character of the user's clan reports through LookForHero; CheckResult uses it
	 * for the one-time collect message.
	 */
	public static boolean IsUserWarriorFree()
	{
		int i, num;
		
		num = g_Chars.size();
		for(i=0; i<num; i++)
		{
	        SHoldChar pHC = g_Chars.get(i);
			if(pHC.control.iClan == g_iUserClan && pHC.ai.LookForHero()) return true;
		}
		return false;
	}

	/**
	 * Runs each character by network data (MPState 2) or by its AI, sends character updates about
	 * every 0.03 s when MPState is 1, then removes dead characters, rewarding their killer and
	 * telling other players.
	 */
	public static void ControlChars()
	{
		int i, num;

		num = g_Chars.size();
  		for(i=0; i<num; i++)
  		{
  		    SHoldChar pHC = g_Chars.get(i);
            // With MPState 2 characters follow received data instead of running their AI.
            if(CMPGP.MPState == 2)
            {
                // The matching message is taken out of the queue; with none queued, null is passed
                // to NetControl.
                SNetCharData ncd = GetNetCharData(pHC.id, true);
                pHC.control.NetControl(ncd);
            }
            else 
            {
                pHC.ai.Control();
            }
  		}

		// Characters are sent about 33 times per second, and the leftover time is kept so the rate
		// stays even.
		if(CMPGP.MPState == 1)
        {
		    m_fSendMsgTime += ISGlobal.fdTime;
            if(m_fSendMsgTime > 0.03f)
            {
                m_fSendMsgTime -= 0.03f;
                SendCharsData();
            }
        }

        // Remove dead characters (after control)
        for(i=g_Chars.size()-1; i>-1; i--)
        {
            SHoldChar pHC = g_Chars.get(i);
            // Dead characters are removed after all of them have been controlled, walking
            // backwards so index-based removal is safe.
            if(pHC.control.prop.fHitpoint < 0.001f)
            {
                // Increase gold for the one who killed
                CClanAI pCAI = GetClanAI(pHC.control.iLastAttackerClan);
                // The kill reward goes to the killer clan's AI gold, or to g_iGold when the killer
                // is the user's clan and it has no AI.
                if(pCAI != null) pCAI.iGold += pHC.control.RewardToKill();
                else if(pHC.control.iLastAttackerClan == g_iUserClan) g_iGold += pHC.control.RewardToKill();
                // Experience is given while the dead character is still in place, before
                // RemoveChar.
                CalcExpForHeroes(pHC.control.iLastAttackerClan, pHC);
                
                // Remove character
                RemoveChar(i);
                
                // The removal message is 2 bytes: type and id. The id is read from pHC, which
                // stays valid after removal.
                if(CMPGP.MPState == 1)
                {
                    // Send to others
                    byte msg[] = new byte[2];
                    msg[0] = SNetworkMessage.NMSG_REMOVE_CHAR;
                    msg[1] = pHC.id;
                    UI.g_GPServices.SendMessage(msg);
                }
            }
        }
	}
	
	/**
	 * Shared send buffer for SendCharsData, holding at most 1024 bytes per message.
	 */
	private static byte[] m_BinaryBuffer = new byte[1024];
	/**
	 * View over m_BinaryBuffer, created in Init; SendCharsData needs Init to have run.
	 */
	private static ByteBuffer binaryBufferView;
	/**
	 * Builds one unreliable message from every character whose bChangeFlags is nonzero, or more
	 * when they do not fit in the 1024-byte buffer. The layout
	 * is a leading byte 6, then for each changed character: id, flags, front X, and optional
	 * fields in flag order (0x01 short control, 0x02 position X and Y, 0x04 hitpoint and attacker
	 * clan, 0x08 mana). The receiver must read the fields in this same order.
	 */
	public static void SendCharsData()
	{
	    ((Buffer)binaryBufferView).position(0);
	    // Byte 0 of every message sent here is the message type.
	    binaryBufferView.put(SNetworkMessage.NMSG_CHARS_DATA);
        
        int num = g_Chars.size();
        for(int i=0; i<num; i++)
  		{
            SHoldChar pHC = g_Chars.get(i);
            // Characters with no changes are left out of the message entirely.
            if(pHC.control.bChangeFlags > 0)
            {
                // A character takes at most 25 bytes: a buffer that might not hold it goes out first.
                if(binaryBufferView.remaining() < 25)
                {
                    // The largest entry is 25 bytes: id 1, flags 1, front X 4, control 2, position
                    // 8, hitpoint and clan 5, mana 4. A fuller buffer is sent first, and the write
                    // position goes back to 1 so the type byte stays for the next message.
                    byte msg[] = new byte[binaryBufferView.position()];
                    System.arraycopy(m_BinaryBuffer, 0, msg, 0, msg.length);
                    UI.g_GPServices.SendMessageUnreliable(msg);
                    ((Buffer)binaryBufferView).position(1);
                }
                // ByteBuffer writes multi-byte values in big-endian order unless told otherwise,
                // so the receiver must read them the same way.
                binaryBufferView.put(pHC.id);
                // Flag 0x10 marks a front direction with negative Y
                if(pHC.control.vFrontDir.Y < 0f) pHC.control.bChangeFlags |= 0x10;
                // The flags are written after the 0x10 bit is added, so the receiver can tell
                // whether to rebuild Y as negative.
                binaryBufferView.put(pHC.control.bChangeFlags);
                // Front direction for all
                binaryBufferView.putFloat(pHC.control.vFrontDir.X);
                // Each optional field is written only when its flag bit is set, in the fixed order
                // 0x01, 0x02, 0x04, 0x08.
                if((pHC.control.bChangeFlags & 0x01) > 0) binaryBufferView.putShort(pHC.control.iLastControl);
                if((pHC.control.bChangeFlags & 0x02) > 0) 
                {
                    binaryBufferView.putFloat(pHC.control.vPosition.X);
                    binaryBufferView.putFloat(pHC.control.vPosition.Y);
                }
                if((pHC.control.bChangeFlags & 0x04) > 0)
                {
                    binaryBufferView.putFloat(pHC.control.prop.fHitpoint);
                    binaryBufferView.put((byte)pHC.control.iLastAttackerClan);
                }
                if((pHC.control.bChangeFlags & 0x08) > 0) binaryBufferView.putFloat(pHC.control.prop.fMana);
                // Flags are cleared once written, so a character is sent again only after its next
                // change.
                pHC.control.bChangeFlags = 0;
            }
        }

        // A position of 1 means only the type byte was written, so nothing is sent.
        int i = binaryBufferView.position();
        if(i > 1)
        {
            byte msg[] = new byte[i];
            // The array is trimmed to the written length so unused buffer bytes are not sent.
            System.arraycopy(m_BinaryBuffer, 0, msg, 0, i);
            UI.g_GPServices.SendMessageUnreliable(msg);
        }
	}
	
    /**
     * Returns the first queued network message for this id, or null when there is none. With
     * bRemove it is also taken out of the queue, so the next one for that id waits for a later
     * call.
     */
    public static SNetCharData GetNetCharData(byte id, boolean bRemove)
    {
        SNetCharData ncd;
        
        int offset = 0, num = g_NetCharMsgs.size();
        while(offset < num)
        {
            ncd = g_NetCharMsgs.get(offset);
            if(ncd.id != id) 
            {
                offset++;
                continue;
            }
            // Only the first match is removed.
            if(bRemove) g_NetCharMsgs.remove(offset);
            return ncd;
        }
        return null;
    }

	/**
	 * Runs every clan AI once, from the end of the list to the start.
	 */
	public static void ControlClans()
	{
		int i, num = g_ClanAIs.size();

		// Walking backwards lets a clan remove itself from the list during Control without
		// skipping another.
		for(i=num-1; i>-1; i--)
		{
		    CClanAI pCAI = g_ClanAIs.get(i);
			pCAI.Control();
		}
	}
	
	/**
	 * Linear search by clan; null means the clan has no AI.
	 */
	public static CClanAI GetClanAI(int clan)
	{
		CClanAI pCAI;
		int i, num;
		
		num = g_ClanAIs.size();
		for(i=0; i<num; i++)
		{
			pCAI = g_ClanAIs.get(i);
			if(pCAI.iClan == clan) return pCAI;
		}
		return null;
	}
	
	// Add to selected character in multiplayer game
    public static void AddToSelectedsMP(int iClan, byte id)
    {
        // Records, per clan, the id of its selected character in a multiplayer game: one [clan,
        // id] entry per clan, updated in place or appended.
        int i, num;
        int[] pI;
        
        num = g_Selecteds.size();
        for(i=0; i<num; i++)
        {
            pI = g_Selecteds.get(i);
            // exists, update
            if(pI[0] == iClan)
            {
                // The byte id is widened to int here, so ids above 127 are stored as negative
                // numbers.
                pI[1] = id;
                return;
            }
        }
        // if does not exist, add
        int[] iAdd = new int[2];
        iAdd[0] = iClan;
        iAdd[1] = id;
        g_Selecteds.add(iAdd);
    }
    
    /**
     * Credits an in-app purchase by code to gems, starting gold or both, saves the profile, saves
     * to the cloud when Google Play services are present and bit 0x80 of iUserActions is set, and
     * flags the purchase to Main.
     */
    public static void OnPurchase(int iCode)
    {
        // Any call, even with an unknown code, turns off ads.
        g_Profile.bShowAds = false;
        switch(iCode)
        {
            case 758:
                g_Profile.iGems += 1000;
                break;
            case 759:
                g_Profile.iGems += 3000;
                break;
            case 760:
                g_Profile.iGems += 6000;
                break;
            case 761:
                g_Profile.iGems += 12000;
                break;
            case 762:
                g_Profile.iInitialGold += 300;
                break;
            case 763:
                g_Profile.iInitialGold += 1000;
                break;
            case 764:
                g_Profile.iInitialGold += 2500;
                break;
            case 765:
                g_Profile.iGems += 2000;
                g_Profile.iInitialGold += 500;
                break;
        }
        g_Profile.Save();
        // The local save always happens first; the cloud save only runs when services are present
        // and that bit is set.
        if(UI.g_GPServices != null && (g_Profile.iUserActions & 0x80) > 0)
            UI.g_GPServices.SaveGame();

        Main.g_bUserInput = true;
        Main.g_bPurchase = true;
    }
    
	// select character with touch
	private static CVector3 m_vRayPos = new CVector3(), m_vRayDir = new CVector3();
    /**
     * Finds the character under the touch ray from UserInput in three passes: characters with
     * neither of the two lowest cap bits set, then g_Heroes, then queens. The first hit wins, not
     * the nearest one.
     */
    public static SHoldChar UserSelectedChar()
    {
        SHoldChar pHC;
        // Receives the hit distance, which is not used afterwards.
        float[] fTmpDist = new float[1];
        int iNum, i, iExclude;
        
        // Characters other than heroes and queens are first
        iExclude = 3;
        // iExclude is 3, so characters with cap bit 0 or bit 1 set are skipped in this first pass.
        iNum = g_Chars.size();
        for(i=0; i<iNum; i++)
        {
            pHC = g_Chars.get(i);
            if((pHC.control.iCaps & iExclude) == 0)
            {
                mT.Translation(pHC.control.vPosition.X, pHC.control.vPosition.Y, pHC.control.vPosition.Z);
                pHC.control.mLocal.Multiply(mT, mWorld);

                // The single charCD mesh is moved onto each character in turn and tested against
                // the ray.
                charCD.UpdateMatrices(mWorld);
                if(charCD.NearestIntersectPos(m_vRayPos, m_vRayDir, fTmpDist, null, false)) return pHC;
            }
        }
        
        // Heroes
        iNum = g_Heroes.size();
        for(i=0; i<iNum; i++)
        {
            pHC = g_Heroes.get(i);
            mT.Translation(pHC.control.vPosition.X, pHC.control.vPosition.Y, pHC.control.vPosition.Z);
            pHC.control.mLocal.Multiply(mT, mWorld);

            charCD.UpdateMatrices(mWorld);
            if(charCD.NearestIntersectPos(m_vRayPos, m_vRayDir, fTmpDist, null, false)) return pHC;
        }

        // Queens
        iNum = g_Chars.size();
        // Last pass: queens.
        for(i=0; i<iNum; i++)
        {
            pHC = g_Chars.get(i);
            if((pHC.control.iCaps & CCharController.CAP_QUEEN) > 0)
            {
                mT.Translation(pHC.control.vPosition.X, pHC.control.vPosition.Y, pHC.control.vPosition.Z);
                pHC.control.mLocal.Multiply(mT, mWorld);

                charCD.UpdateMatrices(mWorld);
                if(charCD.NearestIntersectPos(m_vRayPos, m_vRayDir, fTmpDist, null, false)) return pHC;
            }
        }
        
        return null;
    }

    // Collides UI
    public static boolean CharUIInput()
    {
        // Handles a touch while a character panel is open. It returns true when the touch was used
        // by the panel, so UserInput stops there, and false when the touch should reach the world.
        float[] fTmpDist = new float[1];
        // First check cap items; only when none is hit is the panel body tested.
        SHoldUIItem hc = UI.DetectCapItem(m_vRayPos, m_vRayDir);
        boolean bOnUI = false;
        
        // bOnUI tells whether the touch landed on the panel itself outside any item.
        if(hc == null) bOnUI = UI.TouchPosCollidesUIChar(m_vRayPos, m_vRayDir);
        
        // Check char UI
        if(hc != null)
        {
            // A disabled item still takes the touch, so nothing behind it reacts.
            if(!hc.bEnable) return true; // Does not allow to control anything
            // corner cap UI for queen
            switch(UI.g_iCharUIMode)
            {
                // Mode 1, the queen's caps. A locked cap is bought with two taps on the same cap:
                // the first tap, with enough gems, remembers it and shows message 6; the second
                // tap pays and unlocks it.
                case 1:
                if(hc.bLocked)
                {
                    // The second tap is confirmed when the remembered cap matches this item and
                    // gems still cover the price.
                    if(UI.g_iLastSelectedLockedCap == hc.iCap && g_Profile.iGems >= hc.iPrice)
                    {
                        UI.g_iCharUIMsg = 7;
                        UI.g_iLastSelectedLockedCap = 0;
                        // Cap 16 unlocks cap bit 0x20 on the queen instead of bit 16.
                        if(hc.iCap == 16) g_pSelectedChar.control.iCaps |= 0x20;
                        else g_pSelectedChar.control.iCaps |= hc.iCap;
                        g_Profile.iGems -= hc.iPrice;
                        // After the purchase the item's price becomes the cap's character price
                        // minus 10.
                        hc.iPrice = CCharController.PriceForChar(hc.iCap) - 10;
                        // Update texture
					    hc.UpdateTexture(SHoldUIItem.UI_CHECKBOX);
                        // The queen's new caps are copied into the profile and saved at once.
                        g_Profile.GetQueen(g_pSelectedChar.control);
                        g_Profile.Save();
                        // Apply changes for UI
                        int  iChildCaps = UI.GetCaps();
                        UI.ApplyCapsMatch(iChildCaps);
                    }
                    else
                    {
                    	// First tap on a locked cap.
                    	if(g_Profile.iGems >= hc.iPrice)
                    	{
                    		UI.g_iCharUIMsg = 6;
                    		UI.g_iLastSelectedLockedCap = hc.iCap;
                    	}
                    	else UI.AddMessage(EMessageType.MSG_ERROR, ISGlobal.context.getString(R.string.msg_more_gems1), 4f);
                    }
                }
                else 
                {
	                // Unlocked caps toggle. Checking a new cap when the queen's cap slots are full
	                // calls HandleCapSelect with true and stops, leaving texture and button
	                // unchanged.
	                int  iChildCaps = UI.GetCaps();
					if(!hc.bChecked)
					{
					    // NumCaps counts the caps already chosen for the child; below the queen's
					    // iNumCaps the new cap is simply added.
					    if(CCharController.NumCaps(iChildCaps) < g_pSelectedChar.control.queenProp.iNumCaps) UI.HandleCapSelect(hc.iCap, false);
					    else
					    {
					        // Exceeded maximun cap number, need to remove one cap
					        UI.HandleCapSelect(hc.iCap, true);
					        return true;
					    }
					}
					else UI.g_iCharUIMsg = 1;
                    // bChecked is read again after HandleCapSelect, so the texture follows the
                    // item's state as it is now.
                    if(hc.bChecked) hc.UpdateTexture(SHoldUIItem.UI_CHECKBOX);
                    else hc.UpdateTexture(SHoldUIItem.UI_CHECKBOX | SHoldUIItem.UI_TICK);
                    // Changed reproduction button
                    iChildCaps = UI.GetCaps();
                    // The reproduction button shows the price and energy for the new cap set.
                    int iPrice = CCharController.PriceForChar(iChildCaps);
                    int iEnergy = SQueenProp.ReproductionEnergy(iChildCaps);
                    UI.UpdateReproButton(1, iPrice, iEnergy);
                    // Apply changes for UI
                    UI.ApplyCapsMatch(iChildCaps);
                }
                break;
                // Mode 2, upgrades. Gem-priced upgrades are applied locally with no gold cost.
                // Gold-priced ones spend g_iGold and, in multiplayer, are sent through SendUpgrade
                // so other players apply the same values.
                case 2:
				if(hc.bEnable) 
                {
                    if(hc.bUseGem)
                    {
                        if(hc.iPrice <= g_Profile.iGems)
                        {
                            // Upgrade duration depends on the price paid.
                            float fUTime = CCharController.CalcUpgradeTime(hc.iPrice);
                            g_Profile.iGems -= hc.iPrice;
                            g_pSelectedChar.control.Upgrade(hc.iCap, hc.fCurUpg, hc.fNextUpg, fUTime, 0);
                            UI.DestroyCharsUI();
                        }
                        else UI.AddMessage(EMessageType.MSG_ERROR, ISGlobal.context.getString(R.string.msg_more_gems1), 4f);
                    }
                    else
                    {
                    	// Gold upgrades pay from the match gold, not the profile.
                    	if(hc.iPrice <= g_iGold)
                    	{
                    		float fUTime = CCharController.CalcUpgradeTime(hc.iPrice);
                    		g_iGold -= hc.iPrice;
                    		// The gold-time upgrade works out its own current and next values from
                    		// the character instead of using the item's.
                    		if(hc.iCap == CCharController.UT_GOLD)
                    		{
                    			float fCur = g_pSelectedChar.control.prop.fGoldTime;
                    			float fNext = CCharController.GetNextUpgrade(CCharController.UT_GOLD, fCur, g_pSelectedChar.control.prop.iGoldLevel, null);
                    			g_pSelectedChar.control.Upgrade(hc.iCap, fCur, fNext, fUTime, hc.iPrice);
                    			// Multiplayer upgrade will be sent
                    			if(CMPGP.MPState > 0) 
                    				SendUpgrade(g_pSelectedChar.id, hc.iCap, fCur, fNext, fUTime, hc.iPrice);
                    		}
                    		else
    						{
                                g_pSelectedChar.control.Upgrade(hc.iCap, hc.fCurUpg, hc.fNextUpg, fUTime, hc.iPrice);
                                // Multiplayer upgrade will be sent
                                if(CMPGP.MPState > 0) 
                                	SendUpgrade(g_pSelectedChar.id, hc.iCap, hc.fCurUpg, hc.fNextUpg, fUTime, hc.iPrice);
                    		}
                    		// Closing the panel after an upgrade; the next selection opens it
                    		// again.
                    		UI.DestroyCharsUI();
                    	}
                    	else UI.AddMessage(EMessageType.MSG_NOT_ENOUGH_GOLD, ISGlobal.context.getString(R.string.msg_more_gold), 4f);
                    }
                }
				break;
				// Mode 4, hero level up in two taps. An item with cap 1 switches to a confirmation
				// texture and cap 2; the next tap with enough gems levels up, rebuilds the panel
				// and saves the hero's new look. An item with cap 0 does nothing.
				case 4:
				// Level up
                if(g_pSelectedChar.control.prop.iPowerLevel < SHeroProp.MAX_LEVEL)
                {
                    if(hc.iCap > 0 && hc.iPrice <= g_Profile.iGems) 
                    {
                        // Gems are checked on the first tap as well, so the confirmation only
                        // appears when the level up can be paid for.
                        if(hc.iCap == 1)
                        {
                            hc.ConfirmLevelupTexture(ISGlobal.context.getString(R.string.confirm_levelup));
                            hc.iCap = 2;
                        }
                        else
                        {
                            // Payment and the level up happen only on the confirming tap.
                            g_Profile.iGems -= hc.iPrice;
                            g_pSelectedChar.control.heroProp.LevelUp(g_pSelectedChar, 0f);
                            // Create UI again
                            UI.DestroyCharsUI();
                            UI.CreateCharsUI(g_pSelectedChar, 4);
                            // Update look of hero in global profile
                            g_Profile.GetHero(g_pSelectedChar.control);
                            g_Profile.Save();
                        }
                    }
                    else if(hc.iCap > 0)
                        UI.AddMessage(EMessageType.MSG_ERROR, ISGlobal.context.getString(R.string.msg_more_gems1), 4f);
                }
				break;
				// Mode 8, hero abilities. Cap 1 raises invulnerability by one level. Cap 2 unlocks
				// the armour boost at level 1 when locked, or raises its level, and always
				// recomputes the boost value.
				case 8:
				// Hero abilities
				if(hc.bEnable)
				{
					// These changes cost nothing here.
					switch(hc.iCap)
					{
					case 1:
						g_pSelectedChar.control.heroProp.iInvulnerabilityLevel++;
						break;
					case 2:
						// bLocked tells unlocking apart from levelling.
						if(hc.bLocked)
						{
							g_pSelectedChar.control.heroProp.iAbilities |= SHeroProp.ARMORBOOST;
							g_pSelectedChar.control.heroProp.iBoostArmorLevel = 1;
						}
						else g_pSelectedChar.control.heroProp.iBoostArmorLevel++;
						// The boost value is recomputed from the level every time.
						g_pSelectedChar.control.heroProp.fArmorBoostVal = SHeroProp.ArmorBoostVal(g_pSelectedChar.control.heroProp.iBoostArmorLevel);
						break;
					}
					// Create UI again
					UI.DestroyCharsUI();
					// The panel is rebuilt so the items show the new levels.
					UI.CreateCharsUI(g_pSelectedChar, 8);
				}
				break;
            }
            // Any hit on a cap item takes the touch, whatever its outcome.
            return true;
        }
        else if(g_pSelectedChar.control.iUpgrade == 0 && !bOnUI) 
        {
            // Tab switching only works when no upgrade is in progress and the touch is not on the
            // panel body. Repro, upgrade and abilities tabs only appear for the user's own
            // characters, while the info tab works for anyone.
            if(g_pSelectedChar.control.iClan == g_iUserClan)
            {
            	// Reproduction tab
            	if(UI.g_iCharUIMode != 1 && (g_pSelectedChar.control.iCaps & CCharController.CAP_QUEEN) > 0)
                {
                    // The tab mesh is moved to each tab's matrix in turn and tested; the first hit
                    // rebuilds the panel in that mode.
                    charUITab.UpdateMatrices(UI.mReproTab);
                    if(charUITab.NearestIntersectPos(m_vRayPos, m_vRayDir, fTmpDist, null, false))
                    {
                    	CSP.PlaySound(ESoundID.SID_CLICK);
                        UI.DestroyCharsUI();
                        UI.CreateCharsUI(g_pSelectedChar, 1);
                        return true;
                    }
                }
            	// Upgrade tab
                if(UI.g_iCharUIMode != 2 && (g_pSelectedChar.control.iCaps & CCharController.CAP_HERO) == 0)
                {
                    // Heroes have no upgrade tab; they use the abilities tab instead.
                    charUITab.UpdateMatrices(UI.mUpgTab);
                    if(charUITab.NearestIntersectPos(m_vRayPos, m_vRayDir, fTmpDist, null, false)) 
                    {
                    	CSP.PlaySound(ESoundID.SID_CLICK);
                        UI.DestroyCharsUI();
                        UI.CreateCharsUI(g_pSelectedChar, 2);
                        return true;
                    }
                }
                // Hero abilities tab
                if(UI.g_iCharUIMode != 8 && (g_pSelectedChar.control.iCaps & CCharController.CAP_HERO) > 0)
                {
                    charUITab.UpdateMatrices(UI.mAblTab);
                    if(charUITab.NearestIntersectPos(m_vRayPos, m_vRayDir, fTmpDist, null, false)) 
                    {
                    	CSP.PlaySound(ESoundID.SID_CLICK);
                        UI.DestroyCharsUI();
                        UI.CreateCharsUI(g_pSelectedChar, 8);
                        return true;
                    }
                }
            }
            // If no tab is hit, the method falls through to return false so the touch reaches the
            // world.
            if(UI.g_iCharUIMode != 4)
            {
                charUITab.UpdateMatrices(UI.mInfoTab);
                if(charUITab.NearestIntersectPos(m_vRayPos, m_vRayDir, fTmpDist, null, false)) 
                {
                	CSP.PlaySound(ESoundID.SID_CLICK);
                    UI.DestroyCharsUI();
                    UI.CreateCharsUI(g_pSelectedChar, 4);
                    return true;
                }
            }
        }
        else if(bOnUI)
        {
            // Close button first; otherwise, in reproduction mode, the reproduction button.
            charUIButton.UpdateMatrices(UI.mClose);
            if(charUIButton.NearestIntersectPos(m_vRayPos, m_vRayDir, fTmpDist, null, false)) 
            {
            	CSP.PlaySound(ESoundID.SID_CLICK);
                UI.DestroyCharsUI();
                UI.g_iCharUIMode = 0;
            }
            else
            {
                // The reproduction button works in mode 1 only.
                if(UI.g_iCharUIMode == 1)
                {
                    charUIButton.UpdateMatrices(UI.mReproduction);
                    if(charUIButton.NearestIntersectPos(m_vRayPos, m_vRayDir, fTmpDist, null, false))
                    {
                    	CSP.PlaySound(ESoundID.SID_CLICK);
                       // Outside the bore state the button starts a reproduction with the chosen
                       // caps. In the bore state it finishes the current one at once for
                       // FinishReproPrice gold, except in the tutorial.
                       if(g_pSelectedChar.control.state != CCharController.ECharState.CS_BORE)
                       {
	                	   // Cannot apply monster without food, cannot apply Warriors if hero followers is all collected
						   int iChildCaps = UI.GetCaps();
						   // Empty caps show message 2.
						   if(iChildCaps > 0) 
						   {
							  // Warriors are refused with message 8 when the user hero's follower
							  // slots are all taken.
							  if((iChildCaps & CCharController.CAP_WARRIOR) > 0 && g_pUserHero != null	&& 
							     g_pUserHero.control.heroProp.GetNumFollowersPos() == g_pUserHero.control.heroProp.GetNumFollowers()) UI.g_iCharUIMsg = 8;
							  else
							  {
								   int iPrice = CCharController.PriceForChar(iChildCaps);
										int iEnergy = SQueenProp.ReproductionEnergy(iChildCaps);
										// Gold is checked before queen energy, so with too little
										// of both the gold message is shown.
										if(iPrice <= g_iGold) 
										{
											// Energy is compared with the truncated queen energy:
											// with fEnergy 9.9 and a cost of 10 the check fails.
											if(iEnergy <= (int)g_pSelectedChar.control.queenProp.fEnergy) 
											{
        										g_iGold -= iPrice;
        										// Gold is spent before reproduction starts, and the
        										// button switches to its finish-now price.
        										g_pSelectedChar.control.Reproduce(iChildCaps, 0, iPrice);
                                                UI.UpdateReproButton(2, SQueenProp.FinishReproPrice(g_pSelectedChar), 0);
        										UI.DestroyCharsUI();
	                                            // If at least two players
                                                if(CMPGP.MPState > 0)
                                                {
                                                    // Send to others
                                                    byte msg[] = new byte[10];
                                                    // 10-byte message: type 1, queen id 1, caps 4, price
                                                    // 4.
                                                    ByteBuffer bb = ByteBuffer.wrap(msg);
                                                    bb.put(SNetworkMessage.NMSG_START_REPRODUCE);
                                                    bb.put(g_pSelectedChar.id);
                                                    bb.putInt(iChildCaps);
                                                    bb.putInt(iPrice);
                                                    UI.g_GPServices.SendMessage(msg);
                                                }
											}
											else UI.g_iCharUIMsg = 4;
										}
										else UI.AddMessage(EMessageType.MSG_NOT_ENOUGH_GOLD, ISGlobal.context.getString(R.string.msg_more_gold), 4f);
                                    }
	                            }
	                            else UI.g_iCharUIMsg = 2;
                            }
                            else if(!CTutorial.bEnable)
                            {
                        		// Finish now: pay the finish price from match gold and complete at
                        		// once.
                        		int iPrice = SQueenProp.FinishReproPrice(g_pSelectedChar);
                                if(iPrice <= g_iGold)
                                {
                                    g_iGold -= iPrice;
                                    g_pSelectedChar.control.ReproduceNow();
                                    // Only a client (MPState 2) tells the owner about finish-now.
                                    if(CMPGP.MPState == 2)
                                    {
                                        byte msg[] = new byte[2];
                                        msg[0] = SNetworkMessage.NMSG_REPRODUCE_NOW;
                                        msg[1] = g_pSelectedChar.id;
                                        UI.g_GPServices.SendMessage(msg);
                                    }
                                }
                                else UI.AddMessage(EMessageType.MSG_NOT_ENOUGH_GOLD, ISGlobal.context.getString(R.string.msg_more_gold), 4f);
                            }
                        }
                    }
                }
            // Any touch on the panel body is taken even when no button was hit, so it never moves
            // characters.
            return true;
        }
        // Reached only when tab switching found nothing; the touch goes on to the world.
        return false;
    }
    
	/**
	 * Turns a touch into an action, in order: ignore it during a tour, give the character panel
	 * first chance, level key activation for the user's controlled hero, then character picking
	 * (attack order or selection), and finally a move order on empty ground.
	 */
	public static void UserInput()
	{
		// Tours block all input.
		if(g_bShowPoses) 
		{
		    // Ignore input while showing important places
			return;
		}
		
		// The pick ray is built from the first touch point through the current projection and
		// view. Every later test in this frame uses m_vRayPos and m_vRayDir.
		CMath.RayFromScreen(g_fWidth, g_fHeight, g_fTouchX[0], g_fTouchY[0], camera.GetProjectionMatrix(), camera.GetViewMatrix(), m_vRayPos, m_vRayDir);
		// An open panel may take the touch and stop here.
		if(UI.g_iCharUIMode > 0) 
		{
			if(CharUIInput()) return;
		}
		
		// Keys activation for all time
        if(g_pControlChar != null && g_pControlChar.control.iClan == g_iUserClan && (g_pControlChar.control.iCaps & CCharController.CAP_HERO) > 0)
        {
            // Check if user activates any of the key
            int iKey = CLevel.GetNoron(m_vRayPos, m_vRayDir);
            // A key hit sends the hero to the key point nearest that key and takes the touch.
            if(iKey > -1)
            {
                g_pControlChar.ai.ChangeState(EAIState.AI_USERHERO_ACTIVATE_KEY, CCharAI.GetNearestKey(CLevel.keyPoses[iKey]).vPosition);
                // A client also tells the owner, with an unreliable 3-byte message (type, hero id,
                // key index).
                if(CMPGP.MPState == 2)
                {
                    byte msg[] = new byte[3];
                    msg[0] = SNetworkMessage.NMSG_INFECT_NORON;
                    msg[1] = g_pControlChar.id;
                    msg[2] = (byte)iKey;
                    UI.g_GPServices.SendMessageToOwnerUnreliable(msg);
                }
                return;
            }
        }
		
		// Character under the touch
		SHoldChar pHC = UserSelectedChar();
  
        // Nothing under the touch falls through to a move order below.
        if(pHC != null)
        {
 			// An attack order needs a controlled attacker, a target whose claimed clan is not in
 			// its no-attack flags, and a clear path (IsCharClear). Heroes and warriors then switch
 			// to their attack states; the client message is sent either way.
 			if(g_pControlChar != null && (g_pControlChar.control.iCaps & CCharController.CAP_ATTACKER) > 0 &&
			   (pHC.control.iPretendedClan & g_pControlChar.ai.iNoAttackFlag) == 0 && g_pControlChar.ai.IsCharClear(pHC.control.vPosition))
			{
			    // Heroes switch to user-hero attack; warriors to follow-and-attack.
			    if((g_pControlChar.control.iCaps & CCharController.CAP_HERO) > 0)
			    {
			        g_pControlChar.ai.ChangeState(EAIState.AI_USERHERO_ATTACK, pHC.control);
			    }
			    else if((g_pControlChar.control.iCaps & CCharController.CAP_WARRIOR) > 0)
			    {
	    			g_pControlChar.ai.ChangeState(EAIState.AI_FOLLOW_ATTACK, pHC.control);
			    }
                // Client only: an unreliable 3-byte message with attacker and target ids.
                if(CMPGP.MPState == 2)
                {
                    byte[] msg = new byte[3];
                    msg[0] = SNetworkMessage.NMSG_ATTACK_TARGET;
                    msg[1] = g_pControlChar.id;
                    msg[2] = pHC.id;
                    UI.g_GPServices.SendMessageUnreliable(msg);
                }
			}
  			else 
  			{ 
    			// Any other tapped character becomes the selected one, with a queen or general
    			// selection sound.
    			g_pSelectedChar = pHC;
    if((g_pSelectedChar.control.iCaps & CCharController.CAP_QUEEN) > 0) CSP.PlayChars(ESoundID.SID_SELECT_Q, g_pSelectedChar.control.vPosition);
    else CSP.PlayChars(ESoundID.SID_SELECT, g_pSelectedChar.control.vPosition);
    // If at least two players
    if(CMPGP.MPState == 2)
	{
        // Send to owner
        byte msg[] = new byte[3];
        msg[0] = SNetworkMessage.NMSG_SELECTED_CHAR;
        msg[1] = g_pSelectedChar.id;
        msg[2] = (byte)g_pSelectedChar.control.iClan;
        UI.g_GPServices.SendMessageToOwner(msg);
	}
    			// Clean char UI
	            UI.DestroyCharsUI();
    	        // The old panel is closed before any new one is opened.
    	        UI.g_iCharUIMode = 0;
				// If pressed character is controllable by the user and not controlled yet, make it controlled
				if((pHC.control.iCaps & CCharController.CAP_CONTROLABLE) > 0 && pHC.control.iClan == g_iUserClan && g_pControlChar != pHC) 
				{
					// Tapping the user's own controllable character takes control of it.
					// Non-queens stop here without a panel; queens go on to open theirs.
					g_pControlChar = pHC;
					// If it is not a queen
					if((pHC.control.iCaps & CCharController.CAP_QUEEN) == 0) return;
				}

    			// While an upgrade runs, the mode is only set (2 means reproduction, mode 1;
    			// otherwise mode 2) and no panel is created.
    			if(g_pSelectedChar.control.iUpgrade != 0 && pHC.control.iClan == g_iUserClan) 
    			{
    			    if(g_pSelectedChar.control.iUpgrade == 2) UI.g_iCharUIMode = 1;
    			    else UI.g_iCharUIMode = 2;
    			}
    			else if((pHC.control.iCaps & CCharController.CAP_QUEEN) > 0)
    			{
    	            // Own queens open the reproduction panel; enemy queens, heroes and enemy
    	            // characters open the info panel, and other own characters open the upgrade
    	            // panel.
    	            if(pHC.control.iClan == g_iUserClan) UI.CreateCharsUI(pHC, 1);
    	            else UI.CreateCharsUI(pHC, 4);
                }
    			else if((pHC.control.iCaps & CCharController.CAP_HERO) > 0) UI.CreateCharsUI(pHC, 4);
    			else if(pHC.control.iClan == g_iUserClan) UI.CreateCharsUI(pHC, 2);
                else UI.CreateCharsUI(pHC, 4);
  			}
        }
        else 
        {
            // Empty ground: try to move the controlled character there.
            PosForCharToGo();
        }
	}
	
	/**
	 * Scratch vector for the ground point. It is only used inside PosForCharToGo.
	 */
	private static CVector3 m_vThreadUse1 = new CVector3();
	
	/**
	 * Intersects the touch ray with the z = 0 plane and, if the point is valid level ground,
	 * orders the controlled character to go there. A client sends the order to the owner instead
	 * of changing state locally.
	 */
	private static void PosForCharToGo()
	{
		if(g_pControlChar != null)
		{
		    // Intersection of the touch ray with the z = 0 plane
		    m_vThreadUse1.Z = 0f;
		    // Ray parameter t = -Pz / Dz. With P = (0, 0, 40) and D = (0.1, 0.2, -1), t = 40 and
		    // the point is (4, 8, 0).
		    m_vThreadUse1.X = -(m_vRayPos.Z / m_vRayDir.Z) * m_vRayDir.X + m_vRayPos.X;
		    m_vThreadUse1.Y = -(m_vRayPos.Z / m_vRayDir.Z) * m_vRayDir.Y + m_vRayPos.Y;
		    // Check if destination is on the path of level
		    if(CLevel.IsPosValid(m_vThreadUse1))
		    {
    			// Client: the owner applies the move and nothing changes locally.
    			if(CMPGP.MPState == 2)
                {
                    // Send to owner
                    byte msg[] = new byte[10];
                    // 10-byte message: type 1, id 1, X 4, Y 4.
                    ByteBuffer bb = ByteBuffer.wrap(msg);
                    bb.put(SNetworkMessage.NMSG_MOVE_TO_POS);
                    bb.put(g_pControlChar.id);
                    bb.putFloat(m_vThreadUse1.X);
                    bb.putFloat(m_vThreadUse1.Y);
                    UI.g_GPServices.SendMessageToOwnerUnreliable(msg);
                }
                else g_pControlChar.ai.ChangeState(EAIState.AI_MOVE_TOPOS, m_vThreadUse1);
		    }
		}
	}
	
	/**
	 * Truncates toward zero to steps of 1/c: (1.2345, 100) gives 123, so 1.23; (-1.239, 100) gives
	 * -123, so -1.23.
	 */
	public static float CorrectFloat(float f, float c)
	{
	    // The int cast drops the fraction toward zero; values beyond the int range saturate.
	    int i = (int)(f * c);
	    return (float)i / c;
	}
    
    // This message is public
    private static void SendUpgrade(byte id, int ut, float fPrev, float fNext, float fTime, int iPrice)
    {
        // 22-byte upgrade message sent reliably to all players: type 1, id 1, upgrade type 4,
        // previous value 4, next value 4, time 4, price 4.
        byte[] msg = new byte[22];
        ByteBuffer bb = ByteBuffer.wrap(msg);
        bb.put(SNetworkMessage.NMSG_UPGRADE);
        bb.put(id);
        bb.putInt(ut);
        bb.putFloat(fPrev);
        bb.putFloat(fNext);
        bb.putFloat(fTime);
        bb.putInt(iPrice);
        UI.g_GPServices.SendMessage(msg);
    }
}
