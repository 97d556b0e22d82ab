/*
 * Draws an animated card-table view for a BattleEngine and turns the engine's packed event codes
 * into hints, tooltips, timed messages and a staged showdown sequence. Twenty-eight fixed-point
 * values in currentValues move toward targetValues through advanceAnim, and paint reads them to
 * place the camera, banners, side labels, board badges and showdown cards; setAnimValue records
 * each new target and marks it dirty. The flags word is shared by every path: bit 1 asks paint to
 * rebuild the cached background with paintBoard, bit 2 asks for the overlays, and higher bits gate
 * browsing, interaction and extra card display. update advances time, messages, animations,
 * particles and the showdown phase and returns a status code, while save and load write and read
 * the same fields in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The background surface, the two slot maps and the card buffer are static, so they are shared by
 * every instance, and a new instance rebuilds the slot maps for all of them.
 */
public final class FishBoard {
    private BattleEngine game;
    /**
     * Bit set read across the class: 1 rebuilds the cached background, 2 repaints overlays, 4 and
     * 8 make update return -2 and -3 once, 0x20 marks browsing, 0x40 jumps the showdown to its
     * result and shows face-up cards, 0x80 shows every active seat's cards, 0x100 hides bet marks,
     * 0x200 makes canInteract false, 0x800 paints only a gradient.
     */
    private int flags;
    /**
     * Stored values are 0, 2, 4 and 5; setMode treats 3 as a step command and never stores it.
     * Only mode 0 produces tooltips and seat-event timers, and mode 2 makes canInteract false.
     */
    private int mode;
    private String hint;
    private int tooltipSeat;
    private String tooltip;
    private int pendingLabel;
    private String[] tooltipLines;
    /**
     * Counted down by one per update call, not by delta, and only while flag 8 is clear; while it
     * is positive update returns -1 and hasPending stays true.
     */
    private int timer;
    private int slotCount;
    private int[] layoutCoords;
    private int selected;
    private String caption;
    private String[] captionLines;
    /**
     * Showdown step: 0 idle, 1 board reveal, 2 to 9 reveal seats 0 to 7, 10 recentring on the
     * selected seat, 11 waiting for setMode(3), 12 and 13 clearing the view.
     */
    private int phase;
    private int progress;
    /**
     * Running sum of every delta passed to update; message timing and the bobbing seat marker are
     * measured against it.
     */
    private int tick;
    private int[] pairBuffer;
    private String[] textArgs;
    /**
     * Animated values for indices 0 to 27 in Util fixed point; 2 and 3 are the camera x and y and
     * the rest feed paint. speeds and accels hold the step parameters that Util.approach uses to
     * move each value toward its target.
     */
    private int[] currentValues; 
    private int[] targetValues; 
    private int[] speeds; 
    private int[] accels; 
    /**
     * Bit i stays set while index i is animating; advanceAnim clears it on the first pass that
     * finds the value already at its target.
     */
    private int dirtyMask;
    public Vector messageQueue;
    /**
     * Zero while no message shows, otherwise tick + 1 at the moment the current message started.
     */
    private int messageStart;
    private int messageDeadline;
    private String[] currentMessage;
    private int bestScore;
    
    private boolean[] slotEnabled;
    /**
     * Maps board slot 0 to 7 to a seat index, or -1 for an empty slot; indexToSlot holds the
     * inverse. Both are rebuilt by initSlots.
     */
    private static int[] slotToIndex;
    private static int[] indexToSlot;
    /**
     * Seven bytes are enough for either read the class makes: readCards fills the first two,
     * copyBoard up to five. The buffer is static and reused by every paint and evaluation call.
     */
    private static byte[] buffer = new byte[7];
    /**
     * Groups of four ints: x, y, an index into paintMessage's two image ids, and a stack height,
     * where each extra image sits 3 px above the one below.
     */
    private static final int[] layoutTable = new int[] { 0, 0, 0, 0x14, -14, 6, 0, 0x12, 0x10, 6, 0, 0xc,
            0, 6, 1, 8, -32, 8, 0, 6, -24, 0xC, 1, 4, -1, 0xD, 0, 1, 0x1E,
            0xE, 0, 6, -40, 0x12, 1, 4, 0x11, 0x12, 1, 4, -27, 0x1B, 1, 1, 0x22,
            0x1E, 0, 1 };
    /**
     * Seven tables of eight x,y pairs, each indexed by board slot times two: 0 middle-seat
     * sprites, 1 end-seat tiles, 2 card backs, 3 chip dots, 4 seat markers and counters, 5
     * showdown cards, 6 face-up cards.
     */
    private static final int[][] positions = {
        { 0x25, 0x69,		          0x27, 0x7D,		        0x42, 0x70,	            0x5D, 0x63,	            0x90, 0x66,	            0xAB, 0x73,	       0xC6, 0x80, 	        0xCB, 0x69 },
        { 0x25, 0x69,		          0x7,    0x3C,	               0x22, 0x2F,	            0x3D, 0x22,	            0x9E, 0x25,	            0xB9, 0x32,		       0xD4, 0x3F, 	        0xCB, 0x69 },
        { 0x38, 0x7A,		          0x21, 0x69,	               0x35, 0x5F,		        0x47, 0x56,		        0x5B, 0x57,		        0x6B, 0x5F,               0x7E, 0x69, 	        0x66, 0x7A },
        { 0x2D, 0x76,		          0x18, 0x69,		        0x31, 0x5C,		        0x4A, 0x4F,		        0x65, 0x4F,		        0x7C, 0x5C,               0x94, 0x68, 	        0x7A, 0x76 },
        { 0x21, 0x70,		          0x3,  0x3C,	               0x1E, 0x2F,		        0x39, 0x22,		        0x76, 0x25,		        0x91, 0x32,               0xAC, 0x3F,          0xA3, 0x70 },
        { 0x18, 0x9E,		          0x3,  0x69,		        0x18, 0x22,		        0x42, 0x16,		        0x6F, 0x16,		        0x99, 0x22,               0xAE, 0x69,          0x99, 0x9E },
        { -1, -1,           0xD,  0x63,		        0x2A, 0x56,		        0x47, 0x49,		        0x6A, 0x49,		        0x87, 0x56,               0xA4, 0x63,          -1, -1}
    };
    /**
     * Triples of image id, frame and size flag for kind-1 badges at levels 1 and up, found at
     * (level - 1) * 3; a size flag of 0 draws a 28x44 tile, anything else a 1x1 tile.
     */
    private static final int[] spriteTable = new int[] { 
    		6, 1, 1, 
    		7, 1, 1, 
    		5, 0, 0, 
    		7,  0, 1, 
    		6, 0, 1 };
    /**
     * Indexed by playerCount - 2, so it covers 2 to 8 players; the mask's highest bit stands for
     * board slot 0.
     */
    private static final int[] slotMasks = new int[] { 0x24, 0x34, 0x3C, 0x7C, 0x7E, 0xFE, 0xFF };
    /**
     * paintBoard draws the first six entries before the centre artwork and the last two (slots 0
     * and 7) after it, so the end seats are painted over it.
     */
    private static final int[] slotOrder = new int[] { 3, 2, 1, 4, 5, 6, 0, 7 };
    /**
     * Four x,y pairs; paintBoard draws image 79 at the first two and image 80 at the last two.
     */
    private static final int[] dotPoints = new int[] { 0x34, 0x78, 0x5C, 0x8C, 0x79, 0x8C, 0xA1, 0x78 };
    /**
     * Read as pairs [c] and [c + 2] with c 0 or 3, the first pair for a plain side label and the
     * second for a highlighted one; [3] and [5] also style the bet badge.
     */
    private static final int[] labelStyles = new int[] { 86, 87, 9489472, 88, 89, 15905551 };
    /**
     * Texts for the three side labels drawn from animation indices 4 to 6; refreshHint swaps the
     * first two according to the engine state.
     */
    private String[] panelLabels;
    /**
     * Three sets of six dx,dy pairs, one pair per chip stack: set 0 for row-0 seats, set 1 mirrors
     * it for row-1 seats, set 2 is used for the pot.
     */
    private static final int[][] offsets = new int[][] {
            { 0, 0, 5, -2, 2, 2, 0xA, -6, 7, -2, 5, 4 },
            { 0, 0, -5, -2, -2, 2, -10, -6, -7, -2, -5, 4 },
            { -2, 0, 2, 0, 0, 2, -2, 0, -5, 2, -2, 4 } };
    private Vector particles;
    /**
     * Up to 15 rectangles of {x, y, width, height, seat}; buildCells and placeRow fill them and
     * updateParticles spawns particles inside them.
     */
    private int cells[][];                 
    private int cellCount;                  
    /**
     * Number of live particles updateParticles keeps topping up to, about one per 100 square
     * pixels of cell area.
     */
    private int particleTarget;           
    /**
     * Height of the pile chosen by layoutRow; 0 means paintMessage has not laid it out yet.
     */
    private int pileHeight;                   
    /**
     * How far the pile reaches above its zero line, added to the list top so the highest image
     * stays inside the rectangle.
     */
    private int anchorY;                   
    private int pileRow;
    private int[] listRect;                 
    /**
     * Cached board picture, recreated only when the screen size changes and repainted only when
     * flag bit 1 is set.
     */
    private static GraphicsSurface background;   
    /**
     * Offsets that centre a 176x208 layout on the current screen; the showdown cards and cells use
     * them.
     */
    private int offsetX;                   
    private int offsetY;                    
    /**
     * Rectangle {x, y, width, height} for the sparks behind a revealing message, allocated on
     * first use and reused afterwards.
     */
    private int[] bannerPos;             
    /**
     * One view per seat, built by buildSlotViews; update advances their time and paintSlot draws
     * them for the middle slots, so they must exist before the background is painted.
     */
    private GameState[] slotViews;    
    
    /**
     * The arrays are allocated before initState because its setAnimTarget calls write into
     * targetValues, speeds and accels; particles must exist before reset clears it. initSlots,
     * reached through initState, reads MissionScreen.playerCount, which therefore has to be set
     * first.
     */
    public FishBoard(BattleEngine engine) {
        pairBuffer = new int[2];
        textArgs = new String[2];
        game = engine;
        targetValues = new int[28];
        currentValues = new int[28];
        speeds = new int[28];
        accels = new int[28];
        layoutCoords = new int[8];
        initState();
        particles = new Vector();
        cells = new int[15][5];
        panelLabels = new String[3];
        // Default side label texts; refreshHint replaces [0] and [1] on the human seat's turn.
        panelLabels[0] = MissionScreen.texts[4];
        panelLabels[1] = MissionScreen.texts[6];
        panelLabels[2] = MissionScreen.texts[7];
        messageQueue = new Vector();
        messageStart = 0;
        reset();
    }

    /**
     * Call after a screen size change: it resizes the background if needed, returns the camera to
     * the origin, recentres the layout and drops any showdown particles.
     */
    public final void reset() {
        // The surface is static, so it survives across instances and is rebuilt only when the
        // recorded screen size no longer matches it.
        if (background == null || background.width != MissionScreen.lastWidth
                || background.height != MissionScreen.lastHeight) {
            background = new GraphicsSurface(MissionScreen.lastWidth, MissionScreen.lastHeight);
        }
        resetCamera();
        // Snaps only the camera x value to its new target; y keeps animating from where it was.
        currentValues[2] = targetValues[2];
        // Subtraction binds before the shift, so a 240x320 screen gives offsetX (240 - 176) >> 1 =
        // 32 and offsetY (320 - 208) >> 1 = 56.
        offsetX = MissionScreen.lastWidth - 176 >> 1;
        offsetY = MissionScreen.lastHeight - 208 >> 1;
        flags |= 3;
        cellCount = 0;
        particles.setSize(0);
    }

    /**
     * Every listed animation gets its hidden target; because currentValues start at 0 and each
     * target differs from 0, they are marked dirty and slide to their positions over the first
     * updates instead of snapping.
     */
    private void initState() {
        hint = null;
        tooltip = null;
        tooltipLines = null;
        tick = 0;
        // Cleared first and then set by initSlots from the player count.
        slotCount = -1;
        pendingLabel = -1;
        setAnimTarget(0, false);
        setAnimTarget(4, false);
        setAnimTarget(5, false);
        setAnimTarget(6, false);
        setAnimTarget(20, false);
        setAnimTarget(21, false);
        setAnimTarget(22, false);
        setAnimTarget(23, false);
        setAnimTarget(24, false);
        setAnimTarget(25, false);
        caption = null;
        captionLines = null;
        flags |= 3;
        initSlots();
    }

