/*
 * Loads game data by resource id from text files under /d into static parallel arrays (data,
 * types, widths, heights, missing), growing them on demand, and every accessor goes through res so
 * a resource is read on first use. Sprite frame handles (ids from 0x10000) pack a set and a frame
 * number; getImage cuts them from a sheet named in table 208 and caches them until an image or
 * that table is unloaded. start queues a group's ids and each process call loads one of them.
 * Records 0..3 are byte arrays cached per session, marked dirty by put and written by commit,
 * which replaces the whole record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's data by resource id (text files d/<id>.txt: int, short and byte tables, placeholder
 * images, ARGB pixel images, byte blobs; sprite frames of table 208) and its records in the MIDP
 * record store (record ids 0..3 named by setStoreNames).
 */
public final class CheatStore {

    /**
     * Type codes kept in types[] and returned by getType; INTS is also the type of a file with no
     * directive line or an unknown one.
     */
    private static final int INTS = 0, IMAGE = 1, SHORTS = 2, BYTES = 3, ARGB = 4;
    /**
     * Table whose row is a frame set: column 0 the sheet's image id, 1 the frame width, 2 the
     * frame height.
     */
    private static final int FRAME_SETS = 208;

    /**
     * Indexed by resource id; grow keeps all five arrays the same length.
     */
    private static Object[] data = new Object[512];
    private static int[] types = new int[512];
    private static int[] widths = new int[512];
    private static int[] heights = new int[512];
    /**
     * Set for ids whose file was absent or failed to read, so load never tries them again.
     */
    private static boolean[] missing = new boolean[512];
    /**
     * Cut frame images keyed by handle id.
     */
    private static java.util.Hashtable frames = new java.util.Hashtable();
    private static int screenW = 176, screenH = 220;
    /**
     * Entries from queueHead up to queueSize are still pending; start compacts them to index 0.
     */
    private static int[] queue = new int[0];
    private static int queueHead, queueSize;

    private static int mode;
    private static String[] storeNames;
    /**
     * Cached record bytes per key; dirty marks a key whose bytes differ from what the store last
     * held.
     */
    private static byte[][] records = new byte[4][];
    private static boolean[] dirty = new boolean[4];

    private CheatStore() {
    }

    /** Starts a session: records are read again from the record store. */
    public static void init(int m) {
        // Dropping the cache makes the next read come from the record store again; puts not yet
        // committed are lost.
        mode = m;
        records = new byte[4][];
        dirty = new boolean[4];
    }

    public static int getMode() {
        return mode;
    }

    /** Screen size; placeholder images declared 0 wide or high take the screen's size. */
    public static void configure(int w, int h) {
        screenW = w;
        screenH = h;
    }

    // ---- resources

    private static void grow(int id) {
        // Doubles until id fits: with length 512 and id 1500, n goes 1024 then 2048.
        int n = data.length;
        while (n <= id) {
            n <<= 1;
        }
        Object[] d = new Object[n];
        int[] t = new int[n], w = new int[n], h = new int[n];
        boolean[] m = new boolean[n];
        System.arraycopy(data, 0, d, 0, data.length);
        System.arraycopy(types, 0, t, 0, data.length);
        System.arraycopy(widths, 0, w, 0, data.length);
        System.arraycopy(heights, 0, h, 0, data.length);
        System.arraycopy(missing, 0, m, 0, data.length);
        data = d;
        types = t;
        widths = w;
        heights = h;
        missing = m;
    }

    public static boolean isLoaded(int id) {
        return id >= 0 && id < data.length && data[id] != null;
    }

    /** Loads resource id unless it is loaded already; an absent resource stays unloaded. */
    public static void load(int id) {
        // missing is bounds-checked because id may lie beyond the arrays before grow.
        if (id < 0 || isLoaded(id) || (id < missing.length && missing[id])) {
            return;
        }
        if (id >= data.length) {
            grow(id);
        }
        InputStream in = CheatStore.class.getResourceAsStream("/d/" + id + ".txt");
        if (in == null) {
            missing[id] = true;
            return;
        }
        try {
            // Only an IOException from reading marks the id missing.
            parse(id, readText(in));
        } catch (IOException e) {
            missing[id] = true;
        } finally {
            closeInput(in);
        }
    }

