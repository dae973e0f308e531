import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * One tiled map: a grid of packed short cells plus the figures, objects and gates on it, path
 * search, the turn planner and save/load of map state. Cell bits: 0-1 getCategory, 2-3
 * getVariant, 4 getFrame, 5-8 getObject, 9-11 getMark, 12-14 per-cell flags.
 */
public class GameMap
{

    public static final int getCategory(int code)
    {
        return code & 3;
    }

    public static final int getVariant(int code)
    {
        // Bits 2-3. Bit 2 is also read by isDoor and bit 3 by hasRoof, so
        // setRoof changes this value as well.
        return code >> 2 & 3;
    }

    public static final int getFrame(int code)
    {
        return code >> 4 & 1;
    }

    public static final int getObject(int code)
    {
        // Bits 5-8, giving 0 to 15.
        return code >> 5 & 15;
    }

    public static final int getMark(int code)
    {
        // Bits 9-11, giving 0 to 7.
        return code >> 9 & 7;
    }

    public static final boolean isFogged(int code)
    {
        return (code & 0x1000) > 0;
    }

    public static final boolean isOccupied(int code)
    {
        return (code & 0x2000) > 0;
    }

    public static final boolean isOnPath(int code)
    {
        return (code & 0x4000) > 0;
    }

    public static final boolean isDoor(int code)
    {
        return (code & 4) > 0;
    }

    public static final boolean hasRoof(int code)
    {
        return (code & 8) > 0;
    }

    public static final boolean isTransparent(int code)
    {
        // Uses the low ten bits, as isBlocked does, so all of getObject takes part.
        return m_transparent[code & 0x3ff];
    }

    public static final boolean isBlocked(int code)
    {
        // Uses the low ten bits, so all of getObject and the lowest bit of getMark take part.
        return m_blocked[code & 0x3ff];
    }

    public static final short setMark(int code, int mark)
    {
        // Clears bits 9-11 and ORs in mark unmasked, so mark must be 0-7 or it spills into bit 12
        // and up. Example: setMark(0, 7) gives 0x0E00.
        return (short)((code & 0xfffff1ff) | mark << 9);
    }

    public static final short setObject(short code, byte object)
    {
        // Clears bits 5-8 and ORs in object unmasked, so object must be 0-15 or it spills into
        // getMark. Example: setObject(0x0123, 4) keeps 0x003 and adds 0x080, giving 0x0083.
        return (short)((code & 0xfffffe1f) | object << 5);
    }

    /**
     * Each clear mask is the complement of its set mask, so all other bits survive. The cell must
     * lie inside m_cells.
     */
    public final void setFogged(Position cell, boolean on)
    {
        if(on)
            m_cells[cell.x][cell.y] |= 0x1000;
        else
            m_cells[cell.x][cell.y] &= 0xffffefff;
    }

    public final void setOccupied(Position cell, boolean on)
    {
        if(on)
            m_cells[cell.x][cell.y] |= 0x2000;
        else
            m_cells[cell.x][cell.y] &= 0xffffdfff;
    }

    public final void setOnPath(Position cell, boolean on)
    {
        if(on)
            m_cells[cell.x][cell.y] |= 0x4000;
        else
            m_cells[cell.x][cell.y] &= 0xffffbfff;
    }

    public final void setRoof(Position cell, boolean on)
    {
        if(on)
            m_cells[cell.x][cell.y] |= 8;
        else
            m_cells[cell.x][cell.y] &= 0xfffffff7;
    }

    public GameMap(MyCanvas canvas)
    {
        m_selectable = new Vector();
        m_canvas = canvas;
    }

    /**
     * The map id is remembered so that saveTiledMap can write it first.
     */
    public MyStream loadTiledMapStream(int mapId)
    {
        m_currentMapUid = mapId;
        return new MyStream(getClass().getResourceAsStream((new StringBuffer()).append(Main.getString(Main.mapNameIds[mapId])).append(".png").toString()));
    }

    public void loadTiledMap(MyStream stream, boolean saved, MyStream saveStream)
    {
        // Old arrays are dropped before the new ones are allocated.
        shutdownMap();
        m_night = false;
        m_turnLimit = -1;
        m_turn = 0;
        // A read error silently ends reading, and the setup below still runs with whatever was
        // read.
        try
        {
            m_rowCount = stream.readByte();
            m_colCount = stream.readByte();
            m_cells = stream.read2Dshort();
            Random random = new Random();
            // random.nextInt() % 2 can be -1, 0 or 1, and only positive odd values pass "> 0", so
            // about one in four cells with getVariant 3 is picked. Cells whose getObject is 0
            // stay unchanged.
            for(int i = 0; i < m_rowCount; i++)
                for(int j = 0; j < m_colCount; j++)
                    if(getVariant(m_cells[i][j]) == 3 && random.nextInt() % 2 > 0)
                    {
                        int object = getObject(m_cells[i][j]);
                        if(object > 0)
                        {
                            object += 3;
                            m_cells[i][j] = setObject(m_cells[i][j], (byte)object);
                        }
                    }

            m_missionText = stream.readInt();
            m_endText = m_missionText;
            readGates(stream);
            // When saved is set (a saved game), figures and objects come from the save stream, not
            // the map. m_cells must already be read because readFigures writes into it.
            if(saved)
                readFigures(saveStream, saved);
            else
                readFigures(stream, saved);
        }
        catch(Exception exception) { }
        m_mapCursorX = 10;
        m_mapCursorY = 10;
        m_mapScrollX = 0;
        m_mapScrollY = 0;
        // The addition binds before the shift, so this is (max + 1) << 1, doubled again on the
        // next line. Example: 20 rows by 30 columns gives 124 entries.
        int queueSize = (m_rowCount >= m_colCount ? m_rowCount : m_colCount) + 1 << 1;
        queueSize <<= 1;
        // Queue entries hold coordinates as bytes, so the grid must stay within 127 rows and 127
        // columns.
        m_queue = new byte[queueSize][2];
        m_queueCopy = new byte[queueSize][2];
        m_distances = new byte[m_rowCount][m_colCount];
        int code = 0;
        // Rebuilds both static tables for all 1024 values of the low ten bits. By default
        // m_transparent is true and m_blocked false. Category 3 with bit 2: both false when
        // getObject > 6, otherwise only m_blocked is true. Any other category with getObject
        // nonzero: variant 0 makes both true, and 1 or 3 makes only m_blocked true.
        for(code = 0; code < 1024; code++)
        {
            boolean transparent = true;
            boolean blocked = false;
            if(getCategory(code) == 3)
            {
                if(isDoor(code))
                    if(getObject(code) > 6)
                    {
                        blocked = false;
                        transparent = false;
                    } else
                    {
                        blocked = true;
                        transparent = false;
                    }
            } else
            {
                int variant = getVariant(code);
                if(variant == 1)
                {
                    if(getObject(code) != 0)
                    {
                        blocked = true;
                        transparent = false;
                    }
                } else
                if(variant == 0)
                {
                    if(getObject(code) != 0)
                    {
                        blocked = true;
                        transparent = true;
                    }
                } else
                if(variant == 3 && getObject(code) != 0)
                {
                    blocked = true;
                    transparent = false;
                }
            }
            m_transparent[code] = transparent;
            m_blocked[code] = blocked;
        }

        // Bit 13 marks cells that hold any object or figure. letsSightThrough, isBlockedAt and
        // objectsAt skip their list scans when it is clear.
        for(Enumeration enumeration = m_objects.elements(); enumeration.hasMoreElements();)
        {
            MapObject object = (MapObject)enumeration.nextElement();
            if(object != null && object.position.isInside(m_rowCount, m_colCount))
                setOccupied(object.position, true);
        }

        for(int j1 = 0; j1 < m_figures.length; j1++)
            if(m_figures[j1].position.isInside(m_rowCount, m_colCount))
                setOccupied(m_figures[j1].position, true);

        // Bit 12 is set on every cell here. On a new map it is then cleared around figures with
        // team 0; on a saved game the per-cell values are read back afterwards instead.
        Position cell = new Position(0, 0);
        for(; cell.x < m_rowCount; cell.x++)
        {
            for(cell.y = 0; cell.y < m_colCount; cell.y++)
                setFogged(cell, true);

        }

        if(!saved)
            clearFog(true);
        buildRoofs();
        buildSelectable();
        // The first figure with selectable set becomes the selection.
        for(byte i = 0; i < m_figures.length; i++)
        {
            if(m_figures[i].selectable)
            {
                selectFigure(m_figures[i]);
                break;
            }
        }

        // For gates of type 2, 5 and 6, listed figures with nonzero team get marked set.
        for(int trigger = 0; trigger < m_gates.length; trigger++)
            if(m_gates[trigger].type == 2 || m_gates[trigger].type == 6 || m_gates[trigger].type == 5)
            {
                for(int sq = 0; sq < m_gates[trigger].ids.length; sq++)
                {
                    Figure figure = findFigure(m_gates[trigger].ids[sq]);
                    if(figure != null && figure.team != 0)
                        figure.marked = true;
                }

            }

        // The level runs once loading is finished.
        m_levelRunning = true;
    }

