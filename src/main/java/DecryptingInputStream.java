/*
 * Wraps a byte stream and passes each byte read through the StreamCipher's transform, so read
 * returns the transformed byte as a value from 0 to 255, or -1 at end of stream. skip reads and
 * discards bytes one by one, so skipped bytes still go through the cipher. Marking is not
 * supported, and available and close go straight to the wrapped stream.
 */
import java.io.IOException;
import java.io.InputStream;

public final class DecryptingInputStream extends InputStream {
    
    private InputStream input;
    
    private StreamCipher cipher;
    
    
    public DecryptingInputStream(InputStream raw, StreamCipher cip) {
        
        this.input = raw;
        this.cipher = cip;
        
    }
    
    
    public final int read() throws IOException {
        
        
        int rv;
        if ((rv = this.input.read()) == -1)
            return -1;
        
        
        // Masking with 255 keeps a transformed byte such as 0xFF at 255 rather than -1, which
        // callers would take for end of stream.
        return (this.cipher.transform((byte) rv) & 255);
        
    }
    
    
    public final long skip(long n) throws IOException {
        
        long skipped = 0L;
        
        
        while(skipped < n) {
            
            
            if (this.read() == -1)
                return skipped;
            
            
            skipped++;
            
        }
        
        
        return n;
        
    }
    
    
    public final void reset() throws IOException {
        
        throw new IOException("Mark not supported");
        
    }
    
    
    public final boolean markSupported() {
        
        return false;
        
    }
    
    
    public final int available() throws IOException {
        
        return this.input.available();
        
    }
    
    
    public final void close() throws IOException {
        
        this.input.close();
        
    }
    
}
