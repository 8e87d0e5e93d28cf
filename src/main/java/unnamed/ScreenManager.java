/*
 * Runs a table-driven screen system on top of GameCanvasBase. enter builds a Widget tree for one
 * screen index from CheatStore tables reached through dataKey, which hold screens, items, softkeys
 * and templates; it then restores focus, attaches softkeys and starts a slide from the old root.
 * paint moves transitionProgress toward 1024, and when it gets there it drops the old root and
 * runs the left screen's follow-up command; onUpdate turns key actions into focus moves and
 * commands. Commands are ints: the low 10 bits pick a case in applyCommand and the upper bits
 * carry its argument. An int[8] state array is loaded once in initScreen and saved under stateId;
 * slot 4 holds sound, 6 the screen state and 7 the rotation.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public abstract class ScreenManager extends GameCanvasBase {

    public String[] appInfo;
    /**
     * Set to 1 by enter. In paint, mode 1 eases the progress and any other mode steps it linearly;
     * paintTransition uses the mode to decide how the previous root is drawn.
     */
    private int transitionMode;
    /**
     * Divisor for the progress step: a bigger value gives a slower transition.
     */
    private int transitionSpeed;
    // transition progress in 1/1024 steps
    public int transitionProgress;
    /**
     * Set to 0 for none, 1 from goTo and -1 from restoreCurrent; its sign decides which way the
     * roots slide.
     */
    private int transitionDirection;
    /**
     * For each screen index, the screen that restoreCurrent returns to, or -1; values are stored
     * as bytes.
     */
    public byte[] previousScreens;
    /**
     * For each screen index, the item index to refocus on re-entry, or -1.
     */
    private byte[] savedFocus;
    /**
     * The first command 9 only sets this; later 9 commands run CheatStore.process batches while it
     * stays true.
     */
    private boolean working;
    /**
     * CheatStore key whose entries 0 to 7 give the screen, item, softkey, template and child
     * tables and the two Widget.configure arguments.
     */
    public int dataKey = -1;
    /**
     * Key of the toggle-rule table read by applyStates and command 24, or -1 for none.
     */
    public int actionKey = -1;
    public int previousIndex = -1;
    /**
     * Stays -1 until the first enter; paint and onUpdate do nothing until then.
     */
    public int currentIndex = -1;
    public Widget root;
    /**
     * The root being left; it is drawn only while a transition runs.
     */
    private Widget previousRoot;
    private Widget focused;
    /**
     * Rows in the softkey table for the current screen, or -1 for no softkey.
     */
    private int leftCommand = -1;
    private int rightCommand = -1;
    private Widget scrollLeft;
    private Widget scrollRight;
    /**
     * Width of the widget that findWidget returns on the root, measured after enter; 0 when there
     * is none.
     */
    public int focusWidth;
    public int secondaryIndex;
    public Rect viewport;
    public Rect screenBounds;
    public int stateId;
    public int[] state;
    private boolean initialized;
    /**
     * A negative value means no screen state has been chosen yet; it keeps the searcher's encoded
     * insertion point.
     */
    public int screenState = -1;
    private boolean dirty;
    /**
     * True while enter builds a screen, so command 23 does not lay out a half-built tree.
     */
    private boolean layingOut;

    protected abstract Widget findWidget(Widget screenRoot);

    protected abstract Widget findParent(Widget parent, Widget item);

    protected abstract int computeSize(int side);

    public ScreenManager() {
        this.viewport = new Rect();
        this.screenBounds = new Rect();
    }

    /**
     * A missing JAD property gives null, and null + "" becomes the text "null" in Java, so appInfo
     * never holds null.
     */
    public void onStart() {
        CheatStore.init(0);
        this.appInfo = new String[2];
        this.appInfo[0] = this.getAppProperty2("MIDlet-Name") + "";
        this.appInfo[1] = this.getAppProperty2("MIDlet-Version") + "";
        this.appInfo[0] = this.appInfo[0].toUpperCase();
        Device.init(210);
    }

    public void initScreen() {
        super.initScreen();
        // Runs only once: reloading after a later initScreen would overwrite state held in memory.
        if (!this.initialized) {
            this.loadResources();
            this.state = CheatStore.loadInts(this.stateId);
            // Stored state is kept as it is only when it exists, the store mode is not 1 and it
            // has exactly 8 slots. If the length is wrong, the record is deleted, defaults are
            // rebuilt and the record is marked dirty so it gets rewritten.
            if (this.state != null && CheatStore.getMode() != 1) {
                if (this.state.length != 8) {
                    CheatStore.deleteRecord(this.stateId);
                    this.state = null;
                    this.initState(true);
                    CheatStore.markDirty(this.stateId);
                }
            } else {
                this.state = null;
                this.initState(true);
            }

            this.screenState = this.state[6];
            // The searcher result follows the binary-search convention: a negative value encodes
            // the insertion point as -(i + 1): screenState keeps it (none chosen yet), the language
            // gets it turned back into an index.
            int languageRow = new Searcher().search(this.app, Device.getOptions(), this.screenState, true);
            // initialized is still false here, so setScreenState only updates the field and does
            // not write state. Example: a result of -3 keeps screenState at -3 and applies
            // language row 2.
            this.setScreenState(languageRow);
            if (languageRow < 0) {
                languageRow = -(languageRow + 1);
            }

            Device.apply(languageRow);
            // refresh skips applyStates at this point because initialized is not yet set, but it
            // still runs the relayout command.
            this.refresh();
            // Rotation and sound are restored from slots 7 and 4 of the loaded or default state.
            this.setRotation(this.state[7]);
            this.setSoundEnabled(this.state[4] != 0);
            this.initialized = true;
        }

    }

    public void setBounds(int x, int y, int w, int h) {
        // viewport keeps the raw area; layout and transitions use screenBounds.
        this.viewport.set(x, y, w, h);
        this.screenBounds.copyFrom(this.viewport);
        this.screenBounds.left = this.screenBounds.left;
        this.screenBounds.top = this.screenBounds.top;
        this.screenBounds.right = this.screenBounds.right;
        this.screenBounds.bottom = this.screenBounds.bottom;
        if (this.root != null) {
            // Softkey anchors depend on the current rotation, so they are reapplied before the
            // relayout.
            this.anchorSoftkeys(this.root);
            this.root.layout(this.screenBounds, this);
        }

    }

    public void onSizeChanged(int w, int h) {
        this.setBounds(0, 0, w, h);
    }

    public void refresh() {
        if (this.initialized) {
            // applyStates only runs after initScreen has finished, when state and action tables
            // are ready.
            this.applyStates();
        }

        this.applyCommand(23);
    }

    public final void setDataKey(int d) {
        this.dataKey = d;
    }

    public void paint(Graphics2 g) {
        if (this.currentIndex >= 0) {
            // Every paint with a screen entered redraws the whole frame.
            this.dirty |= true;
            if (this.dirty) {
                this.dirty = false;
                g.begin();
                int mode = this.transitionMode;
                int speed = this.transitionSpeed;
                if (mode == 1) {
                    // Eased step: a fraction of the remaining distance plus 1. The +1 makes sure
                    // 1024 is reached once the quotient drops to 0. With speed 10 the divisor is
                    // 2, so progress goes 0, 513, 769, 897, 961 and on until it reaches 1024 after
                    // 10 frames.
                    this.transitionProgress += (1024 - this.transitionProgress) / Math.max(1, speed >> 2);
                    ++this.transitionProgress;
                } else {
                    // Linear step: with speed 10 each frame adds 102, so 11 frames reach the
                    // clamp.
                    this.transitionProgress += 1024 / Math.max(1, speed);
                }

                if (this.transitionProgress >= 1024) {
                    this.transitionProgress = 1024;
                    if (this.previousRoot != null) {
                        this.previousRoot = null;
                        // Once the slide ends, the command in column 4 of the screen that was left
                        // is run, and only once, because previousRoot is cleared first.
                        this.applyCommand(CheatStore.getValue(CheatStore.getEntry(this.dataKey, 0), this.previousIndex, 4));
                    }

                    this.transitionDirection = 0;
                }

                // Runs before the new root is drawn so that its translation offsets the new root
                // next to the old one.
                this.paintTransition(g, this.transitionMode);
                if (this.root != null) {
                    // update returning true means the tree changed, so it is laid out again before
                    // painting.
                    if (this.root.update(this)) {
                        this.root.layout(this.screenBounds, this);
                    }

                    if (this.focused != null) {
                        Widget list = this.root.findChild(64);
                        if (list != null) {
                            list.ensureVisible(this.focused);
                        }

                        // The highlight is painted before the root so it sits behind the focused
                        // widget.
                        this.paintItem(g, this.focused);
                    }

                    this.paintItemAt(g, this.root, this.currentIndex);
                    this.root.paint(g);
                }

                g.end();
            }
        }

    }

    /**
     * Fills the focused widget's bounds with one solid colour as its highlight; subclasses can
     * override it.
     */
    protected void paintItem(Graphics2 g, Widget w) {
        Rect r = w.getBounds();
        g.setColor(-65536);
        g.fillRect(r.left, r.top, r.getWidth(), r.getHeight());
    }

    public void paintTransition(Graphics2 g, int mode) {
        // While a transition runs, dirty stays set so every frame keeps painting until direction
        // returns to 0.
        if (this.transitionDirection != 0) {
            this.dirty = true;
            if (mode == 1) {
                // The old root moves by width*progress*direction/1024. With width 240, progress
                // 512 and direction 1, that is -120. The next translate adds +240, so the new root
                // lands at +120 and slides in from the right.
                g.translate(-(this.screenBounds.getWidth() * this.transitionProgress * this.transitionDirection >> 10), 0);
                if (this.previousRoot != null) {
                    Widget toItem;
                    if ((toItem = this.findWidget(this.previousRoot)) != null) {
                        // Hides the old root's findWidget target so its softkey bar is not drawn
                        // sliding.
                        toItem.setVisible(false);
                    }

                    this.paintItemAt(g, this.previousRoot, this.previousIndex);
                    this.previousRoot.paint(g);
                }

                g.translate(this.screenBounds.getWidth() * this.transitionDirection, 0);
                return;
            }

            // Mode 2 draws the old root in place, with no offset, under the new one.
            if (mode == 2) {
                if (this.previousRoot != null) {
                    Widget toItem;
                    if ((toItem = this.findWidget(this.previousRoot)) != null) {
                        toItem.setVisible(false);
                    }

                    this.paintItemAt(g, this.previousRoot, this.previousIndex);
                    this.previousRoot.paint(g);
                }

                return;
            }

            if (mode == 3) {
                g.translate(-(this.screenBounds.getWidth() * this.transitionProgress * this.transitionDirection >> 10), 0);
                if (this.previousRoot != null) {
                    Widget toItem;
                    if ((toItem = this.findWidget(this.previousRoot)) != null) {
                        toItem.setVisible(false);
                    }

                    this.paintItemAt(g, this.previousRoot, this.previousIndex);
                    this.previousRoot.paint(g);
                }

                g.translate(this.screenBounds.getWidth() * this.transitionDirection, 0);
                return;
            }

            if (mode == 4) {
                Widget toItem;
                if ((toItem = this.findWidget(this.previousRoot)) != null) {
                    toItem.setVisible(false);
                }

                this.paintItemAt(g, this.previousRoot, this.previousIndex);
                this.previousRoot.paint(g);
            }
        }

    }

    protected void paintItemAt(Graphics2 g, Widget w, int index) {
    }

    public void onUpdate() {
        if (this.currentIndex >= 0) {
            this.updateSelection();
        }

    }

    public void onItemAdded(Widget w) {
    }

    /**
     * Runs the widget's blur command; setFocus calls this on the old widget before focusing a new
     * one.
     */
    public void unfocus(Widget w) {
        this.applyCommand(w.getBlurCommand());
    }

    public void setFocus(Widget w) {
        // Disabled widgets and the widget already focused are ignored, so focus and blur commands
        // never repeat.
        if (w.isEnabled() && w != this.focused) {
            if (this.focused != null) {
                this.unfocus(this.focused);
            }

            this.applyCommand(w.getFocusCommand());
            this.focused = w;
            this.dirty = true;
        }

    }

    private void activate(Widget w) {
        if (w != null && w.isEnabled()) {
            this.applyCommand(w.getActionCommand());
        }

    }

    public void updateSelection() {
        if (this.root != null) {
            Widget list;
            if ((list = this.root.findChild(64)) != null) {
                Widget hovered;
                // When screen flag 2 is set, focus follows the list's own selection.
                if (this.hasFlag(this.currentIndex, 2) && (hovered = list.getSelectedChild()) != null && hovered != this.focused) {
                    this.setFocus(hovered);
                }

                // A list with no child of kind 8 is moved through its own selection. Otherwise
                // focus steps among the focused widget's siblings that match mask 40.
                if (list.findChild(8) == null) {
                    if (this.consumeActionFour()) {
                        list.selectPrevious();
                    } else if (this.consumeActionTwo()) {
                        list.selectNext();
                    } else if (!this.consumeActionThree() && !this.consumeActionFive() && this.consumeAction()) {
                        this.activate(this.focused);
                    }
                } else if (this.focused != null) {
                    if (this.consumeActionFour()) {
                        Widget current = this.focused;
                        Widget next;
                        if ((next = this.root.findById(current.getParentId()).findPrevious(current, 40, true)) != null) {
                            this.setFocus(next);
                        }
                    } else if (this.consumeActionTwo()) {
                        Widget current = this.focused;
                        Widget next;
                        if ((next = this.root.findById(current.getParentId()).findNext(current, 40, true)) != null) {
                            this.setFocus(next);
                        }
                    } else if (!this.consumeActionThree() && !this.consumeActionFive() && this.consumeAction()) {
                        this.activate(this.focused);
                    }
                }

                if (list.takeSelectionChanged() || list.isScrolling()) {
                    this.dirty = true;
                }
            } else if (this.focused != null && this.consumeAction()) {
                this.activate(this.focused);
            }

            // Softkeys are checked on every update, whether or not a list exists.
            this.applyKeys();
        }

    }

    public void applyKeys() {
        int softkeyTable = CheatStore.getEntry(this.dataKey, 2);
        // The left softkey wins when both are pressed. A command runs only if its condition in
        // softkey column 4 is active, and the command itself comes from column 3.
        if (this.consumePressed(131072)) {
            if (this.leftCommand >= 0 && this.isCommandActive(CheatStore.getValue(softkeyTable, this.leftCommand, 4))) {
                this.applyCommand(CheatStore.getValue(softkeyTable, this.leftCommand, 3));
            }
        } else if (this.consumePressed(1310720) && this.rightCommand >= 0 && this.isCommandActive(CheatStore.getValue(softkeyTable, this.rightCommand, 4))) {
            this.applyCommand(CheatStore.getValue(softkeyTable, this.rightCommand, 3));
        }

        // Clears pressed events so a press is handled by only one update.
        this.takePressedEvents();
    }

    public boolean isCommandActive(int command) {
        switch (command & 1023) {
            case 5:
                // Command 5 is enabled only when no process batch is pending and the store reports
                // ready.
                if (!this.working && CheatStore.isReady()) {
                    return true;
                }

                return false;
            case 6:
                // Command 6 stays enabled until a screen state has been chosen.
                if (this.screenState < 0) {
                    return true;
                }

                return false;
            default:
                return super.isCommandActive(command);
        }
    }

    public void applyCommand(int command) {
        // low 10 bits select the command, the rest is its argument
        int targetId = command >> 10;
        switch (command & 1023) {
            case 1: {
                int prefSize = 0;
                switch (targetId) {
                    case 0:
                        // Timer 0 gets 2500, timer 1 gets 6000 and any other id gets 0.
                        prefSize = 2500;
                        break;
                    case 1:
                        prefSize = 6000;
                        break;
                    default:
                        break;
                }

                this.setTimer(targetId, prefSize);
                return;
            }
            case 9: {
                if (!this.working) {
                    this.working = true;
                    return;
                }

                // Processing runs at most 100 steps per call, and only when screen flag 4 is clear
                // and no transition runs; otherwise the command does nothing.
                if (!this.hasFlag(this.currentIndex, 4) && this.transitionDirection == 0) {
                    int tries = 100;

                    do {
                        this.working = CheatStore.process();
                    } while (--tries > 0 && this.working);

                    return;
                }

                break;
            }
            case 10:
                this.activate(this.focused);
                return;
            case 11:
                this.stop();
                return;
            case 12:
                // Argument 5 means keep the current screen state, clamped to at least 0.
                if (targetId == 5) {
                    targetId = Math.max(0, this.screenState);
                }

                this.setScreenState(targetId);
                Device.setOption(0, targetId, this.secondaryIndex);
                return;
            case 13:
                this.setSoundEnabled(targetId != 0);
                return;
            case 14:
                this.setRotation(this.state[7]);
                return;
            case 15:
                this.setState(4, targetId);
                this.setSoundEnabled(targetId != 0);
                this.applyStates();
                return;
            case 16:
                Device.apply(this.screenState);
                this.refresh();
                return;
            case 17:
                this.enter(targetId, 0);
                return;
            case 18:
                this.goTo(targetId);
                return;
            case 19:
                this.restoreCurrent();
                return;
            case 20:
                CheatStore.start(targetId);
                return;
            case 21:
                CheatStore.stop(targetId);
                return;
            case 22:
                this.saveInts(this.stateId, this.state);
                return;
            case 23:
                if (!this.layingOut && this.root != null) {
                    this.root.layout(this.screenBounds, this);
                    this.dirty = true;
                }

                return;
            case 24: {
                // toggles a state value between the two values of its rule
                int currentValue = this.state[targetId];
                int valueA = 0;
                int valueB = 1;
                int pluginCommand = 0;
                int ruleIdx;
                if (this.actionKey >= 0 && (ruleIdx = CheatStore.findRow(this.actionKey, 0, targetId)) >= 0) {
                    valueB = CheatStore.getValue(this.actionKey, ruleIdx, 5);
                    valueA = CheatStore.getValue(this.actionKey, ruleIdx, 6);
                    pluginCommand = CheatStore.getValue(this.actionKey, ruleIdx, 7);
                }

                int nextValue = currentValue == valueA ? valueB : valueA;
                this.setState(targetId, nextValue);
                if (currentValue != nextValue) {
                    // The rule's follow-up command receives the new value as its argument.
                    // Example: follow-up 13 with value 1 gives 1037, which turns sound on.
                    this.applyCommand(pluginCommand | nextValue << 10);
                }

                this.applyStates();
                this.dirty = true;
                return;
            }
            default:
                super.applyCommand(command);
                break;
        }

    }

    public final void setSaved(int idx, int value) {
        // The value is cast to byte, so it must fit in a byte.
        this.savedFocus[idx] = (byte) value;
    }

    public void saveCurrent() {
        // Only widgets that keep focus are remembered; otherwise the earlier saved index stays.
        if (this.focused != null && this.focused.keepsFocus()) {
            this.savedFocus[this.currentIndex] = (byte) this.focused.getIndex();
        }
    }

    public final void goTo(int index) {
        if (index != this.currentIndex) {
            // Records the current screen as the target's return screen before entering it, with a
            // forward slide. Entering the current index does nothing.
            this.previousScreens[index] = (byte) this.currentIndex;
            this.saveCurrent();
            this.enter(index, 1);
        }
    }

    public final boolean hasFlag(int entry, int flag) {
        // Flags come from column 6 of the screen table row for the given screen.
        return (CheatStore.getValue(CheatStore.getEntry(this.dataKey, 0), entry, 6) & flag) != 0;
    }

    public final void restoreCurrent() {
        // With flag 1, the current focus is kept for the next visit; without it, the next visit
        // starts from the default focus.
        if (this.hasFlag(this.currentIndex, 1)) {
            this.saveCurrent();
        } else {
            this.savedFocus[this.currentIndex] = -1;
        }

        // Enters the recorded return screen with direction -1, so the slide runs the other way.
        this.enter(this.previousScreens[this.currentIndex], -1);
    }

    public final int getCurrentIndex() {
        return this.currentIndex;
    }

    public final int getPreviousIndex() {
        return this.previousIndex;
    }

    public final Widget getRoot() {
        return this.root;
    }

    public final void setPrevIndex(int entry, int prev) {
        this.previousScreens[entry] = (byte) prev;
    }

    protected void onEnter(int screenIndex) {
    }

    public final void enter(int targetIndex, int transitionType) {
        // transitionMode and transitionSpeed are reset on every entry, so the slide always uses
        // the eased mode at speed 10.
        this.layingOut = true;
        this.transitionMode = 1;
        this.transitionSpeed = 10;
        int screenTable = CheatStore.getEntry(this.dataKey, 0);
        // On the first entry, per-screen arrays are sized to the screen table's row count and
        // filled with -1.
        if (this.previousScreens == null) {
            Widget.configure(CheatStore.getEntry(this.dataKey, 6),
                    CheatStore.getEntry(this.dataKey, 7));
            int length = CheatStore.getRowCount(screenTable);
            this.previousScreens = new byte[length];
            this.savedFocus = new byte[length];
            CheatStore.fill(this.previousScreens, (byte) -1);
            CheatStore.fill(this.savedFocus, (byte) -1);
        }

        this.transitionDirection = transitionType;
        // Type 0 skips the animation and does not keep the old root; any other type keeps it for
        // the slide.
        if (transitionType == 0) {
            this.transitionProgress = 1024;
        } else {
            this.previousRoot = this.root;
            this.transitionProgress = 0;
        }

        this.root = null;
        this.focused = null;
        this.scrollLeft = null;
        this.scrollRight = null;
        this.leftCommand = -1;
        this.rightCommand = -1;
        this.previousIndex = this.currentIndex;
        this.currentIndex = targetIndex;
        int templateTable = CheatStore.getEntry(this.dataKey, 3);
        int childTable = CheatStore.getEntry(this.dataKey, 4);
        // The screen's entry command in column 3 runs while root is still null, before any widgets
        // exist.
        this.applyCommand(CheatStore.getValue(screenTable, targetIndex, 3));
        int rootStyle = CheatStore.getValue(screenTable, targetIndex, 0);
        this.root = new Widget();
        this.root.loadTemplateRow(templateTable, childTable, rootStyle);

        // build the items that belong to this screen
        Widget target = this.root;
        int itemTable = CheatStore.getEntry(this.dataKey, 1);
        int count = CheatStore.getRowCount(itemTable);
        int itemId = 0;
        for (int row = 0; row < count; row++) {
            // Column 8 of the item table names the owning screen. Column 0 is the template, 1 the
            // text, 2 the icon, 3 to 5 the focus, blur and action commands, 6 the parameter and 7
            // the condition.
            if (CheatStore.getValue(itemTable, row, 8) == targetIndex) {
                Widget item = new Widget();
                item.loadTemplateRow(templateTable, childTable, CheatStore.getValue(itemTable, row, 0));
                item.setActionCommand(CheatStore.getValue(itemTable, row, 5));
                item.setFocusCommand(CheatStore.getValue(itemTable, row, 3));
                item.setBlurCommand(CheatStore.getValue(itemTable, row, 4));
                item.setParam(CheatStore.getValue(itemTable, row, 6));
                item.setCondition(CheatStore.getValue(itemTable, row, 7));
                int icon = CheatStore.getValue(itemTable, row, 2);
                int text = CheatStore.getValue(itemTable, row, 1);
                if (icon >= 0) {
                    item.setIcon(icon);
                }

                if (text != -1) {
                    item.setText(text);
                }

                // itemId counts only focusable items, so saved focus indexes match findByIndex.
                itemId = this.addItem(target, item, itemId);
            }
        }

        int layoutId = CheatStore.getValue(screenTable, targetIndex, 5);
        this.layoutItem(target, targetIndex);
        if (layoutId >= 0) {
            this.onLayout(target, layoutId);
        }

        target.update(this);

        // softkeys
        this.leftCommand = CheatStore.getValue(screenTable, targetIndex, 1);
        this.rightCommand = CheatStore.getValue(screenTable, targetIndex, 2);
        this.scrollLeft = this.createSoftkey(templateTable, this.leftCommand, 0);
        this.scrollRight = this.createSoftkey(templateTable, this.rightCommand, 1);
        Widget bar;
        // Softkeys go into the bar found by findWidget; if there is no bar, they are made but not
        // attached.
        if ((bar = this.findWidget(target)) != null) {
            bar.add(this.scrollLeft);
            bar.add(this.scrollRight);
        }

        this.anchorSoftkeys(this.root);
        Widget focusTarget = null;
        byte saved;
        // Saved focus is used only when flag 1 is set and the saved widget still exists, is
        // enabled and can take focus; otherwise the first child matching 40 gets focus.
        if (this.hasFlag(this.currentIndex, 1) && (saved = this.savedFocus[this.currentIndex]) >= 0) {
            focusTarget = this.root.findByIndex(saved);
        }

        if (focusTarget == null || !focusTarget.isEnabled() || !focusTarget.isFocusable()) {
            focusTarget = this.root.findChild(40);
        }

        if (focusTarget != null) {
            this.setFocus(focusTarget);
        }

        // The single full layout happens here, after focus is set, and only then is layingOut
        // cleared.
        this.root.layout(this.screenBounds, this);
        this.layingOut = false;
        this.focusWidth = 0;
        Widget softkeyBar;
        if ((softkeyBar = this.findWidget(this.root)) != null) {
            this.focusWidth = softkeyBar.getBounds().getWidth();
        }

        this.onEnter(this.currentIndex);
        this.takePressedEvents();
        // Clears key state so the press that caused the navigation does not act on the new screen.
        if (this.keyState != 0) {
            this.releasedMask = 0;
            this.heldKeys = 0;
            this.keyState = 0;
            this.lastRepeatTick = 0;
        } else if (this.takePressedEvents() != 0) {
        }

        this.dirty = true;
    }

    /**
     * Returns the next free focus index. Example: with three items and only the second not
     * focusable, the indexes are 0, none and 1, and 2 is returned.
     */
    public final int addItem(Widget parent, Widget item, int index) {
        if (item.isFocusable()) {
            item.setIndex(index++);
        }

        // findParent picks the container inside parent, so items can be nested below the root.
        this.findParent(parent, item).add(item);
        item.update(this);
        this.onItemAdded(item);
        return index;
    }

    public void layoutItem(Widget container, int index) {
    }

    protected void onLayout(Widget root, int index) {
    }

    private Widget createSoftkey(int templateTable, int row, int side) {
        // A negative row means no softkey, so null is returned and anchorSoftkeys skips it.
        if (row >= 0) {
            int softkeyTable = CheatStore.getEntry(this.dataKey, 2);
            Widget softkey = new Widget();
            // computeSize picks the template row for each side.
            softkey.loadTemplate(templateTable, this.computeSize(side));
            softkey.setIcon(CheatStore.getValue(softkeyTable, row, 2));
            softkey.setText(CheatStore.getValue(softkeyTable, row, 1));
            softkey.setActionCommand(CheatStore.getValue(softkeyTable, row, 3));
            softkey.setCondition(CheatStore.getValue(softkeyTable, row, 4));
            return softkey;
        }

        return null;
    }

    private void anchorSoftkeys(Widget w) {
        if (this.scrollLeft != null) {
            this.scrollLeft.setAnchor(this.softkeyAnchor(0));
            this.scrollLeft.setTextAnchor(this.softkeyAnchor(0));
        }

        if (this.scrollRight != null) {
            this.scrollRight.setAnchor(this.softkeyAnchor(1));
            this.scrollRight.setTextAnchor(this.softkeyAnchor(1));
        }

        Widget bar;
        if ((bar = this.findWidget(w)) != null) {
            int anchor;
            // The bar uses only the anchor bits both softkeys share. In the default rotation 36 &
            // 40 = 32, which falls in 0x30, so padding is 5; in rotation 1, 40 & 24 = 8 falls in
            // 0xc, so padding is 10.
            if (((anchor = this.softkeyAnchor(0) & this.softkeyAnchor(1)) & 0x30) != 0) {
                bar.setPadding(5);
            } else if ((anchor & 0xc) != 0) {
                bar.setPadding(10);
            }

            bar.setAnchor(anchor);
            bar.setTextAnchor(anchor);
        }
    }

    // anchor of the left (0) or right (1) softkey for the current screen mode
    private int softkeyAnchor(int side) {
        // Rotations 1 and 3 give the same anchors.
        switch (this.currentRotation) {
            case 1:
                if (side == 1) {
                    return 24;
                }

                return 40;
            case 2:
                if (side == 1) {
                    return 20;
                }

                return 24;
            case 3:
                if (side == 1) {
                    return 24;
                }

                return 40;
            default:
                if (side == 1) {
                    return 40;
                }

                return 36;
        }
    }

    public void initState(boolean reset) {
        if (this.state == null) {
            this.state = new int[8];
        }

        if (reset) {
            // Reset marks no screen state chosen and sets rotation 1. Other slots keep their
            // values, which are zero when the array is new.
            this.state[6] = -1;
            this.state[7] = 1;
        }

    }

    public final int getState2(int key) {
        return this.state[key];
    }

    public final void setState(int key, int value) {
        // The store record is marked dirty only when a value really changes.
        if (this.state[key] != value) {
            CheatStore.markDirty(this.stateId);
            this.state[key] = value;
        }

    }

    public final void applyStates() {
        // Does nothing unless a rule table is set and loaded.
        if (this.actionKey >= 0 && CheatStore.isLoaded(this.actionKey)) {
            int count = CheatStore.getRowCount(this.actionKey);
            for (int i = 0; i < count; ++i) {
                int key = CheatStore.getValue(this.actionKey, i, 0);
                int valueB = CheatStore.getValue(this.actionKey, i, 5);
                int valueA = CheatStore.getValue(this.actionKey, i, 6);
                int target = CheatStore.getValue(this.actionKey, i, 1);
                int settingB = CheatStore.getValue(this.actionKey, i, 3);
                int settingA = CheatStore.getValue(this.actionKey, i, 4);
                int currentValue = this.state[key];
                if (target >= 0) {
                    // Each rule with a target shows setting B or A to match the state value; if
                    // the value matches neither, the text stays as it was.
                    if (currentValue == valueB) {
                        Device.setTextRef(target, settingB);
                    } else if (currentValue == valueA) {
                        Device.setTextRef(target, settingA);
                    }
                }
            }
        }

    }

    protected void loadResources() {
    }

    public final int getScreenState() {
        return this.screenState;
    }

    private void setScreenState(int value) {
        this.screenState = value;
        // The state slot is written only after initialization, so the encoded value set during
        // initScreen is not stored.
        if (this.initialized) {
            this.setState(6, value);
        }

    }

    private String getAppProperty2(String key) {
        String value;
        if ((value = ((MIDlet) this.app).getAppProperty(key)) != null) {
            // Trims the value and passes null through unchanged.
            value = value.trim();
        }

        return value;
    }

    public final void saveBytes(int key, byte[] data) {
        // Stores the data, then commits it at once.
        CheatStore.put(key, data);
        CheatStore.commit(key);
    }

    private void saveInts(int key, int[] values) {
        CheatStore.put(key, values);
        CheatStore.commit(key);
    }

    public void onDestroy() {
        if (this.state != null) {
            // Saves state on shutdown before the superclass tears down.
            this.saveInts(this.stateId, this.state);
        }

        super.onDestroy();
    }
}
