package unnamed;

/**
 * One run of a level: a vehicle (a 2D body, table 310) driven by the keys over the terrain.
 * Everything here is worked out per tick from the keys alone, so a run recorded as its keys
 * (getReplay: level, vehicle and rider ints, then one byte per tick) plays back the same.
 * Table 269 (vehicles): name text, body row, model, power, top speed, grip.
 * Table 315 (tricks, 12 rows): name text, points, ticks.
 */
public class Engine {
    /** Held keys for pressKey; left, up, down, right. On the ground up rides and left brakes (GameScreen makes the others one-shot inputs). */
    private static final int[] KEYS = { 2, 4, 16, 32 };
    /** One-shot inputs for applyInput, by replay code 1..5. */
    private static final int[] SHOTS = { 0, 64, 128, 256, 512, 1024 };
    private static String[] trickNames = new String[12];

    public int[] trickCounts = new int[12];
    public int[] icons = new int[3];
    public int iconStart;
    public int iconCount;
    public int slotPage;

    protected Terrain terrain;
    protected Element body;
    protected int vehicle;
    protected int rider;
    protected int unitIndex;
    protected int startX;
    protected int finishX;
    protected boolean visible = true;
    protected int boostTicks;
    protected int trickTicks;
    protected int action;

    /**
     * 2 is running, 3 is finished, 4 is crashed. step only advances while the state is 2.
     */
    private int state = 2;
    private boolean stopped;
    private boolean done;
    private int level;
    private int mode = -1;
    private int flags;
    private int power;
    private int topSpeed;
    private int grip;
    private int held;
    private int input;
    private int time;
    private int score;
    private int bonus;
    private int charge;
    private int reserve;
    private int slowTicks;
    /**
     * -1 means no trick is under way.
     */
    private int trick = -1;
    private int airTicks;
    private boolean riding;
    private int fallSpeed;
    private int longestAir;
    private int totalAir;
    private int landings;
    private int events;
    private int doneTrick = -1;
    private char[][] popupTexts = new char[3][];
    private int[] popupSizes = new int[3];
    private int[] popupTimes = new int[3];
    private int popupStart;
    private int popupCount;
    private byte[] record;
    private int recordLength;
    private boolean replayPending;
    private byte[] playback;
    private int playPos;

    /** Reads the tables of the chosen vehicle and rider; record starts a key recording. */
    protected final void setup(int vehicle, int rider, boolean record) {
        this.vehicle = vehicle;
        this.rider = rider;
        power = CheatStore.getValue(269, vehicle, 3);
        topSpeed = CheatStore.getValue(269, vehicle, 4);
        grip = CheatStore.getValue(269, vehicle, 5);
        if (record) {
            // Bytes 0..11 hold level, vehicle and rider as little-endian ints, and the key bytes
            // follow from 12.
            this.record = new byte[256];
            writeInt(0, level);
            writeInt(4, vehicle);
            writeInt(8, rider);
            recordLength = 12;
        }
    }

    /** Plays the keys of a recorded run from offset 12 of bytes. */
    protected final void setPlayback(byte[] bytes) {
        playback = bytes;
        playPos = 12;
        record = null;
    }

    private void writeInt(int off, int v) {
        record[off] = (byte) v;
        record[off + 1] = (byte) (v >> 8);
        record[off + 2] = (byte) (v >> 16);
        record[off + 3] = (byte) (v >> 24);
    }

    /** Builds the body standing with its rear wheel at x on the terrain. */
    protected void placeBody(int x, Terrain t) {
        terrain = t;
        // The body starts 600 units above the terrain height at x.
        body = new Element(310, CheatStore.getValue(269, vehicle, 1), x, t.heightAt(x) + 600);
        body.getData()[0] = unitIndex;
        body.getData()[5] = grip;
        startX = x;
        // The finish sits 24576 + 49152 = 73728 units before the terrain's right edge. It is kept
        // past the start so getProgress never divides by zero.
        finishX = t.bounds.right - 24576 - 49152;
        if (finishX <= x) {
            finishX = x + 1;
        }
    }