    /**
     * Does not clear m_figures; readFigures replaces that array.
     */
    public void shutdownMap()
    {
        m_gates = null;
        m_cells = null;
        m_objects = null;
        m_queue = null;
        m_queueCopy = null;
        m_distances = null;
        System.gc();
    }

    public void readGates(MyStream stream)
    {
        try
        {
            short count = stream.readShort();
            m_gates = new Gate[count];
            for(int i = 0; i < count; i++)
            {
                m_gates[i] = new Gate();
                m_gates[i].read(stream);
                // A gate placed at (-1, -1) has no cell. Otherwise its cell gets getMark 7, which
                // needs m_cells to be loaded already.
                if(m_gates[i].position.x != -1 && m_gates[i].position.y != -1)
                    m_cells[m_gates[i].position.x][m_gates[i].position.y] = setMark(m_cells[m_gates[i].position.x][m_gates[i].position.y], 7);
            }

        }
        catch(Exception exception) { }
    }

    public void readFigures(MyStream stream, boolean saved)
    {
        try
        {
            short count = stream.readShort();
            m_figures = new Figure[count];
            for(int i = 0; i < count; i++)
            {
                m_figures[i] = new Figure();
                m_figures[i].readBase(stream);
                if(saved)
                {
                    m_figures[i].readState(stream);
                    // On a saved game, cells of figures with health <= 0 get getMark 5.
                    if(m_figures[i].health <= 0)
                        m_cells[m_figures[i].position.x][m_figures[i].position.y] = setMark(m_cells[m_figures[i].position.x][m_figures[i].position.y], 5);
                }
            }

            // Objects follow the figure records in the same stream.
            m_objects = MapObject.readList(stream);
        }
        catch(Exception exception) { }
    }

    public void selectFigure(Figure figure)
    {
        m_selectedFigure = figure;
        refreshPlayerPath();
    }

    /**
     * Recomputes bit 13 for one cell: set if any non-null object or any figure, alive or not,
     * stands there, otherwise cleared. Returns the same answer.
     */
    private boolean updateOccupied(Position cell)
    {
        for(Enumeration enumeration = m_objects.elements(); enumeration.hasMoreElements();)
        {
            MapObject object = (MapObject)enumeration.nextElement();
            if(object != null && object.position.equals(cell))
            {
                setOccupied(cell, true);
                return true;
            }
        }

        for(int i = 0; i < m_figures.length; i++)
            if(m_figures[i].position.equals(cell))
            {
                setOccupied(cell, true);
                return true;
            }

        setOccupied(cell, false);
        return false;
    }

    /**
     * Clears bit 12 in a disc of radius sight around figures with team 0 (every one when all is
     * set or nothing is selected, else only the selection). Offsets run from -k to k, so with k =
     * 3 rows and columns -3..3 are tried and kept when j*j + l*l <= 9.
     */
    public void clearFog(boolean all)
    {
        Position cell = new Position();
        if(all || m_selectedFigure == null)
        {
            for(int i = 0; i < m_figures.length; i++)
            {
                Figure figure = m_figures[i];
                if(figure.team == 0)
                {
                    int k = figure.sight;
                    for(int j = -k; j <= k; j++)
                    {
                        for(int l = -k; l <= k; l++)
                        {
                            cell.set(j + figure.position.x, l + figure.position.y);
                            if(cell.isInside(m_rowCount, m_colCount) && j * j + l * l <= k * k)
                                setFogged(cell, false);
                        }

                    }

                }
            }

        } else
        {
            int l = m_selectedFigure.sight;
            for(int j = -l; j <= l; j++)
            {
                for(int k1 = -l; k1 <= l; k1++)
                {
                    cell.set(j + m_selectedFigure.position.x, k1 + m_selectedFigure.position.y);
                    if(cell.isInside(m_rowCount, m_colCount) && j * j + k1 * k1 <= l * l)
                        setFogged(cell, false);
                }

            }

        }
        m_needRepaint = true;
    }

    /**
     * Sets bit 3 on every category-3 cell, then clears it on each 4-connected category-3
     * region that holds a figure with team 0. Bit 3 stays set only on regions without such a
     * figure.
     */
    public void buildRoofs()
    {
        Position cell = new Position(0, 0);
        for(; cell.x < m_rowCount; cell.x++)
        {
            for(cell.y = 0; cell.y < m_colCount; cell.y++)
                if(getCategory(m_cells[cell.x][cell.y]) == 3)
                    setRoof(cell, true);

        }

        for(int i = 0; i < m_figures.length; i++)
            if(m_figures[i].team == 0 && getCategory(m_cells[m_figures[i].position.x][m_figures[i].position.y]) == 3 && hasRoof(m_cells[m_figures[i].position.x][m_figures[i].position.y]))
                liftRoof(m_figures[i].position);

    }

    /**
     * Recursive flood fill. Depth grows with the region's size. Clearing bit 3 before visiting the
     * neighbours stops cells being revisited. The lookup tables ignore bit 3 for category-3
     * values, so this never changes isTransparent or isBlocked.
     */
    private void liftRoof(Position cell)
    {
        Position next = new Position();
        setRoof(cell, false);
        for(int i = 0; i < 4; i++)
        {
            next.x = cell.x + m_directions[i][0];
            next.y = cell.y + m_directions[i][1];
            if(next.isInside(m_rowCount, m_colCount))
            {
                short code = m_cells[next.x][next.y];
                if(getCategory(code) == 3 && hasRoof(code))
                    liftRoof(next);
            }
        }

    }

