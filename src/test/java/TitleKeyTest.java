/*
 * Resumes a run at stage 2 and selects the title soft key. This costs a life, keeps the saved
 * progress at 1 and passes through the hint before the title, where the demo course runs again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleKeyTest {

	@Test
	public void theTitleKeyPastStageOneCostsALifeAndLeadsThroughTheHint() {
		Emulator.start("memory");
		MainCanvas canvas = Emulator.canvas();
		MainCanvas.clear_stage = 1;
		Emulator.resumeMenu();
		Emulator.startStage();
		assertEquals(2, MainCanvas.stage_num);
		Emulator.soft(canvas.titleCommand);
		Emulator.await("the hint", () -> MainCanvas.main_state == MainCanvas.SCENE_HINT, 1000);
		assertEquals(4, MainCanvas.life);
		assertEquals(1, MainCanvas.clear_stage);
		Emulator.press(Canvas.KEY_NUM0);
		Emulator.await("the title", () -> MainCanvas.main_state == MainCanvas.SCENE_TITLE, 1000);
		assertFalse(MainCanvas.main_f);
	}
}
