/*
 * Adds writeStringArray to DataOutputStream: a short count, then each string through writeUTF, the
 * layout MyStream.readStringArray reads.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MyOutputStream extends DataOutputStream {

  public MyOutputStream(OutputStream out) {
    super(out);
  }

  public void writeStringArray(String[] v) throws IOException {
    this.writeShort(v.length);
    for (short i = 0; i < v.length; i++)
      writeUTF(v[i]);
  }
  
}
