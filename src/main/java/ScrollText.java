import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {

	private int contentWidth, textWidth;
	private int totalHeight, lineHeight;
	private int scrollY;
	private int viewHeight;
	private int pageHeight;
	private String[] lines;

	public int fontSize;
	public int anchor;


	private int scrollMode;
	private int scrollBarColor;
	private int scrollThumbColor;

	private int windowHeight;
	private int flags;
	private int fillColor;
	private int padding;

	private int step;
	private int[] keys;
	private int[][] tagTable;
	private int holdCount;
	private int boxWidth;
	private boolean hasScrollBar;
	private int savedScroll;
	private int savedPointer;
	private int defaultColor;
	private int defaultBgColor;
	public static final int F_FIT_WIDTH = 0x0001;
	public static final int F_FIT_HEIGHT = 0x0002;
	public static final int F_RENDER_ALL = 0x0004;


	/**
	 * scrollMode selects the behaviour. 0 scrolls by keys and pointer drag, 1 pages forward, and 2
	 * scrolls continuously and wraps round.
	 */
	public ScrollText(int scrollMode, int width, int windowHeight, int defaultColor, int defaultBgColor, int unusedParam, int flags) {
		scrollBarColor = 0xff666666; 
		scrollThumbColor = 0xffaaaaaa; 
		// keys shares the static scrollKeys array. In mode 0, entries 0 to 3 act as line up,
		// line down, page up and page down.
		keys = scrollKeys; 
		padding = 0;
		anchor = Graphics.TOP | Graphics.LEFT;
		step = 1;
		holdCount = 0;
		fontSize = Font.SIZE_SMALL;
		this.scrollMode = scrollMode;
		this.textWidth = width;
		this.windowHeight = windowHeight;
		this.defaultColor = defaultColor;
		this.defaultBgColor = defaultBgColor;
		this.fillColor = 0;
		this.flags = flags;
		this.tagTable = new int[0][];
	}

	/**
	 * Wraps text into lines no wider than boxWidth. A newline or '|' breaks a line, a trailing
	 * break leaves an empty last line, and empty text gives no lines.
	 */
	public final void layout(String text) {
		int savedFont = Engine.font.getSize();
		Engine.setFontSize(fontSize);
		clearLayout();

		lineHeight = Engine.fontHeight + 2;
		Vector lineList = new Vector();
		boxWidth = textWidth;
		hasScrollBar = false;
		StringBuffer sb = new StringBuffer();
		int curStyle = 0;
		int curColor = defaultColor;
		int curBg = defaultBgColor;
		int textLen = text.length();

		for (int i = 0; i < textLen; i++) {
			if (text.charAt(i) != '\n' && text.charAt(i) != '|') {
				if (text.charAt(i) == '`') {
					// inline tag: `cRRGGBB text color, `bRRGGBB background, `sX style
					int tagIdx = tagTable.length;
					int[][] newTable = tagTable;
					tagTable = new int[tagIdx + 1][];
					System.arraycopy(newTable, 0, tagTable, 0, tagIdx);
					tagTable[tagIdx] = new int[5];
					// Each tag row holds the line index and the character offset within that line,
					// then the style, colour and background in effect from there on.
					tagTable[tagIdx][0] = lineList.size();
					tagTable[tagIdx][1] = sb.length();
					// Tags must be complete. A backtick at the very end, or a c or b tag with
					// fewer than six hex digits, throws.
					switch (text.charAt(i + 1)) {
					case 's':
						switch (text.charAt(i + 2)) {
						case 78: // 'N'
							curStyle = 0;
							break;
						case 65: // 'A'
							curStyle = 495; 
							break;
						case 67: // 'C'
							curStyle = 170; 
							break;
						case 83: // 'S'
							curStyle = 256; 
							break;
						default:
							break;
						}
						// `sX spans three characters and `cRRGGBB spans eight. i lands on the last
						// one, and the loop's increment steps past it.
						i += 2;
						break;

					case 99: // 'c'
						int rgb = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue();
						curColor = rgb | 0xff000000;
						i += 7;
						break;

					case 98: // 'b'
						int rgb2 = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue();
						curBg = rgb2 | 0xff000000;
						i += 7;
						break;
					default:
						break;
					}
					tagTable[tagIdx][2] = curStyle;
					tagTable[tagIdx][3] = curColor;
					tagTable[tagIdx][4] = curBg;
				} else {
					sb.append(text.charAt(i));
					if (Engine.stringWidth(sb.toString()) > boxWidth) {
						sb.setLength(sb.length() - 1);
						lineList.addElement(sb.toString());
						sb.setLength(0);
						// i-- makes the overflowing character start the next line.
						i--;
					}
				}
			} else {
				lineList.addElement(sb.toString());
				sb.setLength(0);
			}
			if (i == textLen - 1) {
				lineList.addElement(sb.toString());
			}

			// text does not fit: restart the layout leaving room for a scroll bar
			if (scrollMode == 0 && !hasScrollBar && (flags & F_RENDER_ALL) == 0) {
				int totalHeightNow = lineList.size() * lineHeight;
				// Exactly filling the window counts as overflow only when characters remain. The
				// restart happens at most once, and setting i to -1 resumes the loop at 0.
				if (totalHeightNow > windowHeight || (totalHeightNow == windowHeight && i < textLen - 1)) {
					hasScrollBar = true;
					i = -1;
					boxWidth = textWidth - 5;
					lineList.removeAllElements();
					sb.setLength(0);
					// the tags are read again on the second pass
					tagTable = new int[0][];
					curStyle = 0;
					curColor = defaultColor;
					curBg = defaultBgColor;
				}
			}
		}


		lines = new String[lineList.size()];
		lineList.copyInto(lines);
		totalHeight = lines.length * lineHeight;

		if ((flags & F_FIT_WIDTH) != 0) {
			boxWidth = 0;
			for (int i = 0; i < lines.length; i++) {
				int w;
				if ((w = Engine.stringWidth(lines[i])) > boxWidth) {
					boxWidth = w;
				}
			}
			contentWidth = boxWidth;
			if (hasScrollBar)
				contentWidth += 5;
		} else {
			contentWidth = textWidth;
		}

		if ((flags & F_RENDER_ALL) != 0) {
			viewHeight = totalHeight;
			pageHeight = totalHeight;
		} else {
			// Rounds the window down to whole lines: a window of 100 with line height 14 gives 98.
			pageHeight = windowHeight / lineHeight * lineHeight;
			if ((flags & F_FIT_HEIGHT) != 0) {
				viewHeight = totalHeight <= windowHeight ? totalHeight : pageHeight;
			} else {
				viewHeight = windowHeight;
			}
		}

		// Mode 2 starts one view below the text, so the text scrolls in from the bottom edge.
		scrollY = scrollMode == 2 ? -viewHeight : 0;
		Engine.setFontSize(savedFont);
	}

	public final void clearLayout() {
		if (lines != null) {
			tagTable = null;

			tagTable = new int[0][];
			lines = null;
		}
	}

	public final void paint(Graphics g, int x, int y) {
		Engine.fillRect(g, x, y, contentWidth, viewHeight, fillColor);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The clip uses boxWidth, so text never draws over the scroll bar column.
		g.clipRect(x, y, boxWidth, viewHeight);
		int yDraw;
		int startLine;
		if (scrollMode == 2 && scrollY < 0) {
			yDraw = -scrollY;
			startLine = 0;
		} else {
			startLine = scrollY / lineHeight;
			yDraw = -scrollY % lineHeight;
		}

		int maxY = scrollMode == 1 ? pageHeight : viewHeight;
		int oldFont = Engine.font.getSize();
		Engine.setFontSize(fontSize);

		int curStyle = 0;
		int curColor = defaultColor;
		int curBg = defaultBgColor;
		int tagIdx;

		// restore the style in effect before the first visible line
		for (tagIdx = tagTable.length - 1; tagIdx >= 0; tagIdx--) {
			if (tagTable[tagIdx][0] < startLine) {
				curStyle = tagTable[tagIdx][2];
				curColor = tagTable[tagIdx][3];
				curBg = tagTable[tagIdx][4];
				break;
			}
		}
		// A tag on the start line itself is applied while that line is drawn, so the scan resumes
		// just after the last earlier tag.
		tagIdx++;

		for (int line = startLine; line < lines.length && yDraw < maxY; yDraw += lineHeight, line++) {
			int lineTop = 0;
			int drawX = x;
			for (int t = tagIdx; t < tagTable.length; t++) {
				if (tagTable[t][0] == line) {
					String segment = lines[line].substring(lineTop, tagTable[t][1]);
					lineTop = tagTable[t][1];
					tagIdx = t;
					Engine.drawString(g, segment, curColor, curBg, drawX, y + yDraw, boxWidth, Engine.fontHeight, curStyle, anchor);
					drawX += Engine.stringWidth(segment);
					curStyle = tagTable[tagIdx][2];
					curColor = tagTable[tagIdx][3];
					curBg = tagTable[tagIdx][4];
				}
			}
			Engine.drawString(g, lines[line].substring(lineTop, lines[line].length()), curColor, curBg, drawX, y + yDraw, boxWidth,
					Engine.fontHeight, curStyle, anchor);
		}

		Engine.setFontSize(oldFont);
		g.setClip(clipX, clipY, clipW, clipH);

		if (hasScrollBar) {
			int sbX = x + contentWidth - 5;
			int sbTop = y + 5 - 1;
			int sbHeight = viewHeight - 8;
			Engine.drawBox(g, sbX, y, 5, 5, 1, scrollBarColor);
			Engine.drawBox(g, sbX, y + viewHeight - 5, 5, 5, 1, scrollBarColor);
			Engine.drawBox(g, sbX, sbTop, 5, sbHeight, 1, scrollBarColor);
			int thumbH;
			// Thumb size is proportional to the visible share, at least 1. A bar height of 90
			// showing 98 of 196 pixels gives 44, with offsets 1 to 45 across the scroll range.
			if ((thumbH = (sbHeight - 2) * viewHeight / totalHeight) < 1)
				thumbH = 1;
			int thumbY = (sbHeight - 2 - thumbH) * scrollY / (totalHeight - viewHeight) + 1;
			Engine.fillRect(g, sbX + 2, y + 1, 1, 1, scrollThumbColor);
			Engine.fillRect(g, sbX + 1, y + 2, 1, 1, scrollThumbColor);
			Engine.fillRect(g, sbX + 3, y + 2, 1, 1, scrollThumbColor);
			Engine.fillRect(g, sbX + 2, y + viewHeight - 2, 1, 1, scrollThumbColor);
			Engine.fillRect(g, sbX + 1, y + viewHeight - 3, 1, 1, scrollThumbColor);
			Engine.fillRect(g, sbX + 3, y + viewHeight - 3, 1, 1, scrollThumbColor);
			Engine.fillRect(g, sbX + 1, sbTop + thumbY, 3, thumbH, scrollThumbColor);
		}
	}

	public final void paintAt(Graphics g, int x, int y, int width, int height, int unused) {
		paint(g, Engine.alignX(contentWidth, x, width, 3), Engine
				.alignY(viewHeight, y, height, 3));
	}

	private static final int[] scrollKeys = { 4100, 8448, 16400, 327712 };

	public final boolean handleInput() {
		if (GameCanvas.isKey9Invalid()) {
			return false;
		}

		if (lines == null || lines.length == 0) {
			return true;
		}

		switch (scrollMode) {
		case 2:
			// auto scroll, faster while the second key is held
			if (!Game.isHeld(keys[0] | Game.POINTER)) {
				if (Game.isHeld(keys[1])) {
					scrollY += 4 * step;
				} else {
					scrollY += step;
				}
			}
			// Once the last line leaves the top, scrolling restarts below the view and true is
			// returned once per pass.
			if (scrollY >= totalHeight) {
				scrollY = -viewHeight;
				return true;
			}
			break;

		case 1:
			if (Game.isKeyPressed(keys[3] | Game.POINTER)) {
				if (scrollY + pageHeight < totalHeight) {
					scrollY += pageHeight;
				} else {
					return true;
				}
			}
			break;

		case 0:
			// pointer drag
			if (Game.isKeyPressed(Game.POINTER)) {
				savedPointer = Game.pointerY;
				savedScroll = scrollY;
			} else if (Game.isHeld(Game.POINTER)) {
				scrollY = -Game.pointerY + savedPointer + savedScroll;
			}
			// After a key is held for more than 5 calls, it repeats on every call.
			if ((holdCount > 5 && Game.isHeld(keys[0])) || Game.isKeyPressed(keys[0])) {
				scrollY -= lineHeight;
			} else if ((holdCount > 5 && Game.isHeld(keys[1])) || Game.isKeyPressed(keys[1])) {
				scrollY += lineHeight;
			} else if ((holdCount > 5 && Game.isHeld(keys[2])) || Game.isKeyPressed(keys[2])) {
				scrollY -= pageHeight;
			} else if ((holdCount > 5 && Game.isHeld(keys[3])) || Game.isKeyPressed(keys[3])) {
				if (scrollY >= totalHeight - viewHeight) {
					return true;
				}
				scrollY += pageHeight;
			}

			if (Game.isHeld(keys[0] | keys[1] | keys[2] | keys[3])) {
				holdCount++;
			} else {
				holdCount = 0;
			}

			// The upper clamp runs first, so text shorter than the view ends at 0.
			if (scrollY + viewHeight > totalHeight) {
				scrollY = totalHeight - viewHeight;
			}
			if (scrollY < 0) {
				scrollY = 0;
			}
			break;

		default:
			break;
		}
		return false;
	}
}
