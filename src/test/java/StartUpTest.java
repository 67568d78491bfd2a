import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/**
 * The start, the start-up screens, the title menu and its pages, and the draw queue they rest on.
 */
public class StartUpTest {

    @Before
    public void device() throws Exception {
        Game.device();
    }

    @Test
    public void withoutTheKeyTheMidletClosesAtStart() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "org.microemu.app.Headless", "--quit", "--device", "org/microemu/device/resizable/device.xml",
                "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet").redirectErrorStream(true).start();
        String log = new String(process.getInputStream().readAllBytes());
        assertTrue("the MIDlet kept running", process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(log.contains("notifyDestroyed"));
        assertEquals(0, process.exitValue());
    }

    @Test
    public void startUpLeadsThroughItsScreensToTheTitle() throws Exception {
        Game.fresh();
        Game.paint(1);
        Game.key(GameScreen.KEY_0);
        assertEquals(GameScreen.STATE_SPLASH_B, GameScreen.currentState);
        Game.paint(20);
        assertEquals(GameScreen.STATE_SPLASH_C, GameScreen.currentState);
        Game.until(GameScreen.STATE_MUSIC_PROMPT);
        Game.key(GameScreen.KEY_5);
        assertTrue(Game.screen.soundOn);
        assertEquals(GameScreen.STATE_LOADING_PROGRESS, GameScreen.currentState);
        Game.until(GameScreen.STATE_STORY_TEXT);
        assertNotNull(Dialog.names);
        assertEquals(32, ResourceLoader.roleFrames.length);
        assertSame(ResourceLoader.roleClips, ResourceLoader.waveAnim);
        Game.key(GameScreen.KEY_5);
        assertEquals("confirm is ignored for 30 frames", GameScreen.STATE_STORY_TEXT, GameScreen.currentState);
        Game.paint(30);
        Game.key(GameScreen.KEY_5);
        assertEquals(GameScreen.STATE_OPENING, GameScreen.currentState);
        Game.paint(30);
        assertTrue(Game.drawn(91) > 0);
        Game.until(GameScreen.STATE_INTRO);
        Game.paint(1);
        assertEquals(1, Game.drawn(59));
    }

    @Test
    public void titleMenuStepsWithWrapAndConfirmActs() throws Exception {
        Game.title();
        Game.key(GameScreen.KEY_LEFT);
        assertEquals(5, GameScreen.menuCursor);
        Game.key(GameScreen.KEY_6);
        assertEquals(0, GameScreen.menuCursor);
        Game.key(GameScreen.KEY_6);
        Game.key(GameScreen.KEY_6);
        Game.key(GameScreen.KEY_FIRE);
        assertEquals(GameScreen.STATE_HELP, GameScreen.currentState);
    }

    @Test
    public void helpHasTwoPagesThatWrap() throws Exception {
        Game.titleEntry(2);
        assertTrue(Game.shows("按键控制"));
        Game.key(GameScreen.KEY_RIGHT);
        assertEquals(1, GameScreen.stateTimer);
        assertTrue(Game.shows("空中按5键:空中攻击"));
        Game.key(GameScreen.KEY_6);
        assertEquals(0, GameScreen.stateTimer);
        Game.key(GameScreen.KEY_4);
        assertEquals(1, GameScreen.stateTimer);
        Game.key(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(GameScreen.STATE_INTRO, GameScreen.currentState);
    }

    @Test
    public void aboutShowsItsLines() throws Exception {
        Game.titleEntry(3);
        assertTrue(Game.shows("关   于"));
        assertTrue(Game.shows("support@studio.example"));
        Game.key(GameScreen.KEY_SOFT_LEFT);
        assertEquals(GameScreen.STATE_INTRO, GameScreen.currentState);
    }

    @Test
    public void settingsToggleTheMusic() throws Exception {
        Game.titleEntry(4);
        assertTrue(Game.shows("声音  关"));
        Game.key(GameScreen.KEY_5);
        assertTrue(Game.shows("声音  开"));
        assertEquals("stage 0's track", 1, GameScreen.musicPlayer.track);
        Game.key(GameScreen.KEY_FIRE);
        assertEquals(-1, GameScreen.musicPlayer.track);
        Game.key(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(GameScreen.STATE_INTRO, GameScreen.currentState);
    }

    @Test
    public void exitThanksThenEndsTheMidlet() throws Exception {
        Game.titleEntry(5);
        assertTrue(Game.shows("感谢使用"));
        Game.paint(30);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(Game.midlet));
    }

    @Test
    public void hidingPausesAndAnyKeyResumes() throws Exception {
        Game.titleEntry(2);
        Game.key(GameScreen.KEY_6);
        Game.screen.hideNotify();
        Game.screen.hideNotify();
        Game.paint(1);
        assertTrue(Game.shows("暂   停"));
        Game.key(GameScreen.KEY_1);
        assertEquals(GameScreen.STATE_HELP, GameScreen.currentState);
        assertEquals("the help page is kept", 1, GameScreen.stateTimer);
    }

    @Test
    public void theQueueDrawsByDepthAndDropsWhatLeavesTheView() throws Exception {
        Game.fresh();
        Camera.viewX = 100;
        Camera.viewY = 0;
        Collision.clear();
        SpriteDraw.enqueueImageRegion(1, 90, 10, 0, 0, 13, 13, 20, (byte) 0, 5);
        assertEquals("right edge at 103 reaches the view", 1, Collision.queueCount);
        SpriteDraw.enqueueImageRegion(1, 100, 10, 0, 0, 13, 13, 40, (byte) 0, 5);
        assertEquals("anchored at its right edge it ends at 100", 1, Collision.queueCount);
        SpriteDraw.enqueueImageRegion(1, 200, 330, 0, 0, 13, 13, 36, (byte) 0, 5);
        assertEquals(2, Collision.queueCount);
        SpriteDraw.enqueueImageRegion(1, 200, 10, 0, 0, 0, 13, 20, (byte) 0, 5);
        assertEquals("an empty region is never queued", 2, Collision.queueCount);
        SpriteDraw.enqueueLabel((byte) 4, "c", 0, 0, 20, 0, 3);
        SpriteDraw.enqueueLabel((byte) 4, "d", 0, 0, 20, 0, 5);
        Method sort = GameScreen.class.getDeclaredMethod("sortOverlays");
        sort.setAccessible(true);
        sort.invoke(Game.screen);
        assertEquals("c", Collision.labels[Collision.queueSlots[0]]);
        assertEquals(0, Collision.queueSlots[1]);
        assertEquals(1, Collision.queueSlots[2]);
        assertEquals("d", Collision.labels[Collision.queueSlots[3]]);
    }

    @Test
    public void textWrapsByCharacters() {
        assertEquals(3, GameScreen.wrapText("12345678901234567890123", 9).size());
        assertEquals("90123", GameScreen.wrapText("12345678901234567890123", 9).elementAt(2));
        assertEquals(0, GameScreen.wrapText("", 9).size());
    }

    @Test
    public void rootsAndAnglesHoldBeyondAHundredPixels() {
        assertEquals(5, GameScreen.isqrt(25));
        assertEquals(200, GameScreen.isqrt(40000));
        assertEquals(45, GameScreen.atan2Degrees(150, 150));
    }

    @Test
    public void heldKeysAreFlagsOfTheirOwn() {
        GameScreen.flagBits = 0;
        GameScreen.setFlag(GameScreen.KEY_4);
        GameScreen.setFlag(GameScreen.KEY_LEFT);
        GameScreen.clearFlag(GameScreen.KEY_4);
        assertFalse(GameScreen.isFlagSet(GameScreen.KEY_4));
        assertTrue(GameScreen.isFlagSet(GameScreen.KEY_LEFT));
        GameScreen.setFlag(GameScreen.KEY_STAR);
        assertFalse(GameScreen.isFlagSet(GameScreen.KEY_STAR));
    }
}
