/*
 * Writes a list through MapObject.writeList and reads it back with readList. The list holds a unit
 * with two items and an AI, a blocking object and a null. The test checks that each set field
 * returns, that reading sets up derived unit state, and that list order and the null slot are
 * kept.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** A unit list written by MapObject.writeList and read back by readList. */
public class UnitListTest
{
	@BeforeClass
	public static void device()
	{
		// Headless device start, needed before game classes that measure fonts are loaded.
		org.microemu.app.Headless.main(new String[0]);
	}

	@Test
	public void unitComesBackWithItsFieldsItemsAndAi() throws Exception
	{
		MapObject weapon = new MapObject(4);
		weapon.position.set(-1, -1);
		weapon.nameId = 7;
		weapon.accuracy = 40;
		weapon.cost = 3;
		weapon.power = 30;
		weapon.range = 5;
		MapObject potion = new MapObject(2);
		potion.power = 20;
		potion.mode = 1;
		potion.textId = 9;

		Figure unit = new Figure();
		unit.position.set(3, 4);
		unit.id = 1;
		unit.stamina = 2;
		unit.skill = 5;
		unit.sight = 4;
		unit.selectable = true;
		unit.worth = 1;
		unit.items = new Vector();
		unit.items.addElement(weapon);
		unit.items.addElement(potion);
		unit.ai = new Entity();
		unit.ai.kind = 1;
		unit.ai.positions = new Position[] { new Position(3, 4), new Position(5, 4) };
		unit.ai.minScore = 12;

		// Type 3 with only active and blocking set; passable is left as built, so its read-back
		// value is checked below.
		MapObject rock = new MapObject(3);
		rock.position.set(2, 2);
		rock.active = true;
		rock.blocking = true;

		Vector list = new Vector();
		list.addElement(unit);
		list.addElement(rock);
		// A null entry is written too and must come back as null at index 2, keeping the list's
		// size at 3.
		list.addElement(null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MapObject.writeList(new MyOutputStream(bytes), list);
		Vector back = MapObject.readList(new MyStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals(3, back.size());
		Figure read = (Figure) back.elementAt(0);
		assertEquals(new Position(3, 4), read.position);
		assertEquals(1, read.id);
		assertEquals(2, read.stamina);
		assertEquals(5, read.skill);
		assertEquals(4, read.sight);
		assertTrue(read.selectable);
		assertEquals(1, read.worth);
		// reset ran: hit points from stamina, one leading weapon, standing still
		assertEquals(200, read.health);
		assertEquals(1, read.weaponCount);
		assertEquals(read.position, read.stepTarget);

		assertEquals(2, read.items.size());
		// Items must return in the order written, the weapon first and the potion second.
		MapObject w = (MapObject) read.items.elementAt(0);
		assertEquals(4, w.type);
		assertEquals(7, w.nameId);
		assertEquals(40, w.accuracy);
		assertEquals(3, w.cost);
		assertEquals(30, w.power);
		assertEquals(5, w.range);
		MapObject p = (MapObject) read.items.elementAt(1);
		assertEquals(2, p.type);
		assertEquals(20, p.power);
		assertEquals(1, p.mode);
		assertEquals(9, p.textId);

		assertEquals(1, read.ai.kind);
		assertEquals(12, read.ai.minScore);
		// Checking the second position shows that both the length and the order of the positions
		// array survive.
		assertEquals(new Position(5, 4), read.ai.positions[1]);

		MapObject r = (MapObject) back.elementAt(1);
		assertEquals(3, r.type);
		assertTrue(r.active);
		assertFalse(r.passable);
		assertTrue(r.blocking);
		assertNull(back.elementAt(2));
	}
}
