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
	public static void press(final int key) throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		final MyCanvas canvas = canvas();
		Main.display.callSerially(new Runnable()
		{
			public void run()
			{
				canvas.KEYPRESSED(key);
				canvas.KEYRELEASED(key);
				done.countDown();
			}
		});
		done.await();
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
		for (int i = 0; i < 100 && !(n.instance != null && n.instance.action == 0 && n.instance.menuId == id && !n.instance.locked); i++)
			Thread.sleep(100);
		if (n.instance == null || n.instance.action != 0 || n.instance.menuId != id)
			throw new AssertionError("menu " + id + " not shown");
	}
}
