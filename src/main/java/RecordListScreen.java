/*
 * Shows a scrollable list of Wager records with a two-line header, a stage/final-stage column and
 * soft-key labels. The key handlers open the selected record's table through PokerGameScreen or
 * show a details dialog with a confirm step. initLayout must run before painting, because every
 * layout static is derived from the icon sheet and the font. addRecord, updateRecordState and
 * removeRecord keep the selection on the same record as the list shifts. update() applies held-key
 * scrolling and repaints. The static needsRedraw flag separates list mode (true, keys move the
 * selection) from the message-box mode entered by openSelected (false, the list ignores its keys
 * and an animated MessageBox is drawn on top).
 */
import java.util.Vector;

/**
 * A list of records kept in descending sort key order. allRecords holds every record.
 * visibleRecords leaves out hidden records unless sortEnabled is set. When sortEnabled is false,
 * it also drops records whose stage has reached finalStage. selectedIndex and scrollOffset index
 * visibleRecords.
 */
public final class RecordListScreen extends Screen implements ActionListener {

        private static SpriteSheet iconSet;
        private static BitmapFont textRenderer;
        private static int rowHeight;
        private static int cellWidth;
        /**
         * Top y of the bottom icon strip; the list and headers sit above it.
         */
        private static int listHeight;
        private static int rowStep;
        /**
         * Number of record rows shown at once, which is also the window size for scrollOffset.
         */
        private static int visibleRows;
        private static int contentTop;
        /**
         * Y of the black bar holding the column titles, just above the first record row.
         */
        private static int footerY;
        private static int midY;
        private static boolean needsRedraw = true;
        private Vector allRecords = new Vector();
        private Vector visibleRecords = new Vector();
        /**
         * Shown when the visible list is empty, and dropped again once records appear.
         */
        private AlertBox infoDialog;
        private AlertBox confirmDialog;
        private int selectedIndex;
        private int scrollOffset;
        /**
         * The record whose details the confirm dialog shows, used to refresh or close that dialog
         * when the record changes or is removed.
         */
        private Wager selectedRecord;
        /**
         * Forces update() to repaint even when no scroll key is held.
         */
        private boolean dirty;
        private long lastKeyTime;
        private int scrollDirection;
        /**
         * Set by a key press so that the next update() moves one step at once, without waiting for
         * the repeat delay.
         */
        private boolean scrollPending;
        private StringBuffer headerText;
        private StringBuffer subHeaderText;
        private StringBuffer detailText;
        public boolean sortEnabled;

        public static final void initLayout(SpriteSheet icons, BitmapFont font) {
                RecordListScreen.iconSet = icons;
                RecordListScreen.textRenderer = font;
                iconSet.frameIndex = 2;
                rowHeight = iconSet.getFrameHeight();
                cellWidth = iconSet.getFrameWidth();
                listHeight = 208 - rowHeight;
                rowStep = RecordListScreen.textRenderer.getLineHeight() + 2;
                // Worked example: with a 16-pixel frame height and a 12-pixel line height,
                // listHeight = 192, rowStep = 14, visibleRows = 182 / 14 - 3 = 10, contentTop =
                // 192 - 140 = 52, footerY = 52 - 14 - 4 = 34, and midY = 17.
                visibleRows = (listHeight - 6 - 4) / rowStep - 3;
                contentTop = listHeight - visibleRows * rowStep;
                footerY = contentTop - rowStep - 4;
                midY = footerY / 2;
                needsRedraw = true;
        }

        public RecordListScreen() {
                super(DisplayHolder.getInstance().getGraphics());
                this.scrollPending = false;
                this.selectedIndex = 0;
                this.scrollOffset = 0;
                this.detailText = new StringBuffer();
                this.listener = this;
        }

