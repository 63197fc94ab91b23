package quabedex.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Input stream implementation to support BOMs (Byte Order Marks) in input streams.
 * By default, the BOM is preserved. Calling the skipBom() method will skip the BOM when still available.
 * 
 */
public class BomSkippingStream extends InputStream {
    private final PushbackInputStream pushback;
    private final BomType bomType;
    private boolean skipped = false;

    /**
     * Creates a new instance of BomSkippingStream and detects the BOM when available.
     *
     * @param inputStream the stream to read from
     * @throws IOException
     * @throws NullPointerException when the param inputStream is null.
     */
    public BomSkippingStream(InputStream inputStream) throws IOException {
        if (inputStream==null) {
            throw new NullPointerException("invalid input stream: null is not allowed");
        }

        // The pushback buffer holds 4 bytes, the longest mark checked, so the whole probe can be
        // unread.
        pushback = new PushbackInputStream(inputStream, 4);

        // check to determine the type of Byte Order Mark
        BomType type = BomType.NONE;
        byte bom[] = new byte[4];
        // An empty stream gives -1 here, which matches no case, so the type stays NONE and nothing
        // is unread.
        int n = pushback.read(bom);  // read from stream to check for BOM

        // Cases fall through from longer to shorter marks. UTF-32LE is tested first because its
        // mark FF FE 00 00 begins with the UTF-16LE mark FF FE.
        switch(n) {  // take different actions depending on the type of BOM read
            // UTF-32, little-endian; UTF-32, big-endian
        	
        	case 4:  // shorter marks are checked by falling through
                if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE &&
                        bom[2] == (byte) 0x00 && bom[3] == (byte) 0x00) {
                    type = BomType.UTF32LE;
                    break;
                }

                if (bom[0] == (byte) 0x00 && bom[1] == (byte) 0x00 &&
                        bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF) {
                    type = BomType.UTF32BE;
                    break;
                }

            // UTF-8, no explicit endianness
            case 3:
                if (bom[0] == (byte)0xEF && bom[1] == (byte) 0xBB &&
                        bom[2] == (byte) 0xBF) {
                    type = BomType.UTF8;
                    break;
                }

            // UTF-16, little-endian; UTF-16, big-endian
            case 2:
                if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
                	type = BomType.UTF16LE;
                    break;
                }

                if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
                	type = BomType.UTF16BE;
                    break;
                }
            default:
                // no BOM detected: BomType.NONE, nothing to skip
        }
        
        bomType = type;

        // unread to restore the stream
        if (n > 0)
            pushback.unread(bom, 0, n);
    }

    /**
     * Edit the input stream so that the mark is skipped. In case the mark was not detected during the
     * constructor, this call is meaningless.
     *
     * @return the BomSkippingStream to allow the chaining of calls.
     * @throws IOException
     */
    public synchronized BomSkippingStream skipBom() throws IOException {
        if (!skipped) {
        	// The skip counts from the current position, so it only removes the mark when called
        	// before the first read. Later calls do nothing because of the skipped flag.
        	pushback.skip(bomType.bytes.length);
            skipped = true;
        }

        return this;
    }

    @Override
    public int read() throws IOException {
        // All reads go through the pushback stream, so the unread probe bytes come first.
        return pushback.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return pushback.read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        return pushback.read(buf, off, len);
    }

    @Override
    public long skip(long l) throws IOException {
        return pushback.skip(l);
    }

    @Override
    public int available() throws IOException {
        return pushback.available();
    }

    @Override
    public void close() throws IOException {
        pushback.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        pushback.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        pushback.reset();
    }

    @Override
    public boolean markSupported() {
        return pushback.markSupported();
    }
}
