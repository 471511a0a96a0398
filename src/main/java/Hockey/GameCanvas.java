/*
 * Holds the whole game as one MIDP game canvas: the screen setup and drawing helpers, key
 * handling, resource and record-store input, MIDI sound, and the state of the menus, the match and
 * the cup, all kept in fields. The platform thread records key presses into a held-key list and
 * latch bits, and the game loop reads each latch once through pressed(). Jar resources are read
 * line by line and split into comma fields. Images can have their PNG palette rewritten before
 * decoding, and flags are cut lazily from one strip. initScreen has to run first, because every
 * drawing helper uses the graphics and font metrics it sets. Match entities live in parallel
 * 24-entry arrays that project maps to the screen through the camera fields, while the cup fills
 * fixtures from the draw grid and the winners of earlier fixtures.
 */
package Hockey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// The game's screen and its state: drawing, keys, files, records, sound, menus, the match and the cup.
final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
{
	// screen, drawing and timing
	Graphics graphics;
	/**
	 * The current font, which setFont keeps equal to the graphics font so stringWidth, fontHeight
	 * and drawText measure what is drawn.
	 */
	Font font;
	/**
	 * The game area passed to initScreen, which can be smaller than the device screen; the centre
	 * values are half of it.
	 */
	int screenWidth, screenHeight, centerX, centerY;
	/**
	 * Set once in initScreen from font heights: lineHeight and statusHeight from the plain small
	 * font, headerHeight from the bold one.
	 */
	int lineHeight, headerHeight, statusHeight;
	/**
	 * Index 0 stays 0; initScreen fills 1 to 3 with lineHeight + 3, + 7 and + 11.
	 */
	int[] rowHeights = new int[4];
	/**
	 * While loading is true, each loadImage call moves progressValue one step towards progressMax
	 * and redraws the bar.
	 */
	int progressMax, progressValue;
	/**
	 * confirmExit makes drawSoftkeys overlay the exit question on whatever screen is drawn.
	 */
	boolean loading, drawEnabled = true, confirmExit;
	/**
	 * Time stamp that waitFrame measures each frame from.
	 */
	long frameStart;
	Random generator = new Random();
	/**
	 * sin(0..90 degrees) scaled by 64 and rounded, filled by loadResources; sin and cos fold every
	 * other angle into this range.
	 */
	int[] sinTable = new int[91];

	// keys
	int keyUp, keyDown, keyLeft, keyRight, keyFire;
	/**
	 * Fixed codes that remapping never changes; showText checks them as held keys.
	 */
	int keySelect = -6, keyBack = -7;
	/**
	 * Codes currently held, with no duplicates and at most 16; keyReleased removes them.
	 */
	IntBuffer heldKeys = new IntBuffer(16);
	/**
	 * Code of the most recent press, cleared to 0 by releaseKeys.
	 */
	int lastKeyCode;
	int latches; // presses not yet read: bit 1 up, 2 down, 4 left, 8 right, 16 fire
	/**
	 * While set, keyPressed only records the code and sets no latch.
	 */
	boolean remapping;

	// files, texts, records and sound
	InputStream file;
	/**
	 * At most one store is open at a time, since openRecordStore closes the previous one first.
	 */
	RecordStore store;
	int language;
	/**
	 * Index k holds line k of the language file; index 0 and any line the file lacks stay as the
	 * empty string set in the constructor.
	 */
	String[] texts = new String[128];
	/**
	 * One player per sound channel; loadCommentator puts the commentary on channel 3.
	 */
	Player[] players = new Player[4];
	/**
	 * Level each channel gets when playSound is called with volume 0.
	 */
	int[] channelVolume = { 100, 100, 100, 100 };
	boolean soundOn = true;

	// images and kits
	Image[] images = new Image[47];
	/**
	 * Four ints per frame: x, y, width and height of that frame within images[i], as read by
	 * loadFrames.
	 */
	int[][] frames = new int[47][];
	/**
	 * Decoded from /pics/flags.png on the first loadFlag call and kept.
	 */
	Image flagStrip;
	Image[] flags = new Image[34]; // cut once: small ones at the team's number, big ones 17 further
	Image[] teamFlag = new Image[2];
	/**
	 * When true, loadImage replaces each PNG's palette with the palette buffer before decoding.
	 */
	boolean paletteMode;
	/**
	 * Up to 32 RGB colours, index k replacing palette entry k of a PNG.
	 */
	IntBuffer palette = new IntBuffer(32);

	// menus and screens
	String state = "";
	/**
	 * menuIndex and matchMenuIndex count rows from 1; ballFrame picks one of the four cursor
	 * frames.
	 */
	int menuIndex = 1, optionCursor, ballFrame, matchMenuIndex = 1;
	/**
	 * flagSlot 0 picks the first team of a friendly and 1 the second.
	 */
	int teamCount = 16, flagSlot, previewedTeam = 1, userTeam = 1;
	/**
	 * Team numbers of side 0 and side 1; team numbers also index texts for the team names.
	 */
	int[] selectedTeams = { 1, 2 };
	boolean teamChosen, homeAdvantage, extraTime, friendly = true, skipMatch;
	Image previewFlag;
	int optionIndex = 1, speedIndex = 1, difficulty = 3, commentator = 1;
	int[] speedSteps = { 6, 3, 2, 1 };

	// rosters and formation
	int squadSize = 11;
	/**
	 * Indexed [side][slot]; drawFormation shades slots above 5 as the bench.
	 */
	int[][] rosterNumber = new int[2][11], rosterStatA = new int[2][11], rosterStatB = new int[2][11], rosterStatC = new int[2][11],
			rosterStatD = new int[2][11], rosterStatE = new int[2][11], rosterCondition = new int[2][11], rosterInjuries = new int[2][11],
			rosterSeverity = new int[2][11];
	String[][] rosterName = new String[2][11], rosterAltName = new String[2][11];
	boolean[][] rosterSubbedOut = new boolean[2][11], rosterSubbedIn = new boolean[2][11];
	/**
	 * listOffset is the first roster row shown; swapStep picks which of swapSlots is being chosen.
	 */
	int formationTeam, visibleRows, listOffset, swapStep, pendingSubOut, pendingSubIn;
	int[] swapSlots = new int[2];
	boolean swapping;
	/**
	 * Three entries per side, all cleared by resetMatch.
	 */
	int[][] substitution = new int[2][3];

	// the match: constants and the rink
	static final int actStand = 0, actSkate = 1, actCarry = 2, actPass = 3, actShoot = 4, actLunge = 5, actCharge = 6, actReceive = 7,
			actKnockedDown = 8, actPuck = 9;
	static final int roleGoalie = 1, roleReferee = 2, defaultSpriteSet = 0, goalMarker = 1, faceoffMarker = 2;
	/**
	 * Image transforms for the goal parts: the right goal drawn as stored, the left one mirrored.
	 */
	static final int rightGoalTop = Sprite.TRANS_NONE, rightGoalBottom = Sprite.TRANS_NONE, leftGoalTop = Sprite.TRANS_MIRROR,
			leftGoalBottom = Sprite.TRANS_MIRROR;
	// first strip frame and frame count of each action
	static final int[] firstFrame = { 0, 1, 5, 9, 12, 15, 17, 19, 21, 0 }, frameCount = { 1, 4, 4, 3, 3, 2, 2, 2, 2, 1 };
	/**
	 * Rink units with the centre spot at 0,0: x runs along the length, to ±4096, and y across the
	 * width, to ±2048.
	 */
	int fieldHalfLength = 4096, fieldHalfWidth = 2048, fieldMargin = 1024, goalDepth = 256, goalHalfWidth = 512, faceoffOffset = 1024,
			viewBase = 512;
	/**
	 * Camera position in rink units; project writes its result into projX and projY.
	 */
	int cameraX, cameraY, cameraZ, cameraVX, cameraVY, projX, projY;
	/**
	 * Read by project: viewDistance and viewZ set the depth, viewScale and viewHeight the size on
	 * screen.
	 */
	int viewOffset, viewDistance, viewHeight, viewAngle, viewScale, viewX, viewY, viewZ, viewLimitX, viewLimitY;
	/**
	 * Screen places of the near goal, set at the end of drawRink.
	 */
	int goalScreenX, goalScreenY, leftGoalX, leftGoalY, goalDrawX, goalDrawY;

	// entities: 0 the puck, 1-11 home (1 goalkeeper, 2-6 skaters, 7-11 bench), 12-22 away, 23 the referee
	int[] posX = new int[24], posY = new int[24], posZ = new int[24], velX = new int[24], velY = new int[24], velZ = new int[24],
			speedX = new int[24], speedY = new int[24], speedZ = new int[24], faceX = new int[24], faceY = new int[24], faceZ = new int[24],
			inputX = new int[24], inputY = new int[24], toBallX = new int[24], toBallY = new int[24], targetX = new int[24],
			targetY = new int[24], deltaX = new int[24], deltaY = new int[24], homeX = new int[24], homeY = new int[24],
			offsetX = new int[24], offsetY = new int[24], aimX = new int[24], aimY = new int[24], screenX = new int[24],
			screenY = new int[24], action = new int[24], animFrame = new int[24], animTimer = new int[24], spriteType = new int[24],
			spriteSet = new int[24], slot = new int[24], depth = new int[24], acceleration = new int[24], role = new int[24],
			playerTeam = new int[24], charging = new int[24], chargePower = new int[24], lockTimer = new int[24],
			touchCooldown = new int[24], possession = new int[24], carrier = new int[24], passReceiver = new int[24],
			passTarget = new int[24], benchTimer = new int[24], nearMate = new int[24], farMate = new int[24], headingX = new int[24],
			headingY = new int[24], setPieceTaker = new int[24], lastTouch = new int[24], shirtNumber = new int[24], statA = new int[24],
			statB = new int[24], statC = new int[24], condition = new int[24], injuries = new int[24], injurySeverity = new int[24];
	/**
	 * selectable is recomputed by setAction and again each frame by updateEffects.
	 */
	boolean[] onField = new boolean[24], onScreen = new boolean[24], alwaysUpdate = new boolean[24], selectable = new boolean[24],
			chargeStarted = new boolean[24], canShoot = new boolean[24], canCharge = new boolean[24], nearHome = new boolean[24],
			atHome = new boolean[24], ballNear = new boolean[24], inGoalArea = new boolean[24], nearOpponentGoal = new boolean[24],
			nearOwnGoal = new boolean[24], inShootingRange = new boolean[24];
	String[] playerName = new String[24], playerAltName = new String[24];

	// per side: 0 home, 1 away
	int[] attackDir = new int[2], goals = new int[2], controlled = new int[2], teamActive = new int[2], penaltiesTaken = new int[2],
			penaltyMisses = new int[2], penaltyGoals = new int[2], switchCooldown = new int[2], kitColorA = new int[2],
			kitColorB = new int[2], kitColorC = new int[2], kitColorD = new int[2], matchScore = new int[2];
	String[] teamName = new String[2];
	/**
	 * Shoot-out outcome of up to five attempts per side.
	 */
	boolean[][] penaltyResults = new boolean[2][5];
	/**
	 * formationX and formationY give twelve places per side.
	 */
	int[][] nearest = new int[2][4], nearestDist = new int[2][4], formationX = new int[2][12], formationY = new int[2][12];

	int matchTime, periodLength, period, stoppage, shootoutRound, shootoutTimer, goalSide, goalCounter, passChain, injuredPlayer,
			userSide;
	boolean timeUp, overtimePlayed, shootout, penaltyMode, faceoffMode, startMode, inMatch, quitMatch, inGameLoop, pauseRequested,
			playExtraTime;
	/**
	 * drawRadar shows messageText while messageTimer is above 0; style 3 draws it large and
	 * yellow.
	 */
	String messageText = "";
	int messageTimer, messageStyle;

	// the cup
	int[][] groups = new int[4][4];
	/**
	 * xSel and ySel are the cursor column and row in the draw grid; roundTeams is the number of
	 * teams still playing in the current round.
	 */
	int xSel, ySel, nTeamGroup = 1, cupSizeChoice = 1, round, roundTeams = 8, group = 1, scrollY;
	boolean choosingSize = true, editingGroups, browsingGroups, placingTeam, choosingGroup, cupPause, cupWon, cupLost;
	/**
	 * fixtures[0][i] and fixtures[1][i] are the two teams of fixture i, with results in the same
	 * layout; tableOrder[row][rank] holds team numbers.
	 */
	int[][] fixtures = new int[2][4], results = new int[2][4], tableOrder = new int[4][4];
	/**
	 * Table arrays are indexed by team number 1 to 16, so 17 entries leave index 0 unused by
	 * teams.
	 */
	int[] winners = new int[4], tablePlayed = new int[17], tableWon = new int[17], tableDrawn = new int[17], tableLost = new int[17],
			tableGoalsFor = new int[17], tableGoalsAgainst = new int[17];
	boolean[] knockedOut = new boolean[17];

	/**
	 * Only the texts are filled here; the screen, keys and resources are set up later by
	 * initScreen and loadResources.
	 */
	GameCanvas()
	{
		// false leaves key events enabled, so the platform calls keyPressed and keyReleased.
		super(false);
		// Empty strings make any text index that the language file never fills draw as nothing.
		for (int i = 0; i < texts.length; i++)
			texts[i] = "";
	}

	// ---- screen, drawing and timing

	final void initScreen(int w, int h)
	{
		// Full-screen mode first, so getWidth and getHeight below give the full device size.
		setFullScreenMode(true);
		screenWidth = w;
		screenHeight = h;
		centerX = w >> 1;
		centerY = h >> 1;
		// The canvas graphics draw into an off-screen buffer that appears only when flushGraphics
		// is called.
		graphics = getGraphics();
		graphics.setColor(0);
		// Clears the whole device screen before the translate, so the margins around a smaller
		// game area stay black.
		graphics.fillRect(0, 0, getWidth(), getHeight());
		// a larger device screen shows the game area centred on black
		graphics.translate((getWidth() - w) >> 1, (getHeight() - h) >> 1);
		// After the translate, the clip covers just the game area.
		resetClip();
		setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Metrics come from the font set just before; the bold font is left active when this
		// method returns.
		lineHeight = fontHeight() + 1;
		statusHeight = fontHeight() + 2;
		setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		headerHeight = fontHeight() + 2;
		// With a lineHeight of 14 this gives 17, 21 and 25.
		for (int i = 1; i < 4; i++)
			rowHeights[i] = lineHeight + 3 + ((i - 1) << 2);
	}

	final void setFont(int face, int style, int size)
	{
		// Font.getFont returns a font matching the request as closely as the device allows, so
		// metrics vary by device.
		font = Font.getFont(face, style, size);
		graphics.setFont(font);
	}

	final int stringWidth(String s)
	{
		return font.stringWidth(s);
	}

	final int fontHeight()
	{
		return font.getHeight();
	}

	final void drawText(int mode, int x, int y, String s, int align)
	{
		// align below 0 anchors at the right, above 0 at the left, and 0 centres; y is taken as
		// the text's vertical middle.
		int anchor = (align < 0 ? Graphics.RIGHT : align > 0 ? Graphics.LEFT : Graphics.HCENTER) | Graphics.TOP;
		// Moves y from the middle to the top edge; for a 12-pixel font, y 40 draws from 34.
		y -= font.getHeight() >> 1;

		// Draws the text offset one pixel in each of four directions before the real copy, then
		// restores the caller's colour.
		if (mode == 1)
		{
			// a one-pixel dark outline for reading over the ice
			int c = graphics.getColor();
			graphics.setColor(0x101010);
			graphics.drawString(s, x - 1, y, anchor);
			graphics.drawString(s, x + 1, y, anchor);
			graphics.drawString(s, x, y - 1, anchor);
			graphics.drawString(s, x, y + 1, anchor);
			graphics.setColor(c);
		}
		graphics.drawString(s, x, y, anchor);
	}

	/**
	 * Mode 1 draws an outline; every other mode fills.
	 */
	final void drawRect(int mode, int x, int y, int w, int h)
	{
		if (mode == 1)
			graphics.drawRect(x, y, w, h);
		else
			graphics.fillRect(x, y, w, h);
	}

	/**
	 * Mode 3 draws an outline; every other mode fills.
	 */
	final void drawRoundRect(int mode, int x, int y, int w, int h, int aw, int ah)
	{
		if (mode == 3)
			graphics.drawRoundRect(x, y, w, h, aw, ah);
		else
			graphics.fillRoundRect(x, y, w, h, aw, ah);
	}

	final void resetClip()
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * dir 1 points up with the tip 3 pixels above y and dir -1 points down; x is the left edge of
	 * a 6-pixel-wide triangle.
	 */
	final void drawArrow(int dir, int x, int y)
	{
		graphics.fillTriangle(x + 3, y - 3 * dir, x, y + 2 * dir, x + 6, y + 2 * dir);
	}

	final void drawMenuBackground()
	{
		resetClip();
		graphics.setColor(0x10205A);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Fills and then outlines the same rounded panel between the header bar and the status bar.
	 */
	final void drawMenuFrame()
	{
		graphics.setColor(0x203C8C);
		// The panel starts 3 pixels under the header and stops above the status bar.
		drawRoundRect(4, 2, headerHeight + 3, screenWidth - 5, screenHeight - headerHeight - statusHeight - 6, 8, 8);
		graphics.setColor(0x8090D0);
		drawRoundRect(3, 2, headerHeight + 3, screenWidth - 5, screenHeight - headerHeight - statusHeight - 6, 8, 8);
	}

	final void drawTitle(String s)
	{
		graphics.setColor(0x2040C0);
		graphics.fillRect(0, 0, screenWidth, headerHeight);
		// Image 16 sits with its bottom edge on the bottom of the header bar.
		drawImage(16, 0, headerHeight - imageHeight(16), 0);
		// Leaves the bold font and white colour set for whatever the caller draws next.
		setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setColor(0xFFFFFF);
		drawText(1, centerX, headerHeight >> 1, s, 0);
	}

	final void drawBorders(boolean top, boolean bottom)
	{
		graphics.setColor(0xFFC040);
		if (top)
			graphics.fillRect(0, headerHeight, screenWidth, 2);
		if (bottom)
			graphics.fillRect(0, screenHeight - statusHeight - 2, screenWidth, 2);
	}

	final void drawSoftkeys(String left, String right)
	{
		// The exit question replaces both labels with the yes and no texts, so every screen can
		// answer it with its soft keys.
		if (confirmExit)
		{
			// while the exit question is pending every screen asks it
			graphics.setColor(0x000000);
			drawRoundRect(4, 12, centerY - 12, screenWidth - 24, 24, 8, 8);
			graphics.setColor(0xFFFFFF);
			drawRoundRect(3, 12, centerY - 12, screenWidth - 24, 24, 8, 8);
			setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			drawText(0, centerX, centerY, texts[32], 0);
			left = texts[33];
			right = texts[34];
		}
		// Reset first because callers such as drawEuroCup leave a narrower clip that would hide
		// the status bar.
		resetClip();
		graphics.setColor(0x000000);
		graphics.fillRect(0, screenHeight - statusHeight, screenWidth, statusHeight);
		setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setColor(0xFFFFFF);
		// Left label left-aligned at x 2 and right label right-aligned 2 pixels from the edge,
		// both centred in the status bar.
		drawText(0, 2, screenHeight - (statusHeight >> 1), left, 1);
		drawText(0, screenWidth - 2, screenHeight - (statusHeight >> 1), right, -1);
	}

	// one row of a menu list; value null centres the label
	final void drawEntry(int row, String label, String value, boolean selected, boolean enabled)
	{
		// Row 0 is centred 11 pixels under the header, and each further row sits lineHeight + 2
		// lower.
		int y = headerHeight + 11 + row * (lineHeight + 2);

		setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Disabled rows are grey even when selected; otherwise the selected row is yellow.
		graphics.setColor(!enabled ? 0x8080A0 : selected ? 0xFFFF00 : 0xFFFFFF);
		if (value == null)
			drawText(1, centerX, y, label, 0);
		else
		{
			drawText(1, 18, y, label, 1);
			drawText(1, screenWidth - 8, y, value, -1);
		}
		// Image 5 is a strip of square frames as wide as its height, and ballFrame picks the one
		// drawn left of the selected row.
		if (selected && images[5] != null)
		{
			int s = images[5].getHeight();
			graphics.drawRegion(images[5], ballFrame * s, 0, s, s, 0, 5, y - (s >> 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	final void drawMenuScreen(String title)
	{
		drawMenuBackground();
		drawMenuFrame();
		drawTitle(title);
	}

	/**
	 * Fills the screen with one colour, optionally after a wipe, and writes text in black on light
	 * colours and white on dark ones.
	 */
	final void screenEffect(int type, int r, int g, int b, String text)
	{
		resetClip();
		graphics.setColor(r, g, b);
		if (type == 1)
		{
			// wipe from the middle outwards over about half a second
			for (int i = 1; i <= 8; i++)
			{
				// Step i covers a band 2 * centerY * i / 8 high about the middle; at step 8 it
				// reaches the full height.
				graphics.fillRect(0, centerY - centerY * i / 8, screenWidth, (centerY * i / 8) << 1);
				flushGraphics();
				sleep(60);
			}
		}
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (text.length() > 0)
		{
			// Brightness test on the sum of the components: 200, 200, 0 sums to 400 and gets black
			// text, while a black fill gets white text.
			graphics.setColor(r + g + b > 384 ? 0 : 0xFFFFFF);
			setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			drawText(0, centerX, centerY, text, 0);
		}
		flushGraphics();
	}

	final void fadeScreen()
	{
		// A black wipe with no text.
		screenEffect(1, 0, 0, 0, "");
	}

	final void waitFrame(int ms)
	{
		// Sleeps what is left of the frame since the last call, but always at least 1 ms; with ms
		// 100 and 30 ms already spent it sleeps 70.
		long left = frameStart + ms - System.currentTimeMillis();
		sleep(left > 0 ? left : 1);
		// Measured after the sleep, so time spent drawing the next frame counts towards that
		// frame.
		frameStart = System.currentTimeMillis();
	}

	static void sleep(long ms)
	{
		try
		{
			// An interruption simply ends the sleep early.
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	final void drawProgressBackground()
	{
		resetClip();
		graphics.setColor(0x10205A);
		// Blanks the strip behind the progress bar with the menu background colour.
		graphics.fillRect(6, screenHeight - 38, screenWidth - 12, 21);
	}

	final void drawMatchup(int t1, int t2, int g1, int g2)
	{
		drawMenuBackground();
		setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setColor(0xFFFFFF);
		// Flags are centred on the quarter and three-quarter widths, with names under them and the
		// score in the middle.
		loadFlag(t1, screenWidth >> 2, 20, Graphics.HCENTER | Graphics.TOP, true, true);
		loadFlag(t2, screenWidth * 3 >> 2, 20, Graphics.HCENTER | Graphics.TOP, true, true);
		drawText(1, screenWidth >> 2, 52, texts[t1], 0);
		drawText(1, screenWidth * 3 >> 2, 52, texts[t2], 0);
		drawText(1, centerX, 70, new StringBuffer().append(g1).append(" - ").append(g2).toString(), 0);
	}

	// ---- maths

	final int abs(int a)
	{
		return a < 0 ? -a : a;
	}

	final int sign(int a)
	{
		return a > 0 ? 1 : a < 0 ? -1 : 0;
	}

	/**
	 * nextInt throws for a bound of 0 or less, so such bounds return 0 instead.
	 */
	final int random(int n)
	{
		return n > 0 ? generator.nextInt(n) : 0;
	}

	// degrees in, result scaled by 64
	final int sin(int deg)
	{
		// Brings the angle to 0..359; for -30 this is 330, which returns -sinTable[30], or -32.
		deg %= 360;
		if (deg < 0)
			deg += 360;
		// Each quadrant mirrors or negates the 0..90 table.
		if (deg <= 90)
			return sinTable[deg];
		if (deg <= 180)
			return sinTable[180 - deg];
		if (deg <= 270)
			return -sinTable[deg - 180];
		return -sinTable[360 - deg];
	}

	final int cos(int deg)
	{
		// cos(0) is sin(90), that is 64; the remainder keeps a negative angle negative, which sin
		// then wraps.
		return sin(deg % 360 + 90);
	}

	/**
	 * Newton's integer square root, giving the floor of the root; for 10, x steps 10, 5, 3 and 3
	 * is returned.
	 */
	static int sqrt(long n)
	{
		// Zero and negative input return 0.
		if (n <= 0)
			return 0;
		long x = n, y = (n + 1) >> 1;
		while (y < x)
		{
			x = y;
			y = (x + n / x) >> 1;
		}
		return (int) x;
	}

	final int distanceTo(int i, int j)
	{
		// long keeps the squared differences from overflowing int.
		long dx = posX[i] - posX[j], dy = posY[i] - posY[j];
		return sqrt(dx * dx + dy * dy);
	}

	// ---- keys

	protected final synchronized void keyPressed(int code)
	{
		// Called on the platform's event thread; synchronized with the game loop's reads of the
		// same fields.
		lastKeyCode = code;
		// A code already held is not added twice, and presses beyond 16 held keys are not
		// recorded.
		if (!isKeyDown(code) && heldKeys.count < heldKeys.values.length)
			heldKeys.values[heldKeys.count++] = code;
		// while remapping a press only names the new key
		if (remapping)
			return;

		// getGameAction can throw for codes the device does not know; those presses count only
		// through the remapped codes.
		int gameAction = 0;
		try
		{
			gameAction = getGameAction(code);
		}
		catch (Exception e)
		{
		}
		// A press sets a latch if it matches either the remapped key or the device's game action,
		// so the default keys keep working after remapping.
		if (code == keyUp || gameAction == UP)
			latches |= 1;
		if (code == keyDown || gameAction == DOWN)
			latches |= 2;
		if (code == keyLeft || gameAction == LEFT)
			latches |= 4;
		if (code == keyRight || gameAction == RIGHT)
			latches |= 8;
		if (code == keyFire || gameAction == FIRE)
			latches |= 16;
	}

	protected final void keyReleased(int code)
	{
		// Only the held list changes on release; any latch set by the press stays until read.
		releaseKey(code);
	}

	final synchronized boolean isKeyDown(int code)
	{
		for (int i = 0; i < heldKeys.count; i++)
			if (heldKeys.values[i] == code)
				return true;
		return false;
	}

	final synchronized void releaseKey(int code)
	{
		// Removes a match by moving the last entry into its place and rechecking that index; the
		// order of the list is not kept.
		for (int i = 0; i < heldKeys.count; i++)
			if (heldKeys.values[i] == code)
				heldKeys.values[i--] = heldKeys.values[--heldKeys.count];
	}

	final synchronized void releaseKeys()
	{
		// Held keys are forgotten but latches stay; clearKeys drops both.
		heldKeys.count = 0;
		lastKeyCode = 0;
	}

	final synchronized void clearKeys()
	{
		releaseKeys();
		latches = 0;
	}

	final int lastKey()
	{
		return lastKeyCode;
	}

	// true once for each press
	final synchronized boolean pressed(int bit)
	{
		// Reading clears the bit, so each latch answers true once; several presses before one read
		// count as a single press.
		boolean p = (latches & bit) != 0;
		latches &= ~bit;
		return p;
	}

	final boolean upPressed()
	{
		return pressed(1);
	}

	final boolean downPressed()
	{
		return pressed(2);
	}

	final boolean leftPressed()
	{
		return pressed(4);
	}

	final boolean rightPressed()
	{
		return pressed(8);
	}

	final boolean firePressed()
	{
		return pressed(16);
	}

	// the ball cursor turns with each move
	final void cursorUp()
	{
		// Adding 3 and masking with 3 steps back one frame: 0 becomes 3, 2 becomes 1.
		ballFrame = (ballFrame + 3) & 3;
	}

	final void cursorDown()
	{
		// Steps forward one frame, wrapping 3 to 0.
		ballFrame = (ballFrame + 1) & 3;
	}

	final void cursorLeft()
	{
		cursorUp();
	}

	final void cursorRight()
	{
		cursorDown();
	}

	final String keyName(int code)
	{
		try
		{
			// getKeyName throws for codes the device has no name for, in which case the code
			// itself is shown.
			return getKeyName(code);
		}
		catch (Exception e)
		{
			return String.valueOf(code);
		}
	}

	// ---- files, texts and records

	final void openFile(String path)
	{
		// The previous stream is closed first; a missing resource leaves file null, and readLine
		// then returns null through its catch.
		closeFile();
		file = getClass().getResourceAsStream(path);
	}

	final String readLine()
	{
		// Reads bytes up to a newline, drops carriage returns and decodes the line as UTF-8.
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try
		{
			// A read before the loop tells the end of the stream (null) from an empty line ("").
			int c = file.read();
			if (c < 0)
				return null;
			for (; c >= 0 && c != '\n'; c = file.read())
				if (c != '\r')
					line.write(c);
			return new String(line.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// the n-th field of line, counted from 1
	final String getField(String line, int n, char sep)
	{
		// Skips n - 1 separators; for "a,b,c" and n 2 the start is 2 and the end 3, giving "b".
		int start = 0;
		for (int i = 1; i < n; i++)
		{
			start = line.indexOf(sep, start) + 1;
			// indexOf gave -1, so the line has fewer than n fields and the result is "".
			if (start == 0)
				return "";
		}
		int end = line.indexOf(sep, start);
		// The last field runs to the end of the line.
		return line.substring(start, end < 0 ? line.length() : end);
	}

	final void closeFile()
	{
		try
		{
			file.close();
		}
		catch (Exception e)
		{
		}
		file = null;
	}

	final void loadLanguage(int n)
	{
		// Line k of /res/lang0<n>.txt goes to texts[k] for k from 1 to 127; extra lines are
		// ignored, and texts a shorter file does not reach keep their earlier values.
		language = n;
		openFile(new StringBuffer().append("/res/lang0").append(n).append(".txt").toString());
		String s;
		for (int k = 1; k < texts.length && (s = readLine()) != null; k++)
			texts[k] = s;
		closeFile();
	}

	/**
	 * Reads the whole file, wraps it into screen rows, then lets the user scroll until fire,
	 * select or back; page is the first row shown, counted from 1.
	 */
	final void showText(String path, int page)
	{
		setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Vector lines = new Vector();
		openFile(path);
		for (String s = readLine(); s != null; s = readLine())
		{
			// word wrap to the width of the frame
			StringBuffer row = new StringBuffer();
			int start = 0;
			while (start < s.length())
			{
				int end = s.indexOf(' ', start);
				String word = s.substring(start, end < 0 ? s.length() : end);
				// A row is closed once the next word would pass screenWidth - 14 pixels, while a
				// single longer word still gets a row of its own, unbroken.
				if (row.length() > 0 && stringWidth(row.toString() + " " + word) > screenWidth - 14)
				{
					lines.addElement(row.toString());
					row.setLength(0);
				}
				row.append(row.length() > 0 ? " " : "").append(word);
				start = end < 0 ? s.length() : end + 1;
			}
			// Each source line closes its last row, so an empty source line gives an empty row.
			lines.addElement(row.toString());
		}
		closeFile();

		// Rows that fit between the header and the status bar.
		int rows = (screenHeight - headerHeight - statusHeight - 10) / lineHeight;
		int top = page - 1;
		// Drops the press that opened this screen, so it cannot close it at once.
		clearKeys();
		// Non-short-circuit | makes every test run each time; the fire latch or a held select,
		// fire or back key ends the loop.
		while (!(firePressed() | isKeyDown(keySelect) | isKeyDown(keyFire) | isKeyDown(keyBack)))
		{
			if (upPressed() && top > 0)
				top--;
			if (downPressed() && top + rows < lines.size())
				top++;

			// Title is the main menu entry of the current menuIndex, matching drawMainMenu's
			// labels.
			drawMenuScreen(texts[16 + menuIndex]);
			setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			graphics.setColor(0xFFFFFF);
			for (int i = 0; i < rows && top + i < lines.size(); i++)
				drawText(0, 7, headerHeight + 8 + lineHeight * i + (lineHeight >> 1), (String) lines.elementAt(top + i), 1);
			graphics.setColor(0xFFFF00);
			// Up and down arrows appear only when rows lie above or below the visible ones.
			if (top > 0)
				drawArrow(1, screenWidth - 10, headerHeight + 8);
			if (top + rows < lines.size())
				drawArrow(-1, screenWidth - 10, screenHeight - statusHeight - 8);
			drawSoftkeys("", texts[35]);
			flushGraphics();
			waitFrame(100);
		}
		// Forgets the held keys, so the closing key does not act on the next screen.
		releaseKeys();
	}

	final void openRecordStore(String name)
	{
		closeRecordStore();
		try
		{
			// Creates the store if it does not exist; a failure leaves store null, and later calls
			// then fail quietly.
			store = RecordStore.openRecordStore(name, true);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the text "null" when the record or the store is missing.
	 */
	final String readRecord(int id)
	{
		try
		{
			return new String(store.getRecord(id));
		}
		catch (Exception e)
		{
			return "null";
		}
	}

	final void writeRecord(String s)
	{
		try
		{
			// Errors are dropped silently.
			store.addRecord(s.getBytes(), 0, s.length());
		}
		catch (Exception e)
		{
		}
	}

	final void closeRecordStore()
	{
		try
		{
			// Also runs with store null; the exception is ignored.
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		store = null;
	}

	final void deleteRecordStore(String name)
	{
		closeRecordStore();
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}
	}

	final void saveOptions()
	{
		// Deleting and recreating the store makes this line record 1, the one loadResources reads,
		// in the form up,down,left,right,fire.
		deleteRecordStore("HockeyKeys");
		openRecordStore("HockeyKeys");
		writeRecord(new StringBuffer().append(keyUp).append(',').append(keyDown).append(',').append(keyLeft).append(',')
				.append(keyRight).append(',').append(keyFire).toString());
		closeRecordStore();
	}

	final void loadResources()
	{
		// 64 * sin rounded half up: 30 degrees gives 32 and 45 degrees 45.25, stored as 45.
		for (int i = 0; i <= 90; i++)
			sinTable[i] = (int) (Math.sin(Math.toRadians(i)) * 64 + 0.5);

		// Device defaults first, which the saved record below overrides.
		keyUp = getKeyCode(UP);
		keyDown = getKeyCode(DOWN);
		keyLeft = getKeyCode(LEFT);
		keyRight = getKeyCode(RIGHT);
		keyFire = getKeyCode(FIRE);

		openRecordStore("HockeyKeys");
		String s = readRecord(1);
		// Only when a stored record was read do its five comma-separated codes replace the
		// defaults.
		if (s != "null")
		{
			keyUp = Integer.parseInt(getField(s, 1, ','));
			keyDown = Integer.parseInt(getField(s, 2, ','));
			keyLeft = Integer.parseInt(getField(s, 3, ','));
			keyRight = Integer.parseInt(getField(s, 4, ','));
			keyFire = Integer.parseInt(getField(s, 5, ','));
		}
		closeRecordStore();
		// Leaves the plain small font active for the first screen.
		setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	// ---- sound; a device without it stays quiet

	final void initSound()
	{
		// Stops every channel; stopSound ignores a channel with no player.
		for (int ch = 0; ch < 4; ch++)
			stopSound(ch);
	}

	final void loadSound(int ch, String path, int loops)
	{
		try
		{
			// Any earlier player on the channel is closed before being replaced.
			if (players[ch] != null)
				players[ch].close();
			// Always opened as MIDI, whatever the file's suffix.
			players[ch] = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			players[ch].realize();
			players[ch].setLoopCount(loops);
		}
		catch (Exception e)
		{
			// A failed load leaves the channel empty, and playSound then returns at once.
			players[ch] = null;
		}
	}

	final void playSound(int ch, int restart, int volume, int loops)
	{
		// With sound off or no player nothing plays and no error is raised.
		if (!soundOn || players[ch] == null)
			return;
		try
		{
			Player p = players[ch];
			p.stop();
			// restart 1 rewinds to the start; other values resume where the player stopped.
			if (restart == 1)
				p.setMediaTime(0);
			p.setLoopCount(loops);
			// Volume 0 means the channel's stored level; devices without a volume control play at
			// their own level.
			VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
			if (v != null)
				v.setLevel(volume == 0 ? channelVolume[ch] : volume);
			p.start();
		}
		catch (Exception e)
		{
		}
	}

	final void stopSound(int ch)
	{
		try
		{
			// A missing player throws, and that is ignored.
			players[ch].stop();
		}
		catch (Exception e)
		{
		}
	}

	final boolean isSoundPlaying(int ch)
	{
		// True only while the player is in the STARTED state.
		return players[ch] != null && players[ch].getState() == Player.STARTED;
	}

	// ---- images, palettes and flags

	final void loadImage(int i, String path)
	{
		// The whole PNG is read into memory so its palette can be changed before decoding.
		try
		{
			InputStream in = getClass().getResourceAsStream(new StringBuffer().append(path).append(".png").toString());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				out.write(buffer, 0, n);
			in.close();
			byte[] png = out.toByteArray();
			// The palette must be loaded before the images it should recolour.
			if (paletteMode)
				rewritePalette(png);
			images[i] = Image.createImage(png, 0, png.length);
		}
		catch (Exception e)
		{
			// On failure images[i] keeps its earlier value and only the path is printed.
			System.out.println(new StringBuffer().append("Error: ").append(path).toString());
		}

		// Each image advances the bar by one; on a 128-pixel screen, 5 of 20 images give a bar 108
		// * 5 / 20 = 27 pixels wide.
		if (loading && progressValue < progressMax)
		{
			progressValue++;
			resetClip();
			graphics.setColor(150, 10, 10);
			graphics.fillRect(10, screenHeight - 30, (screenWidth - 20) * progressValue / progressMax, 5);
			flushGraphics();
		}
	}

	// the PNG's PLTE chunk takes the palette's colours and a new CRC
	final void rewritePalette(byte[] png)
	{
		// Starts after the 8-byte PNG signature; each chunk is a 4-byte length, a 4-byte type, the
		// data and a 4-byte CRC, so the next one begins at p + length + 12.
		for (int p = 8; p + 8 <= png.length;)
		{
			// The chunk length is stored big-endian.
			int length = ((png[p] & 255) << 24) | ((png[p + 1] & 255) << 16) | ((png[p + 2] & 255) << 8) | (png[p + 3] & 255);
			if (png[p + 4] == 'P' && png[p + 5] == 'L' && png[p + 6] == 'T' && png[p + 7] == 'E')
			{
				// Replaces at most as many entries as the chunk holds (length / 3) and as the
				// palette buffer has.
				for (int k = 0; k < length / 3 && k < palette.count; k++)
				{
					png[p + 8 + k * 3] = (byte) (palette.values[k] >> 16);
					png[p + 9 + k * 3] = (byte) (palette.values[k] >> 8);
					png[p + 10 + k * 3] = (byte) palette.values[k];
				}
				// A PNG decoder checks the chunk CRC, so it is recomputed with CRC-32 over the
				// type and data bytes: start at all ones, process bits low first with 0xEDB88320,
				// invert at the end.
				int crc = -1;
				for (int k = p + 4; k < p + 8 + length; k++)
				{
					crc ^= png[k] & 255;
					for (int bit = 0; bit < 8; bit++)
						crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
				}
				crc = ~crc;
				for (int k = 0; k < 4; k++)
					png[p + 8 + length + k] = (byte) (crc >> (24 - (k << 3)));
				// Only the first PLTE chunk is changed.
				return;
			}
			p += length + 12;
		}
	}

	final void loadPalette(String path)
	{
		palette.count = 0;
		openFile(path);
		// Each line holds decimal red, green and blue separated by commas; at most 32 lines are
		// read.
		for (String s = readLine(); s != null && palette.count < palette.values.length; s = readLine())
			palette.values[palette.count++] = rgb(Integer.parseInt(getField(s, 1, ',')), Integer.parseInt(getField(s, 2, ',')),
					Integer.parseInt(getField(s, 3, ',')));
		closeFile();
	}

	final void setPaletteColors(int a, int b, int c, int d)
	{
		// Sets entries 1 to 4 and leaves entry 0 alone; rewritePalette applies them only if
		// palette.count is above those indexes.
		palette.values[1] = a;
		palette.values[2] = b;
		palette.values[3] = c;
		palette.values[4] = d;
	}

	final void replaceColor(int n, int r, int g, int b)
	{
		palette.values[n] = rgb(r, g, b);
	}

	final int rgb(int r, int g, int b)
	{
		// No masking, so components should lie in 0..255 or they spill into the next one.
		return (r << 16) | (g << 8) | b;
	}

	final void loadFrames(int i, String path, int count)
	{
		// count lines are read, each holding four comma-separated decimal values of one frame.
		frames[i] = new int[count << 2];
		openFile(path);
		for (int k = 0; k < count; k++)
		{
			String s = readLine();
			for (int f = 0; f < 4; f++)
				frames[i][(k << 2) + f] = Integer.parseInt(getField(s, f + 1, ','));
		}
		closeFile();
	}

	final int imageHeight(int i)
	{
		// A missing image counts as 0 high.
		return images[i] == null ? 0 : images[i].getHeight();
	}

	final void drawImage(int i, int x, int y, int transform)
	{
		// Draws the whole image with the transform and a top-left anchor; a missing image draws
		// nothing.
		if (images[i] != null)
			graphics.drawRegion(images[i], 0, 0, images[i].getWidth(), images[i].getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// the team's flag from /pics/flags.png: small ones on top, big ones below
	final Image loadFlag(int team, int x, int y, int anchor, boolean draw, boolean big)
	{
		// Team numbers start at 1; lower values give no flag.
		if (team < 1)
			return null;
		try
		{
			// A failed load returns null for this call, and the next call tries again.
			if (flagStrip == null)
				flagStrip = Image.createImage("/pics/flags.png");
		}
		catch (Exception e)
		{
			return null;
		}
		// Small flags sit at the team number and big ones 17 further, so team 16 uses slots 16 and
		// 33.
		int k = big ? team + 17 : team;
		if (flags[k] == null)
			flags[k] = big ? Image.createImage(flagStrip, (team - 1) << 5, 11, 32, 22, Sprite.TRANS_NONE)
					: Image.createImage(flagStrip, (team - 1) << 4, 0, 16, 11, Sprite.TRANS_NONE);
		Image flag = flags[k];
		if (draw)
			drawFlag(flag, x, y, anchor);
		return flag;
	}

	final void drawFlag(Image flag, int x, int y, int anchor)
	{
		// Anchor 0 stands for top-left.
		if (flag != null)
			graphics.drawImage(flag, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	// ---- menus and screens

	final void initMenu()
	{
		// Returns every menu field to its start value and restarts the cup.
		menuIndex = 1;
		optionCursor = 0;
		remapping = false;
		confirmExit = false;
		flagSlot = 0;
		optionIndex = 1;
		matchMenuIndex = 1;
		speedIndex = 1;
		commentator = 1;
		resetTournament();
	}

	final void showMenu()
	{
		state = "mainmenu";
		menuIndex = 1;
	}

	final void drawMainMenu()
	{
		drawMenuScreen(texts[69]);
		// Six rows use texts 17 to 22, and menuIndex marks the highlighted one.
		for (int i = 1; i <= 6; i++)
			drawEntry(i - 1, texts[16 + i], null, i == menuIndex, true);
		drawSoftkeys(texts[36], "");
	}

	final void drawOptions()
	{
		// Order matches rows 1 to 5 below.
		int[] keys = { keyUp, keyDown, keyLeft, keyRight, keyFire };

		drawMenuScreen(texts[19]);
		drawEntry(0, texts[23], texts[soundOn ? 24 : 25], optionCursor == 0, true);
		for (int i = 1; i <= 5; i++)
			drawEntry(i, texts[25 + i], keyName(keys[i - 1]), optionCursor == i, !remapping || optionCursor == i);
		if (remapping)
		{
			graphics.setColor(0xFFFF00);
			drawText(1, centerX, screenHeight - statusHeight - 8, texts[31], 0);
		}
		drawSoftkeys(texts[36], texts[35]);
	}

	final void previewTeam(int t)
	{
		previewedTeam = t;
		// The big flag shown beside the grid.
		previewFlag = loadFlag(t, 0, 0, 0, false, true);
	}

	// the sixteen flags stand in a 4 by 4 grid; moves wrap
	final void moveFlag(int dx, int dy)
	{
		// Wraps row and column separately; team 4 (row 0, column 3) moved right becomes team 1,
		// and team 13 moved down becomes team 1.
		int t = previewedTeam - 1;
		previewTeam(((t >> 2) + dy + 4) % 4 * 4 + ((t & 3) + dx + 4) % 4 + 1);
	}

	final void flagUp()
	{
		moveFlag(0, -1);
	}

	final void flagDown()
	{
		moveFlag(0, 1);
	}

	final void flagLeft()
	{
		moveFlag(-1, 0);
	}

	final void flagRight()
	{
		moveFlag(1, 0);
	}

	final void flagConfirm()
	{
		// The first confirm stores the first team and moves on to picking the second; the second
		// confirm stores it and opens the match options.
		selectedTeams[flagSlot] = previewedTeam;
		if (flagSlot == 0)
		{
			flagSlot = 1;
			return;
		}
		// The human plays the first selected team.
		userTeam = selectedTeams[0];
		optionIndex = 1;
		loadCommentator();
		state = "matchoption";
	}

	final void drawSelectFlag()
	{
		drawMenuScreen(texts[38 + flagSlot]);
		for (int t = 1; t <= teamCount; t++)
		{
			// Four flags per row, 20 pixels apart across and 15 down.
			int x = 8 + ((t - 1) & 3) * 20, y = headerHeight + 8 + ((t - 1) >> 2) * 15;
			loadFlag(t, x, y, 0, true, false);
			if (t == previewedTeam)
			{
				graphics.setColor(0xFFFF00);
				graphics.drawRect(x - 2, y - 2, 19, 14);
			}
		}
		drawFlag(previewFlag, screenWidth - 22, headerHeight + 12, Graphics.HCENTER | Graphics.TOP);
		setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setColor(0xFFFFFF);
		drawText(1, centerX, screenHeight - statusHeight - 10, texts[previewedTeam], 0);
		drawSoftkeys(texts[36], texts[35]);
	}

	final void drawMatchOptions()
	{
		drawMenuScreen(texts[40]);
		// Home advantage, extra time and difficulty are greyed unless the match is a friendly;
		// speed and commentator are always open.
		drawEntry(0, texts[41], texts[homeAdvantage ? 24 : 25], optionIndex == 1, friendly);
		drawEntry(1, texts[42], texts[extraTime ? 24 : 25], optionIndex == 2, friendly);
		drawEntry(2, texts[43], texts[62 + speedIndex], optionIndex == 3, true);
		drawEntry(3, texts[44], String.valueOf(difficulty), optionIndex == 4, friendly);
		drawEntry(4, texts[45], String.valueOf(commentator), optionIndex == 5, true);
		// The commentator's picture, image 7, sits at the level of the fifth row.
		drawImage(7, screenWidth - 30, headerHeight + 4 + 4 * (lineHeight + 2), 0);
		drawSoftkeys(texts[36], texts[35]);
	}

	final void loadCommentator()
	{
		// Both resources are chosen by the commentator number; the sound goes to channel 3 with
		// one loop.
		loadImage(7, new StringBuffer().append("/pics/comm").append(commentator).toString());
		loadSound(3, new StringBuffer().append("/sound/comment").append(commentator).append(".ott").toString(), 1);
	}

	final void drawMatchMenu()
	{
		drawMenuScreen(new StringBuffer().append(texts[selectedTeams[0]]).append(" - ").append(texts[selectedTeams[1]]).toString());
		// The first entry uses a different text while a match is under way.
		drawEntry(0, texts[inMatch ? 49 : 46], null, matchMenuIndex == 1, true);
		drawEntry(1, texts[47], null, matchMenuIndex == 2, true);
		drawEntry(2, texts[48], null, matchMenuIndex == 3, true);
		drawSoftkeys(texts[36], texts[35]);
	}

	// reads /teams/<t>.dat into side 0 (home) or 1
	final void loadTeam(int t, boolean home)
	{
		int side = home ? 0 : 1;
		// Home advantage adds 5 to each of the five stats of the home side only.
		int bonus = home && homeAdvantage ? 5 : 0;

		// The first line holds four hexadecimal kit colours; each of the next squadSize lines
		// holds number, name, second name and five decimal stats.
		openFile(new StringBuffer().append("/teams/").append(t).append(".dat").toString());
		String s = readLine();
		kitColorA[side] = Integer.parseInt(getField(s, 1, ','), 16);
		kitColorB[side] = Integer.parseInt(getField(s, 2, ','), 16);
		kitColorC[side] = Integer.parseInt(getField(s, 3, ','), 16);
		kitColorD[side] = Integer.parseInt(getField(s, 4, ','), 16);
		for (int k = 0; k < squadSize; k++)
		{
			s = readLine();
			rosterNumber[side][k] = Integer.parseInt(getField(s, 1, ','));
			rosterName[side][k] = getField(s, 2, ',');
			rosterAltName[side][k] = getField(s, 3, ',');
			rosterStatA[side][k] = Integer.parseInt(getField(s, 4, ',')) + bonus;
			rosterStatB[side][k] = Integer.parseInt(getField(s, 5, ',')) + bonus;
			rosterStatC[side][k] = Integer.parseInt(getField(s, 6, ',')) + bonus;
			rosterStatD[side][k] = Integer.parseInt(getField(s, 7, ',')) + bonus;
			rosterStatE[side][k] = Integer.parseInt(getField(s, 8, ',')) + bonus;
			// Every player starts fit: full condition, no injuries and no substitution.
			rosterCondition[side][k] = 100;
			rosterInjuries[side][k] = 0;
			rosterSeverity[side][k] = 0;
			rosterSubbedOut[side][k] = false;
			rosterSubbedIn[side][k] = false;
		}
		closeFile();
	}

	// ---- formation

	final void prepareFormation()
	{
		// In a match the side is userSide; before it, side 0 if the user's team is the first
		// selected, else side 1.
		formationTeam = inMatch ? userSide : selectedTeams[0] == userTeam ? 0 : 1;
		// Rows that fit between the header and the status bar.
		visibleRows = (screenHeight - headerHeight - statusHeight - 10) / lineHeight;
	}

	final void drawFormation()
	{
		// Recomputed on every draw, so a change of userSide shows at once.
		prepareFormation();
		drawMenuScreen(texts[47]);
		setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		for (int r = 0; r < visibleRows && listOffset + r < squadSize; r++)
		{
			int s = listOffset + r, y = headerHeight + 6 + r * lineHeight;
			if (s > 5)
			{
				// the bench
				graphics.setColor(0x304070);
				graphics.fillRect(4, y, screenWidth - 9, lineHeight);
			}
			// The slot being chosen for a swap gets a yellow frame.
			if (swapping && s == swapSlots[swapStep])
			{
				graphics.setColor(0xFFFF00);
				graphics.drawRect(4, y, screenWidth - 10, lineHeight - 1);
			}
			// Injured players are red, then substituted ones grey, then the first swap choice
			// yellow while the second is chosen.
			graphics.setColor(rosterInjuries[formationTeam][s] > 0 ? 0xFF4040
					: rosterSubbedOut[formationTeam][s] | rosterSubbedIn[formationTeam][s] ? 0x909090
							: swapping && swapStep == 1 && s == swapSlots[0] ? 0xFFFF00 : 0xFFFFFF);
			y += lineHeight >> 1;
			drawText(0, 22, y, String.valueOf(rosterNumber[formationTeam][s]), -1);
			drawText(0, 26, y, rosterName[formationTeam][s], 1);
			drawText(0, screenWidth - 8, y, rosterAltName[formationTeam][s], -1);
			// Image 35 marks an injury at the row's left.
			if (rosterInjuries[formationTeam][s] > 0)
				drawImage(35, 6, y - 4, 0);
		}
		drawSoftkeys(texts[36], texts[35]);
	}

	// ---- the match

	final void resetMatch()
	{
		// Clears motion, action and match state per entity; names, stats, sprites and teams are
		// left as they are.
		for (int i = 0; i < 24; i++)
		{
			posX[i] = posY[i] = posZ[i] = velX[i] = velY[i] = velZ[i] = speedX[i] = speedY[i] = speedZ[i] = 0;
			faceX[i] = faceY[i] = faceZ[i] = inputX[i] = inputY[i] = targetX[i] = targetY[i] = aimX[i] = aimY[i] = 0;
			action[i] = animFrame[i] = animTimer[i] = role[i] = charging[i] = chargePower[i] = lockTimer[i] = touchCooldown[i] = 0;
			possession[i] = carrier[i] = passReceiver[i] = passTarget[i] = benchTimer[i] = nearMate[i] = farMate[i] = 0;
			setPieceTaker[i] = lastTouch[i] = injuries[i] = injurySeverity[i] = 0;
			// Depth order starts as the entity number.
			depth[i] = i;
			onField[i] = onScreen[i] = alwaysUpdate[i] = selectable[i] = chargeStarted[i] = canShoot[i] = canCharge[i] = false;
		}
		for (int s = 0; s < 2; s++)
		{
			goals[s] = matchScore[s] = switchCooldown[s] = penaltiesTaken[s] = penaltyMisses[s] = penaltyGoals[s] = 0;
			substitution[s][0] = substitution[s][1] = substitution[s][2] = 0;
			// -1 means the side steers nobody.
			controlled[s] = -1;
		}
		matchTime = period = stoppage = shootoutRound = shootoutTimer = goalSide = goalCounter = passChain = injuredPlayer = 0;
		pendingSubOut = pendingSubIn = messageTimer = cameraX = cameraY = cameraZ = 0;
		timeUp = overtimePlayed = shootout = penaltyMode = faceoffMode = startMode = pauseRequested = false;
	}

	final void setAction(int i, int a)
	{
		// A new action always restarts its animation from the first frame.
		action[i] = a;
		animFrame[i] = 0;
		animTimer[i] = 0;
		// Only players 1 to 22 who are on the ice and not knocked down can be selected; the puck
		// and the referee never can.
		selectable[i] = i > 0 && i < 23 && onField[i] && a != actKnockedDown;
	}

	// what a player without the puck can do now; reaches grow with his stats
	final void prepareAction(int i, int team)
	{
		// c is the entity that has the puck; outside 1..22 there is no carrier to charge.
		int c = possession[0];

		// The puck must be lower than 600, within a Manhattan distance of 250 + statA of a point
		// 64 face-units ahead of the player; with statA 50 the reach is 300.
		canShoot[i] = posZ[0] < 600 && abs(posX[0] - posX[i] - (faceX[i] << 6)) + abs(posY[0] - posY[i] - (faceY[i] << 6)) < 250 + statA[i];
		// Charging needs an opposing carrier within 400 + 4 * statB; with statB 25 that is 500.
		canCharge[i] = c > 0 && c < 23 && playerTeam[c] != team && distanceTo(i, c) < 400 + (statB[i] << 2);
	}

	final void scoreGoal(int end, int n)
	{
		// The goal counts for the side whose attack direction is this end.
		goals[attackDir[0] == end ? 0 : 1]++;
		// Restarts the commentary on channel 3 at its channel volume, with n loops.
		playSound(3, 1, 0, n);
	}

	final void showMessage(String s, int frames, int style)
	{
		messageText = s;
		messageTimer = frames;
		messageStyle = style;
	}

	// each frame: the message counts down and the animations run on; a finished move ends standing
	final void updateEffects()
	{
		if (messageTimer > 0)
			messageTimer--;
		for (int i = 1; i < 24; i++)
		{
			// Re-derived every frame, so a player leaving the ice or being knocked down drops out
			// at once.
			selectable[i] = i < 23 && onField[i] && action[i] != actKnockedDown;
			// the puck holder and the human's players move every frame, the others every second one
			alwaysUpdate[i] = i == possession[0] || i == controlled[0] || i == controlled[1];
			// Knocked-down frames last 7 ticks and all others 2.
			if (++animTimer[i] > (action[i] == actKnockedDown ? 6 : 1))
			{
				animTimer[i] = 0;
				// Stand, skate and carry loop; the one-shot actions end standing.
				if (++animFrame[i] >= frameCount[action[i]])
				{
					animFrame[i] = 0;
					if (action[i] > actCarry)
						setAction(i, actStand);
				}
			}
		}
	}

	// world to screen: the camera looks across the rink from the near side, farther is higher and smaller
	final void project(int x, int y, int z)
	{
		// ry is the depth from the camera; larger values lie farther across the rink.
		int ry = y - cameraY - viewZ;
		int d = viewDistance + ry;
		// Depth is clamped to at least 2000, so points near or behind the camera do not blow up
		// the scale; farther points get a smaller p.
		int p = (viewScale << 8) / (d < 2000 ? 2000 : d);
		// Horizontal offset from the camera, scaled by p / 5000 around the screen centre.
		projX = centerX + (x - cameraX) * p / 5000;
		// Farther points move up the screen, height lifts them by half as much per unit, and the
		// picture sits 18 pixels below the centre.
		projY = centerY + 18 - ry * p / (viewHeight << 1) - z * p / (viewHeight << 2);
	}

	final void drawIceLine(int x, int color)
	{
		// A line across the rink's full width at length x, drawn two pixels wide.
		project(x, fieldHalfWidth, 0);
		int x1 = projX, y1 = projY;
		project(x, -fieldHalfWidth, 0);
		graphics.setColor(color);
		graphics.drawLine(x1, y1, projX, projY);
		graphics.drawLine(x1 + 1, y1, projX + 1, projY);
	}

	final void drawIceCircle(int x, int y, int color)
	{
		// The circle is the ellipse bounded by the projected corners of a fieldMargin-wide square
		// around x, y.
		project(x - (fieldMargin >> 1), y + (fieldMargin >> 1), 0);
		int x1 = projX, y1 = projY;
		project(x + (fieldMargin >> 1), y - (fieldMargin >> 1), 0);
		graphics.setColor(color);
		graphics.drawArc(x1, y1, projX - x1, projY - y1, 0, 360);
	}

	final void drawRink()
	{
		// e is the goal line; with the defaults it is 4096 - 1024 = 3072.
		int l = fieldHalfLength, w = fieldHalfWidth, e = l - fieldMargin;

		resetClip();
		graphics.setColor(0x203040);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		project(-l, w, 0);
		int farLeft = projX, farY = projY;
		// Image 15 is tiled every 32 pixels along the far edge and shifted by cameraX / 32 modulo
		// 32, so it scrolls with the camera.
		for (int x = -((cameraX >> 5) & 31); x < screenWidth; x += 32)
			drawImage(15, x, farY - imageHeight(15) - 2, 0);
		project(l, w, 0);
		int farRight = projX;
		project(-l, -w, 0);
		int nearLeft = projX, nearY = projY;
		project(l, -w, 0);

		// the ice and the boards
		graphics.setColor(0xE8F0FF);
		// The ice is a trapezoid drawn as two triangles: the far edge is narrower than the near
		// one.
		graphics.fillTriangle(farLeft, farY, farRight, farY, projX, nearY);
		graphics.fillTriangle(farLeft, farY, projX, nearY, nearLeft, nearY);
		graphics.setColor(0xF0C020);
		graphics.drawLine(farLeft, farY, farRight, farY);
		graphics.drawLine(farRight, farY, projX, nearY);
		graphics.drawLine(farLeft, farY, nearLeft, nearY);
		graphics.drawLine(nearLeft, nearY, projX, nearY);

		// Red centre line, blue lines at ±fieldMargin, red goal lines at ±e.
		drawIceLine(0, 0xD02020);
		drawIceLine(fieldMargin, 0x2040D0);
		drawIceLine(-fieldMargin, 0x2040D0);
		drawIceLine(e, 0xD02020);
		drawIceLine(-e, 0xD02020);
		drawIceCircle(0, 0, 0x2040D0);
		// Bit 0 of k picks the end and bit 1 the side; for k 3 the circle is at (e -
		// goalHalfWidth, w - faceoffOffset).
		for (int k = 0; k < 4; k++)
			drawIceCircle((e - goalHalfWidth) * ((k & 1) * 2 - 1), (w - faceoffOffset) * ((k & 2) - 1), 0xD02020);
		project(0, 0, 0);
		// Image 13 is centred on the centre spot.
		drawImage(13, projX - (images[13] == null ? 0 : images[13].getWidth() >> 1), projY - (imageHeight(13) >> 1), 0);

		// the near goal's screen place; the left one is drawn mirrored
		int side = cameraX < 0 ? -1 : 1;
		project(e * side, goalHalfWidth, 0);
		// The left goal's place is moved left by the goal image's width, to allow for its mirrored
		// drawing.
		goalScreenX = side > 0 ? projX : projX - (images[41] == null ? 0 : images[41].getWidth());
		leftGoalX = goalScreenX;
		leftGoalY = projY - 8;
		goalScreenY = projY - 6 + (imageHeight(41) << 1) - 4;
	}

	final void drawPlayer(int i, int team)
	{
		// Projected twice: at ground level for the shadow, then at the entity's height for the
		// body; the raised point is kept in screenX and screenY.
		project(posX[i], posY[i], 0);
		int groundY = projY;
		project(posX[i], posY[i], posZ[i]);
		screenX[i] = projX;
		screenY[i] = projY;

		if (i == 0)
		{
			// The puck is a single image and gets no shadow or marker.
			drawImage(46, projX - 2, projY - 1, 0);
			return;
		}
		drawImage(14, projX - 6, groundY - 2, 0);
		int h = 20;
		// The referee is drawn as five alternating white and black bands with black legs.
		if (role[i] == roleReferee)
		{
			// the referee is a plain striped figure
			for (int k = 0; k < 5; k++)
			{
				graphics.setColor((k & 1) == 0 ? 0xFFFFFF : 0x000000);
				graphics.fillRect(projX - 4, projY - 18 + k * 3, 8, 3);
			}
			graphics.fillRect(projX - 3, projY - 3, 6, 3);
		}
		else
		{
			// Sprite type 14 uses image 11.
			int img = spriteType[i] == 14 ? 11 : spriteType[i];
			// Goalkeepers always show frame 0; for others, action carry at animation frame 2 is
			// strip frame 7, offset 28 in the frame table.
			int f = role[i] == roleGoalie ? 0 : (firstFrame[action[i]] + animFrame[i]) << 2;
			// Without frame data nothing is drawn, and h keeps its default of 20 for the marks
			// above.
			if (images[img] != null && frames[img] != null && f < frames[img].length)
			{
				h = frames[img][f + 3];
				// Drawn bottom-centred on the projected point and mirrored when the player faces
				// negative x.
				graphics.drawRegion(images[img], frames[img][f], frames[img][f + 1], frames[img][f + 2], h,
						faceX[i] < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, projX - (frames[img][f + 2] >> 1), projY - h,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		if (injuries[i] > 0)
			drawImage(35, projX - 4, projY - h - 10, 0);
		// A team below 0 skips the check; otherwise the side's controlled player gets a yellow
		// arrow above the head.
		if (team >= 0 && controlled[team] == i)
		{
			// the human's player
			graphics.setColor(0xFFFF00);
			drawArrow(-1, projX - 3, projY - h - 5);
		}
	}

	final void drawMarker(int m)
	{
		project(posX[0], posY[0], 0);
		// An ellipse 14 by 8 under the puck, yellow for a goal and blue otherwise.
		graphics.setColor(m == goalMarker ? 0xFFFF00 : 0x2060FF);
		graphics.drawArc(projX - 7, projY - 4, 14, 8, 0, 360);
	}

	// a small map of the rink, then the current message
	final void drawRadar()
	{
		// A 32 by 16 map at the top right, just under the header.
		int w = 32, h = 16, x0 = screenWidth - w - 3, y0 = headerHeight + 12;

		graphics.setColor(0x000040);
		graphics.fillRect(x0, y0, w, h);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(x0, y0, w, h);
		// Drawn from 23 down, so the puck, entity 0, lands on top.
		for (int i = 23; i >= 0; i--)
		{
			if (onField[i])
			{
				graphics.setColor(i == 0 ? 0xFFFFFF : i == 23 ? 0x808080 : playerTeam[i] == 0 ? 0xFF4040 : 0x40A0FF);
				// The rink plus margins, 10240 units long, maps onto 32 pixels; the width plus
				// goal depth, 4608, maps onto 16, with positive y drawn upwards.
				graphics.fillRect(x0 + (w >> 1) + posX[i] * w / ((fieldHalfLength + fieldMargin) << 1) - 1,
						y0 + (h >> 1) - posY[i] * h / ((fieldHalfWidth + goalDepth) << 1) - 1, 2, 2);
			}
		}
		if (messageTimer > 0)
		{
			setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, messageStyle == 3 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
			graphics.setColor(messageStyle == 3 ? 0xFFFF00 : 0xFFFFFF);
			drawText(1, centerX, centerY - 16, messageText, 0);
			// The bold medium font stays set after a message.
			setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}
	}

	// ---- the cup

	final void setupGroups(int n)
	{
		// Fills rows 0 and 1 of the grid with eight consecutive teams after n, wrapping past
		// teamCount; with n 0 they are teams 1 to 4 and 5 to 8.
		for (int k = 0; k < 8; k++)
			groups[k & 3][k >> 2] = (n + k) % teamCount + 1;
	}

	final void clearGroups()
	{
		// A new empty grid; nTeamGroup is the next team to place.
		groups = new int[4][4];
		nTeamGroup = 1;
		xSel = 0;
		ySel = 0;
	}

	final void resetTournament()
	{
		clearGroups();
		choosingSize = true;
		editingGroups = browsingGroups = placingTeam = choosingGroup = cupPause = cupWon = cupLost = skipMatch = false;
		cupSizeChoice = 1;
		round = 0;
		roundTeams = 8;
		group = 1;
		scrollY = 0;
		winners = new int[4];
		// Clears team numbers 0 to teamCount, which the 17-entry tables cover for 16 teams.
		for (int t = 0; t <= teamCount; t++)
		{
			tablePlayed[t] = tableWon[t] = tableDrawn[t] = tableLost[t] = tableGoalsFor[t] = tableGoalsAgainst[t] = 0;
			knockedOut[t] = false;
		}
	}

	// round 4 pairs the columns of the draw, each later round the winners of fixtures 2i and 2i+1
	final void setupRound(int r)
	{
		round = r;
		// 8, 4 and 2 teams for rounds 4, 5 and 6; a round 7 leaves 1.
		roundTeams = 8 >> (r - 4);
		for (int i = 0; i < 4; i++)
		{
			// Fixtures past half of roundTeams are left empty (0); round 4 pairs rows 0 and 1 of
			// column i, and round 5 fixture 1 is winners[2] against winners[3].
			fixtures[0][i] = i >= roundTeams >> 1 ? 0 : r == 4 ? groups[i][0] : winners[i << 1];
			fixtures[1][i] = i >= roundTeams >> 1 ? 0 : r == 4 ? groups[i][1] : winners[(i << 1) + 1];
			results[0][i] = results[1][i] = 0;
			// The fixture with the user's team becomes the match to play.
			if (fixtures[0][i] == userTeam || fixtures[1][i] == userTeam)
			{
				selectedTeams[0] = fixtures[0][i];
				selectedTeams[1] = fixtures[1][i];
			}
		}
	}

	final void storeResult(int i)
	{
		int t1 = fixtures[0][i], t2 = fixtures[1][i];

		results[0][i] = matchScore[0];
		results[1][i] = matchScore[1];
		// Both teams get a game and the goals for and against.
		tablePlayed[t1]++;
		tablePlayed[t2]++;
		tableGoalsFor[t1] += matchScore[0];
		tableGoalsAgainst[t1] += matchScore[1];
		tableGoalsFor[t2] += matchScore[1];
		tableGoalsAgainst[t2] += matchScore[0];
		if (matchScore[0] == matchScore[1])
		{
			tableDrawn[t1]++;
			tableDrawn[t2]++;
		}
		// the winner goes on
		winners[i] = matchScore[0] >= matchScore[1] ? t1 : t2;
		int loser = winners[i] == t1 ? t2 : t1;
		if (matchScore[0] != matchScore[1])
		{
			tableWon[winners[i]]++;
			tableLost[loser]++;
		}
		// The loser is out even after a draw, so every fixture removes exactly one team.
		knockedOut[loser] = true;
	}

	// a score from the two loaded rosters' strength and chance
	final void simulateMatch(int t1, int t2, int[] score, boolean knockout)
	{
		// Strength is the sum of the five stats over each loaded roster, side 0 and side 1.
		int[] strength = new int[2];
		for (int s = 0; s < 2; s++)
			for (int k = 0; k < squadSize; k++)
				strength[s] += rosterStatA[s][k] + rosterStatB[s][k] + rosterStatC[s][k] + rosterStatD[s][k] + rosterStatE[s][k];

		score[0] = score[1] = 0;
		// Eight chances per side; each scores when a strength-weighted pick favours the side and a
		// 40% roll passes, so equal teams score about 1.6 each.
		for (int k = 0; k < 8; k++)
		{
			if (random(strength[0] + strength[1]) < strength[0] && random(100) < 40)
				score[0]++;
			if (random(strength[0] + strength[1]) < strength[1] && random(100) < 40)
				score[1]++;
		}
		// A tied knockout gets one more goal for a side picked by strength.
		if (knockout && score[0] == score[1])
			score[random(strength[0] + strength[1]) < strength[0] ? 0 : 1]++;
	}

	// orders the teams of each draw row by won games, then goal difference
	final void computeTables()
	{
		for (int r = 0; r < 4; r++)
		{
			// Row r of the table takes the team from row r of each grid column.
			for (int x = 0; x < 4; x++)
				tableOrder[r][x] = groups[x][r];
			for (int a = 0; a < 4; a++)
			{
				for (int b = a + 1; b < 4; b++)
				{
					int ta = tableOrder[r][a], tb = tableOrder[r][b];
					// Pairwise swaps put more wins first, then the better goal difference.
					if (tableWon[tb] > tableWon[ta]
							|| tableWon[tb] == tableWon[ta] && tableGoalsFor[tb] - tableGoalsAgainst[tb] > tableGoalsFor[ta] - tableGoalsAgainst[ta])
					{
						tableOrder[r][a] = tb;
						tableOrder[r][b] = ta;
					}
				}
			}
		}
	}

	final void setGroup(int g)
	{
		group = g;
	}

	final void drawEuroCup()
	{
		// Rows sit lineHeight - 3 apart, starting just under the header.
		int row = lineHeight - 3, y = headerHeight + 4 + (row >> 1);

		computeTables();
		// Rounds 4 to 6 use texts 58 to 60; any other round uses the cup's menu name.
		drawMenuScreen(round >= 4 && round <= 6 ? texts[54 + round] : texts[18]);
		setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		for (int i = 0; i < roundTeams >> 1; i++, y += row)
		{
			graphics.setColor(fixtures[0][i] == userTeam || fixtures[1][i] == userTeam ? 0xFFFF00 : 0xFFFFFF);
			drawText(0, 6, y, new StringBuffer().append(texts[fixtures[0][i]]).append(" - ").append(texts[fixtures[1][i]]).toString(), 1);
			// A result shows only once a goal is counted, so a 0-0 shows no score.
			if (results[0][i] + results[1][i] > 0)
				drawText(0, screenWidth - 6, y, new StringBuffer().append(results[0][i]).append('-').append(results[1][i]).toString(), -1);
		}

		// the table of the shown draw row, scrolled sideways
		graphics.setClip(3, y - (row >> 1), screenWidth - 6, screenHeight - statusHeight - y);
		graphics.setColor(0x80C0FF);
		drawText(0, 70 + scrollY, y, texts[68], 1);
		// group 1 to 4 picks the table row shown; empty slots (team 0) are skipped.
		for (int k = 0; k < 4 && group > 0 && group <= 4; k++)
		{
			int t = tableOrder[group - 1][k];
			if (t == 0)
				continue;
			y += row;
			graphics.setColor(t == userTeam ? 0xFFFF00 : 0xFFFFFF);
			drawText(0, 6 + scrollY, y, texts[t], 1);
			drawText(0, 70 + scrollY, y, new StringBuffer().append(tablePlayed[t]).append("  ").append(tableWon[t]).append("  ")
					.append(tableLost[t]).append("  ").append(tableGoalsFor[t]).append("  ").append(tableGoalsAgainst[t]).toString(), 1);
		}
		// Clears the clip before the status bar.
		resetClip();
		drawSoftkeys(texts[46], texts[48]);
	}

	final void updateCupStatus()
	{
		// The cup is lost once the user's team is knocked out, and won when fewer than two teams
		// remain and it is still in.
		cupLost = knockedOut[userTeam];
		cupWon = !cupLost && roundTeams < 2;
	}

	final void drawWinnerCup(int t)
	{
		drawCupEnd(t, texts[66]);
	}

	final void drawLoserCup(int t)
	{
		drawCupEnd(t, texts[67]);
	}

	final void drawCupEnd(int t, String title)
	{
		drawMenuScreen(title);
		// The team's big flag is drawn centred above its name.
		loadFlag(t, centerX, centerY - 24, Graphics.HCENTER | Graphics.TOP, true, true);
		setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setColor(0xFFFFFF);
		drawText(1, centerX, centerY + 12, texts[t], 0);
		drawSoftkeys(texts[37], "");
	}

	final void drawCupSelectFlag()
	{
		drawMenuScreen(texts[70]);
		setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// First the cup size is picked with left and right; after that the draw grid is shown.
		if (choosingSize)
		{
			graphics.setColor(0xFFFF00);
			drawText(1, centerX, centerY, texts[51 + cupSizeChoice], 0);
			drawText(1, 10, centerY, "<", 1);
			drawText(1, screenWidth - 10, centerY, ">", -1);
		}
		else
		{
			for (int k = 0; k < 8; k++)
			{
				// The eight slots form 4 columns, 26 pixels apart, and 2 rows, 18 apart.
				int x = 14 + (k & 3) * 26, y = headerHeight + 10 + (k >> 2) * 18;
				graphics.setColor(0x304070);
				graphics.fillRect(x - 1, y - 1, 18, 13);
				loadFlag(groups[k & 3][k >> 2], x, y, 0, true, false);
				// The cursor frame shows except while a team is being placed and neither browsing
				// nor placing is set.
				if ((browsingGroups || placingTeam || !editingGroups) && (k & 3) == xSel && k >> 2 == ySel)
				{
					graphics.setColor(0xFFFF00);
					graphics.drawRect(x - 3, y - 3, 21, 16);
				}
			}
			// below the grid: the team to place, the team under the cursor, or the question which one is the user's
			int t = editingGroups ? nTeamGroup : groups[xSel][ySel];
			// The big flag and name sit under the grid, with the prompt text above them.
			int y = headerHeight + 54;
			loadFlag(t, centerX, y, Graphics.HCENTER | Graphics.TOP, true, true);
			graphics.setColor(0xFFFFFF);
			drawText(1, centerX, y + 30, texts[t], 0);
			graphics.setColor(0x80C0FF);
			if (editingGroups || !browsingGroups)
				drawText(1, centerX, y - 6, texts[editingGroups ? 57 : 51], 0);
		}
		drawSoftkeys(texts[36], texts[35]);
	}
}
