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
		org.microemu.app.Headless.main(new String[0]);
	}

	@Test
	public void unitComesBackWithItsFieldsItemsAndAi() throws Exception
	{
		MapObject weapon = new MapObject(4);
		weapon.position.set(-1, -1);
		weapon.nameId = 7;
		weapon.strength = 40;
		weapon.speed = 3;
		weapon.power = 30;
		weapon.maxLevel = 5;
		MapObject potion = new MapObject(2);
		potion.power = 20;
		potion.mode = 1;
		potion.textId = 9;

		f unit = new f();
		unit.position.set(3, 4);
		unit.param = 1;
		unit.m_AI = 2;
		unit.m_jI = 5;
		unit.m_tI = 4;
		unit.m_bZ = true;
		unit.m_yI = 1;
		unit.m_aVector = new Vector();
		unit.m_aVector.addElement(weapon);
		unit.m_aVector.addElement(potion);
		unit.m_aa = new Entity();
		unit.m_aa.kind = 1;
		unit.m_aa.positions = new Position[] { new Position(3, 4), new Position(5, 4) };
		unit.m_aa.intValue = 12;

		MapObject rock = new MapObject(3);
		rock.position.set(2, 2);
		rock.active = true;
		rock.blocking = true;

		Vector list = new Vector();
		list.addElement(unit);
		list.addElement(rock);
		list.addElement(null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MapObject.writeList(new MyOutputStream(bytes), list);
		Vector back = MapObject.readList(new MyStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals(3, back.size());
		f read = (f) back.elementAt(0);
		assertEquals(new Position(3, 4), read.position);
		assertEquals(1, read.param);
		assertEquals(2, read.m_AI);
		assertEquals(5, read.m_jI);
		assertEquals(4, read.m_tI);
		assertTrue(read.m_bZ);
		assertEquals(1, read.m_yI);
		// _cvV ran: hit points from m_AI, one leading weapon, standing still
		assertEquals(200, read.m_iI);
		assertEquals(1, read.m_uI);
		assertEquals(read.position, read.m_be);

		assertEquals(2, read.m_aVector.size());
		MapObject w = (MapObject) read.m_aVector.elementAt(0);
		assertEquals(4, w.type);
		assertEquals(7, w.nameId);
		assertEquals(40, w.strength);
		assertEquals(3, w.speed);
		assertEquals(30, w.power);
		assertEquals(5, w.maxLevel);
		MapObject p = (MapObject) read.m_aVector.elementAt(1);
		assertEquals(2, p.type);
		assertEquals(20, p.power);
		assertEquals(1, p.mode);
		assertEquals(9, p.textId);

		assertEquals(1, read.m_aa.kind);
		assertEquals(12, read.m_aa.intValue);
		assertEquals(new Position(5, 4), read.m_aa.positions[1]);

		MapObject r = (MapObject) back.elementAt(1);
		assertEquals(3, r.type);
		assertTrue(r.active);
		assertFalse(r.passable);
		assertTrue(r.blocking);
		assertNull(back.elementAt(2));
	}
}
