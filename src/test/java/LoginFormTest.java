import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Online play without stored credentials opens the login form; its fields are typed in a TextBox. */
public class LoginFormTest {

    static void awaitState(final int state, long millis) throws Exception {
        assertTrue("state " + state + ", is " + MidletHarness.state(), MidletHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MidletHarness.state() == state;
            }
        }, millis));
    }

    /** OK on the selected field opens the TextBox; the text is set and its OK command fired. */
    static void type(InfoScreen form, String text) throws Exception {
        final Display display = Display.getDisplay(MobilePoker.getInstance());
        MidletHarness.key(MidletHarness.FIRE);
        assertTrue(MidletHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return display.getCurrent() instanceof TextBox;
            }
        }, 2000));
        TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        form.commandAction((Command) MidletHarness.field(form, "okCommand"), box);
    }

    /** From the lobby top: Real Money, then the login form filled in and sent. */
    static void logIn(String user, String password) throws Exception {
        MidletHarness.key(MidletHarness.FIRE);
        InfoScreen form = (InfoScreen) MidletHarness.field(MidletHarness.game(), "listPanel");
        assertSame(form, DisplayHolder.getInstance().currentScreen);
        type(form, user);
        MidletHarness.key(MidletHarness.DOWN);
        type(form, password);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
    }

    @Test
    public void credentialsTypedSavedAndUsedToConnect() throws Exception {
        server.PokerServer server = new server.PokerServer(0, 1, 0).start();
        MidletHarness.start("socket://127.0.0.1:" + server.getPort());
        // a refused login shows the alert; its OK forgets the password and returns to the lobby
        logIn("alice", "wrong");
        awaitState(18, 10000);
        // the state is set before the alert is shown, on the link's thread
        assertTrue(MidletHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MidletHarness.field(MidletHarness.game(), "alertDialog") == DisplayHolder.getInstance().currentScreen.overlay;
            }
        }, 2000));
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        awaitState(50, 2000);
        assertNull(MidletHarness.game().password);
        logIn("alice", "poker1");
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(PokerGameScreen.loadRecord("username")));
        assertEquals("alice", record.readUTF());
        assertEquals("poker1", MidletHarness.game().password);
        // connect, log in and fetch the account: the server accepted what was typed
        awaitState(52, 10000);
        server.stop();
    }
}
