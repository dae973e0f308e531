/*
 * Starts the game by creating the canvas and serves static helpers for random numbers, vibration,
 * persistence and resources. Options, user info and saved games each live in their own record
 * store, which every method opens and closes within one call. Packed resources from /resources.bin
 * are read into memory on the first getResN call. getBA, getString and getStrings locate data
 * through getResN, and images and sound players are built from resource strings. One looping music
 * player is kept in a field, while sound effects get a new player on each call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet {
  private MyCanvas canvas;
  public static MIDlet midlet;
  public static Display display;
  /**
   * Indexed by sfxIndex, vibraIndex, musicIndex and hintsIndex, and saved as the first records of
   * the options store.
   */
  public static boolean[] options = { true, true, true, true };
  public static byte sfxIndex = 0;
  public static byte vibraIndex = 1;
  public static byte musicIndex = 2;
  public static byte hintsIndex = 3;
  public static final int[] mapNameIds = { 259, 260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 270, 271 };
  private static Random rnd = new Random();
  private static Hashtable stringHashtable = new Hashtable();
  /**
   * -1 until saveGame or getNumRec stores the save store's available bytes.
   */
  public static int freeStorage = -1;
  /**
   * Byte length of the resource getResN found last; getBA sizes its buffer from it, so nothing may
   * call getResN between the two.
   */
  public static int resSize;
  private static boolean isLoad = false;
  private static byte[] resFile;
  private static int numRes = 0;
  /**
   * The music player; startSound(int) replaces it and stopSound closes it and sets it back to
   * null.
   */
  private static Player player = null;

  public Main() {
    midlet = this;
  }

  public void startApp() throws MIDletStateChangeException {
    canvas = new MyCanvas(this);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
  }

  public static void setRnd(long seed) {
    rnd.setSeed(seed);
  }

  public static int getRnd(int a, int b) {
    // Math.abs of a remainder in (-b, b) gives 0 to b - 1, so getRnd(3, 4) returns 3 to 6; for b
    // of 0 or less it returns a.
    return b > 0 ? a + Math.abs(rnd.nextInt() % b) : a;
  }

  public static void nullProc() {
  }

  public static void doVibra(int timeout) {
    if (options[vibraIndex])
      display.vibrate(timeout);
  }

  /**
   * The store is deleted and rebuilt so that the records, each stored as "true" or "false" text,
   * are added in order as ids 1 to 4 for options and 5 onward for hintShown, which loadOptions
   * relies on.
   */
  public static void saveOptions() {
    RecordStore nStore = null;
    try {
      try {
        delRecStore("SHOptions");
        nStore = RecordStore.openRecordStore("SHOptions", true);
        for (int i = 0; i < options.length; i++)
          nStore.addRecord((""+options[i]).getBytes(), 0, (""+options[i]).getBytes().length);
        // hintShown flags follow the fixed flags, starting at record options.length + 1.
        for (int i = 0; i < Game.hintShown.length; i++)
          nStore.addRecord((""+Game.hintShown[i]).getBytes(), 0, (""+Game.hintShown[i]).getBytes().length);
      }
      catch (Exception ex) {
        coseRecordStore(nStore);
      }
      coseRecordStore(nStore);
    }
    catch (Exception ex) {
      coseRecordStore(nStore);
    }
  }

  /**
   * Opening with create set to false throws when the store does not exist, and the catch then
   * writes the current values through saveOptions. Any record text other than "true" loads as
   * false.
   */
  public static void loadOptions() {
    RecordStore nStore = null;
    try {
      nStore = RecordStore.openRecordStore("SHOptions", false);
      if (nStore.getNumRecords() > 0) {
        for (int i = 0; i < options.length; i++)
          options[i] = "true".equals(new String(nStore.getRecord(i + 1)));
        for (int i = 0; i < Game.hintShown.length; i++)
          Game.hintShown[i] = "true".equals(new String(nStore.getRecord(options.length + i + 1)));
      }
      coseRecordStore(nStore);
    }
    catch (Exception ex) {
      saveOptions();
      coseRecordStore(nStore);
    }
  }

  /**
   * Overwrites records 1 to 4 in place when the store has records, otherwise appends them. The
   * values are stored as decimal or plain text.
   */
  public static void saveUserInfo() {
    RecordStore nStore = null;
    try {
      try {
        nStore = RecordStore.openRecordStore("SHUserInfo", true);
        // Record ids 1 to 4 hold userId, userName, userWins and userScore in this order;
        // loadUserInfo reads them back by the same ids.
        if (nStore.getNumRecords() > 0) {
          int t = 1;
          nStore.setRecord(t++, (""+Game.userId).getBytes(), 0, (""+Game.userId).getBytes().length);
          nStore.setRecord(t++, (""+Game.userName).getBytes(), 0, (""+Game.userName).getBytes().length);
          nStore.setRecord(t++, (""+Game.userWins).getBytes(), 0, (""+Game.userWins).getBytes().length);
          nStore.setRecord(t++, (""+Game.userScore).getBytes(), 0, (""+Game.userScore).getBytes().length);
        }
        else {
          nStore.addRecord((""+Game.userId).getBytes(), 0, (""+Game.userId).getBytes().length);
          nStore.addRecord((""+Game.userName).getBytes(), 0, (""+Game.userName).getBytes().length);
          nStore.addRecord((""+Game.userWins).getBytes(), 0, (""+Game.userWins).getBytes().length);
          nStore.addRecord((""+Game.userScore).getBytes(), 0, (""+Game.userScore).getBytes().length);
        }
      }
      catch (Exception ex) {
        coseRecordStore(nStore);
        return;
      }
      coseRecordStore(nStore);
    }
    catch (Exception ex) {
      coseRecordStore(nStore);
    }
  }

  /**
   * Errors are ignored, so deleting a store that does not exist yet is harmless.
   */
  private static void delRecStore(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception ex) {
    }
  }

  /**
   * A missing store or a record that fails to parse ends in saveUserInfo, which stores the values
   * currently held in Game.
   */
  public static void loadUserInfo() {
    RecordStore nStore = null;
    try {
      nStore = RecordStore.openRecordStore("SHUserInfo", false);
      if (nStore.getNumRecords() > 0) {
        Game.userId = Integer.parseInt(new String(nStore.getRecord(1)));
        // getRecord returns null for a record with no data, which leaves userName unchanged.
        if (nStore.getRecord(2) != null)
          Game.userName = new String(nStore.getRecord(2));
        Game.userWins = Short.parseShort(new String(nStore.getRecord(3)));
        Game.userScore = Short.parseShort(new String(nStore.getRecord(4)));
      }
      coseRecordStore(nStore);
    }
    catch (Exception ex) {
      saveUserInfo();
      coseRecordStore(nStore);
    }
  }

  /**
   * Records 1 to 3 hold slotNames, slotEmpty and slotIndexes; slot num lives at record num + 4.
   */
  public static void saveGame(int num, byte[] data) {
    RecordStore nStore = null;
    try {
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        MyOutputStream mos = new MyOutputStream(bos);
        // slotNames are serialized in memory first, in the layout readStringArray in getNumRec
        // reads back from record 1.
        mos.writeStringArray(Game.slotNames);
        nStore = RecordStore.openRecordStore("SHSaveGame", true);
        if (nStore.getNumRecords() == 0) {
          nStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
          nStore.addRecord(Game.slotEmpty, 0, Game.slotEmpty.length);
          nStore.addRecord(Game.slotIndexes, 0, Game.slotIndexes.length);
        }
        else {
          nStore.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
          nStore.setRecord(2, Game.slotEmpty, 0, Game.slotEmpty.length);
          nStore.setRecord(3, Game.slotIndexes, 0, Game.slotIndexes.length);
        }
        if (nStore.getNumRecords() > 3 && num + 3 < nStore.getNumRecords())
          nStore.setRecord(num + 4, data, 0, data.length);
        else
          nStore.addRecord(data, 0, data.length);
        freeStorage = nStore.getSizeAvailable();
      }
      catch (Exception ex) {
        coseRecordStore(nStore);
      }
      coseRecordStore(nStore);
    }
    catch (Exception ex) {
      coseRecordStore(nStore);
    }
  }

  /**
   * Creates the save store if needed, refreshes freeStorage and, when records exist, loads the
   * slot metadata into Game. It returns the number of records after the three metadata records; an
   * empty store gives -3 and any failure -1.
   */
  public static int getNumRec() {
    int count = 0;
    RecordStore nStore = null;
    try {
      try {
        nStore = RecordStore.openRecordStore("SHSaveGame", true);
        freeStorage = nStore.getSizeAvailable();
        if (nStore.getNumRecords() > 0) {
          // Record 4 is slot 0; more than 5 bytes there sets hasAutosave. A store with only 1 to 3
          // records throws here and returns -1.
          MyStream dis = new MyStream(new ByteArrayInputStream(nStore.getRecord(4)));
          Game.hasAutosave = dis.available() > 5;
          dis = new MyStream(new ByteArrayInputStream(nStore.getRecord(1)));
          Game.slotNames = dis.readStringArray();
          Game.slotEmpty = nStore.getRecord(2);
          Game.slotIndexes = nStore.getRecord(3);
        }
        count = nStore.getNumRecords() - 3;
      }
      catch (Exception ex) {
        coseRecordStore(nStore);
        return -1;
      }
      coseRecordStore(nStore);
    }
    catch (Exception ex) {
      coseRecordStore(nStore);
      return -1;
    }
    return count;
  }

  /**
   * Returns the bytes of slot num from record num + 4, or null when the store is missing, the
   * condition fails or any read throws.
   */
  public static byte[] loadGame(int num) {
    RecordStore nStore = null;
    byte[] data = null;
    try {
      try {
        nStore = RecordStore.openRecordStore("SHSaveGame", false);
        if (nStore.getNumRecords() > 1 && num + 1 < nStore.getNumRecords())
          data = nStore.getRecord(num + 4);
      }
      catch (Exception ex) {
        coseRecordStore(nStore);
        return data;
      }
      coseRecordStore(nStore);
    }
    catch (Exception ex) {
      coseRecordStore(nStore);
    }
    return data;
  }

  /**
   * Removes every saved slot together with the slot metadata; failures are ignored.
   */
  public static void deleteRecordStore() {
    try {
      RecordStore.deleteRecordStore("SHSaveGame");
    }
    catch (Exception ex) {
    }
  }

  /**
   * Accepts null and swallows close errors, so every path can call it, including after a failed
   * open.
   */
  public static void coseRecordStore(RecordStore rs) {
    try {
      if (rs != null)
        rs.closeRecordStore();
    }
    catch (Exception ex) {
    }
  }

  /**
   * Pads to two digits: 7 gives "07" and 12 gives "12".
   */
  private static String intToStr2char(int i) {
    return i >= 10 ? "" + i : "0" + i;
  }

  /**
   * Local time as "dd.MM HH:mm:ss" from the Calendar fields; the month field is
   * zero-based, hence + 1. Example: "07.03 09:05:02".
   */
  public static String getTime() {
    Calendar calendar = Calendar.getInstance();
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int month = calendar.get(Calendar.MONTH) + 1;
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    int second = calendar.get(Calendar.SECOND);
    return intToStr2char(day) + "." + intToStr2char(month) + " " + intToStr2char(hour)
        + ":" + intToStr2char(minute) + ":" + intToStr2char(second);
  }
  
  /**
   * Returns the whole resource, or null if getResN finds nothing or the read fails.
   */
  public static byte[] getBA(int id) {
    MyStream dis = getResN(id);
    if (dis == null)
      return null;
    byte[] ret = new byte[resSize];
    try {
      dis.readFully(ret);
      dis.close();
      return ret;
    }
    catch (Exception ex) {
    }
    return null;
  }

  /**
   * Strings are cached by id after the first UTF-8 decode. If getBA returns null the String
   * constructor throws, so null is returned and nothing is cached.
   */
  public static String getString(int id) {
    String ret = null;
    if ((ret = (String)stringHashtable.get(new Integer(id))) != null)
      return ret;
    try {
      if ((ret = new String(getBA(id), "UTF-8")) != null)
        stringHashtable.put(new Integer(id), ret);
      return ret;
    }
    catch (Exception ex) {
    }
    return null;
  }

  /**
   * Resource layout: a short count, then for each string a short byte length followed by its UTF-8
   * bytes. The result is not cached.
   */
  public static String[] getStrings(int id) {
    MyStream dis = getResN(id);
    if (dis == null) {
      return null;
    }
    try {
      short len = dis.readShort();
      String[] ret = new String[len];
      for (int i = 0; i < len; i++) {
        int len2 = dis.readShort();
        byte[] buf = new byte[len2];
        dis.readFully(buf);
        ret[i] = new String(buf, "UTF-8");
      }
      return ret;
    }
    catch (Exception ex) {
    }
    return null;
  }

  /**
   * File layout: an int resource count, an int data size, then that many bytes held in memory.
   * isLoad is set only after a full read, so a missing or short file leaves it false and the next
   * getResN tries again.
   */
  private static void loadRes() {
    InputStream is = (new String()).getClass().getResourceAsStream("/resources.bin");
    if (is == null) {
      return;
    }
    try {
      MyStream dis = new MyStream(is);
      numRes = dis.readInt();
      int size = dis.readInt();
      resFile = new byte[size];
      dis.readFully(resFile);
      isLoad = true;
    }
    catch (Exception ex) {
    }
    try {
      is.close();
    }
    catch (Exception ex) {
    }
  }

  /**
   * resFile starts with numRes + 1 int offsets measured from the end of that table. Entries num
   * and num + 1 give the start and the size, and the second skip lands on the data. Example:
   * numRes 3, num 1: skip 4, read two ints to reach byte 12, skip 4 + offset to reach 16 + offset.
   */
  public static MyStream getResN(int num) {
    try {
      if (!isLoad)
        loadRes();
      ByteArrayInputStream bais = new ByteArrayInputStream(resFile);
      if (bais == null)
        return null;
      MyStream dis = new MyStream(bais);
      if (num >= numRes) {
        return null;
      }
      dis.skip(num * 4);
      int offset = dis.readInt();
      int offset1 = dis.readInt();
      resSize = offset1 - offset;
      // After the two reads the stream sits at num * 4 + 8; this skip covers the rest of the table
      // plus offset.
      dis.skip((numRes - (num) - 1) * 4 + offset);
      return dis;
    }
    catch (Exception ex) {
    }
    return null;
  }

  /**
   * The string resource gives the path without its extension; null on any failure.
   */
  public static Image loadImage(int id) {
    try {
      String fName = getString(id);
      return Image.createImage(fName + ".png");
    }
    catch (Exception ex) {
    }
    return null;
  }
  
  private static Player createPlayer(int id, String type, int loop) {
    try {
      // The audio stream is located the same way as images: the string resource plus ".png".
      InputStream is = (new String()).getClass().getResourceAsStream(getString(id) + ".png");
      Player pl = Manager.createPlayer(is, type);
      pl.realize();
      return pl;
    }
    catch (Throwable ex) {
    }
    return null;
  }
  
  public static void stopSound(int id) {
    if (player == null)
      return;
    try {
      // Only a running player is stopped before closing.
      if (player.getState() == Player.STARTED)
        player.stop();
      player.close();
      player = null;
    }
    catch (Throwable ex) {
    }
  }

  /**
   * Sound effects are skipped when sfx is off, or when inLoop is set and music is on. For loop 1 a
   * PlayListerner releases the player when playback ends. Any failure, including a null player, is
   * swallowed.
   */
  public static void startSound(int id, int loop, boolean inLoop) {
    if (!options[sfxIndex] || inLoop && options[musicIndex]) {
      return;
    }
    try {
      Player pl = createPlayer(id, "audio/amr", loop);
      if (loop == 1)
        pl.addPlayerListener(new PlayListerner());
      pl.setLoopCount(loop);
      pl.start();
    }
    catch (Throwable ex) {
    }
  }
  
  /**
   * Replaces the current music player with one that loops without end (-1); nothing plays while
   * the music option is off.
   */
  public static void startSound(int id) {
    try {
      if (options[musicIndex]) {
        stopSound(0);
        player = createPlayer(id, "audio/midi", -1);
        player.prefetch();
        player.setLoopCount(-1);
        player.start();
      }
    }
    catch (Throwable ex) {
    }
  }
}
