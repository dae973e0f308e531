import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Save and load, Continue, help, hints and cheats from the menus of a running game. */
@RunWith(MidletRunner.class)
public class GameMenusTest
{
	private d map;

	@Before
	public void newGame() throws Exception
	{
		map = Phone.newGame();
	}

	/** From the map, opens the main menu and picks the row with the given text. */
	private static void mainMenu(String row) throws Exception
	{
		if (n.instance.action != 0)
			Phone.press(Phone.LEFT_SOFT);
		Phone.awaitMenu(-1);
		Phone.press(Phone.key(Canvas.UP), n.instance.cursor);
		Phone.press(Phone.key(Canvas.DOWN), java.util.Arrays.asList(n.instance.lines).indexOf(row));
		Phone.press(Phone.key(Canvas.FIRE));
	}

	@Test
	public void saveToASlotLoadItAndContinueTheAutosave() throws Exception
	{
		mainMenu("Save game");
		Phone.awaitMenu(11);
		Phone.press(Phone.key(Canvas.FIRE));
		assertNotEquals(Main.getString(78), n.instance.lines[0]);
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitMenu(-1);
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitAction(1);

		map.findFigure(0).m_xI = 999;
		map.findFigure(0).position.set(5, 2);
		mainMenu("Load game");
		Phone.awaitMenu(12);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(1);
		assertEquals(0, map.findFigure(0).m_xI);
		assertEquals(new Position(2, 2), map.findFigure(0).position);

		Phone.press(Canvas.KEY_NUM0);
		Phone.awaitAction(6);
		Phone.press(Canvas.KEY_POUND);
		Phone.awaitAction(1);
		assertEquals(1, map.m_score);
		mainMenu("Continue");
		Phone.awaitAction(1);
		assertEquals(0, map.m_score);
	}

	@Test
	public void newGameInAGameAsksFirst() throws Exception
	{
		mainMenu("New game");
		Phone.awaitMenu(9);
		assertArrayEquals(Main.getStrings(184), n.instance.lines);
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitMenu(-1);
		assertTrue(map.m_needRelocate);
	}

	@Test
	public void helpShowsRulesAndTheMission() throws Exception
	{
		mainMenu("Help");
		Phone.awaitMenu(13);
		assertEquals(3, n.instance.lines.length);
		Phone.press(Phone.key(Canvas.DOWN));
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitMenu(1);
		assertArrayEquals(Main.getStrings(33), n.instance.lines);
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitMenu(13);
		Phone.press(Phone.key(Canvas.DOWN), 2);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitMenu(14);
		assertArrayEquals(Main.getStrings(300), n.instance.lines);
	}

	@Test
	public void hintsShowOncePerUse() throws Exception
	{
		Main.options[Main.extraIndex] = true;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitMenu(17);
		assertArrayEquals(Main.getStrings(124), n.instance.lines);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitMenu(17);
		assertArrayEquals(Main.getStrings(119), n.instance.lines);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(1);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitAction(1);
		assertSame(map.findFigure(2), map.m_selectedFigure);
	}

	@Test
	public void cheatsFromTheMainMenu() throws Exception
	{
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitMenu(-1);
		Phone.type("1317");
		assertFalse(GameRenderer.showGround);
		Phone.type("1719");
		assertEquals(200, map.findFigure(2).m_wI);
		Phone.type("9133");
		assertEquals(50000, map.findFigure(1).m_xI);
		Phone.type("1977");
		assertFalse(GameRenderer.useBackBuffer);
		Phone.type("9177");
		assertTrue(GameRenderer.showDebugInfo);
		Main.saveGame(1, new byte[10]);
		Phone.type("1331");
		assertEquals(1, Main.loadGame(1).length);
		Phone.type("3113");
		Phone.awaitMenu(15);
		assertEquals(1, map.m_currentMapUid);
		assertEquals(50000, map.findFigure(1).m_xI);
		Phone.type("1317");
		Phone.type("1977");
		Phone.type("9177");
	}
}
