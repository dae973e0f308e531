import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Outgoing packet bodies are built in the inherited buffer through packetWriter, and the loop
 * thread frames and sends them; sendPending hands each body from the writing thread to the loop
 * thread.
 */
public class PacketConnection extends ByteArrayOutputStream implements Runnable {

	public long lastReceiveTime;
	private boolean running;
	private MyOutputStream packetWriter;
	private OutputStream outputStream;
	private MyStream input;
	private StreamConnection connection;
	private MyCanvas canvas;
	private Thread listenerThread;
	private Thread loopThread;
	private volatile boolean sendPending;
	private boolean waiting;
	private Object lock;
	private int idleCount;

	public PacketConnection(MyCanvas canvas) {
		super(100);
		this.lastReceiveTime = 0L;
		this.running = false;
		this.sendPending = false;
		this.lock = new Object();
		this.idleCount = 0;
		this.canvas = canvas;
		this.packetWriter = new MyOutputStream(this);
	}

	public void start()
	  throws IOException
	{
		this.running = true;
		this.loopThread = new Thread(this);
		this.loopThread.start();
	}

	public void clearState() {
		this.lastReceiveTime = 0L;
		// The loop thread exits after its current pass; the connection itself is closed by run on
		// the way out.
		this.running = false;
		this.listenerThread = null;
		this.loopThread = null;
	}

	// Empty length-prefixed packet of type 0, used as a keep-alive ping
	private void sendKeepAlive(OutputStream out)
	  throws IOException
	{
		out.write(0);
		out.write(2);
		out.write(0);
		out.write(0);
		out.flush();
	}

	public void run() {
		try {
			// Mode 3 is Connector.READ_WRITE.
			this.connection = ((StreamConnection)Connector.open(
					Main.getString(285), 3));
			this.outputStream = this.connection.openOutputStream();
			this.listenerThread = new Thread(new h(this));
			this.listenerThread.start();
			this.canvas.m_an.locked = false;
			while (this.running)
			{
				if (!this.sendPending) {
					// idleCount only grows on 100 ms idle sleeps, so a keep-alive goes out after
					// about ten idle sleeps, roughly one second with nothing sent.
					if (this.idleCount >= 10) {
						sendKeepAlive(this.outputStream);
						this.idleCount = 0;
					}
					try {
						Thread.sleep(100L);
					} catch (Exception ignored) {
					}
					this.idleCount += 1;
				}
				if (this.sendPending) {
					// Two-byte big-endian length followed by the buffered packet
					this.outputStream.write(this.count >> 8 & 0xFF);
					this.outputStream.write(this.count & 0xFF);
					for (int i = 0; i < this.count; i++) {
						this.outputStream.write(this.buf[i]);
					}
					this.outputStream.flush();
					// The buffer is emptied before sendPending is cleared, because clearing it
					// releases waitForSend and the next writer must start on an empty buffer. count
					// is cleared directly: reset() would wait for the monitor a writer holds there.
					this.count = 0;
					this.sendPending = false;
				}
			}
		} catch (Exception ex) {
			// Any failure ends the loop; the canvas is notified before the streams are closed.
			ex.printStackTrace();

			this.canvas._gvV();
			this.canvas.m_an.openMenu(32, null);
		}
		try {
			if (this.outputStream != null)
				this.outputStream.close();
		} catch (Exception ignored) {
		}
		try {
			if (this.connection != null)
				this.connection.close();
		}
		catch (Exception ignored) {
		}
	}

