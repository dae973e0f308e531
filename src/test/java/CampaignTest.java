/*
 * Plays map 0 of the single-player game through the emulated phone. Each test starts a fresh game,
 * moves the cursor and presses keys through Phone, then checks the state left on GameMap, Figure
 * and Game.instance. Some tests first set points, health, experience, turn or position directly,
 * so a case can be reached without playing up to it; the key presses that follow act on those
 * values.
 */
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
	/**
	 * Rebuilt before each test by newGame, so the tests can change its figures freely.
	 */
	private GameMap map;
	private Figure hale;

	@Before
	public void newGame() throws Exception
	{
		map = Phone.newGame();
		// Hale is figure 0, the one selected when the game starts.
		hale = map.findFigure(0);
	}

	@Test
	public void newGameLoadsMapZeroWithTheSquadSelected()
	{
		// Map 0 holds six figures, three of them selectable. The fog is already lifted at 2,2 near
		// the squad but still covers 12,12.
		assertEquals(0, map.m_currentMapUid);
		assertEquals(6, map.m_figures.length);
		assertEquals(3, map.m_selectable.size());
		assertSame(hale, map.m_selectedFigure);
		assertEquals(10, map.m_lives);
		assertEquals(0, Game.playMode);
		assertFalse(GameMap.isFogged(map.m_cells[2][2]));
		assertTrue(GameMap.isFogged(map.m_cells[12][12]));
	}

	@Test
	public void unitWalksThePlannedPath() throws Exception
	{
		// The first Fire on an empty cell only plans the move: the path holds three positions with
		// the target 4,5 as its first element, and that cell is marked as on the path. The second
		// Fire walks it.
		Phone.cursorTo(4, 5);
		Phone.press(Phone.key(Canvas.FIRE));
		assertEquals(new Position(4, 5), hale.paths[0].firstElement());
		assertEquals(3, hale.paths[0].size());
		assertTrue(GameMap.isOnPath(map.m_cells[4][5]));

		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(1);
		assertEquals(new Position(4, 5), hale.position);
		// After the walk hale has 4 points left, and the fog has lifted at 7,7.
		assertEquals(4, hale.points);
		assertFalse(GameMap.isFogged(map.m_cells[7][7]));
	}

	@Test
	public void attackHitsAndKillsAndSaysWhyNot() throws Exception
	{
		Figure guard = map.findFigure(11);
		// Fire on the guard's cell 4,6 attacks at once and leaves hale with 6 points.
		Phone.cursorTo(4, 6);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(1);
		assertTrue(guard.health < 70);
		assertEquals(6, hale.points);
		// With 3 points the shot is refused: text 110 is shown and no points are taken.
		hale.points = 3;
		Phone.press(Phone.key(Canvas.FIRE));
		assertArrayEquals(Main.getStrings(110), GameMap.m_textLines);
		assertEquals(3, hale.points);

		// With 10 points and the guard at 1 health, the next shot kills him. He leaves the
		// selectable list and his cell gets mark 5.
		hale.points = 10;
		guard.health = 1;
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(1);
		assertEquals(0, guard.health);
		assertFalse(map.m_selectable.contains(guard));
		assertEquals(5, GameMap.getMark(map.m_cells[4][6]));

		// Fire at 2,12 and at 10,4 shows texts 109 and 116 instead of attacking.
		Phone.cursorTo(2, 12);
		Phone.press(Phone.key(Canvas.FIRE));
		assertArrayEquals(Main.getStrings(109), GameMap.m_textLines);
		Phone.cursorTo(10, 4);
		Phone.press(Phone.key(Canvas.FIRE));
		assertArrayEquals(Main.getStrings(116), GameMap.m_textLines);
	}

	@Test
	public void grenadeHitsEveryoneNearAndBreaksTheBarricade() throws Exception
	{
		Figure guard = map.findFigure(11);
		MapObject barricade = map.findObject(102);
		// Pound opens the item view (action 4), with the rifle first. Right moves to the grenade
		// and Fire picks it (action 2), then Fire at 6,6 throws it.
		Phone.press(Canvas.KEY_POUND);
		Phone.awaitAction(4);
		Phone.press(Phone.key(Canvas.RIGHT));
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(2);
		Phone.cursorTo(6, 6);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(2);

		// One blast reaches both the guard and barricade 102. The barricade becomes inactive and
		// non-blocking with animIndex 61, the grenade is used up leaving two items, and hale has 5
		// points.
		assertTrue(guard.health < 70);
		assertFalse(barricade.active);
		assertFalse(barricade.blocking);
		assertEquals(61, barricade.animIndex);
		assertEquals(2, hale.items.size());
		assertEquals(5, hale.points);
	}

	@Test
	public void healDropAndPickUp() throws Exception
	{
		// Health starts at 100 so the heal can be read off: using the kit raises it to 150.
		hale.health = 100;
		Phone.press(Canvas.KEY_POUND);
		Phone.awaitAction(4);
		// From the item view, 1 opens the ground view (action 5) showing kit 101. Fire picks it
		// up, shows text 220 and raises the count to three items.
		Phone.press(Canvas.KEY_NUM1);
		Phone.awaitAction(5);
		assertEquals(101, Game.instance.groundItem.id);
		Phone.press(Phone.key(Canvas.FIRE));
		assertArrayEquals(Main.getStrings(220), GameMap.m_textLines);
		assertEquals(3, hale.items.size());

		Phone.press(Canvas.KEY_NUM1);
		Phone.awaitAction(4);
		Phone.press(Phone.key(Canvas.RIGHT), 2);
		Phone.press(Phone.key(Canvas.FIRE));
		assertEquals(150, hale.health);
		assertEquals(2, hale.items.size());

		// Left soft drops an item, leaving one. The ground then holds two items, and Fire picks up
		// kit 101 again, leaving one behind.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, hale.items.size());
		Phone.press(Canvas.KEY_NUM1);
		Phone.awaitAction(5);
		assertEquals(2, Game.instance.groundItems.size());
		Phone.press(Phone.key(Canvas.FIRE));
		assertEquals(2, hale.items.size());
		assertEquals(101, ((MapObject) hale.items.lastElement()).id);
		assertEquals(1, Game.instance.groundItems.size());
	}

	@Test
	public void levelUpSpendsExperience() throws Exception
	{
		// At 1150 experience, Right soft opens the unit panel (action 3). There 3 raises skill to
		// 6 and max points to 12, and 1 raises stamina to 3.
		hale.experience = 1150;
		Phone.press(Canvas.KEY_POUND);
		Phone.awaitAction(4);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitAction(3);
		Phone.press(Canvas.KEY_NUM3);
		assertEquals(6, hale.skill);
		assertEquals(12, hale.maxPoints);
		Phone.press(Canvas.KEY_NUM1);
		assertEquals(3, hale.stamina);

		// At 2650 experience, one more stamina raise gives stamina 4, health 400 and level 2.
		hale.experience = 2650;
		Phone.press(Canvas.KEY_NUM1);
		assertEquals(4, hale.stamina);
		assertEquals(400, hale.health);
		assertEquals(2, hale.level);
	}

	@Test
	public void infoPanelsShowTheUnitItsItemsAndTheGround() throws Exception
	{
		// The titles count items as position over total, so Right moves from the rifle at 1/3 to
		// the grenade at 2/3. The ground view shows the pistol as 1/1.
		Phone.press(Canvas.KEY_POUND);
		Phone.awaitAction(4);
		InfoPanel panel = Game.instance.map.m_canvas.renderer.infoPanel;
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
		// InfoPanel.lines is static, so row 2, column 1 is read from the class rather than from
		// the panel.
		assertEquals("300/300", InfoPanel.lines[2][1]);
		// Down leaves firstLine at 0 on this six-line panel. Right and Left then step between Hale
		// and Ortiz.
		Phone.press(Phone.key(Canvas.DOWN));
		assertEquals(0, panel.firstLine);
		Phone.press(Phone.key(Canvas.RIGHT));
		assertEquals("Ortiz", panel.title);
		Phone.press(Phone.key(Canvas.LEFT));
		assertEquals("Hale", panel.title);

		// A background image that failed to load is left out.
		final GameRenderer renderer = Game.instance.map.m_canvas.renderer;
		renderer.infoBackground = null;
		// The panel is reset and a frame is rendered on the event thread into a 176 by 220
		// off-screen image, with the background now null.
		Phone.onEventThread(new Runnable()
		{
			public void run()
			{
				renderer.infoPanel.reset();
				renderer.render(Image.createImage(176, 220).getGraphics());
			}
		});
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitAction(1);
	}

	@Test
	public void endTurnAutosavesCountsAndTheEnemiesAct() throws Exception
	{
		// 0 opens action 6 and Pound ends the turn. The turn count reaches 1, slot 0 holds an
		// autosave longer than five bytes, and Continue becomes possible. Patrol 10 has moved past
		// y 4 and spent all its points, while hale is back at his maximum.
		Figure patrol = map.findFigure(10);
		Phone.press(Canvas.KEY_NUM0);
		Phone.awaitAction(6);
		Phone.press(Canvas.KEY_POUND);
		Phone.awaitAction(1);
		assertEquals(1, map.m_turn);
		assertTrue(Game.instance.canContinue);
		assertTrue(Main.loadGame(0).length > 5);
		assertTrue(patrol.position.y > 4);
		assertEquals(0, patrol.points);
		assertEquals(hale.maxPoints, hale.points);
	}

	@Test
	public void gatesShowMessagesSwitchMapsAndWin() throws Exception
	{
		// Standing hale on 1,5 brings up menu 15 with text 302.
		hale.position.set(1, 5);
		Phone.awaitMenu(15);
		assertArrayEquals(Main.getStrings(302), Game.instance.lines);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(1);

		// The items are cloned before the switch so they can be compared afterwards. With the
		// squad on 12,1, 12,2 and 11,1, map 1 loads, and its figure 0 keeps hale's items and his
		// 777 experience.
		java.util.Vector kit = (java.util.Vector) hale.items.clone();
		hale.experience = 777;
		hale.position.set(12, 1);
		map.findFigure(1).position.set(12, 2);
		map.findFigure(2).position.set(11, 1);
		Phone.awaitMenu(15);
		assertEquals(1, map.m_currentMapUid);
		assertArrayEquals(Main.getStrings(301), Game.instance.lines);
		Figure carried = map.findFigure(0);
		assertEquals(kit, carried.items);
		assertEquals(777, carried.experience);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(1);

		// With the squad on 6,6 and the two cells next to it, text 186 is shown. Fire leads to
		// action 8 with result 1, and a last Fire returns to the main menu with the level stopped.
		carried.position.set(6, 6);
		map.findFigure(1).position.set(5, 6);
		map.findFigure(2).position.set(6, 5);
		Phone.awaitMenu(15);
		assertArrayEquals(Main.getStrings(186), Game.instance.lines);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(8);
		assertEquals(1, Game.instance.result);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitMenu(-1);
		assertFalse(map.m_levelRunning);
	}

	@Test
	public void runningOutOfTurnsLoses() throws Exception
	{
		// With the turn set to 41, menu 15 shows text 303 and the game ends with result 2.
		map.m_turn = 41;
		Phone.awaitMenu(15);
		assertArrayEquals(Main.getStrings(303), Game.instance.lines);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(8);
		assertEquals(2, Game.instance.result);
	}

	@Test
	public void losingTheLastCivilianLoses() throws Exception
	{
		// With one life left, villager 20 is moved to 3,7 with 1 health and shot. Lives drop to 0,
		// text 217 is shown and the result is 2.
		map.m_lives = 1;
		Figure villager = map.findFigure(20);
		villager.position.set(3, 7);
		villager.health = 1;
		Phone.cursorTo(3, 7);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitMenu(15);
		assertEquals(0, map.m_lives);
		assertArrayEquals(Main.getStrings(217), Game.instance.lines);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(8);
		assertEquals(2, Game.instance.result);
	}
}
