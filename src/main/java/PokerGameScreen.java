/*
 * Runs a mobile poker client from startup through to the table. The first update loads colors,
 * texts, fonts and sprite sheets into static fields, builds the dialogs and the SocketClient, and
 * opens the lobby. Lobby input goes through handleInput and handleMenuCommand, which drive a
 * SetupWizard whose steps updateView builds from the stake rows that readAccountInfo received.
 * Server callbacks such as onConnectionReady, showErrorMessage, readTableList and readGameState
 * move the state number on, and update then performs the step that state names, such as
 * connecting, logging in or building the table view. Persistent data goes through saveRecord and
 * loadRecord, which stamp every record with the app version and read back only records carrying
 * the current stamp.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Runs the lobby and connection flow as a state machine held in state. update advances it;
 * network callbacks, dialog results and menu input move it between states. The lobby screens are
 * states 50 to 54, and connection, table and reconnect steps use the lower numbers. Most entry
 * points are synchronized on the one instance, so callbacks and update never interleave.
 */
public final class PokerGameScreen extends Screen implements ActionListener {

    /**
     * Read from key 8 of aggregate-variables.dat during startup and sent with every login request.
     */
    private static int buildNumber;
    /**
     * Key 4 of the aggregate file; passed to login.
     */
    public static String appName;
    /**
     * Key 5 of the aggregate file, parsed as an int; passed to login.
     */
    public static int locale;

    /**
     * Session counters kept in the bblinda record by saveBankroll and loadBankroll, in the order
     * wins, losses, buyIns, cashOuts, chipsWon, sessions, and reported to the server by
     * sendClientInfo after a successful first login.
     */
    public static int wins;
    public static int losses;
    /**
     * Counted in lobby state 52: choosing the first entry increments buyIns, the second increments
     * cashOuts.
     */
    public static int buyIns;
    public static int cashOuts;
    /**
     * Incremented on every call to tryResumeOffline, whether or not a saved game is found.
     */
    public static int sessions;
    public static int chipsWon;

    /**
     * Filled in the startup step; fonts that share a .fnt file and glyph sheet differ only by the
     * style index passed to loadFont2, and all four micro fonts draw from MicroFontGfx.gfx.
     */
    public static BitmapFont bigFontBold;
    public static BitmapFont bigFont;
    public static BitmapFont smallFontBold;
    public static BitmapFont smallFont;
    public static BitmapFont microFontBold0;
    public static BitmapFont microFontBold1;
    public static BitmapFont microFontBold2;
    public static BitmapFont microFont;

    /**
     * Lobby list panel; updateView resets and refills it whenever the lobby state changes, and its
     * selectedIndex is what menu id 4 passes to handleInput.
     */
    private ListScreen2 mainPanel;
    /**
     * Wizard for the current table choice, replaced by each setupSelectionMenu call; null until
     * the first call, which cancelAction checks before stepping back.
     */
    private SetupWizard optionList;
    /**
     * Screen for login, help, statistics and results; startup reads the stored username and
     * password from it.
     */
    private InfoScreen listPanel;

    /**
     * Index chosen at a wizard step of type 2; it indexes the last dimension of payoutTable, which
     * readAccountInfo sizes to 3, so only 0 to 2 are in range.
     */
    private int selectedSeat;
    /**
     * Value picked at a type 4 step; bit (selectedBet - 2) of a payoutTable mask marks the rows
     * that allow it. setupSelectionMenu(0) fixes it at 10.
     */
    private int selectedBet;
    private boolean onlineMode;
    public boolean isHeadsup;
    /**
     * Set by the offline-resume choice; when true, state 25 skips the automatic seat and buy-in
     * requests that a new offline game gets.
     */
    private boolean restoreRequested;
    /**
     * Saved wizard answers indexed by money type (1 real, 0 play), wizard mode and step; its 2 x 3
     * x 4 = 24 ints are stored one byte each in the wizard record.
     */
    private int wizardData[][][] = new int[2][3][4];
    /**
     * RGB values parsed from Colors.dat; index 2 fills the background and indexes 7 and 8 color
     * every dialog box.
     */
    public static int colors[];
    /**
     * Passed to attachGame for online tables; the first choice in lobby state 52 sets it and the
     * second clears it.
     */
    private boolean freshStart;
    /**
     * Name of the record that saveBalance writes and loadBalance reads; it holds a display mode
     * and a table id.
     */
    public static String tableTypeKey = "TABLETYPE";
    /**
     * Record names for recordResult and loadStatRecord; menu item 61 shows entry 0 and item 62
     * entry 1.
     */
    public static final String statsRecordNames[] = {"TOURNAMENTSTATS", "HEADSUPSTATS"};

    public static SpriteSheet introGfx;
    public static SpriteSheet wizGfx;
    public static SpriteSheet inGameGfx;
    public static Sprite cardSprite;
    public static Sprite potSprite;
    public static Image emptyTableImage;
    public static Image panelBackground;
    public static SpriteSheet avatarGfx;
    public static Image headsupTableImage;
    public static SpriteSheet asianOppGfx;
    public static SpriteSheet stephOppGfx;
    public static SpriteSheet cidOppGfx;
    public static SpriteSheet sirrOppGfx;

    /**
     * Created by getInstance; openResource and openLocaleResource call getClass on it, so every
     * resource loader needs getInstance to have returned first.
     */
    private static PokerGameScreen instance;

    /**
     * Current step of the state machine; update, the network callbacks, the dialog handlers and
     * the lobby input methods all read and set it.
     */
    private int state;
    /**
     * Table screen on display, or null in the lobby; the seat, buy-in and command handlers cast it
     * to GameConnection, while offline starts put a GameCanvas here.
     */
    private PokerTable currentView;
    private LabeledBox alertDialog;
    private LabeledBox joinDialog;
    private LabeledBox confirmDialog;
    /**
     * Stored when login fails with code 14 and opened by handleAlertResult from state 36.
     */
    private String upgradeUrl;
    /**
     * Cleared at startup and whenever a table view is dropped.
     */
    public boolean dialogPending;
    public SocketClient connection;
    /**
     * Table list built by readTableList and patched by readTableListUpdates, which calls into it
     * without a null check, so an update must follow a full list.
     */
    private ListScreen tableView;
    /**
     * Balances in hundredths, as formatMoney shows them; readGameState gives one of them, picked
     * by isRealMoney, to the new game, and the stakes step displays it.
     */
    public int realBalance;
    public int playBalance;
    /**
     * Game parsed by readGameState and handed to the table view in state 25, which then clears it.
     */
    private Game savedGame;
    /**
     * Set by setTableInfo and by packet 107 in readServerSettings; read back when readAccountInfo
     * rejoins a table.
     */
    public int tableId;
    public boolean isRealMoney;
    private int gameMode;
    private int seatCount;
    private int wizardMode;
    /**
     * Number of stake rows in the account reply, read as a signed byte; it sizes payouts and
     * payoutTable.
     */
    private byte recordCount;
    /**
     * Limits per stake row in hundredths: [0][row] is the minimum, [1][row] the maximum.
     */
    private int payouts[][];
    /**
     * Per stake row, money type (0 play, 1 real) and seat choice, a bit mask of allowed table
     * sizes: bit n stands for size n + 2, so a mask of 9 allows sizes 2 and 5.
     */
    private short payoutTable[][][];
    /**
     * Limits of the chosen stake row; findTable and the join packet send them again when the
     * player looks for another table.
     */
    private int minBet;
    private int maxBet;
    /**
     * Copied into tableView.showHidden whenever a table list is read.
     */
    private boolean isOffline;
    public String username;
    public String password;
    /**
     * Table id of a new offline game; state 38 passes it to GraphicsRenderer.setPageIndex.
     * handleInput sets it from the difficulty index.
     */
    private int savedTableId;
    /**
     * Table id for resuming: loadBalance reads it from the TABLETYPE record and state 37 uses it
     * for the page index and the GameCanvas.
     */
    private int pendingTableId;
    private LabeledBox offlineDialog;
    /**
     * Rebuilt on each getVersion call, so the buffer returned earlier is replaced, not appended
     * to.
     */
    private static StringBuffer versionBuffer;
    /**
     * Text buffers for the current table, rebuilt by setTableInfo and read as strings by the
     * getters below.
     */
    private StringBuffer tableTitle;
    private StringBuffer gameModeText;
    private StringBuffer costText;
    private StringBuffer statusText;
    private int smallBlind;
    private int bigBlind;
    /**
     * Seat result held back by onSeatResult while no table view exists; state 25 replays it.
     */
    private boolean pendingSeatResult;
    private int pendingStatus;
    private long pendingMinBuyIn;
    private long pendingMaxBuyIn;
    private byte pendingSeat;
    /**
     * Set by handleCommandFailure in the table-list states; readAccountInfo then returns to the
     * lobby instead of rejoining a table.
     */
    public boolean reconnecting;
    /**
     * Option switches: index 0 is menu item 31, 1 is item 35 and picks the card art in paintCard,
     * 2 is item 30 and goes with every joinTable, 4 is item 38, 5 is item 36 and 6 is item 32.
     */
    public static boolean optionFlags[] = {true, false, true, true, true, false, true};
    /**
     * [1 = online, 0 = offline][rank]; topScoreHands adds five card values per rank.
     */
    private int topScores[][] = new int[2][5];
    private int topScoreHands[][][] = new int[2][5][5];
    /**
     * Persisted after topScores and topScoreHands in the HIGHSCORES record.
     */
    private int gameStats[][] = new int[2][7];
    /**
     * Pending hand history text; saveHandHistory writes it and then empties it.
     */
    private StringBuffer handHistoryText;
    /**
     * Twenty labels taken from uiTexts by loadCardNames.
     */
    public static StringBuffer cardNames[];

    /**
     * Lazy and unsynchronized; the first call runs the constructor, which reads the HIGHSCORES and
     * bblinda records.
     */
    public static final PokerGameScreen getInstance() {
        if (instance == null) {
            instance = new PokerGameScreen();
        }
        return instance;
    }

    /**
     * Same as formatAmount(amount, false).
     */
    public static final StringBuffer formatAmount(int amount) {
        return formatAmount(amount, false);
    }

    /**
     * Formats an amount in hundredths without a currency sign: 1250 gives 12.50, 500 gives 5 (5.00
     * with trailing) and 0 gives 0 (0.00 with trailing). Below 100 there is no whole digit: 5
     * becomes 05 and the point goes in front, giving .05, and 50 gives .50. Only whole amounts get
     * trailing zeros.
     */
    public static final StringBuffer formatAmount(int amount, boolean trailing) {
        StringBuffer buf = new StringBuffer(15);
        if (amount == 0) {
            buf.append('0');
            if (trailing) {
                buf.append('.');
                buf.append('0');
                buf.append('0');
            }
        } else {
            if (amount % 100 == 0) {
                buf.append(amount / 100);
                if (trailing) {
                    buf.append('.');
                    buf.append('0');
                    buf.append('0');
                }
            } else {
                // Pads one-digit amounts so the point, inserted two chars from the end, lands at a
                // valid position.
                if (amount < 10) {
                    buf.append('0');
                }
                buf.append(amount);
                buf.insert(buf.length() - 2, '.');
            }
        }
        return buf;
    }

