/*
 * Tests that starting the MIDlet through the emulator bridge puts the game screen on display, and
 * that a key press on the menu picks a new scene.
 */
package Main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
	@Test
	public void hostStartsTheGameOnceOnTheFirstSceneWhichLeadsToTheMainMenu() throws Exception {
		GameScreen screen = Host.screen();
		assertEquals(21, Host.firstScene);
		assertEquals(240, screen.getWidth());
		assertEquals(320, screen.getHeight());

		MIDletBridge.getMIDletAccess().startApp();
		assertSame(screen, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());

		Host.toMenu();
		// Setting nextScene to 21 first means the later check for 7 proves the key press changed
		// it.
		Host.menu().nextScene = 21;
		Host.key(-5);
		assertEquals(7, Host.menu().nextScene);
		assertEquals(0, screen.state);
	}
}
