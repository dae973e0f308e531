import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Build step, not part of the game: packs the text resources into the binary layouts the game
 * reads. Usage: java Pack.java SOURCE_DIR OUTPUT_DIR
 *
 * SOURCE_DIR/strings.txt holds one entry per line, "id text" for a string (Main.getString) or
 * "id |a|b|c" for a list of strings (Main.getStrings); blank lines and lines starting with # are
 * skipped. It becomes OUTPUT_DIR/resources.bin: an int resource count, an int blob size, then the
 * blob, which opens with count + 1 int offsets relative to the end of that table.
 *
 * Each SOURCE_DIR/maps/NAME.txt becomes OUTPUT_DIR/NAME.png in the layout GameMap.loadTiledMap
 * reads: rows and columns, the cells, the mission text, the gates (Gate.read), the units
 * (Figure.readBase) and the objects on the ground (MapObject.readList). A map file holds:
 * - "mission ID": the string list shown before the map;
 * - cell rows, one line per x and one character per y: "." floor, "," floor (second frame),
 *   "#" wall (blocks moves and sight), "o" crate (blocks moves, not sight);
 * - "gate", "unit", and the objects "kit", "obstacle" and "weapon", each with key=value fields
 *   (a key alone means true); object lines indented under a unit are carried by it.
 */
public class Pack
{
	public static void main(String[] args) throws IOException
	{
		File source = new File(args[0]);
		File output = new File(args[1]);
		output.mkdirs();
		TreeMap<Integer, byte[]> table = new TreeMap<>();
		for (String line : Files.readAllLines(new File(source, "strings.txt").toPath(), StandardCharsets.UTF_8))
		{
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			int space = line.indexOf(' ');
			table.put(Integer.valueOf(line.substring(0, space)), entry(line.substring(space + 1)));
		}
		Files.write(new File(output, "resources.bin").toPath(), resources(table));
		File[] maps = new File(source, "maps").listFiles();
		for (int i = 0; maps != null && i < maps.length; i++)
			Files.write(new File(output, maps[i].getName().replace(".txt", ".png")).toPath(), map(maps[i]));
	}

	static final String CELLS = ".,o#";
	static final short[] CODES = { 0, 16, 32, 36 };

