/*
 * Plays all game audio from static state: InitSounds loads short effects into one SoundPool and
 * must run before PlaySound or PlayChars, which read that pool. Streamed audio uses separate
 * MediaPlayer fields. ControlMusic is polled repeatedly, rotates background tracks on a randomized
 * timer and releases the players PlayHappy started. PlayAmbient restarts an ambient clip each time
 * accumulated frame time passes a threshold. PlayChars scales character sounds by distance from
 * G.vLookatPos. StopMusic and StopAll release players and null their fields, so later calls create
 * new ones.
 */
package com.seldedor.android.colony;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;

import com.seldedor.android.is.CMath;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;

public class CSP {

	/**
	 * Master switches read by the playback methods: bPlaySound gates PlaySound, PlayChars and
	 * PlayAmbient, while bPlayMusic gates only ControlMusic.
	 */
	public static boolean bPlaySound = true;
	public static boolean bPlayMusic = true;
	/**
	 * Volume multipliers for MediaPlayer and SoundPool, which take values from 0 to 1; fSoundVol
	 * scales effects and ambient, fMusicVol the rotating music tracks.
	 */
	public static float fSoundVol = 1.0f;
	public static float fMusicVol = 0.3f;
	
	/**
	 * Current background track; ControlMusic replaces it once it has stopped playing, and
	 * StopMusic and StopAll release it and set it to null.
	 */
	public static MediaPlayer mediaPlayer = null;
	public static MediaPlayer ambient = null;
	/**
	 * Players started by PlayHappy; while non-null they also stop PlayHappy from starting again,
	 * until ControlMusic releases them.
	 */
	public static MediaPlayer happy = null;
	public static MediaPlayer qHappy = null;
	
	/**
	 * Created by InitSounds and null until then, so PlaySound and PlayChars must not run earlier.
	 */
	public static SoundPool sndPool = null;
	
	/**
	 * Time of the last music check, in SystemClock.elapsedRealtime milliseconds, and the delay in
	 * milliseconds before the next check.
	 */
	public static long lTimeForMusic = 0;
	public static long lWaitTime = 1000;
	/**
	 * Sum of ISGlobal.fdTime since the ambient clip was last started; PlayAmbient compares it
	 * against 19.5.
	 */
	private static float m_fTimeForAmbient;
	
	/**
	 * Sound ids returned by SoundPool.load; play takes them as its first argument.
	 */
	private static int iClick, iClick2;
	private static int iButtonDead, iButtonLive;

	private static int iGoodMsg, iBadMsg;
	
	private static int iWin, iLose, iLevelup;
	
	private static int iBirth01;
	
	private static int iSelect01, iSelect02, iSelect03;
	private static int iStand01, iStand02, iStand03, iStand04, iStand05;
	private static int iAttack01, iAttack02, iAttack03, iAttack04;
	private static int iFight01, iFight02, iFight03, iFight04, iShot, iHeal;
	private static int iMagic;
	private static int iGFight01, iGFight02;
	private static int iGStand01, iGStand02;
	private static int iQStand01, iQStand02, iQStand03, iQStand04;
	private static int iQSelect01, iQSelect02;

	/**
	 * Last music track index; InitSounds seeds it from G.RandomNumber(0, 3) and ControlMusic
	 * advances it before each new track.
	 */
	public static int iPrevMusic = 0;
	/**
	 * Half-width of the square around G.vLookatPos, on X and Y, inside which PlayChars plays
	 * anything.
	 */
	public static final float PLAY_CHAR_RANGE = 30;
	
