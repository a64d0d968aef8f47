/*
 * Runs a screen state machine over an ItemModel and paints the shared parts of the screen.
 * bindModel picks the starting state from the model. changeState applies each state's entry
 * action, such as a message, a popup or the amount dialog. handleInput (in-screen keys) and
 * onSoftKey (softkeys and popups) move between states and call back into the Controller host.
 * update runs each frame: it expires timed messages, drives the countdown sweep, scrolls the entry
 * name and sets frameReady. The draw helpers use the static fonts stored by bindAssets, and
 * bindModel must run before any method that reads model.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class BaseScreen {

    /**
     * Screen states held in state and switched on by changeState, handleInput, onSoftKey, update
     * and drawHints. changeState never stores STATE_BACK itself; it swaps it for returnMode, which
     * is never STATE_BACK.
     */
    public static final int
        STATE_MAIN              = 0,
        STATE_WAIT              = 1,
        STATE_CONFIRM           = 2,
        STATE_QUEUE_CONFIRM     = 3,
        STATE_STACK             = 4,
        STATE_PROGRESS          = 5,
        STATE_DL_CONFIRM        = 6,
        STATE_PENDING           = 7,
        STATE_SHOW_CONFIRM      = 8,
        STATE_RESULT            = 9,
        STATE_END               = 10,
        STATE_PRESET            = 11,
        STATE_OK_ONLY           = 12,
        STATE_WARNING           = 13,
        STATE_RATING            = 14,
        STATE_CONTENT_ERROR     = 15,
        STATE_BACK              = 16,
        STATE_NEEDS_RATING      = 17,
        STATE_MESSAGE           = 18,
        STATE_QUIT_DIALOG       = 19;

    public Graphics graphics;
    public Controller host;
    public int itemCount;
    public int state;
    /**
     * State that was current before the last change made by changeState. The MAIN, WAIT and
     * MESSAGE entry actions read it to fall back to that state.
     */
    private int previousState;
    /**
     * Start time and length of the countdown set by resetAnimation. update turns the time elapsed
     * since lastTickMs into sweepAngle.
     */
    private long lastTickMs;
    private long timeLimitMs;
    public ItemModel model;

    /**
     * Name of the entry at selectedIndex, drawn in the title bar; loadCurrentText rebuilds it.
     */
    private StringBuffer currentText;
    /**
     * Formatted prompt for the amount dialog, rebuilt each time STATE_QUEUE_CONFIRM is entered.
     */
    private StringBuffer pendingText;

    /**
     * Index into App.entries; advanceIndex moves it and skips null or empty entries.
     */
    private int selectedIndex = 0;
    /**
     * Pixel width of currentText, measured by loadCurrentText; above 130 it turns on scrolling in
     * update.
     */
    private int textWidth;
    /**
     * Left offset of currentText inside the 130-pixel title box: centred when it fits, scrolled
     * left by update when it does not.
     */
    private int textX;
    /**
     * Arc angle for drawProgressRing, from 0 down toward -360. A negative fillArc angle sweeps
     * clockwise.
     */
    public int sweepAngle;

    /**
     * Wrapped copy of the last text passed to showMessageFor. It is replaced even when changeState
     * keeps the previous state.
     */
    public StringBuffer messageText;
    /**
     * Wrapped notice text built on entry to STATE_PRESET.
     */
    public StringBuffer messageBuffer;
    private StringBuffer scratch;

    public  StringBuffer titleText;

    /**
     * Value given to showProgress, handed to host.selectValue when -6 is pressed in
     * STATE_PROGRESS.
     */
    private int progressValue;

    /**
     * Shared popups created once in the constructor; each state that shows one replaces its text
     * first.
     */
    private AlertDialog alertScreen;
    private DetailDialog detailScreen;

    /**
     * Set by input, state changes and animated states; update consumes it and skips the frame
     * while it is false.
     */
    public boolean needsRedraw;

    public static Image icons;
    private int menuX;
    private int menuY;

    /**
     * Image strips whose public frame field picks the sprite before each paint call, so every draw
     * sets frame first.
     */
    public static ImageStrip fontLarge;
    public static ImageStrip fontSmall;
    public static BitmapFont fontMetrics;
    /**
     * Taken from App.font when the class is initialised; bindAssets does not replace it.
     */
    public static BitmapFont textPainter = App.font;
    /**
     * Selector panel height: 13 pixels per row times itemCount.
     */
    public int menuHeight;
    /**
     * Selector row under the cursor. Row 0 is the value row (only when itemCount is 3), row 1 the
     * option row and row 2 the last row. With two rows it only moves between 1 and 2.
     */
    private int cursorPos;

    /**
     * Time of the previous update call, used for the scroll step dtMs.
     */
    private long lastFrameMs;
    /**
     * True from resetAnimation until the countdown runs out once, so the timeout changes state
     * only once.
     */
    private boolean animating;

    /**
     * Largest selectable amount passed to setupSlider. It is the value sent for row 0 when
     * model.sliderType is 0.
     */
    public int sliderLimit;
    /**
     * Whether the side arrow is shown; drawHints shows the default left hint only while it is
     * false.
     */
    public boolean showArrow;
    public int selectedOption;
    /**
     * Count available for the current item, read in setupSlider and compared with selectedOption
     * to decide whether the value row exists.
     */
    private int totalCount; //availableDownload

    // state to return to
    public int returnMode;
    private int savedIndex;

    /**
     * Highest tick of the slider. setupSlider sets it to the available count when given a negative
     * value.
     */
    public int sliderStart;
    /**
     * Checkbox state flipped in STATE_RATING and drawn by drawButton.
     */
    public boolean toggleOn;
    /**
     * True only while onConfirm's quit popup is open, so closeDialog hides only a popup this
     * screen opened.
     */
    private boolean dialogShown;

    public boolean confirmed;

    /**
     * When false, changeState refuses to enter STATE_RATING.
     */
    public boolean backEnabled = true;

    /**
     * Amount dialog created on each entry to STATE_QUEUE_CONFIRM. It is null before the first
     * entry, and onSoftKey reads it in that state.
     */
    public AmountDialog subDialog;

    /**
     * Time after which update turns STATE_MESSAGE into STATE_MAIN.
     */
    public long messageDeadlineMs;
    /**
     * Set whenever something changed that needs drawing. This class only sets it and never clears
     * it.
     */
    public boolean frameReady;
    public int extraCount;

    /**
     * Stores the shared image and fonts in statics used by every instance. It must run before a
     * screen is built, because the constructor's loadCurrentText measures with fontMetrics.
     */
    public static final void bindAssets(Image sharedIcons, ImageStrip sharedLarge, ImageStrip sharedSmall, BitmapFont sharedMetrics, BitmapFont sharedPainter, Sprite sideArrow) {
        icons = sharedIcons;
        fontLarge = sharedLarge;
        fontSmall = sharedSmall;
        fontMetrics = sharedMetrics;
    }

    public BaseScreen(Controller host0, Graphics g) {
        new Vector();
        new Integer(0);
        returnMode = STATE_MAIN;
        animating = false;
        showArrow = false;
        // Cursor starts on the last selector row.
        cursorPos = 2;

        graphics = g;
        host = host0;
        lastTickMs = 0;
        timeLimitMs = 0;
        messageText = new StringBuffer(100);
        progressValue = 0;
        messageBuffer = new StringBuffer(100);
        scratch = new StringBuffer(20);
        scratch.setLength(0);

        selectedIndex = 0;
        // Requires App.entries[0] to be non-null, since selectedIndex starts at 0 and the entry is
        // turned into a string.
        loadCurrentText();
        titleText = Texts.messages[118];
        // Wraps the title to the 240-pixel screen width.
        textPainter.wrap(titleText, 240);

        // Shared alert popup reused by the PROGRESS, DL_CONFIRM, END and NEEDS_RATING states and
        // by the quit prompt in onConfirm.
        alertScreen = new AlertDialog(0, 220, 240, 100, 5, App.colors[7], App.colors[8], App.font, graphics);
        ((Dialog) alertScreen).owner = host;
        alertScreen.leftLabel = Texts.commands[139];
        alertScreen.rightLabel = Texts.commands[134];

        // Details popup opened by openDetails. onSoftKey recognises it by comparing the popup's
        // content with this instance.
        detailScreen = new DetailDialog(0, 220, 240, 100, 5, App.colors[7], App.colors[8], App.font, graphics, this);
        ((Dialog) detailScreen).owner = host;
        detailScreen.leftLabel = Texts.commands[139];
        detailScreen.rightLabel = Texts.commands[134];
        detailScreen.setText(Texts.messages[66]);
    }

    /**
     * Chooses the first state from the model. A fresh screen already has state 0 (STATE_MAIN), so
     * changeState(STATE_MAIN) here returns at once with no entry action.
     */
    public final void bindModel(ItemModel dc) {
        model = dc;
        // check if last selected item is locked
        int idx = model.current;
        if (idx != -1) {
            // A locked current item goes straight to the main state.
            if (model.isLocked(idx)) {
                changeState(STATE_MAIN);
            } else {
                // In limited mode an unregistered model shows the notice once, only while
                // App.noticeShown is false, then stays in main.
                if (model.registered == false && UiUtil.getMode() == UiUtil.limitedMode) {
                    if (App.getInstance().noticeShown == false) {
                        host.showNotice(idx);
                    }
                    changeState(STATE_MAIN);
                } else {
                    // Nothing left for an unlocked item, so the amount dialog is opened through
                    // STATE_QUEUE_CONFIRM.
                    if (model.getAvailable(idx) == 0 && model.isLocked(idx) == false) {
                        changeState(STATE_QUEUE_CONFIRM);
                    } else {
                        // Once the download question has been answered, the item goes to
                        // STATE_SHOW_CONFIRM; otherwise the question is asked first.
                        if (App.getInstance().downloadAsked) {
                            if (model.isLocked(idx) == false) {
                                showConfirm();
                            }
                        } else {
                            changeState(STATE_DL_CONFIRM);
                        }
                    }

                }
            }
        } else {
            // With no current item, a count above the limit or an expired model shows the preset
            // notice. Otherwise limited mode asks for a rating and other modes confirm.
            if (model.count > model.limit) {
                changeState(STATE_PRESET);
            } else if (model.isExpired()) {
                changeState(STATE_PRESET);
            } else {
                if (UiUtil.getMode() == UiUtil.limitedMode) {
                    changeState(STATE_NEEDS_RATING);
                } else {
                    changeState(STATE_CONFIRM);
                }
            }
        }

        // Falls back to the limit rounded down to hundreds when the stored position is unset or
        // too large; limit 250 gives 200 and limit 99 gives 0.
        savedIndex = model.position;
        if (savedIndex == -1 || savedIndex > model.limit) {
            savedIndex = (model.limit / 100)*100;
        }
    }

    /**
     * Builds slider ticks from min(sliderLimit, available) in steps of model.step, ending with
     * sliderStart. With available 10, limit 50, step 10 and start 35, numticks is 25/10+1 = 3.
     * Then 10+20 < 35 adds one, and the ticks are 10, 20, 30, 35. model.step must be positive, or
     * the division fails.
     */
    private void drawTicks(int x0, int y0) {
        // builds the slider ticks from the available count up to the slider start
        Slider.setFont(textPainter);
        int i;
        int tick = model.step;
        int avail = model.getAvailable(model.current);
        int sliderLast;
        if (sliderLimit > avail) {
            sliderLast = avail;
        } else {
            sliderLast = sliderLimit;
        }
        int numticks;
        // When sliderStart is not above sliderLast, the array holds only sliderStart.
        if (sliderStart > sliderLast) {
            numticks = (sliderStart - sliderLast) / tick;
            numticks += 1;
        } else {
            numticks = 1;
        }
        // Adds a slot for sliderStart when it falls between two steps rather than on one.
        if ((sliderLast + (tick * (numticks - 1))) < sliderStart) {
            numticks += 1;
        }
        int[] tickArray = new int[numticks];
        int k = 0;
        for (i = sliderLast; i < sliderStart; i = i + tick) {
            tickArray[k++] = i;
        }
        tickArray[k] = sliderStart;
        Slider.setTicks(tickArray, sliderLimit, x0 + 1 + 3 + 52, y0 + 3, 64 - 5, 9, App.colors[17], App.colors[1], App.colors[17]);

        // Leaves the slider inactive. handleNavigation and its '3' key shortcut switch it to state
        // 1 when entering STATE_PENDING.
        Slider.setState(0);
    }

    /**
     * Also resets lastFrameMs, so the next update measures dtMs from now and the title text does
     * not jump by the time spent idle.
     */
    public final void requestRedrawTimed() {
        needsRedraw = true;
        lastFrameMs = System.currentTimeMillis();
    }

    /**
     * Moves to state0 and runs its entry action. Some entry actions fall back to previousState or
     * call changeState again, so the final state can differ from state0.
     */
    public final void changeState(int state0) {
        // Re-entering the current state does nothing, so a state's popup is shown again only after
        // leaving that state.
        if (state == state0) {
            return;
        }

        // STATE_BACK writes the target into state before the RESULT check below. That check
        // therefore does not block it, and previousState ends up equal to the new state; it is the
        // only request that can leave STATE_RESULT.
        if (state0 == STATE_BACK) {
            state0 = returnMode;
            state = state0;
            showArrow = false;
        } else if (state0 == STATE_RATING) {
            // STATE_RATING is refused in STATE_OK_ONLY, with nothing available, in RESULT when
            // returning to OK_ONLY, while the model is busy and when backEnabled is false.
            if (state == STATE_OK_ONLY) {
                return;
            }

            if (model.getAvailable(model.current) == 0) {
                return;
            }

            if (state == STATE_RESULT && returnMode == STATE_OK_ONLY) {
                return;
            }
            if (model.isBusy()){
                return;
            }
            if (backEnabled == false) {
                return;
            }
            // save the current mode
            returnMode = state0;
        } else if (state0 != STATE_RESULT) {
            // Every target except RESULT becomes the return state, even when the RESULT check
            // below then keeps the screen where it is.
            returnMode = state0;
        }

        // STATE_RESULT is sticky; only the STATE_BACK path above gets past this.
        if (state == STATE_RESULT) {
            return;
        }

        needsRedraw = true;

        previousState = state;
        state = state0;
        switch (state) {
            case STATE_CONFIRM:
                // showMessage calls changeState(STATE_WAIT). The WAIT case sees previousState
                // CONFIRM and switches back, so this only loads messageText and the screen stays
                // in CONFIRM, with returnMode left at WAIT.
                showMessage(Texts.messages[99]);
                showArrow = true;
                return;
            case STATE_MAIN:
                toggleOn = false;
                showArrow = false;
                // Leaving WARNING for MAIN is undone while the current item is unlocked.
                if (previousState == STATE_WARNING) {
                    // stay in the warning state while the item is not locked
                    if (isItemLocked() == false) {
                        state = previousState;
                        return;
                    }
                }
                break;

            case STATE_MESSAGE:
            case STATE_WAIT:
                // A message requested from WARNING, CONFIRM or PRESET keeps that state;
                // showMessageFor still replaces the text.
                if (previousState == STATE_WARNING || previousState == STATE_CONFIRM || previousState == STATE_PRESET) {
                    state = previousState;
                    return;
                }
                break;

            case STATE_PRESET:
                messageBuffer.setLength(0);
                // messages[94] is shown when the count exceeds the limit and messages[117] when
                // expired, or in limited mode otherwise. In other modes with neither condition the
                // buffer stays empty. Limited mode also refreshes the model.
                if (model.count > model.limit) {
                    if (UiUtil.getMode() == UiUtil.limitedMode) {
                        messageBuffer.append(Texts.messages[94].toString());
                        model.refresh();
                    } else {
                        messageBuffer.append(Texts.messages[94].toString());
                    }
                } else if (model.isExpired()) {
                    messageBuffer.append(Texts.messages[117].toString());
                    if (UiUtil.getMode() == UiUtil.limitedMode) {
                        model.refresh();
                    }
                } else {
                    if (UiUtil.getMode() == UiUtil.limitedMode) {
                        messageBuffer.append(Texts.messages[117].toString());
                        model.refresh();
                    }
                }
                textPainter.wrap(messageBuffer, 240);
                showArrow = true;

                return;
            case STATE_PENDING:
                return;
            case STATE_RESULT:
                showArrow = true;
                return;
            case STATE_STACK:
                break;
            case STATE_PROGRESS:
                alertScreen.setText(Texts.messages[101]);
                Screens.getInstance().popup.show(alertScreen);
                return;
            case STATE_OK_ONLY:
                return;
            // The alert appears only when the model cannot continue; otherwise nothing is shown,
            // and onSoftKey still handles -6 and -7 in this state.
            case STATE_DL_CONFIRM:
                if (canContinue() == false) {
                    alertScreen.setText(Texts.messages[104]);
                    Screens.getInstance().popup.show(alertScreen);
                    return;
                }
                break;
            case STATE_QUEUE_CONFIRM:
                // Used amount is position minus available, clamped to 0..limit. Position 120,
                // available 30 and limit 100 give 90; position 250, available 0 and limit 200 give
                // 200.
                int available = model.getAvailable(model.current);
                int used = model.position - available;
                if (used < 0) {
                    used = 0;
                }
                if (used > model.limit) {
                    used = model.limit;
                }

                // With nothing available the prompt shows limit, count and used, and the range
                // starts at model.count; otherwise it shows limit, available and used, starting at
                // 0.
                if (available == 0) {
                    pendingText = BitmapFont.format(Texts.messages[108], new StringBuffer[]{App.formatNumber(model.limit), App.formatNumber(model.count), App.formatNumber(used)});
                } else {
                    pendingText = BitmapFont.format(Texts.messages[0], new StringBuffer[]{App.formatNumber(model.limit), App.formatNumber(available), App.formatNumber(used)});
                }
                // A new dialog is built on each entry, so no slider or mode state carries over
                // from the last time.
                subDialog = new AmountDialog(0, 220, 240, 100, 5, App.colors[7], App.colors[8], App.colors[17], App.colors[18], textPainter, graphics);
                subDialog.setText(pendingText);
                if (available == 0) {
                    subDialog.setRange(model.count, used);
                } else {
                    subDialog.setRange(0, used);
                }
                ((Dialog) subDialog).owner = host;
                // Unlike the alerts, this dialog is pushed through the host rather than shown on
                // the popup layer.
                host.pushDialog(subDialog);
                showArrow = false;
                return;
            case STATE_END:
                alertScreen.setText(Texts.messages[7]);
                Screens.getInstance().popup.show(alertScreen);
                return;

            case STATE_WARNING:
                return;
            case STATE_CONTENT_ERROR:
                // Runs a nested change to MAIN with previousState set to CONTENT_ERROR, so this
                // state never lasts.
                changeState(STATE_MAIN);
                break;

            case STATE_QUIT_DIALOG:
                return;
            case STATE_RATING:
                return;
            case STATE_NEEDS_RATING:
                alertScreen.setText(Texts.messages[109]);
                Screens.getInstance().popup.show(alertScreen);
                // Tells the application that the rating prompt was shown.
                App.getInstance().onPromptShown();

                return;
        }
    }

    /**
     * Returns false when no item is current (index -1).
     */
    public final boolean isItemLocked() {
        boolean val;
        int idx = model.current;
        if (idx != -1) {
            val = model.isLocked(idx);
        } else {
            val = false;
        }

        return val;
    }

    public final boolean canContinue() {
        if (model.canContinue()) {

            return true;
        }

        return false;
    }

    /**
     * A zero timeout enters STATE_WAIT with no end. Any other timeout sets a deadline, for example
     * now + 3000 ms, after which update switches STATE_MESSAGE to STATE_MAIN.
     */
    public final void showMessageFor(StringBuffer sb, long timeout) {
        if (timeout == 0) {
            changeState(STATE_WAIT);
        } else {
            messageDeadlineMs = System.currentTimeMillis() + timeout;
            changeState(STATE_MESSAGE);
        }
        messageText.setLength(0);
        messageText.append(sb.toString());
        textPainter.wrap(messageText, 240);
    }

    public final void showMessage(StringBuffer sb) {
        showMessageFor(sb, 0);
    }

    /**
     * Enters STATE_STACK, restarts the countdown and lays out the selector. The fields are set
     * even when changeState refuses the change, as in STATE_RESULT.
     */
    public final void setupSlider(int current, int maxSelectable, int fileb) {
        changeState(STATE_STACK);
        resetAnimation();

        selectedOption = current;
        sliderLimit = maxSelectable;
        sliderStart = fileb;
        cursorPos = 2;

        // Cursor starts on the last row when an option is already selected, else on the option
        // row.
        if (selectedOption > 0) {
            cursorPos = 2;
        } else {
            cursorPos = 1;
        }
        if (sliderStart < 0) {
            sliderStart = model.getAvailable(model.current);
        }
        totalCount = model.getAvailable(model.current);
        // A third, value row is added only when sliderLimit is positive and selectedOption is
        // below the available count.
        if (sliderLimit > 0 && selectedOption < totalCount) {
            itemCount = 3;
        } else {
            itemCount = 2;
        }
        menuHeight = itemCount * 13;

        menuX = 63;
        // The panel sits on the bottom of the 320-pixel screen; three rows give height 39 and y
        // 281.
        menuY = 320 - menuHeight;
        // Ticks are built only for the slider types; type 0 shows the fixed sliderLimit instead.
        if (model.sliderType != 0) {
            drawTicks(menuX, menuY);
        }
    }

    /**
     * The PROGRESS entry popup is shown before progressValue is stored. The value is read only
     * later, on -6 in onSoftKey.
     */
    public final void showProgress(int value) {
        changeState(STATE_PROGRESS);
        progressValue = value;
        resetAnimation();
    }

    private void resetAnimation() {
        animating = true;
        // The host gives the countdown length in milliseconds, which update divides into 360
        // steps.
        timeLimitMs = host.getAnimationTime();
        lastTickMs = System.currentTimeMillis();
        sweepAngle = 0;
    }

    public final void requestRedraw() {
        needsRedraw = true;
    }

    /**
     * Maps index 0 to 9 to a pair of texts, using the first of each pair when plural is true. Any
     * other index returns null, which callers must handle.
     */
    public static final StringBuffer getLabel(int idx, boolean plural) {
        switch (idx) {
            case 0: {
                if (plural) {
                    return Texts.messages[22];
                } else {
                    return Texts.messages[32];
                }
            }
            case 1: {
                if (plural) {
                    return Texts.messages[23];
                } else {
                    return Texts.messages[35];
                }
            }
            case 2: {
                if (plural) {
                    return Texts.messages[28];
                } else {
                    return Texts.messages[40];
                }
            }
            case 3: {
                if (plural) {
                    return Texts.messages[27];
                } else {
                    return Texts.messages[39];
                }
            }
            case 4: {
                if (plural) {
                    return Texts.messages[25];
                } else {
                    return Texts.messages[37];
                }

            }
            case 5: {
                if (plural) {
                    return Texts.messages[19];
                } else {
                    return Texts.messages[29];
                }
            }
            case 6: {
                if (plural) {
                    return Texts.messages[21];
                } else {
                    return Texts.messages[31];
                }

            }
            case 7: {
                if (plural) {
                    return Texts.messages[20];
                } else {
                    return Texts.messages[30];
                }

            }
            case 8: {
                if (plural) {
                    return Texts.messages[26];
                } else {
                    return Texts.messages[38];
                }
            }
            case 9: {
                if (plural) {
                    return Texts.messages[24];
                } else {
                    return Texts.messages[36];
                }
            }
        }
        return null;
    }

    /**
     * Sends a key to the handler for the current state. Every key marks a redraw, even an
     * unhandled one, and states without a handler return false.
     */
    public final boolean handleInput(int keyCode) {
        boolean handled;

        needsRedraw = true;
        switch (state) {
            case STATE_STACK: {
                handled = handleNavigation(keyCode);
                break;
            }
            case STATE_PENDING: {
                handled = handleSelector(keyCode);
                break;
            }
            case STATE_SHOW_CONFIRM: {
                handled = handleCancel(keyCode);
                break;
            }
            case STATE_RESULT: {
                handled = handleListKey(keyCode);
                break;
            }
            case STATE_OK_ONLY: {
                handled = handleOkOnly(keyCode);
                break;
            }
            case STATE_RATING: {

                handled = handleToggle(keyCode);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    /**
     * Always returns false, whatever the key.
     */
    public final boolean ignoreKey(int keyCode) {
        return false;
    }

    /*
     * handles the softkeys
     * @param key
     */
    public final void onSoftKey(int key) {
        // The details popup catches -6 and -7 first and closes; -6 also applies App.detailFlag
        // through the host. The same key then still reaches the state switch below.
        if (((PopupLayer) Screens.getInstance().popup).content == detailScreen) {
            if (key == -6 || key == -7) {
                Screens.getInstance().popup.show(null);
                if (key == -6) {
                    if (App.getInstance().detailFlag) {
                        host.applyDetail(true);
                    } else {
                        host.applyDetail(false);
                    }
                }

                markFrameReady();
            }



        }



        switch (state) {
            case STATE_MESSAGE:
            case STATE_WAIT: {
                break;
            }

            case STATE_OK_ONLY: {
                break;
            }

            // -6 commits progressValue and -7 selects action 1, both returning to main. Any key
            // closes the popup, so another key leaves the screen in PROGRESS with no popup.
            case STATE_PROGRESS: {
                if (key == -6) {
                    host.selectValue(progressValue);
                    changeState(STATE_MAIN);

                } else if (key == -7) {
                    host.selectAction(1);
                    changeState(STATE_MAIN);
                }
                Screens.getInstance().popup.show(null);
                break;
            }
            // Either answer records the choice and sets downloadAsked, so later bindModel calls
            // skip this question and go to STATE_SHOW_CONFIRM.
            case STATE_DL_CONFIRM: {
                if (key == -6) {
                    host.setDownloadChoice(false);
                    changeState(STATE_WARNING);
                    App.getInstance().downloadAsked = true;
                    Screens.getInstance().popup.show(null);
                } else if (key == -7) {
                    host.setDownloadChoice(true);
                    changeState(STATE_WARNING);
                    App.getInstance().downloadAsked = true;
                    Screens.getInstance().popup.show(null);
                }
                break;
            }
            // The dialog has two modes. In mode 0 the fire key or 53 switches it to mode 1 for
            // slider editing, -6 requests the amount and -7 cancels. In mode 1, -7 goes back to
            // mode 0, and -6 or -5 request the amount, but only while the slider is within its
            // range; otherwise it is clamped first.
            case STATE_QUEUE_CONFIRM: {
                if (key != -5 && key != 53) {
                    if (key == -7) {
                        if (subDialog.getMode() == 1) {
                            if (Slider.getPosition() < Slider.getMin()) {
                                Slider.clampLow();
                            } else if (Slider.getPosition() > Slider.getMax()) {
                                Slider.clampHigh();
                            } else {
                                subDialog.rightLabel = Texts.commands[6];
                                subDialog.setMode(0);
                            }
                        } else {
                            changeState(STATE_MAIN);
                            Screens.getInstance().popup.show(null);
                        }
                    } else if (key == -6) {
                        if (subDialog.getMode() == 1) {
                            if (Slider.getPosition() < Slider.getMin()) {
                                Slider.clampLow();
                            } else if (Slider.getPosition() > Slider.getMax()) {
                                Slider.clampHigh();
                            } else {
                                changeState(STATE_MAIN);
                                Screens.getInstance().popup.show(null);
                                // Requested amount is the available count plus the slider value;
                                // available 30 and slider 20 request 50.
                                host.requestAmount(model.getAvailable(model.current) + Slider.getValue());
                            }
                        } else {
                            changeState(STATE_MAIN);
                            Screens.getInstance().popup.show(null);
                            host.requestAmount(model.getAvailable(model.current) + Slider.getValue());
                        }
                    }
                } else if (subDialog.getMode() == 0) {
                    subDialog.rightLabel = Texts.commands[1];
                    subDialog.setMode(1);
                } else if (subDialog.getMode() == 1 && key == -5) {
                    if (Slider.getPosition() < Slider.getMin()) {
                        Slider.clampLow();
                    } else if (Slider.getPosition() > Slider.getMax()) {
                        Slider.clampHigh();
                    } else {
                        changeState(STATE_MAIN);
                        Screens.getInstance().popup.show(null);
                        host.requestAmount(model.getAvailable(model.current) + Slider.getValue());
                    }
                }
                // Every key also reaches the slider, including after the dialog was closed above.
                Slider.handleKey(key);
                break;
            }
            // -6 chooses action 1, returns to main and then runs onConfirm, which may open the
            // quit prompt. -7 goes back to the selector.
            case STATE_END: {
                if (key == -6) {
                    Screens.getInstance().popup.show(null);
                    host.selectAction(1);
                    itemCount = 0;
                    changeState(STATE_MAIN);
                    onConfirm(true);
                } else if (key == -7) {
                    Screens.getInstance().popup.show(null);
                    changeState(STATE_STACK);
                    // handleNavigation cleared itemCount when it entered END, so returning to
                    // STACK restores it with the same rule as setupSlider.
                    if (sliderLimit > 0 && selectedOption < totalCount) {
                        itemCount = 3;
                    } else {
                        itemCount = 2;
                    }
                }
                break;
            }
            case STATE_NEEDS_RATING: {
                if (key == -6) {
                    // Passes the answer on and closes the popup; the state is left unchanged here.
                    App.getInstance().acceptPrompt();
                } else if (key == -7) {
                    App.getInstance().declinePrompt();
                }
                Screens.getInstance().popup.show(null);
                break;
            }
            case STATE_CONTENT_ERROR: {
                break;
            }
            case STATE_QUIT_DIALOG: {
                // Both answers close the quit popup and return to main; only -6 finishes the host
                // first.
                if (key == -6) {
                    ((MainController) host).finish();
                    closeDialog();
                    changeState(STATE_MAIN);
                } else if (key == -7) {
                    closeDialog();
                    changeState(STATE_MAIN);
                }
                break;
            }
        }
    }

    /**
     * In STATE_RATING the fire key (-5) or 53 flips the checkbox that drawButton draws.
     */
    private boolean handleToggle(int keyCode) {
        if (keyCode == -5 || keyCode == 53) {
            toggleOn = !toggleOn;
            return true;
        }
        return false;
    }

    /**
     * In STATE_SHOW_CONFIRM only -7 is handled; it switches to WARNING before telling the host to
     * cancel.
     */
    private boolean handleCancel(int keyCode) {
        if (keyCode == -7) {
            changeState(STATE_WARNING);
            host.cancel();
            return true;
        }
        return false;
    }

    public final void showConfirm() {
        changeState(STATE_SHOW_CONFIRM);
    }

    /**
     * Handles keys while the slider is active in STATE_PENDING. -7 makes the slider inactive and
     * returns to the selector. -6 or -5 commit the slider value if it is in range, or clamp it and
     * stay. Every other key goes to the slider, so every key counts as handled.
     */
    public final boolean handleSelector(int keyCode) {

        switch (keyCode) {
            case -7: {
                Slider.setState(0);
                changeState(STATE_STACK);
                return true;
            }
            case -6:
            case -5: {
                int position = Slider.getPosition();
                if (position < Slider.getMin()) {
                    Slider.clampLow();
                    return true;
                } else if (position > Slider.getMax()) {
                    Slider.clampHigh();
                    return true;
                } else {
                    host.selectValue(Slider.getValue());
                    itemCount = 0;
                    changeState(STATE_MAIN);
                    return true;
                }
            }
        }
        Slider.handleKey(keyCode);
        return true;
    }

    /**
     * Handles keys on the selector panel in STATE_STACK. It returns true for the keys it knows,
     * even when nothing changes, and false for others.
     */
    public final boolean handleNavigation(int keyCode) {
        int count = itemCount;

        switch (keyCode) {
            case -5:
            case 53: {
                showArrow = false;
                // On the last row, nothing selected opens the END confirmation; otherwise action 1
                // is chosen and onConfirm runs. The option row chooses action 2, and the value row
                // sends sliderLimit (type 0) or the slider value.
                if (cursorPos == 2) {
                    if (selectedOption == 0) {
                        changeState(STATE_END);

                    } else {
                        host.selectAction(1);
                        onConfirm(true);
                    }
                    itemCount = 0;
                } else if (cursorPos == 1) {

                    host.selectAction(2);
                    itemCount = 0;
                    changeState(STATE_MAIN);
                } else if (cursorPos == 0) {
                    if (model.sliderType == 0) {
                        host.selectValue(sliderLimit);
                        itemCount = 0;
                        changeState(STATE_MAIN);
                    } else {
                        host.selectValue(Slider.getValue());
                        itemCount = 0;
                        changeState(STATE_MAIN);
                    }
                }

                return true;
            }
            case -2:
            case 56: {
                // Moving down stops at row 2 for both layouts.
                if (itemCount == 3) {
                    if (++cursorPos >= count) {
                        cursorPos = count - 1;
                    }
                }
                if (itemCount == 2) {
                    if (++cursorPos >= 2) {
                        cursorPos = 2;
                    }
                }

                // The side arrow shows only on the value row of a slider.
                if (cursorPos == 0 && model.sliderType != 0) {
                    showArrow = true;
                } else {
                    showArrow = false;
                }
                return true;
            }
            case -1:
            case 50: {
                // Moving up stops at row 0 with three rows and at row 1 with two, where there is
                // no value row.
                if (itemCount == 3) {
                    if (--cursorPos < 0) {
                        cursorPos = 0;
                    }
                }

                if (itemCount == 2) {
                    if (--cursorPos < 1) {
                        cursorPos = 1;
                    }
                }
                if (cursorPos == 0 && model.sliderType != 0) {
                    showArrow = true;
                } else {
                    showArrow = false;
                }


                return true;
            }
            case -7: {
                // On the value row of a slider with an empty editor, -7 activates the slider and
                // enters STATE_PENDING.
                if (model.sliderType == 1 || model.sliderType == 2) {
                    if (cursorPos == 0) {
                        if (Slider.getEditor().getLength() == 0) {
                            Slider.setState(1);
                            changeState(STATE_PENDING);
                        }
                    }
                }
                return true;
            }
            case -4:
            case 54: {
                // Left and right keys reach the slider only on its value row.
                if (model.sliderType == 1 || model.sliderType == 2) {
                    if (cursorPos == 0) {
                        Slider.handleKey(keyCode);
                    }
                }
                return true;
            }
            case -3:
            case 52: {
                if (model.sliderType == 1 || model.sliderType == 2) {
                    if (cursorPos == 0) {
                        Slider.handleKey(keyCode);
                    }
                }
                return true;
            }
            // The 1 key (49) is a shortcut for the option row's action.
            case 49: {
                host.selectAction(2);
                itemCount = 0;
                changeState(STATE_MAIN);
                return true;
            }
            // The 3 key (51) acts on the value row when there are three rows: type 0 sends
            // sliderLimit at once, and the slider types move the cursor there and activate the
            // slider.
            case 51: {
                if (model.sliderType == 0) {
                    if (itemCount == 3) {
                        host.selectValue(sliderLimit);
                        itemCount = 0;
                        changeState(STATE_MAIN);
                    }
                } else {
                    if (itemCount == 3) {
                        cursorPos = 0;
                        showArrow = true;
                        Slider.setState(1);
                        changeState(STATE_PENDING);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Steps selectedIndex left on -3, or right on any other key, wrapping at both ends and
     * skipping null or empty entries. With four entries, index 0 and -3 try index 3, then 2 if 3
     * is empty. The loop stops when it returns to the starting index, so a list with no other
     * entries leaves it unchanged.
     */
    private void advanceIndex(int keyCode) {
        int last = selectedIndex;
        boolean done = false;

        while (done == false) {
            if (keyCode == -3) {
                if (selectedIndex < 1) {
                    selectedIndex = App.entries.length - 1;
                } else {
                    selectedIndex--;
                }
            } else {
                if (selectedIndex < (App.entries.length - 1)) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
            }
            if (App.entries[selectedIndex] != null) {
                if (App.entries[selectedIndex].length() > 0) {
                    done = true;
                }
            }
            if (last == selectedIndex) {
                done = true;
            }
        }
    }

    /**
     * Handles keys in STATE_RESULT. -7 resets the host menu and leaves through STATE_BACK. The
     * select keys hand the current entry to the host as a String and as a StringBuffer and stay in
     * RESULT. -4 and -3 move between entries.
     */
    private boolean handleListKey(int keyCode) {

        switch (keyCode) {
            case -7: {
                host.menu.reset();
                changeState(STATE_BACK);
                requestRedraw();
                return true;
            }
            case -5:
            case 53:
            case -6: {
                host.selectName(App.entries[selectedIndex].toString());
                host.selectLabel(App.entries[selectedIndex]);
                return true;
            }
            case -4:
            case -3: {
                advanceIndex(keyCode);
                // Reloads the text so its width and scroll offset match the new entry.
                loadCurrentText();
                return true;
            }
        }

        return false;
    }

    /**
     * In STATE_OK_ONLY only -7 is handled; it acknowledges and returns to main.
     */
    private boolean handleOkOnly(int keyCode) {
        if (keyCode == -7) {
            host.acknowledge();
            changeState(STATE_MAIN);
            return true;
        }
        return false;
    }

    private void loadCurrentText() {
        currentText = new StringBuffer(App.entries[selectedIndex].toString());
        textWidth = fontMetrics.stringWidth(currentText, true);
        // Text wider than the 130-pixel box starts at the right edge, so update scrolls it in.
        // Narrower text is centred: width 50 gives x 40.
        if (textWidth > 130) {
            textX = 130;
        } else {
            textX = 65 - (textWidth / 2);
        }
    }

    /**
     * Runs once per frame. Animated states force a redraw, and a message past its deadline returns
     * to main. Nothing else happens unless a redraw is pending; in that case frameReady is set,
     * and the countdown and scrolling advance.
     */
    public final void update() {
        final long nowMs = System.currentTimeMillis();
        // dtMs is at least 1, even when two calls fall in the same millisecond.
        final long dtMs = Math.max(1, nowMs - lastFrameMs);
        lastFrameMs = nowMs;
        int currentState = state;
        final boolean animated = currentState == STATE_STACK
                || currentState == STATE_PENDING
                || currentState == STATE_RESULT
                || currentState == STATE_PROGRESS
                || currentState == STATE_END
                || currentState == STATE_QUEUE_CONFIRM
                || currentState == STATE_NEEDS_RATING;
        if (animated) {
            requestRedraw();
        } else if (currentState == STATE_MESSAGE && nowMs > messageDeadlineMs) {
            changeState(STATE_MAIN);
        }

        if (needsRedraw == false) {
            return;
        }
        needsRedraw = false;
        frameReady = true;

        switch (state) {
            case STATE_PENDING:
            case STATE_STACK:
            case STATE_PROGRESS:
            case STATE_RESULT:
            case STATE_END: {
                // The countdown runs only while the host is playing or App.flags[4] is set. With
                // 36000 ms and 9000 ms elapsed, the divisor is 100 and sweepAngle becomes -90.
                if (host.isPlaying() || App.flags[4]) {
                    if ((nowMs - lastTickMs) < timeLimitMs) {
                        sweepAngle = -((int) ((nowMs - lastTickMs) / (timeLimitMs / 360)));
                    } else {
                        // When time runs out, the change to main happens only on the first such
                        // frame. From RESULT, changeState refuses it, but animating is still
                        // cleared.
                        if (animating) {
                            animating = false;
                            changeState(STATE_MAIN);
                            markFrameReady();
                            return;
                        }
                    }
                }
                // scroll the entry text when it is wider than the box
                if (state == STATE_RESULT && textWidth > 130) {
                    // Scrolls left at 50 pixels per second; a 40 ms frame moves it 2 pixels. Once
                    // it has moved past its own width it starts again at the right edge.
                    textX -= ((dtMs * 50L) / 1000L);
                    if (Math.abs(textX) > textWidth) {
                        textX = 130;
                    }
                }
                break;
            }
        }
    }

    public final void markFrameReady() {
        frameReady = true;
    }

    /**
     * Implemented by each subclass to draw its screen; the helpers below paint the shared parts
     * with graphics.
     */
    public abstract void paintContent();

    public final void drawText(StringBuffer sb, int y, boolean bold) {
        // Bold text uses App.boldFont, moved 3 pixels down; both fonts centre the text on x 120.
        if (bold) {
            App.boldFont.drawString(sb, false, 240 / 2, y + 3,
                    Graphics.HCENTER | Graphics.TOP, graphics);
        } else {
            textPainter.drawString(
                    sb, false, 240 / 2, y, Graphics.HCENTER | Graphics.TOP, graphics);
        }
    }

    public final void drawFooter(StringBuffer sb) {
        textPainter.drawString(
                sb, false, 240 / 2, 284,
                Graphics.HCENTER
                | Graphics.VCENTER, graphics);
    }

    public final void drawCounter() {
        // Draws only when the model counter is positive. The prefix text is centred, then moved 8
        // pixels left; with a 60-pixel prefix it starts at 120 - 30 - 8 = 82. The number follows
        // after one space, on the bottom line.
        if (model.counter > 0) {
            int prefixW = fontMetrics.stringWidth(Texts.messages[107], false);
            int prefixX = (240 / 2) - (prefixW / 2) - 8;
            int y = 320 - fontMetrics.getHeight() - 1;
            fontMetrics.drawString(
                    Texts.messages[107], false, prefixX, y,
                    Graphics.TOP
                    | Graphics.LEFT,
                    graphics);
            int prefixSpaceW = fontMetrics.charWidth(' ', false);
            int numX = prefixX + prefixSpaceW;
            numX += fontMetrics.stringWidth(Texts.messages[107], false);

            UiUtil.drawNumber(model.counter, false, numX, y,
                    Graphics.TOP | Graphics.LEFT, fontMetrics, graphics);
        }
    }

    public final void clearToggle() {
        toggleOn = false;
    }

    /**
     * Also marks a frame ready, so the new button label is drawn.
     */
    public final void setConfirmed(boolean b) {
        confirmed = b;
        markFrameReady();
    }

    /**
     * Draws the bottom 115x26 button. Its label depends on confirmed, and checkbox frame 4 or 3 is
     * placed just left of the label.
     */
    public final void drawButton() {
        graphics.setColor(App.colors[15]);
        graphics.fillRect(63, 320 - 26, 115, 26);

        graphics.setColor(App.colors[14]);
        graphics.drawRect(63, 320 - 26, 115, 26);

        if (confirmed) {
            fontMetrics.drawString(Texts.messages[6], false, 82, 320 - 16, Graphics.TOP | Graphics.LEFT, graphics);
        } else {
            fontMetrics.drawString(Texts.messages[14], false, 82, 320 - 16, Graphics.TOP | Graphics.LEFT, graphics);
        }
        if (toggleOn) {
            fontSmall.frame = 4;
        } else {
            fontSmall.frame = 3;
        }
        fontSmall.paint(82 - fontSmall.getWidth() - 2, 320 - 17, graphics);
    }

    public final void drawHints() {
        int x = 0;
        int y = 0;

        // The right hint defaults to the loading text, and the states below replace it.
        // SHOW_CONFIRM sets its own text only when not loading.
        StringBuffer sb = null;
        if (host.loading) {
            sb = Texts.messages[97];
        }

        switch (state) {
            case STATE_CONFIRM: {
                sb = Texts.commands[1];
                break;
            }
            case STATE_STACK: {
                if (model.sliderType == 1 || model.sliderType == 2) {

                    if (cursorPos == 0) {
                        if (Slider.getEditor().getLength() == 0) {
                            sb = Texts.messages[112];
                        }
                    }
                }

                break;
            }
            case STATE_PENDING: {
                sb = Texts.commands[1];
                break;
            }
            case STATE_SHOW_CONFIRM: {
                if (!host.loading) {
                    sb = Texts.messages[98];
                }
                break;
            }
            case STATE_RESULT: {
                sb = Texts.commands[1];
                break;
            }
            case STATE_PRESET: {
                sb = Texts.commands[1];
                break;
            }
            case STATE_OK_ONLY: {
                sb = Texts.messages[113];
                break;
            }
            default: {
            }
        }

        if (sb != null) {
            textPainter.drawString(sb, true, 240 - 2, 320 - 1, Graphics.RIGHT | Graphics.BOTTOM, graphics);
        }
        sb = null;
        // The left hint is chosen per state. PRESET has none. Other unlisted states show the
        // loading text while loading, or else the default text while showArrow is false.
        switch (state) {
            case STATE_CONFIRM: {
                sb = Texts.messages[115];
                break;
            }
            case STATE_PENDING: {
                sb = Texts.commands[135];
                break;
            }
            case STATE_RESULT: {
                sb = Texts.messages[114];
                break;
            }
            case STATE_PRESET: {
                sb = null;
                break;
            }
            default: {
                if (host.loading) {
                    sb = Texts.commands[135];
                } else if (!showArrow) {
                    sb = Texts.commands[71];
                }
            }
        }

        if (sb != null) {
            textPainter.drawString(sb, true, 3, 320 - 1, Graphics.LEFT | Graphics.BOTTOM, graphics);
        }
    }

    /**
     * Draws the title, the scrolling entry name and its two arrows around the 240x320 centre.
     * fontHeight 15 gives iconY (320 + 15 - 19) / 2 = 158.
     */
    public final void drawTitleBar(int fontHeight) {
        int iconY = (320 + fontHeight - 19) / 2;
        fontMetrics.drawString(Texts.messages[4], false, 240 / 2, iconY - fontMetrics.getHeight(),
                Graphics.HCENTER | Graphics.TOP, graphics);
        // clipRect only narrows the clip, so the old clip is saved here and restored once the name
        // is drawn inside the 130-pixel box.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.clipRect(0 + 55, iconY, 130, fontMetrics.getHeight());

        fontMetrics.drawString(currentText, true, 0 + 55 + textX, iconY, Graphics.TOP | Graphics.LEFT, graphics);
        graphics.setClip(clipX, clipY, clipW, clipH);
        int imgW;
        int yOff;
        // imgW holds the strip height and yOff its width. Frame 10 goes just left of the box and
        // frame 11 at x 185, the box's right edge, both centred on the font line height.
        fontLarge.frame = 10;
        imgW = fontLarge.getHeight();
        yOff = fontLarge.getWidth();
        fontLarge.paint(55 - yOff, (iconY + (fontMetrics.lineHeight - imgW) / 2), graphics);
        fontLarge.frame = 11;
        fontLarge.paint(185, (iconY + (fontMetrics.lineHeight - imgW) / 2), graphics);
    }

    /**
     * Draws the selector panel at menuX and menuY. A 55-pixel icon column sits left of the values,
     * and a highlight bar covers the cursor row.
     */
    public final void drawSelector(int fontHeight) {

        int x = menuX;
        int y = menuY;
        int w = 115;

        graphics.setColor(App.colors[16]);
        graphics.fillRect(x, y, w, menuHeight);

        graphics.setColor(App.colors[15]);
        graphics.fillRect(x, y, 55, menuHeight);

        graphics.setColor(App.colors[17]);
        // With two rows, cursorPos runs 1 to 2, so the bar is shifted up by one row.
        if (itemCount == 3) {
            graphics.fillRect(x, y + (13 * cursorPos), w, 13);
        } else {
            graphics.fillRect(x, y + (13 * (cursorPos - 1)), w, 13);
        }

        graphics.setColor(App.colors[14]);
        graphics.drawRect(x, y, w, menuHeight);
        graphics.drawRect(x, y + 13, w, 13);
        int stateIco;
        int vid;

        int adjH;
        // The value row exists under the same condition that gives itemCount 3. Its icon is 42
        // when nothing is selected, else 40.
        if (sliderLimit > 0 && selectedOption < totalCount) {
            if (selectedOption == 0) {
                stateIco = 42;
                fontSmall.frame = stateIco;
                adjH = fontSmall.getHeight();
                // Centres the icon in a 13-pixel row plus 1 pixel; a 9-pixel icon lands 3 pixels
                // down.
                fontSmall.paint(x + 4, y + ((13 - adjH) >> 1) + 1, graphics);
            } else {
                stateIco = 40;
                fontSmall.frame = stateIco;
                adjH = fontSmall.getHeight();
                fontSmall.paint(x + 4, y + ((13 - adjH) >> 1) + 1, graphics);

            }




            // Below the available count it shows sliderLimit for type 0, the live slider when the
            // cursor is on it, or the slider value. Otherwise it shows messages[1].
            if (sliderLimit < totalCount) {
                if (model.sliderType == 0) {
                    vid = sliderLimit;
                    UiUtil.drawNumber(vid, true, x + 55 + 5, y + 2, Graphics.TOP | Graphics.LEFT, textPainter, graphics);
                } else {
                    if (cursorPos == 0) {
                        Slider.paint(graphics);
                    } else {
                        vid = Slider.getValue();
                        UiUtil.drawNumber(vid, true, x + 55 + 5, y + 2, Graphics.TOP | Graphics.LEFT, textPainter, graphics);
                    }

                }
            } else {
                textPainter.drawString(Texts.messages[1], false, x + 55 + 5, y + 2, Graphics.TOP
                        | Graphics.LEFT, graphics);
            }
        }

        // The option row is second to last, at itemCount - 2. Its icon is 39 with nothing selected
        // and 41 otherwise.
        if (selectedOption == 0) {
            stateIco = 39;
            fontSmall.frame = stateIco;
            adjH = fontSmall.getHeight();
            fontSmall.paint(x + 4, y + ((13 - adjH) >> 1) + (13 * (itemCount - 2)) + 1, graphics);
        } else {
            stateIco = 41;
            fontSmall.frame = stateIco;
            adjH = fontSmall.getHeight();
            fontSmall.paint(x + 4, y + ((13 - adjH) >> 1) + (13 * (itemCount - 2)) + 1, graphics);
        }

        // A selection below the available count is shown as a number, one at or above it as
        // messages[1], and none when nothing is selected.
        if (selectedOption > 0) {
            if (selectedOption < totalCount) {
                vid = selectedOption;

                UiUtil.drawNumber(vid, true, x + 55 + 5, y + ((13 - fontSmall.getHeight()) >> 1) + (13 * (itemCount - 2)), Graphics.TOP
                        | Graphics.LEFT, textPainter, graphics);
            } else {
                textPainter.drawString(Texts.messages[1], false, x + 55 + 5, y + ((13 - fontSmall.getHeight()) >> 1) + (13 * (itemCount - 2)), Graphics.TOP
                        | Graphics.LEFT, graphics);
            }
        }

        // The last row only shows icon frame 31.
        fontSmall.frame = 31;
        fontSmall.paint(x + 4, y + ((13 - fontSmall.getHeight()) >> 1) + (13 * (itemCount - 1)) + 1, graphics);

    }

    /**
     * Draws the countdown ring behind the frame 6 sprite, inset 2 pixels. In limited mode a full
     * disk is filled first. The arc starts at 90 degrees (top) and sweeps clockwise, since
     * sweepAngle is negative.
     */
    public final void drawProgressRing(int toX, int toY) {
        fontSmall.frame = 6;
        if (UiUtil.getMode() == UiUtil.limitedMode) {
            graphics.setColor(App.colors[2]);
            graphics.fillArc(toX + 2, toY + 2, fontSmall.getWidth() - 4, fontSmall.getHeight() - 4, 0, 360);
        }
        graphics.setColor(App.colors[19]);
        graphics.fillArc(toX + 2, toY + 2, fontSmall.getWidth() - 4, fontSmall.getHeight() - 4, 90, sweepAngle);
        fontSmall.paint(toX, toY, graphics);
    }

    /**
     * Returns true in the PROGRESS, STACK, PENDING and RESULT states.
     */
    public final boolean isBusyState() {
        if (state == STATE_PROGRESS
                || state == STATE_STACK
                || state == STATE_PENDING
                || state == STATE_RESULT) {
            return true;
        }
        return false;
    }

    /**
     * Picks the details text from model.hasDetails and shows the popup; onSoftKey closes it.
     */
    public final void openDetails() {

        if (model.hasDetails()) {
            detailScreen.setText(Texts.messages[67]);
        } else {
            detailScreen.setText(Texts.messages[66]);
        }

        Screens.getInstance().popup.show(detailScreen);
    }

    /**
     * When the host is not playing and confirm is true, it finishes the host at once, unless
     * App.flags[5] is false and the launch count is at least 2. In that case it opens the quit
     * prompt instead and stays in STATE_QUIT_DIALOG. Every other path ends in main, and the casts
     * need host to be a MainController.
     */
    public final void onConfirm(boolean confirm) {
        if (host.isPlaying() == false && confirm) {
            if ((App.flags[5] == false)
                    && ((MainController) host).getLaunchCount() >= 2) {

                alertScreen.setText(Texts.messages[13]);
                Screens.getInstance().popup.show(alertScreen);
                dialogShown = true;

                changeState(STATE_QUIT_DIALOG);

                return;
            } else {
                ((MainController) host).finish();
            }
        }
        changeState(STATE_MAIN);
    }

    /**
     * Hides the popup only if onConfirm opened the quit prompt, and clears the flag in both cases.
     */
    public final void closeDialog() {
        if (dialogShown) {
            Screens.getInstance().popup.show(null);
        }

        dialogShown = false;
    }
}
