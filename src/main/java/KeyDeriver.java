import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Session key derivation: SHA-256 of the password, then 16 bytes of HMAC-SHA256 keyed with that
 * hash for each nonce.
 */
public final class KeyDeriver {

    public KeyDeriver() {
    }

    public final void digest(byte[] in, byte[] out, int off) {
        SHA256Digest sha = new SHA256Digest();
        sha.update(in, 0, in.length);
        sha.doFinal(out, off);
    }

    public final void derive(byte[] hashKey, byte[] nonce, byte[] out, int off) {
        HMac mac = new HMac(new SHA256Digest());
        mac.init(new KeyParameter(hashKey));
        mac.update(nonce, 0, nonce.length);
        byte[] full = new byte[32];
        mac.doFinal(full, 0);
        System.arraycopy(full, 0, out, off, 16);
    }
}
