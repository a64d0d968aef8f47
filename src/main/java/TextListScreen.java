/**
 * Shows a full-screen 176x208 list of selectable rows, with an optional title, a row of progress
 * step boxes, a framed panel holding the text entry for the selected row, and a bottom bar of
 * soft-key labels. Callers set fonts, items, text and progress, then call layout, which computes
 * positions and puts the screen in list state 0. paintContent redraws the static parts only when
 * dirty, while update redraws the rows, scrollbar and body on every call. onKeyPressed moves the
 * selection in state 0, passes keys to an overlay menu in state 1, and reports choices to the
 * game.
 */
public final class TextListScreen extends Screen implements ActionListener {
   private int itemCount;
   public int selectedIndex;
   private int visibleCount;
   /**
    * Index of the first row shown; the window covers rows firstVisible through firstVisible +
    * visibleCount - 1.
    */
   private int firstVisible;
   private int listTop;
   private int rowHeight;
   private StringBuffer[] items;
   /**
    * 0 is the list, 1 the overlay menu drawn and given keys, and 2 an animated message box drawn
    * over the list with keys ignored.
    */
   public int state;
   private int maxLineCount;
   private int[] lineCounts;
   /**
    * Top y of each body entry, set by layout only when text is wrapped.
    */
   private int[] lineY;
   private int bodyY;
   private int margin;
   private boolean wrapText;
   private SpriteSheet viewport;
   private BitmapFont font;
   private BitmapFont boldFont;
   private BitmapFont labelFont;
   private int lineHeight;
   private int bottomBarHeight;
   private int lastKey;
   private int previousKey;
   /**
    * When true, the next update also repaints the title, steps, panel frame and bottom bar.
    */
   private boolean dirty = true;
   public PokerGameScreen game;
   public MenuPanel overlay;
   public StringBuffer title;
   private int progress;
   private int progressMax;
   private int iconX;
   private int iconSpacing;
   private StringBuffer[] stepLabels;
   private StringBuffer[] bodyText;
   private StringBuffer[][] wrappedLines;
   public StringBuffer leftLabel;

   /**
    * Takes sizes from the sprite sheet: frame 0's height is the row height, frame 3's width the
    * panel border tile size, and frame 2's height the bottom bar height. The screen registers
    * itself as its own key listener.
    */
   public TextListScreen(SpriteSheet iconSet) {
      super(DisplayHolder.getInstance().getGraphics());
      this.viewport = iconSet;
      this.listener = this;
      this.setFullScreen(true);
      this.viewport.frameIndex = 0;
      this.lineHeight = this.viewport.getFrameHeight();
      this.viewport.frameIndex = 3;
      this.margin = this.viewport.getFrameWidth();
      this.viewport.frameIndex = 2;
      this.bottomBarHeight = this.viewport.getFrameHeight();
   }

   /**
    * Clears the title, body text and list counts so the next layout and paint show an empty
    * screen; items, fonts, labels and the progress value stay as they were.
    */
   public final void reset() {
      this.title = null;
      this.bodyText = null;
      this.wrappedLines = (StringBuffer[][])null;
      this.maxLineCount = 0;
      this.itemCount = 0;
      this.visibleCount = 0;
      this.firstVisible = 0;
      this.progressMax = 0;
      this.dirty = true;
   }

   public final void setFonts(BitmapFont font, BitmapFont boldFont, BitmapFont labelFont) {
      this.font = font;
      this.boldFont = boldFont;
      this.labelFont = labelFont;
   }

   /**
    * Puts the selection and scroll back at the top; the array reference is stored as given.
    */
   public final void setItems(StringBuffer[] items) {
      this.selectedIndex = 0;
      this.firstVisible = 0;
      this.itemCount = items.length;
      this.items = items;
   }

   /**
    * An index at or past itemCount falls back to 0.
    */
   public final void setSelectedIndex(int index) {
      if(index < this.itemCount) {
         this.selectedIndex = index;
      } else {
         this.selectedIndex = 0;
      }
   }

   public final void show() {
      this.lastKey = 0;
      DisplayHolder.getInstance().setScreen(this);
   }

   /**
    * progressMax is the number of step labels; steps up to and including progress are drawn as
    * reached.
    */
   public final void setProgress(int progress, StringBuffer[] stepLabels) {
      this.progress = progress;
      this.progressMax = stepLabels.length;
      this.stepLabels = stepLabels;
   }