    public static void updateTexts() {
        for (int i = 0; i < 12; i++) {
            trickNames[i] = Device.getString(CheatStore.getValue(315, i, 0));
        }
    }

    public boolean acceptsInput() {
        // A run that is playing back takes no live keys.
        return state == 2 && playback == null;
    }

    /** In the air: the four direction presses do the tricks of the page; each trick moves a page on. A ride key held since the ground stays a ride key. */
    public boolean isCharged() {
        return state == 2 && airTicks > 0 && !riding;
    }

    /** In the air. */
    public boolean isFloating() {
        return state == 2 && airTicks > 0;
    }

    public boolean isActive() {
        return state == 2;
    }

    public void applyInput(int shot) {
        if (shot != 0) {
            input = shot;
        }
    }

    public void pressKey(int key) {
        held |= key;
    }

    /** 1024 runs one tick a frame; slow motion runs half that. */
    public int getSpeed() {
        return slowTicks > 0 ? 512 : 1024;
    }

    public int getCharge() {
        return charge;
    }

    public int getReserve() {
        return reserve;
    }

    public int getHudFlags() {
        return 1;
    }

    public int getControlMode() {
        return isCharged() ? 1 : 0;
    }

    /** Advances one tick; negative once the run has ended. A crash (state 4) first returns 0, so it is not scored as a finish. */
    public int step(int gridStep) {
        if (state != 2) {
            return -1;
        }
        int keys = held;
        int shot = input;
        // Keys and the shot are used up every tick and must be given again for the next one.
        held = 0;
        input = 0;
        if (playback != null) {
            if (playPos >= playback.length) {
                done = true;
                return -1;
            }
            // Bits 0..3 are the held keys in KEYS order and bits 4..6 are the SHOTS index.
            // Example: up and right held with shot 256 gives 0x0A | 3 << 4 = 0x3A.
            int b = playback[playPos++];
            keys = 0;
            for (int i = 0; i < 4; i++) {
                if ((b & 1 << i) != 0) {
                    keys |= KEYS[i];
                }
            }
            shot = SHOTS[b >> 4 & 7];
        } else if (record != null) {
            int b = 0;
            for (int i = 0; i < 4; i++) {
                if ((keys & KEYS[i]) != 0) {
                    b |= 1 << i;
                }
            }
            // A shot outside SHOTS sets no bits, so it plays back as no shot.
            for (int i = 1; i < 6; i++) {
                if (shot == SHOTS[i]) {
                    b |= i << 4;
                }
            }
            // The buffer doubles when full.
            if (recordLength == record.length) {
                byte[] r = new byte[recordLength << 1];
                System.arraycopy(record, 0, r, 0, recordLength);
                record = r;
            }
            record[recordLength++] = (byte) b;
        }
        simulate(keys, shot);
        time++;
        // A gridStep above 0 caps the run at that many ticks, and it ends as a finish (state 3).
        if (gridStep > 0 && time >= gridStep && state == 2) {
            state = 3;
        }
        return state == 3 ? -1 : 0;
    }

