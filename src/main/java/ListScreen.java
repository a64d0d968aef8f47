/*
 * Shows a scrollable, sorted list of Wager entries on a 240 by 320 screen. The user can open a
 * detail dialog for an entry or hand it to PokerGameScreen as the chosen table. configure must run
 * first, because it sets the shared static layout (row height, visible row count, band positions)
 * that every instance draws with. addItem, updateItemStatus and removeItem insert entries into
 * allItems and the filtered visibleItems by descending sortKey, and they shift selectedIndex and
 * scrollOffset so the same entry stays selected. Scroll keys only record a direction; update,
 * called repeatedly, applies at most one step per call and redraws through renderList.
 */
import java.util.Vector;

public final class ListScreen extends Screen implements ActionListener {
 
    /**
     * Shared sprite sheet: frame 12 tiles the bottom band, and frames 0–2 and 7–9 are scroll
     * indicators. Its frameIndex is changed before each measurement or draw, so code must set it
     * again rather than rely on the previous value.
     */
    private static SpriteSheet canvas;

    private static BitmapFont textRenderer;

    /**
     * Height of sprite frame 12; the area above 320 minus this value is the content area.
     */
    private static int headerHeight;

    /**
     * Width of frame 12, the horizontal step used when tiling it across the 240-pixel width.
     */
    private static int tileWidth;

    private static int contentHeight;

    /**
     * Font line height plus 2 pixels of spacing per list row.
     */
    private static int rowHeight;

    /**
     * Number of list rows shown at once; scrolling keeps selectedIndex - scrollOffset within
     * 0..visibleRows-1.
     */
    private static int visibleRows;

    /**
     * Y coordinate where the first list row starts; the rows fill the space from here down to
     * contentHeight.
     */
    private static int listBottom;

    /**
     * Y coordinate where the black column-label strip begins, one row plus 4 pixels above the
     * list; the header text sits above it.
     */
    private static int footerTop;

    /**
     * Vertical middle of the header area; the header line is drawn one row above it and the
     * subtitle at it.
     */
    private static int footerMid;

    /**
     * Static, so every instance shares it. It is cleared when an entry is handed off: update then
     * redraws on each call with the cursor sprite, and list keys are ignored until onEnter or
     * configure sets it again.
     */
    private static boolean active = true;

    /**
     * Dialog shown while visibleItems is empty; renderList creates it and drops it again as soon
     * as entries exist.
     */
    private LabeledBox emptyDialog;

    /**
     * Detail dialog for selectedItem, created on the first selection key and reused afterwards.
     */
    private LabeledBox actionMenu;

    /**
     * Entry whose details actionMenu shows; updateItemStatus and removeItem compare ids against it
     * to refresh or close the dialog.
     */
    private Wager selectedItem;

    /**
     * Buffer reused on each call: showItemDetails fills it and it becomes the dialog caption.
     */
    private StringBuffer detailText = new StringBuffer();

    /**
     * When false, entries at their final stage are kept out of visibleItems; allItems holds every
     * entry either way.
     */
    public boolean showHidden;

    /**
     * Every entry; also the lock used while clearing and while updating a status.
     */
    private Vector allItems = new Vector();

    /**
     * Filtered list that is drawn and that selectedIndex and scrollOffset index into.
     */
    private Vector visibleItems = new Vector();

    private int selectedIndex = 0;

    /**
     * Index in visibleItems of the entry drawn in the first row.
     */
    private int scrollOffset = 0;

    /**
     * Set by markDirty to ask for one redraw on the next update.
     */
    private boolean refreshPending;

    /**
     * Time of the last scroll step, used to pace a held key at one step per 200 ms.
     */
    private long lastScrollTime;

    /**
     * 1 moves the selection toward later entries, -1 toward earlier ones, and 0 means no scroll
     * key is held.
     */
    private int scrollDirection;

    /**
     * True right after a scroll key press, so the first step happens on the next update without
     * waiting 200 ms.
     */
    private boolean scrolling = false;

    private StringBuffer headerText;

    private StringBuffer subtitleText;


