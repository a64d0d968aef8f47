/**
 * Shows a full-screen list: a title with its shadow, an optional row of step markers, a scrolling
 * column of tiled items, a box that shows the text of the selected item, and a footer bar with two
 * labels. Set it up with reset, setFonts, setItems, setOptions and setBody, then call layout
 * before update, because layout derives listTop, rowHeight, visibleItems and bodyTop from the
 * sizes measured in the constructor. update repaints the list and body each frame, and
 * drawBackground runs again only while repaintNeeded is set. Key presses in viewMode 0 move the
 * selection and report choices to the PokerGameScreen listener; in viewMode 1 they go to the
 * MenuPanel.
 */
public final class ListScreen2 extends Screen implements ActionListener
{
  public StringBuffer title;
  private int itemCount;
  public int selectedIndex;
  private int visibleItems, firstVisibleIndex, listTop, rowHeight;
  private StringBuffer[] items;
  public StringBuffer footerText;
  private int highlightIndex, optionCount, optionX, optionSpacing;
  private StringBuffer[] optionLabels;
  public int viewMode;
  private int[] lineY;
  private int bodyTop, margin, maxLines;
  private boolean multiLine;
  private SpriteSheet tileSet;
  private BitmapFont shadowFont, titleFont;
  /**
   * lastKey and previousKey drop repeated presses of a key until onKeyReleased clears lastKey.
   */
  private int tileWidth, footerHeight, lastKey, previousKey;
  private boolean repaintNeeded;

  /**
   * Leaves items, fonts, footerText, menu and selectedIndex in place; itemCount 0 hides the list,
   * and a null bodyLines hides the body text.
   */
  public final void reset()
  {
    title = null;
    bodyLines = null;
    maxLines = 0;
    itemCount = 0;
    firstVisibleIndex = 0;
    visibleItems = 0;
    optionCount = 0;
    wrappedLines = null;
    repaintNeeded = true;
  }

  public final void setFonts(BitmapFont itemFont, BitmapFont shadowFont, BitmapFont textFont)
  {
    titleFont = itemFont;
    this.shadowFont = shadowFont;
    bodyTextFont = textFont;
  }

  /**
   * Moves selection and scrolling back to the top. The array itself is kept, so later edits to its
   * entries show on screen.
   */
  public final void setItems(StringBuffer[] list)
  {
    firstVisibleIndex = 0;
    selectedIndex = 0;

    itemCount = list.length;
    items = list;
  }

  /**
   * An index at or past itemCount falls back to 0.
   */
  public final void setSelectedIndex(int index)
  {
    if(index < itemCount)
      selectedIndex = index;
    else
      selectedIndex = 0;
  }

  /**
   * Clears lastKey so the first press on this screen is not taken as a repeat.
   */
  public final void show()
  {
    lastKey = 0;
    DisplayHolder.getInstance().setScreen(this);
  }

  /**
   * Markers 0 through highlight are drawn filled and labelled; the length of labels sets how many
   * markers there are.
   */
  public final void setOptions(int highlight, StringBuffer[] labels)
  {
    highlightIndex = highlight;

    optionCount = labels.length;
    optionLabels = labels;
  }

  private BitmapFont bodyTextFont;
  private StringBuffer[] bodyLines;

  /**
   * Call setFonts first: with no body font, no wrapping happens and only the existing '\n'
   * characters are counted. Example: margin 8 gives a wrap width of 214.
   */
  public final void setBody(StringBuffer[] text, boolean multi)
  {
    int wrapWidth = 240 - 2 * (5 + margin);

    bodyLines = text;
    maxLines = 0;
    multiLine = multi;
    lineCounts = new int[text.length];
    lineY = new int[text.length];
    wrappedLines = new StringBuffer[text.length][];

    for(int i = 0; i < text.length; i++)
    {
      int len = text[i].length();
      int nLines;

      if(bodyTextFont != null && bodyTextFont.getWidth(text[i], false) > wrapWidth) {
        nLines = bodyTextFont.wrap(text[i], wrapWidth);
      } else {
        nLines = 1;
        for(int j = 0; j < len; j++) {
          if(text[i].charAt(j) == '\n')
            nLines++;
        }
      }

      lineCounts[i] = nLines;

      // maxLines is the tallest entry, so the box fits every item's text and keeps the same size
      // as the selection changes.
      if(nLines > maxLines)
        maxLines = nLines;

      // Only multi-line mode splits the text into lines ahead of time; single-line mode draws the
      // whole buffer at once.
      if(multi)
      {
        wrappedLines[i] = new StringBuffer[nLines];
        for(int j = 0; j < nLines; j++)
          wrappedLines[i][j] = new StringBuffer(40);

        int index = 0;
        for(int j = 0; j < len; j++) {
          if(text[i].charAt(j) == '\n')
            index++;
          else
            wrappedLines[i][index].append(text[i].charAt(j));
        }
      }
    }
  }

