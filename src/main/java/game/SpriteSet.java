package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet of 4-bit pixels, two per byte with the high nibble first. They are decoded
 * through 16-colour sub-palettes into 4444 ARGB pixels.
 */
final public class SpriteSet {

   public static int flipXMask = 0x80000000;
   public static int flipYMask = 0x40000000;
   public static int tableSize = 5632;
   private short entryCount;
   private short[] leftOffsets;
   private short[] rowStarts;
   /// <summary>
   /// 精灵的像素宽度
   /// </summary>
   public short[] widths;
   /// <summary>
   /// 精灵的像素高度
   /// </summary>
   public short[] heights;
   private byte[] paletteIndices;
   private int rowBytes;
   private int rowCount;
   private byte[] pixelData;
   private short[][] palettes;
   private int paletteCount;
   public static SpriteSet[] cache = new SpriteSet[32];
   private static byte[] loadFlags = new byte[32];
   /**
    * This decode buffer is shared. A sprite's width times height must fit in tableSize, and two
    * draws must not run at once.
    */
   static short[] pixelBuffer = new short[SpriteSet.tableSize];

   private SpriteSet() {
   }

   public final void draw(Graphics g, int x, int y, int flags, int paletteIndex, int transMode) {
      try {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
         int n = 0;
         int frame = 0;
         int pIdx = 0;
         // Each flip is an XOR: bit 31 with bit 15 gives FLIP_HORIZONTAL and bit 30 with bit 14
         // gives FLIP_VERTICAL. Setting both bits of a pair cancels the flip.
         if (((flags >> 31 & 1) ^ (flags >> 15 & 1)) != 0) {
            n |= 8192;
         }
         if (((flags >> 30 & 1) ^ (flags >> 14 & 1)) != 0) {
            n |= 16384;
         }
         frame = flags;
         // The low 12 bits pick the sheet entry.
         pIdx = flags & 4095;
         int paletteBase = this.paletteIndices[pIdx] << 4;
         int pixelOffset = this.leftOffsets[pIdx];
         // An odd left offset starts mid-byte with a low nibble. If the rest of the width is odd,
         // the last pixel is a lone high nibble. Example: offset 3, width 5 takes the low nibble
         // of byte 1, then bytes 2 and 3 whole.
         boolean incEven = pixelOffset % 2 == 1;
         int n2 = (this.widths[pIdx] - pixelOffset % 2) % 2;
         boolean incOdd = n2 == 1;
         int n4 = this.widths[pIdx] / 2;
         int n5 = this.leftOffsets[pIdx] / 2;
         if (incEven && !incOdd) {
            ++n4;
         }
         int n6 = 0;
         int n7 = 0;
         for (n7 = this.rowStarts[pIdx]; n7 < this.rowStarts[pIdx] + this.heights[pIdx]; ++n7) {
            int incPixel = 0;
            if (incEven) {
               pixelBuffer[n6] = this.palettes[paletteIndex][paletteBase + (this.pixelData[n7 * this.rowBytes + n5] & 15)];
               ++n6;
               incPixel = 1;
            }
            for (; incPixel < n4; ++incPixel) {
               int pt = this.pixelData[n7 * this.rowBytes + incPixel + n5];
               pixelBuffer[n6] = this.palettes[paletteIndex][paletteBase + (pt >> 4 & 15)];
               ++n6;
               pixelBuffer[n6] = this.palettes[paletteIndex][paletteBase + (pt & 15)];
               ++n6;
            }
            if (incOdd) {
               pixelBuffer[n6] = this.palettes[paletteIndex][paletteBase + (this.pixelData[n7 * this.rowBytes + incPixel + n5] >> 4 & 15)];
               ++n6;
            }
         }
         short n8 = this.widths[pIdx];
         short n9 = this.heights[pIdx];
         // Quarter turns from bits 12-13 of flags and of transMode add modulo 4, so 1 plus 3 gives
         // no rotation.
         int n10 = (((frame & 12288) >> 12) + ((transMode & 12288) >> 12)) % 4;
         switch (n10) {
            case 1:
               n |= 0x5A; // 90 degrees
               n8 = this.heights[pIdx];
               n9 = this.widths[pIdx];
               break;
            case 2:
               n |= 0xB4; // 180 degrees
               break;
            case 3:
               n |= 0x10E; // 270 degrees
               n8 = this.heights[pIdx];
               n9 = this.widths[pIdx];
               break;
         }
         // A flipped sprite is shifted left or up by its drawn size, which is the swapped size at
         // 90 and 270 degrees.
         if ((frame & SpriteSet.flipXMask) != 0) {
            x -= n8;
         }
         if ((frame & SpriteSet.flipYMask) != 0) {
            y -= n9;
         }
         // 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB. The scan length is the unrotated width.
         directGraphics.drawPixels(pixelBuffer, true, 0, this.widths[pIdx], x, y, this.widths[pIdx], this.heights[pIdx], n, 4444);
      } catch (Exception ex) {
         System.out.println("Sptset's draw error : " + ex);
      }
   }