    public static void unload(int id) {
        if (isLoaded(id)) {
            data[id] = null;
            // Cut frames come from image resources or the frame table, so any of these unloading
            // clears every cached frame and getImage cuts them again on demand.
            if (id == FRAME_SETS || types[id] == IMAGE) {
                frames.clear();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Reads until read returns 0 or -1.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * The first non-blank line may be a directive; each later line is a row whose numbers are
     * appended to vals, and the first row's count becomes the width used for all row-major
     * indexing.
     */
    private static void parse(int id, String text) {
        int type = INTS;
        int w = -1, rows = 0, count = 0;
        int[] vals = new int[64];
        int pos = 0, len = text.length();
        boolean first = true;
        while (pos < len) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = len;
            }
            String line = text.substring(pos, end);
            pos = end + 1;
            // '#' starts a comment that runs to the end of the line.
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            // Only the first non-blank line is read as a directive; a later '@' line goes to
            // number as data.
            if (first && line.charAt(0) == '@') {
                first = false;
                String[] p = split(line);
                String d = p[0];
                type = d.equals("@shorts") ? SHORTS : d.equals("@bytes") ? BYTES
                        : d.equals("@image") ? IMAGE : d.equals("@argb") ? ARGB : INTS;
                // "@image W H [colour]" or "@argb ...": a 0 size takes the screen's, so "@image 0
                // 16" gives screenW x 16; the rest of the file is ignored.
                if (type == IMAGE || type == ARGB) {
                    int iw = number(p[1]), ih = number(p[2]);
                    makeImage(id, type, iw == 0 ? screenW : iw, ih == 0 ? screenH : ih,
                            p.length > 3 ? number(p[3]) : 0);
                    return;
                }
                continue;
            }
            first = false;
            String[] p = split(line);
            if (w < 0) {
                w = p.length;
            }
            for (int i = 0; i < p.length; ++i) {
                // vals doubles when full, from 64 to 128 and so on.
                if (count == vals.length) {
                    int[] v = new int[count << 1];
                    System.arraycopy(vals, 0, v, 0, count);
                    vals = v;
                }
                vals[count++] = number(p[i]);
            }
            ++rows;
        }
        Object o;
        // The narrowing casts keep the low bits: 300 stored as a byte reads back 44, and 70000 as
        // a short 4464.
        if (type == SHORTS) {
            short[] s = new short[count];
            for (int i = 0; i < count; ++i) {
                s[i] = (short) vals[i];
            }
            o = s;
        } else if (type == BYTES) {
            byte[] b = new byte[count];
            for (int i = 0; i < count; ++i) {
                b[i] = (byte) vals[i];
            }
            o = b;
        } else {
            int[] v = new int[count];
            System.arraycopy(vals, 0, v, 0, count);
            o = v;
        }
        types[id] = type;
        // A file with no data rows leaves w at -1, stored as width 0.
        widths[id] = Math.max(w, 0);
        heights[id] = rows;
        data[id] = o;
    }

    private static void makeImage(int id, int type, int w, int h, int argb) {
        int[] px = new int[w * h];
        fill(px, argb);
        types[id] = type;
        widths[id] = w;
        heights[id] = h;
        // ARGB resources stay raw pixel arrays for drawRGB; IMAGE becomes an Image with alpha.
        data[id] = type == ARGB ? (Object) px : Image.createRGBImage(px, w, h, true);
    }

    /**
     * Runs of space, comma, tab or CR separate tokens; the virtual space after the end flushes the
     * last one, so "1, 2\t3" gives "1", "2", "3".
     */
    private static String[] split(String line) {
        java.util.Vector v = new java.util.Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); ++i) {
            char c = i < line.length() ? line.charAt(i) : ' ';
            boolean sep = c == ' ' || c == ',' || c == '\t' || c == '\r';
            if (sep && start >= 0) {
                v.addElement(line.substring(start, i));
                start = -1;
            } else if (!sep && start < 0) {
                start = i;
            }
        }
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    /**
     * An optional '-', then hex after 0x or 0X, else decimal, parsed as long and cut to int, so
     * "0xFFFFFFFF" yields -1.
     */
    private static int number(String s) {
        boolean neg = s.startsWith("-");
        if (neg) {
            s = s.substring(1);
        }
        long v = s.startsWith("0x") || s.startsWith("0X") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
        return (int) (neg ? -v : v);
    }

    /**
     * Loads on first use; null for a negative id or a resource that could not be read.
     */
    private static Object res(int id) {
        load(id);
        return id >= 0 && id < data.length ? data[id] : null;
    }

    /** 0 int table, 1 image (also sprite frame handles), 2 short table, 3 byte table, 4 ARGB pixels. */
    public static int getType(int id) {
        // Frame handles are images without a slot in the arrays.
        if (id >= 0x10000) {
            return IMAGE;
        }
        res(id);
        return types[id];
    }

    public static int getValue(int id, int row, int col) {
        Object o = res(id);
        // Row-major: width 7, row 2, column 4 gives index 18.
        int i = row * widths[id] + col;
        if (o instanceof int[]) {
            return ((int[]) o)[i];
        }
        if (o instanceof short[]) {
            return ((short[]) o)[i];
        }
        return ((byte[]) o)[i];
    }

