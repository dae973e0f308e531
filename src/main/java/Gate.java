import java.io.IOException;

public class Gate
{
	public short id = -1;
	public short kind = -1;
	public Position position;
	public short value = -1;
	public byte type = -1;
	public short requiredGate = -1;
	public byte nextMap = -1;
	public boolean allUnits;
	public short nextGate = -1;
	public short itemId;
	public short[] ids;
	public byte payKind = -1;
	public boolean done = false;
	public int textId = -1;

	/**
	 * Fields are read conditionally on type, so this order must match the writer exactly.
	 */
	public void read (MyStream is) throws IOException
	{
		position = new Position();
		id = is.readShort();
		kind = is.readByte();
		textId = is.readInt();
		type = is.readByte();
		// Only records with kind 1 carry these three fields.
		if (kind == 1)
		{
			requiredGate = is.readShort();
			nextMap = is.readByte();
			nextGate = is.readShort();
		}

		// only these types carry a position
		if( type == 1 || type == 3 || type == 3 ||
			type == 5 || type == 11 )
		{
			position.read(is);
		}
		else
		{
			// Types without a position get -1, -1 as their position.
			position.x = -1;
			position.y = -1;
		}

		if (type == 2 || type == 6)
		{
			allUnits = is.readBoolean();
		}
		if (type == 3 || type == 5 || type == 2 || type == 6 ||
			type == 11 || type == 9 || type == 10)
		{
			ids = is.readShortArray();
		}
		if (type == 4 || type == 11)
		{
			itemId = is.readShort();
		}
		if (type == 7 || type == 8 || type == 9 || type == 10)
		{
			value = is.readShort();
		}
		if (type == 9 || type == 10)
		{
			payKind = is.readByte();
		}
	}
}
