package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's tile layer. A map in /res/m.bin holds the tile width and height, the map's width and
 * height in tiles (shorts), the sprite set whose frames draw the tiles (a byte), then a frame byte
 * for every tile (0xFF draws nothing) and a collision byte for every tile, row by row.
 *
 * Collision types, as MainActor and Walker read them: 0 empty, 1 solid, 2 a platform stood on
 * from above and passed from below, 3 a slope going down to the right, 4 a ledge the hero grabs,
 * 5 a slope going up to the right, 6 a block that hurts on touch.
 */
public final class TileMap {

	public int tileWidth;
	public int tileHeight;
	private int columns;
	private int rows;
	private byte[] frames;
	private byte[] types;
	private SpriteSet tiles;
	private int viewWidth;
	private int viewHeight;
	private int viewX;
	private int viewY;
	private Image buffer;
	private boolean dirty = true;

	public TileMap(int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	public final void load(int mapId) {
		try {
			DataInputStream in = new DataInputStream(GameMIDlet.openResource("/res/m.bin", mapId));
			tileWidth = GameMIDlet.readShort(in);
			tileHeight = GameMIDlet.readShort(in);
			columns = GameMIDlet.readShort(in);
			rows = GameMIDlet.readShort(in);
			tiles = SpriteSet.load(GameMIDlet.readByte(in), true);
			frames = new byte[columns * rows];
			types = new byte[columns * rows];
			in.readFully(frames);
			in.readFully(types);
			in.close();
		} catch (Exception e) {
			System.out.println("load map err: " + e);
		}
		reset();
	}

	/**
	 * Outside the map every tile is solid, so nothing walks or falls off its edges.
	 */
	public final int tileAt(int x, int y) {
		if (x < 0 || y < 0 || x >= getPixelWidth() || y >= getPixelHeight()) {
			return 1;
		}
		return types[y / tileHeight * columns + x / tileWidth];
	}

	public final int getPixelWidth() {
		return columns * tileWidth;
	}

	public final int getPixelHeight() {
		return rows * tileHeight;
	}

	public final void scrollTo(int x, int y) {
		if (x != viewX || y != viewY) {
			viewX = x;
			viewY = y;
			dirty = true;
		}
	}

	public final void reset() {
		dirty = true;
	}

	public final void paint(Graphics g) {
		if (buffer == null) {
			buffer = Image.createImage(viewWidth, viewHeight);
		}
		if (dirty) {
			Graphics bg = buffer.getGraphics();
			bg.setColor(0);
			bg.fillRect(0, 0, viewWidth, viewHeight);
			for (int row = viewY / tileHeight; row <= (viewY + viewHeight) / tileHeight && row < rows; row++) {
				for (int col = viewX / tileWidth; col <= (viewX + viewWidth) / tileWidth && col < columns; col++) {
					int frame = frames[row * columns + col] & 0xFF;
					if (frame != 0xFF && row >= 0 && col >= 0) {
						tiles.draw(bg, col * tileWidth - viewX, row * tileHeight - viewY, frame, 0, 0);
					}
				}
			}
			dirty = false;
		}
		g.setClip(0, 0, viewWidth, viewHeight);
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void release() {
		frames = null;
		types = null;
		buffer = null;
	}
}
