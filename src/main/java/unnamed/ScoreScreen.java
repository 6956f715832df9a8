/*
 * Level select for mission mode, paged by stage. update keeps one number, cursor, that counts
 * levels across all stages in order; each pass reads the press the last sleep took, then moves the
 * cursor or starts a level. paint derives the shown stage and the highlighted cell from the same
 * cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Mission mode: the levels of one stage, a row per topic, with their best grades. The cursor
 * runs over the levels of every stage; fire on an open level plays it, the back soft key returns
 * to the main menu. Built with 1 after a level opened a new stage, which it then announces.
 */
final class ScoreScreen extends BaseCanvas {
    private int notice;
    private int cursor;

    ScoreScreen(int notice) {
        this.notice = notice;
    }

    private static int levelCount() {
        return MainGame.levelsPerTopic * MainGame.topicCount;
    }

    protected final BaseCanvas update() {
        // Resumes on the last played level: with 4 levels per topic and 4 topics, levelCount is
        // 16, so stage 1 and recordIndex 5 give cursor 21.
        cursor = MainGame.stage * levelCount() + MainGame.recordIndex;
        setSoftKeys("確認", "返回");
        setCommands(0, 0, 0xffffff, 0x808080, 6);
        if (notice == 1) {
            MainGame.showSelectionDialog(0, 2, 2, "新的關卡已開啟!", 30, 12, this);
        }
        while (true) {
            // level is 1-based to match unlocked[stage][level]; cursor 21 gives stage 1, level 6.
            int stage = cursor / levelCount();
            int level = cursor % levelCount() + 1;
            if (keyCode == -7) {
                return new MenuScreen(1);
            }
            int step = 0;
            // Up and down move a whole topic row, left and right one level; steps cross stage
            // borders, so right on a stage's last level pages to the next stage's first.
            switch (gameAction) {
                case 1:
                    step = -MainGame.levelsPerTopic;
                    break;
                case 6:
                    step = MainGame.levelsPerTopic;
                    break;
                case 2:
                    step = -1;
                    break;
                case 5:
                    step = 1;
                    break;
                default:
                    // A level plays only when its stage flag, unlocked[stage][0], and its own flag
                    // are both set; recordIndex is stored 0-based.
                    if ((gameAction == 8 || keyCode == -6) && MainGame.unlocked[stage][0] && MainGame.unlocked[stage][level]) {
                        MainGame.stage = (short) stage;
                        MainGame.recordIndex = (short) (level - 1);
                        MainGame.level = level;
                        return new GameScreen();
                    }
            }
            // A step past the first or last stage is dropped, not clamped.
            if (cursor + step >= 0 && cursor + step < MainGame.stageCount * levelCount()) {
                cursor += step;
            }
            sleep(100L);
        }
    }

    protected final void paint(Graphics g) {
        int stage = cursor / levelCount();
        int x = MainGame.originX + 12;
        int y = MainGame.originY + 24;
        int cellWidth = (MainGame.panelWidth - 24) / MainGame.levelsPerTopic;
        int cellHeight = rowHeight(true) * 2 + 6;
        MainGame.drawSplash(g, MainGame.originX, MainGame.originY);
        String title = "任務模式  第 " + (stage + 1) + " 關";
        MainGame.drawOutlinedText(g, title, MainGame.originX + (MainGame.panelWidth - stringWidth(currentFont(), title)) / 2, y, 0x454545, 0xffffff);
        y += cellHeight;
        // Cell i sits in column i % levelsPerTopic of topic row i / levelsPerTopic, so with 4 per
        // topic index 5 is shown as 2-2.
        for (int i = 0; i < levelCount(); ++i) {
            int cellX = x + i % MainGame.levelsPerTopic * cellWidth;
            int cellY = y + i / MainGame.levelsPerTopic * cellHeight;
            boolean open = MainGame.unlocked[stage][0] && MainGame.unlocked[stage][i + 1];
            int grade = MainGame.bestGrades[stage][i];
            String name = (i / MainGame.levelsPerTopic + 1) + "-" + (i % MainGame.levelsPerTopic + 1);
            // Grade 2 shows two stars and 3 one, 0 shows nothing, and a locked cell shows --
            // instead.
            MainGame.drawOutlinedText(g, name, cellX + 6, cellY + 3, 0x454545, open ? 0xffffff : 0x808080);
            // Grade 1 is the best, shown with three stars.
            MainGame.drawOutlinedText(g, !open ? "--" : grade == 0 ? "" : "★★★".substring(grade - 1), cellX + 6, cellY + 3 + rowHeight(true), 0x454545, 0xffd700);
            if (i == cursor % levelCount()) {
                setColor(g, 0xffffff);
                g.drawRect(cellX, cellY, cellWidth - 4, cellHeight - 4);
            }
        }
        MainGame.drawFrame(g, MainGame.originX, MainGame.originY);
        drawSoftKeys(g, 0);
    }
}
