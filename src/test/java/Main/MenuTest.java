/*
 * Works the main menu, sound scenes, help and records through Host's keys and taps on the running
 * game, starting each test from the main menu.
 */
package Main;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class MenuTest {
	@Test
	public void mainMenuRowsMoveWrapAndOpenScenesByKeysAndTaps() throws Exception {
		GameScreen screen = Host.screen();
		MenuScene menu = Host.menu();
		Host.toMenu();
		Host.set(menu, "selected", 0);
		// Up from row 0 wraps to (0+6-1)%6 = 5, Records, so 53 opens scene 5.
		Host.key(-1);
		Host.key(53);
		assertEquals(5, menu.nextScene);
		Host.key(-7);
		assertEquals(7, menu.nextScene);
		Host.key(-2);
		Host.key(56);
		Host.key(56);
		Host.key(-2);
		Host.key(-6);
		// From row 5, down four times goes 0, 1, 2, 3, and the left soft key selects row 3, Sound.
		assertEquals("the sound row, reached by wrapping down", 2, menu.nextScene);
		// A tap at the bottom right acts as the back key, and one at the bottom left as the left
		// soft key.
		Host.tap(230, 310);
		assertEquals(7, menu.nextScene);
		Host.tap(10, 310);
		assertEquals(2, menu.nextScene);

		int rowHeight = Style.font.getHeight() + 2 * Style.padding;
		Host.toMenu();
		// Rows start at h/4 = 80 on a 320 px screen. This y falls inside row 4, Help.
		Host.tap(120, 80 + 4 * rowHeight + 1);
		assertEquals(4, menu.nextScene);
		Host.toMenu();
		Host.tap(120, 80 + 1);
		assertEquals(12, screen.state);
		// Stage mode is row 0, so choice is 0-1 = -1, and loading leads to state 10.
		assertEquals(-1, menu.choice);
		Host.waitFor(() -> screen.state == 10);
	}

	@Test
	public void soundLevelIsChosenOnTheFirstSceneAndTheSoundSceneAndPlayUsesIt() throws Exception {
		GameScreen screen = Host.screen();
		MenuScene menu = Host.menu();
		Host.toMenu();
		menu.nextScene = 21;
		Host.key(-7);
		assertEquals(0, menu.loaded);
		menu.nextScene = 21;
		Host.tap(10, 310);
		assertEquals(menu.total, menu.loaded);

		List<String> music = Host.recordMusic();
		menu.nextScene = 2;
		Host.key(-4);
		assertEquals("no higher than total", menu.total, menu.loaded);
		// A tap on the left half lowers the level, 5 to 4, and the key lowers it to 3, total-2.
		Host.tap(30, 160);
		Host.key(-3);
		assertEquals(menu.total - 2, menu.loaded);
		for (int i = 0; i < menu.total; i++) Host.key(-3);
		assertEquals("no lower than 0", 0, menu.loaded);
		Host.tap(200, 160);
		Host.key(-7);
		assertEquals(7, menu.nextScene);
		// Outside a pause, level changes only store loaded; they play nothing.
		assertEquals("nothing plays from the main menu", "[]", music.toString());

		Host.play(1);
		assertEquals(3, screen.state);
		// Timer mode plays at 100*1/5 = 20 percent after the last tap raised loaded to 1.
		assertTrue(music.toString(), music.contains("setLevel " + 100 / menu.total));
		assertEquals("start", music.get(music.size() - 1));

		menu.loaded = 0;
		music = Host.recordMusic();
		Host.play(1);
		assertTrue(music.contains("setLevel 0"));
		assertFalse(music.contains("start"));

		screen.hideNotify();
		Host.key(56);
		Host.key(53);
		music = Host.recordMusic();
		Host.key(-4);
		Host.key(-4);
		// In the pause menu's sound scene, each raise from 0 plays at once: 100*1/5 = 20, then
		// 100*2/5 = 40.
		assertEquals("[setLevel 20, start, setLevel 40, start]", music.toString());
		Host.key(-7);
		Host.key(-7);
		assertEquals(3, screen.state);
		assertEquals("start", music.get(music.size() - 1));
	}

	@Test
	public void helpShowsTheRulesOfAModeAndScrollsByKeysAndDragging() throws Exception {
		MenuScene menu = Host.menu();
		Host.toMenu();
		Host.set(menu, "selected", 4);
		menu.mode = 0;
		Host.key(-5);
		assertEquals(4, menu.nextScene);
		assertEquals(0, menu.scroll);

		Host.hold(-2, 300);
		int scrolled = menu.scroll;
		assertTrue(scrolled > 0);
		Host.hold(-2, 3000);
		int end = menu.scroll;
		Host.hold(-2, 300);
		assertEquals("stops at the end of the text", end, menu.scroll);
		Host.hold(-1, 300);
		assertTrue(menu.scroll < end);
		Host.input().pointerPressed(100, 100);
		// Dragging 400 px down adds 100-500 = -400 to scroll, and drawContent clamps it to 0 on
		// the next frame.
		Host.input().pointerDragged(100, 500);
		Thread.sleep(150);
		assertEquals(0, menu.scroll);
		// Dragging back up adds 500-80 = 420.
		Host.input().pointerDragged(100, 80);
		Thread.sleep(150);
		assertTrue(menu.scroll > 0);
		Host.input().pointerReleased(100, 80);

		Host.key(-3);
		// Left steps mode by (0+2)%3 = 2. Two rights then give 0 and 1.
		assertEquals(2, menu.mode);
		Host.key(-4);
		Host.key(-4);
		assertEquals(1, menu.mode);
		Host.key(-7);
		assertEquals(7, menu.nextScene);
	}

	@Test
	public void recordsAreSavedAndReadBackWhenTheMenuIsMadeAgain() throws Exception {
		GameScreen screen = Host.screen();
		screen.bestTime = 75;
		screen.timesNotReallyLegitAchieved = 2;
		screen.bestStage2 = 340;
		screen.bestStage3 = 12;
		MenuScene.saveBestTime();
		screen.bestTime = screen.timesNotReallyLegitAchieved = screen.bestStage2 = screen.bestStage3 = 0;
		// A new MenuScene reads the one stored record back into the screen.
		new MenuScene(screen);
		assertEquals(75, screen.bestTime);
		assertEquals(2, screen.timesNotReallyLegitAchieved);
		assertEquals(340, screen.bestStage2);
		assertEquals(12, screen.bestStage3);
	}
}
