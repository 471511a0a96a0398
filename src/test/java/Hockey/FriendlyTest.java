/*
 * Drives the friendly set-up screens by keys and checks the state each press leaves, ending either
 * through the match menu's quit confirmation or through the back key.
 */
package Hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Setting up a friendly match through the running MIDlet: teams, match options and the match menu.
public class FriendlyTest extends Game
{
	@Test
	public void twoTeamsOptionsAndMatchMenu() throws Exception
	{
		open(1);
		waitFor(() -> Cx.state == "selectflag");
		assertEquals(1, Cx.previewedTeam);
		press(Cx.keyLeft);
		press(Cx.keyUp);
		// The flag cursor wraps: from team 1, left then up lands on 16.
		assertEquals(16, Cx.previewedTeam);
		press(Cx.keyDown);
		press(Cx.keyRight);
		press(Cx.keyRight);
		assertEquals(2, Cx.previewedTeam);
		press(Cx.keyFire);
		assertEquals(1, Cx.flagSlot);
		press(Cx.keyDown);
		// Down adds four here, taking 2 to 6, and fire takes that as the second team.
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "matchoption");
		assertEquals(2, Cx.selectedTeams[0]);
		assertEquals(6, Cx.selectedTeams[1]);
		assertEquals(2, Cx.userTeam);
		assertNotNull(Cx.images[7]);

		press(Cx.keyRight);
		assertTrue(Cx.homeAdvantage);
		press(Cx.keyUp);
		assertEquals(5, Cx.optionIndex);
		press(Cx.keyLeft);
		assertEquals(4, Cx.commentator);
		press(Cx.keyDown);
		// The option rows wrap: up reaches 5, and down from 5 comes back to 1.
		assertEquals(1, Cx.optionIndex);

		press(Cx.keyFire);
		waitFor(() -> Cx.state == "matchmenu");
		// both rosters from their files, the home side with its bonus
		assertEquals("G. Roy", Cx.rosterName[0][0]);
		// Home advantage, switched on above, adds 5 to the home stat, while the away stat stays
		// unchanged.
		assertEquals(81 + 5, Cx.rosterStatA[0][0]);
		assertEquals(0x1030A0, Cx.kitColorA[0]);
		assertEquals("S. Roy", Cx.rosterName[1][0]);
		assertEquals(73, Cx.rosterStatA[1][0]);

		press(Cx.keyUp);
		assertEquals(3, Cx.matchMenuIndex);
		press(Cx.keyFire);
		assertTrue(Cx.confirmExit);
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "mainmenu");
		assertFalse(Cx.confirmExit);
	}

	@Test
	public void backStepsToTheMainMenu() throws Exception
	{
		open(1);
		waitFor(() -> Cx.state == "selectflag");
		press(Cx.keyFire);
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "matchoption");
		press(Cx.keyBack);
		waitFor(() -> Cx.state == "selectflag");
		assertEquals(1, Cx.flagSlot);
		// Back from the second pick only returns to the first pick and stays on the same screen.
		press(Cx.keyBack);
		assertEquals(0, Cx.flagSlot);
		assertEquals("selectflag", Cx.state);
		press(Cx.keyBack);
		waitFor(() -> Cx.state == "mainmenu");
	}
}
