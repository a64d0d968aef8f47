/*
 * Builds and runs a form-style screen from a short list of entries stacked top to bottom. Each
 * show method calls reset, records where to return, then adds entries whose y positions accumulate
 * in nextY; update draws each entry by its type under a title and above a tiled bottom bar.
 * onKeyPressed moves the selection among selectable entries, scrolls paged or long text, flips
 * help pages, hands input fields to a TextBox, and on the soft keys goes back to the saved screen.
 * commandAction copies TextBox text back into the selected entry. setFonts must run before any
 * show method, since reset reads the header font's line height.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MenuScreen2 extends Screen implements ActionListener, CommandListener {

    /**
     * Modes decide how keys behave: only MODE_HELP and MODE_LONGTEXT scroll on up/down, only
     * MODE_HELP flips pages on left/right, and only MODE_LOGIN acts on the -6 soft key.
     */
    private static final int MODE_LOGIN = 0;
    private static final int MODE_HELP = 1;
    private static final int MODE_LONGTEXT = 2;
    private static final int MODE_ROWTABLE = 3;
    private static final int MODE_TABLE = 4;

    /**
     * Type codes are stored per entry and switched on in update; the select key reacts only to
     * TYPE_INPUT and TYPE_RADIO.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_INPUT = 1;
    private static final int TYPE_TEXT = 2;
    private static final int TYPE_PAGEDTEXT = 5;
    private static final int TYPE_LONGTEXT = 6;
    private static final int TYPE_RADIO = 4;
    private static final int TYPE_ROWTABLE = 7;
    private static final int TYPE_LINE = 8;

    /**
     * MAX_ITEMS sizes every per-entry array and addEntry does no bounds check, so an eleventh
     * entry on one screen throws ArrayIndexOutOfBoundsException. TOP_PADDING plus the header
     * font's line height gives the first entry's y.
     */
    private static final int MAX_ITEMS = 10;
    private static final int MAX_NAME_LENGTH = 20;
    private static final int ITEM_PADDING = 4;
    private static final int TOP_PADDING = 9;

    private SpriteSheet iconSet;
    private BitmapFont headerFont;
    private BitmapFont textFont;
    private BitmapFont maskFont;

    /**
     * Height of icon frame 2, the bottom bar tile; layout treats 208 minus this as the bottom of
     * the usable area.
     */
    private int bottomBarHeight;
    /**
     * lastKey and previousKey together drop repeated presses of a held key; onKeyReleased clears
     * lastKey so the next press of the same key passes.
     */
    private int lastKey;
    private int previousKey;
    private int entryCount;
    private int nextY;
    private int selectableCount;

    /**
     * Parallel arrays indexed 0..entryCount-1. entryToggled means masked input for TYPE_INPUT and
     * checked state for TYPE_RADIO.
     */
    private int[] entryTypes = new int[MAX_ITEMS];
    private int[] entryY = new int[MAX_ITEMS];
    private int[] entryHeights = new int[MAX_ITEMS];
    private boolean[] entrySelectable = new boolean[MAX_ITEMS];
    private boolean[] entryToggled = new boolean[MAX_ITEMS];
    private StringBuffer[] entryValues = new StringBuffer[MAX_ITEMS];

    /**
     * Wrapped line count of each help page, filled by setPages and used for scroll limits and the
     * page indicator.
     */
    private int[] pageHeights;
    private int pageCount;
    private int pageIndex;

    /**
     * One-shot flags set by a help page flip; update draws the pressed arrow frame once, then
     * clears the flag.
     */
    private boolean cursorMovedUp;
    private boolean cursorMovedDown;

    public String userName;
    public String userTag;
    /**
     * Controls whether saveUserName writes a tag after the name.
     */
    private boolean hasUserTag;

    private int mode;
    /**
     * -1 when the current screen has no selectable entry.
     */
    private int selectedIndex;
    /**
     * Captured by each show method and handed back to setScreen when the screen is left.
     */
    private int returnId;
    private Screen returnScreen;

    /**
     * pageTexts holds the per-page titles drawn in the header; pageBuffers holds the wrapped page
     * bodies.
     */
    private StringBuffer[] pageTexts;
    private StringBuffer[] pageBuffers;

    /**
     * textLength counts every line in textBuffer, spacer lines included. scrollOffset is in lines
     * and only moves in steps of linesPerPage.
     */
    private int textLength;
    private int linesPerPage;
    private int scrollOffset;
    private StringBuffer textBuffer = new StringBuffer(0);

    /**
     * title is drawn centred at the top. A non-null footer is drawn at the left soft key and is
     * what enables the -6 key.
     */
    public StringBuffer title;
    public StringBuffer footer;

    private TextBox nameBox;
    private Command okCommand;
    private Command backCommand;

    /**
     * The TextBox is built once and reused for every input field; its OK and back commands both
     * reach commandAction.
     */
    public MenuScreen2(SpriteSheet iconSet) {
        super(DisplayHolder.getInstance().getGraphics());
        this.iconSet = iconSet;
        listener = this;
        setFullScreen(true);
        nameBox = new TextBox("", "", MAX_NAME_LENGTH, TextField.ANY);
        okCommand = new Command(StringTable.uiTexts[95].toString(), Command.OK, 1);
        backCommand = new Command(StringTable.uiTexts[1].toString(), Command.BACK, 1);
        nameBox.addCommand(okCommand);
        nameBox.addCommand(backCommand);
        nameBox.setCommandListener(this);
        // The sprite sheet keeps its current frame as state, so each use sets frameIndex first and
        // then reads sizes or draws.
        iconSet.frameIndex = 2;
        bottomBarHeight = iconSet.getFrameHeight();
    }

    /**
     * Clears only the entry list and selection; title, mode and scroll state stay until a show
     * method sets them. For a header line height of 12 the first entry starts at y 21.
     */
    public final void reset() {
        footer = null;
        entryCount = 0;
        nextY = TOP_PADDING + headerFont.getLineHeight();
        selectableCount = 0;
        selectedIndex = -1;
    }

    /**
     * Must be called before the first show method, since reset and every layout calculation need
     * these fonts.
     */
    public final void setFonts(BitmapFont header, BitmapFont text, BitmapFont mask) {
        headerFont = header;
        textFont = text;
        maskFont = mask;
        reset();
    }

    /**
     * Stacks one entry below the previous one. With nextY 21 and height 18 the entry sits at y 21
     * and nextY becomes 43. The first selectable entry added becomes the initial selection.
     */
    private void addEntry(int height, StringBuffer value, int type, boolean selectable, boolean isPassword) {
        entryY[entryCount] = nextY;
        entryHeights[entryCount] = height;
        nextY += height + ITEM_PADDING;
        entryValues[entryCount] = value;
        entrySelectable[entryCount] = selectable;
        entryToggled[entryCount] = isPassword;

        if (selectable) {
            selectableCount++;
            if (selectedIndex < 0) {
                selectedIndex = entryCount;
            }
        }

        // The type is written last with the post-increment, so every earlier write used the same
        // index.
        entryTypes[entryCount++] = type;
    }

    public final void addHeader(StringBuffer text) {
        // The header's height comes from frame 14, the same frame update draws behind the header
        // text.
        iconSet.frameIndex = 14;
        addEntry(iconSet.getFrameHeight(), text, TYPE_HEADER, false, false);
    }

    public final void addWrappedText(StringBuffer text) {
        // Wraps a copy, so whatever wrap does to its buffer never reaches the caller's text.
        StringBuffer buf = new StringBuffer(text.toString());
        // wrap returns the number of lines at a width of 156 pixels, so three lines at line height
        // 12 give a 36 pixel entry.
        int lines = textFont.wrap(buf, 156);
        addEntry(lines * textFont.getLineHeight(), buf, TYPE_TEXT, false, false);
    }

    public final void addLine(StringBuffer text) {
        addEntry(textFont.getLineHeight(), text, TYPE_LINE, false, false);
    }

    /**
     * A null text gives an empty buffer. The fixed 18 pixel height matches the box update draws.
     */
    public final void addInputField(String text, boolean isPassword) {
        StringBuffer buf = new StringBuffer(MAX_NAME_LENGTH);
        if (text != null) {
            buf.append(text);
        }
        addEntry(18, buf, TYPE_INPUT, true, isPassword);
    }

    public final void addPagedText(StringBuffer text) {
        // The text entry fills all space left above the bottom bar: with a 16 pixel bar and nextY
        // at 50 its height is 208-16-50-4 = 138. Each new page starts scrolled to the top.
        addEntry(208 - bottomBarHeight - nextY - ITEM_PADDING, text, TYPE_PAGEDTEXT, false, false);
        scrollOffset = 0;
    }

    /**
     * Stores each of the first five ints as the character 64+n; update subtracts 64 again and
     * passes the value to paintCard. Each row is 26 pixels high.
     */
    private void addLetterRow(int[] letters) {
        StringBuffer row = new StringBuffer(5);
        for (int i = 0; i < 5; i++) {
            row.append((char)(64 + letters[i]));
        }
        addEntry(26, row, TYPE_ROWTABLE, false, false);
    }

    /**
     * Entry order matters. onKeyPressed reads the name from entry 1 and the tag from entry 3, and
     * each input field takes its TextBox title from the entry just above it.
     */
    public final void showLogin(int returnScreenId) {
        returnId = returnScreenId;
        // The screen that was current before this one, restored by setScreen on either soft key.
        returnScreen = DisplayHolder.getInstance().currentScreen;
        reset();
        title = new StringBuffer("Login");
        addWrappedText(new StringBuffer("Username"));
        addInputField(userName, false);
        addWrappedText(new StringBuffer("Password"));
        addInputField(userTag, true);
        footer = new StringBuffer("Login");
        mode = MODE_LOGIN;
    }

    /**
     * Wraps the caller's page buffers directly, not copies as addWrappedText does, and stores each
     * page's line count. source is indexed by page number, so it needs at least pages.length
     * entries. Must run before showHelp.
     */
    public final void setPages(StringBuffer[] source, StringBuffer[] pages) {
        pageCount = pages.length;
        pageTexts = source;
        pageHeights = new int[pageCount];
        pageBuffers = new StringBuffer[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pageBuffers[i] = pages[i];
            pageHeights[i] = textFont.wrap(pageBuffers[i], 156);
        }
        pageIndex = 0;
    }

    /**
     * startPage must lie in 0..pageCount-1, since refreshPage indexes both page arrays with it.
     */
    public final void showHelp(int returnScreenId, int startPage) {
        title = new StringBuffer("Help");
        returnId = returnScreenId;
        returnScreen = DisplayHolder.getInstance().currentScreen;
        pageIndex = startPage;
        refreshPage();
        mode = MODE_HELP;
    }

    /**
     * Rebuilds the help screen for pageIndex: a header entry with the page title, then the paged
     * body below it.
     */
    private void refreshPage() {
        reset();
        addHeader(pageTexts[pageIndex]);
        // Computed after the header is added and before the body, so nextY is the top of the text
        // area. With a 16 pixel bar, nextY 60 and line height 12: (208-16-60-4)/12 - 1 = 9 lines
        // per page.
        linesPerPage = (208 - bottomBarHeight - nextY - ITEM_PADDING) / textFont.getLineHeight() - 1;
        addPagedText(pageBuffers[pageIndex]);
    }

    public final void showRows(int returnScreenId, StringBuffer text, int[][] rows, int[] rowCounts) {
        returnId = returnScreenId;
        returnScreen = DisplayHolder.getInstance().currentScreen;
        reset();
        title = text;
        // Stops at the first row whose count is zero, so rowCounts must be at least as long as the
        // rows read up to that point.
        for (int i = 0; i < rows.length && rowCounts[i] > 0; i++) {
            addLetterRow(rows[i]);
        }
        mode = MODE_ROWTABLE;
    }

    /**
     * The first two stats are shown as plain numbers. Stats 2 to 6 are shown as whole percentages
     * of stats[0]: stats[0]=40 and stats[i]=7 give 700/40 = 17, shown as "17%". If stats[0] is
     * zero or less, each shows "0%".
     */
    public final void showStats(int returnScreenId, StringBuffer title, int[] stats) {
        returnId = returnScreenId;
        returnScreen = DisplayHolder.getInstance().currentScreen;
        reset();
        this.title = title;
        // Seven lines fit within MAX_ITEMS, since no other entry is added.
        StringBuffer[] lines = new StringBuffer[7];
        for (int i = 0; i < 7; i++) {
            lines[i] = new StringBuffer(40);
        }
        lines[0].append(StringTable.uiTexts[116]);
        lines[1].append(StringTable.uiTexts[117]);
        lines[2].append(StringTable.uiTexts[113]);
        lines[3].append(StringTable.uiTexts[111]);
        lines[4].append(StringTable.uiTexts[115]);
        lines[5].append(StringTable.uiTexts[114]);
        lines[6].append(StringTable.uiTexts[112]);
        for (int i = 0; i < 7; i++) {
            lines[i].append(' ');
            if (i >= 2) {
                if (stats[0] > 0) {
                    lines[i].append(100 * stats[i] / stats[0]);
                } else {
                    lines[i].append('0');
                }
                lines[i].append('%');
            } else {
                lines[i].append(stats[i]);
            }
            addLine(lines[i]);
        }
        mode = MODE_TABLE;
    }

    /**
     * Zero shows '-', positive shows the number, negative shows "won" and the magnitude. The
     * byte is promoted to int before negation, so -128 shows 128.
     */
    public final void showScores(int returnScreenId, byte[] scores) {
        returnId = returnScreenId;
        returnScreen = DisplayHolder.getInstance().currentScreen;
        reset();
        title = StringTable.uiTexts[122];
        // One heading line plus four score lines gives five entries.
        addLine(StringTable.uiTexts[123]);
        StringBuffer[] lines = new StringBuffer[4];
        for (int i = 0; i < 4; i++) {
            lines[i] = new StringBuffer(20);
        }
        lines[0].append(StringTable.uiTexts[118]);
        lines[1].append(StringTable.uiTexts[119]);
        lines[2].append(StringTable.uiTexts[120]);
        lines[3].append(StringTable.uiTexts[121]);
        for (int i = 0; i < 4; i++) {
            lines[i].append(':');
            lines[i].append(' ');
            if (scores[i] == 0) {
                lines[i].append('-');
            } else if (scores[i] > 0) {
                lines[i].append((int)scores[i]);
            } else {
                lines[i].append("won");
                lines[i].append(" ");
                lines[i].append((int)(-scores[i]));
            }
            addLine(lines[i]);
        }
        mode = MODE_TABLE;
    }

    public final void showLongText(int returnScreenId) {
        // Each history entry is wrapped in place and joined into textBuffer, which becomes a
        // single scrollable entry.
        StringBuffer[] names = PokerGameScreen.getInstance().loadHandHistory();
        textBuffer.setLength(0);
        textLength = 0;
        reset();
        // Uses 10 in place of ITEM_PADDING, matching the 10 pixel offset at which update draws
        // long text; no header is added, so nextY is still the first entry's y.
        linesPerPage = (208 - bottomBarHeight - nextY - 10) / textFont.getLineHeight() - 1;
        for (int i = 0; i < names.length; i++) {
            textLength += textFont.wrap(names[i], 156);
            textBuffer.append(names[i]);
            if (i < names.length - 1) {
                textBuffer.append("\n");
                if (textLength % linesPerPage != 0) {
                    textBuffer.append("\n");
                    textLength++;
                }
            }
        }
        title = StringTable.tableTexts[33];
        returnId = returnScreenId;
        returnScreen = DisplayHolder.getInstance().currentScreen;
        addEntry(208 - bottomBarHeight - nextY - 10, textBuffer, TYPE_LONGTEXT, false, false);
        scrollOffset = 0;
        mode = MODE_LONGTEXT;
    }

    /**
     * Synchronized like the key handlers, so entries and scroll state cannot change while a frame
     * is drawn. The area above the bar is cleared first; 88 is the centre of the 176 pixel width.
     */
    public final synchronized void update() {
        graphics.setColor(PokerGameScreen.colors[2]);
        graphics.fillRect(0, 0, 176, 208 - bottomBarHeight);

        if (title != null) {
            headerFont.drawText(title, false, 88, 5, 1, graphics);
        }

        for (int i = 0; i < entryCount; i++) {
            switch (entryTypes[i]) {
                case TYPE_HEADER:
                    // The header draws frame 14 centred, with arrow frames on either side. Frames
                    // 16 and 18 replace 15 and 17 for one frame after a page flip.
                    iconSet.frameIndex = 14;
                    int iconWidth = iconSet.getFrameWidth();
                    int centerX = (176 - iconWidth) / 2;
                    iconSet.drawFrame(centerX, entryY[i], graphics);

                    if (cursorMovedUp) {
                        iconSet.frameIndex = 16;
                        cursorMovedUp = false;
                    } else {
                        iconSet.frameIndex = 15;
                    }

                    // Both arrows are centred vertically within the header entry's height.
                    int arrowY = entryY[i] + (entryHeights[i] - iconSet.getFrameHeight()) / 2;
                    iconSet.drawFrame(centerX - iconSet.getFrameWidth(), arrowY, graphics);

                    if (cursorMovedDown) {
                        iconSet.frameIndex = 18;
                        cursorMovedDown = false;
                    } else {
                        iconSet.frameIndex = 17;
                    }
                    iconSet.drawFrame(centerX + iconWidth, arrowY, graphics);

                    headerFont.drawText(entryValues[i], false,
                        (176 - headerFont.getWidth(entryValues[i], false)) / 2,
                        entryY[i] + (entryHeights[i] - headerFont.height) / 2, 0, graphics);
                    break;

                case TYPE_INPUT:
                    graphics.setColor(0);
                    // The selected field gets a larger dark border and a highlight fill; other
                    // fields are inset one pixel and filled white.
                    if (selectedIndex == i) {
                        graphics.drawRect(10, entryY[i], 129, 17);
                        graphics.setColor(PokerGameScreen.colors[11]);
                        graphics.fillRect(11, entryY[i] + 1, 128, 16);
                    } else {
                        graphics.drawRect(11, entryY[i] + 1, 127, 15);
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(12, entryY[i] + 2, 126, 14);
                    }

                    if (entryValues[i] != null) {
                        int textY = entryY[i] + (entryHeights[i] - maskFont.height) / 2;
                        // Masked fields draw one '*' per character, always advanced by maskFont's
                        // width so spacing is the same whichever font draws it.
                        if (entryToggled[i]) {
                            int x = 14;
                            for (int j = 0; j < entryValues[i].length(); j++) {
                                if (selectedIndex == i) {
                                    textFont.drawChar('*', x, textY, graphics);
                                } else {
                                    maskFont.drawChar('*', x, textY, graphics);
                                }
                                x += maskFont.getCharWidth('*', false);
                            }
                        } else {
                            if (selectedIndex == i) {
                                textFont.drawText(entryValues[i], true, 14, textY, 0, graphics);
                            } else {
                                maskFont.drawText(entryValues[i], true, 14, textY, 0, graphics);
                            }
                        }
                    }
                    break;

                case TYPE_TEXT:
                    textFont.drawText(entryValues[i], false, 10, entryY[i], 0, graphics);
                    break;

                case TYPE_LINE:
                    textFont.drawText(entryValues[i], false, 88, entryY[i], 1, graphics);
                    break;

                case TYPE_RADIO:
                    int state;
                    // Frames 19 to 22 pick the radio icon from the selected and checked states.
                    if (selectedIndex == i) {
                        state = entryToggled[i] ? 22 : 20;
                    } else {
                        state = entryToggled[i] ? 21 : 19;
                    }
                    iconSet.frameIndex = state;
                    iconSet.drawFrame(10, entryY[i], graphics);
                    textFont.drawText(entryValues[i], false,
                        10 + iconSet.getFrameWidth() + 4,
                        entryY[i] + (entryHeights[i] - textFont.height) / 2, 0, graphics);
                    break;

                case TYPE_PAGEDTEXT:
                    // Draws linesPerPage lines starting at scrollOffset. The down arrow (frame 13)
                    // shows while lines remain below, and the up arrow (frame 10) sits above it
                    // once scrolled.
                    textFont.drawLines(entryValues[i], scrollOffset, linesPerPage, false, 10, entryY[i], graphics);
                    iconSet.frameIndex = 13;
                    int scrollY = entryY[i] + entryHeights[i] - iconSet.getFrameHeight();
                    int scrollX = (176 - iconSet.getFrameWidth()) / 2;
                    if (scrollOffset < pageHeights[pageIndex] - linesPerPage) {
                        iconSet.drawFrame(scrollX, scrollY, graphics);
                    }
                    int upY = scrollY - (1 + iconSet.getFrameHeight());
                    iconSet.frameIndex = 10;
                    if (scrollOffset > 0) {
                        iconSet.drawFrame(scrollX, upY, graphics);
                    }
                    if (pageHeights[pageIndex] > linesPerPage) {
                        StringBuffer pageInfo = new StringBuffer(3);
                        // Page indicator: with 20 lines, 9 per page and scrollOffset 9 it reads
                        // 1+9/9 = 2 over (20+8)/9 = 3, so "2/3". It is drawn only when the text
                        // needs more than one page.
                        pageInfo.append(1 + scrollOffset / linesPerPage);
                        pageInfo.append('/');
                        pageInfo.append((pageHeights[pageIndex] + linesPerPage - 1) / linesPerPage);
                        textFont.drawText(pageInfo, false, 166 - textFont.getWidth(pageInfo, false),
                            entryY[i] + entryHeights[i] - textFont.height, 0, graphics);
                    }
                    break;

                case TYPE_LONGTEXT:
                    // Same layout as paged text, but drawn 10 pixels lower and bounded by
                    // textLength, not pageHeights.
                    textFont.drawLines(entryValues[i], scrollOffset, linesPerPage, false, 10, entryY[i] + 10, graphics);
                    iconSet.frameIndex = 13;
                    int longScrollY = entryY[i] + entryHeights[i] - iconSet.getFrameHeight();
                    int longScrollX = (176 - iconSet.getFrameWidth()) / 2;
                    if (scrollOffset < textLength - linesPerPage) {
                        iconSet.drawFrame(longScrollX, longScrollY, graphics);
                    }
                    int longUpY = longScrollY - (1 + iconSet.getFrameHeight());
                    iconSet.frameIndex = 10;
                    if (scrollOffset > 0) {
                        iconSet.drawFrame(longScrollX, longUpY, graphics);
                    }
                    if (textLength > linesPerPage) {
                        StringBuffer pageInfo = new StringBuffer(3);
                        pageInfo.append(1 + scrollOffset / linesPerPage);
                        pageInfo.append('/');
                        pageInfo.append((textLength + linesPerPage - 1) / linesPerPage);
                        textFont.drawText(pageInfo, false, 166 - textFont.getWidth(pageInfo, false),
                            entryY[i] + entryHeights[i] - textFont.height, 0, graphics);
                    }
                    break;

                case TYPE_ROWTABLE:
                    int cellX = 38;
                    for (int j = 0; j < 5; j++) {
                        // Subtracting 64 restores the ints stored by addLetterRow; the five cards
                        // start at x 38, 20 pixels apart, so the last one starts at 118.
                        PokerGameScreen.getInstance().paintCard(entryValues[i].charAt(j) - 64, cellX, entryY[i], true, graphics);
                        cellX += 20;
                    }
                    break;

                default:
                    break;
            }
        }

        // Draw bottom bar
        iconSet.frameIndex = 2;
        int barIconWidth = iconSet.getFrameWidth();
        int barY = 208 - bottomBarHeight;
        // Tiles the bar frame across the full width; the last tile may extend past the edge.
        for (int x = 0; x < 176; x += barIconWidth) {
            iconSet.drawFrame(x, barY, graphics);
        }
        if (footer != null) {
            textFont.drawText(footer, true, 3, 195, 0, graphics);
        }
        // The right soft-key label uses the same text as backCommand.
        textFont.drawText(StringTable.uiTexts[1], true, 173, 195, 8, graphics);
    }

    private void setFullScreen(boolean fullScreen) {
        Canvas canvas = DisplayHolder.getInstance();
        canvas.setFullScreenMode(fullScreen);
    }

    /**
     * Presses from other widgets are ignored.
     */
    public final synchronized void onKeyPressed(Widget source, int code) {
        if (source != this) return;
        previousKey = lastKey;
        lastKey = code;
        // ignore repeats of a key that is still held
        if (previousKey == lastKey) return;

        switch (code) {
            case Canvas.KEY_NUM2:
            case -1:
                if (selectableCount > 1) {
                    // Adding entryCount before subtracting keeps the modulo non-negative: index 0
                    // with 4 entries gives (0+4-1)%4 = 3. The skip loop ends because
                    // selectableCount > 1 guarantees a selectable entry.
                    selectedIndex = (selectedIndex + entryCount - 1) % entryCount;
                    while (!entrySelectable[selectedIndex]) {
                        selectedIndex = (selectedIndex + entryCount - 1) % entryCount;
                    }
                } else if (mode == MODE_HELP || mode == MODE_LONGTEXT) {
                    if (scrollOffset > 0) {
                        scrollOffset -= linesPerPage;
                    }
                }
                break;

            case Canvas.KEY_NUM8:
            case -2:
                if (selectableCount > 1) {
                    selectedIndex = (selectedIndex + 1) % entryCount;
                    while (!entrySelectable[selectedIndex]) {
                        selectedIndex = (selectedIndex + 1) % entryCount;
                    }
                } else if (mode == MODE_HELP) {
                    if (scrollOffset < pageHeights[pageIndex] - linesPerPage) {
                        scrollOffset += linesPerPage;
                    }
                } else if (mode == MODE_LONGTEXT) {
                    if (scrollOffset < textLength - linesPerPage) {
                        scrollOffset += linesPerPage;
                    }
                }
                break;

            case Canvas.KEY_NUM5:
            case -5:
                if (selectedIndex >= 0) {
                    switch (entryTypes[selectedIndex]) {
                        case TYPE_INPUT:
                            // Clearing lastKey lets the next press of this key pass the repeat
                            // check even if no release arrives first.
                            lastKey = 0;
                            nameBox.setTitle(entryValues[selectedIndex - 1].toString());
                            nameBox.setString(entryValues[selectedIndex].toString());
                            // A masked field opens the TextBox with PASSWORD constraints, and
                            // other fields open it with ANY.
                            nameBox.setConstraints(entryToggled[selectedIndex] ? TextField.PASSWORD : TextField.ANY);
                            MobilePoker game = MobilePoker.getInstance();
                            Display.getDisplay(game).setCurrent(nameBox);
                            break;
                        case TYPE_RADIO:
                            entryToggled[selectedIndex] = !entryToggled[selectedIndex];
                            break;
                    }
                }
                break;

            case Canvas.KEY_NUM4:
            case -3:
                if (mode == MODE_HELP) {
                    // Adding pageCount keeps the wrap-around non-negative: page 0 of 3 goes to
                    // page 2.
                    pageIndex = (pageIndex + pageCount - 1) % pageCount;
                    cursorMovedUp = true;
                    refreshPage();
                }
                break;

            case Canvas.KEY_NUM6:
            case -4:
                if (mode == MODE_HELP) {
                    pageIndex = (pageIndex + 1) % pageCount;
                    cursorMovedDown = true;
                    refreshPage();
                }
                break;

            // Acts only on screens that set a footer, and only the login mode handles it. The name
            // is stored and saved before switching screens, and tryJoinTable runs after.
            case -6:
                if (footer != null) {
                    switch (mode) {
                        case MODE_LOGIN:
                            userName = entryValues[1].toString();
                            userTag = entryValues[3].toString();
                            // The tag flag is taken from entry 3's masking flag.
                            hasUserTag = entryToggled[3];
                            PokerGameScreen.getInstance().username = userName;
                            PokerGameScreen.getInstance().password = userTag;
                            saveUserName();
                            PokerGameScreen.getInstance().setScreen(returnId, returnScreen);
                            PokerGameScreen.getInstance().tryJoinTable();
                            break;
                    }
                }
                break;

            case -7:
                // Leaves without storing any edited values.
                PokerGameScreen.getInstance().setScreen(returnId, returnScreen);
                break;
        }
    }

    public final synchronized void onKeyReleased(Widget source, int code) {
        lastKey = 0;
    }

    /**
     * Only OK replaces the selected entry's buffer with the TextBox contents; both commands switch
     * back to the canvas and restore full-screen mode.
     */
    public final void commandAction(Command command, Displayable display) {
        if (command.equals(okCommand)) {
            entryValues[selectedIndex] = new StringBuffer(nameBox.getString());
        }
        MobilePoker game = MobilePoker.getInstance();
        Display.getDisplay(game).setCurrent(DisplayHolder.getInstance());
        setFullScreen(true);
    }

    /**
     * Reads the record written by saveUserName: a UTF name, a boolean, then a UTF tag only if the
     * boolean is set; an empty tag becomes null. A missing record leaves the fields unchanged, and
     * any read failure clears all three.
     */
    public final void loadUserName() {
        try {
            byte[] data = PokerGameScreen.loadRecord("username");
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                userName = dis.readUTF();
                hasUserTag = dis.readBoolean();
                if (hasUserTag) {
                    userTag = dis.readUTF();
                    if (userTag.length() < 1) {
                        userTag = null;
                    }
                }
            }
        } catch (Exception e) {
            userName = null;
            userTag = null;
            hasUserTag = false;
        }
    }

    /**
     * Nothing is written while userName is null. A null tag with hasUserTag set is stored as an
     * empty string, which loadUserName reads back as null. Write failures are printed and
     * otherwise ignored.
     */
    public final void saveUserName() {
        if (userName != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(userName);
                dos.writeBoolean(hasUserTag);
                if (hasUserTag) {
                    if (userTag != null) {
                        dos.writeUTF(userTag);
                    } else {
                        dos.writeUTF("");
                    }
                }
                PokerGameScreen.saveRecord("username", baos.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears only the in-memory tag; the stored record keeps it until the next saveUserName.
     */
    public final void clearUserTag() {
        userTag = null;
    }
}
