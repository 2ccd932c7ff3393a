/*
 * Runs the per-frame decisions of one game character as a state machine over EAIState. Each
 * Control call advances the timers, may switch m_state, builds a mask of ACT_ bits and passes it
 * to the controlled character. ChangeState enters a state together with its data (a position, a
 * character to attack or one to follow), while Control and its helpers often assign m_state
 * directly. Perception comes from scans of G.g_Chars that rank candidates by squared XY distance
 * and line of sight and store the winner in the controlled character's pTargetAttack. Movement
 * either heads for a target position or walks the level's node graph through ManagePath, FindPath
 * and ControlDirection. m_nextState records where to return after an attack, fight or move, and
 * m_fUseTime1 and m_fUseTime2 are per-state timers whose meaning depends on the state.
 */
package com.seldedor.android.colony;

import com.seldedor.android.is.CMath;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SDGNode;

public class CCharAI
{
  /**
   * Control switches on these values. AI_NONE has no case there, so an AI left in it reports
   * COMMON_FREE and sends an empty action mask each frame.
   */
  public enum EAIState
  {
	  AI_NONE,
	  AI_MOVE_TOPOS,
	  AI_FIND_PATH,
	  AI_ATTACK,
	  AI_FIGHT,
	  AI_PATROL,
	  AI_HOLD_POST,
	  AI_QUEEN_STAND,
	  AI_USERHERO_STANDBY,
	  AI_USERHERO_MOVE_TOPOS,
	  AI_USERHERO_FIND_PATH,
	  AI_USERHERO_ATTACK,
	  AI_USERHERO_FIGHT,
	  AI_USERHERO_GOTO_INTRUDER,
	  AI_USERHERO_FIND_KEYPOS,
	  AI_USERHERO_ACTIVATE_KEY,
	  AI_OPPOHERO_PREPARE,
	  AI_OPPOHERO_FIND_FOLLOWER,
	  AI_OPPOHERO_GOTO_FOLLOWER,
	  AI_OPPOHERO_GETBACK_NOFIGHT,
	  AI_OPPOHERO_GETBACK,
	  AI_OPPOHERO_AGGRESSION,
	  AI_OPPOHERO_FIND_KEYPOS,
	  AI_OPPOHERO_GOTO_KEYPOS,
	  AI_OPPOHERO_ACTIVATE_KEY,
	  AI_OPPOHERO_ESCAPE,
	  AI_OPPOHERO_ATTACK,
	  AI_OPPOHERO_FIGHT,
	  AI_OPPOHERO_GOTO_INTRUDER,
	  AI_OPPOHERO_PATROL,
	  AI_OPPOHERO_WAIT_TO_HEAL,
	  AI_LOOKFOR_HERO,
	  AI_FOLLOW,
	  AI_FOLLOW_FIGHT,
	  AI_FOLLOW_ATTACK,
	  AI_LOOKFOR_QUEEN,
	  AI_DEFEND_PATROL,
	  AI_DEFEND_ALERT,
	  AI_DEFEND,
	  AI_AROUND_QUEEN,
	  AI_LOOKFOR_FOLLOWER,
	  AI_GOTO_TARGET,
	  AI_DO_MAGIC,
	  AI_CIVIL_FOLLOW
  }

  /**
   * Action bits. States OR them into m_iControl, and the mask goes to the controlled character's
   * Control once per frame, e.g. ACT_MOVE | ACT_USE_POS gives 0x3.
   */
  public static final int ACT_MOVE = 0x1;
  public static final int ACT_USE_POS = 0x2;
  public static final int ACT_FIGHT = 0x4;
  public static final int ACT_TURNRIGHT = 0x8;
  public static final int ACT_TURNLEFT = 0x10;
  public static final int ACT_SLOW = 0x20;
  public static final int ACT_HEAL = 0x40;
  public static final int ACT_BOOST = 0x80;
  public static final int ACT_FREEZE = 0x100;
  /**
   * 0x180 is ACT_BOOST | ACT_FREEZE rather than a bit of its own, so a mask ANDed with it is
   * nonzero when either of the two is set.
   */
  public static final int ACT_MAGIC = 0x180;
  public static final int ACT_ACTIVATE = 0x200;
  public static final int ACT_ATTACK = 0x400;
  public static final int ACT_NOCD = 0x800;
  public static final int ACT_HAPPY = 0x1000;
  /**
   * 964 is 0x3C4, the same bits as ACT_FIGHT, ACT_HEAL, ACT_BOOST, ACT_FREEZE and ACT_ACTIVATE
   * combined.
   */
  public static final int ACT_Z_ORIENT = 964;

  /**
   * Bit 16, above the clan values. Each iNoAttackFlag built here carries it, and the enemy tests
   * require (iPretendedClan & iNoAttackFlag) == 0. A character whose iPretendedClan holds this
   * bit, as a captured queen's does, is therefore never counted as an enemy by such an AI.
   */
  public static final int NOONE_ENEMY = 65536;

  /**
   * Largest angle between facing and wanted direction that ControlDirection accepts without a
   * turn. Every call to ControlDirection in this class passes it.
   */
  public static final float AI_MAX_CORNER_TOLERANCE = 0.13F;
  /**
   * Followers start an attack on an enemy closer than this. In AI_FOLLOW_ATTACK they stop chasing
   * an escaping enemy that is farther than this.
   */
  public static final float FOLLOW_ATTACK_DIST = 17.0F;
  /**
   * Search radius passed to GetCharToFollow when a follower or caster looks for a hero to join.
   */
  public static final float MAX_DIST_AWAY_HERO = 18.0F;
  /**
   * Radius used around the defended queen. AI_DEFEND_PATROL picks spots within it, and
   * AI_DEFEND_ALERT walks back once the defender is beyond it.
   */
  public static final float MAX_DIST_AWAY_QUEEN = 13.0F;
  /**
   * 169 is 13 squared: the same radius for comparisons with CMath.DistXYPow2, which avoids a
   * square root.
   */
  public static final float MAX_DIST_AWAY_QUEENP2 = 169.0F;

  /**
   * Seconds a hero must stay on the key spot. The shown activation ratio is m_fUseTime2 / 10, e.g.
   * 0.4 after four seconds.
   */
  public static final float KEY_ACTIVATION_TIME = 10.0F;

  /**
   * Node attribute bits, tested against SDGNode.dwAttribute1 by the node searches.
   */
  public static final int NA1_GLOBULE_STAND = 128;
  public static final int NA1_GLOBULE = 64;
  public static final int NA1_KEY = 32;
  public static final int NA1_KEY_POS = 16;
  public static final int NA1_NARROW_PATH = 8;
  public static final int NA1_QUEEN_POS = 2;
  public static final int NA1_USERHERO_POS = 1;
  /**
   * 52 is 32 | 16 | 4, that is NA1_KEY, NA1_KEY_POS and the unnamed bit 4. GetNextNode skips any
   * connection with any of these bits, except in its fallback to the first connection.
   */
  public static final int NA1_NOT_SELECT = 52;

  /**
   * Summary of the current activity, read by other AIs through m_iCommonState: followers only
   * fight while their hero is not COMMON_MOVING, and boosters pick allies in COMMON_ATTACK. States
   * assign a single value rather than OR bits.
   */
  public static final int COMMON_FREE = 1;
  public static final int COMMON_ALERT = 2;
  public static final int COMMON_ATTACK = 4;
  public static final int COMMON_MOVING = 8;
  public static final int COMMON_MAGIC = 16;
  public static final int COMMON_ACTIVATING = 32;

  /**
   * fPosDist below this counts as arrival in AI_MOVE_TOPOS and AI_USERHERO_MOVE_TOPOS. The other
   * arrival tests in Control use the literal 0.3.
   */
  private static final float DIST_TO_CHANGE_STATE = 0.3F;

  /**
   * Period in seconds of CheckTime for most states. Scans over all characters run only when it
   * fires, not every frame.
   */
  public static final float CHECK_INTERVAL = 0.4F;

  /**
   * Static scratch vectors shared by every CCharAI and by the static DistToCenter. IsPosClear,
   * IsCharClear, CharInSight and DistToCenter overwrite m_vUse1, and DistToCenter also overwrites
   * m_vUse2. A value left in them lasts only until the next such call.
   */
  private static CVector3 m_vUse1 = new CVector3();
  private static CVector3 m_vUse2 = new CVector3();