    /**
     * Computes the shared layout from the sheet and the font. Example: a frame 12 height of 40 and
     * a line height of 14 give contentHeight 280 and rowHeight 16. visibleRows is then (270 / 16)
     * - 3 = 13, listBottom is 280 - 208 = 72, footerTop is 52 and footerMid is 26.
     */
    public static final void configure(SpriteSheet sheet, BitmapFont font) {
        canvas = sheet;
        textRenderer = font;
        sheet.frameIndex = 12;
        headerHeight = sheet.getFrameHeight();
        tileWidth = sheet.getFrameWidth();
        contentHeight = 320 - headerHeight;
        rowHeight = font.getLineHeight() + 2;
        visibleRows = ((contentHeight - 6) - 4) / rowHeight - 3;
        listBottom = contentHeight - visibleRows * rowHeight;
        footerTop = listBottom - rowHeight - 4;
        footerMid = footerTop / 2;
        active = true;
    }


    /**
     * Draws with the display's Graphics and registers itself as its own key listener, so
     * onKeyPressed receives keys for both the list and its dialogs.
     */
    public ListScreen() {
        super(DisplayHolder.getInstance().getGraphics());
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        ((Widget) this).listener = this;
    }


    /**
     * Builds the header as a mode label, a comma and a space, then formatMoney(min), a dash and
     * formatMoney(max). typeId 0, 1 or 2 picks the subtitle; any other value keeps the previous
     * subtitle, which is null until one has been chosen.
     */
    public final void updateHeader(boolean chipMode, int typeId, int minVal, int maxVal) {

        this.headerText = new StringBuffer(20);
        this.headerText.append(StringTable.uiTexts[chipMode ? 97 : 96]);

        this.headerText.append(',');
        this.headerText.append(' ');

        this.headerText.append(PokerGameScreen.getInstance().formatMoney(minVal));

        this.headerText.append('-');

        this.headerText.append(PokerGameScreen.getInstance().formatMoney(maxVal));

        if (typeId == 0)

            this.subtitleText = StringTable.uiTexts[31];

        else if (typeId == 1)

            this.subtitleText = StringTable.uiTexts[67];

        else if (typeId == 2)

            this.subtitleText = StringTable.uiTexts[83];

    }



    /**
     * Hands the selected visible entry to PokerGameScreen and marks the list inactive. It needs a
     * non-empty visibleItems, because elementAt on an empty Vector throws.
     */
    private void activateItem() {

        active = false;

        Wager selected = (Wager) this.visibleItems.elementAt(this.selectedIndex);

        // The mode is reset first and switched to STATE_ACTIVE only when finalStage is 2, so every
        // other entry leaves it at STATE_NONE.
        DisplayMode.setState(DisplayMode.STATE_NONE);

        if (selected.finalStage == 2)
            DisplayMode.setState(DisplayMode.STATE_ACTIVE);

        PokerGameScreen.getInstance().setTableInfo(selected.value, selected.isPrimary, selected.lineBreak, selected.finalStage, selected.label, selected.minBet, selected.maxBet);

    }


    /**
     * Resets the active flag, the scrolling flag and the view to the first entry, then draws at
     * once; scrollDirection keeps its value.
     */
    public final void onEnter() {
        active = true;
        this.scrolling = false;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.renderList();
    }


    /**
     * Dispatches on which widget raised the key: the empty-list dialog, the detail dialog or the
     * list itself.
     */
    public final void onKeyPressed(Widget widget, int keyCode) {

        if (widget == this.emptyDialog) {

            // Only key -7 acts here: it empties both lists and returns to the bet choices; every
            // other key is ignored.
            if (keyCode == -7) {

                this.clearItems();
                PokerGameScreen.getInstance().showBetChoices();

            }
            return;
        }

        if (widget == this.actionMenu) {

            switch (keyCode) {

                case -7:
                    this.setDialog((LabeledBox) null);
                    this.renderList();
                    return;

                // -6 closes the dialog and hands the selected entry on; this case has no return of
                // its own and ends in the default return.
                case -6:
                    this.setDialog((LabeledBox) null);
                    this.activateItem();

                default:
                    return;
            }


        } else {


            // List keys do nothing while the list is inactive.
            if (active) {


                switch (keyCode) {

                    case -7:
                        this.clearItems();
                        PokerGameScreen.getInstance().showBetChoices();
                        return;

                    case -6:
                        Wager selected = (Wager) this.visibleItems.elementAt(this.selectedIndex);
                        this.selectedItem = selected;

                        // The dialog and its soft-key labels are built once; later selections only
                        // replace its caption.
                        if (this.actionMenu == null) {

                            this.actionMenu = new LabeledBox(0, 220, 240, 100, 5, PokerGameScreen.colors[7], PokerGameScreen.colors[8], PokerGameScreen.smallFontBold, graphics);
                            this.actionMenu.rightText = StringTable.uiTexts[1];
                            this.actionMenu.leftText = StringTable.uiTexts[93];
                            ((Widget) this.actionMenu).listener = this;

                        }
                        this.showItemDetails(selected);
                        this.actionMenu.setCaption(detailText);
                        this.setDialog(this.actionMenu);
                        return;

                    case -5:
                        this.activateItem();
                        return;

                    // Scroll keys only record a direction and a time; update moves the selection,
                    // and onKeyReleased stops it.
                    case -2:
                        this.lastScrollTime = System.currentTimeMillis();
                        this.scrollDirection = 1;
                        this.scrolling = true;
                        return;

                    case -1:
                        this.lastScrollTime = System.currentTimeMillis();
                        this.scrollDirection = -1;
                        this.scrolling = true;
                        return;

                    default:
                        return;
                }
            }
        }
    }