	public static void InitSounds()
	{
		int iMaxPr = 3;
		
		// Up to six effects play at once on the music stream; when all six are busy, SoundPool
		// uses the play priority to decide which stream to drop.
		sndPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		
		// The third load argument is a priority. Clicks, results, birth and select sounds get 3;
		// messages, combat and magic get 2; buttons and idle sounds get 1. These match the
		// priorities passed to play later.
		iClick = sndPool.load(ISGlobal.context, R.raw.snd_click, iMaxPr);
		iClick2 = sndPool.load(ISGlobal.context, R.raw.snd_click2, iMaxPr);
		
		iButtonDead = sndPool.load(ISGlobal.context, R.raw.snd_btn_dead, 1);
		iButtonLive = sndPool.load(ISGlobal.context, R.raw.snd_btn_live, 1);
		
		iGoodMsg = sndPool.load(ISGlobal.context, R.raw.snd_good_msg, 2);
		iBadMsg = sndPool.load(ISGlobal.context, R.raw.snd_bad_msg, 2);
		
		iWin = sndPool.load(ISGlobal.context, R.raw.snd_win, iMaxPr);
		iLose = sndPool.load(ISGlobal.context, R.raw.snd_lose, iMaxPr);
		iLevelup = sndPool.load(ISGlobal.context, R.raw.snd_levelup, iMaxPr);
		
		iBirth01 = sndPool.load(ISGlobal.context, R.raw.snd_birth01, iMaxPr);
		
		iSelect01 = sndPool.load(ISGlobal.context, R.raw.snd_select01, iMaxPr);
		iSelect02 = sndPool.load(ISGlobal.context, R.raw.snd_select02, iMaxPr);
		iSelect03 = sndPool.load(ISGlobal.context, R.raw.snd_select03, iMaxPr);
		
		iStand01 = sndPool.load(ISGlobal.context, R.raw.snd_stand01, 1);
		iStand02 = sndPool.load(ISGlobal.context, R.raw.snd_stand02, 1);
		iStand03 = sndPool.load(ISGlobal.context, R.raw.snd_stand03, 1);
		iStand04 = sndPool.load(ISGlobal.context, R.raw.snd_stand04, 1);
		iStand05 = sndPool.load(ISGlobal.context, R.raw.snd_stand05, 1);
		
		iAttack01 = sndPool.load(ISGlobal.context, R.raw.snd_attack01, 2);
		iAttack02 = sndPool.load(ISGlobal.context, R.raw.snd_attack02, 2);
		iAttack03 = sndPool.load(ISGlobal.context, R.raw.snd_attack03, 2);
		iAttack04 = sndPool.load(ISGlobal.context, R.raw.snd_attack04, 2);
		
		iShot = sndPool.load(ISGlobal.context, R.raw.snd_shot, 2);
		
		iFight01 = sndPool.load(ISGlobal.context, R.raw.snd_fight01, 2);
		iFight02 = sndPool.load(ISGlobal.context, R.raw.snd_fight02, 2);
		iFight03 = sndPool.load(ISGlobal.context, R.raw.snd_fight03, 2);
		iFight04 = sndPool.load(ISGlobal.context, R.raw.snd_fight04, 2);
		
		iGFight01 = sndPool.load(ISGlobal.context, R.raw.snd_g_fight01, 2);
		iGFight02 = sndPool.load(ISGlobal.context, R.raw.snd_g_fight02, 2);
		
		iHeal = sndPool.load(ISGlobal.context, R.raw.snd_heal, 2);
		
		iMagic = sndPool.load(ISGlobal.context, R.raw.snd_magic, 2);
		
		iGStand01 = sndPool.load(ISGlobal.context, R.raw.snd_g_stand01, 1);
		iGStand02 = sndPool.load(ISGlobal.context, R.raw.snd_g_stand02, 1);
		
		iQStand01 = sndPool.load(ISGlobal.context, R.raw.snd_q_stand01, 1);
		iQStand02 = sndPool.load(ISGlobal.context, R.raw.snd_q_stand02, 1);
		iQStand03 = sndPool.load(ISGlobal.context, R.raw.snd_q_stand03, 1);
		iQStand04 = sndPool.load(ISGlobal.context, R.raw.snd_q_stand04, 1);
		
		iQSelect01 = sndPool.load(ISGlobal.context, R.raw.snd_q_select01, iMaxPr);
		iQSelect02 = sndPool.load(ISGlobal.context, R.raw.snd_q_select02, iMaxPr);
		
		// Starting the music clock here makes the first ControlMusic track wait out the initial
		// lWaitTime of 1000 ms. The ambient sum starts at 15, so the first ambient clip begins
		// once more than 4.5 further units of fdTime have accumulated.
		lTimeForMusic = SystemClock.elapsedRealtime();
		iPrevMusic = G.RandomNumber(0, 3);
		m_fTimeForAmbient = 15.0f;
	}
	
	public static void PlayLogo()
	{
		// The logo track occupies mediaPlayer, so ControlMusic starts no rotation track until this
		// one finishes playing.
		mediaPlayer = MediaPlayer.create(ISGlobal.context, R.raw.music_logo);
		mediaPlayer.setVolume(0.7f, 0.7f);
		mediaPlayer.start();
	}
	
