import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet in MicroEmulator's headless host at 240x320, as the README's start
 * command does, and drives it with key codes. One MIDlet run per JVM (one per test class).
 */
public final class MidletHarness {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static boolean started;

    private MidletHarness() {
    }

    /** Starts the MIDlet (once) with the given Server-URL, or the shipped JAD's when null, and waits for the lobby. */
    public static synchronized void start(String serverUrl) throws Exception {
        if (started) {
            return;
        }
        started = true;
        String jad = new String(Files.readAllBytes(new File("src/main/resources/MobilePoker.jad").toPath()), "UTF-8");
        if (serverUrl != null) {
            jad = jad.replaceAll("Server-URL: .*", "Server-URL: " + serverUrl);
        }
        File jadFile = File.createTempFile("MobilePoker", ".jad");
        jadFile.deleteOnExit();
        FileWriter w = new FileWriter(jadFile);
        w.write(jad);
        w.close();
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
            "MobilePoker", "--propertiesjad", jadFile.getAbsolutePath()};
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        });
        t.setDaemon(true);
        t.start();
        if (!waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // read, not getInstance(): that would build the screen on this thread before the device exists
                Field instance = PokerGameScreen.class.getDeclaredField("instance");
                instance.setAccessible(true);
                return instance.get(null) != null && state() == 50;
            }
        }, 30000)) {
            throw new IllegalStateException("lobby not reached, state " + state());
        }
    }

    public static PokerGameScreen game() {
        return PokerGameScreen.getInstance();
    }

    /** PokerGameScreen's current state. */
    public static int state() {
        return ((Integer) field(game(), "state")).intValue();
    }

    /** Reads a field of any object by name, whatever its access. */
    public static Object field(Object target, String name) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Presses and releases a key as the device would, then lets a few frames pass. Each waits
     * (up to 3 s) for the game loop to take it, as a busy loop keeps only the latest press.
     */
    public static void key(int code) throws Exception {
        DisplayHolder host = DisplayHolder.getInstance();
        host.keyPressed(code);
        untilTaken(host, "pressedKey");
        host.keyReleased(code);
        untilTaken(host, "releasedKey");
    }

    private static void untilTaken(final DisplayHolder host, final String name) throws Exception {
        Thread.sleep(120);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return field(host, name).equals(-666);
            }
        }, 3000);
    }

    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.call().booleanValue()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call().booleanValue();
    }

    /** What the screen shows now. */
    public static BufferedImage screenshot() {
        Image img = (Image) field(DisplayHolder.getInstance(), "offscreenBuffer");
        int w = img.getWidth(), h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, rgb, 0, w);
        return out;
    }

    /** Saves a screenshot as PNG, for a person to look at. */
    public static void saveScreenshot(String path) throws IOException {
        javax.imageio.ImageIO.write(screenshot(), "png", new File(path));
    }
}