        /**
         * The header is one of two labels, then ", " and the formatted money range, such as label,
         * start-end. Mode 0, 1 or 2 picks the sub-header; any other mode keeps whatever sub-header
         * was set before.
         */
        public final void buildHeader(boolean useFirstLabel, int mode, int start, int end) {
                this.headerText = new StringBuffer(20);
                this.headerText.append(StringTable.uiTexts[useFirstLabel ? 97 : 96]);
                this.headerText.append(',');
                this.headerText.append(' ');
                PokerGameScreen.getInstance();
                this.headerText.append(PokerGameScreen.formatMoney(start));
                this.headerText.append('-');
                PokerGameScreen.getInstance();
                this.headerText.append(PokerGameScreen.formatMoney(end));
                switch (mode) {
                        case 0:
                                this.subHeaderText = StringTable.uiTexts[31];
                                return;
                        case 1:
                                this.subHeaderText = StringTable.uiTexts[67];
                                return;
                        case 2:
                                this.subHeaderText = StringTable.uiTexts[83];
                                break;
                }
        }

        /**
         * Clearing needsRedraw makes onKeyPressed ignore list keys and makes paint() draw the
         * message box on top. Needs a non-empty visible list, since elementAt throws otherwise.
         */
        private void openSelected() {
                needsRedraw = false;
                Wager item = (Wager) this.visibleRecords.elementAt(this.selectedIndex);
                // A record with finalStage 2 sets the heads-up table type; any other record sets
                // the full table.
                DisplayMode.setState(DisplayMode.STATE_NONE);
                if (item.finalStage == 2) {
                        DisplayMode.setState(DisplayMode.STATE_ACTIVE);
                }
                // Hands the record's fields to the game screen as the new table's settings.
                PokerGameScreen.getInstance().setTableInfo(item.value, item.isPrimary, item.lineBreak, item.finalStage, item.label, item.minBet, item.maxBet);
        }

        /**
         * Returns to list mode with the selection and scroll back at the top, then paints.
         */
        public final void reset() {
                needsRedraw = true;
                this.scrollPending = false;
                this.scrollOffset = 0;
                this.selectedIndex = 0;
                this.paint();
        }

        public final void onKeyPressed(Widget source, int key) {
                // Keys are routed by their source: the empty-list dialog, the confirm dialog, or
                // the list itself, which reacts only in list mode.
                if (source == this.infoDialog) {
                        // In the empty-list dialog, key -7 clears the records and returns to the
                        // bet choices.
                        if (key == -7) {
                                this.clear();
                                PokerGameScreen.getInstance().showBetChoices();
                        }
                } else if (source == this.confirmDialog) {
                        switch (key) {
                                // In the confirm dialog, -7 closes it and redraws the list, and -6
                                // closes it and opens the record.
                                case -7:
                                        this.setDialog(null);
                                        this.paint();
                                        return;
                                case -6:
                                        this.setDialog(null);
                                        this.openSelected();
                                        break;
                        }
                } else if (needsRedraw) {
                        Wager item;
                        switch (key) {
                                case -7:
                                        this.clear();
                                        PokerGameScreen.getInstance().showBetChoices();
                                        return;
                                default:
                                        return;
                                case -6:
                                        // Requires a non-empty visible list. The details dialog is
                                        // created on first use and reused afterwards, and its text
                                        // is rebuilt for the current record each time.
                                        this.selectedRecord = item = (Wager) this.visibleRecords.elementAt(this.selectedIndex);
                                        if (this.confirmDialog == null) {
                                                this.confirmDialog = new AlertBox(0, 108, 176, 100, 5, PokerGameScreen.colors[7], PokerGameScreen.colors[8], PokerGameScreen.smallFontBold, this.graphics);
                                                this.confirmDialog.rightButton = StringTable.uiTexts[1];
                                                this.confirmDialog.leftButton = StringTable.uiTexts[93];
                                                this.confirmDialog.listener = this;
                                        }
                                        this.formatDetail(item);
                                        this.confirmDialog.setText(this.detailText);
                                        this.setDialog(this.confirmDialog);
                                        break;
                                case -5:
                                case 53:
                                        this.openSelected();
                                        return;
                                case -2:
                                case 56:
                                        // A scroll key only records the direction and the time;
                                        // update() performs the move.
                                        this.lastKeyTime = System.currentTimeMillis();
                                        this.scrollDirection = 1;
                                        this.scrollPending = true;
                                        return;
                                case -1:
                                case 50:
                                        this.lastKeyTime = System.currentTimeMillis();
                                        this.scrollDirection = -1;
                                        this.scrollPending = true;
                                        return;
                        }
                }
        }