   public final void setText(StringBuffer[] text, boolean wrap) {
      // Text width inside the panel is 176 minus twice (5 + margin), so margin 6 gives 154.
      int maxWidth = 176 - (5 + this.margin << 1);
      this.bodyText = text;
      this.maxLineCount = 0;
      this.wrapText = wrap;
      this.lineY = new int[text.length];
      this.lineCounts = new int[text.length];
      this.wrappedLines = new StringBuffer[text.length][];

      for(int entry = 0; entry < text.length; ++entry) {
         int length = text[entry].length();
         int lines;
         // Entries wider than the panel are wrapped by the label font; the rest count one line
         // plus one per '\n', so "a\nb" counts 2.
         if(this.labelFont != null && this.labelFont.getWidth(text[entry], false) > maxWidth) {
            lines = this.labelFont.wrap(text[entry], maxWidth);
            // wrap inserted its line breaks into the text, so the length is read again.
            length = text[entry].length();
         } else {
            lines = 1;

            for(int pos = 0; pos < length; ++pos) {
               if(text[entry].charAt(pos) == 10) {
                  ++lines;
               }
            }
         }

         this.lineCounts[entry] = lines;
         if(lines > this.maxLineCount) {
            this.maxLineCount = lines;
         }

         // Lines are split at '\n', including those that wrap inserted.
         if(wrap) {
            // Each line gets its own buffer, filled character by character; the '\n' characters
            // themselves are dropped.
            this.wrappedLines[entry] = new StringBuffer[lines];

            int line;
            for(line = 0; line < lines; ++line) {
               this.wrappedLines[entry][line] = new StringBuffer(40);
            }

            line = 0;

            for(int pos = 0; pos < length; ++pos) {
               if(text[entry].charAt(pos) == 10) {
                  ++line;
               } else {
                  this.wrappedLines[entry][line].append(text[entry].charAt(pos));
               }
            }
         }
      }

   }

   /**
    * Computes the panel top, the header height and the list window from the current content, so it
    * must run after items, text, title and progress are set.
    */
   public final void layout() {
      int headerHeight = 0;
      int listBottom;
      if(this.maxLineCount > 0) {
         // The panel sits above the bottom bar with room for the tallest entry plus one margin:
         // bar 14, margin 6, line height 12 and 3 lines give bodyY = 208 - 14 - (6 + 36) = 152.
         this.bodyY = 208 - this.bottomBarHeight - (this.margin + this.labelFont.getLineHeight() * this.maxLineCount);
         listBottom = this.bodyY;
      } else {
         listBottom = this.bodyY = 208 - this.bottomBarHeight;
      }

      if(this.title != null) {
         if(this.progressMax > 0) {
            // Example: 4 steps give iconX (176 - 40) / 8 = 17 and spacing 44, which centres each
            // 10-pixel box in its 44-pixel column.
            headerHeight = 38 + this.labelFont.getLineHeight();
            this.iconX = (176 - this.progressMax * 10) / (2 * this.progressMax);
            this.iconSpacing = 176 / this.progressMax;
         } else {
            headerHeight = 25;
         }
      }

      if(this.itemCount > 0) {
         this.visibleCount = (listBottom - headerHeight) / this.lineHeight;
         if(this.visibleCount > this.itemCount) {
            this.visibleCount = this.itemCount;
         }

         // Leftover height is split into visibleCount + 1 equal gaps. Example: listBottom 150,
         // header 25, row height 20 and 3 items give gap (125 - 60) / 4 = 16, rowHeight 36 and
         // listTop 150 - 108 = 42.
         int gap = (listBottom - headerHeight - this.lineHeight * this.visibleCount) / (this.visibleCount + 1);
         this.listTop = listBottom - this.visibleCount * (this.lineHeight + gap);
         this.rowHeight = this.lineHeight + gap;

         // Scrolls the window down just far enough that the selected row is the last visible one.
         while(this.selectedIndex - this.firstVisible >= this.visibleCount) {
            ++this.firstVisible;
         }
      }

      if(this.bodyText != null) {
         for(int entry = 0; entry < this.bodyText.length; ++entry) {
            if(this.wrapText) {
               // Entries with fewer lines start lower by half the missing height, which centres
               // them vertically: line height 12, 3 lines at most and 1 line give an offset of 12.
               this.lineY[entry] = this.bodyY + this.margin + this.labelFont.getLineHeight() * (this.maxLineCount - this.lineCounts[entry]) / 2;
            }
         }
      }

      this.state = 0;
   }

   public final void invalidate() {
      this.dirty = true;
   }

