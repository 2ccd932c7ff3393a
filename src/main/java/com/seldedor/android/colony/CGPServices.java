/*
 * Wraps one Google Play services client for sign-in, achievements, snapshot cloud saves and
 * real-time multiplayer rooms. Setup must run before the other instance methods, because they use
 * the client and message lists it creates. When a connection fails, onConnectionFailed starts a
 * resolution, and its outcome comes back through OnResolutionResult. For multiplayer,
 * StartQuickGame creates an auto-matched room, and the room callbacks keep g_RoomId and
 * g_Participants current. Incoming messages go to Messages, or wait in m_MessageHoard while a turn
 * is running (bAccessTurn), until EndTurn moves them. Broadcasts skip every id in ExcludeIds,
 * which gains the local player on joining and each player who sends a defeat message.
 */
package com.seldedor.android.colony;

import android.app.Activity;
import android.app.Dialog;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.seldedor.android.is.ISGlobal;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CGPServices implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		RoomUpdateListener, RealTimeMessageReceivedListener, RoomStatusUpdateListener {
	public static final int GPS_ERRORDIALOG_REQUEST = 1300;
	/**
	 * Request code attached to both the resolution intent and the error dialog, so their results
	 * can be matched in the activity's result handling.
	 */
	public static final int GPS_CONNECTION_FAILED = 1301;
	public static final int MAX_PLAYERS = 4;
	public static final float SEND_INTERVAL = 0.03f;
	/**
	 * The one snapshot name that both SaveGame and LoadGame use, so there is a single cloud save
	 * slot.
	 */
	public static final String strSaveName = "AutoSave";

	/**
	 * Set to false only when the user cancels a resolution in OnResolutionResult.
	 */
	public static boolean bUseService = true;
	public static boolean bAttemptFailed = false;
	/**
	 * Cleared by LeaveGame and set again in onLeftRoom once the leave has finished.
	 */
	public boolean bCanJoinRoom = true;
	public GoogleApiClient g_GoogleApiClient = null;
	/**
	 * Filled by LoadGame; null when the save was empty or could not be read.
	 */
	public SProfile g_SavedProfile = null;
	public ArrayList<Participant> g_Participants = null;
	public String g_RoomId = null;
	public String g_MyId = null;
	/**
	 * Null until an owner-id message arrives; StartQuickGame resets it for each new search.
	 */
	public String g_OwnerId;
	/**
	 * Messages of the current turn; RemoveMessages drops those flagged bRemove.
	 */
	public ArrayList<SNetworkMessage> Messages;
	public ArrayList<String> ExcludeIds;
	public boolean bCheckPeers;				// Should check the participants because a peer left or disconnected
	/**
	 * True while a turn's messages are being handled; new arrivals are then held back in
	 * m_MessageHoard.
	 */
	public boolean bAccessTurn = false;

	/**
	 * Keeps a second resolution from starting while one is still pending.
	 */
	private boolean m_bResolving = false;
	/**
	 * Stops StartQuickGame from creating another room until LeaveGame resets it.
	 */
	private boolean m_bSearchStarted = false;
	private ArrayList<SNetworkMessage> m_MessageHoard;

	/**
	 * Returns true only for ConnectionResult.SUCCESS; any other status, such as missing or
	 * outdated services, gives false.
	 */
	public static boolean Availability() {
		GoogleApiAvailability gs = GoogleApiAvailability.getInstance();
		int iResult = gs.isGooglePlayServicesAvailable(Main.mainActivity);
		return (iResult == ConnectionResult.SUCCESS);
	}

	/**
	 * Builds the client once, with the Plus, Games and Drive app-folder scopes and popups shown
	 * over glSurfaceView, and creates the three lists. A repeat call does nothing, because IsSetup
	 * is then true.
	 */
	public void Setup() {
		if (!IsSetup()) {
			g_GoogleApiClient = new GoogleApiClient.Builder(Main.mainActivity).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
					.addApi(Games.API).addScope(Games.SCOPE_GAMES).addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
					.setViewForPopups(MainActivity.glSurfaceView).build();
			Messages = new ArrayList<SNetworkMessage>();
			m_MessageHoard = new ArrayList<SNetworkMessage>();
			ExcludeIds = new ArrayList<String>();
		}
	}

	public boolean IsSetup() {
		return (g_GoogleApiClient != null);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		UI.OnConnectToGoogle(true);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (!m_bResolving) {
			m_bResolving = true;
			if (result.hasResolution()) {
				try {
					// The user resolves the problem in another activity, so m_bResolving stays
					// true until OnResolutionResult clears it.
					result.startResolutionForResult(Main.mainActivity, GPS_CONNECTION_FAILED);
				} catch (IntentSender.SendIntentException e) {
					// Just try to connect once again
					g_GoogleApiClient.connect();
					// The resolution never started, so the guard is released for a later failure.
					m_bResolving = false;
				}
			} 
			else {
				int errorCode = result.getErrorCode();
				// No resolution is possible, so the platform's error dialog is shown;
				// getErrorDialog can return null, in which case nothing is shown.
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, Main.mainActivity, GPS_CONNECTION_FAILED);
				if (dialog != null) {
					dialog.show();
				}
				m_bResolving = false;
				bAttemptFailed = true;
			}
		}
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		// Just try to connect once again
		g_GoogleApiClient.connect();
	}

	/**
	 * RESULT_OK retries the connection; any other code turns the service off through the static
	 * flags and tells the UI that connecting failed.
	 */
	public void OnResolutionResult(int iResultCode) {
		m_bResolving = false;
		if (iResultCode == Activity.RESULT_OK) {
			g_GoogleApiClient.connect();
		} 
		else {
			bAttemptFailed = true;
			bUseService = false;
			UI.OnConnectToGoogle(false);
		}
	}
	
	public void Connect() {
		// Skipping this while connected or connecting avoids starting a second connect.
		if (!g_GoogleApiClient.isConnected() && !g_GoogleApiClient.isConnecting()) {
			g_GoogleApiClient.connect();
		}
	}
	
	public void Disconnect() {
		if (g_GoogleApiClient.isConnected()) {
			g_GoogleApiClient.disconnect();
		}
	}
	
	public void SignOut() {
		// Sign-out needs the client while it is still connected, so it runs before disconnect.
		Games.signOut(g_GoogleApiClient);
		g_GoogleApiClient.disconnect();
	}

	public void OnStop() {
		// The room is left first, while the client can still reach the server.
		LeaveGame();
		g_GoogleApiClient.disconnect();
	}

	/**
	 * Codes 1 to 6 map to achievement string resources; any other code, or a client that is not
	 * connected, does nothing.
	 */
	public void UnlockAchievement(int iAchievement) {
		if (g_GoogleApiClient.isConnected()) {
			String strID;
			switch (iAchievement) {
			case 1:
				strID = ISGlobal.context.getString(R.string.achievement_aspiring_hero);
				break;
			case 2:
				strID = ISGlobal.context.getString(R.string.achievement_powerful_hero);
				break;
			case 3:
				strID = ISGlobal.context.getString(R.string.achievement_super_hero);
				break;
			case 4:
				strID = ISGlobal.context.getString(R.string.achievement_newcomer);
				break;
			case 5:
				strID = ISGlobal.context.getString(R.string.achievement_discoverer);
				break;
			case 6:
				strID = ISGlobal.context.getString(R.string.achievement_veteran);
				break;
			default:
				return;
			}
			Games.Achievements.unlock(g_GoogleApiClient, strID);
		}
	}
	
	public void SaveGame() {
		if (g_GoogleApiClient.isConnected()) {
			byte[] bData = G.g_Profile.GetBinary(null, 0);
			// Blocks the calling thread until the snapshot opens; true creates the slot if it does
			// not exist yet.
			Snapshots.OpenSnapshotResult result = Games.Snapshots.open(g_GoogleApiClient, strSaveName, true).await();
			if (result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
				return; // not opened, or in conflict: no snapshot to write into
			}
			Snapshot ss = result.getSnapshot();
			ss.getSnapshotContents().writeBytes(bData);
			// The cover image is taken from the first bitmap of the logo material's first texture.
			SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setCoverImage(
				UI.matLogo.GetTexture(0).GetBitmap(0)).setDescription("Auto-save").build();
		    Games.Snapshots.commitAndClose(g_GoogleApiClient, ss, metadataChange);
		}
	}
	
	public void LoadGame() {
		if (g_GoogleApiClient.isConnected()) {
			// false means a missing slot is not created; any status other than OK leaves
			// g_SavedProfile as it was.
			Snapshots.OpenSnapshotResult result = Games.Snapshots.open(g_GoogleApiClient, strSaveName, false).await();
			if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
				try {
					Snapshot ss = result.getSnapshot();
					byte[] bData = ss.getSnapshotContents().readFully();
					Games.Snapshots.discardAndClose(g_GoogleApiClient, ss); // only read: closed unchanged
					// An empty snapshot gives a null profile rather than one loaded from nothing.
					if (bData != null && bData.length > 0) {
						g_SavedProfile = new SProfile();
						g_SavedProfile.LoadBinary(bData, 0);
					}
					else {
						g_SavedProfile = null;
					}
				}
				catch (Exception e) {
					g_SavedProfile = null; // no half-read or earlier profile is offered
				}
			}
		}
	}

	/**
	 * Criteria (1, 1, 0) ask for exactly one auto-matched opponent, so the room holds two players.
	 * The screen stays on until the search fails or LeaveGame runs.
	 */
	public void StartQuickGame() {
		if (!m_bSearchStarted) {
			m_bSearchStarted = true;
			g_OwnerId = null;
			// auto-match criteria to invite one random automatch opponent.
			Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(1, 1, 0);
			// build the room config:
			RoomConfig.Builder roomConfigBuilder = MakeRoomConfigBuilder();
			roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
			RoomConfig roomConfig = roomConfigBuilder.build();
			// create room:
			Games.RealTimeMultiplayer.create(g_GoogleApiClient, roomConfig);
			Main.mainActivity.KeepScreenOn(true);
			CMPGP.g_iErrorType = 0;
		}
	}
	
	/**
	 * Leaves only when a room id exists; bCanJoinRoom stays false until onLeftRoom. The queues and
	 * exclusions are cleared, including the player's own id, which onConnectedToRoom adds again.
	 */
	public void LeaveGame() {
		m_bSearchStarted = false; // a search that failed before it had a room ends too
		if (g_RoomId != null) {
			Games.RealTimeMultiplayer.leave(g_GoogleApiClient, this, g_RoomId);
			bCanJoinRoom = false;
			g_RoomId = null;
			g_Participants = null;
		}
		Messages.clear();
		m_MessageHoard.clear();
		ExcludeIds.clear();
		bCheckPeers = false;
		bAccessTurn = false;
		Main.mainActivity.KeepScreenOn(false);
	}
	
	/**
	 * Counts only participants connected to the room: for three participants with one still
	 * connecting, the result is 2; with no list, 0.
	 */
	public int NumPlayers() {
		if (g_Participants == null) {
			return 0;
		}
		int iRet = 0;
		int num = g_Participants.size();
		for (int i = 0; i < num; ++i) {
			if (g_Participants.get(i).isConnectedToRoom()) {
				++iRet;
			}
		}
		return iRet;
	}
	
	/**
	 * Sends reliably to each participant whose id is not in ExcludeIds, with no delivery callback.
	 * For participants A (self), B and C, with B defeated, only C receives the message.
	 */
	public void SendMessage(byte[] msg) {
		if (g_RoomId == null) {
			return;
		}
		
		int num = g_Participants.size();
		for (int i = 0; i < num; ++i) {
			boolean bSend = true;
			int numEx = ExcludeIds.size();
			String Id = g_Participants.get(i).getParticipantId();
			for (int j = 0; j < numEx; ++j) {
				if (Id.equals(ExcludeIds.get(j))) {
					bSend = false;
					break;
				}
			}
			if (bSend) {
				Games.RealTimeMultiplayer.sendReliableMessage(g_GoogleApiClient, null, msg, g_RoomId, Id);
			}
		}
	}
	
	/**
	 * The same filtering as SendMessage, but unreliable sends, which carry no delivery guarantee.
	 */
	public void SendMessageUnreliable(byte[] msg) {
		if (g_RoomId == null) {
			return;
		}
		
		int num = g_Participants.size();
		for (int i = 0; i < num; ++i) {
			boolean bSend = true;
			int numEx = ExcludeIds.size();
			String Id = g_Participants.get(i).getParticipantId();
			for (int j = 0; j < numEx; ++j) {
				if (Id.equals(ExcludeIds.get(j))) {
					bSend = false;
					break;
				}
			}
			if (bSend) {
				Games.RealTimeMultiplayer.sendUnreliableMessage(g_GoogleApiClient, msg, g_RoomId, Id);
			}
		}
	}
	
	/**
	 * One named recipient, with no check against ExcludeIds.
	 */
	public void SendDistinctMessage(byte[] msg, String Id) {
		if (g_RoomId == null) {
			return;
		}
		
		Games.RealTimeMultiplayer.sendReliableMessage(g_GoogleApiClient, null, msg, g_RoomId, Id);
	}

	/**
	 * OwnerIdentified tells whether g_OwnerId has been set yet.
	 */
	public void SendMessageToOwner(byte[] msg) {
		if (g_RoomId == null) {
			return;
		}
		
		Games.RealTimeMultiplayer.sendReliableMessage(g_GoogleApiClient, null, msg, g_RoomId, g_OwnerId);
	}
	
	public void SendMessageToOwnerUnreliable(byte[] msg) {
		if (g_RoomId == null) {
			return;
		}
		
		Games.RealTimeMultiplayer.sendUnreliableMessage(g_GoogleApiClient, msg, g_RoomId, g_OwnerId);
	}

	public void RemoveMessages() {
		int num = Messages.size();
		// Walking backwards keeps each removal from shifting entries that have not been visited
		// yet.
		for (int i = num-1; i > -1; --i) {
			if (Messages.get(i).bRemove) {
				Messages.remove(i);
			}
		}
		return;
	}

	// Ends a turn: messages that came while it was handled are the next turn's.
	public void EndTurn() {
		// If messages were held back, the next turn starts at once with them: two held messages
		// give bAccessTurn true and add both to Messages.
		bAccessTurn = !m_MessageHoard.isEmpty();
		Messages.addAll(m_MessageHoard);
		m_MessageHoard.clear();
	}
	
	public boolean OwnerIdentified() {
		return (g_OwnerId != null);
	}

	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		// A failed join turns off keep-screen-on and reports error type 1.
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			Main.mainActivity.KeepScreenOn(false);
			CMPGP.g_iErrorType = 1;
		}
	}

	@Override
	public void onLeftRoom(int arg0, String arg1) {
		bCanJoinRoom = true;
	}

	@Override
	public void onRoomConnected(int statusCode, Room room) {
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			Main.mainActivity.KeepScreenOn(false);
			CMPGP.g_iErrorType = 1;
		}
		else {
			UpdateRoom(room);
		}
	}

	@Override
	public void onRoomCreated(int statusCode, Room room) {
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			Main.mainActivity.KeepScreenOn(false);
			CMPGP.g_iErrorType = 1;
		}
		else {
			g_RoomId = room.getRoomId(); // so that LeaveGame ends a search nobody has joined yet
		}
	}

	@Override
	public void onRealTimeMessageReceived(RealTimeMessage rtm) {
		SNetworkMessage msg = new SNetworkMessage();
		msg.bMessage = rtm.getMessageData();
		msg.bb = ByteBuffer.wrap(msg.bMessage);
		msg.bType = msg.bb.get();
		msg.bRemove = false;
		switch (msg.bType) {
		case SNetworkMessage.NMSG_OWNER_ID:
			// Owner-id messages only record the sender and are never queued.
			g_OwnerId = rtm.getSenderParticipantId();
			break;
		case SNetworkMessage.NMSG_PLAYER_DEFEAT:
			// Exclude this player in future message broadcasts, then queue the message as well
			ExcludeIds.add(rtm.getSenderParticipantId());
		default:
			// With no turn running, held messages are moved out first to keep arrival order, then
			// this one, and a turn starts: with the hoard holding [m1], Messages gains m1 and then
			// msg. During a turn, msg is held back instead.
			if (!bAccessTurn) {
				int num = m_MessageHoard.size();
				for (int i = 0; i < num; ++i) {
					Messages.add(m_MessageHoard.get(i));
				}
				Messages.add(msg);
				m_MessageHoard.clear();
				bAccessTurn = true;
			}
			else {
				m_MessageHoard.add(msg);
			}
			break;
		}
	}
	
	@Override
	public void onConnectedToRoom(Room room) {
		g_RoomId = room.getRoomId();
		g_Participants = room.getParticipants();
		// Converts the signed-in player id to this room's participant id and excludes it, so
		// broadcasts never go to the local player.
		g_MyId = room.getParticipantId(Games.Players.getCurrentPlayerId(g_GoogleApiClient));
		ExcludeIds.add(g_MyId);
	}

	@Override
	public void onDisconnectedFromRoom(Room room) {
		// Error type 2 marks losing the room connection, as opposed to type 1 for a failed create
		// or join.
		CMPGP.g_iErrorType = 2;
	}

	@Override
	public void onP2PConnected(String arg0) {
		
	}

	@Override
	public void onP2PDisconnected(String arg0) {
		
	}

	@Override
	public void onPeerDeclined(Room room, List<String> participantIds) {
		UpdateRoom(room);
	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
		UpdateRoom(room);
	}

	@Override
	public void onPeerJoined(Room room, List<String> participantIds) {
		UpdateRoom(room);
	}

	@Override
	public void onPeerLeft(Room room, List<String> participantIds) {
		UpdateRoom(room);
		// Flags the game to check the participant list again after a peer left.
		bCheckPeers = true;
	}

	@Override
	public void onPeersConnected(Room room, List<String> participantIds) {
		UpdateRoom(room);
		// CMPGP.Init is called only once more than one participant is connected.
		if (NumPlayers() > 1) {
			CMPGP.Init();
		}
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> participantIds) {
		UpdateRoom(room);
		bCheckPeers = true;
	}

	@Override
	public void onRoomAutoMatching(Room room) {
		UpdateRoom(room);
	}

	@Override
	public void onRoomConnecting(Room room) {
		UpdateRoom(room);
	}
	
	private RoomConfig.Builder MakeRoomConfigBuilder() {
		// This object receives the room updates, the messages and the status changes alike.
		return RoomConfig.builder(this).setMessageReceivedListener(this).setRoomStatusUpdateListener(this);
	}
	
	private void UpdateRoom(Room room) {
		// A null room is ignored, so the last known participant list stays.
		if (room != null) {
			g_Participants = room.getParticipants();
		}
	}
}
