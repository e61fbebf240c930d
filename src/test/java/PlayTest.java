/*
 * Starts stage 1 and holds key 4 until the rider moves and reaches the first person, then jumps
 * with key 1. The rider counts as in the air when state is ST_JUMP and pos_y is less than the
 * ground value x_to_h gives for pos_x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

	@Test
	public void holdingFourRunsOneJumpsAndAPersonReachedJoinsAndScores() {
		Emulator.start("memory");
		Emulator.startStage();
		int x = MainCanvas.pos_x;
		Emulator.hold(Canvas.KEY_NUM4);
		Emulator.await("moving forward", () -> MainCanvas.pos_x > x + 20 && MainCanvas.vx > 0, 2000);
		Emulator.await("a rescue", () -> MainCanvas.rescue_n == 1, 10000);
		Emulator.release(Canvas.KEY_NUM4);
		Emulator.press(Canvas.KEY_NUM1);
		Emulator.await("in the air", () -> MainCanvas.state == MainCanvas.ST_JUMP
				&& MainCanvas.pos_y < Emulator.canvas().x_to_h(MainCanvas.pos_x), 500);
		assertEquals(500, MainCanvas._score);
		assertEquals("1/3", MainCanvas.str_rescue);
		assertEquals(2, MainCanvas.rescued_data[0]);
	}
}
