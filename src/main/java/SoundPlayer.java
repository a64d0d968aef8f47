/*
 * Plays short sounds on its own thread. play only records the requested index, and run polls every
 * 100 ms, stopping and deallocating the previous player before starting the new one. All players
 * are created and realized up front from entries in res.pak. The loop runs until shutdown clears
 * running, and then every player is closed.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound player thread.
 */
public final class SoundPlayer extends Thread {
    private javax.microedition.media.Player[] players;
    /**
     * volatile so that shutdown's write from another thread reaches the loop.
     */
    private volatile boolean running = true;
    public boolean enabled = true;
    private int pendingIndex = -1;
    private int loopCount = 1;
    private int currentIndex = -1;

    public SoundPlayer(String[] filenames, String[] types, int volume) {
        int count = filenames.length;
        players = new javax.microedition.media.Player[count];
        try {
            for (int i = 0; i < count; i++) {
                // res.pak is opened again for each sound, because each player reads its own
                // stream.
                InputStream is = getClass().getResourceAsStream("/" + "res.pak");
                PakInputStream src = new PakInputStream(is, filenames[i]);
                // An exception stops the loading, so this player and all later ones stay null.
                players[i] = Manager.createPlayer(src, types[i]);
                players[i].realize();
                VolumeControl vc = (VolumeControl) ((Controllable) players[i]).getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
            }
        } catch (Exception e) {
            // no-op
        }
    }

    public final void run() {
        while (running) {
            // Read once into a local, so a concurrent play can't change the index partway through
            // a start.
            int index = pendingIndex;
            if (index >= 0) {
                try {
                    if (currentIndex >= 0) {
                        players[currentIndex].stop();
                        players[currentIndex].deallocate();
                    }
                    players[index].setLoopCount(loopCount);
                    players[index].start();
                    currentIndex = index;
                } catch (Exception e) {
                    // swallow
                }
                // Cleared even after a failure, so a failed request is not retried; a newer
                // request made meanwhile stays for the next pass.
                synchronized (this) {
                    if (pendingIndex == index) {
                        pendingIndex = -1;
                    }
                }
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // no-op
            }
        }

        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].close();
                }
            } catch (Exception e) {
                // swallow
            }
            players[i] = null;
        }
    }

    public final synchronized void play(int index) {
        // When disabled, requests are ignored, but a sound already playing keeps going.
        if (enabled) {
            pendingIndex = index;
            // Reset so that every request plays once.
            loopCount = 1;
        }
    }

    public final void shutdown() {
        running = false;
    }
}
