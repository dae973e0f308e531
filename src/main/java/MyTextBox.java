/*
 * Shows a text entry of up to 8 characters and handles its two commands. OK with letters and
 * digits passes the text to canvas.connection.sendMessage, while other non-empty text opens menu
 * 31. Cancel opens menu 21, and both commands return the display to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MyTextBox extends TextBox implements CommandListener {
  private static final Command okCommand = new Command(Main.getString(79),
      Command.OK, 1);
  private static final Command cancelCommand = new Command(Main.getString(80),
      Command.CANCEL, 1);
  private MyCanvas canvas;

  public MyTextBox(MyCanvas canvas) {
    super(Main.getString(81), "", 8, TextField.ANY);
    this.canvas = canvas;
    addCommand(okCommand);
    addCommand(cancelCommand);
    setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d) {
    String str = getString();
    // OK with empty text matches neither branch, so the text box stays on screen.
    if (c == okCommand && str.length() != 0) {
      boolean b = true;
      for (int i = 0; i < str.length(); i++) {
        // Accepts letters and digits only.
        if (str.charAt(i) < 'A' || str.charAt(i) > 'z' || str.charAt(i) > 'Z' && str.charAt(i) < 'a')
          if (str.charAt(i) < '0' || str.charAt(i) > '9')
            b = false;
      }
      if (b) {
        try {
          // Send failures are ignored and the display still returns to the canvas.
          canvas.connection.sendMessage(3, 0, str, false, true);
        } catch (Exception ex) {
        }
      } else
        canvas.game.openMenu(31, null);
      Main.display.setCurrent(canvas);
    } else if (c == cancelCommand) {
      canvas.game.openMenu(21, null);
      Main.display.setCurrent(canvas);
    }
  }
}