    public static void setValue(int id, int row, int col, int value) {
        Object o = res(id);
        int i = row * widths[id] + col;
        if (o instanceof int[]) {
            ((int[]) o)[i] = value;
        } else if (o instanceof short[]) {
            ((short[]) o)[i] = (short) value;
        } else {
            ((byte[]) o)[i] = (byte) value;
        }
    }

    /** Entry i of a list (a one-column table): the i-th value of the resource. */
    public static int getEntry(int id, int i) {
        Object o = res(id);
        // Ignores the width and indexes the flat values, so it also walks a multi-column table row
        // by row.
        return o instanceof int[] ? ((int[]) o)[i] : o instanceof short[] ? ((short[]) o)[i] : ((byte[]) o)[i];
    }

    /** Rows of a table (pixel rows of an image, frame height of a frame handle). */
    public static int getRowCount(int id) {
        if (id >= 0x10000) {
            // Bits 8..15 of a handle hold its set.
            return frameHeight((id >> 8) & 0xff);
        }
        res(id);
        return heights[id];
    }

    /** Columns of a table (pixel width of an image, frame width of a frame handle). */
    public static int getWidth(int id) {
        if (id >= 0x10000) {
            return frameWidth((id >> 8) & 0xff);
        }
        res(id);
        return widths[id];
    }

    public static int[] getData(int id) {
        return (int[]) res(id);
    }

    public static short[] shorts(int id) {
        return (short[]) res(id);
    }

    public static byte[] getBytes(int id) {
        return (byte[]) res(id);
    }

    public static int[] getPixels(int id) {
        return (int[]) res(id);
    }

    /** First row whose column col holds value, or -1. */
    public static int findRow(int id, int col, int value) {
        int n = getRowCount(id);
        for (int i = 0; i < n; ++i) {
            if (getValue(id, i, col) == value) {
                return i;
            }
        }
        return -1;
    }

    /** The palette entry for raw; without a palette (id < 0) raw itself. */
    public static int lookupIndex(int id, int raw) {
        return id < 0 ? raw : getEntry(id, raw);
    }

    /** Sound bank parameter: row = cue, col = the parameter. */
    public static int getSoundParam(int bank, int cue, int col) {
        return getValue(bank, cue, col);
    }

    // ---- images and sprite frames

    public static int imageId(int set, int frame) {
        // Set and frame each take eight bits: set 3, frame 5 gives 0x10305.
        return 0x10000 | set << 8 | frame;
    }

    public static int frameWidth(int set) {
        return getValue(FRAME_SETS, set, 1);
    }

    public static int frameHeight(int set) {
        return getValue(FRAME_SETS, set, 2);
    }

    public static Image getImage(int id) {
        if (id < 0x10000) {
            return (Image) res(id);
        }
        Integer key = new Integer(id);
        Image img = (Image) frames.get(key);
        if (img == null) {
            int set = (id >> 8) & 0xff, frame = id & 0xff;
            Image src = (Image) res(getValue(FRAME_SETS, set, 0));
            int fw = frameWidth(set), fh = frameHeight(set);
            // Frames run left to right, then down: a 64-wide sheet with 16-wide frames has 4
            // columns, so frame 6 is cut at x 32, y one frame height.
            int cols = Math.max(1, src.getWidth() / fw);
            img = Image.createImage(src, frame % cols * fw, frame / cols * fh, fw, fh, 0);
            frames.put(key, img);
        }
        return img;
    }

    // ---- loading pump

    /** Queues the resources listed in group (a list of resource ids) for process(). */
    public static void start(int group) {
        if (!isLoaded(group)) {
            load(group);
        }
        if (!isLoaded(group)) {
            return;
        }
        // Every value of the group is queued; pending entries stay ahead of the new ones, and a
        // duplicate costs nothing since load returns at once for a loaded id.
        int n = getRowCount(group) * getWidth(group);
        int[] q = new int[queueSize - queueHead + n];
        System.arraycopy(queue, queueHead, q, 0, queueSize - queueHead);
        for (int i = 0; i < n; ++i) {
            q[queueSize - queueHead + i] = getEntry(group, i);
        }
        queue = q;
        queueSize = q.length;
        queueHead = 0;
    }

    /** Unloads the resources listed in group. */
    public static void stop(int group) {
        if (isLoaded(group)) {
            int n = getRowCount(group) * getWidth(group);
            for (int i = 0; i < n; ++i) {
                unload(getEntry(group, i));
            }
        }
    }

    /** Loads the next queued resource; true while more remain. */
    public static boolean process() {
        // One load per call lets a loading screen spread the work over frames.
        if (queueHead < queueSize) {
            load(queue[queueHead++]);
        }
        return queueHead < queueSize;
    }

    public static boolean isReady() {
        return queueHead >= queueSize;
    }

    // ---- cheat and key tables (int tables by id)

    public static boolean hasCheat(int id) {
        // An absent file leaves the id unloaded, so this answers whether the table exists.
        load(id);
        return isLoaded(id);
    }

