/*
 * Runs a multiplayer session as a static state machine that advances one step per ControlGP call,
 * from electing an owner through to decoding in-game network messages. Init sizes the arrays and
 * starts by broadcasting a random number; the player whose number is strictly lowest becomes the
 * owner, collects every profile, assigns clan bit values and broadcasts start data, while each
 * other player sends its profile, then waits for its clan and the start data. Both sides then
 * resolve clashing skins, start the episode and enter gameplay, where each message updates
 * characters, AI states or level objects. All state is static and shared between calls, and
 * tempValue in particular is reused as random number, profile slot index and profile size.
 * Whenever a receiving state gets bAccessTurn, it ends that turn with RemoveMessages followed by
 * EndTurn.
 */
package com.seldedor.android.colony;

import com.google.android.gms.games.multiplayer.Participant;
import com.seldedor.android.is.ISGlobal;

import java.nio.ByteBuffer;

public class CMPGP {
    /**
     * Owner path: S_SEND_RANDOM_NUMBER, S_RECEIVE_RANDOM_NUMBER, S_RECEIVE_PROFILE,
     * S_SEND_START_DATA, S_GAMEPLAY. Other players go through S_SEND_PROFILE, S_RECEIVE_CLAN and
     * S_RECEIVE_START_DATA instead. S_HANDSHAKE only checks the connection until Init moves on.
     */
    public enum EGPState {
        S_HANDSHAKE,
        S_SEND_RANDOM_NUMBER,
        S_RECEIVE_RANDOM_NUMBER,
        S_SEND_PROFILE,
        S_RECEIVE_PROFILE,
        S_RECEIVE_CLAN,
        S_SEND_START_DATA,
        S_RECEIVE_START_DATA,
        S_GAMEPLAY
    }

    /**
     * Added to iGems when a game starts, so at 0 the gem balance is left unchanged.
     */
    public static final int MP_COST = 0;
    public static final int MP_WIN_REWARD = 30;

    /**
     * 0 after TurnOff, 1 when this device drew the strictly lowest random number and acts as
     * owner, 2 otherwise.
     */
    public static int MPState = 0;
    /**
     * Error codes handled at the top of ControlGP: 1 and 2 are acted on once and then turned into
     * 10, which makes every later call return at once.
     */
    public static int g_iErrorType = 0;
    public static boolean g_bUpdated = true;
    public static boolean g_bDefeat = false;
    public static boolean g_bVictory = false;
    public static int g_iNumPlayers;
    public static SProfile[] g_PlayersProfiles;
    private static EGPState GPState = EGPState.S_HANDSHAKE;
    /**
     * Random numbers from the other players, so it has g_iNumPlayers - 1 slots, filled in arrival
     * order up to receivedCount.
     */
    private static int[] receivedNumbers;
    private static int receivedCount;
    /**
     * Holds this device's random number during the election, then the next free profile slot on
     * the owner, then the profile size while building or reading start data.
     */
    private static int tempValue;
    /**
     * Scratch buffer rebuilt for each outgoing message; messageBuffer wraps it when ints are
     * written in ByteBuffer's default big-endian order.
     */
    private static byte message[];
    private static ByteBuffer messageBuffer;
    private static SNetworkMessage netMessage;

    /**
     * Must run before ControlGP once the room is ready, because the receiving states index the
     * arrays allocated here by player count.
     */
    public static void Init() {
        Main.mainActivity.KeepScreenOn(false);
        GPState = EGPState.S_SEND_RANDOM_NUMBER;
        g_iNumPlayers = UI.g_GPServices.NumPlayers();
        // One slot per other player, e.g. 3 players give 2 slots; the election finishes when
        // receivedCount reaches this length.
        receivedNumbers = new int[g_iNumPlayers - 1];
        g_PlayersProfiles = new SProfile[g_iNumPlayers];
        for (int i  = 0; i < g_iNumPlayers; i++)
            g_PlayersProfiles[i] = new SProfile();
    }

