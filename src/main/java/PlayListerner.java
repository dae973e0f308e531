/*
 * Releases a sound effect player when it reaches the end of its media, is stopped, or stops at a
 * set time, by deallocating and then closing it.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class PlayListerner implements PlayerListener {
  /** JSR-135's PlayerListener.STOPPED_AT_TIME, which MicroEmulator's media API lacks. */
  static final String STOPPED_AT_TIME = "stoppedAtTime";

  public void playerUpdate(Player player, String event, Object eventData) {
    if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED || event == STOPPED_AT_TIME) {
      player.deallocate();
      player.close();
    }
  }
}
