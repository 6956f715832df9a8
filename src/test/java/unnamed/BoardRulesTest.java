package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under play, called on a GameScreen built off the game thread (the game waits at the
 * volume prompt) for mission level 1-1, with boards set by hand: cell = row * 7 + col.
 */
public class BoardRulesTest {
    /** (col + 2 * row) % 6 + 1: no two equal tiles in reach of each other, so no move. */
    private static final String STUCK = "1234561 3456123 5612345 1234561 3456123 5612345 1234561";
    private GameScreen g;

    @BeforeClass
    public static void boot() throws Exception {
        // Tests run with the game thread held at the volume prompt, so it never touches the screen
        // under test.
        Emulator.startToVolumePrompt(null);
    }

    @Before
    public void level1() throws Exception {
        // Set before the screen is built so it is built for mission level 1-1.
        MainGame.gameMode = 0;
        MainGame.levelsPerTopic = 4;
        MainGame.topicCount = 4;
        MainGame.stageCount = 3;
        MainGame.stage = 0;
        MainGame.level = 1;
        g = new GameScreen();
        call("resetGame");
    }

    private Object call(String method) throws Exception {
        return Emulator.call(g, method, new Class<?>[0]);
    }

    private boolean is(String method) throws Exception {
        return (Boolean) call(method);
    }

    private void set(String field, Object value) throws Exception {
        Emulator.set(g, field, value);
    }

    private Object get(String field) throws Exception {
        return Emulator.get(g, field);
    }

    /**
     * Digits fill the 49 cells row by row; each listed cell is then overwritten with kind, e.g.
     * cell 23 is row 3, column 2.
     */
    static short[] board(String rows, int kind, int... cells) {
        String digits = rows.replace(" ", "");
        short[] b = new short[49];
        for (int i = 0; i < 49; ++i) {
            b[i] = (short) (digits.charAt(i) - '0');
        }
        for (int cell : cells) {
            b[cell] = (short) kind;
        }
        return b;
    }

    /** A row triple and a column triple are cleared (negated), 10 points each, rows' counters drop. */
    @Test
    public void matchingClearsLinesScoresAndCountsRows() throws Exception {
        // Kind 7 fills row 0, columns 0..2; kind 8 fills column 6, rows 4..6.
        short[] b = board(STUCK, 7, 0, 1, 2);
        b[34] = b[41] = b[48] = 8;
        set("board", b);
        set("goal", 2);
        set("goalValues", new int[]{5, 5, 5, 5, 5, 0, 5});
        MainGame.score = 0;
        call("findMatches");
        assertTrue((Boolean) get("matchFound"));
        short[] cleared = board(STUCK, -7, 0, 1, 2);
        cleared[34] = cleared[41] = cleared[48] = -8;
        assertArrayEquals(cleared, (short[]) get("board"));
        // Two lines at 10 points each give 20.
        assertEquals(20, MainGame.score);
        // Row 0 lost three tiles (5 → 2); rows 4 and 6 lost one each. Row 5's counter stays at 0
        // and does not go negative.
        assertArrayEquals(new int[]{2, 5, 5, 5, 4, 0, 4}, (int[]) get("goalValues"));
        short[] counts = (short[]) get("clearedCounts");
        assertEquals(3, counts[7]);
        assertEquals(3, counts[8]);
    }

    /** Stuck when no swap makes a line; each way one swap can make a line (kind 7 cells) is a move. */
    @Test
    public void stuckBoardsAndMoves() throws Exception {
        set("board", board(STUCK, 0));
        assertTrue(is("noMovesLeft"));
        // One swap lines each triple up, e.g. {23, 24, 18}: cell 18 moves down to 25, next to 23
        // and 24.
        int[][] moves = {{23, 24, 18}, {23, 24, 26}, {23, 24, 32}, {23, 24, 15}, {23, 24, 21}, {23, 24, 29},
                {23, 25, 17}, {23, 25, 31}, {17, 24, 30}, {17, 24, 38}, {17, 24, 32}, {17, 24, 9}, {17, 24, 3},
                {17, 24, 11}, {17, 31, 23}, {17, 31, 25}};
        for (int[] cells : moves) {
            set("board", board(STUCK, 7, cells));
            assertFalse("move with cells " + java.util.Arrays.toString(cells), is("noMovesLeft"));
        }
        // Cell 19, two columns past the pair, cannot reach 25 in one swap.
        int[][] nearMisses = {{23, 24, 19}, {23, 24, 27}, {17, 24, 45}};
        for (int[] cells : nearMisses) {
            set("board", board(STUCK, 7, cells));
            assertTrue("no move with cells " + java.util.Arrays.toString(cells), is("noMovesLeft"));
        }
        set("board", board(STUCK, 9, 0));
        set("wildcardIndex", 0);
        assertFalse("a wildcard is always a move", is("noMovesLeft"));
    }