   /**
    * Redraws everything except the rows, scrollbar and body text, then clears dirty.
    */
   public final void paintContent() {
      this.graphics.setClip(0, 0, 176, 208);
      this.graphics.setColor(PokerGameScreen.colors[2]);
      this.graphics.fillRect(0, 0, 176, 208 - this.bottomBarHeight);
      if(this.title != null) {
         // The bold copy, one pixel right and down, is drawn first so the regular text lies on
         // top.
         this.boldFont.drawText(this.title, false, 89, 6, 1, this.graphics);
         this.font.drawText(this.title, false, 88, 5, 1, this.graphics);
      }

      int iconLeft = this.iconX;

      for(int step = 0; step < this.progressMax; ++step) {
         // Reached steps get a white border and a filled box, and later steps use colour 12; a
         // joining line is white only when the step after it is reached as well.
         this.graphics.setColor(step <= this.progress?16777215:PokerGameScreen.colors[12]);
         this.graphics.drawRect(iconLeft, 25, 9, 9);
         if(step <= this.progress) {
            this.graphics.setColor(PokerGameScreen.colors[11]);
            this.graphics.fillRect(iconLeft + 1, 26, 8, 8);
         }

         if(step < this.progressMax - 1) {
            this.graphics.setColor(step < this.progress?16777215:PokerGameScreen.colors[12]);
            this.graphics.drawLine(iconLeft + 10, 30, iconLeft + this.iconSpacing - 1, 30);
         }

         if(step <= this.progress) {
            // The label starts 5 pixels right of the box's left edge, then iconLeft moves back and
            // on by one spacing.
            iconLeft += 5;
            this.labelFont.drawText(this.stepLabels[step], false, iconLeft, 38, 1, this.graphics);
            iconLeft = iconLeft - 5 + this.iconSpacing;
         } else {
            iconLeft += this.iconSpacing;
         }
      }

      if(this.bodyText != null) {
         // Frame 3 is the left corner, frame 4 is repeated along the top edge, and frame 5 is the
         // right corner; frames 6 and 7 form the sides down to the bottom bar.
         this.viewport.frameIndex = 3;
         this.viewport.drawFrame(5, this.bodyY, this.graphics);
         this.viewport.frameIndex = 4;

         for(int x = 5 + this.margin; x <= 171 - (this.margin << 1); x += this.margin) {
            this.viewport.drawFrame(x, this.bodyY, this.graphics);
         }

         int lastX = 171 - (this.margin << 1);
         this.viewport.drawFrame(lastX, this.bodyY, this.graphics);
         int rightX = lastX + this.margin;
         this.viewport.frameIndex = 5;
         this.viewport.drawFrame(rightX, this.bodyY, this.graphics);

         for(int y = this.bodyY + this.margin; y < 208 - this.bottomBarHeight; y += this.margin) {
            this.viewport.frameIndex = 6;
            this.viewport.drawFrame(5, y, this.graphics);
            this.viewport.frameIndex = 7;
            this.viewport.drawFrame(rightX, y, this.graphics);
         }
      }

      // Frame 2 is tiled across the full width as the bottom bar.
      this.viewport.frameIndex = 2;
      int tileWidth = this.viewport.getFrameWidth();
      int barY = 208 - this.bottomBarHeight;

      for(int x = 0; x < 176; x += tileWidth) {
         this.viewport.drawFrame(x, barY, this.graphics);
      }

      // Soft-key labels depend on state: the list state shows text 71 and leftLabel, and the
      // overlay state shows texts 95 and 2.
      if(this.state == 0) {
         this.labelFont.drawText(StringTable.uiTexts[71], true, 3, 195, 0, this.graphics);
         if(this.leftLabel != null) {
            this.labelFont.drawText(this.leftLabel, true, 173, 195, 8, this.graphics);
         }
      } else if(this.state == 1) {
         this.labelFont.drawText(StringTable.uiTexts[95], true, 3, 195, 0, this.graphics);
         this.labelFont.drawText(StringTable.uiTexts[2], true, 173, 195, 8, this.graphics);
      }

      this.dirty = false;
   }