    /**
     * Returns to the idle handshake state and clears all outcome flags, ready for a new session.
     */
    public static void TurnOff() {
        MPState = 0;
        GPState = EGPState.S_HANDSHAKE;
        g_bDefeat = false;
        g_bVictory = false;
        g_bUpdated = true;
        g_iErrorType = 0;
        // Clan 1 equals the value DetermineClans gives profile slot 0, the owner's own slot, so
        // the owner's CheckSkins finds itself without receiving a clan message.
        G.g_iUserClan = 1;
    }

    /**
     * Called repeatedly; each call handles any pending error, checks peers and connection, then
     * performs at most one state's worth of work.
     */
    public static void ControlGP() {
        int i, num = 0;
        float f, f2, f3;
        int iTemp;
        int i1;
        byte b;
        SHoldChar pHC;

        // These checks run before anything else, so once g_iErrorType is 10 no state below is
        // touched again until something resets it.
        switch(g_iErrorType) {

            case 1: //Couldn't create the Room.
                UI.AddMessage(UI.EMessageType.MSG_ERROR, ISGlobal.context.getString(R.string.msg_err_createroom), 4f);
                UI.CancelMultiplayer();
                g_iErrorType = 10;
                return;

            case 2:
                if (Main.PS == Main.EProgramState.PS_START_UI) {
                    UI.CancelMultiplayer();
                    TurnOff();
                }
                else
                    g_bVictory = true; //player thinks he won by default.

                // Set even after TurnOff has cleared the error to 0, so both branches end with
                // later calls stopped.
                g_iErrorType = 10;
                return;

            case 10: //make no more calls
                return;

        }

        // Setting g_iErrorType to 10 here does not return, so the state switch below still runs
        // for this call; it only stops the next call.
        if(GPState != EGPState.S_GAMEPLAY && GPState != EGPState.S_HANDSHAKE) { //skip this check if gameplay or must hand shake first
            if(UI.g_GPServices.bCheckPeers) {
                if(UI.g_GPServices.NumPlayers() < 2) { //I'm alone in the room
                    UI.CancelMultiplayer();
                    g_iErrorType = 10;
                }
                // bCheckPeers is a one-shot flag: the player count is checked once per raise, and
                // the connection check is used on the calls in between.
                UI.g_GPServices.bCheckPeers = false;
            } else {
                if(!UI.g_GPServices.g_GoogleApiClient.isConnected()) {
                    UI.CancelMultiplayer();
                    g_iErrorType = 10;
                }
            }
        }
        
        switch(GPState) {
        	case S_HANDSHAKE:
                if(!UI.g_GPServices.g_GoogleApiClient.isConnected()) {
                    UI.CancelMultiplayer();
                    g_iErrorType = 10;
                }
        		break;
        		
        	case S_SEND_RANDOM_NUMBER:
        		tempValue = G.RandomNumber(1,10000);
                // 1 type byte + 1 version byte + 4-byte int = 6 bytes.
                message = new byte[6];
                messageBuffer = ByteBuffer.wrap(message);
                messageBuffer.put(SNetworkMessage.NMSG_RANDOM_NUMBER);
                messageBuffer.put((byte)G.CURRENT_VERSION);
                messageBuffer.putInt(tempValue);

                UI.g_GPServices.SendMessage(message);
                // Counting restarts here, which also covers the retry after a tied draw.
                receivedCount = 0;
                GPState = EGPState.S_RECEIVE_RANDOM_NUMBER;
        		break;
        		
        	case S_RECEIVE_RANDOM_NUMBER:
        		// Nothing is read until the services grant a turn, so messages may collect over
        		// several calls.
        		if(UI.g_GPServices.bAccessTurn) {
        			num = UI.g_GPServices.Messages.size();
        			for(i = 0; i < num; i++) {
        				netMessage = UI.g_GPServices.Messages.get(i);
        				if(netMessage.bType == SNetworkMessage.NMSG_RANDOM_NUMBER) {
                            // The payload starts with the sender's version byte, which must be
                            // read before the number.
                            b = netMessage.bb.get();
                            // A newer peer only shows a notice; the number is still counted and
                            // the election goes on.
                            if(b > G.CURRENT_VERSION) { //i have an old version
                                UI.AddMessage(UI.EMessageType.MSG_ERROR, ISGlobal.context.getString(R.string.msg_update_newversion), 4f);
                            }
        					i1 = netMessage.bb.getInt();
        					receivedNumbers[receivedCount] = i1;
        					netMessage.bRemove = true;
        					receivedCount++;
        					// For 2 players this fires on the first number received, for 4 players
        					// on the third.
        					if(receivedCount == g_iNumPlayers - 1) { //Already received numbers from all the other players.
        						iTemp = MinIntArray();
        						if(iTemp == -1) { // There's another player with the same random number. reboot.
        							GPState=EGPState.S_SEND_RANDOM_NUMBER;
        							UI.g_GPServices.RemoveMessages(); //Remove received messages
        							// This break leaves only the for loop, so RemoveMessages and
        							// EndTurn below still run before the redraw on the next call.
        							break;
        						}
        						
        						// The lowest of the others against our own: e.g. others drew 700
        						// and 900 and we drew 500, so 700 > 500 makes us the owner (1);
        						// had we drawn 800, we would be 2.
        						if(iTemp > tempValue)
        							MPState = 1;
        						else
        							MPState = 2;

                                if(MPState == 1) {
                                    message = new byte[1]; //Request your profile
                                    message[0] = SNetworkMessage.NMSG_OWNER_ID;
                                    UI.g_GPServices.SendMessage(message);
                                    // The owner always holds profile slot 0; tempValue now counts
                                    // the next slot to fill, starting at 1.
                                    g_PlayersProfiles[0].SetTo(G.g_Profile);
                                    tempValue = 1;
                                    GPState = EGPState.S_RECEIVE_PROFILE;
                                }
                                else {
                                    GPState = EGPState.S_SEND_PROFILE;
                                }
                                // Leaves the for loop only; any later messages in this batch are
                                // not examined but are still subject to RemoveMessages below.
                                break;
        					}
        				}
        			}
        			//Remove received messages
        			UI.g_GPServices.RemoveMessages();
        			UI.g_GPServices.EndTurn();
        		}
        		break;

            case S_SEND_PROFILE:
                // Waits across calls until the owner's NMSG_OWNER_ID has been seen, since the
                // profile goes to the owner alone.
                if(UI.g_GPServices.OwnerIdentified()) {
                    // One type byte followed by the profile bytes written from offset 1.
                    message = new byte[1 + SProfile.ProfileDataSize()];
                    message[0] = SNetworkMessage.NMSG_PLAYER_PROFILE;
                    G.g_Profile.GetBinary(message, 1);
                    UI.g_GPServices.SendMessageToOwner(message);
                    // The owner will send a clan assignment. Wait for it.
                    GPState = EGPState.S_RECEIVE_CLAN;
                }
                break;

            case S_RECEIVE_PROFILE:
                if(UI.g_GPServices.bAccessTurn) {
                    num = UI.g_GPServices.Messages.size();

                    for(i = 0; i < num; i++) {
                        netMessage = UI.g_GPServices.Messages.get(i);
                        if(netMessage.bType == SNetworkMessage.NMSG_PLAYER_PROFILE) {
                            netMessage.bRemove = true;
                            // Offset 1 skips the type byte; profiles fill slots 1..n-1 in arrival
                            // order, not in participant order.
                            g_PlayersProfiles[tempValue].LoadBinary(netMessage.bMessage, 1);
                            tempValue++;
                            if(tempValue == g_iNumPlayers) {
                                // All profiles received. Now distribute clans for game start.
                                GPState = EGPState.S_SEND_START_DATA;
                                DetermineClans();
                                break;
                            }
                        }
                    }
                    //Remove received messages
                    UI.g_GPServices.RemoveMessages();
                    UI.g_GPServices.EndTurn();
                }
                break;

            case S_RECEIVE_CLAN:
                if(UI.g_GPServices.bAccessTurn) {
                    num = UI.g_GPServices.Messages.size();
                    for(i = 0; i < num; i++) {
                        netMessage = UI.g_GPServices.Messages.get(i);
                        if(netMessage.bType == SNetworkMessage.NMSG_CLAN) {
                            netMessage.bRemove = true;
                            //GET THE USER CLAN
                            G.g_iUserClan = netMessage.bb.getInt();
                            GPState = EGPState.S_RECEIVE_START_DATA;
                        }
                    }
                    //Remove received messages
                    UI.g_GPServices.RemoveMessages();
                    UI.g_GPServices.EndTurn();
                }
                break;

            case S_SEND_START_DATA:
                // Send the start data.
                tempValue = SProfile.ProfileDataSize();
                // Type byte, two level bytes, then every profile back to back, e.g. 3 players with
                // profile size S give 3 + 3S bytes.
                message = new byte[3 + g_iNumPlayers * tempValue];
                byte iLevel;
                // The episode is chosen from the owner's own profile: past chapter 2 it is 22 or
                // 24 with equal chance, otherwise always 22.
                if(G.g_Profile.iChapter > 2) { //randomize which episode is played
                	if(G.RandomNumber(1,2) == 1)
                		iLevel = 22;
                	else
                		iLevel = 24;
                }
                else
                    iLevel = 22;

                message[0] = SNetworkMessage.NMSG_INITIAL_DATA;
                message[1] = iLevel;
                // Receivers read the level from index 1 only.
                message[2] = iLevel;
                for(i = 0; i < g_iNumPlayers; i++) {
                    g_PlayersProfiles[i].GetBinary(message, 3 + tempValue * i);
                }
                // Enough. Alert others of its level.
                UI.g_GPServices.SendMessage(message);
                // Runs after sending, so the broadcast carries the original skins and each device
                // replaces clashing skins locally.
                CheckSkins(); //Checks & replaces the hero and queen skins if someone has the same.

                // Now everyone can start the level.
                UI.StartEpisode(iLevel);
                // Gameplay time, we can bail out now.
                GPState = EGPState.S_GAMEPLAY;
                // Start-of-game bookkeeping, identical to the receiving side, saved right away.
                G.g_Profile.iGems += MP_COST;
                G.g_Profile.iNumGames++;
                G.g_Profile.Save();
                break;

            case S_RECEIVE_START_DATA:
                if(UI.g_GPServices.bAccessTurn) {
                    num = UI.g_GPServices.Messages.size();
                    for(i = 0; i < num; i++) {
                        netMessage = UI.g_GPServices.Messages.get(i);
                        if(netMessage.bType == SNetworkMessage.NMSG_INITIAL_DATA) {
                            netMessage.bRemove = true;
                            // Load all players' profiles from the start data.
                            tempValue = SProfile.ProfileDataSize();
                            // This loop reuses i from the outer scan, so the break below must stay
                            // to leave the outer loop at once.
                            for(i = 0; i < g_iNumPlayers; i++) {
                                g_PlayersProfiles[i].LoadBinary(netMessage.bMessage, 3 + tempValue * i);
                            }

                            CheckSkins(); //Checks & replaces the hero and queen skins if someone has the same.
                            // Now everyone can start the level.
                            UI.StartEpisode(netMessage.bMessage[1]);

                            // Gameplay time, we can bail out now.
                            GPState = EGPState.S_GAMEPLAY;
                            G.g_Profile.iGems += MP_COST;
                            G.g_Profile.iNumGames++;
                            G.g_Profile.Save();
                            break;
                        }
                    }
                    //Remove received messages
                    UI.g_GPServices.RemoveMessages();
                    UI.g_GPServices.EndTurn();
                }
                break;

            case S_GAMEPLAY:
                if(UI.g_GPServices.bCheckPeers) {
                    // Being alone counts as a win, and this break skips message handling for the
                    // call while bCheckPeers stays set.
                    if(UI.g_GPServices.NumPlayers() < 2) { //I'm alone in the room
                        g_bVictory = true;
                        break;
                    }
                    UI.g_GPServices.bCheckPeers = false;
                }

                if(UI.g_GPServices.bAccessTurn) {
                    num = UI.g_GPServices.Messages.size();
                    for(i = 0; i < num; i++) {
                        netMessage = UI.g_GPServices.Messages.get(i);

                        switch(netMessage.bType) {

                            case SNetworkMessage.NMSG_CHARS_DATA:
                                netMessage.bRemove = true;
                                // Get Byte Id.
                                while(netMessage.bb.position() < netMessage.bMessage.length) {
                                    b = netMessage.bb.get();
                                    // An unknown id gets a new SNetCharData entry, so later
                                    // records for it update the same object.
                                    SNetCharData ncd = G.GetNetCharData(b, false);
                                    if(ncd == null) {
                                        ncd = new SNetCharData();
                                        ncd.id = b;
                                        G.g_NetCharMsgs.add(ncd);
                                    }

                                    b = netMessage.bb.get();
                                    ncd.xDir = netMessage.bb.getFloat();
                                    // The optional fields must be read in exactly this order,
                                    // since each present flag shifts the position of the fields
                                    // after it.
                                    if((b & CCharController.CF_CONTROL) > 0)
                                        ncd.control = netMessage.bb.getShort();
                                    if((b & CCharController.CF_POSITION) > 0) {
                                        ncd.x = netMessage.bb.getFloat();
                                        ncd.y = netMessage.bb.getFloat();
                                    }
                                    if((b & CCharController.CF_HP) > 0) {
                                        ncd.hp = netMessage.bb.getFloat();
                                        ncd.lastAttackerClan = netMessage.bb.get();
                                    }
                                    if((b & CCharController.CF_MANA) > 0)
                                        ncd.mana = netMessage.bb.getFloat();

                                    // Flags are OR-ed in, so fields from several messages
                                    // accumulate until the consumer of g_NetCharMsgs deals with
                                    // them.
                                    ncd.flags |= b;
                                }
                                // Marks that fresh character data has been applied.
                                g_bUpdated = true;
                                break;

                            case SNetworkMessage.NMSG_MOVE_TO_POS:
                                netMessage.bRemove = true;
                                b = netMessage.bb.get();
                                // Both coordinates are read before the id lookup, and the shared
                                // ISGlobal.v4 is passed to the AI as the target position.
                                ISGlobal.v4.X = netMessage.bb.getFloat();
                                ISGlobal.v4.Y = netMessage.bb.getFloat();
                                pHC = G.GetChar(b);
                                if(pHC != null)
                                    pHC.ai.ChangeState(CCharAI.EAIState.AI_MOVE_TOPOS, ISGlobal.v4);
                                break;

                            case SNetworkMessage.NMSG_PLAYER_VICTORY:
                                netMessage.bRemove = true;
                                //Someone sent this because they won the battle.
                                g_bDefeat = true;
                                break;

                            case SNetworkMessage.NMSG_PLAYER_DEFEAT:
                                netMessage.bRemove = true;
                                //Someone sent this because they lost the battle.
                                if(UI.g_GPServices.ExcludeIds.size() == g_iNumPlayers)
                                    g_bVictory = true;
                                break;

                            case SNetworkMessage.NMSG_START_REPRODUCE:
                                netMessage.bRemove = true;
                                // Reads char id, then target and shooter ints, before looking the
                                // character up.
                                b = netMessage.bb.get();
                                int iTarget = netMessage.bb.getInt();
                                int iShooter = netMessage.bb.getInt();
                                pHC = G.GetChar(b);
                                if(pHC != null)
                                    pHC.control.Reproduce(iTarget, 0, iShooter);
                                break;

                            case SNetworkMessage.NMSG_REPRODUCE:
                                netMessage.bRemove = true;
                                b = netMessage.bb.get();
                                pHC = G.GetChar(b);
                                // The second byte is consumed but not used.
                                b = netMessage.bb.get(); //skipped
                                if(pHC != null)
                                    pHC.control.Reproduce();
                                break;

                            case SNetworkMessage.NMSG_UPGRADE:
                                netMessage.bRemove = true;
                                b = netMessage.bb.get();
                                pHC = G.GetChar(b);
                                if(pHC != null) {
                                    // The upgrade values are read only when the character exists;
                                    // each message has its own buffer, so unread bytes affect
                                    // nothing else.
                                    iTemp = netMessage.bb.getInt();
                                    f = netMessage.bb.getFloat();
                                    f2 = netMessage.bb.getFloat();
                                    f3 = netMessage.bb.getFloat();
                                    i1 = netMessage.bb.getInt();
                                    pHC.control.Upgrade(iTemp, f, f2, f3, i1);
                                }
                                break;

                            case SNetworkMessage.NMSG_ATTACK_TARGET:
                                netMessage.bRemove = true;
                                b = netMessage.bb.get();

                                pHC = G.GetChar(b);
                                if(pHC != null) {
                                    SHoldChar pTarget = G.GetChar(netMessage.bb.get());
                                    if(pTarget != null) {
                                        // The hero capability is tested first; a character with
                                        // neither capability ignores the order.
                                        if((pHC.control.iCaps & CCharController.CAP_HERO) > 0)
                                            pHC.ai.ChangeState(CCharAI.EAIState.AI_USERHERO_ATTACK, pTarget.control);
                                        else if((pHC.control.iCaps & CCharController.CAP_WARRIOR) > 0)
                                            pHC.ai.ChangeState(CCharAI.EAIState.AI_FOLLOW_ATTACK, pTarget.control);
                                    }
                                }
                                break;

                            case SNetworkMessage.NMSG_REMOVE_CHAR:
                                netMessage.bRemove = true;
                                b = netMessage.bb.get();
                                pHC = G.GetChar(b);
                                if(pHC != null) {
                                    // Gold is credited before removal, only when this player's
                                    // clan dealt the last blow.
                                    if(pHC.control.iLastAttackerClan == G.g_iUserClan)
                                        G.g_iGold += pHC.control.RewardToKill();
                                    G.RemoveChar(b);
                                }
                                break;

                            case SNetworkMessage.NMSG_REPRODUCE_NOW:
                                netMessage.bRemove = true;
                                b = netMessage.bb.get();

                                pHC = G.GetChar(b);
                                if(pHC != null)
                                    pHC.control.ReproduceNow();
                                break;


                            case SNetworkMessage.NMSG_SELECTED_CHAR:
                                netMessage.bRemove = true;
                                b = netMessage.bb.get();
                                // The selection value comes after the char id and is passed first
                                // to AddToSelectedsMP.
                                tempValue = netMessage.bb.get();
                                G.AddToSelectedsMP(tempValue, b);
                                break;

                            case SNetworkMessage.NMSG_INFECT_NORON:
                                netMessage.bRemove = true;
                                b = netMessage.bb.get();
                                pHC = G.GetChar(b);
                                if(pHC != null) {
                                    b = netMessage.bb.get(); //id of the key
                                    // The key index is range-checked before being used to look up
                                    // the key position the hero should move to.
                                    if(b >= 0 && b < CLevel.keyPoses.length)
                                        pHC.ai.ChangeState(CCharAI.EAIState.AI_USERHERO_ACTIVATE_KEY, CCharAI.GetNearestKey(CLevel.keyPoses[b]).vPosition);
                                }
                                break;

                            case SNetworkMessage.NMSG_INFECT_STARTED:
                                netMessage.bRemove = true;
                                // The single payload byte is consumed and ignored.
                                netMessage.bb.get();
                                break;

                            case SNetworkMessage.NMSG_INFECT_FINISHED:
                                netMessage.bRemove = true;
                                b = netMessage.bb.get();

                                // First byte is the clan that infected the key, second the noron
                                // index; colour 1 marks our clan's infection, 2 any other clan's.
                                if(b == G.g_iUserClan) {
                                    UI.AddMessage(UI.EMessageType.MSG_WE_INFECTED_AKEY, ISGlobal.context.getString(R.string.msg_key_infected_forus), 4f);
                                    b = netMessage.bb.get();
                                    if(b >= 0 && b < CLevel.norons.length)
                                        CLevel.norons[b].SetNoronColor(1, true);
                                } else {
                                    UI.AddMessage(UI.EMessageType.MSG_KEY_INFECTED, ISGlobal.context.getString(R.string.msg_key_infected), 4f);
                                    b = netMessage.bb.get();
                                    if(b >= 0 && b < CLevel.norons.length)
                                        CLevel.norons[b].SetNoronColor(2, true);
                                }
                                break;

                        }
                    }

                    //Remove received messages
                    UI.g_GPServices.RemoveMessages();
                    UI.g_GPServices.EndTurn();
                }
                break;
        }
    }

