/*
 * Drives the main menu with key taps on a game started without launch properties, and provides
 * navigation helpers for other test classes. toMainMenu gets past the volume prompt and the title;
 * awaitMenu waits for a MenuScreen in a given mode with its list built. row reads the absolute row
 * from the private MenuList, and choose steps down to a row and presses fire. Tests run in name
 * order, so z_, which ends the MIDlet, runs last.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import au.Authorize;

/** Main-menu jobs, without launch parameters. Each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void boot() throws Exception {
        toMainMenu(null);
    }

    /** Boots with the launch parameters, past the volume prompt (kept at 0) and the title. */
    static void toMainMenu(Map<String, String> launchParameters) throws Exception {
        // The first fire leaves the volume prompt for the title (mode 0) and the second reaches
        // the main menu (mode 1); the last wait lets the static animating flag clear so later keys
        // do not land mid-animation.
        startToVolumePrompt(launchParameters);
        tap(FIRE);
        awaitMenu(0);
        tap(FIRE);
        awaitMenu(1);
        await(() -> !(Boolean) get(MenuScreen.class, "animating"), 10000);
    }

    static MenuScreen awaitMenu(int mode) throws Exception {
        // Mode alone is not enough: row reads menuList, so the wait also requires the list to
        // exist.
        await(() -> BaseCanvas.game instanceof MenuScreen && (Integer) get(BaseCanvas.game, "mode") == mode
                && get(BaseCanvas.game, "menuList") != null, 10000);
        return (MenuScreen) BaseCanvas.game;
    }

    static int row() throws Exception {
        MenuList l = (MenuList) get(BaseCanvas.game, "menuList");
        // The absolute row is the scroll offset plus the on-screen cursor; scroll 2 with cursor 1
        // gives row 3.
        return l.scroll + l.cursor;
    }

    /** Walks the current menu down to the row and confirms it. */
    static void choose(int index) throws Exception {
        // At most ten DOWN taps; if the row still differs after them, the assertion fails instead
        // of the loop running on.
        for (int i = 0; i < 10 && row() != index; ++i) {
            tap(DOWN);
        }
        assertEquals(index, row());
        tap(FIRE);
    }

    static PagedItemList page(String firstWords) throws Exception {
        PagedItemList p = awaitScreen(PagedItemList.class, 5000);
        // Checking the first words of the first line tells the help and about pages apart.
        assertTrue(((String[]) get(p, "lines"))[0].startsWith(firstWords));
        return p;
    }

    @Test
    public void a_settingsReachSoundAndVibration() throws Exception {
        MenuScreen main = awaitMenu(1);
        choose(3);
        awaitMenu(4);
        // Two RIGHT taps from level 0 reach level 2, turn music on and set the player's volume to
        // 40; two LEFT taps bring the level back to 0 and music off.
        taps(RIGHT, RIGHT);
        assertEquals(2, MainGame.volumeLevel);
        assertTrue(MainGame.musicEnabled);
        assertEquals(40, get(SoundPlayer.class, "volume"));
        taps(LEFT, LEFT);
        assertEquals(0, MainGame.volumeLevel);
        assertFalse(MainGame.musicEnabled);
        // On the vibration row, RIGHT turns vibration off and LEFT turns it back on; DOWN then
        // FIRE on the last row returns to the main menu.
        taps(DOWN, RIGHT);
        assertFalse(SoundPlayer.isVibrationEnabled());
        tap(LEFT);
        assertTrue(SoundPlayer.isVibrationEnabled());
        taps(DOWN, FIRE);
        await(() -> BaseCanvas.game == main, 5000);
    }

    @Test
    public void b_helpPagesTurnAndClose() throws Exception {
        MenuScreen main = awaitMenu(1);
        choose(4);
        MenuScreen help = awaitMenu(5);
        tap(FIRE);
        PagedItemList p = page("任務模式");
        // DOWN on the first page's last row moves to the next page: pageStart becomes rowsPerPage
        // and the cursor becomes 1.
        tap(DOWN);
        assertEquals(get(p, "rowsPerPage"), get(p, "pageStart"));
        assertEquals(1, get(p, "cursor"));
        tap(FIRE);
        await(() -> BaseCanvas.game == help, 5000);
        choose(1);
        page("挑戰模式");
        // Both soft keys close a page; help row 4 goes back to the main menu, and main row 5 opens
        // the about page.
        tap(SOFT_RIGHT);
        await(() -> BaseCanvas.game == help, 5000);
        choose(4);
        await(() -> BaseCanvas.game == main, 5000);
        choose(5);
        page("關於");
        tap(SOFT_LEFT);
        await(() -> BaseCanvas.game == main, 5000);
    }

    /** Without launch parameters: 下載更多 opens nothing, no payment prompt before the challenge setup. */
    @Test
    public void c_noLaunchParameters() throws Exception {
        MenuScreen main = awaitMenu(1);
        choose(2);
        Thread.sleep(1000);
        assertNull(lastPlatformRequest);
        assertSame(main, BaseCanvas.game);
        assertNull(Authorize.getParam(6));
        assertEquals(-1, Authorize.checkAuth());
        assertFalse(MainGame.authorized);
        // Codes 48 and 50 are the characters '0' and '2'; they move neither the row, still 2 from
        // choose(2), nor the screen.
        taps(48, 50);
        assertEquals(2, row());
        assertSame(main, BaseCanvas.game);
        // Row 1 opens the challenge setup (mode 7) with no payment prompt; its row 3 returns to
        // the main menu.
        choose(1);
        awaitMenu(7);
        choose(3);
        awaitMenu(1);
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        awaitMenu(1);
        choose(6);
        // Row 6 exits; once the bridge no longer reports a Joymaster, BaseCanvas's state must be
        // 0.
        await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Joymaster), 5000);
        assertEquals("state after 離開遊戲", 0, BaseCanvas.getState());
    }
}
