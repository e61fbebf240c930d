/*
 * Starts stage 1 from the title and checks two ways of losing a life: standing still until the
 * avalanche catches the rider, and riding a box into a rock and then a crevasse. Key 1 on the
 * failure choice retries the same stage with the avalanche reset, and key 2 goes to the hint.
 * FromTheTitle returns to the title after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FailureTest extends FromTheTitle {

	@Test
	public void aRiderStandingStillIsCaughtLosesALifeAndRetries() {
		Emulator.startStage();
		int life = MainCanvas.life;
		Emulator.await("the avalanche", () -> MainCanvas.main_state == MainCanvas.SCENE_GAMEOVER, 10000);
		assertEquals(life - 1, MainCanvas.life);
		// The choice is pressed only after wait reaches 5, which is the point every test here
		// treats as the choice being shown.
		Emulator.await("the choice", () -> MainCanvas.wait >= 5, 2000);
		Emulator.press(Canvas.KEY_NUM1);
		Emulator.await("the retry", () -> MainCanvas.main_state == MainCanvas.SCENE_PROLOGUE, 1000);
		assertEquals(1, MainCanvas.stage_num);
		assertEquals(0, MainCanvas.avalanche);
		assertEquals("ﾁｬﾝｽはあと" + (life - 1) + "回", MainCanvas.str_chance);
	}

	@Test
	public void aVehicleIsRiddenARockKnocksTheRiderOffAndACrevasseSwallows() {
		Emulator.startStage();
		int life = MainCanvas.life;
		Emulator.hold(Canvas.KEY_NUM4);
		Emulator.await("the box", () -> MainCanvas.vehicle == MainCanvas.V_BOX, 8000);
		assertEquals(500 + 100, MainCanvas._score);
		Emulator.await("the rock", () -> MainCanvas.vehicle == MainCanvas.V_NONE, 8000);
		assertTrue(MainCanvas.stumble_c >= 0);
		Emulator.await("the crevasse", () -> MainCanvas.crevasse_f, 10000);
		Emulator.release(Canvas.KEY_NUM4);
		Emulator.await("the failure", () -> MainCanvas.main_state == MainCanvas.SCENE_GAMEOVER, 3000);
		assertEquals(life - 1, MainCanvas.life);
		Emulator.await("the choice", () -> MainCanvas.wait >= 5, 2000);
		Emulator.press(Canvas.KEY_NUM2);
		Emulator.await("the hint", () -> MainCanvas.main_state == MainCanvas.SCENE_HINT, 2000);
	}
}
