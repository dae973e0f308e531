import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class PlayListerner implements PlayerListener {
  public void playerUpdate(Player player, String event, Object eventData) {
    // Releases the player once playback ends or stops, so one-shot effects free their resources.
    if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED || event == PlayerListener.STOPPED_AT_TIME) {
      player.deallocate();
      player.close();
    }
  }
}
