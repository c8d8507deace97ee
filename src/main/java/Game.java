import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The canvas the game is shown on and its main loop. It runs one screen at a time (0 logo, 1 the
 * game, 2 cover) and the state inside it, and keeps the keys and touches, the cover menu, the
 * in-game dialog, the records and the sound.
 */
public final class Game extends Canvas {
	// Screen geometry. TileScene and GameCanvas copy these in their static initializers.
	public static int screenWidth, screenHeight;
	public static int gameWidth, gameHeight;
	public static int viewX, viewY, viewWidth, viewHeight;

	static {
		Canvas probe = new Canvas() {
			protected void paint(Graphics g) {
			}
		};
		probe.setFullScreenMode(true);
		screenWidth = gameWidth = viewWidth = probe.getWidth();
		screenHeight = gameHeight = viewHeight = probe.getHeight();
	}

	public static int frameDelay;
	public static boolean paused;
	public static boolean interrupted;

	// the current screen and the state inside it
	public static int screen = -1;
	public static int state;
	private static Callback current;
	private static Callback gameScreen;

	// Key bits: 0-9 the digits, 10 '*', 11 '#', 12 up, 13 down, 14 left, 15 right, 16 left soft,
	// 17 right soft, 18 fire, 27 the pointer.
	public static final int POINTER = 0x8000000;
	private static int held, pressed, newPresses;
	private static int touched, newTouches;
	public static int pointerY;
	private static ImageFrame[] frames = new ImageFrame[0];

	// gameText holds the cover's menu items, then the in-game dialog's options.
	public static String gameText;
	private static final int MENU_ITEMS = 5;
	public static int menuCursor;
	// the open in-game dialog: its option count and the text line of its first option
	public static int[] activeDialog;
	private static int dialogCursor;

	public static boolean soundEnabled = true;
	private static Player player;

	public static Image[][] spriteImages = new Image[59][];

	public Game() {
		setFullScreenMode(true);
		gameScreen = (Callback) GameCanvas.getCurrentDisplayable();
	}

