/*
 * Modal confirmation box for a paid item, drawn as a 180-pixel square panel that pages through
 * wrapped text and offers a two-way choice. Yes at step 0 swaps in a second confirmation and moves
 * to step 1; yes at step 1 calls MainGame.audio.purchase with the first code and the stored phone
 * number, shows the outcome and moves to step 2, where confirm only closes. No at step 0 or 1
 * closes at once, and isPaid reports whether the purchase call returned true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RatingDialog extends BaseCanvas {
	private int selection;
	private int finished;
	private String[] lines;
	private int linesPerPage;
	private int lineHeight;
	private int scrollOffset;
	private String phoneNumber;
	private int tick;
	private int step;
	private boolean paid;
	/**
	 * Only codes[0] is read, and Integer.parseInt turns "001" into item index 1.
	 */
	private static String[] codes;

	public RatingDialog(BaseCanvas back, String message, String phone) {
		this.finished = -1;
		this.setPrevious(back);
		this.paid = false;
		this.tick = 0;
		this.step = 0;
		this.phoneNumber = phone;
		this.setMessage(message);
	}

	protected final void paint(Graphics g) {
		BaseCanvas.setColor(g, 8421504);
		g.fillRect(42 + MainGame.marginX, 30 + MainGame.marginY, 180, 180);
		BaseCanvas.setColor(g, 16777215);
		g.drawRect(42 + MainGame.marginX, 30 + MainGame.marginY, 180, 180);

		// Draws one page from scrollOffset; slots past the last line stay empty.
		for (int i = 0; i < this.linesPerPage; ++i) {
			if (this.scrollOffset + i < this.lines.length) {
				MainGame.drawOutlinedText(g, this.lines[this.scrollOffset + i], 48 + MainGame.marginX, (36 + MainGame.marginY) + i * this.lineHeight, 4539717, 16777215);
			}
		}

		String label;
		if (this.step == 2) {
			label = "按確認鍵離開";
			MainGame.drawOutlinedText(g, label, MainGame.marginX + 132 - BaseCanvas.stringWidth(BaseCanvas.currentFont(), label) / 2, (210 + MainGame.marginY) - this.lineHeight, 4539717, 16777215);
		} else if (this.step == 0 || this.step == 1) {
			MainGame.drawOutlinedText(g, "是", MainGame.marginX + 84, 210 + MainGame.marginY - this.lineHeight, 4539717, 16777215);
			MainGame.drawOutlinedText(g, "否", MainGame.marginX + 174, 210 + MainGame.marginY - this.lineHeight, 4539717, 16777215);
			BaseCanvas.setColor(g, 16777215);
			// A 6-pixel marker sits left of the chosen label: selection 0 marks the first label
			// and 1 the second.
			g.fillRect(this.selection == 0 ? 72 + MainGame.marginX : 162 + MainGame.marginX, 207 + MainGame.marginY - this.lineHeight / 2, 6, 6);
		}
		BaseCanvas.setColor(g, 16777215);

		// tick / 2 % 2 shows each scroll arrow for two ticks and hides it for two.
		if (this.scrollOffset != 0 && this.tick / 2 % 2 == 0) {
			g.fillTriangle(216 + MainGame.marginX, 36 + MainGame.marginY, 210 + MainGame.marginX, 42 + MainGame.marginY, 222 + MainGame.marginX, 42 + MainGame.marginY);
		}

		if (this.scrollOffset + this.linesPerPage < this.lines.length && this.tick / 2 % 2 == 0) {
			g.fillTriangle(216 + MainGame.marginX, 210 + MainGame.marginY - this.lineHeight, 210 + MainGame.marginX, 204 + MainGame.marginY - this.lineHeight, 222 + MainGame.marginX, 204 + MainGame.marginY - this.lineHeight);
		}

	}

	protected final BaseCanvas update() {
		refresh();
		BaseCanvas.setCommands(-1, -1, 16777215, 8421504, 6);
		setSoftKeys(" ", " ");
		// Starts on the second answer, so an immediate confirm closes without buying.
		this.selection = 1;

		while (this.finished != 1) {
			sleep(100L);
			switch (BaseCanvas.gameAction) {
			case 1:
				if (this.scrollOffset != 0) {
					// Paging moves from 0 in steps of linesPerPage, so offsets stay multiples of
					// it and this never goes below zero.
					this.scrollOffset -= this.linesPerPage;
				}
				break;
			case 2:
			case 5:
				if (this.step == 0 || this.step == 1) {
					this.selection = this.selection == 0 ? 1 : 0;
				}
				break;
			case 6:
				if (this.scrollOffset + this.linesPerPage < this.lines.length) {
					this.scrollOffset += this.linesPerPage;
				}
				break;
			case 8:
				if (this.step == 0 || this.step == 1) {
					if (this.selection == 0) {
						if (this.step == 0) {
							this.setMessage("確定發送簡訊付費?");
							this.step = 1;
						} else if (this.step == 1) {
							int itemIdx = Integer.parseInt(codes[0]);
							String phone = this.phoneNumber;
							if (MainGame.audio.purchase(display, canvas, itemIdx, phone)) {
								this.paid = true;
								this.setMessage("付費完成!!");
							} else {
								this.paid = false;
								this.setMessage("付費失敗!!");
							}

							this.step = 2;
						}
					} else {
						this.finished = 1;
					}
				} else {
					this.finished = 1;
				}
				break;
			}

			refresh();
			++this.tick;
		}

		return null;
	}

	public final boolean isPaid() {
		return this.paid;
	}

	private void setMessage(String text) {
		// Text is wrapped to 162 pixels and the view returns to the first page.
		this.lines = wrapText(text, 162);
		this.lineHeight = BaseCanvas.currentFont().getHeight() + 2;
		// Rows fit in 168 pixels with one row's height held back: with a 14-pixel font, lineHeight
		// 16 gives (168 - 16) / 16 = 9 rows.
		this.linesPerPage = (168 - this.lineHeight) / this.lineHeight;
		this.scrollOffset = 0;
	}

	static {
		String[] s = new String[5];
		s[0] = "001";
		s[1] = "002";
		s[2] = "003";
		s[3] = "004";
		s[4] = "005";
		codes = s;
	}
}
