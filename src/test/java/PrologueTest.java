/*
 * Starts stage 1 from the title and checks the prologue: its texts and its track 1, then FIRE,
 * which sets skip_f and jumps wait ahead to 80. Play then begins with main_f set, the pause key
 * offered and track 2 playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PrologueTest {

	@Test
	public void selectSkipsToTheEndOfThePrologueAndPlayStarts() {
		Emulator.start("memory");
		MainCanvas canvas = Emulator.canvas();
		Emulator.press(Canvas.KEY_NUM1);
		Emulator.await("prologue", () -> MainCanvas.main_state == MainCanvas.SCENE_PROLOGUE, 2000);
		// its track starts on the tick after the one that set up the stage
		Emulator.await("the prologue track", () -> canvas.sound_now == 1, 2000);
		assertEquals(1, MainCanvas.stage_num);
		assertEquals("遭難者3人", MainCanvas.str_prlg2);
		// wait is below 30 here, so reaching 80 is the key's doing and not the prologue running on
		// by itself.
		assertTrue(MainCanvas.wait < 30);
		Emulator.press(Emulator.gameKey(Canvas.FIRE));
		Emulator.await("the skip", () -> MainCanvas.wait >= 80, 2000);
		assertTrue(MainCanvas.skip_f);
		Emulator.await("play", () -> MainCanvas.main_state == MainCanvas.SCENE_MAIN, 4000);
		assertTrue(MainCanvas.main_f);
		assertTrue(Emulator.offers(canvas.pauseCommand));
		Emulator.await("the play track", () -> canvas.sound_now == 2, 1000);
	}
}
