/*
 * Builds and paints one menu entry, either a plain labelled button (layoutType 0) or a label
 * beside an option picker with two triangle markers (layoutType 1). Both constructors load a
 * sprite sheet shared by every instance and pre-render a normal and a selected background with
 * buildBackground. paintItem draws one of those and rebuilds the label strip on every paint with
 * buildLabel, so text wider than its strip can shift while the item is selected. optionIndex
 * chooses both the option text shown and the value getSelectedValue returns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceItem {
	private int style;
	int layoutType;
	private String label;
	String[] options;
	int[] optionValues;
	private int width;
	private int height;
	boolean selected;
	int action;
	int optionIndex;
	/**
	 * Shared by all instances and loaded at most once; buildBackground and buildLabel read frame
	 * sizes from it, so it must be loaded before either of them runs.
	 */
	private static SpriteSheet sprites;
	private static TileMap resources;
	Image selectedImage;
	private Image normalImage;
	private Image labelImage;
	private Image optionImage;
	/**
	 * Counts paints made while selected; buildLabel shifts overflowing text left three pixels per
	 * tick, and setSelected(false) puts it back to zero.
	 */
	private int scrollTick;
	static int blinkCount;
	boolean visible = true;

	public ChoiceItem(int action, boolean highlight, String label, int width, int height, int style) {
		this.style = 2;
		this.layoutType = 0;
		this.label = null;
		this.options = null;
		this.optionValues = null;
		this.selected = false;
		this.action = -1;
		this.optionIndex = 0;
		// Must run before buildBackground below, which reads frame sizes from the sheet.
		this.loadSprites();
		this.layoutType = 0;
		this.style = style;
		// Six pixels are added to the requested height. In style 2 the width also gains 24 and
		// both have floors: a width of 50 becomes 74 and is then raised to 96, and a height below
		// 24 is raised to 24.
		this.height = height + 6;
		if (this.style == 2) {
			this.width = width + 24;
			if (this.width < 96) {
				this.width = 96;
			}

			if (this.height < 24) {
				this.height = 24;
			}
		} else {
			this.width = width;
		}

		this.label = label;
		this.action = action;
		this.selectedImage = this.buildBackground(1, this.width, this.height);
		this.normalImage = this.buildBackground(0, this.width, this.height);
	}

	public ChoiceItem(int action, String label, String[] options, int[] optionValues, int width, int height, int style) {
		this.style = 2;
		this.layoutType = 0;
		this.label = null;
		this.options = null;
		this.optionValues = null;
		this.selected = false;
		this.action = -1;
		this.optionIndex = 0;
		this.loadSprites();
		this.layoutType = 1;
		this.width = width;
		this.height = height + 6;
		this.label = label;
		this.action = action;
		this.options = options;
		this.optionValues = optionValues;
		this.selectedImage = this.buildBackground(1, this.width, this.height);
		this.normalImage = this.buildBackground(0, this.width, this.height);
	}

	/**
	 * Loads the tile data first because the sheet is built from it; each is loaded only while its
	 * static field is still null, and any exception is swallowed.
	 */
	private void loadSprites() {
		try {
			if (resources == null) {
				resources = TileMap.load("gtit", null);
			}

			if (sprites == null) {
				sprites = SpriteSheet.load(resources, "gait", null);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Composes the item frame: a full-size label strip as the base, left and right edge columns
	 * stacked from the top and again below the middle band, the middle side pieces centred
	 * vertically, then frame 18 over the whole image. Mode 0 uses frames 0 to 8 and mode 1 the
	 * same layout with every frame number 9 higher.
	 */
	private Image buildBackground(int mode, int w, int h) {
		Image canvas = Image.createImage(w, h);
		Graphics pen = canvas.getGraphics();
		int repeatY = 0;
		int overlap = sprites.getHeight(3);
		int tileHeight = sprites.getHeight(0);
		if (h > overlap) {
			int extra = h - overlap;
			// Tile rows needed on each side of the middle band: with h 30, a band of 10 and tiles
			// of 8, extra is 20 and 20/2/8 + 1 gives 2 rows.
			repeatY = extra / 2 / tileHeight + 1;
		}

		BaseCanvas.drawImage(pen, buildLabel(mode, w, h, null), 0, 0);

		int k;
		for (k = 0; k < repeatY; ++k) {
			sprites.drawFrame(pen, mode == 0 ? 0 : 9, 0, k * sprites.getHeight(0));
			sprites.drawFrame(pen, mode == 0 ? 2 : 11, w - sprites.getWidth(2), k * sprites.getHeight(2));
		}

		sprites.drawFrame(pen, mode == 0 ? 3 : 12, 0, (h - overlap) / 2);
		sprites.drawFrame(pen, mode == 0 ? 5 : 14, w - sprites.getWidth(5), (h - overlap) / 2);

		for (k = 0; k < repeatY; ++k) {
			sprites.drawFrame(pen, mode == 0 ? 6 : 15, 0, (h - overlap) / 2 + overlap + k * tileHeight);
			sprites.drawFrame(pen, mode == 0 ? 8 : 17, w - sprites.getWidth(8), (h - overlap) / 2 + overlap + k * tileHeight);
		}

		BaseCanvas.drawTiledSheet(pen, sprites, 18, 0, 0, w, h);
		return canvas;
	}

	/**
	 * Draws a strip of the given size: the middle band frame repeated across, with tiles stacked
	 * above and below it, then optional outlined text that is either centred or shifted left by
	 * scrollTick * 3 pixels.
	 */
	private Image buildLabel(int mode, int w, int h, String text) {
		Image canvas = Image.createImage(w, h);
		Graphics pen = canvas.getGraphics();
		pen.setFont(BaseCanvas.currentFont());
		int tileWidth = sprites.getWidth(1);
		int overlap = sprites.getHeight(3);
		int tileHeight = sprites.getHeight(0);
		int repeatY = 0;
		int repeatX = 1;
		if (h > overlap) {
			int extra = h - overlap;
			repeatY = extra / 2 / tileHeight + 1;
		}

		if (w > tileWidth) {
			// One extra column covers the remainder: w 100 with tiles 16 wide gives 100/16 + 1 = 7
			// columns, 112 pixels.
			repeatX = w / tileWidth + 1;
		}

		int startX = this.scrollTick;

		for (int i = 0; i < repeatX; ++i) {
			sprites.drawFrame(pen, mode == 0 ? 4 : 13, i * tileWidth, (h - overlap) / 2);

			for (int j = 0; j < repeatY; ++j) {
				sprites.drawFrame(pen, mode == 0 ? 1 : 10, i * tileWidth, (h - overlap) / 2 - tileHeight - j * tileHeight);
				sprites.drawFrame(pen, mode == 0 ? 7 : 16, i * tileWidth, (h - overlap) / 2 + overlap + j * tileHeight);
			}
		}

		if (text != null) {
			// text wider than the label scrolls and restarts once it has run past
			if (BaseCanvas.stringWidth(BaseCanvas.currentFont(), text) + 2 <= w) {
				startX = 0;
			} else if (startX * 3 > BaseCanvas.stringWidth(BaseCanvas.currentFont(), text) + 5) {
				startX = 0;
			}

			// The +2 leaves one pixel each side; text that fits is centred and ignores scrollTick.
			if (BaseCanvas.stringWidth(BaseCanvas.currentFont(), text) + 2 <= w) {
				MainGame.drawOutlinedText(pen, text, (w - BaseCanvas.stringWidth(BaseCanvas.currentFont(), text)) / 2, 0, 4539717, 16777215);
			} else {
				MainGame.drawOutlinedText(pen, text, 1 - startX * 3, 0, 4539717, 16777215);
			}
		}

		return canvas;
	}

	public final void paintItem(Graphics g, int absX, int absY) {
		BaseCanvas.drawImage(g, this.selected ? this.selectedImage : this.normalImage, absX, absY);
		if (this.layoutType == 0) {
			// Rebuilt on each paint because the scroll position changes; the strip is inset six
			// pixels from each side and centred vertically.
			this.labelImage = this.buildLabel(this.selected ? 1 : 0, this.width - 12, BaseCanvas.rowHeight(false) + 2, this.label);
			BaseCanvas.drawImage(g, this.labelImage, absX + 6, absY + (this.height - this.labelImage.getHeight()) / 2);
			if (this.selected) {
				++this.scrollTick;
			}

			if (this.selected) {
				BaseCanvas.setColor(g, 16777215);
			} else {
				BaseCanvas.setColor(g, 0);
			}
		} else if (this.layoutType == 1) {
			// In the option layout the label takes the left half and the current option the right
			// half, less 30 pixels for the markers.
			this.labelImage = this.buildLabel(this.selected ? 1 : 0, this.width / 2 - 12, BaseCanvas.rowHeight(false) + 2, this.label);
			int optionMode = this.selected ? 1 : 0;
			int optionWidth = this.width / 2 - 30;
			int optionHeight = BaseCanvas.rowHeight(false) + 2;
			this.optionImage = this.buildLabel(optionMode, optionWidth, optionHeight, this.options != null ? this.options[this.optionIndex] : "");
			BaseCanvas.drawImage(g, this.labelImage, absX + 6, absY + (this.height - this.labelImage.getHeight()) / 2);
			// The option strip is centred in the right half and then moved three pixels left.
			BaseCanvas.drawImage(g, this.optionImage, absX + this.width / 2 + (this.width / 2 - this.optionImage.getWidth()) / 2 - 3, absY + (this.height - this.optionImage.getHeight()) / 2);
			if (this.selected) {
				++this.scrollTick;
			}

			if (this.selected) {
				BaseCanvas.setColor(g, 16777215);
			} else {
				BaseCanvas.setColor(g, 0);
			}

			// A left-pointing triangle at the start of the right half and a right-pointing one six
			// pixels in from the right edge, each two thirds of the strip height tall.
			g.fillTriangle(absX + this.width / 2, absY + this.height / 2, absX + this.width / 2 + 6, absY + this.height / 2 - this.labelImage.getHeight() / 3, absX + this.width / 2 + 6, absY + this.height / 2 + this.labelImage.getHeight() / 3);
			g.fillTriangle(absX + (this.width - 6), absY + this.height / 2, absX + (this.width - 6) - 6, absY + this.height / 2 - this.labelImage.getHeight() / 3, absX + (this.width - 6) - 6, absY + this.height / 2 + this.labelImage.getHeight() / 3);
		}

	}

	/**
	 * Deselecting resets the scroll so the label starts from its beginning the next time it is
	 * selected.
	 */
	public final void setSelected(boolean selected) {
		if (!selected) {
			this.scrollTick = 0;
		}

		this.selected = selected;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Gives the value paired with the shown option, or -1 when no value array was passed;
	 * optionIndex must stay inside optionValues.
	 */
	public final int getSelectedValue() {
		return this.optionValues != null ? this.optionValues[this.optionIndex] : -1;
	}

	static {
		blinkCount = 0;
	}
}
