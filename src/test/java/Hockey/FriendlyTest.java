package Hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Setting up a friendly match through the running MIDlet: teams, match options and the match menu.
public class FriendlyTest
{
	static GameCanvas Cx;

	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
		Cx = Game.Cx;
	}

	@Test
	public void twoTeamsOptionsAndMatchMenu() throws Exception
	{
		Game.open(1);
		Game.waitFor(() -> Cx.state == "selectflag");
		assertEquals(1, Cx.previewedTeam);
		Game.press(Cx.keyLeft);
		Game.press(Cx.keyUp);
		assertEquals(16, Cx.previewedTeam);
		Game.press(Cx.keyDown);
		Game.press(Cx.keyRight);
		Game.press(Cx.keyRight);
		assertEquals(2, Cx.previewedTeam);
		Game.press(Cx.keyFire);
		assertEquals(1, Cx.flagSlot);
		Game.press(Cx.keyDown);
		Game.press(Cx.keyFire);
		Game.waitFor(() -> Cx.state == "matchoption");
		assertEquals(2, Cx.selectedTeams[0]);
		assertEquals(6, Cx.selectedTeams[1]);
		assertEquals(2, Cx.userTeam);
		assertNotNull(Cx.images[7]);

		Game.press(Cx.keyRight);
		assertTrue(Cx.homeAdvantage);
		Game.press(Cx.keyUp);
		assertEquals(5, Cx.optionIndex);
		Game.press(Cx.keyLeft);
		assertEquals(4, Cx.commentator);
		Game.press(Cx.keyDown);
		assertEquals(1, Cx.optionIndex);

		Game.press(Cx.keyFire);
		Game.waitFor(() -> Cx.state == "matchmenu");
		// both rosters from their files, the home side with its bonus
		assertEquals("G. Roy", Cx.rosterName[0][0]);
		assertEquals(81 + 5, Cx.rosterStatA[0][0]);
		assertEquals(0x1030A0, Cx.kitColorA[0]);
		assertEquals("S. Roy", Cx.rosterName[1][0]);
		assertEquals(73, Cx.rosterStatA[1][0]);

		Game.press(Cx.keyUp);
		assertEquals(3, Cx.matchMenuIndex);
		Game.press(Cx.keyFire);
		assertTrue(Cx.confirmExit);
		Game.press(Cx.keyFire);
		Game.waitFor(() -> Cx.state == "mainmenu");
		assertFalse(Cx.confirmExit);
	}

	@Test
	public void backStepsToTheMainMenu() throws Exception
	{
		Game.open(1);
		Game.waitFor(() -> Cx.state == "selectflag");
		Game.press(Cx.keyFire);
		Game.press(Cx.keyFire);
		Game.waitFor(() -> Cx.state == "matchoption");
		Game.press(Cx.keyBack);
		Game.waitFor(() -> Cx.state == "selectflag");
		assertEquals(1, Cx.flagSlot);
		Game.press(Cx.keyBack);
		assertEquals(0, Cx.flagSlot);
		assertEquals("selectflag", Cx.state);
		Game.press(Cx.keyBack);
		Game.waitFor(() -> Cx.state == "mainmenu");
	}
}