    /**
     * Builds the slot maps from the mask for the current player count, so a seat's board slot
     * depends only on how many players are seated.
     */
    private final void initSlots() {
        slotCount = MissionScreen.playerCount;
        slotEnabled = new boolean[slotCount];
        for (int i = 0; i < slotCount; i++) {
            slotEnabled[i] = true;
        }
        slotToIndex = new int[8];
        indexToSlot = new int[8];
        Util.fill(slotToIndex, -1);
        Util.fill(indexToSlot, -1);
        // Example: 3 players read slotMasks[1] = 0x34, binary 00110100; bits are taken from the
        // top, so board slots 2, 3 and 5 get seats 0, 1 and 2.
        int mask = slotMasks[slotCount - 2];
        int count = 0;
        for (int bit = 0; bit < 8; bit++) {
            if ((mask >> 7 - bit & 1) != 0) {
                slotToIndex[bit] = count;
                indexToSlot[count] = bit;
                count++;
            }
        }
    }

    /**
     * Requests both the background rebuild (bit 1) and the overlay repaint (bit 2).
     */
    public final void markDirty() {
        flags |= 3;
    }

    /**
     * Clears the bits first so passing false always turns them off, whatever their previous state.
     */
    public final void setFlag(int bit, boolean on) {
        flags &= ~bit;
        if (on) {
            flags |= bit;
        }
    }

    /**
     * A negative seat sets bit 0x800 so paint shows only a gradient; -1 also switches to mode 5.
     * The pip animation shows only when the seat is live and the engine is extended, and the hint
     * banner only when a hint exists and the engine's remaining count is positive.
     */
    public final void setFocusSeat(int seat) {
        if (game.phase != - 1) {
            refreshHint();
            setFlag(0x800, seat < 0);
            if (seat == - 1) {
                mode = 5;
            } else {
                mode = 0;
            }
            setAnimTarget(10, game.isLive(seat) && game.isExtended());
            setAnimTarget(1, hint != null && game.remaining > 0);
            if (game.phase == 2) {
                showMessages();
            }
        }
        markDirty();
    }

    /**
     * Mode 3 is a step request: it advances the showdown phase (only between 1 and 12, only once
     * game.phase reaches 6) and returns without changing mode. Any other nonzero mode snaps every
     * animation to its target and clears timer, hint and tooltip; mode 2 also sets 0x100, which
     * hides bet marks in paintSlots.
     */
    public final void setMode(int newMode) {
        if (newMode != mode) {
            if (newMode == 3) {
                if (game.phase >= 6) {
                    if (phase > 0 && phase < 13) {
                        phase++;
                    }
                }
                return;
            }
            if (newMode == 2) {
                flags |= 0x100;
            }
            if (newMode != 0) {
                timer = 0;
                hint = null;
                tooltip = null;
                for (int i = 0; i < 28; i++) {
                    currentValues[i] = targetValues[i];
                }
                dirtyMask = 0;
                flags |= 3;
            }
            mode = newMode;
        }
    }

    /**
     * Result codes: 0 idle, -1 still busy, -2 and -3 one-shot signals from flags 4 and 8, -4
     * showdown finished, -5 when game.phase is 8. A later branch overwrites the -1 from animation,
     * so flag 8 or flag 4 wins over a running animation.
     */
    public final int update(int delta) {
        tick += delta;
        tickMessage();
        int result = 0;
        if (dirtyMask > 0) {
            // advanceAnim reports 3 when any index below 4 moved, because the bottom bar and
            // camera offset are baked into the cached background.
            flags |= advanceAnim();
            result = -1;
        }
        flags |= 2;
        if (particleTarget > 0) {
            updateParticles(delta);
        }
        // During the showdown the seat views and marker sprite are not advanced and timer is not
        // counted down; updatePhase decides the result alone.
        if (phase > 0) {
            return updatePhase(delta);
        }
        if (game.phase == 8) {
            return -5;
        }
        if (slotViews != null) {
            for (int i = 0; i < slotViews.length; i++) {
                if (slotViews[i] != null) {
                    slotViews[i].addElapsed(delta);
                }
            }
            // The seat views are drawn into the background by paintSlot, so advancing them forces
            // a background rebuild.
            flags |= 3;
        }
        // Sprite 244 is the human seat marker that paintSlot draws into the background, which is
        // why every update outside the showdown also requests bit 1.
        GraphicsSurface.sprites[244].animate(delta);
        flags |= 3;
        if ((flags & 8) != 0) {
            flags &= ~8;
            result = -3;
        } else if (timer > 0) {
            timer--;
            result = -1;
        } else if ((flags & 4) != 0) {
            flags &= ~4;
            result = -2;
        }
        return result;
    }

    /**
     * progress accumulates delta from the moment the showdown starts and only phase 1 reads it.
     * Every phase but 11 sets bit 0x200, but the return at phase 13 skips that step, so the bit
     * stays set after the showdown until a type-2 event with id 0 clears it.
     */
    private final int updatePhase(int delta) {
        progress += delta;
        switch (phase) {
        case 1:
            // The five board badges (indices 21 to 25) start moving 50 progress units apart, the
            // last at 250.
            setAnimTarget(21, progress >= 50);
            setAnimTarget(22, progress >= 100);
            setAnimTarget(23, progress >= 150);
            setAnimTarget(24, progress >= 200);
            setAnimTarget(25, progress >= 250);
            if (progress >= 250 && !hasPending()) {
                phase++;
                setAnimTarget(20, true);
                // Bit 0x40, set by event type 24, skips the per-seat reveals and goes straight to
                // phase 10.
                if ((flags & 0x40) > 0) {
                    phase = 10;
                }
            }
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            // Phase p stands for seat p - 2. An inactive seat is passed over on the same update;
            // an active one holds until its reveal animation and any timer are done.
            if (game.isActive(phase - 2) && hasPending()) {
                break;
            } else {
                phase++;
                // Snaps index 20 to its off value, then aims it at on, so the next seat's cards
                // fly in from the spread position. setAnimTarget reads phase, already incremented,
                // to pick the speed for that next seat.
                setAnimTarget(20, false);
                currentValues[20] = targetValues[20];
                setAnimTarget(20, true);
                break;
            }
        case 10:
            if (!hasPending()) {
                // Waits for all animations and the timer, then pans to the selected seat before
                // the result phase 11.
                centerOnSlot(indexToSlot[selected]);
                phase++;
            }
            break;
        case 12:
            // Sends the showdown cards and board badges off screen and drops the winner cells so
            // no new particles spawn.
            phase++;
            setAnimTarget(20, false);
            setAnimTarget(21, false);
            setAnimTarget(22, false);
            setAnimTarget(23, false);
            setAnimTarget(24, false);
            setAnimTarget(25, false);
            particles.setSize(0);
            cellCount = 0;
            break;
        case 13:
            if (!hasPending()) {
                phase = 0;
                return -4;
            }
            break;
        }
        if (phase == 11) {
            flags &= ~0x200;
        } else {
            flags |= 0x200;
        }
        return -1;
    }

