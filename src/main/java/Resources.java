/*
 * Loads a pack of named entries into memory once, resolves link paths to pack ids, and runs as a
 * thread that loads one document's bytes for readers to pull. initialize() must run before
 * getPath, resolveId or getStartParam, since they index the static tables it fills. Each new
 * instance becomes the current document and keeps the previous one as its parent, and the first
 * one built also serves as the loader that every later document is opened through. A started
 * thread reads its document into memory, plain or inflated, then sets ready, after which service()
 * copies slices of it into waiting InflateStreams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* The program's globals, the resource pack, and the loader of one document */
public class Resources extends Thread
{
    private static final String PACK = "/resources.pak";
    private static final String START_PROPERTY = "Start-Document";
    
    public static Display display;
    public static MIDlet midlet;
    /**
     * First instance ever constructed; run() opens every document through it, so one must exist
     * before any thread starts.
     */
    public static Resources loader;
    private static Resources instance;
    /**
     * Newest instance constructed; each constructor pushes itself here and keeps the old value as
     * its parent.
     */
    private static Resources current;
    private static int numColors;
    /**
     * Whole pack file as read by initialize(); it stays null until then, which is how initialize()
     * parses the pack only once.
     */
    private static byte[] resourceData;
    /**
     * Parallel tables indexed by entry number, which is an id with its 0x8000 flag masked off.
     */
    private static String[] names;
    private static int[] offsets;
    private static int[] lengths;
    
    private String path;
    /**
     * '\0' keeps the document as read; any other value makes run() inflate it.
     */
    private char kind;
    private Resources parent;
    /**
     * raw, inflater and chunk are used only for an inflated document, where fetchMore feeds the
     * inflater from raw one chunk at a time.
     */
    private InputStream raw;
    private InflateStream inflater;
    private byte[] chunk;
    private byte[] data;
    /**
     * 0 on success and 1 once loading threw an IOException; service() hands it to the reader.
     */
    private int error;
    /**
     * Set last in run(), after data or error, and volatile so other threads see the change.
     */
    private volatile boolean ready;
    
    public Resources(String path, char kind)
    {
        this.path = path;
        this.kind = kind;
        parent = current;
        current = this;
        // Only the first instance claims instance and loader; later ones leave both unchanged.
        if (instance == null)
            instance = loader = this;
    }
    
    public static void setNumColors(int colors)
    {
        numColors = colors;
    }
    
    public static void initialize()
    {
        if (resourceData != null)
            return;
        try
        {
            // The layout read below is an unsigned short byte count, that many UTF-8 bytes of
            // names separated by '\n', an unsigned short entry count, then per entry a 4-byte
            // offset and an unsigned short length.
            resourceData = readAll(Resources.class.getResourceAsStream(PACK));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(resourceData));
            byte[] nameBytes = new byte[in.readUnsignedShort()];
            in.readFully(nameBytes);
            String all = new String(nameBytes, "UTF-8");
            int count = in.readUnsignedShort();
            names = new String[count];
            offsets = new int[count];
            lengths = new int[count];
            int start = 0;
            for (int i = 0; i < count; i++)
            {
                // The last name may have no trailing '\n', so a missing separator ends it at the
                // end of the block.
                int end = all.indexOf('\n', start);
                if (end < 0)
                    end = all.length();
                names[i] = all.substring(start, end);
                start = end + 1;
                offsets[i] = in.readInt();
                lengths[i] = in.readUnsignedShort();
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(PACK + ": " + e);
        }
    }
    
    public static String getStartParam()
    {
        String start = midlet.getAppProperty(START_PROPERTY);
        return start != null ? start : names[0];
    }
    
    public static byte[] getResourceData()
    {
        return resourceData;
    }
    
    public static Resources getInstance()
    {
        return instance;
    }
    
    public int getResourceOffset(int index)
    {
        return offsets[index];
    }
    
    public int getResourceLength(int index)
    {
        return lengths[index];
    }
    
    public static String getPath(int id)
    {
        // Strips the 0x8000 flag that resolveId adds, so 0x8003 and 3 both give names[3].
        return names[id & 0x7FFF];
    }
    
    public static String resolveName(int id, String name)
    {
        return resolve(name, getPath(id));
    }
    
