/*
 * Tests the resource pack on the test classpath: exact entry contents, resolving links to pack
 * ids, the fallback to JAR resources, and Resources threads serving InflateStream readers for
 * plain, deflated and absent documents. Setup parses the pack once and builds the first Resources,
 * which becomes the loader that every later document is opened through.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest
{
    static int index;
    static int about;

    @BeforeClass
    public static void readPack()
    {
        Resources.initialize();
        new Resources("index.html", '\0');
        index = Resources.resolveId("index.html", null);
        about = Resources.resolveId("help/about.html", null);
    }

    /* reads a pack entry to its length, where it ends */
    static String entry(InflateStream in) throws IOException
    {
        // getSize gives the entry's length, and since reads may return fewer bytes they loop; the
        // two -1 checks prove the stream ends exactly there.
        byte[] data = new byte[in.getSize()];
        for (int off = 0; off < data.length; )
            off += in.read(data, off, data.length - off);
        assertEquals(-1, in.read(new byte[1], 0, 1));
        assertEquals(-1, in.read());
        return new String(data);
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[700];
        int n;
        while ((n = in.read(buf, 0, buf.length)) >= 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    static InflateStream request(Resources owner)
    {
        // Builds a reader with fresh context arrays of the sizes given here and attaches it to
        // owner, whose loaded document the tests then read from it.
        InflateStream s = new InflateStream(new Object[91], new int[47], 0, false);
        s.attach(owner, 0);
        return s;
    }

    @Test
    public void loadResourceGivesEachEntryExactly() throws IOException
    {
        String first = entry(InflateStream.loadResource(index));
        String second = entry(InflateStream.loadResource(about));
        // Checking both ends of each entry catches an offset or length that is off by even one
        // byte.
        assertTrue(first, first.startsWith("<html><head><title>Browser</title>") && first.endsWith("</html>\n"));
        assertTrue(second, second.startsWith("<html><head><title>About</title>") && second.endsWith("</html>\n"));
    }

    @Test
    public void namesResolveAsLinks() throws IOException
    {
        assertEquals(0x8000, index & 0x8000);
        // '..' from help/ climbs back to the root; on the next line '.' is skipped and help/..
        // cancels out.
        assertEquals(index, Resources.resolveId("../index.html", "help/about.html"));
        assertEquals(about, Resources.resolveId("./help/../help/about.html", "index.html"));
        // Relative to index.html this resolves to /about.html, which the pack lacks.
        assertEquals(-1, Resources.resolveId("about.html", "index.html"));
        assertEquals("help/about.html", Resources.getPath(about));
        assertEquals(entry(InflateStream.loadResource(index)), entry(InflateStream.openResource(about, "../index.html")));
        // a name the pack lacks comes from the suite's JAR
        assertEquals(0xCA, InflateStream.openResource(index, "/Browser.class").read());
        try
        {
            InflateStream.openResource(index, "missing.html");
            fail("opened a missing resource");
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void requestReadsPlainDocument() throws Exception
    {
        // doc is built last, so it is current and previous is its parent; the assertions tie
        // checkOwner to the current document and getOwnerInfo to the parent.
        Resources previous = new Resources("index.html", '\0');
        Resources doc = new Resources("help/about.html", '\0');
        doc.start();
        InflateStream s = request(doc);
        assertTrue(s.checkOwner());
        assertSame(previous, s.getOwnerInfo());
        assertEquals(entry(InflateStream.loadResource(about)), new String(readAll(s)));
        assertTrue(s.isReady());
        assertFalse(request(previous).checkOwner());
    }

    @Test
    public void requestReadsDeflatedDocument() throws Exception
    {
        byte[] text = InflateStreamTest.text(80000);
        // page.deflate is written beside Browser.jad on the classpath; the pack lacks it, so
        // open() falls back to the JAR, and kind 'z' makes run() inflate it.
        File file = new File(new File(ResourcesTest.class.getResource("/Browser.jad").toURI()).getParentFile(), "page.deflate");
        FileOutputStream out = new FileOutputStream(file);
        out.write(InflateStreamTest.deflate(text, Deflater.DEFAULT_COMPRESSION));
        out.close();
        Resources doc = new Resources("page.deflate", 'z');
        doc.start();
        assertArrayEquals(text, readAll(request(doc)));
    }

    @Test
    public void requestForMissingDocumentFails() throws Exception
    {
        Resources doc = new Resources("missing.html", '\0');
        doc.start();
        try
        {
            // run() records error 1 for the unknown name, so this read fails and does not wait.
            request(doc).read();
            fail("read a missing document");
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void setTagRetargetsThreeTimes()
    {
        Object[] ctx = new Object[91];
        // The assertions pin setTag: a pack name sets the pending id and clears the owner, ctx[90]
        // ends up holding the value placed in ctx[53], an unknown name sets pending to -1, and a
        // fourth call returns false while ctx[53] is unchanged.
        ctx[53] = "index.html";
        InflateStream s = new InflateStream(ctx, new int[47], index, false);
        s.attach(Resources.getInstance(), 0);
        assertTrue(s.setTag("help/about.html"));
        assertEquals(about, s.getPending());
        assertEquals(null, s.getOwner());
        assertEquals("index.html", ctx[90]);
        assertTrue(s.setTag("missing.html"));
        assertEquals(-1, s.getPending());
        assertTrue(s.setTag("index.html"));
        assertFalse(s.setTag("help/about.html"));
        assertEquals("index.html", ctx[53]);
        assertEquals("index.html", ctx[90]);
    }

    @Test
    public void closeEndsReader() throws IOException
    {
        // the owner never loads: only close() can end the read
        InflateStream s = request(new Resources("index.html", '\0'));
        s.close();
        // Once closed, read returns -1 at once and the stream is released without waiting on the
        // owner.
        assertEquals(-1, s.read());
        assertTrue(s.isReleased());
    }
}
