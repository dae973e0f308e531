/*
 * A mutable integer grid coordinate with copy and assign helpers, bounds and distance checks,
 * direction codes toward another position, and two-byte serialization.
 */
import java.io.IOException;

public class Position {
  public int x;
  public int y;

  /**
   * Binary search that starts at 32768 and halves the step each time. An exact square returns its
   * root, as isqrt(16) returns 4. Otherwise the last probe is returned: for 20, probe 4 goes up to
   * 6, then down to 5, and the loop ends at 5.
   */
  public static int isqrt(int i) {
    if (i <= 0)
      return 0;
    int j = 32768;
    int k = 16384;
    do {
      if (j * j > i)
        j -= k;
      else if (j * j >= i)
        return j;
      else
        j += k;
      k >>= 1;
    } while (k > 0);
    return j;
  }

  public Position() {
  }

  public Position(int _x, int _y) {
    x = _x;
    y = _y;
  }

  public boolean equals(Object obj) {
    if (obj instanceof Position)
      return x == ((Position) obj).x && y == ((Position) obj).y;
    else
      return false;
  }

  public Position set(int _x, int _y) {
    x = _x;
    y = _y;
    return this;
  }

  public Position(Position position) {
    x = position.x;
    y = position.y;
  }

  public Position assign(Position position) {
    x = position.x;
    y = position.y;
    return this;
  }

  /**
   * The value -1, -1 lies outside every grid in isInside.
   */
  public void clear() {
    x = -1;
    y = -1;
  }

  /**
   * x is checked against rows and y against cols.
   */
  public boolean isInside(int rows, int cols) {
    return (x >= 0) && (x < rows) && (y >= 0) && (y < cols);
  }

  public int distanceSquared(Position position) {
    return ((position.x - x) * (position.x - x))
        + ((position.y - y) * (position.y - y));
  }

  /**
   * x is compared first, so a diagonal target gets 2 or 0. The codes are 0 for smaller x, 1 for
   * smaller y, 2 for larger x and 3 for larger y, and an equal position throws.
   */
  public int directionTo(Position position) throws Exception {
    if (position.x > x)
      return 2;
    if (position.x < x)
      return 0;
    if (position.y > y)
      return 3;
    if (position.y < y)
      return 1;
    else
      throw new Exception();
  }

  /**
   * Offsets are mapped through DIRECTION_TABLE indexed by [dx + 1][dy + 1], so dx 1 and dy -1 give
   * table[2][0], which is 4. The same cell, or one more than one step away, throws.
   */
  public int adjacentDirection(Position position) throws Exception {
    int i = (position.x - x) + 1;
    int j = (position.y - y) + 1;
    if (i < 0 || i > 2 || j < 0 || j > 2)
      throw new Exception("Unknown direction");
    int k = DIRECTION_TABLE[i][j];
    if (k < 0)
      throw new Exception("Unknown direction");
    else
      return k;
  }

  private static final int DIRECTION_TABLE[][] = { { 7, 1, 5 },
      { 3, -1, 2 }, { 4, 0, 6 } };

  /**
   * Each coordinate is cut to one byte and read sign-extends it, so values from -128 to 127
   * round-trip.
   */
  public void write(MyOutputStream dout) throws IOException {
    dout.writeByte(x);
    dout.writeByte(y);
  }

  public void read(MyStream din) throws IOException {
    x = din.readByte();
    y = din.readByte();
  }
}
