/*
 * MapObject holds a map object's position, ids and the fields used by each object kind, and reads
 * and writes lists of these objects. readList reads a short count, then for each element a kind
 * byte: 0 gives a null slot, 1 builds a Figure, 2, 3 and 4 pick the detailed, flagged or extended
 * layout, and any other kind throws IOException. writeList chooses the tag from a null check, then
 * the Figure check, then type. Every layout begins with the base fields, so each read method must
 * keep the same field order as its write method.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Basic class that represents objects
 *             
 */
public class MapObject  {
   
    public Position position = new Position();
    public int animIndex;
    public int id;
    public int type;
    public int power;
    public int mode;
    public int textId;
    public int nameId;
    public boolean active;
    public boolean passable;
    public boolean blocking;
    public byte accuracy;
    public byte cost;
    public byte range;

    /**
     * Kinds 2 and 4 start passable and not blocking. Every other kind keeps the false defaults
     * until readFlagged overwrites them.
     */
    public MapObject(int kind) {

        this.type = kind;
        if (kind != 0) {
            if (kind == 2 || kind == 4) {
                this.blocking = false;
                this.passable = true;
            }
        }

    }

    public static Vector readList(MyStream in) throws IOException {
        short count = in.readShort();
        // The count sets the starting capacity, and the Vector grows by 10 after that. A negative
        // count makes this constructor throw IllegalArgumentException.
        Vector vector = new Vector(count, 10);
        for (int i = 0; i < count; i++) {
            int kind = in.readByte();
            // A zero tag keeps a null slot, so element indexes match the positions in the stream.
            if (kind == 0)
                vector.addElement(null);
            else {
                MapObject obj;
                if (kind == 2) {
                    obj = new MapObject(kind);
                    obj.readDetailed(in);
                } else
                if (kind == 3) {
                    obj = new MapObject(kind);
                    obj.readFlagged(in);
                } else
                if (kind == 1) {
                    // Kind 1 is read as a Figure: its readBase override reads the base fields, then its own.
                    obj = new Figure();
                    obj.readBase(in);
                } else {
                    if (kind != 4)
                        throw new IOException((new StringBuffer()).append("Wrong MapObject type ").append(kind).toString());
                    obj = new MapObject(kind);
                    obj.readExtended(in);
                }
                // The tag byte is stored as type after reading, so even a Figure ends up with type
                // 1.
                obj.type = kind;
                vector.addElement(obj);
            }
        }


        return vector;
    }

    public static void writeList(MyOutputStream out, Vector vector) throws IOException {
        out.writeShort(vector.size());
        for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();) {
            // Every element must be a MapObject or null. Any other element makes this cast throw
            // ClassCastException.
            MapObject obj = (MapObject) enumeration.nextElement();
            if (obj == null)
                out.writeByte(0);
            else
            if (obj instanceof Figure) {
                out.writeByte(1);
                obj.writeBase(out);
            } else
            if (obj.type == 4) {
                out.writeByte(4);
                obj.writeExtended(out);
            } else
            if (obj.type == 3) {
                out.writeByte(3);
                obj.writeFlagged(out);
            } else
            if (obj.type == 2) {
                out.writeByte(2);
                obj.writeDetailed(out);
            } else {
                obj.writeBase(out);
            }
        }

    }

    /**
     * At distance == range the result is power, at distance 0 it is 2 * power. Example: power 50,
     * range 5 and distance 2 give 100 - 20 = 80. range must be non-zero, or the integer
     * division throws ArithmeticException.
     */
    public int scaledPower(int distance) {
        return power * 2 - ((power * distance) / range);
    }

    public int damageFor(int skill, int targetSkill, int night) {
        // This evaluates left to right with integer division. For example, night 1, power 10,
        // accuracy 50, skill 20 and targetSkill 2 give 1 + 10000 / 2 / 500 = 11. Night over 2 makes
        // the product negative, and the result is floored at 0.
        return Math.max(0, 1 + (2 - night) * power * accuracy * skill / targetSkill / 500);
    }

    /**
     * Base layout: x and y as single bytes, id as a short, animIndex as a byte and nameId as an
     * int. writeBase must keep this order.
     */
    public void readBase(MyStream in) throws IOException {
        position.x = in.readByte();
        position.y = in.readByte();
        id = in.readShort();
        animIndex = in.readByte();
        nameId = in.readInt();
    }

    public void writeBase(MyOutputStream out) throws IOException {
        out.writeByte(position.x);
        out.writeByte(position.y);
        out.writeShort(id);
        out.writeByte(animIndex);
        out.writeInt(nameId);
    }

    public void writeFlagged(MyOutputStream out) throws IOException {
        writeBase(out);
        out.writeBoolean(active);
        out.writeBoolean(passable);
        out.writeBoolean(blocking);
    }

    /**
     * The three booleans are read in the order active, passable, blocking, which replaces whatever
     * the constructor set.
     */
    public void readFlagged(MyStream in) throws IOException {
        readBase(in);
        active = in.readBoolean();
        passable = in.readBoolean();
        blocking = in.readBoolean();
    }

    public void writeDetailed(MyOutputStream out) throws IOException {
        writeBase(out);
        out.writeShort(power);
        out.writeByte(mode);
        out.writeInt(textId);
    }

    /**
     * Detailed layout, used for kind 2: base fields, then power as a short, mode as a byte and
     * textId as an int. writeDetailed must write the fields in this same order.
     */
    public void readDetailed(MyStream in) throws IOException {
        readBase(in);
        power = in.readShort();
        mode = in.readByte();
        textId = in.readInt();
    }

    /**
     * The extended layout differs from the detailed one: mode and textId come before accuracy,
     * cost, power and range. It must match readExtended field for field.
     */
    public void writeExtended(MyOutputStream out) throws IOException {
        writeBase(out);
        out.writeByte(mode);
        out.writeInt(textId);
        out.writeByte(accuracy);
        out.writeByte(cost);
        out.writeShort(power);
        out.writeByte(range);
    }

    public void readExtended(MyStream in) throws IOException {
        readBase(in);
        mode = in.readByte();
        textId = in.readInt();
        accuracy = in.readByte();
        cost = in.readByte();
        power = in.readShort();
        range = in.readByte();
    }


  
}
