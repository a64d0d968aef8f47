/*
 * Models a pop-up menu whose items and nested sub menus are kept in parallel arrays and looked up
 * by action id. setTextRenderer and setIcons fill shared static metrics and must run before any
 * item is added or painted, because addItem and paint read the font, the row sizes and the icon
 * sizes. Each addItem call grows the panel's height and maxWidth. A type 2 item owns a child
 * MenuPanel, and the id-based setters and queries recurse into these children. For type 2 items
 * the checked flag means "sub menu open": paint draws the open child after its parent, and
 * handleKey sends every key to it until it closes.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPanel {

        /**
         * The arrays below are parallel and indexed by item position, each with room for 20 items;
         * count is the number of slots in use.
         */
        private StringBuffer[] labels;
        private int[] actionIds;
        private int[] itemWidths;
        private int[] itemTypes;
        /**
         * For type 1 items this is the tick state; for type 2 items it marks the sub menu as open.
         */
        private boolean[] checked;
        private boolean[] visible;
        private int count;
        private MenuPanel[] subMenus;
        private static BitmapFont fontRenderer;
        private static SpriteSheet canvas;
        private static int rowHeight;
        private static int textOffsetY;
        private static int paddingX;
        private static int checkIconId;
        private static int arrowIconId;
        private static int checkHeight;
        private static int checkWidth;
        private static int arrowHeight;
        private static int arrowWidth;
        /**
         * Height in pixels: 2 for the top and bottom border, plus rowHeight for each visible item,
         * plus 1 for each visible separator.
         */
        public int height;
        public int maxWidth;
        public int selected;
        /**
         * Null for a top-level panel; a sub menu uses it to close itself through the parent's open
         * flag.
         */
        private MenuPanel parent;

        public static final void setTextRenderer(BitmapFont font) {
                fontRenderer = font;
                // A row is one and a half text lines tall. With a 10-pixel line height, rowHeight
                // is 15, and textOffsetY is (15 - 10) / 2 = 2, which also serves as the horizontal
                // padding.
                rowHeight = 3 * fontRenderer.getLineHeight() / 2;
                textOffsetY = (rowHeight - fontRenderer.getLineHeight()) / 2;
                paddingX = textOffsetY;
        }

        public static final void setIcons(SpriteSheet icons, int checkIcon, int arrowIcon) {
                canvas = icons;
                checkIconId = checkIcon;
                arrowIconId = arrowIcon;
                // The frame index picks the frame whose size is read, so it is set before each
                // width and height pair; paint sets it again before each draw.
                canvas.frameIndex = checkIconId;
                checkWidth = canvas.getFrameWidth();
                checkHeight = canvas.getFrameHeight();
                canvas.frameIndex = arrowIconId;
                arrowWidth = canvas.getFrameWidth();
                arrowHeight = canvas.getFrameHeight();
        }

        public MenuPanel(MenuPanel parent) {
                this.labels = new StringBuffer[20];
                this.actionIds = new int[20];
                this.itemWidths = new int[20];
                this.itemTypes = new int[20];
                this.checked = new boolean[20];
                this.visible = new boolean[20];
                this.subMenus = new MenuPanel[20];
                // The starting height of 2 covers the one-pixel border that paint leaves above and
                // below the rows.
                this.height = 2;
                this.parent = parent;
        }

        public MenuPanel() {
                this.labels = new StringBuffer[20];
                this.actionIds = new int[20];
                this.itemWidths = new int[20];
                this.itemTypes = new int[20];
                this.checked = new boolean[20];
                this.visible = new boolean[20];
                this.subMenus = new MenuPanel[20];
                this.height = 2;
        }

        public final void setChecked(int i, boolean b) {
                this.checked[i] = b;
        }

        // type -1 is a separator line, 1 a check item, 2 opens a sub menu
        public final void addItem(StringBuffer label, int action, int type) {
                // The panel holds at most 20 items, and each new one goes into slot count.
                this.labels[this.count] = label;
                this.actionIds[this.count] = action;
                this.itemTypes[this.count] = type;
                // Width is the text width plus padding on both sides plus 2 border pixels; for
                // example, 40 + 2·2 + 2 = 46. A null label, as used by separators, has width 0.
                this.itemWidths[this.count] = label != null ? fontRenderer.getWidth(label, true) + 2 * paddingX + 2 : 0;
                this.checked[this.count] = false;
                this.visible[this.count] = true;
                // A sub menu item gets a child panel and extra width for the arrow; a check item
                // gets extra width for the tick.
                if (type == 2) {
                        this.subMenus[this.count] = new MenuPanel(this);
                        int[] nArray = this.itemWidths;
                        int n = this.count;
                        nArray[n] = nArray[n] + (paddingX + arrowWidth);
                } else {
                        this.subMenus[this.count] = null;
                        if (type == 1) {
                                int[] nArray = this.itemWidths;
                                int n = this.count;
                                nArray[n] = nArray[n] + (paddingX + checkWidth);
                        }
                }
                if (type == -1) {
                        this.height = 1 + this.height;
                } else {
                        this.height = rowHeight + this.height;
                }
                // The selection follows the most recently added item until selectFirst is called.
                this.selected = this.count;
                if (this.itemWidths[this.count] > this.maxWidth) {
                        this.maxWidth = this.itemWidths[this.count];
                }
                ++this.count;
        }

        /**
         * Searches depth-first for the item whose action id is parentAction and adds the new item
         * to that item's sub menu, so parentAction must name a type 2 item. The method returns
         * early only on a match at this level.
         */
        public final void addSubItem(int parentAction, StringBuffer label, int action, int type) {
                for (int i = 0; i < this.count; ++i) {
                        if (this.actionIds[i] == parentAction) {
                                this.subMenus[i].addItem(label, action, type);
                                return;
                        }
                        if (this.itemTypes[i] != 2) continue;
                        this.subMenus[i].addSubItem(parentAction, label, action, type);
                }
        }

        /**
         * Every item carrying the action id, in this panel and in all nested sub menus, gets the
         * value; the loop does not stop at the first match.
         */
        public final void setCheckedById(int action, boolean value) {
                for (int i = 0; i < this.count; ++i) {
                        if (this.actionIds[i] == action) {
                                this.checked[i] = value;
                                continue;
                        }
                        if (this.itemTypes[i] != 2) continue;
                        this.subMenus[i].setCheckedById(action, value);
                }
        }

        /**
         * A match at this level assigns its value, replacing anything earlier items produced,
         * while sub menu results are ORed in. For an id that appears once, the result is that
         * item's tick state; an id that appears nowhere gives false.
         */
        public final boolean isCheckedById(int action) {
                boolean value = false;
                for (int i = 0; i < this.count; ++i) {
                        if (this.actionIds[i] == action) {
                                value = this.checked[i];
                                continue;
                        }
                        if (this.itemTypes[i] != 2) continue;
                        value |= this.subMenus[i].isCheckedById(action);
                }
                return value;
        }

        public final void setVisibleById(int action, boolean value) {
                for (int i = 0; i < this.count; ++i) {
                        if (this.actionIds[i] == action) {
                                // Height changes only when visibility actually flips, so repeating
                                // a call with the same value does not count an item twice.
                                if (this.visible[i] && !value) {
                                        this.height -= this.itemTypes[i] == -1 ? 1 : rowHeight;
                                } else if (!this.visible[i] && value) {
                                        this.height += this.itemTypes[i] == -1 ? 1 : rowHeight;
                                }
                                this.visible[i] = value;
                                // Hiding the selected item moves the selection to the first
                                // visible item, scanning from index 0.
                                if (!value && i == this.selected) {
                                        this.selected = 0;
                                        while (!this.visible[this.selected]) {
                                                ++this.selected;
                                        }
                                }
                                continue;
                        }
                        if (this.itemTypes[i] != 2) continue;
                        this.subMenus[i].setVisibleById(action, value);
                }
        }

        public final void selectFirst() {
                // Skips hidden items and type 3 items, which paint draws as solid bars; at least
                // one other visible item must exist.
                for (this.selected = 0; !this.visible[this.selected] || this.itemTypes[this.selected] == 3; ++this.selected) {
                }
        }

        /**
         * Clears the open flag of every sub menu item, recursively, so all sub menus close; tick
         * marks on check items stay as they are.
         */
        public final void resetAll() {
                for (int i = 0; i < this.count; ++i) {
                        if (this.itemTypes[i] != 2) continue;
                        this.checked[i] = false;
                        this.subMenus[i].resetAll();
                }
                this.selectFirst();
        }

        public final void paint(int x, int y, Graphics g) {
                g.setColor(PokerGameScreen.colors[7]);
                // y is the bottom edge, and the box extends height pixels upward from it. With y =
                // 190 and height 47, the border starts at 143 and the first row at 144.
                g.drawRect(x, y - this.height, this.maxWidth - 1, this.height - 1);
                g.setColor(PokerGameScreen.colors[10]);
                g.fillRect(x + 1, y - this.height + 1, this.maxWidth - 2, this.height - 2);
                int yy = y - this.height + 1;
                int subIndex = -1;
                int subMenuX = 0;
                int subMenuY = 0;
                for (int i = 0; i < this.count; ++i) {
                        // Hidden items take no space here, matching how height leaves them out.
                        if (!this.visible[i]) continue;
                        if (this.itemTypes[i] == -1) {
                                g.setColor(PokerGameScreen.colors[7]);
                                g.drawLine(x, yy, x + this.maxWidth - 1, yy);
                                ++yy;
                                continue;
                        }
                        // The highlight is filled before the label so the text is drawn on top of
                        // it.
                        if (i == this.selected) {
                                g.setColor(PokerGameScreen.colors[11]);
                                g.fillRect(x + 1, yy, this.maxWidth - 2, rowHeight);
                        }
                        // A type 3 row is filled solid with the border colour, covering any
                        // highlight.
                        if (this.itemTypes[i] == 3) {
                                g.setColor(PokerGameScreen.colors[7]);
                                g.fillRect(x + 1, yy, this.maxWidth - 2, rowHeight);
                        } else if (this.itemTypes[i] == 1) {
                                if (this.checked[i]) {
                                        canvas.frameIndex = checkIconId;
                                        canvas.drawFrame(x + this.maxWidth - paddingX - 1 - checkWidth, yy + (rowHeight - checkHeight) / 2, g);
                                }
                        } else if (this.itemTypes[i] == 2) {
                                canvas.frameIndex = arrowIconId;
                                canvas.drawFrame(x + this.maxWidth - paddingX - 1 - arrowWidth, yy + (rowHeight - arrowHeight) / 2, g);
                                if (this.checked[i]) {
                                        // open sub menu is drawn after this one, kept on screen
                                        subIndex = i;
                                        // The sub menu starts just inside this menu's right edge,
                                        // overlapping it by paddingX.
                                        subMenuX = x + this.maxWidth - paddingX;
                                        // Shifted left when it would run past the 240-pixel screen
                                        // width.
                                        if (subMenuX + this.subMenus[i].maxWidth > 240) {
                                                subMenuX = 240 - this.subMenus[i].maxWidth;
                                        }
                                        // subMenuY is the sub menu's bottom edge, which centres it
                                        // on the opening row. For example, with yy = 150,
                                        // rowHeight 15 and a sub height of 47, it is 150 + 31 =
                                        // 181. It is clamped so that it never extends below this
                                        // menu's own bottom y.
                                        subMenuY = yy + (rowHeight + this.subMenus[i].height) / 2;
                                        if (subMenuY > y) {
                                                subMenuY = y;
                                        }
                                }
                        }
                        fontRenderer.drawText(this.labels[i], true, x + paddingX, yy + textOffsetY, 0, g);
                        yy += rowHeight;
                }
                // The open sub menu is painted after the loop so that it covers this menu.
                if (subIndex >= 0) {
                        this.subMenus[subIndex].paint(subMenuX, subMenuY, g);
                }
        }

        public final int handleKey(int key) {
                int actionTaken = -1;
                // While a sub menu is open, it handles all keys, and its result passes straight
                // up.
                if (this.itemTypes[this.selected] == 2 && this.checked[this.selected]) {
                        actionTaken = this.subMenus[this.selected].handleKey(key);
                } else {
                        switch (key) {
                                case -5:
                                case 53:
                                        // The return value is the chosen item's action id, or -1
                                        // when nothing fires; selecting a plain type 0 item
                                        // returns its id.
                                        if (this.itemTypes[this.selected] == 0) {
                                                actionTaken = this.actionIds[this.selected];
                                                this.checked[this.selected] = false;
                                                break;
                                        }
                                        if (this.itemTypes[this.selected] == 1) {
                                                this.checked[this.selected] = !this.checked[this.selected];
                                                actionTaken = this.actionIds[this.selected];
                                                break;
                                        }
                                        // Selecting a sub menu item opens it and selects its first
                                        // selectable entry; key -4 or 54 does the same but never
                                        // fires plain items.
                                        if (this.itemTypes[this.selected] != 2) break;
                                        this.checked[this.selected] = true;
                                        this.subMenus[this.selected].selectFirst();
                                        break;
                                case -4:
                                case 54:
                                        if (this.itemTypes[this.selected] == 1) {
                                                this.checked[this.selected] = !this.checked[this.selected];
                                                actionTaken = this.actionIds[this.selected];
                                                break;
                                        }
                                        if (this.itemTypes[this.selected] != 2) break;
                                        this.checked[this.selected] = true;
                                        this.subMenus[this.selected].selectFirst();
                                        break;
                                case -3:
                                case 52:
                                        // In a sub menu, key -3 or 52 closes it by clearing the
                                        // parent's open flag and returns 1000. On a top-level
                                        // panel the key does nothing.
                                        if (this.parent != null) {
                                                this.parent.setChecked(this.parent.selected, false);
                                                actionTaken = 1000;
                                                break;
                                        }
                                        break;
                                case -2:
                                case 56:
                                        // Moves down to the next visible item that is neither a
                                        // separator nor type 3. If there is none, the selection
                                        // stays put; there is no wrap-around.
                                        int i = this.selected + 1;
                                        while (i < this.count && (!this.visible[i] || this.itemTypes[i] == -1 || this.itemTypes[i] == 3)) {
                                                ++i;
                                        }
                                        if (i >= this.count) break;
                                        this.selected = i;
                                        break;
                                case -1:
                                case 50:
                                        // Moves up in the same way, stopping at the first
                                        // selectable item.
                                        int j = this.selected - 1;
                                        while (j >= 0 && (!this.visible[j] || this.itemTypes[j] == -1 || this.itemTypes[j] == 3)) {
                                                --j;
                                        }
                                        if (j < 0) break;
                                        this.selected = j;
                        }
                }
                return actionTaken;
        }

}
