/*
 * Joins a heads-up table on a local server, buys in with the left soft key once the controls reach
 * state 3, then keeps the hands going by keys while hashing one 98x70 patch of each screenshot.
 * The test passes once three different pictures of that patch are seen within 30 s, which only
 * happens if the portrait drawn there changes.
 */
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;

/** At a heads-up table the opponent's portrait moves while hands are played. */
public class HeadsUpViewTest {

    @Test
    public void opponentPortraitMovesDuringPlay() throws Exception {
        server.PokerServer server = new server.PokerServer(0, 1, 150).start();
        TableKeys.joinHeadsUp(server);
        TableKeys.untilControls(3, 5000);
        MidletHarness.key(MidletHarness.SOFT_LEFT);
        TableKeys.until("bought in", new Callable<Boolean>() {
            public Boolean call() {
                return TableKeys.game().getStack(TableKeys.mySeat()) > 0;
            }
        }, 5000);
        // the portrait's part of the table (nothing else is drawn there), sampled while playing
        Set<Integer> looks = new HashSet<Integer>();
        // The loop ends at the deadline or as soon as three distinct hashes are in the set, so a
        // moving portrait finishes early.
        long end = System.currentTimeMillis() + 30000;
        while (looks.size() < 3 && System.currentTimeMillis() < end) {
            int st = TableKeys.table().controls.state;
            // The controls state is read fresh each pass; states 5 and 10 get the left soft key
            // and state 4 gets key code 49, so play keeps advancing between samples.
            if (st == 5 || st == 10) {
                MidletHarness.key(MidletHarness.SOFT_LEFT);
            } else if (st == 4) {
                MidletHarness.key(49);
            }
            BufferedImage shot = MidletHarness.screenshot();
            // getRGB with offset 0 and scan size 98 fills 98*70 = 6860 ints row by row;
            // Arrays.hashCode turns that into one value, so equal pictures add nothing to the set.
            looks.add(Integer.valueOf(Arrays.hashCode(shot.getRGB(30, 30, 98, 70, null, 0, 98))));
            Thread.sleep(40);
        }
        assertTrue("portrait looks " + looks.size(), looks.size() >= 3);
        server.stop();
    }
}
