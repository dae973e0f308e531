import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * One tiled map: a grid of packed short cells plus the figures, enemy squads and gates on it, path
 * search, the turn planner and save/load of map state. Cell bits: 0-1 getWallDurability, 2-3
 * getWallDurabilityB, 4 getBit4, 5-8 getHpB, 9-11 getHpB2, 12-14 per-cell flags.
 */
public class d
{

    public static final int getWallDurability(int i)
    {
        return i & 3;
    }

    public static final int getWallDurabilityB(int i)
    {
        // Bits 2-3. Bit 2 is also read by getWallType and bit 3 by isDestructibleWall, so
        // setDestructibleWallBool changes this value as well.
        return i >> 2 & 3;
    }

    public static final int getBit4(int i)
    {
        return i >> 4 & 1;
    }

    public static final int getHpB(int i)
    {
        // Bits 5-8, giving 0 to 15.
        return i >> 5 & 15;
    }

    public static final int getHpB2(int i)
    {
        // Bits 9-11, giving 0 to 7.
        return i >> 9 & 7;
    }

    public static final boolean getBit12(int i)
    {
        return (i & 0x1000) > 0;
    }

    public static final boolean getBit13(int i)
    {
        return (i & 0x2000) > 0;
    }

    public static final boolean getBit14(int i)
    {
        return (i & 0x4000) > 0;
    }

    public static final boolean getWallType(int i)
    {
        return (i & 4) > 0;
    }

    public static final boolean isDestructibleWall(int i)
    {
        return (i & 8) > 0;
    }

    public static final boolean canEnter(int i)
    {
        // Uses the low ten bits, as isWallBroken does, so all of getHpB takes part.
        return m_solidFlags[i & 0x3ff];
    }

    public static final boolean isWallBroken(int i)
    {
        // Uses the low ten bits, so all of getHpB and the lowest bit of getHpB2 take part.
        return m_passableFlags[i & 0x3ff];
    }

    public static final short setHpB2(int i, int j)
    {
        // Clears bits 9-11 and ORs in j unmasked, so j must be 0-7 or it spills into bit 12 and
        // up. Example: setHpB2(0, 7) gives 0x0E00.
        return (short)((i & 0xfffff1ff) | j << 9);
    }

    public static final short setHpB(short word0, byte byte0)
    {
        // Clears bits 5-8 and ORs in byte0 unmasked, so byte0 must be 0-15 or it spills into
        // getHpB2. Example: setHpB(0x0123, 4) keeps 0x003 and adds 0x080, giving 0x0083.
        return (short)((word0 & 0xfffffe1f) | byte0 << 5);
    }

    /**
     * Each clear mask is the complement of its set mask, so all other bits survive. The cell must
     * lie inside m_cells.
     */
    public final void setBit12Bool(Position d1, boolean flag)
    {
        if(flag)
            m_cells[d1.x][d1.y] |= 0x1000;
        else
            m_cells[d1.x][d1.y] &= 0xffffefff;
    }

    public final void setBit13Bool(Position d1, boolean flag)
    {
        if(flag)
            m_cells[d1.x][d1.y] |= 0x2000;
        else
            m_cells[d1.x][d1.y] &= 0xffffdfff;
    }

    public final void setBit14Bool(Position d1, boolean flag)
    {
        if(flag)
            m_cells[d1.x][d1.y] |= 0x4000;
        else
            m_cells[d1.x][d1.y] &= 0xffffbfff;
    }

    public final void setDestructibleWallBool(Position d1, boolean flag)
    {
        if(flag)
            m_cells[d1.x][d1.y] |= 8;
        else
            m_cells[d1.x][d1.y] &= 0xfffffff7;
    }

    public d(MyCanvas mycanvas)
    {
        m_selectable = new Vector();
        m_canvas = mycanvas;
    }

    /**
     * The map id is remembered so that saveTiledMap can write it first.
     */
    public MyStream loadTiledMapStream(int i)
    {
        m_currentMapUid = i;
        MyStream mystream = new MyStream(getClass().getResourceAsStream((new StringBuffer()).append(Main.getString(Main.keyCodes[i])).append(".png").toString()));
        return mystream;
    }

    public void loadTiledMap(MyStream mystream, boolean flag, MyStream mystream1)
    {
        // Old arrays are dropped before the new ones are allocated.
        shutdownMap();
        m_mapFlag = false;
        m_timer = -1;
        m_score = 0;
        // A read error silently ends reading, and the setup below still runs with whatever was
        // read.
        try
        {
            m_rowCount = mystream.readByte();
            m_colCount = mystream.readByte();
            m_cells = mystream.read2Dshort();
            Random random = new Random();
            // random.nextInt() % 2 can be -1, 0 or 1, and only positive odd values pass "> 0", so
            // about one in four cells with getWallDurabilityB 3 is picked. Cells whose getHpB is 0
            // stay unchanged.
            for(int i = 0; i < m_rowCount; i++)
                for(int j = 0; j < m_colCount; j++)
                    if(getWallDurabilityB(m_cells[i][j]) == 3 && random.nextInt() % 2 > 0)
                    {
                        int k = getHpB(m_cells[i][j]);
                        if(k > 0)
                        {
                            k += 3;
                            m_cells[i][j] = setHpB(m_cells[i][j], (byte)k);
                        }
                    }

            m_winpoints = mystream.readInt();
            m_lose = m_winpoints;
            readGates(mystream);
            // When flag is set (a saved game), figures and squads come from the save stream, not
            // the map. m_cells must already be read because readFigures writes into it.
            if(flag)
                readFigures(mystream1, flag);
            else
                readFigures(mystream, flag);
        }
        catch(Exception exception) { }
        m_mapCursorX = 10;
        m_mapCursorY = 10;
        m_mapScrollX = 0;
        m_mapScrollY = 0;
        // The addition binds before the shift, so this is (max + 1) << 1, doubled again on the
        // next line. Example: 20 rows by 30 columns gives 124 entries.
        int k1 = (m_rowCount >= m_colCount ? m_rowCount : m_colCount) + 1 << 1;
        k1 <<= 1;
        // Queue entries hold coordinates as bytes, so the grid must stay within 127 rows and 127
        // columns.
        m_queue = new byte[k1][2];
        m_queueCopy = new byte[k1][2];
        m_distances = new byte[m_rowCount][m_colCount];
        int l1 = 0;
        // Rebuilds both static tables for all 1024 values of the low ten bits. By default
        // m_solidFlags is true and m_passableFlags false. Durability 3 with bit 2: both false when
        // getHpB > 6, otherwise only m_passableFlags is true. Any other durability with getHpB
        // nonzero: durabilityB 0 makes both true, and 1 or 3 makes only m_passableFlags true.
        for(l1 = 0; l1 < 1024; l1++)
        {
            boolean flag2 = true;
            boolean flag1 = false;
            if(getWallDurability(l1) == 3)
            {
                if(getWallType(l1))
                    if(getHpB(l1) > 6)
                    {
                        flag1 = false;
                        flag2 = false;
                    } else
                    {
                        flag1 = true;
                        flag2 = false;
                    }
            } else
            {
                int j1 = getWallDurabilityB(l1);
                if(j1 == 1)
                {
                    if(getHpB(l1) != 0)
                    {
                        flag1 = true;
                        flag2 = false;
                    }
                } else
                if(j1 == 0)
                {
                    if(getHpB(l1) != 0)
                    {
                        flag1 = true;
                        flag2 = true;
                    }
                } else
                if(j1 == 3 && getHpB(l1) != 0)
                {
                    flag1 = true;
                    flag2 = false;
                }
            }
            m_solidFlags[l1] = flag2;
            m_passableFlags[l1] = flag1;
        }

        // Bit 13 marks cells that hold any squad or figure. canwalkZ, canEnemyPassVbb and
        // scanForSquads skip their list scans when it is clear.
        for(Enumeration enumeration = aiEnemySquad.elements(); enumeration.hasMoreElements();)
        {
            MapObject m1 = (MapObject)enumeration.nextElement();
            if(m1 != null && m1.position.isInside(m_rowCount, m_colCount))
                setBit13Bool(m1.position, true);
        }

        for(int j1 = 0; j1 < m_figures.length; j1++)
            if(m_figures[j1].position.isInside(m_rowCount, m_colCount))
                setBit13Bool(m_figures[j1].position, true);

        // Bit 12 is set on every cell here. On a new map it is then cleared around figures with
        // m_zI 0; on a saved game the per-cell values are read back afterwards instead.
        Position d2 = new Position(0, 0);
        for(; d2.x < m_rowCount; d2.x++)
        {
            for(d2.y = 0; d2.y < m_colCount; d2.y++)
                setBit12Bool(d2, true);

        }

        if(!flag)
            removeHighlightedBool(true);
        buildDestructibleWallMap();
        buildSelectable();
        // The first figure with m_bZ set becomes the selection.
        for(byte byte0 = 0; byte0 < m_figures.length; byte0++)
        {
            if(m_figures[byte0].m_bZ)
            {
                selectFigure(m_figures[byte0]);
                break;
            }
        }

        // For gates of type 2, 5 and 6, listed figures with nonzero m_zI get m_dZ set.
        for(int trigger = 0; trigger < m_gates.length; trigger++)
            if(m_gates[trigger].m_bB == 2 || m_gates[trigger].m_bB == 6 || m_gates[trigger].m_bB == 5)
            {
                for(int sq = 0; sq < m_gates[trigger].m_aaS.length; sq++)
                {
                    f figure = findFigure(m_gates[trigger].m_aaS[sq]);
                    if(figure != null && figure.m_zI != 0)
                        figure.m_dZ = true;
                }

            }

        // Requests repositioning once loading is finished.
        m_needRelocate = true;
    }

