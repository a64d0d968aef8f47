import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One named entry of a pak archive. Layout: a short entry count, then per entry a UTF name, an
 * int offset counted from the end of the directory and an int length, then the entry data.
 */
public final class PakInputStream extends InputStream {
    private InputStream in;
    private int remaining;

    /**
     * Reads the directory and skips to the entry, so reads start at its first byte. A null pak or
     * a name not in the directory throws IOException.
     */
    public PakInputStream(InputStream pak, String name) throws IOException {
        if (pak == null) {
            throw new IOException(name);
        }
        in = pak;
        DataInputStream dis = new DataInputStream(pak);
        int count = dis.readShort();
        int offset = -1;
        for (int i = 0; i < count; i++) {
            String entry = dis.readUTF();
            int entryOffset = dis.readInt();
            int entryLength = dis.readInt();
            if (offset < 0 && entry.equals(name)) {
                offset = entryOffset;
                remaining = entryLength;
            }
        }
        if (offset < 0) {
            pak.close();
            throw new IOException(name);
        }
        // skip may stop short, so it is repeated until the offset is reached.
        while (offset > 0) {
            long skipped = pak.skip(offset);
            if (skipped <= 0) {
                if (pak.read() < 0) {
                    throw new IOException(name);
                }
                skipped = 1;
            }
            offset -= (int) skipped;
        }
    }

    /**
     * Returns -1 once the entry's length has been read.
     */
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
