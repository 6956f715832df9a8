package unnamed;

import javax.microedition.lcdui.Graphics;

/** A vertical bar that shows which of its pages is on screen. */
final class ScrollBar {
    private int height;
    private int pages;

    ScrollBar(int height, int pages) {
        this.height = height;
        this.pages = pages;
    }

    void draw(Graphics g, int page, int x, int y) {
        BaseCanvas.resetClip(g);
        BaseCanvas.setColor(g, 0x808080);
        g.fillRect(x, y, 6, height);
        BaseCanvas.setColor(g, 0xffffff);
        // Thumb at height * page / pages, of height / pages, e.g. 120 tall, 4 pages, page 2: y +
        // 60, 30 tall. pages must be above 0.
        g.fillRect(x, y + height * page / pages, 6, height / pages);
    }
}
