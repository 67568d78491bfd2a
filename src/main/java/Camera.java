import javax.microedition.lcdui.Graphics;

/**
 * The view onto the stage map. A map is a text file, /map<rank>.txt, one line per row of 24px
 * tiles: '#' ground and '=' platform (both solid), 'E' the exit, 'f' a piece of the front layer
 * (drawn over the sprites), 'b' a piece of the back layer (scrolls at half the view's speed),
 * anything else empty.
 */
public class Camera {
    static int viewX;
    static int viewY;
    static int tileWidth = 24;
    static int tileHeight = 24;
    static int[] mapTiles = new int[]{10, 14};
    static int shakeLevel;

    static final int SKY_COLOUR = 0x6CA6CD;
    static final int TILE_IMAGE = 0;
    static final int BACK_IMAGE = 52;
    static final int FRONT_IMAGE = 53;

    int width;
    int height;
    GameCanvas game;
    byte[][] tiles = new byte[14][10];
    byte[][] frontLayer = new byte[14][10];
    byte[][] backLayer = new byte[14][10];
    int[] exitTile = new int[2];
    boolean locked;
    int backX;
    int frame;
    int[] frontCols = new int[2];
    int[] backCols = new int[2];

    public Camera(int width, int height, GameCanvas game) {
        this.width = width;
        this.height = height;
        this.game = game;
    }

    public void loadLevel(int rank) {
        byte[] data = ResourceLoader.loadFile("map" + rank + ".txt", 0);
        int rows = 0;
        int cols = 0;
        int start = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\n') {
                cols = Math.max(cols, i - start);
                rows++;
                start = i + 1;
            }
        }
        mapTiles = new int[]{cols, rows};
        tiles = new byte[rows][cols];
        frontLayer = new byte[rows][cols];
        backLayer = new byte[rows][cols];
        int row = 0;
        int col = 0;
        for (int i = 0; i < data.length; i++) {
            switch (data[i]) {
            case '\n':
                row++;
                col = -1;
                break;
            case '#':
                tiles[row][col] = 1;
                break;
            case '=':
                tiles[row][col] = 2;
                break;
            case 'E':
                tiles[row][col] = 3;
                exitTile = new int[]{col, row};
                break;
            case 'f':
                frontLayer[row][col] = 1;
                break;
            case 'b':
                backLayer[row][col] = 1;
                break;
            }
            col++;
        }
        clamp();
        updateTiles(frontLayer);
        updateObjects(backLayer);
    }

    /**
     * Draws the sky, the back layer (when back is set) and the tiles, at once when direct is set,
     * else through the draw queue at depth 0, under everything else of the frame.
     */
    public void drawBackground(Graphics g, boolean back, boolean direct) {
        if (direct) {
            g.setColor(SKY_COLOUR);
            g.fillRect(0, 0, width, height);
        } else {
            SpriteDraw.enqueueRect(GameScreen.KIND_RECT, viewX, viewY, width, height, true, 20, SKY_COLOUR, 0);
        }
        if (back)
            drawPieces(g, backLayer, BACK_IMAGE, viewX - backX, backCols, 0, direct, 0);
        int first = Math.max(0, viewX / tileWidth);
        drawPieces(g, tiles, TILE_IMAGE, 0, new int[]{first, first + width / tileWidth + 1}, 0, direct, 0);
    }

    public void drawLayer(byte[][] layer) {
        drawPieces(null, layer, FRONT_IMAGE, 0, frontCols, frame / 8 % 2, false, 90);
    }

    // Draws the pieces of a layer in the given columns, shifted right by shift
    void drawPieces(Graphics g, byte[][] layer, int image, int shift, int[] cols, int frame, boolean direct, int order) {
        for (int row = 0; row < layer.length; row++) {
            for (int col = cols[0]; col <= cols[1] && col < layer[row].length; col++) {
                if (layer[row][col] == 0)
                    continue;
                int x = col * tileWidth + shift;
                int y = row * tileHeight;
                int srcX = (layer[row][col] - 1 + frame) * tileWidth;
                if (direct)
                    Collision.drawRegion(g, image, x - viewX, y - viewY, srcX, 0, tileWidth, tileHeight, 20, 0);
                else
                    SpriteDraw.enqueueImageRegion(image, x, y, srcX, 0, tileWidth, tileHeight, 20, (byte) 0, order);
            }
        }
    }

    // Queues the whole scene again, over a frame that was cleared
    public void redrawScene() {
        drawBackground(null, true, false);
    }

    // Advances the animation of the front layer's pieces
    public void animateLayer(byte[][] layer) {
        frame++;
    }

    // The back layer moves at half the view's speed
    public void scrollLayer(byte[][] layer) {
        backX = viewX / 2;
    }

    // The columns of the front layer in view, one spare on each side
    public void updateTiles(byte[][] layer) {
        frontCols[0] = Math.max(0, viewX / tileWidth - 1);
        frontCols[1] = (viewX + width) / tileWidth + 1;
    }

    // The columns of the back layer in view, one spare on each side
    public void updateObjects(byte[][] layer) {
        backCols[0] = Math.max(0, backX / tileWidth - 1);
        backCols[1] = (backX + width) / tileWidth + 1;
    }

    // Runs the shake down by one step
    public void update() {
        if (shakeLevel > 0)
            shakeLevel--;
    }

    // Keeps the point in the middle of the view, shaken while shakeLevel lasts
    public void follow(int x, int y, boolean flipped) {
        if (locked)
            return;
        viewX = x - width / 2 + (shakeLevel > 0 ? (shakeLevel % 2 == 0 ? 6 : -6) : 0);
        viewY = y - height * 3 / 4 + (shakeLevel > 0 ? (shakeLevel % 2 == 0 ? 4 : -4) : 0);
    }

    // Keeps the view inside the map
    public void clamp() {
        viewX = Math.max(0, Math.min(viewX, mapTiles[0] * tileWidth - width));
        viewY = Math.max(0, Math.min(viewY, mapTiles[1] * tileHeight - height));
    }

    public void setOrigin(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public void scrollTo(int x, int y) {
        setOrigin(x, y);
        clamp();
    }

    // Ground and platform tiles are solid, and so are the left end of the map and below it
    public boolean isPassable(int x, int y) {
        if (x < 0 || y >= mapTiles[1] * tileHeight)
            return false;
        if (y < 0 || x >= mapTiles[0] * tileWidth)
            return true;
        byte tile = tiles[y / tileHeight][x / tileWidth];
        return tile != 1 && tile != 2;
    }

    // Is the point still within the first view of the map, counted from the end behind it?
    public boolean isAtEdge(int x, int y, boolean flipped) {
        return flipped ? x >= mapTiles[0] * tileWidth - width : x < width;
    }
}