  /**
   * The character this AI drives. Control ends by passing m_iControl to it, and the scans store
   * their chosen target in its pTargetAttack and fTargetDist.
   */
  public CCharController pTargetChar;
  /**
   * Current state. ChangeState sets it with side effects, while Control and the helpers often
   * assign it directly.
   */
  private EAIState m_state;
  /**
   * State to resume once an attack, fight or move ends. ChangeState(AI_MOVE_TOPOS), the patrol and
   * post states, and OppoHeroHandleEnemy(true) fill it; OppoHeroEvalStates tests it.
   */
  private EAIState m_nextState;
  /**
   * Clan mask: a character counts as an enemy only when its iPretendedClan shares no bit with this
   * value.
   */
  public int iNoAttackFlag;
  /**
   * Character this AI is bound to, with a meaning that depends on the state: the hero followed,
   * the queen defended or circled, the free follower an opposing hero goes to recruit, or the
   * enemy queen under aggression.
   */
  public SHoldChar pCharToFollow = null;
  /**
   * Follow slot of the hero, read by FollowHero, Fight, OutOfDoMagic and the follow states.
   * FollowHero reads it without a null check, so it must be set before AI_FOLLOW or
   * AI_CIVIL_FOLLOW runs.
   */
  public SFollowerPos pFollowPos = null;
  /**
   * Reset to COMMON_FREE at the start of Control and overwritten by the state handled. Other AIs
   * read this field directly.
   */
  private int m_iCommonState;
  /**
   * Accumulator for CheckTime. It is one timer shared by all waits, so a state switch carries the
   * remaining time into the next state's period.
   */
  private float m_fCheckTime;
  /**
   * Sum of GetPower over the martial enemies found by the last EnemyPower or ContinueEscape.
   * Callers treat values up to 0.1 as no enemy.
   */
  private float m_fEnemyPower;
  /**
   * Distance to the nearest enemy seen by the last EnemyPower, left at 1000 when none was seen.
   */
  private float m_fMinDistToEnemy;
  /**
   * XY distance written by CharInSight and passed on by EnemyPower to SelectAttackTarget.
   */
  private float m_fCharDist;
  /**
   * State timers. m_fUseTime1 is the MoveAroundQueen cycle clock, and in the user-hero move states
   * a grace time that may start negative. m_fUseTime2 counts key activation, the dwell at a key
   * spot, or the intruder chase.
   */
  private float m_fUseTime1;
  private float m_fUseTime2;
  /**
   * Action mask built during one Control call. ControlDirection and FindPath add their turn and
   * move bits to it.
   */
  private int m_iControl;
  /**
   * Node the character walks from and node it walks toward. ManagePath, StartFindPath and
   * OppoHeroEscape replace them, and ControlDirection steers along the line between them.
   */
  private SDGNode m_pCurNode;
  private SDGNode m_pNextNode;
  /**
   * Scratch list filled by GetNextNode with the selectable forward connections. Only the entries
   * written in the current call are used.
   */
  private SDGNode[] m_connecteds = new SDGNode[10];
  /**
   * Direction used to choose nodes: toward vTargetPos after FindPath or StartFindPath, and away
   * from enemies after CalcAvoidDir.
   */
  public CVector3 vChooseDir = new CVector3();
  /**
   * Spell cast in AI_DO_MAGIC: 1 heal, 2 boost, 3 freeze. It is set just before AI_GOTO_TARGET is
   * entered.
   */
  private int m_iStateVariant;
  /**
   * Perception limits used by CharInSight. The constructor sets them by capability.
   */
  public float fSightRange;
  public float fForceFightDist;
  /**
   * Minimum cosine between the front direction and the direction to a character. 0.1 admits
   * anything within about 84 degrees of the front.
   */
  public float fFOV;
  /**
   * Number of slots in m_EnemyPoses. It stays 0 and the array stays null for characters without
   * enemy memory.
   */
  public int iNumEnemyPoses;
  private SEnemyPos[] m_EnemyPoses;
  /**
   * Binds the AI to the controlled character and sets that character's clan. Only heroes of a clan
   * other than g_iUserClan get the five-slot enemy memory that EnemyPower fills and CalcAvoidDir
   * reads.
   */
  public CCharAI(SDGNode pStartNode, CCharController pTarget, int iClan){
	pTargetChar = pTarget;
	m_state = EAIState.AI_NONE;
    // Own clan plus NOONE_ENEMY, so the AI targets neither its own clan nor characters carrying
    // that bit.
    iNoAttackFlag = NOONE_ENEMY | iClan;
    pTargetChar.iClan = iClan;
    pTargetChar.iPretendedClan = iClan;
    // Random start offset of G.RandomNumber(0, 10) sixteenths of CHECK_INTERVAL, at most 0.25 s,
    // so characters created together do not all scan on the same frame.
    m_fCheckTime = (G.RandomNumber(0, 10) * CHECK_INTERVAL / 16.0F);
    m_fUseTime2 = 0.0F;
    m_fUseTime1 = 0.0F;
    m_pCurNode = pStartNode;
    // Without a start node both path nodes stay null, and the path states then need StartFindPath
    // or OppoHeroEscape to set them first.
    if (m_pCurNode != null) {
      m_pNextNode = GetNextNode();
    }
    // Hero is tested first, so a character that is both hero and defender gets 25.
    if ((pTargetChar.iCaps & CCharController.CAP_HERO) > 0)
      this.fSightRange = 25.0F;
    else if ((pTargetChar.iCaps & CCharController.CAP_DEFENDER) > 0)
      this.fSightRange = 26.0F;
    else {
      this.fSightRange = 19.0F;
    }
    this.fFOV = 0.1F;
    this.fForceFightDist = 8.0F;
    // Heroes of other clans continue past this return. All other characters keep m_EnemyPoses
    // null, so ControlEnemyPoses and AddEnemyPos are skipped for them.
    if (((pTargetChar.iCaps & CCharController.CAP_HERO) <= 0) || (iClan == G.g_iUserClan)){

      this.m_EnemyPoses = null;
      return;
    }
    this.iNumEnemyPoses = 5;
    this.m_EnemyPoses = new SEnemyPos[this.iNumEnemyPoses];
    for (int i = 0; i < this.iNumEnemyPoses; i++) {
      this.m_EnemyPoses[i] = new SEnemyPos();
    }
  }
  /**
   * Checks whether pHC is visible. As a side effect, m_fCharDist is left as the XY distance to
   * pHC, which EnemyPower reads right after a true result. The square box test skips the square
   * root for characters that are clearly far away.
   */
  public boolean CharInSight(SHoldChar pHC){
    m_vUse1.X = (pHC.control.vPosition.X - pTargetChar.vPosition.X);
    m_vUse1.Y = (pHC.control.vPosition.Y - pTargetChar.vPosition.Y);
    if ((Math.abs(m_vUse1.X) < this.fSightRange) && (Math.abs(m_vUse1.Y) < this.fSightRange)) {
      m_vUse1.Z = 0.0F;
      m_fCharDist = m_vUse1.Normalize();
      // Defenders, and characters whose fOrientation is within 0.1 of zero, see all round but only
      // to 90 percent of the range, e.g. 23.4 for a defender's 26.
      if (((pTargetChar.iCaps & CCharController.CAP_DEFENDER) > 0) || (Math.abs(pTargetChar.fOrientation) < 0.1F)) {
        if (m_fCharDist < this.fSightRange * 0.9F) {
          return true;
        }
        return false;
      }
      // Others see any character inside fForceFightDist in any direction. Beyond it the front test
      // below applies and only the square box limits range: with range 19, a character at (18,
      // 18), 25.5 away, still passes.
      if (m_fCharDist < this.fForceFightDist) {
        return true;
      }
      // m_vUse1 was normalized above, so this dot is the cosine of the angle when vFrontDir has
      // unit length.
      if (m_vUse1.DotXY(pTargetChar.vFrontDir) > this.fFOV) {
        return true;
      }
    }
    return false;
  }
  /**
   * Keeps the best candidate in pTargetAttack while EnemyPower walks all characters. Hero hunters
   * prefer heroes and magician hunters prefer magicians, the nearer one among those. After that,
   * soldiers prefer soldiers, then anyone prefers a martial target over a non-martial one, and
   * finally the nearer one wins. For example, a held non-martial target at 5 is replaced by a
   * martial candidate at 12.
   */
  public void SelectAttackTarget(SHoldChar pHC, float fDist){
    // EnemyPower cleared the target before scanning, so the first candidate found is always taken.
    if (pTargetChar.pTargetAttack == null) {
      pTargetChar.pTargetAttack = pHC.control;
      pTargetChar.fTargetDist = fDist;
    } else {
      if (((pTargetChar.iCaps & CCharController.CAP_HEROHUNTER) > 0) && ((pHC.control.iCaps & CCharController.CAP_HERO) > 0)) {
        if ((pTargetChar.pTargetAttack.iCaps & CCharController.CAP_HERO) == 0) {
          pTargetChar.pTargetAttack = pHC.control;
          pTargetChar.fTargetDist = fDist;
          return;
        }
        // fTargetDist is the distance stored when the current target was chosen, so this compares
        // against that value.
        if (pTargetChar.fTargetDist > fDist) {
          pTargetChar.pTargetAttack = pHC.control;
          pTargetChar.fTargetDist = fDist;
          return;
        }
      }
      if (((pTargetChar.iCaps & CCharController.CAP_MAGICIANHUNTER) > 0) && ((pHC.control.iCaps & CCharController.CAP_MAGICIAN) > 0)) {
        if ((pTargetChar.pTargetAttack.iCaps & CCharController.CAP_MAGICIAN) == 0) {
          pTargetChar.pTargetAttack = pHC.control;
          pTargetChar.fTargetDist = fDist;
          return;
        }
        if (pTargetChar.fTargetDist > fDist) {
          pTargetChar.pTargetAttack = pHC.control;
          pTargetChar.fTargetDist = fDist;
          return;
        }
      }
      // A held preferred target is kept from the plain tests below.
      if ((((pTargetChar.iCaps & CCharController.CAP_HEROHUNTER) > 0) && ((pTargetChar.pTargetAttack.iCaps & CCharController.CAP_HERO) > 0)) ||
        (((pTargetChar.iCaps & CCharController.CAP_MAGICIANHUNTER) > 0) && ((pTargetChar.pTargetAttack.iCaps & CCharController.CAP_MAGICIAN) > 0)))
        return;
      // A soldier holding a non-soldier target switches to any soldier, whatever the distance.
      if (((pTargetChar.iCaps & CCharController.CAP_SOLDIER) > 0) && ((pTargetChar.pTargetAttack.iCaps & CCharController.CAP_SOLDIER) == 0) && 
        ((pHC.control.iCaps & CCharController.CAP_SOLDIER) > 0)) {
        pTargetChar.pTargetAttack = pHC.control;
        pTargetChar.fTargetDist = fDist;
      } else if (((pTargetChar.pTargetAttack.iCaps & CCharController.CAP_MARTIAL) == 0) && ((pHC.control.iCaps & CCharController.CAP_MARTIAL) > 0)) {
        pTargetChar.pTargetAttack = pHC.control;
        pTargetChar.fTargetDist = fDist;
      } else if (pTargetChar.fTargetDist > fDist) {
        pTargetChar.pTargetAttack = pHC.control;
        pTargetChar.fTargetDist = fDist;
      }
    }
  }
  /**
   * Enters newState with its data: a CVector3 position for the move and key states, a
   * CCharController for the attack states, and an SHoldChar for the opposing-hero and
   * defend-patrol states. Some branches return early and set m_state themselves or leave it
   * unchanged; the rest end in m_state = newState.
   */
  public void ChangeState(EAIState newState, Object data){
    switch (newState) {
    case AI_MOVE_TOPOS:
      // Move orders are ignored while a user hero is activating a key.
      if (m_state == EAIState.AI_USERHERO_ACTIVATE_KEY) {
        return;
      }
      pTargetChar.SetTargetPos((CVector3)data);
      StartFindPath(true);
      // The current state decides where to go after arriving and which move state to use.
      switch (m_state) {
      // Already moving: the earlier m_nextState is kept.
      case AI_MOVE_TOPOS:
      case AI_FIND_PATH:
        break;
      case AI_USERHERO_STANDBY:
      case AI_USERHERO_MOVE_TOPOS:
      case AI_USERHERO_FIND_PATH:
      case AI_USERHERO_FIND_KEYPOS:
        // No grace here, so UserHeroHandleEnemy may run at the next check. A user hero goes to its
        // own move states and returns, so it never enters AI_MOVE_TOPOS and m_nextState is not
        // touched.
        m_fUseTime1 = 0.0F;
        if (!IsPosClear(pTargetChar.vTargetPos))
          m_state = EAIState.AI_USERHERO_FIND_PATH;
        else {
          m_state = EAIState.AI_USERHERO_MOVE_TOPOS;
        }
        // fPosDist as left by SetTargetPos. Beyond 18 the followers are told to move.
        if (pTargetChar.fPosDist > 18.0F)
          pTargetChar.heroProp.FollowersMustMove(false,0.0F);
        return;
      case AI_USERHERO_ATTACK:
      case AI_USERHERO_FIGHT:
      case AI_USERHERO_GOTO_INTRUDER:
        pTargetChar.bUnderAttack = false;
        pTargetChar.pTargetAttack = null;
        pTargetChar.heroProp.pIntruder = null;
        // The user-hero move states add fdTime and look for enemies only once this is above zero.
        // An order given during a fight therefore keeps the hero from re-engaging for 2.1 s.
        m_fUseTime1 = -2.1F;
        if (!IsPosClear(pTargetChar.vTargetPos))
          m_state = EAIState.AI_USERHERO_FIND_PATH;
        else {
          m_state = EAIState.AI_USERHERO_MOVE_TOPOS;
        }
        if (pTargetChar.fPosDist > 18.0F)
          pTargetChar.heroProp.FollowersMustMove(true,pTargetChar.prop.fSpeed);
        return;
      case AI_FOLLOW:
      case AI_FOLLOW_FIGHT:
      case AI_FOLLOW_ATTACK:
        // Leaving a hero gives up the follow slot. After arriving, the follower looks for a hero
        // again.
        if (pCharToFollow != null) {
          pCharToFollow.control.heroProp.DisableFollowerPos(this);
          pCharToFollow = null;
        }
        m_nextState = EAIState.AI_LOOKFOR_HERO;
        break;
      case AI_DEFEND_PATROL:
      case AI_DEFEND_ALERT:
      case AI_DEFEND:
        m_nextState = EAIState.AI_LOOKFOR_QUEEN;
        break;
      case AI_LOOKFOR_FOLLOWER:
      case AI_GOTO_TARGET:
      case AI_DO_MAGIC:
      case AI_CIVIL_FOLLOW:
        m_nextState = EAIState.AI_LOOKFOR_FOLLOWER;
        break;
      default:
        // Other states resume themselves after arriving.
        m_nextState = m_state;
        break;
      }
      // Blocked straight line: walk the node graph first. AI_FIND_PATH switches to AI_MOVE_TOPOS
      // once the target is clear.
      if (!IsPosClear(pTargetChar.vTargetPos)) {
        m_state = EAIState.AI_FIND_PATH;
        return;
      }
      break;
    case AI_HOLD_POST:
      // Needs m_pCurNode set, because the post is the current node.
      pTargetChar.SetTargetPos(m_pCurNode.vPosition);
      break;
    case AI_USERHERO_ATTACK:
      pTargetChar.pTargetAttack = ((CCharController)data);
      // fTimeForAttack grows while the target escapes, and the attack ends past 1.6. Starting at
      // -1 allows up to 2.6 s of escaping.
      pTargetChar.heroProp.fTimeForAttack = -1.0F;
      pTargetChar.heroProp.FollowersBeNormal();
      break;
    case AI_USERHERO_ACTIVATE_KEY:
      // Ignored when all keys are active, when already activating, or when the key at that
      // position already belongs to this clan.
      if (CLevel.AllKeysActive() || m_state == EAIState.AI_USERHERO_ACTIVATE_KEY
        || CLevel.keyOwners[CLevel.GetKeyOwnerIndex((CVector3)data)] == pTargetChar.iClan) {
        return;
      }
      pTargetChar.SetTargetPos((CVector3)data);
      // If the spot is not reachable in a straight line, the hero paths to it first.
      // AI_USERHERO_FIND_KEYPOS then enters activation with the same steps as below.
      if (!IsPosClear(pTargetChar.vTargetPos)) {
        StartFindPath(true);
        m_state = EAIState.AI_USERHERO_FIND_KEYPOS;
        return;
      }
      // The position order stays set during activation. Control clears it when activation ends or
      // the hero engages an enemy.
      pTargetChar.heroProp.iOrders |= SHeroProp.ORDER_KEEP_POSITION;
      m_fUseTime2 = 0.0F;
      AlertKeyOwner();
      // When CMPGP.MPState is 1, the start is announced with the clan as one byte through
      // SendMessageUnreliable. The finish in Control uses SendMessage instead.
      if (CMPGP.MPState == 1) {
        byte[] msg = {SNetworkMessage.NMSG_INFECT_STARTED, (byte)pTargetChar.iClan};
        UI.g_GPServices.SendMessageUnreliable(msg);
      }
      break;
    case AI_OPPOHERO_PREPARE:
      // Stores the queen to circle. Unlike the states below, no path is started.
      this.pCharToFollow = ((SHoldChar)data);
      break;
    case AI_OPPOHERO_FIND_FOLLOWER:
    case AI_OPPOHERO_GOTO_FOLLOWER:
    case AI_OPPOHERO_GETBACK_NOFIGHT:
    case AI_OPPOHERO_GETBACK:
    case AI_OPPOHERO_AGGRESSION:
      // The data is an SHoldChar. The path aims at its current position, and Control re-aims at it
      // on later checks.
      this.pCharToFollow = ((SHoldChar)data);
      pTargetChar.SetTargetPos(this.pCharToFollow.control.vPosition);
      StartFindPath(true);
      break;
    case AI_OPPOHERO_FIND_KEYPOS:
    case AI_OPPOHERO_GOTO_KEYPOS:
      // Resets the dwell time that AI_OPPOHERO_GOTO_KEYPOS counts at the spot.
      m_fUseTime2 = 0.0F;
      pTargetChar.SetTargetPos((CVector3)data);
      StartFindPath(true);
      break;
    case AI_LOOKFOR_HERO:
    case AI_AROUND_QUEEN:
    case AI_LOOKFOR_FOLLOWER:
      // These states call MoveAroundQueen with a stop time of 5. Five plus one frame's fdTime
      // already passes the wait, so the first spot is chosen on the next call.
      m_fUseTime1 = 5.0F;
      break;
    case AI_FOLLOW_ATTACK:
      pTargetChar.pTargetAttack = ((CCharController)data);
      break;
    case AI_DEFEND_PATROL:
      this.pCharToFollow = ((SHoldChar)data);
      // Same effect for MoveAroundQueen(1, ...) in AI_DEFEND_PATROL.
      m_fUseTime1 = 1.0F;
      break;
    default:
      break;
    }
    m_state = newState;
  }
  /**
   * Casts a ray in XY from the character toward vPos against CLevel.pVerObstacles. The spot is
   * blocked when the first hit lies within the distance plus the character's radius plus 1.
   * Example: radius 0.5, target 10 away, hit at 11 gives 11 <= 11.5, so the result is false.
   */
  public boolean IsPosClear(CVector3 vPos){
		m_vUse1.Set(vPos.X - pTargetChar.vPosition.X, vPos.Y - pTargetChar.vPosition.Y, 0.0F);
		// One-element array that receives the hit distance from NearestIntersectPos.
		float fDistToObs[]=new float[1];
		float fDistToPos=m_vUse1.Normalize();
	    if ((CLevel.pVerObstacles.NearestIntersectPos(pTargetChar.vPosition, m_vUse1, fDistToObs, null,true)) && 
		      (pTargetChar.fRadius + fDistToPos + 1.0F >= fDistToObs[0]))
		      {
		        return false;
		      }
		return true;
	}
  /**
   * Line-of-sight test against pCharClearObs, a different obstacle set from IsPosClear's, with no
   * radius margin. Anything nearer than 7 counts as visible; farther, it is visible when the ray
   * hits nothing or hits beyond the character.
   */
  public boolean IsCharClear(CVector3 vPos){
		m_vUse1.Set(vPos.X - pTargetChar.vPosition.X, vPos.Y - pTargetChar.vPosition.Y, 0.0F);
		float fDistToObs[]=new float[1];
		float fDistToPos=m_vUse1.Normalize();
		if ((fDistToPos < 7.0F) || 
		      (!CLevel.pCharClearObs.NearestIntersectPos(pTargetChar.vPosition, m_vUse1, fDistToObs, null,true)) || 
		      (fDistToPos < fDistToObs[0])) {
		  return true;
		}
		return false;
  }
  /**
   * Writes a point around pCharToFollow into vOut; pCharToFollow must be set, and pTargetAttack
   * too for mode 2. Mode 1 gives the point fMaxDis from it toward this character, mode 2 the point
   * fMaxDis from it toward the attack target, and any other mode a random point.
   */
  public void GetPosAroundChar(CVector3 vOut, float fMaxDis, int iMode) {
    int i;
    if (iMode == 1) {
      vOut.X = (pTargetChar.vPosition.X - this.pCharToFollow.control.vPosition.X);
      vOut.Y = (pTargetChar.vPosition.Y - this.pCharToFollow.control.vPosition.Y);
      vOut.Z = 0.0F;
      vOut.Normalize();
      vOut.X *= fMaxDis;
      vOut.Y *= fMaxDis;
      vOut.X += this.pCharToFollow.control.vPosition.X;
      vOut.Y += this.pCharToFollow.control.vPosition.Y;
    } else if (iMode == 2) {
      vOut.X = (pTargetChar.pTargetAttack.vPosition.X - this.pCharToFollow.control.vPosition.X);
      vOut.Y = (pTargetChar.pTargetAttack.vPosition.Y - this.pCharToFollow.control.vPosition.Y);
      vOut.Z = 0.0F;
      vOut.Normalize();
      vOut.X *= fMaxDis;
      vOut.Y *= fMaxDis;
      vOut.X += this.pCharToFollow.control.vPosition.X;
      vOut.Y += this.pCharToFollow.control.vPosition.Y;
    } else {
      // Random rotation of i / 100 radians with i from -235 to 235, so within about ±2.35 rad of
      // the direction from the followed character to this one.
      i = G.RandomNumber(-235, 235);
      float fTheta = i / 100.0F;
      float fCT = (float)Math.cos(fTheta);
      float fST = (float)Math.sin(fTheta);
      float fX = pTargetChar.vPosition.X - this.pCharToFollow.control.vPosition.X;
      float fY = pTargetChar.vPosition.Y - this.pCharToFollow.control.vPosition.Y;
      // fTheta is reused here as the length that normalizes fX and fY.
      fTheta = (float)Math.sqrt(fX * fX + fY * fY);
      fX /= fTheta;
      fY /= fTheta;
      // Radius in tenths. Mode 3 picks from fMaxDis - 3 to fMaxDis; other modes pick from both
      // radii plus 1 to fMaxDis, e.g. radii 1 and 0.5 with fMaxDis 7.8 give 2.5 to 7.8.
      if (iMode == 3)
      {
        i = G.RandomNumber((int)((fMaxDis - 3.0F) * 10.0F), (int)(fMaxDis * 10.0F));
      }
      else i = G.RandomNumber((int)((this.pCharToFollow.control.fRadius + pTargetChar.fRadius + 1.0F) * 10.0F), (int)(fMaxDis * 10.0F));
      fTheta = i / 10.0F;
      // Rotates the unit direction by the random angle, scales it by the radius, then offsets it
      // from the followed character.
      vOut.X = ((fX * fCT - fY * fST) * fTheta);
      vOut.Y = ((fX * fST + fY * fCT) * fTheta);
      vOut.Z = 0.0F;
      vOut.X += this.pCharToFollow.control.vPosition.X;
      vOut.Y += this.pCharToFollow.control.vPosition.Y;
    }
  }
  public int GetCommonState(){
    return m_iCommonState;
  }
  /**
   * Runs one frame: ages the enemy memory, lets the current state decide transitions and actions,
   * then sends m_iControl to the character. Only AI_DO_MAGIC returns early with its own call; all
   * other states reach the call after the switch. A new state's own case first runs on the next
   * frame.
   */
  public void Control(){
    m_iControl = 0;
    m_iCommonState = COMMON_FREE;
    if (this.m_EnemyPoses != null) {
      ControlEnemyPoses();
    }
    switch (m_state) {
    // Arrival switches to the m_nextState that ChangeState chose. Queens also check for capture
    // once a second while moving.
    case AI_MOVE_TOPOS:
      m_iCommonState = COMMON_MOVING;
      if (pTargetChar.fPosDist < DIST_TO_CHANGE_STATE) {
        m_state = m_nextState;
      }
      if (((pTargetChar.iCaps & CCharController.CAP_QUEEN) > 0) && 
        (CheckTime(1.0F))) {
        QueenCheckForOwner();
      }
      m_iControl |= ACT_MOVE | ACT_USE_POS;
      break;
    case AI_FIND_PATH:
      // FindPath sets the move bits, steers along nodes, and switches to AI_MOVE_TOPOS when a node
      // change finds the target clear.
      FindPath(EAIState.AI_MOVE_TOPOS, true);
      if (((pTargetChar.iCaps & CCharController.CAP_QUEEN) > 0) && 
        (CheckTime(1.0F)))
      {
        QueenCheckForOwner();
      }
      break;
    case AI_ATTACK:
      // A target that walks away is dropped here rather than chased.
      if ((pTargetChar.pTargetAttack == null) || (EnemyEscapes(pTargetChar.pTargetAttack))) {
        pTargetChar.pTargetAttack = null;
        pTargetChar.bUnderAttack = false;
        m_state = m_nextState;
        // Setting the timer to CHECK_INTERVAL makes the next CheckTime(0.4) in the resumed state
        // fire at once.
        m_fCheckTime = CHECK_INTERVAL;
      } else {
        if (pTargetChar.fTargetDist < FightDistance())
          m_state = EAIState.AI_FIGHT;
        // ACT_ATTACK | ACT_MOVE approaches the target.
        m_iControl |= ACT_ATTACK | ACT_MOVE;
      }
      break;
    case AI_FIGHT:
      Fight(m_nextState, EAIState.AI_ATTACK);
      break;
    case AI_PATROL:
      m_iCommonState = COMMON_MOVING;
      // Patrol scans every 0.5 s and only attacks enemies nearer than 17.
      if (CheckTime(0.5F)) {
        EnemyPower(false);
        if ((pTargetChar.pTargetAttack != null) && (this.m_fMinDistToEnemy < 17.0F)) {
          m_nextState = m_state;
          m_state = EAIState.AI_ATTACK;
          break;
        }
      }
      m_iControl |= ACT_MOVE;
      ManagePath(0);
      ControlDirection(AI_MAX_CORNER_TOLERANCE);
      break;
    case AI_HOLD_POST:
      // A target already present is attacked at once. The post's own scans only attack enemies
      // within 5.
      if (pTargetChar.pTargetAttack != null) {
        m_nextState = m_state;
        m_state = EAIState.AI_ATTACK;
        break;
      }if (CheckTime(CHECK_INTERVAL)) {
        EnemyPower(false);
        if ((pTargetChar.pTargetAttack != null) && (this.m_fMinDistToEnemy < 5.0F)) {
          m_nextState = m_state;
          m_state = EAIState.AI_ATTACK;
          break;
        }
      }
      // Squared distance over 1 means more than one unit from the post.
      if (CMath.DistXYPow2(pTargetChar.vPosition, m_pCurNode.vPosition) > 1.0F)
        m_iControl |= ACT_MOVE | ACT_USE_POS;
      break;
    case AI_QUEEN_STAND:
      if (CheckTime(1.0F)) {
        QueenCheckForOwner();
      }
      break;
    case AI_USERHERO_STANDBY:
      if (CheckTime(CHECK_INTERVAL)) {
        UserHeroHandleEnemy();
      }
      break;
    case AI_USERHERO_MOVE_TOPOS:
      // After an order given during a fight, m_fUseTime1 starts at -2.1, and while it is negative
      // the target stays cleared instead of being scanned.
      m_fUseTime1 += ISGlobal.fdTime;
      if (m_fUseTime1 > 0.0F) {
        if (CheckTime(CHECK_INTERVAL))
          UserHeroHandleEnemy();
      }
      else {
        pTargetChar.bUnderAttack = false;
        pTargetChar.pTargetAttack = null;
      }
      // Within 1.5 of the goal the hero already reports COMMON_FREE, so followers waiting for a
      // non-moving hero may fight from then on.
      if (pTargetChar.fPosDist > 1.5F) {
        m_iCommonState = COMMON_MOVING;
      }
      if (pTargetChar.fPosDist < DIST_TO_CHANGE_STATE) {
        m_state = EAIState.AI_USERHERO_STANDBY;
        pTargetChar.heroProp.FollowersBeNormal();
      }
      if (pTargetChar.heroProp.FollowerMissing()) {
        // The hero slows down while a follower is missing.
        m_iControl |= ACT_SLOW;
      }
      m_iControl |= ACT_MOVE | ACT_USE_POS;
      break;
    case AI_USERHERO_FIND_PATH:
      m_fUseTime1 += ISGlobal.fdTime;
      if (m_fUseTime1 > 0.0F) {
        if (CheckTime(CHECK_INTERVAL))
          UserHeroHandleEnemy();
      } else {
        pTargetChar.bUnderAttack = false;
        pTargetChar.pTargetAttack = null;
      }
      FindPath(EAIState.AI_USERHERO_MOVE_TOPOS, true);
      if (pTargetChar.heroProp.FollowerMissing()) {
        m_iControl |= ACT_SLOW;
      }
      break;
    // The user hero chases its target. Line of sight is rechecked every 0.4 s, and an escaping
    // target is followed until fTimeForAttack passes 1.6.
    case AI_USERHERO_ATTACK:
      m_iCommonState = COMMON_ATTACK;
      if (pTargetChar.pTargetAttack == null) {
        pTargetChar.bUnderAttack = false;
        m_state = EAIState.AI_USERHERO_STANDBY;
        m_fCheckTime = CHECK_INTERVAL;
        break;
      }if (CheckTime(CHECK_INTERVAL)) {
        if (!IsCharClear(pTargetChar.pTargetAttack.vPosition)) {
          pTargetChar.bUnderAttack = false;
          m_state = EAIState.AI_USERHERO_STANDBY;
          m_fCheckTime = CHECK_INTERVAL;
          pTargetChar.pTargetAttack = null;
          pTargetChar.heroProp.pIntruder = null;
          break;
        }
      }
      if (pTargetChar.fTargetDist < FightDistance())
        m_state = EAIState.AI_USERHERO_FIGHT;
      else if (EnemyEscapes(pTargetChar.pTargetAttack)) {
        pTargetChar.heroProp.fTimeForAttack += ISGlobal.fdTime;
        pTargetChar.bUnderAttack = false;
        if (pTargetChar.heroProp.fTimeForAttack > 1.6F) {
          m_state = EAIState.AI_USERHERO_STANDBY;
          pTargetChar.pTargetAttack = null;
          pTargetChar.heroProp.pIntruder = null;
          pTargetChar.heroProp.FollowersMustMove(false,0.0F);
        }
      }
      if (pTargetChar.heroProp.FollowerMissing()) {
        m_iControl |= ACT_SLOW;
      }
      m_iControl |= ACT_ATTACK | ACT_MOVE;
      break;
    case AI_USERHERO_FIGHT:
      // While the target stays engaged the chase timer is reset, so a following AI_USERHERO_ATTACK
      // gets the full 1.6 s.
      if ((pTargetChar.pTargetAttack != null) && (!EnemyEscapes(pTargetChar.pTargetAttack))) {
        pTargetChar.heroProp.fTimeForAttack = 0.0F;
      }
      Fight(EAIState.AI_USERHERO_STANDBY, EAIState.AI_USERHERO_ATTACK);
      break;
    case AI_USERHERO_GOTO_INTRUDER:
      m_iCommonState = COMMON_ATTACK;
      m_fUseTime2 += ISGlobal.fdTime;
      if (m_fUseTime2 > 2.0F) {
        pTargetChar.heroProp.pIntruder = null;
      }
      if (pTargetChar.heroProp.pIntruder == null) {
        m_state = EAIState.AI_USERHERO_STANDBY;
        break;
      }
      if (CheckTime(CHECK_INTERVAL)) {
        UserHeroHandleEnemy();
      }
      // The intruder is chased for at most 2 s
      // without reaching a fight.
      m_iControl |= ACT_ATTACK | ACT_USE_POS | ACT_MOVE;
      break;
    case AI_USERHERO_FIND_KEYPOS:
      // Until m_fUseTime1 passes 1 the target stays cleared; after that, checks look for enemies.
      m_fUseTime1 += ISGlobal.fdTime;
      if (m_fUseTime1 > 1.0F) {
        if (CheckTime(CHECK_INTERVAL))
          UserHeroHandleEnemy();
      } else {
        pTargetChar.bUnderAttack = false;
        pTargetChar.pTargetAttack = null;
      }
      // Within 20 units (400 squared), a node change with a clear line to the spot starts
      // activation. Farther away, FindPath keeps the current state and skips that test.
      if (CMath.DistXYPow2(pTargetChar.vPosition, pTargetChar.vTargetPos) < 400.0F) {
        if (FindPath(EAIState.AI_USERHERO_ACTIVATE_KEY, true)) {
          pTargetChar.heroProp.iOrders |= SHeroProp.ORDER_KEEP_POSITION;
          m_fUseTime2 = 0.0F;
          AlertKeyOwner();
          if (CMPGP.MPState == 1) {
            byte[] msg = {SNetworkMessage.NMSG_INFECT_STARTED, (byte)pTargetChar.iClan};
            UI.g_GPServices.SendMessageUnreliable(msg);
          }
        }
      } else {
        FindPath(m_state, false);
      }
      // Ends the key task once CLevel.AllKeysActive() is true.
      UserHeroHandleDefeat();
      if (pTargetChar.heroProp.FollowerMissing()) {
        m_iControl |= ACT_SLOW;
      }
      break;
    case AI_USERHERO_ACTIVATE_KEY:
      m_iCommonState = COMMON_ACTIVATING;
      UserHeroHandleDefeat();
      // Time counts only while standing within 0.3 of the spot, e.g. after 4 s the ratio is 0.4.
      if (pTargetChar.fPosDist < 0.3F) {
        m_iControl |= ACT_ACTIVATE;
        m_fUseTime2 += ISGlobal.fdTime;
        pTargetChar.heroProp.pNoron.fActivationRatio = (m_fUseTime2 / KEY_ACTIVATION_TIME);
        if (pTargetChar.iClan == G.g_iUserClan)
          pTargetChar.heroProp.pNoron.SetNoronColor(1, false);
        else {
          pTargetChar.heroProp.pNoron.SetNoronColor(2, false);
        }
        // Finishing clears the position order, activates the key, resets the ratio and returns to
        // standby. The network message carries clan and key index through SendMessage.
        if (m_fUseTime2 > KEY_ACTIVATION_TIME) {
          pTargetChar.heroProp.iOrders &= ~SHeroProp.ORDER_KEEP_POSITION;
          CLevel.ActivateKey(pTargetChar.vPosition, pTargetChar.iClan);
          m_state = EAIState.AI_USERHERO_STANDBY;
          if (pTargetChar.iClan == G.g_iUserClan)
            pTargetChar.heroProp.pNoron.SetNoronColor(1, true);
          else {
            pTargetChar.heroProp.pNoron.SetNoronColor(2, true);
          }
          pTargetChar.heroProp.pNoron.fActivationRatio = 0.0F;
          UI.AddMessage(UI.EMessageType.MSG_WE_INFECTED_AKEY, ISGlobal.context.getString(R.string.msg_key_infected_forus), 4.0F);
          if (CMPGP.MPState == 1) {
            byte[] msg = {SNetworkMessage.NMSG_INFECT_FINISHED, (byte)pTargetChar.iClan,
                (byte)CLevel.GetKeyOwnerIndex(pTargetChar.vPosition)};
            UI.g_GPServices.SendMessage(msg);
          }
          break;
        }
      }
      else if (UserHeroHandleEnemy()) {
        // If pushed off the spot and the hero engages an enemy, it gives up holding position.
        pTargetChar.heroProp.iOrders &= ~SHeroProp.ORDER_KEEP_POSITION;
      }
      m_iControl |= ACT_NOCD | ACT_USE_POS | ACT_MOVE;
      break;
    case AI_OPPOHERO_PREPARE:
      // MoveAroundQueen leaves no queen to follow once the clan's queen near the hero is captured.
      if (this.pCharToFollow == null) {
        OppoHeroEvalSituation();
        break;
      }
      // 321.1 is about 17.92 squared, while GETBACK re-enters this state below about 17.44
      // (304.2). The gap keeps the hero from switching back and forth between the two.
      if (CMath.DistXYPow2(pTargetChar.vPosition, this.pCharToFollow.control.vPosition) > 321.1F) {
        ChangeState(EAIState.AI_OPPOHERO_GETBACK_NOFIGHT, this.pCharToFollow);
        break;
      }
      // Waits 6 s between walks to random points up to 16.9 from the queen. Passing false lets
      // MoveAroundQueen pick the nearest queen within 26 again each cycle.
      MoveAroundQueen(6.0F, 16.9F, false);
      if (CheckTime(CHECK_INTERVAL))
      {
        OppoHeroHandleEnemy(true);
      }
      break;
    case AI_OPPOHERO_FIND_FOLLOWER:
      // Within 30 units (900 squared), a node change with a clear line switches to
      // AI_OPPOHERO_GOTO_FOLLOWER.
      if (CMath.DistXYPow2(pTargetChar.vPosition, pTargetChar.vTargetPos) < 900.0F) {
        FindPath(EAIState.AI_OPPOHERO_GOTO_FOLLOWER, true);
      } else {
        FindPath(m_state, false);
      }
      if (pTargetChar.heroProp.FollowerMissing()) {
        m_iControl |= ACT_SLOW;
      }
      if (CheckTime(CHECK_INTERVAL)) {
        // While follower slots remain, the hero retargets the nearest free follower; otherwise it
        // re-plans.
        if (pTargetChar.heroProp.GetNumFollowers() < pTargetChar.heroProp.GetNumFollowersPos()) {
          this.pCharToFollow = pTargetChar.heroProp.pCAI.GetNearestFreeFollower(pTargetChar.vPosition);
          if (this.pCharToFollow != null) {
            pTargetChar.SetTargetPos(this.pCharToFollow.control.vPosition);
            OppoHeroHandleEnemy(true);
          } else {
            OppoHeroEvalSituation();
          }
        }
        else OppoHeroEvalSituation();
      }
      break;
    case AI_OPPOHERO_GOTO_FOLLOWER:
      m_iCommonState = COMMON_MOVING;
      if (CheckTime(CHECK_INTERVAL)) {
        SHoldChar pTmpHC;
        // With all slots full the hero re-plans. If the nearest free follower is another one, or
        // this one is out of sight, the search restarts with it.
        if (pTargetChar.heroProp.GetNumFollowers() >= pTargetChar.heroProp.GetNumFollowersPos()) {
          OppoHeroEvalSituation();
          break;
        }
        pTmpHC = pTargetChar.heroProp.pCAI.GetNearestFreeFollower(pTargetChar.vPosition);
        if (pTmpHC != null) {
          if ((pTmpHC == this.pCharToFollow) && (IsCharClear(pTmpHC.control.vPosition))) {
            pTargetChar.SetTargetPos(this.pCharToFollow.control.vPosition);
            OppoHeroHandleEnemy(true);
          } else {
            ChangeState(EAIState.AI_OPPOHERO_FIND_FOLLOWER, pTmpHC);
            break;
          }
        }
        else {
          OppoHeroEvalSituation();
          break;
        }
      }
      m_iControl |= ACT_MOVE | ACT_USE_POS;
      break;
    case AI_OPPOHERO_GETBACK:
    case AI_OPPOHERO_GETBACK_NOFIGHT:
      // Within about 17.44 of the queen, with a clear line, the hero settles into
      // AI_OPPOHERO_PREPARE.
      if (CMath.DistXYPow2(pTargetChar.vPosition, this.pCharToFollow.control.vPosition) < 304.19998F) {
        if (FindPath(EAIState.AI_OPPOHERO_PREPARE, true)) {
          pTargetChar.heroProp.fTimeToChangeState = 10.0F;
          // 7.01 is past the 6 + 1 s window of MoveAroundQueen(6, ...): it starts the timer in
          // the moving phase, so the hero walks at once instead of waiting.
          m_fUseTime1 = 7.01F;
          break;
        }
      } else FindPath(m_state, false);

      if (pTargetChar.heroProp.FollowerMissing()) {
        m_iControl |= ACT_SLOW;
      }
      if (CheckTime(CHECK_INTERVAL)) {
        // The queen now belongs to another clan and this clan still has queens. The hero plans
        // again, with m_nextState set so that OppoHeroEvalStates reports a goal.
        if ((this.pCharToFollow.control.iClan != pTargetChar.iClan) && 
          (pTargetChar.heroProp.pCAI.queens.size() > 0)) {
          m_nextState = EAIState.AI_OPPOHERO_FIND_FOLLOWER;
          OppoHeroEvalSituation();
          break;
        }
        pTargetChar.SetTargetPos(this.pCharToFollow.control.vPosition);
        // AI_OPPOHERO_GETBACK_NOFIGHT only re-aims and does not look for enemies.
        if (m_state != EAIState.AI_OPPOHERO_GETBACK_NOFIGHT) {
          OppoHeroHandleEnemy(true);
        }
      }
      break;
    case AI_OPPOHERO_AGGRESSION:
      // Walks the node graph toward the enemy queen held in pCharToFollow, without a switch to
      // another state.
      FindPath(m_state, false);
      if (pTargetChar.heroProp.FollowerMissing()) {
        m_iControl |= ACT_SLOW;
      }
      if (CheckTime(CHECK_INTERVAL)) {
        SHoldChar pTmpQC;
        // Once fTimeToChangeState is under 0.11 and an own queen lies within 13, the hero returns
        // to guard it, with fTimeToChangeState set to 5.
        if (pTargetChar.heroProp.fTimeToChangeState < 0.11F) {
          pTmpQC = pTargetChar.heroProp.pCAI.GetNearestQueen(pTargetChar.vPosition);
          if ((pTmpQC != null) && (CMath.DistXYPow2(pTargetChar.vPosition, pTmpQC.control.vPosition) < MAX_DIST_AWAY_QUEENP2)) {
            ChangeState(EAIState.AI_OPPOHERO_PREPARE, pTmpQC);
            pTargetChar.heroProp.fTimeToChangeState = 5.0F;
            m_fUseTime1 = 7.01F;
            break;
          }
        }
        // Re-aims at the queen's position once the current goal is within 13.
        if (CMath.DistXYPow2(pTargetChar.vTargetPos, pTargetChar.vPosition) < 169.0F) {
          pTargetChar.SetTargetPos(this.pCharToFollow.control.vPosition);
        }
        OppoHeroHandleDefeat();
        OppoHeroHandleEnemy(true);
      }
      break;
    case AI_OPPOHERO_FIND_KEYPOS:
      // Within about 14.14 (200 squared), a node change with a clear line starts the approach to
      // the spot.
      if (CMath.DistXYPow2(pTargetChar.vPosition, pTargetChar.vTargetPos) < 200.0F) {
        if (FindPath(EAIState.AI_OPPOHERO_GOTO_KEYPOS, true))
        {
          m_fUseTime2 = 0.0F;
          break;
        }
      }
      else {
        FindPath(m_state, false);
      }
      if (pTargetChar.heroProp.FollowerMissing()) {
        m_iControl |= ACT_SLOW;
      }
      if (CheckTime(CHECK_INTERVAL)) {
        OppoHeroHandleDefeat();
        if (!OppoHeroHandleEnemy(true)) {
          // With no enemy to handle, the hero heads for this clan's key that AlertKeyOwner
          // reported, if any.
          OppoHeroDefendKey();
        }
      }
      break;
    case AI_OPPOHERO_GOTO_KEYPOS:
      m_iCommonState = COMMON_MOVING;
      // After more than 1 s within 0.3 of the spot, the hero aims at the nearest key node and
      // starts activating.
      if (pTargetChar.fPosDist < 0.3F) {
        m_fUseTime2 += ISGlobal.fdTime;
        if (m_fUseTime2 > 1.0F) {
          pTargetChar.SetTargetPos(GetNearestKey(pTargetChar.vPosition).vPosition);
          pTargetChar.heroProp.iOrders |= SHeroProp.ORDER_KEEP_POSITION;
          m_state = EAIState.AI_OPPOHERO_ACTIVATE_KEY;
          m_fUseTime2 = 0.0F;
          AlertKeyOwner();
          break;
        }
      }
      if (CheckTime(CHECK_INTERVAL)) {
        OppoHeroHandleDefeat();
        if (!OppoHeroHandleEnemy(true)) {
          OppoHeroDefendKey();
        }
      }
      if (pTargetChar.heroProp.FollowerMissing()) {
        m_iControl |= ACT_SLOW;
      }
      m_iControl |= ACT_MOVE | ACT_USE_POS;
      break;
    case AI_OPPOHERO_ACTIVATE_KEY:
      m_iCommonState = COMMON_ACTIVATING;
      OppoHeroHandleDefeat();
      if (pTargetChar.fPosDist < 0.3F) {
        pTargetChar.heroProp.pNoron.fActivationRatio = (m_fUseTime2 / KEY_ACTIVATION_TIME);
        m_iControl |= ACT_ACTIVATE;
        m_fUseTime2 += ISGlobal.fdTime;
        pTargetChar.heroProp.pNoron.SetNoronColor(pTargetChar.heroProp.iNoronColor, false);
        if (m_fUseTime2 > KEY_ACTIVATION_TIME) {
          pTargetChar.heroProp.iOrders &= ~SHeroProp.ORDER_KEEP_POSITION;
          // Finishing clears the position order, activates the key and plans the next goal. No
          // network message is sent on this path.
          CLevel.ActivateKey(pTargetChar.vPosition, pTargetChar.iClan);
          OppoHeroEvalSituation();
          pTargetChar.heroProp.pNoron.SetNoronColor(pTargetChar.heroProp.iNoronColor, true);
          pTargetChar.heroProp.pNoron.fActivationRatio = 0.0F;
          UI.AddMessage(UI.EMessageType.MSG_KEY_INFECTED, ISGlobal.context.getString(R.string.msg_key_infected), 4.0F);
          break;
        }
      }
      else if (OppoHeroHandleEnemy(true)) {
        pTargetChar.heroProp.iOrders &= ~SHeroProp.ORDER_KEEP_POSITION;
      }
      m_iControl |= ACT_NOCD | ACT_USE_POS | ACT_MOVE;
      break;
    case AI_OPPOHERO_ESCAPE:
      m_iCommonState = COMMON_MOVING;
      // Every 0.4 s: with exactly one queen left within 13, the hero stops fleeing and guards it;
      // otherwise it picks the node that best follows the avoid direction.
      if (CheckTime(CHECK_INTERVAL)) {
        SHoldChar pTmpQC;
        if (pTargetChar.heroProp.pCAI.queens.size() == 1) {
          pTmpQC = pTargetChar.heroProp.pCAI.GetNearestQueen(pTargetChar.vPosition);
          if ((pTmpQC != null) && (CMath.DistXYPow2(pTargetChar.vPosition, pTmpQC.control.vPosition) < MAX_DIST_AWAY_QUEENP2)) {
            ChangeState(EAIState.AI_OPPOHERO_PREPARE, pTmpQC);
            pTargetChar.heroProp.fTimeToChangeState = 10.0F;
            m_fUseTime1 = 7.01F;
            pTargetChar.heroProp.FollowersBeNormal();
            break;
          }
        }
        SDGNode pDG;
        // EnemyPower refreshes m_EnemyPoses through AddEnemyPos before CalcAvoidDir reads them.
        EnemyPower(false);
        CalcAvoidDir(this.vChooseDir);
        pDG = GetBestNodeAlongDir(this.vChooseDir);
        if (pDG != null) {
          m_pNextNode = pDG;
        }
      }
      // The countdown is checked against 0.1: still outnumbered resets it to 1.0, so the next
      // decision comes 0.9 s later; otherwise the hero waits to heal.
      pTargetChar.heroProp.fTimeForEscape -= ISGlobal.fdTime;
      if (pTargetChar.heroProp.fTimeForEscape < 0.1F) {
        if (ContinueEscape())
          pTargetChar.heroProp.fTimeForEscape = 1.0F;
        else {
          // 0.41 exceeds CHECK_INTERVAL, so the first check in AI_OPPOHERO_WAIT_TO_HEAL fires on
          // the next frame.
          m_fCheckTime = 0.41F;
          m_state = EAIState.AI_OPPOHERO_WAIT_TO_HEAL;
          pTargetChar.heroProp.FollowersBeNormal();
        }
      }
      // EnemyPower above may have set a target. Clearing it every frame keeps the escaping hero
      // without an attack target.
      pTargetChar.pTargetAttack = null;
      m_iControl |= ACT_MOVE;
      // Mode 1 keeps choosing nodes along the avoid direction whenever a node is reached.
      ManagePath(1);
      ControlDirection(AI_MAX_CORNER_TOLERANCE);
      break;
    case AI_OPPOHERO_ATTACK:
      m_iCommonState = COMMON_ATTACK;
      // Lost target: if m_nextState holds a planned goal, the hero plans again; otherwise it
      // resumes m_nextState.
      if (pTargetChar.pTargetAttack == null) {
        pTargetChar.bUnderAttack = false;
        if (OppoHeroEvalStates())
          OppoHeroEvalSituation();
        else {
          m_state = m_nextState;
        }
        m_fCheckTime = CHECK_INTERVAL;
        break;
      }if (CheckTime(CHECK_INTERVAL)) {
        // OppoHeroAvoidFight runs EnemyPower, which replaces pTargetAttack, so the current target
        // is saved and restored to keep attacking it.
        CCharController pCC = pTargetChar.pTargetAttack;
        if (OppoHeroAvoidFight(40.0F)) {
          OppoHeroEscape();
          break;
        }
        pTargetChar.pTargetAttack = pCC;
      }
      if (pTargetChar.fTargetDist < FightDistance())
        m_state = EAIState.AI_OPPOHERO_FIGHT;
      else if (EnemyEscapes(pTargetChar.pTargetAttack)) {
        pTargetChar.heroProp.fTimeForAttack += ISGlobal.fdTime;
        // Stubborn heroes give up only when the target is over 18 away or after 1.6 s of escaping.
        // Other heroes give up at the first escape.
        if ((pTargetChar.heroProp.bStubborn && pTargetChar.fTargetDist > 18.0F) || (pTargetChar.heroProp.fTimeForAttack > 1.6F) || (!pTargetChar.heroProp.bStubborn)) {
          if (OppoHeroEvalStates())
            OppoHeroEvalSituation();
          else {
            m_state = m_nextState;
          }
          pTargetChar.pTargetAttack = null;
          pTargetChar.bUnderAttack = false;
          pTargetChar.heroProp.pIntruder = null;
          pTargetChar.heroProp.FollowersMustMove(false,0.0F);
          break;
        }
      }
      if (pTargetChar.heroProp.FollowerMissing()) {
        m_iControl |= ACT_SLOW;
      }
      m_iControl |= ACT_ATTACK | ACT_MOVE;
      break;
    case AI_OPPOHERO_FIGHT:
      if ((pTargetChar.pTargetAttack != null) && (!EnemyEscapes(pTargetChar.pTargetAttack))) {
        pTargetChar.heroProp.fTimeForAttack = 0.0F;
      }
      if (CheckTime(CHECK_INTERVAL)) {
        CCharController pCC = pTargetChar.pTargetAttack;
        if (OppoHeroAvoidFight(40.0F)) {
          OppoHeroEscape();
          break;
        }
        pTargetChar.pTargetAttack = pCC;
      }
      // Both end states are the attack state, which handles a lost target and chases one that
      // moved out of reach.
      Fight(EAIState.AI_OPPOHERO_ATTACK, EAIState.AI_OPPOHERO_ATTACK);
      break;
    case AI_OPPOHERO_GOTO_INTRUDER:
      m_iCommonState = COMMON_ATTACK;
      m_fUseTime2 += ISGlobal.fdTime;
      // The intruder is forgotten 2 s after the chase began.
      if (m_fUseTime2 > 2.0F) {
        pTargetChar.heroProp.pIntruder = null;
      }
      if (pTargetChar.heroProp.pIntruder == null) {
        if (OppoHeroEvalStates())
          OppoHeroEvalSituation();
        else
          m_state = m_nextState;
        break;
      }
      if (CheckTime(CHECK_INTERVAL)) {
        OppoHeroHandleEnemy(false);
      }
      m_iControl |= ACT_MOVE | ACT_USE_POS;
      break;
    case AI_OPPOHERO_PATROL:
      m_iCommonState = COMMON_MOVING;
      // Mode 0 wanders: each reached node picks a random forward connection.
      ManagePath(0);
      ControlDirection(AI_MAX_CORNER_TOLERANCE);
      if (pTargetChar.heroProp.FollowerMissing()) {
        m_iControl |= ACT_SLOW;
      }
      if (CheckTime(CHECK_INTERVAL)) {
        OppoHeroHandleEnemy(true);
      }
      m_iControl |= ACT_MOVE;
      break;
    case AI_OPPOHERO_WAIT_TO_HEAL:
      m_iCommonState = COMMON_MOVING;
      if (CheckTime(CHECK_INTERVAL)) {
        // Waits until hitpoints exceed 80, then plans or resumes m_nextState. Meanwhile it still
        // reacts to enemies, without storing this state in m_nextState.
        if (pTargetChar.prop.fHitpoint > 80.0F) {
          if (OppoHeroEvalStates()) {
            OppoHeroEvalSituation();
            m_pNextNode = GetNearestFwdDirNode(this.vChooseDir);
          } else {
            if ((m_nextState == EAIState.AI_OPPOHERO_GETBACK) || (m_nextState == EAIState.AI_OPPOHERO_GETBACK_NOFIGHT)) {
              // Returning to a queen recomputes the nodes toward vTargetPos, preferring forward
              // ones.
              StartFindPath(false);
            }
            m_state = m_nextState;
          }
        }
        else OppoHeroHandleEnemy(false); 
      }
      break;
    case AI_LOOKFOR_HERO:
      // Every 0.4 s the follower tries to join a hero within 18 that grants a slot, else checks
      // for enemies. Between checks it mills around the nearest queen.
      if (CheckTime(CHECK_INTERVAL)) {
        this.pCharToFollow = GetCharToFollow(MAX_DIST_AWAY_HERO, CCharController.CAP_HERO);
        if (this.pCharToFollow != null) {
          if (this.pCharToFollow.control.heroProp.GetFollowerPos(this)) {
            m_state = EAIState.AI_FOLLOW;
            break;
          }
          this.pCharToFollow = null;
        }
        if (FollowersCheckEnemy(false)) {
          break;
        }
      }
      MoveAroundQueen(5.0F, 16.9F, false);
      break;
    case AI_FOLLOW:
      if (this.pCharToFollow == null) {
        if ((pTargetChar.iCaps & CCharController.CAP_MAGICIAN) > 0)
          m_state = EAIState.AI_LOOKFOR_FOLLOWER;
        else
          m_state = EAIState.AI_LOOKFOR_HERO;
        break;
      }
      // fPosDist above 19 counts as losing the hero, and the slot is released.
      if (pTargetChar.fPosDist > 19.0F) {
        if ((pTargetChar.iCaps & CCharController.CAP_MAGICIAN) > 0)
          OnLoseHero(EAIState.AI_LOOKFOR_FOLLOWER);
        else
          OnLoseHero(EAIState.AI_LOOKFOR_HERO);
        break;
      }
      if (CheckTime(CHECK_INTERVAL)) {
        // The hero AI's m_iCommonState holds what its last Control call set. Followers scan for
        // enemies, escaping ones included, only while the hero is not moving.
        if ((this.pCharToFollow.ai.m_iCommonState != COMMON_MOVING) && (FollowersCheckEnemy(true))) {
          break;
        }
        // Casters with enough mana switch to AI_CIVIL_FOLLOW, which looks for spell targets:
        // boosters and slowers need over 100, healers over 45.
        if (((pTargetChar.iCaps & CCharController.CAP_BOOSTER) > 0) && (pTargetChar.prop.fMana > 100.0F)) {
          pTargetChar.pTargetAttack = null;
          m_state = EAIState.AI_CIVIL_FOLLOW;
        }
        else if (((pTargetChar.iCaps & CCharController.CAP_SLOWENEMY) > 0) && (pTargetChar.prop.fMana > 100.0F)) {
          m_state = EAIState.AI_CIVIL_FOLLOW;
        }
        else if (((pTargetChar.iCaps & CCharController.CAP_HEALER) > 0) && (pTargetChar.prop.fMana > 45.0F)) {
          m_state = EAIState.AI_CIVIL_FOLLOW;
        }
      }
      FollowHero();
      break;
    case AI_LOOKFOR_FOLLOWER:
      // Every 0.4 s, in this order: boost, freeze, heal, where a found target starts
      // AI_GOTO_TARGET with the matching variant. Non-defenders then try to join a hero within 18,
      // and last the nearest queen within 26 becomes pCharToFollow.
      if (CheckTime(CHECK_INTERVAL)) {
        if ((pTargetChar.iCaps & CCharController.CAP_BOOSTER) > 0) {
          GetCharToBoost();
          if (pTargetChar.pTargetAttack != null) {
            this.m_iStateVariant = 2;
            m_state = EAIState.AI_GOTO_TARGET;
            break;
          }
        }
        if ((pTargetChar.iCaps & CCharController.CAP_SLOWENEMY) > 0) {
          GetCharToFreeze();
          if (pTargetChar.pTargetAttack != null) {
            this.m_iStateVariant = 3;
            m_state = EAIState.AI_GOTO_TARGET;
            break;
          }
        }
        if ((pTargetChar.iCaps & CCharController.CAP_HEALER) > 0) {
          GetCharToHeal();
          if (pTargetChar.pTargetAttack != null) {
            this.m_iStateVariant = 1;
            m_state = EAIState.AI_GOTO_TARGET;
            break;
          }
        }
        if ((pTargetChar.iCaps & CCharController.CAP_DEFENDER) == 0) {
          this.pCharToFollow = GetCharToFollow(MAX_DIST_AWAY_HERO, CCharController.CAP_HERO);
          if (this.pCharToFollow != null) {
            if (this.pCharToFollow.control.heroProp.GetFollowerPos(this)) {
              m_state = EAIState.AI_CIVIL_FOLLOW;
              break;
            }
            this.pCharToFollow = null;
          }
        }
        this.pCharToFollow = GetCharToFollow(26.0F, CCharController.CAP_QUEEN);
      }
      // Defenders under attack fight, alongside the queen when one was found. With low mana they
      // go back to guarding it.
      if ((pTargetChar.iCaps & CCharController.CAP_DEFENDER) > 0) {
        if (pTargetChar.bUnderAttack) {
          if (this.pCharToFollow != null) {
            m_state = EAIState.AI_DEFEND_ALERT;
          }
          else m_state = EAIState.AI_FOLLOW_ATTACK;
          break;
        }
        if (this.pCharToFollow == null)
          break;
        // A healer guards once under 15 mana; a non-healer booster or slower guards under 100.
        if ((pTargetChar.iCaps & CCharController.CAP_HEALER) > 0) {
          if (pTargetChar.prop.fMana < 15.0F) {
            m_state = EAIState.AI_DEFEND_PATROL;
          }
        }
        else if (((pTargetChar.iCaps & CCharController.CAP_BOOSTER) > 0) && (pTargetChar.prop.fMana < 100.0F)) {
          m_state = EAIState.AI_DEFEND_PATROL;
        }
        else if (((pTargetChar.iCaps & CCharController.CAP_SLOWENEMY) > 0) && (pTargetChar.prop.fMana < 100.0F)) {
          m_state = EAIState.AI_DEFEND_PATROL;
        }
      }
      // Here pCharToFollow is the queen found at the last check, or null, and only with a queen
      // does the caster circle.
      if ((this.pCharToFollow != null))
        MoveAroundQueen(5.0F, 7.8F, false);
      break;
    case AI_GOTO_TARGET:
      m_iCommonState = COMMON_MOVING;
      // Healers drop a patient that no longer needs healing and re-rank patients every 0.4 s.
      if (this.m_iStateVariant == 1) {
        if ((pTargetChar.pTargetAttack != null) && (!CharNeedsHeal(pTargetChar.pTargetAttack))) {
          pTargetChar.pTargetAttack = null;
          OutOfDoMagic();
          break;
        }
        if (CheckTime(CHECK_INTERVAL)) {
          GetCharToHeal();
        }
      }
      // Under 1 mana the caster gives up the spell.
      if ((pTargetChar.pTargetAttack == null) || (pTargetChar.prop.fMana < 1.0F)) {
        OutOfDoMagic();
        break;
      }
      // Approaches until FightDistance, then casts. AI_DO_MAGIC comes back here only beyond
      // FightDistance + 0.3.
      if (pTargetChar.fTargetDist < FightDistance())
        m_state = EAIState.AI_DO_MAGIC;
      else m_iControl |= ACT_ATTACK | ACT_MOVE;
      break;
    case AI_DO_MAGIC:
      m_iCommonState = COMMON_MAGIC;
      if (this.m_iStateVariant == 1) {
        if ((pTargetChar.pTargetAttack != null) && (!CharNeedsHeal(pTargetChar.pTargetAttack))) {
          pTargetChar.pTargetAttack = null;
          OutOfDoMagic();
          break;
        }
        if (CheckTime(CHECK_INTERVAL)) {
          GetCharToHeal();
        }
      }
      if ((pTargetChar.pTargetAttack == null) || (pTargetChar.prop.fMana < 1.0F)) {
        OutOfDoMagic();
        break;
      }
      if (pTargetChar.fTargetDist > FightDistance() + 0.3F) {
        m_state = EAIState.AI_GOTO_TARGET;
        break;
      }
      // Every branch returns after its own call to pTargetChar.Control, so this case never falls
      // through into AI_CIVIL_FOLLOW.
      switch (this.m_iStateVariant) {
      case 1:
        m_iControl |= ACT_ATTACK | ACT_HEAL;
        pTargetChar.Control(m_iControl);
        return;
      case 2:
        m_iControl |= ACT_BOOST;
        m_iControl |= ACT_ATTACK;
        pTargetChar.Control(m_iControl);
        return;
      case 3:
        m_iControl |= ACT_FREEZE;
        m_iControl |= ACT_ATTACK;
        pTargetChar.Control(m_iControl);
        return;
      default:
        pTargetChar.Control(m_iControl);
        return;
      }
    case AI_CIVIL_FOLLOW:
      if (this.pCharToFollow == null) {
        m_state = EAIState.AI_LOOKFOR_FOLLOWER;
        break;
      }if (CheckTime(CHECK_INTERVAL)) {
        // Boost and freeze targets are sought only while the hero is not moving; heal targets at
        // every check.
        if (this.pCharToFollow.ai.m_iCommonState != COMMON_MOVING) {
          if ((pTargetChar.iCaps & CCharController.CAP_BOOSTER) > 0) {
            GetCharToBoost();
            if (pTargetChar.pTargetAttack != null) {
              this.m_iStateVariant = 2;
              m_state = EAIState.AI_GOTO_TARGET;
              break;
            }
          }
          if ((pTargetChar.iCaps & CCharController.CAP_SLOWENEMY) > 0) {
            GetCharToFreeze();
            if (pTargetChar.pTargetAttack != null) {
              this.m_iStateVariant = 3;
              m_state = EAIState.AI_GOTO_TARGET;
              break;
            }
          }
        }
        if ((pTargetChar.iCaps & CCharController.CAP_HEALER) > 0) {
          GetCharToHeal();
          if (pTargetChar.pTargetAttack != null) {
            this.m_iStateVariant = 1;
            m_state = EAIState.AI_GOTO_TARGET;
            break;
          }
        }
      }
      // Losing the hero sends the caster back to looking for followers.
      if (pTargetChar.fPosDist > 19.0F) {
        OnLoseHero(EAIState.AI_LOOKFOR_FOLLOWER);
        break;
      }
      // Past the spell checks only warriors leave here: under attack they fight, and with low mana
      // they follow normally.
      if ((pTargetChar.iCaps & CCharController.CAP_WARRIOR) > 0) {
        if (pTargetChar.bUnderAttack) {
          m_state = EAIState.AI_FOLLOW_ATTACK;
          break;
        }
        if ((pTargetChar.iCaps & CCharController.CAP_HEALER) > 0) {
          if (pTargetChar.prop.fMana < 15.0F) {
            m_state = EAIState.AI_FOLLOW;
          }
        }
        else if (((pTargetChar.iCaps & CCharController.CAP_BOOSTER) > 0) && (pTargetChar.prop.fMana < 100.0F)) {
          m_state = EAIState.AI_FOLLOW;
        }
        else if (((pTargetChar.iCaps & CCharController.CAP_SLOWENEMY) > 0) && (pTargetChar.prop.fMana < 100.0F)) {
          m_state = EAIState.AI_FOLLOW;
        }
      }
      FollowHero();
      break;
    case AI_FOLLOW_FIGHT:
      // 324 is 18 squared. A follower dragged that far from its follow slot drops the hero but
      // keeps fighting.
      if ((this.pCharToFollow != null) && (CMath.DistXYPow2(pTargetChar.vPosition, this.pFollowPos.vPreferedPos) > 324.0F)) {
        OnLoseHero(EAIState.AI_FOLLOW_FIGHT);
      }
      Fight(EAIState.AI_FOLLOW, EAIState.AI_FOLLOW_ATTACK);
      break;
    case AI_FOLLOW_ATTACK:
      m_iCommonState = COMMON_ATTACK;
      if (pTargetChar.pTargetAttack == null) {
        pTargetChar.bUnderAttack = false;
        // After a fight, a blocked follow slot means the hero is lost.
        if ((this.pFollowPos != null) && (!IsPosClear(this.pFollowPos.vPreferedPos)))
          OnLoseHero(EAIState.AI_LOOKFOR_HERO);
        else m_state = EAIState.AI_FOLLOW;
        m_fCheckTime = CHECK_INTERVAL;
        break;
      }if (pTargetChar.fTargetDist < FightDistance()) {
        m_state = EAIState.AI_FOLLOW_FIGHT;
        break;
      }
      if (EnemyEscapes(pTargetChar.pTargetAttack)) {
        pTargetChar.bUnderAttack = false;
        if (this.pCharToFollow == null) {
          m_state = EAIState.AI_LOOKFOR_HERO;
          pTargetChar.pTargetAttack = null;
          break;
        }
        // An escaping enemy is chased only while the hero stands, the target is within 17, and the
        // follower stays within about 17.72 (314 squared) of its slot.
        if ((this.pCharToFollow.ai.m_iCommonState == COMMON_MOVING) || (pTargetChar.fTargetDist > FOLLOW_ATTACK_DIST) || ((this.pFollowPos != null) && (CMath.DistXYPow2(pTargetChar.vPosition, this.pFollowPos.vPreferedPos) > 314.0F))) {
          m_state = EAIState.AI_FOLLOW;
          pTargetChar.pTargetAttack = null;
          break;
        }
      }
      m_iControl |= ACT_ATTACK | ACT_MOVE;
      break;
    case AI_LOOKFOR_QUEEN:
      // The whole search runs only on check frames. A queen within 26 ends it; otherwise a
      // follower under attack fights back, and other enemies are fought only when already in
      // reach.
      if (CheckTime(CHECK_INTERVAL)) {
        this.pCharToFollow = GetCharToFollow(26.0F, CCharController.CAP_QUEEN);
        if (this.pCharToFollow != null) {
          m_state = EAIState.AI_DEFEND_PATROL;
          break;
        }
        // Under attack: fight in reach, drop an escaping attacker, otherwise approach.
        if ((pTargetChar.bUnderAttack) && (pTargetChar.pTargetAttack != null)) {
          if (pTargetChar.fTargetDist < FightDistance() + 0.1F) {
            Fight(EAIState.AI_LOOKFOR_QUEEN, EAIState.AI_LOOKFOR_QUEEN);
            break;
          }
          if (EnemyEscapes(pTargetChar.pTargetAttack)) {
            pTargetChar.bUnderAttack = false;
            break;
          }
          m_iControl |= ACT_ATTACK | ACT_MOVE;
          break;
        }
        EnemyPower(false);
        if (this.m_fEnemyPower > 0.1F) {
          if (pTargetChar.fTargetDist < FightDistance() + 0.1F)
            Fight(EAIState.AI_LOOKFOR_QUEEN, EAIState.AI_LOOKFOR_QUEEN);
          break;
        }
        if (pTargetChar.pTargetAttack != null) {
          if (pTargetChar.fTargetDist < FightDistance() + 0.1F) {
            Fight(EAIState.AI_LOOKFOR_QUEEN, EAIState.AI_LOOKFOR_QUEEN);
            break;
          }
          pTargetChar.pTargetAttack = null;
        }
      }
      break;
    case AI_DEFEND_PATROL:
      if (CheckTime(CHECK_INTERVAL)) {
        if (pTargetChar.bUnderAttack) {
          m_state = EAIState.AI_DEFEND_ALERT;
          break;
        }
        // Within 12 of the queen (144 squared) the defender scans with bStubborn true, so escaping
        // enemies count too.
        if (CMath.DistXYPow2(this.pCharToFollow.control.vPosition, pTargetChar.vPosition) < 144.0F) {
          EnemyPower(true);
          if (this.m_fEnemyPower > 0.1F) {
            if (pTargetChar.fTargetDist < FightDistance())
              m_state = EAIState.AI_DEFEND;
            else
              m_state = EAIState.AI_DEFEND_ALERT;
            break;
          }
          if (pTargetChar.pTargetAttack != null) {
            if (pTargetChar.fTargetDist < FightDistance()) {
              m_state = EAIState.AI_DEFEND;
              break;
            }
            // Targets more than 13 from the queen are not pursued.
            if (CMath.DistXYPow2(this.pCharToFollow.control.vPosition, pTargetChar.pTargetAttack.vPosition) > MAX_DIST_AWAY_QUEENP2)
              pTargetChar.pTargetAttack = null;
          }
        }
        // Enough mana sends the caster off to find spell targets.
        if (((pTargetChar.iCaps & CCharController.CAP_BOOSTER) > 0) && (pTargetChar.prop.fMana > 100.0F)) {
          m_state = EAIState.AI_LOOKFOR_FOLLOWER;
          pTargetChar.pTargetAttack = null;
        }
        else if (((pTargetChar.iCaps & CCharController.CAP_SLOWENEMY) > 0) && (pTargetChar.prop.fMana > 100.0F)) {
          m_state = EAIState.AI_LOOKFOR_FOLLOWER;
        }
        else if (((pTargetChar.iCaps & CCharController.CAP_HEALER) > 0) && (pTargetChar.prop.fMana > 45.0F)) {
          m_state = EAIState.AI_LOOKFOR_FOLLOWER;
        }
      }
      if (pTargetChar.pTargetAttack != null) {
        m_iControl |= ACT_ATTACK | ACT_MOVE;
      } else {
        // Faithful mode keeps the current queen instead of searching again, pausing 1 s between
        // walks to points up to 13 from it.
        MoveAroundQueen(1.0F, MAX_DIST_AWAY_QUEEN, true);
      }
      break;
    case AI_DEFEND_ALERT:
      m_iCommonState = COMMON_ALERT;
      // Scans run only when not under attack, so an attacker stays the target.
      if (!pTargetChar.bUnderAttack) {
        if (CheckTime(CHECK_INTERVAL)) {
          EnemyPower(true);
        }
      }
      if (pTargetChar.pTargetAttack == null) {
        m_state = EAIState.AI_DEFEND_PATROL;
        pTargetChar.bUnderAttack = false;
        break;
      }if (pTargetChar.fTargetDist < FightDistance()) {
        m_state = EAIState.AI_DEFEND;
        break;
      }
      if (pTargetChar.bUnderAttack) {
        // An attacker that escapes, or is more than 10 away (100 squared), is dropped.
        if ((EnemyEscapes(pTargetChar.pTargetAttack)) || (CMath.DistXYPow2(pTargetChar.pTargetAttack.vPosition, pTargetChar.vPosition) > 100.0F)) {
          pTargetChar.bUnderAttack = false;
          pTargetChar.pTargetAttack = null;
          break;
        }
        m_iCommonState = COMMON_ATTACK;
        m_iControl |= ACT_ATTACK | ACT_MOVE;
      }
      else {
        // Chases only when the enemy is within 13 of the queen or the defender is within 12 of it.
        // Beyond 13 from the queen the defender returns toward it; between 12 and 13, e.g. 12.5
        // (156.25), it moves to the point 12.1 from the queen toward the enemy.
        if ((CMath.DistXYPow2(this.pCharToFollow.control.vPosition, pTargetChar.pTargetAttack.vPosition) < MAX_DIST_AWAY_QUEENP2) || (CMath.DistXYPow2(this.pCharToFollow.control.vPosition, pTargetChar.vPosition) < 144.0F)) {
          m_iControl |= ACT_ATTACK | ACT_MOVE;
        }
        else if (CMath.DistXYPow2(this.pCharToFollow.control.vPosition, pTargetChar.vPosition) > MAX_DIST_AWAY_QUEENP2) {
          GetPosAroundChar(pTargetChar.vTargetPos, 6.5F, 1);
          pTargetChar.CalcTarget(true);
          pTargetChar.pTargetAttack = null;
          m_state = EAIState.AI_DEFEND_PATROL;
          // 2.01 exceeds 1 + 1, so MoveAroundQueen(1, ...) in AI_DEFEND_PATROL starts in its
          // moving phase and the defender walks back at once.
          m_fUseTime1 = 2.01F;
        }
        else {
          GetPosAroundChar(pTargetChar.vTargetPos, 12.1F, 2);
          pTargetChar.CalcTarget(true);
          m_iControl |= ACT_MOVE | ACT_USE_POS;
        }
      }
      break;
    case AI_DEFEND:
      Fight(EAIState.AI_DEFEND_PATROL, EAIState.AI_DEFEND_ALERT);
      break;
    case AI_AROUND_QUEEN:
      MoveAroundQueen(5.0F, 7.8F, false);
      break;
    default:
      break;
    }pTargetChar.Control(m_iControl);
  }
  /**
   * Returns the nearest same-clan character with iCap within fD that IsCharClear sees, or null.
   * Distances are squared, and the sight test runs only for a candidate nearer than the best so
   * far; the start value 10000 is 100 squared.
   */
  private SHoldChar GetCharToFollow(float fD, int iCap){
	    SHoldChar pRet = null;
	    float fDist = 10000.0F;
	    int iNum = G.g_Chars.size();
	    for (int i = 0; i < iNum; i++) {
	      SHoldChar pHC = G.g_Chars.get(i);
	      if (pHC.control.iClan != pTargetChar.iClan)
	        continue;
	      if ((pHC.control.iCaps & iCap) <= 0)
	        continue;
	      float fTmp = CMath.DistXYPow2(pTargetChar.vPosition, pHC.control.vPosition);
	      if (fTmp < fDist) {
	        if ((fTmp < fD * fD) && (IsCharClear(pHC.control.vPosition))) {
	          pRet = pHC;
	          fDist = fTmp;
	        }
	      }
	    }
	    return pRet;
	  }
  /**
   * The next CheckTime with a wait of 1 s or less fires at once.
   */
  public void SetCheckNow(){
    this.m_fCheckTime = 1.0F;
  }
  /**
   * A caster with under 1 mana treats nobody as needing healing, which ends the healer's
   * AI_GOTO_TARGET and AI_DO_MAGIC. Otherwise a character missing more than 17.5 hitpoints needs
   * healing.
   */
  private boolean CharNeedsHeal(CCharController pC){
	  if (pTargetChar.prop.fMana < 1.0F) {
	      return false;
	    }
	    if (pC.prop.fMaxHitpoint - pC.prop.fHitpoint > 17.5F)
	      return true;
	    return false;
  }
  /**
   * Rebuilds target, enemy power and nearest distance from scratch, so pTargetAttack stays null if
   * no enemy passes. An enemy must share no bit with iNoAttackFlag, be in sight and in clear view,
   * and must not be escaping unless bStubborn is set. Only martial enemies add power and enemy
   * memory, but any enemy that passes can become the target.
   */
  private void EnemyPower(boolean bStubborn){
    pTargetChar.pTargetAttack = null;
    m_fEnemyPower = 0.0F;
    m_fMinDistToEnemy = 1000.0F;
    int num = G.g_Chars.size();
    for (int i = 0; i < num; i++) {
      SHoldChar pHC = G.g_Chars.get(i);
      if ((pHC.control.iPretendedClan & iNoAttackFlag) == 0) {
        if ((bStubborn) || (!EnemyEscapes(pHC.control))) {
          if (CharInSight(pHC)) {
            if (IsCharClear(pHC.control.vPosition)) {
              if ((pHC.control.iCaps & CCharController.CAP_MARTIAL) > 0) {
                if (this.m_EnemyPoses != null) {
                  // Priority 1 with a 5 s life, aged by ControlEnemyPoses.
                  AddEnemyPos(pHC.control.vPosition, pHC.id, 1, 5.0F);
                }
                m_fEnemyPower += pHC.control.prop.GetPower();
              }
              if (m_fMinDistToEnemy > m_fCharDist) {
                m_fMinDistToEnemy = m_fCharDist;
              }
              // m_fCharDist still holds the value from CharInSight, because IsCharClear does not
              // change it.
              SelectAttackTarget(pHC, m_fCharDist);
            }
          }
        }
      }
    }
  }
  /**
   * Sums the power of non-escaping martial enemies within about 26.34 (693.6 squared) that
   * IsCharClear sees, with no sight cone. The hero keeps fleeing while that sum exceeds
   * fAssessFightRatio times its own plus its followers' power; e.g. with ratio 1.5 and friendly
   * power 40, the enemy needs more than 60.
   */
  private boolean ContinueEscape(){
    m_fEnemyPower = 0.0F;
    int num = G.g_Chars.size();
    for (int i = 0; i < num; i++) {
      SHoldChar pHC = G.g_Chars.get(i);
      if ((pHC.control.iPretendedClan & iNoAttackFlag) == 0) {
        if (!EnemyEscapes(pHC.control)) {
          if ((CMath.DistXYPow2(pHC.control.vPosition, pTargetChar.vPosition) < 693.60004F) && 
            ((pHC.control.iCaps & CCharController.CAP_MARTIAL) > 0) && 
            (IsCharClear(pHC.control.vPosition))) {
            m_fEnemyPower += pHC.control.prop.GetPower();
          }
        }
      }
    }
    float fFriendlyPower = pTargetChar.heroProp.FollowersPower() + pTargetChar.prop.GetPower();
    if (m_fEnemyPower > pTargetChar.heroProp.fAssessFightRatio * fFriendlyPower)
      return true;
    return false;
  }
  /**
   * Needs at least 100 mana. Through SetTargetAttack it picks the nearest ally with the same
   * pretended clan that is in COMMON_ATTACK, not boosted, in clear view and within 90 percent of
   * sight range. When no ally qualifies, pTargetAttack keeps whatever it held before.
   */
  private void GetCharToBoost(){
    if (pTargetChar.prop.fMana < 100.0F) {
      return;
    }
    float fR = this.fSightRange * 0.9F;
    float fDist = 10000.0F;
    int num = G.g_Chars.size();
    for (int i = 0; i < num; i++) {
      SHoldChar pHC = G.g_Chars.get(i);
      if (pHC.ai != this)
      {
        if (pHC.control.iPretendedClan == pTargetChar.iClan) {
          // The empty statement skips allies that are already boosted.
          if (pHC.control.prop.bUnderBoost);
          else if (pHC.ai.m_iCommonState == COMMON_ATTACK) {
            float fTmp = CMath.DistXYPow2(pTargetChar.vPosition, pHC.control.vPosition);
            if (fTmp < fDist) {
              if ((IsCharClear(pHC.control.vPosition)) && (fTmp < fR * fR)) {
                pTargetChar.SetTargetAttack(pHC.control);
                fDist = fTmp;
              }
            }
          }
        }
      }
    }
  }
  /**
   * Same search over enemies that are not yet frozen, with the same 100 mana gate and range but no
   * state filter.
   */
  private void GetCharToFreeze(){
    if (pTargetChar.prop.fMana < 100.0F) {
      return;
    }
    float fR = this.fSightRange * 0.9F;
    float fDist = 10000.0F;
    int num = G.g_Chars.size();
    for (int i = 0; i < num; i++) {
      SHoldChar pHC = G.g_Chars.get(i);
      if ((pHC.control.iPretendedClan & iNoAttackFlag) == 0) {
        if (pHC.control.prop.bUnderFreeze);
        else {
          float fTmp = CMath.DistXYPow2(pTargetChar.vPosition, pHC.control.vPosition);
          if (fTmp < fDist) {
            if ((IsCharClear(pHC.control.vPosition)) && (fTmp < fR * fR)) {
              pTargetChar.SetTargetAttack(pHC.control);
              fDist = fTmp;
            }
          }
        }
      }
    }
  }
  /**
   * A martial patient already held is kept without rechecking, while a non-martial one is dropped
   * and the search runs again. Without a patient, at least 30 mana is needed.
   */
  private void GetCharToHeal(){
    if (pTargetChar.pTargetAttack != null) {
      if ((pTargetChar.pTargetAttack.iCaps & CCharController.CAP_MARTIAL) != 0)
        return;
      else
        pTargetChar.pTargetAttack = null;
    }
    else if (pTargetChar.prop.fMana < 30.0F)
      return;
    float fR = this.fSightRange * 0.9F;
    int num = G.g_Chars.size();
    for (int i = 0; i < num; i++) {
      SHoldChar pHC = G.g_Chars.get(i);
      if (pHC.ai != this)
      {
        if (pHC.control.iPretendedClan == pTargetChar.iClan) {
          if (IsCharClear(pHC.control.vPosition)) {
            // The else below pairs with the test on pTargetAttack, so the first candidate is taken
            // outright. Later ones replace it when martial over non-martial, or within the same
            // class when missing more hitpoints, e.g. 30 missing beats 20.
            if ((CMath.DistXYPow2(pTargetChar.vPosition, pHC.control.vPosition) < fR * fR) && 
              (CharNeedsHeal(pHC.control)))
              if (pTargetChar.pTargetAttack != null){
            	  if (((pTargetChar.pTargetAttack.iCaps & CCharController.CAP_MARTIAL) == 0) && ((pHC.control.iCaps & CCharController.CAP_MARTIAL) > 0))
                  {
		                    pTargetChar.SetTargetAttack(pHC.control);
		                  } else if (((pTargetChar.pTargetAttack.iCaps & CCharController.CAP_MARTIAL) == 0) || ((pHC.control.iCaps & CCharController.CAP_MARTIAL) > 0)) {
			                    if (pTargetChar.pTargetAttack.prop.fMaxHitpoint - pTargetChar.pTargetAttack.prop.fHitpoint < pHC.control.prop.fMaxHitpoint - pHC.control.prop.fHitpoint)
			                    {
			                      pTargetChar.SetTargetAttack(pHC.control);
			                    }
			                  }
            	  }
              else {
                pTargetChar.SetTargetAttack(pHC.control);
              }
          }
        }
      }
    }
  }
  /**
   * Keeps up to iNumEnemyPoses remembered enemies. A known charID only has age, life and priority
   * refreshed, keeping its stored vPos. A new one takes a free slot, else the first slot of lower
   * priority, else the first of equal priority; otherwise it is dropped.
   */
  private void AddEnemyPos(CVector3 v, int charID, int iPriority, float fLife){
    int i = 0;
    for (; i < this.iNumEnemyPoses; i++) {
      if (this.m_EnemyPoses[i].iCharID == charID) {
        this.m_EnemyPoses[i].fAge = 0.0F;
        this.m_EnemyPoses[i].fLifeSpan = fLife;
        this.m_EnemyPoses[i].iPriority = iPriority;
        return;
      }
    }
    for (i = 0; i < this.iNumEnemyPoses; i++)
      if (this.m_EnemyPoses[i].bFree) {
        this.m_EnemyPoses[i].bFree = false;
        // Stores the reference passed in, not a copy.
        this.m_EnemyPoses[i].vPos = v;
        this.m_EnemyPoses[i].fAge = 0.0F;
        this.m_EnemyPoses[i].fLifeSpan = fLife;
        this.m_EnemyPoses[i].iPriority = iPriority;
        this.m_EnemyPoses[i].iCharID = charID;
        return;
      }
    for (i = 0; i < this.iNumEnemyPoses; i++) {
      if (this.m_EnemyPoses[i].iPriority < iPriority) {
        this.m_EnemyPoses[i].vPos = v;
        this.m_EnemyPoses[i].fAge = 0.0F;
        this.m_EnemyPoses[i].fLifeSpan = fLife;
        this.m_EnemyPoses[i].iPriority = iPriority;
        this.m_EnemyPoses[i].iCharID = charID;
        return;
      }
    }
    for (i = 0; i < this.iNumEnemyPoses; i++) {
      if (this.m_EnemyPoses[i].iPriority == iPriority) {
        this.m_EnemyPoses[i].vPos = v;
        this.m_EnemyPoses[i].fAge = 0.0F;
        this.m_EnemyPoses[i].fLifeSpan = fLife;
        this.m_EnemyPoses[i].iPriority = iPriority;
        this.m_EnemyPoses[i].iCharID = charID;
        return;
      }
    }
  }
  // Points vOut through the widest angular gap between the backward direction and the remembered enemy positions.
  private boolean CalcAvoidDir(CVector3 vOut){
    int[] indices = new int[this.iNumEnemyPoses];
    int iNum = 0;
    int i;
    for (i = 0; i < this.iNumEnemyPoses; i++)
    {
      if (this.m_EnemyPoses[i].bFree)
        continue;
      // Memories beyond sight range are freed here as a side effect.
      if (CMath.DistXYPow2(this.m_EnemyPoses[i].vPos, pTargetChar.vPosition) < this.fSightRange * this.fSightRange) {
        indices[iNum] = i;
        iNum++;
      } else {
        this.m_EnemyPoses[i].bFree = true;
        this.m_EnemyPoses[i].iCharID = -1;
      }
    }
    // With no memory the method returns false and leaves vOut unchanged. The callers ignore the
    // result, so vChooseDir keeps its earlier direction.
    if (iNum == 0) {
      return false;
    }
    // One extra ray, the backward direction, is added so that it bounds the gaps as well.
    iNum++;
    float[] angles = new float[iNum];
    CVector3[] dirs = new CVector3[iNum];
    dirs[0] = new CVector3(-pTargetChar.vFrontDir.X, -pTargetChar.vFrontDir.Y, 0.0F);
    angles[0] = CMath.XAxisCornerXY(dirs[0]);
    for (i = 1; i < iNum; i++) {
      SEnemyPos pEP = this.m_EnemyPoses[indices[(i - 1)]];
      dirs[i] = new CVector3(pEP.vPos.X - pTargetChar.vPosition.X, pEP.vPos.Y - pTargetChar.vPosition.Y, 0.0F);

      dirs[i].Normalize();
      angles[i] = CMath.XAxisCornerXY(dirs[i]);
    }
    // Sorts the rays by angle and swaps their directions along with them.
    for (i = 0; i < iNum - 1; i++) {
      for (int j = i + 1; j < iNum; j++) {
        if (angles[j] >= angles[i]) continue;
        float fTmp = angles[i];
        CVector3 vTmp = dirs[i];
        angles[i] = angles[j];
        angles[j] = fTmp;
        dirs[i] = dirs[j];
        dirs[j] = vTmp;
      }
    }
    // Turns each angle into the gap to the next ray; the last gap wraps through 2π to the first
    // ray.
    float fTmp = angles[0];
    for (i = 0; i < iNum; i++)
    {
      int j = i + 1;
      if (j == iNum) {
        angles[i] = (6.283185F + fTmp - angles[i]);
      }
      else angles[i] = (angles[j] - angles[i]);
    }
    int j = 0;
    for (i = 1; i < iNum; i++)
    {
      if (angles[i] > angles[j]) {
        j = i;
      }
    }
    // The widest gap lies between rays j and j + 1, wrapping to 0. Their sum bisects the gap when
    // it is under π and points into the opposite arc when it is over π, hence the flip. Example:
    // backward ray at 0 and one enemy at π/2 give gaps π/2 and 3π/2; j is 1, the sum points at
    // π/4, and flipping gives 5π/4, inside the empty arc.
    i = j + 1;
    if (i >= iNum) {
      i = 0;
    }
    
    vOut.X = (dirs[j].X + dirs[i].X);

    vOut.Y = (dirs[j].Y + dirs[i].Y);
    vOut.Z = 0.0F;
    vOut.Normalize();
    if (angles[j] > 3.141592F) {
      vOut.X = (-vOut.X);
      vOut.Y = (-vOut.Y);
    }
    return true;
  }
  /**
   * Ages each used slot by the frame time and frees it after its life span, which is 5 s for
   * entries from EnemyPower.
   */
  private void ControlEnemyPoses(){
    for (int i = 0; i < this.iNumEnemyPoses; i++) {
      if (this.m_EnemyPoses[i].bFree)
        continue;
      this.m_EnemyPoses[i].fAge += ISGlobal.fdTime;
      if (this.m_EnemyPoses[i].fAge > this.m_EnemyPoses[i].fLifeSpan) {
        this.m_EnemyPoses[i].bFree = true;
        this.m_EnemyPoses[i].iCharID = -1;
      }
    }
  }
  /**
   * Runs for a queen, which stays with its clan while any other same-clan character is within
   * about 14.82 (219.7 squared). Otherwise the first enemy in G.g_Heroes within 13 and in clear
   * view captures it.
   */
  private void QueenCheckForOwner(){
    int num = G.g_Chars.size();
    int i = 0;
    for (; i < num; i++) {
      SHoldChar pHC = G.g_Chars.get(i);
      if (pHC.ai != this)
      {
        if (pHC.control.iClan == pTargetChar.iClan) {
          if (CMath.DistXYPow2(pTargetChar.vPosition, pHC.control.vPosition) < 219.7F) {
            return;
          }
        }
      }
    }
    num = G.g_Heroes.size();
    for (i = 0; i < num; i++) {
      SHoldChar pHC = G.g_Heroes.get(i);
      if ((pHC.control.iPretendedClan & iNoAttackFlag) == 0) {
        if (CMath.DistXYPow2(pTargetChar.vPosition, pHC.control.vPosition) < 169.0F) {
          if (!IsCharClear(pHC.control.vPosition)) {
            continue;
          }
          if (pTargetChar.iClan == G.g_iUserClan) {
            String str = ISGlobal.context.getString(R.string.msg_queen_captured1) + " " + ISGlobal.context.getString(R.string.msg_queen_captured2);
            UI.AddMessage(UI.EMessageType.MSG_QUEEN_CAPTURED, str, 4.0F);
          } else if (pHC.control.iClan == G.g_iUserClan) {
            UI.AddMessage(UI.EMessageType.MSG_OPPOQUEEN_CAPTURED, ISGlobal.context.getString(R.string.msg_oppoqueen_captured), 4.0F);
          }CClanAI pCAI = G.GetClanAI(pTargetChar.iClan);
          if (pCAI != null) {
            pCAI.RemoveChar(pTargetChar.pMyHC);
          }
          // Ownership moves: the old clan AI drops the queen, clan and child skin come from the
          // hero, the NOONE_ENEMY bit keeps others from targeting it, and it takes over the hero's
          // enemy flag.
          pTargetChar.iClan = pHC.control.iClan;
          pTargetChar.iPretendedClan = (NOONE_ENEMY | pHC.control.iPretendedClan);
          pTargetChar.queenProp.iChildSkin = pHC.control.heroProp.iSkin;
          this.iNoAttackFlag = pHC.ai.iNoAttackFlag;
          pTargetChar.bUnderAttack = false;
          // ChangeState has no special branch for AI_QUEEN_STAND and just sets it.
          ChangeState(EAIState.AI_QUEEN_STAND, null);
          pCAI = G.GetClanAI(pTargetChar.iClan);
          if (pCAI != null) {
            pCAI.queens.add(pTargetChar.pMyHC);
            // The capturing hero settles around its new queen, with fTimeToChangeState set to 10.
            pHC.ai.ChangeState(EAIState.AI_OPPOHERO_PREPARE, pTargetChar.pMyHC);
            pHC.control.heroProp.fTimeToChangeState = 10.0F;
          }
          // Closes the character UI if the captured queen was the selected character.
          if ((UI.g_iCharUIMode > 0) && (G.g_pSelectedChar == pTargetChar.pMyHC)) {
            UI.g_iCharUIMode = 0;
          }
          return;
        }
      }
    }
  }
  /**
   * For each queen, compares the power of everyone counting as its enemy within 19 (361 squared),
   * martial or not, with the power of its clan's heroes, warriors and defenders within 19.
   * bUnderAttack is set when enemies exceed 0.6 times that and include a hero, e.g. friendly 100
   * against enemy 70 with a hero.
   */
  public static void CheckQueensForAttack(){
    int iIncludeCaps = CCharController.CAP_HERO | CCharController.CAP_WARRIOR | CCharController.CAP_DEFENDER;
    float fIncludeDistP2 = 361.0F;

    int num = G.g_Chars.size();
    for (int i = 0; i < num; i++) {
      SHoldChar pQ = G.g_Chars.get(i);
      if ((pQ.control.iCaps & CCharController.CAP_QUEEN) <= 0)
        continue;
      boolean bHaveHero = false;
      float fEnemyPower = 0.0F;
      float fFriendlyPower = 0.0F;
      int j;
      for (j = 0; j < num; j++) {
        SHoldChar pHC = G.g_Chars.get(j);
        if (pHC.control.iClan != pQ.control.iClan) continue;
        if ((pHC.control.iCaps & iIncludeCaps) <= 0) continue;
        if (CMath.DistXYPow2(pQ.control.vPosition, pHC.control.vPosition) >= fIncludeDistP2)
          continue;
        fFriendlyPower += pHC.control.prop.GetPower();
      }
      for (j = 0; j < num; j++) {
        SHoldChar pHC = G.g_Chars.get(j);
        if ((pHC.control.iPretendedClan & pQ.ai.iNoAttackFlag) != 0) continue;
        if (CMath.DistXYPow2(pQ.control.vPosition, pHC.control.vPosition) >= fIncludeDistP2)
          continue;
        fEnemyPower += pHC.control.prop.GetPower();
        if ((pHC.control.iCaps & CCharController.CAP_HERO) > 0) {
          bHaveHero = true;
        }
      }
      if ((fEnemyPower > 0.6F * fFriendlyPower) && (bHaveHero))
      {
        pQ.control.bUnderAttack = true;
        // The message is shown only for the user's queens that are not in view.
        if ((pQ.control.iClan != G.g_iUserClan) || (pQ.control.bInView))
          continue;
        UI.AddMessage(UI.EMessageType.MSG_QUEEN_UNDERATTACK, ISGlobal.context.getString(R.string.msg_queen_underattack), 4.0F);
      }
      else
      {
        pQ.control.bUnderAttack = false;
      }
    }
  }