	private void handleMessage(MyStream in)
	  throws Exception
	{
		synchronized (n.instance)
		{
			// Set before the type is read, so any incoming packet, including unknown types, counts
			// as received.
			this.lastReceiveTime = System.currentTimeMillis();
			short type = in.readShort();
			switch (type)
			{
			case 6:
				this.canvas.m_an.tickCount = in.readInt();
				this.canvas.m_an.itemName = in.readUTF();
				this.canvas.m_an.itemQty = in.readShort();
				this.canvas.m_an.lines = new String[2];
				this.canvas.m_an.openMenu(29, null);
				break;
			case 8:
				// sendMessage may block here in waitForSend while this monitor is held, until the
				// loop thread sends the previous packet.
				sendMessage(12, 0, null, false, false);

				this.canvas.m_dZ = true;
				break;
			case 3:
				int count = in.readShort();
				// All target arrays are checked before anything is read, so an out-of-range count
				// throws before any element is stored.
				checkCount(count, this.canvas.m_an.itemIds.length);
				checkCount(count, this.canvas.m_an.itemNames.length);
				checkCount(count, this.canvas.m_an.itemFlags.length);
				checkCount(count, this.canvas.m_an.itemDescs.length);
				for (int k = 0; k < count; k++) {
					this.canvas.m_an.itemIds[k] = in.readInt();
					this.canvas.m_an.itemNames[k] = in.readUTF();
					this.canvas.m_an.itemFlags[k] = (short)in.readByte();
					this.canvas.m_an.itemDescs[k] = Main
							.getString(in.readShort());
				}

				if (this.canvas.m_dZ) {
					this.canvas.m_aZ = true;
					this.canvas.m_an.openMenu(25, null);
					this.canvas.m_an.setLineCount(count);
				}
				break;
			case 4:
				this.canvas.m_an.trailCount = in.readInt();
				this.canvas.m_an.playerName = in.readUTF();
				this.canvas.m_an.playerLevel = in.readByte();
				this.canvas.m_an.playerTitle = Main.getString(in
						.readShort());
				this.canvas.m_an.playerGold = in.readShort();
				this.canvas.m_an.playerExp = in.readShort();
				this.canvas.m_an.playerRank = in.readInt();

				this.canvas.m_an.openMenu(26, null);
				break;
			case 0:
				System.out.println("PONG");
				break;
			case 2:
				n.selectedA = in.readInt();
				n.selectedB = in.readShort();
				n.selectedC = in.readShort();
				n.pendingText = in.readUTF();

				Main.saveUserInfo();
				// If this reply fails to send, the failure is dropped and m_dZ is left as it was.
				try {
					sendMessage(12, 0, null, false, true);

					this.canvas.m_dZ = true;
				} catch (Exception ignored) {
				}
				break;
			case 1:
				count = in.readShort();
				checkCount(count, this.canvas.m_an.itemNames.length);
				checkCount(count, this.canvas.m_an.itemFlags.length);
				checkCount(count, this.canvas.m_an.itemPrices.length);
				for (int j = 0; j < count; j++) {
					this.canvas.m_an.itemNames[j] = in.readUTF();
					this.canvas.m_an.itemFlags[j] = in.readShort();
					this.canvas.m_an.itemPrices[j] = in.readShort();
				}
				this.canvas.m_an.openMenu(22, null);
				this.canvas.m_an.setLineCount(count);
				break;
			case 5:
				count = in.readShort();
				checkCount(count, this.canvas.m_an.itemCounts.length);
				checkCount(count, this.canvas.m_an.itemDescs.length);
				checkCount(count, this.canvas.m_an.itemPower.length);
				checkCount(count, this.canvas.m_an.itemDefense.length);
				for (int m = 0; m < count; m++) {
					this.canvas.m_an.itemCounts[m] = in.readInt();
					this.canvas.m_an.itemDescs[m] = Main
							.getString(in.readShort());
					this.canvas.m_an.itemPower[m] = in.readShort();
					this.canvas.m_an.itemDefense[m] = in.readShort();
				}

				this.canvas.m_an.openMenu(28, null);
				this.canvas.m_an.setLineCount(count);
				break;
			case 7:
				if (!this.canvas.m_eZ)
					sendMessage(13, this.canvas.m_an.playerRank, null, true, true);
				else
					this.canvas.m_eZ = false;
				break;
			case -1:
				count = in.readShort();
				String[] messages = (String[])null;

				// Codes other than 1 to 5 leave messages null.
				switch (count) {
				case 1:
					messages = Main.getStrings(136);
					break;
				case 2:
					messages = Main.getStrings(137);
					break;
				case 4:
					messages = Main.getStrings(139);
					break;
				case 3:
					messages = Main.getStrings(138);
					break;
				case 5:
					messages = Main.getStrings(140);
				}

				this.canvas.m_an.lines = messages;
				this.canvas.m_an.openMenu(16, null);
				break;
			case 9:
				this.canvas.m_an.openMenu(26, null);
				break;
			case 10:
				n.menuKind = 1;

				Main.setRnd(in.readLong());
				this.canvas.m_an.display.loadTiledMap(in, false, null);

				this.canvas.m_an.currentItem = this.canvas.m_an.display.m_selectedFigure;
				this.canvas.m_an.display.scrollToObject(
						((f)this.canvas.m_an.display.m_selectable
								.firstElement()).position, true);
				if (!this.canvas.m_an.hideHint) {
					sendAction(0, 0, 0, false);
					this.canvas.m_an.openMenu(15, null);
				}
				break;
			case 11:
				// Unlisted action codes are read and ignored.
				short action = in.readShort();
				switch (action) {
				case 0:
					if (this.canvas.m_an.hideHint) {
						this.canvas.m_an.openMenu(15, null);
					}
					break;
				case 1:
					this.canvas._fvV();

					this.canvas.m_an.display.refreshPlayerPath();

					this.canvas.m_an.display.resetFigures();
					this.canvas._evV();

					this.canvas.m_an.handleAction(1);
					break;
				case 2:
					this.waiting = true;
					this.canvas.m_af = this.canvas.m_an.display
							.findFigure(in.readShort());
					this.canvas.m_be = new Position();
					this.canvas.m_be.read(in);

					this.canvas.m_cI = in.readByte();
					this.canvas.m_af.m_cI = in.readByte();
					this.canvas.m_af.m_uI = in.readByte();
					this.canvas.m_af.m_aaVector[0].removeAllElements();
					if ((this.canvas.m_af != null)
							&& (!d.getBit12(this.canvas.m_an.display.m_cells[this.canvas.m_af.position.x][this.canvas.m_af.position.y])))
					{
						this.canvas.m_an.display.scrollToObject(
								this.canvas.m_af.position, true);
					}
					this.canvas.m_fI = 5;
					this.canvas.m_an.action = 6;
					break;
				case 3:
					f unit = this.canvas.m_an.display
							.findFigure(in.readShort());

					if (in.readBoolean())
						unit._evV();
					else
						unit._avV();
					break;
				case 4:
					unit = this.canvas.m_an.display
							.findFigure(in.readShort());
					count = in.readShort();

					if (in.readBoolean()) {
						unit.m_cI = count;

						unit._bdZ(this.canvas.m_an.display);
					} else {
						MapObject target = this.canvas.m_an.display.findbarrackUnit(count);

						unit._adZ(this.canvas.m_an.display, target);
					}
					break;
				case 5:
					unit = this.canvas.m_an.display
							.findFigure(in.readShort());
					unit._aIV(in.readShort());
					break;
				}
				break;
			case 12:
				this.canvas.m_an.action2 = in.readByte();

				this.canvas.m_an.action = 8;

				this.canvas.m_an.display.m_needRelocate = false;
				this.canvas.m_an.titleFlag = false;
			}
		}
	}