  public final void layout()
  {
    int bodyHeight = 0, titleHeight;

    if(maxLines > 0)
    {
      bodyHeight = bodyTextFont.getLineHeight() * maxLines;
      // Example: footer 20, margin 8 and three lines of 12 give bodyTop 320 - 20 - 8 - 36 = 256.
      bodyTop = 320 - footerHeight - margin - bodyHeight;
      titleHeight = bodyTop;
    }
    else
    {
      bodyTop = 320 - footerHeight;
      titleHeight = bodyTop;
    }

    int listOffset = 0;

    if(title != null)
    {
      if(optionCount > 0)
      {
        listOffset = 38 + bodyTextFont.getLineHeight();
        // Centers each 10-pixel marker in a slot of 240/n. With n = 4, optionX is 25 and
        // optionSpacing 60, so the first marker spans 25..35 around the slot center at 30.
        optionX = (240 - optionCount * 10) / (2 * optionCount);
        optionSpacing = 240 / optionCount;
      }
      else
        listOffset = 25;
    }

    if(itemCount > 0)
    {
      // Example: (256 - 25) / 40 gives 5 rows; spacing is (231 - 200) / 6 = 5, listTop is 256 - 5
      // * 45 = 31 and rowHeight is 45.
      visibleItems = (titleHeight - listOffset) / tileWidth;
      if(visibleItems > itemCount)
        visibleItems = itemCount;

      int spacing = (titleHeight - listOffset - tileWidth * visibleItems) / (visibleItems + 1);
      listTop = titleHeight - visibleItems * (tileWidth + spacing);
      rowHeight = tileWidth + spacing;

      // Only moves the window forward until the selection is inside it.
      while((selectedIndex - firstVisibleIndex) >= visibleItems)
        firstVisibleIndex++;
    }

    if(bodyLines != null)
    {
      for(int i = 0; i < bodyLines.length; i++)
      {
        if(multiLine)
          lineY[i] = bodyTop + margin + bodyTextFont.getLineHeight() * (maxLines - lineCounts[i]) / 2;
      }
    }

    // Running layout closes the popup menu by returning to viewMode 0.
    viewMode = 0;
  }