  /**
   * Nearest node having every bit of dwAtt1 and exactly dwAtt2 as dwAttribute2, so 0, 0 accepts
   * any node whose dwAttribute2 is 0. Nodes more than about 223.6 away (50000 squared) are never
   * returned, and the result is null when none qualifies.
   */
  public static SDGNode GetNearestNode(int dwAtt1, int dwAtt2, CVector3 pvPosition){
    SDGNode pDG = null;
    float fDist;
    float fTmp = 50000.0F;
    
    int dwNum = CLevel.g_SceneDG.GetNumOfNodes();
    for (int dw = 0; dw < dwNum; dw++) {
      SDGNode pTmpDG = CLevel.g_SceneDG.GetNode(dw);
      if ((pTmpDG.dwAttribute1 & dwAtt1) == dwAtt1)
      {
        if (pTmpDG.dwAttribute2 == dwAtt2) {
          fDist = CMath.DistXYPow2(pTmpDG.vPosition, pvPosition);
          if (fDist < fTmp)
          {
            fTmp = fDist;
            pDG = pTmpDG;
          }
        }
      }
    }
    return pDG;
  }

  // Distance of pvPos from the line through the two nodes, in the XY plane.
  public static float DistToCenter(SDGNode pCurNode, SDGNode pNextNode,CVector3 pvPos){
    ISGlobal.v4.X = (pNextNode.vPosition.X - pCurNode.vPosition.X);
    ISGlobal.v4.Z = (0.0F);
    ISGlobal.v4.Y = (pNextNode.vPosition.Y - pCurNode.vPosition.Y);
    ISGlobal.v4.Normalize();

    m_vUse1.X = (pvPos.X - pCurNode.vPosition.X);
    m_vUse1.Z = (0.0F);
    m_vUse1.Y = (pvPos.Y - pCurNode.vPosition.Y);

    // With both vectors flat, the cross product has only a Z part whose size is the offset's
    // component across the unit direction. The call overwrites the shared m_vUse1, m_vUse2 and
    // ISGlobal.v4.
    m_vUse1.Cross(ISGlobal.v4, m_vUse2);

    return m_vUse2.Length();
  }
  /**
   * Nearest node carrying NA1_KEY, measured by full Distance rather than squared XY. Nodes 10000
   * or more away are ignored, and the result is null when there is no key node.
   */
  public static SDGNode GetNearestKey(CVector3 pvPosition){
    SDGNode pDG = null;
    float fDist;
    float fTmp = 10000.0F;

    int dwNum = CLevel.g_SceneDG.GetNumOfNodes();
    for (int dw = 0; dw < dwNum; dw++) {
      SDGNode pTmpDG = CLevel.g_SceneDG.GetNode(dw);
      if ((pTmpDG.dwAttribute1 & NA1_KEY) <= 0) continue;
      fDist = CMath.Distance(pTmpDG.vPosition, pvPosition);
      if (fDist < fTmp)
      {
        fTmp = fDist;
        pDG = pTmpDG;
      }
    }

    return pDG;
  }
  /**
   * Picks at random among the current node's connections that lie ahead of the character (positive
   * dot with vFrontDir) and carry no NA1_NOT_SELECT bit. With none, it returns the first
   * connection whatever its attributes, so the node needs at least one connection.
   */
  public SDGNode GetNextNode(){
    int iNumConnection = 0;
    int dwNum = m_pCurNode.connections.size();
    for (int dw = 0; dw < dwNum; dw++) {
      SDGNode pTmpNode = m_pCurNode.connections.get(dw);
      if ((pTmpNode.dwAttribute1 & NA1_NOT_SELECT) > 0)
        continue;
      ISGlobal.v3.X = (pTmpNode.vPosition.X - pTargetChar.vPosition.X);
      ISGlobal.v3.Y = (pTmpNode.vPosition.Y - pTargetChar.vPosition.Y);
      ISGlobal.v3.Z = (0.0F);
      if (pTargetChar.vFrontDir.DotXY(ISGlobal.v3) > 0.0F) {
        this.m_connecteds[iNumConnection] = pTmpNode;
        iNumConnection++;
      }
    }

    if (iNumConnection > 0)
    {
      return this.m_connecteds[G.RandomNumber(0, iNumConnection - 1)];
    }

    return m_pCurNode.connections.get(0);
  }
  /**
   * True when the character is farther from the current node than the next node is, e.g. nodes 10
   * apart with the character 11 from the current one.
   */
  public boolean OutOfPath(){
    float x = m_pCurNode.vPosition.X - m_pNextNode.vPosition.X;
    float y = m_pCurNode.vPosition.Y - m_pNextNode.vPosition.Y;
    float d1 = x * x + y * y;
    x = m_pCurNode.vPosition.X - pTargetChar.vPosition.X;
    y = m_pCurNode.vPosition.Y - pTargetChar.vPosition.Y;
    float d2 = x * x + y * y;
    return d2 > d1;
  }
  // iStatus 1 picks nodes along the avoid direction, 2 moves toward vChooseDir, anything else wanders.
  public boolean ManagePath(int iStatus){
    // Returns whether a new node pair was chosen, and FindPath retests the target only at such
    // changes.
    boolean bChanged = false;
    if (OutOfPath()) {
      // Strayed from the segment: re-anchors on the nearest node and chooses the next one anew.
      m_pCurNode = GetNearestNode(0, 0, pTargetChar.vPosition);
      switch (iStatus) {
      case 1:
        m_pNextNode = GetBestNodeAlongDir(this.vChooseDir);
        if (m_pNextNode == null) {
          m_pNextNode = GetNearestDirNode(this.vChooseDir);
        }
        break;
      case 2:
        m_pNextNode = GetNearestFwdDirNode(this.vChooseDir);
        break;
      default:
        m_pNextNode = GetNextNode();
        break;
      }
      bChanged = true;
    } else {
      ISGlobal.v2.X = (m_pNextNode.vPosition.X - pTargetChar.vPosition.X);
      ISGlobal.v2.Y = (m_pNextNode.vPosition.Y - pTargetChar.vPosition.Y);
      ISGlobal.v2.Z = (0.0F);
      float fDist = ISGlobal.v2.Length();
      // Within 2 of the next node counts as reached, and that node becomes the current one.
      float fDTC = 2.0F;
      if (fDist < fDTC) {
        m_pCurNode = m_pNextNode;
        switch (iStatus) {
        case 1:
          CalcAvoidDir(this.vChooseDir);
          m_pNextNode = GetBestNodeAlongDir(this.vChooseDir);
          if (m_pNextNode == null) {
            m_pNextNode = GetNearestDirNode(this.vChooseDir);
          }
          break;
        case 2:
          m_pNextNode = GetNearestFwdDirNode(this.vChooseDir);
          if (m_pNextNode == null) {
            m_pNextNode = m_pCurNode.connections.get(0);
          }
          break;
        default:
          m_pNextNode = GetNextNode();
          break;
        }
        bChanged = true;
      }
    }
    return bChanged;
  }
  /**
   * Adds a turn bit and returns false when the front direction differs from the wanted one by more
   * than fCornerTolerance. More than 1.7 off the segment line (0.5 on narrow-path nodes), it aims
   * straight at the next node; otherwise it aims parallel to the segment. The sign of the cross
   * product's Z picks right or left.
   */
  public boolean ControlDirection(float fCornerTolerance){
    ISGlobal.v2.SetTo(pTargetChar.vFrontDir);
    float fDTC = 1.7F;
    if ((m_pCurNode.dwAttribute1 & NA1_NARROW_PATH) > 0) {
      fDTC = 0.5F;
    }
    if (DistToCenter(m_pCurNode, m_pNextNode, pTargetChar.vPosition) > fDTC) {
      ISGlobal.v3.X = (m_pNextNode.vPosition.X - pTargetChar.vPosition.X);
      ISGlobal.v3.Y = (m_pNextNode.vPosition.Y - pTargetChar.vPosition.Y);
      ISGlobal.v3.Z = (0.0F);
      ISGlobal.v3.Normalize();
    } else {
      ISGlobal.v3.X = (m_pNextNode.vPosition.X - m_pCurNode.vPosition.X);
      ISGlobal.v3.Y = (m_pNextNode.vPosition.Y - m_pCurNode.vPosition.Y);
      ISGlobal.v3.Z = (0.0F);
      ISGlobal.v3.Normalize();
    }
    float fTheta = CMath.Corner2NVectorXY(ISGlobal.v2, ISGlobal.v3);
    if (Math.abs(fTheta) > fCornerTolerance) {
      ISGlobal.v2.Cross(ISGlobal.v3, ISGlobal.v1);
      if (ISGlobal.v1.Z > 0.0F) {
        m_iControl |= ACT_TURNRIGHT;
      } else {
        m_iControl |= ACT_TURNLEFT;
      }
      return false;
    }
    return true;
  }
  /**
   * Among nodes within about 26.46 (700 squared) that have no key attributes, lie on the vDir side
   * and are in clear view, returns the one whose direction has the largest cosine with vDir, or
   * null. The dot with the unnormalized offset rejects nodes behind before the costlier sight
   * test.
   */
  public SDGNode GetBestNodeAlongDir(CVector3 vDir){
    SDGNode pRet = null;
    int iExcludeAtts = NA1_KEY | NA1_KEY_POS;
    float fCosAngle = -1000.0F;
    CVector3 vTmp = new CVector3();
    int dwNum = CLevel.g_SceneDG.GetNumOfNodes();
    for (int dw = 0; dw < dwNum; dw++) {
      SDGNode pTmpDG = CLevel.g_SceneDG.GetNode(dw);
      if ((pTmpDG.dwAttribute1 & iExcludeAtts) > 0)
        continue;
      if (CMath.DistXYPow2(pTmpDG.vPosition, pTargetChar.vPosition) >= 700.0F)
        continue;
      vTmp.Set(pTmpDG.vPosition.X - pTargetChar.vPosition.X, pTmpDG.vPosition.Y - pTargetChar.vPosition.Y, 0.0F);

      float cos = vDir.DotXY(vTmp);
      if (cos < 0.0F) {
        continue;
      }
      if (!IsCharClear(pTmpDG.vPosition)) {
        continue;
      }
      vTmp.Normalize();
      cos = vDir.DotXY(vTmp);
      if (cos > fCosAngle)
      {
        fCosAngle = cos;
        pRet = pTmpDG;
      }
    }
    return pRet;
  }
  /**
   * Reports whether this AI seeks a hero: in AI_LOOKFOR_HERO, or in AI_LOOKFOR_FOLLOWER when not a
   * defender, the state in which non-defenders try to join one.
   */
  public boolean LookForHero(){
	if (m_state == EAIState.AI_LOOKFOR_HERO){
        return true;
	}else 
		if ((m_state == EAIState.AI_LOOKFOR_FOLLOWER) && ((pTargetChar.iCaps & CCharController.CAP_DEFENDER) == 0)){
        return true;
		}
		return false;
  }
  public boolean HeroEscapes(){
    if (m_state == EAIState.AI_OPPOHERO_ESCAPE)
      return true;
    return false;
  }
  public boolean IsActivating(){
    if ((m_state == EAIState.AI_OPPOHERO_ACTIVATE_KEY) || 
      (m_state == EAIState.AI_USERHERO_ACTIVATE_KEY))
      return true;
    return false;
  }
  /**
   * Advances the shared timer by the frame time and fires once per fWait, keeping the remainder;
   * e.g. 0.35 plus 0.1 against a wait of 0.4 fires and leaves 0.05. Two calls in one frame add the
   * frame time twice.
   */
  private boolean CheckTime(float fWait){
    this.m_fCheckTime += ISGlobal.fdTime;
    if (this.m_fCheckTime <= fWait)
    {
      return false;
    }
    this.m_fCheckTime -= fWait;

    return true;
  }
  /**
   * Both radii plus 0.7 plus prop.fRange, e.g. 0.5 + 0.5 + 0.7 + 1.2 = 2.9, and pTargetAttack must
   * be set. Fight leaves only beyond this plus 0.3.
   */
  private float FightDistance(){
    return pTargetChar.fRadius + pTargetChar.pTargetAttack.fRadius + 0.7F + pTargetChar.prop.fRange;
  }