   public static final SpriteSet load(int index, boolean load) {
      // Bit 2 marks every request, even one served from the cache. Bit 1 is added only after a
      // successful load with load set.
      SpriteSet.loadFlags[index] = (byte) (SpriteSet.loadFlags[index] | 2);
      if (SpriteSet.cache[index] != null) {
         return SpriteSet.cache[index];
      }
      SpriteSet SpriteSet = new SpriteSet();
      try {
         InputStream fileInputStream;
         // The first byte of the resource is skipped. Each entry then holds a palette index, left
         // offset, first row, width and height.
         GameMIDlet.readByte(fileInputStream = GameMIDlet.openResource("/res/r.bin", index));
         SpriteSet.entryCount = GameMIDlet.readShort(fileInputStream);
         SpriteSet.leftOffsets = new short[SpriteSet.entryCount];
         SpriteSet.rowStarts = new short[SpriteSet.entryCount];
         SpriteSet.widths = new short[SpriteSet.entryCount];
         SpriteSet.heights = new short[SpriteSet.entryCount];
         SpriteSet.paletteIndices = new byte[SpriteSet.entryCount];
         for (int i = 0; i < SpriteSet.entryCount; ++i) {
            SpriteSet.paletteIndices[i] = GameMIDlet.readByte(fileInputStream);
            SpriteSet.leftOffsets[i] = GameMIDlet.readShort(fileInputStream);
            SpriteSet.rowStarts[i] = GameMIDlet.readShort(fileInputStream);
            SpriteSet.widths[i] = GameMIDlet.readByte(fileInputStream);
            boolean incEven = SpriteSet.widths[i] < 0;
            if (incEven) {
               // Width and height are unsigned bytes, 0 to 255.
               SpriteSet.widths[i] += 256;
            }
            SpriteSet.heights[i] = GameMIDlet.readByte(fileInputStream);
            incEven = SpriteSet.heights[i] < 0;
            if (incEven) {
               SpriteSet.heights[i] += 256;
            }
         }
         SpriteSet.paletteCount = GameMIDlet.readByte(fileInputStream);
         int n = GameMIDlet.readByte(fileInputStream);
         // Each palette holds n sub-palettes of 16 colours.
         SpriteSet.palettes = new short[SpriteSet.paletteCount][n << 4];
         for (int j = 0; j < SpriteSet.paletteCount; ++j) {
            for (int k = 0; k < n << 4; ++k) {
               SpriteSet.palettes[j][k] = GameMIDlet.readShort(fileInputStream);
            }
         }
         SpriteSet.rowBytes = GameMIDlet.readShort(fileInputStream);
         SpriteSet.rowCount = GameMIDlet.readShort(fileInputStream);
         // The stored row length counts 4-bit pixels, and two of them fit in a byte.
         SpriteSet.rowBytes /= 2;
         SpriteSet.pixelData = new byte[SpriteSet.rowBytes * SpriteSet.rowCount];
         new DataInputStream(fileInputStream).readFully(SpriteSet.pixelData);
         fileInputStream.close();
      } catch (Exception ex) {
         System.out.println("load spt file error: " + ex);
         // Nothing is cached on failure, so a later call retries.
         return null;
      }
      if (load) {
         SpriteSet.loadFlags[index] = (byte) (SpriteSet.loadFlags[index] | 1);
      }
      SpriteSet.cache[index] = SpriteSet;
      // Set 1 also serves as the HUD and speech bubble sprites.
      if (index == 1) {
         Scene.hudSprites = SpriteSet;
         Scene.dialogSprites = SpriteSet;
      }
      return SpriteSet;
   }
}
