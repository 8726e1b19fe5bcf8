/*
 * Loads an isometric tile set and a map layout from binary resource streams, keeps the terrain,
 * object and collision grids in static fields, and owns the array of placed actors (GameCanvas
 * instances). loadTileSet must run before loadTileMap, because the map's terrain pass reads
 * tileSolid, tileFlagA and tileKind, and its actor pass reads the sprite definition names. Drawing
 * renders terrain and object images into a wrapping scroll buffer. scroll() moves that buffer in
 * half-cell steps and repaints only the strips that come into view; visible actors are
 * depth-sorted and drawn on top, with an optional zoom and shake. findPath runs a best-first
 * search over the tile grid, scoring nodes by cost so far plus Manhattan distance. blockMask is a
 * finer grid, blockScale cells per tile side, that holds per-cell flag bits.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so a single map is live at a time and a second TileMap instance
 * shares the same grids, images and scroll buffer; only the sprite array, the path-search scratch
 * state and the two extra sprite arrays belong to an instance.
 */
public final class TileMap {
	public MainCanvas owner = null;
	
	/**
	 * When true, every buffer rebuild and edge redraw also calls drawSpritesInRect, which outlines
	 * sprites and the clip rectangles.
	 */
	public static boolean debugDraw = false;
	public static int cellWidth;
	public static int cellHeight;
	/**
	 * Pixel height used for cells; loadTileSet replaces the file's cell height with this value,
	 * and cellPadX/cellPadY start from it.
	 */
	public static int tileSize = 18;
	/**
	 * When false, loadTileSet loads no tile images and drawTile draws nothing, so the terrain
	 * shows only the background fill.
	 */
	public static boolean useImages = true;
	/**
	 * Column and row count of the tile image sheet; loadTileSet expects mapCols * mapRows image
	 * files, one per grid position.
	 */
	public static int mapCols, mapRows;
	/**
	 * The tile-type arrays from here down are indexed by the terrain type stored in cellTile and
	 * hold one entry per tile type read from the tile set.
	 */
	public static boolean[] tileSolid;
	public static byte[] tileIndex;
	public static byte[] tileAlt;
	public static byte[] tileKind;
	public static byte[] tileFlagA;
	public static byte[] tileFlagB;
	public static byte[] tileFlagC;
	/**
	 * The sprite-definition arrays from here down are indexed by actor type, the value loadTileMap
	 * and addSprite use to pick a definition.
	 */
	public static String[] spritePngNames;
	public static String[] spriteDatNames;
	public static boolean[] spriteFlagA;
	public static boolean[] spriteFlagB;
	public static boolean[] spriteFlagC;
	public static boolean[] spriteFlagD;
	public static boolean[] spriteFlagE;
	public static boolean[] spriteFlagF;
	public static boolean[] spriteFlagG;
	public static boolean[] spriteFlagH;
	public static boolean[] spriteFlagI;
	public static short[] spriteParams;
    /**
     * These two arrays are per instance, unlike the static definition arrays beside them, yet they
     * are filled in the same loop and with the same length.
     */
    public byte[] spriteExtraA, spriteExtraB;
	/**
	 * Indexed by ty * mapCols + tx; tileIndex maps a terrain type to a position in this array, and
	 * a slot stays null when its image failed to load.
	 */
	public static Image[] tileImages;
	public static Image[] objImages = null;
	/**
	 * Per-object-id data for multi-cell map objects: image offset, draw anchor, footprint in
	 * tiles, a depth compared against actor elevation, and a row-major mask of the footprint.
	 */
	public static byte[] objOffsetX = null, objOffsetY = null, objAnchorX = null, objWidthTiles = null, objHeightTiles = null, objDepth = null;
	public static int [] objAnchorY = null;
	public static byte[][] objMasks = null;
	public static SpriteAnimator[] objAnims = null;
	
	public static int mapWidth, mapHeight;
	/**
	 * Indexed [y][x]; -128 marks a cell with no object, and any other value is an object id into
	 * the obj arrays.
	 */
	public static byte[][] cellObj;
	public static byte[][] cellTile; //(terrain)
	public static boolean[][] cellBlocked;
	/**
	 * Indexed [x][y], the reverse of the cell grids; holds each node's total score, cost so far
	 * plus heuristic, that findBestOpen minimises.
	 */
	public static int[][] pathCost;
	public GameCanvas[] sprites = null;
	/**
	 * Indexed [x][y][slot]: slots 0 and 1 hold the parent's x and y, slot 2 the cost from the
	 * start, slot 3 the Manhattan distance to the goal, and slot 4 the step cost, always 1.
	 */
	public static byte[][][] pathNodeData;
	public static byte[][] cellSprite;
	/**
	 * Indexed [y][x] at blockScale cells per tile side. Bit 0 (value 1) is blocked, value 4 marks
	 * tileFlagA terrain, 8 marks tileKind 1 terrain, and 16 marks actors whose flagA is set.
	 */
	public static byte[][] blockMask; //collision map

	/**
	 * Index given to the most recently created actor; loadTileMap resets it to -1 and counts it up
	 * per actor, so addSprite continues after the last loaded one.
	 */
	public static int spriteIndex = -1;
	public static Image scrollBuffer;
	/**
	 * Every tile maps to a 3 x 3 block of blockMask cells, and actor block coordinates are tile *
	 * 3 + 1, the centre of that block.
	 */
	public static byte blockScale = 3;
	public static Graphics bufferGraphics;

	/** Size of the scroll buffer in cells */
	public static int bufferCols, bufferRows;
	/** Size of the scroll buffer in pixels */
	public static int bufferWidth = 0, bufferHeight = 0;
	public static boolean showMiniMap = false, useBuffer = true;

	public static int shakeLevel = 0;

	/**
	 * Fixed-size image cache with 200 slots. Keys are filled from slot 0 in order, and the first
	 * null key ends every lookup.
	 */
	public static String[] imageCacheKeys = new String[200];
	public static Image[] imageCacheValues = new Image[200];
	
	/**
	 * Tile the camera was last centred on; viewOffsetX/Y is the pixel translation added to every
	 * map position when drawing.
	 */
	public static int viewTileX, viewTileY;
	public static int viewOffsetX, viewOffsetY;
	/**
	 * Padding subtracted from or added to screen positions in several drawing paths, so map and
	 * actors use the same shifted origin.
	 */
	public static int cellPadX = tileSize, cellPadY = tileSize;
	
	/**
	 * Scratch state for findPath: the start and goal tiles, the loop flags, and the open and
	 * closed node lists, whose counters are kept in step with the vectors.
	 */
	public byte pathStartX, pathStartY, pathGoalX, pathGoalY;
	public boolean pathNotFound, pathSearching;
	public int openCount, closedCount;
	public Vector openList = new Vector();
	public Vector closedList = new Vector();
	public boolean goalBlocked;
	/**
	 * Pixels scrolled since the buffer seam last moved; scroll() resets each one to 0 when it
	 * reaches half a cell in either direction.
	 */
	public static int scrollOldX = 0;
	public static int scrollOldY = 0;

	/**
	 * Set by scroll() just before redrawEdges, which repaints the matching newly exposed strip of
	 * the scroll buffer and clears the flag.
	 */
	public static boolean redrawTop = false;
	public static boolean redrawBottom = false;
	public static boolean redrawRight = false;
	public static boolean redrawLeft = false;
	public static boolean bufferBuilt = false;
    /**
     * Position of the wrap seam inside scrollBuffer; the buffer is treated as a torus, and
     * drawBuffer splits it into four quadrants at this point.
     */
    public static int bufferOriginY = 0;
    public static int bufferOriginX = 0;
	/**
	 * shakeBuffer is the offscreen image used for the zoom effect, shaking routes paint through
	 * it, and shakeScaleX/Y are per-level size steps computed once per effect.
	 */
	public static Image shakeBuffer;
	public static boolean shaking;
	public static int shakeScaleX = -1, shakeScaleY = -1;
	public int dragOffset;
	public static boolean dragging = false;

	public TileMap(MainCanvas owner) {
		this.owner = owner;
	}

	/**
	 * Load map tile set data from .dat file.
	 * Reads terrain tiles, object sprites and sprite definitions.
	 */
	@SuppressWarnings("unchecked")
	public final void loadTileSet(String path) {
		// Returns early without loading anything when GameCanvas reports expiry, leaving any
		// previous tile set in place.
		if (GameCanvas.isExpired())
			return;
		DataInputStream dataStream = null;
		try {
			dataStream = new DataInputStream(GameCanvas.openResource(getClass(), path));
			// Header bytes are read as signed values, so each count or size must fit in 0..127.
			cellWidth = dataStream.readByte();
			cellHeight = dataStream.readByte();
			mapCols = dataStream.readByte();
			mapRows = dataStream.readByte();
			if (useImages) {
				// Image files are named "0" plus the flat index; a missing or unreadable file is
				// skipped silently and leaves a null slot, which drawTile would pass to drawImage.
				tileImages = new Image[mapCols * mapRows];
				for (int tx = 0; tx < mapCols; tx++) {
					for (int ty = 0; ty < mapRows; ty++) {
						try {
							tileImages[ty * mapCols + tx] = Image.createImage(
								"/res/mapdata/" + MainCanvas.mapSet + "/0" + (ty * mapCols + tx) + ".png");
						} catch (Exception ex) {
						}
					}
				}
			}
			
			// The cell height just read from the stream is discarded here; all vertical tile
			// geometry uses tileSize.
			cellHeight = tileSize;
			// Each tile type stores two bytes: an index into tileImages and an alternate value.
			int numTileTypes = dataStream.readByte();
			tileIndex = new byte[numTileTypes];
			tileAlt = new byte[numTileTypes];
			for (int k = 0; k < numTileTypes; k++) {
				tileIndex[k] = dataStream.readByte();
				tileAlt[k] = dataStream.readByte();
			}
				tileSolid = new boolean[numTileTypes];
				tileKind = new byte[numTileTypes];
				tileFlagA = new byte[numTileTypes];
				tileFlagB = new byte[numTileTypes];
				tileFlagC = new byte[numTileTypes];
				byte[] bitbuffer = new byte[numTileTypes];
				for (int k = 0; k < numTileTypes; k++) {
					// The flag word is read as a short but cut to its low byte. Reading from bit 0
					// up: bit 0 is tileFlagB, bit 1 is tileFlagA, bits 2 and 3 are ignored, bits 4
					// and 5 set the kind, bit 6 is tileFlagC and bit 7 is solid. Example: 0x82
					// gives tileFlagA 1, solid true, kind 0.
					bitbuffer[k] = (byte) dataStream.readShort();
					tileFlagB[k] = (byte) (bitbuffer[k] & 1); bitbuffer[k] >>= 1;
					tileFlagA[k] = (byte) (bitbuffer[k] & 1); bitbuffer[k] >>= 1;
					bitbuffer[k] >>= 2;
					byte tmpFlagA = (byte) (bitbuffer[k] & 1); bitbuffer[k] >>= 1;
					byte tmpFlagB = (byte) (bitbuffer[k] & 1); bitbuffer[k] >>= 1;
					tileFlagC[k] = (byte) (bitbuffer[k] & 1); bitbuffer[k] >>= 1;
					tileSolid[k] = (bitbuffer[k] & 1) == 1;
					// Bit 4 outranks bit 5: with both set the kind is 2; with neither, the kind
					// stays at the array default of 0.
					if (tmpFlagA == 1)
						tileKind[k] = 2;
					else if (tmpFlagB == 1)
						tileKind[k] = 1;
				}
				// Object records follow in slot order, and loadObject reads each record's image
				// from the resources and its bytes from this stream.
				int numObjSprites = dataStream.readByte();
				objOffsetX = new byte[numObjSprites];
				objOffsetY = new byte[numObjSprites];
				objAnchorX = new byte[numObjSprites];
				objAnchorY = new int[numObjSprites];
				objMasks = new byte[numObjSprites][];
				objWidthTiles = new byte[numObjSprites];
				objHeightTiles = new byte[numObjSprites];
				objDepth = new byte[numObjSprites];
				objAnims = new SpriteAnimator[numObjSprites];
				objImages = new Image[numObjSprites];
				for (int k = 0; k < numObjSprites; k++) {
					loadObject(dataStream, k);
				}
				// Each sprite definition holds two UTF names followed by nine flag bytes, where a
				// byte of 0 means true. The flags are read in the order A, G, F, E, H, B, C, D, I,
				// and the two extra bytes follow, B before A.
				int numSpriteDefs = dataStream.readByte();
				spritePngNames = new String[numSpriteDefs];
				spriteDatNames = new String[numSpriteDefs];
				spriteFlagA = new boolean[numSpriteDefs];
				spriteFlagB = new boolean[numSpriteDefs];
				spriteFlagC = new boolean[numSpriteDefs];
				spriteFlagD = new boolean[numSpriteDefs];
				spriteFlagE = new boolean[numSpriteDefs];
				spriteFlagF = new boolean[numSpriteDefs];
				spriteFlagG = new boolean[numSpriteDefs];
				spriteFlagH = new boolean[numSpriteDefs];
				spriteFlagI = new boolean[numSpriteDefs];
				spriteParams = new short[numSpriteDefs];
				spriteExtraA = new byte[numSpriteDefs];
				spriteExtraB = new byte[numSpriteDefs];
				for (int k = 0; k < numSpriteDefs; k++) {
					spritePngNames[k] = dataStream.readUTF();
					spriteDatNames[k] = dataStream.readUTF();
					spriteFlagA[k] = dataStream.readByte() == 0;
					spriteFlagG[k] = dataStream.readByte() == 0;
					spriteFlagF[k] = dataStream.readByte() == 0;
					spriteFlagE[k] = dataStream.readByte() == 0;
					spriteFlagH[k] = dataStream.readByte() == 0;
					spriteFlagB[k] = dataStream.readByte() == 0;
					spriteFlagC[k] = dataStream.readByte() == 0;
					spriteFlagD[k] = dataStream.readByte() == 0;
					spriteFlagI[k] = dataStream.readByte() == 0;
					spriteExtraB[k] = dataStream.readByte();
					spriteExtraA[k] = dataStream.readByte();
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// If opening the resource failed, dataStream is still null and the resulting
				// exception is swallowed here.
				dataStream.close();
			} catch (Exception ignored) {
			}
		}
	}