    /**
     * Bit 14 ends up set exactly on the selected figure's paths[0] cells, except the cell it
     * stands on.
     */
    public void markPath()
    {
        Position cell = new Position(0, 0);
        for(; cell.x < m_rowCount; cell.x++)
        {
            for(cell.y = 0; cell.y < m_colCount; cell.y++)
                setOnPath(cell, false);

        }

        if(m_selectedFigure != null)
        {
            Enumeration enumeration = m_selectedFigure.paths[0].elements();
            while(enumeration.hasMoreElements()) 
            {
                Position step = (Position)enumeration.nextElement();
                if(!m_selectedFigure.position.equals(step))
                    setOnPath(step, true);
            }
        }
        m_needRepaint = true;
        m_needRepaintMap = true;
    }

    /**
     * Returns the first figure on the cell with health > 0. Figures with health <= 0 are ignored.
     */
    public Figure figureAt(Position cell)
    {
        for(int i = 0; i < m_figures.length; i++)
        {
            Figure figure = m_figures[i];
            if(figure.position.equals(cell) && figure.health > 0)
                return figure;
        }

        return null;
    }

    /**
     * Matches on id whatever health is.
     */
    public Figure findFigure(int id)
    {
        for(int j = 0; j < m_figures.length; j++)
        {
            Figure figure = m_figures[j];
            if(figure.id == id)
                return figure;
        }

        return null;
    }

    public MapObject findObject(int id)
    {
        for(Enumeration enumeration = m_objects.elements(); enumeration.hasMoreElements();)
        {
            MapObject object = (MapObject)enumeration.nextElement();
            if(object.id == id)
                return object;
        }

        return null;
    }

    /**
     * Bit 13 is only a quick filter. It stays set for figures with health <= 0, so the lists are
     * checked to find what actually blocks.
     */
    public boolean letsSightThrough(Position cell)
    {
        short code = m_cells[cell.x][cell.y];
        if(!isTransparent(code))
            return false;
        if(!isOccupied(code))
            return true;
        for(Enumeration enumeration = m_objects.elements(); enumeration.hasMoreElements();)
        {
            MapObject object = (MapObject)enumeration.nextElement();
            if(object != null && object.position.equals(cell) && !object.passable)
                return false;
        }

        for(int i = 0; i < m_figures.length; i++)
        {
            Figure figure = m_figures[i];
            if(figure.health > 0 && figure.position.equals(cell))
                return false;
        }

        return true;
    }

    /**
     * True on the same cells that initDistances marks -2, as long as bit 13 is set wherever a
     * object or figure stands.
     */
    public boolean isBlockedAt(Position cell)
    {
        short code = m_cells[cell.x][cell.y];
        if(isBlocked(code))
            return true;
        if(!isOccupied(code))
            return false;
        for(Enumeration enumeration = m_objects.elements(); enumeration.hasMoreElements();)
        {
            MapObject object = (MapObject)enumeration.nextElement();
            if(object != null && object.position.equals(cell) && object.blocking)
                return true;
        }

        for(int i = 0; i < m_figures.length; i++)
        {
            Figure figure = m_figures[i];
            if(figure.isAlive() && figure.position.equals(cell))
                return true;
        }

        return false;
    }

    public int objectsAt(Vector found, Position cell, boolean collect, boolean skipObstacles)
    {
        // The vector is cleared and filled only when collect is set. With collect false the
        // current size of the given vector is returned. skipObstacles drops objects of type 3.
        if(collect)
            found.removeAllElements();
        if(!cell.isInside(m_rowCount, m_colCount))
            return 0;
        if(!isOccupied(m_cells[cell.x][cell.y]))
            return 0;
        for(Enumeration enumeration = m_objects.elements(); enumeration.hasMoreElements();)
        {
            MapObject object = (MapObject)enumeration.nextElement();
            if(object != null && object.position.equals(cell) && (!skipObstacles || object.type != 3))
                if(collect)
                    found.addElement(object);
        }

        return found.size();
    }

    public boolean addObject(MapObject object, Position cell)
    {
        m_objects.addElement(object);
        object.position.assign(cell);
        setOccupied(cell, true);
        m_needRepaintMap = true;
        m_needRepaint = true;
        return true;
    }

    /**
     * The object is removed before updateOccupied so that it no longer counts toward bit 13 on its
     * old cell.
     */
    public boolean removeObject(MapObject object)
    {
        if(!m_objects.removeElement(object))
        {
            return false;
        } else
        {
            updateOccupied(object.position);
            object.position.clear();
            m_needRepaintMap = true;
            m_needRepaint = true;
            return true;
        }
    }

    /**
     * Bresenham walk between two cells. True when every cell strictly between the endpoints passes
     * letsSightThrough. Example: (0,0) to (4,2) checks (1,1), (2,1) and (3,2). Equal ends pass.
     */
    public boolean hasLineOfSight(int x0, int y0, int x1, int y1)
    {
        // Swapping so the lexicographically smaller endpoint comes first makes the result
        // independent of argument order.
        if(x0 > x1 || x0 == x1 && y0 > y1)
        {
            int swap = x0;
            x0 = x1;
            x1 = swap;
            swap = y0;
            y0 = y1;
            y1 = swap;
        }
        Position cell = new Position(0, 0);
        int x = x0;
        int y = y0;
        byte stepX = 1;
        byte stepY = 1;
        int error = 0;
        int dx = x1 - x;
        int dy = y1 - y;
        if(dx < 0)
        {
            dx = -dx;
            stepX = -1;
        }
        if(dy < 0)
        {
            dy = -dy;
            stepY = -1;
        }
        if(dx >= dy)
        {
            int half = dx >> 1;
            while(x != x1) 
            {
                cell.x = x;
                cell.y = y;
                // The start is skipped here, and the loop stops before the end cell, so neither
                // endpoint is tested.
                if((cell.x != x0 || cell.y != y0) && !letsSightThrough(cell))
                    return false;
                error += dy;
                if(error >= half)
                {
                    y += stepY;
                    error -= dx;
                }
                x += stepX;
            }
        } else
        {
            int half = dy >> 1;
            for(; y != y1; y += stepY)
            {
                cell.x = x;
                cell.y = y;
                if((cell.x != x0 || cell.y != y0) && !letsSightThrough(cell))
                    return false;
                error += dx;
                if(error >= half)
                {
                    x += stepX;
                    error -= dy;
                }
            }

        }
        return true;
    }

    /**
     * Breadth-first fill of m_distances from (x, y). (targetX, targetY) ends the search early only
     * when maxLevel is -1; the level holding the target is still expanded before the loop stops.
     * A positive maxLevel caps the levels, so callers passing 100 always run 100 levels.
     */
    public void buildDistances(int x, int y, int maxLevel, int targetX, int targetY)
    {
        initDistances();
        m_distances[x][y] = 0;
        m_queue[0][0] = (byte)x;
        m_queue[0][1] = (byte)y;
        int level = 1;
        int length = 1;
        boolean found = false;
        while(length != 0 && !found)
        {
            // The frontier is copied to m_queueCopy because expandMovePath writes the next
            // frontier into m_queue from index 0.
            int count = length;
            length = 0;
            for(int l2 = 0; l2 < count; l2++)
            {
                m_queueCopy[l2][0] = m_queue[l2][0];
                m_queueCopy[l2][1] = m_queue[l2][1];
            }

            for(int i3 = 0; i3 < count; i3++)
            {
                if(maxLevel == -1 && targetX == m_queueCopy[i3][0] && targetY == m_queueCopy[i3][1])
                    found = true;
                length = expandMovePath(m_queue, level, m_queueCopy[i3], length);
            }

            level++;
            // Stopping at level 125 keeps every stored distance at 124 or less, within byte range.
            if(maxLevel > 0 && level > maxLevel || level >= 125)
                break;
        }
    }