        /**
         * Builds the details text in the shared detailText buffer, one line each for the name,
         * stage/final stage, score, dollar amount and percentage. Negative score, amount or count
         * values are shown as 0.
         */
        private void formatDetail(Wager item) {
                this.detailText.setLength(0);
                this.detailText.append(item.label);
                this.detailText.append(' ');
                this.detailText.append(item.display);
                this.detailText.append(' ');
                this.detailText.append(item.isPrimary ? StringTable.uiTexts[56] : StringTable.uiTexts[55]);
                this.detailText.append('\n');
                this.detailText.append(StringTable.uiTexts[81]);
                this.detailText.append(' ');
                this.detailText.append(item.stage);
                this.detailText.append('/');
                this.detailText.append(item.finalStage);
                this.detailText.append('\n');
                this.detailText.append(StringTable.uiTexts[33]);
                this.detailText.append(' ');
                if (item.score < 0) {
                        this.detailText.append(0);
                } else {
                        this.detailText.append(item.score);
                }
                this.detailText.append('\n');
                this.detailText.append(StringTable.uiTexts[0]);
                this.detailText.append(" $");
                if (item.timestamp < 0) {
                        this.detailText.append(0);
                } else {
                        this.detailText.append(PokerGameScreen.formatAmount((int) item.timestamp));
                }
                this.detailText.append('\n');
                this.detailText.append(StringTable.uiTexts[82]);
                this.detailText.append(' ');
                if (item.count < 0) {
                        this.detailText.append(0);
                } else {
                        this.detailText.append(item.count);
                }
                this.detailText.append('%');
        }

        public final void onKeyReleased(Widget t, int id) {
                // Releasing key -2 or -1 stops the repeat that onKeyPressed started.
                if (id == -2 || id == -1) {
                        this.scrollDirection = 0;
                        this.scrollPending = false;
                }
        }

        public final void markDirty() {
                this.dirty = true;
        }

        public final void update() {
                // Returns without painting only when no scroll key is held, nothing is marked
                // dirty and the list is in list mode. In message-box mode every call repaints, so
                // the animated box keeps moving.
                if (this.scrollDirection == 0 && !this.dirty && needsRedraw) {
                        return;
                }
                this.dirty = false;
                long now = System.currentTimeMillis();
                // held scroll keys repeat every 200 ms
                if (now - this.lastKeyTime > 200 || this.scrollPending) {
                        this.lastKeyTime = now;
                        this.scrollPending = false;
                        // Stops at the last record. The window follows the selection: with
                        // visibleRows 10 and offset 0, moving from index 9 to 10 gives 10 - 0 ≥
                        // 10, so the offset becomes 1.
                        if (this.scrollDirection == 1 && this.selectedIndex < this.visibleRecords.size() - 1) {
                                this.selectedIndex++;
                                if (this.selectedIndex - this.scrollOffset >= visibleRows) {
                                        this.scrollOffset++;
                                }
                        }
                        if (this.scrollDirection == -1 && this.selectedIndex > 0) {
                                this.selectedIndex--;
                                // Moving above the window's top row scrolls it up by one; at index
                                // 0 nothing moves.
                                if (this.selectedIndex < this.scrollOffset && this.scrollOffset > 0) {
                                        this.scrollOffset--;
                                }
                        }
                }
                this.paint();
        }

