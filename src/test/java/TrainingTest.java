import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TrainingTest {

	@Test
	public void aLockedStageIsRefusedAndAnUnlockedOneCostsNoLife() {
		Emulator.start("memory");
		Emulator.press(Canvas.KEY_NUM2);
		assertEquals(2, MainCanvas.select);
		Emulator.press(Canvas.KEY_NUM3);
		assertEquals(MainCanvas.SCENE_TITLE, MainCanvas.main_state);
		Emulator.press(Canvas.KEY_NUM1);
		Emulator.await("prologue", () -> MainCanvas.main_state == MainCanvas.SCENE_PROLOGUE, 1000);
		assertTrue(MainCanvas.training_f);
		assertEquals("練習ｽﾃｰｼﾞ 1", MainCanvas.str_prlg1);
		Emulator.press(Emulator.gameKey(Canvas.FIRE));
		Emulator.await("the avalanche", () -> MainCanvas.main_state == MainCanvas.SCENE_GAMEOVER, 15000);
		assertEquals(5, MainCanvas.life);
	}
}