    /**
     * Does not clear m_figures; readFigures replaces that array.
     */
    public void shutdownMap()
    {
        m_gates = null;
        m_cells = (short[][])null;
        aiEnemySquad = null;
        m_queue = (byte[][])null;
        m_queueCopy = (byte[][])null;
        m_distances = (byte[][])null;
        System.gc();
    }

    public void readGates(MyStream mystream)
    {
        try
        {
            short word0 = mystream.readShort();
            m_gates = new g[word0];
            for(int i = 0; i < word0; i++)
            {
                m_gates[i] = new g();
                m_gates[i]._abV(mystream);
                // A gate placed at (-1, -1) has no cell. Otherwise its cell gets getHpB2 7, which
                // needs m_cells to be loaded already.
                if(m_gates[i].m_ae.x != -1 && m_gates[i].m_ae.y != -1)
                    m_cells[m_gates[i].m_ae.x][m_gates[i].m_ae.y] = setHpB2(m_cells[m_gates[i].m_ae.x][m_gates[i].m_ae.y], 7);
            }

        }
        catch(Exception exception) { }
    }

    public void readFigures(MyStream mystream, boolean flag)
    {
        try
        {
            short word0 = mystream.readShort();
            m_figures = new f[word0];
            for(int i = 0; i < word0; i++)
            {
                m_figures[i] = new f();
                m_figures[i].readBase(mystream);
                if(flag)
                {
                    m_figures[i]._cbV(mystream);
                    // On a saved game, cells of figures with m_iI <= 0 get getHpB2 5.
                    if(m_figures[i].m_iI <= 0)
                        m_cells[m_figures[i].position.x][m_figures[i].position.y] = setHpB2(m_cells[m_figures[i].position.x][m_figures[i].position.y], 5);
                }
            }

            // Squads follow the figure records in the same stream.
            aiEnemySquad = MapObject.readList(mystream);
        }
        catch(Exception exception) { }
    }

    public void selectFigure(f figure)
    {
        m_selectedFigure = figure;
        refreshPlayerPath();
    }

    /**
     * Recomputes bit 13 for one cell: set if any non-null squad or any figure, alive or not,
     * stands there, otherwise cleared. Returns the same answer.
     */
    private boolean unlockCell(Position d1)
    {
        for(Enumeration enumeration = aiEnemySquad.elements(); enumeration.hasMoreElements();)
        {
            MapObject m1 = (MapObject)enumeration.nextElement();
            if(m1 != null && m1.position.equals(d1))
            {
                setBit13Bool(d1, true);
                return true;
            }
        }

        for(int i = 0; i < m_figures.length; i++)
            if(m_figures[i].position.equals(d1))
            {
                setBit13Bool(d1, true);
                return true;
            }

        setBit13Bool(d1, false);
        return false;
    }

    /**
     * Clears bit 12 in a disc of radius m_tI around figures with m_zI 0 (every one when flag is
     * set or nothing is selected, else only the selection). Offsets run from -k to k, so with k =
     * 3 rows and columns -3..3 are tried and kept when j*j + l*l <= 9.
     */
    public void removeHighlightedBool(boolean flag)
    {
        Position d1 = new Position();
        if(flag || m_selectedFigure == null)
        {
            for(int i = 0; i < m_figures.length; i++)
            {
                f figure = m_figures[i];
                if(figure.m_zI == 0)
                {
                    int k = figure.m_tI;
                    for(int j = -k; j <= k; j++)
                    {
                        for(int l = -k; l <= k; l++)
                        {
                            d1.set(j + figure.position.x, l + figure.position.y);
                            if(d1.isInside(m_rowCount, m_colCount) && j * j + l * l <= k * k)
                                setBit12Bool(d1, false);
                        }

                    }

                }
            }

        } else
        {
            int l = m_selectedFigure.m_tI;
            for(int j = -l; j <= l; j++)
            {
                for(int k1 = -l; k1 <= l; k1++)
                {
                    d1.set(j + m_selectedFigure.position.x, k1 + m_selectedFigure.position.y);
                    if(d1.isInside(m_rowCount, m_colCount) && j * j + k1 * k1 <= l * l)
                        setBit12Bool(d1, false);
                }

            }

        }
        m_needRepaint = true;
    }

    /**
     * Sets bit 3 on every durability-3 cell, then clears it on each 4-connected durability-3
     * region that holds a figure with m_zI 0. Bit 3 stays set only on regions without such a
     * figure.
     */
    public void buildDestructibleWallMap()
    {
        Position d1 = new Position(0, 0);
        for(; d1.x < m_rowCount; d1.x++)
        {
            for(d1.y = 0; d1.y < m_colCount; d1.y++)
                if(getWallDurability(m_cells[d1.x][d1.y]) == 3)
                    setDestructibleWallBool(d1, true);

        }

        for(int i = 0; i < m_figures.length; i++)
            if(m_figures[i].m_zI == 0 && getWallDurability(m_cells[m_figures[i].position.x][m_figures[i].position.y]) == 3 && isDestructibleWall(m_cells[m_figures[i].position.x][m_figures[i].position.y]))
                fillDestructibleWallMap(m_figures[i].position);

    }

