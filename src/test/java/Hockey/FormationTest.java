/*
 * Shares one friendly, set up once for the class, across tests run in name order: a_ swaps players
 * before kick-off and starts the match, then b_ and c_ pause that same running match. The helpers
 * press keys and poll the screen's selection fields until the wanted slots are reached.
 */
package Hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Formation and substitutions through the running MIDlet, before and during a friendly match.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormationTest extends Game
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		friendly(false);
	}

	// in the formation screen: fire starts, then picks the first and the second slot
	static void pick(int first, int second) throws Exception
	{
		press(Cx.keyFire);
		while (Cx.swapSlots[0] != first)
			press(Cx.keyDown);
		press(Cx.keyFire);
		while (Cx.swapSlots[1] != second)
			press(Cx.keyDown);
		press(Cx.keyFire);
	}

	/**
	 * A pauseKey of 0 means the match menu is already showing; entry 2 of that menu opens the
	 * formation screen.
	 */
	static void openFormation(int pauseKey) throws Exception
	{
		if (pauseKey != 0)
		{
			press(pauseKey);
			waitFor(() -> Cx.pauseRequested);
		}
		while (Cx.matchMenuIndex != 2)
			press(Cx.keyDown);
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "formation");
	}

	@Test
	public void a_swapBeforeTheMatchChangesTheLineUp() throws Exception
	{
		String bench = Cx.rosterName[0][7];
		openFormation(0);
		// Roster slot 2 shows up on the ice as player 3, slot plus one for the home side.
		pick(2, 7);
		assertEquals(bench, Cx.rosterName[0][2]);
		press(Cx.keyBack);
		waitFor(() -> Cx.state == "matchmenu");
		press(Cx.keyUp);
		press(Cx.keyFire);
		waitFor(() -> Cx.inMatch && Cx.matchTime > 0);
		assertEquals(bench, Cx.playerName[3]);
	}

	@Test
	public void b_substitutionsCompleteForBothSides() throws Exception
	{
		for (int side = 0; side < 2; side++)
		{
			int team = side;
			String bench = Cx.rosterName[side][8];
			Cx.userSide = side;
			openFormation(42);
			pick(3, 8);
			// The pending substitution holds the bench slot plus one, 9 for slot 8, and drops to 0
			// once the bench player is on.
			waitFor(() -> !Cx.pauseRequested && Cx.substitution[team][1] == 9);
			// the player skates off and the bench player takes his place
			waitFor(() -> Cx.substitution[team][1] == 0);
			// Slot 3 maps to 4 for the home side and to 4 + 11 = 15 for the away side.
			assertEquals(bench, Cx.playerName[4 + 11 * side]);
			assertEquals(1, Cx.substitution[side][2]);
		}
		Cx.userSide = 0;
	}

	@Test
	public void c_injuredOrPendingPicksAreRefused() throws Exception
	{
		openFormation(35);
		Cx.rosterInjuries[0][4] = 1;
		press(Cx.keyFire);
		while (Cx.swapSlots[0] != 4)
			press(Cx.keyDown);
		press(Cx.keyFire);
		// An injured first pick is refused, so the swap stays at step 0.
		assertEquals(0, Cx.swapStep);
		Cx.rosterInjuries[0][4] = 0;

		// a bench player while another substitution is still pending
		Cx.substitution[0][1] = 10;
		press(Cx.keyFire);
		assertEquals(1, Cx.swapStep);
		while (Cx.swapSlots[1] != 9)
			press(Cx.keyDown);
		press(Cx.keyFire);
		assertTrue(Cx.swapping);
		Cx.substitution[0][1] = 0;
		press(Cx.keyBack);
		press(Cx.keyBack);
		waitFor(() -> Cx.state == "matchmenu");
	}
}
