import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <code>InfoPanel</code> is a self-drawing class that manages the game info panel. There are several types
 * of information that can be displayed, and the data is generated automatically, depending on the selected
 * object(s) from the world map.
 */
public class InfoPanel {

    /**
     * The text lines displayed on {@link InfoPanel InfoPanel}.
     * Each element is in turn a two-element {@link String String} array, where the first one is the
     * attribute label, the second one is its value.
     */
    public static String[][] lines = new String[10][2];
    public int lineCount;
    public int lineHeight;
    public Sprite sprite;
    public int spriteFrame;
    public int firstLine;
    public boolean canScrollUp;
    public boolean canScrollDown;
    public int endLine;
    private GameRenderer renderer;
    private boolean hasPrev;
    private boolean hasNext;
    public int listHeight;
    public int linesPerPage;
    public boolean needsRedraw;
    public String title;
    public String titleSuffix;

    private boolean hasMore;
    private int offsetX;
    private int offsetY;
    private Font shortTitleFont;
    private Font longTitleFont;
    private Font lineFont;

    {
    	shortTitleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        longTitleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL); 
        lineFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Creates a new InfoPanel.
     * 
     * @param renderer a reference to the parent {@link GameRenderer GameRenderer} class
     */
    public InfoPanel(GameRenderer renderer) {        
        this.renderer = renderer;
    }

    /**
     * Resets InfoPanel's state. Re-creates the text lines from the current selection and scrolls to the
     * very top of the panel. Positions the panel based on the background image size.
     *
     */
    public void reset() {
        // Everything the setFrom* methods may set is cleared first. titleSuffix must be null
        // before setFromObject runs, because that method appends it to the title.
        this.firstLine = 0;
        this.sprite = null;
        this.canScrollUp = false;
        this.canScrollDown = false;
        this.hasPrev = false;
        this.hasNext = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.lineCount = 0;
        // Rows are spaced two pixels tighter than the line font's height.
        this.lineHeight = this.lineFont.getHeight() - 2;
        this.hasMore = false;
        this.title = null;
        this.titleSuffix = null;

        if (renderer.infoBackground != null) {
            // Subtraction binds tighter than >>, so this centres the image: (240 - 200) >> 1 = 20.
            this.offsetX = GameRenderer.wid - renderer.infoBackground.getWidth() >> 1;
            this.offsetY = GameRenderer.hei - renderer.infoBackground.getHeight() >> 1;
        }

        // Only modes 3, 4 and 5 fill the list. Any other value leaves lineCount at 0, so no rows
        // are drawn.
        switch (renderer.game.action) {
            case 3:

                if (renderer.game.map.m_selectable.size() > 0) {
                    this.setFromUnit(renderer.game.currentUnit);
                } else {
                    this.setFromUnit(null);
                }
                break;
            case 4:

                if (renderer.game.map.m_selectable.size() > 0) {
                    this.setFromItems(renderer.game.currentUnit);
                } else {
                    this.setFromItems(null);
                }
                break;
            case 5:
                this.setFromGround(renderer.game);
        }

        // This is computed after the lines are built. The list area is the image height, or the
        // screen height without an image, minus 25 and 68. For example, 320 gives 227 pixels, and
        // with a 14-pixel row that is 227 / 14 = 16 rows per page.
        this.listHeight = renderer.infoBackground == null ? GameRenderer.hei - 25 - 68 : renderer.infoBackground.getHeight() - 25 - 68;
        this.endLine = this.lineCount;
        this.linesPerPage = this.listHeight / this.lineHeight;
        this.needsRedraw = true;
        this.updateScroll();
    }

    /**
     * Adds one text line to the list.
     * 
     * @param label the line's label
     * @param value the line's value
     */
    public void addLine(String label, String value) {
        // The list holds at most lines.length - 1 rows; extra lines are dropped. This is why the
        // setFrom* methods allocate one more slot than the rows they add.
        if (this.lineCount < lines.length - 1) {
            lines[this.lineCount][0] = label;
            lines[this.lineCount][1] = value;
            ++this.lineCount;
        }

    }

