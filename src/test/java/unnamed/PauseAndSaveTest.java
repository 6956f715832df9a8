/*
 * Checks pausing inside a mission level and the save record in RMS, on a game booted to the main
 * menu without launch properties. pauseMenuInALevel plays into level 1 and returns to the main
 * menu. saveRecordRoundTripAndInvalidRecordResets writes MainGame's static progress with
 * syncSaveData(true), changes the fields, and reads them back with syncSaveData(false). It then
 * damages the stored record and checks that reading it resets the progress.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseAndSaveTest {
    @BeforeClass
    public static void boot() throws Exception {
        MenuJobsTest.toMainMenu(null);
    }

    /**
     * Reads GameScreen's private state field, unboxed to int.
     */
    static int state(GameScreen g) throws Exception {
        return (Integer) get(g, "state");
    }

    /** Level 1-1 of mission mode: the soft key and a MIDlet pause open the pause menu; 返回選單 leaves. */
    @Test
    public void pauseMenuInALevel() throws Exception {
        MenuJobsTest.awaitMenu(1);
        // Row 0 leads to a ScoreScreen, whose fire opens level 1.
        MenuJobsTest.choose(0);
        awaitScreen(ScoreScreen.class, 5000);
        tap(FIRE);
        GameScreen level = awaitScreen(GameScreen.class, 5000);
        assertEquals(1, MainGame.level);
        // The level first reaches state 7, where a fire tap moves it on to state 9.
        await(() -> state(level) == 7, 10000);
        tap(FIRE);
        await(() -> state(level) == 9, 10000);
        // The soft key opens the pause menu (mode 2); its first row returns to the same
        // GameScreen, unpaused and still in state 9.
        tap(SOFT_LEFT);
        MenuJobsTest.awaitMenu(2);
        tap(FIRE); // 繼續遊戲
        await(() -> BaseCanvas.game == level && !(Boolean) get(level, "paused"), 5000);
        assertEquals(9, state(level));
        // Two loop passes first: the soft key GameScreen.onInterrupt fakes is cleared if it lands while the loop resumes.
        int tick = (Integer) get(level, "tick");
        await(() -> (Integer) get(level, "tick") >= tick + 2, 5000);
        // A MIDlet pause through MIDletAccess also brings up mode 2, whose row 3 leaves for the
        // main menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        MenuJobsTest.awaitMenu(2);
        MIDletBridge.getMIDletAccess().startApp(); // resumes without a new game
        MenuJobsTest.choose(3); // 返回選單
        MenuJobsTest.awaitMenu(1);
    }

    @Test
    public void saveRecordRoundTripAndInvalidRecordResets() throws Exception {
        // Each value differs from both the defaults and the values set below, so the read-back can
        // only come from the saved record.
        MainGame.unlocked[0][2] = true;
        MainGame.highScores[1][0] = 4321;
        MainGame.bestGrades[0][0] = 2;
        MainGame.maxLevel[2] = 3;
        MainGame.stage = 1;
        MainGame.recordIndex = 5;
        MainGame.vibrationEnabled = false;
        // true writes the statics to the record, and false below reads them back over the changed
        // values.
        MainGame.syncSaveData(true);
        MainGame.unlocked[0][2] = false;
        MainGame.highScores[1][0] = 0;
        MainGame.bestGrades[0][0] = 0;
        MainGame.maxLevel[2] = 1;
        MainGame.stage = 0;
        MainGame.recordIndex = 0;
        MainGame.vibrationEnabled = true;
        MainGame.syncSaveData(false);
        assertTrue(MainGame.unlocked[0][2]);
        assertEquals(4321, MainGame.highScores[1][0]);
        assertEquals(2, MainGame.bestGrades[0][0]);
        assertEquals(3, MainGame.maxLevel[2]);
        assertEquals(1, MainGame.stage);
        assertEquals(5, MainGame.recordIndex);
        assertFalse(MainGame.vibrationEnabled);

        RecordStore rs = RecordStore.openRecordStore("save0", false);
        byte[] record = rs.getRecord(1);
        // Zeroing the first byte makes the record invalid; reading it resets to the defaults: only
        // the first two levels of stage 0 open, every max level 1, scores 0, stage 0 and vibration
        // on.
        record[0] = 0;
        rs.setRecord(1, record, 0, record.length);
        rs.closeRecordStore();
        MainGame.syncSaveData(false);
        assertEquals("[true, true, false]", Arrays.toString(Arrays.copyOf(MainGame.unlocked[0], 3)));
        assertEquals("[1, 1, 1]", Arrays.toString(MainGame.maxLevel));
        assertEquals(0, MainGame.highScores[1][0]);
        assertEquals(0, MainGame.stage);
        assertTrue(MainGame.vibrationEnabled);
    }
}