    /**
     * Fills detailText with five lines: the label, display text and a primary/other marker; stage
     * over finalStage; the score; a dollar amount taken from timestamp; and count followed by '%'.
     * A negative score, timestamp or count prints as 0. Example: stage 1, finalStage 3 and score
     * -1 give a second line ending in "1/3" and a third ending in "0".
     */
    private void showItemDetails(Wager entry) {

        this.detailText.setLength(0);
        this.detailText.append(entry.label);

        this.detailText.append(' ');

        this.detailText.append(entry.display);

        this.detailText.append(' ');

        this.detailText.append(entry.isPrimary ? (StringBuffer) StringTable.uiTexts[56] : (StringBuffer) StringTable.uiTexts[55]);

        this.detailText.append('\n');

        this.detailText.append(StringTable.uiTexts[81]);

        this.detailText.append(' ');

        this.detailText.append(entry.stage);

        this.detailText.append('/');
        this.detailText.append(entry.finalStage);

        this.detailText.append('\n');

        this.detailText.append(StringTable.uiTexts[33]);

        this.detailText.append(' ');

        if (entry.score < 0) {

            this.detailText.append(0);

        } else {

            this.detailText.append(entry.score);

        }

        this.detailText.append('\n');

        this.detailText.append(StringTable.uiTexts[0]);

        this.detailText.append(" $");

        if (entry.timestamp < 0) {

            this.detailText.append(0);

        } else {

            this.detailText.append(PokerGameScreen.formatAmount((int) entry.timestamp));


        }
        this.detailText.append('\n');

        this.detailText.append(StringTable.uiTexts[82]);

        this.detailText.append(' ');

        if (entry.count < 0) {

            this.detailText.append(0);

        } else {

            this.detailText.append(entry.count);

        }
        this.detailText.append('%');
    }

    /**
     * Releasing either scroll key stops scrolling; other keys are ignored.
     */
    public final void onKeyReleased(Widget widget, int keyCode) {

        if (keyCode == -2 || keyCode == -1) {

            this.scrollDirection = 0;
            this.scrolling = false;

        }
    }

    public final void markDirty() {

        this.refreshPending = true;

    }

    /**
     * Does work only while a scroll key is held, a redraw is pending or the list is inactive. In
     * the inactive case it redraws on every call, so the cursor sprite keeps being drawn.
     */
    public final void update() {

        if (this.scrollDirection != 0 || this.refreshPending || !active) {

            this.refreshPending = false;

            long now = System.currentTimeMillis();
            long elapsed = now - this.lastScrollTime;
            // A step happens right after a key press or once more than 200 ms have passed since
            // the last one. Example: holding the key for one second gives the immediate step plus
            // about one step per 200 ms, depending on how often update is called.
            if (elapsed > 200L || this.scrolling) {

                this.lastScrollTime = now;

                this.scrolling = false;

                if (this.scrollDirection == 1 && this.selectedIndex < this.visibleItems.size() - 1) {

                    this.selectedIndex++;
                    // Keeps the selection inside the view. Example: with 13 rows, offset 0 and a
                    // move from index 12 to 13, 13 - 0 >= 13 holds, so the view scrolls by one.
                    if (this.selectedIndex - this.scrollOffset >= visibleRows)
                        this.scrollOffset++;

                }
                if (this.scrollDirection == -1 && this.selectedIndex > 0) {

                    this.selectedIndex--;
                    // Scrolls back only when the selection has moved above the first row shown.
                    if (this.selectedIndex < this.scrollOffset && this.scrollOffset > 0)
                        this.scrollOffset--;

                }

            }

            this.renderList();

        }
    }


