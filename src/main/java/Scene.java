import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// One sound: the MIDI resource /<i>.mid, played by GameEngine.
final class Scene {

    Player player;

    Scene(int i) {
        try {
            // On failure player stays null; play and stopMusic catch what follows.
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + i + ".mid"), "audio/midi");
            player.realize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
