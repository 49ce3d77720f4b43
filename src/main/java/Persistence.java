/*
 * Holds a unit's state and the per-tick logic that moves, animates, bounds and damages it. init
 * fills props from the unit's row of types. Each tick, Controller may pick a new action for an
 * enemy and then runs Behavior. Behavior moves the unit by its action row and steps Animation,
 * which picks what follows when the action ends. updateBounds turns x and row into screen boxes
 * for hit tests, and onHit applies a landed hit. Effect plays a scripted track instead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A unit: the player, an enemy, an item or a hit spark. Its action rows in layers[type] read
// next dx drow hitFrame reach strength frame...: the action that follows (-1 repeats, -2 removes
// the unit), the move per tick, the frame that hits, the row reach, the hit's strength in
// quarters of power, then the frames' images in stage.
final class Persistence {

    /**
     * onHit places the spark with these: contactX as its x, and contactY halved for its drawn
     * height.
     */
    static int contactX;
    static int contactY;
    static int[][] types; // Per unit type: power team attackFlags bodyWidth bodyHeight score
    GameScreen gw;
    int index;
    int type;
    /**
     * Slots used here: 2 x in half-pixels, 3 row 0..81, 4 height drawn above the row, 7 facing ±1,
     * 8 damage shift in action 20, 11 queued direction, 13 health, 24 carried kind (-1 after
     * init), 26 flags.
     */
    int[] props = new int[27];
    int power;
    int maxHealth;
    int delay;
    int next = -1;
    int extraLives;
    boolean active;
    boolean hidden;
    boolean attacking;
    boolean hittable;
    boolean hitDone;
    int attackTeam;
    int bodyTeam;
    int bodyX;
    int bodyY;
    int bodyWidth;
    int bodyHeight;
    int hitX;
    int hitY;
    /**
     * updateBounds places this 24×16 hit box in front of the unit, on the side it faces.
     */
    int hitWidth = 24;
    int hitHeight = 16;
    Animation sprite = new Animation();
    Behavior behavior = new Behavior();
    Controller controller = new Controller();
    Effect effect = new Effect();

    Persistence(GameScreen gw, int index) {
        this.gw = gw;
        this.index = index;
    }

    static void loadSettings(byte[] data) throws IOException {
        GameEngine.settings = new Hud(data).rows[0];
    }

    static void loadData(byte[] data) throws IOException {
        types = new Hud(data).rows;
    }

    final void init(int type, int x, int y, int facing, int health) {
        this.type = type;
        // Every slot is cleared, so nothing from an earlier use of this object survives.
        for (int i = 0; i < props.length; i++) {
            props[i] = 0;
        }
        props[2] = x;
        props[3] = y;
        props[7] = facing;
        props[13] = maxHealth = health;
        props[24] = -1;
        // The flags start as the type's attackFlags, and updateBounds later replaces their low two
        // bits.
        props[26] = types[type][2];
        power = types[type][0];
        attackTeam = bodyTeam = types[type][1];
        delay = 0;
        active = true;
        sprite.setAction(0);
    }

    final int getState() {
        return sprite.action;
    }

    final void setIndex(int i) {
        effect.track = i;
        effect.step = 0;
        effect.ticks = 0;
    }

    final void draw(Graphics g, int camX, int baseY) {
        int[] a = sprite.row();
        // Rows with no frame images draw nothing. For example, with props[3] at 81 and props[4] at
        // 0, the feet sit at baseY; the x is halved from half-pixels and the image is mirrored
        // when facing left.
        if (a.length > 6) {
            Image img = gw.stage.getImage(a[6 + sprite.frame]);
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                    props[7] < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, props[2] - camX >> 1,
                    baseY - 81 + props[3] - props[4], Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // Boxes are in screen pixels; the feet stand on row props[3] of the 81 rows above the floor.
    final void updateBounds() {
        int[] t = types[type];
        int[] a = sprite.row();
        int x = props[2] >> 1;
        bodyWidth = t[3];
        bodyHeight = t[4];
        bodyX = x - (bodyWidth >> 1);
        // With vars[16] at 200, row 81 and a body height of 40, the body's top is 200 - 81 + 81 -
        // 40 = 160.
        bodyY = Config.vars[16] - 81 + props[3] - bodyHeight;
        // Units in action 0, with no health, or with no body width cannot be struck.
        hittable = props[13] > 0 && bodyWidth > 0 && getState() != 0;
        // A unit attacks only on its action's hit frame, and only until one hit lands. setAction
        // clears hitDone again.
        attacking = a[3] == sprite.frame && !hitDone;
        hitX = props[7] > 0 ? x : x - hitWidth;
        hitY = bodyY + 8;
        // Only the low two bits change. For example, flags 19 with reach 1 become 17.
        props[26] = props[26] & ~3 | a[4];
    }

    final void onHit(Persistence attacker) {
        // Damage is power times the action's strength in quarters, cut to an int: power 8 at
        // strength 4 gives 8. In action 20 it is doubled props[8] times, so with props[8] at 1 it
        // gives 16.
        int damage = attacker.power * attacker.sprite.row()[5] / 4;
        if (attacker.getState() == 20) {
            damage <<= attacker.props[8];
        }
        props[13] -= damage;
        attacker.hitDone = true;
        attacker.delay = delay = 2;
        // The spark is a type 0 unit one row lower, capped at 81; only a returned id above 0 is
        // used to set its drawn height from contactY.
        int spark = gw.spawnUnitId(0, contactX, Math.min(props[3] + 1, 81), 1, 1);
        if (spark > 0) {
            gw.units[spark].props[4] = Config.vars[16] - 81 + gw.units[spark].props[3] - (contactY >> 1) - 8;
        }
        // The struck unit turns to face its attacker.
        props[7] = attacker.props[2] < props[2] ? -1 : 1;
        // The unit at index 0 is never selected and never scores.
        if (index > 0) {
            gw.selectedUnit = index;
            gw.blinkTimer = 30;
        }
        if (props[13] > 0) {
            behavior.setState(11);
            return;
        }
        behavior.setState(12);
        if (index > 0) {
            gw.score += types[type][5];
            gw.bonus += types[type][5];
            // One kill in three drops an item of kind 3 or 4 with amount 300.
            if (GameEngine.random(0, 2) == 0) {
                gw.spawnUnit(props[2], props[3], GameEngine.random(3, 4), 300);
            }
        }
    }

    // The current action and its frame.
    final class Animation {

        int action;
        int frame;

        final int[] row() {
            return gw.layers[type].rows[action];
        }

        final void setAction(int a) {
            action = a;
            frame = 0;
            hitDone = false;
        }

        // Returns true when the action's last frame has been shown.
        final boolean advance() {
            // A row with 9 entries has 3 frames. The call returns true when the count wraps to 0,
            // and the frame is already reset for what follows.
            if (++frame < row().length - 6) {
                return false;
            }
            frame = 0;
            return true;
        }
    }

    final class Behavior {

        private int queued = -1;

        final void setState(int s) {
            sprite.setAction(s);
            queued = -1;
            if (type == 10) {
                // A type 10 unit mirrors its actions 0 to 2 in props[24] and holds -1 in any other
                // action.
                props[24] = s < 3 ? s : -1;
            }
            if (s == 34) {
                // Entering action 34 costs one health; a test sees 50 drop to 49.
                props[13]--;
            }
        }

        final void continueState(int s) {
            // The queued action wins over the directional follow-ups and the row's next entry when
            // the current action ends; setState discards it.
            queued = s;
        }

        final void update() {
            int[] a = sprite.row();
            int s = sprite.action;
            // dx is applied in the facing direction, and the row is clamped to 0..81.
            props[2] += props[7] * a[1];
            props[3] = GameEngine.clamp(props[3] + a[2], 0, 81);
            if (!sprite.advance()) {
                return;
            }
            // The direction queued in props[11] during actions 22 and 34 picks what follows them.
            int n = queued;
            int d = props[11];
            props[11] = 0;
            if (n < 0 && s == 22) {
                // After action 22, direction 5 leads to 23 and direction 4 or 6 to 26. After
                // action 34, any nonzero direction leads to 18 for 2, 19 for 8 and 17 otherwise,
                // and 4 or 6 also turns the unit, as d - 5 gives -1 or 1.
                n = d == 5 ? 23 : d == 4 || d == 6 ? 26 : -1;
            }
            if (n < 0 && s == 34 && d != 0) {
                n = d == 2 ? 18 : d == 8 ? 19 : 17;
                if (d == 4 || d == 6) {
                    props[7] = d - 5;
                }
            }
            if (n < 0) {
                n = a[0];
            }
            // -1 keeps the action with its frame already at 0, so it repeats; -2 or lower removes
            // the unit.
            if (n < -1) {
                active = false;
            } else if (n >= 0) {
                setState(n);
            }
        }
    }

    // An enemy's choice of action toward the player, then its behavior's tick.
    final class Controller {

        final void update() {
            int s = getState();
            // Only team 2 units in actions 1, 2, 15 or 16 choose again; all others just run their
            // behavior.
            if (bodyTeam == 2 && (s == 1 || s == 2 || s == 15 || s == 16)) {
                Persistence p = gw.cursorUnit;
                int dx = p.props[2] - props[2];
                int dr = p.props[3] - props[3];
                props[7] = dx < 0 ? -1 : 1;
                // A row gap above 3 wins first, so dr 5 gives 16. Then a distance over 40 gives 2.
                // Otherwise there is one chance in ten of 22, else 1. Setting only a changed
                // action keeps the current one from restarting its frames.
                int n = dr > 3 ? 16 : dr < -3 ? 15 : Math.abs(dx) > 40 ? 2 : GameEngine.random(0, 9) == 0 ? 22 : 1;
                if (n != s) {
                    behavior.setState(n);
                }
            }
            behavior.update();
        }
    }

    // The unit's track in gw.mapLayer, one step per tick: 0 n dx drow (move for n ticks),
    // 1 x row action flags facing (place), 2 i pos size color posStep sizeStep (title strip i),
    // 3 v (vars[18]), 4 pos size (the reveal band; ends the title's first phase).
    final class Effect {

        int track;
        int step;
        int ticks;

        final void advance() {
            int[] t = gw.mapLayer.rows[track];
            GameScreen2 screen = gw.canvas;
            // Steps 1, 2 and 3 take effect at once and the loop goes on. A move step, or the
            // reveal step, ends the tick. Past the track's end nothing happens.
            while (step < t.length) {
                int i = step;
                switch (t[i]) {
                    case 0:
                        props[2] += t[i + 2];
                        props[3] += t[i + 3];
                        // A step of 0 3 2 0 moves 2 half-pixels on each of three ticks before the
                        // next step begins.
                        if (++ticks >= t[i + 1]) {
                            ticks = 0;
                            step += 4;
                        }
                        return;
                    case 1:
                        props[2] = t[i + 1];
                        props[3] = t[i + 2];
                        sprite.setAction(t[i + 3]);
                        props[22] = t[i + 4];
                        props[7] = t[i + 5];
                        step += 6;
                        break;
                    case 2:
                        screen.stripPos[t[i + 1]] = t[i + 2];
                        screen.stripSize[t[i + 1]] = t[i + 3];
                        screen.stripColor[t[i + 1]] = t[i + 4];
                        screen.stripPosStep[t[i + 1]] = t[i + 5];
                        screen.stripSizeStep[t[i + 1]] = t[i + 6];
                        step += 7;
                        break;
                    case 3:
                        Config.vars[18] = t[i + 1];
                        step += 2;
                        break;
                    default:
                        screen.stripPos[0] = t[i + 1];
                        screen.stripSize[0] = t[i + 2];
                        screen.curSel = 2;
                        step += 3;
                        return;
                }
            }
        }
    }
}
