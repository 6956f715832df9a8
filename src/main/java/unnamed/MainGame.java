/*
 * Boots the game and keeps its global state in static fields: panel geometry, loaded art, player
 * progress and high scores. update() parses the decrypted "sns" resource into GameSettings and
 * loads strings, sounds, sprite sheets and 15 tile sets while paint() draws the load bar. It then
 * sizes the play panel from the screen, checks authorization, loads the save record and returns a
 * MenuScreen. syncSaveData reads and writes progress in one fixed field order that both directions
 * must keep in step. The remaining static helpers draw the panel frame, sliding bars, dialogs,
 * outlined text and tiled regions from the loaded sheets, so they depend on update() having loaded
 * them first.
 */
package unnamed;

import au.Authorize;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainGame extends BaseCanvas {
    /**
     * Top-left corner of the play panel, set in update() to centre panelWidth by panelHeight on
     * the screen.
     */
    public static int originX;
    public static int originY;
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Number of repeated middle pieces (frame 2) that drawLeftBar stacks, derived in update() from
     * the panel height left over after frames 0 and 1.
     */
    private static int gridRows;
    /**
     * Number of repeated pieces (frame 6) that drawTopBar lays after its three fixed frames,
     * derived in update() from the panel width.
     */
    private static int gridCols;
    /**
     * Horizontal shift for drawRightBar so that its last frame, drawn at rightInset + 240, ends
     * exactly at panelWidth.
     */
    private static int rightInset;
    /**
     * Vertical shift for drawLowerRightBar so that its last frame, drawn at bottomInset + 252,
     * ends exactly at panelHeight.
     */
    private static int bottomInset;
    public static SpriteSheet[] sprites;
    public static Image splashImage;
    /**
     * Maps each hdSpriteKeys entry to its loaded TileMap, so a repeated loadSprites call reuses
     * maps that already loaded instead of reading them again.
     */
    private static Hashtable spriteCache;
    public static SoundPlayer[] sounds;
    /**
     * Number of lit bars out of five in drawVolumeMenu; at 0 an extra overlay frame is drawn.
     */
    public static int volumeLevel;
    public static String[] strings;
    /**
     * Non-null only while update() is loading; paint() draws the progress bar only in that window.
     */
    private static LoadCallback loadScreen;
    public static boolean initialized;
    public static boolean authorized;
    /**
     * Left and top edges of a 264-pixel square centred on the screen, set once in the static
     * block; negative when the screen is smaller than 264.
     */
    static int marginX;
    static int marginY;
    static int fontHeight;
    public static int leftCommand;
    public static int rightCommand;
    private static boolean soundEnabled;
    static boolean musicEnabled;
    static boolean vibrationEnabled;
    public static int level;
    public static int score;
    public static int bossesDefeated;
    public static short coins;
    public static short gems;
    /**
     * Per table (3) a short for each of 16 entries; sizes here must match the loops in
     * syncSaveData and resetProgress.
     */
    public static short[][] bestGrades;
    /**
     * Three tables of five scores kept in descending order by addHighScore.
     */
    public static int[][] highScores;
    /**
     * Three rows of 17 flags, one longer than bestGrades rows, and saved as such.
     */
    public static boolean[][] unlocked;
    public static short[] maxLevel;
    public static short unlockedStage;
    public static boolean allUnlocked;
    public static short stage;
    public static short recordIndex;
    public static int gameMode;
    public static int scale;
    public static int backgroundIndex;
    public static int musicIndex;
    public static int playingMusic;
    private static int insertIndex;
    public static boolean levelSelect;
    public static Image background;
    public static SpriteSheet[] tiles;
    public static int levelsPerTopic;
    public static int topicCount;
    public static int stageCount;
    public static int selectedGoal;
    public static int[][] layoutTable;
    public static BillingController audio;
    /**
     * Parallel to spriteKeys: entry i names the TileMap that sheet spriteKeys[i] is cut from, and
     * both arrays hold nine keys.
     */
    private static final String[] hdSpriteKeys = new String[]{
            "gtui", "gtti1", "gtmu2", "gtmu1", "gtlg2", "gtlg1", "gtfi2", "gtsn", "gtfi1"
    };
    private static final String[] spriteKeys = new String[]{
            "gaui", "gati1", "gamu2", "gamu1", "galg2", "galg1", "gafi2", "gasn", "gafi1"
    };
    /**
     * Parallel to tileLayouts: index i names tile set i, and both hold 15 entries, matching the
     * 15-slot tiles array built in update().
     */
    private static String[] tileSetKeys = new String[]{
            "n", "rk", "mb", "f", "st", "b", "bs", "ae", "ac", "lf", "mi", "g", "lbg", "lm", "r"
    };
    /**
     * One frame list per tile set; each row reads as width, height, x, y within the sheet, since
     * the x values step by the first value, as in {24, 30, 0, 0} followed by {24, 30, 24, 0}.
     */
    private static short[][][] tileLayouts = new short[][][]{
            {
                    {24, 30, 0, 0}, {24, 30, 24, 0}, {24, 30, 48, 0}, {24, 30, 72, 0}, {24, 30, 96, 0}, {24, 30, 120, 0}, {24, 30, 144, 0}, {24, 30, 0, 30}, {24, 30, 24, 30}, {24, 30, 48, 30},
                    {114, 30, 72, 30}, {12, 12, 0, 60}, {12, 12, 12, 60}, {12, 12, 24, 60}, {12, 12, 36, 60}, {12, 12, 48, 60}, {12, 12, 60, 60}, {12, 12, 72, 60}, {12, 12, 84, 60}, {12, 12, 96, 60},
                    {12, 12, 108, 60}, {12, 12, 120, 60}, {12, 12, 132, 60}, {6, 12, 144, 60}
            },
            {{12, 18, 0, 0}, {12, 18, 12, 0}, {12, 18, 24, 0}, {12, 18, 36, 0}, {12, 18, 48, 0}, {12, 18, 60, 0}, {12, 18, 72, 0}, {12, 18, 84, 0}, {12, 18, 96, 0}, {12, 18, 108, 0}, {60, 12, 120, 0}, {48, 12, 0, 18}, {48, 12, 48, 18}, {48, 12, 96, 18}, {48, 12, 144, 18}},
            {{42, 90, 0, 0}, {42, 24, 0, 90}},
            {{36, 54, 0, 0}, {36, 54, 36, 0}, {54, 36, 72, 0}, {54, 36, 72, 36}},
            {{24, 24, 0, 0}, {24, 24, 24, 0}, {24, 24, 48, 0}, {24, 24, 72, 0}, {24, 24, 96, 0}, {24, 24, 120, 0}, {24, 24, 144, 0}, {24, 24, 168, 0}, {24, 24, 0, 24}, {24, 24, 24, 24}, {24, 24, 48, 24}, {24, 24, 72, 24}, {24, 24, 96, 24}, {24, 24, 120, 24}, {24, 24, 144, 24}, {24, 24, 168, 24}},
            {{36, 36, 0, 0}, {36, 36, 36, 0}, {36, 36, 72, 0}, {36, 36, 108, 0}, {36, 36, 0, 36}, {36, 36, 36, 36}, {36, 36, 72, 36}, {36, 36, 108, 36}, {36, 6, 0, 72}, {1, 6, 72, 72}, {6, 12, 78, 72}, {6, 12, 84, 72}, {6, 12, 90, 72}, {6, 12, 96, 72}, {6, 12, 102, 72}, {6, 12, 108, 72}, {6, 12, 114, 72}, {6, 12, 120, 72}, {6, 12, 126, 72}, {6, 12, 132, 72}},
            {{84, 120, 0, 0}, {114, 120, 84, 0}, {108, 120, 0, 120}, {102, 180, 114, 120}},
            {{48, 30, 0, 0}, {48, 30, 48, 0}, {48, 30, 96, 0}, {48, 30, 0, 30}, {48, 30, 48, 30}, {24, 24, 96, 30}, {24, 24, 120, 30}, {30, 18, 0, 60}, {30, 18, 30, 60}, {30, 18, 60, 60}, {30, 18, 90, 60}},
            {{54, 54, 0, 0}, {54, 54, 54, 0}, {54, 54, 0, 54}, {54, 54, 54, 54}},
            {{180, 48, 0, 0}},
            {
                    {180, 24, 0, 0}, {72, 24, 0, 24}, {96, 12, 72, 24}, {114, 12, 72, 36}, {36, 12, 72, 36}, {90, 12, 90, 96}, {42, 12, 138, 96}, {24, 36, 0, 48}, {24, 36, 24, 48}, {24, 36, 48, 48},
                    {24, 36, 72, 48}, {66, 12, 0, 108}, {126, 12, 0, 108}, {60, 12, 126, 108}, {12, 12, 156, 72}, {12, 12, 168, 72}, {12, 12, 96, 60}, {12, 12, 108, 60}, {12, 12, 120, 60}, {12, 12, 132, 60},
                    {12, 12, 144, 60}, {12, 12, 156, 60}, {12, 12, 168, 60}, {12, 12, 96, 72}, {12, 12, 108, 72}, {12, 12, 120, 72}, {12, 12, 132, 72}, {90, 12, 0, 84}, {90, 12, 90, 84}, {90, 12, 0, 96},
                    {6, 12, 144, 72}, {6, 12, 150, 72}, {72, 12, 96, 48}, {12, 12, 168, 48}, {12, 12, 168, 24}
            },
            {
                    {24, 24, 0, 0}, {24, 24, 24, 0}, {24, 24, 48, 0}, {24, 24, 72, 0}, {6, 12, 156, 12}, {12, 12, 162, 12}, {6, 12, 174, 12}, {1, 12, 144, 0}, {6, 12, 150, 0}, {6, 12, 144, 12},
                    {6, 12, 150, 12}, {6, 12, 180, 12}, {24, 12, 0, 24}, {24, 12, 24, 24}, {24, 12, 48, 24}, {24, 12, 72, 24}, {24, 12, 96, 24}, {24, 12, 120, 24}, {24, 12, 144, 24}, {24, 12, 168, 24},
                    {24, 24, 0, 36}, {24, 24, 24, 36}, {24, 24, 48, 36}, {24, 24, 72, 36}, {48, 12, 96, 0}, {48, 12, 96, 12}, {30, 12, 162, 48}, {18, 18, 0, 60}, {18, 18, 18, 60}, {18, 18, 36, 60},
                    {18, 18, 54, 60}, {18, 18, 72, 60}, {18, 18, 90, 60}, {18, 18, 108, 60}, {18, 18, 126, 60}, {18, 18, 144, 60}, {24, 6, 162, 60}, {12, 12, 96, 36}, {12, 12, 108, 36},
                    {12, 12, 120, 36}, {12, 12, 132, 36}, {12, 12, 144, 36}, {12, 12, 156, 36}
            },
            {{168, 36, 0, 0}, {168, 36, 0, 36}, {168, 36, 0, 72}, {168, 36, 0, 108}, {168, 36, 0, 144}},
            {{96, 36, 0, 0}, {96, 36, 0, 36}, {96, 36, 0, 72}, {96, 36, 96, 0}, {96, 36, 96, 36}, {96, 36, 96, 72}, {96, 36, 96, 108}, {96, 36, 0, 108}},
            {{180, 30, 0, 0}, {180, 30, 0, 30}, {180, 30, 0, 60}, {180, 30, 0, 90}}
    };

    /**
     * Draws only the loading bar, and only while update() still holds a LoadCallback.
     */
    protected final void paint(Graphics graphics) {
        if (loadScreen != null) {
            loadScreen.paintBar(graphics);
        }

    }

    protected final BaseCanvas update() {
        // A fresh table replaces any earlier settings, so entries from a previous run of update()
        // do not linger.
        GameSettings.settings = new Hashtable();

        try {
            // NetUtil.length bounds the string to the decrypted byte count before it is split into
            // lines.
            String[] lines = NetUtil.split((new String(NetUtil.readDecryptedResource("sns", "key"), 0, NetUtil.length)), '\n');
            // Rate entries come first; game item entries start at the first "gitem" line.
            int itemStart = 0;

            // If no line contains "gitem", itemStart stays 0, so no rate entries are read and
            // every line is treated as an item.
            for (int i = 0; i < lines.length; ++i) {
                if (lines[i].indexOf("gitem") != -1) {
                    itemStart = i;
                    break;
                }
            }

            // Rate key is "rate-" plus the text between the first character and '=', value the
            // trimmed rest; for "#a= 1" that gives "rate-a" mapped to "1".
            for (int i = 0; i < itemStart; ++i) {
                GameSettings.settings.put("rate-" + lines[i].substring(1, lines[i].indexOf("=")), new String(lines[i].substring(lines[i].indexOf("=") + 1, lines[i].length()).trim()));
            }

            for (int i = itemStart; i < lines.length; ++i) {
                // Item key drops the five-character "gitem" prefix; "gitem7=3" becomes "gameitem7"
                // mapped to "3".
                GameSettings.settings.put("gameitem" + lines[i].substring(5, lines[i].indexOf("=")), new String(lines[i].substring(lines[i].indexOf("=") + 1, lines[i].length()).trim()));
            }
        } catch (Exception e) {
        }

        audio = new BillingController(150, 1, false, false);
        initialized = true;
        // The callback is created before any loading so strings, sounds and sprites can report
        // progress to it.
        loadScreen = new LoadCallback(this, 77);
        ResourceLoader.setLoadProgress(550);
        loadScreen.setStatus("gtlg1", "遊戲初始化...");
        strings = ResourceLoader.loadStrings("str", loadScreen);
        sounds = ResourceLoader.loadSounds("mid", loadScreen);
        loadSprites(loadScreen);
        // Rounds each screen dimension down to a multiple of 24: a 250-pixel width gives 10 * 24 =
        // 240, a 300-pixel width gives 288.
        panelWidth = ((getScreenWidth() / 24) << 2) * 6;
        panelHeight = ((getScreenHeight() / 24) << 2) * 6;
        // Clamps width to 240..264 and height to 240..312; the 300-pixel example above ends at
        // 264.
        if (panelWidth > 264) {
            panelWidth = 264;
        } else if (panelWidth < 240) {
            panelWidth = 240;
        }

        if (panelHeight > 312) {
            panelHeight = 312;
        } else if (panelHeight < 240) {
            panelHeight = 240;
        }

        // Centres the panel; with the 240 minimum this goes negative on screens narrower or
        // shorter than 240.
        originX = (getScreenWidth() - panelWidth) / 2;
        originY = (getScreenHeight() - panelHeight) / 2;
        // These four values need sprites[2] loaded by loadSprites above, so the order of these
        // steps matters.
        gridRows = (panelHeight - (sprites[2].getHeight(0) + sprites[2].getHeight(1))) / sprites[2].getHeight(2);
        gridCols = (panelWidth - (54 + sprites[2].getWidth(3) + sprites[2].getWidth(4) + sprites[2].getWidth(5))) / sprites[2].getWidth(6);
        // Frame 15 is drawn at rightInset + 240, so its right edge lands at 240 + width +
        // panelWidth - (240 + width) = panelWidth.
        rightInset = panelWidth - (240 + sprites[2].getWidth(15));
        // The last frame 11 copy sits at bottomInset + 228 + 2 * 12 = bottomInset + 252, so its
        // bottom edge meets panelHeight.
        bottomInset = panelHeight - (252 + sprites[2].getHeight(11));
        // Authorization needs checkAuth() to return exactly 1, and a tampered resource check
        // overrides it to false.
        authorized = Authorize.checkAuth() == 1;
        if (ResourceLoader.isTampered()) {
            authorized = false;
        }

        // On this path tile sets, save data and the menu are all skipped and null is returned.
        if (!isReady()) {
            return null;
        } else {
            tiles = new SpriteSheet[15];

            for (int i = 0; i < 15; ++i) {
                // A 100 ms pause before each of the 15 tile sets adds at least 1.5 s to loading.
                sleep(100L);
                loadTileSet(i, loadScreen);
            }

            // Dropping the callback stops paint() from drawing the load bar.
            loadScreen = null;
            // Progress is read before the menu is built, so the menu sees loaded or default
            // values.
            syncSaveData(false);
            return new MenuScreen(3);
        }
    }

    /**
     * Tries up to three times to build tile set index, stopping at the first success; each failure
     * is swallowed and the slot stays null if all three fail.
     */
    private static void loadTileSet(int index, LoadCallback callback) {
        int attempt = 0;

        while (attempt < 3 && tiles[index] == null) {
            // Asks for garbage collection before each attempt to free memory for the sheet.
            System.gc();

            try {
                tiles[index] = SpriteSheet.fromArray(tileSetKeys[index], tileLayouts[index], callback);
            } catch (Throwable e) {
            }

            ++attempt;
        }

    }

    /**
     * Restores the defaults used when no valid save exists: all options on, no currency, grades,
     * scores and flags cleared, every maxLevel set to 1.
     */
    private static void resetProgress() {
        soundEnabled = true;
        musicEnabled = true;
        vibrationEnabled = true;
        coins = 0;
        gems = 0;

        int i;
        int j;
        for (i = 0; i < 3; ++i) {
            for (j = 0; j < 16; ++j) {
                bestGrades[i][j] = 0;
            }
        }

        for (i = 0; i < 3; ++i) {
            for (j = 0; j < 5; ++j) {
                highScores[i][j] = 0;
            }
        }

        for (i = 0; i < 3; ++i) {
            for (j = 0; j <= 16; ++j) {
                unlocked[i][j] = false;
            }
        }

        // Only the first two entries of table 0 start unlocked.
        unlocked[0][0] = true;
        unlocked[0][1] = true;

        for (i = 0; i < 3; ++i) {
            maxLevel[i] = 1;
        }

        unlockedStage = 0;
        allUnlocked = false;
        stage = 0;
        recordIndex = 0;
    }

    /**
     * With save false the record is read into the static fields, with true they are written out;
     * the record is 3 booleans, 2 shorts, 48 shorts, 15 ints, 51 booleans and 6 shorts plus one
     * boolean, 227 bytes in all, and both branches must list fields in the same order.
     */
    public static void syncSaveData(boolean save) {
        if (!save) {
            DataInputStream input = null;

            try {
                input = ResourceLoader.openInputStream(0);
                soundEnabled = input.readBoolean();
                musicEnabled = input.readBoolean();
                vibrationEnabled = input.readBoolean();
                coins = input.readShort();
                gems = input.readShort();

                int i;
                int j;
                for (i = 0; i < 3; ++i) {
                    for (j = 0; j < 16; ++j) {
                        bestGrades[i][j] = input.readShort();
                    }
                }

                for (i = 0; i < 3; ++i) {
                    for (j = 0; j < 5; ++j) {
                        highScores[i][j] = input.readInt();
                    }
                }

                for (i = 0; i < 3; ++i) {
                    for (j = 0; j <= 16; ++j) {
                        unlocked[i][j] = input.readBoolean();
                    }
                }

                for (i = 0; i < 3; ++i) {
                    maxLevel[i] = input.readShort();
                }

                unlockedStage = input.readShort();
                allUnlocked = input.readBoolean();
                stage = input.readShort();
                recordIndex = input.readShort();
                // The writer always stores true in the first slot, so a record whose first flag
                // reads false is replaced with defaults.
                if (!soundEnabled) {
                    resetProgress();
                }
            } catch (Exception e) {
                resetProgress();
            } finally {
                try {
                    // When opening failed input is still null; the exception from close() is
                    // ignored.
                    input.close();
                } catch (Exception e) {
                }

            }

        } else {
            DataOutputStream output = null;

            try {
                output = ResourceLoader.openOutputStream(0);
                // Written as true in place of soundEnabled, which is why loading sets soundEnabled
                // to true or resets.
                output.writeBoolean(true);
                output.writeBoolean(musicEnabled);
                output.writeBoolean(vibrationEnabled);
                output.writeShort(coins);
                output.writeShort(gems);

                int i;
                int j;
                for (i = 0; i < 3; ++i) {
                    for (j = 0; j < 16; ++j) {
                        output.writeShort(bestGrades[i][j]);
                    }
                }

                for (i = 0; i < 3; ++i) {
                    for (j = 0; j < 5; ++j) {
                        output.writeInt(highScores[i][j]);
                    }
                }

                for (i = 0; i < 3; ++i) {
                    for (j = 0; j <= 16; ++j) {
                        output.writeBoolean(unlocked[i][j]);
                    }
                }

                for (i = 0; i < 3; ++i) {
                    output.writeShort(maxLevel[i]);
                }

                output.writeShort(unlockedStage);
                output.writeBoolean(allUnlocked);
                output.writeShort(stage);
                output.writeShort(recordIndex);
            } catch (Exception e) {
                // Any write failure shows string 8; the fields in memory are unchanged.
                showError(strings[8]);
            } finally {
                try {
                    output.close();
                } catch (Exception e) {
                }

            }

        }
    }

    // Builds the dialog's framed background, lays out its text and shows it.
    public static int showSelectionDialog(int type, int style, int alignment, String text, int columns, int rows, BaseCanvas next) {
        DialogBox dialog = new DialogBox(type, style, alignment, text, sprites[0], sprites[8]);
        if (next != null) {
            dialog.setPrevious(next);
        }

        // Sizes are in 6-pixel units: columns 30 and rows 10 give a 180 by 60 box.
        int boxHeight = rows * 6;
        int boxWidth = columns * 6;
        Image image = Image.createImage(boxWidth, boxHeight);
        Graphics graphics = image.getGraphics();
        // The fill goes first so the four corner frames 9 to 12 drawn next sit on top of it.
        drawTiledSheet(graphics, dialog.frameSprites, 0, 0, 0, boxWidth, boxHeight);
        dialog.frameSprites.drawFrame(graphics, 9, 0, 0);
        dialog.frameSprites.drawFrame(graphics, 10, boxWidth - dialog.frameSprites.getWidth(10), 0);
        dialog.frameSprites.drawFrame(graphics, 11, 0, boxHeight - dialog.frameSprites.getHeight(11));
        dialog.frameSprites.drawFrame(graphics, 12, boxWidth - dialog.frameSprites.getWidth(12), boxHeight - dialog.frameSprites.getHeight(12));
        dialog.background = image;
        dialog.width = boxWidth;
        dialog.height = boxHeight;
        dialog.x = (getScreenWidth() - dialog.width) / 2;
        dialog.y = (getScreenHeight() - dialog.height) / 2;
        dialog.textX = dialog.x + 6;
        dialog.textY = dialog.y;
        if (dialog.icon != null) {
            // Twelve pixels of side margin are removed unless align is 2, and room for the icon
            // (its frame 0 height) is always removed.
            dialog.textWidth = dialog.width - (dialog.align == 2 ? 0 : 12) - dialog.icon.getHeight(0);
        } else {
            dialog.textWidth = dialog.width - 12;
        }

        if (dialog.mode == 0) {
            dialog.textHeight = dialog.height - 12;
        } else if (dialog.mode == 1) {
            // Mode 1 reserves two text rows in addition to the 12-pixel margin; other modes leave
            // textHeight as DialogBox set it.
            dialog.textHeight = dialog.height - (rowHeight(true) << 1) - 12;
        }

        // Text is wrapped at the narrower width; only afterwards is the icon's room given back
        // when it fit on one line.
        dialog.lines = wrapText(dialog.text, dialog.textWidth);
        if (dialog.icon != null && dialog.lines.length == 1) {
            dialog.textWidth += dialog.icon.getHeight(0);
        }

        // Rows that fit at once, by integer division of textHeight by the row height.
        dialog.visibleCount = dialog.textHeight / rowHeight(true);
        // contentAlign 2 centres the wrapped block vertically; otherwise text starts 6 pixels
        // below the top.
        dialog.textY += dialog.contentAlign == 2 ? (dialog.height - rowHeight(true) * dialog.lines.length) / 2 : 6;
        showModal(dialog);
        // Only type 1 reports a choice; every other type returns -1.
        return type == 1 ? dialog.selected : -1;
    }

    /**
     * Slides the panel pieces into place as step grows, each piece stopping at its final spot at
     * its own step. The icon moves 12 pixels per step from y - 48 and rests from step 4; the left
     * and side bars rise from y + 240 by 24 per step until step 14; the top bar moves left from x
     * + 144 by 18 per step until step 12.
     */
    public static void drawAnimatedBackdrop(Graphics graphics, int variant, int x, int y, int step) {
        if (step < 4) {
            drawMenuIcon(graphics, x, y - 48 + (step << 1) * 6);
        } else {
            drawMenuIcon(graphics, x, y);
            if (step < 14) {
                drawLeftBar(graphics, x, y + 240 - ((step - 4) << 2) * 6);
                drawSideBar(graphics, variant, x, y + 240 - ((step - 4) << 2) * 6);
            } else {
                drawLeftBar(graphics, x, y);
                drawSideBar(graphics, variant, x, y);
            }

            if (step < 12) {
                drawTopBar(graphics, x + 144 - (step - 4) * 3 * 6, y);
            } else {
                drawTopBar(graphics, x, y);
            }

            if (step < 20) {
                // (step - 18) is negative before step 18: at step 4 this piece sits at y + 36 +
                // 252, at step 19 at y + 18, and at y from step 20.
                drawLowerRightBar(graphics, x, y + 36 - (step - 4 - 14) * 3 * 6);
            } else {
                drawLowerRightBar(graphics, x, y);
            }

            if (step < 18) {
                // At step 4 this is x + 252, moving left 18 per step until it rests at x from step
                // 18.
                drawRightBar(graphics, x - (step - 4 - 14) * 3 * 6, y);
            } else {
                drawRightBar(graphics, x, y);
            }

            if (step < 16) {
                // At step 4 both coordinates are 24 - 168 = -144 from the origin, growing 12 per
                // step until the piece rests at x, y from step 16.
                drawCornerBar(graphics, x + 24 + ((step - 4 - 14) << 1) * 6, y + 24 + ((step - 4 - 14) << 1) * 6);
            } else {
                drawCornerBar(graphics, x, y);
            }
        }

    }

    /**
     * Variant 4 picks frame 2 for the head piece; variant 1 and any other variant use frame 0.
     */
    private static void drawSideBar(Graphics graphics, int variant, int x, int y) {
        int frameIndex = 0;
        switch (variant) {
            case 1:
                frameIndex = 0;
                break;
            case 4:
                frameIndex = 2;
                break;
            default:
                break;
        }

        sprites[3].drawFrame(graphics, frameIndex, x + 6, y + 42);

        // Ten copies of frame 3 follow, 12 pixels apart, from y + 120 to y + 228.
        for (int i = 0; i < 10; ++i) {
            sprites[3].drawFrame(graphics, 3, x + 6, y + 120 + (i << 1) * 6);
        }

    }

    /**
     * Three fixed frames at x + 54, 78 and 90, then gridCols copies of frame 6 every 12 pixels
     * from x + 108.
     */
    private static void drawTopBar(Graphics graphics, int x, int y) {
        sprites[2].drawFrame(graphics, 3, x + 54, y);
        sprites[2].drawFrame(graphics, 4, x + 78, y);
        sprites[2].drawFrame(graphics, 5, x + 90, y);

        for (int i = 0; i < gridCols; ++i) {
            sprites[2].drawFrame(graphics, 6, x + 108 + (i << 1) * 6, y);
        }
    }

    /**
     * Frames 0 and 1 at y + 6 and y + 30, then gridRows copies of frame 2 every 12 pixels from y +
     * 54.
     */
    private static void drawLeftBar(Graphics graphics, int x, int y) {
        sprites[2].drawFrame(graphics, 0, x, y + 6);
        sprites[2].drawFrame(graphics, 1, x, y + 30);

        for (int i = 0; i < gridRows; ++i) {
            sprites[2].drawFrame(graphics, 2, x, y + 54 + (i << 1) * 6);
        }
    }

    /**
     * Frame 12, nine copies of frame 13 every 12 pixels from 126 to 222, then frames 14 and 15,
     * all offset by rightInset.
     */
    private static void drawRightBar(Graphics graphics, int x, int y) {
        sprites[2].drawFrame(graphics, 12, x + rightInset + 102, y);

        for (int i = 0; i < 9; ++i) {
            sprites[2].drawFrame(graphics, 13, x + rightInset + 126 + (i << 1) * 6, y);
        }

        sprites[2].drawFrame(graphics, 14, x + rightInset + 228, y);
        sprites[2].drawFrame(graphics, 15, x + rightInset + 240, y);
    }

    /**
     * Frames 7 and 8, nine copies of frame 9 from 108 to 204, frame 10 at 216 and three copies of
     * frame 11 from 228 to 252, all offset by bottomInset.
     */
    private static void drawLowerRightBar(Graphics graphics, int x, int y) {
        int i;
        sprites[2].drawFrame(graphics, 7, x, y + bottomInset + 72);
        sprites[2].drawFrame(graphics, 8, x, y + bottomInset + 96);

        for (i = 0; i < 9; ++i) {
            sprites[2].drawFrame(graphics, 9, x, y + bottomInset + 108 + (i << 1) * 6);
        }

        sprites[2].drawFrame(graphics, 10, x, y + bottomInset + 216);

        for (i = 0; i < 3; ++i) {
            sprites[2].drawFrame(graphics, 11, x, y + bottomInset + 228 + (i << 1) * 6);
        }

    }

    /**
     * Five fixed frames forming an L: three stacked at x, two to its right at x + 24 and x + 36.
     */
    private static void drawCornerBar(Graphics graphics, int x, int y) {
        sprites[2].drawFrame(graphics, 16, x, y);
        sprites[2].drawFrame(graphics, 17, x, y + 18);
        sprites[2].drawFrame(graphics, 18, x, y + 30);
        sprites[2].drawFrame(graphics, 19, x + 24, y);
        sprites[2].drawFrame(graphics, 20, x + 36, y);
    }

    public static void drawVolumeMenu(Graphics graphics, int x, int y) {
        // Centres a block made of the icon, a 4-pixel gap, 30 pixels of bars and a 4-pixel gap.
        int offsetX = (panelWidth - (sprites[7].getWidth(0) + 4 + 30 + 4)) / 2;
        int offsetY = (panelHeight - sprites[7].getHeight(0)) / 2;
        String title = "音量設定";
        // The title sits one text row above the icon, centred on the panel.
        drawOutlinedText(graphics, title, x + (panelWidth - stringWidth(currentFont(), title)) / 2, y + offsetY - rowHeight(true), 4539717, 16777215);
        sprites[7].drawFrame(graphics, 0, x + offsetX, y + offsetY);
        if (volumeLevel == 0) {
            sprites[7].drawFrame(graphics, 1, x + offsetX, y + offsetY);
        }

        for (int i = 0; i < 5; ++i) {
            if (i < volumeLevel) {
                setColor(graphics, 16150276);
            } else {
                setColor(graphics, 5526353);
            }

            // Bar i is 4 pixels wide at 6-pixel spacing and 9 + 2i tall; its top at iconHeight -
            // 13 - 2i puts every bar's bottom at iconHeight - 4, so they rise left to right.
            graphics.fillRect(x + offsetX + sprites[7].getWidth(0) + 4 + i * 6, y + offsetY + sprites[7].getHeight(0) - 13 - (i << 1), 4, 9 + (i << 1));
        }

    }

    public static void drawSplash(Graphics graphics, int x, int y) {
        // The whole screen is blacked out first, so areas outside the centred image stay black.
        setColor(graphics, 0);
        graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        drawImage(graphics, splashImage, x + (panelWidth - splashImage.getWidth()) / 2, y + (panelHeight - splashImage.getHeight()) / 2);
    }

    public static void drawHeader(Graphics graphics, int x, int y, int step) {
        // Starts 18 pixels below y and moves up 24 pixels per step: step 1 puts it at y - 6.
        sprites[5].drawFrame(graphics, 0, x + (panelWidth - sprites[5].getWidth(0)) / 2, y + 18 - (step << 2) * 6);
    }

    public static void drawMenuIcon(Graphics graphics, int x, int y) {
        sprites[4].drawFrame(graphics, 0, x + 18, y + 12);
    }

    public static void drawFooter(Graphics graphics, int x, int y) {
        // Horizontally centred, with its bottom 12 pixels above the panel's bottom edge.
        sprites[1].drawFrame(graphics, 0, x + (panelWidth - sprites[1].getWidth(0)) / 2, y + (panelHeight - sprites[1].getHeight(0) - 12));
    }

    public static void drawFrame(Graphics graphics, int x, int y) {
        // Tiles sheet 6 over the panel, then paints black strips on the four sides of it.
        drawTiledSheet(graphics, sprites[6], 0, x, y, panelWidth, panelHeight);
        setColor(graphics, 0);
        graphics.fillRect(0, 0, getScreenWidth() - panelWidth - x, getScreenHeight());
        graphics.fillRect(x + panelWidth, 0, x, getScreenHeight());
        graphics.fillRect(0, 0, getScreenWidth(), y);
        graphics.fillRect(0, y + panelHeight, getScreenWidth(), getScreenHeight() - panelHeight - y);
    }

    // Copies the palette of the second image into the first and rebuilds it.
    public static Image loadMaskedImage(String targetName, String paletteName) {
        // Both names get ".png" appended and are loaded as PackedImage.
        PackedImage target = PackedImage.load(targetName + ".png");
        PackedImage source = PackedImage.load(paletteName + ".png");

        // Copies target.count RGB triples, one byte per channel, from the source palette data into
        // the target at the same positions.
        for (int i = 0; i < target.count; ++i) {
            int color = (source.data[source.dataOffset + i * 3] & 255) << 16 | (source.data[source.dataOffset + i * 3 + 1] & 255) << 8 | source.data[source.dataOffset + i * 3 + 2] & 255;
            target.data[target.dataOffset + i * 3] = (byte) (color >> 16);
            target.data[target.dataOffset + i * 3 + 1] = (byte) (color >> 8);
            target.data[target.dataOffset + i * 3 + 2] = (byte) color;
            // Set inside the loop, so a target with count 0 skips the rebuild and returns its
            // existing image.
            target.dirty = true;
        }

        if (target.dirty) {
            // A PNG chunk CRC covers the 4-byte chunk type before the data, hence dataOffset - 4
            // and count * 3 + 4 bytes; for 16 colours that is 52 bytes, stored big-endian at
            // trailerOffset.
            int crc = PackedImage.crc(target.data, target.dataOffset - 4, target.count * 3 + 4);
            target.data[target.trailerOffset] = (byte) (crc >>> 24);
            target.data[target.trailerOffset + 1] = (byte) (crc >> 16);
            target.data[target.trailerOffset + 2] = (byte) (crc >> 8);
            target.data[target.trailerOffset + 3] = (byte) crc;
            // The reference is cleared before the patched bytes are decoded into a new Image.
            target.image = null;
            target.image = Image.createImage(target.data, 0, target.data.length);
            target.dirty = false;
            System.gc();
        }

        return target.image;
    }

    /**
     * Fills each still-empty sprites slot from a TileMap found in spriteCache or loaded now;
     * filled slots are skipped, so a later call retries only the ones that failed.
     */
    private static void loadSprites(LoadCallback callback) {
        if (sprites == null) {
            sprites = new SpriteSheet[spriteKeys.length];
        }

        for (int i = 0; i < spriteKeys.length; ++i) {
            if (sprites == null) {
                sprites = new SpriteSheet[spriteKeys.length];
            }

            try {
                if (sprites[i] == null) {
                    String key = hdSpriteKeys[i];
                    TileMap tileMap = (TileMap) spriteCache.get(key);

                    // Up to three load attempts, each failure swallowed; a map that loads is
                    // cached under its hd key.
                    for (int attempt = 0; attempt < 3 && tileMap == null; ++attempt) {
                        try {
                            tileMap = TileMap.load(key, callback);
                            spriteCache.put(key, tileMap);
                        } catch (Exception e) {
                        }
                    }

                    // An exception here leaves this slot null and moves on to the next key.
                    sprites[i] = SpriteSheet.load(tileMap, spriteKeys[i], callback);
                }
            } catch (Exception e) {
            }
        }

    }

    // Element 0 holds the digit count; digits follow least significant first, 11 marks a minus sign.
    public static final byte[] toDigitBytes(int value, int length, boolean flag) {
        // Example: -305 gives digits[1..3] = 5, 0, 3, then 11 at digits[4] and 4 in digits[0]; the
        // 12-byte array holds a count, ten digits and a sign.
        int remaining = Math.abs(value);
        byte[] digits = new byte[12];
        int count = 0;

        // The do-while writes at least one digit, so 0 yields count 1 with digit 0.
        do {
            ++count;
            digits[count] = (byte) (remaining % 10);
        } while ((remaining /= 10) != 0);

        if (value < 0) {
            ++count;
            digits[count] = 11;
        }

        digits[0] = (byte) count;
        return digits;
    }

    /**
     * Inserts score into the descending five-entry table, leaving its rank in insertIndex; equal
     * scores go below existing ones. Example: [500, 400, 300, 200, 100] with 350 walks up from
     * index 4, stops at 400, inserts at 2 and gives [500, 400, 350, 300, 200], dropping 100.
     */
    public static boolean addHighScore(int table, int score) {
        insertIndex = 4;

        while (insertIndex >= 0 && score > highScores[table][insertIndex]) {
            --insertIndex;
        }

        // A score not above the last entry leaves insertIndex at 5, nothing changes and false is
        // returned.
        boolean inserted = ++insertIndex != 5;
        if (inserted) {
            for (int i = 4; i > insertIndex; --i) {
                highScores[table][i] = highScores[table][i - 1];
            }

            highScores[table][insertIndex] = score;
        }

        return inserted;
    }

    public static void drawText(Graphics graphics, String text, int x, int y, int color) {
        // The clip is reset first so an earlier clip rectangle cannot cut the text off.
        resetClip(graphics);
        setColor(graphics, color);
        drawString(graphics, text, x, y);
    }

    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor) {
        resetClip(graphics);
        setColor(graphics, outlineColor);

        // i from 0 to 8 walks a 3 by 3 grid of one-pixel offsets; skipping i == 4 leaves out the
        // centre, giving eight outline copies.
        for (int i = 0; i < 9; ++i) {
            if (i != 4) {
                drawString(graphics, text, x - 1 + i % 3, y - 1 + i / 3);
            }
        }

        for (int dx = -1; dx < 2; ++dx) {
            for (int dy = -1; dy < 2; ++dy) {
                if (dx != 0 || dy != 0) {
                    drawString(graphics, text, x + dx, y + dx);
                }
            }
        }

        // The centre copy in textColor is drawn last so it sits over the outline.
        setColor(graphics, textColor);
        drawString(graphics, text, x, y);
    }

    public static void drawBorders(Graphics graphics, int mode) {
        // Paints black over everything outside the 264-pixel square at marginX, marginY.
        fillArea(graphics, 0, 0, 0, getScreenWidth(), marginY);
        fillArea(graphics, 0, 0, marginY + 264, getScreenWidth(), marginY + 6);
        fillArea(graphics, 0, 0, 0, marginX, getScreenHeight());
        fillArea(graphics, 0, marginX + 264, 0, marginX, getScreenHeight());
    }

    public static void fillArea(Graphics graphics, int color, int x, int y, int width, int height) {
        // Resets the clip so the fill covers the full requested rectangle.
        resetClip(graphics);
        setColor(graphics, color);
        graphics.fillRect(x, y, width, height);
    }

    // Darkens the 264-pixel square with every other line of black.
    public static void dimScreen(Graphics graphics) {
        resetClip(graphics);
        setColor(graphics, 0);
        // Draws on rows 0, 2 through 262, 132 lines in all, leaving odd rows untouched.
        for (int y = 0; y < 264; y += 2) {
            graphics.drawLine(marginX, marginY + y, marginX + 263, marginY + y);
        }
    }

    // Tiles one frame over the area up to right/bottom; 0 means a single column or row.
    public static void drawTiledRegion(Graphics graphics, int sheetIndex, int frameIndex, int left, int top, int right, int bottom) {
        right = right == 0 ? left + 1 : right;
        bottom = bottom == 0 ? top + 1 : bottom;

        int offsetX;
        for (offsetX = 0; left + offsetX < right; offsetX += tiles[sheetIndex].getWidth(frameIndex)) {
            for (int offsetY = 0; top + offsetY < bottom; offsetY += tiles[sheetIndex].getHeight(frameIndex)) {
                // Pulls the last column back so it ends exactly at right: with left 0, right 30
                // and 12-pixel tiles, columns land at 0, 12 and then 18 instead of 24.
                if (left + offsetX + tiles[sheetIndex].getWidth(frameIndex) > right) {
                    offsetX = right - left - tiles[sheetIndex].getWidth(frameIndex);
                }

                tiles[sheetIndex].drawFrame(graphics, frameIndex, left + offsetX, top + offsetY);
            }
        }

    }

    public static void drawHeaderBar(Graphics graphics, int style, int option, int x, int y, int width) {
        // Left cap frame 4, frame 5 tiled between the caps, right cap frame 6, spanning 132 pixels
        // from x; passing 0 as bottom draws a single row.
        tiles[11].drawFrame(graphics, 4, x, y);
        drawTiledRegion(graphics, 11, 5, x + tiles[11].getWidth(4), y, x + 132 - tiles[11].getWidth(6), 0);
        tiles[11].drawFrame(graphics, 6, x + 132 - tiles[11].getWidth(6), y);
    }

    public static void drawBackdrop(Graphics graphics) {
        // Tiles frame 3 of tile set 11 across the full 264-pixel width, from 84 to 168 pixels
        // below marginY.
        drawTiledRegion(graphics, 11, 3, marginX, marginY + 84, marginX + 264, marginY + 168);
    }

    public static boolean showRatingPrompt(BaseCanvas next) {
        // The number 90 is inserted between strings 41 and 42 to form the message.
        String message = strings[41] + 90 + strings[42];
        RatingDialog dialog = new RatingDialog(next, message, strings[43]);
        showModal(dialog);
        // A paid result clears authorized and the stores through ResourceLoader.clearStores().
        if (dialog.isPaid()) {
            authorized = false;
            ResourceLoader.clearStores();
        }

        return dialog.isPaid();
    }

    /**
     * Splits text at commas into parts and returns how many were stored; empty pieces are skipped,
     * so "a,,b," gives "a" and "b" and returns 2. A piece that does not fit in parts is dropped
     * without counting.
     */
    public static int splitByComma(String text, char separator, String[] parts) {
        int start = 0;
        int length = text.length();
        int count = 0;

        for (int i = 0; i < length; ++i) {
            if (text.charAt(i) == ',') {
                if (i > start) {
                    try {
                        parts[count] = text.substring(start, i);
                        ++count;
                    } catch (Exception e) {
                    }
                }

                start = i + 1;
            }
        }

        // Stores the text after the last comma when any remains.
        if (length > start) {
            try {
                parts[count] = text.substring(start);
                ++count;
            } catch (Exception e) {
            }
        }

        return count;
    }

    static {
        spriteCache = new Hashtable();
        volumeLevel = 0;
        // Centres the fixed 264-pixel square used by drawBorders, dimScreen and drawBackdrop.
        marginX = (getScreenWidth() - 264) / 2;
        marginY = (getScreenHeight() - 264) / 2;
        fontHeight = rowHeight(true);
        leftCommand = -1;
        rightCommand = -1;
        soundEnabled = false;
        // Music and vibration copy soundEnabled, so all three start false until syncSaveData loads
        // or resets them.
        musicEnabled = soundEnabled;
        vibrationEnabled = soundEnabled;
        level = 1;
        score = 0;
        bossesDefeated = 0;
        coins = 0;
        gems = 0;
        // Array sizes here fix the loop bounds used by resetProgress, syncSaveData and
        // addHighScore.
        bestGrades = new short[3][16];
        highScores = new int[3][5];
        unlocked = new boolean[3][17];
        maxLevel = new short[3];
        unlockedStage = 0;
        allUnlocked = false;
        stage = 0;
        recordIndex = 0;
        gameMode = 0;
        scale = 1;
        backgroundIndex = 0;
        musicIndex = 0;
        playingMusic = 0;
        levelSelect = false;
        levelsPerTopic = 1;
        topicCount = 1;
        stageCount = 1;
        layoutTable = new int[5][7];
    }
}
