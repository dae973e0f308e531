/*
 * Drives the menus of a running game, starting from a fresh game in each test. It covers saving to
 * and loading a slot, Continue after the end-turn autosave, the new-game prompt, help pages, hints
 * and typed cheat codes. Most steps reach the main menu through mainMenu, then check
 * Game.instance.lines, the open menu or fields on GameMap and its figures.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Save and load, Continue, help, hints and cheats from the menus of a running game. */
@RunWith(MidletRunner.class)
public class GameMenusTest
{
	private GameMap map;

	@Before
	public void newGame() throws Exception
	{
		map = Phone.newGame();
	}

	/** From the map, opens the main menu and picks the row with the given text. */
	private static void mainMenu(String row) throws Exception
	{
		// Left soft is pressed only when action is not 0. The cursor then goes up by its own index
		// to row 0 and down by the row's index in lines, so the start row does not matter.
		if (Game.instance.action != 0)
			Phone.press(Phone.LEFT_SOFT);
		Phone.awaitMenu(-1);
		Phone.press(Phone.key(Canvas.UP), Game.instance.cursor);
		Phone.press(Phone.key(Canvas.DOWN), java.util.Arrays.asList(Game.instance.lines).indexOf(row));
		Phone.press(Phone.key(Canvas.FIRE));
	}

	@Test
	public void saveToASlotLoadItAndContinueTheAutosave() throws Exception
	{
		mainMenu("Save game");
		Phone.awaitMenu(11);
		Phone.press(Phone.key(Canvas.FIRE));
		// Fire on the first slot saves: its line no longer reads text 78.
		assertNotEquals(Main.getString(78), Game.instance.lines[0]);
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitMenu(-1);
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitAction(1);

		// Changes made after the save are undone by loading it: experience returns to 0 and
		// position to 2,2.
		map.findFigure(0).experience = 999;
		map.findFigure(0).position.set(5, 2);
		mainMenu("Load game");
		Phone.awaitMenu(12);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitAction(1);
		assertEquals(0, map.findFigure(0).experience);
		assertEquals(new Position(2, 2), map.findFigure(0).position);

		// Ending a turn takes the counter to 1. Continue then restores turn 0.
		Phone.press(Canvas.KEY_NUM0);
		Phone.awaitAction(6);
		Phone.press(Canvas.KEY_POUND);
		Phone.awaitAction(1);
		assertEquals(1, map.m_turn);
		mainMenu("Continue");
		Phone.awaitAction(1);
		assertEquals(0, map.m_turn);
	}

	@Test
	public void newGameInAGameAsksFirst() throws Exception
	{
		mainMenu("New game");
		Phone.awaitMenu(9);
		assertArrayEquals(Main.getStrings(184), Game.instance.lines);
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitMenu(-1);
		assertTrue(map.m_levelRunning);
	}

	@Test
	public void helpShowsRulesAndTheMission() throws Exception
	{
		mainMenu("Help");
		Phone.awaitMenu(13);
		// Help lists three rows. The second opens menu 1 with text 33, and the third opens menu 14
		// with the mission text 300.
		assertEquals(3, Game.instance.lines.length);
		Phone.press(Phone.key(Canvas.DOWN));
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitMenu(1);
		assertArrayEquals(Main.getStrings(33), Game.instance.lines);
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitMenu(13);
		Phone.press(Phone.key(Canvas.DOWN), 2);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitMenu(14);
		assertArrayEquals(Main.getStrings(300), Game.instance.lines);
	}

	@Test
	public void hintsShowOncePerUse() throws Exception
	{
		// With hints on, the first Right soft shows hint 124 and then hint 119, each on menu 17.
		// The second Right soft goes straight to action 1 with figure 2 selected.
		Main.options[Main.hintsIndex] = true;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitMenu(17);
		assertArrayEquals(Main.getStrings(124), Game.instance.lines);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitMenu(17);
		assertArrayEquals(Main.getStrings(119), Game.instance.lines);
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
		// Each code is typed on the main menu. 1317 clears showFog, 1719 gives figure 2 200
		// points, 9133 gives figure 1 50000 experience, 1977 clears useBackBuffer and 9177 sets
		// showDebugInfo.
		Phone.type("1317");
		assertFalse(GameRenderer.showFog);
		Phone.type("1719");
		assertEquals(200, map.findFigure(2).points);
		Phone.type("9133");
		assertEquals(50000, map.findFigure(1).experience);
		Phone.type("1977");
		assertFalse(GameRenderer.useBackBuffer);
		Phone.type("9177");
		assertTrue(GameRenderer.showDebugInfo);
		// Slot 1 is given ten bytes first, so 1331 can be seen to leave a one-byte record there.
		Main.saveGame(1, new byte[10]);
		Phone.type("1331");
		assertEquals(1, Main.loadGame(1).length);
		// 3113 switches to map 1 on menu 15, and figure 1 keeps its 50000 experience.
		Phone.type("3113");
		Phone.awaitMenu(15);
		assertEquals(1, map.m_currentMapUid);
		assertEquals(50000, map.findFigure(1).experience);
		// The display codes are typed again, since the flags they changed are static fields on
		// GameRenderer and are shared with later tests.
		Phone.type("1317");
		Phone.type("1977");
		Phone.type("9177");
	}
}
