/*
 * Runs a framed packet link over a stream connection, keeping one outgoing packet body in the
 * inherited byte buffer. start launches a loop thread on run, which opens the connection named by
 * Main.getString(285), starts a PacketListener thread and then polls every 100 ms. On each pass it
 * either sends the buffered body behind a two-byte length or counts idle passes toward a
 * keep-alive. The synchronized send methods wait until sendPending is false, write a body through
 * packetWriter and set sendPending again. Incoming packets are handed to handleMessage through the
 * static helpers, which decode a short type and update the game and canvas state.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Extending ByteArrayOutputStream makes buf and count the body under construction, and run reads
 * both fields directly.
 */
public class PacketConnection extends ByteArrayOutputStream implements Runnable {

	/**
	 * Set to the current milliseconds on every handled packet and reset to 0 by clearState.
	 */
	public long lastReceiveTime;
	private boolean running;
	private MyOutputStream packetWriter;
	private OutputStream outputStream;
	private MyStream input;
	private StreamConnection connection;
	private MyCanvas canvas;
	private Thread listenerThread;
	private Thread loopThread;
	/**
	 * The handshake between writer threads and the loop thread: true means buf holds a complete
	 * body that has not been sent yet.
	 */
	private volatile boolean sendPending;
	/**
	 * Set when an action 2 packet arrives, cleared by onResponse, and read by other classes
	 * through isWaiting.
	 */
	private boolean waiting;
	private Object lock;
	/**
	 * Counts 100 ms sleeps with nothing to send. Once it reaches 10, a keep-alive is sent and the
	 * counter restarts.
	 */
	private int idleCount;

	public PacketConnection(MyCanvas canvas) {
		super(100);
		this.lastReceiveTime = 0L;
		this.running = false;
		this.sendPending = false;
		this.lock = new Object();
		this.idleCount = 0;
		this.canvas = canvas;
		// packetWriter wraps this object, so every value it writes is appended to buf.
		this.packetWriter = new MyOutputStream(this);
	}

	public void start()
	  throws IOException
	{
		// running is set before the thread starts so the loop condition is true on its first
		// check. Opening the connection happens on the new thread, so start does not block the
		// caller.
		this.running = true;
		this.loopThread = new Thread(this);
		this.loopThread.start();
	}

	public void clearState() {
		this.lastReceiveTime = 0L;
		// Clearing running makes run leave its loop at the next check and close the streams. The
		// threads are dropped without being joined.
		this.running = false;
		this.listenerThread = null;
		this.loopThread = null;
	}

	// Empty length-prefixed packet of type 0, used as a keep-alive ping
	private void sendKeepAlive(OutputStream out)
	  throws IOException
	{
		// The first two bytes are the big-endian length 2, the last two the type short 0, the same
		// framing run uses for buffered bodies.
		out.write(0);
		out.write(2);
		out.write(0);
		out.write(0);
		out.flush();
	}

