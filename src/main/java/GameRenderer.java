/*
 * Draws every screen of the game onto an MIDP Graphics: the menu, the isometric map view, the info
 * panel and the end-of-game message, with render choosing among them from game.action. In the map
 * view, render redraws terrain into an off-screen image only when the map asks for it, copies that
 * image to the screen, and then draws objects, units, fog, the ambient sprite, the soft-key bar
 * and the cursor on top each frame. drawTerrain and drawFog share one cached list of visible
 * cells, built on first use from tileCols and tileRows. The static wid and hei must be set before
 * construction. loadResources must then run before the first render, because drawing reads the
 * sprites and images it fills in.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameRenderer {
    /**
     * Layout of the message box drawn by drawMessagePanel. lineSpacing is the vertical step
     * between its text lines and also sets the first line's offset from the top.
     */
    public static int panelX = 20;
    public static int panelY = 100;
    public static int panelWidth = 50;
    public static int panelHeight = 50;
    public static int lineSpacing = 10;
    /**
     * Screen width and height in pixels. The constructor derives tileCols and tileRows from them,
     * and every full-screen fill, centring and clip in this class uses them.
     */
    public static int wid;
    public static int hei;
    /**
     * When false, drawFog draws nothing and drawObjects no longer hides the contents of fogged
     * edge cells.
     */
    public static boolean showFog= true;
    public static boolean unusedFlagA = false;
    public static boolean unusedFlagB = true;
    /**
     * When true, loadSprites creates backImage and backGraphics, and render draws terrain into
     * that buffer instead of directly onto the screen.
     */
    public static boolean useBackBuffer= true;
    /**
     * Turns on the memory and storage figures drawn at the end of render, whatever screen is
     * showing.
     */
    public static boolean showDebugInfo = false;
    /**
     * Chooses between the animated cursorDiamond sprite and the hand-drawn red line diamond in
     * drawFocusMarker.
     */
    public static boolean useSpriteMarker = true;
    /**
     * Only when true does loadResources load titleImage and push game.headerHeight down below it.
     */
    public static boolean useTitleImage = false;
    /**
     * Chooses between a full result image and text lines in drawStatusMessage.
     */
    public static boolean showResultImage = false;

    /**
     * Tile sprite sets picked by tile category in drawTile: 0 uses spritesDefault, 1 spritesAltA,
     * 2 spritesAltB. Slot 0 holds the base layer, slots 1 to 5 hold objects chosen by variant, and
     * slot 5 also holds marks.
     */
    public Sprite[] spritesDefault;
    public Sprite[] spritesAltA;
    public Sprite[] spritesAltB;
    /**
     * Sprites for category 3 tiles. loadSprites makes slot 2 the same object as spritesDefault[5],
     * and slot 3 is also used for raised marks on layer 5.
     */
    public Sprite[] specialSprites;
    /**
     * Item sprites used by drawItem and drawItemBadge. Slot 0 serves type 2 items and the
     * multi-item overlay, slot 1 serves type 3 indices under 10, and slot 2 serves type 4.
     */
    public Sprite[] objectSprites;

    public Sprite teamSprite;
    public Sprite unitSprite;
    public Sprite hitSprite;
    public Sprite blastSprite;
    public Sprite numberSprite;
    public Sprite ambientSprite;
    public Sprite sprite60;

    public Image fogImage;
    public Image tileImage;

    public static Image secondSplash;
    public static Image firstSplash;

    public Sprite arrowSprite;
    public Sprite badgeSprite;
    public Sprite sprite30;
    public Image infoBackground;
    public Image infoFrame;
    public Sprite portraitSprite;

    /**
     * Stays null unless useTitleImage is set. drawMenu draws it only when it is non-null.
     */
    public Image titleImage=null;

    public Sprite targetSprite;
    public Sprite cursorDiamond;

    /**
     * Cell counts derived from wid and hei. For wid 240 and hei 320 the constructor gives 240 * 2
     * / 32 + 1 = 16 columns and 320 / 16 + 1 = 21 rows. The cell cache then scans twice as far in
     * each direction.
     */
    public static int tileCols;
    public static int tileRows;

    private GameMap map;
    public Game game;
    public MyCanvas canvas;
    public InfoPanel infoPanel = null;

    /**
     * A reused buffer that game.map.objectsAt fills with the MapObjects of one cell. Its capacity
     * of 20 is only an initial size.
     */
    private Vector hitList = new Vector(20);

    /**
     * Off-screen copy of the terrain, kept between frames so render can paint it without redrawing
     * every tile. It is null when useBackBuffer is false or after releaseBackImage.
     */
    public Image backImage;
    public Graphics backGraphics;

    /**
     * Scratch positions reused on every frame, so the cursor and cache code allocate nothing for
     * them.
     */
    private Position focusScreen = new Position(0, 0);
    private Position focusTile = new Position(0, 0);
    private Position probeTile = new Position(0, 0);

    public static int unusedCounter;
    public static int Wwidth;

    /**
     * Parallel cache of visible cells: entry k pairs a cell offset relative to the halved scroll
     * with the screen point of that cell. The cell count must fit within the 400 entries.
     */
    private Position[] cellOffsets = new Position[400];
    private Position[] cellScreen = new Position[400];
    /**
     * True until the first drawTerrain or drawFog call fills the cache. Either method sets it
     * false after building.
     */
    private boolean cellsDirty = true;
    private int cellCount;


    /**
     * With backImage null, render skips the buffer copy until loadSprites creates a new image.
     * backGraphics is left unchanged.
     */
    public void releaseBackImage() {
        backImage = null;
    }

    public void loadSprites() {
        // Collecting garbage before the screen-sized buffer is allocated gives that large
        // allocation the most free heap.
        Runtime.getRuntime().gc();
        try {
            if (useBackBuffer) {
                // A new buffer the size of the screen is created on every call, replacing any
                // earlier one, together with its Graphics.
                backImage = Image.createImage(wid, hei);
                backGraphics = backImage.getGraphics();
            }
            // Each slot is filled only while empty, so repeated calls keep the Sprite objects
            // already in spritesDefault, specialSprites and the single sprite fields.
            if (spritesDefault[0] == null) {
                spritesDefault[0] = new Sprite(228, 0, 2);
            }
            if (spritesDefault[1] == null) {
                spritesDefault[1] = new Sprite(231, 0, 10);
            }
            if (spritesDefault[2] == null) {
                spritesDefault[2] = new Sprite(227, 0, 10);
            }
            if (spritesDefault[3] == null) {
                spritesDefault[3] = new Sprite(232, 0, 10);
            }
            if (spritesDefault[4] == null) {
                spritesDefault[4] = new Sprite(230, 6, 0);
            }
            if (spritesDefault[5] == null) {
                spritesDefault[5] = new Sprite(226, 0, 7);
            }
            // Fresh six-slot arrays are made on every call, so slot 0 of spritesAltB and
            // spritesAltA is always a new Sprite. Slots 1 to 5 point to the same objects as
            // spritesDefault, so only the base layer differs between categories.
            spritesAltB = new Sprite[6];
            if (spritesAltB[0] == null) {
                spritesAltB[0] = new Sprite(225, 0, 2);
            }
            if (spritesAltB[1] == null) {
                spritesAltB[1] = spritesDefault[1];
            }
            if (spritesAltB[2] == null) {
                spritesAltB[2] = spritesDefault[2];
            }
            if (spritesAltB[3] == null) {
                spritesAltB[3] = spritesDefault[3];
            }
            if (spritesAltB[4] == null) {
                spritesAltB[4] = spritesDefault[4];
            }
            if (spritesAltB[5] == null) {
                spritesAltB[5] = spritesDefault[5];
            }
            spritesAltA = new Sprite[6];
            if (spritesAltA[0] == null) {
                spritesAltA[0] = new Sprite(235, 0, 2);
            }
            if (spritesAltA[1] == null) {
                spritesAltA[1] = spritesDefault[1];
            }
            if (spritesAltA[2] == null) {
                spritesAltA[2] = spritesDefault[2];
            }
            if (spritesAltA[3] == null) {
                spritesAltA[3] = spritesDefault[3];
            }
            if (spritesAltA[4] == null) {
                spritesAltA[4] = spritesDefault[4];
            }
            if (spritesAltA[5] == null) {
                spritesAltA[5] = spritesDefault[5];
            }
            if (specialSprites[0] == null) {
                specialSprites[0] = new Sprite(234, 1, 0);
            }
            if (specialSprites[1] == null) {
                specialSprites[1] = new Sprite(248, 6, 0);
            }
            // Assigned without a null check, so this slot always follows the current
            // spritesDefault[5].
            specialSprites[2] = spritesDefault[5];
            if (specialSprites[3] == null) {
                specialSprites[3] = new Sprite(244, 0, 2);
            }

            if (teamSprite == null) {
                teamSprite = new Sprite(247, 4, 5);
            }
            if (unitSprite == null) {
                unitSprite = new Sprite(246, 4, 8);
            }
            if (hitSprite == null) {
                hitSprite = new Sprite(245, 4, 0);
            }
            if (blastSprite == null)
                blastSprite=new Sprite(250, 3, 0);
        }
        catch (Exception e) {
        }
        // Any exception during loading is swallowed, so the sprites loaded before the failure
        // remain and later ones stay null.
        Runtime.getRuntime().gc();
    }
    public GameRenderer(MyCanvas canvas) {
        this.canvas = canvas;
        // tileCols and tileRows are static, so building any GameRenderer resets them from the
        // current wid and hei.
        tileCols = wid * 2 / 32 +1;
        tileRows = hei / 16 +1;
        // canvas.game must already be set, because its map is read at once.
        game = canvas.game;
        map = game.map;
        // The arrays start empty here. loadSprites and loadResources fill their slots, and drawing
        // code indexes them, so those loads must run before render.
        objectSprites = new Sprite[3];
        spritesAltB = new Sprite[6];
        spritesDefault = new Sprite[6];
        specialSprites = new Sprite[4];
        spritesAltA = new Sprite[6];
    }

    public void loadResources() {
        try {
            // Sprite sets and the back buffer come first, then the item sprites, images and panel
            // sprites that only this method loads.
            loadSprites();

            if (objectSprites[0] == null) {
                objectSprites[0] = new Sprite(240, 3, 0);
            }
            if (objectSprites[2] == null) {
                objectSprites[2] = new Sprite(233, 6, 0);
            }
            // Loaded only once. With the image in place, drawMenu starts the title text 5 px below
            // its bottom edge.
            if (useTitleImage && titleImage==null) {
                titleImage = Main.loadImage(257);
                game.headerHeight=titleImage.getHeight()+5;
            }
            if (numberSprite == null) {
                numberSprite = new Sprite(256, 4, 0);
            }
            if (ambientSprite == null) {
                ambientSprite = new Sprite(258, 2, 0);
            }
            if (sprite60 == null) {
                sprite60 = new Sprite(236, 0, 6);
            }
            if (targetSprite == null) {
                targetSprite = new Sprite(243, 2, 0);
            }
            if (cursorDiamond == null) {
                cursorDiamond = new Sprite(224, 0, 3);
            }
            // The image drawn for every fogged cell on layer 6 of drawTile.
            if (fogImage == null) {
                fogImage = Main.loadImage(238);
            }
            // The fill texture for fillTiled, which every HUD background, badge and label uses.
            if (tileImage==null)
                tileImage=Main.loadImage(229);
            if (badgeSprite == null) {
                badgeSprite = new Sprite(241, 0, 5);
            }
            if (sprite30 == null) {
                sprite30 = new Sprite(249, 2, 0);
            }
            if (arrowSprite == null) {
                arrowSprite = new Sprite(237, 6, 0);
            }
            if (infoBackground == null) {
                infoBackground = Main.loadImage(251);
            }
            if (infoFrame == null) {
                infoFrame = Main.loadImage(252);
            }
            if (portraitSprite == null) {
                portraitSprite = new Sprite(253, 3, 0);
            }
            // Built last. After an IOException, infoPanel keeps its earlier value, and render
            // creates one if it is null.
            infoPanel = new InfoPanel(this);
        }
        catch (IOException ioexception) {
        }
        Runtime.getRuntime().gc();
    }


    private void drawFocusMarker(Graphics g) {
        // Converts the cursor cell into a position relative to the scroll origin before it is
        // mapped to the screen.
        focusTile.set(map.m_mapCursorX - map.m_mapScrollX,map.m_mapCursorY - map.m_mapScrollY);
        isoToScreen(focusTile, focusScreen);
        if (useSpriteMarker) {
            // Game.blinkTimer doubles as the frame index, so the diamond animates with the same
            // counter that grows the drawn outline.
            cursorDiamond.drawFrame(g, Game.blinkTimer, focusScreen.x, focusScreen.y, Graphics.VCENTER | Graphics.HCENTER);
        }
        else {
            g.setColor(0xff0000);
            // Half-width 16 and half-height 8 match the 32 by 16 diamond, grown by Game.blinkTimer.
            // The second pass, 1 px larger, makes the outline 2 px thick.
            int w = 16 + Game.blinkTimer;
            int h = 8 + Game.blinkTimer;
            g.drawLine(focusScreen.x - w, focusScreen.y,focusScreen.x, focusScreen.y - h);
            g.drawLine(focusScreen.x, focusScreen.y - h,focusScreen.x + w, focusScreen.y);
            g.drawLine(focusScreen.x - w, focusScreen.y,focusScreen.x, focusScreen.y + h);
            g.drawLine(focusScreen.x, focusScreen.y + h,focusScreen.x + w, focusScreen.y);
            w++;
            h++;
            g.drawLine(focusScreen.x - w, focusScreen.y,focusScreen.x, focusScreen.y - h);
            g.drawLine(focusScreen.x, focusScreen.y - h,focusScreen.x + w, focusScreen.y);
            g.drawLine(focusScreen.x - w, focusScreen.y,focusScreen.x, focusScreen.y + h);
            g.drawLine(focusScreen.x, focusScreen.y + h,focusScreen.x + w, focusScreen.y);
        }
    }

    /**
     * Draws the cursor marker and, while canvas.cursorAction is 1, a target sprite at
     * map.m_cursorScreen with the damage range beside it.
     */
    private void drawPlayerOverlay(Graphics g) {
        drawFocusMarker(g);
        // This branch runs only when canvas.cursorAction is 1, so the sprite always gets 1 here.
        if(canvas.cursorAction == 1) {
            targetSprite.drawFrame(g, canvas.cursorAction, map.m_cursorScreen.x, map.m_cursorScreen.y, Graphics.VCENTER | Graphics.HCENTER);
            if(canvas.minDamage > 0 && canvas.maxDamage > 0) {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0x000000);
                // A 24 by 24 black box placed 4 px right of the target sprite's right edge and 10
                // px above its top edge.
                g.fillRect(map.m_cursorScreen.x + targetSprite.frameWidth / 2 + 4,map.m_cursorScreen.y - targetSprite.frameHeight / 2 - 10, 24, 24);
                g.setColor(0xff2020);
                // Both numbers are centred 16 px right of the sprite edge, with minDamage on the
                // top line and maxDamage 11 px below. Nothing is drawn unless both values are
                // positive.
                g.drawString(canvas.minDamage + "", map.m_cursorScreen.x + targetSprite.frameWidth / 2 + 16,map.m_cursorScreen.y - targetSprite.frameHeight / 2 - 10 + 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(canvas.maxDamage + "", map.m_cursorScreen.x + targetSprite.frameWidth / 2 + 16,map.m_cursorScreen.y - targetSprite.frameHeight / 2 + 11 - 10 + 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Each unit step along x moves the point 8 px right and 4 px down, and each step along y moves
     * it 8 px left and 4 px down. The origin sits at the horizontal centre, hei / 4 above the top.
     * With wid 240 and hei 320, (2, 0) gives x = 2 * 8 + 120 = 136 and y = 2 * 4 - 80 = -72.
     */
    public static void isoToScreen(Position from, Position to) {
        to.x = (from.x - from.y) * 32 / 4 + wid / 2;
        to.y = (from.y + from.x) * 16 / 4 - hei / 4;
    }

    /**
     * Returns half of isoToScreen's input, so results come out in the step of 2 used for cached
     * cells. With wid 240 and hei 320, screen (152, -64) gives x = (4096 << 8) / 2048 = 512,
     * then (512 + 128) >> 8 = 2, and y = 0; isoToScreen mapped (4, 0) to that point. The <<
     * applies to the whole sum because shift binds looser than + and -.
     */
    public static void screenToIso(Position from, Position to) {
        // fixed-point inverse of isoToScreen, rounded to the nearest cell
        to.y = (((-64 * from.x + 32 * hei + 128 * from.y + 32 * wid << 8) / 2048
                        + 128) >> 8);
        // Same form as to.y with the signs of the from.x and wid terms swapped. Adding 128 before
        // the final shift rounds to the nearest whole value rather than truncating.
        to.x = (((64 * from.x + 32 * hei + 128 * from.y - 32 * wid << 8) / 2048
                        + 128) >> 8);
    }

    /**
     * Draws one part of a tile code, chosen by layer: 1 is the base frame, 2 the object chosen by
     * sub-index and variant, 3 the mark, 5 the mark raised 15 px, and 6 the fog image. Layers 5
     * and 6 return before the category is read.
     */
    private void drawTile(Graphics g, int x, int y, int tile, int layer) {
        // The mark index is 1-based. Zero means no mark, so every mark draw subtracts 1 first.
        int extraIndex=GameMap.getMark(tile);
        if (layer == 5) {
            if(extraIndex != 0) {
                specialSprites[3].drawFrame(g, extraIndex - 1, x, (y - 16) + 1,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }
        if (layer == 6) {
            if (showFog) {
                g.drawImage(fogImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }
        // These fields of the packed tile code are decoded by GameMap and drive the remaining
        // layers.
        int category=GameMap.getCategory(tile);
        int frameIndex=GameMap.getFrame(tile);
        int variant=GameMap.getVariant(tile);
        int subIndex=GameMap.getObject(tile);
        Sprite[] sprites = null;
        // Categories 0 to 2 only pick a sprite set for the shared code below. Category 3 draws
        // from specialSprites and returns.
        switch (category) {
        case 0:
            sprites = spritesDefault;
            break;
        case 1:
            sprites = spritesAltA;
            break;
        case 2:
            sprites = spritesAltB;
            break;
        case 3:
            switch (layer) {
            case 1:
                specialSprites[0].drawFrame(g, frameIndex, x, y, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 2:
                if(subIndex == 0) {
                    break;
                }
                if (GameMap.isDoor(tile)) {
                    // Door indices above 6 are shifted down by 5, so sub-index 8 becomes 3 and
                    // draws frame 2.
                    if(subIndex > 6) {
                        subIndex -= 5;
                    }
                    // The same index is drawn twice, standing 8 px below and 8 px above y.
                    specialSprites[1].drawFrame(g, subIndex - 1, x, y + 8, Graphics.BOTTOM | Graphics.HCENTER);
                    specialSprites[1].drawFrame(g, subIndex - 1, x, y - 8, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                // Non-door objects in category 3 use slot 2, which is the shared
                // spritesDefault[5].
                specialSprites[2].drawFrame(g, subIndex - 1, x, y, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 3:
                if (extraIndex != 0) {
                    specialSprites[3].drawFrame(g, extraIndex - 1, x, y, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            default:
                break;
            }
            return;
        default:
            break;
        }
        // Any exception while drawing these layers, such as a slot or frame out of range, is
        // caught and that part of the tile is skipped.
        try {
            switch (layer) {
            case 1:
                // Base frames are centred on the cell point, while objects on layer 2 stand with
                // their bottom 8 px below it.
                sprites[0].drawFrame(g, frameIndex, x, y, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 2:
                if(subIndex != 0) {
                    // variant selects slots 1 to 5, so it must be within 0–4 for the six-slot
                    // arrays. The sprite stands on y + 8.
                    sprites[1 + variant].drawFrame(g, subIndex - 1, x, y + 8, Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;

            case 3:
                if (extraIndex != 0) {
                    sprites[5].drawFrame(g, extraIndex - 1, x, y, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            default:
                break;
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Draws everything that sits on a cell above the terrain, in cache order: roofed marks or tall
     * objects, items and the unit, path badges, then shot, hit and blast effects. overlay is
     * passed to drawUnit as includeActive.
     */
    private void drawObjects(Graphics g, GameMap map, boolean overlay) {
        Position tile = new Position();
        Position screen = new Position();
        // Cells are visited in the order the cache was built, cx outer and cy inner, which sets
        // which cell's sprites cover a neighbour's.
        for (int k = 0; k < cellCount; k++) {
            tile.set(
                    cellOffsets[k].x + (map.m_mapScrollX >> 1),
                    cellOffsets[k].y + (map.m_mapScrollY >> 1));

            // Only cells passing isInside are read from m_cells, so offsets that run past the map
            // edge are skipped.
            if (tile.isInside(map.m_rowCount, map.m_colCount)) {
                short tileCode=game.map.m_cells[tile.x][tile.y];
                screen.assign(cellScreen[k]);
                // && binds before ||. When showFog is on, cells where GameMap.isFogged holds and
                // either index is 0 draw no objects.
                if (!showFog || !GameMap.isFogged(tileCode) || tile.x != 0 && tile.y != 0) {
                    // Category 3 cells with a roof and a mark draw only the raised mark. They skip
                    // objects, items and units entirely.
                    if (GameMap.getCategory(tileCode) == 3 && GameMap.hasRoof(tileCode) && GameMap.getMark(tileCode) != 0) {
                        drawTile(g, screen.x, screen.y, tileCode, 5);
                    }
                    else {
                        int variant=GameMap.getVariant(tileCode);
                        // Variants 0 and 2 were already drawn by drawTerrain into the background.
                        // Only the others are drawn here, so they can overlap units on
                        // neighbouring cells.
                        if (variant != 0 && variant != 2){
                            drawTile(g, screen.x, screen.y, tileCode, 2);
                        }
                        if (GameMap.isOccupied(tileCode)) {
                            // objectsAt fills hitList with the cell's objects and returns how many
                            // it found. With 0, no item is drawn, but the unit is still looked up.
                            int hitCount=game.map.objectsAt(hitList, tile, true, false);
                            if (hitCount > 0) {
                                    // With several entries, only those with type 3 are drawn, and
                                    // objectSprites[0] index 2 goes on top. A single entry is
                                    // drawn whatever its type.
                                    if (hitList.size() > 1) {
                                        for (int i2 = 0; i2 < hitCount; i2++) {
                                            MapObject item = (MapObject) hitList.elementAt(i2);
                                            if (item.type == 3) {
                                                drawItem(g, screen.x, screen.y, item);
                                            }
                                        }
                                        objectSprites[0].drawFrame(g, 2, screen.x, screen.y,
                                                Graphics.VCENTER | Graphics.HCENTER);
                                    }
                                    else {
                                        drawItem(g, screen.x, screen.y, (MapObject) hitList.firstElement());
                                    }
                            }
                            // The unit goes on top of any items on the same cell.
                            Figure unit = game.map.figureAt(tile);
                            if (unit != null) {
                                drawUnit(g, screen.x, screen.y, unit, overlay, true);
                            }
                        }
                    }
                    // Picks index 2 or 3 from a count. For example, a size of 10, pathIndexOf of 3
                    // and position differing from stepTarget give (10 - 3 - 1) * 2 = 12, which is
                    // compared with points. Skipped while Game.playMode is nonzero and game.action
                    // is 6.
                    if ((Game.playMode == 0 || game.action != 6) && GameMap.isOnPath(tileCode)) {
                        if ((game.map.m_selectedFigure.paths[0].size() -
                                game.map.m_selectedFigure.pathIndexOf(tile) -
                                        (!game.map.m_selectedFigure.position.equals(
                                                game.map.m_selectedFigure.stepTarget) ? 1 : 0)
                        ) * 2 <=
                                game.map.m_selectedFigure.points) {
                            badgeSprite.drawFrame(g, 2, screen.x, screen.y,
                                    Graphics.VCENTER | Graphics.HCENTER);
                        }
                        else {
                            badgeSprite.drawFrame(g, 3, screen.x, screen.y,
                                    Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    if (game.shotShown && game.shotPos.equals(tile)) {
                        // Alternates 2 and 3 every 50 counts of shotProgress: 0–49 give 2, 50–99
                        // give 3. The sprite is drawn 20 px above the cell plus game.shotOffset.
                        int blinkFrame=game.shotProgress / 50 % 2;
                        hitSprite.drawFrameAt(g, 2 + blinkFrame, 0,
                                screen.x + game.shotOffset.x,
                                (screen.y - 20) + game.shotOffset.y,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (game.hitShown && game.hitPos.equals(tile)) {
                        // Frames 0 and 1 alternate every 50 counts of hitProgress, at the same 20
                        // px lift as the shot sprite.
                        int altFrame = game.hitProgress / 50 % 2;
                        hitSprite.drawFrameAt(g, altFrame, 0,
                                screen.x + game.hitOffset.x,
                                (screen.y - 20) + game.hitOffset.y,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (game.blastShown && game.blastPos.equals(tile)) {
                        // Cycles 0, 1, 2 every 33 counts of blastProgress; 99 wraps back to 0.
                        int pulseFrame = game.blastProgress / 33 % 3;
                        blastSprite.drawFrameAt(g, pulseFrame, 0,
                                screen.x, screen.y, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
        }
    }
    /**
     * Clears the target to black and draws each visible cell's base frame, its variant 0 or 2
     * object and its mark. This is the static background that render keeps in backImage.
     */
    private void drawTerrain(Graphics g, GameMap map) {
        Position tile = new Position();
        Position screen = new Position();
        if (cellsDirty) {
            // cache the on-screen cell offsets and their screen positions once
            for (int cx = -tileCols * 2; cx < tileCols * 2; cx++) {
                for (int cy = -tileRows * 2; cy < tileRows * 2; cy++) {
                    Position offset=new Position(cx, cy);
                    // Offsets are doubled here, while drawing adds map.m_mapScrollX >> 1 and
                    // map.m_mapScrollY >> 1, so both sides work in the same halved unit.
                    probeTile.set(cx * 2, cy * 2);
                    isoToScreen(probeTile, tile);
                    if (!isOffscreen(tile)) {
                        cellOffsets[cellCount] = offset;
                        cellScreen[cellCount] = new Position(tile);
                        cellCount++;
                    }
                }
            }
            cellsDirty = false;
        }
        // Locks the Graphics while the whole background is painted. Any other code holding the
        // same lock waits for the full pass.
        synchronized (g) {
            g.setColor(0);
            g.fillRect(0, 0, wid, hei);
            g.setColor(0);
            for (int i1 = 0; i1 < cellCount; i1++) {
                screen.set(
                        cellOffsets[i1].x + (map.m_mapScrollX >> 1),
                        cellOffsets[i1].y + (map.m_mapScrollY >> 1));
                if (screen.isInside(map.m_rowCount, map.m_colCount)) {
                    short tileCode = map.m_cells[screen.x][screen.y];
                    tile.assign(cellScreen[i1]);
                    // Category 3 cells get only their base frame here. Their objects and marks
                    // come from drawObjects through specialSprites.
                    drawTile(g, tile.x, tile.y, tileCode, 1);
                    if (GameMap.getCategory(tileCode) != 3) {
                        int variant=GameMap.getVariant(tileCode);
                        if (variant == 0 || variant == 2) {
                            drawTile(g, tile.x, tile.y, tileCode, 2);
                        }
                        drawTile(g, tile.x, tile.y, tileCode, 3);
                    }
                }
            }
        }
    }

    /**
     * Draws fog images over fogged cells after objects, so fog covers whatever drawObjects placed
     * there. It builds the shared cell cache itself if drawTerrain has not run first.
     */
    private void drawFog(Graphics g, GameMap map) {
        Position tile = new Position();
        Position screen = new Position();
        if (cellsDirty) {
            for (int cx = -tileCols * 2; cx < tileCols * 2; cx++) {
                for (int cy = -tileRows * 2; cy < tileRows * 2; cy++) {
                    Position offset=new Position(cx, cy);
                    probeTile.set(cx * 2, cy * 2);
                    isoToScreen(probeTile, tile);
                    if (!isOffscreen(tile)) {
                        cellOffsets[cellCount] = offset;
                        cellScreen[cellCount] = new Position(tile);
                        cellCount++;
                    }
                }
            }
            cellsDirty = false;
        }
        synchronized (g) {
            for (int i1 = 0; i1 < cellCount; i1++) {
                screen.set(
                        cellOffsets[i1].x + (map.m_mapScrollX >> 1),
                        cellOffsets[i1].y + (map.m_mapScrollY >> 1));
                if (screen.isInside(map.m_rowCount, map.m_colCount)) {
                    short tileCode = map.m_cells[screen.x][screen.y];
                    tile.assign(cellScreen[i1]);
                    // Fog is drawn only when the cell's fog flag and showFog are both set.
                    if (GameMap.isFogged(tileCode) && showFog) {
                        drawTile(g, tile.x, tile.y, tileCode, 6);
                        // Cells on index 0 of either axis get a second fog image half a tile
                        // out (16 px across, 8 px up). A cell with both indices at 0 takes only
                        // the first branch.
                        if (screen.x == 0) {
                            drawTile(g, tile.x - 16, tile.y - 8,
                                    tileCode, 6);
                        }
                        else if (screen.y == 0) {
                            drawTile(g, tile.x + 16, tile.y - 8,
                                    tileCode, 6);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one unit at a cell point. With showDetails it also slides the unit toward stepTarget
     * and adds a status badge, bars and floating damage. Without it, only the body is drawn, in a
     * fixed pose.
     */
    public void drawUnit(Graphics g, int x, int y, Figure unit,boolean includeActive, boolean showDetails) {
        int frame = 0;
        // The unit held in game.map.m_selectedFigure is drawn only when includeActive is true.
        if (!includeActive && unit == game.map.m_selectedFigure) {
            return;
        }
        // While moving, the walking frame and offset come from stepProgress. A unit standing on
        // its stepTarget gets a badge instead and keeps frame 0.
        if (showDetails) {
            if (!unit.position.equals(unit.stepTarget)) {
                int dx = unit.stepTarget.x - unit.position.x;
                int dy = unit.stepTarget.y - unit.position.y;
                // One map step moves 16 px across and 8 px down, matching the cached cell spacing.
                // stepProgress scales this as a percentage, so at 50 a step of (1, 0) adds (8, 4).
                int offX = (dx - dy) * 32 / 2;
                int offY = (dx + dy) * 16 / 2;
                x += offX * unit.stepProgress / 100;
                y += offY * unit.stepProgress / 100;
                // Parsed as (stepProgress / GameMap.m_moveStep) % 4, so the value stays within 0–3.
                // m_moveStep must not be zero.
                frame = unit.stepProgress / GameMap.m_moveStep%4;
            }
            else {
                // Badge frame 0 marks the unit in m_selectedFigure, 4 a marked unit and 1 any
                // other unit. It is drawn 2 px below the cell point.
                badgeSprite.drawFrame(g, unit != game.map.m_selectedFigure ? (unit.marked ? 4 : 1) : 0, x, y + 2,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // A unit with health 0 or less draws no body, but with showDetails its status bars and
        // damage number still appear.
        if (unit.health > 0) {
            // The bar sits 3 px left by default and 3 px right when details show and facing is 1 or
            // 2.
            byte barOffsetX = -3;
            if (showDetails && (unit.facing == 1 ||
                    unit.facing == 2)) {
                barOffsetX = 3;
            }
            // Without details the first index is 3. The second index is team + 2 when team is
            // nonzero, otherwise 0 while Game.playMode is nonzero, otherwise id.
            teamSprite.drawFrameAt(g,
                    (!showDetails) ? 3 : unit.facing,
                    unit.team != 0 ?
                    unit.team + 2 :
                    Game.playMode != 0 ?
                    0 : unit.id, x + barOffsetX, (y - unitSprite.frameHeight) + 4, Graphics.BOTTOM | Graphics.HCENTER);
            // The body uses the walking frame as column and unit.heading as row, or 0 and 0
            // without details. It is drawn from the same line that the team sprite's bottom rests
            // on.
            unitSprite.drawFrameAt(g, frame, !showDetails ? 0 : unit.heading, x,
                    (y - unitSprite.frameHeight) + 4, Graphics.TOP | Graphics.HCENTER);
        }
        // Without details the method ends here, so no health bar, point bar or damage number is
        // drawn.
        if (!showDetails) {
            return;
        }
        g.setColor(16711680);
        // maxHealth must not be zero. The bar is 20 px when health equals maxHealth; 45 of 60 gives
        // 15 px. Any positive health too small for 1 px, like 2 of 100, is raised to 1.
        int barWidth=unit.health * 20 / unit.maxHealth;
        if (barWidth == 0 && unit.health > 0) {
            barWidth = 1;
        }
        g.fillRect(x - 10, (y - teamSprite.frameHeight / 2) - 15, barWidth, 2);
        if (unit.team == 0) {
            g.setColor(0xff);
            // maxPoints must not be zero. This second 20 px bar sits 2 px above the first and
            // appears only while team is 0.
            g.fillRect(x - 10, (y - teamSprite.frameHeight / 2) - 17,
                    unit.points * 20 /
                    unit.maxPoints, 2);
        }
        if (unit.damageShown) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0xff0000);
            // At damageProgress 100 the number sits 30 px higher than at 0.
            g.drawString(unit.shownDamage + "", x, (y - 10) - unit.damageProgress * 30 /
                         100, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
    /**
     * Draws one map object by type and animIndex. For type 3 the order of tests decides the
     * sprite: 60 and above use sprite60, 50 to 59 use numberSprite offset 16 px right and up, 41
     * uses spritesDefault[4], under 10 use objectSprites[1], and the rest of 30 to 59 use
     * sprite30. For example, 45 draws sprite30 frame 14, while values from 10 to 29 draw nothing.
     */
    private void drawItem(Graphics g, int x, int y, MapObject item) {
        if (item.type == 2) {
            objectSprites[0].drawFrame(g, item.animIndex, x, y, Graphics.VCENTER | Graphics.HCENTER);
        }
        else if (item.type == 3) {
            if (item.animIndex >= 60) {
                sprite60.drawFrame(g, item.animIndex - 60, x, y, Graphics.VCENTER | Graphics.HCENTER);
            }
            else if (item.animIndex >= 50) {
                numberSprite.drawFrame(g, item.animIndex - 50, x + 16, y - 16, Graphics.VCENTER |
                                           Graphics.HCENTER);
            }
            else if (item.animIndex == 41) {
                spritesDefault[4].drawFrame(g, 1, x, y + 8, Graphics.BOTTOM | Graphics.HCENTER);
            }
            else if (item.animIndex<10) {
                objectSprites[1].drawFrame(g, item.animIndex, x, y, Graphics.VCENTER | Graphics.HCENTER);
            }
            else if (item.animIndex >= 30) {
                // The index is animIndex - 31, so 31 passes 0.
                sprite30.drawFrame(g, item.animIndex - 31, x, y - 8, Graphics.VCENTER |
                                           Graphics.HCENTER);
            }
        }
        else if (item.type == 4) {
            // animIndex is 1-based here.
            objectSprites[2].drawFrame(g, item.animIndex - 1, x, y, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draws one full frame for the current game.action: 0 the menu, 1, 2 and 6 the map view, 3 to
     * 5 the info panel, and 8 the result message. Other values draw nothing before the optional
     * debug text.
     */
    public void render(Graphics g) {
        switch (game.action) {
            case 0:
                drawMenu(g);
                break;
            case 1:
            case 2:
            case 6:
                // Terrain is redrawn only while game.map.m_needRepaintMap is set. The flag is then
                // cleared so later frames reuse backImage.
                if(game.map.m_needRepaintMap) {
                    if (useBackBuffer) {
                        drawTerrain(backGraphics, map);
                    }
                    else {
                        drawTerrain(g, map);
                    }
                    game.map.m_needRepaintMap = false;
                }
                // The buffer is copied on every frame, even when terrain was not redrawn.
                if (backImage != null) {
                    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // This order sets the stacking: buffered terrain, then objects and units, then
                // fog images over them, then ambientSprite and the HUD.
                drawObjects(g, map, true);
                drawFog(g, map);
                ambientSprite.drawFrame(g, map.m_night ? 1 : 0, wid / 2,
                        hei, Graphics.BOTTOM | Graphics.HCENTER);
                if (game.map.m_selectedFigure != null) {
                    drawUnitLabel(g, game.map.m_selectedFigure, wid, 0);
                    if (game.map.m_selectedFigure.items.size() > 0) {
                        drawItemBadge(g, (MapObject) game.map.m_selectedFigure.items.elementAt(game.map.m_selectedFigure.itemIndex), 0, 0);
                    }
                }
                // The soft-key backgrounds are as wide as each label plus 4 px and one medium line
                // plus 4 px tall, resting on the screen bottom. The left one starts at x 0, and
                // the right one ends at wid.
                int left=0;
                int leftWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                                             Font.SIZE_MEDIUM).stringWidth(game.leftKey) + 4;
                int lineHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                                             Font.SIZE_MEDIUM).getHeight() + 4;
                int barY = hei - lineHeight;
                // An empty key label gets no background, though drawHud still draws its empty
                // string.
                if(!"".equals(game.leftKey)) {
                    fillTiled(g, left, barY, leftWidth, lineHeight);
                }
                leftWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                                         Font.SIZE_MEDIUM).stringWidth(game.rightKey) + 4;
                left = wid - leftWidth;
                if(!"".equals(game.rightKey)) {
                    fillTiled(g, left, barY, leftWidth, lineHeight);
                }
                // The turn count shows as "turn/limit" in a tiled box centred at the top, and only
                // when a limit is set.
                if(game.map.m_turnLimit > 0) {
                    String countText = (new StringBuffer()).append("")
                            .append(game.map.m_turn).append("/").
                            append(game.map.m_turnLimit).toString();
                    int countWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                                                  Font.SIZE_SMALL).stringWidth(countText) + 4;
                    int countHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                                                   Font.SIZE_SMALL).getHeight() + 4;
                    // Shift binds looser than minus, so this is (wid - countWidth) / 2. With wid
                    // 240 and a 40 px box, the box starts at x 100.
                    fillTiled(g, wid - countWidth >> 1, 0, countWidth, countHeight);
                    g.drawString(countText, wid >> 1, 0,
                                 Graphics.HCENTER | Graphics.TOP);
                }
                // Key labels in the map view use the light grey highlight colours, 2 px from the
                // left and right edges.
                drawHud(g, true, 2, 0, 2);
                // Cleared after the HUD is drawn. This frame counts as the repaint that
                // m_needRepaint asked for.
                game.map.m_needRepaint = false;
                if(game.action != 6) {
                    drawPlayerOverlay(g);
                }
                else {
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                                           Font.SIZE_SMALL));
                    g.setColor(0xcccccc);
                    g.drawString(Main.getString(83), wid >> 1, 10, Graphics.HCENTER | Graphics.TOP);
                }
                if (GameMap.m_messageShowed) {
                    // The panel shows for 5000 ms after GameMap.m_messageTime. After that
                    // m_messageShowed is cleared, so it stays hidden until set again.
                    if (GameMap.m_messageTime + 5000L > System.currentTimeMillis()) {
                        drawMessagePanel(g);
                    }
                    else {
                        GameMap.m_messageShowed = false;
                    }
                }
                break;
            case 3:
            case 4:
            case 5:
                // On the frame that creates infoPanel, only reset runs; drawing starts on the next
                // render.
                if (infoPanel == null) {
                    infoPanel = new InfoPanel(this);
                    infoPanel.reset();
                }
                else {
                    infoPanel.paint(g);
                }
                break;

            case 8:
                drawStatusMessage(g);
                break;
            default:
                break;
        }
        // Shows free, total and used heap at the top right and Main.freeStorage at the top left.
        // They are drawn last, so they sit over any screen.
        if (showDebugInfo) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                                   Font.SIZE_SMALL));
            g.setColor(0xff, 0, 0);
            g.drawString(Runtime.getRuntime().freeMemory() + "",
                         wid - 10, 10, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0, 0, 0xff);
            g.drawString(Runtime.getRuntime().totalMemory() + "",
                         wid - 10, 20, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0, 0, 0xff);
            g.drawString((Runtime.getRuntime().totalMemory() -
                          Runtime.getRuntime().freeMemory()) + "",
                         wid - 10, 30, Graphics.TOP | Graphics.RIGHT);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                                   Font.SIZE_SMALL));
            g.setColor(255, 0, 0);
            g.drawString(Main.freeStorage + "", 10, 10, Graphics.TOP | Graphics.LEFT);
            g.setColor(0, 0, 255);
        }
    }


    /**
     * Clears the screen to black and shows the game's result, either as a centred image or as red
     * large-font text.
     */
    public void drawStatusMessage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, wid, hei);
        g.setColor(0xff0000);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // For result 1, one line sits just below the centre; otherwise a second line is added above
        // it.
        if (game.result == 1) {
            if (showResultImage) {
                Image img=Main.loadImage(255);
                if (img != null) {
                    // Centres the image: (wid - width) / 2 across and (hei - height) / 2 down,
                    // since >> binds looser than minus. The image is loaded on each call, and
                    // nothing is drawn if it comes back null.
                    g.drawImage(img, wid - img.getWidth() >> 1,
                                hei - img.getHeight() >> 1,
                                Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                g.drawString((new StringBuffer()).append("").append(Main.getString(86)).toString(),
                             wid >> 1,
                             (hei / 2 - g.getFont().getHeight() / 2) + g.getFont().getHeight(),
                             Graphics.HCENTER | Graphics.TOP);
            }
        }
        else {
            if (showResultImage) {
                Image img2=Main.loadImage(254);
                if (img2 != null) {
                    g.drawImage(img2, wid - img2.getWidth() >> 1,
                                hei - img2.getHeight() >> 1,
                                Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                g.drawString(Main.getString(85), wid >> 1, hei / 2 - g.getFont().
                             getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                g.drawString((new StringBuffer()).append("").append(Main.getString(87)).
                             toString(),
                             wid >> 1,
                             (hei / 2 - g.getFont().getHeight() / 2) + g.getFont().getHeight(),
                             Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Draws a list menu: title image and title, an optional red notice, the rows from scrollOffset
     * to visibleCount - 1 with scroll arrows, and the key labels. The row layout depends on
     * game.menuId.
     */
    public void drawMenu(Graphics g) {
        // Width of 16 small monospace digits. menuId 1 uses it to left-align its lines in a column
        // centred on screen.
        int sampleWidth=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                                  Font.SIZE_SMALL).stringWidth("1234567890123456");
        g.setColor(0);
        g.fillRect(0, 0, wid, hei);
        // While game.locked is set, only the black background and the wait text are shown.
        if (game.locked) {
            drawWaitScreen(g);
            return;
        }
        if (titleImage != null) {
            g.drawImage(titleImage, wid - titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                               Font.SIZE_MEDIUM));
        g.setColor(0xcccccc);
        g.drawString(game.title, wid >> 1, game.headerHeight, Graphics.HCENTER | Graphics.TOP);
        // headerHeight is set in loadResources to the title image height plus 5 when a title image
        // is used.
        int rowY = game.headerHeight + game.titleHeight;
        // The red notice line appears only when movesFirst is set and menuId is 26. It pushes the
        // list down by one lineHeight.
        if (game.movesFirst) {
            if (game.menuId == 26) {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.setColor(0xff0000);
                g.drawString(Main.getString(88), wid >> 1, rowY,
                             Graphics.HCENTER | Graphics.TOP);
                rowY += game.lineHeight;
            }
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777215);
        // Centres rows scrollOffset to visibleCount - 1, each lineHeight high, inside listHeight.
        // For listHeight 100 with 4 rows of 15 this adds (100 - 60) / 2 = 20.
        rowY += (game.listHeight - (game.visibleCount - game.scrollOffset) * game.lineHeight) >> 1;
        // Shown when rows before scrollOffset exist. The marker below the list appears when
        // visibleCount is under lineCount.
        if (game.scrollOffset > 0) {
            arrowSprite.drawFrame(g, 4, wid >> 1, rowY - 5, Graphics.VCENTER | Graphics.HCENTER);
        }
        // row indexes the per-row arrays directly, so each array the chosen layout reads must hold
        // at least visibleCount entries.
        for (int row = game.scrollOffset; row < game.visibleCount; row++) {
            // && binds before ||, so menuId 9 highlights every row. Otherwise only row cursor is
            // highlighted, and only while singleStep is set.
            if (game.singleStep && row == game.cursor || game.menuId == 9) {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.setColor(0xffff33);
            }
            else {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0xcccc33);
            }
            // Centres the current font inside a row of height lineHeight.
            int rowTextY=rowY - ((g.getFont().getHeight() - game.lineHeight) >> 1);
            // Two-column layouts: 22 shows name and "number/total", 28 shows text and "rows x
            // cols", and 25 shows three columns with numbers fixed at x 70.
            if (game.menuId == 22) {
                g.drawString(game.rowNames[row], 3, rowTextY, Graphics.TOP | Graphics.LEFT);
                g.drawString((new StringBuffer()).append("").append(game.rowNumbers[row]).append("/")
                             .append(game.rowTotals[row]).toString(),
                             wid - 3, rowTextY, Graphics.TOP | Graphics.RIGHT);
            }
            else
            if (game.menuId == 28) {
                g.drawString(game.rowTexts[row], 3, rowTextY, Graphics.TOP | Graphics.LEFT);
                String rowText = (new StringBuffer()).append("").
                                  append(game.mapRows[row]).append("x").append(game.mapCols[row]).toString();
                g.drawString(rowText, wid - 3, rowTextY, Graphics.TOP | Graphics.RIGHT);
            }
            else
            if (game.menuId == 25) {
                g.drawString(game.rowNames[row], 1, rowTextY, Graphics.TOP | Graphics.LEFT);
                g.drawString((new StringBuffer()).append("").append(game.rowNumbers[row]).
                             toString(), 70, rowTextY, Graphics.TOP | Graphics.LEFT);
                g.drawString(game.rowTexts[row], wid, rowTextY, Graphics.TOP | Graphics.RIGHT);
            }
            else
            if (game.menuId == 2) {
                g.drawString(game.lines[row], 20, rowTextY, Graphics.TOP | Graphics.LEFT);
                String label = "";
                // Each option row shows string 89 or 90 on the right, according to its
                // Main.options flag.
                label = Main.options[row] ? Main.getString(89) : Main.getString(90);
                g.drawString(label, wid - 20, rowTextY, Graphics.TOP | Graphics.RIGHT);
            }
            else if(game.menuId == 1) {
                // Shift binds looser than minus, so the column starts at (wid - sampleWidth) / 2.
                // With wid 240 and sampleWidth 96 that is x 72.
                g.drawString(game.lines[row], wid - sampleWidth >> 1, rowTextY, Graphics.TOP | Graphics.LEFT);
            }
            else
            if (game.menuId == 12 || game.menuId == 11) {
                g.drawString(game.lines[row],wid >> 1, rowTextY, Graphics.HCENTER | Graphics.TOP);
            }
            else {
                g.drawString(game.lines[row], wid >> 1, rowTextY, Graphics.HCENTER | Graphics.TOP);
            }
            rowY += game.lineHeight;
        }
        if (game.visibleCount < game.lineCount) {
            arrowSprite.drawFrame(g, 5, wid >> 1, rowY + 5, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Menu key labels use the orange, yellow and green colours instead of the map view's grey.
        drawHud(g, false, 2, 0, 2);
    }

    /**
     * Draws the left, middle and right key labels along the bottom, offsetY px above it. x is the
     * left label's inset and rightInset the right label's. highlight picks one grey for all three
     * instead of three separate colours.
     */
    public void drawHud(Graphics g, boolean highlight, int x, int offsetY, int rightInset) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(highlight ? 0xdddddd : 0xff6600);
        g.drawString(game.leftKey, x,
                     hei - offsetY, Graphics.LEFT | Graphics.BOTTOM);
        g.setColor(highlight ? 0xdddddd : 0xffcc33);
        g.drawString(game.middleKey, wid >> 1,
                     hei - offsetY, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(highlight ? 0xdddddd : 0xccff33);
        g.drawString(game.rightKey, wid - rightInset,
                     hei - offsetY, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws a black box with a two-tone border and the lines of GameMap.m_textLines centred in it,
     * in the box's own small font.
     */
    public void drawMessagePanel(Graphics g) {
        g.setColor(0);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        int left=panelX - 1;
        int top=panelY - 1;
        int rightEdge=panelX + panelWidth;
        int bottomEdge=panelY + panelHeight;
        g.setColor(0xffff33);
        // The border runs 1 px outside the fill. Top and left are bright yellow, bottom and right
        // dark, for a raised look.
        g.drawLine(left, top, rightEdge, top);
        g.drawLine(left, top, left, bottomEdge);
        g.setColor(0x666600);
        g.drawLine(left, bottomEdge, rightEdge, bottomEdge);
        g.drawLine(rightEdge, top, rightEdge, bottomEdge);
        // The first line starts 90% of lineSpacing below the box top. With the default 10, text
        // begins 9 px down and each later line is 10 px lower.
        int textY=panelY + lineSpacing * 90 / 100;
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                               Font.SIZE_SMALL));
        g.setColor(0xffff33);
        // Line count is not checked against panelHeight, so text can extend below the box.
        for (int index = 0; index < GameMap.m_textLines.length; index++) {
            g.drawString(GameMap.m_textLines[index],
                         panelX + (panelWidth  >> 1),
                         textY, Graphics.HCENTER | Graphics.TOP);
            textY += lineSpacing;
        }

    }

    /**
     * A cell counts as off-screen only when its 32 by 16 box lies wholly outside. The bottom limit
     * is 16 px past hei. For example, x -16 gives -16 + 16 = 0 and is rejected, while x -15 is
     * kept.
     */
    private boolean isOffscreen(Position p) {
        return p.x + 16 <= 0  ||
                p.y + 8 <= 0 ||
                p.x - 16 >= wid  ||
                p.y - 8 >= (hei + 16) ;
    }

    /**
     * Two large red lines: string 92 ends at the vertical centre, and string 91 starts there.
     */
    public void drawWaitScreen(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                               Font.SIZE_LARGE));
        g.setColor(0xff0000);
        g.drawString(Main.getString(92),
                     wid >> 1, (hei >> 1) - g.getFont().getHeight(),
                     Graphics.HCENTER | Graphics.TOP);
        g.drawString(Main.getString(91), wid >> 1, hei >> 1,
                     Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws the selected unit's current item in a tiled box 34 by 18 px that starts 2 px up and
     * left of (x, y). Only types 2 and 4 get a sprite.
     */
    public void drawItemBadge(Graphics g, MapObject item, int x, int y) {
        byte size=32;
        fillTiled(g, x - 2, y - 2, size + 2, size / 2 + 2);
        if (item.type == 2) {
            objectSprites[0].drawFrameAt(g, item.animIndex, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else if (item.type == 4) {
            objectSprites[2].drawFrameAt(g, item.animIndex - 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Right-aligns a label so it ends 2 px left of x, as wide as a 16 px icon plus the width of
     * any positive extra level. For example, with x 240, extra 3 and a 6 px digit, x becomes 240 -
     * 16 - 6 - 2 = 216 and the box is 24 px wide, ending at 240.
     */
    public void drawUnitLabel(Graphics g, Figure unit, int x, int y) {
        byte size=16;
        int extra=unit.earnedLevel() - unit.level;
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(16777215);
        x = x - size - (extra <= 0 ? 0 :
                        g.getFont().stringWidth((new StringBuffer()).append("").append(extra).toString())) -
            2;
        fillTiled(g, x, y, size + (extra <= 0 ? 0 :
                         g.getFont().stringWidth((new StringBuffer()).append("").append(extra).toString())) +
                       2, size);
        // The icon uses the same second-index choice as drawUnit's team sprite, centred in the 16
        // px square.
        teamSprite.drawFrameAt(g, 3,
                             unit.team != 0 ?
                             unit.team + 2 : Game.playMode != 0 ?
                             0 : unit.id, x + size / 2 + 1, y,
                             Graphics.TOP | Graphics.HCENTER);
        if (extra > 0) {
            g.drawString((new StringBuffer()).append("").append(extra).toString(), x + size + 2, y,
                         Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills a rectangle by repeating tileImage from its top-left corner, clipped to the rectangle.
     * tileImage must be loaded first.
     */
    private void fillTiled(Graphics g, int x, int y, int w, int h) {
        int tileW=tileImage.getWidth();
        int tileH=tileImage.getHeight();
        g.setClip(x, y, w, h);
        for (int px = 0; px < w; px += tileW) {
            for (int py = 0; py < h; py += tileH) {
                g.drawImage(tileImage, x + px, y + py, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The clip is reset to the full screen, not restored, so any clip the caller had set is
        // lost.
        g.setClip(0, 0, wid, hei);
    }
}