    /**
     * Needs the DisplayHolder graphics at construction. The score arrays must exist before
     * loadHighScores fills them, and setting the listener to itself routes its own key events to
     * onKeyPressed, which ignores them. State 0 makes the next update run the startup step.
     */
    private PokerGameScreen() {
        super(DisplayHolder.getInstance().getGraphics());
        pendingSeatResult = false;
        reconnecting = false;
        topScores = new int[2][5];
        topScoreHands = new int[2][5][5];
        gameStats = new int[2][7];
        handHistoryText = new StringBuffer(0);
        tableTitle = new StringBuffer();
        gameModeText = new StringBuffer();
        costText = new StringBuffer();
        statusText = new StringBuffer();
        loadHighScores();
        loadBankroll();
        cardNames = new StringBuffer[20];
        ((Widget) this).listener = this;
        state = 0;
    }

    /**
     * Called between large loads so memory freed by the previous load can be reclaimed before the
     * next allocation.
     */
    public static final void runGc() {
        System.gc();
    }

    /**
     * Loads the full-table assets that unloadTableGfx drops. releaseScreen picks which set to drop
     * by DisplayMode, so the mode must stay the same between load and release.
     */
    private void loadTableGfx() {
        emptyTableImage = loadImage2("emptytable.png");
        runGc();
        avatarGfx = loadGfx("AvatarGfx.gfx");
        runGc();
        potSprite = new Sprite(loadImage2("pot.png"), 22, 25);
        runGc();
    }

    private void unloadTableGfx() {
        emptyTableImage = null;
        avatarGfx = null;
        potSprite = null;
        runGc();
    }

    /**
     * Loads the heads-up table and all four opponent sheets; state 25 then passes one of them to
     * GraphicsRenderer.
     */
    private void loadHeadsupGfx() {
        headsupTableImage = loadImage2("HeadsupTable.png");
        runGc();
        asianOppGfx = loadGfx("AsianOppGfx.gfx");
        runGc();
        stephOppGfx = loadGfx("StephOppGfx.gfx");
        runGc();
        cidOppGfx = loadGfx("CidOppGfx.gfx");
        runGc();
        sirrOppGfx = loadGfx("SirROppGfx.gfx");
        runGc();
    }

    private void unloadHeadsupGfx() {
        headsupTableImage = null;
        asianOppGfx = null;
        stephOppGfx = null;
        cidOppGfx = null;
        sirrOppGfx = null;
        runGc();
    }

    /**
     * Runs the step for the current state and is called repeatedly; states that wait for a server
     * reply return at once or only animate mainPanel. Being synchronized like the callbacks means
     * a reply cannot arrive halfway through a step.
     */
    public final synchronized void update() {
        SpriteSheet fontGfx;
        switch (state) {
            case -1:
                return;
            // Startup: aggregate info comes first because appName, locale and buildNumber are
            // needed for login; colors come before the first fill, and the intro frame is flushed
            // so something shows while texts and fonts load.
            case 0:
                runGc();
                long introStart = System.currentTimeMillis();
                loadAggregateInfo2("aggregate-variables.dat");
                runGc();
                colors = loadColors2("Colors.dat");
                runGc();
                introGfx = loadGfx("IntroGfx.gfx");
                runGc();
                graphics.setColor(colors[2]);
                this.graphics.fillRect(0, 0, 240, 320);
                introGfx.frameIndex = 0;
                introGfx.drawFrame(0, 0, this.graphics);
                flushScreen();
                runGc();
                // Texts load before fonts and dialogs because captions and soft key labels come
                // from StringTable.
                StringTable.getInstance().loadUiTexts();
                runGc();
                StringTable.getInstance().loadResumeTexts();
                runGc();
                StringTable.getInstance().loadTableTexts();
                runGc();
                StringTable.getInstance().loadHelpTexts();
                runGc();
                // fontGfx holds each glyph sheet while the fonts using it are built, then is
                // reused for the next sheet.
                fontGfx = loadGfx("BigFontGfx.gfx");
                runGc();
                bigFontBold = loadFont2("BigFont.fnt", fontGfx, 1, false);
                runGc();
                bigFont = loadFont2("BigFont.fnt", fontGfx, 0, false);
                runGc();
                fontGfx = loadGfx("SmallFontGfx.gfx");
                runGc();
                smallFontBold = loadFont2("SmallFont.fnt", fontGfx, 1, false);
                runGc();
                smallFont = loadFont2("SmallFont.fnt", fontGfx, 0, false);
                runGc();
                fontGfx = loadGfx("MicroFontGfx.gfx");
                runGc();
                microFontBold0 = loadFont2("MicroFontBold.fnt", fontGfx, 0, true);
                runGc();
                microFontBold1 = loadFont2("MicroFontBold.fnt", fontGfx, 1, true);
                runGc();
                microFontBold2 = loadFont2("MicroFontBold.fnt", fontGfx, 2, true);
                runGc();
                microFont = loadFont2("MicroFont.fnt", fontGfx, 3, true);
                runGc();
                cardSprite = new Sprite(loadImage2("cards.png"), 11, 11);
                runGc();
                inGameGfx = loadGfx("InGameGfx.gfx");
                runGc();
                panelBackground = loadImage2("panelbackground.png");
                runGc();
                wizGfx = loadGfx("WizGfx.gfx");
                runGc();
                // Shared panel resources are handed over only after everything they use has
                // loaded.
                MenuScreen.initResources(panelBackground, wizGfx, inGameGfx, microFontBold1, microFontBold2, cardSprite);
                runGc();
                ListScreen.configure(wizGfx, smallFontBold);
                mainPanel = new ListScreen2(wizGfx);
                CursorSprite.initSprite(loadImage2("waitwheel.png"));
                listPanel = new InfoScreen(wizGfx);
                listPanel.setRenderers(bigFontBold, smallFontBold, smallFont);
                ValueInput.setSprites(wizGfx, 10, 11);
                // keep the intro screen up for at least 2.5 seconds
                long introRemaining = 2500L - System.currentTimeMillis() + introStart;
                if (introRemaining > 0L) {
                    try {
                        Thread.sleep(introRemaining);
                    } catch (Exception e) {
                    }
                }
                // Card names and dialog labels need the text tables loaded above.
                loadCardNames();
                dialogPending = false;
                // All three dialogs use the same box over the bottom 100 pixels of a 240 by 320
                // screen and send their results back to onKeyPressed.
                alertDialog = new LabeledBox(0, 220, 240, 100, 5, colors[7], colors[8], smallFontBold, graphics);
                runGc();
                alertDialog.leftText = null;
                alertDialog.rightText = StringTable.uiTexts[95];
                ((Widget) alertDialog).listener = this;
                confirmDialog = new LabeledBox(0, 220, 240, 100, 5, colors[7], colors[8], smallFontBold, graphics);
                confirmDialog.setCaption(StringTable.uiTexts[91]);
                confirmDialog.leftText = StringTable.uiTexts[99];
                confirmDialog.rightText = StringTable.uiTexts[94];
                ((Widget) confirmDialog).listener = this;
                joinDialog = new LabeledBox(0, 220, 240, 100, 5, colors[7], colors[8], smallFontBold, graphics);
                joinDialog.setCaption(new StringBuffer("Would you like to join and sit down at a similar table?"));
                joinDialog.leftText = StringTable.uiTexts[99];
                joinDialog.rightText = StringTable.uiTexts[94];
                ((Widget) joinDialog).listener = this;
                // The listener is set before init so connection callbacks reach this class.
                connection = new SocketClient();
                connection.listener = this;
                connection.init();
                mainPanel.reset();
                mainPanel.setFonts(bigFontBold, bigFont, smallFontBold);
                mainPanel.listener = this;
                buildLobbyMenu();
                runGc();
                loadStatLabels();
                // Lobby top level; updateView fills mainPanel for state 50 before it is shown.
                state = 50;
                updateView();
                mainPanel.show();
                // Restores stored credentials; tryJoinTable asks for them again when either is
                // null.
                listPanel.loadUsername();
                username = listPanel.username;
                password = listPanel.password;
                runGc();
                return;
            case 1:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 19:
            case 20:
            case 22:
            case 23:
            case 33:
            case 34:
            default:
                return;
            // Back from a table: frees the table view and its graphics, saves the counters, and
            // shows the lobby top level.
            case 3:
                releaseScreen();
                currentView = null;
                dialogPending = false;
                runGc();
                saveBankroll();
                state = 50;
                updateView();
                mainPanel.show();
                return;
            // Skips connecting and logging in when the socket is already up.
            case 12:
                mainPanel.viewMode = 2;
                mainPanel.markForRedraw();
                if (connection.isConnected()) {
                    state = 17;
                } else {
                    state = 13;
                }
                return;
            case 13:
                // State moves to 14 before connect, so onConnectionReady, which waits for this
                // synchronized step, finds 14 and moves it on to 15.
                state = 14;
                connection.connect(MobilePoker.getInstance().getAppProperty("Server-URL"));
                return;
            case 14:
                mainPanel.update();
                return;
            case 15:
                // The login reply comes back through showErrorMessage: code 0 goes on to account
                // info, others show an alert.
                state = 16;
                connection.login(username, password, buildNumber, appName, locale);
                return;
            case 16:
                mainPanel.update();
                return;
            // Account info; readAccountInfo handles the reply.
            case 17:
                state = 19;
                connection.requestAccountInfo();
                return;
            case 18:
            case 21:
            case 24:
            case 35:
            case 39:
                return;
            // Builds the table screen from whichever graphics set DisplayMode selects, then makes
            // it current.
            case 25:
                runGc();
                if (onlineMode) {
                    // Bits 12 to 23 of the clock give a page index of 0 to 4095; the switch below
                    // gives 0, 1 and 2 their own opponent sheets and every other value the fourth.
                    GraphicsRenderer.setPageIndex((int) (System.currentTimeMillis() & 16773120L) >> 12);
                    // A two-seat table is shown heads-up, any other size as the full table.
                    DisplayMode.setState(seatCount == 2 ? DisplayMode.STATE_ACTIVE : DisplayMode.STATE_NONE);
                }
                // Offline, DisplayMode was set earlier, by the size step in state 54 or by
                // loadBalance when resuming.
                if (DisplayMode.getState() == DisplayMode.STATE_ACTIVE) {
                    loadHeadsupGfx();
                    switch (GraphicsRenderer.getPageIndex()) {
                        case 0:
                            fontGfx = asianOppGfx;
                            break;
                        case 1:
                            fontGfx = stephOppGfx;
                            break;
                        case 2:
                            fontGfx = cidOppGfx;
                            break;
                        default:
                            fontGfx = sirrOppGfx;
                            break;
                    }
                    GraphicsRenderer.initResources(headsupTableImage, cardSprite, fontGfx, inGameGfx, microFontBold0, microFontBold1, microFontBold2);
                } else {
                    loadTableGfx();
                    BattleView.setupAssets(emptyTableImage, cardSprite, avatarGfx, inGameGfx, potSprite, microFontBold0, microFontBold1, microFontBold2, microFont);
                }
                // Offline games already have a GameCanvas and its game from state 37 or 38.
                if (onlineMode) {
                    currentView = new GameConnection();
                }
                DisplayHolder.getInstance().setScreen(currentView);
                // The table is current first: the dialogs and the join prompt its controls open
                // in attachGame go on the current screen.
                if (onlineMode) {
                    currentView.attachGame(savedGame, freshStart);
                }
                savedGame = null;
                state = 2;
                // A new offline game is seated at 0 and bought in at once; a resumed one keeps its
                // saved seat.
                if (!onlineMode && !restoreRequested) {
                    currentView.requestSeat(0);
                    currentView.requestBuyIn(0);
                }
                // Applies a seat result that arrived before the table view existed.
                if (pendingSeatResult) {
                    onSeatResult(pendingStatus, pendingMinBuyIn, pendingMaxBuyIn, pendingSeat);
                    return;
                }
                return;
            // Drops the table and asks the server for another table with the stored stakes;
            // readTableList answers.
            case 26:
                releaseScreen();
                currentView = null;
                dialogPending = false;
                runGc();
                state = 21;
                connection.findTable(selectedSeat, isRealMoney ? 1 : 0, selectedBet, minBet, maxBet);
                return;
            // Reconnect path after a lost connection: 28 connects, 29 waits, 30 logs in, 31 waits
            // for showErrorMessage to set 32, 32 asks for account info, and readAccountInfo then
            // rejoins the table through setTableInfo unless reconnecting is set.
            case 28:
                releaseScreen();
                currentView = null;
                mainPanel.reset();
                runGc();
                state = 29;
                connection.connect(MobilePoker.getInstance().getAppProperty("Server-URL"));
                return;
            case 29:
                mainPanel.update();
                return;
            case 30:
                state = 31;
                connection.login(username, password, buildNumber, appName, locale);
                return;
            case 32:
                state = 33;
                connection.requestAccountInfo();
                return;
            // Resumes an offline game: loadBalance restores DisplayMode and pendingTableId from
            // TABLETYPE, and the GAMESTATE record fills the game; an IOException while loading
            // leaves the game as constructed.
            case 37:
                runGc();
                loadBalance();
                GraphicsRenderer.setPageIndex(pendingTableId);
                byte[] savedBytes = loadRecord("GAMESTATE");
                Game resumeGame = new Game(StringTable.uiTexts[80], 0, 1, 10, 100);
                try {
                    DataInputStream gameIn = new DataInputStream(new ByteArrayInputStream(savedBytes));
                    resumeGame.load(gameIn);
                } catch (IOException ioe) {
                }
                currentView = new GameCanvas(pendingTableId);
                ((GameCanvas) currentView).prepareResume();
                currentView.attachGame(resumeGame, true);
                state = 25;
                return;
            // New offline game: deletes the offline save and starts a fresh game on savedTableId,
            // then state 25 builds the graphics.
            case 38:
                runGc();
                GraphicsRenderer.setPageIndex(savedTableId);
                try {
                    RecordStore.deleteRecordStore("OFFLINEPOKERGAME");
                } catch (Exception e) {
                }
                Game offlineGame = new Game(StringTable.uiTexts[80], 0, 1, 10, 100);
                currentView = new GameCanvas(savedTableId);
                currentView.attachGame(offlineGame, true);
                state = 25;
                return;
        }
    }

