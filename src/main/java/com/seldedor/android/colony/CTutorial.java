/*
 * A tutorial state machine walks the player through a sequence of hints. LoadData builds the hand
 * models and a text bubble once, and it must run before SetState, Control or Render: until then
 * `state` is null, so the switch in Control throws, and `vHandPos` is also null. SetState chooses
 * a step. Control then runs every frame: each step performs a one-time setup, then checks gameplay
 * or UI conditions to move on, and finally ControlHand animates the pointer. Render reads the
 * shared static fields `iHandState`, `iShowText`, `vHandPos` and `fScale` to draw the hand and the
 * bubble.
 */
package com.seldedor.android.colony;

import android.graphics.Paint;

import com.seldedor.android.is.C3DModel;
import com.seldedor.android.is.CDataManager;
import com.seldedor.android.is.CMaterial;
import com.seldedor.android.is.CTexture;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SLoadModelOptions;

public class CTutorial {
	/**
	 * The trailing numbers in the comments are ordinal() values, counting TS_NONE as 0, so
	 * inserting a constant shifts them. No transition in Control leads into TS_HERO_GRRETINGS,
	 * TS_SELECT_HERO, TS_UPGRADE_QUEEN, TS_MOVE_HERO, TS_QUEEN_GREETINGS, TS_ENEMY_COLONY or
	 * TS_INFECT_TEXT1, so within this class those are reached only through SetState.
	 */
	public enum EState {
		TS_NONE,
		
		TS_HERO_GRRETINGS,
		TS_SELECT_HERO,
		TS_UPGRADE_QUEEN,
		TS_MOVE_HERO,
		TS_MOVE_CAMERA,
		TS_ATTACK, 
		TS_NO_PROBLEM,
		TS_INVULNERABILITY, 
		TS_NEED_MANA,    //9
		
		TS_QUEEN_GREETINGS,
		TS_QUEEN_EXPLAIN,  //11
		TS_REPRODUCE_WARRIOR,
		TS_UPGRADE_WARRIOR,
		
		TS_ATTACK2,  //14
		TS_ENEMY_COLONY,
		TS_CAPTURE_QUEEN,
		TS_DEFEND_QUEEN,
		TS_REPRODUCE_DEFENDER,
		TS_UPGRADE_DEFENDER,
		
		TS_ATTACK3, //20
		TS_END3,
		
		TS_INFECT_TEXT1,  //22
		TS_INFECT_TEXT2,
		TS_PREPARE_INFECT
	}

	public static boolean bEnable = false;
	
	/**
	 * LoadData uses null here as its "not loaded yet" test, so everything below it is created at
	 * most once.
	 */
	private static C3DModel mHandTap = null;
	private static C3DModel mHandMove;
	private static C3DModel mTutorialText;
	private static CBitmap bmpBulb;
	private static CBitmap bmpBulbBG;
	private static CBitmap bmpBulbBGArrow;
	private static CTexture texBulb;
	private static CMaterial matBulb;
	/**
	 * fHandY is the tap hand's height above vHandPos, and fHandX is the drag hand's horizontal
	 * offset from the look-at point. fTime is the per-step timer, and fHandTime measures the pause
	 * at the end of each hand stroke. fScale is recomputed at the start of every Control call.
	 */
	private static float	fHandY, fHandX, fTime, fHandTime, fScale;
	/**
	 * While this is false, the next Control call runs the current step's setup branch (text,
	 * sound, hand). Every transition clears it, so the new step sets itself up on the following
	 * frame.
	 */
	private static boolean bStateInited;
	private static EState state;
	private static CVector3 vHandPos;
	/**
	 * iHandState: 0 hides the hand, 1 draws the tap hand at vHandPos, 2 draws the drag hand near
	 * the look-at point. iShowText: 0 hides the bubble, and 1 to 4 choose where Render places it.
	 */
	private static int iHandState, iShowText;
	/**
	 * Holds the character the camera was last sent to in the upgrade steps, so the camera moves
	 * only once per newly found character.
	 */
	private static SHoldChar pPrevSelected;
	
	/**
	 * G.g_useMat[0] serves as a scratch slot: it is overwritten just before each SetMaterials
	 * call, so each model receives its own material. The text model's material wraps texBulb,
	 * which is built from bmpBulb, so redrawing that bitmap in UpdateText changes what
	 * mTutorialText shows.
	 */
	public static void LoadData(){
		if (mHandTap == null){
			SLoadModelOptions lmlo = new SLoadModelOptions();
			lmlo.bLoadNormals = false;
			mHandTap = new C3DModel();
			mHandTap.Load(ISGlobal.GetInputStreamFromResource(R.raw.hand_tap), lmlo);
			G.g_useMat[0] = G.CreateMaterial(CDataManager.CreateTextureFromResource(R.raw.tex_hand_tap, "tex_hand_tap"), G.prgNoLight);
			mHandTap.SetMaterials(G.g_useMat);	
			
			mHandMove = new C3DModel();
			mHandMove.Load(ISGlobal.GetInputStreamFromResource(R.raw.hand_move), lmlo);
			G.g_useMat[0] = G.CreateMaterial(CDataManager.CreateTextureFromResource(R.raw.tex_hand_move, "tex_hand_move"), G.prgNoLight);
			mHandMove.SetMaterials(G.g_useMat);		
			
			bmpBulb = new CBitmap();
			bmpBulb.Create(256, 128);
			texBulb = CDataManager.CreateTextureFromBitmap(bmpBulb.bitmap);
			matBulb = G.CreateMaterial(texBulb, G.prgNoLight);
			
			mTutorialText = new C3DModel();
			mTutorialText.Load(ISGlobal.GetInputStreamFromResource(R.raw.tut_text), lmlo);
			G.g_useMat[0] = matBulb;
			mTutorialText.SetMaterials(G.g_useMat);	
			
			bmpBulbBG = new CBitmap();
			bmpBulbBG.CreateFromResource(ISGlobal.context, R.raw.img_tutbg);
			
			bmpBulbBGArrow = new CBitmap();
			bmpBulbBGArrow.CreateFromResource(ISGlobal.context, R.raw.img_tutbgarrow);
			
			// These resets happen only on the first load; a repeated LoadData call leaves the
			// current step running.
			state = EState.TS_NONE;
			vHandPos = new CVector3();
			iHandState = 0;
			bStateInited = false;
			iShowText = 0;
			
			pPrevSelected = null;
		}
	}
	
