/*
 * Counts end events from the silent MediaPlayerBox to check that the title track restarts when it
 * ends. In play, track 2 switches to the tense track 3 while the rider stands still, and back to 2
 * while key 4 is held.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MusicTest {

	@Test
	public void anEndedTrackStartsAgainAndTheAvalancheCloseByTurnsTense() {
		Emulator.start("memory");
		MainCanvas canvas = Emulator.canvas();
		int[] ends = Emulator.countTrackEnds();
		Emulator.await("the title track ending twice", () -> ends[0] >= 2, 4000);
		assertEquals(0, canvas.sound_now);

		Emulator.startStage();
		Emulator.await("the play track", () -> canvas.sound_now == 2, 1000);
		Emulator.await("the tense track", () -> canvas.sound_now == 3, 5000);
		Emulator.hold(Canvas.KEY_NUM4);
		Emulator.await("the play track again", () -> canvas.sound_now == 2, 5000);
		Emulator.release(Canvas.KEY_NUM4);
	}
}
