import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Stand-in for the SMS billing and portal service, which can't be had here: a plain dialog.
// It answers every purchase unpaid; only a test may set paid, and then a confirmed purchase
// succeeds as the real service's would.
public final class Session {

    static int dialogLevel;
    static boolean paid;
    private static int code; // 1 asks for a purchase, 2 answers unpaid, 17413 a portal page
    int mode;
    private GameScreen2 screen;
    private TextBook texts;
    private int item;

    public Session(GameScreen2 screen) {
        this.screen = screen;
    }

    final void load(Loader dat) throws IOException {
        texts = new TextBook(dat.nextBlock());
    }

    static void show(int c) {
        code = c;
        dialogLevel = c == 0 ? 0 : 1;
    }

    final void requestPurchase(int n, boolean a, boolean b) {
        item = n;
        show(1);
    }

    final void paint(Graphics g) {
        int key = GameEngine.keyCode;
        GameEngine.clearScreen(0);
        g.setColor(16777215);
        g.drawString(code == 1 ? texts.getText(0) + item : code == 2 ? texts.getText(1) : texts.getText(2) + mode, 88, 90,
                Graphics.HCENTER | Graphics.TOP);
        if (code != 1) {
            if (key != 0x0FFFFFFF) {
                show(0);
            }
            return;
        }
        GameScreen2.drawLeftSoftkey("确认", 16777215);
        GameScreen2.drawRightSoftkey("返回", 16777215);
        if (key == -7) {
            show(0);
        } else if (key == -6 || key == -5 || key == 53) {
            if (!paid) {
                show(2);
                return;
            }
            GameScreen2.incrementCounter(item);
            screen.recordSelection(item);
        }
    }
}
