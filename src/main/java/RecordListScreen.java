import java.util.Vector;

/**
 * A list of records kept in descending sort key order. allRecords holds every record.
 * visibleRecords leaves out hidden records unless sortEnabled is set. When sortEnabled is false,
 * it also drops records whose score has reached maxScore. selectedIndex and scrollOffset index
 * visibleRecords.
 */
public final class RecordListScreen extends Screen implements ActionListener {

        private static SpriteSheet iconSet;
        private static BitmapFont textRenderer;
        private static int rowHeight;
        private static int cellWidth;
        private static int listHeight;
        private static int rowStep;
        private static int visibleRows;
        private static int contentTop;
        private static int footerY;
        private static int midY;
        private static boolean needsRedraw = true;
        private Vector allRecords = new Vector();
        private Vector visibleRecords = new Vector();
        private AlertBox infoDialog;
        private AlertBox confirmDialog;
        private int selectedIndex;
        private int scrollOffset;
        private ListItem selectedRecord;
        private boolean dirty;
        private long lastKeyTime;
        private int scrollDirection;
        private boolean scrollPending;
        private StringBuffer headerText;
        private StringBuffer subHeaderText;
        private StringBuffer detailText;
        public boolean sortEnabled;

        /**
         * The layout comes from the height of icon 2 and the font height. Example: with icon 2 20
         * pixels tall and a font 12 tall, rowStep is 14 and listHeight 188. visibleRows is (188 -
         * 10) / 14 - 3 = 9, contentTop is 188 - 126 = 62, footerY is 62 - 14 - 4 = 44 and midY is
         * 22.
         */
        public static final void initLayout(SpriteSheet icons, BitmapFont font) {
                RecordListScreen.iconSet = icons;
                RecordListScreen.textRenderer = font;
                iconSet.iconIndex = 2;
                rowHeight = iconSet.height();
                cellWidth = iconSet.width();
                listHeight = 208 - rowHeight;
                rowStep = RecordListScreen.textRenderer.height() + 2;
                // Three rows' worth of space is held back above the list for the two header lines
                // and the column captions that paint() draws there.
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
                this.target = this;
        }

        /**
         * Builds "label, start-end". A mode other than 0, 1 or 2 leaves subHeaderText as it was,
         * which is null until first set.
         */
        public final void buildHeader(boolean useFirstLabel, int mode, int start, int end) {
                this.headerText = new StringBuffer(20);
                this.headerText.append(StringTable.texts[useFirstLabel ? 137 : 136]);
                this.headerText.append(',');
                this.headerText.append(' ');
                GameConfig.instance();
                this.headerText.append(GameConfig.formatValue(start));
                this.headerText.append('-');
                GameConfig.instance();
                this.headerText.append(GameConfig.formatValue(end));
                switch (mode) {
                        case 0:
                                this.subHeaderText = StringTable.texts[39];
                                return;
                        case 1:
                                this.subHeaderText = StringTable.texts[105];
                                return;
                        case 2:
                                this.subHeaderText = StringTable.texts[122];
                                break;
                }
        }

        /**
         * Clearing needsRedraw makes handleCommand ignore list keys and makes paint() draw the
         * message box on top. Needs a non-empty visible list, since elementAt throws otherwise.
         */
        private void openSelected() {
                GameConfig.instance().clearState();
                needsRedraw = false;
                ListItem item = (ListItem) this.visibleRecords.elementAt(this.selectedIndex);
                // A record with maxScore 2 starts with the secondary key as the pressed key; any
                // other record starts with the primary key.
                Keys.setPressedKey(Keys.primaryKey);
                if (item.maxScore == 2) {
                        Keys.setPressedKey(Keys.secondaryKey);
                }
                GameConfig.instance().startGame(item.id, item.isNew, item.level, item.maxScore, item.name, item.kind, item.extra);
        }

        public final void reset() {
                needsRedraw = true;
                this.scrollPending = false;
                this.scrollOffset = 0;
                this.selectedIndex = 0;
                this.paint();
        }