        private void paint() {
                iconSet.frameIndex = 2;
                for (int i = 0; i < 176; i += cellWidth) {
                        iconSet.drawFrame(i, listHeight, this.graphics);
                }
                this.graphics.setColor(PokerGameScreen.colors[2]);
                // Paints top to bottom: the header background, the black column-title bar, then
                // the row stripes that start at contentTop.
                this.graphics.fillRect(0, 0, 176, footerY);
                this.graphics.setColor(0);
                this.graphics.fillRect(0, footerY, 176, contentTop - footerY);
                textRenderer.drawText(this.headerText, false, 88, midY - rowStep, 1, this.graphics);
                textRenderer.drawText(this.subHeaderText, false, 88, midY, 1, this.graphics);
                textRenderer.drawText(StringTable.uiTexts[102], false, 3, footerY + 1 + 2, 20, this.graphics);
                textRenderer.drawText(StringTable.uiTexts[101], false, 156, footerY + 1 + 2, 17, this.graphics);
                // Stripes alternate by screen row rather than by record index, so their colours
                // stay fixed while the list scrolls; the row holding the selection is filled with
                // the highlight colour.
                int[] colors = new int[]{PokerGameScreen.colors[4], PokerGameScreen.colors[5]};
                for (int i = 0; i < visibleRows; ++i) {
                        if (i == this.selectedIndex - this.scrollOffset) {
                                this.graphics.setColor(PokerGameScreen.colors[3]);
                        } else {
                                this.graphics.setColor(colors[i % 2]);
                        }
                        this.graphics.fillRect(0, contentTop + i * rowStep, 176, rowStep);
                }
                // A non-empty list removes any empty-list dialog. An empty list creates and shows
                // that dialog only once, while infoDialog is null.
                if (this.visibleRecords.size() > 0) {
                        if (this.infoDialog != null) {
                                this.infoDialog = null;
                                this.setDialog(null);
                        }
                        // Draws only the records inside the window, which stops early when fewer
                        // than visibleRows remain.
                        for (int i = this.scrollOffset; i < Math.min(this.scrollOffset + visibleRows, this.visibleRecords.size()); ++i) {
                                Wager item = (Wager) this.visibleRecords.elementAt(i);
                                textRenderer.drawText(item.label, false, 3, contentTop + rowStep * (i - this.scrollOffset) + 1, 20, this.graphics);
                                StringBuffer buf = new StringBuffer(5);
                                buf.append(item.stage);
                                buf.append('/');
                                buf.append(item.finalStage);
                                textRenderer.drawText(buf, false, 163, contentTop + rowStep * (i - this.scrollOffset) + 1, 17, this.graphics);
                        }
                } else if (this.infoDialog == null) {
                        this.infoDialog = new AlertBox(0, 108, 176, 100, 5, PokerGameScreen.colors[7], PokerGameScreen.colors[8], textRenderer, this.graphics);
                        this.infoDialog.setText(StringTable.uiTexts[27]);
                        this.infoDialog.rightButton = StringTable.uiTexts[1];
                        this.infoDialog.listener = this;
                        this.setDialog(this.infoDialog);
                }
                textRenderer.drawText(StringTable.uiTexts[98], true, 3, 195, 0, this.graphics);
                textRenderer.drawText(StringTable.uiTexts[1], true, 173, 195, 8, this.graphics);
                this.paintScrollArrows();
                // Message-box mode draws the animated MessageBox over the finished list on every
                // paint.
                if (!needsRedraw) {
                        MessageBox.getInstance();
                        MessageBox.drawAnimated(this.graphics);
                }
        }

        public final void addRecord(Wager item) {
                // The selected record's id is taken before inserting, because an insertion at or
                // above the selection pushes that record down one place.
                int selectedId = -1;
                if (this.visibleRecords.size() > 0) {
                        selectedId = ((Wager) this.visibleRecords.elementAt(this.selectedIndex)).value;
                }
                this.insertSorted(item, this.allRecords);
                // Equivalent to sortEnabled || !item.isFinalStage(); every record goes into
                // allRecords.
                if (this.sortEnabled || (!this.sortEnabled && !item.isFinalStage())) {
                        this.insertSorted(item, this.visibleRecords);
                }
                // If the old selection now sits one place lower, the index follows it. For
                // example, if id 42 is at index 3 and a record is inserted at index 1, then 42
                // moves to 4 and selectedIndex becomes 4, scrolling if it leaves the window.
                if (this.visibleRecords.size() > this.selectedIndex + 1 && ((Wager) this.visibleRecords.elementAt(this.selectedIndex + 1)).value == selectedId) {
                        ++this.selectedIndex;
                        if (this.selectedIndex >= this.scrollOffset + visibleRows) {
                                ++this.scrollOffset;
                        }
                }
        }