	/**
	 * Runs a frame every frameDelay milliseconds: input, the screen's update, then its render.
	 */
	public void mainLoop() {
		enterScreen(0);
		for (;;) {
			long start = System.currentTimeMillis();
			if (paused) {
				paused = false;
				interrupted = true;
			}
			pressed = newPresses;
			newPresses = 0;
			touched = newTouches;
			newTouches = 0;
			try {
				current.update();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			repaint();
			serviceRepaints();
			Engine.ticks++;
			long wait = frameDelay - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		try {
			if (current != null)
				current.render(g);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Changes the screen; it starts at state 0.
	 */
	public static void enterScreen(int newScreen) {
		screen = newScreen;
		state = 0;
		clearFrames();
		current = newScreen == 0 ? new LogoScene() : newScreen == 2 ? (Callback) new CoverScene() : gameScreen;
		current.onEnter();
	}

	/**
	 * Sets the state inside the current screen.
	 */
	public static void setState(int newState) {
		state = newState;
		current.onEnter();
	}

	/**
	 * Shows the given screen; the current one is not entered again.
	 */
	public static void switchScreen(int newScreen) {
		if (screen != newScreen)
			enterScreen(newScreen);
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		held |= bit;
		newPresses |= bit;
	}

	protected void keyReleased(int keyCode) {
		held &= ~keyBit(keyCode);
	}

	private int keyBit(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9')
			return 1 << (keyCode - '0');
		if (keyCode == '*')
			return 1 << 10;
		if (keyCode == '#')
			return 1 << 11;
		if (keyCode == -6)
			return 1 << 16;
		if (keyCode == -7)
			return 1 << 17;
		switch (getGameAction(keyCode)) {
		case UP:
			return 1 << 12;
		case DOWN:
			return 1 << 13;
		case LEFT:
			return 1 << 14;
		case RIGHT:
			return 1 << 15;
		case FIRE:
			return 1 << 18;
		default:
			return 0;
		}
	}

	protected void pointerPressed(int x, int y) {
		held |= POINTER;
		newPresses |= POINTER;
		pointerY = y;
		newTouches |= ImageFrame.resumeArea;
		for (int i = 0; i < frames.length; i++) {
			ImageFrame f = frames[i];
			if (x >= f.x && y >= f.y && x < f.x + f.image.getWidth() && y < f.y + f.image.getHeight())
				newTouches |= f.style;
		}
	}

	protected void pointerDragged(int x, int y) {
		pointerY = y;
	}

	protected void pointerReleased(int x, int y) {
		held &= ~POINTER;
	}

	/**
	 * True when a key of the mask was pressed this frame; -1 is any key.
	 */
	public static boolean isKeyPressed(int mask) {
		return (pressed & mask) != 0;
	}

	/**
	 * True while a key of the mask is held down; -1 is any key.
	 */
	public static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	/**
	 * True when a touch this frame landed on a frame standing for the area.
	 */
	public static boolean isTouched(int area) {
		return (touched & area) != 0;
	}

	public static void releaseTouch(int area) {
		touched &= ~area;
	}

	/**
	 * Puts a frame w by h on the screen, placed by the anchor in the box from x1, y1 to x2, y2.
	 */
	public static void addFrame(ImageFrame frame, int w, int h, int x1, int y1, int x2, int y2, int anchor) {
		frame.x = Engine.alignX(w, x1, x2 - x1, anchor);
		frame.y = Engine.alignY(h, y1, y2 - y1, anchor);
		ImageFrame[] old = frames;
		frames = new ImageFrame[old.length + 1];
		System.arraycopy(old, 0, frames, 0, old.length);
		frames[old.length] = frame;
	}

	public static void drawOverlay(Graphics g) {
		for (int i = 0; i < frames.length; i++)
			g.drawImage(frames[i].image, frames[i].x, frames[i].y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Drops the frames of the last state.
	 */
	public static void clearFrames() {
		frames = new ImageFrame[0];
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static void fillScreen(Graphics g, int color) {
		Engine.fillRect(g, 0, 0, screenWidth, screenHeight, color);
	}

	/**
	 * Moves the cover menu's cursor with up and down. Returns the item chosen with fire, -2 for the
	 * right soft key and -1 otherwise.
	 */
	public static int updateMenu() {
		if (isKeyPressed(4100))
			menuCursor = (menuCursor + MENU_ITEMS - 1) % MENU_ITEMS;
		if (isKeyPressed(8448))
			menuCursor = (menuCursor + 1) % MENU_ITEMS;
		if (isKeyPressed(327712))
			return menuCursor;
		if (isKeyPressed(131072))
			return -2;
		return -1;
	}

	public static void drawMenu(Graphics g) {
		drawOptions(g, 0, MENU_ITEMS, menuCursor);
	}

	private static void drawOptions(Graphics g, int first, int count, int cursor) {
		String[] lines = Engine.splitLines(gameText, '\n');
		int h = Engine.fontHeight + 4;
		int y = viewY + ((viewHeight - count * h) >> 1);
		for (int i = 0; i < count; i++) {
			Engine.drawString(g, lines[first + i], i == cursor ? 0xffffff00 : -1, 0xff000000, viewX, y + i * h, viewWidth, h, 495, 3);
		}
	}

	/**
	 * Opens the in-game dialog with count options, the first being text line first after the
	 * menu items, and the cursor on option cursor.
	 */
	public static void openDialog(int count, int first, int cursor) {
		activeDialog = new int[] { count, MENU_ITEMS + first };
		dialogCursor = cursor;
	}

	/**
	 * -1 while the dialog is open, the chosen option on fire, -2 on the right soft key.
	 */
	public static int dialogResult() {
		if (isKeyPressed(4100))
			dialogCursor = (dialogCursor + activeDialog[0] - 1) % activeDialog[0];
		if (isKeyPressed(8448))
			dialogCursor = (dialogCursor + 1) % activeDialog[0];
		if (isKeyPressed(327712))
			return dialogCursor;
		if (isKeyPressed(131072))
			return -2;
		return -1;
	}

	public static void closeDialog() {
		activeDialog = null;
	}

	public static void paintDialog(Graphics g) {
		int h = activeDialog[0] * (Engine.fontHeight + 4) + 8;
		Engine.fillRect(g, viewX + 16, viewY + ((viewHeight - h) >> 1), viewWidth - 32, h, 0xff000000);
		Engine.drawBox(g, viewX + 16, viewY + ((viewHeight - h) >> 1), viewWidth - 32, h, 1, -1);
		drawOptions(g, activeDialog[1], activeDialog[0], dialogCursor);
	}

	/**
	 * The right soft key in play: the game waits for a key or a touch, then goes on.
	 */
	public static void setInterrupted(boolean on) {
		interrupted = on;
	}

	/**
	 * Records 0 to 6 are kept as records 1 to 7 of the store "game"; a missing one reads 0.
	 */
	public static int loadRecord(int slot) {
		try {
			RecordStore rs = RecordStore.openRecordStore("game", true);
			byte[] b = rs.getNumRecords() > slot ? rs.getRecord(slot + 1) : null;
			rs.closeRecordStore();
			return b == null || b.length < 4 ? 0 : (b[0] << 24) | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
		} catch (Exception ex) {
			return 0;
		}
	}

	public static void saveRecord(int slot, int value) {
		try {
			RecordStore rs = RecordStore.openRecordStore("game", true);
			while (rs.getNumRecords() <= slot)
				rs.addRecord(null, 0, 0);
			byte[] b = { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
			rs.setRecord(slot + 1, b, 0, 4);
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Plays /sound<id>.wav at the volume (0 to 100), loop times. Without audio nothing plays.
	 */
	public static void playSound(int id, int volume, int loop) {
		try {
			if (player != null)
				player.close();
			InputStream in = GameCanvas.openResource("".getClass(), "/sound" + id + ".wav");
			player = Manager.createPlayer(in, AudioFormats.formats[0]);
			player.realize();
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume);
			player.setLoopCount(loop);
			player.start();
		} catch (Exception ex) {
			player = null;
		}
	}
}