    private void simulate(int keys, int shot) {
        Element b = body;
        int[] d = b.getData();
        // d[3] or d[4] above 0 counts as ground contact.
        boolean rear = d[3] > 0;
        boolean front = d[4] > 0;
        boolean ground = rear || front;
        // Points 0 and 1 set the body's axis; (ux, uy) is its unit direction in 1/1024.
        int dx = b.getX(1) - b.getX(0);
        int dy = b.getY(1) - b.getY(0);
        int len = Math.max(1, MathUtil.sqrt(dx * dx + dy * dy));
        int ux = (dx << 10) / len;
        int uy = (dy << 10) / len;
        int vx = b.getVelocityX(0);
        // Riding stays on only while the ride key is held, and it must have started on the ground.
        riding = (keys & 4) != 0 && (riding || ground);
        if (ground) {
            // Boost costs 1024 of charge and slow motion 2048. Both can start only on the ground.
            if (shot == 64 && charge >= 1024) {
                charge -= 1024;
                boostTicks = 25;
            } else if (shot == 128 && charge >= 2048) {
                charge -= 2048;
                slowTicks = 60;
            }
            int push = (keys & 4) != 0 ? power : 0;
            if (boostTicks > 0) {
                push += power;
            }
            for (int i = 0; i < 2; i++) {
                // Push applies only below top speed. Boost adds power again and raises the cap by
                // half; example: topSpeed 400 allows 600 while boosting.
                if (push > 0 && vx < topSpeed + (boostTicks > 0 ? topSpeed >> 1 : 0)) {
                    b.kick(i, ux * push * 3 >> 10, uy * push * 3 >> 10);
                }
                if ((keys & 2) != 0) {
                    // Braking takes a quarter of each wheel's x speed every tick.
                    b.kick(i, -b.getVelocityX(i) >> 2, 0);
                }
            }
        } else if (trick < 0) {
            int slot = -1;
            if (shot == 256) {
                slot = 0;
            } else if (shot == 1024) {
                slot = 1;
            } else if (shot == 512) {
                slot = 2;
            } else if (shot == 128) {
                slot = 3;
            }
            if (slot >= 0) {
                // The trick index is page * 4 + slot. Pages 0..2 cover the 12 rows of table 315;
                // example: page 2, slot 3 is trick 11.
                trick = (slotPage << 2) + slot;
                trickTicks = CheatStore.getValue(315, trick, 2);
            }
        }
        int lean = 0;
        if ((keys & 32) != 0) {
            lean = 60;
        } else if ((keys & 16) != 0) {
            lean = -60;
        }
        if (lean != 0) {
            // Opposite kicks on points 0 and 1, across the axis, turn the body without moving its
            // middle.
            b.kick(1, -uy * lean >> 10, ux * lean >> 10);
            b.kick(0, uy * lean >> 10, -ux * lean >> 10);
        }
        if (boostTicks > 0) {
            boostTicks--;
        }
        if (slowTicks > 0) {
            slowTicks--;
        }
        // Taken before update, so a landing judges the speed of the fall; downward speed is
        // positive.
        fallSpeed = -b.getVelocityY(0);
        b.update();
        if ((flags & 2048) != 0) {
            charge = 2048;
        }
        ground = d[3] > 0 || d[4] > 0;
        if (!ground) {
            airTicks++;
            // The reserve never exceeds what is still needed to fill the charge to 2048.
            reserve = Math.min(2048 - charge, reserve + 4);
            if (mode == 2) {
                score++;
            }
            if (trick >= 0 && --trickTicks <= 0) {
                int points = CheatStore.getValue(315, trick, 1);
                bonus += points;
                trickCounts[trick]++;
                reserve = Math.min(2048 - charge, reserve + 256);
                doneTrick = trick;
                icons[(iconStart + iconCount) % 3] = trick;
                if (iconCount < 3) {
                    iconCount++;
                } else {
                    iconStart = (iconStart + 1) % 3;
                }
                // The popup size is the page the trick was done on.
                addPopup(new StringBuffer().append(trickNames[trick]).append('+').append(points).toString(), slotPage);
                trick = -1;
                slotPage = Math.min(2, slotPage + 1);
            }
        } else if (airTicks > 0) {
            events |= 8;
            landings++;
            totalAir += airTicks;
            longestAir = Math.max(longestAir, airTicks);
            // Landing faster than 900 units per tick sets event 16.
            if (fallSpeed > 900) {
                events |= 16;
            }
            // Landing in the middle of a trick crashes the run, and the air bonus is lost.
            if (trick >= 0) {
                state = 4;
            } else {
                score += bonus;
                charge = Math.min(2048, charge + reserve);
            }
            bonus = 0;
            reserve = 0;
            airTicks = 0;
            iconCount = 0;
            slotPage = 0;
        }
        int head = b.getCount() - 1;
        // The last point is the head; coming within 700 units of the terrain is a crash.
        if (state == 2 && b.getY(head) - terrain.heightAt(b.getX(head)) < 700) {
            state = 4;
        }
        if (mode == 4 && b.getX(0) > startX) {
            // In mode 4 the score is the best distance so far, in units of 1024.
            score = Math.max(score, b.getX(0) - startX >> 10);
        }
        if (state == 2 && b.getX(0) >= finishX) {
            state = 3;
        }
        for (int i = 0; i < popupCount; i++) {
            // Popup times count down only here, so they stand still while no tick runs;
            // clearPopups drops the expired ones.
            popupTimes[(popupStart + i) % 3]--;
        }
    }

