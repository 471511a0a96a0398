package Hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Start, main menu, help, about and exit through the running MIDlet, and the rules they rest on.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	static GameCanvas Cx;

	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
		Cx = Game.Cx;
	}

	@Test
	public void a_splashThenMenuWithMusic()
	{
		assertTrue(System.currentTimeMillis() - Game.started >= 3000);
		assertEquals("Canada", Cx.texts[1]);
		assertNotNull(Cx.images[5]);
		assertTrue(Cx.soundOn);
		assertNotNull(Cx.players[1]);
	}

	@Test
	public void b_menuWrapsBothWays() throws Exception
	{
		assertEquals(1, Cx.menuIndex);
		Game.press(Cx.keyUp);
		assertEquals(6, Cx.menuIndex);
		Game.press(Cx.keyDown);
		assertEquals(1, Cx.menuIndex);
		Game.open(3);
		Game.waitFor(() -> Cx.state == "options");
		Game.press(Cx.keyBack);
		Game.waitFor(() -> Cx.state == "mainmenu");
	}

	@Test
	public void c_helpAndAboutHoldTheKeysUntilLeft() throws Exception
	{
		for (int entry = 4; entry <= 5; entry++)
		{
			Game.open(entry);
			// while the page is shown, up and down scroll it and leave the menu alone
			Game.press(Cx.keyDown);
			Game.press(Cx.keyUp);
			assertEquals(entry, Cx.menuIndex);
			Game.press(entry == 4 ? Cx.keyBack : Cx.keyFire);
			Game.press(Cx.keyDown);
			assertEquals(entry + 1, Cx.menuIndex);
			Game.press(Cx.keyUp);
		}
	}

	@Test
	public void d_pressIsReadOnceAndReleasedKeyIsUp() throws Exception
	{
		Cx.keyPressed(42);
		assertTrue(Cx.isKeyDown(42));
		Cx.keyReleased(42);
		assertFalse(Cx.isKeyDown(42));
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
		assertEquals("", Cx.getField("a,b", 4, ','));
		Cx.deleteRecordStore("HockeyTest");
		Cx.openRecordStore("HockeyTest");
		assertTrue(Cx.readRecord(1) == "null");
		Cx.writeRecord("7");
		assertEquals("7", Cx.readRecord(1));
		Cx.deleteRecordStore("HockeyTest");
	}

	@Test
	public void f_exitAsksThenEnds() throws Exception
	{
		Game.open(6);
		assertTrue(Cx.confirmExit);
		Game.press(Cx.keyBack);
		assertFalse(Cx.confirmExit);
		assertEquals("mainmenu", Cx.state);
		Game.press(Cx.keyFire);
		assertTrue(Cx.confirmExit);
		Game.press(Cx.keyFire);
		Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainPRG));
	}
}