    /**
     * Returns the height of the lines from the current first line to the end of the list.
     * 
     * @return the height of the remaining lines
     */
    public int remainingHeight() {
        // For example, 14-pixel rows, 6 lines and firstLine 2 give 14 * 4 = 56.
        return this.lineHeight * (this.lineCount - this.firstLine);
    }

    /**
     * Moves a line up.
     */
    public void scrollUp() {
        if (this.firstLine > 0) {
            this.firstLine--;
            // The sound plays only when the view actually moved. The scroll state and the redraw
            // flag are refreshed in every case.
            Main.startSound(273, 1, false);
        }

        this.updateScroll();
        this.needsRedraw = true;
    }

    /**
     * Moves a line down.
     */
    public void scrollDown() {
        // This stops once the rest of the list fits in listHeight, so the last page is never
        // scrolled past.
        if (this.firstLine < lines.length - 1 && this.remainingHeight() > this.listHeight) {
            this.firstLine++;
            Main.startSound(273, 1, false);
        }

        this.updateScroll();
        this.needsRedraw = true;
    }

    
    /**
     * Updates the scroll information. Determines if the edges of the panel (the current first and last line)
     * are shown in this state, to determine the scrolling behavior for the entire class.
     *
     */
    public void updateScroll() {
        this.canScrollUp = this.firstLine != 0;
        this.canScrollDown = this.remainingHeight() > this.listHeight;

        // endLine is exclusive and clamped to lineCount, so paint never reads rows that were not
        // added.
        if (this.firstLine + this.linesPerPage > this.lineCount) {
            this.endLine = this.lineCount;
        } else {
            this.endLine = this.firstLine + this.linesPerPage;
        }

    }