    private void addPopup(String text, int size) {
        // A ring of 3: a fourth popup pushes out the oldest.
        if (popupCount == 3) {
            popupStart = (popupStart + 1) % 3;
            popupCount--;
        }
        int i = (popupStart + popupCount) % 3;
        popupTexts[i] = text.toCharArray();
        popupSizes[i] = size;
        popupTimes[i] = 25;
        popupCount++;
    }

    public int getPopupCount() {
        return popupCount;
    }

    public int getPopupStart() {
        return popupStart;
    }

    public char[][] getPopupTexts() {
        return popupTexts;
    }

    public int[] getPopupSizes() {
        return popupSizes;
    }

    /** Drops the popups whose time is over. */
    public void clearPopups() {
        while (popupCount > 0 && popupTimes[popupStart] <= 0) {
            popupStart = (popupStart + 1) % 3;
            popupCount--;
        }
    }

    /** Ends the run: a recorded run's keys become its replay. */
    public void finish() {
        stopped = true;
        if (record != null) {
            replayPending = true;
        }
    }

    public void forceEnd() {
        state = 3;
        finish();
    }

    public void complete(EngineListener l) {
        if (l != null) {
            l.onComplete(this);
        }
    }

    public void tick(EngineListener l) {
        if (l != null) {
            l.onTick(this);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /** The played-back keys ran out. */
    public boolean isFinished() {
        return done;
    }

    public int getState() {
        return state;
    }

    public boolean hasReplay() {
        return replayPending;
    }

    public void setReplayPending(boolean b) {
        replayPending = b;
    }

    public byte[] getReplay() {
        byte[] r = new byte[recordLength];
        // Valid only for a run that was recorded.
        System.arraycopy(record, 0, r, 0, recordLength);
        return r;
    }

    public boolean hasEvent(int e) {
        return (events & e) != 0;
    }

    public boolean hasPendingEvent() {
        return events != 0;
    }

    public void clearEvent() {
        events = 0;
    }

    /** The trick done this tick, or -1. */
    public int takeEvent() {
        int e = doneTrick;
        doneTrick = -1;
        return e;
    }

    /** Longest time in the air, in ms when ms is set, else in ticks. */
    public int getLongestAir(boolean ms) {
        // Each tick counts as 60 ms; example: 50 ticks gives 3000.
        return ms ? longestAir * 60 : longestAir;
    }

    public int getTotalAir(boolean ms) {
        return ms ? totalAir * 60 : totalAir;
    }

    public int getLandings() {
        return landings;
    }

    /** Share of the level covered, 0..100. */
    public int getProgress() {
        // placeBody keeps finishX above startX, so the division is never by zero.
        return MathUtil.clamp((body.getX(0) - startX) * 100 / (finishX - startX), 0, 100);
    }

    public int getTime() {
        return time;
    }

    public int getScore() {
        return score;
    }

    public int getBonus() {
        return bonus;
    }

    public int[] getCollected() {
        return trickCounts;
    }

    public boolean isBoosting() {
        return boostTicks > 0;
    }

    public void setLevel(int level) {
        this.level = level;
        if (record != null) {
            // Keeps the level in the recording header current when it is set after setup.
            writeInt(0, level);
        }
    }

    /** -1 plain; 2 scores the time in the air, 4 the distance. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** 2048 keeps the charge full. */
    public void setFlags(int flags) {
        // Flags only accumulate; nothing here clears them.
        this.flags |= flags;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean v) {
        visible = v;
    }

    /** The rider's pose: 15 idle, 0 riding. */
    public void setAction(int a) {
        action = a;
    }
}
