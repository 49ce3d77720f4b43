/*
 * Drives the game's screens as a state machine keyed by the static scr value. A change is queued
 * in nextScr, by requestState or by direct writes inside render, and applyPendingState commits it:
 * it stores the old screen in prevScr, zeroes timer and an, and runs per-screen setup such as
 * music, unit setup and gw resets. render paints the current screen on each call and reads
 * GameEngine.keyCode in the same pass, so input and drawing happen together and a chosen
 * transition only takes effect at the next applyPendingState. initialize must run before
 * loadSprites, because loadSprites fills fields of the gw object that initialize creates. Progress
 * counters live in GameEngine records, which recordSelection and renderTransition update and later
 * screens read as gates.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game screen state machine: menus, gameplay, victory and all UI flow.
public final class GameScreen2
{
    /**
     * Current screen id. It is -1 until the first queued state is applied, and no render case
     * matches -1, so nothing is drawn before then.
     */
    private static int scr;
    /**
     * Pending screen id, where -1 means nothing is queued. If several writes happen before
     * applyPendingState runs, the last one wins.
     */
    private static int nextScr = -1;
    /**
     * Screen that was active before the last transition. The pause, volume and help screens use it
     * to return to where they were opened from.
     */
    private static int prevScr = -1;
    /**
     * Per-screen frame counter, zeroed on every transition. The title prompt uses it as a blink
     * phase (0..7) and the transition screen uses it as a sweep angle.
     */
    private static int timer;
    /**
     * Animation counter for the title intro phases, zeroed on every transition and also by the
     * phases themselves when they hand over.
     */
    static int an;
    /**
     * On the title screen (scr 0) this holds the intro phase from 0 to 6 rather than a menu
     * position. On the menus it is the highlighted entry.
     */
    public int curSel;
    private GameScreen gw;
    /**
     * Four horizontal or vertical bands on the title screen. Each frame, every band with a
     * positive size adds its PosStep to its pos and its SizeStep to its size.
     */
    public int[] stripPos = new int[4];
    public int[] stripSize = new int[4];
    public int[] stripColor = new int[4];
    public int[] stripPosStep = new int[4];
    public int[] stripSizeStep = new int[4];
    private TextBook helpText;
    /**
     * Zero-based help page. A page shows 13 lines of helpText, and lineTotal caps the last page.
     */
    private int page;
    private int pageCount;
    private int lineTotal;
    private int arrowBob;
    /**
     * Music tracks indexed by level during play, with index 0 used for the title, so gw.level must
     * stay within 0..5.
     */
    private static Scene[] music;
    private static Scene clickSound;
    private Loader imageBank;
    private Hud menuLayer;
    public Session sn;

    public GameScreen2(GameEngine ge) {
        new StringBuffer(" 开始游戏  游戏帮助  游戏设置  退出游戏  短信代收 天地游 专区QQScor UCWeb");
        // Leaves no current screen, so nothing is shown until a state is requested and applied.
        scr = -1;
    }

    /**
     * Reads the 'r' data in a fixed order of blocks and an image. Each nextBlock call consumes the
     * next entry, so these calls must stay in step with the data layout.
     */
    public final void initialize() throws IOException {
        GameEngine.startLoading();
        sn = new Session(this);
        gw = new GameScreen(this);
        Loader dat = new Loader('r', 0, 0);
        sn.load(dat);
        Persistence.loadSettings(dat.nextBlock());
        gw.mapImage = dat.nextImage();
        menuLayer = new Hud(dat.nextBlock());
        Persistence.loadData(dat.nextBlock());
        helpText = new TextBook(dat.nextBlock());
        lineTotal = helpText.counts;
        // Rounds up to whole pages of 13 lines. For example, 27 lines give 27 / 13 = 2, and the
        // remainder of 1 adds a third page.
        pageCount = helpText.counts / 13;
        if (lineTotal % 13 != 0) {
            pageCount++;
        }
        dat.finish();
        gw.stage = new Loader('p', 32, 32);
        gw.stage.finish();
    }

    /**
     * Uses gw, so it relies on initialize having run first. Tracks 0 to 5 become music and 6
     * becomes the click sound played by drawSelector.
     */
    public final void loadSprites() throws IOException {
        music = new Scene[6];
        for (int i = 0; i < music.length; i++) {
            music[i] = new Scene(i);
        }
        clickSound = new Scene(6);
        Config.reset();
        // These are set after Config.reset so the reset does not overwrite them. 11 << 5 is 352
        // and 13 << 5 is 416.
        Config.vars[14] = 11 << 5;
        Config.vars[15] = 13 << 5;
        Config.vars[16] = 144;
        Loader sp = new Loader('j', 0, 0);
        // Fourteen layers are read one after another from the 'j' data, in array order.
        gw.layers = new Hud[14];
        for (int i = 0; i < gw.layers.length; i++) {
            gw.layers[i] = new Hud(sp.nextBlock());
        }
        sp.finish();
        gw.imageBank = new Loader('s', 41, 41);
        gw.imageBank.finish();
        // The menus and gw share one image bank, so indices passed to getImage refer to the same
        // images everywhere.
        imageBank = gw.imageBank;
        Camera.init();
    }

    public final void applyPendingState() {
        // Does nothing unless a state is queued, so it can be called every frame.
        if (nextScr < 0) {
            return;
        }
        prevScr = scr;
        scr = nextScr;
        nextScr = -1;
        // Zeroing timer and an here means every screen's animation starts from its first frame.
        timer = 0;
        an = 0;
        switch (scr) {
            case 0:
                // Title setup clears all four strips so none draw until their sizes are set again.
                // It gives units 0 and 1 fresh state and uses the menu layer as the map, and
                // curSel 0 starts the intro at phase 0.
                GameEngine.playMusic(music[0]);
                for (int i = 0; i < 4; i++) {
                    stripSize[i] = 0;
                }
                gw.clearUnitFlags();
                gw.units[0].init(7, 0, 0, 1, 100);
                gw.units[1].init(8, 0, 0, 1, 100);
                gw.mapLayer = menuLayer;
                gw.units[0].setIndex(0);
                gw.units[1].setIndex(1);
                curSel = 0;
                break;
            case 2:
                curSel = 0;
                gw.reset(true);
                break;
            case 16:
                // Entering play indexes music by gw.level, so the level must already be set by
                // startGame or loadLevel before this state is applied.
                imageBank.prepare(-1);
                GameEngine.playMusic(music[gw.level]);
                break;
            case 17:
                break;
            case 3:
                curSel = 0;
                break;
            case 18:
                // The end screen (18) and the two reset paths (19, 21) all stop music. Only 18 and
                // 19 differ in the flag passed to gw.reset.
                GameEngine.stopMusic();
                gw.reset(true);
                break;
            case 20:
                curSel = 0;
                GameEngine.stopMusic();
                break;
            case 19:
                gw.reset(false);
                GameEngine.stopMusic();
                break;
            case 21:
                gw.reset(false);
                GameEngine.stopMusic();
                break;
            case 4:
                page = 0;
                break;
            case 5:
                break;
            default:
                break;
        }
    }

    public static void requestState(int s) {
        // Only queues the id. The switch happens when applyPendingState next runs.
        nextScr = s;
    }

    public static void drawLeftSoftkey(String text, int color) {
        GameEngine.graphics.setColor(color);
        // Softkey labels sit at y 193. The left one is anchored by its left edge at x 6 and the
        // right one by its right edge at x 170.
        GameEngine.graphics.drawString(text, 6, 193, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawRightSoftkey(String text, int color) {
        GameEngine.graphics.setColor(color);
        GameEngine.graphics.drawString(text, 170, 193, Graphics.RIGHT | Graphics.TOP);
    }

    public final void render(Graphics g) {
        // While a Session dialog is open, it paints instead and this frame's screen logic, key
        // handling included, is skipped.
        if (Session.dialogLevel > 0) {
            sn.paint(g);
            return;
        }
        switch (scr) {
            case 5:
                break;
            case 0:
                GameEngine.clearScreen(0);
                // Intro phases: 0 shows the strip scene with units, 1 jumps straight to 3, 2
                // reveals the logo inside a growing band, 3 flashes, 4 bobs an image, 5 widens a
                // line, and the final branch waits for a key.
                if (this.curSel == 0) {
                    gw.units[0].effect.advance();
                    gw.units[1].effect.advance();
                    // Bit 4 of props[22] freezes a unit's sprite animation on the title screen,
                    // though its effect still advances.
                    if ((gw.units[0].props[22] & 4) == 0) {
                        gw.units[0].sprite.advance();
                    }
                    if ((gw.units[1].props[22] & 4) == 0) {
                        gw.units[1].sprite.advance();
                    }
                    // Units 2 to 31 advance only while active, while units 0 and 1 are handled
                    // above.
                    for (int i = 2; i < 32; i++) {
                        if (gw.units[i].active) {
                            gw.units[i].sprite.advance();
                        }
                    }

                    for (int i = 0; i < 4; i++) {
                        if (this.stripSize[i] > 0) {
                            // Coloured bands are drawn before the units, and black is filled after
                            // them. As a result, units show only where a band lies.
                            g.setColor(this.stripColor[i]);
                            if (Config.vars[18] == 0) {
                                // The strip band is centred on y=144. Its top is 144 - (size -
                                // pos)/2, so for example pos 20 and size 40 give a top of 134. A
                                // nonzero vars[18] switches to vertical strips.
                                g.fillRect(0, 144 - ((-this.stripPos[i] + this.stripSize[i]) >> 1), 176, this.stripSize[i]);
                            } else {
                                // The vertical layout uses (pos - size) / 2 as the band's x and
                                // size as its width. For example, pos 60 and size 20 give x 20 and
                                // a width of 20.
                                g.fillRect((this.stripPos[i] - this.stripSize[i]) >> 1, 0, this.stripSize[i], 208);
                            }
                        }
                    }

                    for (int i = 0; i < 32; i++) {
                        // Bit 2 of props[22] hides a unit even when it is active.
                        gw.units[i].hidden = !gw.units[i].active || (gw.units[i].props[22] & 2) != 0;
                    }

                    gw.drawUnits(g);
                    // stripEnd tracks the end of the previous strip, so the black fills cover
                    // only the gaps between strips and the area past the last one. This relies
                    // on the strips being in screen order.
                    int stripEnd = 0;
                    for (int i = 0; i < 4; i++) {
                        if (this.stripSize[i] <= 0) {
                            continue;
                        }
                        g.setColor(0x000000);
                        if (Config.vars[18] == 0) {
                            // This fill blacks out from the previous band's end to this band's
                            // top. The new end is the band's bottom, 144 + (pos + size) / 2. For
                            // example, pos 20 and size 40 give a top of 134 and a bottom of 174.
                            g.fillRect(0, stripEnd, 176, (144 - ((-this.stripPos[i] + this.stripSize[i]) >> 1)) - stripEnd);
                            stripEnd = 144 + ((this.stripPos[i] + this.stripSize[i]) >> 1);
                        } else {
                            // In vertical mode stripEnd is kept doubled (pos + size), so it is
                            // halved wherever it is used as an x.
                            g.fillRect(stripEnd >> 1, 0, ((this.stripPos[i] - this.stripSize[i]) - stripEnd) >> 1, 208);
                            stripEnd = this.stripPos[i] + this.stripSize[i];
                        }
                        // Steps are applied after drawing, so the values drawn this frame are the
                        // ones from the previous frame.
                        this.stripPos[i] += this.stripPosStep[i];
                        this.stripSize[i] += this.stripSizeStep[i];
                    }
                    g.setColor(0);
                    // The last fill covers everything past the final band, to x 176 in vertical
                    // mode or to y 208 in horizontal mode.
                    if (Config.vars[18] != 0) {
                        g.fillRect(stripEnd >> 1, 0, 176 - (stripEnd / 2), 208);
                    } else {
                        g.fillRect(0, stripEnd, 176, 208 - stripEnd);
                    }
                } else if (this.curSel == 1) {
                    // Phase 1 draws nothing this frame and moves on to the flash phase.
                    this.curSel = 3;
                } else if (this.curSel == 2) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 144 - (-this.stripPos[0] + this.stripSize[0]) / 2, 176, this.stripSize[0]);
                    // The clip limits image 39 to the white band while it grows, and it is
                    // restored to the full 176x208 screen right after.
                    g.setClip(0, 144 - (-this.stripPos[0] + this.stripSize[0]) / 2, 176, this.stripSize[0]);
                    g.drawImage(this.imageBank.getImage(39), 88, -10 - an, Graphics.HCENTER | Graphics.TOP);
                    g.setClip(0, 0, 176, 208);
                    for (int i = 0; i < 5; i++) {
                        g.drawImage(this.imageBank.getImage(36), 6, 34 - an, Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawImage(this.imageBank.getImage(37), -2, 33 - an, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(this.imageBank.getImage(38), 105, 33 - an, Graphics.TOP | Graphics.LEFT);
                    an += 1;
                    // pos gains 1 and size gains 4, so pos - size drops by 3 per frame. From 30 it
                    // reaches 0 after 10 frames, which ends the phase.
                    this.stripPos[0] += 1;
                    this.stripSize[0] += 4;
                    if (this.stripPos[0] - this.stripSize[0] <= 0) {
                        this.curSel = 3;
                        an = 0;
                    }
                } else {
                    g.drawImage(this.imageBank.getImage(19), 0, 85, Graphics.TOP | Graphics.LEFT);
                    if (this.curSel == 3) {
                        // White fills on even counts. Frames an 0 to 6 run, four of them white,
                        // and an reaching 7 moves on to phase 6.
                        if ((an & 1) == 0) {
                            g.setColor(0xffffff);
                            g.fillRect(0, 0, 176, 208);
                        }
                        an += 1;
                        if (an > 6) {
                            this.curSel = 6;
                            an = 0;
                        }
                    } else if (this.curSel == 4) {
                        // The image alternates between y 135 and 142 each frame. When an passes 8,
                        // nine frames in, phase 5 begins.
                        if ((an & 1) == 0) {
                            g.drawImage(this.imageBank.getImage(-1), 88, 135, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.drawImage(this.imageBank.getImage(-1), 88, 135 + 7, Graphics.HCENTER | Graphics.TOP);
                        }
                        an += 1;
                        if (an > 8) {
                            this.curSel = 5;
                            an = 0;
                        }
                    } else if (this.curSel == 5) {
                        an += 1;
                        g.setColor(0xffffff);
                        // The line widens from the centre by 11 px a side per frame. At an = 8 it spans
                        // the full 176 px, and after that the phase moves on.
                        g.drawLine(88 - 88 * an / 8, 135 + 33, 88 + 88 * an / 8, 135 + 33);
                        g.drawImage(this.imageBank.getImage(-1), 88, 135, Graphics.HCENTER | Graphics.TOP);
                        if (an < 3) {
                            g.drawImage(this.imageBank.getImage(-1 + an - 1), 88, 135 + 33, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            g.drawImage(this.imageBank.getImage(-1), 88, 135 + 33, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        // When an reaches 9 the line already spans the screen and the prompt phase
                        // starts. an is not zeroed here.
                        if (an > 8) {
                            this.curSel = 6;
                        }
                    } else {
                        g.drawImage(this.imageBank.getImage(39), 88, 0, Graphics.HCENTER | Graphics.TOP);
                        // Any key code other than 0x0FFFFFFF counts as a press and leaves for the
                        // main menu.
                        if (GameEngine.keyCode != 0x0FFFFFFF) {
                            GameEngine.stopMusic();
                            nextScr = 2;
                        }
                        // timer cycles 0 to 7, so the prompt is drawn for 4 frames and hidden for
                        // 4.
                        if (timer < 4) {
                            // black outline around the blinking prompt
                            Graphics sg = GameEngine.graphics;
                            String prompt = "按任意键开始";
                            sg.setColor(0);
                            sg.drawString(prompt, 87, 180, Graphics.HCENTER | Graphics.TOP);
                            sg.drawString(prompt, 89, 180, Graphics.HCENTER | Graphics.TOP);
                            sg.drawString(prompt, 88, 179, Graphics.HCENTER | Graphics.TOP);
                            sg.drawString(prompt, 88, 181, Graphics.HCENTER | Graphics.TOP);
                            sg.setColor(16777215);
                            sg.drawString(prompt, 88, 180, Graphics.HCENTER | Graphics.TOP);
                        }
                        timer++;
                        timer &= 7;
                    }
                }
                break;
            case 1:
                GameEngine.clearScreen(0);
                g.drawImage(imageBank.getImage(19), 0, 85, Graphics.TOP | Graphics.LEFT);
                // On the trial screen, -7 returns to the menu. Each confirm key (-6, -5 or 53, the
                // code of the '5' key) starts game 0 and enters play.
                switch (GameEngine.keyCode) {
                    case -7:
                        nextScr = 2;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        gw.startGame(0);
                        nextScr = 16;
                        break;
                }
                g.setColor(0xffffff);
                g.drawString("本游戏提供一局简单试", 88, 52, Graphics.HCENTER | Graphics.TOP);
                g.drawString("玩,开启\"完整版\"会有", 88, 66, Graphics.HCENTER | Graphics.TOP);
                g.drawString("更多精彩关卡和超级", 88, 80, Graphics.HCENTER | Graphics.TOP);
                g.drawString("BOSS等你来挑战哦！", 88, 94, Graphics.HCENTER | Graphics.TOP);
                drawLeftSoftkey("确认", 16777215);
                drawRightSoftkey("返回", 16777215);
                break;
            // The pause overlay does not clear the screen, so its bars sit over the last drawn
            // frame. Confirm returns to the screen that was paused, and -7 quits to the menu.
            case 6:
                switch (GameEngine.keyCode) {
                    case -7:
                        nextScr = 2;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        nextScr = prevScr;
                        break;
                }
                g.setColor(13123584);
                g.fillRect(0, 90, 176, 16);
                g.fillRect(0, 191, 176, 16);
                g.setColor(16308240);
                g.drawString("暂        停", 88, 91, Graphics.HCENTER | Graphics.TOP);
                drawLeftSoftkey("继续", 16308240);
                drawRightSoftkey("退出", 16308240);
                break;
            case 7:
                GameEngine.clearScreen(0);
                g.drawImage(imageBank.getImage(19), 0, 85, Graphics.TOP | Graphics.LEFT);
                // Either answer returns to the title. -7 sets volume 0 and confirm sets 100.
                switch (GameEngine.keyCode) {
                    case -7:
                        GameEngine.volume = 0;
                        nextScr = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        GameEngine.volume = 100;
                        nextScr = 0;
                        break;
                }
                g.setColor(0xffffff);
                g.drawString("要打开音效吗?", 88, 67, Graphics.HCENTER | Graphics.TOP);
                drawLeftSoftkey("打开", 16777215);
                drawRightSoftkey("关闭", 16777215);
                break;
            case 8:
                GameEngine.clearScreen(0);
                g.setColor(0xffffff);
                g.drawString("声音大小", 88, 90, Graphics.HCENTER | Graphics.TOP);
                // Volume is shown as a step from 0 to 5, which is volume / 20.
                g.drawString(new StringBuffer().append("<      ").append(GameEngine.volume / 20).append("      >").toString(), 88, 118, Graphics.HCENTER | Graphics.TOP);
                switch (GameEngine.keyCode) {
                    case -4:
                    case 54:
                        // Right (-4 or 54) adds 20 and clamps at 100, so 90 becomes 100 and shows
                        // step 5. Left (-3 or 52) does the same downward, clamped at 0.
                        GameEngine.volume += 20;
                        if (GameEngine.volume > 100) {
                            GameEngine.volume = 100;
                        }
                        return;
                    case -3:
                    case 52:
                        GameEngine.volume += -20;
                        if (GameEngine.volume < 0) {
                            GameEngine.volume = 0;
                        }
                        return;
                    case -6:
                    case -5:
                    case 53:
                        nextScr = prevScr;
                        return;
                }
                break;
            case 9:
                break;
            case 3:
                // Keys are handled before drawing, so the highlight already shows this frame's
                // toggle.
                switch (GameEngine.keyCode) {
                    case -7:
                        nextScr = 2;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Entry 1 is gated by record 852 slot 2. While that count is zero,
                        // confirming calls requestPurchase(2, ...) instead of starting.
                        if (this.curSel == 1 && GameEngine.readRecord(852, 2) == 0) {
                            this.sn.requestPurchase(2, false, false);
                        } else {
                            gw.startGame(this.curSel);
                            nextScr = 16;
                        }
                        break;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        // With two entries, 1 - curSel toggles between 0 and 1 for any left or
                        // right key.
                        this.curSel = 1 - this.curSel;
                        break;
                }
                GameEngine.clearScreen(0);
                g.drawImage(imageBank.getImage(19), 0, 85, Graphics.TOP | Graphics.LEFT);
                g.drawImage(imageBank.getImage(35), 0, 10, Graphics.TOP | Graphics.LEFT);
                g.drawImage(imageBank.getImage(17), 44, 58, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(imageBank.getImage(18), 44 + 88, 58, Graphics.HCENTER | Graphics.TOP);
                // Images 33 and 34 swap places to mark which of the two entries is selected.
                if (this.curSel == 0) {
                    g.drawImage(imageBank.getImage(33), 44 + 88, 58 - 6, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(imageBank.getImage(34), 44, 58 - 6, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawImage(imageBank.getImage(34), 44 + 88, 58 - 6, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(imageBank.getImage(33), 44, 58 - 6, Graphics.HCENTER | Graphics.TOP);
                }
                g.drawImage(imageBank.getImage(30), 44, 77 + 58, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(imageBank.getImage(31), 44 + 88, 77 + 58, Graphics.HCENTER | Graphics.TOP);
                drawLeftSoftkey("开始", 16777215);
                drawRightSoftkey("返回", 16777215);
                break;
            case 17:
                GameEngine.clearScreen(0);
                try {
                    // If loadLevel throws, nextScr is not set, so the screen stays at 17 and the
                    // load is tried again on the next render.
                    gw.loadLevel(gw.level + 1);
                    nextScr = 16;
                } catch (Exception ex) {
                    break;
                }
                break;
            case 19:
                GameEngine.clearScreen(0);
                g.drawImage(imageBank.getImage(19), 0, 85, Graphics.TOP | Graphics.LEFT);
                g.drawImage(imageBank.getImage(22), 88, 80, Graphics.HCENTER | Graphics.VCENTER);
                // When record 852 slot 1 is zero, only the reset-to-menu path is offered.
                // Otherwise confirm calls requestPurchase(3, ...) and -7 quits.
                if (GameEngine.readRecord(852, 1) == 0) {
                    switch (GameEngine.keyCode) {
                        case -7:
                        case -6:
                        case -5:
                        case 53:
                            gw.reset(true);
                            nextScr = 2;
                            break;
                    }
                } else {
                    drawLeftSoftkey("复活", 16777215);
                    drawRightSoftkey("退出", 16777215);
                    switch (GameEngine.keyCode) {
                        case -7:
                            gw.reset(true);
                            nextScr = 2;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            this.sn.requestPurchase(3, false, false);
                            break;
                    }
                }
                break;
            case 2:
                GameEngine.clearScreen(0);
                g.drawImage(imageBank.getImage(19), 0, 85, Graphics.TOP | Graphics.LEFT);
                g.drawImage(imageBank.getImage(39), 88, 0, Graphics.HCENTER | Graphics.TOP);
                int sel = 0;
                // Setting 1 picks which list of menu ids is shown. 0x15240 gives ids 0, 4, 2, 5, 1
                // for positions 0 to 4, and 0x4521 gives ids 1, 2, 5, 4, with no id 0.
                if (GameEngine.getSetting(1) == 0) {
                    sel = drawSelector(g, imageBank.getImage(26), 5, 0x00015240, 133 + 30, 70);
                } else {
                    sel = drawSelector(g, imageBank.getImage(26), 4, 0x00004521, 133 + 30, 70);
                }
                // drawSelector returns a menu id, -1 or -2. Neither -1 nor -2 has a case, so no
                // key or back does nothing here.
                switch (sel) {
                    case 2:
                        nextScr = 4;
                        break;
                    case 1:
                        // The same gate as on other screens. recordSelection(1) increments record
                        // 852 slot 1, after which this entry opens mode select directly.
                        if (GameEngine.readRecord(852, 1) == 0) {
                            this.sn.requestPurchase(1, false, false);
                        } else {
                            nextScr = 3;
                        }
                        break;
                    case 4:
                        AMan.status = 0;
                        this.sn.mode = 6;
                        Session.show(17413);
                        break;
                    case 5:
                        AMan.status = 0;
                        this.sn.mode = 262;
                        Session.show(17413);
                        break;
                    case 0:
                        nextScr = 1;
                        break;
                    case 6:
                        break;
                }
                break;
            case 16:
                // Each render call runs one step of gameplay: update the world, update units, then
                // paint.
                this.gw.update();
                this.gw.updateUnits();
                this.gw.paint(g);
                break;
            case 20:
                this.gw.drawMenu(g);
                break;
            case 18:
                GameEngine.clearScreen(0);
                g.drawImage(imageBank.getImage(19), 0, 85, Graphics.TOP | Graphics.LEFT);
                g.drawImage(imageBank.getImage(20), 88, 80, Graphics.HCENTER | Graphics.VCENTER);
                drawLeftSoftkey("结束", 16777215);
                switch (GameEngine.keyCode) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        nextScr = 2;
                        break;
                }
                break;
            case 4:
                renderTextPage(g);
                break;
            case 21:
                renderTransition(g);
        }

    }



    /**
     * -7 returns to the screen the help was opened from. The page keys call GameEngine's index
     * helpers with false, whereas drawSelector passes true.
     */
    private void renderTextPage(Graphics g) {
        switch (GameEngine.keyCode) {
            case -7:
                nextScr = prevScr;
                break;
            case -4:
            case 54:
                this.page = GameEngine.nextIndex(this.page, this.pageCount, false);
                break;
            case -3:
            case 52:
                this.page = GameEngine.prevIndex(this.page, this.pageCount, false);
                break;
        }
        g.setColor(13123584);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16316664);
        g.drawRect(1, 1, 173, 190);
        g.setColor(16308240);
        // An arrow is drawn on each side only where an earlier or later page exists.
        if (this.page > 0) {
            g.drawLine(6, 104, 6, 104 - 6);
            g.drawLine(6 - 1, 104, 6 - 1 - 3, 104 - 3);
            g.drawLine(6 - 1 - 3, 104 - 3, 6 - 1, 104 - 6);
        }
        if (this.page < this.pageCount - 1) {
            g.drawLine(169, 104, 169, 104 - 6);
            g.drawLine(169 + 1, 104, 169 + 1 + 3, 104 - 3);
            g.drawLine(169 + 1 + 3, 104 - 3, 169 + 1, 104 - 6);
        }
        int ys = 7;
        int i = this.page * 13;
        for (int j = 0; (j < 13) && (i < this.lineTotal); i++) {
            g.drawString(this.helpText.getText(i), 10, ys, Graphics.LEFT | Graphics.TOP);

            ys += 14;
            j++;
        }
        g.drawString(new StringBuffer().append("- ").append(this.page + 1).append("/").append(this.pageCount).append(" -").toString(), 88, 194, Graphics.HCENTER | Graphics.TOP);

        drawRightSoftkey("返回", 16308240);
    }

    // Each 4-bit group of data holds the item id shown at that list position.
    final int drawSelector(Graphics g, Image img, int count, int data, int centerY, int itemWidth) {
        // Operator precedence makes this (176 - itemWidth) / 2, which centres the item.
        int left = 176 - itemWidth >> 1;
        // The result is -1 when nothing was chosen, -2 for -7, and on confirm the id in the
        // current position's 4-bit group. This allows at most 8 positions in the 32-bit data.
        int ret = -1;
        switch (GameEngine.keyCode) {
            case -7:
                ret = -2;
                break;
            case -6:
            case -5:
            case 53:
                GameEngine.playEffect(clickSound);
                // The id comes from curSel times 4 bits. For example, curSel 3 with 0x15240 gives
                // (0x15240 >> 12) & 0xf = 5.
                ret = data >> (this.curSel << 2) & 0xf;
                break;
            case -2:
            case 56:
                // Down (-2 or 56) and up (-1 or 50) move the selection with the wrap flag set.
                this.curSel = GameEngine.nextIndex(this.curSel, count, true);
                break;
            case -1:
            case 50:
                this.curSel = GameEngine.prevIndex(this.curSel, count, true);
                break;
        }
        g.drawImage(this.imageBank.getImage(28), 88, centerY, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(this.imageBank.getImage(29), 88, centerY, Graphics.HCENTER | Graphics.VCENTER);
        this.arrowBob += 1;
        // arrowBob cycles 0..3, which makes the arrows above and below bob by up to 3 px.
        this.arrowBob &= 3;
        // The top 7 rows of image 27 are drawn as the arrow above the list, and the bottom 7 rows
        // as the arrow below.
        GameEngine.drawRegion(this.imageBank.getImage(27), 88 - 7, centerY - this.arrowBob - 35, 0, 0, 14, 7);
        GameEngine.drawRegion(this.imageBank.getImage(27), 88 - 7, centerY + this.arrowBob + 28, 0, 7, 14, 7);
        // The centre item is taken from the column at x itemWidth and the neighbours from column
        // 0. Rows are 14 px per id, so id 5 starts at source y 70.
        GameEngine.drawRegion(img, left, centerY - 7, itemWidth, (data >> (this.curSel << 2) & 0xf) * 14, itemWidth, 14);
        // Neighbours wrap around the list. Adding count before the modulo keeps the index
        // non-negative, so curSel 0 with count 5 shows entry 4 above.
        GameEngine.drawRegion(img, left, centerY - 7 - 14 - 7, 0, (data >> ((this.curSel + count - 1) % count << 2) & 0xf) * 14, itemWidth, 14);
        GameEngine.drawRegion(img, left, centerY - 7 + 14 + 7, 0, (data >> ((this.curSel + 1) % count << 2) & 0xf) * 14, itemWidth, 14);

        return ret;
    }

    /**
     * Draws value right-aligned so its last digit ends at x 164, each digit 8 px wide, inside a 13
     * px high clip at y 40. Returns the leftmost x.
     */
    public static int drawNumber(Graphics g, Image img, int count, int ww, int value, int height, boolean hs, int xx, int yy, int col) {
        String a = Long.toString(value);
        int len = a.length();
        if (0 > len) {
            a = new StringBuffer().append("@@@@@@@@@@@@@@@@".substring(0, 0 - len)).append(a).toString();
            len = 0;
        }
        int sx = 164 - len * 8;
        int startX = sx;
        g.setClip(sx, 40, len * 8, 13);
        for (int i = 0; i < len; i++) {
            // img is a column of digit glyphs 13 px apart. It is shifted up by digit * 13 so that
            // only that digit falls inside the clip. For example, '3' is drawn at y 1.
            g.drawImage(img, sx, 40 - (a.charAt(i) - 0x30) * 13, Graphics.LEFT | Graphics.TOP);
            sx += 8;
        }
        g.setClip(0, 0, 176, 208);
        return startX;
    }

    private void renderTransition(Graphics g) {
        if (timer < 90) {
            g.setColor(0);
            for (int i = 0; i < 4; i++) {
                // The four arcs start at 0, 90, 180 and 270 degrees and each sweeps timer degrees.
                // They are centred on (88, 104) with radius 147, so at 90 degrees they black out
                // the whole screen after 18 frames of 5.
                g.fillArc(-59, -43, 294, 294, i * 90, timer);
            }
            timer += 5;
        } else {
            GameEngine.clearScreen(0);
            // Once the sweep is done, this branch runs on every render until the queued screen is
            // applied.
            if (GameEngine.readRecord(852, 1) == 0) {
                nextScr = 2;
            } else {
                // Best bonus scores are kept per stage, 5 levels per vars[12] block, and
                // overwritten only when beaten. For example, block 1 and level 3 give slot 7.
                int stg = Config.vars[12] * 5 + gw.level - 1;
                if (GameEngine.readRecord(84, stg) < gw.bonus) {
                    GameEngine.writeRecord(gw.bonus, 84, stg);
                }
                GameEngine.saveRecords();
                // After level 5 the end screen follows; otherwise screen 17 loads the next level.
                if (gw.level >= 5) {
                    nextScr = 18;
                } else {
                    nextScr = 17;
                }
            }
        }
        // Image 20 is drawn over the sweep on every frame, so it stays visible while the screen
        // darkens.
        g.drawImage(this.imageBank.getImage(20), 88, 133 - 29, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void recordSelection(int choice) {
        // Every call adds one to the total in record 724 slot 0 and to the per-choice count in
        // record 852. Other screens read those per-choice counts as gates.
        GameEngine.writeRecord(GameEngine.readRecord(724, 0) + 1, 724, 0);
        GameEngine.writeRecord(GameEngine.readRecord(852, choice) + 1, 852, choice);
        switch (choice) {
            case 3:
                // Choice 3 restores the cursor unit's props[13] to 100, resets its action and
                // props[22], and resumes play.
                this.gw.cursorUnit.props[13] = 100;
                Config.vars[17] = 2;
                this.gw.cursorUnit.sprite.setAction(0);
                this.gw.cursorUnit.props[22] = 0;
                nextScr = 16;
                break;
            case 1:
                nextScr = 3;
                break;
            case 4:
                // Choice 4 adds an extra life and also counts it in record 20 slot 0. Other
                // choices are only counted.
                this.gw.cursorUnit.extraLives++;
                GameEngine.writeRecord(GameEngine.readRecord(20, 0) + 1, 20, 0);
                break;
        }
        // A single save at the end persists all the record writes made above.
        GameEngine.saveRecords();
    }

    public static void incrementCounter(int n) {
        // Adds one to record 788 slot 0, calls Session.show(0), and then saves the records.
        GameEngine.writeRecord(GameEngine.readRecord(788, 0) + 1, 788, 0);
        Session.show(0);
        GameEngine.saveRecords();
    }
}