	public static void PlayHappy()
	{
		// Only one happy sound plays at a time: the fields stay non-null until ControlMusic's next
		// timed check releases them, even if a clip is still playing.
		if(happy == null)
		{
			happy = MediaPlayer.create(ISGlobal.context, R.raw.snd_happy01);
			happy.setVolume(0.7f, 0.7f);
			happy.start();
			
			// The second clip plays alongside the first only when iChapter exceeds 1 or iEpisode
			// exceeds 2; for example, chapter 1 episode 3 qualifies, but chapter 1 episode 2 does
			// not.
			if(G.g_Profile.iChapter > 1 || G.g_Profile.iEpisode > 2)
			{
				qHappy = MediaPlayer.create(ISGlobal.context, R.raw.snd_q_happy);
				qHappy.setVolume(0.7f, 0.7f);
				qHappy.start();
			}
		}
	}
	
	public static void ControlMusic()
	{
		// Does nothing until more than lWaitTime ms have passed since the last check; with
		// lWaitTime 1000 and lTimeForMusic 50000, the first pass comes at elapsedRealtime 50001.
		if(bPlayMusic && SystemClock.elapsedRealtime() - lTimeForMusic > lWaitTime)
		{
			boolean bCreate = false;
			
			// Happy clips are released on every timed check, so each lasts at most until the next
			// one.
			if(happy != null)
			{
				happy.release();
				happy = null;
			}
			
			if(qHappy != null)
			{
				qHappy.release();
				qHappy = null;
			}
				
			// A new track is started only when none exists or the current one has finished;
			// otherwise the check just re-arms the timer below.
			if(mediaPlayer == null)
			{
				bCreate = true;
			}
			else if(!mediaPlayer.isPlaying())
			{
				bCreate = true;
			}
			
			if(bCreate)
			{
				if(mediaPlayer != null)
					mediaPlayer.release();
				
				// cycle through the five music tracks
				iPrevMusic++;
				// For example, 5 becomes 6 and wraps to 1, and a seed of 0 from InitSounds gives
				// track 1.
				if(iPrevMusic > 5)
					iPrevMusic = 1;
				
				switch(iPrevMusic)
				{
				case 1:
					mediaPlayer = MediaPlayer.create(ISGlobal.context, R.raw.m1);
					break;
				case 2:
					mediaPlayer = MediaPlayer.create(ISGlobal.context, R.raw.m2);
					break;
				case 3:
					mediaPlayer = MediaPlayer.create(ISGlobal.context, R.raw.m3);
					break;
				case 4:
					mediaPlayer = MediaPlayer.create(ISGlobal.context, R.raw.m4);
					break;
				case 5:
					mediaPlayer = MediaPlayer.create(ISGlobal.context, R.raw.m5);
					break;
				}
				
				// fMusicVol is read only here, so a volume change applies from the next track
				// onward.
				mediaPlayer.setVolume(fMusicVol, fMusicVol);
				mediaPlayer.start();
			}
			
			// Runs whether or not a track was started; the next check then comes after the value
			// G.RandomNumber(9000, 16000) returns, in milliseconds.
			lTimeForMusic = SystemClock.elapsedRealtime();
			lWaitTime = G.RandomNumber(9000, 16000);
		}
	}
	
	public static void PlayAmbient()
	{
		if(bPlaySound)
		{
			// fdTime is added on each call, so the restart interval depends on how often this is
			// called and with what frame time.
			m_fTimeForAmbient += ISGlobal.fdTime;
			
			// Once the sum passes 19.5, the clip is created anew and the sum resets to 0.
			if(m_fTimeForAmbient > 19.5f)
			{
				if(ambient != null)
				{
					// If stop or release throws, the method returns before resetting the sum, so
					// the next call tries again with the same ambient instance.
					try
					{
						ambient.stop();
						ambient.release();
					}
					catch(Exception e)
					{
						return;
					}
				}
				
				ambient = MediaPlayer.create(ISGlobal.context, R.raw.snd_ambient);
				// fSoundVol is read only when the clip is created; later changes apply at the next
				// restart.
				ambient.setVolume(fSoundVol, fSoundVol);
				ambient.start();
				
				m_fTimeForAmbient = 0;
			}
		}
	}
	