        // keeps the vector ordered by descending sort key
        private void insertSorted(Wager item, Vector v) {
                boolean added;
                Wager listItem;
                synchronized (v) {
                        added = false;
                        // Inserts before the first element with a smaller key, so records with
                        // equal keys keep their arrival order. For example, inserting key 5 into
                        // [9, 5, 5, 2] places it at index 3.
                        for (int i = 0; i < v.size(); ++i) {
                                listItem = (Wager) v.elementAt(i);
                                if (listItem.sortKey < item.sortKey) {
                                        v.insertElementAt(item, i);
                                        added = true;
                                        break;
                                }
                        }
                        if (!added) {
                                v.addElement(item);
                        }
                        return;
                }
        }

        public final void clear() {
                Vector vector = this.allRecords;
                // Both vectors are emptied while holding allRecords' lock, the same lock
                // updateRecordState uses.
                synchronized (vector) {
                        this.allRecords.removeAllElements();
                        this.visibleRecords.removeAllElements();
                }
                // Repaints only if DisplayHolder currently shows this screen.
                if (DisplayHolder.getInstance().currentScreen == this) {
                        this.paint();
                }
        }

        /**
         * Only the first record with the id is updated. With sortEnabled false, reaching finalStage
         * takes the record out of the visible list. Falling back below finalStage puts it back in
         * sorted position after updateSortKey().
         */
        public final void updateRecordState(int id, byte score) {
                boolean update = false;
                boolean removeFromList = false;
                boolean insertTo = false;
                Wager toInsert = null;
                int selectedId = -1;
                if (this.visibleRecords.size() > 0) {
                        // The selected id is captured so fixSelection can keep the selection on
                        // that record after the visible list changes.
                        selectedId = ((Wager) this.visibleRecords.elementAt(this.selectedIndex)).value;
                }
                Vector vector = this.allRecords;
                synchronized (vector) {
                        // The !update condition ends the search after the first record with the
                        // id.
                        for (int i = 0; i < this.allRecords.size() && !update; ++i) {
                                Wager item = (Wager) this.allRecords.elementAt(i);
                                if (item.value != id) continue;
                                // Reaching finalStage marks the record for removal from the
                                // visible list.
                                if (score == item.finalStage) {
                                        removeFromList = true;
                                }
                                // A record that was at finalStage and now falls below it is marked
                                // for re-insertion.
                                if (item.stage == item.finalStage && score < item.finalStage) {
                                        insertTo = true;
                                }
                                item.stage = score;
                                update = true;
                                toInsert = item;
                                // If the details dialog currently shows this record, its text is
                                // rebuilt from the new stage.
                                if (this.overlay != this.confirmDialog || this.selectedRecord == null || item.value != this.selectedRecord.value) continue;
                                this.formatDetail(item);
                                this.confirmDialog.setText(this.detailText);
                        }
                }
                if (update) {
                        if (removeFromList && !this.sortEnabled) {
                                this.removeFromList(toInsert.value, this.visibleRecords);
                        }
                        if (insertTo && !this.sortEnabled) {
                                // The sort key is recomputed before the record is inserted into
                                // its sorted slot.
                                toInsert.updateSortKey();
                                this.insertSorted(toInsert, this.visibleRecords);
                        }
                        this.fixSelection(selectedId);
                }
        }

