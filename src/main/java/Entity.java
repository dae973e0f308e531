/*
 * Holds one game entity whose kind byte decides which other fields matter: a patrol route, a
 * single position, a target team or a follow id, plus a minimum score kept for every kind. write
 * and read turn it into bytes and back through MyOutputStream and MyStream. nextPosition walks the
 * patrol route that read fills for kind 1.
 */
import java.io.IOException;

public class Entity {
  public byte kind;
  public Position position;
  public Position[] positions;
  public byte targetTeam;
  public short followId;
  public int minScore;
  /**
   * Index into positions of the current waypoint; starts at 0 and wraps to 0 past the end.
   */
  public byte patrolIndex;

  public Entity() {
    patrolIndex = 0;
  }

  /**
   * Layout: kind byte, a kind-specific part, then minScore for every kind; read must follow the
   * same order.
   */
  public void write(MyOutputStream dout) throws IOException {
    dout.writeByte(kind);
    // Kinds outside 1 to 5 put nothing between the kind byte and minScore.
    switch (kind) {
    case 1:
      // The route length goes out as one byte and read sizes the array from readByte, so lengths
      // from 0 to 127 survive the round trip.
      dout.writeByte(positions.length);
      for (int i = 0; i < positions.length; i++)
        positions[i].write(dout);
      break;

    case 2:
      position.write(dout);
      break;

    case 3:
    case 4:
      dout.writeByte(targetTeam);
      break;

    case 5:
      dout.writeShort(followId);
      break;
    }
    dout.writeInt(minScore);
  }

  public void read(MyStream din) throws IOException {
    kind = din.readByte();
    switch (kind) {
    case 1:
      positions = new Position[din.readByte()];
      for (int i = 0; i < positions.length; i++) {
        positions[i] = new Position();
        positions[i].read(din);
      }
      break;

    case 2:
      position = new Position();
      position.read(din);
      break;

    case 3:
    case 4:
      targetTeam = din.readByte();
      break;

    case 5:
      followId = din.readShort();
      break;
    }
    minScore = din.readInt();
  }

  /**
   * Needs a route (kind 1). On reaching the current waypoint it moves to the next one and wraps;
   * with three waypoints, patrolIndex 2 and position equal to positions[2], the index goes to 3,
   * resets to 0, and positions[0] is returned.
   */
  public Position nextPosition(Position position) {
    if (positions[patrolIndex].equals(position)) {
      patrolIndex++;
      if (patrolIndex >= positions.length)
        patrolIndex = 0;
    }
    return positions[patrolIndex];
  }
}
