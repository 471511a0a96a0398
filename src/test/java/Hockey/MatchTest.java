/*
 * Runs friendly matches in the live MIDlet, with tests in name order sharing one match:
 * a_playScoreAndPause starts it, a_theKnockedDownOwnerIsTheOneInjured and b_ keep using it, c_
 * starts a new one, and d_ only loads images. The tests move the match forward by writing its
 * fields, such as the clock, the period and the puck position, then wait for the game loop to
 * react.
 */
package Hockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A friendly match through the running MIDlet: play, goals, periods, overtime, shootout, pause and quit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends Game
{
	// the friendly set-up with extra time on, then play
	static void kickOff() throws Exception
	{
		// Extra time is switched on so that b_ can reach overtime and a shootout.
		friendly(true);
		press(Cx.keyFire);
		waitFor(() -> Cx.inMatch && Cx.matchTime > 0 && Cx.lastTouch[0] > 0);
	}

	// the puck is put in front of the away net until the program counts the goal
	static void shootAtAwayNet() throws Exception
	{
		int before = Cx.goals[0] + Cx.goals[1];
		// The game moves the puck, so it is put back every 50 ms, at most 100 times. The x offset
		// is signed by the home attack direction, so it follows the switch of ends.
		for (int i = 0; i < 100 && Cx.goals[0] + Cx.goals[1] == before; i++)
		{
			Cx.possession[0] = Cx.carrier[0] = 0;
			Cx.posX[0] = (Cx.fieldHalfLength - Cx.fieldMargin + 160) * Cx.attackDir[0];
			Cx.posY[0] = Cx.posZ[0] = Cx.velX[0] = Cx.velY[0] = 0;
			Thread.sleep(50);
		}
	}

	@Test
	public void a_playScoreAndPause() throws Exception
	{
		kickOff();
		assertTrue(Cx.images[10] != null && Cx.images[12] != null && Cx.images[11] != null);
		// both sides' names and numbers reach the ice
		assertEquals(Cx.rosterName[1][2], Cx.playerName[14]);
		// Away slot 2 becomes on-ice index 14, that is slot plus one plus 11.
		assertEquals(Cx.rosterNumber[1][2], Cx.shirtNumber[14]);

		int time = Cx.matchTime;
		shootAtAwayNet();
		assertEquals(1, Cx.goals[0]);
		assertTrue(Cx.matchTime > time);
		// after the goal the match starts again from the centre
		waitFor(() -> Cx.startMode);

		press(42);
		waitFor(() -> Cx.state == "matchmenu" && Cx.pauseRequested);
		assertEquals(1, Cx.matchMenuIndex);
		press(Cx.keyFire);
		waitFor(() -> !Cx.pauseRequested);
		assertTrue(Cx.inMatch);
	}

	@Test
	public void a_theKnockedDownOwnerIsTheOneInjured() throws Exception
	{
		press(42);
		waitFor(() -> Cx.state == "matchmenu" && Cx.pauseRequested);
		// an away skater charges the home puck carrier, again until the injury roll comes up
		for (int i = 0; i < 1000 && Cx.injuredPlayer == 0; i++)
		{
			Cx.possession[0] = 3;
			Cx.carrier[0] = Cx.setPieceTaker[0] = Cx.touchCooldown[14] = Cx.lockTimer[3] = Cx.chargePower[3] = 0;
			Cx.posX[0] = Cx.posX[3] = Cx.posX[14] = Cx.posY[0] = Cx.posY[3] = Cx.posY[14] = 0;
			Cx.posZ[0] = Cx.posZ[14] = Cx.faceX[14] = Cx.faceY[14] = Cx.targetX[14] = Cx.targetY[14] = 0;
			Cx.action[14] = Cx.actCharge;
			midlet.ballFree = midlet.playerControlEnabled = true;
			// Each try resets the puck, carrier 3 and charger 14 to the centre, then runs a single
			// physics step for player 14 by a direct call.
			midlet.updatePlayerPhysics(14, 1);
		}
		assertEquals(Cx.actKnockedDown, Cx.action[3]);
		assertEquals(3, Cx.injuredPlayer);
		assertEquals(1, Cx.injuries[3]);
		// The charger stays uninjured.
		assertEquals(0, Cx.injuries[14]);
		Cx.injuredPlayer = 0;
		press(Cx.keyFire);
		waitFor(() -> !Cx.pauseRequested);
	}

	@Test
	public void b_periodsOvertimeAndShootout() throws Exception
	{
		// With scores level and extra time on, each forced period end moves the match on: first
		// the ends switch, then overtime starts at period 2, then a shootout follows.
		Cx.goals[0] = Cx.goals[1] = 0;
		Cx.matchTime = Cx.periodLength + 1;
		waitFor(() -> Cx.period == 1);
		assertEquals(-1, Cx.attackDir[0]);
		Cx.period = 2;
		Cx.matchTime = Cx.periodLength + 1;
		waitFor(() -> Cx.overtimePlayed);
		assertEquals(2, Cx.period);
		assertFalse(Cx.shootout);
		Cx.matchTime = Cx.periodLength + 1;
		waitFor(() -> Cx.shootout);

		// quitting from the pause menu counts as lost
		press(35);
		waitFor(() -> Cx.state == "matchmenu" && Cx.pauseRequested);
		press(Cx.keyUp);
		press(Cx.keyFire);
		press(Cx.keyFire);
		waitFor(() -> Cx.state == "mainmenu" && !Cx.inMatch);
		// The quit is stored as a four-goal defeat.
		assertEquals(4, Cx.matchScore[1] - Cx.matchScore[0]);
	}

	@Test
	public void c_lastPeriodEndsTheMatch() throws Exception
	{
		kickOff();
		shootAtAwayNet();
		// At 1-0, the end of the last period closes the match with no overtime.
		Cx.period = 2;
		Cx.matchTime = Cx.periodLength + 1;
		waitFor(() -> Cx.state == "mainmenu" && !Cx.inMatch);
		assertEquals(1, Cx.matchScore[0]);
		assertEquals(0, Cx.matchScore[1]);
		assertFalse(Cx.overtimePlayed);
	}

	@Test
	public void d_kitsAreRecolouredThroughThePalette()
	{
		Cx.paletteMode = true;
		Cx.loadPalette("/data/player.pal");
		// With palette mode on, a loaded image takes the colours set here in place of the palette
		// file's. Pixel (5, 8) shows the first set colour only in the recoloured copy, with alpha
		// masked off, and both copies keep the same width.
		Cx.setPaletteColors(0x123456, 0x654321, 0xABCDEF, 0x0F0F0F);
		Cx.loadImage(20, "/pics/strippla");
		Cx.paletteMode = false;
		Cx.loadImage(21, "/pics/strippla");
		int[] kit = new int[1], plain = new int[1];
		Cx.images[20].getRGB(kit, 0, 1, 5, 8, 1, 1);
		Cx.images[21].getRGB(plain, 0, 1, 5, 8, 1, 1);
		assertEquals(0x123456, kit[0] & 0xFFFFFF);
		assertEquals(0xC80000, plain[0] & 0xFFFFFF);
		Image i = Cx.images[20];
		assertEquals(Cx.images[21].getWidth(), i.getWidth());
	}
}
