/*
 * Plays each mode on the running game and puts the game's sprites into chosen spots and values to
 * check waking, hits, stage rise, records and game-over choices.
 */
package Main;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlayTest {
	static VirusSprites board() throws Exception {
		return (VirusSprites) Host.get(Host.screen(), "board");
	}

	/** Puts a sprite right on the player, standing still. */
	static void onPlayer(VirusSprites board, int i) {
		board.xSpeed[i] = board.ySpeed[i] = 0;
		board.spriteState[i] = 1;
		// Centres sprite i on the player: with a 30 px image and 20 px sprite the offset is
		// (30-20)/2 = 5.
		board.yPos[i] = board.yPos[0] + (board.imageWidth - board.spriteSize) / 2;
		board.xPos[i] = board.xPos[0] + (board.imageWidth - board.spriteSize) / 2;
	}

	@Test
	public void stageModeStartsFromAnUnlockedStageRisesWithTimeAndEndsWithTheDialogAt180() throws Exception {
		GameScreen screen = Host.screen();
		VirusSprites board = board();
		screen.bestTime = 75;
		screen.timesNotReallyLegitAchieved = 0;
		Host.play(0);
		assertEquals(10, screen.state);
		// A best time of 75 is past the 30 and 70 stage marks in the rules text, and stage 2 is
		// expected unlocked and preselected.
		assertEquals(2, Host.get(screen, "maxLevel"));
		assertEquals(2, Host.get(screen, "selectedLevel"));
		Host.key(-1);
		assertEquals("no higher than unlocked", 2, Host.get(screen, "selectedLevel"));
		Host.key(-2);
		Host.key(56);
		Host.key(-2);
		// Three downs from 2 stop at 0, so the choice does not wrap to the top stage.
		assertEquals(0, Host.get(screen, "selectedLevel"));

		Host.tap(150, 200);
		assertEquals(1, screen.state);
		Host.waitFor(() -> (int) Host.get(screen, "level") == 1);
		assertEquals(5, board.score);
		Host.waitFor(() -> board.spriteState[7] == 1);
		assertEquals("only the stage's seven viruses", 0, board.spriteState[8]);

		// Moving start back 71 steps of 3 s puts the counter past 70, the second stage mark.
		Host.set(screen, "start", System.currentTimeMillis() - 3000 * 71);
		Host.waitFor(() -> (int) Host.get(screen, "level") == 2);

		board.score = 8;
		// 180 steps less 600 ms puts the win 0.6 s away.
		Host.set(screen, "start", System.currentTimeMillis() - 3000 * 180 + 600);
		Host.waitFor(() -> screen.endBonus);
		assertEquals(1, screen.timesNotReallyLegitAchieved);
		assertEquals(0, screen.bestTime);
		Host.waitFor(() -> board.animFrame > 30);
		Host.key(-6);
		assertEquals(0, screen.state);
		assertEquals(5, Host.menu().nextScene);
	}

	@Test
	public void pointsModeWakesAVirusEverySecondAndHitsAddPointsOrSwapSteering() throws Exception {
		GameScreen screen = Host.screen();
		VirusSprites board = board();
		// At a width of 236 the half is 118, not a multiple of 3. Clearing gameNumImage makes the
		// game load it again at that width, and finally restores 240 for later tests.
		Host.set(screen, "w", 236);
		Host.set(screen, "gameNumImage", null);
		try {
			Host.play(2);
		} finally {
			Host.set(screen, "w", 240);
		}
		assertNotNull("loaded at a width whose half is no multiple of 3", Host.get(screen, "gameNumImage"));
		assertEquals(2, screen.state);
		assertEquals(2, (int) Host.get(screen, "level"));
		assertEquals(6, board.score);
		assertEquals(-1, board.alive[7]);
		Host.waitFor(() -> board.alive[7] != -1);

		// From here on only the viruses that the test wakes can hit.
		Host.set(screen, "timeLastEvent", Integer.MAX_VALUE);
		Arrays.fill(board.alive, 1, board.alive.length, -1);
		board.points = 0;
		board.score = 6;
		board.alive[2] = 1;
		onPlayer(board, 2);
		// A chasing virus gives 20 points and one health, 6 to 7, and goes back to sleep.
		Host.waitFor(() -> board.points == 20);
		assertEquals(7, board.score);
		assertEquals(-1, board.alive[2]);
		Host.waitFor(() -> (int) Host.get(screen, "infoY") == 0);

		board.alive[3] = 2;
		onPlayer(board, 3);
		// The 50-point kind raises 20 to 70 and swaps steering and dragging.
		Host.waitFor(() -> board.points == 70);
		assertTrue(screen.dragging);
		assertEquals(-9, GameScreen.scrollSpeed);
		assertEquals(-6, screen.towardsDown);
	}

	@Test
	public void timerModeCountsCatchesAndMissesFlashesAndGivesBonusesAndTrails() throws Exception {
		GameScreen screen = Host.screen();
		VirusSprites board = board();
		Host.play(1);
		assertEquals(3, screen.state);
		assertEquals(0, board.timer);
		assertEquals(5, board.missCount);

		onPlayer(board, 5);
		Host.waitFor(() -> board.timer == 1);
		assertEquals("no trail yet", -1000, board.x[0]);
		onPlayer(board, 1);
		Host.waitFor(() -> board.missCount == 4);
		// finished marks the 2 s safe time after a miss and must clear on its own.
		assertTrue("safe for a while", board.finished);
		Host.waitFor(() -> !board.finished);

		board.timer = 9;
		// Timer 9 is a multiple of 9, which brings the two extra viruses.
		Host.waitFor(() -> board.lifetime[4] == 3 && board.lifetime[1] == 2);
		board.timer = 20;
		// Timer 20 is a multiple of 20, which starts the flashing virus.
		Host.waitFor(() -> screen.flashing);
		assertEquals(0, board.lifetime[4]);
		board.timer = 11;
		Host.waitFor(() -> board.x[0] > -1000 && board.x[1] > -1000);
	}

	@Test
	public void gameOverSavesTheRecordAndOffersPlayAgainOrTheMenu() throws Exception {
		GameScreen screen = Host.screen();
		VirusSprites board = board();
		List<String> music = Host.recordMusic();
		Host.play(2);
		screen.bestStage2 = 0;
		board.points = 40;
		// A health of -1 has run out, which ends the round and stores the 40 points.
		board.score = -1;
		Host.waitFor(() -> screen.bestStage2 == 40);
		assertTrue((Boolean) Host.get(screen, "gameOver"));
		Host.key(-7);
		assertFalse((Boolean) Host.get(screen, "gameOver"));
		assertEquals(2, screen.state);
		assertEquals(0, board.points);

		// A health of 13 ends the round too, as an overflow.
		board.score = 13;
		Host.waitFor(() -> (Boolean) Host.get(screen, "gameOver"));
		Host.key(-5);
		assertEquals(0, screen.state);
		assertEquals(7, Host.menu().nextScene);
		assertEquals("stop", music.get(music.size() - 1));

		Host.play(1);
		screen.bestStage3 = 0;
		board.timer = 3;
		board.missCount = 0;
		Host.waitFor(() -> screen.bestStage3 >= 3);
		// The check compares against timer rather than 3, because a catch may come before the
		// game-over.
		assertEquals("a catch may come first", board.timer, screen.bestStage3);
		Host.key(-6);
		assertEquals(0, screen.state);
	}
}
