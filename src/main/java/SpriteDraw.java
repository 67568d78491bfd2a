/**
 * Turns drawing requests into entries of a shared queue whose fields live in parallel arrays on
 * Collision, all indexed by Collision.queueHead. Most enqueue methods first ask Collision.fits
 * whether the box is worth drawing and return without touching the queue when it says no;
 * enqueueLabel, enqueueLabelFull and enqueueTypedSprite skip that check. Each enqueue method
 * writes its fields into the head slot and then calls advanceQueue, which records the slot and
 * moves the head around a 300-slot ring. The sequence methods unpack tables of five-entry parts
 * into one enqueueImageRegion call per part, choosing the mirrored x offset and flip flag when
 * asked.
 */
public class SpriteDraw
{

    // Each part takes five entries: region index, x offset, mirrored x offset slot (index 3), y offset, flip flag.
    public static void drawShortSequence(int imageId, int x, int y, boolean mirrored, short parts[], byte regions[][], int order)
    {
        // parts.length must be a multiple of five, or the last short group reads past the end of
        // the array.
        for(int i = 0; i < parts.length; i += 5)
        {
            // Region values go through toUnsigned, so a stored byte of -56 yields 200. Example
            // with x=100, y=50, mirrored, part {2, 10, -4, -18, 0}: x becomes 100-18=82, y becomes
            // 46, and the zero flag turns into 1; unmirrored, any nonzero flag becomes 1 and zero
            // stays 0.
            enqueueImageRegion(imageId, x + parts[i + (mirrored ? 3 : 1)], y + parts[i + 2], toUnsigned(regions[parts[i]][0]), toUnsigned(regions[parts[i]][1]), toUnsigned(regions[parts[i]][2]), toUnsigned(regions[parts[i]][3]), 36, mirrored ? parts[i + 4] != 0 ? (byte)0 : (byte)1 : parts[i + 4] != 0 ? (byte)1 : (byte)0, order);
        }

    }

    /**
     * Maps -128..-1 to 128..255 and leaves 0..127 as they are, so bytes can hold values up to 255.
     */
    public static int toUnsigned(byte value)
    {
        int i = value;
        // For example -1 gives -1+256=255.
        if(value < 0)
            i += 256;
        return i;
    }

    /**
     * The part index is read unsigned, so up to 256 regions can be addressed, while the offsets
     * stay signed bytes in -128..127. Region values are shorts and are used as they are.
     */
    public static void drawByteSequence(int imageId, int x, int y, boolean mirrored, short regions[][], byte parts[], int order)
    {
        // Mirroring XORs the flag with 1, which flips only its lowest bit: 0 and 1 swap, and 2
        // becomes 3, whereas drawShortSequence reduces every flag to 0 or 1.
        for(int i = 0; i < parts.length; i += 5)
            enqueueImageRegion(imageId, x + parts[i + (mirrored ? 3 : 1)], y + parts[i + 2], regions[toUnsigned(parts[i])][0], regions[toUnsigned(parts[i])][1], regions[toUnsigned(parts[i])][2], regions[toUnsigned(parts[i])][3], 36, mirrored ? (byte)(parts[i + 4] ^ 1) : parts[i + 4], order);

    }

    /**
     * Queues a filled KIND_ARC entry with colour 0 and anchor 36, passing 0 and 360 into the
     * anchorX and anchorY slots of enqueueRoundShape. It is dropped if Collision.fits rejects the
     * box.
     */
    public static void enqueueShadow(int x, int y, int width, int height, int order)
    {
        enqueueRoundShape(GameScreen.KIND_ARC, x, y, width, height, 0, 360, true, 36, 0, order);
    }

    /**
     * Both tables are bytes, so the part index and all four region values are read unsigned, each
     * in 0..255.
     */
    public static void drawIndexedByteSequence(int imageId, int x, int y, boolean mirrored, byte regions[][], byte parts[], int order)
    {
        for(int i = 0; i < parts.length; i += 5)
            enqueueImageRegion(imageId, x + parts[i + (mirrored ? 3 : 1)], y + parts[i + 2], toUnsigned(regions[toUnsigned(parts[i])][0]), toUnsigned(regions[toUnsigned(parts[i])][1]), toUnsigned(regions[toUnsigned(parts[i])][2]), toUnsigned(regions[toUnsigned(parts[i])][3]), 36, mirrored ? (byte)(parts[i + 4] ^ 1) : parts[i + 4], order);

    }

