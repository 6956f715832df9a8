/*
 * Runs one match-three level and the screens around it. update() is an endless loop: it advances
 * the numeric state, its step and, during play, the phase, then reads keys and sleeps, and it
 * returns a new screen object only when leaving. paint() draws from the same fields and changes
 * none of them except the wildcard snapshot. A move flows from trySwap through findMatches or
 * clearWildcard, then a burst animation, then gravity and refill, and back to a match search until
 * none is found. Enemy levels add projectiles from matches, hitBosses damage, and enemy attacks
 * that suspend play through state 12 and restore the saved step and phase. The constructor loads
 * the level tables; resetGame later picks the goal and limits and builds a board that has a move.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Match-three puzzle screen: a 7x7 board stored row-major in board[] (cell = row * 7 + col),
 * driven by the state machine in update() and painted by paint(). Tile values 1..8 are live
 * kinds, 0 is empty, negative is cleared but still drawn, 9 marks the wildcard cell, and bit 0x10
 * briefly flags matched cells inside findMatches().
 */
public final class GameScreen extends BaseCanvas
{
	/**
	 * Banner and intro counter: states 4 and 6 advance it to 10 while the banner drops, and state
	 * 7 advances it until the per-kind intro animation has played.
	 */
	private int introFrame = 0;
	/**
	 * Incremented once per update pass; many animations test its parity or tick % n, so it sets
	 * the rhythm of blinking and hopping.
	 */
	private int tick = 0;
	private int cursorBlink = 0;
	private int elapsedTicks = 0;
	/**
	 * Per-enemy animation counter: bossState 1 counts it up to 3 and bossState 2 up to 9, and
	 * paint alternates the hurt frame on its parity.
	 */
	private int[] enemyHitFrame = {0, 0, 0};
	private int slideFrame = 0;
	private int attackFrame = 0;
	/**
	 * Result count-up position 0..10; paint scales the shown time and score by resultProgress /
	 * 10.
	 */
	private int resultProgress = 0;
	/**
	 * Pause counter in result step 4, before the level and score are committed.
	 */
	private int resultPause = 0;
	/**
	 * Points from the last findMatches call, 10 per triple found.
	 */
	private int matchPoints = 0;
	/**
	 * 10 points per unused second, computed in result step 0 and added to the score in step 4.
	 */
	private int timeBonus = 0;
	/**
	 * Set by the key handling at the end of an update pass and consumed by the state that waits
	 * for confirmation on a later pass.
	 */
	private boolean confirmPressed = false;
	/**
	 * Set when the time runs out; stops result state 13 from continuing to the next level.
	 */
	private boolean timeUp = false;
	private boolean matchFound = false;
	/**
	 * Set by trySwap or by an activated wildcard; phase 0 turns it into a resolution starting at
	 * phase 1.
	 */
	private boolean swapPending = false;
	/**
	 * True from the start of a resolution until a match search finds nothing; it blocks input,
	 * hides the cursor and stops the wildcard's kind cycling.
	 */
	private boolean resolving = false;
	/**
	 * Total levels in the mode. It is also the row count of levelData and the length of tileKinds,
	 * and it decides when state 4 replaces state 6.
	 */
	private int levelCount = MainGame.levelsPerTopic * MainGame.topicCount;
	/**
	 * Help text for state 10, wrapped to 168 pixels; helpHeight adds 24 pixels of padding to the
	 * line heights.
	 */
	private String[] helpLines = BaseCanvas.wrapText(MainGame.strings[10], 168);
	private int lineHeight = BaseCanvas.rowHeight(true);
	private int helpLineCount = helpLines.length;
	private int helpWidth = 192;
	private int helpHeight = helpLineCount * lineHeight + 24;
	/**
	 * Seconds used in this level. The time bar, the grade, the time bonus and the time-up check
	 * all compare it with timeLimit, and an enemy time drain adds to it directly.
	 */
	private int elapsedTime;
	private int boardX = 0;
	private int boardY = 0;
	/**
	 * Set in loadLevels to boardY + 168, seven rows of 24 pixels; paint hides rows outside
	 * boardY..boardBottom while the board slides.
	 */
	private int boardBottom;
	private short[] board = new short[49];
	/**
	 * Per cell, 1 when the cell's row held a triple and 2 when its column did, in the enemy goal;
	 * cleared after every refill.
	 */
	private short[] matchDirection = new short[49];
	/**
	 * Flying blocks as int[3] {direction, column, row}. Direction 0 moves up, 1 down, 2 left and 3
	 * right, one cell per play pass. The column or row can reach -1 at the left or top edge.
	 */
	private Vector projectiles = new Vector<>();
	/**
	 * Copy of the board drawn while shuffleFrame is nonzero, so the old tiles stay on screen while
	 * fillBoard builds the new board.
	 */
	private short[] boardSnapshot = new short[49];
	/**
	 * Per cell, four distinct indices into burstOffsets chosen in findMatches; paint draws the
	 * first three as particles.
	 */
	private int[][] burstParticles = new int[49][4];
	/**
	 * matchedLines[0][row] and matchedLines[1][column] mark lines that held a triple since the
	 * last refill. They limit projectiles to one pair per line and decide which lines hitBosses
	 * counts.
	 */
	private boolean[][] matchedLines = new boolean[2][7];
	/**
	 * Cleared tiles per kind, indexed by tile value 1..8; matching does not use slot 0, and nine
	 * slots make room for kind 8.
	 */
	private short[] clearedCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Tiles of each kind to clear for goal 1; fillBoard caps it at 99 so it fits the two-digit
	 * counters.
	 */
	private int clearTarget = 0;
	/**
	 * Seconds allowed. This first value depends on the mode, and resetGame replaces it with column
	 * 0 of the level's row.
	 */
	private short timeLimit = (short) (MainGame.gameMode == 0 ? 150 : 90);
	/**
	 * Number of tile kinds per level, read from column 1 of each level row; new tiles are drawn
	 * from 1..kinds.
	 */
	private short[] tileKinds = new short[levelCount];
	/**
	 * Milliseconds that count as one second of elapsedTime; resetGame sets it to 1000.
	 */
	private int secondLength = 500;
	/**
	 * Board cell under the cursor, 0..48; fillBoard puts it at 24, the centre.
	 */
	private int cursor;
	/**
	 * Cell picked for a swap, or -1 when none is picked. While it is set, cursor moves do not wrap
	 * at the edges, which keeps a swap between true neighbours.
	 */
	private int selected = -1;
	/**
	 * Count of triples found. It is reset while the wildcard cycles and capped at 9 when a shuffle
	 * begins.
	 */
	private int comboCount = 0;
	/**
	 * Cell holding the wildcard value 9, or -1 when none is on the board; while it is set,
	 * noMovesLeft reports that a move exists.
	 */
	private int wildcardIndex = -1;
	/**
	 * Kind the wildcard currently shows, cycled through 1..kinds on even ticks; shownWildcardTile
	 * is the copy paint took, and clearWildcard uses that copy.
	 */
	private int wildcardTile = 0;
	private int shownWildcardTile = 0;
	/**
	 * 0 while the wildcard cycles, 1 after fire is pressed on it, 2 once phase 0 has queued its
	 * clearing; phase 1 clears the wildcard and resets this to 0.
	 */
	private int wildcardState = 0;
	/**
	 * Frames left of the low-time warning; set to 2 when an alert fires and counted down in phase
	 * 0.
	 */
	private int warningFrames = 0;
	/**
	 * Shuffle animation frame: 0 is off and 1 builds a new board. Frames 1 and 2 draw the old
	 * tiles dimmed, frame 3 starts the burst, and frames 3 and 4 draw empty cells.
	 */
	private int shuffleFrame = 0;
	/**
	 * Even-tick countdown set to 2 when only one kind is left to clear; it forces redraws while it
	 * runs and blocks a new wildcard.
	 */
	private int hintFrames = 0;
	private boolean sliding = false;
	private boolean paused = false;
	/**
	 * Time of the last counted second. A value of 0 makes phase 0 restart timing on its next pass,
	 * so time spent paused or resolving is not counted.
	 */
	private long lastSecondTime = 0L;
	/**
	 * Urgency from the tenths of time left: 3 at 1 or less, 2 at 3 or less, 1 at 5 or less, else
	 * 0. Rising to a higher level raises an alert.
	 */
	private int urgencyLevel = 0;
	/**
	 * Play sub-state inside state 9 step 2. 0 waits for a move and counts time; 1 and 5 search for
	 * matches after a swap or a refill; 2 bursts; 3 and 4 drop and refill; 6 shuffles; 7 and 8 end
	 * the level.
	 */
	private int phase = 0;
	/**
	 * True during burst frames; paint then draws sparks over cleared and empty cells.
	 */
	private boolean bursting = false;
	/**
	 * Step within the current state; savedStep and savedPhase hold play's position while state 12
	 * shows an enemy attack.
	 */
	private short step = 0;
	private short savedStep = 0;
	private int savedPhase = 0;
	/**
	 * Six particle paths, each with three (x, y) offsets in 6-pixel units for burst frames 3, 4
	 * and 5. paint picks a row by particle and a pair by (slideFrame - 3) * 2.
	 */
	private short[][] burstOffsets = {{0, -1, -1, -5, -3, 7}, {-1, 0, -3, -4, -6, 8}, {-1, 1, -5, -3, -10, 9},
			{1, -1, 2, -5, 4, 7}, {2, 0, 4, -4, 7, 8}, {2, 1, 6, -3, 11, 9}};
	/**
	 * Match passes found for the current move; from the second pass on, each adds a chain bonus
	 * and the chain count is shown.
	 */
	private int chain;
	/**
	 * Sum of the chains longer than one; at 10 or more it can spawn a wildcard, which resets it to
	 * 0.
	 */
	private int chainTotal;
	private int chainBonus;
	private boolean showChain;
	/**
	 * One row per level. Each stage uses its own 14-column slice, selected by stage * 14 when
	 * there is more than one stage. Column 0 is the time limit, column 1 the kind count, and
	 * goalSlices places the goal values.
	 */
	private int[][] levelData;
	/**
	 * Enemy rows, used by enemy index minus 1: column 0 is the sprite frame, 1 the skill row plus
	 * 1, 2 the health, 3 the walking speed, 4 the attack countdown and 5 the countdown added per
	 * hit.
	 */
	private int[][] bossData;
	/**
	 * Skill rows: column 0 holds the seconds added by a time drain, 1 the reverse duration and 2
	 * the fog duration; the durations count down every tenth tick.
	 */
	private int[][] skillData;
	/**
	 * 0 scores points, 1 clears each kind, 2 counts triples per row, 3 defeats enemies. It chooses
	 * the HUD, the win test and which goalSlices pair fills goalValues.
	 */
	private int goal;
	/**
	 * (first column, count) pairs per goal: goal 0 reads column 2, goal 1 column 3, goal 2 columns
	 * 4-10 and goal 3 columns 11-13.
	 */
	private short[] goalSlices;
	/**
	 * Goal counters copied from the level row: points left, the kind target, per-row counts, or
	 * enemy indices, where -1 marks an absent or defeated enemy.
	 */
	private int[] goalValues;
	private int[] bossHealth;
	private int[] bossCountdown;
	/**
	 * Enemy anchors as (x, y) pairs in 6-pixel units: enemy 0 at (42, 12) above the board, enemy 1
	 * at (222, 48) to its right, enemy 2 at (6, 192) to its left.
	 */
	private short[] bossBase;
	/**
	 * Walking offsets in pixels. Enemy 0 uses its x slot and the others their y slot, each moving
	 * between 0 and 144. Enemy 2's y offset is negated when drawn, so it walks upward.
	 */
	private short[] bossOffset;
	/**
	 * Position of each enemy's countdown digits relative to its sprite, in 6-pixel units.
	 */
	private short[] bossLabelOffset;
	private boolean quit;
	private boolean newHighScore;
	private boolean unlockedNext;
	/**
	 * Walking direction per enemy; it flips at each end of the 0..144 range.
	 */
	private boolean[] bossForward;
	/**
	 * Set when a drain hits; cleared once timeDrainTimer drops below 0, which also ends the time
	 * bar's blinking.
	 */
	private boolean timeDrain;
	private boolean reverseAttack;
	private boolean fogAttack;
	/**
	 * Set each counted second in mission mode while elapsedTime sits one second below a grade
	 * limit; paint then blinks the bar.
	 */
	private boolean thresholdBlink;
	/**
	 * 0 normal, 1 hit, 2 defeated and flashing, 3 removed; play advances it together with
	 * enemyHitFrame.
	 */
	private short[] bossState;
	/**
	 * Grade limits as percentages of timeLimit; finishing below the first limit gives grade 1.
	 */
	private int[] gradeLimits;
	/**
	 * Per enemy, its loaded skill values: [0] seconds of drain, [1] remaining reverse time and [2]
	 * remaining fog time.
	 */
	private int[][] bossSkills;
	private int bossCount;
	private int reverseBoss;
	private int fogBoss;
	/**
	 * Number of even-tick passes the bar blinks after a time drain.
	 */
	private int timeDrainLength;
	private int timeDrainTimer;
	/**
	 * Slide steps the attack icons need; iconSlide holds the offset for each step.
	 */
	private int iconSteps;
	private int reverseIconStep;
	private int fogIconStep;
	private int[] iconSlide;
	/**
	 * Background index currently loaded; -1 forces a reload and a music restart at the next start
	 * of play.
	 */
	private int loadedBackground;
	/**
	 * Grade of the finished level from computeGrade, shown on the result screen.
	 */
	private short grade;
	private int reverseFrame;
	/**
	 * Four corner pieces of the reversed-controls overlay, each with eight (x, y) frames in
	 * 6-pixel units.
	 */
	private int[][] reversePath;
	private int[][] fogStart;
	/**
	 * Live fog counters, column first, advanced and reset by updateFog.
	 */
	private int[][] fog;
	/**
	 * Draw order of the enemies in the attack fly-by.
	 */
	private int[] flyOrder;
	/**
	 * Per enemy, eleven (x, y) pixel positions, one per attack frame.
	 */
	private int[][] flyPath;
	/**
	 * Diameter of the attack ring for each attack frame.
	 */
	private int[] ringSizes;
	/**
	 * Screen state: 0 and 1 load, 2 leaves for the menu, 3 is time over, 4 and 6 level completed,
	 * 7 level information, 9 play, 10 help, 11 and 13 results, 12 enemy attack.
	 */
	private int state;

