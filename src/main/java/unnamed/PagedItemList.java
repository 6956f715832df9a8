/*
 * Shows one wrapped help text as fixed-height pages. The constructor picks the string for a topic,
 * wraps it and counts pages; update polls keys to move a page at a time; paint draws the current
 * page, with a scroll bar and blinking arrows when there are several pages. pageStart is the first
 * line shown and cursor the page number given to the scroll bar, and the two move together.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// help screen listing string resources
final class PagedItemList extends BaseCanvas {

    /**
     * Topic text wrapped at 180 pixels.
     */
    private String[] lines;

    private int pageStart;

    private int rowsPerPage;
    private int lineHeight;

    private ScrollBar scrollBar;

    /**
     * The key loop runs until this is 1.
     */
    private volatile int running;

    private int cursor;
    private int pageCount;
    private int topic;

    private SpriteSheet arrowSprite;

    /**
     * Raised on each paint; its parity alternates arrow frames, so the arrows blink.
     */
    private int frameCounter;

    // drawing
    protected final void paint(final Graphics g) {
        MainGame.drawSplash(g, MainGame.originX, MainGame.originY);
        MainGame.drawAnimatedBackdrop(g, topic, MainGame.originX,
                MainGame.originY, 0x14);

        // icon & frame
        MainGame.drawMenuIcon(g, MainGame.originX, MainGame.originY);
        MainGame.drawFrame(g, MainGame.originX, MainGame.originY);

        if (scrollBar != null) {
            scrollBar.draw(g, cursor, MainGame.originX + 36,
                    MainGame.originY + 78);
            // Arrows appear only with the scroll bar, so a single-page text has none; the middle
            // branch raises the counter once, so both arrows blink in step.
            if (pageStart + rowsPerPage >= lines.length) {
                // last page: blinking up arrow only
                arrowSprite.drawFrame(g, (++frameCounter) % 2 == 0 ? 0 : 1,
                        MainGame.originX + 132, MainGame.originY + 66);
            } else if (pageStart == 0) {
                // first page: blinking down arrow only
                arrowSprite.drawFrame(g, (++frameCounter) % 2 == 0 ? 2 : 3,
                        MainGame.originX + 132, MainGame.originY + 234);
            } else {
                // middle page: blinking up and down arrows
                arrowSprite.drawFrame(g, (++frameCounter) % 2 == 0 ? 0 : 1,
                        MainGame.originX + 132, MainGame.originY + 66);
                arrowSprite.drawFrame(g, (frameCounter) % 2 == 0 ? 2 : 3,
                        MainGame.originX + 132, MainGame.originY + 234);
            }

        }

        // Topic 5 also draws sprite 1, centred across the panel width.
        if (topic == 5) {
            MainGame.sprites[1].drawFrame(g, 0, MainGame.originX
                    + (MainGame.panelWidth - MainGame.sprites[1].getWidth(0))
                    / 2, MainGame.originY + 48);
        }

        // fill bg
        setColor(g, 0xffffff);

        for (int loopIndex = 0; loopIndex < rowsPerPage; loopIndex++) {
            // On the last page, rows past the end of the text stay blank.
            if (pageStart + loopIndex < lines.length) {
                // draw
                MainGame.drawOutlinedText(g, lines[pageStart + loopIndex], MainGame.originX + 48,
                        MainGame.originY + 84 + (loopIndex * lineHeight),
                        0x454545, 0xffffff);
            }
        }
    }

    /**
     * Polls every 200 ms; key codes -6 and -7 or game action 8 (FIRE) end the loop, after which it
     * returns null.
     */
    protected final BaseCanvas update() {
        running = 0;
        while (running != 1) {
            sleep(200);
            if (keyCode == -6 || keyCode == -7) {
                this.running = 1;
            } else {
                switch (gameAction) {
                // UP and LEFT go back one page, not below 0, so with 8 rows pageStart 16 becomes 8
                // and 5 becomes 0.
                case 1:
                case 2:
                    // up
                    this.pageStart = (this.pageStart > this.rowsPerPage ? this.pageStart
                            - this.rowsPerPage
                            : 0);
                    if (this.cursor > 0)
                        this.cursor--;
                    break;

                case 5:
                case 6:
                    // RIGHT and DOWN move forward only if the next page has a line, and cursor
                    // stops at pageCount - 1.
                    this.pageStart = (this.pageStart + this.rowsPerPage < this.lines.length ? this.pageStart
                            + this.rowsPerPage
                            : this.pageStart);
                    if (this.cursor < this.pageCount - 1)
                        this.cursor++;
                    break;

                case 8:
                    this.running = 1;
                    break;
                }

            }
            refresh();
        }
        return null;
    }

    public PagedItemList(int topic) {
        this.lineHeight = rowHeight(true);
        // An 18-pixel row gives 8 rows per page; topics 0 to 5 take strings 1 to 6, and any other
        // topic takes string 0.
        this.rowsPerPage = 150 / lineHeight;
        this.arrowSprite = MainGame.sprites[0];

        int index = 0;
        // create rows with wrapped text
        this.topic = topic;
        switch (this.topic) {
        case 0:
            index = 1;
            break;
        case 1:
            index = 2;
            break;
        case 2:
            index = 3;
            break;
        case 3:
            index = 4;
            break;
        case 4:
            index = 5;
            break;
        case 5:
            index = 6;
            break;
        }

        lines = wrapText(MainGame.strings[index], 180);

        this.cursor = 0;
        this.pageCount = 0;
        // determine number of pages
        pageCount = lines.length / rowsPerPage;
        // Rounds up: 20 lines at 8 per page give 2 full pages plus 1 for the remainder, so 3.
        if (lines.length % rowsPerPage > 0)
            pageCount++;

        // initialize
        this.scrollBar = null;
        if (pageCount > 1)
            this.scrollBar = new ScrollBar(156, pageCount);
    }

}
