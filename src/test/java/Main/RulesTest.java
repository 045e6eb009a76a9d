/*
 * Checks GameUtil's wrapping, random numbers and image errors, and calls onHit on boards made
 * apart from the running game to check each virus kind's effect. The last onHit argument matches
 * the mode states in MenuScene's mode field: 1 for stage mode and 3 for timer mode.
 */
package Main;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

public class RulesTest {
	/** A board of its own, with the player at x, y, sprite 1 on it, timer 1 and 5 misses. */
	static VirusSprites board(int x, int y) throws Exception {
		VirusSprites board = new VirusSprites(Host.screen());
		board.spriteSize = 20;
		board.imageWidth = 30;
		board.xPos[0] = x;
		board.yPos[0] = y;
		// Offset (30-20)/2 = 5, so sprite 1 sits centred on the player.
		board.xPos[1] = x + 5;
		board.yPos[1] = y + 5;
		board.spriteState[1] = 1;
		board.timer = 1;
		board.missCount = 5;
		return board;
	}

	@Test
	public void wrappedLinesFitTheWidthAndBreakAtNewLines() throws Exception {
		Host.screen();
		// The final '\n' leaves start at the text's length. So no empty last line is added, and
		// the join below matches.
		Vector lines = GameUtil.wrapText("one two three four five six seven\nEight nine extraordinarilylongword\n", Style.font, 60, " ");
		assertEquals("extraordinarilylongword", lines.lastElement());
		boolean broken = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			broken |= line.endsWith("seven") && ((String) lines.elementAt(i + 1)).startsWith("Eight");
			assertTrue(line, Style.font.stringWidth(line) <= 60 || line.indexOf(' ') < 0);
			assertFalse(line.startsWith(" ") || line.endsWith(" "));
		}
		assertTrue("at the new line", broken);
		assertEquals("one two three four five six seven Eight nine extraordinarilylongword",
				String.join(" ", lines));
	}

	@Test
	public void randomIntIncludesBothEnds() {
		Set<Integer> seen = new HashSet<Integer>();
		// 1000 draws from 2 to 4 are expected to show all three values.
		for (int i = 0; i < 1000; i++) seen.add(GameUtil.randomInt(2, 4));
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(2, 3, 4)), seen);
	}

	@Test
	public void aMissingImageIsReportedByName() throws Exception {
		// Image.createImage needs the emulator running.
		Host.screen();
		try {
			GameUtil.loadImage("/nothing.png");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("/nothing.png"));
		}
	}

	@Test
	public void eachKindChangesHealthOnContactInStageMode() throws Exception {
		VirusSprites board = board(100, 100);
		board.score = 5;
		board.onHit(1, 0, 0, 1);
		assertEquals(4, board.score);
		assertEquals("sent off to come back", -21, board.xPos[1]);
		board.onHit(1, 0, 0, 1);
		// The first hit sent the sprite off the board, so a second call does not reach the player.
		assertEquals("out of reach", 4, board.score);

		// Each row is kind, health before and health expected. Kind 1 gives one (5 to 6), and kind
		// 3 gives two at 5 but takes two at 4.
		for (int[] kind : new int[][] {{1, 5, 6}, {3, 5, 7}, {3, 4, 2}}) {
			board = board(100, 100);
			board.score = kind[1];
			board.onHit(1, kind[0], 0, 1);
			assertEquals(kind[2], board.score);
		}

		// On the 240 px wide board, the player's 30 px image at x 235 reaches past the edge to 25,
		// so a sprite at 0 touches it.
		board = board(235, 100);
		board.xPos[1] = 0;
		board.score = 5;
		board.onHit(1, 0, 0, 1);
		assertEquals("touching across the edge", 4, board.score);
	}

	@Test
	public void timerModeMissesRespectTheSafeTimeAndTheShield() throws Exception {
		VirusSprites board = board(100, 100);
		board.onHit(1, 0, 0, 3);
		assertEquals(4, board.missCount);
		assertTrue(board.finished);
		board.xPos[1] = 105;
		board.onHit(1, 0, 0, 3);
		assertEquals("safe after a miss", 4, board.missCount);

		board = board(100, 100);
		board.onHit(1, 2, 0, 3);
		assertTrue(board.hitFlag && board.bonusActive);
		board.xPos[1] = 105;
		// The shield from kind 2 blocks the two misses kind 3 would cost.
		board.onHit(1, 3, 0, 3);
		assertEquals("shielded", 5, board.missCount);

		board = board(100, 100);
		board.onHit(1, 3, 0, 3);
		// Unshielded, kind 3 costs two misses: 5 to 3.
		assertEquals(3, board.missCount);
		board = board(100, 100);
		board.onHit(1, 1, 0, 3);
		assertEquals("a flashing virus gives a miss back", 6, board.missCount);
	}
}