	/** Load a single object sprite's image, offsets and collision mask */
	private void loadObject(DataInputStream stream, int slotIndex) {
		try {
			// Clears the slot before loading, so a failed image load leaves null, which
			// drawObjectImage treats as nothing to draw.
			objImages[slotIndex] = null;
			objAnims[slotIndex] = null;
			objImages[slotIndex] = Image.createImage("/res/mapdata/" + MainCanvas.mapSet + "/b" + slotIndex + ".png");
			objOffsetX[slotIndex] = stream.readByte();
			objOffsetY[slotIndex] = stream.readByte();
			objAnchorX[slotIndex] = stream.readByte();
			// Stored in an int array but read as a signed byte, so the anchor ranges only from
			// -128 to 127.
			objAnchorY[slotIndex] = stream.readByte();
			objWidthTiles[slotIndex] = stream.readByte(); //widthTiles
			objHeightTiles[slotIndex] = stream.readByte(); //heightTiles
			objDepth[slotIndex] = stream.readByte();
			// The mask has one byte per footprint tile, row-major with widthTiles per row; the
			// allocation only fixes the length passed to readBytes, which returns a new array.
			objMasks[slotIndex] = new byte[objWidthTiles[slotIndex] * objHeightTiles[slotIndex]];
			objMasks[slotIndex] = readBytes(stream, objMasks[slotIndex].length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Apply object's collision mask to world collision grid.
	 * Each object defines which tiles it blocks via a mask grid.
	 */
	private void applyObjectMask(int tileX, int tileY, int objId) {
		if (GameCanvas.isLocked())
			return;
		// The footprint starts offsetX tiles left of and offsetY tiles below the placement tile,
		// then fills rows upward and columns rightward. Example: offset (1,0) and a 2 x 2 mask at
		// tile (5,5) covers columns 4-5 on rows 5 and 4.
		int startX = tileX - objOffsetX[objId];
		int startY = tileY + objOffsetY[objId];
		int widthTiles = objWidthTiles[objId];
		int heightTiles = objHeightTiles[objId];
		int rowY = startY;
		for (int row = 0; row < heightTiles; row++) {
			int colX = startX;
			for (int col = 0; col < widthTiles; col++) {
				if (colX >= 0 && colX < mapWidth && rowY >= 0 && rowY < mapHeight) {
					// Assignment, not OR: a mask byte other than 1 clears cellBlocked even where
					// terrain or another object had set it. Cells outside the map are skipped.
					cellBlocked[rowY][colX] = (objMasks[objId][row * widthTiles + col] == 1);
				}
				colX++;
			}
			rowY--;
		}
		// Rescans the whole map after each object, so placing n objects costs n full passes over
		// the grid.
		expandCollision();
	}
    /**
     * Scale tile-based collision map to game-resolution collision mask.
     * Each tile cell is expanded by blockScale cells.
     */
    private static void expandCollision() {
		// Only ORs bit 0 and never clears it, so a tile that becomes unblocked keeps its blocked
		// bits in blockMask until something else clears them.
		int mapSizeX = cellBlocked[0].length;
		int mapSizeY = cellBlocked.length;
		for (int y = 0; y < mapSizeY; y++) {
			for (int x = 0; x < mapSizeX; x++) {
				if (cellBlocked[y][x]) {
					for (int i = 0; i < blockScale * blockScale; i++) {
						// i % blockScale is the row offset and i / blockScale the column offset.
						// Example: tile (2,1) sets rows 3-5 and columns 6-8.
						blockMask[y * blockScale + i % blockScale][x * blockScale + i / blockScale] |= 1;
					}
				}
			}
		}
	}
	/**
	 * Load a map layout and initialize its content.
	 * Builds terrain collision, object collision and the collision mask,
	 * then creates all sprites placed on the map.
	 */
	@SuppressWarnings("unchecked")
	public final void loadTileMap(String mapPath) {
		if (GameCanvas.isLocked())
			return;
		DataInputStream contentStream = null;
		try {
			// Restarting at -1 makes the first loaded actor index 0, matching its position in
			// sprites.
			spriteIndex = -1;
			contentStream = new DataInputStream(GameCanvas.openResource(this.getClass(), mapPath));
			mapWidth = contentStream.readByte();
			mapHeight = contentStream.readByte();
			// pathCost and pathNodeData are allocated x-first, unlike the y-first cell grids
			// below.
			pathCost = new int[mapWidth][mapHeight];
			pathNodeData = new byte[mapWidth][mapHeight][5];
			cellSprite = new byte[mapHeight][mapWidth];
			cellTile = new byte[mapHeight][mapWidth];
			for (int y = 0; y < mapHeight; y++)
				cellTile[y] = readBytes(contentStream, mapWidth);
			cellObj = new byte[mapHeight][mapWidth];
			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					// Sets both grids to the empty marker before objects are placed, since a value
					// of 0 is a valid object id.
					cellObj[y][x] = -128;
					cellSprite[y][x] = -128;
				}
			}
			// Objects are stored as three parallel arrays of equal length, holding every type,
			// then every x, then every y.
			short numStaticObjs = contentStream.readShort();
			cellBlocked = new boolean[mapHeight][mapWidth];
			blockMask = new byte[mapHeight * blockScale][mapWidth * blockScale];
			if (numStaticObjs > 0) {
				byte[] objTypes, tileX, tileY;
				objTypes = readBytes(contentStream, numStaticObjs);
				tileX = readBytes(contentStream, numStaticObjs);
				tileY = readBytes(contentStream, numStaticObjs);
				for (int i = 0; i < numStaticObjs; i++) {
					// Objects are placed before the terrain pass, so a cell already blocked by an
					// object keeps that state instead of taking tileSolid.
					cellObj[tileY[i]][tileX[i]] = objTypes[i];
					applyObjectMask(tileX[i], tileY[i], objTypes[i]);
				}
			}
			//terrain
			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					byte terrainType;
					// A cell with terrain -1, no object and no block becomes blocked. A valid
					// terrain type on an unblocked cell takes its tileSolid value, and tileFlagA
					// terrain also sets value 4 across the cell's mask block.
					if ((terrainType = cellTile[y][x]) == -1 && !cellBlocked[y][x] && cellObj[y][x] == -128)
						cellBlocked[y][x] = true;
					else if (terrainType >= 0 && terrainType < tileSolid.length && !cellBlocked[y][x]) {
						cellBlocked[y][x] = tileSolid[terrainType];
						if (tileFlagA[terrainType] == 1)
							applySpriteMask(x * blockScale, y * blockScale, 4);
					}
					// Kind 1 terrain sets value 8 whether or not the cell is blocked; this runs
					// for every cell with a valid terrain type.
					if (terrainType >= 0 && terrainType < tileSolid.length)
						if (tileKind[terrainType] == 1)
					applySpriteMask(x * blockScale, y * blockScale, 8);
				}
			}
			// Runs after the terrain pass, so blocked terrain also sets bit 0 in blockMask.
			expandCollision();
			// The actor count is a signed byte, and sprites starts with exactly that many slots
			// before followers are appended.
			byte numActors = contentStream.readByte();
			sprites = null;
				if (sprites == null)
					sprites = new GameCanvas[numActors];
			if (numActors > 0) {
				byte[] actorTypes, actorTileX, actorTileY;
				actorTypes = readBytes(contentStream, numActors);
				actorTileX = readBytes(contentStream, numActors);
				actorTileY = readBytes(contentStream, numActors);
				String spritePath = null;
				String pngPath = null;
				for (byte i = 0; i < numActors; i++) {
					byte actorType = actorTypes[i];
					System.out.println(spriteDatNames[actorTypes[i]]);
					spritePath = "/res/sprite/" + spriteDatNames[actorTypes[i]];
					pngPath = "/res/sprite/" + spritePngNames[actorTypes[i]];
					// The loop counter is the actor's index, so storeSprite puts each actor at the
					// same position it was read from.
					GameCanvas iEntry = new GameCanvas(this, i, actorType);
					if (iEntry.effectSprite == null)
						iEntry.effectSprite = new AnimationPlayer("/res/sprite/com_effect.dat",
							loadCachedImage("/res/sprite/com_effect.png"));
					iEntry.tileX = actorTileX[i];
					iEntry.tileY = actorTileY[i];
					// Block coordinates point at the centre of the tile's 3 x 3 mask block: tile
					// (4,2) gives block (13,7).
					iEntry.blockX = iEntry.tileX * blockScale + 1;
					iEntry.blockY = iEntry.tileY * blockScale + 1;
					applySpriteFlags(actorType, iEntry);
					iEntry.activate(true);
					// After the three parallel arrays, each actor's kind byte, state and extra
					// data are read in turn, so this order must match the file layout exactly.
					iEntry.kind = contentStream.readByte();
					System.out.println(spritePath + " " + pngPath);
					// Kinds 39 to 42 get an AnimationPlayer in actionSprite, and every other kind
					// gets a SpriteAnimator in animation; drawing code reads whichever one is
					// non-null.
					if (iEntry.kind == 39 || iEntry.kind == 40 || iEntry.kind == 41 || iEntry.kind == 42)
						iEntry.actionSprite = new AnimationPlayer(spritePath + ".dat",
							loadCachedImage(pngPath + ".png"));
					else
						iEntry.animation = new SpriteAnimator(spritePath + ".dat",
							loadCachedImage(pngPath + ".png"));
					// loadState and loadExtra read further bytes for this actor from the same
					// stream before the next actor's kind byte.
					iEntry.loadState(contentStream);
					iEntry.loadExtra(contentStream);
					storeSprite(iEntry);
					spriteIndex++;
				}
			}
			// Rebuilds sprites as every loaded actor followed by every actor's followers, so
			// followers take part in drawing, updating and lookups from this point on.
			Vector sortList = new Vector();
			for (int i = 0; i < sprites.length; i++)
				sortList.addElement(sprites[i]);
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i].followers != null) {
					for (int k = 0; k < sprites[i].followers.size(); k++)
						sortList.addElement(sprites[i].followers.elementAt(k));
				}
			}
			sprites = new GameCanvas[sortList.size()];
			for (int i = 0; i < sortList.size(); i++)
				sprites[i] = (GameCanvas)sortList.elementAt(i);
		} catch (Exception ex) {
			// A failure returns with the map partly built; the finally block still closes the
			// stream.
			ex.printStackTrace();
			return;
		} finally {
			try {
				contentStream.close();
			} catch (Exception ignored) {
			}
		}
	}
	
	/**
	 * Add a sprite to the map dynamically during gameplay.
	 * @param x 		tile X coordinate
	 * @param y 		tile Y coordinate
	 * @param spriteIndex sprite type index
	 * @param actionId  action/behavior type
	 * @param extra     additional parameter
	 * @return the newly created GameCanvas
	 */
	public final GameCanvas addSprite(int x, int y, int spriteIndex, int actionId, int extra) {
		// The new actor's index continues after the highest one assigned so far, and the cast to
		// byte wraps indexes past 127.
		this.spriteIndex = this.spriteIndex + 1;
		GameCanvas iEntry = new GameCanvas(this, (byte)this.spriteIndex, (byte)spriteIndex);
		String datName = "/res/sprite/" + spriteDatNames[spriteIndex];
		String pngName = "/res/sprite/" + spritePngNames[spriteIndex];
		iEntry.kind = actionId;
		// Kinds 38 to 41 start hidden and keep the extra argument; kind 21 keeps the extra
		// argument in value instead.
		if (iEntry.kind == 39 || iEntry.kind == 41 || iEntry.kind == 40 || iEntry.kind == 38) {
			iEntry.hidden = true;
			iEntry.extra = extra;
		}
		if (actionId == 21)
		iEntry.value = extra;
		iEntry.tileX = x;
		iEntry.tileY = y;
		iEntry.blockX = iEntry.tileX * blockScale + 1;
		iEntry.blockY = iEntry.tileY * blockScale + 1;
		// The kinds that get an actionSprite here (38, 39, 40, 41, 43) differ from the set used
		// when loading a map (39 to 42).
		if (iEntry.kind == 39 || iEntry.kind == 40 || iEntry.kind == 41 || iEntry.kind == 43 || actionId == 38)
			iEntry.actionSprite = new AnimationPlayer(datName + ".dat",
					loadCachedImage(pngName + ".png"));
		else
			iEntry.animation = new SpriteAnimator(datName + ".dat", loadCachedImage(pngName + ".png"));
		// Runs after the tile and kind are set, so the mask marks land on the actor's own tile
		// block, and a kind 21 actor clears it.
		applySpriteFlags(spriteIndex, iEntry);
		iEntry.activate(true);
		// The index is usually one past the array end, so storeSprite grows sprites by one slot
		// and appends the actor.
		storeSprite(iEntry);
		return iEntry;
	}

	/** Convert map position to isometric screen X */
	public static int toScreenX(int tileX, int tileY) {
		// Arguments are in blockMask units (tile * blockScale). Each unit along either axis adds
		// cellWidth / 2 / blockScale pixels: with cellWidth 36 that is 6, so tile (1,0), which is
		// unit (3,0), gives x 18.
		return  tileX * (cellWidth / 2 / blockScale) + tileY * (cellWidth / 2 / blockScale);
	}
	/** Convert map position to isometric screen Y */
	public static int toScreenY(int tileX, int tileY) {
		// mapWidth * cellHeight / 2 lifts the whole map so that x up to the map width stays at or
		// below y 0. Example with cellHeight 18 and mapWidth 10: unit (3,0) gives 90 + 0 - 9 = 81.
		return mapWidth * (cellHeight / 2) + tileY * (cellHeight / 2 / blockScale) - tileX * (cellHeight / 2) / blockScale;
	}
	/** Apply sprite definition flags to a GameCanvas instance */
	private void applySpriteFlags(int spriteIndex, GameCanvas iEntry) {
		// Copies four definition flags onto the actor, then writes blockMask values across the
		// actor's tile block.
		iEntry.flagA = spriteFlagA[spriteIndex];
		iEntry.flagB = spriteFlagB[spriteIndex];
		iEntry.flagC = spriteFlagC[spriteIndex];
		iEntry.flagG = spriteFlagG[spriteIndex];
		// flagC without flagA sets bit 0, so the actor blocks its tile in the mask.
		if (iEntry.flagC && !iEntry.flagA)
			applySpriteMask(iEntry.tileX * blockScale, iEntry.tileY * blockScale, 1);
		// flagA sets value 16.
		if (iEntry.flagA)
			applySpriteMask(iEntry.tileX * blockScale, iEntry.tileY * blockScale, 16);
		// Kind 21 clears every bit of its block. It runs last, so it overrides the two marks
		// above.
		if (iEntry.kind == 21)
			applySpriteMask(iEntry.tileX * blockScale, iEntry.tileY * blockScale, -1);
	}
	/** Store a sprite at its array index, expanding array if needed */
	private void storeSprite(GameCanvas sprite) {
		// An index past the end grows the array by exactly one slot and appends the actor at the
		// end, whatever its index. Otherwise the actor replaces whatever held its slot.
		if (sprite.index >= sprites.length) {
			GameCanvas[] tmpSprites = new GameCanvas[sprites.length + 1];
			System.arraycopy(sprites, 0, tmpSprites, 0, sprites.length);
			sprites = tmpSprites;
			sprites[sprites.length - 1] = sprite;
		} else {
			sprites[sprite.index] = sprite;
		}
	}

	/** Read a byte array from the stream */
	public static final byte[] readBytes(DataInputStream stream, int length) throws Exception {
		byte[] data = new byte[length];
		// readFully blocks until all length bytes arrive and throws EOFException if the stream
		// ends first; a length of 0 returns an empty array.
		stream.readFully(data, 0, length);
		return data;
	}
	
	/** Load and cache an image by path. Cache is pooled globally for reuse. */
	public static Image loadCachedImage(String imagePath) {
		try {
			int cacheIndex = 0;
			// Stops at the first empty key, so cacheIndex ends as either a hit or the first free
			// slot.
			for (int k = 0; k < imageCacheKeys.length; k++) {
				if (imageCacheKeys[k] != null) {
					if (imagePath.equals(imageCacheKeys[k]))
						return imageCacheValues[k];
					cacheIndex++;
				} else
					break;
			}
			// The key is stored before the image loads. If createImage throws, the path stays
			// cached with a null image, and later calls for it return null without retrying. Once
			// all 200 slots are full, this store throws, which is caught and returns null.
			imageCacheKeys[cacheIndex] = imagePath;
			imageCacheValues[cacheIndex] = Image.createImage(imagePath);
			return imageCacheValues[cacheIndex];
		} catch (Exception ex) {
			System.out.println(imagePath);
			ex.printStackTrace();
		}
		return null;
	}
	
	public final void centerOn(int tileX, int tileY, boolean updateTarget) {
		if (updateTarget) {
			viewTileX = tileX;
			viewTileY = tileY;
		}
		resetView();
		// Moves the view so the target tile's screen point lands at screen centre, shifted by the
		// cell padding. With updateTarget false, it re-centres on the last stored tile.
		viewOffsetY -= toScreenY(viewTileX * blockScale, viewTileY * blockScale) - (MainCanvas.screenHeight >> 1) - cellPadY;
		viewOffsetX -= toScreenX(viewTileX * blockScale, viewTileY * blockScale) - (MainCanvas.screenWidth >> 1) + (cellPadX << 1);
		// Clears the first 240 x 320 pixels of the scroll buffer to the background colour;
		// drawMapLayers repaints it fully on the next frame because resetView cleared bufferBuilt.
		if (bufferGraphics != null) {
			bufferGraphics.setColor(0x00051518);
			bufferGraphics.fillRect(0, 0, 240, 320);
		}
	}
	
	private void resetView() {
		// Returns every piece of scroll state to its start, so the buffer seam, the sub-step
		// counters and any pending edge redraws are all discarded.
		viewOffsetX = 0;
		viewOffsetY = 0;
		scrollOldX = 0;
		scrollOldY = 0;
		redrawTop = false;
		redrawBottom = false;
		redrawRight = false;
		redrawLeft = false;
		bufferBuilt = false;
		bufferOriginY = 0;
		bufferOriginX = 0;
		bufferGraphics = null;
		bufferCols = 0;
		bufferRows = 0;
		// initBuffer keeps the existing scrollBuffer image if there is one, and only recomputes
		// its cell counts, seam and Graphics.
		initBuffer();
	}
	
	public final void start() {
		MainCanvas.gameUi.setMenuState((byte) 6);
		MainCanvas.setScreenState(0);
		// Both start and stop switch screens before unload, which needs sprites to be non-null.
		unload();
	}

	public final void stop() {
		MainCanvas.goToTitle();
		unload();
	}

	/**
	 * Drops tile and object images and the scroll buffer, so loadTileSet must run again before the
	 * next map is drawn.
	 */
	public final void unload() {
		if (MainCanvas.gameUi.sound != null)
			MainCanvas.gameUi.sound.resetCurrent();
		tileImages = null;
		objImages = null;
		objAnims = null;
		scrollBuffer = null;
		GameCanvas.resetCounters();
		// Releases each actor's resources, but leaves the sprites array itself in place.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null)
				sprites[i].release();
		}
		// Empties the whole image cache so later loadCachedImage calls reload from resources.
		for (int i = 0; i < imageCacheKeys.length; i++) {
			imageCacheKeys[i] = null;
			imageCacheValues[i] = null;
		}
		SpriteAnimator.clearCache();
		AnimationPlayer.clearCache();
		System.gc();
	}
	
	public static void initBuffer() {
		// Rounds up to whole cells so the buffer covers the screen. Example with a 240 x 320
		// screen and 36 x 18 cells: 7 columns (252 px) and 18 rows (324 px), with the seam
		// starting at (108, 162).
		bufferCols = MainCanvas.screenWidth / cellWidth + ((MainCanvas.screenWidth % cellWidth > 0) ? 1 : 0);
		bufferRows = MainCanvas.screenHeight / cellHeight + ((MainCanvas.screenHeight % cellHeight > 0) ? 1 : 0);
		if (scrollBuffer == null)
			scrollBuffer = Image.createImage(bufferCols * cellWidth , bufferRows * cellHeight);
		// The seam starts mid-buffer; scroll() then moves it in half-cell steps and wraps it at 0
		// and the buffer size.
		bufferOriginX = (bufferCols >> 1) * cellWidth;
		bufferOriginY = (bufferRows >> 1) * cellHeight;
		bufferGraphics = scrollBuffer.getGraphics();
	}
	public GameCanvas[] visibleSprites = new GameCanvas[30];
	/**
	 * Scan all sprites and collect those visible on screen.
	 * Uses viewport culling to avoid drawing off-screen entities.
	 * Sprites of some kinds are always collected.
	 */
	public final void updateVisibleSprites(boolean sortEnabled) {
		if (GameCanvas.isExpired())
			return;
		if (sprites == null)
			return;
		// The scratch array holds up to 100 collected actors, and the result is packed to the
		// exact count below.
		visibleSprites = new GameCanvas[100];
		int collectCount = 0;
		for (int i = 0; i < sprites.length; i++) {
			// Kinds 34, 35, 39, 40 and 41 are collected even when off screen, and kind 100 is
			// never collected, even when visible.
			if (sprites[i] != null && (isSpriteVisible(sprites[i]) || sprites[i].kind == 41 || sprites[i].kind == 40 || sprites[i].kind == 34 || sprites[i].kind == 35 || sprites[i].kind == 39) && !(sprites[i].kind == 100)) {
				visibleSprites[collectCount] = sprites[i];
				collectCount++;
			}
		}
		GameCanvas[] packedSprites = new GameCanvas[collectCount];
		for (int k = 0; k < packedSprites.length; k++)
			packedSprites[k] = visibleSprites[k];
		visibleSprites = packedSprites;
		// Sorting sets the draw order, so without it actors draw in array order whatever their
		// depth.
		if (sortEnabled)
			visibleSprites = sortSprites(visibleSprites);
	}
	private void redrawEdges() {
		// Each strip is drawn in two pieces split at the seam, because the buffer wraps. Each
		// piece draws terrain and then objects into one clip rectangle, and the offsets map that
		// part of the buffer back to map positions.
		if (redrawBottom) {
			drawTileRegion(bufferGraphics, bufferOriginX, bufferOriginY, bufferWidth - bufferOriginX, cellHeight, bufferOriginX - scrollOldX, bufferOriginY);
			drawObjectsLayer(bufferGraphics, bufferOriginX, bufferOriginY, bufferWidth - bufferOriginX, cellHeight, bufferOriginX - scrollOldX, bufferOriginY);
			if (debugDraw)
				drawSpritesInRect(bufferGraphics, bufferOriginX, bufferOriginY, bufferWidth - bufferOriginX, cellHeight, bufferOriginX - scrollOldX, bufferOriginY);
			drawTileRegion(bufferGraphics, 0, bufferOriginY, bufferOriginX, cellHeight, -(bufferWidth - bufferOriginX + scrollOldX), bufferOriginY);
			drawObjectsLayer(bufferGraphics, 0, bufferOriginY, bufferOriginX, cellHeight, -(bufferWidth - bufferOriginX + scrollOldX), bufferOriginY);
			if (debugDraw)
				drawSpritesInRect(bufferGraphics, 0, bufferOriginY, bufferOriginX, cellHeight, -(bufferWidth - bufferOriginX + scrollOldX), bufferOriginY);
			redrawBottom = false;
		}
		if (redrawRight) {
			drawTileRegion(bufferGraphics, bufferOriginX, bufferOriginY, cellWidth, bufferHeight - (bufferOriginY), bufferOriginX, bufferOriginY - scrollOldY);
			drawObjectsLayer(bufferGraphics, bufferOriginX, bufferOriginY, cellWidth, bufferHeight - (bufferOriginY), bufferOriginX, bufferOriginY - scrollOldY);
			if (debugDraw)
				drawSpritesInRect(bufferGraphics, bufferOriginX, bufferOriginY, cellWidth, bufferHeight - (bufferOriginY), bufferOriginX, bufferOriginY - scrollOldY);
			drawTileRegion(bufferGraphics, bufferOriginX, 0, cellWidth, bufferOriginY, bufferOriginX, -(bufferHeight - bufferOriginY + scrollOldY));
			drawObjectsLayer(bufferGraphics, bufferOriginX, 0, cellWidth, bufferOriginY, bufferOriginX, -(bufferHeight - bufferOriginY + scrollOldY));
			if (debugDraw)
				drawSpritesInRect(bufferGraphics, bufferOriginX, 0, cellWidth, bufferOriginY, bufferOriginX, -(bufferHeight - bufferOriginY + scrollOldY));
			redrawRight = false;
		}
		if (redrawTop) {
			// The top and left branches refresh the buffer size first; the bottom and right
			// branches use the values drawBuffer last stored.
			bufferWidth = scrollBuffer.getWidth();
			bufferHeight = scrollBuffer.getHeight();
			drawTileRegion(bufferGraphics, 0, bufferOriginY - cellHeight, bufferOriginX, cellHeight, -(bufferWidth - (bufferOriginX) + scrollOldX), -(bufferHeight - (bufferOriginY)));
			drawObjectsLayer(bufferGraphics, 0, bufferOriginY - cellHeight, bufferOriginX, cellHeight, -(bufferWidth - (bufferOriginX) + scrollOldX), -(bufferHeight - (bufferOriginY)));
			if (debugDraw)
				drawSpritesInRect(bufferGraphics, 0, bufferOriginY - cellHeight, bufferOriginX, cellHeight, -(bufferWidth - (bufferOriginX) + scrollOldX), -(bufferHeight - (bufferOriginY)));
			drawTileRegion(bufferGraphics, bufferOriginX, bufferOriginY - cellHeight, bufferWidth - bufferOriginX, cellHeight, bufferOriginX - scrollOldX, -(bufferHeight - bufferOriginY));
			drawObjectsLayer(bufferGraphics, bufferOriginX, bufferOriginY - cellHeight, bufferWidth - bufferOriginX, cellHeight, bufferOriginX - scrollOldX, -(bufferHeight - bufferOriginY));
			if (debugDraw)
				drawSpritesInRect(bufferGraphics, bufferOriginX, bufferOriginY - cellHeight, bufferWidth - bufferOriginX, cellHeight, bufferOriginX - scrollOldX, -(bufferHeight - bufferOriginY));
			redrawTop = false;
		}
		if (redrawLeft) {
			bufferWidth = scrollBuffer.getWidth();
			bufferHeight = scrollBuffer.getHeight();
			drawTileRegion(bufferGraphics, bufferOriginX - cellWidth, 0, cellWidth, bufferOriginY, -(bufferWidth - (bufferOriginX)), -(bufferHeight - (bufferOriginY) + scrollOldY));
			drawObjectsLayer(bufferGraphics, bufferOriginX - cellWidth, 0, cellWidth, bufferOriginY, -(bufferWidth - (bufferOriginX)), -(bufferHeight - (bufferOriginY) + scrollOldY));
			if (debugDraw)
				drawSpritesInRect(bufferGraphics, bufferOriginX - cellWidth, 0, cellWidth, bufferOriginY, -(bufferWidth - (bufferOriginX)), -(bufferHeight - (bufferOriginY) + scrollOldY));
			drawTileRegion(bufferGraphics, bufferOriginX - cellWidth, bufferOriginY, cellWidth, bufferHeight - bufferOriginY, -(bufferWidth - bufferOriginX), bufferOriginY - scrollOldY);
			drawObjectsLayer(bufferGraphics, bufferOriginX - cellWidth, bufferOriginY, cellWidth, bufferHeight - bufferOriginY, -(bufferWidth - bufferOriginX), bufferOriginY - scrollOldY);
			if (debugDraw)
				drawSpritesInRect(bufferGraphics, bufferOriginX - cellWidth, bufferOriginY, cellWidth, bufferHeight - bufferOriginY, -(bufferWidth - bufferOriginX), bufferOriginY - scrollOldY);
			redrawLeft = false;
		}
	} 
	
	public final boolean isSpriteVisible(GameCanvas sprite) {
		if (sprite != null) {
			// The frame box used is from spriteX - width - 4 to spriteX + 4 horizontally, and the
			// same with height vertically. It counts as visible if that box touches the 240 x 320
			// screen. Example: spriteX 250 with width 20 gives 226..254, which is visible.
			int spriteX = sprite.screenX + viewOffsetX + cellPadX;
			int spriteY = sprite.screenY + viewOffsetY - cellPadY;
			int frameWidth = 0, frameHeight = 0;
				if (sprite.animation == null) {
					if (sprite.actionSprite != null) {
						frameWidth = sprite.actionSprite.sprite.getExtent(sprite.actionSprite.frameId)[0];
						frameHeight = sprite.actionSprite.sprite.getExtent(sprite.actionSprite.frameId)[1];
					}
				} else {
					frameWidth = sprite.animation.frameSet.getExtent(sprite.animation.frameId)[0];
					frameHeight = sprite.animation.frameSet.getExtent(sprite.animation.frameId)[1];
				}
				// An actor with neither animation nor actionSprite has zero extents and is tested
				// as a point with a 4-pixel margin.
				if (spriteX - frameWidth - 4 <= 240 && spriteY - frameHeight - 4 <=  320 && spriteX - frameWidth - 4 + frameWidth + 2 * 4 >= 0 && spriteY - frameHeight - 4 + frameHeight + 2 * 4 >= 0)
					return true;
				return false;
		}
		return false;
	}

	public static void resetDrawState() {
		shakeBuffer = null;
		shaking = false;
		shakeLevel = 0;
		shakeScaleX = -1;
		shakeScaleY = -1;
	}

	private static Graphics getOffscreenGraphics() {
		// Runs while shakeLevel is positive: it computes the scale steps once per effect, lowers
		// the level, and creates a smaller buffer each frame. At level 0 the final 120 x 160
		// buffer is reused.
		if (shakeBuffer == null || shakeLevel > 0) {
			if (shakeScaleX == -1 && shakeScaleY == -1) {
				// Example with level 3: steps of 40 and 53. After the decrement to level 2 the
				// buffer is 200 x 266.
				shakeScaleX = 240 / (shakeLevel << 1);
				shakeScaleY = 320 / (shakeLevel << 1);
			}
			// The decrement happens before the size is used, so the largest buffer built is one
			// step smaller than the starting level.
			shakeLevel -= 1;
			shakeBuffer = Image.createImage(120 + shakeLevel * shakeScaleX, 160 + shakeLevel * shakeScaleY);
		}
		return shakeBuffer.getGraphics();
	}

	private static void drawOffscreen(Graphics graphics) {
		if (shakeBuffer != null)
			FadeImage.drawScaled(graphics, shakeBuffer, 240, 320);
	}

	public final void paint(Graphics graphics) {
		Graphics dstGraphics = null;
		if (shaking) {
			dstGraphics = getOffscreenGraphics();
			// Shifts the 240 x 320 scene so its centre lands on the buffer centre. At level 0 the
			// shift is (-60, -80) into a 120 x 160 buffer, which drawOffscreen then stretches to
			// 240 x 320, a 2x zoom.
			dstGraphics.translate(-60 + shakeLevel * shakeScaleX / 2, -80 + shakeLevel * shakeScaleY / 2);
		} else
			dstGraphics = graphics;
		updateShake();
		// Fills the whole frame first, so areas the map doesn't cover show a flat colour.
		dstGraphics.setColor(333080);
		dstGraphics.fillRect(0, 0, 240, 320);
		drawMapLayers(dstGraphics);
		// Marks the player's move target once the target timer reaches 10; targetOffset lifts the
		// marker so it bobs.
		if (MainCanvas.playerUnit != null && GameCanvas.targetVisible && GameCanvas.targetTimer >= 10)
			dstGraphics.drawImage(MainCanvas.greenTile, toScreenX(MainCanvas.playerUnit.moveTarget[0] * blockScale, MainCanvas.playerUnit.moveTarget[1] * blockScale) + viewOffsetX, toScreenY(MainCanvas.playerUnit.moveTarget[0] * blockScale, MainCanvas.playerUnit.moveTarget[1] * blockScale) + viewOffsetY - cellPadY - cellPadY / 2 - GameCanvas.targetOffset, 0);
		// In spell mode without an attack range, a marker sits under the player, unless the player
		// is hidden or its linked actor is in phase 3.
		if (MainCanvas.spellMode && MainCanvas.attackRange == null && !MainCanvas.playerUnit.hidden
				&& (MainCanvas.playerUnit.linkedActor == null || MainCanvas.playerUnit.linkedActor.phase != 3)) {
			dstGraphics.drawImage(MainCanvas.greenTile, toScreenX(MainCanvas.playerUnit.tileX * blockScale, MainCanvas.playerUnit.tileY * blockScale) + viewOffsetX, toScreenY(MainCanvas.playerUnit.tileX * blockScale, MainCanvas.playerUnit.tileY * blockScale) + viewOffsetY - cellPadY - cellPadY / 2, 0);
		}
		// Actors are drawn after the map and markers so they cover both.
		drawSprites(dstGraphics);
		resetClip(dstGraphics);
		if (showMiniMap)
			drawMiniMap(dstGraphics);
		// The zoomed frame reaches the real Graphics only here, after everything has been drawn
		// offscreen.
		if (shaking)
			drawOffscreen(graphics);
	}

	/**
	 * Render all visible sprites in their sorted order.
	 * Each sprite's animation and UI overlays are drawn at its screen position.
	 */
	private void drawSprites(Graphics g) {
		// Nothing is drawn when there is no player unit. Hidden actors are skipped, but their
		// slots are still cleared.
		for (int i = 0; i < visibleSprites.length; i++) {
			if (visibleSprites[i] != null && MainCanvas.playerUnit != null) {
				if (visibleSprites[i] != null && !visibleSprites[i].hidden) {
					drawSprite(g, visibleSprites[i], true);
				}
				visibleSprites[i] = null;
			}
		}
		// Replaces the list with an empty one after drawing, so updateVisibleSprites must run
		// again before the next paint or no actors appear.
		visibleSprites = new GameCanvas[100];
	}
	
	private void drawSprite(Graphics g, GameCanvas spr, boolean facePanels) {
		// Actors with tile -1 on either axis are off the map and skip drawing.
		if (spr.tileX != -1 && spr.tileY != -1) {
			int drawX = spr.screenX + viewOffsetX + cellPadX;
			int drawY = spr.screenY + viewOffsetY - cellPadY + shakeOffset;
			// The current frame's size defines the box in which map objects are redrawn over the
			// actor; an actor without animation must have an actionSprite here.
			int frameWidth = 0, frameHeight = 0;
				if (spr.animation == null) {
					frameWidth = spr.actionSprite.sprite.getExtent(spr.actionSprite.frameId)[0];
					frameHeight = spr.actionSprite.sprite.getExtent(spr.actionSprite.frameId)[1];
				} else {
					frameWidth = spr.animation.frameSet.getExtent(spr.animation.frameId)[0];
					frameHeight = spr.animation.frameSet.getExtent(spr.animation.frameId)[1];
				}
			spr.drawActor(g, 0, drawX, drawY);
			// Kinds 0 and 28 get a health bar 20 pixels left of and 44 pixels above the draw
			// point.
			if (spr.kind == 0 || spr.kind == 28)
				spr.drawHealthBar(g, drawX - 20, drawY - 32 - 12);
			// redraw map objects that stand in front of the sprite
			if (facePanels)
				drawObjectsInFront(g, drawX - frameWidth - 4, drawY + spr.elevation - frameHeight - 4, frameWidth + 2 * 4 + (int)(1.25F * 4), frameHeight + 2 * 4 + 1 * 4, -tileSize, -tileSize, spr);
				resetClip(g);
				return;
		}
	}
	
	/**
	 * Debug path: outlines each eligible actor in black and the clip rectangle in yellow, then
	 * redraws the actor clipped to that rectangle when the two overlap.
	 */
	private void drawSpritesInRect(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int offsetX, int offsetY) {
		resetClip(g);
		if (visibleSprites == null)
			visibleSprites = sprites;
			int screenX, screenY, spriteSX;
			screenY = spriteSX = screenX = 0;
		for (int i = 0; i < visibleSprites.length; i++) {
			// Only actors whose definition has flagD and whose busyTimer is 0 are handled, and
			// each must have a SpriteAnimator, since its frame set is read directly.
			if (isSpriteVisible(visibleSprites[i]) && spriteFlagD[visibleSprites[i].typeIndex] && visibleSprites[i].busyTimer == 0) {
				resetClip(g);
				g.setColor(0);
				screenX = visibleSprites[i].screenX + viewOffsetX + offsetX + cellPadX;
				screenY = visibleSprites[i].screenY + viewOffsetY + offsetY - 8 - cellPadY;
				spriteSX = visibleSprites[i].animation.frameSet.getExtent(visibleSprites[i].animation.frameId)[0];
				g.drawRect(screenX, screenY, spriteSX, visibleSprites[i].animation.frameSet.getExtent(visibleSprites[i].animation.frameId)[1]);
				g.setColor(0x00ffFF00);
				g.drawRect(clipX, clipY, clipWidth, clipHeight);
				if (screenX + spriteSX >= clipX && screenY + spriteSX >= clipY && screenX <= clipX + clipWidth && screenY <= clipY + clipHeight) {
					System.out.println("aaaaaaaaaaaa");
					visibleSprites[i].animation.frameSet.setClip(clipX, clipY, clipWidth, clipHeight);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					drawSprite(g, visibleSprites[i], false);
					visibleSprites[i].animation.frameSet.setClip(0, 0, 1000, 1000);
					resetClip(g);
				}
			}
		}
	}
	
	/**
	 * Redraws map objects that should cover the given actor. It walks every tile in the same order
	 * as the terrain pass, and drawObjectImage clips each object to the actor's box.
	 */
	private void drawObjectsInFront(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int scrollOffsetX, int scrollOffsetY, GameCanvas excludeSprite) {
		if (GameCanvas.isLocked())
			return;
		resetClip(g);
		// Starts from the screen point of the map's right corner; each column moves half a cell
		// left and down, and each row within it half a cell right and down.
		int baseX = viewOffsetX + toScreenX(mapWidth * blockScale, 0) + scrollOffsetX;
		int baseY = viewOffsetY + toScreenY(mapWidth * blockScale, 0) + scrollOffsetY;
		int tileHalfW = cellWidth / 2, tileHalfH = cellHeight / 2;
		int screenX = baseX, screenY = baseY;
		int objTypeId = 0;
		for (int bx = mapWidth - 1; bx > -1; bx--) {
			int cellX = screenX, cellY = screenY;
			for (int by = 0; by < mapHeight; by++) {
				objTypeId = cellObj[by][bx];
				// Depth key is blockY + mapWidth * blockScale - blockX, the same base key
				// sortSprites uses. Example with mapWidth 10: an object at tile (2,5), cell
				// (7,16), scores 39 against an actor at block (13,10) scoring 27, so the object is
				// drawn over the actor.
				int spriteCellX = bx * blockScale + 1;
				int spriteCellY = by * blockScale + 1;
				boolean shouldDraw =
					spriteCellY + (mapWidth * blockScale) - spriteCellX >
					(excludeSprite.blockY + (mapWidth * blockScale)) - excludeSprite.blockX;
				// Skips the object on the actor's own tile, and any object whose depth is not
				// greater than the negated elevation, so raised actors are covered by fewer
				// objects.
				if (objTypeId != -128 && shouldDraw !=
					false && (excludeSprite == null || ((excludeSprite.tileX != bx || excludeSprite.tileY != by) &&  objDepth[objTypeId] > -excludeSprite.elevation)))
					drawObjectImage(g, cellX, cellY + shakeOffset, objTypeId, clipX, clipY, clipWidth, clipHeight);
				cellX += tileHalfW;
				cellY += tileHalfH;
			}
			screenX -= tileHalfW;
			screenY += tileHalfH;
		}
	}
	
	/** Draw the full tilemap layer pipeline: map tiles, movement range, attack range */
	private void drawMapLayers(Graphics g) {
		// The full buffer paint happens once after each view reset; afterwards only scroll() edge
		// redraws update it.
		if (!bufferBuilt) {
			rebuildBuffer();
			bufferBuilt = true;
		}
		drawBuffer(g);
		// Spell mode draws green move markers and red attack markers, then objects again across
		// the whole screen so they cover the markers.
		if (MainCanvas.spellMode && MainCanvas.moveRange != null) {
			drawMarkers(g, MainCanvas.moveRange, 0);
			drawMarkers(g, MainCanvas.attackRange, 1);
			drawObjectsLayer(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, -cellPadX, -cellPadY);
		}
	}
	
	/**
	 * Draws the wrapping buffer as four clipped quadrants around the seam, shifted by the sub-step
	 * scroll counters and the padding; shakeOffset moves every quadrant vertically.
	 */
	private static void drawBuffer(Graphics graphics) {
		if (scrollBuffer == null)
			return;
		bufferWidth = scrollBuffer.getWidth();
		bufferHeight = scrollBuffer.getHeight();
		int bufX, bufY;
		bufX = -bufferOriginX + scrollOldX - cellPadX;
		bufY = -bufferOriginY + scrollOldY - cellPadY;
		// The first two quadrants are filled with a solid colour before the image is drawn, so any
		// clip area the image leaves uncovered shows that colour.
		graphics.setClip(0, shakeOffset, bufferWidth - bufferOriginX + scrollOldX, bufferHeight - bufferOriginY + scrollOldY);
		graphics.setColor(0x00aaAAAA);
		graphics.fillRect(0, shakeOffset, bufferWidth - bufferOriginX + scrollOldX, bufferHeight - bufferOriginY + scrollOldY);
		graphics.drawImage(scrollBuffer, bufX, bufY + shakeOffset, 0);
		bufX = bufferWidth - bufferOriginX + scrollOldX - cellPadX;
		bufY = -bufferOriginY + scrollOldY - cellPadY;
		graphics.setClip(bufX, shakeOffset, bufferOriginX + scrollOldX + cellWidth, bufferHeight - bufferOriginY + scrollOldY);
		graphics.setColor(16776960);
		graphics.fillRect(bufX, shakeOffset, bufferOriginX + scrollOldX, bufferHeight - bufferOriginY + scrollOldY);
		graphics.drawImage(scrollBuffer, bufX, bufY + shakeOffset, 0);
		bufX = bufferWidth - bufferOriginX + scrollOldX - cellPadX;
		bufY = bufferHeight - bufferOriginY + scrollOldY - cellPadY;
		graphics.setClip(bufX, bufY + shakeOffset, bufferOriginX + scrollOldX + cellWidth, bufferOriginY + scrollOldY);
		graphics.drawImage(scrollBuffer, bufX, bufY + shakeOffset, 0);
		bufX = -bufferOriginX + scrollOldX - cellPadX;
		bufY = bufferHeight - bufferOriginY + scrollOldY - cellPadY;
		graphics.setClip(0, bufY + shakeOffset, bufferWidth - bufferOriginX + scrollOldX, bufferOriginY + scrollOldY);
		graphics.drawImage(scrollBuffer, bufX, bufY + shakeOffset, 0);
		resetClip(graphics);
	}
	/**
	 * Fills the buffer with the background, then paints its four quadrants around the seam. Each
	 * quadrant's offsets choose the map area that will appear there once drawBuffer wraps the
	 * image.
	 */
	private void rebuildBuffer() {
		bufferWidth = scrollBuffer.getWidth();
		bufferHeight = scrollBuffer.getHeight();
		bufferGraphics.setColor(0x00051518);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
		// Top-left quadrant: the offsets shift the map left and up by the buffer's right and
		// bottom spans, since this part appears after the wrap.
		drawTileRegion(bufferGraphics, 0, 0, bufferOriginX, bufferOriginY, -(bufferWidth - bufferOriginX), -(bufferHeight - bufferOriginY));
		drawObjectsLayer(bufferGraphics, 0, 0, bufferOriginX, bufferOriginY, -(bufferWidth - bufferOriginX), -(bufferHeight - bufferOriginY));
		if (debugDraw)
			drawSpritesInRect(bufferGraphics, 0, 0, bufferOriginX, bufferOriginY, -(bufferWidth - bufferOriginX), -(bufferHeight - bufferOriginY));
		bufferGraphics.setColor(0x0000ff00);
		bufferGraphics.fillRect(bufferOriginX + bufferOriginX, 0 - (bufferHeight - bufferOriginY), bufferWidth - bufferOriginX, bufferOriginY);
		drawTileRegion(bufferGraphics, bufferOriginX, 0, bufferWidth - bufferOriginX, bufferOriginY, bufferOriginX, -(bufferHeight - bufferOriginY));
		drawObjectsLayer(bufferGraphics, bufferOriginX, 0, bufferWidth - bufferOriginX, bufferOriginY, bufferOriginX, -(bufferHeight - bufferOriginY));
		if (debugDraw)
			drawSpritesInRect(bufferGraphics, bufferOriginX, 0, bufferWidth - bufferOriginX, bufferOriginY, bufferOriginX, -(bufferHeight - bufferOriginY));
		// Bottom-right quadrant, drawn with the seam position as its offset.
		drawTileRegion(bufferGraphics, bufferOriginX, bufferOriginY, bufferWidth - bufferOriginX, bufferHeight - bufferOriginY, bufferOriginX, bufferOriginY);
		drawObjectsLayer(bufferGraphics, bufferOriginX, bufferOriginY, bufferWidth - bufferOriginX, bufferHeight - bufferOriginY, bufferOriginX, bufferOriginY);
		if (debugDraw)
			drawSpritesInRect(bufferGraphics, bufferOriginX, bufferOriginY, bufferWidth - bufferOriginX, bufferHeight - bufferOriginY, bufferOriginX, bufferOriginY);
		drawTileRegion(bufferGraphics, 0, bufferOriginY, bufferOriginX, bufferHeight - bufferOriginY, -(bufferWidth - bufferOriginX), bufferOriginY);
		drawObjectsLayer(bufferGraphics, 0, bufferOriginY, bufferOriginX, bufferHeight - bufferOriginY, -(bufferWidth - bufferOriginX), bufferOriginY);
		if (debugDraw)
			drawSpritesInRect(bufferGraphics, 0, bufferOriginY, bufferOriginX, bufferHeight - bufferOriginY, -(bufferWidth - bufferOriginX), bufferOriginY);
	}
	/**
	 * Fills the clip rectangle with the background colour, then draws every terrain tile whose
	 * cell box overlaps it. Cells with negative terrain are left as background.
	 */
	private void drawTileRegion(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int scrollOffsetX, int scrollOffsetY) {
		int terrainType;
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setColor(0x00051518);
		g.fillRect(clipX, clipY, clipWidth, clipHeight);
		// Same starting corner and half-cell steps as the object passes, so terrain and objects
		// line up cell for cell.
		int baseX = viewOffsetX + toScreenX(mapWidth * blockScale, 0) + scrollOffsetX;
		int baseY = viewOffsetY + toScreenY(mapWidth * blockScale, 0) + scrollOffsetY;
		int screenX = baseX, screenY = baseY, tileHalfW = cellWidth >> 1, tileHalfH = cellHeight >> 1;
		for (int bx = mapWidth - 1; bx > -1; bx--) {
			int cellX = screenX, cellY = screenY;
			for (int by = 0; by < mapHeight; by++) {
				terrainType = cellTile[by][bx];
				if (terrainType < 0) {
				} else {
					// Rejects cells whose cellWidth x cellHeight box, measured from the top-left
					// draw point, lies wholly outside the clip; the step is still applied before
					// continuing.
					if (cellX + cellWidth < clipX || cellX > clipX + clipWidth || cellY > clipY + clipHeight || cellY + cellHeight < clipY)
					{ cellX += tileHalfW; cellY += tileHalfH; continue;}
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					drawTile(g, terrainType, cellX, cellY);
				}
				cellX += tileHalfW;
				cellY += tileHalfH;
			}
			screenX -= tileHalfW;
			screenY += tileHalfH;
		}
		resetClip(g);
	}

	/**
	 * Anchor 20 is TOP | LEFT in MIDP Graphics, so the image's top-left sits at the cell point.
	 * Tile ids past tileIndex and frame indexes past tileImages are skipped.
	 */
	private static void drawTile(Graphics g, int tileId, int screenX, int screenY) {
		byte frameIdx;
		if (tileId < tileIndex.length) {
			frameIdx = tileIndex[tileId];
			if (useImages) {
				if (frameIdx < tileImages.length)
					g.drawImage(tileImages[frameIdx], screenX, screenY, 20);
			} else {
				g.setClip(screenX, screenY, cellWidth, cellHeight);
				resetClip(g);
			}
		}
	}

	private void drawMarkers(Graphics g, byte[][] markers, int type) {
		// Each marker is a {tileX, tileY} pair. Markers sit 1.5 cell heights above the tile's
		// computed point, and highlightTargets then runs for the player's team.
		if (markers != null) {
			for (int i = 0; i < markers.length; i++)
				g.drawImage(type == 0 ?
			MainCanvas.greenTile : MainCanvas.redTile,
			viewOffsetX + toScreenX(markers[i][0] * blockScale, markers[i][1] * blockScale), viewOffsetY + toScreenY(markers[i][0] * blockScale, markers[i][1] * blockScale) - cellHeight - cellHeight / 2, 20);
			MainCanvas.highlightTargets(MainCanvas.playerUnit.teamId);
		}
	}

	/**
	 * Draws every object on the map in the terrain traversal order. Clipping is left to
	 * drawObjectImage, so cells are not rejected up front here.
	 */
	private void drawObjectsLayer(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int offsetX, int offsetY) {
		int objTypeId;
		resetClip(graphics);
		int baseX = viewOffsetX + toScreenX(mapWidth * blockScale, 0) + offsetX;
		int baseY = viewOffsetY + toScreenY(mapWidth * blockScale, 0) + offsetY;
		int tileW = cellWidth / 2, tileH = cellHeight / 2;
		int drawX, drawY;
		drawX = baseX;
		drawY = baseY;
		for (int col = mapWidth - 1; col > -1; col--) {
			int cellX = drawX;
			int cellY = drawY;
			for (int row = 0; row < mapHeight; row++) {
				objTypeId = cellObj[row][col];
				// -128 is the empty marker set when the map loads and by setBlockTile.
				if (objTypeId != -128)
					drawObjectImage(graphics, cellX, cellY + shakeOffset, objTypeId, clipX, clipY, clipWidth, clipHeight);
				cellX += tileW;
				cellY += tileH;
			}
			drawX -= tileW;
			drawY += tileH;
		}
	}
	
	/**
	 * The image's top-left is the cell point minus the object's anchor, and the image is drawn
	 * only if its rectangle overlaps the clip. Example: x 100, anchorX 20, width 40 gives left 80,
	 * which is drawn for a clip spanning 0..90.
	 */
	private static void drawObjectImage(Graphics g, int spriteX, int spriteY, int tileId, int clipX, int clipY, int clipWidth, int clipHeight) {
		if (objImages[tileId] == null)
			return;
		int width = objImages[tileId].getWidth();
		int height = objImages[tileId].getHeight();
		if (spriteX - objAnchorX[tileId] <= clipX + clipWidth && (spriteX - objAnchorX[tileId] >= clipX - width) && spriteY - objAnchorY[tileId] <= clipY + clipHeight && (spriteY - objAnchorY[tileId] >= clipY - height)) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			if (tileId >=  0)
				g.drawImage(objImages[tileId], spriteX - objAnchorX[tileId], spriteY - objAnchorY[tileId], 0);
			resetClip(g);
		}
	}
	
	/**
	 * Debug overlay with one 3 x 3 square per blockMask cell on a 4-pixel grid. It is transposed,
	 * so mask rows run along screen x and mask columns run up the screen.
	 */
	private static void drawMiniMap(Graphics g) {
		int mapHeight = blockMask.length - 1;
		for (int px = 0; px < blockMask.length; px++) {
			for (int py = 0; py < blockMask[0].length; py++) {
				// The colour comes from the first matching test: 0 is white, then value 16 cyan,
				// bit 1 blue, value 4 red, value 8 green, bit 5 grey, and black for anything else,
				// such as bit 0 alone.
				if (blockMask[px][py] == 0)
					g.setColor(0x00ffffff);
				else if ((blockMask[px][py] >> 4 & 1) == 1)
				g.setColor(0x0000ffFF);
				else if ((blockMask[px][py] >> 1 & 1) == 1)
					g.setColor(0x000000ff);
				else if ((blockMask[px][py] >> 2 & 1) == 1)
					g.setColor(0x00ff0000);
				else if ((blockMask[px][py] >> 3 & 1) == 1)
					g.setColor(0x0000ff00);
				else if ((blockMask[px][py] >> 5 & 1) == 1)
					g.setColor(0x00aaaaaa);
				else
					g.setColor(0);
				g.fillRect(px * 4, (mapHeight - py) * 4, 3, 3);
			}
		}
		if (MainCanvas.playerUnit != null) {
			g.setColor(0x00ffffff);
			// The player dot uses the same transposed axes, with blockY as screen x and blockX
			// flipped vertically.
			g.fillRect(MainCanvas.playerUnit.blockY * 4, (mapHeight - MainCanvas.playerUnit.blockX) * 4, 3, 3);
		}
	}
	
	/**
	 * Resets to 304 x 352, larger than the 240 x 320 drawing area, so nothing on screen stays
	 * clipped.
	 */
	public static void resetClip(Graphics g) {
		g.setClip(0, 0, 304, 352);
	}
	/** Bubble sort sprites by depth (blockY - blockX, elevation = height above ground). Draw far sprites first. */
	@SuppressWarnings("unchecked")
	private static GameCanvas[] sortSprites(GameCanvas[] sprites) {
		GameCanvas tmpSprite;
		// Bubble sort in place; the same array is returned. A larger depth key moves later and is
		// drawn on top.
		for (int i = 1; i < sprites.length; i++) {
			for (int k = 0; k < sprites.length - i; k++) {
				// Key is blockY + mapWidth * blockScale - blockX - elevation / 6 (tileSize /
				// blockScale). Example with mapWidth 10: block (4,4) scores 30 and block (6,4)
				// scores 28, so they swap. When the base keys are equal, the lower actor draws
				// first. Kind 20, and kind 14 at elevation 0, on the right are always moved
				// earlier.
				if ((((sprites[k].blockY + mapWidth * blockScale) - sprites[k].blockX)  - sprites[k].elevation / (tileSize / blockScale)) > 
				((sprites[k + 1].blockY + (mapWidth * blockScale)) - sprites[k + 1].blockX) - sprites[k + 1].elevation / (tileSize / blockScale) ||
				(sprites[k].blockY + (mapWidth * blockScale)) - sprites[k].blockX ==
				(sprites[k + 1].blockY + (mapWidth * blockScale)) - sprites[k + 1].blockX
				&& sprites[k].elevation < sprites[k + 1].elevation ||
				sprites[k + 1].kind == 20 || sprites[k + 1].kind == 14 && sprites[k + 1].elevation == 0) {
					 tmpSprite =sprites[k] ;
					sprites[k] = sprites[k + 1];
					sprites[k + 1] = tmpSprite;
				}
			}
		}
		return sprites;
	}
	public static boolean shakeRepeat = false;
	public static int shakeOffset = 0, shakeTimer = 0;
	/**
	 * Sets how many frames of shake remain, and whether it restarts at 4 frames each time it runs
	 * out.
	 */
	public static void setShake(int shakeTime, boolean repeat) {
		shakeTimer = shakeTime;
		shakeRepeat = repeat;
	}

	/**
	 * Called once per paint. The offset alternates sign while shrinking: from 4 the offsets are
	 * +4, -3, +2, -1.
	 */
	private static void updateShake() {
		if (shakeTimer > 0) {
			int shakeDirection = shakeTimer;
			if ((shakeTimer & 1) != 0)
				shakeDirection = -shakeDirection;
			shakeOffset = shakeDirection;
			shakeTimer -= 1;
		} else if (shakeRepeat)
			shakeTimer = 4;
	}
	public static boolean autoScroll = true, scrollEnabled = true;
	/** Update all sprites each game tick, the player last. */
	public final void updateSprites() {
		// Updates every non-player actor in array order, then the player last; a player unit must
		// exist when this is called.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null && MainCanvas.playerUnit != null) {
				if (sprites[i].index != MainCanvas.playerUnit.index) {
					sprites[i].update();
				}
			}
		}
		MainCanvas.playerUnit.update();
	}
	
	/**
	 * Directions 0 to 3 each move the view 3 px on y and, if scrollEnabled, 6 px on x: 0 moves
	 * both up, 1 both down, 2 x up and y down, 3 x down and y up. The seam only moves when a
	 * counter exactly equals half a cell, so half a cell must be a whole multiple of the step.
	 * With cellHeight 18 that is 9, reached after 3 steps.
	 */
	public final void scroll(int direction) {
		if (GameCanvas.isExpired())return;
		// scrollAllowed is set here and cleared on exit, so every branch test inside this call
		// passes.
		scrollAllowed = true;
		int halfTileW = cellWidth >> 1;
		int halfTileH = cellHeight >> 1;
		switch (direction) {
		case 0:
			if (scrollAllowed) {
				viewOffsetY += scrollStepY;
				scrollOldY += scrollStepY;
				if (scrollOldY == halfTileH) {
					// The seam wraps: at 0 it jumps to the buffer height before moving back half a
					// cell, keeping it inside 0..bufferHeight.
					if (bufferOriginY == 0)
						bufferOriginY = bufferHeight;
					bufferOriginY -= halfTileH;
					redrawBottom = true;
					redrawEdges();
					scrollOldY = 0;
				}
				// With scrollEnabled false only the vertical axis moves, which updateScroll relies
				// on.
				if (scrollEnabled) {
					viewOffsetX += scrollStepX;
					scrollOldX += scrollStepX;
					if (scrollOldX == halfTileW) {
						if (bufferOriginX == 0)
							bufferOriginX = bufferWidth;
						bufferOriginX -= halfTileW;
						redrawRight = true;
						redrawEdges();
						scrollOldX = 0;
					}
				}
			}
			break;
		case 1:
			if (scrollAllowed) {
				viewOffsetY -= scrollStepY;
				scrollOldY -= scrollStepY;
				if (scrollOldY == -halfTileH) {
					if (bufferOriginY == bufferHeight)
						bufferOriginY = 0;
					bufferOriginY += halfTileH;
					redrawTop = true;
					redrawEdges();
					scrollOldY = 0;
				}
				if (scrollEnabled) {
					viewOffsetX -= scrollStepX;
					scrollOldX -= scrollStepX;
					if (scrollOldX == -halfTileW) {
						if (bufferOriginX == bufferWidth)
							bufferOriginX = 0;
						bufferOriginX += halfTileW;
						redrawLeft = true;
						redrawEdges();
						scrollOldX = 0;
					}
				}
			}
			break;
		case 2:
			if (scrollAllowed) {
				viewOffsetX += scrollStepX;
				scrollOldX += scrollStepX;
				if (scrollOldX == halfTileW) {
					if (bufferOriginX == 0)
						bufferOriginX = bufferWidth;
					bufferOriginX -= halfTileW;
					redrawRight = true;
					redrawEdges();
					scrollOldX = 0;
				}
				if (scrollEnabled) {
					viewOffsetY -= scrollStepY;
					scrollOldY -= scrollStepY;
					if (scrollOldY == -halfTileH) {
						if (bufferOriginY == bufferHeight)
							bufferOriginY = 0;
						bufferOriginY += halfTileH;
						redrawTop = true;
						redrawEdges();
						scrollOldY = 0;
					}
				}
			}
			break;
		case 3:
			if (scrollAllowed) {
				viewOffsetX -= scrollStepX;
				scrollOldX -= scrollStepX;
				if (scrollOldX == -halfTileW) {
					if (bufferOriginX == bufferWidth)
						bufferOriginX = 0;
					bufferOriginX += halfTileW;
					redrawLeft = true;
					redrawEdges();
					scrollOldX = 0;
				}
				if (scrollEnabled) {
					viewOffsetY += scrollStepY;
					scrollOldY += scrollStepY;
					if (scrollOldY == halfTileH) {
						if (bufferOriginY == 0)
							bufferOriginY = bufferHeight;
						bufferOriginY -= halfTileH;
						redrawBottom = true;
						redrawEdges();
						scrollOldY = 0;
					}
				}
			}
			break;
		}
		// Cleared on exit, so a direct call always starts by setting it again.
		scrollAllowed = false;
	}
	
	public static int scrollStepY = 3;
	public static int scrollStepX = 6;
	public static boolean scrollAllowed = true;
	
	/**
	 * Passes 0 to 3 straight to scroll; any other value does nothing.
	 */
	public final void scrollByDirection(int scrollDir) {
		scrollAllowed = true;
		switch (scrollDir) {
		case 0:
			if (scrollAllowed) {
				scroll(0);
			}
			return;
		case 1:
			if (scrollAllowed) {
				scroll(1);
			}
			return;
		case 2:
			if (scrollAllowed) {
				scroll(2);
			}
			return;
		case 3:
			if (scrollAllowed) {
				scroll(3);
			}
		}
	}
	
	public final GameCanvas spriteAt(int spriteX, int spriteY) {
		GameCanvas topmostSprite = null;
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				// Skips kinds 20 and 25 and hidden actors. Of several actors on one tile, the one
				// with the lowest elevation wins, and on ties the earlier array entry stays.
				if (sprites[i].tileX == spriteX)
					if (sprites[i].tileY == spriteY)
						if (sprites[i].kind != 20 && sprites[i].kind != 25)
							if (sprites[i].hidden != true)
								if (topmostSprite == null)
									topmostSprite = sprites[i];
								else if (topmostSprite.elevation > sprites[i].elevation)
									topmostSprite = sprites[i];
			}
		}
		return topmostSprite;
	}
	
	/**
	 * Linear search; returns the first actor with that index, or null.
	 */
	public final GameCanvas spriteById(int spriteId) {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null && sprites[i].index == spriteId)
				return sprites[i];
		}
		return null;
	}
	
	/**
	 * Unlike spriteAt this keeps every kind and hidden actors, and it returns null rather than an
	 * empty array when nothing is found.
	 */
	public final GameCanvas[] spritesAt(int spriteX, int spriteY) {
		GameCanvas[] tempSprites = new GameCanvas[sprites.length];
		GameCanvas[] spriteList = null;
		int spriteCount = 0;
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				if (sprites[i].tileX == spriteX)
					if (sprites[i].tileY == spriteY) {
						tempSprites[spriteCount] = sprites[i];
						spriteCount++;
					}
			}
		}
		// Copies into an array of exactly spriteCount entries so callers can use its length.
		if (spriteCount > 0) {
			spriteList = new GameCanvas[spriteCount];
			for (int k = 0; k < spriteCount; k++)
				spriteList[k] = tempSprites[k];
		}
		return spriteList;
	}
	
	/**
	 * The bounds check uses the blockMask grid size, mapWidth * blockScale, even though actors are
	 * matched on tile coordinates.
	 */
	public final GameCanvas[] spritesAtExcept(int spriteX, int spriteY, GameCanvas excludeSprite) {
		if (!isOutOfBounds(spriteX, spriteY)) {
			GameCanvas[] tempSprites = new GameCanvas[sprites.length];
			GameCanvas[] spriteList = null;
			int spriteCount = 0;
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					if (sprites[i].tileX == spriteX)
						if (sprites[i].tileY == spriteY) {
								// With no actor to exclude, every actor on the tile is kept.
								// Otherwise actors of the excluded actor's own kind are dropped,
								// which also drops that actor, along with kinds 20, 25 and 32 and
								// hidden actors.
								if (excludeSprite == null || ((excludeSprite != null && excludeSprite.kind != sprites[i].kind) && sprites[i].kind != 25 && sprites[i].kind != 20 && sprites[i].kind != 32 && sprites[i].hidden != true)) {
								tempSprites[spriteCount] = sprites[i];
								spriteCount++;
							}
						}
				}
			}
			if (spriteCount > 0) {
				spriteList = new GameCanvas[spriteCount];
				for (int k = 0; k < spriteCount; k++)
					spriteList[k] = tempSprites[k];
			}
			return spriteList;
		} else
			return null;
	}
	
	public final void markArea(int coordX, int coordY, int blockFlag, int flags) {
		// blockFlag is the radius, so the square is 2 * radius + 1 cells on a side in mask
		// coordinates. Example: radius 1 marks 3 x 3. Negative flags clear cells; otherwise the
		// flags are ORed in, and cells outside the mask are skipped.
		for (int i = coordX - blockFlag; i <= coordX + blockFlag; i++)
			for (int j = coordY - blockFlag; j <= coordY + blockFlag; j++)
			if (!isOutOfBounds(i, j))
				if (flags < 0)
					blockMask[j][i] = 0;
				else
					blockMask[j][i] |= flags;
	}

	/**
	 * Marks the blockScale x blockScale block whose top-left is (maskX, maskY) with no bounds
	 * check, so callers pass tile * blockScale for a tile inside the map.
	 */
	public static void applySpriteMask(int maskX, int maskY, int blockFlag) {
		for (int s = 0; s < blockScale * blockScale; s++) {
			// A negative flag zeroes every bit; otherwise the flag is ORed into each cell.
			if (blockFlag < 0)
				blockMask[maskY + s % blockScale][maskX + s / blockScale] = 0;
			else
				blockMask[maskY + s % blockScale][maskX + s / blockScale] |= blockFlag;
		}
	}

	public final void setMask(int coordX, int coordY, int objectId) {
		// A negative id ANDs with 255 + id, which clears one bit when id is minus a power of two:
		// -1 gives 254 and clears bit 0, and -16 gives 239 and clears value 16. Zero clears the
		// cell, a positive id ORs in, and out-of-range cells are ignored.
		if (!isOutOfBounds(coordX, coordY))
			if (objectId < 0)
				blockMask[coordY][coordX] &= 255 + objectId;
			else if (objectId == 0)
				blockMask[coordY][coordX] = 0;
			else
				blockMask[coordY][coordX] |= objectId;
	}

	/**
	 * Takes tile coordinates and applies setMask to the whole 3 x 3 block of that tile.
	 */
	public final void markCell(int coordX, int coordY, int flags) {
		int mapX = coordX * blockScale, mapY = coordY * blockScale;
		for (int i = 0; i < blockScale * blockScale; i++)
			setMask(mapX + i % blockScale, mapY + i / blockScale, flags);
	}
	/**
	 * Takes block-centre coordinates such as blockX/blockY (tile * 3 + 1) and steps back one cell,
	 * so it covers the same block as markCell for that tile.
	 */
	public final void markCellAt(int coordX, int coordY, int flags) {
		coordX--;
		coordY--;
		for (int i = 0; i < blockScale * blockScale; i++)
			setMask(coordX + i % blockScale, coordY + i / blockScale, flags);
	}
	/**
	 * Bounds of the blockMask grid: valid x is 0 to mapWidth * blockScale - 1.
	 */
	public static boolean isOutOfBounds(int mapX, int mapY) {
		if (mapX < 0 || mapY < 0 || mapX + 1 >  mapWidth * blockScale || mapY + 1 >  mapHeight * blockScale)
			return true;
		else
			return false;
	}
	/**
	 * Bounds of the tile grid: valid x is 0 to mapWidth - 1.
	 */
	public static boolean isOutOfTileBounds(int posX, int posY) {
		if (posX < 0 || posY < 0 || posX + 1 >  mapWidth || posY + 1 >  mapHeight)
			return true;
		else
			return false;
	}
	/**
	 * Outside the mask it reports 1, the blocked bit, so callers treat off-map cells as blocked.
	 */
	public final int maskAt(int posX, int posY) {
		if (!isOutOfBounds(posX, posY))
			return blockMask[posY][posX];
		else
			return 1;
	}
	/**
	 * Coordinates are tiles. The result lists {x, y} byte pairs from the goal back toward the
	 * start, without the start itself. It returns null when the search is locked, when start
	 * equals goal, or when no path exists.
	 */
	public final Vector findPath(int startX, int startY, int goalX, int goalY, GameCanvas mover) {
		if (GameCanvas.isLocked())
			return null;
		Vector pathResult = null;
		pathStartX = (byte) startX;
		pathStartY = (byte) startY;
		pathGoalX = (byte) goalX;
		pathGoalY = (byte) goalY;
		// Byte casts make coordinates past 127 wrap, so map sizes must fit in a signed byte, as
		// the loader already requires.
		if (startX == goalX && startY == goalY) {
			pathStartX = pathStartY = 0;
			return null;
		}
		resetPathState();
		pathResult = searchPath(mover);
		// Clears the stored start so isBlocked no longer treats that tile as free for later calls.
		pathStartX = pathStartY = 0;
		return pathResult;
	}
	
	/**
	 * Nodes are two-byte {x, y} arrays; openCount must stay equal to the vector size, because the
	 * scans loop on the counter.
	 */
	private void addOpen(byte x, byte y) {
		byte[] node = { x, y };
		openList.addElement(node);
		openCount += 1;
	}
	
	/**
	 * Records the parent in slots 0 and 1; searchPath follows these links back from the goal.
	 */
	private void setParent(byte x, byte y, byte px, byte py) {
		pathNodeData[x][y][0] = px;
		pathNodeData[x][y][1] = py;
	}
	private void addClosed(byte x, byte y) {
		byte[] node = { x, y };
		closedList.addElement(node);
		closedCount += 1;
	}
	private boolean isGoalBlocked(GameCanvas mover) {
		return isBlocked(pathGoalX, pathGoalY, true, mover);
	}
	
	/**
	 * Linear scan for the lowest total score in pathCost; on ties the earliest open node wins. The
	 * caller must ensure the open list is not empty.
	 */
	private int findBestOpen() {
		byte[] bestNode = ((byte[]) openList.elementAt(0));
		int bestScore = pathCost[bestNode[0]][bestNode[1]];
		int bestIndex = 0;
		for (int i = 0; i < openCount; i++) {
			byte[] node = ((byte[]) openList.elementAt(i));
			if (bestScore > pathCost[node[0]][node[1]]) {
				bestScore = pathCost[node[0]][node[1]];
				bestIndex = i;
			}
		}
		return bestIndex;
	}
	
	/**
	 * Removes only the first match, which is enough because addOpen is only reached for nodes not
	 * already open.
	 */
	private void removeOpen(byte x, byte y) {
			for (int i = 0; i < openCount; i++) {
				if (((byte[]) openList.elementAt(i))[0] == x &&
					((byte[]) openList.elementAt(i))[1] == y) {
					openList.removeElementAt(i);
					openCount -= 1;
					break;
				}
			}
	}
	
	private boolean isClosed(byte x, byte y) {
		for (int i = 0; i < closedCount; i++) {
			if (((byte[]) closedList.elementAt(i))[0] == x &&
			((byte[]) closedList.elementAt(i))[1] == y) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reports false while locked, so expandPathStep then treats a node as new and adds it to the
	 * open list again.
	 */
	private boolean isOpen(byte x, byte y) {
		if (GameCanvas.isLocked())
			return false;
		for (int i = 0; i < openCount; i++) {
			if (((byte[]) openList.elementAt(i))[0] == x &&
			((byte[]) openList.elementAt(i))[1] == y) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * One search step: take the best open node, close it, then try its four neighbours. The search
	 * ends when the open list runs out (no path) or when the goal is first added to it.
	 */
	private void expandPathStep(GameCanvas mover) {
		if (openList.size() == 0) {
			pathSearching = false;
			pathNotFound = true;
			return;
		}
		int bestIdx = 0;
		byte[] node = null;
		byte cx = 0;
		byte cy = 0;
		bestIdx = findBestOpen();
		node = ((byte[]) openList.elementAt(bestIdx));
		cx = node[0];
		cy = node[1];
		addClosed(cx, cy);
		removeOpen(cx, cy);
		byte[] dirOrder = null;
		// Directions 2 and 3 come first when the x distance between start and goal exceeds the y
		// distance, so ties favour moving along the longer axis.
		if (Math.abs(pathStartX - pathGoalX) > Math.abs(pathStartY - pathGoalY)) {
			dirOrder = new byte[]{2, 3, 0, 1};
		} else {
			dirOrder = new byte[]{0, 1, 2, 3};
		}
		for (int i = 0; i < 4; i++) {
			mover.setNeighbor(cx, cy, dirOrder[i]);
			// setNeighbor leaves the neighbour tile in mover.moveTarget. A neighbour is accepted
			// if it is free, or if it is the goal and the goal itself is blocked, so a path can
			// end beside an occupied goal. Closed nodes are never reconsidered.
			if ((!isBlocked(mover.moveTarget[0], mover.moveTarget[1], true, mover) || 
				(goalBlocked && 
				mover.moveTarget[0] ==
				pathGoalX && mover.moveTarget[1] == pathGoalY)) && 
				!isClosed(mover.moveTarget[0], mover.moveTarget[1])) {
				// An open neighbour keeps its parent unless its stored cost is greater than the
				// current node's cost plus one step; only then is it re-parented.
				if (isOpen(mover.moveTarget[0], mover.moveTarget[1])) {
					if (pathNodeData[mover.moveTarget[0]][mover.moveTarget[1]][2] <= pathCost(cx, cy) +
						pathNodeData[mover.moveTarget[0]][mover.moveTarget[1]][4]) {
						continue;
					}
					setParent(mover.moveTarget[0], mover.moveTarget[1], cx, cy);
				} else {
					addOpen(mover.moveTarget[0], mover.moveTarget[1]);
					setParent(mover.moveTarget[0], mover.moveTarget[1], cx, cy);
					// Stops as soon as the goal enters the open list, without waiting for it to
					// become the best node, so the path is not always the cheapest.
					if ((mover.moveTarget[0] == pathGoalX && mover.moveTarget[1] == pathGoalY) || (cx == pathGoalX && cy == pathGoalY)) {
						pathSearching = false;
						return;
					}
				}
				// Recomputes cost so far, heuristic and total from the parent just set.
				updateNode(mover.moveTarget[0], mover.moveTarget[1]);
			}
		}
	}
	
	/**
	 * Seeds the search from the start, runs expandPathStep until it stops, then walks parent links
	 * back from the goal to build the result.
	 */
	private Vector searchPath(GameCanvas mover) {
		byte cx = 0;
		byte cy = 0;
		// The start costs 0 and is closed immediately, so it is never expanded again.
		pathNodeData[pathStartX][pathStartY][2] = 0;
		addClosed(pathStartX, pathStartY);
		// A hidden mover may step onto any neighbour from the start, blocked or not; after the
		// first step normal blocking applies.
		for (int i = 0; i < 4; i++) {
			mover.setNeighbor(pathStartX, pathStartY, i);
			if ((!isBlocked(mover.moveTarget[0], mover.moveTarget[1], true, mover) ||
				mover.hidden))
			{
				addOpen(mover.moveTarget[0], mover.moveTarget[1]);
				setParent(mover.moveTarget[0], mover.moveTarget[1], pathStartX, pathStartY);
				updateNode(mover.moveTarget[0], mover.moveTarget[1]);
			}
		}
		// Computed after seeding, so a blocked goal next to the start is not reachable in the
		// first step.
		goalBlocked = isGoalBlocked(mover);
		// Each step either expands one node or clears pathSearching; the loop ends when the goal
		// is added or the open list is empty.
		for (pathSearching = true; pathSearching; expandPathStep(mover));
		Vector path = new Vector();
		if (!pathNotFound) {
			// The goal goes in first, then each parent is added until the start is reached.
			// Example: start (0,0) and goal (2,0) along a line give [(2,0), (1,0)].
			path.addElement(new byte[]{pathGoalX, pathGoalY});
			cx = pathNodeData[pathGoalX][pathGoalY][0];
			cy = pathNodeData[pathGoalX][pathGoalY][1];
			byte[] parentNode = null;
			// The loop update reads y from the parent just added, while the body reads x, so both
			// move one link per pass.
			for (; (cx != pathStartX || cy != pathStartY); cy = pathNodeData[parentNode[0]][parentNode[1]][1]) {
				parentNode = new byte[2]; parentNode[0] = cx; parentNode[1] = cy;
				if (!goalBlocked || cx != pathGoalX || cy != pathGoalY)
					path.addElement(parentNode);
				cx = pathNodeData[parentNode[0]][parentNode[1]][0];
			}
			return path;
		} else
			return null;
	}
	
	/**
	 * Manhattan distance to the goal, cast to a byte.
	 */
	private byte heuristic(byte x1, byte y1) {
		return (byte)(Math.abs(x1 - pathGoalX) + Math.abs(y1 - pathGoalY));
	}
	
	/**
	 * Cost of reaching (x1, y1) through its current parent: the parent's cost so far plus this
	 * node's step cost from slot 4.
	 */
	private byte pathCost(byte x1, byte y1) {
		return (byte)(pathNodeData[pathNodeData[x1][y1][0]][pathNodeData[x1][y1][1]][2]
			 + pathNodeData[x1][y1][4]);
	}
	/**
	 * The total score that findBestOpen compares.
	 */
	private int totalCost(int x1, int y1) {
		return pathNodeData[x1][y1][2] + pathNodeData[x1][y1][3];
	}
	
	/**
	 * Must run after setParent, since the cost is derived through the parent.
	 */
	private void updateNode(byte x, byte y) {
		pathNodeData[x][y][2] = pathCost(x, y);
		pathNodeData[x][y][3] = heuristic(x, y);
		pathCost[x][y] = totalCost(x, y);
	}
	
	/**
	 * Takes tile coordinates. A kind 14 mover is never blocked, even off the map.
	 */
	public final boolean isBlocked(int posX, int posY, boolean checkSprites, GameCanvas mover) {
		if (mover.kind == 14) {
			return false;
		}
		if (posY < 0 || posX < 0 || posY >= mapHeight || posX >= mapWidth) {
			return true;
		} else {
			if (cellBlocked[posY][posX]) {
				return true;
			}
			// When sprites are checked, a visible actor other than kinds 25 and 21 blocks the
			// tile; spriteAt has already left out kinds 20 and 25 and hidden actors.
			if (checkSprites && spriteAt(posX, posY) != null && spriteAt(posX, posY).kind != 25 && spriteAt(posX, posY).kind != 21) {
				if (spriteAt(posX, posY).hidden == true) {
					return false;
				} else {
					// The path's own start tile never counts as blocked, so the mover standing on
					// it does not block itself.
					if (posX == pathStartX && posY == pathStartY) {
						return false;
					} else {
						return true;
					}
				}
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Clears both node lists and gives every node fresh values: its own position as parent,
	 * Manhattan distances from the start and to the goal, and a step cost of 1.
	 */
	private void resetPathState() {
		pathNotFound = false;
		pathSearching = false;
		openCount = closedCount = 0;
		openList.removeAllElements();
		closedList.removeAllElements();
		for (int i = 0; i < mapWidth; i++) {
			for (int j = 0; j < mapHeight; j++) {
				pathCost[i][j] = 0;
				for (int k = 0; k < 5; k++) {
					pathNodeData[i][j][k] = 0;
				}
			}
		}
		for (int i = 0; i < mapHeight; i++) {
			for (int j = 0; j < mapWidth; j++) {
				// Each node starts as its own parent, so a node not yet reached never links to
				// another tile.
				pathNodeData[j][i][0] = (byte) j;
				pathNodeData[j][i][1] = (byte) i;
				pathNodeData[j][i][2] = (byte)(Math.abs(i - pathStartY) + Math.abs(j - pathStartX));
				pathNodeData[j][i][3] = (byte)(Math.abs(i - pathGoalY) + Math.abs(j - pathGoalX));
				pathNodeData[j][i][4] = 1;
				pathCost[j][i] = pathNodeData[j][i][2] + pathNodeData[j][i][3];
			}
		}
	}
	/**
	 * Counts actors on a tile, leaving out kinds 20, 24, 14, 37 and 32, the given kind, and any
	 * actor whose busyTimer is not 0.
	 */
	public final int countSpritesAt(int posX, int posY, int kind) {
		int spriteCount = 0;
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				if (sprites[i].tileX == posX) {
					if (sprites[i].tileY == posY) {
						if (sprites[i].kind != 20 && sprites[i].kind != 24 && sprites[i].kind != 14 && sprites[i].kind != 37 && sprites[i].kind != 32 && kind != sprites[i].kind) {
							if (sprites[i].busyTimer == 0) {
								spriteCount++;
							}
						}
					}
				}
			}
		}
		return spriteCount;
	}

	/**
	 * tileId must be a valid tile type, since it indexes tileSolid directly.
	 */
	public final void setTileIndex(int posX, int posY, int tileId) {
		cellTile[posY][posX] = (byte)tileId;
		setCollision(posX, posY, tileSolid[tileId]);
	}
	/**
	 * -128 removes the object: the tile is unblocked and its whole mask block is zeroed. Any other
	 * id applies that object's footprint mask and returns.
	 */
	public final void setBlockTile(int posX, int posY, byte objectId) {
		cellObj[posY][posX] = objectId;
		if (objectId != -128) {
			applyObjectMask(posX, posY, objectId);
			return;
		}
		// Unblocking zeroes every flag bit in the tile's mask block, not only bit 0.
		setCollision(posX, posY, false);
		markCell(posX, posY, 0);
	}

	/**
	 * Keeps cellBlocked and the tile's mask block in step: blocking ORs bit 0, and unblocking
	 * clears all bits of the block.
	 */
	private void setCollision(int mapX, int mapY, boolean blocked) {
		cellBlocked[mapY][mapX] = blocked;
		if (blocked)
			markCell(mapX, mapY, 1);
		else
			markCell(mapX, mapY, 0);
	}

	/**
	 * Stores the vertical offset that would centre the given tile, using the same formula as
	 * centerOn, and starts a drag that updateScroll carries out.
	 */
	public final void prepareScroll(int coordX, int coordY) {
		if (GameCanvas.isExpired())
			return;
		dragOffset = 0;
		// Only the y offset is computed, because updateScroll scrolls on the vertical axis alone.
		dragOffset -= toScreenY(coordX * blockScale, coordY * blockScale) - (MainCanvas.screenHeight >> 1) - cellPadY;
		dragging = true;
	}
	
	/**
	 * Called per frame while dragging. It steps the view 3 px down with x locked until viewOffsetY
	 * reaches dragOffset, then re-centres on the player and ends the drag.
	 */
	public final void updateScroll() {
		if (dragging) {
			scrollEnabled = false;
			// The drag can only move the view offset upward; if the stored offset is not above the
			// current one, the first call re-centres on the player straight away.
			if (dragOffset > viewOffsetY) {
				scroll(0);
				scrollEnabled = true;
			} else {
				// Re-centring resets the whole scroll buffer, so the frame after a drag ends
				// redraws the map in full.
				centerOn(MainCanvas.playerUnit.tileX, MainCanvas.playerUnit.tileY, true);
				dragging = false;
			}
			scrollEnabled = true;
		}
	}
}