	/**
	 * This hides the hand and restarts the step timer, but it leaves iShowText alone, so the
	 * previous bubble stays visible until the new step's setup changes it. fHandY = 5 makes the
	 * first tap stroke start higher than its normal restart height.
	 */
	public static void SetState(EState newState){
		state = newState;
		bStateInited = false;
		iHandState = 0;
		fTime=0.0f;
		fHandY = 5.0f;
	}
	
	public static boolean IsDone(){
		return (state == EState.TS_NONE);
	}
	
	/**
	 * Runs once per frame. Ending first when gameplay has no user hero means the switch sees
	 * TS_NONE and skips the steps that dereference G.g_pUserHero.
	 */
	public static void Control(){
		
		if ((Main.PS == Main.EProgramState.PS_GAMEPLAY) && (G.g_pUserHero == null)){
			End();
		}
		
		// For example, a camera distance of 20 gives fScale 2.0, which doubles hand strokes, text
		// offsets and bubble sizes relative to a distance of 10.
		fScale = G.g_fCameraDist * 0.1f;
		
		switch (state){
		case TS_NONE:
			break;
		
		// Waits one second after SetState before showing the greeting; iShowText 0 hides any older
		// bubble during the wait. vHandPos is set here even though the hand stays hidden, because
		// in the start UI Render places bubble 2 at vHandPos.
		case TS_HERO_GRRETINGS:
			if (bStateInited){
				// Once the greeting is shown, it stays until the UI leaves ATT1_FIRSTPAGE.
				if (UI.g_iCurPage != UI.ATT1_FIRSTPAGE){
					End();
				}
			}
			else{
				fTime += ISGlobal.fdTime;
				if (fTime > 1.0f){
					vHandPos.Set(0.0f, 2.5f, 3.0f);
					bStateInited = true;
					iShowText = 2;
					UpdateText(true, 18.0f, ISGlobal.context.getString(R.string.tut_hero_greeting1), ISGlobal.context.getString(R.string.tut_hero_greeting2), null);
					CSP.PlayChars(CSP.ESoundID.SID_BIRTH, vHandPos);
				}
				else{
					iShowText = 0;
				}
				iHandState = 0;
			}
			break;
			
		// No text is set here, so the bubble left by the previous step stays up while the tap hand
		// points at the fixed spot.
		case TS_SELECT_HERO:
			if (bStateInited){
				if (UI.g_iCurPage != UI.ATT1_FIRSTPAGE){
					End();
				}
			}
			else{
				fTime += ISGlobal.fdTime;
				if (fTime > 1.0f){
					bStateInited = true;
					vHandPos.Set(1.8f, 1.2f, 3.0f);
					iHandState = 1;
				}
			}
			break;
			
		case TS_UPGRADE_QUEEN:
			if (bStateInited){
				// The bit test ends this step as soon as the profile records a queen upgrade, even
				// while the page is still open.
				if ((UI.g_iCurPage != UI.ATT1_FIRSTPAGE) || ((G.g_Profile.iUserActions & SProfile.QUEEN_UPGRADED) > 0)){
					End();
				}
			}
			else{
				fTime += ISGlobal.fdTime;
				if (fTime > 1.0f){
					bStateInited = true;
					vHandPos.Set(-1.6f, 2.7f, 3.0f);
					iHandState = 1;
				}
			}
			break;
			
		// InitHand restarts the tap animation from height 10. The step advances once the hero's X
		// passes -12.
		case TS_MOVE_HERO:
			if (bStateInited){
				if (G.g_pUserHero.control.vPosition.X > -12.0f){
					bStateInited = false;
					state = EState.TS_MOVE_CAMERA;
				}
			}
			else{
				bStateInited = true;
				iShowText = 1;
				UpdateText(false, 17.0f, ISGlobal.context.getString(R.string.tut_move_hero1), ISGlobal.context.getString(R.string.tut_move_hero2), ISGlobal.context.getString(R.string.tut_move_hero3));
				InitHand(1);
				vHandPos.Set(-11.0f, 62.0f, 3.0f);
			}
			break;
			
		// Mode 2 animates the drag hand across the look-at point. The step moves on when the
		// look-at X exceeds 25 or the hero starts attacking.
		case TS_MOVE_CAMERA:
			if (bStateInited){		
				if (G.vLookatPos.X > 25.0f){
					bStateInited = false;
					state = EState.TS_ATTACK;
				}
				else{
					if (G.g_pUserHero.ai.GetCommonState() == CCharAI.COMMON_ATTACK){
						// Because bStateInited stays true, TS_ATTACK skips its prompt. Its running
						// branch sees the hero already attacking and hides the bubble and the hand
						// on the next frame.
						bStateInited = true;
						state = EState.TS_ATTACK;
					}
				}
			}
			else{
				bStateInited = true;
				CSP.PlaySound(CSP.ESoundID.SID_GOOD_MESSAGE);
				iShowText = 1;
				UpdateText(false, 18.0f, ISGlobal.context.getString(R.string.tut_move_camera1), ISGlobal.context.getString(R.string.tut_move_camera2), null);
				InitHand(2);
			}
			break;
			
		case TS_ATTACK:
			// The hitpoint test takes priority over the enemy count. For example, with a maximum
			// of 100, hitpoints of 49 switch to TS_NO_PROBLEM even if no enemies remain.
			if (bStateInited){
				if (G.g_pUserHero.ai.GetCommonState() == CCharAI.COMMON_ATTACK){
					iShowText = 0;
					iHandState = 0;
				}
				if (G.g_pUserHero.control.prop.fHitpoint < (G.g_pUserHero.control.prop.fMaxHitpoint * 0.5f)){
					bStateInited = false;
					state = EState.TS_NO_PROBLEM;
				}
				else{
					if (G.NumEnemies(G.g_pUserHero.ai.iNoAttackFlag) == 0){
						End();
					}
				}
			}
			else{
				bStateInited = true;
				CSP.PlaySound(CSP.ESoundID.SID_GOOD_MESSAGE);
				iShowText = 1;
				UpdateText(false, 18.0f, ISGlobal.context.getString(R.string.tut_attack_globule1), ISGlobal.context.getString(R.string.tut_attack_globule2), ISGlobal.context.getString(R.string.tut_attack_globule3));
				InitHand(1);
				// Points one unit above the first globule, with Z forced to 3 so the hand sits in
				// front of the scene at the same depth as the other tap positions.
				vHandPos.SetTo(G.GetChar(CCharController.CAP_GLOBULE, CCharController.CLAN_GLOBULE, 0).control.vPosition);
				vHandPos.Y += 1.0f;
				vHandPos.Z = 3.0f;
			}
			break;
			
		// Shows the arrow bubble over the hero (iShowText 2) and waits for invulnerability,
		// resetting fTime because the next step times from zero.
		case TS_NO_PROBLEM:
			if (bStateInited){
				if (G.g_pUserHero.control.heroProp.IsInvulnerable()){
					bStateInited = false;
					state = EState.TS_INVULNERABILITY;
					fTime = 0.0f;
				}
				else{
					if (G.NumEnemies(G.g_pUserHero.ai.iNoAttackFlag) == 0){
						End();
					}
				}
			}
			else{
				bStateInited = true;
				iShowText = 2;
				UpdateText(true, 18.0f, ISGlobal.context.getString(R.string.tut_no_problem1), ISGlobal.context.getString(R.string.tut_no_problem2), null);
				CSP.PlayChars(CSP.ESoundID.SID_BIRTH, G.g_pUserHero.control.vPosition);
				iHandState = 0;
			}
			break;
		
		// Keeps the invulnerability text up for six seconds, then hands over to TS_NEED_MANA,
		// which shows its text for another three.
		case TS_INVULNERABILITY:
			if (bStateInited){
				fTime += ISGlobal.fdTime;
				if (fTime > 6.0f){
					bStateInited = false;
					state = EState.TS_NEED_MANA;
					fTime = 0.0f;
				}
			}
			else{
				bStateInited = true;
				
				CSP.PlaySound(CSP.ESoundID.SID_GOOD_MESSAGE);
				iShowText = 1;
				UpdateText(false, 17.0f, ISGlobal.context.getString(R.string.tut_invulnerability1), ISGlobal.context.getString(R.string.tut_invulnerability2), ISGlobal.context.getString(R.string.tut_invulnerability3));
				iHandState = 0;
			}
			break;
			
		case TS_NEED_MANA:
			if (bStateInited){
				fTime += ISGlobal.fdTime;
				if (fTime > 3.0f){
					End();
				}
			}
			else{
				CSP.PlaySound(CSP.ESoundID.SID_GOOD_MESSAGE);
				bStateInited = true;
				iShowText = 1;
				UpdateText(false, 18.0f, ISGlobal.context.getString(R.string.tut_invulnerability4), ISGlobal.context.getString(R.string.tut_invulnerability5), null);
				iHandState = 0;
			}
			break;

		case TS_QUEEN_GREETINGS:
			// The checks short-circuit, so G.g_pSelectedChar is dereferenced only while the
			// character UI is open. Selecting a user-clan queen skips straight to the warrior
			// step.
			if ((UI.g_iCharUIMode > 0) && (G.g_pSelectedChar.control.iClan == G.g_iUserClan) && ((G.g_pSelectedChar.control.iCaps & CCharController.CAP_QUEEN) > 0)){
				fTime = 0.0f;
				bStateInited = false;
				state = EState.TS_REPRODUCE_WARRIOR;
			}
			else{
				if (bStateInited){
					fTime += ISGlobal.fdTime;
					if (fTime > 4.0f){
						fTime = 0.0f;
						bStateInited = false;
						state = EState.TS_QUEEN_EXPLAIN;
					}
				}
				else{
					// After a 0.5 s delay, the bubble appears over the first user queen (mode 3).
					// The setup resets fTime, so the four seconds count from the moment the bubble
					// appears.
					fTime += ISGlobal.fdTime;
					if (fTime > 0.5f){
						bStateInited = true;
						iShowText = 3;
						UpdateText(true, 18.0f, ISGlobal.context.getString(R.string.tut_hero_greeting1), ISGlobal.context.getString(R.string.tut_queen_greeting2), null);
						CSP.PlayChars(CSP.ESoundID.SID_SELECT_Q, G.vLookatPos);
						fTime = 0.0f;
					}
					else{
						iShowText = 0;
					}
					iHandState = 0;
				}
			}
			break;
			
		case TS_QUEEN_EXPLAIN:
			if ((UI.g_iCharUIMode > 0) && (G.g_pSelectedChar.control.iClan == G.g_iUserClan) && ((G.g_pSelectedChar.control.iCaps & CCharController.CAP_QUEEN) > 0)){
				fTime = 0.0f;
				bStateInited = false;
				state = EState.TS_REPRODUCE_WARRIOR;
				// Unlike the greeting step, this skip also closes the character UI and reselects
				// the hero, so TS_REPRODUCE_WARRIOR begins by pointing at the queen again.
				UI.g_iCharUIMode = 0;
				G.g_pSelectedChar = G.g_pUserHero;
			}
			else{
				if (bStateInited){
					fTime += ISGlobal.fdTime;
					if (fTime > 4.0f){
						fTime = 0.0f;
						bStateInited = false;
						state = EState.TS_REPRODUCE_WARRIOR;
					}
				}
				else{
					bStateInited = true;
					iShowText = 3;
					UpdateText(true, 18.0f, ISGlobal.context.getString(R.string.tut_queen_explain1), ISGlobal.context.getString(R.string.tut_queen_explain2), null);
					CSP.PlayChars(CSP.ESoundID.SID_SELECT_Q, G.vLookatPos);
					iHandState = 0;
				}
			}
			break;
			
		case TS_REPRODUCE_WARRIOR:
			// The tutorial ends when no enemies remain, or when no queen is left to point at.
			if ((G.NumEnemies(G.g_pUserHero.ai.iNoAttackFlag) == 0) || (G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_QUEEN) == 0)){
				End();
			}
			else if (bStateInited){
				// Three or more warriors move the tutorial on to upgrading one of them.
				if (G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_WARRIOR) > 2){
					bStateInited = false;
					state = EState.TS_UPGRADE_WARRIOR;
				}
				else{
					// Whenever the UI does not show a user queen, the hand points at the first
					// queen. The queen count checked above guarantees GetChar has one to return.
					if ((UI.g_iCharUIMode == 0) || (G.g_pSelectedChar.control.iClan != G.g_iUserClan) || ((G.g_pSelectedChar.control.iCaps & CCharController.CAP_QUEEN) == 0)){
						iHandState = 1;
						vHandPos.SetTo(G.GetChar(CCharController.CAP_QUEEN, G.g_iUserClan, 0).control.vPosition);
						vHandPos.Y += 2.0f;
						vHandPos.Z = 3.0f;
					}
					else{
						// With the reproduction panel open and warrior caps available, the hand
						// points at the reproduction button. Otherwise it points at cap item 8, or
						// hides when that item has no position.
						if ((UI.g_iCharUIMode == 1) && ((UI.GetCaps() & CCharController.CAP_WARRIOR) > 0)){
							iHandState = 1;
							UI.GetButtonPos(UI.mReproduction, ISGlobal.v2);
							vHandPos.SetTo(ISGlobal.v2);
							vHandPos.Z += 1.0f;
						}
						else
						{
							if (UI.GetCapItemPos(8, ISGlobal.v2)){
								iHandState = 1;
								vHandPos.SetTo(ISGlobal.v2);
								vHandPos.Z += 1.0f;
							}
							else{
								iHandState = 0;
							}
						}
					}
				}
			}
			else{
				bStateInited = true;
				CSP.PlaySound(CSP.ESoundID.SID_GOOD_MESSAGE);
				// Mode 4 draws the bubble shifted right of the look-at point, by 3 * fScale.
				iShowText = 4;
				UpdateText(false, 18.0f, ISGlobal.context.getString(R.string.tut_reproduce_warrior1), ISGlobal.context.getString(R.string.tut_reproduce_warrior2), null);
			}
			break;
			
