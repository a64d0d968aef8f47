/*
 * Starts offline, sets the static session counter to 3 and presses the right soft key, then waits
 * until the host's running flag turns false. The saved "bblinda" record must then hold 3 as its
 * sixth int.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The lobby top screen's right soft key ends the MIDlet through exitApp, which saves the counters. */
public class LobbyExitTest {

    @Test
    public void rightSoftKeyExitsAndSavesCounters() throws Exception {
        MidletHarness.start(null);
        PokerGameScreen.sessions = 3;
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        assertTrue("host stopped", MidletHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !((Boolean) MidletHarness.field(DisplayHolder.getInstance(), "running")).booleanValue();
            }
        }, 3000));
        byte[] record = PokerGameScreen.loadRecord("bblinda");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // Five ints come before the session count in the record, so they are read and dropped.
        for (int i = 0; i < 5; i++) {
            in.readInt();
        }
        assertEquals(3, in.readInt());
    }
}
