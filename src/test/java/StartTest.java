/*
 * Starts the MIDlet and checks the title. All 103 images and 11 sounds are loaded and counted by
 * the loading bar, the demo course runs, the exit and sound-off keys are offered, and a frame
 * paints correctly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	@Test
	public void startLoadsEveryImageAndSoundAndShowsTheTitle() {
		NADArangerQVGA midlet = Emulator.start("memory");
		MainCanvas canvas = Emulator.canvas();
		assertTrue(midlet.canvas == canvas);
		assertEquals(MainCanvas.SCENE_TITLE, MainCanvas.main_state);
		assertEquals(103, MainCanvas.img.length);
		for (int i = 0; i < MainCanvas.img.length; i++) assertNotNull("image " + i, MainCanvas.img[i]);
		assertEquals(11, canvas.sound.length);
		for (int i = 0; i < canvas.sound.length; i++) assertNotNull("sound " + i, canvas.sound[i]);
		// the loading bar counted every image and sound
		assertEquals(MainCanvas.total + 1, MainCanvas.now);
		assertFalse("the title runs the demo course", MainCanvas.main_f);
		assertTrue(Emulator.offers(canvas.exitCommand));
		assertTrue(Emulator.offers(canvas.soundOffCommand));
		// a frame was drawn to its end, and the title shows its sky
		assertFalse(MainCanvas.repainted);
		// paint() is called directly on a fresh image, so the frame checked does not depend on the
		// emulator's display.
		Image frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(frame.getGraphics());
		int[] pixel = new int[1];
		// Reads one pixel 4 in from the drawing origin and compares only the RGB bits, since
		// getRGB returns alpha as well.
		frame.getRGB(pixel, 0, 1, MainCanvas.origin_x + 4, MainCanvas.origin_y + 4, 1, 1);
		assertEquals(0x99F0FF, pixel[0] & 0xFFFFFF);
	}
}
