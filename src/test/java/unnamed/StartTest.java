package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** Start: the loading bar runs, the volume prompt sets the volume, the title leads to the main menu. */
    @Test
    public void startsThroughVolumePromptAndTitleToMainMenu() throws Exception {
        Emulator.startToVolumePrompt(null);
        // Mode 3 is the volume prompt.
        assertEquals(3, Emulator.get(BaseCanvas.game, "mode"));
        assertEquals(15, MainGame.tiles.length);
        // RIGHT twice from the starting level sets volumeLevel to 2.
        Emulator.taps(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        assertEquals(2, MainGame.volumeLevel);
        MenuScreen title = Emulator.awaitScreen(MenuScreen.class, 5000);
        assertEquals(0, Emulator.get(title, "mode"));
        Emulator.tap(Emulator.FIRE);
        Emulator.await(() -> BaseCanvas.game != title && (Integer) Emulator.get(BaseCanvas.game, "mode") == 1, 10000);
        assertTrue(MainGame.splashImage != null);
    }
}
