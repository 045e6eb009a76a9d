/*
 * Drives the one running game with emulated keys, taps and display changes, and checks ball
 * movement, the pause menu, music when the screen is lost and regained, and the landscape case.
 * All tests share the game Host starts, so each begins with Host.play and puts back any display
 * change it makes.
 */
package Main;

import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ControlTest {
	@Test
	public void arrowsMoveTheBallWithWrapAndTouchSteersOrDragsIt() throws Exception {
		GameScreen screen = Host.screen();
		VirusSprites board = PlayTest.board();
		Host.play(1);
		// Timer mode starts with 5 misses; 99 keeps stray contacts while the key is held from
		// ending the round.
		board.missCount = 99;
		board.xPos[0] = 200;
		board.xxPos[0] = 150;
		Host.hold(-4, 200);
		assertTrue("wrapped past the right edge: " + board.xPos[0], board.xPos[0] < 100);
		// Before the move, the ball's x of 200 plus 40 and the trail point's 150 minus 150 both
		// give 0 modulo the 240 px width. So the two staying equal means the trail point kept its
		// offset through the wrap.
		assertEquals("the trail's point moves with the ball", (board.xPos[0] + 40) % 240, (board.xxPos[0] - 150 + 240) % 240);

		int y = board.yPos[0];
		Host.input().pointerPressed(board.xPos[0], y + 100);
		Thread.sleep(300);
		assertTrue("toward the finger", board.yPos[0] > y);
		Host.input().pointerReleased(board.xPos[0], y + 100);

		screen.dragging = true;
		board.xSpeed[0] = board.ySpeed[0] = 0;
		int x = board.xPos[0];
		y = board.yPos[0];
		Host.input().pointerPressed(x + 50, y + 50);
		Host.input().pointerDragged(x + 50, y + 20);
		Thread.sleep(200);
		// The finger moved 30 px up, from y+50 to y+20, so the ball is expected 30 px down.
		assertEquals("the finger's offset, mirrored", y + 30, board.yPos[0]);
		Host.input().pointerReleased(x + 50, y + 20);
	}

	@Test
	public void pauseSlidesInThenPausesAndItsRowsLeadAwayAndBack() throws Exception {
		GameScreen screen = Host.screen();
		MenuScene menu = Host.menu();
		Host.play(1);
		PlayTest.board().missCount = 99;
		Host.waitFor(() -> (int) Host.get(screen, "slideY") == 0);
		// The first left soft key press only starts the panel sliding in, and state stays 3. Once
		// the slide is over, a second press pauses.
		Host.key(-6);
		assertEquals(3, screen.state);
		Host.waitFor(() -> Host.get(screen, "slideY") == Host.get(screen, "slideH"));
		long start = (Long) Host.get(screen, "start");
		Host.key(-6);
		assertEquals(5, screen.state);
		assertTrue(menu.paused);

		// Down then select on the pause menu opens the sound scene in state 0. Back returns to
		// state 5, not the main menu, because MenuScene's paused is set.
		Host.key(-2);
		Host.key(-5);
		assertEquals(0, screen.state);
		assertEquals(2, menu.nextScene);
		Host.key(-7);
		assertEquals(5, screen.state);
		Host.key(56);
		Host.key(53);
		assertEquals(4, menu.nextScene);
		assertEquals(1, menu.mode);
		Host.key(-7);
		assertEquals(5, screen.state);

		Host.key(-7);
		assertEquals(3, screen.state);
		assertFalse(menu.paused);
		// Eight key presses of at least 150 ms each keep the game paused for over 1200 ms.
		// Resuming must push start forward by at least the asserted 800.
		assertTrue("paused time not counted", (Long) Host.get(screen, "start") - start >= 800);

		PlayTest.board().timer = 4;
		screen.bestStage3 = 0;
		Host.tap(5, 315);
		assertEquals("the button stands in view after a pause", 5, screen.state);
		int row = 320 / 3 + Style.menuOffset;
		// The pause rows are taken to be 30 px apart from this base. A first tap on a row only
		// marks it in levelSelector, and a second tap on the marked row acts, here restarting the
		// round.
		Host.tap(120, row + 30 * 0 + 5);
		assertEquals(0, Host.get(screen, "levelSelector"));
		Host.tap(120, row - 30 + 5);
		assertEquals(-1, Host.get(screen, "levelSelector"));
		Host.tap(120, row - 30 + 5);
		assertEquals("restarted", 3, screen.state);
		assertEquals(0, PlayTest.board().timer);

		PlayTest.board().timer = 4;
		screen.hideNotify();
		Host.key(-5);
		assertEquals("leaving saves the record", 4, screen.bestStage3);
		assertEquals(0, screen.state);
		assertEquals(7, menu.nextScene);
	}

	@Test
	public void losingTheScreenStopsMusicAndPausesAndComingBackRestartsIt() throws Exception {
		GameScreen screen = Host.screen();
		Host.menu().loaded = 3;
		Host.play(2);
		List<String> music = Host.recordMusic();
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form("away"));
		Host.waitFor(() -> screen.state == 5);
		assertEquals("[stop]", music.toString());
		display.setCurrent(screen);
		Host.waitFor(() -> music.contains("start"));
		// On return the tune is stopped and rewound, then played at 100*3/5 = 60 percent, from the
		// level of 3 set above.
		assertEquals("[stop, stop, setMediaTime, setLevel 60, start]", music.toString());
		Host.key(-7);
		assertEquals(2, screen.state);
	}

	@Test
	public void aLandscapeScreenShowsTheWarningInsteadOfTheGame() throws Exception {
		GameScreen screen = Host.screen();
		VirusSprites board = PlayTest.board();
		Host.play(1);
		board.missCount = 99;
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		display.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
		Host.input().sizeChanged();
		try {
			Host.waitFor(() -> screen.getWidth() == 320);
			Thread.sleep(100);
			int x = board.xPos[0];
			Host.hold(-4, 300);
			assertEquals("the game stands still", x, board.xPos[0]);
		} finally {
			// Restored in finally so that later tests, which share this screen, run at 240 by 320
			// even when an assertion above fails.
			display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
			Host.input().sizeChanged();
		}
		Host.waitFor(() -> screen.getWidth() == 240);
		int x = board.xPos[0];
		Host.hold(-4, 300);
		assertNotEquals(x, board.xPos[0]);
	}
}
