/*
 * Drives the running game through its menu, help, about, options and exit pages, and checks key
 * handling, field parsing, record storage and the sine, cosine and square-root helpers. Tests run
 * in name order, so each one starts from the menu state the previous one left, and the exit test
 * ends the MIDlet, so it must come last.
 */
package Hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Start, main menu, help, about and exit through the running MIDlet, and the rules they rest on.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Game
{
	@Test
	public void a_splashThenMenuWithMusic()
	{
		assertTrue(System.currentTimeMillis() - started >= 3000);
		assertEquals("Canada", Cx.texts[1]);
		assertNotNull(Cx.images[5]);
		assertTrue(Cx.soundOn);
		assertNotNull(Cx.players[1]);
	}

	@Test
	public void b_menuWrapsBothWays() throws Exception
	{
		assertEquals(1, Cx.menuIndex);
		// Up from the first entry wraps to the last one, 6, and down from there wraps back to 1.
		press(Cx.keyUp);
		assertEquals(6, Cx.menuIndex);
		press(Cx.keyDown);
		assertEquals(1, Cx.menuIndex);
		open(3);
		waitFor(() -> Cx.state == "options");
		press(Cx.keyBack);
		waitFor(() -> Cx.state == "mainmenu");
	}

	@Test
	public void c_helpAndAboutHoldTheKeysUntilLeft() throws Exception
	{
		for (int entry = 4; entry <= 5; entry++)
		{
			open(entry);
			// while the page is shown, up and down scroll it and leave the menu alone
			press(Cx.keyDown);
			press(Cx.keyUp);
			assertEquals(entry, Cx.menuIndex);
			// Help is left with back and About with fire; the down press that follows must move
			// the menu, and up restores the entry for the next pass.
			press(entry == 4 ? Cx.keyBack : Cx.keyFire);
			press(Cx.keyDown);
			assertEquals(entry + 1, Cx.menuIndex);
			press(Cx.keyUp);
		}
	}

	@Test
	public void d_pressIsReadOnceAndReleasedKeyIsUp() throws Exception
	{
		Cx.keyPressed(42);
		assertTrue(Cx.isKeyDown(42));
		Cx.keyReleased(42);
		assertFalse(Cx.isKeyDown(42));
		// While remapping is set, a fire press and release is not reported by firePressed.
		Cx.remapping = true;
		Cx.keyPressed(Cx.keyFire);
		Cx.keyReleased(Cx.keyFire);
		assertFalse(Cx.firePressed());
		Cx.remapping = false;
		Cx.releaseKeys();
		assertEquals(0, Cx.lastKey());
	}

	@Test
	public void e_fieldsAndMissingRecords()
	{
		assertEquals("b", Cx.getField("a,b,c", 2, ','));
		assertEquals("c", Cx.getField("a,b,c", 3, ','));
		// A field number past the end gives an empty string.
		assertEquals("", Cx.getField("a,b", 4, ','));
		Cx.deleteRecordStore("HockeyTest");
		Cx.openRecordStore("HockeyTest");
		// A missing record reads as the string "null".
		assertTrue(Cx.readRecord(1) == "null");
		Cx.writeRecord("7");
		assertEquals("7", Cx.readRecord(1));
		Cx.deleteRecordStore("HockeyTest");
	}

	@Test
	public void e_sinCosAndSqrtScaleAsTheirCallersNeed()
	{
		// One is scaled to 64, so sin 30 gives 32, and angles wrap, as cos 540 equals cos 180,
		// which is -64.
		assertEquals(64, Cx.sin(90));
		assertEquals(-64, Cx.sin(-90));
		assertEquals(-64, Cx.cos(540));
		assertEquals(32, Cx.sin(30));
		assertEquals(-32, Cx.sin(330));
		assertEquals(100000, GameCanvas.sqrt(10000000000L));
		// The root is truncated: 15 gives 3.
		assertEquals(3, GameCanvas.sqrt(15));
	}

	@Test
	public void f_exitAsksThenEnds() throws Exception
	{
		open(6);
		assertTrue(Cx.confirmExit);
		// Back cancels the question and stays on the menu; fire on the still-selected exit entry
		// asks again, and a second fire ends the MIDlet.
		press(Cx.keyBack);
		assertFalse(Cx.confirmExit);
		assertEquals("mainmenu", Cx.state);
		press(Cx.keyFire);
		assertTrue(Cx.confirmExit);
		press(Cx.keyFire);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainPRG));
	}
}
