// Stand-in for Google Play Games' RealTimeMessage: one message received in a real-time room.
package com.google.android.gms.games.multiplayer.realtime;

public final class RealTimeMessage {
	private final String senderParticipantId;
	private final byte[] messageData;

	public RealTimeMessage(String senderParticipantId, byte[] messageData) {
		this.senderParticipantId = senderParticipantId;
		this.messageData = messageData.clone();
	}

	public String getSenderParticipantId() {
		return senderParticipantId;
	}

	public byte[] getMessageData() {
		return messageData.clone();
	}
}
