import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// The level's tile map: a background and a front row of tile indices (-1 for none), one per
// 8-pixel column. Tiles are the images of levelLoader, the level's pack.
final class Camera {

    static Loader levelLoader;
    int columnCount;
    int tileColumn; // The first column on screen
    int scrollOffset; // 0 to -8 pixels
    int[] frontLayer;
    private int[] background;
    private int top;

    Camera(GameScreen gw, byte[] map) throws IOException {
        int[][] rows = new Hud(map).rows;
        background = rows[0];
        frontLayer = rows[1];
        columnCount = background.length;
    }

    // No level is loaded until loadLevel makes one.
    static void init() {
        levelLoader = null;
    }

    final void setPosition(int x, int y) {
        // Each column is 8 pixels wide: x = 21 gives column 2 and an offset of -5.
        tileColumn = x >> 3;
        scrollOffset = -(x & 7);
        top = y;
    }

    final void scrollTiles(int d) {
        tileColumn += d;
    }

    final void drawBackground(Graphics g) {
        drawLayer(g, top, background);
    }

    final void drawLayer(Graphics g, int y, int[] layer) {
        // 24 columns of 8 pixels cover the 176-pixel width even when shifted by up to 7; drawing
        // stops at the map's last column.
        for (int c = 0; c < 24 && tileColumn + c < columnCount; c++) {
            if (layer[tileColumn + c] >= 0) {
                g.drawImage(levelLoader.getImage(layer[tileColumn + c]), (c << 3) + scrollOffset, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    final void release() {
        levelLoader.unload(-1);
    }
}
