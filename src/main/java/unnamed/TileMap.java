/*
 * Loads a map from binary resource streams into parallel per-tile and per-cell arrays, then keeps
 * a wrapping off-screen TileRenderer image in step with scrolling and paints it. loadMap must run
 * first: it reads tiles, the cell grid and layer bounds, sizes the renderer two cells larger than
 * the viewport and renders it once. scrollX and scrollY then move the renderer offset and redraw
 * only the entering column or row, moving a wrap origin instead of copying pixels. renderView
 * paints the buffer as four shifted copies, then the tiles layer by layer, on the shared
 * GameCanvas.graphics.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	public int tileCount;
	public int width; 
	public int height;
	public int backgroundColor;

	/**
	 * Per-tile arrays, each tileCount long and indexed by tile number; loadMap reads ids, flags,
	 * groups, alternates and offsets from the stream and resets states, counters, timers and
	 * visibility.
	 */
	public int[] tileOffsetX; 
	public int[] tileOffsetY;
	public int[] tileIds; 
	public byte[] tileFlags; 
	/**
	 * Per-cell arrays of length cellCount; cellTiles holds -1 for an empty cell, otherwise a
	 * 12-bit tile number, with the top four bits in cellTransforms and the bin number in
	 * cellBanks.
	 */
	public int[] cellTiles; 
	public int[] cellTransforms;
	public int[] cellBanks; 
	
	public int rows; 
	public int cols;
	public int cellCount;
	public int cellWidth;
	public int cellHeight;
	public int[] tileGroups; 
	public int[] tileAlternates; 
	public int[] tileStates; 
	public boolean[] tileVisible; 
	public int[] tileCounters; 
	public int[] tileTimers; 
	/**
	 * Stays null until loadCellExtras finds a positive flag; then -1 except for listed cells.
	 */
	public int[] cellExtras;

	public BinData currentSprite;

	/**
	 * Four bounds into the tile arrays, with slot 0 fixed at 0 and slot 3 at tileCount; renderView
	 * draws tiles from layerBounds[z-1] up to but excluding layerBounds[z].
	 */
	public int[] layerBounds; 

	public BinProvider resources;
	public ScrollView viewport; 
	public TileRenderer buffer; 
	public Graphics savedGraphics;
	
	public int[] getViewRect() {
		return new int[] { this.viewport.getX(), this.viewport.getY(), this.viewport.getWidth(), this.viewport.getHeight() };
	}

	/**
	 * loadMap reads this by position, so the order color, cellWidth, cellHeight, rows, cols must
	 * stay fixed.
	 */
	public int[] getMapInfo() {
		return new int[] { this.backgroundColor, this.cellWidth, this.cellHeight, this.rows, this.cols };
	}

	public int getViewWidth() { return this.viewport.getViewWidth(); }
	public int getViewHeight() { return this.viewport.getViewHeight(); }

	/**
	 * Ignores indexes outside 0..cellCount-1 and empty cells; the sprite calls take no Graphics
	 * argument, so the target is swapped into the static GameCanvas.graphics and restored
	 * afterwards.
	 */
	public void drawCell(Graphics graphics, int x, int y, int index) { 
		if (index < 0 || index >= this.cellCount) return;
		if (this.cellTiles[index] < 0) return;
		
		this.savedGraphics = GameCanvas.graphics;
		GameCanvas.graphics = graphics;
		
		this.currentSprite = this.resources.getBin(2, this.cellBanks[index]);
		this.currentSprite.getTileImage(this.cellTiles[index]);
		
		// A zero transform takes the plain drawFrame path; any other value is passed on to
		// drawFrameAt.
		if(this.cellTransforms[index] == 0) {
			this.currentSprite.drawFrame(x, y, 20);
		} else {
			this.currentSprite.drawFrameAt(x, y, 0, this.cellTransforms[index]);
		}
		
		GameCanvas.graphics = this.savedGraphics;//恢复到上一次的Graphics
	}

	public TileMap(BinProvider resources, ScrollView viewport) {
		this.resources = resources;
		this.viewport = viewport;
	}

	public void renderView(int x, int y) {
		if (!this.viewport.isVisible(x, y, this.width, this.height)) return;
		
		int dx = this.viewport.toScreenX(x);
		int dy = this.viewport.toScreenY(y);
		
		// Clip width and height shrink so the clip ends at 240 and 320; for dx 200 and width 100
		// the width becomes 40.
		GameCanvas.graphics.setClip(dx, dy, 
				(dx + this.width > 240 ? 240 - dx : this.width), 
				(dy + this.height > 320 ? 320 - dy : this.height));
		
		TileRenderer renderer = this.buffer;
		Graphics graphics = GameCanvas.graphics;
		graphics.setColor(renderer.backgroundColor);
		graphics.fillRect(0, 0, 240, 320);
		// The buffer wraps around, so it is drawn as four copies
		graphics.drawImage(renderer.image, x + renderer.offsetX - renderer.wrapX, y + renderer.offsetY - renderer.wrapY, 20);
		// Column wrapX of the image holds the buffer's left edge; the first copy puts it at
		// offsetX, and this copy shifted by bufferWidth shows columns 0..wrapX-1 after it. With
		// bufferWidth 288 and wrapX 48, copies start at offsetX-48 and offsetX+240.
		graphics.drawImage(renderer.image, x + renderer.offsetX + renderer.bufferWidth - renderer.wrapX, y + renderer.offsetY - renderer.wrapY, 20);
		graphics.drawImage(renderer.image, x + renderer.offsetX - renderer.wrapX, y + renderer.offsetY + renderer.bufferHeight - renderer.wrapY, 20);
		graphics.drawImage(renderer.image, x + renderer.offsetX + renderer.bufferWidth - renderer.wrapX, y + renderer.offsetY + renderer.bufferHeight - renderer.wrapY, 20);

		// Ranges go from slot 3 down to slot 1, each walked backwards, with 3 - z passing 0, 1, 2
		// to drawTile; paintMarks runs after the first range, so later ranges paint over the
		// marks.
		for(int z = 3; z >= 1; z--) {
			for(int n = layerBounds[z] - 1; n >= layerBounds[z-1]; n--) {
				this.viewport.drawTile(x + this.tileOffsetX[n], y + this.tileOffsetY[n], n, 3 - z);
			}	
			
			if(z == 3) {
				GameScreen.gameState.paintMarks();
			}
		}
		
		// Restores the full clip so later drawing on the shared graphics is not cut to the map
		// area.
		GameCanvas.graphics.setClip(0, 0, 240, 320);
	}
	

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}
	
	/**
	 * Needs loadMap first, since cellCount sizes the array; a flag of zero or less leaves
	 * cellExtras untouched. Otherwise two shorts are skipped and entryCount pairs of cell index
	 * and value byte follow.
	 */
	public void loadCellExtras(int index) throws IOException {
		BinData bin = this.resources.getBin(4, 0);
		DataInputStream stream = bin.openStream(index);

		byte availabilityFlag = stream.readByte();

		if(availabilityFlag > 0) {
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			this.cellExtras = new int[this.cellCount];
			for(int n = 0; n < this.cellExtras.length; n++) {
				this.cellExtras[n] = -1;
			}
			
			int entryCount = stream.readUnsignedShort();
			for(int n = 0; n < entryCount; n++) {
				int cellIndex = stream.readUnsignedShort();
				int extraValue = stream.readUnsignedByte(); 
				this.cellExtras[cellIndex] = extraValue;
			}
		}

		stream.close();
	}
	

	/**
	 * Any exception is caught and printed with mapId, so a failed read can leave fields partly
	 * replaced.
	 */
	public void loadMap(int mapId) {
		try {
			BinData bin = this.resources.getBin(0, 0);
			DataInputStream stream = bin.openStream(mapId);
			this.tileCount = stream.readUnsignedShort();
			this.width = stream.readUnsignedShort();
			this.height = stream.readUnsignedShort();
			this.backgroundColor = stream.readInt();
			// Keeps the low 24 bits, the RGB value used by setColor.
			this.backgroundColor &= 0xFFFFFF;

			this.tileIds = new int[this.tileCount]; 
			this.tileFlags = new byte[this.tileCount];
			this.tileGroups = new int[this.tileCount];
			this.tileVisible = new boolean[this.tileCount];
			this.tileStates = new int[this.tileCount];
			this.tileAlternates = new int[this.tileCount];
			this.tileCounters = new int[this.tileCount];
			this.tileTimers = new int[this.tileCount]; 
			this.tileOffsetX = new int[this.tileCount];
			this.tileOffsetY = new int[this.tileCount];

			for(int n = 0; n < this.tileCount; n++) {
				this.tileIds[n] = stream.readUnsignedShort();
				int tileInfo = stream.readUnsignedByte();
				// Only the low five bits of the info byte are kept.
				this.tileFlags[n] = (byte)(tileInfo & 31);
				this.tileGroups[n] = stream.readUnsignedByte();

				this.tileAlternates[n] = -1;
				this.tileStates[n] = 0;
				// A group of 255 has no alternate byte in the stream; reading one anyway would
				// shift every later field.
				if(this.tileGroups[n] != 255) {
					this.tileAlternates[n] = stream.readUnsignedByte();
				}

				this.tileCounters[n] = 0;
				this.tileTimers[n] = -1;
				this.tileVisible[n] = true;

				// Signed offsets relative to the map origin, added to x and y in renderView.
				this.tileOffsetX[n] = stream.readShort(); 
				this.tileOffsetY[n] = stream.readShort(); 
			}

			int storedCellCount = stream.readUnsignedShort();
			byte dataFormat = 0;

			this.cellWidth = 0; 
			this.cellHeight = 0; 
			this.cols = 0; 
			this.rows = 0;

			// Grid size rounds up; width 250 with cellWidth 24 gives 10 columns plus one for the
			// remainder, 11. With no stored cells a 24 by 24 grid is used and every cell stays
			// empty.
			if(storedCellCount > 0) {
				dataFormat = stream.readByte();
				this.cellWidth = stream.readUnsignedByte();
				this.cellHeight = stream.readUnsignedByte();
				this.cols = this.width / this.cellWidth;
				if(this.width % this.cellWidth != 0) ++this.cols;
				this.rows = this.height / this.cellHeight;
				if(this.height % this.cellHeight != 0) ++this.rows;
			} else {
				this.cellWidth = 24;
				this.cellHeight = 24;
				this.cols = this.width / this.cellWidth;
				if(this.width % this.cellWidth != 0) ++this.cols;
				this.rows = this.height / this.cellHeight;
				if(this.height % this.cellHeight != 0) ++this.rows;
			}
			
			this.cellCount = this.cols * this.rows;

			this.cellTiles = new int[this.cellCount]; 
			this.cellBanks = new int[this.cellCount]; 
			this.cellTransforms = new int[this.cellCount]; 
			
			// All cells start empty, so the sparse format need only list filled ones.
			for(int n = 0; n < this.cellCount; n++) {
				this.cellTiles[n] = -1;
			}

			// Format 0 is sparse: cell index, packed short, bank byte. A packed 0x3005 yields
			// transform 3 and tile 5.
			if(dataFormat == 0) {
				for(int n = 0; n < storedCellCount; n++) {
					int cellIndex = stream.readUnsignedShort();
					this.cellTiles[cellIndex] = stream.readUnsignedShort();
					
					this.cellTransforms[cellIndex] = (this.cellTiles[cellIndex] >> 12) & 0xF; 
					this.cellTiles[cellIndex] &= 0xFFF;
					
					this.cellBanks[cellIndex] = stream.readUnsignedByte();
				}
			} else {
				// Non-zero format: every cell is stored in order, 0xFFFF marks an empty cell
				for(int n = 0; n < this.cellCount; n++) {
					this.cellTiles[n] = stream.readUnsignedShort();
					
					// An empty cell has no bank byte after it.
					if(this.cellTiles[n] == 0xFFFF) {
						this.cellTiles[n] = -1;
					} else {
						this.cellTransforms[n] = (this.cellTiles[n] >> 12) & 0xF;
						this.cellTiles[n] &= 0xFFF;
						this.cellBanks[n] = stream.readUnsignedByte();
					}
				}
			}

			int layerCount = stream.readUnsignedByte();
			this.layerBounds = new int[4];
			for(int n = 0; n < this.layerBounds.length; n++) {
				this.layerBounds[n] = -1;
			}

			this.layerBounds[3] = this.tileCount;
			this.layerBounds[0] = 0;

			// Each record's low three bits pick slot 2 minus that value, the rest is the bound;
			// 0x0051 fills slot 1 with 10.
			for(int n = 0; n < layerCount; n++) {
				int layerInfo = stream.readUnsignedShort();
				int layerIndex = layerInfo & 7;
				layerIndex = 2 - layerIndex;
				layerInfo = layerInfo >> 3;
				this.layerBounds[layerIndex] = layerInfo;
			}

			// Missing slots copy the next higher bound, giving an empty range; with no records the
			// bounds become 0, tileCount, tileCount, tileCount.
			for(int n = 2; n >= 1; n--) {
				if(this.layerBounds[n] == -1) {
					this.layerBounds[n] = this.layerBounds[n+1];
				}
			}
	
			for(int n = 0; n < 4; n++) {
				System.out.println("zhedang:" + this.layerBounds[n]);
			}
			
			stream.close();

			// Scroll buffer two cells larger than the view in each direction
			this.buffer = new TileRenderer(this);
			TileRenderer renderer = this.buffer;
			// For a 240-wide view and 24-wide cells this gives 12 columns, bufferWidth 288 and
			// offsetX -24, one spare cell each side.
			int heightInCells = this.viewport.getHeight() / this.cellHeight + 2; 
			int widthInCells = this.viewport.getWidth() / this.cellWidth + 2; 
			int[] viewRect = renderer.map.getViewRect();
			renderer.viewX = viewRect[0];
			renderer.viewY = viewRect[1];
			renderer.viewWidth = viewRect[2];
			renderer.viewHeight = viewRect[3];
			int[] mapInfo = renderer.map.getMapInfo();
			renderer.backgroundColor = mapInfo[0];
			renderer.cellWidth = mapInfo[1];
			renderer.cellHeight = mapInfo[2];
			renderer.mapRows = mapInfo[3];
			renderer.mapCols = mapInfo[4];
			renderer.rowCount = heightInCells;
			renderer.colCount = widthInCells;
			renderer.bufferWidth = renderer.colCount * renderer.cellWidth;
			renderer.bufferHeight = renderer.rowCount * renderer.cellHeight;
			renderer.offsetX = -1 * ((renderer.bufferWidth - renderer.viewWidth) / 2);
			renderer.offsetY = -1 * ((renderer.bufferHeight - renderer.viewHeight) / 2);
			renderer.wrapX = 0;
			renderer.wrapY = 0;
			renderer.firstRow = 0;
			renderer.firstCol = 0;
			// The image is cleared to the background before render fills in the cells.
			renderer.image = Image.createImage(renderer.bufferWidth, renderer.bufferHeight);
			renderer.imageGraphics = renderer.image.getGraphics();
			renderer.imageGraphics.setColor(renderer.backgroundColor);
			renderer.imageGraphics.fillRect(0, 0, renderer.bufferWidth, renderer.bufferHeight);
			this.buffer.render();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage() + " index:" + mapId);
		}
	}
	
	public void refresh() {
		this.buffer.render();
	}

	/**
	 * A positive distance moves content left; the loops can add several columns when one call
	 * scrolls more than a cell. With offsetX -24, viewX 0, viewWidth 240 and bufferWidth 288,
	 * scrolling 30 makes offsetX -54, and since 234 < 240 one column is drawn, leaving offsetX -30
	 * and wrapX 24.
	 */
	public void scrollX(int scrollDistance) {
		TileRenderer renderer = this.buffer;
		renderer.offsetX -= scrollDistance;
		// Bring in a new column on the right while the buffer falls short of the view
		while (renderer.offsetX + renderer.bufferWidth < renderer.viewX + renderer.viewWidth) {
			renderer.drawCells(renderer.firstRow, renderer.firstCol + renderer.colCount, renderer.rowCount, 1);
			renderer.offsetX += renderer.cellWidth;
			renderer.firstCol++;
			renderer.wrapX += renderer.cellWidth;
			renderer.wrapX %= renderer.bufferWidth;
		}
		// Bring in a new column on the left
		while (renderer.offsetX > renderer.viewX) {
			// The new column overwrites the one leaving; bufferWidth is added before the modulo
			// because Java's % keeps the sign, which keeps wrapX non-negative.
			renderer.drawCells(renderer.firstRow, renderer.firstCol - 1, renderer.rowCount, 1);
			renderer.offsetX -= renderer.cellWidth;
			renderer.firstCol--;
			renderer.wrapX -= renderer.cellWidth;
			renderer.wrapX += renderer.bufferWidth;
			renderer.wrapX %= renderer.bufferWidth;
		}
	}

	/**
	 * Same scheme as scrollX applied to rows, offsetY and wrapY; a positive distance moves content
	 * up.
	 */
	public void scrollY(int scrollDistance) {
		TileRenderer renderer = this.buffer;
		renderer.offsetY -= scrollDistance;
		// Bring in a new row at the bottom while the buffer falls short of the view
		while (renderer.offsetY + renderer.bufferHeight < renderer.viewY + renderer.viewHeight) {
			renderer.drawCells(renderer.firstRow + renderer.rowCount, renderer.firstCol, 1, renderer.colCount);
			renderer.offsetY += renderer.cellHeight;
			renderer.firstRow++;
			renderer.wrapY += renderer.cellHeight;
			renderer.wrapY %= renderer.bufferHeight;
		}
		// Bring in a new row at the top
		while (renderer.offsetY > renderer.viewY) {
			renderer.drawCells(renderer.firstRow - 1, renderer.firstCol, 1, renderer.colCount);
			renderer.offsetY -= renderer.cellHeight;
			renderer.firstRow--;
			renderer.wrapY -= renderer.cellHeight;
			renderer.wrapY += renderer.bufferHeight;
			renderer.wrapY %= renderer.bufferHeight;
		}
	}

}
