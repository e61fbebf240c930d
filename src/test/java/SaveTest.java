/*
 * Changes the drawing mode, the sound, the lives, the progress and a ranking entry, exits with the
 * soft key, and starts the MIDlet again on the file record store. The statics are zeroed in
 * between, so the asserts show what was loaded back onto a new canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest {

	@Test
	public void theExitKeySavesAndTheNextStartLoadsItBack() {
		NADArangerQVGA first = Emulator.start("file");
		MainCanvas canvas = Emulator.canvas();
		// mode is the opposite of the current setting, so the check works whatever mode the run
		// starts in.
		boolean mode = !MainCanvas.draw_mode;
		Emulator.press(Canvas.KEY_POUND);
		Emulator.await("the drawing mode switched", () -> MainCanvas.draw_mode == mode, 2000);
		boolean sound = !canvas.sound_on;
		Emulator.soft(sound ? canvas.soundOnCommand : canvas.soundOffCommand);
		MainCanvas.def_life = 6;
		MainCanvas.life = 4;
		MainCanvas.clear_stage = 3;
		MainCanvas._total_s = 31000;
		MainCanvas.score[0] = 31000;
		MainCanvas.percentage[2] = 80;
		MainCanvas.training[3] = true;
		Emulator.soft(canvas.exitCommand);
		// Waiting for the old game thread to end keeps its loop from writing statics after they
		// are reset below.
		Emulator.await("the game loop ending", () -> !first.thread.isAlive(), 2000);

		MainCanvas.draw_mode = !mode;
		MainCanvas.def_life = MainCanvas.life = MainCanvas.clear_stage = MainCanvas._total_s = 0;
		MainCanvas.score[0] = MainCanvas.percentage[2] = 0;
		MainCanvas.training[3] = false;
		Emulator.start("file");
		MainCanvas again = Emulator.canvas();
		assertNotSame(canvas, again);
		assertEquals(mode, MainCanvas.draw_mode);
		assertEquals(sound, again.sound_on);
		assertTrue(Emulator.offers(sound ? again.soundOffCommand : again.soundOnCommand));
		assertEquals(6, MainCanvas.def_life);
		assertEquals(4, MainCanvas.life);
		assertEquals(3, MainCanvas.clear_stage);
		assertEquals(31000, MainCanvas._total_s);
		assertEquals(31000, MainCanvas.score[0]);
		assertEquals(80, MainCanvas.percentage[2]);
		assertTrue(MainCanvas.training[3]);
	}
}
