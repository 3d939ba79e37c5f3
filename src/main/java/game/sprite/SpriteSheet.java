package game.sprite;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet / animation set loaded from /res/a.bin.
 * <p>
 * A sprite sheet defines a set of frames, each frame being a series of animation steps,
 * each step drawing a group of one or more sub-images from a texture.
 */
public final class SpriteSheet {
	/** Cache of loaded sprite sheets */
	public static SpriteSheet[]	cache		= new SpriteSheet[26];
	/** bit 0x01: set when the sheet was loaded with hold */
	private static byte[]		cacheFlags	= new byte[26];
	/** which texture sheet to use */
	public short				sheetId;

	/** The texture this sprite sheet draws from */
	private Texture				texture;

	//#region -- animation data -- 
	/** Number of part groups defined in the blob */
	private short					groupCount;
	/** Parts within each group */
	private short[]					groupSizes;
	/** Texture IDs for sub images */
	private short[][]				groupParts;
	/** Pixel offsets from origin, X */
	public byte[][]					partOffsetX;
	/** Pixel offsets from origin, Y (down is positive) */
	public byte[][]					partOffsetY;

	//#region -- frame-data --
	/** Frame count */
	private short					frameCount;
	/** The number of animation steps of each frame */
	private short[]					frameTicks;
	/** The part group drawn at each animation step of each frame */
	private short[][]				frameParts;
	/** Hitbox edge offsets from origin (pixels) */
	public byte[]					hitLeft;
	public byte[]					hitRight;
	public byte[]					hitTop;
	public byte[]					hitBottom;
	/** Bounding box edge offsets from origin, used for on-screen checks */
	public short					boxLeft;
	public short					boxRight;
	public short					boxTop;
	public short					boxBottom;
	//#endregion -- frame-data --
	//#endregion -- animation data -- 

	/**
	 * Private, instances are created by {@link #load(int, boolean)}
	 */
	private SpriteSheet() {

	}

	/**
	 * @return the number of frames in this sprite sheet
	 */
	public final short getFrameCount() {
		return frameCount;
	}

	/**
	 * Get the number of animation steps for the given frame
	 * 
	 * @param frame
	 *            the frame number to inspect
	 * @throws ArrayIndexOutOfBoundsException
	 *             if frame is out of bounds
	 * @return the number of animation steps (in game ticks) of the frame
	 */
	public final short getFrameTicks(int frame) {
		return frameTicks[frame];
	}

	/**
	 * Draw a specific frame from the animation.
	 * 
	 * @param g
	 *            the graphic context to draw in
	 * @param x
	 *            draw frame origin horizontal position, on screen
	 * @param y
	 *            draw frame origin vertical position, on screen
	 * @param spriteFlags
	 *            sprite flags (horizontal flip, vertical flip, frame number)
	 * @param frame
	 *            the number of steps into the animation to draw
	 * @param pal
	 *            which color palette to use
	 * @param opacity
	 *            passed on to the texture
	 */
	public final void draw(Graphics g, int x, int y, int spriteFlags, int frame, int pal, int opacity) {
		// Bit 31 is the horizontal flip and bit 30 the vertical flip. They stay as masked bits
		// rather than booleans so they can be ORed straight into the texture flags below.
		int flipX = spriteFlags & 0x80000000;
		int flipY = spriteFlags & 0x40000000;

		// We draw this frame (without flip-flags)
		int currentFrame = spriteFlags & 0xFFFFFF;

		// Since one frame is composed of several
		// differently positioned parts on the page
		// offsets are used to calculate the positions
		short frameGroup = groupSizes[frameParts[currentFrame][frame]];
		// On a flipped axis each part's offset is mirrored about the origin, so a part at ox = 10
		// draws 10 px left of x. The frame argument must be below getFrameTicks(currentFrame).
		for (int i = 0; i < frameGroup; i++) {
			// The mask keeps part IDs in 0..65535 so a negative short cannot spread into the flip
			// bits.
			int which = groupParts[frameParts[currentFrame][frame]][i] & 0xFFFF;
			int ox = partOffsetX[frameParts[currentFrame][frame]][i];
			if (flipX != 0)
				ox = -ox;
			int oy = partOffsetY[frameParts[currentFrame][frame]][i];
			if (flipY != 0)
				oy = -oy;
			texture.draw(g, x + ox, y + oy, (which) | flipX | flipY, pal, opacity);
		}
	}

