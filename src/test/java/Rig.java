import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Runs the game headless as the MIDlet joins it: the emulator's device, a MIDlet made current,
// then GameEngine's loading and its frames, with keys sent between them.
final class Rig {

    /**
     * Static because the emulator context, device and current MIDlet are set once per JVM, and
     * every later rig reuses them.
     */
    static boolean ready;
    GameEngine engine;
    GameScreen2 screen;
    GameScreen gw;

    Rig() throws Exception {
        if (!ready) {
            EmulatorContext ctx = new EmulatorContext() {
                DisplayComponent component = new NoUiDisplayComponent();
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay display = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return component;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return Rig.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            Common common = new Common(ctx);
            // Record stores live in memory for the whole run, so they outlast one rig and must be
            // deleted below.
            common.setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager());
            common.setDevice(DeviceImpl.create(ctx, Rig.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            // The MIDlet is made current before any GameEngine is built.
            MIDletBridge.setCurrentMIDlet(new GameMIDlet());
            ready = true;
        }
        // Every rig starts as a first run: no records, no dialog, the billing stand-in unpaid.
        if (RecordStore.listRecordStores() != null) {
            // listRecordStores gives null when no store exists, and deleting a missing store would
            // throw.
            RecordStore.deleteRecordStore("game");
        }
        set(GameEngine.class, null, "records", new byte[1024]);
        Session.paid = false;
        Session.show(0);
        engine = new GameEngine();
        engine.load();
        screen = (GameScreen2) get(engine, "screen");
        gw = (GameScreen) get(screen, "gw");
        // One frame applies the first screen, so a new rig stands on screen 7, the sound prompt.
        frames(1);
    }

    static Object get(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The class is passed separately so a static field can be set with o null.
     */
    static void set(Class c, Object o, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    // The screen shown, after pending changes are applied by the next frame.
    int scr() throws Exception {
        Field f = GameScreen2.class.getDeclaredField("scr");
        f.setAccessible(true);
        // Static field, read with no instance.
        return f.getInt(null);
    }

    void frames(int n) {
        while (n-- > 0) {
            engine.tick();
        }
    }

    // A key pressed and released within one frame.
    void tap(int key) {
        engine.keyPressed(key);
        engine.keyReleased(key);
        frames(1);
    }

    // A tap, then one more frame to apply its effect.
    void press(int key) {
        tap(key);
        frames(1);
    }

    /**
     * The key is released after the last frame, with no frame after the release.
     */
    void hold(int key, int n) {
        engine.keyPressed(key);
        frames(n);
        engine.keyReleased(key);
    }

    // Frames until the player's action is no longer s, at most n.
    int after(int s, int n) {
        // After n frames the state is returned even if it is still s.
        while (n-- > 0 && gw.cursorUnit.getState() == s) {
            frames(1);
        }
        return gw.cursorUnit.getState();
    }

    // Replaces the level's script with the given rows, and clears the field but for the player.
    void director(String rows) throws Exception {
        // Index 0 is kept; this needs at least 32 units.
        for (int i = 1; i < 32; i++) {
            gw.units[i].active = false;
        }
        Config c = new Config(gw);
        c.addLayer(new Hud(rows.getBytes()));
        c.addUnit(gw.cursorUnit);
        c.start(0);
        set(GameScreen.class, gw, "scene", c);
    }

    // From the sound prompt (sound off) through the title to the main menu.
    Rig menu() {
        // -7 answers the sound prompt with sound off.
        press(-7);
        // The title ends when curSel reaches 6, within 200 frames.
        for (int i = 0; i < 200 && screen.curSel != 6; i++) {
            frames(1);
        }
        press(-5);
        return this;
    }

    // From the main menu's trial item to play.
    Rig play() {
        // The first press picks the trial item, the second confirms it.
        press(-5);
        press(-5);
        // Confirms again, at most nine times, while Config.vars[1] is nonzero.
        for (int i = 0; i < 9 && Config.vars[1] != 0; i++) {
            press(-5);
        }
        after(0, 20);
        return this;
    }
}
