/*
 * Opens the main menu, moves down four rows and fires, then confirms on menu 9 with the right soft
 * key. The test then polls every 100 ms, at most 50 times, until the emulator's current MIDlet is
 * no longer Main.midlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** Exit, confirmed, ends the MIDlet. */
@RunWith(MidletRunner.class)
public class ExitTest
{
	@Test
	public void confirmedExitEndsTheMidlet() throws Exception
	{
		Phone.awaitMenu(-1);
		Phone.press(Phone.key(Canvas.DOWN), 4);
		Phone.press(Phone.key(Canvas.FIRE));
		Phone.awaitMenu(9);
		Phone.press(Phone.RIGHT_SOFT);
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == Main.midlet; i++)
			Thread.sleep(100);
		assertNotSame(Main.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
