import java.io.IOException;

public class g
{
	public short m_eS = -1;
	public short m_bS = -1;
	public Position m_ae;
	public short m_fS = -1;
	public byte m_bB = -1;
	public short m_dS = -1;
	public byte m_aB = -1;
	public boolean m_aZ;
	public short m_cS = -1;
	public short m_aS;
	public short[] m_aaS;
	public byte m_cB = -1;
	public boolean m_bZ = false;
	public int m_aI = -1;

	/**
	 * Fields are read conditionally on m_bB, so this order must match the writer exactly.
	 */
	public void _abV (MyStream is) throws IOException
	{
		m_ae = new Position();
		m_eS = is.readShort();
		m_bS = is.readByte();
		m_aI = is.readInt();
		m_bB = is.readByte();
		// Only records with m_bS 1 carry these three fields.
		if (m_bS == 1)
		{
			m_dS = is.readShort();
			m_aB = is.readByte();
			m_cS = is.readShort();
		}

		// only these types carry a position
		if( m_bB == 1 || m_bB == 3 || m_bB == 3 ||
			m_bB == 5 || m_bB == 11 )
		{
			m_ae.read(is);
		}
		else
		{
			// Types without a position get -1, -1 as their position.
			m_ae.x = -1;
			m_ae.y = -1;
		}

		if (m_bB == 2 || m_bB == 6)
		{
			m_aZ = is.readBoolean();
		}
		if (m_bB == 3 || m_bB == 5 || m_bB == 2 || m_bB == 6 ||
			m_bB == 11 || m_bB == 9 || m_bB == 10)
		{
			m_aaS = is.readShortArray();
		}
		if (m_bB == 4 || m_bB == 11)
		{
			m_aS = is.readShort();
		}
		if (m_bB == 7 || m_bB == 8 || m_bB == 9 || m_bB == 10)
		{
			m_fS = is.readShort();
		}
		if (m_bB == 9 || m_bB == 10)
		{
			m_cB = is.readByte();
		}
	}
}