    /**
     * Drops the table list so it can be collected.
     */
    public final void clearHandView() {
        tableView = null;
        runGc();
    }

    /**
     * Builds the lobby menu. The second argument of addItem and addSubItem is the id that
     * handleMenuCommand switches on, and the first argument of addSubItem is the parent id, so 40
     * and 41 nest under Statistics. Main Menu (id 3) starts hidden and updateView shows it below
     * the top lobby level.
     */
    private void buildLobbyMenu() {
        MenuPanel menu = new MenuPanel();
        MenuPanel.setTextRenderer(smallFontBold);
        MenuPanel.setIcons(wizGfx, 20, 11);
        menu.addItem(new StringBuffer("Select"), 4, 0);
        menu.addItem(new StringBuffer("Help"), 0, 2);
        menu.addItem(new StringBuffer("Settings"), 1, 2);
        menu.addItem(new StringBuffer("Statistics"), 2, 2);
        menu.addItem(new StringBuffer("Main Menu"), 3, 0);
        menu.addSubItem(0, new StringBuffer("General"), 20, 0);
        menu.addSubItem(0, new StringBuffer("Controls"), 21, 0);
        menu.addSubItem(0, new StringBuffer("Table selection"), 22, 0);
        menu.addSubItem(0, new StringBuffer("At the Tables"), 23, 0);
        menu.addSubItem(0, new StringBuffer("Disconnections"), 24, 0);
        menu.addSubItem(0, new StringBuffer("Connection costs"), 25, 0);
        menu.addSubItem(0, new StringBuffer("About Us"), 26, 0);
        menu.addSubItem(1, new StringBuffer("Receive Chat"), 30, 1);
        menu.addSubItem(1, new StringBuffer("Sound"), 31, 1);
        menu.addSubItem(2, new StringBuffer("Online"), 40, 2);
        menu.addSubItem(2, new StringBuffer("Offline"), 41, 2);
        menu.addSubItem(2, new StringBuffer("Reset Stats"), 42, 0);
        menu.addSubItem(40, StringTable.uiTexts[106], 50, 0);
        menu.addSubItem(40, new StringBuffer("Real Money Stats"), 51, 0);
        menu.addSubItem(40, new StringBuffer("Play Money Stats"), 52, 0);
        menu.addSubItem(40, new StringBuffer("Hand History"), 53, 0);
        menu.addSubItem(41, StringTable.uiTexts[106], 60, 0);
        menu.addSubItem(41, new StringBuffer("10-seat Stats"), 61, 0);
        menu.addSubItem(41, new StringBuffer("Headsup Stats"), 62, 0);
        setMenuOptions(menu);
        menu.setVisibleById(3, false);
        mainPanel.menu = menu;
    }

    /**
     * Copies option flags into menu check marks by id; handleMenuCommand copies items 30 and 31
     * back when they are toggled.
     */
    public final void setMenuOptions(MenuPanel menu) {
        menu.setCheckedById(30, optionFlags[2]);
        menu.setCheckedById(31, optionFlags[0]);
        menu.setCheckedById(35, optionFlags[1]);
        menu.setCheckedById(36, optionFlags[5]);
        menu.setCheckedById(38, optionFlags[4]);
        menu.setCheckedById(32, optionFlags[6]);
    }

    /**
     * No range check: index must be 0 to 6.
     */
    public final void setOptionFlag(int index, boolean value) {
        optionFlags[index] = value;
    }

    /**
     * Gives listPanel the seven help section titles and their bodies; the order matches help ids
     * 20 to 26, which handleMenuCommand passes to showHelp as 0 to 6.
     */
    private void loadStatLabels() {
        StringBuffer headers[] = new StringBuffer[7];
        headers[0] = new StringBuffer("General");
        headers[1] = new StringBuffer("Controls");
        headers[2] = new StringBuffer("Table Selection");
        headers[3] = new StringBuffer("At the tables");
        headers[4] = new StringBuffer("Disconnections");
        headers[5] = new StringBuffer("Connection costs");
        headers[6] = new StringBuffer("About us");
        StringBuffer titles[];
        titles = new StringBuffer[7];
        titles[0] = StringTable.helpTexts[6];
        titles[1] = StringTable.helpTexts[4];
        titles[2] = StringTable.helpTexts[9];
        titles[3] = StringTable.helpTexts[2];
        titles[4] = StringTable.helpTexts[5];
        titles[5] = StringTable.helpTexts[3];
        titles[6] = StringTable.helpTexts[1];
        listPanel.setHeadersAndValues(headers, titles);
    }

    /**
     * Releases the table view and the graphics set that matches the current DisplayMode.
     */
    private void releaseScreen() {
        if (currentView != null) {
            currentView.release();
        }
        if (DisplayMode.getState() == DisplayMode.STATE_ACTIVE) {
            unloadHeadsupGfx();
        } else {
            unloadTableGfx();
        }
    }

    /**
     * Builds "v" plus the MIDlet-Version property, or just "v" when the MIDlet instance is
     * missing. saveRecord and loadRecord compare this string, so a new version reads none of the
     * old records.
     */
    public static final StringBuffer getVersion() {
        versionBuffer = new StringBuffer("v");
        try {
            versionBuffer.append(((MIDlet) MobilePoker.getInstance()).getAppProperty("MIDlet-Version"));
        } catch (NullPointerException npe) {
        }
        return versionBuffer;
    }

    /**
     * Showing this screen again lets the next update run state 3.
     */
    public final void requestMainMenu() {
        state = 3;
        DisplayHolder.getInstance().setScreen(this);
    }

    /**
     * Drops the current table and restarts offline play on tableId through clearOfflineSave, which
     * sets state 38.
     */
    public final void resetTable(int tableId) {
        releaseScreen();
        currentView = null;
        runGc();
        savedTableId = tableId;
        clearOfflineSave(savedTableId);
    }

    /**
     * Without stored credentials the login panel opens with the current state; otherwise state 12
     * starts the connect and login steps.
     */
    public final void tryJoinTable() {
        if (password == null || username == null) {
            listPanel.show(state);
            DisplayHolder.getInstance().setScreen(listPanel);
        } else {
            state = 12;
            DisplayHolder.getInstance().setScreen(this);
        }
    }

    /**
     * State 27 comes from the disconnect prompt and leads to the reconnect path at 28; any other
     * state takes the first connect at 13.
     */
    public final void requestConnect() {
        if (state == 27) {
            state = 28;
        } else {
            state = 13;
        }
        DisplayHolder.getInstance().setScreen(this);
    }

    /**
     * Resets the table controls and shows the join prompt over this screen.
     */
    public final void showJoinPrompt() {
        currentView.controls.state = 0;
        DisplayHolder.getInstance().setScreen(this);
        setDialog(joinDialog);
    }

    /**
     * State 26 drops the table and searches again on the next update.
     */
    public final void requestReconnect() {
        state = 26;
        DisplayHolder.getInstance().setScreen(this);
    }

    public final String getTableTitle() {
        return tableTitle.toString();
    }

    public final String getGameModeText() {
        return gameModeText.toString();
    }

    public final String getCostText() {
        return costText.toString();
    }

    public final String getStatusText() {
        return statusText.toString();
    }

    /**
     * Stores the table being joined, builds its texts, then asks the server to join, passing the
     * chat option flag. With blinds 50 and 100 the status text is uiTexts[65] followed by .50-1.
     * State 34 marks a rejoin after reconnecting and is kept; otherwise state 24 waits for the
     * join result.
     */
    public final void setTableInfo(int tableId, boolean isRealMoney, int gameMode, int seatCount, StringBuffer title, int smallBlind, int bigBlind) {
        this.tableId = tableId;
        this.isRealMoney = isRealMoney;
        this.gameMode = gameMode;
        this.seatCount = seatCount;
        // read first: the caller may pass the title buffer itself
        String titleText = title.toString();
        tableTitle.setLength(0);
        tableTitle.append(titleText);
        this.smallBlind = smallBlind;
        this.bigBlind = bigBlind;
        costText.setLength(0);
        if (isRealMoney) {
            costText.append(StringTable.tableTexts[89]);
        } else {
            costText.append(StringTable.tableTexts[88]);
        }
        gameModeText.setLength(0);
        // Game modes 0, 1 and 2 have their own label; any other value uses tableTexts[15].
        switch (gameMode) {
            case 0:
                gameModeText.append(StringTable.tableTexts[16]);
                break;
            case 1:
                gameModeText.append(StringTable.tableTexts[17]);
                break;
            case 2:
                gameModeText.append(StringTable.tableTexts[18]);
                break;
            default:
                gameModeText.append(StringTable.tableTexts[15]);
                break;
        }
        statusText.setLength(0);
        statusText.append(StringTable.uiTexts[65]);
        statusText.append(formatAmount(smallBlind));
        statusText.append('-');
        statusText.append(formatAmount(bigBlind));
        if (state != 34) {
            state = 24;
        }
        connection.joinTable(this.tableId, optionFlags[2]);
    }

