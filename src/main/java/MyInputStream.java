import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

// Decodes a stream of hex digit pairs into bytes.
public class MyInputStream extends InputStream {

  private InputStream source;
  
  private static String HEX_DIGITS = "0123456789abcdef";
  
  public MyInputStream(InputStream source) {
    this.source = source;
  }

  /**
   * Two hex characters make one byte, high nibble first: "3f" gives 63. Only lowercase digits are
   * recognised, and a lone trailing character reads as end of stream.
   */
  public int read() throws IOException {
    int r = 0;
    int z = this.source.read();
    if (z == -1) return -1;
    r |= HEX_DIGITS.indexOf(z) << 4;
    z = this.source.read();
    if (z == -1) return -1;
    r |= HEX_DIGITS.indexOf(z);
    return r;
  }
  
  /**
   * Fills the whole array or throws EOFException; no partial count is returned.
   */
  public int read(byte[] b) throws IOException {
    int len = b.length;
    for (int i = 0; i < len; i++) {
      int c = read();
      if (c == -1) throw new EOFException();
      b[i] = (byte)(c & 0xFF);
    }
    return len;
  }
  
  public int read(byte[] b, int off, int len) throws IOException {
    for (int i = 0; i < len; i++) {
      int c = read();
      if (c == -1) throw new EOFException();
      b[off+i] = (byte)(c & 0xFF);
    }
    return len;
  }
  
  /**
   * Two source characters per decoded byte, so source counts are halved here and in skip's
   * result, and byte counts are doubled for mark and skip.
   */
  public int available() throws IOException {
    return this.source.available() >> 1;
  }

  public void close() throws IOException {
    this.source.close();
    this.source = null;
  }
  
  public synchronized void mark(int readlimit) {
    this.source.mark(readlimit << 1);
  }

  public boolean markSupported() {
    return this.source.markSupported();
  }

  public synchronized void reset() throws IOException {
    this.source.reset();
  }

  public long skip(long n) throws IOException {
    return this.source.skip(n << 1) >> 1;
  }
  
}