    /**
     * -2 marks cells that cannot be entered (isBlocked, blocking objects, figures where isAlive()
     * is true). -1 marks cells not yet reached.
     */
    private void initDistances()
    {
        for(int i1 = 0; i1 < m_rowCount; i1++)
        {
            for(int k1 = 0; k1 < m_colCount; k1++)
            {
                if(isBlocked(m_cells[i1][k1]))
                    m_distances[i1][k1] = -2;
                else
                    m_distances[i1][k1] = -1;
            }

        }

        for(Enumeration enumeration = m_objects.elements(); enumeration.hasMoreElements();)
        {
            MapObject object = (MapObject)enumeration.nextElement();
            Position cell = object.position;
            if(object.blocking && cell.isInside(m_rowCount, m_colCount))
                m_distances[cell.x][cell.y] = -2;
        }

        for(int j1 = 0; j1 < m_figures.length; j1++)
        {
            Position cell = m_figures[j1].position;
            if(m_figures[j1].isAlive() && cell.isInside(m_rowCount, m_colCount))
                m_distances[cell.x][cell.y] = -2;
        }

    }

    /**
     * Writes level into each unvisited neighbour and appends it to the queue at index length.
     * Returns the new queue length. Uses 8 directions when Game.playMode is 0, else the 4
     * orthogonal ones.
     */
    private int expandMovePath(byte queue[][], int level, byte from[], int length)
    {
        byte fromX = from[0];
        byte fromY = from[1];
        int directions = Game.playMode == 0 ? 8 : 4;
        for(int j1 = 0; j1 < directions; j1++)
        {
            int x = fromX + m_directions[j1][0];
            int y = fromY + m_directions[j1][1];
            int distance = scanMoveMatrix(x, y);
            // Only -1 cells are taken, so visited, blocked and off-map cells (-2 from
            // scanMoveMatrix) are skipped.
            if(distance != -1)
                continue;
            m_distances[x][y] = (byte)level;
            if(queue.length - 1 == length)
            {
                // the queues are full: grow both by one entry
                int size = queue.length;
                byte grown[][] = new byte[size + 1][2];
                for(int k2 = 0; k2 < size; k2++)
                {
                    grown[k2][0] = m_queue[k2][0];
                    grown[k2][1] = m_queue[k2][1];
                }

                m_queue = grown;
                grown = new byte[size + 1][2];
                for(int l2 = 0; l2 < size; l2++)
                {
                    grown[l2][0] = m_queueCopy[l2][0];
                    grown[l2][1] = m_queueCopy[l2][1];
                }

                m_queueCopy = grown;
                queue = m_queue;
            }
            queue[length][0] = (byte)x;
            queue[length][1] = (byte)y;
            length++;
        }

        return length;
    }

    /**
     * Off-map reads as -2, the same as a blocked cell, so callers need no separate bounds check.
     */
    private int scanMoveMatrix(int x, int y)
    {
        if(x < 0 || x >= m_rowCount || y < 0 || y >= m_colCount)
            return -2;
        else
            return m_distances[x][y];
    }

    /**
     * Needs m_distances built from the figure's position by buildDistances. Fills
     * paths[path] target first, then steps back toward the start, leaving out the start cell.
     * Returns false only when nothing reachable is found.
     */
    public boolean findPath(Figure figure, Position target, int path)
    {
        int x = target.x;
        int y = target.y;
        int distance = scanMoveMatrix(x, y);
        if(distance == -2 || distance == -1)
        {
            // target not reachable: head for the closest reachable neighbour
            int nearest = 5000;
            int nearestX = x;
            int nearestY = y;
            for(int i2 = 0; i2 < 4; i2++)
            {
                int nextX = x + m_directions[i2][0];
                int nextY = y + m_directions[i2][1];
                int next = scanMoveMatrix(nextX, nextY);
                // 5000 is above any byte distance. On a tie the first of the four orthogonal
                // directions wins.
                if(next == -2 || next == -1 || next >= nearest)
                    continue;
                nearest = next;
                nearestX = nextX;
                nearestY = nextY;
            }

            if(nearest == 5000)
                return false;
            distance = scanMoveMatrix(nearestX, nearestY);
            x = nearestX;
            y = nearestY;
            figure.paths[path].removeAllElements();
            // The nearest reachable neighbour is the figure's own cell, so there is no move to
            // make.
            if(figure.position.x == x && figure.position.y == y)
            {
                figure.paths[path].removeAllElements();
                return false;
            }
            figure.paths[path].addElement(new Position(x, y));
        } else
        {
            figure.paths[path].removeAllElements();
            // The caller's object itself is stored, not a copy.
            figure.paths[path].addElement(target);
        }
        for(int i2 = 0; i2 < distance; i2++)
        {
            for(int dir = 0; dir < (Game.playMode == 0 ? 8 : 4); dir++)
            {
                int nextX = x + m_directions[dir][0];
                int nextY = y + m_directions[dir][1];
                int next = scanMoveMatrix(nextX, nextY);
                // Each step takes a neighbour exactly one level closer. Level 0 is the start cell,
                // which is left out.
                if(next == -2 || next == -1 || next != distance - i2 - 1 || next == 0)
                    continue;
                figure.paths[path].addElement(new Position(nextX, nextY));
                x = nextX;
                y = nextY;
                break;
            }
        }

        return true;
    }

    public void stepFigureAnimations()
    {
        for(int i = 0; i < m_figures.length; i++)
        {
            if(m_figures[i].damageShown)
            {
                m_needRepaint = true;
                // Steps of 15 reach 100 after seven calls from 0 (105). MyCanvas.busy is cleared
                // when one finishes.
                m_figures[i].damageProgress += 15;
                if(m_figures[i].damageProgress >= 100)
                {
                    m_figures[i].damageShown = false;
                    MyCanvas.busy = false;
                }
            }
        }

    }

    public void stepMovingFigure()
    {
        m_movingFigure.stepProgress += m_moveStep;
        m_needRepaint = true;
        // With m_moveStep 25 a step completes after four calls. stepProgress is reset only when the
        // whole move ends below.
        if(m_movingFigure.stepProgress >= 100)
        {
            relocateFigure(m_movingFigure, true);
            clearFog(false);
            // The move ends when it is forced or when startStep(0, true, true) returns false.
            if(m_forceFinishMove || !m_movingFigure.startStep(0, true, true))
            {
                markPath();
                buildRoofs();
                m_movingFigure.stepProgress = 0;
                if(Game.playMode == 1)
                    try
                    {
                        m_canvas.connection.sendUnit(2, m_movingFigure, m_movingFigure.position, m_movingFigure.weaponCount);
                    }
                    catch(IOException ioexception) { }
                if(m_forceFinishMove)
                    refreshPlayerPath();
                m_movingFigure = null;
                m_forceFinishMove = false;
                MyCanvas.busy = false;
            }
        }
    }

