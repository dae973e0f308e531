import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameMap's path search, line of sight and planner rating on a 6 x 6 map read by
 * GameMap.loadTiledMap.
 */
public class PathSearchTest
{
	/** Variant 1 with an object: blocks both moves and sight. */
	private static final short WALL = 0x24;
	/** Variant 0 with an object: blocks moves, not sight. */
	private static final short LOW = 0x20;

	private GameMap map;
	private Figure unit;

	@BeforeClass
	public static void device()
	{
		// Game's static fields measure fonts, which needs MicroEmulator's device.
		org.microemu.app.Headless.main(new String[0]);
	}

	@Before
	public void load() throws IOException
	{
		// A wall along x = 2 with a gap at y = 5, a low object at (4, 1), the unit at (0, 0) and
		// a second unit at (1, 3).
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MyOutputStream out = new MyOutputStream(bytes);
		out.writeByte(6);
		out.writeByte(6);
		out.writeShort(6);
		out.writeShort(6);
		for (int x = 0; x < 6; x++)
			for (int y = 0; y < 6; y++)
				out.writeShort(x == 2 && y < 5 ? WALL : x == 4 && y == 1 ? LOW : 0);
		out.writeInt(0);
		out.writeShort(0);
		out.writeShort(2);
		Figure hero = new Figure();
		hero.selectable = true;
		hero.sight = 2;
		hero.items = new Vector();
		hero.ai = new Entity();
		hero.writeBase(out);
		hero.position.set(1, 3);
		hero.stamina = 1;
		hero.writeBase(out);
		MapObject.writeList(out, new Vector());

		map = new GameMap(null);
		map.loadTiledMap(new MyStream(new ByteArrayInputStream(bytes.toByteArray())), false, null);
		unit = map.m_figures[0];
	}

	@Test
	public void pathGoesAroundTheWallThroughTheGap()
	{
		map.buildDistances(0, 0, -1, 4, 0);
		assertTrue(map.findPath(unit, new Position(4, 0), 0));

		Vector path = unit.paths[0];
		assertEquals(10, map.m_distances[4][0]);
		assertEquals(10, path.size());
		assertEquals(new Position(4, 0), path.firstElement());
		assertTrue(path.contains(new Position(2, 5)));
		Position next = unit.position;
		for (int i = path.size() - 1; i >= 0; i--)
		{
			Position step = (Position) path.elementAt(i);
			assertEquals(1, Math.max(Math.abs(step.x - next.x), Math.abs(step.y - next.y)));
			assertNotEquals(WALL, map.m_cells[step.x][step.y] & 0xff);
			next = step;
		}
	}

	@Test
	public void blockedTargetLeadsToItsNearestReachableNeighbour()
	{
		map.buildDistances(0, 0, -1, 2, 0);
		assertTrue(map.findPath(unit, new Position(2, 0), 0));
		assertEquals(1, unit.paths[0].size());
		assertEquals(new Position(1, 0), unit.paths[0].firstElement());

		// The unit's own cell is the nearest: nothing to do.
		map.buildDistances(0, 0, -1, 0, 0);
		assertFalse(map.findPath(unit, new Position(-1, 0), 0));
		assertEquals(0, unit.paths[0].size());
	}

	@Test
	public void sightStopsAtWallsAndUnitsButNotAtLowObjects()
	{
		assertFalse(map.hasLineOfSight(0, 0, 4, 0));
		assertFalse(map.hasLineOfSight(4, 0, 0, 0));
		assertTrue(map.hasLineOfSight(0, 0, 0, 5));

		map.buildDistances(0, 0, 100, -1, -1);
		assertEquals(-2, map.m_distances[4][1]);
		assertTrue(map.hasLineOfSight(3, 0, 5, 2));

		assertFalse(map.hasLineOfSight(1, 0, 1, 5));
		map.m_figures[1].health = 0;
		assertTrue(map.hasLineOfSight(1, 0, 1, 5));

		// Variant 1 with eight hit points, the top bit of getObject: still a wall.
		map.m_cells[0][3] = 0x104;
		assertFalse(map.hasLineOfSight(0, 0, 0, 5));
	}

	@Test
	public void plannerRatesHitPointsBetweenLowAndHighDamageAsAPercentage()
	{
		unit.health = 51;
		assertEquals(1, unit.healthPercent(50, 150));
	}
}
