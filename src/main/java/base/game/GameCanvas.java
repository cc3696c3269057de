/*
 * A full-screen MIDP canvas whose paint hands drawing to the empty drawGame hook, stores the real
 * screen size in static fields, and plays sounds through a SoundPlayer indexed by the SOUND_
 * constants. startSound must run before setSoundPlaying, because soundPlayer is only created
 * there.
 */
package base.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas
{
	// SOUND
	private SoundPlayer soundPlayer;
	public static int scale = 2;
	public static int screenWidth = 128;
	public static int screenHeight = 128;

	public GameCanvas()
	{
		this.setFullScreenMode(true);

		// This is read after setFullScreenMode, so the stored size is the full-screen area.
		GameCanvas.screenWidth = this.getWidth();
		GameCanvas.screenHeight = this.getHeight();
	}

	public void paint(Graphics g) 
	{
		drawGame(g);        
	}

	public void drawGame(Graphics g)
	{
	}

	public void startSound(String filetype)
	{
		SoundPlayer.enabled = true;
		soundPlayer = new SoundPlayer(soundPaths);
		soundPlayer.load(filetype);
	}

	public void setSoundPlaying(int soundId, boolean isPlaying)
	{                        
		if(!isPlaying)
		{
			soundPlayer.stop();                        
		}                
		else
		{
			// soundId indexes both soundPaths and soundDurations, so it must be one of the SOUND_
			// constants from 0 to 4. For example, SOUND_INTRO plays "/s/1" with duration 1000.
			int duration = soundDurations[soundId];
			soundPlayer.play(soundId, duration);
		}
	}

	public void vibrate(MIDlet midlet)
	{
		// MIDP vibrate takes milliseconds. Display is looked up per MIDlet, which is why the
		// MIDlet is passed in.
		Display.getDisplay(midlet).vibrate(200);
	}

	public static final int SOUND_INTRO = 0;
	public static final int SOUND_CLICK = 1;
	public static final int SOUND_WIN = 2;
	public static final int SOUND_LOSE = 3;
	public static final int SOUND_OVER = 4;

	private String soundPaths[] = {"/s/1", "/s/2", "/s/3", "/s/4", "/s/5"};
	private int[] soundDurations = {1000, 1, 1, 1, 1};


}
