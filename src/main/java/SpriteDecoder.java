/*
 * Decodes compact sprite resources into MIDP Images by rebuilding a complete indexed PNG in memory
 * for each frame. It then draws those frames as modules, nested frames and simple shapes, and
 * steps animation sequences over time. loadSprite fills a bitmap slot with header values,
 * palettes, palette records and packed frame records; createSprite binds a sprite slot to that
 * bitmap and, given a stream, reads its frame and sequence layout with readSpriteData.
 * prepareBitmap and readFrameRecord set shared static fields that computePngLength, buildPng,
 * getHeaderChunk and getPaletteChunk then read, so those calls must run in that order without
 * interleaving. Animation state is one set of static fields, so only one sequence is stepped at a
 * time, and a touch-area table maps pointer positions to action codes.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteDecoder
{

	/**
	 * Byte length of the PNG built by the last createFrameImage call, taken from computePngLength.
	 */
	static int pngLength = 0;

	/**
	 * Running count of bytes allocated for built images and pixel buffers; createFrameImage runs
	 * System.gc and zeroes it once it reaches gcThreshold, and resetGcCounter also zeroes it.
	 */
	static int bytesSinceGc = 0;

	/**
	 * Fixed PNG bytes for the current bitmap, set by prepareBitmap; computePngLength adds it and
	 * buildPng subtracts it again to get the IDAT data length.
	 */
	static int overheadBytes = 0;

	/**
	 * CRC-32 lookup table, built on demand by crc32 and dropped by releaseCrcTable after loading
	 * or palette changes so its 256 ints do not stay allocated.
	 */
	static int ctable[];

	/**
	 * With 2048, a collection runs after roughly every 2 KB of built image bytes.
	 */
	private static int gcThreshold = 2048;

	private static final byte CHUNK_IDAT[] = "IDAT".getBytes();

	private static final byte CHUNK_PLTE[] = "PLTE".getBytes();

	/**
	 * The 12 bytes createFrameImage copies into the last 12 positions of every built image, after
	 * the IDAT chunk.
	 */
	private static final byte CHUNK_IEND[] = { 0x00, 0x00, 0x00, 0x00, 0x49,
			0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82 };

	static boolean ctableLoaded = false;

	/**
	 * 0 when bitmap flag bit 1 is set, else 4, set by prepareBitmap; computePngLength subtracts it
	 * and buildPng copies that many extra stored bytes. With 4, the stored record also supplies
	 * the 4 bytes after the IDAT data, and buildPng writes no CRC of its own for compressed
	 * records.
	 */
	static byte idatShift = (byte) 4;

	/**
	 * 2 when bitmap flag bit 4 is set, else 0; recordHeaderSize and getPaletteChunk skip 2 +
	 * offSize bytes for each bounds or trim pair, so each pair takes 2 bytes narrow and 4 bytes
	 * wide.
	 */
	static byte offSize = (byte) 2;

	/**
	 * Offset in bitmapData of the record that supplies the pixels; equal to base unless the frame
	 * reuses another frame's data.
	 */
	private static int bitmapStart = 0;

	/**
	 * Offset of the requested frame's own record; getPaletteChunk reads that record's palette
	 * override starting here.
	 */
	private static int base = 0;

	/**
	 * Flags of the record supplying pixels: 1 raw packed pixels, 4 palette override, 16 stored
	 * bounds, 32 stored trims. They decide the header size, image size and build path.
	 */
	private static int sourceFlags = 0;

	/**
	 * Flags of the requested record: 2 reuses another frame's pixels, 4 palette override, 8
	 * enables baked mirroring, and the top two bits hold the mirror mode.
	 */
	private static int recordFlags = 0;

	/**
	 * Size of the image built for the current frame: the stored bounds when flag 16 is set,
	 * otherwise the full bitmap size.
	 */
	private static short boundW = 0;

	private static short boundH = 0;

	/**
	 * Index of the frame whose pixel data is used; equals the requested frame unless flag 2 names
	 * another one.
	 */
	private static short frameNumInBitmap = 0;

	/**
	 * Position of the frame's bounds inside the full bitmap; zero unless both flags 16 and 32 are
	 * set.
	 */
	private static short trimLeft = 0;

	private static short trimTop = 0;

	/**
	 * Number of zlib header bytes buildPng writes before copying compressed data: 2, or 0 for raw
	 * records, whose whole stream is built separately.
	 */
	private static byte postPad = (byte) 2;

	/**
	 * Per bitmap, whether IDAT CRCs are remembered in crcCache so building a frame again skips the
	 * CRC pass.
	 */
	public static boolean canCache[];

	public static byte[][] originalPalettes; // PLTE chunk as loaded

	/**
	 * A complete PLTE chunk with its 4-byte length, 4-byte type and 4-byte CRC, so the entry count
	 * is (length - 12) / 3.
	 */
	public static byte[][] palettes; // PLTE chunk currently in use

	public static byte[][] bitmapData; // frame records

	public static byte[][] paletteRecords; // records of the palettes after the first

	public static byte[][] extraChunks; // extraChunk, transparency chunk

	public static byte[][] CHUNK_IHDR;// chunk IHDR of PNG

	public static short[] bitmapWidth;

	public static short[] bitmapHeight;

	public static short[] frameCounts;

	public static short[] paletteCounts;

	public static short[] paletteSelected;

	/**
	 * Palette index written with alpha 0 in a tRNS chunk, or -1 for no transparency.
	 */
	public static short[] transparentIndex;

	/**
	 * Bit 1 makes buildPng compute the IDAT CRC for compressed records; bit 4 makes bounds and
	 * trims 2 bytes each instead of 1.
	 */
	public static byte bitmapFlags[];

	/**
	 * Per bitmap and frame, the IDAT CRC; 0 means not computed yet, so a CRC that is really 0 is
	 * recomputed each time.
	 */
	public static int[][] crcCache;

	/**
	 * Byte length of each frame record; frameRecordOffset sums them to find a record, since
	 * records are packed back to back.
	 */
	public static short[][] frameSizes;

	public static short[][] paletteSizes;

	/**
	 * Both stay -1 until initImageSlots and initDataSlots size the arrays; they then fix the slot
	 * counts.
	 */
	public static int spriteSlots = -1, bitmapSlots = -1;

	/**
	 * Per sprite slot, the decoded image of each module, or null while not built or when the
	 * module is drawn flipped from another module's image.
	 */
	public static Image[][] frameImages;

	/**
	 * Top two bits of each module's record flags; drawModule maps 128, 64 and 192 to a drawRegion
	 * transform when the module has no image of its own.
	 */
	public static byte[][] mirrorflags;

	/**
	 * For each module, the frame whose pixels it uses, as set by cacheModule from
	 * frameNumInBitmap.
	 */
	public static short sourceFrames[][];

	/**
	 * Per module, the x, y draw offset from computeModuleOffset; a null entry draws at the given
	 * point unshifted.
	 */
	public static short frameOffsets[][][];

	/**
	 * Bitmap slot each sprite slot builds its images from, set by createSprite.
	 */
	public static byte[] bitmapTypeCache;

	/**
	 * Marks taken sprite slots; createSprite sets it last and clearSlot clears it on full release.
	 */
	public static boolean[] inUse;

	/**
	 * Position of the running animation; with interpolation it moves between anchor points within
	 * a frame.
	 */
	public static short currentX;

	public static short currentY;

	/**
	 * Incremented by updateAnimation and nextFrame each time a looping or bouncing sequence
	 * completes a cycle.
	 */
	public static short loopCount;

	/**
	 * Position reached at the last frame step; interpolation runs from here toward the next step.
	 */
	public static short anchorX;

	public static short anchorY;

	public static byte currentFrame;

	public static byte sequenceAnimId;

	public static byte moduleAnimId;

	/**
	 * Step through the sequence: +1 forward, -1 backward; updateAnimation replaces it with
	 * localDirection after each frame change.
	 */
	public static byte direction;

	/**
	 * Time of the last frame step in milliseconds; it advances by the frame delay rather than
	 * jumping to now, so lateness carries into the next frame.
	 */
	public static long lastTime;

	public static boolean finished;

	/**
	 * Position an animation returns to when a translating sequence wraps around.
	 */
	public static short startX;

	public static short startY;

	/**
	 * Direction nextFrame chose for the step after the frame it returned; updateAnimation copies
	 * it to direction only when the frame actually changes.
	 */
	private static byte localDirection;

	static byte[][] spritepackParts;

	static short[][][] spritepackrectangles;

	/**
	 * Per frame, one code per part: below 256 a module, 256 to 511 a nested frame plus 256, 512
	 * and up a shape plus 512.
	 */
	static short[][][] partIndices;

	/**
	 * Per frame and part, the x, y offset at which the part is drawn relative to the frame origin.
	 */
	static short[][][][] spritepackframePoints;

	static short[][][] shapeRects;

	static int[][] shapeColors;

	static byte[][] shapeTypes;

	/**
	 * Per sequence frame, a two-byte x, y step vector added to or subtracted from the position as
	 * frames advance.
	 */
	static byte[][][][] spritepackcontrolPoints;

	/**
	 * Two shorts per sequence at 2 * seq and 2 * seq + 1, zero unless the sequence flags have bit
	 * 0x80.
	 */
	static short[][] spritepackpoints;

	/**
	 * Per sequence frame, a delay byte in units of 8000 / 256 ms; for example 32 gives 1000 ms.
	 */
	static byte[][][] frameDurations;

	static byte[][][] SEQ_ANIM;

	static byte[][] SEQ_ANIM_LEN;

	/**
	 * Low seven bits of each sequence's flags: 0x04 interpolated motion, 0x08 trans, 0x10 bounce,
	 * 0x20 direc, as decoded by updateAnimation.
	 */
	static byte[][] animFlag;

	/**
	 * Scratch values for setAlpha's per-entry colour scaling.
	 */
	static int red, green, blue;

	public static short[] valueBuffer = new short[80];

	public static short valueCount = 0;

	private static Hashtable touchAreas = new Hashtable(); // id: x, y, width, height, action

	/**
	 * Id of the area the last press fell in, or -1 for none.
	 */
	public static int touchedArea = -1;

	public static void initImageSlots(int imageNO)
	{

		// Only the first call allocates; later calls keep the first slot count and all existing
		// data.
		if (spriteSlots == -1)
		{
			spriteSlots = imageNO;
			frameImages = new Image[spriteSlots][];
			mirrorflags = new byte[spriteSlots][];
			sourceFrames = new short[spriteSlots][];
			frameOffsets = new short[spriteSlots][][];
			bitmapTypeCache = new byte[spriteSlots];
			inUse = new boolean[spriteSlots];

			spritepackParts = new byte[spriteSlots][];
			partIndices = new short[spriteSlots][][];
			shapeRects = new short[spriteSlots][][];
			shapeColors = new int[spriteSlots][];
			shapeTypes = new byte[spriteSlots][];
			spritepackrectangles = new short[spriteSlots][][];
			spritepackframePoints = new short[spriteSlots][][][];
			spritepackcontrolPoints = new byte[spriteSlots][][][];
			spritepackpoints = new short[spriteSlots][];
			frameDurations = new byte[spriteSlots][][];
			SEQ_ANIM = new byte[spriteSlots][][];
			SEQ_ANIM_LEN = new byte[spriteSlots][];
			animFlag = new byte[spriteSlots][];

		}
	}

	private static int findFreeSpriteSlot()
	{
		// Returns the first slot not marked inUse, or -1 when every slot is taken.
		for (int i = 0; i < spriteSlots; i++)
		{
			if (!inUse[i])
				return i;
		}
		return -1;
	}

	public static void initDataSlots(int bitmapsNO)
	{
		// Only the first call allocates; later calls keep the first slot count and all existing
		// data.
		if (bitmapSlots == -1)
		{
			bitmapSlots = bitmapsNO;

			bitmapFlags = new byte[bitmapSlots];
			canCache = new boolean[bitmapSlots];
			originalPalettes = new byte[bitmapSlots][];
			palettes = new byte[bitmapSlots][];
			bitmapData = new byte[bitmapSlots][];
			paletteRecords = new byte[bitmapSlots][];
			extraChunks = new byte[bitmapSlots][];
			CHUNK_IHDR = new byte[bitmapSlots][];
			bitmapWidth = new short[bitmapSlots];
			bitmapHeight = new short[bitmapSlots];
			frameCounts = new short[bitmapSlots];
			paletteCounts = new short[bitmapSlots];
			paletteSelected = new short[bitmapSlots];
			transparentIndex = new short[bitmapSlots];
			crcCache = new int[bitmapSlots][];
			frameSizes = new short[bitmapSlots][];
			paletteSizes = new short[bitmapSlots][];
		}
	}

	private static int findFreeBitmapSlot()
	{
		// A bitmap slot is free while its bitmapData is null, which clearDataSlot restores and
		// loadSprite fills last.
		for (int j = 0; j < bitmapSlots; j++)
		{
			if (bitmapData[j] == null)
				return j;
		}
		return -1;
	}

	/**
	 * 
	 * @param i
	 * @param clear
	 *            - if true only the cached images are dropped, otherwise the
	 *            whole slot is released
	 */

	public static void clearSlot(int i, boolean clear)
	{

		// A full release also drops the sprite pack and frees the slot for findFreeSpriteSlot; the
		// bitmap slot it drew from stays loaded.
		if (!clear)
		{
			frameOffsets[i] = null;
			clearSpritePack(i);
			inUse[i] = false;
			frameImages[i] = null;
			mirrorflags[i] = null;
			sourceFrames[i] = null;
		} else
		{
			// The cached-only path keeps the arrays at their size so cacheModule can rebuild
			// modules later; frameImages[i] must be non-null here.
			for (int j = 0; j < frameImages[i].length; j++)
			{
				frameImages[i][j] = null;
				mirrorflags[i][j] = 0;
			}

		}
		System.gc();

	}

	/* clears all of bitmap's resource */
	public static void clearDataSlot(int i)
	{
		// Nulling bitmapData is what lets findFreeBitmapSlot hand this slot out again; sprite
		// slots whose bitmapTypeCache names it can no longer build images from it.
		bitmapData[i] = null;
		originalPalettes[i] = null;
		palettes[i] = null;
		frameSizes[i] = null;
		paletteSizes[i] = null;
		canCache[i] = false;
		extraChunks[i] = null;
		paletteRecords[i] = null;
		CHUNK_IHDR[i] = null;
		crcCache[i] = null;
		System.gc();
	}

	public static void drawModule(
			int i,
			int j, // frameno
			int x,
			int y,
			Graphics g)
	{
		int hidex = 0, hidey = 0;
		// The offset from computeModuleOffset places a trimmed module where it sat in the full
		// bitmap.
		if (frameOffsets[i][j] != null)
		{
			hidex = frameOffsets[i][j][0];
			hidey = frameOffsets[i][j][1];
		}
		if (frameImages[i][j] != null)
		{
			g.drawImage(frameImages[i][j], x + hidex, y + hidey, Graphics.LEFT | Graphics.TOP);
		} else
		{
			// 128 mirrors left to right, 64 mirrors and rotates 180 (a vertical flip), 192 rotates
			// 180; a flag of 0 without an image draws nothing.
			int flag = mirrorflags[i][j] & 255;
			// When a slot has no image of its own, it names the source frame whose cached image is
			// drawn flipped; cacheModule loads that source image with it.
			Image b = frameImages[i][sourceFrames[i][j]];
			if (flag == 128)
			{
				g.drawRegion(b, 0, 0, b.getWidth(), b.getHeight(),
						Sprite.TRANS_MIRROR, x + hidex, y + hidey, Graphics.LEFT | Graphics.TOP);

			} else if (flag == 64)
			{
				g.drawRegion(b, 0, 0, b.getWidth(), b.getHeight(),
						Sprite.TRANS_MIRROR_ROT180, x + hidex, y + hidey, Graphics.LEFT | Graphics.TOP);

			} else if (flag == 192)
			{
				g.drawRegion(b, 0, 0, b.getWidth(), b.getHeight(),
						Sprite.TRANS_ROT180, x + hidex, y + hidey, Graphics.LEFT | Graphics.TOP);

			}

		}

	}

	public static void updateAnimation()
	{
		long currentTime = System.currentTimeMillis();

		boolean trans = false;

		boolean bounce = false;

		boolean direc = false;

		boolean hasPartialFrame = false;

		// Sequences of one frame or fewer, or already finished, mark finished at once.
		if (!finished && (SEQ_ANIM_LEN[moduleAnimId][sequenceAnimId] > 1))
		{
			if ((animFlag[moduleAnimId][sequenceAnimId] & 0x04) != 0)
				hasPartialFrame = true;

			byte flags = animFlag[moduleAnimId][sequenceAnimId];

			if ((flags & 0x08) != 0)
				trans = true;

			if ((flags & 0x10) != 0)
				bounce = true;

			if ((flags & 0x20) != 0)
				direc = true;

			// nextFrame also sets localDirection, the direction to use after this step.
			byte nFrame = nextFrame(currentFrame, trans, bounce, direc);

			// With flag 0x04 the position glides within a frame; otherwise it jumps by the step
			// vector at each frame change.
			if (hasPartialFrame)
			{
				// frame delay in milliseconds, stored as 1/256 of 8 seconds
				int FrameDelay = 8000 * (frameDurations[moduleAnimId][sequenceAnimId][currentFrame] & 255) >> 8;
				// Time spent in the current frame; for example a duration byte of 64 gives a
				// FrameDelay of 8000 * 64 >> 8 = 2000 ms.
				long now = (currentTime - lastTime);

				// Interpolation is skipped during the last frame of a trans sequence that is not
				// bouncing, because that frame resets to the start point instead of moving on.
				if (now < FrameDelay
						&& (!trans || bounce || !direc && nFrame != 0 || direc
								&& nFrame != SEQ_ANIM_LEN[moduleAnimId][sequenceAnimId] - 1))
				{
					// Positions use 16.16 fixed point and the shift applies to the whole sum. With
					// anchorX 10, a step of +4 and 500 of 1000 ms elapsed, (655360 + 262144 * 500
					// / 1000) >> 16 gives 12.
					int startanchorX = anchorX << 16;
					int startanchorY = anchorY << 16;
					int downanchorX;
					int downanchorY;
					if (currentFrame == nFrame)
					{
						downanchorX = startanchorX;
						downanchorY = startanchorY;
					} else if (direction == 1)
					{
						downanchorX = anchorX
								+ spritepackcontrolPoints[moduleAnimId][sequenceAnimId][nFrame][0] << 16;
						downanchorY = anchorY
								+ spritepackcontrolPoints[moduleAnimId][sequenceAnimId][nFrame][1] << 16;
					} else
					{
						downanchorX = anchorX
								- spritepackcontrolPoints[moduleAnimId][sequenceAnimId][currentFrame][0] << 16;
						downanchorY = anchorY
								- spritepackcontrolPoints[moduleAnimId][sequenceAnimId][currentFrame][1] << 16;
					}
					currentX = (short) ((startanchorX + (downanchorX - startanchorX) * now / FrameDelay) >> 16);
					currentY = (short) ((startanchorY + (downanchorY - startanchorY) * now / FrameDelay) >> 16);
				}

				if (now >= FrameDelay)
				{
					// nextFrame returns the same frame only when it clamps at an end, so the
					// sequence is done.
					if (nFrame != currentFrame)
					{
						// Adding the delay instead of taking the current time keeps frame timing
						// from drifting.
						lastTime += FrameDelay;
						// A trans sequence wrapping to its first frame, or to its last when
						// running reversed, jumps back to the start point and counts a loop.
						if (trans
								&& !bounce
								&& (!direc && nFrame == 0 || direc
										&& nFrame == SEQ_ANIM_LEN[moduleAnimId][sequenceAnimId] - 1))
						{
							currentX = anchorX = startX;
							currentY = anchorY = startY;
							loopCount++;

						} else
						{
							if (direction == 1)
							{
								anchorX += spritepackcontrolPoints[moduleAnimId][sequenceAnimId][nFrame][0];
								anchorY += spritepackcontrolPoints[moduleAnimId][sequenceAnimId][nFrame][1];
							} else
							{
								anchorX -= spritepackcontrolPoints[moduleAnimId][sequenceAnimId][currentFrame][0];
								anchorY -= spritepackcontrolPoints[moduleAnimId][sequenceAnimId][currentFrame][1];

							}
							// After stepping, time into the new frame is recomputed and, while
							// still inside it, motion toward the following frame starts at once so
							// the position does not stall.
							now = currentTime - lastTime;
							FrameDelay = 8000 * (frameDurations[moduleAnimId][sequenceAnimId][nFrame] & 255) >> 8;
							if (now < FrameDelay)
							{
								int startanchorX = anchorX << 16;
								int startanchorY = anchorY << 16;

								// look ahead one frame without changing the
								// pending direction
								byte savedDirection = localDirection;
								byte followingFrame = nextFrame(nFrame, trans, bounce, direc);
								localDirection = savedDirection;

								if (followingFrame == nFrame)
								{
									currentX = anchorX;
									currentY = anchorY;

								} else
								{
									int downanchorX;
									int downanchorY;
									// localDirection is the direction the first nextFrame call
									// chose for leaving nFrame, restored after the look-ahead.
									if (localDirection == 1)
									{
										downanchorX = anchorX
												+ spritepackcontrolPoints[moduleAnimId][sequenceAnimId][followingFrame][0] << 16;
										downanchorY = anchorY
												+ spritepackcontrolPoints[moduleAnimId][sequenceAnimId][followingFrame][1] << 16;

									} else
									{
										downanchorX = anchorX
												- spritepackcontrolPoints[moduleAnimId][sequenceAnimId][nFrame][0] << 16;
										downanchorY = anchorY
												- spritepackcontrolPoints[moduleAnimId][sequenceAnimId][nFrame][1] << 16;

									}
									currentX = (short) ((startanchorX + (downanchorX - startanchorX) * now / FrameDelay) >> 16);
									currentY = (short) ((startanchorY + (downanchorY - startanchorY) * now / FrameDelay) >> 16);

								}

							} else
							{
								// When the new frame's delay has also passed, the position snaps
								// to the anchor and the backlog is dropped, so each call changes
								// the frame at most once.
								currentX = anchorX;
								currentY = anchorY;
								lastTime = currentTime;
							}
						}
						currentFrame = nFrame;
						direction = localDirection;
					} else
					{
						finished = true;
					}
				}
			} else
			{

				// Without interpolation the position changes only at frame steps, by whole step
				// vectors.
				int FrameDelay = 8000 * (frameDurations[moduleAnimId][sequenceAnimId][currentFrame] & 255) >> 8;
				if ((currentTime - lastTime) >= FrameDelay)
				{
					if (nFrame != currentFrame)
					{
						lastTime += FrameDelay;
						if (trans
								&& !bounce
								&& (!direc && nFrame == 0 || direc
										&& nFrame == SEQ_ANIM_LEN[moduleAnimId][sequenceAnimId] - 1))
						{
							currentX = startX;
							currentY = startY;
							loopCount++;

						} else
						{
							if (direction == 1)
							{
								currentX += spritepackcontrolPoints[moduleAnimId][sequenceAnimId][nFrame][0];
								currentY += spritepackcontrolPoints[moduleAnimId][sequenceAnimId][nFrame][1];

							} else
							{
								currentX -= spritepackcontrolPoints[moduleAnimId][sequenceAnimId][currentFrame][0];
								currentY -= spritepackcontrolPoints[moduleAnimId][sequenceAnimId][currentFrame][1];

							}
							// The result of this call is discarded and localDirection restored, so
							// its only lasting effect is on loopCount, which nextFrame may
							// increment when it turns.
							byte savedDirection = localDirection;
							nextFrame(nFrame, trans, bounce, direc);
							localDirection = savedDirection;
						}
						currentFrame = nFrame;
						direction = localDirection;
					} else
					{
						finished = true;
					}
				}

			}

		} else
		{
			// A finished or single-frame sequence stays on its frame.
			finished = true;
		}

	}

	public static byte nextFrame(byte frame, // current frame in this sequence
			boolean trans,
			boolean bounce, // if true play all frames in sequence, then playback at reversed sequence 
			boolean direc)
	{
		// direction itself is left alone here; only localDirection changes when an end is reached.
		localDirection = direction;
		byte nFrame = (byte) (frame + direction); // calculated new frame
												// pointer

		boolean pastMax = nFrame >= SEQ_ANIM_LEN[moduleAnimId][sequenceAnimId];
		boolean pastFirst = nFrame < 0;

		// Running off the end of a plain sequence clamps to the last frame; since that equals the
		// current frame, updateAnimation then sets finished. For example with length 3 and no
		// flags the frames run 0, 1, 2 and stop.
		if (pastMax && !trans && (!bounce && !direc || bounce && direc)
				|| pastFirst && !bounce && direc && trans)
			nFrame = (byte) (SEQ_ANIM_LEN[moduleAnimId][sequenceAnimId] - 1);
		else if (pastMax && !bounce && !direc && trans
				|| pastFirst && !trans && (!bounce && direc || bounce && !direc))
			nFrame = 0;
		else if (pastFirst && bounce && (!direc && trans || direc))
		{
			nFrame = 1;
			if (!direc)
				loopCount++;
		} else if (pastMax && bounce && (direc && trans || !direc))
		{
			nFrame = (byte) (SEQ_ANIM_LEN[moduleAnimId][sequenceAnimId] - 2);
			if (direc)
				loopCount++;

		}

		// With both trans and bounce, reaching either end frame reverses the direction.
		if (trans && bounce
				&& (nFrame == 0 || nFrame == SEQ_ANIM_LEN[moduleAnimId][sequenceAnimId] - 1))
			localDirection = (byte) -direction;

		// Bounce without trans turns at the far end only. With length 3 the frames run 0, 1, 2, 1,
		// 0, then nextFrame returns 0 again and the sequence finishes.
		if (!trans && bounce)
		{
			if ((nFrame == 0) && direc)
				localDirection = 1;
			if ((nFrame == SEQ_ANIM_LEN[moduleAnimId][sequenceAnimId] - 1)
					&& !direc)
				localDirection = -1;
		}

		return nFrame;
	}

	public static void drawSequenceFrame(int i, int sequence, int j, int x, int y, Graphics gc)
	{
		// An index past the sequence length draws nothing; the stored frame number is read as an
		// unsigned byte.
		if (j < SEQ_ANIM_LEN[i][sequence])
		{
			drawFrameParts(i, SEQ_ANIM[i][sequence][j] & 255, x, y, gc);

		}
	}

	public static void drawFrameParts(int i, int frame, int x, int y, Graphics gc)
	{
		for (int k = 0; k < spritepackParts[i][frame]; k++)
		{
			int part = partIndices[i][frame][k] & 0xffff;
			// Part codes below 256 are modules, from 256 to 511 are nested frames, and from 512 up
			// are shapes; readSpriteData sets these ranges.
			if (part < 256)
			{
				drawModule(i, part, x + spritepackframePoints[i][frame][k][0], y
						+ spritepackframePoints[i][frame][k][1], gc);
			} else if (part < 512)
				drawFrameParts(i, part - 256, x + spritepackframePoints[i][frame][k][0], y
						+ spritepackframePoints[i][frame][k][1], gc);
			else
			{
				// The drawing colour is saved and restored around the shape so the caller's colour
				// is kept.
				part -= 512;

				int j = gc.getColor();
				gc.setColor(shapeColors[i][part]);

				switch (shapeTypes[i][part])
				{
				// Type 0 fills and type 1 outlines the shape rectangle; type 2 draws a line from
				// its corner to corner plus width and height; other types draw nothing.
				case 0:
					gc.fillRect(x + shapeRects[i][part][0]
							+ spritepackframePoints[i][frame][k][0], y
							+ shapeRects[i][part][1]
							+ spritepackframePoints[i][frame][k][1],
							shapeRects[i][part][2],
							shapeRects[i][part][3]);

					break;
				case 1:
					gc.drawRect(x + shapeRects[i][part][0]
							+ spritepackframePoints[i][frame][k][0], y
							+ shapeRects[i][part][1]
							+ spritepackframePoints[i][frame][k][1],
							shapeRects[i][part][2],
							shapeRects[i][part][3]);
					break;
				case 2:
					gc.drawLine(x + shapeRects[i][part][0]
							+ spritepackframePoints[i][frame][k][0], y
							+ shapeRects[i][part][1]
							+ spritepackframePoints[i][frame][k][1],
							x + shapeRects[i][part][0]
									+ spritepackframePoints[i][frame][k][0]
									+ shapeRects[i][part][2], y
									+ shapeRects[i][part][1]
									+ spritepackframePoints[i][frame][k][1]
									+ shapeRects[i][part][3]);
					break;
				default:
					break;
				}
				gc.setColor(j);
			}
		}
	}

	public static Image createFrameImage(int i, int framenum)
	{

		if (!prepareBitmap(i))
			return null;

		// Marks the record offset as unset until readFrameRecord fills it for this frame.
		base = -1;

		readFrameRecord(i, framenum);

		byte image[] = null;
		// Only records with their own pixels, or reused pixels with their own palette override,
		// get an image; plain reuse records return null and are drawn flipped from their source
		// frame's image.
		if (((recordFlags & 2) == 0) || ((recordFlags & 4) > 0))
		{

			// The length depends on the fields readFrameRecord just set, so it must be computed
			// after that call.
			pngLength = computePngLength(i);

			image = new byte[pngLength];

			buildPng(i, image, framenum);

			bytesSinceGc += pngLength;

			// buildPng fills everything before the last 12 bytes, where CHUNK_IEND goes.
			copyBytes(image, CHUNK_IEND, pngLength - 12, 0, 0);

			// The PNG byte array is local and is not kept after decoding.
			Image img = Image.createImage(image, 0, pngLength);

			if (bytesSinceGc >= gcThreshold)
			{
				System.gc();
				bytesSinceGc = 0;
			}
			return img;

		}
		return null;
	}

	public static void cacheModule(int i, int frame, boolean cacheIt)
	{
		byte bitmapType = bitmapTypeCache[i];
		if (frameImages[i] == null)
		{
			return;
		}
		// After this call frameNumInBitmap and recordFlags describe this module's record, which
		// the next two lines copy.
		frameImages[i][frame] = createFrameImage(bitmapType, frame);
		sourceFrames[i][frame] = frameNumInBitmap;
		// Only the top two bits survive; for example recordFlags 0xC6 gives 192, the rotate-180
		// case in drawModule.
		mirrorflags[i][frame] = (byte) ((recordFlags >> 6) << 6);
		// drawModule draws a frame without an image from its source frame's image.
		if (frameImages[i][frame] == null && frameNumInBitmap != frame
				&& frameImages[i][frameNumInBitmap] == null)
			cacheModule(i, frameNumInBitmap, false);

		// cacheIt also zeroes the allocation counter and frees the CRC table.
		if (cacheIt)
			resetGcCounter();

	}

	public static void preloadFrame(int i, int frame)
	{// preloads all module dependencies of this frame, not including itself

		for (int j = 0; j < spritepackParts[i][frame]; j++)
		{
			short k = partIndices[i][frame][j];

			// Codes of 512 and up are shapes and need no image.
			if (k < 256)
			{
				if (frameImages[i][k] == null)
				{
					cacheModule(i, k, false);
				}
			} else if (k < 512)
			{
				preloadFrame(i, k - 256);
			}

		}
	}

	public static void decodeFrame(int i, int sequence)
	{
		// Loads every module used by each frame of the sequence, reading each frame number as an
		// unsigned byte.
		if (SEQ_ANIM_LEN[i][sequence] > 0)
		{

			for (int j = 0; j < SEQ_ANIM_LEN[i][sequence]; j++)
			{
				preloadFrame(i, SEQ_ANIM[i][sequence][j] & 255);
			}
		}

	}

	public static void prepareSprite(int i, boolean loadAll)
	{
		byte j = bitmapTypeCache[i];

		// The module arrays are sized once to the bitmap's frame count and kept.
		if (frameImages[i] == null)
		{

			frameImages[i] = new Image[frameCounts[j]];
			mirrorflags[i] = new byte[frameCounts[j]];
			sourceFrames[i] = new short[frameCounts[j]];
		}

		// With a sprite pack and loadAll, only modules the frames refer to are built; otherwise
		// every module of the bitmap is built.
		if (spritepackParts[i] != null && loadAll)
		{

			for (int k = 0; k < spritepackParts[i].length; k++)
			{
				preloadFrame(i, k);
			}

		} else
		{
			for (int k = 0; k < frameCounts[j]; k++)
				cacheModule(i, k, false);
		}
	}

	public static int createSprite(int id, boolean computeOffsets, boolean lazyLoad, InputStream sprite)
	{
		if (!prepareBitmap(id))
			return -1;

		int newid = findFreeSpriteSlot();
		if (newid < 0)
			return -1;

		// Without a stream the slot has no frames or sequences and only drawModule can be used on
		// it.
		if (sprite != null)
			readSpriteData(newid, sprite);
		base = -1;
		bitmapTypeCache[newid] = (byte) id;

		// With lazyLoad only empty arrays are made, and modules are built later through
		// cacheModule, preloadFrame or decodeFrame.
		if (!lazyLoad)
		{
			prepareSprite(newid, true);
			resetGcCounter();
		} else
		{
			frameImages[newid] = new Image[frameCounts[id]];
			mirrorflags[newid] = new byte[frameCounts[id]];
			sourceFrames[newid] = new short[frameCounts[id]];
		}

		// Entries stay null, so modules draw unshifted unless computeOffsets is set.
		frameOffsets[newid] = new short[frameCounts[id]][];

		if (computeOffsets)
		{
			computeModuleOffsets(newid);
		}

		// The slot is marked taken only after setup so findFreeSpriteSlot cannot hand it out
		// twice.
		inUse[newid] = true;

		return newid;
	}

	public static void computeModuleOffset(int i, int frameno)
	{

		byte bitmapIndex = bitmapTypeCache[i];
		if (!prepareBitmap(bitmapIndex))
			return;

		readFrameRecord(bitmapIndex, frameno);

		// The offset is where the trimmed box sits inside the full bitmap.
		int hideX = trimLeft, hideY = trimTop;
		// When the pixels are mirrored, the box is measured from the opposite edge; for example
		// width 32, trimLeft 4 and boundW 20 give a mirrored hideX of 32 - 24 = 8.
		if ((recordFlags & 8) > 0)
		{
			int mirror = recordFlags >> 6 << 6;
			if (mirror == 128 || mirror == 192)
				hideX = bitmapWidth[bitmapIndex] - (trimLeft + boundW);
			if (mirror == 64 || mirror == 192)
				hideY = bitmapHeight[bitmapIndex] - (trimTop + boundH);
		}

		frameOffsets[i][frameno] = new short[] { (short) hideX,
				(short) hideY };

	}

	public static void computeModuleOffsets(int i)
	{// decodes the draw offsets of all frames

		byte bitmapIndex = bitmapTypeCache[i];
		if (!prepareBitmap(bitmapIndex))
			return;
		// Builds one offset per module of the bound bitmap.
		for (int k = 0; k < frameCounts[bitmapIndex]; k++)
			computeModuleOffset(i, k);
	}

	public static void clearSpritePack(int i)
	{

		// Releases only the layout read by readSpriteData; images and offsets are cleared by
		// clearSlot.
		spritepackParts[i] = null;
		spritepackrectangles[i] = null;
		partIndices[i] = null;
		spritepackframePoints[i] = null;
		shapeRects[i] = null;
		shapeColors[i] = null;
		shapeTypes[i] = null;
		spritepackcontrolPoints[i] = null;
		spritepackpoints[i] = null;
		frameDurations[i] = null;
		SEQ_ANIM[i] = null;
		SEQ_ANIM_LEN[i] = null;
		animFlag[i] = null;
		System.gc();

	}

	public static short[] getPartBounds(int i, int j)
	{
		// Returns a copy, so callers may change it; frames without a stored rectangle give all
		// zeros.
		short a[] = new short[4];
		a[0] = spritepackrectangles[i][j][0];
		a[1] = spritepackrectangles[i][j][1];
		a[2] = spritepackrectangles[i][j][2];
		a[3] = spritepackrectangles[i][j][3];
		return a;
	}

	public static short[] computeBoundingBox(int i, int f_num)
	{// compute the bounding box of this frame, relative to frame rather than
		// current
		short box[] = new short[4];

		// Starting at 0 keeps the origin inside the box; every part must be a built module with
		// offsets, since its code is used directly as a module index.
		int maxXe = 0;
		int maxYe = 0;
		short minXs = 0;
		short minYs = 0;

		for (int j = 0; j < spritepackParts[i][f_num]; j++)
		{
			short l = partIndices[i][f_num][j];
			short xsub = (short) (spritepackframePoints[i][f_num][j][0] + frameOffsets[i][l][0]);
			short ysub = (short) (spritepackframePoints[i][f_num][j][1] + frameOffsets[i][l][1]);
			short xe = (short) frameImages[i][partIndices[i][f_num][j]].getWidth();
			short ye = (short) frameImages[i][partIndices[i][f_num][j]].getHeight();

			if (xsub < minXs)
				minXs = xsub;
			if (ysub < minYs)
				minYs = ysub;
			if (xsub + xe - 1 > maxXe)
				maxXe = xsub + xe - 1;

			if (ysub + ye - 1 > maxYe)
				maxYe = ysub + ye - 1;

		}

		System.out.println("Bounding Box of frame no " + f_num + " is (" + minXs
				+ "," + minYs + "," + (maxXe - minXs + 1) + ","
				+ (maxYe - minYs + 1) + ")");

		box[0] = (short) (minXs);
		box[1] = (short) (minYs);
		box[2] = (short) (maxXe - minXs + 1);
		box[3] = (short) (maxYe - minYs + 1);

		return box;

	}

	public static void readSpriteData(int slot, InputStream sprite)
	{
		DataInputStream sis = new DataInputStream(sprite);
		try
		{

			// Header: frame, sequence and shape counts, one unsigned byte each, then each shape as
			// four shorts, an int colour and a type byte.
			int frameCount = sis.readUnsignedByte();
			int sequenceCount = sis.readUnsignedByte();
			int shapeCount = sis.readUnsignedByte();
			shapeRects[slot] = new short[shapeCount & 255][];
			shapeColors[slot] = new int[shapeCount & 255];
			shapeTypes[slot] = new byte[shapeCount & 255];

			for (int i = 0; i < (shapeCount & 255); i++)
			{
				shapeRects[slot][i] = new short[] { sis.readShort(),
						sis.readShort(), sis.readShort(), sis.readShort() };
				shapeColors[slot][i] = sis.readInt();
				shapeTypes[slot][i] = sis.readByte();
			}

			// Frames and sequences are read in one loop, frames first.
			int totalSequences = (frameCount & 255) + (sequenceCount & 255);

			spritepackframePoints[slot] = new short[frameCount][][];

			spritepackParts[slot] = new byte[frameCount];

			partIndices[slot] = new short[frameCount][];

			spritepackrectangles[slot] = new short[frameCount][4];

			spritepackcontrolPoints[slot] = new byte[sequenceCount][][];

			spritepackpoints[slot] = new short[sequenceCount * 2];

			frameDurations[slot] = new byte[sequenceCount][];

			SEQ_ANIM[slot] = new byte[sequenceCount][];

			SEQ_ANIM_LEN[slot] = new byte[sequenceCount];
			animFlag[slot] = new byte[sequenceCount];

			for (int i = 0; i < totalSequences; i++)
			{

				boolean hasStepVectors = false;

				// The first frameCount entries are frames and the remaining sequenceCount entries
				// are sequences.
				if (i < frameCount)
				{// this entry is a frame

					int frameRefCount = 0, shapeRefCount = 0;

					// Frame flag bits: 0x80 rectangle present, 0x40 rectangle as shorts, 0x20 list
					// of nested-frame part positions, 0x10 list of shape part positions, 0x08 part
					// offsets as shorts.
					byte frameFlags = sis.readByte();
					boolean hasRect = ((frameFlags >> 7) & 1) == 1;
					boolean wideRect = ((frameFlags >> 6) & 1) == 1;
					boolean hasFrameRefs = ((frameFlags >> 5) & 1) == 1;
					boolean hasShapeRefs = ((frameFlags >> 4) & 1) == 1;
					boolean wideOffsets = ((frameFlags >> 3) & 1) == 1;

					byte frameRefIndices[] = null, shapeRefIndices[] = null;

					if (hasFrameRefs)
					{
						frameRefCount = sis.readUnsignedByte();
						frameRefIndices = new byte[frameRefCount];
						for (int k = 0; k < frameRefCount; k++)
							frameRefIndices[k] = sis.readByte();
					}

					if (hasShapeRefs)
					{
						shapeRefCount = sis.readUnsignedByte();
						shapeRefIndices = new byte[shapeRefCount];
						for (int k = 0; k < shapeRefCount; k++)
							shapeRefIndices[k] = sis.readByte();
					}
					byte partCount = sis.readByte();
					spritepackParts[slot][i] = partCount;
					partIndices[slot][i] = new short[partCount];

					spritepackframePoints[slot][i] = new short[partCount][2];

					if (hasRect)
					{
						if (wideRect)
							spritepackrectangles[slot][i] = new short[] {
									sis.readShort(), sis.readShort(),
									sis.readShort(), sis.readShort() };
						else
							spritepackrectangles[slot][i] = new short[] {
									sis.readByte(), sis.readByte(),
									sis.readByte(), sis.readByte() };

					}
					// A part's position decides its code range. For example with nested-frame
					// positions {1}, part 1 reading byte 3 becomes code 259, drawn as nested frame
					// 3.
					for (int k = 0; k < partCount; k++)
					{
						boolean isFrameRef = false;
						if (hasFrameRefs)
						{

							for (int m = 0; m < frameRefCount; m++)
							{
								if (frameRefIndices[m] == k)
								{
									isFrameRef = true;
									partIndices[slot][i][k] = (short) (256 + (sis.readUnsignedByte()));
									break;
								}
							}

						}

						boolean isShapeRef = false;
						if (hasShapeRefs)
						{

							for (int m = 0; m < shapeRefCount; m++)
							{
								if (shapeRefIndices[m] == k)
								{
									isShapeRef = true;
									partIndices[slot][i][k] = (short) (512 + (sis.readUnsignedByte()));
									break;
								}
							}

						}
						if (!isFrameRef && !isShapeRef)
						{

							partIndices[slot][i][k] = (short) (sis.readUnsignedByte());
						}

						if (!wideOffsets)
						{
							spritepackframePoints[slot][i][k][0] = sis.readByte();
							spritepackframePoints[slot][i][k][1] = sis.readByte();
						} else
						{
							spritepackframePoints[slot][i][k][0] = sis.readShort();
							spritepackframePoints[slot][i][k][1] = sis.readShort();
						}

					}

				} else
				{// entry is a sequence

					int seq = i - frameCount;

					// Bit 0x80 means two shorts follow; the other seven bits are kept in animFlag.
					byte flags = sis.readByte();

					spritepackpoints[slot][(seq << 1)] = (short) 0;
					spritepackpoints[slot][(seq << 1) + 1] = (short) 0;

					if ((flags & 0x80) != 0)
					{
						spritepackpoints[slot][(seq << 1)] = sis.readShort();
						spritepackpoints[slot][(seq << 1) + 1] = sis.readShort();
					}

					animFlag[slot][seq] = (byte) (flags & 0x7f);

					byte sequenceLength = sis.readByte();

					// high bit: control points follow each frame
					if (((sequenceLength >> 7) & 1) == 1)
					{
						hasStepVectors = true;
						sequenceLength &= ~0x80;
					}

					SEQ_ANIM_LEN[slot][seq] = sequenceLength; // store
					// sequence
					// length

					SEQ_ANIM[slot][seq] = new byte[sequenceLength];

					frameDurations[slot][seq] = new byte[sequenceLength];

					spritepackcontrolPoints[slot][seq] = new byte[sequenceLength][2];

					// Each entry is a frame byte and a delay byte, then two step bytes when the
					// length byte had its high bit.
					for (int j = 0; j < sequenceLength; j++)
					{

						SEQ_ANIM[slot][seq][j] = sis.readByte();
						frameDurations[slot][seq][j] = (byte) sis.readUnsignedByte();
						if (hasStepVectors)
							sis.read(spritepackcontrolPoints[slot][seq][j]);
					}
				}
			}
		} catch (Exception ioe)
		{
		} finally
		{
			try
			{
				// The stream is closed whether or not parsing got through.
				sprite.close();
			} catch (Exception e)
			{
			}
		}
	}

	private static void readFrameRecord(int i, int frameno)
	{

		frameNumInBitmap = (short) frameno;

		// Sums the sizes of all earlier records, so the cost grows with the frame number.
		base = frameRecordOffset(i, frameno);

		bitmapStart = base;
		recordFlags = bitmapData[i][base] & 255;
		sourceFlags = recordFlags;

		postPad = 2;

		trimLeft = 0;
		trimTop = 0;

		if ((recordFlags & 2) > 0)
		{// the frame reuses the pixel data of another frame, whose number
			// follows in 2 bytes
			frameNumInBitmap = toShort(bitmapData[i][base + 1], bitmapData[i][base + 2]);
			bitmapStart = frameRecordOffset(i, frameNumInBitmap);
			// Bounds, trims and the raw or compressed layout come from the source record, while
			// mirroring and the palette override stay with the requested one.
			sourceFlags = bitmapData[i][bitmapStart];

		}

		// Raw records get their zlib header written inline by buildPng, so no padding is reserved.
		if ((sourceFlags & 1) > 0)
			postPad = 0;

		boolean boundsSpecified = false;
		if ((sourceFlags & 16) > 0)
		{
			boundsSpecified = true;

			// 2-byte boundW and h follows
			if ((bitmapFlags[i] & 4) > 0)
			{

				boundW = toShort(bitmapData[i][bitmapStart + 1], bitmapData[i][bitmapStart + 2]);
				boundH = toShort(bitmapData[i][bitmapStart + 3], bitmapData[i][bitmapStart + 4]);

			} else
			{// 1-byte boundW and h follows
				boundW = (short) (bitmapData[i][bitmapStart + 1] & 255);
				boundH = (short) (bitmapData[i][bitmapStart + 2] & 255);
			}

		} else
		{

			// Without stored bounds the frame covers the whole bitmap.
			boundW = bitmapWidth[i];
			boundH = bitmapHeight[i];
		}

		if (boundsSpecified && (sourceFlags & 32) > 0)
		{// trim offsets immediately follow boundW/h

			// Trims start after the flag byte and the bounds: offset 3 with 1-byte bounds, 5 with
			// 2-byte bounds.
			int offset = 3;

			if ((bitmapFlags[i] & 4) > 0)
			{
				offset = 5;
				trimLeft = toShort(bitmapData[i][bitmapStart + offset],
						bitmapData[i][bitmapStart + offset + 1]);
				trimTop = toShort(bitmapData[i][bitmapStart + offset + 2],
						bitmapData[i][bitmapStart + offset + 3]);
			} else
			{
				trimLeft = (short) (bitmapData[i][bitmapStart + offset] & 255);
				trimTop = (short) (bitmapData[i][bitmapStart + offset + 1] & 255);
			}

		}
	}

	public static int loadSprite(InputStream sprite, boolean cacheCrcs)
	{
		int n = findFreeBitmapSlot();
		if (n < 0)
			return -1;
		try
		{
			canCache[n] = cacheCrcs;

			DataInputStream is = new DataInputStream(sprite);

			// The first two bytes must add up to 0x95 and the third must be 2; otherwise -1 is
			// returned without filling the slot.
			if (is.readUnsignedByte() + is.readUnsignedByte() != 0x95)
			{
				return -1; // error detection
			}

			if (is.readUnsignedByte() != 2)
			{
				return -1;
			}

			// Both counts are stored plus one; stored 11 entries with stored palette count 3 give
			// 10 entries, 2 palettes and 8 frames.
			short loadedFrames = (short) (is.readShort() - 1);

			bitmapWidth[n] = is.readShort();

			bitmapHeight[n] = is.readShort();

			paletteCounts[n] = (short) (is.readShort() - 1);
			frameCounts[n] = (short) (loadedFrames - paletteCounts[n]);

			bitmapFlags[n] = is.readByte();

			frameSizes[n] = new short[frameCounts[n]];
			paletteSizes[n] = new short[paletteCounts[n]];

			if (canCache[n])
			{
				crcCache[n] = new int[frameCounts[n]];
			}

			is.readByte();

			// Template for the PNG signature and header chunk, shared by every frame of full
			// bitmap size.
			CHUNK_IHDR[n] = new byte[]
			// 33
			{ (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00,
					0x00, 0x00, 0x0D, 'I', 'H', 'D', 'R', 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00,/* w */
					/* h */8, 3, 0, 0, 0, /* crc */0, 0, 0, 0 };

			writeInt(bitmapWidth[n], CHUNK_IHDR[n], 16);
			writeInt(bitmapHeight[n], CHUNK_IHDR[n], 20);

			// The CRC covers the chunk type and data, 17 bytes from offset 12, and goes in the
			// last 4 bytes.
			int t = crc32(CHUNK_IHDR[n], 12, (CHUNK_IHDR[n].length - 4 - 12));
			writeInt(t, CHUNK_IHDR[n], CHUNK_IHDR[n].length - 4);

			// Stored as the palette data length plus one.
			short paletteLength = is.readShort();

			int totalEntries = paletteCounts[n] + frameCounts[n];

			byte sizes[] = new byte[totalEntries << 1];

			// Sizes are 2 bytes each, high byte first.
			readFully(is, 0, -1, sizes);

			int paletteTotal = 0, frameTotal = 0;
			short firstFrame = paletteCounts[n];
			// palette sizes come first, then frame sizes, 2 bytes each
			for (int i = 0; i < totalEntries; i++)
			{
				int p = i << 1;
				int size = toShort(sizes[p], sizes[p + 1]) & 65535;
				if (i < firstFrame)
				{
					paletteSizes[n][i] = (short) size;
					paletteTotal += size;
				} else
				{
					frameSizes[n][i - firstFrame] = (short) size;
					frameTotal += size;
				}
			}

			is.readByte();
			transparentIndex[n] = is.readShort();

			if (transparentIndex[n] != -1)
			{
				// One alpha per palette entry up to the transparent one: opaque before it, 0 for it.
				extraChunks[n] = new byte[13 + transparentIndex[n]];
				// For transparentIndex 2 the chunk is 15 bytes: length 3, type, alphas 255, 255, 0
				// and the CRC.
				writeInt(transparentIndex[n] + 1, extraChunks[n], 0);
				copyBytes(extraChunks[n], "tRNS".getBytes(), 4, 0, 0);
				for (int i = 0; i < transparentIndex[n]; i++)
					extraChunks[n][8 + i] = -1;
				int crc = crc32(extraChunks[n], 4, (extraChunks[n].length - 4 - 4));
				writeInt(crc, extraChunks[n], extraChunks[n].length - 4);

			}

			// Layout: 4 length bytes, 4 type bytes, the palette data and 4 CRC bytes.
			originalPalettes[n] = new byte[8 + paletteLength - 1 + 4];

			is.readByte();

			writeInt(paletteLength - 1, originalPalettes[n], 0);

			copyBytes(originalPalettes[n], CHUNK_PLTE, 4, 0, 0);

			readFully(is, 8, paletteLength - 1, originalPalettes[n]); // palette

			int paletteCrc = crc32(originalPalettes[n], 4, (originalPalettes[n].length - 4 - 4));

			writeInt(paletteCrc, originalPalettes[n], originalPalettes[n].length - 4);

			// The two share one array until setPaletteIndex or setAlpha replaces or changes it;
			// setAlpha writes into whatever palettes holds, so with palette 0 selected it
			// also changes the original.
			palettes[n] = originalPalettes[n];

			paletteSelected[n] = 0;

			paletteRecords[n] = new byte[paletteTotal];

			bitmapData[n] = new byte[frameTotal];

			// Both are read to their exact summed sizes; a short stream throws EOFException, which
			// clears the slot and returns -1.
			readFully(is, 0, -1, paletteRecords[n]);

			readFully(is, 0, -1, bitmapData[n]); // bitmap data

		} catch (IOException ioe)
		{
			clearDataSlot(n);
			n = -1;
		} finally
		{
			try
			{
				sprite.close();
			} catch (Exception e)
			{
			}
		}
		// The CRC table is needed only while loading, so it is freed here.
		releaseCrcTable();
		return n;
	}

	public static final void readFully(DataInputStream is, int off, int len, byte[] buf) throws IOException
	{
		int i = 0;

		// -1 means the whole buffer, so callers pass it with off 0.
		if (len == -1)
			len = buf.length;
		try
		{
			int n;
			do
			{
				// A read of -1 on end of stream ends the loop, and the short input fails below.
				n = is.read(buf, off + i, len - i);
				i += n;
			} while (n != -1 && i < len);
			if (n != -1)
				return;

		} catch (Exception ise)
		{
		}
		// Any failure or early end of stream is reported as EOFException.
		throw new EOFException();
	}

	// CRC-32 lookup table
	private static void buildCrcTable()
	{
		int c, k, n;
		// Builds the standard CRC-32 table with the reflected polynomial used by PNG chunk CRCs.
		ctable = new int[256];

		for (n = 0; n < 256; n++)
		{
			c = n;
			for (k = 0; k < 8; k++)
				c = ((c & 1) != 0) ? (0xedb88320 ^ (c >>> 1)) : (c >>> 1);

			ctable[n] = c;
		}

		ctableLoaded = true;
	}

	private static void releaseCrcTable()
	{
		// Freeing triggers a collection so the table memory is returned at once.
		if (ctableLoaded)
		{
			ctable = null;
			ctableLoaded = false;
			System.gc();
		}
	}

	private static byte[] intToBytes(int len)
	{

		// Big-endian, the byte order of PNG chunk lengths and checksums.
		byte[] buf =
		{ (byte) ((len >>> 24) & 0xff), (byte) ((len >>> 16) & 255),
				(byte) ((len >>> 8) & 255), (byte) (len & 255) };
		return buf;
	}

	private static int crc32(byte[] ob, int offSet, int counter)
	{
		// The table is rebuilt lazily after any releaseCrcTable call.
		if (!ctableLoaded)
			buildCrcTable();
		int crc = 0xffffffff;

		// counter is the byte count and offSet advances through the buffer; callers start at the
		// chunk type, since the CRC excludes the length field.
		while (--counter >= 0)
			crc = ctable[(crc ^ ob[offSet++]) & 255] ^ (crc >>> 8);

		crc = crc ^ 0xffffffff;

		return crc;
	}

	private static int copyBytes(byte[] ob, byte[] d, int offset, int gOff, int amount)
	{
		// An amount of 0 copies all of d; the count is returned so callers can advance their write
		// position.
		if (amount == 0)
			amount = d.length;
		System.arraycopy(d, gOff, ob, offset, amount);
		return amount;
	}

	private static void writeInt(int val, byte[] buf, int p)
	{

		// Big-endian, matching PNG chunk fields.
		buf[p++] = (byte) ((val >> 24) & 0xff);
		buf[p++] = (byte) ((val >> 16) & 255);
		buf[p++] = (byte) ((val >> 8) & 255);
		buf[p++] = (byte) (val & 255);
	}

	private static int frameRecordOffset(int i, int numFrames)
	{
		int runA = 0;
		// Records are packed in order; with sizes 100 and 50, frame 2 starts at offset 150.
		for (int j = 0; j < numFrames; j++)
		{
			runA += frameSizes[i][j] & 65535;
		}
		return runA;
	}

	private static final int computePngLength(int i)
	{
		int szF = 0;
		// Raw size is one filter byte per row plus 11 zlib bytes; a 16 x 8 frame gives 128 + 8 +
		// 11 = 147 plus overhead.
		if ((sourceFlags & 1) > 0)
			return ((boundW * boundH) + boundH + 11 + overheadBytes);
		else
		{
			// Compressed size is the stored record minus its header, plus the zlib header bytes,
			// minus the bytes idatShift marks as already stored.
			szF = (frameSizes[i][frameNumInBitmap] & 65535) - recordHeaderSize(i);
			return (szF + overheadBytes + postPad - idatShift);
		}
	}

	private static int recordHeaderSize(int i)
	{
		// One flag byte, then bounds and trims when present, then any palette override; for
		// example 1-byte bounds and trims give 1 + 2 + 2 = 5.
		short szO = 1;
		if ((sourceFlags & 16) > 0)
		{
			szO += 2 + offSize;
			if ((sourceFlags & 32) > 0)
				szO += 2 + offSize;
		}
		if ((sourceFlags & 4) > 0)
		{
			szO += paletteRecordSize(i, bitmapStart + szO);
		}
		return szO;
	}

	static int paletteRecordSize(int i, int c)
	{
		// A count byte holding entries minus one, then 4 bytes per entry; a count byte of 2 gives
		// 3 entries and 13 bytes.
		return (((bitmapData[i][c] & 255) + 1) << 2) + 1;
	}

	public static void setAlpha(int i, int factor, boolean grayScale)
	{
		// The chunk's 12 bytes of length, type and CRC are not colour entries.
		int numEntries = (palettes[i].length - 12) / 3;

		int sampleStart = 8;

		for (int j = 0; j < numEntries; j++)
		{
			red = palettes[i][sampleStart + 0] & 255;
			green = palettes[i][sampleStart + 1] & 255;
			blue = palettes[i][sampleStart + 2] & 255;

			// factor is a percentage; 50 halves 200 to 100, and values over 100 brighten and clamp
			// at 255. It changes palettes in place, so repeated calls compound.
			red = (red * factor) / 100;
			green = (green * factor) / 100;
			blue = (blue * factor) / 100;
			if (grayScale)
			{
				red = green = blue = (red + blue + green) / 3;
			}
			red = (red > 255) ? 255 : (red);
			green = (green > 255) ? 255 : (green);
			blue = (blue > 255) ? 255 : (blue);

			palettes[i][sampleStart + 0] = (byte) (red);
			palettes[i][sampleStart + 1] = (byte) (green);
			palettes[i][sampleStart + 2] = (byte) (blue);
			sampleStart += 3;

		}
		// Only the CRC changes, since the chunk length stays the same.
		int cCRC = crc32(palettes[i], 4, (originalPalettes[i].length - 8));

		writeInt(cCRC, palettes[i], palettes[i].length - 4);
		releaseCrcTable();

	}

	public static void setPaletteIndex(int i, int p)
	{

		if (!prepareBitmap(i))
			return;

		// Palette 0 is the palette loaded with the bitmap; selecting it drops any copy made for
		// another palette.
		if (p == 0)
		{
			if (paletteSelected[i] != 0)
			{
				palettes[i] = null;
				palettes[i] = originalPalettes[i];
				paletteSelected[i] = (short) p;
			}
			return;
		}

		int userObj = 1;
		if (paletteSelected[i] == p)
			return;

		if ((paletteSelected[i]) > paletteCounts[i])
			return;
		paletteSelected[i] = (short) p;

		// Records are numbered from 1, so p - 1 earlier records are skipped; userObj starts at 1
		// to pass each record's leading byte.
		p--;
		for (int j = 0; j < p; j++)
		{
			// The palette records are packed one after another, so palette p starts at the sum of the
			// sizes before it.
			userObj += paletteSizes[i][j];

		}

		// The count byte holds entries minus one.
		int numPalEntries = (paletteRecords[i][userObj] & 255) + 1;

		palettes[i] = null;
		// Overrides are applied to a fresh copy of the original palette, so palettes never stack.
		palettes[i] = new byte[originalPalettes[i].length];
		copyBytes(palettes[i], originalPalettes[i], 0, 0, 0);

		userObj++;
		for (int j = 0; j < numPalEntries; j++)
		{
			int index = paletteRecords[i][userObj] & 255;
			// Each entry is an index byte then 3 colour bytes; index 5 lands at 8 + 15 = 23.
			copyBytes(palettes[i], paletteRecords[i], 8 + ((index << 2) - index), userObj + 1, 3);
			userObj += 4;
		}
		int cCRC = crc32(palettes[i], 4, (originalPalettes[i].length - 8));
		writeInt(cCRC, palettes[i], palettes[i].length - 4);
		releaseCrcTable();
	}

	private static void buildPng(int i, byte[] buf, int frameNo)
	{
		int bufPos = 0;

		// Chunks are laid out as header, palette, optional tRNS, then IDAT; the final 12 bytes are
		// left for createFrameImage.
		bufPos += copyBytes(buf, getHeaderChunk(i), bufPos, 0, 0);

		copyBytes(buf, getPaletteChunk(i), bufPos, 0, 0);
		// The overridden palette has the same length as the original, so advancing by the original
		// length is correct for both.
		bufPos += originalPalettes[i].length;

		int szO = recordHeaderSize(i);

		int cLen = computePngLength(i);

		// What remains is the IDAT data length.
		cLen -= overheadBytes;

		if (transparentIndex[i] != -1)
			bufPos += copyBytes(buf, extraChunks[i], bufPos, 0, 0);

		int mark; // start of the IDAT type field, where its CRC begins
		int dataStart;

		if ((sourceFlags & 1) == 0)
		{

			bufPos += copyBytes(buf, intToBytes(cLen), bufPos, 0, 0);
			// datafield type
			mark = bufPos;

			dataStart = bufPos + copyBytes(buf, CHUNK_IDAT, bufPos, 0, 0);

			buf[dataStart + 0] = 0x78; // zlib header
			buf[dataStart + 1] = (byte) 0xda;

			// Copies cLen - postPad + idatShift bytes, so with idatShift 4 the stored bytes also
			// fill the 4 bytes after the data.
			copyBytes(buf, bitmapData[i], dataStart + postPad, bitmapStart + szO, cLen - postPad + idatShift);

		} else
		{
			// A raw record holds a bits-per-pixel byte, a map size byte, the map itself, then
			// packed pixels.
			int uPtr = szO + 2;
			byte bits = bitmapData[i][bitmapStart + szO];
			short mapSize = (short) (bitmapData[i][bitmapStart + szO + 1] & 255);
			uPtr += mapSize;
			long lchecksum = 0x01;

			int pixelCount = 0;

			int mLen = boundW * boundH;

			uPtr += bitmapStart;

			byte pixelMap[] = null;

			// With no stored map, values below 8 bits map to themselves; 8-bit pixels are copied
			// without a map.
			if (mapSize == 0)
			{
				if (bits != 8)
				{
					int temp = 1 << bits;
					pixelMap = new byte[temp];
					for (int i1 = 0; i1 < temp; i1++)
					{
						pixelMap[i1] = (byte) i1;
					}
				}
			} else
			{
				pixelMap = new byte[mapSize];
				System.arraycopy(bitmapData[i], bitmapStart + szO + 2, pixelMap, 0,
						pixelMap.length);
			}

			// Unpacking writes up to 8 pixels per group and can run past mLen; a 1-bit 3 x 3 frame
			// writes 16 of 9 pixels, so 8 spare bytes cover the overshoot.
			byte stream[] = new byte[mLen + 8];

			switch (bits)
			{
			case 8:
				while (pixelCount < mLen)
				{
					stream[pixelCount++] = (byte) (bitmapData[i][uPtr++] & 255);
				}
				break;
			case 1:
				while (pixelCount < mLen)
				{
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr] >> 7) & 0x01]; // pixel 0
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr] >> 6) & 0x01];
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr] >> 5) & 0x01];
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr] >> 4) & 0x01];
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr] >> 3) & 0x01];
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr] >> 2) & 0x01];
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr] >> 1) & 0x01];
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr]) & 0x01]; // pixel 7 LSB
					uPtr++;
				}
				break;
			case 2:
				while (pixelCount < mLen)
				{
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr] >> 6) & 0x03]; // pixel 1 MSB
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr] >> 4) & 0x03];
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr] >> 2) & 0x03];
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr] >> 0) & 0x03];

					uPtr++;
				}
				break;
			case 4:
				while (pixelCount < mLen)
				{
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr] >> 4) & 0x0F]; // pixel 1
					stream[pixelCount++] = pixelMap[(bitmapData[i][uPtr] >> 0) & 0x0F]; // pixel 2
					uPtr++;
				}
				break;
			case 5:

				// 8 pixels packed into 5 bytes
				while (pixelCount < mLen)
				{

					int firstFourBytes = ((bitmapData[i][uPtr] & 255) << 24)
							| ((bitmapData[i][uPtr + 1] & 255) << 16)
							| ((bitmapData[i][uPtr + 2] & 255) << 8)
							| (bitmapData[i][uPtr + 3] & 255);
					int fifthByte = ((bitmapData[i][uPtr + 4] & 255) << 24);

					stream[pixelCount++] = pixelMap[(firstFourBytes >> 27) & 0x1F]; // pixel 1
					stream[pixelCount++] = pixelMap[(firstFourBytes >> 22) & 0x1F]; // pixel 2
					stream[pixelCount++] = pixelMap[(firstFourBytes >> 17) & 0x1F];
					stream[pixelCount++] = pixelMap[(firstFourBytes >> 12) & 0x1F];

					stream[pixelCount++] = pixelMap[(firstFourBytes >> 7) & 0x1F];
					stream[pixelCount++] = pixelMap[(firstFourBytes >> 2) & 0x1F]; // pixel 6

					stream[pixelCount++] = pixelMap[((firstFourBytes << 3) | ((fifthByte >> 29) & 0x7)) & 0x1F];
					stream[pixelCount++] = pixelMap[(fifthByte >> 24) & 0x1F];
					uPtr += 5;

				}
				break;

			case 6:
				int digit = 0;
				// Each 3-byte group yields 4 six-bit pixels.
				while (pixelCount < mLen)
				{
					digit = ((bitmapData[i][uPtr] & 255) << 16)
							| ((bitmapData[i][uPtr + 1] & 255) << 8)
							| (bitmapData[i][uPtr + 2] & 255);

					stream[pixelCount++] = pixelMap[(digit >> 18) & 0x3F];
					stream[pixelCount++] = pixelMap[(digit >> 12) & 0x3F];
					stream[pixelCount++] = pixelMap[(digit >> 6) & 0x3F];
					stream[pixelCount++] = pixelMap[(digit >> 0) & 0x3F];

					uPtr += 3;
				}
				break;
			default:
				break;
			}

			// each row gets a filter byte in front
			int rawLen = boundW * boundH + boundH;

			// The IDAT length adds the 2 header, 5 block-header and 4 checksum bytes; rawLen must
			// fit in 16 bits, as the block header holds only two bytes of it.
			bufPos += copyBytes(buf, intToBytes(rawLen + 11), bufPos, 0, 0);
			mark = bufPos;
			dataStart = bufPos + copyBytes(buf, CHUNK_IDAT, bufPos, 0, 0);

			int p = dataStart;
			buf[p++] = 0x78; // zlib header
			buf[p++] = (byte) 0xda;
			// single stored deflate block: final flag, length and its
			// complement
			buf[p++] = 1;
			buf[p++] = (byte) rawLen;
			buf[p++] = (byte) (rawLen >>> 8);
			buf[p++] = (byte) ~rawLen;
			buf[p++] = (byte) (~rawLen >>> 8);

			int adlerStart = p;

			int mirror = 0;
			// Mirroring is baked into the pixels only when flag 8 is set; otherwise rows are
			// copied as stored.
			if ((recordFlags & 8) > 0)
				mirror |= recordFlags >> 6 << 6;

			switch (mirror)
			{
			case 0:

				for (int row = 0; row < boundH; row++)
				{
					buf[p++] = 0;
					System.arraycopy(stream, row * boundW, buf, p, boundW);
					p += boundW;
				}

				break;

			// 64 reverses the row order, 128 reverses each row, 192 does both.
			case (1 << 6):
				for (int row = 0; row < boundH; row++)
				{
					buf[p++] = 0;
					System.arraycopy(stream, (boundH - row - 1) * boundW, buf, p, boundW);
					p += boundW;
				}

				break;

			case (1 << 7):

				for (int row = 0; row < boundH; row++)
				{
					int bLine = (row + 1) * boundW;
					buf[p++] = 0;
					for (int bcnt = 0; bcnt < boundW; bcnt++)
					{
						bLine--;
						buf[p++] = stream[bLine];
					}
				}

				break;

			case (3 << 6):

				for (int row = 0; row < boundH; row++)
				{
					int bLine = (boundH - row) * boundW;
					buf[p++] = 0;
					for (int bcnt = 0; bcnt < boundW; bcnt++)
					{
						bLine--;
						buf[p++] = stream[bLine];
					}
				}

				break;

			default:
				break;
			}
			// The freed buffers count toward the next collection in createFrameImage.
			bytesSinceGc += stream.length + ((pixelMap == null) ? 0 : pixelMap.length);
			pixelMap = stream = null;

			// Adler-32 covers the filter and pixel bytes and follows them big-endian.
			int adl = (int) adler32(lchecksum, buf, adlerStart, rawLen);

			copyBytes(buf, intToBytes(adl), p, 0, 0);

		}

		// IDAT CRC
		if (((bitmapFlags[i] & 1) > 0) || ((sourceFlags & 1) > 0))
		{
			int cCRC;
			if (canCache[i] && crcCache[i][frameNo] != 0)
			{
				cCRC = crcCache[i][frameNo];
			} else
			{
				cCRC = crc32(buf, mark, (cLen + 4));
				if (canCache[i])
					crcCache[i][frameNo] = cCRC;
			}

			writeInt(cCRC, buf, dataStart + cLen);
		}

	}

	private static byte[] getHeaderChunk(int i)
	{

		// Full-size frames share the bitmap's header; trimmed frames get a copy with their bounds
		// and a new CRC.
		if ((sourceFlags & 16) == 0)
			return CHUNK_IHDR[i];

		else
		{
			int length = CHUNK_IHDR[i].length;
			byte headerChunk[] = new byte[length];
			copyBytes(headerChunk, CHUNK_IHDR[i], 0, 0, 0);
			writeInt(boundW, headerChunk, 16);
			writeInt(boundH, headerChunk, 20);
			int cCRC = crc32(headerChunk, 12, (length - 12 - 4));

			writeInt(cCRC, headerChunk, length - 4);
			return headerChunk;
		}

	}

	private static byte[] getPaletteChunk(int i)
	{

		// The override is applied on top of the currently selected palette, not the original.
		if (((recordFlags & 4) == 0) && ((sourceFlags & 4) == 0))
			return palettes[i];
		else
		{

			// The override follows the flag byte and either 2 reuse bytes or the bounds and trims.
			int userObj = base + 1;

			if ((recordFlags & 2) > 0)
				userObj += 2;
			else if ((sourceFlags & 16) > 0)
			{
				userObj += 2 + offSize;
				if ((sourceFlags & 32) > 0)
					userObj += 2 + offSize;
			}

			int numPalEntries = (bitmapData[i][userObj] & 255) + 1;
			userObj += 1;
			byte paletteChunk[] = new byte[originalPalettes[i].length];
			copyBytes(paletteChunk, palettes[i], 0, 0, 0);

			for (int j = 0; j < numPalEntries; j++)
			{
				int index = bitmapData[i][userObj] & 255;
				copyBytes(paletteChunk, bitmapData[i], 8 + ((index << 2) - index), userObj + 1, 3);

				userObj += 4;
			}
			int cCRC = crc32(paletteChunk, 4, (originalPalettes[i].length - 8));
			writeInt(cCRC, paletteChunk, paletteChunk.length - 4);
			return paletteChunk;

		}

	}

	private static boolean prepareBitmap(int i)
	{
		// Sets the shared size values for bitmap i; for a 16-colour palette without tRNS, overhead
		// is 45 + 60 + 12 = 117 bytes.
		int extra = 0;
		if (transparentIndex[i] != -1)
			extra = extraChunks[i].length;
		idatShift = (byte) ((bitmapFlags[i] & 1) > 0 ? 0 : 4);
		offSize = (byte) ((bitmapFlags[i] & 4) > 0 ? 2 : 0);
		// The overhead covers the fixed PNG parts of each image: 33 signature and IHDR bytes, 12
		// IDAT length, type and CRC bytes, the palette chunk, 12 IEND bytes, and the tRNS chunk
		// only when a transparent index is set.
		overheadBytes = 45 + extra + originalPalettes[i].length + 12;
		return true;
	}

	private static short toShort(byte h, byte l)
	{
		// High byte first.
		int hi = (h & 255) << 8;
		int low = l & 255;
		return (short) (hi | low);

	}

	// Adler-32 checksum as used by zlib
	private static long adler32(long adlerVal, byte[] buf, int off, int len)
	{

		// Both sums are reduced modulo 65521 after each byte; callers start from 1.
		long sum1 = (adlerVal & 65535);
		long sum2 = (adlerVal >> 16) & 65535;
		while (len-- > 0)
		{
			sum1 += (buf[off++] & 255);
			sum2 += sum1;

			sum1 = (sum1 % 65521);
			sum2 = (sum2 % 65521);
		}
		return (sum2 << 16) | sum1;
	}

	public static void resetGcCounter()
	{
		bytesSinceGc = 0;
		// Freeing the CRC table already runs a collection, so only one of the two paths is needed.
		if (!ctableLoaded)
		{
			System.gc();
		} else
			releaseCrcTable();
	}

	public static Image loadResourceImage(String path)
	{
		Image img = null;
		try
		{
			// Paths are resolved from the root of the application resources; any failure returns
			// null.
			img = Image.createImage("/" + path);
		} catch (Exception e)
		{
		}
		return img;
	}

	/**
	 * Registers touch area id: a press inside x, y, width, height reports action. A new area under
	 * the same id replaces the old one.
	 */
	public static void setTouchArea(int id, int x, int y, int width, int height, int action)
	{
		touchAreas.put(new Integer(id), new int[] { x, y, width, height, action });
	}

	/** 1 when the last pointer press fell in area id, else 0; a key press clears it. */
	public static int areaTouched(int id)
	{
		return touchedArea == id ? 1 : 0;
	}

	public static void removeTouchArea(int id)
	{
		touchAreas.remove(new Integer(id));
	}

	public static void clearTouchAreas()
	{
		touchAreas.clear();
	}

	/**
	 * The action of the area that holds x, y, or 0 outside every area. A press also records the
	 * area it fell in, or none.
	 */
	public static int touchAction(int x, int y, boolean press)
	{
		if (press)
			touchedArea = -1;
		// Hashtable order is not defined, so when areas overlap any one of them may answer.
		for (Enumeration ids = touchAreas.keys(); ids.hasMoreElements();)
		{
			Integer id = (Integer) ids.nextElement();
			int[] area = (int[]) touchAreas.get(id);
			if (x >= area[0] && y >= area[1] && x < area[0] + area[2] && y < area[1] + area[3])
			{
				if (press)
					touchedArea = id.intValue();
				return area[4];
			}
		}
		return 0;
	}
}