		case TS_UPGRADE_WARRIOR:
			if (G.NumEnemies(G.g_pUserHero.ai.iNoAttackFlag) == 0){
				End();
			}
			else if (bStateInited){
				// When this lookup returns null, the step ends and moves to TS_ATTACK2.
				SHoldChar pHC = G.GetChar(CCharController.CAP_WARRIOR, G.g_iUserClan, 3);
				
				if (pHC != null){
					// When a different character is found, the UI is closed and the camera moves
					// to 2 * fScale above it, clamped by ControlCameraBounds. Because this runs
					// before the hand check, the hand points at the character on that frame.
					if (pHC != pPrevSelected){
						UI.g_iCharUIMode = 0;
						G.g_pSelectedChar = G.g_pUserHero;
						pPrevSelected = pHC;
						G.g_bMoveCamera = true;
						G.vTargetCameraPos.SetTo(pHC.control.vPosition);
						G.vTargetCameraPos.Y += 2*fScale;
						G.ControlCameraBounds(G.vTargetCameraPos);
					}
					
					// The hand points at the character until it is selected with its UI open, then
					// at cap item 1.
					if ((UI.g_iCharUIMode <= 0) || (G.g_pSelectedChar != pHC)){
						iHandState = 1;
						vHandPos.SetTo(pHC.control.vPosition);
						vHandPos.Y += 2.0f;
						vHandPos.Z = 3.0f;
					}
					else{
						if (UI.GetCapItemPos(1, ISGlobal.v2)){
							iHandState = 1;
							vHandPos.SetTo(ISGlobal.v2);
							vHandPos.Z += 1.0f;
						}
						else{
							iHandState = 0;
						}
					}
				}
				else{
					bStateInited = false;
					state = EState.TS_ATTACK2;
					UI.g_iCharUIMode = 0;
					G.g_pSelectedChar = G.g_pUserHero;
				}
			}
			else{
				bStateInited = true;
				CSP.PlaySound(CSP.ESoundID.SID_GOOD_MESSAGE);
				iShowText = 4;
				// Clearing this ensures the first character found triggers a camera move.
				pPrevSelected = null;
				UpdateText(false, 17.0f, ISGlobal.context.getString(R.string.tut_upgrade_warrior1), ISGlobal.context.getString(R.string.tut_upgrade_warrior2), ISGlobal.context.getString(R.string.tut_upgrade_warrior3));
			}
			break;
			
