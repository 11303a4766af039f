import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One short sound effect, a WAV resource. play() starts it from the beginning, also while it is
 * still playing; it stays silent when the resource is missing or the device cannot play it.
 */
public class SoundEffect {

    private DataReader sound;

    private Player player;

    public SoundEffect(DataReader sound) {
        this.sound = sound;
    }

    public void play() {
        try {
            // The player is built on the first play() and then reused. When it cannot be built it
            // stays null, and every play() tries again.
            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream(sound.data, 0, sound.getLength()), "audio/x-wav");
                player.realize();
                player.prefetch();
            }
            // Stop and rewind first, so a play() during playback restarts the sound from the
            // beginning.
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Exception ex) {
        }
    }
}