    /**
     * The part index is a signed short used without conversion, so a negative index throws. The
     * XORed flag is cast to byte, which keeps only its low eight bits.
     */
    public static void drawIndexedShortSequence(int imageId, int x, int y, boolean mirrored, byte regions[][], short parts[], int order)
    {
        for(int i = 0; i < parts.length; i += 5)
            enqueueImageRegion(imageId, x + parts[i + (mirrored ? 3 : 1)], y + parts[i + 2], toUnsigned(regions[parts[i]][0]), toUnsigned(regions[parts[i]][1]), toUnsigned(regions[parts[i]][2]), toUnsigned(regions[parts[i]][3]), 36, mirrored ? (byte)(parts[i + 4] ^ 1) : (byte)parts[i + 4], order);

    }

    // Records the filled slot and moves the head along a ring of 300 slots.
    public static void advanceQueue()
    {
        // queueSlots keeps the slots in fill order, and queueCount is not wrapped, so it counts
        // every entry since it was last reset elsewhere.
        Collision.queueSlots[Collision.queueCount++] = Collision.queueHead;
        // After slot 299 the head returns to 0, so the 301st entry reuses slot 0 and overwrites
        // what was stored there.
        if(++Collision.queueHead == 300)
            Collision.queueHead = 0;
    }

    /**
     * No fits check, so a label is always queued. Arrays this method does not write, such as
     * widths or flags, keep whatever an earlier entry left in the slot.
     */
    public static void enqueueLabel(byte kind, String text, int x, int y, int anchor, int colour, int order)
    {
        Collision.labels[Collision.queueHead] = text;
        Collision.kinds[Collision.queueHead] = kind;
        Collision.xs[Collision.queueHead] = (short)x;
        Collision.ys[Collision.queueHead] = (short)y;
        Collision.anchors[Collision.queueHead] = anchor;
        Collision.colours[Collision.queueHead] = colour;
        Collision.orders[Collision.queueHead] = (short)order;
        advanceQueue();
    }

    /**
     * Same as enqueueLabel but also stores a source rectangle for the entry.
     */
    public static void enqueueLabelFull(byte kind, String text, int x, int y, int srcX, int srcY, int srcW, int srcH, 
            int anchor, int colour, int order)
    {
        Collision.labels[Collision.queueHead] = text;
        Collision.kinds[Collision.queueHead] = kind;
        Collision.xs[Collision.queueHead] = (short)x;
        Collision.ys[Collision.queueHead] = (short)y;
        Collision.anchors[Collision.queueHead] = anchor;
        Collision.colours[Collision.queueHead] = colour;
        Collision.orders[Collision.queueHead] = (short)order;
        Collision.srcXs[Collision.queueHead] = (short)srcX;
        Collision.srcYs[Collision.queueHead] = (short)srcY;
        Collision.srcWs[Collision.queueHead] = (short)srcW;
        Collision.srcHs[Collision.queueHead] = (short)srcH;
        advanceQueue();
    }

    /**
     * The kind comes from the caller rather than being 5, the image id is a byte, and only srcX of
     * the source rectangle is written; no fits check is made.
     */
    public static void enqueueTypedSprite(byte kind, byte imageId, int x, int y, int srcX, int anchor, byte flags, int order)
    {
        Collision.imageIds[Collision.queueHead] = imageId;
        Collision.xs[Collision.queueHead] = (short)x;
        Collision.ys[Collision.queueHead] = (short)y;
        Collision.srcXs[Collision.queueHead] = (short)srcX;
        Collision.anchors[Collision.queueHead] = anchor;
        Collision.flags[Collision.queueHead] = flags;
        Collision.orders[Collision.queueHead] = (short)order;
        Collision.kinds[Collision.queueHead] = kind;
        advanceQueue();
    }

