// The level director: runs the level script and handles the player's death.
// Script rows: 0 left right (bounds), 1 type x row facing health (enemy), 2 x row kind amount
// (item), 3 x (wait for the player's x), 4 mask (wait until no unit of those types is left),
// 5 id flags (message), 6 (end of the level).
final class Config {

    static int[] vars = new int[19];
    private GameScreen gw;
    private int[][] script;
    private Persistence player;
    private int row;

    Config(GameScreen gw) {
        this.gw = gw;
    }

    static void reset() {
        for (int i = 0; i < vars.length; i++) {
            vars[i] = 0;
        }
    }

    final void addLayer(Hud script) {
        this.script = script.rows;
    }

    final void addUnit(Persistence player) {
        this.player = player;
    }

    final void start(int i) {
        row = i;
        vars[1] = 0;
    }

    final void release() {
        script = null;
    }

    final void update() {
        if (player.props[24] >= 0) {
            gw.tickCooldown();
        }
        // A player who is down is brought back by a spare life, then an extra life; with none
        // left the game is over.
        if (player.props[13] <= 0) {
            // vars[4] is 1 while the player is down or the level has ended, 0 otherwise.
            vars[4] = 1;
            // Nothing is decided until the player's action reaches 13.
            if (player.getState() == 13) {
                // The last spare life is never spent: at 1 an extra life is used instead.
                if (vars[17] > 1) {
                    vars[17]--;
                    revive();
                } else if (player.extraLives > 0) {
                    player.extraLives--;
                    revive();
                } else {
                    GameScreen2.requestState(19);
                }
            }
            return;
        }
        vars[4] = 0;
        // Rows that do not wait run in the same tick; a waiting row is checked again next tick.
        for (; row < script.length; row++) {
            int[] r = script[row];
            switch (r[0]) {
                case 0:
                    vars[6] = r[1];
                    vars[7] = r[2];
                    break;
                case 1:
                    gw.spawnUnitId(r[1], r[2], r[3], r[4], r[5]);
                    break;
                case 2:
                    gw.spawnUnit(r[1], r[2], r[3], r[4]);
                    break;
                case 3:
                    if (vars[9] < r[1]) {
                        return;
                    }
                    break;
                case 4:
                    if (!gw.isClassAvailable(r[1])) {
                        return;
                    }
                    break;
                case 5:
                    gw.showMessage(r[1], 0);
                    vars[1] |= r[2];
                    // The return skips the loop's increment, so the row is passed here; the
                    // message's flags add to vars[1], which start clears.
                    row++;
                    return;
                default:
                    vars[4] = 1;
                    GameScreen2.requestState(21);
                    return;
            }
        }
    }

    private void revive() {
        player.props[13] = 100;
        player.props[22] = 0;
        player.sprite.setAction(0);
    }
}
