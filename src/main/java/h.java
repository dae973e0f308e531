import java.io.InputStream;

public class h implements Runnable
{
	private final q m_aq;
	public h (q aq)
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
			InputStream is = q._aqStreamConnection(
				m_aq).openInputStream();
			q._aqb(m_aq, new MyStream(new MyInputStream(is)));
			while (q._bqZ(m_aq))
			{
				short header = -1;
				try
				{
					if (q._aqb(m_aq).available() <= 0)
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
				header = q._aqb(m_aq).readShort();
				if (header <= 0)
					continue;
				q._aqV(m_aq, q._aqb(m_aq));

				// Reading pauses until the lock is notified, so the next message is not read while
				// this one is being handled.
				if (q._aqZ(m_aq))
					synchronized (q._aqObject(m_aq))
					{
						try
						{
							q._aqObject(m_aq).wait();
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
			q._aqc(m_aq)._gvV();
			q._aqc(m_aq).m_an._aIStringV(
				32, null);
		}
		try
		{
			if (q._aqb(m_aq) != null)
			{
				q._aqb(m_aq).close();
			}
		}
		catch (Exception e)
		{
		}
	}
}
