import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The single-player jobs on map 0, driven by keys as a player plays them. */
@RunWith(MidletRunner.class)
public class CampaignTest
{
	private d map;
	private f hale;

	@Before
	public void newGame() throws Exception
	{
		map = Phone.newGame();
		hale = map.findFigure(0);
	}

	@Test
	public void newGameLoadsMapZeroWithTheSquadSelected()
	{
		assertEquals(0, map.m_currentMapUid);
		assertEquals(6, map.m_figures.length);
		assertEquals(3, map.m_selectable.size());
		assertSame(hale, map.m_selectedFigure);
		assertEquals(10, map.m_gold);
		assertEquals(0, n.menuKind);
		assertFalse(d.getBit12(map.m_cells[2][2]));
		assertTrue(d.getBit12(map.m_cells[12][12]));
	}

	@Test
	public void unitWalksThePlannedPath() throws Exception
	{
		Phone.cursorTo(4, 5);
		Phone.press(Phone.key(Canvas.FIRE));
		assertEquals(new Position(4, 5), hale.m_aaVector[0].firstElement());
		assertEquals(3, hale.m_aaVector[0].size());
		assertTrue(d.getBit14(map.m_cells[4][5]));

		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(1);
		assertEquals(new Position(4, 5), hale.position);
		assertEquals(4, hale.m_wI);
		assertFalse(d.getBit12(map.m_cells[7][7]));
	}

	@Test
	public void attackHitsAndKillsAndSaysWhyNot() throws Exception
	{
		f guard = map.findFigure(11);
		Phone.cursorTo(4, 6);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(1);
		assertTrue(guard.m_iI < 70);
		assertEquals(6, hale.m_wI);
		hale.m_wI = 3;
		Phone.press(Phone.key(Canvas.FIRE));
		assertArrayEquals(Main.getStrings(110), d.m_textLines);
		assertEquals(3, hale.m_wI);

		hale.m_wI = 10;
		guard.m_iI = 1;
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(1);
		assertEquals(0, guard.m_iI);
		assertFalse(map.m_selectable.contains(guard));
		assertEquals(5, d.getHpB2(map.m_cells[4][6]));

		Phone.cursorTo(2, 12);
		Phone.press(Phone.key(Canvas.FIRE));
		assertArrayEquals(Main.getStrings(109), d.m_textLines);
		Phone.cursorTo(10, 4);
		Phone.press(Phone.key(Canvas.FIRE));
		assertArrayEquals(Main.getStrings(116), d.m_textLines);
	}

	@Test
	public void grenadeHitsEveryoneNearAndBreaksTheBarricade() throws Exception
	{
		f guard = map.findFigure(11);
		MapObject barricade = map.findbarrackUnit(102);
		Phone.press(Canvas.KEY_POUND);
		Phone.awaitAction(4);
		Phone.press(Phone.key(Canvas.RIGHT));
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(2);
		Phone.cursorTo(6, 6);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(2);

		assertTrue(guard.m_iI < 70);
		assertFalse(barricade.active);
		assertFalse(barricade.blocking);
		assertEquals(61, barricade.animIndex);
		assertEquals(2, hale.m_aVector.size());
		assertEquals(5, hale.m_wI);
	}