    /**
     * Recursive flood fill. Depth grows with the region's size. Clearing bit 3 before visiting the
     * neighbours stops cells being revisited. The lookup tables ignore bit 3 for durability-3
     * values, so this never changes canEnter or isWallBroken.
     */
    private void fillDestructibleWallMap(Position d1)
    {
        Position d2 = new Position();
        setDestructibleWallBool(d1, false);
        for(int i = 0; i < 4; i++)
        {
            d2.x = d1.x + m_directions[i][0];
            d2.y = d1.y + m_directions[i][1];
            if(d2.isInside(m_rowCount, m_colCount))
            {
                short word0 = m_cells[d2.x][d2.y];
                if(getWallDurability(word0) == 3 && isDestructibleWall(word0))
                    fillDestructibleWallMap(d2);
            }
        }

    }

    /**
     * Bit 14 ends up set exactly on the selected figure's m_aaVector[0] cells, except the cell it
     * stands on.
     */
    public void removeHighlightedColor()
    {
        Position d1 = new Position(0, 0);
        for(; d1.x < m_rowCount; d1.x++)
        {
            for(d1.y = 0; d1.y < m_colCount; d1.y++)
                setBit14Bool(d1, false);

        }

        if(m_selectedFigure != null)
        {
            Enumeration enumeration = m_selectedFigure.m_aaVector[0].elements();
            while(enumeration.hasMoreElements()) 
            {
                Position d2 = (Position)enumeration.nextElement();
                if(!m_selectedFigure.position.equals(d2))
                    setBit14Bool(d2, true);
            }
        }
        m_needRepaint = true;
        m_needRepaintMap = true;
    }

    /**
     * Returns the first figure on the cell with m_iI > 0. Figures with m_iI <= 0 are ignored.
     */
    public f figureIterator(Position d1)
    {
        for(int i = 0; i < m_figures.length; i++)
        {
            f figure = m_figures[i];
            if(figure.position.equals(d1) && figure.m_iI > 0)
                return figure;
        }

        return null;
    }

    /**
     * Matches on m_gI whatever m_iI is.
     */
    public f findFigure(int i)
    {
        for(int j = 0; j < m_figures.length; j++)
        {
            f figure = m_figures[j];
            if(figure.param == i)
                return figure;
        }

        return null;
    }

    public MapObject findbarrackUnit(int i)
    {
        for(Enumeration enumeration = aiEnemySquad.elements(); enumeration.hasMoreElements();)
        {
            MapObject m1 = (MapObject)enumeration.nextElement();
            if(m1.param == i)
                return m1;
        }

        return null;
    }

    /**
     * Bit 13 is only a quick filter. It stays set for figures with m_iI <= 0, so the lists are
     * checked to find what actually blocks.
     */
    public boolean canwalkZ(Position d1)
    {
        short word0 = m_cells[d1.x][d1.y];
        if(!canEnter(word0))
            return false;
        if(!getBit13(word0))
            return true;
        for(Enumeration enumeration = aiEnemySquad.elements(); enumeration.hasMoreElements();)
        {
            MapObject m1 = (MapObject)enumeration.nextElement();
            if(m1 != null && m1.position.equals(d1) && !m1.passable)
                return false;
        }

        for(int i = 0; i < m_figures.length; i++)
        {
            f figure = m_figures[i];
            if(figure.m_iI > 0 && figure.position.equals(d1))
                return false;
        }

        return true;
    }

    /**
     * True on the same cells that initDistances marks -2, as long as bit 13 is set wherever a
     * squad or figure stands.
     */
    public boolean canEnemyPassVbb(Position d1)
    {
        short word0 = m_cells[d1.x][d1.y];
        if(isWallBroken(word0))
            return true;
        if(!getBit13(word0))
            return false;
        for(Enumeration enumeration = aiEnemySquad.elements(); enumeration.hasMoreElements();)
        {
            MapObject m1 = (MapObject)enumeration.nextElement();
            if(m1 != null && m1.position.equals(d1) && m1.blocking)
                return true;
        }

        for(int i = 0; i < m_figures.length; i++)
        {
            f figure = m_figures[i];
            if(figure._avZ() && figure.position.equals(d1))
                return true;
        }

        return false;
    }

    public int scanForSquads(Vector vector, Position d1, boolean flag, boolean flag1)
    {
        // The vector is cleared, and squads are added, only when flag is set. With flag false the
        // current size of the given vector is returned. flag1 leaves out squads whose m_dI is 3.
        if(flag)
            vector.removeAllElements();
        if(!d1.isInside(m_rowCount, m_colCount))
            return 0;
        if(!getBit13(m_cells[d1.x][d1.y]))
            return 0;
        for(Enumeration enumeration = aiEnemySquad.elements(); enumeration.hasMoreElements();)
        {
            MapObject m1 = (MapObject)enumeration.nextElement();
            if(m1 != null && m1.position.equals(d1) && (!flag1 || m1.type != 3))
                if(flag)
                    vector.addElement(m1);
        }

        return vector.size();
    }

    public boolean addSquad(MapObject m1, Position d1)
    {
        aiEnemySquad.addElement(m1);
        m1.position.assign(d1);
        setBit13Bool(d1, true);
        m_needRepaintMap = true;
        m_needRepaint = true;
        return true;
    }

    /**
     * The squad is removed before unlockCell so that it no longer counts toward bit 13 on its old
     * cell.
     */
    public boolean deleteSquad(MapObject m1)
    {
        if(!aiEnemySquad.removeElement(m1))
        {
            return false;
        } else
        {
            unlockCell(m1.position);
            m1.position.clear();
            m_needRepaintMap = true;
            m_needRepaint = true;
            return true;
        }
    }

    /**
     * Bresenham walk between two cells. True when every cell strictly between the endpoints passes
     * canwalkZ. Example: (0,0) to (4,2) checks (1,1), (2,1) and (3,2). Equal endpoints give true.
     */
    public boolean screenRayTraceVbb(int i, int j, int k, int l)
    {
        // Swapping so the lexicographically smaller endpoint comes first makes the result
        // independent of argument order.
        if(i > k || i == k && j > l)
        {
            int i1 = i;
            i = k;
            k = i1;
            i1 = j;
            j = l;
            l = i1;
        }
        Position d1 = new Position(0, 0);
        int j1 = i;
        int k1 = j;
        int l1 = k;
        int i2 = l;
        byte byte0 = 1;
        byte byte1 = 1;
        int j2 = 0;
        int l2 = l1 - j1;
        int i3 = i2 - k1;
        if(l2 < 0)
        {
            l2 = -l2;
            byte0 = -1;
        }
        if(i3 < 0)
        {
            i3 = -i3;
            byte1 = -1;
        }
        if(l2 >= i3)
        {
            int k2 = l2 >> 1;
            while(j1 != l1) 
            {
                d1.x = j1;
                d1.y = k1;
                // The start is skipped here, and the loop stops before the end cell, so neither
                // endpoint is tested.
                if((d1.x != i || d1.y != j) && !canwalkZ(d1))
                    return false;
                j2 += i3;
                if(j2 >= k2)
                {
                    k1 += byte1;
                    j2 -= l2;
                }
                j1 += byte0;
            }
        } else
        {
            int l3 = i3 >> 1;
            for(; k1 != i2; k1 += byte1)
            {
                d1.x = j1;
                d1.y = k1;
                if((d1.x != i || d1.y != j) && !canwalkZ(d1))
                    return false;
                j2 += l2;
                if(j2 >= l3)
                {
                    j1 += byte0;
                    j2 -= i3;
                }
            }

        }
        return true;
    }