	static byte[] map(File file) throws IOException
	{
		List<String> rows = new ArrayList<>();
		List<Map<String, String>> gates = new ArrayList<>();
		List<Map<String, String>> units = new ArrayList<>();
		List<List<Map<String, String>>> carried = new ArrayList<>();
		List<Map<String, String>> ground = new ArrayList<>();
		int mission = 0;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			if (line.matches("[.,o#]+"))
				rows.add(line);
			else if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			else if (line.startsWith("mission "))
				mission = Integer.parseInt(line.substring(8).trim());
			else
			{
				Map<String, String> record = record(line);
				if (record.get("").equals("gate"))
					gates.add(record);
				else if (record.get("").equals("unit"))
				{
					units.add(record);
					carried.add(new ArrayList<Map<String, String>>());
				}
				else if (Character.isWhitespace(line.charAt(0)))
					carried.get(carried.size() - 1).add(record);
				else
					ground.add(record);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(rows.size());
		out.writeByte(rows.get(0).length());
		out.writeShort(rows.size());
		out.writeShort(rows.get(0).length());
		for (String row : rows)
			for (int y = 0; y < row.length(); y++)
				out.writeShort(CODES[CELLS.indexOf(row.charAt(y))]);
		out.writeInt(mission);
		out.writeShort(gates.size());
		for (Map<String, String> gate : gates)
			gate(out, gate);
		out.writeShort(units.size());
		for (int i = 0; i < units.size(); i++)
		{
			Map<String, String> unit = units.get(i);
			base(out, unit);
			out.writeByte(number(unit, "stamina", 0));
			out.writeByte(number(unit, "skill", 0));
			out.writeByte(number(unit, "sight", 0));
			out.writeBoolean(unit.containsKey("player"));
			out.writeByte(number(unit, "team", 0));
			out.writeByte(number(unit, "worth", 0));
			objects(out, carried.get(i));
			ai(out, unit);
		}
		objects(out, ground);
		return bytes.toByteArray();
	}

	/** A line's first word under the key "", then its key=value words; a key alone is "true". */
	static Map<String, String> record(String line)
	{
		String[] words = line.trim().split("\\s+");
		Map<String, String> record = new HashMap<>();
		record.put("", words[0]);
		for (int i = 1; i < words.length; i++)
		{
			int eq = words[i].indexOf('=');
			record.put(eq < 0 ? words[i] : words[i].substring(0, eq), eq < 0 ? "true" : words[i].substring(eq + 1));
		}
		return record;
	}

	static int number(Map<String, String> record, String key, int otherwise)
	{
		return record.containsKey(key) ? Integer.parseInt(record.get(key)) : otherwise;
	}

	static void position(DataOutputStream out, String at) throws IOException
	{
		String[] xy = (at == null ? "-1,-1" : at).split(",");
		out.writeByte(Integer.parseInt(xy[0]));
		out.writeByte(Integer.parseInt(xy[1]));
	}

	static void shorts(DataOutputStream out, String list) throws IOException
	{
		String[] values = list == null ? new String[0] : list.split(",");
		out.writeShort(values.length);
		for (String value : values)
			out.writeShort(Integer.parseInt(value));
	}

	/** The fields Gate.read reads, each only for the kinds and types that carry it. */
	static void gate(DataOutputStream out, Map<String, String> gate) throws IOException
	{
		int kind = number(gate, "kind", 0);
		int type = number(gate, "type", 0);
		out.writeShort(number(gate, "id", 0));
		out.writeByte(kind);
		out.writeInt(number(gate, "text", -1));
		out.writeByte(type);
		if (kind == 1)
		{
			out.writeShort(number(gate, "needs", -1));
			out.writeByte(number(gate, "map", -1));
			out.writeShort(number(gate, "then", -1));
		}
		if (type == 1 || type == 3 || type == 5 || type == 11)
			position(out, gate.get("at"));
		if (type == 2 || type == 6)
			out.writeBoolean(gate.containsKey("all"));
		if (type == 2 || type == 3 || type == 5 || type == 6 || type == 9 || type == 10 || type == 11)
			shorts(out, gate.get("units"));
		if (type == 4 || type == 11)
			out.writeShort(number(gate, "item", 0));
		if (type == 7 || type == 8 || type == 9 || type == 10)
			out.writeShort(number(gate, "value", 0));
		if (type == 9 || type == 10)
			out.writeByte(number(gate, "pay", 0));
	}

	/** MapObject.writeBase's fields. */
	static void base(DataOutputStream out, Map<String, String> object) throws IOException
	{
		position(out, object.get("at"));
		out.writeShort(number(object, "id", 0));
		out.writeByte(number(object, "frame", 0));
		out.writeInt(number(object, "name", 0));
	}

	/** A list as MapObject.readList reads it: kit 2, obstacle 3, weapon 4. */
	static void objects(DataOutputStream out, List<Map<String, String>> objects) throws IOException
	{
		out.writeShort(objects.size());
		for (Map<String, String> object : objects)
		{
			String kind = object.get("");
			out.writeByte(kind.equals("kit") ? 2 : kind.equals("obstacle") ? 3 : 4);
			base(out, object);
			if (kind.equals("kit"))
			{
				out.writeShort(number(object, "heal", 0));
				out.writeByte(number(object, "mode", 1));
				out.writeInt(number(object, "text", 0));
			}
			else if (kind.equals("obstacle"))
			{
				out.writeBoolean(object.containsKey("active"));
				out.writeBoolean(object.containsKey("passable"));
				out.writeBoolean(object.containsKey("blocking"));
			}
			else
			{
				out.writeByte(number(object, "mode", 1));
				out.writeInt(number(object, "text", 0));
				out.writeByte(number(object, "accuracy", 0));
				out.writeByte(number(object, "cost", 0));
				out.writeShort(number(object, "damage", 0));
				out.writeByte(number(object, "range", 0));
			}
		}
	}

	/**
	 * Entity.read's fields from "ai=patrol/X,Y/X,Y..." (kind 1), "guard/X,Y" (2), "chase/TEAM" (3),
	 * "weakest/TEAM" (4) or "follow/ID" (5), none by default, and "plan=N", the score a planned
	 * attack must beat.
	 */
	static void ai(DataOutputStream out, Map<String, String> unit) throws IOException
	{
		String[] ai = unit.getOrDefault("ai", "none").split("/");
		int kind = Arrays.asList("none", "patrol", "guard", "chase", "weakest", "follow").indexOf(ai[0]);
		out.writeByte(kind);
		if (kind == 1)
			out.writeByte(ai.length - 1);
		for (int i = 1; i < ai.length; i++)
			if (kind == 1 || kind == 2)
				position(out, ai[i]);
			else if (kind == 5)
				out.writeShort(Integer.parseInt(ai[i]));
			else
				out.writeByte(Integer.parseInt(ai[i]));
		out.writeInt(number(unit, "plan", 0));
	}

	/** A string as its UTF-8 bytes; a list as a short count, then each as a short length and bytes. */
	static byte[] entry(String text) throws IOException
	{
		if (!text.startsWith("|"))
			return text.getBytes(StandardCharsets.UTF_8);
		String[] items = text.substring(1).split("\\|", -1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(items.length);
		for (String item : items)
		{
			byte[] utf = item.getBytes(StandardCharsets.UTF_8);
			out.writeShort(utf.length);
			out.write(utf);
		}
		return bytes.toByteArray();
	}

	static byte[] resources(TreeMap<Integer, byte[]> table) throws IOException
	{
		int count = table.lastKey() + 1;
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		DataOutputStream offsets = new DataOutputStream(blob);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int id = 0; id <= count; id++)
		{
			offsets.writeInt(data.size());
			if (table.containsKey(id))
				data.write(table.get(id));
		}
		data.writeTo(blob);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeInt(count);
		out.writeInt(blob.size());
		blob.writeTo(out);
		return file.toByteArray();
	}
}