	/**
	 * Ids for PlaySound (interface and result sounds) and PlayChars (positional character sounds);
	 * each method does nothing for ids it has no case for.
	 */
	public enum ESoundID
	{
		SID_CLICK, SID_CLICK2, SID_BUTTON_LIVE, SID_BUTTON_DEAD, SID_GOOD_MESSAGE, SID_BAD_MESSAGE,
		SID_WIN, SID_LOSE, SID_LEVELUP,
		SID_BIRTH,
		SID_SELECT, SID_STAND, SID_ATTACK, SID_FIGHT, SID_SHOT, SID_HEAL,
		SID_FIGHT_G, SID_STAND_G,
		SID_MAGIC,
		SID_STAND_Q, SID_SELECT_Q
	}
	
	/**
	 * Plays non-positional sounds at full fSoundVol, except win at 60%; InitSounds must have run
	 * first. The play arguments are left and right volume, priority, loop count 0 for a single
	 * play, and rate 1 for normal speed.
	 */
	public static void PlaySound(ESoundID id)
	{
		if(bPlaySound)
		{
			switch(id)
			{
			case SID_CLICK:
				sndPool.play(iClick, fSoundVol, fSoundVol, 3, 0, 1);
				break;
			case SID_CLICK2:
				sndPool.play(iClick2, fSoundVol, fSoundVol, 3, 0, 1);
				break;
			case SID_BUTTON_LIVE:
				sndPool.play(iButtonLive, fSoundVol, fSoundVol, 1, 0, 1);
				break;
			case SID_BUTTON_DEAD:
				sndPool.play(iButtonDead, fSoundVol, fSoundVol, 1, 0, 1);
				break;
			case SID_GOOD_MESSAGE:
				sndPool.play(iGoodMsg, fSoundVol, fSoundVol, 2, 0, 1);
				break;
			case SID_BAD_MESSAGE:
				sndPool.play(iBadMsg, fSoundVol, fSoundVol, 2, 0, 1);
				break;
			case SID_WIN:
				sndPool.play(iWin, fSoundVol * 0.6f, fSoundVol * 0.6f, 3, 0, 1);
				break;
			case SID_LOSE:
				sndPool.play(iLose, fSoundVol, fSoundVol, 3, 0, 1);
				break;
			case SID_LEVELUP:
				sndPool.play(iLevelup, fSoundVol, fSoundVol, 3, 0, 1);
				break;
			}
		}
	}
	
	/**
	 * Linear falloff: 1 at the look-at position, down to 0 at fRange or beyond. A distance of 14
	 * with range 35 gives 14/35 = 0.4 and returns 0.6; a distance of 50 clamps to 1 and returns 0.
	 */
	public static float Calc3DFactor(CVector3 vPos, float fRange)
	{
		float fDist = CMath.Distance(G.vLookatPos, vPos);
			
		fDist = fDist / fRange;
		if(fDist > 1) fDist = 1;
		
		return (1 - fDist);
	}
	
