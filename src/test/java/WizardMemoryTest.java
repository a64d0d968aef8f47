import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The online wizard saves its choices (record "wizard") and offers them again next time. */
public class WizardMemoryTest {

    static ListScreen2 panel() {
        return (ListScreen2) MidletHarness.field(MidletHarness.game(), "mainPanel");
    }

    static int itemCount() {
        return ((StringBuffer[]) MidletHarness.field(panel(), "items")).length;
    }

    /** Picks the last row of the current step. */
    static void pickLast() throws Exception {
        for (int i = itemCount(); i > 1; i--) {
            MidletHarness.key(MidletHarness.DOWN);
        }
        MidletHarness.key(MidletHarness.FIRE);
    }

    @Test
    public void tableListWizardRemembersItsChoices() throws Exception {
        server.PokerServer server = new server.PokerServer(0, 1, 0).start();
        MidletHarness.start("socket://127.0.0.1:" + server.getPort());
        LoginFormTest.logIn("alice", "poker1");
        LoginFormTest.awaitState(52, 10000);
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        LoginFormTest.awaitState(53, 2000);
        // The second game type, the smallest table
        // size and the last stakes row
        int[] chosen = new int[3];
        chosen[0] = 1;
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        for (int step = 1; step < 3; step++) {
            chosen[step] = itemCount() - 1;
            pickLast();
        }
        TableKeys.awaitTableList();
        byte[] record = PokerGameScreen.loadRecord("wizard");
        for (int step = 0; step < 3; step++) {
            // [1 = real money][wizard mode 1][step]
            assertEquals(chosen[step], record[12 + 4 + step]);
        }

        // back through the steps to the lobby top, and into the same wizard again
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        LoginFormTest.awaitState(53, 2000);
        for (int step = 0; step < 3; step++) {
            MidletHarness.key(MidletHarness.SOFT_RIGHT);
        }
        LoginFormTest.awaitState(50, 2000);
        MidletHarness.key(MidletHarness.FIRE);
        LoginFormTest.awaitState(52, 5000);
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        LoginFormTest.awaitState(53, 2000);
        assertEquals(chosen[0], panel().selectedIndex);
        MidletHarness.key(MidletHarness.FIRE);
        assertEquals(chosen[1], panel().selectedIndex);
        server.stop();
    }
}
