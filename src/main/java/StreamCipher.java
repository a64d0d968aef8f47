import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.CFBModeCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Session cipher of the connection: AES-256 in CFB-8 mode, one byte at a time. The encrypt flag
 * picks the direction, so each end holds one instance per direction.
 */
public final class StreamCipher {

    private CFBModeCipher cipher;

    public StreamCipher(boolean encrypt, byte[] key, byte[] iv) {
        this.cipher = CFBBlockCipher.newInstance(AESEngine.newInstance(), 8);
        this.cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
    }

    public final byte transform(byte value) {
        return this.cipher.returnByte(value);
    }
}
