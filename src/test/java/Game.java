import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Drives the game in MicroEmulator's device, started in-process as org.microemu.app.Headless
 * does. Every run begins behind the copy-protection splash: started is set to 1, as the splash's
 * run() does when it ends, and the game is made by prepareGame.
 */
public class Game {
    static GameMIDlet midlet;
    static GameScreen screen;
    static Image frame;
    static Graphics graphics;

    static void device() throws Exception {
        if (frame != null)
            return;
        Headless headless = new Headless();
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        ((Common) emulator.get(headless)).initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "memory",
                "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        Field started = GameCanvas.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setInt(null, 1);
        frame = Image.createImage(240, 320);
        graphics = frame.getGraphics();
    }

    // A new game screen on the first splash
    static void fresh() throws Exception {
        device();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new GameMIDlet();
        midlet.prepareGame();
        screen = midlet.screen;
        screen.startNewGame();
        GameScreen.setState(GameScreen.STATE_SPLASH_A);
        GameScreen.isNewGame = false;
        GameScreen.actionPending = false;
        GameCanvas.gameRank = 0;
        GameCanvas.effects.removeAllElements();
        Collision.clear();
        Overlay.reset();
        Dialog.cursors = new int[11];
    }

    // Through the splashes, the music prompt (sound off), loading, story and opening, to the title
    static void title() throws Exception {
        fresh();
        until(GameScreen.STATE_MUSIC_PROMPT);
        key(GameScreen.KEY_SOFT_RIGHT);
        until(GameScreen.STATE_STORY_TEXT);
        paint(31);
        key(GameScreen.KEY_5);
        until(GameScreen.STATE_INTRO);
        paint(1);
    }

    // The title menu's entry, confirmed and painted
    static void titleEntry(int entry) throws Exception {
        title();
        GameScreen.menuCursor = entry;
        key(GameScreen.KEY_5);
        paint(1);
    }

    // A stage entered from the title as a loaded game does, with every script done but stage 5's
    static void stage(int rank) throws Exception {
        title();
        for (int i = 0; i < 5; i++)
            GameCanvas.instance.scriptDone[i] = 1;
        GameCanvas.gameRank = (byte) rank;
        GameScreen.setState(GameScreen.STATE_LOADING);
        until(GameScreen.STATE_PLAY);
        paint(1);
    }

    static int frameStart;

    static void paint(int frames) {
        for (int i = 0; i < frames; i++) {
            frameStart = Collision.queueHead;
            graphics.setClip(0, 0, 240, 320);
            screen.paint(graphics);
        }
    }

    // Paints until the state is reached; fails after 2000 frames
    static void until(int state) {
        for (int i = 0; GameScreen.currentState != state; i++) {
            if (i == 2000)
                throw new AssertionError("state " + state + " not reached, in " + GameScreen.currentState);
            paint(1);
        }
    }

    static void key(int code) {
        screen.keyPressed(code);
        screen.keyReleased(code);
        paint(1);
    }

    static void hold(int code, int frames) {
        screen.keyPressed(code);
        paint(frames);
        screen.keyReleased(code);
    }

    static Player hero() {
        return GameCanvas.player;
    }

    // Is a label with this text in the draw queue of the last frame?
    static boolean shows(String text) {
        for (int i = frameStart; i != Collision.queueHead; i = (i + 1) % 300)
            if (Collision.kinds[i] == 4 && text.equals(Collision.labels[i]))
                return true;
        return false;
    }

    // How many entries of the last frame drew this image
    static int drawn(int image) {
        int count = 0;
        for (int i = frameStart; i != Collision.queueHead; i = (i + 1) % 300)
            if (Collision.kinds[i] == 5 && Collision.imageIds[i] == image)
                count++;
        return count;
    }

    // What loadDialog would have read, were it not behind the expiry check
    static void loadDialog() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadFile("dialog.dat", 0)));
        int count = in.readShort();
        screen.dialogSpeakers = new byte[count][];
        screen.dialogTexts = new String[count][];
        for (int i = 0; i < count; i++) {
            int entries = in.readUnsignedByte();
            screen.dialogSpeakers[i] = new byte[entries];
            screen.dialogTexts[i] = new String[entries];
            for (int j = 0; j < entries; j++) {
                screen.dialogSpeakers[i][j] = in.readByte();
                byte[] text = new byte[in.readShort()];
                in.readFully(text);
                screen.dialogTexts[i][j] = new String(text, "UTF-8");
            }
        }
    }
}
