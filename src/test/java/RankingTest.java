/*
 * Checks the ranking scene's scrolling, rank_in() placing a run's total among the five stored
 * scores, and a run with no lives left ending in the ranking. All tests share one started MIDlet,
 * and FromTheTitle returns to the title after each.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RankingTest extends FromTheTitle {

	@Test
	public void rankingShowsAndScrolls() {
		Emulator.press(Canvas.KEY_NUM3);
		Emulator.await("the ranking", () -> MainCanvas.main_state == MainCanvas.SCENE_RANKING, 2000);
		assertEquals("- No.5 -", MainCanvas.str_no[4]);
		assertTrue(MainCanvas.scroll_f);
		Emulator.press(Emulator.gameKey(Canvas.UP));
		Emulator.await("a key stopping the auto-scroll", () -> !MainCanvas.scroll_f, 2000);
		int scroll = MainCanvas.scroll;
		// Moves one entry down unless scroll is at the last index, 4, where it moves up, so the
		// target entry always exists. scroll_b then settles at 120 per entry, for example 360 for
		// entry 3.
		Emulator.press(Emulator.gameKey(scroll < 4 ? Canvas.DOWN : Canvas.UP));
		int to = scroll < 4 ? scroll + 1 : scroll - 1;
		Emulator.await("the next entry", () -> MainCanvas.scroll == to, 2000);
		Emulator.await("scrolled", () -> MainCanvas.scroll_b == to * 120, 3000);
	}

	@Test
	public void aRunEntersAtItsPlaceAndMovesUpInPlace() {
		MainCanvas.score = new int[] {50000, 40000, 30000, 20000, 10000};
		// With renew at -1, rank_in() inserts 35000 below 40000, drops 10000 and sets renew to the
		// new index, 2.
		MainCanvas.renew = -1;
		MainCanvas._renew = 4;
		MainCanvas._total_s = 35000;
		MainCanvas._percentage[0] = 60;
		Emulator.canvas().rank_in();
		assertEquals(2, MainCanvas.renew);
		assertArrayEquals(new int[] {50000, 40000, 35000, 30000, 20000}, MainCanvas.score);
		// percentage holds eight values per entry, so entry 2 starts at 2 << 3 = 16, where
		// _percentage[0] lands.
		assertEquals(60, MainCanvas.percentage[2 << 3]);
		// the same run, after another stage, replaces its own entry
		MainCanvas._total_s = 45000;
		// With renew at 2, the run's own entry is taken out and 45000 re-enters at index 1, so
		// 30000 and 20000 both stay.
		Emulator.canvas().rank_in();
		assertEquals(1, MainCanvas.renew);
		assertArrayEquals(new int[] {50000, 45000, 40000, 30000, 20000}, MainCanvas.score);
	}

	@Test
	public void aRunWithNoLivesLeftEndsInTheNewRecordSceneThenTheRanking() {
		MainCanvas.clear_stage = 1;
		MainCanvas.life = 1;
		MainCanvas.renew = 2;
		Emulator.resumeMenu();
		Emulator.startStage();
		Emulator.await("the avalanche", () -> MainCanvas.main_state == MainCanvas.SCENE_GAMEOVER, 10000);
		assertEquals(0, MainCanvas.life);
		Emulator.await("a key taken", () -> MainCanvas.wait >= 5, 1000);
		Emulator.press(Canvas.KEY_NUM0);
		Emulator.await("the hint", () -> MainCanvas.main_state == MainCanvas.SCENE_HINT, 2000);
		Emulator.press(Canvas.KEY_NUM0);
		Emulator.await("the new record", () -> MainCanvas.main_state == MainCanvas.SCENE_NEW_RECORD, 2000);
		Emulator.await("the ranking", () -> MainCanvas.main_state == MainCanvas.SCENE_RANKING, 2000);
		assertEquals(2, MainCanvas.scroll);
		assertEquals(5, MainCanvas.life);
	}
}
