package unnamed;

import au.Authorize;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base of every screen. One thread runs the current screen's update(); the screen it returns
 * becomes current. GameView, the one real Canvas, paints the current screen and hands it the
 * keys. State: 0 stopped, 1 running, 2 paused.
 */
public abstract class BaseCanvas {
    public static MIDlet midlet;
    static Display display;
    static GameView canvas;
    static BaseCanvas game;
    /** The press being handled: its key code and game action, 0 when there is none. */
    static int keyCode;
    static int gameAction;
    private static final Vector pressed = new Vector();
    private static int state = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static final Font font = Font.getDefaultFont();
    private static final Random random = new Random();
    private static String leftLabel = " ";
    private static String rightLabel = " ";
    private static int leftCommand = -1;
    private static int rightCommand = -1;
    private static int softForeground;
    private static int softBackground;
    private static int softPadding;
    private static String error;
    private static long errorUntil;

    /** The screen drawn beneath this one, or null. */
    BaseCanvas beneath;
    /** Colour the canvas is filled with before the screen paints, -1 for none. */
    int backgroundColor = 0;

    /** Runs the screen until it is done and returns the next screen, or null. */
    protected abstract BaseCanvas update();

    protected abstract void paint(Graphics g);

    public static void setMidlet(MIDlet m) {
        midlet = m;
        display = Display.getDisplay(m);
        canvas = new GameView();
        resize(canvas.getWidth(), canvas.getHeight());
    }

    public static void setGame(BaseCanvas first) {
        game = first;
        display.setCurrent(canvas);
        // The loop calls update() on whichever screen is current; a returned screen replaces it,
        // and the press in hand is dropped so the old screen's key never reaches the new one. A
        // null return runs the same screen again. The loop ends only when an update returns while
        // the state is 0.
        Thread loop = new Thread() {
            public void run() {
                do {
                    BaseCanvas next = game.update();
                    if (next != null) {
                        game = next;
                        clearKeys();
                    }
                } while (state != 0);
            }
        };
        // Daemon, so this loop never keeps the VM running after the MIDlet is destroyed.
        loop.setDaemon(true);
        loop.start();
    }

    public static int getState() {
        return state;
    }

    public static void setState(int s) {
        // A stopped game is not paused: the canvas is hidden once more as the MIDlet ends.
        if (state == 0 && s == 2) {
            return;
        }
        state = s;
        if (game != null) {
            game.onInterrupt();
        }
    }

    /** Called on the current screen each time the state changes. */
    protected void onInterrupt() {
    }

    static Displayable current() {
        return display.getCurrent();
    }

    static void resize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    static int getScreenWidth() {
        return screenWidth;
    }

    static int getScreenHeight() {
        return screenHeight;
    }

    static boolean isReady() {
        return canvas.isShown();
    }

    void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    void setPrevious(BaseCanvas beneath) {
        this.beneath = beneath;
    }

    /** Runs a screen, and the screens it hands on to, until one returns null. */
    static void showModal(BaseCanvas screen) {
        // Runs on the calling thread and blocks it. game points at each modal screen while it runs
        // so GameView paints it and hands it the keys. The caller is then put back. Keys are
        // cleared on both sides so no press crosses between the screens.
        BaseCanvas caller = game;
        clearKeys();
        for (BaseCanvas s = screen; s != null; s = s.update()) {
            game = s;
        }
        game = caller;
        clearKeys();
        refresh();
    }

    static void exitGame() {
        state = 0;
        midlet.notifyDestroyed();
    }

    /** Hands the trail address, or else the launch parameter "hurl", to the device. */
    static void openLink(int serviceCode, int[] bids) {
        // With no bids and no parameter 6 the url is null and nothing is opened. A platformRequest
        // failure is ignored.
        String url = bids != null ? Authorize.buildTrailUrl(serviceCode, bids) : Authorize.getParam(6);
        if (url != null) {
            try {
                midlet.platformRequest(url);
            } catch (Exception e) {
            }
        }
    }