    /**
     * Returns true while the figure is between position and stepTarget. When done it relocates
     * without scrolling.
     */
    public boolean stepFigure(Figure figure)
    {
        if(figure != null && !figure.position.equals(figure.stepTarget))
        {
            figure.stepProgress += m_moveStep;
            m_needRepaint = true;
            if(figure.stepProgress >= 100)
            {
                relocateFigure(figure, false);
                return false;
            }
            return true;
        }
        return false;
    }

    public void relocateFigure(Figure figure, boolean scroll)
    {
        Position old = new Position();
        old.assign(figure.position);
        figure.position.assign(figure.stepTarget);
        // The old cell is copied first and released only after position has moved, so the figure
        // itself no longer keeps bit 13 set there.
        updateOccupied(old);
        setOccupied(figure.position, true);
        if(scroll)
        {
            Position offset = new Position(figure.position.x * 2 - m_mapScrollX, figure.position.y * 2 - m_mapScrollY);
            Position screen = new Position();
            GameRenderer.isoToScreen(offset, screen);
            // Scrolls unless the converted position keeps x in [16, wid - 8) and y in [1,
            // hei - 4).
            if(screen.x < 16 || screen.x >= GameRenderer.wid - 8 || screen.y >= GameRenderer.hei - 4 || screen.y <= 0)
                scrollToObject(figure.position, true);
        }
        m_needRepaint = true;
    }

    /**
     * Steps of 25 finish after four calls. Returns true while running.
     */
    public boolean stepHit()
    {
        if(m_canvas.game.hitShown)
        {
            m_needRepaint = true;
            m_canvas.game.hitProgress += 25;
            if(m_canvas.game.hitProgress >= 100)
                m_canvas.game.hitShown = false;
            return true;
        }
        return false;
    }

    public boolean stepBlast()
    {
        if(m_canvas.game.blastShown)
        {
            m_needRepaint = true;
            m_canvas.game.blastProgress += 25;
            if(m_canvas.game.blastProgress >= 100)
                m_canvas.game.blastShown = false;
            return true;
        }
        return false;
    }

    public boolean stepShot()
    {
        if(m_canvas.game.shotShown)
        {
            m_needRepaint = true;
            m_canvas.game.shotProgress += 25;
            if(m_canvas.game.shotProgress >= 100)
            {
                m_canvas.game.shotShown = false;
                MyCanvas.busy = false;
            }
            return true;
        }
        return false;
    }

    public void addMessage(String lines[], Position anchor, boolean anchored)
    {
        // With Game.playMode 1 and m_canvas.game.action 6, messages are dropped.
        if(Game.playMode == 1 && m_canvas.game.action == 6)
        {
            return;
        } else
        {
            m_textLines = lines;
            GameRenderer.panelX = GameRenderer.wid / 2 - GameRenderer.panelWidth / 2;
            m_messageShowed = true;
            m_messageTime = System.currentTimeMillis();
            // Integer arithmetic. Example: two lines with lineSpacing 10 give 10 * 410 / 100 = 41.
            GameRenderer.panelHeight = (GameRenderer.lineSpacing * (110 + m_textLines.length * 90 + 120)) / 100;
            if(anchored)
            {
                Position offset = new Position(anchor.x * 2 - m_mapScrollX, anchor.y * 2 - m_mapScrollY);
                Position screen = new Position();
                GameRenderer.isoToScreen(offset, screen);
                // panelY becomes 2 when the anchor lies more than 32 below half of hei. Otherwise
                // it is hei - panelHeight - 2, for example 208 - 41 - 2 = 165.
                if(screen.y > GameRenderer.hei / 2 + 32)
                {
                    GameRenderer.panelY = 2;
                    return;
                }
            }
            GameRenderer.panelY = (GameRenderer.hei - GameRenderer.panelHeight) - 2;
            m_needRepaint = true;
            m_needRepaintMap = true;
            return;
        }
    }

    /**
     * Depth-first search over action sequences. budget is what is left to spend and advanced the
     * number of path cells already advanced. m_pivot and m_targetDistances are shared by every
     * recursion level, so each branch restores them on return.
     */
    private void simulate(int budget, int advanced)
    {
        boolean leaf = true;
        // Depth is limited by plan[0].length, which must not exceed 10, the size of m_stepScores
        // and m_plan.
        if(m_planStep < m_aiChoosenFigure.plan[0].length)
        {
            // Options below weaponCount use the weapons in items. Option weaponCount goes along the
            // path.
            for(int option = 0; option < m_choosenFigure.weaponCount + 1; option++)
                if(option == m_choosenFigure.weaponCount)
                {
                    // the extra option: advance one cell along the planned path
                    if(budget >= 2 && advanced < m_planPath.size())
                    {
                        // Advancing costs 2 from the budget and scores -20. Example: a budget of 5
                        // allows at most two advances.
                        m_stepScores[m_planStep] = -20;
                        m_plan[0][m_planStep] = (byte)option;
                        m_pivot = (Position)m_planPath.elementAt((m_planPath.size() - 1) - advanced);
                        for(int i1 = 0; i1 < m_targetCount; i1++)
                            m_targetDistances[i1] = Position.isqrt(m_pivot.distanceSquared(m_choosenFigure.targets[i1].position));
                        leaf = false;
                        m_planStep++;
                        simulate(budget - 2, advanced + 1);
                        m_planStep--;
                        // Moves the pivot back to the previous path cell, or to the figure itself
                        // at advanced = 0.
                        if(advanced > 0)
                            m_pivot = (Position)m_planPath.elementAt((m_planPath.size() - 1) - (advanced - 1));
                        else
                            m_pivot = m_choosenFigure.position;
                        for(int j1 = 0; j1 < m_targetCount; j1++)
                            m_targetDistances[j1] = Position.isqrt(m_pivot.distanceSquared(m_choosenFigure.targets[j1].position));
                    }
                } else
                {
                    MapObject item = (MapObject)m_choosenFigure.items.elementAt(option);
                    // Items that cost more than the remaining budget, or whose mode is 0, are
                    // skipped.
                    if(budget < item.cost || item.mode == 0)
                        continue;
                    for(int target = 0; target < m_targetCount; target++)
                    {
                        Figure figure = m_choosenFigure.targets[target];
                        // A target is tried only when m1.range reaches its m_targetDistances, and
                        // the line from the pivot must pass hasLineOfSight.
                        if(item.range < m_targetDistances[target])
                            continue;
                        if(hasLineOfSight(m_pivot.x, m_pivot.y, figure.position.x, figure.position.y))
                        {
                            m_stepScores[m_planStep] = item.cost * -10;
                            m_stepScores[m_planStep] += figure.rateAttack(item, m_targetDistances[target], m_choosenFigure, 0);
                            if(item.mode == 0)
                            {
                                byte blastRange = 4;
                                Position center = figure.position;
                                for(int i2 = 0; i2 < m_figures.length; i2++)
                                {
                                    Figure other = m_figures[i2];
                                    if(center.distanceSquared(other.position) <= blastRange && other.health > 0)
                                        m_stepScores[m_planStep] += other.rateAttack(item, m_targetDistances[target], m_choosenFigure, 0);
                                }

                            }
                            m_plan[0][m_planStep] = (byte)option;
                            m_plan[1][m_planStep] = (byte)target;
                            leaf = false;
                            m_planStep++;
                            simulate(budget - item.cost, advanced);
                            m_planStep--;
                        }
                    }

                }
        }
        // A leaf: no option was taken at this depth. The plan is the sum of its per-step scores.
        if(leaf)
        {
            int total = 0;
            for(int l2 = 0; l2 < m_planStep; l2++)
                total += m_stepScores[l2];

            // Strictly greater, so among equal totals the first one found is kept.
            if(total > m_bestEstimate)
            {
                m_bestEstimate = total;
                m_choosenFigure.planLength = m_planStep;
                m_choosenFigure.setPlan(m_plan);
                m_choosenFigure.planPath = m_planTarget + 1;
            }
        }
    }

