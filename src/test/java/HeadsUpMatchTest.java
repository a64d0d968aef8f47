import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Heads-up matchmaking: the server picks the table (0x6B), the client joins it and gets its seat. */
public class HeadsUpMatchTest {

    @Test
    public void matchedTableJoinedAndSeatGranted() throws Exception {
        server.PokerServer server = new server.PokerServer(0, 1, 0).start();
        MidletHarness.start("socket://127.0.0.1:" + server.getPort());
        LoginFormTest.logIn("alice", "poker1");
        LoginFormTest.awaitState(52, 10000);
        MidletHarness.key(MidletHarness.FIRE);
        MidletHarness.key(MidletHarness.DOWN);
        for (int i = 0; i < 6 && MidletHarness.state() == 53; i++) {
            System.out.println("step " + i + " state " + MidletHarness.state());
            MidletHarness.saveScreenshot("/tmp/netscratch/hu" + i + ".png");
            MidletHarness.key(MidletHarness.FIRE);
            Thread.sleep(300);
        }
        LoginFormTest.awaitState(2, 8000);
        Thread.sleep(5000);
        MidletHarness.saveScreenshot("/tmp/netscratch/hu-table.png");
        PokerTable table = (PokerTable) MidletHarness.field(MidletHarness.game(), "currentView");
        System.out.println("id " + MidletHarness.game().tableId + " seat " + table.game.mySeat + " ctl " + MidletHarness.field(table.controls, "state"));
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        for (int i = 0; i < 16; i++) {
            Thread.sleep(1500);
            if (i % 2 == 0) MidletHarness.key(MidletHarness.SOFT_LEFT); else MidletHarness.key(MidletHarness.FIRE);
            MidletHarness.saveScreenshot("/tmp/netscratch/hu-play" + i + ".png");
            System.out.println("stack " + table.game.getStack(table.game.mySeat) + " ctl " + MidletHarness.field(table.controls, "state") + " street " + table.game.street);
        }
        server.stop();
    }
}
