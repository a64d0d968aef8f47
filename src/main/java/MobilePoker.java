/*
 * Ties the game to the MIDlet lifecycle. The constructor records the instance, gives the shared
 * PokerGameScreen to the DisplayHolder and starts it, and startApp makes that holder the current
 * display. destroyApp saves the bankroll and stops the holder. exitApp calls it itself, because
 * notifyDestroyed does not.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point for the mobile poker application.
 */
public final class MobilePoker extends MIDlet {

    private static MobilePoker instance;

    public MobilePoker() {
        instance = this;
        DisplayHolder host = DisplayHolder.getInstance();   // get/create the display host
        PokerGameScreen game = PokerGameScreen.getInstance();
        host.setScreen(game);
        host.start();
    }

    public static final MobilePoker getInstance() {
        return instance;
    }

    /** Shuts the application down. */
    public final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    public final void startApp() {
        // Runs on each start or resume and shows the same holder again.
        Display.getDisplay(this).setCurrent(DisplayHolder.getInstance());
    }

    public final void pauseApp()   { }

    public final void destroyApp(boolean unconditional) {
        PokerGameScreen.getInstance().saveBankroll();
        DisplayHolder.getInstance().stop();
    }
}
