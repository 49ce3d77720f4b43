import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Starts the game: the canvas, shown, and its thread.
public final class GameMIDlet extends MIDlet {

    private GameEngine engine;

    protected void startApp() {
        if (engine == null) {
            engine = new GameEngine();
            new Thread(engine).start();
        }
        Display.getDisplay(this).setCurrent(engine);
    }

    // A paused MIDlet is hidden, as the emulator does not tell the canvas itself.
    protected void pauseApp() {
        engine.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        GameEngine.saveRecords();
    }
}
