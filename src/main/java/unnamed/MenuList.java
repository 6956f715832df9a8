package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The rows of a menu as ChoiceItems, of which visibleRows show from scroll on; cursor is the
 * highlighted row among them. Row i of labels is {label, option...} and row i of actions is
 * {action, option value...}; with layout 1 the rows carry options, with layout 2 only labels.
 */
final class MenuList {
    private static final int GAP = 4;
    ChoiceItem[] items;
    int cursor;
    int scroll;
    int visibleRows;
    int rowCount;
    int ticks;
    /** Width and height of one row. */
    int width;
    int height;
    int listHeight;
    /** The offset at which paint shows every row. */
    int drawOffset;
    private SpriteSheet arrows;

    MenuList(String[][] labels, int[][] actions, SpriteSheet arrows, int layout) {
        this.arrows = arrows;
        rowCount = labels.length;
        items = new ChoiceItem[rowCount];
        int textWidth = 0;
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < labels[i].length; ++j) {
                // The widest label or option of every row, so all rows come out equally wide.
                textWidth = Math.max(textWidth, BaseCanvas.stringWidth(BaseCanvas.currentFont(), labels[i][j]));
            }
        }
        for (int i = 0; i < rowCount; ++i) {
            if (layout == 1) {
                String[] options = null;
                int[] values = null;
                // A row with only a label gets null options and values. actions[i] must be at
                // least as long as labels[i].
                if (labels[i].length > 1) {
                    options = new String[labels[i].length - 1];
                    values = new int[options.length];
                    System.arraycopy(labels[i], 1, options, 0, options.length);
                    System.arraycopy(actions[i], 1, values, 0, values.length);
                }
                // Option rows are (textWidth + 30) * 2 wide, e.g. 60 → 180, and 2 pixels taller
                // than a text row.
                items[i] = new ChoiceItem(actions[i][0], labels[i][0], options, values, (textWidth + 30) * 2, BaseCanvas.rowHeight(false) + 2, layout);
            } else {
                items[i] = new ChoiceItem(actions[i][0], false, labels[i][0], textWidth, BaseCanvas.rowHeight(false), layout);
            }
        }
        // Row size comes from the first item, so labels must hold at least one row.
        width = items[0].selectedImage.getWidth();
        height = items[0].selectedImage.getHeight();
        // Rows that fit the panel, e.g. panelHeight 296, height 20: 200 / 24 = 8. The count is
        // never more than rowCount and never below 1.
        visibleRows = Math.max(1, Math.min(rowCount, (MainGame.panelHeight - 96) / (height + GAP)));
        listHeight = visibleRows * (height + GAP) - GAP;
        // Any offset of at least visibleRows shows every row, and visibleRows never exceeds
        // rowCount.
        drawOffset = rowCount;
        setHighlight(true);
    }

    ChoiceItem getSelected() {
        return items[scroll + cursor];
    }

    void setHighlight(boolean on) {
        getSelected().setSelected(on);
    }

    /** Shows the first offset visible rows, and blinking arrows where rows are scrolled away. */
    void paint(Graphics g, int x, int y, int offset) {
        for (int i = 0; i < visibleRows && i < offset; ++i) {
            if (items[scroll + i].visible) {
                items[scroll + i].paintItem(g, x, y + i * (height + GAP));
            }
        }
        if (cursor < offset && getSelected().visible) {
            BaseCanvas.setColor(g, 0xff0000);
            g.drawRect(x - 2, y + cursor * (height + GAP) - 2, width + 3, height + 3);
        }
        // Arrows show on even ticks only, which makes them blink. Frame 0 is drawn above the list,
        // frame 2 below it.
        if (ticks % 2 == 0) {
            if (scroll > 0) {
                arrows.drawFrame(g, 0, x + (width - arrows.getWidth(0)) / 2, y - arrows.getHeight(0) - 2);
            }
            if (scroll + visibleRows < rowCount) {
                arrows.drawFrame(g, 2, x + (width - arrows.getWidth(2)) / 2, y + listHeight + 2);
            }
        }
    }
}
