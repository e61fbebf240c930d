/*
 * Pauses play with the soft key, which then leaves the pause key off the screen, and checks that
 * the avalanche stays put for 600 ms. The restart soft key brings the pause key back, and the
 * avalanche moves on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pauseFreezesPlayAndResumeLetsItGoOn() {
		Emulator.start("memory");
		MainCanvas canvas = Emulator.canvas();
		Emulator.startStage();
		Emulator.soft(canvas.pauseCommand);
		assertTrue(MainCanvas.pause_f);
		assertFalse(Emulator.offers(canvas.pauseCommand));
		int avalanche = MainCanvas.avalanche;
		Emulator.sleep(600);
		assertEquals(avalanche, MainCanvas.avalanche);
		Emulator.soft(canvas.restartCommand);
		assertFalse(MainCanvas.pause_f);
		assertTrue(Emulator.offers(canvas.pauseCommand));
		Emulator.await("the avalanche moving", () -> MainCanvas.avalanche > avalanche, 1000);
	}
}
