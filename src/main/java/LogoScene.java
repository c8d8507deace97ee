import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScene implements Callback {
	private byte[] logoData;

	private final String logoPath = "/logo.pak";

	private int logoCount;

	private int logoColor;

	private Image logoImage;

	private int timer;

	public LogoScene() {
		try {
			Game.frameDelay = 100;
			Engine.openPak(logoPath);
			// The pak holds the logo images first, then the text entry, with the colour table as
			// its last entry.
			logoCount = Engine.pakEntries.length - 2;
			logoData = Engine.readEntry(logoCount + 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void onEnter() {
		try {
			logoImage = Engine.loadImage(Game.state);
			// Three bytes per logo give the backdrop RGB, with alpha forced opaque. For example,
			// logo 2 reads bytes 6, 7 and 8.
			if (logoData.length > (Game.state * 3)) {
				logoColor = (255 << 24) | (logoData[(Game.state * 3)] & 0xff) << 16
						| (logoData[((Game.state * 3) + 1)] & 0xff) << 8 | (logoData[((Game.state * 3) + 2)] & 0xff);
			}
			timer = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void update() {
		try {
			if (timer >= 20 || Game.isKeyPressed(-1)) {
				if (Game.state < logoCount - 1) {
					Game.setState(Game.state + 1);
				} else {
					// The pak stays open across all logos and is closed only after the text is
					// read.
					Game.gameText = Engine.readText(Engine.readEntry(logoCount));
					Engine.closePak();
					Game.enterScreen(2);
				}
			}
			timer++;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void render(Graphics g) {
		if (logoImage != null) {
			Game.fillScreen(g, logoColor);
			Engine.drawImage(g, logoImage, 0, 0, Game.screenWidth, Game.screenHeight, 0, 3);
		}
	}
}