    /** Shows the strings at the given indexes as one message over the screen beneath. */
    static void showPages(int[] pages, BaseCanvas beneath) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < pages.length; ++i) {
            // Every page ends with '\n', so the message always ends with an empty line.
            text.append(MainGame.strings[pages[i]]).append('\n');
        }
        MainGame.showSelectionDialog(0, 1, 0, text.toString(), 36, 36, beneath);
    }

    // Input. A press waits in pressed until a wait ends with no press in hand; it is then the
    // press for one pass of the screen's loop, until the next wait starts.

    protected void onKeyPressed(int code, int action) {
        // Called from the event thread. Vector methods lock the vector itself, the same monitor
        // sleep takes, so a press is never half-taken.
        pressed.addElement(new int[]{code, action});
    }

    protected void onKeyReleased() {
    }

    static void clearKeys() {
        keyCode = 0;
        gameAction = 0;
    }

    /** Drops the press in hand and every press still waiting. */
    static void finishScreen() {
        pressed.removeAllElements();
        clearKeys();
    }

    /** Repaints, then waits; the press in hand is used up and the next one taken. */
    static void sleep(long millis) {
        // The press in hand is used up before the wait. After the wait, only the oldest waiting
        // press is taken, one per call, in the order pressed.
        clearKeys();
        refresh();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
        synchronized (pressed) {
            if (keyCode == 0 && gameAction == 0 && !pressed.isEmpty()) {
                int[] press = (int[]) pressed.elementAt(0);
                pressed.removeElementAt(0);
                keyCode = press[0];
                gameAction = press[1];
            }
        }
    }

    static void refresh() {
        // serviceRepaints blocks until paint has run, so the frame is on screen before the caller
        // goes on.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // Soft keys: a command of -1 hides that side's label.

    /** Returns the key code of the confirm soft key, the left one. */
    static int setSoftKeys(String left, String right) {
        leftLabel = left;
        rightLabel = right;
        // ScoreScreen reads -6 as confirm and -7 as back.
        return -6;
    }

    static void setCommands(int left, int right, int foreground, int background, int padding) {
        leftCommand = left;
        rightCommand = right;
        softForeground = foreground;
        softBackground = background;
        softPadding = padding;
    }

    static void drawSoftKeys(Graphics g, int raise) {
        resetClip(g);
        // Bottom-aligned label row, e.g. height 320, font 16, padding 6, raise 0: y = 320 - 16 - 6
        // = 298.
        int y = screenHeight - rowHeight(false) - softPadding - raise;
        if (leftCommand != -1) {
            MainGame.drawOutlinedText(g, leftLabel, softPadding, y, softBackground, softForeground);
        }
        if (rightCommand != -1) {
            MainGame.drawOutlinedText(g, rightLabel, screenWidth - softPadding - stringWidth(font, rightLabel), y, softBackground, softForeground);
        }
    }

    static void showError(String message) {
        error = message;
        // The message is painted for 3000 ms after this call, over a screen cleared to black.
        errorUntil = System.currentTimeMillis() + 3000L;
        refresh();
    }

    void paintError(Graphics g) {
        if (error != null && System.currentTimeMillis() < errorUntil) {
            resetClip(g);
            clearScreen(g, 0);
            setColor(g, 0xff0000);
            drawString(g, error, (screenWidth - stringWidth(font, error)) / 2, (screenHeight - rowHeight(false)) / 2);
        }
    }

    // Text with the current font.

    static Font currentFont() {
        return font;
    }

    static int stringWidth(Font f, String s) {
        return f.stringWidth(s);
    }

    /** The font's height, plus 2 pixels of line spacing when spaced. */
    static int rowHeight(boolean spaced) {
        return font.getHeight() + (spaced ? 2 : 0);
    }

    /** Breaks text into lines no wider than width, at '\n' and else at the last fitting character. */
    static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static void drawString(Graphics g, String s, int x, int y) {
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Drawing.

    static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    static void clearScreen(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Repeats one frame of the sheet over the area, clipped to it. */
    static void drawTiledSheet(Graphics g, SpriteSheet sheet, int frame, int x, int y, int w, int h) {
        // The caller's clip is saved and restored, so tiling never narrows later drawing. Frame
        // width and height must be above 0 for the loops to end.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int dy = 0; dy < h; dy += sheet.getHeight(frame)) {
            for (int dx = 0; dx < w; dx += sheet.getWidth(frame)) {
                sheet.drawFrame(g, frame, x + dx, y + dy);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** A value in lo..hi-1. */
    static int random(int lo, int hi) {
        // hi must be greater than lo; random(1, 7) gives 1..6.
        return lo + random.nextInt(hi - lo);
    }
}
