/*
 * Uses the training menu, key 2 on the title, where a locked stage is picked but not started. A
 * training run loses no life to the avalanche. When cleared, it gets no rank or stage percentage,
 * and any key after the clear returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TrainingTest extends FromTheTitle {

	/** Training stage 1, into play. */
	static void train() {
		Emulator.press(Canvas.KEY_NUM2);
		Emulator.await("the training menu", () -> MainCanvas.select == 2, 2000);
		Emulator.press(Canvas.KEY_NUM1);
		Emulator.skipPrologue();
		assertTrue(MainCanvas.training_f);
	}

	@Test
	public void aLockedStageIsRefusedAndAnUnlockedOneCostsNoLife() {
		Emulator.press(Canvas.KEY_NUM2);
		Emulator.await("the training menu", () -> MainCanvas.select == 2, 2000);
		Emulator.press(Canvas.KEY_NUM3);
		Emulator.await("stage 3 picked", () -> MainCanvas.stage_num == 3, 2000);
		assertEquals(MainCanvas.SCENE_TITLE, MainCanvas.main_state);
		Emulator.press(Canvas.KEY_NUM0);
		Emulator.await("back to the title menu", () -> MainCanvas.select == 0, 2000);
		// train() opens the menu again from the title and picks stage 1, which is open on a fresh
		// start.
		train();
		assertEquals("練習ｽﾃｰｼﾞ 1", MainCanvas.str_prlg1);
		int life = MainCanvas.life;
		Emulator.await("the avalanche", () -> MainCanvas.main_state == MainCanvas.SCENE_GAMEOVER, 15000);
		assertEquals(life, MainCanvas.life);
		Emulator.await("the choice", () -> MainCanvas.wait >= 5, 2000);
		Emulator.press(Canvas.KEY_NUM2);
		Emulator.await("the hint", () -> MainCanvas.main_state == MainCanvas.SCENE_HINT, 2000);
	}

	@Test
	public void aClearedTrainingStageIsNotRankedAndAnyKeyReturnsToTheTitle() {
		train();
		Emulator.nearTheGoal();
		Emulator.await("the clear scene", () -> MainCanvas.main_state == MainCanvas.SCENE_BAD_CLEAR, 2000);
		// renew stays at -1 and _percentage[0] at 0, so the cleared training run entered neither
		// the ranking nor the stage percentages.
		assertEquals(-1, MainCanvas.renew);
		assertEquals(0, MainCanvas._percentage[0]);
		Emulator.throughTheBadClear();
		Emulator.press(Canvas.KEY_NUM7);
		Emulator.await("the title", () -> MainCanvas.main_state == MainCanvas.SCENE_TITLE, 2000);
	}
}
