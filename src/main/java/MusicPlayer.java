import javax.microedition.media.Manager;

/**
 * Plays the game's music: one track at a time, looping, from /music0.mid to /music4.mid.
 */
public class MusicPlayer {
    javax.microedition.media.Player player;
    int track = -1;

    public void play(int track) {
        stop();
        this.track = track;
        try {
            player = Manager.createPlayer(GameCanvas.openResource(MusicPlayer.class, "/music" + track + ".mid"), "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            System.out.println("music " + track + ": " + e);
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        track = -1;
    }
}
