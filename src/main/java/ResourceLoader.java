import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the game's data files, and keeps the role tables that SpriteDraw.drawByteSequence draws
 * from: a region table (x, y, w, h per region) and frames of parts (region, x, y, mirrored x,
 * flip per part).
 */
public class ResourceLoader {
    static short[][] roleClips;
    static byte[][] roleFrames;
    static short[][] waveAnim;
    static byte[][] waveFrames;
    static short[][] hintAnim;
    static byte[][] hintFrames;
    static short[][] enemyAnim;
    static byte[][] enemyFrames;
    static short[][] tutorAnim;
    static byte[][] tutorFrames;

    /**
     * Returns the bytes of a resource from offset on.
     */
    public static byte[] loadFile(String name, int offset) {
        try {
            InputStream in = GameCanvas.openResource(ResourceLoader.class, "/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            byte[] all = out.toByteArray();
            byte[] result = new byte[all.length - offset];
            System.arraycopy(all, offset, result, 0, result.length);
            return result;
        } catch (Exception e) {
            System.out.println("loadFile " + name);
            return new byte[0];
        }
    }

    // A short region count, then four shorts per region
    public static short[][] loadClipData(String name) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadFile(name, 0)));
        try {
            short[][] clips = new short[in.readShort()][4];
            for (int i = 0; i < clips.length; i++)
                for (int j = 0; j < 4; j++)
                    clips[i][j] = in.readShort();
            return clips;
        } catch (Exception e) {
            System.out.println("loadClipData " + name);
            return new short[0][];
        }
    }

    // A short frame count, then per frame a byte part count and five bytes per part
    public static byte[][] loadFrameData(String name) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadFile(name, 0)));
        try {
            byte[][] frames = new byte[in.readShort()][];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new byte[in.readByte() * 5];
                in.readFully(frames[i]);
            }
            return frames;
        } catch (Exception e) {
            System.out.println("loadFrameData " + name);
            return new byte[0][];
        }
    }

    // The wave, guide, enemy and tutor sheets share the role sheet's layout
    public static void buildRoleCache() {
        waveAnim = hintAnim = enemyAnim = tutorAnim = roleClips;
        waveFrames = hintFrames = enemyFrames = tutorFrames = roleFrames;
    }
}
