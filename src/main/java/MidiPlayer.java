import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Simple MIDI player playing raw MIDI data held by a DataReader.
 */
public class MidiPlayer {

  /** Player instance. */
  protected Player player;

  /** Hosting game. */
  private GameCanvasBase game;

  /** MIDI data reader. */
  private DataReader midiData;

  /** Loop count used for playback. */
  private int loopCount;

  /**
   * Creates the player without starting playback.
   * @param game Hosting Game.
   * @param midi resource name of the MIDI data.
   */
  protected MidiPlayer(GameCanvasBase game, String midi) {
    this.game = game;
    // The whole MIDI resource is read once here; every play or replay builds a new stream over
    // this same buffer.
    midiData = this.game.loadResource(midi);
  }

  /**
   * Starts playback.
   *
   * Stops the music that is currently playing and plays this audio with the given loop count.
   *
   * @param loopCount Number of times to play the audio clip.
   * @see #stop
   */
  public void play(int loopCount) {
    // create player and open stream
    try {
      // Kept so replay() can restart the song with the same loop count without being passed it
      // again.
      this.loopCount= loopCount;

      // stop any other playing song
      if (game.currentMusic != null)
        game.currentMusic.stop();
      // A new Player is made on each call because stop() and releasePlayer() close the old one,
      // and a closed Player cannot be started again.
      this.player= Manager.createPlayer(new ByteArrayInputStream(midiData.data, 0, midiData.getLength()),
          "audio/midi");
      player.realize();

      // setup looping and play
      player.setLoopCount(this.loopCount);
      // Prefetching before start() lets the data be acquired up front, so start() itself has less
      // to wait on.
      player.prefetch();
      player.start();

      // assign current playing player object for stopping
      game.currentMusic= this;
    } catch (Exception ex) {
    }
  }

  /**
   * Starts the song again with the loop count of the last {@link #play(int)} call.
   * @see #play(int)
   */
  public void replay() {
    // create player and open stream
    try {
      // Same sequence as play(), but whatever is in game.currentMusic is not stopped first.
      this.player= Manager.createPlayer(new ByteArrayInputStream(midiData.data, 0, midiData
          .getLength()), "audio/midi");
      player.realize();

      // setup looping and play
      player.setLoopCount(this.loopCount);
      player.prefetch();
      player.start();

      // assign current playing player object for stopping
      game.currentMusic= this;
    } catch (Exception ex) {
    }
  }

  /** Stops and releases the player. */
  public void releasePlayer() {
    try {
      // Closes the player but leaves game.currentMusic pointing at this object.
      player.stop();
      player.close();
      player= null;
    } catch (MediaException mex) {
    }
  }

  /**
   * Halts playback.
   * @see #play
   */
  public void stop() {
    // A play() that failed, as on a device without MIDI, leaves no player to stop.
    if (player == null)
      return;
    try {
      player.stop();
      player.close();
      // Clearing currentMusic keeps the next play() from calling stop() on this already closed
      // player.
      game.currentMusic= null;
      player= null;
    } catch (MediaException mex) {
    }
  }
}
