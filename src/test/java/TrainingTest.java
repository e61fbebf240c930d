import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TrainingTest extends FromTheTitle {

	/** Training stage 1, into play. */
	static void train() {
		Emulator.press(Canvas.KEY_NUM2);
		assertEquals(2, MainCanvas.select);
		Emulator.press(Canvas.KEY_NUM1);
		Emulator.skipPrologue();
		assertTrue(MainCanvas.training_f);
	}

	@Test
	public void aLockedStageIsRefusedAndAnUnlockedOneCostsNoLife() {
		Emulator.press(Canvas.KEY_NUM2);
		Emulator.press(Canvas.KEY_NUM3);
		assertEquals(MainCanvas.SCENE_TITLE, MainCanvas.main_state);
		Emulator.press(Canvas.KEY_NUM0);
		assertEquals(0, MainCanvas.select);
		train();
		assertEquals("練習ｽﾃｰｼﾞ 1", MainCanvas.str_prlg1);
		int life = MainCanvas.life;
		Emulator.await("the avalanche", () -> MainCanvas.main_state == MainCanvas.SCENE_GAMEOVER, 15000);
		assertEquals(life, MainCanvas.life);
		Emulator.await("the choice", () -> MainCanvas.wait >= 5, 2000);
		Emulator.press(Canvas.KEY_NUM2);
	}

	@Test
	public void aClearedTrainingStageIsNotRankedAndAnyKeyReturnsToTheTitle() {
		train();
		Emulator.nearTheGoal();
		Emulator.await("the clear scene", () -> MainCanvas.main_state == MainCanvas.SCENE_BAD_CLEAR, 2000);
		assertEquals(-1, MainCanvas.renew);
		assertEquals(0, MainCanvas._percentage[0]);
		Emulator.throughTheBadClear();
		Emulator.press(Canvas.KEY_NUM7);
		assertEquals(MainCanvas.SCENE_TITLE, MainCanvas.main_state);
	}
}