   /**
    * Synchronized like the key handlers, so the selection and state cannot change partway through
    * a paint.
    */
   public final synchronized void update() {
      this.graphics.setColor(PokerGameScreen.colors[2]);
      // The list area is cleared on every call; the rest is repainted only when dirty.
      this.graphics.fillRect(0, this.listTop, 176, this.bodyY - this.listTop);
      if(this.dirty) {
         this.paintContent();
      }

      this.viewport.frameIndex = 1;
      int rowX = (176 - this.viewport.getFrameWidth()) / 2;
      int rowY = this.listTop;

      for(int index = this.firstVisible; index < this.itemCount && index < this.firstVisible + this.visibleCount; ++index) {
         // The selected row uses frame 0 and gets the regular font over its bold text; other rows
         // show only the bold text.
         this.viewport.frameIndex = index == this.selectedIndex?0:1;
         this.viewport.drawFrame(rowX, rowY, this.graphics);
         this.boldFont.drawText(this.items[index], false, 89, rowY + 11 + 1, 1, this.graphics);
         if(index == this.selectedIndex) {
            this.font.drawText(this.items[index], false, 88, rowY + 11, 1, this.graphics);
         }

         rowY += this.rowHeight;
      }

      if(this.visibleCount < this.itemCount) {
         this.graphics.setColor(0);
         this.graphics.fillRect(171, this.listTop, 5, 208 - this.listTop - this.bottomBarHeight);
         // Thumb length and position scale with visibleCount and firstVisible over a track of 208
         // - listTop - bottomBarHeight - 2 pixels: a 100-pixel track, 10 items, 4 visible and
         // firstVisible 3 give a 40-pixel thumb starting 30 pixels down.
         int thumbHeight = this.visibleCount * (208 - this.listTop - this.bottomBarHeight - 2) / this.itemCount;
         this.graphics.setColor(PokerGameScreen.colors[11]);
         this.graphics.fillRect(172, this.listTop + 1 + this.firstVisible * (208 - this.listTop - this.bottomBarHeight - 2) / this.itemCount, 3, thumbHeight);
      }

      if(this.bodyText != null) {
         this.graphics.setColor(PokerGameScreen.colors[10]);
         this.graphics.fillRect(5 + this.margin, this.bodyY + this.margin, 176 - (5 + this.margin << 1), 208 - this.bottomBarHeight - this.margin - this.bodyY);
         if(this.wrapText) {
            // The body shows the entry at selectedIndex, so bodyText needs at least as many
            // entries as there are items.
            int lineTop = this.lineY[this.selectedIndex];

            for(int line = 0; line < this.lineCounts[this.selectedIndex]; ++line) {
               this.labelFont.drawText(this.wrappedLines[this.selectedIndex][line], false, 88, lineTop, 1, this.graphics);
               lineTop += this.labelFont.getLineHeight();
            }
         } else {
            this.labelFont.drawText(this.bodyText[this.selectedIndex], false, 5 + this.margin, this.bodyY + this.margin, 0, this.graphics);
         }
      }

      // State 2 draws the animated message box and state 1 the overlay menu from the top of the
      // bottom bar, both over the list.
      if(this.state == 2) {
         MessageBox.getInstance();
         MessageBox.drawAnimated(this.graphics);
      } else if(this.state == 1) {
         this.overlay.paint(0, 208 - this.bottomBarHeight, this.graphics);
      }

   }

   private void setFullScreen(boolean fullScreen) {
      DisplayHolder display;
      (display = DisplayHolder.getInstance()).setFullScreenMode(fullScreen);
   }

   /**
    * Keys from other widgets go straight to the game.
    */
   public final synchronized void onKeyPressed(Widget source, int keyCode) {
      if(source == this) {
         this.previousKey = this.lastKey;
         this.lastKey = keyCode;
         // A held key repeats the same code and is ignored until onKeyReleased clears lastKey.
         if(this.previousKey != this.lastKey) {
            if(this.state == 0) {
               switch(keyCode) {
               case -7:
                  if(this.game != null && this.leftLabel != null) {
                     this.game.handleBack();
                  }
                  break;
               case -6:
                  if(this.overlay != null) {
                     // The overlay is reset each time it opens.
                     this.overlay.resetAll();
                     this.state = 1;
                     this.dirty = true;
                  }
                  break;
               case -5:
               case -4:
               case 53:
               case 54:
                  // The selected index is reported only when items exist.
                  if(this.game != null && this.itemCount > 0) {
                     this.game.handleInput(this.selectedIndex);
                  }
                  break;
               case -3:
               case 52:
                  // Cancel is reported only once progress is past the first step.
                  if(this.progress > 0 && this.game != null) {
                     this.game.cancelAction();
                  }
                  break;
               case -2:
               case 56:
                  if(this.selectedIndex < this.itemCount - 1) {
                     ++this.selectedIndex;
                     // Moving down past the window scrolls it by one row, while moving up above it
                     // snaps firstVisible to the selection.
                     if(this.selectedIndex >= this.firstVisible + this.visibleCount) {
                        ++this.firstVisible;
                     }
                  }
                  break;
               case -1:
               case 50:
                  if(this.selectedIndex > 0) {
                     --this.selectedIndex;
                     if(this.selectedIndex < this.firstVisible) {
                        this.firstVisible = this.selectedIndex;
                     }
                  }
               }
            } else if(this.state == 1) {
               // In overlay state, -7 closes the overlay, -6 is passed on as -5 and any other key
               // is passed on unchanged; the overlay's answer goes to handleMenuCommand.
               if(keyCode == -7) {
                  this.state = 0;
               } else if(keyCode == -6) {
                  this.game.handleMenuCommand(this.overlay.handleKey(-5));
               } else {
                  this.game.handleMenuCommand(this.overlay.handleKey(keyCode));
               }

               this.dirty = true;
            }
         }
      } else {
         this.game.onKeyPressed(source, keyCode);
      }
   }

   public final synchronized void onKeyReleased(Widget source, int keyCode) {
      // Clearing lastKey lets the next press of the same key pass the repeat check.
      this.lastKey = 0;
   }
}
