/*
 * Plays through Rig and checks what single mechanics do to units, the screen and Config.vars.
 * Covered are scrolling and enemy arrival, key chains between actions, the rules a hit needs, item
 * pickups and drops, each script row of the director, and the in-game menu. strike sets up one
 * attack by the player and returns the damage it did.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void levelScrollsAndItsEnemiesCome() throws Exception {
        Rig r = new Rig().menu();
        r.press(-5);
        r.press(-5);
        assertEquals(1, Config.vars[1]);
        // The private line counts are read by reflection. Each tap clears two message lines, so 5
        // lines need (5 + 1) / 2 = 3 taps.
        byte[] lines = (byte[]) Rig.get(r.gw, "messageWidths");
        int presses = 0;
        while (Config.vars[1] != 0) {
            r.tap(-5);
            presses++;
        }
        assertEquals((lines[0] + 1) / 2, presses);
        Persistence p = r.gw.cursorUnit;
        r.after(0, 20);
        int x = p.props[2];
        // Holding -4 for 90 frames moves the player right, scrolls the tile view past column 0 and
        // brings exactly two type 1 enemies.
        r.hold(-4, 90);
        assertTrue(p.props[2] > x);
        assertTrue(Config.vars[5] > 0);
        assertTrue(((Camera) Rig.get(r.gw, "viewport")).tileColumn > 0);
        int enemies = 0;
        for (int i = 1; i < 32; i++) {
            enemies += r.gw.units[i].active && r.gw.units[i].type == 1 ? 1 : 0;
        }
        assertEquals(2, enemies);
    }

    @Test
    public void keysStartAndChainActions() throws Exception {
        Rig r = new Rig().menu().play();
        r.director("3 99999\n");
        Persistence p = r.gw.cursorUnit;
        // The press is registered first, so the tap that follows counts as a second press and
        // starts action 17.
        r.engine.keyPressed(-4);
        r.tap(-4);
        assertEquals(17, p.getState());
        r.after(17, 9);
        r.tap(-1);
        assertEquals(15, p.getState());
        r.after(15, 9);
        r.tap(-5);
        assertEquals(22, p.getState());
        // Each -5 during 22, 23 and 24 chains to the next action. A -5 followed by -4 turns 22
        // into 26, as direction 4 does in Behavior.
        r.tap(-5);
        assertEquals(23, r.after(22, 9));
        r.tap(-5);
        assertEquals(24, r.after(23, 9));
        r.tap(-5);
        assertEquals(25, r.after(24, 9));
        r.after(25, 9);
        r.tap(-5);
        r.tap(-4);
        assertEquals(26, r.after(22, 9));
        r.after(26, 9);
        p.props[13] = 50;
        r.tap(48);
        assertEquals(34, p.getState());
        assertEquals(49, p.props[13]);
        // -2 during action 34 queues direction 8, so 34 is followed by 19.
        r.tap(-2);
        assertEquals(8, p.props[11]);
        assertEquals(19, r.after(34, 9));
        r.after(19, 9);
        p.props[13] = 1;
        r.tap(-7);
        assertEquals(1, p.getState());
        r.engine.keyPressed(49);
        // A double press of 49 starts action 20 with the damage shift props[8] at 1.
        r.tap(49);
        assertEquals(20, p.getState());
        assertEquals(1, p.props[8]);
    }

    private int strike(Rig r, Persistence enemy, int dx, int rows) {
        Persistence p = r.gw.cursorUnit;
        enemy.props[2] = p.props[2] + dx;
        enemy.props[3] = p.props[3] + rows;
        enemy.props[13] = 40;
        // The enemy's delay is set high so it cannot act during the strike. The player always
        // attacks facing right with action 22, and the result is the health the enemy lost from
        // 40.
        enemy.delay = 99;
        enemy.behavior.setState(1);
        p.props[7] = 1;
        p.delay = 0;
        p.behavior.setState(22);
        r.frames(1);
        return 40 - enemy.props[13];
    }

    @Test
    public void hitsNeedTeamsFlagsRowsAndBoxes() throws Exception {
        Rig r = new Rig().menu().play();
        r.director("3 99999\n");
        GameScreen gw = r.gw;
        Persistence p = gw.cursorUnit;
        p.power = 8;
        Persistence enemy = gw.units[gw.spawnUnitId(1, 0, 0, -1, 40)];
        enemy.props[26] = 0;
        // Power 8 at the action's strength gives 8 damage. The struck enemy is selected, enters
        // action 11 and leaves one spark.
        assertEquals(8, strike(r, enemy, 30, 6));
        assertEquals(enemy.index, gw.selectedUnit);
        assertEquals(11, enemy.getState());
        int sparks = 0;
        for (int i = 1; i < 32; i++) {
            sparks += gw.units[i].active && gw.units[i].type == 0 ? 1 : 0;
        }
        assertEquals(1, sparks);
        // No hit lands 10 rows apart, behind the player, on the attacker's own team, or when the
        // attacker's flags are 0; flags of 16 let hits land again.
        assertEquals(0, strike(r, enemy, 30, 10));
        assertEquals(0, strike(r, enemy, -30, 0));
        enemy.bodyTeam = 1;
        assertEquals(0, strike(r, enemy, 30, 0));
        enemy.bodyTeam = 2;
        p.props[26] = 0;
        assertEquals(0, strike(r, enemy, 30, 0));
        p.props[26] = 16;
        int score = gw.score;
        // Health 5 cannot survive the hit, so the enemy enters action 12 and its score of 100 goes
        // to both score and bonus.
        enemy.props[13] = 5;
        p.behavior.setState(22);
        p.delay = 0;
        r.frames(1);
        assertEquals(12, enemy.getState());
        assertEquals(score + 100, gw.score);
        assertEquals(100, gw.bonus);
        assertTrue(gw.blinkTimer > 0);
        Persistence other = gw.units[gw.spawnUnitId(2, p.props[2] + 20, p.props[3], -1, 40)];
        other.behavior.setState(22);
        for (int i = 0; i < 4 && p.props[13] == 100; i++) {
            r.frames(1);
        }
        // A type 2 enemy's attack takes exactly its power from the player, who then enters action
        // 11.
        assertEquals(100 - other.power, p.props[13]);
        assertEquals(11, p.getState());
    }

    @Test
    public void itemsHealScoreAndWeaponsAreCarriedAndDropped() throws Exception {
        Rig r = new Rig().menu().play();
        r.director("3 99999\n");
        GameScreen gw = r.gw;
        Persistence p = gw.cursorUnit;
        p.props[13] = 50;
        gw.spawnUnit(p.props[2], p.props[3], 7, 1);
        r.tap(-5);
        assertEquals(32, p.getState());
        // Kind 7 heals to 100 during pickup action 32. Kind 8 adds 1000 to the score, and kinds 0
        // and 2 set the carried kind in props[24].
        assertEquals(100, p.props[13]);
        r.after(32, 9);
        gw.spawnUnit(p.props[2], p.props[3], 8, 1);
        r.tap(-5);
        assertEquals(1000, gw.score);
        r.after(32, 9);
        gw.spawnUnit(p.props[2], p.props[3], 0, 300);
        r.tap(-5);
        assertEquals(0, p.props[24]);
        r.after(32, 9);
        gw.spawnUnit(p.props[2], p.props[3], 2, 200);
        r.tap(-5);
        assertEquals(2, p.props[24]);
        Persistence old = null;
        for (int i = 1; i < 32; i++) {
            if (gw.units[i].active && gw.units[i].type == 10) {
                old = gw.units[i];
            }
        }
        // Taking kind 2 while carrying kind 0 drops the old one as a type 10 unit in action 0,
        // with health between 290 and 300.
        assertEquals(0, old.getState());
        assertEquals(0, old.props[24]);
        assertTrue(old.props[13] > 290 && old.props[13] < 300);
        old.active = false;
        r.after(32, 9);
        r.tap(-5);
        assertEquals(33, p.getState());
        // The private cooldown is set to 1 by reflection, so within one frame the player drops the
        // carried item and every type 10 unit is in action 2 with health 0.
        Rig.set(GameScreen.class, gw, "cooldown", 1);
        r.frames(1);
        assertEquals(-1, p.props[24]);
        for (int i = 1; i < 32; i++) {
            if (gw.units[i].active && gw.units[i].type == 10) {
                assertEquals(2, gw.units[i].getState());
                assertEquals(0, gw.units[i].props[13]);
            }
        }
        for (int kind = 3; kind <= 4; kind++) {
            gw.spawnUnit(0, 0, kind, 1);
            // The spark gets the next id, so the id minus 1 is the item just spawned. Kind 3 ends
            // in an action from 7 to 10, and kind 4 in one from 0 to 2.
            int k = gw.units[gw.spawnUnitId(0, 0, 0, 1, 1) - 1].getState();
            assertTrue(kind == 3 ? k >= 7 && k <= 10 : k >= 0 && k <= 2);
        }
    }

    @Test
    public void directorRunsItsScriptSteps() throws Exception {
        Rig r = new Rig().menu().play();
        GameScreen gw = r.gw;
        // The script sets bounds 100 to 900 and spawns a type 2 enemy at x 600, row 40, facing -1
        // with health 30. It then waits for x 400, drops kind 9 at 420, waits on mask 10366, shows
        // message 1 with flags 12 and ends.
        r.director("0 100 900\n1 2 600 40 -1 30\n3 400\n2 420 40 9 1\n4 10366\n5 1 12\n6\n");
        r.frames(2);
        assertEquals(100, Config.vars[6]);
        assertEquals(900, Config.vars[7]);
        assertTrue((Integer) Rig.get(gw, "animFrame") > 0);
        Persistence enemy = gw.units[1];
        assertEquals(2, enemy.type);
        assertTrue(!gw.units[2].active);
        gw.cursorUnit.props[2] = 400;
        r.frames(3);
        assertEquals(9, gw.units[2].getState());
        assertEquals(0, Config.vars[1]);
        enemy.active = false;
        r.frames(1);
        assertEquals(13, Config.vars[1]);
        r.tap(-5);
        // Vars[1] then includes the message's flags 12, a tap leaves it unchanged, and the end row
        // sets vars[4] before state 21 follows.
        assertEquals(13, Config.vars[1]);
        assertEquals(1, Config.vars[4]);
        r.frames(1);
        assertEquals(21, r.scr());
    }

    @Test
    public void inGameMenuTogglesVolumeResumesQuitsAndAsksForALife() throws Exception {
        Rig r = new Rig().menu().play();
        // -6 opens the menu in state 20. Down and confirm sets the volume to 100, and the next
        // item resumes to 16.
        r.press(-6);
        assertEquals(20, r.scr());
        r.press(-2);
        r.press(-5);
        assertEquals(100, GameEngine.volume);
        r.press(-2);
        r.press(-5);
        assertEquals(16, r.scr());
        r.press(-6);
        r.press(-5);
        // Asking for a life opens a dialog. Two confirms close it, and the player still has no
        // extra life without payment; up twice and confirm then quit to state 2.
        assertEquals(1, Session.dialogLevel);
        r.press(-5);
        r.press(-5);
        assertEquals(0, Session.dialogLevel);
        assertEquals(0, r.gw.cursorUnit.extraLives);
        r.press(-1);
        r.press(-5);
        assertEquals(2, r.scr());
    }
}
