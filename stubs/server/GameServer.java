/*
 * Stand-in for the game's online server, which can't be had. Written from the client's side of
 * the protocol alone (PacketConnection, h, MyInputStream, the menus that send): it keeps players
 * and games in memory and listens on loopback only.
 *
 * Client to server: a 2-byte length, then a body: a short type and its fields.
 * Server to client: lowercase hex digit pairs of a short length and a body that
 * PacketConnection.handleMessage reads by type.
 *
 * Usage: java server.GameServer [port], 7700 by default (string 285 of the game's table).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer
{
	/** String ids of the game's table: a player's status in the lobby, titles, map names. */
	static final int READY = 332, PLAYING = 333, ROOKIE = 334, VETERAN = 335, VILLAGE = 330;
	/** The maps offered for online play: the game's own map files. */
	static final String[] MAPS = { "/map0.png" };

	final Map<Integer, Player> players = new LinkedHashMap<Integer, Player>();
	final List<Game> games = new ArrayList<Game>();
	final Random random = new Random();

	static class Player
	{
		int id, wins, games;
		String name;
		Client client;
	}

	static class Game
	{
		Client first, second;
		int map, turn = 1;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7700;
		new GameServer().serve(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
	}

	void serve(ServerSocket server) throws IOException
	{
		System.out.println("Game server stand-in on " + server.getLocalSocketAddress());
		while (true)
		{
			final Client client = new Client(server.accept());
			new Thread(client).start();
		}
	}

	class Client implements Runnable
	{
		final Socket socket;
		final OutputStream out;
		Player player;
		Game game;
		/** Whom this client challenged; who challenged it, and whether it accepted. */
		Client challenged, challenger;
		boolean accepted;

		Client(Socket socket) throws IOException
		{
			this.socket = socket;
			out = socket.getOutputStream();
		}

		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true)
				{
					byte[] body = new byte[in.readUnsignedShort()];
					in.readFully(body);
					synchronized (GameServer.this)
					{
						handle(new DataInputStream(new java.io.ByteArrayInputStream(body)), body);
					}
				}
			}
			catch (IOException gone)
			{
			}
			synchronized (GameServer.this)
			{
				leave();
			}
		}

		/** Sends one message: a short type, then the fields written by the given body. */
		void send(int type, byte[] fields)
		{
			try
			{
				ByteArrayOutputStream packet = new ByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(packet);
				data.writeShort(2 + fields.length);
				data.writeShort(type);
				data.write(fields);
				StringBuilder hex = new StringBuilder();
				for (byte b : packet.toByteArray())
					hex.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
				out.write(hex.toString().getBytes("US-ASCII"));
				out.flush();
			}
			catch (IOException gone)
			{
			}
		}

		void error(int code) throws IOException
		{
			send(-1, new Fields().writeShort(code).bytes());
		}

		void handle(DataInputStream in, byte[] body) throws IOException
		{
			int type = in.readShort();
			if (type == 0)
				send(0, new byte[0]);
			else if (type == 1)
			{
				Fields list = new Fields().writeShort(games.size());
				for (Game g : games)
					list.writeUTF(g.first.player.name + "-" + g.second.player.name).writeShort(g.turn).writeShort(g.map);
				send(1, list.bytes());
			}
			else if (type == 2)
			{
				Player known = players.get(in.readInt());
				if (known == null)
					error(1);
				else
					login(known);
			}
			else if (type == 3)
			{
				Player named = new Player();
				named.name = in.readUTF();
				if (find(named.name) != null)
					error(2);
				else
				{
					named.id = players.size() + 1;
					players.put(named.id, named);
					login(named);
				}
			}
			else if (player == null)
				error(1);
			else if (type == 12)
			{
				// Not while a challenge is open or a game runs: the list would replace that screen.
				if (game != null || challenger != null)
					return;
				List<Player> online = new ArrayList<Player>();
				for (Player p : players.values())
					if (p.client != null && p != player)
						online.add(p);
				Fields list = new Fields().writeShort(online.size());
				for (Player p : online)
					list.writeInt(p.id).writeUTF(p.name).writeByte(level(p)).writeShort(p.client.game != null ? PLAYING : READY);
				send(3, list.bytes());
			}
			else if (type == 4)
			{
				Player p = players.get(in.readInt());
				if (p == null)
					error(3);
				else
					send(4, profile(p));
			}
			else if (type == 5)
				send(5, maps());
			else if (type == 8)
			{
				Player p = players.get(in.readInt());
				if (p == null || p.client == null || p == player || p.client.game != null || p.client.challenger != null)
				{
					error(p == player ? 5 : 3);
					return;
				}
				challenged = p.client;
				challenged.challenger = this;
				challenged.accepted = false;
				challenged.send(6, new Fields().writeInt(player.id).writeUTF(player.name).writeShort(level(player)).bytes());
			}
			else if (type == 7 || type == 9)
				withdraw();
			else if (type == 10)
			{
				if (challenger == null || challenger.player.id != in.readInt())
				{
					error(3);
					return;
				}
				accepted = true;
				challenger.send(7, new byte[0]);
			}
			else if (type == 11)
			{
				if (challenger == null)
					return;
				Client c = challenger;
				c.challenged = null;
				challenger = null;
				c.send(9, new byte[0]);
				send(4, profile(c.player));
			}
			else if (type == 13)
			{
				in.readInt();
				// The challenger confirms that it still waits: the challenged player picks the map.
				if (in.readBoolean() && challenged != null && challenged.accepted)
					challenged.send(5, maps());
			}
			else if (type == 6)
				start(in.readInt());
			else if (type == 14)
			{
				if (game == null)
				{
					error(4);
					return;
				}
				if (in.readShort() == 1)
					game.turn++;
				opponent().send(11, java.util.Arrays.copyOfRange(body, 2, body.length));
			}
			else if (type == 15 && game != null)
			{
				Client other = opponent();
				player.wins++;
				finish();
				send(12, new Fields().writeByte(1).bytes());
				other.send(12, new Fields().writeByte(2).bytes());
			}
		}

		void login(Player p) throws IOException
		{
			player = p;
			player.client = this;
			send(2, new Fields().writeInt(player.id).writeShort(player.wins).writeShort(score(player)).writeUTF(player.name).bytes());
		}

		Client opponent()
		{
			return game.first == this ? game.second : game.first;
		}

		/** Starts the accepted challenge on a map: this player, who chose it, moves first. */
		void start(int map) throws IOException
		{
			if (!accepted || challenger == null || map < 0 || map >= MAPS.length)
			{
				error(5);
				return;
			}
			game = challenger.game = new Game();
			game.first = this;
			game.second = challenger;
			game.map = map;
			games.add(game);
			challenger.challenged = null;
			challenger = null;
			accepted = false;
			long seed = random.nextLong();
			byte[] file = read(MAPS[map]);
			send(10, new Fields().writeLong(seed).write(side(file, 0)).bytes());
			game.second.send(10, new Fields().writeLong(seed).write(side(file, 1)).bytes());
		}

		void finish()
		{
			Game game = this.game;
			game.first.player.games++;
			game.second.player.games++;
			games.remove(game);
			game.first.game = null;
			game.second.game = null;
		}

		void withdraw()
		{
			if (challenged != null)
			{
				challenged.challenger = null;
				challenged.send(8, new byte[0]);
				challenged = null;
			}
			if (challenger != null)
			{
				challenger.challenged = null;
				challenger.send(9, new byte[0]);
				challenger = null;
			}
		}

		void leave()
		{
			try
			{
				withdraw();
				if (game != null)
				{
					Client other = opponent();
					finish();
					other.error(3);
				}
				if (player != null && player.client == this)
					player.client = null;
				socket.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	Player find(String name)
	{
		for (Player p : players.values())
			if (p.name.equals(name))
				return p;
		return null;
	}

	static int level(Player p)
	{
		return 1 + p.wins / 3;
	}

	static int score(Player p)
	{
		return 10 * p.wins;
	}

	byte[] profile(Player p) throws IOException
	{
		int rank = 1;
		for (Player other : players.values())
			if (other.wins > p.wins)
				rank++;
		return new Fields().writeInt(p.id).writeUTF(p.name).writeByte(level(p)).writeShort(level(p) > 1 ? VETERAN : ROOKIE)
			.writeShort(p.wins).writeShort(score(p)).writeInt(rank).bytes();
	}

	/** Per map: its id, its name's string id, its rows and columns. */
	byte[] maps() throws IOException
	{
		Fields list = new Fields().writeShort(MAPS.length);
		for (int i = 0; i < MAPS.length; i++)
		{
			byte[] file = read(MAPS[i]);
			list.writeInt(i).writeShort(VILLAGE + i).writeShort(file[0]).writeShort(file[1]);
		}
		return list.bytes();
	}

	static byte[] read(String name) throws IOException
	{
		InputStream in = GameServer.class.getResourceAsStream(name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			bytes.write(b);
		in.close();
		return bytes.toByteArray();
	}

	/**
	 * A map file as one side plays it (GameMap.loadTiledMap's layout): side 1 has teams 0 and 1
	 * swapped, each side controls its team 0, and the map's gates give way to one that wins when
	 * every unit of the other side is down.
	 */
	static byte[] side(byte[] file, int side) throws IOException
	{
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(file));
		in.skipBytes(2);
		in.skipBytes(2 * in.readShort() * in.readShort() + 4);
		int gates = file.length - in.available();
		for (int i = in.readShort(); i > 0; i--)
			skipGate(in);
		int units = file.length - in.available();
		Fields unitBytes = new Fields();
		List<Short> others = new ArrayList<Short>();
		int count = in.readShort();
		unitBytes.writeShort(count);
		for (int i = 0; i < count; i++)
		{
			int start = file.length - in.available();
			in.skipBytes(2);
			short id = in.readShort();
			in.skipBytes(11);
			skipObjects(in);
			skipAi(in);
			byte[] unit = java.util.Arrays.copyOfRange(file, start, file.length - in.available());
			int team = unit[13];
			if (side == 1 && team < 2)
				unit[13] = (byte) (team = 1 - team);
			unit[12] = (byte) (team == 0 ? 1 : 0);
			if (team == 1)
				others.add(id);
			unitBytes.write(unit);
		}
		Fields gate = new Fields().writeShort(1).writeShort(1).writeByte(1).writeInt(-1).writeByte(2)
			.writeShort(-1).writeByte(127).writeShort(-1).writeBoolean(true).writeShort(others.size());
		for (short id : others)
			gate.writeShort(id);
		return new Fields().write(java.util.Arrays.copyOfRange(file, 0, gates)).write(gate.bytes()).write(unitBytes.bytes())
			.write(java.util.Arrays.copyOfRange(file, file.length - in.available(), file.length)).bytes();
	}

	/** Skips the fields Gate.read reads. */
	static void skipGate(DataInputStream in) throws IOException
	{
		in.skipBytes(2);
		int kind = in.readByte();
		in.skipBytes(4);
		int type = in.readByte();
		in.skipBytes(kind == 1 ? 5 : 0);
		in.skipBytes(type == 1 || type == 3 || type == 5 || type == 11 ? 2 : 0);
		in.skipBytes(type == 2 || type == 6 ? 1 : 0);
		if (type == 2 || type == 3 || type == 5 || type == 6 || type == 9 || type == 10 || type == 11)
			in.skipBytes(2 * in.readShort());
		in.skipBytes(type == 4 || type == 11 ? 2 : 0);
		in.skipBytes(type >= 7 && type <= 10 ? 2 : 0);
		in.skipBytes(type == 9 || type == 10 ? 1 : 0);
	}

	/** Skips a list as MapObject.readList reads it. */
	static void skipObjects(DataInputStream in) throws IOException
	{
		for (int i = in.readShort(); i > 0; i--)
		{
			int kind = in.readByte();
			in.skipBytes(kind == 0 ? 0 : 9);
			in.skipBytes(kind == 2 ? 7 : kind == 3 ? 3 : kind == 4 ? 10 : 0);
			if (kind == 1)
			{
				in.skipBytes(6);
				skipObjects(in);
				skipAi(in);
			}
		}
	}

	/** Skips the fields Entity.read reads. */
	static void skipAi(DataInputStream in) throws IOException
	{
		int kind = in.readByte();
		in.skipBytes(kind == 1 ? 2 * in.readByte() : kind == 2 || kind == 5 ? 2 : kind == 3 || kind == 4 ? 1 : 0);
		in.skipBytes(4);
	}

	/** A message body under construction. */
	static class Fields
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		Fields writeByte(int v) throws IOException { out.writeByte(v); return this; }
		Fields writeBoolean(boolean v) throws IOException { out.writeBoolean(v); return this; }
		Fields writeShort(int v) throws IOException { out.writeShort(v); return this; }
		Fields writeInt(int v) throws IOException { out.writeInt(v); return this; }
		Fields writeLong(long v) throws IOException { out.writeLong(v); return this; }
		Fields writeUTF(String v) throws IOException { out.writeUTF(v); return this; }
		Fields write(byte[] v) throws IOException { out.write(v); return this; }
		byte[] bytes() { return bytes.toByteArray(); }
	}
}