    /**
     * Offers to resume an offline game when both the OFFLINEPOKERGAME and GAMESTATE records load;
     * returns false, showing nothing, if either is missing or from another version. State 39 waits
     * for the answer in handleOfflineResult.
     */
    public final boolean tryResumeOffline() {
        sessions++;
        byte[] offlineData = loadRecord("OFFLINEPOKERGAME");
        byte[] gameData = loadRecord("GAMESTATE");
        if (offlineData == null || gameData == null) {
            return false;
        } else {
            offlineDialog = new LabeledBox(0, 220, 240, 100, 5, colors[7], colors[8], smallFontBold, graphics);
            offlineDialog.setCaption(StringTable.resumeTexts[21]);
            offlineDialog.leftText = StringTable.resumeTexts[20];
            offlineDialog.rightText = StringTable.resumeTexts[19];
            ((Widget) offlineDialog).listener = this;
            state = 39;
            setDialog(offlineDialog);
            DisplayHolder.getInstance().setScreen(this);
            return true;
        }
    }

    /**
     * Deletes the offline save, ignoring a missing store, and sets state 38 so the next update
     * starts a new offline game on tableId.
     */
    public final void clearOfflineSave(int tableId) {
        try {
            RecordStore.deleteRecordStore("OFFLINEPOKERGAME");
        } catch (Exception e) {
        }
        savedTableId = tableId;
        state = 38;
        DisplayHolder.getInstance().setScreen(this);
    }

    /**
     * Routes each dialog result to the handler for the dialog that sent it; keys from this screen
     * itself are ignored.
     */
    public final synchronized void onKeyPressed(Widget sender, int key) {
        if (sender == this) {
            return;
        } else {
            if (sender == alertDialog) {
                handleAlertResult(key);
            } else {
                if (sender == confirmDialog) {
                    handleDisconnectResult(key);
                } else {
                    if (sender == joinDialog) {
                        handleJoinResult(key);
                    } else {
                        if (sender == offlineDialog) {
                            handleOfflineResult(key);
                        }
                    }
                }
            }
        }
    }

    /**
     * Result -7 closes the alert on the current screen and on this one, then acts by state: 18
     * (login error) clears the password and returns to the lobby, 24 reopens the table list, 35
     * returns to the lobby, 36 opens the upgrade URL, and 53 goes to the main menu for heads-up or
     * back to the list otherwise. The other listed states only close the alert.
     */
    private void handleAlertResult(int result) {
        Screen activeScreen = DisplayHolder.getInstance().currentScreen;
        if (result == -7) {
            activeScreen.setDialog(null);
            if (super.overlay != null) {
                setDialog((LabeledBox) null);
            }
            switch (state) {
                case 0:
                case 5:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    break;
                case 2:
                case 3:
                case 25:
                case 26:
                    break;
                case 18:
                    listPanel.clearPassword();
                    listPanel.resetFocus();
                    password = null;
                    connection.disconnect();
                    state = 50;
                    updateView();
                    mainPanel.show();
                    break;
                case 24:
                    state = 23;
                    tableView.onEnter();
                    break;
                case 35:
                    connection.disconnect();
                    state = 50;
                    updateView();
                    mainPanel.show();
                    break;
                case 36:
                    openUrl(upgradeUrl, true);
                    break;
                case 53:
                    if (isHeadsup) {
                        requestMainMenu();
                    } else {
                        state = 23;
                        tableView.onEnter();
                    }
                    break;
            }
        } else {
            // In state 36, the other key goes back to the lobby without opening the URL.
            if (result == -6 && state == 36) {
                activeScreen.setDialog(null);
                connection.disconnect();
                state = 50;
                updateView();
                mainPanel.show();
            }
        }
    }

    /**
     * Answer to the connection-lost prompt: -7 leaves the table for the lobby, -6 clears the
     * screen and starts the reconnect path through state 27.
     */
    private void handleDisconnectResult(int result) {
        switch (result) {
            case -7:
                setDialog((LabeledBox) null);
                if (currentView != null) {
                    requestMainMenu();
                }
                break;
            case -6:
                setDialog((LabeledBox) null);
                graphics.setColor(colors[2]);
                this.graphics.fillRect(0, 0, 240, 320);
                state = 27;
                requestConnect();
                break;
        }
    }

    /**
     * Answer to the join prompt: -7 searches for another table through state 26, -6 sends the join
     * request with the stored stakes.
     */
    private void handleJoinResult(int result) {
        switch (result) {
            case -7:
                setDialog((LabeledBox) null);
                if (currentView != null) {
                    requestReconnect();
                }
                break;
            case -6:
                setDialog((LabeledBox) null);
                sendPacket(isRealMoney, selectedSeat, minBet, maxBet, true);
                break;
        }
    }

    /**
     * Answer to the resume prompt: -7 skips the resume and opens the offline wizard (mode 2) in
     * state 54; -6 disconnects and restores the saved game through state 37.
     */
    private void handleOfflineResult(int result) {
        switch (result) {
            case -7:
                setDialog((LabeledBox) null);
                DisplayHolder.getInstance().setScreen(mainPanel);
                setupSelectionMenu(2);
                state = 54;
                updateView();
                break;
            case -6:
                setDialog((LabeledBox) null);
                connection.disconnect();
                DisplayHolder.getInstance().setScreen(this);
                freshStart = true;
                restoreRequested = true;
                state = 37;
                break;
        }
    }

    public final void onKeyReleased(Widget sender, int key) {
    }

    /**
     * State 29 belongs to the reconnect path, so it goes to that path's own login step at 30.
     */
    public final synchronized void onConnectionReady() {
        if (state == 29) {
            state = 30;
        } else {
            state = 15;
        }
    }

    /**
     * Handles the login reply. Code 0 is success: the reconnect path moves from 31 to 32, a first
     * login to 17 after sending client info. Other codes pick a message and set state 18, so
     * closing the alert with -7 clears the password and returns to the lobby; code 14 instead
     * stores the URL, swaps the soft key labels and sets state 36.
     */
    public final synchronized void showErrorMessage(int errorCode, String upgradeUrl) {
        StringBuffer message;
        switch (errorCode) {
            case 0:
                if (state == 31) {
                    state = 32;
                } else {
                    state = 17;
                    sendClientInfo();
                }
                return;
            case 1:
                message = StringTable.uiTexts[41];
                break;
            case 2:
                message = StringTable.uiTexts[50];
                break;
            case 3:
                message = StringTable.uiTexts[51];
                break;
            case 4:
                message = StringTable.uiTexts[38];
                break;
            case 5:
                message = StringTable.uiTexts[46];
                break;
            case 6:
                message = StringTable.uiTexts[47];
                break;
            case 7:
                message = StringTable.uiTexts[54];
                break;
            case 8:
                message = StringTable.uiTexts[49];
                break;
            case 9:
                message = StringTable.uiTexts[44];
                break;
            case 10:
                message = StringTable.uiTexts[45];
                break;
            case 11:
                message = StringTable.uiTexts[39];
                break;
            case 12:
                message = StringTable.uiTexts[52];
                break;
            case 13:
                message = StringTable.uiTexts[42];
                break;
            case 14:
                message = StringTable.uiTexts[43];
                this.upgradeUrl = upgradeUrl;
                alertDialog.rightText = StringTable.uiTexts[99];
                alertDialog.leftText = StringTable.uiTexts[94];
                state = 36;
                break;
            case 15:
                message = StringTable.uiTexts[53];
                break;
            case 16:
                message = StringTable.uiTexts[48];
                break;
            default:
                message = StringTable.uiTexts[40];
                break;
        }
        if (errorCode != 14) {
            state = 18;
        }
        alertDialog.setCaption(message);
        DisplayHolder.getInstance().currentScreen.setDialog(alertDialog);
    }

