/*
 * Checks that the client and PokerServer build the same session key and that their ciphers undo
 * each other. The client key comes from a password digest and two nonces and is compared with the
 * server's. Bytes encrypted one at a time by StreamCipher are then decrypted by the server's
 * cipher, and the reverse.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

import server.PokerServer;

/** The session key and cipher as the client (KeyDeriver, StreamCipher) and the server make them. */
public class SessionCipherTest {

    /**
     * Builds the key as the client does: the password digest is derived once with the client nonce
     * at offset 0 and once with the server nonce at offset 16. The nonce order therefore matters,
     * which the swapped-nonce assertion checks.
     */
    static byte[] clientKey(String password, byte[] clientNonce, byte[] serverNonce) {
        KeyDeriver deriver = new KeyDeriver();
        byte[] hash = new byte[32];
        byte[] key = new byte[32];
        deriver.digest(password.getBytes(), hash, 0);
        deriver.derive(hash, clientNonce, key, 0);
        deriver.derive(hash, serverNonce, key, 16);
        return key;
    }

    @Test
    public void bothEndsDeriveOneKeyAndReadWhatTheOtherEncrypts() throws Exception {
        byte[] clientNonce = new byte[16];
        byte[] serverNonce = new byte[16];
        byte[] iv = new byte[16];
        // Fixed values keep the test repeatable: clientNonce is 0..15, serverNonce is 100..115 and
        // the IV bytes are 0, 7, 14 up to 105.
        for (int i = 0; i < 16; i++) {
            clientNonce[i] = (byte) i;
            serverNonce[i] = (byte) (100 + i);
            iv[i] = (byte) (7 * i);
        }
        byte[] key = clientKey("poker1", clientNonce, serverNonce);
        assertArrayEquals(PokerServer.sessionKey("poker1", clientNonce, serverNonce), key);
        // another password or the nonces swapped give another key
        assertFalse(Arrays.equals(key, clientKey("poker2", clientNonce, serverNonce)));
        assertFalse(Arrays.equals(key, clientKey("poker1", serverNonce, clientNonce)));

        byte[] message = "password, then every command of the session".getBytes();
        StreamCipher out = new StreamCipher(true, key, iv);
        byte[] wire = new byte[message.length];
        for (int i = 0; i < message.length; i++) {
            wire[i] = out.transform(message[i]);
        }
        // The wire bytes must differ from the plaintext, otherwise the round trip below could pass
        // without any encryption.
        assertFalse(Arrays.equals(message, wire));
        assertArrayEquals(message, PokerServer.cipher(false, key, iv).update(wire));

        // The opposite direction: the server encrypts, and a fresh client StreamCipher with the
        // same key and IV decrypts byte by byte.
        byte[] back = PokerServer.cipher(true, key, iv).update(message);
        StreamCipher in = new StreamCipher(false, key, iv);
        byte[] read = new byte[back.length];
        for (int i = 0; i < back.length; i++) {
            read[i] = in.transform(back[i]);
        }
        assertArrayEquals(message, read);
    }
}