    /**
     * Needs m_distances built from the figure's position. paths[d + 1] receives the path to
     * target d; index 0 is left to the movement path.
     */
    private int evaluateTurn(Figure figure)
    {
        m_choosenFigure = figure;
        // m_targetDistances holds three entries, so targetCount must not exceed 3.
        m_targetCount = figure.targetCount;
        // Reset once for all targets. The first leaf always wins, because an empty plan sums to 0.
        m_bestEstimate = Integer.MIN_VALUE;
        for(m_planTarget = 0; m_planTarget < m_targetCount; m_planTarget++)
        {
            findPath(figure, figure.targets[m_planTarget].position, m_planTarget + 1);
            m_planPath = m_choosenFigure.paths[m_planTarget + 1];
            m_pivot = m_choosenFigure.position;
            for(int i = 0; i < m_targetCount; i++)
                m_targetDistances[i] = Position.isqrt(m_pivot.distanceSquared(m_choosenFigure.targets[i].position));

            m_planStep = 0;
            m_bestL = 0;
            simulate(figure.points, 0);
        }

        return m_bestEstimate;
    }

    /**
     * Returns false as soon as the chosen figure holds a plan in plan/planLength to run. Returns
     * true once m_aiIdx has passed every figure.
     */
    public boolean playerAIIteration()
    {
        boolean done = false;
        while(true)
        {
            if(m_aiChoosenFigure == null)
            {
                if(m_aiIdx < m_figures.length)
                {
                    // Only figures with nonzero team and nonzero health take part.
                    if(m_figures[m_aiIdx].team != 0 && m_figures[m_aiIdx].health != 0)
                    {
                        m_aiChoosenFigure = m_figures[m_aiIdx];
                        m_aiDecided = false;
                        buildDistances(m_aiChoosenFigure.position.x, m_aiChoosenFigure.position.y, 100, -1, -1);
                        continue;
                    }
                    m_aiIdx++;
                    continue;
                }
                done = true;
            } else
            {
                if(m_aiChoosenFigure.points <= 0)
                {
                    m_aiChoosenFigure = null;
                    m_aiIdx++;
                    continue;
                }
                // Planning happens only for team 1 and only while findTargets(this) holds. The plan
                // is kept only when its score beats ai.minScore.
                if(!m_aiDecided && m_aiChoosenFigure.team == 1 && m_aiChoosenFigure.findTargets(this))
                {
                    buildDistances(m_aiChoosenFigure.position.x, m_aiChoosenFigure.position.y, 100, -1, -1);
                    m_aiChoosenFigure.planStep = 0;
                    if(evaluateTurn(m_aiChoosenFigure) > m_aiChoosenFigure.ai.minScore)
                    {
                        m_aiDecided = true;
                        Main.startSound(278, 1, false);
                    } else
                    {
                        m_aiChoosenFigure.planLength = 0;
                    }
                }
                if(m_aiDecided)
                {
                    // Setting points to 0 makes the next pass move on to the next figure.
                    if(m_aiChoosenFigure.planStep >= m_aiChoosenFigure.planLength)
                    {
                        m_aiChoosenFigure.points = 0;
                        continue;
                    }
                } else
                {
                    if(m_aiChoosenFigure.paths[0].size() <= 0)
                    {
                        Position goal = null;
                        int best = Integer.MAX_VALUE;
                        int bestIndex = 0;
                        switch(m_aiChoosenFigure.ai.kind)
                        {
                        default:
                            break;

                        case 1: // '\001'
                            goal = m_aiChoosenFigure.ai.nextPosition(m_aiChoosenFigure.position);
                            if(goal.equals(m_aiChoosenFigure.position))
                                goal = null;
                            break;

                        // With no match, k1 stays 0 and figure 0's position is used. Case 4 falls
                        // back the same way.
                        case 3: // '\003'
                            for(int l = 0; l < m_figures.length; l++)
                                if(m_figures[l].team == m_aiChoosenFigure.ai.targetTeam && m_figures[l].health > 0)
                                {
                                    int distance = m_aiChoosenFigure.position.distanceSquared(m_figures[l].position);
                                    if(distance < best)
                                    {
                                        best = distance;
                                        bestIndex = l;
                                    }
                                }

                            goal = m_figures[bestIndex].position;
                            break;

                        case 4: // '\004'
                            for(int i2 = 0; i2 < m_figures.length; i2++)
                                if(m_figures[i2].team == m_aiChoosenFigure.ai.targetTeam && m_figures[i2].health > 0 && m_figures[i2].health < best)
                                {
                                    best = m_figures[i2].health;
                                    bestIndex = i2;
                                }

                            goal = m_figures[bestIndex].position;
                            break;

                        case 5: // '\005'
                            for(int j2 = 0; j2 < m_figures.length; j2++)
                            {
                                if(m_figures[j2].id != m_aiChoosenFigure.ai.followId || m_figures[j2].health <= 0)
                                    continue;
                                goal = m_figures[j2].position;
                                break;
                            }

                            break;
                        }
                        if(goal == null)
                        {
                            m_aiChoosenFigure.points = 0;
                            continue;
                        }
                        buildDistances(m_aiChoosenFigure.position.x, m_aiChoosenFigure.position.y, 100, goal.x, goal.y);
                        if(!findPath(m_aiChoosenFigure, goal, 0))
                            m_aiChoosenFigure.points = 0;
                        continue;
                    }
                    // Advancing costs 2, the same cost simulate uses.
                    if(m_aiChoosenFigure.points < 2)
                    {
                        m_aiChoosenFigure.points = 0;
                        continue;
                    }
                    // Clears the path when a cell on it cannot be entered, so the next pass
                    // searches again.
                    if(!isPathClear(m_aiChoosenFigure.paths[0]))
                    {
                        m_aiChoosenFigure.paths[0].removeAllElements();
                        continue;
                    }
                    // A one-step plan: option weaponCount walks along path vector 0 (planPath 0).
                    m_aiChoosenFigure.plan[0][0] = (byte)m_aiChoosenFigure.weaponCount;
                    m_aiChoosenFigure.planStep = 0;
                    m_aiChoosenFigure.planLength = 1;
                    m_aiChoosenFigure.planPath = 0;
                }
            }
            return done;
        }
    }

