/*
 * Builds and draws a full-screen list of stacked items for a login form, paged help, a card-code
 * table, statistics, results and a scrollable hand summary, and handles its keys. Each show method
 * calls reset, sets a title and a mode, and appends items through addItem, which stacks them
 * downward in fixed-size parallel arrays. update draws each item by its type code, then the shared
 * bottom bar. Key presses move the selection, scroll by whole pages or flip help pages, and a
 * selected text field opens a system TextBox whose commands write the edit back. setRenderers must
 * run before any show method, because reset reads the title renderer's line height.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InfoScreen extends Screen implements ActionListener, CommandListener {

    /**
     * Drawn centred at the top when not null; reset leaves it untouched, so each show method sets
     * its own.
     */
    public StringBuffer title;

    /**
     * Index into the item arrays of the selected item, or -1 while no selectable item has been
     * added.
     */
    private int selectedIndex;

    public StringBuffer footer;

    /**
     * 0 makes the left soft key submit the login form, 1 enables help paging and scrolling, 2
     * enables summary scrolling; 3 and 4 get no mode-specific keys.
     */
    private int mode;

    private SpriteSheet font;

    private BitmapFont titleRenderer;
    private BitmapFont textRenderer;
    private BitmapFont smallRenderer;

    /**
     * Height of the bottom-bar tile; every layout height subtracts it from the 320-pixel screen
     * height.
     */
    private int bottomBarHeight;

    /**
     * A press is acted on only when its code differs from lastKey, so a held or repeated key is
     * ignored until onKeyReleased sets this back to 0.
     */
    private int lastKey;

    private int previousKey;

    private int itemCount;

    /**
     * Y position for the next added item; reset starts it below the title.
     */
    private int nextY;

    /**
     * When more than one item is selectable, up and down move the selection instead of scrolling.
     */
    private int selectableCount;

    /**
     * Type codes used here: 0 header, 1 text field, 2 wrapped label, 4 icon with text, 5 help
     * body, 6 summary body, 7 card row, 8 centred text. Every item array holds 10 entries, so an
     * eleventh addItem before reset goes out of bounds.
     */
    private int[] itemTypes = new int[10];

    private int[] itemY = new int[10];

    private int[] itemHeights = new int[10];

    private boolean[] itemSelectable = new boolean[10];

    /**
     * For a text field, true masks its text with asterisks; for type 4 it is the toggle state that
     * picks the icon frame.
     */
    private boolean[] itemFlags = new boolean[10];

    private StringBuffer[] itemTexts = new StringBuffer[10];

    /**
     * Help bodies and their page titles, one per page, indexed by pageIndex.
     */
    private StringBuffer[] values;
    private StringBuffer[] headers;

    private int pageCount;

    private int pageIndex;

    /**
     * Number of text lines shown at once, and the step each scroll key moves.
     */
    private int linesPerPage;

    /**
     * First wrapped line drawn by a type 5 or 6 item; it moves in steps of linesPerPage.
     */
    private int scrollOffset;

    /**
     * Wrapped line count of each help body, compared with linesPerPage to decide arrows and the
     * page label.
     */
    private int[] valueWidths;
    /**
     * Set by a page flip and cleared by the next draw, so the pressed arrow frame shows for one
     * frame only.
     */
    private boolean arrowLeftPending;
    private boolean arrowRightPending;

    /**
     * screenId and previousScreen are handed back to setScreen when this screen is left.
     */
    private int screenId;
    private Screen previousScreen;
    /**
     * System text box, capped at 20 characters, used to edit the selected text field.
     */
    private TextBox editBox;
    private Command okCommand;
    private Command backCommand;

    public String username;
    public String password;
    /**
     * Decides whether saveUsername also stores the password.
     */
    private boolean rememberMe;

    /**
     * Summary text joined for one scrolling item; textLength is its line count, including inserted
     * blank lines.
     */
    private StringBuffer textBuffer;
    private int textLength;

    /**
     * Registers itself as its own key listener, enters full screen, prepares the edit box whose OK
     * and Back commands reach commandAction, and measures the bottom-bar tile. It does not call
     * reset; that happens in setRenderers.
     */
    public InfoScreen(SpriteSheet font) {
        super(DisplayHolder.getInstance().getGraphics());
        this.textBuffer = new StringBuffer(0);
        this.textLength = 0;

        this.font = font;
        this.listener = this;

        setFullScreen(true);

        this.editBox = new TextBox("", "", 20, TextField.ANY);
        this.okCommand = new Command("OK", Command.OK, 1);
        this.backCommand = new Command("Back", Command.BACK, 1);

        this.editBox.addCommand(this.okCommand);
        this.editBox.addCommand(this.backCommand);
        this.editBox.setCommandListener(this);

        this.font.frameIndex = 12; // bottom edge
        this.bottomBarHeight = this.font.getFrameHeight();

    }

    /**
     * Clears items, selection and footer but keeps the title. The first item sits 9 pixels plus
     * one title line from the top, e.g. line height 15 gives 24.
     */
    public final void reset() {
        this.footer = null;
        this.itemCount = 0;
        this.nextY = 9 + this.titleRenderer.getLineHeight();
        this.selectableCount = 0;
        this.selectedIndex = -1;
    }

    public final void setRenderers(BitmapFont titleRenderer, BitmapFont textRenderer, BitmapFont smallRenderer) {
        this.titleRenderer = titleRenderer;
        this.textRenderer = textRenderer;
        this.smallRenderer = smallRenderer;
        // Run here because nextY depends on the title renderer just set.
        reset();
    }

    // Appends an item below the previous one; the first selectable item becomes the selection.
    private void addItem(int itemHeight, StringBuffer text, int type, boolean selectable, boolean flag) {
        this.itemY[this.itemCount] = this.nextY;
        this.itemHeights[this.itemCount] = itemHeight;
        // Items are separated by a 4-pixel gap; an item at 24 with height 15 moves nextY to 43.
        this.nextY += itemHeight + 4;
        this.itemTexts[this.itemCount] = text;
        this.itemSelectable[this.itemCount] = selectable;
        this.itemFlags[this.itemCount] = flag;
        if (selectable) {
            this.selectableCount++;
            // Only the first selectable item added after reset becomes the selection.
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.itemCount;
            }
        }
        // The type is stored last because this is where itemCount advances.
        this.itemTypes[this.itemCount++] = type;
    }

    public final void addHeader(StringBuffer buffer) {
        this.font.frameIndex = 17;
        // Header height comes from frame 17, which update draws behind the header text.
        addItem(this.font.getFrameHeight(), buffer, 0, false, false);
    }

    public final void addLabel(StringBuffer buffer) {
        // Wraps a copy rather than the caller's buffer; 220 leaves a 10-pixel margin each side of
        // the 240-wide screen, where labels are drawn at x 10.
        StringBuffer buffer2 = new StringBuffer(buffer.toString());
        // Height is wrapped lines times line height, e.g. 2 lines at 15 pixels give 30.
        addItem(this.textRenderer.wrap(buffer2, 220) * this.textRenderer.getLineHeight(), buffer2, 2, false, false);
    }

    public final void addText(StringBuffer buffer) {
        addItem(this.textRenderer.getLineHeight(), buffer, 8, false, false);
    }

    public final void addTextField(String text, boolean secret) {
        StringBuffer buffer = new StringBuffer(20);
        if (text != null) {
            buffer.append(text);
        }
        // Height 18 matches the box update draws; secret is stored as the item's flag, which masks
        // the text.
        addItem(18, buffer, 1, true, secret);
    }

    public final void addFooter(StringBuffer buffer) {
        // The footer takes all space left above the bottom bar less the 4-pixel gap, e.g. bar 20
        // and nextY 60 give 236.
        addItem((320 - this.bottomBarHeight - this.nextY) - 4, buffer, 5, false, false);
        this.scrollOffset = 0;
    }

    // Card codes are stored as characters offset from '@'.
    private void addCodeRow(int[] codes) {
        StringBuffer buffer = new StringBuffer(5);
        for (int i = 0; i < 5; i++) {
            // Exactly five codes are read, so each row must hold at least five.
            buffer.append((char) ('@' + codes[i]));
        }
        addItem(35, buffer, 7, false, false);
    }


    /**
     * Builds the login form as label, field, label, field, so the fields sit at indexes 1 and 3,
     * where onKeyPressed reads them back; the first field starts selected.
     */
    public final void show(int screenId) {
        this.screenId = screenId;
        this.previousScreen = DisplayHolder.getInstance().currentScreen;

        this.reset();

        this.title = new StringBuffer("Login");
        this.addLabel(new StringBuffer("Username"));
        this.addTextField(this.username, false);

        this.addLabel(new StringBuffer("Password"));

        this.addTextField(this.password, true);

        this.footer = new StringBuffer("Login");
        this.mode = 0;
    }

    /**
     * Copies the array of value references, keeps headers as passed, and records each page's
     * wrapped line count. headers needs at least as many entries as values, since refreshPage
     * indexes both with pageIndex.
     */
    public final void setHeadersAndValues(StringBuffer[] headers, StringBuffer[] values) {
        this.pageCount = values.length;
        this.headers = headers;
        this.values = new StringBuffer[this.pageCount];
        this.valueWidths = new int[this.pageCount];
        for (int i = 0; i < this.pageCount; i++) {
            this.values[i] = values[i];
            this.valueWidths[i] = this.textRenderer.wrap(this.values[i], 220);
        }
        this.pageIndex = 0;
    }

    /**
     * page must be below pageCount, as refreshPage indexes the arrays with it.
     */
    public final void showHelp(int screenId, int page) {
        this.title = new StringBuffer("Help");
        this.screenId = screenId;
        this.previousScreen = DisplayHolder.getInstance().currentScreen;
        this.pageIndex = page;
        refreshPage();
        this.mode = 1;
    }

    /**
     * Rebuilds the page. linesPerPage is one less than the lines that fit below the header: bar
     * 20, nextY 60 and line height 15 give 236 / 15 = 15, minus 1, so 14. The body then fills that
     * same space.
     */
    private void refreshPage() {
        reset();
        addHeader(this.headers[this.pageIndex]);
        this.linesPerPage = ((320 - this.bottomBarHeight - this.nextY) - 4) / this.textRenderer.getLineHeight() - 1;
        addFooter(this.values[this.pageIndex]);
    }

    public final void showTable(int screenId, StringBuffer title, int[][] cards, int[] counts) {
        this.screenId = screenId;
        this.previousScreen = DisplayHolder.getInstance().currentScreen;
        this.reset();
        this.title = title;
        // Stops at the first row whose count is not positive, so later rows stay hidden; counts
        // must be at least as long as the rows reached.
        for (int i = 0; i < cards.length && counts[i] > 0; i++) {
            addCodeRow(cards[i]);
        }
        this.mode = 3;
    }

    public final void showStats(int screenId, StringBuffer title, int[] stats) {
        this.screenId = screenId;
        this.previousScreen = DisplayHolder.getInstance().currentScreen;
        this.reset();
        this.title = title;
        // stats must hold at least 7 entries, one per line.
        StringBuffer[] statLines = new StringBuffer[7];
        for (int i = 0; i < 7; i++) {
            statLines[i] = new StringBuffer(40);
        }
        statLines[0].append(StringTable.uiTexts[116]);
        statLines[1].append(StringTable.uiTexts[117]);
        statLines[2].append(StringTable.uiTexts[113]);
        statLines[3].append(StringTable.uiTexts[111]);
        statLines[4].append(StringTable.uiTexts[115]);
        statLines[5].append(StringTable.uiTexts[114]);
        statLines[6].append(StringTable.uiTexts[112]);
        // Raw counts come first; later lines are percentages, e.g. stats[0] 40 and stats[3] 10
        // show 25%, while stats[0] of 0 prints the raw value followed by '%'.
        for (int i = 0; i < 7; i++) {
            statLines[i].append(' ');
            // Lines 2 to 6 are shares of column 0, which counts every hand.
            statLines[i].append(i >= 2 && stats[0] > 0 ? 100 * stats[i] / stats[0] : stats[i]);
            if (i >= 2) {
                statLines[i].append('%');
            }
            addText(statLines[i]);
        }
        this.mode = 4;
    }

    /**
     * results needs at least 4 entries: zero shows '-', a positive value shows the number, a
     * negative one shows "won" and its magnitude, e.g. -3 gives "won 3".
     */
    public final void showResult(int screenId, byte[] results) {
        this.screenId = screenId;
        this.previousScreen = DisplayHolder.getInstance().currentScreen;
        reset();
        this.title = StringTable.uiTexts[122];
        addText(StringTable.uiTexts[123]);
        StringBuffer[] resultLines = new StringBuffer[4];
        for (int i = 0; i < 4; i++) {
            resultLines[i] = new StringBuffer(20);
        }
        resultLines[0].append(StringTable.uiTexts[118]);
        resultLines[1].append(StringTable.uiTexts[119]);
        resultLines[2].append(StringTable.uiTexts[120]);
        resultLines[3].append(StringTable.uiTexts[121]);
        for (int i = 0; i < 4; i++) {
            resultLines[i].append(':');
            resultLines[i].append(' ');
            if (results[i] == 0) {
                resultLines[i].append('-');
            } else if (results[i] > 0) {
                resultLines[i].append(results[i]);
            } else {
                resultLines[i].append("won ");
                resultLines[i].append(-results[i]);
            }
            addText(resultLines[i]);
        }
        mode = 4;
    }

    public final void showSummary(int screenId) {
        StringBuffer[] summaryLines = PokerGameScreen.getInstance().loadHandHistory();
        this.textBuffer.setLength(0);
        this.textLength = 0;
        reset();
        // Reserves 10 more pixels than the help page, matching the 10-pixel offset at which update
        // draws the summary text.
        this.linesPerPage = ((320 - this.bottomBarHeight - this.nextY) - 10) / this.textRenderer.getLineHeight() - 1;
        for (int i = 0; i < summaryLines.length; i++) {
            this.textLength += this.textRenderer.wrap(summaryLines[i], 220);
            this.textBuffer.append(summaryLines[i]);
            if (i < summaryLines.length - 1) {
                this.textBuffer.append("\n");
                // After each entry but the last, one newline ends its line and a second adds a
                // blank counted line unless the total already ends a page, so no page starts
                // blank. With 10 lines per page, a 4-line entry brings textLength to 5.
                if (this.textLength % this.linesPerPage != 0) {
                    this.textBuffer.append("\n");
                    this.textLength++;
                }
            }
        }
        this.title = StringTable.tableTexts[33];
        this.screenId = screenId;
        this.previousScreen = DisplayHolder.getInstance().currentScreen;
        // One item fills the rest of the screen with the joined text.
        addItem((320 - this.bottomBarHeight - this.nextY) - 10, this.textBuffer, 6, false, false);
        this.scrollOffset = 0;
        this.mode = 2;
    }

    /**
     * Synchronized with the key handlers, so items and scroll state cannot change halfway through
     * a draw.
     */
    public final synchronized void update() {
        this.graphics.setColor(PokerGameScreen.colors[2]);
        // Clears everything above the bottom bar, which is redrawn last.
        this.graphics.fillRect(0, 0, 240, 320 - this.bottomBarHeight);
        if (this.title != null) {
            this.titleRenderer.drawText(this.title, false, 120, 5, 1, this.graphics);
        }
        for (int i = 0; i < this.itemCount; i++) {
            switch (this.itemTypes[i]) {
            // Header: frame 17 centred, arrows on both sides centred vertically, using the pressed
            // frames 4 and 6 once after a page flip.
            case 0: {
                this.font.frameIndex = 17;
                int frameWidth = this.font.getFrameWidth();
                int startX = (240 - frameWidth) / 2;
                this.font.drawFrame(startX, this.itemY[i], this.graphics);
                if (this.arrowLeftPending) {
                    this.font.frameIndex = 4;
                    this.arrowLeftPending = false;
                } else {
                    this.font.frameIndex = 3;
                }
                int textY = this.itemY[i] + ((this.itemHeights[i] - this.font.getFrameHeight()) / 2);
                this.font.drawFrame(startX - this.font.getFrameWidth(), textY, this.graphics);
                if (this.arrowRightPending) {
                    this.font.frameIndex = 6;
                    this.arrowRightPending = false;
                } else {
                    this.font.frameIndex = 5;
                }
                this.font.drawFrame(startX + frameWidth, textY, this.graphics);
                this.titleRenderer.drawText(this.itemTexts[i], false, (240 - this.titleRenderer.getWidth(this.itemTexts[i], false)) / 2, this.itemY[i] + ((this.itemHeights[i] - this.titleRenderer.height) / 2), 0, this.graphics);
                break;
            }
            case 1:
                // Text field: the selected box is one pixel larger and filled with colors[11];
                // others are inset and white.
                this.graphics.setColor(0);
                if (this.selectedIndex == i) {
                    this.graphics.drawRect(10, this.itemY[i], 129, 17);
                    this.graphics.setColor(PokerGameScreen.colors[11]);
                    this.graphics.fillRect(11, this.itemY[i] + 1, 128, 16);
                } else {
                    this.graphics.drawRect(11, this.itemY[i] + 1, 127, 15);
                    this.graphics.setColor(16777215);
                    this.graphics.fillRect(12, this.itemY[i] + 2, 126, 14);
                }
                if (this.itemTexts[i] != null) {
                    int textY = this.itemY[i] + ((this.itemHeights[i] - this.smallRenderer.height) / 2);
                    if (this.itemFlags[i]) {
                        // Draws one asterisk per character; the step uses the small font's
                        // asterisk width even when the selected field draws it with the text font.
                        int charX = 14;
                        for (int charIndex = 0; charIndex < this.itemTexts[i].length(); charIndex++) {
                            if (this.selectedIndex == i) {
                                this.textRenderer.drawChar('*', charX, textY, this.graphics);
                            } else {
                                this.smallRenderer.drawChar('*', charX, textY, this.graphics);
                            }
                            charX += this.smallRenderer.getCharWidth('*', false);
                        }
                        break;
                    } else if (this.selectedIndex == i) {
                        this.textRenderer.drawText(this.itemTexts[i], true, 14, textY, 0, this.graphics);
                    } else {
                        this.smallRenderer.drawText(this.itemTexts[i], true, 14, textY, 0, this.graphics);
                    }
                }
                break;
            case 2:
                this.textRenderer.drawText(this.itemTexts[i], false, 10, this.itemY[i], 0, this.graphics);
                break;
            case 4: {
                // Picks one of four frames from selection and flag, then draws the text after the
                // icon.
                int iconFrame;
                if (this.selectedIndex == i) {
                    if (this.itemFlags[i]) {
                        iconFrame = 15;
                    } else {
                        iconFrame = 13;
                    }
                } else if (this.itemFlags[i]) {
                    iconFrame = 16;
                } else {
                    iconFrame = 14;
                }
                this.font.frameIndex = iconFrame;
                this.font.drawFrame(10, this.itemY[i], this.graphics);
                this.textRenderer.drawText(this.itemTexts[i], false, 10 + this.font.getFrameWidth() + 4, this.itemY[i] + ((this.itemHeights[i] - this.textRenderer.height) / 2), 0, this.graphics);
                break;
            }
            case 5: {
                // Draws linesPerPage lines from scrollOffset, a down arrow while lines remain
                // below, an up arrow once scrolled, and a page label when there is more than one
                // page: 30 lines at 14 per page with offset 14 show "2/3".
                this.textRenderer.drawLines(this.itemTexts[i], this.scrollOffset, this.linesPerPage, false, 10, this.itemY[i], this.graphics);
                this.font.frameIndex = 2;
                int downY = (this.itemY[i] + this.itemHeights[i]) - this.font.getFrameHeight();
                int arrowX = (240 - this.font.getFrameWidth()) / 2;
                if (this.scrollOffset < this.valueWidths[this.pageIndex] - this.linesPerPage) {
                    this.font.drawFrame(arrowX, downY, this.graphics);
                }
                int upY = downY - (1 + this.font.getFrameHeight());
                this.font.frameIndex = 9;
                if (this.scrollOffset > 0) {
                    this.font.drawFrame(arrowX, upY, this.graphics);
                }
                if (this.valueWidths[this.pageIndex] > this.linesPerPage) {
                    StringBuffer pageLabel = new StringBuffer(3);
                    pageLabel.append(1 + (this.scrollOffset / this.linesPerPage));
                    pageLabel.append('/');
                    pageLabel.append((this.valueWidths[this.pageIndex] + this.linesPerPage - 1) / this.linesPerPage);
                    this.textRenderer.drawText(pageLabel, false, 230 - this.textRenderer.getWidth(pageLabel, false), (this.itemY[i] + this.itemHeights[i]) - this.textRenderer.height, 0, this.graphics);
                    break;
                }
                break;
            }
            case 6: {
                // Same as the help body, but 10 pixels lower and measured against textLength.
                this.textRenderer.drawLines(this.itemTexts[i], this.scrollOffset, this.linesPerPage, false, 10, this.itemY[i] + 10, this.graphics);
                this.font.frameIndex = 2;
                int downY = (this.itemY[i] + this.itemHeights[i]) - this.font.getFrameHeight();
                int arrowX = (240 - this.font.getFrameWidth()) / 2;
                if (this.scrollOffset < this.textLength - this.linesPerPage) {
                    this.font.drawFrame(arrowX, downY, this.graphics);
                }
                int upY = downY - (1 + this.font.getFrameHeight());
                this.font.frameIndex = 9;
                if (this.scrollOffset > 0) {
                    this.font.drawFrame(arrowX, upY, this.graphics);
                }
                if (this.textLength > this.linesPerPage) {
                    StringBuffer pageLabel = new StringBuffer(3);
                    pageLabel.append(1 + (this.scrollOffset / this.linesPerPage));
                    pageLabel.append('/');
                    pageLabel.append((this.textLength + this.linesPerPage - 1) / this.linesPerPage);
                    this.textRenderer.drawText(pageLabel, false, 230 - this.textRenderer.getWidth(pageLabel, false), (this.itemY[i] + this.itemHeights[i]) - this.textRenderer.height, 0, this.graphics);
                    break;
                }
                break;
            }
            case 7: {
                int keyX = 62;
                for (int letterIndex = 0; letterIndex < 5; letterIndex++) {
                    // Subtracting '@' reverses addCodeRow's encoding; five cards are painted 23
                    // pixels apart from x 62.
                    PokerGameScreen.getInstance().paintCard(this.itemTexts[i].charAt(letterIndex) - '@', keyX, this.itemY[i], true, this.graphics);
                    keyX += 23;
                }
                break;
            }
            case 8:
                this.textRenderer.drawText(this.itemTexts[i], false, 120, this.itemY[i], 1, this.graphics);
                break;
            }
        }
        this.font.frameIndex = 12;
        int frameWidth2 = this.font.getFrameWidth();
        int rowY = 320 - this.bottomBarHeight;
        // Tiles the bar across the full width; the last tile may run past the right edge.
        for (int x = 0; x < 240; x += frameWidth2) {
            this.font.drawFrame(x, rowY, this.graphics);
        }
        if (this.footer != null) {
            this.textRenderer.drawText(this.footer, true, 3, 307, 0, this.graphics);
        }
        // The footer label sits on the left of the bar and uiTexts[1] on the right.
        this.textRenderer.drawText(StringTable.uiTexts[1], true, 237, 307, 8, this.graphics);
    }

    private void setFullScreen(boolean fullScreen) {
        // Full screen is applied to DisplayHolder, the displayable this screen draws on.
        DisplayHolder app = DisplayHolder.getInstance();
        app.setFullScreenMode(fullScreen);
    }

    public final synchronized void onKeyPressed(Widget widget, int keyCode) {
        // Events from other widgets, and a repeat of the same code before release, are ignored.
        if (widget == this) {
            this.previousKey = this.lastKey;
            this.lastKey = keyCode;
            if (this.previousKey != this.lastKey) {
                switch (keyCode) {
                case -7:
                    // Returns to the saved screen.
                    PokerGameScreen.getInstance().setScreen(this.screenId, this.previousScreen);
                    return;

                // Acts only when a footer is set; in login mode it copies both fields into this
                // object and PokerGameScreen, saves, leaves, then tries to join the table.
                case -6:
                    if (this.footer != null) {
                        switch (this.mode) {
                        case 0:
                            this.username = this.itemTexts[1].toString();
                            this.password = this.itemTexts[3].toString();
                            this.rememberMe = this.itemFlags[3];
                            PokerGameScreen.getInstance().username = this.username;
                            PokerGameScreen.getInstance().password = this.password;
                            saveUsername();
                            PokerGameScreen.getInstance().setScreen(this.screenId, this.previousScreen);
                            PokerGameScreen.getInstance().tryJoinTable();
                            break;
                        default:
                            break;
                        }
                        return;
                    }
                    return;

                case -5:
                // Select key (also keypad 5): a text field opens the edit box titled with the item
                // just before it, the label above; type 4 toggles its flag.
                case 53:
                    if (this.selectedIndex >= 0) {
                        switch (this.itemTypes[this.selectedIndex]) {
                        case 1:
                            // Cleared because the release goes to the edit box, not here, so the
                            // next press here is not taken as a repeat.
                            this.lastKey = 0;
                            this.editBox.setTitle(this.itemTexts[this.selectedIndex - 1].toString());
                            this.editBox.setString(this.itemTexts[this.selectedIndex].toString());
                            // 65536 is TextField.PASSWORD, which masks secret fields; 0 is
                            // TextField.ANY.
                            this.editBox.setConstraints(this.itemFlags[this.selectedIndex] ? 65536 : 0);
                            Display.getDisplay(MobilePoker.getInstance()).setCurrent(this.editBox);
                            return;
                        case 4:
                            this.itemFlags[this.selectedIndex] = !this.itemFlags[this.selectedIndex];
                            return;
                        case 0:
                        case 2:
                        case 3:
                        case 5:
                        default:
                            return;
                        }
                    } else {
                        return;
                    }
                case -4:
                case 54:
                    if (this.mode == 1) {
                        // Moves to the next help page, wrapping: the last of 5 pages goes to page
                        // 0.
                        this.pageIndex = (this.pageIndex + 1) % this.pageCount;
                        this.arrowRightPending = true;
                        refreshPage();
                        return;
                    }
                    return;
                case -3:
                case 52:
                    if (this.mode == 1) {
                        // Adding pageCount keeps the remainder non-negative: page 0 of 5 goes to
                        // 4.
                        this.pageIndex = ((this.pageIndex + this.pageCount) - 1) % this.pageCount;
                        this.arrowLeftPending = true;
                        refreshPage();
                        return;
                    }
                    return;
                case -2:
                case 56:
                    // With more than one selectable item, the selection cycles forward past
                    // non-selectable ones: in the login form 1 skips 2 to reach 3, and 3 wraps
                    // past 0 to 1. Otherwise it scrolls one page while lines remain below.
                    if (this.selectableCount > 1) {
                        this.selectedIndex = (this.selectedIndex + 1) % this.itemCount;
                        while (!this.itemSelectable[this.selectedIndex]) {
                            this.selectedIndex = (this.selectedIndex + 1) % this.itemCount;
                        }
                        return;
                    } else if (this.mode == 1) {
                        if (this.scrollOffset < this.valueWidths[this.pageIndex] - this.linesPerPage) {
                            this.scrollOffset += this.linesPerPage;
                            return;
                        }
                        return;
                    } else if (this.mode == 2 && this.scrollOffset < this.textLength - this.linesPerPage) {
                        this.scrollOffset += this.linesPerPage;
                        return;
                    } else {
                        return;
                    }
                case -1:
                case 50:
                    // Mirror of the down key; scrolling back works in both help and summary modes
                    // while the offset is above 0.
                    if (this.selectableCount > 1) {
                        this.selectedIndex = ((this.selectedIndex + this.itemCount) - 1) % this.itemCount;
                        while (!this.itemSelectable[this.selectedIndex]) {
                            this.selectedIndex = ((this.selectedIndex + this.itemCount) - 1) % this.itemCount;
                        }
                        return;
                    } else if ((this.mode == 1 || this.mode == 2) && this.scrollOffset > 0) {
                        this.scrollOffset -= this.linesPerPage;
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
                }
            }
        }
    }

    public final synchronized void onKeyReleased(Widget widget, int keyCode) {
        // Lets the same key count again on its next press.
        this.lastKey = 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // OK replaces the selected field's text with a new buffer; both commands return to
        // DisplayHolder and restore full screen, which showing the edit box left.
        if (command.equals(this.okCommand)) {
            this.itemTexts[this.selectedIndex] = new StringBuffer(this.editBox.getString());
        }
        Display display = Display.getDisplay(MobilePoker.getInstance());
        display.setCurrent(DisplayHolder.getInstance());
        setFullScreen(true);
    }

    /**
     * Record layout: username, rememberMe, then the password only when rememberMe is true; an
     * empty password becomes null. No record leaves the fields unchanged, and any read failure
     * clears all three.
     */
    public final void loadUsername() {
        byte[] record;
        try {
            if ((record = PokerGameScreen.loadRecord("username")) != null) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(byteStream);
                this.username = input.readUTF();
                this.rememberMe = input.readBoolean();
                if (this.rememberMe) {
                    this.password = input.readUTF();
                    if (this.password.length() < 1) {
                        this.password = null;
                    }
                }
            }
        } catch (Exception e) {
            this.username = null;
            this.password = null;
            this.rememberMe = false;
        }
    }

    /**
     * Writes the layout loadUsername reads; nothing is saved while username is null, and a null
     * password is written as empty, which loading turns back into null. Failures are only printed.
     */
    public final void saveUsername() {
        if(this.username != null) {
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(byteStream);
                output.writeUTF(this.username);
                output.writeBoolean(this.rememberMe);
                if (this.rememberMe) {
                    if (this.password != null) {
                        output.writeUTF(this.password);
                    } else {
                        output.writeUTF("");
                    }
                }

                PokerGameScreen.saveRecord("username", byteStream.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears only the in-memory copy; a saved record keeps its password until the next save.
     */
    public final void clearPassword() {
        this.password = null;
    }

    /** Lets the next press count even if it repeats the last key, whose release never came here. */
    public final void resetFocus() {
        this.lastKey = 0;
    }
}