    public static int loadCheat(int id) {
        load(id);
        return getRowCount(id);
    }

    // ---- streams and arrays

    public static DataInputStream openStream(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    public static void readInts(DataInputStream in, int[] dst) throws IOException {
        for (int i = 0; i < dst.length; ++i) {
            dst[i] = in.readInt();
        }
    }

    public static void readFully(DataInputStream in, byte[] dst) throws IOException {
        in.readFully(dst);
    }

    public static void skip(DataInputStream in, int n) throws IOException {
        while (n > 0) {
            // skip may return 0; readByte then forces progress, or throws EOFException at the end
            // of the data.
            int s = (int) in.skip(n);
            if (s <= 0) {
                in.readByte();
                s = 1;
            }
            n -= s;
        }
    }

    /** Little-endian int at off. */
    public static int getInt(byte[] b, int off) {
        // Bytes 01 02 00 00 give 513; the top byte is left signed so it carries the sign.
        return b[off] & 0xff | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | b[off + 3] << 24;
    }

    /** Little-endian short at off. */
    public static short readShort(byte[] b, int off) {
        // The high byte is left signed: FF FF gives -1.
        return (short) (b[off] & 0xff | b[off + 1] << 8);
    }

    public static void closeInput(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }

    public static void closeOutput(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
    }

    public static void fill(int[] a, int v) {
        for (int i = 0; i < a.length; ++i) {
            a[i] = v;
        }
    }

    public static void fill(byte[] a, byte v) {
        for (int i = 0; i < a.length; ++i) {
            a[i] = v;
        }
    }

    public static void fill(boolean[] a, boolean v) {
        for (int i = 0; i < a.length; ++i) {
            a[i] = v;
        }
    }

    // ---- records: id i lives in record store storeNames[i]

    public static void setStoreNames(String[] names) {
        storeNames = names;
    }

    public static String[] getStoreNames() {
        return storeNames;
    }

    public static boolean canSave() {
        return storeNames != null;
    }

    private static byte[] readRecord(int key) {
        // The store is read once per session and opened without creating it, so an absent store
        // leaves null; the record read is the one with the highest id.
        if (records[key] == null && storeNames != null) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(storeNames[key], false);
                if (rs.getNumRecords() > 0) {
                    records[key] = rs.getRecord(rs.getNextRecordID() - 1);
                }
            } catch (Exception e) {
            } finally {
                closeStore(rs);
            }
        }
        return records[key];
    }

    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static DataInputStream openRecord(int key) {
        byte[] b = readRecord(key);
        return b == null ? null : openStream(b);
    }

    public static int[] loadInts(int key) {
        byte[] b = readRecord(key);
        if (b == null) {
            return null;
        }
        // Four bytes per int, big-endian as written by put(int, int[]); trailing bytes are
        // ignored.
        int[] v = new int[b.length >> 2];
        try {
            readInts(openStream(b), v);
        } catch (IOException e) {
        }
        return v;
    }

    public static void put(int key, byte[] b) {
        byte[] old = readRecord(key);
        // Bytes equal to the current ones do not mark the key dirty, so commit skips an unchanged
        // write.
        boolean same = old != null && old.length == b.length;
        for (int i = 0; same && i < b.length; ++i) {
            same = old[i] == b[i];
        }
        if (!same) {
            dirty[key] = true;
        }
        // The array is kept as given, so later changes to b change the cached record.
        records[key] = b;
    }

    public static void put(int key, int[] v) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(v.length << 2);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < v.length; ++i) {
                out.writeInt(v[i]);
            }
        } catch (IOException e) {
        }
        put(key, bytes.toByteArray());
    }

    public static void markDirty(int key) {
        dirty[key] = true;
    }

    /** Writes record key to its store when it changed since the last write. */
    public static void commit(int key) {
        // Writes only a changed record, and only once store names are set.
        if (!dirty[key] || records[key] == null || storeNames == null) {
            return;
        }
        RecordStore rs = null;
        try {
            // Deleting first leaves the store with just the new record; failure, such as no store
            // yet, is ignored.
            RecordStore.deleteRecordStore(storeNames[key]);
        } catch (Exception e) {
        }
        try {
            rs = RecordStore.openRecordStore(storeNames[key], true);
            rs.addRecord(records[key], 0, records[key].length);
            // Cleared only after addRecord succeeds, so a failed write is tried again by the next
            // commit.
            dirty[key] = false;
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    public static void deleteRecord(int key) {
        // Clears the cache and the dirty flag so a later commit does not write the old bytes back.
        records[key] = null;
        dirty[key] = false;
        if (storeNames != null) {
            try {
                RecordStore.deleteRecordStore(storeNames[key]);
            } catch (Exception e) {
            }
        }
    }
}
