/*
 * Drives whole game flows through Rig and checks them through the screen state, Config.vars, unit
 * fields and the int slots of the records. The flows covered are a level's end, a run through
 * every level, deaths, mode selection and paid purchases. die is shared by several tests to bring
 * the player down and let the director answer.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FlowTest {

    // The player goes down and lies until the director acts.
    private void die(Rig r) throws Exception {
        Persistence p = r.gw.cursorUnit;
        p.props[13] = 0;
        p.behavior.setState(12);
        // At most 30 frames pass; the loop stops once the player is back in action 0 or the screen
        // leaves state 16.
        for (int i = 0; i < 30 && p.getState() != 0 && r.scr() == 16; i++) {
            r.frames(1);
        }
    }

    @Test
    public void trialLevelEndReturnsToTheMenu() throws Exception {
        Rig r = new Rig().menu().play();
        r.gw.bonus = 500;
        // A script of only 6 ends the level, so two frames reach state 21 with vars[4] set to 1.
        r.director("6\n");
        r.frames(2);
        assertEquals(21, r.scr());
        assertEquals(1, Config.vars[4]);
        r.frames(25);
        assertEquals(2, r.scr());
        // With nothing written to offset 852 slot 1, slot 0 at offset 84 stays 0 after the level.
        assertEquals(0, GameEngine.readRecord(84, 0));
    }

    @Test
    public void fullVersionPlaysAllFiveLevelsSavingBestBonusesThenTheEnding() throws Exception {
        Rig r = new Rig();
        GameEngine.writeRecord(1, 852, 1);
        // Slot 4 starts at 999, so the bonus of 50 from the last level is checked not to replace
        // it.
        GameEngine.writeRecord(999, 84, 4);
        r.menu();
        r.press(-1);
        r.press(-5);
        r.press(-5);
        for (int i = 0; i < 5000 && r.scr() != 18; i++) {
            GameScreen gw = r.gw;
            // On the play screen every frame sets the bonus to 10 × level, puts the player at the
            // right bound in vars[7] and removes all team 2 units, so the script's position and
            // enemy waits can pass.
            if (r.scr() == 16) {
                gw.bonus = 10 * gw.level;
                gw.cursorUnit.props[2] = Config.vars[7];
                for (int u = 1; u < 32; u++) {
                    gw.units[u].active &= gw.units[u].bodyTeam != 2;
                }
            }
            // Any open message is dismissed with -7 before frames run on.
            if (Config.vars[1] != 0) {
                r.tap(-7);
            } else {
                r.frames(1);
            }
        }
        assertEquals(18, r.scr());
        for (int level = 1; level <= 4; level++) {
            assertEquals(10 * level, GameEngine.readRecord(84, level - 1));
        }
        assertEquals(999, GameEngine.readRecord(84, 4));
        r.press(-5);
        assertEquals(2, r.scr());
    }

    @Test
    public void deathTakesASpareLifeThenAnExtraLifeThenEndsTheGame() throws Exception {
        Rig r = new Rig().menu().play();
        r.director("3 99999\n");
        Persistence p = r.gw.cursorUnit;
        die(r);
        assertEquals(0, p.getState());
        // The first death takes a spare life and restores health to 100. With vars[17] at 1, the
        // second death uses an extra life instead, and the third ends the game in state 19.
        assertEquals(2, Config.vars[17]);
        assertEquals(100, p.props[13]);
        Config.vars[17] = 1;
        p.extraLives = 1;
        die(r);
        assertEquals(0, p.getState());
        assertEquals(0, p.extraLives);
        assertEquals(1, Config.vars[17]);
        die(r);
        r.frames(1);
        assertEquals(19, r.scr());
        r.press(53);
        assertEquals(2, r.scr());
        GameEngine.writeRecord(1, 852, 1);
        r.play();
        r.director("3 99999\n");
        Config.vars[17] = 1;
        die(r);
        r.frames(1);
        // With 852 slot 1 set, -6 on the game-over screen opens a dialog, and each -7 backs out
        // one level, to state 19 and then 2.
        r.press(-6);
        assertEquals(1, Session.dialogLevel);
        r.press(-7);
        assertEquals(19, r.scr());
        r.press(-7);
        assertEquals(2, r.scr());
    }

    @Test
    public void modeSelectTogglesAndModeOneNeedsItsPurchase() throws Exception {
        Rig r = new Rig();
        GameEngine.writeRecord(1, 852, 1);
        r.menu();
        r.press(-1);
        r.press(-5);
        assertEquals(3, r.scr());
        r.press(-4);
        assertEquals(1, r.screen.curSel);
        r.press(-5);
        assertEquals(1, Session.dialogLevel);
        r.press(-7);
        assertEquals(3, r.scr());
        // Setting 852 slot 2 lets the selected mode start, and the player is then type 8.
        GameEngine.writeRecord(1, 852, 2);
        r.press(-5);
        assertEquals(16, r.scr());
        assertEquals(8, r.gw.cursorUnit.type);
    }

    @Test
    public void paidPurchasesAreCountedAndDoWhatTheyUnlock() throws Exception {
        Rig r = new Rig().menu();
        Session.paid = true;
        r.press(-1);
        r.press(-5);
        r.press(-5);
        assertEquals(3, r.scr());
        // A paid purchase counts into 724 slot 0 and sets its unlock slots; three purchases leave
        // the count at 3.
        assertEquals(1, GameEngine.readRecord(724, 0));
        assertEquals(1, GameEngine.readRecord(852, 1));
        assertEquals(1, GameEngine.readRecord(788, 0));
        r.press(-5);
        r.director("3 99999\n");
        Config.vars[1] = 0;
        r.press(-6);
        r.press(-5);
        r.press(-5);
        assertEquals(1, r.gw.cursorUnit.extraLives);
        assertEquals(1, GameEngine.readRecord(20, 0));
        assertEquals(1, GameEngine.readRecord(852, 4));
        r.gw.cursorUnit.extraLives = 0;
        r.press(-1);
        r.press(-1);
        r.press(-5);
        assertEquals(16, r.scr());
        Config.vars[17] = 1;
        die(r);
        r.frames(1);
        r.press(-6);
        r.press(-5);
        assertEquals(16, r.scr());
        assertEquals(100, r.gw.cursorUnit.props[13]);
        assertEquals(2, Config.vars[17]);
        assertEquals(0, r.gw.cursorUnit.getState());
        assertEquals(3, GameEngine.readRecord(724, 0));
        assertEquals(1, GameEngine.readRecord(852, 3));
    }
}