	public static void PlayChars(ESoundID id, CVector3 vPos)
	{
		if(bPlaySound)
		{
			// Box test on X and Y only; Z is not checked here.
			if(vPos.X > G.vLookatPos.X - PLAY_CHAR_RANGE &&
				vPos.X < G.vLookatPos.X + PLAY_CHAR_RANGE &&
				vPos.Y > G.vLookatPos.Y - PLAY_CHAR_RANGE &&
				vPos.Y < G.vLookatPos.Y + PLAY_CHAR_RANGE)
			{
				// For example, with fSoundVol 1, a character at distance 10 plays at 1 - 10/35 ≈
				// 0.71.
				float fVol = Calc3DFactor(vPos, 35);
				fVol = fVol * fSoundVol;
				
				switch(id)
				{
				case SID_BIRTH:
					sndPool.play(iBirth01, fVol, fVol, 3, 0, 1);
					break;
	
				case SID_SELECT:
					// The returned value picks one of three variants; any value outside 0 to 2
					// plays nothing. The other randomized cases below work the same way.
					switch(G.RandomNumber(0, 2))
					{
					case 0:
						sndPool.play(iSelect01, fVol, fVol, 3, 0, 1);
						break;
					case 1:
						sndPool.play(iSelect02, fVol, fVol, 3, 0, 1);
						break;
					case 2:
						sndPool.play(iSelect03, fVol, fVol, 3, 0, 1);
						break;
					}
					break;
				
				case SID_STAND:
					switch(G.RandomNumber(0, 4))
					{
					case 0:
						sndPool.play(iStand01, fVol, fVol, 1, 0, 1);
						break;
					case 1:
						sndPool.play(iStand02, fVol, fVol, 1, 0, 1);
						break;
					case 2:
						sndPool.play(iStand03, fVol, fVol, 1, 0, 1);
						break;
					case 3:
						sndPool.play(iStand04, fVol, fVol, 1, 0, 1);
						break;
					case 4:
						sndPool.play(iStand05, fVol, fVol, 1, 0, 1);
						break;
					}
					break;
				
				case SID_ATTACK:
					switch(G.RandomNumber(0, 3))
					{
					case 0:
						sndPool.play(iAttack01, fVol, fVol, 2, 0, 1);
						break;
					case 1:
						sndPool.play(iAttack02, fVol, fVol, 2, 0, 1);
						break;
					case 2:
						sndPool.play(iAttack03, fVol, fVol, 2, 0, 1);
						break;
					case 3:
						sndPool.play(iAttack04, fVol, fVol, 2, 0, 1);
						break;
					}
					break;
				
				case SID_FIGHT:
					switch(G.RandomNumber(0, 3))
					{
					case 0:
						sndPool.play(iFight01, fVol, fVol, 2, 0, 1);
						break;
					case 1:
						sndPool.play(iFight02, fVol, fVol, 2, 0, 1);
						break;
					case 2:
						sndPool.play(iFight03, fVol, fVol, 2, 0, 1);
						break;
					
					case 3:
						sndPool.play(iFight04, fVol, fVol, 2, 0, 1);
						break;
					}
					break;
				
				case SID_SHOT:
					// Shot and heal are scaled further, to 30% and 70% of the attenuated volume.
					sndPool.play(iShot, fVol * 0.3f, fVol * 0.3f, 2, 0, 1);
					break;
				
				case SID_HEAL:
					sndPool.play(iHeal, fVol * 0.7f, fVol * 0.7f, 2, 0, 1);
					break;
	
				case SID_FIGHT_G:
					switch(G.RandomNumber(0, 1))
					{
					case 0:
						sndPool.play(iGFight01, fVol, fVol, 2, 0, 1);
						break;
					case 1:
						sndPool.play(iGFight02, fVol, fVol, 2, 0, 1);
						break;
					}
					break;
				
				case SID_STAND_G:
					switch(G.RandomNumber(0, 1))
					{
					case 0:
						sndPool.play(iGStand01, fVol, fVol, 1, 0, 1);
						break;
					case 1:
						sndPool.play(iGStand02, fVol, fVol, 1, 0, 1);
						break;
					}
					break;
						
				case SID_MAGIC:
					sndPool.play(iMagic, fVol, fVol, 2, 0, 1);
					break;
					
				case SID_STAND_Q:
					switch(G.RandomNumber(0, 3))
					{
					case 0:
						sndPool.play(iQStand01, fVol, fVol, 1, 0, 1);
						break;
					case 1:
						sndPool.play(iQStand02, fVol, fVol, 1, 0, 1);
						break;
					case 2:
						sndPool.play(iQStand03, fVol, fVol, 1, 0, 1);
						break;
					case 3:
						sndPool.play(iQStand04, fVol, fVol, 1, 0, 1);
						break;
					}
					break;
	
				case SID_SELECT_Q:
					switch(G.RandomNumber(0, 1))
					{
					case 0:
						sndPool.play(iQSelect01, fVol, fVol, 3, 0, 1);
						break;
					case 1:
						sndPool.play(iQSelect02, fVol, fVol, 3, 0, 1);
						break;
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Releases and nulls the music player so ControlMusic creates a fresh track at its next check;
	 * exceptions from stop or release are swallowed, and the field is then left as it was.
	 */
	public static void StopMusic()
	{
		try
		{
			if(mediaPlayer != null)
			{
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		catch(Exception e)
		{
			return;
		}
	}
	
	/**
	 * Ambient is stopped before music; if the ambient player throws, the method returns without
	 * touching the music player. The happy players are not handled here.
	 */
	public static void StopAll()
	{
		try
		{
			if(ambient != null)
			{
				ambient.stop();
				ambient.release();
				ambient = null;
			}
			
			if(mediaPlayer != null)
			{
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		catch(Exception e)
		{
			return;
		}
	}
}
