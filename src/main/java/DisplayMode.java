/*
 * Keeps the per-frame view state of a table screen and draws the text and money pieces it shares.
 * That state is a mode with a one-step undo, a dirty flag, a chip animation, timers that expire,
 * and two 32-line scrolling buffers, one for a log and one for chat. The constructor runs the
 * subclass hook setupLayout and then initLog and initChat. After that, updateFrame runs onUpdate,
 * stepAnimation and the timer and scroll updates once per frame, using the time since the previous
 * call. The animation reads and changes the Game snapshot stored by updateScene, so updateScene
 * must run before startAnimation or stepAnimation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class DisplayMode
{
  public static int   STATE_NONE = 0;
  public static int   STATE_ACTIVE = 1;
  /**
   * Static, so every DisplayMode instance shares it, and updateScene reads it when choosing the
   * phase.
   */
  public static int state = STATE_NONE;
  
  public static final void setState(int s)
  {
    state = s;
  }
  
  public static final int getState()
  {
    return state;
  }
  
  public static Image backgroundImage, cursorImage;
  
  public static SpriteSheet iconSet, fontSet;
  public static Sprite potSprite;
  public static BitmapFont b16BrownFont, b16BlueFont, br16BrownFont, brown16Font, blue16Font;
  
  /**
   * Callers set this. updateScene consumes it by choosing mode 0 instead of 2, and clears it on
   * every path, including the phase-0 paths that leave mode unchanged.
   */
  public boolean resetPending;
  
  /**
   * Picks the phase from the game snapshot. It is 0 when the player holds a seat, or
   * when the buy-in is above the balance. Otherwise it is 2 in STATE_ACTIVE and 1 in any other
   * state, and mode becomes 0 after a pending reset, else 2.
   */
  public void updateScene(Game info)
  {
    sceneInfo = info;
    // The two phase-0 branches do not touch mode.
    if(sceneInfo.mySeat != -1 && sceneInfo.isOccupied(sceneInfo.mySeat))
      phase = 0; 
    else if(sceneInfo.buyIn <= sceneInfo.balance) {
      if(getState() == STATE_ACTIVE) {
        phase = 2;
        if(resetPending)
          mode = 0;
        else
          mode = 2;
      } else {
        phase = 1;
        if(resetPending)
          mode = 0;
        else
          mode = 2;
      }
    } else {
      phase = 0;
    }
    resetPending = false;
  }    
  
  /**
   * Ten slots indexed by stage number hold wall-clock milliseconds and values; an index outside
   * 0..9 throws ArrayIndexOutOfBoundsException.
   */
  public long[] stageStartTimes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0,};
  public long[] stageEndTimes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0,};
  public int[] stageValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0,};
  
  public final void recordStageStart(int i) {
    stageStartTimes[i] = System.currentTimeMillis();
  }

  public final void recordStageEnd(int i) {
    stageEndTimes[i] = System.currentTimeMillis();
  }

  public final void setStageValue(int i, int e) {
    stageValues[i] = e;
  }
  
  public int selectedIndex = -1, lastSelectedIndex = -1;
  /**
   * setPendingText copies the caller's characters into this buffer, so later edits to the caller's
   * buffer do not show on screen.
   */
  private StringBuffer pendingText = new StringBuffer(0);;
  private BitmapFont pendingFont = null;
  private boolean pendingCentered = false;
  public Graphics graphics;
  public PokerTable owner;
  public int phase;
  
  public final void setPendingText(StringBuffer text, BitmapFont font, boolean centered)
  {
    pendingText.setLength(0);
    pendingText.append(text);
    pendingFont = font;
    pendingCentered = centered;
  }
  
  public final void clearPendingText()
  {
    pendingText.setLength(0);
  } 
  
  /**
   * Draws nothing while the buffer is empty. Centered text hangs from (120, 120 + y); otherwise
   * the text sits on a baseline at (61, 132 + y). clearPendingText keeps the font, so pendingFont
   * is already set the next time text is present.
   */
  public final void drawPendingText(Graphics g, int y)
  {
    if(pendingText.length() > 0) {
      if(pendingCentered) {
        pendingFont.drawText(pendingText, false, 120, 120 + y, Graphics.HCENTER | Graphics.TOP, g);
      } else {
        pendingFont.drawText(pendingText, false, 61, 132 + y, Graphics.LEFT | Graphics.BOTTOM, g);
      }
    }
  }
  
  /**
   * owner and graphics are assigned before setupLayout, so the subclass can use them there.
   * initLog and initChat run afterwards and replace any line buffers, while fields they leave
   * alone, such as chatVisibleLines, keep what setupLayout gave them.
   */
  public DisplayMode(PokerTable table, Graphics g)
  {
    owner = table;
    mode = 0;
    previousMode = mode;
    graphics = g;
    
    setupLayout();
    initLog();
    initChat();
  }

  public Game sceneInfo;

  public int mode, previousMode;

  public abstract void updateLayout();

  public boolean dirty;

  /**
   * A request for the current mode is ignored, so previousMode always holds the last different
   * mode. restoreMode goes back only one step, leaves previousMode as it is, and does not mark the
   * view dirty.
   */
  public final void setMode(int m)
  {
    if(m == mode)
      return;

    previousMode = mode;
    mode = m;
    dirty = true;
  }

  public final void restoreMode()
  {
    mode = previousMode;
  }

  /**
   * lastUpdateTime starts at 0, so call this before the first updateFrame or after a pause;
   * otherwise the first elapsed value covers the whole gap.
   */
  public final void resetUpdateClock()
  {
    dirty = true;
    lastUpdateTime = System.currentTimeMillis();
  }

  public long lastUpdateTime;

  public void updateFrame()
  {
    long now = System.currentTimeMillis();
    // At least 1 ms, so timers and scrolling always advance, even when the clock reads the same
    // value or goes backwards.
    long elapsed = Math.max(1, now - lastUpdateTime);
    lastUpdateTime = now;

    onUpdate();
    stepAnimation();
    updateTimers(elapsed);
    updateLogScroll(elapsed);
    updateChatScroll(elapsed);
  }

  public final void markDirty()
  {
    dirty = true;
  }

  /**
   * Mode 0 goes to the overridable onModeKey and mode 1 to chat scrolling; in any other mode the
   * key is not consumed and false is returned.
   */
  public boolean handleKeyPress(int keyCode)
  {
    switch(mode) {
    case 0:
      return onModeKey(keyCode);

    case 1:
      return handleCommandKey(keyCode);
    }

    return false;
  }

  public boolean onModeKey(int keyCode)
  {
    return false;
  }

  /**
   * Releasing -1 or -2 in mode 1 stops the chat scroll that handleCommandKey started.
   */
  public void handleKeyRelease(int keyCode)
  {
    switch(mode) {
    case 1:
      clearChatScroll(keyCode);
      break;
    }
  }

  public static final int[] SCORE_STEPS = {
      1, 5, 25, 100, 500, 2500, 10000, 50000 };

  /**
   * stepAnimation sets this to 1 when a forward animation ends while the snapshot still reports a
   * positive pending count.
   */
  public int rewardPending;

  public abstract void onUpdate();

  public final boolean isAnimating()
  {
    return (animDirection != 0);
  }

  /**
   * Only seats with chips committed get flag 1. The frame is not reset here; it sits at 0 because
   * every finished animation leaves it there.
   */
  public final void startAnimation()
  {
    animDirection = 1;
    for(int i = 0; i < 10; i ++)
    {
      if(sceneInfo.getCommitted(i) > 0)
        animFlags[i] = 1;
    }
  }

  /**
   * Starts at frame 6 and counts down. Only the given seat is flagged -1, and other flags keep
   * their values.
   */
  public void reverseAnimation(int seat)
  {
    animDirection = -1;
    animFrame = 6;
    animFlags[seat] = -1;
  }

  public int animFrame, animDirection;
  public int[] animFlags = {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  /**
   * Forward from frame 0: six calls reach 6, then clearBets runs. Reverse from 6: six calls reach
   * 0, then payOut runs. The clamp happens before the idle check, so the frame stays within 0..6
   * even when no animation is running.
   */
  public final void stepAnimation()
  {
    animFrame += animDirection;
    animFrame = Math.min(animFrame, 6);
    animFrame = Math.max(animFrame, 0);

    if(animDirection == 0)
      return;

    if(animFrame == 0 || animFrame == 6)
    {
      if(animDirection == 1)
      {
        // The pending count is read before clearBets runs.
        if(sceneInfo.getPendingCount() > 0)
          rewardPending = 1;
        sceneInfo.clearBets();
      }
      else
      {
        sceneInfo.payOut();
      }

      // Resetting direction, flags and frame makes isAnimating false and lets the next
      // startAnimation begin at frame 0.
      animDirection = 0;
      for(int i = 0; i < 10; i ++)
        animFlags[i] = 0;
      animFrame = 0;
    }
  }

  public static int[][] cellTable = new int[10][7], backupTable = new int[10][7];

  public abstract void setupLayout();

  /**
   * Each slot whose id is not -1 gathers elapsed time and is freed once it passes 2000 ms. With 16
   * ms frames, 125 frames make exactly 2000, which is not yet over, so the slot frees on frame 126
   * at 2016.
   */
  public final void updateTimers(long elapsed)
  {
    for(int i = 0; i < timerElapsed.length; i++)
    {
      if(timerIds[i] == -1)
        continue;

      timerElapsed[i] += elapsed;
      if(timerElapsed[i] > 2000)
      {
        timerElapsed[i] = 0;
        timerIds[i] = -1;
      }
    }
  }

  /**
   * Starting a slot that is already running restarts its clock.
   */
  public final void startTimer(int index, int id)
  {
    timerIds[index] = id;
    timerElapsed[index] = 0;
  }

  public int[] timerIds;
  public long[] timerElapsed;

  public StringBuffer[] logLines;
  public int logCount;
  public static int visibleLogLines;

  public long scrollAccumulator;
  public int scrollStep, scrollOffset, scrollMax;
  public boolean scrollReset;
  public int reservedCount;

  public void initLog()
  {
    scrollStep = 0;
    logLines = new StringBuffer[32];
    logCount = 0;
    scrollMax = 0;
  }

  /**
   * Keeps the view pinned. If the view was at the bottom it follows the new line. If the buffer is
   * full, the oldest line drops out, and a view that is not at the bottom moves back one so it
   * shows the same text. Example: 32 lines and 5 visible give scrollMax 27, so offset 10 becomes
   * 9, while offset 27 stays 27 and shows the newest lines.
   */
  public final void appendLogLine(StringBuffer line)
  {
    boolean stuckToBottom = (scrollOffset == scrollMax);

    if(logCount == 32)
    {
      for(int i = 0; i < 31; i ++)
        logLines[i] = logLines[i + 1];
      logLines[31] = line;

      if(!stuckToBottom)
        scrollOffset--;
    }
    else
    {
      logLines[logCount++] = line;
      if(stuckToBottom)
        scrollOffset++;
    }

    // With fewer lines than fit, scrollMax is 0, and the clamp pulls an offset that was just
    // incremented back to 0.
    scrollMax = Math.max(0, logCount - visibleLogLines);
    scrollOffset = Math.max(0, scrollOffset);
    scrollOffset = Math.min(scrollOffset, scrollMax);
  }

  /**
   * After wrap runs on the caller's buffer, the text is split at each '\n' and every piece becomes
   * one line. "ab\ncd" gives "ab" and "cd"; "ab\n" gives "ab" and an empty line.
   */
  public final void appendLogText(StringBuffer text)
  {
    PokerGameScreen.bigFontBold.wrap(text, 222);

    int i, j;

    for(i = 0, j = 0; i < text.length(); i++)
    {
      if(text.charAt(i) == '\n')
      {
        StringBuffer line = new StringBuffer(i - j);
        for(int k = j; k < i; k++)
          line.append(text.charAt(k));
        appendLogLine(line);
        j = i + 1;
      }
    }

    // The final piece is always appended, so empty text still adds one empty line.
    int k = text.length();
    StringBuffer last = new StringBuffer(k - j);
    for(int a = j; a < k; a++)
      last.append(text.charAt(a));
    appendLogLine(last);
  }

  /**
   * While scrollStep is non-zero, the offset moves one step once more than 200 ms have gathered.
   * scrollReset lets the first step happen on the next frame without that wait.
   */
  public final void updateLogScroll(long elapsed)
  {
    if(scrollStep == 0)
      return;

    scrollAccumulator += elapsed;
    if(scrollAccumulator <= 200 && !scrollReset)
      return;

    scrollReset = false;
    scrollAccumulator = 0;

    scrollOffset += scrollStep;
    scrollOffset = Math.max(0, scrollOffset);
    scrollOffset = Math.min(scrollOffset, scrollMax);
  }

  public StringBuffer[] chatLines;
  public int chatCount;
  public int chatVisibleLines;

  public long chatAccumulator;
  public int chatScrollStep, chatScrollOffset, chatScrollMax;
  public boolean chatScrollReset;

  public void initChat()
  {
    chatScrollStep = 0;
    chatLines = new StringBuffer[32];
    chatCount = 0;
    chatScrollMax = 0;
  }

  /**
   * Same pinning rules as appendLogLine, applied to the chat buffer and chatVisibleLines.
   */
  public final void appendChatLine(StringBuffer line)
  {
    boolean stuckToBottom = (chatScrollOffset == chatScrollMax);

    if(chatCount == 32)
    {
      for(int i = 0; i < 31; i ++)
        chatLines[i] = chatLines[i + 1];
      chatLines[31] = line;

      if(!stuckToBottom)
        chatScrollOffset--;
    }
    else
    {
      chatLines[chatCount++] = line;
      if(stuckToBottom)
        chatScrollOffset++;
    }

    chatScrollMax = Math.max(0, chatCount - chatVisibleLines);
    chatScrollOffset = Math.max(0, chatScrollOffset);
    chatScrollOffset = Math.min(chatScrollOffset, chatScrollMax);
  }

  /**
   * Same splitting as appendLogText, but wrapped with smallFontBold at the same 222-pixel width.
   */
  public final void appendChatText(StringBuffer text)
  {
    PokerGameScreen.smallFontBold.wrap(text, 222);

    int i, j;

    for(i = 0, j = 0; i < text.length(); i++)
    {
      if(text.charAt(i) == '\n')
      {
        StringBuffer line = new StringBuffer(i - j);
        for(int k = j; k < i; k++)
          line.append(text.charAt(k));
        appendChatLine(line);
        j = i + 1;
      }
    }

    int k = text.length();
    StringBuffer last = new StringBuffer(k - j);
    for(int a = j; a < k; a++)
      last.append(text.charAt(a));
    appendChatLine(last);
  }

  /**
   * -1 steps toward older lines and -2 toward newer ones. The reset flag makes the first step
   * happen on the next updateChatScroll, and further steps follow every 200+ ms until the key is
   * released.
   */
  public final boolean handleCommandKey(int keyCode)
  {
    switch(keyCode)
    {
    case -1:
      chatScrollStep = -1;
      chatScrollReset = true;
      return true;

    case -2:
      chatScrollStep = 1;
      chatScrollReset = true;
      return true;
    }

    return false;
  }

  public final void clearChatScroll(int keyCode)
  {
    if(keyCode == -1 || keyCode == -2)
      chatScrollStep = 0;
  }

  public final void updateChatScroll(long elapsed)
  {
    if(chatScrollStep == 0)
      return;

    chatAccumulator += elapsed;
    if(chatAccumulator <= 200 && !chatScrollReset)
      return;

    chatScrollReset = false;
    chatAccumulator = 0;

    chatScrollOffset += chatScrollStep;
    chatScrollOffset = Math.max(0, chatScrollOffset);
    chatScrollOffset = Math.min(chatScrollOffset, chatScrollMax);
  }

  public int panelHeight;

  public final void drawChat(Graphics g)
  {
    BitmapFont font = PokerGameScreen.smallFontBold;

    g.setColor(PokerGameScreen.colors[2]);
    g.fillRect(0, 0, 240, panelHeight);

    int y = 0;
    for(int i = chatScrollOffset; i < chatCount; i++)
    {
      font.drawText(chatLines[i], false, 5, y, Graphics.TOP | Graphics.LEFT, g);
      y += font.getLineHeight();
    }

    int sliderWidth = 0;
    int sliderHeight = panelHeight - 6;
    int sliderY = 3;

    // Scroll bar thumb size and position follow the visible share of the chat lines
    if(chatScrollMax > 0)
    {
      // Example: panelHeight 106 gives a track of 100. With 5 visible of 20 chat lines,
      // chatScrollMax is 15 and the thumb is 25 long; at offset 15, sliderY is 3 + 75 = 78, so the
      // thumb ends at 103, the track's bottom.
      sliderWidth = chatVisibleLines * sliderHeight / chatCount;
      sliderY += (sliderHeight - sliderWidth) * chatScrollOffset / chatScrollMax;
    }
    else
    {
      sliderWidth = sliderHeight;
    }

    g.setColor(0);
    g.drawRect(232, 1, 6, sliderHeight + 3);

    g.setColor(0xFFFFFF);
    g.fillRect(233, 2, 5, sliderHeight + 2);

    g.setColor(PokerGameScreen.colors[11]);
    g.fillRect(234, sliderY, 3, sliderWidth);
  }

  /**
   * drawMoney and drawCount both reuse this buffer, so each call overwrites the text of the one
   * before.
   */
  private static StringBuffer drawBuffer = new StringBuffer();

  public static final int[] POWERS_OF_TEN = {
      1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

  // Draws a compact dollar amount (in cents) on a black box, scaled to K or M for large values
  public static final void drawMoney(int value, int x, int y, int compareWidth, int boxHeight, boolean rightAlign, BitmapFont font, Graphics g)
  {
    drawBuffer.setLength(0);
    drawBuffer.append('$');

    // scale keeps 45 when no suffix applies; only 'M' or 'K' is ever appended.
    int scale = 45;
    // Traces: 123456789 becomes 123, then "$1.23M"; 150000 becomes 150, then "$1.50K"; 500 gives
    // "$5"; 5 pads to "$0.05"; 12345 gives "$123".
    if(value >= 100000000)
    {
      value /= 1000000;
      scale = 'M';
    }
    else if(value >= 100000)
    {
      value /= 1000;
      scale = 'K';
    }

    drawBuffer.append(value);

    // Pads with zeros after '$' until there are at least three digits, so a digit stays in front
    // of the point.
    while(drawBuffer.length() < 4)
      drawBuffer.insert(1, '0');

    drawBuffer.insert(drawBuffer.length() - 2, '.');

    // Drops the ".xx" part when the cents are zero or the amount is 100 or more whole units.
    if(value % 100 == 0 || value >= 10000)
      drawBuffer.setLength(drawBuffer.length() - 3);

    if(scale != 45)
      drawBuffer.append((char)scale);

    int width = font.getWidth(drawBuffer, false) + 2;

    g.setColor(0);
    // With rightAlign, the box starts at x + compareWidth and the text runs right from there;
    // otherwise the box ends at x and the text is right-anchored at x.
    if(rightAlign)
    {
      g.fillRect(x + compareWidth, y, width, boxHeight);
      font.drawText(drawBuffer, false, x + compareWidth + 1, y + 1, Graphics.TOP | Graphics.LEFT, g);
    }
    else
    {
      g.fillRect(x - width, y, width, boxHeight);
      font.drawText(drawBuffer, false, x, y + 1, Graphics.TOP | Graphics.RIGHT, g);
    }
  }

  // Draws an amount given in cents as dollars, abbreviated with K for millions when requested
  public static final void drawCount(int value, boolean showDecimal, int x, int y, int anchor, BitmapFont font, Graphics g)
  {
    drawBuffer.setLength(0);
    drawBuffer.append('$');

    // Digits come out from the largest power down, with leading zeros skipped; at i == 0 one digit
    // is forced, so zero prints "$0". 123456 gives "$1234.56". In thousands mode, 1234567 stops
    // after the thousands digit: "$12K", and the cents are dropped.
    int remaining = value / 100;

    boolean thousands = (showDecimal && value >= 1000000);

    for(int i = POWERS_OF_TEN.length - 1, j = 0; i >= 0; i--)
    {
      int n = remaining / POWERS_OF_TEN[i];
      remaining %= POWERS_OF_TEN[i];

      if((j == 0 && n != 0) || i == 0)
        j = 1;

      if(j != 0)
        drawBuffer.append(n);

      if(thousands && i < 4)
        break;
    }

    int f = value % 100;
    if(thousands)
      drawBuffer.append('K');
    else if(f != 0)
    {
      drawBuffer.append('.');
      drawBuffer.append(f / 10);
      drawBuffer.append(f % 10);
    }

    font.drawText(drawBuffer, false, x, y, anchor, g);
  }

  /**
   * Draws nothing until blue16Font is loaded. In stacked mode the label sits one line above the
   * amount; otherwise "label amount" is drawn as a single centered line.
   */
  public static final void drawLabeledValue(int x, int y, int value, boolean stacked, Graphics g)
  {
    if(blue16Font == null)
      return;

    if(stacked)
    {
      blue16Font.drawText(StringTable.uiTexts[80], false, x, y, Graphics.LEFT, g);
      blue16Font.drawText(PokerGameScreen.formatMoney(value), false, x, y + blue16Font.getLineHeight(), Graphics.LEFT, g);
      return;
    }

    StringBuffer line = new StringBuffer(20);

    line.append(StringTable.uiTexts[80]);
    line.append(' ');
    line.append(PokerGameScreen.formatMoney(value));

    blue16Font.drawText(line, false, x, y, Graphics.HCENTER, g);
  }

  /**
   * Draws only when the pot is positive. The amount starts one space width past the end of the
   * label at x 20.
   */
  public final void drawScoreLine()
  {
    if(sceneInfo.getPot() > 0)
    {
      b16BlueFont.drawText(StringTable.tableTexts[106], false, 20, 20, Graphics.TOP | Graphics.LEFT, graphics);
      drawCount(sceneInfo.getPot(), false, 20 + b16BlueFont.getCharWidth(' ', false) + b16BlueFont.getWidth(StringTable.tableTexts[106], false), 20, Graphics.TOP | Graphics.LEFT, b16BlueFont, graphics);
    }
  }
}
