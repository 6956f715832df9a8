package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs played on the game thread with the game's own keys: a mission level won and one lost on
 * time, the board phases and an enemy attack on the last level of stage 1 (which opens stage 2),
 * then a challenge run into the high-score table. The methods run in name order, each going on
 * from the screen the one before left. Where the game is random, the board and counters are set
 * on the running GameScreen while its play step is held (step 5 does nothing).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRunsTest {
    private static final int FIRE = Emulator.FIRE, DOWN = Emulator.DOWN, RIGHT = Emulator.RIGHT;
    /** Stage 1's topics dealt as (col + 2 * row) % 6 + 1: no pair anywhere, so no move. */
    private static final String STUCK = "1234561 3456123 5612345 1234561 3456123 5612345 1234561";
    /**
     * Set by play() and shared across the cases, which follow each other in name order.
     */
    private static GameScreen gs;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.startToVolumePrompt(null);
        // Raises the volume prompt twice before accepting it, unlike MenuJobsTest.toMainMenu,
        // which keeps it at 0.
        Emulator.taps(RIGHT, RIGHT, FIRE);
        awaitMenu(0);
        Emulator.tap(FIRE);
        awaitMenu(1);
    }

    static int num(Object target, String field) throws Exception {
        return ((Number) Emulator.get(target, field)).intValue();
    }

    static void awaitMenu(int mode) throws Exception {
        // Also waits for the menu animation to end, so the next keys are not sent during it.
        Emulator.await(() -> BaseCanvas.game instanceof MenuScreen && num(BaseCanvas.game, "mode") == mode
                && !(Boolean) Emulator.get(MenuScreen.class, "animating"), 10000);
    }

    static void awaitPlay(int state, int step) throws Exception {
        // A negative step means any step.
        Emulator.await(() -> num(gs, "state") == state && (step < 0 || num(gs, "step") == step), 15000);
    }

    /** Waits for the new GameScreen, passes its intro and waits for the play step. */
    static void play() throws Exception {
        gs = Emulator.awaitScreen(GameScreen.class, 10000);
        Emulator.tap(FIRE);
        awaitPlay(9, 2);
    }

    static void freezeClock() throws Exception {
        // Integer.MAX_VALUE as the second length keeps the level clock from advancing during the
        // test.
        Emulator.set(gs, "secondLength", Integer.MAX_VALUE);
    }

    static void hold() throws Exception {
        // Step 5 does nothing. The sleep lets a pass already running finish before the test edits
        // the board.
        Emulator.set(gs, "step", (short) 5);
        Thread.sleep(300);
    }

    /** Resumes play at the given phase, with a move in progress until the board settles. */
    static void resume(int phase) throws Exception {
        // resolving is set with the phase so the game treats the board as mid-move until it
        // settles. Step 2 then resumes play.
        Emulator.set(gs, "resolving", true);
        Emulator.set(gs, "phase", phase);
        Emulator.set(gs, "step", (short) 2);
    }

    static void awaitSettled() throws Exception {
        Emulator.await(() -> !(Boolean) Emulator.get(gs, "resolving") && num(gs, "phase") == 0, 15000);
    }

    /**
     * Holds 7 rows of 7 in row-major order, with spaces ignored. Each digit is a tile kind, and 0
     * is a hole.
     */
    static short[] board(String rows) {
        String digits = rows.replace(" ", "");
        short[] b = new short[49];
        for (int i = 0; i < 49; ++i) {
            b[i] = (short) (digits.charAt(i) - '0');
        }
        return b;
    }

    static short[] board() throws Exception {
        return (short[]) Emulator.get(gs, "board");
    }

    static void setBoard(short[] b) throws Exception {
        // Copies into the game's own array, since replacing the reference would go unseen by the
        // game.
        System.arraycopy(b, 0, board(), 0, 49);
    }

    /**
     * Deep copies, because the game changes the inner arrays of its statics in place.
     */
    static short[][] copy(short[][] a) {
        short[][] c = new short[a.length][];
        for (int i = 0; i < a.length; ++i) {
            c[i] = a[i].clone();
        }
        return c;
    }

    static boolean[][] copy(boolean[][] a) {
        boolean[][] c = new boolean[a.length][];
        for (int i = 0; i < a.length; ++i) {
            c[i] = a[i].clone();
        }
        return c;
    }

    /** 任務模式 → hub → 1-1; one swap makes the line that reaches the points goal. */
    @Test
    public void a_missionLevelWonGradesOpensNextLevelAndSaves() throws Exception {
        Emulator.tap(FIRE);
        Emulator.awaitScreen(ScoreScreen.class, 10000);
        Emulator.tap(FIRE);
        play();
        freezeClock();
        assertEquals(0, num(gs, "goal"));
        // Cell 24 is row 3, column 3, a 3. Swapping it with the 1 to its right makes 1 1 1 at
        // cells 22 to 24.
        setBoard(board("1234123 2341234 3412341 4113112 1234123 2341234 3412341"));
        ((int[]) Emulator.get(gs, "goalValues"))[0] = 10;
        Emulator.taps(FIRE, RIGHT); // the cursor starts on cell 24: pick it, swap it right: 1 1 1
        // State 6 is the win. After FIRE the level waits in state 13, step 5, and FIRE again
        // returns to the hub.
        awaitPlay(6, -1);
        Emulator.tap(FIRE);
        awaitPlay(13, 5);
        Emulator.tap(FIRE);
        Emulator.awaitScreen(ScoreScreen.class, 10000);
        assertEquals(1, MainGame.bestGrades[0][0]);
        assertTrue(MainGame.unlocked[0][2]);
        assertFalse(MainGame.unlocked[0][3]);
        // The values are cleared and reloaded so the asserts below can only pass from the saved
        // record.
        MainGame.bestGrades[0][0] = 0;
        MainGame.unlocked[0][2] = false;
        MainGame.syncSaveData(false);
        assertEquals("grade saved", 1, MainGame.bestGrades[0][0]);
        assertTrue("level 2 saved open", MainGame.unlocked[0][2]);
    }

    /** 1-1 again (the hub's cursor stays on it): a wildcard shows each of the 4 kinds; time runs out: back to the hub, nothing new. */
    @Test
    public void b_missionLevelLostOnTimeChangesNothing() throws Exception {
        boolean[][] unlocked = copy(MainGame.unlocked);
        short[][] grades = copy(MainGame.bestGrades);
        Emulator.tap(FIRE);
        play();
        // Tile 9 at cell 0 marks the wildcard, and wildcardTile is sampled every 10 ms for 3 s.
        Emulator.set(gs, "wildcardTile", (int) board()[0]);
        board()[0] = 9;
        Emulator.set(gs, "wildcardIndex", 0);
        java.util.Set<Integer> shown = new java.util.TreeSet<Integer>();
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shown.add(num(gs, "wildcardTile"));
        }
        assertEquals("kinds the wildcard shows", "[1, 2, 3, 4]", shown.toString());
        // One step short of the limit, so time runs out at the next second.
        Emulator.set(gs, "elapsedTime", num(gs, "timeLimit") - 1);
        awaitPlay(3, 3);
        Emulator.tap(FIRE);
        Emulator.awaitScreen(ScoreScreen.class, 10000);
        assertArrayEquals(unlocked, MainGame.unlocked);
        assertArrayEquals(grades, MainGame.bestGrades);
    }

    /** On 4-4 (6 kinds): phase 4 lets tiles fall into holes and refills; phase 6 redeals a stuck board. */
    @Test
    public void c_tilesFallRefillAndStuckBoardIsRedealt() throws Exception {
        // Opens 4-4 (index 16) and puts the hub cursor on it. The cursor is the level number minus
        // 1.
        MainGame.unlocked[0][16] = true;
        Emulator.set(BaseCanvas.game, "cursor", 15);
        Emulator.tap(FIRE);
        play();
        assertEquals(16, MainGame.level);
        freezeClock();
        hold();
        int[] countdown = (int[]) Emulator.get(gs, "bossCountdown");
        // 999 keeps the enemies from attacking during this test.
        countdown[0] = countdown[1] = 999;
        // Holes: cells 24 and 31 under a 7 (which no refill can match), cell 42; a move: swap 39 down.
        setBoard(board("1237561 3456123 5612345 1230561 3450123 5612645 0234566"));
        resume(4);
        awaitSettled();
        // Each column drops down over its holes. Zeros here are the cells that must be refilled
        // and are checked only to be in the range 1 to 6.
        short[] fallen = board("0230561 1450123 3617345 5236561 1452123 3612645 5234566");
        short[] b = board();
        for (int i = 0; i < 49; ++i) {
            if (fallen[i] == 0) {
                assertTrue("refill " + b[i], b[i] >= 1 && b[i] <= 6);
            } else {
                assertEquals("cell " + i, fallen[i], b[i]);
            }
        }
        hold();
        setBoard(board(STUCK));
        // Phase 5 finds no move on STUCK, and phase 6 keeps a copy in boardSnapshot before
        // redealing.
        resume(5);
        awaitSettled();
        assertArrayEquals("phase 6 took the stuck board", board(STUCK), (short[]) Emulator.get(gs, "boardSnapshot"));
        assertFalse((Boolean) Emulator.call(gs, "noMovesLeft", new Class<?>[0]));
        for (short tile : board()) {
            assertTrue(tile >= 1 && tile <= 6);
        }
    }

    /** Enemies 1, 2, 3 count down to 0: state 12, then time drain, reversed keys and fog; 4-4 won opens stage 2. */
    @Test
    public void d_enemyAttackThenLastLevelOpensNextStage() throws Exception {
        hold();
        System.arraycopy(new int[]{1, 2, 3}, 0, (int[]) Emulator.get(gs, "goalValues"), 0, 3);
        System.arraycopy(new int[]{200, 200, 300}, 0, (int[]) Emulator.get(gs, "bossHealth"), 0, 3);
        // A countdown of 1 makes all three enemies attack on the next count.
        System.arraycopy(new int[]{1, 1, 1}, 0, (int[]) Emulator.get(gs, "bossCountdown"), 0, 3);
        Emulator.set(gs, "elapsedTime", 10);
        Emulator.set(gs, "step", (short) 2);
        awaitPlay(12, -1);
        awaitPlay(9, 2);
        // Enemy 1 drains 5: 10 becomes 15.
        assertEquals("time drain of enemy 1", 15, num(gs, "elapsedTime"));
        assertArrayEquals("countdowns restart", new int[]{30, 29, 28}, (int[]) Emulator.get(gs, "bossCountdown"));
        assertTrue("fog of enemy 3", (Boolean) Emulator.get(gs, "fogAttack"));
        Emulator.set(gs, "cursor", 24);
        Emulator.tap(RIGHT);
        // The keys are reversed, so RIGHT moves the cursor left, from 24 to 23.
        assertEquals("reversed keys of enemy 2", 23, num(gs, "cursor"));

        hold();
        // With all health at 0, the level is won once resumed (state 4).
        System.arraycopy(new int[]{0, 0, 0}, 0, (int[]) Emulator.get(gs, "bossHealth"), 0, 3);
        resume(5);
        awaitPlay(4, -1);
        Emulator.tap(FIRE);
        awaitPlay(13, 5);
        Emulator.tap(FIRE);
        DialogBox notice = Emulator.awaitScreen(DialogBox.class, 10000);
        assertEquals("新的關卡已開啟!", notice.text);
        assertEquals(1, num(notice.beneath, "notice"));
        // unlockedStage counts from 0, so 1 is stage 2. Only its first two levels open.
        assertEquals(1, MainGame.unlockedStage);
        assertTrue(MainGame.unlocked[1][0] && MainGame.unlocked[1][1]);
        assertFalse(MainGame.unlocked[1][2] || MainGame.unlocked[2][0]);
        Emulator.tap(FIRE);
        Emulator.awaitScreen(ScoreScreen.class, 10000);
    }

    /** 挑戰模式 → setup → 開始遊戲 → 殺敵模式 → table → level 1 until time is up → score dialog → setup → new table. */
    @Test
    public void e_challengeRunEntersHighScoreTable() throws Exception {
        short[][] grades = copy(MainGame.bestGrades);
        // The soft key leaves the hub for the main menu, where DOWN reaches row 1.
        Emulator.tap(Emulator.SOFT_RIGHT);
        awaitMenu(1);
        Emulator.taps(DOWN, FIRE);
        awaitMenu(7);
        Emulator.taps(DOWN, DOWN, FIRE);
        awaitMenu(6);
        Emulator.tap(FIRE);
        Emulator.awaitScreen(LevelScreen.class, 10000);
        Emulator.tap(FIRE);
        play();
        assertEquals(1, MainGame.gameMode);
        assertEquals(1, num(gs, "goal"));
        // The score is set directly, and the run ends on time with that score.
        MainGame.score = 4321;
        Emulator.set(gs, "elapsedTime", num(gs, "timeLimit") - 1);
        awaitPlay(3, 3);
        Emulator.tap(FIRE);
        awaitPlay(13, 5);
        Emulator.tap(FIRE);
        DialogBox box = Emulator.awaitScreen(DialogBox.class, 10000);
        // The dialog reads strings[12], then strings[14], then the score.
        assertEquals(MainGame.strings[12] + MainGame.strings[14] + 4321, box.text);
        assertArrayEquals(new int[]{4321, 0, 0, 0, 0}, MainGame.highScores[0]);
        Emulator.tap(FIRE);
        awaitMenu(7);
        Emulator.taps(DOWN, DOWN, FIRE);
        awaitMenu(6);
        Emulator.tap(FIRE);
        LevelScreen table = Emulator.awaitScreen(LevelScreen.class, 10000);
        // The test waits for a first tick so the table's grid has been filled.
        Emulator.await(() -> num(table, "tick") > 0, 5000);
        byte[][] grid = (byte[][]) Emulator.get(table, "grid");
        assertArrayEquals(new byte[]{4, 1, 2, 3, 4}, java.util.Arrays.copyOf(grid[0], 5));
        assertArrayEquals(new byte[]{1, 0}, java.util.Arrays.copyOf(grid[1], 2));
        // A challenge run has no mission grade to give: the hub's grades stay as they were.
        assertArrayEquals("mission grades after a challenge run", grades, MainGame.bestGrades);
    }
}
