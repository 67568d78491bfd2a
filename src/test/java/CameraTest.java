/*
 * Checks Camera on real stage maps through the Game helper. It tests that the view follows the
 * hero and stops at the map's right and bottom edges, and that each exit tile lies two columns
 * before the map's end. It also checks which pixels are solid, clamping, isAtEdge and how a screen
 * shake runs down.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The view onto the stage maps.
 */
public class CameraTest {

    @Before
    public void device() throws Exception {
        Game.device();
    }

    @Test
    public void theViewFollowsTheHeroToTheEndOfTheStage() throws Exception {
        Game.stage(1);
        // The map is 75 columns by 14 rows of 24 pixels.
        assertEquals(75, Camera.mapTiles[0]);
        assertEquals(14, Camera.mapTiles[1]);
        assertTrue(Game.drawn(53) > 0);
        GameCanvas.instance.enemies = new Player[0];
        Game.hold(GameScreen.KEY_6, 30);
        assertTrue(Game.hero().x > 300);
        // The hero is kept 120 pixels from the view's left edge, half the 240-pixel width.
        assertEquals(Game.hero().x - 120, Camera.viewX);
        Game.hold(GameScreen.KEY_6, 120);
        assertEquals("the view stops at the map's right edge", 75 * 24 - 240, Camera.viewX);
        // 14 rows give 336 pixels, so the 320-high view rests at 16.
        assertEquals(14 * 24 - 320, Camera.viewY);
        for (int rank : new int[]{0, 2, 5, 7, 13, 20, 23}) {
            GameCanvas.camera.loadLevel(rank);
            assertEquals(Camera.mapTiles[0] - 2, GameCanvas.camera.exitTile[0]);
        }
    }

    @Test
    public void groundAndPlatformsAreSolidToTheirEdges() throws Exception {
        Game.fresh();
        Camera camera = GameCanvas.camera;
        camera.loadLevel(13);
        assertTrue(camera.isPassable(0, 263));
        // The feet rest on row 263, the last open pixel above the ground, which matches where fall
        // snaps them.
        assertFalse(camera.isPassable(0, 264));
        assertFalse("the left end of the map", camera.isPassable(-1, 100));
        assertTrue("past the right end", camera.isPassable(75 * 24, 300));
        assertFalse("below the map", camera.isPassable(100, 14 * 24));
        assertTrue(camera.isPassable(53 * 24 - 1, 96));
        assertFalse(camera.isPassable(53 * 24, 96));
        assertFalse(camera.isPassable(55 * 24 + 23, 96 + 23));
        // A solid block covers columns 53 to 55 from row 96; column 56 is open again.
        assertTrue(camera.isPassable(56 * 24, 96));
    }

    @Test
    public void clampKeepsTheViewInsideTheMap() throws Exception {
        Game.fresh();
        Camera camera = GameCanvas.camera;
        camera.loadLevel(0);
        camera.setOrigin(-50, -10);
        camera.clamp();
        assertEquals(0, Camera.viewX);
        assertEquals(0, Camera.viewY);
        camera.scrollTo(5000, 5000);
        assertEquals(30 * 24 - 240, Camera.viewX);
        assertEquals(14 * 24 - 320, Camera.viewY);
    }

    @Test
    public void isAtEdgeWithinTheFirstViewBehindThePoint() throws Exception {
        Game.fresh();
        Camera camera = GameCanvas.camera;
        camera.loadLevel(0);
        // Without the flag, true inside the first 240-pixel view; with it, true from the last
        // view's start, 480.
        assertTrue(camera.isAtEdge(150, 287, false));
        assertFalse(camera.isAtEdge(240, 287, false));
        assertTrue(camera.isAtEdge(30 * 24 - 240, 287, true));
        assertFalse(camera.isAtEdge(150, 287, true));
    }

    @Test
    public void aShakeMovesTheViewUntilItRunsDown() throws Exception {
        Game.fresh();
        Camera camera = GameCanvas.camera;
        camera.loadLevel(1);
        Camera.shakeLevel = 3;
        int[] seen = new int[4];
        for (int i = 0; i < 4; i++) {
            camera.update();
            camera.follow(600, 263, false);
            seen[i] = Camera.viewX;
        }
        // Following x 600 puts the view at 480. The shake adds 6, then takes 6, then leaves it,
        // and shakeLevel reads 0 after four updates.
        assertEquals(486, seen[0]);
        assertEquals(474, seen[1]);
        assertEquals(480, seen[2]);
        assertEquals(480, seen[3]);
        assertEquals(0, Camera.shakeLevel);
    }
}
