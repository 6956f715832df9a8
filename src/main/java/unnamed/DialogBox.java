/*
 * Runs a modal message box on the shared canvas loop. update polls the current game action every
 * 200 ms, scrolling the lines, moving a two-way choice or ending on action 8, and repaints after
 * each step. paint draws a prepared background, animated scroll markers from an optional sprite
 * sheet, the visible slice of lines and, in mode 1, two choice labels coloured by which is chosen.
 * The constructors do not set lines, visibleCount, background or the position fields, so those
 * must be assigned before update runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox extends BaseCanvas {
	String text;
	String[] lines;
	int x;
	int y;
	int height;
	int width;
	int textX;
	int textY;
	int textWidth;
	int textHeight;
	int align;
	int selected;
	int mode;
	int visibleCount;
	int contentAlign;
	private int scrollOffset;
	private int tick;
	/**
	 * 1 while the loop runs; action 8 sets it to 0 and update then returns null.
	 */
	private int running;
	Image background;
	SpriteSheet icon;
	SpriteSheet frameSprites;

	private DialogBox(int mode, int align, int contentAlign, String text) {
		this.selected = 0;
		this.running = 1;
		this.scrollOffset = 0;
		this.mode = mode;
		this.align = align;
		this.contentAlign = contentAlign;
		this.text = text;
		this.scrollOffset = 0;
	}

	public DialogBox(int mode, int align, int contentAlign, String text, SpriteSheet frameSprites, SpriteSheet icon) {
		this(mode, align, contentAlign, text);
		this.frameSprites = frameSprites;
		this.icon = icon;
	}

	protected final BaseCanvas update() {
		refresh();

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
				// Actions 2 and 5 choose the first and the second answer; the choice is drawn only
				// in mode 1.
				this.selected = 0;
				break;
			case 5:
				this.selected = 1;
				break;
			case 6:
				++this.scrollOffset;
				// Undoes the step when it would scroll past the last line, keeping scrollOffset at
				// most lines.length - visibleCount: with 10 lines and 4 visible the largest offset
				// is 6.
				if (this.scrollOffset + this.visibleCount > this.lines.length) {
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
		// Indicators appear only when the lines overflow and a sheet was given. Frames 0/1 are
		// drawn at the top and 2/3 at the bottom, each switching frame one tick in four.
		if (this.frameSprites != null && this.lines.length > this.visibleCount) {
			// At offset 0 only the lower marker shows, between the ends both show, and at the last
			// page only the upper one.
			if (this.scrollOffset == 0) {
				this.frameSprites.drawFrame(g, this.tick % 4 == 0 ? 2 : 3, this.textX + this.textWidth, this.textY + this.textHeight - this.frameSprites.getHeight(0));
			} else if (this.scrollOffset > 0 && this.scrollOffset + this.visibleCount < this.lines.length) {
				this.frameSprites.drawFrame(g, this.tick % 4 == 0 ? 0 : 1, this.textX + this.textWidth, this.textY);
				this.frameSprites.drawFrame(g, this.tick % 4 == 0 ? 2 : 3, this.textX + this.textWidth, this.textY + this.textHeight - this.frameSprites.getHeight(0));
			} else {
				this.frameSprites.drawFrame(g, this.tick % 4 == 0 ? 0 : 1, this.textX + this.textWidth, this.textY);
			}
		}

		setColor(g, 16777215);
		int i;
		// A lone line is centred both ways. Otherwise up to visibleCount rows are drawn from
		// scrollOffset.
		if (this.lines.length == 1) {
			BaseCanvas.drawString(g, this.lines[0], this.textX + (this.textWidth - BaseCanvas.stringWidth(BaseCanvas.currentFont(), this.lines[0])) / 2, this.textY + (this.textHeight - BaseCanvas.rowHeight(false)) / 2);
		} else {
			for (i = this.scrollOffset; i < this.visibleCount + this.scrollOffset; ++i) {
				if (i < this.lines.length) {
					// align 1 left-aligns the lines; any other value centres each one.
					BaseCanvas.drawString(g, this.lines[i], this.textX + (this.align == 1 ? 0 : (this.textWidth - BaseCanvas.stringWidth(BaseCanvas.currentFont(), this.lines[i])) / 2), this.textY + BaseCanvas.rowHeight(true) * (i - this.scrollOffset));
				}
			}
		}

		// The label matching selected is drawn in the first colour and the other label in the
		// second.
		if (this.mode == 1) {
			if (this.selected == 0) {
				setColor(g, 16711680);
			} else {
				setColor(g, 12632256);
			}

			BaseCanvas.drawString(g, "是", this.x + 20, this.y + this.width - (BaseCanvas.rowHeight(false) << 1));
			if (this.selected == 1) {
				setColor(g, 16711680);
			} else {
				setColor(g, 12632256);
			}

			BaseCanvas.drawString(g, "否", this.x + this.height - 20 - BaseCanvas.stringWidth(BaseCanvas.currentFont(), "否"), this.y + this.width - (BaseCanvas.rowHeight(false) << 1));
		}

	}
}