    /**
     * Returns the smallest number from the other players, or -1 when the draw must be repeated;
     * only meaningful once all g_iNumPlayers - 1 numbers are in.
     */
    private static int MinIntArray() {
        int ret = receivedNumbers[0];
        int i;
        for(i = 1; i < receivedCount; i++)
        {
            if(receivedNumbers[i] < ret) ret = receivedNumbers[i];
        }
        // Counts copies of the minimum: others {300, 300} with own 500 give iSeen 2 and 300 < 500,
        // so -1; others {300, 800} with own 300 hit ret == tempValue, also -1.
        int iSeen = 0;
        for(i = 0; i < receivedCount; i++) {
            if(receivedNumbers[i] == ret) iSeen++;
        }
        // -1 when the lowest number of all, this player's own too, was drawn more than once
        if(ret == tempValue || (iSeen > 1 && ret < tempValue)) ret = -1;
        return ret;
    }

    // Only with all profiles received. Server only. Distributes clans.
    private static void DetermineClans() {
        int i, num;
        Participant p;
        // Now determine who does what. Clans.
        int iClanShift = 0;
        // Clans are distinct bit values by slot: 3 players give 1, 2 and 4, kept in each profile's
        // iChapter field.
        for(i = 0; i < g_iNumPlayers; i++) {
            int iClan = 1 << iClanShift;
            iClanShift++;
            g_PlayersProfiles[i].iChapter = iClan;
        }

        // Send each other player its clan.
        iClanShift = 1;
        num = UI.g_GPServices.g_Participants.size();
        for(i = 0; i < num; i++) {
            p = UI.g_GPServices.g_Participants.get(i);
            // Each other participant, in g_Participants order, gets the clan of the next slot,
            // using a 5-byte message of type byte plus int.
            if(!p.getParticipantId().equals(UI.g_GPServices.g_MyId)) {
                message = new byte[5];
                messageBuffer = ByteBuffer.wrap(message);
                messageBuffer.put(SNetworkMessage.NMSG_CLAN);
                messageBuffer.putInt(g_PlayersProfiles[iClanShift].iChapter);
                UI.g_GPServices.SendDistinctMessage(message, p.getParticipantId());
                iClanShift++;
            }
        }
    }