    /**
     * Renders the entire slate.
     * 
     * @param g a {@link Graphics Graphics} context to use to draw the info panel
     */
    public void paint(Graphics g) {
        g.setColor(0);
        // The screen is cleared first, because a centred image smaller than the screen leaves
        // borders.
        g.fillRect(0, 0, GameRenderer.wid, GameRenderer.hei);
        if (renderer.infoBackground != null)
            g.drawImage(renderer.infoBackground, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
        if (renderer.game.map.m_selectable.size() > 0 && renderer.game.action == 3) {
            // Frame values above 3 fall back to frame 1.
            renderer.portraitSprite.drawFrame(g, renderer.game.map.m_selectedFigure.id <= 3 ? renderer.game.map.m_selectedFigure.id : 1, GameRenderer.wid / 2, 25 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(renderer.infoFrame, GameRenderer.wid / 2, 25 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.sprite != null) {
            
            sprite.drawFrame(g, this.spriteFrame, GameRenderer.wid >> 1, this.offsetY + 25, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(renderer.infoFrame, GameRenderer.wid >> 1, this.offsetY + 25, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        int y = 68;
        if (this.title != null) {
            g.setColor(13421772);
            // Titles under 15 characters use the medium bold font, longer ones the small bold
            // font.
            if (this.title.length() < 15) {
                g.setFont(this.shortTitleFont);
            } else {
                g.setFont(this.longTitleFont);
            }
            g.drawString(this.title, GameRenderer.wid >> 1, this.offsetY + 55, Graphics.TOP | Graphics.HCENTER);
        }

        g.setFont(this.lineFont);
        // The visible rows are centred vertically in the list area. For example, 227 pixels with 5
        // rows of 14 start (227 - 70) / 2 = 78 pixels below 68 + offsetY.
        y += this.offsetY + (this.listHeight - (this.endLine - this.firstLine) * this.lineHeight) / 2;

        int offset;
        int line;
        for (line = this.firstLine; line < this.endLine; ++line) {
            if (lines[line][0] != null) {
                g.setColor(16776960);
                g.drawString(lines[line][0], this.offsetX + 20, y, Graphics.TOP | Graphics.LEFT);
            }

            if (lines[line][1] != null) {
                
                g.setColor(16777215);
                // Values are right-aligned against the panel's right margin.
                g.drawString(lines[line][1], GameRenderer.wid - 20 - this.offsetX, y, Graphics.TOP | Graphics.RIGHT);
            }

            y += this.lineHeight;
        }

        if (this.hasMore) {
        	
            g.setColor(16724736);
            offset = (this.listHeight - (this.endLine - this.firstLine) * this.lineHeight) / 2;
            // The "1" marker stays beside list row 0 and the "3" marker beside list row 1. After
            // one scroll only row 1 is visible, at the top of the view.
            if (this.firstLine == 0) {
                renderer.arrowSprite.drawFrame(g, 4, GameRenderer.wid - 17 - this.offsetX, this.offsetY +68+ 5 + offset, Graphics.HCENTER | Graphics.VCENTER);
                g.drawString("1", GameRenderer.wid - 13 - this.offsetX, this.offsetY +68+  offset, Graphics.TOP | Graphics.LEFT);
                renderer.arrowSprite.drawFrame(g, 4, GameRenderer.wid - 17 - this.offsetX, this.offsetY + 68+5 + this.lineHeight + offset, Graphics.HCENTER | Graphics.VCENTER);
                g.drawString("3", GameRenderer.wid - 13 - this.offsetX, this.offsetY + 68 + this.lineHeight + offset, Graphics.TOP | Graphics.LEFT);
            } else if (this.firstLine == 1) {
                renderer.arrowSprite.drawFrame(g, 4, GameRenderer.wid - 17 - this.offsetX, this.offsetY + 68+5 + offset, Graphics.HCENTER | Graphics.VCENTER);
                g.drawString("3", GameRenderer.wid - 13 - this.offsetX, this.offsetY + 68 + offset, Graphics.TOP | Graphics.LEFT);
            }
        }

        // These arrows show that rows are hidden above or below the current page.
        if (this.firstLine > 0) {
            renderer.arrowSprite.drawFrame(g, 4, this.offsetX + 13, 73 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (this.endLine < this.lineCount) {
            renderer.arrowSprite.drawFrame(g, 5, this.offsetX + 13, GameRenderer.hei - 25 - 5 - this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Frames 0 and 1 are the active previous/next arrows; frames 2 and 3 are drawn when there
        // is nothing in that direction.
        renderer.arrowSprite.drawFrame(g, this.hasPrev ? 0 : 2, this.offsetX + 17, 25 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
        renderer.arrowSprite.drawFrame(g, this.hasNext ? 1 : 3, GameRenderer.wid - 18 - this.offsetX, 25 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
        renderer.drawHud(g, false, 15 + this.offsetX, 8 + this.offsetY, 12 + this.offsetX);
        
        if (GameMap.m_messageShowed) {
            // The overlay shows for 5000 ms after GameMap.m_messageTime. Then the flag is cleared,
            // so the check stops on later frames.
            if (GameMap.m_messageTime + 5000L > System.currentTimeMillis()) {
                renderer.drawMessagePanel(g);
            } else {
                GameMap.m_messageShowed = false;
            }
        }

    }

    /**
     * Sets information on a {@link Figure Figure}. 
     * 
     * @param unit the Figure, for which to set data
     */
    private void setFromUnit(Figure unit) {
        this.title = Main.getString(93);

        if (unit == null) {
            lines = new String[2][2];
            this.addLine(Main.getString(94), "");
        } else {
            this.title = Main.getString(unit.nameId);
            // hasMore drives the "1"/"3" row markers in paint.
            this.hasMore = unit.level < unit.earnedLevel();
            lines = new String[7][2];
            this.addLine(Main.getString(95), (new StringBuffer()).append("").append(unit.stamina).toString());
            this.addLine(Main.getString(96), (new StringBuffer()).append("").append(unit.skill).toString());
            this.addLine(Main.getString(97), (new StringBuffer()).append("").append(unit.health).append("/").append(unit.maxHealth).toString());
            this.addLine(Main.getString(98), (new StringBuffer()).append("").append(unit.points).append("/").append(unit.maxPoints).toString());
            this.addLine(Main.getString(99), (new StringBuffer()).append("").append(unit.experience).toString());
            this.addLine(Main.getString(100), (new StringBuffer()).append("").append(unit.sight).toString());
            this.hasPrev = renderer.game.unitIndex > 0;
            this.hasNext = renderer.game.unitIndex < renderer.game.map.m_selectable.size() - 1;
        }

    }

    /**
     * Sets information on the currently selected item of a {@link Figure Figure}. 
     * 
     * @param unit the Figure, for which to set data
     */
    private void setFromItems(Figure unit) {
    	MapObject item;
        this.title = Main.getString(101);

        if (unit != null && unit.items.size() > 0) {
            // The position is shown 1-based: index 0 of 3 gives " (1/3)".
            this.titleSuffix = (new StringBuffer()).append(" (").append(unit.itemIndex + 1).append("/").append(unit.items.size()).append(")").toString();
        }

        if (unit != null && unit.items.size() != 0) {
        
            item = (MapObject)unit.items.elementAt(unit.itemIndex);
           
        
            // titleSuffix is set above before this call, because setFromObject appends it to the
            // object's own title.
            this.setFromObject(item);
            this.hasPrev = renderer.game.map.m_selectedFigure.itemIndex > 0;
            this.hasNext = renderer.game.map.m_selectedFigure.itemIndex < renderer.game.map.m_selectedFigure.items.size() - 1;
        } else {
            lines = new String[2][2];
            this.addLine(Main.getString(94), "");
        }

    }

    
    /**
     * Sets information on the ground, using the game's current ground {@link MapObject MapObject}
     * if it has one.
     * 
     * @param game the Game, for which to set data
     */
    private void setFromGround(Game game) {
        this.title = Main.getString(102);

        if (game.groundItem == null) {
            lines = new String[2][2];
            this.addLine(Main.getString(94), "");
        } else {
            if (game.groundItems.size() > 0) {
                this.titleSuffix = (new StringBuffer()).append(" (").append(game.groundIndex + 1).append("/").append(game.groundItems.size()).append(")").toString();
            }

            this.setFromObject(game.groundItem);
            this.hasPrev = game.groundIndex > 0;
            this.hasNext = game.groundIndex < game.groundItems.size() - 1;
        }

    }

    
    /**
     * Sets information on a {@link MapObject MapObject}.
     * 
     * @param object the MapObject, for which to set data
     */
    private void setFromObject(MapObject object) {
        this.title = Main.getString(object.nameId);
        String[] itemNames;
        int index;
        if (object.type == 2) {
            
            this.sprite = renderer.objectSprites[0];
            this.spriteFrame = object.animIndex;
            itemNames = Main.getStrings(object.textId);
            // The array has one extra slot so that addLine's length - 1 cap admits every item
            // name.
            lines = new String[itemNames.length + 1][2];

            for (index = 0; index < itemNames.length; ++index) {
                this.addLine(itemNames[index], "");
            }

            // The difficulty factor is 100% for difficulty 0, 175% for 1 and 300% otherwise. For
            // example, power 40 at level 1 gives " 70hp".
            if (object.mode == 1) {
                // power scaled by the difficulty level
                String hp = (new StringBuffer()).append(" ").append(object.power * (Game.difficulty != 0 ? (Game.difficulty != 1 ? 300 : 175) : 100) / 100).append("hp").toString();
                this.title = (new StringBuffer()).append(this.title).append(hp).toString();
                // The hp text is appended to the last item-name row. This needs at least one item
                // name, or the index is -1.
                String[] row = lines[itemNames.length - 1];
                row[0] = (new StringBuffer()).append(row[0]).append(hp).toString();
            }
        } else if (object.type == 4) {
        	
            this.sprite = renderer.objectSprites[2];
            this.spriteFrame = object.animIndex - 1;
            // Type 4 replaces the name title with the textId string.
            this.title = (new StringBuffer()).append("").append(Main.getString(object.textId)).toString();
            lines = new String[5][2];
            this.addLine(Main.getString(105), (new StringBuffer()).append("").append(object.accuracy).append("%").toString());
            this.addLine(Main.getString(106), (new StringBuffer()).append("").append(object.range).toString());
            this.addLine(Main.getString(107), (new StringBuffer()).append("").append(object.cost).toString());
            this.addLine(Main.getString(108), (new StringBuffer()).append("").append(object.power).toString());
        }

        // The suffix comes last, so it follows whichever title the branch above chose.
        if (this.titleSuffix != null) {
            this.title = (new StringBuffer()).append(this.title).append(this.titleSuffix).toString();
        }

    }
}