	/**
	 * Accepts 0 through length inclusive; a negative or larger count ends message handling with an
	 * IOException.
	 */
	private static void checkCount(int count, int length)
	  throws IOException
	{
		if (count < 0 || count > length)
			throw new IOException("Invalid element count: " + count);
	}

	/**
	 * Body layout after the type short: an int for types 2, 4, 6, 8, 10, 13 and 15, a UTF string
	 * for type 3, and a trailing boolean for type 13.
	 */
	public synchronized void sendMessage(int type, int value,
			String text, boolean flag, boolean busyFlag)
	  throws IOException
	{
		// Set before waiting, so it takes effect even while an earlier packet is still queued.
		this.canvas.m_an.locked = busyFlag;
		// Blocks until the previous packet is sent. The send methods hold this monitor, so two
		// bodies never share the buffer.
		waitForSend();
		this.packetWriter.writeShort(type);
		if ((type == 2) || (type == 4) || (type == 6)
				|| (type == 8) || (type == 10) || (type == 15)
				|| (type == 13))
		{
			this.packetWriter.writeInt(value);
		}if (type == 3)
		this.packetWriter.writeUTF(text);
		if (type == 13)
		this.packetWriter.writeBoolean(flag);
		if (type == 12) {
			this.canvas.m_dZ = true;
			this.canvas.m_hJ = System.currentTimeMillis();
		}
		markPending();
	}

