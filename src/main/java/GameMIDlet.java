import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Starts the game: the canvas, shown, and its thread.
public final class GameMIDlet extends MIDlet {

    private GameEngine engine;

    protected void startApp() {
        // On a resume the canvas is still current; showing it again would hide it first.
        if (engine == null) {
            engine = new GameEngine();
            Display.getDisplay(this).setCurrent(engine);
            // The thread starts once, on the first start; it loads and then runs frames forever.
            new Thread(engine).start();
        }
    }

    // A paused MIDlet is hidden, as the emulator does not tell the canvas itself.
    protected void pauseApp() {
        engine.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        // Leaving writes the record buffer to the store.
        GameEngine.saveRecords();
    }
}