    public static int resolveId(String path, String base)
    {
        // Pack names are stored without the leading '/' that resolve() always returns, so it is
        // dropped before comparing: "../index.html" against "help/about.html" becomes
        // "/index.html" and then "index.html". The scan is linear, and -1 means no entry matches.
        String name = resolve(path, base).substring(1);
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals(name))
                return 0x8000 | i;
        }
        return -1;
    }
    
    /* resolves a link against the path of the page that holds it; the result starts with '/' */
    private static String resolve(String name, String base)
    {
        if (!name.startsWith("/"))
        {
            // A relative name is joined to the directory of base, which is everything up to and
            // including its last '/'; with no base it starts at the root.
            String dir = base == null ? "" : base.substring(0, base.lastIndexOf('/') + 1);
            name = (dir.startsWith("/") ? dir : "/" + dir) + name;
        }
        StringBuffer out = new StringBuffer();
        int start = 1;
        // Walks the parts after the leading slash. '.' is dropped, '..' cuts the last kept part
        // and stays at the root if none is left, and any other part, even an empty one from a
        // trailing or doubled slash, is appended. For example, "/help/../index.html" keeps
        // "/help", cuts back to "", then gives "/index.html".
        while (start <= name.length())
        {
            int end = name.indexOf('/', start);
            if (end < 0)
                end = name.length();
            String part = name.substring(start, end);
            if (part.equals(".."))
                out.setLength(Math.max(out.toString().lastIndexOf('/'), 0));
            else if (!part.equals("."))
                out.append('/').append(part);
            start = end + 1;
        }
        return out.length() == 0 ? "/" : out.toString();
    }
    
    public InflateStream open(String path, String name) throws IOException
    {
        // Pack entries take precedence over JAR resources of the same name; the resolved path
        // already starts with '/', so resolveId uses it as given.
        String resolved = resolve(name, path);
        int id = resolveId(resolved, null);
        if (id >= 0)
            return InflateStream.loadResource(id);
        // Names outside the pack come from the application's JAR without inflating, and an absent
        // one raises IOException.
        InputStream in = Resources.class.getResourceAsStream(resolved);
        if (in == null)
            throw new IOException("not found: " + resolved);
        return new InflateStream(in);
    }
    
    public void run()
    {
        // The whole document is loaded before ready is set, so readers get nothing until it has
        // all arrived; any IOException, including an unknown name, is recorded in error and not
        // thrown.
        InputStream in = null;
        try
        {
            in = loader.open(null, path);
            if (kind == '\0')
            {
                data = readAll(in);
            }
            else
            {
                // The compressed stream is kept in raw so that fetchMore can pass it to the
                // inflater in 1024-byte chunks.
                raw = in;
                chunk = new byte[1024];
                inflater = new InflateStream();
                inflater.initWindow();
                inflater.setOwner(this);
                data = inflate();
            }
        }
        catch (IOException e)
        {
            error = 1;
        }
        // The stream is closed on both paths, and ready is set even after a failure so service()
        // can report the error.
        closeQuietly(in);
        ready = true;
    }
    
    private byte[] inflate() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Loops until getMode() returns 7. A read of 0 bytes before that calls fetchMore for more
        // input, and a compressed stream that ends first raises EOFException.
        while (inflater.getMode() != 7)
        {
            int n = inflater.read(buf, 0, buf.length);
            out.write(buf, 0, n);
            if (n == 0 && inflater.getMode() != 7)
                fetchMore(true);
        }
        return out.toByteArray();
    }
    
    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf, 0, buf.length)) >= 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }
    
    public void fetchMore(boolean block) throws IOException
    {
        // Each call overwrites chunk with up to 1024 new bytes and hands that slice to the
        // inflater as its next input.
        int n = raw.read(chunk, 0, chunk.length);
        if (n < 0)
            throw new EOFException();
        inflater.setBuffer(chunk, 0, n);
    }
    
    public boolean isReady()
    {
        return ready;
    }
    
    public boolean isCurrent()
    {
        return this == current;
    }
    
    public Resources getParent()
    {
        return parent;
    }
    
    /**
     * Serves one pending read of s; until loading finishes it returns without touching s.
     */
    public void service(InflateStream s)
    {
        if (!ready)
            return;
        if (error != 0)
        {
            s.finishWith(error);
            return;
        }
        int pos = s.getPos();
        if (pos >= data.length)
        {
            // A reader at or past the end is marked ended and finished with status 0.
            s.markEnded();
            s.finishWith(0);
            return;
        }
        // Copies as much as both the remaining data and the reader's free space allow: with 2500
        // bytes loaded, position 2048 and 1000 bytes free, it copies 452.
        int n = Math.min(data.length - pos, s.getAvailable());
        System.arraycopy(data, pos, s.getBuffer(), s.getOffsetValue(), n);
        s.advance(n);
        s.complete(n);
    }
    
    public static void closeStream(InflateStream s, boolean failed)
    {
        // A clean close marks the reader ended and finishes it with 0; a failed one finishes it
        // with 1 and does not mark it ended.
        if (!failed)
            s.markEnded();
        s.finishWith(failed ? 1 : 0);
        s.detach();
        s.release();
    }
    
    public static void wake(Object o)
    {
        synchronized (o)
        {
            // wait and notifyAll require holding o's monitor, which is why both helpers
            // synchronize on it.
            o.notifyAll();
        }
    }
    
    public static void waitOn(Object o, int ms)
    {
        synchronized (o)
        {
            try
            {
                // Returns on notify, after ms milliseconds, or on interrupt, which is swallowed;
                // as with Object.wait, 0 waits until notified.
                o.wait(ms);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
    
    public static void skip(DataInputStream in, int n) throws IOException
    {
        while (n > 0)
        {
            // skip may return 0 before the end; reading one byte then makes progress, and at the
            // real end readByte throws EOFException, so the loop cannot spin.
            int skipped = (int)in.skip(n);
            if (skipped <= 0)
            {
                in.readByte();
                skipped = 1;
            }
            n -= skipped;
        }
    }
    
    public static void closeQuietly(InputStream in)
    {
        if (in == null)
            return;
        try
        {
            // Close failures are ignored, and a null stream is accepted so callers can pass one
            // that never opened.
            in.close();
        }
        catch (IOException e)
        {
        }
    }
}
