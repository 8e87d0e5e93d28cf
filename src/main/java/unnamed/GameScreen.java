/*
 * Runs the game's screen flow and its play loop. setState and onUpdate form a numbered state
 * machine that moves through the startup screens to the main menu (state 8) and into live runs
 * (states 9 and 10), where engine time is turned into fixed-point ticks. applyCommand receives
 * packed commands from widgets and drives navigation, pausing and the level set-up chain
 * loadLevel, then setupLevelSession, then startLevelSession. Per-level progress is kept in
 * levelData (seven ints per level, 50 levels) and in replay byte arrays. startGame must call
 * loadSettings and loadProgress before any level screen reads those arrays, and saveSettings and
 * saveProgress write them to records 1 and 2. drawMap draws the HUD score with a line-stroke glyph
 * font, plus the charge bars and the slot icons.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends ScreenManager
{
    /**
     * Clock reading taken when state 7 is entered; checkAchievements stores the whole seconds
     * elapsed since this moment as the value of each achievement it awards.
     */
    private long        levelStartMillis;
    /**
     * Seven ints per level, indexed level * 7 + slot, so 50 levels need the 350 ints that
     * loadProgress allocates. Slot 1 holds the stars earned and slot 3 the stored best value read
     * by levelTowerCount. bumpCounter increments slots 2, 4 and 5.
     */
    private int[]       levelData;
    /**
     * Replay bytes per level, replaced when a run sets a new best; saveProgress writes these and
     * loadProgress reads them back.
     */
    private byte[][]    levelBytesA;
    /**
     * Replay bytes of the latest finished run per level; allocated in the constructor and never
     * written to a record.
     */
    private byte[][]    levelBytesB;
    /**
     * Set from the session mode in setupLevelSession; together with showingResult it makes
     * isPlaying false, so the engine runs without player input.
     */
    private boolean     showingMenu;
    private boolean     showingResult;
    /**
     * State machine value. Values up to 7 are startup screens, 8 is menu navigation, 9 is a run
     * driven by keys, 10 a run stepped without input, 11 paused, and 12 ends a run and settles at
     * 8.
     */
    public int          currentState;
    /**
     * Command 40 copies currentState here while command 5 is active, and the startup states in
     * onUpdate take savedState == currentState as a request to skip their timed wait.
     */
    private int         savedState;
    public int          hintIndex;
    public int          bestIndex;
    public Engine[]     units;
    public Engine       engine;
    public Engine       secondEngine;
    public EngineListener listener;
    public int          frameRate;
    public int          gridStep;
    /**
     * Becomes true once updateScreen has scored the current run, so updateStars is not applied
     * twice and command 36 pauses through command 35 instead.
     */
    private boolean     sessionFlag;
    /**
     * Marks that the end-of-run work in onUpdate (scoring and replay capture) has run for this
     * session; startLevelSession clears it.
     */
    private boolean     finished;
    /**
     * Number of checkAchievements calls left after an achievement fires; while it is above zero
     * nothing new is checked and isCommandActive(12) reports true.
     */
    private int         hintDelay;
    /**
     * Row of table 278 that the next checkAchievements call examines; it wraps from 24 back to 0.
     */
    private int         scanIndex;
    private boolean     tutorialMode;
    /**
     * Slot bits granted by the current tutorial level only; isSlotUnlocked ORs them with
     * unlockedMask, and every session start clears them.
     */
    private int         unlockBits;
    private int         frameDelta;
    /**
     * Engine time carried between frames in 1/1024-tick units; onUpdate turns each whole 1024 into
     * one tick and keeps the remainder here.
     */
    public int          timeAccum;
    private int         tickCount;
    public int          tickTotal;
    public int          ticksLeft;
    /**
     * Whole ticks to simulate this frame; the tick loop counts it down past zero, so it ends each
     * frame at -1.
     */
    private int         ticksToRun;
    private int         currentLevel;
    /**
     * Text id from column 12 of the level table; when it is zero or more, command 49 shows screen
     * 29 before play starts.
     */
    private int         bonusTextId;
    public int          levelScore;
    /**
     * Stars from the last scored run, 0 to 3; isCommandActive codes 23, 24 and 27 test it for the
     * result screen.
     */
    public int          starsEarned;
    private boolean     newBest;
    /**
     * True when the loaded level has a stored best value above zero; layoutItem hides widget 44
     * when it is false.
     */
    private boolean     hasCounter;
    /**
     * Progress gained by the last run, taken from column 2 of table 209 in updateStars and shown
     * as icons on result screen 15.
     */
    private int         starGain;
    /**
     * Persistent slot unlock bits, one bit per slot 0 to 11; loadSettings seeds bits for slots 0,
     * 1, 4 and 8.
     */
    private int         unlockedMask;
    /**
     * Persistent bonus bits, tested by hasBonus; bit 0 is set by loadSettings before the record is
     * read.
     */
    private int         bonusMask;
    /**
     * Running progress total compared with the thresholds in column 3 of table 273 to unlock
     * levels, bonuses and slots.
     */
    private int         totalStars;
    /**
     * Reward rows built by addProgress for the result screen; layoutItem attaches them once and
     * then drops them, and isCommandActive(25) reports whether any are waiting.
     */
    private Vector      levelItems;
    private boolean     hasNextLevel;
    private int         selectedLevel;
    private int         levelType;
    /**
     * Level group the demo and group screens are tied to, or -1 for none; selectLevel limits its
     * random pick to levels whose column 2 equals it.
     */
    private int         linkedTarget = -1;
    /**
     * Screen index to return to for the linked group, used by command 45 and registered as the
     * back target of screen 18 by command 32.
     */
    private int         linkedIndex;
    public int          levelKind;
    /**
     * Level picked for background demo play, or -1; while it is zero or more, isPlaying is false
     * and onUpdate steps that level without input.
     */
    public int          pendingLevel = -1;
    private int         targetLevel;
    private int         chosenIndex;
    public int          bgWidth;
    public int          bgHeight;
    private int         bgCenterX;
    /**
     * Twelve HUD rects: 0 to 2 are the bar buttons and 3 to 6 the slot icons placed by
     * layoutButtons. hudHeights pairs each button with the same key mask that onUpdate passes to
     * consumeHeld.
     */
    private Rect[]      hudRects;
    private int[]       hudWidths;
    private int[]       hudHeights;
    private boolean     returnToMenu;
    public Rect         bgRect;
    /**
     * State to return to when command 34 resumes after command 33 paused from a menu; -1 when
     * nothing is waiting.
     */
    private int         resumeState = -1;
    /**
     * Music track chosen by playSound, kept so command 34 can restart the same track; -1 until the
     * first choice.
     */
    private int         startMode = -1;
    private int         saveSlotCount = 4;
    /**
     * Text ids for the reward rows built by addProgress, one per row in the order the rewards are
     * reached.
     */
    private int[]       slotIds = { 31, 32, 33, 34 };
    /**
     * bonusIcons holds one header text per slot group of four, slotTitles one title per group, and
     * slotLabels one label per position within a group; all three feed the list on screen 31.
     */
    private static final int[] bonusIcons = { 35, 36, 37 };
    private static final int[] slotTitles = { 309, 305, 306 };
    private static final int[] slotLabels = { 336, 337, 338, 339 };
    private StringBuffer statusText = new StringBuffer();
    /**
     * Pixel offsets of the nine points of the 3x3 glyph grid; drawDigits fills them for the
     * current glyph size and drawGlyph reads them.
     */
    private int[]       glyphX = new int[9];
    private int[]       glyphY = new int[9];
    /**
     * Screen shake strength from 0 to 255, set on engine event 16 and lowered by 8 per drawn frame
     * while the engine is in state 2.
     */
    private int         shakeAmount;
    private static int[] levelIcons = { 316, 317, 318, 319 };
    /**
     * Glyph sizes in fixed point, 1024 per pixel, so 6144 is a 6-pixel score glyph on a 240-pixel
     * screen; onSizeChanged rescales both.
     */
    private int         fontSizeA = 6144;
    private int         fontSizeB = 4096;
    /**
     * Score and bonus values last turned into digits, so drawMap formats again only when a value
     * changes.
     */
    private int         lastLevelValue = 0;
    private int         lastBonusValue = 0;
    /**
     * Progress of the score roll animation in 1/1024 steps; 1024 means settled, and drawMap adds
     * 128 per frame, so one roll lasts 8 frames.
     */
    private int         scrollOffset = 1024;
    /**
     * digitsB holds the current score digits and digitsA the previous ones, padded with blank
     * glyphs; drawMap swaps the two buffers when the score changes.
     */
    private char[]      digitsA = new char[9];
    private char[]      digitsB = new char[9];
    private int         prevDigitCount = 0;
    private int         digitCount = 3;
    private char[]      digitsC = new char[9];
    private int         bonusDigitCount = 0;
    /**
     * Colours for score popups, indexed by popup size clamped to 0 to 3.
     */
    private int[]       barColors = { -1, -256, -16711936, -65281 };
    /**
     * Index pairs of glyph strokes loaded in startGame; drawGlyph reads them, so drawMap must not
     * run before startGame.
     */
    private byte[]      glyphData;
    /**
     * Top edge of the charge bars, centred on the bar buttons by layoutButtons.
     */
    private int         barY;
    /**
     * Progress still needed for the next unlock, set by loadLevel and drawn as that many icons on
     * the level screen.
     */
    private int         extraCount;
    public Terrain      terrain;
    public int          layerState;
    public int          levelStartX = -1;
    public int          markerX;
    public int          minX;
    public int          maxX;
    public int          frameLimit;
    public int          actionCount;
    public int          selectedIndex = -1;
    
    /**
     * Hook called once per frame when no simulation runs, and once per simulated tick inside
     * onUpdate's tick loop.
     */
    protected abstract void updateFrame();
    
    /**
     * Receives an amount of time in 1/1024 units: onUpdate passes 1024 before running ticks and
     * the leftover timeAccum after them.
     */
    protected abstract void advanceTime(final int p0);
    
    /**
     * Sets ids the base class uses and allocates the two-slot units array and the last-replay
     * array. levelData and the best replays stay null until loadProgress runs.
     */
    public GameScreen() {
        this.setDataKey(297);
        this.actionKey = 249;
        this.cheatIndex = 289;
        this.secondaryIndex = 211;
        this.stateId = 0;
        this.units = new Engine[2];
        this.levelBytesB = new byte[50][];
        this.bgRect = new Rect();
    }
    
    public final int scaleValue(final int offset, final int max) {
        return super.scaleValue(offset, max);
    }
    
    /**
     * Recomputes the play area and the glyph sizes for a new screen size, then lays the HUD out
     * again. Glyph sizes scale linearly from a 240-pixel shorter side and never drop below 4
     * pixels (4096).
     */
    public void onSizeChanged(final int w, final int h) {
        super.onSizeChanged(w, h);
        this.bgRect.copyFrom(this.viewport);
        this.bgWidth = this.bgRect.getWidth();
        this.bgHeight = this.bgRect.getHeight();
        this.bgCenterX = this.bgRect.getCenterX();
        CheatStore.unload(277);
        this.layoutButtons();
        // Example for a 320x480 screen: scale = 320 * 1024 / 240 = 1365, so fontSizeA = 1365 *
        // 6144 >> 10 = 8190 (about 8 px) and fontSizeB = 5460 (about 5 px).
        final int scale = (Math.min(w, h) << 10) / 240;
        this.fontSizeA = scale * 6144 >> 10;
        this.fontSizeB = scale * 4096 >> 10;
        this.fontSizeA = Math.max(4096, this.fontSizeA);
        this.fontSizeB = Math.max(4096, this.fontSizeB);
        this.updateButtonSize();
    }
    
    /**
     * Places the three bar buttons along the bottom of bgRect and the four slot rects around its
     * centre. It does nothing until resource 208 is loaded, which startGame does before calling
     * it; onSizeChanged calls it again on later resizes.
     */
    private void layoutButtons() {
        if (!CheatStore.isLoaded(208)) {
            return;
        }
        if (this.hudRects == null) {
            this.hudRects = new Rect[12];
            this.hudWidths = new int[12];
            this.hudHeights = new int[12];
            for (int j = 0; j < 12; ++j) {
                this.hudRects[j] = new Rect();
            }
        }
        final int volW = CheatStore.frameWidth(2);
        final int volH = CheatStore.frameHeight(2);
        final int starH = CheatStore.frameHeight(5);
        final Rect barArea = this.bgRect;
        // Button tops sit so that their bottom edge lands 988/1024 of the way down the area, and
        // the bar is centred vertically on the buttons.
        final int barY = barArea.top + (barArea.getHeight() * 988 >> 10) - volH;
        this.barY = barY + (volH - starH >> 1);
        // The first button starts 200/1024 (about 20%) of the width in from the left edge.
        final int step = barArea.getWidth() * 200 >> 10;
        final int sx = barArea.left + step;
        final int sy2 = barArea.getCenterX() - volW / 2 - 1;
        final int sx2 = sy2 + volW + 1;
        // Mirrors the left gap on the right side. Example: width 240, left 0, button width 20
        // gives sx = 46, sy2 = 109, sx2 = 130 and sx3 = 130 + 40 + 2 = 172. Both gaps are then 43
        // px, from 66 to 109 and from 129 to 172.
        final int sx3 = sx2 + (sy2 - sx - volW - 3) + 2;
        this.hudRects[0].set(sx, barY, volW, volH);
        this.hudRects[1].set(sy2, barY, volW, volH);
        this.hudRects[2].set(sx3, barY, volW, volH);
        // These values match the masks that onUpdate passes to consumeHeld, linking each button to
        // its input.
        this.hudHeights[0] = 1040;
        this.hudHeights[1] = 129;
        this.hudHeights[2] = 8196;
        this.hudWidths[0] = 1;
        this.hudWidths[1] = 1;
        this.hudWidths[2] = 1;
        final int midX = barArea.getCenterX();
        final int midY = barArea.top + (barArea.getHeight() - volH) / 2;
        // Horizontal slot offset is a quarter of the shorter side; the vertical offset is capped
        // at it, so the four slots form a cross no wider than it is tall.
        final int hOffset = Math.min(barArea.getWidth(), barArea.getHeight()) / 4;
        final int vOffset = barArea.bottom - volH * 2 - midY;
        final int finalVOffset = (vOffset > hOffset) ? hOffset : vOffset;
        final int droneW = CheatStore.frameWidth(6);
        final int droneH = CheatStore.frameHeight(6);
        this.hudRects[3].set(0, 0, droneW, droneH);
        this.hudRects[3].setCenter(midX - hOffset, midY);
        this.hudRects[4].set(0, 0, droneW, droneH);
        this.hudRects[4].setCenter(midX + hOffset, midY);
        this.hudRects[5].set(0, 0, droneW, droneH);
        this.hudRects[5].setCenter(midX, midY - finalVOffset);
        this.hudRects[6].set(0, 0, droneW, droneH);
        this.hudRects[6].setCenter(midX, midY + finalVOffset);
        final int centerX = barArea.getCenterX();
        final int centerY = barArea.getCenterY();
        final int[] droneIndices = { 3, 4, 5, 6 };
        // Pulls each slot rect a third of the way toward the area centre; a rect 60 px left of
        // centre moves 20 px right.
        for (int i = 0; i < droneIndices.length; ++i) {
            final int idx = droneIndices[i];
            final int drX = this.hudRects[idx].getCenterX();
            final int drY = this.hudRects[idx].getCenterY();
            final int dx = (centerX - drX) / 3;
            final int dy = (centerY - drY) / 3;
            this.hudRects[idx].move(dx, dy);
        }
    }
    
    public final void initScreen() {
        super.initScreen();
    }
    
    /**
     * Sets the four record store names once, from appInfo[0] plus a suffix. A name that is missing
     * or "NULL" becomes an empty prefix, and entries 1 and 3 use the bare name.
     */
    protected final void loadResources() {
        if (CheatStore.getStoreNames() == null) {
            final String[] paths = new String[this.saveSlotCount];
            String name = this.appInfo[0];
            if ("NULL".equals(name) || name == null) {
                name = "";
            }
            paths[0] = new StringBuffer().append(name).append("_opt").toString();
            paths[1] = new StringBuffer().append(name).append("").toString();
            paths[2] = new StringBuffer().append(name).append("_his").toString();
            paths[3] = new StringBuffer().append(name).append("").toString();
            CheatStore.setStoreNames(paths);
        }
    }
    
    /**
     * Reads the link URL from the app before any screen asks for it, runs the initSystems hook,
     * and enters state 1, which at once chains to state 2.
     */
    public void onStart() {
        super.onStart();
        final GameLoop instance = (ScreenManager)GameLoop.instance;
        LinkInfo.url = LinkInfo.read(instance.app);
        this.initSystems();
        this.setState(1);
    }
    
    /**
     * When sound is switched back on after startup, restarts music: track 1 if the screen stored
     * at the current index is 6, otherwise track 0.
     */
    public final void setSoundEnabled(final boolean b) {
        super.setSoundEnabled(b);
        if (this.currentState > 7 && b) {
            if (this.previousScreens[this.currentIndex] == 6) {
                this.playSound(1);
                return;
            }
            this.playSound(0);
        }
    }
    
    /**
     * Switches states and runs each state's entry action. The loop lets state 12 fall through to
     * state 8 without recursion: after its action, state becomes 8, and the next pass stores 8 and
     * returns through the default case.
     */
    private void setState(int state) {
        while (true) {
            // Startup states are ignored while the current screen has flag 4, and entering the
            // current state again does nothing.
            if (state <= 7 && this.currentIndex >= 0 && this.hasFlag(this.currentIndex, 4)) {
                return;
            }
            if (state == this.currentState) {
                return;
            }
            this.currentState = state;
            switch (state) {
                case 1: {
                    this.setState(2);
                    return;
                }
                case 2: {
                    this.enter(0, 1);
                    this.setTimer(0, 2500);
                    return;
                }
                case 4: {
                    // Stores ~screenState, negative for any state of zero or more, which sets it
                    // apart from the plain screenState stored on the path through state 5.
                    this.setSaved(3, -1 - this.screenState);
                    this.enter(3, 1);
                    return;
                }
                case 5: {
                    this.enter(4, 1);
                    return;
                }
                case 6: {
                    this.enter(1, 1);
                    this.setTimer(0, 2500);
                    return;
                }
                case 7: {
                    this.enter(2, 1);
                    // Starts the clock that checkAchievements measures earned times against.
                    this.levelStartMillis = System.currentTimeMillis();
                    this.setTimer(1, 6000);
                    return;
                }
                case 9: {
                    this.stopSound(1);
                    this.playSound(2);
                    return;
                }
                case 10: {
                    this.stopSound(2);
                    this.playSound(1);
                    return;
                }
                case 11: {
                    if (this.soundPlayer != null) {
                        this.soundPlayer.pause();
                    }
                    return;
                }
                case 12: {
                    if (this.isPlaying()) {
                        this.saveSettings();
                        this.saveProgress();
                        // Pushes screen 33 onto the history before leaving play, so returning from
                        // the end screen finds the menu that was showing.
                        if (33 != this.currentIndex) {
                            this.previousScreens[33] = (byte)this.currentIndex;
                            super.saveCurrent();
                            this.currentIndex = 33;
                            if (this.root != null) {
                                this.root = null;
                            }
                        }
                        this.goTo(15);
                    }
                    else {
                        this.saveSettings();
                        if (this.returnToMenu) {
                            this.goTo(33);
                        }
                        else {
                            this.loadLevel(this.currentLevel);
                            this.setupLevelSession(0, this.currentLevel);
                            this.enter(13, -1);
                        }
                    }
                    // Run ending is done; control settles in menu state 8.
                    state = 8;
                    continue;
                }
                default: {
                    break;
                }
            }
            return;
        }
    }
    
    /**
     * Dispatches a packed command. Codes not handled here go to the superclass, and some cases
     * issue further commands built with Action.make(code, param), which then run back through this
     * method.
     */
    public final void applyCommand(final int n) {
        // the low 10 bits select the action, the bits above carry its parameter
        final int n2 = Action.param(n);
        switch (Action.code(n)) {
            case 15: {
                super.applyCommand(n);
                // After the base class handles code 15, state 5 moves on to state 6; code 16 moves
                // state 4 to 5, or otherwise issues command 19.
                if (this.currentState == 5) {
                    this.setState(6);
                    break;
                }
                break;
            }
            case 16: {
                super.applyCommand(n);
                this.setSaved(3, this.getScreenState());
                if (this.currentState == 4) {
                    this.setState(5);
                    break;
                }
                this.applyCommand(19);
                break;
            }
            case 38: {
                // Restart from screen 17 counts stat 8 and this level's counter 4 and stops the
                // music. Both paths reload the level and reset the session before moving to
                // screens 25 and 13.
                if (this.getCurrentIndex() == 17) {
                    setStat(8, 1);
                    this.bumpCounter(4, 1);
                    if (this.soundPlayer != null) {
                        this.soundPlayer.stop();
                    }
                }
                this.restoreCurrent();
                this.loadLevel(this.currentLevel);
                this.setupLevelSession(0, this.currentLevel);
                this.setState(8);
                this.goTo(25);
                this.goTo(13);
                break;
            }
            case 36: {
                // Once a run has been scored, the pause key opens the pause flow of command 35;
                // before that it stops the run through state 11 and screen 17.
                if (this.isPlaying() && this.sessionFlag) {
                    this.applyCommand(35);
                    break;
                }
                this.setState(11);
                this.goTo(17);
                break;
            }
            case 34: {
                final int n3 = this.getPreviousIndex();
                // The resume track is chosen once: 2 when the screen before was 15 or 33, else 1.
                // A state saved by command 33 is restored and then cleared.
                if (this.startMode == -1) {
                    if (n3 != 15 && n3 != 33) {
                        this.startMode = 1;
                    }
                    else {
                        this.startMode = 2;
                    }
                }
                this.soundPlayer.resume();
                this.playSound(this.startMode);
                this.restoreCurrent();
                if (this.resumeState != -1) {
                    this.setState(this.resumeState);
                    this.resumeState = -1;
                    break;
                }
                break;
            }
            case 37: {
                // State 9 runs the engine with input, and state 10 runs it without input when
                // menu, result or demo mode is set. The loop sound follows the same choice.
                final int n4 = this.isPlaying() ? 9 : 10;
                super.applyCommand(19);
                if (this.getState2(4) != 0) {
                    if (n4 == 9) {
                        this.playLoopSound(2);
                    }
                    else {
                        this.playLoopSound(1);
                    }
                }
                this.setState(n4);
                break;
            }
            case 44: {
                this.linkedTarget = n2;
                this.linkedIndex = this.getCurrentIndex();
                // Stores the group name from table 155 in string 45, then restarts the demo pick
                // inside that group and switches to track 1.
                Device.setString(45, Device.getString(CheatStore.getValue(155, this.linkedTarget, 0)));
                this.selectLevel();
                this.stopSound(2);
                this.playSound(1);
                break;
            }
            case 27: {
                this.goTo(13);
                break;
            }
            case 47: {
                this.chosenIndex = n2;
                // Fills the three rating rows on screen 12. For each attribute it scans the four
                // rows of table 269 for minimum, maximum and the chosen row's value, and column 3
                // is combined with column 4 as sqrt(a * b).
                if (this.getCurrentIndex() == 12) {
                    final Widget root = this.getRoot().find(58);
                    final int[] array = { 4, 3, 5 };
                    for (int i = 0; i < 3; ++i) {
                        final Widget g = root.getChild(i);
                        final int n5 = array[i];
                        int j = Integer.MIN_VALUE;
                        int k = Integer.MAX_VALUE;
                        int l = 0;
                        int n6 = 0;
                        while (l < 4) {
                            int n7 = CheatStore.getValue(269, l, n5);
                            if (n5 == 3) {
                                n7 = MathUtil.sqrt(n7 * CheatStore.getValue(269, l, 4));
                            }
                            if (n7 > j) {
                                j = n7;
                            }
                            if (n7 < k) {
                                k = n7;
                            }
                            if (l == this.chosenIndex) {
                                n6 = n7;
                            }
                            ++l;
                        }
                        // Maps the chosen value to 1 to 5 filled icons: with min 10, max 30 and
                        // value 20, 1 + 4 * 10 / 20 = 3 filled and 2 empty.
                        final int n8 = 1 + 4 * (n6 - k) / (j - k);
                        final Widget f = g.find(61);
                        int n9 = 0;
                        while (n9 < n8) {
                            f.getChild(n9).setImage(CheatStore.imageId(1, 0));
                            ++n9;
                        }
                        while (n9 < 5) {
                            f.getChild(n9).setImage(CheatStore.imageId(1, 1));
                            ++n9;
                        }
                    }
                    this.applyCommand(23);
                    break;
                }
                break;
            }
            case 32: {
                final int nextLevel = this.nextUnlockedLevel(this.currentLevel);
                final int b = CheatStore.getValue(272, nextLevel, 2);
                // When the next level is in another group, this finds the row of data table 0
                // whose command is 44 for that group. It registers that row as the back target of
                // screen 18 before loading the level through command 28.
                if (b != this.linkedTarget) {
                    this.linkedTarget = b;
                    final int table = CheatStore.getEntry(this.dataKey, 0);
                    final int h = CheatStore.getRowCount(table);
                    final int target = Action.make(44, b);
                    int n10 = -1;
                    for (int n11 = 0; n11 < h; ++n11) {
                        if (target == CheatStore.getValue(table, n11, 3)) {
                            n10 = n11;
                            break;
                        }
                    }
                    this.linkedIndex = n10;
                    this.setPrevIndex(this.linkedIndex, 18);
                }
                this.applyCommand(Action.make(28, nextLevel));
                break;
            }
            case 45: {
                this.setState(8);
                this.enter(this.linkedIndex, -1);
                this.selectLevel();
                this.stopSound(2);
                this.playSound(1);
                break;
            }
            case 48: {
                this.applyCommand(Action.make(49, n2));
                break;
            }
            case 49: {
                this.targetLevel = this.chosenIndex;
                // setState(0, x) with two arguments is the base class's stored-value setter, not
                // the private one-argument state switch; slot 0 later reaches startLevelSession
                // through setupLevelSession.
                this.setState(0, this.targetLevel);
                this.setupLevelSession(0, this.selectedLevel);
                if (this.bonusTextId >= 0) {
                    this.goTo(29);
                    break;
                }
                this.applyCommand(Action.make(26, this.selectedLevel));
                break;
            }
            case 33: {
                this.goTo(16);
                // Remembers the menu state so command 34 can put it back after the pause screen.
                this.resumeState = this.currentState;
                this.setState(13);
                break;
            }
            case 41: {
                this.goTo(26);
                break;
            }
            case 50: {
                // Deleting both records and reloading gives default masks and zeroed counters,
                // because loadSettings and loadProgress fall back to defaults when a record is
                // missing.
                CheatStore.deleteRecord(1);
                CheatStore.deleteRecord(2);
                this.setState(0, 0);
                this.loadSettings();
                this.loadProgress();
                this.restoreCurrent();
                break;
            }
            case 35: {
                this.pauseSound();
                this.goTo(17);
                // Makes screen 25 the back target of pause screen 17.
                this.setPrevIndex(17, 25);
                this.setState(11);
                this.applyCommand(23);
                break;
            }
            case 51: {
                this.restoreCurrent();
                this.setState(12);
                break;
            }
            case 52: {
                this.restoreCurrent();
                break;
            }
            case 26: {
                final int currentIndex2 = this.getCurrentIndex();
                this.goTo(25);
                // Coming from screen 13, play starts at once in state 9; from anywhere else screen
                // 13 is shown first.
                if (currentIndex2 == 13) {
                    this.setState(9);
                    break;
                }
                this.goTo(13);
                break;
            }
            case 28: {
                this.loadLevel(n2);
                this.setupLevelSession(0, this.selectedLevel);
                // Tutorial levels pass through screen 29 before the level screen.
                if (this.tutorialMode) {
                    this.goTo(29);
                    break;
                }
                this.goTo(13);
                break;
            }
            case 30:
            case 31:
            case 29: {
                this.returnToMenu = false;
                if (this.getCurrentIndex() == 33) {
                    this.returnToMenu = true;
                    this.restoreCurrent();
                }
                // Maps the command to a session mode: 29 gives 1 and 31 gives 2 (menu mode), 30
                // gives 3 (result mode), so isPlaying is false and state 10 steps the engine
                // without input. The tests compare the whole command value.
                int n12 = 0;
                if (n == 29) {
                    n12 = 1;
                }
                if (n == 31) {
                    n12 = 2;
                }
                if (n == 30) {
                    n12 = 3;
                }
                this.setupLevelSession(n12, this.selectedLevel);
                this.goTo(25);
                this.setState(10);
                setStat(14, 1);
                break;
            }
            case 59: {
                final String url = LinkInfo.url;
                final GameLoop gameLoop = this;
                try {
                    // Opens the link and stops the game loop; failures to open are swallowed and
                    // the loop keeps running.
                    Language.openLink(gameLoop.getApp(), url);
                    gameLoop.stop();
                }
                catch (Exception ex) {}
                break;
            }
            case 58: {
                final String url = LinkInfo.url;
                // Screen 7 is offered only for a real URL; a missing URL or the markers "nolink"
                // and "none" lead to screen 8.
                if (url != null && !url.equals("nolink") && !url.equals("none")) {
                    this.goTo(7);
                    break;
                }
                this.goTo(8);
                break;
            }
            case 60: {
                this.goTo(-1);
                break;
            }
            case 40: {
                // While command 5 is active, this makes the startup waits in onUpdate finish on
                // their next check.
                if (this.isCommandActive(5)) {
                    this.savedState = this.currentState;
                    break;
                }
                break;
            }
            case 53: {
                break;
            }
            case 39: {
                this.setState(8);
                this.enter(6, -1);
                break;
            }
            case 54: {
                final int index = Action.param(n);
                final Widget list = this.getRoot().find(35);
                final Widget row = list.findByIndex(index);
                Widget detail;
                if ((detail = row.find(20)) == null) {
                    // Builds the detail panel once per row: a second test of find(20) keeps focus
                    // changes from stacking panels. The description is replaced by text 264 unless
                    // the entry is marked always visible (column 6 equal to 1) or already earned
                    // (column 5 nonzero).
                    final boolean alwaysVisible = CheatStore.getValue(278, index, 6) == 1;
                    final int visible = (alwaysVisible | (CheatStore.getValue(278, index, 5) != 0)) ? 1 : 0;
                    int descId = CheatStore.getValue(278, index, 1);
                    if (visible == 0) {
                        descId = 264;
                    }
                    final Widget widget = new Widget();
                    widget.loadTemplate(212, 20);
                    widget.setLayout(0);
                    widget.setAlign(20);
                    final Widget widget2 = new Widget();
                    widget2.loadTemplate(212, 26);
                    widget2.setAlign(4);
                    widget2.setMinSize(Device.fontHeight(4), 1);
                    widget2.setSpacing(24);
                    widget2.setColor(-7117306);
                    widget2.setHighlighted(true);
                    (detail = new Widget()).loadTemplate(212, 16);
                    detail.setAlign(4);
                    detail.setSpacing(4);
                    detail.setColor(-11911904);
                    detail.setHighlighted(true);
                    detail.setText(descId);
                    widget.add(widget2);
                    widget.add(detail);
                    row.add(widget);
                    // Command 23 is also issued after other widget changes in this class.
                    this.applyCommand(23);
                    break;
                }
                break;
            }
            case 55: {
                final int index = Action.param(n);
                final Widget list = this.getRoot().find(35);
                final Widget row = list.findByIndex(index);
                final Widget detail = row.find(20);
                if (detail != null) {
                    row.remove(detail);
                    break;
                }
                break;
            }
            case 56: {
                if (!this.tutorialMode) {
                    // Tutorial runs never add to the progress total.
                    this.addProgress(n2);
                    break;
                }
                break;
            }
            case 42: {
                // Picks a new demo level only when none is pending, then switches to track 1.
                if (this.pendingLevel < 0) {
                    this.selectLevel();
                }
                this.stopSound(2);
                this.playSound(1);
                break;
            }
            case 46: {
                int n14 = this.getState2(0);
                // Stores the bonus chosen in slot 0 in saved slot 12, falling back to bonus 0 when
                // the chosen one is not unlocked.
                if (!this.hasBonus(n14)) {
                    n14 = 0;
                }
                this.setSaved(12, n14);
                break;
            }
            case 57: {
                final String[] texts = new String[6];
                texts[0] = Device.getString(-1);
                texts[1] = Device.getString(-1);
                texts[2] = Device.getString(-1);
                texts[3] = Device.getString(-1);
                texts[4] = Device.getString(-1);
                texts[5] = Device.getString(-1);
                Device.getString(-1).toLowerCase();
                break;
            }
            default: {
                super.applyCommand(n);
                break;
            }
        }
    }
    
    /**
     * Records the track before playing it so command 34 can resume the same one.
     */
    public final void playSound(final int startMode) {
        this.startMode = startMode;
        super.playSound(startMode);
    }
    
    /**
     * Adds to the progress total, which is clamped at 0, and builds one reward row for each
     * threshold crossed. Each row shows as many icons as the gap from the previous threshold and
     * sets the bonus or slot bits it grants. The row label uses the last kind found, so a slot
     * wins over a bonus and a bonus over a level.
     */
    private void addProgress(final int amount) {
        this.levelItems = null;
        int n = this.totalStars + amount;
        if (n < 0) {
            n = 0;
        }
        int i;
        // Rows are built only when the total grows and a threshold above the old total exists.
        if (n > this.totalStars && (i = this.findNextLevelIndex()) >= 0) {
            int n2 = 0;
            int levelStars = levelStars(i);
            int stars = this.totalStars;
            // Example: old total 5, gain 4, thresholds 6, 9 and 12. This gives a row for 6 with 1
            // icon and a row for 9 with 3 icons, then stops because 12 > 9. Index 49 is never
            // reached.
            while (levelStars <= n && i < 49) {
                if (this.levelItems == null) {
                    this.levelItems = new Vector();
                }
                int kind = -1;
                String string = "";
                final int unlockedLevel = CheatStore.getValue(273, i, 0);
                // Level rewards are labelled with the group name, a dash and the level's column 3
                // number, except that level 21 is labelled with 6.
                if (unlockedLevel > 0) {
                    final int groupIndex = CheatStore.getValue(272, unlockedLevel, 2);
                    int n3 = CheatStore.getValue(272, unlockedLevel, 3);
                    if (unlockedLevel == 21) {
                        n3 = 6;
                    }
                    kind = 6;
                    string = new StringBuffer().append(Device.getString(CheatStore.getValue(155, groupIndex, 0))).append("-").append(n3).toString();
                }
                final int unlockedBonus = CheatStore.getValue(273, i, 1);
                if (unlockedBonus > 0) {
                    // Bonus and slot rewards are recorded in the persistent masks at once, and
                    // saveSettings writes them later.
                    this.bonusMask |= 1 << unlockedBonus;
                    final int bonusNameId = CheatStore.getValue(269, unlockedBonus, 0);
                    kind = 7;
                    string = Device.getString(bonusNameId);
                }
                final int unlockedSlot = CheatStore.getValue(273, i, 2);
                if (unlockedSlot > 0) {
                    this.unlockedMask |= 1 << unlockedSlot;
                    final int slotNameId = CheatStore.getValue(241, unlockedSlot, 0);
                    kind = 8;
                    string = Device.getString(slotNameId);
                }
                final Widget widget = new Widget();
                widget.loadTemplateRow(212, 213, 10);
                widget.find(52).setText(this.slotIds[n2]);
                Device.setParam(kind, string);
                Device.setTextRef(this.slotIds[n2], kind);
                final int n4 = levelStars - stars;
                stars += n4;
                final Widget f = widget.find(73);
                for (int k = 0; k < n4; ++k) {
                    final Widget widget2 = new Widget();
                    widget2.loadTemplate(212, 54);
                    f.add(widget2);
                }
                this.levelItems.addElement(widget);
                ++n2;
                if (++i >= 49) {
                    break;
                }
                levelStars = levelStars(i);
            }
        }
        // Stores the new total and mirrors it into stat 1, which setStat treats according to its
        // mode column.
        setStat(1, this.totalStars = n);
    }
    
    /**
     * Returns the first of the 49 thresholds above the current total, or -1 when all are reached.
     */
    private int findNextLevelIndex() {
        int n = -1;
        for (int i = 0; i < 49; ++i) {
            if (levelStars(i) > this.totalStars) {
                n = i;
                break;
            }
        }
        return n;
    }
    
    /**
     * Progress needed for unlock row n, from column 3 of table 273.
     */
    private static int levelStars(final int n) {
        return CheatStore.getValue(273, n, 3);
    }
    
    /**
     * Adds content that depends on progress while the base class lays out screen n. It handles the
     * level screen (type 8), the result screen 15, the rating screen 12, the slot list 31 and the
     * bonus text screen 29, and on wide screens it also widens the entries of type 13 widgets.
     */
    public void layoutItem(final Widget widget, final int n) {
        super.layoutItem(widget, n);
        if (n == 6) {
            widget.find(8).setMinSize(0, Device.fontHeight(0));
        }
        else if (widget.getType() == 8) {
            final Widget f = widget.find(6);
            final Widget widget2 = widget.find(44);
            // Without a stored best, the best-value row is hidden; extraCount icons then show the
            // progress still needed for the next unlock.
            if (!this.hasCounter) {
                widget2.setMode(2);
            }
            for (int i = 0; i < this.extraCount; ++i) {
                final Widget widget4 = new Widget();
                widget4.loadTemplate(212, 54);
                widget2.add(widget4);
            }
            final Widget widget5 = new Widget();
            widget5.loadTemplate(212, 52);
            widget2.add(widget5);
            // Levels of type 3 show the required bonus items for each of the three star grades
            // before each grade's label.
            if (this.levelType == 3) {
                final Widget b = widget.findDeep(48, -1);
                for (int j = 0; j < 3; ++j) {
                    final Widget g = b.getChild(j);
                    final Widget f3 = g.find(52);
                    g.insert(g.indexOf(f3), this.buildBonusList(j, -1));
                }
            }
            final Widget f4 = widget.find(22);
            if (f4 != null) {
                widget.layout(this.screenBounds, this);
                final Widget f5 = widget.find(48);
                // Lays out once to measure the height left between header 6 and button group 22
                // after widget 48, then gives half of it, less 2 px, to spacer 57. Example: 300 -
                // 100 - 160 = 40 leaves a spacer of 18 px.
                final int n2 = f4.getBounds().top - f.getBounds().bottom - f5.getBounds().getHeight();
                if (n2 > 0) {
                    widget.find(57).setMinSize(this.bgWidth, (n2 >> 1) - 2);
                }
            }
        }
        else if (n == 15) {
            final Widget f6 = widget.find(67);
            // Command 23 is true when stars were earned, so this branch is the failed-run layout.
            // On type-3 levels it lists the bonus items that were not collected, using lockedMask
            // of the engine.
            if (!this.isCommandActive(23)) {
                final Widget f7 = widget.find(68);
                f6.setText(161);
                f7.setColor(-1057030144);
                final Widget widget6 = new Widget();
                widget6.loadTemplate(212, 70);
                widget6.setText(92);
                final Widget f8 = f7.find(71);
                if (this.levelKind == 3) {
                    final Widget widget7 = this.buildBonusList(0, lockedMask(this.engine));
                    widget7.setAlign(3);
                    f8.add(widget7);
                    f8.setLayout(2);
                    f8.setAlign(3);
                    f8.setSpacing(0);
                    widget6.setAlign(6);
                    widget6.setCrossAlign(6);
                    widget6.setSpacing(0);
                    widget6.setMargin(10, 0);
                }
                f8.add(widget6);
                f7.setHighlighted(true);
            }
            else {
                // Reward rows are attached once and the list is cleared afterwards, so a later
                // layout of the same screen does not move them again.
                if (this.starGain > 0) {
                    final Widget f9 = widget.find(63);
                    for (int k = 0; k < this.starGain; ++k) {
                        final Widget widget8 = new Widget();
                        widget8.loadTemplate(212, 54);
                        f9.add(widget8);
                    }
                    if (this.levelItems != null) {
                        final Widget f10 = widget.find(65);
                        for (int l = 0; l < this.levelItems.size(); ++l) {
                            f10.add((Widget)this.levelItems.elementAt(l));
                        }
                        final Widget f11 = widget.find(66);
                        if (f11 != null) {
                            final Widget widget9 = new Widget();
                            widget9.loadTemplate(212, 44);
                            f11.add(widget9);
                        }
                    }
                    this.levelItems = null;
                }
                f6.setText(160);
                final Widget f12 = widget.find(68);
                f12.setColor(-1072947132);
                f12.setHighlighted(true);
            }
        }
        else if (n == 12) {
            final Widget f13 = widget.find(58);
            final int[] array = { 332, 333, 334 };
            // Three empty rating rows; command 47 fills their icons when a row is chosen.
            for (int n3 = 0; n3 < 3; ++n3) {
                final Widget widget10 = new Widget();
                widget10.loadTemplateRow(212, 213, 6);
                f13.add(widget10);
                widget10.setText(array[n3]);
            }
        }
        else if (n == 31) {
            int n4 = 0;
            int n5 = 0;
            for (int n6 = 0; n6 < 12; ++n6) {
                if (this.isSlotUnlocked(n6)) {
                    for (int n7 = 0; n7 < 3; ++n7) {
                        // The first time a slot from group g (slots 4g to 4g + 3) is listed, the
                        // headers of every group up to g that are not yet shown are inserted
                        // before it. The bit set n5 tracks which headers exist.
                        if (n6 >= n7 << 2) {
                            if ((n5 & 1 << n7) == 0x0) {
                                final Widget widget11 = new Widget();
                                widget11.loadTemplate(212, 36);
                                widget11.setAlign(3);
                                widget11.setLayout(2);
                                final Widget widget12 = new Widget();
                                widget12.loadTemplate(212, 30);
                                widget12.setText(bonusIcons[n7]);
                                widget12.setAlign(3);
                                widget12.setCrossAlign(3);
                                widget11.add(widget12);
                                n4 = this.addItem(widget, widget11, n4);
                                n5 |= 1 << n7;
                            }
                        }
                    }
                    final Widget widget13 = new Widget();
                    widget13.loadTemplate(212, 36);
                    widget13.setLayout(2);
                    widget13.setSelectable(true);
                    final Widget widget14 = new Widget();
                    widget14.loadTemplate(212, 26);
                    widget13.add(widget14);
                    final Widget widget15 = new Widget();
                    widget15.loadTemplate(212, 30);
                    // Slot n6 belongs to group n6 >> 2 at position n6 & 3; slot 6, for example,
                    // gets title 1 and label 2.
                    widget15.setText(slotTitles[n6 >> 2]);
                    widget13.add(widget15);
                    final Widget widget16 = new Widget();
                    widget16.loadTemplate(212, 30);
                    widget16.setAlign(6);
                    widget16.setText(slotLabels[n6 & 0x3]);
                    widget13.add(widget16);
                    final Widget widget17 = new Widget();
                    widget17.loadTemplate(212, 27);
                    widget17.setImage(CheatStore.imageId(10, n6));
                    widget13.add(widget17);
                    final Widget widget18 = new Widget();
                    widget18.loadTemplate(212, 20);
                    widget18.setLayout(4);
                    widget18.setAlign(20);
                    final Widget widget19 = new Widget();
                    widget19.loadTemplate(212, 30);
                    widget19.setStyle(4);
                    widget19.setText(CheatStore.getValue(241, n6, 0));
                    widget18.add(widget19);
                    final Widget widget20 = new Widget();
                    widget20.loadTemplate(212, 30);
                    widget20.setStyle(4);
                    widget20.setText(CheatStore.getValue(241, n6, 1));
                    widget18.add(widget20);
                    widget13.add(widget18);
                    n4 = this.addItem(widget, widget13, n4);
                }
            }
        }
        else if (n == 29) {
            widget.find(6).setText(310);
            final Widget f14 = widget.find(15);
            f14.setText(this.bonusTextId);
        }
        // A width-to-height ratio above 1540/1024 (about 1.5:1) counts as wide; entries with id 15
        // inside type 13 widgets, at most ten, then get three quarters of the width.
        if ((this.bgWidth << 10) / this.bgHeight > 1540 && widget.getType() == 13) {
            final int n8 = this.bgWidth * 3 / 4;
            final Widget[] array2 = new Widget[10];
            final int a = widget.collect(15, array2, 0);
            for (int n9 = 0; n9 < a; ++n9) {
                array2[n9].setMinSize(n8, 0);
            }
        }
    }
    
    /**
     * Builds list content for the data tables: stats (242), achievements (278) and the level
     * buttons (272). Columns 3 and 4 of data table 0 name the row template.
     */
    protected final void onLayout(final Widget widget, final int n) {
        if (n == 242) {
            final int c = CheatStore.getEntry(this.dataKey, 3);
            final int c2 = CheatStore.getEntry(this.dataKey, 4);
            final int n2 = n;
            final int h = CheatStore.getRowCount(n2);
            int n3 = 0;
            for (int i = 0; i < h; ++i) {
                final int labelId = CheatStore.getValue(n2, i, 0);
                final int value = CheatStore.getValue(n2, i, 4);
                final int valueTextId = CheatStore.getValue(n2, i, 3);
                final int format = CheatStore.getValue(n2, i, 2);
                final int flags = CheatStore.getValue(n2, i, 5);
                // Rows with bit 0 of column 5 set are kept out of the stats list.
                if ((flags & 0x1) == 0x0) {
                    switch (format) {
                        case 6: {
                            // Format 6 scales by 1380/1024 before decimal formatting: a value of
                            // 1000 is shown as 1347.
                            Device.setString(valueTextId, Device.formatDecimal(value * 1380 >> 10));
                            break;
                        }
                        case 7: {
                            Device.setString(valueTextId, Device.formatTime(value));
                            break;
                        }
                        case 8: {
                            Device.setString(valueTextId, Device.formatCount(value));
                            break;
                        }
                        default: {
                            Device.setString(valueTextId, String.valueOf(value));
                            break;
                        }
                    }
                    final Widget widget2 = new Widget();
                    widget2.loadTemplateRow(c, c2, 34);
                    final Widget g = widget2.getChild(0);
                    final Widget g2 = widget2.getChild(1);
                    g.setMargin(8, 0);
                    g2.setMargin(8, 0);
                    g.setText(labelId);
                    g2.setText(valueTextId);
                    n3 = this.addItem(widget, widget2, n3);
                }
            }
        }
        else if (n == 278) {
            final int c3 = CheatStore.getEntry(this.dataKey, 3);
            final int c4 = CheatStore.getEntry(this.dataKey, 4);
            final int n4 = n;
            final int h2 = CheatStore.getRowCount(n4);
            int n5 = 0;
            for (int j = 0; j < h2; ++j) {
                final int b6 = CheatStore.getValue(n4, j, 0);
                final int b7 = CheatStore.getValue(n4, j, 2);
                final int b8 = CheatStore.getValue(n4, j, 3);
                final int b9 = CheatStore.getValue(n4, j, 5);
                final Widget widget3 = new Widget();
                widget3.loadTemplateRow(c3, c4, 34);
                widget3.setSelectable(true);
                // Focus and blur commands carry the row index above the low 10 bits, so commands
                // 54 and 55 can find the row to expand or collapse.
                widget3.setFocusCommand(54 | j << 10);
                widget3.setBlurCommand(55 | j << 10);
                final Widget g3 = widget3.getChild(0);
                final Widget g4 = widget3.getChild(1);
                // The value text shows string 155 once the entry is earned and string 162 when
                // column 3 is zero. Otherwise, if column 4 is a code-16 stat condition, it shows
                // progress of that stat toward the threshold.
                if (b9 != 0) {
                    Device.setString(b7, Device.getString(155));
                }
                else if (b8 == 0) {
                    Device.setString(b7, Device.getString(162));
                }
                else {
                    final int b10 = CheatStore.getValue(n4, j, 4);
                    if ((b10 & 0x3FF) == 0x10) {
                        Device.setString(b7, Device.getProgressText(CheatStore.getValue(242, Action.firstParam(b10), 4), Action.secondParam(b10)));
                    }
                }
                g3.setMargin(8, 0);
                g4.setMargin(8, 0);
                g3.setText(b6);
                g4.setText(b7);
                n5 = this.addItem(widget, widget3, n5);
            }
        }
        else if (n == 272) {
            final Widget f5 = widget.find(22);
            final int a = f5.getChildCount();
            for (int k = 0; k < a; ++k) {
                final Widget g5 = f5.getChild(k);
                final int d = g5.getActionCommand();
                // Only buttons whose command is code 28 (load level) get a level image: the star
                // grade from table 209 when the level is open, or a locked image otherwise.
                if ((d & 0x3FF) == 0x1C) {
                    final int n6 = d >> 10;
                    int n7 = CheatStore.imageId(0, 4);
                    if (this.isLevelAvailable(n6)) {
                        n7 = CheatStore.getValue(209, this.levelStarsOf(n6), 1);
                    }
                    final Widget e = g5.getPart(0);
                    if (e != null) {
                        g5.findById(e.getParentId()).setLayout(2);
                        e.setImage(n7);
                    }
                    final Widget g6 = g5.getPart(1);
                    // A label left without text gets the name of the level's type.
                    if (g6.getText() < 0) {
                        g6.setText(levelTypeTextId(n6));
                    }
                }
            }
        }
    }
    
    /**
     * Adjusts layouts that need measured sizes once screen n is entered.
     */
    protected final void onEnter(final int n) {
        if (n == 31) {
            final Widget root = this.root;
            final Widget f = root.find(35);
            f.reset();
            f.setAlign(3);
            final int width = f.getBounds().getWidth();
            // Example: screen 240 and list 200 with no side anchor gives space 40, an indent of 4
            // on the first child and a margin of 18 on the fourth; bits 0xC of the anchor first
            // subtract the focus width.
            int space = this.screenBounds.getWidth() - width;
            final int anchor = this.findWidget(root).getAnchor();
            if ((anchor & 0xC) != 0x0) {
                space -= this.focusWidth;
            }
            final int indent = space / 10;
            final int rest = space - indent;
            final int count = f.getChildCount();
            for (int i = 0; i < count; ++i) {
                final Widget row = f.getChild(i);
                row.setSpacing(4);
                if (row.getChildCount() > 3) {
                    row.getChild(0).setMinSize(indent, 1);
                    row.getChild(3).setMargin(rest >> 1, 0);
                }
            }
            root.layout(root.getBounds(), this);
        }
        else if (n == 13 || n == 14) {
            final Widget root2 = this.root;
            final Widget[] array = new Widget[3];
            final int a = root2.collect(50, array, 0);
            int width = 0;
            for (int i = 0; i < a; ++i) {
                final int width2 = array[i].getBounds().getWidth();
                if (width2 > width) {
                    width = width2;
                }
            }
            final int n3 = width + 4;
            for (int j = 0; j < a; ++j) {
                array[j].setMinSize(n3, 0);
            }
            this.applyCommand(23);
        }
        else if (n == 15) {
            final Widget root3 = this.root;
            root3.layout(root3.getBounds(), this);
            final Widget f2 = root3.find(79);
            if (f2 != null) {
                f2.setMinSize(f2.getBounds().getWidth(), f2.getBounds().getHeight());
                final Widget f3 = root3.find(76);
                if (f3 != null) {
                    final Widget f4 = f3.find(77);
                    f4.layout(f4.getBounds(), this);
                    final int n4 = 0 + f4.getBounds().getWidth();
                    final Widget f5 = f3.find(80);
                    f5.layout(f5.getBounds(), this);
                    final int n5 = n4 + f5.getBounds().getWidth();
                    final Widget f6 = root3.find(78);
                    f6.layout(f6.getBounds(), this);
                    final int n6 = n5 + Device.textWidth(159, f6.getStyle());
                    final int viewportW = f2.getBounds().getWidth();
                    final Widget f7 = f3.find(26);
                    f7.setMinSize(viewportW - n6 >> 1, f7.getBounds().getHeight());
                    f7.layout(f7.getBounds(), this);
                }
                root3.layout(root3.getBounds(), this);
            }
        }
    }
    
    /**
     * Styles a button for focus. Style 3 is disabled and style 1 enabled, and focus raises 1 to 2
     * and adds an indent of one 24th of the width. Rows with id 36 that are not of type 35 or 36
     * are coloured and highlighted on focus.
     */
    private void updateButton(final Widget widget, final boolean b) {
        switch (widget.getId()) {
            case 24:
            case 28:
            case 29: {
                final Widget g = widget.getChild(0);
                final Widget f = widget.find(26);
                if (!widget.isEnabled()) {
                    g.setStyle(3);
                }
                else {
                    g.setStyle(1);
                }
                if (b) {
                    if (g.getStyle() == 1) {
                        g.setStyle(2);
                    }
                    widget.setHighlighted(true);
                    f.setMinSize(this.bgWidth / 24, 0);
                }
                else {
                    if (g.getStyle() == 2) {
                        g.setStyle(1);
                    }
                    widget.setHighlighted(false);
                    f.setMinSize(0, 0);
                }
                this.applyCommand(23);
                break;
            }
            case 36: {
                if (widget.getType() != 36 && widget.getType() != 35) {
                    widget.setColor(-1334006);
                    widget.setHighlighted(b);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * New items and focus changes all pass through updateButton so their styles match their focus
     * state.
     */
    public final void onItemAdded(final Widget widget) {
        super.onItemAdded(widget);
        this.updateButton(widget, false);
    }
    
    public final void unfocus(final Widget widget) {
        super.unfocus(widget);
        this.updateButton(widget, false);
    }
    
    public final void setFocus(final Widget widget) {
        super.setFocus(widget);
        this.updateButton(widget, true);
    }
    
    /**
     * Fills version and fixed number strings every time the texts are refreshed.
     */
    public final void refresh() {
        super.refresh();
        Device.setParam(0, ((MIDlet)this.app).getAppProperty("MIDlet-Version"));
        Device.setString(302, String.valueOf(7000));
        Device.setString(303, String.valueOf(15000));
        Device.setString(304, String.valueOf(25000));
        // While paused, texts set by loadLevel are filled again so they survive the refresh.
        if (this.currentState == 11) {
            if (this.isPlaying()) {
                Device.setTextRef(157, levelTypeTextId(this.currentLevel));
            }
            this.loadLevel(this.currentLevel);
        }
        Engine.updateTexts();
    }
    
    /**
     * Works out the stars for a finished run and the best-value text, stores new progress, and
     * updates stats. A value of n zero or more is taken as the star count directly, and skips goal
     * checks and the best-value text.
     */
    private void updateStars(final int n, final Engine r) {
        int byScore = 0;
        int byTime = 0;
        this.starsEarned = 0;
        if (n >= 0) {
            this.starsEarned = n;
        }
        else {
            final int oneStarGoal = CheatStore.getValue(272, this.currentLevel, 6);
            final int twoStarGoal = CheatStore.getValue(272, this.currentLevel, 5);
            final int threeStarGoal = CheatStore.getValue(272, this.currentLevel, 4);
            switch (this.levelKind) {
                case 0:
                case 1: {
                    byTime = 1;
                    final int time = r.getTime();
                    // Kinds 0 and 1 are timed, and lower is better. With goals 60, 45 and 30 for
                    // one, two and three stars, a time of 40 earns 2 stars.
                    this.starsEarned = ((time <= threeStarGoal) ? 3 : ((time <= twoStarGoal) ? 2 : ((time <= oneStarGoal) ? 1 : 0)));
                    break;
                }
                case 2: {
                    byScore = 1;
                    this.starsEarned = starsFor(r, oneStarGoal, twoStarGoal, threeStarGoal);
                    break;
                }
                case 3: {
                    byScore = 1;
                    final Engine r3 = r;
                    final int n2 = oneStarGoal;
                    final int n3 = twoStarGoal;
                    final int n4 = threeStarGoal;
                    final GameScreen gameScreen = this;
                    final int n5 = CheatStore.getValue(272, gameScreen.currentLevel, 10);
                    final int twoStarMask = CheatStore.getValue(272, gameScreen.currentLevel, 9);
                    // Type-3 levels also require the bonus items in columns 8, 9 and 10 to be
                    // collected for three, two and one stars.
                    this.starsEarned = (gameScreen.canAfford(r3, n4, CheatStore.getValue(272, gameScreen.currentLevel, 8)) ? 3 : (gameScreen.canAfford(r3, n3, twoStarMask) ? 2 : (gameScreen.canAfford(r3, n2, n5) ? 1 : 0)));
                    break;
                }
                case 4: {
                    byScore = 1;
                    this.starsEarned = starsFor(r, oneStarGoal, twoStarGoal, threeStarGoal);
                    break;
                }
                case 5: {
                    byScore = 1;
                    this.starsEarned = starsFor(r, oneStarGoal, twoStarGoal, threeStarGoal);
                    break;
                }
            }
            // The best-value text goes to string 159, and a new best is prefixed with text 91.
            this.newBest = false;
            final StringBuffer sb = new StringBuffer();
            if (byScore != 0) {
                final int l = r.getScore();
                this.appendBest(l, 1, sb);
                sb.append(l);
            }
            else if (byTime != 0) {
                final int o_2 = r.getTime();
                this.appendBest(o_2, -1, sb);
                sb.append(this.formatLevelValue(0, o_2));
            }
            Device.setString(159, sb.toString());
        }
        final int n6 = this.currentLevel * 7;
        final int n7 = this.levelData[n6 + 1];
        final int starsEarned = this.starsEarned;
        this.starGain = 0;
        // Progress is granted only for improving on the stored grade: the gain is the column-2
        // value in table 209 for the new grade minus the one for the old grade, sent as command
        // 56. The stored grade is updated even in tutorial mode.
        if (starsEarned > n7) {
            if (!this.tutorialMode) {
                final int previous = CheatStore.getValue(209, n7, 2);
                this.starGain = CheatStore.getValue(209, starsEarned, 2) - previous;
                this.applyCommand(56 | this.starGain << 10);
            }
            this.levelData[n6 + 1] = this.starsEarned;
        }
        this.updateStatusBars(this.starsEarned);
    }
    
    /**
     * Updates stats after a run: counts by level kind and by star outcome, then percentage stats,
     * with checkAchievements passes before and after the percentages.
     */
    private void updateStatusBars(final int n) {
        switch (this.levelKind) {
            case 0:
            case 1: {
                setStat(10, 1);
                break;
            }
            case 4: {
                setStat(11, 1);
                break;
            }
            case 5: {
                setStat(12, 1);
                break;
            }
            default: {
                setStat(9, 1);
                break;
            }
        }
        setStat(7, 1);
        if (n == 0) {
            setStat(15, 1);
        }
        else if (n == 1) {
            setStat(16, 1);
        }
        else if (n == 2) {
            setStat(17, 1);
        }
        else if (n == 3) {
            setStat(18, 1);
        }
        if (this.newBest) {
            setStat(13, 1);
        }
        int n2 = 0;
        int n3 = 0;
        // Sums stars over all 50 levels; at three stars per level the maximum is 150, which is the
        // divisor for the percentage.
        for (int i = 0; i < 50; ++i) {
            n2 += this.levelData[n3 + 1];
            n3 += 7;
        }
        setStat(2, n2 * 100 / 150);
        // Each pass visits all 24 achievement rows, but once one fires, hintDelay becomes 90 and
        // the remaining calls of the pass only count down.
        for (int j = 0; j < 24; ++j) {
            this.scanIndex = j;
            this.checkAchievements();
        }
        int n4 = 0;
        for (int k = 0; k < 24; ++k) {
            if (CheatStore.getValue(278, k, 5) != 0) {
                ++n4;
            }
        }
        // Earned achievements as a percentage of 23, capped at 100.
        setStat(3, Math.min(100, n4 * 100 / 23));
        int reached = -1;
        // Unlock progress counts rows up to the first threshold at or above the total, or all 49
        // when none is.
        for (int m = 0; m < 49; ++m) {
            if (levelStars(m) >= this.totalStars) {
                reached = m;
                break;
            }
        }
        int n5 = reached;
        if (reached < 0) {
            n5 = 49;
        }
        setStat(4, n5 * 100 / 49);
        // The overall stat divides by 222 = 49 + 23 + 150, the sum of the three maxima above.
        setStat(0, (n5 + n4 + n2) * 100 / 222);
        for (int l = 0; l < 24; ++l) {
            this.scanIndex = l;
            this.checkAchievements();
        }
        this.scanIndex = 0;
    }
    
    /**
     * Records n as the level's best when there is no best yet or it beats the stored one. n2 is +1
     * when higher is better and -1 when lower is better. Example for a time: stored 50, new 42, n2
     * = -1 gives -50 < -42, a new best.
     */
    private void appendBest(final int n, final int n2, final StringBuffer sb) {
        final int b = this.levelTowerCount(this.currentLevel);
        if (b == 0 || b * n2 < n * n2) {
            this.levelData[3 + this.currentLevel * 7] = n;
            this.newBest = true;
        }
        if (this.newBest) {
            sb.append(Device.getString(91));
            sb.append(" ");
        }
    }
    
    /**
     * Three score goals in rising order; a score of 500 against goals 300, 600 and 900 earns 1
     * star.
     */
    private static int starsFor(final Engine r, final int n, final int n2, final int n3) {
        final int l = r.getScore();
        if (l >= n3) {
            return 3;
        }
        return (l >= n2) ? 2 : ((l >= n) ? 1 : 0);
    }
    
    /**
     * Bits of the 12 item kinds the engine has not collected, as the complement of the collected
     * set.
     */
    private static int lockedMask(final Engine r) {
        int n = 0;
        final int[] b = r.getCollected();
        for (int i = 0; i < 12; ++i) {
            if (b[i] > 0) {
                n |= 1 << i;
            }
        }
        return ~n;
    }
    
    /**
     * True when every bit of mask n2 has been collected and the score reaches n; mask 0b101 needs
     * items 0 and 2.
     */
    private boolean canAfford(final Engine r, final int n, final int n2) {
        return (lockedMask(r) & n2) == 0x0 && r.getScore() >= n;
    }
    
    /**
     * A slot counts as open when it is in the saved mask or in the tutorial level's unlock bits,
     * or when flag 1 is set.
     */
    public final boolean isSlotUnlocked(final int n) {
        final int n2 = 1 << n;
        return ((this.unlockedMask | this.unlockBits) & n2) == n2 || this.isFlagSet(1);
    }
    
    /**
     * Calls consumeHeld on all five input masks handled in onUpdate, so keys held with the one
     * acted on are used up too.
     */
    private void resetCooldowns() {
        this.consumeHeld(129);
        this.consumeHeld(520);
        this.consumeHeld(8196);
        this.consumeHeld(2050);
        this.consumeHeld(1040);
    }
    
    /**
     * Per-frame update. It advances the startup states, then either runs a plain frame or
     * simulates the engine in ticks, records stats from engine events, and passes to the base
     * class.
     */
    public void onUpdate() {
        switch (this.currentState) {
            case 1: {
                if (this.savedState == this.currentState) {
                    this.setState(2);
                    break;
                }
                break;
            }
            case 2: {
                if (!this.isCommandActive(5)) {
                    this.applyCommand(9);
                    break;
                }
                this.setState(3);
                break;
            }
            case 3: {
                // Startup waits end on timer expiry or on a skip from command 40; startGame loads
                // data before the menu flow starts.
                if (this.isTimerExpired(0) || this.savedState == this.currentState) {
                    this.startGame();
                    if (this.isCommandActive(6)) {
                        this.setState(4);
                    }
                    else {
                        this.setSaved(3, this.screenState);
                        this.setState(5);
                    }
                    break;
                }
                break;
            }
            case 6: {
                if (this.isTimerExpired(0) || this.savedState == this.currentState) {
                    this.setState(7);
                    break;
                }
                break;
            }
            case 7: {
                if (this.isTimerExpired(1) || this.savedState == this.currentState) {
                    this.enterMainMenu();
                    break;
                }
                break;
            }
        }
        final int screen = this.currentIndex;
        // Once the main menu's transition completes, resources 183, 87 and 277 are unloaded.
        if (screen == 6) {
            if (this.transitionProgress >= 1024) {
                CheatStore.unload(183);
                CheatStore.unload(87);
                CheatStore.unload(277);
            }
        }
        // Returning to the main menu or screen 18 drops the group link and picks a new demo level
        // from all levels.
        if ((screen == 6 || screen == 18) && this.linkedTarget >= 0) {
            this.linkedTarget = -1;
            this.selectLevel();
        }
        // No simulation runs while the root widget is a full-screen container type.
        if (!isContainer(this.root)) {
            if (this.currentState != 9 && this.currentState != 10 && this.pendingLevel < 0) {
                this.advanceTime(1024);
                this.updateFrame();
            }
            else {
                // Shows the second unit only when stored value 2 is nonzero.
                final Engine aux = this.units[1];
                if (aux != null) {
                    final boolean b = this.state[2] != 0;
                    if (b != aux.isVisible()) {
                        aux.setVisible(b);
                    }
                }
                if (this.currentState == 9) {
                    final Engine engine = this.engine;
                    int a = 0;
                    // Only one action per frame is taken, by priority: 1040, 129, 8196, then 520
                    // or 2050 only while the engine is charged. The first three also clear the
                    // other held keys.
                    if (engine.acceptsInput()) {
                        if (this.consumeHeld(1040)) {
                            a = 1024;
                            this.resetCooldowns();
                        }
                        else if (this.consumeHeld(129)) {
                            a = 64;
                            this.resetCooldowns();
                        }
                        else if (this.consumeHeld(8196)) {
                            a = 128;
                            this.resetCooldowns();
                        }
                        else if (engine.isCharged()) {
                            if (this.consumeHeld(520)) {
                                a = 256;
                            }
                            else if (this.consumeHeld(2050)) {
                                a = 512;
                            }
                        }
                    }
                    engine.applyInput(a);
                }
                // Example: engine speed 1536 gives 1 tick with 512 left over; the next frame makes
                // 2048, which is 2 ticks with 0 left over.
                this.frameDelta = this.engine.getSpeed();
                this.timeAccum += this.frameDelta;
                if (this.timeAccum >= 1024) {
                    this.ticksToRun = this.timeAccum >> 10;
                    this.timeAccum &= 0x3FF;
                    this.frameDelta = MathUtil.clamp(this.frameDelta, 1331, 1331);
                }
                this.advanceTime(1024);
                // Each tick steps the engine or engines, ticks every unit with the listener,
                // handles the end of the run and events, then calls updateFrame.
                while (--this.ticksToRun >= 0) {
                    ++this.tickCount;
                    final Engine engine2 = this.engine;
                    if (this.currentState == 9) {
                        if (!this.updateScreen(engine2)) {
                            final Engine r2 = engine2;
                            // Held actions are passed as key bits only after a step that did not
                            // end the run.
                            if (this.isActionThreeHeld()) {
                                r2.pressKey(2);
                            }
                            if (this.isActionOneHeld()) {
                                r2.pressKey(4);
                            }
                            if (this.isActionTwoHeld()) {
                                r2.pressKey(16);
                            }
                            if (this.isActionFourHeld()) {
                                r2.pressKey(32);
                            }
                        }
                        final Engine secondEngine = this.secondEngine;
                        if (secondEngine != null) {
                            this.updateScreen(secondEngine);
                        }
                    }
                    else if (this.currentState == 10) {
                        this.updateScreen(engine2);
                    }
                    else if (this.pendingLevel >= 0) {
                        final Engine engine3 = this.engine;
                        if (engine3.isFinished()) {
                            this.selectLevel();
                        }
                        else if (engine3.isStopped()) {
                            this.selectLevel();
                        }
                        else if (engine3.step(this.gridStep) < 0) {
                            this.selectLevel();
                        }
                    }
                    for (int length = this.units.length, j = 0; j < length; ++j) {
                        final Engine r3 = this.units[j];
                        if (r3 != null) {
                            r3.tick(this.listener);
                        }
                    }
                    final Engine engine4 = this.engine;
                    // The first time the engine reaches state 3 during a played run, the run is
                    // scored (unless updateScreen already did so) and its replay is kept. The
                    // replay becomes the best replay too when the run set a new best.
                    if (!this.finished && engine4.getState() == 3 && this.isPlaying()) {
                        if (!this.finished) {
                            if (engine4.getState() != 3) {
                                engine4.forceEnd();
                            }
                            if (!this.sessionFlag) {
                                this.updateStars(-1, engine4);
                            }
                            if (engine4.hasReplay()) {
                                engine4.setReplayPending(false);
                                final byte[] replay = engine4.getReplay();
                                this.levelBytesB[this.currentLevel] = replay;
                                if (this.newBest) {
                                    this.levelBytesA[this.currentLevel] = replay;
                                }
                            }
                        }
                        this.finished = true;
                    }
                    // Engine events update stats: event 16 also starts a shake and bumps a level
                    // counter, and taken event ids below 4, 4 to 7, and 8 or more count toward
                    // stats 25, 26 and 27.
                    if (this.currentState == 9) {
                        if (engine4.hasEvent(16)) {
                            this.shakeAmount = 255;
                            setStat(6, 1);
                            this.bumpCounter(5, 1);
                        }
                        if (engine4.hasEvent(8)) {
                            setStat(21, engine4.getLongestAir(true));
                            setStat(19, engine4.getTotalAir(true));
                            setStat(20, engine4.getLandings());
                        }
                        if (engine4.getState() == 2) {
                            setStat(22, engine4.getProgress());
                        }
                        if (engine4.hasPendingEvent()) {
                            engine4.clearEvent();
                        }
                        final int event = engine4.takeEvent();
                        if (event >= 0) {
                            setStat(5, 1);
                            if (event < 4) {
                                setStat(25, 1);
                            }
                            else if (event < 8) {
                                setStat(26, 1);
                            }
                            else {
                                setStat(27, 1);
                            }
                        }
                    }
                    // Engine state 3 or 4 ends the run through state 12. State 10 checks only
                    // achievement row 19 on each tick.
                    switch (this.currentState) {
                        case 9:
                        case 10: {
                            if (this.currentState == 9) {
                                this.checkAchievements();
                            }
                            if (this.currentState == 10) {
                                this.scanIndex = 19;
                                this.checkAchievements();
                            }
                            if (engine4.getState() != 3 && engine4.getState() != 4) {
                                break;
                            }
                            this.setState(12);
                            break;
                        }
                    }
                    this.updateFrame();
                }
                // Passes the leftover fraction so drawing can place objects between ticks.
                this.advanceTime(this.timeAccum);
            }
        }
        // With flag 0 set, string 324 shows the speed factors as "fast(slow)"; with flag 5, free
        // memory is written to string -1.
        if (this.isFlagSet(0)) {
            final int v = ((GameLoop)this).speedFactor;
            final int speedFactorSlow = this.speedFactorSlow;
            this.statusText.setLength(0);
            this.statusText.append(v);
            this.statusText.append('(');
            this.statusText.append(speedFactorSlow);
            this.statusText.append(')');
            Device.setString(324, this.statusText.toString());
        }
        if (this.isFlagSet(5)) {
            Device.setString(-1, String.valueOf(Runtime.getRuntime().freeMemory()));
        }
        super.onUpdate();
    }
    
    /**
     * Maps an external pause to the matching command: pause from screen 5 in menus, stop a run in
     * progress, or the menu pause on any screen but 16.
     */
    public final synchronized void pause() {
        if (this.currentState == 8 && (this.currentIndex == 5 || this.previousIndex == 5)) {
            this.applyCommand(35);
        }
        else if (this.currentState == 9 || this.currentState == 10) {
            this.pauseSound();
            this.applyCommand(36);
        }
        else if (this.currentState == 8 && this.currentIndex != 16) {
            this.pauseSound();
            this.applyCommand(33);
        }
    }
    
    /**
     * Checks one achievement row per call, rows being seven ints wide in table 278. An unearned
     * row (column 5 zero) whose condition command in column 4 is active is stamped with the
     * elapsed seconds, and its name is shown in widget 74.
     */
    private void checkAchievements() {
        if (this.hintDelay <= 0) {
            final int[] a_4 = CheatStore.getData(278);
            final int n = this.scanIndex * 7;
            if (a_4[n + 5] == 0 && this.isCommandActive(a_4[n + 4])) {
                this.hintDelay = 90;
                final int n2 = (int)((System.currentTimeMillis() - this.levelStartMillis) / 1000L);
                CheatStore.setValue(278, this.scanIndex, 5, n2);
                final int b = CheatStore.getValue(278, this.scanIndex, 0);
                final Widget b2 = this.root.find(74);
                if (b2 != null) {
                    b2.setText(b);
                    b2.setLayout(4);
                }
            }
            ++this.scanIndex;
            if (this.scanIndex >= 24) {
                this.scanIndex = 0;
            }
        }
        else {
            --this.hintDelay;
        }
    }
    
    public void onDestroy() {
        this.releaseSound();
        this.saveSettings();
        this.saveProgress();
        super.onDestroy();
    }
    
    /**
     * Picks a random demo level, inside the linked group when one is set and it has levels with
     * data, else from all 50.
     */
    private void selectLevel() {
        this.showingMenu = false;
        this.showingResult = false;
        int n = Integer.MAX_VALUE;
        int n2 = Integer.MIN_VALUE;
        if (this.linkedTarget >= 0) {
            for (int i = 0; i < 50; ++i) {
                final int b = CheatStore.getValue(272, i, 2);
                if (CheatStore.getValue(272, i, 11) >= 0 && b == this.linkedTarget) {
                    if (i < n) {
                        n = i;
                    }
                    if (i > n2) {
                        n2 = i;
                    }
                }
            }
        }
        if (n <= n2) {
            this.pickLevel(n, n2);
        }
        else {
            this.pickLevel(0, 49);
        }
    }
    
    /**
     * Starts at a random index from MathUtil.random(n, n2 + 1) and scans upward for a level with
     * data. It wraps once to n and returns -1 if none is found.
     */
    private int findLevelInRange(final int n, final int n2) {
        int n3 = -1;
        int g = MathUtil.random(n, n2 + 1);
        int n4 = 0;
        while (n3 < 0) {
            if (loadLevelBytes(g) != null) {
                n3 = g;
            }
            else if (++g > n2) {
                if (n4 != 0) {
                    break;
                }
                g = n;
                ++n4;
            }
        }
        return n3;
    }
    
    /**
     * Falls back to all levels when the range has none, then starts the session in result mode 3
     * so it plays without input.
     */
    public void pickLevel(final int n, final int n2) {
        this.pendingLevel = this.findLevelInRange(n, n2);
        if (this.pendingLevel < 0) {
            this.pendingLevel = this.findLevelInRange(0, 49);
        }
        this.startLevelSession(this.pendingLevel, 3, -1, -1);
        this.updateBackground(this.pendingLevel);
    }
    
    /**
     * Answers the conditions that widgets and achievements ask about; the parameter sits above the
     * low 10 bits, and unknown codes go to the superclass.
     */
    public final boolean isCommandActive(final int n) {
        switch (n & 0x3FF) {
            case 12: {
                return this.hintDelay > 0;
            }
            case 11: {
                // Code 11 tests the previous screen index; index 3 is reported false while the
                // game is paused in state 11.
                if (this.previousIndex == 3 && this.previousIndex == (n >> 10)) {
                    return this.currentState != 11;
                }
                return this.previousIndex == (n >> 10);
            }
            case 8: {
                return this.currentState > 3;
            }
            case 9: {
                return this.showingMenu;
            }
            case 10: {
                return this.showingResult;
            }
            case 15: {
                final boolean b = loadLevelBytes(this.currentLevel) != null;
                return b;
            }
            case 14: {
                final boolean b2 = this.levelBytesA[this.currentLevel] != null;
                return b2;
            }
            case 13: {
                return this.levelBytesB[this.currentLevel] != null;
            }
            case 17: {
                return this.hasCounter;
            }
            case 19: {
                return this.isLevelAvailable(n >> 10);
            }
            case 18: {
                return this.hasUnlockedLevelWithLink(n >> 10);
            }
            case 16: {
                // Code 16 packs a stat index and a threshold, and is true once that stat in table
                // 242 reaches the threshold.
                final int c = Action.firstParam(n);
                return CheatStore.getValue(242, c, 4) >= Action.secondParam(n);
            }
            case 22: {
                return this.nextUnlockedLevel(this.currentLevel) >= 0;
            }
            case 21: {
                return this.hasBonus(n >> 10);
            }
            // True when more than one of bonuses 0 to 3 is available, outside tutorials.
            case 20: {
                int n2 = 0;
                for (int i = 0; i < 4; ++i) {
                    if (this.hasBonus(i)) {
                        ++n2;
                    }
                }
                return !this.tutorialMode && n2 > 1;
            }
            case 30: {
                return LinkInfo.url != null && (LinkInfo.url == null || !LinkInfo.url.equals("none"));
            }
            case 23: {
                return this.starsEarned != 0;
            }
            case 24: {
                return this.starsEarned == 0;
            }
            case 27: {
                return this.starsEarned == (n >> 10);
            }
            case 25: {
                return this.levelItems != null;
            }
            case 26: {
                return this.hasNextLevel;
            }
            case 28: {
                return this.levelStarsOf(n >> 10) > 0;
            }
            case 29: {
                return this.newBest;
            }
            default: {
                return super.isCommandActive(n);
            }
        }
    }
    
    public final byte[] getBestReplay(final int n) {
        return this.levelBytesA[n];
    }
    
    public final byte[] getLastReplay(final int n) {
        return this.levelBytesB[n];
    }
    
    /**
     * Column 11 of the level table names the level's byte resource; a negative value means the
     * level has none.
     */
    public static byte[] loadLevelBytes(final int n) {
        final int b = CheatStore.getValue(272, n, 11);
        return (b >= 0) ? CheatStore.getBytes(b) : null;
    }
    
    private int levelStarsOf(final int n) {
        return this.levelData[1 + n * 7];
    }
    
    /**
     * Looks only at the level right after n: it returns n + 1 when that exists and is open, else
     * -1.
     */
    private int nextUnlockedLevel(int n) {
        if (++n < 50 && this.isLevelAvailable(n)) {
            return n;
        }
        return -1;
    }
    
    /**
     * Column 14 points to a threshold row in table 273, and a negative value means open from the
     * start. Flag 1 opens every level.
     */
    private boolean isLevelAvailable(final int n) {
        final int unlockEntry = CheatStore.getValue(272, n, 14);
        if (unlockEntry < 0) {
            return true;
        }
        final int starsNeeded = CheatStore.getValue(273, unlockEntry, 3);
        final boolean hasStars = this.totalStars >= starsNeeded;
        final boolean flag = this.isFlagSet(1);
        return hasStars || flag;
    }
    
    /**
     * Updates stat n by the mode in column 1: 4 replaces, 3 keeps the larger value, and any other
     * mode adds.
     */
    private static void setStat(final int n, final int n2) {
        final int b = CheatStore.getValue(242, n, 1);
        long n3 = CheatStore.getValue(242, n, 4);
        switch (b) {
            case 4: {
                n3 = n2;
                break;
            }
            case 3: {
                if (n2 > n3) {
                    n3 = n2;
                    break;
                }
                break;
            }
            default: {
                n3 += n2;
                break;
            }
        }
        // The sum is done in long and capped, so an adding stat stays at Integer.MAX_VALUE instead
        // of wrapping negative.
        if (n3 > 2147483647L) {
            n3 = 2147483647L;
        }
        CheatStore.setValue(242, n, 4, (int)n3);
    }
    
    /**
     * Prepares a session in mode n for a level. Mode 0 is a played run, 1 and 2 set menu mode and
     * 3 sets result mode. pendingLevel is cleared first because isPlaying depends on it.
     */
    protected void setupLevelSession(final int n, final int level) {
        this.pendingLevel = -1;
        this.showingMenu = (n == 2 || n == 1);
        this.showingResult = (n == 3);
        if (this.isPlaying()) {
            this.currentLevel = level;
            this.levelKind = CheatStore.getValue(272, level, 0);
            Device.setTextRef(157, levelTypeTextId(this.currentLevel));
            this.bumpCounter(2, 1);
        }
        if (!this.isPlaying()) {
            this.startLevelSession(level, n, -1, -1);
        }
        else {
            int n3 = this.state[0];
            final int n5 = this.state[1];
            // Levels in group 0 ignore stored value 0; other levels pass stored values 0 and 1 to
            // the session.
            if (CheatStore.getValue(272, level, 2) == 0) {
                n3 = 0;
            }
            this.startLevelSession(level, n, n3, n5);
            this.engine.setLevel(this.currentLevel);
        }
        this.updateBackground(level);
    }
    
    /**
     * Sets engine mode 2 for level kind 4, 4 for kind 5 and -1 otherwise; level 6 also gets engine
     * flag 2048. The engine must already exist.
     */
    private void updateBackground(final int n) {
        final int b = CheatStore.getValue(272, n, 0);
        int c = -1;
        if (b == 4) {
            c = 2;
        }
        else if (b == 5) {
            c = 4;
        }
        this.engine.setMode(c);
        if (this.secondEngine != null) {
            this.secondEngine.setMode(c);
        }
        if (n == 6) {
            this.engine.setFlags(2048);
            if (this.secondEngine != null) {
                this.secondEngine.setFlags(2048);
            }
        }
    }
    
    /**
     * Resets the per-run flags, sets up tutorial unlock bits and texts for a played run, and reads
     * the level's frame rate and grid step. Both become -1 when column 7 of the level is negative.
     */
    public void startLevelSession(final int n, final int n2, final int n3, final int n4) {
        this.hintDelay = 0;
        this.unlockBits = 0;
        this.sessionFlag = false;
        this.finished = false;
        this.starsEarned = 0;
        this.newBest = false;
        this.showingResult = (n2 == 3);
        if (this.isPlaying()) {
            int n5 = 0;
            for (int i = 0; i < 6; ++i) {
                if (this.hasUnlockedLevelWithLink(i)) {
                    n5 |= 1 << i;
                }
            }
            // A level is a tutorial when its group (column 2) is 0; its three star-grade item
            // masks are unlocked for the session.
            this.tutorialMode = (CheatStore.getValue(272, n, 2) == 0);
            if (this.tutorialMode) {
                this.unlockBits |= CheatStore.getValue(272, n, 10);
                this.unlockBits |= CheatStore.getValue(272, n, 9);
                this.unlockBits |= CheatStore.getValue(272, n, 8);
                Device.setTextRef(143, CheatStore.getValue(272, n, 12));
                Device.setTextRef(144, CheatStore.getValue(272, n, 13));
            }
        }
        // Column 1 of the level selects a row of table 262, whose column 11 names the table
        // holding the timing rows.
        final int b = CheatStore.getValue(272, n, 1);
        final int b2 = CheatStore.getValue(272, n, 7);
        final int b3 = CheatStore.getValue(262, b, 11);
        if (b2 >= 0) {
            this.frameRate = CheatStore.getValue(b3, b2, 0);
            this.gridStep = CheatStore.getValue(b3, b2, 1);
            return;
        }
        this.frameRate = -1;
        this.gridStep = -1;
    }
    
    /**
     * True when any level in group n is open, tested through code 19.
     */
    private boolean hasUnlockedLevelWithLink(final int n) {
        for (int i = 0; i < 50; ++i) {
            if (n == CheatStore.getValue(272, i, 2) && this.isCommandActive(i << 10 | 0x13)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Increments counter slot n of the current level's levelData entry.
     */
    private void bumpCounter(final int n, final int n2) {
        final int n3 = this.currentLevel * 7 + n;
        ++this.levelData[n3];
    }
    
    /**
     * Loads the texts and flags of a level for its info screen: its type name, the three goal
     * texts, its best value and a preview of the next unlock. It must run before setupLevelSession
     * so that selectedLevel and tutorialMode are set.
     */
    private void loadLevel(final int selectedLevel) {
        this.selectedLevel = selectedLevel;
        this.levelType = CheatStore.getValue(272, selectedLevel, 0);
        this.tutorialMode = (CheatStore.getValue(272, selectedLevel, 2) == 0);
        if (this.tutorialMode) {
            Device.setTextRef(335, CheatStore.getValue(272, selectedLevel, 15));
        }
        this.bonusTextId = CheatStore.getValue(272, selectedLevel, 12);
        Device.setString(29, Device.getString(levelTypeTextId(selectedLevel)));
        final int oneStarGoal = CheatStore.getValue(272, selectedLevel, 6);
        final int twoStarGoal = CheatStore.getValue(272, selectedLevel, 5);
        final int threeStarGoal = CheatStore.getValue(272, selectedLevel, 4);
        this.setStatText(92, this.levelType, oneStarGoal);
        this.setStatText(93, this.levelType, twoStarGoal);
        this.setStatText(94, this.levelType, threeStarGoal);
        final int levelTowerCount = this.levelTowerCount(selectedLevel);
        // A best value above zero shows the best row and fills text parameter 10 with it.
        this.hasCounter = (levelTowerCount > 0);
        if (this.hasCounter) {
            Device.setParam(10, this.formatLevelValue(this.levelType, levelTowerCount));
        }
        this.extraCount = 0;
        this.hasNextLevel = false;
        int nextLevelIndex;
        if (!this.tutorialMode && (nextLevelIndex = this.findNextLevelIndex()) >= 0) {
            this.extraCount = levelStars(nextLevelIndex) - this.totalStars;
            int kind = -1;
            String string = "";
            this.hasNextLevel = true;
            final int unlockedLevel = CheatStore.getValue(273, nextLevelIndex, 0);
            if (unlockedLevel > 0) {
                final int groupIndex = CheatStore.getValue(272, unlockedLevel, 2);
                int n = CheatStore.getValue(272, unlockedLevel, 3);
                if (unlockedLevel == 21) {
                    n = 6;
                }
                // Preview kinds 3 to 5 here match kinds 6 to 8 in addProgress, for the same level,
                // bonus and slot rewards.
                kind = 3;
                string = new StringBuffer().append(Device.getString(CheatStore.getValue(155, groupIndex, 0))).append("-").append(n).toString();
            }
            final int unlockedBonus = CheatStore.getValue(273, nextLevelIndex, 1);
            if (unlockedBonus > 0) {
                final int bonusNameId = CheatStore.getValue(269, unlockedBonus, 0);
                kind = 4;
                string = Device.getString(bonusNameId);
            }
            final int unlockedSlot = CheatStore.getValue(273, nextLevelIndex, 2);
            if (unlockedSlot > 0) {
                final int slotNameId = CheatStore.getValue(241, unlockedSlot, 0);
                kind = 5;
                string = Device.getString(slotNameId);
            }
            Device.setParam(kind, string);
            Device.setTextRef(30, kind);
        }
    }
    
    /**
     * Builds an icon row of the items required for star grade n + 1, from columns 10, 9 and 8 for
     * n = 0, 1, 2, masked by n2. With -1 it shows all; with lockedMask only the missing ones.
     */
    private Widget buildBonusList(final int n, final int n2) {
        final int b = CheatStore.getValue(272, this.currentLevel, 10 - n);
        final int n3 = b & n2;
        final Widget widget = new Widget();
        widget.loadTemplate(212, 50);
        for (int i = 0; i < 12; ++i) {
            if ((n3 >> i & 0x1) != 0x0) {
                final Widget widget2 = new Widget();
                widget2.loadTemplate(212, 55);
                widget2.setImage(CheatStore.imageId(10, i));
                widget.add(widget2);
            }
        }
        return widget;
    }
    
    /**
     * Text id of a level's type name for kinds 0 to 5, else -1.
     */
    private static int levelTypeTextId(final int n) {
        switch (CheatStore.getValue(272, n, 0)) {
            case 0: {
                return 40;
            }
            case 1: {
                return 39;
            }
            case 2: {
                return 41;
            }
            case 3: {
                return 42;
            }
            case 4: {
                return 43;
            }
            case 5: {
                return 44;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Steps an engine one tick and returns true when that step ended its run. The main engine's
     * run is scored once while playing, before complete is called with the listener.
     */
    private boolean updateScreen(final Engine engine) {
        if (engine.isStopped()) {
            return false;
        }
        if (engine.step(this.gridStep) < 0) {
            engine.finish();
            if (this.isPlaying() && !this.sessionFlag && engine == this.engine) {
                this.updateStars(-1, engine);
                this.sessionFlag = true;
            }
            engine.complete(this.listener);
            return true;
        }
        return false;
    }
    
    /**
     * Stored best value of level n, slot 3 of its levelData entry; zero means no best yet.
     */
    private int levelTowerCount(final int n) {
        return this.levelData[n * 7 + 3];
    }
    
    /**
     * Timed kinds multiply by 60 (61440 >> 10) before formatting as time; other kinds print the
     * plain number. 90 becomes formatTime(5400).
     */
    private String formatLevelValue(final int n, final int n2) {
        if (isSmallLayout(n)) {
            return Device.formatTime(n2 * 61440 >> 10);
        }
        return String.valueOf(n2);
    }
    
    /**
     * A goal of zero shows as an empty string; timed goals get their last character replaced by
     * '0'.
     */
    private void setStatText(final int n, final int n2, final int n3) {
        if (n3 == 0) {
            Device.setString(n, "");
        }
        else {
            String s = this.formatLevelValue(n2, n3);
            if (isSmallLayout(n2)) {
                s = new StringBuffer().append(s.substring(0, s.length() - 1)).append("0").toString();
            }
            Device.setString(n, s);
        }
    }
    
    /**
     * Bonus n is available when its bit is in bonusMask or flag 1 is set.
     */
    private boolean hasBonus(final int n) {
        return (this.bonusMask & 1 << n) != 0x0 || this.isFlagSet(1);
    }
    
    /**
     * Loads saved data, sound and glyph data, and resets the screens. The order matters: the
     * records come first so level arrays exist, and resource 208 must be loaded before
     * layoutButtons and the glyph bytes are used.
     */
    public void startGame() {
        this.loadSettings();
        this.loadProgress();
        this.soundPlayer.load(290);
        this.resetScreens();
        MathUtil.setSeed((int)System.currentTimeMillis());
        CheatStore.load(208);
        this.glyphData = CheatStore.getBytes(9);
        this.layoutButtons();
    }
    
    /**
     * On a fresh start, sets defaults for stored values 0, 1, 2 and 4.
     */
    public final void initState(final boolean b) {
        super.initState(b);
        if (b) {
            this.setState(0, 0);
            this.setState(1, 0);
            this.setState(2, 1);
            this.setState(4, 1);
        }
    }
    
    /**
     * Reads record 2: a short that is ignored, then the levelData ints, then a count of replays,
     * each with an int that is ignored, a level byte, a length and the bytes. Fresh arrays come
     * first, so a missing record means no progress, and a read error keeps what was read up to
     * that point.
     */
    private void loadProgress() {
        this.levelData = new int[350];
        this.levelBytesA = new byte[50][];
        final DataInputStream a = CheatStore.openRecord(2);
        if (a == null) {
            return;
        }
        try {
            a.readUnsignedShort();
            CheatStore.readInts(a, this.levelData);
            byte[][] array = this.levelBytesA;
            final int n = a.readUnsignedShort();
            if (array == null) {
                array = new byte[50][];
            }
            for (int i = 0; i < n; ++i) {
                a.readInt();
                final int unsignedByte = a.readUnsignedByte();
                final byte[] array2 = new byte[a.readInt()];
                CheatStore.readFully(a, array2);
                array[unsignedByte] = array2;
            }
        }
        catch (Exception ex) {}
        finally {
            CheatStore.closeInput(a);
        }
    }
    
    /**
     * Reads record 1 over defaults: bonus 0 and slots 0, 1, 4 and 8 are always set, because the
     * saved masks are ORed in. Stat and achievement blocks are applied only when their counts are
     * 28 and 24; otherwise they are skipped.
     */
    private void loadSettings() {
        this.bonusMask = 1;
        this.unlockedMask = 0;
        this.unlockedMask |= 1;
        this.unlockedMask |= 2;
        this.unlockedMask |= 16;
        this.unlockedMask |= 256;
        this.totalStars = 0;
        final DataInputStream a = CheatStore.openRecord(1);
        if (a != null) {
            try {
                this.unlockedMask |= a.readInt();
                this.bonusMask |= a.readInt();
                this.totalStars |= a.readInt();
                final int unsignedShort = a.readUnsignedShort();
                if (unsignedShort != 28) {
                    CheatStore.skip(a, unsignedShort << 2);
                }
                else {
                    for (int i = 0; i < unsignedShort; ++i) {
                        CheatStore.setValue(242, i, 4, a.readInt());
                    }
                }
                final int unsignedShort2 = a.readUnsignedShort();
                if (unsignedShort2 != 24) {
                    CheatStore.skip(a, unsignedShort2);
                }
                else {
                    for (int j = 0; j < unsignedShort2; ++j) {
                        CheatStore.setValue(278, j, 5, a.readByte());
                    }
                }
            }
            catch (Exception ex) {}
            finally {
                CheatStore.closeInput(a);
            }
        }
        else {
            // Without a record, all 28 stat values and 24 achievement marks are zeroed.
            for (int k = 0; k < 28; ++k) {
                CheatStore.setValue(242, k, 4, 0);
            }
            for (int l = 0; l < 24; ++l) {
                CheatStore.setValue(278, l, 5, 0);
            }
        }
    }
    
    /**
     * Enters menu state 8 on screen 6 and sizes the buttons for the current width.
     */
    public void enterMainMenu() {
        this.setState(8);
        this.enter(6, 1);
        this.updateButtonSize();
    }
    
    /**
     * Sets template row 26, column 18 of table 212 to 20/480 of the width: 480 px gives 20 and 240
     * px gives 10.
     */
    private void updateButtonSize() {
        if (!CheatStore.isLoaded(212)) {
            return;
        }
        CheatStore.setValue(212, 26, 18, this.bgWidth * 20 / 480);
    }
    
    /**
     * Writes record 1 in the layout loadSettings reads: three ints, the count 28 with 28 stat
     * ints, then the count 24 with 24 achievement bytes, 152 bytes in all. The buffer grows past
     * its initial 140.
     */
    private void saveSettings() {
        if (!CheatStore.canSave()) {
            return;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(140);
        final DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
        try {
            out.writeInt(this.unlockedMask);
            out.writeInt(this.bonusMask);
            out.writeInt(this.totalStars);
            out.writeShort(28);
            for (int i = 0; i < 28; ++i) {
                out.writeInt(CheatStore.getValue(242, i, 4));
            }
            out.writeShort(24);
            for (int j = 0; j < 24; ++j) {
                out.writeByte(CheatStore.getValue(278, j, 5));
            }
        }
        catch (Exception ex) {}
        finally {
            CheatStore.closeOutput(out);
        }
        this.saveBytes(1, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Writes record 2 in the layout loadProgress reads. Nothing is written before loadProgress has
     * created levelData, or when saving is unavailable.
     */
    private void saveProgress() {
        if (!CheatStore.canSave() || this.levelData == null) {
            return;
        }
        // Size estimate: the header and 350 ints, plus 9 bytes of framing and the bytes of each
        // best replay.
        int n = 1 + (this.levelData.length << 2);
        ++n;
        for (int i = 0; i < 50; ++i) {
            if (this.levelBytesA[i] != null) {
                n += this.levelBytesA[i].length + 5 + 4;
            }
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(n);
        final DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
        try {
            out.writeShort(50);
            for (int length = this.levelData.length, j = 0; j < length; ++j) {
                out.writeInt(this.levelData[j]);
            }
            int n2 = 0;
            for (int k = 0; k < 50; ++k) {
                if (this.levelBytesA[k] != null) {
                    ++n2;
                }
            }
            out.writeShort(n2);
            for (int l = 0; l < 50; ++l) {
                if (this.levelBytesA[l] != null) {
                    // A fixed int tag before each replay, which loadProgress reads and discards.
                    out.writeInt(1313822035);
                    out.writeByte(l);
                    out.writeInt(this.levelBytesA[l].length);
                    out.write(this.levelBytesA[l]);
                }
            }
        }
        catch (Exception ex) {}
        finally {
            CheatStore.closeOutput(out);
        }
        this.saveBytes(2, byteArrayOutputStream.toByteArray());
    }
    
    /**
     * True only for a played run: not in menu or result mode, and with no demo level pending.
     */
    public final boolean isPlaying() {
        return !this.showingMenu && !this.showingResult && this.pendingLevel < 0;
    }
    
    /**
     * Empty hook for subclasses, run from onStart before the first state change.
     */
    protected void initSystems() {
    }
    
    /**
     * Clears both engines; a subclass must create them again before a level session uses them.
     */
    protected void resetScreens() {
        this.units = new Engine[2];
        this.engine = null;
        this.secondEngine = null;
    }
    
    protected void restartLevel() {
        this.loadLevel(this.currentLevel);
        this.setupLevelSession(0, this.currentLevel);
    }
    
    public final boolean isBoosting() {
        return this.engine != null && this.engine.isBoosting();
    }
    
    /**
     * Draws a run of glyphs at (n4, n5) with size n2 by n3 in fixed point. It first fills the 3x3
     * point grid at half-size steps, and glyphs advance by 1.5 times the width. Flags 0x1 and 0x8
     * centre or right-align horizontally, and 0x2 and 0x20 centre or bottom-align vertically.
     */
    private void drawDigits(final Graphics2 n, final char[] array, final int length, final int n2, final int n3, final int n4, final int n5, final int n6) {
        for (int i = 0; i < 3; ++i) {
            // Shifting by 11 takes half of the fixed-point size in pixels: a 6144 width gives grid
            // columns at 0, 3 and 6 px.
            final int n7 = i * n2 >> 11;
            this.glyphX[i] = n7;
            this.glyphX[i + 3] = n7;
            this.glyphX[i + 6] = n7;
        }
        for (int j = 0; j < 3; ++j) {
            final int n8 = j * n3 >> 11;
            this.glyphY[j * 3] = n8;
            this.glyphY[j * 3 + 1] = n8;
            this.glyphY[j * 3 + 2] = n8;
        }
        final int n9 = n2 * 1536 >> 10;
        int n10 = n4 << 10;
        int n11 = n5 << 10;
        // Example: three glyphs of width 6144, centred, span 27648 - 3072 = 24576 units, so
        // drawing starts 12 px left of x.
        if ((n6 & 0x1) != 0x0) {
            n10 -= (length * n2 * 1536 >> 10) - (n9 - n2) >> 1;
        }
        else if ((n6 & 0x8) != 0x0) {
            n10 -= (length * n2 * 1536 >> 10) - (n9 - n2);
        }
        if ((n6 & 0x2) != 0x0) {
            n11 -= n3 >> 1;
        }
        else if ((n6 & 0x20) != 0x0) {
            n11 -= n3 + 1;
        }
        for (int k = 0; k < length; ++k) {
            this.drawGlyph(n, array[k], n10 >> 10, n11 >> 10);
            n10 += n9;
        }
    }
    
    private void drawGlyph(final Graphics2 n, final char c, final int finalX, final int finalY) {
        // each glyph is a run of point pairs on a 3x3 grid, drawn as line segments
        int n3 = 0;
        int n4 = 0;
        switch (c) {
            case 'A':
            case 'a': {
                n4 = 0;
                n3 = 7;
                break;
            }
            case 'B':
            case 'b':
            case '8': {
                n4 = 8;
                n3 = 17;
                break;
            }
            case 'C':
            case 'c': {
                n4 = 18;
                n3 = 23;
                break;
            }
            case 'D':
            case 'd': {
                n4 = 24;
                n3 = 33;
                break;
            }
            case 'E':
            case 'e': {
                n4 = 34;
                n3 = 41;
                break;
            }
            case 'F':
            case 'f': {
                n4 = 42;
                n3 = 47;
                break;
            }
            case 'G':
            case 'g': {
                n4 = 48;
                n3 = 57;
                break;
            }
            case 'H':
            case 'h': {
                n4 = 58;
                n3 = 63;
                break;
            }
            case 'I':
            case 'i':
            case '1': {
                n4 = 64;
                n3 = 69;
                break;
            }
            case 'J':
            case 'j': {
                n4 = 70;
                n3 = 75;
                break;
            }
            case 'K':
            case 'k': {
                n4 = 76;
                n3 = 83;
                break;
            }
            case 'L':
            case 'l': {
                n4 = 84;
                n3 = 87;
                break;
            }
            case 'M':
            case 'm': {
                n4 = 88;
                n3 = 95;
                break;
            }
            case 'N':
            case 'n': {
                n4 = 96;
                n3 = 101;
                break;
            }
            case 'O':
            case 'o':
            case '0': {
                n4 = 102;
                n3 = 109;
                break;
            }
            case 'P':
            case 'p': {
                n4 = 110;
                n3 = 117;
                break;
            }
            case 'Q':
            case 'q': {
                n4 = 118;
                n3 = 127;
                break;
            }
            case 'R':
            case 'r': {
                n4 = 128;
                n3 = 137;
                break;
            }
            case 'S':
            case 's':
            case '5': {
                n4 = 138;
                n3 = 147;
                break;
            }
            case 'T':
            case 't': {
                n4 = 148;
                n3 = 151;
                break;
            }
            case 'U':
            case 'u': {
                n4 = 152;
                n3 = 157;
                break;
            }
            case 'V':
            case 'v': {
                n4 = 158;
                n3 = 165;
                break;
            }
            case 'W':
            case 'w': {
                n4 = 166;
                n3 = 173;
                break;
            }
            case 'X':
            case 'x': {
                n4 = 174;
                n3 = 177;
                break;
            }
            case 'Y':
            case 'y': {
                n4 = 178;
                n3 = 183;
                break;
            }
            case 'Z':
            case 'z': {
                n4 = 184;
                n3 = 189;
                break;
            }
            case '.': {
                n4 = 240;
                n3 = 241;
                break;
            }
            case '+': {
                n4 = 242;
                n3 = 245;
                break;
            }
            case '-':
            case ',': {
                n4 = 246;
                n3 = 247;
                break;
            }
            case ':': {
                n4 = 236;
                n3 = 239;
                break;
            }
            case '2': {
                n4 = 190;
                n3 = 199;
                break;
            }
            case '3': {
                n4 = 200;
                n3 = 207;
                break;
            }
            case '4': {
                n4 = 208;
                n3 = 213;
                break;
            }
            case '6': {
                n4 = 214;
                n3 = 223;
                break;
            }
            case '7': {
                n4 = 224;
                n3 = 227;
                break;
            }
            case '9': {
                n4 = 228;
                n3 = 235;
                break;
            }
        }
        // The loop reads two bytes per segment, the start and end point indices into the nine grid
        // offsets.
        for (int i = n4; i < n3; ++i) {
            final byte from = this.glyphData[i++];
            final byte to = this.glyphData[i];
            n.drawLine(this.glyphX[from] + finalX, this.glyphY[from] + finalY, this.glyphX[to] + finalX, this.glyphY[to] + finalY);
        }
    }
    
    /**
     * True when the engine's speed has dropped below 1331 or it has stopped; false when there is
     * no engine.
     */
    public final boolean isLevelDone() {
        final Engine engine = this.engine;
        if (engine != null) {
            return !(engine.getSpeed() >= 1331 && !engine.isStopped());
        }
        return false;
    }
    
    /**
     * Draws the HUD over a played run: shake, the time or rolling score, the bonus and popups,
     * and, before the run is scored, the charge bars, icons and slot row.
     */
    public final void drawMap(final Graphics2 n) {
        if (this.isPlaying()) {
            n.begin();
            if (this.currentState == 9) {
                final Engine engine = this.engine;
                if (engine.getState() == 2) {
                    // The shake offset is 5 * amount / 256 px, 4 px at 255, and it fades by 8 per
                    // frame, about 32 frames in all.
                    if (this.shakeAmount > 0) {
                        final int n2 = 5 * this.shakeAmount >> 8;
                        n.translate(MathUtil.random(-n2, n2), MathUtil.random(-n2, n2));
                        this.shakeAmount -= 8;
                    }
                }
                else {
                    this.shakeAmount = 0;
                }
                final Graphics2 n3 = n;
                final GameScreen gameScreen = this;
                final Engine r = gameScreen.engine;
                // Timed kinds show the time in large glyphs; the others show the score with a roll
                // animation.
                if (isSmallLayout(gameScreen.levelKind)) {
                    final int o_2 = r.getTime();
                    final String d = Device.formatTime(o_2 * 61440 >> 10);
                    final char[] chars = d.toCharArray();
                    final int length = chars.length;
                    n3.setColor(-1);
                    gameScreen.drawDigits(n3, chars, length, gameScreen.fontSizeA, gameScreen.fontSizeA, gameScreen.bgCenterX, 5, 17);
                }
                else {
                    final int l = r.getScore();
                    // On a score change the buffers swap, new digits are moved to the front, and
                    // the old digits are padded with blanks at the front so the columns line up.
                    // Going from 99 to 100 makes the old digits " 99".
                    if (l != gameScreen.lastLevelValue) {
                        gameScreen.lastLevelValue = l;
                        gameScreen.scrollOffset = 0;
                        final char[] digitsA = gameScreen.digitsA;
                        gameScreen.digitsA = gameScreen.digitsB;
                        gameScreen.prevDigitCount = gameScreen.digitCount;
                        gameScreen.digitsB = digitsA;
                        gameScreen.digitCount = formatNumber(l, gameScreen.digitsB);
                        System.arraycopy(gameScreen.digitsB, 9 - gameScreen.digitCount, gameScreen.digitsB, 0, gameScreen.digitCount);
                        if (gameScreen.prevDigitCount != gameScreen.digitCount) {
                            final int digitCount = gameScreen.digitCount - gameScreen.prevDigitCount;
                            if (digitCount > 0) {
                                System.arraycopy(gameScreen.digitsA, 9 - gameScreen.prevDigitCount, gameScreen.digitsA, digitCount, gameScreen.prevDigitCount);
                                for (int i = 0; i < digitCount; ++i) {
                                    gameScreen.digitsA[i] = '\u00ff';
                                }
                            }
                            else {
                                for (int j = 0; j < gameScreen.digitCount; ++j) {
                                    gameScreen.digitsA[j] = '\u00ff';
                                }
                            }
                        }
                    }
                    n3.setColor(-1);
                    if (gameScreen.scrollOffset >= 1024) {
                        gameScreen.drawDigits(n3, gameScreen.digitsB, gameScreen.digitCount, gameScreen.fontSizeA, gameScreen.fontSizeA, gameScreen.bgCenterX, 5, 17);
                    }
                    else {
                        // Drawing zero glyphs only fills the point grid for fontSizeA, which the
                        // direct drawGlyph calls below rely on.
                        gameScreen.drawDigits(n3, gameScreen.digitsB, 0, gameScreen.fontSizeA, gameScreen.fontSizeA, 0, 0, 0);
                        final int n4 = (gameScreen.bgCenterX << 10) - ((gameScreen.digitCount * gameScreen.fontSizeA * 1536 >> 10) - (gameScreen.fontSizeA >> 1) >> 1);
                        final int n5 = gameScreen.fontSizeA * 1536 >> 10;
                        final int n6 = n5 >> 10;
                        n3.saveClip();
                        n3.setClip(n4 >> 10, 5, gameScreen.digitCount * n5 >> 10, gameScreen.fontSizeA >> 10);
                        final int n7 = 1024 / gameScreen.digitCount;
                        for (int k = 0; k < gameScreen.digitCount; ++k) {
                            final int n8 = n4 + k * n5 >> 10;
                            // Digits roll one after another, each delayed by 1024 / count. The
                            // offset e falls from the glyph height to 0, sliding the old digit up
                            // out of the clip while the new digit rises into place at y = 5.
                            final int e = MathUtil.clamp(n6 * (1024 - gameScreen.scrollOffset - k * n7) / 341, 0, n6);
                            gameScreen.drawGlyph(n3, gameScreen.digitsA[k], n8, e + (5 - n6));
                            gameScreen.drawGlyph(n3, gameScreen.digitsB[k], n8, e + (5 - n6) + n6);
                        }
                        n3.restoreClip();
                        gameScreen.scrollOffset += 128;
                    }
                    n3.setColor(-1);
                    final int k2 = r.getBonus();
                    // The bonus is drawn only when positive, in the smaller size below the score;
                    // popups from a ring of three are drawn below it and then cleared.
                    if (k2 > 0) {
                        if (k2 != gameScreen.lastBonusValue) {
                            gameScreen.lastBonusValue = k2;
                            gameScreen.bonusDigitCount = formatNumber(k2, gameScreen.digitsC);
                            System.arraycopy(gameScreen.digitsC, 9 - gameScreen.bonusDigitCount, gameScreen.digitsC, 0, gameScreen.bonusDigitCount);
                        }
                        final int n9 = 5 + ((gameScreen.fontSizeA >> 10) + 4);
                        n3.setColor(-16724746);
                        gameScreen.drawDigits(n3, gameScreen.digitsC, gameScreen.bonusDigitCount, gameScreen.fontSizeB, gameScreen.fontSizeB, gameScreen.bgCenterX, n9, 17);
                        final int n10 = n9 + ((gameScreen.fontSizeB >> 10) + 4);
                        final int n11 = r.getPopupCount();
                        final int popupStart = r.getPopupStart();
                        final char[][] a = r.getPopupTexts();
                        final int[] a2 = r.getPopupSizes();
                        for (int n12 = 0; n12 < n11; ++n12) {
                            final int n13 = (popupStart + n12) % 3;
                            final char[] array = a[n13];
                            final int n14 = a2[n13];
                            int n15;
                            // Popup size -1 uses the score size and 0 one pixel less; size s
                            // scales it by (3 + 2s) / 3, so size 3 is three times larger.
                            if (n14 == -1) {
                                n15 = gameScreen.fontSizeA;
                            }
                            else if (n14 == 0) {
                                n15 = gameScreen.fontSizeA - 1024;
                            }
                            else {
                                n15 = gameScreen.fontSizeA * (3 + n14 * 2) / 3;
                            }
                            n3.setColor(gameScreen.barColors[(n14 < 0) ? 0 : ((n14 > 3) ? 3 : n14)]);
                            gameScreen.drawDigits(n3, array, array.length, n15, n15, gameScreen.bgCenterX, n10, 17);
                        }
                        r.clearPopups();
                    }
                }
                if (!this.sessionFlag) {
                    n.setColor(-1);
                    if ((engine.getHudFlags() & 0x1) != 0x0) {
                        final Graphics2 n17 = n;
                        final GameScreen gameScreen2 = this;
                        final Rect bgRect = gameScreen2.bgRect;
                        n17.saveClip();
                        n17.setColor(-1);
                        // Two bars: the first spans the gap right of button 0 and covers charge 0
                        // to 1024, and the second spans the gap right of button 1 and covers 1024
                        // to 2048. Each shows filled, reserve and empty segments.
                        final int g = gameScreen2.engine.getCharge();
                        final int h = gameScreen2.engine.getReserve();
                        final int n18 = CheatStore.frameWidth(2);
                        final int n19 = bgRect.left + (bgRect.getWidth() * 200 >> 10);
                        final int n21 = n19 + n18 + 1;
                        final int n20 = bgRect.getCenterX() - n18 / 2 - 1;
                        final int n22 = n20 + n18 + 1;
                        final int barLength = n20 - n19 - n18 - 2;
                        final int n23 = n21 + barLength;
                        final int n24 = n22 + barLength;
                        final int e2 = MathUtil.clamp(g, 0, 1024);
                        final int n25 = MathUtil.clamp(g, 1024, 2048) - 1024;
                        // Example: charge 1536 and reserve 256 fill the first bar, leaving no
                        // reserve segment there. The second bar is half filled with a quarter in
                        // reserve: 1792 - 512 - 1024 = 256.
                        final int n26 = MathUtil.clamp(g + h, e2, 1024) - e2;
                        final int filled = e2 * barLength >> 10;
                        drawBarSegment(n17, 5, 2, n21, gameScreen2.barY, filled);
                        int n27 = n21 + filled;
                        if (n26 > 0) {
                            final int n28 = n26 * barLength >> 10;
                            drawBarSegment(n17, 5, 1, n27, gameScreen2.barY, n28);
                            n27 += n28;
                        }
                        drawBarSegment(n17, 5, 0, n27, gameScreen2.barY, n23 - n27);
                        final int e3 = MathUtil.clamp(g + h, n25, 2048) - n25 - 1024;
                        final int filled2 = n25 * barLength >> 10;
                        drawBarSegment(n17, 5, 2, n22, gameScreen2.barY, filled2);
                        int n29 = n22 + filled2;
                        if (e3 > 0) {
                            final int n30 = e3 * barLength >> 10;
                            drawBarSegment(n17, 5, 1, n29, gameScreen2.barY, n30);
                            n29 += n30;
                        }
                        drawBarSegment(n17, 5, 0, n29, gameScreen2.barY, n24 - n29);
                        final Rect rect = gameScreen2.hudRects[0];
                        n17.drawFrameAnchored(2, rect.getCenterX(), rect.getCenterY(), gameScreen2.chargeFrame(0), 3);
                        final Rect rect2 = gameScreen2.hudRects[1];
                        n17.drawFrameAnchored(3, rect2.getCenterX(), rect2.getCenterY(), gameScreen2.chargeFrame(1), 3);
                        final Rect rect3 = gameScreen2.hudRects[2];
                        n17.drawFrameAnchored(4, rect3.getCenterX(), rect3.getCenterY(), gameScreen2.chargeFrame(2), 3);
                        n17.setClip(0, 0, gameScreen2.width, gameScreen2.height);
                        n17.restoreClip();
                        final Graphics2 n31 = n;
                        final GameScreen gameScreen3 = this;
                        final Engine engine2 = gameScreen3.engine;
                        // Icons from a ring of three, centred above the bar with 4 px gaps.
                        if (engine2.iconCount > 0) {
                            final int n32 = CheatStore.frameWidth(8);
                            final int iconY = gameScreen3.barY - 5 - n32;
                            final int n33 = engine2.iconCount * n32 + (engine2.iconCount - 1 << 2);
                            final int n34 = gameScreen3.bgCenterX - (n33 - n32 >> 1);
                            for (int n35 = 0; n35 < engine2.iconCount; ++n35) {
                                n31.drawFrame(8, n34 + n35 * (n32 + 4) - 1, iconY, engine2.icons[(engine2.iconStart + n35) % 3]);
                            }
                        }
                        // In control mode 1, the four slots of the current page (page * 4 to page
                        // * 4 + 3) are drawn in slot rects 3 to 6.
                        if (this.engine.getControlMode() == 1) {
                            final Graphics2 n36 = n;
                            final GameScreen gameScreen4 = this;
                            n36.saveClip();
                            gameScreen4.drawStarSlot(n36, gameScreen4.engine.slotPage << 2, 3);
                            gameScreen4.drawStarSlot(n36, (gameScreen4.engine.slotPage << 2) + 1, 4);
                            gameScreen4.drawStarSlot(n36, (gameScreen4.engine.slotPage << 2) + 2, 5);
                            gameScreen4.drawStarSlot(n36, (gameScreen4.engine.slotPage << 2) + 3, 6);
                            n36.restoreClip();
                        }
                    }
                }
            }
            n.end();
        }
    }
    
    /**
     * Paints the backgrounds behind screen n2. During startup it fills the viewport, white for
     * screen 0. Container screens are blacked out and get the background image with a dimming
     * overlay; other screens show the image only inside their header and bar widgets.
     */
    protected final void paintItemAt(final Graphics2 n, final Widget widget, final int n2) {
        if (this.currentState > 7) {
            if (this.currentState == 8) {}
        }
        else {
            final int color = n.setColor((n2 == 0) ? -1 : -9408411);
            n.fillRect(this.viewport.left, this.viewport.top, this.viewport.getWidth(), this.viewport.getHeight());
            n.setColor(color);
        }
        if (isContainer(widget)) {
            final Rect d = widget.getBounds();
            final int s = d.left;
            final int t = d.top;
            final int width = d.getWidth();
            final int height = d.getHeight();
            n.setColor(-16777216);
            n.fillRect(s, t, width, height);
            n.setColor(-1);
            n.drawImageAnchored(280, this.screenBounds.getCenterX(), this.screenBounds.getCenterY(), 3);
            final Widget b = widget.findDeep(6, 1);
            final Widget f = widget.find(10);
            int n3 = s;
            int ui = t;
            int n4 = s + width;
            int n5 = t + height;
            if (b != null) {
                ui = b.getBounds().bottom;
            }
            // The overlay starts below the header and stops at whichever edge of bar widget 10 its
            // anchor bits choose.
            if (f != null) {
                final Rect d2 = f.getBounds();
                final int w = f.getAnchor();
                if ((w & 0x4) != 0x0) {
                    n3 = d2.right;
                }
                else if ((w & 0x8) != 0x0) {
                    n4 = d2.left;
                }
                else if ((w & 0x10) != 0x0) {
                    ui = d2.bottom;
                }
                else if ((w & 0x20) != 0x0) {
                    n5 = d2.top;
                }
            }
            n.setColor(-1620021147);
            n.fillRect(n3, ui, n4 - n3, n5 - ui);
        }
        else {
            final Widget b2 = widget.findDeep(6, 1);
            if (b2 != null) {
                final Rect d3 = b2.getBounds();
                final int s2 = d3.left;
                final int t2 = d3.top;
                final int width2 = d3.getWidth();
                final int height2 = d3.getHeight();
                n.setColor(-1);
                n.saveClip();
                if (n.clipTo(s2, t2, width2, height2)) {
                    n.drawImageAnchored(280, this.screenBounds.getCenterX(), this.screenBounds.getCenterY(), 3);
                }
                n.restoreClip();
            }
            final Widget f2 = widget.find(10);
            if (f2 != null) {
                final Rect d4 = f2.getBounds();
                final int s3 = d4.left;
                final int t3 = d4.top;
                final int width3 = d4.getWidth();
                final int height3 = d4.getHeight();
                n.setColor(-1);
                n.saveClip();
                if (n.clipTo(s3, t3, width3, height3)) {
                    n.drawImageAnchored(280, this.screenBounds.getCenterX(), this.screenBounds.getCenterY(), 3);
                }
                n.restoreClip();
            }
        }
        n.setColor(-1);
        // The rating screen shows the chosen row's image, with image 181 placed one sixth of its
        // height above its bottom.
        if (n2 == 12) {
            final int n6 = levelIcons[this.chosenIndex];
            final int h = CheatStore.getRowCount(n6);
            final int n7 = this.screenBounds.getCenterX() * 3 / 4 - CheatStore.getWidth(n6) / 2;
            final int n8 = this.screenBounds.top + ((this.screenBounds.getHeight() << 1) / 5 - h / 2);
            n.drawImage(181, n7, n8 + h - h / 6);
            n.drawImage(n6, n7, n8);
        }
        if (n2 == 6) {
            n.drawImage(182, this.screenBounds.left, this.screenBounds.top);
        }
    }
    
    /**
     * Widget types 5, 7, 11, 13 and 15 count as full-screen containers; null does not.
     */
    private static boolean isContainer(final Widget widget) {
        if (widget == null) {
            return false;
        }
        final int u = widget.getType();
        return u == 5 || u == 7 || u == 11 || u == 13 || u == 15;
    }
    
    protected final void paintItem(final Graphics2 n, final Widget widget) {
    }
    
    /**
     * A locked slot shows frame 9; an open slot shows its own icon in frame set 7 when its trick
     * count is positive, else in set 6.
     */
    private void drawStarSlot(final Graphics2 n, final int n2, final int n3) {
        int n4;
        int n5;
        if (this.isSlotUnlocked(n2)) {
            n4 = (this.engine.trickCounts[n2] <= 0) ? 6 : 7;
            n5 = n2;
        }
        else {
            n4 = 9;
            n5 = 0;
        }
        final Rect rect = this.hudRects[n3];
        n.drawFrame(n4, rect.left, rect.top, n5);
    }
    
    /**
     * Button n lights at frame 2 when the charge reaches n * 1024 and at frame 1 when the reserve
     * does, while the engine is active and not charged. Charge 800 and reserve 1100 give frame 1
     * for button 1.
     */
    private int chargeFrame(final int n) {
        final Engine engine = this.engine;
        if (engine.isActive() && !engine.isCharged()) {
            final int n2 = n << 10;
            if (engine.getCharge() >= n2) {
                return 2;
            }
            if (engine.getReserve() >= n2) {
                return 1;
            }
        }
        return 0;
    }
    
    /**
     * Tiles frame n3 of set 5 across n6 pixels from (n4, n5), clipped to the segment so the last
     * tile is cut off.
     */
    private static void drawBarSegment(final Graphics2 n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n7 = CheatStore.frameWidth(5);
        final int o = CheatStore.frameHeight(5);
        n.saveClip();
        if (n.clipTo(n4, n5, n6, o)) {
            for (int n8 = n4 + n6, i = n4; i < n8; i += n7) {
                n.drawFrame(5, i, n5, n3);
            }
        }
        n.restoreClip();
    }
    
    /**
     * True for the timed level kinds 0 and 1, whose HUD and goals show times instead of scores.
     */
    public static boolean isSmallLayout(final int n) {
        switch (n) {
            case 0:
            case 1: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Writes the decimal digits of n right to left, ending at index 8, and returns their count.
     * 407 fills indices 6 to 8 and returns 3, and 0 gives a single '0'.
     */
    private static int formatNumber(int n, final char[] array) {
        int n2 = 1;
        int i = 8;
        while (i >= 0) {
            array[i] = (char)(48 + n % 10);
            if ((n /= 10) <= 0) {
                break;
            }
            ++n2;
            --i;
        }
        return n2;
    }
    
    /**
     * During a run, key mask 1310720 pauses through command 36 before the base class handles keys.
     */
    public final void applyKeys() {
        if ((this.currentState == 9 || this.currentState == 10) && this.consumePressed(1310720)) {
            this.applyCommand(36);
        }
        super.applyKeys();
    }
    
    public final void updateSelection() {
        super.updateSelection();
    }
    
    /**
     * Creates the game loop by loading the named class through GameLoop.createInstance.
     */
    public static GameLoop createGameLoop() {
        return (GameScreen)GameLoop.createInstance("game3d.Game3d");
    }
    
    /**
     * Maps a child's id to the ancestor used as its focus group and falls back to the widget
     * itself when no such ancestor is found.
     */
    protected final Widget findParent(final Widget widget, final Widget widget2) {
        Widget group = widget;
        switch (widget2.getId()) {
            case 24:
            case 29: {
                group = widget.findDeep(22, -1);
                break;
            }
            case 27:
            case 28: {
                group = widget.findDeep(22, -1);
                break;
            }
            case 42:
            case 15: {
                group = widget.findDeep(12, -1);
                break;
            }
            case 56:
            case 51:
            case 49: {
                group = widget.findDeep(48, -1);
                break;
            }
            case 6:
            case 9: {
                group = widget.findDeep(5, -1);
                break;
            }
            case 34:
            case 36: {
                group = widget.findDeep(35, -1);
                break;
            }
            case 71:
            case 70:
            case 69: {
                group = widget.findDeep(68, -1);
                break;
            }
            case 67:
            case 68:
            case 79: {
                group = widget.findDeep(66, -1);
                break;
            }
            case 78:
            case 77: {
                group = widget.findDeep(76, -1);
                break;
            }
            case 76: {
                group = widget.findDeep(79, -1);
                break;
            }
        }
        if (group == null) {
            group = widget;
        }
        return group;
    }
    
    /**
     * Type 12 widgets use their child with id 11 as the focus bar, and other widgets use id 10;
     * onEnter reads its anchor.
     */
    protected final Widget findWidget(final Widget widget) {
        if (widget.getType() == 12) {
            return widget.findDeep(11, -1);
        }
        return widget.findDeep(10, -1);
    }
    
    /**
     * Returns 14 for n equal to 1 and 13 otherwise.
     */
    protected final int computeSize(final int n) {
        switch (n) {
            case 1: {
                return 14;
            }
            default: {
                return 13;
            }
        }
    }
}