    /** Each goal 0..3 is reached only when its last counter is done; grades split 50/70/100 % of the time. */
    @Test
    public void goalsAndGrades() throws Exception {
        set("goal", 0);
        set("goalValues", new int[]{1});
        assertFalse(is("goalReached"));
        set("goalValues", new int[]{0});
        assertTrue(is("goalReached"));

        set("goal", 1); // level 1-1 has 4 kinds
        set("clearTarget", 5);
        set("clearedCounts", new short[]{0, 5, 9, 5, 4, 0, 0, 0, 0});
        assertFalse(is("goalReached"));
        set("clearedCounts", new short[]{0, 5, 9, 5, 5, 0, 0, 0, 0});
        assertTrue(is("goalReached"));

        set("goal", 2);
        set("goalValues", new int[]{0, 0, 0, 0, 0, 0, 1});
        assertFalse(is("goalReached"));
        set("goalValues", new int[7]);
        assertTrue(is("goalReached"));

        set("goal", 3);
        set("bossHealth", new int[]{0, 100, 0});
        assertFalse(is("goalReached"));
        set("bossHealth", new int[3]);
        assertTrue(is("goalReached"));

        set("timeLimit", (short) 150);
        // Limit 150 s: below 75 (50 %) grade 1, below 105 (70 %) grade 2, below 150 grade 3, then
        // 0.
        int[][] elapsedToGrade = {{0, 1}, {74, 1}, {75, 2}, {104, 2}, {105, 3}, {149, 3}, {150, 0}};
        for (int[] e : elapsedToGrade) {
            set("elapsedTime", e[0]);
            assertEquals("grade after " + e[0] + " s", e[1], ((Number) call("computeGrade")).intValue());
        }
    }

    /** A right-going shot on a matched row hits enemy 1 when its centre is in that row's lane. */
    @Test
    public void enemyHits() throws Exception {
        set("goal", 3);
        set("goalValues", new int[]{-1, 1, -1}); // enemy type 1: 200 health, +5 countdown a hit
        int[] health = {0, 200, 0};
        int[] countdown = {0, 10, 0};
        short[] state = (short[]) get("bossState");
        short[] offset = (short[]) get("bossOffset");
        boolean[][] lines = (boolean[][]) get("matchedLines");
        set("bossHealth", health);
        set("bossCountdown", countdown);
        lines[0][0] = true; // enemy 1's centre: 8 * 6 + 18 = 66, in row 0's lane 54..78
        for (int direction = 0; direction < 3; ++direction) {
            Emulator.call(g, "hitBosses", new Class<?>[]{int.class}, direction);
        }
        assertEquals("only right-going shots hit enemy 1", 200, health[1]);
        // Direction 3 is the right-going shot: 200 → 100 health and a countdown of 10 → 15.
        Emulator.call(g, "hitBosses", new Class<?>[]{int.class}, 3);
        assertEquals(100, health[1]);
        assertEquals(15, countdown[1]);
        assertEquals(1, state[1]);
        lines[0][0] = false;
        lines[0][3] = true; // lane 126..150
        Emulator.call(g, "hitBosses", new Class<?>[]{int.class}, 3);
        assertEquals("row 3 is not enemy 1's lane", 100, health[1]);
        // The offset moves the centre to 66 + 72 = 138, inside row 3's lane.
        offset[3] = 72; // centre 138
        Emulator.call(g, "hitBosses", new Class<?>[]{int.class}, 3);
        assertEquals(0, health[1]);
        assertEquals("dying", 2, state[1]);
    }

    /** A score goes in below every higher or equal one; one not above the lowest leaves the row. */
    @Test
    public void highScoreInsert() throws Exception {
        int[] row = MainGame.highScores[2];
        System.arraycopy(new int[]{50, 40, 30, 20, 10}, 0, row, 0, 5);
        assertTrue(MainGame.addHighScore(2, 35));
        assertArrayEquals(new int[]{50, 40, 35, 30, 20}, row);
        assertFalse(MainGame.addHighScore(2, 20));
        assertFalse(MainGame.addHighScore(2, 5));
        assertArrayEquals(new int[]{50, 40, 35, 30, 20}, row);
        assertTrue(MainGame.addHighScore(2, 60));
        assertArrayEquals(new int[]{60, 50, 40, 35, 30}, row);
        assertTrue(MainGame.addHighScore(2, 40));
        // The tie lands at index 3, after the 40 already at index 2.
        assertEquals("a tie goes below", 3, Emulator.get(MainGame.class, "insertIndex"));
        assertArrayEquals(new int[]{60, 50, 40, 40, 35}, row);
    }
}
