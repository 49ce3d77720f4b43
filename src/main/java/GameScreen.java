/*
 * Runs the play screen of a side-scrolling game over a fixed pool of 32 reusable units, with slot
 * 0 always holding the player. startGame or loadLevel resets the units and rebuilds the camera,
 * HUD layer, text book and scene from the level loader, and this must happen before any frame is
 * drawn or updated. Each frame, update() maps keys to player state changes and item pickups,
 * updateUnits() runs the units, resolves attacks and scrolls the camera, and paint() draws the
 * background, row-sorted units, front layer, HUD and any open message. The methods share state
 * through Config.vars: vars[1] holds the message flags, vars[5] the camera edge, vars[6] and
 * vars[7] the scroll bounds, and vars[12] the value passed to startGame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    /* --- State Variables --- */
    private int messageId;
    /**
     * Number of wrapped lines already paged past in the current message. update() adds 2 per page
     * key and paint() skips that many lines.
     */
    private int messageOffset;
    /**
     * Line table from TextBook.wrap. Entry 0 holds the line count and entries 1 to count hold the
     * character length of each line, which paint() reads in order to slice the message text.
     * Because these are bytes, counts and lengths are limited to 127.
     */
    private byte[] messageWidths;
    /**
     * Bar colors for targets whose maxHealth is above 50, indexed by health / 50, so each full 50
     * points moves to the next color. For example, health 120 uses index 2. The 12 entries cover
     * health below 600.
     */
    private static int[] healthColors = {16308240, 10012688, 2140208, 39160, 4253928, 16316664, 16316664, 16316664,
            16316664, 16316664, 16316664, 16316664};
    /**
     * Frame counter for the indicator drawn while vars[5] is below vars[6]. It counts from 0
     * through 64, and the indicator shows only for the first 16 values.
     */
    private int animFrame;
    /**
     * Slot whose portrait and health bar drawHud shows below the player's. Only values above 0 are
     * drawn, so the player slot never appears here, and drawHud sets it to -1 when blinkTimer runs
     * out.
     */
    public int selectedUnit;
    /**
     * Frames left before the target panel is cleared. drawHud decrements it once per call, and its
     * bit with value 2 drives the blink of the knock-out overlay.
     */
    public int blinkTimer;

    /* --- Critical Engine Variables --- */
    Loader stage;
    /**
     * Supplies the HUD, dialog, menu and soft-key images by index. Like stage, it is emptied on
     * every reset and level load.
     */
    Loader imageBank;
    /**
     * Source sheet that drawHud reads for the score digits and for the strip selected by vars[17].
     */
    Image mapImage;
    /**
     * Fixed pool of 32 units created once in the constructor and then reused. The active flag
     * marks a live slot.
     */
    Persistence[] units;
    /**
     * Always units[0], the player. findFreeUnit never hands this slot out.
     */
    Persistence cursorUnit;
    /**
     * HUD layer built from the level's second data block and registered with scene. It is released
     * and rebuilt on each level load.
     */
    Hud mapLayer;
    /**
     * Created per level in loadLevel. Its update() runs before the unit loop in updateUnits.
     */
    private Config scene;
    /**
     * Draws the background and front layer and tracks tile scrolling. reset(false) tests it for
     * null to decide whether a level loader exists to unload.
     */
    private Camera viewport;

    /* --- Game Logic Variables --- */
    int phase;
    /**
     * Number of the loaded level. loadLevel turns it into the loader's file character '0' + level.
     */
    int level;
    private int cooldown; // Ticks until the carried item is dropped

    int score; // Current score
    int bonus; // Bonus points earned in the current level
    private TextBook textTable;

    Hud[] layers;
    private int[] unitHeads; // Per-row list heads for depth-ordered drawing
    private int activeMask; // Bitmask for active units

    /**
     * Owning canvas, used for the menu selector and purchase requests.
     */
    GameScreen2 canvas;

    /**
     * Builds all 32 unit slots up front, each knowing its own index. unitHeads is sized 82 so that
     * props[3] rows 0 through 81 can be bucketed in drawUnits.
     */
    public GameScreen(GameScreen2 canvas) {
        this.canvas = canvas;
        unitHeads = new int[82];
        units = new Persistence[32];

        for (int idx = 0; idx < 32; idx++) {
            units[idx] = new Persistence(this, idx);
        }

        // Slot 0 is the player. findFreeUnit starts its search at 1 so this slot is never reused.
        cursorUnit = units[0];
    }

    /**
     * A full reset drops every unit and frees the scene, HUD layer, text book and camera. A
     * partial reset only empties the two image loaders and, when a camera exists, the level
     * loader. Both viewport and Camera.levelLoader are created in loadLevel, so a null viewport
     * means no level loader was made here.
     */
    final void reset(boolean full) {
        if (full) {
            clearUnitFlags();
            imageBank.unload(-1);
            stage.unload(-1);
            if (scene != null) {
                scene.release();
                scene = null;
            }
            if (mapLayer != null) {
                mapLayer.release();
                mapLayer = null;
            }
            if (textTable != null) {
                textTable.release();
                textTable = null;
            }
            if (viewport != null) {
                viewport.release();
            }
        } else {
            imageBank.unload(-1);
            stage.unload(-1);
            if (viewport != null) {
                Camera.levelLoader.unload(-1);
            }
        }
    }

    /**
     * Begins a new game: it resets the engine, zeroes the score, sets phase 1 and vars[17] to 3,
     * stores p in vars[12] and loads level 1. Anything thrown while loading, including
     * IOException, is caught and dropped here.
     */
    final void startGame(int p) {

        GameEngine.init((byte) 1, 1);
        GameEngine.reset();
        score = 0;
        phase = 1;
        Config.vars[17] = 3;
        try {
            // vars[12] must be set before loadLevel, which derives the player's unit type (7 +
            // vars[12]) and power from it.
            Config.vars[12] = p;
            loadLevel(1);
        } catch (Exception exception) {}
    }

    /**
     * Marks every slot inactive and clears its draw-list link, the player's included. The player
     * comes back to life only through init.
     */
    final void clearUnitFlags() {
        for (int idx = 0; idx < 32; idx++) {
            units[idx].active = false;
            units[idx].next = -1;
        }
    }

    /**
     * Resets per-level state and re-creates the player at x 0, y 0 with value 100. It then
     * releases the previous level's objects and builds new ones from this level's loader. It is
     * declared to throw IOException, and startGame catches whatever is thrown.
     */
    final void loadLevel(int levelNumber) throws IOException {
        bonus = 0;
        imageBank.unload(-1);
        stage.unload(-1);
        level = levelNumber;
        clearUnitFlags();
        Persistence player = cursorUnit;

        // The player type is 7 plus vars[12], so 0 gives type 7 and 1 gives type 8. drawHud draws
        // the player's portrait as image type + 1.
        player.init(7 + Config.vars[12], 0, 0, 1, 100);
        // Power is GameEngine.randomValue(20, 0) plus 4 when vars[12] is 0, and plus 5 for any
        // other value.
        player.power = GameEngine.randomValue(20, 0) + (Config.vars[12] == 0 ? 4 : 5);

        // The camera left edge starts at 0 with the right edge 176 beyond it, and scrolling is
        // bounded by vars[6] = 0 and vars[7] = 500.
        Config.vars[5] = 0;
        Config.vars[8] = Config.vars[5] + 176;
        Config.vars[6] = 0;
        Config.vars[7] = 500;

        if (scene != null) {
            scene.release();
            scene = null;
        }
        if (mapLayer != null) {
            mapLayer.release();
            mapLayer = null;
        }
        if (textTable != null) {
            textTable.release();
            textTable = null;
        }
        if (viewport != null) {
            viewport.release();
        }

        // The loader gets the level's digit character ('0' + level, so level 1 gives '1') and a
        // 4-bit field of the constant. The shift (levelNumber - 1) << 2 brings field number
        // levelNumber - 1 down, so level 1 uses the lowest four bits and level 2 the next four.
        Camera.levelLoader = new Loader((char) (48 + level), 0xf & 353983 >> (levelNumber - 1 << 2), 5);

        // The three nextBlock calls must stay in this order, camera then HUD then text, and all
        // must come before finish().
        viewport = new Camera(this, Camera.levelLoader.nextBlock());
        mapLayer = new Hud(Camera.levelLoader.nextBlock());
        textTable = new TextBook(Camera.levelLoader.nextBlock());
        Camera.levelLoader.finish();
        // The camera starts at the level's left end, matching vars[5] = 0 set above.
        viewport.setPosition(0, 0);
        scene = new Config(this);
        scene.addLayer(mapLayer);
        scene.addUnit(cursorUnit);
        scene.start(0);
        // 0 means no target panel, since drawHud shows selectedUnit only when it is above 0.
        selectedUnit = 0;
    }

    /**
     * Linear scan of slots 1 to 31 for the first inactive one. It returns null when all 31 are
     * live, and the spawn methods then do nothing.
     */
    public final Persistence findFreeUnit() {
        for (int idx = 1; idx < 32; idx++) {
            if (!units[idx].active) {
                return units[idx];
            }
        }
        return null;
    }

    /**
     * Counts down the carried item's timer. Once the timer reaches 0, the item is dropped at the
     * player's position as a fresh type-10 unit with the carried kind as its state and value 0,
     * and props[24] becomes -1 to mean nothing is carried.
     */
    public final void tickCooldown() {
        if (--cooldown <= 0) {
            spawnUnit(cursorUnit.props[2], cursorUnit.props[3], cursorUnit.props[24], 0);
            cursorUnit.props[24] = -1;
        }
    }

    /**
     * Spawns an item unit (type 10) with amount as its init value, then sets its state from cd. cd
     * 3 is replaced by a random pick of 8, 7, 9 or 10, and cd 4 by 1, 2 or 0; any other cd is used
     * as given. For example, cd 4 with a random result of 3 gives state 0. Nothing happens when no
     * slot is free.
     */
    public final void spawnUnit(int x, int y, int cd, int amount) {
        Persistence item;
        if ((item = findFreeUnit()) != null) {
            item.init(10, x, y, 1, amount);
            switch (cd) {
                case 3:
                    switch (GameEngine.random(1, 4)) {
                        case 1:
                            cd = 8;
                            break;
                        case 2:
                            cd = 7;
                            break;
                        case 3:
                            cd = 9;
                            break;
                        case 4:
                            cd = 10;
                            break;
                    }
                // Case 3 falls through to here, and this group only breaks, so the value picked
                // above stands.
                case 0:
                case 1:
                case 2:
                default:
                    break;
                case 4:
                    switch (GameEngine.random(1, 3)) {
                        case 1:
                            cd = 1;
                            break;
                        case 2:
                            cd = 2;
                            break;
                        case 3:
                            cd = 0;
                            break;
                    }
                    break;
            }
            item.behavior.setState(cd);
        }
    }

    /**
     * Works like the item spawn but with a caller-chosen type and flags. It returns the slot
     * index, or -1 when the pool is full, so callers must check for -1 before indexing units.
     */
    public final int spawnUnitId(int type, int x, int y, int flags, int value) {
        Persistence unit;
        if ((unit = findFreeUnit()) != null) {
            unit.init(type, x, y, flags, value);
            return unit.index;
        }
        return -1;
    }

    /**
     * Returns true only while the player's props[13] is above 0 and no active unit, the player
     * included, has a type whose bit is set in classBit. For example, classBit 1L << 5 asks that
     * no type-5 unit be alive. Java masks long shift counts to 6 bits, so types 64 and above alias
     * lower bits.
     */
    public final boolean isClassAvailable(long classBit) {
        if (cursorUnit.props[13] <= 0) {
            return false;
        }

        for (int idx = 0; idx < 32; idx++) {
            if (units[idx].active && (1L << units[idx].type & classBit) != 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws active units in row order using per-row linked lists: each unit is pushed onto
     * unitHeads[props[3]] and chained through next. Rows are drawn from 0 up to 81, so later rows
     * overlap earlier ones. Within a row the highest slot is pushed last and drawn first, so lower
     * slots end up on top. A props[3] outside 0..81 throws ArrayIndexOutOfBoundsException.
     */
    final void drawUnits(Graphics graphics) {
        int idx;

        // Every row list is emptied first, because heads left from the last frame would still
        // point at units that have since moved.
        for (idx = 81; idx >= 0; idx--) {
            unitHeads[idx] = -1;
        }

        for (idx = 0; idx < 32; idx++) {
            if (units[idx].active) {
                units[idx].next = unitHeads[units[idx].props[3]];
                unitHeads[units[idx].props[3]] = idx;
            }
        }

        for (idx = 0; idx <= 81; idx++) {
            for (int vIdx = unitHeads[idx]; vIdx >= 0; vIdx = units[vIdx].next) {
                // Units hidden by updateUnits stay in the lists but are skipped. The rest are
                // drawn relative to the camera edge vars[5], with 144 as the third argument.
                if (!units[vIdx].hidden) {
                    units[vIdx].draw(graphics, Config.vars[5], 144);
                }
            }
        }

    }

    /**
     * Resets the clip through GameEngine.setClip(0), then paints the background. Both paint and
     * drawMenu start with this call.
     */
    private void drawScene(Graphics graphics) {
        GameEngine.setClip(0);
        viewport.drawBackground(graphics);
    }

    /**
     * Draws the player panel, the optional target panel, the score, the vars[17] strip and the
     * indicator shown while vars[5] is below vars[6]. It also advances blinkTimer and animFrame,
     * so each call counts as one frame, and calling it twice per frame would double both speeds.
     */
    private void drawHud(Graphics graphics) {
        int hp;
        graphics.drawImage(imageBank.getImage(24 + Config.vars[12]), 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(imageBank.getImage(cursorUnit.type + 1), 10, 16, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16316664);
        // The player bar is a 102x8 frame around a 100x6 background, then a fill as wide as the
        // health value, because props[13] * 100 / 100 equals props[13]. Health 60 fills 60 pixels.
        // Pickups cap health at 100, which keeps the fill inside the frame.
        graphics.fillRect(26, 24, 102, 8);
        graphics.setColor(13123584);
        graphics.fillRect(27, 25, 100, 6);

        if (cursorUnit.props[13] > 0) {
            graphics.setColor(16308240);
            graphics.fillRect(27, 25, cursorUnit.props[13] * 100 / 100, 6);
        }

        if (selectedUnit > 0) {
            graphics.drawImage(imageBank.getImage(units[selectedUnit].type + 1), 10, 36, Graphics.TOP | Graphics.LEFT);

            // Bars appear only for target types whose bit is set in 0x287e; other targets show
            // just their portrait.
            if ((1L << units[selectedUnit].type & 0x287eL) != 0L) {
                // Targets with more than 50 max health get a fixed 50-pixel bar. Above 50 health
                // the bar is filled in full with healthColors[health / 50], so 130 health gives
                // index 2. At 50 or less it fills health pixels over the background.
                if (units[selectedUnit].maxHealth > 50) {
                    graphics.setColor(16316664);
                    graphics.fillRect(26, 44, 52, 8);
                    if (units[selectedUnit].props[13] > 50) {
                        graphics.setColor(healthColors[units[selectedUnit].props[13] / 50]);
                        graphics.fillRect(27, 45, 50, 6);
                    } else {
                        graphics.setColor(13123584);
                        graphics.fillRect(27, 45, 50, 6);
                        if (units[selectedUnit].props[13] > 0) {
                            graphics.setColor(16308240);
                            graphics.fillRect(27, 45, units[selectedUnit].props[13] * 50 / 50, 6);
                        }
                    }
                } else {
                    // Smaller targets get a bar as long as their max health, so a 30-health target
                    // gets a 32-pixel frame around a 30-pixel bar.
                    hp = units[selectedUnit].maxHealth * 50 / 50;
                    graphics.setColor(16316664);
                    graphics.fillRect(26, 44, hp + 2, 8);
                    graphics.setColor(13123584);
                    graphics.fillRect(27, 45, hp, 6);
                    if (units[selectedUnit].props[13] > 0) {
                        graphics.setColor(16308240);
                        graphics.fillRect(27, 45, units[selectedUnit].props[13] * 50 / 50, 6);
                    }
                }

                // A target at 0 health blinks image 0 over its portrait. The bit with value 2 in
                // blinkTimer flips every 2 frames, so the overlay shows for two frames and then
                // hides for two.
                if (units[selectedUnit].props[13] <= 0 && (blinkTimer & 2) == 0) {
                    graphics.drawImage(imageBank.getImage(0), 10, 36, Graphics.TOP | Graphics.LEFT);
                }
            }
            // blinkTimer counts down whenever a target is shown and sets selectedUnit to -1 at 0,
            // so the panel disappears a fixed number of frames after it was set.
            blinkTimer--;
            if (blinkTimer <= 0) {
                selectedUnit = -1;
            }
        }
        // The value returned by drawNumber serves as an x coordinate: image 32 is placed 12 pixels
        // left of it. hp is reused here only as a temporary.
        hp = GameScreen2.drawNumber(graphics, mapImage, 164, 40, score, 0, false, 24, 8, 13);
        graphics.drawImage(imageBank.getImage(32), hp - 12, 40, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(imageBank.getImage(40), 30, 13, Graphics.TOP | Graphics.LEFT);
        // Picks a 13-pixel-high row from mapImage by vars[17]. With vars[17] = 3, as startGame
        // sets it, the source y is 26.
        GameEngine.drawRegion(mapImage, 43, 9, 0, (Config.vars[17] - 1) * 13, 8, 13);
        // While the camera edge is left of vars[6], animFrame runs from 0 to 64. For values 0 to
        // 15, image 23 is drawn in 16-pixel frames cycling with animFrame & 7, so the indicator
        // animates for 16 of every 65 calls.
        if (Config.vars[5] < Config.vars[6]) {
            if (animFrame < 16) {
                GameEngine.drawRegion(imageBank.getImage(23), 109, 128, 0, 16 * (animFrame & 7), 57, 16);
            }
            ++animFrame;
            if (animFrame > 64) {
                animFrame = 0;
            }
        }
    }

    /**
     * Draws one play frame in layer order: background, units, front layer and HUD. Then it draws
     * either the message box or, when no message is open, the two soft-key images in the bottom
     * corners.
     */
    public final void paint(Graphics graphics) {
        drawScene(graphics);
        drawUnits(graphics);

        viewport.drawLayer(graphics, 0, viewport.frontLayer);
        drawHud(graphics);

        if (Config.vars[1] != 0) {
            // Chooses the dialog panel. When vars[12] is 0, panel 25 is used only if message flag
            // 2 is set; when it is 1, only if flag 2 is clear; for any other vars[12], always.
            // Otherwise panel 24 is used, and each panel has its own text color.
            if ((Config.vars[12] != 0 || (Config.vars[1] & 2) != 0) && (Config.vars[12] != 1 || (Config.vars[1] & 2) == 0)) {
                graphics.drawImage(imageBank.getImage(25), 0, 144, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(7383272);
            } else {
                graphics.drawImage(imageBank.getImage(24), 0, 144, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(15247560);
            }
            // The message text is fetched every frame by messageId, so messageWidths must come
            // from showMessage for the same id or the slices will be wrong.
            String text = textTable.getText(messageId);
            int curPos = 0;
            int drawn = 0;

            // Draw at most two wrapped lines, starting after the lines already paged past
            for (int i = 1; drawn < 2 && i <= messageWidths[0]; i++) {
                if (i > messageOffset) {
                    graphics.drawSubstring(text, curPos, messageWidths[i], 10,
                            162 + drawn * 14, Graphics.TOP | Graphics.LEFT);
                    ++drawn;
                }
                // curPos also advances past skipped lines, so each drawn slice starts at its
                // line's true offset in the text.
                curPos += messageWidths[i];
            }
            // Returning here keeps the soft-key images hidden while a message is open.
            return;
        }

        graphics.drawImage(imageBank.getImage(15), 0, 207, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(imageBank.getImage(16), 176, 207, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the pause menu over the scene without units, then acts on the selector's result.
     * Results 0 and 1 toggle volume between 0 and 100, 2 and 3 request states 16 and 2, 4 sends a
     * purchase request, and anything else does nothing. The fourth argument to drawSelector
     * depends on whether volume is 0.
     */
    public final void drawMenu(Graphics graphics) {
        drawScene(graphics);
        viewport.drawLayer(graphics, 0, viewport.frontLayer);
        drawHud(graphics);

        switch (canvas.drawSelector(graphics, imageBank.getImage(21), 4,
                GameEngine.volume == 0 ? 12804 : 12820, 104, 56)) {
            case 1:
            case 0:
                GameEngine.volume = GameEngine.volume == 0 ? 100 : 0;
                break;
            case 2:
                GameScreen2.requestState(16);
                break;
            case 3:
                GameScreen2.requestState(2);
                break;
            case 4:
                canvas.sn.requestPurchase(4, false, false);
                break;
            default:
                return;
        }
    }

    /**
     * Opens a message: it resets paging, wraps the text to width 156 with 10 as wrap's third
     * argument, and sets vars[1] to 1. In value 1, flags 2, 4 and 8 are all clear, so update()
     * blocks play input and updateUnits freezes units until the message closes.
     */
    final void showMessage(int id, int unused) {
        messageId = id;
        messageOffset = 0;
        messageWidths = null;
        messageWidths = TextBook.wrap(textTable.getText(messageId), 156, 10);
        Config.vars[1] = 1;
    }

    /**
     * Handles one frame of input. While a message is open, the confirm or soft keys page through
     * it. Otherwise, or when flag 4 lets play continue, the player's current state and the
     * effective key choose a change on cursorUnit through setState or continueState.
     */
    public final void update() {
        if (Config.vars[1] != 0) {
            switch (GameEngine.keyCode) {
                case -5:
                case 53:
                    // With flag 4 set, fire keys go to play instead of paging, while soft keys -6
                    // and -7 always page. Each page moves two lines, so a 3-line message closes on
                    // the second press: the offset goes to 2, then to 4, which is at least 3.
                    if ((Config.vars[1] & 4) == 0) {
                        messageOffset += 2;
                        if (messageOffset >= messageWidths[0]) {
                            Config.vars[1] = 0;
                        }
                        break;
                    } else {
                        break;
                    }
                case -7:
                case -6:
                    messageOffset += 2;
                    if (messageOffset >= messageWidths[0]) {
                        Config.vars[1] = 0;
                    }
                    break;
            }

            // Without flag 4 the message swallows all input. With it, keyCode is set to a value
            // no case below matches, so play continues with only held keys acting.
            if ((Config.vars[1] & 4) == 0) {
                return;
            }
            GameEngine.keyCode = 0x0FFFFFFF;
        }
        int command = cursorUnit.getState();
        int key = GameEngine.keyCode;
        // A held direction key overrides the pressed key, so pressing fire in the same frame as
        // holding a direction acts only as movement.
        switch (GameEngine.keyHeld) {
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                key = GameEngine.keyHeld;
                break;
        }
        switch (key) {
            case -7:
            case 48:
                // This key needs health above 1 and does nothing at 1 or less. From idle (state 1)
                // it starts state 34; in state 34 it continues that state.
                if (cursorUnit.props[13] <= 1) {
                    break;
                }

                switch (command) {
                    case 1:
                        cursorUnit.behavior.setState(34);
                        break;
                    case 34:
                        cursorUnit.behavior.continueState(34);
                        return;
                    default:
                        break;
                }
                break;
            case -6:
                // -6 requests screen state 20 whatever the player is doing.
                GameScreen2.requestState(20);
                break;
            case 53:
            case -5:
                switch (command) {
                    case 1: {
                        // props[11] holds a direction code. It is set to 0 here, to 5 on fire in
                        // state 22, and to 2, 4, 6 or 8 on up, left, right or down, matching the
                        // keypad digits of those keys.
                        cursorUnit.props[11] = 0;
                        // Pick up a nearby item, if any
                        boolean pickedUp = false;
                        // Only the first item in slot order qualifies. It must be active, of type
                        // 10, have props[13] above 0, lie within 4 rows and 32 x units of the
                        // player, and not be in state 5. One item is taken per press.
                        for (int idx = 0; idx < 32; idx++) {
                            Persistence item = units[idx];
                            if (!item.active || item.type != 10 || item.props[13] <= 0
                                    || Math.abs(item.props[3] - cursorUnit.props[3]) > 4
                                    || Math.abs(item.props[2] - cursorUnit.props[2]) > 32
                                    || item.getState() == 5) {
                                continue;
                            }
                            // Items whose props[24] is below 0 are used on the spot. At health 100
                            // or more they add 1000 to score and bonus. Otherwise they heal by
                            // state: 7 gives 150, 8 gives 50, 9 gives 80 and 10 gives 100, capped
                            // at 100. For example, health 60 with state 9 reaches 140 and is cut
                            // to 100.
                            if (item.props[24] < 0) {
                                int kind = item.getState();
                                if (cursorUnit.props[13] >= 100) {
                                    score += 1000;
                                    bonus += 1000;
                                } else {
                                    switch (kind) {
                                        case 7:
                                            cursorUnit.props[13] += 150;
                                            break;
                                        case 8:
                                            cursorUnit.props[13] += 50;
                                            break;
                                        case 9:
                                            cursorUnit.props[13] += 80;
                                            break;
                                        case 10:
                                            cursorUnit.props[13] += 100;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (cursorUnit.props[13] > 100) {
                                        cursorUnit.props[13] = 100;
                                    }
                                }
                            } else {
                                // Drop the currently carried item before taking the new one
                                switch (cursorUnit.props[24]) {
                                    case 0:
                                        spawnUnit(cursorUnit.props[2], cursorUnit.props[3], 0, cooldown);
                                        break;
                                    case 1:
                                        spawnUnit(cursorUnit.props[2], cursorUnit.props[3], 1, cooldown);
                                        break;
                                    case 2:
                                        spawnUnit(cursorUnit.props[2], cursorUnit.props[3], 2, cooldown);
                                        break;
                                    default:
                                        break;
                                }
                                // The new item's props[24] becomes the carried kind and its
                                // props[13] the carry timer. The item dropped above got the
                                // remaining cooldown as its init value, and only kinds 0 to 2 are
                                // dropped, so -1 drops nothing.
                                cursorUnit.props[24] = item.props[24];
                                cooldown = item.props[13];
                            }
                            // The taken item's slot is freed, so findFreeUnit can reuse it.
                            item.active = false;
                            pickedUp = true;
                            break;
                        }
                        // State 32 follows a pickup. Without a pickup, a carrying player goes to
                        // state 33 and an empty-handed one to 22.
                        if (pickedUp) {
                            cursorUnit.behavior.setState(32);
                        } else if (cursorUnit.props[24] >= 0) {
                            cursorUnit.behavior.setState(33);
                        } else {
                            cursorUnit.behavior.setState(22);
                        }
                        break;
                    }
                    case 17:
                    case 18:
                    case 19:
                        // In states 17 to 19, fire goes to state 33 when the player is carrying an
                        // item and to 29 otherwise.
                        if (cursorUnit.props[24] >= 0) {
                            cursorUnit.behavior.setState(33);
                            break;
                        } else {
                            cursorUnit.behavior.setState(29);
                            break;
                        }
                    case 22:
                        cursorUnit.props[11] = 5;
                        break;
                    case 23:
                        // Fire during states 23 and 24 chains on to 24 and 25.
                        cursorUnit.behavior.continueState(24);
                        break;
                    case 24:
                        cursorUnit.behavior.continueState(25);
                        break;
                }
                break;

            case -4:
            case 54: // Move Right
                switch (command) {
                    case 1:
                        cursorUnit.props[7] = 1;
                        // When the low byte of keyHistory matches the value checked, state 17
                        // starts and keyHistory is cleared so the same history cannot trigger it
                        // again; otherwise state 2 starts. Left uses 68, up 34 and down 136 in the
                        // same way.
                        if ((GameEngine.keyHistory & 255) == 102) {
                            GameEngine.keyHistory = 0;
                            cursorUnit.behavior.setState(17);
                        } else {
                            cursorUnit.behavior.setState(2);
                        }
                        break;
                    case 2:
                        cursorUnit.props[7] = 1;
                        if ((GameEngine.keyHistory & 255) == 102) {
                            GameEngine.keyHistory = 0;
                            cursorUnit.behavior.continueState(17);
                            break;
                        }
                        cursorUnit.behavior.continueState(2);
                        break;

                    // In state 22 a direction registers only when it matches the facing in
                    // props[7]; in state 34 it always registers.
                    case 22:
                        if (cursorUnit.props[7] == 1) {
                            cursorUnit.props[11] = 6;
                            break;
                        }
                        break;

                    case 34:
                        cursorUnit.props[11] = 6;
                        break;

                    // States 17 to 19 restart state 17 with the new facing in props[7].
                    case 17:
                    case 18:
                    case 19:
                        cursorUnit.props[7] = 1;
                        cursorUnit.behavior.setState(17);
                        break;
                    // States 23 and 26 continue to 27, and states 24 and 27 to 28, but only when
                    // the key matches the current facing.
                    case 23:
                    case 26:
                        if (cursorUnit.props[7] == 1) {
                            cursorUnit.behavior.continueState(27);
                            break;
                        }
                        break;
                    case 24:
                    case 27:
                        if (cursorUnit.props[7] == 1) {
                            cursorUnit.behavior.continueState(28);
                            break;
                        }
                        break;
                }
                break;
            case -3:
            case 52: // Move Left
                switch (command) {
                    case 1:
                        cursorUnit.props[7] = -1;
                        if ((GameEngine.keyHistory & 255) == 68) {
                            GameEngine.keyHistory = 0;
                            cursorUnit.behavior.setState(17);
                        } else {
                            cursorUnit.behavior.setState(2);
                        }
                        break;
                    case 2:
                        cursorUnit.props[7] = -1;
                        if ((GameEngine.keyHistory & 255) == 68) {
                            GameEngine.keyHistory = 0;
                            cursorUnit.behavior.continueState(17);
                            break;
                        }
                        cursorUnit.behavior.continueState(2);
                        break;

                    case 22:
                        if (cursorUnit.props[7] == -1) {
                            cursorUnit.props[11] = 4;
                            break;
                        }
                        break;

                    case 34:
                        cursorUnit.props[11] = 4;
                        break;

                    case 17:
                    case 18:
                    case 19:
                        cursorUnit.props[7] = -1;
                        cursorUnit.behavior.setState(17);
                        break;
                    case 23:
                    case 26:
                        if (cursorUnit.props[7] == -1) {
                            cursorUnit.behavior.continueState(27);
                            break;
                        }
                        break;
                    case 24:
                    case 27:
                        if (cursorUnit.props[7] == -1) {
                            cursorUnit.behavior.continueState(28);
                            break;
                        }
                        break;
                }
                break;
            case 50:
            case -1: // Up
                switch (command) {
                    case 15:
                        if ((GameEngine.keyHistory & 255) == 34) {
                            GameEngine.keyHistory = 0;
                            cursorUnit.behavior.continueState(18);
                        } else {
                            cursorUnit.behavior.continueState(15);
                        }
                        break;
                    case 1:
                        if ((GameEngine.keyHistory & 255) == 34) {
                            // A history match clears keyHistory and falls through to the shared
                            // setState(18); without a match, state 15 starts.
                            GameEngine.keyHistory = 0;
                        } else {
                            cursorUnit.behavior.setState(15);
                            break;
                        }
                    case 18:
                    case 17:
                    case 19:
                        cursorUnit.behavior.setState(18);
                        break;
                    case 34:
                        cursorUnit.props[11] = 2;
                        break;
                }
                break;
            case 56: // Down
            case -2:
                switch (command) {
                    case 16:
                        if ((GameEngine.keyHistory & 255) == 136) {
                            GameEngine.keyHistory = 0;
                            cursorUnit.behavior.continueState(19);
                        } else {
                            cursorUnit.behavior.continueState(16);
                        }
                        break;
                    case 1:
                        // This has the same fall-through as Up: a match reaches setState(19), and
                        // otherwise state 16 starts.
                        if ((GameEngine.keyHistory & 255) == 136) {
                            GameEngine.keyHistory = 0;
                        } else {
                            cursorUnit.behavior.setState(16);
                            break;
                        }
                    case 18:
                    case 17:
                    case 19:
                        cursorUnit.behavior.setState(19);
                        break;
                    case 34:
                        cursorUnit.props[11] = 8;
                        break;
                }
                break;

            case 49: // Key 1: act facing left
                // Keys 1 and 3 do nothing while an item is carried, that is, while props[24] is 0
                // or more.
                if (cursorUnit.props[24] >= 0) {
                    break;
                }
                switch (command) {
                    case 1:
                        cursorUnit.props[7] = -1;
                        // props[8] is 1 when the low byte of keyHistory matches 17, and pressing
                        // again during state 20 also sets it to 1. Key 3 does the same with 51.
                        cursorUnit.props[8] = (GameEngine.keyHistory & 255) == 17 ? 1 : 0;
                        cursorUnit.behavior.setState(20);
                        break;
                    case 17:
                        if (cursorUnit.props[7] == -1) {
                            cursorUnit.behavior.setState(30);
                        }
                        break;
                    case 18:
                    case 19:
                        if (cursorUnit.props[7] == -1) {
                            cursorUnit.behavior.setState(31);
                        }
                        break;
                    case 20:
                        cursorUnit.props[8] = 1;
                        break;
                }
                break;
            case 51: // Key 3: act facing right
                if (cursorUnit.props[24] >= 0) {
                    break;
                }
                switch (command) {
                    case 1:
                        cursorUnit.props[7] = 1;
                        cursorUnit.props[8] = (GameEngine.keyHistory & 255) == 51 ? 1 : 0;
                        cursorUnit.behavior.setState(20);
                        break;
                    case 17:
                        if (cursorUnit.props[7] == 1) {
                            cursorUnit.behavior.setState(30);
                        }
                        break;
                    case 18:
                    case 19:
                        if (cursorUnit.props[7] == 1) {
                            cursorUnit.behavior.setState(31);
                        }
                        break;
                    case 20:
                        cursorUnit.props[8] = 1;
                        break;
                }
                break;
            // Key 7 leaves the player untouched.
            case 55:
                return;

            default:
                // With no handled key, walking (state 2) and states 15 and 16 return to idle
                // (state 1) and clear keyHistory; other states keep running.
                switch (command) {
                    case 1:
                        break;
                    case 2:
                    case 15:
                    case 16:
                        GameEngine.keyHistory = 0;
                        cursorUnit.behavior.setState(1);
                    case 17:
                    case 18:
                    case 19:
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Advances the world one frame. It runs the scene and every live unit unless a message without
     * flag 8 is open, clamps the player's x, and rebuilds activeMask. It then checks every
     * attacking unit against every hittable one and scrolls the camera.
     */
    public final void updateUnits() {
        // A blocking message freezes all units and marks them all visible. drawUnits still skips
        // inactive units, because they are never linked into its lists.
        if (Config.vars[1] != 0 && (Config.vars[1] & 8) == 0) {
            for (int idx = 0; idx < 32; idx++) {
                units[idx].hidden = false;
            }
        } else {
            scene.update();
            for (int idx = 0; idx < 32; idx++) {
                try {
                    Persistence unit = units[idx];
                    if (unit.active) {
                        // Units whose type bit is in 1025 are removed once x + 32 is below both
                        // vars[6] and vars[5]. For example, with vars[5] 200, vars[6] 100 and x
                        // 50, the sum 82 is below both, so the slot is freed. Units of other types
                        // are not removed here.
                        if ((1L << unit.type & 1025L) == 0L
                                || !(unit.props[2] + 32 < Config.vars[6])
                                || !(unit.props[2] + 32 < Config.vars[5])) {
                            // A positive delay skips the unit's update and counts down by one per
                            // frame. When vars[4] is non-zero the unit is driven by behavior;
                            // otherwise by its controller, if one is set.
                            if (unit.delay <= 0) {
                                if (Config.vars[4] != 0) {
                                    unit.behavior.update();
                                } else if (unit.controller != null) {
                                    unit.controller.update();
                                }
                            } else {
                                unit.delay--;
                            }
                            // The bit with value 2 in props[22] hides a unit from drawing while it
                            // keeps updating.
                            unit.hidden = (unit.props[22] & 2) != 0;
                        } else {
                            unit.active = false;
                        }
                    } else {
                        unit.hidden = true;
                    }
                } catch (Exception exception) {
                }
            }
        }

        // Keeps the player between the left limit min(vars[5], vars[6]) / 2 + 16 and the right
        // limit vars[7] / 2 - 16. The clamp works on half values and doubles the result, so x
        // always ends up even. With loadLevel's values the limits are 16 and 234 before doubling.
        cursorUnit.props[2] =
                GameEngine.clamp(cursorUnit.props[2] >> 1, Math.min(Config.vars[5],
                        Config.vars[6]) / 2 + 16, Config.vars[7] / 2 - 16) << 1;
        // vars[9] mirrors the player's x for code that reads Config.
        Config.vars[9] = cursorUnit.props[2];
        activeMask = 0;
        int ia;

        // Inactive slots have both flags cleared, so they neither hit nor get hit. Active slots
        // refresh their hit and body boxes first, so the checks below use this frame's positions.
        for (ia = 0; ia < 32; ia++) {
            if (units[ia].active) {
                units[ia].updateBounds();
                activeMask |= 1 << ia;
            } else {
                units[ia].attacking = false;
                units[ia].hittable = false;
            }
        }

        // Each attacking unit is tested against each hittable one, so one attack can land on
        // several targets in the same frame.
        for (ia = 0; ia < 32; ia++) {
            if (units[ia].attacking) {
                for (int ib = 0; ib < 32; ib++) {
                    if (ia != ib && units[ib].hittable) {
                        Persistence hitter = units[ia];
                        Persistence target = units[ib];
                        boolean withinRange;
                        // A hit is rejected when the teams match, or when the hitter lacks bit 32
                        // of props[26] for the player or bit 16 for any other target. It is also
                        // rejected when the rows differ by more than (2 + (props[26] & 3)) << 2,
                        // which is 8 to 20, because + binds before << and << before >. Finally it
                        // is rejected when the boxes do not overlap, though touching edges still
                        // count.
                        if (hitter.attackTeam == target.bodyTeam) {
                            withinRange = false;
                        } else if (target.index == 0
                                && (hitter.props[26] & 32) == 0) {
                            withinRange = false;
                        } else if (target.index != 0
                                && (hitter.props[26] & 16) == 0) {
                            withinRange = false;
                        } else if (Math.abs(hitter.props[3] - target.props[3]) > 2
                                + (hitter.props[26] & 3) << 2) {
                            withinRange = false;
                        } else if (hitter.hitX
                                + hitter.hitWidth < target.bodyX) {
                            withinRange = false;
                        } else if (hitter.hitY
                                + hitter.hitHeight < target.bodyY) {
                            withinRange = false;
                        } else if (target.bodyX
                                + target.bodyWidth < hitter.hitX) {
                            withinRange = false;
                        } else if (target.bodyY
                                + target.bodyHeight < hitter.hitY) {
                            withinRange = false;
                        } else {
                            // The contact point is the centre of the overlap, doubled. For
                            // example, a hit box at x 10..30 and a body at x 20..50 give (20 + 30)
                            // >> 1 = 25, stored as 50.
                            Persistence.contactX =
                                    Math.max(hitter.hitX, target.bodyX)
                                            + Math.min(hitter.hitX
                                            + hitter.hitWidth,
                                            target.bodyX
                                                    + target.bodyWidth)
                                            >> 1;
                            Persistence.contactY =
                                    Math.max(hitter.hitY, target.bodyY)
                                            + Math.min(hitter.hitY
                                            + hitter.hitHeight,
                                            target.bodyY
                                                    + target.bodyHeight)
                                            >> 1;
                            Persistence.contactX <<= 1;
                            Persistence.contactY <<= 1;
                            withinRange = true;
                        }
                        if (withinRange) {
                            // onHit is called on the target with the hitter, after
                            // Persistence.contactX and contactY have been set for this pair.
                            units[ib]
                                    .onHit(units[ia]);
                        }
                    }
                }
            }
        }

        // The camera follows the player. screenX is the player's x relative to vars[5], halved.
        // The left edge moves back when screenX < 56 and forward when screenX > 120, by 8 in
        // state 17 and 4 otherwise, and it is kept between vars[6] and vars[7] - 352.
        int step =
                cursorUnit.getState() == 17 ? 8 : 4;
        // For example, with vars[5] at 100 and the player's x at 180, screenX is 40, below 56, so
        // with step 4 cameraX becomes 96, unless that would pass vars[6].
        int screenX = (cursorUnit.props[2]
                - Config.vars[5]) / 2;
        int cameraX = Config.vars[5];
        // The backward move is skipped entirely when the edge is already left of vars[6].
        if (cameraX >= Config.vars[6]) {
            if (screenX < 56) {
                cameraX -= step;
            }
            if (cameraX <= Config.vars[6]) {
                cameraX = Config.vars[6];
            }
        }
        // The += only runs when screenX > 120, because && short-circuits.
        if (screenX > 120
                && (cameraX += step) + 352 > Config.vars[7]) {
            cameraX = Config.vars[7] - 352;
        }
        // Tile scrolling follows half the camera move, and the fine offset stays between -8 and 0.
        // Each time the offset crosses a bound, the camera shifts one whole tile column and adds
        // or removes 8. Scrolling back stops at column 0 and scrolling forward stops when column +
        // 23 reaches columnCount; the offset is then pinned.
        if (cameraX < Config.vars[5]) {
            // For example, moving from 100 to 96 gives a shift of 2. An offset of 0 becomes 2, and
            // with the column above 0 the tiles move back one column and the offset drops to -6.
            int shift = Config.vars[5] - cameraX >> 1;
            viewport.scrollOffset += shift;
            if (viewport.scrollOffset > 0) {
                if (viewport.tileColumn > 0) {
                    viewport.scrollTiles(-1);
                    viewport.scrollOffset -= 8;
                } else {
                    viewport.scrollOffset = 0;
                }
            }
        }
        if (cameraX > Config.vars[5]) {
            int shift = cameraX - Config.vars[5] >> 1;
            viewport.scrollOffset -= shift;
            if (viewport.scrollOffset <= -8) {
                if (viewport.tileColumn + 23 < viewport.columnCount) {
                    viewport.scrollTiles(1);
                    viewport.scrollOffset += 8;
                } else {
                    viewport.scrollOffset = -8;
                }
            }
        }
        // vars[8] stays 176 past the new left edge.
        Config.vars[5] = cameraX;
        Config.vars[8] = Config.vars[5] + 176;
    }

    /**
     * Turns a key code into a command word. Arrow and select codes first become their keypad
     * digits: -5 to 5, -4 to 6, -3 to 4, -2 to 8 and -1 to 2. The digit then goes in the low 4
     * bits, with the low 24 bits of mask shifted above it. Key 0 gives 10 and non-digit keys give
     * 0. For example, key -1 with mask 0x12 becomes 50, which is digit 2, so the result is (0x12
     * << 4) | 2 = 0x122.
     */
    public static int keyToCommand(int key, int mask) {
        switch (key) {
            case -5:
                key = 53;
                break;
            case -4:
                key = 54;
                break;
            case -3:
                key = 52;
                break;
            case -2:
                key = 56;
                break;
            case -1:
                key = 50;
                break;
        }
        if (key <= 57 && key >= 48) {
            int cmd = mask & 0xFFFFFF;
            cmd <<= 4;
            // key - 49 + 1 equals key - 48, so the keys '1' to '9' give 1 to 9.
            return cmd | (key == 48 ? 10 : key - 49 + 1);
        }
        return 0;
    }
}
