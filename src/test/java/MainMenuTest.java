/*
 * Drives the running game through its main menu with key presses made on the display's event
 * thread. Each test starts from the main menu (id -1) with the cursor on the top row. A test
 * presses keys, then waits for the menu id that a row leads to. Tests that open another screen
 * press the left soft key before they end, and the next test's setup waits for the main menu
 * again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The start, the main menu and the screens its rows open. */
@RunWith(MidletRunner.class)
public class MainMenuTest
{
	@Before
	public void mainMenu() throws Exception
	{
		Phone.awaitMenu(-1);
		// The menu comes back on the row last chosen.
		Phone.press(Phone.key(Canvas.UP), Game.instance.cursor);
	}

	@Test
	public void startShowsTheMainMenuAfterBothSplashes()
	{
		assertNull(GameRenderer.secondSplash);
		assertNull(GameRenderer.firstSplash);
		assertEquals("Tactics", Game.instance.title);
		assertArrayEquals(new String[] { "New game", "Load game", "Help", "Options", "Exit" }, Game.instance.lines);
	}

	@Test
	public void eachRowOpensItsScreen() throws Exception
	{
		// Menu id each row opens, in row order: New game 0, Load game 12, Help 13, Options 2, Exit
		// 9.
		int[] screens = { 0, 12, 13, 2, 9 };
		for (int row = 0; row < screens.length; row++)
		{
			// Moves down by the gap between the wanted row and the cursor. A count of zero presses
			// nothing, as for row 0 with the cursor on row 0.
			Phone.press(Phone.key(Canvas.DOWN), row - Game.instance.cursor);
			Phone.press(Phone.key(Canvas.FIRE));
			Phone.awaitMenu(screens[row]);
			Phone.press(Phone.LEFT_SOFT);
			Phone.awaitMenu(-1);
		}
	}

	@Test
	public void exitAsksFirst() throws Exception
	{
		Phone.press(Phone.key(Canvas.DOWN), 4);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitMenu(9);
		assertArrayEquals(Main.getStrings(185), Game.instance.lines);
		assertEquals(10, Game.instance.confirmMenuId);
		Phone.press(Phone.LEFT_SOFT);
	}

	@Test
	public void optionTogglesAreSavedAndReadBack() throws Exception
	{
		Phone.press(Phone.key(Canvas.DOWN), 3);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitMenu(2);
		assertArrayEquals(new String[] { "Sound", "Vibration", "Music", "Help" }, Game.instance.lines);
		Phone.press(Phone.key(Canvas.DOWN));
		// Fire on the second row, Vibration, toggles it.
		Phone.press(Phone.key(Canvas.FIRE));
		assertFalse(Main.options[Main.vibraIndex]);

		// Sets the flag in memory and reloads it, so the false read back can only have come from
		// the saved options.
		Main.options[Main.vibraIndex] = true;
		Main.loadOptions();
		assertFalse(Main.options[Main.vibraIndex]);
		assertTrue(Main.options[Main.sfxIndex]);
		Phone.press(Phone.LEFT_SOFT);
	}
}
