/*
 * Provides one InputStream and DataInput whose behaviour is fixed by the constructor used. The
 * no-argument form inflates raw DEFLATE data into a circular window, taking compressed bytes from
 * dataIn or from a slice handed over with setBuffer. The InputStream form buffers reads 1024 bytes
 * at a time. The single-byte form, built by create and loadResource, reads from dataIn but stops
 * after available bytes. The context form fills caller arrays by waking a Resources owner and
 * waiting until it calls complete or finishWith. The DataInput integer methods decode 7-bit
 * varints from input, and streams can be chained into a list through next.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class InflateStream extends InputStream implements ResourceReader, DataInput
{
    /**
     * Base match lengths for length symbols 257 to 285 and base distances for distance codes 0 to
     * 29, shared by every instance and filled by the first setWindow call.
     */
    private static int lengthBase[] = new int[29];
    private static int distBase[] = new int[30];
    
    private InputStream input;
    public DataInputStream dataIn;
    private boolean streamed;
    private boolean inflating;
    /**
     * Holds several meanings by mode: the BFINAL bit of the current block while inflating, the
     * byte limit in bounded mode, the fill size in buffered mode, and the requested and then
     * delivered length in request mode.
     */
    public int available;
    /**
     * Window index where the current inflating read stops; in request mode finishWith stores its
     * code here.
     */
    private int limit;
    private boolean ended;
    /**
     * Compressed bytes taken from the slice during one inflating read, the position in the
     * 1024-byte buffer in buffered mode, or bytes read so far in bounded mode.
     */
    private int pos;
    private int bitBuf;
    
    private int bitCount;
    private byte[] buffer;
    private int length;
    /**
     * Next write position in the window while inflating; in request mode, the offset into the
     * caller's array.
     */
    private int offset;
    private byte[] codeLengths;
    private short[] litTree;
    private short[] distTree;
    private byte[] bufData;
    private int bufOffset;
    private int bufLimit;
    
    private Object[] context;
    private Resources owner;
    /**
     * Inflater state: 0 stored header, 1 fixed codes, 2 dynamic header, 3 copying stored bytes, 4
     * and 5 decoding with fixed or dynamic trees, 7 finished; any other value makes the next loop
     * pass read a block header.
     */
    private int mode;
    private int flags[];
    /**
     * Bytes still owed by a stored block or a pending match; in request mode, the id from the
     * constructor or setTag.
     */
    private int count;
    /**
     * Copy source index in the window while inflating; in request mode, the number of setTag calls
     * so far.
     */
    private int section;
    private InflateStream next;
    private boolean finished;
    private boolean checked;
    private Hashtable table;
    private long time;
    
    /**
     * Starts in mode 6, which no switch case handles, so the first pass reads a block header. The
     * tree arrays hold two entries per internal node, 2*(n-1) for n symbols: 574 for 288
     * literal/length symbols and 62 for 32 distance symbols. setWindow or setInput must run before
     * reading, since the window is null until then.
     */
    public InflateStream()
    {
        inflating = true;
        mode = 6;
        available = 0;
        bitCount = 0;
        litTree = new short[574];
        distTree = new short[62];
        codeLengths = new byte[288];
    }
    
    /**
     * Request-mode stream: takes the table from context slot 9 and clears that slot so only this
     * stream holds it, and clears flag 46. bufData is a one-byte array that read() uses for
     * single-byte reads.
     */
    public InflateStream(Object[] ctx, int[] flagArray, int id, boolean checked)
    {
        section = 0;
        bufData = new byte[1];
        this.context = ctx;
        flags = flagArray;
        this.count = id;
        this.checked = checked;
        flagArray[46] = 0;
        table = (Hashtable)ctx[9];
        ctx[9] = null;
    }
    
    /**
     * Buffered mode; pos and available both start at zero, so the first read refills the 1024-byte
     * buffer.
     */
    public InflateStream(InputStream inputstream)
    {
        streamed = true;
        ended = true;
        input = inputstream;
        buffer = new byte[1024];
    }
    
    /**
     * Pass-through mode: reads go straight to inputstream.
     */
    public InflateStream(InputStream inputstream, byte unused)
    {
        streamed = true;
        input = inputstream;
    }
    
    /**
     * Bounded mode; create and loadResource set dataIn and available afterwards.
     */
    public InflateStream(byte unused)
    {
        streamed = true;
        finished = true;
    }
    
    public final boolean isChecked()
    {
        return checked;
    }
    
    /**
     * Redirects a request stream to a new path at most three times; later calls return false. The
     * first redirect copies context[53] into context[90] before path replaces it, so the value
     * from before any redirect is kept there. The owner is dropped and the id re-resolved from
     * path.
     */
    public final boolean setTag(String path)
    {
        if (section >= 3)
            return false;
        section++;
        count = Resources.resolveId(path, null);
        owner = null;
        if (section == 1)
            context[90] = context[53];
        context[53] = path;
        flags[46] = 0;
        return true;
    }
    
    /**
     * Adds to pos, the count that getOffset and getPos report.
     */
    public final void advance(int amount)
    {
        pos += amount;
    }
    
    public final void attach(Resources res, int len)
    {
        owner = res;
        length = len;
    }
    
    public final void detach()
    {
        owner = null;
    }
    
    public final void setNext(InflateStream stream)
    {
        next = stream;
    }
    
    public final InflateStream getNext()
    {
        return next;
    }
    
    /**
     * Removes stream from the list headed by this and returns the new head: next when this itself
     * is removed, otherwise this. An absent stream leaves the list unchanged.
     */
    public final InflateStream unlink(InflateStream stream)
    {
        if (stream == this)
        {
            InflateStream first = next;
            next = null;
            return first;
        }
        InflateStream prev = this;
        for (InflateStream current = next; current != null; current = current.next)
        {
            if (current == stream)
            {
                prev.next = stream.next;
                stream.next = null;
                break;
            }
            prev = current;
        }
        
        return this;
    }
    
    /**
     * Returns the table taken at construction; only a true flush clears it, after which calls
     * return null.
     */
    public final Hashtable takeTable(boolean flush)
    {
        Hashtable old = table;
        if (flush)
            table = null;
        return old;
    }
    
    public final boolean isReleased()
    {
        return context == null;
    }
    
    public final boolean isFlagged()
    {
        return flags[46] != 0;
    }
    
    public final void setFlag()
    {
        flags[46] = 1;
    }
    
    /**
     * isFlagged and setFlag must not be called after release, since flags becomes null.
     */
    public final void release()
    {
        context = null;
        flags = null;
    }
    
    /**
     * Close depends on mode: inflating and buffered streams use InputStream.close, which does
     * nothing, so the wrapped source stays open; other streamed modes close dataIn and drop it;
     * request streams are handed to Resources.closeStream.
     */
    public final void close() throws IOException
    {
        if (inflating)
        {
            super.close();
            return;
        }
        if (streamed)
        {
            if (ended)
            {
                super.close();
                return;
            }
            Resources.closeQuietly(dataIn);
            dataIn = null;
            return;
        }
        
        Resources.closeStream(this, false);
    }
    
    /**
     * Called once the owner has filled the caller's array: storing the count and nulling buffer is
     * what ends the wait in readBlocking, and notifyAll wakes threads waiting on this object.
     */
    public final synchronized void complete(int len)
    {
        available = len;
        buffer = null;
        notifyAll();
    }
    
    /**
     * Marks the end of data and wakes the stream; readBlocking then returns -1 instead of throwing
     * once finishWith has also run.
     */
    public final void markEnded()
    {
        ended = true;
        Resources.wake(this);
    }
    
    public final void touch()
    {
        time = System.currentTimeMillis();
    }
    
    public final boolean isFinished()
    {
        return finished;
    }
    
    /**
     * Ends the request with a code readable through getLimit; readBlocking leaves its loop and
     * throws unless markEnded has been called.
     */
    public final void finishWith(int error)
    {
        finished = true;
        this.limit = error;
        Resources.wake(this);
    }
    
    /**
     * False while no owner is attached, otherwise the owner's answer.
     */
    public final boolean isReady()
    {
        if (owner == null)
            return false;
        return owner.isReady();
    }
    
    public final void initWindow()
    {
        setWindow(new byte[32768]);
    }
    
    /**
     * Gives the inflater a fresh 32 KB window and makes nextByte read from in instead of the
     * setBuffer slice.
     */
    public final void setInput(DataInputStream in)
    {
        initWindow();
        dataIn = in;
    }
    
    /**
     * The window's size sets the circular buffer length, so a back-reference can reach at most
     * window.length bytes back. The static tables are filled only while distBase[0] is still zero.
     */
    public final void setWindow(byte[] window)
    {
        buffer = window;
        length = window.length;
        // base values of the length and distance codes, built once
        if (distBase[0] == 0)
        {
            distBase[0] = 1;
            distBase[1] = 2;
            for (int i = 1; i < 29; i++)
                distBase[i + 1] = (1 << i / 2) + (1 << (i - 1) / 2) + 1;
            int base = 3;
            for (int i = 0; i < 28; i++)
            {
                lengthBase[i] = base;
                // Lengths 3 to 10 step by one, then each group of four doubles its step:
                // lengthBase[8]=11, then 13, 15, 17, 19, then 23. Index 28 is set to 258 instead
                // of following the pattern.
                base += i < 8 ? 1 : 1 << (i - 4) / 4;
            }
            lengthBase[28] = 258;
        }
    }
    
    /**
     * Reads from dataIn when it is set; readByte's sign extension is harmless because getBits and
     * decodeTree use only the low eight bits, and stored copying casts back to byte. Otherwise it
     * loops on owner.fetchMore until the slice has a byte, and counts that byte in pos.
     */
    private int nextByte() throws IOException
    {
        if (dataIn != null)
            return dataIn.readByte();
        // wait until the owner has delivered more input
        while (bufOffset >= bufLimit)
        {
            owner.fetchMore(true);
        }
        pos++;
        return bufData[bufOffset++] & 0xFF;
    }
    
    /**
     * Reads bits least significant first, as DEFLATE packs header fields: with pending bits 1,0,1
     * in stream order, getBits(3) returns 0b101 = 5. Leftover bits stay in bitBuf for the next
     * call.
     */
    private int getBits(int targetBits) throws IOException
    {
        int result = 0;
        for (int shift = 0; shift < targetBits; shift++)
        {
            if (bitCount == 0)
            {
                bitBuf = nextByte();
                bitCount = 8;
            }
            result |= ((bitBuf & 1) << shift);
            bitBuf >>>= 1;
            bitCount--;
        }
        
        return result;
    }
    
    /**
     * Builds a canonical Huffman tree: for each length from 1 to 16, symbols of that length take
     * consecutive codes in symbol order, and the code doubles when the length grows. Each node is
     * a pair of entries, index k for bit 0 and k+1 for bit 1; zero means not yet created, and a
     * leaf stores its symbol with bit 15 set. Example: lengths A=1, B=2, C=2 give codes 0, 10 and
     * 11, so tree[0]=A, tree[1]=2, tree[2]=B and tree[3]=C.
     */
    private static void buildTree(byte codeLengths[], int dataLength, short tree[])
    {
        for (int i = 0; i < tree.length; i++)
            tree[i] = 0;
        int nodeCounter = 2;
        int bitLength = 0;
        for (int currentBitLength = 1; currentBitLength <= 16; currentBitLength++)
        {
            for (short j = 0; j < dataLength; j++)
            {
                if (codeLengths[j] != currentBitLength)
                    continue;
                int treeIndex = 0;
                int selectedBitIndex;
                // Walks the code from its most significant bit, the order in which Huffman codes
                // are sent, creating internal pairs as needed; the last bit selects the leaf slot.
                for (selectedBitIndex = currentBitLength - 1; selectedBitIndex >= 0; selectedBitIndex--)
                {
                    if ((bitLength & 1 << selectedBitIndex) != 0)
                        treeIndex++;
                    if (selectedBitIndex == 0)
                        break;
                    if (tree[treeIndex] == 0)
                    {
                        tree[treeIndex] = (short)nodeCounter;
                        treeIndex = nodeCounter;
                        nodeCounter += 2;
                        continue;
                    }
                    treeIndex = tree[treeIndex];
                }

                tree[treeIndex] = (short)(j | 0x8000);
                bitLength++;
            }

            bitLength <<= 1;
        }

    }
    
    /**
     * Follows one stream bit per level from the root until it reaches an entry with bit 15 set,
     * which makes the short negative, and returns the symbol from its low 12 bits.
     */
    private int decodeTree(short tree[]) throws IOException
    {
        short node = 0;
        while (node >= 0)
        {
            if (bitCount == 0)
            {
                bitBuf = nextByte();
                bitCount = 8;
            }
            node = tree[node + (bitBuf & 1)];
            bitBuf >>>= 1;
            bitCount--;
        }

        return node & 0xfff;
    }
    
    /**
     * Decodes symbols of the current block into the window. Returns true when the window reaches
     * limit, leaving mode unchanged so the next read resumes here, or false after end-of-block
     * symbol 256. A match left unfinished by the previous call is completed first.
     */
    private boolean inflateBlock() throws IOException
    {
        if (count > 0 && copyMatch())
            return true;
        int j;
        while ((j = decodeTree(litTree)) != 256)
        {
            if (j > 256)
            {
                // Length symbols 257 to 285 map to indexes 0 to 28; indexes 8 to 27 add j/4-1
                // extra bits, so index 8 (symbol 265) adds one bit to base 11 for lengths 11 or
                // 12.
                j -= 257;
                if (j > 28)
                    throw new IOException();
                count = lengthBase[j];
                if (j > 7 && j != 28)
                    count += getBits(j / 4 - 1);
                int distCode = decodeTree(distTree);
                if (distCode > 29)
                    throw new IOException();
                int distance = distBase[distCode];
                // Distance codes above 3 carry distCode/2-1 extra bits: code 4 adds one bit to
                // base 5, giving 5 or 6.
                if (distCode > 3)
                    distance += getBits(distCode / 2 - 1);
                if (distance > length)
                    throw new IOException();
                // The source wraps around the circular window: offset 10 and distance 20 in a
                // 32768-byte window give section 32758.
                section = offset - distance;
                if (section < 0)
                    section = length + section;
                if (copyMatch())
                    return true;
            } else
            {
                buffer[offset++] = (byte)j;
            }
            if (limit == offset)
                return true;
        }
        return false;
    }
    
    /**
     * Copies one byte at a time so a match may overlap what it is writing: distance 1 with count 5
     * repeats the last byte five times. The source wraps at the window end; the destination does
     * not need to, because limit never exceeds length. Returns true early at limit, leaving the
     * rest in count.
     */
    private boolean copyMatch()
    {
        do
        {
            if (count-- <= 0)
                break;
            buffer[offset++] = buffer[section++];
            if (section == length)
                section = 0;
            if (limit == offset)
                return true;
        } while (true);
        return false;
    }
    
    /**
     * Decodes maxSymbol code lengths with the code-length tree: symbols 0 to 15 are lengths, 16
     * repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes 11 to 138
     * zeros. A repeat running past maxSymbol, or a 16 with no previous length, throws IOException.
     */
    private byte[] readCodeLengths(short tree[], int maxSymbol) throws IOException
    {
        byte codes[] = new byte[maxSymbol];
        
        for (int j = 0; j < maxSymbol;)
        {
            int symbol;
            if ((symbol = decodeTree(tree)) < 16)
            {
                codes[j++] = (byte)symbol;
                continue;
            }
            int repeatCount;
            if (symbol == 18)
                repeatCount = getBits(7) + 11;
            else
                repeatCount = getBits(symbol - 14) + 3;
            if (repeatCount > maxSymbol - j)
                throw new IOException();
            byte repeated;
            if (symbol <= 16)
            {
                if (j == 0)
                    throw new IOException();
                repeated = codes[j - 1];
            }
            else
                repeated = 0;
            for (; repeatCount > 0; repeatCount--)
                codes[j++] = repeated;
        }
        return codes;
    }
    
    /**
     * Checks that the lengths form a valid prefix code: left counts free codes at each length,
     * doubling per level and dropping by one per code. Three codes of length 1 give 2-3=-1 and
     * throw; an incomplete set throws too unless at most one code is used. Zero lengths mark
     * unused symbols and are skipped.
     */
    private static void checkLengths(byte lengths[], int n) throws IOException
    {
        int left = 1;
        int used = 0;
        for (int len = 1; len <= 15; len++)
        {
            left <<= 1;
            for (int i = 0; i < n; i++)
            {
                if (lengths[i] == len)
                {
                    left--;
                    used++;
                }
            }
            if (left < 0)
                throw new IOException();
        }
        if (left > 0 && used > 1)
            throw new IOException();
    }
    
    public final byte readByte() throws IOException
    {
        return (byte)readByteChecked();
    }
    
    public final boolean readBoolean() throws IOException
    {
        return readByteChecked() != 0;
    }
    
    public final char readChar() throws IOException
    {
        return (char)readVarint();
    }
    
    public final short readShort() throws IOException
    {
        return (short)readVarint();
    }
    
    public final long readLong()
    {
        return -1L;
    }
    
    /**
     * Milliseconds since the last touch call, truncated to int.
     */
    public final int getElapsed()
    {
        return (int)(System.currentTimeMillis() - time);
    }
    
    /**
     * Loops because input.read may return fewer bytes than asked; end of input before length bytes
     * are read throws EOFException.
     */
    public final void readFully(byte buffer[], int offset, int length) throws IOException
    {
        while (length > 0)
        {
            int n = input.read(buffer, offset, length);
            if (n < 0)
                throw new EOFException();
            offset += n;
            length -= n;
        }
    }
    
    public final String readUTF()
    {
        return null;
    }
    
    public final String readLine()
    {
        return null;
    }
    
    public final float readFloat()
    {
        return -1F;
    }
    
    public final double readDouble()
    {
        return -1D;
    }
    
    public final int skipBytes(int i) throws IOException
    {
        return (int)skip(i);
    }
    
    public final void readFully(byte buffer[]) throws IOException
    {
        readFully(buffer, 0, buffer.length);
    }
    
    public final int readUnsignedShort() throws IOException
    {
        return readVarint();
    }
    
    public final int readUnsignedByte() throws IOException
    {
        return readByteChecked();
    }
    
    /**
     * Turns end of input into EOFException, as DataInput reads require, instead of returning -1.
     */
    private int readByteChecked() throws IOException {
        int b = input.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }
    
    /**
     * Decodes big-endian groups of 7 bits, where a set high bit means another byte follows: 0x81
     * 0x05 gives (1<<7)|5 = 133. readChar and readShort truncate the result to 16 bits;
     * readUnsignedShort and readInt return it whole.
     */
    private int readVarint() throws IOException {
        int b = readByteChecked();
        int v = b & 0x7F;
        while ((b & 0x80) != 0) {
            v <<= 7;
            b = readByteChecked();
            v |= (b & 0x7F);
        }
        return v;
    }
    
    public final int readInt() throws IOException
    {
        return readVarint();
    }
    
    /**
     * Inflating mode decodes one byte into the window and returns it from buffer[offset-1]; a
     * result of 0, meaning finished or no input, becomes -1.
     */
    public final int read() throws IOException {
        if (inflating) {
            if (read(null, 0, 1) == 0)
                return -1;
            else
                return buffer[offset - 1] & 0xFF;
        }
        if (streamed) {
            if (ended) {
                // Refills the buffer once every buffered byte has been consumed.
                if (pos == available) {
                    int n = input.read(buffer);
                    if (n < 0)
                        return -1;
                    available = n;
                    pos = 0;
                }
                return buffer[pos++] & 0xFF;
            }
            if (finished) {
                // Bounded mode reports end once available bytes have been read.
                int b = pos == available ? -1 : dataIn.read();
                if (b < 0)
                    return -1;
                pos++;
                return b;
            }
            return input.read();
        }
        // Request mode fills the one-byte bufData through the blocking path.
        if (read(bufData, 0, 1) < 0)
            return -1;
        return bufData[0] & 0xFF;
    }
    
    /* Inflating mode decodes deflate blocks into the circular window buffer */
    public final int read(byte b[], int off, int len) throws IOException
    {
        int copied = 0;
        
        if (inflating) {
            // pos restarts at zero on each call, so afterwards it counts the compressed bytes
            // taken from the slice during this call.
            pos = 0;
            if (offset == length) {
                offset = 0;
            }
            // Output never crosses the window end in one call: with offset 32000 in a 32768-byte
            // window and len 1000, limit is 32768 and at most 768 bytes are produced; the next
            // call wraps offset to 0.
            limit = offset + (len < length - offset ? len : length - offset);
            int start = offset;
            inflate:
            while (limit != offset && (dataIn != null || bufOffset < bufLimit))
            {
                switch (mode)
                {
                default:
                    break;

                case 7: 
                    return 0;

                case 0: 
                    // Stored block: clearing bitCount drops the bits left in the current byte to
                    // reach a byte boundary, then LEN is read and the next 16 bits are skipped.
                    bitCount = 0;
                    count = getBits(16);
                    getBits(16);
                    mode = 3;
                    // fall through

                case 3: 
                    // Copies stored bytes straight to the window; count keeps the remainder when
                    // limit is reached mid-block.
                    while (count > 0)
                    {
                        count--;
                        buffer[offset++] = (byte)nextByte();
                        if (limit == offset)
                            break inflate;
                    }
                    break;

                case 1: 
                    int i;
                    // Fixed-code lengths: 8 for symbols 0-143, 9 for 144-255, 7 for 256-279 and 8
                    // for 280-287, then 5 for all 32 distance codes.
                    for (i = 0; i < 144; i++)
                        codeLengths[i] = 8;

                    for (; i < 256; i++)
                        codeLengths[i] = 9;

                    for (; i < 280; i++)
                        codeLengths[i] = 7;

                    for (; i < 288; i++)
                        codeLengths[i] = 8;

                    buildTree(codeLengths, 288, litTree);
                    for (int j = 0; j < 32; j++)
                        codeLengths[j] = 5;

                    buildTree(codeLengths, 32, distTree);
                    mode = 4;
                    // fall through

                case 4: 
                    if (inflateBlock())
                        break inflate;
                    break;

                case 2: 
                    // Dynamic header: HLIT+257 literal/length codes, HDIST+1 distance codes and
                    // HCLEN+4 code-length code lengths of 3 bits each.
                    int litCount = getBits(5) + 257;
                    int distCount = getBits(5) + 1;
                    int codeLenCount = getBits(4) + 4;
                    for (int n = 0; n < 19; n++)
                    {
                        int code;
                        // Maps read order n to symbol in the order
                        // 16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15: n=5 is odd, giving
                        // 7-0=7, and n=6 is even, giving 8+1=9. Symbols past codeLenCount get
                        // length 0.
                        if (n < 3)
                            code = n + 16;
                        else
                        if (n == 3)
                            code = 0;
                        else
                        if ((n & 1) == 1)
                            code = 7 - (n - 5 >>> 1);
                        else
                            code = 8 + (n - 4 >>> 1);
                        codeLengths[code] = n < codeLenCount ? (byte)getBits(3) : 0;
                    }

                    // 19 code-length symbols need 18 internal nodes of two entries each.
                    short codeTree[] = new short[18 * 2];
                    checkLengths(codeLengths, 19);
                    buildTree(codeLengths, 19, codeTree);
                    // Literal and distance lengths are each read, validated and built in turn; an
                    // invalid set throws IOException before its tree is built.
                    byte litLengths[] = readCodeLengths(codeTree, litCount);
                    checkLengths(litLengths, litCount);
                    buildTree(litLengths, litCount, litTree);
                    byte distLengths[] = readCodeLengths(codeTree, distCount);
                    checkLengths(distLengths, distCount);
                    buildTree(distLengths, distCount, distTree);
                    mode = 5;
                    // fall through

                case 5: 
                    if (inflateBlock())
                        break inflate;
                    break;
                }
                // After a block ends: if its BFINAL bit was set, mode 7 makes later reads return
                // 0; otherwise the next block's BFINAL bit and 2-bit type are read, and the type
                // becomes the mode.
                if (available == 1)
                {
                    mode = 7;
                    break;
                }
                available = getBits(1);
                mode = getBits(2);
            }
            // read() passes null and takes its byte from the window instead of a copy.
            if (b != null)
                System.arraycopy(buffer, start, b, off, offset - start);
            return offset - start;
        }
        
        if (streamed && ended) {
            if (b == null)
                throw new NullPointerException();
            if (off < 0 || len < 0 || off + len > b.length)
                throw new IndexOutOfBoundsException();
            
            if (len == 0)
                return 0;
            // With the buffer empty, read() refills it and supplies the first byte; the rest come
            // only from what is already buffered, so a call never waits for a second refill.
            // Example: len 10 on an empty buffer yields one byte from read() plus 9 copied.
            if (pos == available) {
                int d = read();
                if (d < 0)
                    return -1;
                b[off++] = (byte)d;
                len--;
                copied++;
            }
            int avail = Math.min(available - pos, len);
            if (avail > 0) {
                System.arraycopy(buffer, pos, b, off, avail);
                pos += avail;
            }
            return copied + avail;
        }
        
        if (streamed) {
            // Pass-through mode forwards the call; bounded mode returns -1 at its limit and never
            // reads past available.
            if (!finished)
                return input.read(b, off, len);
            if ((pos == available) && (len > 0))
                return -1;
            int n = dataIn.read(b, off, Math.min(len, available - pos));
            if (n < 0)
                throw new EOFException();
            pos += n;
            return n;
        }
        
        return readBlocking(b, off, len);
    }
    
    /**
     * Stores the caller's array, offset and length in buffer, offset and available for the owner
     * to fill, then wakes the stream. Each pass lets the current owner service it; once complete
     * has nulled buffer, the delivered count is returned, and a count of 0 starts the request
     * over. If finishWith ends the loop, the result is -1 when markEnded was called, otherwise an
     * IOException.
     */
    private int readBlocking(byte[] b, int off, int len) throws IOException {
        offset = off;
        available = len;
        buffer = b;
        Resources.wake(this);
        while (!finished) {
            // Read once into a local so the null check and the call use the same owner even if
            // detach or setTag clears the field meanwhile.
            Resources owner = this.owner;
            if (owner != null) {
                owner.service(this);
            }
            if (buffer != null) {
                Resources.waitOn(this, 1000);
            } else {
                if (available == 0)
                    return read(b, off, len);
                return available;
            }
        }
        if (ended)
            return -1;
        else
            throw new IOException();
    }

    /**
     * Requires an attached owner, as getOwnerInfo does.
     */
    public final boolean checkOwner()
    {
        return owner.isCurrent();
    }
    
    public final Resources getOwnerInfo()
    {
        return owner.getParent();
    }
    
    public final byte[] getBuffer()
    {
        return buffer;
    }
    
    public final int getOffset()
    {
        return pos;
    }
    
    public final Object[] getContext()
    {
        return context;
    }
    
    public final int[] getFlags()
    {
        return flags;
    }
    
    public final int getOffsetValue()
    {
        return offset;
    }
    
    public final int getPending()
    {
        return count;
    }
    
    public final int getPos()
    {
        return pos;
    }
    
    public final int getAvailable()
    {
        return available;
    }
    
    public final Resources getOwner()
    {
        return owner;
    }
    
    public final void setOwner(Resources res)
    {
        owner = res;
    }
    
    public final int getLength()
    {
        return length;
    }
    
    public final int getLimit()
    {
        return limit;
    }
    
    public final int getSize()
    {
        return available;
    }
    
    public final void setMode(int val)
    {
        mode = val;
    }
    
    public final int getMode()
    {
        return mode;
    }
    
    /**
     * Hands the inflater its next input slice, buffer[offset] up to buffer[offset+length-1];
     * nextByte consumes it when no dataIn is set.
     */
    public final void setBuffer(byte[] buffer, int offset, int length)
    {
        bufData = buffer;
        bufOffset = offset;
        bufLimit = offset + length;
    }
    
    /**
     * Bounded reads check the remaining byte count first: with available 10 and pos 9,
     * readShortValue throws EOFException before touching dataIn.
     */
    public final int readSignedByte() throws IOException {
        if (pos == available) {
            throw new EOFException();
        }
        pos++;
        return dataIn.readByte();
    }

    public final int readShortValue() throws IOException {
        if (pos + 2 > available) {
            throw new EOFException();
        }
        pos += 2;
        return dataIn.readShort();
    }

    public final int readIntValue() throws IOException {
        if (pos + 4 > available) {
            throw new EOFException();
        }
        pos += 4;
        return dataIn.readInt();
    }

    public final long readLongValue() throws IOException {
        if (pos + 8 > available) {
            throw new EOFException();
        }
        pos += 8;
        return dataIn.readLong();
    }

    /**
     * Skips at most the remaining bytes, then throws EOFException if that was fewer than
     * requested; pos still advances by what was skipped.
     */
    public final int skipFully(int skip) throws IOException {
        int s = Math.min(skip, available - pos);
        Resources.skip(dataIn, s);
        pos += s;
        if (skip != s) {
            throw new EOFException();
        }
        return skip;
    }

    /**
     * Bounded stream that reads at most size bytes from input.
     */
    public static InflateStream create(InputStream input, int size) {
        InflateStream i = new InflateStream((byte)0);
        i.dataIn = new DataInputStream(input);
        i.available = size;
        return i;
    }

    /**
     * Delegates to Resources.loader with the path for id and the name resolved for it.
     */
    public static InflateStream openResource(int id, String name) throws IOException {
        String path = Resources.getPath(id);
        String resolved = Resources.resolveName(id, name);
        return Resources.loader.open(path, resolved);
    }

    /**
     * Builds a bounded stream over one entry of Resources.getResourceData(), using only the low 15
     * bits of resourceIndex. After skipping the byte count given by the first short and reading a
     * second short, it skips resourceIndex*6+6 plus the entry's offset: index 2 at offset 100
     * skips 118 bytes. available is the entry's length, so reads stop at its end.
     */
    public static InflateStream loadResource(int resourceIndex) throws IOException {
        InflateStream i = new InflateStream((byte)0);

        resourceIndex = resourceIndex & 32767;

        i.dataIn = new DataInputStream(new ByteArrayInputStream(Resources.getResourceData()));
        Resources resources = Resources.getInstance();
        Resources.skip(i.dataIn, i.dataIn.readShort());
        i.dataIn.readShort();
        int skip = resourceIndex * 6 + 6;
        int offset = resources.getResourceOffset(resourceIndex);
        i.available = resources.getResourceLength(resourceIndex);
        Resources.skip(i.dataIn, offset + skip);

        return i;
    }
}