	/**
	 * Draws one frame from the current fields. It draws the panel background or frame; in board
	 * states, the HUD, board, goal panel and projectiles; then a per-state overlay and the soft
	 * keys; and on information screens, the blinking prompt. Any exception ends the frame
	 * silently.
	 */
	protected final void paint(Graphics g)
	{
		// The wildcard's shown kind is copied once per frame, so every cell in the frame, and the
		// clearWildcard that follows, use the same value even though play changes wildcardTile
		// between frames.
		shownWildcardTile = wildcardTile;
		try
		{
			// States 7, 11 and 13 are full-panel information screens, so they get the frame
			// instead of the board background and skip the HUD.
			if (state != 7 && state != 13 && state != 11)
				BaseCanvas.drawImage(g, MainGame.background, MainGame.marginX, MainGame.marginY);
			else
				MainGame.drawFrame(g, MainGame.originX, MainGame.originY);
			if (state != 7 && state != 13 && state != 11)
			{
				int barWidth;
				if (elapsedTime > 0)
				{
					// The bar is 126 pixels at the limit: with a limit of 90 and 45 seconds used,
					// 126 * 45 / 90 = 63, which the even step below turns into 62.
					barWidth = 126 * elapsedTime / timeLimit;
					if (barWidth > 126) barWidth = 126;
				}
				else barWidth = 0;
				//limit on every 2nd pixel
				if (barWidth % 2 > 0) barWidth--;
				short barColor;
				pickColor:
				{
					if (MainGame.gameMode == 0)
					{
						// Colour 10 shows while the drain timer runs and is even, or while
						// thresholdBlink is set on an even tick, so both cases blink. Otherwise
						// the colour is 7, 8 or 9 for the first grade not yet passed. With a limit
						// of 150 and 80 seconds used, 80 is not below 75 but is below 105, giving
						// 8.
						if ((timeDrainTimer < 0 || timeDrainTimer % 2 != 0) && (!thresholdBlink || tick % 2 != 0))
						{
							for (int i = 0; i < gradeLimits.length; i++)
							{
								if (elapsedTime < timeLimit * gradeLimits[i] / 100)
								{
									barColor = (short) (i + 7);
									break pickColor;
								}
							}
							barColor = 9;
						}
						else barColor = 10;
					}
					else barColor = 7;
				}
				// Time bar starting at x 63; outside mission mode it keeps colour 7.
				MainGame.drawTiledRegion(g, 11, barColor, MainGame.marginX + 63, MainGame.marginY + 234, MainGame.marginX + 63 + barWidth, 0); //counter
				MainGame.tiles[10].drawFrame(g, 6, MainGame.marginX + 18, MainGame.marginY + 9);
				// Score drawn with as many digits as it has, so no padding.
				drawNumber(g, String.valueOf(MainGame.score), String.valueOf(MainGame.score).length(), 0, 11, 0, 63, 9, "");
				MainGame.tiles[11].drawFrame(g, MainGame.gameMode == 0 ? 25 : 24, MainGame.marginX + 168, MainGame.marginY + 9);
				if (MainGame.gameMode == 0)
				{
					// Mission levels show two digits split from level - 1 by topicCount, joined by
					// a hyphen; other modes show the level as a padded two-digit number.
					MainGame.tiles[0].drawFrame(g, 11 + (MainGame.level - 1) / MainGame.topicCount + 1, MainGame.marginX + 216, MainGame.marginY + 9);
					MainGame.tiles[0].drawFrame(g, 21, MainGame.marginX + 228, MainGame.marginY + 9); //large hyphen
					MainGame.tiles[0].drawFrame(g, 11 + (MainGame.level - 1) % MainGame.topicCount + 1, MainGame.marginX + 240, MainGame.marginY + 9);
				}
				else drawNumber(g, String.valueOf(MainGame.level), 2, 0, 11, 0, 216, 9, "");
				BaseCanvas.drawTiledSheet(g, MainGame.tiles[11], 27, MainGame.marginX + 42, MainGame.marginY + 48, 180, 180);
				MainGame.drawHeaderBar(g, 11, 4, MainGame.marginX + 60, MainGame.marginY + 234, 132); //frame of the counter
				MainGame.tiles[10].drawFrame(g, 4, MainGame.marginX + 24, MainGame.marginY + 234);
				//total minutes and seconds
				drawNumber(g, String.valueOf(elapsedTime / 60), 2, 0, 11, 0, 192, 234, "");
				MainGame.tiles[0].drawFrame(g, 23, MainGame.marginX + 216, MainGame.marginY + 234); //colon
				drawNumber(g, String.valueOf(elapsedTime % 60), 2, 0, 11, 0, 222, 234, "");
				if (MainGame.gameMode == 0)
				{ //time thresholds
					// Grade markers sit where the first two limits fall on the bar: with a limit
					// of 150 and 50 percent, 126 * (75 - 1) / 150 = 62, minus 2 gives x 63 + 60.
					MainGame.tiles[11].drawFrame(g, 11, MainGame.marginX + 63 + (126 * (timeLimit * gradeLimits[0] / 100 - 1) / timeLimit - 2), MainGame.marginY + 234);
					MainGame.tiles[11].drawFrame(g, 11, MainGame.marginX + 63 + (126 * (timeLimit * gradeLimits[1] / 100 - 1) / timeLimit - 2), MainGame.marginY + 234);
				}

				//GAME AREA
				int drawState = state;
				// Locals hold the values this frame may override per cell; burst in particular is
				// switched on for every cell in shuffle frame 3 without touching the field.
				int blink = cursorBlink;
				boolean burst = bursting;
				int dx = boardX;
				int dy = boardY;
				int[] particles = new int[4];
				// While sliding, the board shifts 24 pixels per slide frame: down in state 3 and
				// up in state 6. In state 9 it starts 168 pixels above its place and reaches it at
				// frame 7.
				if (sliding)
				{
					switch (state)
					{
						case 3:
							dy += 24 * slideFrame;
							break;
						case 6:
							dy -= 24 * slideFrame;
							break;
						case 9:
							dy -= 24 * (7 - slideFrame);
							break;
						default:
							break;
					}
				}
				int cell = 0;
				while (cell < 49)
				{
					int tile;
					// During a shuffle the snapshot is drawn and particles keeps its previous
					// array, and no wildcard substitution happens.
					if (shuffleFrame > 0) tile = boardSnapshot[cell];
					else
					{
						tile = board[cell];
						particles = burstParticles[cell];
						// The wildcard cell shows the cycling kind; during play it uses the
						// cleared frame set unless a burst is on.
						if (wildcardIndex >= 0 && tile == 9) //random white points
						{
							tile = shownWildcardTile;
							if (state == 9 && !burst) tile = -shownWildcardTile;
						}
					}
					if (sliding) // animation of falling / raising area
					{
						switch (drawState)
						{
							// In state 6 every live tile uses its cleared frame while the board
							// slides away.
							case 6:
								if (tile > 0) tile = -tile;
								break;
							default:
								break;
						}
					}
					else if (drawState == 9 && shuffleFrame > 0) //animated change
					{
						// Shuffle frames 1 and 2 draw the old tiles dimmed; frame 3 turns on
						// bursts, and frames 3 and 4 leave every cell empty.
						if (shuffleFrame < 3) //frames 1 and 2
						{
							if (tile > 0) tile = -tile;
						}
						else
						{
							if (shuffleFrame == 3) burst = true;
							tile = 0;
						}
					}

					//draw only in the area if animating
					if (!sliding || dy >= boardY && dy < boardBottom)
					{
						// Cells are drawn only when the board is not sliding or when the row's y
						// lies within boardY..boardBottom, which hides rows that have slid outside
						// the board. Tile 3 draws frame 2, and tile -3 draws frame 10.
						if (tile != 0)
						{
							//positive tiles use frames 0 - 7, cleared ones 8 - 15
							MainGame.tiles[4].drawFrame(g, Math.abs(tile) - 1 + (tile > 0 ? 0 : 8), MainGame.marginX + dx, MainGame.marginY + dy);
						}
						// Burst effects go on cleared and empty cells. The spark frames 20-23 play
						// for slide frames 1 to 4, and particles show from frame 3, where
						// burstOffsets pairs 0-2 apply.
						if (burst && tile <= 0)
						{
							if (slideFrame - 1 >= 2)
							{
								for (int j = 0; j < 3; j++)
								{
									// Particle j moves along its burstOffsets row: at slide frame
									// 4 it uses entries 2 and 3 of that row, times 6 pixels.
									MainGame.tiles[11].drawFrame(g, 37 + particles[j],
											MainGame.marginX + dx + burstOffsets[particles[j]][slideFrame - 3 << 1] * 6,
											MainGame.marginY + dy + burstOffsets[particles[j]][(slideFrame - 3 << 1) + 1] * 6);
								}
							}
							if (slideFrame - 1 <= 3) MainGame.tiles[11].drawFrame(g, 20 + (slideFrame - 1), MainGame.marginX + dx, MainGame.marginY + dy);
						}
					}
					// The cursor shows only while play accepts input; frame 2 marks a selection,
					// otherwise it blinks between frames 0 and 1.
					if (cell == cursor && state == 9 && !resolving && !swapPending && shuffleFrame <= 0 && !sliding && !paused)
						MainGame.tiles[11].drawFrame(g, selected == -1 ? blink % 2 : 2, MainGame.marginX + dx, MainGame.marginY + dy); //cursor

					dx += 24;
					cell++;
					// Every seventh cell starts a new row 24 pixels lower.
					if (cell % 7 == 0)
					{
						dx = boardX;
						dy += 24;
					}
				}

				switch (goal)
				{
					case 0: //points to collect
						// The points goal is centred from its digit count at 12 pixels each, with
						// the icon 30 pixels before the digits.
						MainGame.tiles[11].drawFrame(g, 26, MainGame.marginX + (234 - String.valueOf(goalValues[0]).length() * 12) / 2, MainGame.marginY + 30);
						drawNumber(g, String.valueOf(goalValues[0]), String.valueOf(goalValues[0]).length(), 0, 11, 0,
								(234 - String.valueOf(goalValues[0]).length() * 12) / 2 + 30, 30, "");
						break;
					case 1: //tiles of each kind to clear
						BaseCanvas.drawTiledSheet(g, MainGame.tiles[11], 27, MainGame.marginX + 6, MainGame.marginY + 48, 36, 180);
						BaseCanvas.drawTiledSheet(g, MainGame.tiles[11], 27, MainGame.marginX + 222, MainGame.marginY + 48, 36, 180);
						// Kinds 1-4 go in the left column and 5-8 in the right, 42 pixels apart,
						// with their counts 18 pixels below each icon.
						for (int kind = 0; kind < 8; kind++)
						{
							MainGame.tiles[11].drawFrame(g, kind + 12, MainGame.marginX + 6 + (kind / 4 == 0 ? 6 : 222), MainGame.marginY + 60 + kind % 4 * 42); //icons
							// Kinds beyond the level's kind count read as 0 through getRemaining.
							drawNumber(g, String.valueOf(getRemaining(kind + 1)), 2, 0, 11, 0, 6 + (kind / 4 == 0 ? 6 : 222),
									78 + kind % 4 * 42, ""); //number left
							if (kind % 4 < 3) MainGame.tiles[11].drawFrame(g, 36, MainGame.marginX + 6 + (kind / 4 == 0 ? 6 : 222), MainGame.marginY + 90 + kind % 4 * 42); //dash
						}
						break;
					case 2: //matches per row
						BaseCanvas.drawTiledSheet(g, MainGame.tiles[11], 27, MainGame.marginX + 222, MainGame.marginY + 48, 36, 180);
						for (int row = 0; row < 7; row++)
						{
							// Remaining triples wanted in each board row, spaced 24 pixels apart
							// to line up with the board rows.
							drawNumber(g, String.valueOf(goalValues[row]), 2, 0, 11, 0, 228, 60 + row * 24, "");
							if (row < 6) MainGame.tiles[11].drawFrame(g, 36, MainGame.marginX + 228, MainGame.marginY + 72 + row % 7 * 24); //separator
						}
						break;
					case 3: //enemies
					{
						for (int boss = 0; boss < 3; boss++)
						{
							if (goalValues[boss] != -1)
							{
								// The frame 4 places later shows a hit enemy (state 1), or flashes
								// on odd enemyHitFrame values while the enemy is defeated (state
								// 2).
								MainGame.tiles[5].drawFrame(g,
										bossData[goalValues[boss] - 1][0]
										+ (bossState[boss] != 0 && (bossState[boss] != 2 || enemyHitFrame[boss] % 2 != 0) ? 4 : 0),
										MainGame.marginX + bossBase[boss << 1] * 6 + bossOffset[boss << 1],
										MainGame.marginY + bossBase[(boss << 1) + 1] * 6 + bossOffset[(boss << 1) + 1] * (boss == 2 ? -1 : 1));
								int health;
								if (bossHealth[boss] > 0)
								{
									// The 22-pixel health bar scales to the enemy's full health
									// from column 2: 300 of 500 gives 22 * 300 / 500 = 13.
									health = 22 * bossHealth[boss] / bossData[goalValues[boss] - 1][2];
									if (health > 22) health = 22;
								}
								else health = 0;
								MainGame.drawTiledRegion(g, 5, 9, //HP bar
										MainGame.marginX + bossBase[boss << 1] * 6 + bossOffset[boss << 1] + 7,
										MainGame.marginY + 36 + bossBase[(boss << 1) + 1] * 6 + bossOffset[(boss << 1) + 1] * (boss == 2 ? -1 : 1),
										MainGame.marginX + bossBase[boss << 1] * 6 + bossOffset[boss << 1] + 7 + health, 0);
								MainGame.tiles[5].drawFrame(g, 8, MainGame.marginX + bossBase[boss << 1] * 6 + bossOffset[boss << 1],
										MainGame.marginY + 36 + bossBase[(boss << 1) + 1] * 6 + bossOffset[(boss << 1) + 1] * (boss == 2 ? -1 : 1));
								drawNumber(g, String.valueOf(bossCountdown[boss]), 2, 5, 10, 1,
										bossBase[boss << 1] * 6 + bossOffset[boss << 1] + bossLabelOffset[boss << 1] * 6,
										bossBase[(boss << 1) + 1] * 6 + bossOffset[(boss << 1) + 1] * (boss == 2 ? -1 : 1)
										+ bossLabelOffset[(boss << 1) + 1] * 6, "");
							}
						}
						// Overlays are drawn once per enemy slot. The reverse pieces appear at
						// their current frame. The fog draws a dark frame over all 49 cells, plus
						// a light frame on cells whose counter is 0, 2 or 4 while that enemy's fog
						// time is above 1.
						for (int boss = 0; boss < 3; boss++) //visualizing the attack of enemies
						{
							if (reverseAttack)
							{
								for (int corner = 0; corner < 4; corner++)
									MainGame.tiles[8].drawFrame(g, corner, MainGame.marginX + reversePath[corner][reverseFrame << 1] * 6,
											MainGame.marginY + reversePath[corner][(reverseFrame << 1) + 1] * 6);
							}
							if (fogAttack)
							{
								for (int col = 0; col < 7; col++)
								{
									for (int row = 0; row < 7; row++)
									{
										MainGame.tiles[7].drawFrame(g, 6, MainGame.marginX + boardX + col * 24, MainGame.marginY + boardY + row * 24);
										if (bossSkills[boss][2] > 1 && fog[col][row] >= 0 && fog[col][row] % 2 == 0
												&& fog[col][row] < 6)
											MainGame.tiles[7].drawFrame(g, 5, MainGame.marginX + boardX + col * 24, MainGame.marginY + boardY + row * 24);
									}
								}
							}
						}
						// The attack icons follow only during play or an attack.
						if (state != 9 && state != 12 || goal != 3) break;
						//attack icons with their remaining time
						int reverseBar = 0;
						int fogBar = 0;
						if (reverseAttack)
						{
							if (bossSkills[reverseBoss][1] > 0)
							{
								// The reverse icon fills as its time runs out: with a full time of
								// 20 and 5 left, 30 - 30 * 5 / 20 = 23 pixels. The clip shows the
								// right-most reverseBar pixels of the overlay frame.
								reverseBar = 30 - 30 * bossSkills[reverseBoss][1] / skillData[bossData[goalValues[reverseBoss] - 1][1] - 1][1];
								if (reverseBar > 30) reverseBar = 30;
							}
							else reverseBar = 0;
						}
						BaseCanvas.resetClip(g);
						// The icon slides in from the right by iconSlide[step] * 6: 42 pixels out
						// at step 0 and in place from step 4.
						MainGame.tiles[7].drawFrame(g, 7, MainGame.marginX + 222 + iconSlide[reverseIconStep] * 6, MainGame.marginY + 30);
						g.setClip(MainGame.marginX + 222 + (30 - reverseBar), MainGame.marginY + 30, reverseBar, 18);
						MainGame.tiles[7].drawFrame(g, 8, MainGame.marginX + 222, MainGame.marginY + 30);
						BaseCanvas.resetClip(g);
						if (fogAttack)
						{
							if (bossSkills[fogBoss][2] > 0)
							{
								fogBar = 30 - 30 * bossSkills[fogBoss][2] / skillData[bossData[goalValues[fogBoss] - 1][1] - 1][2];
								if (fogBar > 30) fogBar = 30;
							}
							else fogBar = 0;
						}
						// The fog icon slides in from the left in the same way. Until fogIconStep
						// reaches iconSteps its fill follows fogBar; after that the full 30 pixels
						// show.
						MainGame.tiles[7].drawFrame(g, 9, MainGame.marginX + 12 - iconSlide[fogIconStep] * 6, MainGame.marginY + 30);
						g.setClip(MainGame.marginX + 12 + (30 - fogBar), MainGame.marginY + 30, fogIconStep < iconSteps ? fogBar : 30, 18);
						MainGame.tiles[7].drawFrame(g, 10, MainGame.marginX + 12, MainGame.marginY + 30);
						BaseCanvas.resetClip(g);
						break;
					}
					default:
						break;
				}

				// Each block is drawn at its cell, nudged 6 pixels left for directions 0-2 and 6
				// pixels up for directions 0, 2 and 3.
				for (int n = 0; n < projectiles.size(); n++)
				{
					int[] shot = (int[]) projectiles.elementAt(n);
					MainGame.tiles[3].drawFrame(g, shot[0],
							MainGame.marginX + boardX + shot[1] * 24 + (shot[0] <= 1 ? -6 : 0) + (shot[0] == 2 ? -6 : 0),
							MainGame.marginY + boardY + shot[2] * 24 + (shot[0] >= 2 ? -6 : (shot[0] == 0 ? -6 : 0)));
				}
			}

			switch (state)
			{
				case 3: //time over
				{
					// The banner drops 24 pixels per slide frame from 168 pixels above the centre;
					// the screen dims behind it once it lands at frame 7.
					if (slideFrame >= 7) MainGame.dimScreen(g);
					int x = (264 - MainGame.tiles[14].getWidth(1)) / 2;
					int y = (264 - MainGame.tiles[14].getHeight(1)) / 2 - (7 - slideFrame) * 24;
					MainGame.tiles[14].drawFrame(g, 1, MainGame.marginX + x, MainGame.marginY + y);
					break;
				}
				case 4:
				case 6: //level completed
					MainGame.dimScreen(g);
					// Frame 3 shows for state 6 outside mission mode, frame 0 otherwise; the
					// banner drops in 23-pixel steps over the first five intro frames.
					MainGame.tiles[14].drawFrame(g, state != 4 && MainGame.gameMode != 0 ? 3 : 0, MainGame.marginX + 42,
							MainGame.marginY + 117 - (5 - introFrame > 0 ? (5 - introFrame) * 23 : 0));
					break;
				case 7: //level information
				{
					String levelText = String.valueOf(MainGame.level);
					MainGame.drawTiledRegion(g, 2, 0, MainGame.marginX, MainGame.marginY + 42, MainGame.marginX + 264, 0);
					MainGame.tiles[10].drawFrame(g, 2, MainGame.marginX + 84, MainGame.marginY + 42 + 6);
					MainGame.tiles[10].drawFrame(g, MainGame.gameMode == 0 ? 11 : 13, MainGame.marginX + 84, MainGame.marginY + 42 + 24);
					if (MainGame.gameMode == 0)
					{
						// Mission levels show the topic and the level within the topic, split by
						// levelsPerTopic.
						MainGame.tiles[10].drawFrame(g, 16 + (MainGame.level - 1) / MainGame.levelsPerTopic + 1, MainGame.marginX + 150, MainGame.marginY + 42 + 24);
						MainGame.tiles[10].drawFrame(g, 26, MainGame.marginX + 150 + 12, MainGame.marginY + 42 + 24);
						MainGame.tiles[10].drawFrame(g, 16 + (MainGame.level - 1) % MainGame.levelsPerTopic + 1, MainGame.marginX + 150 + 24, MainGame.marginY + 42 + 24);
					}
					else
					{
						if (MainGame.levelSelect)
						{
							// During level selection, arrows point to the neighbouring levels that
							// exist and nudge outward by 3 pixels on alternating thirds of ticks.
							if (MainGame.level > 1)
								MainGame.tiles[10].drawFrame(g, 33, MainGame.marginX + 66 - (tick / 3 % 2 == 0 ? 3 : 0), MainGame.marginY + 42 + 24);
							if (MainGame.level < MainGame.maxLevel[MainGame.gameMode - 1])
								MainGame.tiles[10].drawFrame(g, 34, MainGame.marginX + 180 + (tick / 3 % 2 == 0 ? 3 : 0), MainGame.marginY + 42 + 24);
						}
						drawNumber(g, levelText, 2, 10, 16, 0, 150, 66, "");
					}
					switch (goal)
					{
						case 0:
						{
							int length = String.valueOf(goalValues[0]).length();
							// Centres the icon and the digits; the whole number hops 2 pixels up
							// on one tick in every length + 1.
							int x = (222 - (length * 6 << 1) - 6) / 2;
							MainGame.tiles[10].drawFrame(g, 6, MainGame.marginX + x, MainGame.marginY + 96);
							drawNumber(g, String.valueOf(goalValues[0]), length, 0, 11, 0, x + 42 + 6,
									96 + (tick % (length + 1) == length ? -2 : 0), "");
							break;
						}
						case 1:
						{
							short kinds = tileKinds[MainGame.level - 1];
							// Centres one 24-pixel icon per kind, with no gap between icons.
							int x = (264 - kinds * 24) / 2;
							// Icons hop one at a time: tick % (kinds + 1) picks an icon, or the
							// count below it when the result equals kinds.
							for (int kind = 0; kind < kinds; kind++)
							{
								MainGame.tiles[4].drawFrame(g, kind, MainGame.marginX + x, MainGame.marginY + 84 + (tick % (kinds + 1) == kind ? -3 : 0));
								x += 24;
							}
							// getRemaining(0) passes the kind check and returns clearTarget minus
							// clearedCounts[0], which resetGame has just zeroed, so this shows the
							// per-kind target. The x prefix selects frame 22.
							int countX = (264 - MainGame.tiles[0].getWidth(11) * 7 / 2) / 2;
							drawNumber(g, String.valueOf(getRemaining(0)), 2, 0, 11, 0, countX,
									108 + (tick % (kinds + 1) == kinds ? -2 : 0), "x");
							break;
						}
						case 2:
							MainGame.tiles[10].drawFrame(g, 0, MainGame.marginX + 42, MainGame.marginY + 42 + 48 + (tick % 4 == 3 ? -2 : 0));
							break;
						case 3:
						{
							// Centres the label and the enemies at 42 pixels per enemy: with two
							// enemies x starts at 54, and the enemies sit at 126 and 168.
							int x = (192 - 36 * bossCount - 6 * bossCount) / 2;
							MainGame.tiles[10].drawFrame(g, 1, MainGame.marginX + x, MainGame.marginY + 90);
							x += 72;
							for (int boss = 0; boss < 3; boss++)
							{
								if (goalValues[boss] != -1)
								{
									MainGame.tiles[5].drawFrame(g, bossData[goalValues[boss] - 1][0], MainGame.marginX + x,
											MainGame.marginY + 42 + 42 + (tick % 3 == boss ? -2 : 0));
									x += 42;
								}
							}
							break;
						}
						default:
							break;
					}
					MainGame.drawTiledRegion(g, 2, 0, MainGame.marginX, MainGame.marginY + 132, MainGame.marginX + 264, 0);
					MainGame.tiles[10].drawFrame(g, MainGame.gameMode == 0 ? 3 : 4, MainGame.marginX + (MainGame.gameMode == 0 ? 78 : 114), MainGame.marginY + 132 + 6);
					if (MainGame.gameMode == 0)
					{
						//time limit of each grade
						for (int rank = 0; rank < 3; rank++)
						{
							// Each grade's time is shown as its limit minus 1, the last second
							// still inside it: a limit of 150 at 50 percent gives 75, shown as
							// 1:14.
							MainGame.tiles[10].drawFrame(g, rank + 8, MainGame.marginX + 6 + rank * 84 + 30, MainGame.marginY + 132 + 30);
							int limit = timeLimit * gradeLimits[rank] / 100;
							drawNumber(g, String.valueOf((limit - 1) / 60), 2, 0, 11, 0, 6 + rank * 84 + 18, 198, "");
							MainGame.tiles[0].drawFrame(g, 23, MainGame.marginX + 6 + rank * 84 + 42, MainGame.marginY + 132 + 66);
							drawNumber(g, String.valueOf((limit - 1) % 60), 2, 0, 11, 0, 6 + rank * 84 + 48, 198, "");
						}
						break;
					}
					// Other modes show the plain time limit as minutes and seconds.
					drawNumber(g, String.valueOf(timeLimit / 60), 2, 0, 11, 0, 108, 174, "");
					MainGame.tiles[0].drawFrame(g, 23, MainGame.marginX + 6 + 126, MainGame.marginY + 132 + 42);
					drawNumber(g, String.valueOf(timeLimit % 60), 2, 0, 11, 0, 138, 174, "");
					break;
				}
				case 9: // GAME LOOP
					// The chain number and its sign are centred together as one block, with one
					// extra digit width before the sign.
					if (showChain && chain > 1)
					{
						String chainText = String.valueOf(chain);
						int x = (264 - MainGame.tiles[0].getWidth(0) * (chainText.length() + 1) - MainGame.tiles[0].getWidth(10)) / 2;
						int signY = (264 - MainGame.tiles[0].getHeight(10)) / 2;
						int textY = signY + (MainGame.tiles[0].getHeight(10) - MainGame.tiles[0].getHeight(0)) / 2;
						drawNumber(g, chainText, chainText.length(), 0, 0, 0, x, textY, "");
						int signX = x + MainGame.tiles[0].getWidth(0) * (chainText.length() + 1);
						MainGame.tiles[0].drawFrame(g, 10, MainGame.marginX + signX, MainGame.marginY + signY);
					}
					// A shuffle dims the board and shows its banner until the shuffle ends.
					if (shuffleFrame > 0)
					{
						MainGame.dimScreen(g);
						int x = (264 - MainGame.tiles[14].getWidth(2)) / 2;
						int y = (264 - MainGame.tiles[14].getHeight(2)) / 2;
						MainGame.tiles[14].drawFrame(g, 2, MainGame.marginX + x, MainGame.marginY + y);
					}
					break;
				case 10: //display information about the attack
					BaseCanvas.clearScreen(g, 0);
					drawLines(g, helpLines, helpLineCount, (BaseCanvas.getScreenWidth() - helpWidth) / 2, (BaseCanvas.getScreenHeight() - helpHeight) / 2);
					break;
				case 11:
				case 13: //level result
				{
					// The result counts the remaining time down and the score up as resultProgress
					// goes from 0 to 10. With a score of 1000, a bonus of 300 and progress 5,
					// (1000 + 150) * 5 / 10 = 575 shows; at 10 the sum of 1300 shows.
					int remaining = timeLimit - elapsedTime;
					int top = MainGame.gameMode == 0 ? 42 : 87;
					MainGame.drawTiledRegion(g, 2, 0, MainGame.marginX, MainGame.marginY + top, MainGame.marginX + 264, 0);
					MainGame.drawTiledRegion(g, 2, 1, MainGame.marginX, MainGame.marginY + top, MainGame.marginX + 264, 0);
					MainGame.tiles[10].drawFrame(g, 12, MainGame.marginX + 72, MainGame.marginY + top + 6);
					int shownTime = remaining - remaining * resultProgress / 10;
					MainGame.tiles[10].drawFrame(g, 4, MainGame.marginX + 24, MainGame.marginY + top + 36);
					drawNumber(g, String.valueOf(shownTime / 60), 2, 0, 11, 0, 174, top + 36, "");
					MainGame.tiles[0].drawFrame(g, 23, MainGame.marginX + 198, MainGame.marginY + top + 36);
					drawNumber(g, String.valueOf(shownTime % 60), 2, 0, 11, 0, 204, top + 36, "");
					MainGame.tiles[10].drawFrame(g, 5, MainGame.marginX + 24, MainGame.marginY + top + 60);
					String scoreText = new StringBuffer().append("").append((MainGame.score + timeBonus * resultProgress / 10) * resultProgress / 10)
							.toString();
					// Right-aligns the score in an 84-pixel field after x 144.
					drawNumber(g, scoreText, scoreText.length(), 0, 11, 0, 144 + (84 - 12 * scoreText.length()), top + 60, "");
					if (MainGame.gameMode == 0)
					{
						MainGame.drawTiledRegion(g, 2, 0, MainGame.marginX, MainGame.marginY + 132, MainGame.marginX + 264, 0);
						MainGame.tiles[10].drawFrame(g, 3, MainGame.marginX + 78, MainGame.marginY + 132 + 6);
						MainGame.tiles[10].drawFrame(g, 7 + grade, MainGame.marginX + 6 + 66, MainGame.marginY + 132 + 30);
						drawNumber(g, String.valueOf(elapsedTime / 60), 2, 0, 11, 0, 150, 174, "");
						MainGame.tiles[0].drawFrame(g, 23, MainGame.marginX + 6 + 168, MainGame.marginY + 132 + 42);
						drawNumber(g, String.valueOf(elapsedTime % 60), 2, 0, 11, 0, 180, 174, "");
					}
					break;
				}
				case 12: //enemy attack
					// Step 1 plays five attack frames beside each enemy whose countdown has
					// reached 0.
					if (step == 1)
					{
						for (int boss = 0; boss < 3; boss++)
						{
							if (goalValues[boss] != -1 && bossCountdown[boss] == 0)
							{
								MainGame.tiles[7].drawFrame(g, attackFrame - 1, MainGame.marginX + bossBase[boss << 1] * 6 + bossOffset[boss << 1] - 6,
										MainGame.marginY + bossBase[(boss << 1) + 1] * 6 + bossOffset[(boss << 1) + 1] * (boss == 2 ? -1 : 1) + 3);
							}
						}
						break;
					}
					if (step == 2)
					{
						BaseCanvas.resetClip(g);
						BaseCanvas.setColor(g, 16777215);
						// Nine circles one pixel apart form a thick white ring centred on the
						// screen, its size taken from ringSizes; at attack frame 7 the panel is
						// filled white.
						for (int ring = 0; ring < 9; ring++)
						{
							g.drawArc((BaseCanvas.getScreenWidth() - (ringSizes[attackFrame - 1] - ring)) / 2, (BaseCanvas.getScreenHeight() - (ringSizes[attackFrame - 1] - ring)) / 2,
									ringSizes[attackFrame - 1] - ring, ringSizes[attackFrame - 1] - ring, 0, 360);
						}
						if (attackFrame == 7)
						{
							MainGame.fillArea(g, 16777215, MainGame.marginX, MainGame.marginY, 264, 264);
						}
						// Attacking enemies fly along flyPath, drawn in flyOrder so their overlap
						// is fixed.
						for (int n = 0; n < 3; n++)
						{
							if (goalValues[flyOrder[n]] != -1 && bossCountdown[flyOrder[n]] == 0)
							{
								MainGame.tiles[6].drawFrame(g, bossData[goalValues[flyOrder[n]] - 1][0], MainGame.marginX + flyPath[flyOrder[n]][attackFrame - 1 << 1],
										MainGame.marginY + flyPath[flyOrder[n]][(attackFrame - 1 << 1) + 1]);
							}
						}
					}
					break;
				default:
					break;
			}
			MainGame.drawSoftKeys(g, 0);
			// Information screens get the frame over everything and a prompt that blinks on
			// alternating thirds of ticks.
			if (state == 7 || state == 13 || state == 11)
			{
				MainGame.drawFrame(g, MainGame.originX, MainGame.originY);
				if (tick / 3 % 2 == 0)
				{
					MainGame.drawText(g, MainGame.strings[30], MainGame.marginX + (264 - BaseCanvas.stringWidth(BaseCanvas.currentFont(), MainGame.strings[30])) / 2,
							MainGame.originY + MainGame.panelHeight - 12 - MainGame.fontHeight, 16777215);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the level table for the mode, plus the enemy and skill tables in modes 0 and 3. It
	 * then takes each level's kind count from column 1 of the current stage's slice, places the
	 * board at (48, 54), and leaves the state at 0 so update starts by loading.
	 */
	private void loadLevels()
	{
		switch (MainGame.gameMode)
		{
			case 0:
				readTable("mna", levelData);
				readTable("boss", bossData);
				readTable("sl", skillData);
				break;
			case 1:
				readTable("cek", levelData);
				break;
			case 2:
				readTable("cel", levelData);
				break;
			case 3:
				readTable("ceb", levelData);
				readTable("boss", bossData);
				readTable("sl", skillData);
				break;
			case 4:
				readTable("pkm", levelData);
				break;
			default:
				break;
		}
		for (int i = 0; i < tileKinds.length; i++)
		{
			tileKinds[i] = (short) levelData[i][1 + (MainGame.stageCount > 1 ? MainGame.stage * 14 : 0)];
		}
		boardX = 48;
		boardY = 54;
		boardBottom = boardY + 168;
		state = 0;
		step = 0;
	}

	/**
	 * Runs the screen until it hands over. Each pass runs one step of the current state,
	 * increments tick, and maps the key read since the last pass onto confirmPressed, cursor moves
	 * or the pause menu. It then sleeps for delay milliseconds, 100 unless a step sets another
	 * value. The returned object is the next screen.
	 */
	protected final BaseCanvas update()
	{
		BaseCanvas.clearKeys();
		while (true)
		{
			boolean redraw = false;
			int delay = 100;
			switch (state)
			{
				// Loading resets the animation counters and hides both soft keys, then moves to
				// the level information screen, whose step 0 calls resetGame.
				case 0:
				case 1: //loading
					introFrame = 0;
					slideFrame = 0;
					resultProgress = 0;
					resultPause = 0;
					sliding = false;
					MainGame.leftCommand = -1;
					MainGame.rightCommand = -1;
					BaseCanvas.setCommands(MainGame.leftCommand, MainGame.rightCommand, 16777215, 8421504, 6);
					state = 7;
					step = 0;
					break;
				case 2:
					return new MenuScreen(1);
				case 3: //time over
					// Time over: step 0 starts the slide and hides the soft keys, step 1 plays the
					// sound and step 2 slides for 7 frames. Step 3 waits for confirmation, then
					// goes to the score screen in mission mode or to the result otherwise.
					switch (step)
					{
						case 0:
							sliding = true;
							timeUp = true;
							step++;
							redraw = true;
							MainGame.leftCommand = -1;
							MainGame.rightCommand = -1;
							BaseCanvas.setCommands(MainGame.leftCommand, MainGame.rightCommand, 16777215, 8421504, 6);
							break;
						case 1:
							step++;
							MainGame.sounds[7].play(1);
							break;
						case 2:
							if (slideFrame < 7) slideFrame++;
							else step++;
							redraw = true;
							break;
						case 3:
							if (confirmPressed)
							{
								step = 0;
								confirmPressed = false;
								if (MainGame.gameMode == 0)
								{
									return new ScoreScreen(0);
								}
								state = 13;
							}
							break;
						default:
							break;
					}
					break;
				case 4:
				case 6: //level completed
					switch (step)
					{
						case 0:
							step++;
							redraw = true;
							introFrame = 0;
							MainGame.leftCommand = -1;
							MainGame.rightCommand = -1;
							BaseCanvas.setCommands(MainGame.leftCommand, MainGame.rightCommand, 16777215, 8421504, 6);
							break;
						case 1:
							step++;
							MainGame.sounds[6].play(1);
							break;
						case 2:
							// The banner drops over 10 passes, 150 ms for the first and 80 ms for
							// the rest, before confirmation is read.
							if (introFrame < 10)
							{
								if (introFrame > 0 && introFrame < 10) delay = 80;
								else delay = 150;
								introFrame++;
								redraw = true;
								break;
							}
							if (confirmPressed)
							{
								confirmPressed = false;
								// State 4 follows the last level. While unlockedStage is below the
								// stage count, the next stage unlocks when unlockedStage and stage
								// are both below 2, the next stage's first slot is locked and slot
								// 16 of this stage is set. Mission mode then opens the first two
								// slots of unlockedStage, may set allUnlocked and saves. State 6
								// in mission mode instead opens slot level + 1 of this stage and
								// saves.
								if (state == 4)
								{
									if (MainGame.unlockedStage < MainGame.stageCount)
									{
										if (MainGame.unlockedStage < 2 && MainGame.stage < 2 && !MainGame.unlocked[MainGame.stage + 1][0] && MainGame.unlocked[MainGame.stage][16])
										{
											MainGame.unlockedStage++;
											unlockedNext = true;
										}
										if (!MainGame.allUnlocked && MainGame.gameMode == 0)
										{
											MainGame.unlocked[MainGame.unlockedStage][0] = true;
											MainGame.unlocked[MainGame.unlockedStage][1] = true;
											if (!MainGame.allUnlocked && MainGame.unlockedStage == 2 && MainGame.unlocked[MainGame.stageCount - 1][16])
											{
												MainGame.allUnlocked = true;
											}
											MainGame.syncSaveData(true);
										}
									}
								}
								else if (MainGame.gameMode == 0)
								{
									MainGame.unlocked[MainGame.stage][MainGame.level + 1] = true;
									MainGame.syncSaveData(true);
								}
								step = 0;
								introFrame = 0;
								state = 13;
							}
							break;
						default:
							break;
					}
					break;
				case 7: //level information
					switch (step)
					{
						case 0: //loading
							step++;
							resetGame();
							break;
						case 1:
							// Shifting binds after the addition, so the limit is (kinds + 1) * 2:
							// with 5 kinds the intro runs until introFrame passes 12, after which
							// confirmation starts play.
							if (introFrame <= tileKinds[MainGame.level - 1] + 1 << 1)
							{
								introFrame++;
								redraw = true;
								break;
							}
							if (confirmPressed)
							{
								confirmPressed = false;
								state = 9;
								sliding = true;
								step = 0;
								setSoftKeys(MainGame.strings[20], "");
								MainGame.leftCommand = 0;
								MainGame.rightCommand = -1;
								BaseCanvas.setCommands(MainGame.leftCommand, MainGame.rightCommand, 16777215, 8421504, 6);
								// The background and music change only when the topic differs from
								// the loaded one; result state 13 sets loadedBackground to -1
								// before reloading a level.
								if (loadedBackground != MainGame.backgroundIndex) //if a new topic is selected
								{
									MainGame.background = null;
									MainGame.background = ResourceLoader.loadImage(new StringBuffer().append("gbg").append(MainGame.backgroundIndex).toString());
									loadedBackground = MainGame.backgroundIndex;
									SoundPlayer.stopAll();
									MainGame.sounds[2 + MainGame.musicIndex].play(0);
								}
								break;
							}
							redraw = true;
							break;
						default:
							break;
					}
					break;
				case 9: //game loop
					switch (step)
					{
						case 0:
							// Step 0 resets timing and starts the board slide, step 1 runs seven
							// slide frames, and step 2 is the play loop that follows.
							lastSecondTime = 0L;
							urgencyLevel = 0;
							phase = 0;
							bursting = false;
							sliding = true;
							slideFrame = 0;
							step++;
							redraw = true;
							break;
						case 1:
							if (slideFrame < 7)
							{
								slideFrame++;
								redraw = true;
								break;
							}
							step++;
							slideFrame = 0;
							break;
						case 2:
							sliding = false;
							if (state != 2)
							{
								delay = 100;
								redraw = true;
							}
							if (paused)
							{
								lastSecondTime = 0L;
							}
							// elapsedTicks and cursorBlink advance on even ticks.
							if (tick % 2 == 0)
							{
								elapsedTicks++;
								cursorBlink++;
							}
							// On even ticks, walking enemies move by their speed from column 3 and
							// turn at offsets 144 and 0; hit or defeated enemies stand still.
							if (goal == 3) //enemies walk back and forth
							{
								for (int boss = 0; boss < 3; boss++)
								{
									if (goalValues[boss] != -1 && tick % 2 == 0 && bossState[boss] < 2)
									{
										if (bossForward[boss])
										{
											bossOffset[(boss << 1) + (boss == 0 ? 0 : 1)] += bossData[goalValues[boss] - 1][3];
											if (bossOffset[(boss << 1) + (boss == 0 ? 0 : 1)] >= 144)
											{
												bossForward[boss] = !bossForward[boss];
											}
										}
										else
										{
											bossOffset[(boss << 1) + (boss == 0 ? 0 : 1)] -= bossData[goalValues[boss] - 1][3];
											if (bossOffset[(boss << 1) + (boss == 0 ? 0 : 1)] <= 0)
											{
												bossForward[boss] = !bossForward[boss];
											}
										}
									}
								}
							}
							// Each block moves one cell per pass; once it cannot move further, it
							// calls hitBosses with its direction and is removed.
							for (int n = 0; n < projectiles.size(); n++) //blocks that fly
							{
								boolean moved = false;
								boolean arrived = false;
								int[] shot = (int[]) projectiles.elementAt(n);
								switch (shot[0])
								{
									case 0:
										if (shot[2] - 1 >= -1)
										{
											shot[2]--;
											moved = true;
											break;
										}
										arrived = true;
										break;
									case 1:
										if (shot[2] + 1 < 7)
										{
											shot[2]++;
											moved = true;
											break;
										}
										arrived = true;
										break;
									case 2:
										if (shot[1] - 1 >= -1)
										{
											shot[1]--;
											moved = true;
											break;
										}
										arrived = true;
										break;
									case 3:
										if (shot[1] + 1 < 7)
										{
											shot[1]++;
											moved = true;
											break;
										}
										arrived = true;
										break;
									default:
										break;
								}
								if (moved)
								{
									projectiles.setElementAt(shot, n);
								}
								if (arrived)
								{
									hitBosses(shot[0]);
									projectiles.removeElementAt(n);
								}
							}
							// A hit enemy flashes for three passes, then returns to state 0. A
							// defeated enemy is counted as defeated at frame 3 and vanishes after
							// frame 9, when its goal slot is cleared. It then passes through state
							// 3 back to 0.
							for (int boss = 0; boss < 3; boss++)
							{
								if (bossState[boss] == 1 && enemyHitFrame[boss] < 3)
								{
									enemyHitFrame[boss]++;
								}
								else if (bossState[boss] == 2 && enemyHitFrame[boss] < 9)
								{
									if (enemyHitFrame[boss] == 3)
									{
										MainGame.bossesDefeated++;
									}
									enemyHitFrame[boss]++;
								}
								else if (bossState[boss] == 2)
								{
									goalValues[boss] = -1;
									bossState[boss] = 3;
								}
								else
								{
									enemyHitFrame[boss] = 0;
									bossState[boss] = 0;
								}
							}
							if (tick % 2 == 0)
							{
								if (hintFrames > 0)
								{
									hintFrames--;
									redraw = true;
								}
								// While the wildcard waits, it cycles through the level's kinds on
								// every even tick; with 3 kinds it shows 1, 2, 3, 1. After fire is
								// pressed on it, phase 0 sees a queued swap and phase 1 clears the
								// kind shown.
								if (wildcardIndex >= 0)
								{
									if (wildcardState == 0)
									{
										comboCount = 0;
										if (!resolving)
										{
											wildcardTile = wildcardTile % tileKinds[MainGame.level - 1] + 1;
											redraw = true;
										}
									}
									else if (wildcardState == 1 && phase == 0)
									{
										swapPending = true;
										wildcardState = 2;
									}
								}
							}
							// The cursor toggles every fourth tick; a redraw follows only when no
							// selection or resolution is in progress.
							if (tick % 4 == 0) //highlighted cursor
							{
								cursorBlink = (cursorBlink + 1) % 2;
								if (!resolving && selected == -1)
								{
									redraw = true;
								}
							}
							switch (phase)
							{
								case 0: //waiting for a move, counting the time
								{
									// A queued swap starts a resolution; the timer waits until the
									// resolution ends.
									if (swapPending)
									{
										resolving = true;
										swapPending = false;
										redraw = true;
										phase = 1;
										warningFrames = 0;
										break;
									}
									if (warningFrames > 0)
									{
										warningFrames--;
										redraw = true;
									}
									// A second counts once more than secondLength ms have passed
									// since the last one; the first pass after lastSecondTime is
									// zeroed only records the time.
									long now = System.currentTimeMillis();
									if (lastSecondTime > 0L)
									{
										if (now - lastSecondTime > secondLength)
										{
											elapsedTime++;
											if (MainGame.gameMode == 0)
											{
												thresholdBlink = atGradeThreshold();
											}
											redraw = true;
											if (elapsedTime >= timeLimit)
											{
												phase = 8;
												break;
											}
											// Tenths of time left: with a limit of 90 and 60
											// seconds used, (30 * 10) / 90 = 3, which gives
											// urgency 2. Entering a higher urgency sets an alert,
											// and at each level a random roll can set one again.
											int remaining = (timeLimit - elapsedTime) * 10 / timeLimit;
											int alert = 0;
											if (remaining <= 1)
											{
												if (BaseCanvas.random(0, 3) == 0)
												{
													alert = 2;
												}
												if (urgencyLevel < 3)
												{
													alert = 1;
												}
												urgencyLevel = 3;
											}
											else if (remaining <= 3)
											{
												if (BaseCanvas.random(0, 6) == 0)
												{
													alert = 2;
												}
												if (urgencyLevel < 2)
												{
													alert = 1;
												}
												urgencyLevel = 2;
											}
											else if (remaining <= 5)
											{
												if (BaseCanvas.random(0, 9) == 0)
												{
													alert = 2;
												}
												if (urgencyLevel < 1)
												{
													alert = 1;
												}
												urgencyLevel = 1;
											}
											else
											{
												urgencyLevel = 0;
											}
											if (alert > 0 && warningFrames == 0)
											{
												warningFrames = 2;
											}
											lastSecondTime = now;
										}
										break;
									}
									lastSecondTime = now;
									break;
								}
								case 1:
								case 5: //look for matches
									bursting = false;
									matchFound = false;
									// An activated wildcard clears its shown kind instead of
									// searching for triples, and this counts as a match.
									if (wildcardIndex >= 0 && wildcardState == 2)
									{
										clearWildcard();
										wildcardIndex = -1;
										wildcardState = 0;
									}
									else
									{
										findMatches();
									}
									// With no match, chains longer than one are added to
									// chainTotal. In phase 1 the player's swap made nothing, so it
									// is swapped back. In phase 5 the cascade is over, and the
									// goal, deadlock, hint and wildcard checks run.
									if (!matchFound)
									{
										if (chain > 1)
										{
											chainTotal += chain;
										}
										chain = 0;
										chainBonus = 0;
										showChain = false;
										if (phase == 1)
										{
											//no match, swap back
											swap(board, cursor, selected);
											selected = -1;
											redraw = true;
										}
										else
										{
											lastSecondTime = 0L;
											redraw = true;
											if (goalReached())
											{
												phase = 7;
												break;
											}
											if (noMovesLeft())
											{
												// The board is copied before a shuffle so paint can
												// show the old tiles while a new board is built.
												for (int n = 0; n < 49; n++)
												{
													boardSnapshot[n] = board[n];
												}
												shuffleFrame = 1;
												if (comboCount >= 10)
												{
													comboCount = 9;
												}
												phase = 6;
												break;
											}
											shuffleFrame = 0;
											// A hint runs when exactly one kind is still short of
											// its target.
											if (lastRemainingKind() > 0)
											{
												hintFrames = 2;
											}
											// A wildcard can appear once ten or more chained
											// passes have built up, with no wildcard present and
											// no hint running. It replaces a random cell and
											// starts from that cell's kind.
											if (chainTotal >= 10 && wildcardIndex < 0 && hintFrames == 0 && BaseCanvas.random(0, 2) == 0)
											{
												chainTotal = 0;
												wildcardIndex = BaseCanvas.random(0, 49);
												wildcardTile = board[wildcardIndex];
												board[wildcardIndex] = 9;
											}
										}
										phase = 0;
										resolving = false;
										break;
									}
									selected = -1;
									redraw = true;
									phase = 2;
									// Chain bonus from the second pass on: chains of 2 and 3 both
									// give 45, 4 gives 60 and 5 gives 75. The first pass adds the
									// 0 left by the reset.
									chain++;
									if (chain > 1)
									{
										chainBonus = (chain + (chain > 2 ? 0 : 1)) * 15;
									}
									addScore(chainBonus);
									showChain = true;
									if (chain > 1)
									{
										SoundPlayer.vibrate(600);
									}
									break;
								case 2: //burst animation
									// The burst lasts five frames; from frame 3 the cleared tiles
									// become empty, so gravity in phase 4 sees them as gaps.
									if (slideFrame < 5)
									{
										slideFrame++;
										bursting = true;
										if (slideFrame > 2)
										{
											for (int n = 0; n < 49; n++)
											{
												if (board[n] < 0)
												{
													board[n] = 0;
												}
											}
										}
										redraw = true;
										break;
									}
									bursting = false;
									phase = 3;
									slideFrame = 0;
									break;
								case 3:
									bursting = false;
									redraw = true;
									phase = 4;
									break;
								case 4: //let the tiles fall and refill
									// Each pass scans from the bottom, so a tile moved down leaves
									// a gap that the cell above fills in the same pass, lowering a
									// whole stack by one row. Seven passes cover the tallest drop,
									// and the loop stops early when a pass moves nothing.
									for (int pass = 0; pass < 7; pass++)
									{
										int fallen = 0;
										for (int n = 48; n >= 7; n--)
										{
											if (board[n] == 0)
											{
												board[n] = board[n - 7];
												board[n - 7] = 0;
												fallen++;
											}
										}
										if (fallen == 0)
										{
											break;
										}
									}
									// Remaining gaps at the top get new kinds from 1..kinds, and
									// the enemy line markers are cleared before phase 5 searches
									// again.
									for (int n = 0; n < 49; n++)
									{
										if (board[n] == 0)
										{
											board[n] = (short) (BaseCanvas.random(0, tileKinds[MainGame.level - 1]) + 1);
										}
									}
									for (int n = 0; n < 49; n++)
									{
										matchDirection[n] = 0;
									}
									for (int n = 0; n < matchedLines[0].length; n++)
									{
										matchedLines[0][n] = false;
										matchedLines[1][n] = false;
									}
									redraw = true;
									phase = 5;
									break;
								case 6: //no moves left, new board
									// Frame 1 builds boards until one has a move. Frames 2 to 4
									// then hold for 500, 300 and 200 ms before phase 5 checks the
									// new board.
									if (shuffleFrame == 1)
									{
										fillBoard();
										while (noMovesLeft())
										{
											fillBoard();
										}
										delay = 500;
										shuffleFrame = 2;
									}
									else if (shuffleFrame == 2)
									{
										delay = 300;
										shuffleFrame = 3;
									}
									else if (shuffleFrame == 3)
									{
										delay = 200;
										shuffleFrame = 4;
									}
									else
									{
										phase = 5;
									}
									redraw = true;
									break;
								case 7: //goal reached
									// Levels before the last go to state 6, and the last goes to
									// state 4.
									if (MainGame.level < levelCount)
									{
										state = 6;
									}
									else
									{
										state = 4;
									}
									introFrame = 0;
									slideFrame = 0;
									step = 0;
									break;
								case 8: //time is up
									state = 3;
									slideFrame = 0;
									step = 0;
									break;
								default:
									break;
							}
							// Enemy effects tick on even passes. Each enemy slot with fog time
							// advances the fog and restarts it when the corner reaches 6, and each
							// slot with drain time lowers the drain timer. Icons of ended effects
							// slide back one step.
							if (goal == 3)
							{
								if (tick % 2 == 0)
								{
									for (int boss = 0; boss < 3; boss++)
									{
										if (fogAttack && bossSkills[boss][2] > 0)
										{
											updateFog(false);
											if (fog[0][0] >= 6)
											{
												updateFog(true);
											}
										}
										if (timeDrain && bossSkills[boss][0] > 0)
										{
											timeDrainTimer--;
											if (timeDrainTimer < 0)
											{
												timeDrainTimer = -1;
												timeDrain = false;
											}
										}
									}
									if (!reverseAttack && reverseIconStep > 0)
									{
										reverseIconStep--;
									}
									if (!fogAttack && fogIconStep > 0)
									{
										fogIconStep--;
									}
								}
								// The reverse overlay advances when tick / d is even, where d is 1
								// with 3 or less time left and 2 otherwise, which changes its
								// rhythm near the end.
								if (reverseAttack && tick / (bossSkills[reverseBoss][1] <= 3 ? 1 : 2) % 2 == 0)
								{
									reverseFrame = (reverseFrame + 1) % (reversePath[0].length / 2);
								}
								// Every tenth tick the effect timers count down, and an effect
								// flag drops once all three enemies' timers for it are 0. Each
								// active enemy's countdown then falls. At 0 the enemy loads its
								// skills and is noted as the reverse or fog caster, and play is
								// suspended into state 12, saving step and phase once.
								if (tick % 10 == 0)
								{
									for (int boss = 0; boss < 3; boss++)
									{
										if (reverseAttack && bossSkills[boss][1] > 0)
										{
											bossSkills[boss][1]--;
										}
										else if (bossSkills[0][1] <= 0 && bossSkills[1][1] <= 0 && bossSkills[2][1] <= 0)
										{
											reverseAttack = false;
										}
										if (fogAttack && bossSkills[boss][2] > 0)
										{
											bossSkills[boss][2]--;
										}
										else if (bossSkills[0][2] <= 0 && bossSkills[1][2] <= 0 && bossSkills[2][2] <= 0)
										{
											fogAttack = false;
										}
									}
									for (int boss = 0; boss < 3; boss++)
									{
										if (goalValues[boss] != -1 && bossState[boss] < 2)
										{
											bossCountdown[boss]--;
											if (bossCountdown[boss] <= 0)
											{
												//the enemy attacks
												bossCountdown[boss] = 0;
												for (int skill = 0; skill < 3; skill++)
												{
													bossSkills[boss][skill] = skillData[bossData[goalValues[boss] - 1][1] - 1][skill];
												}
												if (bossSkills[boss][1] > 0)
												{
													reverseBoss = boss;
												}
												if (bossSkills[boss][2] > 0)
												{
													fogBoss = boss;
												}
												if (state != 12)
												{
													state = 12;
													savedStep = step;
													savedPhase = phase;
													step = 0;
													phase = 0;
												}
											}
										}
									}
								}
							}
							break;
						default:
							break;
					}
					break;
				case 10: //information about the attack
					// Confirmation hands the listed pages to BaseCanvas.showPages and ends this
					// screen with finishScreen.
					if (confirmPressed)
					{
						BaseCanvas.showPages(new int[]{19, 17, 18, 19, 20}, null);
						BaseCanvas.finishScreen();
						break;
					}
					redraw = true;
					break;
				case 12: //ENEMY ATTACK
					switch (step)
					{
						case 0:
							// Attack step 0 resets the icons and step 1 runs five sprite frames.
							// Step 2 runs eleven ring frames, holding for 800 ms on the white
							// flash at frame 7, with the icons sliding in from frame 8.
							attackFrame = 0;
							step++;
							if (reverseIconStep != 0)
							{
								reverseIconStep = 0;
							}
							if (fogIconStep != 0)
							{
								fogIconStep = 0;
							}
							break;
						case 1:
							if (attackFrame < 5)
							{
								attackFrame++;
								redraw = true;
								break;
							}
							attackFrame = 0;
							step++;
							break;
						case 2:
							if (attackFrame < 11)
							{
								attackFrame++;
								if (attackFrame == 7)
								{
									delay = 800;
								}
								if (attackFrame > 7) //slide the attack icons in
								{
									if (reverseBoss != -1 && bossSkills[reverseBoss][1] > 0)
									{
										reverseIconStep++;
									}
									if (fogBoss != -1 && bossSkills[fogBoss][2] > 0)
									{
										fogIconStep++;
									}
								}
								redraw = true;
								break;
							}
							// Play resumes where it was saved. Each enemy that attacked gets its
							// countdown back from column 4 and applies its skills; a drain that
							// uses up the time sets phase 8, and the loop stops there.
							attackFrame = 0;
							reverseIconStep++;
							fogIconStep++;
							state = 9;
							step = savedStep;
							phase = savedPhase;
							savedStep = 0;
							savedPhase = 0;
							for (int boss = 0; boss < 3; boss++)
							{
								if (goalValues[boss] != -1 && bossState[boss] < 2 && bossCountdown[boss] <= 0)
								{
									bossCountdown[boss] = bossData[goalValues[boss] - 1][4]; //attack time
									if (bossSkills[boss][0] > 0)
									{
										timeDrainTimer = timeDrainLength;
										timeDrain = true;
										elapsedTime += bossSkills[boss][0];
										if (elapsedTime >= timeLimit)
										{
											elapsedTime = timeLimit;
											phase = 8;
											break;
										}
									}
									if (bossSkills[boss][1] > 0)
									{
										reverseAttack = true;
									}
									if (bossSkills[boss][2] > 0)
									{
										fogAttack = true;
										updateFog(true);
									}
									if (timeDrain || reverseAttack || fogAttack)
									{
										SoundPlayer.vibrate(600);
									}
								}
							}
							break;
						default:
							break;
					}
					break;
				case 13: //level result
					switch (step)
					{
						case 0:
							// Quitting counts as using all the time, so the bonus is 0 and
							// computeGrade returns 0.
							if (quit)
							{
								elapsedTime = timeLimit;
							}
							// 10 points per unused second: a limit of 90 with 60 seconds used
							// gives 300.
							timeBonus = (timeLimit - elapsedTime) * 10;
							grade = computeGrade();
							// Stores the grade when no grade is recorded yet (0) or when the new
							// grade number is lower. With grades counted from 1 at the tightest
							// limit, a lower number is the better result. Only mission levels keep grades.
							if (MainGame.gameMode == 0 && MainGame.bestGrades[MainGame.stage][MainGame.recordIndex] == 0
									|| MainGame.gameMode == 0 && MainGame.bestGrades[MainGame.stage][MainGame.recordIndex] != 0 && MainGame.bestGrades[MainGame.stage][MainGame.recordIndex] > grade)
							{
								MainGame.bestGrades[MainGame.stage][MainGame.recordIndex] = grade;
							}
							sliding = true;
							step++;
							redraw = true;
							break;
						case 1: //switch to the next screen
							step++;
							break;
						case 2:
							// Step 2 slides the panel in over seven frames, step 3 counts the
							// result up over ten passes, and step 4 waits seven passes before
							// committing.
							if (slideFrame < 7)
							{
								slideFrame++;
							}
							else
							{
								step++;
							}
							redraw = true;
							break;
						case 3: //count up the result
							if (resultProgress < 10)
							{
								resultProgress++;
								redraw = true;
								break;
							}
							step++;
							resultProgress = 10;
							break;
						case 4: //pause between displays
							if (resultPause < 7)
							{
								resultPause++;
								break;
							}
							// The level advances unless the player quit. Modes 1-3 raise their
							// highest reached level, the game is saved, and the bonus joins the
							// score.
							if (!quit)
							{
								MainGame.level++;
							}
							if (MainGame.level <= levelCount && (MainGame.gameMode == 1 || MainGame.gameMode == 2 || MainGame.gameMode == 3)
									&& MainGame.level > MainGame.maxLevel[MainGame.gameMode - 1])
							{
								MainGame.maxLevel[MainGame.gameMode - 1] = (short) MainGame.level;
							}
							MainGame.syncSaveData(true);
							MainGame.score += timeBonus;
							timeBonus = 0;
							step++;
							break;
						case 5:
							// In mission mode, confirmation goes to the score screen and tells it
							// whether a stage unlocked. Elsewhere, the next level loads if one
							// remains and the level was neither timed out nor quit. Otherwise the
							// level resets to 1: modes 1-3 record a high score (enemies defeated
							// for goal 3, the score otherwise) and return to the menu, mode 4
							// moves to state 11, and any other mode leaves through state 2.
							if (confirmPressed)
							{
								if (MainGame.gameMode == 0)
								{
									confirmPressed = false;
									step = 0;
									return new ScoreScreen(unlockedNext ? 1 : 0);
								}
								if (MainGame.level <= levelCount && !timeUp && !quit)
								{
									loadedBackground = -1;
									state = 1;
								}
								else
								{
									MainGame.level = 1;
									timeUp = false;
									if (MainGame.gameMode == 1 || MainGame.gameMode == 2 || MainGame.gameMode == 3)
									{
										newHighScore = MainGame.addHighScore(goal - 1, goal == 3 ? MainGame.bossesDefeated : MainGame.score);
										MainGame.syncSaveData(true);
										String s = "";
										String rankText;
										if (newHighScore)
										{
											rankText = new StringBuffer().append(s).append(MainGame.strings[12]).toString();
										}
										else
										{
											rankText = new StringBuffer().append(s).append(MainGame.strings[13]).toString();
										}
										String resultText = new StringBuffer().append(rankText)
												.append(goal == 3 ? MainGame.strings[15] : MainGame.strings[14]).toString();
										MainGame.showSelectionDialog(0, 2, 2,
												new StringBuffer().append(resultText).append(goal == 3 ? MainGame.bossesDefeated : MainGame.score).toString(),
												30, 12, this);
										confirmPressed = false;
										step = 0;
										return new MenuScreen(7);
									}
									if (MainGame.gameMode == 4)
									{
										confirmPressed = false;
										step = 0;
										state = 11;
									}
									else
									{
										state = 2;
									}
								}
								confirmPressed = false;
								step = 0;
								break;
							}
							redraw = true;
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			tick++;
			// Keys other than -6 and -7 are handled here as game actions; those two take the else
			// branch below, which confirms or opens the pause menu.
			if (BaseCanvas.keyCode != -6 && BaseCanvas.keyCode != -7)
			{
				//number keys are ignored during the game
				if ((state != 9 || BaseCanvas.keyCode != 48) && (state != 9 || BaseCanvas.keyCode != 49) && (state != 9 || BaseCanvas.keyCode != 51)
						&& (state != 9 || BaseCanvas.keyCode != 55) && (state != 9 || BaseCanvas.keyCode != 57))
				{
					switch (state)
					{
						case 3:
						case 4:
						case 6:
						case 10:
						case 13:
							// Game actions 1, 2, 5, 6 and 8 are the MIDP Canvas UP, LEFT, RIGHT,
							// DOWN and FIRE values; any of them confirms here.
							switch (BaseCanvas.gameAction)
							{
								case 1:
								case 2:
								case 5:
								case 6:
								case 8:
									confirmPressed = true;
									break;
								default:
									break;
							}
							break;
						case 7:
							// Outside modes 1-3, the level information screen only waits for
							// confirmation; in those modes left and right change the level first.
							if (MainGame.gameMode != 1 && MainGame.gameMode != 2 && MainGame.gameMode != 3)
							{
								switch (BaseCanvas.gameAction)
								{
									case 1:
									case 2:
									case 5:
									case 6:
									case 8:
										confirmPressed = true;
										break;
									default:
										break;
								}
								break;
							}
							switch (BaseCanvas.gameAction)
							{
								case 1:
								case 2:
								case 5:
								case 6:
								{
									//choose the level with left and right
									boolean levelChanged = false;
									// Left steps backward and right forward through 1..maxLevel,
									// guarded so they stop at the ends: level 3 of 5 becomes 2 or
									// 4. resetGame then rebuilds the board and goals for the new
									// level.
									switch (BaseCanvas.gameAction)
									{
										case 2:
											if (MainGame.levelSelect && MainGame.level > 1)
											{
												levelChanged = true;
												MainGame.level = (MainGame.level - 2 + MainGame.maxLevel[MainGame.gameMode - 1]) % MainGame.maxLevel[MainGame.gameMode - 1]
														+ 1;
											}
											break;
										case 5:
											if (MainGame.levelSelect && MainGame.level < MainGame.maxLevel[MainGame.gameMode - 1])
											{
												levelChanged = true;
												MainGame.level = MainGame.level % MainGame.maxLevel[MainGame.gameMode - 1] + 1;
											}
											break;
										default:
											break;
									}
									if (levelChanged)
									{
										resetGame();
									}
									break;
								}
								case 8:
									confirmPressed = true;
									MainGame.levelSelect = false;
									break;
								default:
									break;
							}
							break;
						case 9:
							switch (BaseCanvas.gameAction)
							{
								case 1:
								case 2:
								case 5:
								case 6:
								case 8:
								{
									int action = BaseCanvas.gameAction;
									// Moves are accepted only while play is idle: no resolution,
									// no queued swap, no shuffle and no wildcard activation.
									if (action != 0 && state == 9 && (!resolving && !swapPending && shuffleFrame <= 0 && wildcardState <= 0))
									{
										try
										{
											// Reversed controls swap up with down and left with
											// right.
											if (reverseAttack) //reversed controls
											{
												switch (action)
												{
													case 1:
														action = 6;
														break;
													case 2:
														action = 5;
														break;
													case 5:
														action = 2;
														break;
													case 6:
														action = 1;
														break;
													default:
														break;
												}
											}
											switch (action)
											{
												case 1: //up
													// Without a selection, moving off an edge wraps: up
													// from cell 3 goes to 45, left from 14 to 20, right
													// from 20 to 14 and down from 45 to 3. With a
													// selection, an edge press does nothing, and an
													// inner move tries a swap with the selected cell.
													if (cursor / 7 == 0)
													{
														if (selected == -1)
														{
															cursor = (cursor - 7 + 49) % 49;
														}
														break;
													}
													cursor -= 7;
													if (selected != -1)
													{
														trySwap();
													}
													break;
												case 2: //left
													if (cursor % 7 == 0)
													{
														if (selected == -1)
														{
															cursor = cursor - 1 + 7;
														}
														break;
													}
													cursor--;
													if (selected != -1)
													{
														trySwap();
													}
													break;
												case 5: //right
													if (cursor % 7 == 6)
													{
														if (selected == -1)
														{
															cursor = cursor + 1 - 7;
														}
														break;
													}
													cursor++;
													if (selected != -1)
													{
														trySwap();
													}
													break;
												case 6: //down
													if (cursor / 7 == 6)
													{
														if (selected == -1)
														{
															cursor = (cursor + 7) % 49;
														}
														break;
													}
													cursor += 7;
													if (selected != -1)
													{
														trySwap();
													}
													break;
												case 8: //fire
													// Fire on the wildcard activates it, fire on any
													// other cell selects it, and fire on the selected
													// cell clears the selection.
													if (selected == -1)
													{
														if (wildcardIndex >= 0 && board[cursor] == 9)
														{
															wildcardState = 1;
															break;
														}
														selected = cursor;
														break;
													}
													if (cursor == selected)
													{
														selected = -1;
													}
													break;
												default:
													break;
											}
										}
										catch (Exception e) {}
									}
									break;
								}
								default:
									break;
							}
							break;
						default:
							break;
					}
					BaseCanvas.clearKeys();
				}
			}
			else
			{
				switch (state)
				{
					case 3:
					case 4:
					case 6:
					case 7:
					case 10:
					case 13:
						confirmPressed = true;
						BaseCanvas.clearKeys();
						break;
					case 9: //pause menu
					{
						// Soft keys during play stop the sound and open the pause menu. Its action
						// 13 leaves for the menu outside modes 1-4, or ends the level as quit in
						// those modes. Any other choice resumes play with the background, music
						// and soft keys restored.
						paused = true;
						SoundPlayer.stopAll();
						MenuScreen menu = new MenuScreen(2);
						BaseCanvas.clearKeys();
						BaseCanvas.showModal(menu);
						if (menu.getSelectedAction() == 13)
						{
							if (MainGame.gameMode != 1 && MainGame.gameMode != 2 && MainGame.gameMode != 3 && MainGame.gameMode != 4)
							{
								state = 2;
								break;
							}
							quit = true;
							step = 0;
							state = 13;
							break;
						}
						paused = false;
						MainGame.background = ResourceLoader.loadImage(new StringBuffer().append("gbg").append(MainGame.backgroundIndex).toString());
						MainGame.sounds[2 + MainGame.musicIndex].play(0);
						MainGame.leftCommand = 0;
						MainGame.rightCommand = -1;
						BaseCanvas.setCommands(MainGame.leftCommand, MainGame.rightCommand, 16777215, 8421504, 6);
						break;
					}
					default:
						break;
				}
				BaseCanvas.clearKeys();
			}
			// State 2 is left on the next pass by returning the menu screen.
			if (state == 2)
			{
				redraw = false;
			}
			if (redraw)
			{
				BaseCanvas.sleep(delay);
				continue;
			}
			BaseCanvas.sleep(delay);
		}
	}

	/**
	 * Either restores every fog counter from fogStart or advances every counter by one; play
	 * restarts the pattern when the corner counter reaches 6.
	 */
	private void updateFog(boolean reset)
	{
		for (int col = 0; col < 7; col++)
		{
			for (int row = 0; row < 7; row++)
			{
				if (reset)
				{
					fog[col][row] = fogStart[col][row];
				}
				else
				{
					fog[col][row]++;
				}
			}
		}
	}

	/**
	 * True during the last counted second before any grade limit: with a limit of 150 and 50
	 * percent, only elapsedTime 74 qualifies for that limit.
	 */
	private boolean atGradeThreshold()
	{
		for (int i = 0; i < gradeLimits.length; i++)
		{
			if (elapsedTime >= timeLimit * gradeLimits[i] / 100 - 1 && elapsedTime < timeLimit * gradeLimits[i] / 100)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 1, 2 or 3 for the first grade limit that elapsedTime is below, and 0 when it is
	 * below none: with a limit of 150, 100 seconds is not below 75 but is below 105, so the grade
	 * is 2.
	 */
	private short computeGrade()
	{
		for (int i = 0; i < gradeLimits.length; i++)
		{
			if (elapsedTime < timeLimit * gradeLimits[i] / 100)
			{
				return (short) (i + 1);
			}
		}
		return 0;
	}

	/**
	 * Prepares the current level. It clears counters and flags, picks the goal and loads its
	 * values from the level row, sets up enemies for goal 3, reads the time limit, and fills the
	 * board until it has a move.
	 */
	private void resetGame()
	{
		resolving = false;
		swapPending = false;
		wildcardState = 0;
		for (int i = 0; i <= 8; i++)
		{
			clearedCounts[i] = 0;
		}
		elapsedTime = 0;
		secondLength = 1000;
		comboCount = 0;
		wildcardIndex = -1;
		wildcardTile = 0;
		shownWildcardTile = 0;
		hintFrames = 0;
		for (int i = 0; i < bossState.length; i++)
		{
			bossState[i] = 0;
		}
		warningFrames = 0;
		if (MainGame.gameMode == 0)
		{
			// Mission goals rotate with the level: the expression equals (level - 1) modulo
			// levelsPerTopic, so with 4 levels per topic, levels 1-4 get goals 0-3 and level 5
			// starts again at 0. The topic index also picks the background and music.
			goal = (MainGame.level % MainGame.levelsPerTopic + MainGame.levelsPerTopic - 1) % MainGame.levelsPerTopic;
			MainGame.musicIndex = MainGame.backgroundIndex = (MainGame.level - 1) / MainGame.levelsPerTopic;
		}
		else
		{
			goal = MainGame.selectedGoal;
		}
		int n = 0;
		// goalValues gets the goal's count of columns, copied from the stage's slice of the level
		// row starting at the goal's first column.
		goalValues = new int[goalSlices[(goal << 1) + 1]];
		for (int col = goalSlices[goal << 1]; col < goalSlices[goal << 1] + goalSlices[(goal << 1) + 1]; col++)
		{
			goalValues[n] = levelData[MainGame.level - 1][col + (MainGame.stageCount > 1 ? MainGame.stage * 14 : 0)];
			n++;
		}
		switch (goal)
		{
			case 1:
				clearTarget = goalValues[0];
				break;
			case 3:
				// Each present enemy starts at full health with its attack countdown; absent slots
				// get 0 for both.
				for (int i = 0; i < bossOffset.length; i++)
				{
					bossOffset[i] = 0;
				}
				bossCount = 0;
				for (int boss = 0; boss < 3; boss++)
				{
					if (goalValues[boss] != -1)
					{
						bossHealth[boss] = bossData[goalValues[boss] - 1][2];
						bossCountdown[boss] = bossData[goalValues[boss] - 1][4];
						bossCount++;
					}
					else
					{
						bossHealth[boss] = 0;
						bossCountdown[boss] = 0;
					}
				}
				break;
			default:
				break;
		}
		// The time limit is column 0 of the stage's slice.
		timeLimit = (short) levelData[MainGame.level - 1][MainGame.stageCount > 1 ? MainGame.stage * 14 : 0];
		fillBoard();
		// fillBoard can produce a board with no move, so it repeats until noMovesLeft is false;
		// shuffleFrame is then cleared in case a shuffle was running.
		while (noMovesLeft())
		{
			fillBoard();
		}
		shuffleFrame = 0;
	}

	/**
	 * Fills the board with kinds 0..kinds - 1, redrawing any pick that would complete three equal
	 * values to its left or above it. It then shifts every cell to 1..kinds and puts the cursor in
	 * the centre with no selection.
	 */
	private void fillBoard()
	{
		if (clearTarget >= 99)
		{
			clearTarget = 99;
		}
		short kinds = tileKinds[MainGame.level - 1];
		// The first two cells cannot complete a run.
		for (int i = 0; i < 2; i++)
		{
			board[i] = (short) BaseCanvas.random(0, kinds);
		}
		//no three in a row at the start
		for (int i = 2; i < 14; i++)
		{
			// Cells 2-13 check only the two cells before them by index, so the check also spans
			// the end of the previous row.
			board[i] = (short) BaseCanvas.random(0, kinds);
			while (board[i] == board[i - 1] && board[i] == board[i - 2])
			{
				board[i] = (short) BaseCanvas.random(0, kinds);
			}
		}
		for (int i = 14; i < 49; i++)
		{
			board[i] = (short) BaseCanvas.random(0, kinds);
			// From cell 14 on, the two cells above are checked as well.
			while (board[i] == board[i - 1] && board[i] == board[i - 2] || board[i] == board[i - 7] && board[i] == board[i - 14])
			{
				board[i] = (short) BaseCanvas.random(0, kinds);
			}
		}
		for (int i = 0; i < 49; i++)
		{
			board[i] = (short) (board[i] + 1);
		}
		cursor = 24;
		selected = -1;
	}

	/**
	 * Exchanges two cells; used both to make a move and to undo a move that matched nothing.
	 */
	private static void swap(short[] tiles, int first, int second)
	{
		short tile = tiles[first];
		tiles[first] = tiles[second];
		tiles[second] = tile;
	}

	/**
	 * Marks and clears triples in two passes from cell 48 down to 0. The first pass flags with bit
	 * 0x10 every horizontal triple ending at column 2 or later and every vertical triple ending at
	 * row 2 or later, masking with 0xf so flagged cells still compare by kind. Longer runs count
	 * as overlapping triples, so four in a row gives 2 matches and 20 points. The second pass
	 * turns flagged cells into negative cleared tiles.
	 */
	private void findMatches()
	{
		int matches = 0;
		for (int cell = 48; cell >= 0; cell--)
		{
			if (cell % 7 >= 2)
			{
				int tile = board[cell] & 0xf;
				int left = board[cell - 1] & 0xf;
				int farLeft = board[cell - 2] & 0xf;
				if (tile == left && tile == farLeft)
				{
					matchFound = true;
					board[cell] |= 0x10;
					board[cell - 1] |= 0x10;
					board[cell - 2] |= 0x10;
					matches++;
					// In the enemy goal, the first triple in a row sends one block right from its
					// right end and one block left from its left end; the row is then marked, so
					// later triples there add no blocks.
					if (goal == 3)
					{
						if (!matchedLines[0][cell / 7])
						{
							int[] rightShot = new int[3];
							rightShot[0] = 3;
							rightShot[1] = cell % 7;
							rightShot[2] = cell / 7;
							projectiles.addElement(rightShot);
							int[] leftShot = new int[3];
							leftShot[0] = 2;
							leftShot[1] = (cell - 2) % 7;
							leftShot[2] = (cell - 2) / 7;
							projectiles.addElement(leftShot);
						}
						for (int n = 0; n < 7; n++)
						{
							matchDirection[cell / 7 * 7 + n] = 1;
						}
						matchedLines[0][cell / 7] = true;
					}
				}
			}
			if (cell >= 14)
			{
				int tile = board[cell] & 0xf;
				int above = board[cell - 7] & 0xf;
				int farAbove = board[cell - 14] & 0xf;
				if (tile == above && tile == farAbove)
				{
					matchFound = true;
					board[cell] |= 0x10;
					board[cell - 7] |= 0x10;
					board[cell - 14] |= 0x10;
					matches++;
					// Columns work the same way, with one block sent up from the top cell and one
					// down from the bottom cell.
					if (goal == 3)
					{
						if (!matchedLines[1][cell % 7])
						{
							int[] upShot = new int[3];
							upShot[0] = 0;
							upShot[1] = (cell - 14) % 7;
							upShot[2] = (cell - 14) / 7;
							projectiles.addElement(upShot);
							int[] downShot = new int[3];
							downShot[0] = 1;
							downShot[1] = cell % 7;
							downShot[2] = cell / 7;
							projectiles.addElement(downShot);
						}
						for (int n = 0; n < 7; n++)
						{
							matchDirection[cell % 7 + n * 7] = 2;
						}
						matchedLines[1][cell % 7] = true;
					}
				}
			}
		}
		// 10 points per triple; addScore also counts them off a points goal.
		matchPoints = matches * 10;
		addScore(matchPoints);
		comboCount += matches;
		for (int cell = 48; cell >= 0; cell--)
		{
			if ((board[cell] & 0x10) > 0)
			{
				// For the row goal, each cleared cell takes one from its row's remaining count,
				// stopping at 0.
				if (goal == 2 && goalValues[cell / 7] > 0)
				{
					goalValues[cell / 7]--;
				}
				try
				{
					// The flag is stripped, the kind is counted, and the tile is negated so paint
					// draws it cleared until the burst empties it.
					board[cell] &= 0xf;
					clearedCounts[board[cell]]++;
					board[cell] = (short) -board[cell];
					//pick distinct particle directions
					for (int pick = 0; pick < 4; pick++)
					{
						// A pick that repeats an earlier one is drawn again by stepping pick back,
						// leaving four distinct indices out of six. Exceptions in this block are
						// swallowed for that cell.
						burstParticles[cell][pick] = BaseCanvas.random(0, burstOffsets.length);
						for (int prev = 0; prev < pick; prev++)
						{
							if (burstParticles[cell][prev] == burstParticles[cell][pick])
							{
								pick--;
							}
						}
					}
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 * Turns every cell of the shown kind, and the wildcard cell itself, into a cleared tile of
	 * that kind: with kind 3 shown, each 3 and the 9 become -3. matchFound makes the phase
	 * continue as if triples had been found.
	 */
	private void clearWildcard()
	{
		for (int cell = 0; cell < 49; cell++)
		{
			int tile = board[cell];
			if (tile == 9)
			{
				tile = shownWildcardTile;
			}
			if (tile == shownWildcardTile)
			{
				board[cell] = (short) -tile;
			}
		}
		matchFound = true;
	}

	/**
	 * True only when (col, row) is on the board and holds exactly tile; off-board positions give
	 * false, which lets noMovesLeft probe neighbours without edge checks.
	 */
	private boolean tileAt(int col, int row, short tile)
	{
		if (col >= 0 && col < 7)
		{
			if (row >= 0 && row < 7)
			{
				try
				{
					if (board[row * 7 + col] == tile)
					{
						return true;
					}
					return false;
				}
				catch (Exception e)
				{
					return false;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Reports a deadlock, with an active wildcard counting as a move. Each column and each row is
	 * scanned with a window of the last three values. The seeds 99 and 98 equal no tile, so no
	 * pair is seen before two real cells have been read.
	 */
	private boolean noMovesLeft()
	{
		if (wildcardIndex >= 0)
		{
			return false;
		}
		//columns
		for (int col = 0; col < 7; col++)
		{
			short older = 99;
			short previous = 98;
			for (int row = 0; row < 7; row++)
			{
				// In the window, twoBack is the value at row - 2, older at row - 1 and previous at
				// row.
				short twoBack = older;
				older = previous;
				previous = board[row * 7 + col];
				// A pair at rows row - 2 and row - 1 is completed by a matching tile that can move
				// into row, from beside it or from below it.
				if (twoBack == older)
				{
					if (tileAt(col + 1, row, twoBack))
					{
						return false;
					}
					if (tileAt(col, row + 1, twoBack))
					{
						return false;
					}
					if (tileAt(col - 1, row, twoBack))
					{
						return false;
					}
				}
				// A gap at row - 1 between two equal tiles is filled by a matching tile beside the
				// gap.
				if (twoBack == previous)
				{
					if (tileAt(col + 1, row - 1, twoBack))
					{
						return false;
					}
					if (tileAt(col - 1, row - 1, twoBack))
					{
						return false;
					}
				}
				// A pair at rows row - 1 and row is extended upward into row - 2, from beside it
				// or from row - 3.
				if (older == previous)
				{
					if (tileAt(col + 1, row - 2, older))
					{
						return false;
					}
					if (tileAt(col, row - 3, older))
					{
						return false;
					}
					if (tileAt(col - 1, row - 2, older))
					{
						return false;
					}
				}
			}
		}
		//rows
		for (int row = 0; row < 7; row++)
		{
			short older = 99;
			short previous = 98;
			for (int col = 0; col < 7; col++)
			{
				// Rows mirror the column scan. The completing tile is looked for above, right of
				// or below the next cell; beside the gap; or beside or left of the cell before the
				// pair.
				short twoBack = older;
				older = previous;
				previous = board[row * 7 + col];
				if (twoBack == older)
				{
					if (tileAt(col, row - 1, twoBack))
					{
						return false;
					}
					if (tileAt(col + 1, row, twoBack))
					{
						return false;
					}
					if (tileAt(col, row + 1, twoBack))
					{
						return false;
					}
				}
				if (twoBack == previous)
				{
					if (tileAt(col - 1, row - 1, twoBack))
					{
						return false;
					}
					if (tileAt(col - 1, row + 1, twoBack))
					{
						return false;
					}
				}
				if (older == previous)
				{
					if (tileAt(col - 2, row - 1, older))
					{
						return false;
					}
					if (tileAt(col - 3, row, older))
					{
						return false;
					}
					if (tileAt(col - 2, row + 1, older))
					{
						return false;
					}
				}
			}
		}
		// Reached only when no probe found a move.
		return true;
	}

	/**
	 * Swaps the selected cell with the cursor cell when they are 1 or 7 cells apart, and queues a
	 * resolution; any other distance just drops the selection. Edge presses with a selection do
	 * not move the cursor, so a distance of 1 never spans two rows.
	 */
	private void trySwap()
	{
		int distance = selected - cursor;
		if (distance < 0)
		{
			distance = -distance;
		}
		//only neighbours can be swapped
		if (distance != 1 && distance != 7)
		{
			selected = -1;
			return;
		}
		swap(board, cursor, selected);
		swapPending = true;
	}

	/**
	 * Tests the current goal: points counted down to 0, every level kind cleared to its target,
	 * every row's count at 0, or all three enemy health values at or below 0 (absent slots hold
	 * 0).
	 */
	private boolean goalReached()
	{
		switch (goal)
		{
			case 0:
				if (goalValues[0] <= 0)
				{
					return true;
				}
				break;
			case 1:
			{
				int done = 0;
				// Kinds 1-8 are counted. Kinds beyond the level's count have nothing cleared, so
				// the level is won once at least its kind count of kinds reach clearTarget.
				for (int kind = 1; kind <= 8; kind++)
				{
					if (clearedCounts[kind] >= clearTarget)
					{
						done++;
					}
				}
				if (done >= tileKinds[MainGame.level - 1])
				{
					return true;
				}
				break;
			}
			case 2:
				for (int row = 0; row < 7; row++)
				{
					if (goalValues[row] > 0)
					{
						return false;
					}
				}
				return true;
			case 3:
				if (bossHealth[0] <= 0 && bossHealth[1] <= 0 && bossHealth[2] <= 0)
				{
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Tiles of a kind still to clear, clamped at 0; kinds above the level's count give 0, as does
	 * any exception.
	 */
	private int getRemaining(int kind)
	{
		try
		{
			if (kind > tileKinds[MainGame.level - 1])
			{
				return 0;
			}
			int remaining = clearTarget - clearedCounts[kind];
			if (remaining < 0)
			{
				remaining = 0;
			}
			return remaining;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Returns the one kind still short of its target, or 0 when none or more than one is short:
	 * with 5 kinds and only kind 4 short, it returns 4.
	 */
	private int lastRemainingKind()
	{
		int kind = 0;
		try
		{
			for (int n = 1; n <= tileKinds[MainGame.level - 1]; n++)
			{
				if (getRemaining(n) > 0)
				{
					if (kind != 0)
					{
						return 0;
					}
					kind = n;
				}
			}
		}
		catch (Exception e) {}
		return kind;
	}

	/**
	 * Adds points and caps the score at 9999999 so it fits seven digits; for the points goal the
	 * same points come off goalValues[0], which stops at 0.
	 */
	private void addScore(int points)
	{
		if ((MainGame.score += points) > 9999999)
		{
			MainGame.score = 9999999;
		}
		if (goal == 0)
		{
			goalValues[0] -= points;
			if (goalValues[0] <= 0)
			{
				goalValues[0] = 0;
			}
		}
	}

	/**
	 * Applies an arriving block to the enemies. An enemy is hit once for each matched line, 24
	 * pixels wide, that lies under its centre (18 pixels from its corner). Up blocks are checked
	 * against matched columns for enemy 0, right blocks against matched rows for enemy 1, and left
	 * blocks against matched rows for enemy 2; down blocks fit none of these pairs.
	 */
	private void hitBosses(int direction)
	{
		for (int boss = 0; boss < 3; boss++)
		{
			if (goalValues[boss] != -1)
			{
				int centerX = bossBase[boss << 1] * 6 + bossOffset[boss << 1] + 18;
				int centerY = bossBase[(boss << 1) + 1] * 6 + bossOffset[(boss << 1) + 1] * (boss == 2 ? -1 : 1) + 18;
				for (int line = 0; line < matchedLines[1].length; line++)
				{
					if (boss == 0 && direction == 0)
					{
						if (!matchedLines[1][line])
						{
							continue;
						}
						if (centerX < boardX + (line << 2) * 6 || centerX > boardX + (line + 1 << 2) * 6)
						{
							continue;
						}
					}
					else
					{
						if (!matchedLines[0][line])
						{
							continue;
						}
						if (centerY < boardY + (line << 2) * 6 || centerY > boardY + (line + 1 << 2) * 6
								|| (boss != 1 || direction != 3) && (boss != 2 || direction != 2))
						{
							continue;
						}
					}
					// Each hit takes 100 health, pushes the attack back by column 5 and starts the
					// hit flash; health at or below 0 becomes 0 and starts the defeat.
					bossHealth[boss] -= 100;
					bossCountdown[boss] += bossData[goalValues[boss] - 1][5];
					bossState[boss] = 1;
				}
				if (bossHealth[boss] <= 0)
				{
					bossHealth[boss] = 0;
					bossState[boss] = 2;
				}
			}
		}
	}

	/**
	 * Draws text with frames from sheet, using firstFrame plus the digit, left-padded with zeros
	 * to digits characters: text 7 with digits 2 draws 07. Only digits characters plus the prefix
	 * are drawn, so longer text is cut: 123 with digits 2 draws 12. A space advances half a digit
	 * width, and x and y are relative to the panel margins.
	 */
	private static void drawNumber(Graphics g, String text, int digits, int sheet, int firstFrame, int spacing, int x, int y, String prefix)
	{
		int drawX = x;
		int padding = digits - text.length();
		String zeros = "";
		while (padding-- > 0)
		{
			zeros = new StringBuffer().append(zeros).append("0").toString();
		}
		String shown = new StringBuffer().append(zeros).append(text).toString();
		if (prefix.length() > 0)
		{
			shown = new StringBuffer().append(prefix).append(shown).toString();
			digits += prefix.length();
		}
		for (int n = 0; n < digits; n++)
		{
			char ch;
			int frame;
			switch (ch = shown.charAt(n))
			{
				case ' ':
					drawX += MainGame.tiles[sheet].getWidth(0) / 2 + spacing;
					continue;
				case 'x':
					frame = 22 - firstFrame;
					break;
				default:
					frame = ch - 48;
					break;
			}
			MainGame.tiles[sheet].drawFrame(g, firstFrame + frame, MainGame.marginX + drawX, MainGame.marginY + y);
			drawX += MainGame.tiles[sheet].getWidth(firstFrame) + spacing;
		}
	}

	/**
	 * Draws count lines in white, inset by 6 pixels and spaced lineHeight apart.
	 */
	private void drawLines(Graphics g, String[] lines, int count, int x, int y)
	{
		BaseCanvas.resetClip(g);
		BaseCanvas.setColor(g, 16777215);
		for (int n = 0; n < count; n++)
		{
			BaseCanvas.drawString(g, lines[n], x + 6, y + 6 + n * lineHeight);
		}
	}

	/**
	 * Fills table row by row from the resource /name. Each LF ends a line, CR bytes are skipped,
	 * and bytes past 256 in a line are dropped; each line is split on commas and parsed as
	 * integers into the next row. A final line without an LF is not parsed. A missing resource
	 * leaves stream null, the first read throws, and the table stays as it was; a bad number ends
	 * reading at that point.
	 */
	private void readTable(String name, int[][] table)
	{
		InputStream stream = null;
		String[] parts = new String[50];
		int row = 0;
		int length = 0;
		byte[] line = new byte[256];
		try
		{
			stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
		}
		catch (Exception e) {}
		try
		{
			int read;
			while ((read = stream.read()) != -1)
			{
				switch (read)
				{
					case 10:
					{
						int count = MainGame.splitByComma(new String(line, 0, length), ',', parts);
						length = 0;
						for (int n = 0; n < count; n++)
						{
							table[row][n] = Integer.parseInt(parts[n]);
						}
						row++;
						continue;
					}
					case 13:
						continue;
					default:
						if (length < line.length)
						{
							line[length++] = (byte) read;
						}
						continue;
				}
			}
		}
		catch (Exception e) {}
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Sets the fixed tables and starting values and sizes levelData at 14 columns per stage, with
	 * 12 enemy rows and 12 skill rows. It then loads the tables through loadLevels; resetGame runs
	 * later from the level information state.
	 */
	public GameScreen()
	{
		chain = 0;
		chainTotal = 0;
		chainBonus = 0;
		showChain = false;
		levelData = new int[levelCount][14 * MainGame.stageCount];
		bossData = new int[12][6];
		skillData = new int[12][3];
		goal = 1;
		goalSlices = new short[]{2, 1, 3, 1, 4, 7, 11, 3};
		bossHealth = new int[]{0, 0, 0};
		bossCountdown = new int[]{0, 0, 0};
		bossBase = new short[]{7, 2, 37, 8, 1, 32};
		bossOffset = new short[]{0, 0, 0, 0, 0, 0};
		bossLabelOffset = new short[]{6, 5, 2, 7, 2, 7};
		quit = false;
		newHighScore = false;
		unlockedNext = false;
		bossForward = new boolean[]{true, true, false};
		timeDrain = false;
		reverseAttack = false;
		fogAttack = false;
		thresholdBlink = false;
		bossState = new short[]{0, 0, 0};
		gradeLimits = new int[]{50, 70, 100};
		bossSkills = new int[3][3];
		bossCount = 0;
		reverseBoss = -1;
		fogBoss = -1;
		timeDrainLength = 12;
		timeDrainTimer = -1;
		iconSteps = 4;
		reverseIconStep = 0;
		fogIconStep = 0;
		// Icon offsets for slide steps 0..5 in 6-pixel units: 42 pixels out at step 0 and in place
		// from step 4.
		iconSlide = new int[]{7, 6, 4, 2, 0, 0};
		loadedBackground = -1;
		grade = 0;
		reverseFrame = 0;
		// Pieces 0-3 start outside the top-left, top-right, bottom-left and bottom-right, and
		// settle at (0, 0), (210, 0), (0, 210) and (210, 210) pixels, holding there for the last
		// two frames.
		reversePath = new int[][]{{-9, -9, -7, -7, -6, -6, -4, -4, -3, -3, -1, -1, 0, 0, 0, 0},
				{44, -9, 42, -7, 41, -6, 39, -4, 37, -3, 36, -1, 35, 0, 35, 0},
				{-9, 44, -7, 42, -6, 41, -4, 39, -3, 37, -1, 36, 0, 35, 0, 35},
				{44, 44, 42, 42, 41, 41, 39, 39, 37, 37, 36, 36, 35, 35, 35, 35}};
		// Fog values by distance from the centre. updateFog increments them every other
		// tick. A cell shows the light patch at 0, 2 and 4, and once the corner reaches 6 the
		// pattern restarts from here.
		fogStart = new int[][]{{-4, -4, -4, -4, -4, -4, -4}, {-4, -3, -3, -3, -3, -3, -4}, {-4, -3, -2, -2, -2, -3, -4},
				{-4, -3, -2, -1, -2, -3, -4}, {-4, -3, -2, -2, -2, -3, -4}, {-4, -3, -3, -3, -3, -3, -4},
				{-4, -4, -4, -4, -4, -4, -4}};
		// Live copy with the same start values, so the first advance starts from the pattern.
		fog = new int[][]{{-4, -4, -4, -4, -4, -4, -4}, {-4, -3, -3, -3, -3, -3, -4}, {-4, -3, -2, -2, -2, -3, -4},
				{-4, -3, -2, -1, -2, -3, -4}, {-4, -3, -2, -2, -2, -3, -4}, {-4, -3, -3, -3, -3, -3, -4},
				{-4, -4, -4, -4, -4, -4, -4}};
		flyOrder = new int[]{0, 2, 1};
		// Enemy 0 flies straight up at x 81, while enemies 1 and 2 cross diagonally.
		flyPath = new int[][]{{81, 228, 81, 192, 81, 150, 81, 114, 81, 78, 81, 42, 80, 20, 81, -30, 81, -66, 81, -108, 81,
				-144},
				{234, -90, 198, -54, 168, -24, 138, 12, 102, 42, 72, 72, 56, 96, 6, 138, -24, 168, -60, 204, -90, 234},
				{-78, -90, -42, -54, -12, -24, 18, 6, 48, 36, 78, 66, 116, 100, 138, 126, 174, 162, 204, 192, 234, 222}};
		// Frames 1 and 2 have no ring. The ring closes from 288 to 90, vanishes on flash frame 7,
		// then opens again to 288.
		ringSizes = new int[]{0, 0, 288, 228, 162, 90, 0, 90, 162, 228, 288};
		System.gc();
		loadLevels();
	}

	/**
	 * When BaseCanvas reports state 2 on an interruption, sound stops and soft key -6 is injected.
	 * The next update pass then treats it as a soft key press: play opens the pause menu, and
	 * waiting screens take it as confirmation.
	 */
	protected final void onInterrupt()
	{
		super.onInterrupt();
		if (BaseCanvas.getState() == 2)
		{
			SoundPlayer.stopAll();
			BaseCanvas.keyCode = -6;
		}
	}
}
