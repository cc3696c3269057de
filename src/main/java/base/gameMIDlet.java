package base;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet{
	private static gameMIDlet instance; 
	public gameMIDlet() {    
		instance = this; 
	}

	// The platform calls startApp again on resume, where the running game stays on the display.
	public void startApp() {
		if (Display.getDisplay(this).getCurrent() == null) {
			setScreen(new GameState(this)); 
		}
	}

	public void pauseApp() { }

	public void destroyApp(boolean uc) { }

	/**
	 * Static so any class can quit. It relies on the constructor having stored the running
	 * instance.
	 */
	public static void exitApp() {
		instance.destroyApp(true); 
		instance.notifyDestroyed(); 	  
		instance = null; 
	}

	public void setScreen(Displayable d) {    
		Display.getDisplay(this).setCurrent(d);    
	}
}
