/*
 * Pauses the MIDlet as the host would and checks that wait stops counting and that a key pressed
 * meanwhile is not taken. startApp then runs the loop again, still on the title.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class HostPauseTest {

	@Test
	public void pauseAppStopsTheLoopAndStartAppResumesWithoutTheKeysPressedMeanwhile() throws Exception {
		Emulator.start("memory");
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		host.pauseApp();
		Emulator.sleep(300);
		int wait = MainCanvas.wait;
		Emulator.press(Canvas.KEY_NUM3);
		Emulator.sleep(300);
		assertEquals(wait, MainCanvas.wait);
		host.startApp();
		Emulator.await("the loop running", () -> MainCanvas.wait > wait + 2, 1000);
		assertEquals(MainCanvas.SCENE_TITLE, MainCanvas.main_state);
	}
}
