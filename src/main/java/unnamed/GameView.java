/*
 * Full-screen GameCanvas that passes painting, key and visibility events on to the static
 * BaseCanvas.game screen. Each paint may clear the screen, draws the screen beneath, then the
 * current one, and always ends with the error overlay. Key events record game-action bits before
 * being handed on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {
	private int pressedKeys;
	private int releasedKeys;

	public final void paint(Graphics g) {
		try {
			if (BaseCanvas.game.backgroundColor != -1) {
				// Clip and fill reach two pixels past every edge of the canvas.
				g.setClip(-2, -2, BaseCanvas.canvas.getWidth() + 4, BaseCanvas.canvas.getHeight() + 4);
				g.setColor(BaseCanvas.game.backgroundColor);
				g.fillRect(-2, -2, BaseCanvas.canvas.getWidth() + 4, BaseCanvas.canvas.getHeight() + 4);
			}

			g.setFont(BaseCanvas.currentFont());
			if (BaseCanvas.game.beneath != null) {
				BaseCanvas.game.beneath.paint(g);
			}

			BaseCanvas.game.paint(g);
		} catch (Exception e) {
		} finally {
			// drawn after every frame, also when the content failed
			try {
				BaseCanvas.game.paintError(g);
			} catch (Exception e) {
			}

		}

	}

	protected final void keyPressed(int keyCode) {
		int action;
		try {
			action = this.getGameAction(keyCode);
		} catch (Exception e) {
			action = 0;
		}

		// Sets bit n for game action n, with bit 0 when the lookup fails; the bits accumulate and
		// are not cleared here.
		this.pressedKeys |= 1 << action;
		BaseCanvas.game.onKeyPressed(keyCode, action);
	}

	protected final void keyReleased(int keyCode) {
		int action;
		try {
			action = this.getGameAction(keyCode);
		} catch (Exception e) {
			action = 0;
		}

		this.releasedKeys |= 1 << action;
		BaseCanvas.game.onKeyReleased();
	}

	protected final void hideNotify() {
		// Sets state 2 only while this view is the current display, whereas showNotify always sets
		// state 1.
		if (BaseCanvas.current() == this) {
			BaseCanvas.setState(2);
		}

	}

	protected final void showNotify() {
		BaseCanvas.setState(1);
	}

	protected final void sizeChanged(int w, int h) {
		BaseCanvas.resize(w, h);
	}

	GameView() {
		super(false);
		this.setFullScreenMode(true);
	}
}
