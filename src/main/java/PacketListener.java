/*
 * Runs on its own thread to read packets: it opens the connection's input stream, wraps it and
 * stores it on the connection, then reads a short header and hands the stream to handleMessage
 * until isRunning turns false, and finally closes the stream.
 */
import java.io.InputStream;

public class PacketListener implements Runnable
{
	private final PacketConnection connection;
	public PacketListener (PacketConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * Polls every 100 ms instead of blocking, so the loop can end when isRunning turns false.
	 */
	public void run ()
	{
		try
		{
			InputStream is = PacketConnection.getConnection(
				connection).openInputStream();
			PacketConnection.setInput(connection, new MyStream(new MyInputStream(is)));
			while (PacketConnection.isRunning(connection))
			{
				short header = -1;
				try
				{
					if (PacketConnection.getInput(connection).available() <= 0)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{
						}
						continue;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// A failing available() ends the loop without leaving the game.
					break;
				}
				header = PacketConnection.getInput(connection).readShort();
				// Headers of zero or below skip handleMessage.
				if (header <= 0)
					continue;
				PacketConnection.handleMessage(connection, PacketConnection.getInput(connection));

				// Reading pauses on the shared lock until another thread notifies it.
				if (PacketConnection.isWaiting(connection))
					synchronized (PacketConnection.getLock(connection))
					{
						try
						{
							PacketConnection.getLock(connection).wait();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
			} // end while
		}
		catch (Exception e)
		{
			e.printStackTrace();
			PacketConnection.getCanvas(connection).leaveGame();
			PacketConnection.getCanvas(connection).game.openMenu(
				32, null);
		}
		try
		{
			// Input stays null if openInputStream threw before setInput.
			if (PacketConnection.getInput(connection) != null)
			{
				PacketConnection.getInput(connection).close();
			}
		}
		catch (Exception e)
		{
		}
	}
}
