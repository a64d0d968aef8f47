import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The table's hand ranking (the hand's name, the winner's best five, the high hands and the
 * offline winner rest on it): categories, the ace-low straight, ties broken by kickers.
 */
public class RankHandTest {

    /** "As" = ace of the fourth suit; card = suit * 13 + rank, rank 0 = deuce. */
    static int c(String s) {
        return "cdhs".indexOf(s.charAt(1)) * 13 + "23456789TJQKA".indexOf(s.charAt(0));
    }

    static int[] cards(String s) {
        String[] p = s.split(" ");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            r[i] = c(p[i]);
        }
        return r;
    }

    static int rank(String hole, String board, int count) {
        int[] b = new int[5];
        Arrays.fill(b, -2);
        int[] given = cards(board);
        System.arraycopy(given, 0, b, 0, given.length);
        return PokerTable.rankHand(cards(hole), b, count);
    }

    static int rank(String hole, String board) {
        return rank(hole, board, 5);
    }

    @Test
    public void categoriesFromRoyalFlushDownToHighCard() {
        assertEquals(0x900000, rank("As Ks", "Qs Js Ts 2c 3d"));
        assertEquals(0x830000, rank("As 2s", "3s 4s 5s Kd Qh"));
        assertEquals(0x77777B, rank("9c 9d", "9h 9s Kd 2c 3h"));
        // two sets of trips make a full house with the lower set as the pair
        assertEquals(0x6BBB33, rank("Kc Kd", "Kh 5c 5d 5h 2s"));
        assertEquals(0x5C7310, rank("Ac 9c", "5c 3c 2c Kd Kh"));
        assertEquals(0x430000, rank("Ad 2c", "3h 4s 5d Kc Kh"));
        assertEquals(0x3555CB, rank("7c 7d", "7h Ac Kd 2s 4h"));
        // of three pairs the best two count, the third pair's rank can be the kicker
        assertEquals(0x2CCBBA, rank("Ac Ad", "Kc Kd Qc Qd 2h"));
        assertEquals(0x177CA5, rank("9c 9d", "Ac Qh 7s 3d 2c"));
        assertEquals(0x0CA752, rank("Ac Qd", "9h 7s 4c 3d 2h"));
    }

    @Test
    public void straightsWrapOnlyThroughTheAce() {
        // K-A-2-3-4 is no straight: the pair of nines stands
        assertEquals(1, rank("Kd Ac", "2h 3s 4d 9c 9h") >> 20);
        assertTrue(rank("6d 2c", "3h 4s 5d Kc Ac") > rank("Ad 2c", "3h 4s 5d Kc Kh"));
        // on the flop the two missing board cards count for nothing
        assertEquals(0x440000, rank("2c 3d", "4h 5s 6c", 3));
        assertEquals(0x0, rank("2c 3d", "9h Js 6c", 3) >> 20);
    }

    @Test
    public void bestFiveAreTheCardsOfTheRank() {
        int[] board = cards("Kh 5c 5d 5h 2s");
        int[] hole = cards("Kc Kd");
        byte[] five = PokerTable.selectBestFive(hole, board, PokerTable.rankHand(hole, board, 5));
        // the three kings and two of the three fives
        int[] got = new int[5];
        for (int i = 0; i < 5; i++) {
            got[i] = five[i] % 13;
        }
        Arrays.sort(got);
        assertArrayEquals(new int[]{3, 3, 11, 11, 11}, got);
        hole = cards("Ad 2c");
        board = cards("3h 4s 5d Kc Kh");
        five = PokerTable.selectBestFive(hole, board, PokerTable.rankHand(hole, board, 5));
        assertArrayEquals(new byte[]{(byte) c("5d"), (byte) c("4s"), (byte) c("3h"), (byte) c("2c"), (byte) c("Ad")}, five);
    }
}
