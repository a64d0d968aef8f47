import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Pure display - the ONLY canvas in the app.
// Runs on its own thread for key handling and ticks.
// Screen classes swap in and out but the canvas stays.
public final class DisplayHolder extends GameCanvas
        implements Runnable {

    // Singleton.
    private static DisplayHolder instance;

    private Thread gameThread;
    private volatile boolean running;

    // The screen that currently receives keys and ticks.
    public Screen currentScreen;

    // Keys.
    private int pressedKey = -666;
    /**
     * -666 means nothing pending. Only one press and one release are held; a second press before
     * the loop reads the first replaces it.
     */
    private int releasedKey = -666;

    // Last time the backlight was refreshed.
    private long lastLightTime;

    private DisplayHolder() {
        super(false);
        setFullScreenMode(true);
    }

    // Get/create the instance.
    public static final DisplayHolder getInstance() {
        if (instance == null) {
            instance = new DisplayHolder();
        }
        return instance;
    }

    // Start the thread if not running.
    public final void start() {
        if (running) return;

        running = true;

        gameThread = new Thread(this);
        gameThread.start();
    }

    // Stop the thread loop.
    public final void stop() {
        if (!running) return;

        // Only clears the flag; the loop ends after its current pass, which can include up to 50
        // ms of sleep.
        running = false;
    }

    // Switch to a different screen phase.
    public final void setScreen(Screen screen) {
        currentScreen = screen;

        // onEnter runs after the swap; null leaves no screen, and the loop then skips keys and
        // drawing.
        if (currentScreen != null) {
            currentScreen.onEnter();
        }
    }

    // Expose graphics for screens that need
    // direct access.
    public final Graphics getGraphics() {
        return super.getGraphics();
    }

    // Key events - fast, just record.
    @Override
    public final synchronized void keyPressed(int key) {
        // Runs on the event thread and only records the key; it is handled on the game thread in
        // run.
        pressedKey = key;
    }

    @Override
    public final synchronized void keyReleased(int key) {
        releasedKey = key;
    }

    // Main loop: keys, screen update, flush, then sleep.
    public final void run() {
        lastLightTime = System.currentTimeMillis();

        Exception ex = null;

        try {
            while (running) {
                long now = System.currentTimeMillis();

                // Refresh the backlight every 15 s.
                if (now - 15000 >= lastLightTime) {
                    // Sets the backlight to level 100 every 15 seconds.
                    DeviceControl.setLights(0, 100);

                    lastLightTime = now;
                }

                // Handle any pending key.
                if (pressedKey != -666
                        && currentScreen != null) {
                    // Clearing before onKey lets a press that arrives during onKey survive to the
                    // next pass.
                    int key;
                    synchronized (this) {
                        key = pressedKey;
                        pressedKey = -666;
                    }
                    currentScreen.onKey(key);
                }

                // Up and release.
                if (releasedKey != -666
                        && currentScreen != null) {
                    int key;
                    synchronized (this) {
                        key = releasedKey;
                        releasedKey = -666;
                    }
                    currentScreen.onKeyRelease(key);
                }

                // Update current screen.
                if (currentScreen != null) {
                    // Screen handles its own drawing.
                    currentScreen.update();

                    // Draw overlay on top if active.
                    if (currentScreen.overlay != null) {
                        // The overlay is drawn after the screen and before the flush, so it always
                        // sits on top.
                        currentScreen.overlay.update();
                    }

                    // Push to screen.
                    flushGraphics();
                }

                // Aim for 50 ms per frame, at least 1 ms sleep.
                Thread.sleep(Math.max(1,
                    50 - (System.currentTimeMillis() - now)));
            }
        } catch (Exception e) {
            ex = e;

            // Print stack trace into log (developer).
            e.printStackTrace();

            // The error screen is shown only if stop was not called; it then stays up for 4
            // seconds and the thread ends.
            if (running) {
                Graphics g = getGraphics();
                g.setClip(0, 0, 176, 208);
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xFFFF00);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                    Font.STYLE_PLAIN, Font.SIZE_SMALL));

                StringBuffer stb =
                    new StringBuffer(ex.getClass().getName());
                stb.append('|');
                stb.append(ex.getMessage());
                stb.append('|');
                stb.append(currentScreen.toString());

                Font f = g.getFont();
                int height = f.getHeight() + 1;
                // Characters per line are estimated from the width of 'w' minus one, e.g. 7 pixels
                // gives 176 / 6 = 29.
                int width = 176 / (f.charWidth('w') - 1);
                int y = 0;

                while (stb.length() > 0) {
                    if (stb.length() < width) {
                        width = stb.length();
                    }

                    g.drawString(stb.toString()
                        .substring(0, width), 0,
                        y * height, Graphics.LEFT | Graphics.TOP);

                    // Each pass draws and removes one line's worth, until the buffer is empty.
                    stb.delete(0, width);

                    y++;
                }

                flushGraphics();

                try {
                    Thread.sleep(4000);
                } catch (InterruptedException ie) {
                }
            }
        }
    }
}
