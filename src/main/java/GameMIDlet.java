/*
 * Starts the game in two steps. The first startApp creates the GameCanvas splash. prepareGame must
 * run before showGame, since showGame and run both use screen. showGame shows the screen and
 * starts a thread that repaints it once per frame until destroyApp clears running. A later
 * startApp shows the screen again once it exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start. The copy-protection splash of GameCanvas runs first; when it ends it calls
 * prepareGame and showGame, which run the game's frame loop.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    static final int FRAME_MILLIS = 64;
    static GameMIDlet instance;
    GameCanvas splash;
    GameScreen screen;
    boolean running;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (splash == null) {
            splash = new GameCanvas(this);
            splash.start2();
        } else if (screen != null) {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    public void prepareGame() {
        screen = new GameScreen();
    }

    public void showGame() {
        Display.getDisplay(this).setCurrent(screen);
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long start = GameCanvas.nowMillis();
            screen.repaint();
            screen.serviceRepaints();
            long spent = GameCanvas.nowMillis() - start;
            try {
                // Sleeps out the rest of the 64 ms frame: 20 ms of painting leaves 44 ms. A frame
                // at or over budget still sleeps 1 ms.
                Thread.sleep(spent < FRAME_MILLIS ? FRAME_MILLIS - spent : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        GameScreen.musicPlayer.stop();
    }
}
