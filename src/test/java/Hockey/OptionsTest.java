package Hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The options screen through the running MIDlet: sound, key remapping and what is kept across starts.
public class OptionsTest extends Game
{
	@Test
	public void soundAndRemappedKeyAreKept() throws Exception
	{
		int oldUp = Cx.keyUp;

		// a device that never stored a sound choice
		Cx.deleteRecordStore("HockeySound");
		open(3);
		waitFor(() -> Cx.state == "options");
		// Row 0 is sound, and left turns it off.
		while (Cx.optionCursor > 0)
			press(Cx.keyUp);
		press(Cx.keyLeft);
		assertFalse(Cx.soundOn);
		assertFalse(Cx.isSoundPlaying(1));
		press(Cx.keyDown);
		// Row 1 is the up key: fire starts remapping, and the next key pressed (50, the MIDP 2
		// key) becomes up.
		press(Cx.keyFire);
		assertTrue(Cx.remapping);
		press(50);
		assertEquals(50, Cx.keyUp);
		assertEquals(1, Cx.optionCursor);
		press(Cx.keyBack);
		waitFor(() -> Cx.state == "mainmenu");

		// a second change of the sound choice must be the one read back
		open(3);
		waitFor(() -> Cx.state == "options");
		press(Cx.keyRight);
		press(Cx.keyLeft);
		press(Cx.keyBack);
		waitFor(() -> Cx.state == "mainmenu");
		open(3);
		waitFor(() -> Cx.state == "options");
		press(Cx.keyRight);
		assertTrue(Cx.soundOn);
		press(Cx.keyBack);
		waitFor(() -> Cx.state == "mainmenu");

		// what the next start reads
		Cx.keyUp = oldUp;
		Cx.soundOn = false;
		Cx.loadResources();
		midlet.loadSoundSettings();
		assertEquals(50, Cx.keyUp);
		assertTrue(Cx.soundOn);
		// The remapped up key moves the main menu from entry 3 to 2.
		press(50);
		assertEquals(2, Cx.menuIndex);
	}

	@Test
	public void remapToABoundKeyIsRefused() throws Exception
	{
		open(3);
		waitFor(() -> Cx.state == "options");
		int fire = Cx.keyFire;
		for (int i = 0; i < 5; i++)
			press(Cx.keyDown);
		assertEquals(5, Cx.optionCursor);
		press(Cx.keyFire);
		// Row 5 is fire; down is already bound, so it neither becomes fire nor moves the cursor.
		press(Cx.keyDown);
		assertFalse(Cx.remapping);
		assertEquals(fire, Cx.keyFire);
		assertEquals(5, Cx.optionCursor);
		press(Cx.keyBack);
		waitFor(() -> Cx.state == "mainmenu");
	}
}