	@Test
	public void healDropAndPickUp() throws Exception
	{
		hale.m_iI = 100;
		Phone.press(Canvas.KEY_POUND);
		Phone.awaitAction(4);
		Phone.press(Canvas.KEY_NUM1);
		Phone.awaitAction(5);
		assertEquals(101, n.instance.owner.param);
		Phone.press(Phone.key(Canvas.FIRE));
		assertArrayEquals(Main.getStrings(220), d.m_textLines);
		assertEquals(3, hale.m_aVector.size());

		Phone.press(Canvas.KEY_NUM1);
		Phone.awaitAction(4);
		Phone.press(Phone.key(Canvas.RIGHT), 2);
		Phone.press(Phone.key(Canvas.FIRE));
		assertEquals(150, hale.m_iI);
		assertEquals(2, hale.m_aVector.size());

		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, hale.m_aVector.size());
		Phone.press(Canvas.KEY_NUM1);
		Phone.awaitAction(5);
		assertEquals(2, n.instance.items.size());
		Phone.press(Phone.key(Canvas.FIRE));
		assertEquals(2, hale.m_aVector.size());
		assertEquals(101, ((MapObject) hale.m_aVector.lastElement()).param);
		assertEquals(1, n.instance.items.size());
	}

	@Test
	public void levelUpSpendsExperience() throws Exception
	{
		hale.m_xI = 1150;
		Phone.press(Canvas.KEY_POUND);
		Phone.awaitAction(4);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitAction(3);
		Phone.press(Canvas.KEY_NUM3);
		assertEquals(6, hale.m_jI);
		assertEquals(12, hale.m_rI);
		Phone.press(Canvas.KEY_NUM1);
		assertEquals(3, hale.m_AI);

		hale.m_xI = 2650;
		Phone.press(Canvas.KEY_NUM1);
		assertEquals(4, hale.m_AI);
		assertEquals(400, hale.m_iI);
		assertEquals(2, hale.m_aI);
	}

	@Test
	public void infoPanelsShowTheUnitItsItemsAndTheGround() throws Exception
	{
		Phone.press(Canvas.KEY_POUND);
		Phone.awaitAction(4);
		InfoPanel panel = n.instance.display.m_canvas.m_ai.screen;
		assertEquals("Rifle (1/3)", panel.title);
		Phone.press(Phone.key(Canvas.RIGHT));
		assertEquals("Grenade (2/3)", panel.title);
		Phone.press(Canvas.KEY_NUM1);
		Phone.awaitAction(5);
		assertEquals("Pistol (1/1)", panel.title);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitAction(3);
		assertEquals("Hale", panel.title);
		assertEquals(6, panel.lineCount);
		assertEquals("300/300", InfoPanel.lines[2][1]);
		Phone.press(Phone.key(Canvas.DOWN));
		assertEquals(0, panel.firstLine);
		Phone.press(Phone.key(Canvas.RIGHT));
		assertEquals("Ortiz", panel.title);
		Phone.press(Phone.key(Canvas.LEFT));
		assertEquals("Hale", panel.title);

		// A background image that failed to load is left out.
		final GameRenderer renderer = n.instance.display.m_canvas.m_ai;
		renderer.extraImageA = null;
		Phone.onEventThread(new Runnable()
		{
			public void run()
			{
				renderer.screen.reset();
				renderer.render(Image.createImage(176, 220).getGraphics());
			}
		});
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitAction(1);
	}

	@Test
	public void endTurnAutosavesCountsAndTheEnemiesAct() throws Exception
	{
		f patrol = map.findFigure(10);
		Phone.press(Canvas.KEY_NUM0);
		Phone.awaitAction(6);
		Phone.press(Canvas.KEY_POUND);
		Phone.awaitAction(1);
		assertEquals(1, map.m_score);
		assertTrue(n.instance.hasExtra);
		assertTrue(Main.loadGame(0).length > 5);
		assertTrue(patrol.position.y > 4);
		assertEquals(0, patrol.m_wI);
		assertEquals(hale.m_rI, hale.m_wI);
	}

	@Test
	public void gatesShowMessagesSwitchMapsAndWin() throws Exception
	{
		hale.position.set(1, 5);
		Phone.awaitMenu(15);
		assertArrayEquals(Main.getStrings(302), n.instance.lines);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(1);

		java.util.Vector kit = (java.util.Vector) hale.m_aVector.clone();
		hale.m_xI = 777;
		hale.position.set(12, 1);
		map.findFigure(1).position.set(12, 2);
		map.findFigure(2).position.set(11, 1);
		Phone.awaitMenu(15);
		assertEquals(1, map.m_currentMapUid);
		assertArrayEquals(Main.getStrings(301), n.instance.lines);
		f carried = map.findFigure(0);
		assertEquals(kit, carried.m_aVector);
		assertEquals(777, carried.m_xI);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(1);

		carried.position.set(6, 6);
		map.findFigure(1).position.set(5, 6);
		map.findFigure(2).position.set(6, 5);
		Phone.awaitMenu(15);
		assertArrayEquals(Main.getStrings(186), n.instance.lines);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(8);
		assertEquals(1, n.instance.action2);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitMenu(-1);
		assertFalse(map.m_needRelocate);
	}

	@Test
	public void runningOutOfTurnsLoses() throws Exception
	{
		map.m_score = 41;
		Phone.awaitMenu(15);
		assertArrayEquals(Main.getStrings(303), n.instance.lines);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(8);
		assertEquals(2, n.instance.action2);
	}

	@Test
	public void losingTheLastCivilianLoses() throws Exception
	{
		map.m_gold = 1;
		f villager = map.findFigure(20);
		villager.position.set(3, 7);
		villager.m_iI = 1;
		Phone.cursorTo(3, 7);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitMenu(15);
		assertEquals(0, map.m_gold);
		assertArrayEquals(Main.getStrings(217), n.instance.lines);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(8);
		assertEquals(2, n.instance.action2);
	}
}