    /**
     * Breadth-first fill of m_distances from (i, j). (l, i1) ends the search early only when k is
     * -1; then the level holding the target is still expanded before the loop stops. A positive k
     * caps the levels at k, so callers passing 100 always run 100 levels.
     */
    public void buildPossibleMovesVbb(int i, int j, int k, int l, int i1)
    {
        initDistances();
        m_distances[i][j] = 0;
        m_queue[0][0] = (byte)i;
        m_queue[0][1] = (byte)j;
        int j2 = 1;
        int i2 = 1;
        boolean flag = false;
        while(i2 != 0 && !flag)
        {
            // The frontier is copied to m_queueCopy because expandMovePath writes the next
            // frontier into m_queue from index 0.
            int k2 = i2;
            i2 = 0;
            for(int l2 = 0; l2 < k2; l2++)
            {
                m_queueCopy[l2][0] = m_queue[l2][0];
                m_queueCopy[l2][1] = m_queue[l2][1];
            }

            for(int i3 = 0; i3 < k2; i3++)
            {
                if(k == -1 && l == m_queueCopy[i3][0] && i1 == m_queueCopy[i3][1])
                    flag = true;
                i2 = expandMovePath(m_queue, j2, m_queueCopy[i3], i2);
            }

            j2++;
            // Stopping at level 125 keeps every stored distance at 124 or less, within byte range.
            if(k > 0 && j2 > k || j2 >= 125)
                break;
        }
    }

    /**
     * -2 marks cells that cannot be entered (isWallBroken, squads with m_aZ, figures where _avZ()
     * is true). -1 marks cells not yet reached.
     */
    private void initDistances()
    {
        for(int i1 = 0; i1 < m_rowCount; i1++)
        {
            for(int k1 = 0; k1 < m_colCount; k1++)
            {
                if(isWallBroken(m_cells[i1][k1]))
                    m_distances[i1][k1] = -2;
                else
                    m_distances[i1][k1] = -1;
            }

        }

        for(Enumeration enumeration = aiEnemySquad.elements(); enumeration.hasMoreElements();)
        {
            MapObject m1 = (MapObject)enumeration.nextElement();
            Position d2 = m1.position;
            if(m1.blocking && d2.isInside(m_rowCount, m_colCount))
                m_distances[d2.x][d2.y] = -2;
        }

        for(int j1 = 0; j1 < m_figures.length; j1++)
        {
            Position d3 = m_figures[j1].position;
            if(m_figures[j1]._avZ() && d3.isInside(m_rowCount, m_colCount))
                m_distances[d3.x][d3.y] = -2;
        }

    }

    /**
     * Writes level i into each unvisited neighbour and appends it to the queue at index j. Returns
     * the new queue length. Uses 8 directions when n.m_BI is 0, otherwise the 4 orthogonal ones.
     */
    private int expandMovePath(byte abyte0[][], int i, byte abyte1[], int j)
    {
        byte byte0 = abyte1[0];
        byte byte1 = abyte1[1];
        int i1 = n.menuKind == 0 ? 8 : 4;
        for(int j1 = 0; j1 < i1; j1++)
        {
            int k1 = byte0 + m_directions[j1][0];
            int l1 = byte1 + m_directions[j1][1];
            int i2 = scanMoveMatrix(k1, l1);
            // Only -1 cells are taken, so visited, blocked and off-map cells (-2 from
            // scanMoveMatrix) are skipped.
            if(i2 != -1)
                continue;
            m_distances[k1][l1] = (byte)i;
            if(abyte0.length - 1 == j)
            {
                // the queues are full: grow both by one entry
                int j2 = abyte0.length;
                byte abyte2[][] = new byte[j2 + 1][2];
                for(int k2 = 0; k2 < j2; k2++)
                {
                    abyte2[k2][0] = m_queue[k2][0];
                    abyte2[k2][1] = m_queue[k2][1];
                }

                m_queue = abyte2;
                abyte2 = new byte[j2 + 1][2];
                for(int l2 = 0; l2 < j2; l2++)
                {
                    abyte2[l2][0] = m_queueCopy[l2][0];
                    abyte2[l2][1] = m_queueCopy[l2][1];
                }

                m_queueCopy = abyte2;
                abyte0 = m_queue;
            }
            abyte0[j][0] = (byte)k1;
            abyte0[j][1] = (byte)l1;
            j++;
        }

        return j;
    }

    /**
     * Off-map reads as -2, the same as a blocked cell, so callers need no separate bounds check.
     */
    private int scanMoveMatrix(int i, int j)
    {
        if(i < 0 || i >= m_rowCount || j < 0 || j >= m_colCount)
            return -2;
        else
            return m_distances[i][j];
    }

    /**
     * Needs m_distances built from the figure's position by buildPossibleMovesVbb. Fills
     * m_aaVector[i] target first, then steps back toward the start, leaving out the start cell.
     * Returns false only when nothing reachable is found.
     */
    public boolean findPath(f figure, Position d1, int i)
    {
        int j = d1.x;
        int k = d1.y;
        int l1 = scanMoveMatrix(j, k);
        if(l1 == -2 || l1 == -1)
        {
            // target not reachable: head for the closest reachable neighbour
            int j3 = 5000;
            int i1 = j;
            int k1 = k;
            for(int i2 = 0; i2 < 4; i2++)
            {
                int j2 = j + m_directions[i2][0];
                int k2 = k + m_directions[i2][1];
                int l2 = scanMoveMatrix(j2, k2);
                // 5000 is above any byte distance. On a tie the first of the four orthogonal
                // directions wins.
                if(l2 == -2 || l2 == -1 || l2 >= j3)
                    continue;
                j3 = l2;
                i1 = j2;
                k1 = k2;
            }

            if(j3 == 5000)
                return false;
            l1 = scanMoveMatrix(i1, k1);
            j = i1;
            k = k1;
            figure.m_aaVector[i].removeAllElements();
            // The nearest reachable neighbour is the figure's own cell, so there is no move to
            // make.
            if(figure.position.x == j && figure.position.y == k)
            {
                figure.m_aaVector[i].removeAllElements();
                return false;
            }
            figure.m_aaVector[i].addElement(new Position(j, k));
        } else
        {
            figure.m_aaVector[i].removeAllElements();
            // The caller's object itself is stored, not a copy.
            figure.m_aaVector[i].addElement(d1);
        }
        for(int i2 = 0; i2 < l1; i2++)
        {
            for(int b = 0; b < (n.menuKind == 0 ? 8 : 4); b++)
            {
                int j2 = j + m_directions[b][0];
                int k2 = k + m_directions[b][1];
                int i3 = scanMoveMatrix(j2, k2);
                // Each step takes a neighbour exactly one level closer. Level 0 is the start cell,
                // which is left out.
                if(i3 == -2 || i3 == -1 || i3 != l1 - i2 - 1 || i3 == 0)
                    continue;
                figure.m_aaVector[i].addElement(new Position(j2, k2));
                j = j2;
                k = k2;
                break;
            }
        }

        return true;
    }

    public void stepFigureAnimations()
    {
        for(int i = 0; i < m_figures.length; i++)
        {
            if(m_figures[i].m_fZ)
            {
                m_needRepaint = true;
                // Steps of 15 reach 100 after seven calls from 0 (105). MyCanvas.m_jZ is cleared
                // when one finishes.
                m_figures[i].m_fI += 15;
                if(m_figures[i].m_fI >= 100)
                {
                    m_figures[i].m_fZ = false;
                    MyCanvas.m_jZ = false;
                }
            }
        }

    }