    // Replaces the other players' hero and queen skins that match the user's.
    private static void CheckSkins() {
        // Finds the profile whose iChapter equals the user's clan and takes its hero and queen
        // skins; if none matches, hs and qs stay 0.
        int i, hs = 0, qs = 0;

        for(i = 0; i < g_iNumPlayers; i++) {
            if(g_PlayersProfiles[i].iChapter == G.g_iUserClan) {
                hs = g_PlayersProfiles[i].iHSkin;
                qs = g_PlayersProfiles[i].iQSkin;
                break;
            }
        }

        // Only other players' skins change; each clash with the user's skin is replaced by the
        // first value that no profile currently uses.
        for(i = 0; i < g_iNumPlayers; i++) {
            if(g_PlayersProfiles[i].iChapter != G.g_iUserClan) {
                if(g_PlayersProfiles[i].iHSkin == hs)
                    g_PlayersProfiles[i].iHSkin = GetAFreeSkin(true);
                if(g_PlayersProfiles[i].iQSkin == qs)
                    g_PlayersProfiles[i].iQSkin = GetAFreeSkin(false);
            }
        }
    }

    /**
     * Skins are single bit values 1, 2, 4 up to 64; returns the lowest one not used by any
     * profile, e.g. hero skins {1, 2, 8} in use give 4.
     */
    private static int GetAFreeSkin(boolean bHero) {
        int iSkin, i, j;
        boolean bRet;
        if(bHero) {
            for(i = 0; i < 7; i++) { //max number of hero skins
                bRet = true;
                iSkin = 1 << i;

                for(j = 0; j < g_iNumPlayers; j++) {
                    if(iSkin == g_PlayersProfiles[j].iHSkin)
                        bRet = false;
                }
                if(bRet)
                    return iSkin;
            }
        } else {
            for(i = 0; i < 7; i++) {
                bRet = true;
                iSkin = 1 << i;

                for(j = 0; j < g_iNumPlayers; j++) {
                    if(iSkin == g_PlayersProfiles[j].iQSkin)
                        bRet = false;
                }
                if(bRet)
                    return iSkin;
            }
        }

        // With all seven values taken, 1 is returned even though another player already uses it.
        return 1; //No free skin found.
    }
}