    /**
     * Repaints the whole screen from the top band down to the bottom soft-key labels, then the
     * scroll indicators, and the cursor sprite when the list is inactive.
     */
    private void renderList() {
        int nI;
        int nW;

        canvas.frameIndex = 12;
        // Tiles frame 12 across the full width at contentHeight, below the list rows.
        for (nI = 0; nI < 240; nI += tileWidth)
            canvas.drawFrame(nI, contentHeight, graphics);

        graphics.setColor(PokerGameScreen.colors[2]);
        graphics.fillRect(0, 0, 240, footerTop);

        graphics.setColor(0);
        graphics.fillRect(0, footerTop, 240, listBottom - footerTop);
        textRenderer.drawText(this.headerText, false, 240 / 2, footerMid - rowHeight, 1, graphics);
        textRenderer.drawText(this.subtitleText, false, 240 / 2, footerMid, 1, graphics);
        textRenderer.drawText(StringTable.uiTexts[102], false, 1, footerTop + 1 + 2, 20, graphics);
        textRenderer.drawText(StringTable.uiTexts[101], false, 220, footerTop + 1 + 2, 17, graphics);
        int[] rowColors = {PokerGameScreen.colors[4], PokerGameScreen.colors[5]};
        // Row backgrounds alternate between two colours by row position, and the selected row gets
        // its own colour; the highlight is placed by the selection's position relative to
        // scrollOffset.
        for (nW = 0; nW < visibleRows; nW++) {
            if (nW == this.selectedIndex - this.scrollOffset) {
                graphics.setColor(PokerGameScreen.colors[3]);
            } else {
                graphics.setColor(rowColors[nW % 2]);
            }
            graphics.fillRect(0, listBottom + nW * rowHeight, 240, rowHeight);
        }
        if (this.visibleItems.size() > 0) {
            // Once entries exist, an empty-list dialog that is still shown is dropped and hidden.
            if (this.emptyDialog != null) {
                this.emptyDialog = null;
                this.setDialog((LabeledBox) null);
            }
            // Draws only the entries from scrollOffset up to visibleRows of them or the end of the
            // list, with the label on the left and stage/finalStage on the right.
            for (nW = this.scrollOffset; nW < Math.min(this.scrollOffset + visibleRows, this.visibleItems.size()); nW++) {
                Wager rec = (Wager) this.visibleItems.elementAt(nW);
                textRenderer.drawText(rec.label, false, 1, listBottom + rowHeight * (nW - this.scrollOffset) + 1, 20, graphics);
                StringBuffer line = new StringBuffer(5);
                line.append(rec.stage);
                line.append('/');
                line.append(rec.finalStage);
                textRenderer.drawText(line, false, 220, listBottom + rowHeight * (nW - this.scrollOffset) + 1, 17, graphics);
            }
        } else if (this.emptyDialog == null) {
            this.emptyDialog = new LabeledBox(0, 220, 240, 100, 5, PokerGameScreen.colors[7], PokerGameScreen.colors[8], textRenderer, graphics);
            this.emptyDialog.setCaption(StringTable.uiTexts[27]);
            this.emptyDialog.rightText = StringTable.uiTexts[1];
            ((Widget) this.emptyDialog).listener = this;
            this.setDialog(this.emptyDialog);
        }
        // Soft-key labels along the bottom edge, drawn after the list so they appear over it.
        textRenderer.drawText(StringTable.uiTexts[98], true, 3, 307, 0, graphics);
        textRenderer.drawText(StringTable.uiTexts[1], true, 237, 307, 8, graphics);
        this.renderScrollArrows();
        if (!active) {
            CursorSprite.getInstance().drawSprite(graphics);
        }
    }

