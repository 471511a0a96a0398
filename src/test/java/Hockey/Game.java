package Hockey;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's Headless mode and works its keys as a user would.
class Game
{
	static MainPRG midlet;
	static GameCanvas Cx;
	static long started;

	@BeforeClass
	public static void start() throws Exception
	{
		started = System.currentTimeMillis();
		// The MIDlet must load through the test's class loader, or the MainPRG cast and the shared
		// fields would belong to another class.
		Headless.main(new String[] { "--usesystemclassloader", "Hockey.MainPRG" });
		// Cx can be set after the MIDlet becomes current, so the wait covers both.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MainPRG && ((MainPRG) MIDletBridge.getCurrentMIDlet()).Cx != null);
		midlet = (MainPRG) MIDletBridge.getCurrentMIDlet();
		Cx = midlet.Cx;
		waitFor(() -> Cx.state == "mainmenu");
	}

	static void press(int key) throws InterruptedException
	{
		Cx.keyPressed(key);
		// The pauses give the MIDlet's thread time to act on the key before the next press.
		Thread.sleep(250);
		Cx.keyReleased(key);
		Thread.sleep(100);
	}

	// moves the main menu's cursor to the entry and opens it
	static void open(int entry) throws InterruptedException
	{
		while (Cx.menuIndex != entry)
			press(Cx.keyDown);
		press(Cx.keyFire);
	}

	// a friendly between the first two teams, up to its match menu
	static void friendly(boolean extraTime) throws InterruptedException
	{
		open(1);
		waitFor(() -> Cx.state == "selectflag");
		press(Cx.keyFire);
		press(Cx.keyRight);
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "matchoption");
		// Down reaches the extra-time row and right flips it, so this runs only when the current
		// setting differs.
		if (Cx.extraTime != extraTime)
		{
			press(Cx.keyDown);
			press(Cx.keyRight);
		}
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "matchmenu");
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// A screen that never comes fails the test after 60 s instead of hanging it.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