    public static void enqueueLine(byte kind, int x, int y, int width, int height, int anchor, int colour, int order)
    {
        // When fits rejects the box, nothing is written and the head does not move, so the next
        // entry takes this same slot.
        if(!Collision.fits(x, y, width, height, anchor))
            return;
        Collision.kinds[Collision.queueHead] = kind;
        Collision.xs[Collision.queueHead] = (short)x;
        Collision.ys[Collision.queueHead] = (short)y;
        Collision.widths[Collision.queueHead] = (short)width;
        Collision.heights[Collision.queueHead] = (short)height;
        Collision.anchors[Collision.queueHead] = anchor;
        Collision.colours[Collision.queueHead] = colour;
        Collision.orders[Collision.queueHead] = (short)order;
        advanceQueue();
    }

    /**
     * Like enqueueLine, with an added filled flag for the entry.
     */
    public static void enqueueRect(byte kind, int x, int y, int width, int height, boolean filled, int anchor, 
            int colour, int order)
    {
        if(!Collision.fits(x, y, width, height, anchor))
            return;
        Collision.kinds[Collision.queueHead] = kind;
        Collision.xs[Collision.queueHead] = (short)x;
        Collision.ys[Collision.queueHead] = (short)y;
        Collision.widths[Collision.queueHead] = (short)width;
        Collision.heights[Collision.queueHead] = (short)height;
        Collision.anchors[Collision.queueHead] = anchor;
        Collision.colours[Collision.queueHead] = colour;
        Collision.filled[Collision.queueHead] = filled;
        Collision.orders[Collision.queueHead] = (short)order;
        advanceQueue();
    }

    /**
     * Also records anchorX and anchorY, which enqueueShadow uses for its 0 and 360 values.
     */
    public static void enqueueRoundShape(byte kind, int x, int y, int width, int height, int anchorX, int anchorY, 
            boolean filled, int anchor, int colour, int order)
    {
        if(!Collision.fits(x, y, width, height, anchor))
            return;
        Collision.kinds[Collision.queueHead] = kind;
        Collision.xs[Collision.queueHead] = (short)x;
        Collision.ys[Collision.queueHead] = (short)y;
        Collision.widths[Collision.queueHead] = (short)width;
        Collision.heights[Collision.queueHead] = (short)height;
        Collision.anchorXs[Collision.queueHead] = (short)anchorX;
        Collision.anchorYs[Collision.queueHead] = (short)anchorY;
        Collision.filled[Collision.queueHead] = filled;
        Collision.anchors[Collision.queueHead] = anchor;
        Collision.colours[Collision.queueHead] = colour;
        Collision.orders[Collision.queueHead] = (short)order;
        advanceQueue();
    }

    public static void enqueueImage(int imageId, int x, int y, int anchor, byte flags, int order)
    {
        // The image's full width and height serve as the box for fits, and getImage is called
        // again for each size read.
        if(!Collision.fits(x, y, Collision.getImage(imageId).getWidth(), Collision.getImage(imageId).getHeight(), anchor))
            return;
        Collision.imageIds[Collision.queueHead] = (short)imageId;
        Collision.xs[Collision.queueHead] = (short)x;
        Collision.ys[Collision.queueHead] = (short)y;
        // The source rectangle covers the whole image, from origin 0,0 to its full width and
        // height.
        Collision.srcXs[Collision.queueHead] = 0;
        Collision.srcYs[Collision.queueHead] = 0;
        Collision.srcWs[Collision.queueHead] = (short)Collision.getImage(imageId).getWidth();
        Collision.srcHs[Collision.queueHead] = (short)Collision.getImage(imageId).getHeight();
        Collision.anchors[Collision.queueHead] = anchor;
        Collision.flags[Collision.queueHead] = flags;
        Collision.orders[Collision.queueHead] = (short)order;
        // All image-drawing entries in this class are tagged with kind 5.
        Collision.kinds[Collision.queueHead] = 5;
        advanceQueue();
    }

