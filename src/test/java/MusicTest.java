import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.kddi.media.MediaPlayerBox;

public class MusicTest {

	@Test
	public void anEndedTrackStartsAgainAndTheAvalancheCloseByTurnsTense() throws Exception {
		Emulator.start("memory");
		MainCanvas canvas = Emulator.canvas();
		Field player = MainCanvas.class.getDeclaredField("player");
		player.setAccessible(true);
		int[] ends = {0};
		((MediaPlayerBox) player.get(canvas)).addMediaEventListener((box, state, data) -> ends[0]++);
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