    public void stepMovingFigure()
    {
        m_movingFigure.m_lI += m_moveStep;
        m_needRepaint = true;
        // With m_moveStep 25 a step completes after four calls. m_lI is reset only when the whole
        // move ends below.
        if(m_movingFigure.m_lI >= 100)
        {
            relocateFigure(m_movingFigure, true);
            removeHighlightedBool(false);
            // The move ends when it is forced or when _aIZZ(0, true, true) returns false.
            if(m_forceFinishMove || !m_movingFigure._aIZZ(0, true, true))
            {
                removeHighlightedColor();
                buildDestructibleWallMap();
                m_movingFigure.m_lI = 0;
                if(n.menuKind == 1)
                    try
                    {
                        m_canvas.m_aq.sendUnit(2, m_movingFigure, m_movingFigure.position, m_movingFigure.m_uI);
                    }
                    catch(IOException ioexception) { }
                if(m_forceFinishMove)
                    refreshPlayerPath();
                m_movingFigure = null;
                m_forceFinishMove = false;
                MyCanvas.m_jZ = false;
            }
        }
    }

    /**
     * Returns true while the figure is still between m_ae and m_be. On completion it relocates
     * without scrolling.
     */
    public boolean stepFigure(f figure)
    {
        if(figure != null && !figure.position.equals(figure.m_be))
        {
            figure.m_lI += m_moveStep;
            m_needRepaint = true;
            if(figure.m_lI >= 100)
            {
                relocateFigure(figure, false);
                return false;
            }
            return true;
        }
        return false;
    }

    public void relocateFigure(f figure, boolean flag)
    {
        Position d1 = new Position();
        d1.assign(figure.position);
        figure.position.assign(figure.m_be);
        // The old cell is copied first and released only after m_ae has moved, so the figure
        // itself no longer keeps bit 13 set there.
        unlockCell(d1);
        setBit13Bool(figure.position, true);
        if(flag)
        {
            Position d2 = new Position(figure.position.x * 2 - m_mapScrollX, figure.position.y * 2 - m_mapScrollY);
            Position d3 = new Position();
            GameRenderer.isoToScreen(d2, d3);
            // Scrolls unless the converted position keeps m_bI in [16, i.wid - 8) and m_aI in [1,
            // i.hei - 4).
            if(d3.x < 16 || d3.x >= GameRenderer.wid - 8 || d3.y >= GameRenderer.hei - 4 || d3.y <= 0)
                scrollToObject(figure.position, true);
        }
        m_needRepaint = true;
    }

    /**
     * Steps of 25 finish after four calls. Returns true while running.
     */
    public boolean stepFirstAnimation()
    {
        if(m_canvas.m_an.moveB)
        {
            m_needRepaint = true;
            m_canvas.m_an.zCounter += 25;
            if(m_canvas.m_an.zCounter >= 100)
                m_canvas.m_an.moveB = false;
            return true;
        }
        return false;
    }

    public boolean stepSecondAnimation()
    {
        if(m_canvas.m_an.pending)
        {
            m_needRepaint = true;
            m_canvas.m_an.pendingTimer += 25;
            if(m_canvas.m_an.pendingTimer >= 100)
                m_canvas.m_an.pending = false;
            return true;
        }
        return false;
    }

    public boolean stepThirdAnimation()
    {
        if(m_canvas.m_an.moveA)
        {
            m_needRepaint = true;
            m_canvas.m_an.phase += 25;
            if(m_canvas.m_an.phase >= 100)
            {
                m_canvas.m_an.moveA = false;
                MyCanvas.m_jZ = false;
            }
            return true;
        }
        return false;
    }