	public void run() {
		try {
			// Any failure to open the connection lands in the catch below, like any later write
			// failure.
			this.connection = ((StreamConnection)Connector.open(
					Main.getString(285), Connector.READ_WRITE));
			this.outputStream = this.connection.openOutputStream();
			this.listenerThread = new Thread(new PacketListener(this));
			this.listenerThread.start();
			this.canvas.game.locked = false;
			while (this.running)
			{
				if (!this.sendPending) {
					if (this.idleCount >= 10) {
						sendKeepAlive(this.outputStream);
						this.idleCount = 0;
					}
					try {
						Thread.sleep(100L);
					} catch (Exception ignored) {
					}
					// With nothing pending, ten passes raise the counter to 10, and the eleventh
					// pass sends the keep-alive before sleeping. That is one keep-alive about
					// every second of idle time.
					this.idleCount += 1;
				}
				// Checked again after the sleep, so a body marked during the sleep is sent in the
				// same pass.
				if (this.sendPending) {
					// Two-byte big-endian length followed by the buffered packet
					this.outputStream.write(this.count >> 8 & 0xFF);
					// For a 300-byte body this writes 1 then 44 (300 = 1 * 256 + 44). Only the low
					// 16 bits of count are sent.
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
			ex.printStackTrace();

			// Any exception in the loop, including a failed open, ends the game and opens menu 32
			// before the cleanup below.
			this.canvas.leaveGame();
			this.canvas.game.openMenu(32, null);
		}
		// The cleanup runs whether the loop ended normally or by exception. The null checks cover
		// a failure before the streams existed.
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

	/**
	 * Holding Game.instance keeps these state changes from interleaving with other code that locks
	 * the same monitor.
	 */
	private void handleMessage(MyStream in)
	  throws Exception
	{
		synchronized (Game.instance)
		{
			// Updated before the type is read, so every packet, including a pong, counts as
			// received.
			this.lastReceiveTime = System.currentTimeMillis();
			short type = in.readShort();
			switch (type)
			{
			case 6:
				this.canvas.game.challengerId = in.readInt();
				this.canvas.game.challengerName = in.readUTF();
				this.canvas.game.challengerLevel = in.readShort();
				this.canvas.game.lines = new String[2];
				this.canvas.game.openMenu(29, null);
				break;
			case 8:
				// The reply is sent with busyFlag false, so game.locked is cleared.
				sendMessage(12, 0, null, false, false);

				this.canvas.lobbyWanted = true;
				break;
			case 3:
				// The count is checked against every target array before any row is written. An
				// oversized or negative count throws IOException and leaves the rows unchanged.
				int count = in.readShort();
				checkCount(count, this.canvas.game.playerIds.length);
				checkCount(count, this.canvas.game.rowNames.length);
				checkCount(count, this.canvas.game.rowNumbers.length);
				checkCount(count, this.canvas.game.rowTexts.length);
				for (int k = 0; k < count; k++) {
					this.canvas.game.playerIds[k] = in.readInt();
					this.canvas.game.rowNames[k] = in.readUTF();
					this.canvas.game.rowNumbers[k] = in.readByte();
					this.canvas.game.rowTexts[k] = Main
							.getString(in.readShort());
				}

				// Without lobbyWanted the rows are stored but no menu opens.
				if (this.canvas.lobbyWanted) {
					this.canvas.inLobby = true;
					this.canvas.game.openMenu(25, null);
					this.canvas.game.setLineCount(count);
				}
				break;
			case 4:
				this.canvas.game.profileId = in.readInt();
				this.canvas.game.playerName = in.readUTF();
				this.canvas.game.playerLevel = in.readByte();
				this.canvas.game.playerTitle = Main.getString(in
						.readShort());
				this.canvas.game.playerWins = in.readShort();
				this.canvas.game.playerScore = in.readShort();
				this.canvas.game.playerRank = in.readInt();

				this.canvas.game.openMenu(26, null);
				break;
			case 0:
				System.out.println("PONG");
				break;
			case 2:
				Game.userId = in.readInt();
				Game.userWins = in.readShort();
				Game.userScore = in.readShort();
				Game.userName = in.readUTF();

				Main.saveUserInfo();
				// If this reply fails to send, the failure is dropped, lobbyWanted left as it was.
				try {
					// This send runs while Game.instance is held and may block in waitForSend
					// until the loop thread has sent the previous body.
					sendMessage(12, 0, null, false, true);

					this.canvas.lobbyWanted = true;
				} catch (Exception ignored) {
				}
				break;
			case 1:
				count = in.readShort();
				checkCount(count, this.canvas.game.rowNames.length);
				checkCount(count, this.canvas.game.rowNumbers.length);
				checkCount(count, this.canvas.game.rowTotals.length);
				for (int j = 0; j < count; j++) {
					this.canvas.game.rowNames[j] = in.readUTF();
					this.canvas.game.rowNumbers[j] = in.readShort();
					this.canvas.game.rowTotals[j] = in.readShort();
				}
				this.canvas.game.openMenu(22, null);
				this.canvas.game.setLineCount(count);
				break;
			case 5:
				count = in.readShort();
				checkCount(count, this.canvas.game.mapIds.length);
				checkCount(count, this.canvas.game.rowTexts.length);
				checkCount(count, this.canvas.game.mapRows.length);
				checkCount(count, this.canvas.game.mapCols.length);
				for (int m = 0; m < count; m++) {
					this.canvas.game.mapIds[m] = in.readInt();
					this.canvas.game.rowTexts[m] = Main
							.getString(in.readShort());
					this.canvas.game.mapRows[m] = in.readShort();
					this.canvas.game.mapCols[m] = in.readShort();
				}

				this.canvas.game.openMenu(28, null);
				this.canvas.game.setLineCount(count);
				break;
			case 7:
				// A set withdrawn flag suppresses one type 13 reply and is then cleared.
				if (!this.canvas.withdrawn)
					sendMessage(13, this.canvas.game.playerRank, null, true, true);
				else
					this.canvas.withdrawn = false;
				break;
			case -1:
				count = in.readShort();
				String[] messages = null;

				// Counts 1 to 5 pick string groups 136 to 140. Any other count leaves messages
				// null, so menu 16 opens with null lines.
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

				this.canvas.game.lines = messages;
				this.canvas.game.openMenu(16, null);
				break;
			case 9:
				this.canvas.game.openMenu(26, null);
				break;
			case 10:
				Game.playMode = 1;

				// The random generator is seeded from the packet before the map is loaded from the
				// same stream, so the seed must come first in the body.
				Main.setRnd(in.readLong());
				this.canvas.game.map.loadTiledMap(in, false, null);

				this.canvas.game.currentUnit = this.canvas.game.map.m_selectedFigure;
				this.canvas.game.map.scrollToObject(
						((Figure)this.canvas.game.map.m_selectable
								.firstElement()).position, true);
				// The side that does not move first sends action 0 and opens menu 15. The other
				// side opens menu 15 when action 0 arrives.
				if (!this.canvas.game.movesFirst) {
					sendAction(0, 0, 0, false);
					this.canvas.game.openMenu(15, null);
				}
				break;
			case 11:
				short action = in.readShort();
				switch (action) {
				case 0:
					if (this.canvas.game.movesFirst) {
						this.canvas.game.openMenu(15, null);
					}
					break;
				case 1:
					this.canvas.countTurn();

					this.canvas.game.map.refreshPlayerPath();

					this.canvas.game.map.resetFigures();
					this.canvas.updateCursorAction();

					this.canvas.game.handleAction(1);
					break;
				case 2:
					// Marks this side as waiting until onResponse clears it. Then the unit, target
					// cell and unit bytes are read in the order sendUnit writes them.
					this.waiting = true;
					this.canvas.remoteUnit = this.canvas.game.map
							.findFigure(in.readShort());
					this.canvas.remoteTarget = new Position();
					this.canvas.remoteTarget.read(in);

					this.canvas.remoteIndex = in.readByte();
					this.canvas.remoteUnit.itemIndex = in.readByte();
					this.canvas.remoteUnit.weaponCount = in.readByte();
					this.canvas.remoteUnit.paths[0].removeAllElements();
					if ((this.canvas.remoteUnit != null)
							&& (!GameMap.isFogged(this.canvas.game.map.m_cells[this.canvas.remoteUnit.position.x][this.canvas.remoteUnit.position.y])))
					{
						this.canvas.game.map.scrollToObject(
								this.canvas.remoteUnit.position, true);
					}
					this.canvas.stepState = 5;
					this.canvas.game.action = 6;
					break;
				case 3:
					Figure unit = this.canvas.game.map
							.findFigure(in.readShort());

					// The boolean selects the stat: true raises stamina, false raises skill.
					if (in.readBoolean())
						unit.raiseStamina();
					else
						unit.raiseSkill();
					break;
				case 4:
					unit = this.canvas.game.map
							.findFigure(in.readShort());
					// The short is an item index when the boolean is true (drop), otherwise the id
					// of the map object to pick up.
					count = in.readShort();

					if (in.readBoolean()) {
						unit.itemIndex = count;

						unit.dropItem(this.canvas.game.map);
					} else {
						MapObject target = this.canvas.game.map.findObject(count);

						unit.pickUp(this.canvas.game.map, target);
					}
					break;
				case 5:
					unit = this.canvas.game.map
							.findFigure(in.readShort());
					unit.heal(in.readShort());
					break;
				}
				break;
			case 12:
				// Stores the result, switches the game to action 8 and stops both the level and
				// the in-game flag.
				this.canvas.game.result = in.readByte();

				this.canvas.game.action = 8;

				this.canvas.game.map.m_levelRunning = false;
				this.canvas.game.inGame = false;
			}
		}
	}

	private static void checkCount(int count, int length)
	  throws IOException
	{
		// Valid counts run from 0 to length inclusive, so a count equal to the array length is
		// accepted.
		if (count < 0 || count > length)
			throw new IOException("Invalid element count: " + count);
	}

	public synchronized void sendMessage(int type, int value,
			String text, boolean flag, boolean busyFlag)
	  throws IOException
	{
		// game.locked is set before the wait, so it changes even while an earlier packet is still
		// pending.
		this.canvas.game.locked = busyFlag;
		// Blocks until the previous packet is sent. The send methods hold this monitor, so two
		// bodies never share the buffer.
		waitForSend();
		this.packetWriter.writeShort(type);
		// Body layout: the type short, an int value for the listed types, UTF text for type 3, and
		// a boolean for type 13. For example, type 13 gives 2 + 4 + 1 = 7 bytes.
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
			// Every type 12 send also marks the lobby as wanted and records the poll time.
			this.canvas.lobbyWanted = true;
			this.canvas.lobbyPollTime = System.currentTimeMillis();
		}
		// Marking comes last, after the whole body is in buf, so the loop thread never sends a
		// partial body.
		markPending();
	}

	/**
	 * Type 14 body: action, unit id, cell's fields, then value and two unit bytes.
	 */
	public synchronized void sendUnit(int action, Figure unit, Position cell, int value)
	  throws IOException
	{
		waitForSend();
		this.packetWriter.writeShort(14);
		this.packetWriter.writeShort(action);
		this.packetWriter.writeShort(unit.id);

		// A null cell is replaced by a new Position so its fields are always present in the body.
		if (cell == null) {
			cell = new Position();
		}
		cell.write(this.packetWriter);
		// Written as a single byte, so only the low 8 bits of value reach the body.
		this.packetWriter.writeByte(value);
		this.packetWriter.writeByte(unit.itemIndex);
		this.packetWriter.writeByte(unit.weaponCount);
		markPending();
	}

	public synchronized void sendAction(int action, int arg1, int arg2,
			boolean flag)
	  throws IOException
	{
		// Uses the same type 14 packet as sendUnit. Action 4 gives type, action, arg1, arg2 and
		// flag: 2 + 2 + 2 + 2 + 1 = 9 bytes. Actions without a listed case send only the 4-byte
		// header.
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
	 * Polls every 100 ms and ignores interrupts, so it returns only once the loop thread clears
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
		this.sendPending = true;
	}

	public void onResponse() {
		// Clears waiting before waking every thread blocked on lock, so they see the new value
		// when they resume.
		this.waiting = false;
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}

	/**
	 * The static helpers give other classes access to private state through an explicit instance.
	 * setInput returns the stream it stored.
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
