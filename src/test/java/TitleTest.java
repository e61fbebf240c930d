/*
 * On the title, checks three things: # switches the drawing mode, and the sound soft keys swap and
 * stop or restart the title track. With progress saved, key 1 opens the resume menu, 0 backs out
 * of it, and 1 resumes at the stage after clear_stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleTest {

	@Test
	public void drawingModeSoundKeysAndTheResumeMenu() {
		Emulator.start("memory");
		MainCanvas canvas = Emulator.canvas();
		boolean mode = MainCanvas.draw_mode;
		Emulator.press(Canvas.KEY_POUND);
		Emulator.await("the drawing mode switched", () -> MainCanvas.draw_mode == !mode, 2000);

		int[] ends = Emulator.countTrackEnds();
		Emulator.soft(canvas.soundOffCommand);
		assertFalse(canvas.sound_on);
		assertTrue(Emulator.offers(canvas.soundOnCommand));
		// Counting starts only after the soft key, so two seconds with no end event show that the
		// track is stopped.
		ends[0] = 0;
		Emulator.sleep(2000);
		assertEquals("the stopped title track never ends", 0, ends[0]);
		Emulator.soft(canvas.soundOnCommand);
		assertTrue(Emulator.offers(canvas.soundOffCommand));
		Emulator.await("the title track playing again", () -> ends[0] > 0, 2000);

		MainCanvas.clear_stage = 2;
		Emulator.resumeMenu();
		Emulator.press(Canvas.KEY_NUM0);
		Emulator.await("back to the title menu", () -> MainCanvas.select == 0, 2000);
		Emulator.resumeMenu();
		Emulator.press(Canvas.KEY_NUM1);
		Emulator.await("the resumed stage", () -> MainCanvas.main_state == MainCanvas.SCENE_PROLOGUE, 1000);
		assertEquals(3, MainCanvas.stage_num);
	}
}
