import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * A saved heads-up game where the hero has one cent left: resumed, the hero busts out, the
 * game ends in the lobby with second place in the Headsup Stats and nothing left to resume.
 */
public class OfflineBustOutTest {
    @Test
    public void bustOutRecordsPlace() throws Exception {
        MidletHarness.start(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeBoolean(true);
        out.writeInt(0);
        out.writeInt(5);
        out.writeInt(1);
        out.writeInt(2000);
        for (int i = 0; i < 10; i++) {
            out.writeBoolean(i < 2);
            out.writeInt(i == 0 ? 1 : i == 1 ? 299999 : 0);
        }
        PokerGameScreen.saveRecord("OFFLINEPOKERGAME", bytes.toByteArray());
        bytes = new ByteArrayOutputStream();
        new Game(StringTable.uiTexts[80], 0, 1, 10, 100).save(new DataOutputStream(bytes));
        PokerGameScreen.saveRecord("GAMESTATE", bytes.toByteArray());
        DisplayMode.setState(DisplayMode.STATE_ACTIVE);
        PokerGameScreen.saveBalance(0);

        OfflineSteps.chooseOffline(MidletHarness.SOFT_LEFT);
        OfflineSteps.table();
        // All in from the blinds each hand until the hero loses one.
        OfflineSteps.await("back in the lobby", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return MidletHarness.state() == 50;
            }
        }, 150000);
        assertEquals(2, PokerGameScreen.loadRecord("HEADSUPSTATS")[0]);
        assertNull(PokerGameScreen.loadRecord("OFFLINEPOKERGAME"));
        assertNull(PokerGameScreen.loadRecord("GAMESTATE"));
    }
}
