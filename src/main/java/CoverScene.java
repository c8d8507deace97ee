import javax.microedition.lcdui.Graphics;

public final class CoverScene implements Callback {

	private ImageList cover;

	/**
	 * The pak is closed right after its two images are read. Sound 0 still starts when sound is
	 * off, at volume 0.
	 */
	public CoverScene() {
		Engine.openPak("/cover.pak");
		cover = new ImageList();
		for (int i = 0; i < 2; i++) {
			cover.addImage(Engine.loadImage(i));
		}
		Engine.closePak();
		Game.playSound(0, Game.soundEnabled ? Engine.volume : 0, 100);
	}

	public final void onEnter() {
	}

	public final void update() {
		switch (Game.state) {
		case 0:
			if (Game.isKeyPressed(-1)) {
				Game.setState(1);
				break;
			} else
				return;
		case 1:
			switch (Game.updateMenu()) {
			case -2:
				Game.setState(0);
				break;

			case 3:
				Game.saveRecord(6, 6);
				Game.saveRecord(0, 0);
				Game.saveRecord(1, 0);
				Game.saveRecord(2, 5);
				Game.saveRecord(3, 5);
				Game.saveRecord(4, 5);
				Game.saveRecord(5, 5);
				Game.saveRecord(6, 0);
				Game.enterScreen(1);
				Game.saveRecord(6, 0);
				break;

			case 4:
				Game.saveRecord(6, 0);
				Game.enterScreen(1);
				break;

			default:
				break;
			}
		default:
			break;
		}
	}

	public final void render(Graphics g) {
		Game.fillScreen(g, 255 << 24);
		// 25 is binary 11001, so in the menu the screen is also filled while the cursor is on item
		// 0, 3 or 4.
		if (Game.state == 0 || (Game.state == 1 && ((1 << Game.menuCursor & 25) != 0)))
			Game.fillScreen(g, 0xff000000);
		if (cover != null)
			cover.drawImageClipped(g, 1, Game.viewX, Game.viewY, Game.viewWidth, Game.viewHeight, 0, 3);
		switch (Game.state) {
		case 0:
			// blinking prompt
			if ((Engine.ticks % 10) < 7) {
				// Drawn while frameCount modulo 10 is below 7, so it is visible for 7 frames and
				// hidden for 3.
				cover.drawImageClipped(g, 0, Game.viewX, (Game.viewY - 18), Game.viewWidth, Game.viewHeight, 0, 33);
			}
			break;
		case 1:
			Game.drawMenu(g);
			break;
		default:
			break;
		}
	}
}