		case TS_ATTACK2:
			if (G.NumEnemies(G.g_pUserHero.ai.iNoAttackFlag) == 0){
				End();
			}
			else if (bStateInited){
				// Any attack by the hero ends the tutorial. Until then, the drag hand is shown
				// while the look-at X is below 10, and the tap hand points at (30, 60) once the
				// view has moved.
				if (G.g_pUserHero.ai.GetCommonState() == CCharAI.COMMON_ATTACK){
					End();
				}
				else{
					if (G.vLookatPos.X < 10.0f){
						iHandState = 2;
					}
					else{
						iHandState = 1;
						vHandPos.Set(30.0f, 60.0f, 3.0f);
					}
				}
			}
			else{
				bStateInited = true;
				CSP.PlaySound(CSP.ESoundID.SID_GOOD_MESSAGE);
				iShowText = 1;
				UpdateText(false, 18.0f, ISGlobal.context.getString(R.string.tut_group_attack1), ISGlobal.context.getString(R.string.tut_group_attack2), null);
			}
			break;
			
		// Selecting a user queen jumps ahead at any point in this chain. Otherwise the timings are
		// 0.2 s before the text, 3 s, then TS_CAPTURE_QUEEN for 4.5 s, then TS_DEFEND_QUEEN for
		// 3.5 s: about 11.2 s in total.
		case TS_ENEMY_COLONY:
			if ((UI.g_iCharUIMode > 0) && (G.g_pSelectedChar.control.iClan == G.g_iUserClan) && ((G.g_pSelectedChar.control.iCaps & CCharController.CAP_QUEEN) > 0)){
				fTime = 0.0f;
				bStateInited = false;
				state = EState.TS_REPRODUCE_DEFENDER;
			}
			else{
				if (bStateInited){
					fTime += ISGlobal.fdTime;
					if (fTime > 3.0f){
						bStateInited = false;
						state = EState.TS_CAPTURE_QUEEN;
						fTime = 0.0f;
					}	
				}
				else{
					fTime += ISGlobal.fdTime;
					if (fTime > 0.2f){
						bStateInited = true;
						iShowText = 1;
						UpdateText(false, 18.0f, ISGlobal.context.getString(R.string.tut_enemy_colony1), ISGlobal.context.getString(R.string.tut_enemy_colony2), null);
						fTime = 0.0f;
					}	
				}
			}
			break;
			
