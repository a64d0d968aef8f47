import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The link breaks in the middle of the server's handshake reply: the client says so, and the next try connects again. */
public class HandshakeDropTest {

    @Test
    public void brokenHandshakeReplyIsReportedAndRetried() throws Exception {
        ServerSocket listener = new ServerSocket(0);
        listener.setSoTimeout(10000);
        MidletHarness.start("socket://127.0.0.1:" + listener.getLocalPort());
        LoginFormTest.logIn("alice", "poker1");
        Socket first = listener.accept();
        first.setSoTimeout(10000);
        first.getInputStream().read();
        // the reply (0xA1, no error) ends after 3 of the server's 16 nonce bytes
        OutputStream out = first.getOutputStream();
        out.write(new byte[] {-95, 0, 1, 2, 3});
        out.flush();
        first.close();
        LoginFormTest.awaitState(35, 10000);
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        LoginFormTest.awaitState(50, 3000);
        MidletHarness.key(MidletHarness.FIRE);
        Socket second = listener.accept();
        assertTrue(second.getInputStream().read() >= 0);
        second.close();
        listener.close();
    }
}
