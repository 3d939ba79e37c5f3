/*
 * Loads animations from a packed resource file, caches them in a 32-slot static table, and draws
 * one frame by passing each of its parts to a SpriteSet. The data has two layers: part groups,
 * which are lists of sprite ids with signed byte offsets, and frames, which are lists of
 * part-group indices plus a bounding box. paint reads only the arrays and renderer that load fills
 * in, so load must succeed first. Loading an id that is already cached returns the cached object
 * but still reloads its sprite set with the new resident flag.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation {

	/**
	 * Indexed by the id passed to load; an id outside 0..31 throws ArrayIndexOutOfBoundsException
	 * before the try block.
	 */
	public static Animation animations[] = new Animation[32];
	/**
	 * Bit 0 is set when an id is loaded as resident; nothing in this class clears it.
	 */
	private static byte animationFlags[] = new byte[32];
	private short partGroupCount;
	private short[] partCounts;
	private short[][] partIds;
	public byte[][] offsetX;
	public byte[][] offsetY;
	private short frameCount;
	private short[] framePartCounts;
	private short[][] framePartIds;

	public byte[] frameLeft, frameRight, frameTop, frameBottom;
	
	public short boundLeft, boundRight, boundTop, boundBottom;
	private SpriteSet renderer;
	public short animId;

	private Animation() {
	}

	public final short getFrameCount() {
		return this.frameCount;
	}

	public final short getFramePartCount(int frameIndex) {
		return this.framePartCounts[frameIndex];
	}

	/**
	 * The top two bits of animId are flip flags (bit 31 horizontal, bit 30 vertical), and the low
	 * 24 bits pick a row of framePartIds. frameIndex picks an entry in that row, and the entry
	 * names the part group to draw. A flip negates each part's offset and is ORed into the sprite
	 * id. For example, animId 0x80000002 with a part at offset x 5 draws that part at posX - 5
	 * with bit 31 set.
	 */
	public final void paint(Graphics graphics, int posX, int posY, int animId, int frameIndex, int frameAttr, int spriteGroup) {
		int flipHorizontal = animId & 0x80000000;
		int flipVertical = animId & 0x40000000;
		short sprGroup = this.framePartIds[animId & 0xFFFFFF][frameIndex];
		int partCount = this.partCounts[sprGroup];
		
		for (int i = 0; i < partCount; i++) {
			int spriteId = this.partIds[sprGroup][i] & 0xFFFF;
			int partX = this.offsetX[sprGroup][i];
			if (flipHorizontal != 0)
				partX = -partX;
			int partY = this.offsetY[sprGroup][i];
			if (flipVertical != 0)
				partY = -partY;
			this.renderer.draw(graphics, posX + partX, posY + partY, spriteId | flipHorizontal | flipVertical, frameAttr, spriteGroup);
		}
	}


	
	/**
	 * If reading fails, the exception is printed and null is returned without caching, so a later
	 * call reads the file again.
	 */
	public static final Animation load(int animId, boolean resident) {
		
		if (animations[animId] != null) {
			SpriteSet.load(animations[animId].animId, resident);
			return animations[animId];
		} 

		Animation anim = new Animation();
		try {

			InputStream is = GameMIDlet.openResource("/res/a.bin", animId);
			
			GameMIDlet.readByte(is);
			// This byte, not the resource id, chooses the SpriteSet that is attached at the end
			// and reloaded on cache hits.
			anim.animId = GameMIDlet.readByte(is);
			
			anim.partGroupCount = GameMIDlet.readShort(is);
			anim.partCounts = new short[anim.partGroupCount];
			anim.partIds = new short[anim.partGroupCount][];
			anim.offsetX = new byte[anim.partGroupCount][];
			anim.offsetY = new byte[anim.partGroupCount][];
			
			for (int i = 0; i < anim.partGroupCount; i++) {
				anim.partCounts[i] = GameMIDlet.readShort(is);
				anim.partIds[i] = new short[anim.partCounts[i]];
				anim.offsetX[i] = new byte[anim.partCounts[i]];
				anim.offsetY[i] = new byte[anim.partCounts[i]];
				for (int j = 0; j < anim.partCounts[i]; j++) {
					anim.partIds[i][j] = GameMIDlet.readShort(is);
					anim.offsetX[i][j] = GameMIDlet.readByte(is);
					anim.offsetY[i][j] = GameMIDlet.readByte(is);
				}
			}

			// Four bytes that the loader does not use sit between the part groups and the frame
			// table.
			is.read();
			is.read();
			is.read();
			is.read();
			
			anim.frameCount = GameMIDlet.readShort(is);
			
			anim.frameLeft = new byte[anim.frameCount];
			anim.frameRight = new byte[anim.frameCount];
			anim.frameTop = new byte[anim.frameCount];
			anim.frameBottom = new byte[anim.frameCount];
			
			anim.framePartCounts = new short[anim.frameCount];
			anim.framePartIds = new short[anim.frameCount][];

			for (int i = 0; i < anim.frameCount; i++) {
				anim.frameLeft[i] = GameMIDlet.readByte(is);
				anim.frameRight[i] = GameMIDlet.readByte(is);
				anim.frameTop[i] = GameMIDlet.readByte(is);
				anim.frameBottom[i] = GameMIDlet.readByte(is);				
				anim.framePartCounts[i] = GameMIDlet.readShort(is);
				anim.framePartIds[i] = new short[anim.framePartCounts[i]];

				for (int j = 0; j < anim.framePartCounts[i]; j++) {
					// stored as an unsigned byte
					anim.framePartIds[i][j] = GameMIDlet.readByte(is);
					if (anim.framePartIds[i][j] < 0) {
						anim.framePartIds[i][j] += 0x100;
					}					
				}
			}

			anim.boundLeft = GameMIDlet.readShort(is);
			anim.boundRight = GameMIDlet.readShort(is);
			anim.boundTop = GameMIDlet.readShort(is);
			anim.boundBottom = GameMIDlet.readShort(is);
			is.close();

			anim.renderer = SpriteSet.load(anim.animId, resident);

		} catch (Exception exception) {
			System.out.println("Exception when load animation: " + exception);
			return null;
		}
		if (resident) {
			animationFlags[animId] = (byte) (animationFlags[animId] | 1);
		}
		animations[animId] = anim;
		return anim;
	}
}