		case TS_CAPTURE_QUEEN:
			if ((UI.g_iCharUIMode > 0) && (G.g_pSelectedChar.control.iClan == G.g_iUserClan) && ((G.g_pSelectedChar.control.iCaps & CCharController.CAP_QUEEN) > 0)){
				fTime = 0.0f;
				bStateInited = false;
				state = EState.TS_REPRODUCE_DEFENDER;
			}
			else{
				if (bStateInited){
					fTime += ISGlobal.fdTime;
					if (fTime > 4.5f){
						bStateInited = false;
						state = EState.TS_DEFEND_QUEEN;
						fTime = 0.0f;
					}
				}
				else{
					bStateInited = true;
					iShowText = 1;
					CSP.PlaySound(CSP.ESoundID.SID_GOOD_MESSAGE);
					UpdateText(false, 17.0f, ISGlobal.context.getString(R.string.tut_capture_queen1), ISGlobal.context.getString(R.string.tut_capture_queen2), ISGlobal.context.getString(R.string.tut_capture_queen3));
				}
			}
			break;
			
		case TS_DEFEND_QUEEN:
			if ((UI.g_iCharUIMode > 0) && (G.g_pSelectedChar.control.iClan == G.g_iUserClan) && ((G.g_pSelectedChar.control.iCaps & CCharController.CAP_QUEEN) > 0)){
				fTime = 0.0f;
				bStateInited = false;
				state = EState.TS_REPRODUCE_DEFENDER;
			}
			else{
				if (bStateInited){
					fTime += ISGlobal.fdTime;
					if (fTime > 3.5f){
						bStateInited = false;
						state = EState.TS_REPRODUCE_DEFENDER;
						fTime = 0.0f;
					}
				}
				else{
					bStateInited = true;
					iShowText = 1;
					CSP.PlaySound(CSP.ESoundID.SID_GOOD_MESSAGE);
					UpdateText(false, 18.0f, ISGlobal.context.getString(R.string.tut_defend_queen1), ISGlobal.context.getString(R.string.tut_defend_queen2), null);
				}
			}			
			break;
			