    /**
     * True only when no cell of the path is one that initDistances would mark -2.
     */
    private boolean isPathClear(Vector path)
    {
        Enumeration enumeration = path.elements();
        while(enumeration.hasMoreElements()) 
        {
            Position cell = (Position)enumeration.nextElement();
            if(isBlockedAt(cell))
                return false;
        }
        return true;
    }

    /**
     * m_selectedFigure must not be null. The first path element is the destination because
     * findPath stores the target first.
     */
    public void refreshPlayerPath()
    {
        if(m_selectedFigure.paths[0].size() > 0)
        {
            Position target = (Position)m_selectedFigure.paths[0].firstElement();
            buildDistances(m_selectedFigure.position.x, m_selectedFigure.position.y, -1, target.x, target.y);
            if(!findPath(m_selectedFigure, target, 0))
                m_selectedFigure.paths[0].removeAllElements();
        }
        markPath();
    }

    /**
     * Gives every figure its full maxPoints budget and restarts playerAIIteration from figure 0.
     */
    public void startAiTurn()
    {
        for(int i = 0; i < m_figures.length; i++)
            m_figures[i].points = m_figures[i].maxPoints;

        m_aiIdx = 0;
        m_aiChoosenFigure = null;
    }

    public void scrollToObject(Position cell, boolean moveCursor)
    {
        Position offset = new Position(cell.x * 2 - m_mapScrollX, cell.y * 2 - m_mapScrollY);
        Position center = new Position();
        center.set(GameRenderer.wid / 2, GameRenderer.hei / 2);
        GameRenderer.screenToIso(center, offset);
        if(moveCursor)
        {
            // The cursor uses the same doubled units as the converted positions (cell * 2).
            m_mapCursorX = cell.x << 1;
            m_mapCursorY = cell.y << 1;
        }
        m_mapScrollX = (cell.x << 1) - offset.x * 2;
        m_mapScrollY = (cell.y << 1) - offset.y * 2;
        m_needRepaint = true;
        m_needRepaintMap = true;
    }

    public void resetFigures()
    {
        for(int i = 0; i < m_figures.length; i++)
            m_figures[i].points = m_figures[i].maxPoints;

    }

    public void buildSelectable()
    {
        int oldSize = m_selectable.size();
        m_selectable.removeAllElements();
        for(int j = 0; j < m_figures.length; j++)
            if(m_figures[j].selectable)
                m_selectable.addElement(m_figures[j]);

        // The selection changes only when the current one has lost selectable and the selectable
        // count changed.
        if(m_selectedFigure != null && !m_selectedFigure.selectable && m_selectable.size() > 0 && oldSize != m_selectable.size())
            selectFigure((Figure)m_selectable.elementAt(0));
    }

    /**
     * The write order must match loadTiledMap(MyStream) and readFigures field for field.
     */
    public void saveTiledMap(MyOutputStream out)
    {
        try
        {
            out.writeInt(m_currentMapUid);
            int count = m_figures.length;
            out.writeShort(count);
            for(int i = 0; i < count; i++)
            {
                m_figures[i].writeBase(out);
                m_figures[i].writeState(out);
            }

            MapObject.writeList(out, m_objects);
            // visibility bits, packed eight rows per byte
            int fullBytes = m_rowCount / 8;
            for(int y = 0; y < m_colCount; y++)
            {
                for(int b = 0; b < fullBytes; b++)
                {
                    int bits = 0;
                    for(int bit = 0; bit < 8; bit++)
                        bits |= (isFogged(m_cells[b * 8 + bit][y]) ? 1 : 0) << bit;

                    out.writeByte(bits);
                }

                // One remainder byte is always written, even when the row count is a multiple of
                // 8. Example: 20 rows give two full bytes plus one byte with 4 bits per column.
                int bits = 0;
                int first = fullBytes * 8;
                for(int bit = 0; bit < m_rowCount - fullBytes * 8; bit++)
                    bits |= (isFogged(m_cells[first + bit][y]) ? 1 : 0) << bit;

                out.writeByte(bits);
            }

            for(int j2 = 0; j2 < m_gates.length; j2++)
                out.writeBoolean(m_gates[j2].done);

            // Cursor and scroll are stored as shorts, so they must stay within short range.
            out.writeShort(m_mapCursorX);
            out.writeShort(m_mapCursorY);
            out.writeShort(m_mapScrollX);
            out.writeShort(m_mapScrollY);
            out.writeBoolean(m_night);
            out.writeInt(m_turn);
            out.writeInt(m_lives);
            out.flush();
        }
        catch(Exception exception) { }
    }

    /**
     * Rebuilds the map from its id, then applies the saved state. The bit 12 values must be read
     * after loadTiledMap, which sets bit 12 on every cell.
     */
    public void loadTiledMap(MyStream in)
    {
        try
        {
            MyStream map = loadTiledMapStream(in.readInt());
            loadTiledMap(map, true, in);
            map.close();
            int fullBytes = m_rowCount / 8;
            Position cell = new Position();
            for(int y = 0; y < m_colCount; y++)
            {
                for(int b = 0; b < fullBytes; b++)
                {
                    byte bits = in.readByte();
                    for(int bit = 0; bit < 8; bit++)
                    {
                        cell.set(b * 8 + bit, y);
                        setFogged(cell, (bits & (1 << bit)) > 0);
                    }

                }

                byte bits = in.readByte();
                int first = fullBytes * 8;
                for(int bit = 0; bit < m_rowCount - fullBytes * 8; bit++)
                {
                    cell.set(first + bit, y);
                    setFogged(cell, (bits & (1 << bit)) > 0);
                }

            }

            // The gate count comes from the map data and must match the number of flags that were
            // saved.
            for(int j2 = 0; j2 < m_gates.length; j2++)
                m_gates[j2].done = in.readBoolean();

            m_mapCursorX = in.readShort();
            m_mapCursorY = in.readShort();
            m_mapScrollX = in.readShort();
            m_mapScrollY = in.readShort();
            m_night = in.readBoolean();
            m_turn = in.readInt();
            m_lives = in.readInt();
            m_levelRunning = true;
            in.close();
        }
        catch(Exception exception) { }
    }

    /**
     * -1 means no gate.
     */
    public boolean checkGate(int id)
    {
        if(id != -1)
            return checkGate(id, true);
        else
            return false;
    }

