/*
 * Holds the frame's draw queue as parallel arrays, one index per entry, plus a cache of images by
 * id and the rectangle tests used in play. drawOverlay reads one entry's fields, turns world
 * coordinates into screen coordinates by subtracting Camera.viewX and viewY, aligns shapes by
 * their anchor, then draws by kind. getImage fills the image cache on first use, and releaseImage
 * or releaseAll drop entries so the next request loads them again. fits and touches both reduce to
 * intersects, one against the view and one against the player's box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The draw queue that SpriteDraw fills (a ring of 300 slots, drawn and emptied once a frame by
 * GameScreen.drawOverlays), the images it draws from, and the rectangle tests of play.
 */
public class Collision {
    public static final int QUEUE_SIZE = 300;

    /**
     * clear sets queueHead and queueCount back to 0 and leaves the slot arrays as they are.
     */
    public static int queueHead = 0;
    public static int queueCount = 0;
    public static int[] queueSlots = new int[QUEUE_SIZE];
    /**
     * Every array from here down is indexed by the same slot number, so all of one entry's fields
     * share one index.
     */
    public static short[] orders = new short[QUEUE_SIZE];
    public static byte[] kinds = new byte[QUEUE_SIZE];
    public static String[] labels = new String[QUEUE_SIZE];
    public static short[] xs = new short[QUEUE_SIZE];
    public static short[] ys = new short[QUEUE_SIZE];
    public static short[] widths = new short[QUEUE_SIZE];
    public static short[] heights = new short[QUEUE_SIZE];
    /**
     * For round rectangles these two hold the arc width and height, and for arcs the start angle
     * and arc angle.
     */
    public static short[] anchorXs = new short[QUEUE_SIZE];
    public static short[] anchorYs = new short[QUEUE_SIZE];
    /**
     * Chooses fill or outline for round rectangles, rectangles and arcs.
     */
    public static boolean[] filled = new boolean[QUEUE_SIZE];
    public static int[] anchors = new int[QUEUE_SIZE];
    public static int[] colours = new int[QUEUE_SIZE];
    public static short[] imageIds = new short[QUEUE_SIZE];
    public static short[] srcXs = new short[QUEUE_SIZE];
    public static short[] srcYs = new short[QUEUE_SIZE];
    public static short[] srcWs = new short[QUEUE_SIZE];
    public static short[] srcHs = new short[QUEUE_SIZE];
    /**
     * Bit 0 mirrors an image region when it is drawn.
     */
    public static byte[] flags = new byte[QUEUE_SIZE];

    /**
     * Indexed by image id, so ids run from 0 to 255.
     */
    static Image[] images = new Image[256];

    // Left edge of a w wide box anchored at x
    static int left(int x, int w, int anchor) {
        // HCENTER is tested before RIGHT, so centring wins if both bits are set; x 100, w 40
        // centred gives 80.
        if ((anchor & Graphics.HCENTER) != 0)
            return x - w / 2;
        if ((anchor & Graphics.RIGHT) != 0)
            return x - w;
        return x;
    }

    // Top edge of a h high box anchored at y
    static int top(int y, int h, int anchor) {
        // VCENTER is tested before BOTTOM; y 50, h 20 with BOTTOM gives 30.
        if ((anchor & Graphics.VCENTER) != 0)
            return y - h / 2;
        if ((anchor & Graphics.BOTTOM) != 0)
            return y - h;
        return y;
    }

    /**
     * Does the anchored rectangle touch the view? An empty rectangle touches nothing.
     */
    public static boolean fits(int x, int y, int w, int h, int anchor) {
        // The view's size comes from GameScreen's screen constants, and its origin from Camera's
        // view position.
        return intersects(left(x, w, anchor), top(y, h, anchor), w, h, Camera.viewX, Camera.viewY, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so boxes that only share an edge do not meet: x1 0, w1 10
        // against x2 10 fails at 10 < 10.
        return w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0
                && x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static boolean touches(Player p, int x, int y, int w, int h) {
        // The player's x and y are used as the top-left corner, with no anchor applied.
        return intersects(p.x, p.y, p.width, p.height, x, y, w, h);
    }

    /**
     * Draws one queued entry by its kind, in world coordinates less the view.
     */
    public static void drawOverlay(Graphics g, int slot) {
        int x = xs[slot] - Camera.viewX;
        int y = ys[slot] - Camera.viewY;
        int w = widths[slot];
        int h = heights[slot];
        g.setColor(colours[slot]);
        // Only kinds below KIND_LINE are aligned here; text and image entries pass their anchor on
        // to Graphics instead.
        if (kinds[slot] < GameScreen.KIND_LINE) {
            x = left(x, w, anchors[slot]);
            y = top(y, h, anchors[slot]);
        }
        switch (kinds[slot]) {
        case GameScreen.KIND_ROUND_RECT:
            if (filled[slot])
                g.fillRoundRect(x, y, w, h, anchorXs[slot], anchorYs[slot]);
            else
                g.drawRoundRect(x, y, w, h, anchorXs[slot], anchorYs[slot]);
            break;
        case GameScreen.KIND_RECT:
            if (filled[slot])
                g.fillRect(x, y, w, h);
            else
                g.drawRect(x, y, w, h);
            break;
        case GameScreen.KIND_ARC:
            if (filled[slot])
                g.fillArc(x, y, w, h, anchorXs[slot], anchorYs[slot]);
            else
                g.drawArc(x, y, w, h, anchorXs[slot], anchorYs[slot]);
            break;
        case GameScreen.KIND_LINE:
            // A line keeps its end point in widths and heights as world coordinates, so the end
            // point is shifted by the view as well.
            g.drawLine(x, y, w - Camera.viewX, h - Camera.viewY);
            break;
        case 4:
            g.drawString(labels[slot], x, y, anchors[slot]);
            break;
        case 5:
            g.drawRegion(getImage(imageIds[slot]), srcXs[slot], srcYs[slot], srcWs[slot], srcHs[slot],
                    (flags[slot] & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchors[slot]);
            break;
        }
    }

    /**
     * Loads /id.png the first time it is asked for and keeps it until released.
     */
    public static Image getImage(int id) {
        // On a load failure the id is printed and the entry stays null, so null is returned and
        // the next call tries again.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage(GameCanvas.openResource(Collision.class, "/" + id + ".png"));
            } catch (Exception e) {
                System.out.println("image " + id);
            }
        }
        return images[id];
    }

    public static void load(int id) {
        getImage(id);
    }

    public static void releaseImage(int id) {
        images[id] = null;
    }

    public static void releaseAll() {
        for (int i = 0; i < images.length; i++)
            images[i] = null;
    }

    // Empties the draw queue
    public static void clear() {
        queueCount = 0;
        queueHead = 0;
    }

    public static void drawRegion(Graphics g, int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, int transform) {
        // Draws at once and skips the queue; x and y are already screen coordinates.
        g.drawRegion(getImage(id), srcX, srcY, w, h, transform, x, y, anchor);
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor, int colour) {
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The screen flash of effect 13: the view is covered in colour on every other frame.
     */
    public void flash(int x, int y, int kind, int colour) {
        // Only even frameCounter values draw, at order 400, above the 0 and 90 that Camera's
        // layers use; x and y are offsets from the view's origin.
        if (GameScreen.frameCounter % 2 == 0)
            SpriteDraw.enqueueRect(GameScreen.KIND_RECT, Camera.viewX + x, Camera.viewY + y,
                    GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT, true, 20, colour, 400);
    }
}