  public final void drawBackground()
  {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(PokerGameScreen.colors[2]);
    graphics.fillRect(0, 0, 240, 320 - footerHeight);

    if(title != null)
    {
      // The shadow copy is offset by one pixel right and down, under the main title.
      shadowFont.drawText(title, false, 121, 6, 1, graphics);
      titleFont.drawText(title, false, 120, 5, 1, graphics);
    }

    int x = optionX;

    for(int i = 0; i < optionCount; i++)
    {
      // Markers up to highlightIndex are white and filled. A connector is white only when the next
      // marker is also reached (i < highlightIndex).
      graphics.setColor(i <= highlightIndex ? 0xFFFFFF : PokerGameScreen.colors[12]);
      graphics.drawRect(x, 25, 9, 9);
      if(i <= highlightIndex) {
        graphics.setColor(PokerGameScreen.colors[11]);
        graphics.fillRect(x + 1, 26, 8, 8);
      }
      if(i < optionCount - 1)
      {
        graphics.setColor(i < highlightIndex ? 0xFFFFFF : PokerGameScreen.colors[12]);
        graphics.drawLine(x + 10, 30, x + optionSpacing - 1, 30);
      }

      if(i <= highlightIndex)
        bodyTextFont.drawText(optionLabels[i], false, x + 5, 38, 1, graphics);

      x += optionSpacing;
    }

    if(bodyLines != null)
    {
      // Frame 18 goes at the left end of the box's top edge, frame 21 repeats along it and frame
      // 22 closes the right end; frames 19 and 23 then repeat down the left and right sides.
      tileSet.frameIndex = 18;
      tileSet.drawFrame(5, bodyTop, graphics);

      int rightEdge = 235 - margin * 2;
      x = 5 + margin;

      tileSet.frameIndex = 21;
      while(x <= rightEdge)
      {
        tileSet.drawFrame(x, bodyTop, graphics);
        x += margin;
      }

      x = rightEdge;
      tileSet.drawFrame(x, bodyTop, graphics);

      x += margin;

      tileSet.frameIndex = 22;
      tileSet.drawFrame(x, bodyTop, graphics);

      for(int i = bodyTop + margin; i < 320 - footerHeight; i += margin)
      {
        tileSet.frameIndex = 19;
        tileSet.drawFrame(5, i, graphics);
        tileSet.frameIndex = 23;
        tileSet.drawFrame(x, i, graphics);
      }
    }

    tileSet.frameIndex = 12;
    int barWidth = tileSet.getFrameWidth();
    int barTop = 320 - footerHeight;

    // Frame 12 is tiled across the full 240-pixel width as the footer bar.
    for(int i = 0; i < 240; i += barWidth)
      tileSet.drawFrame(i, barTop, graphics);

    // In menu mode (viewMode 1) the footer shows a different pair of labels.
    if(viewMode != 1)
    {
      bodyTextFont.drawText(StringTable.uiTexts[71], true, 3, 307, 0, graphics);

      if(footerText != null)
        bodyTextFont.drawText(footerText, true, 237, 307, 8, graphics);
    }
    else
    {
      bodyTextFont.drawText(StringTable.uiTexts[95], true, 3, 307, 0, graphics);
      bodyTextFont.drawText(StringTable.uiTexts[2], true, 237, 307, 8, graphics);
    }

    repaintNeeded = false;
  }

  public final void markForRedraw()
  {
    repaintNeeded = true;
  }

  public final synchronized void update()
  {
    graphics.setColor(PokerGameScreen.colors[2]);
    // Clears only the strip between listTop and bodyTop, so the title, markers and footer survive
    // unless drawBackground runs.
    graphics.fillRect(0, listTop, 240, bodyTop - listTop);

    if(repaintNeeded)
      drawBackground();

    tileSet.frameIndex = 30;

    int x = (240 - tileSet.getFrameWidth()) / 2;
    int y = listTop;

    for(int i = firstVisibleIndex; i < itemCount && i < firstVisibleIndex + visibleItems; i++)
    {
      // The selected row uses frame 29 and gets the main font over its shadow; other rows show
      // only the shadow text.
      tileSet.frameIndex = i == selectedIndex ? 29 : 30;
      tileSet.drawFrame(x, y, graphics);
      shadowFont.drawText(items[i], false, 121, y + 14 + 1, 1, graphics);
      if(i == selectedIndex)
        titleFont.drawText(items[i], false, 120, y + 14, 1, graphics);
      y += rowHeight;
    }

    // Example: a 267-pixel track with 5 of 10 items visible gives a 133-pixel thumb, placed at
    // track * firstVisibleIndex / itemCount.
    if(visibleItems < itemCount)
    {
      graphics.setColor(0);
      graphics.fillRect(235, listTop, 5, 320 - listTop - footerHeight);
      int dragHeight = (320 - listTop - footerHeight - 2) * visibleItems / itemCount;
      graphics.setColor(PokerGameScreen.colors[11]);
      graphics.fillRect(236, listTop + 1 + (320 - listTop - footerHeight - 2) * firstVisibleIndex / itemCount, 3, dragHeight);
    }

    int bodyWidth = 240 - 2 * (5 + margin);
    graphics.setColor(PokerGameScreen.colors[10]);
    graphics.fillRect(5 + margin, bodyTop + margin, bodyWidth, 320 - footerHeight - margin - bodyTop);

    if(bodyLines != null)
    {
      if(multiLine)
      {
        // Text is looked up by selectedIndex, so when both are used, the body needs at least as
        // many entries as the list.
        y = lineY[selectedIndex];
        for(int i = 0; i < lineCounts[selectedIndex]; i++)
        {
          bodyTextFont.drawText(wrappedLines[selectedIndex][i], false, 120, y, 1, graphics);
          y += bodyTextFont.getLineHeight();
        }
      }
      else
        bodyTextFont.drawText(bodyLines[selectedIndex], false, 5 + margin, bodyTop + margin, 0, graphics);
    }

    if(viewMode == 2)
    {
      CursorSprite.getInstance();
      CursorSprite.drawSprite(graphics);
    }
    else if(viewMode == 1)
    {
      menu.paint(0, 320 - footerHeight, graphics);
    }
  }