    /**
     * Records the selected entry's value before inserting, so followSelection can shift
     * selectedIndex when the new entry lands before it. The entry always goes into allItems, and
     * into visibleItems unless showHidden is false and the entry is at its final stage. savedIdx
     * stays -1 while nothing is shown.
     */
    public final void addItem(Wager item) {
        int savedIdx = -1;
        if (this.visibleItems.size() > 0)
            savedIdx = ((Wager) this.visibleItems.elementAt(this.selectedIndex)).value;
        this.insertSorted(item, this.allItems);
        if (this.showHidden
                || !this.showHidden && !item.isFinalStage())
            this.insertSorted(item, this.visibleItems);
        this.followSelection(savedIdx);
    }

    /** An item sorted in above the selected one pushes it down a row; the selection follows it, scrolling when it leaves the view. */
    private void followSelection(int savedIdx) {
        // Example: the selection is at index 2 and holds value 40. An entry sorted in at index 1
        // pushes 40 to index 3, so elementAt(3).value == 40 and selectedIndex becomes 3.
        if (this.visibleItems.size() > this.selectedIndex + 1 && ((Wager) this.visibleItems.elementAt(this.selectedIndex + 1)).value == savedIdx) {
            this.selectedIndex++;
            if (this.selectedIndex >= this.scrollOffset + visibleRows)
                this.scrollOffset++;
        }
    }


    /**
     * Keeps descending sortKey order by inserting before the first entry with a strictly smaller
     * key, so a new entry follows existing ones with an equal key. Example: keys 9, 5, 5, 2 plus a
     * new 5 give 9, 5, 5, new 5, 2; a key smaller than every other is appended.
     */
    private void insertSorted(Wager item, Vector collection) {

        synchronized (collection) {


            boolean nInserted = false;

            for (int nI = 0; nI < collection.size(); nI++) {

                Wager existing = (Wager) collection.elementAt(nI);

                if (existing.sortKey < item.sortKey) {

                    collection.insertElementAt(item, nI);

                    nInserted = true;

                    break;

                }

            }


            if (nInserted == false)

                collection.addElement(item);


        }

    }


    /**
     * Empties both lists under the allItems lock. selectedIndex and scrollOffset keep their
     * values, and the screen is redrawn only when it is the one currently displayed.
     */
    public final void clearItems() {

        synchronized (this.allItems) {

            this.allItems.removeAllElements();

            this.visibleItems.removeAllElements();

        }


        if (DisplayHolder.getInstance().currentScreen == this) {

            this.renderList();

        }

    }


    /**
     * Sets the stage of the entry with this id in allItems and, when showHidden is false, updates
     * visibleItems to match: reaching finalStage removes the entry from it, and dropping below
     * finalStage inserts it again. An unknown id changes nothing.
     */
    public final void updateItemStatus(int itemId, byte status) {
        boolean found = false;
        boolean shouldRemove = false;
        boolean needResort = false;
        Wager target = null;
        synchronized (this.allItems) {
            for (int nI = 0; nI < this.allItems.size() && found == false; nI++) {
                Wager rec = (Wager) this.allItems.elementAt(nI);
                if (rec.value == itemId) {
                    // Both flags are judged before stage is overwritten: shouldRemove when the new
                    // status equals finalStage, and needResort when the entry was at finalStage
                    // and the new status is lower.
                    if (status == rec.finalStage)
                        shouldRemove = true;
                    if (rec.stage == rec.finalStage && status < rec.finalStage)
                        needResort = true;
                    rec.stage = status;
                    found = true;
                    target = rec;
                    // An open detail dialog for this entry gets its text rebuilt so it shows the
                    // new stage.
                    if (super.overlay == this.actionMenu && this.selectedItem != null && rec.value == this.selectedItem.value) {
                        this.showItemDetails(rec);
                        this.actionMenu.setCaption(this.detailText);
                    }
                }
            }
        }
        if (found) {
            // Read after the stage change but before visibleItems changes.
            int savedIdx = this.visibleItems.size() > 0 ? ((Wager) this.visibleItems.elementAt(this.selectedIndex)).value : -1;
            if (shouldRemove && !this.showHidden) {
                this.removeItemById(target.value, this.visibleItems);
                // Moves the selection up when the removed entry sat above it, so the same entry
                // stays selected, or when the selection now points past the end.
                if (this.selectedIndex > 0 && (((Wager) this.visibleItems.elementAt(this.selectedIndex - 1)).value == savedIdx || this.selectedIndex >= this.visibleItems.size()))
                    this.selectedIndex--;
                // Scrolls back one row when the selection is above the view, or when enough
                // entries exist but the view would show fewer than visibleRows. Example: 13 rows,
                // 20 entries at offset 7, and one removed: 19 - 7 = 12 < 13, so the offset becomes
                // 6.
                if (this.selectedIndex < this.scrollOffset || this.visibleItems.size() >= visibleRows && this.visibleItems.size() - this.scrollOffset < visibleRows)
                    this.scrollOffset--;
            }
            // The entry is re-inserted into visibleItems only, using its recomputed sortKey; its
            // position in allItems does not change.
            if (needResort && !this.showHidden) {
                target.updateSortKey();
                this.insertSorted(target, this.visibleItems);
                this.followSelection(savedIdx);
            }
        }
    }

