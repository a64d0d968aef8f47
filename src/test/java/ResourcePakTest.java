/*
 * Reads the bundled res.pak the way the program does. Building a SoundPlayer must turn each of its
 * four MIDI names into a player. PakInputStream must return exactly the bytes of one entry, and
 * must throw IOException for a missing entry or for the locale pak stream given here.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * res.pak as the program reads it: SoundPlayer takes its four sounds from it, and
 * PakInputStream serves exactly one named entry or refuses.
 */
public class ResourcePakTest {

    @Test
    public void soundPlayerRealisesTheTableSoundsFromResPak() {
        String[] names = {"alert.mid", "call.mid", "fold.mid", "win.mid"};
        String[] types = {"audio/midi", "audio/midi", "audio/midi", "audio/midi"};
        // Each entry of the internal players array lines up with the name at the same index.
        SoundPlayer player = new SoundPlayer(names, types, 100);
        Object[] players = (Object[]) MidletHarness.field(player, "players");
        for (int i = 0; i < players.length; i++) {
            assertNotNull(names[i], players[i]);
        }
    }

    @Test
    public void entryIsOneWholeMidiFileAndEndsThere() throws IOException {
        // The entry after call.mid must not leak in: the stream ends where the MIDI track ends.
        byte[] data = readAll(new PakInputStream(pak(), "call.mid"));
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        byte[] tag = new byte[4];
        in.readFully(tag);
        assertArrayEquals("MThd".getBytes(), tag);
        // Skipping the header length plus 4 passes the header body and the track tag, leaving the
        // track length to read next.
        in.skipBytes(in.readInt() + 4);
        // The total is 8 for the header tag and length, 6 for the header body, 8 for the track tag
        // and length, and the track bytes. Any byte beyond these would fail the check.
        assertEquals(data.length, 8 + 6 + 8 + in.readInt());
    }

    @Test
    public void missingEntryOrMissingPakIsAnIOException() {
        try {
            new PakInputStream(pak(), "missing.mid");
            fail("missing entry");
        } catch (IOException expected) {
        }
        try {
            // The stream from /res_locale.pak, requested for BigFont.fnt, must also end in
            // IOException rather than data.
            new PakInputStream(getClass().getResourceAsStream("/res_locale.pak"), "BigFont.fnt");
            fail("missing pak");
        } catch (IOException expected) {
        }
    }

    private InputStream pak() {
        return getClass().getResourceAsStream("/res.pak");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[7];
        int n;
        // Reading stops at the first result that is not positive, which covers -1 at the end of
        // the entry.
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