  private void setFullScreen(boolean full)
  {
    DisplayHolder host = DisplayHolder.getInstance();
    host.setFullScreenMode(full);
  }

  public final synchronized void onKeyPressed(Widget instance, int keyCode)
  {
    if(instance != this)  {
      listener.onKeyPressed(instance, keyCode);
      return;
    }

    Runtime runtime = Runtime.getRuntime();

    previousKey = lastKey;
    lastKey = keyCode;

    // Ignore repeats of the key that is still held
    if(previousKey == lastKey)
      return;

    // Keys -4, -5, 53 and 54 choose; -3 and 52 cancel, but only past the first marker; -1 and 50
    // move up; -2 and 56 move down; -7 goes back when a footer label exists; -6 opens the menu.
    if(viewMode == 0)
    {
      switch(keyCode)
      {
      case -4:
      case -5:
      case 53:
      case 54:
        if(listener != null && itemCount > 0)
          listener.handleInput(selectedIndex);
        break;

      case 52:
      case -3:
        if(highlightIndex > 0 && listener != null)
          listener.cancelAction();
        break;

      case 50:
      case -1:
        if(selectedIndex > 0)
        {
          selectedIndex--;
          if(selectedIndex < firstVisibleIndex)
            firstVisibleIndex = selectedIndex;
        }
        break;

      case 56:
      case -2:
        if(selectedIndex < itemCount - 1)
        {
          selectedIndex++;
          // One step down scrolls the window by at most one row, which is enough because selection
          // moves one row at a time.
          if(selectedIndex >= firstVisibleIndex + visibleItems)
            firstVisibleIndex++;
        }
        break;

      case -7:
        if(listener != null && footerText != null)
          listener.handleBack();
        break;

      case -6:
        if(menu != null)
        {
          menu.resetAll();
          viewMode = 1;
          repaintNeeded = true;
        }
        break;
      }
    }
    else if(viewMode == 1)
    {
      // -7 closes the menu, and -6 is passed to the menu as -5. Every other key goes to the menu,
      // and its result goes to handleMenuCommand.
      if(keyCode == -7)
        viewMode = 0;
      else if(keyCode == -6)
        listener.handleMenuCommand(menu.handleKey(-5));
      else
        listener.handleMenuCommand(menu.handleKey(keyCode));

      repaintNeeded = true;
    }
  }

  private int[] lineCounts;

  private StringBuffer[][] wrappedLines;

  public PokerGameScreen listener;

  public final synchronized void onKeyReleased(Widget instance, int keyCode)
  {
    lastKey = 0;
  }

  public MenuPanel menu;

  public ListScreen2(SpriteSheet tiles)
  {
    super(DisplayHolder.getInstance().getGraphics());
    repaintNeeded = true;
    tileSet = tiles;
    super.listener = this;
    setFullScreen(true);

    // Measuring changes the shared frameIndex. tileWidth is frame 29's height, margin is frame
    // 18's width and footerHeight is frame 12's height; layout and drawing rely on all three.
    tileSet.frameIndex = 29;
    tileWidth = tileSet.getFrameHeight();

    tileSet.frameIndex = 18;
    margin = tileSet.getFrameWidth();

    tileSet.frameIndex = 12;
    footerHeight = tileSet.getFrameHeight();
  }
}