    public void addMessage(String as[], Position d1, boolean flag)
    {
        // With n.m_BI 1 and m_canvas.m_an.m_hI 6, messages are dropped.
        if(n.menuKind == 1 && m_canvas.m_an.action == 6)
        {
            return;
        } else
        {
            m_textLines = as;
            GameRenderer.panelX = GameRenderer.wid / 2 - GameRenderer.panelWidth / 2;
            m_messageShowed = true;
            m_messageTime = System.currentTimeMillis();
            // Integer arithmetic. Example: two lines with i.m_kI 10 give 10 * 410 / 100 = 41.
            GameRenderer.panelHeight = (GameRenderer.lineSpacing * (110 + m_textLines.length * 90 + 120)) / 100;
            if(flag)
            {
                Position d2 = new Position(d1.x * 2 - m_mapScrollX, d1.y * 2 - m_mapScrollY);
                Position d3 = new Position();
                GameRenderer.isoToScreen(d2, d3);
                // m_cI becomes 2 when the anchor lies more than 32 below half of i.hei. Otherwise
                // it is i.hei - i.m_aI - 2, for example 208 - 41 - 2 = 165.
                if(d3.y > GameRenderer.hei / 2 + 32)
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
     * Depth-first search over action sequences. i is the remaining budget and j the number of path
     * cells already advanced. m_pivot and m_planLegScore are shared by every recursion level, so
     * each branch restores them on return.
     */
    private void simulate(int i, int j)
    {
        boolean flag = true;
        // Depth is limited by m_aaaB[0].length, which must not exceed 10, the size of m_bestRuns
        // and m_factoryBest.
        if(m_searchyItem < m_aiChoosenFigure.m_aaaB[0].length)
        {
            // Options 0 to m_uI - 1 use the units in m_aVector. Option m_uI advances along the
            // path.
            for(int k = 0; k < m_choosenFigure.m_uI + 1; k++)
                if(k == m_choosenFigure.m_uI)
                {
                    // the extra option: advance one cell along the planned path
                    if(i >= 2 && j < m_playerP.size())
                    {
                        // Advancing costs 2 from the budget and scores -20. Example: a budget of 5
                        // allows at most two advances.
                        m_bestRuns[m_searchyItem] = -20;
                        m_factoryBest[0][m_searchyItem] = (byte)k;
                        m_pivot = (Position)m_playerP.elementAt((m_playerP.size() - 1) - j);
                        for(int i1 = 0; i1 < m_targetCount; i1++)
                            m_planLegScore[i1] = Position.isqrt(m_pivot.distanceSquared(m_choosenFigure.m_aaf[i1].position));
                        flag = false;
                        m_searchyItem++;
                        simulate(i - 2, j + 1);
                        m_searchyItem--;
                        // Moves the pivot back to the previous path cell, or to the figure itself
                        // at j = 0.
                        if(j > 0)
                            m_pivot = (Position)m_playerP.elementAt((m_playerP.size() - 1) - (j - 1));
                        else
                            m_pivot = m_choosenFigure.position;
                        for(int j1 = 0; j1 < m_targetCount; j1++)
                            m_planLegScore[j1] = Position.isqrt(m_pivot.distanceSquared(m_choosenFigure.m_aaf[j1].position));
                    }
                } else
                {
                    MapObject m1 = (MapObject)m_choosenFigure.m_aVector.elementAt(k);
                    // Units that cost more than the remaining budget, or whose m_qI is 0, are
                    // skipped.
                    if(i < m1.speed || m1.mode == 0)
                        continue;
                    for(int l = 0; l < m_targetCount; l++)
                    {
                        f figure = m_choosenFigure.m_aaf[l];
                        // A target is tried only when m1.m_bB is at least its m_planLegScore, and
                        // the line from the pivot must pass screenRayTraceVbb.
                        if(m1.maxLevel < m_planLegScore[l])
                            continue;
                        if(screenRayTraceVbb(m_pivot.x, m_pivot.y, figure.position.x, figure.position.y))
                        {
                            m_bestRuns[m_searchyItem] = m1.speed * -10;
                            m_bestRuns[m_searchyItem] += figure._amfvI(m1, m_planLegScore[l], m_choosenFigure, 0);
                            if(m1.mode == 0)
                            {
                                byte byte0 = 4;
                                Position d1 = figure.position;
                                for(int i2 = 0; i2 < m_figures.length; i2++)
                                {
                                    f figure1 = m_figures[i2];
                                    if(d1.distanceSquared(figure1.position) <= byte0 && figure1.m_iI > 0)
                                        m_bestRuns[m_searchyItem] += figure1._amfvI(m1, m_planLegScore[l], m_choosenFigure, 0);
                                }

                            }
                            m_factoryBest[0][m_searchyItem] = (byte)k;
                            m_factoryBest[1][m_searchyItem] = (byte)l;
                            flag = false;
                            m_searchyItem++;
                            simulate(i - m1.speed, j);
                            m_searchyItem--;
                        }
                    }

                }
        }
        // A leaf: no option was taken at this depth. The plan is the sum of its per-step scores.
        if(flag)
        {
            int j2 = 0;
            for(int l2 = 0; l2 < m_searchyItem; l2++)
                j2 += m_bestRuns[l2];

            // Strictly greater, so among equal totals the first one found is kept.
            if(j2 > m_bestEstimate)
            {
                m_bestEstimate = j2;
                m_choosenFigure.m_hI = m_searchyItem;
                m_choosenFigure._aaaBV(m_factoryBest);
                m_choosenFigure.m_vI = m_planDepth + 1;
            }
        }
    }

    /**
     * Needs m_distances built from the figure's position. m_aaVector[d + 1] receives the path to
     * target d; index 0 is left to the movement path.
     */
    private int evaluateTurn(f figure)
    {
        m_choosenFigure = figure;
        // m_planLegScore holds three entries, so m_bI must not exceed 3.
        m_targetCount = figure.m_bI;
        // Reset once for all targets. The first leaf always wins, because an empty plan sums to 0.
        m_bestEstimate = Integer.MIN_VALUE;
        for(m_planDepth = 0; m_planDepth < m_targetCount; m_planDepth++)
        {
            findPath(figure, figure.m_aaf[m_planDepth].position, m_planDepth + 1);
            m_playerP = m_choosenFigure.m_aaVector[m_planDepth + 1];
            m_pivot = m_choosenFigure.position;
            for(int i = 0; i < m_targetCount; i++)
                m_planLegScore[i] = Position.isqrt(m_pivot.distanceSquared(m_choosenFigure.m_aaf[i].position));

            m_searchyItem = 0;
            m_bestL = 0;
            simulate(figure.m_wI, 0);
        }

        return m_bestEstimate;
    }

    /**
     * Returns false as soon as the chosen figure holds a plan in m_aaaB/m_hI to carry out. Returns
     * true once m_aiIdx has passed every figure.
     */
    public boolean playerAIIteration()
    {
        boolean flag = false;
        while(true)
        {
            if(m_aiChoosenFigure == null)
            {
                if(m_aiIdx < m_figures.length)
                {
                    // Only figures with nonzero m_zI and nonzero m_iI take part.
                    if(m_figures[m_aiIdx].m_zI != 0 && m_figures[m_aiIdx].m_iI != 0)
                    {
                        m_aiChoosenFigure = m_figures[m_aiIdx];
                        m_aiDecided = false;
                        buildPossibleMovesVbb(m_aiChoosenFigure.position.x, m_aiChoosenFigure.position.y, 100, -1, -1);
                        continue;
                    }
                    m_aiIdx++;
                    continue;
                }
                flag = true;
            } else
            {
                if(m_aiChoosenFigure.m_wI <= 0)
                {
                    m_aiChoosenFigure = null;
                    m_aiIdx++;
                    continue;
                }
                // Planning happens only for m_zI 1 and only while _adZ(this) holds. The plan is
                // kept only when its score beats m_aa.m_aI.
                if(!m_aiDecided && m_aiChoosenFigure.m_zI == 1 && m_aiChoosenFigure._adZ(this))
                {
                    buildPossibleMovesVbb(m_aiChoosenFigure.position.x, m_aiChoosenFigure.position.y, 100, -1, -1);
                    m_aiChoosenFigure.m_sI = 0;
                    if(evaluateTurn(m_aiChoosenFigure) > m_aiChoosenFigure.m_aa.intValue)
                    {
                        m_aiDecided = true;
                        Main.startSound(278, 1, false);
                    } else
                    {
                        m_aiChoosenFigure.m_hI = 0;
                    }
                }
                if(m_aiDecided)
                {
                    // Setting m_wI to 0 makes the next pass move on to the next figure.
                    if(m_aiChoosenFigure.m_sI >= m_aiChoosenFigure.m_hI)
                    {
                        m_aiChoosenFigure.m_wI = 0;
                        continue;
                    }
                } else
                {
                    if(m_aiChoosenFigure.m_aaVector[0].size() <= 0)
                    {
                        Position d2 = null;
                        int k = Integer.MAX_VALUE;
                        int k1 = 0;
                        switch(m_aiChoosenFigure.m_aa.kind)
                        {
                        default:
                            break;

                        case 1: // '\001'
                            d2 = m_aiChoosenFigure.m_aa.nextPosition(m_aiChoosenFigure.position);
                            if(d2.equals(m_aiChoosenFigure.position))
                                d2 = null;
                            break;

                        // With no match, k1 stays 0 and figure 0's position is used. Case 4 falls
                        // back the same way.
                        case 3: // '\003'
                            for(int l = 0; l < m_figures.length; l++)
                                if(m_figures[l].m_zI == m_aiChoosenFigure.m_aa.byteValue && m_figures[l].m_iI > 0)
                                {
                                    int l1 = m_aiChoosenFigure.position.distanceSquared(m_figures[l].position);
                                    if(l1 < k)
                                    {
                                        k = l1;
                                        k1 = l;
                                    }
                                }

                            d2 = m_figures[k1].position;
                            break;

                        case 4: // '\004'
                            for(int i2 = 0; i2 < m_figures.length; i2++)
                                if(m_figures[i2].m_zI == m_aiChoosenFigure.m_aa.byteValue && m_figures[i2].m_iI > 0 && m_figures[i2].m_iI < k)
                                {
                                    k = m_figures[i2].m_iI;
                                    k1 = i2;
                                }

                            d2 = m_figures[k1].position;
                            break;

                        case 5: // '\005'
                            for(int j2 = 0; j2 < m_figures.length; j2++)
                            {
                                if(m_figures[j2].param != m_aiChoosenFigure.m_aa.shortValue || m_figures[j2].m_iI <= 0)
                                    continue;
                                d2 = m_figures[j2].position;
                                break;
                            }

                            break;
                        }
                        if(d2 == null)
                        {
                            m_aiChoosenFigure.m_wI = 0;
                            continue;
                        }
                        buildPossibleMovesVbb(m_aiChoosenFigure.position.x, m_aiChoosenFigure.position.y, 100, d2.x, d2.y);
                        if(!findPath(m_aiChoosenFigure, d2, 0))
                            m_aiChoosenFigure.m_wI = 0;
                        continue;
                    }
                    // Advancing costs 2, the same cost simulate uses.
                    if(m_aiChoosenFigure.m_wI < 2)
                    {
                        m_aiChoosenFigure.m_wI = 0;
                        continue;
                    }
                    // Clears the path when a cell on it cannot be entered, so the next pass
                    // searches again.
                    if(!canAttack(m_aiChoosenFigure.m_aaVector[0]))
                    {
                        m_aiChoosenFigure.m_aaVector[0].removeAllElements();
                        continue;
                    }
                    // A one-step plan: option m_uI advances along path vector 0 (m_vI 0).
                    m_aiChoosenFigure.m_aaaB[0][0] = (byte)m_aiChoosenFigure.m_uI;
                    m_aiChoosenFigure.m_sI = 0;
                    m_aiChoosenFigure.m_hI = 1;
                    m_aiChoosenFigure.m_vI = 0;
                }
            }
            return flag;
        }
    }

    /**
     * True only when no cell of the path is one that initDistances would mark -2.
     */
    private boolean canAttack(Vector vector)
    {
        Enumeration enumeration = vector.elements();
        while(enumeration.hasMoreElements()) 
        {
            Position d1 = (Position)enumeration.nextElement();
            if(canEnemyPassVbb(d1))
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
        if(m_selectedFigure.m_aaVector[0].size() > 0)
        {
            Position d1 = (Position)m_selectedFigure.m_aaVector[0].firstElement();
            buildPossibleMovesVbb(m_selectedFigure.position.x, m_selectedFigure.position.y, -1, d1.x, d1.y);
            if(!findPath(m_selectedFigure, d1, 0))
                m_selectedFigure.m_aaVector[0].removeAllElements();
        }
        removeHighlightedColor();
    }

    /**
     * Gives every figure its full m_rI budget and restarts playerAIIteration from figure 0.
     */
    public void startAiTurn()
    {
        for(int i = 0; i < m_figures.length; i++)
            m_figures[i].m_wI = m_figures[i].m_rI;

        m_aiIdx = 0;
        m_aiChoosenFigure = null;
    }

    public void scrollToObject(Position d1, boolean flag)
    {
        Position d2 = new Position(d1.x * 2 - m_mapScrollX, d1.y * 2 - m_mapScrollY);
        Position d3 = new Position();
        d3.set(GameRenderer.wid / 2, GameRenderer.hei / 2);
        GameRenderer.screenToIso(d3, d2);
        if(flag)
        {
            // The cursor uses the same doubled units as the converted positions (cell * 2).
            m_mapCursorX = d1.x << 1;
            m_mapCursorY = d1.y << 1;
        }
        m_mapScrollX = (d1.x << 1) - d2.x * 2;
        m_mapScrollY = (d1.y << 1) - d2.y * 2;
        m_needRepaint = true;
        m_needRepaintMap = true;
    }

    public void resetFigures()
    {
        for(int i = 0; i < m_figures.length; i++)
            m_figures[i].m_wI = m_figures[i].m_rI;

    }

    public void buildSelectable()
    {
        int i = m_selectable.size();
        m_selectable.removeAllElements();
        for(int j = 0; j < m_figures.length; j++)
            if(m_figures[j].m_bZ)
                m_selectable.addElement(m_figures[j]);

        // The selection changes only when the current one has lost m_bZ and the selectable count
        // changed.
        if(m_selectedFigure != null && !m_selectedFigure.m_bZ && m_selectable.size() > 0 && i != m_selectable.size())
            selectFigure((f)m_selectable.elementAt(0));
    }

    /**
     * The write order must match loadTiledMap(MyStream) and readFigures field for field.
     */
    public void saveTiledMap(MyOutputStream myoutputstream)
    {
        try
        {
            myoutputstream.writeInt(m_currentMapUid);
            int i = m_figures.length;
            myoutputstream.writeShort(i);
            for(int j4 = 0; j4 < i; j4++)
            {
                m_figures[j4].writeBase(myoutputstream);
                m_figures[j4]._akV(myoutputstream);
            }

            MapObject.writeList(myoutputstream, aiEnemySquad);
            // visibility bits, packed eight rows per byte
            int l = m_rowCount / 8;
            for(int i1 = 0; i1 < m_colCount; i1++)
            {
                for(int j1 = 0; j1 < l; j1++)
                {
                    int i5 = 0;
                    for(int l5 = 0; l5 < 8; l5++)
                        i5 |= (getBit12(m_cells[j1 * 8 + l5][i1]) ? 1 : 0) << l5;

                    myoutputstream.writeByte(i5);
                }

                // One remainder byte is always written, even when the row count is a multiple of
                // 8. Example: 20 rows give two full bytes plus one byte with 4 bits per column.
                int j5 = 0;
                int l3 = l * 8;
                for(int l4 = 0; l4 < m_rowCount - l * 8; l4++)
                    j5 |= (getBit12(m_cells[l3 + l4][i1]) ? 1 : 0) << l4;

                myoutputstream.writeByte(j5);
            }

            for(int j2 = 0; j2 < m_gates.length; j2++)
                myoutputstream.writeBoolean(m_gates[j2].m_bZ);

            // Cursor and scroll are stored as shorts, so they must stay within short range.
            myoutputstream.writeShort(m_mapCursorX);
            myoutputstream.writeShort(m_mapCursorY);
            myoutputstream.writeShort(m_mapScrollX);
            myoutputstream.writeShort(m_mapScrollY);
            myoutputstream.writeBoolean(m_mapFlag);
            myoutputstream.writeInt(m_score);
            myoutputstream.writeInt(m_gold);
            myoutputstream.flush();
        }
        catch(Exception exception) { }
    }

    /**
     * Rebuilds the map from its id, then applies the saved state. The bit 12 values must be read
     * after loadTiledMap, which sets bit 12 on every cell.
     */
    public void loadTiledMap(MyStream mystream)
    {
        try
        {
            MyStream mystream2 = loadTiledMapStream(mystream.readInt());
            loadTiledMap(mystream2, true, mystream);
            mystream2.close();
            int k = m_rowCount / 8;
            Position p1 = new Position();
            for(int l = 0; l < m_colCount; l++)
            {
                for(int i1 = 0; i1 < k; i1++)
                {
                    byte byte0 = mystream.readByte();
                    for(int l2 = 0; l2 < 8; l2++)
                    {
                        p1.set(i1 * 8 + l2, l);
                        setBit12Bool(p1, (byte0 & (1 << l2)) > 0);
                    }

                }

                byte byte1 = mystream.readByte();
                int j = k * 8;
                for(int j1 = 0; j1 < m_rowCount - k * 8; j1++)
                {
                    p1.set(j + j1, l);
                    setBit12Bool(p1, (byte1 & (1 << j1)) > 0);
                }

            }

            // The gate count comes from the map data and must match the number of flags that were
            // saved.
            for(int j2 = 0; j2 < m_gates.length; j2++)
                m_gates[j2].m_bZ = mystream.readBoolean();

            m_mapCursorX = mystream.readShort();
            m_mapCursorY = mystream.readShort();
            m_mapScrollX = mystream.readShort();
            m_mapScrollY = mystream.readShort();
            m_mapFlag = mystream.readBoolean();
            m_score = mystream.readInt();
            m_gold = mystream.readInt();
            m_needRelocate = true;
            mystream.close();
        }
        catch(Exception exception) { }
    }

    /**
     * -1 means no gate.
     */
    public boolean checkGate(int i)
    {
        if(i != -1)
            return checkGate(i, true);
        else
            return false;
    }

    /**
     * Checks the gate whose m_eS is i; if several match, the last one counts. m_dS must also pass
     * first. On success most types also trigger m_cS, ignoring its result. These chains must not
     * form a cycle, or the recursion never ends.
     */
    public boolean checkGate(int i, boolean flag)
    {
        int j = -1;
        for(int k = 0; k < m_gates.length; k++)
            if(m_gates[k].m_eS == i)
                j = k;

        if(j == -1)
            return false;
        if(m_gates[j].m_dS != -1 && !checkGate(m_gates[j].m_dS))
            return false;
        switch(m_gates[j].m_bB)
        {
        case 1: // '\001'
            Position d1 = new Position();
            int l = 0;
            // Counts the 3x3 block around the gate. figureIterator returns one figure per cell, so
            // stacked figures count once.
            for(int l1 = -1; l1 < 2; l1++)
            {
                for(int k2 = -1; k2 < 2; k2++)
                {
                    d1.x = m_gates[j].m_ae.x + l1;
                    d1.y = m_gates[j].m_ae.y + k2;
                    if(!d1.isInside(m_rowCount, m_colCount))
                        continue;
                    f figure1 = figureIterator(d1);
                    if(figure1 != null && figure1.m_bZ)
                        l++;
                }

            }

            // Passes only when that count equals the number of selectable figures.
            if(l == m_selectable.size())
            {
                checkGate(m_gates[j].m_cS);
                return true;
            } else
            {
                return false;
            }

        case 2: // '\002'
        case 6: // '\006'
            // With m_aZ, fails while any listed figure has m_iI > 0. Without it, passes as soon as
            // one listed figure has m_iI exactly 0.
            for(int i1 = 0; i1 < m_gates[j].m_aaS.length; i1++)
            {
                f figure = findFigure(m_gates[j].m_aaS[i1]);
                if(figure != null)
                    if(m_gates[j].m_aZ)
                    {
                        if(figure.m_iI > 0)
                            return false;
                    } else
                    if(figure.m_iI == 0)
                    {
                        checkGate(m_gates[j].m_cS);
                        return true;
                    }
            }

            if(m_gates[j].m_aZ)
                checkGate(m_gates[j].m_cS);
            return m_gates[j].m_aZ;

        case 3: // '\003'
            for(int j1 = 0; j1 < aiEnemySquad.size(); j1++)
            {
                MapObject m1 = (MapObject)aiEnemySquad.elementAt(j1);
                if(m1 != null)
                {
                    for(int k2 = 0; k2 < m_gates[j].m_aaS.length; k2++)
                        if(m1.param == m_gates[j].m_aaS[k2])
                        {
                            if(m1.position.equals(m_gates[j].m_ae))
                            {
                                checkGate(m_gates[j].m_cS);
                                return true;
                            }
                        }
                }
            }

            return false;

        case 4: // '\004'
            for(int k1 = 0; k1 < m_figures.length; k1++)
            {
                if(m_figures[k1].m_zI != 0)
                    continue;
                for(int l2 = 0; l2 < m_figures[k1].m_aVector.size(); l2++)
                    if(((MapObject)m_figures[k1].m_aVector.elementAt(l2)).param == m_gates[j].m_aS)
                    {
                        checkGate(m_gates[j].m_cS);
                        return true;
                    }
            }

            return false;

        // Fires once: m_bZ is set on success and blocks later passes.
        case 5: // '\005'
            if(m_gates[j].m_bZ)
                return false;
            f figure = figureIterator(m_gates[j].m_ae);
            if(figure != null)
            {
                for(int l1 = 0; l1 < m_gates[j].m_aaS.length; l1++)
                    if(figure.param == m_gates[j].m_aaS[l1])
                    {
                        m_gates[j].m_bZ = true;
                        checkGate(m_gates[j].m_cS);
                        return true;
                    }

            }
            return false;

        case 11: // '\013'
            // Runs only when flag is set, and only once. Removes the first squad matching each
            // listed id.
            if(flag)
            {
                if(m_gates[j].m_bZ)
                    return false;
                for(int i2 = 0; i2 < m_gates[j].m_aaS.length; i2++)
                {
                    for(int i3 = 0; i3 < aiEnemySquad.size(); i3++)
                    {
                        MapObject m2 = (MapObject)aiEnemySquad.elementAt(i3);
                        if(m_gates[j].m_aaS[i2] == m2.param)
                        {
                            deleteSquad(m2);
                            // Breaking right after the removal keeps the index loop off the
                            // shifted vector.
                            break;
                        }
                    }

                }

                m_gates[j].m_bZ = true;
                return true;
            } else
            {
                return false;
            }

        // The first call (m_timer -1) also requests a repaint. Passes when m_score is strictly
        // above m_fS.
        case 7: // '\007'
            if(m_timer == -1)
            {
                m_needRepaint = true;
                m_needRepaintMap = true;
            }
            m_timer = m_gates[j].m_fS;
            return m_score > m_gates[j].m_fS;

        case 8: // '\b'
            int k = 0;
            for(int j2 = 0; j2 < m_figures.length; j2++)
                if(m_figures[j2].m_zI == 2 && m_figures[j2].m_iI <= 0)
                    k++;

            return k >= m_gates[j].m_fS;

        // Pays out once: gold when m_cB is 1, or m_fS added to m_xI of each listed figure when
        // m_cB is 2.
        case 9: // '\t'
            if(!flag)
                return false;
            if(m_gates[j].m_bZ)
            {
                return false;
            } else
            {
                if(m_gates[j].m_cB == 1)
                {
                    m_gold += m_gates[j].m_fS;
                } else
                if(m_gates[j].m_cB == 2)
                {
                    for(int j3 = 0; j3 < m_gates[j].m_aaS.length; j3++)
                    {
                        f figure2 = findFigure(m_gates[j].m_aaS[j3]);
                        if(figure2 != null)
                            figure2.m_xI += m_gates[j].m_fS;
                    }

                }
                m_gates[j].m_bZ = true;
                return true;
            }
        }
        return false;
    }

    public g m_gates[];
    /**
     * Progress added per step toward 100. It is static, so it applies to every map instance.
     */
    public static int m_moveStep = 25;
    /**
     * Indexed by the low ten cell bits; read by isWallBroken.
     */
    public static final boolean[] m_passableFlags = new boolean[1024];
    public static final boolean[] m_solidFlags = new boolean[1024];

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
    public f m_figures[];
    public Vector m_selectable;
    public Vector aiEnemySquad;
    public int m_lose;
    public int m_winpoints;
    /**
     * -2 blocked or off-map, -1 not reached, 0-124 breadth-first level.
     */
    public byte m_distances[][];
    public int m_mapScrollX;
    public int m_mapScrollY;
    public int m_mapScrollPixelX;
    public int m_mapScrollPixelY;
    public int m_mapCursorX;
    public int m_mapCursorY;
    public Position m_focusCell;
    public f m_selectedFigure;
    public f m_movingFigure = null;
    public boolean m_forceFinishMove = false;
    public boolean m_needRelocate = false;
    public boolean m_mapFlag = false;
    public int m_score;
    public int m_timer;
    public int m_gold;
    public boolean m_needRepaintMap = true;
    public boolean m_needRepaint = true;
    public static String m_textLines[] = new String[2];
    public static boolean m_messageShowed = false;
    public static long m_messageTime;
    /**
     * Row 0 holds the option per step and row 1 the target per step, for at most 10 steps.
     */
    public byte m_factoryBest[][] = new byte[2][10];
    public int m_bestL;
    public int m_bestRuns[] = new int[10];
    public int m_bestEstimate;
    private int m_planLegScore[] = new int[3];
    private Position m_pivot = new Position();
    private f m_choosenFigure;
    private Vector m_playerP;
    private int m_searchyItem;
    public int m_targetCount;
    public int m_planDepth;
    public int m_aiIdx;
    public f m_aiChoosenFigure;
    public boolean m_aiDecided;
    public MyCanvas m_canvas;
    public int m_currentMapUid;
}