	/**
	 * Loads a sprite sheet from the blob.
	 * <p>
	 * This method is fairly expensive because of the amount of arrays that are created.
	 * 
	 * @param which
	 *            which sprite sheet to load.
	 * @param hold
	 *            passed on to the texture loader; if true, the sheet is also marked in cacheFlags
	 * @return a new or cached sprite sheet, or null if there was an error loading the .bin file.
	 */
	public final static SpriteSheet load(int which, boolean hold) {
		// cache has 26 slots, so which must be 0..25. A cached sheet still passes hold on to the
		// texture loader, but the bit in cacheFlags is set only on a first load.
		if (cache[which] != null) {
			// Re-use sprite sheet already in memory
			Texture.load(cache[which].sheetId, hold);
			return cache[which];
		}

		SpriteSheet sheet = new SpriteSheet();

		// Load sprite sheet data from blob
		try {
			// Fields are read strictly in file order; moving any read shifts every value after it.
			final InputStream is = GameMIDlet.openResource("/res/a.bin", which);
			// first byte is skipped
			GameMIDlet.readByte(is);
			sheet.sheetId = (short) GameMIDlet.readByte(is);
			// read part groups (texture parts and their offsets)
			sheet.groupCount = GameMIDlet.readShort(is);
			sheet.groupSizes = new short[sheet.groupCount];
			sheet.groupParts = new short[sheet.groupCount][];
			sheet.partOffsetX = new byte[sheet.groupCount][];
			sheet.partOffsetY = new byte[sheet.groupCount][];
			for (int i = 0; i < sheet.groupCount; i++) {
				sheet.groupSizes[i] = GameMIDlet.readShort(is);
				sheet.groupParts[i] = new short[sheet.groupSizes[i]];
				sheet.partOffsetX[i] = new byte[sheet.groupSizes[i]];
				sheet.partOffsetY[i] = new byte[sheet.groupSizes[i]];

				for (int j = 0; j < sheet.groupSizes[i]; j++) {
					sheet.groupParts[i][j] = GameMIDlet.readShort(is);
					sheet.partOffsetX[i][j] = GameMIDlet.readByte(is);
					sheet.partOffsetY[i][j] = GameMIDlet.readByte(is);
				}
			}

			// Unpacking animation data
			is.read();
			is.read();
			is.read();
			is.read();
			// Frame layout: per frame four signed hitbox bytes, a short step count, then one byte
			// per step naming a part group.
			sheet.frameCount = GameMIDlet.readShort(is);
			sheet.hitLeft = new byte[sheet.frameCount];
			sheet.hitRight = new byte[sheet.frameCount];
			sheet.hitTop = new byte[sheet.frameCount];
			sheet.hitBottom = new byte[sheet.frameCount];
			sheet.frameTicks = new short[sheet.frameCount];
			sheet.frameParts = new short[sheet.frameCount][];
			for (int i = 0; i < sheet.frameCount; i++) {
				sheet.hitLeft[i] = GameMIDlet.readByte(is);
				sheet.hitRight[i] = GameMIDlet.readByte(is);
				sheet.hitTop[i] = GameMIDlet.readByte(is);
				sheet.hitBottom[i] = GameMIDlet.readByte(is);
				sheet.frameTicks[i] = GameMIDlet.readShort(is);
				sheet.frameParts[i] = new short[sheet.frameTicks[i]];
				for (int j = 0; j < sheet.frameTicks[i]; j++) {
					// A stored 0xC8 reads as -56 and becomes 200, so one frame step can address at
					// most 256 groups.
					sheet.frameParts[i][j] = (short) GameMIDlet.readByte(is);
					// group index is stored as an unsigned byte
					if (sheet.frameParts[i][j] < 0)
						sheet.frameParts[i][j] += 256;
				}
			}
			// The sheet ends with a single bounding box for all frames, four shorts, which
			// Actor.paint uses to cull off-screen actors.
			sheet.boxLeft = GameMIDlet.readShort(is);
			sheet.boxRight = GameMIDlet.readShort(is);
			sheet.boxTop = GameMIDlet.readShort(is);
			sheet.boxBottom = GameMIDlet.readShort(is);
			is.close();

			// The texture is requested last, so a failed read returns before any texture is
			// loaded.
			sheet.texture = Texture.load(sheet.sheetId, hold);
		} catch (Exception e) {
			// A failed sheet is not cached, so a later call with the same index reads the blob
			// again.
			return null;
		}

		if (hold)
			cacheFlags[which] |= 0x01;
		cache[which] = sheet;

		return sheet;
	}

}
