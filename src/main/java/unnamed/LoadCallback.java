/*
 * Loading-screen progress bar that counts loaded steps up to a fixed total of 77. setStatus loads
 * a background image and places a bar of the image's width just below it, onLoaded advances the
 * count, and paintBar draws the centred image, the empty bar, the filled part and a caption.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadCallback {
	private BaseCanvas canvas;
	private int maxValue;
	private int value;
	private int barWidth;
	private int barHeight;
	private int barX;
	private int barY;
	private String caption;
	private Image background;
	private int shownPercent;

	public final void paintBar(Graphics g) {
		BaseCanvas.drawImage(g, this.background, (BaseCanvas.getScreenWidth() - this.background.getWidth()) / 2, (BaseCanvas.getScreenHeight() - this.background.getHeight()) / 2);
		BaseCanvas.setColor(g, 7077898);
		g.fillRect(this.barX + 1, this.barY + 1, this.barWidth - 2, this.barHeight - 2);
		BaseCanvas.setColor(g, 16762880);
		// The filled width scales with value: a bar 120 wide at value 33 of 77 gives 120 * 33 / 77
		// = 51, less 2 for the border, so 49.
		g.fillRect(this.barX + 1, this.barY + 1, this.barWidth * this.value / this.maxValue - 2, this.barHeight - 2);
		BaseCanvas.setColor(g, 16777215);
		BaseCanvas.drawString(g, this.caption, (BaseCanvas.getScreenWidth() - BaseCanvas.stringWidth(BaseCanvas.currentFont(), this.caption)) / 2, this.barY + 12);
	}

	public final void onLoaded() {
		++this.value;
		if (this.value > this.maxValue) {
			this.value = this.maxValue;
		}

		// Since value * 100 / 77 is at least value for every value up to 77, shownPercent never
		// gets ahead and each of those calls sleeps 100 ms.
		if (this.value * 100 / this.maxValue >= this.shownPercent) {
			++this.shownPercent;
			BaseCanvas.sleep(100L);
		}
	}

	public final void setStatus(String imagePath, String label) {
		if (imagePath != null) {
			try {
				this.background = ResourceLoader.loadImage(imagePath);
			} catch (Exception e) {
			}

			this.caption = label;
			this.barWidth = this.background.getWidth();
			this.barHeight = 6;
			// The bar is centred horizontally, with its top at the bottom edge of the centred
			// image.
			this.barX = (BaseCanvas.getScreenWidth() - this.barWidth) / 2;
			this.barY = (BaseCanvas.getScreenHeight() - this.background.getHeight()) / 2 + this.background.getHeight();
		}

		BaseCanvas.sleep(100L);
	}

	/**
	 * Fixes the step total at 77 and sets the canvas background to 0.
	 */
	public LoadCallback(BaseCanvas c, int unusedId) {
		this.canvas = c;
		this.maxValue = 77;
		this.canvas.setBackgroundColor(0);
	}
}