    /**
     * Removes the entry with this id from both lists and closes the detail dialog if it shows that
     * entry. Selection and scroll then shift as in updateItemStatus; when the removed entry was
     * the selected one, the selection moves to the entry above it, if there is one.
     */
    public final void removeItem(int itemId) {
        int lastId = -1;
        if (this.visibleItems.size() > 0)
            lastId = ((Wager) this.visibleItems.elementAt(this.selectedIndex)).value;
        this.removeItemById(itemId, this.allItems);
        this.removeItemById(itemId, this.visibleItems);
        if (super.overlay == this.actionMenu && this.selectedItem != null && itemId == this.selectedItem.value)
            this.setDialog((LabeledBox) null);
        if (lastId == itemId) {
            if (this.selectedIndex > 0)
                this.selectedIndex--;
        } else if (this.selectedIndex > 0 && (((Wager) this.visibleItems.elementAt(this.selectedIndex - 1)).value == lastId || this.selectedIndex >= this.visibleItems.size()))
            this.selectedIndex--;
        if (this.selectedIndex < this.scrollOffset || this.visibleItems.size() >= visibleRows && this.visibleItems.size() - this.scrollOffset < visibleRows)
            this.scrollOffset--;
    }


    /**
     * Removes only the first entry with this id; an id that is absent leaves the vector unchanged.
     */
    private void removeItemById(int itemId, Vector collection) {

        synchronized (collection) {


            boolean nFound = false;

            for (int nI = 0; nI < collection.size() && nFound == false; nI++) {

                Wager rec = (Wager) collection.elementAt(nI);

                if (rec.value == itemId) {

                    collection.removeElementAt(nI);

                    nFound = true;

                }

            }


        }

    }


    /**
     * Draws one indicator for entries hidden above the view when scrollOffset > 0 and another for
     * entries hidden below. Each indicator picks one of three frames by which third of the hidden
     * range scrollOffset falls in.
     */
    private void renderScrollArrows() {
        // One third of the entries that do not fit. Example: 22 entries and 13 rows give 9 hidden
        // and a step of 3, so offsets 1–2, 3–5 and 6 or more pick the first, second and third
        // frame.
        int nStep = (this.visibleItems.size() - visibleRows) / 3;
        canvas.frameIndex = 12;
        // Frame 12's height and frame 7's size are read first, because frameIndex is about to be
        // overwritten.
        int headerFrameH = canvas.getFrameHeight();
        canvas.frameIndex = 7;
        int downH = canvas.getFrameHeight();
        int arrowW = canvas.getFrameWidth();
        if (this.scrollOffset > 0) {
            if (this.scrollOffset < nStep)
                canvas.frameIndex = 7;
            else if (this.scrollOffset < nStep << 1)
                canvas.frameIndex = 8;
            else
                canvas.frameIndex = 9;
            canvas.drawFrame(240 / 2 - arrowW / 2, 320 - headerFrameH + downH - 2, graphics);
        }
        if (this.scrollOffset < this.visibleItems.size() - visibleRows) {
            if (this.scrollOffset < nStep)
                canvas.frameIndex = 2;
            else if (this.scrollOffset < nStep << 1)
                canvas.frameIndex = 1;
            else
                canvas.frameIndex = 0;
            canvas.drawFrame(240 / 2 - arrowW / 2, 320 - downH - 2, graphics);
        }
    }
}
