package com.seldedor.android.colony;

import java.nio.ByteBuffer;

/**
 * Carries one game message; bType selects one of the NMSG_ codes below and bRemove marks the
 * message as handled so it can be dropped.
 */
public class SNetworkMessage 
{
	public boolean bRemove = false;
	public ByteBuffer bb;
	public byte bMessage [];
	public byte bType;
	
	/**
	 * These codes share a byte with other message data, so each must stay unique and fit in a
	 * signed byte.
	 */
	final static public byte NMSG_RANDOM_NUMBER = 1;			//Owner creates random numbers and send them to everybody
	final static public byte NMSG_OWNER_ID = 2;					//Owner will send the ID to others
	
	final static public byte NMSG_PLAYER_PROFILE = 3;			//Players send their profile seperately
	final static public byte NMSG_CLAN = 4;						//Send to everybody that whereof in his clan
	final static public byte NMSG_INITIAL_DATA = 5;				//We send from Owener items like first characters...
	final static public byte NMSG_CHARS_DATA = 6;				//Served character information 
	final static public byte NMSG_MOVE_TO_POS = 7;				//Move the character to a position
	final static public byte NMSG_PLAYER_VICTORY = 8;			//Player won the game
	final static public byte NMSG_PLAYER_DEFEAT = 9;			//Player defeated
	final static public byte NMSG_START_REPRODUCE = 10;			//Start the reproduction timer
	final static public byte NMSG_REPRODUCE = 11;				//Starts the reproduction timer
	public final static byte NMSG_UPGRADE = 12;					//Upgrade selected item
	final static public byte NMSG_ATTACK_TARGET = 13;

	/**
	 * Values after 13 continue the same numbering; adding a code means taking the next free value.
	 */
	final static public byte NMSG_REMOVE_CHAR = 14;				//Removed a special char
	final static public byte NMSG_REPRODUCE_NOW = 15;				//Gets character information from Pool
	final static public byte NMSG_SELECTED_CHAR = 16;			//Selected a character to camera to
	final static public byte NMSG_INFECT_NORON = 17;			//Selected a character to infect one new noron
	final static public byte NMSG_INFECT_STARTED = 18;			//Infect has been started and camera will fly to infected noron
	final static public byte NMSG_INFECT_FINISHED = 19;			//Infect has been finished and send back to owner
}