  /**
   * Connection of the current node whose direction from the character best matches vDir, whether
   * it lies behind or not. The result is null only if the node has no connections.
   */
  private SDGNode GetNearestDirNode(CVector3 vDir){
    SDGNode pRet = null;
    float fCosAngle = -1000.0F;
    int dwNum = m_pCurNode.connections.size();
    for (int dw = 0; dw < dwNum; dw++) {
      SDGNode pTmpNode = m_pCurNode.connections.get(dw);
      ISGlobal.v2.X = (pTmpNode.vPosition.X - pTargetChar.vPosition.X);
      ISGlobal.v2.Y = (pTmpNode.vPosition.Y - pTargetChar.vPosition.Y);
      ISGlobal.v2.Z = (0.0F);

      ISGlobal.v2.Normalize();
      float cos = vDir.DotXY(ISGlobal.v2);
      if (cos > fCosAngle)
      {
        fCosAngle = cos;
        pRet = pTmpNode;
      }
    }
    return pRet;
  }
  /**
   * Same choice, but skipping connections more than about 95.7 degrees from the front (dot under
   * -0.1) and falling back to the first connection.
   */
  private SDGNode GetNearestFwdDirNode(CVector3 vDir){
    SDGNode pRet = null;
    float fCosAngle = -1000.0F;
    int dwNum = m_pCurNode.connections.size();
    for (int dw = 0; dw < dwNum; dw++) {
      SDGNode pTmpNode = m_pCurNode.connections.get(dw);
      ISGlobal.v2.X = (pTmpNode.vPosition.X - pTargetChar.vPosition.X);
      ISGlobal.v2.Y = (pTmpNode.vPosition.Y - pTargetChar.vPosition.Y);
      ISGlobal.v2.Z = (0.0F);
      ISGlobal.v2.Normalize();
      if (pTargetChar.vFrontDir.DotXY(ISGlobal.v2) < -0.1F) {
          continue;
      } 
      float cos = vDir.DotXY(ISGlobal.v2);
      if (cos > fCosAngle)
      {
        fCosAngle = cos;
        pRet = pTmpNode;
      }
    }
    if (pRet == null)
    {
      pRet = m_pCurNode.connections.get(0);
    }
    return pRet;
  }
  /**
   * Aims vChooseDir at vTargetPos and restarts from the nearest node. bChooseBack true lets the
   * first node lie behind the character.
   */
  private void StartFindPath(boolean bChooseBack){
    vChooseDir.X =(pTargetChar.vTargetPos.X - pTargetChar.vPosition.X);
    vChooseDir.Y =(pTargetChar.vTargetPos.Y - pTargetChar.vPosition.Y);
    vChooseDir.Z = (0.0F);
    vChooseDir.Normalize();
    m_pCurNode = GetNearestNode(0, 0, pTargetChar.vPosition);
    if (bChooseBack)
    {
      m_pNextNode = GetNearestDirNode(this.vChooseDir);
    }
    else {
      m_pNextNode = GetNearestFwdDirNode(this.vChooseDir);
    }
  }
  /**
   * Steers along nodes toward vTargetPos every frame. It returns true only on the frame it
   * switches to clearPosState, which requires bCheckPos and a node change that finds the target
   * clear. With bCheckPos false it never switches, which callers use while the goal is still far.
   */
  private boolean FindPath(EAIState clearPosState, boolean bCheckPos  ){
	    m_iCommonState = COMMON_MOVING;
	    m_iControl |= ACT_MOVE;

	    vChooseDir.X = (pTargetChar.vTargetPos.X - pTargetChar.vPosition.X);
	    vChooseDir.Y = (pTargetChar.vTargetPos.Y - pTargetChar.vPosition.Y);
	    vChooseDir.Z = (0.0F);
	    vChooseDir.Normalize();
	    if ((ManagePath(2)) && 
	      (bCheckPos))
	    {
	      if (IsPosClear(pTargetChar.vTargetPos)) {
	        m_state = clearPosState;
	        return true;
	      }
	    }
	    // ControlDirection is skipped on the frame of the switch.
	    ControlDirection(AI_MAX_CORNER_TOLERANCE);
	    return false;
	  }
  /**
   * Once CLevel.AllKeysActive() is true, a user hero drops its position order and stands by.
   */
  private void UserHeroHandleDefeat(){
	if (CLevel.AllKeysActive()) {
		pTargetChar.heroProp.iOrders &= ~SHeroProp.ORDER_KEEP_POSITION;

		m_state = EAIState.AI_USERHERO_STANDBY;
    }
  }
  /**
   * Checked in order: an attacker already set while under attack, a stubborn scan with an enemy
   * within 17, then an intruder in clear view. It returns true when it switched state; while
   * already chasing the intruder it only re-aims and returns false.
   */
  private boolean UserHeroHandleEnemy(){
    if ((pTargetChar.bUnderAttack) && (pTargetChar.pTargetAttack != null)) {
      pTargetChar.heroProp.fTimeForAttack = 0.0F;
      m_state = EAIState.AI_USERHERO_ATTACK;
      pTargetChar.heroProp.FollowersBeNormal();
      return true;
    }

    EnemyPower(true);
    if ((pTargetChar.pTargetAttack != null) && (this.m_fMinDistToEnemy < 17.0F)) {
      pTargetChar.heroProp.fTimeForAttack = 0.0F;
      m_state = EAIState.AI_USERHERO_ATTACK;
      pTargetChar.heroProp.FollowersBeNormal();
      return true;
    }

    if ((pTargetChar.heroProp.pIntruder != null) && (IsCharClear(pTargetChar.heroProp.pIntruder.vPosition))) {
      pTargetChar.SetTargetPos(pTargetChar.heroProp.pIntruder.vPosition);
      if (m_state != EAIState.AI_USERHERO_GOTO_INTRUDER) {
        pTargetChar.heroProp.FollowersBeNormal();
        m_state = EAIState.AI_USERHERO_GOTO_INTRUDER;
        m_fUseTime2 = 0.0F;
        return true;
      }
    }
    return false;
  }
  /**
   * Decides whether an opposing hero should flee, and runs EnemyPower, which replaces
   * pTargetAttack. Stubbornness lapses after 1.6 s of chasing. Without martial enemies it never
   * flees, nor around a queen when the clan has fewer than two; otherwise it flees when
   * outnumbered by fAssessFightRatio or when hitpoints are under fMinHP (40 in a fight, 80 from
   * OppoHeroHandleEnemy).
   */
  private boolean OppoHeroAvoidFight(float fMinHP){
    boolean bStubborn = pTargetChar.heroProp.bStubborn;
    if (pTargetChar.heroProp.fTimeForAttack > 1.6F) {
      bStubborn = false;
    }
    EnemyPower(bStubborn);
    if (this.m_fEnemyPower < 0.1F)
    {
      return false;
    }
    if (((m_state == EAIState.AI_OPPOHERO_PREPARE) || (this.m_nextState == EAIState.AI_OPPOHERO_PREPARE)) && (pTargetChar.heroProp.pCAI.queens.size() < 2))
    {
      return false;
    }
    float fFriendlyPower = pTargetChar.heroProp.FollowersPower() + pTargetChar.prop.GetPower();
    if (this.m_fEnemyPower > pTargetChar.heroProp.fAssessFightRatio * fFriendlyPower) {
      return true;
    }
    if (pTargetChar.prop.fHitpoint < fMinHP) {
      return true;
    }
    return false;
  }
  /**
   * Enters AI_OPPOHERO_ESCAPE. The first ContinueEscape check comes about 2 s later (2.1 counted
   * down to 0.1), nodes are chosen along the avoid direction from the nearest node, and followers
   * are told to move at the hero's speed.
   */
  private void OppoHeroEscape(){
    pTargetChar.heroProp.fTimeForEscape = 2.1F;
    m_state = EAIState.AI_OPPOHERO_ESCAPE;
    pTargetChar.pTargetAttack = null;

    CalcAvoidDir(this.vChooseDir);
    m_pCurNode = GetNearestNode(0, 0, pTargetChar.vPosition);

    m_pNextNode = GetBestNodeAlongDir(this.vChooseDir);
    if (this.m_pNextNode == null) {
      m_pNextNode = GetNearestDirNode(this.vChooseDir);
    }
    m_iCommonState = COMMON_MOVING;
    pTargetChar.heroProp.FollowersMustMove(true,pTargetChar.prop.fSpeed);
  }
  /**
   * Checked in order, returning true at the first that changes state: rescue a queen under attack
   * more than about 16.44 away (270.4 squared), flee, fight back, attack an enemy within 17, chase
   * an intruder. bChangeState stores the current state in m_nextState so the new state can return
   * to it; the rescue branch does not.
   */
  private boolean OppoHeroHandleEnemy(boolean bChangeState){
    SHoldChar pHC;
    // In key mode the rescue is skipped when the clan has three or more queens, and also when at
    // most one key remains and the hero is heading for a key.
    if (((G.g_iGameMode != G.MODE_ACTIVATE_KEYS) || (pTargetChar.heroProp.pCAI.queens.size() < 3)) && 
      ((pHC = pTargetChar.heroProp.pCAI.GetNearestUnderAttackQueen(pTargetChar.vPosition)) != null) && (CMath.DistXYPow2(pHC.control.vPosition, pTargetChar.vPosition) > 270.4F) && ((G.g_iGameMode != G.MODE_ACTIVATE_KEYS) || (CLevel.NumActivatedKeys(pTargetChar.iClan) < CLevel.g_iNumKeys - 1) || ((m_state != EAIState.AI_OPPOHERO_FIND_KEYPOS) && (m_state != EAIState.AI_OPPOHERO_GOTO_KEYPOS))))
    {
      ChangeState(EAIState.AI_OPPOHERO_GETBACK_NOFIGHT, pHC);
      return true;
    }
    // Flight is not considered while chasing an intruder.
    if (OppoHeroAvoidFight(80.0F) && (m_state != EAIState.AI_OPPOHERO_GOTO_INTRUDER)) {
      if (bChangeState)
      {
        m_nextState = m_state;
      }
      OppoHeroEscape();
      return true;
    }
    if ((pTargetChar.bUnderAttack) && (pTargetChar.pTargetAttack != null)) {
      if (bChangeState)
      {
        m_nextState = m_state;
      }
      pTargetChar.heroProp.fTimeForAttack = 0.0F;
      m_state = EAIState.AI_OPPOHERO_ATTACK;
      return true;
    }

    if ((pTargetChar.pTargetAttack != null) && (this.m_fMinDistToEnemy < 17.0F)) {
      if (bChangeState)
      {
        m_nextState = m_state;
      }
      pTargetChar.heroProp.fTimeForAttack = 0.0F;
      m_state = EAIState.AI_OPPOHERO_ATTACK;
      return true;
    }

    if ((pTargetChar.heroProp.pIntruder != null) && (IsCharClear(pTargetChar.heroProp.pIntruder.vPosition))) {
      pTargetChar.SetTargetPos(pTargetChar.heroProp.pIntruder.vPosition);
      if (m_state != EAIState.AI_OPPOHERO_GOTO_INTRUDER) {
        if (bChangeState)
        {
          m_nextState = m_state;
        }
        m_state = EAIState.AI_OPPOHERO_GOTO_INTRUDER;
        m_fUseTime2 = 0.0F;
        return true;
      }
    }
    return false;
  }
  /**
   * True when m_nextState is a planned goal (key, follower recruiting or aggression) to be planned
   * again rather than resumed.
   */
  private boolean OppoHeroEvalStates(){
    if ((m_nextState == EAIState.AI_OPPOHERO_FIND_KEYPOS) || (m_nextState == EAIState.AI_OPPOHERO_GOTO_KEYPOS) || (m_nextState == EAIState.AI_OPPOHERO_ACTIVATE_KEY) || (m_nextState == EAIState.AI_OPPOHERO_FIND_FOLLOWER) || (m_nextState == EAIState.AI_OPPOHERO_GOTO_FOLLOWER) || (m_nextState == EAIState.AI_OPPOHERO_AGGRESSION))
    {
      return true;
    }
    return false;
  }
  /**
   * Recruits only with a free slot and when the free followers' power exceeds half the current
   * followers' power, e.g. 40 current needs more than 20 free.
   */
  private SHoldChar OppoHeroFindFollower(){
    SHoldChar pHF = null;
    if ((pTargetChar.heroProp.GetNumFollowersPos() > pTargetChar.heroProp.GetNumFollowers()) && (pTargetChar.heroProp.pCAI.FreeFollowersPower() > pTargetChar.heroProp.FollowersPower() * 0.5F))
    {
      pHF = pTargetChar.heroProp.pCAI.GetNearestFreeFollower(pTargetChar.vPosition);
    }
    return pHF;
  }
  /**
   * Picks the next goal of an opposing hero. In attack play (aggression pending, bJustAttack, or a
   * mode other than MODE_ACTIVATE_KEYS) it recruits, continues against an enemy queen, attacks a
   * random opponent queen, or returns to the nearest own queen or patrols. In key mode it goes to
   * the nearest key spot if within 20 and clear, else recruits or paths there; without a spot it
   * returns to a queen or patrols.
   */
  private void OppoHeroEvalSituation(){
    SHoldChar pHOQ;
    if ((m_nextState == EAIState.AI_OPPOHERO_AGGRESSION) || ((pTargetChar.heroProp.bJustAttack) || (G.g_iGameMode != G.MODE_ACTIVATE_KEYS))) {
      SHoldChar pHF = OppoHeroFindFollower();
      if (pHF != null) {
          ChangeState(EAIState.AI_OPPOHERO_FIND_FOLLOWER, pHF);
      }
      else if ((this.pCharToFollow != null)
        && (((this.pCharToFollow.control.iCaps & CCharController.CAP_QUEEN) <= 0) || (this.pCharToFollow.control.iClan != pTargetChar.iClan))
        && ((this.pCharToFollow.control.iCaps & CCharController.CAP_QUEEN) != 0)) {
        // The three tests above reduce to pCharToFollow being a queen of another clan, so the
        // aggression continues against it.
        ChangeState(EAIState.AI_OPPOHERO_AGGRESSION, this.pCharToFollow);
      }
      else {
        pHOQ = pTargetChar.heroProp.pCAI.RandomOpponentQueen(this.iNoAttackFlag);
        if (pHOQ != null) {
          ChangeState(EAIState.AI_OPPOHERO_AGGRESSION, pHOQ);
          pTargetChar.heroProp.fTimeToChangeState = 5.0F;
        }
        else {
          SHoldChar pHQ = pTargetChar.heroProp.pCAI.GetNearestQueen(pTargetChar.vPosition);
          if (pHQ != null)
          {
            ChangeState(EAIState.AI_OPPOHERO_GETBACK, pHQ);
          }
          else
            m_state = EAIState.AI_OPPOHERO_PATROL;
        }
      }
    }
    else {
      CVector3 v = CLevel.GetNearestKeyPos(pTargetChar.vPosition, pTargetChar.iClan);
      if (v != null) {
        if ((CMath.DistXYPow2(v, pTargetChar.vPosition) < 400.0F) && (IsPosClear(v)))
        {
          ChangeState(EAIState.AI_OPPOHERO_GOTO_KEYPOS, v);
        }
        else
        {
          SHoldChar pHF = OppoHeroFindFollower();
          if (pHF != null) {
            ChangeState(EAIState.AI_OPPOHERO_FIND_FOLLOWER, pHF);
          } else {
            ChangeState(EAIState.AI_OPPOHERO_FIND_KEYPOS, v);
          }
        }
      } else {
        this.pCharToFollow = pTargetChar.heroProp.pCAI.GetNearestQueen(pTargetChar.vPosition);
        if (this.pCharToFollow != null)
        {
          ChangeState(EAIState.AI_OPPOHERO_GETBACK, this.pCharToFollow);
        }
        else
          m_state = EAIState.AI_OPPOHERO_PATROL;
      }
    }
  }
  /**
   * Acts only in key play (not MODE_FIGHT, not bJustAttack) once all keys are active: drops the
   * position order and returns to the nearest queen, or patrols.
   */
  private void OppoHeroHandleDefeat(){
    if ((G.g_iGameMode == G.MODE_FIGHT) || (pTargetChar.heroProp.bJustAttack) || (!CLevel.AllKeysActive())) {
      return;
    }
	pTargetChar.heroProp.iOrders &= ~SHeroProp.ORDER_KEEP_POSITION;

	this.pCharToFollow = pTargetChar.heroProp.pCAI.GetNearestQueen(pTargetChar.vPosition);
    if (this.pCharToFollow != null) {
      ChangeState(EAIState.AI_OPPOHERO_GETBACK, this.pCharToFollow);
    } else
      m_state = EAIState.AI_OPPOHERO_PATROL;
  }
  /**
   * Consumes the key position that AlertKeyOwner stored when another hero began activating this
   * clan's key, and paths to it.
   */
  private boolean OppoHeroDefendKey(){
    if (pTargetChar.heroProp.pvUnderAttackKey != null) {
      ChangeState(EAIState.AI_OPPOHERO_FIND_KEYPOS, pTargetChar.heroProp.pvUnderAttackKey);
      pTargetChar.heroProp.pvUnderAttackKey = null;
      return true;
    }
    return false;
  }
  /**
   * Shared fight step. A lost target ends in endState, a target more than 0.3 beyond FightDistance
   * sends to awayState, and otherwise the attack and fight bits are set. A follower whose
   * alternate slot is blocked loses its hero.
   */
  private void Fight(EAIState endState, EAIState awayState){
    m_iCommonState = COMMON_ATTACK;
    if (pTargetChar.pTargetAttack == null) {
      pTargetChar.bUnderAttack = false;
      m_fCheckTime = CHECK_INTERVAL;
      if ((m_state == EAIState.AI_FOLLOW_FIGHT) && (this.pFollowPos != null)) {
        if (!IsPosClear(this.pFollowPos.vAlternatePos))
          OnLoseHero(EAIState.AI_LOOKFOR_HERO);
        else
          m_state = endState;
      } else {
        m_state = endState;
      }
    } else {
      if (pTargetChar.fTargetDist > FightDistance() + 0.3F) {
        m_state = awayState;
        return;
      }
      m_iControl |= ACT_ATTACK | ACT_FIGHT;
    }
  }
  /**
   * A follower in AI_FOLLOW or AI_CIVIL_FOLLOW is judged by the hero it follows. A character
   * escapes when it is in CS_MOVE and its front has a negative dot with the direction to this one,
   * e.g. facing +X while this one is on the -X side. A standing character never escapes.
   */
  private boolean EnemyEscapes(CCharController pEnm){
    if (((pEnm.pMyHC.ai.m_state == EAIState.AI_FOLLOW) || (pEnm.pMyHC.ai.m_state == EAIState.AI_CIVIL_FOLLOW)) && (pEnm.pMyHC.ai.pCharToFollow != null)) {
      pEnm = pEnm.pMyHC.ai.pCharToFollow.control;
    }

    if (pEnm.state == CCharController.ECharState.CS_MOVE) {
      ISGlobal.v2.Set( pTargetChar.vPosition.X - pEnm.vPosition.X,pTargetChar.vPosition.Y - pEnm.vPosition.Y, 0.0F);

      if (pEnm.vFrontDir.DotXY(ISGlobal.v2) < 0.0F) {
        return true;
      }
    }
    return false;
  }
  /**
   * pCharToFollow must be set, because its follow slot is released here.
   */
  private void OnLoseHero(EAIState s){
    m_state = s;
    this.pCharToFollow.control.heroProp.DisableFollowerPos(this);
    this.pCharToFollow = null;
  }
  /**
   * Sets the miss alert beyond 14 and clears it under 5.4, leaving it unchanged in between. The
   * goal changes only when the slot's bUpdate is set: to the preferred spot if clear, else the
   * alternate.
   */
  private void FollowHero(){
    if (pTargetChar.fPosDist > 14.0F)
      this.pFollowPos.bMissAlert = true;
    else if (pTargetChar.fPosDist < 5.4F)
    {
      this.pFollowPos.bMissAlert = false;
    }
    if (this.pFollowPos.bUpdate) {
      if (IsPosClear(this.pFollowPos.vPreferedPos)) {
        pTargetChar.SetTargetPos(this.pFollowPos.vPreferedPos);
      } else
        pTargetChar.SetTargetPos(this.pFollowPos.vAlternatePos);
      this.pFollowPos.bUpdate = false;
    }
    m_iCommonState = COMMON_MOVING;
    m_iControl |= ACT_MOVE | ACT_USE_POS;
  }
  /**
   * Cycle on m_fUseTime1 with stop time S: idle until S, choose a spot between S and S + 1, then
   * move until arrival or S + 4 and restart at 0. With S = 5, a clear spot sets 6.01 so movement
   * starts at once, a blocked spot backs off 0.5 s, and no queen within 26 backs off 2 s. Without
   * bFaithful the queen is searched anew each cycle.
   */
  private void MoveAroundQueen(float fStopTime, float fRange, boolean bFaithful){
    m_fUseTime1 += ISGlobal.fdTime;
    if (m_fUseTime1 > 1.0F + fStopTime)
    {
      m_iCommonState = COMMON_MOVING;
      if ((pTargetChar.fPosDist < 0.3F) || (m_fUseTime1 > 4.0F + fStopTime)) {
        m_fUseTime1 = 0.0F;
      }
      m_iControl |= ACT_MOVE | ACT_USE_POS;
    }
    else if (m_fUseTime1 > fStopTime) {
      if (!bFaithful) {
        this.pCharToFollow = GetCharToFollow(26.0F, CCharController.CAP_QUEEN);
        if (this.pCharToFollow == null) {
          m_fUseTime1 -= 2.0F;
          return;
        }
      }

  	// && binds tighter than ||, so a user-clan character selected in the character UI, or one
  	// selected in multiplayer, stays still with the timer reset.
  	if (UI.g_iCharUIMode > 0 && G.g_pSelectedChar.ai == this && G.g_pSelectedChar.control.iClan == G.g_iUserClan || IdSelected(pTargetChar.pMyHC.id)){
        m_fUseTime1 = 0.0F;
        return;
      }
      
      // m_vUse2 holds the chosen spot, which IsPosClear leaves alone since it only overwrites
      // m_vUse1.
      GetPosAroundChar(m_vUse2, fRange, 0);
      if (IsPosClear(m_vUse2)) {
        m_fUseTime1 = 1.01F + fStopTime;
        pTargetChar.SetTargetPos(m_vUse2);
      } else {
        m_fUseTime1 -= 0.5F;
      }
    }
    
  }
  /**
   * Only when CMPGP.MPState is not 0; element 1 of each g_Selecteds entry is compared with the id.
   */
  private boolean IdSelected(byte id){
	    if (CMPGP.MPState != 0) {
	      int num = G.g_Selecteds.size();
	      for (int i = 0; i < num; i++) {
	        if (G.g_Selecteds.get(i)[1] == id) {
	          return true;
	        }
	      }
	      return false;
	    }
	    return false;
	  }
  /**
   * For followers: an attacker within 17 (289 squared) is fought and a farther one forgotten. A
   * scan follows: martial enemies lead to a fight in reach or an attack within FOLLOW_ATTACK_DIST;
   * with none, a non-martial target within that distance is attacked. Returns true when the state
   * changed.
   */
  private boolean FollowersCheckEnemy(boolean bStubborn){
    if ((pTargetChar.bUnderAttack) && (pTargetChar.pTargetAttack != null)) {
      if (CMath.DistXYPow2(pTargetChar.pTargetAttack.vPosition, pTargetChar.vPosition) < 289.0F) {
        m_state = EAIState.AI_FOLLOW_ATTACK;
        return true;
      }
      pTargetChar.bUnderAttack = false;
      pTargetChar.pTargetAttack = null;
    }

    EnemyPower(bStubborn);
    if (this.m_fEnemyPower > 0.1F)
    {
      if (pTargetChar.fTargetDist < FightDistance()) {
        m_state = EAIState.AI_FOLLOW_FIGHT;
        return true;
      }

      if (this.m_fMinDistToEnemy < FOLLOW_ATTACK_DIST) {
        m_state = EAIState.AI_FOLLOW_ATTACK;
        return true;
      }
    }
    else
    {
      if ((pTargetChar.pTargetAttack != null) && (pTargetChar.fTargetDist < FOLLOW_ATTACK_DIST)) {
        m_state = EAIState.AI_FOLLOW_ATTACK;
        return true;
      }
    }
    return false;
  }
  /**
   * Finds the key by the hero's current position and resets that key's noron activation ratio. If
   * the owning clan has a hero, the key position becomes that hero's pvUnderAttackKey, which
   * OppoHeroDefendKey reads.
   */
  private void AlertKeyOwner(){
    int iKeyOwner = CLevel.GetKeyOwnerIndex(pTargetChar.vPosition);
    pTargetChar.heroProp.pNoron = CLevel.norons[iKeyOwner];
    pTargetChar.heroProp.pNoron.fActivationRatio = 0.0F;
    CClanAI pCAI = G.GetClanAI(CLevel.keyOwners[iKeyOwner]);
    if ((pCAI != null) && (pCAI.hero != null))
      pCAI.hero.control.heroProp.pvUnderAttackKey = CLevel.keyPoses[iKeyOwner];
  }
  /**
   * After a spell, a caster bound to a hero returns to AI_CIVIL_FOLLOW aiming at its preferred
   * slot, which needs pFollowPos set; any other caster looks for followers again.
   */
  private void OutOfDoMagic(){
    if ((this.pCharToFollow != null) && ((this.pCharToFollow.control.iCaps & CCharController.CAP_HERO) > 0))
    {
      m_state = EAIState.AI_CIVIL_FOLLOW;
      pTargetChar.SetTargetPos(this.pFollowPos.vPreferedPos);
    }
    else {
      m_state = EAIState.AI_LOOKFOR_FOLLOWER;
    }
  }

  /**
   * One remembered enemy: a position reference, age and life span in seconds, priority and
   * character id. Slots with bFree set are skipped, and free slots hold id -1.
   */
  public class SEnemyPos
  {
    public boolean bFree;

    public CVector3 vPos;
    public float fAge;
    public float fLifeSpan;
    public int iPriority;
    public int iCharID;

    public SEnemyPos()
    {
      this.bFree = true; this.iCharID = -1; this.fAge = 0.0F;
    }
  }
}
