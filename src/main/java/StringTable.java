/**
 * The four text tables, loaded once at start-up from the locale resources.
 */
public final class StringTable {
    /**
     * Built on the first getInstance call and then reused; the four tables are static, so they are
     * shared whichever instance loaded them.
     */
    private static StringTable instance;

    public static StringBuffer[] uiTexts;
    public static StringBuffer[] resumeTexts;
    public static StringBuffer[] tableTexts;
    public static StringBuffer[] helpTexts;

    public static StringTable getInstance() {
        if (instance == null) {
            instance = new StringTable();
        }
        return instance;
    }

    /**
     * Each loader replaces its table with a fresh result of PokerGameScreen.loadTexts2; until it
     * runs, that table is null.
     */
    public void loadUiTexts() {
        uiTexts = PokerGameScreen.loadTexts2("UiTexts.dat");
    }

    public void loadResumeTexts() {
        resumeTexts = PokerGameScreen.loadTexts2("ResumeTexts.dat");
    }

    public void loadTableTexts() {
        tableTexts = PokerGameScreen.loadTexts2("TableTexts.dat");
    }

    public void loadHelpTexts() {
        helpTexts = PokerGameScreen.loadTexts2("HelpTexts.dat");
    }
}
