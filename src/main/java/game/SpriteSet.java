/*
 * Loads sheets of 4-bit palette-indexed pixels and paints sub-rectangles of them as 16-bit
 * ARGB4444 images through the Nokia DirectGraphics API. load reads an entry table (sub-palette,
 * left pixel offset, first row, width, height), the colour palettes and the packed pixel rows, and
 * keeps each sheet in a static cache by index. draw expands one entry row by row into the static
 * pixelBuffer, looking each nibble up in the chosen palette, then hands it to drawPixels with flip
 * and rotation bits taken from its arguments. An entry whose width times height exceeds tableSize
 * overruns the buffer, and that draw ends in the catch.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final public class SpriteSet {

   /**
    * Flag bits that also shift the drawing position left or up by the drawn size.
    */
   public static int flipXMask = 0x80000000;
   public static int flipYMask = 0x40000000;
   public static int tableSize = 5632;
   private short entryCount;
   /**
    * Per-entry pixel column where the entry starts in its rows; an odd value means it starts on a
    * low nibble.
    */
   private short[] leftOffsets;
   /**
    * Per-entry first row in pixelData.
    */
   private short[] rowStarts;
   /** 精灵的像素宽度 */
   public short[] widths;
   /** 精灵的像素高度 */
   public short[] heights;
   /**
    * Per-entry sub-palette, multiplied by 16 to give the entry's first colour.
    */
   private byte[] paletteIndices;
   /**
    * Bytes per packed row, two pixels per byte.
    */
   private int rowBytes;
   private int rowCount;
   private byte[] pixelData;
   /**
    * Colours indexed as palettes[palette][subPalette * 16 + nibble], in ARGB4444.
    */
   private short[][] palettes;
   private int paletteCount;
   public static SpriteSet[] cache = new SpriteSet[32];
   /**
    * Value 2 marks that load was requested for this index, value 1 that it loaded with the load
    * argument true.
    */
   private static byte[] loadFlags = new byte[32];
   static short[] pixelBuffer = new short[SpriteSet.tableSize];

   private SpriteSet() {
   }

   public final void draw(Graphics g, int x, int y, int flags, int paletteIndex, int transMode) {
      try {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
         int manipulation = 0;
         // Bits 31 and 15 each request a horizontal flip and cancel each other when both are set;
         // bits 30 and 14 do the same vertically.
         if (((flags >> 31 & 1) ^ (flags >> 15 & 1)) != 0) {
            manipulation |= DirectGraphics.FLIP_HORIZONTAL;
         }
         if (((flags >> 30 & 1) ^ (flags >> 14 & 1)) != 0) {
            manipulation |= DirectGraphics.FLIP_VERTICAL;
         }
         // The low 12 bits choose the entry; bits 12 and 13 hold a quarter-turn count.
         int entry = flags & 4095;
         int paletteBase = this.paletteIndices[entry] << 4;
         int pixelOffset = this.leftOffsets[entry];
         // startsLow means the first pixel is the low nibble of its byte, and endsHigh that the
         // last is the high nibble of a trailing byte. With offset 3 and width 5, the low nibble
         // of byte 1 comes first, then bytes 2 and 3 as pairs, giving five pixels.
         boolean startsLow = pixelOffset % 2 == 1;
         boolean endsHigh = (this.widths[entry] - pixelOffset % 2) % 2 == 1;
         int byteCount = this.widths[entry] / 2;
         int firstByte = this.leftOffsets[entry] / 2;
         // A row that starts on a low nibble but ends on a full pair begins the pair loop at col
         // 1, so it needs one more step to reach its last byte.
         if (startsLow && !endsHigh) {
            ++byteCount;
         }
         int out = 0;
         // Pixels are written back to back, so each buffer row is exactly widths[entry] long.
         for (int row = this.rowStarts[entry]; row < this.rowStarts[entry] + this.heights[entry]; ++row) {
            int col = 0;
            if (startsLow) {
               pixelBuffer[out] = this.palettes[paletteIndex][paletteBase + (this.pixelData[row * this.rowBytes + firstByte] & 15)];
               ++out;
               col = 1;
            }
            for (; col < byteCount; ++col) {
               int pair = this.pixelData[row * this.rowBytes + col + firstByte];
               pixelBuffer[out] = this.palettes[paletteIndex][paletteBase + (pair >> 4 & 15)];
               ++out;
               pixelBuffer[out] = this.palettes[paletteIndex][paletteBase + (pair & 15)];
               ++out;
            }
            if (endsHigh) {
               pixelBuffer[out] = this.palettes[paletteIndex][paletteBase + (this.pixelData[row * this.rowBytes + col + firstByte] >> 4 & 15)];
               ++out;
            }
         }
         short drawnWidth = this.widths[entry];
         short drawnHeight = this.heights[entry];
         // The quarter turns from flags and from transMode are added modulo 4; 1 and 3 swap the
         // drawn width and height.
         int quarterTurns = (((flags & 12288) >> 12) + ((transMode & 12288) >> 12)) % 4;
         switch (quarterTurns) {
            case 1:
               manipulation |= DirectGraphics.ROTATE_90;
               drawnWidth = this.heights[entry];
               drawnHeight = this.widths[entry];
               break;
            case 2:
               manipulation |= DirectGraphics.ROTATE_180;
               break;
            case 3:
               manipulation |= DirectGraphics.ROTATE_270;
               drawnWidth = this.heights[entry];
               drawnHeight = this.widths[entry];
               break;
         }
         // A flipped sprite is anchored at its right or bottom edge, using the size after
         // rotation.
         if ((flags & SpriteSet.flipXMask) != 0) {
            x -= drawnWidth;
         }
         if ((flags & SpriteSet.flipYMask) != 0) {
            y -= drawnHeight;
         }
         // The scan length is the unrotated width.
         directGraphics.drawPixels(pixelBuffer, true, 0, this.widths[entry], x, y, this.widths[entry], this.heights[entry], manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
      } catch (Exception ex) {
         System.out.println("Sptset's draw error : " + ex);
      }
   }

   public static final SpriteSet load(int index, boolean load) {
      // The request mark is set before the cache check and stays even if reading fails.
      SpriteSet.loadFlags[index] = (byte) (SpriteSet.loadFlags[index] | 2);
      if (SpriteSet.cache[index] != null) {
         return SpriteSet.cache[index];
      }
      SpriteSet set = new SpriteSet();
      try {
         InputStream fileInputStream;
         // The first byte of the resource is read and ignored.
         GameMIDlet.readByte(fileInputStream = GameMIDlet.openResource("/res/r.bin", index));
         set.entryCount = GameMIDlet.readShort(fileInputStream);
         set.leftOffsets = new short[set.entryCount];
         set.rowStarts = new short[set.entryCount];
         set.widths = new short[set.entryCount];
         set.heights = new short[set.entryCount];
         set.paletteIndices = new byte[set.entryCount];
         for (int i = 0; i < set.entryCount; ++i) {
            set.paletteIndices[i] = GameMIDlet.readByte(fileInputStream);
            set.leftOffsets[i] = GameMIDlet.readShort(fileInputStream);
            set.rowStarts[i] = GameMIDlet.readShort(fileInputStream);
            set.widths[i] = GameMIDlet.readByte(fileInputStream);
            // Widths and heights are unsigned bytes, so -1 becomes 255.
            if (set.widths[i] < 0) {
               set.widths[i] += 256;
            }
            set.heights[i] = GameMIDlet.readByte(fileInputStream);
            if (set.heights[i] < 0) {
               set.heights[i] += 256;
            }
         }
         set.paletteCount = GameMIDlet.readByte(fileInputStream);
         int subPalettes = GameMIDlet.readByte(fileInputStream);
         // Each palette holds subPalettes sub-palettes of 16 colours.
         set.palettes = new short[set.paletteCount][subPalettes << 4];
         for (int j = 0; j < set.paletteCount; ++j) {
            for (int k = 0; k < subPalettes << 4; ++k) {
               set.palettes[j][k] = GameMIDlet.readShort(fileInputStream);
            }
         }
         // The stored row length is halved to give bytes per row, and pixelData then takes
         // rowBytes times rowCount bytes read in full.
         set.rowBytes = GameMIDlet.readShort(fileInputStream);
         set.rowCount = GameMIDlet.readShort(fileInputStream);
         set.rowBytes /= 2;
         set.pixelData = new byte[set.rowBytes * set.rowCount];
         new DataInputStream(fileInputStream).readFully(set.pixelData);
         fileInputStream.close();
      } catch (Exception ex) {
         // On a read error nothing is cached and null is returned, so a later call tries again.
         System.out.println("load spt file error: " + ex);
         return null;
      }
      if (load) {
         SpriteSet.loadFlags[index] = (byte) (SpriteSet.loadFlags[index] | 1);
      }
      SpriteSet.cache[index] = set;
      // Set 1 also serves as the HUD and speech bubble sprites.
      if (index == 1) {
         Scene.hudSprites = set;
         Scene.dialogSprites = set;
      }
      return set;
   }
}