    /**
     * Reads the account reply: two int balances, one ignored byte, a row count, then per row a min
     * and max int and 2 x 3 shorts of table-size masks. With 2 rows that is 10 + 2 x 20 = 50
     * bytes. A first login (state 19) and a reconnect with reconnecting set go to the money choice
     * at 52; otherwise the stored table is rejoined through setTableInfo.
     */
    public final synchronized boolean readAccountInfo(DataInputStream in) throws IOException {
        realBalance = in.readInt();
        playBalance = in.readInt();
        // this byte is not used
        in.readByte();
        recordCount = in.readByte();
        // payouts is [bound][row] but payoutTable is [row][money][seat], matching how updateView
        // indexes them.
        payouts = new int[2][recordCount];
        payoutTable = new short[recordCount][2][3];
        for (int i = 0; i < recordCount; i++) {
            payouts[0][i] = in.readInt();
            payouts[1][i] = in.readInt();
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 3; k++) {
                    payoutTable[i][j][k] = in.readShort();
                }
            }
        }
        if (state == 19) {
            mainPanel.viewMode = 2;
            state = 52;
            updateView();
            mainPanel.show();
        } else {
            if (!reconnecting) {
                state = 34;
                setTableInfo(tableId, isRealMoney, gameMode, seatCount, tableTitle, smallBlind, bigBlind);
            } else {
                mainPanel.viewMode = 2;
                state = 52;
                updateView();
                mainPanel.show();
            }
        }
        return true;
    }

    /**
     * Mode 0 carries a game state: the game is built with the balance for the current money type,
     * and if its buy-in exceeds that balance an alert is shown and the state is left as it was;
     * otherwise state 25 builds the table. Any other mode shows the uiTexts[28] alert.
     */
    public final synchronized boolean readGameState(int mode, DataInputStream in) throws IOException {
        if (mode == 0) {
            savedGame = new Game(in, isRealMoney ? realBalance : playBalance, gameMode, seatCount);
            if (savedGame.buyIn > savedGame.balance) {
                StringBuffer errMsg = StringTable.tableTexts[94];
                alertDialog.setCaption(errMsg);
                alertDialog.leftText = null;
                alertDialog.rightText = StringTable.uiTexts[95];
                ((Widget) alertDialog).listener = this;
                DisplayHolder.getInstance().currentScreen.setDialog(alertDialog);
            } else {
                state = 25;
                DisplayHolder.getInstance().setScreen(this);
            }
        } else {
            StringBuffer errMsg = StringTable.uiTexts[28];
            alertDialog.setCaption(errMsg);
            alertDialog.leftText = null;
            alertDialog.rightText = StringTable.uiTexts[95];
            ((Widget) alertDialog).listener = this;
            DisplayHolder.getInstance().currentScreen.setDialog(alertDialog);
        }
        return true;
    }

    /**
     * Forwards a seat result to the table view, or stores it while no view exists so state 25 can
     * replay it; only the latest stored result is kept.
     */
    public final synchronized void onSeatResult(int status, long minBuyIn, long maxBuyIn, byte seat) {
        if (currentView != null) {
            pendingSeatResult = false;
            ((GameConnection) currentView).onSeatResult(status, minBuyIn, maxBuyIn, seat);
            return;
        }
        // no table yet: keep the data until the table is shown
        pendingSeatResult = true;
        this.pendingStatus = status;
        this.pendingMinBuyIn = minBuyIn;
        this.pendingMaxBuyIn = maxBuyIn;
        this.pendingSeat = seat;
    }

    /**
     * The amount is narrowed to int; currentView must be a GameConnection here.
     */
    public final synchronized void onBuyInResult(int status, long amount) {
        ((GameConnection) currentView).onBuyInResult(status, (int) amount);
    }

    /**
     * Reads the full table list and shows it no sooner than 180 ms after the call; if parsing
     * takes 50 ms it then sleeps 130 ms. The sleep holds this object's lock, so callbacks wait
     * until the list is shown. State 22 marks parsing and 23 the shown list, which
     * handleCommandFailure and handleAlertResult check.
     */
    public final synchronized boolean readTableList(DataInputStream in) throws IOException {
        DisplayHolder.getInstance().setScreen(this);
        long startTime = System.currentTimeMillis() + 180L;
        tableView = new ListScreen();
        tableView.updateHeader(isRealMoney, selectedSeat, minBet, maxBet);
        state = 22;
        tableView.clearItems();
        tableView.showHidden = isOffline;
        short count;
        // A zero or negative count leaves the list empty.
        if ((count = in.readShort()) > 0) {
            for (int i = 0; i < count; i++) {
                // Field order must match the table list sent by the server, the same as in
                // readTableListUpdates.
                tableView.addItem(new Wager(in.readInt(), in.readByte(), in.readBoolean(), in.readUTF(),
                        in.readInt(), in.readInt(), in.readByte(), in.readByte(),
                        in.readInt(), in.readInt(), in.readLong()));
            }
        }
        state = 23;
        startTime = startTime - System.currentTimeMillis();
        if (startTime > 0L) {
            try {
                Thread.sleep(startTime);
            } catch (InterruptedException ie) {
            }
        }
        DisplayHolder.getInstance().setScreen(tableView);
        return true;
    }

    /**
     * Applies a list change in three sections, each led by a signed byte count: ids to remove, id
     * and status pairs to update, and new entries in the same field order as readTableList. The
     * list is redrawn only when some section was non-empty.
     */
    public final synchronized boolean readTableListUpdates(DataInputStream in) throws IOException {
        int removeCount = in.readByte();
        for (int i = 0; i < removeCount; i++) {
            int gameId = in.readInt();
            tableView.removeItem(gameId);
        }
        int updateCount = in.readByte();
        for (int i = 0; i < updateCount; i++) {
            int gameId = in.readInt();
            byte gameMode = in.readByte();
            tableView.updateItemStatus(gameId, gameMode);
        }
        int addCount = in.readByte();
        for (int i = 0; i < addCount; i++) {
            tableView.addItem(new Wager(in.readInt(), in.readByte(), in.readBoolean(), in.readUTF(),
                    in.readInt(), in.readInt(), in.readByte(), in.readByte(),
                    in.readInt(), in.readInt(), in.readLong()));
        }
        if (removeCount > 0 || updateCount > 0 || addCount > 0) {
            tableView.markDirty();
        }
        return true;
    }

    /**
     * Packet 107 carries table settings and is read at any time; every other packet goes to the
     * table view, and only while that view is on display, else false is returned without reading
     * it.
     */
    public final synchronized boolean handleServerPacket(int packetType, DataInputStream in) throws IOException {
        if (packetType == 107) {
            readServerSettings(in);
            return true;
        } else {
            if (DisplayHolder.getInstance().currentScreen != currentView) {
                return false;
            } else {
                return ((GameConnection) currentView).readCommand(packetType, in);
            }
        }
    }

    /**
     * Handles a failed connection by state. At a table (2) the controls reset and the disconnect
     * prompt opens on this screen; in the list states it does the same and sets reconnecting; in
     * the join and reconnect states it only shows the prompt. Elsewhere an alert takes its text
     * from errorCode (3, 6 and 7 have their own) and state 35 sends its OK back to the lobby.
     */
    public final synchronized void handleCommandFailure(int errorCode) {
        // Cleared first, so only the list states below leave it set.
        reconnecting = false;
        switch (state) {
            case 2:
                currentView.controls.state = 0;
                currentView.renderer.setMode(0);
                DisplayHolder.getInstance().setScreen(this);
                setDialog(confirmDialog);
                return;
            case 21:
            case 22:
            case 23:
            case 26:
                // Setting reconnecting makes readAccountInfo go back to the lobby after the
                // reconnect, instead of rejoining the table.
                reconnecting = true;
                DisplayHolder.getInstance().setScreen(this);
                setDialog(confirmDialog);
                return;
            case 24:
            case 25:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                setDialog(confirmDialog);
                return;
            default:
                StringBuffer message = StringTable.uiTexts[24];
                switch (errorCode) {
                    case 3:
                        message = StringTable.uiTexts[26];
                        break;
                    case 6:
                        message = StringTable.uiTexts[25];
                        break;
                    case 7:
                        message = StringTable.uiTexts[23];
                        break;
                }
                alertDialog.setCaption(message);
                DisplayHolder.getInstance().currentScreen.setDialog(alertDialog);
                state = 35;
                return;
        }
    }

    /**
     * A failure to open the target or to shut down shows the uiTexts[29] alert with a single OK
     * key.
     */
    public final void openUrl(String target, boolean confirm) {
        try {
            // When platformRequest returns true, the platform may need the MIDlet to exit before
            // it handles the request, so the app shuts down. With confirm set, the app exits after
            // the request in any case.
            boolean openSuccess = ((MIDlet) MobilePoker.getInstance()).platformRequest(target) || confirm;
            if (openSuccess) {
                MobilePoker.getInstance().destroyApp(true);
                ((MIDlet) MobilePoker.getInstance()).notifyDestroyed();
            }
        } catch (Exception e) {
            alertDialog.setCaption(StringTable.uiTexts[29]);
            alertDialog.leftText = null;
            alertDialog.rightText = StringTable.uiTexts[95];
            ((Widget) alertDialog).listener = this;
            DisplayHolder.getInstance().currentScreen.setDialog(alertDialog);
        }
    }

    /**
     * Reads HIGHSCORES in the order recordHighScore writes it: per type, five ranks of one score
     * int and five card ints, then two rows of seven stat ints, 74 ints in all. A short record
     * ends the reads part way with a caught exception, leaving the rest at zero; a missing or
     * old-version record leaves everything at zero.
     */
    private void loadHighScores() {
        try {
            byte[] data = loadRecord("HIGHSCORES");
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int t = 0; t < 2; t++) {
                    for (int i = 0; i < 5; i++) {
                        topScores[t][i] = dis.readInt();
                        for (int j = 0; j < 5; j++) {
                            topScoreHands[t][i][j] = dis.readInt();
                        }
                    }
                }
                for (int t = 0; t < 2; t++) {
                    for (int i = 0; i < 7; i++) {
                        gameStats[t][i] = dis.readInt();
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Fills wizardData from the 24 bytes of the wizard record, sign-extending each byte; a short
     * record raises an index error that is caught and resets every entry to 0. A missing record
     * keeps the current values.
     */
    public final void loadWizardData() {
        try {
            byte[] data = loadRecord("wizard");
            if (data != null) {
                int offset = 0;
                for (int i = 0; i < wizardData.length; i++) {
                    for (int j = 0; j < wizardData[0].length; j++) {
                        for (int k = 0; k < wizardData[0][0].length; k++) {
                            wizardData[i][j][k] = data[offset++];
                        }
                    }
                }
            }
        } catch (Exception e) {
            for (int i = 0; i < wizardData.length; i++) {
                for (int j = 0; j < wizardData[0].length; j++) {
                    for (int k = 0; k < wizardData[0][0].length; k++) {
                        wizardData[i][j][k] = 0;
                    }
                }
            }
        }
    }

    /**
     * Writes each entry as one byte, so only values from -128 to 127 come back unchanged.
     */
    public final void saveWizardData() {
        byte[] buf = new byte[wizardData.length * wizardData[0].length * wizardData[0][0].length];
        int offset = 0;
        for (int i = 0; i < wizardData.length; i++) {
            for (int j = 0; j < wizardData[0].length; j++) {
                for (int k = 0; k < wizardData[0][0].length; k++) {
                    buf[offset++] = (byte) wizardData[i][j][k];
                }
            }
        }
        saveRecord("wizard", buf);
    }

    /**
     * Writes the six counters in the order loadBankroll reads them; any failure is dropped.
     */
    public final void saveBankroll() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(wins);
            dos.writeInt(losses);
            dos.writeInt(buyIns);
            dos.writeInt(cashOuts);
            dos.writeInt(chipsWon);
            dos.writeInt(sessions);
            saveRecord("bblinda", baos.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * A missing or old-version record resets the counters to zero; a short record keeps the fields
     * read before the failure.
     */
    public final void loadBankroll() {
        try {
            byte[] data = loadRecord("bblinda");
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                wins = dis.readInt();
                losses = dis.readInt();
                buyIns = dis.readInt();
                cashOuts = dis.readInt();
                chipsWon = dis.readInt();
                sessions = dis.readInt();
            } else {
                wins = 0;
                losses = 0;
                buyIns = 0;
                cashOuts = 0;
                chipsWon = 0;
                sessions = 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the stored scores and zeroes the in-memory tables shown by the statistics screens.
     */
    public final void clearHighScores() {
        try {
            RecordStore.deleteRecordStore("HIGHSCORES");
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < 5; i++) {
                    topScores[t][i] = 0;
                    for (int j = 0; j < 5; j++) {
                        topScoreHands[t][i][j] = 0;
                    }
                }
            }
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < 7; i++) {
                    gameStats[t][i] = 0;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inserts rank into the sorted top five for online or offline play, shifting lower entries
     * down with their five cards. For scores 90, 70, 50, 30, 10 and rank 60, pos walks down past
     * 10, 30 and 50, moving each one slot, and stops at 70, giving 90, 70, 60, 50, 30. A rank not
     * above the fifth leaves pos at 5 and changes nothing; an equal score stays ahead of the new
     * one. cards needs five entries, and the whole record is rewritten on every call.
     */
    public final void recordHighScore(boolean newHigh, int rank, byte[] cards, boolean isOnline, boolean handWon, int foldStreet) {
        int typeIdx = isOnline ? 1 : 0;
        int modeIdx = isRealMoney ? 0 : 1;
        if (newHigh) {
            int pos = 5;
            while (pos > 0 && topScores[typeIdx][pos - 1] < rank) {
                if (pos < 5) {
                    topScores[typeIdx][pos] = topScores[typeIdx][pos - 1];
                    for (int j = 0; j < 5; j++) {
                        topScoreHands[typeIdx][pos][j] = topScoreHands[typeIdx][pos - 1][j];
                    }
                }
                pos--;
            }
            if (pos < 5) {
                topScores[typeIdx][pos] = rank;
                for (int j = 0; j < 5; j++) {
                    topScoreHands[typeIdx][pos][j] = cards[j];
                }
            }
        }
        // topScores is indexed by online (1) or offline (0), but gameStats is indexed by money type
        // (0 = real, 1 = play). Stats are counted only for online hands. Column 0 counts every
        // call, column 1 hands won, columns 2 to 5 folds on streets 2 to 5, and column 6 every
        // other hand.
        if (isOnline) {
            gameStats[modeIdx][0]++;
            if (handWon) {
                gameStats[modeIdx][1]++;
            }
            switch (foldStreet) {
                case 2:
                    gameStats[modeIdx][2]++;
                    break;
                case 3:
                    gameStats[modeIdx][3]++;
                    break;
                case 4:
                    gameStats[modeIdx][4]++;
                    break;
                case 5:
                    gameStats[modeIdx][5]++;
                    break;
                default:
                    gameStats[modeIdx][6]++;
                    break;
            }
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < 5; i++) {
                    dos.writeInt(topScores[t][i]);
                    for (int j = 0; j < 5; j++) {
                        dos.writeInt(topScoreHands[t][i][j]);
                    }
                }
            }
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < 7; i++) {
                    dos.writeInt(gameStats[t][i]);
                }
            }
            saveRecord("HIGHSCORES", baos.toByteArray());
        } catch (IOException ioe) {
        }
    }

    /**
     * Returns twenty entries from HAND_HISTORY, or twenty "-" entries when the record is missing.
     * An entry that cannot be read, for example past the end of a shorter record, stays null.
     */
    public final StringBuffer[] loadHandHistory() {
        StringBuffer entries[] = new StringBuffer[20];
        byte[] data = loadRecord("HAND_HISTORY");
        if (data != null) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < 20; i++) {
                try {
                    entries[i] = new StringBuffer(dis.readUTF());
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        } else {
            for (int i = 0; i < 20; i++) {
                entries[i] = new StringBuffer("-");
            }
        }
        return entries;
    }

    /**
     * With overwrite, writes the pending text as the first entry followed by the twenty stored
     * ones, so 21 entries are saved and loadHandHistory, reading twenty, drops the oldest. Without
     * it, the text is appended to the first entry after a newline. Null entries become "-" only in
     * the overwrite branch, and the pending text is cleared after saving.
     */
    public final boolean saveHandHistory(boolean overwrite) {
        if (handHistoryText != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            StringBuffer entries[] = loadHandHistory();
            try {
                if (overwrite) {
                    dos.writeUTF(handHistoryText.toString());
                    for (int i = 0; i < 20; i++) {
                        if (entries[i] != null) {
                            dos.writeUTF(entries[i].toString());
                        } else {
                            dos.writeUTF("-");
                        }
                    }
                } else {
                    entries[0].append('\n');
                    entries[0].append(handHistoryText);
                    for (int i = 0; i < 20; i++) {
                        if (entries[i] != null) {
                            dos.writeUTF(entries[i].toString());
                        }
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            saveRecord("HAND_HISTORY", baos.toByteArray());
            handHistoryText.setLength(0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null text just clears the pending text.
     */
    public final void setHandHistoryText(String text) {
        if (text != null) {
            handHistoryText.setLength(0);
            handHistoryText.append(text);
        } else {
            handHistoryText.setLength(0);
        }
    }

    /**
     * Must run after StringTable.loadUiTexts, as it does in the startup step.
     */
    private void loadCardNames() {
        cardNames[0] = StringTable.uiTexts[3];
        cardNames[1] = StringTable.uiTexts[14];
        cardNames[2] = StringTable.uiTexts[16];
        cardNames[3] = StringTable.uiTexts[17];
        cardNames[4] = StringTable.uiTexts[18];
        cardNames[5] = StringTable.uiTexts[19];
        cardNames[6] = StringTable.uiTexts[20];
        cardNames[7] = StringTable.uiTexts[21];
        cardNames[8] = StringTable.uiTexts[22];
        cardNames[9] = StringTable.uiTexts[4];
        cardNames[10] = StringTable.uiTexts[5];
        cardNames[11] = StringTable.uiTexts[6];
        cardNames[12] = StringTable.uiTexts[7];
        cardNames[13] = StringTable.uiTexts[8];
        cardNames[14] = StringTable.uiTexts[9];
        cardNames[15] = StringTable.uiTexts[10];
        cardNames[16] = StringTable.uiTexts[11];
        cardNames[17] = StringTable.uiTexts[12];
        cardNames[18] = StringTable.uiTexts[13];
        cardNames[19] = StringTable.uiTexts[15];
    }

    /**
     * Draws a card of index 0 to 51 (suit = index / 13) on background frame 2 when face down, else
     * 1; negative indexes draw nothing. With optionFlags[1] the rank frame is the index and the
     * suit frame 52 plus the suit. Otherwise rank frames start at 39 for suits 0 and 3 and at 26
     * for suits 1 and 2, and suits rotate by two: card 5 (suit 0) uses rank frame 44 and suit
     * frame 56. faceDown only changes the background.
     */
    public final void paintCard(int cardIdx, int x, int y, boolean faceDown, Graphics g) {
        if (cardIdx >= 0) {
            inGameGfx.frameIndex = faceDown ? 2 : 1;
            inGameGfx.drawFrame(x, y, g);
            int cardFrame;
            int suitFrame;
            if (optionFlags[1]) {
                cardFrame = cardIdx;
                suitFrame = 52 + (cardIdx / 13);
            } else {
                int suit = cardIdx / 13;
                cardFrame = (cardIdx % 13) + ((suit == 0 || suit == 3) ? 39 : 26);
                int spFrame = (suit + 2) & 0x3;
                suitFrame = 54 + spFrame;
            }
            cardSprite.setFrame(cardFrame);
            ((Layer) cardSprite).setPosition(x + 2, y + 2);
            cardSprite.paint(g);
            cardSprite.setFrame(suitFrame);
            ((Layer) cardSprite).setPosition(x + 9, y + 15);
            cardSprite.paint(g);
        }
    }

    /**
     * Same frame choice as paintCard at a fixed column: active cards at x 99 on frame 26 (24 if
     * dim), others at x 80 on frame 25 (23 if dim). The suit sits one pixel lower and seven pixels
     * left of where paintCard puts it, and negative indexes are not checked.
     */
    public final void paintBetCard(int cardIdx, int y, boolean active, boolean dim, Graphics g) {
        int frameNum;
        int x;
        if (active) {
            if (dim) {
                frameNum = 24;
            } else {
                frameNum = 26;
            }
            x = 99;
        } else {
            if (dim) {
                frameNum = 23;
            } else {
                frameNum = 25;
            }
            x = 80;
        }
        inGameGfx.frameIndex = frameNum;
        inGameGfx.drawFrame(x, y, g);
        int cardFrame;
        int suitFrame;
        if (optionFlags[1]) {
            cardFrame = cardIdx;
            suitFrame = 52 + (cardIdx / 13);
        } else {
            int suit = cardIdx / 13;
            cardFrame = (cardIdx % 13) + ((suit == 0 || suit == 3) ? 39 : 26);
            suitFrame = ((suit + 2) & 0x3) + 54;
        }
        cardSprite.setFrame(cardFrame);
        ((Layer) cardSprite).setPosition(x + 2, y + 2);
        cardSprite.paint(g);
        cardSprite.setFrame(suitFrame);
        ((Layer) cardSprite).setPosition(x + 2, y + 15 + 1);
        cardSprite.paint(g);
    }

    /**
     * Updates one of four byte counters in the record named by idx; result must be 0 to 3. Mode 1
     * counts down: a zero or positive value becomes -1, then each call subtracts one until -100.
     * Any other mode is stored when the slot is 0 or holds a larger value: from 0, mode 7 stores
     * 7, a later 4 replaces it and a later 9 does not.
     */
    public static final void recordResult(int mode, int result, int idx) {
        byte[] data = loadRecord(statsRecordNames[idx]);
        byte[] stats = new byte[4];
        if (data != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < 4; i++) {
                    stats[i] = dis.readByte();
                }
                dis.close();
                bais.close();
            } catch (IOException ioe) {
            }
        } else {
            for (int i = 0; i < 4; i++) {
                stats[i] = 0;
            }
        }
        if (mode == 1) {
            if (stats[result] >= 0) {
                stats[result] = -1;
            } else if (stats[result] > -100) {
                stats[result]--;
            }
        } else {
            if (stats[result] > mode || stats[result] == 0) {
                stats[result] = (byte) mode;
            }
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < 4; i++) {
                dos.write(stats[i]);
            }
            saveRecord(statsRecordNames[idx], baos.toByteArray());
            baos.close();
            dos.close();
        } catch (IOException ioe) {
        }
    }

    /**
     * A missing or old-version record gives four zero bytes, the same as a stats record never
     * written to.
     */
    private byte[] loadStatRecord(int idx) {
        byte[] data = loadRecord(statsRecordNames[idx]);
        if (data != null) {
            return data;
        } else {
            return new byte[4];
        }
    }

    /**
     * Restores the display mode and table id written by saveBalance, in that order.
     */
    public final void loadBalance() {
        try {
            byte[] data = loadRecord(tableTypeKey);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            DisplayMode.setState(dis.readInt());
            pendingTableId = dis.readInt();
        } catch (IOException ioe) {
        }
    }

    /**
     * Stores the current display mode and tableId for resuming an offline game.
     */
    public static final void saveBalance(int tableId) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(DisplayMode.getState());
            dos.writeInt(tableId);
            saveRecord(tableTypeKey, baos.toByteArray());
        } catch (IOException ioe) {
        }
    }

    /**
     * Replaces the whole store: deletes it (a missing store is fine, any other failure aborts the
     * save), then writes a single record holding the version as UTF followed by data. Write errors
     * are dropped, and the store is closed whenever it was opened.
     */
    public static final void saveRecord(String name, byte[] data) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException nfe) {
        } catch (RecordStoreException rse) {
            return;
        }
        RecordStore store = null;
        try {
            String version = getVersion().toString();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length + version.length());
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(version);
            dos.write(data);
            byte[] buf = baos.toByteArray();
            store = RecordStore.openRecordStore(name, true);
            store.addRecord(buf, 0, buf.length);
        } catch (Exception e) {
        } finally {
            if (store != null) {
                closeStore(store);
            }
        }
    }

    /**
     * MIDP counts opens of a record store and keeps it open until it has been closed as many
     * times, so the loop closes until the store reports it is not open.
     */
    private static void closeStore(RecordStore store) {
        try {
            while (true) {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException rsnoe) {
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Reads the first record of the store and strips the version stamp; returns null when the
     * store is missing, empty, unreadable or stamped by another version. A store is never created
     * here.
     */
    public static final byte[] loadRecord(String name) {
        RecordStore store = null;
        RecordEnumeration recEnum = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            recEnum = store.enumerateRecords(null, null, false);
            byte[] buf = recEnum.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream dis = new DataInputStream(bais);
            String version = dis.readUTF();
            byte[] data = new byte[dis.available()];
            if (!version.equals(getVersion().toString())) {
                data = null;
                return data;
            } else {
                // available gives every byte left in the byte-array stream, so one read takes the
                // rest of the record.
                dis.read(data);
                return data;
            }
        } catch (RecordStoreNotFoundException nfe) {
            byte[] data = null;
            return data;
        } catch (Exception e) {
            byte[] data = null;
            return data;
        } finally {
            if (store != null) {
                closeStore(store);
            }
            if (recEnum != null) {
                recEnum.destroy();
            }
        }
    }

    /**
     * A load failure is raised as a RuntimeException naming the path, so a missing asset stops
     * startup.
     */
    public static final SpriteSheet loadGfx(String path) {
        InputStream in = null;
        try {
            in = openResource(path);
            SpriteSheet sheet = new SpriteSheet(new DataInputStream(in));
            return sheet;
        } catch (IOException ioe) {
            throw new RuntimeException(new StringBuffer().append("loadGFX(): ").append(path).toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same pattern for PNG images.
     */
    public static final Image loadImage2(String path) {
        InputStream in = null;
        try {
            in = openResource(path);
            Image img = Image.createImage(in);
            return img;
        } catch (IOException ioe) {
            throw new RuntimeException(new StringBuffer().append("loadImage(): ").append(path).toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Font files come from the locale pack when they are not found in the jar.
     */
    public static final BitmapFont loadFont2(String path, SpriteSheet gfx, int idx, boolean flag) {
        InputStream in = null;
        try {
            in = openLocaleResource(path);
            BitmapFont font = new BitmapFont(in, gfx, idx, flag);
            return font;
        } catch (IOException ioe) {
            throw new RuntimeException(new StringBuffer().append("loadFont(): ").append(path).toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads localized strings: a short count, then per string a short length and that many chars.
     * A backslash escapes the next char, \n becoming a newline, and the length counts both chars:
     * a length of 4 holding a, \, n, b yields three chars. A backslash in the last position is
     * kept as is.
     */
    public static final StringBuffer[] loadTexts2(String path) {
        InputStream in = null;
        try {
            in = openLocaleResource(path);
            DataInputStream dis = new DataInputStream(in);
            short count = dis.readShort();
            StringBuffer results[] = new StringBuffer[count];
            for (int i = 0; i < count; i++) {
                short length = dis.readShort();
                results[i] = new StringBuffer(length);
                for (int j = 0; j < length; j++) {
                    char c = dis.readChar();
                    if (c == '\\' && j < length - 1) {
                        c = dis.readChar();
                        j++;
                        if (c == 'n') {
                            results[i].append('\n');
                        } else {
                            results[i].append(c);
                        }
                    } else {
                        results[i].append(c);
                    }
                }
            }
            return results;
        } catch (IOException ioe) {
            throw new RuntimeException(new StringBuffer().append("loadTexts(): ").append(path).toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads key and value string pairs; only keys 4, 5 and 8 are stored, the others are read and
     * dropped. A non-numeric key, or a non-numeric value for key 5 or 8, throws
     * NumberFormatException out of the loader.
     */
    private void loadAggregateInfo2(String path) {
        InputStream in = null;
        try {
            in = openResource(path);
            DataInputStream dis = new DataInputStream(in);
            short count = dis.readShort();
            StringBuffer keys = null;
            StringBuffer values = null;
            for (int i = 0; i < count; i++) {
                short keyLen = dis.readShort();
                keys = new StringBuffer(keyLen);
                for (int j = 0; j < keyLen; j++) {
                    keys.append(dis.readChar());
                }
                short valLen = dis.readShort();
                values = new StringBuffer(valLen);
                for (int j = 0; j < valLen; j++) {
                    values.append(dis.readChar());
                }
                int key = Integer.parseInt(keys.toString());
                switch (key) {
                    case 1:
                        values.toString().equals("true");
                        break;
                    case 2:
                        values.toString();
                        break;
                    case 3:
                        values.toString();
                        break;
                    case 4:
                        appName = values.toString();
                        break;
                    case 5:
                        locale = Integer.parseInt(values.toString());
                        break;
                    case 6:
                        values.toString().equals("true");
                        break;
                    case 7:
                        values.toString();
                        break;
                    case 8:
                        buildNumber = Integer.parseInt(values.toString());
                        break;
                    case 9:
                        values.toString();
                        break;
                }
            }
        } catch (IOException ioe) {
            throw new RuntimeException(new StringBuffer().append("loadAggregateInfo(): ").append(path).toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Each entry is a hex string parsed base 16, so 336699 becomes 3368601; values above 7FFFFFFF
     * throw NumberFormatException.
     */
    private int[] loadColors2(String path) {
        InputStream in = null;
        try {
            in = openResource(path);
            DataInputStream dis = new DataInputStream(in);
            short count = dis.readShort();
            StringBuffer hexStrings[] = new StringBuffer[count];
            int values[] = new int[count];
            for (int i = 0; i < count; i++) {
                short length = dis.readShort();
                hexStrings[i] = new StringBuffer(length);
                for (int j = 0; j < length; j++) {
                    char c = dis.readChar();
                    hexStrings[i].append(c);
                }
                values[i] = Integer.valueOf(hexStrings[i].toString(), 16).intValue();
            }
            return values;
        } catch (IOException ioe) {
            throw new RuntimeException(new StringBuffer().append("loadColors(): ").append(path).toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Tries the file at the jar root first and otherwise reads it from /res.pak through
     * PakInputStream.
     */
    private static InputStream openResource(String path) {
        try {
            InputStream in = instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString());
            if (in != null) {
                return in;
            } else {
                InputStream packIn = instance.getClass().getResourceAsStream("/res.pak");
                return new PakInputStream(packIn, path);
            }
        } catch (IOException ioe) {
            throw new RuntimeException(new StringBuffer().append("getResource(): ").append(path).toString());
        }
    }

    /**
     * Same lookup with /res_locale.pak for localized fonts and texts.
     */
    private static InputStream openLocaleResource(String path) {
        try {
            InputStream in = instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString());
            if (in != null) {
                return in;
            } else {
                InputStream packIn = instance.getClass().getResourceAsStream("/res_locale.pak");
                return new PakInputStream(packIn, path);
            }
        } catch (IOException ioe) {
            throw new RuntimeException(new StringBuffer().append("getResource(): ").append(path).toString());
        }
    }

    /**
     * Handles a lobby choice by state. 50: the first entry is real-money online play, the second
     * opens 51. 51: the first is play-money online, the second goes offline, resuming a save if
     * one exists or else starting the offline wizard in 54. 52: picks wizard mode 0 or 1 from the
     * index. 53 and 54 answer the current wizard step.
     */
    public final void handleInput(int index) {
        switch (state) {
            case 50:
                if (index == 0) {
                    isRealMoney = true;
                    onlineMode = true;
                    tryJoinTable();
                } else {
                    mainPanel.viewMode = 2;
                    state = 51;
                    updateView();
                }
                return;
            case 51:
                if (index == 0) {
                    isRealMoney = false;
                    onlineMode = true;
                    tryJoinTable();
                } else {
                    onlineMode = false;
                    isRealMoney = false;
                    if (!tryResumeOffline()) {
                        setupSelectionMenu(2);
                        state = 54;
                        updateView();
                    }
                }
                return;
            case 52:
                if (index == 0) {
                    freshStart = true;
                    buyIns++;
                } else {
                    freshStart = false;
                    cashOuts++;
                }
                setupSelectionMenu(index);
                mainPanel.viewMode = 2;
                state = 53;
                updateView();
                return;
            case 53:
                // type is the step being answered, read before select moves the wizard on.
                int value = optionList.valueAt(index);
                int type = optionList.getStepType();
                mainPanel.viewMode = 2;
                optionList.select(index);
                if (type == 2) {
                    selectedSeat = index;
                } else {
                    if (type == 4) {
                        selectedBet = value;
                    }
                }
                // Type 5 is the last online step: value is a payout row from updateView, so its
                // limits go out with the join request or the table search.
                if (type == 5) {
                    // Saves the answers up to and including this step for the current money type
                    // and mode.
                    for (int i = 0; i <= optionList.step; i++) {
                        wizardData[isRealMoney ? 1 : 0][wizardMode][i] = optionList.selectionAt(i);
                    }
                    saveWizardData();
                    if (isHeadsup) {
                        sendPacket(isRealMoney, selectedSeat, payouts[0][value], payouts[1][value], true);
                        minBet = payouts[0][value];
                        maxBet = payouts[1][value];
                    } else {
                        connection.findTable(selectedSeat, isRealMoney ? 1 : 0, selectedBet, payouts[0][value], payouts[1][value]);
                        minBet = payouts[0][value];
                        maxBet = payouts[1][value];
                    }
                } else {
                    updateView();
                }
                return;
            case 54:
                value = optionList.valueAt(index);
                // Type 6 is the last offline step; its index becomes the offline table id, and
                // state 38 starts the game after disconnecting.
                if ((type = optionList.getStepType()) == 6) {
                    connection.disconnect();
                    savedTableId = index;
                    pendingTableId = index;
                    DisplayHolder.getInstance().setScreen(this);
                    freshStart = true;
                    restoreRequested = false;
                    state = 38;
                } else {
                    // The size step offers 10 and 2: 10 picks the full table, 2 heads-up.
                    if (value == 10) {
                        DisplayMode.setState(DisplayMode.STATE_NONE);
                    } else {
                        DisplayMode.setState(DisplayMode.STATE_ACTIVE);
                    }
                    optionList.select(index);
                    updateView();
                }
                return;
            default:
                return;
        }
    }

    /**
     * In a wizard state, steps back one step, or at the first step returns to the lobby top.
     */
    public final void cancelAction() {
        if (state == 53 || state == 52 || state == 54) {
            if (optionList != null && optionList.step > 0) {
                mainPanel.viewMode = 2;
                optionList.back();
                updateView();
            } else {
                state = 50;
                updateView();
            }
        }
    }

    /**
     * At the top level exits the app; 51 goes back to 50; wizard states step back through
     * cancelAction and return without the reset below.
     */
    public final void handleBack() {
        switch (state) {
            case 50:
                MobilePoker.getInstance().exitApp();
                break;
            case 51:
                break;
            case 52:
            case 53:
            case 54:
                cancelAction();
            default:
                return;
        }
        state = 50;
        updateView();
    }

    /**
     * Runs a lobby menu item by the ids set in buildLobbyMenu: 3 returns to the top, 4 acts on the
     * selection, 20 to 26 open help sections, 30 and 31 copy check marks into optionFlags, 42
     * clears scores, and 50 to 62 open score and stats views on listPanel, passing it the current
     * state.
     */
    public final void handleMenuCommand(int id) {
        switch (id) {
            case 3:
                state = 50;
                updateView();
                return;
            case 4:
                mainPanel.viewMode = 0;
                handleInput(mainPanel.selectedIndex);
                return;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                mainPanel.viewMode = 0;
                listPanel.showHelp(state, id - 20);
                DisplayHolder.getInstance().setScreen(listPanel);
                return;
            case 30:
                optionFlags[2] = mainPanel.menu.isCheckedById(30);
                return;
            case 31:
                optionFlags[0] = mainPanel.menu.isCheckedById(31);
                return;
            case 42:
                mainPanel.viewMode = 0;
                clearHighScores();
                return;
            case 50:
                mainPanel.viewMode = 0;
                listPanel.showTable(state, StringTable.uiTexts[108], topScoreHands[1], topScores[1]);
                DisplayHolder.getInstance().setScreen(listPanel);
                return;
            case 51:
                mainPanel.viewMode = 0;
                listPanel.showStats(state, StringTable.uiTexts[110], gameStats[0]);
                DisplayHolder.getInstance().setScreen(listPanel);
                return;
            case 52:
                mainPanel.viewMode = 0;
                listPanel.showStats(state, StringTable.uiTexts[109], gameStats[1]);
                DisplayHolder.getInstance().setScreen(listPanel);
                return;
            case 53:
                mainPanel.viewMode = 0;
                listPanel.showSummary(state);
                DisplayHolder.getInstance().setScreen(listPanel);
                return;
            case 60:
                mainPanel.viewMode = 0;
                listPanel.showTable(state, StringTable.uiTexts[107], topScoreHands[0], topScores[0]);
                DisplayHolder.getInstance().setScreen(listPanel);
                return;
            case 61:
                mainPanel.viewMode = 0;
                listPanel.showResult(state, loadStatRecord(0));
                DisplayHolder.getInstance().setScreen(listPanel);
                return;
            case 62:
                mainPanel.viewMode = 0;
                listPanel.showResult(state, loadStatRecord(1));
                DisplayHolder.getInstance().setScreen(listPanel);
                return;
        }
    }

    /**
     * Refills mainPanel for the current state: fixed pairs of items and descriptions at 50 to 52,
     * and in 53 and 54 the options of the current wizard step.
     */
    private void updateView() {
        StringBuffer labels[] = {StringTable.uiTexts[90], StringTable.uiTexts[88], StringTable.uiTexts[89], StringTable.uiTexts[87]};
        mainPanel.reset();
        switch (state) {
            case 50:
                mainPanel.menu.setVisibleById(3, false);
                StringBuffer titles[] = new StringBuffer[2];
                titles[0] = StringTable.uiTexts[74];
                titles[1] = StringTable.uiTexts[72];
                mainPanel.setItems(titles);
                StringBuffer descriptions[] = new StringBuffer[2];
                descriptions[0] = StringTable.uiTexts[75];
                descriptions[1] = StringTable.uiTexts[73];
                mainPanel.setBody(descriptions, true);
                mainPanel.footerText = StringTable.uiTexts[30];
                mainPanel.layout();
                break;
            case 51:
                mainPanel.menu.setVisibleById(3, true);
                titles = new StringBuffer[2];
                titles[0] = StringTable.uiTexts[78];
                titles[1] = StringTable.uiTexts[76];
                mainPanel.setItems(titles);
                descriptions = new StringBuffer[2];
                descriptions[0] = StringTable.uiTexts[79];
                descriptions[1] = StringTable.uiTexts[77];
                mainPanel.setBody(descriptions, true);
                mainPanel.footerText = StringTable.uiTexts[1];
                mainPanel.layout();
                break;
            case 52:
                mainPanel.menu.setVisibleById(3, true);
                titles = new StringBuffer[2];
                titles[0] = StringTable.uiTexts[85];
                titles[1] = StringTable.uiTexts[36];
                descriptions = new StringBuffer[2];
                descriptions[0] = StringTable.uiTexts[86];
                descriptions[1] = StringTable.uiTexts[37];
                mainPanel.setItems(titles);
                mainPanel.setBody(descriptions, true);
                mainPanel.footerText = StringTable.uiTexts[1];
                mainPanel.layout();
                break;
            case 53:
                mainPanel.footerText = StringTable.uiTexts[1];
                StringBuffer playNames[];
                StringBuffer monNames[];
                int optMap[];
                switch (optionList.getStepType()) {
                    case 2:
                        playNames = new StringBuffer[3];
                        playNames[0] = StringTable.uiTexts[31];
                        playNames[1] = StringTable.uiTexts[67];
                        playNames[2] = StringTable.uiTexts[83];
                        monNames = new StringBuffer[3];
                        monNames[0] = StringTable.uiTexts[32];
                        monNames[1] = StringTable.uiTexts[68];
                        monNames[2] = StringTable.uiTexts[84];
                        optionList.setOptions(playNames, monNames);
                        optionList.attach(mainPanel);
                        break;
                    case 4:
                        // The OR of the size masks of every row for this money type and seat gives
                        // the sizes on offer; the loop counts its set bits.
                        int mask = 0;
                        for (int i = 0; i < recordCount; i++) {
                            mask |= payoutTable[i][isRealMoney ? 1 : 0][selectedSeat];
                        }
                        int count = 0;
                        int bitTest = mask;
                        while (bitTest != 0) {
                            if ((bitTest & 1) != 0) {
                                count++;
                            }
                            bitTest /= 2;
                        }
                        playNames = new StringBuffer[count];
                        monNames = new StringBuffer[count];
                        optMap = new int[count];
                        int tableSize = 2;
                        // Options fill from the end, so larger sizes come first: a mask of 9
                        // (sizes 2 and 5) gives 5 at index 0 and 2 at index 1. Size 2 is labeled
                        // uiTexts[34], other sizes by uiTexts[104] with the size filled in.
                        while (mask > 0) {
                            if ((mask & 1) > 0) {
                                playNames[--count] = new StringBuffer(2);
                                monNames[count] = new StringBuffer(20);
                                playNames[count].append(tableSize);
                                optMap[count] = tableSize;
                                if (tableSize != 2) {
                                    monNames[count] = BitmapFont.format(StringTable.uiTexts[104], new StringBuffer[]{playNames[count]});
                                } else {
                                    monNames[count] = StringTable.uiTexts[34];
                                }
                            }
                            mask /= 2;
                            tableSize++;
                        }
                        optionList.setOptions(playNames, monNames);
                        optionList.setValues(optMap);
                        optionList.attach(mainPanel);
                        break;
                    case 5:
                        // Lists rows whose mask has the bit for selectedBet (10 gives 1 << 8 =
                        // 256) as min-max ranges; optMap keeps the row so handleInput receives a
                        // payout row. Every option shares one balance line.
                        count = 0;
                        int betBit = 1 << (selectedBet - 2);
                        for (int row = 0; row < recordCount; row++) {
                            if ((payoutTable[row][isRealMoney ? 1 : 0][selectedSeat] & betBit) == betBit) {
                                count++;
                            }
                        }
                        StringBuffer betOpts[] = new StringBuffer[count];
                        int betIdx = 0;
                        optMap = new int[count];
                        for (int row = 0; row < recordCount; row++) {
                            if ((payoutTable[row][isRealMoney ? 1 : 0][selectedSeat] & betBit) == betBit) {
                                betOpts[betIdx] = new StringBuffer(12);
                                betOpts[betIdx].append(formatMoney(payouts[0][row]));
                                betOpts[betIdx].append('-');
                                betOpts[betIdx].append(formatMoney(payouts[1][row]));
                                optMap[betIdx] = row;
                                betIdx++;
                            }
                        }
                        StringBuffer balStr = new StringBuffer("Current balance: ");
                        balStr.append(formatMoney(isRealMoney ? realBalance : playBalance));
                        monNames = new StringBuffer[betIdx];
                        for (int i = 0; i < betIdx; i++) {
                            monNames[i] = balStr;
                        }
                        optionList.setOptions(betOpts, monNames);
                        optionList.setValues(optMap);
                        optionList.attach(mainPanel);
                        break;
                }
                break;
            case 54:
                mainPanel.footerText = StringTable.uiTexts[1];
                switch (optionList.getStepType()) {
                    // Offline size step: a full table of 10 or heads-up with 2, matching
                    // handleInput's check on 10.
                    case 4:
                        StringBuffer seats[] = new StringBuffer[2];
                        seats[0] = new StringBuffer("10");
                        seats[1] = new StringBuffer("2");
                        monNames = new StringBuffer[2];
                        monNames[0] = new StringBuffer("Full table");
                        monNames[1] = StringTable.uiTexts[34];
                        int bots[] = new int[2];
                        bots[0] = 10;
                        bots[1] = 2;
                        optionList.setOptions(seats, monNames);
                        optionList.setValues(bots);
                        optionList.attach(mainPanel);
                        break;
                    // Offline difficulty step; its values are 0 to 3.
                    case 6:
                        seats = new StringBuffer[4];
                        seats[0] = StringTable.uiTexts[118];
                        seats[1] = StringTable.uiTexts[119];
                        seats[2] = StringTable.uiTexts[120];
                        seats[3] = StringTable.uiTexts[121];
                        monNames = new StringBuffer[4];
                        monNames[0] = new StringBuffer("Beginner level");
                        monNames[1] = new StringBuffer("Intermediate level");
                        monNames[2] = new StringBuffer("Fairly smart");
                        monNames[3] = new StringBuffer("Smarter than you");
                        int levels[] = new int[4];
                        levels[0] = 0;
                        levels[1] = 1;
                        levels[2] = 2;
                        levels[3] = 3;
                        optionList.setOptions(seats, monNames);
                        optionList.setValues(levels);
                        optionList.attach(mainPanel);
                        break;
                }
                break;
        }
    }

    /**
     * Builds the wizard for a mode: 0 asks seat then stakes and is heads-up at size 10; 1 asks
     * seat, table size and stakes; any other mode (offline) asks size then difficulty and leaves
     * isHeadsup as it was. It then restores the saved answers for this mode and money type.
     */
    private void setupSelectionMenu(int mode) {
        wizardMode = mode;
        if (mode == 0) {
            int types[] = new int[2];
            types[0] = 2;
            types[1] = 5;
            isHeadsup = true;
            selectedBet = 10;
            StringBuffer playNames[] = new StringBuffer[2];
            playNames[0] = StringTable.uiTexts[35];
            playNames[1] = StringTable.uiTexts[100];
            StringBuffer monNames[] = new StringBuffer[2];
            monNames[0] = StringTable.uiTexts[35];
            monNames[1] = StringTable.uiTexts[100];
            optionList = new SetupWizard(playNames, monNames);
            optionList.stepTypes = types;
        } else {
            if (mode == 1) {
                int types[] = new int[3];
                types[0] = 2;
                types[1] = 4;
                types[2] = 5;
                isHeadsup = false;
                StringBuffer playNames[] = new StringBuffer[3];
                playNames[0] = StringTable.uiTexts[35];
                playNames[1] = StringTable.uiTexts[69];
                playNames[2] = StringTable.uiTexts[100];
                StringBuffer monNames[] = new StringBuffer[3];
                monNames[0] = StringTable.uiTexts[35];
                monNames[1] = StringTable.uiTexts[70];
                monNames[2] = StringTable.uiTexts[100];
                optionList = new SetupWizard(playNames, monNames);
                optionList.stepTypes = types;
            } else {
                int types[] = new int[2];
                types[0] = 4;
                types[1] = 6;
                StringBuffer playNames[] = new StringBuffer[2];
                playNames[0] = StringTable.uiTexts[69];
                playNames[1] = StringTable.uiTexts[92];
                StringBuffer monNames[] = new StringBuffer[2];
                monNames[0] = StringTable.uiTexts[70];
                monNames[1] = StringTable.uiTexts[92];
                optionList = new SetupWizard(playNames, monNames);
                optionList.stepTypes = types;
            }
        }
        loadWizardData();
        optionList.setSelections(wizardData[isRealMoney ? 1 : 0][wizardMode]);
    }

    /**
     * Shows the current wizard step on mainPanel in state 53.
     */
    public final void showBetChoices() {
        state = 53;
        updateView();
        mainPanel.show();
    }

    /**
     * Reads packet 107: an int table id, then byte game mode, money flag and seat count; a read
     * error keeps the fields read so far.
     */
    private void readServerSettings(DataInputStream in) {
        try {
            tableId = in.readInt();
            gameMode = in.readByte();
            isRealMoney = in.readByte() != 0;
            seatCount = in.readByte();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the 12-byte join request: opcode 242, money and seat bytes, both limits as ints and
     * the flag, then sends it a byte at a time and flushes. Errors are dropped.
     */
    private void sendPacket(boolean isRealMoney, int seat, int minBet, int maxBet, boolean flag) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.write(242);
            dos.write(isRealMoney ? 1 : 0);
            dos.write(seat);
            dos.writeInt(minBet);
            dos.writeInt(maxBet);
            dos.writeBoolean(flag);
            byte[] buf = baos.toByteArray();
            for (int k = 0; k < buf.length; k++) {
                connection.write(buf[k]);
            }
            connection.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Sends the one-byte command 6; errors are dropped.
     */
    public final void sendSitOut() {
        try {
            connection.write(6);
            connection.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Like formatAmount but with a dollar sign and a leading zero below one: 5 gives $0.05, 50
     * gives $0.50, 1250 gives $12.50 and 300 gives $3.
     */
    public static final StringBuffer formatMoney(int amount) {
        StringBuffer buf = new StringBuffer(8);
        buf.append('$');
        if (amount % 100 == 0) {
            buf.append(amount / 100);
        } else {
            if (amount < 100) {
                buf.append('0');
                if (amount < 10) {
                    buf.append('0');
                }
            }
            buf.append(amount);
            buf.insert(buf.length() - 2, '.');
        }
        return buf;
    }

    /**
     * Sends opcode 212 and one UTF string: the platform property, a fixed device tag and the six
     * counters separated by semicolons. Here sessions comes before chipsWon, unlike in the bblinda
     * record.
     */
    private void sendClientInfo() {
        try {
            String info = "";
            info = info + System.getProperty("microedition.platform");
            info = info + ";samsung_d600";
            info = info + ";" + wins;
            info = info + ";" + losses;
            info = info + ";" + buyIns;
            info = info + ";" + cashOuts;
            info = info + ";" + sessions;
            info = info + ";" + chipsWon;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.write(212);
            dos.writeUTF(info);
            byte[] buf = baos.toByteArray();
            for (int k = 0; k < buf.length; k++) {
                connection.write(buf[k]);
            }
            connection.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Sets screenId directly as the state and shows screen, marking mainPanel for redraw when it
     * is the target.
     */
    public final void setScreen(int screenId, Screen screen) {
        state = screenId;
        if (screen.equals(mainPanel)) {
            mainPanel.markForRedraw();
        }
        DisplayHolder.getInstance().setScreen(screen);
    }
}
