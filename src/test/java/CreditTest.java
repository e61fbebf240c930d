/*
 * Puts a run saved after stage 7 into the statics, so the resume menu starts stage 8. It then
 * places the rider near the goal to skip play and follows the run through the clear scene, the
 * credits and the new record into the ranking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CreditTest {

	@Test
	public void clearingTheLastStageShowsTheCreditsThenTheNewRecord() {
		Emulator.start("memory");
		// a run saved after stage 7
		MainCanvas.clear_stage = 7;
		MainCanvas._total_s = 20000;
		MainCanvas._renew = 4;
		Emulator.resumeMenu();
		Emulator.startStage();
		assertEquals(8, MainCanvas.stage_num);
		Emulator.nearTheGoal();
		Emulator.await("the clear scene", () -> MainCanvas.main_state == MainCanvas.SCENE_BAD_CLEAR, 2000);
		assertEquals(0, MainCanvas.renew);
		assertTrue("clearing a stage unlocks it for training", MainCanvas.training[7]);
		Emulator.throughTheBadClear();
		Emulator.press(Canvas.KEY_NUM0);
		Emulator.await("the credits", () -> MainCanvas.main_state == MainCanvas.SCENE_CREDIT, 2000);
		Emulator.await("the first page", () -> MainCanvas.step == 0, 5000);
		// str_staff holds six entries per page, so this step is the last page, and the next 0
		// leaves the credits without paging through them.
		Emulator.betweenTicks(() -> MainCanvas.step = MainCanvas.str_staff.length / 6 - 1);
		Emulator.press(Canvas.KEY_NUM0);
		Emulator.await("the new record", () -> MainCanvas.main_state == MainCanvas.SCENE_NEW_RECORD, 2000);
		Emulator.await("the ranking", () -> MainCanvas.main_state == MainCanvas.SCENE_RANKING, 2000);
		assertEquals(20000, MainCanvas.score[0]);
		assertEquals(0, MainCanvas.clear_stage);
	}
}
