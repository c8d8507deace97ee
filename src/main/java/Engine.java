import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shared helpers: pak loading, drawing, text and numbers. Static members only.
 */
public final class Engine {
	public static MIDlet midlet;

	/** Frames since start; the game loop increments it. */
	public static int ticks;

	public static int loadProgress;

	/** Sound volume, 0 to 100. */
	public static int volume = 100;

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public static int fontHeight = font.getHeight();

	/** The entries of the open pak, one slot an entry. */
	public static byte[][] pakEntries;

	private static Random random = new Random();

	private Engine() {
	}

	/**
	 * A pak is a short entry count, then for each entry an int length and that many bytes. A
	 * missing, short or damaged pak throws, and pakEntries stays null.
	 */
	public static void openPak(String path) {
		pakEntries = null;
		try {
			DataInputStream ds = new DataInputStream(GameCanvas.openResource("".getClass(), path));
			byte[][] entries = new byte[ds.readShort()][];
			for (int i = 0; i < entries.length; i++) {
				entries[i] = new byte[ds.readInt()];
				ds.readFully(entries[i]);
			}
			ds.close();
			pakEntries = entries;
		} catch (Exception e) {
			throw new IllegalStateException(path);
		}
	}

	public static void closePak() {
		pakEntries = null;
	}

	public static Image loadImage(int i) {
		return Image.createImage(pakEntries[i], 0, pakEntries[i].length);
	}

	public static byte[] readEntry(int i) {
		return pakEntries[i];
	}

	/** Opens the pak, takes entry i and closes it again. */
	public static byte[] readEntry(String path, int i) {
		openPak(path);
		byte[] data = pakEntries[i];
		closePak();
		return data;
	}

	public static String readText(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data);
		}
	}

	/** Every separator splits, so "a\nb" gives two lines. */
	public static String[] splitLines(byte[] data, char separator) {
		return splitLines(readText(data), separator);
	}

	public static String[] splitLines(String text, char separator) {
		Vector lines = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			lines.addElement(text.substring(start, end));
			start = end + 1;
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// Colours are ARGB. Alpha 0 draws nothing, anything else draws the RGB opaque.

	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		if ((color >>> 24) == 0)
			return;
		g.setColor(color & 0xffffff);
		g.fillRect(x, y, w, h);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
		if ((color >>> 24) == 0)
			return;
		g.setColor(color & 0xffffff);
		g.drawLine(x1, y1, x2, y2);
	}

	/** An outline thickness pixels wide inside the box w by h. */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int thickness, int color) {
		fillRect(g, x, y, w, thickness, color);
		fillRect(g, x, y + h - thickness, w, thickness, color);
		fillRect(g, x, y, thickness, h, color);
		fillRect(g, x + w - thickness, y, thickness, h, color);
	}

	/** Left edge of something width wide in the box at x: HCENTER centres, RIGHT right-aligns. */
	public static int alignX(int width, int x, int boxWidth, int anchor) {
		if (hasFlag(anchor, Graphics.HCENTER))
			return x + ((boxWidth - width) >> 1);
		if (hasFlag(anchor, Graphics.RIGHT))
			return x + boxWidth - width;
		return x;
	}

	/** Top edge of something height high in the box at y: VCENTER centres, BOTTOM bottom-aligns. */
	public static int alignY(int height, int y, int boxHeight, int anchor) {
		if (hasFlag(anchor, Graphics.VCENTER))
			return y + ((boxHeight - height) >> 1);
		if (hasFlag(anchor, Graphics.BOTTOM))
			return y + boxHeight - height;
		return y;
	}

	/** The image turned by a Sprite transform (4 to 7 swap width and height), placed in the box. */
	public static void drawImage(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor) {
		int iw = img.getWidth();
		int ih = img.getHeight();
		if (transform >= 4) {
			iw = img.getHeight();
			ih = img.getWidth();
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, alignX(iw, x, w, anchor),
				alignY(ih, y, h, anchor), Graphics.TOP | Graphics.LEFT);
	}

	/** The turned image repeated across the area from its top-left, clipped to the area. */
	public static void drawImageArea(Graphics g, Image img, int x, int y, int w, int h, int transform) {
		int iw = img.getWidth();
		int ih = img.getHeight();
		if (transform >= 4) {
			iw = img.getHeight();
			ih = img.getWidth();
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += ih) {
			for (int tx = x; tx < x + w; tx += iw) {
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Each character c is image (c - first) of digits, gap pixels apart, the row placed in the box. */
	public static void drawDigits(Graphics g, ImageList digits, char first, int gap, String text, int x, int y, int w, int h, int anchor) {
		int rowWidth = 0;
		int rowHeight = 0;
		for (int i = 0; i < text.length(); i++) {
			Image img = digits.images[text.charAt(i) - first];
			rowWidth += img.getWidth() + (i > 0 ? gap : 0);
			if (img.getHeight() > rowHeight)
				rowHeight = img.getHeight();
		}
		int dx = alignX(rowWidth, x, w, anchor);
		int dy = alignY(rowHeight, y, h, anchor);
		for (int i = 0; i < text.length(); i++) {
			Image img = digits.images[text.charAt(i) - first];
			g.drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT);
			dx += img.getWidth() + gap;
		}
	}

	/**
	 * style is a 3x3 neighbour mask: bit k (k != 4) draws the text in bgColor offset by
	 * (k % 3 - 1, k / 3 - 1) first. 495 outlines, 170 the four sides, 256 a shadow, 0 none.
	 */
	public static void drawString(Graphics g, String s, int color, int bgColor, int x, int y, int w, int h, int style, int anchor) {
		int dx = alignX(font.stringWidth(s), x, w, anchor);
		int dy = alignY(fontHeight, y, h, anchor);
		g.setFont(font);
		if ((bgColor >>> 24) != 0) {
			g.setColor(bgColor & 0xffffff);
			for (int k = 0; k < 9; k++) {
				if (k != 4 && hasFlag(style, 1 << k))
					g.drawString(s, dx + k % 3 - 1, dy + k / 3 - 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		if ((color >>> 24) != 0) {
			g.setColor(color & 0xffffff);
			g.drawString(s, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** size is a Font SIZE_ constant. */
	public static void setFontSize(int size) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		fontHeight = font.getHeight();
	}

	public static int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/** A random integer from min to max inclusive. */
	public static int randomInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	public static boolean hasFlag(int value, int mask) {
		return (value & mask) != 0;
	}

	/** A new array count longer, with count zero bytes inserted at index at. */
	public static byte[] insertBytes(byte[] array, int at, int count) {
		byte[] result = new byte[array.length + count];
		System.arraycopy(array, 0, result, 0, at);
		System.arraycopy(array, at, result, at + count, array.length - at);
		return result;
	}
}