    /**
     * Checks the gate with that id; if several match, the last one counts. requiredGate must pass
     * first. On success most types also check nextGate, ignoring its result. These chains must not
     * form a cycle, or the recursion never ends.
     */
    public boolean checkGate(int id, boolean trigger)
    {
        int gate = -1;
        for(int k = 0; k < m_gates.length; k++)
            if(m_gates[k].id == id)
                gate = k;

        if(gate == -1)
            return false;
        if(m_gates[gate].requiredGate != -1 && !checkGate(m_gates[gate].requiredGate))
            return false;
        switch(m_gates[gate].type)
        {
        case 1: // '\001'
            Position cell = new Position();
            int count = 0;
            // Counts the 3x3 block around the gate. figureAt returns one figure per cell, so
            // stacked figures count once.
            for(int l1 = -1; l1 < 2; l1++)
            {
                for(int k2 = -1; k2 < 2; k2++)
                {
                    cell.x = m_gates[gate].position.x + l1;
                    cell.y = m_gates[gate].position.y + k2;
                    if(!cell.isInside(m_rowCount, m_colCount))
                        continue;
                    Figure figure = figureAt(cell);
                    if(figure != null && figure.selectable)
                        count++;
                }

            }

            // Passes only when that count equals the number of selectable figures.
            if(count == m_selectable.size())
            {
                checkGate(m_gates[gate].nextGate);
                return true;
            } else
            {
                return false;
            }

        case 2: // '\002'
        case 6: // '\006'
            // With allUnits, fails while any listed figure has health > 0. Without it, passes once
            // one listed figure has health exactly 0.
            for(int i1 = 0; i1 < m_gates[gate].ids.length; i1++)
            {
                Figure figure = findFigure(m_gates[gate].ids[i1]);
                if(figure != null)
                    if(m_gates[gate].allUnits)
                    {
                        if(figure.health > 0)
                            return false;
                    } else
                    if(figure.health == 0)
                    {
                        checkGate(m_gates[gate].nextGate);
                        return true;
                    }
            }

            if(m_gates[gate].allUnits)
                checkGate(m_gates[gate].nextGate);
            return m_gates[gate].allUnits;

        case 3: // '\003'
            for(int j1 = 0; j1 < m_objects.size(); j1++)
            {
                MapObject object = (MapObject)m_objects.elementAt(j1);
                if(object != null)
                {
                    for(int k2 = 0; k2 < m_gates[gate].ids.length; k2++)
                        if(object.id == m_gates[gate].ids[k2])
                        {
                            if(object.position.equals(m_gates[gate].position))
                            {
                                checkGate(m_gates[gate].nextGate);
                                return true;
                            }
                        }
                }
            }

            return false;

        case 4: // '\004'
            for(int k1 = 0; k1 < m_figures.length; k1++)
            {
                if(m_figures[k1].team != 0)
                    continue;
                for(int l2 = 0; l2 < m_figures[k1].items.size(); l2++)
                    if(((MapObject)m_figures[k1].items.elementAt(l2)).id == m_gates[gate].itemId)
                    {
                        checkGate(m_gates[gate].nextGate);
                        return true;
                    }
            }

            return false;

        // Fires once: done is set on success and blocks later passes.
        case 5: // '\005'
            if(m_gates[gate].done)
                return false;
            Figure figure = figureAt(m_gates[gate].position);
            if(figure != null)
            {
                for(int l1 = 0; l1 < m_gates[gate].ids.length; l1++)
                    if(figure.id == m_gates[gate].ids[l1])
                    {
                        m_gates[gate].done = true;
                        checkGate(m_gates[gate].nextGate);
                        return true;
                    }

            }
            return false;

        case 11: // '\013'
            // Runs only when trigger is set, and only once. Removes the first object matching each
            // listed id.
            if(trigger)
            {
                if(m_gates[gate].done)
                    return false;
                for(int i2 = 0; i2 < m_gates[gate].ids.length; i2++)
                {
                    for(int i3 = 0; i3 < m_objects.size(); i3++)
                    {
                        MapObject object = (MapObject)m_objects.elementAt(i3);
                        if(m_gates[gate].ids[i2] == object.id)
                        {
                            removeObject(object);
                            // Breaking right after the removal keeps the index loop off the
                            // shifted vector.
                            break;
                        }
                    }

                }

                m_gates[gate].done = true;
                return true;
            } else
            {
                return false;
            }

        // The first call (m_turnLimit -1) also requests a repaint. Passes when m_turn is strictly
        // above value.
        case 7: // '\007'
            if(m_turnLimit == -1)
            {
                m_needRepaint = true;
                m_needRepaintMap = true;
            }
            m_turnLimit = m_gates[gate].value;
            return m_turn > m_gates[gate].value;

        case 8: // '\b'
            int dead = 0;
            for(int j2 = 0; j2 < m_figures.length; j2++)
                if(m_figures[j2].team == 2 && m_figures[j2].health <= 0)
                    dead++;

            return dead >= m_gates[gate].value;

        // Pays once: lives when payKind is 1, or value added to experience of each listed figure
        // when payKind is 2.
        case 9: // '\t'
            if(!trigger)
                return false;
            if(m_gates[gate].done)
            {
                return false;
            } else
            {
                if(m_gates[gate].payKind == 1)
                {
                    m_lives += m_gates[gate].value;
                } else
                if(m_gates[gate].payKind == 2)
                {
                    for(int j3 = 0; j3 < m_gates[gate].ids.length; j3++)
                    {
                        Figure listed = findFigure(m_gates[gate].ids[j3]);
                        if(listed != null)
                            listed.experience += m_gates[gate].value;
                    }

                }
                m_gates[gate].done = true;
                return true;
            }
        }
        return false;
    }

    public Gate m_gates[];
    /**
     * Progress added per step toward 100. It is static, so it applies to every map instance.
     */
    public static int m_moveStep = 25;
    /**
     * Indexed by the low ten cell bits; read by isBlocked.
     */
    public static final boolean[] m_blocked = new boolean[1024];
    public static final boolean[] m_transparent = new boolean[1024];

    /**
     * The first four entries are orthogonal, the next four diagonal, and the last is the cell
     * itself. The loops use either the first 4 or the first 8.
     */
    public static final int m_directions[][] = {
        {
            0, 1
        }, {
            0, -1
        }, {
            1, 0
        }, {
            -1, 0
        }, {
            -1, -1
        }, {
            -1, 1
        }, {
            1, -1
        }, {
            1, 1
        }, {
            0, 0
        }
    };

    public short m_cells[][];
    public byte m_queue[][];
    public byte m_queueCopy[][];
    public int m_rowCount;
    public int m_colCount;
    public Figure m_figures[];
    public Vector m_selectable;
    public Vector m_objects;
    public int m_endText;
    public int m_missionText;
    /**
     * -2 blocked or off-map, -1 not reached, 0-124 breadth-first level.
     */
    public byte m_distances[][];
    public int m_mapScrollX;
    public int m_mapScrollY;
    public int m_savedScrollX;
    public int m_savedScrollY;
    public int m_mapCursorX;
    public int m_mapCursorY;
    public Position m_cursorScreen;
    public Figure m_selectedFigure;
    public Figure m_movingFigure = null;
    public boolean m_forceFinishMove = false;
    public boolean m_levelRunning = false;
    public boolean m_night = false;
    public int m_turn;
    public int m_turnLimit;
    public int m_lives;
    public boolean m_needRepaintMap = true;
    public boolean m_needRepaint = true;
    public static String m_textLines[] = new String[2];
    public static boolean m_messageShowed = false;
    public static long m_messageTime;
    /**
     * Row 0 holds the option per step and row 1 the target per step, for at most 10 steps.
     */
    public byte m_plan[][] = new byte[2][10];
    public int m_bestL;
    public int m_stepScores[] = new int[10];
    public int m_bestEstimate;
    private int m_targetDistances[] = new int[3];
    private Position m_pivot = new Position();
    private Figure m_choosenFigure;
    private Vector m_planPath;
    private int m_planStep;
    public int m_targetCount;
    public int m_planTarget;
    public int m_aiIdx;
    public Figure m_aiChoosenFigure;
    public boolean m_aiDecided;
    public MyCanvas m_canvas;
    public int m_currentMapUid;
}
