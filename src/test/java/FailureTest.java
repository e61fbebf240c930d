import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FailureTest {

	@Test
	public void aRiderStandingStillIsCaughtLosesALifeAndRetries() {
		Emulator.start("memory");
		Emulator.startStage();
		assertEquals(5, MainCanvas.life);
		Emulator.await("the avalanche", () -> MainCanvas.main_state == MainCanvas.SCENE_GAMEOVER, 10000);
		assertEquals(4, MainCanvas.life);
		Emulator.await("the choice", () -> MainCanvas.wait >= 5, 2000);
		Emulator.press(Canvas.KEY_NUM1);
		Emulator.await("the retry", () -> MainCanvas.main_state == MainCanvas.SCENE_PROLOGUE, 1000);
		assertEquals(1, MainCanvas.stage_num);
		assertEquals(0, MainCanvas.avalanche);
		assertEquals("ﾁｬﾝｽはあと4回", MainCanvas.str_chance);
	}
}
