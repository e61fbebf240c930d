import org.junit.After;
import org.junit.BeforeClass;

/** Test classes that start the MIDlet once and begin each test at the title. */
public abstract class FromTheTitle {

	@BeforeClass
	public static void start() {
		Emulator.start("memory");
	}

	@After
	public void backToTheTitle() {
		Emulator.toTitle();
	}
}