        /**
         * Commands are routed by source: the info dialog first, then the confirm dialog, then list
         * keys. List keys count only while needsRedraw is true. 50, 53 and 56 are the number keys
         * 2, 5 and 8.
         */
        public final void handleCommand(Widget source, int key) {
                if (source == this.infoDialog) {
                        if (key == -7) {
                                this.clear();
                                GameConfig.instance().refresh();
                        }
                } else if (source == this.confirmDialog) {
                        switch (key) {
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
                        ListItem item;
                        switch (key) {
                                case -7:
                                        this.clear();
                                        GameConfig.instance().refresh();
                                        return;
                                default:
                                        return;
                                case -6:
                                        // The record is remembered so a later score change can
                                        // refresh this dialog and removing the record can close
                                        // it.
                                        this.selectedRecord = item = (ListItem) this.visibleRecords.elementAt(this.selectedIndex);
                                        // Built on first use and reused afterwards.
                                        if (this.confirmDialog == null) {
                                                this.confirmDialog = new AlertBox(0, 108, 176, 100, 5, GameConfig.colors[7], GameConfig.colors[8], GameConfig.dialogFont, this.graphics);
                                                this.confirmDialog.okLabel = StringTable.texts[1];
                                                this.confirmDialog.title = StringTable.texts[133];
                                                this.confirmDialog.target = this;
                                        }
                                        this.formatDetail(item);
                                        this.confirmDialog.setMessage(this.detailText);
                                        this.setDialog(this.confirmDialog);
                                        break;
                                case -5:
                                case 53:
                                        this.openSelected();
                                        return;
                                case -2:
                                case 56:
                                        // Only marks the scroll, and update() moves the selection.
                                        // scrollPending makes the first step happen at once
                                        // instead of after the 200 ms delay.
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

        private void formatDetail(ListItem item) {
                this.detailText.setLength(0);
                this.detailText.append(item.name);
                this.detailText.append(' ');
                this.detailText.append(item.subtitle);
                this.detailText.append(' ');
                this.detailText.append(item.isNew ? StringTable.texts[70] : StringTable.texts[69]);
                this.detailText.append('\n');
                this.detailText.append(StringTable.texts[120]);
                this.detailText.append(' ');
                this.detailText.append(item.score);
                this.detailText.append('/');
                this.detailText.append(item.maxScore);
                this.detailText.append('\n');
                this.detailText.append(StringTable.texts[44]);
                this.detailText.append(' ');
                if (item.moves < 0) {
                        this.detailText.append(0);
                } else {
                        this.detailText.append(item.moves);
                }
                this.detailText.append('\n');
                this.detailText.append(StringTable.texts[0]);
                this.detailText.append(" $");
                if (item.value < 0) {
                        this.detailText.append(0);
                } else {
                        this.detailText.append(GameConfig.formatMoney((int) item.value));
                }
                this.detailText.append('\n');
                this.detailText.append(StringTable.texts[121]);
                this.detailText.append(' ');
                if (item.progress < 0) {
                        this.detailText.append(0);
                } else {
                        this.detailText.append(item.progress);
                }
                this.detailText.append('%');
        }

        /**
         * An id of -1 or -2 ends a held scroll.
         */
        public final void onDialogClosed(Widget t, int id) {
                if (id == -2 || id == -1) {
                        this.scrollDirection = 0;
                        this.scrollPending = false;
                }
        }

        public final void markDirty() {
                this.dirty = true;
        }

        public final void update() {
                // Returns when no scroll is held and nothing was marked dirty. While needsRedraw
                // is false, every call repaints.
                if (this.scrollDirection == 0 && !this.dirty && needsRedraw) {
                        return;
                }
                this.dirty = false;
                long now = System.currentTimeMillis();
                // held scroll keys repeat every 200 ms
                if (now - this.lastKeyTime > 200 || this.scrollPending) {
                        this.lastKeyTime = now;
                        this.scrollPending = false;
                        if (this.scrollDirection == 1 && this.selectedIndex < this.visibleRecords.size() - 1) {
                                this.selectedIndex++;
                                // The window follows the selection one row at a time once it
                                // passes the last visible row.
                                if (this.selectedIndex - this.scrollOffset >= visibleRows) {
                                        this.scrollOffset++;
                                }
                        }
                        if (this.scrollDirection == -1 && this.selectedIndex > 0) {
                                this.selectedIndex--;
                                if (this.selectedIndex < this.scrollOffset && this.scrollOffset > 0) {
                                        this.scrollOffset--;
                                }
                        }
                }
                this.paint();
        }

        /**
         * Draw order: bottom tile strip, header background, black caption band, striped row
         * backgrounds with the selected row highlighted, record texts, soft key labels, then
         * arrows.
         */
        private void paint() {
                iconSet.iconIndex = 2;
                for (int i = 0; i < 176; i += cellWidth) {
                        iconSet.draw(i, listHeight, this.graphics);
                }
                this.graphics.setColor(GameConfig.colors[2]);
                this.graphics.fillRect(0, 0, 176, footerY);
                this.graphics.setColor(0);
                this.graphics.fillRect(0, footerY, 176, contentTop - footerY);
                textRenderer.drawText(this.headerText, false, 88, midY - rowStep, 1, this.graphics);
                textRenderer.drawText(this.subHeaderText, false, 88, midY, 1, this.graphics);
                textRenderer.drawText(StringTable.texts[149], false, 3, footerY + 1 + 2, 20, this.graphics);
                textRenderer.drawText(StringTable.texts[148], false, 156, footerY + 1 + 2, 17, this.graphics);
                int[] colors = new int[]{GameConfig.colors[4], GameConfig.colors[5]};
                for (int i = 0; i < visibleRows; ++i) {
                        // Screen row i shows record scrollOffset + i, so the highlight compares
                        // against selectedIndex minus scrollOffset.
                        if (i == this.selectedIndex - this.scrollOffset) {
                                this.graphics.setColor(GameConfig.colors[3]);
                        } else {
                                this.graphics.setColor(colors[i % 2]);
                        }
                        this.graphics.fillRect(0, contentTop + i * rowStep, 176, rowStep);
                }
                // As soon as records exist, an info dialog left over from an empty list is
                // dismissed.
                if (this.visibleRecords.size() > 0) {
                        if (this.infoDialog != null) {
                                this.infoDialog = null;
                                this.setDialog(null);
                        }
                        for (int i = this.scrollOffset; i < Math.min(this.scrollOffset + visibleRows, this.visibleRecords.size()); ++i) {
                                ListItem item = (ListItem) this.visibleRecords.elementAt(i);
                                textRenderer.drawText(item.name, false, 3, contentTop + rowStep * (i - this.scrollOffset) + 1, 20, this.graphics);
                                StringBuffer buf = new StringBuffer(5);
                                buf.append(item.score);
                                buf.append('/');
                                buf.append(item.maxScore);
                                textRenderer.drawText(buf, false, 163, contentTop + rowStep * (i - this.scrollOffset) + 1, 17, this.graphics);
                        }
                } else if (this.infoDialog == null) {
                        this.infoDialog = new AlertBox(0, 108, 176, 100, 5, GameConfig.colors[7], GameConfig.colors[8], textRenderer, this.graphics);
                        this.infoDialog.setMessage(StringTable.texts[35]);
                        this.infoDialog.okLabel = StringTable.texts[1];
                        this.infoDialog.target = this;
                        this.setDialog(this.infoDialog);
                }
                textRenderer.drawText(StringTable.texts[138], true, 3, 195, 0, this.graphics);
                textRenderer.drawText(StringTable.texts[1], true, 173, 195, 8, this.graphics);
                this.paintScrollArrows();
                if (!needsRedraw) {
                        MessageBox.reset();
                        MessageBox.paint(this.graphics);
                }
        }

        /**
         * The selected record's id is read before inserting. If the new record lands above it,
         * that record moves down one place and the index follows it. Example: id 7 sits at index
         * 2, and a record inserted at index 0 pushes id 7 to index 3, so selectedIndex becomes 3.
         */
        public final void addRecord(ListItem item) {
                int selectedId = -1;
                if (this.visibleRecords.size() > 0) {
                        selectedId = ((ListItem) this.visibleRecords.elementAt(this.selectedIndex)).id;
                }
                this.insertSorted(item, this.allRecords);
                // Hidden records enter the visible list only when sortEnabled is true.
                if (this.sortEnabled || (!this.sortEnabled && !item.isHidden())) {
                        this.insertSorted(item, this.visibleRecords);
                }
                if (this.visibleRecords.size() > this.selectedIndex + 1 && ((ListItem) this.visibleRecords.elementAt(this.selectedIndex + 1)).id == selectedId) {
                        ++this.selectedIndex;
                        if (this.selectedIndex >= this.scrollOffset + 13) {
                                ++this.scrollOffset;
                        }
                }
        }

        // keeps the vector ordered by descending sort key
        private void insertSorted(ListItem item, Vector v) {
                boolean added;
                ListItem listItem;
                synchronized (v) {
                        added = false;
                        for (int i = 0; i < v.size(); ++i) {
                                listItem = (ListItem) v.elementAt(i);
                                // Inserting before the first smaller key places a new record after
                                // existing ones with an equal key. With an empty vector or no
                                // smaller key, the record is appended.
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

        /**
         * Both vectors are emptied under the lock on allRecords. The screen repaints only when it
         * is the current one.
         */
        public final void clear() {
                Vector vector = this.allRecords;
                synchronized (vector) {
                        this.allRecords.removeAllElements();
                        this.visibleRecords.removeAllElements();
                }
                if (DisplayHolder.getInstance().currentScreen == this) {
                        this.paint();
                }
        }

        /**
         * Only the first record with the id is updated. With sortEnabled false, reaching maxScore
         * takes the record out of the visible list. Falling back below maxScore puts it back in
         * sorted position after refresh().
         */
        public final void updateRecordState(int id, byte score) {
                boolean update = false;
                boolean removeFromList = false;
                boolean insertTo = false;
                ListItem toInsert = null;
                int selectedId = -1;
                if (this.visibleRecords.size() > 0) {
                        selectedId = ((ListItem) this.visibleRecords.elementAt(this.selectedIndex)).id;
                }
                Vector vector = this.allRecords;
                synchronized (vector) {
                        for (int i = 0; i < this.allRecords.size() && !update; ++i) {
                                ListItem item = (ListItem) this.allRecords.elementAt(i);
                                if (item.id != id) continue;
                                if (score == item.maxScore) {
                                        removeFromList = true;
                                }
                                if (item.score == item.maxScore && score < item.maxScore) {
                                        insertTo = true;
                                }
                                item.score = score;
                                update = true;
                                toInsert = item;
                                // When the confirm dialog is showing this record, its text is
                                // rebuilt with the new score.
                                if (this.screen != this.confirmDialog || this.selectedRecord == null || item.id != this.selectedRecord.id) continue;
                                this.formatDetail(item);
                                this.confirmDialog.setMessage(this.detailText);
                        }
                }
                if (update) {
                        if (removeFromList && !this.sortEnabled) {
                                this.removeFromList(toInsert.id, this.visibleRecords);
                        }
                        if (insertTo && !this.sortEnabled) {
                                toInsert.refresh();
                                this.insertSorted(toInsert, this.visibleRecords);
                        }
                        this.fixSelection(selectedId);
                }
        }

        /**
         * Removes the record from both lists and closes the confirm dialog if it shows that
         * record.
         */
        public final void removeRecord(int id) {
                int selectedId = -1;
                if (this.visibleRecords.size() > 0) {
                        selectedId = ((ListItem) this.visibleRecords.elementAt(this.selectedIndex)).id;
                }
                this.removeFromList(id, this.allRecords);
                this.removeFromList(id, this.visibleRecords);
                if (this.screen == this.confirmDialog && this.selectedRecord != null && id == this.selectedRecord.id) {
                        this.setDialog(null);
                }
                this.fixSelection(selectedId);
        }

        // moves the selection back onto the previously selected record after the list changed
        private void fixSelection(int selectedId) {
                // Clamps the index to the last record. On an empty list it ends at -1.
                while (this.selectedIndex >= this.visibleRecords.size()) {
                        --this.selectedIndex;
                }
                // A removal above the selection shifts the previously selected record up one
                // place, so the index steps back to stay on it.
                if (this.selectedIndex > 0 && ((ListItem) this.visibleRecords.elementAt(this.selectedIndex - 1)).id == selectedId) {
                        --this.selectedIndex;
                }
                if (this.selectedIndex >= 0 && (this.selectedIndex < this.scrollOffset || this.visibleRecords.size() >= 13 && this.visibleRecords.size() - this.scrollOffset < 13)) {
                        --this.scrollOffset;
                }
        }

        /**
         * Removes only the first record with the id. An unknown id changes nothing.
         */
        private void removeFromList(int id, Vector v) {
                boolean removed;
                ListItem item;
                synchronized (v) {
                        removed = false;
                        for (int i = 0; i < v.size() && !removed; ++i) {
                                item = (ListItem) v.elementAt(i);
                                if (item.id != id) continue;
                                v.removeElementAt(i);
                                removed = true;
                        }
                }
        }

        private void paintScrollArrows() {
                // The scroll range (records beyond the visible rows) is split into thirds, and
                // each arrow picks one of three icons by the third scrollOffset falls in. Example:
                // 21 records over 9 rows give a range of 12 and a step of 4. Offsets 1 to 3 use
                // icons 8 and 13, offsets 4 to 7 use 9 and 12, and 8 and up use 10 and 11. With a
                // range under 3, step is 0 and the last pair is always used.
                int step = (this.visibleRecords.size() - visibleRows) / 3;
                iconSet.iconIndex = 2;
                int footerHeight = iconSet.height();
                iconSet.iconIndex = 8;
                int arrowHeight = iconSet.height();
                int arrowWidth = iconSet.width();
                // The up arrow shows only when rows are hidden above, and the down arrow only when
                // rows remain below.
                if (this.scrollOffset > 0) {
                        if (this.scrollOffset < step) {
                                iconSet.iconIndex = 8;
                        } else if (this.scrollOffset < step << 1) {
                                iconSet.iconIndex = 9;
                        } else {
                                iconSet.iconIndex = 10;
                        }
                        iconSet.draw(88 - arrowWidth / 2, 208 - footerHeight + arrowHeight - 2, this.graphics);
                }
                if (this.scrollOffset < this.visibleRecords.size() - visibleRows) {
                        if (this.scrollOffset < step) {
                                iconSet.iconIndex = 13;
                        } else if (this.scrollOffset < step << 1) {
                                iconSet.iconIndex = 12;
                        } else {
                                iconSet.iconIndex = 11;
                        }
                        iconSet.draw(88 - arrowWidth / 2, 208 - arrowHeight - 2, this.graphics);
                }
        }

}
