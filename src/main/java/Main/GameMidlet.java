package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the game screen once and shows it.
 */
public final class GameMidlet extends MIDlet {
	private GameScreen screen;

	protected void startApp(){
		// startApp runs again after every resume, so the screen is made only once and keeps its
		// state.
		if(screen==null)screen=new GameScreen(false);
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp(){
	}

	protected void destroyApp(boolean unconditional){
	}
}
