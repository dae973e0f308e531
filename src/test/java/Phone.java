import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;

/** Keys and waits for tests run by MidletRunner. */
public class Phone
{
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	public static MyCanvas canvas()
	{
		return (MyCanvas) Main.display.getCurrent();
	}

	/** The phone key for a Canvas game action (Canvas.UP, FIRE, ...). */
	public static int key(int gameAction)
	{
		return canvas().getKeyCode(gameAction);
	}

	/** Presses and releases a key on the display's event thread, then waits out the debounce. */
	public static void press(int key) throws InterruptedException
	{
		press(canvas(), key);
	}

	public static void press(final MyCanvas canvas, final int key) throws InterruptedException
	{
		onEventThread(new Runnable()
		{
			public void run()
			{
				canvas.KEYPRESSED(key);
				canvas.KEYRELEASED(key);
			}
		});
		Thread.sleep(150);
	}

	public static void press(int key, int times) throws InterruptedException
	{
		for (int i = 0; i < times; i++)
			press(key);
	}

	/** Waits up to ten seconds for the game to show menu id (action 0). */
	public static void awaitMenu(int id) throws InterruptedException
	{
		for (int i = 0; i < 100 && !(Game.instance != null && Game.instance.action == 0 && Game.instance.menuId == id && !Game.instance.locked); i++)
			Thread.sleep(100);
		if (Game.instance == null || Game.instance.action != 0 || Game.instance.menuId != id)
			throw new AssertionError("menu " + id + " not shown");
	}

	/** Waits up to twenty seconds for screen mode action with nothing moving or animating. */
	public static void awaitAction(int action) throws InterruptedException
	{
		for (int i = 0; i < 200 && !(Game.instance.action == action && idle()); i++)
			Thread.sleep(100);
		if (Game.instance.action != action || !idle())
			throw new AssertionError("mode " + action + " not reached, mode " + Game.instance.action);
	}

	private static boolean idle()
	{
		return !MyCanvas.busy && !MyCanvas.killPause && Game.instance.map.m_movingFigure == null;
	}

	/** Runs code on the display's event thread, between the game's ticks and key presses. */
	public static void onEventThread(final Runnable code) throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] thrown = new Throwable[1];
		Main.display.callSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					code.run();
				}
				catch (Throwable t)
				{
					thrown[0] = t;
				}
				done.countDown();
			}
		});
		done.await();
		if (thrown[0] != null)
			throw new AssertionError(thrown[0]);
	}

	/** From any screen: a new single-player game on easy with hints off, shown on the map. */
	public static GameMap newGame() throws InterruptedException
	{
		if (Game.instance == null)
			awaitMenu(-1);
		Main.options[Main.hintsIndex] = false;
		onEventThread(new Runnable()
		{
			public void run()
			{
				Game.instance.openMainMenu(false);
			}
		});
		press(key(Canvas.UP), Game.instance.cursor);
		press(key(Canvas.FIRE));
		awaitMenu(0);
		press(key(Canvas.FIRE));
		awaitMenu(18);
		press(key(Canvas.FIRE));
		awaitMenu(15);
		press(key(Canvas.FIRE));
		awaitAction(1);
		return Game.instance.map;
	}

	/** Moves the map cursor to cell (x, y) with the arrow and diagonal keys. */
	public static void cursorTo(int x, int y) throws InterruptedException
	{
		cursorTo(canvas(), x, y);
	}

	public static void cursorTo(MyCanvas canvas, int x, int y) throws InterruptedException
	{
		GameMap map = canvas.game.map;
		for (int i = 0; i < 60 && (map.m_mapCursorX != 2 * x || map.m_mapCursorY != 2 * y); i++)
		{
			int dx = Integer.signum(2 * x - map.m_mapCursorX);
			int dy = Integer.signum(2 * y - map.m_mapCursorY);
			press(canvas, dx == dy ? key(dx > 0 ? Canvas.DOWN : Canvas.UP)
				: dx == -dy ? key(dx > 0 ? Canvas.RIGHT : Canvas.LEFT)
				: dx != 0 ? (dx > 0 ? Canvas.KEY_NUM9 : Canvas.KEY_NUM1)
				: (dy > 0 ? Canvas.KEY_NUM7 : Canvas.KEY_NUM3));
		}
		if (map.m_mapCursorX != 2 * x || map.m_mapCursorY != 2 * y)
			throw new AssertionError("cursor not at " + x + "," + y);
	}

	/** Presses the keys of a number, digit by digit. */
	public static void type(String digits) throws InterruptedException
	{
		for (int i = 0; i < digits.length(); i++)
			press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
	}
}
