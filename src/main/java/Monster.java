/**
 * One of the people of the village (rank 0), from a row of kind, x and y. Kind 3 is the guide of
 * the first visit's script.
 */
public class Monster {
    static final int IMAGE = 20;

    GameCanvas game;
    int kind;
    int x;
    int y;
    int homeX;
    int timer;
    boolean active = true;

    public Monster(GameCanvas game, short[] row) {
        this.game = game;
        kind = row[0];
        x = homeX = row[1];
        y = row[2];
    }

    // Stands, and now and then walks a few steps from home and back
    public void update() {
        if (!active)
            return;
        timer++;
        int t = timer % 80;
        x = homeX + (t < 40 ? t : 80 - t) / 4;
    }

    public void draw() {
        if (active)
            SpriteDraw.enqueueImageRegion(IMAGE, x, y + Player.yOffset, kind * 20, 0, 20, 40, 36, (byte) 0, 19);
    }
}
