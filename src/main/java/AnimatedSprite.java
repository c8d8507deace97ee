/*
 * Loads per-level sprite sets from binary resources into shared static tables, then animates and
 * draws single sprites from those tables. loadSprites must run for a level before create, because
 * the constructor and every frame lookup index the static arrays by set id, which each sprite
 * keeps as type. Each sprite holds the frame sequence of its current animation and steps through
 * it with nextFrame or nextFrameLoop, using per-frame delays. After each step it copies that
 * frame's two hit boxes into hitBox, mirrored to match its flip. draw and drawDirect render every
 * image piece of the current frame relative to the camera, through MIDP Sprite transforms or Nokia
 * DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite implements SpriteTable
{

	/**
	 * Position within frameSequence, not a frame number; frameSequence[frameIndex] picks the entry
	 * in frameData and frameBoxes.
	 */
	public int frameIndex;
	/**
	 * Counts calls since the last frame advance; see tick.
	 */
	private int frameTimer;

	public byte layer;
	public int posX, posY;
	public int width, height;
	private boolean started;
	public boolean visible;
	public int extraA;
	public int extraB;
	public int type;//种类
	public int animationId;//动作号
	public byte bounceFlag;
	private boolean flipX, flipY;
	public byte flipState;
	/**
	 * Frame numbers of the current animation, taken from the even slots of its animFrames pair
	 * list.
	 */
	public int[] frameSequence;
	private int startFrame;//frameSquence的开头帧
	public AnimatedSprite attachedTo;
	public byte[] extraBytes;
	public short[] extraShorts;
	public int[] extraInts;
	public boolean riding;
	public AnimatedSprite ridingOn;

	/**
	 * Two boxes of four coordinates each, x1,y1,x2,y2 in slots 0-3 and 4-7, refreshed from
	 * frameBoxes by applyFlips.
	 */
	private short[] hitBox = new short[8];

	/**
	 * frameData[set][frame] holds four shorts per image piece; frameBoxes[set] holds 8 bytes per
	 * frame; animFrames[set][anim] holds (frame, delay) byte pairs; animLengths[set][anim] is that
	 * pair count.
	 */
	private static short[][][] frameData;
	private static byte[][] frameBoxes;
	private static byte[][][] animFrames;
	private static short[][] animLengths;
	
	/**
	 * Locks stop moveBy and applySpeed on that axis; setPosition ignores them.
	 */
	private boolean lockX, lockY;
	public int speedX;
	public int speedY;

	public final void setSize(int x, int y)
	{
		width = x;
		height = y;
	}

	public static void loadSprites(int levelId)
	{
		// Slots are by sprite-set id, not by position in the level list. Sets not listed for the
		// level stay null, so creating a sprite of such a set throws at animLengths[setIndex].
		frameData = new short[59][][];
		frameBoxes = new byte[59][];
		animFrames = new byte[59][][];
		animLengths = new short[59][];
		InputStream inputStream;
		DataInputStream dataInputStream = null;
		try
		{
			// One try covers the whole loop, so an exception while opening or closing one set's
			// stream skips every set after it.
			for (int i = 0; i < levelSpriteIndices[levelId].length; i++)
			{
				inputStream = "aa".getClass().getResourceAsStream(("/sprite/" + spriteNames[levelSpriteIndices[levelId][i]]) + ".bin");
				dataInputStream = new DataInputStream(inputStream);
				readSpriteSet(dataInputStream, levelSpriteIndices[levelId][i]);
				dataInputStream.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Always starts animation 0, because startFrame is still 0, and animationId stays 0 to match.
	 * Both flips are still false, so hitBox gets the first frame's unflipped boxes.
	 */
	private AnimatedSprite(int setIndex, int x, int y, byte layer)
	{
		frameSequence = new int[animLengths[setIndex][0]];
		fillFrames(setIndex, startFrame, frameSequence);
		started = true;
		visible = true;
		this.type = setIndex;
		this.layer = layer;
		height = width = 0;
		setPosition(x, y);
		// Every sprite starts with size 2,2, whatever was set to 0 above.
		setSize(2, 2);
		applyFlips(setIndex, flipX, flipY);

	}

	private static short[] swapShorts(short[] box, int a, int b)
	{
		int tmp = box[a];
		box[a] = box[b];
		box[b] = (short) tmp;
		return box;
	}

	/**
	 * flipped == 1 selects the first box (slots 0-3); any other value selects the second.
	 */
	public final int getBoxX(int flipped)
	{
		if (flipped == 1)
			return hitBox[0];
		return hitBox[4];
	}

	public final int getBoxWidth(int flipped)
	{
		if (flipped == 1)
			return Math.abs(hitBox[2] - hitBox[0]);
		return Math.abs(hitBox[6] - hitBox[4]);
	}

	public final int getBoxY(int flipped)
	{
		if (flipped == 1)
			return hitBox[1];
		return hitBox[5];
	}

	public final int getBoxHeight(int flipped)
	{
		if (flipped == 1)
			return Math.abs(hitBox[3] - hitBox[1]);
		return Math.abs(hitBox[7] - hitBox[5]);
	}

	/**
	 * Format: a frame count byte; for each frame a piece count byte, piece count x 4 shorts
	 * (image, transform, x, y), then 8 box bytes; then an animation count byte and, for each
	 * animation, a frame count byte followed by that many (frame, delay) byte pairs. Counts are
	 * signed bytes, so values above 127 turn negative and array creation throws.
	 */
	private static void readSpriteSet(DataInputStream inputStream, int spriteId)
	{
		try
		{
			byte frameCount = inputStream.readByte();
			frameBoxes[spriteId] = new byte[frameCount * 8];
			frameData[spriteId] = new short[frameCount][];

			for (int k = 0; k < frameCount; k++)
			{
				// A failure inside one frame is swallowed, and the loop goes on to the next frame.
				try
				{
					byte transformsCount = inputStream.readByte();
					final int transformsCount4 = transformsCount * 4;
					final int offset = k * 8;
					frameData[spriteId][k] = new short[transformsCount4];

					readShorts(inputStream, frameData[spriteId][k], 0, transformsCount4);//short img,trans,x,y
					readBytes(inputStream, frameBoxes[spriteId], offset, 8);
				}
				catch (Exception e)
				{
				}
			}

			byte numAnims = inputStream.readByte();
			animFrames[spriteId] = new byte[numAnims][];
			animLengths[spriteId] = new short[numAnims];
			for (int j = 0; j < numAnims; j++)
			{
				byte numAnimFrames = inputStream.readByte();
				final int numAnimFrames2 = numAnimFrames << 1;
				animLengths[spriteId][j] = numAnimFrames;
				animFrames[spriteId][j] = new byte[numAnimFrames2];

				readBytes(inputStream, animFrames[spriteId][j], 0, numAnimFrames2);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies the frame number from each even slot of the chosen animation; pairs {5,2,6,3} give
	 * dst {5,6}. dst needs at least animLengths entries.
	 */
	private void fillFrames(int animationsId, int sequence, int[] dst)
	{
		for (int i = 0; i < animLengths[animationsId][sequence]; i++)
		{
			dst[i] = (sequence < 0) || (sequence >= animLengths[animationsId].length) || (i < 0) || (i >= animLengths[animationsId][sequence]) ? -1 : animFrames[animationsId][sequence][i << 1];
		}
	}

	/**
	 * Returns count on success or -1 if any read fails; values already stored stay in dst. The
	 * callers ignore the result.
	 */
	private static int readShorts(DataInputStream inputStream, short[] dst, int offset, int count)
	{
		try
		{
			for (int i = 0; i < count; i++)
				dst[i + offset] = inputStream.readShort();

			return count;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	private static int readBytes(DataInputStream inputStream, byte[] dst, int offset, int count)
	{
		try
		{
			for (int i = 0; i < count; i++)
			{
				dst[offset + i] = inputStream.readByte();
			}
			return count;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Under flipX, a box with x from 2 to 10 is negated to -2 and -10, then swapped to x1=-10,
	 * x2=-2, so x1 stays the smaller edge.
	 */
	private final void applyFlips(int spriteId, boolean flipX, boolean flipY)
	{
		for (int t = 0; t < 8; t++)
		{
			hitBox[t] = frameBoxes[spriteId][(frameSequence[frameIndex] * 8) + t];
		}

		if (flipX)
		{
			for (int j = 0; j < 8; j += 2)
				hitBox[j] = (short) -hitBox[j];
			hitBox = swapShorts(hitBox, 0, 2);
			hitBox = swapShorts(hitBox, 4, 6);
		}
		if (flipY)
		{
			for (int j = 1; j < 8; j += 2)
				hitBox[j] = (short) -hitBox[j];
			hitBox = swapShorts(hitBox, 1, 3);
			hitBox = swapShorts(hitBox, 5, 7);
		}
	}

	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	public final void setLock(boolean x, boolean y)
	{
		lockX = x;
		lockY = y;
	}

	public final void moveBy(int x, int y)
	{
		if (!lockX)
			posX += x;
		if (!lockY)
			posY += y;
	}

	public final void applySpeed()
	{
		if (!lockX)
			posX = posX + speedX;
		if (!lockY)
			posY = posY + speedY;
	}

	/**
	 * id is not read. The new flip reaches hitBox only on the next applyFlips call, from
	 * nextFrame, nextFrameLoop or setAnimation.
	 */
	public final void toggleFlip(int id)
	{
		flipX = !flipX;
		flipState = (byte) (!flipX ? 0 : 1);
	}

	public final void draw(Graphics g)
	{
		try
		{
			short[] image = frameData[type][frameSequence[frameIndex]];
			for (int i = 0; i < image.length; i += 4)
			{
				// Each piece is four shorts: image index, transform code, and the x and y offsets
				// from the sprite position. The offsets are negated on a flipped axis.
				int j = image[i + 1];
				if (visible)
				{
					final int x = posX - TileScene.cameraX, y = posY - TileScene.cameraY, w = Game.spriteImages[type][image[i]].getWidth(), h = Game.spriteImages[type][image[i]].getHeight();
					final int a = flipX ? x - image[i + 2] : x + image[i + 2];
					final int b = flipY ? y - image[i + 3] : y + image[i + 3];
					// transform bits: 1 mirrors horizontally, 2 mirrors vertically, 4 swaps width and height
					if (flipX)
						j ^= 1;
					if (flipY)
						j ^= 2;
					// tx and ty move the draw point back by the drawn width or height when a piece
					// is mirrored, so it extends left or up from its anchor. With bit 4 the drawn
					// width is h. With w=16 and j=1 the piece is drawn from a-16.
					int tx = 0, ty = 0;
					if ((j & 4) != 0)
					{
						if ((j & 1) == 0)
							tx -= h;
						if ((j & 2) != 0)
							ty -= w;
					}
					else
					{
						if ((j & 1) != 0)
							tx -= w;
						if ((j & 2) != 0)
							ty -= h;
					}
					int transform;
					switch (j)

					{
						case 0:
							transform = Sprite.TRANS_NONE;
							break;
						case 1:
							transform = Sprite.TRANS_MIRROR;
							break;
						case 2:
							transform = Sprite.TRANS_MIRROR_ROT180;
							break;
						case 3:
							transform = Sprite.TRANS_ROT180;
							break;
						case 4:
							transform = Sprite.TRANS_ROT90;
							break;
						case 5:
							transform = Sprite.TRANS_MIRROR_ROT270;
							break;
						case 6:
							transform = Sprite.TRANS_MIRROR_ROT90;
							break;
						case 7:
							transform = Sprite.TRANS_ROT270;
							break;
						// Codes above 7 go to drawRegion unchanged.
						default:
							transform = j;
							break;
					}

					// Only j == 0 reaches the else branch, and then tx and ty are zero, so both
					// branches place TRANS_NONE pieces the same way.
					if (transform != 0)
						g.drawRegion(Game.spriteImages[type][image[i]], 0, 0, w, h, transform, a + tx, b + ty, Graphics.TOP | Graphics.LEFT);
					else
						g.drawRegion(Game.spriteImages[type][image[i]], 0, 0, w, h, 0, a, b, Graphics.TOP | Graphics.LEFT);

				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same piece layout, offsets and anchor shifts as draw; only the transform is mapped
	 * to DirectGraphics values.
	 */
	public final void drawDirect(DirectGraphics g)
	{
		try
		{
			short[] fa = frameData[type][frameSequence[frameIndex]];
			for (int i = 0; i < fa.length; i += 4)
			{
				int j = fa[i + 1];
				if (visible)
				{
					final int x = posX - TileScene.cameraX, y = posY - TileScene.cameraY, w = Game.spriteImages[type][fa[i]].getWidth(), h = Game.spriteImages[type][fa[i]].getHeight();
					final int a = flipX ? x - fa[i + 2] : x + fa[i + 2];
					final int b = flipY ? y - fa[i + 3] : y + fa[i + 3];
					if (flipX)
						j ^= 1;
					if (flipY)
						j ^= 2;
					int tx = 0, ty = 0;
					if ((j & 4) != 0)
					{
						if ((j & 1) == 0)
							tx -= h;
						if ((j & 2) != 0)
							ty -= w;
					}
					else
					{
						if ((j & 1) != 0)
							tx -= w;
						if ((j & 2) != 0)
							ty -= h;
					}
					int transform;
					// Nokia flip flags (8192 horizontal, 16384 vertical) combined with rotation in degrees
					switch (j)

					{
						case 0:
							transform = 0;
							break;
						case 1:
							transform = DirectGraphics.FLIP_HORIZONTAL;
							break;
						case 2:
							transform = DirectGraphics.FLIP_VERTICAL;
							break;
						case 3:
							transform = DirectGraphics.ROTATE_180;
							break;
						// Nokia rotations turn counterclockwise, so ROTATE_270 here matches the
						// clockwise TRANS_ROT90 used in draw.
						case 4:
							transform = DirectGraphics.ROTATE_270;
							break;
						case 5:
							transform = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_270;
							break;
						case 6:
							transform = DirectGraphics.FLIP_VERTICAL + DirectGraphics.ROTATE_270;
							break;
						case 7:
							transform = DirectGraphics.ROTATE_90;
							break;
						default:
							transform = j;
							break;
					}

					g.drawImage(Game.spriteImages[type][fa[i]], a + tx, b + ty, Graphics.TOP | Graphics.LEFT, transform);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true on the call where the count exceeds speed, and resets it. A delay of d
	 * therefore advances once every d+1 calls, and a delay of 0 advances on each call.
	 */
	private boolean tick(int speed)
	{
		frameTimer++;
		if (frameTimer > speed)
		{
			frameTimer = 0;
			return true;
		}
		return false;
	}

	/**
	 * startFrame must be below the new animation's length, or applyFlips throws on the
	 * out-of-range index.
	 */
	public final void setAnimation(int animation, int startFrame)
	{
		frameSequence = new int[animLengths[type][animation]];
		fillFrames(type, animation, frameSequence);
		this.startFrame = startFrame;
		animationId = animation;
		frameIndex = startFrame;
		applyFlips(type, flipX, flipY);
	}

	/**
	 * Plays once and holds the last frame. Returns true only on ticks that fire while already at
	 * the last frame: with 3 frames and delay 0, calls return false, false, then true. applyFlips
	 * runs even without an advance, so hitBox keeps up with flips.
	 */
	public final boolean nextFrame()
	{
		boolean ret = false;
		if (started && tick(getFrameDelay(animationId, frameIndex)))
		{
			if (frameIndex >= frameSequence.length - 1)
			{
				frameIndex = frameSequence.length - 1;
				ret = true;
			}
			else
			{
				frameIndex++;
			}
		}
		applyFlips(type, flipX, flipY);
		return ret;
	}

	public final void nextFrameLoop()
	{
		if (started && tick(getFrameDelay(animationId, frameIndex)))
		{
			frameIndex++;
			if (frameIndex >= frameSequence.length)
			{
				// Wraps to frame 0, not to startFrame.
				frameIndex = 0;
			}
		}
		applyFlips(type, flipX, flipY);
	}

	private int getFrameDelay(int animationId, int frameIndex)
	{
		// While GameCanvas.isKey9Invalid() is true, every delay becomes 0, so each call advances a
		// frame.
		if (GameCanvas.isKey9Invalid())
			return 0;
		return animFrames[type][animationId][(frameIndex << 1) + 1];
	}

	/**
	 * A positive count inserts count empty slots at offset; a negative count removes -count
	 * entries starting there. With length 5 and offset 1, count 2 gives length 7 with slots 1 and
	 * 2 null, and count -2 gives length 3 with array[3..4] copied to dst[1..2].
	 */
	public static final AnimatedSprite[] shiftArray(AnimatedSprite[] array, int offset, int count)
	{
		int arrayLength = array.length;
		AnimatedSprite[] dst = new AnimatedSprite[arrayLength + count];

		System.arraycopy(array, 0, dst, 0, offset);
		if (count > 0)
			System.arraycopy(array, offset, dst, offset + count, arrayLength - offset);
		else
			System.arraycopy(array, offset - count, dst, offset, dst.length - offset);
		return dst;
	}

	public static final AnimatedSprite create(int setIndex, int x, int y, byte layer)
	{
		return new AnimatedSprite(setIndex, x, y, layer);
	}

}
