package Hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The options screen through the running MIDlet: sound, key remapping and what is kept across starts.
public class OptionsTest
{
	static GameCanvas Cx;

	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
		Cx = Game.Cx;
	}

	@Test
	public void soundAndRemappedKeyAreKept() throws Exception
	{
		int oldUp = Cx.keyUp;

		// a device that never stored a sound choice
		Cx.deleteRecordStore("HockeySound");
		Game.open(3);
		Game.waitFor(() -> Cx.state == "options");
		while (Cx.optionCursor > 0)
			Game.press(Cx.keyUp);
		Game.press(Cx.keyLeft);
		assertFalse(Cx.soundOn);
		assertFalse(Cx.isSoundPlaying(1));
		Game.press(Cx.keyDown);
		Game.press(Cx.keyFire);
		assertTrue(Cx.remapping);
		Game.press(50);
		assertEquals(50, Cx.keyUp);
		assertEquals(1, Cx.optionCursor);
		Game.press(Cx.keyBack);
		Game.waitFor(() -> Cx.state == "mainmenu");

		// a second change of the sound choice must be the one read back
		Game.open(3);
		Game.waitFor(() -> Cx.state == "options");
		Game.press(Cx.keyRight);
		Game.press(Cx.keyLeft);
		Game.press(Cx.keyBack);
		Game.waitFor(() -> Cx.state == "mainmenu");
		Game.open(3);
		Game.waitFor(() -> Cx.state == "options");
		Game.press(Cx.keyRight);
		assertTrue(Cx.soundOn);
		Game.press(Cx.keyBack);
		Game.waitFor(() -> Cx.state == "mainmenu");

		// what the next start reads
		Cx.keyUp = oldUp;
		Cx.soundOn = false;
		Cx.loadResources();
		Game.midlet.loadSoundSettings();
		assertEquals(50, Cx.keyUp);
		assertTrue(Cx.soundOn);
		Game.press(50);
		assertEquals(2, Cx.menuIndex);
	}

	@Test
	public void remapToABoundKeyIsRefused() throws Exception
	{
		Game.open(3);
		Game.waitFor(() -> Cx.state == "options");
		int fire = Cx.keyFire;
		for (int i = 0; i < 5; i++)
			Game.press(Cx.keyDown);
		assertEquals(5, Cx.optionCursor);
		Game.press(Cx.keyFire);
		Game.press(Cx.keyDown);
		assertFalse(Cx.remapping);
		assertEquals(fire, Cx.keyFire);
		assertEquals(5, Cx.optionCursor);
		Game.press(Cx.keyBack);
		Game.waitFor(() -> Cx.state == "mainmenu");
	}
}
