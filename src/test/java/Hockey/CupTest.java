package Hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The cup through the running MIDlet: the draws, the knock-out rounds, the winner and the loser.
public class CupTest extends Game
{
	// standard draw, the first team of the grid as the user's
	static void standardDraw() throws Exception
	{
		// Entry 2 of the main menu is the cup.
		open(2);
		waitFor(() -> Cx.state == "cup_selectflag");
		press(Cx.keyFire);
		assertTrue(Cx.browsingGroups);
		press(Cx.keyFire);
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "eurocup");
		// The knock-out starts at round 4 with 8 teams, so rounds 4, 5 and 6 hold 8, 4 and 2
		// teams.
		assertEquals(4, Cx.round);
		// Fire through the set-up keeps the grid's first team as the user's.
		assertEquals(Cx.groups[0][0], Cx.userTeam);
	}

	// from the cup screen to the user's match of this round, running live
	static void playUsersMatch() throws Exception
	{
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "matchoption");
		// The option screen opens on entry 3, and fire from there leads to the match menu.
		assertEquals(3, Cx.optionIndex);
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "matchmenu");
		press(Cx.keyFire);
		// The match is running only once the clock has started and the puck has been touched.
		waitFor(() -> Cx.inMatch && Cx.matchTime > 0 && Cx.lastTouch[0] > 0);
	}

	// until the round's last fixture is stored: both its teams count this round's game
	static void waitForRoundResults() throws Exception
	{
		// The last fixture has index (roundTeams >> 1) - 1, and each team has played round - 3
		// games: in round 5, with 4 teams, that is fixture 1 and 2 games.
		waitFor(() -> !Cx.inMatch && Cx.tablePlayed[Cx.fixtures[0][(Cx.roundTeams >> 1) - 1]] == Cx.round - 3
				&& Cx.tablePlayed[Cx.fixtures[1][(Cx.roundTeams >> 1) - 1]] == Cx.round - 3);
	}

	@Test
	public void wholeCupToTheWinner() throws Exception
	{
		standardDraw();
		int[] finalists = new int[2];
		for (int round = 4; round <= 6; round++)
		{
			// This is a copy of the loop variable, because the lambda needs an effectively final
			// value.
			int r = round;
			playUsersMatch();
			assertEquals(8 >> (round - 4), Cx.roundTeams);
			// the user's match is won 3-0 by the end of the last period
			Cx.goals[Cx.userSide] = 3;
			// Period 2 is the last, so a clock past periodLength ends the match.
			Cx.period = 2;
			Cx.matchTime = Cx.periodLength + 1;
			waitForRoundResults();
			// every fixture has a winner; the user's has the stored score
			for (int i = 0; i < Cx.roundTeams >> 1; i++)
				assertTrue(Cx.results[0][i] != Cx.results[1][i]);
			// This is read before fire moves on to the next round: in round 6 it is the final.
			finalists[0] = Cx.fixtures[0][0];
			finalists[1] = Cx.fixtures[1][0];
			press(Cx.keyFire);
			waitFor(() -> Cx.state == "eurocup" && Cx.round == r + 1);
			// The user scores 3 per game, so goals for over games played is 3: 3/1, 6/2, 9/3.
			assertEquals(3, Cx.tableGoalsFor[Cx.userTeam] / (round - 3));
		}
		assertEquals(Cx.userTeam, finalists[0]);
		// After the final only the winner is left.
		assertEquals(1, Cx.roundTeams);
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "winnercup");
		assertTrue(Cx.cupWon);
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "mainmenu");
		assertEquals(0, Cx.round);
		assertTrue(Cx.choosingSize);
	}

	@Test
	public void ownDrawFillsTheGridWithoutRepeats() throws Exception
	{
		open(2);
		waitFor(() -> Cx.state == "cup_selectflag");
		press(Cx.keyRight);
		assertEquals(2, Cx.cupSizeChoice);
		press(Cx.keyFire);
		assertTrue(Cx.editingGroups);
		press(Cx.keyRight);
		assertEquals(2, Cx.nTeamGroup);
		for (int k = 0; k < 8; k++)
		{
			press(Cx.keyFire);
			assertTrue(Cx.placingTeam);
			while (Cx.xSel != (k & 3))
				press(Cx.keyRight);
			while (Cx.ySel != k >> 2)
				press(Cx.keyDown);
			press(Cx.keyFire);
		}
		assertTrue(Cx.browsingGroups);
		boolean[] seen = new boolean[17];
		for (int k = 0; k < 8; k++)
		{
			int t = Cx.groups[k & 3][k >> 2];
			assertTrue(t > 0 && !seen[t]);
			seen[t] = true;
		}
		assertEquals(2, Cx.groups[0][0]);
		press(Cx.keyBack);
		assertTrue(Cx.choosingSize);
		press(Cx.keyBack);
		waitFor(() -> Cx.state == "mainmenu");
	}

	@Test
	public void aQuitMatchIsALossAndEndsTheCup() throws Exception
	{
		standardDraw();
		playUsersMatch();
		// Key code 42 is the MIDP star key, which opens the pause menu.
		press(42);
		waitFor(() -> Cx.pauseRequested);
		// Entry 3 is quit: one fire asks for confirmation and the second confirms.
		while (Cx.matchMenuIndex != 3)
			press(Cx.keyUp);
		press(Cx.keyFire);
		press(Cx.keyFire);
		waitForRoundResults();
		// A quit match is stored as a 0-4 loss for the user, who is the home side.
		assertEquals(4, Cx.results[1][0] - Cx.results[0][0]);
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "eurocup" && Cx.round == 5);
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "losercup");
		assertTrue(Cx.cupLost);
		assertFalse(Cx.cupWon);
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "mainmenu");
	}
}