    /**
     * True while a timer runs or any animation bit is still set; the showdown phases use it to
     * wait for the current step to finish.
     */
    public final boolean hasPending() {
        if (timer <= 0 && dirtyMask <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Blocked throughout the showdown except at the result phase 11, in mode 2, and once
     * game.phase reaches 8.
     */
    public final boolean canInteract() {
        if ((flags & 0x200) != 0) {
            return false;
        }
        if (game.phase < 8 && mode != 2) {
            return true;
        }
        return false;
    }

    /**
     * The event packs its type in the top 8 bits and an id in the low 24; the high nibble of the
     * type is a group. Several cases fall through on purpose: 16 and 17 pan to the slot, then with
     * 20 and 6 leave mode 4, then with 21 and 19 set the timer and tooltip.
     */
    public final void handleEvent(int event) {
        int type = event >> 24 & 255;
        int id = event & 0xFFFFFF;
        int group = type & 0xF0;
        int seat = MissionScreen.humanSeat;
        switch (type) {
        // Sets 0x40 and 0x200, shows text 62 as a message and recentres the camera; the timer
        // holds only when a human seat exists.
        case 24: 
            flags |= 0x240;
            showMessageAt(MissionScreen.texts[62], - 1);
            resetCamera();
            if (MissionScreen.humanSeat >= 0) {
                timer = 120;
            }
            break;
        case 22: 
            // id is a seat index here; disabling a seat hides its view in paintSlot and makes
            // browsing skip it.
            slotEnabled[id] = false;
            flags |= 3;
            break;
        case 23: 
            slotEnabled[id] = true;
            flags |= 3;
            break;
        case 16: 
        case 17: 
            centerOnSlot(id);
        case 20: 
        case 6: 
            if (mode == 4) {
                mode = 0;
            }
        case 21: 
        case 19: 
            // Only in mode 0 and not for game type 2: type 21 holds for 20 updates, the others for
            // 80.
            if (mode == 0 && MissionScreen.gameType != 2) {
                if (type == 21) {
                    timer = 20;
                } else {
                    timer = 80;
                }
            }
            setTooltipFor(type, event);
            flags |= 3;
            break;
        case 32: 
            if (mode == 4) {
                mode = 0;
            }
            // The pip animation (index 10) belongs to the human seat, so only an event for that
            // seat hides it.
            if (id == seat) {
                setAnimTarget(10, false);
            }
            break;
        case 4: 
            flags |= 2;
            setAnimTarget(10, game.isActive(seat));
            showMessages();
            MissionScreen.playSound(2);
            break;
        case 34: 
            // id is a seat index; indexToSlot turns it into the board slot that centerOnSlot
            // expects.
            if (game.remaining > 0) {
                int slotIndex = indexToSlot[id];
                if (mode == 0 || mode == 4) {
                    centerOnSlot(slotIndex);
                }
            }
            refreshHint();
            setAnimTarget(1, hint != null && game.remaining > 0);
            flags |= 3;
            break;
        case 2: 
            flags |= 3;
            refreshHint();
            switch (id) {
            // ids 3, 4 and 5 reveal board badges 13-15, 16 and 17 respectively; in mode 2 they
            // snap into place instead of sliding.
            case 3: 
                setAnimTarget(13, true);
                setAnimTarget(14, true);
                setAnimTarget(15, true);
                if (mode == 2) {
                    currentValues[13] = targetValues[13];
                    currentValues[14] = targetValues[14];
                    currentValues[15] = targetValues[15];
                }
                break;
            case 4: 
                setAnimTarget(16, true);
                if (mode == 2) {
                    currentValues[16] = targetValues[16];
                }
                break;
            case 5: 
                setAnimTarget(17, true);
                if (mode == 2) {
                    currentValues[17] = targetValues[17];
                }
                break;
            case 6: 
                // Bits 0x10 and 4 are set; bit 4 makes the next update return -2 once. The hint
                // banner, pip and bottom bar are hidden and the tooltip is cleared through the
                // type-0 event-0 path of setTooltipFor.
                MissionScreen.playSound(1);
                if (mode != 5) {
                    mode = 0;
                }
                flags |= 0x14;
                setAnimTarget(1, false);
                setAnimTarget(0, false);
                setAnimTarget(10, false);
                resetCamera();
                setTooltipFor(0, 0);
                break;
            case 7: 
                // Starts the showdown: the best seat becomes the selection, its caption is built,
                // phase 1 begins, and winner cells are laid out for the particles.
                selected = game.findBest();
                refreshCaption();
                phase = 1;
                buildCells();
                break;
            case 0: 
                // 0x340 clears 0x40, 0x100 and 0x200 together, undoing the states set by event 24,
                // mode 2 and the showdown.
                flags &= (~0x340);
                setAnimTarget(0, true);
                setAnimTarget(13, false);
                setAnimTarget(14, false);
                setAnimTarget(15, false);
                setAnimTarget(16, false);
                setAnimTarget(17, false);
                currentValues[13] = targetValues[13];
                currentValues[14] = targetValues[14];
                currentValues[15] = targetValues[15];
                currentValues[16] = targetValues[16];
                currentValues[17] = targetValues[17];
                // 0x3FFFFFF has a top byte of 3, so only an evaluated code whose top byte is at
                // least 4 can beat it and be announced.
                bestScore = 0x3FFFFFF;
                break;
            default: 
                break;
            }
            break;

        case 5: 
            if (mode == 0) {
                if (MissionScreen.humanSeat >= 0) {
                    timer = 75;
                }
            } else if (mode == 2 && MissionScreen.humanSeat >= 0) {
                timer = 80;
            }
            int gamePhase;
            // Only while game.phase is 3 to 5 and the game type is 0 or 1 is the human seat's hand
            // evaluated.
            if ((gamePhase = game.phase) >= 3 && gamePhase <= 5 && (MissionScreen.gameType == 0 || MissionScreen.gameType == 1)) {
                game.readCards(MissionScreen.humanSeat, buffer);
                int code;
                if ((code = BattleEngine.evaluate(buffer)) > bestScore) {
                    // A message appears only when the top byte rises. Example from the reset
                    // value: code 0x04000001 beats 0x03FFFFFF and 4 > 3, so handName shows
                    // texts[41]; a later 0x04000200 is larger but keeps top byte 4 and is stored
                    // silently.
                    boolean changedTop = (code >> 24) > (bestScore >> 24);
                    bestScore = code;
                    if (changedTop) {
                        showMessageAt(handName(code), - 1);
                    }
                }
            }
            MissionScreen.playSound(2);
            break;

        case 26: 
            timer = 80;
            break;

        case 18: 
            // With more than one active seat, bit 8 makes the next update return -3.
            if (game.countActive() > 1) {
                flags |= 8;
            }
            break;
        case 25: 
            // Shows the player profile's label over the seat given by id for 60 updates; clearing
            // tooltipLines makes paintTooltip wrap the new text.
            if (DCFish.playerProfile != null && DCFish.playerProfile.getLabel() != null) {
                tooltip = DCFish.playerProfile.getLabel();
                tooltipLines = null;
                tooltipSeat = id;
                timer = 60;
            }
            break;
        }
        // Events of group 0x30 or 0x40, or type 0x21, always end mode 4.
        if (mode == 4 && (group == 0x30 || group == 0x40 || type == 0x21)) {
            mode = 0;
        }
        if (mode == 0) {
            switch (group) {
            case 0x20: 
            case 0x30:
            case 0x40:
                // Timers apply only while the engine is in a phase: 20 for type 34, 25 when the
                // human seat is acting, 80 otherwise.
                if (game.inPhase()) {
                    if (type == 34) {
                        timer = 20;
                    } else if (game.activeSeat == MissionScreen.humanSeat) {
                        timer = 25;
                    } else {
                        timer = 80;
                    }
                }
                setTooltipFor(type, event);
                flags |= 3;
                break;
            }
        }
    }

    /**
     * Does nothing on screens 240 px or wider. It moves the camera target only far enough to bring
     * the seat's marker on screen, and at most one axis is corrected per call, checked in the
     * order left, top, right, bottom.
     */
    private final void centerOnSlot(int slot) {
        if (MissionScreen.lastWidth >= 240) {
            return;
        }
        int baseX = Util.fromFixed(targetValues[2]);
        int baseY = Util.fromFixed(targetValues[3]);
        // Slots 0 to 3 give -1 and slots 4 to 7 give +1. Example: slot 6 with camera x at 0 gives
        // x = 0 + positions[4][12] = 172, plus 1 * 32 * 2 / 3 = 21, so 193; on a 176 px screen
        // offX becomes -17.
        int dx = -1 + (slot / 4 << 1);
        int x = baseX + positions[4][slot << 1] + dx * 32 * 2 / 3;
        int y = baseY + positions[4][(slot << 1) + 1];
        int offX = 0;
        int offY = 0;
        if (x < 0) {
            offX = - x;
        } else if (y < 0) {
            offY = - y;
        } else if (x >= MissionScreen.lastWidth) {
            offX = MissionScreen.lastWidth - x;
        } else if (y >= MissionScreen.lastHeight) {
            offY = MissionScreen.lastHeight - y;
        }
        if (offX != 0 || offY != 0) {
            setTarget(2, Util.toFixed(offX + baseX), Util.toFixed(offY + baseY));
        }
    }

    /**
     * Direction -1 pans toward board slot 1, any other nonzero direction toward slot 6.
     */
    private void focusSlot(int direction) {
        centerOnSlot(direction == - 1 ? 1 : 6);
    }

    /**
     * Sends both camera values back to 0, animated unless setTarget finds the Integer.MIN_VALUE
     * marker.
     */
    private void resetCamera() {
        setTarget(2, 0, 0);
    }

    /**
     * Steps every dirty index once. A value that already equals its target only has its bit
     * cleared on this pass, so the caller sees one extra busy update after the last move.
     */
    private final int advanceAnim() {
        int result = 0;
        int index = 0;
        int bit = 1;
        while (index < 28) {
            if ((dirtyMask & bit) != 0) {
                if (currentValues[index] != targetValues[index]) {
                    currentValues[index] = Util.approach(currentValues[index],
                            targetValues[index], speeds[index], accels[index]);
                } else {
                    dirtyMask &= (~bit);
                }
                // Indices 0 to 3 also request a background rebuild (bit 1) because the bottom bar
                // and camera are painted into it.
                result |= ((index < 4) ? 3 : 2);
            }
            index++;
            bit <<= 1;
        }
        return result;
    }

    /**
     * Turns an on/off request into a fixed-point target. Indices 0, 4-6, 20 and 21-25 invert the
     * flag, so on aims at 0 and off at the scale: setAnimTarget(0, false) aims at -16384,
     * setAnimTarget(21, false) at Util.FIXED_ONE. Speed and acceleration depend on the index.
     */
    private final void setAnimTarget(int id, boolean on) {
        int flag = on ? 1 : 0;
        int scale = Util.FIXED_ONE;
        int speed = 682;
        int accel = 409;
        switch (id) {
        case 0: 
            flag = 1 - flag;
            scale = - 16384;
            break;

        case 10: 
            speed = 273;
            accel = 163;
            break;

        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
            speed = 409;
            accel = 163;
            break;

        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
            flag = 1 - flag;
            speed = 273;
            accel = 163;
            break;

        case 20:
            // Index 20 animates the showdown cards of seat phase - 2; seats that canSelect rejects
            // use the faster step pair 546/409.
            int slot = phase - 2;
            flag = 1 - flag;
            speed = 273;
            accel = 163;
            if (!canSelect(slot)) {
                speed = 546;
                accel = 409;
            }
            break;

        case 4:
        case 5:
        case 6:
            flag = 1 - flag;
            scale = - 12288;
            break;

        default:
            break;
        }
        // The target is flag * scale, so it is always 0 or the scale.
        setAnimValue(id, flag * scale, speed, accel);
    }

    /**
     * Integer.MIN_VALUE in x or in the current value means no animation: both axes are written
     * straight into target and current.
     */
    private final void setTarget(int index, int x, int y) {
        if (x != Integer.MIN_VALUE && currentValues[index] != Integer.MIN_VALUE) {
            setAnimValue(index, x, 682, 409);
            setAnimValue(index + 1, y, 682, 409);
            return;
        } else {
            targetValues[index] = x;
            currentValues[index] = x;
            targetValues[index + 1] = y;
            currentValues[index + 1] = y;
            return;
        }
    }

    /**
     * An unchanged target keeps its old speed and acceleration and leaves the dirty bit alone, so
     * repeated requests do not restart or retime an animation.
     */
    private final void setAnimValue(int index, int value, int speed, int accel) {
        if (value != targetValues[index]) {
            targetValues[index] = value;
            speeds[index] = speed;
            accels[index] = accel;
            dirtyMask |= (1 << index);
        }
    }

    /**
     * State 1 shows the first side label and any state of 0 or more shows the other two; a choice
     * of 0 to 2 highlights that label through indices 7 to 9, while a negative choice keeps the
     * current highlight.
     */
    public final void updateButtons(int state, int choice, int bet) {
        setAnimTarget(4, state == 1);
        setAnimTarget(5, state >= 0);
        setAnimTarget(6, state >= 0);
        if (choice >= 0) {
            for (int i = 0; i < 3; i++) {
                setAnimTarget(i + 7, choice == i);
            }
        }
        setBetDisplay(bet);
        refreshHint();
    }

    /**
     * A negative bet hides the badge; the amount itself slides through index 19 with its own step
     * pair 2048/819.
     */
    public final void setBetDisplay(int bet) {
        setAnimTarget(18, bet >= 0);
        setAnimValue(19, Util.toFixed(bet), 2048, 819);
    }

    public final void setShowAllCards(boolean on) {
        flags &= ~0x80;
        if (on) {
            flags |= 0x80;
        }
    }

    /**
     * Sets a hint only on the human seat's own turn in mode 0 or 4. With money owed it shows text
     * 9 with the amount and switches label 1 to text 5; otherwise it shows the seat name for game
     * type 2, or text 10. Label 0 depends on the engine's raise count. The tooltip is cleared
     * because paintSlots draws a tooltip in preference to the hint.
     */
    private final void refreshHint() {
        hint = null;
        int activeSeat;
        if ((mode == 0 || mode == 4) && (activeSeat = game.activeSeat) >= 0 && activeSeat == MissionScreen.humanSeat) {
            if (game.amountOwed() > 0) {
                hint = Resources.format(MissionScreen.texts[9], 
                        new String[] { Integer.toString(game.amountOwed()) });
                panelLabels[1] = MissionScreen.texts[5];
            } else {
                if (MissionScreen.gameType == 2) {
                    hint = MissionScreen.playerNames[activeSeat];
                } else {
                    hint = MissionScreen.texts[10];
                }
                panelLabels[1] = MissionScreen.texts[6];
            }
            if (game.raiseCount == 0) {
                panelLabels[0] = MissionScreen.texts[4];
            } else {
                panelLabels[0] = MissionScreen.texts[8];
            }
            tooltip = null;
        }
    }

    /**
     * Type 0 with event 0 clears the tooltip and any pending label; any mode other than 0 does the
     * same.
     */
    private final void setTooltipFor(int type, int event) {
        int id = event & 0xFFFFFF;
        int slotIndex = id % 8;
        tooltip = null;
        tooltipLines = null;
        if ((type == 0 && event == 0) || mode != 0) {
            pendingLabel = - 1;
            return;
        }
        // For types 19 and 20 the id packs the seat in bits 12 to 23 and a label index in bits 0
        // to 11. Example: id 0x002003 gives seat 2 and label 3; with playerIds[2] = 5 the pending
        // label is 5 * 6 + 3 = 33.
        int seat = id >> 12 & 0xFFF;
        int labelIndex = id & 0xFFF;
        if (type == 19) {
            if (MissionScreen.playerIds[seat] != 16) {
                tooltip = MissionScreen.texts[51];
                tooltipSeat = seat;
                // Type 19 shows the generic text 51 now and keeps the seat's own label for the
                // next seat event, which consumes it below. Seats with player id 16 have no
                // labels.
                pendingLabel = MissionScreen.playerIds[seat] * 6 + labelIndex;
            }
        } else if (type == 20 && MissionScreen.playerIds[seat] != 16) {
            tooltip = HoldemPlayer.labels[MissionScreen.playerIds[seat] * 6 + labelIndex];
            tooltipSeat = seat;
        }
        if (type == 16) {
            tooltip = MissionScreen.texts[53];
            tooltipSeat = slotIndex;
        } else if (type == 17) {
            tooltip = MissionScreen.texts[52];
            tooltipSeat = slotIndex;
        } else if (type == 6) {
            tooltip = MissionScreen.texts[54];
            tooltipSeat = slotIndex;
        }
        // On the human seat's turn the hint banner is hidden, except for type 0x22. This early
        // return also skips the name formatting below, so text chosen above is shown as it stands.
        if (game.activeSeat == MissionScreen.humanSeat) {
            if (type != 0x22) {
                setAnimTarget(1, false);
            }
            return;
        }
        if (tooltip == null) {
            int idx = - 1;
            // Group 0x20 takes the seat from id; groups 0x30 and 0x40 carry it in the low nibble
            // of the type, so type 0x43 points at seat 3.
            switch (type & 0xF0) {
            case 0x20:
                switch (type) {
                case 0x20: 
                    tooltip = MissionScreen.texts[55];
                    break;
                case 0x21: 
                    tooltip = MissionScreen.texts[57];
                    break;
                }
                idx = id;
                break;

            case 0x30:
                if (id == 0) {
                    tooltip = MissionScreen.texts[56];
                } else {
                    tooltip = MissionScreen.texts[58];
                }
                idx = type & 0xF;
                break;

            case 0x40:
                if (game.raiseCount == 1) {
                    tooltip = MissionScreen.texts[59];
                } else {
                    tooltip = MissionScreen.texts[60];
                }
                idx = type & 0xF;
                break;
            }
            // A label stored by an earlier type-19 event replaces the generic text and is used
            // only once.
            if (pendingLabel >= 0) {
                tooltip = HoldemPlayer.labels[pendingLabel];
                pendingLabel = - 1;
            }
            if (idx != - 1) {
                tooltipSeat = idx;
            }
        }
        if (tooltip != null) {
            // Prefixes the seat's short name through template 70; an empty result clears the
            // tooltip.
            tooltip = formatLine(MissionScreen.shortNames[tooltipSeat], tooltip);
            if (tooltip.length() == 0) {
                tooltip = null;
            }
        }
    }

    // Shows every tip whose code matches the evaluated hand of the human seat
    private final void showMessages() {
        game.readCards(MissionScreen.humanSeat, buffer);
        // Only the low byte of the encoded hand is compared against the even entries of the scores
        // table; the odd entry after a match names the resource string to show.
        int code = HoldemPlayer.encodeHand(buffer) & 0xff;
        for (int i = 0; i < MissionScreen.scores.length; i += 2) {
            String s;
            if (code == MissionScreen.scores[i] && (s = Resources.getString(MissionScreen.scores[i + 1])) != null
                    && s.length() > 0) {
                showMessage(s);
            }
        }
    }

    /**
     * Returns text 62 when the bet plus the amount owed reaches the active seat's stack, otherwise
     * text 61 with the amount, and an empty string when no seat is acting.
     */
    private final String formatBet(int bet) {
        int activeSeat;
        if ((activeSeat = game.activeSeat) >= 0) {
            if (bet + game.amountOwed() >= game.getStack(activeSeat)) {
                return MissionScreen.texts[62];
            } else {
                return Resources.format(MissionScreen.texts[61], 
                        new String[] { Integer.toString(bet) });
            }
        }
        return "";
    }

    /**
     * Browsing (bit 0x20) cycles the selection through enabled seats. Before the showdown a
     * direction pans the camera on the human seat's turn and switches to mode 4 otherwise; in
     * showdown result phase 11 it cycles through seats that are active or hold a positive total.
     */
    public final void moveSelection(int direction) {
        if ((((flags & 0x20) > 0) ? 1 : 0) != 0) {
            if (direction != 0) {
                do {
                    // Adding playerCount keeps the sum non-negative before the modulo: with 6
                    // players, selected 0 and direction -1 gives (0 - 1 + 6) % 6 = 5. At least one
                    // seat must be enabled or this loop does not end.
                    selected = (selected + direction + MissionScreen.playerCount) % MissionScreen.playerCount;
                } while (!slotEnabled[selected]);
                selectCurrent();
                resetCamera();
                centerOnSlot(indexToSlot[selected]);
                flags |= 2;
                return;
            }
        } else {
            if (game.phase <= 5) {
                if (game.activeSeat == MissionScreen.humanSeat) {
                    if (direction != 0) {
                        focusSlot(direction);
                        return;
                    }
                } else if (direction != 0) {
                    setMode(4);
                    return;
                }
            } else if (game.phase == 7 && phase == 11) {
                if (direction != 0) {
                    do {
                        selected = (selected + direction + MissionScreen.playerCount) % MissionScreen.playerCount;
                    } while (!game.isActive(selected) && game.getTotal(selected) <= 0);
                    refreshCaption();
                    resetCamera();
                    centerOnSlot(indexToSlot[selected]);
                    flags |= 2;
                    return;
                }
            }
        }
    }

    /**
     * The caption uses the score of the selected seat. A seat tied with the best gets text 72,
     * others text 71, both filled with name, hand name and text 73; when only one seat is live the
     * winner gets just its name and text 73.
     */
    private final void refreshCaption() {
        captionLines = null;
        int score = game.getScore(selected);
        String s = MissionScreen.texts[71];
        if (score == game.getScore(game.findBest())) {
            if (game.countLive() == 1) {
                caption = formatLine(MissionScreen.shortNames[selected], MissionScreen.texts[73]);
                return;
            }
            s = MissionScreen.texts[72];
        }
        caption = Resources.format(s, new String[] { MissionScreen.shortNames[selected],
                handName(score), MissionScreen.texts[73] });
    }

    /**
     * Draws nothing unless bit 1 or 2 is set and a human seat exists. The cached background is
     * rebuilt first when bit 1 is set, copied to the screen, and then the overlays for the current
     * game phase are drawn on top.
     */
    public final void paint(GraphicsSurface surface, MissionScreen screen) {
        int seat = MissionScreen.humanSeat;
        if ((flags & 3) != 0 && seat >= 0) {
            // The board is 240x287 (0xF0 by 0x11F) centred on the screen; on a 240x320 screen
            // originX is 0 + 32 and originY is (320 - 287) >> 1 = 16.
            int originX = (surface.width - 0xF0 >> 1) + 32;
            int originY = surface.height - 0x11F >> 1;
            layoutCoords[0] = Util.fromFixed(currentValues[2]);
            layoutCoords[1] = Util.fromFixed(currentValues[3]);
            int x = layoutCoords[0] + originX + 4;
            int y = layoutCoords[1] + originY + 44;
            boolean showPanel = currentValues[27] > 0;
            // This path returns before bits 1 and 2 are cleared, so every paint redraws the
            // gradient while bit 0x800 stays set.
            if ((flags & 0x800) != 0) {
                surface.fillGradient(12285730, 10699793);
                return;
            }
            if ((flags & 1) != 0) {
                // paintBoard also stores layoutCoords 2 to 4, which the stack text and pip below
                // depend on.
                paintBoard(background);
            }
            background.drawTo(surface, 0, 0);
            flags &= (~3);
            int gamePhase;
            // In game phase 7 the showdown cells replace the normal overlays unless the footer
            // panel (index 27) is showing.
            if ((gamePhase = game.phase) == 7) {
                if (!showPanel) {
                    paintCells(surface, x, y, originX, originY);
                    return;
                } else {
                    paintSlots(surface, x, y, (flags & 0x100) == 0);
                    paintFooter(surface);
                    return;
                }
            } else {
                if (gamePhase != - 1 && slotCount > 0) {
                    surface.resetClip();
                    paintSlots(surface, x, y, (flags & 0x100) == 0);
                    boolean inMission;
                    // Phases 3 to 6 with bit 0x40 show every active seat's two cards face up, and
                    // also seats whose engine flag is -1.
                    if ((inMission = gamePhase >= 3 && gamePhase < 7) && (flags & 0x40) > 0) {
                    	int slotX;
                    	int slotY;
                    	int cx, cy;
                    	int leftX, topY;
                        for (int i = 0; i < slotCount; i++) {
                            if (game.isActive(i) || game.getFlag(i) == - 1) {
                                slotX = positions[5][indexToSlot[i] << 1];
                                slotY = positions[5][(indexToSlot[i] << 1) + 1];
                                cx = slotX + (4 + offsetX);
                                cy = slotY + (44 + offsetY);
                                game.readCards(i, buffer);
                                leftX = cx - 15;
                                topY = cy - 9;
                                paintBadge(surface, leftX, topY, 3, buffer[0], false, 0);
                                paintBadge(surface, leftX + 15 - 1, topY, 3, buffer[1], false, 0);
                            }
                        }
                    }
                    int barX = originX + 30;
                    int barY = originY + 0xB9;
                    int barBottom = barY + 44 + 1;
                    if (inMission) {
                        int extraCount = game.copyBoard(buffer);
                        for (int i = 0; i < extraCount; i++) { 
                            // Each board badge slides in from the right as its index 13-17 rises
                            // to Util.FIXED_ONE. Halfway, it sits half the remaining width to the
                            // right and level = fromFixed(2 * FIXED_ONE) = 2, choosing a
                            // spriteTable entry; once settled both the offset and the level are 0.
                            int offset = Util.fromFixed(((Util.FIXED_ONE - currentValues[i + 13]) * (surface.width - barX)));
                            int level = Util.min(Util.fromFixed((Util.FIXED_ONE - currentValues[i + 13]) << 2), 3);
                            paintBadge(surface, barX + offset, barY, 1, buffer[i], false, level);
                            barX += 28;  
                        }
                    }
                    if (game.pot > 0) {
                        paintCounter(surface, game.pot, x + 86, y + 0x74 + 15);
                    }
                    String countText = Integer.toString(game.getStack(seat));
                    // The human seat's stack is drawn right-aligned at the x that paintBoard
                    // stored and vertically centred on its y.
                    surface.drawTextDefault(countText, layoutCoords[2]
                            - GraphicsSurface.getStringWidth(countText, 0), layoutCoords[3]
                            - (GraphicsSurface.smallFontHeight >> 1), 0);
                    if (game.isExtended() && MissionScreen.humanSeat != -1) {
                        int pipX = layoutCoords[4] - 39;
                        int pipY;
                        // The pip rises from the bottom edge by up to 45 px as index 10 grows and
                        // never goes above the bottom of the board badge row.
                        if ((pipY = surface.height - Util.fromFixed(45 * currentValues[10])) < barBottom) {
                            pipY = barBottom;
                        }
                        game.readCardsChecked(seat, buffer, false);
                        paintBadge(surface, pipX, pipY, 2, buffer[0], false, 0);
                        paintBadge(surface, pipX + 40, pipY, 2, buffer[1], false, 0);
                    }
                    int lineW = MissionScreen.labelWidth;
                    int lineH = MissionScreen.lineHeight;
                    for (int i = 4; i <= 6; i++) {
                        // Index i (4 to 6) slides its label in from the left; off aims at -12288,
                        // moving it left by that fraction of the label width. Index i + 3 shifts a
                        // highlighted label up to 5 px right and selects the highlighted style
                        // pair.
                        int labelX = 3 + Util.fromFixed(lineW * currentValues[i]);
                        int labelY = surface.height - 36 - (6 - i + 1) * (lineH - 1);
                        int shift;
                        int colorIndex = (shift = Util.fromFixed(5 * currentValues[i + 3])) == 0 ? 0 : 3;
                        surface.drawLabel(labelStyles[colorIndex], labelX + shift, labelY,lineW, lineH, labelStyles[colorIndex + 2], panelLabels[i - 4]);
                    }
                    int shrinking = currentValues[18] > targetValues[18] ? 1 : 0;
                    int barLen;
                    // The bet badge grows with index 18 to 53 px and is drawn only while growing
                    // or steady and wider than 10 px; text and arrows appear only at full size.
                    if ((barLen = Util.fromFixed(53 * currentValues[18])) > 10 && shrinking == 0) {
                        int badgeY = surface.height - 36 - (lineH * 3 >> 1);
                        int badgeValue = Util.fromFixed(currentValues[19]);
                        int showText;
                        String badgeText = (showText = currentValues[18] == Util.FIXED_ONE ? 1 : 0) != 0
                                ? formatBet(badgeValue)
                                : null;
                        surface.drawLabel(labelStyles[3], 29 - (barLen >> 1), badgeY - (barLen >> 1),
                                barLen, barLen, labelStyles[5], badgeText);
                        if (showText != 0) {
                            int width = GraphicsSurface.images[102].getWidth();
                            int halfH = GraphicsSurface.images[102].getHeight() >> 1;
                            int textH = GraphicsSurface.smallFontHeight >> 1;
                            int halfW = width >> 1;
                            if (currentValues[18] == Util.FIXED_ONE) {
                                // The up arrow (tile 0) appears only below the maximum bet and the
                                // down arrow (tile 1) only above the minimum.
                                if (badgeValue < MissionScreen.maxBet) {
                                    surface.drawImageTiled(102, width, halfH, 0, 29 - halfW, badgeY - textH
                                            - halfH);
                                }
                                if (badgeValue > MissionScreen.minBet) {
                                    surface.drawImageTiled(102, width, halfH, 1, 29 - halfW, badgeY + textH);
                                }
                            }
                        }
                    }
                    paintMessages(surface);
                    if (showPanel) {
                        paintFooter(surface);
                    }
                }
                return;
            }
        }
    }

    /**
     * The footer rises to 30% of the screen as index 27 reaches Util.FIXED_ONE; at full size on a
     * 320 px screen it is 96 px. It describes the selected seat: the seat name for game type 2,
     * text 27 for the human seat, otherwise that seat's controller description, which is cast to
     * HoldemPlayer.
     */
    private final void paintFooter(GraphicsSurface surface) {
        int footerH = Util.fromFixed(currentValues[27] * surface.height * 30 / 100);
        int top = surface.height - footerH + 2;
        surface.graphics.setColor(11712334);
        surface.graphics.fillRect(0, top, surface.width, footerH);
        Rng.drawFrame(surface.graphics, 0, top, surface.width, footerH, 0);
        String s = MissionScreen.texts[27];
        if (MissionScreen.gameType == 2) {
            s = MissionScreen.playerNames[selected];
        } else if (MissionScreen.humanSeat != selected) {
            s = formatLine(MissionScreen.shortNames[selected],
                    (((HoldemPlayer) MissionScreen.controllers[selected])).getDescription());
        }
        String[] lines = GraphicsSurface.wrapText(s, surface.width - 8, 0);
        for (int i = 0; i < lines.length; i++) {
            surface.drawTextDefault(lines[i], 4, top, 0);
            top += GraphicsSurface.smallFontHeight;
        }
    }

    /**
     * Draws seats in three passes so each layer covers the one below: card backs and dealer
     * marker, then chip stacks and face-up cards, then bet counters and state icons. After the
     * passes it adds the pot stack, the tooltip or hint banner, and the bobbing marker over the
     * browsed or acting seat.
     */
    private final void paintSlots(GraphicsSurface surface, int x, int y, boolean highlightAll) {
        boolean extended = game.isExtended();
        boolean browsing = (flags & 32) > 0;
        boolean pending = game.phase >= 1 && !browsing;
        // Bet marks are hidden while browsing or when the caller passes false, which happens while
        // bit 0x100 is set.
        boolean drawMarks = highlightAll & !browsing;
        for (int layer = 0; layer < 3; layer++) {
        	int count;
        	int slotPos;
        	int slot;
            int row;
            int px, py;
            for (int k = 0; k < slotCount; k++) {
                slotPos = k;
                if ((slot = indexToSlot[slotPos]) == - 1) {
                    continue;
                }
                row = slot / 4;
                px = positions[2][slot << 1];
                py = positions[2][(slot << 1) + 1];
                if (layer == 0) {
                    if (extended) {
                        // A null buffer asks only for the number of cards, which decides whether
                        // one or two backs are drawn.
                        count = game.readCards(slotPos, null);
                        if (game.isLive(slotPos)) {
                            // The end slots 0 and 7 use their own back images and staggers; middle
                            // slots pick the image and vertical stagger by row.
                            if (slot == 0) {
                                if (count > 0) {
                                    surface.drawImage(28, x + px, y + py);
                                }
                                if (count > 1) {
                                    surface.drawImage(28, x + px + 6, y + py + 3);
                                }
                            } else if (slot == 7) {
                                if (count > 0) {
                                    surface.drawImage(29, x + px, y + py + 3);
                                }
                                if (count > 1) {
                                    surface.drawImage(29, x + px + 6, y + py);
                                }
                            } else {
                                int imageId = (row == 0) ? 29 : 28;
                                if (count > 0) {
                                    surface.drawImage(imageId, x + px, y + py + (1 - row) * 3);
                                }
                                if (count > 1) {
                                    surface.drawImage(imageId, x + px + 6, y + py + row * 3);
                                }
                            }
                        }
                    }
                    if (slotPos == game.dealer) {
                        surface.drawImage(31, x + ((row == 0) ? (px + 11) : (px + 0)), y + py
                                + 7);
                    }
                } else if (layer == 1) {
                    if (game.isActive(slotPos)) {
                        // The dots show stack minus winnings, one dot per two blinds, arranged
                        // with the offset set for the seat's row.
                        int delta = game.getStack(slotPos) - game.getWinnings(slotPos);
                        paintDots(surface, x + positions[3][slot << 1], y + positions[3][1 + (slot << 1)],
                                row, delta, MissionScreen.blind << 1);
                    }
                    // With bit 0x80 every active seat's cards are shown face up before game phase
                    // 6; cards of seats that are not live are drawn as backs (value 0).
                    if (extended && (flags & 0x80) > 0 && game.isActive(k) && game.phase < 6) {
                    	int dotX, dotY, leftX, topY;
                    	boolean live;
                        dotX = x + positions[6][indexToSlot[k] << 1];
                        dotY = y + positions[6][(indexToSlot[k] << 1) + 1];
                        leftX = dotX - 15;
                        topY = dotY - 9;
                        live = game.isLive(k);
                        game.readCards(k, buffer);
                        paintBadge(surface, leftX, topY, 3, live ? buffer[0] : 0, false, 0);
                        paintBadge(surface, leftX + 15 - 1, topY, 3, live ? buffer[1] : 0, false,
                                0);
                    }
                } else if (layer == 2) {
                	int markValue;
                	int slotX, slotY;
                	int imgX, imgY;
                	int focusFlag;
                	boolean locked;
                	boolean blank;
                    // -1 means no counter. Browsing shows stacks; otherwise, when bet marks are
                    // shown and 0x40 is clear, a live seat shows its round bet, or 0 when it has
                    // none and its engine flag is 0, which paintCounter draws as "-".
                    markValue = -1;
                    focusFlag = 0;
                    locked = false;
                    blank = (game.getFlag(slotPos) == -1);
                    if (browsing) {
                        if (game.isActive(slotPos)) {
                            markValue = game.getStack(slotPos);
                        }
                    } else {
                        if (drawMarks && (flags & 0x40) == 0) {
                            if (game.isLive(slotPos)) {
                                int roundBet;
                                if ((roundBet = game.getRoundBet(slotPos)) > 0) {
                                    // A seat with a bet and an empty stack is treated like a blank
                                    // seat and gets image 38 instead of a counter.
                                    blank |= (game.getStack(slotPos) == 0);
                                    markValue = roundBet;
                                } else if (roundBet == 0 && game.getFlag(slotPos) == 0) {
                                    markValue = roundBet;
                                }
                                focusFlag = (slotPos == game.lastRaiser) ? 1 : 0;
                            } else {
                                locked = game.isLocked(slotPos);
                            }
                        }
                    }
                    slotX = x + positions[4][slot << 1];
                    slotY = y + positions[4][(slot << 1) + 1];
                    imgX = slotX - 6;
                    imgY = slotY - 13;
                    // Priority: the blank image (only before game phase 6), then the lock image,
                    // then the counter with an extra marker over the last raiser.
                    if (blank && !browsing) {
                        if (game.phase < 6) {
                            surface.drawImage(38, imgX, imgY);
                        }
                    } else if (locked) {
                        surface.drawImage(35, slotX - 5, slotY - 11);
                    } else if (markValue >= 0) {
                        if (focusFlag != 0) {
                        	surface.drawImage(27, slotX - 5, slotY - 10 - 8 + 2);
                        }
                        surface.resetClip();
                        paintCounter(surface, markValue, x + positions[4][slot << 1], y
                                + positions[4][(slot << 1) + 1] - 4);
                    }
                }
            }
        }
        paintDots(surface, x + 86, y + 0x74, 2, game.pot, MissionScreen.blind << 1);
        // A tooltip takes the place of the hint banner; its pointer x follows the tooltip seat's
        // marker position shifted by the camera.
        if (tooltip != null) {
        	int left = (surface.width - 240 >> 1);
            paintTooltip(surface, layoutCoords[0] + left + (positions[4][indexToSlot[tooltipSeat] << 1] + 32), 0);
        } else if (hint != null) {
            int topY;
            // Index 1 slides the banner down from 30 px above the screen (value 0) to the top edge
            // (Util.FIXED_ONE).
            topY = Util.fromFixed(30 * currentValues[1]) - 30;
            surface.drawImage(96, 8, topY);
            surface.drawImage(97, surface.width - 12, topY);
            surface.fillImageTiles(95, 4, 30, 0, 12, topY, surface.width - 24, 30);
            surface.resetClip();
            int textY = topY + (30 - GraphicsSurface.largeFontHeight >> 1);
            surface.drawTextAligned(hint, 0, textY, 1, Graphics.HCENTER);
        }
        int markSlot = -1;
        if (browsing) {
            markSlot = selected;
        } else if (drawMarks && pending) {
            int focused = game.activeSeat;
            if (game.remaining > 0 && focused >= 0) {
                markSlot = focused;
            }
        }
        if (markSlot != - 1) {
            // The marker lifts 0 to 3 px, one step per 100 ticks; at tick 250 it is 2 px up.
            int frame = tick / 100 % 4;
            int slot = indexToSlot[markSlot];
            int slotX, slotY;
            slotX = positions[4][slot << 1];
            slotY = positions[4][(slot << 1) + 1];
            surface.drawImage(32, x + (slotX - 5), y + (slotY - 8 - 8 - 2) - frame);
        }
    }

    /**
     * Paints everything that changes rarely into the background: board image, seats, centre
     * artwork, bottom bar and the stack box. It also stores layoutCoords 2 to 4, which paint needs
     * for the stack text and the pip.
     */
    private final void paintBoard(GraphicsSurface surface) {
        int left = (surface.width - 0xf0 >> 1);
        int top = (surface.height - 0x11f >> 1);
        int boardX, boardY;
        boardX = layoutCoords[0] + left;
        boardY = layoutCoords[1] + top;
        // Screens larger than the board get a cleared surround and a frame around the board.
        if (0xf0 < MissionScreen.lastWidth || 0x11f < MissionScreen.lastHeight) {
            surface.fillClip(0);
            Rng.drawFrame(surface.graphics, boardX, boardY, 0xf0, 0x11f, 0);
        }
        surface.drawImage(74, boardX, boardY);
        boardX += 4;
        boardY += 44;
        int i;
        int length = dotPoints.length;
        if (MissionScreen.gameType == 1) {
            surface.drawImage(82, boardX+85, boardY+14); 
            surface.drawImage(83, boardX+85+17, boardY+14-11);  
        }
        GraphicsSurface.sprites[6].draw(surface.graphics, boardX + 72, boardY + 65);
        GraphicsSurface.sprites[6].draw(surface.graphics, boardX + 182, boardY + 77);
        for (i = 0; i < 6; i++) {
            paintSlot(surface, slotOrder[i], boardX, boardY);
        }
        surface.drawImage(84, boardX + 0x27+7, boardY + 0x45+52);
        surface.drawImage(85, boardX + 0x27+80, boardY + 0x45+52); 
        surface.drawImage(75, boardX + 0x27+44, boardY + 0x45); 
        surface.drawImage(77, boardX + 0x27, boardY + 0x45+ 23 - 4); 
        surface.drawImage(78, boardX + 0x27 + 72 + 44, boardY + 0x45 + 23 - 4); 
        surface.drawImage(76, boardX + 0x27 + 44, boardY + 0x45 + 23 + 47 - 4 - 9);
        GraphicsSurface.tmpRect[0] = boardX + 0x27 + 44; 
        GraphicsSurface.tmpRect[1] = boardY + 0x45 + 23; 
        GraphicsSurface.tmpRect[2] = 72; 
        GraphicsSurface.tmpRect[3] = 34; 
        surface.fillRectFromArray(GraphicsSurface.tmpRect, 761924);
        surface.drawImage(81, boardX + 0x27+11, boardY + 0x45+5);
        for (i = 0; i < length; i += 2) {
            surface.drawImage(i / (length >> 1) == 0 ? 79 : 80, boardX + dotPoints[i], boardY
                    + dotPoints[i + 1]);
        }
        for (i = 0; i < 2; i++) {
            paintSlot(surface, slotOrder[i + 6], boardX, boardY);
        }
        GraphicsSurface.sprites[4].draw(surface.graphics, boardX + 189, boardY + 210);
        // Index 0 runs from 0 (shown) down to -16384 (hidden), so the bar height shrinks from 33
        // px plus that scaled amount.
        int barH = Util.fromFixed(33 * currentValues[0]) + 33;
        surface.fillImageTiles(25, 14, 33, 0, 0, surface.height - barH, surface.width, barH);
        surface.resetClip();
        // The gap is clamped to 1..10. At width 176, ((176 - 79) / 2 - 47) / 2 = 0 and the gap is
        // 1; at width 240 the value is 16 and the gap is 10.
        int gap = Util.max(1, Util.min(10, ((surface.width - 0x4F) / 2 - 47) / 2));
        int boxX = surface.width - gap - 47;
        int boxY = surface.height - barH - 3;
        surface.drawImage(26, boxX, boxY);
        surface.drawImage(22, boxX, boxY - 12 + 3);
        layoutCoords[2] = surface.width - gap - 5;
        layoutCoords[3] = boxY + 6;
        layoutCoords[4] = Util.min(surface.width >> 1, surface.width - (gap << 1) - 87);
    }

    /**
     * Draws one board slot if a seat sits there, plus the human seat marker over it. End slots 0
     * and 7 use a tile and a portrait image chosen by player id; middle slots draw a base sprite
     * for the row and the seat's view, so slotViews must already be built.
     */
    private final void paintSlot(GraphicsSurface surface, int slotOrderIndex, int x, int y) {
        int index;
        if ((index = slotToIndex[slotOrderIndex]) == - 1) {
            return;
        } else {
            int row = slotOrderIndex / 4;
            int ix, iy, dx, dy;
            Image image;
            if (slotOrderIndex == 0) {
                surface.drawImageTiled(39, 51, 66, 0, x + positions[1][slotOrderIndex << 1]
                        - row * 51, y + positions[1][1 + (slotOrderIndex << 1)]);
                image = GraphicsSurface.images[40 + MissionScreen.playerIds[index]];
                if (slotEnabled[index] && image != null) {
                    ix = x + 55;
                    iy = y + 127;
                    surface.graphics.drawImage(image, ix - image.getWidth() / 2, iy
                            - image.getHeight(), 0);
                    try {
                        surface.drawImage(56, ix + 12, iy + 10);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                }
                if (MissionScreen.humanSeat == index) {
                    GraphicsSurface.sprites[244].draw(surface.graphics, x + positions[4][slotOrderIndex << 1]
                            + 13 + 32, y + positions[4][(slotOrderIndex << 1) + 1] + 29);
                }
            } else if (slotOrderIndex == 7) {
                surface.drawImageTiled(39, 51, 66, 1, x + positions[1][slotOrderIndex << 1]
                        - row * 51, y + positions[1][1 + (slotOrderIndex << 1)]);
                image = GraphicsSurface.images[57 + MissionScreen.playerIds[index]];
                if (slotEnabled[index] && image != null) {
                    ix = x + 185;
                    iy = y + 127;
                    surface.graphics.drawImage(image, ix - (image.getWidth() >> 1), iy
                            - image.getHeight(), 0);
                    surface.drawImage(73, ix - 24, iy + 10);
                }
                if (MissionScreen.humanSeat == index) {
                    GraphicsSurface.sprites[244].draw(surface.graphics, x + positions[4][slotOrderIndex << 1]
                            - 31 + 32, y + positions[4][(slotOrderIndex << 1) + 1] + 29);
                }
            } else {
                ix = x + positions[0][slotOrderIndex << 1];
                iy = y + positions[0][1 + (slotOrderIndex << 1)];
                GraphicsSurface.sprites[row == 0 ? 1 : 246].draw(surface.graphics, ix, iy);
                if (slotEnabled[index]) {
                	slotViews[index].draw(surface.graphics, ix, iy, row > 0, false, false);
                }
                if (MissionScreen.humanSeat == index) {
                    dx = (row == 0) ? 20 : - 21;
                    dx += 32;
                    dy = (row == 0) ? 34 : 32;
                    GraphicsSurface.sprites[244].draw(surface.graphics, x + positions[4][slotOrderIndex << 1] + dx, y + positions[4][(slotOrderIndex
                            << 1) + 1] + dy);
                }
            }
        }
    }

    /**
     * count = value / divisor, at least 1 for any positive value, drawn in stacks of 5 with dots 2
     * px apart. Example: value 120 with divisor 10 gives 12, so three stacks of 5, 5 and 2; value
     * 0 draws nothing.
     */
    private static 
        void paintDots(GraphicsSurface surface, int x, int y, int setIndex, int value, int divisor) {
        int count = value / divisor;
        if (value > 0) {
            count = Util.max(1, count);
        }
        int step = 5;
        int rows;
        // When more stacks are needed than the offset set has entries, the stack count is capped
        // at that length and each stack gets ceil(count / stacks) dots; stacks past the six
        // defined pairs use offset 0,0.
        if ((rows = (count + step) / step) > offsets[setIndex].length) {
            rows = offsets[setIndex].length;
            step = (count + rows - 1) / rows;
        }
        for (int r = 0; r < rows; r++) {
            int dx = 0;
            int dy = 0;
            if ((r << 1) + 1 <= offsets[setIndex].length) {
                dx = offsets[setIndex][r << 1];
                dy = offsets[setIndex][(r << 1) + 1];
            }
            int min = Util.min(count, step);
            for (int d = 0; d < min; d++) {
                surface.drawImage(30, x + dx, y + dy - (d * 2));
            }
            count -= min;
        }
    }

    private final void paintCounter(GraphicsSurface surface, int value, int x, int y) {
        paintCounterDigits(surface, value, x, y, 0, false, value == 0);
    }

    /**
     * Glyphs are 7 px wide but advance 6 px, overlapping by one pixel as counterWidth assumes. A
     * clear horizontal anchor centres the text, and a clear vertical one lifts it 4 px, half the 8
     * px glyph height. Glyph frames: digits 0-9, '+' 10, '-' 11; other characters give a negative
     * frame and leave a gap.
     */
    private final void paintCounterDigits(GraphicsSurface surface, int value, int x, int y,int anchor, boolean signed, boolean blank) {
        int width = counterWidth(value, signed);
        char[] digits;
        if (blank && value == 0) {
            digits = "-".toCharArray();
        } else {
            digits = Util.toDigits(value, signed);
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.LEFT) == 0) {
            x -= width / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= 8;
        } else if ((anchor & Graphics.TOP) == 0) {
            y -= 4;
        }
        surface.pushClip();
        for (int i = 0; i < digits.length; i++) {
            char c;
            int frame;
            if ((c = digits[i]) == '-') {
                frame = 11;
            } else if (c == '+') {
                frame = 10;
            } else {
                frame = c - 48;
            }
            if (frame >= 0) {
                surface.drawImageTiled(33, 7, 8, frame, x, y);
            }
            x += 6;
        }
        surface.popClip();
    }

    /**
     * A signed value gets one extra place for the sign. Example: 123 unsigned is 3 places, 3 * 7 -
     * 2 = 19 px; -5 signed is 2 places, 13 px.
     */
    private static int counterWidth(int value, boolean signed) {
        int digits = signed ? 2 : 1;
        int rest = Util.abs(value);
        while (rest >= 10) {
            rest /= 10;
            digits++;
        }
        return digits * 7 - (digits - 1);
    }

    /**
     * Builds a box around the showdown cards of every seat that ties the top score, at least 33 px
     * wide and 31 px high. Two winners with 33 px boxes give 2 * 33 * 31 = 2046 square px, so
     * particleTarget is 20.
     */
    private final void buildCells() {
        int topScore = game.getScore(game.findBest());
        int area = 0;
        cellCount = 0;
        for (int i = 0; i < slotCount; i++) {
            if (topScore == game.getScore(i)) {
                int boxW = Util.max(33, counterWidth(game.getNet(i), true) + 4);
                int cx = positions[5][indexToSlot[i] << 1] - (boxW >> 1) - 1 + offsetX;
                int cy = positions[5][(indexToSlot[i] << 1) + 1] - 9 - 11 + offsetY;
                cells[cellCount][2] = boxW;
                cells[cellCount][3] = 31;
                cells[cellCount][0] = cx;
                cells[cellCount][1] = cy;
                cells[cellCount][4] = i;
                area += cells[cellCount][2] * cells[cellCount][3];
                cellCount++;
            }
        }
        particleTarget = area / 100;
    }

    /**
     * Draws the showdown: seat cards and net counters, winner highlights, particles and the five
     * board badges. Index 20 moves cards between their table position and a spread position off
     * screen, and indices 21 to 25 move the board badges.
     */
    private final void paintCells(GraphicsSurface surface, int x, int y, int originX, int originY) {
        if (caption != null && captionLines == null) {
            // The caption is wrapped once and cached; refreshCaption resets the cache when the
            // text changes.
            captionLines = GraphicsSurface.wrapTextWithFont(caption, MissionScreen.playerCount <= 6 ? 160 : 96, 1);
        }
        paintSlots(surface, x, y, false);
        int topScore = game.getScore(game.findBest());
        int anim = currentValues[20];
        int spreadX = (surface.width >> 1) + 33;
        int spreadY = (surface.height >> 1) + 31;
        for (int layer = 0; layer < 3; layer++) {
            if (layer == 1 && phase > 10) {
                paintParticles(surface);
            } else {
                for (int i = 0; i < slotCount; i++) {
                    if (game.isActive(i) || game.getTotal(i) > 0) {
                        int boxW = Util.max(33, counterWidth(game.getNet(i), true) + 4);
                        int baseX = positions[5][indexToSlot[i] << 1];
                        int baseY = positions[5][(indexToSlot[i] << 1) + 1];
                        // Seats left of x 88 or above y 104 spread toward the left or top, the
                        // others toward the right or bottom, by up to half the screen plus a box.
                        int dirX = baseX < 88 ? -1 : 1;
                        int dirY = baseY < 104 ? -1 : 1;
                        int cardX = baseX + offsetX;
                        int cardY = baseY + offsetY;
                        int boxX = cardX;
                        int boxY = cardY;
                        if (phase >= 10) {
                            boxX += Util.fromFixed(anim * dirX * spreadX);
                            boxY += Util.fromFixed(anim * dirY * spreadY);
                        }
                        if (layer == 0 && phase >= 10) {
                            int top = boxY - 9 - 11;
                            if (i == MissionScreen.humanSeat && MissionScreen.gameType != 2) {
                                surface.drawHorizontalStretch(98, boxX - (boxW >> 1) - 1, top, boxW, 31, 4);
                            } else if (game.getScore(i) == topScore) {
                                surface.drawHorizontalStretch(99, boxX - (boxW >> 1) - 1, top, boxW, 31, 4);
                            }
                        } else if (layer == 2) {
                            int revealed = phase - 2;
                            // Only seats already reached by the reveal are drawn; bit 0x40 shows
                            // them all at once. The seat being revealed, and every seat from phase
                            // 12 on, uses the animated offset.
                            if (i <= revealed || (flags & 0x40) > 0) {
                                if (i == revealed || phase >= 12) {
                                    cardX += Util.fromFixed(anim * dirX * spreadX);
                                    cardY += Util.fromFixed(anim * dirY * spreadY);
                                }
                                boolean firstLow = false;
                                boolean secondLow = false;
                                int labelY = boxY - 9;
                                if (i == selected && phase >= 10) {
                                    // For the selected seat, a clear bit 0 or bit 1 in maskOf
                                    // draws the first or second card with the alternate badge art.
                                    firstLow = (game.maskOf(i) & 1) == 0;
                                    secondLow = (game.maskOf(i) & 2) == 0;
                                    surface.drawHorizontalStretch(100, boxX - (boxW >> 1) - 1, labelY - 11, boxW, 31, 4);
                                }
                                game.readCards(i, buffer);
                                int leftX = cardX - 15;
                                int topY = cardY - 9;
                                // Seats that canSelect rejects show backs (value 0) instead of
                                // their cards.
                                boolean visible = canSelect(i);
                                paintBadge(surface, leftX, topY, 3, visible ? buffer[0] : 0, firstLow, 0);
                                paintBadge(surface, leftX + 15 - 1, topY, 3, visible ? buffer[1] : 0, secondLow, 0);
                                if (phase >= 10) {
                                    paintCounterDigits(surface, game.getNet(i), boxX, labelY - 1, Graphics.HCENTER | Graphics.BOTTOM, true, false);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Bits from bit 2 up in maskOf say which board badges lift up to 3 px; the lift applies
        // only when more than one seat is live.
        int resultMask = game.maskOf(selected) >> 2;
        int fromX = surface.width - 140 >> 1;
        int fromY = 250;
        int toX = fromX;
        int toY = 250;
        // Up to phase 10 the badges travel from the board row to a centred row at y 250 (140 px is
        // five 28 px badges); from phase 12 they travel from that row to below the screen. Phase
        // 11 holds them in the centred row.
        if (phase <= 10) {
            fromX = originX + 30;
            fromY = originY + 185;
        } else if (phase != 11) {
            toY = surface.height + 10;
        }
        game.copyBoard(buffer);
        int chip = 0;
        int animIndex = 21;
        while (chip < 5) {
            // Board indices 21 to 25 fall from Util.FIXED_ONE to 0 when shown and rise back when
            // hidden, so the progress is inverted except while leaving.
            int t = phase > 10 && phase != 11 ? currentValues[animIndex] : Util.FIXED_ONE - currentValues[animIndex];
            paintBadge(surface, fromX + Util.fromFixed((toX - fromX) * t),
                    fromY + Util.fromFixed((toY - fromY) * t)
                            - Util.fromFixed(t * (game.countLive() > 1 && (resultMask & 1 << chip) > 0 ? 3 : 0)),
                    1, buffer[chip], false, 0);
            fromX += 28;
            toX += 28;
            chip++;
            animIndex++;
        }
        if (captionLines != null && phase >= 11) {
            int lineH = GraphicsSurface.getFontHeight(1);
            int lineY = 250 - captionLines.length * lineH - 4;
            for (int i = 0; i < captionLines.length; i++) {
                surface.drawText(captionLines[i], surface.width >> 1, lineY, 1, Graphics.HCENTER);
                lineY += lineH;
            }
        }
    }

    /**
     * Each particle is {x, y, age, start, end}. Before start the level is negative and nothing
     * draws; the frame then climbs 0 to 4 and falls back as 7 - level. Example: start 500, end
     * 2500, age 2200 gives 8 * 1700 / 2000 = 6, frame 1.
     */
    private final void paintParticles(GraphicsSurface surface) {
        int count = particles.size();
        for (int i = 0; i < count; i++) {
            int[] p = (int[]) particles.elementAt(i);
            int level;
            if ((level = 8 * (p[2] - p[3]) / (p[4] - p[3])) >= 0) {
                if (level > 4) {
                    level = 7 - level;
                }
                surface.drawImageTiled(34, 5, 5, level, p[0], p[1]);
            }
        }
    }

    /**
     * Turning browsing on hides the game panels, shows the footer and name banner, and before game
     * phase 6 selects the first active seat from 0, or from 1 with more than 6 players. Turning it
     * off restores the panels from the engine state. The value passed in is returned unchanged.
     */
    public final boolean setActive(boolean on) {
        if (on) {
            setAnimTarget(13, false);
            setAnimTarget(14, false);
            setAnimTarget(15, false);
            setAnimTarget(16, false);
            setAnimTarget(17, false);
            setAnimTarget(4, false);
            setAnimTarget(5, false);
            setAnimTarget(6, false);
            setAnimTarget(7, false);
            setAnimTarget(8, false);
            setAnimTarget(9, false);
            setAnimTarget(0, false);
            setAnimTarget(10, false);
            setAnimTarget(27, true);
            setAnimTarget(1, true);
            if (game.phase < 6) {
                selected = 0;
                if (MissionScreen.playerCount > 6) {
                    selected = 1;
                }
                for (int k = selected; k < MissionScreen.playerCount; k++) {
                    if (game.isActive(k)) {
                        selected = k;
                        // Stops at the first active seat whose player id is not 16, or at any
                        // active seat in game type 2; if none qualifies, the last active seat
                        // found stays selected.
                        if (MissionScreen.gameType == 2 || MissionScreen.playerIds[k] != 16) {
                            break;
                        }
                    }
                }
            }
            selectCurrent();
            centerOnSlot(indexToSlot[selected]);
        } else {
            // Restores the bottom bar up to game phase 6 and shows one board badge per card
            // currently on the board.
            setAnimTarget(0, game.phase <= 6);
            int count = game.copyBoard(null);
            for (int i = 0; i < 5; i++) {
                setAnimTarget(i + 13, i < count);
            }
            refreshHint();
            setAnimTarget(27, false);
            setAnimTarget(1, hint != null && game.remaining > 0);
            setAnimTarget(10, game.isExtended() && game.isLive(MissionScreen.humanSeat));
            if (game.phase >= 6) {
                refreshCaption();
            }
        }
        if (on) {
            flags |= 0x20;
        } else {
            flags &= ~0x20;
        }
        return on;
    }

    private final void selectCurrent() {
        hint = MissionScreen.playerNames[selected];
        tooltip = null;
    }

    /**
     * textArgs is a shared array, filled fresh on each call before the template is formatted.
     */
    private final String formatLine(String name, String text) {
        textArgs[0] = name;
        textArgs[1] = text;
        return Resources.format(MissionScreen.texts[70], textArgs);
    }

    private void showMessage(String s) {
        showMessageAt(s, - 1);
    }

    private void showMessageAt(String s, int soundId) {
        enqueueMessage(GraphicsSurface.wrapText(s, MissionScreen.lastWidth - 12, 1), soundId);
    }

    /**
     * The queue is cleared first, so only the newest message waits; entry[1] stays null when no
     * sound is requested.
     */
    private final void enqueueMessage(String[] lines, int soundId) {
        clearMessages();
        Object[] entry;
        (entry = new Object[2])[0] = lines;
        if (soundId >= 0) {
            entry[1] = new Integer(soundId);
        }
        messageQueue.addElement(entry);
        startNextMessage();
    }

    private void clearMessages() {
        messageQueue.removeAllElements();
        messageStart = 0;
    }

    /**
     * Returns true while a message is showing or on the update where one expired. Messages end
     * 3000 ticks after they start.
     */
    private final boolean tickMessage() {
        int expired = 0;
        if (messageStart > 0 && (tick > messageDeadline ? 1 : 0) != 0) {
            messageStart = 0;
            expired = 1;
        }
        startNextMessage();
        if (expired == 0 && messageStart == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Does nothing while a message is showing; otherwise it takes the oldest queued entry, plays
     * its sound if one was given and starts its display window.
     */
    private final void startNextMessage() {
        if (messageStart == 0 && messageQueue.size() > 0) {
            // one past the tick, so that a message started at tick 0 shows too
            messageStart = tick + 1;
            messageDeadline = tick + 3000;
            Object[] entry = (Object[]) messageQueue.elementAt(0);
            messageQueue.removeElementAt(0);
            if (entry[1] != null) {
                MenuScreen.playSound(((Integer) entry[1]).intValue());
            }
            currentMessage = (String[]) entry[0];
        }
    }

    private void paintMessages(GraphicsSurface surface) {
        if (messageStart > 0) {
            paintText(surface, currentMessage, 1, tick - messageStart);
        }
    }

    /**
     * Centres the block and reveals characters from left to right over 800 ticks, in proportion to
     * their x. From 1800 ticks after a character appears it falls: lift = bottom * over / 400 *
     * over / 400, so 400 ticks later it has moved the full bottom distance. Sparks play behind the
     * reveal for the first 1200 ticks.
     */
    private final void paintText(GraphicsSurface surface, String[] lines, int font, int elapsed) {
        int lineH = GraphicsSurface.getFontHeight(font);
        int blockH = lines.length * lineH;
        int maxW = 0;
        for (int i = 0; i < lines.length; i++) {
            int w = GraphicsSurface.getStringWidth(lines[i], font);
            if (maxW < w) {
                maxW = w;
            }
        }
        int left = (surface.width - maxW) / 2;
        int top = (surface.height - blockH) / 2;
        int bottom = surface.height - top;
        for (int i = 0; i < lines.length; i++) {
        	int remain;
            int w = GraphicsSurface.getStringWidth(lines[i], font);
            String s;
            int len = (s = lines[i]).length();
            int offX = (maxW - w) / 2;
            for (int c = 0; c < len; c++) {
                char ch = s.charAt(c);
                if ((remain = elapsed - (offX * 800) / maxW) >= 0) {
                    int lift = 0;
                    if (remain > 1800) {
                    	int over = remain - 1800;
                        lift = bottom * over / 400 * over / 400;
                    }
                    surface.drawChar(ch, left + offX, top + lift, font);
                }
                offX += GraphicsSurface.getCharWidth(ch, 1);
            }
            top += lineH;
        }
        if (elapsed < 1200) {
            blockH += 12;
            maxW += 12;
            if (bannerPos == null) {
                bannerPos = new int[4];
                bannerPos[2] = 6;
            }
            // The spark band advances at the reveal speed while each spark drifts back at the same
            // rate, so a spark stays where the band was when it was born.
            bannerPos[0] = left - 6 + elapsed * maxW / 800;
            bannerPos[1] = (surface.height - blockH) / 2;
            bannerPos[3] = blockH;
            paintSparks(surface, bannerPos, 20, elapsed, 1200, - maxW * 1000 / 800, 0);
        }
    }

    /**
     * The generator restarts from seed 0 on every call, so spark i gets the same position each
     * frame. Spark i is born at time i, in steps of 20, lives 400 ticks with frames 0 to 3, and is
     * skipped when it would outlast the duration. The mask keeps the seed non-negative so the
     * modulos stay in range; with bannerPos width 6 the x jitter is (seed >> 8) % 1 = 0.
     */
    private static void paintSparks(GraphicsSurface surface, int[] rect, int step, int elapsed, int duration,
            int dx, int dy) {
        int width = rect[2] - 5;
        int height = rect[3] - 5;
        int seed = 0;
        int i = 0;
        surface.pushClip();
        for (; i < elapsed; i += step) {
            seed = 1103515245 * seed + 12345 & 0x7ffffff;
            if (i + 400 > elapsed && i + 400 < duration) {
                int age = elapsed - i;
                int sx = rect[0] + (seed >> 8) % width + (age * dx) / 1000;
                int sy = rect[1] + seed % height + (age * dy) / 1000;
                surface.drawImageClipped(34, 5, 5, age * 4 / 400, sx, sy);
            }
        }
        surface.popClip();
    }

    /**
     * Tries starting entries 0 to 3 of the layout table and takes the first whose height fits in
     * rect[3]. It then moves rect down by percent of the spare height, shrinks rect to the pile
     * height, and lays out the particle cells. If none fits it plays sound 1 and returns -1.
     */
    private final int layoutRow(int[] rect, int percent) {
        cellCount = 0;
        particleTarget = 0;
        particles.setSize(0);
        for (int i = 0; i < 4; i++) {
            measureRow(i, pairBuffer);
            if (pairBuffer[0] <= rect[3]) {
                pileHeight = pairBuffer[0];
                anchorY = pairBuffer[1];
                rect[1] += (rect[3] - pileHeight) * percent / 100;
                rect[3] = pileHeight;
                placeRow(i, rect, rect[0] + rect[2] >> 1);
                return i;
            }
        }
        MissionScreen.playSound(1);
        return - 1;
    }

    /**
     * Measures the entries from row * 4 to the end of the table. out[0] is the total height and
     * out[1] how far the pile reaches above zero. Example: an entry at y 0 with height 20 has its
     * top at 0 - 19 * 3 = -57 and its bottom at 12, spanning 69 px.
     */
    private static void measureRow(int row, int[] out) {
        int maxBottom = Integer.MIN_VALUE;
        int minTop = Integer.MAX_VALUE;
        int maxDrop = 0;
        for (int i = row * 4; i < layoutTable.length; i += 4) {
        	int y;
        	int bottom;
            y = layoutTable[i + 1];
            bottom = layoutTable[i + 1] + 12;
            if (layoutTable[i + 3] > 1) {
                y -= (layoutTable[i + 3] - 1) * 3;
            }
            maxBottom = Util.max(bottom, maxBottom);
            minTop = Util.min(y, minTop);
            if (- y > maxDrop) {
                maxDrop = - y;
            }
        }
        out[0] = maxBottom - minTop;
        out[1] = maxDrop;
    }

    /**
     * Adds one 16x12 cell per entry, centred on each pile's top image, and asks for about one
     * particle per 100 square px: 16 * 12 / 100 per cell.
     */
    private final void placeRow(int row, int[] rect, int baseX) {
        for (int i = row * 4; i < layoutTable.length; i += 4) {
            int extraY = 0;
            if (layoutTable[i + 3] > 1) {
                extraY = (layoutTable[i + 3] - 1) * 3;
            }
            int cx = layoutTable[i + 0] - 8 + baseX;
            int cy = layoutTable[i + 1] - extraY - 6 + rect[1] + anchorY;
            cells[cellCount][0] = cx;
            cells[cellCount][1] = cy;
            cells[cellCount][2] = 16;
            cells[cellCount][3] = 12;
            cellCount++;
        }
        particleTarget = cellCount * 16 * 12 / 100;
    }

    /**
     * Draws an image pile with particles above a list of text lines. The layout is computed on the
     * first call and reused; if no row fits, pileHeight stays 0 and the layout is tried again on
     * the next call.
     */
    public final void paintMessage(GraphicsSurface surface, String[] lines) {
        int[] imageIds = new int[] { 22, 23 };
        int count = Util.count(lines);
        int y = (surface.height - MissionScreen.panelHeight >> 1) + MissionScreen.titleHeight();
        y += 2;
        if (pileHeight == 0) {
            listRect = new int[4];
            // The pile gets whatever panel height is left after the title and one row per line.
            int h = MissionScreen.panelHeight - MissionScreen.titleHeight() - count
                    * MissionScreen.rowHeight() + 2;
            listRect[2] = MissionScreen.panelWidth;
            listRect[3] = h;
            listRect[0] = surface.width - MissionScreen.panelWidth >> 1;
            listRect[1] = y;
            pileRow = layoutRow(listRect, 33);
        }
        if (pileRow != -1) {
            int baseX = (surface.width >> 1) - 8;
            int baseY = listRect[1] + anchorY;
            for (int i = pileRow * 4; i < layoutTable.length; i += 4) {
            	int px, py;
            	int imageId;
            	int repeat;
                px = baseX + layoutTable[i + 0];
                py = baseY + layoutTable[i + 1];
                imageId = imageIds[layoutTable[i + 2]];
                repeat = layoutTable[i + 3];
                // A height of n draws the image n times, each 3 px above the last, which matches
                // the upward extent measureRow allows for.
                while (--repeat >= 0) {
                    surface.drawImage(imageId, px, py);
                    py -= 3;
                }
            }
            paintParticles(surface);
            y = listRect[1] + listRect[3];
        }
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                surface.drawTextAligned(lines[i], 0, y, 0, Graphics.HCENTER | Graphics.TOP);
                y += MissionScreen.rowHeight();
            }
        }
    }

    /**
     * A negative value draws only an outline, sized by kind: 18x26 for kind 0, 39x45 for kind 2,
     * 28x44 otherwise. The low nibble picks an atlas column (14 maps to 0, others to low - 1), bit
     * 0 of the high nibble an atlas row, and the high nibble a tile frame. Example: 0x35 gives
     * column 4, row 1, frame 3. Value 0 draws a back for kinds 0, 1 and 3.
     */
    private static void paintBadge(GraphicsSurface surface, int x, int y, int kind, int value, boolean on, int level) {
        if (value < 0) {
        	int w,h;
            if (kind == 0) {
                w = 18;
            } else if (kind == 2) {
                w = 39;
            } else {
                w = 28;
            }
            if (kind == 0) {
                h = 26;
            } else if (kind == 2) {
                h = 45;
            } else {
                h = 44;
            }
            surface.graphics.setColor(3372834);
            surface.graphics.drawRect(x, y, w - 1, h - 1);
            return;
        }
        surface.pushClip();
        int dxIndex, imageB, imageA;
        int idx, dyIndex, small;
        int low = value & 0xF; 
        int high = value >> 4; 
        if (low == 14) {
            dxIndex = 0;
        } else {
            dxIndex = low - 2 + 1;
        }
        dyIndex = high & 1;
        switch (kind) {
        case 0: 
            if (value == 0) {
                surface.drawImage(11, x, y);
            	break;
            }
            surface.drawImage(on ? 10 : 9, x, y);
            surface.drawImageTiled(12, 7, 7, (on ? 4 : 0) + high, x + 18 - 7 - 2,
                    y + 2);
            // The clip narrows to one atlas cell and the whole sheet is drawn shifted by column
            // and row times the cell size, so only the wanted cell shows; the push and pop calls
            // undo the clip.
            surface.clipRect(x + 1, y + 1, 6, 6);
            surface.drawImage(on ? 14 : 13, (x + 1) - dxIndex * 6,
                    (y + 1) - dyIndex * 6);
            break;
        case 1: 
            if (value == 0) {
                surface.drawImage(5, x, y);
            	break;
            }
            imageA = on ? 4 : 3;
            imageB = on ? 16 : 15;
            if (level == 0) {
                surface.drawImageTiled(imageA, 28, 44, high, x, y);
                surface.pushClip();
                surface.clipRect(x + 1, y + 1, 10, 11);
                surface.drawImage(imageB, (x + 1) - dxIndex * 10, (y + 1) - dyIndex * 11);
                surface.popClip();
            } else {
                // Levels above 0 replace the face with a spriteTable entry.
                idx = (level - 1) * 3;
                small = spriteTable[idx + 2] == 0 ? 1 : 0;
                surface.drawImageTiled(spriteTable[idx], small != 0 ? 28 : 1,
                        small != 0 ? 44 : 1, spriteTable[idx + 1], x, y);
            }
            // Only at level 0, columns 10 and up add an overlay tile; low nibbles 11 to 13 give
            // overlay frames 0 to 2.
            if (level == 0 && dxIndex >= 10) {
                surface.drawImageTiled(8, 28, 31, dxIndex - 10, x, y + 13);
            }
            break;
        case 2: 
        	surface.drawImage(1, x, y);
            surface.drawImageTiled(2, 11, 11, high, (x + 39 - 11 - 2), y + 2);
            surface.clipRect(x + 1, y + 1, 10, 11);
            surface.drawImage((on ? 16 : 15), (x + 1) - dxIndex * 10,
                    (y + 1) - dyIndex * 11);
            break;
        case 3: 
        	if (value == 0) {
        		surface.drawImage(18, x, y);
            	break;
            }
            surface.drawImage((on ? 19 : 17), x, y);
            surface.drawImageTiled(12, 7, 7, (on ? 4 : 0) + high, x + 15 - 7 - 2,
                    y + 2);
            surface.clipRect(x + 2, (y + 2 + 8), 6, 6);
            surface.drawImage((on ? 14 : 13), (x + 2) - dxIndex * 6,
                    (y + 2 + 8) - dyIndex * 6);
            break;
        }
        surface.popClip();
    }

    /**
     * The wrapped lines are cached and rebuilt only after tooltipLines has been cleared. Box
     * height is one small-font line plus 1 px per line, plus 1. The pointer image switches to edge
     * variants when x is within 10 px of the left or 20 px of the right.
     */
    private final void paintTooltip(GraphicsSurface surface, int x, int y) {
        surface.resetClip();
        if (tooltip == null) {
            tooltipLines = null;
        } else {
            if (tooltip != null && tooltipLines == null) {
                tooltipLines = GraphicsSurface.wrapTextWithFont(tooltip, surface.width - 16, 0);
            }
        }
        if (tooltipLines != null) {
        	int boxH;
            boxH = tooltipLines.length * GraphicsSurface.smallFontHeight + tooltipLines.length + 1;
            surface.drawFrameBox(90, 8, y, surface.width - 16, boxH, 16380358);
            if (x < 10) {
                surface.drawImage(94, 10, y + boxH - 2);
            } else if (x >= surface.width - 20) {
                surface.drawImage(93, surface.width - 20, y + boxH - 2);
            } else {
                surface.drawImage(92, x, y + boxH - 2);
            }
            y++;
            for (int i = 0; i < tooltipLines.length; i++) {
            	int sw;
            	String s;
                sw = GraphicsSurface.getStringWidth(s = tooltipLines[i], 0);
                surface.drawTextDefault(s, surface.width - sw >> 1, y, 0);
                y += GraphicsSurface.smallFontHeight + 1;
            }
        }
    }

    /**
     * Decides whether a seat's cards may be shown in the showdown and how fast its reveal runs:
     * with several live seats any seat whose engine flag is above -4; with one live seat only the
     * human seat when it is also the best, outside game type 2.
     */
    private boolean canSelect(int slot) {
        if (slot < 0 || slot >= MissionScreen.playerCount) {
            return false;
        } else {
            if (game.countLive() > 1 && game.getFlag(slot) > - 4 || game.countLive() == 1
                    && slot == MissionScreen.humanSeat && slot == game.findBest()
                    && MissionScreen.gameType != 2) {
                return true;
            }
            return false;
        }
    }

    /**
     * The top byte of a score picks the text: top byte 1 is texts[38], top byte 5 texts[42].
     */
    private static String handName(int value) {
        return MissionScreen.texts[38 + (value >> 24) - 1];
    }

    /**
     * Player id 16 copies the profile's name, mode, sprite variant and five slots when a profile
     * exists and the game type is 0 or 1, otherwise uses text 27 with mode 0. Other ids read
     * playerStats: entry 2 is the mode, 3 the sprite variant, 4 to 8 the slots.
     */
    private final static GameState makeSlotView(int id) {
        GameState state;
        if (id == 16) {
            if (DCFish.playerProfile != null && (MissionScreen.gameType == 0 || MissionScreen.gameType == 1)) {
                state = new GameState(DCFish.playerProfile.playerName, DCFish.playerProfile.mode, true);
                state.spriteVariant = DCFish.playerProfile.spriteVariant;
                for (int i = 0; i < 5; i++) {
                    state.setSlot(i, DCFish.playerProfile.getSlot(i));
                }
            } else {
                state = new GameState(MissionScreen.texts[27], 0, true);
            }
        } else {
            int[] info = HoldemPlayer.playerStats[id];
            state = new GameState(MissionScreen.texts[id + 11], info[2], true);
            state.spriteVariant = info[3];
            for (int i = 0; i < 5; i++) {
                state.setSlot(i, info[i + 4]);
            }
        }
        state.sprites = GraphicsSurface.sprites;
        return state;
    }

    /**
     * Reuses the given image when there is one, otherwise creates a 17x19 image, then clears it
     * and draws the view with its x chosen by mode.
     */
    private final static Image renderSlot(Image image, int id) {
        GameState state = makeSlotView(id);
        if (image == null) {
            image = Image.createImage(17, 19);
        }
        GraphicsSurface surface = new GraphicsSurface(image);
        surface.fillClip(761924);
        state.draw(surface.graphics, state.mode == 1 ? 13 : 10, 65, false, false, false);
        return image;
    }

    public final void buildSlotViews() {
        int length = MissionScreen.playerNames.length;
        slotViews = new GameState[length];
        for (int i = 0; i < length; i++) {
            slotViews[i] = makeSlotView(MissionScreen.playerIds[i]);
        }
    }

    /**
     * Fills images 114 to 129 for player ids 0 to 15 and image 130 for id 16.
     */
    public final static void renderSlotImages() {
        for (int i = 0; i < 16; i++) {
            GraphicsSurface.images[i + 114] = renderSlot(GraphicsSurface.images[i + 114], i);
        }
        GraphicsSurface.images[130] = renderSlot(GraphicsSurface.images[130], 16);
    }

    /**
     * Draws one 18 px kind-0 badge per positive value, left to right, skipping zero and negative
     * entries; a new 90x26 image fits five.
     */
    public final static Image renderStrip(Image image, byte[] values, int color) {
        if (image == null) {
            image = Image.createImage(90, 26);
        }
        GraphicsSurface surface = new GraphicsSurface(image);
        surface.fillClip(color);
        int x = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0) {
                paintBadge(surface, x, 0, 0, values[i], false, 0);
                x += 18;
            }
        }
        return image;
    }

    /**
     * The write order here must match load exactly. Wrapped text lines and particles are not
     * stored: lines are wrapped again when drawn and particles are respawned from the saved cells.
     */
    public final void save(DataOutputStream stream) throws IOException {
        stream.writeInt(dirtyMask);
        stream.writeInt(bestScore);
        stream.writeInt(tick);
        stream.writeInt(particleTarget);
        stream.writeInt(cellCount);
        stream.writeInt(pendingLabel);
        stream.writeInt(progress);
        stream.writeInt(tooltipSeat);
        stream.writeInt(timer);
        stream.writeInt(flags);
        stream.writeInt(mode);
        stream.writeInt(selected);
        stream.writeInt(phase);
        stream.writeBoolean(tooltip != null);
        if (tooltip != null) {
            stream.writeUTF(tooltip);
        }
        stream.writeBoolean(hint != null);
        if (hint != null) {
            stream.writeUTF(hint);
        }
        stream.writeBoolean(caption != null);
        if (caption != null) {
            stream.writeUTF(caption);
        }
        // Writes slotCount booleans, so load must run with the same player count.
        for (int i = 0; i < slotCount; i++) {
            stream.writeBoolean(slotEnabled[i]);
        }
        for (int i = 0; i < 28; i++) {
            stream.writeInt(currentValues[i]);
            stream.writeInt(targetValues[i]);
            stream.writeInt(speeds[i]);
            stream.writeInt(accels[i]);
        }
        for (int i = 0; i < layoutCoords.length; i++) {
            stream.writeInt(layoutCoords[i]);
        }
        // Only the cells in use are written, so the record length varies with cellCount.
        for (int i = 0; i < cellCount; i++) {
            for (int j = 0; j < 5; j++) {
                stream.writeInt(cells[i][j]);
            }
        }
    }

    public final void load(DataInputStream stream) throws IOException {
        // Rebuilds the slot maps and slotEnabled from the current player count before reading;
        // that count must equal the one at save time for the stream to line up.
        initSlots();
        dirtyMask = stream.readInt();
        bestScore = stream.readInt();
        tick = stream.readInt();
        particleTarget = stream.readInt();
        cellCount = stream.readInt();
        pendingLabel = stream.readInt();
        progress = stream.readInt();
        tooltipSeat = stream.readInt();
        timer = stream.readInt();
        flags = stream.readInt();
        mode = stream.readInt();
        selected = stream.readInt();
        phase = stream.readInt();
        // When a flag is false the field keeps whatever it held before load.
        if (stream.readBoolean()) {
            tooltip = stream.readUTF();
        }
        if (stream.readBoolean()) {
            hint = stream.readUTF();
        }
        if (stream.readBoolean()) {
            caption = stream.readUTF();
        }
        for (int i = 0; i < slotCount; i++) {
            slotEnabled[i] = stream.readBoolean();
        }
        for (int i = 0; i < 28; i++) {
            currentValues[i] = stream.readInt();
            targetValues[i] = stream.readInt();
            speeds[i] = stream.readInt();
            accels[i] = stream.readInt();
        }
        for (int i = 0; i < layoutCoords.length; i++) {
            layoutCoords[i] = stream.readInt();
        }
        for (int i = 0; i < cellCount; i++) {
            for (int j = 0; j < 5; j++) {
                cells[i][j] = stream.readInt();
            }
        }
    }

    /**
     * Ages each particle by delta and removes those past their end, stepping i only when nothing
     * was removed. While cells exist it then spawns new particles at random points inside random
     * cells, each living 2000 ticks after a random start below 2000.
     */
    private final void updateParticles(int delta) {
        int size = particles.size();
        int i = 0;
        while (i < size) {
            int[] p = (int[]) particles.elementAt(i);
            (p)[2] += delta;
            if (p[2] >= p[4]) {
                particles.removeElementAt(i);
                size--;
            } else {
                i++;
            }
        }
        if (cellCount > 0) {
            // n counts down to 0 inclusive, so a shortfall of 3 adds 4 particles and a full set
            // still adds 1.
            for (int n = particleTarget - particles.size(); n >= 0; n--) {
            	int life, cell, px, py;
                life = Rng.nextInt() % 2000;
                cell = Rng.nextInt() % cellCount;
                px = cells[cell][0] - 2 + Rng.nextInt() % cells[cell][2];
                py = cells[cell][1] - 2 + Rng.nextInt() % cells[cell][3];
                particles.addElement(new int[] { px, py, 0, life, life + 2000 });
            }
        }
        flags |= 2;
    }
}
