/*
 * Sets each of the eight stages on the live canvas, with the game loop held, and checks its course
 * data: every stage is longer than the one before, traps come as five-int records sorted by their
 * second field, and there are people to rescue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CourseTest {

	@Test
	public void everyStageLoadsWithItsTrapsInOrderAndPeopleToRescue() {
		Emulator.start("memory");
		Emulator.betweenTicks(CourseTest::checkEveryStage);
	}

	static void checkEveryStage() {
		MainCanvas canvas = Emulator.canvas();
		int length = 0;
		for (int stage = 1; stage <= 8; stage++) {
			MainCanvas.stage_num = stage;
			canvas.stage_set();
			assertTrue("stage " + stage + " grows", MainCanvas.stage_data.length > length);
			length = MainCanvas.stage_data.length;
			int[] trap = MainCanvas.trap_data;
			assertEquals(0, trap.length % 5);
			int people = 0;
			for (int i = 0; i < trap.length; i += 5) {
				assertTrue(0 <= trap[i] && trap[i] <= 11);
				// For i = 10 this compares trap[6], the previous record's x, with trap[11], this
				// record's x.
				if (i > 0) assertTrue("stage " + stage + " trap " + i / 5 + " in x order", trap[i - 4] <= trap[i + 1]);
				if (4 <= trap[i] && trap[i] <= 7) people++;
			}
			assertTrue(people > 0);
			assertEquals(people, MainCanvas._norma);
			assertTrue(MainCanvas.avalanche_data[0] <= 128);
			assertEquals(0, MainCanvas.avalanche_data.length % 2);
			assertEquals(3, MainCanvas.avalanche_data2.length);
		}
	}
}
