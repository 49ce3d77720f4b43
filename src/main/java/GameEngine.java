/*
 * Runs the game's canvas and its thread. Each frame is drawn into a 176×208 offscreen image
 * through the static graphics, and paint copies that image to the display. run loads once and then
 * ticks with an 80 ms sleep after each frame: a pending screen state is applied, the frame is
 * rendered, the repaint is waited for, and the frame's key is cleared. Key events fill the static
 * key fields that the screens read. The static helpers share that graphics, the random source and
 * a 1024-byte record array that is saved to and loaded from the record store "game".
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// The canvas and its thread: the frame loop, keys, drawing helpers, random numbers, records,
// settings and sound.
public final class GameEngine extends Canvas implements Runnable {

    static Graphics graphics;
    static int keyCode = 0x0FFFFFFF; // The key of this frame, 0x0FFFFFFF when none
    static int keyHeld;
    static int keyHistory;
    static int volume;
    static int[] settings;
    private static byte[] records = new byte[1024]; // Int slots at byte offset + 4i
    private static Random random = new Random();
    private static Scene music;
    private Image buffer;
    private GameScreen2 screen;

    public GameEngine() {
        setFullScreenMode(true);
        buffer = Image.createImage(176, 208);
        // graphics is static, so every static drawing helper below paints into this one buffer,
        // never straight onto the display.
        graphics = buffer.getGraphics();
        screen = new GameScreen2(this);
    }

    public void run() {
        load();
        // The loop never ends; an interrupt only cuts one sleep short, and the frame time is the
        // tick's own time plus 80 ms.
        while (true) {
            tick();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
        }
    }

    final void load() {
        try {
            screen.initialize();
            screen.loadSprites();
        } catch (IOException e) {
            // A failed load is only printed, and state 7 is still requested, so the loop runs with
            // whatever did load.
            e.printStackTrace();
        }
        GameScreen2.requestState(7);
    }

    final void tick() {
        // The pending state is applied before rendering, so a state asked for since the last frame
        // (by a key or hideNotify) is drawn in this frame. serviceRepaints blocks until paint has
        // copied the buffer. keyCode is reset only after the frame has run, so each press is seen
        // by exactly one frame, while keyHeld lasts until a release.
        screen.applyPendingState();
        screen.render(graphics);
        repaint();
        serviceRepaints();
        keyCode = 0x0FFFFFFF;
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int key) {
        keyCode = keyHeld = key;
        keyHistory = GameScreen.keyToCommand(key, keyHistory);
    }

    protected void keyReleased(int key) {
        // Any release clears keyHeld, even when another key is still down.
        keyHeld = 0;
    }

    protected void hideNotify() {
        GameScreen2.requestState(6);
    }

    static void clearScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
    }

    static void setClip(int top) {
        // The clip runs from top to the bottom edge; for example, top 40 gives the rectangle 0,40
        // to 176×168.
        graphics.setClip(0, top, 176, 208 - top);
    }

    static void drawRegion(Image img, int dx, int dy, int sx, int sy, int w, int h) {
        graphics.drawRegion(img, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    static int random(int lo, int hi) {
        // Both ends are included: random(3, 4) returns 3 or 4, and random(0, 2) == 0 has one
        // chance in three.
        return lo + random.nextInt(hi - lo + 1);
    }

    static int randomValue(int n, int base) {
        // Returns base to base + n - 1; n must be above 0.
        return base + random.nextInt(n);
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static int nextIndex(int i, int n, boolean wrap) {
        // Past the end this wraps or sticks: nextIndex(4, 5, true) is 0 and nextIndex(4, 5, false)
        // is 4; prevIndex(0, 5, true) is 4.
        return ++i < n ? i : wrap ? 0 : n - 1;
    }

    static int prevIndex(int i, int n, boolean wrap) {
        return --i >= 0 ? i : wrap ? n - 1 : 0;
    }

    static int readRecord(int offset, int i) {
        // Slot i of a block is the four bytes from offset + 4i, read big-endian. Only the first
        // byte keeps its sign and supplies the top bits, while the others are masked to 0..255.
        // For example, readRecord(84, 2) reads bytes 92 to 95.
        int p = offset + (i << 2);
        return records[p] << 24 | (records[p + 1] & 255) << 16 | (records[p + 2] & 255) << 8 | records[p + 3] & 255;
    }

    static void writeRecord(int value, int offset, int i) {
        int p = offset + (i << 2);
        // The low byte goes to p + 3 first, and value is shifted right 8 bits after each byte, so
        // p ends up with the highest byte.
        for (int b = 3; b >= 0; b--, value >>= 8) {
            records[p + b] = (byte) value;
        }
    }

    static void saveRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("game", true);
            // The first save adds the record, which becomes record 1; each later save overwrites
            // record 1. Failures are printed, not thrown.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(records, 0, records.length);
            } else {
                rs.setRecord(1, records, 0, records.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Loading starts with the records kept by earlier runs.
    static void startLoading() {
        try {
            RecordStore rs = RecordStore.openRecordStore("game", true);
            if (rs.getNumRecords() > 0) {
                // The stored bytes replace the array as a whole, so its length is whatever was
                // saved last.
                records = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static int getSetting(int i) {
        return settings[i];
    }

    // A new game gets a new random sequence.
    static void init(byte mix, int seed) {
        random.setSeed(System.currentTimeMillis() * mix + seed);
    }

    static void reset() {
        keyCode = 0x0FFFFFFF;
        keyHeld = 0;
        keyHistory = 0;
    }

    static void playMusic(Scene s) {
        // The music playing now is stopped before the switch; a loop count of -1 repeats the new
        // one without end.
        stopMusic();
        music = s;
        play(s, -1);
    }

    static void playEffect(Scene s) {
        play(s, 1);
    }

    static void stopMusic() {
        if (music != null) {
            try {
                music.player.stop();
            } catch (Exception e) {
            }
        }
    }

    private static void play(Scene s, int loops) {
        try {
            Player p = s.player;
            // Stopping and rewinding to 0 makes a sound that is still playing start over. The
            // volume is set from volume on every play. Any exception, including a null player from
            // a Scene that failed to load, is swallowed, so sound never stops a frame.
            p.stop();
            p.setMediaTime(0);
            p.setLoopCount(loops);
            ((VolumeControl) p.getControl("VolumeControl")).setLevel(volume);
            p.start();
        } catch (Exception e) {
        }
    }
}