		case TS_REPRODUCE_DEFENDER:
			// A second user queen means the capture succeeded, so the tutorial skips straight to
			// TS_END3 with the hand and bubble hidden.
			if (G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_QUEEN) > 1){
				state = EState.TS_END3;
				bStateInited = false;
				iHandState = 0;
				iShowText = 0;
			}
			// A captured queen leaves no queen to point at: the tutorial ends.
			else if (G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_QUEEN) == 0) End();
			else if (bStateInited){
				// Two or more defenders move on to the upgrade step. The hand logic below mirrors
				// the warrior step, but tests defender caps and uses cap item 64.
				if (G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_DEFENDER) > 1){
					bStateInited = false;
					state = EState.TS_UPGRADE_DEFENDER;
				}
				else{
					if ((UI.g_iCharUIMode == 0) || (G.g_pSelectedChar.control.iClan != G.g_iUserClan) || ((G.g_pSelectedChar.control.iCaps & CCharController.CAP_QUEEN) == 0)){
						iHandState = 1;
						vHandPos.SetTo(G.GetChar(CCharController.CAP_QUEEN, G.g_iUserClan, 0).control.vPosition);
						vHandPos.Y += 2.0f;
						vHandPos.Z = 3.0f;
					}
					else{
						if ((UI.g_iCharUIMode == 1) && ((UI.GetCaps() & CCharController.CAP_DEFENDER) > 0)){
							iHandState = 1;
							UI.GetButtonPos(UI.mReproduction, ISGlobal.v2);
							vHandPos.SetTo(ISGlobal.v2);
							vHandPos.Z += 1.0f;
						}
						else
						{
							if (UI.GetCapItemPos(64, ISGlobal.v2)){
								iHandState = 1;
								vHandPos.SetTo(ISGlobal.v2);
								vHandPos.Z += 1.0f;
							}
							else{
								iHandState = 0;
							}
						}
					}
				}
			}
			else{
				bStateInited = true;
				iShowText = 4;
				UpdateText(false, 17.0f, ISGlobal.context.getString(R.string.tut_reproduce_defender1), ISGlobal.context.getString(R.string.tut_reproduce_defender2), ISGlobal.context.getString(R.string.tut_reproduce_defender3));
			}
			break;
			
		case TS_UPGRADE_DEFENDER:
			// A second queen ends this step at any time, including before its setup has run.
			if (G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_QUEEN) > 1){
				state = EState.TS_END3;
				bStateInited = false;
				iHandState = 0;
				iShowText = 0;
			}
			else if (bStateInited){
				SHoldChar pHC = G.GetChar(CCharController.CAP_DEFENDER, G.g_iUserClan, 3);
				
				if (pHC != null){
					if (pHC != pPrevSelected){
						UI.g_iCharUIMode = 0;
						G.g_pSelectedChar = G.g_pUserHero;
						pPrevSelected = pHC;
						G.g_bMoveCamera = true;
						// Unlike the warrior step, the camera target gets no vertical offset here.
						G.vTargetCameraPos.SetTo(pHC.control.vPosition);
						G.ControlCameraBounds(G.vTargetCameraPos);
					}
					
					if ((UI.g_iCharUIMode <= 0) || (G.g_pSelectedChar != pHC)){
						iHandState = 1;
						vHandPos.SetTo(pHC.control.vPosition);
						vHandPos.Y += 2.0f;
						vHandPos.Z = 3.0f;
					}
					else{
						if (UI.GetCapItemPos(1, ISGlobal.v2)){
							iHandState = 1;
							vHandPos.SetTo(ISGlobal.v2);
							vHandPos.Z += 1.0f;
						}
						else{
							iHandState = 0;
						}
					}
				}
				else{
					bStateInited = false;
					state = EState.TS_ATTACK3;
					UI.g_iCharUIMode = 0;
					G.g_pSelectedChar = G.g_pUserHero;
				}
			}
			else{
				bStateInited = true;
				CSP.PlaySound(CSP.ESoundID.SID_GOOD_MESSAGE);
				iShowText = 4;
				pPrevSelected = null;
				UpdateText(false, 18.0f, ISGlobal.context.getString(R.string.tut_upgrade_defender1), ISGlobal.context.getString(R.string.tut_upgrade_defender2), null);
			}
			break;
			
		case TS_ATTACK3:
			// Shows the text for four seconds, then clears the hand and the bubble before TS_END3.
			if (bStateInited){
				fTime += ISGlobal.fdTime;
				if (fTime > 4.0f){
					state = EState.TS_END3;
					bStateInited = false;
					iHandState = 0;
					iShowText = 0;
				}
			}
			else{
				bStateInited = true;
				iShowText = 1;
				UpdateText(false, 17.0f, ISGlobal.context.getString(R.string.tut_attack3_1), ISGlobal.context.getString(R.string.tut_attack3_2), ISGlobal.context.getString(R.string.tut_attack3_3));
				fTime = 0.0f;
			}
			break;
			
		case TS_END3:
			if (bStateInited){
				fTime += ISGlobal.fdTime;
				if (fTime > 4.0f){
					End();
				}
			}
			else{
				// Setup waits here, with nothing shown, until the user clan has more than one
				// queen. The closing text then stays for four seconds before End.
				if (G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_QUEEN) > 1){
					bStateInited = true;
					iShowText = 1;
					UpdateText(false, 17.0f, ISGlobal.context.getString(R.string.tut_end3_1), ISGlobal.context.getString(R.string.tut_end3_2), ISGlobal.context.getString(R.string.tut_end3_3));
					fTime = 0.0f;
				}
			}
			break;
			
		case TS_INFECT_TEXT1:
			if (bStateInited){
				fTime += ISGlobal.fdTime;
				if (fTime > 4.0f){
					fTime = 0.0f;
					bStateInited = false;
					state = EState.TS_INFECT_TEXT2;
				}
			}
			else{
				fTime += ISGlobal.fdTime;
				// After a 0.3 s delay, shows two arrow bubbles over the hero for four seconds
				// each, then enters TS_PREPARE_INFECT with everything hidden.
				if (fTime > 0.3f){
					bStateInited = true;
					iShowText = 2;
					UpdateText(true, 18.0f, ISGlobal.context.getString(R.string.tut_infect1), ISGlobal.context.getString(R.string.tut_infect2), null);
					CSP.PlayChars(CSP.ESoundID.SID_BIRTH, G.g_pUserHero.control.vPosition);
					fTime = 0.0f;
				}
				else{
					iShowText = 0;
				}
				iHandState = 0;
			}
			break;
			
		case TS_INFECT_TEXT2:
			if (bStateInited){
				fTime += ISGlobal.fdTime;
				if (fTime > 4.0f){
					fTime = 0.0f;
					bStateInited = false;
					state = EState.TS_PREPARE_INFECT;
					iHandState = 0;
					iShowText = 0;
				}
			}
			else{
				bStateInited = true;
				iShowText = 2;
				UpdateText(true, 18.0f, ISGlobal.context.getString(R.string.tut_infect3), ISGlobal.context.getString(R.string.tut_infect4), null);
				CSP.PlayChars(CSP.ESoundID.SID_BIRTH, G.g_pUserHero.control.vPosition);
				fTime = 0.0f;
				iHandState = 0;
			}
			break;
			
		case TS_PREPARE_INFECT:
			// While the look-at X is below 25, only the drag hand shows and no other check runs.
			if (G.vLookatPos.X < 25.0f){
				iHandState = 2;
			}
			else{
				if (bStateInited){
					if (G.g_pUserHero.ai.IsActivating() || CLevel.AllKeysActive()){
						End();
					}
				}
				else{
					// This setup branch repeats every frame while a globule exists, because
					// bStateInited stays false, so the tap hand follows the first globule. Once
					// none remain, the text appears and the hand moves to a fixed point.
					SHoldChar pHC = G.GetChar(CCharController.CAP_GLOBULE, CCharController.CLAN_GLOBULE, 0);
					
					if (pHC == null){
						bStateInited = true;
						iShowText = 1;
						UpdateText(false, 18.0f, ISGlobal.context.getString(R.string.tut_infect5), ISGlobal.context.getString(R.string.tut_infect6), null);
						vHandPos.Set(51.0f, 61.0f, 3.0f);
						iHandState = 1;
					}
					else{
						iHandState = 1;
						vHandPos.SetTo(pHC.control.vPosition);
						vHandPos.Y += 1.0f;
						vHandPos.Z = 3.0f;
					}
				}
			}
			break;
		}
		
		// Runs after the switch so that the animation uses the hand mode chosen this frame.
		ControlHand();
	}
	
	/**
	 * fTime and the hand offsets are left as they are; SetState and InitHand reset them when the
	 * next step starts.
	 */
	public static void End(){
		bStateInited = false;
		state = EState.TS_NONE;
		iHandState = 0;
		iShowText = 0;
	}
	
	public static void Render(){
		// Mode 1 uses a fixed 1.7 scale in the start UI and 1.5 * fScale elsewhere. The hand is
		// lifted by the animated fHandY.
		switch (iHandState){
		case 1:
			if (Main.PS == Main.EProgramState.PS_START_UI){
				ISGlobal.mS.Scaling(1.7f, 1.7f, 1.0f);
			}
			else{
				ISGlobal.mS.Scaling(1.5f*fScale, 1.5f*fScale, 1.0f);
			}
			ISGlobal.mT.Translation(vHandPos.X, vHandPos.Y+fHandY, vHandPos.Z);
			ISGlobal.mS.Multiply(ISGlobal.mT, ISGlobal.mWorld);
			mHandTap.DrawMe(ISGlobal.mWorld);
			break;
			
		// The drag hand is drawn at the look-at point shifted by fHandX, at Z 7.
		case 2:
			ISGlobal.mS.Scaling(1.3f*fScale, 1.3f*fScale, 1.0f);
			ISGlobal.mT.Translation(G.vLookatPos.X + fHandX, G.vLookatPos.Y, 7.0f);
			ISGlobal.mS.Multiply(ISGlobal.mT, ISGlobal.mWorld);
			mHandMove.DrawMe(ISGlobal.mWorld);

			break;
		}
		
		switch (iShowText){
		// Modes 1 and 4 follow the camera. For example, with fScale 2, mode 1 sits 4.4 units above
		// the look-at point, and mode 4 also sits 6 units to the right.
		case 1:	
			ISGlobal.mS.Scaling(1.9f*fScale, 1.9f*fScale, 1.0f);
			ISGlobal.mT.Translation(G.vLookatPos.X, G.vLookatPos.Y + 2.2f*fScale, 5.0f);
			ISGlobal.mS.Multiply(ISGlobal.mT, ISGlobal.mWorld);
			mTutorialText.DrawMe(ISGlobal.mWorld);		
			break;
			
		case 2:
			// In the start UI the bubble is placed at vHandPos; otherwise it sits above the user
			// hero.
			if (Main.PS == Main.EProgramState.PS_START_UI){
				ISGlobal.mT.Translation(vHandPos.X, vHandPos.Y, 1.0f);
				ISGlobal.mS.Scaling(1.7f, 1.7f, 1.0f);
			}
			else{
				ISGlobal.mT.Translation(G.g_pUserHero.control.vPosition.X, G.g_pUserHero.control.vPosition.Y + 1.3f*fScale, 1.0f);
				ISGlobal.mS.Scaling(1.9f*fScale, 1.9f*fScale, 1.0f);
			}
			ISGlobal.mS.Multiply(ISGlobal.mT, ISGlobal.mWorld);
			mTutorialText.DrawMe(ISGlobal.mWorld);		
			break;
			
		case 3:
			// Mode 3 draws over the first user-clan queen and draws nothing when there is none.
			SHoldChar pHC = G.GetChar(CCharController.CAP_QUEEN, G.g_iUserClan, 0);
			if (pHC != null){
				ISGlobal.mT.Translation(pHC.control.vPosition.X, pHC.control.vPosition.Y + 1.5f*fScale, 1.0f);
				ISGlobal.mS.Scaling(1.9f*fScale, 1.9f*fScale, 1.0f);
				ISGlobal.mS.Multiply(ISGlobal.mT, ISGlobal.mWorld);
				mTutorialText.DrawMe(ISGlobal.mWorld);	
			}
			break;
			
		case 4:
			ISGlobal.mS.Scaling(1.9f*fScale, 1.9f*fScale, 1.0f);
			ISGlobal.mT.Translation(G.vLookatPos.X + 3.0f*fScale, G.vLookatPos.Y + 2.2f*fScale, 5.0f);
			ISGlobal.mS.Multiply(ISGlobal.mT, ISGlobal.mWorld);
			mTutorialText.DrawMe(ISGlobal.mWorld);		
			break;
		}
	}
	
	/**
	 * Redraws the 256x128 bubble: it clears the bitmap, paints the background with or without the
	 * arrow, and writes centred text at x 128.
	 */
	private static void UpdateText(boolean bArrow, float fFontSize, String line1, String line2, String line3){
		bmpBulb.Clear();
		if (bArrow){
			bmpBulb.DrawImage(bmpBulbBGArrow.bitmap, 0, 0, 256, 128);
		}
		else{
			bmpBulb.DrawImage(bmpBulbBG.bitmap, 0, 0, 256, 128);
		}
		bmpBulb.SetTextProperties(fFontSize, true, 0, Paint.Align.CENTER);
		bmpBulb.SetColor(255, 0, 0, 0);
		// Exactly two lines are drawn at baselines 48 and 80. If the wider line exceeds 230 px,
		// the font shrinks by 4; for example, size 18 with a 240 px line becomes 14.
		if ((line1 != null) && (line2 != null) && (line3 == null)){
			float w1, w2;
			w1 = bmpBulb.GetTextWidth(line1);
			w2 = bmpBulb.GetTextWidth(line2);
			if (w2 > w1){
				w1 = w2;
			}
			if (w1 > 230.0f){
				bmpBulb.SetTextProperties(fFontSize-4.0f, true, 0, Paint.Align.CENTER);
			}
			bmpBulb.DrawText(line1, 128, 48);
			bmpBulb.DrawText(line2, 128, 80);
		}
		else
		{
			// Every other combination uses three slots at baselines 39, 64 and 89, skipping null
			// lines, and shrinks the font by 3 when the widest line exceeds 230 px.
			float w1, w2, w3;
			w1 = 0.0f;
			if (line1 != null){
				w1 = bmpBulb.GetTextWidth(line1);
			}
			if (line2 != null){
				w2 = bmpBulb.GetTextWidth(line2);
				if (w2 > w1){
					w1 = w2;
				}
			}
			if (line3 != null){
				w3 = bmpBulb.GetTextWidth(line3);
				if (w3 > w1){
					w1 = w3;
				}
			}
			
			if (w1 > 230.0f){
				bmpBulb.SetTextProperties(fFontSize-3.0f, true, 0, Paint.Align.CENTER);
			}
			if (line1 != null){
				bmpBulb.DrawText(line1, 128, 39);
			}
			if (line2 != null){
				bmpBulb.DrawText(line2, 128, 64);
			}
			if (line3 != null){
				bmpBulb.DrawText(line3, 128, 89);
			}
		}
		
		// Without this upload, mTutorialText would keep showing the previous text.
		texBulb.UpdateFromBitmap();
	}
	
	/**
	 * Tap mode lowers fHandY to 0, holds there for 0.2 s, then jumps back up. With fScale 2, the
	 * hand restarts at 6 and falls 6 units/s, giving a 1 s stroke followed by the 0.2 s pause.
	 */
	private static void ControlHand(){
		switch (iHandState){
		case 1:
			if (Main.PS == Main.EProgramState.PS_START_UI){
				fHandY = fHandY - (1.7f * ISGlobal.fdTime);
			}					
			else{
				fHandY = fHandY - (3.0f * fScale * ISGlobal.fdTime);	
			}

			if (fHandY < 0.0f){
				fHandTime += ISGlobal.fdTime;
				if (fHandTime > 0.2f){
					if (Main.PS == Main.EProgramState.PS_START_UI){
						fHandY = 2.5f;
					}					
					else{
						fHandY = 3.0f * fScale;
					}	
					fHandTime = 0;
				}
				else{
					fHandY = 0.0f;
				}
			}
			break;
			
		case 2:
			// The drag hand slides left from +2.5 * fScale to -2.5 * fScale in 2 s, pauses 0.3 s,
			// then jumps back to the right.
			fHandX = fHandX - (2.5f * fScale * ISGlobal.fdTime);
			if (fHandX < -2.5f*fScale){
				fHandTime += ISGlobal.fdTime;
				if (fHandTime > 0.3f){
					fHandX = 2.5f*fScale;
					fHandTime = 0;
				}
				else{
					fHandX = -2.5f*fScale;
				}
			}
			break;
		}
	}
	
	/**
	 * Switches the hand mode and restarts both offsets at 10. With fScale 2, that makes the first
	 * tap stroke last about 1.67 s and the first drag stroke 3 s.
	 */
	private static void InitHand(int iState){
		iHandState = iState;
		fHandY = 10.0f;
		fHandX = 10.0f;
		fHandTime = 0.0f;
	}
}
