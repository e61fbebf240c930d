/*
 * With kddi.phone.id set before the start, PhoneSystem reports CA21, and every sound is then
 * loaded with type devcman, read by reflection because MediaResource keeps it package-private. The
 * loading count still reaches total + 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

import com.kddi.media.MediaResource;

public class PmdSoundTest {

	@Test
	public void aListedHandsetLoadsThePmdSounds() throws Exception {
		System.setProperty("kddi.phone.id", "CA21");
		Emulator.start("memory");
		MainCanvas canvas = Emulator.canvas();
		Field type = MediaResource.class.getDeclaredField("type");
		type.setAccessible(true);
		for (int i = 0; i < canvas.sound.length; i++) {
			assertNotNull("sound " + i, canvas.sound[i]);
			assertEquals("devcman", type.get(canvas.sound[i]));
		}
		assertEquals(MainCanvas.total + 1, MainCanvas.now);
	}
}
