/*
 * Adds array readers to DataInputStream, each starting with a signed short length read by
 * readShort. readStringArray reads the layout MyOutputStream.writeStringArray writes, with a short
 * count followed by writeUTF strings.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyStream extends DataInputStream {

  public MyStream(InputStream inputstream) {
    super(inputstream);
  }

  /**
   * A short count, then that many shorts; a count of 0 gives an empty array.
   */
  public short[] readShortArray() throws IOException {
    short len = readShort();
    short[] arr = new short[len];
    for (short i = 0; i < len; i++)
      arr[i] = readShort();
    return arr;
  }

  public String[] readStringArray() throws IOException {
    short len = readShort();
    String[] arr = new String[len];
    for (short i = 0; i < len; i++)
      arr[i] = readUTF();
    return arr;
  }

  /**
   * Two short dimensions, then rows * cols values row by row; a 2 x 3 array takes 4 + 12 bytes.
   */
  public short[][] read2Dshort() throws IOException {
    short rows = readShort();
    short cols = readShort();
    short values[][] = new short[rows][cols];
    for (short i = 0; i < rows; i++)
      for (short j = 0; j < cols; j++)
        values[i][j] = readShort();
    return values;
  }
  
}
