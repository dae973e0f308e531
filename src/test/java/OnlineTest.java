import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Online play: two of the game's own clients, the MIDlet's canvas and a second MyCanvas, against
 * the game server stand-in on loopback at the port of string 285.
 */
@RunWith(MidletRunner.class)
public class OnlineTest
{
	private static boolean serving;
	private static final Graphics offscreen = Image.createImage(176, 220).getGraphics();
	private static MyCanvas ann;
	private MyCanvas bob;

	@Before
	public void serverAndMainMenu() throws Exception
	{
		if (!serving)
		{
			serving = true;
			Thread stub = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						server.GameServer.main(new String[0]);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			stub.setDaemon(true);
			stub.start();
		}
		if (ann == null)
		{
			Phone.awaitMenu(-1);
			ann = Phone.canvas();
		}
		Main.options[Main.hintsIndex] = false;
		Main.saveOptions();
		await(ann, 0, -1);
	}

	@After
	public void disconnect() throws Exception
	{
		Phone.onEventThread(new Runnable()
		{
			public void run()
			{
				if (bob != null)
					bob.leaveGame();
				ann.leaveGame();
				Main.display.setCurrent(ann);
				ann.game.openMainMenu(false);
			}
		});
	}

	/** A second phone: another canvas of the same MIDlet, started as init starts the first. */
	private static MyCanvas secondPhone() throws Exception
	{
		final MyCanvas[] made = new MyCanvas[1];
		Phone.onEventThread(new Runnable()
		{
			public void run()
			{
				made[0] = new MyCanvas(Main.midlet);
				made[0].splashDone = true;
				made[0].splashShowing = false;
				made[0].init();
				made[0].game.openMainMenu(false);
			}
		});
		return made[0];
	}

	/** Waits up to ten seconds for a client's screen, painting the phone not on the display. */
	private void await(MyCanvas client, int action, int menu) throws Exception
	{
		await(client, action, menu, -1, null);
	}

	/** The same, and until the unit with the given id stands at the given cell. */
	private void await(MyCanvas client, int action, int menu, int unit, Position at) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			final MyCanvas[] both = { ann, bob };
			Phone.onEventThread(new Runnable()
			{
				public void run()
				{
					for (int c = 0; c < both.length; c++)
						if (both[c] != null && both[c] != Main.display.getCurrent())
							both[c].paint(offscreen);
				}
			});
			if (client.game.action == action && (action != 0 || client.game.menuId == menu) && !client.game.locked && !MyCanvas.busy
				&& (at == null || at.equals(client.game.map.findFigure(unit).position)))
				return;
			Thread.sleep(100);
		}
		fail("mode " + action + " menu " + menu + " not reached: mode " + client.game.action + " menu " + client.game.menuId);
	}

	/** Main menu, New game, Online: connects and shows the online menu. */
	private void goOnline(MyCanvas client) throws Exception
	{
		Phone.press(client, Phone.key(Canvas.FIRE));
		await(client, 0, 0);
		Phone.press(client, Phone.key(Canvas.DOWN));
		Phone.press(client, Phone.key(Canvas.FIRE));
		await(client, 0, 21);
	}

	@Test
	public void registerLogInChallengePlayAndFinish() throws Exception
	{
		goOnline(ann);
		ann.connection.sendMessage(3, 0, "ann", false, true);
		await(ann, 0, 25);
		int annId = Game.userId;
		Phone.press(ann, Phone.LEFT_SOFT);
		await(ann, 0, -1);
		goOnline(ann);
		Phone.press(ann, Phone.key(Canvas.DOWN));
		Phone.press(ann, Phone.key(Canvas.FIRE));
		await(ann, 0, 25);
		assertEquals("ann", Game.userName);
		assertEquals(annId, Game.userId);

		bob = secondPhone();
		goOnline(bob);
		bob.connection.sendMessage(3, 0, "bob", false, true);
		await(bob, 0, 25);
		assertEquals(1, bob.game.lineCount);
		assertEquals("ann", bob.game.rowNames[0]);

		Phone.press(bob, Phone.key(Canvas.FIRE));
		await(bob, 0, 26);
		assertEquals("Name: ann", bob.game.lines[0]);
		Phone.press(bob, Phone.RIGHT_SOFT);
		await(bob, 0, 30);
		await(ann, 0, 29);
		assertEquals("From: bob", ann.game.lines[0]);
		Phone.press(ann, Phone.RIGHT_SOFT);
		await(ann, 0, 28);
		Phone.press(ann, Phone.RIGHT_SOFT);
		await(bob, 0, 15);
		await(ann, 0, 15);
		assertEquals(1, Game.playMode);
		Phone.press(ann, Phone.key(Canvas.FIRE));
		Phone.press(bob, Phone.key(Canvas.FIRE));
		await(ann, 1, 0);
		await(bob, 6, 0);

		// ann's squad walks two cells; bob's phone shows the same
		Phone.cursorTo(ann, 2, 4);
		Phone.press(ann, Phone.key(Canvas.FIRE));
		Phone.press(ann, Phone.key(Canvas.FIRE));
		await(ann, 1, 0);
		assertEquals(new Position(2, 4), ann.game.map.findFigure(0).position);
		await(bob, 6, 0, 0, new Position(2, 4));

		// the turn passes, and bob's guard walks
		Phone.press(ann, Canvas.KEY_NUM0);
		await(bob, 1, 0);
		assertEquals(10, bob.game.map.m_selectedFigure.id);
		Phone.cursorTo(bob, 10, 6);
		Phone.press(bob, Phone.key(Canvas.FIRE));
		Phone.press(bob, Phone.key(Canvas.FIRE));
		await(bob, 1, 0);
		await(ann, 6, 0, 10, new Position(10, 6));

		// back on ann's turn she downs bob's guards: her win gate ends the game for both. ann,
		// who accepted from the lobby, still polls the list, which may cover her result screen.
		Phone.press(bob, Canvas.KEY_NUM0);
		await(ann, 1, 0);
		for (int p = 10; p < 12; p++)
			ann.game.map.findFigure(p).health = 0;
		await(bob, 8, 0);
		assertEquals(1, ann.game.result);
		assertEquals(2, bob.game.result);
	}

	@Test
	public void serverErrorsShowTheirText() throws Exception
	{
		goOnline(ann);
		ann.connection.sendMessage(2, 999, null, false, true);
		await(ann, 0, 16);
		assertArrayEquals(Main.getStrings(136), ann.game.lines);
		Phone.press(ann, Phone.key(Canvas.FIRE));
		await(ann, 0, -1);
		assertNull(ann.connection);
	}

	@Test
	public void thirtySecondsOfSilenceDisconnect() throws Exception
	{
		goOnline(ann);
		for (int i = 0; i < 50 && ann.connection.lastReceiveTime == 0; i++)
			Thread.sleep(100);
		ann.connection.lastReceiveTime -= 31000;
		await(ann, 0, 32);
		assertArrayEquals(Main.getStrings(223), ann.game.lines);
		assertNull(ann.connection);
	}

	@Test
	public void namesAreLettersOrDigits() throws Exception
	{
		goOnline(ann);
		MyTextBox box = new MyTextBox(ann);
		Field ok = MyTextBox.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		box.setString("a_b");
		box.commandAction((Command) ok.get(null), box);
		assertEquals(31, ann.game.menuId);
		assertArrayEquals(Main.getStrings(288), ann.game.lines);

		box.setString("Zed42");
		box.commandAction((Command) ok.get(null), box);
		await(ann, 0, 25);
		assertEquals("Zed42", Game.userName);
	}
}
