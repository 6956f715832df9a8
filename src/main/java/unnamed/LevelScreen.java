/*
 * Shows the five high scores for one difficulty as digit sprites, with a blinking prompt
 * underneath. update records the score through MainGame.addHighScore and turns each stored score
 * into a digit row in grid. It then blocks in a sleep loop until key code -6 or game action 8
 * arrives, and returns null. paint draws nothing until update has set active, so it never reads
 * grid before grid is built.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LevelScreen extends BaseCanvas {
    private int        stage         = 0;
    private int        frame;
    private int        tick;
    private int        introFrames;
    private boolean    intro;
    private boolean    active        = false;
    private int        difficulty     = 0;
    private byte[][]   grid;

    public LevelScreen(int difficulty, int stage) {
        this.difficulty = difficulty;
        this.stage = 0;
        this.frame = 0;
    }

    protected final void paint(Graphics g) {
        if (!active) {
            return;
        }

        MainGame.drawSplash(g, MainGame.marginX, MainGame.marginY);

        MainGame.drawTiledRegion(g, 2, 1, MainGame.marginX, MainGame.marginY + 36, MainGame.marginX + 264, 0);

        MainGame.tiles[1].drawFrame(g, 10, MainGame.marginX + 30, MainGame.marginY + 42);
        // The frame index moves with difficulty: difficulty 0 draws frame 11 and difficulty 2
        // draws frame 13.
        MainGame.tiles[1].drawFrame(g, 11 + difficulty, MainGame.marginX + 138, MainGame.marginY + 42);
        MainGame.tiles[1].drawFrame(g, 14, MainGame.marginX + 138 + 54, MainGame.marginY + 42);

        resetClip(g);

        // Draw 5 rows, each right-aligned by its digit count
        for (int row = 0; row < 5; row++) {
            MainGame.tiles[1].drawFrame(g, row + 1, MainGame.marginX + 54, MainGame.marginY + 78 + row * 27);

            // grid[row][0] holds the digit count and entries 1 onward hold digit frames. For 3
            // digits: (102 - 36) / 2 + 36 = 69, so the number is centred in 102 pixels and drawn
            // right to left.
            int startX = 102 - 12 * grid[row][0];
            startX = startX / 2 + 12 * grid[row][0];

            for (int i = 0; i < grid[row][0]; ++i) {
                MainGame.tiles[1].drawFrame(g, grid[row][i + 1],
                        MainGame.marginX + 138 + startX - 12 * (i + 1),
                        MainGame.marginY + 78 + row * 27);
            }
        }

        // Blinking prompt
        if (tick / 3 % 2 == 0) {
            MainGame.drawText(g, MainGame.strings[30],
                     MainGame.marginX + (264 - BaseCanvas.stringWidth(BaseCanvas.currentFont(), MainGame.strings[30])) / 2,
                     MainGame.originY + MainGame.panelHeight - 12 - MainGame.fontHeight,
                     0xffffff);
        }

        MainGame.drawFrame(g, MainGame.originX, MainGame.originY);
    }

    protected final BaseCanvas update() {
        active = true;
        frame = 0;
        tick = 0;
        int waitTime = 1;

        setSoftKeys(MainGame.strings[23], "");
        introFrames = 0;
        intro = true;
        MainGame.addHighScore(difficulty, stage);
        // Each row is then replaced by toDigitBytes output; paint reads the digit count from index
        // 0 of each row.
        grid = new byte[5][8];

        // Decode high scores into grid
        for (int i = 0; i < 5; i++) {
            grid[i] = MainGame.toDigitBytes(MainGame.highScores[difficulty][i], 8, false);
        }

        // Clearing first stops a key pressed before this screen from ending the loop at once.
        BaseCanvas.clearKeys();

        // Main loop
        while (BaseCanvas.keyCode != -6 && BaseCanvas.gameAction != 8) {
            // The first 10 passes sleep 100 ms each, because intro ends when introFrames reaches
            // 10; later passes sleep 150 ms.
            BaseCanvas.sleep(intro ? 100 : 150);
            // frame cycles from 0 to 19, while tick keeps counting and drives the blinking prompt.
            frame = (frame + 1) % 20;
            tick++;
            if (intro && ++introFrames == 10) {
                intro = false;
            }
        }

        return null;
    }
}
