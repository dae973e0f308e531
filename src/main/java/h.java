import java.io.InputStream;

public class h implements Runnable
{
	private final PacketConnection m_aq;
	public h (PacketConnection aq)
	{
		m_aq = aq;
	}

	/**
	 * Polls every 100 ms instead of blocking, so the loop can end when q._bqZ turns false.
	 */
	public void run ()
	{
		try
		{
			InputStream is = PacketConnection.getConnection(
				m_aq).openInputStream();
			PacketConnection.setInput(m_aq, new MyStream(new MyInputStream(is)));
			while (PacketConnection.isRunning(m_aq))
			{
				short header = -1;
				try
				{
					if (PacketConnection.getInput(m_aq).available() <= 0)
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
					break;
				}
				header = PacketConnection.getInput(m_aq).readShort();
				if (header <= 0)
					continue;
				PacketConnection.handleMessage(m_aq, PacketConnection.getInput(m_aq));

				// Reading pauses until the lock is notified, so the next message is not read while
				// this one is being handled.
				if (PacketConnection.isWaiting(m_aq))
					synchronized (PacketConnection.getLock(m_aq))
					{
						try
						{
							PacketConnection.getLock(m_aq).wait();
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
			// Any failure reports message 32; the stream is closed on both paths.
			e.printStackTrace();
			PacketConnection.getCanvas(m_aq)._gvV();
			PacketConnection.getCanvas(m_aq).m_an.openMenu(
				32, null);
		}
		try
		{
			if (PacketConnection.getInput(m_aq) != null)
			{
				PacketConnection.getInput(m_aq).close();
			}
		}
		catch (Exception e)
		{
		}
	}
}
