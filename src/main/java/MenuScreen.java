/*
 * A numeric state machine drives the bottom area of a poker table: which prompt, action menu,
 * buy-in or alert dialog is showing, and how keys there become actions on the host. setGameState
 * picks a first state from the seat, balance and table, and setState runs the entry actions for
 * each state. dispatchKey and onKeyEvent route key codes by state to handlers that call the host
 * (bet, takeAction, buy-in, chat) and usually return to state 0. updateAnimation advances the
 * countdown arc and the scrolling chat text and raises needsRepaint, which the draw methods and
 * the subclass's paintContent act on. The static assets from initResources, a gameState set
 * through setGameState, and the shared static ValueInput slider are all read by this code, so
 * initResources must run before construction and setGameState before most state changes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class MenuScreen
{
	// --- Graphical assets ---
	public static Image image;
	public static SpriteSheet arrowIcons;
	public static SpriteSheet menuIcons;

	// --- Rendering state ---
	public Graphics graphics;
	/**
	 * The host receives every player action, and both dialogs report their answers to it as
	 * listener.
	 */
	public PokerTable gameHost;
	public Game gameState;

	/**
	 * Holds the state-11 status message, re-wrapped to 240 pixels each time it is rebuilt.
	 */
	public StringBuffer statusText;
	public StringBuffer titleText;
	public int cursorPos;
	/**
	 * The last target state other than 9 and 16; setState(16) jumps back to it, so this is where
	 * state 9 returns to.
	 */
	public int returnState;
	public StringBuffer messageText;
	/**
	 * Menu values come from setMenuItems; a negative maxValue is replaced there by the seat's
	 * stack.
	 */
	public int currentValue;
	public int minValue;
	public int maxValue;
	private int scrollStep;
	public boolean showArrow;
	/**
	 * The base time for the elapsed milliseconds in updateAnimation; restartClock resets it.
	 */
	private long lastUpdateTime;
	public boolean toggled;
	public boolean canCheck;
	/**
	 * The highlighted menu row: 0..2 when rowCount is 3, 1..2 when it is 2, so row 0 exists only
	 * in the three-row menu.
	 */
	private int cursor;
	public int menuHeight;
	private int menuX;
	private int menuY;
	/**
	 * The seat's stack when the menu opened; it decides whether the amount row appears and whether
	 * amounts or tableTexts[1] are drawn.
	 */
	private int limit;
	/**
	 * needsUpdate asks updateAnimation to run once more; needsRepaint is set when it does.
	 */
	public boolean needsUpdate;
	public boolean needsRepaint;
	public int state;
	private int previousState;
	/**
	 * An index into PokerGameScreen.cardNames for the state-9 text picker; it only lands on
	 * non-empty entries after advanceSelection.
	 */
	private int selectedIndex;
	/**
	 * Set to 2 or 3 while the action menu is open and cleared to 0 once an action is sent.
	 */
	public int rowCount;
	private StringBuffer selectedText;
	private int selectedTextWidth;
	/**
	 * The x offset of selectedText inside its 130-pixel clip window, reduced over time when the
	 * text is too wide.
	 */
	private int textOffsetX;
	private StringBuffer pendingText;
	private int blindAmount;
	/**
	 * The countdown sweep in degrees; it is 0 or negative.
	 */
	public int arcAngle;
	private long startTime;
	private long duration;
	private StringBuffer scratchBuffer;
	public static BitmapFont textFont;
	/**
	 * Set once when the class loads; initResources does not change it.
	 */
	public static BitmapFont textRenderer = PokerGameScreen.smallFontBold;
	private StatusBox buyInDialog;
	private LabeledBox alertDialog;
	/**
	 * Set only by confirmExit when it raises its alert, so closeAlert removes only a dialog this
	 * class opened.
	 */
	private boolean confirmShown;
	private ConfirmDialog confirmDialog;
	/**
	 * Armed by startAnimation so that the countdown's timeout forces state 0 just once.
	 */
	private boolean layoutPending;
	/**
	 * When false, setState refuses to enter state 14.
	 */
	public boolean allowBack;

	/**
	 * Must run before any instance is built, because the constructor's refreshSelectedText
	 * measures text with textFont.
	 */
	public static final void initResources(Image sheet, SpriteSheet arrows, SpriteSheet icons, BitmapFont fontBold, BitmapFont fontRegular, Sprite statusSprite)
	{
		MenuScreen.image = sheet;
		MenuScreen.arrowIcons = arrows;
		MenuScreen.menuIcons = icons;
		MenuScreen.textFont = fontBold;
	}

	/**
	 * Builds the alert and confirm dialogs over the same 240 by 100 area at y 220, both reporting
	 * to the host. It does not set gameState, so setGameState must follow before any state change
	 * that reads it.
	 */
	public MenuScreen(PokerTable host, Graphics g)
	{
		new Vector();
		new Integer(0);
		allowBack = true;
		selectedIndex = 0;
		returnState = 0;
		layoutPending = false;
		showArrow = false;
		cursor = 2;
		graphics = g;
		gameHost = host;
		startTime = 0L;
		duration = 0L;
		messageText = new StringBuffer(100);
		blindAmount = 0;
		statusText = new StringBuffer(100);
		scratchBuffer = new StringBuffer(20);
		scratchBuffer.setLength(0);
		selectedIndex = 0;
		// Needs PokerGameScreen.cardNames[0] to be non-null, because refreshSelectedText calls
		// toString on it.
		refreshSelectedText();
		titleText = StringTable.tableTexts[116];
		textRenderer.wrap(titleText, 240);
		alertDialog = new LabeledBox(0, 220, 240, 100, 5, PokerGameScreen.colors[7], PokerGameScreen.colors[8], PokerGameScreen.smallFontBold, graphics);
		alertDialog.listener = gameHost;
		alertDialog.leftText = StringTable.uiTexts[99];
		alertDialog.rightText = StringTable.uiTexts[94];
		confirmDialog = new ConfirmDialog(0, 220, 240, 100, 5, PokerGameScreen.colors[7], PokerGameScreen.colors[8], PokerGameScreen.smallFontBold, graphics, this);
		confirmDialog.listener = gameHost;
		confirmDialog.leftText = StringTable.uiTexts[99];
		confirmDialog.rightText = StringTable.uiTexts[94];
		confirmDialog.setCaption(StringTable.tableTexts[66]);
	}

	/**
	 * Checks are ordered. A seated player who is active goes to 0; with auto-seat while the
	 * display is active, the seat is requested; with no chips the buy-in state 3 opens; with no
	 * pending dialog, 6; otherwise 8. A seat of -1 takes the unseated branch: it can't afford the
	 * buy-in (11), the table is full (join prompt, state unchanged), the display is active (11
	 * plus prompt), or 2.
	 */
	public final void setGameState(Game g)
	{
		gameState = g;
		int seat;
		if((seat = gameState.mySeat) != -1)
		{
			if(gameState.isActive(seat))
				setState(0);
			else if(gameState.autoSeat && DisplayMode.getState() == DisplayMode.STATE_ACTIVE)
			{
				gameHost.requestSeat(seat);
				setState(0);
			}
			else if(gameState.getStack(seat) == 0 && !gameState.isActive(seat))
			{
				setState(3);
			}
			else if(!PokerGameScreen.getInstance().dialogPending)
				setState(6);
			else if(!gameState.isActive(seat))
				showPendingState();
		}
		else if(gameState.buyIn > gameState.balance)
		{
			setState(11);
		}
		else if(gameState.isFull())
		{
			PokerGameScreen.getInstance().showJoinPrompt();
		}
		else if(DisplayMode.getState() == DisplayMode.STATE_ACTIVE)
		{
			setState(11);
			PokerGameScreen.getInstance().showJoinPrompt();
		}
		else
			setState(2);
		scrollStep = gameState.maxBuyIn;
		// With no usable maximum buy-in, scrollStep falls back to the balance rounded down to a
		// multiple of 100, e.g. 1250 gives 1200.
		if(scrollStep == -1 || scrollStep > gameState.balance)
			scrollStep = gameState.balance / 100 * 100;
	}

	/**
	 * Resets the clock so the next updateAnimation does not count the idle gap as elapsed time.
	 */
	public final void restartClock()
	{
		needsUpdate = true;
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Requests for the current state are ignored. Otherwise returnState is updated, previousState
	 * is recorded and the entry action of the new state runs. Some entries (0 and 1 after 13) snap
	 * straight back.
	 */
	public final void setState(int newState)
	{
		if(state == newState)
			return;
		// For 16, state takes returnState before previousState is captured, so previousState
		// equals the restored state and the state-9 guard below no longer blocks.
		if(newState == 16)
		{
			newState = returnState;
			state = newState;
			showArrow = false;
		}
		else if(newState == 14)
		{
			// Entering 14 is refused while in 12, when the active seat's stack is 0, when 9 was
			// entered from 12, when the player is all-in, or when allowBack is off.
			if(state == 12 || gameState.getStack(gameState.mySeat) == 0)
				return;
			if(state == 9 && returnState == 12)
				return;
			if(gameState.isHeroAllIn() || !allowBack)
				return;
			returnState = newState;
		}
		else if(newState != 9)
			returnState = newState;
		// While in state 9, any other request only records returnState and leaves state at 9.
		// Example: setState(0) in 9 stores 0, and a later setState(16) then enters 0.
		if(state == 9)
			return;
		needsUpdate = true;
		previousState = state;
		state = newState;
		switch(state)
		{
		case 0: // '\0'
			toggled = false;
			showArrow = false;
			// Leaving 13 for 0 does not happen unless the active seat sits in. Otherwise the
			// state snaps back to 13 and no entry actions run.
			if(previousState == 13 && !isSittingIn())
			{
				state = previousState;
				return;
			}
			break;

		case 1: // '\001'
			// State 1 is never entered from 13; the state stays 13 and nothing runs.
			if(previousState == 13)
			{
				state = previousState;
				return;
			}
			break;

		case 2: // '\002'
			showArrow = true;
			return;

		case 3: // '\003'
		{
			// The buy-in is the maximum buy-in minus the current stack, clamped to 0..balance.
			// Example: maximum 500, stack 200, balance 1000 gives 300; maximum 100 with stack
			// 200 gives 0.
			int activeStack = gameState.getStack(gameState.mySeat);
			int buyInAmount;
			if((buyInAmount = gameState.maxBuyIn - activeStack) < 0)
				buyInAmount = 0;
			if(buyInAmount > gameState.balance)
				buyInAmount = gameState.balance;
			// The caption changes with whether the seat has chips: it shows balance, then minimum
			// buy-in or current stack, then the top-up amount.
			if(activeStack == 0)
				pendingText = BitmapFont.format(StringTable.tableTexts[107], new StringBuffer[] {
					PokerGameScreen.formatAmount(gameState.balance), PokerGameScreen.formatAmount(gameState.buyIn), PokerGameScreen.formatAmount(buyInAmount)
				});
			else
				pendingText = BitmapFont.format(StringTable.tableTexts[0], new StringBuffer[] {
					PokerGameScreen.formatAmount(gameState.balance), PokerGameScreen.formatAmount(activeStack), PokerGameScreen.formatAmount(buyInAmount)
				});
			buyInDialog = new StatusBox(0, 220, 240, 100, 5, PokerGameScreen.colors[7], PokerGameScreen.colors[8], PokerGameScreen.colors[17],
							PokerGameScreen.colors[18], textRenderer, graphics);
			DisplayHolder.getInstance().currentScreen.setDialog(buyInDialog);
			buyInDialog.setCaption(pendingText);
			// The lower end of the range is the minimum buy-in when the seat has no chips, and 0
			// otherwise.
			buyInDialog.setRange(activeStack != 0 ? 0 : gameState.buyIn, buyInAmount);
			buyInDialog.listener = gameHost;
			DisplayHolder.getInstance().currentScreen.setDialog(buyInDialog);
			showArrow = false;
			return;
		}

		case 5: // '\005'
			alertDialog.setCaption(StringTable.tableTexts[100]);
			DisplayHolder.getInstance().currentScreen.setDialog(alertDialog);
			return;

		case 6: // '\006'
			// With action closed, the alert with tableTexts[103] is shown instead; otherwise
			// entering 6 has no visible effect.
			if(!canContinue())
			{
				alertDialog.setCaption(StringTable.tableTexts[103]);
				DisplayHolder.getInstance().currentScreen.setDialog(alertDialog);
				return;
			}
			break;

		case 4: // '\004'
		case 7: // '\007'
			return;

		case 9: // '\t'
			showArrow = true;
			return;

		case 10: // '\n'
			alertDialog.setCaption(StringTable.tableTexts[7]);
			DisplayHolder.getInstance().currentScreen.setDialog(alertDialog);
			return;

		case 11: // '\013'
		{
			showArrow = false;
			statusText.setLength(0);
			// Uses the same three conditions as setGameState's unseated branch; if none holds,
			// statusText stays empty.
			if(gameState.buyIn > gameState.balance)
			{
				statusText.append(StringTable.tableTexts[94].toString());
				if(DisplayMode.getState() == DisplayMode.STATE_ACTIVE)
					gameState.requestSeatUpdate();
			}
			else if(gameState.isFull())
			{
				statusText.append(StringTable.tableTexts[115].toString());
				if(DisplayMode.getState() == DisplayMode.STATE_ACTIVE)
					gameState.requestSeatUpdate();
			}
			else if(DisplayMode.getState() == DisplayMode.STATE_ACTIVE)
			{
				statusText.append(StringTable.tableTexts[115].toString());
				gameState.requestSeatUpdate();
			}
			textRenderer.wrap(statusText, 240);
			return;
		}

		case 12: // '\f'
		case 13: // '\r'
			return;

		case 15: // '\017'
			// Since state is now 15, this nested call passes the equality check and runs the
			// state-0 entry with previousState 15.
			setState(0);
			break;

		case 17:
		case 8: // '\b'
		default:
			return;
		}
	}

	/**
	 * A seat of -1 counts as not sitting in.
	 */
	public final boolean isSittingIn()
	{
		if(gameState.mySeat != -1)
			return gameState.isActive(gameState.mySeat);
		else
			return false;
	}

	public final boolean canContinue()
	{
		return gameState.isActionOpen();
	}

	/**
	 * The text is copied even when setState(1) is refused, so messageText always holds the latest
	 * message.
	 */
	public final void showMessage(StringBuffer text)
	{
		setState(1);
		messageText.setLength(0);
		messageText.append(text.toString());
		textRenderer.wrap(messageText, 240);
	}

	/**
	 * Opens the action menu in state 4 and starts the countdown. The cursor starts on row 2 when
	 * currentValue is positive, else row 1. Example: min 20, current 10, stack 500 gives 3 rows,
	 * menuHeight 42, menuY 278. The slider is built only when roundPhase is not 0; in phase 0 the
	 * top row shows minValue as a fixed amount.
	 */
	public final void setMenuItems(int current, int min, int max)
	{
		setState(4);
		startAnimation();
		currentValue = current;
		minValue = min;
		maxValue = max;
		cursor = 2;
		if(currentValue > 0)
			cursor = 2;
		else
			cursor = 1;
		if(maxValue < 0)
			maxValue = gameState.getStack(gameState.mySeat);
		limit = gameState.getStack(gameState.mySeat);
		if(minValue > 0 && currentValue < limit)
			rowCount = 3;
		else
			rowCount = 2;
		menuHeight = rowCount * 14;
		menuX = 63;
		menuY = 320 - menuHeight;
		if(gameState.roundPhase != 0)
			initAmountSlider(menuX, menuY);
	}

	/**
	 * Shows the state-5 alert; a key of -6 later posts blindAmount through placeBet.
	 */
	public final void askBlindPost(int blind)
	{
		setState(5);
		blindAmount = blind;
		startAnimation();
	}

	/**
	 * The countdown length comes from the host's timeout; updateAnimation measures progress from
	 * startTime.
	 */
	private void startAnimation()
	{
		layoutPending = true;
		duration = gameHost.getTimeout();
		startTime = System.currentTimeMillis();
		arcAngle = 0;
	}

	public final void requestUpdate()
	{
		needsUpdate = true;
	}

	/**
	 * Builds the slider's amounts from min(minValue, stack) up in stepSize steps, always ending on
	 * maxValue. Example: min 20, max 100, step 30 gives steps 1 + 80/30 = 3, then 80 < 100 adds
	 * one: 20, 50, 80, 100. When maxValue is not above min, the array is just {maxValue}.
	 */
	private void initAmountSlider(int x, int y)
	{
		ValueInput.setFont(textRenderer);
		int step = gameState.stepSize;
		int stack = gameState.getStack(gameState.mySeat);
		int min = Math.min(minValue, stack);
		int steps = 1;
		if(maxValue > min)
			steps = 1 + (maxValue - min) / step;
		if(min + (steps - 1) * step < maxValue)
			steps++;
		int[] values = new int[steps];
		int index = 0;
		for(int amount = min; amount < maxValue; amount += step)
			values[index++] = amount;
		values[index] = maxValue;
		// The slider sits just right of the 55-pixel icon column, inside the top menu row.
		ValueInput.init(values, minValue, x + 1 + 55, y + 3, 59, 9, PokerGameScreen.colors[17], PokerGameScreen.colors[1], PokerGameScreen.colors[17]);

		ValueInput.setMode(0);
	}

	/**
	 * Direction -3 moves back, anything else forward, both wrapping around. Null or empty names
	 * are skipped, and coming back to the starting index ends the loop even when every other entry
	 * is empty.
	 */
	private void advanceSelection(int direction)
	{
		boolean found = false;
		int originalIndex = selectedIndex;
		while(!found)
		{
			if(direction == -3)
				if(selectedIndex < 1)
					selectedIndex = PokerGameScreen.cardNames.length - 1;
				else
					selectedIndex--;
			else if(selectedIndex >= PokerGameScreen.cardNames.length - 1)
				selectedIndex = 0;
			else
				selectedIndex++;
			if(PokerGameScreen.cardNames[selectedIndex] != null && PokerGameScreen.cardNames[selectedIndex].length() > 0)
				found = true;
			if(originalIndex == selectedIndex)
				found = true;
		}
	}

	public final boolean consumesKey(int key)
	{
		return false;
	}

	// MenuScreen key handler — only active in specific game states
	public final boolean dispatchKey(int keyCode)
	{
		needsUpdate = true;
		switch(state)
		{
		case 4: // '\004'
			return handleMenuKey(keyCode);

		case 7: // '\007'
			return handleNumberKey(keyCode);

		case 8: // '\b'
			return handleOptionKey(keyCode);

		case 10: // '\n'
		case 11: // '\013'
		case 13: // '\r'
		case 15: // '\017'
		case 16: // '\020'
		default:
			return false;

		case 12: // '\f'
			return handleSimpleKey(keyCode);

		case 9: // '\t'
			return handleItemKey(keyCode);

		case 14: // '\016'
			return toggleOnKey(keyCode);
		}
	}

	/**
	 * Keys -5 and 53 flip toggled, which drawToggleButton shows by its icon frame.
	 */
	private boolean toggleOnKey(int keyCode)
	{
		if(keyCode == -5 || keyCode == 53)
		{
			toggled = !toggled;
			return true;
		}
		return false;
	}

	/**
	 * Keys -6 and -7 first answer the confirm dialog if it is the current overlay, and -6 asks the
	 * host to leave, passing whether the table is heads-up. The state switch below still runs for
	 * the same key.
	 */
	public final void onKeyEvent(int keyCode)
	{
		if(DisplayHolder.getInstance().currentScreen.overlay == confirmDialog && (keyCode == -6 || keyCode == -7))
		{
			DisplayHolder.getInstance().currentScreen.setDialog(null);
			if(keyCode == -6)
				if(PokerGameScreen.getInstance().isHeadsup)
					gameHost.requestLeave(true);
				else
					gameHost.requestLeave(false);
			requestRepaint();
		}
		switch(state)
		{
		// In the buy-in dialog, mode 0 is the first step and mode 1 the amount entry. An amount
		// outside the slider's range snaps to the nearest end instead of being sent. A sent amount
		// is the total stack: stack 200 plus a chosen 300 requests 500.
		case 3: // '\003'
			if(keyCode == -5 || keyCode == 53)
			{
				if(buyInDialog.getMode() == 0)
				{
					buyInDialog.rightText = StringTable.uiTexts[1];
					buyInDialog.setMode(1);
				}
				else if(buyInDialog.getMode() == 1 && keyCode == -5)
					if(ValueInput.getValue() < ValueInput.getFirstValue())
						ValueInput.setToFirst();
					else if(ValueInput.getValue() > ValueInput.getLastValue())
					{
						ValueInput.setToLast();
					}
					else
					{
						setState(0);
						DisplayHolder.getInstance().currentScreen.setDialog(null);
						gameHost.requestBuyIn(gameState.getStack(gameState.mySeat) + ValueInput.finishAndGetValue());
					}
			}
			else if(keyCode == -7)
			{
				if(buyInDialog.getMode() == 1)
					if(ValueInput.getValue() < ValueInput.getFirstValue())
						ValueInput.setToFirst();
					else if(ValueInput.getValue() > ValueInput.getLastValue())
					{
						ValueInput.setToLast();
					}
					else
					{
						buyInDialog.rightText = StringTable.uiTexts[2];
						buyInDialog.setMode(0);
					}
				else
				{
					setState(0);
					DisplayHolder.getInstance().currentScreen.setDialog(null);
				}
			}
			else if(keyCode == -6)
				if(buyInDialog.getMode() == 1)
					if(ValueInput.getValue() < ValueInput.getFirstValue())
						ValueInput.setToFirst();
					else if(ValueInput.getValue() > ValueInput.getLastValue())
					{
						ValueInput.setToLast();
					}
					else
					{
						setState(0);
						DisplayHolder.getInstance().currentScreen.setDialog(null);
						gameHost.requestBuyIn(gameState.getStack(gameState.mySeat) + ValueInput.finishAndGetValue());
					}
				else
				{
					setState(0);
					DisplayHolder.getInstance().currentScreen.setDialog(null);
					gameHost.requestBuyIn(gameState.getStack(gameState.mySeat) + ValueInput.finishAndGetValue());
				}
			// Every key in state 3 is also passed on to the slider, including keys already handled
			// above.
			ValueInput.handleKey(keyCode);
			break;

		case 5: // '\005'
			// Only -6 and -7 close the blind prompt; other keys leave it open.
			if(keyCode == -6)
			{
				gameHost.placeBet(blindAmount);
				setState(0);
			}
			else if(keyCode == -7)
			{
				gameHost.takeAction(1);
				setState(0);
			}
			else
				break;
			DisplayHolder.getInstance().currentScreen.setDialog(null);
			break;

		case 6: // '\006'
			// Both answers move to 13 and mark a pending dialog; they differ only in the flag
			// passed to setAutoFold.
			if(keyCode == -6)
			{
				gameHost.setAutoFold(false);
				setState(13);
				PokerGameScreen.getInstance().dialogPending = true;
				DisplayHolder.getInstance().currentScreen.setDialog(null);
			}
			else if(keyCode == -7)
			{
				gameHost.setAutoFold(true);
				setState(13);
				PokerGameScreen.getInstance().dialogPending = true;
				DisplayHolder.getInstance().currentScreen.setDialog(null);
			}
			break;

		case 10: // '\n'
			// -6 sends action 1 and closes through confirmExit. -7 goes back to the menu and
			// recomputes its rows without restarting the countdown.
			if(keyCode == -6)
			{
				DisplayHolder.getInstance().currentScreen.setDialog(null);
				gameHost.takeAction(1);
				rowCount = 0;
				setState(0);
				confirmExit(true);
			}
			else if(keyCode == -7)
			{
				DisplayHolder.getInstance().currentScreen.setDialog(null);
				setState(4);
				if(minValue > 0 && currentValue < limit)
				{
					rowCount = 3;
				}
				else
				{
					rowCount = 2;
				}
			}
			break;

		case 17:
			// The answer to confirmExit's alert: -6 starts the table, and both answers close the
			// alert and return to 0.
			if(keyCode == -6)
			{
				((GameCanvas) gameHost).startTable();
				closeAlert();
				setState(0);
			}
			else if(keyCode == -7)
			{
				closeAlert();
				setState(0);
			}
			break;

		case 4: // '\004'
		case 7: // '\007'
		case 8: // '\b'
		case 9: // '\t'
		case 11: // '\013'
		case 12: // '\f'
		case 13: // '\r'
		case 14: // '\016'
		case 15: // '\017'
		case 16: // '\020'
		default:
			break;
		}
	}

	/**
	 * In state 8, -7 moves to 13 before the host is told to sit in.
	 */
	private boolean handleOptionKey(int keyCode)
	{
		if(keyCode == -7)
		{
			setState(13);
			gameHost.sitIn();
			return true;
		}
		else
			return false;
	}

	/**
	 * In state 12, -7 refreshes the bankroll and returns to 0.
	 */
	private boolean handleSimpleKey(int keyCode)
	{
		if(keyCode == -7)
		{
			gameHost.updateBankroll();
			setState(0);
			return true;
		}
		else
			return false;
	}

	/**
	 * Direct amount entry in state 7 consumes every key. Confirm keys send the value only when it
	 * lies within the slider's range, and -7 goes back to the menu with the slider in mode 0.
	 */
	public final boolean handleNumberKey(int keyCode)
	{
		switch(keyCode)
		{
		case -6:
		case -5:
			int amount;
			if((amount = ValueInput.getValue()) < ValueInput.getFirstValue())
				ValueInput.setToFirst();
			else if(amount > ValueInput.getLastValue())
				ValueInput.setToLast();
			else
			{
				gameHost.placeBet(ValueInput.finishAndGetValue());
				rowCount = 0;
				setState(0);
			}
			break;

		case -7:
			ValueInput.setMode(0);
			setState(4);
			break;

		default:
			ValueInput.handleKey(keyCode);
			break;
		}
		return true;
	}

	/**
	 * itemCount keeps rowCount from before the key, because some branches clear rowCount.
	 */
	public final boolean handleMenuKey(int keyCode)
	{
		int itemCount = rowCount;
		switch(keyCode)
		{
		default:
			return false;

		case -5: // '\uFFFB'
		case 53: // '5'
			showArrow = false;
			// With currentValue 0, row 2 opens the state-10 confirmation instead of acting at
			// once.
			if(cursor == 2)
			{
				if(currentValue == 0)
					setState(10);
				else
				{
					gameHost.takeAction(1);
					confirmExit(true);
				}
				rowCount = 0;
			}
			else if(cursor == 1)
			{
				gameHost.takeAction(2);
				rowCount = 0;
				setState(0);
			}
			else if(cursor == 0)
				if(gameState.roundPhase == 0)
				{
					gameHost.placeBet(minValue);
					rowCount = 0;
					setState(0);
				}
				else
				{
					gameHost.placeBet(ValueInput.finishAndGetValue());
					rowCount = 0;
					setState(0);
				}
			break;

		case -7: // '\uFFF9'
			// -7 switches to typed entry only in phase 1 or 2, on row 0, with the slider in
			// VALUE_SPRITES mode; drawHints shows the matching hint.
			if((gameState.roundPhase == 1 || gameState.roundPhase == 2) && cursor == 0 && ValueInput.getInstance().getMode() == ValueInput.VALUE_SPRITES)
			{
				ValueInput.setMode(1);
				setState(7);
			}
			break;

		case 51: // '3'
			// Key 51 is a shortcut for the top row; in phase 0 it bets minValue at once, otherwise
			// it opens typed entry.
			if(gameState.roundPhase == 0)
			{
				if(rowCount == 3)
				{
					gameHost.placeBet(minValue);
					rowCount = 0;
					setState(0);
				}
			}
			else if(rowCount == 3)
			{
				cursor = 0;
				showArrow = true;
				ValueInput.setMode(1);
				setState(7);
			}
			break;

		case -1: // '\uFFFF'
		case 50: // '2'
			// Moving up clamps at the top row. Example: rowCount 2, cursor 1 goes to 0 and back to
			// 1. The arrow shows only on row 0 outside phase 0.
			if(rowCount == 3 && --cursor < 0)
				cursor = 0;
			if(rowCount == 2 && --cursor < 1)
				cursor = 1;
			if(cursor == 0 && gameState.roundPhase != 0)
				showArrow = true;
			else
				showArrow = false;
			break;

		case -2: // -2
		case 56: // '8'
			// Moving down clamps at row 2 in both layouts.
			if(rowCount == 3 && ++cursor >= itemCount)
				cursor = itemCount - 1;
			if(rowCount == 2 && ++cursor >= 2)
				cursor = 2;
			if(cursor == 0 && gameState.roundPhase != 0)
				showArrow = true;
			else
				showArrow = false;
			break;

		case 49: // '1'
			// Key 49 sends action 2 whatever the cursor row is.
			gameHost.takeAction(2);
			rowCount = 0;
			setState(0);
			break;

		case -3: // -3
		case 52: // '4'
			if((gameState.roundPhase == 1 || gameState.roundPhase == 2) && cursor == 0)
				ValueInput.handleKey(keyCode);
			break;

		case -4: // -4
		case 54: // '6'
			if((gameState.roundPhase == 1 || gameState.roundPhase == 2) && cursor == 0)
			{
				ValueInput.handleKey(keyCode);
			}
			break;
		}
		return true;
	}

	/**
	 * The selected name is sent as chat and also added to the local chat. -7 restores the renderer
	 * and returns to the saved state through state 16.
	 */
	private boolean handleItemKey(int keyCode)
	{
		switch(keyCode)
		{
		case -5: // '\uFFFB'
		case 53: // '5'
		case -6: // '\uFFFA'
			gameHost.sendChat(PokerGameScreen.cardNames[selectedIndex].toString());
			gameHost.addChatLine(PokerGameScreen.cardNames[selectedIndex]);
			return true;

		case -7: // '\uFFF9'
			gameHost.renderer.restoreMode();
			setState(16);
			requestUpdate();
			return true;

		case -4: // -4
		case -3: // -3
			advanceSelection(keyCode);
			refreshSelectedText();
			return true;
		}
		return false;
	}

	/**
	 * Text wider than 130 pixels starts at offset 130, just right of the clip window, ready to
	 * scroll in. Narrower text is centred: a width of 60 gives offset 35.
	 */
	private void refreshSelectedText()
	{
		selectedText = new StringBuffer(PokerGameScreen.cardNames[selectedIndex].toString());
		selectedTextWidth = textFont.getWidth(selectedText, true);
		if(selectedTextWidth > 130)
			textOffsetX = 130;
		else
			textOffsetX = 65 - selectedTextWidth / 2;
	}

	public final void updateAnimation()
	{
		long timeNow = System.currentTimeMillis();
		// Elapsed time is at least 1 ms, so the scroll step never uses zero or negative time.
		long elapsed = Math.max(1L, timeNow - lastUpdateTime);
		lastUpdateTime = timeNow;
		// The listed states redraw every tick, because they show the countdown, the slider or
		// scrolling text.
		if(state == 7 || state == 4 || state == 9 || state == 5 || state == 10 || state == 3)
			needsUpdate = true;
		if(!needsUpdate)
			return;
		needsUpdate = false;
		needsRepaint = true;
		switch(state)
		{
		case 4: // '\004'
		case 5: // '\005'
		case 7: // '\007'
		case 9: // '\t'
		case 10: // '\n'
			// The countdown runs only online or with optionFlags[4]. Example: duration 36000 and
			// 9000 ms gone give a divisor of 100 and an arcAngle of -90. At timeout, layoutPending
			// lets it force state 0 only once.
			if(gameHost.isOnline() || PokerGameScreen.optionFlags[4])
				if(timeNow - startTime < duration)
					arcAngle = -(int)((timeNow - startTime) / (duration / 360L));
				else if(layoutPending)
				{
					layoutPending = false;
					setState(0);
					requestRepaint();
					return;
				}
			if(state == 9 && selectedTextWidth > 130)
			{
				// Scrolls left at 50 pixels per second; 40 ms moves 2 pixels. Once the text has
				// fully left the window, it restarts from the right at 130.
				textOffsetX = (int)((long)textOffsetX - (elapsed * 50L) / 1000L);
				if(Math.abs(textOffsetX) > selectedTextWidth)
					textOffsetX = 130;
			}
			break;
		}
	}

	public final void requestRepaint()
	{
		needsRepaint = true;
	}

	/**
	 * Each option 0..9 maps to an enabled or a disabled label; any other option returns null.
	 */
	public static final StringBuffer getOptionLabel(int option, boolean enabled)
	{
		switch(option)
		{
		case 0: // '\0'
			if(enabled)
				return StringTable.tableTexts[22];
			else
				return StringTable.tableTexts[32];

		case 1: // '\001'
			if(enabled)
				return StringTable.tableTexts[23];
			else
				return StringTable.tableTexts[35];

		case 2: // '\002'
			if(enabled)
				return StringTable.tableTexts[28];
			else
				return StringTable.tableTexts[40];

		case 3: // '\003'
			if(enabled)
				return StringTable.tableTexts[27];
			else
				return StringTable.tableTexts[39];

		case 4: // '\004'
			if(enabled)
				return StringTable.tableTexts[25];
			else
				return StringTable.tableTexts[37];

		case 5: // '\005'
			if(enabled)
				return StringTable.tableTexts[19];
			else
				return StringTable.tableTexts[29];

		case 6: // '\006'
			if(enabled)
				return StringTable.tableTexts[21];
			else
				return StringTable.tableTexts[31];

		case 7: // '\007'
			if(enabled)
				return StringTable.tableTexts[20];
			else
				return StringTable.tableTexts[30];

		case 8: // '\b'
			if(enabled)
				return StringTable.tableTexts[26];
			else
				return StringTable.tableTexts[38];

		case 9: // '\t'
			if(enabled)
				return StringTable.tableTexts[24];
			else
				return StringTable.tableTexts[36];
		}
		return null;
	}

	public final void showPendingState()
	{
		setState(8);
	}

	public abstract void paintContent();

	/**
	 * Text is centred on x 120; the secondary font is drawn 3 pixels lower.
	 */
	public final void drawText(StringBuffer text, int y, boolean secondary)
	{
		if(secondary)
			PokerGameScreen.microFont.drawText(text, false, 120, y + 3, 17, graphics);
		else
			textRenderer.drawText(text, false, 120, y, 17, graphics);
	}

	/**
	 * Drawn only when the pot is positive. The label is centred and moved 8 pixels left, and the
	 * amount follows it after one space width, on the bottom line.
	 */
	public final void drawCount()
	{
		if(gameState.getPot() > 0)
		{
			int potLabelX = 120 - textFont.getWidth(StringTable.tableTexts[106], false) / 2 - 8;
			int potY = 320 - textFont.getLineHeight() - 1;
			textFont.drawText(StringTable.tableTexts[106], false, potLabelX, potY, 20, graphics);
			int potX = potLabelX + textFont.getCharWidth(' ', false);
			potX += textFont.getWidth(StringTable.tableTexts[106], false);
			DisplayMode.drawCount(gameState.getPot(), false, potX, potY, 20, textFont, graphics);
		}
	}

	public final void clearToggled()
	{
		toggled = false;
	}

	public final void setCanCheck(boolean flag)
	{
		canCheck = flag;
		requestRepaint();
	}

	/**
	 * The label depends on canCheck, and icon frame 4 or 3 shows toggled, placed just left of the
	 * label.
	 */
	public final void drawToggleButton()
	{
		graphics.setColor(PokerGameScreen.colors[15]);
		graphics.fillRect(63, 292, 115, 28);
		graphics.setColor(PokerGameScreen.colors[14]);
		graphics.drawRect(63, 292, 115, 28);
		if(canCheck)
			textFont.drawText(StringTable.tableTexts[6], false, 82, 304, 20, graphics);
		else
			textFont.drawText(StringTable.tableTexts[14], false, 82, 304, 20, graphics);
		if(toggled)
			menuIcons.frameIndex = 4;
		else
			menuIcons.frameIndex = 3;
		menuIcons.drawFrame(82 - menuIcons.getFrameWidth() - 2, 303, graphics);
	}

	/**
	 * The right hint starts from menuVisible, and some states override it. Both hints are drawn on
	 * the bottom line, the right one at x 238 and the left one at x 3.
	 */
	public final void drawHints()
	{
		int hintX = 0;
		int hintY = 0;
		StringBuffer rightHint = null;
		if(gameHost.menuVisible)
			rightHint = StringTable.tableTexts[97];
		switch(state)
		{
		case 2: // '\002'
			rightHint = StringTable.uiTexts[1];
			break;

		case 4: // '\004'
			if((gameState.roundPhase == 1 || gameState.roundPhase == 2) && cursor == 0 && ValueInput.getInstance().getMode() == ValueInput.VALUE_SPRITES)
				rightHint = StringTable.tableTexts[110];
			break;

		case 7: // '\007'
			rightHint = StringTable.uiTexts[1];
			break;

		case 8: // '\b'
			if(!gameHost.menuVisible)
				rightHint = StringTable.tableTexts[98];
			break;

		case 9: // '\t'
			rightHint = StringTable.uiTexts[1];
			break;

		case 11: // '\013'
			rightHint = StringTable.uiTexts[1];
			break;

		case 12: // '\f'
			rightHint = StringTable.tableTexts[111];
			break;
		}
		if(rightHint != null)
			textRenderer.drawText(rightHint, true, 238, 319, 40, graphics);
		StringBuffer leftHint;
		switch(state)
		{
		case 2: // '\002'
			leftHint = StringTable.tableTexts[113];
			break;

		case 7: // '\007'
			leftHint = StringTable.uiTexts[95];
			break;

		case 9: // '\t'
			leftHint = StringTable.tableTexts[112];
			break;

		default:
			if(gameHost.menuVisible)
				leftHint = StringTable.uiTexts[95];
			else
				leftHint = StringTable.uiTexts[57];
			break;
		}
		if(leftHint != null)
			textRenderer.drawText(leftHint, true, 3, 319, 36, graphics);
	}

	/**
	 * The current clip is saved, then narrowed to a 130-pixel window at x 55 so the scrolling text
	 * is cut at its edges. The clip is restored before the arrows are drawn, so the arrows and
	 * later drawing are not clipped.
	 */
	public final void drawSelectedText(int offsetY)
	{
		graphics.setColor(PokerGameScreen.colors[0]);
		textFont.drawText(StringTable.tableTexts[4], false, 120, offsetY + Math.max(0, 10 - textFont.height / 2), 17, graphics);
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		byte arrowPadding = 0;
		graphics.clipRect(120 - 65 + arrowPadding, offsetY + 21 - 2, 130, textFont.getLineHeight());
		textFont.drawText(selectedText, true, 120 - 65 + arrowPadding + textOffsetX, offsetY + 21 - 2, 20, graphics);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		arrowIcons.frameIndex = 10;
		int arrowHeight = arrowIcons.getFrameHeight();
		int arrowWidth = arrowIcons.getFrameWidth();
		arrowIcons.drawFrame(55 - arrowWidth, offsetY + 21 + textFont.getLineHeight() / 2 - arrowHeight / 2 - 2, graphics);
		arrowIcons.frameIndex = 11;
		arrowIcons.drawFrame(185, offsetY + 21 + textFont.getLineHeight() / 2 - arrowHeight / 2 - 2, graphics);
	}

	/**
	 * Draws the menu background, a 55-pixel icon column and the highlight. With 2 rows, row 0 is
	 * missing, so the highlight is drawn at cursor - 1.
	 */
	public final void drawMenu(int y)
	{
		graphics.setColor(PokerGameScreen.colors[16]);
		graphics.fillRect(menuX, menuY, 115, menuHeight);
		graphics.setColor(PokerGameScreen.colors[15]);
		graphics.fillRect(menuX, menuY, 55, menuHeight);
		
		graphics.setColor(PokerGameScreen.colors[17]);
		
		if(rowCount == 3)
		{
			graphics.fillRect(menuX, menuY + 14 * cursor, 115, 14);
		}
		else
		{
			graphics.fillRect(menuX, menuY + 14 * (cursor-1), 115, 14);
		}
		
		graphics.setColor(PokerGameScreen.colors[14]);
		graphics.drawRect(menuX, menuY, 115, menuHeight);
		graphics.drawRect(menuX, menuY + 14, 115, 14);
		// The top amount row exists only in the three-row layout. It shows minValue in phase 0,
		// the live slider when highlighted, the slider's value otherwise, or tableTexts[1] when
		// minValue reaches the stack.
		if(minValue > 0 && currentValue < limit)
		{
			if(currentValue == 0)
			{
				menuIcons.frameIndex = 42;
				menuIcons.drawFrame(menuX + 4, menuY + (14 - menuIcons.getFrameHeight() >> 1) + 2, graphics);
			}
			else
			{
				menuIcons.frameIndex = 40;
				menuIcons.drawFrame(menuX + 4, menuY + (14 - menuIcons.getFrameHeight() >> 1) + 2, graphics);
			}
			if(minValue < limit)
				if(gameState.roundPhase == 0)
					DisplayMode.drawCount(minValue, true, menuX + 55 + 5, menuY + 2, 20, textRenderer, graphics);
				else if(cursor == 0)
					ValueInput.paint(graphics);
				else
					DisplayMode.drawCount(ValueInput.finishAndGetValue(), true, menuX + 55 + 5, menuY + 2, 20, textRenderer, graphics);
			else
				textRenderer.drawText(StringTable.tableTexts[1], false, menuX + 55 + 5, menuY + 2, 20, graphics);
		}
		// The currentValue row is always second to last, at 14 * (rowCount - 2); its amount shows
		// only when currentValue is positive.
		if(currentValue == 0)
		{
			menuIcons.frameIndex = 39;
			menuIcons.drawFrame(menuX + 4, menuY + (14 - menuIcons.getFrameHeight() >> 1) + 14 * (rowCount - 2) + 2, graphics);
		}
		else
		{
			menuIcons.frameIndex = 41;
			menuIcons.drawFrame(menuX + 4, menuY + (14 - menuIcons.getFrameHeight() >> 1) + 14 * (rowCount - 2) + 2, graphics);
		}
		if(currentValue > 0)
			if(currentValue < limit)
				DisplayMode.drawCount(currentValue, true, menuX + 55 + 5, menuY + (14 - menuIcons.getFrameHeight() >> 1) + 14 * (rowCount - 2), 20, textRenderer,
								graphics);
			else
				textRenderer.drawText(StringTable.tableTexts[1], false, menuX + 55 + 5, menuY + (14 - menuIcons.getFrameHeight() >> 1) + 14 * (rowCount - 2), 20,
								graphics);
		// The last row's icon is always at 14 * (rowCount - 1).
		menuIcons.frameIndex = 31;
		menuIcons.drawFrame(menuX + 4, menuY + (14 - menuIcons.getFrameHeight() >> 1) + 14 * (rowCount - 1) + 2, graphics);
	}

	/**
	 * The full backdrop circle shows only while the display is active. The sweep starts at 90
	 * degrees (the top), and a negative arcAngle grows it clockwise under MIDP's fillArc rules;
	 * both are inset 2 pixels inside icon frame 6.
	 */
	public final void drawProgressArc(int x, int y)
	{
		menuIcons.frameIndex = 6;
		if(DisplayMode.getState() == DisplayMode.STATE_ACTIVE)
		{
			graphics.setColor(PokerGameScreen.colors[2]);
			graphics.fillArc(x + 2, y + 2, menuIcons.getFrameWidth() - 4, menuIcons.getFrameHeight() - 4, 0, 360);
		}
		graphics.setColor(PokerGameScreen.colors[19]);
		graphics.fillArc(x + 2, y + 2, menuIcons.getFrameWidth() - 4, menuIcons.getFrameHeight() - 4, 90, arcAngle);
		menuIcons.drawFrame(x, y, graphics);
	}

	/**
	 * True for states 4, 5, 7 and 9, the ones that show a countdown or picker.
	 */
	public final boolean isInActiveState()
	{
		if(state != 5 && state != 4 && state != 7 && state != 9)
			return false;
		else
			return true;
	}

	/**
	 * The caption depends on whether the seat is still in the hand; the answer is handled at the
	 * start of onKeyEvent.
	 */
	public final void showConfirmDialog()
	{
		if(gameState.isInHand(gameState.mySeat))
			confirmDialog.setCaption(StringTable.tableTexts[67]);
		else
			confirmDialog.setCaption(StringTable.tableTexts[66]);
		DisplayHolder.getInstance().currentScreen.setDialog(confirmDialog);
	}

	public final void confirmExit(boolean confirmed)
	{
		// Only an offline, confirmed exit can start the table. With option 5 off and at least two
		// players still in the hand, an alert is shown first and state 17 waits for the answer.
		if(!gameHost.isOnline() && confirmed)
			if(!PokerGameScreen.optionFlags[5] && ((GameCanvas) gameHost).getInHandCount() >= 2)
			{
				alertDialog.setCaption(StringTable.tableTexts[13]);
				DisplayHolder.getInstance().currentScreen.setDialog(alertDialog);
				confirmShown = true;
				setState(17);
			}
			else
			{
				((GameCanvas) gameHost).startTable();
				setState(0);
			}
		else
			setState(0);
	}

	/**
	 * Clears the overlay only when confirmExit opened the alert, then always resets the flag.
	 */
	public final void closeAlert()
	{
		if(confirmShown)
			DisplayHolder.getInstance().currentScreen.setDialog(null);
		confirmShown = false;
	}
}