    public static void enqueueImageRegion(int imageId, int x, int y, int srcX, int srcY, int srcW, int srcH, int anchor, byte flags, int order)
    {
        // The visibility box is srcW by srcH, so the drawn size equals the source region size.
        if(!Collision.fits(x, y, srcW, srcH, anchor))
            return;
        Collision.imageIds[Collision.queueHead] = (short)imageId;
        Collision.xs[Collision.queueHead] = (short)x;
        Collision.ys[Collision.queueHead] = (short)y;
        Collision.srcXs[Collision.queueHead] = (short)srcX;
        Collision.srcYs[Collision.queueHead] = (short)srcY;
        Collision.srcWs[Collision.queueHead] = (short)srcW;
        Collision.srcHs[Collision.queueHead] = (short)srcH;
        Collision.anchors[Collision.queueHead] = anchor;
        Collision.flags[Collision.queueHead] = flags;
        Collision.orders[Collision.queueHead] = (short)order;
        Collision.kinds[Collision.queueHead] = 5;
        advanceQueue();
    }

    public static void enqueueImageBytes(int imageId, int x, int y, byte region[], int anchor, byte flags, int order)
    {
        // Here region bytes are read signed, unlike in the sequence methods, so a stored -56 stays
        // -56 instead of becoming 200.
        if(!Collision.fits(x, y, region[2], region[3], anchor))
            return;
        Collision.imageIds[Collision.queueHead] = (short)imageId;
        Collision.xs[Collision.queueHead] = (short)x;
        Collision.ys[Collision.queueHead] = (short)y;
        Collision.srcXs[Collision.queueHead] = (short)region[0];
        Collision.srcYs[Collision.queueHead] = (short)region[1];
        Collision.srcWs[Collision.queueHead] = (short)region[2];
        Collision.srcHs[Collision.queueHead] = (short)region[3];
        Collision.anchors[Collision.queueHead] = anchor;
        Collision.flags[Collision.queueHead] = flags;
        Collision.orders[Collision.queueHead] = (short)order;
        Collision.kinds[Collision.queueHead] = 5;
        advanceQueue();
    }

    public static void enqueueImageShorts(int imageId, int x, int y, short region[], int anchor, byte flags, int order)
    {
        // Short region values are copied as they are, with no cast needed.
        if(!Collision.fits(x, y, region[2], region[3], anchor))
            return;
        Collision.imageIds[Collision.queueHead] = (short)imageId;
        Collision.xs[Collision.queueHead] = (short)x;
        Collision.ys[Collision.queueHead] = (short)y;
        Collision.srcXs[Collision.queueHead] = region[0];
        Collision.srcYs[Collision.queueHead] = region[1];
        Collision.srcWs[Collision.queueHead] = region[2];
        Collision.srcHs[Collision.queueHead] = region[3];
        Collision.anchors[Collision.queueHead] = anchor;
        Collision.flags[Collision.queueHead] = flags;
        Collision.orders[Collision.queueHead] = (short)order;
        Collision.kinds[Collision.queueHead] = 5;
        advanceQueue();
    }

    public static void enqueueImageInts(int imageId, int x, int y, int region[], int anchor, byte flags, int order)
    {
        // Int region values are cast to short, so anything outside -32768..32767 wraps; 40000, for
        // example, is stored as -25536.
        if(!Collision.fits(x, y, region[2], region[3], anchor))
            return;
        Collision.imageIds[Collision.queueHead] = (short)imageId;
        Collision.xs[Collision.queueHead] = (short)x;
        Collision.ys[Collision.queueHead] = (short)y;
        Collision.srcXs[Collision.queueHead] = (short)region[0];
        Collision.srcYs[Collision.queueHead] = (short)region[1];
        Collision.srcWs[Collision.queueHead] = (short)region[2];
        Collision.srcHs[Collision.queueHead] = (short)region[3];
        Collision.anchors[Collision.queueHead] = anchor;
        Collision.flags[Collision.queueHead] = flags;
        Collision.orders[Collision.queueHead] = (short)order;
        Collision.kinds[Collision.queueHead] = 5;
        advanceQueue();
    }
}
