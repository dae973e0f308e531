import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Build step, not part of the game: packs the text resources into the binary layouts the game
 * reads. Usage: java Pack.java SOURCE_DIR OUTPUT_DIR
 *
 * SOURCE_DIR/strings.txt holds one entry per line, "id text" for a string (Main.getString) or
 * "id |a|b|c" for a list of strings (Main.getStrings); blank lines and lines starting with # are
 * skipped. It becomes OUTPUT_DIR/resources.bin: an int resource count, an int blob size, then the
 * blob, which opens with count + 1 int offsets relative to the end of that table.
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
		write(new File(output, "resources.bin"), resources(table));
	}

	/** A string as its UTF-8 bytes; a list as a short count, then each as a short length and bytes. */
	static byte[] entry(String text) throws IOException
	{
		if (!text.startsWith("|"))
			return text.getBytes(StandardCharsets.UTF_8);
		List<String> items = new ArrayList<>();
		for (String item : text.substring(1).split("\\|", -1))
			items.add(item);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(items.size());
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

	static void write(File file, byte[] bytes) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(bytes);
		}
	}
}
