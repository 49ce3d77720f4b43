/*
 * Tests the game end to end through Rig. Each test builds a fresh Rig, which starts as a first run
 * with an empty record store, no dialog and purchases unpaid. It then sends key codes, runs
 * frames, and checks the shown screen, the menu selection and static state. The last few tests
 * call GameEngine, GameScreen, Loader and TextBook directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void soundPromptSetsVolumeThenTitle() throws Exception {
        Rig r = new Rig();
        // A new Rig opens on screen 7, the sound prompt that Rig.menu leaves with -7; either
        // answer goes on to the title, screen 0.
        assertEquals(7, r.scr());
        r.press(-6);
        assertEquals(100, GameEngine.volume);
        assertEquals(0, r.scr());
        r = new Rig();
        r.press(-7);
        assertEquals(0, GameEngine.volume);
        assertEquals(0, r.scr());
    }

    @Test
    public void titlePlaysItsPhasesThenAKeyOpensTheMenu() throws Exception {
        Rig r = new Rig();
        r.press(-7);
        int x = r.gw.units[1].props[2];
        String phases = "";
        // The 200-frame bound matches Rig.menu. A selection value is appended only when it
        // changes, so "0236" is the order of the distinct phases.
        for (int i = 0; i < 200 && r.screen.curSel != 6; i++) {
            r.frames(1);
            if (!phases.endsWith("" + r.screen.curSel)) {
                phases += r.screen.curSel;
            }
        }
        assertEquals("0236", phases);
        assertTrue(r.gw.units[1].props[2] < x);
        assertEquals(4, r.gw.units[0].props[22]);
        // With no key pressed, three more frames keep the title up; key 52 then opens the main
        // menu, screen 2.
        r.frames(3);
        assertEquals(0, r.scr());
        r.press(52);
        assertEquals(2, r.scr());
    }

    @Test
    public void mainMenuWrapsAndEachItemActs() throws Exception {
        Rig r = new Rig().menu();
        // The selection starts at 0. Pressing -1 wraps it to 4, and -2 wraps it back to 0.
        r.press(-1);
        assertEquals(4, r.screen.curSel);
        r.press(-2);
        assertEquals(0, r.screen.curSel);
        r.press(-5);
        assertEquals(1, r.scr());
        r.press(-7);
        r.press(-2);
        r.press(-2);
        r.press(-5);
        assertEquals(4, r.scr());
        r.press(-7);
        r.press(-1);
        r.press(-5);
        // Item 1 asks for a purchase through Session.requestPurchase. Confirming while unpaid
        // switches the dialog to the unpaid answer, so its level stays 1 and record 852 stays 0.
        // Any further key then closes it.
        assertEquals(1, Session.dialogLevel);
        r.press(-5);
        assertEquals(1, Session.dialogLevel);
        assertEquals(0, GameEngine.readRecord(852, 1));
        r.press(-5);
        assertEquals(0, Session.dialogLevel);
        assertEquals(2, r.scr());
        // Two -2 presses move from item 1 to item 3, which opens the dialog with mode 6.
        r.press(-2);
        r.press(-2);
        r.press(-5);
        assertEquals(6, r.screen.sn.mode);
        assertEquals(1, Session.dialogLevel);
        r.press(-7);
        assertEquals(0, Session.dialogLevel);
    }

    @Test
    public void helpPagesClampAndGoBack() throws Exception {
        Rig r = new Rig().menu();
        r.press(-2);
        r.press(-2);
        r.press(-5);
        assertEquals(4, r.scr());
        // Fields are read by reflection, so the values compare as boxed Integers. With 3 pages, -3
        // stops at page 0 and four -4 presses stop at page 2.
        assertEquals(3, Rig.get(r.screen, "pageCount"));
        r.press(-3);
        assertEquals(0, Rig.get(r.screen, "page"));
        for (int i = 0; i < 4; i++) {
            r.press(-4);
        }
        assertEquals(2, Rig.get(r.screen, "page"));
        r.press(-7);
        assertEquals(2, r.scr());
    }

    @Test
    public void trialConfirmStartsLevelOneAndBackReturns() throws Exception {
        Rig r = new Rig().menu();
        // The trial item opens a screen that -7 leaves. Confirming twice and running 5 frames
        // starts level 1 with a type 7 cursor unit.
        r.press(-5);
        r.press(-7);
        assertEquals(2, r.scr());
        r.press(-5);
        r.press(-5);
        r.frames(5);
        assertEquals(16, r.scr());
        assertEquals(1, r.gw.level);
        assertEquals(7, r.gw.cursorUnit.type);
    }

    @Test
    public void recordsAreKeptInTheRecordStore() throws Exception {
        new Rig();
        GameEngine.writeRecord(-7, 84, 3);
        GameEngine.saveRecords();
        // Clearing the in-memory array shows the value comes back from the record store through
        // startLoading. A 2-byte read at the same offset gives 0.
        Rig.set(GameEngine.class, null, "records", new byte[1024]);
        GameEngine.startLoading();
        assertEquals(-7, GameEngine.readRecord(84, 3));
        assertEquals(0, GameEngine.readRecord(84, 2));
    }

    @Test
    public void hidingOpensThePauseScreenWhichResumesOrQuits() throws Exception {
        Rig r = new Rig().menu().play();
        // One frame after hideNotify the pause screen, 6, is shown; -6 resumes play on 16 and -7
        // quits to the menu.
        r.engine.hideNotify();
        r.frames(1);
        assertEquals(6, r.scr());
        r.press(-6);
        assertEquals(16, r.scr());
        r.engine.hideNotify();
        r.frames(1);
        r.press(-7);
        assertEquals(2, r.scr());
    }

    @Test
    public void keysBuildTheHistory() throws Exception {
        Rig r = new Rig();
        r.engine.keyPressed(-4);
        r.engine.keyPressed(-4);
        // Each -4 press adds 6 to the history, giving 0x66. keyToCommand shifts the history one
        // hex digit left and appends the key's digit: 0x66 with -5 gives 0x665. From 0x1234567 the
        // top digit is dropped, and -6 gives 0.
        assertEquals(0x66, GameEngine.keyHistory & 255);
        assertEquals(0x665, GameScreen.keyToCommand(-5, 0x66));
        assertEquals(0xA, GameScreen.keyToCommand(48, 0));
        assertEquals(0x2345674, GameScreen.keyToCommand(52, 0x1234567));
        assertEquals(0, GameScreen.keyToCommand(-6, 0x66));
    }

    @Test
    public void loaderDecodesOnUseAndReadsBlocksInOrder() throws Exception {
        Loader s = new Loader('s', 41, 41);
        Image strip = s.getImage(26);
        assertEquals(140, strip.getWidth());
        assertEquals(84, strip.getHeight());
        // An image is decoded once and cached until unload(-1). The level loader's blocks come in
        // order: layer rows, script, then texts.
        assertSame(strip, s.getImage(26));
        s.unload(-1);
        assertNotSame(strip, s.getImage(26));
        Loader level = new Loader('3', 6, 5);
        assertEquals(70, new Hud(level.nextBlock()).rows[1].length);
        int[][] script = new Hud(level.nextBlock()).rows;
        assertEquals(6, script[script.length - 1][0]);
        assertEquals(2, new TextBook(level.nextBlock()).counts);
    }

    @Test
    public void wrapSplitsTextByTheFontsWidths() throws Exception {
        new Rig();
        String text = "一二三四五六七八九十一二三四五六七八九十一二三四五";
        // w[0] is the line count and w[1..] the line lengths. Every line fits 156 pixels and the
        // lengths add up to the text, while a limit of 2 caps the count at 2.
        byte[] w = TextBook.wrap(text, 156, 10);
        int total = 0;
        for (int i = 1; i <= w[0]; i++) {
            assertTrue(Font.getDefaultFont().substringWidth(text, total, w[i]) <= 156);
            total += w[i];
        }
        assertEquals(text.length(), total);
        assertTrue(w[0] > 1);
        assertEquals(2, TextBook.wrap(text, 156, 2)[0]);
    }
}
