/*
 * Runs a hockey game as a MIDlet. startApp shows the canvas and starts a thread whose runGameLoop
 * loads resources, plays a splash and then calls update() once per menu frame, which draws the
 * screen for the current state string, dispatches keys and flushes. Menu choices lead to
 * playMatch, which blocks in its own frame loop until the match is quit or decided; each frame it
 * steps the players and the puck, applies the rules in applyRules, moves the camera and draws.
 * Shared state lives in arrays reached through Cx and indexed by object: 0 is the puck, 1–11 the
 * home team and 12–22 the away team (the first of each side is the goalkeeper, and slots 7–11
 * start on the bench), and 23 the referee. Restarts run as a small state machine across
 * pendingRestart, savedState, timer and cooldownTimer, and while a match is on, updateCanvas opens
 * the pause menu as a nested update() loop.
 */
package Hockey;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable
{
	int kickoffSlot = 10; // slot of the player who takes the kickoff
	boolean awayShooting = false; // true when the away team takes the current shootout attempt
	String infoText = ""; // text appended to the player name in the status line
	/**
	 * Flips between 0 and 1 every match frame; updatePlayers moves a team only when this equals
	 * the team number, so each side is stepped on alternate frames unless its alwaysUpdate entry
	 * is set.
	 */
	int frameParity = 0;
	/**
	 * Absolute value of savedState, recomputed each frame: 4 selects faceoff mode, 5 penalty mode
	 * and 10 start mode.
	 */
	int actionCode;
	/**
	 * Computer-play slack set by startPlay from difficulty and score; larger values make computer
	 * chasers wait longer, change the pass checks in attackWithBall and shorten a computer
	 * goalkeeper's dive range.
	 */
	int tolerance = 0;
	/**
	 * Player the camera follows after a regular goal (the last toucher); startPlay and the
	 * post-goal restart clear it.
	 */
	int pendingIndex = 0;
	/**
	 * Base delay for a queued restart; applyRules runs it once cooldownTimer passes waitFrames +
	 * 15.
	 */
	int waitFrames = 0;
	String soundExtension = ""; // sound file extension
	int musicLoops = 1;
	/**
	 * Puck position captured by saveBallPosition when a stoppage is queued; setupRestart places
	 * the puck from these values.
	 */
	int savedBallX;
	int savedBallY;
	int frameCounter;
	/**
	 * Frames a player may hold the puck: a human-controlled carrier past it shoots unaided, the
	 * referee drops the puck after holding it this long, and a set-piece taker passes after half
	 * of it.
	 */
	int holdLimit;
	/**
	 * Cleared by setupRestart for restart code 2, which blocks every pickup until a later
	 * setupRestart sets it again.
	 */
	boolean playerControlEnabled;
	/**
	 * Set by the match menu to leave runPauseMenu's loop and resume the match.
	 */
	boolean returnRequested;
	/**
	 * Set when a player touched the puck this frame; if it stays false the possession and carrier
	 * records are cleared at the end of the frame.
	 */
	boolean collided;
	/**
	 * Ends the match: once set, goalCounter rises every frame and playMatch stops after it passes
	 * 35. It is set when a shootout is decided or when regulation ends without overtime.
	 */
	boolean goalScored;
	/**
	 * Gates the turn-towards-puck steering in updateHeading.
	 */
	boolean collisionsEnabled;
	/**
	 * Smallest nearest-to-puck distance found by findNearestToBall this frame across both teams;
	 * reset to 100000 at the start of each frame.
	 */
	int minDistance;
	/**
	 * Frames since any player last touched the puck; zeroed on each pickup and read by the
	 * goalkeeper, the chasers and updateBall.
	 */
	int idleFrames;
	int idleTimer;
	/**
	 * Counts frames during a stoppage until setupRestart or startPlay runs.
	 */
	int cooldownTimer;
	/**
	 * Restart queued by a stoppage. Its sign comes from the attack direction of the last toucher's
	 * team, magnitude 1, 2, 4 or 5 picks the kind in setupRestart, and 20 marks a period break
	 * that startPlay handles.
	 */
	int pendingRestart;
	/**
	 * Stoppage reason read by applyRules: 1 queues a faceoff and 2 a penalty shot;
	 * updatePlayerPhysics sets 1 after a knockdown.
	 */
	int eventCode;
	/**
	 * Restart in progress: startPlay sets it to ±10, setupRestart copies pendingRestart here, and
	 * releaseBall or the referee's drop returns it to 0. The clock runs only while it is 0.
	 */
	int savedState;
	/**
	 * Countdown while play is held; releaseBall does nothing while it is positive, and it only
	 * decreases while timerActive is true.
	 */
	int timer;
	boolean timerActive;
	/**
	 * True in live play: no goal celebration, no queued restart and no restart in progress.
	 */
	boolean ballFree;
	/**
	 * Pickup window terms, rebuilt for each player in updatePlayerPhysics.
	 */
	int reachRange;
	int reachExtraY;
	int reachExtraZ;
	Display display;
	GameCanvas Cx;
	boolean finish;
	/**
	 * Amount by which scrollY changes per key press when scrolling the cup table.
	 */
	int scrollStep;
	/**
	 * Draw order built by sortByDepth: entry d holds the object whose depth is d.
	 */
	int[] sortedIndex;

	public MainPRG() {
		savedBallX = 0;
		savedBallY = 0;
		frameCounter = 0;
		holdLimit = 60;
		playerControlEnabled = true;
		returnRequested = false;
		collided = false;
		goalScored = false;
		collisionsEnabled = true;
		minDistance = 0;
		idleFrames = 0;
		idleTimer = 0;
		cooldownTimer = 0;
		pendingRestart = 0;
		eventCode = 0;
		savedState = 0;
		timer = 0;
		timerActive = false;
		ballFree = false;
		reachRange = 0;
		reachExtraY = 0;
		reachExtraZ = 0;
		finish = false;
		scrollStep = 2;
		sortedIndex = new int[26];
	}

	/**
	 * Thread entry started by startApp; menus and matches all run on this thread.
	 */
	public final void run() {
		runGameLoop();
	}

	/**
	 * Creates the canvas, makes it current and starts the game thread; a failure in setCurrent is
	 * swallowed so the thread still starts.
	 */
	public final void startApp() {
		display = Display.getDisplay(this);
		Cx = new GameCanvas();
		try {
			display.setCurrent(Cx);
		} catch (Exception e) {
		}
		new Thread(this).start();
	}

	/**
	 * Blocks for time milliseconds, drawing an image that grows upward from the centre line over
	 * the first second with a rippled mirror copy below it. Example: a 60-pixel image at 500 ms
	 * gives hc = 60*500/1050 = 28 visible rows; from 1000 ms on hc stays at 57. A missing image
	 * prints a message and returns at once.
	 */
	final void showSplash(String url, int time) {
		Image image;
		try {
			image = Image.createImage(url);
		} catch (IOException ioe) {
			System.out.println(new StringBuffer().append("Error: ").append(url).toString());
			return;
		}

		long timeorg = System.currentTimeMillis();
		int xx = Cx.centerX - image.getWidth() / 2;
		int yy = Cx.centerY;

		Cx.graphics.setColor(0, 0, 0);
		Cx.graphics.fillRect(0, 0, Cx.screenWidth, Cx.screenHeight);

		do {
			int delta = (int) (System.currentTimeMillis() - timeorg);
			int sc = delta;
			if (sc > 1000)
				sc = 1000;
			// Dividing by 1050 rather than 1000 keeps hc just under the full image height after sc
			// is capped.
			int hc = (image.getHeight() * sc) / 1050;

			// Clears the band drawn on the previous frame before both halves are redrawn.
			Cx.graphics.fillRect(0, yy - hc, Cx.screenWidth, 2 * hc + 2);
			Cx.graphics.setClip(0, yy - hc, Cx.screenWidth, hc);
			Cx.graphics.drawImage(image, xx, yy - hc, Graphics.LEFT | Graphics.TOP);

			// wavy reflection below the logo
			for (int i = 0; i < hc; i += 2) {
				// Each second row below the line is clipped to one pixel and shows image row hc -
				// i - 1, so the copy is mirrored; it is shifted by a sine of time and row, and the
				// divisor falls from 20 towards 4 as i nears hc, so lower rows ripple more.
				Cx.graphics.setClip(0, yy + i, Cx.screenWidth, 1);
				Cx.graphics.drawImage(image, xx + Cx.sin((delta / 4 + i * 100) % 360) / (20 - ((i * 16) / hc)),
						yy - hc + (i * 2) + 1, Graphics.LEFT | Graphics.TOP);
			}

			Cx.graphics.setClip(0, 0, Cx.screenWidth, Cx.screenHeight);
			Cx.flushGraphics();
		} while (System.currentTimeMillis() - timeorg < time);
		System.gc();
	}

	/**
	 * Startup order matters: the screen and resources exist before the splash draws, and the sound
	 * setting is read before the menu music loads. update() then runs one menu frame per pass
	 * until handleExitConfirm sets finish.
	 */
	public final void runGameLoop() {
		Cx.initScreen(128, 128);
		Cx.clearKeys();
		Cx.loadResources();

		showSplash("/pics/microforum.png", 3000);
		Cx.fadeScreen();

		Cx.loadLanguage(1);
		soundExtension = ".ott";
		musicLoops = 1;
		Cx.initSound();
		loadSoundSettings();

		Cx.loadSound(1, new StringBuffer().append("/sound/music").append(soundExtension).toString(), musicLoops);
		Cx.initMenu();
		loadMenuGraphics();
		Cx.showMenu();

		while (!finish) {
			// restart the music when it has stopped
			if (!Cx.isSoundPlaying(1) & Cx.soundOn) {
				Cx.stopSound(1);
				Cx.playSound(1, 0, 0, 100);
			}

			update();
		}
		Cx.screenEffect(1, 0xFF, 0xFF, 0xFF, "");
		destroyApp(false);
	}

	/**
	 * One menu frame: draws the current state, applies input, flushes and waits. States are
	 * compared with ==, which works because every assignment to Cx.state in this file uses a
	 * string literal and literals are interned; a state string built at run time would match none
	 * of these branches.
	 */
	final void update() {
		if (Cx.state == "mainmenu") {
			Cx.drawMainMenu();
		} else if (Cx.state == "selectflag") {
			Cx.drawSelectFlag();
		} else if (Cx.state == "matchoption") {
			Cx.drawMatchOptions();
		} else if (Cx.state == "matchmenu") {
			Cx.drawMatchMenu();
		} else if (Cx.state == "formation") {
			Cx.drawFormation();
		} else if (Cx.state == "cup_selectflag") {
			Cx.drawCupSelectFlag();
		} else if (Cx.state == "eurocup") {
			System.out.println("eurocup");
			Cx.drawEuroCup();
		} else if (Cx.state == "options") {
			Cx.drawOptions();
		} else if (Cx.state == "losercup") {
			Cx.drawLoserCup(Cx.userTeam);
		} else if (Cx.state == "winnercup") {
			Cx.drawWinnerCup(Cx.userTeam);
		}

		handleInput();

		updateCanvas();
		Cx.waitFrame(100);
	}

	final void loadMenuGraphics()
	{
		Cx.progressMax = 2 + Cx.squadSize * Cx.teamCount;
		Cx.progressValue = 0;

		Cx.loading = true;

		Cx.loadImage(5, "/pics/aniball");
		Cx.loadImage(16, "/pics/topmenu");
	}

	/**
	 * With load true, draws a versus screen and loads the match graphics. The player strips are
	 * recoloured as they load, so each loadPalette and setPaletteColors call must come before the
	 * loadImage it affects, and the palette is reloaded before each team so one kit's colours
	 * cannot carry into the other. With load false, the same slots are dropped and a garbage
	 * collection is requested.
	 */
	final void loadImages(boolean load)
	{
		if (load)
		{
			Cx.graphics.setColor(50, 50, 50);
			Cx.graphics.fillRect(0, 0, Cx.screenWidth, Cx.screenHeight);

			Cx.setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			Cx.drawTitle("");
			Cx.drawBorders(true, true);
			Cx.graphics.setColor(255, 255, 255);

			Cx.setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			Cx.drawText(1, Cx.centerX - 15, Cx.centerY - 10, Cx.texts[Cx.selectedTeams[0]], -1);
			Cx.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			Cx.drawText(1, Cx.centerX + 15, Cx.centerY + 10, Cx.texts[Cx.selectedTeams[1]], 1);
			Cx.setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			Cx.graphics.setColor(255, 255, 0);
			Cx.drawText(1, Cx.centerX, Cx.centerY, Cx.texts[61], 0);

			Cx.progressMax = 10;
			Cx.progressValue = 0;

			Cx.loadImage(15, "/pics/lights");
			Cx.loadImage(13, "/pics/center");
			Cx.loadImage(14, "/pics/shadow");
			Cx.loadImage(35, "/pics/injured");
			Cx.loadImage(40, "/pics/porta");
			Cx.loadImage(41, "/pics/portaup");
			Cx.loadImage(46, "/pics/ball_01");

			// Recolouring stays on only for the three strip images and is switched off before
			// returning.
			Cx.paletteMode = true;
			Cx.loadPalette("/data/player.pal");

			Cx.setPaletteColors(Cx.rgb(250, 170, 0), Cx.rgb(250, 170, 0), Cx.rgb(250, 200, 0), Cx.rgb(100, 100, 100));
			Cx.replaceColor(10, 0, 0, 0);

			Cx.drawEnabled = true;
			Cx.loadImage(11, "/pics/stripgk");
			Cx.loadFrames(11, "/data/stripgk", 1);

			Cx.loadPalette("/data/player.pal");

			// home team kit
			Cx.setPaletteColors(Cx.kitColorA[0], Cx.kitColorB[0], Cx.kitColorC[0], Cx.kitColorD[0]);
			Cx.replaceColor(10, 214, 165, 123);
			Cx.loadImage(10, "/pics/strippla");
			Cx.loadFrames(10, "/data/strippla", 23);

			// away team kit
			Cx.setPaletteColors(Cx.kitColorA[1], Cx.kitColorB[1], Cx.kitColorC[1], Cx.kitColorD[1]);
			Cx.replaceColor(10, 214, 165, 123);
			Cx.loadImage(12, "/pics/strippla");
			Cx.loadFrames(12, "/data/strippla", 23);

			Cx.paletteMode = false;
			Cx.loading = false;
			return;
		}

		Cx.images[15] = null;
		Cx.images[13] = null;
		Cx.images[14] = null;
		Cx.images[35] = null;
		Cx.images[40] = null;
		Cx.images[41] = null;
		Cx.images[46] = null;

		Cx.images[10] = null;
		Cx.images[12] = null;
		Cx.images[11] = null;

		System.gc();
	}

	/**
	 * Plays one cup round. The user's fixture is played, or simulated when skipped; every other
	 * fixture is simulated behind a progress bar; the table is then shown until fire is pressed,
	 * and the next round is set up.
	 */
	final void playRound()
	{
		int i, goal1 = 0, goal2 = 0;

		for (i = 0; i < Cx.roundTeams / 2; i++)
		{
			if (Cx.fixtures[0][i] == Cx.userTeam || Cx.fixtures[1][i] == Cx.userTeam) // has the user's team
			{
				Cx.loadTeam(Cx.fixtures[0][i], true);
				Cx.loadTeam(Cx.fixtures[1][i], false);

				if (!Cx.skipMatch)
					playMatch(Cx.fixtures[0][i], Cx.fixtures[1][i], true);

				// skipMatch may be set before the match or by returnToMenu during it. Either way
				// the simulated result is rewritten so the user's side gets one more goal than
				// simulated and the opponent none.
				if (Cx.skipMatch)
				{
					Cx.skipMatch = false;
					Cx.simulateMatch(Cx.fixtures[0][i], Cx.fixtures[1][i], Cx.matchScore, true);

					if (Cx.fixtures[0][i] == Cx.userTeam)
					{
						Cx.matchScore[1] = 0;
						Cx.matchScore[0]++;
					}
					else
					{
						Cx.matchScore[0] = 0;
						Cx.matchScore[1]++;
					}
				}

				// Kept only for the progress screen drawn while the rest of the round is
				// simulated.
				goal1 = Cx.matchScore[0];
				goal2 = Cx.matchScore[1];

				Cx.storeResult(i);
			}
		}

		Cx.progressMax = Cx.roundTeams >> 1;
		Cx.progressValue = 0;
		// Both teams of every fixture are reloaded, but only fixtures without the user's team are
		// simulated and stored in this loop.
		for (i = 0; i < Cx.roundTeams >> 1; i++)
		{
			drawProgress(Cx.texts[56], Cx.selectedTeams[0], Cx.selectedTeams[1], goal1, goal2);
			Cx.loadTeam(Cx.fixtures[0][i], true);
			Cx.loadTeam(Cx.fixtures[1][i], false);
			if (Cx.fixtures[0][i] != Cx.userTeam && Cx.fixtures[1][i] != Cx.userTeam)
			{
				Cx.simulateMatch(Cx.fixtures[0][i], Cx.fixtures[1][i], Cx.matchScore, true);
				Cx.storeResult(i);
			}
		}
		showGroupTable();

		Cx.round++;
		Cx.setupRound(Cx.round);
		Cx.setGroup(Cx.group);
	}

	/**
	 * The bar fill scales with progressValue/progressMax after progressValue is clamped to
	 * progressMax. Example: screenWidth 128 at 2 of 4 fills (128-20)*2/4 = 54 pixels.
	 */
	final void drawProgress(String s, int t1, int t2, int goal1, int goal2)
	{
		Cx.drawEnabled = true;
		Cx.drawMatchup(t1, t2, goal1, goal2);

		Cx.progressValue++;
		if (Cx.progressValue > Cx.progressMax)
			Cx.progressValue = Cx.progressMax;
		Cx.drawProgressBackground();

		Cx.graphics.setClip(10, Cx.screenHeight - 35, (Cx.screenWidth - 20) * Cx.progressValue / Cx.progressMax, 15);

		Cx.graphics.setColor(150, 10, 10);
		Cx.drawRoundRect(4, 10, Cx.screenHeight - 35, (Cx.screenWidth - 20) * Cx.progressValue / Cx.progressMax, 15, 13, 13);

		Cx.resetClip();

		Cx.graphics.setColor(0xFF, 0xFF, 0xFF);
		Cx.drawRoundRect(3, 10, Cx.screenHeight - 35, Cx.screenWidth - 20, 15, 8, 8);

		Cx.drawText(1, Cx.centerX, Cx.screenHeight - 27, s, 0);

		Cx.flushGraphics();
	}

	/**
	 * menuIndex runs 1 to 6, matching the wrap in handleUp and handleDown. Exit only raises
	 * confirmExit, so handleInput sends the next keys to handleExitConfirm.
	 */
	final void handleMainMenuSelect() {
		if (Cx.menuIndex == 1) // friendly match
		{
			Cx.skipMatch = false;
			Cx.friendly = true;

			Cx.difficulty = 3;

			Cx.flagSlot = 0;
			Cx.state = "selectflag";
			Cx.previewTeam(1);

			return;
		}

		if (Cx.menuIndex == 2) // cup
		{
			Cx.skipMatch = false;
			Cx.friendly = false;
			Cx.state = "cup_selectflag";

			return;
		}

		if (Cx.menuIndex == 3) {
			Cx.state = "options";
			return;
		}

		if (Cx.menuIndex == 4) // help
		{
			Cx.showText(new StringBuffer().append("/res/help0").append(Cx.language).append(".txt").toString(), 1);
			return;
		}

		if (Cx.menuIndex == 5) // about
		{
			Cx.showText(new StringBuffer().append("/res/about0").append(Cx.language).append(".txt").toString(), 1);
			return;
		}

		if (Cx.menuIndex == 6) // exit game
		{
			Cx.confirmExit = true;
		}
	}

	/**
	 * Item 1 starts the match from the pre-match menu, or resumes it from the pause menu (inMatch)
	 * by setting returnRequested. A friendly runs playMatch inside this call, which blocks until
	 * the match ends, then frees the match graphics and shows the main menu; a cup plays its whole
	 * round through playRound.
	 */
	final void handleMatchMenuSelect() {
		if (Cx.matchMenuIndex == 1)
		{
			if (!Cx.inMatch) {
				if (Cx.friendly)
				{
					playMatch(Cx.selectedTeams[0], Cx.selectedTeams[1], Cx.extraTime);

					Cx.resetTournament();
					Cx.clearKeys();
					loadImages(false);
					ensureMenuImages();
					Cx.state = "mainmenu";
					Cx.quitMatch = true;
					return;
				}

				playRound();
				Cx.state = "eurocup";
				return;
			}

			returnRequested = true;
			return;
		}
		if (Cx.matchMenuIndex == 2) {
			Cx.state = "formation";
			return;
		}

		if (Cx.matchMenuIndex == 3)
			Cx.confirmExit = true;
	}

	/**
	 * Exchanges every roster attribute of two slots of one team, so stats, number, condition,
	 * injury and substitution flags always move together; a new roster array must be added here
	 * too.
	 */
	final void swapTeamSlots(int team, int dest, int src)
	{
		int statD = Cx.rosterStatD[team][dest];
		int statE = Cx.rosterStatE[team][dest];
		int statA = Cx.rosterStatA[team][dest];
		int statB = Cx.rosterStatB[team][dest];
		int statC = Cx.rosterStatC[team][dest];
		int number = Cx.rosterNumber[team][dest];
		int condition = Cx.rosterCondition[team][dest];
		int injuries = Cx.rosterInjuries[team][dest];
		int severity = Cx.rosterSeverity[team][dest];
		String name = Cx.rosterName[team][dest];
		String altName = Cx.rosterAltName[team][dest];
		boolean subbedOut = Cx.rosterSubbedOut[team][dest];
		boolean subbedIn = Cx.rosterSubbedIn[team][dest];

		Cx.rosterStatD[team][dest] = Cx.rosterStatD[team][src];
		Cx.rosterStatE[team][dest] = Cx.rosterStatE[team][src];
		Cx.rosterStatA[team][dest] = Cx.rosterStatA[team][src];
		Cx.rosterStatB[team][dest] = Cx.rosterStatB[team][src];
		Cx.rosterStatC[team][dest] = Cx.rosterStatC[team][src];
		Cx.rosterNumber[team][dest] = Cx.rosterNumber[team][src];
		Cx.rosterCondition[team][dest] = Cx.rosterCondition[team][src];
		Cx.rosterInjuries[team][dest] = Cx.rosterInjuries[team][src];
		Cx.rosterSeverity[team][dest] = Cx.rosterSeverity[team][src];
		Cx.rosterName[team][dest] = Cx.rosterName[team][src];
		Cx.rosterAltName[team][dest] = Cx.rosterAltName[team][src];
		Cx.rosterSubbedOut[team][dest] = Cx.rosterSubbedOut[team][src];
		Cx.rosterSubbedIn[team][dest] = Cx.rosterSubbedIn[team][src];

		Cx.rosterStatD[team][src] = statD;
		Cx.rosterStatE[team][src] = statE;
		Cx.rosterStatA[team][src] = statA;
		Cx.rosterStatB[team][src] = statB;
		Cx.rosterStatC[team][src] = statC;
		Cx.rosterNumber[team][src] = number;
		Cx.rosterCondition[team][src] = condition;
		Cx.rosterInjuries[team][src] = injuries;
		Cx.rosterSeverity[team][src] = severity;
		Cx.rosterName[team][src] = name;
		Cx.rosterAltName[team][src] = altName;
		Cx.rosterSubbedOut[team][src] = subbedOut;
		Cx.rosterSubbedIn[team][src] = subbedIn;
	}

	/**
	 * Fire handler for the formation screen, a three-press sequence: the first press starts
	 * swapping at step 0, the second accepts the first slot and copies it into swapSlots[1] as the
	 * start of the second choice, and the third accepts the second slot. A refused press changes
	 * nothing, so the user can move the cursor and try again.
	 */
	final void handleFormation() {
		boolean noerr = true;

		Cx.prepareFormation();

		if (!Cx.swapping) {
			Cx.swapStep = 0;
			Cx.listOffset = 0;

			Cx.swapping = true;
			return;
		}

		if (Cx.swapStep < 1) {
			if (Cx.rosterInjuries[Cx.formationTeam][Cx.swapSlots[0]] > 0 || Cx.rosterSubbedOut[Cx.formationTeam][Cx.swapSlots[0]]
					|| Cx.rosterSubbedIn[Cx.formationTeam][Cx.swapSlots[0]])
				noerr = false;

			if (noerr) {
				Cx.swapStep++;
				Cx.swapSlots[1] = Cx.swapSlots[0];
				return;
			}
		} else {
			// Slots above 5 (0-based) are bench slots; a bench slot is refused once three
			// substitutions have been made (count above 2) or while another substitution is still
			// recorded for this team.
			if (Cx.rosterInjuries[Cx.formationTeam][Cx.swapSlots[1]] > 0 || Cx.rosterSubbedOut[Cx.formationTeam][Cx.swapSlots[1]]
					|| Cx.rosterSubbedIn[Cx.formationTeam][Cx.swapSlots[1]]
					|| (Cx.substitution[Cx.formationTeam][2] > 2 & Cx.swapSlots[1] > 5)
					|| (Cx.substitution[Cx.formationTeam][1] > 0 & Cx.swapSlots[1] > 5))
				noerr = false;

			if (noerr) {
				System.gc();
				Cx.swapping = false;

				// during a match a bench player is brought on as a substitution
				if ((Cx.swapSlots[1] > 5 | Cx.swapSlots[0] > 5) & Cx.inMatch) {
					returnRequested = true;

					if (Cx.swapSlots[1] > 5)
					{
						if (Cx.swapSlots[0] <= 5)
						{
							Cx.rosterSubbedOut[Cx.formationTeam][Cx.swapSlots[0]] = true;
							Cx.rosterSubbedIn[Cx.formationTeam][Cx.swapSlots[1]] = true;
							Cx.substitution[Cx.formationTeam][0] = Cx.swapSlots[0] + 1;
							Cx.substitution[Cx.formationTeam][1] = Cx.swapSlots[1] + 1;
							Cx.substitution[Cx.formationTeam][2]++;
							return;
						}
					}
					else if (Cx.swapSlots[0] > 5)
					{
						Cx.rosterSubbedOut[Cx.formationTeam][Cx.swapSlots[1]] = true;
						Cx.rosterSubbedIn[Cx.formationTeam][Cx.swapSlots[0]] = true;
						Cx.substitution[Cx.formationTeam][1] = Cx.swapSlots[0] + 1;
						Cx.substitution[Cx.formationTeam][0] = Cx.swapSlots[1] + 1;
						Cx.substitution[Cx.formationTeam][2]++;
						return;
					}
				}
				else
				{
					swapTeamSlots(Cx.formationTeam, Cx.swapSlots[0], Cx.swapSlots[1]);
				}
			}
		}
	}

	/**
	 * Leaves the size choice: options 1 and 3 fill the groups through setupGroups and go to
	 * browsing, and option 2 clears them so teams can be placed by hand. The cursor restarts at
	 * the first cell.
	 */
	final void handleCupChoice()
	{
		if (Cx.cupSizeChoice == 1)
		{
			Cx.setupGroups(0);
			Cx.choosingSize = false;
			Cx.editingGroups = false;
			Cx.browsingGroups = true;

			Cx.xSel = 0;
			Cx.ySel = 0;

			return;
		}
		if (Cx.cupSizeChoice == 2)
		{
			Cx.clearGroups();
			Cx.choosingSize = false;
			Cx.editingGroups = true;

			Cx.browsingGroups = false;
			Cx.placingTeam = false;

			Cx.xSel = 0;
			Cx.ySel = 0;

			return;
		}

		if (Cx.cupSizeChoice == 3)
		{
			Cx.setupGroups(Cx.random(9) + 1);
			Cx.choosingSize = false;
			Cx.editingGroups = false;
			Cx.browsingGroups = true;

			Cx.xSel = 0;
			Cx.ySel = 0;
		}
	}

	/**
	 * Fire handler for cup setup, driven by three mode flags: choosingSize first, then
	 * browsingGroups or editingGroups, then all three false, where another press makes the team
	 * under the cursor the user's team and its row the group. In editing, the first press arms
	 * placingTeam and the second writes nTeamGroup into the cell and advances to the next unplaced
	 * team.
	 */
	final void handleCupGroup()
	{
		if (Cx.choosingSize)
		{
			handleCupChoice();

			Cx.previewTeam(Cx.groups[0][0]);

			return;
		}

		if (Cx.browsingGroups)
		{
			Cx.choosingSize = false;
			Cx.browsingGroups = false;
			Cx.editingGroups = false;

			return;
		}
		if (Cx.editingGroups)
		{
			if (!Cx.placingTeam)
			{
				Cx.placingTeam = true;

				return;
			}

			Cx.groups[Cx.xSel][Cx.ySel] = Cx.nTeamGroup;
			Cx.nTeamGroup = nextTeamNumber(true);

			Cx.placingTeam = false;

			// Once all eight cells of the 4 by 2 grid hold a team, editing switches to browsing.
			if (allGroupsFilled()) {
				Cx.choosingSize = false;
				Cx.editingGroups = false;
				Cx.browsingGroups = true;

				Cx.placingTeam = false;
				Cx.xSel = 0;
				Cx.ySel = 0;

				Cx.previewTeam(Cx.groups[Cx.xSel][Cx.ySel]);

				return;
			}
		}
		else if (!Cx.choosingSize && !Cx.browsingGroups && !Cx.editingGroups)
		{
			// The grid row gives the group, so ySel 0 or 1 becomes group 1 or 2.
			Cx.userTeam = Cx.groups[Cx.xSel][Cx.ySel];

			Cx.group = Cx.ySel + 1;

			resetCupGroups();
		}
	}

	/**
	 * Clears table rows 0 to round-1 using the round value from before it is set to 4 below,
	 * recomputes the tables, and starts the cup at round 4.
	 */
	final void resetCupGroups()
	{
		for (int i = 0; i < Cx.round; i++) // reset statistics
		{
			Cx.tablePlayed[i] = 0;
			Cx.tableWon[i] = 0;
			Cx.tableDrawn[i] = 0;
			Cx.tableLost[i] = 0;
			Cx.tableGoalsFor[i] = 0;
			Cx.tableGoalsAgainst[i] = 0;
		}

		Cx.computeTables();
		Cx.round = 4;
		Cx.setupRound(Cx.round);
		Cx.setGroup(Cx.group);

		Cx.state = "eurocup";
	}

	/**
	 * Checks columns 0-3 of rows 0-1; zero marks an empty cell, so team numbers must start at 1.
	 */
	final boolean allGroupsFilled()
	{
		int i, j;

		for (j = 0; j < 2; j++)
		{
			for (i = 0; i < 4; i++)
			{
				if (Cx.groups[i][j] == 0)
					return false;
			}
		}

		return true;
	}

	/**
	 * Fire handler on the cup table. When the cup is neither lost nor won, the first press in a
	 * cup of under 16 teams only ends group choosing; otherwise it opens match options with the
	 * cursor on item 3, because items 1 and 2 are for friendlies.
	 */
	final void finishEuroCup()
	{
		Cx.updateCupStatus();

		if (!Cx.cupLost) {
			if (!Cx.cupWon)
			{
				if (Cx.roundTeams < 16 && Cx.choosingGroup)
				{
					Cx.choosingGroup = false;
					return;
				}

				Cx.optionIndex = 3;
				Cx.loadCommentator();
				Cx.state = "matchoption";
				return;
			}

			Cx.state = "winnercup";
			return;
		}

		Cx.state = "losercup";
	}

	/**
	 * Right key per state. In options it only turns sound on and starts the music. In cup setup it
	 * cycles size choice 1-3, moves across the four columns, or, while no cell is armed, steps
	 * nTeamGroup to the next unplaced team. On the cup table it cycles groups 1-4 or scrolls until
	 * scrollY reaches -(176 - screenWidth), which is -48 at width 128.
	 */
	final void handleRight() {
		if (Cx.rightPressed()) {
			if (Cx.state == "mainmenu")
			{
				return;
			}

			if (Cx.state == "selectflag") {
				Cx.cursorRight();
				Cx.flagRight();
				return;
			}

			if (Cx.state == "matchoption") {
				Cx.cursorRight();
				moveSelection("right");
				return;
			}

			if (Cx.state == "options") {
				Cx.cursorRight();
				if (!Cx.soundOn) {
					Cx.soundOn = true;
					Cx.playSound(1, 1, 100, 100);
					return;
				}
			}
			else if (Cx.state == "cup_selectflag") // select the cup teams
			{
				Cx.cursorRight();

				if (Cx.choosingSize)
				{
					if (Cx.cupSizeChoice < 3)
					{
						Cx.cupSizeChoice++;
						return;
					}
					Cx.cupSizeChoice = 1;
					return;
				}

				if (Cx.browsingGroups || (Cx.editingGroups && Cx.placingTeam))
				{
					Cx.xSel++;
					if (Cx.xSel > 3)
						Cx.xSel = 0;

					Cx.previewTeam(Cx.groups[Cx.xSel][Cx.ySel]);
					return;
				}

				// group draw not finished yet
				if (Cx.editingGroups && !Cx.placingTeam)
				{
					Cx.nTeamGroup = nextTeamNumber(true);
					return;
				}
			}
			else if (Cx.state == "eurocup")
			{
				if (Cx.choosingGroup)
				{
					Cx.cursorRight();
					Cx.group++;
					if (Cx.group > 4)
						Cx.group = 1;

					Cx.setGroup(Cx.group);
					return;
				}

				if (Cx.scrollY > -(176 - Cx.screenWidth)) {
					Cx.scrollY -= scrollStep;
				}
			}
		}
	}

	/**
	 * Runs after exit is confirmed outside the main menu. From the cup table it ends the
	 * tournament. From the match menu it sets quitMatch, which stops both playMatch's loop and
	 * runPauseMenu's loop: a friendly sets skipMatch and goes to the main menu, a cup returns to
	 * the table, and with cupPause the table is shown and skipMatch lets playRound simulate the
	 * result.
	 */
	final void returnToMenu() {
		if (Cx.state == "eurocup") {
			Cx.clearKeys();
			ensureMenuImages();
			Cx.state = "mainmenu";
			Cx.quitMatch = true;
			Cx.resetTournament();

			return;
		}

		if (Cx.state == "matchmenu") {
			if (!Cx.cupPause) {
				if (Cx.friendly)
				{
					Cx.clearKeys();
					ensureMenuImages();
					Cx.state = "mainmenu";
					if (!Cx.inMatch)
						Cx.resetTournament();

					Cx.skipMatch = true;
				}
				else
				{
					Cx.state = "eurocup";
				}
				Cx.quitMatch = true;
				return;
			}

			Cx.state = "eurocup";
			Cx.skipMatch = true;
			Cx.quitMatch = true;
			Cx.cupPause = false;
		}
	}

	/**
	 * Mirror of handleRight: in options it turns sound off and stops the music, cup setup cycles
	 * the other way with wrap, and the cup table scrolls back by scrollStep only while scrollY <=
	 * -scrollStep, so it never passes 0.
	 */
	final void handleLeft() {
		if (Cx.leftPressed()) {
			if (Cx.state == "mainmenu")
			{
				return;
			}

			if (Cx.state == "selectflag") {
				Cx.cursorLeft();
				Cx.flagLeft();
				return;
			}

			if (Cx.state == "matchoption") {
				Cx.cursorLeft();
				moveSelection("left");
				return;
			}

			if (Cx.state == "options") {
				Cx.cursorLeft();
				if (Cx.soundOn) {
					Cx.soundOn = false;
					Cx.stopSound(1);
					return;
				}
			}
			else if (Cx.state == "cup_selectflag") // select the cup teams
			{
				Cx.cursorLeft();

				if (Cx.choosingSize)
				{
					if (Cx.cupSizeChoice > 1)
					{
						Cx.cupSizeChoice--;
						return;
					}
					Cx.cupSizeChoice = 3;
					return;
				}

				if (Cx.browsingGroups || (Cx.editingGroups && Cx.placingTeam))
				{
					Cx.xSel--;
					System.out.println("Cx.xSel: " + Cx.xSel);
					if (Cx.xSel < 0)
						Cx.xSel = 3;

					Cx.previewTeam(Cx.groups[Cx.xSel][Cx.ySel]);
					System.out.println("Cx.Groups[Cx.xSel][Cx.ySel]: " + Cx.groups[Cx.xSel][Cx.ySel]);
					return;
				}

				// group draw not finished yet
				if (Cx.editingGroups && !Cx.placingTeam)
				{
					Cx.nTeamGroup = nextTeamNumber(false);
					System.out.println("Cx.nTeamGroup;" + Cx.nTeamGroup);
					return;
				}
			}
			else if (Cx.state == "eurocup")
			{
				if (Cx.choosingGroup)
				{
					Cx.cursorLeft();
					Cx.group--;

					if (Cx.group < 1)
						Cx.group = 4;

					Cx.setGroup(Cx.group);
					return;
				}

				if (Cx.scrollY <= -scrollStep) {
					Cx.scrollY += scrollStep;
				}
			}
		}
	}

	/**
	 * Up key per state, with menu indices wrapping. In match options a cup wraps from below 3 back
	 * to 5, which keeps the cursor off the friendly-only items 1 and 2. In the formation screen it
	 * moves the slot being chosen (0 wraps to squadSize-1) and scrolls to keep it visible, or
	 * otherwise just scrolls the list.
	 */
	final void handleUp() {
		if (Cx.upPressed()) {
			if (Cx.state == "mainmenu")
			{
				Cx.cursorUp();
				Cx.menuIndex--;
				if (Cx.menuIndex < 1)
					Cx.menuIndex = 6;
			} else if (Cx.state == "selectflag")
			{
				Cx.cursorUp();
				Cx.flagUp();
			} else if (Cx.state == "matchoption")
			{
				Cx.cursorUp();
				Cx.optionIndex--;
				if (Cx.friendly)
				{
					if (Cx.optionIndex < 1)
						Cx.optionIndex = 5;
				} else if (Cx.optionIndex < 3)
				{
					Cx.optionIndex = 5;
				}
			} else if (Cx.state == "options")
			{
				Cx.cursorUp();
				if (!Cx.remapping && Cx.optionCursor > 0)
					Cx.optionCursor--;
			} else if (Cx.state == "matchmenu")
			{
				Cx.cursorUp();
				Cx.matchMenuIndex--;
				if (Cx.matchMenuIndex < 1)
					Cx.matchMenuIndex = 3;
			} else if (Cx.state == "formation")
			{
				Cx.cursorUp();
				if (Cx.swapping) {
					Cx.swapSlots[Cx.swapStep]--;

					if (Cx.swapSlots[Cx.swapStep] < 0)
						Cx.swapSlots[Cx.swapStep] = Cx.squadSize - 1;

					scrollFormation(Cx.swapSlots[Cx.swapStep], true);
				} else if (Cx.listOffset > 0)
					Cx.listOffset--;
			}

			if (Cx.state == "cup_selectflag") // select the cup teams
			{
				Cx.cursorUp();
				// Grid rows wrap between 0 and 1.
				if (Cx.browsingGroups || (Cx.editingGroups && Cx.placingTeam))
				{
					Cx.ySel--;
					if (Cx.ySel < 0)
						Cx.ySel = 1;
					Cx.previewTeam(Cx.groups[Cx.xSel][Cx.ySel]);
				}
			}
		}
	}

	/**
	 * Steps from nTeamGroup one team at a time, wrapping within 1..teamCount, until it finds a
	 * number absent from the groups grid. Example: with teamCount 16, nTeamGroup 16 and forward, i
	 * becomes 1, 17 is over the count so i is reset to -15, and team 1 is tested. Reaching offset
	 * 0 ends the walk with the current number.
	 */
	final int nextTeamNumber(boolean forward) {
		int i = 0;
		boolean br;

		do {
			if (forward)
				i++;
			else
				i--;

			if (Cx.nTeamGroup + i < 1)
				i = Cx.teamCount - Cx.nTeamGroup;
			if (Cx.nTeamGroup + i > Cx.teamCount)
				i = -(Cx.nTeamGroup - 1);

			br = false;
			for (int ix = 0; ix < 4 && !br; ix++)
			{
				for (int iy = 0; iy < 4 && !br; iy++)
				{
					if (Cx.groups[iy][ix] == Cx.nTeamGroup + i)
						br = true;
				}
			}

			if (i == 0) // every team is already placed
				return Cx.nTeamGroup;
		} while (br);

		return Cx.nTeamGroup + i;
	}

	/**
	 * Changes the option under optionIndex: 3 cycles speed 0-3, 4 cycles difficulty 1-6 in
	 * friendlies only, 1 and 2 toggle home advantage and extra time in a friendly but are forced
	 * off in a cup, and 5 cycles commentator 1-4 and reloads it. Callers pass the literals "left"
	 * or "right", which == compares.
	 */
	final void moveSelection(String s) {
		if (Cx.optionIndex == 3)
		{
			if (s == "left") {
				Cx.speedIndex--;
				if (Cx.speedIndex < 0)
					Cx.speedIndex = 3;
			} else {
				Cx.speedIndex++;
				if (Cx.speedIndex > 3)
					Cx.speedIndex = 0;
			}
		}
		else if (Cx.optionIndex == 4 & Cx.friendly)
		{
			if (s == "left") {
				Cx.difficulty--;
				if (Cx.difficulty < 1)
					Cx.difficulty = 6;
			} else {
				Cx.difficulty++;
				if (Cx.difficulty > 6)
					Cx.difficulty = 1;
			}
		}
		else if (Cx.optionIndex == 1)
		{
			if (!Cx.friendly)
				Cx.homeAdvantage = false;
			else if (Cx.homeAdvantage)
				Cx.homeAdvantage = false;
			else
				Cx.homeAdvantage = true;
		}
		else if (Cx.optionIndex == 2)
		{
			if (!Cx.friendly)
				Cx.extraTime = false;
			else if (Cx.extraTime)
				Cx.extraTime = false;
			else
				Cx.extraTime = true;
		}
		else if (Cx.optionIndex == 5)
		{
			if (s == "left") {
				Cx.commentator--;
				if (Cx.commentator < 1)
					Cx.commentator = 4;

				Cx.loadCommentator();
			} else {
				Cx.commentator++;
				if (Cx.commentator > 4)
					Cx.commentator = 1;

				Cx.loadCommentator();
			}
		}
	}

	/**
	 * Counterpart of handleUp: indices step up with the same wrap limits, and a cup's match
	 * options wrap from past 5 back to 3.
	 */
	final void handleDown() {
		if (Cx.downPressed()) {
			if (Cx.state == "mainmenu") {
				Cx.cursorDown();

				Cx.menuIndex++;
				if (Cx.menuIndex > 6)
					Cx.menuIndex = 1;
			} else if (Cx.state == "selectflag") {
				Cx.cursorDown();
				Cx.flagDown();
			} else if (Cx.state == "matchoption") {
				Cx.cursorDown();
				Cx.optionIndex++;

				if (Cx.friendly)
				{
					if (Cx.optionIndex > 5)
						Cx.optionIndex = 1;
				} else
				{
					if (Cx.optionIndex > 5)
						Cx.optionIndex = 3;
				}
			} else if (Cx.state == "options") {
				Cx.cursorDown();
				if (!Cx.remapping && Cx.optionCursor < 5)
					Cx.optionCursor++;
			} else if (Cx.state == "matchmenu") {
				Cx.cursorDown();
				Cx.matchMenuIndex++;
				if (Cx.matchMenuIndex > 3)
					Cx.matchMenuIndex = 1;
			} else if (Cx.state == "formation") {
				Cx.cursorDown();
				if (Cx.swapping)
				{
					Cx.swapSlots[Cx.swapStep]++;

					if (Cx.swapSlots[Cx.swapStep] >= Cx.squadSize)
						Cx.swapSlots[Cx.swapStep] = 0;

					scrollFormation(Cx.swapSlots[Cx.swapStep], false);
				} else if (Cx.listOffset + Cx.visibleRows < Cx.squadSize) {
					Cx.listOffset++;
				}
			} else if (Cx.state == "cup_selectflag") // select the cup teams
			{
				Cx.cursorDown();

				if (Cx.browsingGroups || (Cx.editingGroups && Cx.placingTeam))
				{
					Cx.ySel++;
					if (Cx.ySel > 1)
						Cx.ySel = 0;
					Cx.previewTeam(Cx.groups[Cx.xSel][Cx.ySel]);
				}
			}
		}
	}

	/**
	 * Reloads the two menu images only when their slots were emptied, so coming back to the menu
	 * never loads them twice.
	 */
	final void ensureMenuImages()
	{
		if (Cx.images[5] == null)
			Cx.loadImage(5, "/pics/aniball");
		if (Cx.images[16] == null)
			Cx.loadImage(16, "/pics/topmenu");
	}

	/**
	 * Keeps slot s within the visible rows listOffset..listOffset+visibleRows-1 after a cursor
	 * move. Moving down, a slot past the bottom scrolls one row and a slot above the window (the
	 * cursor wrapped to 0) jumps to the top. Moving up, a slot above scrolls up one row or, from
	 * the top, jumps to the last page, and a slot below (wrapped to the last slot) also jumps to
	 * the last page.
	 */
	final void scrollFormation(int s, boolean up) {
		if ((s >= (Cx.visibleRows + Cx.listOffset)) || (s < Cx.listOffset))
		{
			if (!up) // down
			{
				if (s < Cx.visibleRows + Cx.listOffset) {
					Cx.listOffset = 0;
				} else if (Cx.listOffset < Cx.squadSize - Cx.visibleRows)
				{
					Cx.listOffset++;
				}
			} else if (up) // up
			{
				if (s < Cx.listOffset) {
					if (Cx.listOffset > 0) {
						Cx.listOffset--;
					} else // on top already
					{
						Cx.listOffset = Cx.squadSize - Cx.visibleRows;
					}
				} else {
					Cx.listOffset = Cx.squadSize - Cx.visibleRows;
				}
			}
		}
	}

	/**
	 * Per-frame key dispatch with a fixed priority: a pending key remap takes the next key, then
	 * an open exit confirmation takes fire and back, and only otherwise do the arrows, fire and
	 * back act on the current state.
	 */
	final void handleInput() {
		// waiting for a key to be remapped in the options menu
		if (Cx.remapping && Cx.lastKey() != 0) {
			int key = Cx.lastKey();
			// A key already bound to another action is refused, but the remap still ends;
			// optionCursor 1-5 picks the binding that changes.
			if (key != Cx.keyUp && key != Cx.keyDown && key != Cx.keyLeft && key != Cx.keyRight && key != Cx.keyFire) {
				if (Cx.optionCursor == 1)
					Cx.keyUp = Cx.lastKey();
				if (Cx.optionCursor == 2)
					Cx.keyDown = Cx.lastKey();
				if (Cx.optionCursor == 3)
					Cx.keyLeft = Cx.lastKey();
				if (Cx.optionCursor == 4)
					Cx.keyRight = Cx.lastKey();
				if (Cx.optionCursor == 5)
					Cx.keyFire = Cx.lastKey();
			}

			Cx.releaseKeys();
			Cx.remapping = false;
			return;
		}

		if (Cx.confirmExit) {
			handleExitConfirm();
			return;
		}

		handleUp();
		handleDown();
		handleLeft();
		handleRight();

		// The three key sources are joined with the non-short-circuit |, so all of them are
		// polled.
		if (Cx.firePressed() | Cx.isKeyDown(Cx.keySelect) | Cx.isKeyDown(Cx.keyFire)) {
			if (Cx.state == "matchmenu") {
				Cx.releaseKeys();
				handleMatchMenuSelect();
			} else if (Cx.state == "mainmenu") {
				System.gc();
				handleMainMenuSelect();
				Cx.releaseKeys();
			} else if (Cx.state == "selectflag") {
				Cx.releaseKeys();
				Cx.flagConfirm();
			} else if (Cx.state == "matchoption") {
				// Confirming match options frees image slots 7 and 8 and loads both selected teams
				// before the match menu opens.
				Cx.images[7] = null;
				Cx.images[8] = null;
				System.gc();
				Cx.releaseKeys();
				Cx.state = "matchmenu";
				Cx.matchMenuIndex = 1;
				Cx.loadTeam(Cx.selectedTeams[0], true);
				Cx.loadTeam(Cx.selectedTeams[1], false);
			} else if (Cx.state == "options") {
				Cx.releaseKeys();
				if (!Cx.remapping && Cx.optionCursor > 0)
					Cx.remapping = true;
			} else if (Cx.state == "formation") {
				Cx.releaseKeys();
				handleFormation();
			} else if (Cx.state == "cup_selectflag") {
				Cx.releaseKeys();
				handleCupGroup();
			} else if (Cx.state == "eurocup") {
				Cx.releaseKeys();
				finishEuroCup();
			} else if (Cx.state == "losercup") {
				Cx.releaseKeys();
				Cx.resetTournament();
				Cx.clearKeys();
				ensureMenuImages();
				Cx.state = "mainmenu";
				Cx.quitMatch = true;
			} else if (Cx.state == "winnercup")
			{
				Cx.releaseKeys();
				Cx.resetTournament();
				Cx.clearKeys();
				ensureMenuImages();
				Cx.state = "mainmenu";
				Cx.quitMatch = true;
			}
		}

		// Back key per state, stepping back one level. In team selection it resets the current
		// flag to team 1 and goes to the previous slot, leaving for the main menu from slot 0.
		if (Cx.isKeyDown(Cx.keyBack)) {
			if (Cx.state == "selectflag") {
				Cx.releaseKey(Cx.keyBack);

				if (Cx.flagSlot > 0)
				{
					Cx.selectedTeams[Cx.flagSlot] = 1;
					Cx.flagSlot--;
					return;
				}

				Cx.selectedTeams[Cx.flagSlot] = 1;
				Cx.teamChosen = true;
				Cx.clearKeys();
				ensureMenuImages();
				Cx.state = "mainmenu";
				Cx.quitMatch = true;
				return;
			}

			if (Cx.state == "matchoption") {
				Cx.images[7] = null;
				Cx.images[8] = null;
				System.gc();
				Cx.releaseKey(Cx.keyBack);

				if (Cx.friendly)
				{
					Cx.state = "selectflag";
					return;
				}
				Cx.state = "eurocup";
				return;
			}

			// Leaving options saves both the canvas options and the sound setting.
			if (Cx.state == "options") {
				Cx.releaseKey(Cx.keyBack);
				Cx.saveOptions();

				saveSoundSettings();
				Cx.clearKeys();
				ensureMenuImages();
				Cx.state = "mainmenu";
				Cx.clearKeys();

				Cx.quitMatch = true;
				return;
			}

			if (Cx.state == "matchmenu") {
				Cx.releaseKey(Cx.keyBack);
				Cx.confirmExit = true;
				return;
			}

			// In the formation screen, back first cancels a swap in progress; a second back
			// returns to the match menu.
			if (Cx.state == "formation") {
				Cx.releaseKey(Cx.keyBack);

				if (Cx.swapping) {
					Cx.swapping = false;
					Cx.swapSlots[0] = 0;
					Cx.swapSlots[1] = 0;
					return;
				}

				Cx.swapStep = 0;
				Cx.listOffset = 0;

				Cx.swapping = false;

				Cx.state = "matchmenu";
				return;
			}

			// In cup setup, back from the size choice goes to the main menu, from an armed cell
			// disarms it, from editing or browsing clears the groups and returns to the size
			// choice, and from the final team choice returns to browsing.
			if (Cx.state == "cup_selectflag") {
				Cx.releaseKey(Cx.keyBack);

				if (Cx.choosingSize)
				{
					Cx.state = "mainmenu";
					Cx.clearGroups();
					Cx.choosingSize = true;
					Cx.editingGroups = false;
					Cx.browsingGroups = false;
					return;
				}
				if (Cx.editingGroups)
				{
					if (Cx.placingTeam)
					{
						Cx.placingTeam = false;
						return;
					}

					Cx.clearGroups();
					Cx.choosingSize = true;
					Cx.editingGroups = false;
					Cx.browsingGroups = false;
					return;
				}
				if (Cx.browsingGroups) {
					Cx.clearGroups();
					Cx.choosingSize = true;
					Cx.editingGroups = false;
					Cx.browsingGroups = false;
					return;
				}
				if (!Cx.choosingSize && !Cx.browsingGroups && !Cx.editingGroups) {
					Cx.choosingSize = false;
					Cx.editingGroups = false;
					Cx.browsingGroups = true;
					return;
				}
			} else if (Cx.state == "eurocup") {
				Cx.releaseKey(Cx.keyBack);
				Cx.confirmExit = true;
			}
		}
	}

	/**
	 * The net at the end the camera shows is drawn in two passes, its lower part before the
	 * players and its upper part after, so players appear between the net's back and front.
	 * Players are drawn in sortedIndex order, far to near.
	 */
	final void drawPlayersAndGoals() {
		if (Cx.cameraX > Cx.fieldHalfWidth) {
			drawGoal(0, false);
		} else if (Cx.cameraX < -Cx.fieldHalfWidth) {
			drawGoal(1, false);
		}

		// draw the visible players back to front
		for (int i = 0; i <= 23; i++) {
			if (Cx.onField[sortedIndex[i]] && Cx.onScreen[sortedIndex[i]])
				Cx.drawPlayer(sortedIndex[i], Cx.playerTeam[sortedIndex[i]]);
		}

		if (Cx.cameraX > Cx.fieldHalfWidth) {
			drawGoal(0, true);
			return;
		}
		if (Cx.cameraX < -Cx.fieldHalfWidth) {
			drawGoal(1, true);
		}
	}

	/**
	 * End 0 is drawn when the camera is past +fieldHalfWidth and end 1 past -fieldHalfWidth, each
	 * with its own draw modes; goalDrawX is stored doubled and halved again when used.
	 */
	final void drawGoal(int end, boolean upper) {
		Cx.goalDrawX = Cx.goalScreenX << 1;
		Cx.goalDrawY = Cx.goalScreenY - (Cx.imageHeight(41) << 1);

		if (end == 0) {
			if (upper)
			{
				Cx.drawImage(41, Cx.goalDrawX >> 1, Cx.goalDrawY + 4, Cx.rightGoalTop);
				return;
			}

			Cx.drawImage(40, Cx.leftGoalX, Cx.leftGoalY + 2, Cx.rightGoalBottom);
			return;
		}

		if (upper)
		{
			Cx.drawImage(41, Cx.goalDrawX >> 1, Cx.goalDrawY + 4, Cx.leftGoalTop);
			return;
		}

		Cx.drawImage(40, Cx.leftGoalX, Cx.leftGoalY + 2, Cx.leftGoalBottom);
	}

	/**
	 * Fire confirms the exit: on the main menu it ends runGameLoop through finish, elsewhere
	 * returnToMenu runs. Back closes the prompt and clears cupPause.
	 */
	final void handleExitConfirm() {
		if (Cx.firePressed() | Cx.isKeyDown(Cx.keySelect) | Cx.isKeyDown(Cx.keyFire)) {
			Cx.releaseKeys();
			Cx.confirmExit = false;

			if (Cx.state == "mainmenu") {
				finish = true;
			} else
				returnToMenu();
		}

		if (Cx.isKeyDown(Cx.keyBack)) {
			Cx.releaseKey(Cx.keyBack);
			Cx.confirmExit = false;
			Cx.cupPause = false;
		}
	}

	public final void pauseApp() {
		notifyDestroyed();
	}

	public final void destroyApp(boolean conditional) {
		notifyDestroyed();
	}

	/**
	 * Runs a whole match and blocks until it ends. It sets up both teams, the referee and the
	 * puck, then loops one frame at a time until quitMatch is set or goalCounter passes 35, and
	 * finally stores the score in matchScore.
	 */
	final void playMatch(int home, int away, boolean extraTime)
	{
		boolean gameover;
		int i;

		Cx.inMatch = true;
		Cx.quitMatch = false;
		gameover = false;

		Cx.playExtraTime = extraTime;

		Cx.screenEffect(0, 0, 0, 0, "");
		Cx.stopSound(1);
		Cx.paletteMode = false;
		Cx.drawEnabled = true;
		Cx.resetMatch();

		Cx.selectedTeams[0] = home;
		Cx.selectedTeams[1] = away;

		// Home attacks towards positive x and away towards negative x; applyRules flips both at
		// each period break.
		Cx.attackDir[0] = 1;
		Cx.goals[0] = 0;
		Cx.teamName[0] = Cx.texts[home];
		Cx.teamFlag[0] = Cx.loadFlag(home, 0, 0, 0, false, false);
		Cx.controlled[0] = -1; // -1: computer controlled
		Cx.teamActive[0] = 1;
		Cx.penaltiesTaken[0] = 0;
		Cx.penaltyMisses[0] = 0;
		Cx.penaltyGoals[0] = 0;
		for (i = 0; i < 5; i++)
			Cx.penaltyResults[0][i] = false;

		Cx.substitution[0][2] = 0;

		// Any value other than -1 marks the user's team; startPlay turns it into -2, so a player
		// is chosen at the first touch.
		if (home == Cx.userTeam)
		{
			Cx.userSide = 0;
			Cx.controlled[0] = 0;
			Cx.teamActive[0] = 1;
		}

		Cx.attackDir[1] = -1;
		Cx.goals[1] = 0;
		Cx.teamName[1] = Cx.texts[away];
		Cx.teamFlag[1] = Cx.loadFlag(away, 0, 0, 0, false, false);
		Cx.controlled[1] = -1;
		Cx.teamActive[1] = 1;
		Cx.penaltiesTaken[1] = 0;
		Cx.penaltyMisses[1] = 0;
		Cx.penaltyGoals[1] = 0;
		for (i = 0; i < 5; i++)
			Cx.penaltyResults[1][i] = false;

		Cx.substitution[1][2] = 0;

		if (away == Cx.userTeam)
		{
			Cx.userSide = 1;
			Cx.controlled[1] = 0;
			Cx.teamActive[1] = 1;
		}

		int side;

		// Player indices are i + 11*side: 1-11 home, 12-22 away, with slot 1 the goalkeeper.
		for (side = 0; side <= 1; side++)
		{
			loadTactics(side);

			// load formation
			for (i = 1; i < 12; i++)
			{
				if (i == 1)
				{
					initPlayer(side, i + 11 * side, 2, Cx.formationX[side][i], Cx.formationY[side][i]);
					Cx.role[i + (11 * side)] = Cx.roleGoalie;
					Cx.acceleration[i + (11 * side)] = 80;
				}
				else
					initPlayer(side, i + 11 * side, side, Cx.formationX[side][i], Cx.formationY[side][i]);
			}

			// substitutes start on the bench
			for (i = 7; i < 12; i++)
			{
				Cx.onField[i + (11 * side)] = false;
				// -10000 keeps bench players off the ice, since applyRules only brings back
				// players whose benchTimer is above -10000.
				Cx.benchTimer[i + (11 * side)] = -10000;
			}
		}
		resetCameraSettings();

		loadImages(true);

		Cx.cameraX = 0;
		Cx.cameraY = 0;

		Cx.viewLimitX = Cx.viewBase + Cx.faceoffOffset;
		Cx.viewLimitY = Cx.viewBase + Cx.fieldMargin;

		// referee
		initPlayer(1, 23, 3, 0, 0);
		Cx.role[23] = Cx.roleReferee;
		Cx.acceleration[23] = 300;

		// puck
		Cx.spriteType[0] = 0;
		Cx.action[0] = Cx.actPuck;
		Cx.faceX[0] = 1;
		// Team -1 keeps the puck out of every per-team lookup.
		Cx.playerTeam[0] = -1;
		Cx.onField[0] = true;
		Cx.depth[0] = 0;

		// Roster injuries and substitution flags start clear for each match, before
		// copyTeamStats(-1) below copies the roster onto the ice.
		clearRosterStates();

		Cx.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		Cx.matchTime = 0;
		Cx.period = 0;
		goalScored = false;
		Cx.goalCounter = 0;
		Cx.goalSide = 1;
		Cx.stoppage = 0;
		Cx.timeUp = false;
		Cx.overtimePlayed = false;
		Cx.shootout = false;
		Cx.penaltyMode = false;

		savedState = 0;
		playerControlEnabled = true;
		collided = false;
		goalScored = false;
		collisionsEnabled = true;

		Cx.periodLength = 1200221;
		Cx.shootoutRound = 0;

		Cx.loadSound(2, new StringBuffer().append("/sound/whistle").append(soundExtension).toString(), musicLoops);

		Cx.channelVolume[1] = 10;
		Cx.channelVolume[2] = 20;
		Cx.channelVolume[3] = 15;

		Cx.stopSound(1);
		Cx.stopSound(2);

		// Must follow clearRosterStates so the on-ice copies start uninjured.
		copyTeamStats(-1);
		startPlay(1);
		Cx.showMessage(Cx.texts[84], 40, 0);
		Cx.screenEffect(0, 0, 0, 0, "");
		Cx.clearKeys();

		// Frame order: derive the mode flags from savedState, step the referee, the away slots
		// 12-17 and the home slots 1-6 (bench slots are never stepped), refresh the owner's pass
		// target, move the puck, run effects, camera and rules, update possession, draw, then
		// check for pause.
		while (!gameover)
		{
			if (frameCounter++ > 15)
				frameCounter = 0;

			collided = false;

			ballFree = (Cx.goalSide == 0) & (pendingRestart == 0) & (savedState == 0);

			actionCode = Cx.abs(savedState);

			Cx.faceoffMode = (actionCode == 4);
			Cx.penaltyMode = (actionCode == 5) | Cx.shootout;
			Cx.startMode = (actionCode == 10);

			frameParity = (1 - frameParity);

			if (Cx.switchCooldown[frameParity] > 0)
				Cx.switchCooldown[frameParity]--;

			minDistance = 100000;

			updatePlayers(1, 23, 23);
			updatePlayers(1, 12, 17);
			updatePlayers(0, 1, 6);

			// The owner's pass target is refreshed every frame; teams whose controlled value is
			// negative look forward, and informOnly keeps this call from releasing the puck.
			if (Cx.possession[0] != 0)
			{
				i = Cx.possession[0];
				updateZones(i, Cx.playerTeam[i]);
				findNearbyPlayers(i, Cx.playerTeam[i], true, true);

				Cx.passTarget[i] = findPassTarget(i, Cx.playerTeam[i], Cx.controlled[Cx.playerTeam[i]] < 0, true);
			}

			updateBall(0, 0);

			Cx.updateEffects();

			// Camera priority: a substitution in progress follows the puck, then the scorer after
			// a goal, then an injured player, otherwise the puck.
			if (Cx.pendingSubIn > 0)
				followCamera(0);
			else if (pendingIndex > 0)
				followCamera(pendingIndex);
			else if (Cx.injuredPlayer > 0)
				followCamera(Cx.injuredPlayer);
			else
				followCamera(0);

			applyRules();

			// A frame with no touch clears the owner's hold counter before clearing the owner, so
			// the order of these lines matters; a touched frame adds one to the owner's and
			// carrier's counters, which drive holdLimit and the automatic shot.
			if (!collided)
			{
				Cx.possession[Cx.possession[0]] = 0;
				Cx.carrier[Cx.carrier[0]] = 0;

				Cx.possession[0] = 0;
				Cx.carrier[0] = 0;

				idleFrames++;
			}
			else
			{
				if (Cx.possession[0] != 0)
					Cx.possession[Cx.possession[0]]++;

				if (Cx.carrier[0] != 0)
					Cx.carrier[Cx.carrier[0]]++;
			}

			if (Cx.drawEnabled) {
				Cx.drawRink();
				sortByDepth();
				drawPlayersAndGoals();
				drawChargeBar(Cx.possession[0]);
				drawScoreboard();
			}

			Cx.inGameLoop = true;
			updateCanvas();
			Cx.inGameLoop = false;

			Cx.waitFrame(100);
			// Star or pound requests the pause menu, which updateCanvas opens on the next frame
			// while inGameLoop is set.
			if (Cx.isKeyDown(GameCanvas.KEY_STAR) | Cx.isKeyDown(GameCanvas.KEY_POUND))
				Cx.pauseRequested = true;

			// Once goalScored is set, goalCounter rises every frame and the loop ends when it
			// passes 35.
			if (goalScored)
				Cx.goalCounter++;

			if (Cx.quitMatch | Cx.goalCounter > 35)
				gameover = true;
		}

		Cx.stopSound(1);
		Cx.stopSound(2);

		Cx.matchScore[0] = Cx.goals[0];
		Cx.matchScore[1] = Cx.goals[1];

		if (Cx.quitMatch) // an abandoned match is lost
		{
			// The four goals go to the home side when its controlled value is -1, otherwise to the
			// away side.
			if (Cx.controlled[0] == -1)
				Cx.matchScore[0] += 4;
			else
				Cx.matchScore[1] += 4;
		}

		Cx.quitMatch = false;
		Cx.inMatch = false;
		Cx.screenEffect(0, 0, 0, 0, "");
	}

	/**
	 * Reorders depth, a permutation of 0-23 set up by initPlayer, by comparing each pair of
	 * on-screen objects once and swapping their depths when depth order disagrees with y order;
	 * swaps keep it a permutation. Higher y gets lower depth, so the final loop, which inverts
	 * depth into sortedIndex, lists objects far to near. Off-screen objects keep their depth.
	 */
	final void sortByDepth() {
		int i, j, temp = 0;
		boolean a1, a2;

		for (i = 0; i < 23; i++)
		{
			if (Cx.onScreen[i])
			{
				for (j = i + 1; j <= 23; j++)
				{
					if (Cx.onScreen[j])
					{
						a1 = Cx.posY[i] < Cx.posY[j] & Cx.depth[i] < Cx.depth[j];
						a2 = Cx.posY[i] > Cx.posY[j] & Cx.depth[i] > Cx.depth[j];

						if (a1 | a2)
						{
							temp = Cx.depth[i];
							Cx.depth[i] = Cx.depth[j];
							Cx.depth[j] = temp;
						}
					}
				}
			}
		}
		for (i = 0; i <= 23; i++)
		{
			sortedIndex[Cx.depth[i]] = i;
		}
	}

	/**
	 * Puts the puck 64 units ahead of the player along its facing and 2 units lower in y.
	 */
	final void putBallOnStick(int idx)
	{
		Cx.posX[0] = Cx.posX[idx] + ((Cx.faceX[idx]) << 6);

		Cx.posY[0] = Cx.posY[idx] + ((Cx.faceY[idx]) << 6) - 2;
	}

	/**
	 * Draws the score box, clock, radar, status line and shootout grid. The left flag belongs to
	 * the team whose attackDir is positive, so the order follows the sides after each period
	 * change.
	 */
	final void drawScoreboard() {
		Cx.graphics.setColor(255, 200, 64);
		Cx.graphics.fillRoundRect(8, 7, 69, Cx.headerHeight + 3, 5, 50);
		Cx.graphics.fillRoundRect(79, 7, 47, Cx.headerHeight + 3, 5, 50);

		Cx.graphics.setColor(10, 10, 100);
		Cx.setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

		if (Cx.attackDir[0] < 0) {
			Cx.drawFlag(Cx.teamFlag[1], 10, 8, 0);
			Cx.drawText(1, 43, 15, (new StringBuffer().append(Cx.goals[1]).append(" - ").append(Cx.goals[0])).toString(), 0);
			Cx.drawFlag(Cx.teamFlag[0], 60, 8, 0);
		} else {
			Cx.drawFlag(Cx.teamFlag[0], 10, 8, 0);
			Cx.drawText(1, 43, 15, (new StringBuffer().append(Cx.goals[0]).append(" - ").append(Cx.goals[1])).toString(), 0);
			Cx.drawFlag(Cx.teamFlag[1], 60, 8, 0);
		}

		// Clock text: the shootout label; in overtime, period % 2 + 1 with the clock; in red while
		// stoppage time runs; otherwise period % 3 + 1. formatTime(..., 1, 2) gives MM:SS, e.g.
		// 75430 ms shows 01:15.
		if (Cx.shootout) {
			Cx.graphics.setColor(10, 10, 100);
			Cx.drawText(1, Cx.screenWidth - 5, 15, Cx.texts[85], -1);
		}
		else if (Cx.overtimePlayed) {
			Cx.graphics.setColor(10, 10, 100);
			Cx.drawText(1, Cx.screenWidth - 5, 15, (new StringBuffer().append(Cx.period % 2 + 1).append(" ").append(formatTime(Cx.matchTime, 1, 2))).toString(), -1);
		} else if (Cx.timeUp) {
			Cx.graphics.setColor(255, 0, 0);
			Cx.drawText(1, Cx.screenWidth - 5, 15, (new StringBuffer().append(Cx.texts[87]).append(" ").append(Cx.period % 2 + 1).append(" ").append(formatTime(Cx.matchTime, 1, 2))).toString(), -1);
		} else {
			Cx.graphics.setColor(10, 10, 100);
			Cx.drawText(1, Cx.screenWidth - 5, 15, (new StringBuffer().append(Cx.period % 3 + 1).append(" ").append(formatTime(Cx.matchTime, 1, 2))).toString(), -1);
		}

		String s;
		int shownPlayer;

		Cx.setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Cx.drawRadar();
		Cx.setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		shownPlayer = 0;

		// A recorded substitution shows "S<count>:<out number>/<in number>" from the 1-based slots
		// in substitution, home first, and startSubstitution is called so the walk off begins.
		if (Cx.substitution[0][1] > 0 | Cx.substitution[1][1] > 0) {
			Cx.graphics.setColor(255, 255, 255);

			s = "";

			if (Cx.substitution[0][1] > 0) {
				s = (new StringBuffer().append("S").append(Cx.substitution[0][2]).append(":"))
						.append(Cx.rosterNumber[0][Cx.substitution[0][0] - 1]).append("/")
						.append(Cx.rosterNumber[0][Cx.substitution[0][1] - 1]).toString();
			} else if (Cx.substitution[1][1] > 0) {
				s = (new StringBuffer().append("S").append(Cx.substitution[1][2]).append(":"))
						.append(Cx.rosterNumber[1][Cx.substitution[1][0] - 1]).append("/")
						.append(Cx.rosterNumber[1][Cx.substitution[1][1] - 1]).toString();
			}

			Cx.drawText(1, Cx.screenWidth - 5, Cx.screenHeight - Cx.statusHeight - 5, s, -1);
			startSubstitution();
		}

		// The status line shows the outgoing player of a substitution, else the injured player
		// with a team text, else the last toucher; the goal and faceoff markers appear only in
		// that last case.
		if (Cx.pendingSubIn > 0) {
			shownPlayer = Cx.pendingSubOut;
		} else if (Cx.injuredPlayer > 0) {
			shownPlayer = Cx.injuredPlayer;

			if (Cx.playerTeam[shownPlayer] == 0)
				infoText = " " + Cx.texts[88];
			else
				infoText = " " + Cx.texts[89];
		}

		if (shownPlayer == 0) {
			infoText = "";
			if (Cx.abs(Cx.goalSide) == 1 & Cx.matchTime > 0)
				Cx.drawMarker(Cx.goalMarker);

			if ((Cx.abs(pendingRestart) == 4 | Cx.matchTime == 0) & !Cx.startMode)
				Cx.drawMarker(Cx.faceoffMarker);

			shownPlayer = Cx.lastTouch[0];
		}

		if (shownPlayer != 0) {
			if (Cx.pendingSubIn != 0) { // substitution in progress
				infoText = "";
				// The incoming player goes on the bottom line with a green arrow, and the outgoing
				// player one line above with a red arrow.
				int by = Cx.screenHeight - 5 - Cx.statusHeight;

				Cx.graphics.setColor(255, 255, 255);
				Cx.drawText(1, 15, by, (new StringBuffer().append(Cx.rosterNumber[Cx.playerTeam[shownPlayer]][Cx.substitution[Cx.playerTeam[shownPlayer]][1] - 1])
						.append(" ").append(Cx.rosterName[Cx.playerTeam[shownPlayer]][Cx.substitution[Cx.playerTeam[shownPlayer]][1] - 1])
						.append(infoText)).toString(), 1);

				Cx.graphics.setColor(0, 255, 0);
				Cx.drawArrow(1, 13, by);

				by -= Cx.lineHeight;
				Cx.graphics.setColor(255, 255, 255);
				Cx.drawText(1, 15, by, (new StringBuffer().append(Cx.rosterNumber[Cx.playerTeam[shownPlayer]][Cx.substitution[Cx.playerTeam[shownPlayer]][0] - 1])
						.append(" ").append(Cx.rosterName[Cx.playerTeam[shownPlayer]][Cx.substitution[Cx.playerTeam[shownPlayer]][0] - 1])
						.append(infoText)).toString(), 1);

				Cx.graphics.setColor(255, 0, 0);
				Cx.drawArrow(-1, 0, by);
			} else if (Cx.injuredPlayer == 0) {
				Cx.setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				Cx.graphics.setColor(10, 10, 100);
				Cx.drawText(0, 5, Cx.screenHeight - 5 - Cx.statusHeight, (new StringBuffer().append(Cx.shirtNumber[shownPlayer]).append(" ").append(Cx.playerName[shownPlayer])).append(infoText).toString(), 1);
			}
			else
			{
				Cx.graphics.setColor(255, 30, 30);
				Cx.drawText(1, 5, Cx.screenHeight - 5 - Cx.statusHeight, (new StringBuffer().append(Cx.shirtNumber[shownPlayer]).append(" ").append(Cx.playerName[shownPlayer])).toString(), 1);
				Cx.graphics.setColor(255, 140, 30);
				Cx.drawText(1, Cx.screenWidth / 2, Cx.screenHeight - 5 - Cx.statusHeight - Cx.fontHeight() - 4, infoText.toUpperCase(), 0);
			}
		}

		// shootout results
		if (Cx.shootout) {
			// Grid at the right edge: one 6x4 box per attempt, 8 pixels apart, one row per team.
			// Taken attempts are filled green for a goal and red for a miss, and every box gets a
			// black outline.
			Cx.graphics.translate(Cx.screenWidth - 45, 0);

			for (int s1 = 0; s1 < 2; s1++) {
				for (int i2 = 0; i2 < 5; i2++) {
					if (i2 < Cx.penaltiesTaken[s1]) {
						if (Cx.penaltyResults[s1][i2])
							Cx.graphics.setColor(0, 255, 0);
						else
							Cx.graphics.setColor(255, 0, 0);
						Cx.drawRect(2, i2 << 3, (Cx.lineHeight << 1) + (s1 << 3), 6, 4);
					}

					Cx.graphics.setColor(0);
					Cx.drawRect(1, i2 << 3, (Cx.lineHeight << 1) + (s1 << 3), 6, 4);
				}
			}

			Cx.graphics.translate(-Cx.screenWidth + 45, 0);
		}
	}

	/**
	 * Below 15 the whole 40-pixel bar is green, the range in which releasing fire passes; from 15
	 * a red bar grows as 10 + 2*(power-15), e.g. 24 gives 28 pixels and 30 fills it. The bar sits
	 * 35 pixels above the player's screen point.
	 */
	final void drawChargeBar(int pln) {
		if (Cx.chargePower[pln] > 0) {
			if (Cx.chargePower[pln] < 15) {
				Cx.graphics.setColor(0, 255, 0);
				Cx.drawRect(2, Cx.screenX[pln] - 20, Cx.screenY[pln] - 35, 40, 4);
			} else {
				Cx.graphics.setColor(255, 0, 0);
				Cx.drawRect(2, Cx.screenX[pln] - 20, Cx.screenY[pln] - 35, 10 + ((Cx.chargePower[pln] - 15) << 1), 4);
			}

			Cx.graphics.setColor(0x00, 0x00, 0x00);
			Cx.drawRect(1, Cx.screenX[pln] - 20, Cx.screenY[pln] - 35, 40, 4);
		}
	}

	/**
	 * Refreshes each object's vector to the puck, then steps the on-field players of the range.
	 * The referee call (first 23) leads the puck by a quarter of its velocity; team calls go
	 * through findNearestToBall, which leads by an eighth and also ranks the nearest players.
	 */
	final void updatePlayers(int team, int firstPl, int lastPl)
	{
		int i;

		if (firstPl == 23)
		{
			for (i = firstPl; i <= lastPl; i++)
			{
				// compensate for ball movement
				Cx.toBallX[i] = (Cx.posX[0] + (Cx.velX[0] >> 2)) - Cx.posX[i];
				Cx.toBallY[i] = (Cx.posY[0] + (Cx.velY[0] >> 2)) - Cx.posY[i];
			}
		}
		else
			findNearestToBall(team, firstPl, lastPl);

		for (i = firstPl; i <= lastPl; i++)
		{
			if (Cx.alwaysUpdate[i] | frameParity == team) // each team is updated every second frame
			{
				if (Cx.onField[i])
				{
					updatePlayerPhysics(i, team);
					movePhysics(i, team);
				}
			}
		}
	}

	/**
	 * Moves the camera a quarter of the way to the object each frame, at most 300 units per axis,
	 * and eases cameraZ towards -24000 in the same way. Example: 2000 units away gives 500,
	 * clamped to 300. The position clamps act before this frame's step is added.
	 */
	final void followCamera(int idx)
	{
		Cx.cameraVX = (Cx.posX[idx] - Cx.cameraX) >> 2;
		Cx.cameraVY = (Cx.posY[idx] - Cx.cameraY) >> 2;
		Cx.cameraZ += (-24000 - Cx.cameraZ) >> 2;

		if (Cx.cameraVX > 300)
			Cx.cameraVX = 300;
		if (Cx.cameraVX < -300)
			Cx.cameraVX = -300;

		if (Cx.cameraVY > 300)
			Cx.cameraVY = 300;
		if (Cx.cameraVY < -300)
			Cx.cameraVY = -300;

		if ((Cx.cameraX < -Cx.fieldHalfLength + Cx.fieldMargin))
			Cx.cameraX = -Cx.fieldHalfLength + Cx.fieldMargin;

		if ((Cx.cameraX > Cx.fieldHalfLength - Cx.fieldMargin))
			Cx.cameraX = Cx.fieldHalfLength - Cx.fieldMargin;

		if ((Cx.cameraY < -Cx.fieldHalfWidth + Cx.fieldHalfWidth + Cx.goalDepth + 128))
			Cx.cameraY = -Cx.fieldHalfWidth + Cx.fieldHalfWidth + Cx.goalDepth + 128;

		if ((Cx.cameraY > Cx.fieldMargin - Cx.goalDepth + 200))
			Cx.cameraY = Cx.fieldMargin - Cx.goalDepth + 200;

		Cx.cameraX += Cx.cameraVX;
		Cx.cameraY += Cx.cameraVY;
	}

	/**
	 * Gives the team its nearest selectable player, skipping a goalkeeper unless force is set
	 * (never in penalty mode), else the second nearest; if neither qualifies the choice stays. A
	 * new player takes over the previous player's held input, so movement does not stop on a
	 * switch.
	 */
	final void chooseControlled(int team, boolean force) {
		int previous = Cx.controlled[team];

		if (Cx.penaltyMode)
			force = false;

		if ((Cx.nearest[team][1] != 0) & ((Cx.role[Cx.nearest[team][1]] != Cx.roleGoalie) | force) & Cx.selectable[Cx.nearest[team][1]])
			Cx.controlled[team] = Cx.nearest[team][1];
		else if ((Cx.nearest[team][2] != 0) & ((Cx.role[Cx.nearest[team][2]] != Cx.roleGoalie) | force) & Cx.selectable[Cx.nearest[team][2]])
			Cx.controlled[team] = Cx.nearest[team][2];

		if (((previous != Cx.controlled[team]) & (previous > 0)) & (Cx.controlled[team] > 0))
		{
			// the new player keeps the previous input
			Cx.inputX[Cx.controlled[team]] = Cx.inputX[previous];
			Cx.inputY[Cx.controlled[team]] = Cx.inputY[previous];
		}
	}

	/**
	 * Sets the heading on one axis from the sign of the input. Then, if the player does not own
	 * the puck and it lies in the quadrant he heads towards, the other axis is steered at the puck
	 * so he curves onto it.
	 */
	final void updateHeading(int axis /* 0 = X, 1 = Y */, int pln)
	{
		if (axis == 0)
			Cx.headingX[pln] = Cx.sign(Cx.inputX[pln]);
		else
			Cx.headingY[pln] = Cx.sign(Cx.inputY[pln]);

		if (Cx.lastTouch[0] == pln && idleFrames < 5 && Cx.inputX[pln] == 0 && Cx.inputY[pln] == 0)
		{
			if (axis == 0)
				Cx.inputX[0] = Cx.sign(Cx.inputX[pln]);
			else
				Cx.inputY[0] = Cx.sign(Cx.inputY[pln]);
		}

		if (collisionsEnabled && Cx.possession[0] != pln && Cx.sign(Cx.toBallY[pln] >> 7) == Cx.sign(Cx.headingY[pln])
				&& Cx.sign(Cx.toBallX[pln] >> 7) == Cx.sign(Cx.headingX[pln]))
		{
			// turn towards ball
			if (axis == 0)
			{
				Cx.inputY[pln] = Cx.sign(Cx.toBallY[pln] >> 7);
				return;
			}
			Cx.inputX[pln] = Cx.sign(Cx.toBallX[pln] >> 7);
		}
	}

	/**
	 * Human control of one player. A direction key sets the input to ±2 at once, even from the
	 * opposite direction, and updatePlayerPhysics decays it by one per update. Fire builds
	 * chargePower by 6 per call, stopping at 30; the release is the first call without fire held.
	 */
	final void controlPlayer(int controlled, int teamSlot)
	{
		if (Cx.isKeyDown(Cx.keyRight))
		{
			if (Cx.inputX[controlled] < 2)
			{
				Cx.inputX[controlled] += 2;
				if (Cx.inputX[controlled] < 0)
					Cx.inputX[controlled] = 2;
			}

			updateHeading(0, controlled);
		}

		if (Cx.isKeyDown(Cx.keyLeft))
		{
			if (Cx.inputX[controlled] > -2)
			{
				Cx.inputX[controlled] -= 2;
				if (Cx.inputX[controlled] > 0)
					Cx.inputX[controlled] = -2;
			}

			updateHeading(0, controlled);
		}

		if (Cx.isKeyDown(Cx.keyUp))
		{
			if (Cx.inputY[controlled] < 2)
			{
				Cx.inputY[controlled] += 2;
				if (Cx.inputY[controlled] < 0)
					Cx.inputY[controlled] = 2;
			}

			updateHeading(1, controlled);
		}

		if (Cx.isKeyDown(Cx.keyDown))
		{
			if (Cx.inputY[controlled] > -2)
			{
				Cx.inputY[controlled] -= 2;
				if (Cx.inputY[controlled] > 0)
					Cx.inputY[controlled] = -2;
			}

			updateHeading(1, controlled);
		}

		Cx.chargeStarted[controlled] = false;

		// a player holding the puck too long shoots on his own
		boolean heldTooLong = Cx.carrier[controlled] > holdLimit;
		boolean lowCharge = Cx.chargePower[controlled] < 25;

		// & binds tighter than |: charging happens while fire is held, or while the puck is held
		// past holdLimit with charge under 25, in both cases only below 30. Example: 0, 6, 12, 18,
		// 24, 30 on successive calls; releasing at 12 passes, and releasing at 18 shoots with
		// velocity 13.
		if ((Cx.isKeyDown(Cx.keyFire) | heldTooLong & lowCharge) & Cx.chargePower[controlled] < 30)
		{
			Cx.charging[controlled] = 1;
			Cx.chargeStarted[controlled] = true;

			if (!Cx.startMode)
				Cx.chargePower[controlled] += 6;
			else
				Cx.chargePower[controlled] = 10;
		}

		// As owner on release: a charge under 15 passes, a set-piece taker during a restart lets
		// the puck go loose, and anything else shoots forward. As non-owner: fire tries a
		// one-timer or a body check, or, when the player is grounded and slow, repeats
		// applyFriction three times, tripling that frame's push along the input.
		if (Cx.charging[controlled] == 1 && ((Cx.action[controlled] == Cx.actStand) | (Cx.action[controlled] == Cx.actSkate) | (Cx.action[controlled] == Cx.actCarry)))
		{
			if (Cx.possession[0] == controlled | Cx.carrier[0] == controlled)
			{
				if (!Cx.chargeStarted[controlled]) // released the fire key
				{
					if ((Cx.setPieceTaker[0] == controlled) & (Cx.role[controlled] != Cx.roleGoalie))
						Cx.setAction(controlled, Cx.actStand);

					if ((Cx.chargePower[controlled] < 15) & !Cx.penaltyMode)
						findPassTarget(controlled, teamSlot, false, false);
					else if ((Cx.setPieceTaker[0] == controlled) & (savedState != 0))
					{
						savedState = 0;
						Cx.possession[0] = 0;
						Cx.carrier[0] = 0;

						if (Cx.penaltyMode)
							Cx.shootoutTimer = 40;
					}
					else
					{
						releaseBall(controlled, -1, teamSlot, Cx.chargePower[controlled] - 5); // shoots
						if (Cx.penaltyMode)
							Cx.shootoutTimer = 15;
					}

					Cx.charging[controlled] = 0;
					Cx.chargePower[controlled] = 0;
				}
			}
			else
			{
				Cx.prepareAction(controlled, teamSlot);

				if (Cx.canShoot[controlled])
					shoot(controlled, teamSlot);
				else if (Cx.canCharge[controlled])
					chargeAtBall(controlled, 5);
				else if ((Cx.velZ[controlled] == 0) && (((Cx.speedX[controlled] + Cx.speedY[controlled]) >> 1) < 1800))
					for (int r = 1; r <= 3; r++)
						applyFriction(controlled);

				Cx.charging[controlled] = 0;
				Cx.chargePower[controlled] = 0;
			}
		}

		// A set-piece taker is held in the carry or stand action every frame.
		if (Cx.setPieceTaker[0] == controlled)
		{
			if (Cx.carrier[0] == controlled)
			{
				Cx.setAction(controlled, Cx.actCarry);
				return;
			}
			Cx.setAction(controlled, Cx.actStand);
		}
	}

	/**
	 * Ranks up to three on-field players of the range by half the Manhattan distance to the puck,
	 * led by an eighth of its velocity; entry 0 holds the candidate. An insertion shifts the worse
	 * entries down one place and ends the scan for that candidate. Example: with 300, 500, 100000
	 * stored, a 400 becomes second and 500 moves to third.
	 */
	final void findNearestToBall(int team, int firstPl, int lastPl)
	{
		int i, j;

		Cx.nearest[team][3] = 0;
		Cx.nearestDist[team][3] = 100000;

		Cx.nearest[team][2] = 0;
		Cx.nearestDist[team][2] = 100000;

		Cx.nearest[team][1] = 0;
		Cx.nearestDist[team][1] = 100000;

		Cx.nearest[team][0] = 0;
		Cx.nearestDist[team][0] = 100000;

		for (i = firstPl; i <= lastPl; i++)
		{
			if (Cx.onField[i])
			{
				Cx.toBallX[i] = (Cx.posX[0] + (Cx.velX[0] >> 3)) - Cx.posX[i];
				Cx.toBallY[i] = (Cx.posY[0] + (Cx.velY[0] >> 3)) - Cx.posY[i];

				Cx.nearest[team][0] = i;
				Cx.nearestDist[team][0] = (Cx.abs(Cx.toBallX[i]) + Cx.abs(Cx.toBallY[i])) >> 1;

				// insert into the sorted list of the three nearest players
				for (j = 1; j <= 3; j++)
				{
					if (Cx.nearestDist[team][0] < Cx.nearestDist[team][j])
					{
						for (int k = 3; k >= j; k--)
						{
							Cx.nearest[team][k] = Cx.nearest[team][k - 1];
							Cx.nearestDist[team][k] = Cx.nearestDist[team][k - 1];
						}

						Cx.nearest[team][j] = Cx.nearest[team][0];
						Cx.nearestDist[team][j] = Cx.nearestDist[team][0];

						j = 3;
					}
				}

				if (Cx.nearestDist[team][1] < minDistance)
					minDistance = Cx.nearestDist[team][1];
			}
		}
	}

	/**
	 * Half the Manhattan distance, the same measure findNearestToBall uses.
	 */
	final int distanceBetween(int x, int y)
	{
		return (Cx.abs(Cx.posX[x] - Cx.posX[y]) + Cx.abs(Cx.posY[x] - Cx.posY[y])) >> 1;
	}

	/**
	 * Forward passes prefer farMate (the second nearest) at 20, then nearMate at 12; other passes
	 * prefer nearMate at 18, then farMate at 12. With no teammate the puck is shot at goal (target
	 * 0). With informOnly the chosen index, or 0, is returned and nothing is released; otherwise
	 * the result is 0.
	 */
	final int findPassTarget(int pln, int teamSlot, boolean forward, boolean informOnly)
	{
		if (forward)
		{
			if (Cx.farMate[pln] != 0)
			{
				if (informOnly)
					return Cx.farMate[pln];

				releaseBall(pln, Cx.farMate[pln], teamSlot, 20);
			}
			else if (Cx.nearMate[pln] != 0)
			{
				if (informOnly)
					return Cx.nearMate[pln];

				releaseBall(pln, Cx.nearMate[pln], teamSlot, 12);
			}
			else
			{
				if (informOnly)
					return 0;

				releaseBall(pln, 0, teamSlot, 20);
			}
		}
		else
		{
			if (Cx.nearMate[pln] != 0)
			{
				if (informOnly)
					return Cx.nearMate[pln];

				releaseBall(pln, Cx.nearMate[pln], teamSlot, 18);
			}
			else if (Cx.farMate[pln] != 0)
			{
				if (informOnly)
					return Cx.farMate[pln];

				releaseBall(pln, Cx.farMate[pln], teamSlot, 12);
			}
			else
			{
				if (informOnly)
					return 0;

				releaseBall(pln, 0, teamSlot, 18);
			}
		}
		return 0;
	}

	final void shoot(int pln, int team)
	{
		lungeAtBall(pln, team);
		Cx.setAction(pln, Cx.actShoot);
	}

	/**
	 * Lunges at the puck's position, led by a sixteenth of its velocity, at 1024 along the unit
	 * direction; lockTimer holds off drag in movePhysics for lockTime frames. Example: dx 300, dy
	 * 400 and dist 500 give velocities 614 and 819.
	 */
	final void diveAtBall(int pln, int lockTime)
	{
		Cx.setAction(pln, Cx.actLunge);
		Cx.lockTimer[pln] = lockTime;

		int dx = Cx.posX[0] + (Cx.velX[0] >> 4) - Cx.posX[pln];
		int dy = Cx.posY[0] + (Cx.velY[0] >> 4) - Cx.posY[pln];
		int dist = GameCanvas.sqrt(dx * dx + dy * dy);

		Cx.velX[pln] = (dx << 10) / dist;
		Cx.velY[pln] = (dy << 10) / dist;
	}

	/**
	 * Same as diveAtBall at twice the speed (2048) and with the charge action; a charge that wins
	 * the puck within 180 units of the owner knocks the owner down in updatePlayerPhysics.
	 */
	final void chargeAtBall(int pln, int lockTime)
	{
		Cx.setAction(pln, Cx.actCharge);
		Cx.lockTimer[pln] = lockTime;

		int dx = Cx.posX[0] + (Cx.velX[0] >> 4) - Cx.posX[pln];
		int dy = Cx.posY[0] + (Cx.velY[0] >> 4) - Cx.posY[pln];
		int dist = GameCanvas.sqrt(dx * dx + dy * dy);

		Cx.velX[pln] = (dx << 11) / dist;
		Cx.velY[pln] = (dy << 11) / dist;
	}

	// releases the puck: target > 0 passes to that player, 0 shoots at goal, -1 shoots forward, -2 aims at the stored point, -3 plays it back
	final void releaseBall(int id, int target, int teamSlot, int velocity)
	{
		int jx = 0, jy = 0;

		// Nothing happens while timer runs, or unless id owns the puck and its touchCooldown is 0.
		if (timer > 0)
			return;

		if ((Cx.possession[0] == id) & (Cx.touchCooldown[id] == 0))
		{
			int vx, vy;

			// A pass aims at the target's position led by a quarter of its velocity, and it hands
			// a human team's control to the receiver.
			if (target > 0)
			{
				vx = Cx.posX[target] - Cx.posX[id] + (Cx.velX[target] >> 2);
				vy = Cx.posY[target] - Cx.posY[id] + (Cx.velY[target] >> 2);

				Cx.touchCooldown[target] = 0;
				Cx.charging[target] = 0;
				Cx.chargePower[target] = 0;

				Cx.setAction(id, Cx.actPass);

				if (Cx.controlled[teamSlot] != -1)
					Cx.controlled[teamSlot] = target;
			}
			else
			{
				if (target == 0)
				{
					// A shot aims at the back line of the net ahead of the shooter, goalDepth off
					// centre towards the shooter's side; a computer penalty taker instead aims 256
					// deeper at a lateral spot chosen with Cx.random(3).
					jx = (Cx.fieldHalfLength - Cx.fieldMargin + Cx.goalDepth) * Cx.faceX[id] - Cx.posX[id];
					jy = Cx.sign(Cx.posY[id]) * Cx.goalDepth - Cx.posY[id];

					if (Cx.controlled[teamSlot] == -1 & Cx.penaltyMode)
					{
						jy = ((Cx.goalDepth * (Cx.random(3) - 1)) >> 1) - Cx.posY[id];
						jx = (Cx.fieldHalfLength - Cx.fieldMargin + (Cx.goalDepth + 256)) * Cx.faceX[id] - Cx.posX[id];
					}

					if (Cx.action[id] != Cx.actShoot)
						Cx.setAction(id, Cx.actPass);
				}
				else if (target == -1)
				{
					// -1 shoots at the opponent net once the player is past fieldMargin into the
					// attacking half; otherwise it pushes the puck ahead along his motion and
					// facing.
					if ((Cx.posX[id] - Cx.fieldMargin * Cx.attackDir[teamSlot]) * Cx.attackDir[teamSlot] > 0)
					{
						jx = (Cx.fieldHalfLength - Cx.fieldMargin + (Cx.goalDepth + 256)) * Cx.attackDir[teamSlot] - Cx.posX[id];
						jy = -Cx.posY[id];
					}
					else
					{
						jx = (Cx.velX[id] >> 3) + (Cx.faceX[id] << 6);
						jy = (Cx.velY[id] >> 3) + (Cx.faceY[id] << 6);
					}
					Cx.setAction(id, Cx.actPass);
				}
				else if (target == -2)
				{
					jx = Cx.aimX[id] - Cx.posX[id];
					jy = Cx.aimY[id] - Cx.posY[id];
				}
				else if (target == -3)
				{
					Cx.faceX[id] = -Cx.attackDir[teamSlot];

					jx = Cx.velX[id] + (Cx.faceX[id] << 6);
					jy = (Cx.velY[id] >> 1) + (Cx.faceY[id] << 3);
					Cx.setAction(id, Cx.actPass);
				}

				// The aim vector is normalised and scaled by velocity*75.
				int dist = GameCanvas.sqrt(jx * jx + jy * jy);

				vx = velocity * (jx * 75) / dist;
				vy = velocity * (jy * 75) / dist;
			}

			Cx.passReceiver[0] = target;
			// Velocity above 18, or a set-piece taker, lifts the puck with velZ from 2000, capped
			// at 3200; otherwise it slides as a pass with twice the horizontal factor. Penalty
			// mode always takes the pass branch. Example: a shot at 25 straight along x gives vx
			// 1875, velX 256 + 46875/8 = 6115, and velZ 2000 + 1464 = 3464, capped to 3200.
			if (((velocity > 18) | (Cx.setPieceTaker[0] == id)) & !Cx.penaltyMode)
			{
				Cx.velX[0] = (Cx.sign(vx) << 8) + ((vx * velocity) >> 3);
				Cx.velY[0] = (Cx.sign(vy) << 8) + ((vy * velocity) >> 3);
				Cx.velZ[0] = 2000 + (((Cx.abs(vx) + Cx.abs(vy)) * velocity) >> 5);

				if (Cx.velZ[0] > 3200)
					Cx.velZ[0] = 3200;

				// A puck already higher than 1200 gets only a small lift.
				if (Cx.posZ[0] > 1200)
					Cx.velZ[0] = 500;
			}
			else // passing
			{
				Cx.velX[0] = (Cx.sign(vx) << 8) + ((vx * velocity) >> 2);
				Cx.velY[0] = (Cx.sign(vy) << 8) + ((vy * velocity) >> 2);
				Cx.velZ[0] = 1350;
			}

			Cx.speedX[0] = Cx.abs(Cx.velX[0]);
			Cx.speedZ[0] = Cx.abs(Cx.velZ[0]);
			Cx.speedY[0] = Cx.abs(Cx.velY[0]);

			Cx.possession[0] = 0;
			Cx.carrier[0] = 0;

			if (!Cx.penaltyMode)
				Cx.setPieceTaker[0] = 0;

			savedState = 0;

			// After any release both human-controlled teams switch to slot 2 until chooseControlled
			// picks again.
			if (Cx.controlled[teamSlot] != -1)
				Cx.controlled[teamSlot] = teamSlot * 11 + 2;
			if (Cx.controlled[1 - teamSlot] != -1)
				Cx.controlled[1 - teamSlot] = (1 - teamSlot) * 11 + 2;

			// The releaser turns to face the puck's new direction and cannot touch it again for 10
			// frames.
			Cx.faceX[id] = Cx.sign(Cx.velX[0] >> 2);
			Cx.faceY[id] = Cx.sign(Cx.velY[0] >> 2);
			Cx.touchCooldown[id] = 10;
			Cx.charging[id] = 0;
			Cx.chargePower[id] = 0;
		}
	}

	final void saveBallPosition()
	{
		savedBallX = Cx.posX[0];
		savedBallY = Cx.posY[0];
	}

	/**
	 * Turns a recorded substitution into pendingSubOut and pendingSubIn, home first; an incoming
	 * 1-based slot above 6 is a bench player. For the away team the outgoing slot gets +11 to
	 * become a player index.
	 */
	final void startSubstitution()
	{
		if (Cx.substitution[0][1] > 6)
		{
			Cx.pendingSubOut = Cx.substitution[0][0];
			Cx.pendingSubIn = Cx.substitution[0][1];
			return;
		}
		if (Cx.substitution[1][1] > 6)
		{
			Cx.pendingSubOut = Cx.substitution[1][0] + 11;
			Cx.pendingSubIn = Cx.substitution[1][1];
		}
	}

	/**
	 * Per-frame rules, in order: shootout sequencing; then either live-play checks (stoppage
	 * events, rink bounds, net collisions and goals) when nothing is queued, or the countdown to a
	 * queued restart; then post-goal containment, the boards, the clock with its period, overtime
	 * and shootout transitions, and the hold timer.
	 */
	final void applyRules()
	{
		int i;

		if (Cx.shootout)
		{
			// After each attempt shootoutTimer counts down; at 0 the next attempt is set up, and
			// it stays at -1 until an attempt sets it again.
			if (Cx.shootoutTimer > 0)
				Cx.shootoutTimer--;
			else if (Cx.shootoutTimer == 0)
			{
				savedState = 0;
				Cx.shootoutTimer = -1;

				Cx.goalSide = 0;

				// True for even rounds.
				awayShooting = Cx.shootoutRound >> 1 << 1 == Cx.shootoutRound;

				if (Cx.shootoutRound > 0)
				{
					if (awayShooting)
						Cx.penaltiesTaken[0]++;
					else
						Cx.penaltiesTaken[1]++;
				}

				// Before round 10 the lead must exceed (11 - round) >> 1; e.g. at round 6 that is
				// 2, so a 3-goal lead decides it. From round 10 on it is sudden death, checked
				// only when awayShooting.
				if (Cx.shootoutRound < 10)
				{
					// decided when the other team can no longer catch up
					if (Cx.abs(Cx.penaltyGoals[0] - Cx.penaltyGoals[1]) > (11 - Cx.shootoutRound) >> 1)
					{
						goalScored = true;

						if (Cx.penaltyGoals[0] > Cx.penaltyGoals[1])
							Cx.goals[0]++;
						else
							Cx.goals[1]++;
					}
				}
				else if (awayShooting && Cx.abs(Cx.penaltyGoals[0] - Cx.penaltyGoals[1]) != 0)
				{
					goalScored = true;

					if (Cx.penaltyGoals[0] > Cx.penaltyGoals[1])
						Cx.goals[0]++;
					else
						Cx.goals[1]++;
				}

				if (!goalScored)
				{
					// At rounds 0, 10, 20 and so on the five-box display and the attempt counters
					// restart.
					if (Cx.shootoutRound % 10 == 0)
					{
						for (i = 0; i < 5; i++)
						{
							Cx.penaltyResults[0][i] = false;
							Cx.penaltyResults[1][i] = false;
						}

						Cx.penaltiesTaken[0] = 0;
						Cx.penaltiesTaken[1] = 0;

						Cx.penaltyMisses[0] = 0;
						Cx.penaltyMisses[1] = 0;
					}

					Cx.shootoutRound++;

					// Making a goalkeeper of the non-shooting team the last toucher lets
					// setupRestart, which takes the opposite side, choose the shooter's team.
					if (awayShooting)
						Cx.lastTouch[0] = 1;
					else
						Cx.lastTouch[0] = 12;

					saveBallPosition();

					pendingRestart = -5 * Cx.attackDir[Cx.playerTeam[Cx.lastTouch[0]]];

					Cx.showMessage(Cx.texts[92], 40, 0);

					timer = 20;

					setupRestart();
				}
			}
		}

		if (pendingRestart == 0)
		{
			waitFrames = 25;

			// A knockdown queues a faceoff at the saved puck spot behind a 20-frame hold; when
			// someone was injured, the human teams also lose their player until one is chosen
			// again.
			if (eventCode == 1)
			{
				saveBallPosition();

				pendingRestart = -4 * Cx.attackDir[Cx.playerTeam[Cx.lastTouch[0]]];

				Cx.showMessage(Cx.texts[91], 40, 0);

				if (Cx.injuredPlayer > 0)
				{
					if (Cx.controlled[0] > -1)
						Cx.controlled[0] = -2;

					if (Cx.controlled[1] > -1)
						Cx.controlled[1] = -2;

					waitFrames = 25;
				}

				timer = 20;
			}

			if (eventCode == 2)
			{
				saveBallPosition();

				pendingRestart = -5 * Cx.attackDir[Cx.playerTeam[Cx.lastTouch[0]]];

				Cx.showMessage(Cx.texts[92], 40, 0);

				timer = 20;
			}

			// Side limit: the puck is clamped and its y speed halved and reversed.
			if ((Cx.posY[0] < -Cx.fieldHalfWidth) | (Cx.posY[0] > Cx.fieldHalfWidth))
			{
				Cx.velY[0] = -(Cx.velY[0] >> 1);
				Cx.posY[0] = Cx.sign(Cx.posY[0]) * Cx.fieldHalfWidth;
			}

			if (Cx.abs(Cx.posX[0]) > Cx.fieldHalfLength)
			{
				Cx.posX[0] = Cx.fieldHalfLength * Cx.sign(Cx.posX[0]);
				Cx.velX[0] = -(Cx.velX[0] >> 1);
			}

			// which sides of the net the puck is behind
			i = Cx.sign(Cx.posX[0]) * (Cx.fieldHalfLength - Cx.fieldMargin + Cx.goalDepth);

			// i is the back line of the net at the puck's end, and left and right compare posX
			// with two lines through it that slant by a quarter of posY. For positive x, both 0
			// means in front of the net, both 1 behind it, mixed a side; for negative x equal
			// flags are inverted, so both 0 again means in front. Example: posY 0 with posX just
			// inside i gives 0 and 0.
			int left = (Cx.posX[0] > (Cx.posY[0] >> 2) + i) ? 1 : 0;
			int right = (Cx.posX[0] > (-Cx.posY[0] >> 2) + i) ? 1 : 0;

			if (Cx.posX[0] < 0 && left == right) {
				left = left == 0 ? 1 : 0;
				right = right == 0 ? 1 : 0;
			}

			// Net box: allowing for its speed, the puck is within half a goalDepth around the goal
			// line, laterally within goalHalfWidth - 140, and below 700 in z.
			if (Cx.abs(Cx.posX[0]) + Cx.abs(Cx.velX[0] >> 7) > Cx.fieldHalfLength - Cx.fieldMargin + (Cx.goalDepth >> 1)
					&& Cx.abs(Cx.posX[0]) < Cx.fieldHalfLength - Cx.fieldMargin + Cx.goalDepth + (Cx.goalDepth >> 1) + Cx.abs(Cx.velX[0] >> 7)
					&& ((Cx.abs(Cx.posY[0]) < Cx.goalHalfWidth - 140 + Cx.abs(Cx.velY[0] >> 7)) & (Cx.posZ[0] < 700)))
			{
				if (left != right) // side of the net
				{
					Cx.velY[0] = -(Cx.velY[0] >> 1);
					Cx.posY[0] = Cx.sign(Cx.posY[0]) * Cx.goalHalfWidth;
				}
				else if ((left & right) != 0) // back of the net
				{
					Cx.velX[0] = -(Cx.velX[0] >> 1);
					Cx.posX[0] = Cx.sign(Cx.posX[0]) * (Cx.fieldHalfLength - Cx.fieldMargin + Cx.goalDepth + (Cx.goalDepth >> 1));
				}
				else if ((left == 0) & (right == 0) & (Cx.goalSide == 0))
				{
					// goal
					Cx.goalSide = Cx.sign(Cx.posX[0]);
					// A non-zero goalSide suspends live play until startPlay runs.
					Cx.velX[0] = 0;
					Cx.velY[0] = 0;

					if (Cx.shootout)
					{
						if (awayShooting)
						{
							// penaltiesTaken is clamped to 4 so the result fits the five boxes.
							if (Cx.penaltiesTaken[1] > 4)
								Cx.penaltiesTaken[1] = 4;

							Cx.penaltyResults[1][Cx.penaltiesTaken[1]] = true;
							Cx.penaltyGoals[1]++;
						}
						else
						{
							if (Cx.penaltiesTaken[0] > 4)
								Cx.penaltiesTaken[0] = 4;

							Cx.penaltyResults[0][Cx.penaltiesTaken[0]] = true;
							Cx.penaltyGoals[0]++;
						}
					}
					else
					{
						// Three or more consecutive team touches before the goal pass 3 to
						// scoreGoal, otherwise 1.
						pendingIndex = Cx.lastTouch[0];

						if (Cx.passChain >= 3)
							Cx.scoreGoal(Cx.goalSide, 3);
						else
							Cx.scoreGoal(Cx.goalSide, 1);
					}

					Cx.showMessage(Cx.texts[94], 40, 3);

					timer = 20;
				}
			}

			// In a shootout a restart other than a penalty waits 5 frames of shootoutTimer.
			if (pendingRestart != 0)
			{
				if (Cx.shootout & Cx.abs(pendingRestart) != 5)
					Cx.shootoutTimer = 5;

				startSubstitution();
			}
		}
		else if (Cx.goalSide == 0)
		{
			// While a restart waits, a low puck within goalHalfWidth - 64 of the centre line is
			// pushed out to that distance and loses half its y speed.
			if ((Cx.abs(Cx.posY[0]) < Cx.goalHalfWidth - 64) & (Cx.posZ[0] < 1224))
			{
				Cx.posY[0] = Cx.sign(Cx.posY[0]) * (Cx.goalHalfWidth - 64);
				Cx.velY[0] -= Cx.velY[0] >> 1;
			}

			// The countdown pauses during a substitution and does not fire while a player is
			// injured; pendingRestart 20 restarts from the centre through startPlay(1), and any
			// other code through setupRestart.
			if (Cx.pendingSubIn == 0)
				cooldownTimer++;

			if (cooldownTimer > waitFrames + 15 && Cx.injuredPlayer == 0)
			{
				cooldownTimer = 0;

				if (pendingRestart == 20)
					startPlay(1);
				else
					setupRestart();
			}
		}

		if (Cx.goalSide != 0)
		{
			// After a goal the puck is kept inside the net: roof at 1023, sides at goalHalfWidth -
			// 64, back at fieldHalfLength + goalDepth + 128.
			if (Cx.posZ[0] > 1024 && Cx.abs(Cx.posY[0]) < Cx.goalHalfWidth - 64 && Cx.abs(Cx.posX[0]) > Cx.fieldHalfLength)
			{
				Cx.posZ[0] = 1023;
				Cx.velZ[0] = -(Cx.velZ[0] >> 1);
			}

			if (Cx.abs(Cx.posY[0]) > Cx.goalHalfWidth - 64)
			{
				Cx.posY[0] = Cx.sign(Cx.posY[0]) * (Cx.goalHalfWidth - 64);
				Cx.velY[0] = -(Cx.velY[0] >> 1);
			}

			if (Cx.posX[0] * Cx.sign(Cx.posX[0]) > Cx.fieldHalfLength + Cx.goalDepth + 128)
			{
				Cx.posX[0] = (Cx.fieldHalfLength + Cx.goalDepth + 128 - 2) * Cx.sign(Cx.posX[0]);
				Cx.velX[0] = -(Cx.velX[0] >> 1);
			}

			// Outside a shootout, once idleTimer passes 45 frames with goalSide set, play restarts
			// from the formation with startPlay(2).
			if (!Cx.shootout)
				idleTimer++;

			if (idleTimer > 45)
			{
				pendingIndex = 0;
				startPlay(2);
				Cx.showMessage(Cx.texts[84], 40, 0);

				idleTimer = 0;
			}
		}

		// boards
		if (Cx.posX[0] > Cx.fieldHalfLength + Cx.fieldMargin)
		{
			// End boards at ±(fieldHalfLength + fieldMargin) and side limits at ±(fieldHalfWidth +
			// goalDepth) keep a quarter of the speed, reversed.
			Cx.posX[0] = Cx.fieldHalfLength + Cx.fieldMargin;
			Cx.velX[0] = -(Cx.velX[0] >> 2);
		}
		else if (-Cx.posX[0] > Cx.fieldHalfLength + Cx.fieldMargin)
		{
			Cx.posX[0] = -(Cx.fieldHalfLength + Cx.fieldMargin);
			Cx.velX[0] = -(Cx.velX[0] >> 2);
		}

		if (Cx.posY[0] > Cx.fieldHalfWidth + Cx.goalDepth)
		{
			Cx.posY[0] = Cx.fieldHalfWidth + Cx.goalDepth;
			Cx.velY[0] = -(Cx.velY[0] >> 2);
		}
		else if (-Cx.posY[0] > Cx.fieldHalfWidth + Cx.goalDepth)
		{
			Cx.posY[0] = -(Cx.fieldHalfWidth + Cx.goalDepth);
			Cx.velY[0] = -(Cx.velY[0] >> 2);
		}

		if (!Cx.startMode & (pendingRestart != 20))
		{
			if (savedState == 0 && !Cx.shootout) // time passes
			{
				// The clock and bench timers advance by 1800 / speedSteps[speedIndex] per frame; a
				// positive bench timer counts down, and one at 0 or below but above -10000 puts
				// the player back at (0, -fieldHalfWidth).
				Cx.matchTime += 1800 / Cx.speedSteps[Cx.speedIndex];

				for (i = 0; i < 23; i++)
				{
					if (!Cx.onField[i])
					{
						if (Cx.benchTimer[i] > 0)
							Cx.benchTimer[i] -= 1800 / Cx.speedSteps[Cx.speedIndex];
						else if (Cx.benchTimer[i] > -10000)
						{
							// injured player returns
							Cx.benchTimer[i] = 0;
							Cx.onField[i] = true;

							Cx.posX[i] = 0;
							Cx.posY[i] = -Cx.fieldHalfWidth;
							Cx.injuries[i] = 0;
						}
					}
				}
			}

			// Past periodLength the clock shows time up; past periodLength + stoppage the period
			// ends, the sides swap, and pendingRestart 20 with goalSide 1 holds play until the
			// restart.
			if (Cx.matchTime > Cx.periodLength)
			{
				Cx.timeUp = true;

				if (Cx.matchTime > Cx.periodLength + Cx.stoppage)
				{
					Cx.matchTime = 0;
					Cx.stoppage = 0;

					Cx.timeUp = false;

					Cx.attackDir[0] = -Cx.attackDir[0];
					Cx.attackDir[1] = -Cx.attackDir[1];

					Cx.goalSide = 1;
					pendingRestart = 20;

					Cx.showMessage(Cx.texts[97], 40, 0);

					Cx.period++;

					// After the third period, a tie with extra time enabled gets one overtime at
					// half length (period reset to 2, so the next break lands here again) and then
					// a shootout; otherwise goalScored ends the match.
					if (Cx.period >= 3)
					{
						Cx.playSound(2, 0, 0, 3);
						Cx.showMessage(Cx.texts[98], 40, 0);

						if (Cx.playExtraTime & Cx.goals[0] == Cx.goals[1])
						{
							if (Cx.overtimePlayed)
							{
								Cx.attackDir[0] = -Cx.attackDir[0];
								Cx.attackDir[1] = -Cx.attackDir[1];

								Cx.showMessage(Cx.texts[99], 40, 0);
								Cx.penaltiesTaken[0] = 0;
								Cx.penaltiesTaken[1] = 0;

								Cx.penaltyMisses[0] = 0;
								Cx.penaltyMisses[1] = 0;

								pendingRestart = 0;
								Cx.goalSide = 0;

								Cx.shootout = true;
								Cx.shootoutTimer = 5;
							}
							else
							{
								// overtime
								Cx.showMessage(Cx.texts[100], 40, 0);
								Cx.periodLength = Cx.periodLength / 2;

								Cx.period = 2;
								Cx.overtimePlayed = true;
							}
						}
						else
							goalScored = true;
					}
				}
			}
		}

		// The whistle plays at timer 19, the first frame after a 20-frame hold starts counting;
		// outside start mode stoppage is zeroed while timer runs.
		if (timer > 0)
		{
			if (timer == 19)
				Cx.playSound(2, 0, 0, 1);

			if (!Cx.startMode)
				Cx.stoppage = 0;

			if (timerActive) {
				timer--;
			}
		}
	}

	/**
	 * Clears the per-frame flags and aims the player at its formation spot. The goalkeeper instead
	 * follows an eighth of the puck's y on its line (the goal line in penalty mode) and flags
	 * ballNear when the puck is near its own net. nearHome uses 1500 by 450 and atHome 1300 by
	 * 350.
	 */
	final void updateFormationTarget(int i, int team)
	{
		Cx.nearHome[i] = false;
		Cx.atHome[i] = false;
		Cx.ballNear[i] = false;

		Cx.offsetX[i] = 0;
		Cx.offsetY[i] = 0;

		Cx.homeX[i] = Cx.formationX[team][Cx.slot[i]];
		Cx.homeY[i] = Cx.formationY[team][Cx.slot[i]];

		if (Cx.role[i] == Cx.roleGoalie)
		{
			if (Cx.abs(Cx.posY[0]) < Cx.fieldMargin + Cx.goalHalfWidth
					&& Cx.abs(Cx.posX[0] + Cx.fieldHalfLength * Cx.attackDir[team]) < Cx.fieldMargin + Cx.fieldMargin)
				Cx.ballNear[i] = true;

			Cx.homeY[i] += Cx.offsetY[i];

			if (Cx.penaltyMode)
				Cx.targetX[i] = -(Cx.fieldHalfLength - Cx.fieldMargin) * Cx.attackDir[team];
			else
				Cx.targetX[i] = Cx.homeX[i];

			Cx.targetY[i] = Cx.posY[0] >> 3;
		}
		else
		{
			if (Cx.abs(Cx.posX[0] - Cx.homeX[i]) < 1000 && Cx.abs(Cx.posY[0] - Cx.homeY[i]) < 400)
				Cx.ballNear[i] = true;

			Cx.homeX[i] += Cx.offsetX[i];
			Cx.homeY[i] += Cx.offsetY[i];

			Cx.targetX[i] = Cx.homeX[i];
			Cx.targetY[i] = Cx.homeY[i];
		}

		if (Cx.abs(Cx.posX[i] - Cx.homeX[i]) < 1500 && Cx.abs(Cx.posY[i] - Cx.homeY[i]) < 450)
		{
			Cx.nearHome[i] = true;

			if (Cx.abs(Cx.posX[i] - Cx.homeX[i]) < 1300 && Cx.abs(Cx.posY[i] - Cx.homeY[i]) < 350)
				Cx.atHome[i] = true;
		}
	}

	/**
	 * Target on the own goal line, level with an eighth of the puck's y.
	 */
	final void retreatToGoal(int i, int team)
	{
		Cx.targetX[i] = -((Cx.fieldHalfLength - Cx.fieldMargin) * Cx.attackDir[team]);
		Cx.targetY[i] = Cx.posY[0] >> 3;
	}

	/**
	 * Velocity is sixteen times the vector to the puck led by a sixty-fourth of its velocity; the
	 * shift applies to the whole sum. switchCooldown is indexed by team here.
	 */
	final void lungeAtBall(int i, int team)
	{
		Cx.switchCooldown[team] = 10;
		Cx.velZ[i] = 100;
		Cx.posZ[i] = 10;

		Cx.velX[i] = Cx.posX[0] + (Cx.velX[0] >> 6) - Cx.posX[i] << 4;
		Cx.velY[i] = Cx.posY[0] + (Cx.velY[0] >> 6) - Cx.posY[i] << 4;

		Cx.faceX[i] = Cx.sign(Cx.velX[i]);
		Cx.faceY[i] = Cx.sign(Cx.velY[i]);

		Cx.speedX[i] = Cx.abs(Cx.velX[i]);
		Cx.speedZ[i] = Cx.abs(Cx.velZ[i]);
		Cx.speedY[i] = Cx.abs(Cx.velY[i]);
	}

	/**
	 * Stands 256 off an injured player. At a start or faceoff, as set-piece taker, he stays on the
	 * puck (jumping next to the camera when off screen) and drops it after holdLimit frames,
	 * ending start mode and letting human teams choose players. Otherwise he trails the puck 512
	 * units away on each axis.
	 */
	final void updateReferee(int i, int team)
	{
		if (Cx.injuredPlayer > 0)
		{
			Cx.targetX[i] = Cx.posX[Cx.injuredPlayer] - (Cx.sign(Cx.posX[Cx.injuredPlayer] + 1) << 8);
			Cx.targetY[i] = Cx.posY[Cx.injuredPlayer] - (Cx.sign(Cx.posY[Cx.injuredPlayer] + 1) << 8);
		}
		else if (Cx.startMode | Cx.faceoffMode)
		{
			if (Cx.setPieceTaker[0] == i)
			{
				if (!Cx.onScreen[i])
					Cx.posX[i] = Cx.cameraX + 1500 * Cx.sign(Cx.posX[i] - Cx.cameraX);

				Cx.targetX[i] = Cx.posX[0];
				Cx.targetY[i] = Cx.posY[0] + (Cx.goalDepth >> 1);

				// possession[23] serves as the referee's hold counter; the drop sends the puck off
				// at -512 in y.
				if (Cx.possession[i] >= holdLimit)
				{
					// drop the puck
					Cx.velZ[0] = 0;
					Cx.velY[0] = -512;
					Cx.setPieceTaker[0] = 0;
					timer = 0;
					Cx.startMode = false;
					savedState = 0;

					if ((Cx.controlled[0] == -2) | (Cx.controlled[0] != -1))
						chooseControlled(0, false);

					if ((Cx.controlled[1] == -2) | (Cx.controlled[1] != -1))
						chooseControlled(1, false);

					Cx.possession[i] = 0;
				}
				else
				{
					Cx.possession[i]++;
					Cx.posZ[0] = 0;
					Cx.velZ[0] = 0;
				}
			}
		}
		else
		{
			Cx.targetX[i] = Cx.posX[0] - (Cx.sign(Cx.posX[0] + 1) << 9);
			Cx.targetY[i] = Cx.posY[0] + (Cx.sign(Cx.posY[0] + 1) << 9);
		}

		steerToTarget(i, team);
	}

	// walks a substituted or injured player off the ice; returns false when the player stays
	final boolean leaveField(int i, int team)
	{
		if (Cx.pendingSubOut != i && Cx.injuries[i] < 1)
			return false;

		// The player first skates to x 0 on the bottom side, then down past -fieldHalfWidth -
		// goalHalfWidth, where he leaves the ice.
		if (Cx.abs(Cx.posX[i]) > 256)
		{
			Cx.targetX[i] = 0;
			Cx.targetY[i] = -Cx.fieldHalfWidth;
		}
		else if (Cx.posY[i] > -Cx.fieldHalfWidth - Cx.goalHalfWidth)
		{
			Cx.targetX[i] = 0;
			Cx.targetY[i] = -Cx.fieldHalfWidth - Cx.fieldMargin;
		}
		else
		{
			if (Cx.injuries[i] > 0)
				Cx.onField[i] = false;
			else
			{
				// The roster swap is done off the ice: on-ice data is saved to the roster, the two
				// slots are exchanged, and the roster is copied back, so this player index now
				// holds the incoming player.
				copyTeamStats(1);
				Cx.rosterSubbedOut[team][Cx.substitution[team][0] - 1] = true;
				Cx.rosterSubbedIn[team][Cx.substitution[team][1] - 1] = false;
				swapTeamSlots(team, Cx.substitution[team][0] - 1, Cx.substitution[team][1] - 1);
				copyTeamStats(-1);

				if (Cx.injurySeverity[i] == 1)
					Cx.acceleration[i] = 200;
				else
					Cx.acceleration[i] = 300;
			}

			clearSubstitution(team);
			// Setting cooldownTimer past waitFrames + 15 makes applyRules run the waiting restart
			// on the next frame.
			cooldownTimer = waitFrames + 25;
			Cx.injuredPlayer = 0;
		}

		return true;
	}

	/**
	 * Goalkeeper AI, acting only in live play or as set-piece taker, with no timer or goal
	 * celebration running. Inside his area he catches and carries the puck; leaving the area turns
	 * the carry into normal possession and he passes forward. As set-piece taker he shoots at
	 * once, and with the puck deep in his half he keeps to his line and may dive.
	 */
	final void updateGoalkeeper(int i, int team)
	{
		updateFormationTarget(i, team);

		if (!leaveField(i, team) && ((ballFree | Cx.setPieceTaker[0] == i) & timer == 0 & Cx.goalCounter == 0))
		{
			if (Cx.carrier[0] == i)
			{
				if (Cx.inGoalArea[i])
				{
					Cx.targetX[i] = Cx.fieldHalfLength * Cx.attackDir[team];
					Cx.targetY[i] = Cx.sign(Cx.posY[i]) * Cx.fieldMargin;
				}
				else
				{
					Cx.possession[0] = i;
					Cx.carrier[0] = 0;
					Cx.faceX[i] = Cx.attackDir[team];
					findPassTarget(i, team, true, false);
				}
			}
			else if (Cx.possession[0] == i)
			{
				if (Cx.inGoalArea[i] & Cx.setPieceTaker[0] != i)
				{
					Cx.carrier[0] = i;

					if (Cx.action[i] != Cx.actLunge)
					{
						Cx.velX[i] = 0;
						Cx.velY[i] = 0;
						Cx.faceX[i] = 0;
						Cx.faceY[i] = 0;
						Cx.setAction(i, Cx.actReceive);
					}
				}

				Cx.targetX[i] = Cx.fieldHalfLength * Cx.attackDir[team];
				Cx.targetY[i] = Cx.homeY[i];

				if (Cx.setPieceTaker[0] == i)
				{
					Cx.faceX[i] = Cx.attackDir[team];
					releaseBall(i, 0, team, 25);
				}
				else if (!Cx.inGoalArea[i])
				{
					Cx.faceX[i] = Cx.attackDir[team];
					findPassTarget(i, team, true, false);
				}
			}
			else if (Cx.posX[0] * Cx.attackDir[team] + Cx.fieldHalfWidth < 0)
			{
				if (idleFrames > 1)
				{
					if (Cx.passReceiver[0] <= 0)
					{
						// For a computer keeper, bonus = tolerance shrinks the dive range to 750 -
						// 2*bonus, e.g. 674 at tolerance 38. The dive also needs combined puck
						// speed over 550, the puck in front of a point 512 behind him, and puck
						// motion towards his net.
						int bonus = 0;

						if (Cx.controlled[team] == -1)
							bonus = tolerance;

						// a fast shot coming at the goal: dive for it
						if (Cx.speedX[0] + Cx.speedY[0] > 550
								&& Cx.sign(Cx.posX[0] - (Cx.posX[i] - (Cx.attackDir[team] << 9))) == Cx.attackDir[team]
								&& Cx.sign(Cx.velX[0]) == -Cx.attackDir[team]
								&& Cx.distanceTo(i, 0) < 750 - (bonus << 1))
							diveAtBall(i, 5);
					}

					retreatToGoal(i, team);
				}
				else
				{
					retreatToGoal(i, team);
				}
			}
			else if (Cx.posX[0] * Cx.attackDir[team] + Cx.fieldHalfWidth < 0)
			{
				retreatToGoal(i, team);
			}
		}

		steerToTarget(i, team);
	}

	/**
	 * Carrier AI: heads for a point in front of the opponent net, takes a lane near the centre
	 * once well into the attack, and chooses between pass and shot. & binds tighter than |, so
	 * pass is true for a set-piece taker, or when an opponent is within 250 - tolerance and the
	 * random check passes.
	 */
	final void attackWithBall(int i, int team)
	{
		Cx.targetX[i] = (Cx.fieldHalfLength - Cx.fieldMargin - Cx.goalHalfWidth) * Cx.attackDir[team];

		if (Cx.posX[i] * Cx.attackDir[team] + (Cx.fieldHalfWidth + Cx.fieldMargin) > 0)
			Cx.targetY[i] = Cx.sign(Cx.posY[i] + Cx.random(3) - 1) * Cx.fieldMargin;
		else
			Cx.targetY[i] = Cx.homeY[i];

		boolean pass = (distanceBetween(Cx.nearest[1 - team][1], 0) < 250 - tolerance) & (Cx.random(100) > 60 + tolerance)
				| (Cx.setPieceTaker[0] == i);

		// In shooting range he shoots when the random check passes, when no teammate is available,
		// or in penalty mode; close in he shoots at 25, and nearer the end boards he plays the
		// puck back at 20.
		if (Cx.inShootingRange[i] & Cx.possession[0] == i)
		{
			if (Cx.random(100) > 50 | Cx.farMate[i] == 0 & Cx.nearMate[i] == 0 | Cx.penaltyMode)
			{
				Cx.faceX[i] = Cx.attackDir[team];

				if (Cx.abs(Cx.posX[i]) < Cx.fieldHalfLength - Cx.goalDepth)
				{
					releaseBall(i, 0, team, 25);
					pass = false;
				}
				else
				{
					pass = false;
					releaseBall(i, -3, team, 20);

					if (Cx.penaltyMode)
						Cx.shootoutTimer = 15;
				}
			}
			else
				pass = true;
		}

		// At the start of a penalty attempt the taker passes the puck to himself at velocity 1 to
		// begin the run, and the shootout gets 40 frames.
		if (Cx.penaltyMode && ((actionCode == 5) & (timer <= 0)))
		{
			pass = false;
			releaseBall(i, i, team, 1);
			Cx.touchCooldown[i] = 0;
			Cx.possession[i] = holdLimit;

			if (Cx.penaltyMode)
				Cx.shootoutTimer = 40;
		}

		if (pass & !Cx.penaltyMode)
			findPassTarget(i, team, true, false);
	}

	/**
	 * Outfield AI, acting unless the player is leaving the ice or a goalkeeper has held the puck
	 * for at most holdLimit. In live play the set-piece taker goes to the puck and passes after
	 * half of holdLimit, the owner attacks, and the pass receiver or the nearest player chases.
	 * During stoppages players take faceoff spots or spread around the puck; in start mode they
	 * line up with kickoffSlot at the puck.
	 */
	final void updateFieldPlayer(int i, int team)
	{
		updateFormationTarget(i, team);

		if (!leaveField(i, team) && ((Cx.role[Cx.possession[0]] != Cx.roleGoalie) | (Cx.possession[Cx.possession[0]] > holdLimit)
				| (Cx.possession[0] == 0) | (Cx.setPieceTaker[0] == i) | Cx.faceoffMode | Cx.startMode))
		{
			if ((ballFree & timer == 0 & Cx.goalCounter == 0) | Cx.setPieceTaker[0] == i)
			{
				if (Cx.setPieceTaker[0] == i)
				{
					if (!Cx.onScreen[i])
						Cx.posX[i] = Cx.cameraX + 1500 * Cx.sign(Cx.posX[i] - Cx.cameraX);

					if (Cx.possession[0] != i)
					{
						Cx.targetX[i] = Cx.posX[0] - (Cx.sign(Cx.attackDir[Cx.playerTeam[i]]) << 6);
						Cx.targetY[i] = Cx.posY[0] + (Cx.sign(Cx.posY[0]) << 6);
					}
					else if (Cx.penaltyMode)
					{
						attackWithBall(i, team);
					}

					if (Cx.possession[i] >= holdLimit >> 1 && !Cx.penaltyMode)
						findPassTarget(i, team, true, false);
				}
				else if (Cx.possession[0] == i)
				{
					attackWithBall(i, team);
				}
				else if ((Cx.passReceiver[0] == i)
						| ((Cx.playerTeam[Cx.possession[0]] != Cx.playerTeam[i]) & (Cx.nearest[team][1] == i))
						| ((Cx.nearest[team][2] == i) & (Cx.role[Cx.nearest[team][1]] == Cx.roleGoalie)))
				{
					// Before chasing, the nearest player may try a one-timer when the puck is
					// ahead and he moves in the attack direction, or rarely a body check when the
					// owner is not near the opponent net.
					if (Cx.nearest[team][1] == i && Cx.random(100) > 25)
					{
						Cx.prepareAction(i, team);

						if ((Cx.random(100) > 50) & (Cx.sign(Cx.posX[0] - Cx.posX[i]) == Cx.attackDir[team])
								& (Cx.sign(Cx.velX[i]) == Cx.attackDir[team]))
						{
							if (Cx.canShoot[i])
								shoot(i, team);
						}
						else if (Cx.canCharge[i] & Cx.random(100) > 90 & !Cx.nearOpponentGoal[Cx.possession[0]])
						{
							chargeAtBall(i, 5);
						}
					}

					// Computer chasers wait until idleFrames exceeds tolerance/2 on a loose puck,
					// or until an opponent has held it longer than tolerance; players of a human
					// team chase at once.
					if (Cx.possession[0] == 0)
					{
						if ((idleFrames > tolerance >> 1) | (Cx.controlled[team] != -1) | (Cx.playerTeam[Cx.possession[0]] == team))
						{
							Cx.targetX[i] = Cx.posX[0] + (Cx.velX[0] >> 4);
							Cx.targetY[i] = Cx.posY[0] + (Cx.velY[0] >> 4);
						}
					}
					else if ((Cx.playerTeam[Cx.possession[0]] != Cx.playerTeam[i]) & (Cx.role[Cx.possession[0]] != Cx.roleGoalie))
					{
						if ((Cx.possession[Cx.possession[0]] > tolerance) | (Cx.controlled[team] != -1))
						{
							Cx.targetX[i] = Cx.posX[0] + (Cx.velX[0] >> 2);
							Cx.targetY[i] = Cx.posY[0] + (Cx.velY[0] >> 2);
						}
					}
					else
					{
						// Otherwise, when a teammate or a goalkeeper holds it, he moves 1024 ahead
						// of the holder on the mirror of the holder's home lane.
						Cx.targetX[i] = Cx.posX[Cx.possession[0]] + (Cx.attackDir[team] << 10);
						Cx.targetY[i] = -Cx.homeY[Cx.possession[0]];
					}
				}
			}
			else if (!Cx.startMode)
			{
				if (Cx.setPieceTaker[0] != i)
				{
					// Faceoff: slots 3, 4 and 5 take the centre and the two wings around the puck,
					// and a target ahead of the puck in the attack direction is mirrored about x
					// 0.
					if (Cx.faceoffMode)
					{
						Cx.targetX[i] = Cx.formationX[team][Cx.slot[i]] - (Cx.attackDir[team] << 7);
						Cx.targetY[i] = Cx.formationY[team][Cx.slot[i]] - (Cx.attackDir[team] << 6);

						if (i == 3 + team * 11)
						{
							Cx.targetX[i] = Cx.posX[0] - Cx.goalDepth * Cx.attackDir[team];
							Cx.targetY[i] = Cx.posY[0];
						}
						else if (i == 4 + team * 11)
						{
							Cx.targetX[i] = Cx.posX[0] - Cx.goalHalfWidth * Cx.attackDir[team];
							Cx.targetY[i] = Cx.posY[0] + Cx.goalHalfWidth;
						}
						else if (i == 5 + team * 11)
						{
							Cx.targetX[i] = Cx.posX[0] - Cx.goalHalfWidth * Cx.attackDir[team];
							Cx.targetY[i] = Cx.posY[0] - Cx.goalHalfWidth;
						}

						if ((Cx.targetX[i] - Cx.posX[0]) * Cx.attackDir[team] > 0)
							Cx.targetX[i] = -Cx.targetX[i];
					}
					else
					{
						// spread around the puck
						Cx.targetX[i] = Cx.posX[0] + (Cx.sin(Cx.slot[i] << 7) << 3);
						Cx.targetY[i] = Cx.posY[0] + (Cx.cos(Cx.slot[i] << 7) << 3);

						// In a penalty the others are mirrored out of the taker's attacking half,
						// and targets near the boards are mirrored about the puck.
						if (Cx.penaltyMode && Cx.setPieceTaker[0] != 0 && Cx.targetX[i] * Cx.attackDir[Cx.playerTeam[Cx.setPieceTaker[0]]] > 0)
							Cx.targetX[i] = -Cx.targetX[i];

						if (Cx.abs(Cx.targetX[i]) > Cx.fieldHalfLength - (Cx.goalDepth >> 2))
							Cx.targetX[i] = Cx.posX[0] - (Cx.sin(Cx.slot[i] << 7) << 3);

						if (Cx.abs(Cx.targetY[i]) > Cx.fieldHalfWidth - (Cx.goalDepth >> 2))
							Cx.targetY[i] = Cx.posY[0] - (Cx.cos(Cx.slot[i] << 7) << 3);
					}
				}
			}
			else
			{
				// Kickoff lineup: like the faceoff but with kickoffSlot at the centre; targets in
				// the attacking half are mirrored into the own half.
				Cx.targetX[i] = Cx.formationX[team][Cx.slot[i]] - (Cx.attackDir[team] << 7);
				Cx.targetY[i] = Cx.formationY[team][Cx.slot[i]] - (Cx.attackDir[team] << 6);

				if (i == kickoffSlot + team * 11)
				{
					Cx.targetX[i] = Cx.posX[0] - Cx.goalDepth * Cx.attackDir[team];
					Cx.targetY[i] = Cx.posY[0];
				}
				else if (i == 4 + team * 11)
				{
					Cx.targetX[i] = Cx.posX[0] - Cx.goalHalfWidth * Cx.attackDir[team];
					Cx.targetY[i] = Cx.posY[0] + Cx.goalHalfWidth;
				}
				else if (i == 5 + team * 11)
				{
					Cx.targetX[i] = Cx.posX[0] - Cx.goalHalfWidth * Cx.attackDir[team];
					Cx.targetY[i] = Cx.posY[0] - Cx.goalHalfWidth;
				}

				if (Cx.targetX[i] * Cx.attackDir[team] > 0)
					Cx.targetX[i] = -Cx.targetX[i];
			}
		}

		steerToTarget(i, team);
	}

	final void clearSubstitution(int t)
	{
		Cx.substitution[t][0] = 0;
		Cx.substitution[t][1] = 0;

		Cx.swapSlots[0] = 0;
		Cx.swapSlots[1] = 0;

		Cx.pendingSubOut = 0;
		Cx.pendingSubIn = 0;
	}

	// steers the player towards its target
	final void steerToTarget(int i, int team)
	{
		Cx.deltaX[i] = Cx.targetX[i] - Cx.posX[i];
		Cx.deltaY[i] = Cx.targetY[i] - Cx.posY[i];

		// Beyond 100 units the axis input becomes ±1. Within 100 a standing or skating player
		// snaps its velocity to four times the remaining distance with the low bit cleared (60
		// gives 240), and an owner drags the puck with it.
		if (Cx.deltaX[i] > 100)
			Cx.inputX[i] = 1;
		else if (Cx.deltaX[i] < -100)
			Cx.inputX[i] = -1;
		else
		{
			if ((Cx.action[i] == Cx.actStand) | (Cx.action[i] == Cx.actSkate))
				Cx.velX[i] = Cx.deltaX[i] >> 1 << 3;

			if (Cx.possession[0] == i)
				Cx.velX[0] = Cx.velX[i];

			Cx.faceX[i] = Cx.attackDir[team];
		}

		if (Cx.deltaY[i] > 100)
		{
			Cx.inputY[i] = 1;
			return;
		}
		if (Cx.deltaY[i] < -100)
		{
			Cx.inputY[i] = -1;
			return;
		}

		if ((Cx.action[i] == Cx.actStand) | (Cx.action[i] == Cx.actSkate))
			Cx.velY[i] = Cx.deltaY[i] >> 1 << 3;

		if (Cx.possession[0] == i)
			Cx.velY[0] = Cx.velY[i];

		// Within range in y the player faces towards the centre line.
		Cx.faceY[i] = -Cx.sign(Cx.posY[i]);
	}

	/**
	 * Finds the nearest (nearMate) and second nearest (farMate) outfield teammates among slots 1-6
	 * of the team, skipping the player himself and goalkeepers. With directional, only teammates
	 * on the side he faces on each axis count, a zero facing accepting both; with closeOnly, only
	 * those within fieldMargin.
	 */
	final void findNearbyPlayers(int i, int team, boolean directional, boolean closeOnly)
	{
		int first = 1;
		int last = 6;

		if (team == 1)
		{
			first = 12;
			last = 17;
		}

		Cx.nearMate[i] = 0;
		Cx.farMate[i] = 0;

		int dirX = 0;
		int dirY = 0;

		if (directional)
		{
			dirX = Cx.sign(Cx.faceX[i]);
			dirY = Cx.sign(Cx.faceY[i]);
		}

		int bestDist = Cx.fieldHalfLength;
		int secondDist = Cx.fieldHalfLength;

		for (int j = first; j <= last; j++)
		{
			if (j != i && Cx.onField[j] & Cx.role[j] != Cx.roleGoalie && (Cx.posX[j] - Cx.posX[i]) * dirX >= 0
					&& (Cx.posY[j] - Cx.posY[i]) * dirY >= 0)
			{
				int dist = Cx.abs(Cx.posX[j] - Cx.posX[i]) + Cx.abs(Cx.posY[j] - Cx.posY[i]) >> 1;

				if (!closeOnly | (dist < Cx.fieldMargin))
				{
					// A new best pushes the previous best into farMate.
					if ((dist < bestDist) | (Cx.nearMate[i] == 0))
					{
						Cx.farMate[i] = Cx.nearMate[i];
						Cx.nearMate[i] = j;
						bestDist = dist;
					}
					else if ((dist < secondDist) | (Cx.farMate[i] == 0))
					{
						Cx.farMate[i] = j;
						secondDist = dist;
					}
				}
			}
		}
	}

	/**
	 * Sets the goalkeeper's acceleration for the mode (40 in penalties, 200 at the start, 80
	 * otherwise), then, for a grounded object, adds the acceleration to the velocity in each input
	 * direction; movePhysics applies the drag afterwards.
	 */
	final void applyFriction(int i)
	{
		if (Cx.role[i] == Cx.roleGoalie)
		{
			if (Cx.penaltyMode)
				Cx.acceleration[i] = 40;
			else if (Cx.startMode)
				Cx.acceleration[i] = 200;
			else
				Cx.acceleration[i] = 80;
		}

		if (Cx.posZ[i] <= 1)
		{
			if (Cx.inputX[i] > 0)
				Cx.velX[i] += Cx.acceleration[i];
			else if (Cx.inputX[i] < 0)
				Cx.velX[i] -= Cx.acceleration[i];

			if (Cx.inputY[i] > 0)
			{
				Cx.velY[i] += Cx.acceleration[i];
				return;
			}
			if (Cx.inputY[i] < 0)
				Cx.velY[i] -= Cx.acceleration[i];
		}
	}

	/**
	 * Sets zone flags, all only within fieldMargin + goalHalfWidth of the centre line. The own end
	 * is at -fieldHalfLength*attackDir, so posX + fieldHalfLength*attackDir is the distance from
	 * it: inGoalArea and nearOwnGoal within fieldMargin + goalDepth of it, nearOpponentGoal within
	 * fieldMargin + goalDepth + goalHalfWidth of the other end, and inShootingRange within
	 * fieldHalfWidth of the other end, only when not at the own goal.
	 */
	final void updateZones(int player, int team)
	{
		Cx.inGoalArea[player] = false;
		Cx.nearOpponentGoal[player] = false;
		Cx.nearOwnGoal[player] = false;
		Cx.inShootingRange[player] = false;

		if (Cx.abs(Cx.posY[player]) < Cx.fieldMargin + Cx.goalHalfWidth)
		{
			if (Cx.abs(Cx.posX[player] + Cx.fieldHalfLength * Cx.attackDir[team]) < Cx.fieldMargin + Cx.goalDepth)
				Cx.inGoalArea[player] = true;
			else if (Cx.abs(Cx.posX[player] - Cx.fieldHalfLength * Cx.attackDir[team]) < Cx.fieldMargin + Cx.goalDepth + Cx.goalHalfWidth)
				Cx.nearOpponentGoal[player] = true;

			if (Cx.abs(Cx.posX[player] + Cx.fieldHalfLength * Cx.attackDir[team]) < Cx.fieldMargin + Cx.goalDepth)
			{
				Cx.nearOwnGoal[player] = true;
				return;
			}
			if (Cx.abs(Cx.posX[player] - Cx.fieldHalfLength * Cx.attackDir[team]) < Cx.fieldHalfWidth)
				Cx.inShootingRange[player] = true;
		}
	}

	// copies the player data into the roster (1) or from the roster onto the ice (other values)
	final void copyTeamStats(int direction)
	{
		// Both directions visit players 1 to 2*squadSize and index the roster by slot - 1, so slot
		// and playerTeam must already be set for each of them.
		if (direction == 1)
		{
			for (int i = 1; i <= 2 * Cx.squadSize; i++)
			{
				Cx.rosterCondition[Cx.playerTeam[i]][Cx.slot[i] - 1] = Cx.condition[i];
				Cx.rosterInjuries[Cx.playerTeam[i]][Cx.slot[i] - 1] = Cx.injuries[i];
				Cx.rosterSeverity[Cx.playerTeam[i]][Cx.slot[i] - 1] = Cx.injurySeverity[i];
				Cx.rosterNumber[Cx.playerTeam[i]][Cx.slot[i] - 1] = Cx.shirtNumber[i];
				Cx.rosterName[Cx.playerTeam[i]][Cx.slot[i] - 1] = Cx.playerName[i];
				Cx.rosterAltName[Cx.playerTeam[i]][Cx.slot[i] - 1] = Cx.playerAltName[i];
				Cx.rosterStatA[Cx.playerTeam[i]][Cx.slot[i] - 1] = Cx.statA[i];
				Cx.rosterStatB[Cx.playerTeam[i]][Cx.slot[i] - 1] = Cx.statB[i];
				Cx.rosterStatC[Cx.playerTeam[i]][Cx.slot[i] - 1] = Cx.statC[i];
			}
			return;
		}

		for (int i = 1; i <= 2 * Cx.squadSize; i++)
		{
			Cx.condition[i] = Cx.rosterCondition[Cx.playerTeam[i]][Cx.slot[i] - 1];
			Cx.injuries[i] = Cx.rosterInjuries[Cx.playerTeam[i]][Cx.slot[i] - 1];
			Cx.injurySeverity[i] = Cx.rosterSeverity[Cx.playerTeam[i]][Cx.slot[i] - 1];
			Cx.shirtNumber[i] = Cx.rosterNumber[Cx.playerTeam[i]][Cx.slot[i] - 1];
			Cx.playerName[i] = Cx.rosterName[Cx.playerTeam[i]][Cx.slot[i] - 1];
			Cx.playerAltName[i] = Cx.rosterAltName[Cx.playerTeam[i]][Cx.slot[i] - 1];
			Cx.statA[i] = Cx.rosterStatA[Cx.playerTeam[i]][Cx.slot[i] - 1];
			Cx.statB[i] = Cx.rosterStatB[Cx.playerTeam[i]][Cx.slot[i] - 1];
			Cx.statC[i] = Cx.rosterStatC[Cx.playerTeam[i]][Cx.slot[i] - 1];
		}
	}

	final void injurePlayer(int ninj, int team)
	{
		// nobody is injured when the team would be left with five players or fewer
		if (countOnField(team) > 5)
		{
			Cx.injuries[ninj]++;
			Cx.injuredPlayer = ninj;
			// applyRules counts benchTimer down; leaveField walks the player off, and he comes
			// back once it runs out.
			Cx.benchTimer[ninj] = 180033 * (1 + Cx.random(3));
		}
	}

	/**
	 * Decides a puck contest: always true with no owner or against himself; otherwise a goalkeeper
	 * challenger wins, else the larger of Cx.random(i) and Cx.random(other) wins, each drawn with
	 * the player's own index as argument.
	 */
	final boolean winsChallenge(int i, int other)
	{
		if ((i == 0) | (other == 0) | (i == other))
			return true;

		return (Cx.random(i) > Cx.random(other)) | Cx.role[i] == Cx.roleGoalie;
	}

	/**
	 * Per-player step. For free-moving actions it decays the input, runs human or AI control,
	 * applies acceleration and switches between stand and skate; it then tests whether the stick
	 * reaches the puck and, if so, hands it to this player. A pickup returns at once, so players
	 * stepped later in the frame must beat him through winsChallenge.
	 */
	final void updatePlayerPhysics(int i, int team)
	{
		boolean deflected = false;

		if ((Cx.action[i] == Cx.actSkate) | (Cx.action[i] == Cx.actStand) | (Cx.action[i] == Cx.actCarry) | (Cx.setPieceTaker[0] == i))
		{
			if (!Cx.chargeStarted[i])
			{
				// Input decays one step towards zero per update unless fire was just pressed.
				Cx.inputX[i] -= Cx.sign(Cx.inputX[i]);
				Cx.inputY[i] -= Cx.sign(Cx.inputY[i]);
			}

			if ((i == Cx.controlled[team]) & (timer == 0) & (Cx.goalCounter == 0))
				controlPlayer(i, team);
			else if (Cx.role[i] == Cx.roleReferee)
				updateReferee(i, team);
			else if (Cx.role[i] == Cx.roleGoalie)
				updateGoalkeeper(i, team);
			else
				updateFieldPlayer(i, team);

			// & binds tighter than |, so the last term needs both goalkeeper and set-piece taker.
			if ((savedState == 0) | (Cx.possession[0] != i) | (Cx.role[i] == Cx.roleGoalie) & (Cx.setPieceTaker[0] == i))
			{
				if (Cx.penaltyMode & savedState == 0 & Cx.setPieceTaker[0] != i)
				{
					Cx.inputX[i] = 0;
					Cx.inputY[i] = 0;
				}
				applyFriction(i);
			}

			if ((Cx.inputX[i] != 0) | (Cx.inputY[i] != 0))
			{
				if (Cx.action[i] == Cx.actStand)
					Cx.action[i] = Cx.actSkate;
			}
			else if (Cx.action[i] == Cx.actSkate)
				Cx.action[i] = Cx.actStand;
		}

		if ((i != 0) & (i < 23))
		{
			// Default reach of 128 with no extra gives windows of 228 in y, 278 in x and 278 in z
			// around the stick point 64 ahead of the player.
			reachRange = 128;
			reachExtraY = 0;
			reachExtraZ = 0;

			if (Cx.touchCooldown[i] < 1)
			{
				// A pickup needs a free-moving action, no other carrier, an owner with charge
				// under 15 unless it is the player himself, no lockTimer on the owner unless
				// Cx.random(100) exceeds 95, and live play or being the set-piece taker.
				if (((Cx.action[i] == Cx.actStand) | (Cx.action[i] == Cx.actSkate) | (Cx.action[i] == Cx.actLunge)
						| (Cx.action[i] == Cx.actReceive) | (Cx.action[i] == Cx.actCharge) | (Cx.action[i] == Cx.actCarry)
						| (Cx.action[i] == Cx.actShoot)) && playerControlEnabled && ((Cx.carrier[0] == 0) | (Cx.carrier[0] == i))
						&& ((Cx.chargePower[Cx.possession[0]] < 15) | (Cx.possession[0] == i))
						&& ((Cx.lockTimer[Cx.possession[0]] == 0) | (Cx.random(100) > 95)) && (ballFree | Cx.setPieceTaker[0] == i))
				{
					if (Cx.passReceiver[0] == i)
						reachRange = 128;

					// Goalkeepers get a wider y window that grows with puck speed, and 850 more in
					// z.
					if (Cx.role[i] == Cx.roleGoalie)
					{
						reachExtraY = 64 + (Cx.speedX[0] >> 12) + (Cx.speedY[0] >> 12);
						reachExtraZ = 850;
					}
					else
					{
						if ((Cx.action[i] == Cx.actPass) | (Cx.action[i] == Cx.actCarry))
							reachRange = 128;

						if (Cx.action[i] == Cx.actCharge)
							reachRange = 128;

						if (Cx.action[i] == Cx.actShoot)
							reachRange = 150;
					}

					// is the puck within reach of the stick?
					if (Cx.abs(Cx.posY[i] + (Cx.faceY[i] << 6) - Cx.posY[0]) < 100 + reachRange + reachExtraY
							&& Cx.abs(Cx.posX[i] + (Cx.faceX[i] << 6) - Cx.posX[0]) < 150 + reachRange + (reachExtraY >> 3)
							&& ((Cx.abs(Cx.posZ[i] - Cx.posZ[0]) < 150 + reachRange + reachExtraZ) | (Cx.carrier[0] == i))
							&& winsChallenge(i, Cx.possession[0]))
					{
						updateZones(i, team);

						if (Cx.possession[0] != i)
						{
							// passChain counts consecutive team touches; receiving from a teammate
							// who held the puck under 10 frames extends it, anything else restarts
							// it at 1.
							if (Cx.lastTouch[0] != i)
							{
								if (Cx.playerTeam[Cx.lastTouch[0]] == team)
								{
									if (Cx.possession[Cx.possession[0]] < 10)
										Cx.passChain++;
									else
										Cx.passChain = 1;
								}
								else
									Cx.passChain = 1;
							}

							Cx.touchCooldown[i] = 0;
							Cx.charging[i] = 0;
							Cx.chargePower[i] = 0;
							Cx.possession[i] = 0;
							Cx.carrier[i] = 0;

							if (savedState == 0)
								putBallOnStick(i);

							if (savedState != 0)
							{
								Cx.posX[i] = Cx.targetX[i];
								Cx.posY[i] = Cx.targetY[i];
								Cx.velX[i] = 0;
								Cx.velY[i] = 0;
							}

							if (Cx.possession[0] != 0)
							{
								// the previous owner loses the puck
								Cx.touchCooldown[Cx.possession[0]] = 10;
								Cx.charging[Cx.possession[0]] = 0;
								Cx.chargePower[Cx.possession[0]] = 0;
								Cx.possession[Cx.possession[0]] = 0;
								Cx.carrier[Cx.possession[0]] = 0;

								// A body check within 180 units knocks the previous owner down and
								// queues a faceoff through eventCode 1; when Cx.random(100)
								// exceeds 90 he is also injured.
								if (Cx.action[i] == Cx.actCharge && Cx.distanceTo(i, Cx.possession[0]) < 180)
								{
									updateZones(Cx.possession[0], Cx.playerTeam[Cx.possession[0]]);
									Cx.setAction(Cx.possession[0], Cx.actKnockedDown);
									eventCode = 1;

									if (Cx.random(100) > 90)
									{
										Cx.acceleration[Cx.possession[0]] = 200;
										Cx.injurySeverity[Cx.possession[0]] = 1;
										injurePlayer(Cx.possession[0], Cx.playerTeam[Cx.possession[0]]);
									}
								}
							}
						}

						// A shooting player one-times the puck at once at velocity 24, after his
						// own x velocity is cut to an eighth.
						if (Cx.action[i] == Cx.actShoot)
						{
							Cx.faceX[i] = Cx.sign(Cx.attackDir[Cx.playerTeam[i]]);
							Cx.lastTouch[0] = i;
							Cx.possession[0] = i;

							if (Cx.velZ[i] > 0)
								Cx.velZ[i] = -1;

							Cx.velX[i] = Cx.velX[i] >> 3;
							releaseBall(i, 0, team, 24);
							Cx.velZ[i] = Cx.velZ[i] >> 1;
						}
						else
						{
							if (Cx.lastTouch[0] != i)
								Cx.passChain = 1;

							// A lunge at a puck with combined speed over 3500 sends it back off
							// the stick.
							if (Cx.action[i] == Cx.actLunge && Cx.speedX[0] + Cx.speedY[0] > 3500)
							{
								// a fast puck bounces off
								Cx.velX[0] = -(Cx.velX[0] << 1) / 3;
								Cx.posX[0] = Cx.posX[i] + (Cx.faceX[i] << 7);
								Cx.touchCooldown[i] = 10;
								deflected = true;
							}

							// A carried puck rides high on the stick and stops; a goalkeeper
							// outside his area turns the carry into normal possession.
							if (Cx.carrier[0] == i)
							{
								if (Cx.role[i] == Cx.roleGoalie)
								{
									if (!Cx.inGoalArea[i])
									{
										Cx.carrier[0] = 0;
										Cx.possession[0] = i;
									}
									Cx.posZ[0] = Cx.posZ[i] + 500;
								}
								else
								{
									Cx.posZ[0] = Cx.posZ[i] + 850;
								}

								if (savedState == 0)
									putBallOnStick(i);

								Cx.velX[0] = 0;
								Cx.velZ[0] = 0;
								Cx.velY[0] = 0;
								Cx.speedX[0] = 0;
								Cx.speedZ[0] = 0;
								Cx.speedY[0] = 0;
							}
							else if (!deflected && ((savedState == 0) & (Cx.action[i] != Cx.actStand)))
							{
								putBallOnStick(i);
								Cx.velX[0] = Cx.velX[i] >> 1;
								Cx.velY[0] = Cx.velY[i] >> 1;
								Cx.speedX[0] = Cx.abs(Cx.velX[0]);
								Cx.speedY[0] = Cx.abs(Cx.velY[0]);
							}

							Cx.passReceiver[0] = 0;
							collided = true;

							// A touch during a restart starts the hold timer.
							if (savedState != 0)
								timerActive = true;
						}

						if ((Cx.controlled[team] == -2) | (Cx.controlled[team] != -1))
							chooseControlled(team, false);

						Cx.lastTouch[0] = i;
						Cx.possession[0] = i;
						idleFrames = 0;
						return;
					}
				}
			}
			else
			{
				Cx.touchCooldown[i]--;
			}
		}
	}

	/**
	 * Reads record 1 of the "HockeySound" store: the literal "null" from readRecord leaves sound
	 * on, otherwise a positive number turns it on and anything else off.
	 */
	final void loadSoundSettings()
	{
		Cx.openRecordStore("HockeySound");

		if (Cx.readRecord(1) == "null")
		{
			Cx.soundOn = true;
			Cx.closeRecordStore();
			return;
		}

		if (Integer.parseInt(Cx.readRecord(1)) > 0)
			Cx.soundOn = true;
		else
			Cx.soundOn = false;

		Cx.closeRecordStore();
	}

	/**
	 * Recreates the store rather than updating it, then writes "1" for on and "-1" for off, which
	 * loadSoundSettings reads back as positive or not.
	 */
	final void saveSoundSettings()
	{
		Cx.deleteRecordStore("HockeySound");
		Cx.openRecordStore("HockeySound");

		if (Cx.soundOn)
			Cx.writeRecord("1");
		else
			Cx.writeRecord("-1");

		Cx.closeRecordStore();
	}

	/**
	 * For a human team, picks again whenever the current player is not selectable or is no longer
	 * the nearest to the puck.
	 */
	final void updateControlledPlayer(int team)
	{
		if (Cx.controlled[team] > -1 && (!Cx.selectable[Cx.controlled[team]] | (Cx.controlled[team] != Cx.nearest[team][1])))
			chooseControlled(team, false);
	}

	/**
	 * For frames 4 to 9 after the last touch, the puck gets 256 on its slower axis in the
	 * direction of the last toucher's input, so a recent controller can steer a loose puck; both
	 * teams' control is then refreshed and the puck moved.
	 */
	final void updateBall(int i, int team)
	{
		if (idleFrames > 3 && idleFrames < 10)
		{
			if (Cx.speedY[i] > Cx.speedX[i])
				Cx.velX[i] += (Cx.sign(Cx.inputX[Cx.lastTouch[0]]) << 8);
			else
				Cx.velY[i] += (Cx.sign(Cx.inputY[Cx.lastTouch[0]]) << 8);
		}

		updateControlledPlayer(0);
		updateControlledPlayer(1);

		movePhysics(i, team);
	}

	/**
	 * Integrates one object; off-screen objects move twice as far per frame. On the ice, unless
	 * lockTimer runs, each axis loses a sixteenth plus 16, the 16 dropped while the input points
	 * the same way (velX 1000 with no input becomes 922); speeds under 64 stop, and a bounce keeps
	 * half its vertical speed, reversed, stopping below 512. In the air gravity takes 800 per
	 * frame. onScreen is then refreshed.
	 */
	final void movePhysics(int i, int team)
	{
		if (Cx.onScreen[i])
		{
			Cx.posX[i] += (Cx.velX[i] >> 5);
			Cx.posZ[i] += (Cx.velZ[i] >> 5);
			Cx.posY[i] += (Cx.velY[i] >> 5);
		}
		else
		{
			Cx.posX[i] += (Cx.velX[i] >> 4);
			Cx.posZ[i] += (Cx.velZ[i] >> 4);
			Cx.posY[i] += (Cx.velY[i] >> 4);
		}

		if (Cx.lockTimer[i] > 0)
			Cx.lockTimer[i]--;

		if (Cx.posZ[i] <= 0) // on the ice
		{
			if (i == 0)
			{
				Cx.inputX[i] = 0;
				Cx.inputY[i] = 0;
			}

			Cx.posZ[i] = 0;

			if (Cx.lockTimer[i] < 1)
			{
				Cx.velX[i] -= (Cx.velX[i] >> 4) + (Cx.sign(Cx.sign(Cx.velX[i]) - Cx.sign(Cx.inputX[i])) << 4);
				Cx.velY[i] -= (Cx.velY[i] >> 4) + (Cx.sign(Cx.sign(Cx.velY[i]) - Cx.sign(Cx.inputY[i])) << 4);
			}

			Cx.velZ[i] = -(Cx.velZ[i] >> 1);

			Cx.speedX[i] = Cx.abs(Cx.velX[i]);
			Cx.speedZ[i] = Cx.abs(Cx.velZ[i]);
			Cx.speedY[i] = Cx.abs(Cx.velY[i]);

			if (Cx.speedX[i] < 64)
			{
				Cx.velX[i] = 0;
				Cx.speedX[i] = 0;
			}

			if (Cx.speedY[i] < 64)
			{
				Cx.velY[i] = 0;
				Cx.speedY[i] = 0;
			}

			if (Cx.speedZ[i] < 512)
			{
				Cx.velZ[i] = 0;
				Cx.speedZ[i] = 0;
			}
		}
		else // gravity
		{
			Cx.velZ[i] -= 800;
			Cx.speedZ[i] = Cx.abs(Cx.velZ[i]);
		}

		Cx.onScreen[i] = Cx.abs(Cx.posX[i] - Cx.cameraX) < 1550 & Cx.abs(Cx.posY[i] - Cx.cameraY) < 2650;
	}

	/**
	 * Blocks, redrawing this round's fixtures and results until fire or select is pressed. From
	 * round 4 on, rows start one place higher and use rowHeights[round - 3]. Team names are
	 * clipped so they never run into the score column.
	 */
	final void showGroupTable()
	{
		int firstRow = 2;
		int rowIndex = 0;

		if (Cx.round > 3)
		{
			rowIndex = Cx.round - 3;
			firstRow = 1;
		}

		while (!Cx.firePressed() & !Cx.isKeyDown(Cx.keySelect) & !Cx.isKeyDown(Cx.keyFire))
		{
			Cx.drawMenuBackground();
			Cx.drawMenuFrame();

			Cx.drawTitle(Cx.texts[55]);
			Cx.drawSoftkeys(Cx.texts[37], "");
			Cx.setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

			for (int i = 0; i < Cx.roundTeams >> 1; i++)
			{
				Cx.graphics.setColor(255, 255, 0);
				Cx.graphics.setClip(0, Cx.headerHeight, Cx.screenWidth - Cx.stringWidth(" 0 - 0 "), Cx.screenHeight - Cx.headerHeight);

				Cx.drawText(1, 2, Cx.rowHeights[rowIndex] * (i + firstRow) + 4, (new StringBuffer()).append(
						Cx.texts[Cx.fixtures[0][i]]).append(" - ").append(Cx.texts[Cx.fixtures[1][i]]).toString(), 1);

				Cx.graphics.setColor(255, 255, 255);
				Cx.graphics.setClip(0, 0, Cx.screenWidth, Cx.screenHeight);

				Cx.drawText(1, Cx.screenWidth - 2, Cx.rowHeights[rowIndex] * (i + firstRow) + 4, (new StringBuffer()).append(
						Cx.results[0][i]).append(" - ").append(Cx.results[1][i]).toString(), -1);
			}

			updateCanvas();
			Cx.waitFrame(100);
		}

		Cx.releaseKeys();
	}

	/**
	 * Clearing inGameLoop before runPauseMenu keeps the menu's own updateCanvas calls from opening
	 * the pause menu again while it is open.
	 */
	final void updateCanvas() {
		// the in-game menu opens from inside the match loop
		if (Cx.pauseRequested & Cx.inGameLoop) {
			Cx.inGameLoop = false;
			runPauseMenu();
			Cx.pauseRequested = false;
			Cx.clearKeys();
		}

		Cx.flushGraphics();
	}

	/**
	 * Restores the match view values; playMatch sets them before the match starts and runPauseMenu
	 * sets them again when it returns.
	 */
	final void resetCameraSettings()
	{
		Cx.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		Cx.viewOffset = -(Cx.screenHeight << 1);

		Cx.viewDistance = 10000;

		Cx.viewHeight = 5000;
		Cx.viewAngle = 70;
		Cx.viewScale = 8500;

		Cx.viewX = 0;
		Cx.viewY = 2000;

		Cx.viewZ = -1000;
	}

	/**
	 * Runs the match menu inside a match: update() loops until resume or quit. Player data is
	 * saved to the roster first so the formation screen edits current data, and copied back
	 * afterwards so swaps reach the ice; the user's tactics are then reloaded.
	 */
	final void runPauseMenu()
	{
		boolean done = false;

		Cx.screenEffect(0, 0, 0, 0, "");
		Cx.state = "matchmenu";
		returnRequested = false;

		Cx.screenEffect(0, 0, 0, 0, "");
		Cx.clearKeys();

		if (Cx.inMatch)
			copyTeamStats(1);

		while (!done)
		{
			update();

			if (returnRequested | Cx.quitMatch)
				done = true;
		}

		if (Cx.inMatch)
			copyTeamStats(-1);

		resetCameraSettings();
		loadTactics(Cx.userSide);
	}

	/**
	 * Places one object at rest and resets its state. spriteType is 10 + 2*type: 10 home, 12 away,
	 * 14 goalkeeper, 16 referee. slot is the index within the team (index 15 of team 1 is slot 4),
	 * and depth = index gives sortByDepth its starting permutation.
	 */
	final void initPlayer(int team, int index, int type, int x, int y)
	{
		Cx.acceleration[index] = 300;
		Cx.spriteType[index] = 10 + type * 2;
		Cx.slot[index] = index - team * 11;
		Cx.depth[index] = index;

		Cx.posX[index] = x;
		Cx.posZ[index] = 0;
		Cx.posY[index] = y;

		Cx.velX[index] = 0;
		Cx.velZ[index] = 0;
		Cx.velY[index] = 0;

		Cx.speedX[index] = 0;
		Cx.speedZ[index] = 0;
		Cx.speedY[index] = 0;

		Cx.faceX[index] = Cx.attackDir[team];
		Cx.faceZ[index] = 0;
		Cx.faceY[index] = 0;

		Cx.animFrame[index] = 0;
		Cx.animTimer[index] = 0;

		Cx.action[index] = Cx.actStand;
		Cx.charging[index] = 0;
		Cx.chargePower[index] = 0;
		Cx.playerTeam[index] = team;
		Cx.onField[index] = true;
		Cx.spriteSet[index] = Cx.defaultSpriteSet;

		Cx.setAction(index, Cx.actStand);
	}

	/**
	 * Counts slots 1-11 of the team that are on the ice, bench slots included when they have come
	 * on.
	 */
	final int countOnField(int team)
	{
		int count = 0;

		for (int i = 1; i < 12; i++)
		{
			if (Cx.onField[i + 11 * team])
				count++;
		}

		return count;
	}

	/**
	 * Stops all 22 players and sets them standing; setupRestart calls it for a penalty shot.
	 */
	final void resetPlayerSpeeds()
	{
		int i, j;

		for (i = 0; i <= 1; i++)
		{
			for (j = 1; j < 12; j++)
			{
				Cx.velX[j + (11 * i)] = 0;
				Cx.velZ[j + (11 * i)] = 0;
				Cx.velY[j + (11 * i)] = 0;
				Cx.setAction(j + (11 * i), Cx.actStand);
			}
		}
	}

	/**
	 * Clears the charge and pass bookkeeping of all 22 players; setupRestart and startPlay both
	 * call it.
	 */
	final void resetPlayerStates()
	{
		int i, j;

		for (i = 0; i <= 1; i++)
		{
			for (j = 1; j < 12; j++)
			{
				Cx.charging[j + (11 * i)] = 0;
				Cx.chargePower[j + (11 * i)] = 0;

				Cx.passReceiver[j + (11 * i)] = 0;
				Cx.passTarget[j + (11 * i)] = 0;

				Cx.setAction(j + (11 * i), Cx.actStand);
			}
		}
	}

	final void clearRosterStates()
	{
		int i, j;

		for (i = 0; i <= 1; i++)
		{
			for (j = 0; j < Cx.squadSize; j++)
			{
				Cx.rosterCondition[i][j] = 0;
				Cx.rosterInjuries[i][j] = 0;
				Cx.rosterSeverity[i][j] = 0;
				Cx.rosterSubbedOut[i][j] = false;
				Cx.rosterSubbedIn[i][j] = false;
			}
		}
	}

	// places the puck and the taker for the restart stored in pendingRestart
	final void setupRestart()
	{
		// Codes by absolute value: 1 and 4 pick a taker from the side that did not touch last, 2
		// gives the puck to a goalkeeper, and 5 sets up a penalty shot. Puck positions come from
		// savedBallX and savedBallY.
		resetPlayerStates();
		playerControlEnabled = true;

		int i = 0;
		// side is the team opposite the last toucher.
		int side = 1 - Cx.playerTeam[Cx.lastTouch[0]];

		Cx.carrier[0] = 0;
		Cx.possession[0] = 0;

		if (Cx.abs(pendingRestart) == 1)
		{
			// Loops until an on-field index other than 0 is found: a random outfield slot,
			// overridden by the second nearest and then the nearest non-goalkeeper.
			while (!Cx.onField[i] | i == 0)
			{
				i = 2 + side * 11 + Cx.random(7);

				if (Cx.nearest[side][2] != 0 && Cx.role[Cx.nearest[side][2]] != Cx.roleGoalie)
					i = Cx.nearest[side][2];

				if (Cx.nearest[side][1] != 0 && Cx.role[Cx.nearest[side][1]] != Cx.roleGoalie)
					i = Cx.nearest[side][1];
			}

			Cx.posX[0] = savedBallX;
			Cx.posZ[0] = 0;
			// The puck goes 32 units inside the side limit, on the side where it was.
			Cx.posY[0] = (Cx.fieldHalfWidth - 32) * Cx.sign(Cx.posY[0]);
		}

		if (Cx.abs(pendingRestart) == 2)
		{
			// The goalkeeper defending the end where the puck is gets it, with the puck placed at
			// the net corner.
			if (Cx.attackDir[0] == Cx.sign(Cx.posX[0]))
				side = 1;
			else
				side = 0;

			i = 1 + side * 11;

			Cx.posX[0] = Cx.sign(savedBallX) * (Cx.fieldHalfLength - Cx.goalHalfWidth);
			Cx.posZ[0] = 0;
			Cx.posY[0] = Cx.sign(savedBallY) * (Cx.goalHalfWidth - 64);
			playerControlEnabled = false;
		}

		if (Cx.abs(pendingRestart) == 4)
		{
			while (!Cx.onField[i] | i == 0)
			{
				i = 2 + side * 11 + Cx.random(7);

				if (Cx.nearest[side][2] != 0 && Cx.role[Cx.nearest[side][2]] != Cx.roleGoalie)
					i = Cx.nearest[side][2];

				if (Cx.nearest[side][1] != 0 && Cx.role[Cx.nearest[side][1]] != Cx.roleGoalie)
					i = Cx.nearest[side][1];
			}

			// Faceoff spot: the saved x, clamped short of the end zones, and y at ±(fieldHalfWidth
			// - faceoffOffset) on the puck's side.
			if (Cx.abs(savedBallX) < Cx.fieldHalfLength - Cx.fieldMargin - Cx.goalHalfWidth)
				Cx.posX[0] = savedBallX;
			else
				Cx.posX[0] = (Cx.fieldHalfLength - Cx.fieldMargin - Cx.goalHalfWidth) * Cx.sign(savedBallX);

			Cx.posZ[0] = 0;
			Cx.posY[0] = Cx.sign(savedBallY) * Cx.abs(Cx.fieldHalfWidth - Cx.faceoffOffset);

			// the referee drops the puck
			Cx.setPieceTaker[0] = 23;
			i = 23;
		}

		if (Cx.abs(pendingRestart) == 5)
		{
			resetPlayerSpeeds();

			// The penalty taker cycles through slots 2-6 by attempts taken, unless a nearest
			// non-goalkeeper overrides.
			int taker = Cx.penaltiesTaken[side];

			while (!Cx.onField[i] | i == 0)
			{
				if (taker > 4)
					taker = 0;

				i = 2 + side * 11 + taker;

				if (Cx.nearest[side][2] != 0 && Cx.role[Cx.nearest[side][2]] != Cx.roleGoalie)
					i = Cx.nearest[side][2];

				if (Cx.nearest[side][1] != 0 && Cx.role[Cx.nearest[side][1]] != Cx.roleGoalie)
					i = Cx.nearest[side][1];

				taker++;
			}

			// The puck goes half a goalDepth from centre towards the attacking end with the taker
			// on it, and the opposing goalkeeper goes to its goal line; the shift applies to
			// attackDir*goalDepth.
			Cx.posX[0] = Cx.attackDir[side] * Cx.goalDepth >> 1;
			Cx.posZ[0] = 0;
			Cx.posY[0] = 0;

			// the opposing goalkeeper
			Cx.posX[1 + (1 - side) * 11] = (Cx.fieldHalfLength - Cx.fieldMargin - Cx.goalDepth) * Cx.attackDir[side];
			Cx.posZ[1 + (1 - side) * 11] = 0;
			Cx.posY[1 + (1 - side) * 11] = 0;

			Cx.posX[i] = Cx.posX[0];
			Cx.posZ[i] = 0;
			Cx.posY[i] = Cx.posY[0] + (Cx.sign(Cx.posY[0]) << 6);
		}

		// -2 makes each human team choose a player at the next touch.
		if (Cx.controlled[0] > -1)
			Cx.controlled[0] = -2;

		if (Cx.controlled[1] > -1)
			Cx.controlled[1] = -2;

		Cx.velX[0] = 0;
		Cx.velZ[0] = 0;
		Cx.velY[0] = 0;
		Cx.posZ[0] = 0;

		Cx.setPieceTaker[0] = i;
		Cx.setAction(i, Cx.actStand);
		Cx.possession[i] = 0;

		// The restart code moves into savedState and pendingRestart is cleared, so
		// applyRules will not set up this restart again.
		savedState = pendingRestart;

		pendingRestart = 0;
		eventCode = 0;

		// A short 4-frame hold before the taker can release.
		timer = 4;
		timerActive = true;
	}

	/**
	 * Restarts from the centre after a goal or a period break: mode 1 scatters players near x 0,
	 * staggered in y by slot, and mode 2 uses formation spots mirrored into each team's own half.
	 * It recomputes the AI tolerance and gives the puck to the referee.
	 */
	final void startPlay(int mode)
	{
		startSubstitution();

		loadTactics(0);
		loadTactics(1);

		int lead = 0;

		if (Cx.controlled[0] == -1)
			lead = Cx.goals[1] - Cx.goals[0];
		else if (Cx.controlled[1] == -1)
			lead = Cx.goals[0] - Cx.goals[1];

		// Example: difficulty 3 with the score level gives 50 - 12 = 38; the user leading by 2
		// gives 30, so computer players react sooner.
		tolerance = 50 - ((Cx.difficulty + lead) << 2);

		idleTimer = 0;
		timer = 60;
		timerActive = true;

		// savedState ±10 enters start mode, and its sign tells which team starts.
		savedState = 10 * Cx.goalSide;
		Cx.goalSide = 0;

		pendingRestart = 0;
		eventCode = 0;
		Cx.injuredPlayer = 0;
		pendingIndex = 0;
		waitFrames = 0;

		Cx.posX[0] = 0;
		Cx.posZ[0] = 0;
		Cx.posY[0] = 250;
		Cx.velX[0] = 0;
		Cx.velZ[0] = 0;
		Cx.velY[0] = 0;

		resetPlayerStates();

		for (int j = 0; j <= 1; j++)
		{
			if (Cx.controlled[j] != -1)
				Cx.controlled[j] = -2;

			if (mode == 1)
			{
				for (int i = 1; i < 12; i++)
				{
					Cx.posX[i + (11 * j)] = Cx.random(10) - 5 << 5;
					Cx.posY[i + (11 * j)] = -Cx.fieldMargin - (Cx.slot[i] << 7) + (Cx.random(10) - 5 << 5);
					Cx.setAction(i + (11 * j), Cx.actStand);
				}
			}
			else if (mode == 2)
			{
				for (int i = 1; i < 12; i++)
				{
					Cx.posX[i + (11 * j)] = Cx.formationX[j][i];
					Cx.posY[i + (11 * j)] = Cx.formationY[j][i];

					Cx.velX[i + (11 * j)] = 0;
					Cx.velY[i + (11 * j)] = 0;

					Cx.inputX[i + (11 * j)] = 0;
					Cx.inputY[i + (11 * j)] = 0;

					if (Cx.posX[i + (11 * j)] * Cx.attackDir[j] > 0)
						Cx.posX[i + (11 * j)] = -Cx.posX[i + (11 * j)];

					Cx.setAction(i + (11 * j), Cx.actStand);
				}
			}

			// The team whose attack direction is opposite the sign of savedState, the one that
			// conceded at that end, uses its highest on-field outfield slot up to 6 as
			// kickoffSlot; at the first start goalSide 1 gives it to the away team.
			if (Cx.sign(savedState) == -Cx.attackDir[j])
			{
				kickoffSlot = 6;
				while (!Cx.onField[kickoffSlot + 11 * j])
					kickoffSlot--;

				Cx.setPieceTaker[0] = kickoffSlot + 11 * j;

				if (mode == 1)
					Cx.posY[kickoffSlot + 11 * j] = -Cx.fieldHalfLength + Cx.fieldMargin;
			}
		}

		// the referee holds the puck
		Cx.posZ[0] = 0;
		// The referee ends up as set-piece taker whatever the kickoff team.
		Cx.posX[23] = Cx.posX[0];
		Cx.posY[23] = Cx.posY[0] + (Cx.goalDepth >> 1);
		Cx.setPieceTaker[0] = 23;
	}

	/**
	 * Builds the parts from start to stop (1 minutes, 2 seconds, 3 hundredths), joined by colons,
	 * each padded to two digits when under 10; start 1 with stop 2 gives the MM:SS form the
	 * scoreboard uses.
	 */
	final String formatTime(long ms, int start, int stop) {
		long minutes = ms / 60000L;
		long seconds = (ms - (minutes * 60000L)) / 1000L;
		// minutes, seconds, then hundredths; for example 75430 ms gives 01:15:43.
		long hundredths = ((ms - (minutes * 60000L)) - seconds * 1000L) / 10L;

		String minuteText = null;
		String secondText = null;
		String hundredthText = null;
		String text = "";

		if (minutes < 10L) {
			minuteText = (new StringBuffer()).append("0").append(minutes).toString();
		} else {
			minuteText = (new StringBuffer()).append("").append(minutes).toString();
		}

		if (seconds < 10L) {
			secondText = (new StringBuffer()).append("0").append(seconds).toString();
		} else {
			secondText = (new StringBuffer()).append("").append(seconds).toString();
		}

		if (hundredths < 10L) {
			hundredthText = (new StringBuffer()).append("0").append(hundredths).toString();
		} else {
			hundredthText = (new StringBuffer()).append("").append(hundredths).toString();
		}

		if (start <= 1 & stop >= 1) {
			text = (new StringBuffer()).append(text).append(minuteText).toString();
			if (stop > 1) {
				text = (new StringBuffer()).append(text).append(":").toString();
			}
		}

		if (start <= 2 & stop >= 2) {
			text = (new StringBuffer()).append(text).append(secondText).toString();
			if (stop > 2) {
				text = (new StringBuffer()).append(text).append(":").toString();
			}
		}

		if (start <= 3 & stop >= 3) {
			text = (new StringBuffer()).append(text).append(hundredthText).toString();
			if (stop > 3) {
				text = (new StringBuffer()).append(text).append(":").toString();
			}
		}

		return text;
	}

	/**
	 * Reads the formation from the tactics file: after a header line, 11 lines give each slot's
	 * coordinates, the second field becoming x and the first y, each scaled by 3/2 with random
	 * jitter in steps of 16 and mirrored by attackDir. Example: a field value of 1000 gives 1500
	 * plus jitter. Because of the jitter each call gives slightly different spots, and startPlay
	 * calls it for both teams at every restart.
	 */
	final void loadTactics(int team)
	{
		Cx.openFile("/tactics/1.dat");

		// skip the header line
		Cx.readLine();

		for (int i = 1; i < 12; i++)
		{
			String line = Cx.readLine();

			Cx.formationX[team][i] = ((Integer.parseInt(Cx.getField(line, 2, ',')) * 3 >> 1) + (Cx.random(10) << 4)) * Cx.attackDir[team];
			Cx.formationY[team][i] = ((Integer.parseInt(Cx.getField(line, 1, ',')) * 3 >> 1) + (Cx.random(10) - 5 << 4)) * Cx.attackDir[team];
		}

		Cx.closeFile();
	}
}
