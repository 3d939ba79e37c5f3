/*
 * Starts the game by showing a GameScreen, and supplies little-endian readers and pack-file
 * lookups for the loaders. A pack file starts with a 4-byte entry count followed by one 4-byte
 * offset per entry, measured from the end of that table. openResource returns a stream positioned
 * at one entry, while readResourceBytes copies one entry out.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {

	GameScreen world = new GameScreen(this);
	Display display = Display.getDisplay(this);
	public static Random random;
	/**
	 * These buffers are shared by the static readers, so reads must not overlap across threads,
	 * and each value must be used before the next read.
	 */
	static byte[] byteBuf1 = new byte[1];
	static byte[] byteBuf2 = new byte[2];
	static byte[] byteBuf4 = new byte[4];

	public GameMIDlet() {
		random = new Random();
		random.setSeed(System.currentTimeMillis());
	}

	protected final void pauseApp() {
	}

	protected final void startApp() throws MIDletStateChangeException {
		display.setCurrent(this.world);
	}

	public final void destroyApp(boolean unconditional) {
		this.display.setCurrent(null);
		this.world.stopLoop();
		this.notifyDestroyed();
	}

	public static final byte readByte(InputStream is) throws IOException {
		is.read(byteBuf1);
		return byteBuf1[0];
	}

	/**
	 * Low byte first: the bytes {0x34, 0x12} give 0x1234.
	 */
	public static final short readShort(InputStream is) throws IOException {
		is.read(byteBuf2);
		return (short) ((byteBuf2[1] << 8) | (byteBuf2[0] & 0xFF));
	}

	public static final int readInt(InputStream is) throws IOException {
		is.read(byteBuf4);
		return bytesToInt(byteBuf4, 0, 4);
	}

	public static final int bytesToInt(byte[] bytes, int offset, int length) {
		int value = 0;

		// Little-endian over length bytes. Only the last byte is sign-extended, so {0xFF, 0xFF}
		// with length 2 gives -1.
		for (int i = length - 1; i >= 0; i--) {
			value <<= 8;
			if (i == length - 1)
				value |= bytes[i + offset];
			else
				value |= bytes[i + offset] & 255;
		}
		return value;
	}

	static final InputStream openResource(String dataFile, int resId) {
		InputStream is;
		int i;

		try {
			is = dataFile.getClass().getResourceAsStream(dataFile);
			
			int resCount = readInt(is); 
			// If the id is at or beyond the count, skipCount stays 0 and the stream is returned at
			// the start of the first entry.
			int skipCount = 0;
			
			for (i = 0; i < resCount; i++) {
				if (i == resId) {
					skipCount = readInt(is); // offset of the requested resource
				} else {

					is.read(byteBuf4); // skip this entry's offset
				}
			}
			// Offsets count from the end of the table, which the loop has just read past.
			is.skip(skipCount);
			return is;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Returns null on any failure; the finally block closes the stream in every case.
	 */
	static final byte[] readResourceBytes(String dataFile, int resId) {
		DataInputStream is = null;

		int skipCount = 0;
		int readCount = 0;
		int i;

		try {
			is = new DataInputStream(dataFile.getClass().getResourceAsStream(dataFile));
			is.readFully(byteBuf4);
			
			int resCount = bytesToInt(byteBuf4, 0, 4);
			
			for (i = 0; i < resCount; i++) {

				is.readFully(byteBuf4);
				
				// An entry's length is the next offset minus its own; for example, offsets {0,
				// 120, 300} with resId 1 give 180 bytes.
				if (i == resId)
					skipCount = bytesToInt(byteBuf4, 0, 4);
				else {
					if (i == resId + 1)
						readCount = bytesToInt(byteBuf4, 0, 4) - skipCount;
				}
			}

			is.skip(skipCount);

			// No offset follows the last entry, so it runs to the end of the stream.
			if (resId == resCount - 1) {
				ByteArrayOutputStream rest = new ByteArrayOutputStream();
				byte[] part = new byte[1024];
				for (int n; (n = is.read(part)) > 0;)
					rest.write(part, 0, n);
				return rest.toByteArray();
			}

			byte[] resByteBuf = new byte[readCount];

			is.readFully(resByteBuf);
			return resByteBuf;
		} catch (Exception exception) {
			return null;
		} finally {
			try {
				is.close();
			} catch (Exception exception) {
			}
		}
	}

}
