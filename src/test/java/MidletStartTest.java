/*
 * Starts the MIDlet offline, checks that the lobby's main panel is the current screen, and counts
 * colours in a sampled screenshot to show something was drawn.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The real MIDlet starts headless in MicroEmulator, loads its resources and reaches the lobby. */
public class MidletStartTest {

    @Test
    public void startsAndShowsLobby() throws Exception {
        MidletHarness.start(null);
        assertSame(MidletHarness.field(MidletHarness.game(), "mainPanel"), DisplayHolder.getInstance().currentScreen);
        // Gives the game loop time to draw a few frames.
        Thread.sleep(300);
        BufferedImage shot = MidletHarness.screenshot();
        Set<Integer> colours = new HashSet<Integer>();
        // Every second pixel is sampled, 120x160 = 19200 points; more than four distinct colours
        // rules out a nearly blank screen.
        for (int y = 0; y < 320; y += 2) {
            for (int x = 0; x < 240; x += 2) {
                colours.add(shot.getRGB(x, y));
            }
        }
        assertTrue("lobby drawn, colours: " + colours.size(), colours.size() > 4);
    }
}
