/*
 * Loads one map from binary resources into MapLayer objects: tile grids, an object list, a
 * walkability grid and region lists. It also cuts a horizontal strip image into per-tile images
 * and draws the scrolling view in a fixed order: tiles, trigger arrows, objects merged with actors
 * by depth, weather, then an optional overlay layer. Camera position, tile size and the current
 * layer are static, so the static helpers share them with the instance methods. loadMap must run
 * before drawMap, centerCamera or the walkability queries, because those read the layers and tile
 * size it sets. loadAttributes must fill the trigger table before drawMap runs. A separate
 * scrollable minimap is drawn from the walk grid at 12 pixels per cell.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	
	
	/**
	 * Created lazily by getInstance. The constructor is public, so other instances can exist, but
	 * getInstance always returns this one.
	 */
	private static TileMap instance = null;
	
	
	/**
	 * Object images keyed by file name alone, not by map path. loadMapData clears it first, so a
	 * name reused by the next map loads that map's file instead of the old image.
	 */
	private Hashtable imageCache = new Hashtable();
	
	
	
	/**
	 * The four arrow sprites are static and built on first use inside drawMap, each sharing
	 * arrowAnim. After that they are reused for every later map.
	 */
	private static    Attribute spriteFront = null;
	private static    Attribute spriteBack = null;
	private static   Attribute spriteLeft = null;
	private static   Attribute spriteRight = null;
	
	
	/**
	 * Loaded on the first drawMap call and kept for the object's lifetime.
	 */
	private Animation arrowAnim;
	/**
	 * Created on the first drawMap in stage 12, 7 or 6, then reused.
	 */
	private EffectLayer weatherEffect;

	
	
	public EffectLayer effectA;
	public EffectLayer effectB;

	
	
	/**
	 * When false, drawMap returns at once and draws nothing at all, not even actors.
	 */
	public static boolean mapVisible = true;

	
	
	public static boolean autoScroll = false;

	
	/**
	 * Indexed by a flag value from flagGrid, which must be 0 to 3. Only the overlay layer uses
	 * this table; the tile-layer loop applies the same mapping with a switch.
	 */
	private int[] flagTransforms;

	
	public static Animation huojiaAnim;

	
	/**
	 * Size in pixels of the scrolling view. drawMap clips to it after the tiles, and centerCamera
	 * clamps against it.
	 */
	private static short viewWidth  = 360;
	private static short viewHeight = 400;
	/**
	 * Top-left corner of the view in map pixels; every draw subtracts it. centerCamera sets it,
	 * and it goes negative when the map is smaller than the view.
	 */
	public static int cameraX;
	public static int cameraY;

	
	
	/**
	 * Static so that the static centerCamera can read the map size through getCurrentLayer.
	 */
	private static MapLayer currentLayer;
	
	/**
	 * Scratch fields shared by drawMap and drawMinimap. Each method resets them before use, so
	 * neither depends on what the other left behind. The panel fields are set only by drawMinimap.
	 */
	private int cellValue = 0;
	private int colIndex = 0;
	private int rowIndex = 0;
	private int firstCol = 0;
	private int lastCol = 0;
	private int firstRow = 0;
	private  int lastRow = 0;
	private int panelX = 0;
	private int panelY = 0;
	private int panelW = 0;
	private int panelH = 0;

	
	public TileMap() {
		// The index order matches the flag cases 0 to 3 in drawMap and drawObject: none, mirror,
		// mirror plus 180, then 180.
		flagTransforms            = new int[] { 0, ImageLoader.TRANS_MIRROR, ImageLoader.TRANS_MIRROR_ROT180, ImageLoader.TRANS_ROT180 };
	}

	

	public static TileMap getInstance() {
		if (instance == null) {
			instance = new TileMap();
		}
		return instance;
	}
	
	
	
	/**
	 * Read from the file as a length-prefixed block of shorts; the flags below use the same
	 * layout.
	 */
	private short tileIdCount;


	private short[] tileIds;
	
	private short flagCount;
	
	private short[] flags;

	/**
	 * Number of layer records in the file; findCurrentLayer scans this many entries of layers.
	 */
	private short layerCount;
	
	
	
	/**
	 * One image per tile in the strip. A tileGrid value n draws tileImages[n].
	 */
	private Image[] tileImages;
	
	/**
	 * Set before loadMapData runs, because readObjectLayer builds object image paths from it.
	 */
	private String mapPath;

	/**
	 * Uses fields 1 and 2 of the map info. The order of steps matters: mapPath must exist before
	 * object images load, and loadMapData replaces tileWidth and tileHeight before loadTileImages
	 * slices with them. findCurrentLayer comes last because it needs the new layers.
	 */
	public  final void loadMap(short mapId) {
		Integer.parseInt(MapTable.getMapInfo(mapId)[1]);
		mapPath = "/map_" + MapTable.getMapInfo(mapId)[1];
		
		loadMapData("/" + MapTable.getMapInfo(mapId)[2]);
		loadTileImages("/distimage/map_" + MapTable.getMapInfo(mapId)[1] + ".gxz");
		findCurrentLayer();
	}
	
	
	/**载入地图砖块图像资源*/
	private void loadTileImages(String path) {
		// Only the top row of the strip is used. The tile count drops any remainder, so a
		// 250-pixel strip with 24-pixel tiles gives 10 images.
		Image img = ImageLoader.loadImage(path);
		tileImages = null;
		int tileCount = img.getWidth() / TileMap.tileWidth;
		tileImages = new Image[tileCount];
		for (int i = 0; i < tileCount; i++) {
			tileImages[i] = Image.createImage(img, i
					* TileMap.tileWidth, 0, TileMap.tileWidth,
					TileMap.tileHeight, 0);
		}
	}
	
	
	
	public static short tileShift = 0;
	/**
	 * Header values from loadMapData. The tile size defaults of 24 hold only until a map file
	 * replaces them.
	 */
	public static short mapRows;
  	public static short mapCols;
	public static short tileWidth = 24;
	public static short tileHeight = 24;
	

	
	
	
	/**载入地图资源*/
	private void loadMapData(String path) {
		// References from the previous map are dropped before reading. If reading fails partway,
		// these fields keep only what was assigned up to that point.
		tileIds = null;

		
		flags = null;

		
		layers = null;

		
		imageCache.clear();

		
		try {
			// The path is absolute, so the resource is found from the classpath root. A missing
			// resource yields a null stream, and the first read then throws, which the catch below
			// reports.
			InputStream inputstream = new Object().getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(inputstream);
		    
			// Header in big-endian shorts: a skipped UTF string, then rows, columns, tile width,
			// tile height, and one more skipped short.
			dis.readUTF();
		    mapRows = dis.readShort();
		    mapCols = dis.readShort();
			tileWidth = dis.readShort();
			tileHeight = dis.readShort();
		    dis.readShort();
		    
			tileIdCount = dis.readShort();
			
			tileIds = new short[tileIdCount];
			for (int i = 0; i < tileIdCount; i++) {
				tileIds[i] = dis.readShort();
			}
			
			flagCount = dis.readShort();
			flags = new short[flagCount];
			for (int i = 0; i < flagCount; i++) {
				flags[i] = dis.readShort();
			}
	
			// Each layer record starts with a type byte, and its reader consumes the rest of that
			// record.
			layerCount = dis.readShort();
			
			
			layers = new MapLayer[layerCount];
			for (int i = 0; i < layerCount; i++) {
				layers[i] = new MapLayer(this);
				layers[i].layerType = dis.readByte();
			
				
				// Layer types are 0 for tiles, 1 for objects, 2 for walkability and 3 for regions.
				// Any other type reads no further bytes, so every record after it is read from the
				// wrong position.
				switch (layers[i].layerType) {
					case 0:
						readTileLayer(dis, layers[i]);
						break;
					case 1:
						readObjectLayer(dis, layers[i]);
						break;
					case 2:
						readFlagLayer(dis, layers[i]);
						break;
					case 3:
						readRegionLayer(dis, layers[i]);
						break;
				}
			}
			dis.close();
		} catch (Exception ex) {
			// Any exception stops the load here, so the layers after the failing one stay null.
			ex.printStackTrace();
		}
	}
	

	
	
	
	public  final void drawMap(Graphics graphics) {
		if (!mapVisible) return;

		
		
		// The arrow animation loads once and is shared by the four direction sprites below.
		if (arrowAnim == null) {
			arrowAnim = Animation.load("/ani/jiantou0.ani");
		}
		// Stage 12 paints a solid background across the whole layout first, so empty cells show
		// that colour.
		if (GameCanvas.stageId == 12) {
			graphics.setColor(0x6aa5e4);
			graphics.fillRect(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
		}
		
		// The offsets are taken after the column and row clamps, so a negative camera (a map
		// smaller than the view) puts cell 0 at -cameraX, and they keep the sub-tile scroll.
		// With cameraX 30 and tileWidth 24, firstCol is 1 and offsetX is 24 - 30 = -6.
		firstCol =  TileMap.cameraX / tileWidth;
		// The last column and row include partly visible tiles. With cameraX 30 and viewWidth 360,
		// lastCol is 390 / 24 = 16, so columns 1 to 16 are drawn before the clamp to colCount - 1.
		lastCol = (cameraX + viewWidth) / tileWidth;
		firstRow = TileMap.cameraY / tileHeight;
		lastRow =  (cameraY + viewHeight) / tileHeight;
		if (firstCol < 0) firstCol = 0;
		if (lastCol >= getCurrentLayer().colCount) lastCol = getCurrentLayer().colCount - 1;
		if (firstRow < 0) firstRow = 0;
		if (lastRow >= getCurrentLayer().rowCount) lastRow = getCurrentLayer().rowCount - 1;
		int offsetX = firstCol * tileWidth - cameraX;
		int offsetY = firstRow * tileHeight - cameraY;
	
		// colIndex and rowIndex count screen cells from the first visible tile, while i and j
		// index the map grid.
		colIndex = 0;
		rowIndex = 0;
		for (int i = firstRow; i <= lastRow; i++) {
			colIndex = 0;
			for (int j = firstCol; j <= lastCol; j++) {
				// A negative value marks an empty cell, because readTileLayer stores file value
				// minus one.
				cellValue = (short) getCurrentLayer().tileGrid[i][j];
				if (cellValue >= 0) {
					// Flag values other than 0 to 3 draw nothing for that cell.
					switch (getCurrentLayer().flagGrid[i][j]) {
					case 0:
						graphics.drawImage(tileImages[cellValue], offsetX + colIndex * tileWidth, offsetY + rowIndex * tileHeight, 0);
						break;
					case 1:
						ImageLoader.drawTransformed(graphics, tileImages[cellValue], offsetX + colIndex * tileWidth, offsetY + rowIndex * tileHeight, Graphics.TOP | Graphics.LEFT, ImageLoader.TRANS_MIRROR);
						break;
					case 2:
						ImageLoader.drawTransformed(graphics, tileImages[cellValue], offsetX + colIndex * tileWidth, offsetY + rowIndex * tileHeight, Graphics.TOP | Graphics.LEFT, ImageLoader.TRANS_MIRROR_ROT180);
						break;
					case 3:
						ImageLoader.drawTransformed(graphics, tileImages[cellValue], offsetX + colIndex * tileWidth, offsetY + rowIndex * tileHeight, Graphics.TOP | Graphics.LEFT, ImageLoader.TRANS_ROT180);
						break;
					}
				}
				colIndex++;
			}
			rowIndex++;
		}
		// Everything drawn after this point is clipped to the view rectangle, even where the
		// layout is larger.
		graphics.setClip(0, 0, viewWidth, viewHeight);
		
		// Column 11 of each trigger row picks the arrow direction. Columns 3 and 4 are cell
		// coordinates, scaled by a fixed 24 rather than tileWidth. Any other direction value draws
		// no arrow. For example, with a zero camera, direction 0 at cells (5, 3) draws at (132,
		// 84).
		for (int i = GameCanvas.instance.triggerTable.length - 1; i >= 0; i--) {
			
			switch (GameCanvas.instance.triggerTable[i][11]) {
				case 0: 
					if (spriteFront == null)
					{spriteFront = new Attribute(); spriteFront.animation = arrowAnim; spriteFront.setAction((short) 0); }
						spriteFront.draw(graphics,  GameCanvas.instance.triggerTable[i][3] * 24 - cameraX + 12,  GameCanvas.instance.triggerTable[i][4] * 24 - cameraY + 12, false, true, false);
						break;
				case 1: if (spriteRight == null) 
					{
						spriteRight = new Attribute(); 
						spriteRight.animation = arrowAnim;
						spriteRight.setAction((short) 1);
					}
						spriteRight.draw(graphics, GameCanvas.instance.triggerTable[i][3] * 24 - cameraX - 12, GameCanvas.instance.triggerTable[i][4] * 24 - cameraY - 12, true, false, false);
							break;
				case 2: if (spriteBack == null)
					{spriteBack = new Attribute();
						spriteBack.animation = arrowAnim; 
						spriteBack.setAction((short) 0);
					}
						spriteBack.draw(graphics,GameCanvas.instance.triggerTable[i][3] * 24 - cameraX + 12,  GameCanvas.instance.triggerTable[i][4] * 24 - cameraY , false, false, false);
							break;
				case 3: if (spriteLeft == null) 
		
					{
						spriteLeft = new Attribute(); 
						spriteLeft.animation = arrowAnim; 
						spriteLeft.setAction((short) 1);
					}
						spriteLeft.draw(graphics, GameCanvas.instance.triggerTable[i][3] * 24 - cameraX + 24, GameCanvas.instance.triggerTable[i][4] * 24 - cameraY - 12, false, false, false);
							break;
			}

		}
		

		// Holds the last type-1 layer. Its objects are merged with the actors by y so that lower
		// items overlap higher ones.
		MapLayer objectLayer = getLayer(1);
		

		// The merge draws back to front only if objects are in ascending y order and actors are in
		// descending posY order. For example, objects at y 50 and 120 with one actor at posY 100
		// draw as object 50, then the actor, then object 120.
		short actorIndex = (short) (GameCanvas.instance.actors.length - 1);
		

		// 物件与角色按纵坐标交错绘制
		short objectIndex = 0;
		while (objectIndex < objectLayer.objectCount) {
			if (actorIndex < 0) {
				drawObject(graphics, objectLayer.objects[objectIndex]);
				objectIndex++;
			} else {
				if (objectLayer.objects[objectIndex].y < GameCanvas.instance.actors[actorIndex].posY) {
					drawObject(graphics, objectLayer.objects[objectIndex]);
					objectIndex++;
				} else if (objectLayer.objects[objectIndex].y == GameCanvas.instance.actors[actorIndex].posY && objectLayer.objects[objectIndex].x <= GameCanvas.instance.actors[actorIndex].posX) {
					drawObject(graphics, objectLayer.objects[objectIndex]);
					objectIndex++;
				} else {
					GameCanvas.instance.actors[actorIndex].render(graphics);
					actorIndex--;
				}
			}
		}

		// Actors below every object are drawn last, in front of all objects.
		if (actorIndex >= 0) {
			for (short m = actorIndex; m >= 0; m--) {
				GameCanvas.instance.actors[m].render(graphics);
			}
		}

		// Weather is drawn after actors, so it covers them.
		if (GameCanvas.stageId == 12 || GameCanvas.stageId == 7 || GameCanvas.stageId == 6) {
			if (weatherEffect == null) {
				weatherEffect = new EffectLayer(0, 100);
			}
			weatherEffect.renderEffect(graphics);
		}
		
		// The overlay draws only when the map has exactly four layers. layers[3] must then carry a
		// tileGrid, which means it was read as a type-0 layer.
		if (layers.length == 4) {
			MapLayer overlayLayer = layers[3];
			// The column count comes from row 0, so the overlay needs at least one row.
			int rowCount = overlayLayer.tileGrid.length;
			int colCount = overlayLayer.tileGrid[0].length;
			for (int row = 0; row < rowCount; ++row) {
				for (int col = 0; col < colCount; ++col) {
					int tileValue = overlayLayer.tileGrid[row][col];
					if (tileValue >= 0) {
						int x = col * TileMap.tileWidth - TileMap.cameraX;
						int y = row * TileMap.tileHeight - TileMap.cameraY;


						// Culling tests the layout size rather than the view size, and it scans
						// the whole grid each frame. With cameraX 100, a tile in column 2 has x =
						// -52 and right edge -28, so it is skipped.
						boolean isCulled = x + TileMap.tileWidth < 0 || x > GameCanvas.layoutWidth || y + TileMap.tileHeight < 0 || y > GameCanvas.layoutHeight;  
						if (!isCulled)
						{
							int flag = overlayLayer.flagGrid[row][col];
							// flagTransforms maps a flag to a transform; an entry of 0 means draw
							// untransformed.
							if (flagTransforms[flag] == 0) {

								graphics.drawImage(tileImages[tileValue], x, y, 0);
							}
							else {

								ImageLoader.drawTransformed(graphics, tileImages[tileValue], x, y, Graphics.TOP | Graphics.LEFT, flagTransforms[flag]);
							}
						}
						

					}
				}
			}

		}
	}
	
	
	/**
	 * Reads rows and columns, skips two shorts, then reads the cells row by row, each as a short
	 * followed by a flag byte. A stored 0 becomes -1 (empty) and a stored 1 becomes tile 0. The
	 * reader catches its own exceptions, so a truncated layer leaves the stream mid-record and the
	 * next layer is read from there.
	 */
	private static void readTileLayer(DataInputStream dis, MapLayer layer) {
		try {
			
			layer.rowCount = dis.readShort();
			layer.colCount = dis.readShort();
			
			
			dis.readShort();
			
			
			dis.readShort();
		
			
			layer.tileGrid = new int[layer.rowCount][layer.colCount];
			layer.flagGrid = new int[layer.rowCount][layer.colCount];
			for (int row = 0; row < layer.rowCount; ++row) {
				for (int col = 0; col < layer.colCount; ++col) {
					layer.tileGrid[row][col] = dis.readShort() - 1;
					layer.flagGrid[row][col] = dis.readByte();
				}
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}


	
	
	/**
	 * Each record holds a kind, then either a ref or two skipped shorts, then style, x and y, for
	 * five shorts in total. Only kind-0 objects get an image; drawObject draws nothing for any
	 * other kind.
	 */
	private void readObjectLayer(DataInputStream dis, MapLayer layer) {
		try {
			
			layer.objectCount = dis.readShort();
			
			
			layer.objects = new MapObject[layer.objectCount];
			for (int i = 0; i < layer.objectCount; ++i) {				
				layer.objects[i] = new MapObject(this);
				
				layer.objects[i].kind = dis.readShort();
				if (layer.objects[i].kind == 0) {
					
					layer.objects[i].ref = dis.readShort();
					
					
					// A ref of 7 loads "7.gxz" under mapPath and caches it under the key "7.gxz".
					layer.objects[i].image = loadObjectImage(mapPath, layer.objects[i].ref + ".gxz");
				} else {
					
					
					
					dis.readShort();
					
					
					dis.readShort();
				}
				
				layer.objects[i].style = dis.readShort();
				
				
				layer.objects[i].x = dis.readShort();
				
				
				layer.objects[i].y = dis.readShort();
			}	
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	
	/**载入地图物件图像*/
	private Image loadObjectImage(String path, String imageName) {
		// On a cache hit the path is ignored, so two maps sharing a file name share one image
		// within a load.
		Image img = null;
		if (imageCache.containsKey(imageName)) {
			img = (Image) imageCache.get(imageName);
		} else {
			img = ImageLoader.loadImage(path +	"/" + imageName);
			imageCache.put(imageName, img);
		}
		return img;
	}
	
	
	/**绘制物件*/
	private static void drawObject(Graphics graphics, MapObject mapObject) {
		// The image is anchored bottom-left at the object's map position, so y is the object's
		// base line, which is the value the draw-order merge compares. Styles use the same
		// transform mapping as tile flags; other styles draw nothing.
		if (mapObject.kind == 0) {
			switch (mapObject.style) {
			case 0:
			
				graphics.drawImage(mapObject.image,
						mapObject.x - TileMap.cameraX, 
						mapObject.y - TileMap.cameraY, 
						Graphics.LEFT | Graphics.BOTTOM);
				break;
			case 1:
				ImageLoader.drawTransformed(graphics, mapObject.image,
								mapObject.x - TileMap.cameraX, 
								mapObject.y - TileMap.cameraY, 
								Graphics.LEFT
										| Graphics.BOTTOM,
								ImageLoader.TRANS_MIRROR);
				break;
			case 2:
				
				ImageLoader.drawTransformed(graphics, mapObject.image,
								mapObject.x - TileMap.cameraX, 
								mapObject.y - TileMap.cameraY, 
								Graphics.LEFT
										| Graphics.BOTTOM,
								ImageLoader.TRANS_MIRROR_ROT180);
				break;
			case 3:
				ImageLoader.drawTransformed(graphics, mapObject.image,
								mapObject.x - TileMap.cameraX, 
								mapObject.y - TileMap.cameraY, 
								Graphics.LEFT
										| Graphics.BOTTOM,
								ImageLoader.TRANS_ROT180);
				break;
			}
		}
	}

	
	
	/**
	 * Reads a row count and a field count, then that many rows of shorts, replacing the whole
	 * trigger table. drawMap reads columns 3, 4 and 11 and the minimap also reads 0 to 2 and 6, so
	 * each row needs at least 12 fields. A failure after the allocation leaves the remaining
	 * entries at zero.
	 */
	public static void loadAttributes(String path) {
		try {
			InputStream inputstream = new Object().getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(inputstream);
			int triggerCount = dis.readShort();
			int fieldCount = dis.readShort();
			


			GameCanvas.instance.triggerTable = new short[triggerCount][fieldCount];
			
			

			for (int i = 0; i < triggerCount; ++i) {				
				for (int j = 0; j < fieldCount; ++j) {
					GameCanvas.instance.triggerTable[i][j] = dis.readShort();
				}
			}
		
			dis.close();
			System.gc();
		} catch (Exception ex) { ex.printStackTrace();}
	}
	
	/**
	 * Reads rows and columns, skips four shorts, then reads one short per cell with no flag byte,
	 * unlike the tile layer.
	 */
	private static void readFlagLayer(DataInputStream dis, MapLayer layer) {
		try {
			
			layer.rowCount = dis.readShort();
			layer.colCount = dis.readShort();
			
			
			dis.readShort();
			
			
			dis.readShort();
			
		
			
			dis.readShort();
			dis.readShort();
			
			
			layer.walkGrid = new int[layer.rowCount][layer.colCount];
			for (int row = 0; row < layer.rowCount; ++row) {
				for (int col = 0; col < layer.colCount; ++col) {
					// The grid is shifted down by one the same way. isWalkableTile is true for any
					// nonzero cell and movers step only where it is true, so a file value of 1
					// becomes 0 and blocks, while a file value of 0 becomes -1 and is walkable.
					layer.walkGrid[row][col] = dis.readShort() - 1;
				}
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	
	
	/**
	 * Null before the first loadMap.
	 */
	public  static MapLayer getCurrentLayer() {
	return currentLayer;
}

/**
 * Takes the first type-0 layer. If a map has none, currentLayer keeps the previous map's layer.
 */
private void findCurrentLayer() {
	for (int i = 0; i < layerCount; ++i) {
		if (layers[i].layerType == 0) {
			currentLayer = layers[i];
			break;
		}
	}
}
	
	/**
	 * Kept in file order; getLayer looks layers up by type.
	 */
	private MapLayer[] layers;

	
	/**
	 * Each region is stored as [count, rectCount, then rectCount rectangles of four shorts]. With
	 * rectCount 2 the array is 2 + 8 = 10 ints long. Without the hasRects flag, one short is skipped
	 * and the entry is [count, 0].
	 */
	private static void readRegionLayer(DataInputStream dis, MapLayer layer) {
		try {

				
			// objectCount is reused here as the number of regions.
			layer.objectCount = dis.readShort();
			
			layer.regions = new int[layer.objectCount][];
			

			


			int count = 0;
			

			int idx = 0;
			

			int rectCount = 0;


			// The do-while(false) runs its body exactly once per region.
			for (idx = 0; idx < layer.objectCount; ++idx) {
				boolean hasRects = false;
					
		
			


				do {
					
					count = dis.readShort();
					hasRects = dis.readBoolean();
					if (hasRects) {

						rectCount = dis.readShort();

						layer.regions[idx] = new int[2 + (rectCount << 2)];
						layer.regions[idx][0] = count;

						
						
						layer.regions[idx][1] = rectCount;

						


						// Reads four shorts per rectangle in file order. With rectCount 2, i takes
						// the values 2 and 6, filling indexes 2 to 9.
						for (int i = 2; i < 2 + (rectCount << 2); i += 4) {
							layer.regions[idx][i] = dis.readShort();
							layer.regions[idx][i + 1] = dis.readShort();
							layer.regions[idx][i + 2] = dis.readShort();
							layer.regions[idx][i + 3] = dis.readShort();
						}
					} else {
						dis.readShort();
						layer.regions[idx] = new int[2];
						layer.regions[idx][0] = count;
						layer.regions[idx][1] = 0;
					}
				} while(false);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * This returns the last layer of the given type, or null if there is none; drawMap,
	 * isWalkableTile and the minimap all expect layers 1 and 2 to exist.
	 */
	public  final MapLayer getLayer(int layerType) {
		MapLayer layerResult = null;
		for (int i = 0; i < layers.length; ++i) {
			if (layers[i].layerType == layerType) {
				layerResult = layers[i];
			}
		}
		return layerResult;
	}
	
	/**将摄影机焦点锁定到指定地图位置*/
	public static void centerCamera(int x, int y) {
		// The camera centres on the point, clamped to the map edges. With a 40-column map at 24
		// pixels (960 wide) and a half view of 180: x 100 gives 0, x 900 (at least 780) gives 600,
		// and x 500 gives 320.
		if (x <= (viewWidth >> 1)) {
			cameraX = 0;
		} else if (x >= TileMap.getCurrentLayer().colCount * tileWidth - (viewWidth >> 1)) {
			cameraX = TileMap.getCurrentLayer().colCount * tileWidth - viewWidth;
		} else {
			cameraX = x - (viewWidth >> 1);
		}
		
		
		if (y <= (viewHeight >> 1)) {
			cameraY = 0;
		} else if (y >= TileMap.getCurrentLayer().rowCount * tileHeight - (viewHeight >> 1)) {
			cameraY = TileMap.getCurrentLayer().rowCount * tileHeight - viewHeight;
		} else {
			cameraY = y - (viewHeight >> 1);
		}
		

		// A map smaller than the view overrides the clamps above and is centred instead, with a
		// 24-pixel vertical shift. Twelve rows (288 pixels) give (288 - 400) / 2 + 24 = -32. Ten
		// columns (240 pixels) give cameraX -60, which draws the map from x 60.
		if (TileMap.getCurrentLayer().rowCount * tileHeight < viewHeight) {
			TileMap.cameraY = (TileMap.getCurrentLayer().rowCount * tileHeight - viewHeight) / 2 + 24;
		}
		if (TileMap.getCurrentLayer().colCount * tileWidth < viewWidth) {
			TileMap.cameraX = (TileMap.getCurrentLayer().colCount * tileWidth - viewWidth) / 2 ;
		}

	}
	
	
	/**由像素坐标换算网格坐标的col位置*/
	public static int pixelToCol(int pixel) {
		// Integer division truncates toward zero, so pixels -1 to -23 also map to column 0.
		// isWalkableAtPixel rejects negatives before calling this for that reason.
		return pixel / tileWidth;
	}
	
	/**由像素坐标换算网格坐标的row位置*/
	public static int pixelToRow(int pixel) {
		return pixel / tileHeight;
	}
	
	/**判断像素位置是否可通行*/
	public  final boolean isWalkableAtPixel(int x, int y) {
		if (x < 0 || y < 0) {
			return false;
		}
		return isWalkableTile(TileMap.pixelToRow(y), TileMap.pixelToCol(x));
	}
	
	/**判定目标网格位置是否可通行*/
	public  final boolean isWalkableTile(int row, int col) {
		// Bounds come from the tile layer while the data comes from layer 2, so the layer-2 grid
		// must be at least as large. Cells outside the map return false, which blocks movers.
		if (col >= getLayer(0).colCount ||
			row >= getLayer(0).rowCount || col < 0 || row < 0) {
			return false;
		}
		int cell = getLayer(2).walkGrid[row][col];
		if (cell != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Bounds come from layer 2 itself, and out-of-range cells are ignored. val is stored raw, on
	 * the same shifted scale isWalkableTile reads, where 0 blocks and anything else is walkable.
	 */
	public  final void setWalkableTile(int row, int col, short val) {
		if (col >= getLayer(2).colCount ||
				row >= getLayer(2).rowCount || col < 0 || row < 0) {
					return;
				}
				getLayer(2).walkGrid[row][col] = val;
	}
	
	/**检测两个矩形是否有重叠区域*/
	public static boolean rectsOverlap(int rect1X, int rect1Y, int rect1W, int rect1H, int rect2X, int rect2Y, int rect2W, int rect2H) {
		// Edges are half-open, so rectangles that only touch do not overlap. For example,
		// (0,0,10,10) and (10,0,5,5) fail the test 10 < 10. A zero or negative size never overlaps
		// anything.
		if (rect1W > 0 && rect1H > 0 && rect2W > 0 && rect2H > 0 &&
			rect1X < rect2X + rect2W &&	rect2X < rect1X + rect1W &&
			rect1Y < rect2Y + rect2H &&	rect2Y < rect1Y + rect1H) {
			return true;
		} else {
			return false;
		}
	}
	
	

/**
 * Top-left of the minimap viewport in minimap pixels, where each cell is 12 pixels. The size
 * defaults hold only until clampMiniMap recomputes them from layer 2.
 */
private int miniX;
private int miniY;
private int miniW = 192;
private int miniH = 240;

/**
 * Viewport centre in minimap pixels. scrollMiniMap moves it and clampMiniMap turns it into miniX
 * and miniY.
 */
public int targetX;
public int targetY;

/**
 * Draws a full-screen background with header and footer bars, then a centred panel showing the
 * walk grid at 12 pixels per cell. On top come trigger markers with stage-name labels, the player
 * marker, a frame and scroll arrows. miniX and miniY come from the last clampMiniMap call. The
 * clip is reset to the full layout at the end.
 */
public final void drawMinimap(Graphics graphics, MapLayer layer) {
	
	graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	// The background image is stacked five times down from the top of the screen.
	for (short i = 0; i < 5; ++i) {
		graphics.drawImage(GameCanvas.imgNight, 0, i * GameCanvas.imgNight.getHeight(), 0);
	}
	

	TileMap.drawPanel(graphics, 0, 0, GameCanvas.layoutWidth, GameCanvas.lineSpacing + 6, true);

	CharacterPanel.drawLabel(graphics, GameCanvas.stageName(GameCanvas.stageId), GameCanvas.layoutWidth >> 1, 2, Graphics.TOP
			| Graphics.HCENTER, 0xffffff);
	TileMap.drawPanel(graphics, 0, GameCanvas.layoutHeight - GameCanvas.lineSpacing - 6, GameCanvas.layoutWidth, GameCanvas.lineSpacing + 6, true);
	graphics.drawImage(CharacterPanel.armorImage, 30, GameCanvas.layoutHeight - (GameCanvas.lineSpacing + 6 >> 1), 
			Graphics.LEFT | Graphics.VCENTER);

	CharacterPanel.drawLabel(graphics, "移动地图", 30 + CharacterPanel.armorImage.getWidth() + 3, 
			GameCanvas.layoutHeight - (GameCanvas.lineSpacing + 3) - 1, Graphics.TOP | Graphics.LEFT, 0x89c897);
	
	CharacterPanel.drawLabel(graphics, "#开启/关闭地图", 125, GameCanvas.layoutHeight - (GameCanvas.lineSpacing + 3) - 1, Graphics.TOP | Graphics.LEFT, 0x89c897);
	
	// The panel shows at most 16 by 20 cells and shrinks for smaller maps. A 10-column map gives a
	// panel 120 pixels wide, centred in the layout.
	short miniMapCols = 16;
	short miniMapRows = 20;
	
	if (layer.colCount < 16) {
		miniMapCols = layer.colCount;
	}
	
	
	if (layer.rowCount < 20) {
		miniMapRows = layer.rowCount;
	}
	
	panelW = miniMapCols * 12;
	panelH = miniMapRows * 12;
	
	panelX = (GameCanvas.layoutWidth - panelW) >> 1;
	panelY = (GameCanvas.layoutHeight - panelH) >> 1;
	
	
	graphics.setClip(panelX, panelY, panelW, panelH);
	

	// The visible range uses miniW and miniH, not panelW. With miniX 30, drawing starts at column
	// 2, shifted by 30 % 12 = 6, so that column begins 6 pixels left of the panel edge and is
	// clipped.
	firstCol = miniX / 12;
	lastCol =  (miniX + miniW) / 12;
	firstRow = miniY / 12;
	lastRow =  (miniY + miniH) / 12;
	
	if (firstCol < 0) firstCol = 0;
	if (lastCol >= layer.colCount) lastCol = layer.colCount - 1;
	if (firstRow < 0) firstRow = 0;
	if (lastRow >= layer.rowCount) lastRow = layer.rowCount - 1;
	
	colIndex = 0;
	rowIndex = 0;
	for (int i = firstRow; i <= lastRow; i++) {
		colIndex = 0;
		for (int j = firstCol; j <= lastCol; j++) {
			

			// Walkable cells get the floor image; blocked cells get a dark fill and light edges
			// facing walkable neighbours.
			if (isWalkableTile(i, j)) {

				int cellX = panelX + (colIndex * 12) - miniX % 12;
				int cellY = panelY + (rowIndex * 12) - miniY % 12;

				graphics.drawImage(CharacterPanel.minimapFloor, cellX, cellY, 0);
			} else {

				int cellX = panelX + (colIndex * 12) - miniX % 12;
				int cellY = panelY + (rowIndex * 12) - miniY % 12;

				graphics.setColor(0x362e2b);
				graphics.fillRect(cellX, cellY, 12, 12);

				// 在与可通行格相邻的边和角上描边
				graphics.setColor(0xcea972);
				// Blocked cells get an edge on each side and corner touching a walkable cell. Off-map
				// neighbours read as blocked, so the map border gets no edge.
				if (isWalkableTile(i - 1, j)) {
					graphics.fillRect(cellX, cellY, 12, 2);
				}
				if (isWalkableTile(i + 1, j)) {
					graphics.fillRect(cellX, cellY + 10, 12, 2);
				}
				if (isWalkableTile(i, j - 1)) {
					graphics.fillRect(cellX, cellY, 2, 12);
				}
				if (isWalkableTile(i, j + 1)) {
					graphics.fillRect(cellX + 10, cellY, 2, 12);
				}

				if (isWalkableTile(i - 1, j - 1)) {
					graphics.fillRect(cellX, cellY, 2, 2);
				}
				if (isWalkableTile(i - 1, j + 1)) {
					graphics.fillRect(cellX + 10, cellY, 2, 2);
				}
				if (isWalkableTile(i + 1, j - 1)) {
					graphics.fillRect(cellX, cellY + 10, 2, 2);
				}
				if (isWalkableTile(i + 1, j + 1)) {
					graphics.fillRect(cellX + 10, cellY + 10, 2, 2);
				}
			}

			colIndex++;
		}
		rowIndex++;
	}
	if (GameCanvas.instance.triggerTable != null) {
		for (int i = GameCanvas.instance.triggerTable.length -1; i >= 0; i--) {
			
			// Stage 22 skips every trigger marker.
			if (GameCanvas.stageId == 22) continue;
			
			
			// Column 3 gives the marker's cell x, centred with +6. A value of -1 in column 3 means
			// column 1 is used instead.
			int tx = panelX + GameCanvas.instance.triggerTable[i][3] * 12 + 6 - miniX;
			if (GameCanvas.instance.triggerTable[i][3] == -1) {
				tx = panelX + GameCanvas.instance.triggerTable[i][1] * 12 + 6 - miniX;
			}
			int ty;


			// Column 11 picks the marker: -1 draws a map marker, and 0 to 3 draw arrows turned per
			// direction. Each marker is labelled with the stage name for column 6. Other values
			// draw no marker.
			switch (GameCanvas.instance.triggerTable[i][11]) {
			
				case -1:
					ty = panelY + GameCanvas.instance.triggerTable[i][2] * 12 + 3 - miniY;
					// A value of -1 in column 2 takes the marker's y from column 0 instead, and
					// the marker shifts 6 pixels right.
					if (GameCanvas.instance.triggerTable[i][2] == -1) {
						int startY = panelY + GameCanvas.instance.triggerTable[i][0] * 12 + 3 - miniY;
						graphics.drawImage(CharacterPanel.mapMarkerImage, tx - 6, startY + 10, 0);
						drawLabel(graphics, tx - 6 - (GameCanvas.stageName(GameCanvas.instance.triggerTable[i][6]).length() * GameCanvas.lineSpacing >> 1), startY - GameCanvas.lineSpacing, GameCanvas.stageName(GameCanvas.instance.triggerTable[i][6]));
						break;
					}
					graphics.drawImage(CharacterPanel.mapMarkerImage, tx - 12, ty + 10, 0);
					drawLabel(graphics, tx - 12 - (GameCanvas.stageName(GameCanvas.instance.triggerTable[i][6]).length() * GameCanvas.lineSpacing >> 1), ty - GameCanvas.lineSpacing, GameCanvas.stageName(GameCanvas.instance.triggerTable[i][6]));
					break;
				case 0:
					ty = panelY + GameCanvas.instance.triggerTable[i][2] * 12 + 3 - miniY;
					
					graphics.drawImage(CharacterPanel.exitArrow, tx - 6 * 2, ty, 0);
					drawLabel(graphics, tx - 6 * 2 - (GameCanvas.stageName(GameCanvas.instance.triggerTable[i][6]).length() * GameCanvas.lineSpacing >> 1), ty + CharacterPanel.exitArrow.getHeight(), GameCanvas.stageName(GameCanvas.instance.triggerTable[i][6]));
					
	
					break;
				case 1:
					ty = panelY + GameCanvas.instance.triggerTable[i][2] * 12 + 6 - miniY;
					tx = panelX + GameCanvas.instance.triggerTable[i][3] * 12 + 8 - miniX - GameCanvas.lineSpacing - 5;
					ImageLoader.drawTransformed(graphics, CharacterPanel.exitArrow, tx, ty, 0, ImageLoader.TRANS_MIRROR_ROT90);
					drawLabel(graphics, tx - 10 - GameCanvas.stageName(GameCanvas.instance.triggerTable[i][6]).length() * GameCanvas.lineSpacing,
							ty - GameCanvas.lineSpacing / 2, GameCanvas.stageName(GameCanvas.instance.triggerTable[i][6]));
	
					
					break;
				case 2:
	
					ty = panelY + GameCanvas.instance.triggerTable[i][2] * 12 + 8 - miniY;
					ImageLoader.drawTransformed(graphics, CharacterPanel.exitArrow, tx, ty - 10, 0, ImageLoader.TRANS_MIRROR_ROT180);
					drawLabel(graphics, tx - ((GameCanvas.stageName(GameCanvas.instance.triggerTable[i][6]).length() >> 1) * GameCanvas.lineSpacing), ty - 18 - GameCanvas.lineSpacing, GameCanvas.stageName(GameCanvas.instance.triggerTable[i][6]));
	
					break;
				case 3:
					ty = panelY + GameCanvas.instance.triggerTable[i][2] * 12 + 6 - miniY;
					tx = panelX + GameCanvas.instance.triggerTable[i][3] * 12 + 3 - miniX + GameCanvas.lineSpacing + 5;
					ImageLoader.drawTransformed(graphics, CharacterPanel.exitArrow, tx, ty, 0, ImageLoader.TRANS_ROT270);
					drawLabel(graphics, tx + CharacterPanel.exitArrow.getWidth() + 10, ty - GameCanvas.lineSpacing / 2, GameCanvas.stageName(GameCanvas.instance.triggerTable[i][6]));
	

					break;

			}
		}
	}
	

	// Halving the position maps 24-pixel map tiles onto 12-pixel minimap cells.
	int tx = panelX + (GameCanvas.player.posX >> 1) - miniX;
	int ty = panelY + (GameCanvas.player.posY >> 1) - miniY;
	
	
	// Directions 0 to 3 rotate or mirror the marker; any other direction draws no marker.
	switch (GameCanvas.player.getDirection()) {
	
		case 0:
			ImageLoader.drawTransformed(graphics, CharacterPanel.playerMarker, tx - 4, ty - 5, 0, ImageLoader.TRANS_ROT90);
			break;
		
		case 1:
			ImageLoader.drawTransformed(graphics, CharacterPanel.playerMarker, tx - 4, ty - 5, 0, ImageLoader.TRANS_MIRROR);
			break;
		
		case 2:
			ImageLoader.drawTransformed(graphics, CharacterPanel.playerMarker, tx - 4, ty - 5, 0, ImageLoader.TRANS_ROT270);
			break;
		
		case 3:
			graphics.drawImage(CharacterPanel.playerMarker, tx - 5, ty - 4, 0);
			break;
	}
	
	graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
	// The frame is drawn 2 pixels outside the panel after the clip is widened, so it is not cut
	// off.
	TileMap.drawPanel(graphics, panelX - 2, panelY - 2, panelW + 4, panelH + 4, false);
	

	graphics.setColor(0xff0000);
	// An arrow appears only when the map is larger than the panel on that axis and there is more
	// to scroll that way. frameCounter % 3 nudges it 0 to 2 pixels each frame.
	if (layer.colCount > 16) {
		if (miniX > 0) {
			graphics.drawImage(CharacterPanel.scrollArrow, panelX - 6 - GameCanvas.frameCounter % 3, GameCanvas.layoutHeight >> 1, Graphics.RIGHT | Graphics.VCENTER);
		}
		if (miniX < layer.colCount * 12 - panelW) {
			ImageLoader.drawTransformed(graphics, CharacterPanel.scrollArrow, panelX + panelW + 6 + GameCanvas.frameCounter % 3, GameCanvas.layoutHeight >> 1, Graphics.LEFT | Graphics.VCENTER, ImageLoader.TRANS_MIRROR);
		}
	}
	
	graphics.setColor(0xff0000);
	if (layer.rowCount > 20) {
		if (miniY > 0) {
			ImageLoader.drawTransformed(graphics, CharacterPanel.scrollArrow, GameCanvas.layoutWidth >> 1, panelY - 6 - GameCanvas.frameCounter % 3, Graphics.BOTTOM | Graphics.HCENTER, ImageLoader.TRANS_ROT90);
		}
		if (miniY < layer.rowCount * 12 - panelH) {
			ImageLoader.drawTransformed(graphics, CharacterPanel.scrollArrow, GameCanvas.layoutWidth >> 1, panelY + panelH + 6+ GameCanvas.frameCounter % 3, Graphics.TOP | Graphics.HCENTER, ImageLoader.TRANS_ROT270);
		}
	}
}

	/**
	 * Uses the same clamp as centerCamera, but in 12-pixel cells of layer 2. With 30 columns (360
	 * pixels) and miniW 192: targetX 100 gives miniX 4, targetX 300 (at least 264) gives 168, and
	 * targetX 50 gives 0.
	 */
	public final void clampMiniMap() {
		short miniMapCols = 16;
		short miniMapRows = 20;

		if (getInstance().getLayer(2).colCount < 16) {
			miniMapCols = getInstance().getLayer(2).colCount;
		}

		if (getInstance().getLayer(2).rowCount < 20) {
			miniMapRows = getInstance().getLayer(2).rowCount;
		}

		miniW = miniMapCols * 12;
		miniH = miniMapRows * 12;

		if (targetX <= (miniW >> 1)) {
			miniX = 0;
		} else if (targetX >= getInstance().getLayer(2).colCount * 12 - (miniW >> 1)) {
			miniX = getInstance().getLayer(2).colCount * 12 - miniW;
		} else {
			miniX = targetX - (miniW >> 1);
		}

		if (targetY <= (miniH >> 1)) {
			miniY = 0;
		} else if (targetY >= getInstance().getLayer(2).rowCount * 12 - (miniH >> 1)) {
			miniY = getInstance().getLayer(2).rowCount * 12 - miniH;
		} else {
			miniY = targetY - (miniH >> 1);
		}

	}

	/**
	 * Keeps the target between half a viewport and the map size minus half a viewport, then
	 * refreshes the viewport. With 30 columns and miniW 192, targetX stays within 96 to 264. miniW
	 * and miniH come from the last clampMiniMap call, or from the defaults before the first one.
	 */
	public final void scrollMiniMap(int dx, int dy) {
		if (dx != 0) {
			getInstance().targetX += dx;

			if (getInstance().targetX < miniW >> 1) {
				getInstance().targetX = miniW >> 1;
			}

			if (getInstance().targetX > getInstance().getLayer(2).colCount * 12 - (miniW >> 1)) {
				getInstance().targetX = getInstance().getLayer(2).colCount * 12 - (miniW >> 1);
			}
		}

		if (dy != 0) {
			getInstance().targetY += dy;
			if (getInstance().targetY < miniH >> 1) {
				getInstance().targetY = miniH >> 1;
			}

			if (getInstance().targetY > getInstance().getLayer(2).rowCount * 12 - (miniH >> 1)) {
				getInstance().targetY = getInstance().getLayer(2).rowCount * 12 - (miniH >> 1);
			}
		}

		clampMiniMap();
	}

	
	/**
	 * With isTransparent true the box is filled black first; otherwise only the border and corners
	 * are drawn over existing content. The border sits 1 pixel inside the box, with the corner
	 * image rotated into each corner.
	 */
	private static void drawPanel(Graphics graphics, int rectX, int rectY, int rectW, int rectH, boolean isTransparent) {
		if (isTransparent) {
	
			graphics.setColor(0x000000);
			graphics.fillRect(rectX, rectY, rectW, rectH);
	
			graphics.setColor(0xcc9933);
		}
		graphics.setColor(0x996633);
		graphics.drawLine(rectX + 1, rectY + 1, rectX + rectW - 2, rectY + 1);
		graphics.drawLine(rectX + 1, rectY + 1, rectX + 1, rectY + rectH - 2);
		graphics.drawLine(rectX + rectW - 2, rectY + 1, rectX + rectW - 2, rectY + rectH - 2);
		graphics.drawLine(rectX + 1, rectY + rectH - 2, rectX + rectW - 2, rectY + rectH - 2);
		
	
		graphics.drawImage(CharacterPanel.labelCorner, rectX, rectY, 0);
		
	
		ImageLoader.drawTransformed(graphics, CharacterPanel.labelCorner, 
				rectX + rectW - CharacterPanel.labelCorner.getWidth(), 
				rectY, 0, 
				ImageLoader.TRANS_ROT90);
		
	
		ImageLoader.drawTransformed(graphics, CharacterPanel.labelCorner, 
				rectX, 
				rectY + rectH - CharacterPanel.labelCorner.getHeight(), 
				0, 
				ImageLoader.TRANS_ROT270);
		
	
		ImageLoader.drawTransformed(graphics, CharacterPanel.labelCorner, 
				rectX + rectW - CharacterPanel.labelCorner.getWidth(), 
				rectY + rectH - CharacterPanel.labelCorner.getHeight(), 
				0, 
				ImageLoader.TRANS_ROT180);
		
	}
	
	
	private static void drawLabel(Graphics graphics, int x, int y, String text) {
		// The box is sized from the character count, one lineSpacing per character plus 8. Four
		// characters at lineSpacing 12 give a box 56 by 20.
		int labelW = text.length() * GameCanvas.lineSpacing + 8;
		int labelH = GameCanvas.lineSpacing + 8;
		
		graphics.setColor(0x000000);
		graphics.fillRect(x, y, labelW, labelH);
		
		graphics.setColor(0xcc9933);
		graphics.drawLine(x + 1, y + 1, x + labelW - 2, y + 1);
		graphics.drawLine(x + 1, y + 1, x + 1, y + labelH - 2);
		graphics.drawLine(x + labelW - 2, y + 1, x + labelW - 2, y
				+ labelH - 2);
		graphics.drawLine(x + 1, y + labelH - 2, x + labelW - 2, y + labelH - 2);
		

		graphics.drawImage(CharacterPanel.labelCorner, x, y, 0);
		
		ImageLoader.drawTransformed(graphics, CharacterPanel.labelCorner, 
				x + labelW - CharacterPanel.labelCorner.getWidth(), 
				y, 0, 
				ImageLoader.TRANS_ROT90);
		
		ImageLoader.drawTransformed(graphics, CharacterPanel.labelCorner, 
				x, 
				y + labelH - CharacterPanel.labelCorner.getHeight(), 
				0, 
				ImageLoader.TRANS_ROT270);
		
		ImageLoader.drawTransformed(graphics, CharacterPanel.labelCorner, 
				x + labelW - CharacterPanel.labelCorner.getWidth(), 
				y + labelH - CharacterPanel.labelCorner.getHeight(), 
				0, 
				ImageLoader.TRANS_ROT180);
		
		

		// The text sits 4 pixels right and 3 pixels down from the box corner, in white.
		CharacterPanel.drawLabel(graphics, text, x + 3 + 1, y + 3, 0, 0xffffff);
	}

}