	/**
	 * Type 14 body: action, unit id, extra's fields, then value and two unit bytes.
	 */
	public synchronized void sendUnit(int action, f unit, Position extra, int value)
	  throws IOException
	{
		waitForSend();
		this.packetWriter.writeShort(14);
		this.packetWriter.writeShort(action);
		this.packetWriter.writeShort(unit.param);

		// A null extra is replaced by a new e so its fields are always present in the body.
		if (extra == null) {
			extra = new Position();
		}
		extra.write(this.packetWriter);
		this.packetWriter.writeByte(value);
		this.packetWriter.writeByte(unit.m_cI);
		this.packetWriter.writeByte(unit.m_uI);
		markPending();
	}

	/**
	 * Type 14 body fields: action 3 adds arg1 and flag, 4 adds arg1, arg2 and flag, 5 adds arg1
	 * and arg2, any other action adds nothing.
	 */
	public synchronized void sendAction(int action, int arg1, int arg2,
			boolean flag)
	  throws IOException
	{
		waitForSend();
		this.packetWriter.writeShort(14);
		this.packetWriter.writeShort(action);
		if ((action == 3) || (action == 4) || (action == 5))
			this.packetWriter.writeShort(arg1);
		if ((action == 4) || (action == 5))
			this.packetWriter.writeShort(arg2);
		if ((action == 3) || (action == 4))
		this.packetWriter.writeBoolean(flag);
		markPending();
	}

	/**
	 * Polls every 100 ms and ignores interrupts; returns only once the loop thread clears
	 * sendPending.
	 */
	private void waitForSend() {
		while (this.sendPending)
			try {
				Thread.sleep(100L);
			}
			catch (InterruptedException ignored)
			{
			}
	}

	private void markPending()
	{
		// Set only after the whole body is written, so the loop never sends a partial packet.
		this.sendPending = true;
	}

	/**
	 * Clears waiting and wakes every thread blocked on lock.
	 */
	public void onResponse() {
		this.waiting = false;
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}

	/**
	 * Returns the stream so a caller can assign and use it in one expression.
	 */
	public static MyStream setInput(PacketConnection connection, MyStream stream)
	{
		connection.input = stream;
		return stream;
	}

	public static StreamConnection getConnection(PacketConnection connection) {
		return connection.connection;
	}

	public static boolean isRunning(PacketConnection connection) {
		return connection.running;
	}

	public static MyStream getInput(PacketConnection connection) {
		return connection.input;
	}

	public static void handleMessage(PacketConnection connection, MyStream stream)
	  throws Exception
	{
		connection.handleMessage(stream);
	}

	public static boolean isWaiting(PacketConnection connection) {
		return connection.waiting;
	}

	public static Object getLock(PacketConnection connection) {
		return connection.lock;
	}

	public static MyCanvas getCanvas(PacketConnection connection) {
		return connection.canvas;
	}
}
