import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.kddi.media.MediaPlayerBox;

/**
 * Starts the real MIDlet in MicroEmulator without a display and works it the way the host does:
 * keys and soft keys go in through the emulator's display access. Each test class runs in its
 * own JVM, since the game state is static.
 */
class Emulator {

	static NADArangerQVGA start(String rms) {
		MainCanvas.main_state = MainCanvas.SCENE_INITIALIZE;
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
				"--device", "org/microemu/device/large/device.xml", "NADArangerQVGA"});
		await("title", () -> MainCanvas.main_state == MainCanvas.SCENE_TITLE && MainCanvas.wait >= 2, 20000);
		return (NADArangerQVGA) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static MainCanvas canvas() {
		return (MainCanvas) display().getCurrent();
	}

	static void press(int keyCode) {
		display().keyPressed(keyCode);
		sleep(20);
		display().keyReleased(keyCode);
		sleep(250);
	}

	static void hold(int keyCode) {
		display().keyPressed(keyCode);
	}

	static void release(int keyCode) {
		display().keyReleased(keyCode);
	}

	static int gameKey(int action) {
		return canvas().getKeyCode(action);
	}

	static boolean offers(Command c) {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return ((Vector) m.invoke(canvas())).contains(c);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Selects a soft key, which must be on the screen. */
	static void soft(Command c) {
		assertTrue("soft key " + c.getLabel() + " offered", offers(c));
		display().commandAction(c, canvas());
		sleep(250);
	}

	/** Runs r between two ticks, with the game loop held. */
	static void betweenTicks(Runnable r) {
		canvas().pause();
		sleep(250);
		r.run();
		canvas().restart();
	}

	static void await(String what, BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			sleep(5);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Puts the rider on the ground just before the goal. */
	static void nearTheGoal() {
		betweenTicks(() -> {
			MainCanvas.pos_x = (MainCanvas.stage_data.length << 5) - 340;
			MainCanvas.pos_y = canvas().x_to_h(MainCanvas.pos_x);
		});
	}

	/** Through the clear scene of a partial rescue to its choice. */
	static void throughTheBadClear() {
		await("the tally", () -> MainCanvas.wait > 110, 15000);
		press(Canvas.KEY_NUM0);
		await("the end of the scene", () -> MainCanvas.wait >= 180, 5000);
		press(Canvas.KEY_NUM0);
		await("the choice", () -> MainCanvas.main_state == MainCanvas.SCENE_CLEAR_SELECT, 2000);
	}

	/** Back to the title, through the hint where the scene has one. */
	static void toTitle() {
		if (MainCanvas.main_state != MainCanvas.SCENE_TITLE && MainCanvas.main_state != MainCanvas.SCENE_HINT) soft(canvas().titleCommand);
		await("the title key taken", () -> !MainCanvas.TITLE_KEY, 2000);
		if (MainCanvas.main_state == MainCanvas.SCENE_HINT) press(Canvas.KEY_NUM0);
		await("the title", () -> MainCanvas.main_state == MainCanvas.SCENE_TITLE && MainCanvas.wait >= 2, 2000);
	}

	/** From the title with saved progress: [1] opens the resume / new mission menu. */
	static void resumeMenu() {
		press(Canvas.KEY_NUM1);
		await("the resume menu", () -> MainCanvas.select == 1, 2000);
	}

	/** From the title: [1] starts the next stage, SELECT skips the prologue, play begins. */
	static void startStage() {
		press(Canvas.KEY_NUM1);
		skipPrologue();
	}

	static void skipPrologue() {
		await("prologue", () -> MainCanvas.main_state == MainCanvas.SCENE_PROLOGUE, 2000);
		press(gameKey(Canvas.FIRE));
		await("play", () -> MainCanvas.main_state == MainCanvas.SCENE_MAIN, 5000);
	}

	/** Counts the end events of the game's sound player from now on. */
	static int[] countTrackEnds() {
		try {
			Field player = MainCanvas.class.getDeclaredField("player");
			player.setAccessible(true);
			int[] ends = {0};
			((MediaPlayerBox) player.get(canvas())).addMediaEventListener((box, state, data) -> ends[0]++);
			return ends;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
