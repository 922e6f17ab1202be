/*
 * Checks InflateStream against java.util.zip.Deflater output: all three deflate block types,
 * corrupt input, pass-through reads of an uncompressed stream, base-128 number reads, and readers
 * bounded to a size. Helpers build repeatable text, compress it to raw deflate data and inflate it
 * back through InflateStream.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Deflater;
import org.junit.Test;

public class InflateStreamTest
{
    /* text of random words: long enough to wrap the 32K window */
    static byte[] text(int size)
    {
        String[] words = {"browser ", "page ", "link ", "<p>", "midlet ", "phone\n", "deflate "};
        // A fixed seed makes the text, and so every compressed stream, identical on each run.
        Random random = new Random(1);
        StringBuffer out = new StringBuffer();
        while (out.length() < size)
            out.append(words[random.nextInt(words.length)]);
        return out.toString().getBytes();
    }

    static byte[] deflate(byte[] data, int level)
    {
        // nowrap true gives raw deflate data without the zlib header or checksum, and that is what
        // inflate() feeds to InflateStream.
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished())
            out.write(buf, 0, deflater.deflate(buf));
        return out.toByteArray();
    }

    static byte[] inflate(byte[] raw) throws IOException
    {
        InflateStream in = new InflateStream();
        in.setInput(new DataInputStream(new ByteArrayInputStream(raw)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        int n;
        while ((n = in.read(buf, 0, buf.length)) > 0)
            out.write(buf, 0, n);
        // After the last block, a single-byte read must still report end of stream.
        assertEquals(-1, in.read());
        return out.toByteArray();
    }

    @Test
    public void inflatesStoredFixedAndDynamicBlocks() throws IOException
    {
        byte[][] inputs = {text(100000), "a page, a page, a link".getBytes(), text(100000)};
        int[] levels = {Deflater.NO_COMPRESSION, Deflater.BEST_COMPRESSION, Deflater.DEFAULT_COMPRESSION};
        for (int type = 0; type < 3; type++)
        {
            byte[] raw = deflate(inputs[type], levels[type]);
            // Bits 1-2 of the first byte hold the first block's type (0 stored, 1 fixed, 2
            // dynamic), so the loop index is the expected type, and each input and level is paired
            // to yield it.
            assertEquals("block type", type, (raw[0] >> 1) & 3);
            assertArrayEquals(inputs[type], inflate(raw));
        }
    }

    @Test
    public void corruptDataGivesIOException()
    {
        // a dynamic block whose code length codes are over-subscribed
        byte[] oversubscribed = {(byte)0xFD, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        byte[] raw = deflate(text(5000), Deflater.DEFAULT_COMPRESSION);
        // Half the stream ends inside the data, so the inflater runs out of input and must throw
        // IOException and not return short output.
        byte[] truncated = new byte[raw.length / 2];
        System.arraycopy(raw, 0, truncated, 0, truncated.length);
        byte[][] corrupt = {oversubscribed, truncated};
        for (int i = 0; i < corrupt.length; i++)
        {
            try
            {
                inflate(corrupt[i]);
                fail("corrupt stream " + i + " inflated");
            }
            catch (IOException expected)
            {
            }
        }
    }

    @Test
    public void bufferedReaderReadsAcrossRefills() throws IOException
    {
        byte[] data = text(3000);
        // Built on a plain InputStream, the reader passes bytes through unchanged; 700-byte reads
        // cross its internal refills, and both read forms give -1 at the end.
        InflateStream in = new InflateStream(new ByteArrayInputStream(data));
        byte[] read = new byte[data.length];
        read[0] = (byte)in.read();
        int off = 1;
        int n;
        while ((n = in.read(read, off, Math.min(700, read.length - off))) > 0)
            off += n;
        assertEquals(data.length, off);
        assertArrayEquals(data, read);
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(read, 0, 1));
    }

    @Test
    public void variableLengthReads() throws IOException
    {
        byte[] data = {(byte)0x81, 0x00, 0x05, (byte)0x82, (byte)0x80, 0x01, -2, 1, 7, 8, 9, 10, 11};
        /* gives one byte a call, as a slow connection may */
        InflateStream in = new InflateStream(new ByteArrayInputStream(data)
        {
            public synchronized int read(byte[] b, int off, int len)
            {
                return super.read(b, off, Math.min(len, 1));
            }
        }, (byte)0);
        // Ints and shorts are base-128 numbers, where a set high bit means more bytes follow, most
        // significant group first: 0x81 0x00 gives 1<<7 = 128, and 0x82 0x80 0x01 gives
        // ((2<<7)|0)<<7|1 = 0x8001. readByte and readBoolean each take one plain byte.
        assertEquals(128, in.readInt());
        assertEquals(5, in.readShort());
        assertEquals(0x8001, in.readUnsignedShort());
        assertEquals(-2, in.readByte());
        assertEquals(true, in.readBoolean());
        byte[] two = new byte[2];
        in.readFully(two);
        assertArrayEquals(new byte[] {7, 8}, two);
        byte[] three = new byte[3];
        // Fills only indexes 1 and 2 and leaves index 0 at 0.
        in.readFully(three, 1, 2);
        assertArrayEquals(new byte[] {0, 9, 10}, three);
        // Only one byte remains, so read returns it as a short read, while the readFully below
        // must fail.
        assertEquals(1, in.read(two, 0, 2));
        assertEquals(11, two[0]);
        try
        {
            in.readFully(two);
            fail("read past the end");
        }
        catch (EOFException expected)
        {
        }
    }

    @Test
    public void boundedReaderEndsAtItsSize() throws IOException
    {
        byte[] data = {1, 2, 0, 0, 0, 3, 9, 9, 9, 9};
        // Limits the reader to the first 7 bytes; fixed-width reads are big-endian, so 1,2 gives
        // 0x0102.
        InflateStream in = InflateStream.create(new ByteArrayInputStream(data), 7);
        assertEquals(0x0102, in.readShortValue());
        assertEquals(3, in.readIntValue());
        assertEquals(9, in.readSignedByte());
        try
        {
            // The position equals the size of 7, so this read fails even though the source has
            // more bytes.
            in.readSignedByte();
            fail("read past the size");
        }
        catch (EOFException expected)
        {
        }
        in = InflateStream.create(new ByteArrayInputStream(data), 7);
        try
        {
            in.skipFully(8);
            fail("skipped past the size");
        }
        catch (EOFException expected)
        {
        }
        // The failed skip still moved the position up to the size.
        assertEquals(7, in.getPos());
    }
}