        /**
         * Removes the first record with the id from both lists. If the details dialog shows that
         * record, it is closed before the selection is moved back onto the previously selected
         * record.
         */
        public final void removeRecord(int id) {
                int selectedId = -1;
                if (this.visibleRecords.size() > 0) {
                        selectedId = ((Wager) this.visibleRecords.elementAt(this.selectedIndex)).value;
                }
                this.removeFromList(id, this.allRecords);
                this.removeFromList(id, this.visibleRecords);
                if (this.overlay == this.confirmDialog && this.selectedRecord != null && id == this.selectedRecord.value) {
                        this.setDialog(null);
                }
                this.fixSelection(selectedId);
        }

        // moves the selection back onto the previously selected record after the list changed
        private void fixSelection(int selectedId) {
                // First clamps the index into the list; an empty list leaves it at -1.
                while (this.selectedIndex >= this.visibleRecords.size()) {
                        --this.selectedIndex;
                }
                // A removal above the selection shifts the previously selected record up one
                // place, so the index steps back to stay on it; an insertion above it shifts the
                // record down one place, and the index follows.
                if (this.selectedIndex > 0 && ((Wager) this.visibleRecords.elementAt(this.selectedIndex - 1)).value == selectedId) {
                        --this.selectedIndex;
                } else if (this.selectedIndex + 1 < this.visibleRecords.size() && ((Wager) this.visibleRecords.elementAt(this.selectedIndex + 1)).value == selectedId) {
                        ++this.selectedIndex;
                        if (this.selectedIndex >= this.scrollOffset + visibleRows) {
                                ++this.scrollOffset;
                        }
                }
                // Steps the window back by one when the selection is above it, or when the list
                // fills at least a page but fewer than visibleRows records remain from the offset.
                // For example, with visibleRows 10, size 15 and offset 6, 9 < 10 so the offset
                // becomes 5. Each call moves it by at most one step.
                if (this.selectedIndex >= 0 && (this.selectedIndex < this.scrollOffset || this.visibleRecords.size() >= visibleRows && this.visibleRecords.size() - this.scrollOffset < visibleRows)) {
                        --this.scrollOffset;
                }
        }

        /**
         * Removes only the first element whose value equals id, and does nothing if there is none.
         */
        private void removeFromList(int id, Vector v) {
                boolean removed;
                Wager item;
                synchronized (v) {
                        removed = false;
                        for (int i = 0; i < v.size() && !removed; ++i) {
                                item = (Wager) v.elementAt(i);
                                if (item.value != id) continue;
                                v.removeElementAt(i);
                                removed = true;
                        }
                }
        }

        private void paintScrollArrows() {
                // Splits the scrollable range into thirds to choose the arrow frames. With 40
                // records and 10 rows, step = 10: offset 5 uses frames 8 and 13, offset 15 uses 9
                // and 12, and offset 25 uses 10 and 11.
                int step = (this.visibleRecords.size() - visibleRows) / 3;
                iconSet.frameIndex = 2;
                int footerHeight = iconSet.getFrameHeight();
                iconSet.frameIndex = 8;
                int arrowHeight = iconSet.getFrameHeight();
                int arrowWidth = iconSet.getFrameWidth();
                // The up arrow appears only when the window is scrolled down; it is centred at x
                // 88 near the top of the bottom strip.
                if (this.scrollOffset > 0) {
                        if (this.scrollOffset < step) {
                                iconSet.frameIndex = 8;
                        } else if (this.scrollOffset < step << 1) {
                                iconSet.frameIndex = 9;
                        } else {
                                iconSet.frameIndex = 10;
                        }
                        iconSet.drawFrame(88 - arrowWidth / 2, 208 - footerHeight + arrowHeight - 2, this.graphics);
                }
                // The down arrow appears only when records lie below the window; a list no longer
                // than one page never shows it.
                if (this.scrollOffset < this.visibleRecords.size() - visibleRows) {
                        if (this.scrollOffset < step) {
                                iconSet.frameIndex = 13;
                        } else if (this.scrollOffset < step << 1) {
                                iconSet.frameIndex = 12;
                        } else {
                                iconSet.frameIndex = 11;
                        }
                        iconSet.drawFrame(88 - arrowWidth / 2, 208 - arrowHeight - 2, this.graphics);
                }
        }

}
