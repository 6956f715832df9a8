package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Box with a scrollable item list and, in mode 1, a yes/no row. selected 0 highlights the first
 * answer and 1 the second.
 */
public final class DialogBox extends BaseCanvas {
	String title;
	String[] items;
	int x;
	int y;
	int width;
	int height;
	int itemX;
	int itemY;
	int itemWidth;
	int itemHeight;
	int align;
	int selected;
	int mode;
	int visibleCount;
	int lineCount;
	private int scrollOffset;
	private int tick;
	private int running;
	Image background;
	SpriteSheet iconOn;
	SpriteSheet iconOff;

	private DialogBox(int mode, int align, int lineCount, String title) {
		this.selected = 0;
		this.running = 1;
		this.scrollOffset = 0;
		this.mode = mode;
		this.align = align;
		this.lineCount = lineCount;
		this.title = title;
		this.scrollOffset = 0;
	}

	public DialogBox(int mode, int align, int lineCount, String title, SpriteSheet off, SpriteSheet on) {
		this(mode, align, lineCount, title);
		this.iconOff = off;
		this.iconOn = on;
	}

	protected final BaseCanvas update() {
		refresh();

		// Runs until a fire press (key 8), at one pass per 200 ms.
		while (this.running == 1) {
			++this.tick;
			switch (BaseCanvas.gameAction) {
			case 1:
				--this.scrollOffset;
				if (this.scrollOffset < 0) {
					this.scrollOffset = 0;
				}
				break;
			case 2:
				this.selected = 0;
				break;
			case 5:
				this.selected = 1;
				break;
			case 6:
				++this.scrollOffset;
				// The step is undone when it would scroll past the end, so the last page always
				// shows visibleCount rows.
				if (this.scrollOffset + this.visibleCount > this.items.length) {
					--this.scrollOffset;
				}
				break;
			case 8:
				this.running = 0;
				break;
			}

			refresh();
			sleep(200L);
		}

		return null;
	}

	protected final void paint(Graphics g) {
		drawImage(g, this.background, this.x, this.y);
		// Indicators appear only when the items overflow and a sheet was given. Frames 0/1 are
		// drawn at the top and 2/3 at the bottom, each switching frame one tick in four.
		if (this.iconOff != null && this.items.length > this.visibleCount) {
			if (this.scrollOffset == 0) {
				this.iconOff.drawFrame(g, this.tick % 4 == 0 ? 2 : 3, this.itemX + this.itemWidth, this.itemY + this.itemHeight - this.iconOff.getHeight(0));
			} else if (this.scrollOffset > 0 && this.scrollOffset + this.visibleCount < this.items.length) {
				this.iconOff.drawFrame(g, this.tick % 4 == 0 ? 0 : 1, this.itemX + this.itemWidth, this.itemY);
				this.iconOff.drawFrame(g, this.tick % 4 == 0 ? 2 : 3, this.itemX + this.itemWidth, this.itemY + this.itemHeight - this.iconOff.getHeight(0));
			} else {
				this.iconOff.drawFrame(g, this.tick % 4 == 0 ? 0 : 1, this.itemX + this.itemWidth, this.itemY);
			}
		}

		setColor(g, 16777215);
		int i;
		// A lone item is centred both ways. Otherwise up to visibleCount rows are drawn from
		// scrollOffset.
		if (this.items.length == 1) {
			BaseCanvas.drawString(g, this.items[0], this.itemX + (this.itemWidth - BaseCanvas.stringWidth(BaseCanvas.currentFont(), this.items[0])) / 2, this.itemY + (this.itemHeight - BaseCanvas.rowHeight(false)) / 2);
		} else {
			for (i = this.scrollOffset; i < this.visibleCount + this.scrollOffset; ++i) {
				if (i < this.items.length) {
					// align 1 left-aligns the items; any other value centres each one.
					BaseCanvas.drawString(g, this.items[i], this.itemX + (this.align == 1 ? 0 : (this.itemWidth - BaseCanvas.stringWidth(BaseCanvas.currentFont(), this.items[i])) / 2), this.itemY + BaseCanvas.rowHeight(true) * (i - this.scrollOffset));
				}
			}
		}

		if (this.mode == 1) {
			if (this.selected == 0) {
				setColor(g, 16711680);
			} else {
				setColor(g, 12632256);
			}

			BaseCanvas.drawString(g, "是", this.x + 20, this.y + this.height - (BaseCanvas.rowHeight(false) << 1));
			if (this.selected == 1) {
				setColor(g, 16711680);
			} else {
				setColor(g, 12632256);
			}

			BaseCanvas.drawString(g, "否", this.x + this.width - 20 - BaseCanvas.stringWidth(BaseCanvas.currentFont(), "否"), this.y + this.height - (BaseCanvas.rowHeight(false) << 1));
		}

	}
}
