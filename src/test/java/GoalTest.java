/*
 * Plays stage 1 to the goal for a full rescue, checks the score and what was saved, then goes on
 * to a partial rescue in stage 2 and no rescue in stage 3. runToTheGoal holds key 4 and jumps with
 * key 1 as each crevasse comes close. Later stages are shortened by moving the rider between
 * ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GoalTest {

	/** Holds 4 and presses 1 just before each crevasse, as a player would. */
	static void runToTheGoal() {
		Emulator.hold(Canvas.KEY_NUM4);
		int jumped = -1;
		while (MainCanvas.main_state == MainCanvas.SCENE_MAIN) {
			for (int i = 0; i < MainCanvas.crevasse_p.length; i++) {
				int d = MainCanvas.crevasse_p[i] - MainCanvas.pos_x;
				// d is the distance ahead to crevasse i, and the press comes once it is at most vx
				// + 2, for example at d ≤ 10 when vx = 8. jumped keeps the same crevasse from
				// getting a second press.
				if (i != jumped && 0 < d && d <= MainCanvas.vx + 2) {
					Emulator.press(Canvas.KEY_NUM1);
					jumped = i;
				}
			}
			Emulator.sleep(5);
		}
		Emulator.release(Canvas.KEY_NUM4);
	}

	@Test
	public void reachingTheGoalScoresSavesAndLeadsToTheNextStage() {
		Emulator.start("memory");
		Emulator.startStage();
		runToTheGoal();
		assertEquals(MainCanvas.SCENE_GOOD_CLEAR, MainCanvas.main_state);
		Emulator.await("the end of the goal tick", () -> MainCanvas.wait >= 1, 2000);
		assertEquals(100, MainCanvas._percentage[0]);
		assertEquals("救助人数 3人", MainCanvas.str_rescue);
		assertTrue(MainCanvas._score >= 2500 + 10000);
		assertEquals(1, MainCanvas.clear_stage);
		assertEquals(6, MainCanvas.life);
		// what was saved comes back
		MainCanvas.clear_stage = 0;
		MainCanvas._total_s = 0;
		Emulator.canvas().load();
		assertEquals(1, MainCanvas.clear_stage);
		assertEquals(MainCanvas._score, MainCanvas._total_s);
		Emulator.await("the tally", () -> MainCanvas.wait >= 130, 15000);
		// FIRE during the tally skips wait ahead to 230.
		Emulator.press(Emulator.gameKey(Canvas.FIRE));
		Emulator.await("the tally skipped", () -> MainCanvas.wait >= 230, 2000);
		Emulator.press(Canvas.KEY_NUM0);
		Emulator.await("the choice", () -> MainCanvas.main_state == MainCanvas.SCENE_CLEAR_SELECT, 2000);
		Emulator.press(Canvas.KEY_NUM1);
		Emulator.await("stage 2", () -> MainCanvas.main_state == MainCanvas.SCENE_PROLOGUE, 1000);
		assertEquals(2, MainCanvas.stage_num);
		// a partial rescue: the first person is passed by
		Emulator.skipPrologue();
		Emulator.betweenTicks(() -> {
			int i = 0;
			while (MainCanvas.trap_data[i] < 4 || 7 < MainCanvas.trap_data[i]) i += 5;
			MainCanvas.pos_x = MainCanvas.trap_data[i + 1] + 32;
			MainCanvas.pos_y = Emulator.canvas().x_to_h(MainCanvas.pos_x);
		});
		runToTheGoal();
		assertEquals(MainCanvas.SCENE_BAD_CLEAR, MainCanvas.main_state);
		Emulator.await("the end of the goal tick", () -> MainCanvas.wait >= 1, 2000);
		assertEquals(75, MainCanvas._percentage[1]);
		Emulator.throughTheBadClear();
		Emulator.press(Canvas.KEY_NUM1);
		// no one rescued in stage 3: no rescue bonus
		Emulator.skipPrologue();
		Emulator.nearTheGoal();
		Emulator.await("the clear scene", () -> MainCanvas.main_state == MainCanvas.SCENE_BAD_CLEAR, 2000);
		Emulator.await("the end of the goal tick", () -> MainCanvas.wait >= 1, 2000);
		assertEquals("得点 0pt", MainCanvas.str_score);
	}
}
